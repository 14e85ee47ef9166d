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
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers only; each screen method assumes sprites, strings and graphics are already set up
 * before it is called.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Selects which screen's update routine runs; setScreen assigns it per menu id.
     */
    public static int screenState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean paused;
    public static boolean debugFlag = false;
    public static boolean busyFlag = false;
    public static long startTime;
    public static long frameTime;
    public static int mapTop;
    public static int hitCount;
    public static int keyMask;
    public static Sprite[] sprites;
    public static final int[] valuePairs = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
    static int fadeTimer;
    static int mapWidth;
    static int cameraX;
    static int cameraY;
    static Unit[] units;
    static RandomUtil[] bullets;
    static RandomUtil actor;
    static RandomUtil[] actors;
    static long menuStartTime;
    static short[] cellData;
    static Boss boss;
    static int activeIndex;
    static Image backImage;
    static Image bufferImage;
    static Image titleImage;
    static int stepCounter;
    static int introStep;
    static int paletteIndex = 0;
    static int loadCounter = 0;
    static int selectedItem;
    static int currentCard;
    static int auxValue;
    static int auxIndex;
    static boolean soundOn;
    static boolean actionPending;
    static int difficulty;
    static boolean stateFlag = false;
    static boolean menuFlag;
    static final int[] rowPositions = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    static int lastHighlight = 0;
    public static int animState;
    public static int bossPhase;
    public static int creditsCount = 0;
    static int soundId;
    static int counter;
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
    static int focusIndex;
    /**
     * Write position in a ring of 130 entries; drawRewardScreen advances cursorMenu around the
     * same ring until it reaches the entry just before this one.
     */
    public static int historyWrite = GameCanvas.historyHead;
    public static boolean gameOver;
    public static int cursorMenu;
    /**
     * Credits scroll offset in fixed point with 8 fractional bits, so 53248 is 208 pixels, just
     * below the 204-pixel-high screen.
     */
    static int scrollPos = 53248;
    static int creditRollCount;
    static String[] strings;
    /**
     * Flat table of 7-byte records, addressed as record * 7 + field by writeByte, readUnsigned and
     * readSigned.
     */
    public static byte[] dataTable;
    public static int menuId;
    public static int cursor;
    public static boolean compactMode;
    public static boolean redraw = true;
    public static boolean cursorMoved;
    static int cursorPrevRow;
    static int drawMode;
    static int fontHeight;
    static int defaultMenu = 0;
    public static short[] defaultSlots;
    public static boolean editMode = false;
    public static int baseY = 102;
    static int headerIndex;
    public static boolean canSelect;
    public static int difficulty2;
    public static int clearCount = 0;
    public static int resultCode = 0;
    public static int resultTie = 2;
    public static int resultTimer = 0;
    public static boolean confirmArmed;
    static int flashCount;
    public static int activeTimerSlot = -1;
    public static int inputLock;
    public static int frameDelayMillis = 80;
    public static int countdown;
    public static boolean clearScreen;
    /**
     * Only entry 0 is read here, as the line height that drawCreditsScroll uses for its text.
     */
    public static final int[] columnCounts = {14, 11, 11};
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
    public static String playerName;
    static char[] digitBuffer;
    public static String[] names;
    static int charPosition;
    /**
     * Byte 81 summarizes body choices across all slots; bytes 8, 11 and 14 start per-mode flag
     * arrays indexed by slot; byte 20 is the league stage changed by drawResultPanel.
     */
    static byte[] saveData;
    public static int currentSlot;
    public static byte[][] levelData2;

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
}
