/*
 * Runs a grid-based dungeon crawler on a fixed 120 by 120 pixel view. Key presses are routed by
 * screenState to a handler that changes game state, and paint draws the screen that matches that
 * state. Walking moves position on a 31 by 31 grid per floor and reveals the map, then
 * checkStoryEvents rolls random encounters and fires cell-triggered events; most of these hand off
 * to showMessage, whose returnState decides where control goes once the text is dismissed. Battles
 * are a turn cycle in performBattleAction driven by battleState, and rewardVictory grants
 * experience and items. Progress is held in a few bit-packed ints and the visitedBits table, which
 * saveGame and loadGame write to and read from a record store, with level, maxHp, attack and
 * defense rebuilt on load. A background thread advances the intro and ending scrolls while
 * unpaused and sleeps otherwise.
 */
package com.selleza.javagame.sacredsaber;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas
  extends FullCanvas
  implements CommandListener, Runnable
{
  /**
   * 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the anchor every drawString and drawImage call
   * here uses.
   */
  public static final int TOP_LEFT_ANCHOR = 20;
  
  public static final int SCREEN_SIZE = 120;
  
  public static final int VIEW_SIZE = 120;
  
  /**
   * Wall pieces for the first-person view, in groups of five from nearest (rows 0..4) to farthest
   * (rows 10..14): right side wall, left side wall, front face to the right, front face straight
   * ahead, front face to the left. Each row is a clip rectangle {x, y, width, height} in the view
   * plus the x offset of that piece inside its sprite image.
   */
  public static final int[][] SPRITE_BOUNDS = { { 103, 0, 17, 120, 0 }, { 0, 0, 17, 120, 17 }, { 109, 7, 10, 113, 0 }, { 20, 0, 80, 120, 10 }, { 0, 7, 10, 113, 90 }, { 82, 12, 17, 108, 0 }, { 20, 12, 17, 108, 17 }, { 87, 28, 33, 79, 0 }, { 39, 26, 42, 81, 33 }, { 0, 28, 33, 79, 75 }, { 74, 44, 7, 76, 0 }, { 39, 44, 7, 76, 7 }, { 74, 51, 24, 51, 0 }, { 48, 49, 24, 53, 24 }, { 22, 51, 24, 51, 48 } };

  /**
   * Grid steps for facing 0..3 on positions packed as row*31+col: 0 goes one row up the map (+31),
   * 1 one column right, 2 one row down, 3 one column left. handleMoveKey adds the entry to walk
   * forward and subtracts it to walk back.
   */
  public static final int[] MOVE_OFFSETS = { 31, 1, -31, -1 };

  /**
   * Exp needed to leave each level index; rewardVictory levels up once exp reaches the entry for
   * the current level, and loadGame picks the first entry exp is still below. The last entry,
   * 65535, is also where exp is pinned at level index 8, and it fits the 16 bits saveGame gives
   * exp.
   */
  public static final int[] EXP_THRESHOLDS = { 100, 300, 600, 1000, 2000, 4000, 7000, 10000, 65535 };

  /**
   * maxHp added on leaving level index i; loadGame sums the first level entries on top of 20, e.g.
   * level 3 gives 20+2+2+3 = 27.
   */
  public static final int[] HP_GAIN_PER_LEVEL = { 2, 2, 3, 3, 3, 3, 4, 5, 5 };

  /**
   * Width and height of the bottom text panel shared by the message, battle, item and equipment
   * screens, drawn 2 pixels above the view's bottom edge.
   */
  public static final int[] PANEL_SIZE = { 114, 40 };

  /**
   * Width and height of the three-row item list box; each row holds one 16-pixel icon and a name.
   */
  public static final int[] SMALL_PANEL_SIZE = { 80, 60 };

  /**
   * Equipment screen layout: entry 0 is the size of the figure box, entries 1..7 are slot
   * rectangles {x, y, width, height} for the weapon, the five armor pieces and the shield, in
   * cursor order. The five armor entries also carry the x offset of their piece in image 9.
   */
  public static final int[][] ICON_BOUNDS = { { 56, 50 }, { 1, 12, 12, 20 }, { 13, 10, 5, 25, 0 }, { 22, 2, 10, 9, 5 }, { 21, 14, 12, 14, 15 }, { 19, 32, 16, 14, 27 }, { 36, 10, 5, 25, 43 }, { 42, 12, 12, 20 } };

  /**
   * per monster: hit points, the first-strike value compared with level+1, exp reward, attack used
   * against the player's defense and defense used against the player's attack. Index 10 gives no
   * exp; rewardVictory returns before exp for it
   */
  public static final int[][] MONSTER_STATS = { { 2, 1, 30, 1, 1 }, { 3, 2, 40, 2, 1 }, { 5, 0, 50, 2, 2 }, { 6, 0, 60, 3, 2 }, { 8, 3, 120, 4, 2 }, { 10, 3, 150, 5, 3 }, { 11, 5, 220, 6, 4 }, { 13, 4, 250, 8, 4 }, { 15, 5, 300, 10, 5 }, { 20, 10, 500, 15, 6 }, { 40, 10, 0, 20, 8 }, { 30, 10, 500, 17, 6 } };

  public static final int SLOT_TWO = 2;  
  public static final int SLOT_ZERO = 0;
  public static final int SLOT_NINE = 9;
  public static final int SLOT_FORTY_TWO = 42;
  public static final int ROW_TWELVE = 12;
  public static final int ROW_THIRTY_TWO = 32;
  public static final int ROW_TEN = 10;
  public static final int ITEM_TEN = 10;
  public static final int ITEM_ONE = 1;
  public static final int ITEM_TWO = 2;
  public static final int ITEM_THREE = 3;
  public static final int ITEM_FOUR = 4;
  public static final int ITEM_SEVEN = 7;
  public static final int ITEM_EIGHT = 8;   
  public static final int ITEM_NINE = 9;
  public static final int ITEM_TEN_B = 10;
  public static final int ITEM_ELEVEN = 11;
  public static final int ITEM_TWELVE = 12;
  public static final int ITEM_THIRTEEN = 13;   
  public static final int STATE_INTRO = -1;
  public static final int STATE_TITLE = -2;
  public static final int STATE_GAME_OVER = -3;
  public static final int STATE_ENDING = -4;
  public static final int STATE_ERROR_TEXT = -5;
  public static final int STATE_HELP = -6;
  public static final int STATE_PAUSE_MENU = -7;  
  public static final int INDEX_ZERO = 0;
  public static final int INDEX_ONE = 1;
  public static final int INDEX_TWO = 2;
  public static final int INDEX_THREE = 3;
  public static final int INDEX_FOUR = 4;   
  private static final String RECORD_STORE_NAME = "SacredSaber";

  /**
   * Wall bits per floor and row: bit 30-col of mapBits[floor][row] is set where the cell is solid,
   * so column 0 is bit 30 and bit 31 is never a cell. Rows come from the map resource and some are
   * overwritten by updateMapBits.
   */
  private int[][] mapBits = new int[16][31];

  /**
   * Unseen cells per floor and row in the same bit layout as mapBits. newGame sets every column
   * bit, updateVisibility clears the bits of open cells near the player while seen walls keep
   * theirs, and drawMap draws a cell only where its bit is clear.
   */
  private int[][] visitedBits = new int[16][31];

  /**
   * wallMasks[col] has zeros at the bits of columns col-1..col+1 and at bit 31, ones elsewhere, so
   * OR-ing it into a mapBits row limits a visibility update to those three columns; e.g. col 5
   * clears bits 26..24, which are columns 4..6.
   */
  private int[] wallMasks = new int[31];

  /**
   * Images kept for the whole session: index 0 is a strip of two 9-pixel arrows, 1..6 are wall
   * sprites used in pairs per depth, (1, 2) nearest and (5, 6) farthest.
   */
  private Image[] spriteImages = null;

  /**
   * The single image loaded on demand by loadImage; currentImageId is its resource number, or -1
   * after releaseImage.
   */
  private Image currentImage = null;

  private int currentImageId = -1;

  /**
   * Progress bit sets: storyFlags and questFlags gate events and boss fights in checkStoryEvents
   * and rewardVictory, storyFlags bits 7..13 also choose floor 7 rows in updateMapBits, and
   * achievementFlags record one-time notes so each shows once.
   */
  private int storyFlags = 0;
  private int questFlags = 0;
  private int achievementFlags = 0;

  /**
   * bits 0..2 flag three single items, bits 3..18 hold four 4-bit counts for items 3..6, bits
   * 19..23 five armor pieces, bits 24..26 three shields and bits 27..31 five weapons. loadGame
   * rebuilds attack and defense from the shield and weapon bits, so those bits keep
   * their ranking
   */
  private int equipBits = 0;

  /**
   * Floor index 0..15, the first index into mapBits and visitedBits.
   */
  private int floor = 0;

  /**
   * Cell index row*31+col on the current floor; the start, 32, is row 1, column 1.
   */
  private int position = 32;

  /**
   * Zero-based level 0..8; the status screen shows level+1.
   */
  private int level = 0;

  private int exp = 0;

  private int hp = 0;

  private int maxHp = 0;

  private int attack = 0;

  private int defense = 0;

  /**
   * Only the high 16 bits are read: they count monster turns still to be skipped, set to 3 by the
   * paralysis item and cleared when a battle ends by escape or victory.
   */
  private int paralysisFlags = 0;

  /**
   * Direction 0..3 as in MOVE_OFFSETS; 0 points up on the map screen.
   */
  private int facing = 0;

  /**
   * Steps left before random encounters can start; checkStoryEvents decrements it on each call and
   * pickMonster puts it back to 10.
   */
  private int encounterCountdown = 10;

  /**
   * Once the countdown is below zero, each call of checkStoryEvents starts a fight when
   * randomInt(encounterRate) < 10, so 100 gives a 10% chance per step.
   */
  private int encounterRate = 30;

  /**
   * Current monster hit points, set from MONSTER_STATS column 0 whenever a fight starts.
   */
  private int monsterHp = 0;

  private int monsterIndex = 0;

  /**
   * Turn phase for performBattleAction: -1 attack prompt next, 0 waiting for the attack choice, -2
   * defense prompt next, 1 waiting for the defense choice, -4 a skipped monster turn.
   */
  private int battleState = -1;

  /**
   * Screen that paint draws and keyPressed serves: negative values are the STATE_ constants, 1
   * walking, 2 map, 3 battle, 4 message, 7 view menu, 8 status, 9 equipment, 10 and 11 the item
   * list and its options, 12 and 13 the battle item list and its options.
   */
  private int screenState = 1;

  /**
   * Screen that a dismissed message or the help text goes back to.
   */
  private int returnState = -1;

  /**
   * Highlighted row of the current menu. -1 means no row: on the message screen that is plain
   * paging rather than a two-way choice, and in the item lists it marks an empty list.
   */
  private int cursor = -1;
  /**
   * First line of the two-line message page on screen; it moves in steps of 2.
   */
  private int scrollBase = 0;

  /**
   * Answer to the last two-way message choice (0 first row, 1 second) or -1 when none is pending;
   * selectFloor and the floor 7 switches read and reset it. During the ending it holds the
   * vertical offset of the portraits.
   */
  private int pendingAction = 0;

  /**
   * Portrait drawn above a message, as a monster-style index into images 5 and up, or -1 for none.
   */
  private int pendingImage = -1;

  /**
   * First visible line of the help text, or first visible row of an item list.
   */
  private int scrollIndex = 0;

  /**
   * Entry index (cursor plus scrollIndex) of the item whose options are open, or -1 while no
   * options box is open.
   */
  private int selectedIndex = 0;

  /**
   * Wins inside the floor 13 arena since the player last stepped on a floor 13 exit; ten set
   * questFlags bit 8.
   */
  private int arenaKills = 0;

  private Random rng = new Random(System.currentTimeMillis());

  /**
   * Text for the current screen; message, battle and menu code replace it freely, so nothing may
   * expect it to survive a screen change.
   */
  private String[] lines = null;

  /**
   * Scratch buffer for wrapLines, emptied at the end of each call.
   */
  private Vector lineBuffer = new Vector();

  /**
   * Target screenState for each row of the view menu; the last entry is also where key 1 leads.
   */
  private int[] nextStates = null;

  /**
   * When true the run loop only sleeps; it starts true.
   */
  private boolean paused = true;

  /**
   * Top y of the scrolling intro or ending text; it starts at 120, just below the view, and the
   * run loop lowers it.
   */
  private int textY = 0;

  private boolean imagesLoaded = false;

  /**
   * Horizontal offset that centers the 120-pixel view, e.g. 16 on a 152-pixel wide display.
   */
  private int offsetX = 0;

  /**
   * Set at the start of each paint; the draw methods use it only during that call.
   */
  private Graphics graphics = null;

  private String noSaveText = null;
  private String[] titleItems = null;
  private String[] enemyAppearText = null;
  private String[] selectAttackPartText = null;

  private String[] selectDefensePartText = null;

  private String[] enemyDefenseSuccessText = null;

  private String[] defenseSuccessText = null;
  private String[] attackResultTexts = null;
  private String[] defenseFailResultTexts = null;
  private String[] battleEndTexts = null;
  private String[] levelUpLabels = null;
  private String fatalHitText = null;
  private String enemyFatalHitText = null;
  private String savedText = null;
  private String[][] dialogs = null;

  private String[][] escapeResultTexts = null;
  private String[][] viewMenuItems = null;
  private String[][] equipmentItems = null;
  private String[][] itemList = null;
  private String[] helpLines = null;
  private String[][] storyText = null;
  private String[] pauseMenuItems = null;

  public GameCanvas()
  {
    try
    {
      initStrings();

      resetBattleState();

      // The intro text starts just below the view so run() can scroll it up into sight.
      layoutText(storyText[0]);
      textY = 120;

      screenState = STATE_INTRO;

      // Parsed as (width - 120) / 2, since - binds tighter than >>.
      offsetX = (getWidth() - 120 >> 1);

      // The thread is started paused, so nothing scrolls until resumeThread is called.
      pauseThread();
      new Thread(this).start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initStrings()
    throws Exception
  {
    selectLanguage();
  }

  /**
   * Only walking is interrupted: losing the display then pauses the thread and opens the pause
   * menu on its first row; other screens are left as they are.
   */
  public void hideNotify()
  {
    if (screenState == 1) {
      cursor = 0;

      pauseThread();

      screenState = STATE_PAUSE_MENU;
    }
  }

  /**
   * Toggles between walking and the pause menu, and on the battle, view menu and item screens acts
   * as the back key 1. keyPressed also routes the soft keys here with a null command.
   */
  public void commandAction(Command cmd, Displayable arg1)
  {
    switch (screenState) {
    case STATE_PAUSE_MENU:
      cursor = 0;

      resumeThread();

      screenState = 1;
      break;
    case 1:
      cursor = 0;

      pauseThread();

      screenState = STATE_PAUSE_MENU;
      break;
    case 3:
    case 7:
    case 10:
    case 11:
    case 12:
    case 13:
      keyPressed(Canvas.KEY_NUM1);
      break;
    }

    repaint();
  }

  public void keyPressed(int key)
  {
    // -6, -7 and -5 are FullCanvas soft-key codes; they act as menu commands rather than game
    // keys.
    if ((key == -6) || (key == -7) || (key == -5)) {
      commandAction(null, this);
      return;
    }

    // Direction and fire actions are folded into the keypad digits 2, 4, 6, 8 and 5, so every
    // handler below only tests digits.
    switch (getGameAction(key)) {
    case Canvas.UP:
      key = Canvas.KEY_NUM2;
      break;
    case Canvas.LEFT:
      key = Canvas.KEY_NUM4;
      break;
    case Canvas.RIGHT:
      key = Canvas.KEY_NUM6;
      break;
    case Canvas.DOWN:
      key = Canvas.KEY_NUM8;
      break;
    case Canvas.FIRE:
      key = Canvas.KEY_NUM5;
      break;
    }

    // Each screen state has its own handler; the map and status screens are dismissed by any key,
    // the error text returns to the title, and any key during the intro or ending skips to the
    // title.
    switch (screenState) {
    case STATE_PAUSE_MENU:
      handleMenuKey(key);
      break;
    case STATE_HELP:
      handleScrollKey(key);
      break;
    case STATE_ERROR_TEXT:
      screenState = STATE_TITLE;
      break;
    case STATE_ENDING:
    case STATE_INTRO:
      runSystemAction(4);
      break;
    case STATE_TITLE:
      handleTitleKey(key);
      break;
    case 1:
      handleMoveKey(key);
      break;
    case 2:
      screenState = 1;
      break;
    case 3:
      performBattleAction(key);
      break;
    case 4:
      handleMessageKey(key);
      break;
    case 7:
      handleListKey(key);
      break;
    case 8:
      screenState = 7;
      break;
    case 9:
      handleEquipmentKey(key);
      break;
    case 10:
      handleItemPanelKey(key);
      break;
    case 11:
      handleItemOptionKey(key);
      break;
    case 12:
      handleBattleItemKey(key);
      break;
    case 13:
      handleBattleItemOptionKey(key);
      break;
    }

    repaint();
  }

  /**
   * Pause menu: up and down clamp at the ends instead of wrapping. Row 0 resumes, row 1 opens the
   * view menu through handleMoveKey, and rows 2..5 map to runSystemAction 0..3 (save, load, help,
   * quit).
   */
  private final void handleMenuKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM2:
      cursor -= 1;
      if (cursor < 0) cursor = 0;
      break;
    case Canvas.KEY_NUM5:
      switch (cursor) {
      case 0:
        // The -1 makes the check below call commandAction, which from the pause state switches
        // back to walking and resumes the thread.
        cursor = -1;
        break;
      case 1:
        screenState = 1;
        handleMoveKey(Canvas.KEY_NUM1);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        runSystemAction(cursor - 2);
      }

      if (cursor == -1) {
        commandAction(null, this);
      }
      break;
    case Canvas.KEY_NUM8:
      cursor += 1;
      if (cursor > pauseMenuItems.length - 1) cursor = (pauseMenuItems.length - 1);
      break;
    }
  }

  /**
   * Drops the only reference to the cached image before another one is created, so two large
   * images are not held at once; gc and freeMemory are only requests to the runtime.
   */
  private final void releaseImage()
  {
    currentImage = null;

    currentImageId = -1;

    Runtime.getRuntime().gc();
    Runtime.getRuntime().freeMemory();
  }

  /**
   * Actions shared by the menus: 0 save, 1 load, 2 help, 3 quit, 4 back to the title screen.
   */
  private final void runSystemAction(int action)
  {
    switch (action) {
    case 0:
      saveGame();

      // After saving, a message shows and dismissing it returns to walking.
      showMessage(new String[] { savedText }, -1, 1);
      break;
    case 1:
      try
      {
        loadGame();

        screenState = 1;
      } catch (Exception e) {
        // loadGame throws when there is no record or reading fails; the player then sees the
        // no-save text and any key goes to the title.
        lines = new String[] { noSaveText };
        screenState = STATE_ERROR_TEXT;
      }
      break;
    case 2:
      if (screenState == 10) {
        screenState = 1;
      } else if (screenState == 12) {
        screenState = 3;
      }

      // The screen current when help opens is where key 5 in handleScrollKey goes back to.
      returnState = screenState;
      layoutText(helpLines);
      screenState = STATE_HELP;
      scrollIndex = 0;
      break;
    case 3:
      SacredSaber.quit();
      break;
    case 4:
      // Pausing stops the intro and ending scrolls, which call this action both when they finish
      // and when a key skips them.
      pauseThread();

      screenState = STATE_TITLE;
      cursor = 0;
    }

    repaint();
  }

  /**
   * Help viewer with a window of step (7) lines: 2 and 8 move one line, 4 and 6 move 6 lines so
   * one line stays in view, 5 returns to returnState. The lower limit is lines.length - 6, e.g. 20
   * lines stop scrollIndex at 14.
   */
  private final void handleScrollKey(int key)
  {
    int step = 7;

    switch (key) {
    case Canvas.KEY_NUM2:
      scrollIndex -= 1;
      if (scrollIndex < 0) scrollIndex = 0;
      break;
    case Canvas.KEY_NUM4:
      scrollIndex -= step - 1;
      if (scrollIndex < 0) scrollIndex = 0;
      break;
    case Canvas.KEY_NUM5:
      scrollIndex = -1;
      screenState = returnState;
      break;
    case Canvas.KEY_NUM6:
      scrollIndex += step - 1;
      if (scrollIndex + step > lines.length) scrollIndex = (lines.length - step + 1);
      break;
    case Canvas.KEY_NUM8:
      scrollIndex += 1;
      if (scrollIndex + step > lines.length) scrollIndex = (lines.length - step + 1);
      break;
    }
  }

  /**
   * Title menu with a wrapping cursor: row 0 new game, 1 load, 2 help returning here, 3 quit.
   */
  private final void handleTitleKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM2:
      cursor -= 1;
      if (cursor < 0) cursor = (titleItems.length - 1);
      break;
    case Canvas.KEY_NUM5:
      switch (cursor) {
      case 0:
        newGame();
        cursor = -1;
        break;
      case 1:
        try {
          loadGame();

          screenState = 1;
          cursor = -1;
        } catch (Exception e) {
          lines = new String[] { noSaveText };
          screenState = STATE_ERROR_TEXT;
        }
        break;
      case 2:
        screenState = STATE_HELP;
        layoutText(helpLines);
        scrollIndex = 0;
        returnState = STATE_TITLE;
        break;
      case 3:
        runSystemAction(3);
        break;
      }

      break;
    case Canvas.KEY_NUM8:
      cursor += 1;
      if (cursor > titleItems.length - 1) cursor = 0;
      break;
    }
  }

  /**
   * Two options over the chosen battle item: row 0 uses it, row 1 or key 1 goes back to the list
   * with the cursor on the same row.
   */
  private final void handleBattleItemOptionKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM2:
      cursor -= 1;
      if (cursor < 0) cursor = 0;
      break;
    case Canvas.KEY_NUM5:
      switch (cursor) {
      case 0:
        // The entry's item number (3..6) is sent as -97-item, which performBattleAction turns into
        // choice 100..103; e.g. item 5 is sent as -102. The screen is set to battle before that
        // call because the call itself may move on to the message or game-over screen.
        int[] indices = getItemIndices(true);
        screenState = 3;

        performBattleAction(-97 - indices[selectedIndex]);

        cursor = -1;
        selectedIndex = -1;
        break;
      case 1:
        screenState = 12;
        // selectedIndex - scrollIndex is the row the item occupies among the three visible rows.
        cursor = (selectedIndex - scrollIndex);
        selectedIndex = -1;
      }

      break;
    case Canvas.KEY_NUM1:
      screenState = 12;
      cursor = (selectedIndex - scrollIndex);
      selectedIndex = -1;
      break;
    case Canvas.KEY_NUM8:
      cursor += 1;
      if (cursor > 1) cursor = 1;
      break;
    }
  }

  /**
   * Battle item list with three visible rows over the usable items (numbers 3..6, one entry per
   * unit held): 2 and 8 move the cursor and scroll at the edges, 5 opens the options of the
   * highlighted entry, 1 goes back to the attack prompt.
   */
  private final void handleBattleItemKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM2:
      cursor -= 1;
      if (cursor < 0) {
        cursor = 0;
        scrollIndex -= 1;
        if (scrollIndex < 0) scrollIndex = 0;

      }

      break;
    case Canvas.KEY_NUM5:
      // drawItemList sets cursor to -1 when nothing is usable, so 5 then does nothing.
      if (cursor != -1) {
        selectedIndex = (cursor + scrollIndex);

        cursor = 0;
        screenState = 13;
      }

      break;
    case Canvas.KEY_NUM8:
      int len = countItems(true);
      // With three or fewer entries the cursor stops on the last one and nothing scrolls; with
      // more it may pass row 2, which the block below turns into a scroll. E.g. five entries,
      // cursor 2, scrollIndex 1: pressing 8 keeps the cursor on row 2 and scrollIndex becomes 2,
      // the largest allowed (5 - 3).
      if (len < 4) {
        if (cursor < len - 1) cursor += 1;
      } else {
        cursor += 1;
      }

      if (cursor > 2) {
        cursor = 2;

        scrollIndex += 1;
        if (scrollIndex > len - 3) scrollIndex = (len - 3);

      }

      break;
    // Going back restarts the turn: battleState -1 makes performBattleAction show the attack
    // prompt and wait for the attack choice.
    case Canvas.KEY_NUM1:
      cursor = -1;
      screenState = 3;
      battleState = -1;
      performBattleAction(-1);
    }
  }

  /**
   * Options over the chosen walking-screen item, three rows from itemList[8]: row 0 uses it, row 1
   * drops one, row 2 and key 1 go back.
   */
  private final void handleItemOptionKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM2:
      cursor -= 1;
      if (cursor < 0) cursor = 0;
      break;
    case Canvas.KEY_NUM5:
      int[] indices = getItemIndices(false);
      int slot;
      switch (cursor)
      {
      case 0:
        // Only items 3 and 4 work outside battle, healing 5 and 10 hp up to maxHp; other items get
        // the itemList[11] text and return to the list.
        if ((indices[selectedIndex] == 3) || (indices[selectedIndex] == 4))
        {
          lines = new String[] { new StringBuffer().append(itemList[8][0]).append(itemList[indices[selectedIndex]][0]).append("|").append(itemList[indices[selectedIndex]][1]).toString() };

          showMessage(lines, -1, 1);

          if (indices[selectedIndex] == 3)
          {
            hp += 5;
            if (hp > maxHp) hp = maxHp; 
          }
          else
          {
            hp += 10;
            if (hp > maxHp) hp = maxHp;
          }

          // Takes one off the item's 4-bit count at bit (item-3)*4+3: mask holds count-1 in that
          // field and ones elsewhere, the OR fills the field with ones and the AND leaves count-1
          // there. E.g. item 3 with count 2 at bits 3..6 ends with 1 there and every other bit
          // unchanged.
          slot = (indices[selectedIndex] - 3) * 4 + 3;
          int mask = (equipBits >>> slot & 0xF) - 1 << slot | (0xF << slot ^ 0xFFFFFFFF);
          equipBits |= 15 << slot;
          equipBits &= mask;
        } else {
          showMessage(itemList[11], -1, 10);
        }

        break;
      case 1:
        // Items 0..2 are single flags and can't be dropped; a counted item loses one unit the same
        // way as on use.
        if (indices[selectedIndex] < 3) {
          showMessage(itemList[9], -1, 10);
        } else {
          showMessage(itemList[10], -1, 10);
          slot = (indices[selectedIndex] - 3) * 4 + 3;
          int mask = (equipBits >>> slot & 0xF) - 1 << slot | (0xF << slot ^ 0xFFFFFFFF);
          equipBits |= 15 << slot;
          equipBits &= mask;
        }
        break;
      case 2:
        // Going back puts the view menu cursor on row 2, the item row, and resets the list scroll.
        screenState = 7;
        cursor = 2;
        selectedIndex = -1;
        scrollIndex = 0;
      }
      break;
    case Canvas.KEY_NUM8:
      cursor += 1;
      if (cursor > 2) cursor = 2;
      break;
    case Canvas.KEY_NUM1:
      screenState = 10;
      cursor = (selectedIndex - scrollIndex);
      selectedIndex = -1;
      break;
    }
  }

  /**
   * Moves a wrapping highlight over the seven equipment slots in ICON_BOUNDS order (weapon, five
   * armor pieces, shield); 1 or 5 return to the view menu with its cursor on row 1.
   */
  private final void handleEquipmentKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM1:
    case Canvas.KEY_NUM5:
      screenState = 7;
      cursor = 1;
      break;
    case Canvas.KEY_NUM2:
    case Canvas.KEY_NUM4:
      cursor -= 1;
      if (cursor < 0) cursor = 6;
      break;
    case Canvas.KEY_NUM6:
    case Canvas.KEY_NUM8:
      cursor += 1;
      if (cursor > 6) cursor = 0;
      break;
    }
  }

  /**
   * Walking-screen item list with the same scrolling rules as handleBattleItemKey, but listing
   * items 0..2 as well and letting 4 and 6 act like 2 and 8.
   */
  private final void handleItemPanelKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM2:
    case Canvas.KEY_NUM4:
      cursor -= 1;
      if (cursor < 0) {
        cursor = 0;
        scrollIndex -= 1;
        if (scrollIndex < 0) scrollIndex = 0;
      }

      break;
    case Canvas.KEY_NUM5:
      // With an empty list cursor is -1, so key 5 falls through to the back case below and closes
      // the list.
      if (cursor != -1) {
        selectedIndex = (cursor + scrollIndex);

        cursor = 0;
        screenState = 11;
        break;
      }
    case Canvas.KEY_NUM1:
      cursor = 2;
      screenState = 7;
      break;
    case Canvas.KEY_NUM6:
    case Canvas.KEY_NUM8:
      int len = countItems(false);
      if (len < 4) {
        if (cursor < len - 1) cursor += 1;
      } else {
        cursor += 1;
      }

      if (cursor > 2) {
        cursor = 2;

        scrollIndex += 1;
        if (scrollIndex > len - 3) scrollIndex = (len - 3);

      }

      break;
    }
  }

  /**
   * View menu opened from walking; each selection moves to the screen that nextStates holds for
   * that row.
   */
  private final void handleListKey(int key)
  {
    switch (key) {
    case Canvas.KEY_NUM2:
    case Canvas.KEY_NUM4:
      cursor -= 1;
      if (cursor < 0) cursor = 0;
      break;
    case Canvas.KEY_NUM5:
      if (cursor != -1) {
        // nextStates has as many entries as the menu drawn by drawSelectMenu, which puts
        // viewMenuItems[0] into lines; its last entry is where the 1 key goes
        screenState = nextStates[cursor];
        cursor = 0;
      }
      break;
    case Canvas.KEY_NUM1:
      screenState = nextStates[(lines.length - 1)];
      break;
    case Canvas.KEY_NUM8:
    case Canvas.KEY_NUM6:
      cursor += 1;
      if (cursor > lines.length - 1) cursor = (lines.length - 1);
    }
  }

  /**
   * Drives the message screen in two modes. With cursor -1 keys page through lines two at a time,
   * and on the last page key 5 (any key when returning to battle) closes it and goes to
   * returnState with that screen's follow-up. While a choice is shown, 2/4 and 6/8 pick the first
   * or second row and 5 records the pick in pendingAction.
   */
  private final void handleMessageKey(int key)
  {
    if (cursor == -1) {
      // Last page reached when scrollBase+2 covers the remaining lines, e.g. 4 lines are done once
      // scrollBase is 2.
      if (scrollBase + 2 >= lines.length) 
      {
        if ((returnState != 3) && (key != Canvas.KEY_NUM5)) return;
        screenState = returnState;
        switch (screenState) {
        case 1:
          // Returning to walking re-runs checkStoryEvents on the same cell: this is how a
          // floor-change answer in pendingAction takes effect and how events chain. It also counts
          // as a step for the encounter countdown.
          checkStoryEvents();
          return;
        case 3:
          // The battle goes on in whatever phase battleState now holds.
          performBattleAction(-1);
          return;
        case STATE_ENDING:
          layoutText(storyText[1]);
          textY = 120;
          // during the ending pendingAction is reused as the y offset of the monster portraits
          // that drawEnding draws and run() moves up
          pendingAction = 120;
          resumeThread();
          return;
        case 10:
          // Back to the item list with the highlight on the row of the item just acted on.
          cursor = (selectedIndex - scrollIndex);
          selectedIndex = -1;
          return;
        }

      }

      switch (key) {
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
        if (scrollBase > 0) scrollBase -= 2;
        break;
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
        if (scrollBase + 2 < lines.length)
          scrollBase += 2;
        break;
      }
    }
    else switch (key) {
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
        cursor = 0;
        break;
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
        cursor = 1;
        break;
      case Canvas.KEY_NUM5:
        // After storing the pick the page is skipped and this method runs again as if 5 were
        // pressed, so a choice on the last page closes the message at once.
        pendingAction = cursor;
        cursor = -1;
        scrollBase += 2;
        handleMessageKey(Canvas.KEY_NUM5);
      }
  }

  /**
   * One step of a battle per call, with key as the player's input for that step; the switch on
   * battleState below decides whether the step shows a prompt or resolves a choice.
   */
  private final void performBattleAction(int key)
  {
    int choice = -1;

    // keys below -1 are item uses sent by handleBattleItemOptionKey as -97-item, so -key is
    // 100..103 for items 3..6. Key 0 maps to 99, escape, and the five direction keys to parts 0..4
    if (key < -1) choice = -key; else
      switch (key) {
      case Canvas.KEY_NUM0:
        choice = 99;
        break;
      // Key 1 opens the item list only while the attack choice is awaited; in other phases it
      // falls through and acts like key 2.
      case Canvas.KEY_NUM1:
        if (battleState == 0) {
          screenState = 12;
          cursor = 0;
          selectedIndex = -1;
          return;
        }
      case Canvas.KEY_NUM2:
        choice = 0;
        break;
      case Canvas.KEY_NUM4:
        choice = 1;
        break;
      case Canvas.KEY_NUM5:
        choice = 2;
        break;
      case Canvas.KEY_NUM6:
        choice = 3;
        break;
      case Canvas.KEY_NUM8:
        choice = 4;
        break;
      }
    int opponentChoice = 0;

    // the turn cycle: -1 shows the attack prompt and moves to 0; 0 resolves the player's attack
    // and moves to -2, or to -4 while paralysisFlags has turns left; -2 shows the defense prompt
    // and moves to 1; 1 resolves the monster's attack and moves back to -1. Each step waits for
    // one key
    switch (battleState) {
    case -4:
      lines = itemList[13];

      battleState = -1;
      break;
    case -2:
      lines = selectDefensePartText;

      battleState = 1;
      break;
    case -1:
      lines = selectAttackPartText;

      battleState = 0;
      break;
    case 0:
      if ((choice > -1) && (choice < 5)) {
        // The monster blocks when its random part equals the one attacked, a 1 in 5 chance.
        if (choice == randomInt(5)) {
          lines = enemyDefenseSuccessText;
        } else {
          // Player damage weighs attack against the monster's defense column; calcDamage adds 100
          // to flag a critical hit.
          int power = calcDamage(attack, MONSTER_STATS[monsterIndex][4], choice);

          // Monster 10 takes no damage unless the bit 31 weapon is owned.
          if ((monsterIndex == 10) && ((equipBits & 0x80000000) == 0)) {
            power = 0;
          }

          boolean critical = false;

          if (power > 100) {
            power -= 100;

            critical = true;
          }

          monsterHp -= power;

          if (monsterHp <= 0) {
            rewardVictory();
          } else {
            copyLines(attackResultTexts);

            if (critical) lines[0] = fatalHitText;

            lines[1] = new StringBuffer().append(lines[1]).append(power).toString();
          }
        }
      } else if (choice == 99) {
        // Escape always works when level is above monsterIndex, else with a 1 in (monsterIndex -
        // level + 1) chance, e.g. level 2 against monster 5 escapes one time in four. A failed
        // escape returns to battle with the monster's turn next, since the phase still moves to -2
        // below.
        boolean escaped = level > monsterIndex;

        if (!escaped) escaped = randomInt(monsterIndex - level + 1) == 0;

        if (escaped) {
          paralysisFlags = 0;
          showMessage(escapeResultTexts[0], -1, 1);
        } else {
          showMessage(escapeResultTexts[1], monsterIndex, 3);
        }
      }
      else if (choice > 99) {
        choice -= 100;
        lines = new String[2];
        lines[0] = new StringBuffer().append(itemList[8][0]).append(itemList[(3 + choice)][0]).toString();

        if ((choice == 0) || (choice == 1)) {
          // Items 3 and 4 heal 5 and 10 hp, capped at maxHp.
          hp += 5 * (choice + 1);
          if (hp > maxHp) hp = maxHp;
          lines[1] = itemList[(3 + choice)][1];
        } else if (choice == 2) {
          // Items 5 and 6 fail with a chance of 10 + 2*monsterIndex percent, e.g. 18% against
          // monster 4. On success item 5 sets three skipped monster turns and item 6 deals a fixed
          // 8 damage.
          if (randomInt(100) < 10 + (monsterIndex << 1)) {
            lines[1] = new StringBuffer().append(itemList[5][1]).append(itemList[12][1]).toString();
          }
          else {
            // 196608 is 3 << 16: the high half of paralysisFlags counts turns on which the defense
            // phase is skipped
            paralysisFlags |= 196608;
            lines[1] = new StringBuffer().append(itemList[5][1]).append(itemList[12][0]).toString();
          }
        }
        else if (choice == 3) {
          if (randomInt(100) < 10 + (monsterIndex << 1)) {
            lines[1] = new StringBuffer().append(defenseFailResultTexts[1]).append("0").toString();
          }
          else {
            lines[1] = new StringBuffer().append(defenseFailResultTexts[1]).append("8").toString();
            monsterHp -= 8;
            if (monsterHp <= 0) rewardVictory();
          }
        }
        // The item is used up whether or not it worked.
        int slot = choice * 4 + 3;
        int mask = (equipBits >>> slot & 0xF) - 1 << slot | (0xF << slot ^ 0xFFFFFFFF);
        equipBits |= 15 << slot;
        equipBits &= mask;
      }
      // While skipped turns remain, one is spent and the -4 phase shows the itemList[13] text and
      // goes back to the attack prompt instead of the monster's turn; after the paralysis item the
      // next three player turns each pass without a reply.
      if (paralysisFlags >> 16 > 0) {
        paralysisFlags = ((paralysisFlags >>> 16) - 1 << 16 | paralysisFlags & 0xFFFF);

        battleState = -4;
        break;
      }

      battleState = -2;
      break;
    case 1:
      // Defense: the monster picks one of five parts and the hit is blocked when the player guards
      // that same part.
      if ((choice > -1) && (choice < 5)) {
        opponentChoice = randomInt(5);
        if (choice == opponentChoice) {
          lines = defenseSuccessText;
        } else {
          // Monster damage weighs its attack against defense, which calcDamage raises when armor
          // covers the struck part.
          int power = calcDamage(MONSTER_STATS[monsterIndex][3], defense, opponentChoice);

          boolean enemyCritical = false;

          if (power > 100) {
            power -= 100;

            enemyCritical = true;
          }

          hp -= power;

          // hp at or below zero ends the game on the game-over screen with its red line.
          if (hp <= 0) {
            screenState = STATE_GAME_OVER;
            lines = new String[1];
            lines[0] = "Game Over";
          } else {
            copyLines(defenseFailResultTexts);

            if (enemyCritical) lines[0] = enemyFatalHitText;
            lines[1] = new StringBuffer().append(lines[1]).append(power).toString();
          }
        }

      }

      // Every resolved defense goes back to the attack prompt.
      battleState = -1;
      break;
    }
  }

  /**
   * Handles a defeated monster: first records fights that count for quests, by floor, cell and
   * flags, then grants exp, a possible item drop and at most one level, and shows the result
   * before returning to walking.
   */
  private final void rewardVictory()
  {
    // Boss and quest fights are recognized by floor, cell and flags, not by how the fight started;
    // e.g. winning on floor 9 at cell 345 sets storyFlags bit 15, which the next event there turns
    // into a reward.
    if ((floor == 9) && (position == 345) && ((storyFlags & 0x4) == 4) && ((storyFlags & 0x8000) == 0) && (monsterIndex == 9))
    {
      storyFlags |= 32768;
    } else if ((floor == 6) && (position == 315) && ((questFlags & 0x8) == 8) && ((questFlags & 0x10) == 0)) {
      questFlags |= 16;
    } else if ((floor == 13) && ((questFlags & 0x100) == 0)) {
      // The arena is the part of floor 13 with columns 11..17 and rows 10..18; wins there count
      // toward questFlags bit 8 until it is set.
      int dx = position % 31;
      int dy = position / 31;
      if ((dx > 10) && (dx < 18) && (dy > 9) && (dy < 19)) {
        arenaKills += 1;
        if (arenaKills >= 10) questFlags |= 256;
      }
    } else if ((floor == 10) && (position == 108) && ((storyFlags & 0x4000000) == 67108864) && ((questFlags & 0x400) == 0))
    {
      questFlags |= 1024;
    } else if ((position == 838) && ((questFlags & 0x400) == 1024)) {
      if ((questFlags & 0x800) == 0) {
        questFlags |= 2048;
      } else if ((questFlags & 0x1000) == 0) {
        questFlags |= 4096;
      } else if ((questFlags & 0x2000) == 0) {
        questFlags |= 8192;
      }
    }

    // Monster 10 gives no exp; its win sets questFlags bit 16 and goes straight to the event at
    // the current cell.
    if (monsterIndex == 10) {
      questFlags |= 65536;

      checkStoryEvents();
      return;
    }

    paralysisFlags = 0;

    exp += MONSTER_STATS[monsterIndex][2];
    copyLines(battleEndTexts);
    lines[0] = new StringBuffer().append(lines[0]).append(MONSTER_STATS[monsterIndex][2]).toString();

    // The drop chance is (20 + monsterIndex)%, e.g. 25% for monster 5, and the item is 3 + rate %
    // 4; monsters below 5 give item 3 where rate 1 would give item 4.
    int rate = randomInt(100);

    if (rate < 20 + monsterIndex) {
      // Below six usable items the drop adds one to that item's 4-bit count; the cap keeps drops
      // from pushing a count toward 15, past which the field would wrap to 0.
      if (countItems(true) < 6) {
        if ((monsterIndex < 5) && (rate == 1)) rate = 0;
        int slot = rate % 4;
        lines[0] = new StringBuffer().append(lines[0]).append("|").append(itemList[14][0]).append(itemList[(3 + slot)][0]).toString();
        slot = slot * 4 + 3;
        int mask = (equipBits >>> slot & 0xF) + 1 << slot | (0xF << slot ^ 0xFFFFFFFF);
        equipBits |= 15 << slot;
        equipBits &= mask;
      } else {
        lines[0] = new StringBuffer().append(lines[0]).append("|").append(itemList[14][0]).append(itemList[(3 + rate % 4)][0]).toString();

        lines[0] = new StringBuffer().append(lines[0]).append("|").append(itemList[14][1]).toString();
      }

    }

    // At most one level per win. At level 8 exp is pinned at 65535 so it still fits the 16 bits
    // saveGame stores. A level up adds HP_GAIN_PER_LEVEL[level] to maxHp, refills hp, adds 1 to
    // attack and defense and puts the level-up text on the second line; e.g. leaving level 0 gives
    // +2 maxHp.
    if (exp >= EXP_THRESHOLDS[level]) {
      if (level == 8)
      {
        exp = EXP_THRESHOLDS[8];
      } else {
        String[] strings = new String[2];
        strings[0] = lines[0];
        strings[1] = levelUpLabels[0];
        strings[1] = new StringBuffer().append(strings[1]).append(HP_GAIN_PER_LEVEL[level]).toString();

        maxHp += HP_GAIN_PER_LEVEL[level];

        hp = maxHp;

        attack += 1;
        defense += 1;

        level += 1;

        lines = strings;
      }
    }

    showMessage(lines, -1, 1);
  }

  /**
   * Rolls damage for one hit: 1 when base is 0 or not above bonus, else 1..(base - bonus). With a
   * 5% chance it returns 100 + 2*damage, which callers read as a critical hit of 2*damage; e.g.
   * base 5 and bonus 2 give 1..3, or 102..106 on a critical.
   */
  private final int calcDamage(int base, int bonus, int choice)
  {
    int damage = 1;

    if (base > 0) {
      // While the monster attacks (battleState 1), choice is the struck part and flags maps it to
      // an armor bit: part 0 to bit 20, 1 to 19, 2 to 21, 3 to 23, 4 to 22; owning that piece
      // raises bonus.
      if (battleState == 1) {
        int[] flags = { 1, 0, 2, 4, 3 };
        int i = 0;

        while (i < 5) {
          if ((equipBits >> flags[choice] + 19 & 0x1) == 1) {
            bonus += 2;
          }
          i++;
        }
      }
      int delta = base - bonus;

      if (delta > 0) {
        damage = randomInt(delta) + 1;

        if (randomInt(100) < 5) damage = 100 + (damage << 1);

      }

    }

    return damage;
  }

  /**
   * Walking: 2 and 8 step forward and back along facing, 4 and 6 turn left and right, 5 shows the
   * map, 1 opens the view menu. A step happens only into an open cell, and then reveals the nearby
   * cells and runs checkStoryEvents.
   */
  private final void handleMoveKey(int key)
  {
    int next = position;

    switch (key) {
    case Canvas.KEY_NUM2:
      next += MOVE_OFFSETS[facing];
      break;
    case Canvas.KEY_NUM8:
      next -= MOVE_OFFSETS[facing];
      break;
    case Canvas.KEY_NUM4:
      // +3 mod 4 is a left turn, e.g. from 0 to 3.
      facing += 3;
      facing %= 4;
      break;
    case Canvas.KEY_NUM6:
      facing += 1;
      facing %= 4;
      break;
    case Canvas.KEY_NUM5:
      screenState = 2;
      break;
    case Canvas.KEY_NUM1:
      screenState = 7;
      scrollIndex = 0;
      selectedIndex = -1;

      // The view menu rows lead to status (8), equipment (9), items (10) and back to walking (1).
      showChoices(new int[] { 8, 9, 10, 1 });
    }

    if ((next == position) || (!canMove(next))) return;
    position = next;

    updateVisibility();

    checkStoryEvents();
  }

  /**
   * Reads the wall bit for the cell's column in its row; a clear bit means walkable.
   */
  private final boolean canMove(int pos)
  {
    int dx = pos % 31;
    int dy = pos / 31;

    return (mapBits[floor][dy] >> 30 - dx & 0x1) == 0;
  }

  /**
   * Clears the screen, centers the 120-pixel view, draws the first-person walls behind every
   * positive state, then the screen for screenState on top.
   */
  public void paint(Graphics g)
  {
    graphics = g;

    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());

    // Centers vertically with (height - 120) / 2; all later coordinates are in view space.
    graphics.translate(offsetX, getHeight() - 120 >> 1);

    if (screenState > 0) drawMapWalls();

    switch (screenState) {
    case 1:
      break;
    case STATE_INTRO:
      drawIntro();
      break;
    case STATE_TITLE:
      drawTitle();
      break;
    case STATE_GAME_OVER:
    case STATE_ERROR_TEXT:
      drawMessageBox();
      break;
    case STATE_ENDING:
      drawEnding();
      break;
    case STATE_HELP:
      drawScrollList();
      break;
    case STATE_PAUSE_MENU:
      drawMenu();
      break;
    case 2:
      drawMap();
      break;
    case 4:
      drawMessage();
      break;
    case 7:
      drawSelectMenu();
      break;
    case 8:
      drawStatus();
      break;
    case 9:
      drawEquipMenu();
      break;
    case 10:
    case 11:
      drawItemPanel();
      break;
    case 12:
    case 13:
      drawBattle();
      drawItemList();
      break;
    case 3:
      drawBattle();
      break;
    }
  }

  /**
   * Pause menu centered vertically with 15-pixel rows, the highlighted row in yellow.
   */
  private final void drawMenu()
  {
    int startY = 120 - pauseMenuItems.length * 15 >> 1;

    Font f = Font.getDefaultFont();

    for (int i = 0; i < pauseMenuItems.length; i++) {
      graphics.setColor(i == cursor ? 16776960 : 16777215);

      graphics.drawString(pauseMenuItems[i], 120 - f.stringWidth(pauseMenuItems[i]) >> 1, startY + i * 15, TOP_LEFT_ANCHOR);
    }
  }

  /**
   * Draws image 1 with the lines offset by textY at 16 pixels per line, skipping lines above -16
   * and stopping below the view.
   */
  private final void drawIntro()
  {
    loadImage(1);
    graphics.drawImage(currentImage, 0, 0, TOP_LEFT_ANCHOR);

    int y = 0;
    for (int i = 0; i < lines.length; i++) {
      if (textY + y >= -16) {
        if (textY + y > 120) {
          break;
        }
        graphics.setColor(16777215);
        graphics.drawString(lines[i], 0, textY + y, TOP_LEFT_ANCHOR); }
      y += 16;
    }
  }

  /**
   * Ending screen: eleven portraits, index 10 down to 0, stacked 70 pixels apart and moved up by
   * pendingAction, above a text box scrolled by textY at 15 pixels per line. Each portrait is a 60
   * by 60 cell of a 2 by 2 sheet, image 5 + index/4 and cell index%4; e.g. index 6 is image 6,
   * left column, bottom row.
   */
  private final void drawEnding()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 120, 120);

    int startX = 30;
    int endY = 120 - PANEL_SIZE[1] - 2;

    int y = 0;
    for (int i = 10; i > -1; i--) {
      if (pendingAction + y >= -70) {
        if (pendingAction + y > endY) {
          break;
        }
        int sheet = i >> 2;
        int frame = i % 4;

        loadImage(5 + sheet);

        int dx = frame % 2;
        int dy = frame >> 1;

        graphics.setClip(startX, pendingAction + y, 60, 60);
        graphics.drawImage(currentImage, startX - 60 * dx, pendingAction + y - 60 * dy, TOP_LEFT_ANCHOR);
      }

      y += 70;
    }

    int tx = 120 - PANEL_SIZE[0] >> 1;
    int ty = 120 - PANEL_SIZE[1];

    // The black band from ty down hides portraits that scroll behind the text area, and the clip
    // keeps the text inside it.
    graphics.setClip(0, 0, getWidth(), getHeight());
    graphics.setColor(0);
    graphics.fillRect(0, ty, getWidth(), getHeight() - ty);

    graphics.setClip(0, ty, 120, 120 - ty);
    graphics.setColor(16777215);

    y = 1;
    for (int i = 0; i < lines.length; i++) {
      if (textY + y >= ty - 15) {
        if (textY + y > 120) {
          break;
        }
        graphics.drawString(lines[i], tx, textY + y, TOP_LEFT_ANCHOR); }
      y += 15;
    }

    graphics.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * Help viewer showing up to seven lines from scrollIndex, with the first arrow of the arrow
   * strip when earlier lines exist and the second when later lines exist.
   */
  private final void drawScrollList()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());

    Font f = Font.getDefaultFont();
    graphics.setFont(f);
    graphics.setColor(16777215);

    int step = 7;
    int y = 0;
    for (int i = 0; i < step; i++) {
      if (scrollIndex + i < lines.length) {
        graphics.drawString(lines[(scrollIndex + i)], 3, y, TOP_LEFT_ANCHOR);

        y += 15;
      }
    }

    if (scrollIndex > 0) {
      int arrowX = 51;

      graphics.setClip(arrowX, 110, 9, 9);
      graphics.drawImage(spriteImages[0], arrowX, 110, TOP_LEFT_ANCHOR);
    }

    if (scrollIndex + step < lines.length) {
      int arrowX = 51;

      // Clipping at arrowX+9 while drawing at arrowX exposes the strip's second 9-pixel arrow.
      graphics.setClip(arrowX + 9, 110, 9, 9);
      graphics.drawImage(spriteImages[0], arrowX, 110, TOP_LEFT_ANCHOR);
    }

    graphics.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * One red line centered in the view, used for game over and for the no-save text.
   */
  private final void drawMessageBox()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 120, 120);

    Font f = Font.getDefaultFont();
    graphics.setFont(f);

    int tx = 120 - f.stringWidth(lines[0]) >> 1;
    int ty = 52;

    graphics.setColor(16711680);
    graphics.drawString(lines[0], tx, ty, TOP_LEFT_ANCHOR);
  }

  /**
   * Image 0 with the title rows at 16-pixel steps, the highlighted row in yellow.
   */
  private final void drawTitle()
  {
    loadImage(0);
    graphics.drawImage(currentImage, 0, 0, TOP_LEFT_ANCHOR);

    int y = 70;
    int x = 40;

    for (int i = 0; i < titleItems.length; i++) {
      if (cursor == i)
        graphics.setColor(16776960);
      else {
        graphics.setColor(16777215);
      }
      graphics.drawString(titleItems[i], x, y, TOP_LEFT_ANCHOR);

      y += 16;
    }
  }

  /**
   * Battle item box over the battle screen: up to three usable items from scrollIndex, each a
   * 16-pixel icon from image 9 and its name, the active row outlined in yellow, and in state 13 a
   * centered two-row options box.
   */
  private final void drawItemList()
  {
    int x = 120 - SMALL_PANEL_SIZE[0] >> 1;
    int y = 120 - SMALL_PANEL_SIZE[1] >> 1;

    graphics.setColor(0);
    graphics.fillRect(x, y, SMALL_PANEL_SIZE[0] + 2, SMALL_PANEL_SIZE[1]);

    graphics.setColor(16777215);
    graphics.drawRect(x, y, SMALL_PANEL_SIZE[0] + 2, SMALL_PANEL_SIZE[1]);

    x++;

    int[] indices = getItemIndices(true);

    if (indices.length == 0) {
      graphics.setColor(16777215);
      graphics.drawString(itemList[7][0], x + 1, y + 2, TOP_LEFT_ANCHOR);
      // cursor -1 tells handleBattleItemKey there is nothing to select
      cursor = -1;
      return;
    }

    loadImage(9);

    int i = 0;
    int ty = 1;
    while ((i < 3) && (scrollIndex + i < indices.length)) {
      int item = indices[(scrollIndex + i)];

      graphics.setClip(x, y + ty, 16, 16);
      // Counted items 3..6 sit side by side in one 16-pixel icon row of image 9 starting at y 65,
      // item 3 first.
      graphics.drawImage(currentImage, x - 16 * (item - 3), y + ty - 65, TOP_LEFT_ANCHOR);
      graphics.setClip(0, 0, getWidth(), getHeight());
      graphics.drawString(itemList[item][0], x + 16, y + ty + 1, TOP_LEFT_ANCHOR);

      i++;
      ty += 16;
    }

    i = 0;
    ty = 1;
    while ((i < 3) && (scrollIndex + i < indices.length)) {
      // The outline follows the cursor while choosing and stays on the chosen entry while its
      // options are open.
      if (((selectedIndex == -1) && (cursor == i)) || ((selectedIndex > -1) && (selectedIndex - scrollIndex == i))) {
        graphics.setColor(16776960);
        graphics.drawRect(x, y + ty, SMALL_PANEL_SIZE[0] + 2, 16);
      }

      i++;
      ty += 16;
    }

    if (screenState == 13) {
      Font f = Font.getDefaultFont();

      // Battle options are itemList[8] rows 0 and 2; cursor row 1 is the back action in
      // handleBattleItemOptionKey.
      String[] options = new String[2];
      options[0] = itemList[8][0];
      options[1] = itemList[8][2];

      int widest = 0;
      for (int j = 1; j < options.length; j++) {
        if (f.stringWidth(options[j]) > f.stringWidth(options[widest])) widest = j;
      }

      int width = f.stringWidth(options[widest]) + 9;
      int height = options.length * 14 + 2;

      int px = 120 - width >> 1;
      int py = 120 - height >> 1;

      graphics.setColor(0);
      graphics.fillRect(px, py, width, height);

      graphics.setColor(16777215);
      graphics.drawRect(px, py, width, height);

      int oy = 1;
      for (int j = 0; j < options.length; j++) {
        if (j == cursor)
          graphics.setColor(16776960);
        else {
          graphics.setColor(16777215);
        }
        graphics.drawString(options[j], px + 3, py + 1 + oy, TOP_LEFT_ANCHOR);

        oy += 14;
      }
    }
  }

  /**
   * Level shown 1-based with exp over the next threshold, and hp over maxHp, in a box sized to the
   * first line.
   */
  private final void drawStatus()
  {
    Font f = Font.getDefaultFont();

    String[] messages = { new StringBuffer("LV:").append(level + 1).append("(").append(exp).append("/").append(EXP_THRESHOLDS[level]).append(")").toString(), new StringBuffer("HP:").append(hp).append("/").append(maxHp).toString() };

    int width = f.stringWidth(messages[0]) + 20;
    int height = messages.length * 15 + 4;

    int tx = 120 - width >> 1;
    int ty = 120 - height >> 1;

    graphics.setColor(0);
    graphics.fillRect(tx, ty, width, height);

    graphics.setColor(16777215);
    graphics.drawRect(tx, ty, width, height);

    int y = 1;
    for (int i = 0; i < messages.length; i++) {
      graphics.drawString(messages[i], tx + 2, ty + 1 + y, TOP_LEFT_ANCHOR);

      y += 14;
    }
  }

  /**
   * Equipment screen: a figure box with each owned armor piece drawn in its slot plus the best
   * shield and weapon, all from image 9, and a bottom panel with the two name lines of the
   * highlighted slot.
   */
  private final void drawEquipMenu()
  {
    int x = 120 - PANEL_SIZE[0] >> 1;
    int y = 120 - PANEL_SIZE[1] - 2;

    graphics.setColor(0);
    graphics.fillRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    graphics.setColor(16777215);
    graphics.drawRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    int bx = 120 - ICON_BOUNDS[0][0] >> 1;
    int by = y - ICON_BOUNDS[0][1] - 3;

    // armorBits starts at bit 19, so its bits 0..4 are armor; after the shifts below, shieldBits
    // bits 0..2 are shields and weaponBits bits 0..4 are weapons.
    int armorBits = equipBits >>> 19;

    graphics.setColor(0);
    graphics.fillRect(bx, by, ICON_BOUNDS[0][0] + 2, ICON_BOUNDS[0][1]);

    graphics.setColor(16777215);
    graphics.drawRect(bx, by, ICON_BOUNDS[0][0] + 2, ICON_BOUNDS[0][1]);

    bx++;

    String[][] names = new String[7][2];

    loadImage(9);

    for (int i = 0; i < 5; i++) {
      if ((armorBits >> i & 0x1) == 1) {
        graphics.setClip(bx + ICON_BOUNDS[(i + 2)][0], by + ICON_BOUNDS[(i + 2)][1], ICON_BOUNDS[(i + 2)][2], ICON_BOUNDS[(i + 2)][3]);
        graphics.drawImage(currentImage, bx + ICON_BOUNDS[(i + 2)][0] - ICON_BOUNDS[(i + 2)][4], by + ICON_BOUNDS[(i + 2)][1], TOP_LEFT_ANCHOR);
        // armor i uses equipmentItems[i], shields equipmentItems[5+i] and weapons
        // equipmentItems[8+i]
        names[(i + 1)] = equipmentItems[i];
      } else {
        names[(i + 1)] = null;
      }
    }

    int shieldBits = armorBits >>> 5;
    names[6] = null;

    // only the best owned shield is shown
    for (int i = 2; i > -1; i--) {
      if ((shieldBits >> i & 0x1) == 1) {
        graphics.setClip(bx + ICON_BOUNDS[7][0], by + ICON_BOUNDS[7][1], ICON_BOUNDS[7][2], ICON_BOUNDS[7][3]);
        graphics.drawImage(currentImage, bx + ICON_BOUNDS[7][0] - i * ICON_BOUNDS[7][2], by + ICON_BOUNDS[7][1] - 25, TOP_LEFT_ANCHOR);
        names[6] = equipmentItems[(5 + i)];
        break;
      }
    }

    int weaponBits = shieldBits >>> 3;
    names[0] = null;

    // only the best owned weapon is shown
    for (int i = 4; i > -1; i--) {
      if ((weaponBits >> i & 0x1) == 1) {
        graphics.setClip(bx + ICON_BOUNDS[1][0], by + ICON_BOUNDS[1][1], ICON_BOUNDS[1][2], ICON_BOUNDS[1][3]);
        graphics.drawImage(currentImage, bx + ICON_BOUNDS[1][0] - i * ICON_BOUNDS[1][2], by + ICON_BOUNDS[1][1] - 45, TOP_LEFT_ANCHOR);
        names[0] = equipmentItems[(8 + i)];
        break;
      }
    }

    graphics.setClip(0, 0, getWidth(), getHeight());

    // names is indexed by slot, 0 weapon, 1..5 armor, 6 shield; an empty slot leaves the panel
    // blank.
    for (int i = 0; i < 7; i++) {
      if (cursor == i) {
        graphics.setColor(16776960);
        graphics.drawRect(bx + ICON_BOUNDS[(i + 1)][0], by + ICON_BOUNDS[(i + 1)][1], ICON_BOUNDS[(i + 1)][2], ICON_BOUNDS[(i + 1)][3]);

        graphics.setColor(16777215);
        graphics.setFont(Font.getDefaultFont());

        int ty = 2;
        for (int j = 0; j < 2; j++) {
          if (names[i] != null) {
            graphics.drawString(names[i][j], x + 2, y + ty, TOP_LEFT_ANCHOR);
          }
          ty += 16;
        }
      } else {
        graphics.setColor(10263708);
        graphics.drawRect(bx + ICON_BOUNDS[(i + 1)][0], by + ICON_BOUNDS[(i + 1)][1], ICON_BOUNDS[(i + 1)][2], ICON_BOUNDS[(i + 1)][3]);
      }
    }
  }

  /**
   * Counts item entries from equipBits: the sum of the four 4-bit counts, plus the single flags
   * 0..2 unless usableOnly. E.g. bits 0 and 2 set with counts 2, 0, 1, 0 give 3 usable or 5 in
   * all.
   */
  private final int countItems(boolean usableOnly)
  {
    int count = 0;
    int bits = equipBits;

    if (!usableOnly) {
      for (int i = 0; i < 3; i++) {
        if ((bits >> i & 0x1) == 1) count++;
      }
    }

    // four 4-bit item counters start at bit 3
    int counts = bits >>> 3;
    for (int i = 0; i < 4; i++) {
      count += counts & 0xF;
      counts >>>= 4;
    }

    return count;
  }

  /**
   * Lists one entry per unit held, in the order countItems counts: flags 0..2 first when included,
   * then each counted item repeated by its count; e.g. counts 2, 0, 1, 0 give {3, 3, 5}. The list
   * screens index it with cursor + scrollIndex.
   */
  private final int[] getItemIndices(boolean usableOnly)
  {
    int[] indices = new int[countItems(usableOnly)];
    int bits = equipBits;
    int n = 0;

    if (!usableOnly) {
      for (int i = 0; i < 3; i++) {
        if ((bits >> i & 0x1) == 1) indices[n++] = i;
      }
    }

    int counts = bits >>> 3;
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < (counts & 0xF); j++) {
        indices[n++] = i + 3;
      }
      counts >>>= 4;
    }

    return indices;
  }

  /**
   * Walking-screen item list: like drawItemList but with 18-pixel rows, flag items 0..2 drawn from
   * a second icon row at y 81, the highlighted item's two description lines in the bottom panel,
   * and in state 11 an options box with every itemList[8] row.
   */
  private final void drawItemPanel()
  {
    int x = 120 - PANEL_SIZE[0] >> 1;
    int y = 120 - PANEL_SIZE[1] - 2;

    graphics.setColor(0);
    graphics.fillRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    graphics.setColor(16777215);
    graphics.drawRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    int lx = 120 - SMALL_PANEL_SIZE[0] >> 1;
    int ly = y - SMALL_PANEL_SIZE[1] - 3;

    graphics.setColor(0);
    graphics.fillRect(lx, ly, SMALL_PANEL_SIZE[0] + 2, SMALL_PANEL_SIZE[1]);

    graphics.setColor(16777215);
    graphics.drawRect(lx, ly, SMALL_PANEL_SIZE[0] + 2, SMALL_PANEL_SIZE[1]);

    lx++;

    int[] indices = getItemIndices(false);

    if (indices.length == 0) {
      graphics.setColor(16777215);
      // Empty list: the empty text goes in the bottom panel and cursor -1 tells handleItemPanelKey
      // there is nothing to pick.
      graphics.drawString(itemList[7][0], x + 1, y + 2, TOP_LEFT_ANCHOR);
      cursor = -1;
      return;
    }

    loadImage(9);

    int i = 0;
    int ty = 1;
    while ((i < 3) && (scrollIndex + i < indices.length)) {
      int item = indices[(scrollIndex + i)];

      if (item < 3) {
        graphics.setClip(lx, ly + ty, 16, 16);
        graphics.drawImage(currentImage, lx - item * 16, ly + ty - 81, TOP_LEFT_ANCHOR);
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.drawString(itemList[item][0], lx + 16, ly + ty + 1, TOP_LEFT_ANCHOR);
      } else {
        graphics.setClip(lx, ly + ty, 16, 16);
        graphics.drawImage(currentImage, lx - 16 * (item - 3), ly + ty - 65, TOP_LEFT_ANCHOR);
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.drawString(itemList[item][0], lx + 16, ly + ty + 1, TOP_LEFT_ANCHOR);
      }

      i++;
      ty += 18;
    }

    i = 0;
    ty = 1;
    while ((i < 3) && (scrollIndex + i < indices.length)) {
      int item = indices[(scrollIndex + i)];

      if (((selectedIndex == -1) && (cursor == i)) || ((selectedIndex > -1) && (selectedIndex - scrollIndex == i))) {
        graphics.setColor(16776960);
        graphics.drawRect(lx, ly + ty, SMALL_PANEL_SIZE[0] + 2, 16);

        graphics.setColor(16777215);
        graphics.drawString(itemList[item][0], x + 1, y + 2, TOP_LEFT_ANCHOR);
        graphics.drawString(itemList[item][1], x + 1, y + 18, TOP_LEFT_ANCHOR);
      }

      i++;
      ty += 18;
    }

    if (screenState == 11) {
      Font f = Font.getDefaultFont();

      String[] options = itemList[8];

      int widest = 0;
      for (int j = 1; j < options.length; j++) {
        if (f.stringWidth(options[j]) > f.stringWidth(options[widest])) widest = j;
      }

      int width = f.stringWidth(options[widest]) + 18;
      int height = options.length * 15 + 5;

      int px = 120 - width >> 1;
      int py = 120 - height >> 1;

      graphics.setColor(0);
      graphics.fillRect(px, py, width, height);

      graphics.setColor(16777215);
      graphics.drawRect(px, py, width, height);

      int oy = 1;
      for (int j = 0; j < options.length; j++) {
        if (j == cursor)
          graphics.setColor(16776960);
        else {
          graphics.setColor(16777215);
        }
        graphics.drawString(options[j], px + 5, py + 1 + oy, TOP_LEFT_ANCHOR);

        oy += 15;
      }
    }
  }

  /**
   * View menu box sized to its widest row; it also loads viewMenuItems[0] into lines, which
   * handleListKey uses for its bounds.
   */
  private final void drawSelectMenu()
  {
    Font f = Font.getDefaultFont();

    lines = viewMenuItems[0];

    int widest = 0;
    for (int i = 1; i < lines.length; i++) {
      if (f.stringWidth(lines[i]) > f.stringWidth(lines[widest])) widest = i;
    }

    int width = f.stringWidth(lines[widest]) + 18;
    int height = lines.length * 15 + 5;

    int x = 120 - width >> 1;
    int y = 120 - height >> 1;

    graphics.setColor(0);
    graphics.fillRect(x, y, width, height);

    graphics.setColor(16777215);
    graphics.drawRect(x, y, width, height);

    int ty = 1;
    for (int i = 0; i < lines.length; i++) {
      if (i == cursor)
        graphics.setColor(16776960);
      else {
        graphics.setColor(16777215);
      }
      graphics.drawString(lines[i], x + 5, y + 2 + ty, TOP_LEFT_ANCHOR);

      ty += 15;
    }
  }

  /**
   * Draws the first-person view: background image 10, then three passes for the right side, the
   * left side and straight ahead, each from far to near so nearer pieces cover farther ones. A
   * solid side cell draws its side face; an open one whose neighbor one step further on that side
   * is solid draws that neighbor's front face instead.
   */
  private final void drawMapWalls()
  {
    int[] cells = getViewCells();

    loadImage(10);
    graphics.drawImage(currentImage, 0, 0, TOP_LEFT_ANCHOR);

    // Right side: cells 6, 3, 0 (depths 2, 1, 0) with SPRITE_BOUNDS rows 10, 5, 0 and images 5, 3,
    // 1; each step toward the player moves back 3 cells, 5 rows and 2 images.
    int cell = 6;
    int bound = 10;
    int img = 5;
    while (cell > -1) {
      if (cells[cell] == 1) {
        graphics.setClip(SPRITE_BOUNDS[bound][0], SPRITE_BOUNDS[bound][1], SPRITE_BOUNDS[bound][2], SPRITE_BOUNDS[bound][3]);
        graphics.drawImage(spriteImages[img], SPRITE_BOUNDS[bound][0] - SPRITE_BOUNDS[bound][4], SPRITE_BOUNDS[bound][1], TOP_LEFT_ANCHOR);
      } else if (cells[(cell + 3)] == 1) {
        int front = bound + 2;
        graphics.setClip(SPRITE_BOUNDS[front][0], SPRITE_BOUNDS[front][1], SPRITE_BOUNDS[front][2], SPRITE_BOUNDS[front][3]);
        graphics.drawImage(spriteImages[(img + 1)], SPRITE_BOUNDS[front][0] - SPRITE_BOUNDS[front][4], SPRITE_BOUNDS[front][1], TOP_LEFT_ANCHOR);
      }

      cell -= 3;
      bound -= 5;
      img -= 2;
    }

    // Left side: cells 8, 5, 2 with rows 11, 6, 1, front faces at bound+3.
    cell = 8;
    bound = 11;
    img = 5;
    while (cell > 1) {
      if (cells[cell] == 1) {
        graphics.setClip(SPRITE_BOUNDS[bound][0], SPRITE_BOUNDS[bound][1], SPRITE_BOUNDS[bound][2], SPRITE_BOUNDS[bound][3]);
        graphics.drawImage(spriteImages[img], SPRITE_BOUNDS[bound][0] - SPRITE_BOUNDS[bound][4], SPRITE_BOUNDS[bound][1], TOP_LEFT_ANCHOR);
      } else if (cells[(cell + 3)] == 1) {
        int front = bound + 3;
        graphics.setClip(SPRITE_BOUNDS[front][0], SPRITE_BOUNDS[front][1], SPRITE_BOUNDS[front][2], SPRITE_BOUNDS[front][3]);
        graphics.drawImage(spriteImages[(img + 1)], SPRITE_BOUNDS[front][0] - SPRITE_BOUNDS[front][4], SPRITE_BOUNDS[front][1], TOP_LEFT_ANCHOR);
      }

      cell -= 3;
      bound -= 5;
      img -= 2;
    }

    // Straight ahead: a solid cell draws its front face from rows 13, 8, 3 with the second image
    // of each pair.
    cell = 10;
    bound = 13;
    img = 5;
    while (cell > 0) {
      if (cells[cell] == 1) {
        graphics.setClip(SPRITE_BOUNDS[bound][0], SPRITE_BOUNDS[bound][1], SPRITE_BOUNDS[bound][2], SPRITE_BOUNDS[bound][3]);
        graphics.drawImage(spriteImages[(img + 1)], SPRITE_BOUNDS[bound][0] - SPRITE_BOUNDS[bound][4], SPRITE_BOUNDS[bound][1], TOP_LEFT_ANCHOR);
      }

      cell -= 3;
      bound -= 5;
      img -= 2;
    }

    graphics.setClip(0, 0, getWidth(), getHeight());
  }

  // walls of 4 rows of 3 cells, starting at the player's row and going ahead
  private final int[] getViewCells()
  {
    // Cells outside the grid count as walls.
    int[] cells = new int[12];
    for (int i = 0; i < 12; i++) {
      cells[i] = 1;
    }

    int col = position % 31;
    int row = position / 31;
    // step is +1 for facing 0 and 1 and -1 for 2 and 3. Facing up or down walks rows, facing right
    // or left walks columns; side 0 is the player's right and side 2 the left, e.g. facing up at
    // column 5 side 0 is column 6.
    int step = facing > 1 ? -1 : 1;

    if ((facing & 0x1) == 0) {
      int depth = 0;
      while (depth < 4) {
        if ((row <= 30) && (row >= 0)) {
          int side = 0;
          int c = col + step;
          while (side < 3) {
            if ((c >= 0) && (c <= 30)) {
              cells[(side + depth * 3)] = (mapBits[floor][row] >> 30 - c & 0x1);
            }
            side++;
            c -= step;
          }
        }
        depth++;
        row += step;
      }
    } else {
      int depth = 0;
      while (depth < 4) {
        if ((col >= 0) && (col <= 30)) {
          int side = 0;
          int r = row - step;
          while (side < 3) {
            if ((r >= 0) && (r <= 30)) {
              cells[(side + depth * 3)] = (mapBits[floor][r] >> 30 - col & 0x1);
            }
            side++;
            r += step;
          }
        }
        depth++;
        col += step;
      }
    }

    return cells;
  }

  /**
   * Message panel: two lines from scrollBase, either plain or as a two-row choice, page arrows at
   * the bottom, and the pendingImage portrait above the panel.
   */
  private final void drawMessage()
  {
    int x = 120 - PANEL_SIZE[0] >> 1;
    int y = 120 - PANEL_SIZE[1] - 2;

    graphics.setColor(0);
    graphics.fillRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    graphics.setColor(16777215);
    graphics.drawRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    graphics.setFont(Font.getDefaultFont());

    // a line starting with "zs" opens a two-option choice
    if ((!lines[scrollBase].startsWith("zs")) && (cursor <= -1)) {
      graphics.setColor(16777215);

      int i = 0;
      int ty = 2;
      while ((i < 2) && (i + scrollBase < lines.length)) {
        graphics.drawString(lines[(i + scrollBase)], x + 2, y + ty, TOP_LEFT_ANCHOR);
        i++;
        ty += 16;
      }
    } else {
      // The "zs" marker is cut from lines in place on first draw only, when cursor goes from -1 to
      // 0, so later repaints see cursor 0 and stay in choice mode; lines is the array built by
      // wrapLines, so the dialog table keeps its marker.
      if (cursor == -1) {
        lines[scrollBase] = lines[scrollBase].substring(2);
        cursor = 0;
      }

      int i = 0;
      int ty = 2;
      while ((i < 2) && (i + scrollBase < lines.length)) {
        if (cursor == i)
          graphics.setColor(16776960);
        else {
          graphics.setColor(16777215);
        }
        graphics.drawString(lines[(i + scrollBase)], x + 2, y + ty, TOP_LEFT_ANCHOR);
        i++;
        ty += 16;
      }
    }

    int arrowX = 51;

    if (scrollBase > 0) {
      graphics.setClip(arrowX, 110, 9, 9);
      graphics.drawImage(spriteImages[0], arrowX, 110, TOP_LEFT_ANCHOR);
    }

    if (scrollBase + 2 < lines.length) {
      graphics.setClip(arrowX + 9, 110, 9, 9);
      graphics.drawImage(spriteImages[0], arrowX, 110, TOP_LEFT_ANCHOR);
    }

    graphics.setClip(0, 0, getWidth(), getHeight());

    // Portrait sheet and cell are worked out as in drawEnding.
    if (pendingImage != -1) {
      int sheet = pendingImage >> 2;
      int frame = pendingImage % 4;

      loadImage(5 + sheet);

      int ix = 30;
      int iy = 120 - PANEL_SIZE[1] - 60 - 2;

      graphics.setClip(ix, iy, 60, 60);

      int fx = frame % 2;
      graphics.drawImage(currentImage, ix - 60 * fx, iy - 60 * (frame >> 1), TOP_LEFT_ANCHOR);
    }
  }

  /**
   * Battle screen: the current lines in the bottom panel, the monster portrait above it and an hp
   * box at the top left.
   */
  private final void drawBattle()
  {
    int x = 120 - PANEL_SIZE[0] >> 1;
    int y = 120 - PANEL_SIZE[1] - 2;

    graphics.setColor(0);
    graphics.fillRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    graphics.setColor(16777215);
    graphics.drawRect(x, y, PANEL_SIZE[0] + 1, PANEL_SIZE[1]);

    graphics.setFont(Font.getDefaultFont());

    int ty = 2;
    for (int i = 0; i < lines.length; i++) {
      graphics.drawString(lines[i], x + 2, y + ty, TOP_LEFT_ANCHOR);
      ty += 15;
    }

    // Two-line texts get the second arrow of the arrow strip.
    if (lines.length == 2) {
      graphics.setClip(x + 9, 110, 9, 9);
      graphics.drawImage(spriteImages[0], x, 110, TOP_LEFT_ANCHOR);
    }

    // Monsters 10 and 11 swap portrait cells, so monster 10 is drawn from cell 11 and 11 from cell
    // 10.
    int monster = monsterIndex;
    if (monster == 11) {
      monster = 10;
    } else if (monster == 10) {
      monster = 11;
    }

    int mx = 30;
    int my = 120 - PANEL_SIZE[1] - 60;

    int sheet = monster >> 2;
    int frame = monster % 4;

    loadImage(5 + sheet);

    graphics.setClip(mx, my, 60, 60);

    int fx = frame % 2;
    graphics.drawImage(currentImage, mx - 60 * fx, my - 60 * (frame >> 1), TOP_LEFT_ANCHOR);

    graphics.setClip(0, 0, getWidth(), getHeight());

    Font f = Font.getDefaultFont();

    // hp under 10 gets a leading space so the box keeps its width.
    String hpText = new StringBuffer("HP:").append(hp < 10 ? " " : "").append(hp).append("/").append(maxHp).toString();

    graphics.setColor(0);
    graphics.fillRect(1, 1, f.stringWidth(hpText) + 2, 16);

    graphics.setColor(16777215);
    graphics.drawRect(1, 1, f.stringWidth(hpText) + 2, 16);

    graphics.setFont(f);
    graphics.drawString(hpText, 2, 2, TOP_LEFT_ANCHOR);
  }

  /**
   * Map screen: the floor and cell in the header, each seen open cell as a 3-pixel square on a 31
   * by 31 grid with row 30 at the top, exits in red and blue, and a small arrow for the player's
   * facing.
   */
  private final void drawMap()
  {
    int startX = 12;
    int startY = 4;

    graphics.setColor(0);
    graphics.fillRect(startX, startY, 95, 111);

    graphics.setColor(16777215);
    graphics.drawRect(startX, startY, 95, 111);

    Font f = Font.getDefaultFont();
    graphics.setFont(f);

    int dx = position % 31;
    int dy = position / 31;

    String str = new StringBuffer("FLOOR: ").append(floor + 1).append("(").append(dx).append(",").append(dy).append(")").toString();

    graphics.drawString(str, startX + (95 - f.stringWidth(str) >> 1), startY + 2, TOP_LEFT_ANCHOR);

    startX += 2;
    startY += 16;

    for (int y = 0; y < 31; y++) {
      int rowBits = visitedBits[floor][y];

      // Bit x is column 30 - x, so its square sits at column offset (30 - x) * 3.
      for (int x = 30; x > -1; x--) {
        if ((rowBits >> x & 0x1) == 0) {
          graphics.fillRect(startX + (30 - x) * 3, startY + 3 * (30 - y), 3, 3);
        }
      }
    }

    // Per floor, cells that checkStoryEvents sends to a higher floor; each is marked red once
    // seen.
    int[][] upExits = { { 512, 900 }, { 212 }, { 64 }, { 592, 852 }, { 861 }, { 127, 754 }, { 212 }, { 688 }, { 315 }, { 639 }, { 591 }, { 611 }, { 120 }, { 180 }, new int[0], new int[0] };

    graphics.setColor(16711680);

    for (int i = 0; i < upExits[floor].length; i++) {
      int fx = upExits[floor][i] % 31;
      int fy = upExits[floor][i] / 31;

      if ((visitedBits[floor][fy] >>> 30 - fx & 0x1) == 0) {
        graphics.fillRect(startX + fx * 3, startY + 3 * (30 - fy), 3, 3);
      }
    }

    // Per floor, cells that lead to a lower floor; each is marked blue once seen.
    int[][] downExits = { new int[0], { 101 }, { 829 }, { 473 }, { 36 }, { 60 }, { 740 }, { 695, 904 }, { 711 }, { 273 }, { 489 }, { 215 }, { 798 }, { 780 }, { 904, 201 }, { 883 } };

    graphics.setColor(255);

    for (int i = 0; i < downExits[floor].length; i++) {
      int hx = downExits[floor][i] % 31;
      int hy = downExits[floor][i] / 31;

      if ((visitedBits[floor][hy] >>> 30 - hx & 0x1) == 0) {
        graphics.fillRect(startX + hx * 3, startY + 3 * (30 - hy), 3, 3);
      }
    }

    int sx = startX + dx * 3;
    int sy = startY + (30 - dy) * 3;

    // Each arrow is a black line across the cell with a red head on the side it points to; facing
    // 0 points up.
    switch (facing) {
    case 0:
      graphics.setColor(0);
      graphics.drawLine(sx + 1, sy, sx + 1, sy + 3);
      graphics.setColor(16711680);
      graphics.drawLine(sx + 1, sy, sx, sy + 1);
      graphics.drawLine(sx + 1, sy, sx + 2, sy + 1);
      break;
    case 1:
      graphics.setColor(0);
      graphics.drawLine(sx, sy + 1, sx + 3, sy + 1);
      graphics.setColor(16711680);
      graphics.drawLine(sx + 3, sy + 1, sx + 2, sy);
      graphics.drawLine(sx + 3, sy + 1, sx + 2, sy + 2);
      break;
    case 2:
      graphics.setColor(0);
      graphics.drawLine(sx + 1, sy, sx + 1, sy + 3);
      graphics.setColor(16711680);
      graphics.drawLine(sx + 1, sy + 3, sx, sy + 2);
      graphics.drawLine(sx + 1, sy + 3, sx + 2, sy + 2);
      break;
    case 3:
      graphics.setColor(0);
      graphics.drawLine(sx, sy + 1, sx + 3, sy + 1);
      graphics.setColor(16711680);
      graphics.drawLine(sx, sy + 1, sx + 1, sy);
      graphics.drawLine(sx, sy + 1, sx + 1, sy + 2); break;
    default:
    }
  }

  /**
   * Loads the seven session images from /resource/<n>.png in spriteImages order and reports
   * progress; a failed load is printed and the remaining images are skipped, yet imagesLoaded is
   * still set.
   */
  public final void loadSprites()
  {
    imagesLoaded = false;
    try
    {
      spriteImages = new Image[7];
      int[] imgIds = { 14, 11, 2, 12, 3, 13, 4 };

      for (int i = 0; i < spriteImages.length; i++) {
        spriteImages[i] = Image.createImage(new StringBuffer("/resource/").append(Integer.toString(imgIds[i])).append(".png").toString());

        SacredSaber.setProgress(20 + i * 20);
      }

      SacredSaber.setProgress(100);
    } catch (Exception e) {
      e.printStackTrace();
    }

    imagesLoaded = true;
  }

  /**
   * Keeps one image at a time: a new id releases the current image before loading the file, the
   * same id returns the cached one. If loading fails the old image is already gone, so
   * currentImage is null.
   */
  public final Image loadImage(int id)
  {
    if (id != currentImageId) {
      try {
        releaseImage();

        currentImage = Image.createImage(new StringBuffer("/resource/").append(Integer.toString(id)).append(".png").toString());

        currentImageId = id;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return currentImage;
  }

  /**
   * Reads len bytes from offset as an unsigned little-endian number, e.g. bytes 0x34, 0x12 give
   * 0x1234.
   */
  private int readIntLE(byte[] data, int offset, int len)
  {
    int n = 0;
    for (int i = len - 1; i > -1; i--) {
      n = (n << 8) + (data[(offset + i)] & 0xFF);
    }
    return n;
  }

  /**
   * Reads 16 floors of 31 big-endian ints from the map resource into mapBits, restoring any rows
   * updateMapBits changed, then builds wallMasks. Read errors are swallowed, leaving unread rows
   * as they were.
   */
  public final void loadMap()
  {
    InputStream in = null;
    try
    {
      in = getClass().getResourceAsStream("/resource/map.properties");

      DataInputStream dis = new DataInputStream(in);

      for (int i = 0; i < 16; i++) {
        for (int j = 0; j < 31; j++) {
          mapBits[i][j] = dis.readInt();
        }

        if (i % 5 == 0) SacredSaber.setProgress(80 + i); 
      }
      SacredSaber.setProgress(99);
    } catch (Exception e) {
    } finally {
      try {
        in.close();
      }
      catch (Exception e) {
      }
    }
    initWallMasks();
  }

  /**
   * 0..n-1 from the shared generator; n must be positive.
   */
  private final int randomInt(int n)
  {
    return Math.abs(rng.nextInt()) % n;
  }

  /**
   * Puts battle and message bookkeeping back to the no-fight, no-pending-answer state and restarts
   * the encounter countdown at 10.
   */
  private final void resetBattleState()
  {
    encounterCountdown = 10;
    monsterHp = 0;
    monsterIndex = 0;
    battleState = -1;
    cursor = -1;
    scrollBase = 0;
    pendingAction = -1;
    pendingImage = -1;
  }

  /**
   * Starts a fresh game at floor 0, cell 32, facing up, with 20 hp, every cell unseen and the map
   * rows reloaded with story rows applied, then opens with dialogs[4].
   */
  private final void newGame()
  {
    floor = 0;
    position = 32;
    storyFlags = 0;
    questFlags = 0;
    achievementFlags = 0;
    equipBits = 0;

    for (int i = 0; i < 16; i++) {
      for (int j = 0; j < 31; j++) {
        // Integer.MAX_VALUE sets bits 0..30, one per column, so every cell starts unseen.
        visitedBits[i][j] = Integer.MAX_VALUE;
      }
    }

    updateVisibility();

    facing = 0;
    level = 0;
    exp = 0;
    hp = 20;
    maxHp = 20;

    // attack and defense are level+1 with no equipment, the same base loadGame starts from.
    attack = (level + 1);
    defense = (level + 1);

    paralysisFlags = 0;

    updateEncounterRate();
    loadMap();
    updateMapBits();

    screenState = 1;

    showMessage(dialogs[4], -1, 1);
  }

  /**
   * Points every text field at one language's string tables; switch(1) selects the GameText set.
   */
  private final void selectLanguage()
  {
    switch (1) {
    case 0:
      titleItems = GameMessages.newGameMenuItems;
      noSaveText = "No game saved";
      enemyAppearText = GameMessages.enemyFoundText;
      selectAttackPartText = GameMessages.attackText;
      selectDefensePartText = GameMessages.blockText;
      enemyDefenseSuccessText = GameMessages.attackFailedText;
      defenseSuccessText = GameMessages.blockSucceededText;
      attackResultTexts = GameMessages.attackSucceededText;
      defenseFailResultTexts = GameMessages.blockFailedText;
      fatalHitText = "Lethal Attack!!";
      enemyFatalHitText = "Lethal Strike!!";
      battleEndTexts = GameMessages.fightEndText;
      levelUpLabels = GameMessages.levelUpText;
      escapeResultTexts = GameMessages.escapeText;
      viewMenuItems = GameMessages.mainMenuItems;
      equipmentItems = GameMessages.equipmentItems;
      itemList = GameMessages.itemList;

      dialogs = GameMessages.placeholderTable;

      helpLines = GameMessages.placeholderLabels;
      storyText = GameMessages.placeholderItems;
      savedText = "Game saved.";
      pauseMenuItems = GameMessages.pauseMenuItems;
      break;
    case 1:
      titleItems = GameText.startMenuOptions;
      noSaveText = "沒有儲存紀錄";
      enemyAppearText = GameText.enemyAppearText;
      selectAttackPartText = GameText.selectAttackPartText;
      selectDefensePartText = GameText.selectDefensePartText;
      enemyDefenseSuccessText = GameText.enemyDefenseSuccessText;
      defenseSuccessText = GameText.defenseSuccessText;
      attackResultTexts = GameText.attackResultTexts;

      defenseFailResultTexts = GameText.defenseFailResultTexts;

      fatalHitText = "致命一擊!!";
      enemyFatalHitText = "敵人致命一擊";
      battleEndTexts = GameText.battleEndTexts;
      levelUpLabels = GameText.levelUpText;
      escapeResultTexts = GameText.escapeResultTexts;
      viewMenuItems = GameText.mainMenuItems;
      equipmentItems = GameText.equipmentItems;
      itemList = GameText.itemList;
      dialogs = GameText.storyDialogues;
      helpLines = GameText.helpText;
      storyText = GameText.endingStory;
      savedText = "遊戲儲存成功";
      pauseMenuItems = GameText.menuOptions;
    }
  }

  /**
   * Marks the 3 by 3 block around the player as seen: for rows row-1..row+1 it clears the bits of
   * open cells in columns col-1..col+1, while walls keep their bit through mapBits and other
   * columns through wallMasks. Rows outside 0..30 are skipped.
   */
  private final void updateVisibility()
  {
    int startRow = position / 31 - 1;
    int col = position % 31;

    for (int i = 0; i < 3; i++) {
      if (startRow >= 0)
        if ((startRow <= 30) && (col >= 0) && (col <= 30))
          visitedBits[floor][startRow] &= (mapBits[floor][startRow] | wallMasks[col]);

      startRow++;
    }
  }

  /**
   * Builds wallMasks: the three cleared column bits shift one bit right per column, and the two
   * end columns clear only two, e.g. wallMasks[1] clears bits 30..28 and wallMasks[30] bits 1..0,
   * each also clearing bit 31.
   */
  private final void initWallMasks()
  {
    wallMasks[0] = 536870911;

    int bit = 1879048192;

    for (int i = 1; i < 30; i++) {
      wallMasks[i] = ~(bit | 0x80000000);

      bit >>= 1;
    }

    wallMasks[30] = 2147483644;
  }

  /**
   * Applies story progress to map rows: a set storyFlags bit replaces a row on floors 1, 3 and 5,
   * and bits 7..13 each choose between two versions of a floor 7 row. It must run after loadMap,
   * which restores the file rows.
   */
  private final void updateMapBits()
  {
    if ((storyFlags >> 3 & 0x1) == 1) mapBits[1][21] = 1342212101;
    if ((storyFlags >> 5 & 0x1) == 1) mapBits[3][20] = 1614692257;
    if ((storyFlags >> 6 & 0x1) == 1) mapBits[5][2] = 1521811457;
    if ((storyFlags >> 25 & 0x1) == 1) mapBits[5][19] = 1340817665;

    if ((storyFlags >> 7 & 0x1) == 1) mapBits[7][28] = 1096742377; else
      mapBits[7][28] = 1096734185;
    if ((storyFlags >> 8 & 0x1) == 1) mapBits[7][20] = 1078217079; else
      mapBits[7][20] = 1078282615;
    if ((storyFlags >> 9 & 0x1) == 1) mapBits[7][16] = 1308689423; else
      mapBits[7][16] = 1317078031;
    if ((storyFlags >> 10 & 0x1) == 1) mapBits[7][21] = 1610046229; else
      mapBits[7][21] = 1610570517;
    if ((storyFlags >> 11 & 0x1) == 1) mapBits[7][22] = 1107366353; else
      mapBits[7][22] = 1107382737;
    if ((storyFlags >> 12 & 0x1) == 1) mapBits[7][18] = 1250234461; else
      mapBits[7][18] = 1241845853;
    if ((storyFlags >> 13 & 0x1) == 1) mapBits[7][23] = 2080363869; else
      mapBits[7][23] = 2080372061;
  }

  /**
   * Per-floor encounter chance of 10/encounterRate per step: 1% on floor 15, about 22% on floor
   * 13, 2% on floor 7, 10% elsewhere.
   */
  private final void updateEncounterRate()
  {
    switch (floor) {
    case 15:
      encounterRate = 1000;
      break;
    case 13:
      encounterRate = 45;
      break;
    case 7:
      encounterRate = 500;
      break;
    default:
      encounterRate = 100;
    }
  }

  /**
   * Picks a random monster by floor band: floors 0..3 give 0..2; 4..7 give 0..2 raised by 2 in 80%
   * of cases; 8..11 give 5..7 and higher floors 7..9, lowered by 5 in 5% of cases and by 3 in
   * another 15%. It sets full hp and the opening phase and puts the appearance text in lines.
   */
  private final void pickMonster()
  {
    if (floor < 4) {
      monsterIndex = randomInt(3);
    } else if ((floor > 3) && (floor < 8)) {
      monsterIndex = randomInt(3);
      if (randomInt(100) < 80) monsterIndex += 2; 
    }
    else if ((floor > 7) && (floor < 12)) {
      monsterIndex = (randomInt(3) + 5);
      int rate = randomInt(100);
      if (rate < 5) monsterIndex -= 5; else
        if (rate < 20) monsterIndex -= 3; 
    } else {
      monsterIndex = (randomInt(3) + 7);
      int rate = randomInt(100);
      if (rate < 5) monsterIndex -= 5; else {
        if (rate < 20) monsterIndex -= 3;
      }
    }
    encounterCountdown = 10;
    monsterHp = MONSTER_STATS[monsterIndex][0];

    // The monster strikes first when its first-strike value exceeds level+1, e.g. monster 4 (value
    // 3) against level index 1: 3 > 2, so the fight opens with the defense prompt.
    battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

    lines = enemyAppearText;
  }

  /**
   * Wraps strings into two-line pages and opens the message screen at the first page in paging
   * mode; image picks the portrait and nextState the screen handleMessageKey moves to when it
   * closes.
   */
  private final void showMessage(String[] strings, int image, int nextState)
  {
    returnState = nextState;

    lines = wrapLines(strings, PANEL_SIZE[0]);

    pendingImage = image;
    scrollBase = 0;
    cursor = -1;

    screenState = 4;
  }

  /**
   * Opens the view menu with the given row targets and the first row highlighted.
   */
  private final void showChoices(int[] nextArray)
  {
    nextStates = nextArray;
    cursor = 0;

    screenState = 7;
  }

  /**
   * Copies the array before the battle code appends numbers to its entries, so the shared text
   * tables stay unchanged.
   */
  private final void copyLines(String[] source)
  {
    lines = new String[source.length];
    for (int i = 0; i < lines.length; i++)
      lines[i] = source[i];
  }

  /**
   * Splits on every splitter and keeps empty pieces, n separators giving n+1 pieces: "a|" gives
   * "a" and "", and "" gives a single empty piece.
   */
  private String[] splitString(String source, char splitter)
  {
    int splitCount = 0;
    int foundIdx = 0;
    do {
      foundIdx = source.indexOf(splitter, foundIdx) + 1;

      splitCount++;
    }
    while (foundIdx != 0);

    String[] splits = new String[splitCount];

    int startIdx = 0;
    for (int i = 0; i < splits.length; i++) {
      int splitIdx = source.indexOf(splitter, startIdx);

      if (splitIdx == -1) {
        splits[i] = source.substring(startIdx);
      } else {
        splits[i] = source.substring(startIdx, splitIdx);

        startIdx = splitIdx + 1;
      }
    }

    return splits;
  }

  /**
   * Word-wraps input into output by font width. A space is appended so the last word ends like the
   * others; t1 marks the start of the current line, next the end of its current word and t2 the
   * end of the following one. Words are added while t1..t2 stays under maxWidth; when it doesn't,
   * t1..next is emitted and the next line starts at that space. A word wider than maxWidth on its
   * own is cut by breakWord, and an over-wide tail by wrapRemainder.
   */
  private void wrapText(String input, Vector output, int maxWidth)
  {
    Font f = Font.getDefaultFont();

    int t1 = 0;
    int t2 = 0;
    int next = 0;
    int startIdx = 0;
    String text = new StringBuffer().append(input).append(" ").toString();

    while (startIdx != -1) {
      next = text.indexOf(' ', t1);
      if (next != -1) {
        if (f.stringWidth(text.substring(t1, next)) >= maxWidth) {
          t1 = breakWord(text, t1, next, output, maxWidth);
        }
        while (true) {
          t2 = text.indexOf(' ', next);
          if (t2 == -1) {
            String str = text.substring(t1);

            if (f.stringWidth(str) >= maxWidth) {
              output.addElement(text.substring(t1, next));

              str = wrapRemainder(text.substring(next), output, maxWidth);
            }

            if (str != null) output.addElement(str);

            startIdx = -1;
            break;
          }
          if (f.stringWidth(text.substring(t1, t2)) >= maxWidth) {
            output.addElement(text.substring(t1, next));
            t1 = next;
            break;
          }
          next = t2 + 1;
        }
      } else {
        String rem = text.substring(t1);

        if (f.stringWidth(rem) >= maxWidth) {
          rem = wrapRemainder(rem, output, maxWidth);
        }

        if (rem != null) output.addElement(rem);

        startIdx = -1;
      }
    }
  }

  /**
   * Emits pieces of text from offset whenever their width reaches maxWidth, stopping before end,
   * and returns where the uncut rest starts.
   */
  private int breakWord(String text, int offset, int end, Vector output, int maxWidth)
  {
    Font f = Font.getDefaultFont();
    char[] chars = text.toCharArray();
    for (int delta = 1; offset + delta < end; delta++) {
      if (f.charsWidth(chars, offset, delta) >= maxWidth) {
        output.addElement(text.substring(offset, offset + delta));

        offset += delta;
        delta = 1;
      }
    }
    return offset;
  }

  /**
   * Cuts the whole string the same way and returns what is left after the last full-width piece,
   * or null when that substring can't be taken.
   */
  private String wrapRemainder(String text, Vector output, int maxWidth)
  {
    Font f = Font.getDefaultFont();
    char[] chars = text.toCharArray();
    int len = chars.length;
    int offset = 0;
    int delta;
    for (delta = 1; offset + delta < len; delta++) {
      if (f.charsWidth(chars, offset, delta) >= maxWidth) {
        output.addElement(text.substring(offset, offset + delta));

        offset += delta;
        delta = 1;
      }
    }
    try
    {
      return text.substring(offset, offset + delta - 1);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Lays out text for the intro, ending and help screens: lines under 110 pixels are kept and
   * longer ones wrapped, with no '|' splitting and no page padding.
   */
  private final void layoutText(String[] source)
  {
    System.gc();

    Font f = Font.getDefaultFont();

    int width = 110;
    f.charWidth(' ');

    Vector vector = new Vector();

    for (int i = 0; i < source.length; i++) {
      String str = source[i];
      if (f.stringWidth(str) < width)
        vector.addElement(str);
      else {
        wrapText(str, vector, width);
      }
    }

    lines = new String[vector.size()];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = ((String)vector.elementAt(i));
    }

    vector.removeAllElements();
    System.gc();
  }

  /**
   * Message layout: each entry is split on '|' into separate lines, each wrapped to width, and the
   * entry is padded with an empty line to an even count so the next entry starts a fresh two-line
   * page; e.g. an entry of three lines becomes four.
   */
  private final String[] wrapLines(String[] source, int width)
  {
    Font f = Font.getDefaultFont();

    for (int i = 0; i < source.length; i++) {
      String[] splits = splitString(source[i], '|');
      for (int j = 0; j < splits.length; j++) {
        String str = splits[j];
        if (f.stringWidth(str) < width)
          lineBuffer.addElement(str);
        else {
          wrapText(str, lineBuffer, width);
        }
      }

      // The buffer also holds earlier entries, but each was padded to even, so its size parity is
      // this entry's.
      if ((lineBuffer.size() & 0x1) == 1) {
        lineBuffer.addElement("");
      }
    }

    String[] result = new String[lineBuffer.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String)lineBuffer.elementAt(i));
    }

    lineBuffer.removeAllElements();
    lineBuffer.trimToSize();
    System.gc();
    return result;
  }

  /**
   * Two-call floor change. With no answer pending it shows the confirmation, dialogs[0] with image
   * 12 for up and dialogs[1] with image 13 for down, a jump target choosing by comparison with
   * floor. When the message returns, checkStoryEvents calls this again and answer 0 moves: 0 up
   * one, 1 down one, -1 to floor 0, anything else to that floor, keeping position; e.g. floor 3
   * cell 852 asks with dialogs[0] and on yes sets floor 15. Either answer clears pendingAction.
   */
  private final void selectFloor(int target)
  {
    if (pendingAction == -1) {
      if ((target == 0) || (target == 1)) {
        showMessage(dialogs[target], 12 + target, 1);
      }
      else if (target < floor)
        showMessage(dialogs[1], 13, 1);
      else {
        showMessage(dialogs[0], 12, 1);
      }

    }
    else
    {
      if (pendingAction == 0) {
        System.gc();
        if (target == 0) floor += 1; else
          if (target == 1) floor -= 1; else
            if (target == -1) floor = 0; else {
              floor = target;
            }
      }
      pendingAction = -1;

      // The new floor may use another encounter rate.
      updateEncounterRate();
    }
  }

  /**
   * Runs after each step, after each message that returns to walking and after the monster 10 win.
   * It first counts down and may start a random fight, which then replaces this cell's event for
   * the call; otherwise it matches the cell against the floor's exits and events, most guarded by
   * flags so each fires once.
   */
  private final void checkStoryEvents()
  {
    encounterCountdown--;
    if ((encounterCountdown < 0) && 
      (randomInt(encounterRate) < 10)) {
      // The encounter message shows the monster's portrait and returns to battle; pickMonster
      // already reset the countdown.
      pickMonster();
      showMessage(lines, monsterIndex, 3);
      return;
    }

    switch (floor) {
    case 1:
      if (position == 101) selectFloor(1); else
        if (position == 212) selectFloor(0); else
          if ((position == 357) && ((achievementFlags & 0x8) == 0)) {
            showMessage(dialogs[33], -1, 1);
            achievementFlags |= 8;
          }
          else if ((position == 572) && ((questFlags & 0x2) == 0)) {
            // Chests here and on floors 3, 4 and 7 open only with key item bit 0, giving the named
            // piece (this one also one unit of item 4); without the key dialogs[11] shows once,
            // recorded in achievementFlags.
            if ((equipBits & 0x1) == 1) {
              String[] strings = new String[5];
              strings[0] = dialogs[12][0];
              strings[1] = dialogs[12][1];
              strings[2] = dialogs[12][2];
              strings[3] = new StringBuffer().append(itemList[14][0]).append(equipmentItems[2][0]).toString();

              strings[4] = new StringBuffer().append(itemList[14][0]).append(itemList[4][0]).toString();

              showMessage(strings, -1, 1);

              questFlags |= 2;
              // 2097152 is armor bit 21.
              equipBits |= 2097152;

              int slot = 7;
              int mask = (equipBits >>> slot & 0xF) + 1 << slot | (0xF << slot ^ 0xFFFFFFFF);

              equipBits |= 15 << slot;
              equipBits &= mask;
              questFlags |= 2;
            }
            else if ((achievementFlags & 0x200) == 0) {
              showMessage(dialogs[11], -1, 1);
              achievementFlags |= 512;
            }
          }

      break;
    case 2:
      if (position == 64) selectFloor(0); else
        if (position == 829) selectFloor(1);
        else if ((position == 401) && ((storyFlags & 0x4) == 0)) {
          showMessage(dialogs[13], 10, 1);
          storyFlags |= 4;
          // Bit 24 is the first shield, hence defense+1, and the loop adds one unit each of items
          // 5 and 6.
          equipBits |= 16777216;

          defense += 1;

          for (int i = 2; i < 4; i++) {
            int slot = i * 4 + 3;
            int mask = (equipBits >>> slot & 0xF) + 1 << slot | (0xF << slot ^ 0xFFFFFFFF);
            equipBits |= 15 << slot;
            equipBits &= mask;
          }
        }
        else if ((position == 664) && ((storyFlags & 0x8) == 0)) {
          showMessage(dialogs[6], -1, 1);
          storyFlags |= 8;

          // Story bit 3 makes updateMapBits replace the floor 1 row it governs.
          updateMapBits();
        }

      break;
    case 3:
      if (position == 592) selectFloor(0); else
        if (position == 852) selectFloor(15); else
          if (position == 473) selectFloor(1);
          else if ((position == 842) && ((equipBits & 0x4) == 4) && ((storyFlags & 0x20) == 0)) {
            showMessage(dialogs[9], -1, 1);

            storyFlags |= 32;

            updateMapBits();
          } else if ((position == 125) && ((storyFlags & 0x4) == 4) && ((storyFlags & 0x8) == 8) && ((storyFlags & 0x10) == 0))
          {
            showMessage(dialogs[14], 10, 1);
            storyFlags |= 16;
          } else if ((position == 928) && ((questFlags & 0x4) == 0)) {
            if ((equipBits & 0x1) == 1) {
              String[] strings = new String[4];
              strings[0] = dialogs[12][0];
              strings[1] = dialogs[12][1];
              strings[2] = dialogs[12][2];
              strings[3] = new StringBuffer().append(itemList[14][0]).append(equipmentItems[3][0]).toString();

              showMessage(strings, -1, 1);

              equipBits |= 4194304;
              questFlags |= 4;
            }
            else if ((achievementFlags & 0x400) == 0) {
              showMessage(dialogs[11], -1, 1);

              achievementFlags |= 1024;
            }
          }

      break;
    case 5:
      if (position == 127) selectFloor(0); else
        if (position == 754) selectFloor(13); else
          if (position == 60) selectFloor(1);
          else if (position == 106) {
            if ((storyFlags & 0x40) == 0) {
              // The dialog shows on each visit until story bits 2, 3 and 4 are all set; only then
              // are bit 6 and its floor 5 row applied.
              if (((storyFlags & 0x4) == 4) && ((storyFlags & 0x8) == 8) && ((storyFlags & 0x10) == 16))
              {
                showMessage(dialogs[15], 10, 1);
                storyFlags |= 64;

                updateMapBits();
              }
              else
                showMessage(dialogs[15], 10, 1);
            }
          }
          else if ((position == 626) && ((storyFlags & 0x80000) == 524288) && ((storyFlags & 0x100000) == 1048576))
          {
            if ((storyFlags & 0x400000) == 0) {
              showMessage(dialogs[24], 9, 1);
              storyFlags |= 4194304;
            }
            else if (((storyFlags & 0x400000) == 4194304) && ((storyFlags & 0x4000000) == 67108864) && ((equipBits & 0x4) == 4) && ((storyFlags & 0x1000000) == 0))
            {
              showMessage(dialogs[26], 9, 1);
              storyFlags |= 16777216;
              storyFlags |= 2;
              // Weapon bit 30, worth level+5, the same value loadGame rebuilds.
              equipBits |= 1073741824;
              attack = (level + 5);
            }
          }
          else if ((position == 595) && ((storyFlags & 0x400000) == 4194304) && ((storyFlags & 0x4000000) == 0) && ((equipBits & 0x4) == 0))
          {
            showMessage(dialogs[25], 9, 1);
            // The player is moved to cell 626 in the neighboring row until key item bit 2 is held
            // or storyFlags bit 26 is set.
            position = 626;
          } else if ((position == 564) && ((storyFlags & 0x1000000) == 16777216) && ((storyFlags & 0x2000000) == 0))
          {
            showMessage(dialogs[28], -1, 1);
            storyFlags |= 33554432;
            updateMapBits();
          } else if ((position == 599) && ((storyFlags & 0x2000000) == 33554432) && ((storyFlags & 0x8000000) == 0))
          {
            showMessage(dialogs[29], -1, 1);
            storyFlags |= 134217728;
          } else if ((position == 688) && ((storyFlags & 0x400000) == 4194304) && ((storyFlags & 0x4000000) == 0) && ((equipBits & 0x4) == 0))
          {
            showMessage(dialogs[2], 14, 1);
            storyFlags |= 67108864;

            equipBits |= 4;
          }
      break;
    case 6:
      if (position == 212) selectFloor(0); else
        if (position == 740) selectFloor(1); else
          if ((position == 924) && ((questFlags & 0x8) == 0)) {
            showMessage(dialogs[36], 3, 1);
            questFlags |= 8;
          }
          else if ((position == 924) && ((questFlags & 0x8) == 8) && ((questFlags & 0x10) == 16) && ((questFlags & 0x20) == 0))
          {
            if ((equipBits & 0x800000) == 0) {
              String[] strings = new String[3];
              strings[0] = dialogs[37][0];
              strings[1] = dialogs[37][1];
              strings[2] = new StringBuffer().append(itemList[14][0]).append(equipmentItems[4][0]).toString();

              showMessage(strings, 3, 1);

              questFlags |= 32;
              equipBits |= 8388608;
            }

          }
          else if ((position == 315) && ((questFlags & 0x8) == 8)) {
            if ((questFlags & 0x10) == 0) {
              // A fixed fight with monster 6 at full hp and its usual opening phase; rewardVictory
              // sets questFlags bit 4 when it is won here.
              monsterIndex = 6;
              monsterHp = MONSTER_STATS[monsterIndex][0];
              battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

              showMessage(dialogs[38], 6, 3);
            } else if ((equipBits & 0x80000) == 0) {
              String[] strings = new String[1];
              strings[0] = new StringBuffer().append(itemList[14][0]).append(equipmentItems[0][0]).toString();

              showMessage(strings, -1, 1);

              equipBits |= 524288;
            }

          }

      break;
    case 9:
      if (position == 639) selectFloor(0); else
        if (position == 273) selectFloor(1); else
          if ((position == 345) && ((storyFlags & 0x4) == 4))
          {
            if ((storyFlags & 0x8000) == 0) {
              monsterIndex = 9;
              monsterHp = MONSTER_STATS[monsterIndex][0];
              battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

              showMessage(dialogs[16], 10, 3);
            } else if ((questFlags & 0x1) == 0) {
              showMessage(dialogs[35], 10, 1);
              questFlags |= 1;
              equipBits |= 67108864;
              defense = (level + 4);
            }
          }
          else if ((position == 582) && ((storyFlags & 0x10000) == 0))
          {
            if (((storyFlags & 0x4000) == 16384) && ((equipBits & 0x2) == 2)) {
              showMessage(dialogs[10], -1, 1);
              equipBits &= -3;
              storyFlags |= 65536;
            }
            else {
              showMessage(dialogs[45], -1, 1);
              // Without the requirements the player is pushed back to cell 551 in the neighboring
              // row.
              position = 551;
            }
          }
          else if ((position == 376) && ((achievementFlags & 0x10) == 0)) {
            showMessage(dialogs[34], -1, 1);
            achievementFlags |= 16;
          }

      break;
    case 14:
      if (position == 904) selectFloor(5); else
        if (position == 201) {
          storyFlags |= 2097152;
          selectFloor(1);
        }
        else if ((position == 363) && ((storyFlags & 0x80000) == 0)) {
          showMessage(dialogs[21], 9, 1);
          storyFlags |= 524288;
        }
        else if ((position == 574) && ((storyFlags & 0x80000) == 524288) && ((storyFlags & 0x100000) == 0))
        {
          showMessage(dialogs[22], 9, 1);
          storyFlags |= 1048576;
        }
        else if ((position == 602) && ((storyFlags & 0x80000) == 524288) && ((storyFlags & 0x100000) == 1048576) && ((storyFlags & 0x200000) == 0))
        {
          showMessage(dialogs[23], 9, 1);
          // The player is moved on to cell 603, the next column.
          position = 603;
        }

      break;
    case 7:
      if (position == 688) selectFloor(0); else
        if (position == 695) selectFloor(1); else
          if (position == 904) selectFloor(-1);
          else if ((position == 215) && ((achievementFlags & 0x40) == 0)) {
            showMessage(dialogs[32], -1, 1);
            achievementFlags |= 64;
          }
          else if ((position == 280) && ((questFlags & 0x40) == 0)) {
            if ((equipBits & 0x1) == 1) {
              String[] strings = new String[4];
              strings[0] = dialogs[12][0];
              strings[1] = dialogs[12][1];
              strings[2] = dialogs[12][2];
              strings[3] = new StringBuffer().append(itemList[14][0]).append(equipmentItems[6][0]).toString();

              showMessage(strings, -1, 1);

              equipBits |= 33554432;
              questFlags |= 64;
              defense = (level + 3);
            }
            else if ((achievementFlags & 0x4000) == 0) {
              showMessage(dialogs[11], -1, 1);

              achievementFlags |= 16384;
            }

          }
          else if ((position == 680) && ((questFlags & 0x80) == 0)) {
            if ((equipBits & 0x1) == 1) {
              String[] strings = new String[4];
              strings[0] = dialogs[12][0];
              strings[1] = dialogs[12][1];
              strings[2] = dialogs[12][2];
              strings[3] = new StringBuffer().append(itemList[14][0]).append(equipmentItems[9][0]).toString();

              showMessage(strings, -1, 1);

              equipBits |= 268435456;
              questFlags |= 128;
              attack = (level + 3);
            }
            else if ((achievementFlags & 0x8000) == 0) {
              showMessage(dialogs[11], -1, 1);

              achievementFlags |= 32768;
            }
          }
          else
          {
            // Floor 7 switch cells: switch i toggles storyFlags bit i+7 after a yes answer, and
            // updateMapBits then swaps the matching floor 7 row; the number shown after
            // dialogs[5][0] comes from stageArray.
            int[] positions = { 122, 45, 447, 627, 638, 784, 832 };

            int[] stageArray = { 2, 15, 21, 27, 39, 8, 33 };

            int stage = 0;
            int name = -1;

            for (int i = 0; i < positions.length; i++) {
              if (position != positions[i]) continue;
              stage = i + 7;
              name = stageArray[i];
              break;
            }

            // The first arrival asks; the return through handleMessageKey calls this again with
            // the answer in pendingAction.
            if (stage > 0)
              if (pendingAction == -1) {
                String[] strings = new String[3];
                strings[0] = new StringBuffer().append(dialogs[5][0]).append(name).toString();

                strings[1] = dialogs[5][1];
                strings[2] = dialogs[5][2];
                showMessage(strings, -1, 1);
              }
              else {
                if (pendingAction == 0) {
                  if ((storyFlags >> stage & 0x1) == 0)
                    storyFlags |= 1 << stage;
                  else
                    storyFlags &= (1 << stage ^ 0xFFFFFFFF);
                  updateMapBits();
                }

                pendingAction = -1;
              }
          }
      break;
    case 10:
      if (position == 591) selectFloor(0); else
        if (position == 489) selectFloor(1); else
          if ((position == 108) && ((storyFlags & 0x4000000) == 67108864)) {
            if ((questFlags & 0x400) == 0) {
              monsterIndex = 8;
              monsterHp = MONSTER_STATS[monsterIndex][0];
              battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

              showMessage(dialogs[40], monsterIndex, 3);
            } else if ((achievementFlags & 0x10000) == 0) {
              showMessage(dialogs[41], monsterIndex, 1);
              achievementFlags |= 65536;
            }
          }
          break;
    case 11:
      if (position == 611) selectFloor(0); else
        if (position == 215) selectFloor(1); else
          if ((position == 452) && ((storyFlags & 0x8000) == 32768) && ((storyFlags & 0x20000) == 0))
          {
            showMessage(dialogs[19], 9, 1);
            storyFlags |= 131072;
          }

      break;
    case 12:
      if (position == 120) selectFloor(0); else
        if (position == 798) selectFloor(1); else
          if ((position == 440) && ((storyFlags & 0x20000) == 131072) && ((storyFlags & 0x40000) == 0))
          {
            showMessage(dialogs[20], 9, 1);
            storyFlags |= 262144;
          } else if ((position == 838) && ((questFlags & 0x400) == 1024)) {
            if ((questFlags & 0x800) == 0) {
              monsterIndex = 7;
              monsterHp = MONSTER_STATS[monsterIndex][0];
              battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

              showMessage(dialogs[42], monsterIndex, 3);
            } else if ((questFlags & 0x1000) == 0) {
              monsterIndex = 8;
              monsterHp = MONSTER_STATS[monsterIndex][0];
              battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

              showMessage(dialogs[42], monsterIndex, 3);
            } else if ((questFlags & 0x2000) == 0) {
              monsterIndex = 11;
              monsterHp = MONSTER_STATS[monsterIndex][0];
              battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

              showMessage(dialogs[43], 9, 3);
            } else if (((questFlags & 0x2000) == 8192) && ((questFlags & 0x4000) == 0)) {
              showMessage(dialogs[44], 9, 1);
              questFlags |= 16384;
              // Weapon bit 31, the one monster 10 must be fought with, worth level+6.
              equipBits |= -2147483648;
              attack = (level + 6);
            }

          }
          else if ((position == 841) && ((questFlags & 0x4000) == 16384)) selectFloor(3);
        break;
    case 13:
      if (position == 180) {
        selectFloor(0);
        // Stepping on either floor 13 exit restarts the arena count.
        arenaKills = 0;
      } else if (position == 780) {
        selectFloor(1);
        arenaKills = 0;
      } else if ((position == 293) || (position == 603)) {
        if ((achievementFlags & 0x2) == 0) {
          showMessage(dialogs[31], -1, 1);
          achievementFlags |= 2;
        } else if (((questFlags & 0x100) == 256) && ((questFlags & 0x200) == 0)) {
          showMessage(dialogs[39], -1, 1);
          questFlags |= 512;
          equipBits |= 536870912;
          attack = (level + 4);
        }
      }
      break;
    case 15:
      if (position == 883) selectFloor(1); else
        if (position == 108) {
          // The final fight with monster 10; after it rewardVictory calls back here and shows
          // dialogs[46], and the next return shows dialogs[47], whose returnState -4 leads to the
          // ending.
          if ((questFlags & 0x10000) == 0) {
            monsterIndex = 10;
            monsterHp = MONSTER_STATS[monsterIndex][0];
            battleState = (MONSTER_STATS[monsterIndex][1] > level + 1 ? -2 : -1);

            showMessage(dialogs[27], 11, 3);
          } else if ((questFlags & 0x20000) == 0) {
            showMessage(dialogs[46], 11, 1);
            questFlags |= 131072;
          } else {
            showMessage(dialogs[47], 9, -4);
          }
        }
      break;
    case 0:
      if (position == 512) selectFloor(0); else
        if (position == 900) selectFloor(7); else
          if ((position == 541) && ((storyFlags & 0x1) == 0)) {
            showMessage(dialogs[17], 9, 1);

            storyFlags |= 1;
            // 134217736 sets weapon bit 27 and one unit of item 3 (bit 3), hence attack+1.
            equipBits |= 134217736;

            attack += 1;
          } else if ((position == 901) && ((storyFlags & 0x1) == 1) && ((storyFlags & 0x2) == 0)) {
            showMessage(dialogs[18], 9, 1);
            storyFlags |= 2;
            equipBits |= 1;
          } else if ((position == 131) && ((achievementFlags & 0x1) == 0)) {
            showMessage(dialogs[30], -1, 1);
            achievementFlags |= 1;
          }

      break;
    case 4:
      if (position == 861) selectFloor(0); else
        if (position == 36) selectFloor(1); else
          if ((position == 515) && ((storyFlags & 0x10000000) == 0)) {
            if ((equipBits & 0x1) == 1) {
              String[] strings = new String[4];
              strings[0] = dialogs[12][0];
              strings[1] = dialogs[12][1];
              strings[2] = dialogs[12][2];
              strings[3] = new StringBuffer().append(itemList[14][0]).append(equipmentItems[1][0]).toString();

              showMessage(strings, -1, 1);

              storyFlags |= 268435456;
              questFlags |= 1;
              equipBits |= 1048576;
            }
            else if ((achievementFlags & 0x100) == 0) {
              showMessage(dialogs[11], -1, 1);

              achievementFlags |= 256;
            }
          }

      break;
    case 8:
      if (position == 315) selectFloor(0); else
        if (position == 711) selectFloor(1); else
          if ((position == 542) && ((storyFlags & 0x4000) == 0) && ((equipBits & 0x2) == 0)) {
            showMessage(dialogs[3], 15, 1);
            storyFlags |= 16384;
            equipBits |= 2;
          }
      break;
    }
  }

  /**
   * Background loop: while unpaused it advances the intro (3 pixels per 200 ms) or the ending
   * (text by 3 and portraits by 7 pixels per 300 ms) and repaints, returning to the title once
   * everything has scrolled past; while paused it sleeps a second per pass.
   */
  public void run()
  {
    while (true) {
      if (!paused) {
        switch (screenState)
        {
        case STATE_INTRO:
          textY -= 3;
          // The intro ends when its last line, at 16 pixels per line, is above the view; e.g. 10
          // lines end once textY is below -160.
          if (textY < -(lines.length * 16))
            runSystemAction(4);
          try
          {
            Thread.sleep(200L);
          } catch (Exception e) {
          }
          break;
        case STATE_ENDING:
          textY -= 3;
          pendingAction -= 7;

          // The ending waits for both the text, 15 pixels per line with 60 to spare, and the last
          // portrait, 700 pixels below the first, to pass the top.
          if ((textY < -(lines.length * 15) + 60) && (pendingAction < -700)) {
            runSystemAction(4);
          }
          try
          {
            Thread.sleep(300L);
          } catch (Exception e) {
          }
          break;
        }

        repaint();
      }
      else try {
          Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }
  }

  public final void pauseThread()
  {
    paused = true;
  }

  public final void resumeThread()
  {
    paused = false;
  }

  /**
   * Writes one record: hp and exp packed in one int, facing, floor and position in another, the
   * four flag ints, then the 16 by 31 visitedBits, 502 ints or 2008 bytes. An existing first
   * record is overwritten, else one is added; errors are swallowed.
   */
  private final void saveGame()
  {
    RecordStore store = null;

    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(520);

      DataOutputStream dos = new DataOutputStream(bos);

      // exp is at most 65535, and hp must stay below 256 for the 8-bit mask in loadGame; position
      // fits 16 bits and floor and facing 8 bits each.
      dos.writeInt(hp << 16 | exp);
      dos.writeInt(facing << 24 | floor << 16 | position);

      dos.writeInt(storyFlags);
      dos.writeInt(questFlags);
      dos.writeInt(achievementFlags);
      dos.writeInt(equipBits);

      for (int i = 0; i < 16; i++) {
        for (int j = 0; j < 31; j++) {
          dos.writeInt(visitedBits[i][j]);
        }
      }

      dos.flush();
      dos.close();

      byte[] raw = bos.toByteArray();

      store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

      // Only the first record enumerated is kept up to date.
      if (store.getNumRecords() > 0) {
        RecordEnumeration enu = store.enumerateRecords(null, null, false);
        int recId = 0;
        if (enu.hasNextElement()) recId = enu.nextRecordId();

        store.setRecord(recId, raw, 0, raw.length);
      } else {
        store.addRecord(raw, 0, raw.length);
      }
    }
    catch (Exception e)
    {
    } finally {
      if (store != null)
        try {
          store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
  }

  /**
   * Reads the record written by saveGame and rebuilds what it leaves out: level and maxHp from
   * exp, attack and defense from the best weapon and shield bits, the map rows and the encounter
   * rate. Any failure, including a missing store or an empty one, is passed on to the caller.
   */
  private final void loadGame()
    throws Exception
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);

      RecordEnumeration enu = store.enumerateRecords(null, null, false);

      byte[] raw = null;

      if (enu.hasNextElement()) {
        raw = enu.nextRecord();
      }

      if (raw == null) throw new Exception();

      ByteArrayInputStream bis = new ByteArrayInputStream(raw);

      DataInputStream dis = new DataInputStream(bis);

      int v = dis.readInt();

      hp = (v >> 16 & 0xFF);
      exp = (v & 0xFFFF);

      // level is the index of the first threshold exp is still below, e.g. exp 350 gives level 2
      // (300 <= 350 < 600) and maxHp 20+2+2 = 24, or 8 for exp pinned at 65535. hp is restored as
      // saved, not refilled
      level = 8;
      for (int i = 0; i < EXP_THRESHOLDS.length; i++) {
        if (exp < EXP_THRESHOLDS[i]) {
          level = i;

          break;
        }
      }

      maxHp = 20;

      for (int i = 0; i < level; i++) maxHp += HP_GAIN_PER_LEVEL[i];

      attack = (level + 1);
      defense = (level + 1);

      int pos = dis.readInt();

      facing = (pos >> 24 & 0xFF);
      floor = (pos >> 16 & 0xFF);
      position = (pos & 0xFFFF);

      storyFlags = dis.readInt();
      questFlags = dis.readInt();
      achievementFlags = dis.readInt();
      equipBits = dis.readInt();

      // weapon bits 27..31 add 1..5 and shield bits 24..26 add 1..3 on top of level+1. A weapon at
      // bit 30 gives level+5, the value the floor 5 event sets when it grants that bit. Only the
      // highest weapon and the highest shield count, as in the events
      for (int i = 31; i > 26; i--) {
        if ((equipBits >> i & 0x1) == 1) {
          attack += (i - 26);
          break;
        }
      }
      for (int i = 26; i > 23; i--) {
        if ((equipBits >> i & 0x1) == 1) {
          defense += (i - 23);
          break;
        }
      }
      for (int i = 0; i < 16; i++) {
        for (int j = 0; j < 31; j++) {
          visitedBits[i][j] = dis.readInt();
        }

      }

      // the rows that follow story bits start again from the map file, and the encounter rate
      // follows the floor
      loadMap();
      updateMapBits();
      updateEncounterRate();

      dis.close();
    }
    catch (Exception e)
    {
      throw e;
    } finally {
      if (store != null)
        try {
          store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
  }
}
