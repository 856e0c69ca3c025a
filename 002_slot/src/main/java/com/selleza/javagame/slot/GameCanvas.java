/*
 * Shows the slot game's main menu as a full-screen canvas, with a logo, a strip of three reels and
 * a list of items that the up and down keys move through. Each fire or soft key calls
 * commandAction, which pauses the shared game canvas's animator and switches the display according
 * to the highlighted item. resumeGame sets that game canvas back to idle and restarts its
 * animator, so the game canvas must exist before this menu is built.
 */
package com.selleza.javagame.slot;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*Draws game main menu*/
public class GameCanvas extends FullCanvas implements CommandListener{

    /**
     * Pixel size of one square reel cell; it sets the reel buffer's height and the scroll step per
     * symbol.
     */
    private static final int symbolSize=20;
	private String message=null; 
	/**
	 * Off-screen image holding the three reel columns, drawn at x 0, 30 and 60.
	 */
	private Image reelBuffer;
	private String[] menuItems = null;
	private int selectedIndex=0; 

	/**
	 * Pixel scroll position of the reels; paint turns it into a starting strip index and a
	 * vertical shift.
	 */
	public int scrollOffset=0;
	  
	public GameCanvas() {
		super();
		// Created before init because paint draws into this buffer.
		reelBuffer=Image.createImage(90,symbolSize);
		try{
			init();
			resumeGame();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void init() throws Exception {
		loadMenuItems();
	}
    
	/**
	 * The selected index picks the action, not the command argument. The animator is paused first,
	 * so every branch that stays on this menu must resume it.
	 */
	public void commandAction(Command command, Displayable displayable) {
		SlotCanvas gameCanvas =SlotMIDlet.instance.gameCanvas;
		gameCanvas.animator.pauseThread();
		gameCanvas.state=SlotCanvas.STATE_BETTING_START;
		
		switch(selectedIndex){	
		case 0: //start new game
			gameCanvas.resetGame();
			Display.getDisplay(SlotMIDlet.instance).setCurrent(gameCanvas);
			break;
		case 1: //resume old game
			try {	
				gameCanvas.loadGame();
				Display.getDisplay(SlotMIDlet.instance).setCurrent(gameCanvas);
			} catch (Exception err) 
			{  
				// Loading failed, so the animator paused above is restarted and an alert with the
				// no-save message returns to this menu.
				resumeGame();
				Alert alert = new Alert("Warning", message,
						null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER); 
				Display.getDisplay(SlotMIDlet.instance).setCurrent(alert,this);   
			}	
			break;
		case 2: // show grading
			if(SlotMIDlet.instance.gradeCanvas==null){
				SlotMIDlet.instance.gradeCanvas=new GradeCanvas();
			}

			try {
				gameCanvas.loadGame();
				SlotMIDlet.instance.gradeCanvas.setValues(gameCanvas.totalSpins, gameCanvas.totalWins, gameCanvas.totalWinnings, gameCanvas.coins,GradeCanvas.STATE_FROM_MENU);
			} catch (Exception err) {
				// With no saved game, the grade screen shows zero plays and the starting coin
				// count.
				SlotMIDlet.instance.gradeCanvas.setValues(0, 0, 0, SlotCanvas.INITIAL_COINS,GradeCanvas.STATE_FROM_MENU);			
			}

			Display.getDisplay(SlotMIDlet.instance).setCurrent(SlotMIDlet.instance.gradeCanvas);
			break;
		case 3: //show readme
			if (SlotMIDlet.instance.helpCanvas == null) {
				SlotMIDlet.instance.helpCanvas = new HelpCanvas();
			}
			SlotMIDlet.instance.helpCanvas.returnMode=HelpCanvas.MODE_FROM_MENU;
			Display.getDisplay(SlotMIDlet.instance).setCurrent(SlotMIDlet.instance.helpCanvas);	
			break;
		case 4: //quit game
			SlotMIDlet.exitApp();
			break;
		}	
	}	
	
	public void keyPressed(int keyCode) {
		
		int action;
		//handle soft keys and the select key
		if(keyCode==-6||keyCode==-7
				||keyCode==-5) action=Canvas.FIRE;
		else action=getGameAction(keyCode);
		 
		switch (action) {
		case Canvas.UP:
			// Adding length-1 steps up with wrap-around: with 5 items, index 0 becomes 4 % 5 = 4,
			// the last item.
			selectedIndex+= menuItems.length - 1;selectedIndex%= menuItems.length;
			repaint();
			break;

		case Canvas.DOWN:
			// With 5 items, index 4 becomes 5 % 5 = 0.
			selectedIndex++;selectedIndex%= menuItems.length;
			repaint();
			break;
		case Canvas.FIRE: 
			commandAction(null, this); //simulate command action
			break;
		}
	}

	protected void paint(Graphics g) {
		Font f = Font.getDefaultFont();
		int w = getWidth();  
		Image[] images = SlotMIDlet.instance.gameCanvas.images;
		int[][] reelStrips = SlotCanvas.reelStrips;
		
		int y = 0;
		g.setColor(0x0556B9);
		g.fillRect(0, 0, w, getHeight());
		
		//draw logo
		g.drawImage(images[13], (w-images[13].getWidth())>>1,y,Graphics.TOP|Graphics.LEFT);
		
		// scroll reels
		int xpos=0;
		int imageIndex=0;
		int stripLength=reelStrips[0].length;//number of symbols on a strip
		
		Graphics reelBufferG = reelBuffer.getGraphics(); 
		for(int i = 0; i < 3; i++ ) {
			// With scrollOffset 25, offset is 5 and (25+19)/20 = 2, so startIdx is stripLength-3.
			// That symbol is drawn at y -15 and the next at y 5.
			int offset = scrollOffset % symbolSize;
			int startIdx = stripLength - ((scrollOffset + (symbolSize-1)) / symbolSize) - 1; 
			// A zero offset means a single symbol fills the cell exactly.
			if (offset==0){
				imageIndex=reelStrips[i][startIdx];
				reelBufferG.drawImage(images[imageIndex], xpos,0, Graphics.TOP|Graphics.LEFT);
			}
			else {
				imageIndex=reelStrips[i][startIdx];
				reelBufferG.drawImage(images[imageIndex], xpos,-symbolSize+offset, Graphics.TOP|Graphics.LEFT);
				// Wraps to the strip's start after its last symbol.
				imageIndex=reelStrips[i][(startIdx+1)%stripLength];
				reelBufferG.drawImage(images[imageIndex], xpos,offset, Graphics.TOP|Graphics.LEFT);
			}
			xpos+=symbolSize+10; //leave 10 pixels gap between each cell
		}
		
		// The reels sit 27 pixels below the top, the menu starts at 48 and each item takes 16
		// pixels.
		y+=27;    
		g.drawImage(reelBuffer,(w-reelBuffer.getWidth())>>1,y,Graphics.TOP|Graphics.LEFT);
		
		y+=21;
		for (int i =0; i< menuItems.length; ++i) {
			g.setColor(selectedIndex== i ? 0xFFFF00 : 0xFFFFFF);
			g.drawString(menuItems[i], (w-f.stringWidth(menuItems[i]))>>1, y,
					Graphics.TOP|Graphics.LEFT);
				y+=16;
		}
		
	}
	public final void resumeGame() {
		SlotCanvas gameCanvas =SlotMIDlet.instance.gameCanvas;
		gameCanvas.state=SlotCanvas.STATE_IDLE;
		gameCanvas.animator.resumeThread();
	}
	
	/**
	 * Sets the menu items and the no-save message from the same text set so they match, then
	 * resets the highlight to the first item.
	 */
	public final void loadMenuItems(){
		switch (1) {
	        case 0:
	            EnglishText.getInstance();
	            menuItems=EnglishText.mainMenuItems;
	            message="No saved games, please start a new game!!";
	            break; 
	        case 1:
	        	TraditionalChineseText.getInstance();
	        	message="沒有任何遊戲進度，請開啟新遊戲!!";
	            menuItems=TraditionalChineseText.mainMenuItems;
	            break;
	        case 2:
	        	Messages.getInstance();
	        	message=Messages.noProgressMessage;
	            menuItems=Messages.mainMenuItems;
	            break;
	    }
		selectedIndex=0;
	 }
 }
