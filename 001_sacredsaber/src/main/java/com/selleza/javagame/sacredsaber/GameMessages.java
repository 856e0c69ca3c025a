package com.selleza.javagame.sacredsaber;

/**
 * Display text only. The arrays are final references, but any class can still reassign their
 * elements. In equipmentItems each row is a name and a description, and the weapon rows at indices
 * 8 to 12 read ATT+1 to ATT+5. itemList mixes seven name and description pairs with message rows
 * of one to three entries, so a second element exists only in some rows.
 */
public final class GameMessages {

    // Combat messages
    public static final String[] enemyFoundText = { "Enemy found!" };
    public static final String[] attackText = { "Attack!" };
    public static final String[] blockText = { "Block!" };
    public static final String[] attackFailedText = { "Attack failed!" };
    public static final String[] blockSucceededText = { "Block succeeded!" };
    /**
     * Two separate entries, unlike the single strings with '|' nearby, so callers pick each part
     * by index.
     */
    public static final String[] attackSucceededText = { "Attack succeeded!",
            "Enemy HP-" };
    public static final String lethalAttackText = "Lethal Attack!!";
    public static final String lethalStrikeText = "Lethal Strike!!";
    public static final String[] blockFailedText = { "Block failed.", "HP-" };
    /**
     * One element whose text contains '|', not two elements.
     */
    public static final String[] fightEndText = { "Fight end!|EXP Up+" };

    // Experience messages
    public static final String[] levelUpText = { "LEVEL UP!!|ATT+1|DEF+1|HP+" };

    // Escape messages
    public static final String[][] escapeText = {
            { "Escape!!" },
            { "Escape failed." }
    };
    // Main menu labels
    public static final String[][] mainMenuItems = {
            { "Status", "Equip", "Item", "Exit" },
            { "Use", "Drop", "Exit" },
            { "Use", "Close" }
    };

    // Equipment items
    public static final String[][] equipmentItems = {
            { "Right Arm of Gold", "Right Arm DEF+2" },
            { "Helmet of Gold", "Head DEF+2" },
            { "Gold Plate", "Breast DEF+2" },
            { "Gold Greaves", "Legs DEF+2" },
            { "Left Arm of Gold", "Left Arm DEF+2" },
            { "Shield", "DEF+1" },
            { "Steel Shield", "DEF+2" },
            { "Shield of Heracles", "DEF+3" },
            { "Dagger", "ATT+1" },
            { "Sword", "ATT+2" },
            { "Golded Blade", "ATT+3" },
            { "Sword of Fire", "ATT+4" },
            { "Sacred Saber", "ATT+5" }
    };
    // Item definitions
    public static final String[][] itemList = {
            { "Amulet", "Unknown" },
            { "G Pearl", "Unknown" },
            { "Red Crys", "Unknown" },
            { "S Potion", "HP +5" },
            { "L Potion", "HP +10" },
            { "Holy Water", "Paralyze Enemy" },
            { "Sacred Zap", "Magic Attack" },
            { "Empty!" },
            { "Use", "Drop", "Exit" },
            { "Unable to drop" },
            { "Dropped." },
            { "Unable to use." },
            { "OK", "Failed" },
            { "Enemy paralyzed" },
            { "Got ", "Full!" }
    };
    // Game pause menu
    public static final String[] pauseMenuItems = {
            "Continue", "View", "Save", "Load", "Help", "End Game"
    };

    // Generic labels
    public static final String exitLabel = "Exit";
    public static final String saveLabel = "Save";
    public static final String loadLabel = "Load";
    public static final String helpLabel = "Help";
    public static final String okLabel = "OK";
    public static final String[] newGameMenuItems = { "New game", "Load", "Help" };
    public static final String noSaveText = "No game saved";
    public static final String savedText = "Game saved.";
    /**
     * These are null, not empty, so indexing them throws NullPointerException.
     */
    public static final String[][] placeholderTable = null;
    public static final String[][] placeholderItems = null;
    public static final String[] placeholderLabels = null;
}
