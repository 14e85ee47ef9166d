/*
 * Draws and runs several menu screens of a MIDP game canvas: a pause dialog over the game map, a
 * two-row start menu, a reset confirmation, a difficulty list, a match-setup screen and a set of
 * pages whose content comes from application-descriptor properties. Each update method first
 * paints its screen with shared static drawing helpers, then polls isPressed with key masks and
 * moves on through changeScreen or by setting gameState. All state lives in static fields shared
 * across screens, chiefly cursorPos, credits, hudCounterA, hoverRow, loadStep, introPhase and the
 * saveData byte array, whose slots are written back with loadOrSaveRecord(true). loadAppProperties
 * must run before checkPropertyStatus, and checkPropertyStatus before the property pages are
 * shown.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
    public static GloftSTFO midlet;
    public static int gameState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean paused = false;
    /**
     * Set together with pendingUrl by storeEnteredValue, for other code to act on.
     */
    public static boolean urlRequested = false;
    public static long startTime;
    public static long frameCounter3;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKeyCode;
    public static int keyRepeatCount;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int messageTimer;
    public static int tickCount;
    public static Random random = new Random();
    /**
     * Slots 9, 18, 22 and 29 are used here; 22 and 29 are loaded on first use and freed again with
     * releaseSprite.
     */
    public static Sprite2[] sprites;
    /**
     * layoutMode and colIndex are copied from the Unit.levelFrames row of levelIndex and choose
     * the level preview frame.
     */
    public static int layoutMode;
    public static int colIndex;
    /**
     * Wraps through 0..9 on the match-setup screen.
     */
    public static int levelIndex;
    static String pendingUrl = null;
    static int subState;
    static int cameraX;
    static int cameraY;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static Actor[] actors;
    /**
     * Picks the message and the confirm and back actions of the pause dialog (values 0 to 3).
     */
    static int introPhase;
    /**
     * Zero means no load is pending; any other value shows the loading box and counts up one per
     * frame.
     */
    static int loadStep;
    static int leftChoice;
    static int rightChoice;
    static int activePane;
    static int detailPage;
    /**
     * Set when property strings[587] equals "1"; switches page 6 from the sprite layout to a
     * full-screen image.
     */
    static boolean crouchMinPowerMeter = false;
    /**
     * Image of the current property page; set to null on every page change so the next draw loads
     * the new one.
     */
    static Image logoImage = null;
    /**
     * True when more than one property page is available, which enables left/right paging and the
     * side arrows.
     */
    static boolean dirty;
    static int lastDirection = 0;
    /**
     * Index of the current property page, 0 to 6.
     */
    static int hudCounterA = 0;
    /**
     * Selected row on pages 3 and 4, 0 to 3.
     */
    static int hoverRow = 0;
    /**
     * enabledCount and animPhase count the usable slots of pages 3 and 4; moveSelection skips a
     * page whose count is zero.
     */
    static int enabledCount = 0;
    static int animPhase = 0;
    /**
     * True while the confirmation view of a property page is shown; a second confirm press then
     * stores the value.
     */
    static boolean confirmPending = false;
    /**
     * Used as the nine band colors of page 5's background; cardOffsets gives the colors for every
     * other page.
     */
    static final int[] levelThresholds = {4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707, 37792};
    static final int[] cardOffsets = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    /**
     * Base sprite frames for the row icons: iconFrameA for page 3, iconFrameC for page 4,
     * moreIconFrame for the fourth row.
     */
    public static int iconFrameA = 4;
    public static int moreIconFrame = 10;
    public static int iconFrameC = 7;
    static final int[][] shadeColors = {{-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
            {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}};
    static String[] strings;
    public static int cursorPos;
    public static boolean inGame;
    public static boolean redrawNeeded = true;
    static int headerY;
    static int smTextH;
    /**
     * Pixel buffer for the translucent strip in the pause dialog; set to null whenever the dialog
     * is left.
     */
    public static int[] cellList;
    public static long delayMillis;
    public static int difficulty;
    /**
     * Difficulty 0..3 copies one of the first four entries into delayMillis; 4..7 copies one of
     * the last four into limitMs.
     */
    public static final int[] durations = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int limitMs = 5;
    static int activeCell;
    static boolean gameOverShown;
    public static int dialogMode;
    public static final int[] fontHeights = {14, 11, 11};
    public static boolean textShadow = true;
    public static boolean centeredText = false;
    public static int pendingScreenId = -1;
    public static int savedLevel;
    /**
     * Settings bytes used here: 0 (team row), 7 (difficulty), 17, 18, 20 and 64 (preview lock).
     */
    static byte[] saveData;
    public static byte[][] coachStats;
    public static int credits;

    /**
     * With inGame false it draws a plain backdrop with strings[136]; otherwise it repaints the map
     * and world only when redrawNeeded is set and overlays a text strip chosen by introPhase.
     * While loadStep is nonzero a loading box replaces the text, and the queued action runs a few
     * frames later.
     */
    private static void updateMainMenu2() {
        if (!inGame) {
            drawBackdrop(false);
            drawWrappedText(strings[136], 88, 95, 16);
            drawSoftKeys(true, 73, 76);
        } else {
            if (redrawNeeded) {
                drawMapAt(cameraX + cameraOffsetX, cameraY + cameraOffsetY);
                drawWorld(false);
                if (loadStep == 0) {
                    ensureShadeBuffer(44);
                    // Draws a 176 by 44 strip at y 85 with scan length 176 and alpha blending, so
                    // cellList must hold at least 7744 ints.
                    graphics.drawRGB(cellList, 0, 176, 0, 85, 176, 44, true);
                    drawSoftKeys(true, 73, 76);
                }
            }
            // Default message 137 applies to introPhase 2; phases 0, 1 and 3 use 135, 136 and 221.
            int messageId = 137;
            if (introPhase == 0) {
                messageId = 135;
            } else if (introPhase == 1) {
                messageId = 136;
            } else if (introPhase == 3) {
                messageId = 221;
            }
            if (loadStep == 0) {
                drawWrappedText(strings[messageId], 88, 95, 16);
            }
        }
        if (loadStep != 0) {
            drawFrame(0, -1, 0, 100, 176, 32);
            drawWrappedText(strings[141], 88, 110, 17);
            // The post-increment delays the work: confirm sets loadStep to 1, the next frame moves
            // it to 2, and the frame after that matches 2 and runs initMenu, so the loading box is
            // painted on at least one frame before the load.
            if (loadStep++ == 2) {
                if (introPhase == 0) {
                    initMenu();
                    changeScreen(24, 0);
                } else if (introPhase == 2) {
                    inGame = false;
                    activeCell = -1;
                    // Marks in saveData[20] that this path has run; updateOptionsMenu3 then sends
                    // the first row to screen 76 instead of 79.
                    saveData[20] = 1;
                    randomizeSpawns();
                    initMenu();
                    changeScreen(76, 0);
                }
            }
        }
        // Confirm: phases 0 and 2 start the delayed load, phase 1 clears running, and phase 3
        // returns to play with gameState 5.
        if (isPressed(2105360)) {
            if (introPhase == 0) {
                loadStep = 1;
                redrawNeeded = true;
                // The loading box is drawn at once so the confirm frame already shows it.
                drawFrame(0, -1, 0, 100, 176, 32);
                drawWrappedText(strings[141], 88, 110, 17);
            } else if (introPhase == 1) {
                running = false;
            } else if (introPhase == 2) {
                loadStep = 1;
                redrawNeeded = true;
            } else {
                gameState = 5;
                inGame = false;
                cellList = null;
            }
            // Every confirm path drops the strip buffer before returning.
            cellList = null;
            return;
        }
        // Back: outside the game it goes to screen 24; phase 2 resumes play and runs any queued
        // screen id; phase 3 resumes, resets actor 1's animation and shows dialog mode 2; phases 0
        // and 1 open screen 40.
        if (isPressed(1048576)) {
            if (!inGame) {
                changeScreen(24, 0);
                return;
            }
            if (introPhase == 2) {
                gameState = 5;
                inGame = false;
                cellList = null;
                // A pending screen id is consumed once and reset to -1.
                if (pendingScreenId >= 0) {
                    queueMenuAction(pendingScreenId);
                    pendingScreenId = -1;
                    return;
                }
                return;
            }
            if (introPhase == 3) {
                gameState = 5;
                inGame = false;
                cellList = null;
                actors[1].setAnimation(0, actors[1].animationId);
                dialogMode = 2;
                gameOverShown = true;
                return;
            }
            changeScreen(40, 0);
            redrawNeeded = true;
        }
    }

    /**
     * Two-row menu. Row 1 and cursor movement work only when saveData[17] is nonzero.
     */
    private static void updateOptionsMenu3() {
        drawBackdrop(false);
        drawListItems(0);
        if (isPressed(2105360)) {
            // Row 0 goes to screen 79 on a fresh save (saveData[20] zero) and to 76 otherwise.
            if (cursorPos == 1 && saveData[17] != 0) {
                changeScreen(49, 0);
            } else if (cursorPos == 0) {
                if (saveData[20] == 0) {
                    changeScreen(79, 0);
                } else {
                    changeScreen(76, 0);
                }
            } else {
                // Reached when cursorPos is 1 but saveData[17] is zero: save data is reset,
                // written back and copied into coachStats, as on the confirm screen.
                changeScreen(51, 1);
                initSaveData();
                loadOrSaveRecord(true);
                copyCoachStats(-1);
            }
        }
        if (isPressed(1048576)) {
            changeScreen(24, 0);
        }
        if (isPressed(1025) && saveData[17] != 0) {
            // Adding the row count before the modulo keeps the result nonnegative: from 0 it gives
            // (0 + 1) % 2 = 1.
            cursorPos = (cursorPos + 2 - 1) % 2;
        }
        if (isPressed(65538) && saveData[17] != 0) {
            cursorPos = (cursorPos + 1) % 2;
        }
    }

    /**
     * Confirm resets the save data, stores it and refreshes coachStats before opening screen 51;
     * back returns to screen 46.
     */
    private static void updateConfirmScreen() {
        drawBackdrop(false);
        drawWrappedText(strings[102], 88, 99, -1342177008);
        drawSoftKeys(true, 73, 76);
        if (isPressed(2105360)) {
            initSaveData();
            loadOrSaveRecord(true);
            copyCoachStats(-1);
            changeScreen(51, 1);
        } else if (isPressed(1048576)) {
            changeScreen(46, 0);
        }
    }

    /**
     * Lists three options from strings[55..57] at y 70, 90 and 110, marking the selected one with
     * text flags 513 and sprite 18 at x 35.
     */
    private static void updateDifficultyMenu() {
        drawBackdrop(false);
        drawSoftKeys(true, 74, 75);
        drawWrappedText(strings[203], 88, 50, 16);
        for (int row = 0; row < 3; row++) {
            int textFlags = 0;
            if (cursorPos == row) {
                textFlags = 513;
            }
            drawWrappedText(strings[55 + row], 50, 50 + (row + 1) * 20, textFlags);
            if (cursorPos == row) {
                drawAnimatedSprite(18, 0, frameCounter3, 35, 50 + (row + 1) * 20, 0, -1);
            }
        }
        if (isPressed(2105360)) {
            // The choice is written into saveData[18] and saved in the same frame.
            saveData[18] = (byte) cursorPos;
            changeScreen(52, 0);
            loadOrSaveRecord(true);
        }
        if (isPressed(1048576)) {
            changeScreen(24, 0);
        }
        if (isPressed(1025)) {
            // Wraps upward: from row 0, (0 + 3 - 1) % 3 = 2.
            cursorPos = (cursorPos + 3 - 1) % 3;
        }
        if (isPressed(65538)) {
            cursorPos = (cursorPos + 1) % 3;
        }
    }

    /**
     * Match setup with three rows chosen by credits: 0 edits saveData[7] (eight values, labels
     * strings[58..65]), 1 edits saveData[0] (three values, labels strings[55..57]) and 2 picks
     * levelIndex. The selected row's label gets text flag 1 added.
     */
    private static void updateLevelSelect() {
        int leftKey = 74;
        headerY = 82;
        drawBackdrop(false);
        // The level preview sprite is loaded on first entry; drawing starts on the next frame.
        if (sprites[22] == null) {
            drawStringById(141);
            sprites[22] = new Sprite2(loadImage(openResource(strings[32]), 0), 0);
            sprites[22].defineFrame(0, 0, -1, -1, false);
            sprites[22].defineFrame(1, 0, 0, -1, false);
            sprites[22].defineFrame(2, 0, 0, -1, false);
            sprites[22].defineFrame(3, 1, 1, -1, false);
            sprites[22].defineFrame(4, 1, 1, -1, false);
            sprites[22].defineFrame(5, 2, 2, -1, false);
            sprites[22].defineFrame(6, 2, 2, -1, true);
            // Clearing input and returning makes the loading frame ignore any key still held from
            // the previous screen.
            clearInput();
            subState = 1;
            return;
        }
        if (credits == 2) {
            drawFrame(0, -1, 0, 120, 176, 68);
        } else {
            drawFrame(0, -1, 43, 141, 91, 43);
            // Cursor sprite and arrow follow the selected row at y 40 + credits * 40, e.g. 80 for
            // row 1.
            drawAnimatedSprite(18, 0, frameCounter3, 10, 40 + (credits * 40), 0, -1);
            sprites[9].paintFrame(graphics, 2, 152, 40 + (credits * 40) + fontHeights[0] + 3, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[165], 25, 40, 0);
        drawWrappedText(strings[94], 25, 80, 0);
        drawWrappedText(strings[58 + saveData[7]], 150, 40 + fontHeights[0] + 3, 32 + (credits == 0 ? 1 : 0));
        if (credits == 0) {
            sprites[9].paintFrame(graphics, 1, 150 - smTextH - 3, 40 + (credits * 40) + fontHeights[0] + 3, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[55 + saveData[0]], 150, 80 + fontHeights[0] + 3, 32 + (credits == 1 ? 1 : 0));
        if (credits == 1) {
            sprites[9].paintFrame(graphics, 1, 150 - smTextH - 3, 40 + (credits * 40) + fontHeights[0] + 3, 0, 0, 0, 0, -1);
        }
        // The level label is strings[317] plus "|1" when the level row is selected or "|0"
        // otherwise, followed by strings[318 + levelIndex].
        StringBuffer stringBufferAppend = new StringBuffer().append(strings[317]).append(credits == 2 ? "|1" : "|0");
        drawWrappedText(stringBufferAppend.append(strings[318 + levelIndex]).toString(), 88, 125, 16);
        // Preview frame argument is 0 when colIndex is 0, otherwise layoutMode * 2 + colIndex;
        // layoutMode 1 with colIndex 2 gives 4.
        sprites[22].paintFrame(graphics, layoutMode, 88, 144, 0, 0, 0, colIndex == 0 ? 0 : (layoutMode * 2) + colIndex, -1);

        if (credits == 2) {
            sprites[9].paintFrame(graphics, 1, 38, 158, 0, 0, 0, 0, -1);
            sprites[9].paintFrame(graphics, 2, 138, 158, 0, 0, 0, 0, -1);
        }
        if (colIndex == 1) {
            // Locks a colIndex 1 level while saveData[64] is below 11 and it is 0, or below 6 with
            // layoutMode under 2, or layoutMode is 0. With saveData[64] = 7 it locks only
            // layoutMode 0.
            if (saveData[64] < 11 && (saveData[64] == 0 || ((saveData[64] < 6 && layoutMode < 2) || (saveData[64] < 11 && layoutMode == 0)))) {
                drawAnimatedSprite(9, 3, 0L, 88, 144, 0, -1);
                drawWrappedText(strings[139], 88, 158, 18);
                // A locked level hides the left soft key, which also blocks the start branch
                // below.
                leftKey = -1;
            }
        }
        // The extra start mask counts only on the level row; on the other rows it moves the cursor
        // down instead.
        if (leftKey != -1 && (isPressed(2097152) || (isPressed(8208) && credits == 2))) {
            difficulty = saveData[7];
            if (difficulty <= 3) {
                delayMillis = durations[difficulty];
            } else {
                limitMs = durations[difficulty];
            }
            changeScreen(91, 0);
            // Team choice and settings are copied out and saved before the match screen runs.
            savedLevel = saveData[0];
            loadOrSaveRecord(true);
        } else if (isPressed(8208)) {
            if (credits < 2) {
                credits++;
            }
        } else if (isPressed(1048576)) {
            releaseSprite(22);
            gameState = 17;
            activePane = 0;
            // Going back steps both choices down by one, wrapping 0 to 50, and shows detail page 1
            // once rightChoice is 40 or more.
            rightChoice = rightChoice == 0 ? 50 : rightChoice - 1;
            leftChoice = leftChoice == 0 ? 50 : leftChoice - 1;
            detailPage = rightChoice >= 40 ? 1 : 0;
        } else if (isPressed(1025)) {
            credits = (credits + 3 - 1) % 3;
        } else if (isPressed(65538)) {
            credits = (credits + 1) % 3;
        } else if (isPressed(4100)) {
            if (credits == 2) {
                // Adding 10 before the modulo wraps level 0 to 9.
                levelIndex = (levelIndex + 10 - 1) % 10;
                layoutMode = Unit.levelFrames[levelIndex][0];
                colIndex = Unit.levelFrames[levelIndex][1];
            } else if (credits == 0) {
                saveData[7] = (byte) ((saveData[7] + 8 - 1) % 8);
            } else if (credits == 1) {
                saveData[0] = (byte) ((saveData[0] + 3 - 1) % 3);
            }
        } else if (isPressed(16392)) {
            if (credits == 2) {
                levelIndex = (levelIndex + 1) % 10;
                layoutMode = Unit.levelFrames[levelIndex][0];
                colIndex = Unit.levelFrames[levelIndex][1];
            } else if (credits == 0) {
                saveData[7] = (byte) ((saveData[7] + 1) % 8);
            } else if (credits == 1) {
                saveData[0] = (byte) ((saveData[0] + 1) % 3);
            }
        }
        // Soft keys are drawn last so a lock set above this frame is reflected.
        drawSoftKeys(true, leftKey, 75);
    }

    // Replaces the property keys stored in strings[583..596] by their values from the application descriptor.
    private static void loadAppProperties() {
        // Cleared here so that only checkPropertyStatus can turn it on again.
        crouchMinPowerMeter = false;
        // MIDlet.getAppProperty returns null for keys the descriptor lacks. The key names are
        // overwritten, so a second call would look up values as keys.
        for (int i = 583; i <= 596; i++) {
            strings[i] = ((MIDlet) midlet).getAppProperty(strings[i]);
        }
    }

    /**
     * Counts available property pages: one each for pages 0 to 2, 5 and 6 when not deleted, plus
     * one for page 3 and one for page 4 when any of their four slots is usable. Also fills
     * enabledCount and animPhase. Sets dirty when the total exceeds one and returns false only
     * when it is zero. With page 0 and two page-3 slots available, the total is 2 and dirty is
     * true.
     */
    private static boolean checkPropertyStatus() {
        int groupCount = 0;
        if (strings[587] != null && strings[587].compareTo("1") == 0) {
            crouchMinPowerMeter = true;
        }
        enabledCount = 0;
        animPhase = 0;
        for (int slot = 0; slot <= 3; slot++) {
            if (!isPropertyDeleted(3, slot)) {
                enabledCount++;
            }
            if (!isPropertyDeleted(4, slot)) {
                animPhase++;
            }
        }
        if (enabledCount > 0) {
            groupCount = 0 + 1;
        }
        if (animPhase > 0) {
            groupCount++;
        }
        int singleCount = 0;
        for (int page = 0; page < 3; page++) {
            if (!isPropertyDeleted(page, 0)) {
                singleCount++;
            }
        }
        int total = groupCount + singleCount;
        if (!isPropertyDeleted(5, 0)) {
            total++;
        }
        if (!isPropertyDeleted(6, 0)) {
            total++;
        }
        dirty = total > 1;
        if (total == 0) {
            return false;
        }
        return true;
    }

    // Maps a page and slot to its property index; values too short to be links (other than "DEL") are discarded.
    private static String getPropertyValue(int propertyId, int sub) {
        // Page 3 slot 2 maps to 591, page 4 slot 0 to 593, page 1 to 584, page 5 to 588 and page 6
        // to 586.
        if (propertyId == 3) {
            propertyId = 589 + sub;
        } else if (propertyId == 4) {
            propertyId = 593 + sub;
        } else if (propertyId < 3) {
            propertyId += 583;
        } else if (propertyId == 5) {
            propertyId = 588;
        } else if (propertyId == 6) {
            propertyId = 586;
        }
        // The clearing is written back into strings, so the value stays null on later calls.
        if (strings[propertyId] != null && strings[propertyId].length() < 6 && strings[propertyId].compareTo("DEL") != 0) {
            strings[propertyId] = null;
        }
        return strings[propertyId];
    }

    /**
     * For pages 3, 4 and 5 a slot counts as deleted when its value is null or "DEL"; for pages 0
     * to 2 and 6 only "DEL" counts, so a missing property leaves those pages available.
     */
    private static boolean isPropertyDeleted(int propertyId, int sub) {
        boolean deleted = false;
        String propertyValue = getPropertyValue(propertyId, sub);
        if (propertyValue != null) {
            deleted = propertyValue.compareTo("DEL") == 0;
        }
        if ((propertyId >= 3 && propertyId != 6) ? !(propertyValue == null || deleted) : !deleted) {
            return false;
        }
        return true;
    }

    /**
     * True only for a non-null value other than "DEL" and "no"; decides whether the confirm soft
     * key shows and acts.
     */
    private static boolean hasPropertyValue(int propertyId, int sub) {
        String propertyValue;
        if ((propertyValue = getPropertyValue(propertyId, sub)) != null && propertyValue.compareTo("DEL") != 0 && propertyValue.compareTo("no") != 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles at most one action per frame, in the priority order below; paging is locked while a
     * confirmation is open.
     */
    private static void updateCursorInput() {
        if (isPressed(4100) && dirty && !confirmPending) {
            lastDirection = -1;
            moveSelection(lastDirection);
            return;
        }
        if (isPressed(16392) && dirty && !confirmPending) {
            lastDirection = 1;
            moveSelection(lastDirection);
            return;
        }
        if (isPressed(2105360)) {
            boolean zHasPropertyValue = false;
            // Pages 3 and 4 act on the highlighted row; every other page uses slot 0.
            if (hudCounterA >= 3 && hudCounterA != 5 && hudCounterA != 6) {
                zHasPropertyValue = hasPropertyValue(hudCounterA, hoverRow);
            } else {
                zHasPropertyValue = hasPropertyValue(hudCounterA, 0);
            }
            if (zHasPropertyValue) {
                // The first confirm press opens the confirmation view and the second stores the
                // value.
                if (!confirmPending) {
                    confirmPending = true;
                } else {
                    storeEnteredValue();
                }
            }
            clearInput();
            return;
        }
        if (isPressed(1025) && (hudCounterA == 3 || hudCounterA == 4)) {
            moveSubSelection(-1);
            return;
        }
        if (isPressed(65538) && (hudCounterA == 3 || hudCounterA == 4)) {
            moveSubSelection(1);
            return;
        }
        if (isPressed(1048576)) {
            // Back closes an open confirmation first; otherwise it leaves the pages for screen 24
            // and queues menu action 0.
            if (!confirmPending) {
                resetSelection();
                changeScreen(24, 0);
                queueMenuAction(0);
            } else {
                confirmPending = false;
            }
            clearInput();
        }
    }

    /**
     * Frees the page sprite and image and returns to page 0, so the next visit reloads both.
     */
    private static void resetSelection() {
        releaseSprite(29);
        hudCounterA = 0;
        logoImage = null;
    }

    private static void storeEnteredValue() {
        try {
            // Hands the selected page's value to pendingUrl, with the flag that marks it as
            // waiting.
            pendingUrl = getPropertyValue(hudCounterA, hoverRow);
            urlRequested = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the page by step modulo 7 until it lands on an available page; adding 7 keeps a step
     * of -1 from page 0 at 6. At least one page must be available, otherwise the loop never ends;
     * with a single available page it comes back to the same page.
     */
    private static void moveSelection(int step) {
        do {
            hudCounterA = (7 + hudCounterA + step) % 7;
            logoImage = null;
        } while (hudCounterA < 0 || hudCounterA >= 7 || ((hudCounterA < 3 && isPropertyDeleted(hudCounterA, 0)) || ((hudCounterA == 3 && enabledCount == 0) || ((hudCounterA == 4 && animPhase == 0) || ((hudCounterA == 5 && isPropertyDeleted(hudCounterA, 0)) || (hudCounterA == 6 && isPropertyDeleted(hudCounterA, 0)))))));
        lastDirection = 0;
        if (hudCounterA == 3 || hudCounterA == 4) {
            // Starting from -1, moveSubSelection(1) tries row (4 - 1 + 1) % 4 = 0 first and so
            // lands on the first usable row.
            hoverRow = -1;
            moveSubSelection(1);
        } else {
            if (hudCounterA != 5) {
                // Pages other than 5 get their background and loading text painted at once, before
                // their image loads.
                drawBackgroundBands();
                drawStringById(141);
            }
        }
    }

    /**
     * Wraps over rows 0 to 3, skipping deleted slots. Callers only enter pages 3 and 4 when they
     * have a usable slot, so the loop ends.
     */
    private static void moveSubSelection(int step) {
        do {
            hoverRow = (4 + hoverRow + step) % 4;
        } while (hoverRow < 0 || hoverRow > 3 || isPropertyDeleted(hudCounterA, hoverRow));
    }

    /**
     * Paints 18 bands 12 pixels tall with a mirrored nine-color palette: band 9 reuses color 8 and
     * band 17 reuses color 0. The last band starts at y 204 and is stretched to 16 pixels to reach
     * the bottom at 220.
     */
    private static void drawBackgroundBands() {
        setClipRect(graphics, 0, 0, 176, 220);
        int[] colors = hudCounterA == 5 ? levelThresholds : cardOffsets;
        int bandY = 0;
        for (int band = 0; band < 18; band++) {
            graphics.setColor(colors[band < 9 ? band : (18 - 1) - band]);
            if (band < 17) {
                fillRectAt(0, bandY, 176, 12);
            } else {
                fillRectAt(0, bandY, 176, 220 - bandY);
            }
            bandY += 12;
        }
    }

    /**
     * Draws the current property page, a header, side arrows when dirty and soft keys, then
     * handles input. The sprite sheet loads on first entry without skipping the frame.
     */
    private static void drawSelectionScreen() {
        drawBackgroundBands();
        if (sprites[29] == null) {
            drawStringById(141);
            sprites[29] = new Sprite2(loadImage(openResource("/IGP.bin"), 0), 0);
            sprites[29].defineFrame(0, 0, -1, -1, true);
            clearInput();
        }
        // While confirming, only the header frame, the prompt and the two soft keys are shown.
        if (confirmPending) {
            sprites[29].paintFrame(graphics, 2, 88, 0, 0, 0, 0, 0, -1);
            drawWrappedText(strings[136], 88, 110 - fontHeights[0], -1677721327);
            drawSoftKeys(true, 73, 76);
        } else {
            if (hudCounterA < 3) {
                // A true result means the image was loaded this frame; input is dropped and the
                // rest of the frame is skipped.
                if (drawLevelImage()) {
                    clearInput();
                    return;
                }
            } else if (hudCounterA == 3 || hudCounterA == 4) {
                drawOptionList();
            } else if (hudCounterA == 5) {
                sprites[29].paintFrame(graphics, 3, 88, 0, 0, 0, 0, 0, -1);
                // Shift binds looser than subtraction: (220 - 14 * 2) >> 1 = 96 with a 14-pixel
                // font.
                int textY = 220 - fontHeights[0] * 2 >> 1;
                drawWrappedText(strings[606], 88, textY, -2013265647);
                textShadow = false;
                drawWrappedText(strings[612], 88, 180, 8208);
                textShadow = true;
                // frameCounter3 % 10 < 5 blinks the red box and text five frames on, five off. The
                // box width is smTextH plus 10, centred on x 88.
                if (hasPropertyValue(hudCounterA, 0) && frameCounter3 % 10L < 5L) {
                    drawFrame(16711680, -1, ((176 - smTextH) / 2) - 5, 175, smTextH + 10, 17);
                    drawWrappedText(strings[612], 88, 180, 8208);
                }
            } else if (hudCounterA == 6) {
                if (crouchMinPowerMeter) {
                    // The image is loaded on its own frame, which returns early after showing the
                    // loading text.
                    if (logoImage == null) {
                        try {
                            drawStringById(141);
                            logoImage = Image.createImage("/orange.png");
                            return;
                        } catch (Exception e) {
                        }
                    }
                    drawFrame(0, -1, 0, 0, 176, 220);
                    drawImageAt(logoImage, (176 - logoImage.getWidth()) / 2, (220 - logoImage.getHeight()) / 2);
                    textShadow = false;
                    drawWrappedText(strings[612], 88, 180, 8208);
                    textShadow = true;
                    if (hasPropertyValue(hudCounterA, 0) && frameCounter3 % 10L < 5L) {
                        drawFrame(16711680, -1, ((176 - smTextH) / 2) - 5, 126, smTextH + 10, 17);
                        drawWrappedText(strings[612], 88, 131, 8208);
                    }
                } else {
                    sprites[29].paintFrame(graphics, 2, 88, 0, 0, 0, 0, 0, -1);
                    drawWrappedText(strings[613], 88, sprites[29].getFrameHeight(2) + 8, 18);
                    // Four lines of text are centred here: (220 - 56) >> 1 = 82.
                    int textY = 220 - fontHeights[0] * 4 >> 1;
                    drawWrappedText(strings[607], 88, textY, -2013265647);
                    textShadow = false;
                    drawWrappedText(strings[612], 88, 180, 8208);
                    textShadow = true;
                    if (hasPropertyValue(hudCounterA, 0) && frameCounter3 % 10L < 5L) {
                        drawFrame(16711680, -1, ((176 - smTextH) / 2) - 5, 175, smTextH + 10, 17);
                        drawWrappedText(strings[612], 88, 180, 8208);
                    }
                }
            }
            // Arrows at the left and right edges, y 110, signal that paging is possible.
            if (dirty) {
                sprites[29].paintFrame(graphics, 0, 0, 110, 0, 0, 0, 0, -1);
                sprites[29].paintFrame(graphics, 1, 176, 110, 0, 0, 0, 0, -1);
            }
            boolean zHasPropertyValue = false;
            // Same row choice as updateCursorInput, so the confirm key shows only when confirming
            // would act.
            if (hudCounterA >= 3 && hudCounterA != 5 && hudCounterA != 6) {
                zHasPropertyValue = hasPropertyValue(hudCounterA, hoverRow);
            } else {
                zHasPropertyValue = hasPropertyValue(hudCounterA, 0);
            }
            if (zHasPropertyValue) {
                drawSoftKeys(true, 79, 75);
            } else {
                drawSoftKeys(true, -1, 75);
            }
        }
        updateCursorInput();
    }

    // Returns true on the frame that loads the image, so the caller skips drawing until it is ready.
    private static boolean drawLevelImage() {
        // The resource name is built from the page, e.g. page 2 loads "/s2.png".
        if (logoImage == null) {
            try {
                drawStringById(141);
                logoImage = Image.createImage("/s" + hudCounterA + ".png");
                return true;
            } catch (Exception e) {
            }
        }
        drawImageAt(logoImage, (176 - logoImage.getWidth()) / 2, 0);
        // Caption strings[597 + page] is placed 10 pixels below the image.
        drawWrappedText(strings[597 + hudCounterA], 88, 0 + logoImage.getHeight() + 10, -1342168816);
        if (hasPropertyValue(hudCounterA, 0) && frameCounter3 % 10L < 5L) {
            textShadow = false;
            drawWrappedText(strings[614], 88, 110, 8208);
            textShadow = true;
            // Box height is 7 + fontHeights[2] + 10 = 28 with the listed heights.
            drawFrame(16711680, -1, (88 - (smTextH >> 1)) - 5, 97, smTextH + 10, 7 + fontHeights[2] + 10);
            drawWrappedText(strings[614], 88, 102, 8208);
        }
        return false;
    }

    /**
     * Lays out the usable rows of page 3 or 4 as a list under the header, with icon, label and a
     * red box on hoverRow. Page 3 uses enabledCount, iconFrameA and labels 600..602, 608 and 610;
     * page 4 uses animPhase, iconFrameC and 603..605, 609 and 611.
     */
    private static void drawOptionList() {
        int count = enabledCount;
        int iconBase = iconFrameA;
        int labelBase = 600;
        int moreLabel = 608;
        int titleId = 610;
        // Each row is two font lines plus 6: 14 * 2 + 6 = 34.
        int rowHeight = fontHeights[0] * 2 + 6;
        if (hudCounterA == 4) {
            count = animPhase;
            iconBase = iconFrameC;
            labelBase = 603;
            moreLabel = 609;
            titleId = 611;
        }
        sprites[29].paintFrame(graphics, 2, 88, 0, 0, 0, 0, 0, -1);
        drawWrappedText(strings[titleId], 88, sprites[29].getFrameHeight(2) + 8 + 0, 18);
        // Centres count rows below the header: with a 40-pixel header and 3 rows, (220 + 40 + 5) /
        // 2 - (3 * 34) / 2 = 132 - 51 = 81.
        int rowY = (220 + sprites[29].getFrameHeight(2) + 5) / 2 - (count * rowHeight >> 1) + 0;
        for (int slot = 0; slot < 3; slot++) {
            int textOffset = 0;
            // Rows without a usable value are skipped and take no space, so the rows below move
            // up.
            if (hasPropertyValue(hudCounterA, slot)) {
                sprites[29].paintFrame(graphics, iconBase + slot, 38, rowY, 0, 0, 0, 0, -1);
                textShadow = false;
                // Each label is drawn twice: first without shadow at rowY, then with shadow
                // lowered by half a font height unless centeredText is set.
                drawWrappedText(strings[labelBase + slot], 38, rowY + 0, 1 + (115 << 24) + 256);
                textShadow = true;
                if (!centeredText) {
                    textOffset = fontHeights[0] >> 1;
                }
                drawWrappedText(strings[labelBase + slot], 38, rowY + textOffset, 1 + (115 << 24) + 256);
                if (hoverRow == slot) {
                    drawFrame(-1, 16711680, 20, rowY - 3 - 0, 136, rowHeight - 0);
                }
                rowY += rowHeight;
            }
        }
        // Slot 3 is always placed last, with moreIconFrame and the page's "more" label.
        if (hasPropertyValue(hudCounterA, 3)) {
            int textOffset = 0;
            sprites[29].paintFrame(graphics, moreIconFrame, 38, rowY, 0, 0, 0, 0, -1);
            textShadow = false;
            drawWrappedText(strings[moreLabel], 38, rowY, 2 + (115 << 24) + 256);
            textShadow = true;
            if (!centeredText) {
                textOffset = fontHeights[0] >> 1;
            }
            drawWrappedText(strings[moreLabel], 38, rowY + textOffset, 2 + (115 << 24) + 256);
            if (hoverRow == 3) {
                drawFrame(-1, 16711680, 20, rowY - 3 - 0, 136, rowHeight - 0);
            }
        }
    }

    /**
     * Refreshes coachStats from the save data, then sums the value readBeUnsignedShort returns at
     * offset 11 of each of the four rows. Four 16-bit values total at most 262140, so the int
     * cannot overflow.
     */
    private static int countSavedEntries() {
        copyCoachStats(-1);
        int total = 0;
        for (int slot = 0; slot < 4; slot++) {
            total += readBeUnsignedShort(coachStats[slot], 11);
        }
        return total;
    }
}
