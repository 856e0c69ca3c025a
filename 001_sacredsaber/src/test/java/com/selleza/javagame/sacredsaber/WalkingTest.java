/*
 * Drives the walking screen through the Host helper: direction keys move and turn the player and
 * stop at walls, '5' opens the map, '1' opens the menu of status, equipment and items, and story
 * cells change flags, items, floors and map data. Positions are placed by reflection and each
 * check reads the canvas's fields after the keys.
 */
package com.selleza.javagame.sacredsaber;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkingTest {
	@Test
	public void walkingMovesTurnsStopsAtWallsAndShowsTheMap() throws Exception {
		Host host = new Host().start().walking();
		int[][] visited = (int[][]) host.get("visitedBits");
		// Bit 29 of visitedBits[0][3] is set at the start and clear after the first step.
		assertEquals(1, visited[0][3] >> 29 & 1);
		host.key('2');
		assertEquals(63, host.getInt("position"));
		assertEquals(0, visited[0][3] >> 29 & 1);
		// '4' turns to facing 3, and '2' then meets a wall, so the position stays 63; '8' steps to
		// 64.
		host.key('4');
		assertEquals(3, host.getInt("facing"));
		host.key('2');
		assertEquals(63, host.getInt("position"));
		host.key('8');
		assertEquals(64, host.getInt("position"));
		host.key('6');
		// The UP game key moves like '2', here from 64 to 95.
		host.key(host.canvas.getKeyCode(Canvas.UP));
		assertEquals(95, host.getInt("position"));
		// '5' opens the map, state 2, and '9' closes it.
		host.key('5');
		assertEquals(2, host.getInt("screenState"));
		host.key('9');
		assertEquals(1, host.getInt("screenState"));
	}

	@Test
	public void oneKeyMenuShowsStatusEquipmentAndItems() throws Exception {
		Host host = new Host().start().walking();
		host.key('1');
		assertEquals(7, host.getInt("screenState"));
		assertEquals("狀態|裝備|道具|關閉|", host.text());
		// '5' on the status entry shows state 8, and '9' returns to the menu.
		host.key('5');
		assertEquals(8, host.getInt("screenState"));
		host.key('9');
		assertEquals(7, host.getInt("screenState"));

		host.set("equipBits", Integer.valueOf(1 << 27 | 1 << 19 | 1 << 24));
		host.keys("85");
		assertEquals(9, host.getInt("screenState"));
		// On the equipment screen, state 9, '6' is pressed three times and '1' closes it back to
		// the menu.
		host.keys("6661");
		assertEquals(7, host.getInt("screenState"));

		host.set("equipBits", Integer.valueOf(0));
		host.keys("85");
		// With no items the list has cursor -1, and '5' goes back to the menu.
		assertEquals(-1, host.getInt("cursor"));
		host.key('5');
		assertEquals(7, host.getInt("screenState"));
		assertTrue(host.text().startsWith("狀態"));

		// the amulet, two small potions and one holy water
		host.set("equipBits", Integer.valueOf(1 | 2 << 3 | 1 << 11));
		host.set("hp", Integer.valueOf(12));
		// Using a small potion heals 5, 12 to 17, and the count in bits 3 up drops from 2 to 1.
		host.keys("5855");
		assertTrue(host.text().startsWith("使用小補血藥"));
		assertEquals(17, host.getInt("hp"));
		assertEquals(1 | 1 << 3 | 1 << 11, host.getInt("equipBits"));
		host.closeMessage();
		assertEquals(1, host.getInt("screenState"));

		// The amulet cannot be dropped and the screen stays at 10; the potion can, leaving amulet
		// and holy water, and a use after that shows the cannot-use message.
		host.keys("1885585");
		assertTrue(host.text().startsWith("該物品無法丟棄|"));
		host.closeMessage();
		assertEquals(10, host.getInt("screenState"));
		host.keys("8585");
		assertTrue(host.text().startsWith("該物品已丟棄|"));
		assertEquals(1 | 1 << 11, host.getInt("equipBits"));
		host.closeMessage();
		host.keys("55");
		assertTrue(host.text().startsWith("該物品無法使用|"));
	}

	@Test
	public void storyEventsGrantItemsMoveFloorsAndFlipSwitches() throws Exception {
		Host host = new Host().start().walking();
		// The event at floor 0 cell 510 sets story flag 1, gives the bit 27 item and a potion, and
		// raises attack to 2.
		host.place(0, 510);
		host.key('2');
		assertEquals(4, host.getInt("screenState"));
		assertEquals(1, host.getInt("storyFlags"));
		assertEquals(1 << 27 | 1 << 3, host.getInt("equipBits"));
		assertEquals(2, host.getInt("attack"));
		host.closeMessage();

		// The floor 2 cell 370 event raises defence to 2 and adds bits 24, 11 and 15.
		host.place(2, 370);
		host.key('2');
		host.closeMessage();
		assertEquals(2, host.getInt("defense"));
		assertEquals(1 << 27 | 1 << 24 | 1 << 3 | 1 << 11 | 1 << 15, host.getInt("equipBits"));

		// Stepping onto cell 481 moves to 512 and offers a choice; option 1 stays on floor 0,
		// option 0 moves to floor 1.
		host.place(0, 481);
		host.key('2');
		assertEquals(512, host.getInt("position"));
		assertTrue(host.text().contains("使用|不使用"));
		host.choose(1);
		assertEquals(0, host.getInt("floor"));
		assertEquals(1, host.getInt("screenState"));
		host.keys("82");
		host.choose(0);
		assertEquals(1, host.getInt("floor"));

		// Floor 7 cell 91 shows dialogue 5 ending in "2"; option 0 sets story bit 7 and changes
		// map[7][28], and '5' then opens the map.
		host.place(7, 91);
		host.key('2');
		assertTrue(host.text().startsWith(GameText.storyDialogues[5][0] + "2"));
		host.choose(0);
		assertEquals(1 << 7, host.getInt("storyFlags") & 1 << 7);
		assertEquals(1096742377, ((int[][]) host.get("mapBits"))[7][28]);
		host.keys("5");
		assertEquals(2, host.getInt("screenState"));
	}
}
