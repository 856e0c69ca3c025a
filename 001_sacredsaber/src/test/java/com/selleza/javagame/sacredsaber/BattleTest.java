/*
 * Plays whole fights through the Host helper, which starts the MIDlet headless, presses keys and
 * reads or writes the canvas's private fields on the event thread. Each test walks into a fight,
 * fixes the dice with rolls() just before the key that uses them, then checks the message lines,
 * hit points, experience and item bits. Rolls past the given list come back as zero. Fields such
 * as monsterHp or attack are set between presses to reach a case in one step, so each block relies
 * on the state the block before it left behind.
 */
package com.selleza.javagame.sacredsaber;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
	@Test
	public void aRandomFightRunsAttackAndDefenceTurnsToVictoryDropAndLevelUp() throws Exception {
		// walking() leaves the player on the map with the encounter countdown at 1000, so fights
		// start only where encounter() forces them.
		Host host = new Host().start().walking();
		// Starting at 90, the 30 experience won at the end reaches 120, where the assertions below
		// expect level 1.
		host.set("exp", Integer.valueOf(90));
		host.encounter(0);
		assertEquals(3, host.getInt("screenState"));
		assertEquals(0, host.getInt("monsterIndex"));
		assertEquals("選擇攻擊部位|", host.text());

		// With roll 1, attacking part '2' hits for 1, which takes the monster down to the 1 hit
		// point checked below.
		host.rolls(1);
		host.key('2');
		assertEquals("攻擊成功!!|敵人受傷 1|", host.text());
		assertEquals(1, host.getInt("monsterHp"));
		// Each '9' closes a result and hands the turn over, so attack and defence prompts
		// alternate.
		host.key('9');
		assertEquals("選擇防禦部位|", host.text());
		// Roll 2 with '5' is a successful defence; further on, roll 3 with '2' fails and costs 1
		// of the player's 20 hit points.
		host.rolls(2);
		host.key('5');
		assertEquals("防禦成功|", host.text());
		host.key('9');
		host.rolls(1);
		host.key('4');
		assertEquals("敵人防禦成功|", host.text());
		host.key('9');
		host.rolls(3);
		host.key('2');
		assertEquals("防禦失敗!!|造成傷害 1|", host.text());
		assertEquals(19, host.getInt("hp"));

		host.key('9');
		// With attack 5 and rolls 0, 2, 1 the blow is a critical hit for 6, taking monsterHp from
		// 10 to 4.
		host.set("attack", Integer.valueOf(5));
		host.set("monsterHp", Integer.valueOf(10));
		host.rolls(0, 2, 1);
		host.key('6');
		assertEquals("致命一擊!!|敵人受傷 6|", host.text());
		assertEquals(4, host.getInt("monsterHp"));

		// The three '9' presses run through the monster's turn with zero rolls and come back to an
		// attack prompt.
		host.keys("999");
		host.set("monsterHp", Integer.valueOf(1));
		// The killing blow ends the fight in state 4: 30 experience, holy water in bit 11, and a
		// level-up that raises maxHp from 20 to 22, refills hp to 22 and lifts attack from 5 to 6.
		host.rolls(1, 0, 50, 10);
		host.key('2');
		assertEquals(4, host.getInt("screenState"));
		String text = host.text();
		assertTrue(text, text.startsWith("戰鬥結束!!|獲得經驗值30|獲得聖水|"));
		assertTrue(text, text.contains("LEVEL UP!!"));
		assertTrue(text, text.contains("HP+2"));
		assertEquals(120, host.getInt("exp"));
		assertEquals(1 << 11, host.getInt("equipBits"));
		assertEquals(1, host.getInt("level"));
		assertEquals(22, host.getInt("maxHp"));
		assertEquals(22, host.getInt("hp"));
		assertEquals(6, host.getInt("attack"));
		host.closeMessage();
		assertEquals(1, host.getInt("screenState"));
	}

	@Test
	public void escapeItemsInBattleAndDefeat() throws Exception {
		Host host = new Host().start().walking();
		host.encounter(0);
		// Roll 0 on '0' escapes; the roll 1 used against monster 2 below fails and gives the
		// monster a turn instead.
		host.rolls(0);
		host.key('0');
		assertTrue(host.text().startsWith("逃跑成功!!"));
		host.closeMessage();
		assertEquals(1, host.getInt("screenState"));

		host.encounter(2);
		assertEquals(2, host.getInt("monsterIndex"));
		host.rolls(1);
		host.key('0');
		assertTrue(host.text().startsWith("逃跑失敗!!"));
		host.key('9');
		assertEquals("選擇防禦部位|", host.text());
		// Rolls 1, 0, 50 on defence key '2' let the monster hit for 1, 20 down to 19.
		host.rolls(1, 0, 50);
		host.key('2');
		assertEquals(19, host.getInt("hp"));
		host.key('9');

		// a large potion and a sacred zap
		host.set("equipBits", Integer.valueOf(1 << 7 | 1 << 15));
		host.set("hp", Integer.valueOf(5));
		// Key '1' during a fight opens the item list, state 12.
		host.key('1');
		assertEquals(12, host.getInt("screenState"));
		// the item icons come from sheet 9
		assertEquals(9, host.getInt("currentImageId"));
		// Using the large potion in bit 7 heals 10 (5 to 15), clears its bit and returns to the
		// fight, state 3.
		host.keys("55");
		assertEquals(3, host.getInt("screenState"));
		assertTrue(host.text().startsWith("使用大補血藥"));
		assertEquals(15, host.getInt("hp"));
		assertEquals(1 << 15, host.getInt("equipBits"));
		host.keys("999");
		host.rolls(50, 99);
		// The sacred zap in bit 15 ends the fight and is used up, leaving equipBits at 0.
		host.keys("155");
		assertEquals(4, host.getInt("screenState"));
		assertTrue(host.text().startsWith("戰鬥結束!!"));
		assertEquals(0, host.getInt("equipBits"));
		host.closeMessage();

		// With 1 hp, the monster's hit after two '9' presses sets state -3, Game Over, and a
		// further key leaves that state unchanged.
		host.encounter(0);
		host.set("hp", Integer.valueOf(1));
		host.key('9');
		host.key('9');
		host.rolls(1, 0, 50);
		host.key('2');
		assertEquals(-3, host.getInt("screenState"));
		assertEquals("Game Over|", host.text());
		host.key('5');
		assertEquals(-3, host.getInt("screenState"));
	}

	@Test
	public void calcDamageRollsBelowTheGapAndCountsArmourOnDefence() throws Exception {
		Host host = new Host().start().walking();
		host.set("battleState", Integer.valueOf(0));
		// The first argument not above the second gives 1, for 0 against 0 and for 3 against 5.
		assertEquals(1, host.invoke("calcDamage", 0, 0, 0));
		assertEquals(1, host.invoke("calcDamage", 3, 5, 0));
		host.rolls(10, 99);
		// With 12 against 1, rolls 10 then 99 give 11, while rolls 2 then 4 give 106.
		assertEquals(11, host.invoke("calcDamage", 12, 1, 0));
		host.rolls(2, 4);
		assertEquals(106, host.invoke("calcDamage", 12, 1, 0));

		// armour bit 20 guards part 0 when the monster strikes
		host.set("battleState", Integer.valueOf(1));
		host.set("equipBits", Integer.valueOf(1 << 20));
		host.rolls(10, 99);
		// The same rolls give only 1 while the monster strikes the armoured part 0.
		assertEquals(1, host.invoke("calcDamage", 12, 1, 0));
		host.rolls(10, 99);
		// Part 1 is not covered by bit 20, so it takes the full 11.
		assertEquals(11, host.invoke("calcDamage", 12, 1, 1));
	}

	@Test
	public void dropsGoToTheBagUnlessItIsFull() throws Exception {
		Host host = new Host().start().walking();
		host.encounter(0);
		// The hit with rolls 1, 1 and the keys after it lead back to an attack prompt before the
		// monster is set to 1 hp.
		host.rolls(1, 1);
		host.keys("2999");
		host.set("monsterHp", Integer.valueOf(1));
		// The second roll of 1 on the kill drops a small potion, counted from bit 3, so equipBits
		// becomes 1 << 3.
		host.rolls(1, 1);
		host.key('2');
		assertTrue(host.text().contains("獲得小補血藥"));
		assertEquals(1 << 3, host.getInt("equipBits"));
		host.closeMessage();

		// A count of 6 in bits 3 up makes the bag full, so the sacred zap from roll 15 is refused
		// and equipBits stays unchanged, while the 30 experience still lifts exp from 30 to 60.
		host.set("equipBits", Integer.valueOf(6 << 3));
		host.encounter(0);
		host.set("monsterHp", Integer.valueOf(1));
		host.rolls(1, 15);
		host.key('2');
		assertEquals(4, host.getInt("screenState"));
		assertTrue(host.text(), host.text().contains("獲得聖光彈|物品袋已滿"));
		assertEquals(6 << 3, host.getInt("equipBits"));
		assertEquals(60, host.getInt("exp"));
	}

	@Test
	public void theLastFightNeedsTheSacredSaberThenTheEndingScrollsToTheTitle() throws Exception {
		Host host = new Host().start().walking();
		// The cell is read before story flag bit 3 opens doors, so it can be compared after a new
		// game at the end.
		int closed = ((int[][]) host.get("mapBits"))[1][21];
		// With bit 3 set and updateMapBits run, stepping forward from floor 15 cell 77 starts the
		// fight with monster 10 after its dialogue.
		host.set("storyFlags", Integer.valueOf(1 << 3));
		host.invoke("updateMapBits");
		host.place(15, 77);
		host.key('2');
		assertEquals(10, host.getInt("monsterIndex"));
		host.closeMessage();
		assertEquals("選擇防禦部位|", host.text());
		host.key('9');
		host.key('9');
		host.rolls(1);
		host.key('2');
		// Without bit 31 the hit deals 0 and the monster keeps its 40 hp.
		assertEquals("攻擊成功!!|敵人受傷 0|", host.text());
		assertEquals(40, host.getInt("monsterHp"));
		host.keys("999");

		// With bit 31 the killing blow leads into dialogues 46 and 47, then the ending scroll in
		// state -4.
		host.set("equipBits", Integer.valueOf(1 << 31));
		host.set("monsterHp", Integer.valueOf(1));
		host.rolls(1);
		host.key('2');
		assertTrue(host.text().startsWith(GameText.storyDialogues[46][0].substring(0, 4)));
		host.closeMessage();
		assertTrue(host.text().startsWith(GameText.storyDialogues[47][0].substring(0, 2)));
		host.closeMessage();
		assertEquals(-4, host.getInt("screenState"));
		// The ending scrolls on its own, so the test polls until textY and pendingAction fall
		// below 120.
		for (int i = 0; i < 100 && (host.getInt("textY") >= 120 || host.getInt("pendingAction") >= 120); i++)
			Thread.sleep(50);
		assertTrue(host.getInt("textY") < 120);
		assertTrue(host.getInt("pendingAction") < 120);
		host.paint();
		// Moving both values far up ends the scroll, after which the game returns to the title,
		// state -2.
		host.set("textY", Integer.valueOf(-1000));
		host.set("pendingAction", Integer.valueOf(-700));
		for (int i = 0; i < 100 && host.getInt("screenState") == -4; i++)
			Thread.sleep(100);
		assertEquals(-2, host.getInt("screenState"));
		// a new game starts with the doors of the map file closed
		host.key('5');
		assertEquals(closed, ((int[][]) host.get("mapBits"))[1][21]);
	}
}
