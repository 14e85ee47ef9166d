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
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    static int counter;
    static String[] strings;
    public static GloftSTFO midlet;
    public static boolean paused;
    public static int frameCount;
    static int fontHeight;
    public static int drawMode;
    public static Sprite[] sprites;

    /**
     * Screen number; besides setScreen calls, some handlers write 5 or 17 here directly to switch
     * screens without going through setScreen.
     */
    public static int screenState = 0;
    static int levelIndex2;
    static int pendingAction;
    public static int loadedLevel = -1;

    /**
     * Zero while the banner waits for input; confirming sets it to 1, and it then counts up once
     * per frame until the action fires.
     */
    static int introStep;

    public static int difficulty2;

    public static int scrollX;
    public static int mapTop;
    public static int pressedKeys;
    public static int keyReleased;
    public static int hitCount;

    public static int keyMask;
    public static long startTime;
    public static long frameTime;
    public static int bonusPoints;

    public static int prayTarget;

    public static Graphics graphics;
    public static Display display = null;
    public static boolean debugFlag = false;
    static int fadeTimer;

    public static boolean busyFlag = false;

    static int cameraX;
    static int cameraY;
    static int cameraOffsetX;
    static int cameraOffsetY;

    static String pendingText = null;
    static boolean cancelled;

    public static int levelRow;
    public static int levelCol;
    public static int levelIndex;

    public static Random random = new Random();

    public static final int[] characterMask = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};

    static RandomUtil[] bullets;

    static int resultRank;

    /**
     * Sprite frame bases for option-list icons: category 3 entries use frames maxRows+i, category
     * 4 entries use altImageBase+i, and the fourth entry of either uses frame rowImageExtra.
     */
    public static int maxRows = 4;
    public static int rowImageExtra = 10;
    public static int altImageBase = 7;

    static int bonusCount;

    /**
     * Set when a screen must repaint its static parts; the screen that paints them clears it.
     */
    public static boolean redraw = true;
    public static boolean cursorMoved;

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

    static int selectedItem;
    static int currentCard;
    static boolean soundOn = false;

    static Image[] images;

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
    /**
     * Indexed by saveData[7]: indices 0..3 become gameStartTime, while 4..7 set maxHits to 3, 5,
     * 10 or 15.
     */
    public static final int[] difficultyTimes = { 180000, 300000, 420000, 600000, 3, 5, 10, 15 };

    static byte[] saveData;
    public static byte[][] levelData2;

    public static boolean compactMode;
    public static boolean editMode = false;
    public static int countdown;
    static int textWidth;
    /**
     * Only columnCounts[0] and columnCounts[2] are read here, as vertical offsets and row-height
     * terms for text layout.
     */
    public static final int[] columnCounts = {14, 11, 11};

    public static boolean compact = false;
    public static int cursor;
    static int cursorHeight;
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
}
