/*
 * Shows the player's statistics screen: a header image, a title, and four label and value rows for
 * plays, hits, payoff and coins. The constructor fixes the label texts through loadLabels.
 * setValues must then supply the numbers and the return mode before the screen is painted, because
 * the value strings start as null. Any key press goes through commandAction, which saves the game
 * first when the screen was opened from a game, then resumes and shows the menu.
 */
package com.selleza.javagame.slot;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GradeCanvas extends FullCanvas implements CommandListener
{
    private final static int ANCHOR = Graphics.LEFT | Graphics.TOP;
    private String gradeTitle = null;
    private String playsLabel = null;
    private String hitsLabel = null;
    private String payLabel = null;
    private String coinLabel = null;
    private String playsValue = null;
    private String payValue = null;
    private String hitsValue = null;
    private String coinValue = null;
	public static final int STATE_FROM_GAME = 0;
	public static final int STATE_FROM_MENU = 1;
	/**
	 * Holds STATE_FROM_GAME or STATE_FROM_MENU; only STATE_FROM_GAME causes a save on close.
	 */
	public int returnMode = STATE_FROM_MENU;
    

    public GradeCanvas()
    {   
        try
        {
            init();
        }
        catch(Exception e)
        {           	
            // An error from init is only printed, so construction still completes and the labels
            // stay as far as loadLabels got.
            e.printStackTrace();
        }
    }
        
    private void init() throws Exception
    {
		loadLabels();
    }

	public void commandAction(Command cmd, Displayable disp)
	{
		// Saving comes first so a grade view opened mid-game keeps its progress; in either mode
		// the menu is resumed and shown.
		if(returnMode == STATE_FROM_GAME)
			SlotMIDlet.instance.gameCanvas.saveGame();
		SlotMIDlet.instance.menuCanvas.resumeGame();
		Display.getDisplay(SlotMIDlet.instance).setCurrent(SlotMIDlet.instance.menuCanvas);
	}
    
    /**
     * Any key closes the grade screen.
     */
    public void keyPressed(int keyCode)
    {
    	// The null command is never inspected, so every key code takes the same close path.
    	commandAction(null, this);
    }
    
	public final void loadLabels()
	{
		// the language is fixed: 0 English, 1 Traditional Chinese, 2 Simplified Chinese
		switch(1)
		{
			case 0:
				EnglishText.getInstance();
				// Same texts as EnglishText's grade labels, written out inline rather than read
				// from it.
				gradeTitle = "Your Grade";
				playsLabel = "Plays: ";
				hitsLabel = "Hits: ";
				payLabel = "PAY: ";
				coinLabel = "COIN: ";
				break;
			// This is the branch taken; these strings equal TraditionalChineseText's grade labels.
			case 1:
				TraditionalChineseText.getInstance();
				gradeTitle = "目前成績";
				playsLabel = "總共次數: ";
				hitsLabel = "中獎次數: ";
				payLabel = "獲得獎金: ";
				coinLabel = "剩餘籌碼: ";
				break;
			case 2:
				Messages.getInstance();
				gradeTitle = "目前成绩";
				playsLabel = "总共次数: ";
				hitsLabel = "中奖次数: ";
				payLabel = "获得奖金: ";
				coinLabel = "剩余筹码: ";
				break;
		}
	}
	
	/**
	 * Converts each count to decimal text once, so paint does no formatting; calledFrom becomes
	 * returnMode and decides whether closing saves.
	 */
	public final void setValues(int plays, int hits, int pay, int coin, int calledFrom)
	{
		playsValue = Integer.toString(plays);
		hitsValue = Integer.toString(hits);
		payValue = Integer.toString(pay);
		coinValue = Integer.toString(coin);
		returnMode = calledFrom;
	}
    
    /**
     * Every time the screen is damaged (as part of the repainting cycle), this will be called.
     */
    protected void paint(Graphics g)
    {
    	// The header image comes from the game canvas's image array, so images must be loaded
    	// before this screen is painted.
    	Image img = SlotMIDlet.instance.gameCanvas.images[13];
    	
    	int w = getWidth();
    	int y = 5;
        g.setColor(0x0556B9);
        g.fillRect(0, 0, w, getHeight());
        // Centres by halving the spare width with a shift: a width of 128 and an image 100 wide
        // give x 14.
        g.drawImage(img, (w - img.getWidth()) >> 1, y, ANCHOR);
        // The title sits 35 px below the image top, at y 40; each later row moves down 16, so the
        // rows land at 56, 72, 88 and 104.
        y += 35;
        Font font = Font.getDefaultFont();
        g.setColor(0xFFFFFF);
        g.drawString(gradeTitle, (w - font.stringWidth(gradeTitle)) >> 1, y, ANCHOR);
        y += 16;
        g.setColor(0xFFFF00);
        g.drawString(playsLabel, 0, y, ANCHOR);
        // Values are right-aligned with a 2 px margin: a width of 128 and a value 14 px wide start
        // at x 112.
        g.drawString(playsValue, w - font.stringWidth(playsValue) - 2, y, ANCHOR);
        y += 16;
        g.drawString(hitsLabel, 0, y, ANCHOR);
        g.drawString(hitsValue, w - font.stringWidth(hitsValue) - 2, y, ANCHOR);
        y += 16;
        g.drawString(payLabel, 0, y, ANCHOR);
        g.drawString(payValue, w - font.stringWidth(payValue) - 2, y, ANCHOR);
        y += 16;        
        g.drawString(coinLabel, 0, y, ANCHOR);
        g.drawString(coinValue, w - font.stringWidth(coinValue) - 2, y, ANCHOR);
    }
}
