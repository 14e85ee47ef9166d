package STFO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas implements Runnable {

    private byte[][] dataRows = null;

    public static final int[][] positions = {
            {435, 230},
            {420, 270},
            {333, 184},
            {40, 246},
            {527, 187},
            {564, 325},
            {602, 249},
            {868, 246}
    };

    // x/y pairs, indexed by (spawnId - 40) * 2
    public static final short[] slotCoords = {
            87, 96, 99, 100, 36, 149, 95, 97, 29, 159, 84, 104, 91, 101, 102, 139,
            221, 109, 13, 101
    };

    // Game state
    public static int gameState = 0;

    // Display resources
    public static Graphics graphics;
    public static Display display = null;

    // Input and timing
    public static boolean paused;
    public static boolean running = false;
    public static long frameCounter;
    public static int currentKeys;
    public static int keyEvents;
    public static int currentKeyMask;
    public static int fadeStep;

    // Graphics objects
    public static SpriteSheet[] sprites;

    public static final int[] trackDurations = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};

    public static int levelIndex;
    public static int cursorY2;
    public static int counter2;

    static int phase2;

    static int baseX;
    static int baseY;
    static int marginX;
    static int marginY;

    // Actor arrays
    static Actor[] actors;
    static Actor[] bullets;

    static int menuMode;
    static int loadStep;
    static int choiceA;
    static int choiceB;
    static int counter;
    static int activeSide;
    static boolean awaitingInput;
    static boolean confirmed;
    static int difficulty;
    static boolean exitRequested = false;

    // Game data
    static byte[] pageData = null;
    static int flagF = 0;

    static int[] levelLookup = {0, 1, 4, 5, 0};

    // Spawn patterns
    static final byte[] spawnTable = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int confirmFlag = 0;

    public static int bonusD = 0;
    public static int bestScore = 0;

    static String[] strings;

    public static int currentSelection;
    public static boolean inGame;
    public static boolean needsRedraw = true;

    static int titleY;
    static int fontHeight;

    public static int[] optionBuffer;

    public static int queuedIndex = -1;

    public static long delay;
    public static int difficulty3;
    /**
     * Entries 0..3 are used as delay and entries 4..7 as levelCount, depending on whether the
     * index is above 3. The index comes from saveData[7], which cycles 0..7.
     */
    public static final int[] delays = {90000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int levelCount = 5;
    public static int livesA = 0;
    public static int bestScore2 = 0;

    static int idleCounter;
    static boolean optionLocked;
    public static int menuLevel;
    public static final int[] fontHeights = {14, 11, 12};

    public static int pendingLoad = -1;
    public static String playerName2;
    public static int characterIndex;

    // Save data
    static byte[] saveData = new byte[134];
    static boolean changed = false;
    public static int selectedTeam;
    public static byte[][] checksumBlocks;
    public static int comboCount = 0;

    static int computeChecksum() {
        backupStats(-1);
        int sum = 0;
        // Needs at least four checksumBlocks of 13 or more bytes each; each adds its unsigned
        // big-endian short at offset 11. backupStats(-1) runs first, so the sum reads the blocks
        // as that call leaves them.
        for (int i = 0; i < 4; i++)
            sum += readUnsignedShortBE(checksumBlocks[i], 11);
        return sum;
    }

    /**
     * Works on an empty entry. Nulling the entry makes the lazy loaders above reload the sheet the
     * next time the screen runs.
     */
    public static void releaseSprite(int index) {
        if (sprites[index] != null)
            sprites[index].release();
        sprites[index] = null;
    }

    static void updateMainMenu() {
        if (!inGame) {
            drawFrame(inGame);
            drawWrappedText(strings[63 + 73], 120, 145, 16);
            drawSoftLabels(true, 73, 76);
        } else {
            // The world and option strip are repainted once per needsRedraw; confirm and back set
            // it again.
            if (needsRedraw) {
                needsRedraw = false;
                refreshViewport(baseX + marginX, baseY + marginY);
                paintWorld(false);
                if (loadStep == 0) {
                    ensureBuffer(44);
                    // ensureBuffer(44) must come first, because drawRGB reads 240 * 44 = 10560
                    // ints from optionBuffer, with alpha processing on.
                    graphics.drawRGB(optionBuffer, 0, 240, 0, 135, 240, 44, true);
                    drawSoftLabels(true, 73, 76);
                }
            }
            int iconIndex;
            if (menuMode == 0)
                iconIndex = 135;
            else if (menuMode == 1)
                iconIndex = 136;
            else if (menuMode == 3)
                iconIndex = 221;
            else
                iconIndex = 137;
            if (loadStep == 0)
                drawWrappedText(strings[iconIndex], 120, 145, 16);
        }
        if (loadStep != 0) {
            drawFrame(0, -1, 0, 150, 240, 32);
            drawWrappedText(strings[141], 120, 160, 17);
            // Post-increment: the load runs on the frame where loadStep was 2, so the loading text
            // drawn on the key press has already been shown for a frame. The test matches only
            // once while loadStep counts up.
            if (loadStep++ == 2) {
                if (menuMode == 0) {
                    loadResources();
                    setScreen(24, 0, true);
                    exitRequested = true;
                    phase2 = 5;
                } else if (menuMode == 2) {
                    inGame = false;
                    idleCounter = -1;
                    saveData[20] = 1;
                    randomizeSlots();
                    loadResources();
                    setScreen(76, 0, false);
                }
            }
        }
        if (isKeyHeld(2105360)) {
            if (menuMode == 0) {
                loadStep = 1;
                needsRedraw = true;
                drawFrame(0, -1, 0, 150, 240, 32);
                drawWrappedText(strings[141], 120, 160, 17);
            } else if (menuMode == 1)
                paused = false;
            else if (menuMode == 2) {
                loadStep = 1;
                needsRedraw = true;
            } else {
                gameState = 5;
                inGame = false;
                optionBuffer = null;
            }
            optionBuffer = null;
        } else if (isKeyHeld(1048576))
            if (!inGame)
                setScreen(24, 0, true);
            else if (menuMode == 2) {
                gameState = 5;
                inGame = false;
                optionBuffer = null;
                if (pendingLoad >= 0) {
                    queueTrack(pendingLoad);
                    pendingLoad = -1;
                }
            } else if (menuMode == 3) {
                gameState = 5;
                inGame = false;
                optionBuffer = null;
                actors[1].setAction(0, actors[1].facing);
                menuLevel = 2;
                optionLocked = true;
            } else {
                setScreen(40, 0, true);
                needsRedraw = true;
            }

    }

    static void updateOptions() {
        drawFrame(false);
        drawLevelList(0);
        if (isKeyHeld(2105360))
            if (currentSelection == 1 && saveData[17] != 0)
                setScreen(48, 0, false);
            else if (currentSelection == 0) {
                if (saveData[20] == 0)
                    setScreen(79, 0, false);
                else
                    setScreen(76, 0, false);
            } else {
                setScreen(50, 1, false);
                resetSaveData();
                loadSaveData(true);
                backupStats(-1);
            }
        if (isKeyHeld(1048576))
            setScreen(24, 0, true);
        if (isKeyHeld(1025) && saveData[17] != 0)
            currentSelection = (currentSelection + 2 - 1) % 2;
        if (isKeyHeld(65538) && saveData[17] != 0)
            currentSelection = (currentSelection + 1) % 2;
    }

    static void updateHelp() {
        drawFrame(false);
        drawWrappedText(strings[102], 120, 140, -603979504);
        drawSoftLabels(true, 73, 76);
        if (isKeyHeld(2105360)) {
            resetSaveData();
            loadSaveData(true);
            backupStats(-1);
            setScreen(50, 1, false);
        } else if (isKeyHeld(1048576))
            setScreen(45, 0, false);
    }


    static void updateLevelSelect() {
        drawFrame(false);
        int rowY = 104;
        drawSoftLabels(true, 73 + 1, 75);
        drawWrappedText(strings[112 + 91], 35, rowY, 0);
        for (int row = 0; row < 3; row++) {
            int highlight = 0;
            if (currentSelection == row)
                highlight += 513;
            drawWrappedText(strings[55 + row], 50, rowY + (row + 1) * 25, highlight);
            if (currentSelection == row)
                drawSprite(22, 0, frameCounter, 35, rowY + (row + 1) * 25, 0, -1);
        }
        if (isKeyHeld(2105360)) {
            // The selection 0..2 is stored in saveData[18] and later becomes characterIndex when a
            // match starts.
            saveData[18] = (byte) currentSelection;
            setScreen(51, 0, false);
            loadSaveData(true);
        }
        if (isKeyHeld(1048576))
            setScreen(24, 0, true);
        if (isKeyHeld(1025))
            currentSelection = (currentSelection + 3 - 1) % 3;
        if (isKeyHeld(65538))
            currentSelection = (currentSelection + 1) % 3;
    }

    static void updateConfigScreen() {
        int labelY = 73 + 1;
        titleY = 73 + 9;
        drawFrame(false);
        // Lazy load on the first frame without sheet 26. The method returns before the rest of the
        // screen and before any input handling, so nothing acts on keys in the loading frame.
        if (sprites[26] == null) {
            drawStringIndex(141);
            sprites[26] = new SpriteSheet(readChunk(openResource(strings[32]), 0), 0);
            sprites[26].createImageRange(0, 0, -1, -1, false);
            sprites[26].createImageRange(1, 0, 0, -1, false);
            sprites[26].createImageRange(2, 0, 0, -1, false);
            sprites[26].createImageRange(3, 1, 1, -1, false);
            sprites[26].createImageRange(4, 1, 1, -1, false);
            clearKeyState();
            phase2 = 1;
            return;
        }
        if (comboCount == 2) {
            drawFrame(0, -1, 0, 184, 240, 68);
        } else {
            drawFrame(0, -1, 73, 198, 91, 43);
            drawSprite(22, 0, frameCounter, 10, 100 + comboCount * 30, 0, -1);
            sprites[13].drawFrame(graphics, 2, 226, 100 + comboCount * 30 + fontHeights[0] + 0, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[87 + 78], 25, 100, 0);
        drawWrappedText(strings[94], 25, 130, 0);
        drawWrappedText(strings[58 + saveData[7]], 222, 100 + fontHeights[0] + 3, 32 + (comboCount == 0 ? 1 : 0));
        if (comboCount == 0)
            sprites[13].drawFrame(graphics, 1, 224 - fontHeight - 3, 100 + comboCount * 30 + fontHeights[0] + 0, 0, 0, 0, 0, -1);
        drawWrappedText(strings[55 + saveData[0]], 222, 130 + fontHeights[0] + 3, 32 + (comboCount == 1 ? 1 : 0));
        if (comboCount == 1)
            sprites[13].drawFrame(graphics, 1, 224 - fontHeight - 3, 100 + comboCount * 30 + fontHeights[0] + 0, 0, 0, 0, 0, -1);
        String label = comboCount == 2 ? "|1" : "|0";
        drawWrappedText(new StringBuffer().append(strings[317]).append(label).append(strings[318 + counter2]).toString(), 120, 165, 16);
        sprites[26].drawFrame(graphics, levelIndex, 118, 201, 0, 0, 0, cursorY2 == 0 ? 0 : levelIndex * 2 + cursorY2, -1);
        if (comboCount == 2) {
            sprites[13].drawFrame(graphics, 1, 70, 210, 0, 0, 0, 0, -1);
            sprites[13].drawFrame(graphics, 2, 170, 210, 0, 0, 0, 0, -1);
        }
        // Some counter2 entries are locked by saveData[64]: 5 needs at least 1, 4 needs at least
        // 6, and 3 needs at least 11. A locked entry sets labelY to -1, which hides the confirm
        // label and blocks the confirm branch below.
        if (saveData[64] == 0 && counter2 == 5 || saveData[64] < 6 && counter2 == 4 || saveData[64] < 11 && counter2 == 3) {
            drawSprite(13, 3, 0L, 118, 201, 0, -1);
            drawWrappedText(strings[139], 120, 210, 18);
            labelY = -1;
        }
        if (labelY != -1 && (isKeyHeld(2097152) || isKeyHeld(8208) && comboCount == 2)) {
            difficulty3 = saveData[7];
            if (difficulty3 <= 3)
                delay = delays[difficulty3];
            else
                levelCount = delays[difficulty3];
            setScreen(91, 0, false);
            characterIndex = saveData[0];
            loadSaveData(true);
        } else if (isKeyHeld(8208)) {
            if (comboCount < 2)
                comboCount++;
        } else if (isKeyHeld(1048576)) {
            releaseSprite(26);
            gameState = 17;
            counter = 0;
            // Going back steps both choices down, wrapping 0 to 50. activeSide becomes 1 only when
            // choiceB is 40 or more.
            choiceB = choiceB == 0 ? 50 : choiceB - 1;
            choiceA = choiceA == 0 ? 50 : choiceA - 1;
            activeSide = choiceB >= 40 ? 1 : 0;
        } else if (isKeyHeld(1025)) {
            comboCount = (comboCount + 3 - 1) % 3;
        } else if (isKeyHeld(65538)) {
            comboCount = (comboCount + 1) % 3;
        } else if (isKeyHeld(4100)) {
            if (comboCount == 2) {
                // Adding the count before subtracting keeps the Java remainder non-negative, so 0
                // steps back to 9 rather than -1. The same form is used for every wrap-around
                // step.
                counter2 = (counter2 + 10 - 1) % 10;
                // POINT_TABLE needs ten rows of at least two entries, one row per counter2 value.
                levelIndex = Unit.POINT_TABLE[counter2][0];
                cursorY2 = Unit.POINT_TABLE[counter2][1];
            } else if (comboCount == 0)
                saveData[7] = (byte) ((saveData[7] + 8 - 1) % 8);
            else if (comboCount == 1)
                saveData[0] = (byte) ((saveData[0] + 3 - 1) % 3);
        } else if (isKeyHeld(16392))
            if (comboCount == 2) {
                counter2 = (counter2 + 1) % 10;
                levelIndex = Unit.POINT_TABLE[counter2][0];
                cursorY2 = Unit.POINT_TABLE[counter2][1];
            } else if (comboCount == 0)
                saveData[7] = (byte) ((saveData[7] + 1) % 8);
            else if (comboCount == 1)
                saveData[0] = (byte) ((saveData[0] + 1) % 3);
        drawSoftLabels(true, labelY, 75);
    }

    static void updateSlotSelect() {
        // Same lazy pattern for sheet 27. Stage 13 is wrapped back to stage 3, or to 1 when
        // saveData[19] is 0, with both flag bytes cleared, as on the results screen.
        if (sprites[27] == null) {
            sprites[27] = new SpriteSheet(readChunk(openResource(strings[33]), 0), 0);
            sprites[27].createImageRange(0, 0, -1, -1, true);
            if (saveData[20] == 13) {
                saveData[20] = 3;
                if (saveData[19] == 0)
                    saveData[20] = 1;
                saveData[71] = 0;
                saveData[72] = 0;
                randomizeSlots();
            }
            return;
        }
        // pageData keeps the first 104 bytes of the chunk, so the chunk must be at least that
        // long. It is loaded once and kept.
        if (pageData == null) {
            byte[] chunk = readChunk(openResource(strings[44]), 74);
            pageData = new byte[104];
            System.arraycopy(chunk, 0, pageData, 0, pageData.length);
        }
        int action = -1;
        int slot = 0;
        int slotCount = 0;
        if (flagF != 2) {
            sprites[27].drawFrame(graphics, 0, 120, 50, 0, 0, 0, 0, -1);
            drawFrame(0, -1, 0, 200, 240, 68 + 27);
            // Stages 5 and 10 are checked first: while their flag byte (71 or 72) is still zero
            // they become action 2 on slot 2. Otherwise saveData[20] 1..2 gives slots 0..1 of 2,
            // 3..7 gives slots 0..4 of 5, and 8..12 gives slots 0..4 of 5.
            if (saveData[20] == 5 && saveData[71] == 0 || saveData[20] == 10 && saveData[72] == 0) {
                action = 2;
                drawWrappedText(strings[84], 120, 50 - 10, 16);
                slotCount = 5;
                if (saveData[20] == 5)
                    slot = saveData[20] - 3;
                else
                    slot = saveData[20] - 8;
            } else if (saveData[20] < 3) {
                action = 0;
                drawWrappedText(strings[191], 120, 50 - 10, 16);
                slot = saveData[20] - 1;
                slotCount = 2;
            } else if (saveData[20] < 8) {
                action = 0;
                drawWrappedText(strings[193], 120, 50 - 10, 16);
                slot = saveData[20] - 3;
                slotCount = 5;
            } else if (saveData[20] < 13) {
                action = 3;
                drawWrappedText(strings[194], 120, 50 - 10, 16);
                slot = saveData[20] - 8;
                slotCount = 5;
            }
            // Slot values are 1-based: cells and strings are indexed with choiceA - 1.
            choiceA = saveData[66 + slot];
            String name = action != 3 ? playerName2 : strings[saveData[73] + 237 + 41 - 1];
            if (action != 2)
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(" |1").append(name).append(" |0").append(strings[179]).append(" |1").append(strings[237 + choiceA - 1]).toString(), 170, 300, -16776960);
            else
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(strings[140]).toString(), 170, 300, -16776960);
            int choice = choiceA - 1;
            int spawnId;
            // Before stage 3 the spawn id is saveData[73] + 40. Otherwise it is a big-endian short
            // in pageData at 4 + choice * 2, so choiceA 3 reads bytes 8 and 9. The result must lie
            // in 40..49 to index slotCoords.
            if (saveData[20] < 3)
                spawnId = saveData[73] + 40;
            else
                spawnId = readUnsignedShortBE(pageData, 4 + choice * 2);
            drawSprite(27, spawnId - 40, frameCounter, 120, 50, 0, -1);
            graphics.setColor(65280);
            // Index 8 sits at x 221, so a label on the right would end at 221 + 10 + 20 = 251,
            // past the 240-pixel width. It is drawn to the left instead.
            if (spawnId - 40 == 8) {
                drawLineSegment(slotCoords[(spawnId - 40) * 2], slotCoords[(spawnId - 40) * 2 + 1], slotCoords[(spawnId - 40) * 2] - 10, slotCoords[(spawnId - 40) * 2 + 1] - 10);
                drawFrame(65280, -1, slotCoords[(spawnId - 40) * 2] - 29, slotCoords[(spawnId - 40) * 2 + 1] - 25, 20, 16);
                sprites[25].drawCell(graphics, choiceA - 1, slotCoords[(spawnId - 40) * 2] - 28, slotCoords[(spawnId - 40) * 2 + 1] - 24, 0, 0, -1);
            } else {
                drawLineSegment(slotCoords[(spawnId - 40) * 2], slotCoords[(spawnId - 40) * 2 + 1], slotCoords[(spawnId - 40) * 2] + 10, slotCoords[(spawnId - 40) * 2 + 1] - 10);
                drawFrame(65280, -1, slotCoords[(spawnId - 40) * 2] + 10, slotCoords[(spawnId - 40) * 2 + 1] - 25, 20, 16);
                sprites[25].drawCell(graphics, choiceA - 1, slotCoords[(spawnId - 40) * 2] + 11, slotCoords[(spawnId - 40) * 2 + 1] - 24, 0, 0, -1);
            }
        } else {
            drawWrappedText(strings[135], 120, 145, 16);
            drawSoftLabels(true, 73 + 6, 75);
        }
        if (flagF == 0) {
            int slotX = 30;
            for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                sprites[25].drawCell(graphics, saveData[66 + slotIndex] - 1, slotX, 205, 0, 0, -1);
                if (slotIndex < slotCount - 1)
                    sprites[25].drawCell(graphics, 60, slotX + 25, 207, 0, 0, -1);
                if (slotIndex < slot)
                    sprites[25].drawCell(graphics, 61, slotX, 205, 0, 0, -1);
                slotX += 40;
            }
            drawLevelList(0);
            int checksum = computeChecksum();
            // The sum is shown only when positive, and it blinks: it is visible while frameCounter
            // % 8 is 0..3.
            if (checksum > 0 && frameCounter % 8L < 4L)
                drawWrappedText(new StringBuffer().append("(").append(checksum).append(")").toString(), 31 + fontHeight + 5, 253, 8192);
            drawSoftLabels(true, 73 + 6, 75);
        } else if (flagF == 1) {
            if (action == 2)
                drawWrappedText(strings[140], 120, 210, 16);
            else {
                int textIndex = -1;
                // Stages 3..7 and 8..12 both map to strings 197..201, so stage 10 gives 199.
                // Stages below 3 use 191 with the slot number appended.
                if (saveData[20] < 3)
                    textIndex = 191;
                if (saveData[20] < 8 && saveData[20] >= 3)
                    textIndex = 197 + saveData[20] - 3;
                else if (saveData[20] >= 8)
                    textIndex = 197 + saveData[20] - 8;
                if (textIndex > 0)
                    if (textIndex == 191)
                        drawWrappedText(new StringBuffer().append(strings[textIndex]).append(" ").append(slot + 1).toString(), 120, 210, 16);
                    else
                        drawWrappedText(strings[textIndex], 120, 210, 16);
                drawWrappedText(strings[180], 30, 235, 8192);
                drawWrappedText(strings[181], 30, 250, 8192);
                if (difficulty3 <= 3)
                    drawWrappedText(strings[182], 210, 235, 8224);
                else
                    drawWrappedText(strings[183], 210, 235, 8224);
                drawWrappedText(strings[58 + difficulty3], 210, 250, 8224);
            }
            drawSoftLabels(true, 73 + 6, -1);
        }
        // flagF 0 shows the slot list, 1 the detail view and 2 the leave prompt. Back toggles
        // between 0 and 2, and confirm on 2 leaves to screen 24 after releasing sheet 27.
        if (isKeyHeld(1048576)) {
            if (flagF == 0) {
                flagF = 2;
                clearKeyState();
            } else if (flagF == 2)
                flagF = 0;
        } else if (isKeyHeld(2105360)) {
            if (flagF == 2) {
                setScreen(24, 0, true);
                releaseSprite(27);
                clearKeyState();
                return;
            }
            if (currentSelection == 1) {
                setScreen(67, 0, false);
                backupStats(-1);
                selectedTeam = 0;
                comboCount = 5;
                changed = false;
                return;
            }
            if (flagF == 0) {
                flagF = 1;
                // levelLookup has five entries, one per slot 0..4. Slot 2 gives 4, so levelCount
                // becomes delays[4] = 3.
                difficulty3 = levelLookup[slot];
                if (difficulty3 <= 3)
                    delay = delays[difficulty3];
                else
                    levelCount = delays[difficulty3];
            } else {
                if (action == 2) {
                    difficulty = 16;
                    choiceA = saveData[66];
                    levelIndex = 0;
                    cursorY2 = 0;
                    idleCounter = -1;
                    bonusD = saveData[65];
                } else if (action == 0 || action == 3) {
                    difficulty = 4;
                    levelIndex = Actor.randomRange(0, 2);
                    cursorY2 = Actor.randomRange(0, 3);
                    // Uses the saveData[64] thresholds 1, 6 and 11 as on the config screen, but
                    // keyed on levelIndex. A disallowed cursorY2 of 1 is replaced by twice a
                    // randomRange(0, 2) result, which is even and so never 1.
                    if (cursorY2 == 1 && (saveData[64] == 0 || saveData[64] < 6 && levelIndex < 2 || saveData[64] < 11 && levelIndex == 0))
                        cursorY2 = Actor.randomRange(0, 2) * 2;
                    levelCount = delays[difficulty3];
                    idleCounter = -1;
                }
                if (action != -1) {
                    choiceB = saveData[20] < 8 ? 0 : saveData[73] + 41;
                    characterIndex = saveData[18];
                    setScreen(91, 0, false);
                    awaitingInput = true;
                }
                releaseSprite(27);
            }
        } else if (isKeyHeld(1025) && flagF == 0)
            currentSelection = (currentSelection + 2 - 1) % 2;
        else if (isKeyHeld(65538) && flagF == 0)
            currentSelection = (currentSelection + 1) % 2;
    }

    /**
     * Fills saveData[66..70] for the current stage with 1-based values, since readers subtract 1.
     * loadSaveData(true) runs at the end even when saveData[20] matches no branch.
     */
    static void randomizeSlots() {
        if (saveData[20] == 1) {
            // spawnTable holds two entries per saveData[73], so saveData[73] must be 0..9 for the
            // 20-entry table.
            saveData[66] = (byte) (spawnTable[saveData[73] * 2] + 1);
            saveData[67] = (byte) (spawnTable[saveData[73] * 2 + 1] + 1);
        } else if (saveData[20] == 3) {
            for (int slot = 0; slot <= 4; slot++)
                saveData[66 + slot] = (byte) ((4 - slot) * 8 + Actor.randomRange(0, 8) + 1);
        } else if (saveData[20] == 8) {
            for (int slot = 0; slot <= 4; slot++) {
                int temp = 0;
                byte value;
                // Redraws until the value differs from saveData[73]. It is stored with +41, the
                // same offset as choiceB = saveData[73] + 41 set when a match starts.
                do
                    value = (byte) Actor.randomRange((4 - slot) * 2, (4 - slot) * 2 + 2);
                while (value == saveData[73]);
                saveData[66 + slot] = (byte) (value + 40 + 1);
            }
        }
        loadSaveData(true);
    }

    static void updateResults() {
        if (saveData[20] == 13) {
            if (livesA == bestScore2) {
                if (confirmFlag == 0) {
                    drawWrappedText(strings[185], 120, 156, 16);
                    drawWrappedText(strings[186], 120, 130, 16);
                } else
                    drawWrappedText(new StringBuffer().append(strings[188]).append(" ").append(strings[190]).toString(), 120, 130, -436207344);
            } else if (confirmFlag == 0)
                drawWrappedText(strings[187], 120, 130, 16);
            else
                drawWrappedText(new StringBuffer().append(strings[189]).append(" ").append(strings[190]).toString(), 120, 130, -436207344);
        } else if (saveData[20] == 8) {
            if (confirmFlag == 0) {
                if (livesA == bestScore2)
                    drawWrappedText(strings[185], 120, 156, 16);
                drawWrappedText(strings[186], 120, 130, 16);
            } else {
                drawMessage(196, 120, 100, -436207344);
            }
        } else if (saveData[20] == 3) {
            if (confirmFlag == 0) {
                drawWrappedText(strings[186], 120, 130, 16);
            } else {
                drawWrappedText(strings[195], 120, 100, -436207344);
            }
        }
        drawSoftLabels(true, 73 + 1, -1);
        if (isKeyHeld(2105360)) {
            // Needs two presses: the first only sets confirmFlag and switches the text. The second
            // resets stage 13 as the slot screen does and fills the slots again.
            if (confirmFlag == 1) {
                if (saveData[20] == 13) {
                    saveData[20] = 3;
                    if (saveData[19] == 0)
                        saveData[20] = 1;
                    saveData[71] = 0;
                    saveData[72] = 0;
                }
                randomizeSlots();
                setScreen(76, 0, false);
            } else
                confirmFlag = 1;
        }
    }

    static void updatePause() {
        drawFrame(false);
        drawStringIndex(124);
        drawSoftLabels(false, -1, -1);
        if (isKeyHeld(1048576)) {
            if (confirmed)
                resetState(true);
            else if (awaitingInput) {
                saveData[20] = 1;
                randomizeSlots();
                setScreen(76, 0, false);
            }
        } else if (isKeyHeld(2105360)) {
            resetGame();
            if (confirmed) {
                saveData[5] = 1;
                loadSaveData(true);
            }
        }
    }
}
