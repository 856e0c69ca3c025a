/*
 * Checks start-up as the host shows it: a loading Form with a gauge, then the game canvas with its
 * sprites and map data loaded and the intro text scrolling up. A key or the end of the scroll
 * opens the title menu, where '2' and '8' move a cursor that wraps over three entries and '5' runs
 * the load, help or new-game entry.
 */
package com.selleza.javagame.sacredsaber;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void startLoadsAndScrollsTheIntroUntilAKeyOpensTheTitle() throws Exception {
		Host host = new Host().start();
		// The first screen shown is a Form whose item 2 is a Gauge, already at 100 once the canvas
		// replaces it.
		assertTrue(host.first instanceof Form);
		assertTrue(((Form) host.first).get(2) instanceof Gauge);
		assertEquals(100, ((Gauge) ((Form) host.first).get(2)).getValue());
		Image[] sprites = (Image[]) host.get("spriteImages");
		for (int i = 0; i < sprites.length; i++)
			assertNotNull(sprites[i]);
		// Two cells of floor 15 are compared with values from the map data.
		assertEquals(0x7FFFFFFF, ((int[][]) host.get("mapBits"))[15][30]);
		assertEquals(0x40000001, ((int[][]) host.get("mapBits"))[15][29]);
		assertEquals(-1, host.getInt("screenState"));
		assertTrue(host.text().startsWith(GameText.endingStory[0][0].substring(0, 4)));
		// textY falls below 120 only as the intro scrolls up by itself.
		for (int i = 0; i < 100 && host.getInt("textY") >= 120; i++)
			Thread.sleep(50);
		assertTrue(host.getInt("textY") < 120);
		// Key '7' leaves the intro for the title, state -2, with the cursor on entry 0.
		host.key('7');
		assertEquals(-2, host.getInt("screenState"));
		assertEquals(0, host.getInt("cursor"));
	}

	@Test
	public void theEndOfTheIntroOpensTheTitle() throws Exception {
		Host host = new Host().start();
		// At 16 pixels per line, this textY puts the intro near its end, so the scroll finishes
		// and opens the title.
		host.set("textY", Integer.valueOf(-((String[]) host.get("lines")).length * 16 + 3));
		for (int i = 0; i < 100 && host.getInt("screenState") == -1; i++)
			Thread.sleep(100);
		assertEquals(-2, host.getInt("screenState"));
	}

	@Test
	public void titleMenuWrapsAndRunsLoadHelpAndNewGame() throws Exception {
		Host host = new Host().start();
		// From entry 0, '2' wraps the cursor to 2 and '8' wraps it back to 0.
		host.key('7', '2');
		assertEquals(2, host.getInt("cursor"));
		host.key('8');
		assertEquals(0, host.getInt("cursor"));

		// With no save, the second entry shows the no-record message in state -5, and '9' returns
		// to the title.
		host.keys("85");
		assertEquals(-5, host.getInt("screenState"));
		assertEquals("沒有儲存紀錄|", host.text());
		host.key('9');
		assertEquals(-2, host.getInt("screenState"));

		// The third entry opens help: '8' scrolls one line, '6' and '4' six lines, and scrolling
		// stops six lines before the end.
		host.keys("85");
		assertEquals(-6, host.getInt("screenState"));
		int helpLines = ((String[]) host.get("lines")).length;
		host.key('8');
		assertEquals(1, host.getInt("scrollIndex"));
		host.key('6');
		assertEquals(7, host.getInt("scrollIndex"));
		host.key('4');
		assertEquals(1, host.getInt("scrollIndex"));
		host.keys("2666666666666");
		assertEquals(helpLines - 6, host.getInt("scrollIndex"));
		host.key('5');
		assertEquals(-2, host.getInt("screenState"));

		// "225" brings the cursor back to 0, and a new game starts on floor 0 cell 32 with
		// dialogue 4.
		host.keys("225");
		assertEquals(4, host.getInt("screenState"));
		assertTrue(host.text().startsWith(GameText.storyDialogues[4][0]));
		assertEquals(0, host.getInt("floor"));
		assertEquals(32, host.getInt("position"));
		host.closeMessage();
		assertEquals(1, host.getInt("screenState"));
	}
}
