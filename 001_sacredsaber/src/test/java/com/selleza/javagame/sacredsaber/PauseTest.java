/*
 * Checks the pause menu, the save and load round trip, and message paging through the Host helper.
 * Soft key -6 opens the menu in state -7; '8' moves its cursor and '5' picks an entry, so "885" is
 * the third entry and "8885" the fourth. The save test writes known values by reflection, saves,
 * overwrites them and loads, then expects every value back along with level and maxHp rebuilt from
 * experience. Other tests call saveGame, loadGame, wrapLines and showMessage directly as private
 * methods.
 */
package com.selleza.javagame.sacredsaber;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseMenuContinuesViewsSavesLoadsHelpsAndEnds() throws Exception {
		final Host host = new Host().start().walking();
		// Key -6 opens the pause menu, and '5' on its first entry continues walking.
		host.key(-6);
		assertEquals(-7, host.getInt("screenState"));
		host.key('5');
		assertEquals(1, host.getInt("screenState"));

		// Showing another screen over the canvas makes the game pause itself, so the test polls
		// for state -7.
		host.onEventThread(new Runnable() {
			public void run() {
				Display.getDisplay(host.midlet).setCurrent(new Form("call"));
			}
		});
		for (int i = 0; i < 100 && host.getInt("screenState") != -7; i++)
			Thread.sleep(50);
		assertEquals(-7, host.getInt("screenState"));
		host.onEventThread(new Runnable() {
			public void run() {
				Display.getDisplay(host.midlet).setCurrent(host.canvas);
			}
		});
		// The second entry opens the state 7 menu, and '1' closes it back to walking.
		host.keys("85");
		assertEquals(7, host.getInt("screenState"));
		host.key('1');
		assertEquals(1, host.getInt("screenState"));

		host.place(3, 100);
		host.set("facing", Integer.valueOf(2));
		host.set("hp", Integer.valueOf(15));
		host.set("exp", Integer.valueOf(350));
		host.set("storyFlags", Integer.valueOf(0x123));
		host.set("questFlags", Integer.valueOf(0x456));
		host.set("achievementFlags", Integer.valueOf(0x789));
		host.set("equipBits", Integer.valueOf(1 << 27 | 1 << 30 | 1 << 25 | 2 << 3));
		// get returns the canvas's own array, so writes into visited change the game's data
		// directly.
		final int[][] visited = (int[][]) host.get("visitedBits");
		visited[3][5] = 0x1234;
		host.key(-6);
		// The third entry saves and shows the success message.
		host.keys("885");
		assertTrue(host.text().startsWith("遊戲儲存成功"));
		host.closeMessage();

		host.place(0, 32);
		host.set("hp", Integer.valueOf(1));
		host.set("exp", Integer.valueOf(0));
		host.set("storyFlags", Integer.valueOf(0));
		host.set("questFlags", Integer.valueOf(0));
		host.set("achievementFlags", Integer.valueOf(0));
		host.set("equipBits", Integer.valueOf(0));
		visited[3][5] = 0;
		// The fourth entry loads: every value written before the save comes back, and level 2 and
		// maxHp 24 are rebuilt from exp 350 though neither was set.
		host.key(-6);
		host.keys("8885");
		assertEquals(1, host.getInt("screenState"));
		assertEquals(3, host.getInt("floor"));
		assertEquals(100, host.getInt("position"));
		assertEquals(2, host.getInt("facing"));
		assertEquals(15, host.getInt("hp"));
		assertEquals(350, host.getInt("exp"));
		assertEquals(2, host.getInt("level"));
		assertEquals(24, host.getInt("maxHp"));
		assertEquals(0x123, host.getInt("storyFlags"));
		assertEquals(0x456, host.getInt("questFlags"));
		assertEquals(0x789, host.getInt("achievementFlags"));
		assertEquals(1 << 27 | 1 << 30 | 1 << 25 | 2 << 3, host.getInt("equipBits"));
		assertEquals(0x1234, ((int[][]) host.get("visitedBits"))[3][5]);

		host.key(-6);
		// The fifth entry opens help, state -6; '5' goes back to pause and the last entry then
		// ends the MIDlet.
		host.keys("88885");
		assertEquals(-6, host.getInt("screenState"));
		host.key('5');
		assertEquals(-7, host.getInt("screenState"));
		host.key('8');
		// Only press is used here, since the MIDlet may end before a paint could run on its
		// display.
		host.press('5');
		for (int i = 0; i < 100 && SacredSaber.instance != null; i++)
			Thread.sleep(50);
		assertNull(SacredSaber.instance);
	}

	@Test
	public void loadGameRebuildsLevelHpAttackAndDefenceFromExpAndEquipment() throws Exception {
		Host host = new Host().start().walking();
		int[][] map = (int[][]) host.get("mapBits");
		int closed = map[1][21];
		host.place(3, 100);
		host.set("storyFlags", Integer.valueOf(1 << 5));
		host.set("exp", Integer.valueOf(1000));
		host.set("equipBits", Integer.valueOf(1 << 27 | 1 << 30 | 1 << 25 | 1 << 24));
		host.invoke("saveGame");
		// a game in progress on floor 7 that has opened the floor 1 door
		host.set("storyFlags", Integer.valueOf(1 << 3));
		host.invoke("updateMapBits");
		// Loading puts encounterRate back to 100 and recomputes the stats: exp 1000 gives level 4
		// and maxHp 30, attack 5 + 4 and defence 5 + 2 from the saved equipment.
		host.set("encounterRate", Integer.valueOf(500));
		host.invoke("loadGame");
		assertEquals(4, host.getInt("level"));
		assertEquals(30, host.getInt("maxHp"));
		assertEquals(5 + 4, host.getInt("attack"));
		assertEquals(5 + 2, host.getInt("defense"));
		// The saved flags lack bit 3, so the floor 1 door is closed again, while map[3][20] is
		// rebuilt from the saved bit 5.
		assertEquals(closed, map[1][21]);
		assertEquals(1614692257, map[3][20]);
		assertEquals(100, host.getInt("encounterRate"));

		// exp stays at 65535 once level 8 is reached
		host.set("exp", Integer.valueOf(65535));
		host.invoke("saveGame");
		// Level is cleared so loadGame must rebuild it: 65535 gives level 8 and maxHp 45.
		host.set("level", Integer.valueOf(0));
		host.invoke("loadGame");
		assertEquals(8, host.getInt("level"));
		assertEquals(45, host.getInt("maxHp"));
	}

	@Test
	public void messagesArePagedTwoLinesAtATime() throws Exception {
		Host host = new Host().start().walking();
		// Each '|' starts a new line and each string is padded to an even count, so "一|二|三" and
		// "四" give six lines.
		String[] lines = (String[]) host.invoke("wrapLines", new String[] { "一|二|三", "四" }, Integer.valueOf(114));
		assertArrayEquals(new String[] { "一", "二", "三", "", "四", "" }, lines);

		String long1 = "這是一行很長很長的文字一定要換行才能放得進訊息框裡面吧";
		lines = (String[]) host.invoke("wrapLines", new String[] { long1 }, Integer.valueOf(114));
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Every wrapped piece stays under 114 plus one character's width, the pieces rejoin to
			// the text, and the count is even.
			assertTrue(Font.getDefaultFont().stringWidth(lines[i]) < 114 + Font.getDefaultFont().charWidth('長'));
			joined.append(lines[i]);
		}
		assertEquals(long1, joined.toString().trim());
		assertEquals(0, lines.length % 2);

		host.invoke("showMessage", new String[] { "一|二|三", "四" }, Integer.valueOf(-1), Integer.valueOf(1));
		// '8' pages down two lines and '2' back; "888" stops at 4, the last page of six lines.
		host.key('8');
		assertEquals(2, host.getInt("scrollBase"));
		host.key('2');
		assertEquals(0, host.getInt("scrollBase"));
		host.keys("888");
		assertEquals(4, host.getInt("scrollBase"));
		// '9' does not close this message; only '5' does, back to walking.
		host.keys("29");
		assertEquals(4, host.getInt("screenState"));
		host.key('5');
		assertEquals(1, host.getInt("screenState"));
	}
}
