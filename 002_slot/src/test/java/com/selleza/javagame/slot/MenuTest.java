/*
 * Drives the main menu through the headless host, starting a fresh MIDlet on an empty record store
 * for each test. A test moves the selection with game-action keys, selects with key code -5, then
 * checks the shown screen and fields read on the event thread. A record written to "SlotInfo"
 * stands for a saved game, in the order coins, wins, winnings, spins that the load and grade
 * checks expect.
 */
package com.selleza.javagame.slot;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuWrapsBothWaysAndSelectRunsTheItem() throws Exception {
		Host host = new Host().start();
		GameCanvas menu = host.midlet.menuCanvas;
		// UP from the first item wraps to index 4, so the menu holds five items; DOWN from there
		// wraps back to 0.
		host.action(Canvas.UP);
		assertEquals(4, host.get(menu, "selectedIndex"));
		host.action(Canvas.DOWN);
		assertEquals(0, host.get(menu, "selectedIndex"));
		// Index 1 is the load item; with no record saved, selecting it shows an alert instead of
		// the game.
		host.action(Canvas.DOWN);
		host.key(-5);
		assertTrue(host.current() instanceof Alert);
	}

	@Test
	public void loadGameRestoresTheSavedRecordOrAlertsWhenNothingIsSaved() throws Exception {
		Host host = new Host().start();
		host.action(Canvas.DOWN);
		host.key(-5);
		Alert alert = (Alert) host.current();
		assertEquals("沒有任何遊戲進度，請開啟新遊戲!!", alert.getString());

		host.dismiss();
		assertSame(host.midlet.menuCanvas, host.current());
		// The load item is still highlighted after the alert, so the next select reads this
		// record: 80 coins, 4 wins, 60 winnings, 12 spins.
		Host.write("SlotInfo", "80,4,60,12");
		host.key(-5);
		assertSame(host.midlet.gameCanvas, host.current());
		assertEquals(80, host.slot("coins"));
		assertEquals(4, host.slot("totalWins"));
		assertEquals(60, host.slot("totalWinnings"));
		assertEquals(12, host.slot("totalSpins"));
	}

	@Test
	public void gradesShowTheSavedTotalsOrTheStartingStake() throws Exception {
		Host host = new Host().start();
		GradeCanvas grades = host.midlet.gradeCanvas;
		// Two steps down reach index 2, the grades item.
		host.action(Canvas.DOWN);
		host.action(Canvas.DOWN);
		host.key(-5);
		assertSame(grades, host.current());
		assertEquals("0", host.get(grades, "playsValue"));
		// With no record the grades show 0 plays and the starting stake of 50 coins.
		assertEquals("50", host.get(grades, "coinValue"));
		host.key('3');
		assertSame(host.midlet.menuCanvas, host.current());

		Host.write("SlotInfo", "80,4,60,12");
		host.key(-5);
		assertEquals("12", host.get(grades, "playsValue"));
		assertEquals("4", host.get(grades, "hitsValue"));
		assertEquals("60", host.get(grades, "payValue"));
		assertEquals("80", host.get(grades, "coinValue"));
		host.key(-7);
		assertSame(host.midlet.menuCanvas, host.current());
		// Leaving the grades writes nothing new, so the stored record keeps the same four values.
		assertEquals("80,4,60,12", Host.record("SlotInfo"));
	}

	@Test
	public void helpScrollsByLineAndPageAndASoftKeyGoesBack() throws Exception {
		Host host = new Host().start();
		// Two steps up from 0 wrap to index 3, the help item.
		host.action(Canvas.UP);
		host.action(Canvas.UP);
		host.key(-5);
		HelpCanvas help = host.midlet.helpCanvas;
		assertSame(help, host.current());
		int lines = ((String[]) host.get(help, "helpLines")).length;
		int page = ((Integer) host.get(help, "linesPerPage")).intValue();
		// Six lines fit on the 128-pixel-high screen.
		assertEquals(6, page);
		assertTrue(lines > page);
		host.action(Canvas.DOWN);
		assertEquals(1, host.get(help, "topLine"));
		host.action(Canvas.UP);
		assertEquals(0, host.get(help, "topLine"));
		host.action(Canvas.RIGHT);
		// A page step moves down one page but stops at lines - page, the last top line that still
		// fills a page.
		assertEquals(Math.min(page, lines - page), ((Integer) host.get(help, "topLine")).intValue());
		host.action(Canvas.RIGHT);
		host.action(Canvas.RIGHT);
		assertEquals(lines - page, ((Integer) host.get(help, "topLine")).intValue());
		host.action(Canvas.LEFT);
		host.action(Canvas.LEFT);
		host.action(Canvas.LEFT);
		assertEquals(0, host.get(help, "topLine"));
		host.key(-6);
		assertSame(host.midlet.menuCanvas, host.current());

		// on a screen taller than the whole text, paging on stays at the first line
		host = new Host().start(1000);
		host.action(Canvas.UP);
		host.action(Canvas.UP);
		host.key(-5);
		help = host.midlet.helpCanvas;
		assertTrue(((String[]) host.get(help, "helpLines")).length < ((Integer) host.get(help, "linesPerPage")).intValue());
		host.action(Canvas.RIGHT);
		assertEquals(0, host.get(help, "topLine"));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Host host = new Host().start();
		host.action(Canvas.UP);
		// Only pressed, without the paint that key adds, since this key ends the MIDlet.
		host.press(-5);
		// Destruction happens after the press returns, so this polls up to five seconds for the
		// instance to be cleared.
		for (int i = 0; i < 100 && SlotMIDlet.instance != null; i++)
			Thread.sleep(50);
		assertNull(SlotMIDlet.instance);
		assertFalse(host.midlet.gameCanvas.animator.isRunning());
	}
}
