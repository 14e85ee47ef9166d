/*
 * Drives a group of menu and selection screens on a fixed 176x204 canvas, each as a per-frame
 * update that both paints and reads keys. Each screen method draws through the shared paint
 * helpers, tests key masks with isKeyDown, and moves on by calling setScreen or writing
 * screenState. The screens share static state: the saveData byte array holds settings and
 * progress, strings is both text table and app-property store, and redraw, cursor and the sprite
 * and image slots are loaded lazily. The selection screen walks seven categories whose
 * availability comes from app properties, so loadAppProperties must run before checkAvailability
 * and the category helpers.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    static int counter;
    static String[] strings;
    public static GloftSTFO midlet;
    public static boolean paused;
    // other form: public static long frameCount; (GameCanvas.10.java)
    public static int frameCount;
    static int fontHeight;
    /**
     * Index into strings of the title shown on the menu backdrop; -1 shows no title.
     */
    public static int drawMode;
    /**
     * Sprite table indexed by fixed slots: 10 header art, 11 and 12 menu art, 21 menu cursor, 24
     * portraits.
     */
    // other form: public static SpriteSheet[] sprites; (GameCanvas.7.java, GameCanvas.10.java)
    public static Sprite[] sprites;

	/**
	 * Selects which screen is shown; loadAssets sets it to 1 when loading ends and updateSplash
	 * sets it to 29.
	 */
    /**
     * Selects which screen's update routine runs; setScreen assigns it per menu id.
     */
    /**
     * Screen mode selector; the values written here are 3, 5, 8, 10, 17, 25, 26 and 31, and
     * paintPanel shows the hint icon only in mode 3.
     */
    /**
     * The loaders here test for 4 and 5: 4 reads appearance values and builds buttons and shirt
     * images, 5 allows the saved replacement second team.
     */
    /**
     * Screen number; besides setScreen calls, some handlers write 5 or 17 here directly to switch
     * screens without going through setScreen.
     */
    public static int screenState = 0;
    static int levelIndex2;
    // other form: public static int pendingAction = -1; (GameCanvas.10.java)
    static int pendingAction;
    public static int loadedLevel = -1;

    /**
     * Zero while the banner waits for input; confirming sets it to 1, and it then counts up once
     * per frame until the action fires.
     */
    static int introStep;

    /**
     * Win-condition index into difficultyTimes; 0 to 3 pick a time limit and 4 and up pick a
     * count.
     */
    /**
     * Values up to 3 run a timed match counted down in gameStartTime; larger values play until a
     * team reaches maxHits goals.
     */
    public static int difficulty2;

    public static int scrollX;
    public static int mapTop;
    public static int pressedKeys;
    public static int keyReleased;
    public static int hitCount;

    public static int keyMask;
    // Time counters
    public static long startTime;
    public static long frameTime;
    public static int bonusPoints;

    public static int prayTarget;

    public static Graphics graphics;
    public static Display display = null;
    public static boolean debugFlag = false;
    static int fadeTimer;

    public static boolean busyFlag = false;

    /**
     * resetGame sets 218 and 30, then loadLevel2 overwrites both from the level record.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Added to cameraX and cameraY when paintPanel repaints the field view.
     */
    static int cameraOffsetX;
    static int cameraOffsetY;

    static String pendingText = null;
    static boolean cancelled;

    public static int levelRow;
    public static int levelCol;
    /**
     * Reset to 0 when menu action 7 starts a run.
     */
    public static int levelIndex;

    public static Random random = new Random();

    public static final int[] characterMask = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};

    // other form: static Actor[] bullets; (GameCanvas.2.java)
    static RandomUtil[] bullets;

    /**
     * In updateSlotSelect this is 0 while currentCard is being picked and 1 while selectedItem is
     * being picked.
     */
    static int resultRank;

    /**
     * Sprite frame bases for option-list icons: category 3 entries use frames maxRows+i, category
     * 4 entries use altImageBase+i, and the fourth entry of either uses frame rowImageExtra.
     */
    public static int maxRows = 4;
    public static int rowImageExtra = 10;
    public static int altImageBase = 7;

    /**
     * Frame of sprite 24 painted as the grid background; it is 1 when the grid shows ids 40 and up
     * and 0 for ids below 40.
     */
    static int bonusCount;

    /**
     * Forces a full repaint of the current screen on its next frame; the update methods clear it
     * once they have painted.
     */
    /**
     * When true the next paint rebuilds the whole screen; when false only the cursor strip or the
     * hint icon is repainted.
     */
    /**
     * Set when a screen must repaint its static parts; the screen that paints them clears it.
     */
    public static boolean redraw = true;
    public static boolean cursorMoved;

    // Goals needed to win when the match is not timed
    public static int maxHits = 5;
    public static boolean cacheEnabled = true;
    static boolean flashing;
    /**
     * Current category on the selection screen, always kept in 0..6 by moveRow.
     */
    static int hudPhase = 0;
    static int bonusCount2 = 0;
    /**
     * Number of available entries in category 3; bonusCount2 holds the same count for category 4,
     * both filled by checkAvailability.
     */
    static int countA = 0;
    /**
     * True while the selection screen is showing its confirmation step; a second confirm then
     * commits the selection.
     */
    static boolean hasInput = false;
    static int gameTimer = 0;
    /**
     * Entry index 0..3 within category 3 or 4.
     */
    static int subIndex = 0;
    public static int difficulty3;

    /**
     * Second card of a match; 0 means the player's own name and portrait in the header.
     */
    // Resource slot of the second team
    static int selectedItem;
    /**
     * First card of a match; 0 likewise shows the player, otherwise the header uses entry
     * currentCard - 1.
     */
    // Resource slot of the first team
    static int currentCard;
    static boolean soundOn = false;

    static Image[] images;

    /**
     * Receives the chosen time limit in milliseconds, not a clock reading.
     */
    // Remaining match time in milliseconds
    public static long gameStartTime;

    /**
     * Nine colors used as a banded gradient by drawBackground, this set for category 5 and
     * frameStarts for all others.
     */
    static final int[] frameOffsets = {
        0x1316, 0x282C, 0x3C42, 0x5056,
        0x5D62, 0x6D75, 0x7C83, 0x8793, 0x93A0
    };
    static final int[] frameStarts = {
        0x11, 0x2D,0x49,0x66,0x84,0x9F,0xBA,0xD5,0xE8
    };
	// entries 0-3 go to gameStartTime, the rest to maxHits
    // win conditions 0-3 are time limits in ms, the rest are counts
    /**
     * Only entries 4 to 7 are read by updateCheatCode, and only when difficulty2 is above 3; in
     * that case they are cast to short and stored in defaultSlots.
     */
    /**
     * Indexed by saveData[7]: indices 0..3 become gameStartTime, while 4..7 set maxHits to 3, 5,
     * 10 or 15.
     */
    public static final int[] difficultyTimes = { 180000, 300000, 420000, 600000, 3, 5, 10, 15 };

    /**
     * Per-slot base values sit at 82 + slot * 13 + column, 13 bytes per slot. Slot 2's column 10,
     * for example, is index 82 + 26 + 10 = 118.
     */
    /**
     * Byte 81 summarizes body choices across all slots; bytes 8, 11 and 14 start per-mode flag
     * arrays indexed by slot; byte 20 is the league stage changed by drawResultPanel.
     */
    /**
     * Settings bytes: 0 to 3 mirror option items 34, 31, 32 and 33, 5 selects the match mode, 6
     * enables the help icon and 17 hides the first row of menu 41.
     */
    static byte[] saveData;
    /**
     * One 13-byte row per slot. updateOptionsMenu keeps the slot's spare points at index 11;
     * updateNewGame rebuilds it as a 10-row table.
     */
    public static byte[][] levelData2;

    /**
     * Pause-style layout: items are stacked 13 px apart from a centred top, row 2 is reserved and
     * skipped, and the HUD stays inactive.
     */
    public static boolean compactMode;
    public static boolean editMode = false;
    // other form: public static int countdown = 80; (GameCanvas.10.java)
    public static int countdown;
    static int textWidth;
  /**
   * Only entry 0 is used here, giving a 21-pixel-high cleared strip in drawHeaderLabels.
   */
    /**
     * Only entry 0 is read here, as the line height that drawCreditsScroll uses for its text.
     */
    /**
     * Indexed by font number, which is bits 12 to 15 of the drawText flags. Each entry is that
     * font's line height in pixels, so font 0 lines are 14 pixels apart.
     */
    /**
     * Only columnCounts[0] and columnCounts[2] are read here, as vertical offsets and row-height
     * terms for text layout.
     */
    public static final int[] columnCounts = {14, 11, 11};

    public static boolean compact = false;
    /**
     * Row of the selected item within the current menu; handleMenuInput keeps it in 0 to count - 1
     * by taking every step modulo the item count.
     */
    public static int cursor;
    static int cursorHeight;
    /**
     * Top of the cursor strip (item y minus 2) with cursorHeight 17, used by paintPanel to clear
     * just that band.
     */
    static int cursorY2;

    /**
     * Row selected on the level menu: 0 and 1 are the two settings, 2 is the level preset.
     */
    public static int cursorIndex;

    /**
     * The banner text and its action depend on levelIndex2. In compact mode the field is redrawn
     * under the banner once per redraw; otherwise the plain panel is used. Confirming with
     * levelIndex2 0 or 2 does not act at once: it sets introStep, shows strings[136] for a couple
     * of frames, and only then initialises and switches screen.
     */
    private static void updateMainMenu(){
        if (!compactMode) {
            paintPanel(compactMode);
            drawText(strings[131], 88, 87, 16);
            drawSoftKeys(true, 68, 71);
        } else {
            if (redraw) {
                redraw = false;
                drawRect(0, -1, 0, 0, 176, 204);
                updateView(cameraX + cameraOffsetX, cameraY + cameraOffsetY);

                drawField(false);
                if (introStep == 0) {
                    drawRect(0xC93500, -1, 0, 77, 176, 44);
                    drawSoftKeys(true, 68, 71);
                }

            }
            // Banner text index: levelIndex2 0 uses 130, 1 uses 131, 3 uses 216 and any other
            // value 132.
            int i;
            if (levelIndex2 == 0) {
                i = 130;
            } else if (levelIndex2 == 1) {
                i = 131;

            } else if (levelIndex2 == 3) {
                i = 216;

            } else {
                i = 132;
            }
            if (introStep == 0) {
                drawText(strings[i], 88, 87, 16);
            }
        }
        if (introStep != 0) {
            drawRect(0, -1, 0, 92, 176, 32);
            drawText(strings[136], 88, 102, 17);
            // Post-increment compares the old value, so the action runs on the frame where
            // introStep is already 2, the second frame after confirming; introStep then keeps
            // counting and never matches 2 again.
            if (introStep++ == 2) {
                if (levelIndex2 == 0) {
                    initResources();
                    setScreen(19, 0);
                    fadeTimer = 5;
                    fadeTimer = 8;
                } else if (levelIndex2 == 2) {
                    compactMode = false;
                    pendingAction = -1;
                    saveData[20] = 1;
                    initLevelData();
                    initResources();
                    setScreen(71, 0);
                }
            }
        }
        // Confirm branch; levelIndex2 1 only clears paused, and values above 2 leave compact mode
        // through screenState 5.
        if (isKeyDown(2105360)) {
            if (levelIndex2 == 0) {
                introStep = 1;
                redraw = true;
                drawRect(0, -1, 0, 92, 176, 32);
                drawText(strings[136], 88, 102, 17);
            } else if (levelIndex2 == 1) {
                paused = false;
            } else if (levelIndex2 == 2) {
                introStep = 1;
                redraw = true;
            } else {
                screenState = 5;
                compactMode = false;
            }
        } else if (isKeyDown(1048576)) {
            if (!compactMode) {
                setScreen(19, 0);
            } else if (levelIndex2 == 2) {
                screenState = 5;
                compactMode = false;
                editMode = true;
                if (loadedLevel >= 0) {
                    queuePendingKey(loadedLevel);
                    loadedLevel = -1;
                }
            } else if (levelIndex2 == 3) {
                screenState = 5;
                compactMode = false;
                bullets[1].setAnimation(0, bullets[1].cWidth);
                countdown = 2;
                cancelled = true;
            } else {
                setScreen(35, 0);
                redraw = true;
            }
        }
    }


    /**
     * Shows a two-entry menu; the second entry, and cursor movement, exist only when saveData[17]
     * is nonzero, so otherwise cursor stays 0. The first entry goes to screen 74 or 71 depending
     * on saveData[20].
     */
    private static void updateOptions(){
        paintPanel(false);
        paintMenu(0);
        redraw = false;
        if (isKeyDown(2105360)) {
            if (cursor == 1 && saveData[17] != 0) {
                setScreen(44, 0);
            } else if (cursor == 0) {
                if (saveData[20] == 0) {
                    setScreen(74, 0);
                } else {
                    setScreen(71, 0);
                }
            } else {
                // Any other confirmed entry restores default settings, reloads the save record and
                // stats, then opens screen 46 with argument 1.
                setScreen(46, 1);
                initSaveDefaults();
                loadSaveRecord(true);
                saveOrRestoreStats(-1);
            }
        }
        if (isKeyDown(1048576)) {
            setScreen(19, 0);
        }

        if (isKeyDown(1025) && saveData[17] != 0) {
            // Adding 2 before subtracting keeps the value non-negative: cursor 0 becomes (0+1)%2 =
            // 1.
            cursor = (cursor + 2 - 1) % 2;
            cursorMoved = true;
        }
        if (isKeyDown(65538) && saveData[17] != 0) {
            cursor = (cursor + 1) % 2;
            cursorMoved = true;
        }
    }

    /**
     * Confirm resets settings to defaults and reloads before opening screen 46, the same sequence
     * updateOptions uses; back returns to screen 41.
     */
    private static void updateAbout(){
        paintPanel(false);
        if (redraw) {
            drawText(strings[97], 88, 91, -1342177008);
            drawSoftKeys(true, 68, 71);
            redraw = false;
        }
        if (isKeyDown(2105360)) {
            initSaveDefaults();
            loadSaveRecord(true);
            saveOrRestoreStats(-1);
            setScreen(46, 1);
        } else if (isKeyDown(1048576)) {
            setScreen(41, 0);
        }
    }

    /**
     * Three-entry list drawn every frame at y 70, 90 and 110; the selected entry gets style 0x201
     * and an animated marker from sprite 21 at x 35. Confirming stores the index in saveData[18]
     * and saves.
     */
    private static void updateLevelSelect2(){
        paintPanel(false);
        if (redraw) {
            drawSoftKeys(true, 69, 70);
            drawText(strings[198], 88, 50, 0x10);
            redraw = false;
            cursorY2 = 63;
            cursorHeight = 80;
        }
        cursorMoved = false;
        int i = 0;
        int i1;
        while ( i<3) {
            i1 = 0;
            if (cursor == i) {
                i1 = 0x201;
            }
            drawText(strings[55+i], 50, 50+(i+1)* 20, i1);
            if (cursor == i) {
                drawSpriteFrame(21, 0, frameTime, 35, 50+( i + 1) * 20, 0, -1);
            }
            i++;
        }
        if (isKeyDown(2105360)) {
            saveData[18] = (byte) cursor;
            setScreen(47, 0);
            loadSaveRecord(true);
        }
        if (isKeyDown(1048576)) {
            setScreen(19, 0);
        }

        if (isKeyDown(1025)) {
            // Wrap-around up: cursor 0 becomes (0+3-1)%3 = 2.
            cursor = (cursor + 3 - 1) % 3;
            cursorMoved = true;
        }
        if (isKeyDown(65538)) {
            cursor = (cursor + 1) % 3;
            cursorMoved = true;
        }
    }

    /**
     * Lets the player pick two settings (saveData[7] over 8 values, saveData[0] over 3) and a
     * level preset out of ten before starting.
     */
    private static void updateLevelMenu(){
        int i = 69;
        fontHeight = 77;
        paintPanel(false);
        // Sprite 25 is built on first entry and the method returns that frame, so nothing else is
        // drawn or handled until the next call.
        if (sprites[25] == null) {
            loadAssets(136);
            sprites[25] = new Sprite(loadUnitPositions(openResource(strings[32]), 0), 0);
            sprites[25].setFrame(0, 0, -1, -1, false);
            sprites[25].setFrame(1, 0, 0, -1, false);
            sprites[25].setFrame(2, 0, 0, -1, false);
            sprites[25].setFrame(3, 1, 1, -1, false);
            sprites[25].setFrame(4, 1, 1, -1, false);
            sprites[25].setFrame(5, 2, 2, -1, false);
            sprites[25].setFrame(6, 2, 2, -1, true);
            resetCursor();
            fadeTimer = 1;
            return;
        }
        if (cursorIndex == 2) {
            drawRect(0, -1, 0, 110, 176, 65);
        } else {
            drawRect(0, -1, 43, 131, 91, 43);
            drawSpriteFrame(21, 0, frameTime, 10, 40+(cursorIndex * 40), 0, -1);
            sprites[12].drawFrame(graphics, 2, 157, 40+(cursorIndex * 40) + columnCounts[0] + 2, 0, 0, 0, 0, -1);
        }
        drawText(strings[160], 25, 40, 0);
        drawText(strings[89], 25, 80,0);
        // The highlighted row passes style 33 instead of 32; for the arrow position the code reads
        // textWidth.
        drawText(strings[58+saveData[7]], 155, 40 + columnCounts[0] + 3, 32+(cursorIndex == 0 ? 1 : 0));
        if (cursorIndex == 0) {
            sprites[12].drawFrame(graphics, 1, 155 - textWidth - 3, 40+(cursorIndex * 40) + columnCounts[0] + 2, 0, 0, 0, 0, -1);
        }
        drawText(strings[55+saveData[0]], 155, 80 + columnCounts[0] + 3, 32+(cursorIndex == 1 ? 1 : 0));
        if (cursorIndex == 1) {
            sprites[12].drawFrame(graphics, 1, 155 - textWidth - 3, 40+(cursorIndex * 40) + columnCounts[0] + 2, 0, 0, 0, 0, -1);
        }
        // The "|1" or "|0" marker inserted into the text differs only by whether the preset row is
        // selected.
        String s = cursorIndex == 2 ? "|1" : "|0";
        drawText(strings[312] + s + strings[313 + levelIndex], 88, 115, 0x10);
        // The sprite is drawn with frame levelRow; when levelCol is nonzero the extra argument is
        // levelRow*2+levelCol, otherwise 0.
        sprites[25].drawFrame(graphics, levelRow, 88, 134,0, 0, 0, levelCol == 0 ? 0 : (levelRow * 2) + levelCol, -1);
        if (cursorIndex == 2) {
            sprites[12].drawFrame(graphics, 1, 38, 145, 0, 0, 0, 0, -1);
            sprites[12].drawFrame(graphics, 2, 138, 145, 0, 0, 0, 0, -1);
        }

        // locked preset: show the lock and disable the confirm key
        if (levelCol == 1 && saveData[64] < 11 && (saveData[64] == 0 || ((saveData[64] < 6 && levelRow < 2) || (saveData[64] < 11 && levelRow == 0)))) {
            drawSpriteFrame(12, 3, 0L, 88, 134, 0, -1);
            drawText(strings[134], 88, 145, 18);
            i = -1;
        }
        // i doubles as the left soft-key label and as the lock flag; -1 means locked, so both
        // start paths are ignored.
        if (i != -1 && (isKeyDown(2097152) || (isKeyDown(8208) && cursorIndex == 2))) {
            difficulty2 = saveData[7];
            // Difficulty values 0..3 set a start time, 4..7 set a hit limit, from the same
            // difficultyTimes table.
            if (difficulty2 <= 3) {
                gameStartTime = difficultyTimes[difficulty2];
            } else {
                maxHits = difficultyTimes[difficulty2];
            }
            setScreen(86, 0);
            difficulty3 = saveData[0];
            loadSaveRecord(true);
        } else if (isKeyDown(8208)) {
            if (cursorIndex < 2) {
                cursorIndex++;
            }
        } else if (isKeyDown(1048576)) {
            // Back frees sprite 25 so the next visit rebuilds it, and steps currentCard and
            // selectedItem back by one, wrapping 0 to 50.
            releaseSprite(25);
            screenState = 17;
            resultRank = 0;
            currentCard = currentCard == 0 ? 50 : currentCard - 1;
            selectedItem = selectedItem == 0 ? 50 : selectedItem - 1;

            // bonusCount becomes 1 only when the stepped-back currentCard is 40 or more.
            bonusCount = currentCard >= 40 ? 1 : 0;
        } else if (isKeyDown(1025)) {
            cursorIndex = (cursorIndex + 3 - 1) % 3;
        } else if (isKeyDown(65538)) {
            cursorIndex = (cursorIndex + 1) % 3;
        } else if (isKeyDown(4100)) {
            if (cursorIndex == 2) {
                // Presets wrap over ten entries; levelIndex 0 steps back to 9, and row and column
                // are read again from Unit.levelPresets.
                levelIndex = (levelIndex + 10 - 1) % 10;
                levelRow = Unit.levelPresets[levelIndex][0];
                levelCol = Unit.levelPresets[levelIndex][1];
            } else if (cursorIndex == 0) {
                // Byte arithmetic wraps over 8 values: 0 becomes (0+8-1)%8 = 7.
                saveData[7] = (byte)((((saveData[7] + 8) - 1) % 8));
            } else if (cursorIndex == 1) {
                saveData[0] = (byte)((((saveData[0] + 3) - 1) % 3));
            }
        } else if (isKeyDown(16392)) {
            if (cursorIndex == 2) {
                levelIndex = (levelIndex + 1) % 10;
                levelRow = Unit.levelPresets[levelIndex][0];
                levelCol = Unit.levelPresets[levelIndex][1];
            } else if (cursorIndex == 0) {
                saveData[7] = (byte)((saveData[7] + 1) % 8);
            } else if (cursorIndex == 1) {
                saveData[0] = (byte)((saveData[0] + 1) % 3);
            }
        }
        drawSoftKeys(true, i, 70);
    }

    /**
     * Replaces strings[578..591], which start as property keys, with the MIDlet's app-property
     * values; absent properties become null. Must run before any category lookup below.
     */
    private static void loadAppProperties(){
        soundOn=false;
        for (int i=578;i<=591;i++)
        {
            strings[i]=((MIDlet)midlet).getAppProperty(strings[i]);
        }
    }

    /**
     * Counts available entries per category, sets soundOn and flashing, and returns false when no
     * category is available. Example: two entries in category 3, none in 4, category 0 available,
     * 5 and 6 off gives 1 + 1 = 2, so flashing is true.
     */
    private static boolean checkAvailability() {
        int i1 = 0;
        // soundOn can become true only when the property in slot 582 is exactly "1" and
        // saveData[3] is 1.
        if (strings[582] != null && strings[582].compareTo("1") == 0) {
            soundOn = saveData[3]==1;
        }
        countA = 0;
        bonusCount2=0;
        int i=0;
        while (i<=3) {
            if (!isOptionOff(3, i)) {
                countA++;
            }
            if (!isOptionOff(4, i)) {
                bonusCount2++;
            }
            i++;
        }
        if (countA > 0) {
            i1++;
        }
        if (bonusCount2 > 0) {
            i1++;
        }
        int i2 = 0;
        // Categories 0..2 each count once if available.
        for (int i3 = 0; i3 < 3; i3++) {
            if (!isOptionOff(i3, 0)) {
                i2++;
            }
        }
        int i4 = i1 + i2;
        if (!isOptionOff(5, 0)) {
            i4++;
        }
        if (!isOptionOff(6, 0)) {
            i4++;
        }
        // flashing means more than one category can be reached, which enables left/right paging
        // and the side arrows.
        flashing = i4 > 1 ? true : false;
        if (i4 == 0) {
            return false;
        }
        return true;
    }

    private static void openMenu() {
        releaseSprite(32);
    }

    // maps an option category and entry to its app-property slot
    private static String getLocalizedString(int i1, int i2) {
        // Category 3 uses slots 584..587 and 4 uses 588..591, indexed by entry; 0..2 map to
        // 578..580; 5 and 6 use single slots 583 and 581.
        if (i1 == 3) {
            i1 = 584 + i2;
        } else if (i1 == 4) {
            i1 = 588 + i2;
        } else if (i1 < 3) {
            i1 += 578;
        } else if (i1 == 5) {
            i1 = 583;
        } else if (i1 == 6) {
            i1 = 581;
        }

        // A value shorter than six characters other than "DEL" is erased from the table, so later
        // lookups of that slot also return null.
        if ( strings[i1] != null && strings[i1].length() < 6 && strings[i1].compareTo("DEL") != 0) {
            strings[i1] = null;
        }
        return strings[i1];
    }

    /**
     * Categories 0..2 and 6 count as off only when their value is "DEL"; a missing value leaves
     * them on. Other categories are off when missing or "DEL".
     */
    private static boolean isOptionOff(int i1, int i2) {
        String s = getLocalizedString(i1, i2);
        boolean z1 = false;
        if (s != null) {
            z1 = s.compareTo("DEL") == 0;
        }
        if (i1 < 3 || i1 == 6) {
            return z1;
        }
        if (s == null || z1) {
            return true;
        }
        return false;
    }

    /**
     * An entry can be selected only when its value exists and is neither "DEL" nor "no".
     */
    private static boolean hasOptionValue(int i1, int i2) {
        String s;
        if ((s = getLocalizedString(i1, i2)) != null && s.compareTo("DEL") != 0 && s.compareTo("no") != 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles keys for the selection screen; paging is allowed only when more than one category
     * exists and no confirmation is pending.
     */
    private static void updateSelection() {
        if (isKeyDown(4100) && flashing && !hasInput) {
            gameTimer = -1;
            moveRow(gameTimer);
            return;
        }
        if (isKeyDown(16392) && flashing && !hasInput) {
            gameTimer = 1;
            moveRow(gameTimer);
            return;
        }
        if (isKeyDown(2105360)) {
            boolean z1 = false;
            // Categories 3 and 4 check the highlighted entry; all others check entry 0.
            if (hudPhase >= 3 && hudPhase != 5 && hudPhase != 6) {
                z1 = hasOptionValue(hudPhase, subIndex);
            } else {
                z1 = hasOptionValue(hudPhase, 0);
            }
            // First confirm only enters the confirmation step; the second commits.
            if (z1) {
                if (!hasInput) {
                    hasInput = true;
                } else {
                    commitSelection();
                }
            }
            resetCursor();
            return;
        } else if (isKeyDown(1025) && (hudPhase == 3 || hudPhase == 4)) {
            moveSub(-1);
            return;
        } else if (isKeyDown(65538) && (hudPhase == 3 || hudPhase == 4)) {
            moveSub(1);
            return;
        }
        // Back either leaves the screen, freeing sprite 32 and queuing key 0, or just cancels a
        // pending confirmation.
        if (isKeyDown(1048576)) {
            if (!hasInput) {
                openMenu();
                setScreen(19, 0);
                queuePendingKey(0);
            } else {
                hasInput = false;
            }
            resetCursor();
        }
    }

    /**
     * Records the chosen property value in pendingText and raises busyFlag; no screen change
     * happens here.
     */
    private static void commitSelection() {
        try {
            pendingText=getLocalizedString(hudPhase, subIndex);
            busyFlag=true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps hudPhase by direction modulo 7, repeating while the landed category is unavailable.
     * Example: from 0 with -1, (7+0-1)%7 = 6; if category 6 is off it continues to 5.
     */
    private static void moveRow(int direction) {
        do {
            hudPhase = (7 + hudPhase + direction) % 7;
        } while (hudPhase < 0 || hudPhase >= 7 || (hudPhase < 3 && isOptionOff(hudPhase, 0)) || ((hudPhase == 3 && countA == 0) || ((hudPhase == 4 && bonusCount2 == 0) || ((hudPhase == 5 && isOptionOff(hudPhase, 0)) || (hudPhase == 6 && isOptionOff(hudPhase, 0))))));
        gameTimer = 0;
        // Entering a list category resets subIndex to -1 so moveSub(1) lands on the first
        // available entry: (4-1+1)%4 = 0.
        if (hudPhase == 3 || hudPhase == 4) {
            subIndex = -1;
            moveSub(1);
        }
    }

    /**
     * Steps subIndex modulo 4 in the given direction, skipping entries that isOptionOff reports as
     * off.
     */
    private static void moveSub(int i1) {
        do {
            subIndex = (4 + subIndex + i1) % 4;
        } while (subIndex < 0 || subIndex > 3 || isOptionOff(hudPhase, subIndex));
    }

    /**
     * Paints 18 horizontal bands 11 px tall; the color index runs 0..8 and then back 8..0,
     * mirroring the gradient top to bottom.
     */
    private static void drawBackground() {
        fillRect(graphics, 0, 0, 176, 204);
        int[] pal;
        if (hudPhase == 5) {
            pal = frameOffsets;
        } else {
            pal = frameStarts;
        }
        int y = 0;
        for (int i = 0; i < 18; i++) {
            graphics.setColor(pal[i < 9 ? i : 17 - i]);
            if (i < 17) {
                fillRow(0, y, 176, 11);
            } else {
                // The last band starts at y 187 and is 206-187 = 19 px tall, covering the screen
                // bottom.
                fillRow(0, y, 176, 206 - y);
            }
            y += 11;
        }
    }

    /**
     * Paints one frame of the selection screen, then handles its keys through updateSelection.
     * Sprite 32 and the images are loaded lazily, and a loading frame returns early without
     * handling keys.
     */
    private static void drawSelection() {
        drawBackground();
        if (sprites[32] == null) {
            sprites[32] = new Sprite(loadUnitPositions(openResource("/IGP.bin"), 0), 0);
            sprites[32].setFrame(0, 0, -1, -1, true);
            resetCursor();
        }
        // During confirmation only the prompt with its soft keys is drawn instead of the category
        // page.
        if (hasInput) {
            sprites[32].drawFrame(graphics,2,88,0,0,0,0,0,-1);
            drawText(strings[131], 88, 102 - columnCounts[0], -1677721327);
            drawSoftKeys(true, 68, 71);
        } else {
            if (hudPhase < 3) {
                if (drawLoadingImages()) {
                    resetCursor();
                    return;
                }
            } else if (hudPhase == 3 || hudPhase == 4) {
                drawOptionList();
            } else if (hudPhase == 5) {
                sprites[32].drawFrame(graphics, 3, 88, 0, 0, 0, 0, 0, -1);
                int y = (204 - (columnCounts[0] * 2)) >> 1;
                drawText(strings[601], 88, y, -2013265647);
                cacheEnabled = false;
                drawText(strings[607], 88, 168, 8208);
                cacheEnabled = true;
                boolean z = hasOptionValue(hudPhase, 0);
                // frameTime % 10 < 5 makes the red highlight box show for half of every ten-frame
                // cycle.
                if (z && (frameTime % 10L) < 5L) {
                    drawRect(16711680, -1, ((176 - textWidth) / 2) - 5, 163, textWidth + 10, 17);
                    drawText(strings[607], 88, 168, 8208);
                }
            } else if (hudPhase == 6) {
                if (soundOn) {
                    // images[3] holds the category-6 picture; the frame that loads it returns
                    // without drawing, and a load failure falls through to the drawing code.
                    if (images == null) {
                        try {
                            images = new Image[4];
                            loadAssets(136);
                            images[3] = Image.createImage("/orange.png");
                            return;
                        } catch (Exception e) {
                        }
                    } else if (images[3] == null) {
                        try {
                            loadAssets(136);
                            images[3] = Image.createImage("/orange.png");
                            return;
                        } catch (Exception e2) {
                        }
                    }
                    drawRect(0, -1, 0, 0, 176, 204);
                    drawImageAt(images[3], (176-images[3].getWidth())/2,(204-images[3].getHeight())/2);
                    cacheEnabled = false;
                    drawText(strings[607], 88, 168, 8208);
                    cacheEnabled = true;
                    boolean z2 = hasOptionValue(hudPhase, 0);
                    if (z2 && (frameTime % 10L) < 5L) {
                        drawRect(16711680, -1, ((176 - textWidth) / 2) - 5, 118, textWidth + 10, 17);
                        drawText(strings[607], 88, 123, 8208);
                    }
                } else {
                    sprites[32].drawFrame(graphics, 2, 88, 0, 0, 0, 0, 0, -1);
                    drawText(strings[608], 88, sprites[32].getFrameHeight(2) + 8, 18);
                    int y = (204 - (columnCounts[0] * 4)) >> 1;
                    drawText(strings[602], 88, y, -2013265647);
                    cacheEnabled = false;
                    drawText(strings[607], 88, 168, 8208);
                    cacheEnabled = true;
                    boolean z3 = hasOptionValue(hudPhase, 0);
                    if (z3 && (frameTime % 10L) < 5L) {
                        drawRect(16711680, -1, ((176 - textWidth) / 2) - 5, 163, textWidth + 10, 17);
                        drawText(strings[607], 88, 168, 8208);
                    }
                }
            }
            // Side arrows appear only when paging between categories is possible.
            if (flashing) {
                sprites[32].drawFrame(graphics, 0, 0, 102, 0, 0, 0, 0, -1);
                sprites[32].drawFrame(graphics, 1, 176, 102, 0, 0, 0, 0, -1);
            }
            // The left soft key is offered only if the current entry is selectable; otherwise -1
            // leaves it blank.
            boolean z4 = false;
            if (hudPhase >= 3 && hudPhase != 5 && hudPhase != 6) {
                z4 = hasOptionValue(hudPhase, subIndex);
            } else {
                z4 = hasOptionValue(hudPhase, 0);
            }
            if (z4) {
                drawSoftKeys(true, 74, 70);
            } else {
                drawSoftKeys(true, -1, 70);
            }
        }
        updateSelection();
    }

    /**
     * Draws the page for categories 0..2 from images[0..2]. Returns true on the frame it loads
     * them, so the caller skips the rest of that frame; on a load failure it falls through and
     * draws.
     */
    private static boolean drawLoadingImages() {
        if (images == null) {
            try {
                images = new Image[4];
                loadAssets(136);
                for (int i = 0; i < 3; i++) {
                    images[i] = Image.createImage("/s" + i + ".png");
                }
                return true;
            } catch (Exception e) {
            }
        }
        // The title text sits 4 px below the image, using strings[592+hudPhase].
        drawImageAt(images[hudPhase], (176-images[hudPhase].getWidth())/2, 0);
        drawText(strings[592+hudPhase], 88, 0+images[hudPhase].getHeight()+4, 8208);
        boolean z = hasOptionValue(hudPhase, 0);
        if (z && (frameTime % 10L) < 5L) {
            cacheEnabled = false;
            drawText(strings[609], 88, 102, 8208);
            cacheEnabled= true;

            // Box width is textWidth plus 10, centred on x 88 with a 5 px margin.
            drawRect(16711680, -1, (88 - (textWidth >> 1)) - 5, 90, textWidth + 10, 7 + columnCounts[2] + 10);
            drawText(strings[609], 88, 95, 8208);
        }
        return false;
    }

    /**
     * Lists the entries of category 3 or 4, swapping the string and frame bases for category 4.
     * Only selectable entries take a row, so rows pack without gaps.
     */
    private static void drawOptionList() {
        int count=countA;
        int maxEntries = maxRows;
        int a1 = 595;
        int z1 = 603;
        int n1 = 605;

        // Row height: columnCounts[0]*2 + 6, for example 14*2+6 = 34 px.
        int i4 = (columnCounts[0] * 2) + 6;
        if (hudPhase == 4) {
            count = bonusCount2;
            maxEntries = altImageBase;
            a1 = 598;
            z1 = 604;
            n1 = 606;
        }
        sprites[32].drawFrame(graphics, 2, 88, 0, 0, 0, 0, 0, -1);
        int y = (sprites[32].getFrameHeight(2) + 8) + 0;
        drawText(strings[n1], 88, y, 18);
        // Centers count rows in the area under the header frame: half of (204 + frame height + 5)
        // minus half the list height.
        int y2 = ((204 + sprites[32].getFrameHeight(2) + 5) / 2) - ((count * i4) >> 1) + 0;
        for (int i = 0; i < 3; i++) {
            int i6 = 0;
            if (hasOptionValue(hudPhase, i)) {
                sprites[32].drawFrame(graphics, maxEntries + i, 38, y2, 0, 0, 0, 0, -1);
                cacheEnabled = false;
                drawText(strings[i+a1], 38, y2 + 0, 0x01 | (115 << 24) | 0x100);
                cacheEnabled = true;
                // In the non-compact layout the second text line is shifted down by half of
                // columnCounts[0].
                if (!compact) {
                    i6 = columnCounts[0] >> 1;
                }
                drawText(strings[i+a1], 38, y2 + i6, 0x01 | (115 << 24) | 0x100);
                if (subIndex == i) {
                    drawRect(-1, 16711680, 20, (y2 - 3) - 0, 136, i4 - 0);
                }
                y2 += i4;
            }
        }
        // The fourth entry uses the separate frame rowImageExtra and strings z1, and its highlight
        // box sits 3 px lower than the others.
        if (hasOptionValue(hudPhase, 3)) {
            int i6 = 0;
            sprites[32].drawFrame(graphics, rowImageExtra, 38, y2, 0, 0, 0, 0, -1);
            cacheEnabled = false;
            drawText(strings[z1], 38, y2, 0x02 | (115 << 24) | 0x100);
            cacheEnabled = true;
            if (!compact) {
                i6 = columnCounts[0] >> 1;
            }
            drawText(strings[z1], 38, y2 + i6, 0x02 | (115 << 24) | 0x100);
            if (subIndex == 3) {
                drawRect(-1, 16711680, 20, (y2 - 3) - 0 + 3, 136, i4 - 0);
            }
        }
    }

    /**
     * Reloads the stats, then sums the unsigned 16-bit value at offset 11 of each of the four
     * levelData2 records.
     */
    private static int sumFlags() {
        saveOrRestoreStats(-1);
        int ts = 0;
        int i=0;
        while (i<4) {
            ts+=readUnsignedShortAt(levelData2[i], 11);
            i++;
        }
        return ts;
    }

/*
 * Runs a full-screen game canvas whose state lives entirely in static fields, with each update
 * method painting one screen into the shared graphics object and then reading key presses to
 * change screen, selection or save bytes. Progress is kept in saveData: byte 20 is the stage
 * counter, bytes 66 onward hold the 1-based entries of the current route, and bytes 71 to 73 hold
 * further flags and a chosen index. updateMenu paints the route screen from a lazily loaded sprite
 * and level table, and initLevelData rebuilds that route, which updateResults and updateTitle call
 * before returning to the menu. drawField and drawHud paint the playfield and its status band each
 * frame. loadAssets loads resources over several calls, and the sprite slots must be filled before
 * any painting method runs.
 */

	// Pairs of x/y screen coordinates
	public static final short[] lookupTable = { 67, 66, 74, 67, 29, 100, 
		71, 62, 23, 111, 62, 70, 
		64, 62, 84, 94, 164, 73, 
		11, 69 };
	public static int charIndex;
  /**
   * Read in pairs. The even entry is a strings index, and minus 47 it picks a block of three
   * spriteImages slots. The odd entry is the byte count to read. runIntroStep uses pair levelRow*2
   * for backgroundImage2 and pair levelRow*2+1 for bannerImage. For example, levelRow 1 reads
   * entry 4, which is 49: slots 6 to 8, with 12922 bytes read.
   */
	public static final int[] priceTable = { 47, 11933, 48, 5625, 49, 12922, 50,
		12000, 51, 25000, 52, 10313 };
	public static boolean altLayout = true;
	public static String appName;
    /**
     * Slots 0 to 7 of the draw-order sort come from these eight units.
     */
   /**
    * Every loop here walks indices 0 to 7, so handleEvent and layoutUnits need at least eight
    * entries. Values such as partner, Boss.nextUnit and Unit.hoverIndex are used directly as
    * indices into this array.
    */
    /**
     * Eight units: indices 0 to 3 are the first team and 4 to 7 the second, as loadUnitPositions
     * fills them; arrangeForMode pairs slot i with slot i plus or minus 4.
     */
	static Unit[] units;
	static Actor[] items;
	static Actor playerShip;
    /**
     * Always occupies the last draw-order slot, 12.
     */
    /**
     * Created by initBoss; loadLevel2 calls boss.setState when its level record names an owner, so
     * initBoss must run first.
     */
	static Boss boss;
	static Image backgroundImage;
	static Image iconImage;
	static Image background;
	static int loadCounter = 0;
    /**
     * Together with saveData[20] this chooses the replacement second team in loadAssets2 and the
     * single-unit override in applyUnitStats.
     */
	static boolean actionPending;
	static boolean confirmed;
    /**
     * Set to 2 by the default setup and 32 by the random one; the value 16 makes resuming from the
     * pause menu choose screen 10 instead of 5.
     */
	static int difficulty;
	/**
	 * Null until updateMenu first needs it, then the first 104 bytes of a resource read from
	 * offset 74.
	 */
	static byte[] levelData = null;
	/**
	 * Sub-view of the route screen: 0 shows the stage strip and menu, 1 shows stage details and
	 * difficulty, 2 shows a single prompt panel.
	 */
	static int lastHighlight = 0;
	// 5 entries
	static int[] difficultyMap = { 0, 1, 4, 5, 0 };
	static boolean hasRecord = false;
	static int cursorX = 0;
	static int cursorY = 0;
    /**
     * Read in pairs by loadStrings: entries 2n and 2n+1, with n taken from saveData[73], give the
     * string indices copied into slots 282 and 283.
     */
	// 20 bytes
	static final byte[] indexTable = { 6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5,
		3, 2, 29, 30, 32, 33, 36, 38 };
	static int keyState = 0;
	public static int animState;
	public static int bossPhase;
    /**
     * Raised by the Unit.healthRewards entry for lastCursor when an ordinary round is cleared, and
     * capped at 100.
     */
	public static int healthTarget = 0;
	public static int coinCount = 0;
	public static int creditsCount = 0;
    /**
     * Counted up by failures while screenState is 10; any positive value makes the next ordinary
     * round step lastCursor back.
     */
	public static int backtrackCount = 0;
	public static boolean gameOver;
    /**
     * One entry per drawable: 8 units, 4 buttons and the boss; after sortDrawOrder it lists slot
     * numbers in ascending depth.
     */
	// Array of 13 ints
	public static int[] activeSlots = new int[13];
    /*----------------------------------------------------------------
    |   Miscellaneous
    ----------------------------------------------------------------*/
   /**
    * Indices 0 and 1 are checked against 100 and 50 by event 33554432. Event 8192 sets index 0 to
    * 100 before raising that event.
    */
	public static int[] timers;
    // Rows of three ints: note type, position, dialog flag.
	public static int[][] bulletTable;
	public static int bulletStart = 0;
    /**
     * Reset to -1 when the timer-slot popup takes over the header.
     */
    /**
     * Current frame of the hit animation (sprite 22 of sheet 10), or -1 when none is playing.
     */
	public static int activeSound = -1;
    /**
     * Pixels every note moves left per updateNotes tick; it also widens the gap that follows a
     * dialog note.
     */
	public static int bulletSpeed = 4;
	public static int barColor = 65280;
    /**
     * A value above 0 makes paintHud draw the chain banner instead of the header.
     */
    /**
     * Frames left for drawTransition; starting at 8, the even values 8, 6, 4 and 2 give four
     * flashes alternating with plain frames.
     */
	public static int chainCount = -1;
    // Match result: resultCode, nextStep or resultTie
	public static int clearCount = 0;
   /**
    * resultCode, nextStep and resultTie are compared with clearCount in event 67108864 to choose
    * each unit's end action.
    */
    /**
     * Result codes stored in clearCount: resultCode when the first team wins, nextStep when the
     * second wins, resultTie on a draw.
     */
	public static int resultCode = 0;
	static boolean hasBoss;
    /**
     * When 0 or more, the header bars are blanked and a popup replaces the normal header.
     */
   /**
    * Stays -1 until event 33554432 sets it to 0 or 1 from the slot's team flag. Once it is set,
    * event 128 picks animState 25 instead of 0.
    */
	public static int activeTimerSlot = -1;
	public static int shotCount;
	public static String playerName;
	static boolean saveDirty;
	public static int currentSlot;

	/**
	 * The first call only loads sprite 26 and returns without painting; every later call paints
	 * the current sub-view and then handles keys, releasing sprite 26 whenever it leaves the
	 * screen.
	 */
	private static void updateMenu() {
		int mode;
		int stageIndex;
		if (sprites[26] == null) {
			sprites[26] = new Sprite(loadUnitPositions(openResource(strings[33]), 0), 0);
			sprites[26].loadFrames(0, 0, -1, -1, true);
			// Stage 13 means the route was finished: restart at stage 3, or at stage 1 when
			// saveData[19] is zero, clear flags 71 and 72, and rebuild the route.
			if (saveData[20] == 13) {
				saveData[20] = 3;
				if (saveData[19] == 0) {
					saveData[20] = 1;
				}
				saveData[71] = 0;
				saveData[72] = 0;
				initLevelData();
			}
			return;
		} else {
			if (levelData == null) {
				byte[] fileBytes = loadUnitPositions(openResource(strings[44]), 74);
				levelData = new byte[104];
				// Only the first 104 bytes are kept, so the resource must hold at least that many
				// bytes after offset 74.
				System.arraycopy(fileBytes, 0, levelData, 0, levelData.length);
			}
			mode = -1;
			stageIndex = 0;
			int stageCount = 0;
			if (lastHighlight != 2) {
				if (redraw) {
					sprites[26].paintFrame(graphics, 0, 88, 30, 0, 0, 0, 0, -1);
					drawCenteredText(0, -1, 0, 135, 176, 65);
				} else {
					drawRect(graphics, cursorX - 15, cursorY - 15, 35, 35);
					sprites[12].paintFrame(graphics, 0, 88, 0, 0, 0, 0, 0, -1);
					sprites[26].paintFrame(graphics, 0, 88, 30, 0, 0, 0, 0, -1);
					drawRect(graphics, 0, 114, 176, 20);
					sprites[26].paintFrame(graphics, 0, 88, 30, 0, 0, 0, 0, -1);
					drawRect(graphics, 0, 0, 176, 204);
				}

				// Mode 2 is chosen for stage 5 or stage 10 while its flag is still zero; both give
				// stageIndex 2 in a five-stage strip.
				if (saveData[20] == 5 && saveData[71] == 0
						|| saveData[20] == 10 && saveData[72] == 0) {
					mode = 2;
					drawTextAt(strings[79], 88, 25, 16);
					stageCount = 5;
					if (saveData[20] == 5) {
						stageIndex = saveData[20] - 3;
					} else {
						stageIndex = saveData[20] - 8;
					}
				} else if (saveData[20] < 3) {
					mode = 0;
					drawTextAt(strings[186], 88, 25, 16);
					stageIndex = saveData[20] - 1;
					stageCount = 2;
				} else if (saveData[20] < 8) {
					mode = 0;
					drawTextAt(strings[188], 88, 25, 16);
					stageIndex = saveData[20] - 3;
					stageCount = 5;
				} else if (saveData[20] < 13) {
					mode = 3;
					drawTextAt(strings[189], 88, 25, 16);
					stageIndex = saveData[20] - 8;
					stageCount = 5;
				}

				// Route entries are 1-based, which is why they are reduced by 1 before they index
				// strings or sprite frames.
				selectedItem = saveData[66 + stageIndex];
				String opponentName = mode != 3 ? playerName : strings[saveData[73] + 232 + 41 - 1];
				if (mode != 2) {
					drawText(strings[197] + " " + " |1" + opponentName + " |0" + strings[174] + " |1" + strings[232 + selectedItem - 1], 116, 300, -16776960);
				} else {
					drawText(strings[197] + " " + strings[135], 116, 300, -16776960);
				}

				// For stages 1 and 2 the position is saveData[73] + 40; otherwise it is the 16-bit
				// value stored at byte 4 + 2 * (selectedItem - 1) of levelData, and position - 40
				// then picks both the animation and the lookupTable pair.
				int position = selectedItem - 1;
				if (saveData[20] < 3) {
					position = saveData[73] + 40;
				} else {
					position = readUnsignedShortAt(levelData, 4 + position * 2);
				}
				
				if (redraw) {
					hasRecord = true;
				}
				drawSpriteFrame(26, position - 40, frameTime, 88, 30, 0, -1);
				graphics.setColor(65280);
				// Position 48 sits at x = 164, so its marker goes up and to the left; drawn to the
				// right at x + 10 with width 15 it would end at 189, past the 176-pixel width.
				if (position - 40 == 8) {
					drawLine(lookupTable[(position - 40) * 2],
							lookupTable[(position - 40) * 2 + 1],
							lookupTable[(position - 40) * 2] - 10,
							lookupTable[(position - 40) * 2 + 1] - 10);
					drawCenteredText(65280, -1, lookupTable[(position - 40) * 2] - 24,
							lookupTable[(position - 40) * 2 + 1] - 21, 15, 12);
					sprites[24].drawFrame(graphics, selectedItem - 1, lookupTable[(position - 40) * 2] - 23,
							lookupTable[(position - 40) * 2 + 1] - 20, 0, 0, -1);
				} else {
					drawLine(lookupTable[(position - 40) * 2],
							lookupTable[(position - 40) * 2 + 1],
							lookupTable[(position - 40) * 2] + 10,
							lookupTable[(position - 40) * 2 + 1] - 10);
					drawCenteredText(65280, -1, lookupTable[(position - 40) * 2] + 10,
							lookupTable[(position - 40) * 2 + 1] - 21, 15, 12);
					sprites[24].drawFrame(graphics, selectedItem - 1, lookupTable[(position - 40) * 2] + 11,
							lookupTable[(position - 40) * 2 + 1] - 20, 0, 0, -1);
				}
			} else {
				drawTextAt(strings[130], 88, 87, 16);
				drawPanel(true, 74, 70);
			}

			if (lastHighlight == 0) {
				int x = 30;
				// Draws stageCount icons 30 pixels apart from x = 30, an arrow frame between
				// neighbours, and frame 61 over every stage before the current one.
				for (int pos = 0; pos < stageCount; pos++) {
					sprites[24].drawFrame(graphics, saveData[66 + pos] - 1, x, 140, 0, 0, -1);
					if (pos < stageCount - 1) {
						sprites[24].drawFrame(graphics, 60, x + 18, 142, 0, 0, -1);
					}
					if (pos < stageIndex) {
						sprites[24].drawFrame(graphics, 61, x, 140, 0, 0, -1);
					}
					x += 30;
				}
				paintMenu(0);
				int pending;
				// The pending count blinks: frameTime % 8 of 0 to 3 draws it, 4 to 7 fills the
				// same box instead.
				if ((pending = sumFlags()) > 0) {
					if (frameTime % 8L < 4L) {
						drawTextAt("(" + pending + ")", 137, 178, 8192);
					} else {
						drawCenteredText(0, -1, 137, 178, 35, 8);
					}
				}
				drawPanel(true, 74, 70);
			} else if (lastHighlight == 1) {
				if (mode == 2) {
					drawTextAt(strings[135], 88, 140, 16);
				} else {
					// Stages 3 to 7 and 8 to 12 both map onto string indices 192 to 196, and
					// stages 1 to 2 use index 186 followed by the stage number.
					int textIdx = -1;
					if (saveData[20] < 3) {
						textIdx = 186;
					}
					if (saveData[20] < 8 && saveData[20] >= 3) {
						textIdx = 192 + saveData[20] - 3;
					} else if (saveData[20] >= 8) {
						textIdx = 192 + saveData[20] - 8;
					}
					if (textIdx > 0) {
						if (textIdx == 186) {
							drawTextAt(strings[textIdx] + " " + (stageIndex + 1), 88, 140, 16);
						} else {
							drawTextAt(strings[textIdx], 88, 140, 16);
						}
					}
					drawTextAt(strings[175], 25, 160, 8192);
					drawTextAt(strings[176], 25, 175, 8192);
					// Matches the split in difficultyTimes: difficulty2 of 3 or less is a time
					// limit, larger values are a hit count.
					if (difficulty2 <= 3) {
						drawTextAt(strings[177], 151, 160, 8224);
					} else {
						drawTextAt(strings[178], 151, 160, 8224);
					}
					drawTextAt(strings[58 + difficulty2], 151, 175, 8224);
				}
				drawPanel(true, 74, -1);
			}
		}

		// Cleared after painting, so later frames take the partial repaint path until a key sets
		// it again.
		redraw = false;
		// Toggles between views 0 and 2; in view 1 this key only forces a redraw.
		if (isKeyPressed(1048576)) {
			if (lastHighlight == 0) {
				lastHighlight = 2;
				resetSelection();
			} else if (lastHighlight == 2) {
				lastHighlight = 0;
			}
			redraw = true;
			return;
		}
		if (isKeyPressed(2105360)) {
			redraw = true;
			if (lastHighlight == 2) {
				setScreen(19, 0);
				releaseSprite(26);
				resetSelection();
			} else if (cursor == 1) {
				setScreen(62, 0);
				saveOrRestoreStats(-1);
				currentSlot = 0;
				cursorIndex = 5;
				saveDirty = false;
			} else {
				// The first confirm moves view 0 to view 1 and applies the difficulty, returning
				// early so sprite 26 stays loaded for the next frame.
				if (lastHighlight == 0) {
					lastHighlight = 1;
					difficulty2 = difficultyMap[stageIndex];
					if (difficulty2 <= 3) {
						gameStartTime = difficultyTimes[difficulty2];
					} else {
						maxHits = difficultyTimes[difficulty2];
					}
					return;
				} else if (mode == 2) {
					difficulty = 16;
					selectedItem = saveData[66];
					levelRow = 0;
					levelCol = 0;
					pendingAction = -1;
					creditsCount = saveData[65];
				} else if (mode == 0 || mode == 3) {
					difficulty = 4;
					levelRow = Actor.randomInt(0, 3);
					levelCol = Actor.randomInt(0, 3);
					// Column 1 is rerolled to an even value when saveData[64] is too low for the
					// row: a value of 0 always rerolls, below 6 it rerolls rows 0 and 1, and below
					// 11 it rerolls row 0.
					if (levelCol == 1 && (saveData[64] == 0 || saveData[64] < 6 && levelRow < 2 || saveData[64] < 11 && levelRow == 0)) {
						levelCol = Actor.randomInt(0, 2) * 2;
					}
					maxHits = difficultyTimes[difficulty2];
					pendingAction = -1;
				}
				if (mode != -1) {
					// Below stage 8 card 0 is used; from stage 8 the card is saveData[73] + 41.
					currentCard = saveData[20] < 8 ? 0 : saveData[73] + 41;
					difficulty3 = saveData[18];
					setScreen(86, 0);
					actionPending = true;
				}
				releaseSprite(26);
			}

		} else if (isKeyPressed(1025) && lastHighlight == 0) {
			// Adding 2 - 1 before the modulo keeps the result non-negative, so the cursor wraps
			// from 0 to 1.
			cursor = (cursor + 2 - 1) % 2;
			redraw = true;
		} else if (isKeyPressed(65538) && lastHighlight == 0) {
			cursor = (cursor + 1) % 2;
			redraw = true;
		}
	}

	/**
	 * Refills the route bytes only when starting stage 1, 3 or 8; any other stage keeps the
	 * current route, and the record is always written afterwards.
	 */
	private static void initLevelData() {
		byte index;
		if (saveData[20] == 1) {
			// Stage 1 takes the indexTable pair for saveData[73] and stores it 1-based;
			// saveData[73] = 2 gives 25 and 18.
			saveData[66] = (byte) (indexTable[saveData[73] * 2] + 1);
			saveData[67] = (byte) (indexTable[saveData[73] * 2 + 1] + 1);
		} else if (saveData[20] == 3) {
			for (int slot = 0; slot <= 4; slot++) {
				// Slot s draws from a band starting at (4 - s) * 8, so slot 0 lies in the highest
				// band and slot 4 in the lowest.
				saveData[66 + slot] = (byte) ((4 - slot) * 8 + Actor.randomInt(0, 8) + 1);
			}
		} else if (saveData[20] == 8) {
			for (int i = 0; i <= 4; i++) {
				// Rerolls while the pick equals saveData[73]; slot i picks from the pair starting
				// at (4 - i) * 2 and is stored plus 41.
				while ((index = (byte) Actor.randomInt((4 - i) * 2, (4 - i) * 2 + 2)) == saveData[73]) {
				}
				saveData[66 + i] = (byte) (index + 40 + 1);
			}
		}
		loadSaveRecord(true);
	}

	/**
	 * Shows a result page chosen by stage and by whether clearCount equals resultCode; the first
	 * confirm moves keyState to its second page, and the second confirm rebuilds the route and
	 * returns to screen 71.
	 */
	private static void updateResults() {
		if (saveData[20] == 13) {
			if (clearCount == resultCode) {
				if (keyState == 0) {
					drawTextAt(strings[180], 88, 115, 16);
					drawTextAt(strings[181], 88, 80, 16);
				} else {
					drawText(strings[183] + " " + strings[185], 88, 80, -1509949168);
				}
			} else if (keyState == 0) {
				drawTextAt(strings[182], 88, 80, 16);
			} else {
				drawText(strings[184] + " " + strings[185], 88, 80, -1509949168);
			}
		} else if (saveData[20] == 8) {
			if (keyState == 0) {
				if (clearCount == resultCode) {
					drawTextAt(strings[180], 88, 115, 16);
				}
				drawTextAt(strings[181], 88, 80, 16);
			} else {
				drawCountText(191, 88, 45, -1509949168);
			}
		} else if (saveData[20] == 3) {
			if (keyState == 0) {
				drawTextAt(strings[181], 88, 80, 16);
			} else {
				drawTextAt(strings[190], 88, 45, -1509949168);
			}
		}

		drawPanel(true, 69, -1);
		if (isKeyPressed(2105360)) {
			if (keyState == 1) {
				// Same stage 13 reset as in updateMenu, made before initLevelData so the route is
				// rebuilt for the restart stage.
				if (saveData[20] == 13) {
					saveData[20] = 3;
					if (saveData[19] == 0) {
						saveData[20] = 1;
					}
					saveData[71] = 0;
					saveData[72] = 0;
				}
				initLevelData();
				setScreen(71, 0);
			} else {
				keyState = 1;
			}
		}
	}

	/**
	 * Depending on confirmed or actionPending, one key starts a round or restarts from stage 1
	 * with a fresh route; the other resets the round and, when confirmed, writes saveData[5] = 1
	 * to the record.
	 */
	private static void updateTitle() {
		paintPanel(false);
		if (redraw) {
			waitFrames(119);
			drawPanel(false, -1, -1);
		}
		redraw = false;
		if (isKeyPressed(1048576)) {
			if (confirmed) {
				startRound(true);
			} else if (actionPending) {
				saveData[20] = 1;
				initLevelData();
				setScreen(71, 0);
			}
		} else if (isKeyPressed(2105360)) {
			resetRound2();
			if (confirmed) {
				saveData[5] = 1;
				loadSaveRecord(true);
			}
		}
	}

	/**
	 * Frees a loaded sprite before clearing its slot; an empty slot is simply left null.
	 */
	private static void releaseSprite(int id) {
		if (sprites[id] != null) {
			sprites[id].free();
		}
		sprites[id] = null;
	}

	/**
	 * Paints the playfield, then, when withBoard is set, the overlays, status and the current item
	 * animation.
	 */
	private static void drawField(boolean withBoard) {
		drawRect(graphics, 0, 19, 176, 185);
		// The hit effect is drawn at most once per flag set, since the flag is cleared right
		// after.
		if (Unit.hitEffectPending) {
			if (units[loadCounter].hitType == 1) {
				drawSpriteFrame(10, 2, frameTime,
						Actor.toScreenX(units[loadCounter].posX),
						Actor.toScreenY(units[loadCounter].posY), 0, -1);
			} else if (units[loadCounter].hitType == 3) {
				drawSpriteFrame(10, 3, frameTime,
						Actor.toScreenX(units[loadCounter].posX),
						Actor.toScreenY(units[loadCounter].posY), 0, -1);
			}

			Unit.hitEffectPending = false;
		}

		// activeSlots codes are 0 to 7 for units, 8 to 11 for bullets and 12 for the boss,
		// matching its 13 entries; the order after sorting sets the drawing order.
		sortByValue();
		for (int i = 0; i < activeSlots.length; i++) {
			if (activeSlots[i] < 8) {
				units[activeSlots[i]].paint(graphics, withBoard && Unit.pauseCounter == 0);
			} else if (activeSlots[i] < 12) {
				bullets[activeSlots[i] - 8].paint(graphics, withBoard);
			} else {
				boss.paint(graphics, withBoard && Unit.pauseCounter == 0);
			}
		}

		if (withBoard) {
			if (timers[0] >= 100 && !Unit.actionLocked && !gameOver
					&& boss.targetIndex >= 0 && boss.targetIndex <= 7
					&& units[boss.targetIndex].state == 2
					&& units[boss.targetIndex].action != 20
					&& units[boss.targetIndex].action != 21
					&& boss.mode == 1) {
				drawSpriteFrame(10, 31, frameTime, 176, 204, 0, -1);
			}

			if (difficulty != 16) {
				paintStatus();
			} else if (difficulty == 16 && bossPhase <= 1) {
				drawHud();
			}

			if (animState >= 0) {
				// While an action is pending, states 1 to 24 are rounded up to the next multiple
				// of 3, so 4 becomes 6 and 3 stays 3.
				if (pendingAction >= 0 && animState >= 1 && animState <= 24
						&& animState % 3 != 0) {
					animState = (animState / 3 + 1) * 3;
				}
				// States 1, 2 and 13 to 21 are dropped while a timer slot is active.
				if (activeTimerSlot >= 0
						&& (animState == 1 || animState == 2
						|| animState >= 13 && animState <= 21)) {
					animState = -1;
				} else {
					items[0].setAnimation(animState, 0);
					if (!items[0].animationDone) {
						// positions are kept in 8-bit fixed point
						items[0].posX =
								cameraX + 88 + sprites[13].getFrameOffsetX(
								items[0].animation, items[0].frame) << 8;
						items[0].posY =
								cameraY + 102 + sprites[13].getFrameOffsetY(
								items[0].animation, items[0].frame) << 8;
						items[0].paint(graphics, true);
					} else {
						animState = -1;
						items[0].animationDone = false;
					}
				}
			}
			sprites[10].paintFrame(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
		}

		if (hasBoss) {
			playerShip.paint(graphics, withBoard);
		}

		// Blanks the edge strips uncovered by the camera offset: cameraOffsetX = 6 fills x 170 to
		// 176, while -6 fills x 0 to 6.
		if (shotCount >= 0) {
			drawCenteredText(0, -1, cameraOffsetX < 0
					? 0 : 176 - cameraOffsetX, 0, cameraOffsetX < 0
					? -cameraOffsetX : cameraOffsetX, 204);
			drawCenteredText(0, -1, 0, cameraOffsetY < 0
					? 0 : 204 - cameraOffsetY, 176, cameraOffsetY < 0
					? -cameraOffsetY : cameraOffsetY);
		}
	}

	/**
	 * Paints the status band between y 160 and 188, with five line pairs drawn inward from both
	 * edges, then the notes and the bar.
	 */
	private static void drawHud() {
		drawCenteredText(5904640, -1, 0, 160, 176, 29);
		graphics.setColor(993109);
		drawLine(0, 160, 176, 160);
		drawLine(0, 188, 176, 188);
		graphics.setColor(7834029);
		drawLine(0, 161, 176, 161);
		drawLine(0, 187, 176, 187);
		graphics.setColor(4149626);
		drawLine(0, 162, 176, 162);
		drawLine(0, 186, 176, 186);
		graphics.setColor(2505577);
		drawLine(0, 163, 176, 163);
		drawLine(0, 185, 176, 185);
		graphics.setColor(1388125);
		drawLine(0, 164, 176, 164);
		drawLine(0, 184, 176, 184);
		drawSpriteFrame(10, 21, frameTime, 88, 262, 0, -1);
		if (updateNotes()) {
			if (activeSound >= 0) {
				drawSpriteFrame(10, 22, activeSound, 88, 262, 0, -1);
				// activeSound works as a frame counter for animation 22 and goes back to -1 after
				// its last frame.
				++activeSound;
				if (activeSound >= sprites[10].getFrameCount(22)) {
					activeSound = -1;
				}
			}

			// Each row holds a frame or a negative value, an x position and a flag; rows before
			// bulletStart are skipped.
			for (int note = bulletStart; note < bulletTable.length; note = note + 1) {
				if (bulletTable[note][2] == 1) {
					if (bulletTable[note][0] >= 0) {
						graphics.setColor(13395524);
						drawDot(bulletTable[note][1] + 9, 166,
								bulletSpeed * 8, 17, 11, 11);
						graphics.setColor(16685414);
						drawDot(bulletTable[note][1] + 12, 169,
								bulletSpeed * 8 - 6, 11, 11, 11);
					} else if (bonusPoints > 0 && bonusPoints <= 6) {
						drawRect(graphics, 48, 160, 100, 60);
						graphics.setColor(frameTime % 2L == 1L ? 13395524 : 16685414);
						drawDot(44, 166, bulletSpeed * 8 + bulletTable[note][1] + 9 - 44,
								17, 11, 11);
						graphics.setColor(frameTime % 2L == 0L ? 13395524 : 16685414);
						drawDot(47, 169, bulletSpeed * 8 - 6 + bulletTable[note][1] + 12 - 47,
								11, 11, 11);
						drawRect(graphics, 0, 0, 176, 204);
					}
				}

				if (bulletTable[note][0] >= 0) {
					drawSpriteFrame(10, bulletTable[note][0],
							frameTime, bulletTable[note][1], 165, 0, -1);
				}
			}

			drawSpriteFrame(10, 21, frameTime, 88, 262, 0, -1);
		} else if (chainCount > 0) {
			if (chainCount % 2 == 0) {
				drawCenteredText(barColor, -1, 0, 160, 176, 29);
				graphics.setColor(993109);
				drawLine(0, 160, 176, 160);
				drawLine(0, 188, 176, 188);
				graphics.setColor(7834029);
				drawLine(0, 161, 176, 161);
				drawLine(0, 187, 176, 187);
				graphics.setColor(4149626);
				drawLine(0, 162, 176, 162);
				drawLine(0, 186, 176, 186);
				graphics.setColor(2505577);
				drawLine(0, 163, 176, 163);
				drawLine(0, 185, 176, 185);
				graphics.setColor(1388125);
				drawLine(0, 164, 176, 164);
				drawLine(0, 184, 176, 184);
			}

			--chainCount;
		}

		// the bar blinks while the shown value still moves towards its target
		int flashOffset = coinCount != healthTarget
				&& frameTime % 2L == 0L ? 5 : 0;
		// Eases the shown value toward its target: within 4 it snaps, otherwise it moves a fifth
		// of the gap, so 50 toward 100 goes 60, 68, 74.
		if (healthTarget - coinCount > -5
				&& healthTarget - coinCount < 5) {
			coinCount = healthTarget;
		} else {
			coinCount += (healthTarget - coinCount) / 5;
		}

		drawCenteredText(0, 16777215, 36, 14, 103, 7);
		drawCenteredText(Palette.barBackColors[4 + flashOffset], -1, 38, 15, 100, 5);
		// The multiply and divide by 100 cancel out; the last segment takes the remainder, so
		// coinCount 50 gives 16, 16 and 18 pixels starting at x = 38.
		int segmentWidth = coinCount / 3 * 100 / 100;

		for (int segment = 0; segment < 3; ++segment) {
			if (segment == 2) {
				drawCenteredText(Palette.barFillColors[segment + flashOffset], -1,
						38 + segment * segmentWidth, 15, coinCount * 100
						/ 100 - 2 * segmentWidth, 5);
			} else {
				drawCenteredText(Palette.barFillColors[segment + flashOffset], -1,
						38 + segment * segmentWidth, 15, segmentWidth, 5);
			}
		}

		// The empty part is split the same way after the fill, so both parts together span 100
		// pixels when coinCount is 0 to 100.
		segmentWidth = (100 - coinCount) / 3 * 100 / 100;

		for (int segment = 0; segment < 3; ++segment) {
			if (segment == 2) {
				drawCenteredText(Palette.barBackColors[segment + flashOffset], -1,
						38 + coinCount * 100 / 100 + segment * segmentWidth,
						15, (100 - coinCount) * 100 / 100 - 2 * segmentWidth, 5);
			} else {
				drawCenteredText(Palette.barBackColors[segment + flashOffset], -1,
						38 + coinCount * 100 / 100 + segment * segmentWidth,
						15, segmentWidth, 5);
			}
		}

		drawSpriteFrame(10, 25, frameTime, 38 + coinCount * 100 / 100, 17, 0, -1);
	}

	/**
	 * Each call runs one loading step chosen by introStep; an exception skips the increment, so
	 * the same step runs again on the next call.
	 */
	private static void loadAssets() {
		try {
			if (introStep == 0) {
				drawCenteredText(0, -1, 0, 0, 176, 204);
				loadSaveRecord(false);
				loadSaveRecord(true);
				initResources();
				backgroundImage = Image.createImage(strings[45]);
				iconImage = Image.createImage(strings[46]);
			} else if (introStep == 1) {
				releaseGroup(3);
				sprites = new Sprite[33];
				sprites[11] = new Sprite(loadUnitPositions(openResource(strings[18]), 0), 0);
				sprites[11].loadFrames(0, 0, -1, -1, false);
				sprites[11].loadFrames(1, 0, -1, -1, false);
				sprites[11].loadFrames(2, 0, -1, -1, true);
				sprites[21] = new Sprite(loadUnitPositions(openResource(strings[28]), 0), 0);
				sprites[21].loadFrames(0, 0, -1, -1, true);
				sprites[23] = new Sprite(loadUnitPositions(openResource(strings[30]), 0), 0);
				sprites[23].loadFrames(0, 0, -1, -1, false);
				sprites[23].loadFrames(1, 0, -1, -1, true);
			} else {
				prepareGame();
				loadDataTable();
				background = Image.createImage("/splash.png");
				// introStep ends at 1, not 0, because of the increment that follows.
				screenState = 1;
				introStep = 0;
			}

			++introStep;
		} catch (Exception e) {
		}
	}

	/**
	 * Both keys move to screen 29 and restart frameTime, one storing 1 in saveData[1] and queueing
	 * key 0, the other storing 0.
	 */
	private static void updateSplash() {
		drawCenteredText(0, -1, 0, 0, 176, 204);
		waitFrames(128);
		drawPanel(true, 68, 71);
		if (isKeyPressed(2105360)) {
			screenState = 29;
			frameTime = 0L;
			saveData[1] = 1;
			queuePendingKey(0);
		} else if (isKeyPressed(1048576)) {
			screenState = 29;
			saveData[1] = 0;
			frameTime = 0L;
		}
	}

/*
 * Runs the canvas's screen logic: a glitch-style logo intro, a staged level loader with a progress
 * bar, and the round summary, choice and score-table screens. Every method reads and writes the
 * class's shared static fields instead of passing values, so call order matters. drawIntroFade and
 * runIntroStep each do one frame of work per call and advance their own counters, itemCount and
 * introStep. runIntroStep builds the sprites, map buffer and units that later screens draw. The
 * summary and score screens display actionTable and cellData and move to the next screen by
 * changing screenState or calling setScreen when the confirm key is pressed.
 */


  public static int        comboTimer;

  public static String     appVersion;
  static int mapWidth;
  static int busyTimer;
  static byte[] soundBuffer;
  static long stepTimer;
   /**
    * Event 128 writes index 0 from defaultSlots[0] and index 9 from defaultSlots[1], so this array
    * needs at least ten entries.
    */
  static short[] cellData;
  static int activeIndex;
  static int itemCount;
  static int lastKey = -1;
  static int queuedAction;
  static int hoverIndex;
  static int pageCount;
   /**
    * Eight rows, one per unit slot. Event 64 increments column 0 of the slot each time it selects
    * that slot.
    */
    /**
     * Eight rows of four; resetGame replaces it with a fresh array of the same shape.
     */
  /**
   * Eight rows of four stats, treated as two groups, rows 0-3 and 4-7. chooseBestAction compares
   * them and leaves the chosen row in counter, which drawRoundSummary then displays.
   */
  static short[][] actionTable = new short[8][4];

    /**
     * Entries 0 and 1 are printed as numbers in the centre of the header.
     */
    // Goals of both teams
  public static short[] defaultSlots;
  static int headerIndex;
  public static int nextStep = 1;
  public static int resultTie = 2;
  static int animFrame;
  static int animTimer;
  static int animSpeed;
  static int animCount;

  public static short rinkX = 19;
    /**
     * With 185 the row count below is (185 + 15) / 16 = 12; the initializer runs once, so
     * loadLevel2 recomputes it after changing mapHeight.
     */
  public static short mapHeight = 185;
    // Count of 16-pixel rows covering mapHeight
  /**
   * Rounds mapHeight up to whole 16-pixel rows. With 185 this gives (185+15)/16 = 12, and
   * runIntroStep gives 13 for the 204-pixel layout.
   */
  static short mapRowCount = (short)((mapHeight + 16 - 1) / 16);
    /**
     * resetScreen allocates 18 slots only when the array is null, so existing images survive a
     * reset.
     */
  public static Image [] spriteImages;

  public static Image backgroundImage2;

  public static Image bannerImage;

  public static int viewportX;

  public static int viewportY;

  /**
   * One spare row is added, so 12 rows give 208 pixels and 13 rows give 224, the height of the
   * off-screen buffer.
   */
  static int mapPixelHeight = (mapRowCount + 1) * 16;

  static Image buffer;

  public static Graphics bufferGraphics;

  public static DirectGraphics directGraphics;

  public static String [] names;

  // Glitch-style logo intro; itemCount serves as the frame counter
  private static void drawIntroFade() {

    // Centres the icon in a 176x208 area; the shift right by one halves the difference.
    int imageX = (176 - iconImage.getWidth()) >> 1;
    int imageY = (208- iconImage.getHeight()) >> 1;

    drawRegion(0, 0xFFFFFFFF, 0, 0, 176, 204);
    // Frames 0-15 glitch the icon, frames 16-19 only clear the screen, 20-39 show the image still,
    // 40-51 shear it in two stages, and frame 52 frees both images and picks the next screen.
    if ( itemCount < 16 ) {
      // The early return skips the itemCount increment too, so each skipped frame makes the glitch
      // phase last one call longer.
      if ( (random.nextInt() % 20) == 0 ) return;
      // The remainder of a signed int can be negative, so when limitBoost is 1 the jitter dX and
      // dY are each -1, 0 or 1. Otherwise both are 0.
      int limitBoost = ((random.nextInt() % 3) == 0) ? 1 : 0;
      int dX = limitBoost * (random.nextInt() % 2);
      int dY = limitBoost * (random.nextInt() % 2);
      for (int i = 0; i < iconImage.getHeight(); i += 2) {
        fillRect(graphics, imageX + dX, imageY + i + dY, 140, 1);
        drawImageAt(iconImage, imageX + dX, imageY + dY);
      }
      // Masking to 0-255 first keeps the value non-negative, so zero to two scratch lines are
      // drawn.
      int limit = ((random.nextInt() & 255) % 3);
      for (int i = 0; i < limit; i++) {
        graphics.setColor(0x545252);
        int x = (random.nextInt() & 255) % 176;
        int y = (random.nextInt() & 255) % 204;
        int dx1 = random.nextInt() % 12;
        int dy1 = random.nextInt() % 12;
        int dx2 = random.nextInt() % 12;
        int dy2 = random.nextInt() % 12;
        fillRect(graphics, 0, 0, 176, 204);
        drawLine(x, y, x + dx1, y + dy1);
        if ( limitBoost == 1 ) {
          drawLine(x + dx1, y + dy1, x + dx1 + dx2, y + dy1 + dy2);
        }
      }
    }
    else if ( itemCount >= 20 ) {
      if ( itemCount < 40 ) {
        drawImageAt(backgroundImage, imageX, imageY);
      } else if ( itemCount < 48 ) {
        int dStart = 0;
        // lastKey is borrowed as the step direction. dStart zig-zags between -9 and 9 down the
        // image rows, and lastKey is left at -1 or 1 afterwards.
        lastKey = -1;
        for (int i = 0; i < backgroundImage.getHeight(); i++) {
          // The shear grows with the frame. For example, at itemCount 45 a row with dStart -9 is
          // offset by -9*5/5 = -9 pixels.
          fillRect(graphics, imageX + (dStart * (itemCount - 40)) / 5, imageY + i, 140, 1);
          drawImageAt(backgroundImage, imageX + (dStart * (itemCount - 40)) / 5, imageY);
          dStart = dStart + lastKey;
          if ( dStart <= -9 ) {
            lastKey = 1;
          }
          if ( dStart >= 9 ) {
            lastKey = -1;
          }
        }
      } else if ( itemCount < 52 ) {
        int dX = 0;
        lastKey = -1;
        for (int i = 0; i < backgroundImage.getHeight(); i++) {
          dX = dX + lastKey;
          if ( dX <= -9 ) {
            lastKey = 1;
          }
          if ( dX >= 9 ) {
            lastKey = -1;
          }
          // Only rows between queuedAction and 36-queuedAction are drawn. Each skipped row raises
          // queuedAction by 3, so the drawn band narrows.
          if ( i >= queuedAction && i <= (36-queuedAction) ) {
            // The factor of 20 makes the offset large. At itemCount 50 with dX 9 it is 9*2*20 =
            // 360 pixels.
            fillRect(graphics, imageX + (dX * (itemCount - 48))*20, imageY + i, 140, 1);
            drawImageAt(backgroundImage, imageX + (dX * (itemCount - 48))*20, imageY);
          }
          else {
            queuedAction+=3;
          }
        }
      } else if ( itemCount == 52 ) {
        backgroundImage = null;
        iconImage = null;
        // A value of -1 in saveData[3] is replaced with 0 before state 30 is chosen. This matters
        // because runIntroStep later reads strings[20+saveData[3]].
        if ( saveData[3] == -1 ) {
          saveData[3] = 0;
          screenState = 30;
        } else {
          screenState = 2;
        }
      }
    }

    itemCount++;
  }

  /**
   * The result is used as a strings index: hoverIndex is shown by drawHeaderLabels. Passing -1
   * excludes no extra value, and pageCount is then drawn so that it differs from hoverIndex.
   */
  private static int randomExcluding(int exclude) {
    // Retries until the value is not 221, 225 or the excluded one
    while (true) {
      int ran = 0;
      ran = RandomUtil.nextInRange(220, 227);
      if ( ran != 221 && ran != 225 && ran != exclude ) {
        return ran;
      }
    }
  }

  private static void drawHeaderLabels() {
    // Draws nothing unless pendingAction is -1. The three layouts are chosen by difficulty: 32,
    // any value up to 4, and 16.
    if (pendingAction != -1) return;
    drawSpriteFrame(22, 5, frameTime, 0, 102, 0, -1);
    if ( difficulty == 32 ) {
      drawText(strings[160], 75, 40, 8192);
      drawIcon(175);
      drawIcon(176);
      if ( difficulty2 <= 3 ) {
        drawIcon(177);
      }
      else {
        drawIconPair(178, 177);
      }
      drawIconPair(58 + difficulty2, 58);
      drawText(strings[89], 75, 120, 8192);
      drawIconPair(55 + saveData[0], 55);
    } else if ( difficulty <= 4 ) {
      drawRegion(0, 0xFFFFFFFF, 0, 25, 176, columnCounts[0] + 7);
      drawText(strings[212], 88, 30, 16);
      drawText(strings[hoverIndex], 75, 60, 1593846016);
    } else if ( difficulty == 16 ) {
      drawRegion(0, 0xFFFFFFFF, 0, 25, 176, columnCounts[0] + 7);
      drawText(strings[212], 88, 30, 16);
      drawText(strings[179], 75, 60, 1593846016);
    }
  }

  // Loads one resource per call and draws a progress bar until loading is done
  private static void runIntroStep() {
    // Step 0 picks the two distinct random strings and frees sprites 12, 24 and 25. It must load
    // sprite 22 here, because drawHeaderLabels draws from it on every call below.
    if ( introStep == 0 ) {
      hoverIndex = randomExcluding(-1);
      pageCount = randomExcluding(hoverIndex);

      releaseSprite(12);
      releaseSprite(24);
      releaseSprite(25);
      sprites[22] = new Sprite(readSegment(openResource(strings[29]), 0), 0);
      sprites[22].setFrames(0, 0, -1, -1, true);
    }

    drawRegion(16502133, 0xFFFFFFFF, 0, 0, 176, 204);
    drawHeaderLabels();
    drawRegion(0, 0xFFFFFFFF, 0, 180, 176, 24);

    // Steps 1 to 15 each do one piece of loading and are counted up at the progress bar below.
    // Step 16 counts itself up, and steps 17 and 18 only count up, stopping at 19.
    if ( introStep != 0 ) {
      if ( introStep == 1 ) {
        // Map geometry is reset on every load. Difficulty 16 uses the full 204-pixel height with
        // rinkX 0, giving 13 rows and 224 pixels instead of 12 rows and 208.
        rinkX = 19;
        mapHeight = 185;
        mapRowCount = (short)((mapHeight + 16 - 1) / 16);
        if ( difficulty == 16 ) {
          rinkX = 0;
          mapHeight = 204;
          mapRowCount = (short)((mapHeight + 16 - 1) / 16);
        }
        mapPixelHeight = (mapRowCount + 1) * 16;

        // The 192x224 buffer is created once and reused by later loads; only its graphics wrappers
        // are rebuilt.
        if (buffer == null) {
          buffer = Image.createImage(192, 224);
        }
        bufferGraphics = buffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
      } else if ( introStep == 2 ) {
        try {
          int fileIndex = priceTable[levelRow * 2 * 2] - 47;
          // Each file decodes into three images kept in consecutive slots. Filling the first slot
          // marks the block as cached, so a level that repeats a file skips the read. levelCol
          // then picks one image of the three.
          if ( spriteImages[fileIndex * 3] == null ) {
            DataInputStream din = openResource(strings[priceTable[levelRow * 2 * 2]]);
            byte[] buf = new byte[priceTable[levelRow * 2 * 2 + 1]];
            din.read(buf, 0, buf.length);
            closeStream(din);
            for (int i = 0; i < 3; i++) {
              spriteImages[fileIndex * 3 + i] = decodeImage(buf, i);
            }
          }
          backgroundImage2 = spriteImages[fileIndex * 3 + levelCol];
          // The width in 16-pixel tiles. If the load throws, the catch leaves backgroundImage2 and
          // viewportX unchanged.
          viewportX = backgroundImage2.getWidth() / 16;
        } catch (Exception e) {
        }
      } else if ( introStep == 3 ) {
        try {
          int fileIndex = priceTable[(levelRow * 2 + 1) * 2] - 47;
          if ( spriteImages[fileIndex * 3] == null ) {
            DataInputStream din = openResource(strings[priceTable[(levelRow * 2 + 1) * 2]]);
            byte[] buf = new byte[priceTable[(levelRow * 2 + 1) * 2 + 1]];
            din.read(buf, 0, buf.length);
            closeStream(din);
            for (int i = 0; i < 3; i++) {
              spriteImages[fileIndex * 3 + i] = decodeImage(buf, i);
            }
          }
          bannerImage = spriteImages[fileIndex * 3 + levelCol];
          viewportY = bannerImage.getWidth() / 16;
          // All four animation fields are set to -1 together after the banner loads.
          animSpeed = animFrame = animCount = animTimer = -1;
        } catch (Exception e) {
        }
      }


      else if ( introStep == 4 ) {
        bullets = new RandomUtil[9];
        bullets[0] = new RandomUtil(13, 0);

        // The segment starts with two unsigned shorts, mapWidth then busyTimer, followed by two
        // bytes per cell. A 10x8 map, for example, copies 160 bytes from offset 4.
        byte [] buf = readSegment( openResource(strings[40+levelRow]), 0);
        int i = 0;
        mapWidth = readUnsignedShortAt(buf, 0);
        busyTimer = readUnsignedShortAt(buf, 2);
        soundBuffer = new byte[mapWidth * busyTimer * 2];
        System.arraycopy(buf, 4, soundBuffer, 0, soundBuffer.length);
      }


      else if ( introStep == 5 ) {
        // Sprite 1 is built over steps 5, 6 and 7 in that order: create it, set layerCount to 4,
        // then load layers 1 to 3. Each step needs the object from the step before.
        sprites[1] = new Sprite(readSegment(openResource(strings[7]), 0), 3);
      } else if ( introStep == 6 ) {
        sprites[1].layerCount = 4;
        sprites[1].setFrames(0, 172, 186, -1, false);
      } else if ( introStep == 7 ) {
        for (int i = 1; i < 4; i++) {
          sprites[1].loadLayer(i, readSegment(openResource(strings[7]), i), false);
        }
        activeIndex = RandomUtil.nextInRange(-1, 1);
        sprites[0] = new Sprite(readSegment(openResource(strings[6]), 0), 1);
        // When activeIndex is -1, sprite 0 uses frames 0-7 with no extra layer. Otherwise it uses
        // frames 8-15 plus a layer read from segment activeIndex+1.
        if ( activeIndex == -1 ) {
          sprites[0].setFrames(0, 0, 7, -1, false);
        } else {
          sprites[0].setFrames(0, 8, 15, -1, false);
          sprites[0].loadLayer(1, readSegment(openResource(strings[6]), activeIndex + 1), true);
        }
        sprites[0].setFrames(0, 16, -1, -1, true);
        // Layer 0 of sprite 1 is limited to its last four frames.
        sprites[1].setFrameRange(0, sprites[1].frameCount - 4, sprites[1].frameCount - 1, 0);
        sprites[1].setFrames(1, 0, -2, 0, false);
        sprites[1].setFrames(2, 0, -2, 0, false);
        sprites[1].setFrames(3, 0, -2, 0, false);
      } else if ( introStep == 8 ) {
        drawSidePanel(currentCard, true);
      } else if ( introStep == 9 ) {
        drawBottomPanel(true);
      } else if ( introStep == 10 ) {
        drawSidePanel(selectedItem, false);
      } else if ( introStep == 11 ) {
        drawBottomPanel(false);
      } else if ( introStep == 12 ) {
        sprites[10] = new Sprite(readSegment(openResource(strings[17]), 0), 0);
        sprites[10].setFrames(0, 0, -1, -1, true);
        {
          bullets[1] = new RandomUtil(22, 0);
        }
      } else if ( introStep == 13 ) {
        sprites[13] = new Sprite(readSegment(openResource(strings[20+saveData[3]]), 0), 0);
        if ( difficulty == 16 ) {
          sprites[13].setFrames(0, 4, -1, -1, true);
        } else {
          sprites[13].setFrames(0, 0, -1, -1, true);
        }
        if ( difficulty != 16 ) {
          sprites[20] = new Sprite(readSegment(openResource(strings[27]), 0), 0);
          sprites[20].setFrames(0, 0, -1, -1, true);
        }

        sprites[24] = new Sprite(readSegment(openResource(strings[31]), 0), 0);
        // Card 0 takes its frame from saveData[74]; any other card uses card minus 1, so
        // currentCard 3 shows frame 2. drawRoundSummary repeats this rule.
        int dirX = (currentCard == 0) ? saveData[74] : currentCard - 1;
        sprites[24].setFrames(0, dirX, dirX, -1, false);
        int dirY = (selectedItem == 0) ? saveData[74] : selectedItem - 1;
        sprites[24].setFrames(0, dirY, dirY, -1, true);
      } else if ( introStep == 14 ) {
        // All eight units must exist before resetGame runs.
        units = new Unit[8];
        for (int i = 0; i < 8; i++) {
          units[i] = new Unit(1, 0);
        }
        resetGame();
      } else if ( introStep == 15 ) {
        loadAssets2();
      } else if ( introStep == 16 ) {
        createPuck();

        // Difficulty 16 always uses loadLevel2. Otherwise pendingAction -1 either sets up unit 0
        // and the boss directly (difficulty 32) or calls loadLevel, and pendingAction 0 calls
        // initLevel.
        if ( difficulty == 16 ) {
          loadLevel2();
        } else if ( pendingAction == -1 ) {
          if ( difficulty == 32 ) {
            units[0].mode = 2;
            units[0].selected = true;
            units[0].setAction(1, units[0].direction);
            boss.setMode(1);
            boss.speedX = boss.speedY = 0;
          } else {
            loadLevel();
          }
        } else if ( pendingAction == 0 ) {
          initLevel();
        }
        if ( difficulty == 16 ) {
          playSoundId(0x02);
        } else {
          playSoundId(0x04);
        }
        redraw = true;
        requestRedraw();

        introStep++;
      } else if ( introStep < 19 ) {
        introStep++;
        requestRedraw();
      }
    }

    if ( introStep < 16 ) {
      drawIcon(136);
      drawRegion(0xFFFFFFFF, 0xFFFFFF, 11, 194, 154, 5);
      // The bar is introStep*10 pixels wide, so at step 15 it reaches 150 inside the 154-pixel
      // outline. The marker sprite follows the bar's right end.
      drawRegion(0xFF8000, 0xFFFFFFFF, 13, 195, introStep * 10, 3);
      drawSpriteFrame(21, 0, frameTime, 13 + introStep * 10 - 6, 190, 0, -1);
      ++introStep;
    } else {
      // The prompt shows on 3 of every 6 frames, and input is only accepted once introStep has
      // reached 19.
      if ((frameTime % 6) < 3) {
        drawText(strings[156], 88, 185, 16);
      }
      if ( introStep == 19 && isKeyPressed(8208) ) {
        if ( difficulty == 16 ) {
          screenState = 10;
        } else {
          screenState = 5;
        }
      }
    }
  }

  // Picks the row with the best stats, comparing the columns in order
  private static void chooseBestAction() {
    // endIdx is exclusive, so by default rows 0 to 2 are scanned. When clearCount equals nextStep,
    // rows 4 to 6 are scanned instead.
    int startIdx = 0, endIdx = 3;
    if ( clearCount == nextStep ) {
      startIdx = 4;
      endIdx = 7;
    } else if ( clearCount == resultTie ) {
      // In the resultTie case with defaultSlots[0] at 0: if neither row 3 nor row 7 has a positive
      // first stat, rows 0 to 6 are scanned. Otherwise endIdx 0 stops the loop and the larger of
      // rows 3 and 7 wins directly, with row 3 winning a tie.
      if ( defaultSlots[0] == 0 ) {
        if ( actionTable[3][0] <= 0 && actionTable[7][0] <= 0 ) {
          endIdx = 7;
        } else {
          startIdx = (actionTable[3][0] >= actionTable[7][0]) ? 3 : 7;
          endIdx = 0;
        }
      } else {
        // When defaultSlots[0] is non-zero, row 3's first stat is zeroed before rows 0 to 6 are
        // scanned.
        actionTable[3][0] = 0;
        endIdx = 7;
      }
    }
    counter = startIdx;
    // Compares the four columns in order, and a full tie keeps the earlier row. For example,
    // (5,2,...) against (5,3,...) picks the second row.
    for (int i = startIdx + 1; i < endIdx; i++) {
      if ( actionTable[i][0] > actionTable[counter][0] ) {
        counter = i;
      } else if ( actionTable[i][0] == actionTable[counter][0] ) {
        if ( actionTable[i][1] > actionTable[counter][1] ) {
          counter = i;
        } else if ( actionTable[i][1] == actionTable[counter][1] ) {
          if ( actionTable[i][2] > actionTable[counter][2] ) {
            counter = i;
          } else if ( actionTable[i][2] == actionTable[counter][2] ) {
            if ( actionTable[i][3] > actionTable[counter][3] ) {
              counter = i;
            }
          }
        }
      }
    }
    Boss.selectPlayer(counter, false);
  }

  private static void drawRoundSummary() {
    drawMode = 171;
    paintPanel(false);
    // The name is drawn twice, the second time with caching on. Its x position puts a 13-pixel
    // icon, a 4-pixel gap and a name textWidth pixels wide centred on 88. With textWidth 40 the
    // group starts at 60 and the name at 77.
    cacheEnabled = false;

    // Rows 0-3 belong to the currentCard side and rows 4-7 to the selectedItem side.
    if ( counter < 4 ) {
      drawText(currentCard == 0 ? playerName : strings[232 + currentCard - 1], 78, 49, 8192);
      cacheEnabled = true;
      drawText(
          currentCard == 0 ? playerName : strings[232 + currentCard - 1], 88 - ((textWidth + 4 + 13) / 2) + 4 + 13, 49, 8192);
      drawRegion(0, 0xFFFFFFFF, 88 - ((textWidth + 4 + 13) / 2) + 2, 47, 13, 0x0A);
      sprites[24].drawFrame(graphics, currentCard == 0 ? saveData[74] : currentCard - 1, 88 - ((textWidth + 4 + 13) / 2), 45, 0, 0, -1);
    } else {
      drawText(selectedItem == 0 ? playerName : strings[232 + selectedItem - 1], 78, 49, 8192);
      cacheEnabled = true;
      drawText(
          selectedItem == 0 ? playerName : strings[232 + selectedItem - 1], 88 - ((textWidth + 4 + 13) / 2) + 4 + 13, 49, 8192);
      drawRegion(0, 0xFFFFFFFF, 88 - ((textWidth + 4 + 13) / 2) + 2, 47, 13, 0x0A);
      sprites[24].drawFrame(graphics, selectedItem == 0 ? saveData[74] : selectedItem - 1, 88 - ((textWidth + 4 + 13) / 2), 45, 0, 0, -1);
    }

    // Values below 4 index names; larger values index strings.
    drawText(headerIndex < 4 ? names[headerIndex] : strings[headerIndex], 88, 60, 16);

    drawSpriteFrame(12, 2, stepTimer, 88, 75, 0, -1);

    // Rows 3 and 7 show one stat under their own label. Every other row shows all four columns.
    if ( counter % 4 == 3 ) {
      drawText(strings[172], 25, 105, 8192);
    } else {
      drawText(strings[162], 25, 105, 8192);
    }

    drawText("" + actionTable[counter][0], 151, 105, 8225);

    if ( counter % 4 != 3 ) {
      drawText(strings[163], 25, 120, 8192);
      drawText("" + actionTable[counter][1], 151, 120, 8225);
      drawText(strings[166], 25, 135, 8192);
      drawText("" + actionTable[counter][2], 151, 135, 8225);
      drawText(strings[165], 25, 150, 8192);
      drawText("" + actionTable[counter][3], 151, 150, 8225);
    }

    if ( isKeyPressed(2105360) ) {
      // saveData[64] values 1, 6 or 11 take priority. After that, difficulty bits 1 or 32 go to
      // screen 19. For difficulty 4, saveData[20] values 3, 8 or 13 lead to state 20, and any
      // other value to screen 71.
      if ( saveData[64] == 1 || saveData[64] == 6 || saveData[64] == 11 ) {
        screenState = 32;
      } else if ( (difficulty & (1 | 32)) != 0 ) {
        setScreen(19, 0);
      } else if ( difficulty == 4 ) {
        if ( saveData[20] == 3 || saveData[20] == 8 || saveData[20] == 13 ) {
          screenState = 20;
          keyState = 0;
        } else {
          setScreen(71, 0);
        }
      }
      requestRedraw();
    }

    // stepTimer stops at the last frame of sequence 2, so the animation holds its final frame.
    if ( (stepTimer < sprites[12].getSequenceLength(2) - 1) ) {
      ++stepTimer;
    }
    drawSoftKeys(true, 69, -1);
  }

  private static void drawChoiceScreen() {
    // saveData[64] 1 maps to 2, 6 maps to 1, and anything else maps to 0. count selects the frame
    // and the layer drawn.
    int count = saveData[64] == 1 ? 2 : (saveData[64] == 6 ? 1 : 0);
    drawMode = difficulty == 32 ? 76 : (difficulty == 1 ? 77 : 78);
    paintPanel(false);

    // Sprite 25 is loaded lazily. The first call shows the icon, loads the sprite and returns
    // before the soft keys are drawn, and the next call draws the screen. Leaving the screen frees
    // the sprite, so a later visit loads it again.
    if ( sprites[25] == null ) {
      drawIcon(136);
      sprites[25] = new Sprite(readSegment(openResource(strings[32]), 0), 0);
      sprites[25].setFrames(count * 2 + 1, count, count, -1, true);
      requestRedraw();
      fadeTimer = 1;
      return;
    } else {
      fillBox(610, 88, 45, -1509949168);
      drawRegion(0, 0xFFFFFFFF, 43, 131, 91, 43);

      sprites[25].drawLayered(graphics, count, 88, 134, 0, 0, 0, count * 2 + 1, -1);

      if ( isKeyPressed(2105360) ) {
        if ( (difficulty & (1 | 32)) != 0 ) {
          setScreen(19, 0);
        } else if ( difficulty == 4 ) {
          if ( saveData[20] == 3 || saveData[20] == 8 || saveData[20] == 13 ) {
            screenState = 20;
            keyState = 0;
          } else {
            setScreen(71, 0);
          }
        }
        releaseSprite(25);
        requestRedraw();
      }
    }
    drawSoftKeys(true, 69, -1);

  }

  private static void drawScoreTable() {
    drawMode = 161;
    paintPanel(false);
    drawText(strings[324], 10, 30, 8192);
    drawText(strings[173], 166, 30, 8224);

    int color1 = 0;
    int award2;
    // The ninth right-hand value is derived from the ninth left-hand value, so 58 gives 42.
    cellData[17] = (short)(100 - cellData[8]);

    for (int i = 0; i < 9; i++) {
      drawText(strings[162 + i], 88, 45 + i * 15, 8208);

      award2 = 0;
      // Row i compares cellData[i] with cellData[9+i]. Only the strictly larger side has 1 added
      // to its flags, so equal values leave both unmarked.
      if ( cellData[0 + i] > cellData[9 + i] ) {
        award2 = 0x00000001;
      }
      drawText("" + cellData[0 + i], 10, 45 + i * 15, 8192 + award2);
      color1 = 0;
      if ( cellData[9 + i] > cellData[0 + i] ) {
        color1 = 0x00000001;
      }
      drawText("" + cellData[9 + i], 166, 45 + i * 15, 8224 + color1);
    }

    if ( isKeyPressed(2105360) ) {
      // Leaving the table also resets stepTimer and sets fadeTimer to 1 for the next screen.
      screenState = 22;
      stepTimer = 0;
      fadeTimer = 1;
    }
    drawSoftKeys(true, 69, -1);
  }

/*
 * Runs several per-frame menu screens of a game: a two-pick card grid, a stat-point editor over
 * four slots, a layout settings screen, a new-game menu and a setup screen that picks slot types
 * and names. Each update method first repaints its area with fillRect, drawTextColor and sprite
 * paints. It then tests isKeyDown for its keys and changes the shared static state (cursor,
 * cursorIndex, currentSlot, saveData bytes, levelData2 rows). It leaves through setScreen, often
 * after writing the record with loadSaveRecord(true). The redraw, cursorMoved and cursorPrev flags
 * carry partial-repaint decisions from one frame to the next.
 */

/**
 * All state is static, so values set by one screen's update, such as currentSlot, cursor or
 * savedBytes, are still there when another screen's update runs.
 */

    public static boolean isRunning;
    public static boolean enableDebug = false;
    static int defenseAlpha;
    static int defenseScrollOffset;
    static int defenseScroll;
    static Unit[] pickups;
    static RandomUtil[] mapPoints;
    static RandomUtil uiBar;
    static RandomUtil[] enemies;
    static long lastFrameTime;
    static short[] unlockedMaps;
    static TextBox textBox;
    static Image bfAux;
    /**
     * Filled on first use by updateSlotSelect and set back to null whenever that screen is left,
     * so the next visit reloads it.
     */
    static byte[] dataBuffer = null;
    /**
     * Holds levelData2[0] entries 3, 5, 6, 7 and 12, taken when slot 0 is confirmed and written
     * back by updateNewGame's back branch.
     */
    static byte[] savedBytes;
    /*----------------------------------------------------------------
    |   Variables for the menu
    ----------------------------------------------------------------*/
    public static int menuId;
    /**
     * Row the cursor just left, or -1 when none; updateOptionsMenu sets it to 5 after distributing
     * points so that every row repaints.
     */
    static int cursorPrev;
	/**
	 * For each team, four column offsets into its 13-byte record; these columns are summed for the
	 * 400 cap and raised when points are spent.
	 */
    /**
     * For each slot, the four levelData2 columns listed in order on the stat screens; slotKeys
     * gives the matching string ids for their labels.
     */
    public static final int[][] slotOrder;
    public static final int[][] slotKeys;

    /**
     * Card picker with ids laid out 8 per row. Ids 40 and up are shown on a second page
     * (bonusCount 1) and drawn from row 0 again. slotLimit is a working copy of whichever of
     * currentCard and selectedItem is being edited, and it is written back at the end.
     */
    private static void updateSlotSelect()
    {

        if(dataBuffer == null)
        {
            // Only the first 412 bytes of the loaded resource are kept.
            byte[] tempData = openResource(openResource(strings[44]), 73);
            dataBuffer = new byte[412];
            System.arraycopy(tempData, 0, dataBuffer, 0, dataBuffer.length);
        }
        int slotLimit = resultRank == 0 ? currentCard : selectedItem;
        // A nonzero saveData[17] adds id 50 to the grid.
        int maxCardId = saveData[17] == 0 ? 50 : 51;

        drawMode = 77;
        paintPanel(false);
        fillRect(0, -1, 15, 33, 109, 30);
        if(resultRank == 1)
            fillRect(0, -1, 62, 81, 109, 30);
        if(resultRank == 0)
        {
            fillRect(0xfbcd75, -1, 10, 28, 109, 30);
        } else
        {
            fillRect(0x5c4a51, -1, 10, 28, 109, 30);
            fillRect(0xfbcd75, -1, 57, 76, 109, 30);
        }
        for(int j = 0; j < 4; j++)
        {
            fillRect(0, -1, 79, 32 + j * 6, 30, 4);
            // Each card has four shorts at 4 + card * 8 + 2 * j. For card 3 and j = 2 that is
            // offset 4 + 24 + 4 = 32.
            fillRect(0xff9000, -1, 79, 32 + j * 6, (30 * nextShort(dataBuffer, 4 + currentCard * 8 + 2 * j)) / 30, 4);
            if(resultRank == 1)
            {
                fillRect(0, -1, 67, 80 + j * 6, 30, 4);
                fillRect(0xff9000, -1, 67, 80 + j * 6, (30 * nextShort(dataBuffer, 4 + selectedItem * 8 + 2 * j)) / 30, 4);
            }
        }

        // saveData[3] chooses between two sets of one-letter labels for the four bars.
        if(saveData[3] == 0)
        {
            drawTextColor("A", 116, 30, 0x2020);
            drawTextColor("D", 116, 36, 0x2020);
            drawTextColor("S", 116, 42, 0x2020);
            drawTextColor("C", 116, 48, 0x2020);
        } else
        {
            drawTextColor("\u00da", 116, 30, 0x2020);
            drawTextColor("O", 116, 36, 0x2020);
            drawTextColor("R", 116, 42, 0x2020);
            drawTextColor("A", 116, 48, 0x2020);        }
        if(saveData[3] == 0)
        {
            if(resultRank == 1)
            {
                drawTextColor("A", 60, 78, 0x2000);
                drawTextColor("D", 60, 84, 0x2000);
                drawTextColor("S", 60, 90, 0x2000);
                drawTextColor("C", 60, 96, 0x2000);
            }
        } else
        if(resultRank == 1)
        {            drawTextColor("\u00da", 60, 78, 0x2000);
            drawTextColor("O", 60, 84, 0x2000);
            drawTextColor("R", 60, 90, 0x2000);
            drawTextColor("A", 60, 96, 0x2000);
        }        int myCardId = currentCard == 50 ? (int)saveData[74] : currentCard;

        // Id 50 has no fixed sprite or name: it paints the frame stored in saveData[74] and shows
        // playerName.
        fillRect(0, -1, 17, 35, 13, 10);
        sprites[24].paint(graphics, myCardId, 15, 33, 0, 0, -1);
        drawTextColor(currentCard == 50 ? playerName : strings[232 + myCardId], 15, 48, 0x2000);
        if(resultRank == 1)
        {
            drawTextColor(strings[174], 88, 64, 16);


            int cpuCardId = selectedItem == 50 ? (int)saveData[74] : selectedItem;

            fillRect(0, -1, 150, 83, 13, 10);
            sprites[24].paint(graphics, cpuCardId, 148, 81, 0, 0, -1);
            drawTextColor(selectedItem == 50 ? playerName : strings[232 + cpuCardId], 161, 96, 0x2020);
        }

        fillRect(0x4f1800, -1, 0, 114, 176, 74);
        sprites[24].paint(graphics, bonusCount, 88, 118, 0, 0, 0, 0, -1);
        sprites[12].paint(graphics, 3, 165, 114, 0, 0, 0, 0, -1);
        sprites[12].paint(graphics, 4, 165, 174, 0, 0, 0, 0, -1);
        // When id 50 is enabled and the upper page is shown, the saveData[74] frame is drawn in
        // the cell that id 50 occupies.
        if(saveData[17] != 0 && bonusCount == 1)
            sprites[24].paint(graphics, saveData[74], 57, 132, 0, 0, -1);
        // The highlight blinks between two colours every 5 frames. For slotLimit 50 it sits at x
        // 22 + (10 % 8) * 17 = 56 and y 118 + (10 / 8) * 14 = 132.
        if(slotLimit >= 40)
        {
            drawTextColor(strings[98], 3, 103, 0);
            fillRect(-1, (frameTime % 10L) < 5L ? 0xff00 : 0xffffff, 22 + ((slotLimit - 40) % 8) * 17, 118 + ((slotLimit - 40) / 8) * 14, 14, 10);
        } else
        {
            drawTextColor(strings[187], 3, 100, 0);
            fillRect(-1, (frameTime % 10L) < 5L ? 0xff00 : 0xffffff, 22 + (slotLimit % 8) * 17, 118 + (slotLimit / 8) * 14, 14, 10);        }
        // On the first pick, the cursor moves to the second pick, starting one id after the first
        // and wrapping to 0 at the last id. On the second pick, both ids step forward by one (50
        // wraps to 0) and control passes to screenState 14.
        if(isKeyDown(2097152) || isKeyDown(8208))
        {

            if(resultRank == 0)
            {
                resultRank = 1;
                // With maxCardId 50 and currentCard 49, selectedItem starts at 0.
                selectedItem = currentCard >= maxCardId - 1 ? 0 : currentCard + 1;

                bonusCount = selectedItem >= 40 ? 1 : 0;
                paintMeter(true, 69, 70);
            } else
            {
                currentCard = currentCard == 50 ? 0 : currentCard + 1;
                selectedItem = selectedItem == 50 ? 0 : selectedItem + 1;
                screenState = 14;
                dataBuffer = null;
                drawMode = 77;
                paintPanel(false);
                setPendingScreen(136);
            }
        } else
        if(isKeyDown(1048576))
        {
            // Back from the second pick returns to the first. Back from the first leaves to screen
            // 19 and frees sprite 25 and dataBuffer.
            if(resultRank == 1)
            {
                resultRank = 0;
                bonusCount = currentCard >= 40 ? 1 : 0;
            } else
            {
                setScreen(19, 0);
                releaseSprite(25);
                dataBuffer = null;
            }
        } else
        {
            // Up moves one row back. From the top row it wraps to the last row, ids 48 to 50, and
            // switches to the upper page. With id 50 enabled, slotLimit 1 goes to 49 and slotLimit
            // 5 goes to 50.
            if(isKeyDown(1025))
            {
                int prevSlotLimit = slotLimit;
                if(slotLimit >= 8)
                {
                    slotLimit -= 8;
                    if(slotLimit < 40 && prevSlotLimit >= 40)
                        bonusCount--;
                } else
                {
                    if(saveData[17] != 0)
                        slotLimit = slotLimit <= 2 ? 48 + slotLimit : 50;
                    else
                        slotLimit = slotLimit <= 1 ? 48 + slotLimit : 49;
                    bonusCount = 1;                }
            }
            // Down adds 8, clamped to the last id, and turns the page when 40 is crossed. From 48
            // or more it wraps to the top row, so 49 becomes 1.
            if(isKeyDown(65538))
            {
                int prevSlotLimit = slotLimit;
                if(slotLimit < 48)
                {
                    if(slotLimit < 48)
                        slotLimit += 8;
                    if(slotLimit >= maxCardId)
                        slotLimit = maxCardId - 1;
                    if(slotLimit >= 40 && prevSlotLimit < 40)
                        bonusCount++;
                } else
                {
                    slotLimit -= 48;
                    bonusCount = 0;                }
            }
            // Left wraps from column 0 to column 7 of the same row; id 48 wraps to the last id
            // instead.
            if(isKeyDown(4100))
                if(slotLimit % 8 == 0)
                {
                    if(slotLimit == 48)
                        slotLimit = maxCardId - 1;
                    else
                        slotLimit = (slotLimit + 8) - 1;
                } else
                {
                    slotLimit--;                }
            // Right wraps from column 7 to column 0, and from the last id to 48. With maxCardId
            // 51, 50 goes to 48.
            if(isKeyDown(16392))
                if(slotLimit % 8 == 7)
                    slotLimit = (slotLimit + 1) - 8;
                else
                if(slotLimit == maxCardId - 1)
                    slotLimit = 48;
                else
                    slotLimit++;
            if(resultRank == 0)
                currentCard = slotLimit;
            else            
                selectedItem = slotLimit;
            paintMeter(true, 69, 70);
        }
    }

    /**
     * Edits the four values of levelData2[currentSlot] against spare points. The values cannot
     * drop below the slot's base bytes in saveData or rise above 100. cursorIndex 0 to 3 are the
     * rows, 4 is the distribute entry and 5 is the slot selector. Entry 5 can only be reached when
     * saveData[20] is nonzero, because maxOptions is then 6.
     */
    private static void updateOptionsMenu()
    {
        paintPanel(false);

        int maxOptions = saveData[20] == 0 ? 5 : 6;
        int unitPoints = nextShort(levelData2[currentSlot], 11);


        // The entry-4 line is repainted only on a full redraw or when the cursor enters or leaves
        // it.
        if(redraw || (cursorMoved && (cursorPrev == 4 || cursorIndex == 4)))
        {
            fillRect(0, -1, 0, 125, 176, 16);
            if(cursorIndex == 4)
                drawSpriteFrame(21, 0, frameTime, 3, 127, 0, -1);
            drawTextColor(strings[115], 166, 127, 32 + (cursorIndex == 4 ? frameTime % 6L < 3L ? 0 : 1 : 0));
        }        
        if(redraw)
        {
            if(cursorIndex == 5)
            {
                fillRect(0, -1, 0, 30, 176, 17);
                sprites[12].paint(graphics, 1, 40, 31, 0, 0, 0, 0, -1);
                sprites[12].paint(graphics, 2, 136, 31, 0, 0, 0, 0, -1);
            }

            drawTextColor(names[currentSlot], 88, 32, 16);
            fillRect(0, -1, 0, 55, 176, 53);
            paintMeter(true, 69, 70);
            drawTextColor(strings[116] + " " + unitPoints, 88, 150, 16);
            // While saveData[20] is 0 the header shows a fixed 3/3 page label, with different text
            // for slot 0 and for the other slots.
            if(saveData[20] == 0) 
            {
                if(currentSlot == 0)
                    drawCenteredText(strings[231] + " 3/3");
                else
                    drawCenteredText(strings[203] + "-" + currentSlot + "   3/3");
            } else
                drawCenteredText(strings[118]);
        } else
        {
            drawPanelFrame(graphics, 0, 150, 176, 11);
            sprites[12].paint(graphics, 0, 88, 0, 0, 0, 0, 0, -1);
            drawTextColor(strings[116] + " " + unitPoints, 88, 150, 16);
            drawPanelFrame(graphics, 0, 0, 176, 204);
        }

        // Row r is drawn at y 60 + r * 12, so row 2 sits at y 84 and its highlight band covers y
        // 80 to 94.
        for(int row = 0; row < 4; row++)
            if(redraw || (cursorMoved && (cursorPrev == row || cursorIndex == row) || cursorPrev == 5))
            {
                if(cursorIndex == row)
                {
                    fillRect(0x998a87, -1, 0, (60 + row * 12 - 1) - 3, 176, 14);
                    drawSpriteFrame(21, 0, frameTime, 3, 60 + row * 12 - 2, 0, -1);
                } else
                if(cursorPrev == row)
                    fillRect(0, -1, 0, (60 + row * 12 - 1) - 3, 176, 14);
                drawTextColor(strings[slotKeys[currentSlot][row]], 77, 60 + row * 12 + 0, 0x2020);
                drawTextColor("" + levelData2[currentSlot][slotOrder[currentSlot][row]] + "%", 165, 60 + row * 12 + 0, 0x2020);
                fillRect(0x676767, -1, 89, 60 + row * 12 + 1, 50, 5);
                // Both bars scale a 0 to 100 value to 50 pixels; the darker bar shows the base
                // value over the current one. A value of 70 gives 35 pixels.
                fillRect(0xcaff4b, -1, 89, 60 + row * 12 + 1, (50 * levelData2[currentSlot][slotOrder[currentSlot][row]]) / 100, 5);
                fillRect(0x2dd300, -1, 89, 60 + row * 12 + 1, (50 * saveData[82 + currentSlot * 13 + slotOrder[currentSlot][row]]) / 100, 5);
            }

        if(cursorIndex < 5)
        {
            // description of the selected entry
            fillRect(0, -1, 0, 166, 176, 15);
            // Description ids are 205 + slotKeys - 109, so a label id of 111 gives description
            // 207; entry 4 always uses 211.
            drawTextArea(strings[cursorIndex == 4 ? 211 : 205 + slotKeys[currentSlot][cursorIndex] - 109], 170, 220, -16768768);
        }
        // cursorMoved stays true, so the selected row repaints every frame and its animated marker
        // keeps running. Resetting cursorPrev clears a row that was left only once.
        redraw = false;
        cursorMoved = true;
        cursorPrev = -1;
        if(isKeyDown(8208) && cursorIndex == 4)
        {
            distributeStatPoints();
            cursorPrev = 5;
            redraw = true;
            return;
        }
        // In the first-run flow (saveData[20] 0), confirm steps through slots 0, 1, 2 and 3. Slot
        // 0 stores five bytes in savedBytes before going to screen 76, slot 3 sets saveData[17],
        // and each branch saves the record. Otherwise confirm goes to screen 89 if values changed
        // or to screen 71 if not.
        if(isKeyDown(2097152))
        {
            if(saveData[20] == 0)
            {
                if(currentSlot == 0)
                {
                    saveOrRestoreStats(0);
                    savedBytes = new byte[5];
                    savedBytes[0] = levelData2[0][3];
                    savedBytes[1] = levelData2[0][5];
                    savedBytes[2] = levelData2[0][6];
                    savedBytes[3] = levelData2[0][7];
                    savedBytes[4] = levelData2[0][12];
                    loadSaveRecord(true);
                    setScreen(76, 0);
                    return;
                }
                if(currentSlot < 3)
                {
                    saveOrRestoreStats(currentSlot);
                    loadSaveRecord(true);
                    currentSlot++;
                    setScreen(56, 0);
                    return;
                }
                if(currentSlot == 3)
                {
                    saveOrRestoreStats(3);
                    releaseSprite(6);
                    releaseSprite(7);
                    releaseSprite(8);
                    releaseSprite(9);
                    setScreen(74, 0);
                    saveData[17] = 1;
                    loadSaveRecord(true);
                    return;
                }
                // Reached only when currentSlot is above 3, since slots 0 to 3 all return earlier.
                currentSlot++;
                setScreen(57, 0);
            } else
            {
                if(saveDirty)
                {
                    setScreen(89, 0);
                    return;
                } else
                {
                    setScreen(71, 0);
                    return;
                }
            }
            return;
        }
        if(isKeyDown(1048576))
        {
            if(saveData[20] == 0)
            {
                saveOrRestoreStats(-1);
                setScreen(57, 0);
                return;
            }
            setScreen(71, 0);
            return;
        }
        if(isKeyDown(1025))
        {
            cursorPrev = cursorIndex;
            // Adding maxOptions - 1 keeps the result non-negative: with 5 options, 0 moves to 4.
            // Landing on 5 forces a redraw to paint the selector arrows.
            cursorIndex = (cursorIndex + maxOptions - 1) % maxOptions;
            if(cursorIndex == 5)
            {
                redraw = true;
                return;
            }
        } else
        if(isKeyDown(65538))
        {
            cursorPrev = cursorIndex;
            cursorIndex = (cursorIndex + 1) % maxOptions;
            if(cursorIndex == 5)
            {
                redraw = true;
                return;
            }
        } else
        if((isKeyRepeat(4100) && bonusPoints > 6 && bonusPoints % 2 == 0 || isKeyDown(4100)) && cursorIndex < 4)
        {
            // decrease stat, not below the base value
            if(levelData2[currentSlot][slotOrder[currentSlot][cursorIndex]] > saveData[82 + currentSlot * 13 + slotOrder[currentSlot][cursorIndex]])
            {
                // The point goes back to the pool at index 11, and saveDirty makes confirm go to
                // screen 89.
                levelData2[currentSlot][slotOrder[currentSlot][cursorIndex]]--;
                unitPoints++;
                writeByte(levelData2[currentSlot], 11, unitPoints);
                saveDirty = true;
                return;
            }
        } else
        if((isKeyRepeat(16392) && bonusPoints > 6 && bonusPoints % 2 == 0 || isKeyDown(16392)) && cursorIndex < 4 && unitPoints > 0)
        {
            // increase stat, up to 100
            if(levelData2[currentSlot][slotOrder[currentSlot][cursorIndex]] < 100)
            {
                // Raising a value needs a spare point, tested in the condition above, and the row
                // must be under 100.
                levelData2[currentSlot][slotOrder[currentSlot][cursorIndex]] = (byte)(levelData2[currentSlot][slotOrder[currentSlot][cursorIndex]] + 1);
                unitPoints--;
                writeByte(levelData2[currentSlot], 11, unitPoints);
                saveDirty = true;
                return;
            }
        } else
        if(cursorIndex == 5)
        {
            // previous slot
            if(isKeyDown(4100))
            {
                // Slots wrap over 0 to 3; refreshSlot runs before the full redraw.
                currentSlot = (currentSlot + 4 - 1) % 4;
                refreshSlot();
                redraw = true;
                return;
            }
            // next slot
            if(isKeyDown(16392))
            {
                currentSlot = (currentSlot + 1) % 4;
                refreshSlot();
                redraw = true;
            }
        }
    }
    
    /**
     * Confirm commits slot 3, saves and goes to screen 71. Back returns to screen 62 with slot 0
     * selected and the cursor on the slot selector, entry 5.
     */
    private static void updateBackToMenu()
    {
        paintPanel(false);
        setPendingScreen(127);
        paintMeter(false, -1, -1);

        if(isKeyDown(2105360))
        {
            saveOrRestoreStats(3);
            loadSaveRecord(true);
            setScreen(71, 0);
            return;
        }
        if(isKeyDown(1048576))
        {
            setScreen(62, 0);
            currentSlot = 0;
            cursorIndex = 5;
        }
    }

    /**
     * Sets random values in the four layout bytes that the settings screen edits with cursor 2 to
     * 5, then saves and rebuilds both panels from them.
     */
    private static void randomizeLayout()
    {
        saveData[76] = (byte)RandomUtil.nextInt(0, 3);
        saveData[77] = (byte)RandomUtil.nextInt(0, 6);
        saveData[79] = (byte)RandomUtil.nextInt(0, 2);
        saveData[80] = (byte)RandomUtil.nextInt(0, 6);

        loadSaveRecord(true);
        refreshPanelA();
        refreshPanelB();
    }

    /**
     * Layout editor. Cursor 0 and 1 change saveData[73] and saveData[74], cursor 2 to 5 change the
     * panel bytes 76, 77, 79 and 80, and cursor 6 randomizes. On a frame where sprite 6 is not
     * loaded, it only loads sprites 6 to 9, builds both panels and returns.
     */
    private static void updateSettingsScreen()
    {

        paintPanel(false);
        if(sprites[6] == null)
        {
            refreshDisplay();
            refreshPanelA();
            refreshPanelB();
            return;
        }
        // The entry count comes from the menu data, so both up and down wrap over it.
        int menuSize = readUnsigned(menuId, 5);
        if(redraw)
            drawCenteredText(strings[202] + " 2/2");
        int bankButtonY;

        int bankButtonX2;
        int bankButtonX;
        // Arrow positions: entries 0 and 1 use one column with a row each, and every later entry
        // shares a single row.
        if(cursor <= 1)
        {
            bankButtonY = 130;
            bankButtonX2 = 155;
            bankButtonX = cursor != 0 ? 73 : 48;
        } else
        {
            bankButtonY = 97;
            bankButtonX2 = 163;
            bankButtonX = 118;
        }
        fillRect(0, -1, 137, 52, 13, 10);
        fillRect(0, -1, 137, 77, 13, 10);
        // saveData[73] is offset by 40 to choose its sprite frame, while saveData[74] is used as
        // the frame directly.
        sprites[24].paint(graphics, saveData[73] + 40, 135, 50, 0, 0, -1);
        sprites[24].paint(graphics, saveData[74], 135, 75, 0, 0, -1);
        if(redraw || cursor == 6 || cursorPrev == 6)
        {
            fillRect(0, -1, 0, 164, 176, 14);
        }
        if(cursorMoved)
        {
            drawPanelFrame(graphics, 81, 118, 98, 16);
            sprites[12].paint(graphics, 0, 88, 0, 0, 0, 0, 0, -1);
        }
        paintMenu(0);
        if(cursor < 6)
        {
            sprites[12].paint(graphics, 1, bankButtonY, bankButtonX, 0, 0, 0, 0, -1);
            sprites[12].paint(graphics, 2, bankButtonX2, bankButtonX, 0, 0, 0, 0, -1);
        }
        redraw = false;
        fillRect(0, -1, 104, 102, 52, 48);
        sprites[12].paint(graphics, 5, 130, 141, 0, 0, 0, 0, -1);
        drawSpriteFrame(6, 0, frameTime, 130, 141, 0, -1);
        if(isKeyDown(2097152))
        {
            // saveData[78] always follows saveData[77] two steps later modulo 6, so 5 gives 1.
            saveData[78] = (byte)((saveData[77] + 2) % 6);
            setScreen(56, 0);
            return;
        }
        if(isKeyDown(1048576))
        {
            setScreen(47, 0);
            releaseSprite(6);
            releaseSprite(7);
            releaseSprite(8);
            releaseSprite(9);
            return;
        }
        if(isKeyDown(8208) && cursor == 6)
        {
            randomizeLayout();
            return;
        }
        // Key 20492 is tested first; 16392 then decides +1, otherwise -1.
        if(isKeyDown(20492))
        {
            int theOffset = isKeyDown(16392) ? 1 : -1;
            if(cursor == 0)
            {
                // Each range is added before the modulo so that a step down from 0 wraps: 0 minus
                // 1 gives (0 + 10 - 1) % 10 = 9.
                saveData[73] = (byte)((saveData[73] + 10 + theOffset) % 10);
                return;
            }
            if(cursor == 1)
            {
                // saveData[74] stays within 52 to 59: from 52, a step down gives 52 + (7 % 8) =
                // 59.
                saveData[74] = (byte)(52 + (((saveData[74] - 52) + 8 + theOffset) % 8));
                return;
            }
            if(cursor == 2)
            {
                saveData[76] = (byte)((saveData[76] + 3 + theOffset) % 3);
                refreshPanelA();
                return;
            }
            if(cursor == 3)
            {
                saveData[77] = (byte)((saveData[77] + 6 + theOffset) % 6);
                refreshPanelA();
                saveData[78] = (byte)((saveData[77] + 2) % 6);
                return;
            }
            if(cursor == 4)
            {
                saveData[79] = (byte)((saveData[79] + 2 + theOffset) % 2);
                refreshPanelB();
                return;
            }
            if(cursor == 5)
            {
                saveData[80] = (byte)((saveData[80] + 6 + theOffset) % 6);
                refreshPanelB();
                return;
            }        } else
        {
            if(isKeyDown(1025))
            {
                cursor = (cursor + menuSize - 1) % menuSize;
                cursorMoved = true;
                return;
            }
            if(isKeyDown(65538))
            {
                cursor = (cursor + menuSize + 1) % menuSize;
                cursorMoved = true;            }
        }
    }

    /**
     * With saveData[76] at 0, frame choice saveData[77] is set on sprite 6 for range 0 to 4.
     * Otherwise it is set on sprite 7 or 8 (6 + saveData[76]), and that sprite index is passed to
     * sprite 6's setRange for the same range.
     */
    private static void refreshPanelA()
    {
        if(saveData[76] == 0)
        {
            sprites[6].setFrame(0, saveData[77], 0, 4, -1, false);
            return;
        }
        int slotIdx = 6 + saveData[76];
        sprites[slotIdx].setFrame(0, saveData[77], 0, -1, -1, false);
        sprites[6].setRange(slotIdx, 0, 4, 0);
        // The source sprite's frames are dropped once sprite 6 has used it; refreshDisplay loads
        // sprites 7 to 9 again.
        for(int i = 0; i < sprites[slotIdx].frames.length; i++)
        {
            sprites[slotIdx].frames[i] = null;
        }
        sprites[slotIdx].frames = null;
    }

    private static void refreshPanelB()
    {
        if(saveData[79] == 0)
        {
            sprites[6].setFrame(0, saveData[80], 5, 17, -1, false);
            return;
        }
        // saveData[79] of 1 selects sprite 9; panel B covers sprite 6's range 5 to 17.
        int slotIdx = 9 + saveData[79] - 1;
        sprites[slotIdx].setFrame(0, saveData[80], 0, -1, -1, false);
        sprites[6].setRange(slotIdx, 5, 17, 0);
        for(int i = 0; i < sprites[slotIdx].frames.length; i++)
        {
            sprites[slotIdx].frames[i] = null;
        }
        sprites[slotIdx].frames = null;
    }

    private static void refreshDisplay()
    {
        setPendingScreen(136);
        // Sprites 6 to 9 come from resources named by strings 12 to 15. Sprite 6 starts on range 0
        // to 18, which the two panels then overwrite.
        sprites[6] = new Sprite(openResource(openResource(strings[12]), 0), 0);
        sprites[6].loopCount = 1;
        sprites[6].setFrameSimple(0, 18, -1, -1, false);
        sprites[7] = new Sprite(openResource(openResource(strings[13]), 0), 0);
        sprites[8] = new Sprite(openResource(openResource(strings[14]), 0), 0);
        sprites[7].loopCount = 1;
        sprites[8].loopCount = 1;
        sprites[9] = new Sprite(openResource(openResource(strings[15]), 0), 0);
        sprites[9].loopCount = 1;
    }

    /**
     * Two-entry menu. Entry 1 jumps to slot 1's stat screen. The other entry rebuilds levelData2
     * from the default resource and goes on to screen 79. Back undoes slot 0's first-run edits.
     */
    private static void updateNewGame()
    {
        paintPanel(false);
        int menuSize = readUnsigned(menuId, 5);
        if(redraw)
            paintMeter(false, -1, -1);
        paintMenu(0);
        redraw = false;
        if(isKeyDown(2105360))
        {
            if(cursor == 1)
            {
                currentSlot = 1;
                setScreen(56, 0);
                return;
            }
            // The old levelData2 is replaced by a fresh 10 by 13 table, so rows are rebuilt from
            // defaults rather than merged.
            levelData2 = new byte[10][13];
            byte[] buffer = openResource(openResource(strings[44]), 0);
            // load the default stat table, two bytes per entry
            int scrollY = 34;
            // Each row skips one 2-byte word and then reads 10 shorts for rows 2 to 4, or 8 shorts
            // otherwise. Row 0 reads offsets 38 to 52 and row 1 starts at 56.
            for(int iRows = 0; iRows < 10; iRows++)
            {
                scrollY += 2;
                for(int iCols = 0; iCols < 10; iCols++)
                {
                    if((iRows >= 2 && iRows <= 4) || iCols < 8)
                    {
                        scrollY += 2;
                        levelData2[iRows][iCols] = (byte)readSignedShortAt(buffer, scrollY);
                    }
                }

            }
            setScreen(79, 0);
            return;
        }
        if(isKeyDown(1048576))
        {
            setScreen(62, 0);
            saveOrRestoreStats(-1);
            levelData2[0][3] = savedBytes[0];
            levelData2[0][5] = savedBytes[1];
            levelData2[0][6] = savedBytes[2];
            levelData2[0][7] = savedBytes[3];
            levelData2[0][12] = savedBytes[4];
            // The base bytes reset here are slot 0's columns 3, 5, 6, 7 and 12 (indices 85 to 94),
            // the same columns restored from savedBytes.
            saveData[85] = 35;
            saveData[87] = 35;
            saveData[88] = 35;
            saveData[89] = 35;
            saveData[94] = 10;
            currentSlot = 0;
            return;
        }
        if(isKeyDown(1025))
        {
            cursor = (cursor + menuSize - 1) % menuSize;
            cursorMoved = true;
            return;
        }
        if(isKeyDown(65538))
        {
            cursor = (cursor + menuSize + 1) % menuSize;
            cursorMoved = true;        }
    }

    /**
     * Setup for slots 1 to 3. It shows the current slot's base bars and the names chosen by each
     * slot's type byte. Left and right change the current slot's type and copy that type's default
     * row into its base values.
     */
    private static void updateSetupScreen()
    {
        int i;
        int k;

        paintPanel(false);

        // stat bars
        if(redraw)
            fillRect(0, -1, 0, 37, 176, 56);
        sprites[12].paint(graphics, 5, 29, 23+57, 0, 0, 0, 0, -1);
        drawSpriteFrame(6, 0, frameTime, 29, 23+57, 0, -1);

        // Only rows 2 and 3 have their labels repainted on every frame.
        for(int i2 = 0; i2 < 4; i2++)
        {
            if(redraw || i2 > 1)
            {
                fillRect(0, -1, 46+9, 35+10 + i2 * 10, 60, 10);
                drawTextColor(strings[slotKeys[currentSlot][i2]], 115, 35+10 + i2 * 10, 0x2020);
            }
            fillRect(0x676767, -1, 46+9+65, 35+10 + i2 * 10 + 1, 50, 5);
            fillRect(0x2dd300, -1, 46+9+65, 35+10 + i2 * 10 + 1, (50 * saveData[82 + currentSlot * 13 + slotOrder[currentSlot][i2]]) / 100, 5);
        }

        // name selector
        fillRect(0, -1, 0, 82+25, 176, 90);
        drawTextColor(strings[203], 88, 108+5, 16);
        // Names are strings[324 + type], where the type is at saveData[82 + slot * 13 + 10]: index
        // 105 for slot 1, 118 for slot 2 and 131 for slot 3.
        drawTextColor(strings[324 + saveData[105]], 88, 123+5, 17);
        drawTextColor(strings[324 + saveData[118]], 88, 138+5, 17);
        drawTextColor(strings[204], 88, 153+5, 16);
        drawTextColor(strings[324 + saveData[131]], 88, 168+5, 17);

        redraw = false;
        // The selector arrows sit on the current slot's name line: y 128, 143 or 173.
        k = currentSlot == 1 ? 123+5 : currentSlot == 2 ? 138+5 : 168+5;

        sprites[12].paint(graphics, 1, 40+1, k - 0, 0, 0, 0, 0, -1);
        sprites[12].paint(graphics, 2, 134+1, k - 0, 0, 0, 0, 0, -1);


        if(isKeyDown(1048576))
            setScreen(76, 0);
        else
        if(isKeyDown(2105360))
        {
            // Each name is copied one byte per char into saveData at 37, 46 and 55, 9 bytes apart.
            names[1] = strings[324 + saveData[105]];
            for(int i2 = 0; i2 < names[1].length(); i2++)
                saveData[37 + i2] = (byte)names[1].charAt(i2);
            names[2] = strings[324 + saveData[118]];
            for(int i2 = 0; i2 < names[2].length(); i2++)
                saveData[46 + i2] = (byte)names[2].charAt(i2);
            names[3] = strings[324 + saveData[131]];
            for(int i2 = 0; i2 < names[3].length(); i2++)
                saveData[55 + i2] = (byte)names[3].charAt(i2);
            releaseSprite(6);
            releaseSprite(7);
            releaseSprite(8);
            releaseSprite(9);
            setScreen(74, 0);
            saveData[17] = 1;
            loadSaveRecord(true);
        } else
            if(isKeyDown(1025))
            {
                // Up and down cycle currentSlot over 1 to 3 only; slot 0 is never selected here.
                currentSlot--;
                if(currentSlot == 0)
                    currentSlot = 3;
                refreshSlotData();

            } else
            if(isKeyDown(65538))
            {
                currentSlot++;
                if(currentSlot == 4)
                    currentSlot = 1;
                refreshSlotData();
            } else
            if(isKeyDown(20492))
            {
                k = isKeyDown(16392) ? 1 : -1;

                // Slot 3 cycles its type over 3 to 5 only: type 5 stepped up gives 3 + ((2 + 1 +
                // 3) % 3) = 3.
                byte curType = saveData[82 + currentSlot * 13 + 10];
                if(currentSlot < 3)
                {
                    // skip the other slot's choice and entries 3..5
                    byte oppType = saveData[82 + (currentSlot == 1 ? 2 : 1) * 13 + 10];
                    // Types are stored 1-based and wrap over 1 to 10. Type 2 stepped up, with the
                    // other slot on 6, passes 3, 4 and 5, skips 6 and lands on 7.
                    i = ((((curType - 1) + k) + 10) % 10) + 1;
                    while(i == oppType || (i >= 3 && i <= 5))
                        i = ((((i - 1) + k) + 10) % 10) + 1;
                } else
                    i = 3 + ((((curType - 3) + k) + 3) % 3);
                
                // The chosen type's default row, levelData2[i - 1], becomes the slot's base
                // values, and its column 10 is then overwritten with the type number.
                for(int j = 0; j < 13; j++)
                    saveData[82 + currentSlot * 13 + j] = levelData2[i - 1][j];
                saveData[82 + currentSlot * 13 + 10] = (byte)i;
                
                // Rebuilt over slots 0 to 3: bit 1 is set if any slot's column 2 is 0, and bit 2
                // if any slot's column 2 is 1.
                saveData[81] = (byte)0;
                for(int j = 0; j < 4; j++)
                {
                    if(saveData[82 + j * 13 + 2] == 0)
                        saveData[81] |= 1;
                    else
                    if(saveData[82 + j * 13 + 2] == 1)
                        saveData[81] |= 2;
                }
                refreshSlotData();

            }

        paintMeter(true, 69, 70);
    }

/*
 * Runs a set of menu, editor, credits and match-result screens on a full-screen canvas, with every
 * piece of state held in static fields. setScreen stores the target menu id and cursor, picks a
 * screenState and drawMode for that menu, and resets key, redraw and cursor tracking; per-screen
 * update methods then paint and read keys once per frame. The screens share saveData (four 13-byte
 * player slots from offset 82, plus flags, counters and league progress), a dataTable of 7-byte
 * records, and the sprites array, whose palettes are rewritten in place to recolor the player
 * figure. Match results play out over many frames, with resultTimer stepping through display, stat
 * recording and league progression.
 */

/**
 * Static helpers only; each screen method assumes sprites, strings and graphics are already set up
 * before it is called.
 */

    public static final int[] valuePairs = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
    static RandomUtil actor;
    static RandomUtil[] actors;
    static long menuStartTime;
    static Image backImage;
    static Image bufferImage;
    static Image titleImage;
    static int stepCounter;
    static int paletteIndex = 0;
    static int auxValue;
    static int auxIndex;
    static boolean stateFlag = false;
    static boolean menuFlag;
    static final int[] rowPositions = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    static int soundId;
    /**
     * Rows of two colors that applyColorRow writes into palette entries 8 and 9; a slot's byte 1
     * cycles 0..4 in the editor, one value per row.
     */
    static final int[][] colorPairs = {{62498, 62224}, {63856, 63056}, {63810, 62768}, {63875, 63297}, {62085, 61763}};
    /**
     * Eight-color schemes written by applyPartColors; a slot's byte 2 cycles 0..1 in the editor,
     * one value per row.
     */
    static final int[][] colorSchemes = {{65209, 65191, 64373, 64099, 63298, 65448, 64373, 63827},
            {64919, 64356, 63827, 63282, 62753, 64630, 64100, 63554}};
    /**
     * -1 means nothing is focused; any value of 0 or more freezes the clock in updateClock.
     */
    static int focusIndex;
   /**
    * Reads the static historyHead through a null-typed reference. Java resolves static access by
    * the declared type, so no exception is thrown and the field starts at historyHead's
    * already-initialized value of 0.
    */
    /**
     * Write position in a ring of 130 entries; drawRewardScreen advances cursorMenu around the
     * same ring until it reaches the entry just before this one.
     */
    // other form: public static int historyWrite = ((GameCanvas)null).historyHead; (GameCanvas.8.java) public static int historyWrite = historyHead; (GameCanvas.9.java)
    public static int historyWrite = GameCanvas.historyHead;
    public static int cursorMenu;
    /**
     * Credits scroll offset in fixed point with 8 fractional bits, so 53248 is 208 pixels, just
     * below the 204-pixel-high screen.
     */
    static int scrollPos = 53248;
    static int creditRollCount;
    /**
     * Flat table of 7-byte records, addressed as record * 7 + field by writeByte, readUnsigned and
     * readSigned.
     */
    public static byte[] dataTable;
    /**
     * Written by drawMenuItem whenever it draws the selected row, so paintMenu can repaint the row
     * the cursor is leaving.
     */
    static int cursorPrevRow;
    /**
     * Cursor row saved when menu 19 is confirmed or left.
     */
    static int defaultMenu = 0;
    public static int baseY = 102;
    /**
     * false freezes the clock; resetScreen and resetGame both clear it.
     */
    public static boolean canSelect;
    public static int resultTimer = 0;
    public static boolean confirmArmed;
    static int flashCount;
    public static int inputLock;
   /**
    * Starts at 80; events 65536 and 33554432 raise it to 140.
    */
    public static int frameDelayMillis = 80;
    public static boolean clearScreen;
    /**
     * Cleared while drawCreditsScroll measures a line so drawCenteredText returns a height without
     * painting.
     */
    public static boolean textDrawEnabled = true;
    static boolean bubbleText;
    static int dialogTimer;
    static int dialogBase;
    static int dialogCursor;
    static int dialogAlt;
    static boolean dragReleased;
    static int dialogStringIndex;
    static char[] digitBuffer;
    static int charPosition;

    /**
     * Gives the current slot random head shape, head color and body values, reapplies the sprites,
     * and rebuilds the byte-81 summary the same way the editor does.
     */
    private static void randomizeSlot() {
        // each save slot holds 13 bytes starting at offset 82
        int slotBase = 82 + currentSlot * 13;
        saveData[slotBase + 0] = (byte) RandomUtil.random(0, 4);
        saveData[slotBase + 1] = (byte) RandomUtil.random(0, 5);
        saveData[slotBase + 2] = (byte) RandomUtil.random(0, 2);
        loadSaveRecord(true);
        applyHeadSprite();
        applyBodySprites();
        // The summary is rebuilt from scratch so a bit left by an earlier choice is dropped; if
        // the body bytes are 0,1,1,0 the result is 3, and if all are 1 it is 2.
        saveData[81] = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (saveData[82 + slot * 13 + 2] == 0) {
                saveData[81] |= 1;
            } else if (saveData[82 + slot * 13 + 2] == 1) {
                saveData[81] |= 2;
            }
        }
    }

    /**
     * Per-frame editor for the current slot's three appearance bytes, with a randomize entry on
     * cursor row 3. The row count comes from field 5 of the dataTable record for menuId.
     */
    private static void updateSlotEditor() {
        paintPanel(false);
        // When the player sprite is not loaded yet, this frame only loads and colors it, and
        // drawing starts on the next call.
        if (sprites[6] == null) {
            loadPlayerSprites();
            applyBodySprites();
            return;
        }
        int menuCount = readUnsigned(menuId, 5);
        // Title, name and panel are painted only after setScreen or a state change sets redraw;
        // the preview below is cleared and repainted every frame.
        if (redraw) {
            drawCenteredText(names[currentSlot], 88, 42, 16);
            fillBox(0, -1, 0, 120, 176, 84);
            if (currentSlot == 0) {
                drawTitle(new StringBuffer()
                        .append(strings[231])
                        .append(" 2/3").toString());
            } else {
                drawTitle(new StringBuffer()
                        .append(strings[203])
                        .append("-")
                        .append(currentSlot).append("   2/3").toString());
            }
            if (cursor <= 2) {
                // The arrow frames appear only on the first three rows, the ones that cycle
                // values.
                sprites[12].paintFrame(graphics, 1, 48, 80, 0, 0, 0, 0, -1);
                sprites[12].paintFrame(graphics, 2, 128, 80, 0, 0, 0, 0, -1);
            }
        }
        fillBox(0, -1,
                62, 60, 52, 48);
        sprites[12].paintFrame(graphics, 5, 88, 99, 0, 0, 0, 0, -1);
        // Passing frameTime as the tick makes the preview animate, because drawSpriteFrame reduces
        // it modulo the frame count.
        drawSpriteFrame(6, 0, frameTime,
                88, 99, 0, -1);
        paintMenu(0);
        redraw = false;
        // Mask 2097152 leads to menu 62 and mask 1048576 to menu 56; both leave at once, so no
        // edit happens in that frame.
        if (isKeyPressed(2097152)) {
            setScreen(62, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (currentSlot == 0) {
                setScreen(56, 0);
                return;
            }
            setScreen(56, 0);
            return;
        }
        if (isKeyPressed(8208) && cursor == 3) {
            randomizeSlot();
            return;
        }
        // Inside mask 20492, mask 16392 picks direction +1 and anything else -1.
        if (isKeyPressed(20492)) {
            int direction = isKeyPressed(16392) ? 1 : -1;
            int base = 82 + currentSlot * 13;
            if (cursor == 0) {
                // Adding the modulus before % keeps the result non-negative: value 0 with
                // direction -1 gives (0 + 4 - 1) % 4 = 3.
                saveData[base + 0] = (byte) ((saveData[base + 0]
                        + 4 + direction) % 4);
                applyHeadSprite();
                return;
            }
            // Head color can be changed only while head shape is nonzero; with shape 0 this key
            // press does nothing.
            if (cursor == 1 && saveData[base + 0] != 0) {
                saveData[base + 1] = (byte) ((saveData[base + 1]
                        + 5 + direction) % 5);
                applyHeadSprite();
                return;
            }
            if (cursor == 2) {
                saveData[base + 2] = (byte) ((saveData[base + 2]
                        + 2 + direction) % 2);
                applyBodySprites();
                // Changing a body value can add or remove a bit, so the summary is rebuilt the
                // same way as in randomizeSlot.
                saveData[81] = 0;
                for (int slot = 0; slot < 4; slot++) {
                    if (saveData[82 + slot * 13 + 2] == 0) {
                        saveData[81] |= 1;
                    } else if (saveData[82 + slot * 13 + 2] == 1) {
                        saveData[81] |= 2;
                    }
                }
            }
        } else {
            if (isKeyPressed(1025)) {
                // Cursor wraps both ways: with four rows, moving up from 0 gives (0 + 4 - 1) % 4 =
                // 3.
                cursor = (cursor + menuCount - 1) % menuCount;
                cursorMoved = true;
                return;
            }
            if (isKeyPressed(65538)) {
                cursor = (cursor + menuCount + 1) % menuCount;
                cursorMoved = true;
            }
        }
    }

    /**
     * Copies one colorPairs row into palette entries 8 and 9 of the given sprite; colorIndex must
     * be 0..4.
     */
    private static void applyColorRow(int spriteIndex, int colorIndex) {
        for (int pair = 0; pair < 2; pair++) {
            sprites[spriteIndex].palette[8 + pair] = colorPairs[colorIndex][pair];
        }
    }

    /**
     * Head shape byte 0 picks frame 19 plus its value, so values 0..3 give frames 19..22; byte 1
     * picks the color row; the frame mapping sends frame 19 to the chosen frame.
     */
    private static void applyHeadSprite() {
        int i = 19 + saveData[82 + currentSlot * 13 + 0];
        applyColorRow(6,
                saveData[82 + currentSlot * 13 + 1]);
        sprites[6].setAnimation(0, i, i, -1, false);
        sprites[6].setFrameMapping(6, 19, 19, i);
    }

    /**
     * Recolors the player figure from the slot's body byte: the base sprite 6 first, then a second
     * sprite offset from 6 by saveData[76] using palette block saveData[77], then the sprite
     * chosen by saveData[79] using block saveData[80].
     */
    private static void applyBodySprites() {
        byte part = saveData[82 + currentSlot * 13 + 2];
        applyPartColors(6, 0, part);
        // The head is reapplied right after the base body scheme is written to sprite 6.
        applyHeadSprite();
        int sIndex = 6;
        // With saveData[76] equal to 0 this recolors sprite 6 again, in the block named by
        // saveData[77].
        applyPartColors(sIndex += saveData[76], saveData[77],
                (byte) part);
        refreshItemSprite();
        // Zero keeps sprite 6; otherwise value n picks sprite 8 + n, so 2 gives sprite 10.
        sIndex = saveData[79] == 0 ? 6
                : 9 + saveData[79] - 1;
        applyPartColors(sIndex, saveData[80], (byte) part);
        refreshAccessorySprite();
    }

    /**
     * Writes eight scheme colors into the block that starts at partIndex * paletteSize; with a
     * paletteSize of 16 and part 1 that is entries 16..23.
     */
    private static void applyPartColors(int spriteIndex, int partIndex, int schemeIndex) {
        for (int i = 0; i < 8; i++) {
            sprites[spriteIndex].palette[partIndex * sprites[spriteIndex].paletteSize + 0 + i] = colorSchemes[schemeIndex][i];
        }
    }

    /**
     * Paints horizontal color bands inside a clip window that grows around y = 102 on each call.
     * Starting from baseY 102, successive calls clip to rows 74..130, 46..158, 18..186, then a
     * window starting at -10.
     */
    private static void drawProgressBar() {
        editMode = true;
        clearScreen = true;
        if (baseY > 0) {
            fillBox(0, -1, 0, 0, 176,
                    204);
            baseY -= 28;
        } else {
            // A baseY at or below zero resets to 2, and the frame is not cleared on that call.
            baseY = 2;
        }
        setClipArea(graphics,
                0, baseY, 176, (102 - baseY) * 2);
        int delta;
        for (int i = 0; i < 204; i += delta) {
            int v;
            // A random step of 0 is replaced by 1, so the palette index moves on every band; it is
            // then clamped to 0..14.
            paletteIndex += (v = RandomUtil.random(-3, 3)) == 0 ? 1 : v;
            if (paletteIndex < 0) {
                paletteIndex = 0;
            } else if (paletteIndex > 14) {
                paletteIndex = 14;
            }
            // Each band is 3 to 12 rows high, subject to the random range rules, and is clipped at
            // 204 below.
            delta = RandomUtil.random(3, 12);
            int[] colors;
            // inputLock picks one of three palettes; any value other than 1 or 2 uses the default.
            if (inputLock == 1) {
                colors = ColorTable.firstPalette;
            } else if (inputLock == 2) {
                colors = ColorTable.secondPalette;
            } else {
                colors = ColorTable.defaultPalette;
            }
            graphics.setColor(colors[paletteIndex < 0 ? 0 : paletteIndex]);
            // the last band stops at the bottom of the screen
            if (i + delta > 204) {
                delta = 204 - i;
            }
            fillRectangle(0, i, 176, delta);
        }
    }

    /**
     * Marks a slot's flag in the array for the current mode (base 8 for mode 32, 11 for mode 1, 14
     * for mode 4) and starts the dialog animation. It works only for those modes, only while no
     * result is focused, and only the first time a flag is set; a repeat call on a set flag does
     * nothing.
     */
    static void selectSlot(int slotIndex) {
        if ((difficulty == 32) || ((difficulty == 1) || (difficulty == 4))) {
            if (focusIndex == -1) {
                int base = (difficulty == 32) ? 8 : ((difficulty == 1) ? 11 : 14);
                if (saveData[base + slotIndex] == 0) {
                    saveData[base + slotIndex] = 1;
                    loadSaveRecord(true);
                    countdown = 2;
                    focusIndex = slotIndex;
                    // Action 0 puts bullets[1] into state 0, which updateDialog treats as the
                    // opening phase.
                    bullets[1].setAction(0, bullets[1].flags);
                    canSelect = false;
                }
            }
        }
    }

    /**
     * Draws the dialog actor centered on the camera view and returns true once it has reached
     * state 1. While it is still in state 0, all dialog counters are reset every frame, and action
     * 1 starts when its opening animation ends.
     */
    private static boolean updateDialog(boolean drawCaption) {
        if (bullets[1].state == 0) {
            if (bullets[1].animEnded) {
                bullets[1].setAction(1, bullets[1].flags);
            }
            flashCount = 0;
            dialogAlt = 0;
            dialogCursor = 0;
            dialogBase = 0;
            dialogTimer = 0;
            dragReleased = false;
        }
        // Positions are fixed point with 8 fractional bits: cameraX 10 gives (10 + 88) << 8 =
        // 25088.
        bullets[1].posX = (cameraX
                + 88) << 8;
        bullets[1].posY = (cameraY
                + 102) << 8;
        bullets[1].paint(graphics, true);
        if (drawCaption) {
            sprites[10].paintFrame(graphics, 2, 1, 197, 0, 0, 0,
                    0, -1);
        }
        if (bullets[1].state == 1) {
            return true;
        }
        return false;
    }

    /**
     * Shows the text for the focused slot (string 213 + focusIndex) once the dialog is open, and
     * keeps countdown at 2 while it is visible.
     */
    private static void showResultScreen() {
        countdown = 2;
        fillBox(0, -1, 0, 0, 176, 40);
        fillBox(0, -1, 0, 164, 176, 40);
        if (updateDialog(true)) {
            bubbleText = true;
            drawCenteredText(strings[213 + focusIndex],
                    55, 170, 1946165504);
            bubbleText = false;
        }
        paintSoftKeys(true, -1, 75);
        // Closing clears the focus so selectSlot can accept another slot; selection is re-enabled
        // only when no timer slot is active.
        if (isKeyPressed(1048576) || ((isKeyPressed(8208)) && (dragReleased))) {
            flashCount = 0;
            countdown = 0;
            focusIndex = -1;
            editMode = true;
            if (activeTimerSlot < 0) {
                canSelect = true;
            }
        } else if ((isKeyPressed(8208)) && (!dragReleased)) {
            dialogTimer = dialogBase;
        }
    }

    /**
     * Sets animState to 28, 29 or 30. Mode 16 uses bossPhase; other modes compare clearCount with
     * resultCode before resultTie, so if both equal clearCount the result is 29.
     */
    private static void pickResultIcon() {
        if (difficulty == 16) {
            if (bossPhase == 2) {
                animState = 29;
            } else {
                animState = 28;
            }
        } else if (clearCount == resultCode) {
            animState = 29;
        } else if (clearCount == resultTie) {
            animState = 30;
        } else {
            animState = 28;
        }
    }

    /**
     * Multi-frame result sequence driven by resultTimer: the first call triggers the boss and
     * arms; later calls count frames, pick the result icon up to frame 60, record stats at 61, and
     * at 62 turn totals into percentages and hand over to screenState 9.
     */
    private static void drawResultPanel() {
        fillBox(0, -1, 0, 164, 176, 40);
        fillBox(16502133, -1, 0, 0, 176, 30);
        drawCenteredText(new StringBuffer().append("")
                .append(defaultSlots[0]).toString(), 83, 5, 4128);
        drawCenteredText(new StringBuffer().append("")
                .append(defaultSlots[1]).toString(), 93, 5, 4096);
        sprites[10].paintFrame(graphics, 32, 88,
                7, 0, 0, 0, 0, -1);
        drawCenteredText(currentCard == 0 ? playerName
                : strings[232 + currentCard - 1], 38, 20,
                8208);
        drawCenteredText(selectedItem == 0 ? playerName
                : strings[232 + selectedItem - 1], 138, 20,
                8208);
        fillBox(0, -1, 32,
                7, 13, 10);
        fillBox(0, -1, 134,
                7, 13, 10);
        sprites[24].paintModule(graphics,
                currentCard == 0 ? (int) saveData[74] : currentCard - 1, 30,
                5, 0, 0, -1);
        sprites[24].paintModule(graphics,
                selectedItem == 0 ? (int) saveData[74] : selectedItem - 1, 132,
                5, 0, 0, -1);
        // The dialog is updated only on calls after the arming call, and its caption is drawn only
        // while resultTimer is below 60.
        if (confirmArmed) {
            updateDialog(resultTimer < 60);
        }
        if (!confirmArmed) {
            boss.trigger(67108864, 1);
            confirmArmed = true;
        } else {
            resultTimer++;
            if (resultTimer < 6) {
                return;
            }
            if (resultTimer < 61) {
                // During the first 20 frames an animState of 0 or 25 is left as it is; after that
                // the icon is chosen every frame.
                if ((resultTimer <= 20)
                        && ((animState == 0) || (animState == 25))) {
                } else {
                    pickResultIcon();
                }
                if (difficulty2 < 4) {
                    drawCenteredText(strings[149],
                            88, 175, 16);
                }
                if (resultTimer == 60) {
                    animState = -1;
                    return;
                }
            } else if (resultTimer == 61) {
                fillBox(0, -1, 0, 92, 176,
                        32);
                drawCenteredText(strings[136], 88, 102, 17);
                recordMatchStats();
                // This counter stops increasing at 20.
                if (saveData[64] < 20) {
                    saveData[64]++;
                }
                loadSaveRecord(true);
            } else if (resultTimer == 62) {
                // Turns counts into percentages, with a zero total giving 0: totals 8 and 6 give 6
                // * 100 / 8 = 75.
                cellData[2] = cellData[1] == 0 ? (short) 0
                        : (short) (cellData[2] * 100 / cellData[1]);
                cellData[11] = cellData[10] == 0 ? (short) 0
                        : (short) (cellData[11] * 100 / cellData[10]);
                // Entries 8 and 17 become shares that add up to 100: 3 and 1 give 75 and 25.
                cellData[8] = (short) (cellData[8] * 100 / (cellData[8] + cellData[17]));
                cellData[17] = (short) (100 - cellData[8]);
                confirmArmed = false;
                redraw = true;
                screenState = 9;
                fadeTimer = 1;
                initResources();
                resultTimer = 0;
                // League progress in saveData[20] for mode 4. A win advances one stage and adds 10
                // points, with 30 more at stages 7 and 12 and 5 more for counter when it is below
                // 4.
                if (difficulty == 4) {
                    if (clearCount == resultCode) {
                        if ((saveData[20] == 7)
                                || (saveData[20] == 12)) {
                            updateTeamScores(30, -1);
                        } else if (saveData[20] == 2) {
                            saveData[19] = 1;
                        }
                        saveData[20]++;
                        updateTeamScores(10, -1);
                        if (counter < 4) {
                            updateTeamScores(5, counter);
                        }
                    } else if (saveData[20] < 3) {
                        saveData[20] = 13;
                    } else if (saveData[20] < 8) {
                        if (saveData[20] == 7) {
                            updateTeamScores(10, -1);
                        } else if (saveData[20] == 6) {
                            updateTeamScores(5, -1);
                        }
                        if ((saveData[18] == 1)
                                && (saveData[20] >= 7)) {
                            saveData[20] = 8;
                        } else if ((saveData[18] == 0)
                                && (saveData[20] >= 6)) {
                            saveData[20] = 8;
                        } else {
                            saveData[20] = 13;
                        }
                    } else {
                        if (saveData[20] == 12) {
                            updateTeamScores(10, -1);
                        } else if (saveData[20] == 11) {
                            updateTeamScores(5, -1);
                        }
                        saveData[20] = 13;
                    }
                    initLevelData();
                }
            }
        }
    }

    /**
     * Letterboxed playback screen: random flicker lines, a header, a dialog whose string changes
     * with the current event, and a history cursor that advances one entry per frame until it
     * catches up.
     */
    private static void drawRewardScreen() {
        fillBox(0, -1, 0, 0, 176, 40);
        fillBox(0, -1, 0, 164, 176, 40);
        int roll = RandomUtil.random(0, 100);
        for (int i = 2; i < 7; i++) {
            // A line pair is drawn for each i whose 2 * i divides the roll: roll 24 draws pairs
            // for i = 2, 3, 4 and 6 but not 5.
            if (roll % (i * 2) == 0) {
                drawLine(0, 40 + i - 1, 176,
                        40 + i - 1);
                drawLine(0,
                        164 - i + 1, 176, 164 - i + 1);
            }
        }
        paintBackdrop(137);
        // Header indices below 4 name a player slot; larger ones are string ids.
        drawCenteredText(headerIndex < 4 ? names[headerIndex]
                : strings[headerIndex], 171, 20, 8224);
        if (updateDialog(true)) {
            bubbleText = true;
            drawCenteredText(strings[dialogStringIndex],
                    55, 170, 1946165504);
            bubbleText = false;
            // flashCount cycles 0..20 while the text is shown; at 20, without dragReleased,
            // dialogTimer goes back to dialogBase.
            flashCount++;
            if ((flashCount == 20) && (!dragReleased)) {
                dialogTimer = dialogBase;
                flashCount = 0;
            } else if (flashCount == 21) {
                flashCount = 0;
            }
        } else if ((Boss.ownerIndex != -1)
                && (units[Boss.ownerIndex].action == 21)) {
            dialogStringIndex = 148;
        } else {
            // The random line is replaced for cards or items 5 and 48, depending on
            // Boss.ownerIndex.
            dialogStringIndex = 138 + RandomUtil.random(0, 5);
            if ((currentCard == 5) || (currentCard == 48)) {
                if (Boss.ownerIndex >= 4) {
                    dialogStringIndex = 147;
                } else if (Boss.ownerIndex == 1) {
                    dialogStringIndex = 144;
                }
            } else if ((selectedItem == 5)
                    || (selectedItem == 48)) {
                if (Boss.ownerIndex < 4) {
                    dialogStringIndex = 146;
                } else if (Boss.ownerIndex == 5) {
                    dialogStringIndex = 145;
                }
            }
        }
        paintSoftKeys(true, -1, 75);
        // cursorMenu steps around the 130-entry ring toward historyWrite - 1; with historyWrite 0
        // it stops at 129.
        if (cursorMenu != (historyWrite - 1 + 130) % 130) {
            cursorMenu = (cursorMenu + 130 + 1) % 130;
        } else {
            // Once caught up, the boss is triggered only if no event is pending, and the frame
            // delay returns to 80 ms.
            if (!isEventPending()) {
                boss.trigger(32, 0);
            }
            gameOver = false;
            editMode = true;
            frameDelayMillis = 80;
        }
    }

    /**
     * Does nothing when the sprite is not loaded. The tick is reduced modulo the animation's frame
     * count, so an ever-growing time still cycles: tick 10 with 4 frames shows frame 2.
     */
    public static void drawSpriteFrame(int spriteIndex, int frame, long tick, int x, int y, int p5, int p6) {
        if (sprites[spriteIndex] != null) {
            sprites[spriteIndex].paintAnimFrame(graphics, frame,
                    (int) (tick % sprites[spriteIndex].frameCount(frame)), x, y, 0, 0,
                    0, p5, p6);
        }
    }

    private static void drawCreditsScroll() {
        int scroll;
        setClipArea(graphics,
                0, 40, 176, 135);
        scrollPos -= 512;
        scroll = scrollPos;
        int height = 0;
        for (int line = 0; line < 9; line++) {
            if (line == 0) {
                height = 3;
            } else if (line != 8) {
                // measure the line without drawing it
                textDrawEnabled = false;
                height = drawCenteredText(strings[544 + line], 88,
                        scroll >> 8, -1375731440);
                textDrawEnabled = true;
            }
            // Heights are kept in the same fixed point as scroll: a two-row line with a line
            // height of 14 takes (2 + 1) * 14 << 8 = 10752.
            height = (height + 1) * columnCounts[0]
                    << 8;
            if ((line == 0) && (scroll < 52224)
                    && (scroll + height > 0)) {
                drawCenteredText(strings[544], 88, scroll
                        >> 8, -1375731440);
                drawCenteredText(new StringBuffer()
                        .append(strings[543])
                        .append(" ")
                        .append(GloftSTFO.version).toString(),
                        88, (scroll >> 8) + (columnCounts[0]
                        << 1), -1375731439);
            } else if ((line != 8) && (scroll < 52224)
                    && (scroll + height > 0)) {
                drawCenteredText(strings[544 + line], 88, scroll
                        >> 8, -1375731440);
            } else if ((line == 8) && (scroll < 52224)) {
                // The final line sits 100 pixels below the running offset and is held at row 102;
                // each frame it is held counts once, and after 50 such frames introStep moves to
                // 2.
                if ((scroll += 25600) < 26112) {
                    scroll = 26112;
                    creditRollCount++;
                }
                if (creditRollCount < 50) {
                    drawCenteredText(strings[552], 88, scroll
                            >> 8, -1375731440);
                } else {
                    introStep++;
                }
            }
            scroll += height;
        }
        // The clip goes back to the full 176 x 204 screen so that later drawing is not cut off.
        setClipArea(graphics, 0, 0, 176, 204);
    }

    /**
     * Credits state machine: step 0 resets the scroll and counter, step 1 scrolls, step 2 shows
     * the final line fixed at the center. Mask 1048576 returns to menu 19 at any step.
     */
    private static void updateCreditsState() {
        paintPanel(false);
        if (introStep == 0) {
            scrollPos = 53248;
            creditRollCount = 0;
            introStep = 1;
        }
        if (introStep == 1) {
            drawCreditsScroll();
        }
        if (introStep == 2) {
            drawCenteredText(strings[552], 88, 102, 16);
        }
        if (isKeyPressed(1048576)) {
            setScreen(19, 0);
        }
        paintSoftKeys(true, -1, 70);
    }

    /**
     * Four help pages with wrapping navigation: page 0 back gives 3, page 3 forward gives 0. Each
     * page change sets redraw so the page is painted once.
     */
    private static void updateIntroPage() {
        paintPanel(false);
        if (redraw) {
            drawTitle(new StringBuffer().append(strings[554])
                    .append(" - ").append(strings[559 + introStep]).toString());
            drawCenteredText(strings[555 + introStep], 10, 55,
                    -1677713152);
            paintSoftKeys(true, -1, 70);
            drawCenteredText(new StringBuffer().append(introStep + 1)
                    .append("/4").toString(), 88, 173, 17);
            sprites[12].paintFrame(graphics, 1, 72, 172,
                    0, 0, 0, 0, -1);
            sprites[12].paintFrame(graphics, 2, 104, 172,
                    0, 0, 0, 0, -1);
            redraw = false;
        }
        if (isKeyPressed(16392)) {
            introStep = (introStep + 1) % 4;
            redraw = true;
        } else if (isKeyPressed(4100)) {
            introStep = (introStep - 1 + 4) % 4;
            redraw = true;
        } else if (isKeyPressed(1048576)) {
            setScreen(19, 0);
        }
    }

    /**
     * The resource starts with an unsigned 16-bit record count, followed by that many 7-byte
     * records; a count of 3 reads 21 bytes.
     */
    private static void loadDataTable() {
        try {
            DataInputStream stream;
            int count = (stream = openResource(strings[43])).readUnsignedShort();
            dataTable = new byte[count * 7];
            stream.readFully(dataTable);
            closeStream(stream);
        } catch (Exception e) {
            // the table stays unloaded when the resource cannot be read
        }
    }

    private static void updateLevelState() {
        if (menuId == 19) {
            // On menu 19, a pending key is queued before the menu is painted and input is handled.
            queuePendingKey(0);
        }
        updateSaveMenu();
        handleInput();
    }

    /**
     * Switches to a menu. Known ids set screenState, drawMode and screen-specific state; any other
     * id changes only menuId, cursor and fadeTimer before the shared reset at the end.
     */
    private static void setScreen(int menuIndex, int cursorIndex) {
        menuId = menuIndex;
        cursor = cursorIndex;
        fadeTimer = 1;
        if (menuIndex == 19) {
            compactMode = false;
            levelData2 = (byte[][]) null;
            // Menu 19 ignores the cursor argument and uses defaultMenu.
            cursor = defaultMenu;
            drawMode = 323;
            screenState = 3;
        } else if (menuIndex == 35) {
            compactMode = true;
            drawMode = -1;
            resetPendingSound();
            screenState = 3;
            fadeTimer = 0;
            // Copies saveData bytes 1 and 2 into field 6 of dataTable records 37 and 38.
            writeByte(37, 6, saveData[1]);
            writeByte(38, 6, saveData[2]);
        } else if (menuIndex == 41) {
            if (saveData[17] != 0) {
                screenState = 15;
            } else {
                // With saveData[17] equal to 0 the call is redirected to menu 46; this call then
                // continues and still queues the key and sets drawMode 78.
                setScreen(46, 1);
            }
            queuePendingKey(1);
            drawMode = 78;
        } else if (menuIndex == 44) {
            screenState = 18;
            drawMode = 78;
        } else if (menuIndex == 46) {
            screenState = 16;
            drawMode = 78;
            initSaveDefaults();
            loadSaveRecord(true);
            saveOrRestoreStats(-1);
        } else if (menuIndex == 47) {
            screenState = 11;
            drawMode = -1;
            charPosition = playerName.length();
            if (charPosition > 5) {
                charPosition = 5;
            }
        } else if (menuIndex == 48) {
            screenState = 12;
            drawMode = -1;
            fadeTimer = 2;
        } else if (menuIndex == 56) {
            screenState = 11;
            drawMode = -1;
            int nameOffset;
            // Slot names are stored 9 bytes apart from offset 28; at most 8 characters are copied,
            // stopping at the first zero byte.
            if (currentSlot == 0) {
                nameOffset = 28;
            } else if (currentSlot == 1) {
                nameOffset = 37;
            } else if (currentSlot == 2) {
                nameOffset = 46;
            } else {
                nameOffset = 55;
            }
            digitBuffer = new char[8];
            for (int i = 0; i < 8; i++) {
                if (saveData[nameOffset + i] == 0) {
                    break;
                }
                digitBuffer[i] = (char) saveData[nameOffset + i];
            }
            charPosition = names[currentSlot].length();
            // The edit position starts at the end of the name, capped at 7 here and at 5 for the
            // player name on menu 47.
            if (charPosition > 7) {
                charPosition = 7;
            }
        } else if (menuIndex == 57) {
            screenState = 19;
            drawMode = -1;
            if (sprites[6] != null) {
                applyBodySprites();
            }
        } else if (menuIndex == 62) {
            screenState = 13;
            drawMode = -1;
        } else if (menuIndex == 71) {
            queuePendingKey(1);
            screenState = 6;
            drawMode = 78;
            levelData2 = (byte[][]) null;
            lastHighlight = 0;
            fadeTimer = 2;
        } else if (menuIndex == 74) {
            screenState = 21;
            drawMode = 78;
            levelData2 = (byte[][]) null;
            actionPending = false;
            soundOn = true;
        } else if (menuIndex == 76) {
            screenState = 23;
            drawMode = 203;
            levelData2 = (byte[][]) null;
        } else if (menuIndex == 79) {
            screenState = 24;
            drawMode = 203;
            currentSlot = 1;
            if (sprites[6] != null) {
                applyBodySprites();
            }
        } else if (menuIndex == 86) {
            screenState = 4;
            resetPendingSound();
            introStep = 0;
        } else if (menuIndex == 80) {
            screenState = 27;
            resetPendingSound();
            drawMode = 133;
            creditsCount = 0;
            menuStartTime = frameTime;
        } else if (menuIndex == 89) {
            screenState = 28;
            drawMode = 118;
        }
        // Shared by every menu: key states are cleared and a full repaint is forced, so a key held
        // during the switch does not act on the new screen.
        clearKeyStates();
        redraw = true;
        cursorMoved = false;
        cursorPrevRow = -1;
    }

    private static void writeByte(int record, int field, int value) {
        dataTable[record * 7 + field] = (byte) value;
    }

    private static int readUnsigned(int record, int field) {
        // Masking gives 0..255, so a stored byte -1 reads as 255, while readSigned returns -1.
        return dataTable[record * 7 + field]
                & 0xFF;
    }

    private static int readSigned(int record, int field) {
        return dataTable[record * 7 + field];
    }

    /**
     * In non-compact mode redraw is cleared after painting so static parts are drawn once; compact
     * mode leaves redraw unchanged.
     */
    private static void updateSaveMenu() {
        if (!compactMode) {
            paintPanel(compactMode);
            paintMenu(1);
            redraw = false;
        } else {
            paintPanel(compactMode);
            paintMenu(1);
        }
    }

    /**
     * Draws the text at (5, 5), then an underline bar and an animated frame of sprite 12, both
     * placed using fontHeight.
     */
    private static void drawTitle(String text) {
        drawCenteredText(text, 5, 5, 0);
        fillBox(16711680, -1, 0, 19, fontHeight + 15, 3);
        drawSpriteFrame(12, 0, frameTime, fontHeight + 5, 6, 0, -1);
    }

/*
 * Drives the game's menus, match setup and in-game header on one canvas, with every piece of state
 * in static fields that the paint and input methods share. Menus are table-driven. A menu record
 * holds its item count in field 5 and its parent in field 3. Each item record at menuId + 1 + row
 * holds a text offset (field 0), a type (field 4), a target or action (field 5) and a current
 * value (field 6). handleMenuInput moves the cursor and applies items, and applyMenuAction mirrors
 * option values into saveData. Then paintPanel, paintMenu and drawMenuItem repaint either
 * everything or only the cursor strip, depending on redraw and cursorMoved. paintHud and drawGauge
 * draw the match header from timers, the clock and the one-frame flash flags.
 */

/**
 * Every member is static, so one canvas shares the menu cursor, screen mode and save bytes with
 * the helper methods it calls.
 */

    /**
     * Built only when screenState is 4, from resource entry 57, with entity ids 8 to 11 following
     * the unit ids 0 to 7.
     */
    /**
     * Slots 8 to 11 of the draw-order sort read their depth from these four entries.
     */
    static RandomUtil[] buttons;
    static boolean imageFlag;
    static int pageIndex = 0;
    static int lastPageIndex = 0;
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static int scrollSpeed = 0;

    // blue shades of the fade-in background
    static final int[] fadeShades = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    static int auxState;
    /**
     * Position of the help icon beside the text-27 item, kept so paintPanel can animate that icon
     * alone without redrawing the menu.
     */
    static int hintX = 0;
    static int hintY = 0;
    /**
     * When set, row 1 is hidden: drawMenuItem skips it and moves later rows up one slot, and
     * cursor steps jump over it.
     */
    static boolean reverseOrder = false;
    /**
     * Holds the key code of a pending confirm or back press until the action part of
     * handleMenuInput consumes it and resets it to 0.
     */
    static int hoverRow;
    public static int[] sortKeys = new int[13];
    /**
     * One-frame highlight of the left gauge frame; drawGauge clears it after one active paint.
     */
    public static boolean cheatEnabled = false;
    /**
     * One-frame highlight of the right gauge frame, cleared the same way.
     */
    public static boolean flashRight = false;
    /**
     * Advanced once per active HUD paint; its parity drives every gauge blink.
     */
    // other form: public static int blinkCounter = -1; (GameCanvas.7.java)
    static int blinkCounter;
    /**
     * Forces paintHud to repaint names and portraits once; it is cleared after that paint.
     */
    public static boolean headerDirty = false;
    static boolean hasBackground;
    /**
     * Music queued for when play resumes from the pause menu; -1 means none.
     */
    public static int pendingMusic = -1;
    /**
     * Two ints per text entry: the even one packs x in the high 16 bits and y in the low 16, the
     * odd one holds style flags.
     */
    static int[] cellData2;
    /**
     * When false, the help items (text ids 27 to 32) are hidden, later items move up, and the
     * cursor skips text 27.
     */
    static boolean hasHelp = true;
    public static int roundScore;

    /**
     * Rebuilds the whole screen when redraw is set, otherwise patches only what changed: the
     * cursor strip after a move, or the animated help icon. With redrawAll true the game field is
     * drawn between the 19 px top and bottom bars; otherwise the menu backdrop from sprite 12 is
     * drawn with an optional title.
     */
    private static void paintPanel(boolean redrawAll)
    {
        if (redraw)
        {
            drawRegion(graphics, 0, 0, 176, 204);

            if (redrawAll)
            {
                fillColorRect(0, -1, 0, 0, 176, 19);
                // Fills the band above the camera's top edge before the field is drawn over the
                // rest.
                if (hasBackground)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, cameraY);
                }
                
                updateView(cameraX + cameraOffsetX, cameraY + cameraOffsetY);
                drawField(false);
                
                fillColorRect(0, -1, 0, 185, 176, 19);
            }
            else
            {
                fillColorRect(0, -1, 0, 0, 176, 204);
                drawRegion(graphics, 0, 0, 176, 204);

                sprites[12].paint(graphics, 0, 88, 0, 0, 0, 0, 0, -1);

                // drawMode is -1 for screens such as menu action 8 that show no title.
                if (drawMode >= 0)
                {
                    drawCenteredText(strings[drawMode]);
                }
            }
            // The partial-repaint cases below apply only when redraw is false.
            return;
        }

        if (cursorMoved)
        {
            // cursorY2 and cursorHeight come from the last drawMenuItem call for the selected row,
            // so this band covers the old cursor position.
            drawRegion(graphics, 0, cursorY2, 176, cursorHeight);

            // Menu 57 gets a flat fill instead of the sprite backdrop and needs nothing more.
            if (menuId == 57)
            {
                fillColorRect(0, -1, 0, cursorY2, 176, cursorHeight);
                return;
            }

            // Menu 62 keeps whatever was drawn beneath it, so no backdrop is repainted there.
            if (menuId != 62)
            {
                sprites[12].paint(graphics, 0, 88, 0, 0, 0, 0, 0, -1);
            }
        }
        else
        {
             // Only the 30x10 area at hintX, hintY is repainted, so the help icon animates with
             // frameTime without touching the rest of the menu.
             if (menuId == 19 &&
                 saveData[6] == 1 && hasHelp &&
                 screenState == 3)
             {
                 drawRegion(graphics, hintX, hintY, 30, 10);
                 sprites[12].paint(graphics, 0, 88, 0, 0, 0, 0, 0, -1);
                 // saveData[3], set by option item 33, picks frame 1 or 4 of sprite 12.
                 if (saveData[3] == 0)
                 {
                     drawSpriteFrame(12, 1, frameTime, hintX, hintY, 0, -1);
                 }
                 else
                 {
                     drawSpriteFrame(12, 4, frameTime, hintX, hintY, 0, -1);
                 }
             }
        }
    }

    /**
     * Draws the rows of the current menu. A full redraw draws every row; after a cursor move only
     * the old row, the row after it and the new row are drawn. redrawAll is a bit set that is
     * passed on to drawMenuItem.
     */
    private static void paintMenu(int redrawAll)
    {
        drawRegion(graphics, 0, 0, 176, 204);

        int menuX = 0, menuY = 0, rowHeight = 0;
        // The loop bound keeps this original count even when compact mode shrinks count below,
        // because row 2 is skipped rather than removed.
        int count = readUnsigned(menuId, 5); // Read item count for the current menu ID
        int startRow = 0;
        int endRow = count;
        
        if (menuId == 41)
        {
            // Menu 41 starts at row 1 until saveData[17] is set.
            if (saveData[17] == 0)
            {
                startRow = 1;
            }
        }
        else if (compactMode)
        {
            menuX = 25;
            count = count - 1; // Reduce count
            rowHeight = 13;
            // Centres the rows vertically: with 5 items count becomes 4, so menuY = (204 - 40 - 9)
            // / 2 = 77, and the panel behind them starts at 65 and is 72 px tall.
            menuY = (204 - count * 10 - (count - 1) * 3) / 2;

            fillColorRect(13186304, -1, 0, menuY - 12, 176, count * 13 + 20);
        }
        
        if (!redraw)
        {
            // Without a full redraw only the selected row is normally drawn.
            startRow = cursor;
            endRow = cursor + 1;
            
            if (cursorMoved)
            {
                endRow = startRow; // skip the normal loop; only redraw the old and new cursor rows
                drawMenuItem(cursorPrevRow, menuX, menuY, redrawAll);
                
                // The row after the old cursor is redrawn too, because an option item draws its
                // value one line below its label.
                if (cursorPrevRow < (count - 2))
                {
                    drawMenuItem(cursorPrevRow + 1, menuX, menuY, redrawAll);
                }
                
                if (cursor != cursorPrevRow)
                {
                    drawMenuItem(cursor, menuX, menuY, redrawAll);
                }
                
                cursorMoved = false;
            }
        }
        else 
        {
            drawFieldView(false, -1, -1);
        }
        
        // In compact mode each drawn row moves menuY down by rowHeight; in the normal layout
        // drawMenuItem takes the position from cellData2 and ignores menuY.
        for (int row = startRow; row < endRow; row++)
        {
            if (compactMode && row == 2)
            {
                continue; // skip this row (reserved space)
            }
            
            // Draw the menu item for the current row
            drawMenuItem(row, menuX, menuY, redrawAll);
            
            if (compactMode)
            {
                menuY = menuY + rowHeight;
            }
        }
    }

    /**
     * Draws one item and returns the y it used. Its text index is its field 0 plus 76, which gives
     * both the string and, in the normal layout, its packed position: text index 80 reads x and y
     * from cellData2[160] and flags from cellData2[161]. Option items draw a label and their
     * current value. The selected row gets the cursor sprite and records cursorPrevRow, cursorY2
     * and cursorHeight for the next partial repaint.
     */
    private static int drawMenuItem(int row, int menuX, int menuY, int redrawAll)
    {
        int itemIndex = menuId + 1 + row;
        int menuOption = readUnsigned(itemIndex, 0);
        int optionIndex = readUnsigned(itemIndex, 4);
        int textIndex = menuOption + 23 + 53;
        int item = cellData2[(textIndex << 1) + 1]; // Load the text style flags of the menu item
        
        if (!compactMode)
        {
            menuX = cellData2[textIndex << 1] >> 16; // Load the x position for the menu item
            menuY = cellData2[textIndex << 1] & 0xFFFF; // Load the y position for the menu item
            
            // In reverse order row 1 is not drawn at all, and each later row takes the y of the
            // entry before it so no gap is left.
            if (reverseOrder)
            {
                if (row > 1)
                {
                    menuY = cellData2[(textIndex - 1) << 1] & 0xFFFF;
                }
                else if (row == 1)
                {
                    return menuY;
                }
            }
            
            // Help entries (text ids 28 to 32) move up into the slot of the preceding entry when
            // the help item is hidden.
            if (menuOption + 23 <= 32 && menuOption + 23 >= 28 && !hasHelp)
            {
                menuY = cellData2[(textIndex - 1) << 1] & 0xFFFF;
            }
        }
        
        if (optionIndex == 3) // If the menu item has selectable options
        {
            // Field 5 names the option list and field 6 the current value, so this reads field 0
            // of entry list + 1 + value; despite its name the result is a string offset from 53,
            // not a count.
            int optionCount = readUnsigned(readUnsigned(itemIndex, 5) + 1 + readUnsigned(itemIndex, 6), 0);
            int optionX;       
            
            if (!compactMode)
            {
                drawText(strings[textIndex], menuX, menuY, item);
                menuY = menuY + 13;
                optionX = 60;
            }
            else
            {
                int cursorY = menuX - 15;
                
                // Both branches place the value fontHeight + 5 px right of the label; only the
                // selected row also gets the cursor and the highlight bit.
                if (cursor == row)
                {
                    item = item | 1;
                    drawSpriteFrame(21, 0, frameTime, cursorY, menuY, 0, -1);
                    
                    optionX = menuX + (fontHeight + 5);
                }
                else
                {
                    optionX = menuX + (fontHeight + 5);
                }
                
                drawText(strings[textIndex], menuX, menuY, item);
            }
            
            if (cursor == row)
            {
                drawText(strings[53 + optionCount], optionX, menuY, item | 1);
                
                if (!compactMode)
                {
                    int cursorY = optionX - 15;
                    drawSpriteFrame(21, 0, frameTime, cursorY, menuY, 0, -1);
                }
                
                cursorPrevRow = cursor;
                cursorY2 = menuY - 2;
                // A fixed 17 px band from 2 px above the text covers a single text line for the
                // later partial repaint.
                cursorHeight = 17;
            }
            else
            {
                drawText(strings[53 + optionCount], optionX, menuY, item);
            }
        }
        else if (cursor == row)
        {
            // Bit 1 of redrawAll adds style flag 512 to the selected item.
            if ((redrawAll & 1) != 0)
            {
                item = item | 512;
            }
            
            // Low style nibble 2 becomes 1 before bit 1 is ORed in for the highlight.
            if ((item & 0xF) == 2)
            {
                item = item - 1;
            }

            drawText(strings[textIndex], menuX, menuY, item | 1);
            
            if (saveData[6] == 1 && menuOption + 23 == 27 && hasHelp)
            {
                if (saveData[3] == 0) 
                {
                    drawSpriteFrame(12, 1, frameTime, menuX + fontHeight + 5, menuY, 0, -1);
                }
                else
                {
                    drawSpriteFrame(12, 4, frameTime, menuX + fontHeight + 5, menuY, 0, -1);
                }
            }
            
            int cursorX = menuX - 15;
      
            // Style flag 16 moves the cursor a further half font height to the left.
            if ((item & 16) != 0)
            {
                cursorX = menuX - (fontHeight >> 1) - 15;
            }

            drawSpriteFrame(21, 0, frameTime, cursorX, menuY, 0, -1);
            cursorPrevRow = cursor;
            cursorY2 = menuY - 2;
            cursorHeight = 17;
        }
        else if (menuOption + 23 == 27)
        {
            if (hasHelp)
            {
                drawText(strings[textIndex], menuX, menuY, item);
                
                if (saveData[6] == 1) 
                {
                    if (saveData[3] == 0)
                    {
                        drawSpriteFrame(12, 1, frameTime, menuX + fontHeight + 5, menuY, 0, -1);
                    }
                    else
                    {
                        drawSpriteFrame(12, 4, frameTime, menuX + fontHeight + 5, menuY, 0, -1);
                    }
                }
                
                hintX = menuX + fontHeight + 5;
                hintY = menuY;
            }
        }
        else
        {
            drawText(strings[textIndex], menuX, menuY, item);
            
            // With bit 2 of redrawAll set, rows after index saveData[4] get strings[134] drawn
            // beside them.
            if ((redrawAll & 2) != 0 && row > saveData[4])
            {
                drawText(strings[134], menuX + fontHeight + 2, menuY + 4, 8192);
            }
        }
        
        return menuY;
    }

    /**
     * Replaces the menu sprite set. Slot 11 is released before it is loaded again, sprites 12, 24
     * and 11 are built from the resources named by strings 19, 31 and 18, and only then does sound
     * 0 start and the screen refresh.
     */
    private static void loadMenuSprites()
    {
        resetScreen();
        releaseSprite(11);
        
        sprites[12] = new Sprite(loadUnitPositions(openResource(strings[19]), 0), 0);
        sprites[12].setFrame(0, 0, -1, -1, true);
        
        sprites[24] = new Sprite(loadUnitPositions(openResource(strings[31]), 0), 0);
        sprites[24].setFrame(0, 0, -1, -1, true);

        sprites[11] = new Sprite(loadUnitPositions(openResource(strings[18]), 0), 0);
        sprites[11].setFrame(0, 0, -1, -1, false);
        sprites[11].setFrame(1, 0, -1, -1, false);
        sprites[11].setFrame(2, 0, -1, -1, true);
        
        playSoundId(0);
        refreshScreen();
    }

    /**
     * Fixed match against card 40 on level column 2 with difficulty 2; card 0 puts the player's
     * own name and portrait in the header.
     */
    private static void setupDefaultMatch()
    {
        difficulty3 = 0;
        setScreen(86, 0);
        
        currentCard = 0;
        selectedItem = 40;
        levelRow = 0;
        levelCol = 2;
    
        difficulty = 2;
        pendingAction = 0;
    }

    /**
     * Sets up a random match. When enableSkip is true (save mode 1) both cards come from
     * randomInt(1, 11), saveData[5] is set to 2 and saved, so this path runs once. Otherwise the
     * first roll splits into two card pools with matching opponent pools. It ends with a random
     * win condition stored as a time limit or a count.
     */
    private static void setupRandomMatch(boolean enableSkip)
    {
        difficulty3 = saveData[0];
        setScreen(86, 0);
        
        if (enableSkip)
        {
            currentCard = RandomUtil.randomInt(1, 11);
            // Rerolls until the two cards differ, so a match never pairs a card with itself.
            do
            {
                selectedItem = RandomUtil.randomInt(1, 11);
            }
            while (selectedItem == currentCard);
            
            levelRow = 0;
            levelCol = 0;
            saveData[5] = 2;
            loadSaveRecord(true);
        }
        else
        {
            currentCard = RandomUtil.randomInt(1, 51);
            // The first randomInt(1, 51) roll only chooses the pool; currentCard is then drawn
            // again from that pool.
            if (currentCard <= 40)
            {
                currentCard = RandomUtil.randomInt(15, 26);
                do
                {
                    selectedItem = RandomUtil.randomInt(1, 41);
                }
                while (selectedItem == currentCard);
            }
            else
            {
                currentCard = RandomUtil.randomInt(44, 48);
                do
                {
                    selectedItem = RandomUtil.randomInt(41, 51);
                }
                while (selectedItem == currentCard);
            }
            
            levelRow = RandomUtil.randomInt(0, 3);
            levelCol = RandomUtil.randomInt(0, 3);
        
            // Column 1 is allowed only after enough progress in saveData[64]: never at 0, only on
            // row 2 or more below 6, and not on row 0 below 11.
            if (levelCol == 1)
            {
                if (saveData[64] == 0 ||
                   (saveData[64] < 6 && levelRow < 2) ||
                   (saveData[64] < 11 && levelRow == 0))
                {
                    // The reroll is doubled, so the result is even and never column 1.
                    levelCol = RandomUtil.randomInt(0, 2) * 2;
                }
            }
        }
        
        difficulty = 32;
        
        // Pick a random win condition, never 2 or 3
        do
        {
            difficulty2 = RandomUtil.randomInt(0, 6);
        }
        while (difficulty2 == 2 || difficulty2 == 3);
        
        // Conditions up to 3 are time limits, the rest are counts
        if (difficulty2 <= 3)
        {
            // For example, condition 1 stores 300000 ms, a five-minute limit.
            gameStartTime = difficultyTimes[difficulty2];
        }
        else
        {
            // For example, condition 4 stores a count of 3 in maxHits.
            maxHits = difficultyTimes[difficulty2];
        }
        
        // -1 here, unlike 0 in setupDefaultMatch.
        pendingAction = -1;
        actionPending = false;
    }

    /**
     * Reads keys for the current menu. Up and down move the cursor with wraparound and skip hidden
     * rows. Confirm and back are first stored in hoverRow and the screen refreshed, then acted on.
     * Confirm either opens a sub menu, runs an action, or steps an option to its next value; back
     * calls applyMenuAction(false) and returns to the parent menu stored in field 3.
     */
    private static void handleMenuInput()
    {
        int count = readUnsigned(menuId, 5);
        int itemIndex = menuId + cursor + 1;
        int itemType = readUnsigned(itemIndex, 4);

        // Next item
        if (isPressed(65538))
        {
            if (cursor == 0 && reverseOrder)
            {
                // Adding count before the modulo keeps the result in range. From row 0 in reverse
                // order the step is two, skipping hidden row 1: with 5 items, 0 goes to 2, and 4
                // wraps to (4 + 1 + 5) % 5 = 0.
                cursor = (cursor + 2 + count) % count;
            }
            else if (compactMode && cursor == 1)
            {
                // In compact mode row 2 is reserved, so row 1 jumps straight to 3.
                cursor = (cursor + 2 + count) % count;
            }
            else
            {
                cursor = (cursor + 1 + count) % count;
            }

            // One extra step skips the item with text 36 in compact mode, or the help item 27 when
            // help is hidden; only a single adjacent skipped item is handled.
            if (compactMode && readUnsigned(menuId + cursor + 1, 0) + 23 == 36)
            {
                cursor = (cursor + 1 + count) % count;
            }
            else if (!hasHelp && readUnsigned(menuId + cursor + 1, 0) + 23 == 27)
            {
                cursor = (cursor + 1 + count) % count;
            }

            cursorMoved = true;
            refreshScreen();
        }

        // Previous item
        if (isPressed(1025))
        {
            int offset = 0;
            if (cursor == 2 && reverseOrder)
            {
                // Mirrors the downward jumps: 2 goes to 0 in reverse order and 3 goes to 1 in
                // compact mode; the added count stops Java's % from going negative at row 0.
                cursor = (cursor - 2 + count) % count;
            }
            else if (compactMode && cursor == 3)
            {
                cursor = (cursor - 2 + count) % count;
            }
            else
            {
                cursor = (cursor - 1 + count) % count;
            }

            if (compactMode && readUnsigned(menuId + cursor + 1, 0) + 23 == 36)
            {
                cursor = (cursor - 1 + count) % count;
            }
            else if (!hasHelp && readUnsigned(menuId + cursor + 1, 0) + 23 == 27)
            {
                cursor = (cursor - 1 + count) % count;
            }

            cursorMoved = true;
            refreshScreen();
        }

        // Confirm
        if (isPressed(2105360))
        {
            // The press is only recorded here; the action below runs after refreshScreen has
            // repainted the cursor.
            hoverRow = 2105360;
            if (menuId == 19)
            {
                defaultMenu = cursor;
            }
            refreshScreen();
        }

        // Back
        if (isPressed(1048576))
        {
            hoverRow = 1048576;
            if (menuId == 19)
            {
                defaultMenu = cursor;
            }
            refreshScreen();
        }

        if (hoverRow == 2105360)
        {
            hoverRow = 0;
            switch (itemType)
            {
                case 1:
                {
                    // Open a sub menu and remember where it was opened from
                    drawMode = 81;
                    int target = readUnsigned(itemIndex, 5);
                    int offset = 0;
                    // The sub menu records this menu in field 3 and the cursor in field 4, which
                    // is what the back handling reads to return here.
                    writeByte(target, 3, menuId);
                    writeByte(target, 4, cursor);
                    setScreen(target, 0);
                    applyMenuAction(false);
                    break;
                }
                case 2:
                {
                    switch (readUnsigned(itemIndex, 5))
                    {
                        case 0:
                            screenState = 8;
                            redraw = true;
                            levelIndex2 = 0;
                            introStep = 0;
                            break;

                        case 1:
                            // Save mode 0 goes to screen 74 instead; mode 1 passes enableSkip to
                            // setupRandomMatch, which then sets mode 2.
                            if (saveData[5] == 0)
                            {
                                stopSound();
                                setScreen(74, 0);
                                drawMode = 76;
                                confirmed = true;
                                actionPending = false;
                                break;
                            }
                            setupRandomMatch(saveData[5] == 1);
                            break;

                        case 2:
                            stopSound();
                            screenState = 8;
                            levelIndex2 = 1;
                            redraw = true;
                            introStep = 0;
                            drawMode = 85;
                            break;

                        case 5:
                            setScreen(41, 0);
                            break;

                        case 6:
                            setScreen(80, 0);
                            break;

                        case 7:
                            stopSound();
                            screenState = 17;
                            resultRank = 0;
                            introStep = 0;
                            difficulty = 1;
                            roundScore = 0;
                            levelRow = 0;
                            levelCol = 0;
                            levelIndex = 0;
                            // Starts a run on screen 17 with level, score and bonus counters reset
                            // and two random cards.
                            currentCard = RandomUtil.randomInt(0, 40);
                            selectedItem = RandomUtil.randomInt(0, 40);
                            pendingAction = -1;
                            actionPending = false;
                            bonusCount = 0;
                            redraw = true;
                            break;

                        case 8:
                            stopSound();
                            screenState = 26;
                            drawMode = -1;
                            introStep = 0;
                            redraw = true;
                            break;

                        case 9:
                            setupDefaultMatch();
                            actionPending = false;
                            confirmed = false;
                            break;

                        case 10:
                        {
                            // Draw the background as stripes fading in and out
                            drawRegion(graphics, 0, 0, 176, 204);
                            int[] shades = fadeShades;
                            int rowY = 2;
                            int unusedRow = 0;
                            for (int stripe = 0; stripe < 18; stripe++)
                            {
                                // The shade index climbs 0 to 8 over stripes 0 to 8, then 17 -
                                // stripe takes it back down from 8 to 0 over stripes 9 to 17.
                                graphics.setColor(shades[stripe < 9 ? stripe : 17 - stripe]);
                                if (stripe < 17)
                                {
                                    fillRect(0, rowY, 176, 11);
                                }
                                else
                                {
                                    // The last stripe starts at 2 + 17 * 11 = 189 and stretches 17
                                    // px to 206 so no band is left at the bottom.
                                    fillRect(0, rowY, 176, 206 - rowY);
                                }
                                rowY += 11;
                            }
                            setMapTopPos(136);
                            // Clears the help-icon flag before the paged screen 31 opens at page
                            // 1, with lastPageIndex -1 so loadPage sees a page change.
                            saveData[6] = 0;
                            clearKeys();
                            screenState = 31;
                            pageIndex = 1;
                            lastPageIndex = -1;
                            loadPage(pageIndex);
                            loadSaveRecord(true);
                            stopSound();
                            redraw = true;
                            break;
                        }

                        case 11:
                            stopSound();
                            screenState = 25;
                            drawMode = 553;
                            introStep = 0;
                            redraw = true;
                            break;

                        default:
                            break;
                    }
                    // Runs for every action so that leaving the pause menu through item 36 resumes
                    // play.
                    applyMenuAction(true);
                    break;
                }
                case 3:
                {
                    // Step to the next value of an option item
                    int value = readUnsigned(itemIndex, 6);
                    int optionList = readUnsigned(itemIndex, 5);
                    int optionCount = readUnsigned(optionList, 5);
                    writeByte(itemIndex, 6, (value + 1 + optionCount) % optionCount);
                    applyMenuAction(true);
                    // Only the cursor strip is repainted to show the new value.
                    cursorMoved = true;
                    break;
                }
                default:
                    break;
            }
        }

        if (hoverRow == 1048576)
        {
            hoverRow = 0;
            applyMenuAction(false);
            int parentMenu;
            // A parent of 0 or less means this is a top-level menu, so back stays put.
            if ((parentMenu = readSigned(menuId, 3)) > 0)
            {
                setScreen(parentMenu, 0);
            }
        }
    }

    /**
     * With changed true, copies the edited value of the selected option item into saveData, saves
     * it, and mirrors shared settings into every item that shows them. With changed false it runs
     * the leave handling for the current menu: the pause menu resumes play, and menu 30 flips
     * reverseOrder and reloads the option items from saveData.
     */
    private static void applyMenuAction(boolean changed)
    {
        int itemIndex = menuId + 1 + cursor;

        if (changed)
        {
            switch (itemIndex)
            {
                // Items 31 and 37 show the same setting in two menus; both records are rewritten
                // so each shows the new value.
                case 31:
                case 37:
                    saveData[1] = (byte) readUnsigned(itemIndex, 6);
                    loadSaveRecord(true);
                    writeByte(31, 6, saveData[1]);
                    writeByte(37, 6, saveData[1]);
                    // Value 1 starts music 3 and 0 stops sound; other values leave playback
                    // unchanged.
                    if (saveData[1] == 1)
                    {
                        playMusic(3);
                        break;
                    }
                    if (saveData[1] == 0)
                    {
                        stopSound();
                    }
                    break;

                case 32:
                case 38:
                    saveData[2] = (byte) readUnsigned(itemIndex, 6);
                    loadSaveRecord(true);
                    writeByte(32, 6, saveData[2]);
                    writeByte(38, 6, saveData[2]);
                    break;

                // applySetting runs before the save, and redraw rebuilds the menu with the changed
                // setting.
                case 33:
                    saveData[3] = (byte) readUnsigned(33, 6);
                    applySetting();
                    loadSaveRecord(true);
                    redraw = true;
                    break;

                case 34:
                    saveData[0] = (byte) readUnsigned(34, 6);
                    loadSaveRecord(true);
                    break;

                // Item 36 resumes play: screen 10 when difficulty is 16, otherwise 5, and compact
                // mode ends so the header returns.
                case 36:
                    if (difficulty == 16)
                    {
                        screenState = 10;
                    }
                    else
                    {
                        screenState = 5;
                    }
                    compactMode = false;
                    headerDirty = true;
                    refreshScreen();
                    if (pendingMusic >= 0)
                    {
                        playMusic(pendingMusic);
                        pendingMusic = -1;
                    }
                    break;

                default:
                    break;
            }
            return;
        }

        if (menuId == 35)
        {
            if (difficulty == 16)
            {
                screenState = 10;
            }
            else
            {
                screenState = 5;
            }
            compactMode = false;
            headerDirty = true;
            if (pendingMusic >= 0)
            {
                playMusic(pendingMusic);
                pendingMusic = -1;
                return;
            }
        }
        else if (menuId == 30)
        {
            // Reloads items 31 to 34 from saveData, so option values left unconfirmed in this menu
            // go back to the saved ones.
            stopSound();
            reverseOrder = !reverseOrder;
            writeByte(34, 6, saveData[0]);
            writeByte(31, 6, saveData[1]);
            writeByte(32, 6, saveData[2]);
            writeByte(33, 6, saveData[3]);
        }
    }

    /**
     * Fills activeSlots with slot numbers 0 to 12 and sorts them by depth: units for slots 0 to 7,
     * buttons for 8 to 11, boss for 12. Each pass swaps any later slot whose depth is less than or
     * equal to the current key, leaving the smallest at the front. For example, depths 5, 3, 3 end
     * in the order slot 2, slot 1, slot 0, so ties do not keep their original order.
     */
    private static void sortDrawOrder()
    {
        for (int slot = 0; slot < activeSlots.length; slot++)
        {
            activeSlots[slot] = slot;
            sortKeys[slot] = slot < 8 ? units[slot].depth : slot < 12 ? buttons[slot - 8].depth : boss.depth;
        }

        for (int slot = 0; slot < activeSlots.length - 1; slot++)
        {
            int key = sortKeys[activeSlots[slot]];
            for (int other = slot + 1; other < activeSlots.length; other++)
            {
                if (key >= sortKeys[activeSlots[other]])
                {
                    // swap without a temporary
                    activeSlots[slot] = activeSlots[slot] + activeSlots[other];
                    // The add-and-subtract swap works only because slot and other are never the
                    // same index.
                    activeSlots[other] = activeSlots[slot] - activeSlots[other];
                    activeSlots[slot] = activeSlots[slot] - activeSlots[other];
                    // The key must be reloaded after a swap, because the position now holds the
                    // smaller entry.
                    key = sortKeys[activeSlots[slot]];
                }
            }
        }
    }

    /**
     * Draws the match header. The HUD is active only outside compact mode and screen 8. While
     * active, a popup, then the chain banner, then the timer-slot popup each take over the header;
     * otherwise the header shows names, portraits, the clock or "--", both gauges and the two slot
     * counts.
     */
    private static void paintHud()
    {
        boolean active = true;

        if (!compactMode && screenState != 8)
        {
            if (activeTimerSlot >= 0)
            {
                fillColorRect(0, -1, 0, 0, 176, 15);
                fillColorRect(0, -1, 0, 189, 176, 15);
            }
        }
        else
        {
            // When inactive, the overlays are skipped and the gauge flash flags are left set.
            active = false;
        }

        if (active && hasPopup())
        {
            drawPopup();
            return;
        }

        if (chainCount > 0 && active)
        {
            drawChainBanner();
            return;
        }

        if (activeTimerSlot >= 0 && active)
        {
            activeSound = -1;
            drawPopup();
            return;
        }

        if (activeTimerSlot < 0 || !active)
        {
            drawRegion(graphics, 0, 0, 176, 19);

            if (headerDirty)
            {
                // Names and portraits are repainted only while headerDirty is set; the clock and
                // gauges below are redrawn every call.
                fillColorRect(5518344, -1, 0, 0, 176, 19);
                sprites[10].paint(graphics, 1, 88, 103, 0, 0, 0, 0, -1);
                drawText(currentCard == 0 ? playerName : strings[nameIndices[currentCard - 1]], 18, 4, 8192);
                drawText(selectedItem == 0 ? playerName : strings[nameIndices[selectedItem - 1]], 158, 4, 8224);
                sprites[24].paintFrame(graphics, currentCard == 0 ? (int) saveData[74] : currentCard - 1, 2, 1, 0, 0, -1);
                sprites[24].paintFrame(graphics, selectedItem == 0 ? (int) saveData[74] : selectedItem - 1, 161, 1, 0, 0, -1);
            }

            String rightText;
            if (difficulty2 <= 3)
            {
                // Time limit: show the clock, padded to two digits
                int minutes;
                String leftText;
                // getClockPart(0) supplies the left number and getClockPart(1) the right one;
                // values below 10 get strings[158] in front.
                if ((minutes = getClockPart(0)) >= 10)
                {
                    leftText = new StringBuffer().append("").append(minutes).toString();
                }
                else
                {
                    leftText = new StringBuffer().append(strings[158]).append(minutes).toString();
                }

                fillColorRect(9000468, -1, 73, 11, 13, 7);
                fillColorRect(9000468, -1, 89, 11, 13, 7);
                drawText(leftText, 86, 11, 8225);

                int seconds;
                rightText = (seconds = getClockPart(1)) < 10 ? new StringBuffer().append(strings[158]).append(seconds).toString()
                        : new StringBuffer().append("").append(seconds).toString();
            }
            else
            {
                // Count-based win conditions have no clock, so both halves show "--".
                rightText = "--";
                drawText("--", 86, 11, 8225);
            }

            drawText(rightText, 89, 11, 8193);

            if (active)
            {
                // The counter stops while inactive, so blinking freezes in menus.
                blinkCounter++;
            }

            drawGauge(0, 19, active);
            drawGauge(1, 107, active);

            drawText(new StringBuffer().append("").append(defaultSlots[0]).toString(), 83, 0, 4128);
            drawText(new StringBuffer().append("").append(defaultSlots[1]).toString(), 93, 0, 4096);

            if (headerDirty)
            {
                headerDirty = false;
            }
        }
    }

    /**
     * Draws one gauge at x from timers[index]. On every call the left and right frames are
     * redrawn, each highlighted for one active paint when its flash flag is set. A full gauge
     * blinks on even blinkCounter values; 50 to 99 shows the scaled fill with its first 25 px
     * alternating colour; below 50 it shows the plain fill.
     */
    private static void drawGauge(int index, int x, boolean consumeFlash)
    {
        if (cheatEnabled)
        {
            // Only active paints clear the flag, so a highlight set during a menu still shows when
            // the HUD returns.
            if (consumeFlash)
            {
                cheatEnabled = false;
            }
            fillColorRect(-1, 16777215, 18, 13, 51, 4);
        }
        else
        {
            fillColorRect(-1, 3355443, 18, 13, 51, 4);
        }

        if (flashRight)
        {
            if (consumeFlash)
            {
                flashRight = false;
            }
            fillColorRect(-1, 16777215, 106, 13, 51, 4);
        }
        else
        {
            fillColorRect(-1, 3355443, 106, 13, 51, 4);
        }

        if (timers[index] >= 100)
        {
            // Full gauge blinks
            drawSpriteFrame(10, 10 - index, blinkCounter, 88, 102, 0, -1);
            if (index == 1)
            {
                fillColorRect(-1, 0, 106, 13, 50, 4);
            }
            // On odd counts the fill is left out, which makes the full gauge blink.
            if (blinkCounter % 2 == 0)
            {
                fillColorRect(16776960, -1, x, 13, 50, 4);
                return;
            }
        }
        else
        {
            if (timers[index] >= 50)
            {
                // Width is timers / 2 * 50 / 50, so 80 gives 40 px and the bar reaches 50 px at
                // 100.
                fillColorRect(16772608, -1, x, 13, timers[index] / 2 * 50 / 50, 4);
                if (blinkCounter % 2 == 0)
                {
                    fillColorRect(16744233, -1, x, 13, 25, 4);
                    return;
                }
                fillColorRect(16711680, -1, x, 13, 25, 4);
                return;
            }

            // Negative levels are drawn as width 0; for example, 30 gives 15 px.
            fillColorRect(16744233, -1, x, 13, timers[index] < 0 ? 0 : timers[index] / 2 * 50 / 50, 4);
        }
    }

/*
 * Runs a timed key-press round drawn in a 29-pixel strip at the top of the canvas. startRound
 * picks a note pattern from the Unit tables by round kind and cursor, lays the notes out in
 * bulletTable, and resets the shared round state. Each tick, updateNotes checks the held keys
 * against the current note, moves every note left by bulletSpeed, and decides between a hit, a
 * miss or the end of the round. drawBoard and drawTransition paint the strip from that same state.
 * A small delayed-event queue is filled by enqueueEffect and drained by updateEffects. All state
 * is static, so only one round runs at a time, and startRound must run before the note methods
 * touch bulletTable.
 */


    /**
     * Row r holds type id r + 11 in column 0 and the key bitmask for isKeyDown in column 1, so a
     * note of type t finds its mask at row t - 11.
     */
    public static final int[][] achievementTable = new int[][]{{11, (1 << 10) + 1}, {12, (1 << 12) + 4}, {13, (1 << 14) + 8}, {14, (1 << 16) + 2}, {15, (1 << 10) + 1}, {16, (1 << 12) + 4}, {17, (1 << 14) + 8}, {18, (1 << 16) + 2}, {19, (1 << 13) + 16}, {20, (1 << 8)}};

    static int level = 0;
    static int batchCounter = 0;
    static int stateTimer = 0;
    public static boolean running;
    public static long lastSaveTime = 0;
    public static int lastCursor = 0;

    public static boolean active = false;
    public static int menuAction;
    public static boolean paintPending = false;

    public static int comboCount = 0;
    public static int bestCombo;

    public static boolean advanced = false;

    public static int menuIndex = 0;

    public static int choice = -1;
    public static boolean buttonPressed = false;
    /**
     * Half-width of the band drawBoard opens from centre x 88; it grows by 22 per frame, so it
     * reaches the full 176 width after four frames.
     */
    public static int scrollDirection = 0;
    public static boolean dialogOpen = false;

    /**
     * 45 entries, reallocated by both resetGame and loadLevel2.
     */
    // Entries of three ints: event, argument, remaining delay.
    static int[] effectQueue;

    static int messageCount = 0;
    static boolean blocked = false;


    /**
     * Kinds 0 to 2 draw from the difficulty-indexed tables and set lastSaveTime for the start
     * marker; any other kind walks the main or alt pattern list with lastCursor.
     */
    public static void startRound(int bP1) {
        active = true;
        menuAction = bP1;
        int[][] is;
        if (bP1 == BULLET_LEFT || bP1 == BULLET_RIGHT) {
            int eu1 = difficulty3;
            // Past menu index 3, the two lowest difficulties use the next harder pattern set and
            // speed.
            if (eu1 < 2 && menuIndex > 3)
                eu1++;
            is = Unit.standardPatterns[eu1];
            bulletSpeed = Unit.patternSpeeds[eu1];
            lastSaveTime = frameTime;
        } else if (bP1 == BULLET_BLACK) {
            is = Unit.blackPatterns[difficulty3];
            bulletSpeed = Unit.patternSpeeds[difficulty3];
            lastSaveTime = frameTime;
        } else {
            // A backtrack steps back two and forward one, clamped at creditsCount: with lastCursor
            // 5 and creditsCount 0, pattern 3 is used and lastCursor ends at 4.
            if (backtrackCount > 0) {
                backtrackCount = 0;
                lastCursor -= 2;
                if (lastCursor < creditsCount)
                    lastCursor = creditsCount;
                is = altLayout ? Unit.altPatterns[lastCursor] : Unit.mainPatterns[lastCursor];
                lastCursor++;

            } else {
                is = altLayout ? Unit.altPatterns[lastCursor] : Unit.mainPatterns[lastCursor];
                // The first ordinary round replays the current pattern; later ones advance,
                // stopping at the last index of the active list.
                if (advanced && lastCursor < (altLayout ? Unit.altPatterns.length - 1 : Unit.mainPatterns.length - 1))
                    lastCursor++;

                advanced = true;
            }
        }
        // One variant is picked at random from the chosen pattern set; each of its entries is an
        // achievementTable row.
        int d1 = RandomUtil.nextInt(0, is.length);
        bulletTable = new int[is[d1].length][3];

        // In difficulty 16, speed rises with combo and cursor until the combo passes 8: comboCount
        // 8 and lastCursor 3 give 4 + 2 + 1 = 7.
        if (difficulty == 16) {
            if (comboCount <= 8)
                bulletSpeed = 4 + comboCount / 4 + lastCursor / 2;
            comboCount++;
            buttonPressed = false;
        }

        for (int i1 = 0; i1 < is[d1].length; i1++) {
            bulletTable[i1][0] = achievementTable[is[d1][i1]][0];
            if (i1 == 0) {
                // Every round kind starts its first note at x 135.
                int syncTarget = 0;
                if (bP1 == BULLET_LEFT || bP1 == BULLET_RIGHT) {
                    syncTarget = 135;
                } else if (bP1 == BULLET_BLACK) {
                    syncTarget = 135;
                } else {
                    syncTarget = 135;
                }
                bulletTable[i1][1] = syncTarget;
            }

            // Only kind 3 flags dialog notes; otherwise column 2 keeps the zero of the new array.
            if (bP1 == 3) {
                if (bulletTable[i1][0] == ACH_WIFI) {
                    bulletTable[i1][2] = 1;
                } else {
                    bulletTable[i1][2] = 0;
                }
            }

            if (i1 > 0) {
                if (bulletTable[i1 - 1][2] == 1) {
                    // After a dialog note the gap is fixed by speed: at speed 4 it is 24 + 24 + 9
                    // = 57 pixels.
                    bulletTable[i1][1] = bulletTable[i1 - 1][1] + 24 + bulletSpeed * 6 + 9;
                } else
                    bulletTable[i1][1] = bulletTable[i1 - 1][1] + RandomUtil.nextInt(24, 34);

                // In kind 3, the second note is pushed 48 pixels further back one time in five.
                if (i1 == 1 && RandomUtil.nextInt(0, 100) < 20 && bP1 == 3)
                    bulletTable[i1][1] += 48;
            }

        }

        // Rewinds the note cursor and strip animation, so drawBoard reopens the band from the
        // centre and flashes start fresh.
        bulletStart = 0;
        canSelect = false;
        resetInput();

        Unit.needsRedraw = true;
        paintPending = true;
        activeSound = -1;
        choice = 0;

        chainCount = 8;
        barColor = 0xff00;
        blinkCounter = -1;
        dialogOpen = false;
        scrollDirection = 0;
        baseY = 102;
        hitFlag = false;
    }


    public static final int ACH_WIFI = 20;

    public static boolean hitFlag = false;
    public static final int BULLET_LEFT = 0;
    public static final int BULLET_RIGHT = 1;
    public static final int BULLET_BLACK = 2;

    /**
     * Returns true while the round goes on; false after a miss, a wrong or early key, a left,
     * right or black round finishing, or when no round is active.
     */
    private static boolean updateNotes() {

        // In screenState 3, or with pressedKeys exactly 0x200000, the notes freeze and only active
        // is reported.
        if (screenState == 3 || pressedKeys == 0x200000) {
            if (active) return true;
            return false;
        } else {
            if (active) {
                boolean z1 = true;
                // Keys are ignored until the first note has scrolled to x 80 or less.
                if (bulletTable[0][1] > 80) {
                    pressedKeys = 0;
                }

                if (pressedKeys == 0 || dialogOpen) {
                    if (dialogOpen) {
                        // A dialog closes once bonusPoints is back to 0 after having reached 6;
                        // closing on the last note clears the round.
                        if (bonusPoints == 0 && buttonPressed) {
                            if (bulletStart < bulletTable.length - 1) {
                                bulletStart++;
                                dialogOpen = false;
                            } else {
                                active = false;
                                bestCombo = 1;
                                animState = 3;
                                healthTarget += Unit.healthRewards[lastCursor][0];
                                if (healthTarget > 100)
                                    healthTarget = 100;
                            }
                            return true;

                        }

                        if (bonusPoints >= 6) {
                            buttonPressed = true;
                        }

                        // While a dialog is open, bonusPoints outside 1 to 10 counts as a failure;
                        // inside that range, the hit animation restarts once it is past frame 1.
                        if (bonusPoints <= 0 || bonusPoints > 10) {
                            z1 = false;
                        } else {
                            if (activeSound >= 2) {
                                activeSound = 0;
                            }
                        }
                    }
                } else {

                    if (bulletStart <= (-1 + bulletTable.length) && isKeyDown(achievementTable[bulletTable[bulletStart][0] - 11][1])) {
                        // A key held while the note is still right of x 63 counts as an early
                        // press and fails.
                        if (bulletTable[bulletStart][1] <= 63) {
                            if (pendingAction >= 0) {
                                animState = 26;
                            }
                            // Type -1 marks the note as hit, so drawBoard skips it and the miss
                            // check below ignores it.
                            bulletTable[bulletStart][0] = -1;
                            activeSound = 0;
                            blinkCounter = 4;

                            // A dialog note returns before the move step, so the notes hold still
                            // until the dialog closes.
                            if (bulletTable[bulletStart][2] == 1) {
                                dialogOpen = true;
                                return true;
                            } else if (bulletStart != bulletTable.length - 1 || (screenState == 10 && bulletTable[bulletStart][2] != 0)) {
                                bulletStart++;
                            } else {
                                if (menuAction == BULLET_LEFT || menuAction == BULLET_RIGHT) {
                                    hitFlag = true;
                                    active = false;
                                    paintPending = true;
                                    Unit.playSound(true, 6);
                                    z1 = false;
                                    // The roll picks the reward: with a hit chance of 60 and a
                                    // bonus chance of 20, a roll of 15 gives 2, 40 gives 1, and 70
                                    // leaves choice at the 0 set by startRound.
                                    int d1 = RandomUtil.nextInt(0, 100);

                                    if (menuAction == BULLET_LEFT && d1 < Unit.leftHitChance[difficulty3]) {
                                        choice = d1 < Unit.leftBonusChance[difficulty3] ? 2 : 1;
                                    } else if (menuAction == BULLET_RIGHT && d1 < Unit.rightHitChance[difficulty3]) {
                                        choice = d1 < Unit.rightBonusChance[difficulty3] ? 2 : 1;
                                    }
                                    editMode = true;
                                    animState = 4;
                                    if (pendingAction == 9)
                                        blocked = true;
                                } else if (menuAction == BULLET_BLACK) {
                                    hitFlag = true;
                                    active = false;
                                    choice = 2;
                                    editMode = true;
                                    z1 = false;
                                } else {
                                    active = false;
                                    bestCombo = 1;
                                    animState = 3;
                                    healthTarget += Unit.healthRewards[lastCursor][0];
                                    if (healthTarget > 100)
                                        healthTarget = 100;
                                }
                                return z1;
                            }
                        } else {
                            z1 = false;
                        }
                    } else
                        z1 = false;

                }
                // A live note that has scrolled below x 28 was missed, so a hit needs the note
                // between x 28 and 63 before this tick's move.
                if (bulletTable[bulletStart][1] < 44 - 16 && bulletTable[bulletStart][0] >= 0)
                    z1 = false;
                // The move comes after the checks, so a note is judged at the position it was
                // drawn at.
                for (int i1 = 0; i1 < bulletTable.length; i1++) {
                    bulletTable[i1][1] -= bulletSpeed;
                }

                if (!z1) {
                    hitFlag = false;
                    chainCount = 8;
                    if (screenState == 10) {
                        bestCombo = 2;
                        backtrackCount++;
                        barColor = 0xff0000;
                    }

                    if (menuAction == BULLET_LEFT || menuAction == BULLET_RIGHT) {
                        active = false;
                        paintPending = false;
                        queuePendingKey(8);
                        editMode = true;
                    } else {
                        queuePendingKey(8);
                        // Choice 0 means the round failed on its first note, and 1 means a later
                        // note.
                        if (bulletStart == 0)
                            choice = 0;
                        else
                            choice = 1;
                        active = false;
                    }
                    if (menuAction != BULLET_BLACK)
                        paintPending = false;
                    if (screenState == 10) {
                        animState = 9;
                    } else {
                        animState = pendingAction >= 0 ? 27 : 7;
                    }
                }
                return z1;
            } else
                return false;


        }
    }

    /**
     * Paints the strip each frame: a black base, a coloured band widening from the centre, shaded
     * border rows, then the hit animation, live notes and fixed markers.
     */
    private static void drawBoard() {
        fillBar(0, -1, 0, 0, 176, 29);

        if (scrollDirection < 88)
            scrollDirection += 22;

        int v = 0;

        // While blinkCounter is positive and even, the band is drawn green after a hit and the
        // counter drops by one.
        if (blinkCounter > 0 && blinkCounter % 2 == 0) {
            v = 0xff00;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
            blinkCounter--;
        } else if (menuAction == BULLET_LEFT) {
            v = 0x3275;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
        } else if (menuAction == BULLET_RIGHT) {
            v = 0;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
        } else {
            v = 0x5a1900;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
        }
        // The border lines are clipped to the opened band, so they widen together with the colour.
        clipRect(GameCanvas.graphics, 88 - scrollDirection, 0, scrollDirection * 2, 204);

        graphics.setColor(0x0f2755);
        drawLine(0, 0, 176, 0);
        drawLine(0, 28, 176, 28);
        graphics.setColor(0x7789ad);
        drawLine(0, 1, 176, 1);
        drawLine(0, 27, 176, 27);
        graphics.setColor(0x3f517a);
        drawLine(0, 2, 176, 2);
        drawLine(0, 26, 176, 26);
        graphics.setColor(0x263b69);
        drawLine(0, 3, 176, 3);
        drawLine(0, 25, 176, 25);
        graphics.setColor(0x152e5d);
        drawLine(0, 4, 176, 4);
        drawLine(0, 24, 176, 24);


        // The clip goes back to the full 176 by 204 area before the sprites are drawn.
        clipRect(GameCanvas.graphics, 0, 0, 176, 204);

        if (activeSound >= 0) {
            drawSprite(10, 22, activeSound, 88, 102, 0, -1);

            // The hit animation only advances in screenState 5, and it returns to -1 after its
            // last frame.
            if (screenState == 5)
                activeSound++;
            if (activeSound >= GameCanvas.sprites[10].getFrameCount(22))
                activeSound = -1;
        }

        if (active) {
            for (int i1 = 0; i1 < bulletTable.length; i1++) {
                if (bulletTable[i1][0] >= 0)
                    drawSprite(10, bulletTable[i1][0], frameTime, bulletTable[i1][1], 5, 0, -1);
            }

            drawSprite(10, 21, frameTime, 88, 102, 0, -1);
            drawSprite(10, 23, frameTime, 4, 21, 0, -1);
            // The start marker shows for 13 frames after a round of kind 0 to 2 begins, unless an
            // action is pending.
            if (frameTime - lastSaveTime <= 13 && pendingAction == -1)
                drawSprite(10, 32, frameTime, 88, 102, 0, -1);
        }
    }

    /**
     * Paints the ending strip: on even chainCount a green band for a hit or a red band for a miss,
     * on odd values the full-width colour of the round kind.
     */
    private static void drawTransition() {
        int size = 44;
        if (chainCount % 2 == 0) {
            if (hitFlag) {
                fillBar(0xff00, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
            } else {
                fillBar(0xff0000, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
            }
        } else {
            if (menuAction == BULLET_LEFT) {
                fillBar(0x3275, -1, 0, 0, 176, 29);
            } else if (menuAction == BULLET_RIGHT) {
                fillBar(0, -1, 0, 0, 176, 29);
            } else
                fillBar(0x5a1900, -1, 0, 0, 176, 29);
        }


        // size - 16 is 28, so the border rows match drawBoard: rows 0 to 4 and 28 down to 24.
        graphics.setColor(0x0f2755);
        drawLine(0, 0, 176, 0);
        drawLine(0, size - 16, 176, size - 16);
        graphics.setColor(0x7789ad);
        drawLine(0, 1, 176, 1);
        drawLine(0, size - 16 - 1, 176, size - 16 - 1);
        graphics.setColor(0x3f517a);
        drawLine(0, 2, 176, 2);
        drawLine(0, size - 16 - 2, 176, size - 16 - 2);
        graphics.setColor(0x263b69);
        drawLine(0, 3, 176, 3);
        drawLine(0, size - 16 - 3, 176, size - 16 - 3);
        graphics.setColor(0x152e5d);
        drawLine(0, 4, 176, 4);
        drawLine(0, size - 16 - 4, 176, size - 16 - 4);

        chainCount--;
        if (menuAction == BULLET_LEFT || menuAction == BULLET_RIGHT) {
            // For left or right rounds with no paint pending, inputLock is set to 3 on every
            // frame.
            if (!paintPending)
                inputLock = 3;
        }
    }

    /**
     * Skips occupied slots, those whose delay is above 0, from messageCount on, and writes the
     * event into the first free one; a delay of 0 leaves the slot free.
     */
    public static void enqueueEffect(int i1, int i2, int i3) {
        while (effectQueue[messageCount * 3 + 2] > 0) {
            messageCount++;
        }
        effectQueue[messageCount * 3 + 0] = i1;
        effectQueue[messageCount * 3 + 1] = i2;
        effectQueue[messageCount * 3 + 2] = i3;
    }

    /**
     * Fires each event when its delay reaches 1 and counts the longer delays down, so an event
     * queued with delay 3 fires on the third call.
     */
    private static void updateEffects() {
        // Scans 15 slots of three ints each, so effectQueue must hold at least 45 ints.
        for (int i1 = 0; i1 < 5 * 3; i1++) {
            if (effectQueue[i1 * 3 + 2] == 1) {
                effectQueue[i1 * 3 + 2] = 0;
                // The slot is freed before handleEvent runs, so the handler can queue a new event
                // into the same slot.
                handleEvent(effectQueue[i1 * 3 + 0], effectQueue[i1 * 3 + 1]);
            } else if (effectQueue[i1 * 3 + 2] > 1)
                effectQueue[i1 * 3 + 2]--;
        }
        // Resets the scan start, so the next enqueueEffect looks for free slots from the front
        // again.
        messageCount = 0;
    }

/*
 * Dispatches game events onto state held in static fields: the eight-entry units array, the boss
 * object, timers, history indices and assorted flags. Each event is identified by a single
 * bit-flag code. handleEvent is the entry point, and several of its cases call it again with
 * another code (2048, 4096, 33554432), so one event can cascade into others within the same call.
 * Layout runs through queueAnimation, which picks a layoutUnits mode and an arrangeForMode code.
 * chooseDirection first writes the shared direction field, which queueAnimation event 1 and
 * layoutUnits mode 3 then read. The static arrays and boss must be populated before any event is
 * handled.
 */

   public static boolean busy = false;
    /**
     * Reset together by resetGame; historyWrite copies historyHead only at initialisation, so both
     * are reassigned there.
     */
   public static int historyHead = 0;
   /**
    * Only its low 16 bits are read, in event 65536.
    */
   public static int historyRead = 0;
   public static int pendingSelection;
   /**
    * -1 means no direction. chooseDirection sets it and layoutUnits mode 3 reads it, while
    * queueAnimation events 0 and 3 clear it after laying out.
    */
   public static int direction;
   public static int actionState;
   static boolean holdActive;
   public static boolean panelVisible = false;
    /**
     * Passed to Unit.recoverStamina once per second; resetGame sets it to false.
     */
   public static boolean facingRight;
   static boolean hasPendingAnim;

    // Handles a game event, given as a single bit flag, for the unit in the given slot.
    public static void handleEvent(int slot, int flag) {
        // Each case matches exactly one value. A code with several bits set, or an unlisted power
        // of two such as 1024, matches nothing and the call changes no state.
        switch (flag) {
            case 0:
                resetPendingSound();
                // Event 0 sends action 0 to every unit except the slot itself, which keeps its
                // current action.
                for (int i = 0; i < 8; ++i) {
                    if (i == slot) continue;
                    units[i].setAction(0);
                }
                GameCanvas.queueAnimation(slot, 0);
                hasPendingAnim = true;
                busy = true;
                // Both history indices restart at 0 together, and selection is re-enabled.
                historyWrite = 0;
                historyHead = 0;
                canSelect = true;
                break;
            case 1: 
                // Event 1 first clears every current selection. Deselected units on the other team
                // also get an actionMode by type (type 1 gets -1, type 4 gets 4, any other gets 0)
                // and then action 2. resetRound runs once for each such unit.
                for (int i = 0; i < 8; i++) {
                    if (units[i].selected) {
                        if (units[i].teamFlag != units[slot].teamFlag) {
                            if (units[i].type == 1) {
                                units[i].actionMode = -1;
                            } else if (units[i].type == 4) {
                                units[i].actionMode = 4;
                            } else {
                                units[i].actionMode = 0;
                            }
                            units[i].setAction(2);
                            GameCanvas.resetRound();
                        }
                        units[i].selected = false;
                    }
                }
                // The boss then focuses and anchors on the slot, which also becomes
                // Boss.selectedUnit.
                boss.setFlag(0);
                boss.setFlag(1);
                boss.focus = slot;
                boss.anchor = slot;
                Boss.selectedUnit = slot;
                units[slot].selected = true;
                facingRight = units[slot].facing;
                // A zero low half means the slot's state sits in the upper 16 bits. Event 2048
                // swaps every unit's halves before the slot is treated as active.
                if ((units[slot].state & 0xFFFF) == 0) {
                    GameCanvas.handleEvent(slot, 2048);
                }
                // On the flagged team, any teammate holding state 2 drops to 4 before the slot
                // takes 2, so at most one of them holds 2. In fastMode no teammate keeps 2.
                if (units[slot].teamFlag) {
                    for (int i = 0; i < 8; i++) {
                        if (units[i].teamFlag && units[i].state == 2) {
                            units[i].state = 4;
                        }
                    }
                    if (!Unit.fastMode) {
                        units[slot].state = 2;
                    }
                    Unit.images = 0;
                    // Types -1, 4, 11, 5 and 3 keep their current action on either side. Other
                    // flagged-team units get action 0, and other unflagged units get action 7.
                    if (!(units[slot].type == -1 || units[slot].type == 4 || units[slot].type == 11 || units[slot].type == 5 || units[slot].type == 3)) {
                        units[slot].setAction(0);
                    }
                } else if (!(units[slot].teamFlag || units[slot].type == -1 || units[slot].type == 4 || units[slot].type == 11 || units[slot].type == 5 || units[slot].type == 3)) {
                    units[slot].setAction(7);
                }
                // Passing -1 for both position arguments takes chooseDirection's idle path. That
                // path chooses a direction from the slot's own position and sets its forceCursor.
                GameCanvas.chooseDirection(slot, -1, -1);
                break;
            case 2: 
                // Event 2 acts only on a selected slot whose low 16 bits are nonzero; otherwise it
                // does nothing.
                if (!(!units[slot].selected || (units[slot].state & 0xFFFF) == 0)) {
                    GameCanvas.queuePendingKey(11);
                    units[slot].selected = false;
                    // With queuedAction 2, the partner's action is left alone and the boss target
                    // is -1 instead of the partner.
                    if (Unit.queuedAction != 2) {
                        units[units[slot].partner].setAction(11);
                    }
                    boss.setFlag(0);
                    boss.setFlag(2);
                    if (Unit.queuedAction == 2) {
                        boss.setTarget(-1, 0, units[slot].frames[2]);
                        if (units[slot].kind == 3 && units[slot].facing || units[slot].kind == 1 && !units[slot].facing) break;
                    } else if (units[slot].animId == 36 || units[slot].animId == 100) {
                        boss.setTarget(units[slot].partner, 4, units[slot].frames[2]);
                    } else if (units[slot].type != 16) {
                        boss.setTarget(units[slot].partner, 0, units[slot].frames[2]);
                    } else {
                        boss.setTarget(units[slot].partner, 4, boss.targetHeight);
                    }
                }
                break;
            case 4: 
                GameCanvas.queuePendingKey(16);
                break;
            case 8: 
                // Same guard as event 2: the slot must be selected and active in its low 16 bits.
                if (!(!units[slot].selected || (units[slot].state & 0xFFFF) == 0)) {
                    units[slot].selected = false;
                    boss.setFlag(0);
                    boss.setFlag(4);
                    boss.stop();
                }
                break;
            case 16: 
                // Type 19 is exempt. The slot goes to state 4, and its partner goes to 2 when the
                // slot has teamFlag set, else to 4. fastMode forces the partner to 4 in either
                // case.
                if ((units[slot].state & 0xFFFF) != 0 && units[slot].type != 19) {
                    units[slot].state = 4;
                    units[slot].setAction(7);
                    units[units[slot].partner].state = units[slot].teamFlag ? 2 : 4;
                    if (Unit.fastMode) {
                        units[units[slot].partner].state = 4;
                    }
                }
                break;
            case 32: 
                resetPendingSound();
                actionState = -1;
                animState = -1;
                pendingSelection = -1;
                GameCanvas.resetRound();
                // Event 32 hands selection to Boss.nextUnit rather than to the slot, giving it
                // action 10 and sprite 146 on its current frame.
                units[Boss.nextUnit].selected = true;
                units[Boss.nextUnit].setAction(10);
                units[Boss.nextUnit].setSprite(146, units[Boss.nextUnit].frame);
                boss.setFlag(0);
                boss.setFlag(1);
                boss.anchor = boss.focus = Boss.nextUnit;
                // Event 2048 swaps every unit's halves. The slot it is passed only reaches
                // queueAnimation event 3, whose layoutUnits mode 1 does not read its source, so
                // passing slot here gives the same layout as passing Boss.nextUnit.
                if (units[Boss.nextUnit].state == 65536) {
                    GameCanvas.handleEvent(slot, 2048);
                }
                // Event 4096 then runs for Boss.nextUnit, reordering which unit holds state 2.
                GameCanvas.handleEvent(Boss.nextUnit, 4096);
                busy = true;
                historyWrite = 0;
                historyHead = 0;
                canSelect = true;
                break;
            case 64: 
                // Event 64 does nothing while the boss is locked.
                if (boss.isLocked()) {
                    return;
                }
                // If the boss is busy on another unit of the same team, 256 is recorded with
                // setPending and the call returns before selecting. A focused unit of the other
                // team is instead deselected with actionMode 5 and action 2.
                if (boss.isBusy() && boss.focus != slot) {
                    if (units[boss.focus].teamFlag == units[slot].teamFlag) {
                        boss.setPending(256);
                        return;
                    }
                    units[boss.focus].selected = false;
                    units[boss.focus].actionMode = 5;
                    units[boss.focus].setAction(2);
                }
                units[slot].selected = true;
                units[slot].setAction(10);
                actionTable[slot][0]++;
                // In fastMode the selection point is recorded from the slot's position. selectSide
                // is 0 for a right-facing unit and 1 otherwise.
                if (Unit.fastMode) {
                    Unit.selectStep = 0;
                    Unit.selectX = units[slot].x;
                    Unit.selectY = units[slot].y;
                    Unit.selectUnit = slot;
                    Unit.selectSide = units[slot].facing ? 0 : 1;
                }
                boss.setFlag(0);
                boss.setFlag(1);
                boss.focus = slot;
                boss.anchor = slot;
                facingRight = units[slot].facing;
                if (units[slot].state == 65536) {
                    GameCanvas.handleEvent(slot, 2048);
                }
                break;
            case 128: 
                actionState = 0;
                // redirection is true only for boss.x strictly above 78336, and Boss.nextUnit
                // below uses a strict less-than. At exactly 78336, redirection is false and
                // nextUnit becomes 7. At 70000 it is false with nextUnit 3; at 90000 it is true
                // with nextUnit 7.
                boolean redirection = boss.x > 78336;
                for (int i = 0; i < 8; i++) {
                    if (i == Boss.selectedUnit) {
                        // Boss.selectedUnit gets action 20 when its facing matches redirection and
                        // its state is neither 1 nor 65536, and action 21 whenever its facing
                        // differs. Every other unit not in state 1 or 65536 gets action 10, and
                        // all units end deselected.
                        if (units[i].facing == redirection && units[i].state != 1 && units[i].state != 65536) {
                            units[i].setAction(20);
                        } else if (units[i].facing != redirection) {
                            units[i].setAction(21);
                        }
                    } else if (!(units[i].state == 65536 || units[i].state == 1)) {
                        units[i].setAction(10);
                    }
                    if (!units[i].selected) continue;
                    units[i].selected = false;
                }
                Boss.nextUnit = boss.x < 78336 ? 3 : 7;
                // The boss flags are reset to 2048 only when hasFlag(33) is false.
                if (!boss.hasFlag(33)) {
                    boss.setFlag(0);
                    boss.setFlag(2048);
                }
                shotCount = 10;
                animState = 0;
                // animState is 25 once event 33554432 has set activeTimerSlot; while
                // activeTimerSlot is still -1 it stays 0.
                if (activeTimerSlot == 0 || activeTimerSlot == 1) {
                    animState = 25;
                }
                GameCanvas.resetRound();
                canSelect = false;
                cellData[0] = defaultSlots[0];
                cellData[9] = defaultSlots[1];
                break;
            case 256: 
                // Event 256 clears every boss flag, sets Boss.resultStep to -2 and focuses the
                // boss on the slot without an anchor.
                boss.clearFlags();
                boss.setFlag(0);
                boss.setFlag(8);
                Boss.resultStep = -2;
                boss.anchor = -1;
                boss.focus = slot;
                GameCanvas.resetRound();
                break;
            case 512: 
                units[slot].setAction(9);
                boss.setFlag(64);
                Boss.nextUnit = slot;
                break;
            case 2048: 
                // Swaps the two 16-bit halves of every unit's state. A nonzero low half moves up
                // (2 becomes 131072); a zero low half moves down (131072 becomes 2, and 0 stays
                // 0). Shifting an int left by 16 discards the old upper bits, so a state with both
                // halves set keeps only its former low half.
                for (int i = 0; i < 8; i++) {
                    if ((units[i].state & 0xFFFF) != 0) {
                        units[i].state = units[i].state << 16;
                        continue;
                    }
                    units[i].state = units[i].state >> 16;
                }
                // Swapping is followed by layout mode 1 and finishPhase, so every caller of 2048
                // also re-lays out the units.
                GameCanvas.queueAnimation(slot, 3);
                GameCanvas.finishPhase();
                break;
            case 4096: {
                // Event 4096 sends action 19 to every unit that is not in state 65536 or 1 and not
                // type -1.
                for (int i = 0; i < 8; i++) {
                    if (units[i].state == 65536 || units[i].state == 1 || units[i].type == -1) continue;
                    units[i].setAction(19);
                }
                GameCanvas.queueAnimation(slot, 2);
                // Every unit at 2 or 131072 is doubled to 4 or 262144. Then the unit nearest the
                // slot, if it is now at 4 or 262144, is halved back. With A at 2 and nearest unit
                // B at 4, A ends at 4 and B at 2.
                for (int i = 0; i < 8; i++) {
                    if (!(units[i].state == 2 || units[i].state == 131072)) continue;
                    units[i].state = units[i].state << 1;
                }
                int unit = units[slot].findNearest(true, true, true);
                if (units[unit].state == 4 || units[unit].state == 262144) {
                    units[unit].state = units[unit].state >> 1;
                }
                GameCanvas.resetRound();
                break;
            }
            case 8192: 
                // Event 8192 releases the slot, lays units out with queueAnimation event 3, and
                // sends action 0 to every unit except types 2 and -1.
                units[slot].selected = false;
                facingRight = units[slot].facing;
                GameCanvas.queueAnimation(slot, 3);
                for (int i = 0; i < 8; i++) {
                    if (units[i].type == 2 || units[i].type == -1) continue;
                    units[i].setAction(0);
                }
                if (units[slot].teamFlag) {
                    for (int i = 0; i < 8; i++) {
                        if (!units[i].teamFlag || units[i].state != 2) continue;
                        units[i].state = 4;
                    }
                    // Without fastMode the partner simply takes state 2. In fastMode, timers[0] is
                    // set to 100 and event 33554432 runs for the partner. If the partner has
                    // teamFlag set, that event takes the timers[0] >= 100 path: startRound(0) and
                    // inputLock 1.
                    if (!Unit.fastMode) {
                        units[units[slot].partner].state = 2;
                    } else {
                        GameCanvas.resetRound();
                        timers[0] = 100;
                        GameCanvas.handleEvent(units[slot].partner, 33554432);
                    }
                }
                // The partner's action 11 is applied after that nested event, overriding the
                // action 0 it set.
                units[units[slot].partner].setAction(11);
                boss.setFlag(0);
                // Unit.hasFlag(8388608) picks between targeting the partner in mode 3 and moving
                // the boss sideways by 51200 from its own x. An even slot frame adds 51200 and an
                // odd one subtracts it; targetHeight comes from the focused unit's frames[2], with
                // speed 200 and time 100.
                if (Unit.hasFlag(8388608)) {
                    boss.setFlag(18);
                    boss.setTarget(units[slot].partner, 3, units[slot].frames[2]);
                } else {
                    boss.setFlag(1032);
                    boss.anchor = -1;
                    boss.focus = slot;
                    boss.moveTo(boss.x + ((units[slot].frame & 1) == 0 ? 51200 : -51200), boss.y);
                    boss.targetHeight = units[boss.focus].frames[2];
                    boss.moveSpeed = 200;
                    boss.moveTime = 100;
                }
                break;
            case 32768: 
                boss.setFlag(0);
                boss.setFlag(8);
                boss.anchor = -1;
                boss.focus = slot;
                for (int i = 0; i < 8; i++) {
                    // Each selected unit is released with action 2. Its actionMode is 3 when its
                    // kind and the slot's kind are 1 and 3 in either order, otherwise 1.
                    if (!units[i].selected) continue;
                    units[i].selected = false;
                    if (units[i].kind == 1 && units[slot].kind == 3 || units[i].kind == 3 && units[slot].kind == 1) {
                        units[i].actionMode = 3;
                    } else {
                        units[i].actionMode = 1;
                    }
                    units[i].setAction(2);
                    // moveTo runs once per selected unit, so two selected units shift the boss by
                    // 25600 twice. The sign comes from the parity of the slot's frame, as in event
                    // 8192.
                    if (slot < 0 || slot > 7) continue;
                    boss.moveTo(boss.x + ((units[slot].frame & 1) == 0 ? 25600 : -25600), boss.y);
                }
                // pendingAction 10 also starts the hold: holdActive true, flashCount 0,
                // Boss.resultStep -3.
                if (pendingAction == 10) {
                    holdActive = true;
                    flashCount = 0;
                    Boss.resultStep = -3;
                }
                GameCanvas.resetRound();
                break;
            case 65536: 
                // Key 14 is queued when boss.x is below 78336, and key 15 otherwise, including at
                // exactly 78336.
                if (boss.x < 78336) {
                    GameCanvas.queuePendingKey(14);
                } else {
                    GameCanvas.queuePendingKey(15);
                }
                // The chained assignment sets both animState and the first bullet's animId to -1.
                bullets[0].animId = animState = -1;
                shotCount = 0;
                gameOver = true;
                frameDelayMillis = 140;
                // Let r be the low 16 bits of historyRead and h be historyHead, on a cycle of 130
                // positions. cursorMenu becomes h unless r is more than 30 steps ahead of h going
                // forward around the cycle; then it becomes r - 30 mod 130. For r 10, h 50 it is
                // 110; for r 10, h 120 it is 120; for r 100, h 20 it is 70; when h equals r it is
                // h.
                if (historyHead > (historyRead & 0xFFFF)) {
                    if (historyHead + 30 < 130 + (historyRead & 0xFFFF)) {
                        cursorMenu = (130 + (historyRead & 0xFFFF) - 30) % 130;
                    } else {
                        cursorMenu = historyHead;
                    }
                } else if (historyHead + 30 < (historyRead & 0xFFFF)) {
                    cursorMenu = (130 + (historyRead & 0xFFFF) - 30) % 130;
                } else {
                    cursorMenu = historyHead;
                }
                bullets[1].setSprite(0, bullets[1].frame);
                busy = false;
                break;
            case 131072: 
                // Event 131072 has no effect unless the boss is moving.
                if (!boss.isMoving()) break;
                boss.focus = -1;
                // Type 12 units get action 0, and those at 2 or 131072 are doubled.
                for (int i = 0; i < 8; i++) {
                    if (units[i].type != 12) continue;
                    units[i].setAction(0);
                    if (units[i].state != 2 && units[i].state != 131072) continue;
                    units[i].state <<= 1;
                }
                // With Unit flag 1024, the unit nearest the boss gets action 12. If its state is
                // not 2 or 131072, every unit at 2 or 131072 is doubled and that unit's state is
                // halved. So a nearest unit at 4 becomes 2, and one at 262144 becomes 131072.
                if (Unit.hasFlag(1024)) {
                    int unit = boss.findNearest(true, true, true);
                    units[unit].setAction(12);
                    if (units[unit].state != 2 && units[unit].state != 131072) {
                        for (int i = 0; i < 8; i++) {
                            if (!(units[i].state == 2 || units[i].state == 131072)) continue;
                            units[i].state <<= 1;
                        }
                        units[unit].state >>= 1;
                    }
                }
                // Unit flag 16777216 also gives action 12 to the unit found by findNearest with
                // its first argument false.
                if (!Unit.hasFlag(16777216)) break;
                units[boss.findNearest(false, true, true)].setAction(12);
                break;
            case 262144: 
                // Action 15 needs an active low half and an idle boss; stepCount is reset to 0
                // either way.
                if (!((units[slot].state & 0xFFFF) == 0) && !boss.isBusy()) {
                    units[slot].setAction(15);
                }
                boss.stepCount = 0;
                break;
            case 524288: 
                // Event 524288 applies action 16 and focuses the boss with stepCount 1, with no
                // state check.
                units[slot].setAction(16);
                boss.focus = slot;
                boss.anchor = slot;
                boss.stepCount = 1;
                break;
            case 1048576: 
                if (!((units[slot].state & 0xFFFF) == 0) && !boss.isBusy()) {
                    units[slot].setAction(17);
                    if (Unit.queuedAction == 1) {
                        // The partner's carried value is read before setAction(18) and written
                        // back after it, so the partner keeps it whatever setAction does to that
                        // field.
                        int restore = units[units[slot].partner].carried;
                        units[units[slot].partner].setAction(18);
                        units[units[slot].partner].carried = restore;
                    }
                    // Unit.hoverIndex is recorded here. Events 4194304 and 16777216 use whatever
                    // index this event last stored as their target.
                    Unit.hoverIndex = slot;
                }
                boss.setFlag(128);
                break;
            case 2097152: 
                // Selects and focuses the slot only when it is active in its low half and the boss
                // is idle.
                if (!((units[slot].state & 0xFFFF) == 0) && !boss.isBusy()) {
                    boss.setFlag(0);
                    boss.setFlag(1);
                    boss.setFlag(128);
                    boss.focus = slot;
                    boss.anchor = slot;
                    units[slot].selected = true;
                }
                break;
            case 4194304: {
                if (!units[slot].selected || (units[slot].state & 0xFFFF) == 0) break;
                units[slot].selected = false;
                boss.setFlag(0);
                boss.setFlag(2);
                boss.setFlag(128);
                Unit.queuedAction = 0;
                // && binds tighter than ||, so this reads as type 16, or type 18 at level 1 or
                // above. Those aim with mode 4 at the boss's targetHeight; the rest aim with mode
                // 0 at the slot's frames[2].
                if (units[slot].type == 16 || units[slot].type == 18 && units[slot].level >= 1) {
                    boss.setTarget(Unit.hoverIndex, 4, boss.targetHeight);
                } else {
                    boss.setTarget(Unit.hoverIndex, 0, units[slot].frames[2]);
                }
                // Same save-and-restore of carried around setAction as in event 1048576.
                int restore = units[Unit.hoverIndex].carried;
                units[Unit.hoverIndex].setAction(11);
                units[Unit.hoverIndex].carried = restore;
                break;
            }
            case 8388608: 
                busy = false;
                break;
            case 16777216: {
                // Unlike event 4194304, this event checks no selection or state and always aims in
                // mode 0 at boss.targetHeight.
                boss.setFlag(0);
                boss.setFlag(2);
                boss.setFlag(128);
                Unit.queuedAction = 0;
                boss.setTarget(Unit.hoverIndex, 0, boss.targetHeight);
                int restore = units[Unit.hoverIndex].carried;
                units[Unit.hoverIndex].setAction(11);
                units[Unit.hoverIndex].carried = restore;
                break;
            }
            case 33554432: 
                GameCanvas.queuePendingKey(7);
                // activeTimerSlot is 0 for a slot with teamFlag set and 1 otherwise.
                activeTimerSlot = units[slot].teamFlag ? 0 : 1;
                frameDelayMillis = 140;
                // On side 0, startRound and inputLock both follow timers[0]: 100 or more gives
                // round 0 and lock 1, 50 to 99 gives round 1 and lock 2, and below 50 neither is
                // called or changed. For example, 75 gives round 1 and lock 2. Side 1 always
                // starts round 2 and takes only the lock from timers[1], by the same thresholds.
                if (activeTimerSlot == 0) {
                    if (timers[0] >= 100) {
                        GameCanvas.startRound(0);
                        inputLock = 1;
                    } else if (timers[0] >= 50) {
                        GameCanvas.startRound(1);
                        inputLock = 2;
                    }
                } else {
                    GameCanvas.startRound(2);
                    if (timers[1] >= 100) {
                        inputLock = 1;
                    } else if (timers[1] >= 50) {
                        inputLock = 2;
                    }
                }
                panelVisible = true;
                // Flagged-team slots drop to state 4. Unit.counter restarts at 0, and event
                // 134217728 acts only when it equals 65536.
                if (units[slot].teamFlag) {
                    units[slot].state = 4;
                }
                units[slot].setAction(0);
                Unit.counter = 0;
                break;
            case 67108864: 
                // Key 12 is queued when clearCount equals resultCode, key 13 otherwise.
                if (clearCount == resultCode) {
                    GameCanvas.queuePendingKey(12);
                } else {
                    GameCanvas.queuePendingKey(13);
                }
                actionState = 0;
                Boss.selectedUnit = -1;
                if (!boss.hasFlag(33)) {
                    boss.setFlag(0);
                    boss.setFlag(2048);
                }
                for (int i = 0; i < 8; i++) {
                    // Flagged-team units get action 20 only when clearCount equals resultCode.
                    // Other units get 20 when clearCount equals nextStep, or, on difficulty 4,
                    // also when it equals resultTie. All others get 21. With difficulty 4,
                    // clearCount 2 and the initial values, the unflagged side gets 20 and the
                    // flagged side 21.
                    if (units[i].teamFlag ? clearCount != resultCode : (clearCount != nextStep && (difficulty != 4 || clearCount != resultTie))) {
                        units[i].setAction(21);
                        continue;
                    }
                    units[i].setAction(20);
                }
                bullets[1].setSprite(0, bullets[1].frame);
                GameCanvas.resetRound();
                // effectQueue is replaced by a new 45-entry array of zeros.
                effectQueue = new int[45];
                break;
            case 134217728: 
                // Runs only when a saved unit exists and Unit.counter is exactly 65536.
                if (Unit.savedUnit == -1 || Unit.counter != 65536) break;
                boolean savedFacing = units[Unit.savedUnit].facing;
                // The loop's upper bound is exclusive, so the search covers indices 0 to 2 for a
                // right-facing saved unit and 4 to 6 otherwise.
                int minIndex = savedFacing ? 0 : 4;
                int maxIndex = savedFacing ? 3 : 7;
                int save = Unit.savedUnit;
                // savedUnit is cleared first, so it stays -1 unless the loop finds a qualifying
                // unit. That unit must differ from the saved one, have animId 23, and make differs
                // return true on the x comparison; the first such index wins.
                Unit.savedUnit = -1;
                for (int i = minIndex; i < maxIndex; i++) {
                    if (i == save || !GameCanvas.differs(savedFacing, units[i].x > units[save].x) || units[i].animId != 23) continue;
                    Unit.savedUnit = i;
                    break;
                }
                // A match moves the boss hint to that unit's position, and no match stops the
                // boss. stepCount becomes -1 in both cases.
                if (Unit.savedUnit != -1) {
                    boss.hintX = units[Unit.savedUnit].x;
                    boss.hintY = units[Unit.savedUnit].y;
                } else {
                    boss.stop();
                }
                boss.stepCount = -1;
                break;
            case 268435456: 
                // When Unit.pendingUnit is set, it gets actionMode 6 and action 2; a value of -1
                // leaves everything unchanged.
                if (Unit.pendingUnit != -1) {
                    units[Unit.pendingUnit].actionMode = 6;
                    units[Unit.pendingUnit].setAction(2);
                    break;
                }
                break;
        }
    }

    /**
     * Maps a layout event to a layoutUnits mode plus an arrangeForMode code. Event 0 gives mode 1
     * with code 100, 2 gives mode 4 with 99, 3 gives mode 1 with 101, and 1 gives mode 3 alone,
     * skipped while direction is -1. Events 0 and 3 reset direction to -1 afterwards, so a later
     * event 1 does nothing until chooseDirection sets it again. Other event values do nothing.
     */
    private static void queueAnimation(int slot, int event) {
        switch (event) {
            case 0: {
                GameCanvas.layoutUnits(slot, 1);
                GameCanvas.arrangeForMode(100);
                direction = -1;
                break;
            }
            case 1: {
                if (direction == -1) break;
                GameCanvas.layoutUnits(slot, 3);
                break;
            }
            case 2: {
                GameCanvas.layoutUnits(slot, 4);
                GameCanvas.arrangeForMode(99);
                break;
            }
            case 3: {
                GameCanvas.layoutUnits(slot, 1);
                GameCanvas.arrangeForMode(101);
                direction = -1;
                break;
            }
        }
    }

    /**
     * Picks the shared direction for the attacker from its own position, then lays units out
     * through queueAnimation event 1. target is compared with the attacker's x and secondary with
     * its y. Passing -1 for both selects the idle path, which ignores them and sets the attacker's
     * forceCursor.
     */
    public static void chooseDirection(int attacker, int target, int secondary) {
        Unit unit = units[attacker];
        int ax = unit.x;
        int ay = unit.y;
        boolean idle = false;
        if (target == -1 && secondary == -1) {
            idle = true;
        }
        direction = -1;
        // mirror flips the sign of x so one set of comparisons serves both facings. Facing right
        // uses borders 64000 and 113408 with rowBase 0; facing left uses 91136 and 36864 with
        // rowBase 6. With mirror -1, the test -ax < -91136 means ax > 91136.
        int mirror = unit.facing ? 1 : -1;
        int frontBorder = unit.facing ? 113408 : 36864;
        int backBorder = unit.facing ? 64000 : 91136;
        int rowBase = unit.facing ? 0 : 6;
        // The y threshold 46336 picks one of two rows of directions, and x against the two borders
        // picks the column. Facing right at x 70000, y 50000 while idle: 70000 is not below 64000
        // but is below 113408, giving 8. Facing left at the same point gives 8 - 6 = 2. When not
        // idle and secondary is on the same side of 46336 as y, neither block runs and direction
        // stays -1.
        if (ay >= 46336 && (idle || secondary < 46336)) {
            if (mirror * ax < mirror * backBorder) {
                direction = 2 + rowBase;
            } else if (mirror * ax < mirror * frontBorder) {
                direction = 8 - rowBase;
            } else {
                direction = 7 - rowBase;
            }
        } else if (ay < 46336 && (idle || secondary >= 46336)) {
            if (mirror * ax < mirror * backBorder) {
                direction = 3 + rowBase;
            } else if (mirror * ax < mirror * frontBorder) {
                direction = 9 - rowBase;
            } else {
                direction = 6 - rowBase;
            }
        }
        // When not idle, a target across a border overrides the row result. The back border is
        // checked first, then the front border, which wins when both apply. Facing right at x
        // 50000, y 40000 with target 120000: the back crossing gives 3, then the front crossing
        // gives 9.
        if (!idle) {
            if (mirror * ax < mirror * backBorder && mirror * target >= mirror * backBorder) {
                direction = ay >= 46336 ? 2 + rowBase : 3 + rowBase;
            } else if (mirror * ax >= mirror * backBorder && mirror * target < mirror * backBorder) {
                direction = ay >= 46336 ? 8 - rowBase : 9 - rowBase;
            }
            if (mirror * ax < mirror * frontBorder && mirror * target >= mirror * frontBorder) {
                direction = ay >= 46336 ? 8 - rowBase : 9 - rowBase;
            } else if (mirror * ax >= mirror * frontBorder && mirror * target < mirror * frontBorder) {
                direction = ay >= 46336 ? 7 - rowBase : 6 - rowBase;
            }
        }
        // A direction still at -1 here makes this layout call do nothing.
        GameCanvas.queueAnimation(attacker, 1);
        if (idle) {
            units[attacker].forceCursor = true;
        }
    }

    /**
     * Sets each unit's frameTarget by the mode in previous, and calls moveUnit for every unit
     * active in its low 16 bits and not in state 1. All other units get frameTarget -1. count
     * tracks how many ordinary active units have been placed, so the frames depend on array order.
     */
    private static void layoutUnits(int source, int previous) {
        int nearest;
        int count = 0;
        // Mode 1: for right-facing units, the first active one gets 9, the second 3 and the rest
        // 2. Left-facing units get 3, 9 and 8 from rowBase 6.
        if (previous == 1) {
            int i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    int rowBase = units[i].facing ? 0 : 6;
                    if (count == 0) {
                        units[i].frameTarget = 9 - rowBase;
                    } else if (count == 1) {
                        units[i].frameTarget = 3 + rowBase;
                    } else {
                        units[i].frameTarget = 2 + rowBase;
                    }
                    ++count;
                    GameCanvas.moveUnit(i, -20, 20, -10, 10);
                } else {
                    units[i].frameTarget = -1;
                }
                ++i;
            }
        } else if (previous == 4) {
            int i;
            int nearest2 = -1;
            int bestD = Integer.MAX_VALUE;
            i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    // The goal unit is units[3] when the unit's slot field is below 3, and
                    // units[7] otherwise. The active unit with the smallest x distance to its goal
                    // wins; on ties the lowest index wins, because the test is strict.
                    int goalUnit = units[i].slot < 3 ? 3 : 7;
                    int d = units[i].x - units[goalUnit].x;
                    if (d < 0) {
                        d = -d;
                    }
                    if (d < bestD) {
                        bestD = d;
                        nearest2 = i;
                    }
                }
                ++i;
            }
            i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    // rowBase is reversed here compared with modes 1 and 3: right-facing gives 6.
                    // For right-facing units, the closest one takes 0, and the others take 4, then
                    // 8, then 0 in array order.
                    int rowBase = units[i].facing ? 6 : 0;
                    if (i == nearest2) {
                        units[i].frameTarget = 6 - rowBase;
                    } else {
                        if (count == 0) {
                            units[i].frameTarget = 10 - rowBase;
                        } else if (count == 1) {
                            units[i].frameTarget = 2 + rowBase;
                        } else {
                            units[i].frameTarget = 6 - rowBase;
                        }
                        ++count;
                    }
                    GameCanvas.moveUnit(i, -20, 20, -10, 10);
                } else {
                    units[i].frameTarget = -1;
                }
                ++i;
            }
        } else if (previous == 3) {
            // anchorIndex and baseCol depend on where direction falls for the source's facing.
            // 2+rowBase gives 10-rowBase and 3+rowBase; 3+rowBase gives 10-rowBase and 2+rowBase.
            // 6-rowBase and 7-rowBase map to each other with 10-rowBase, and 8-rowBase and
            // 9-rowBase map to each other with 12. Right-facing with direction 8 gives anchorIndex
            // 9 and baseCol 12; an unmatched direction leaves both at -1.
            int anchorIndex = -1;
            int baseCol = -1;
            int rowBase = units[source].facing ? 0 : 6;
            if (direction == 2 + rowBase) {
                anchorIndex = 10 - rowBase;
                baseCol = 3 + rowBase;
            } else if (direction == 3 + rowBase) {
                anchorIndex = 10 - rowBase;
                baseCol = 2 + rowBase;
            } else if (direction == 6 - rowBase || direction == 7 - rowBase) {
                anchorIndex = direction == 6 - rowBase ? direction + 1 : direction - 1;
                baseCol = 10 - rowBase;
            } else if (direction == 8 - rowBase || direction == 9 - rowBase) {
                anchorIndex = direction == 8 - rowBase ? direction + 1 : direction - 1;
                baseCol = 12;
            }
            nearest = -1;
            // The search keeps the largest signed distance ahead of the source, measured along
            // each unit's own facing (x minus the source's x for a right-facing unit). Starting
            // from -Integer.MAX_VALUE lets any other active unit win unless its distance is
            // Integer.MIN_VALUE.
            int bestD = -Integer.MAX_VALUE;
            int i = 0;
            while (i < 8) {
                int d;
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1 && i != source && bestD < (d = units[i].facing ? units[i].x - units[source].x : units[source].x - units[i].x)) {
                    bestD = d;
                    nearest = i;
                }
                ++i;
            }
            // The source takes direction itself, and the unit found above takes anchorIndex. The
            // first other active unit takes baseCol and any further ones anchorIndex. moveUnit
            // gets all-zero offsets in this mode.
            i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    if (i == source) {
                        units[i].frameTarget = direction;
                    } else if (i == nearest) {
                        units[i].frameTarget = anchorIndex;
                    } else {
                        if (count == 0) {
                            units[i].frameTarget = baseCol;
                            count = 1;
                        } else {
                            units[i].frameTarget = anchorIndex;
                        }
                    }
                    GameCanvas.moveUnit(i, 0, 0, 0, 0);
                } else {
                    units[i].frameTarget = -1;
                }
                ++i;
            }
        }
    }

/*
 * Holds the state of a match between two four-unit teams in static fields and sets it up from
 * packed resource data. Team records are read through openResource and readResourceEntry, decoded
 * by loadUnitPositions and then partly overwritten from saveData by applyUnitStats. The panel and
 * shirt-number images of each team are recoloured into two pixel rows of sprites[1], rows 0 and 1
 * for the first team and 2 and 3 for the second. arrangeForMode picks marks or formation slots and
 * moveUnit turns them into randomised targets, while updateClock and checkPeriodEnd run the match
 * clock and decide the result. Positions are fixed point with 8 fractional bits, so a pixel value
 * is shifted left by 8.
 */

    
    /**
     * Pixel spawn positions indexed by unit index; loadUnitPositions shifts them left by 8, so
     * unit 0 starts at (300, 164), stored as (76800, 41984).
     */
    public static final int[][] spawnPoints = {
        {
            0x12c, 0xa4 }, {
            0x104, 0xc7 }, {
            230, 0x81 }, {
            32, 0xa3 }, {
            0x172, 0xb3 }, {
            0x190, 0x86 }, {
            0x190, 0x103 }, {
            0x220, 0xb3 }
    };
    static byte compressedBuffer[] = null;
    
    /**
     * Time of the last clock update; updateClock subtracts startTime minus this from the remaining
     * time, so only time since the last update is counted.
     */
    public static long gameEndTime;
    
    /**
     * Seven bytes per team, 0 to 6 for the first and 7 to 13 for the second: byte 1 and byte 4
     * choose the top and bottom panel variant, bytes 2, 3 and 5 are palette rows, and bits 1 and 2
     * of byte 6 select which of the two team rows get the extra part.
     */
    static byte HEADER[] = new byte[14];
    
    static boolean shaking = false;
    
    public static int targetIndex;
    
    public static int[] counters;
    
    static boolean eventHandled;
    static boolean eventPending;
    
    /**
     * resetGame sets all four cell arrays to null.
     */
    static short[] cellTypes;
    static boolean[] cellVisited;
    static short[] cellWeights;
    static boolean[] cellBlocked;
    
    /**
     * Mode 0x64 gives marks, 0x65 gives marks around the ball holder and 0x63 gives formation
     * slots; any other mode changes nothing. The unit test used in every case passes only when
     * roleFlags has bits in its upper half and is not 0x10000, which as loadUnitPositions sets
     * them means second-team field players (262144); first-team units and the 0x10000 goalkeeper
     * are skipped or cleared to -1.
     */
    private static void arrangeForMode(int mode) {
        int pIndex = -1;
        
        switch (mode) {
            case 0x64:
                // Each field player is sent to the player in the mirrored slot
                for (int i = 0; i < 8; i++) {
                    if ((units[i].roleFlags & 0x7fff0000) == 0 || units[i].roleFlags == 0x10000) {
                        units[i].markIndex = -1;
                    } else {
                        // For the second team i is always 4 or more, so unit 5 marks unit 1;
                        // moveUnit uses a mark only while formationSlot is -1.
                        units[i].markIndex = (i < 4 ? i + 4 : i - 4);
                        moveUnit(i, 12, 20, 0, 20);
                    }
                }
                break;
                
            case 0x65:
                // The nearest opponent marks the first player holding the ball
                int refIdx = -1;
                for (int i = 0; i < 8; i++) {
                    // A first-team field player (low half set, not the keeper value 1) holding the
                    // ball; the unit returned by findNearest marks it and pIndex remembers the
                    // holder. If nobody holds the ball, refIdx and pIndex stay -1.
                    if ((units[i].roleFlags & 0xffff) != 0 && units[i].roleFlags != 1 && units[i].holdingBall) {
                        refIdx = units[i].findNearest(!units[i].homeTeam, true, true);
                        units[refIdx].markIndex = i;
                        pIndex = i;
                        break;
                    }
                }
                for (int i = 0; i < 8; i++) {
                    if ((units[i].roleFlags & 0x7fff0000) == 0 || units[i].roleFlags == 0x10000) {
                        units[i].markIndex = -1;
                    } else {
                        // The marker keeps the mark set above. Example: unit 1 holds the ball and
                        // unit 6 is nearest, so 6 marks 1; unit 5's mirrored slot is 1, already
                        // taken, so it takes 6 minus 4, which is 2.
                        if (i != refIdx) {
                            // Mirrored slot, unless that one is already taken by the marker
                            units[i].markIndex = (i < 4 ? i + 4 : i - 4);
                            if (units[i].markIndex == pIndex) {
                                units[i].markIndex = (refIdx < 4 ? refIdx + 4 : refIdx - 4);
                            }
                        }
                        moveUnit(i, 12, 20, 0, 20);
                    }
                }
                return;
                
            case 0x63:
                // Field players take formation slots, mirrored for the right-facing side
                int slot = 0;
                for (int i = 0; i < 8; i++) {
                    if ((units[i].roleFlags & 0x7fff0000) == 0 || units[i].roleFlags == 0x10000) {
                        continue;
                    }
                    // Second-team units face left as loadUnitPositions sets them, so off is 6 and
                    // the three field players get slots 9, 10 and 8 in order; slot 9 reads
                    // clipTable[18] and [19], which is (400, 125) in pixels.
                    int off = (!units[i].facingRight ? 6 : 0);
                    switch (slot) {
                        case 0: units[i].formationSlot = 3 + off; break;
                        case 1: units[i].formationSlot = 4 + off; break;
                        default: units[i].formationSlot = 2 + off; break;
                    }
                    slot++;
                    moveUnit(i, -20, 20,
                            -10, 10);
                }
                break;
        }
    }
    
    /**
     * The random offsets are shifted into fixed point; a formation slot wins over a mark, and if
     * both are -1 no target is set although arrived is still cleared.
     */
    public static void moveUnit(int index, int minDx, int maxDx, int minDy, int maxDy) {
        int dirSign = (units[index].facingRight ? 1 : -1);
        units[index].arrived = false;
        int dx = RandomUtil.randomRange(minDx, maxDx) << 8;
        int dy = RandomUtil.randomRange(minDy, maxDy) << 8;
        if (units[index].formationSlot != -1) {
            // dirSign mirrors the x offset by facing: formation targets move ahead of the slot,
            // mark targets sit behind the marked unit. Example: a left-facing unit with dx 16 gets
            // dirSign -1 and a mark target 4096 to the right of the marked unit.
            units[index].targetX =
                    dx * dirSign + clipTable[(units[index].formationSlot << 1) + 0];
            units[index].targetY =
                    dy + clipTable[(units[index].formationSlot << 1) + 1];
            units[index].startMove();
        } else {
            if (units[index].markIndex != -1) {
                units[index].targetX = units[units[index].markIndex].x - dirSign * dx;
                units[index].targetY = units[units[index].markIndex].y + dy;
                units[index].startMove();
                units[index].followingMark = true;
            }
        }
    }
    
    public static boolean edMode = false;
    
    // Formation positions, x and y in pairs
    static final int clipTable[] = {
            21504, 26112, 19968, 57344, 51200, 56320, 53248, 32000, 57344,
            40960, 24064, 40960, 131840, 26112, 135680, 57344, 102400, 56320,
            102400, 32000, 98304, 40960, 135680, 40960, 78336, 46336
    };
    
    /**
     * Start of the current one-second tick; reset whenever the clock is frozen so a paused second
     * is not counted.
     */
    static long lastSyncTime;
    
    /**
     * Countdown used by checkPeriodEnd after a team reaches maxHits: with 2 the check returns
     * false, false, then true on the third call; resetGame sets 0, so the first check ends at
     * once.
     */
    public static int lastMiss;
    
    static boolean isReady;
    
    /**
     * Runs with startTime already holding the current time. Freezing moves gameEndTime and
     * lastSyncTime to now, so the frozen span never comes off the remaining time.
     */
    private static void updateClock() {
        if (!canSelect || compactMode || pendingAction != -1 || focusIndex >= 0) {
            gameEndTime = lastSyncTime = startTime;
            return;
        }
        if (difficulty2 <= 3) {
            // Example: 90000 ms left and 40 ms since the last update leaves 89960; the clamp keeps
            // it at exactly 0, which checkPeriodEnd tests for.
            long timeSinceLastSync = startTime - gameEndTime;
            gameStartTime -= timeSinceLastSync;
            gameEndTime = startTime;
            if (gameStartTime < 0L) {
                gameStartTime = 0L;
            }
        }
        // Runs in both timed and untimed matches, at most once per call, so a long gap still
        // produces a single tick.
        if (startTime - lastSyncTime >= 1000L) {
            lastSyncTime = startTime;
            Unit.tickClock(0, true);
            Unit.recoverStamina(facingRight, 8);
        }
    }
    
    /**
     * Part 0 gives whole minutes, any other value the seconds within the minute: 125000 ms gives 2
     * and 5.
     */
    private static int getClockPart(int part) {
        return (int) (part == 0 ? gameStartTime / 60000L : (gameStartTime / 1000L) % 60L);
    }
    
    /**
     * Stores the result in clearCount and returns true when the period is over. The timed case
     * fires only when the clock is exactly 0; the untimed case checks the first team first, so if
     * both had maxHits the first team would be reported.
     */
    private static boolean checkPeriodEnd() {
        if (difficulty2 <= 3) {
            if (gameStartTime == 0L) {
                if (defaultSlots[0] > defaultSlots[1]) {
                    clearCount = resultCode;
                } else if (defaultSlots[0] == defaultSlots[1]) {
                    clearCount = resultTie;
                } else {
                    clearCount = nextStep;
                }
                return true;
            }
        } else if (defaultSlots[0] == maxHits) {
            clearCount = resultCode;
            if (lastMiss-- <= 0) {
                return true;
            }
        } else if (defaultSlots[1] == maxHits) {
            clearCount = nextStep;
            if (lastMiss-- <= 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Releases the listed sprite slots and drops the image and graphics references, then clears
     * gameOver and canSelect; the spriteImages array is kept if it exists.
     */
    private static void resetScreen() {
        releaseSprite(0);
        releaseSprite(1);
        releaseSprite(10);
        releaseSprite(13);
        releaseSprite(20);
        releaseSprite(22);
        bufferGraphics = null;
        bannerImage = null;
        backgroundImage2 = null;
        directGraphics = null;
        if (spriteImages == null) {
            spriteImages = new Image[18];
        }
        gameOver = false;
        canSelect = false;
    }
    
    /**
     * Reads one team of four units from a data block, starting at byte 16,
     * and places them at their spawn points. The first three are field
     * players, the last one the goalkeeper. Returns the offset reached.
     */
    private static int loadUnitPositions(byte data[], int offset) {
        // Every read pre-increments p by two, so the first value comes from byte 18 and each value
        // after it takes two bytes.
        int p = 16;
        for (int i = 0; i < 4; i++) {
            // l is the role type: 0 reads a field-player record, 1 a goalkeeper record.
            int l = readSignedShortAt(data, p += 2);
            // Outside screenState 4 the three appearance values are skipped so later fields stay
            // aligned, and the units keep their earlier shirtIndex, colorSet and partColor.
            if (screenState == 4) {
                units[i + offset].shirtIndex = readSignedShortAt(data, p += 2);
                units[i + offset].colorSet = readSignedShortAt(data, p += 2);
                units[i + offset].partColor = readSignedShortAt(data, p += 2);
            } else {
                p += 2 + 2 + 2;
            }
            units[i + offset].team = offset == 0 ? 0 : 1;
            units[i + offset].currentAnim = -1;
            units[i + offset].setAnimation(0, units[i + offset].team);
            
            units[i + offset].x = (spawnPoints[i + offset][0] << 8);
            units[i + offset].y = (spawnPoints[i + offset][1] << 8);
            
            // Field speed is 768 plus value * 256 / 25, so 50 gives 1280; slot 3 with l nonzero
            // uses base 256. Other non-field slots read no speed value, so the record shifts and
            // speed keeps its earlier value.
            if (l == 0) {
                units[i + offset].speed = 768 + (readSignedShortAt(data, p += 2) << 8) / 25;
            } else if (i == 3) {
                units[i + offset].speed = 256 + (readSignedShortAt(data, p += 2) << 8) / 25;
            }
            units[i + offset].acceleration = readSignedShortAt(data, p += 2) << 8;
            // Stamina starts full, equal to maxStamina.
            units[i + offset].stamina =
                    units[i + offset].maxStamina = readSignedShortAt(data, p += 2);
                    
            units[i + offset].setState(-1);
            units[i + offset].holdingBall = false;
            
            // entityId equals the array index; baseSpeed is copied only after speed is final.
            units[i + offset].entityId = i + offset;
            units[i + offset].baseSpeed = units[i + offset].speed;
            
            // paletteIndex is 0 plus partColor for the first team and 2 plus partColor for the
            // second; applyUnitStats keeps this split through its own base.
            if (offset == 0) {
                units[i + offset].homeTeam = true;
                units[i + offset].facingRight = true;
                units[i + offset].goalSide = 1;
                units[i + offset].paletteIndex = 0 + units[i + offset].partColor;
            } else {
                units[i + offset].homeTeam = false;
                units[i + offset].facingRight = false;
                units[i + offset].goalSide = 3;
                units[i + offset].paletteIndex = 2 + units[i + offset].partColor;
            }
            
            
            if (l == 0) {
                // field player
                units[i + offset].attackStat = readSignedShortAt(data, p += 2);
                units[i + offset].defenseStat = readSignedShortAt(data, p += 2);
                // First-team roles use the low 16 bits and second-team roles the high 16 bits;
                // arrangeForMode tests these halves.
                units[i + offset].roleFlags = offset == 0 ? 4 : 262144;
                units[i + offset].hitRange = new int[] {
                    -25, 25
                };
            } else if (l == 1) {
                // goalkeeper
                units[i + offset].defenseStat = readSignedShortAt(data, p += 2);
                // temp2 is value * 12 * 256 / 100, so 50 gives 1536, six pixels, used as both the
                // negative and positive extent in bounds[1] and bounds[3].
                int temp1 = readSignedShortAt(data, p += 2);
                int temp2 =
                        (readSignedShortAt(data, p += 2) * 12 << 8) / 100;
                int temp3 = readSignedShortAt(data, p += 2);
                if (offset == 0) {
                    units[i + offset].roleFlags = 1;
                } else {
                    units[i + offset].roleFlags = 0x10000;
                }
                units[i + offset].hasBounds = true;
                units[i + offset].bounds =
                        new int[] {
                            -temp1 << 8, -temp2, temp3 << 8, temp2
                        };
                units[i + offset].hitRange = new int[] {
                    -25, 25
                };
            }
        }
        // Offset of the last value read; the callers shown ignore it.
        return p;
    }
    
    /**
     * Loads the first team from entry currentCard and the second from entry selectedItem of
     * resource strings[44]. Each loadUnitPositions call must come before its applyUnitStats, which
     * writes into values and goalkeeper bounds created there, and before drawUnitMeters, which
     * reads the final appearance.
     */
    private static void loadAssets2() {
        byte[] data;
        byte[] data2;
        
        data = readResourceEntry(openResource(strings[44]), currentCard);
        loadUnitPositions(data, 0); // Load first team
        
        applyUnitStats(true);
        if (screenState == 4) {
            drawUnitMeters(true);
        }
        // Load second team
        
        data2 = readResourceEntry(openResource(strings[44]), selectedItem);
        loadUnitPositions(data2, 4);
        applyUnitStats(false);
        if (screenState == 4) {
            drawUnitMeters(false);
            sprites[1].freeImages();
            
        } else if (screenState == 5 && actionPending && (saveData[20] == 1 || saveData[20] == 2)) {
            byte[] aBuffer = readResourceEntry(openResource(strings[44]), 50 + saveData[20]);
            loadUnitPositions(aBuffer, 4);
        }
        if (screenState == 4) {
            byte[] buttonData = readResourceEntry(openResource(strings[44]), 57);
            buttons = new RandomUtil[4];
            // Each record is six values: two skipped, then type, team, x and y. type is read at p
            // without another step, so the first type is at byte 8 and the next at byte 20.
            int p = 2;
            for (int i = 0; i < 4; i++) {
                p += 2;
                p += 2;
                p += 2;
                int type = readSignedShortAt(buttonData, p);
                
                buttons[i] = new RandomUtil(20, type);
                buttons[i].team = readSignedShortAt(buttonData, p += 2);
                buttons[i].x =
                        readSignedShortAt(buttonData, p += 2) << 8;
                buttons[i].y =
                        readSignedShortAt(buttonData, p += 2) << 8;
                buttons[i].entityId = (8 + i);
                
                buttons[i].hitRange = new int[] {
                    -47, 47
                };
            }
        }
    }
    
    // Overrides team stats with the ones stored in the save data
    private static void applyUnitStats(boolean isPlayer) {
        // base -1 means no override. The first team is overridden fully when currentCard is 0, or
        // only unit 0 when actionPending is set and saveData[20] is 8 or more; the second team
        // only when selectedItem is 0.
        int base = -1, count = 4;
        int huey = isPlayer ? 0 : 2;
        if (isPlayer) {
            if (currentCard == 0) {
                base = 0;
            } else if (actionPending && saveData[20] >= 8) {
                base = 0;
                count = 1;
            }
        } else {
            if (selectedItem == 0) {
                base = 4;
            }
        }
        if (base >= 0) {
            for (int i = 0; i < count; i++) {
                if (screenState == 4) {
                    // Thirteen save bytes per unit from byte 82: 0 shirt, 1 colour set, 2 part
                    // colour, 3 speed, 5 stamina, 6 attack or keeper defence, 7 defence, 8 keeper
                    // size. The offset uses i only, so both teams read the same four records, unit
                    // 2 starting at byte 108.
                    units[i + base].shirtIndex = saveData[82 + (13 * i) + 0];
                }
                units[i + base].colorSet = saveData[82 + (13 * i) + 1];
                units[i + base].partColor = saveData[82 + (13 * i) + 2];
                units[i + base].paletteIndex = huey + units[i + base].partColor;
                if (i < 3) {
                    // Same speed formula as loadUnitPositions; saveData holds Java bytes, so
                    // stored values above 127 read as negative.
                    units[i + base].speed = 768 + (saveData[82 + (13 * i) + 3] << 8) / 25;
                } else if (i == 3) {
                    units[i + base].speed = 256 + (saveData[82 + (13 * i) + 3] << 8) / 25;
                }
                units[i + base].stamina =
                        units[i + base].maxStamina = saveData[82 + (13 * i) + 5];
                if (i < 3) {
                    units[i + base].attackStat = saveData[82 + (13 * i) + 6];
                    units[i + base].defenseStat = saveData[82 + (13 * i) + 7];
                } else {
                    units[i + base].defenseStat = saveData[82 + (13 * i) + 6];
                    // Requires the bounds array created by the goalkeeper branch of
                    // loadUnitPositions; a value of 50 again gives an extent of 1536.
                    units[i + base].bounds[1] =
                            -((saveData[82 + (13 * i) + 8] << 8) *
                                    12 /
                                    100);
                    units[i + base].bounds[3] =
                            (saveData[82 + (13 * i) + 8] << 8) *
                                    12 /
                                    100;
                }
            }
        }
    }
    
    /**
     * Places a stationary, unowned boss on unit 0 with a box of 768 either way, three pixels;
     * entity id 12 follows the button ids 8 to 11.
     */
    private static void initBoss() {
        boss = new Boss(0, 0);
        boss.x = units[0].x;
        boss.y = units[0].y;
        boss.currentSpeed = 0;
        boss.baseSpeed = 0;
        boss.ownerIndex = -1;
        boss.previousOwner = -1;
        boss.hasBounds = true;
        boss.entityId = 12;
        boss.bounds = new int[] {
            -768, -768, 768, 768
        };
    }
    
    /**
     * Clears per-match state, the Unit statistics and both goal counts before a new match;
     * activeTimerSlot becomes 0 rather than its initial -1, and edMode is set.
     */
    private static void resetGame() {
        shaking = false;
        cellTypes = null;
        cellVisited = null;
        cellWeights = null;
        cellBlocked = null;
        busy = false;
        historyHead = 0;
        historyWrite = historyHead;
        historyRead = 0;
        gameOver = false;
        cursorMenu = 0;
        eventPending = false;
        eventHandled = false;
        focusIndex = -1;
        isReady = true;
        flashCount = 0;
        hasPendingAnim = false;
        animState = -1;
        shotCount = 0;
        defaultSlots = new short[2];
        timers = new int[2];
        counters = new int[2];
        effectQueue = new int[45];
        cameraX = 218;
        cameraY = 30;
        facingRight = false;
        inputLock = 0;
        resultTimer = 0;
        cellData = new short[18];
        actionState = -1;
        targetIndex = -1;
        lastMiss = 0;
        activeTimerSlot = 0;
        resetRoundState();
        Unit.controlledIndex = -1;
        Unit.receiverIndex = -1;
        Unit.passCount = 0;
        Unit.shotTotal = 0;
        Unit.tackleCount = 0;
        Unit.foulCount = 0;
        Unit.saveCount = 0;
        Unit.stealCount = 0;
        Unit.missCount = 0;
        Unit.goalCount = 0;
        Unit.assistCount = 0;
        edMode = true;
        canSelect = false;
        Unit.lastTouchIndex = -1;
        actionTable = new short[8][3 + 1];
        menuIndex = 0;
    }
    
    /**
     * Fills the team's seven HEADER bytes from resource entry slot, or from saveData bytes 75 to
     * 81 when slot is 0. copyPixels takes the source sprite index, the target range in sprites[1]
     * and the source start.
     */
    private static void drawSidePanel(int slot, boolean isPlayer) {
        byte[] data = readResourceEntry(
                openResource(strings[44]),
                slot);
        int p = 2;
        int off = isPlayer ? 0 : 7;
        int row = isPlayer ? 0 : 2;
        for (int i = 0; i < 7; i++)
            HEADER[off + i] = (byte) readSignedShortAt(data, p += 2);
        if (slot == 0) {
            System.arraycopy(saveData, 75, HEADER, off, 7);
        }
        // The second team switches to its alternative palette byte when its first choice equals
        // the first team's HEADER[2], so the first team must be drawn first.
        byte headID =
                (byte) (!isPlayer && HEADER[off + 2] == HEADER[2]
                        ? HEADER[off + 3]
                        : HEADER[off + 2]);
        // Variant 0 recolours columns 0 to 19 of row and copies them into row + 1; bit 1 and bit 2
        // of byte 6 then recolour columns 20 to 79 of the first or second row.
        if (HEADER[off + 1] == 0) {
            sprites[1].applyRowPalette(row, headID, 0,
                    19, -1, false);
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width,
                    (row + 1) * sprites[1].width + 19,
                    row * sprites[1].width);
            if ((HEADER[off + 6] & 0x1) != 0) {
                applyPartColors(1, headID, 0);
                sprites[1].applyRowPalette(row, headID, 20,
                        79, -1, false);
            }
            if ((HEADER[off + 6] & 0x2) != 0) {
                applyPartColors(1, headID, 1);
                sprites[1].applyRowPalette(row + 1, headID, 20,
                        79, -1, false);
            }
        } else {
            // Variants 1 and 2 load sprite slot 2 or 3 from resource strings[8] or strings[9];
            // headID selects the source row, and the slot is released at the end.
            int a1 = (HEADER[off + 1] == 1 ? 2 : 3), b =
                    (HEADER[off + 1] == 1 ? 8 : 9);
            sprites[a1] =
                    new Sprite(
                            readResourceEntry(
                                    openResource(strings[b]),
                                    0),
                            0);
            sprites[a1].applyPalette(headID, 0,
                    19, -1, false);
            sprites[1].copyPixels(a1,
                    row *
                            sprites[1].width,
                    row *
                            sprites[1].width +
                            19, headID *
                    sprites[a1].width);
            sprites[1].copyPixels(a1,
                    (row + 1) * sprites[1].width,
                    (row + 1) * sprites[1].width +
                            19, headID *
                    sprites[a1].width);
            if ((HEADER[off + 6] & 0x1) != 0) {
                applyPartColors(a1, headID, 0);
                sprites[a1].applyPalette(headID, 20,
                        -1, -1, false);
                sprites[1].copyPixels(a1,
                        row *
                                sprites[1].width +
                                19 + 1,
                        row *
                                sprites[1].width +
                                79, headID *
                        sprites[a1].width +
                        19 + 1);
            }
            if ((HEADER[off + 6] & 0x2) != 0) {
                applyPartColors(a1, headID, 1);
                sprites[a1].applyPalette(headID, 20,
                        -1, -1, false);
                sprites[1].copyPixels(a1,
                        (row + 1) *
                                sprites[1].width +
                                19 + 1,
                        (row + 1) *
                                sprites[1].width +
                                79, headID *
                        sprites[a1].width +
                        19 + 1);
            }
            releaseSprite(a1);
        }
    }
    
    /**
     * Bottom panel from HEADER bytes 4 to 6: columns 80 to 119 and the part at columns 120 to 171.
     * Variant 0 recolours in place; other variants load slot 4 or 5 from strings[10] or
     * strings[11].
     */
    private static void drawBottomPanel(boolean isPlayer) {
        int off = isPlayer ? 0 : 7;
        int row = isPlayer ? 0 : 2;
        byte headID = (byte) HEADER[off + 5];
        if (HEADER[off + 4] == 0) {
            sprites[1].applyRowPalette(row, headID,
                    80, 119, -1, false);
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width +
                            80,
                    (row + 1) * sprites[1].width +
                            120 - 1, row *
                    sprites[1].width +
                    80);
                    
            applyPartColors(1, headID, 0);
            sprites[1].applyRowPalette(row, headID,
                    120, 171, -1, false);
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width +
                            120,
                    (row + 1) * sprites[1].width +
                            172 - 1, row *
                    sprites[1].width +
                    120);
        } else {
            int a1 = (HEADER[off + 4] == 1 ? 4 : 5), b =
                    (HEADER[off + 4] == 1 ? 10 : 11);
            sprites[a1] =
                    new Sprite(
                            readResourceEntry(
                                    openResource(strings[b]),
                                    0),
                            0);
            sprites[a1].applyPalette(headID, 0,
                    39, -1, false);
            sprites[1].copyPixels(a1,
                    row * sprites[1].width +
                            80,
                    row * sprites[1].width +
                            120 - 1, headID *
                    sprites[a1].width);
            sprites[1].copyPixels(a1,
                    (row + 1) * sprites[1].width +
                            80,
                    (row + 1) * sprites[1].width +
                            120 - 1, headID *
                    sprites[a1].width);
            // The second team reuses the first team's part when both have it
            boolean draw_a = true;
            // HEADER[4] and HEADER[6] are the first team's bytes, so the reuse below depends on
            // the first team being drawn first; the copy takes rows 0 or 1, which hold its part.
            if (HEADER[4] != 0 && !isPlayer &&
                    (HEADER[6] & 0x01) != 0 &&
                    (HEADER[off + 6] & 0x01) != 0) {
                draw_a = false;
            }
            if (draw_a) {
                // With the bit clear, columns 120 to 171 of that row are left as they were.
                if ((HEADER[off + 6] & 0x1) != 0) {
                    applyPartColors(a1, headID, 0);
                    sprites[a1].applyPalette(headID,
                            40,
                            -1, -1, false);
                    // Source column 40 in the loaded sprite lands at target column 120, hence the
                    // 120 minus 80 offset.
                    sprites[1].copyPixels(a1,
                            row *
                                    sprites[1].width +
                                    120,
                            row *
                                    sprites[1].width +
                                    172 - 1, headID *
                            sprites[a1].width +
                            120 -
                            80);
                }
            } else {
                sprites[1].copyPixels(1,
                        row * sprites[1].width +
                                120,
                        row * sprites[1].width +
                                172 - 1, 0 *
                        sprites[1].width +
                        120);
            }
            boolean draw_b = true;
            if (HEADER[4] != 0 && !isPlayer &&
                    (HEADER[6] & 0x2) != 0 &&
                    (HEADER[off + 6] & 0x2) != 0) {
                draw_b = false;
            }
            if (draw_b) {
                if ((HEADER[off + 6] & 0x2) != 0) {
                    applyPartColors(a1, headID, 1);
                    sprites[a1].applyPalette(headID,
                            40,
                            -1, -1, false);
                    sprites[1].copyPixels(a1,
                            (row + 1) *
                                    sprites[1].width +
                                    120,
                            (row + 1) *
                                    sprites[1].width +
                                    172 - 1, headID *
                            sprites[a1].width +
                            120 -
                            80);
                }
            } else {
                sprites[1].copyPixels(1,
                        (row + 1) *
                                sprites[1].width +
                                120,
                        (row + 1) *
                                sprites[1].width +
                                172 - 1, 1 *
                        sprites[1].width +
                        120);
            }
            releaseSprite(a1);
        }
    }
    
    // Recolors the shirt number images of a team and puts them in slot order
    private static void drawUnitMeters(boolean isPlayer) {
        // Shirt numbers are 8-pixel cells from column 187. Each unit's cell at shirtIndex is
        // recoloured in row and copied into row + 1 at cell i; the last copy moves the 32-pixel
        // strip back into row.
        int base = isPlayer ? 0 : 4;
        int row = isPlayer ? 0 : 2;
        for (int i = 0; i < 4; i++) {
            applyColorRow(1, units[base + i].colorSet);
            applyPartColors(1, 0, units[base + i].partColor);
            sprites[1].applyRowPalette(row, 0,
                    187 + (units[base + i].shirtIndex * 8),
                    187 + (units[base + i].shirtIndex * 8) +
                            8 - 1, -1, false);
            // Example: shirtIndex 5 for unit slot 1 copies columns 227 to 234 into 195 to 202.
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width +
                            187 +
                            (i * 8),
                    (row + 1) * sprites[1].width +
                            187 +
                            (i * 8) +
                            8 - 1, row *
                    sprites[1].width +
                    187 +
                    (units[base + i].shirtIndex * 8));
            // The original shirt number is lost here, so this must run only once per load.
            units[base + i].shirtIndex = i;
        }
        sprites[1].copyPixels(1, row *
                sprites[1].width +
                187,
                row * sprites[1].width +
                        187 + 32 - 1,
                (row + 1) * sprites[1].width +
                        187);
    }
    
    /**
     * Reads entry 58 of strings[44]: eight records of animation, x and y for units 0 to 7, then
     * kickoff data.
     */
    private static void loadLevel2() {
        byte[] data = readResourceEntry(
                openResource(strings[44]),
                58);
        int p = 2;
        for (int i = 0; i < 8; i++) {
            int pos_k = readSignedShortAt(data, p += 2);
            // Animation 0xab gets an even offset, randomRange(0, 2) shifted left once.
            if (pos_k == 0xab) {
                pos_k += (RandomUtil.randomRange(0, 2) << 1);
            }
            units[i].setAnimation(pos_k, units[i].team);
            units[i].x = readSignedShortAt(data, p += 2) << 8;
            units[i].y = readSignedShortAt(data, p += 2) << 8;
        }
        units[0].roleFlags = 0x8;
        units[0].setState(-1);
        
        // 0x80000 still passes arrangeForMode's upper-half test, so unit 4 is handled like a
        // second-team field player there.
        units[4].roleFlags = 0x80000;
        units[4].setState(-1);
        
        int pos_bc;
        // Two values are skipped and the owner is read at p without a step; -1 leaves the boss
        // without an owner.
        p += 2;
        p += 2;
        
        if ((pos_bc = readSignedShortAt(data, p)) != -1) {
            boss.setState(1);
            boss.ownerIndex = pos_bc;
        }
        
        cameraX = readSignedShortAt(data, p += 2);
        cameraY = readSignedShortAt(data, p += 2);
        
        bossPhase = 0;
        
        // coinCount starts equal to healthTarget, 50.
        healthTarget = 50;
        coinCount = healthTarget;
        comboCount = 0;
        Unit.kickoff = true;
        
        lastCursor = creditsCount;
        backtrackCount = 0;
        rinkX = 0;
        
        mapHeight = 204;
        // 204 gives (204 + 15) / 16 = 13 rows.
        mapRowCount = (short) ((mapHeight + 16 - 1) / 16);
        advanced = false;
        effectQueue = null;
        effectQueue = new int[45];
        
        Unit.ballInPlay = false;
        
        bestCombo = 0;
        
    }

/*
 * Holds the game's shared state in static fields and drives scripted scenes, level setup, the
 * mission banner, the level status screen, the camera and map drawing. A scene is loaded by
 * loadDemoScene, which fills the action and dialog tables and resets the script clock; runScript
 * then advances those tables one tick per call. loadLevel places units and the player from a level
 * chunk and ends by calling resetRound. Each frame, updateCamera moves the camera and records or
 * replays its path along with four overlay frames, and drawMap copies the visible part of a
 * wrapping tile buffer to the screen.
 */

/**
 * Nearly all state is static, so the helpers below read and change it directly without an
 * instance.
 */

    public static int tickCount;
    public static final int[] itemValues = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
    static int mapCols;
    static int mapRows;
    static int shakeX;
    static int shakeY;
    static Actor marker;
    static Actor[] overlays;
    static Player player;
    static int rightSpeaker;
    static int leftSpeaker;
    static boolean campaignFinished;
    static boolean retryLevel;
    static int missionType;
    static boolean menuActive = false;
    public static int lifeCount = 4;
    static int[] modeOrder = {0, 1, 4, 5, 0};
    static boolean isLoading = false;
    static int menuTop = 0;
    static final byte[] iconIds = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int loadStep = 0;
    public static int selectedIndex;
    public static int highlightIndex;
    static int objectiveText;
    static int objectiveSubText;
    /**
     * Holds one packed camera position per recorded step, up to 130 steps.
     */
    public static short[] replayCamera = new short[130];
    public static boolean replayRecording = false;
    public static int replayIndex = GameCanvas.replayStart;
    public static boolean replayPlaying;
    public static int replayPlayIndex;
    /**
     * Split into four blocks of 390 shorts, one per overlay; 390 is 130 steps times 3, though
     * updateCamera only uses the first short of each three.
     */
    public static short[] replayFrames = new short[1560];
    static String[] texts;
    public static int[] meters;
    public static int[] meterTargets;
    public static boolean hudDirty = false;
    public static int messageTimer = 0;
    public static boolean messageShown = false;
    public static int resetMode;
    public static boolean bonusActive = false;
    public static int pendingTarget = -1;
    static int[] levelFlags;
    public static boolean needsRedraw;
    public static int hudMode;
    public static int energy = 5;
    public static int cutsceneTimer;
    static boolean scriptLoaded;
    static boolean dialogActive;
    static boolean bannerActive;
    static int scriptTick;
    static int actionCount;
    static short[] actions;
    static boolean[] actionDone;
    static boolean scriptBranch;
    static short[] dialogs;
    static boolean[] dialogDone;
    static int dialogCount;
    static int bannerX;
    static int bannerY;
    static int introTick;
    static boolean levelFailed;
    static boolean levelComplete;
    static boolean hintDismissed = false;
    public static int resetRequest = -1;
    public static int resetTimer;
    public static boolean countdownActive = false;
    public static int softkeyMode;
    public static int pendingMenu = -1;
    public static boolean attackingRight;
    public static int shakeTime;
    static boolean levelReady;
    static int tileLeft;
    static int tileTop;
    static int tileRight;
    static int tileBottom;
    public static short viewTop = 19;
    public static short viewHeight = 185;
    /**
     * Tile rows needed to cover the view height, rounded up: (185 + 15) / 16 = 12. Static
     * initializers run in textual order, so this must stay below viewHeight or it would read zero.
     */
    static short viewRows = (short) ((GameCanvas.viewHeight + 16 - 1) / 16);
    public static boolean forceRedraw;
    // pixel height of the vertically wrapping tile buffer
    /**
     * One row more than viewRows, (12 + 1) * 16 = 208, so a view that is partly scrolled between
     * rows still fits in the buffer.
     */
    // other form: static int bufferHeight = (bufferRows + 1) * 16; (GameCanvas.11.java)
    static int bufferHeight = (GameCanvas.viewRows + 1) * 16;
    static boolean boldText;
    static int dialogLine;
    static int dialogNextLine;
    static int dialogChar;
    static int dialogScroll;
    static boolean dialogFinished;
    static int dialogIndex;

    /**
     * Advances the scripted scene by one tick.
     * Action records are 8 shorts: target, start tick, end tick, unit, animation,
     * start direction, end direction, branch (-1 for any).
     * Dialog records are 6 shorts, the first being the start tick and the last the branch.
     *
     * @return true when every scripted action has finished
     */
    private static boolean runScript() {
        // Any action that is not yet done clears this, so the method returns true only when every
        // action is done, or when actionCount is 0.
        boolean finished = true;
        // While a dialog is showing, the clock is paused and the result is false.
        if (!dialogActive) {
            // The tick is raised before any comparison, so the first tick tested after loading is
            // 1 and an action or dialog with start tick 0 never starts.
            scriptTick++;
            for (int i = 0; i < actionCount; i++) {
                if (!actionDone[i]) {
                    finished = false;
                    short unit = actions[i * 8 + 3];
                    // Start and end are tested with else-if, so an action whose start tick equals
                    // its end tick starts but never ends, and runScript then never returns true.
                    if (scriptTick == actions[i * 8 + 1]) {
                        // A branch of -1 matches either value of scriptBranch.
                        if (actions[i * 8 + 7] == -1 || actions[i * 8 + 7] == (scriptBranch ? 1 : 0)) {
                            units[unit].scriptTarget = actions[i * 8 + 0];
                            units[unit].scriptMode = 3;
                            units[unit].setAnimation(actions[i * 8 + 4], units[unit].animVariant);
                            units[unit].direction = actions[i * 8 + 5];
                        }
                    } else if (scriptTick == actions[i * 8 + 2]) {
                        actionDone[i] = true;
                        units[unit].scriptMode = 4;
                        units[unit].direction = actions[i * 8 + 6];
                    }
                }
            }
            for (int i = 0; i < dialogCount; i++) {
                if (!dialogDone[i]) {
                    // Only one dialog opens per call. If a later dialog shares the same start
                    // tick, the clock is already past it when the script resumes, so the dialog is
                    // retired unseen.
                    if (scriptTick == dialogs[i * 6 + 0]) {
                        if (dialogs[i * 6 + 5] == -1 || dialogs[i * 6 + 5] == (scriptBranch ? 1 : 0)) {
                            dialogDone[i] = true;
                            dialogActive = true;
                            dialogIndex = i;
                            // Resets the typing state so the new dialog starts from its first line
                            // and character.
                            dialogScroll = 0;
                            dialogChar = 0;
                            dialogNextLine = 0;
                            dialogLine = 0;
                            dialogFinished = false;
                            // Returns before the remaining dialogs are checked; the result
                            // reflects only the actions seen so far.
                            return finished;
                        }
                    } else if (scriptTick > dialogs[i * 6 + 0]) {
                        dialogDone[i] = true;
                    }
                }
            }
        } else {
            finished = false;
        }
        return finished;
    }

    /** Loads one of the randomly chosen scripted scenes. */
    private static void loadDemoScene() {
        // Reads from the same resource that loadLevel uses for its level chunks.
        byte[] data = loadChunk(openResource(texts[44]), 59 + Actor.randomRange(0, 3));
        int counter = 0;
        // Every read adds 2 first, so the first field comes from byte offset 4.
        int pos = 2;
        // Each of the eight units takes seven shorts. Positions are shifted left 8 into fixed
        // point, so 100 pixels becomes 25600.
        for (int i = 0; i < 8; i++) {
            units[i].setAnimation(readShort(data, pos += 2), units[i].animVariant);
            units[i].posX = readShort(data, pos += 2) << 8;
            units[i].posY = readShort(data, pos += 2) << 8;
            units[i].direction = readShort(data, pos += 2);
            units[i].homeX = readShort(data, pos += 2) << 8;
            units[i].homeY = readShort(data, pos += 2) << 8;
            units[i].posZ = readShort(data, pos += 2) << 8;
            units[i].teamMask = 1048576;
            units[i].scriptMode = 0;
        }
        player.setAnimation(readShort(data, pos += 2), player.animVariant);
        player.posX = readShort(data, pos += 2) << 8;
        player.posY = readShort(data, pos += 2) << 8;
        player.direction = readShort(data, pos += 2);
        player.homeX = readShort(data, pos += 2) << 8;
        player.homeY = readShort(data, pos += 2) << 8;
        player.posZ = readShort(data, pos += 2) << 8;
        player.groundY = readShort(data, pos += 2) << 8;
        player.animVariant = 1;
        player.setStatus(0);
        int possessed;
        // -1 means no unit is possessed; any other value is a unit index, given to both
        // selectedUnit and controlledUnit.
        if ((possessed = readShort(data, pos += 2)) != -1) {
            player.setStatus(1);
            player.selectedUnit = possessed;
            player.controlledUnit = possessed;
        } else {
            player.setStatus(512);
        }
        cameraX = readShort(data, pos += 2);
        cameraY = readShort(data, pos += 2);
        // The two counts size the tables, so the chunk must hold actionCount * 8 and then
        // dialogCount * 6 further shorts.
        actionCount = readShort(data, pos += 2);
        dialogCount = readShort(data, pos += 2);
        actions = new short[actionCount * 8];
        dialogs = new short[dialogCount * 6];
        actionDone = new boolean[actionCount];
        dialogDone = new boolean[dialogCount];
        for (int i = 0; i < actionCount * 8; i++) {
            actions[i] = (short) readShort(data, pos += 2);
        }
        for (int i = 0; i < dialogCount * 6; i++) {
            dialogs[i] = (short) readShort(data, pos += 2);
        }
        // Resets the clock so that runScript's first tick is 1.
        scriptLoaded = true;
        scriptTick = 0;
        scriptBranch = false;
        marker = new Actor(22, 6);
        // In the same 8-bit fixed point as unit positions, these are 320 and 65 pixels.
        marker.posX = 81920;
        marker.posY = 16640;
    }

    /** Draws the sliding banner that shows the mission objective and both speakers. */
    private static void drawLevelBanner() {
        // On the first call the text indices are chosen; a subtext of -1 means only one line is
        // drawn. Other mission types keep the previous objectiveText.
        if (introTick == 0) {
            bannerY = 100;
            bannerX = 176;
            objectiveSubText = -1;
            if (missionType == 32) {
                objectiveText = 76;
            } else if (missionType == 1) {
                objectiveText = 77;
            } else if (missionType == 4) {
                // For progress values 3 to 7 the subtext is 192 + value - 3, so 5 gives 194; from
                // 8 on it is 192 + value - 8, so 9 gives 193.
                if (saveData[20] < 3) {
                    objectiveText = 186;
                } else if (saveData[20] < 8) {
                    objectiveText = 188;
                    objectiveSubText = 192 + saveData[20] - 3;
                } else {
                    objectiveText = 189;
                    objectiveSubText = 192 + saveData[20] - 8;
                }
            }
        }
        // Trace: bannerX goes 176, 130, 84, 38, -8, -54, -100, -146 over ticks 1 to 7. bannerY
        // then drops 84, 68, 52, and at 52 the banner opens and introTick jumps to 20.
        introTick++;
        boolean opened = false;
        if (introTick < 20) {
            if (bannerX > -138) {
                bannerX -= 46;
            } else {
                bannerY -= 16;
                if (bannerY < 60) {
                    opened = true;
                    introTick = 20;
                }
            }
        } else if (introTick < 22) {
            opened = true;
            bannerY += 16;
            if (bannerY > 60) {
                bannerY = 60;
            }
        } else {
            opened = true;
        }
        if (introTick > 42) {
            bannerActive = false;
        }
        // The box height (102 - bannerY) * 2 keeps it centred on y 102; for example, 4 pixels at
        // bannerY 100 and 84 at 60.
        int boxX = 0;
        // The 6-pixel leading strip is drawn only while bannerX is above -6 and is clipped at the
        // screen's left edge. After that the main box starts at x 0.
        if (bannerX > -6) {
            boxX = bannerX + 6;
            int edgeX = bannerX;
            int edgeWidth = 6;
            if (edgeX < 0) {
                edgeWidth = edgeX + 6;
                edgeX = 0;
            }
            drawBox(16777215, -1, edgeX, bannerY, edgeWidth, (102 - bannerY) << 1);
        }
        drawBox(16502133, -1, boxX, bannerY, 176, (102 - bannerY) << 1);
        // Text and portraits appear only after the slide has finished.
        if (opened) {
            drawText(texts[174], 88, 79, 16);
            drawBox(6048337, -1, 18, 110, 140, 15);
            drawText(texts[objectiveText], 88, 114, 8208);
            if (objectiveSubText != -1) {
                drawBox(6048337, -1, 18, 125, 140, 15);
                drawText(texts[objectiveSubText], 88, 129, 8208);
            }
            // Speaker 0 is the player, shown with playerName and the portrait frame from
            // saveData[74]. Speaker n uses text 232 + n - 1 and frame n - 1.
            drawText(leftSpeaker == 0 ? playerName : texts[232 + leftSpeaker - 1], 38, 80, 8208);
            drawText(rightSpeaker == 0 ? playerName : texts[232 + rightSpeaker - 1], 138, 102, 8208);
            // Frames are filled before the portraits so the sprites are drawn over them.
            drawBox(0, -1, 32, 66, 13, 10);
            drawBox(0, -1, 134, 88, 13, 10);
            sprites[24].drawFrame(graphics, leftSpeaker == 0 ? (int) saveData[74] : leftSpeaker - 1, 30, 64, 0, 0, -1);
            sprites[24].drawFrame(graphics, rightSpeaker == 0 ? (int) saveData[74] : rightSpeaker - 1, 132, 86, 0, 0, -1);
        }
    }

    /** Places the units and the player for the current level and resets the level state. */
    private static void loadLevel() {
        // Level chunks follow one another from 62, so level must stay within the chunks present.
        byte[] data = loadChunk(openResource(texts[44]), 62 + level);
        int counter = 0;
        // The first short, minus 2, gives the number of placed-unit entries.
        int entries = readShort(data, 0) - 2;
        int pos = 2;
        // Every unit is first parked at -1000 pixels with status -1, so units missing from the
        // chunk stay off the map. Indices 0 to 3 and 4 to 7 get different masks.
        for (int i = 0; i < 8; i++) {
            units[i].posX = -256000;
            units[i].setStatus(-1);
            units[i].controlled = false;
            units[i].teamMask = i < 4 ? 4 : 262144;
        }
        // Each entry is four shorts: unit index (0 to 7), x, y and animation.
        for (int i = 0; i < entries; i++) {
            int index = readShort(data, pos += 2);
            units[index].posX = readShort(data, pos += 2) << 8;
            units[index].posY = readShort(data, pos += 2) << 8;
            units[index].setAnimation(readShort(data, pos += 2), units[index].animVariant);
            units[index].setStatus(0);
        }
        if (level != 10) {
            units[0].teamMask = 2;
        }
        meters[1] = 0;
        meters[0] = 0;
        meterTargets[1] = 0;
        meterTargets[0] = 0;
        hudDirty = true;
        if (level == 9) {
            meters[0] = 40;
        }
        units[3].teamMask = 1;
        units[7].teamMask = 65536;
        player.setAnimation(readShort(data, pos += 2), player.animVariant);
        player.posX = readShort(data, pos += 2) << 8;
        player.posY = readShort(data, pos += 2) << 8;
        player.setStatus(0);
        int possessed;
        if ((possessed = readShort(data, pos += 2)) != -1) {
            player.setStatus(1);
            player.selectedUnit = possessed;
            player.controlledUnit = possessed;
            units[possessed].controlled = true;
            attackingRight = units[possessed].facingRight;
            // Masks in the low 16 bits move up and the rest move down, so 4 and 262144 trade
            // places and 1 becomes 65536. A mask of 0 stays 0.
            if (possessed >= 4) {
                // the player starts in the second team: swap the team masks
                for (int i = 0; i < 8; i++) {
                    if ((units[i].teamMask & 0xffff) != 0) {
                        units[i].teamMask = units[i].teamMask << 16;
                    } else {
                        units[i].teamMask = units[i].teamMask >> 16;
                    }
                }
            }
        } else {
            player.setStatus(8);
            player.selectedUnit = -1;
            player.controlledUnit = -1;
        }
        cameraX = readShort(data, pos += 2);
        cameraY = readShort(data, pos += 2);
        // A fresh zeroed table of 45 flags is used for every level.
        levelFlags = null;
        levelFlags = new int[45];
        levelReady = true;
        introTick = 0;
        levelFailed = false;
        bannerActive = false;
        hudMode = 4;
        energy = 100;
        levelComplete = false;
        Unit.alarmOn = false;
        Unit.alarmTriggered = false;
        selectedIndex = -1;
        Unit.statRescues = 0;
        Unit.statPickups = 0;
        Unit.statHits = 0;
        Unit.statShots = 0;
        Unit.statLosses = 0;
        Unit.statKills = 0;
        setCursor(0, 0);
        // Indexed by level, so level must be within Unit.timeLimits.
        Unit.timeLimit = Unit.timeLimits[level];
        if (level < 9) {
            hintDismissed = false;
        }
        refreshStatus();
        // resetRound only acts when resetRequest is 0 or 1. With its default of -1 this call
        // leaves the meters as set above.
        resetRound();
    }

    /** Draws the level title and counter, or the closing dialog once the level is complete. */
    private static void drawLevelStatus() {
        // introTick counts frames while the closing dialog shows. At 20, an unfinished dialog
        // moves to its next line and the count restarts. A finished one goes on to a message on
        // tick 21 and to the outcome on tick 22.
        if (levelComplete) {
            softkeyMode = 2;
            drawBox(0, -1, 0, 0, 176, 40);
            drawBox(0, -1, 0, 164, 176, 40);
            if (showDialog(introTick < 20)) {
                boldText = true;
                drawText(texts[217], 55, 170, 1946165504);
                boldText = false;
                introTick++;
                if (introTick == 20 && !dialogFinished) {
                    dialogLine = dialogNextLine;
                    introTick = 0;
                    return;
                }
                if (introTick >= 21) {
                    drawBox(0, -1, 0, 92, 176, 32);
                    drawText(texts[136], 88, 102, 17);
                    if (introTick == 22) {
                        introTick = 0;
                        softkeyMode = 0;
                        // The campaign end saves progress with level -1, frees the level and
                        // changes state. If neither flag is set, only the counters are cleared.
                        if (campaignFinished) {
                            level = -1;
                            saveData[20] = 1;
                            saveProgress();
                            releaseLevel();
                            changeState(71, 0);
                            return;
                        }
                        if (retryLevel) {
                            resetLevel();
                            startLevel(true);
                        }
                    }
                }
            }
            return;
        }
        boolean blink = false;
        // The title index counts up from 218. Level 10 uses 230. Level 9 uses 227, 228 once the
        // meter reaches 50, and 229, drawn 3 pixels lower, once the bonus is collected.
        int titleText = 218 + level;
        int titleOffset = 0;
        meters[1] = 0;
        if (level < 9) {
            meters[0] = 0;
        } else if (level == 10) {
            meters[0] = 0;
            meters[1] = 100;
            titleText += 2;
            introTick++;
        } else if (level == 9) {
            if (!Unit.bonusCollected) {
                // introTick % 10 < 5 gives 5 frames on and 5 off while the meter is below 50.
                if (meters[0] < 50 && introTick % 10 < 5) {
                    blink = true;
                } else if (meters[0] >= 50) {
                    titleText++;
                }
            } else {
                titleText += 2;
                titleOffset = 3;
            }
            introTick++;
        }
        drawText(texts[titleText], 88, 33 + titleOffset, -1509940976);
        if (blink) {
            drawBox(-1, 16777215, 18, 13, 51, 4);
        }
        // Level 0 shows "1/11".
        drawText(level + 1 + "/" + 11, 88, 179, 8208);
        checkHintDismissed();
        // The softkeys show every frame until the hint is dismissed, then flash on 3 of every 6
        // frames.
        if (frameCount % 6L < 3L || !hintDismissed) {
            drawSoftkeys(true, -1, 69);
        }
    }

    /** Hides the first level's hint once any game key has been pressed. */
    private static void checkHintDismissed() {
        // Only level 0 can dismiss the hint; any of the eight key masks tested counts.
        if (!hintDismissed && level == 0 && (wasKeyPressed(4100) || wasKeyPressed(16392) || wasKeyPressed(1025) || wasKeyPressed(65538) || wasKeyPressed(512) || wasKeyPressed(2048) || wasKeyPressed(32768) || wasKeyPressed(131072))) {
            hintDismissed = true;
        }
    }

    /**
     * Clears round state only when a reset has been requested with 0 or 1. It sets resetRequest
     * back to -1, so calling it again does nothing until there is a new request.
     */
    public static void resetRound() {
        if (resetRequest == 0 || resetRequest == 1) {
            if (resetMode == 0) {
                meters[0] = 0;
            } else if (resetMode == 1) {
                // Takes 50 off, floored at 0: 70 gives 20 and 30 gives 0. Any resetMode other than
                // 0 or 1 clears meters[1] instead.
                meters[0] = meters[0] - 50 < 0 ? 0 : meters[0] - 50;
            } else {
                meters[1] = 0;
            }
            resetRequest = -1;
            resetTimer = 0;
            hudDirty = true;
            countdown = 80;
            pendingMenu = -1;
            countdownActive = false;
            messageTimer = 0;
            messageShown = false;
            softkeyMode = 0;
            Unit.hitCount = 0;
            needsRedraw = true;
            refreshStatus();
            bonusActive = false;
            pendingAction = -1;
            Unit.bonusTimer = 0;
            Unit.bonusCollected = false;
            Unit.bonusItem = -1;
            Unit.bonusOwner = -1;
            pendingTarget = -1;
        }
    }

    /** Alternates the screen offset while a shake is running. */
    private static void updateShake() {
        // The post-decrement gives shakeTime frames of shaking; 3 gives three, then the offsets
        // are cleared on the fourth call. The counter keeps falling below zero after that.
        if (shakeTime-- > 0) {
            // Offsets swap sign every frame, 0 then -2, 2, -2, and the HUD is marked dirty each
            // time.
            shakeX = shakeX >= 0 ? -2 : 2;
            shakeY = shakeY >= 0 ? -2 : 2;
            hudDirty = true;
            return;
        }
        shakeY = 0;
        shakeX = 0;
    }

    /** Moves the camera toward its target, recording or replaying its path when a replay is active. */
    private static void updateCamera() {
        if (!replayPlaying) {
            boolean lookAhead = false;
            // Positions are 8-bit fixed point; the shift gives pixels.
            int targetX = player.posX >> 8;
            int targetY = player.posY >> 8;
            int speedX = player.speed >> 8;
            int speedY = 0;
            if (player.isPossessing()) {
                targetX = units[player.controlledUnit].posX >> 8;
                targetY = units[player.controlledUnit].posY >> 8;
                speedX = units[player.controlledUnit].velX >> 8;
                speedY = units[player.controlledUnit].velY >> 8;
                // Units 3 and 7 never set lookAhead and use a fixed speed of 10 instead of their
                // velocity.
                if (player.controlledUnit != 3 && player.controlledUnit != 7) {
                    if (attackingRight && targetX < 306) {
                        lookAhead = true;
                    }
                } else {
                    speedX = 10;
                }
            }
            // After 15 ticks the target switches to Player.focusUnit, or to (306, 181) if that is
            // not 0 to 7. On tick 15 the camera jumps to put the target at (88, 102), the middle
            // of the 176 by 204 screen.
            if (cutsceneTimer >= 0) {
                cutsceneTimer++;
                if (cutsceneTimer >= 15) {
                    if (Player.focusUnit >= 0 && Player.focusUnit <= 7) {
                        targetX = units[Player.focusUnit].posX >> 8;
                        targetY = units[Player.focusUnit].posY >> 8;
                        speedX = units[Player.focusUnit].velX >> 8;
                        speedY = units[Player.focusUnit].velY >> 8;
                    } else {
                        targetX = 306;
                        targetY = 181;
                        speedX = 2;
                    }
                    if (cutsceneTimer == 15) {
                        cameraX = targetX - 88;
                        cameraY = targetY - 102;
                    }
                }
                lookAhead = true;
            }
            // The camera moves |speedX| + 2 per frame, or 4 when speedX is 0; a speed of -3 moves
            // it 5 pixels.
            int step = speedX < 0 ? -speedX : speedX == 0 ? 2 : speedX;
            // The offset is 40 when facing right with look-ahead, 0 when facing right without it,
            // and 71 otherwise. The target stays 30 to 35 + offset pixels right of cameraX; for
            // targetX 200 and offset 0, cameraX settles between 165 and 170.
            int offset = attackingRight ? lookAhead ? 40 : 0 : 71;
            if (cameraX > targetX - 30 - offset) {
                if (cameraX - (targetX - 30 - offset) > step + 2) {
                    cameraX = cameraX - step - 2;
                } else {
                    cameraX = targetX - 30 - offset;
                }
            } else if (cameraX < targetX - 35 - offset) {
                if (targetX - 35 - offset - cameraX > step + 2) {
                    cameraX = cameraX + step + 2;
                } else {
                    cameraX = targetX - 35 - offset;
                }
            }
            // With no vertical speed the camera snaps so the target sits 120 to 149 pixels below
            // its top. Otherwise it drifts by speedY only while the target is outside that band in
            // the direction of travel.
            if (speedY == 0) {
                if (cameraY > targetY - 120) {
                    cameraY = targetY - 120;
                } else if (cameraY < targetY - 149) {
                    cameraY = targetY - 149;
                }
            } else if (cameraY > targetY - 149 && speedY < 0 || cameraY < targetY - 120 && speedY > 0) {
                cameraY += speedY;
            }
            // Clamped to the map; 204 - 19 is the view height of 185, so a 20-row map allows
            // cameraY up to 135.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > mapCols * 16 - 176) {
                cameraX = mapCols * 16 - 176;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > mapRows * 16 - 204 + 19) {
                cameraY = mapRows * 16 - 204 + 19;
            }
            if (replayRecording) {
                // camera packed as x/2 in the low 9 bits and y/2 above them
                replayCamera[replayIndex] = (short) (cameraX >> 1);
                replayCamera[replayIndex] |= cameraY >> 1 << 9;
                // Each overlay packs its frame index in the low byte and its animation index in
                // the high byte.
                replayFrames[0 + replayIndex * 3 + 0] = (short) (overlays[0].frameIndex | overlays[0].animIndex << 8);
                replayFrames[390 + replayIndex * 3 + 0] = (short) (overlays[1].frameIndex | overlays[1].animIndex << 8);
                replayFrames[780 + replayIndex * 3 + 0] = (short) (overlays[2].frameIndex | overlays[2].animIndex << 8);
                replayFrames[1170 + replayIndex * 3 + 0] = (short) (overlays[3].frameIndex | overlays[3].animIndex << 8);
                // While recording, nothing after the packing runs.
                return;
            }
        } else {
            // The low bit of x is lost in packing, so a recorded 101 plays back as 100.
            cameraX = (replayCamera[replayPlayIndex] & 0x1ff) << 1;
            cameraY = ((replayCamera[replayPlayIndex] & 0xffff) >> 9) << 1;
            overlays[0].frameIndex = replayFrames[0 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[1].frameIndex = replayFrames[390 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[2].frameIndex = replayFrames[780 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[3].frameIndex = replayFrames[1170 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[0].animIndex = replayFrames[0 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
            overlays[1].animIndex = replayFrames[390 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
            overlays[2].animIndex = replayFrames[780 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
            overlays[3].animIndex = replayFrames[1170 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
        }
    }

    /**
     * Draws the map at the given pixel position. Tiles are kept in a wrapping
     * 192 x bufferHeight buffer; only newly visible columns and rows are rendered.
     */
    private static void drawMap(int x, int y) {
        int startCol;
        // 176 / 16 is 11, and the end column is inclusive, so 12 columns cover a view that sits
        // between tile edges.
        int endCol = (startCol = x >> 4) + 11;
        int startRow;
        int endRow = (startRow = y >> 4) + viewRows;
        // The whole buffer is redrawn when forced, or when the view moved more than 12 columns or
        // more than 185 / 16 + 1 = 12 rows since the last draw. After this, the two checks below
        // find nothing to do.
        if (forceRedraw || (tileLeft > startCol ? tileLeft - startCol : startCol - tileLeft) > 12 || (tileTop > startRow ? tileTop - startRow : startRow - tileTop) > viewHeight / 16 + 1) {
            forceRedraw = false;
            tileLeft = startCol;
            tileTop = startRow;
            tileRight = endCol;
            tileBottom = endRow;
            renderTiles(startCol, startRow, endCol, endRow);
        }
        if (tileLeft != startCol) {
            int fromCol;
            int toCol;
            // Only newly exposed columns are drawn. With tileLeft 5, tileRight 16 and startCol 7,
            // columns 17 and 18 are rendered.
            if (tileLeft < startCol) {
                fromCol = tileRight + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = tileLeft - 1;
            }
            renderTiles(fromCol, startRow, toCol, endRow);
            tileLeft = startCol;
            tileRight = endCol;
        }
        if (tileTop != startRow) {
            int fromRow;
            int toRow;
            // Rows work like columns and are drawn across the new column range.
            if (tileTop < startRow) {
                fromRow = tileBottom + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = tileTop - 1;
            }
            renderTiles(startCol, fromRow, endCol, toRow);
            tileTop = startRow;
            tileBottom = endRow;
        }
        // The buffer is 192 pixels wide and bufferHeight tall, so source positions wrap. wrapX is
        // where the view's right edge lands; wrapX <= srcX means the view crosses the buffer's
        // edge.
        int srcX = x % 192;
        int srcY = y % bufferHeight;
        int wrapX = (x + 176) % 192;
        int wrapY = (y + viewHeight) % bufferHeight;
        // For x 100, srcX is 100 and wrapX is 84. That case copies 92 pixels from buffer x 100 and
        // then 84 pixels from buffer x 0 to screen x 92.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                copyBuffer(srcX, srcY, 176, viewHeight, 0, viewTop);
                return;
            }
            copyBuffer(srcX, srcY, 176, viewHeight - wrapY, 0, viewTop);
            copyBuffer(srcX, 0, 176, wrapY, 0, viewTop + viewHeight - wrapY);
            return;
        }
        if (wrapY > srcY) {
            copyBuffer(srcX, srcY, 176 - wrapX, viewHeight, 0, viewTop);
            copyBuffer(0, srcY, wrapX, viewHeight, 176 - wrapX, viewTop);
            return;
        }
        // When the view wraps both ways, the four buffer corners are copied as separate pieces.
        copyBuffer(srcX, srcY, 176 - wrapX, viewHeight - wrapY, 0, viewTop);
        copyBuffer(srcX, 0, 176 - wrapX, wrapY, 0, viewTop + viewHeight - wrapY);
        copyBuffer(0, srcY, wrapX, viewHeight - wrapY, 176 - wrapX, viewTop);
        copyBuffer(0, 0, wrapX, wrapY, 176 - wrapX, viewTop + viewHeight - wrapY);
    }

/*
 * Full-screen game canvas whose static state and helpers latch keypad input, lay out and draw
 * text, page dialog bubbles, draw map tiles and load resources. The key callbacks collect bit
 * masks between frames, and updateKeyState turns them once per frame into newly pressed, released
 * and held masks that isHeld and isPressedNow read. Text goes through drawText, which wraps lines
 * using per-font glyph widths from the sprites array and markup codes inside the string. Map cells
 * are painted into an off-screen buffer that wraps in both directions. Strings, their screen
 * positions and the application name come from binary resources read by loadStrings.
 */

    static int[] scratchBuffer;
    static RandomUtil activeWidget;
    public static int savedScore = 0;
    public static int savedLevel = 0;
    static boolean dialogShowing;
    /**
     * Indexed by font number like columnCounts; each entry is the index into sprites of the glyph
     * sheet that font draws with.
     */
    public static final int[] rowCounts = {11, 21, 23};
    public static boolean drawEnabled = true;
    static boolean collisionEnabled;
    /**
     * speedTable, accelTable and gravityTable each hold five keyToMask values. updateCheatCode
     * compares the press mask collected so far in the frame against them, one step at a time.
     */
    static final int[] speedTable = {262144, 524288, 8192, 16384, 524288};
    static final int[] accelTable = {524288, 16384, 8192, 524288, 262144};
    static final int[] gravityTable = {16384, 524288, 8192, 262144, 16384};
    static int shakeTimer = 0;
    static int shakeTarget = -1;
    public static boolean needsReload = false;
    public static DataInputStream dataReader = null;
    static long lastTickMillis = 0;
    public static int currentKey;
    public static SoundPlayer sound;

    // Draws the given range of map cells into the wrapping back buffer.
    private static void drawTiles(int firstCol, int firstRow, int lastCol, int lastRow) {
        int y = (firstRow << 4) % bufferHeight;
        for (int row = firstRow; row <= lastRow; row++) {
            int x = (firstCol << 4) % 192;
            for (int col = firstCol; col <= lastCol; col++) {
                int cellPos;
                // Each map cell is two bytes in soundBuffer, so the byte offset is
                // (row*mapWidth+col)*2. Outside the map the expression yields -1 and the cell is
                // skipped.
                if ((cellPos = col >= 0 && col < mapWidth && row >= 0 && row < busyTimer ? row * mapWidth + col << 1 : -1) >= 0) {
                    // Tile number is 12 bits: the low nibble of the first byte, then all of the
                    // second byte. For bytes 0x23 and 0x45 it is 0x345.
                    int cellIndex = soundBuffer[cellPos + 1] & 255 | (soundBuffer[cellPos] & 15) << 8;
                    // In the first byte, bit 7 mirrors the tile horizontally, bit 6 mirrors it
                    // vertically, and bit 5 chooses bannerImage instead of backgroundImage2 as the
                    // tile sheet.
                    int flipX = soundBuffer[cellPos] & 128;
                    int flipY = soundBuffer[cellPos] & 64;
                    int useFirst = (soundBuffer[cellPos] & 32) == 0 ? 1 : 0;
                    // viewportX and viewportY are the tile-column counts of the two sheets. With
                    // viewportX 10, tile 25 is taken from column 5 and row 2, so srcX is 80 and
                    // srcY is 32.
                    int srcY = cellIndex / (useFirst != 0 ? viewportX : viewportY) << 4;
                    int srcX = cellIndex % (useFirst != 0 ? viewportX : viewportY) << 4;
                    // The 16x16 clip lets the whole sheet be drawn with an offset so that only the
                    // wanted tile lands in the buffer cell.
                    bufferGraphics.setClip(x, y, 16, 16);
                    Image image = useFirst != 0 ? backgroundImage2 : bannerImage;
                    // Tiles whose row lies below the bottom of the sheet are skipped, leaving the
                    // buffer cell unchanged.
                    if (srcY + 16 <= image.getHeight()) {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        if (flipX != 0 && flipY != 0) {
                            // DirectGraphics flips the whole sheet, so the tile's offset is
                            // measured from the opposite edge (width - srcX - 16). The values
                            // 8192, 16384 and 24576 are the horizontal, vertical and combined flip
                            // flags.
                            directGraphics.drawImage(image, x - (width - srcX - 16), y - (height - srcY - 16), 0, 24576);
                        } else if (flipX != 0) {
                            directGraphics.drawImage(image, x - (width - srcX - 16), y - srcY, 0, 8192);
                        } else if (flipY != 0) {
                            directGraphics.drawImage(image, x - srcX, y - (height - srcY - 16), 0, 16384);
                        } else {
                            bufferGraphics.drawImage(image, x - srcX, y - srcY, 0);
                        }
                    }
                }
                x += 16;
                if (x >= 192) {
                    x -= 192;
                }
            }
            y += 16;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    /**
     * Copies a w by h rectangle of the tile buffer, starting at buffer point (ox,oy), to screen
     * point (x,y). The clip keeps the rest of the buffer from showing.
     */
    private static void drawBufferAt(int ox, int oy, int w, int h, int x, int y) {
        setClipArea(graphics, x, y, w, h);
        drawImageAt(buffer, x - ox, y - oy);
    }

    /**
     * Passing -1 as a color skips that step. The border is drawn one pixel above the fill and one
     * pixel wider and taller than it. The clip is first reset to the full 176x204 area so an
     * earlier clip cannot cut the box.
     */
    private static void drawBox(int fillColor, int borderColor, int ox, int oy, int w, int h) {
        setClipArea(graphics, 0, 0, 176, 204);
        if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(ox + 0, oy + 2, w, h);
        }
        if (borderColor != -1) {
            graphics.setColor(borderColor);
            drawLineAt(ox, oy - 1, ox + w, oy - 1);
            drawLineAt(ox, oy + h, ox + w, oy + h);
            drawLineAt(ox, oy - 1, ox, oy + h);
            drawLineAt(ox + w, oy - 1, ox + w, oy + h);
        }
    }

    /**
     * Like every drawing helper here, shifts y down by 2 pixels. Call these helpers instead of
     * Graphics directly to keep everything aligned.
     */
    public static void setClipArea(Graphics g1, int x, int y, int w, int h) {
        g1.setClip(x + 0, y + 2, w, h);
    }

    public static void drawLineAt(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + 0, y1 + 2, x2 + 0, y2 + 2);
    }

    private static void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x + 0, y + 2, 20);
    }

    private static void fillRectAt(int x, int y, int w, int h) {
        graphics.fillRect(x + 0, y + 2, w, h);
    }

    /**
     * Draws the two softkey labels on the bottom font-0 line, which is y 190 = 204 - 14. Left
     * labels are left-aligned at x 1, and right labels use the right-align flag 32 at x 175. When
     * fixed is false, the label indices come from columns 2 and 3 of the current menu entry and
     * are offset into the strings table from index 68. A negative index leaves that side empty.
     */
    private static void drawHints(boolean fixed, int idxA, int idxB) {
        int idxC;
        int idxD;
        if (fixed) {
            if (idxA >= 0) {
                drawText(strings[idxA], 1, 204 - columnCounts[0] - 0, 0);
            }
            if (idxB >= 0) {
                drawText(strings[idxB], 175, 204 - columnCounts[0] - 0, 32);
                return;
            }
            return;
        }
        idxC = menuEntryValue(menuId + 1 + cursor, 2);
        idxD = menuEntryValue(menuId + 1 + cursor, 3);
        if (idxC >= 0) {
            drawText(strings[68 + idxC], 1, 204 - columnCounts[0] - 0, 0);
        }
        if (idxD >= 0) {
            drawText(strings[68 + idxD], 175, 204 - columnCounts[0] - 0, 32);
        }
    }

    private static void drawScrollingText(String text, int y, int width, int flags) {
        // Offset runs from 0 down to -(width-2) in steps of 2 and then jumps back. The second copy
        // one width to the right fills the gap. With width 100 and frameTime 30, copies are drawn
        // at -60 and 40.
        int offset = (int) (-frameTime % (width / 2)) * 2;
        drawText(text, offset, y, flags);
        drawText(text, offset + width, y, flags);
    }

    private static void drawMappedString(int index) {
        // scratchBuffer keeps two ints per string, filled by loadStrings. The first packs x in its
        // high 16 bits and y in its low 16 bits, and the second holds the drawText flags.
        drawText(strings[index], scratchBuffer[index << 1] >> 16, scratchBuffer[index << 1] & 65535, scratchBuffer[(index << 1) + 1]);
    }

    /**
     * Draws string id using the position and flags stored for another index, so a stored layout
     * can be reused for different text.
     */
    private static void drawMappedString(int id, int index) {
        drawText(strings[id], scratchBuffer[index << 1] >> 16, scratchBuffer[index << 1] & 65535, scratchBuffer[(index << 1) + 1]);
    }

    // flags: low nibble color, 0xf0 alignment, 0xf000 font, 0x100 wrap at the width in the top byte,
    // 0x200 background box, 0x800 '$' switches color instead of font
    private static int drawText(String text, int x, int y, int flags) {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        int start = 0;
        int end = 0;
        int maxWidth = 0;
        // Bits 12 to 15 pick the font number used to index columnCounts and rowCounts; they do not
        // set the alignment.
        int align = flags & 61440;
        int colorIndex = flags & 15;
        // Top byte is the wrap width. It is used only when bit 256 is set; otherwise lines wrap at
        // the 176-pixel screen width. A top byte of 255 turns off measuring and sends the whole
        // string to the drawing loop as one pass.
        int maxLineWidth = (flags & ~16777215) >> 24 & 255;
        boolean drawBackground = false;
        boolean colorMode = false;
        if ((flags & 256) == 0) {
            maxLineWidth = 176;
        } else if ((flags & 512) != 0) {
            drawBackground = true;
        }
        boolean wrapOn = true;
        if (maxLineWidth == 255) {
            wrapOn = false;
            end = length;
        }
        if ((flags & 2048) != 0) {
            colorMode = true;
        }
        if (collisionEnabled) {
            start = end = dialogTimer;
            colorIndex = dialogCursor;
        }
        // compact is cleared here and set only when some line had to be wrapped, so callers can
        // tell whether the text fit.
        compact = false;
        int alignMask = flags & 240;
        int lineHeight = columnCounts[align >> 12];
        int fontIndex = rowCounts[align >> 12];
        int lines = 0;
        while (start < length) {
            int lineWidth = 0;
            int lastBreakIdx = end + 1;
            int breakWidth = 0;
            while (end < length && wrapOn) {
                char chr;
                // The inner loop only measures, moving end forward and recording the last place
                // where the line may break. Drawing happens after it.
                if ((chr = text.charAt(end)) == '^') {
                    end++;
                    break;
                } else if (chr == '|') {
                    end += 2;
                } else {
                    if (chr == '$') {
                        if (!colorMode) {
                            fontIndex = rowCounts[text.charAt(end + 1) - '0'];
                            lineHeight = columnCounts[text.charAt(end + 1) - '0'];
                        } else {
                            colorIndex = text.charAt(end + 1) - '0' == 0 ? 1 : 0;
                        }
                        end += 2;
                    } else {
                        int gap;
                        if (chr >= '!' && chr <= 'z') {
                            // Glyph frames start at '!', so character c uses frame c-33. The chars
                            // 169, 161, '{' and the range 191..255 are mapped to other frames; the
                            // range uses the keyCodeTable lookup. Any other character, including
                            // space, is 5 pixels wide.
                            gap = sprites[fontIndex].charWidth(chr - '!') + 0;
                        } else if (chr == 169) {
                            gap = sprites[fontIndex].charWidth(92) + 0;
                        } else if (chr == 161) {
                            gap = sprites[fontIndex].charWidth(119) + 0;
                        } else if (chr >= 191 && chr <= 255) {
                            gap = sprites[fontIndex].charWidth(keyCodeTable[chr - 191]) + 0;
                        } else if (chr == '{') {
                            gap = sprites[fontIndex].charWidth(97) + 0;
                        } else {
                            gap = 5;
                        }
                        if ((lineWidth += gap) <= maxLineWidth) {
                            if (chr == ' ') {
                                char nextChar = 0;
                                if (end + 1 < length) {
                                    nextChar = text.charAt(end + 1);
                                }
                                // A space before '!' or ':' is not a break point, so that
                                // punctuation never starts a line. breakWidth subtracts the
                                // space's own 5 pixels, so a broken line does not count its
                                // trailing space.
                                if (nextChar != '!' && nextChar != ':') {
                                    lastBreakIdx = end;
                                    breakWidth = lineWidth - 5;
                                }
                            } else if (chr == '.') {
                                lastBreakIdx = end;
                                breakWidth = lineWidth;
                            } else if (chr == '!') {
                                lastBreakIdx = end;
                                breakWidth = lineWidth;
                            } else if (chr == ':') {
                                lastBreakIdx = end;
                                breakWidth = lineWidth;
                            }
                            end++;
                        } else {
                            // On overflow the line is cut after the last break candidate when
                            // there is one. Otherwise it ends at the character that overflowed.
                            if (end > 0) {
                                end++;
                            }
                            if (breakWidth > 0) {
                                lineWidth = breakWidth;
                                end = lastBreakIdx + 1;
                            }
                            compact = true;
                            break;
                        }
                    }
                }
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            if (drawBackground) {
                // The background box is as wide as fontHeight plus x plus 8. fontHeight still
                // holds the widest line of the previous drawText call, because this call stores
                // its own only when it finishes.
                drawBox(0, -1, 0, y - 2, fontHeight + x + 8, 17);
            }
            int xPos;
            // 32 right-aligns and 16 centres on x, using the width measured for this line.
            if (alignMask == 32) {
                xPos = x - lineWidth;
            } else if (alignMask == 16) {
                xPos = x - lineWidth / 2;
            } else {
                xPos = x;
            }
            int chr;
            // The drawing pass walks the same start..end range and stops early at '^'. '|' changes
            // the color as it is reached, and '$' is only skipped here because its font change was
            // already applied while measuring.
            for (int idx = start; idx < end && (chr = text.charAt(idx)) != 94; idx++) {
                if (chr == 124) {
                    colorIndex = text.charAt(idx + 1) - '0';
                    idx++;
                } else if (chr == 36) {
                    idx++;
                } else {
                    if (chr < 128) {
                        if (chr >= 33 && chr <= 122) {
                            chr -= 33;
                        } else {
                            if (chr != 123) {
                                xPos += 5;
                                continue;
                            }
                            chr = 97;
                        }
                    } else if (chr == 169) {
                        chr = 92;
                    } else if (chr == 161) {
                        chr = 119;
                    } else if (chr >= 191 && chr <= 255) {
                        chr = keyCodeTable[chr - 191];
                    }
                    // Glyphs advance xPos only for lines within one line height of the 204-pixel
                    // screen. Glyphs left of x 0 are not drawn but still advance xPos.
                    if (y >= -lineHeight && y <= 204 + lineHeight) {
                        if (xPos >= 0 && drawEnabled) {
                            sprites[fontIndex].drawFrame(graphics, chr, xPos, y, 0, 0, 0, colorIndex, -1);
                        }
                        xPos += sprites[fontIndex].charWidth(chr) + 0;
                    }
                }
            }
            start = end;
            y += lineHeight;
            lines++;
            if (collisionEnabled) {
                int maxLines;
                // A dialog page holds 2 lines, or 3 when hasBoss is set, while cancelled is true
                // or no action is pending; otherwise it holds 5. When the page fills, dialogBase
                // keeps where the next page starts and dialogAlt keeps the current color, for
                // drawDialog to resume from.
                if (cancelled || pendingAction == -1) {
                    maxLines = hasBoss ? 3 : 2;
                } else {
                    maxLines = 5;
                }
                if (start >= length) {
                    // Reaching the end of the text sets dragReleased, which tells drawDialog to
                    // close the bubble instead of turning the page.
                    dialogBase = end;
                    dragReleased = true;
                }
                if (lines == maxLines) {
                    dialogBase = end;
                    dialogAlt = colorIndex;
                    return lines;
                }
            }
        }
        fontHeight = maxWidth;
        return lines;
    }

    // Replaces '~' codes in the string with names before drawing it.
    private static void drawFormattedText(int index, int x, int y, int color) {
        String text = strings[index];
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            char chr;
            if ((chr = text.charAt(pos)) == '~') {
                int code;
                String replacement;
                if ((code = text.charAt(pos + 1) - 48) <= 7) {
                    Boss.select(code, false);
                    replacement = headerIndex < 4 ? names[headerIndex] : strings[headerIndex];
                } else if (code <= 9) {
                    if (code == 8) {
                        replacement = currentCard == 0 ? playerName : strings[232 + currentCard - 1];
                    } else {
                        replacement = selectedItem == 0 ? playerName : strings[232 + selectedItem - 1];
                    }
                } else if (code == 17) {
                    replacement = strings[232 + saveData[73] + 40];
                } else {
                    replacement = strings[313 + (saveData[64] == 1 ? 5 : saveData[64] == 6 ? 4 : 3)];
                }
                // After splicing, pos steps back one place and length is adjusted. The scan then
                // passes over the inserted text, so a '~' code inside a replacement is expanded
                // too.
                text = new StringBuffer().append(text.substring(0, pos)).append(replacement).append(text.substring(pos + 2)).toString();
                pos--;
                length += replacement.length() - 2;
                if (pos < 0) {
                    pos = 0;
                }
            } else {
                pos++;
            }
        }
        // 256 turns on wrapping at the width in color's top byte. collisionEnabled is cleared
        // right after, so dialog paging lasts for this one call only.
        drawText(text, x, y, 256 + color);
        collisionEnabled = false;
    }

    private static void fillRoundRectAt(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x + 0, y + 2, w, h, arcW, arcH);
    }

    /**
     * Draws one speech bubble per frame and turns the page on a timer. The entry in cellWeights is
     * six shorts: [1] is the string index plus 3, and [3] and [4] are the pointer position.
     */
    private static void drawDialog() {
        if (activeWidget.state == 2) {
            activeWidget.setScreen(3, activeWidget.cursor);
        }
        int x = cellWeights[dialogStringIndex * 6 + 3];
        int y = cellWeights[dialogStringIndex * 6 + 4];
        y -= 4;
        int frame = 0;
        int xPos = 0;
        // A pointer on the left half of the 176-pixel screen puts the bubble at x 0. Otherwise the
        // bubble sits at x 64 and the pointer uses mirrored frame 1.
        if (x < 88) {
            xPos = 0;
        } else {
            xPos = 64;
            frame = 1;
        }
        int boxY = y - 40 + 3;
        graphics.setColor(0);
        fillRoundRectAt(xPos, boxY, 110, 40, 3, 3);
        graphics.setColor(16777215);
        fillRoundRectAt(xPos + 1, boxY + 1, 108, 38, 3, 3);
        sprites[10].drawFrame(graphics, 38, x, y, frame, 0, 0, 0, -1);
        collisionEnabled = true;
        // The flags give a wrap width of 102 (0x66) in font 2, which fits inside the 108-pixel
        // white box with 3 pixels of padding.
        drawFormattedText(cellWeights[dialogStringIndex * 6 + 1] - 3, xPos + 3, boxY + 6, 1711284224);
        // The page changes on the call where flashCount is already 41, so each page stays up for
        // 42 calls. If the text is not finished, the next page starts at dialogBase in the saved
        // color. Otherwise the bubble's state is cleared and the widget moves from state 6 to 7,
        // or from 7 to 2.
        if (flashCount++ > 40) {
            if (!dragReleased) {
                dialogTimer = dialogBase;
                dialogCursor = dialogAlt;
            } else {
                dialogAlt = dialogCursor = dialogBase = dialogTimer = 0;
                dialogShowing = false;
                dragReleased = false;
                if (activeWidget.state == 6) {
                    activeWidget.setScreen(7, activeWidget.cursor);
                } else if (activeWidget.state == 7) {
                    activeWidget.setScreen(2, activeWidget.cursor);
                }
            }
            flashCount = 0;
        }
    }

    /**
     * scrollX is the held-key mask kept up to date by updateKeyState. It returns true if any bit
     * in mask is held.
     */
    public static boolean isHeld(int mask) {
        if (hasBits(scrollX, mask)) {
            return true;
        }
        return false;
    }

    /**
     * mapTop holds only the keys first pressed since the previous updateKeyState, so this is true
     * for one frame per press.
     */
    public static boolean isPressedNow(int mask) {
        if (hasBits(mapTop, mask)) {
            return true;
        }
        return false;
    }

    private static boolean isPressed(int mask) {
        if (hasBits(pressedKeys, mask)) {
            return true;
        }
        return false;
    }

    public static boolean hasBits(int a, int b) {
        if ((a & b) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps a key code to one bit. Digit keys 0..9 give 256 shifted by the digit, so '0' is 256 and
     * '9' is 131072. Unknown keys give 0, and that bit then matches nothing.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 1048576;
            case -6:
                return 2097152;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 256 << (keyCode - 48);
            default:
                return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        // charIndex is the key code minus 50, so digit '2' gives 0.
        charIndex = keyCode - 50;
        keyMask = keyToMask(keyCode);
        // keyReleased collects press bits until updateKeyState moves them into mapTop. Several
        // presses within one frame therefore all show up together.
        keyReleased |= keyMask;
        bonusPoints = 0;
        // The four low bits come from key codes -1 to -4, and 87040 covers digits 2, 4, 6 and 8,
        // so altLayout follows which of these two key groups was used last.
        if ((keyMask & 15) != 0) {
            altLayout = true;
        } else if ((keyMask & 87040) != 0) {
            altLayout = false;
        }
        updateCheatCode();
    }

    // Follows one of three five-key sequences entered on screen 5.
    private static void updateCheatCode() {
        if (shakeTimer < 5) {
            if (screenState != 5 || !shaking) {
                shakeTimer = 0;
                shakeTarget = -1;
            } else if (shakeTarget == -1) {
                if (keyReleased == speedTable[shakeTimer]) {
                    shakeTimer++;
                    shakeTarget = 0;
                } else if (keyReleased == accelTable[shakeTimer]) {
                    shakeTimer++;
                    shakeTarget = 1;
                } else if (keyReleased == gravityTable[shakeTimer]) {
                    shakeTimer++;
                    shakeTarget = 2;
                } else {
                    shakeTimer = 0;
                    shakeTarget = -1;
                }
            } else if (keyReleased == speedTable[shakeTimer] && shakeTarget == 0) {
                shakeTimer++;
            } else if (keyReleased == accelTable[shakeTimer] && shakeTarget == 1) {
                shakeTimer++;
            } else if (keyReleased == gravityTable[shakeTimer] && shakeTarget == 2) {
                shakeTimer++;
            } else {
                shakeTimer = 0;
                shakeTarget = -1;
            }
        }
        // After five matches with difficulty2 up to 3, sequence 0 pushes defaultSlots[0] above
        // defaultSlots[1], sequence 1 does the opposite, and sequence 2 makes them equal. Above 3,
        // the matching slot is set from difficultyTimes.
        if (shakeTimer == 5) {
            if (difficulty2 <= 3) {
                if (shakeTarget == 0) {
                    if (defaultSlots[0] <= defaultSlots[1]) {
                        defaultSlots[0] = (short) (defaultSlots[1] + 1);
                    }
                } else if (shakeTarget == 1) {
                    if (defaultSlots[1] <= defaultSlots[0]) {
                        defaultSlots[1] = (short) (defaultSlots[0] + 1);
                    }
                } else {
                    defaultSlots[0] = defaultSlots[1];
                }
                gameStartTime = 1000L;
            } else if (shakeTarget == 0) {
                defaultSlots[0] = (short) difficultyTimes[difficulty2];
            } else {
                defaultSlots[1] = (short) difficultyTimes[difficulty2];
            }
            shakeTimer = 0;
            shakeTarget = -1;
        }
    }

    protected final void keyReleased(int keyCode) {
        // frameCount collects release bits until updateKeyState moves them into hitCount.
        frameCount |= keyToMask(keyCode);
        bonusPoints = 0;
        keyMask = 0;
    }

    public static void clearInput() {
        frameCount = 0;
        keyReleased = 0;
        scrollX = 0;
        keyMask = 0;
        mapTop = 0;
        hitCount = 0;
        comboTimer = 0;
    }

    public static void clearHeldFlags() {
        // Removes bits 16, 8192 and 256 from the held mask so those keys must be pressed again
        // before isHeld reports them.
        scrollX &= -8209;
        scrollX &= -257;
    }

    /**
     * Call once per frame. It turns the press and release bits collected by the callbacks into
     * this frame's masks. Held keys are the previous held mask plus new presses minus new
     * releases, so a key pressed and released within one frame appears in mapTop but not in
     * scrollX.
     */
    private static void updateKeyState() {
        mapTop = keyReleased;
        pressedKeys = keyReleased;
        hitCount = frameCount;
        scrollX |= mapTop;
        scrollX &= ~hitCount;
        keyReleased = 0;
        frameCount = 0;
        // keyPressed and keyReleased reset bonusPoints to 0, so it counts frames since the last
        // key event while these keys stay held.
        if ((screenState == 13 && (isHeld(4100) || isHeld(16392))) || (difficulty == 16 && isHeld(256))) {
            bonusPoints++;
        }
        // Any new press that doesn't include the digit-0 bit closes the hint. The tip below works
        // the same way with bits 16 and 8192.
        if (Unit.hintShown && mapTop != 0 && !isPressedNow(256)) {
            Unit.hintShown = false;
        }
        if (Unit.tipShown && mapTop != 0 && !isPressedNow(8208)) {
            Unit.tipShown = false;
        }
        comboTimer = 0;
        comboTimer |= scrollX;
        comboTimer |= mapTop;
    }

    /**
     * Remembers the current track in loadedLevel so showNotify can queue it again, then stops and
     * rewinds playback. Any exception from stopping or rewinding is ignored.
     */
    protected final void hideNotify() {
        needsReload = true;
        if (currentKey != -1 && SoundPlayer.players != null && SoundPlayer.players[currentKey] != null) {
            loadedLevel = currentKey;
        }
        try {
            if (SoundPlayer.current != null) {
                SoundPlayer.current.stop();
            }
            SoundPlayer.current.setMediaTime(0L);
        } catch (Exception ex) {
        }
        sound.stopAll();
        Thread.yield();
    }

    protected final void showNotify() {
        mapTop = 0;
        hitCount = 0;
        scrollX = 0;
        keyReleased = 0;
        frameCount = 0;
        editMode = true;
        startTime = System.currentTimeMillis();
        lastTickMillis = System.currentTimeMillis();
        clearInput();
        redraw = true;
        // Except on screen 5, or on screen 10 while resultTimer is below 20, the remembered track
        // is queued again unless the screen is 3, 4 or 8 or compactMode is on. On those two
        // screens the game moves to screen 8 only when screen 5 has a pending action; otherwise it
        // calls setScreen(35,0).
        if (screenState != 5 && (screenState != 10 || resultTimer >= 20)) {
            if (screenState == 3 && compactMode) {
                cursor = 0;
            } else if (screenState != 8 && loadedLevel >= 0 && screenState != 4 && !compactMode) {
                queuePendingKey(loadedLevel);
                loadedLevel = -1;
            }
        } else if (pendingAction < 0 || !actionPending || screenState != 5) {
            setScreen(35, 0);
        } else {
            screenState = 8;
            introStep = 0;
            levelIndex2 = 2;
            redraw = true;
            compactMode = true;
        }
        needsReload = true;
    }

    private static void drawLanguageMenu() {
        drawBox(0, -1, 0, 0, 176, 204);
        drawCenteredText("Select Language");
        drawHints(true, 74, -1);
        for (int i = 0; i < 2; i++) {
            // Options are centred at x 88 on rows 50 and 70. The selected one uses color 0 and the
            // other color 1.
            drawText(strings[66 + i], 88, 50 + 20 * i, 16 + (saveData[3] == i ? 0 : 1));
        }
        // 1025 is digit 2 plus the bit for key -1, and 65538 is digit 8 plus the bit for key -2.
        // Adding 2 before subtracting 1 keeps the modulo from going negative.
        if (isPressedNow(1025)) {
            saveData[3] = (byte) ((saveData[3] + 2 - 1) % 2);
        } else if (isPressedNow(65538)) {
            saveData[3] = (byte) ((saveData[3] + 1) % 2);
        } else if (isPressedNow(2105360)) {
            loadStrings();
            loadSaveRecord(true);
            screenState = 2;
        }
    }

    /**
     * Loads the strings table for the language in saveData[3]. Language n reads "/nstr.bin", so
     * language 1 reads "/1str.bin". detectLanguage always returns -1, so an unset language falls
     * back to "/0str.bin". Everything runs inside one try, so any failure stops loading with no
     * error, leaving strings partly filled or null.
     */
    private static void loadStrings() {
        try {
            if (saveData[3] == -1) {
                saveData[3] = (byte) detectLanguage();
            }
            if (saveData[3] != -1) {
                dataReader = openResource(new StringBuffer().append("/").append((int) saveData[3]).append("str.bin").toString());
                loadSaveRecord(true);
            } else {
                dataReader = openResource("/0str.bin");
            }
            // File layout: an unsigned short count, then for each string a UTF string and a flag
            // byte. A flag of 1 means two ints follow with its packed position and drawText flags.
            int count = dataReader.readUnsignedShort();
            strings = new String[count];
            // scratchBuffer is sized from the first file loaded and kept afterwards. Entries
            // without a layout keep whatever values they already had.
            if (scratchBuffer == null) {
                scratchBuffer = new int[count << 1];
            }
            for (int i = 0; i < count; i++) {
                strings[i] = dataReader.readUTF();
                if (dataReader.readByte() == 1) {
                    scratchBuffer[i << 1] = dataReader.readInt();
                    scratchBuffer[(i << 1) + 1] = dataReader.readInt();
                }
            }
            closeStream(dataReader);
            strings[282] = strings[indexTable[saveData[73] * 2]];
            strings[283] = strings[indexTable[(saveData[73] * 2) + 1]];
            dataReader = null;
            // about.bin uses the same entry layout; only the first two entries are read, as the
            // name and the version.
            DataInputStream stream = openResource("/about.bin");
            stream.readUnsignedShort();
            appName = stream.readUTF();
            stream.readByte();
            appVersion = stream.readUTF();
            closeStream(stream);
            loadAppProperties();
            hasHelp = checkAvailability();
            // The name and version are added to the end of strings 550 and 551.
            strings[550] = new StringBuffer().append(strings[550]).append(appName).toString();
            strings[551] = new StringBuffer().append(strings[551]).append(appVersion).toString();
        } catch (Exception ex) {
        }
    }

    private static int detectLanguage() {
        return -1;
    }

    // Rebuilds an image from a shared header, a shared tail and one of several palette blocks.
    private static Image createImageFromBytes(byte[] data, int index) {
        int sizeA = readShortLE(data, 0);
        int sizeB = readShortLE(data, 2);
        int sizeC = readShortLE(data, 4);
        byte[] combined = new byte[sizeA + sizeB + sizeC];
        System.arraycopy(data, 6, combined, 0, sizeA);
        System.arraycopy(data, 6 + sizeA, combined, sizeA + sizeC, sizeB);
        System.arraycopy(data, (6 + sizeA + sizeB + 2) + (index * sizeC), combined, sizeA, sizeC);
        return Image.createImage(combined, 0, sizeA + sizeC + sizeB);
    }

    /**
     * Builds an unsigned 16-bit value, 0..65535, with the low byte first.
     */
    private static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

/*
 * Holds the game's shared static state and the helpers around it. Resources are read from the
 * application jar into an in-memory cache on first use, and every open LZMA-decodes a fresh copy,
 * which readSegment then slices by an offset table. The decoder keeps its range, code, input
 * position, probabilities and output in static fields, so only one decode can run at a time. The
 * same static state drives a multi-tap name-entry screen, a one-slot sound queue and a byte array
 * saved to a record store, whose fixed offsets (names at 21, 28, 37, 46 and 55, 13-byte team
 * records from 82) are shared by every method that touches it.
 */


/**
 * Every member shown is static, so all callers share one copy of this state whichever canvas
 * instance is running.
 */

	protected static int readOffset;
	protected static byte[] readBuffer;
	static char[] nameChars;
	static char[] displayChars;
	public static int lastKeyMask;
	static boolean dirtyInput;
	final static char[] alphabet;
	public static int pendingSound;
	public static int pendingMusicId;
	/**
	 * Parallel to resourceNames, with room for 70 entries; each holds the still-compressed bytes
	 * of a resource, or null when nothing could be read.
	 */
	static byte[][] resourceData;
	static String[] resourceNames;
	static int resourceCount;
	static byte[] decoderInput;
	static int decoderInputLength;
	static long rangeValue;
	static long codeValue;
	static int decoderPos;
	static byte[] decodedBuffer;
	/**
	 * Adaptive bit probabilities on an 11-bit scale (0..2048), where 1024 means even odds.
	 */
	static short[] probabilities;
	static RecordStore recordStore;
	static RecordEnumeration recordEnum;

	/**
	 * Looks up the path by exact string match and loads it on a miss. Each call decodes again, so
	 * callers get independent streams; if no bytes were read, the wrapped stream is null and the
	 * first read throws.
	 */
	public static DataInputStream openStream(String pathLoc) {
		int location = 0;
		for (; location < resourceCount && resourceNames[location].compareTo(pathLoc) != 0; location++) {
			;
		}
		if (location >= resourceCount) {
			loadResource(pathLoc);
		}
		return new DataInputStream(openResourceStream(pathLoc));
	}

	/**
	 * The stream holds an unsigned short count N, then N big-endian end offsets, then the data;
	 * segment startPos runs from the previous end offset (or 0) to its own. Example: offsets 10,
	 * 25, 40 and startPos 1 skip 10 bytes and return 15. Any exception returns null.
	 */
	public static byte[] readSegment(DataInputStream inputStream, int startPos) {
		byte resultArray[];
		try {
			readSegmentHeader(inputStream, startPos);
			resultArray = new byte[readOffset];
			inputStream.readFully(resultArray);
			inputStream.close();
		} catch (Exception exception) {
			return null;
		}
		return resultArray;
	}

	private static void readSegmentHeader(DataInputStream inputStream, int startPos) throws Exception {
		// readOffset first holds the table's entry count and is then reused for the segment
		// length.
		readOffset = inputStream.readUnsignedShort();
		readBuffer = new byte[2 * readOffset];
		inputStream.readFully(readBuffer);
		int j = 0;
		if (startPos > 0) {
			j = readUnsignedShortAt(readBuffer, (startPos - 1) * 2);
		}
		readOffset = readUnsignedShortAt(readBuffer, startPos * 2) - j;
		// The skip counts from the end of the table, since the whole table was already consumed.
		inputStream.skip(j);
	}

	private static int readUnsignedShortAt(byte buf[], int offset) {
		return (buf[offset] & 0xff) << 8 | buf[offset + 1] & 0xff;
	}

	/**
	 * The high byte is not masked, so it sign-extends: bytes 0xFF, 0x38 give -200.
	 */
	private static int readSignedShortAt(byte buf[], int offset) {
		return buf[offset] << 8 | buf[offset + 1] & 0xff;
	}

	/**
	 * Stores the low 16 bits big-endian, the inverse of readUnsignedShortAt.
	 */
	private static void writeShortAt(byte buf[], int offset, int value) {
		buf[offset + 1] = (byte)(value & 0xff);
		buf[offset] = (byte)(value >> 8 & 0xff);
	}

	private static void closeStream(InputStream inputStream) {
		try {
			inputStream.close();
		} catch (Exception exception) { }
	}

	/**
	 * Runs once per frame. Menu 47 edits the 6-char player name stored from saveData[21];
	 * otherwise it edits the 8-char name of currentSlot, stored from k, which is 28, 37, 46 or 55,
	 * nine bytes apart as loadSaveRecord expects.
	 */
	private static void updateNameEntry() {
		paintPanel(false);
		char nameArr[];
		int nameLen;
		int i = 56;
		int panelW = 64;
		int j = 58;
		int k = 21;
		if (menuId == 47) {
			nameArr = nameChars;
			nameLen = 6;
			if (redraw) {
				drawLabel(199);
				drawCenteredText(strings[202] + " 1/2");
			}
			k = 21;
		} else {
			nameArr = digitBuffer;
			panelW = 84;
			nameLen = 8;
			i = 46;
			j = 48;
			if (redraw) {
				if (currentSlot == 0) {
					drawCenteredText(strings[231] + " 1/3");
				} else {
					drawCenteredText(strings[203] + "-" + currentSlot + "   1/3");
				}
			}
			if (currentSlot == 0) {
				drawLabels(200, 199);
				k = 28;
			} else if (currentSlot == 1) {
				drawLabels(201, 199);
				k = 37;
			} else if (currentSlot == 2) {
				drawLabels(201, 199);
				k = 46;
			} else {
				drawLabels(201, 199);
				k = 55;
			}
		}
		redraw = false;
		fillBox(0, -1, 0, 189, 176, 15);
		// With no first character or the cursor at 0, the cursor snaps back to 0 and the other
		// soft-key pair is shown.
		if (nameArr[0] != 0 && charPosition > 0) {
			drawSoftKeys(true, 74, 73);
		} else {
			charPosition = 0;
			drawSoftKeys(true, -1, 70);
		}
		fillBox(0x51413d, -1, i, 95, panelW, 16);
		for (int l = 0; l < nameLen; l++) {
			displayChars[l] = nameArr[l];
			drawText(String.valueOf(displayChars[l]), j + l * 10, 99, 8192);
			// The underline blinks, shown during 6 of every 12 frames.
			if (l == charPosition && frameTime % 12L >= 6L) {
				drawText("-", j + l * 10, 106, 8192);
			}
		}
		if (keyMask != 0) {
			if ((keyMask & 8) != 0) {
				if (nameArr[charPosition] != 0) {
					charPosition++;
					// The cursor clamps at the last cell; lastKeyMask is cleared only when it
					// really moved, so the next character key starts a new cell.
					if (charPosition > nameLen - 1) {
						charPosition = nameLen - 1;
					} else {
						lastKeyMask = 0;
					}
					dirtyInput = false;
				}
			} else if ((keyMask & 0x100000) != 0) {
				lastKeyMask = 0;
				if (charPosition > 0) {
					// On an empty cell the cursor first steps back, so delete removes the previous
					// character.
					if (nameArr[charPosition] == 0) {
						charPosition--;
					}
					nameArr[charPosition] = 0;
					dirtyInput = true;
				} else {
					// tmp is freshly allocated and all zero, so on this path the slot's stored
					// name and names[currentSlot] are cleared before the screen changes.
					char tmp[] = new char[nameLen];
					charPosition = 0;
					if (menuId == 47) {
						setScreen(46, saveData[18]);
					} else {
						int nameByteLen = 0;
						for (int m = 0; m < nameLen; m++) {
							saveData[k + m] = (byte) tmp[m];
							if (tmp[m] != 0) {
								nameByteLen++;
							}
						}
						names[currentSlot] = new String(tmp, 0, nameByteLen);
						if (currentSlot == 0) {
							setScreen(48, 0);
						} else if (currentSlot == 1) {
							setScreen(76, 0);
						} else {
							currentSlot--;
							setScreen(62, 0);
						}
					}
					clearKeys();
				}
			} else if (((keyMask & 0x200000) != 0 || (keyMask & 0x10) != 0) && charPosition > 0) {
				// Confirm needs a first character. The name length counts the non-zero cells,
				// which assumes the characters sit together from cell 0.
				if (nameArr[0] == 0) {
					return;
				}
				lastKeyMask = 0;
				int nameByteLen = 0;
				for (int n = 0; n < nameLen; n++) {
					saveData[k + n] = (byte) nameArr[n];
					if (nameArr[n] != 0) {
						nameByteLen++;
					}
				}
				if (menuId == 47) {
					playerName = new String(nameArr, 0, nameByteLen);
					setScreen(48, 0);
				} else {
					// Team records are snapshotted into a new levelData2 before the named slot's
					// entry is set.
					saveOrRestoreStats(-1);
					names[currentSlot] = new String(nameArr, 0, nameByteLen);
					setScreen(57, 0);
					levelData2[currentSlot][10] = 100;
				}
				clearKeys();
			} else if ((keyMask & 0x3fc00) != 0) {
				cycleNameChar(nameLen, nameArr);
				lastTickMillis = System.currentTimeMillis();
			}
			keyMask = 0;
			return;
		}
		long curTime;
		// Auto-advance: a typed character (dirtyInput) with no character key for over a second
		// moves the cursor on, unless it is already on the last cell.
		if ((curTime = System.currentTimeMillis()) - lastTickMillis > 1000L) {
			if (charPosition < nameLen - 1 && nameArr[charPosition] != 0 && dirtyInput) {
				dirtyInput = false;
				charPosition++;
				lastKeyMask = 0;
			}
			lastTickMillis = curTime;
		}
	}

	/**
	 * Multi-tap entry. The key group's characters span alphabet[charIndex] to alphabet[charIndex +
	 * 1] - 1. A key other than the last one moves to the next cell and starts at the group's first
	 * character; the same key steps through the group and wraps. Example: a group from s to s+2
	 * gives s, s+1, s+2, s on four presses.
	 */
	private static void cycleNameChar(int nameLen, char nameArr[]) {
		dirtyInput = true;
		if ((keyMask & lastKeyMask) == 0 && lastKeyMask != 0) {
			if (charPosition < nameLen - 1) {
				charPosition++;
				nameArr[charPosition] = alphabet[charIndex];
				lastKeyMask = keyMask;
			}
		} else {
			// A fresh cell whose character is outside this group is seeded one below the group
			// start, so the increment below lands on the start.
			if (lastKeyMask == 0 && alphabet[charIndex] != nameArr[charPosition]) {
				nameArr[charPosition] = (char)(alphabet[charIndex] - 1);
			}
			nameArr[charPosition]++;
			if (nameArr[charPosition] >= alphabet[charIndex + 1] || nameArr[charPosition] <= alphabet[charIndex] - 1) {
				nameArr[charPosition] = alphabet[charIndex];
			}
			lastKeyMask = keyMask;
		}
		keyMask = 0;
	}

	/**
	 * A pending stop wins; a queued sound then stays queued until a later call.
	 */
	private static void flushPendingSound() {
		if (pendingMusicId != -1) {
			sound.stop();
			pendingMusicId = -1;
		} else if (pendingSound != -1) {
			sound.play(pendingSound);
			pendingSound = -1;
		}
	}

	private static void playSoundId(int soundId) {
		if (sound != null) {
			sound.playNow(soundId);
		}
	}

	/**
	 * Keeps only the latest id. Requests are dropped when difficulty is 16 and the id is above 3,
	 * when saveData[1] is zero, or when the id equals currentKey.
	 */
	public static void queuePendingKey(int soundId) {
		if (difficulty == 16 && soundId > 3) {
			return;
		}
		if (saveData[1] == 0 || soundId == currentKey) {
			return;
		}
		pendingSound = soundId;
	}

	private static void resetPendingSound() {
		pendingMusicId = 0;
		pendingSound = -1;
	}

	/**
	 * The name is registered and resourceCount advances even when nothing was read, so later
	 * lookups find the entry and get null instead of retrying. Resources are capped at 65000 bytes
	 * and 70 entries.
	 */
	private static void loadResource(String pathLoc) {
		if (resourceNames == null) {
			resourceNames = new String[70];
			resourceData = new byte[70][];
		}
		byte tmp[] = new byte[65000];
		resourceNames[resourceCount] = pathLoc;
		int tmpLen = 0;
		DataInputStream dataInputStream = new DataInputStream((new Object()).getClass().getResourceAsStream(pathLoc));
		// reads until end of stream or error
		try {
			// readByte throws at end of stream, which ends this loop with tmpLen holding the byte
			// count.
			while  (true) {
				tmp[tmpLen++] = dataInputStream.readByte();
			}
		} catch (Exception exception) { }
		try {
			dataInputStream.close();
		} catch (Exception exception1) { }
		if (tmpLen > 0) {
			resourceData[resourceCount] = new byte[tmpLen];
			System.arraycopy(tmp, 0, resourceData[resourceCount], 0, tmpLen);
		}
		resourceCount++;
	}

	/**
	 * decodedBuffer is cleared after wrapping, so the returned stream holds the only reference to
	 * the decoded bytes.
	 */
	private static InputStream openResourceStream(String pathLoc) {
		int location = 0;
		for (; location < resourceCount && resourceNames[location].compareTo(pathLoc) != 0; location++) {
			;
		}
		if (location >= resourceCount) {
			return null;
		}
		if (resourceData[location] != null) {
			try {
				byte tmp[] = resourceData[location];
				initLzmaStream(tmp);
				tmp = decodedBuffer;
				decodedBuffer = null;
				return new ByteArrayInputStream(tmp);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}

	private static int readDecoderByte() {
		if (decoderPos == decoderInputLength) {
			// Past the end of input the decoder is fed 0xFF bytes rather than an error.
			return 255;
		} else {
			return decoderInput[decoderPos++] & 0xff;
		}
	}

	// Range decoder setup: code value is filled from the first five input bytes
	private static void initDecoder(byte in[], int len) {
		decoderInput = in;
		decoderInputLength = len;
		decoderPos = 0;
		codeValue = 0L;
		rangeValue = 0xffffffffL;
		for (int i = 0; i < 5; i++) {
			codeValue = codeValue << 8 | readDecoderByte();
		}
	}

	/**
	 * The bound is (range >> 11) * p. Below it, the bit is 0, range shrinks to the bound and p
	 * moves up by 1/32 of its gap to 2048; otherwise the bit is 1 and both values drop by the
	 * bound. Example: p 1024 and full range give bound 0x7FFFFC00; a 0 bit raises p to 1056. A
	 * byte is shifted in whenever range falls below 2^24.
	 */
	private static int decodeBit(int idx) {
		long val = (rangeValue >> 11) * probabilities[idx];
		if (codeValue < val) {
			rangeValue = val;
			int prob2Val = 2048 - probabilities[idx];
			probabilities[idx] += prob2Val >> 5;
			if (rangeValue < 0x1000000L) {
				codeValue = codeValue << 8 | readDecoderByte();
				rangeValue <<= 8;
			}
			return 0;
		} else {
			rangeValue -= val;
			codeValue -= val;
			probabilities[idx] -= probabilities[idx] >> 5;
			if (rangeValue < 0x1000000L) {
				codeValue = codeValue << 8 | readDecoderByte();
				rangeValue <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Matched literal: while decoded bits agree with matchByte, the probabilities at offset 0x100
	 * or 0x200 (chosen by the match bit) are used; at the first mismatch the rest is a plain tree.
	 * The result is 256..511, so callers mask it to a byte.
	 */
	private static int decodeLiteral(int probBase, byte matchByte) {
		int symbol = 1;
		do {
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit(probBase + ((1 + matchBit << 8) + symbol));
			symbol = symbol << 1 | bit;
			if (matchBit != bit) {
				while  (symbol < 256) {
					symbol = symbol << 1 | decodeBit(probBase + symbol);
				}
				break;
			}
		} while (symbol < 256);
		return symbol;
	}

	/**
	 * Eight bits, most significant first, through a binary tree; the leading 1 makes the result
	 * 256..511.
	 */
	private static int decodeTree(int probBase) {
		int symbol = 1;
		do {
			symbol = symbol << 1 | decodeBit(probBase + symbol);
		} while (symbol < 256);
		return symbol;
	}

	/**
	 * An n-bit tree with the leading 1 removed. Example: n 3 and bits 1, 0, 1 go 1, 3, 6, 13,
	 * minus 8 gives 5.
	 */
	private static int decodeDirectBits(int probBase, int n) {
		int symbol = 1;
		int i = n;
		while  (i-- > 0) {
			symbol = (symbol << 1) + decodeBit(probBase + symbol);
		}
		symbol -= 1 << n;
		return symbol;
	}

	/**
	 * Returns 0..271: choice bit 0 gives 0..7 from a 3-bit tree per posState; then bit 1 at 0
	 * gives 8..15 from the tree at +130; otherwise an 8-bit tree at +258 gives 16..271. Callers
	 * add 2.
	 */
	private static int decodeDistance(int probBase, int lenState) {
		if (decodeBit(probBase + 0) == 0) {
			return decodeDirectBits(probBase + 2 + (lenState << 3), 3);
		}
		if (decodeBit(probBase + 1) == 0) {
			return 8 + decodeDirectBits(probBase + 130 + (lenState << 3), 3);
		} else {
			return 16 + decodeDirectBits(probBase + 258, 8);
		}
	}

	/**
	 * Bits come least significant first, while the tree index still walks from the root.
	 */
	private static int decodeReverseBits(int probBase, int n) {
		int m = 1;
		int symbol = 0;
		for (int i = 0; i < n; i++) {
			int bit = decodeBit(probBase + m);
			m += m + bit;
			symbol |= bit << i;
		}
		return symbol;
	}

	/**
	 * Decodes n bits at even odds with no probabilities, working on locals and writing range and
	 * code back at the end.
	 */
	private static int decodeShiftBits(int n) {
		long local_rangeValue = rangeValue;
		long local_codeValue = codeValue;
		int symbol = 0;
		int i = n;
		while  (i-- > 0) {
			local_rangeValue >>= 1;
			symbol <<= 1;
			if (local_codeValue >= local_rangeValue) {
				local_codeValue -= local_rangeValue;
				symbol |= 1;
			}
			if (local_rangeValue < 0x1000000L) {
				local_rangeValue <<= 8;
				local_codeValue = local_codeValue << 8 | readDecoderByte();
			}
		}
		rangeValue = local_rangeValue;
		codeValue = local_codeValue;
		return symbol;
	}

	// Decodes an LZMA stream into decodedBuffer; returns 2 if the probability table is too small
	private static int decompressLzma(int probCountLimit, int literalContextBits, int literalPosBits, int posStateBits, byte in[], int p, int outputSize) {
		// Table layout by offset: 0 match flags (state * 16 + posState), 192 to 228 repeat
		// choices, 240 short repeat, 432 distance slots, 688 and 802 distance bits, 818 and 1332
		// length decoders, 1846 literals at 768 per context. Example: 3 context bits and 0
		// position bits give 7990 entries.
		int probCount = 1846 + (768 << literalContextBits + literalPosBits);
		short probs[] = probabilities;
		int state = 0;
		int prevByte = 0;
		// rep0 here flags that the last symbol was a match; distLen is the current 1-based
		// distance, rep1 to rep3 older distances, and i the match length.
		int rep0 = 0;
		int distLen = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outWinPos = 0;
		int posStateMask = (1 << posStateBits) - 1;
		int literalPosMask = (1 << literalPosBits) - 1;
		int tmp;
		int i = tmp = 0;
		// probCountLimit counts bytes, two per short entry.
		if (probCountLimit < probCount * 2) {
			return 2;
		}
		for (int j = 0; j < probCount; j++) {
			probs[j] = 1024;
		}
		initDecoder(in, p);
		while  (outWinPos < outputSize) {
			int posState = outWinPos & posStateMask;
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// The low literalPosBits of the position and the top literalContextBits of the
				// previous byte pick a 768-entry block. Example: 3 context bits and previous byte
				// 0xA0 give 0xA0 >> 5 = 5 and index 1846 + 3840.
				int litProb = 1846 + 768 * (((outWinPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
				// After a literal, states 0..3 go to 0, 4..9 drop by 3 and 10..11 drop by 6.
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				if (rep0 != 0) {
					prevByte = decodeLiteral(litProb, decodedBuffer[outWinPos - distLen]) & 0xff;
					rep0 = 0;
				} else {
					prevByte = decodeTree(litProb) & 0xff;
				}
				decodedBuffer[outWinPos++] = (byte) prevByte;
				continue;
			}
			rep0 = 1;
			if (decodeBit(192 + state) == 1) {
				if (decodeBit(204 + state) == 0) {
					// Short repeat: one byte is copied from the current distance, with no length.
					if (decodeBit(240 + (state << 4) + posState) == 0) {
						state = state < 7 ? 9 : 11;
						prevByte = decodedBuffer[outWinPos - distLen] & 0xff;
						decodedBuffer[outWinPos++] = (byte) prevByte;
						continue;
					}
				} else {
					int dist;
					// The chosen older distance moves to the front and the ones above it shift
					// down one place.
					if (decodeBit(216 + state) == 0) {
						dist = rep1;
					} else {
						if (decodeBit(228 + state) == 0) {
							dist = rep2;
						} else {
							dist = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = distLen;
					distLen = dist;
				}
				i = decodeDistance(1332, posState);
				state = state < 7 ? 8 : 11;
			} else {
				// New match: the distance history shifts, the length comes from the table at 818,
				// and min(length, 3) picks one of four 6-bit slot trees.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = distLen;
				state = state < 7 ? 7 : 10;
				i = decodeDistance(818, posState);
				int lenState = i < 4 ? i : 3;
				int posSlot = decodeDirectBits(432 + (lenState << 6), 6);
				// Slots 0..3 are the distance itself. Higher slots give a base (2 | slot & 1) <<
				// numBits plus extra bits: reverse-tree bits below slot 14, else direct bits
				// followed by 4 reverse bits. Example: slot 9 has numBits 3 and base 24, covering
				// 24..31.
				if (posSlot >= 4) {
					int numBits = (posSlot >> 1) - 1;
					tmp = (2 | posSlot & 1) << numBits;
					if (posSlot >= 14) {
						distLen = tmp + (decodeShiftBits(numBits - 4) << 4);
						distLen = distLen + decodeReverseBits(802, 4);
					} else {
						distLen = tmp + decodeReverseBits(688 + (tmp - posSlot - 1), numBits);
					}
				} else {
					distLen = posSlot;
				}
				distLen++;
			}
			// Copying byte by byte lets a distance shorter than the length repeat recent output;
			// the copy stops at outputSize even mid-match.
			i += 2;
			do {
				prevByte = decodedBuffer[outWinPos - distLen] & 0xff;
				decodedBuffer[outWinPos++] = (byte) prevByte;
			} while (--i > 0 && outWinPos < outputSize);
		}
		return 0;
	}

	// Splits off the 13-byte header and decodes the rest
	private static void initLzmaStream(byte src[]) {
		byte hdr[] = new byte[13];
		byte in[] = new byte[src.length - hdr.length];
		System.arraycopy(src, 0, hdr, 0, 13);
		System.arraycopy(src, 13, in, 0, in.length);
		initLzmaDecoder(hdr, in);
		probabilities = null;
		System.gc();
	}

	/**
	 * Exceptions are swallowed, so decodedBuffer may be only partly filled.
	 */
	private static void initLzmaDecoder(byte props[], byte input[]) {
		try {
			int propValues[] = new int[13];
			for (int i = 0; i < 5; i++) {
				propValues[i] = props[i] & 0xff;
			}

			int outputSize = 0;
			for (int j = 0; j < 4; j++) {
				outputSize += (props[j + 5] & 0xff) << j * 8;
			}

			int i = propValues[0];
			int posStateBits = 0;
			// The property byte is pb * 45 + lp * 9 + lc; example 93 gives pb 2, lp 0, lc 3.
			while  (i >= 45) {
				posStateBits++;
				i -= 45;
			}
			int literalPosBits = 0;
			while  (i >= 9) {
				literalPosBits++;
				i -= 9;
			}
			int literalContextBits = i;
			// Same formula as in decompressLzma, so its size check passes.
			int probCountLimit = 2 * (1846 + (768 << literalContextBits + literalPosBits));
			decodedBuffer = new byte[outputSize];
			probabilities = new short[probCountLimit / 2];
			decompressLzma(
							probCountLimit,
							literalContextBits,
							literalPosBits,
							posStateBits,
							input,
							input.length,
							outputSize
			);
			System.gc();
		} catch (Exception exception) { }
	}

	/**
	 * Zeroes every byte from 17 on except saveData[64], then fills the defaults. Shorts from
	 * segment 0 of /Team.bin are truncated to bytes. Seven come from offsets 4..16; then each of
	 * the four team records skips one short and reads 8 columns (10 for the last team), and byte
	 * 10 holds the team index.
	 */
	private static void initSaveDefaults() {
		byte pad = saveData[64];
		for (int i = 17; i < saveData.length; i++) {
			saveData[i] = 0;
		}
		saveData[64] = pad;
		saveData[66] = 1;
		saveData[74] = 52;
		byte teamData[] = readSegment(openStream("/Team.bin"), 0);
		int j = 2;
		for (int k = 0; k < 7; k++) {
			saveData[75 + k] = (byte) readSignedShortAt(teamData, j += 2);
		}
		j = 16;
		for (int l = 0; l < 4; l++) {
			j += 2;
			for (int col = 0; col < 10; col++) {
				if (l >= 3 || col < 8) {
					saveData[82 + l * 13 + col] = (byte) readSignedShortAt(teamData, j += 2);
				}
			}
			saveData[82 + l * 13 + 10] = (byte) l;
		}
		// Byte 94 is the low byte of team 0's points short at 93..94, giving it 10 points.
		saveData[94] = 10;
		nameChars = new char[6];
		playerName = new String(nameChars);
		digitBuffer = new char[8];
		names[0] = new String(digitBuffer);
		names[1] = new String(digitBuffer);
		names[2] = new String(digitBuffer);
		names[3] = new String(digitBuffer);
		currentSlot = 0;
	}

	/**
	 * Adds topSlot to the points short at bytes 11..12 of each team in range, capped so points
	 * plus the four slotOrder stats stay at most 400. Example: stats 350, points 40, add 20 gives
	 * 60, and 410 is over, so 50 is stored. When saveData[20] exceeds 8 the range ends at 0, so
	 * only team 0 can change.
	 */
	private static void updateTeamScores(int topSlot, int bottomSlot) {
		int startSlot = bottomSlot;
		int endSlot;
		if (bottomSlot == -1) {
			startSlot = 0;
			endSlot = saveData[20] <= 8 ? 3 : 0;
		} else {
			endSlot = saveData[20] <= 8 ? bottomSlot : 0;
		}
		for (int i = startSlot; i <= endSlot; i++) {
			int total = readUnsignedShortAt(saveData, 82 + (i + 1) * 13 - 2) + topSlot;
			int stats = 0;
			for (int j = 0; j < 4; j++) {
				stats += saveData[82 + i * 13 + slotOrder[i][j]];
			}
			if (total + stats > 400) {
				total = 400 - stats;
			}
			writeShortAt(saveData, 82 + (i + 1) * 13 - 2, total);
		}
	}

	/**
	 * With -1, allocates a new levelData2 and copies bytes 3..12 of all four team records into it;
	 * otherwise copies back teams 0 through slotIndex, not only slotIndex.
	 */
	private static void saveOrRestoreStats(int slotIndex) {
		int endSlot = slotIndex;
		if (slotIndex == -1) {
			levelData2 = new byte[4][13];
			endSlot = 3;
		}
		for (int statIndex = 0; statIndex <= endSlot; statIndex++) {
			for (int capSlot = 3; capSlot < 13; capSlot++) {
				if (slotIndex == -1) {
					levelData2[statIndex][capSlot] = saveData[82 + statIndex * 13 + capSlot];
				} else {
					saveData[82 + statIndex * 13 + capSlot] = levelData2[statIndex][capSlot];
				}
			}
		}
		cursorIndex = 0;
	}

	/**
	 * Copies the current team's record, then spends its points short one point at a time: a random
	 * start rotates through the four slotOrder stats to the first below 100. Spending stops early
	 * when all four reach 100, and the remainder is written back. Only levelData2 changes here.
	 */
	private static void distributeStatPoints() {
		for (int i = 3; i < 13; i++) {
			levelData2[currentSlot][i] = saveData[82 + currentSlot * 13 + i];
		}
		int affixSeed;
		if ((affixSeed = readUnsignedShortAt(levelData2[currentSlot], 11)) > 0) {
			while  (affixSeed > 0) {
				int keyShift = RandomUtil.nextInt(0, 4);
				int i;
				for (i = 0; i < 4; i++) {
					int slot = (keyShift + i) % 4;
					if (levelData2[currentSlot][slotOrder[currentSlot][slot]] < 100) {
						levelData2[currentSlot][slotOrder[currentSlot][slot]]++;
						affixSeed--;
						break;
					}
				}
				if (i == 4) {
					break;
				}
			}
			writeShortAt(levelData2[currentSlot], 11, affixSeed);
			saveDirty = true;
		}
	}

	/**
	 * Opens or creates store "SFB"; an empty store is seeded with defaults as its first record.
	 * The enumeration was taken before that add and is not kept updated, so right after seeding
	 * both the write and the read are skipped and saveData keeps the defaults.
	 */
	private static void loadSaveRecord(boolean saveChanges) {
		try {
			recordStore = RecordStore.openRecordStore("SFB", true);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			if (!recordEnum.hasNextElement()) {
				initSaveDefaults();
				saveData[6] = 1;
				saveData[3] = -1;
				saveData[0] = 0;
				saveData[7] = 1;
				saveData[1] = 1;
				saveData[2] = 1;
				recordStore.addRecord(saveData, 0, saveData.length);
			}
			if (saveChanges) {
				if (recordEnum.hasNextElement()) {
					int recordIndex = recordEnum.nextRecordId();
					recordStore.setRecord(recordIndex, saveData, 0, saveData.length);
				}
			} else {
				int i=0;
				if (recordEnum.hasNextElement()) {
					int recordIndex = recordEnum.nextRecordId();
					recordStore.getRecord(recordIndex, saveData, 0);
				}
				// Names are read as chars up to the first zero byte. digitBuffer is reused, but
				// each String takes only the first i chars.
				for (i = 0; i < 6; i++) {
					if (saveData[21 + i] == 0) {
						break;
					}
					nameChars[i] = (char) saveData[21 + i];
				}
				playerName = new String(nameChars, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[28 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[28 + i];
				}
				names[0] = new String(digitBuffer, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[37 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[37 + i];
				}
				names[1] = new String(digitBuffer, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[46 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[46 + i];
				}
				names[2] = new String(digitBuffer, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[55 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[55 + i];
				}
				names[3] = new String(digitBuffer, 0, i);
			}
			recordStore.closeRecordStore();
			recordEnum.destroy();
			recordEnum = null;
			recordStore = null;
		} catch (Exception exception) { }
	}

	/**
	 * True exactly when the two values differ, an exclusive or.
	 */
	public static boolean differs(boolean first, boolean second) {
		if (!first && second) {
			return true;
		}
		if ( (first ) & (!second)) {
			return true;
		}
		return false;
	}
}
