/*
 * Tests the slot machine's canvas through a Host helper: key -5 starts a game with 50 coins,
 * digits 1 to 5 set the bet, GAME_C spins, digits 1 to 3 stop the reels, and RIGHT or DOWN
 * collects. expectedWin recomputes a payout from the reel strips so tests can compare it with
 * random stops. Other tests call calculateWin, loadGame and the saved-value methods directly, or
 * seed reelPositions, reelStates and the record stores to reach one case.
 */
package com.selleza.javagame.slot;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameTest {
	/** The win a stop on these reel positions pays: matching lines, diagonals doubled, times the bet. */
	static int expectedWin(int[] p, int bet) {
		int[][] s = SlotCanvas.reelStrips;
		int n = s[0].length, win = 0;
		int[][] lines = { { 0, 1, 2 }, { 0, 0, 0 }, { 1, 1, 1 }, { 2, 2, 2 }, { 2, 1, 0 } };
		for (int l = 0; l < 5; l++) {
			int a = s[0][(p[0] + lines[l][0]) % n];
			if (a == s[1][(p[1] + lines[l][1]) % n] && a == s[2][(p[2] + lines[l][2]) % n])
				win += SlotCanvas.symbolPayouts[a] * (l % 4 == 0 ? 2 : 1);
		}
		return win * bet;
	}

	@Test
	public void newGameBetsSpinsStopsReelsAndPays() throws Exception {
		Host host = new Host().start();
		SlotCanvas game = host.midlet.gameCanvas;
		// Key -5 starts a game with 50 coins; spinning with no bet shows the insert-coins alert.
		host.key(-5);
		assertSame(game, host.current());
		assertEquals(50, host.slot("coins"));
		host.action(Canvas.GAME_C);
		assertEquals("你必須先投入代幣，請按 1 - 5", ((Alert) host.current()).getString());
		host.dismiss();

		// A digit sets the whole bet and takes only the difference: 3 gives 47 and 5 gives 45;
		// LEFT lowers the bet by 1 to 46, and RIGHT raises it but not past 5.
		host.key('3');
		assertEquals(47, host.slot("coins"));
		host.key('5');
		assertEquals(45, host.slot("coins"));
		host.action(Canvas.LEFT);
		assertEquals(46, host.slot("coins"));
		host.action(Canvas.RIGHT);
		host.action(Canvas.RIGHT);
		assertEquals(5, host.slot("betAmount"));
		assertEquals(45, host.slot("coins"));
		host.key('3');
		host.action(Canvas.GAME_C);
		assertEquals(1, host.slot("state"));
		// Key '1' stops reel 0, moving its state off -1 while reel 1 stays -1; '2' and '3' stop
		// the rest.
		host.key('1');
		int[] states = (int[]) host.get(game, "reelStates");
		assertTrue(states[0] != -1);
		assertEquals(-1, states[1]);
		host.key('2', '3');
		host.await(2);
		int win = host.slot("currentWin");
		assertEquals(expectedWin((int[]) host.get(game, "reelPositions"), 3), win);
		// RIGHT pays the win onto the 47 left after the bet and returns to state 0.
		host.action(Canvas.RIGHT);
		assertEquals(47 + win, host.slot("coins"));
		assertEquals(0, host.slot("state"));

		host.key('2');
		// After GAME_D and GAME_C every reel state is off -1.
		host.action(Canvas.GAME_D);
		host.action(Canvas.GAME_C);
		states = (int[]) host.get(game, "reelStates");
		assertTrue(states[0] != -1 && states[1] != -1 && states[2] != -1);
		host.await(2);
		host.action(Canvas.RIGHT);

		// a spin whose reels stop on their first tick, on the middle row of three sevens
		host.key('1');
		int coins = host.slot("coins");
		host.set(game, "reelPositions", new int[] { 0, 12, 2 });
		host.set(game, "reelStates", new int[] { 1, 1, 1 });
		host.action(Canvas.GAME_C);
		host.await(2);
		assertEquals(10, host.slot("currentWin"));
		assertTrue(((boolean[]) host.get(game, "winLines"))[2]);
		// The win animation runs until frame 10, and DOWN then collects the 10 coins.
		for (int i = 0; i < 100 && game.animator.isRunning(); i++)
			Thread.sleep(100);
		assertEquals(10, host.slot("winAnimFrame"));
		host.action(Canvas.DOWN);
		assertEquals(coins + 10, host.slot("coins"));

		// With 0 coins any bet shows the out-of-chips alert.
		host.set(game, "coins", Integer.valueOf(0));
		host.key('2');
		assertEquals("你已經沒有籌碼了！！", ((Alert) host.current()).getString());
	}

	@Test
	public void theSpinAfterAPayTakenDuringTheCountUpStopsAndPays() throws Exception {
		Host host = new Host().start();
		SlotCanvas game = host.midlet.gameCanvas;
		host.key(-5, '1');
		host.set(game, "reelPositions", new int[] { 0, 12, 2 });
		host.set(game, "reelStates", new int[] { 1, 1, 1 });
		host.action(Canvas.GAME_C);
		host.await(2);
		Thread.sleep(400);
		// RIGHT 400 ms after the win still pays it all: 50 - 1 + 10 = 59.
		host.action(Canvas.RIGHT);
		assertEquals(59, host.slot("coins"));
		Thread.sleep(1500);

		host.key('1');
		// The next spin still stops on the keys and pays its computed win, in state 2.
		host.action(Canvas.GAME_C);
		host.key('1', '2', '3');
		host.await(2);
		assertEquals(2, host.slot("state"));
		assertEquals(expectedWin((int[]) host.get(game, "reelPositions"), 1), host.slot("currentWin"));
	}

	@Test
	public void inGameMenuContinuesHelpsAndEndsWithTheSessionGrade() throws Exception {
		Host host = new Host().start();
		SlotCanvas game = host.midlet.gameCanvas;
		host.key(-5, '2');
		// -6 pauses, state -2, with the animator stopped; DOWN and GAME_C open help, -6 returns,
		// and UP and GAME_C continue in state 3 with bet 2 kept.
		host.key(-6);
		assertEquals(-2, host.slot("state"));
		assertFalse(game.animator.isRunning());
		host.action(Canvas.DOWN);
		host.action(Canvas.GAME_C);
		assertSame(host.midlet.helpCanvas, host.current());
		host.key(-6);
		assertSame(game, host.current());
		host.action(Canvas.UP);
		host.action(Canvas.GAME_C);
		assertEquals(3, host.slot("state"));
		assertEquals(2, host.slot("betAmount"));

		host.key(-7);
		host.action(Canvas.DOWN);
		host.action(Canvas.DOWN);
		host.action(Canvas.GAME_C);
		assertSame(host.midlet.menuCanvas, host.current());
		// Ending a session that never spun writes no SlotInfo record.
		assertNull(Host.record("SlotInfo"));

		host.key(-5, '1');
		host.action(Canvas.GAME_C);
		host.action(Canvas.GAME_C);
		host.await(2);
		// 50 minus the bet of 1, plus the win, is what the grade screen and the saved record show
		// after this one spin.
		int coins = 49 + host.slot("currentWin");
		host.key(-6);
		host.action(Canvas.DOWN);
		host.action(Canvas.DOWN);
		host.action(Canvas.GAME_C);
		GradeCanvas grades = host.midlet.gradeCanvas;
		assertSame(grades, host.current());
		assertEquals("1", host.get(grades, "playsValue"));
		assertEquals(String.valueOf(coins), host.get(grades, "coinValue"));
		host.key('0');
		assertSame(host.midlet.menuCanvas, host.current());
		assertTrue(Host.record("SlotInfo").startsWith(coins + ","));
		assertTrue(Host.record("SlotInfo").endsWith(",1"));
	}

	@Test
	public void calculateWinPaysEachLineAndSumsTwoRows() throws Exception {
		Host host = new Host().start();
		SlotCanvas game = host.midlet.gameCanvas;
		host.key(-5);
		host.set(game, "betAmount", Integer.valueOf(2));
		// Each row holds three reel positions, the line that must win and the win at bet 2; row 5
		// wins on two lines, so the six rows count 6 wins worth 82.
		int[][] cases = { { 0, 1, 0, 0, 12 }, { 0, 2, 2, 1, 6 }, { 0, 12, 2, 2, 20 }, { 0, 1, 7, 3, 10 }, { 0, 2, 1, 4, 20 },
				{ 2, 3, 20, 1, 14 } };
		for (int i = 0; i < cases.length; i++) {
			host.set(game, "reelPositions", new int[] { cases[i][0], cases[i][1], cases[i][2] });
			host.set(game, "reelScrolls", new int[3]);
			Host.call(game, "calculateWin");
			boolean[] lines = (boolean[]) host.get(game, "winLines");
			int count = 0;
			for (int l = 0; l < 5; l++)
				count += lines[l] ? 1 : 0;
			assertTrue(lines[cases[i][3]]);
			assertEquals(i == 5 ? 2 : 1, count);
			assertEquals(cases[i][4], host.slot("currentWin"));
		}
		assertEquals(6, host.slot("sessionWins"));
		assertEquals(82, host.slot("sessionWinnings"));

		// the stopped scroll of 60 moves the first reel back three symbols
		host.set(game, "reelPositions", new int[] { 3, 1, 0 });
		host.set(game, "reelScrolls", new int[] { 60, 0, 0 });
		Host.call(game, "calculateWin");
		// Position 3 moved back three symbols is 0, so the stops 0, 1, 0 pay 12 as in the first
		// row.
		assertEquals(0, ((int[]) host.get(game, "reelPositions"))[0]);
		assertEquals(12, host.slot("currentWin"));
	}

	@Test
	public void betBookkeepingRefundsTheLastBetAndSettlesTheWin() throws Exception {
		Host host = new Host().start();
		SlotCanvas game = host.midlet.gameCanvas;
		host.key(-5);
		host.set(game, "state", Integer.valueOf(2));
		host.set(game, "coins", Integer.valueOf(48));
		host.set(game, "lastBet", Integer.valueOf(2));
		host.set(game, "betAmount", Integer.valueOf(2));
		host.set(game, "currentWin", Integer.valueOf(20));
		// In state 2, '4' settles the win of 20 and sets the new bet: 48 + 20 - 4 = 64, lastBet 4,
		// state 0.
		host.key('4');
		assertEquals(64, host.slot("coins"));
		assertEquals(4, host.slot("lastBet"));
		assertEquals(0, host.slot("state"));
		// DOWN raises the bet to 5 and moves to state 3, taking one coin; six UPs lower it to 0
		// and refund all 5, making 68.
		host.action(Canvas.DOWN);
		assertEquals(3, host.slot("state"));
		assertEquals(63, host.slot("coins"));
		for (int i = 0; i < 6; i++)
			host.action(Canvas.UP);
		assertEquals(0, host.slot("betAmount"));
		assertEquals(0, host.slot("lastBet"));
		assertEquals(68, host.slot("coins"));

		// a bet above the coins left is refused, on a result too
		host.set(game, "coins", Integer.valueOf(2));
		// A bet of 5 with 2 coins is refused with an alert and changes nothing.
		host.key('5');
		assertTrue(host.current() instanceof Alert);
		host.dismiss();
		assertEquals(2, host.slot("coins"));
		assertEquals(0, host.slot("betAmount"));
		host.set(game, "state", Integer.valueOf(2));
		host.set(game, "coins", Integer.valueOf(0));
		// With no coins, a bet on a result is refused too, yet state still returns to 0 and
		// lastBet stays 0.
		host.key('3');
		assertTrue(host.current() instanceof Alert);
		host.dismiss();
		assertEquals(0, host.slot("coins"));
		assertEquals(0, host.slot("lastBet"));
		assertEquals(0, host.slot("state"));
	}

	@Test
	public void damagedOrMissingRecordsAreReadAsFarAsTheyParse() throws Exception {
		Host host = new Host().start();
		SlotCanvas game = host.midlet.gameCanvas;
		// Fields parse until the first bad one: 120 and 3 are read, and the fields from "x" on
		// stay 0.
		Host.write("SlotInfo", "120,3,x,9");
		game.loadGame();
		assertEquals(120, game.coins);
		assertEquals(3, game.totalWins);
		assertEquals(0, game.totalWinnings);
		assertEquals(0, game.totalSpins);
		RecordStore.deleteRecordStore("SlotInfo");
		try {
			game.loadGame();
			fail();
		} catch (Exception expected) {
		}

		RecordStore.deleteRecordStore("SlotDemo");
		// readSavedValue gives 0 for a missing or unreadable record and returns a written 7.
		assertEquals(0, host.midlet.readSavedValue());
		Host.write("SlotDemo", "x");
		assertEquals(0, host.midlet.readSavedValue());
		host.midlet.writeSavedValue(7);
		assertEquals(7, host.midlet.readSavedValue());
	}
}
