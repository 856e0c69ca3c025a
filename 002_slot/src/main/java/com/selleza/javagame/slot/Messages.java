/*
 * Holds every text the game shows as public static constants: menu entries, rule lines, score
 * labels, server and download messages and button labels. A single instance is created when the
 * class loads, and getInstance returns it. GameCanvas calls getInstance before reading
 * mainMenuItems and noProgressMessage. The order of mainMenuItems must match the selected-index
 * cases in GameCanvas.commandAction (new game, load, score, help, quit).
 */
package com.selleza.javagame.slot;

/*Defines all string messages for this game*/
public final class Messages {
	public final static String [] mainMenuItems=new String[]
	   {"开始新游戏","加载游戏","目前成绩","使用说明","离开"};
	public final static String [] pauseMenuItems=new String[]
	   {"继续","使用说明","结束游戏"};
	public final static String [] rulesText=new String[]
	{"1.每局新游戏预设为50枚Coin,Pay为赢得金额,Bet为下注金额,最多5枚",
	 "2.按'开始'让转盘运转,再按'停止',三排转盘会同时停止,1,2,3可停止对应的转盘",
	 "3.不同图案有不同赔率。联机超过2条，赏额倍率即为图案赔率的加总。连成斜线可再加乘2倍。"};
	public final static String languageName="繁体中文";
	
	public final static String 
		noProgressMessage="没有任何游戏进度，请开启新游戏!!",
		noCoinMessage="你已经没有筹码了！！",
		needCoinMessage="你必须先投入代币，请按 1 - 5",
		scoreTitle="目前成绩",
		totalPlaysLabel= "总共次数: ",
		winCountLabel= "中奖次数: ",
		prizeLabel= "获得奖金: ",
		chipsLabel= "剩余筹码: ",
		languageLabel="语言:",
		serverAddressLabel="服务器地址：",
		saveScoreQuestion="你要储存本次成绩吗？",
		serverAddressRequired="你必须先设定服务器地址!!",
		connectFailedMessage="无法联机到服务器!!",
		noNewImageMessage="目前没有任何新图形可供下载!!",
		downloadSuccessMessage="新图形下载成功!!",
		downloadFailedMessage="新图形下载失败!!",
		exitLabel="离开", okLabel="确定",
		startLabel="开始",stopLabel="停止",
		clearLabel="清除",
		continueLabel= "继续",
		saveLabel="储存",
		arrowSymbols[]=new String[]{"▲","▼"}; 

  public final static Messages instance=new Messages();
  
  /**
   * Always returns the one instance made when the class loads.
   */
  public static final Messages getInstance(){
	  return instance;
  }
}
