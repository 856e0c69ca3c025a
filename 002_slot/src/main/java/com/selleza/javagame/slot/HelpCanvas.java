package com.selleza.javagame.slot;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen scrollable help. Text is loaded and wrapped to the screen width at construction.
 */
public class HelpCanvas extends FullCanvas implements CommandListener
{
	private final static int ANCHOR = Graphics.LEFT | Graphics.TOP;
	public final static int MODE_FROM_MENU = 0;
	public final static int MODE_FROM_GAME = 1;
	private String[] helpLines = null;
	private final int LINE_HEIGHT = 16;
	private int topLine = 0;
	private String title = "Help";
	private int linesPerPage = 0;
	private int[] arrowPositions = new int[2];
	/**
	 * Chooses where closing goes. MODE_FROM_MENU resumes and shows the menu, and any other value
	 * shows the game canvas.
	 */
	public int returnMode = MODE_FROM_MENU;
	
	/**
	 * Constructor.  Loads the help text.
	 */
	public HelpCanvas()
	{
		try
		{
			init();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Initializes the help screen.
	 *
	 * @exception Exception If there is an error in getting or setting any data.
	 */
	private void init() throws Exception
	{
		loadHelpText();
	}
	
	public void commandAction(Command cmd, Displayable disp)
	{
		if(returnMode == MODE_FROM_MENU)
		{
			SlotMIDlet.instance.menuCanvas.resumeGame();
			Display.getDisplay(SlotMIDlet.instance).setCurrent(SlotMIDlet.instance.menuCanvas);
		}
		else
		{
			Display.getDisplay(SlotMIDlet.instance).setCurrent(SlotMIDlet.instance.gameCanvas);
		}
	}

	
	public final void loadHelpText()
	{
		// the language is fixed: 0 English, 1 Traditional Chinese, 2 Simplified Chinese
		switch(1)
		{
			case 0:
				EnglishText.getInstance();
				helpLines = EnglishText.helpLines;
				break;
			case 1:
				TraditionalChineseText.getInstance();
				helpLines = TraditionalChineseText.helpTexts;
				break;
			case 2:
				Messages.getInstance();
				helpLines = Messages.rulesText;
				break;
		}
		
		// wrapLines replaces helpLines with the wrapped copy; the text class's array is left as it
		// is.
		wrapLines();
		topLine = 0;
	}

	/**
	 * Called whenever a key goes down.  The soft keys close the help screen.
	 *
	 * @param keyCode The key code of the key.
	 */
	public void keyPressed(int keyCode)
	{
		int action = 0;
		
		// -6, -7 and -5 are the soft keys
		if(keyCode != -6 && keyCode != -7 && keyCode != -5)
			action = getGameAction(keyCode);
		else
			action = Canvas.FIRE;
		
		switch(action)
		{
			case Canvas.UP:
				if(topLine > 0)
					topLine--;
				break;
			case Canvas.DOWN:
				if(topLine < helpLines.length - linesPerPage)
					topLine++;
				break;
			case Canvas.LEFT:
				topLine -= linesPerPage;
				if(topLine < 0)
					topLine = 0;
				break;
			case Canvas.RIGHT:
				topLine += linesPerPage;
				if(topLine > helpLines.length - linesPerPage)
					topLine = helpLines.length - linesPerPage;
				// the text can be shorter than one page
				if(topLine < 0)
					topLine = 0;
				break;
			case Canvas.FIRE:
				commandAction(null, this);
				break;
		}
		repaint();
	}
	
	private final void wrapLines()
	{
		Font font = Font.getDefaultFont();
		int maxWidth = getWidth() - 6;
		// Starting guess of characters per row, at half the 'A' width count to allow for wide
		// characters. For example, width 128 gives maxWidth 122, and with 'A' 6 px wide that is 20
		// >> 1 = 10.
		int maxChars = (maxWidth / font.stringWidth("A"))>>1;
		
		Vector vec = new Vector();
		for(int i = 0; i < helpLines.length; i++)
		{
			String line = helpLines[i];
			int len = line.length();
			int start = 0;
			while(start < len)
			{
				int end = start + maxChars;
				boolean done = true;
				// This grows the row one character at a time until it exceeds maxWidth, then backs
				// off one. If the guess already reaches the end of the line, the remainder is
				// taken without measuring.
				while(end < len)
				{
					int width = font.stringWidth(line.substring(start, end));
					if(width > maxWidth)
					{
						end--;
						done = false;
						break;
					}
					end++;
				}
				if(done)
					vec.addElement(line.substring(start));
				else
					vec.addElement(line.substring(start, end));
				
				start = end;
			}
		}
		
		int numLines = vec.size();
		helpLines = new String[numLines];
		for(int i = 0; i < numLines; i++)
			helpLines[i] = (String)vec.elementAt(i);
		
		vec.removeAllElements();
		vec = null;
		
		// The title row and the arrow row are excluded. Height 128 gives (128 - 32) / 16 = 6
		// lines.
		linesPerPage = (getHeight() - LINE_HEIGHT - LINE_HEIGHT) / LINE_HEIGHT;
		// Centers two 9 px arrow slots within 18 px.
		arrowPositions[0] = (getWidth() - 18) >> 1;
		arrowPositions[1] = arrowPositions[0] + 9;
	}

	/**
	 * Draws the title, the visible help lines and the scroll arrows.
	 */
	protected void paint(Graphics g)
	{
		if(helpLines == null)
			return;
		
		g.setColor(0xFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		
		int y = 0;		
		g.drawString(title, 3, y, ANCHOR);
		g.drawLine(0, LINE_HEIGHT - 2, getWidth(), LINE_HEIGHT - 2);
		y += LINE_HEIGHT;
		
		for(int i = 0; i < linesPerPage && i + topLine < helpLines.length; i++)
		{
			g.drawString(helpLines[i + topLine], 3, y, ANCHOR);
			y += LINE_HEIGHT;
		}

		y = getHeight() - 9;
		g.setColor(0xFFFF00);
		// images[19] is drawn while lines remain below, and images[18] once scrolled down. Both
		// require the loader thread to have finished.
		if(topLine < helpLines.length - linesPerPage)
			g.drawImage(SlotMIDlet.instance.gameCanvas.images[19], arrowPositions[0], y, ANCHOR);
		if(topLine > 0)
			g.drawImage(SlotMIDlet.instance.gameCanvas.images[18], arrowPositions[1], y, ANCHOR);
	}
}
