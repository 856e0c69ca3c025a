/*
 * Holds the game's English strings as static constants: menu entries, help paragraphs, status
 * messages and softkey labels. Everything is static, so the single INSTANCE carries no state of
 * its own and getInstance just hands it back. HelpCanvas reads helpLines straight from this class
 * when its language choice is 0. TraditionalChineseText keeps a parallel set of strings with the
 * same roles.
 */
package com.selleza.javagame.slot;

/**
 * English texts of the game.
 */
public final class EnglishText
{
    /**
     * Built once during class initialization; with no instance fields, it is only a handle to the
     * class.
     */
    public static final EnglishText INSTANCE = new EnglishText();

	//main menu items
	public static final String[] mainMenuItems = { "Start New Game", "Load Game", "Your Grades", "Help", "Exit" };
	/**
	 * Three entries shown while a game is paused: continue, help, or end the game.
	 */
	public static final String[] pauseMenuItems = { "Continue", "Help", "End Game" };
	/**
	 * Headings and paragraphs are interleaved. HelpCanvas.wrapLines splits every entry to the
	 * screen width, so an entry may be any length.
	 */
	public static final String[] helpLines = { "Introduction", 
		"This is a slot game. Player puts the bet and spins, and wins payoff when 3 same symbols line up.", 
		"How to play",
		"1.Select 'Start New Game' Or select 'Load Game' to continue last game you played.", 
		"2.On the screen, 'Coin' is the chips you have. Player has 50 coins for for each new game. 'Pay' is the payoff when you win. 'Bet' is the number of coins you have deposited, the maximum bet for each game is 5 coins.",
		"3.Stroke the number key from 1 to 5 to deposit, then press 'Spin'.",
		"4.Press 'Stop' to stop 3 spinning reels, or press the number key 1, 2, and 3 to stop one spinning reel at a time from left to the right.",
		"6.You win the game when 3 same symbols line up horizontally or diagonally.", 
		"7.Each symbol represents different rate of payoff.  If you win by 2(or 3) lines, the payoff is your bet multiply the sum of 2(or 3) symbol rates. The total payoff doubles if the symbols line up diagonally.",
		"8.The number of payoff is shown in 'Pay' column.  Payoff will be added in Coin upon your next step.",
		"Powered By Demo Studio, (C)SAMPLE GAMES"
	};
	
	public static final String languageName = "English";
	public static final String noSavedGamesMsg = "No saved games, please start a new game!!";	
	public static final String noCoinsMsg = "You have no coins!!";
	public static final String mustBetMsg = "You need to input bet coins first, press 1 - 5";
	public static final String gradeTitle = "Your Grade";
	public static final String playsLabel = "Plays: ";
	public static final String hitsLabel = "Hits: ";
	public static final String payLabel = "PAY: ";
	public static final String coinLabel = "COIN: ";
	/**
	 * Labels for a language choice and a server address entry.
	 */
	public static final String languageLabel = "Language:";
	public static final String serverUrlLabel = "Server URL:";
	public static final String saveConfirmMsg = "Do you want to save it?";
	public static final String serverUrlRequiredMsg = "You need to specify server url first!!";
	public static final String connectFailedMsg = "connect to server failed!!";
	/**
	 * Messages for fetching a scheme from a server: none available, success, failure.
	 */
	public static final String noSchemesMsg = "No available schemes!!";
	public static final String downloadSuccessMsg = "Download scheme successfully!!";
	public static final String downloadFailedMsg = "Download scheme failed!!";

	
	//softkey labels
	public static final String exitLabel = "Exit";
	/**
	 * Softkey captions.
	 */
	public static final String okLabel = "OK";
	public static final String spinLabel = "Spin";
	public static final String stopLabel = "Stop";
	public static final String clearLabel = "Clear";
	public static final String continueLabel = "Continue";
	public static final String saveLabel = "Save";	
	
	/**
	 * The loaders in GradeCanvas and HelpCanvas call this and discard the result, so the call only
	 * forces this class to be initialized.
	 */
	public final static EnglishText getInstance() {
		return INSTANCE;
	}
}
