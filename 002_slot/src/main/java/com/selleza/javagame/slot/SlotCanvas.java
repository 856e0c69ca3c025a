/*
 * Runs a three-reel slot game on a full-screen canvas. Key presses move the state field between
 * menu, betting, spinning and result. The nested SpinThread polls that field to scroll the reels,
 * stop them in stages, score five pay lines and count up the win. Both threads read and write the
 * reel arrays, coins and state without locking; only state is volatile. paint() draws nothing
 * until loadImages() has unpacked the images array from a resource. Coins and lifetime totals are
 * kept in a record store as one comma-separated text record, and loadGame and resetGame both end
 * by calling resetRound.
 */
package com.selleza.javagame.slot;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SlotCanvas extends FullCanvas {
	/**
	 * Coins paid per coin bet for a line of three equal symbols, indexed by symbol id 0 to 6.
	 * calculateWin doubles the value for the two diagonals and then multiplies the sum by the bet.
	 */
	public static final int symbolPayouts[] = new int[] { 10, 10, 8, 7, 5, 3, 2};
	public Image images[] = null;
	public static final int INITIAL_COINS = 50;
	public static final int GAME_WIDTH = 120;
	public static final int GAME_HEIGHT = 120;
	/**
	 * Each reel is a cyclic strip of 21 symbol ids; symbols 0 and 1 appear once on every strip. A
	 * reel position names the top visible row, and the rows below it are position+1 and position+2
	 * modulo the length. Symbol ids also index the images array directly.
	 */
	public static final int reelStrips[][] = { { 5, 0, 4, 6, 2, 3, 5, 6, 1, 5, 6, 4, 5, 2, 6, 5, 3, 6, 5, 4, 6 },
			{ 6, 3, 5, 4, 6, 2, 5, 4, 6, 3, 5, 1, 6, 0, 5, 6, 2, 5, 6, 4, 5 },
			{ 6, 4, 5, 0, 6, 5, 1, 2, 6, 4, 5, 6, 3, 5, 6, 2, 5, 6, 3, 5, 4 } };
	/**
	 * In the shown code, STATE_HELP, STATE_SCORE, STATE_PAYTABLE and STATE_LOAD are only passed to
	 * handleAction as action codes and are never stored in state.
	 */
	public static final int STATE_MENU = -2;
	public static final int STATE_IDLE = -1;
	public static final int STATE_BETTING_START = 0;
	private static final int STATE_SPINNING = 1;
	private static final int STATE_RESULT = 2;
	private static final int STATE_BETTING = 3;
	private static final int STATE_HELP = 4;
	private static final int STATE_SCORE = 5;
	private static final int STATE_PAYTABLE = 6;
	private static final int STATE_LOAD = 7;
	private static final int MAX_BET = 20;
	/**
	 * The first entry of the in-game menu.
	 */
	private static final int FIRST_ITEM = 0;
	private static final String RECORD_STORE_NAME = "SlotInfo";
	private String noCoinsMessage = null;
	private String needBetMessage = null;
	private String[] menuItems = null;
	/**
	 * One length serves all three reels; each strip has 21 entries.
	 */
	private int reelLength = reelStrips[0].length;
	/**
	 * Index of the top visible symbol of each reel, kept in the range 0 to reelLength-1.
	 */
	private int reelPositions[] = new int[3];
	/**
	 * Pixels scrolled in the current spin, wrapped into 0..400, with 20 pixels per symbol row.
	 */
	private int reelScrolls[] = new int[3];
	/**
	 * -1 means free spinning, 0 means stopped, 1 means the final snap step, and 2 to 7 are the
	 * slowing stages that startReel and SpinThread count down.
	 */
	private int reelStates[] = new int[3];
	/**
	 * Within a slowing stage, the number of frames to wait before the next 5-pixel step. It starts
	 * at the stage number and drops by one after each step; -1 while the reel is not slowing.
	 */
	private int reelHoldFrames[] = new int[3];
	private int reelBounceCounts[] = new int[3];
	/**
	 * Index 0 is the top-left to bottom-right diagonal, 1 to 3 are the rows from top to bottom,
	 * and 4 is the bottom-left to top-right diagonal.
	 */
	private boolean winLines[] = new boolean[5];
	/**
	 * Lifetime totals restored by loadGame; saveGame adds the session counters to them.
	 */
	int totalWins = 0;
	int totalSpins = 0;
	int totalWinnings = 0;
	/**
	 * Per-session counters, cleared by resetRound and passed to the grade canvas.
	 */
	private int sessionWins = 0;
	private int sessionSpins = 0;
	private int sessionWinnings = 0;
	/**
	 * State restored when the pause menu closes.
	 */
	private int savedState = STATE_MENU;
	private int menuCursor = 0;
	/**
	 * The balance with the current bet already taken out. The bet is deducted as it is chosen and
	 * refunded whenever it changes.
	 */
	int coins = INITIAL_COINS;
	/**
	 * Coins won on the last spin, already multiplied by the bet. They are only added to coins when
	 * the result is dismissed.
	 */
	private int currentWin = 0;
	private int winAnimFrame = 0;
	/**
	 * lastBet is the amount already deducted from coins. Every bet change adds lastBet back,
	 * subtracts the new betAmount and stores it as lastBet, so coins + lastBet is the balance with
	 * no bet placed.
	 */
	private int lastBet = 0;
	private int betAmount = 0;

	private boolean imagesLoaded = false;
	/**
	 * Written by the event thread and by SpinThread; volatile makes each write visible to the
	 * other thread.
	 */
	public volatile int state = STATE_BETTING_START;
	public SpinThread animator = null;
	private Random random = new Random(System.currentTimeMillis());
	public SlotCanvas() {
		try {
			// The strings must be set before any key handling, because the alerts and the pause
			// menu read them.
			loadStrings();
			resetRound();
			animator = new SpinThread(this);
			// The thread is created paused. pauseThread() here only sets the paused flag.
			animator.setPriority(Thread.MAX_PRIORITY);
			animator.pauseThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void loadStrings() throws Exception {
		loadLocalizedStrings();
	}

	/**
	 * Handles three groups of keys: the menu toggle keys, the digits 0 to 5, which set the bet or
	 * stop a reel, and the remaining keys, which are mapped to game actions.
	 */
	public void keyPressed(int keyCode) {
		// the soft keys and the select key open or close the menu
		if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
			if (state == STATE_MENU) {
				state = savedState;
				menuCursor = FIRST_ITEM;
				// The thread is paused while the menu shows, so a spin freezes and then continues
				// from the same frame.
				animator.resumeThread();
			} else {
				savedState = state;
				state = STATE_MENU;
				menuCursor = FIRST_ITEM;
				animator.pauseThread();
			}
			repaint();
			return;
		}

		// The bet equals the digit, so '3' bets three coins and '0' clears the bet.
		if (keyCode >= '0' && keyCode <= '5') {
			switch (state) {
				// The first digit moves to BETTING and then falls through to the balance check
				// below.
				case STATE_BETTING_START:
					state = STATE_BETTING;
					break;
				case STATE_SPINNING:
					// Digits 1 to 3 stop that reel; startReel ignores 0, 4 and 5.
					startReel(keyCode - '0');
					repaint();
					return;
				case STATE_RESULT:
					// Clears the result and pays the win. lastBet is then 0, so the new bet is
					// deducted without a refund.
					handleAction(STATE_RESULT);
					// a bet above the coins left goes to the check below, which refuses it
					if (coins < keyCode - '0')
						break;

					betAmount = keyCode - '0';
					coins += lastBet;
					coins -= betAmount;
					lastBet = betAmount;

					repaint();
					repaint();
					return;
				case STATE_BETTING:
					break;
				default:
					repaint();
					return;
			}
			// The alert names this canvas as the next displayable, so dismissing it returns to the
			// game with the bet unchanged. It also refuses a bet above the coins and the refunded
			// last bet.
			if (coins <= 0 || coins + lastBet < keyCode - '0') {
				Alert noMoney = new Alert("Warning", noCoinsMessage, null, AlertType.WARNING);
				noMoney.setTimeout(Alert.FOREVER);
				Display.getDisplay(SlotMIDlet.instance).setCurrent(noMoney, this);
				return;
			}

			// Example: coins 2, lastBet 3, key '5': 2+3 is not below 5, so the bet is accepted and
			// coins becomes 2+3-5 = 0.
			betAmount = keyCode - '0';
			coins += lastBet;
			coins -= betAmount;
			lastBet = betAmount;

			repaint();
		} else {
			int action = getGameAction(keyCode);

			// 0 means the key has no game action.
			if (action == 0) {
				return;
			}
			switch (action) {
				case Canvas.UP:
				case Canvas.LEFT:
					if (state == STATE_BETTING) {
						if (betAmount == 0) {
							return;
						}

						// Example: coins 10, bet 3, pressing UP gives bet 2 and coins 10+3-2 = 11.
						--betAmount;
						coins += lastBet;
						coins -= betAmount;
						lastBet = betAmount;
						repaint();
					} else if (state == STATE_RESULT) {
						handleAction(STATE_RESULT);
					} else if (state == STATE_MENU) {
						--menuCursor;

						if (menuCursor < FIRST_ITEM) {
							menuCursor = FIRST_ITEM;
						}
					}
					break;

				case Canvas.DOWN:
				case Canvas.RIGHT:
					// A first DOWN or RIGHT both enters betting and raises the bet in the same
					// press.
					if (state == STATE_BETTING_START) {
						state = STATE_BETTING;
					}
					if (state == STATE_BETTING) {
						if (coins <= 0) {
							Alert noMoney = new Alert("Warning", noCoinsMessage, null, AlertType.WARNING);
							noMoney.setTimeout(Alert.FOREVER);
							Display.getDisplay(SlotMIDlet.instance).setCurrent(noMoney, this);
							return;
						}

						// The arrow keys cap the bet at 5, the same limit as the digit keys.
						if (betAmount >= 5) {
							return;
						}

						++betAmount;
						coins += lastBet;
						coins -= betAmount;
						lastBet = betAmount;
						repaint();
					} else if (state == STATE_RESULT) {
						handleAction(STATE_RESULT);
					} else if (state == STATE_MENU) {
						++menuCursor;

						if (menuCursor >= menuItems.length) {
							menuCursor = menuItems.length - 1;
						}
					}
					break;

				case Canvas.FIRE:
				case Canvas.GAME_A:
				case Canvas.GAME_B:
				case Canvas.GAME_C:
				case Canvas.GAME_D:
					if ((state == STATE_BETTING) || (state == STATE_BETTING_START)) {
						if (betAmount == 0) {
							Alert noBet = new Alert("Warning", needBetMessage, null, AlertType.WARNING);
							noBet.setTimeout(Alert.FOREVER);
							Display.getDisplay(SlotMIDlet.instance).setCurrent(noBet, this);
							break;
						}
						// state is set before the thread resumes, so its next loop pass already
						// takes the spinning branch.
						state = STATE_SPINNING;
						++sessionSpins;

						animator.resumeThread();
					} else if (state == STATE_SPINNING) {
						// Stops all three reels; reels already slowing or stopped are left alone
						// by startReel.
						startReel(1);
						startReel(2);
						startReel(3);
					} else if (state == STATE_RESULT) {
						handleAction(STATE_RESULT);
					} else if (state == STATE_MENU) {
						// Item 0 resumes the game by simulating a menu key, item 1 opens help, and
						// item 2 leaves through the score action.
						switch (menuCursor) {
							case 0:
								keyPressed(-6);
								break;

							case 1:
								HelpCanvas helpCanvas = SlotMIDlet.instance.helpCanvas;

								if (helpCanvas == null) {
									// The help canvas is created on first use and kept in the
									// MIDlet for later visits.
									helpCanvas = SlotMIDlet.instance.helpCanvas = new HelpCanvas();
								}

								helpCanvas.returnMode = HelpCanvas.MODE_FROM_GAME;
								Display.getDisplay(SlotMIDlet.instance).setCurrent(helpCanvas);

								break;
							case 2:
								handleAction(STATE_SCORE);
								break;
						}
					}
					break;
			}
		}

		// Repaints for every branch that ended with break rather than return.
		repaint();
	}

	/**
	 * Performs one of several actions picked by a state code. Most of them set state themselves.
	 */
	public void handleAction(int action) {
		switch (action) {
			case STATE_RESULT:
				// Puts the reels back to free-spin values. reelPositions are kept, so the idle
				// reels keep showing the last result.
				for (int i = 0; i < 3; ++i) {
					reelScrolls[i] = 0;
					reelStates[i] = -1;
					reelHoldFrames[i] = -1;
					reelBounceCounts[i] = 2;
				}

				for (int i = 0; i < 5; ++i) {
					winLines[i] = false;
				}

				// The bet was spent when the spin started, so only the win is added and lastBet is
				// cleared without a refund.
				coins += currentWin;
				lastBet = betAmount = winAnimFrame = currentWin = 0;
				state = STATE_BETTING_START;
				repaint();
				break;
			case STATE_HELP:
				// Stops all three reels, the same as FIRE during a spin.
				startReel(1);
				startReel(2);
				startReel(3);
				break;
			case STATE_SCORE:
				// Pays any pending win and clears the bet before leaving the game screen.
				coins				+=	currentWin;
				lastBet	=	betAmount	=	winAnimFrame	=	currentWin	=	0;
				state	=	STATE_BETTING_START;
				// The grade screen is shown only if at least one spin was made this session;
				// otherwise control returns to the menu canvas.
				if (sessionSpins > 0)
					{
					SlotMIDlet.instance.gradeCanvas.setValues(sessionSpins,sessionWins,sessionWinnings,coins,GradeCanvas.STATE_FROM_GAME);
			         Display.getDisplay(SlotMIDlet.instance).setCurrent(SlotMIDlet.instance.gradeCanvas);
					break;
					}
				SlotMIDlet.instance.menuCanvas.resumeGame();
			    Display.getDisplay(SlotMIDlet.instance).setCurrent(SlotMIDlet.instance.menuCanvas);
				break;

			case STATE_PAYTABLE:
				// Starts a spin in the same way as FIRE does in the betting states.
				if (betAmount == 0) {
					Alert noBet = new Alert("Warning", needBetMessage, null, AlertType.WARNING);
					noBet.setTimeout(Alert.FOREVER);
					Display.getDisplay(SlotMIDlet.instance).setCurrent(noBet, this);
					break;
				}
				state = STATE_SPINNING;
				++sessionSpins;
				animator.resumeThread();
				break;

			case STATE_LOAD:
				// Refunds the deducted bet and zeroes betAmount.
				coins += lastBet;
				betAmount = 0;
				repaint();
				state = STATE_BETTING_START;
				break;
		}
	}
	/**
	 * Sets the alert texts and the pause menu items for one language.
	 */
	public final void loadLocalizedStrings() 
	{
		// 0: English, 1: traditional Chinese, 2: simplified Chinese
		switch(1)
		{
			case 0:
				EnglishText.getInstance();
				noCoinsMessage = "You have no coins!!";
				needBetMessage = "You need to input bet coins first, press 1 - 5";
				menuItems = EnglishText.pauseMenuItems;
				break;
			case 1:
				TraditionalChineseText.getInstance();
				noCoinsMessage = "\u4F60\u5DF2\u7D93\u6C92\u6709\u7C4C\u78BC\u4E86\uFF01\uFF01"; 
				needBetMessage = "\u4F60\u5FC5\u9808\u5148\u6295\u5165\u4EE3\u5E63\uFF0C\u8ACB\u6309 1 - 5";
				menuItems = TraditionalChineseText.pauseMenuItems;
				break;
			case 2:
				Messages.getInstance();
				noCoinsMessage = "\u4F60\u5DF2\u7ECF\u6CA1\u6709\u7B79\u7801\u4E86\uFF01\uFF01"; 
				needBetMessage = "\u4F60\u5FC5\u987B\u5148\u6295\u5165\u4EE3\u5E01\uFF0C\u8BF7\u6309 1 - 5";
				menuItems = Messages.pauseMenuItems;
				break;
		}
	}

	/**
	 * Reels are numbered 1 to 3. A reel is only started once it is free spinning (state -1), so
	 * pressing again while it slows changes nothing.
	 */
	private void startReel(int reelNo) {
		if ((reelNo < 1) || (reelNo > 3)) {
			return;
		}

		reelNo--;

		if (reelStates[reelNo] != -1) {
			return;
		}

		// Gives a random starting stage from 4 to 7, so each reel slows for a different time.
		reelStates[reelNo] = Math.abs(random.nextInt());
		reelStates[reelNo] %= 4;
		reelStates[reelNo] += 4;

		// A hold of 0 makes SpinThread enter the first stage on its next frame.
		reelHoldFrames[reelNo] = 0;
		reelBounceCounts[reelNo] = 1;
	}

	/**
	 * Starts a fresh round: random reel positions, free-spin reel values, no win lines, no bet and
	 * zeroed session counters. coins is left unchanged.
	 */
	private void resetRound() {
		for (int i = 0; i < 3; ++i) {
			reelPositions[i] = Math.abs(random.nextInt()) % reelLength;
			reelScrolls[i] = 0;
			reelStates[i] = -1;
			reelHoldFrames[i] = -1;
			reelBounceCounts[i] = 2;
		}

		for (int i = 0; i < 5; ++i) {
			winLines[i] = false;
		}

		lastBet = betAmount = winAnimFrame = currentWin = 0;
		sessionSpins = sessionWinnings = sessionWins = 0;
	}
	protected void paint(Graphics g) 
	{
		if (!imagesLoaded) 
			{
			return;
			}

		// Centres the 120-pixel game area. The minus binds before the shift, so a 128-pixel-wide
		// screen moves everything right by 4.
		g.translate(getWidth()-GAME_WIDTH>>1, 0);

		// States without a case, such as STATE_IDLE, draw nothing.
		switch (state) 
			{
			case STATE_MENU:
				drawMenu(g);
				break;
			case STATE_BETTING_START:
				drawBackground(g);
				drawReels(g);
				drawStatusBar(g);
				break;
			case STATE_SPINNING:
				drawBackground(g);
				drawSpinningReels(g);
				drawStatusBar(g);
				break;
			case STATE_RESULT:
				drawBackground(g);
				drawReels(g);
				drawResult(g);
				break;
			case STATE_BETTING:
				drawBackground(g);
				drawReels(g);
				drawStatusBar(g);
				break;
			}	
	}
	/**
	 * Anchor 20 is TOP|LEFT. Draws the frame, the five pay-line markers using images 8 to 10
	 * chosen by symbolType, and the three reel indicators under the game area.
	 */
	private void drawBackground(Graphics g) 
	{
		g.drawImage(images[14], 0, 0, 20);
		g.drawImage(images[13], 20, 2, 20);

		final int lineYPos[] = new int[] { 24, 34, 54, 74, 84 };
		final int lineXPos = 5;
		final int symbolType[] = new int[] { 1, 2, 3, 2, 1 };

		for (short i = 0; i < 5; ++i) {
			g.drawImage(images[7 + symbolType[i]], lineXPos, lineYPos[i], 20);
		}

		final int xTrianglePos[] = new int[] { 15, 30, 45 };

		for (short i = 0; i < 3; ++i) {
			g.drawImage(images[11], xTrianglePos[i], GAME_HEIGHT + 1, 20);
		}
	}

	// slot frame render
	private void drawReels(Graphics g) {
		int position;

		for (short i = 0; i < 3; ++i) {
			position = reelPositions[i];

			for (short j = 0; j < 3; ++j) {
				g.drawImage(images[reelStrips[i][position++]], 20 + (33 * i), 30 + (20 * j), 20);
				position %= reelLength;

				if (i > 0) {
					// separate block line , and 20 is vertical height of block.
					g.drawImage(images[17], 20 + (30 * i), 30 + (20 * j), 20);
				}
			}
		}
	}

	/**
	 * Draws the stopped reels, marks and strokes each winning line, then draws the status bar with
	 * the count-up.
	 */
	private void drawResult(Graphics g) {
		// results state. we display a result to user
		for (short i = 0; i < 3; ++i) {
			int position = reelPositions[i];

			for (short j = 0; j < 3; ++j) {
				g.drawImage(images[reelStrips[i][position++]], 20 + (33 * i), 30 + (20 * j), 20);
				position %= reelLength;

				if (i > 0) {
					g.drawImage(images[17], 20 + (30 * i), 30 + (20 * j), 20);
				}
			}
		}

		final int lineStartY[] = new int[] { 24, 34, 54, 74, 84 };
		// start and end y offset of each win line
		final int lineEndYPos[][] = new int[][] { { 0, 60 }, { 10, 10 }, { 30, 30 }, { 50, 50 }, { 60, 0 } };
		int lineColor[] = { 0xFF0000, 0x00FF00, 0x00FFFF, 0x00FF00, 0xFF0000 };
		final int symbolType[] = new int[] { 1, 2, 3, 2, 1 };

		for (short i = 0; i < 5; ++i) {
			if (winLines[i]) {
				g.drawImage(images[7 + symbolType[i]], 5, lineStartY[i], 20);

				g.setColor(lineColor[i]);
				g.drawLine(20, lineEndYPos[i][0] + 30, 96 + 20, lineEndYPos[i][1] + 30);
			} else {
				g.drawImage(images[7], 5, lineStartY[i], 20);
			}
		}
		// status bar
		g.drawImage(images[16], 0, 95, 20);

		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(smallFont);

		g.setColor(0xFFFFFF);
		g.drawString(Integer.toString(betAmount), GAME_WIDTH - 12, 100, 20);

		String reportCoins = Integer.toString(coins);
		// Right-aligns the balance so that it ends at x 46.
		g.drawString(reportCoins, 26 + 20 - smallFont.stringWidth(reportCoins), 100, 20);

		g.setColor(0x00FF00);
		String wonUp = Integer.toString(currentWin);
		if (currentWin < 10) {
			wonUp = "0" + wonUp;
		}if (winAnimFrame > 99) {
			wonUp ="99";
		}

		g.drawString(wonUp, 70, 100, 20);

		if (currentWin > 0) {
			g.drawImage(images[15], 20 + 10, 40, 20);
		}
	}

	/**
	 * Draws each reel shifted by its scroll offset inside the 96 by 60 reel window.
	 */
	private void drawSpinningReels(Graphics g) {
		// spring reels.
		int reelYOffset;
		int reelScroll;
		int reelRowCount = 3;
		int position;

		g.setClip(20, 30, 96, 60);

		for (short i = 0; i < 3; ++i) {
			// [ 0 - 399 ] ---> [ 0 - 19 ]
			reelYOffset = ((reelScrolls[i] + 19) / 20);
			// pixel offset inside one symbol
			reelScroll = reelScrolls[i] % 20;

			if (reelScroll == 0) {
				reelRowCount = 3;
			} else {
				// A partial offset starts the first row above the window and adds a fourth row.
				// Example: remainder 5 gives -15, so rows are drawn at y 15, 35, 55 and 75,
				// starting at position-3; the clip hides what falls outside the window.
				reelScroll -= 20;
				reelRowCount = 3 + 1;
			}

			position = (reelPositions[i] + reelLength - reelYOffset) % reelLength;

			for (short j = 0; j < reelRowCount; ++j) {
				// draw reel one by one
				g.drawImage(images[reelStrips[i][position++]], 20 + (33 * i), 30 + reelScroll + (20 * j), 20);
				// loop around
				position %= reelLength;
			}
		}

		g.setClip(0, 0, getWidth(), getHeight());

		final int xTrianglePos[] = new int[] { 15, 30, 45 };
		// draw icon
		for (short i = 0; i < 3; ++i) {
			// Image 11 marks a stopped reel and image 12 a reel still moving.
			if (reelStates[i] == 0) {
				g.drawImage(images[11], xTrianglePos[i], GAME_HEIGHT + 1, 20);
			} else {
				g.drawImage(images[12], xTrianglePos[i], GAME_HEIGHT + 1, 20);
			}
		}

		final int lineYPos[] = new int[] { 24, 34, 54, 74, 84 };

		for (short i = 0; i < 5; ++i) {
			g.drawImage(images[7], 5, lineYPos[i], 20);
		}
	}

	private void drawStatusBar(Graphics g) {
		g.drawImage(images[16], 0, 95, 20);

		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(smallFont);

		g.setColor(0xFFFFFF);
		g.drawString(Integer.toString(betAmount), GAME_WIDTH - 12, 100, 20);

		String reportCoins = Integer.toString(coins);
		g.drawString(reportCoins, 46 - smallFont.stringWidth(reportCoins), 100, 20);

		g.setColor(0x00FF00);
		String report = Integer.toString(currentWin);

		// Pads the win to at least two digits, so 7 shows as "07".
		if (currentWin < 10) {
			report = "0" + report;
		}

		g.drawString(report, 70, 100, 20);
	}

	private void drawMenu(Graphics g) {
		// draw background;
		g.setColor(0x0556B9);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Centres the items vertically in the 120-pixel area at 20 pixels each; three items start
		// at y 30.
		int startY = (GAME_HEIGHT - 20 * menuItems.length) >> 1;
		Font f = g.getFont();

		for (short i = 0; i < menuItems.length; ++i) {
			// highlight
			g.setColor((i == menuCursor) ? 0xFFFF00 : 0xFFFFFF);
			g.drawString(menuItems[i], (GAME_WIDTH - f.stringWidth(menuItems[i])) >> 1, startY + (20 * i), 20);
		}
	}
	/**
	 * Reads the whole resource in 1 KB chunks, then parses it: the byte at offset 3 is the image
	 * count, followed by that many 2-byte little-endian lengths, followed by the image data stored
	 * back to back.
	 */
	public void loadImages() {
		try {
			InputStream is = getClass().getResourceAsStream("/resource/moto.properties");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;
			byte data[] = new byte[1024];

			while ((count = is.read(data, 0, data.length)) > 0) {
				baos.write(data, 0, count);
			}

			is.close();
			baos.flush();
			baos.close();
			SlotMIDlet.setLoadingProgress(50);
			data = baos.toByteArray();

			int offset = 3;
			int imageCount = readLittleEndian(data, offset, 1);
			offset++;

			int imageLengths[] = new int[imageCount];

			for (int i = 0; i < imageCount; i++) {
				imageLengths[i] = readLittleEndian(data, offset, 2);
				offset += 2;
			}

			images = new Image[imageCount];

			int step = 0;

			for (int i = 0; i < imageCount; i++) {
				images[i] = Image.createImage(data, offset, imageLengths[i]);
				offset += imageLengths[i];

				// Progress goes from 50 upward by 5 every fifth image and stops rising at 100.
				// Images 0, 5 and 10 report 50, 55 and 60.
				if ((i % 5) == 0) {
					SlotMIDlet.setLoadingProgress(50 + step);

					if (step < 50) {
						step += 5;
					}
				}
			}
		} catch (Exception e) {
		}

		// Any exception ends loading early and is ignored; imagesLoaded is set either way.
		imagesLoaded = true;
	}
	/**
	 * Turns the final scroll into reel positions, then scores the five lines.
	 */
	private void calculateWin() {
		for (int i = 0; i < 3; ++i) {
			// Each 20 pixels of scroll moves the position back one symbol. Example: position 4
			// with scroll 60 gives (4+21-3) % 21 = 1. Each reel passes through the snap step
			// before scoring, so its scroll is a whole number of rows.
			reelPositions[i] += reelLength - (reelScrolls[i] / 20);
			reelPositions[i] %= reelLength;
		}

		currentWin = 0;

		// diagonal from the top left to the bottom right
		winLines[0]	=	(	(reelStrips[0][reelPositions[0]]	==	reelStrips[1][(reelPositions[1]	+	1)
				%	reelLength])	&&	(reelStrips[0][reelPositions[0]]	==	reelStrips[2][(reelPositions[2]	+	2)	%	reelLength]));

		if (winLines[0]) {
			// The shift doubles the diagonal payout.
			currentWin = symbolPayouts[reelStrips[0][reelPositions[0]]] << 1;
		}

		// the three horizontal lines
		for (int i = 0; i < 3; ++i) {
			winLines[1 + i] = (	(reelStrips[0][(reelPositions[0]	+	i)	%	reelLength]
			                            		==	reelStrips[1][(reelPositions[1]	+	i)	%	reelLength])
			                            && (reelStrips[0][(reelPositions[0] + i) % reelLength] == reelStrips[2][(reelPositions[2] + i) % reelLength]));

			if (winLines[1 + i]) {
				currentWin += symbolPayouts[reelStrips[0][(reelPositions[0] + i) % reelLength]];
			}
		}

		// diagonal from the bottom left to the top right
		winLines[4] = (	(reelStrips[0][(reelPositions[0]	+	2)	%	reelLength]
		            		                == reelStrips[1][(reelPositions[1] + 1) % reelLength]) && (reelStrips[0][(reelPositions[0] + 2) % reelLength]
		            		                == reelStrips[2][reelPositions[2]]));

		if (winLines[4]) {
			currentWin += symbolPayouts[reelStrips[2][reelPositions[2]]] << 1;
		}

		// Example: the middle row shows three symbol-2s (payout 8) with a bet of 2, giving 16.
		currentWin *= betAmount;
		if (currentWin > 0) {
			++sessionWins;
			sessionWinnings += currentWin;
		}
	}

	/**
	 * Drives all animation by polling the canvas state. pauseThread() and resumeThread() only flip
	 * the paused flag and neither end nor start the thread.
	 */
	static class SpinThread extends Thread {
		/**
		 * Starts true. While it is set, the loop only sleeps in 100 ms steps.
		 */
		private boolean paused;
		/**
		 * Frames waited since the last 5-pixel step of each slowing reel, compared with
		 * reelHoldFrames.
		 */
		private int reelWaits[];
		private final SlotCanvas canvas;
		SpinThread(SlotCanvas c) {
			canvas = c;
			paused = true;
			reelWaits = new int[3];
		}

		/**
		 * Never returns. Each pass handles one state: a spin frame every 10 ms, a win count-up
		 * step every 100 ms, or a menu scroll step every 100 ms.
		 */
		public void run() {
			while (true) {
				if (paused) {	// Do not do any other stuff
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
					continue;
				}
				// spring reel
				if (canvas.state == STATE_SPINNING) {
					for (short i = 0; i < 3; ++i) {
						if (canvas.reelStates[i] == 0) {
							continue;
						}
						if (canvas.reelStates[i] == -1) {	// free spinning
							// A free-spinning reel moves 5 pixels each frame.
							canvas.reelScrolls[i] += 5;

							if (canvas.reelScrolls[i] > 400) {
								canvas.reelScrolls[i] -= 400;
							}
						}
						// last step, the reel stops
						else if (canvas.reelStates[i] == 1) {	
							canvas.reelScrolls[i] += 5;

							if (canvas.reelScrolls[i] > 400) {
								canvas.reelScrolls[i] -= 400;
							}
							// forced alignment
							canvas.reelScrolls[i] /= 20;
							canvas.reelScrolls[i] *= 20;
							canvas.reelStates[i]--;
							// when three reels all stop, we check if we won
							if ((canvas.reelStates[0] == canvas.reelStates[1]) && (canvas.reelStates[0] == canvas.reelStates[2])
									&& (canvas.reelStates[0] == 0)) {

								// Scoring runs before state changes, so the first result paint
								// already sees the win lines and positions.
								canvas.calculateWin();
								canvas.state = SlotCanvas.STATE_RESULT;
							}
						} else {	
							// step by step to stop spinning
							if (canvas.reelHoldFrames[i] == 0) {
								canvas.reelBounceCounts[i]++;
								canvas.reelStates[i]--;
								canvas.reelHoldFrames[i] = canvas.reelStates[i];
								reelWaits[i] = 0;
							}

							// Makes one step once the reel has waited as many frames as the
							// current hold value, then shortens the next wait by one.
							if (reelWaits[i] == canvas.reelHoldFrames[i]) {
								// spin
								canvas.reelScrolls[i] += 5;

								if (canvas.reelScrolls[i] > 400) {
									canvas.reelScrolls[i] -= 400;
								}

								canvas.reelHoldFrames[i]--;
								reelWaits[i] = 0;
							}

							// count the frames waited
							reelWaits[i]++;
						}
					}
					// Repaints once per frame for all three reels.
					canvas.repaint();
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}

					continue;
				}
				if (canvas.state == SlotCanvas.STATE_RESULT) {
					boolean won = false;

					for (short i = 0; i < 5; ++i) {	// 中獎了
						if (canvas.winLines[i]) {
							won	=	true;

							break;
						}
					}

					// With no winning line the thread pauses at once, and the result stays on
					// screen.
					if (!won) {
						paused = true;
						canvas.repaint();

						continue;
					}
					// Counts winAnimFrame up by one every 100 ms until it reaches currentWin; a
					// win of 16 takes about 1.6 seconds.
					if (canvas.winAnimFrame >= canvas.currentWin) {
						paused = true;
					} else {
						++canvas.winAnimFrame;
					}
					canvas.repaint();

					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}

					continue;
				}
				// Menu scene will move 5 lines every 100 milliseconds, over 400 back to 0. 
				if (canvas.state == SlotCanvas.STATE_IDLE) {
					GameCanvas menuCanvas = SlotMIDlet.instance.menuCanvas;
					menuCanvas.scrollOffset += 5;

					if (menuCanvas.scrollOffset > 400) 
						{
						menuCanvas.scrollOffset -= 400;
						}
					menuCanvas.repaint();
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		}

		public void pauseThread() {
			paused = true;
		}

		public void resumeThread() {
			paused = false;
		}

		/**
		 * Reports whether the loop is currently animating.
		 */
		public final boolean isRunning() {
			return !paused;
		}
	}

	/**
	 * Combines bytes from the highest offset down, so bytes 0x34, 0x12 give 0x1234. The & 255
	 * treats each byte as unsigned.
	 */
	private int readLittleEndian(byte data[], int offset, int byteCount) {
		int value = 0;

		for (int i = byteCount - 1; i > -1; --i) {
			value = (value << 8) + (data[(offset + i)] & 255);
		}

		return value;
	}

	/**
	 * Restores the starting 50 coins, clears the lifetime totals and begins a new round.
	 */
	public void resetGame() {
		coins = INITIAL_COINS;
		totalWins = totalWinnings = totalSpins = 0;
		resetRound();
	}

	/**
	 * Reads "coins,totalWins,totalWinnings,totalSpins" from the first record, for example
	 * "120,4,60,33". Opening with false fails if the store does not exist, and that exception is
	 * rethrown to the caller. With no record, the method returns before resetRound.
	 */
	public void loadGame() throws Exception 
	{
		RecordStore store = null;

		try 
			{
			store = RecordStore.openRecordStore( RECORD_STORE_NAME, false );
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			String buffer = null;
			if (enumeration.hasNextElement()) 
				{
				// Decodes with the platform default encoding, which matches getBytes in saveGame.
				buffer	=	new	String(enumeration.nextRecord());
				}

			if (buffer == null) 
				{
				return;
				}
			int pos = buffer.indexOf(',');
			int start = 0;

			try {
				// Each field is parsed on its own, and a bad field falls back to its default
				// without stopping the others.
				coins = Integer.parseInt(buffer.substring(start, pos));
				start		=		pos		+		1;
			} catch (Exception e) {
				coins = INITIAL_COINS;
			}

			try {
				pos = buffer.indexOf(',', start);
				totalWins = Integer.parseInt(buffer.substring(start, pos));
				start		=		pos		+		1;
			} catch (Exception e) {
				totalWins = 0;
			}

			try {
				pos = buffer.indexOf(',', start);
				totalWinnings = Integer.parseInt(buffer.substring(start, pos));
				start		=		pos		+		1;
			} catch (Exception e) {
				totalWinnings = 0;
			}

			try {
				totalSpins = Integer.parseInt(buffer.substring(start));
			} catch (Exception e) {
				totalSpins = 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		// Runs only after a record was read, giving a fresh round on the restored balance.
		resetRound();
	}

	public void saveGame() {
		RecordStore store = null;

		try 
			{
			// The session counters are added to the totals before the totals are written.
			totalSpins += sessionSpins;
			totalWins += sessionWins;
			totalWinnings	+=	sessionWinnings;

			// true creates the store if it does not exist.
			store = RecordStore.openRecordStore( RECORD_STORE_NAME, true );
			StringBuffer buffer = new StringBuffer(coins + "").append(',').append(totalWins).append(',').append(totalWinnings).append(',').append(
					totalSpins);
			byte data[] = buffer.toString().getBytes();
			// Overwrites the first enumerated record if there is one, so the store keeps a single
			// save record; otherwise a new record is added.
			if (store.getNumRecords() > 0) 
				{
				RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
				int nextRecordId = 0;
				if (enumeration.hasNextElement()) {
					nextRecordId = enumeration.nextRecordId();
				}
				store.setRecord(nextRecordId, data, 0, data.length);
				} 
			else 
				{
				store.addRecord(data, 0, data.length);
				}
			} 
		catch (Exception e) 
			{

			} 
		finally 
			{
			// The store is closed whether or not writing succeeded, and errors are ignored.
			if (store != null) 
				{
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
				}
			}
	}

}
