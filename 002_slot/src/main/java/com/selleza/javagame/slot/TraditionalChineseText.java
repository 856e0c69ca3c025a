/*
 * Holds the Traditional Chinese strings as static constants, parallel in role to EnglishText
 * though several names differ, such as helpTexts, startLabel and gradesTitle. The shared INSTANCE
 * has no state. The static block fills the scroll arrow pair after the array is created.
 * HelpCanvas, whose language switch is fixed to 1, takes its help text from here.
 */
package com.selleza.javagame.slot;

/**
 * Traditional Chinese texts of the game.
 */
public final class TraditionalChineseText
{
    public static final TraditionalChineseText INSTANCE = new TraditionalChineseText();

	//main menu items
	public static final String[] mainMenuItems = { "開始新遊戲", "載入遊戲", "目前成績", "使用說明", "離開" };
	public static final String[] pauseMenuItems = { "繼續", "使用說明", "結束遊戲"};
	/**
	 * Three long entries; HelpCanvas wraps them to the screen width, so they need no manual line
	 * breaks.
	 */
	public static final String[] helpTexts = { 
        "1."+"每局新遊戲預設為50枚Coin,Pay為贏得金額,Bet為下注金額,最多5枚",
        "2."+"按'開始'讓轉盤運轉,再按'停止',三排轉盤會同時停止,1,2,3可停止對應的轉盤",
        "3."+"不同圖案有不同賠率。連線超過2條，賞額倍率即為圖案賠率的加總。連成斜線可再加乘2倍。"
    };	
    
	public static final String languageName = "繁體中文";
	public static final String noGameInProgressMsg = "沒有任何遊戲進度，請開啟新遊戲!!";
	public static final String noCoinsMsg = "你已經沒有籌碼了！！";
	public static final String mustBetMsg = "你必須先投入代幣，請按 1 - 5";
	
	public static final String gradesTitle = "目前成績";
	public static final String totalPlaysLabel = "總共次數: ";
	public static final String winsLabel = "中獎次數: ";
	public static final String winningsLabel = "獲得獎金: ";
	public static final String remainingCoinsLabel = "剩餘籌碼: ";
	public static final String languageLabel = "語言:";
	public static final String serverAddressLabel = "伺服器位址：";
	
	public static final String saveConfirmMsg = "你要儲存本次成績嗎？";
	public static final String serverUrlRequiredMsg = "你必須先設定伺服器位址!!";
	public static final String connectFailedMsg = "無法連線到伺服器!!";
	public static final String noSchemesMsg = "目前沒有任何新圖形可供下載!!";
	public static final String downloadSuccessMsg = "新圖形下載成功!!";
	public static final String downloadFailedMsg = "新圖形下載失敗!!";
	
	//softkey items
	public static final String exitLabel = "離開";
	public static final String okLabel = "確定";
	/**
	 * Plays the role that spinLabel has in EnglishText.
	 */
	public static final String startLabel = "開始";
	public static final String stopLabel = "停止";
	public static final String clearLabel = "清除";
	public static final String continueLabel = "繼續";
	public static final String saveLabel = "儲存";
		
	//other texts

	public static final String[] scrollArrows = new String[2];
	
	static {
		// Index 0 points up and index 1 points down.
		scrollArrows[0] = "▲";
		scrollArrows[1] = "▼";
	}
	
	/**
	 * Callers discard the result, so the call only makes sure this class is initialized.
	 */
	public final static TraditionalChineseText getInstance() {
		return INSTANCE;
	}
}
