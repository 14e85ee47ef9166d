package STFO;

import SellaNia.GloftGLMH;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2
        extends Canvas
        implements Runnable {
    public static final int[][] anchorPoints = {{435, 230}, {420, 270}, {333, 184}, {40, 246}, {527, 187}, {564, 325},
            {602, 249}, {868, 246}};
    public static final short[] valueTable = {87, 96, 99, 100, 36, 149, 95, 97, 29, 159, 84, 104, 91, 101, 102, 139,
            221, 109, 13, 101};
    public static GameController midlet;
    public static int gameState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean active;
    public static boolean running = false;
    public static long frameCounter;
    public static int timer;
    public static int status;
    public static int fadeStep;
    public static SpriteSheet[] sprites;
    /**
     * Pairs of (strings index, byte length). Each level uses two pairs: pair levelIndex * 2 for
     * the background and pair levelIndex * 2 + 1 for the logo.
     */
    public static final int[] resourceTable = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};
    public static int levelIndex;
    public static int imageVariant;
    static int panelStep;
    static int mapWidth2;
    static int mapHeight;
    static byte[] mapData;
    static int baseX;
    static int baseY;
    static int tileLeft;
    static int tileTop;
    static Unit[] enemies;
    static Sprite[] actors;
    static Sprite boss;
    static Sprite[] bullets;
    static long seed;
    static Racer player;
    static int choice;
    static int menuMode;
    static int loadStep;
    static int heroIndex = 0;
    static int choiceA;
    static int choiceB;
    static int difficulty;
    static boolean highWordFlag = false;
    static int confirmFlag = 0;
    public static int actionIndex;
    public static int phase2;
    public static int bonusA = 0;
    public static int bonusB = 0;
    static int cursorX;
    static int cursorY;
    static int thirdIndex;
    static int slotIndex;
    /**
     * 8 slots of 4 values. drawSummary uses slots 0..3 with choiceB and slots 4..7 with choiceA.
     */
    static short[][] grid = new short[8][4];
    static int roundCounter;
    public static int bestScore = 0;
    public static boolean busy;
    public static int animFrame;
    static int effectFrame = 0;
    static String[] strings;
    public static boolean needsRedraw = true;
    static int titleY;
    static int fontHeight;
    static int animFrame2 = 0;
    static int heroCount;
    /**
     * One slot per drawable: 8 enemies, 4 bullets and the player make 13.
     */
    public static int[] drawOrder = new int[13];
    public static int enemyCount;
    public static int[] health;
    static int menuIndex;
    public static int[][] menuItems;
    public static int firstItem = 0;
    public static int selectedItem = -1;
    public static int barStep = 4;
    public static int highlightColor = 65280;
    public static int blinkCount = -1;
    public static int textTop = 160;
    static int cursorY2;
    public static int difficulty3;
    static boolean bossVisible;
    static int idleCounter;
    public static int nextState = -1;
    public static int frameCount;
    static int cachedTileX;
    static int cachedTileY;
    static int prevTileX;
    static int prevTileY;
    public static short mapX = 0;
    public static short mapWidth = 320;
    /**
     * Tiles needed to cover mapWidth, rounded up: (320 + 15) / 16 = 20.
     */
    static short mapTiles = (short) ((mapWidth + 16 - 1) / 16);
    public static Image backgroundImage;
    public static Image logoImage;
    public static int mapColumns;
    public static int tileColumns;
    static int bufferHeight = (mapTiles + 1) * 16;
    static Image bufferImage;
    public static Graphics bufferGraphics;
    public static final int[] fontHeights = {14, 11, 12};
    public static boolean drawText = true;
    public static String playerName2;
    public static String[] names = new String[4];
    static byte[] saveData = new byte[134];
    public static boolean firstRun = true;

    public static void paintWorld(boolean paint) {
        int i;
        setClipRect(graphics, 0, 0, 240, 320);
        // The flag is cleared even when direction2 is neither 1 nor 3 and nothing was drawn.
        if (Unit.effectPending) {
            if (enemies[heroIndex].direction2 == 1) {
                drawSprite(11, 2, frameCounter, Sprite.toScreenX(enemies[heroIndex].posX), Sprite.toScreenY(enemies[heroIndex].posY), 0, -1);
            } else if (enemies[heroIndex].direction2 == 3) {
                drawSprite(11, 3, frameCounter, Sprite.toScreenX(enemies[heroIndex].posX), Sprite.toScreenY(enemies[heroIndex].posY), 0, -1);
            }
            Unit.effectPending = false;
        }
        sortEnemies();
        // Values below 8 index enemies, 8 to 11 index bullets[value - 8], and any other value
        // draws the player.
        for (i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] < 8) {
                // Enemies and the player get paint only while Unit.globalDelay is 0. Bullets and
                // the boss get paint as passed.
                enemies[drawOrder[i]].paint(graphics, paint && Unit.globalDelay == 0);
                continue;
            }
            if (drawOrder[i] < 12) {
                bullets[drawOrder[i] - 8].paint(graphics, paint);
                continue;
            }
            player.paint(graphics, paint && Unit.globalDelay == 0);
        }
        if (paint) {
            if (health[0] >= 100 && !Unit.waitingInput && !busy && player.targetIndex >= 0 && player.targetIndex <= 7 && enemies[player.targetIndex].state == 2 && enemies[player.targetIndex].mode != 20 && enemies[player.targetIndex].mode != 21) {
                if (player.variant == 1) {
                    drawSprite(11, 31, frameCounter, 240, 320, 0, -1);
                }
            }
            // Read as (idleCounter != -1 && idleCounter < 9) || difficulty == 16. paintGame runs
            // only when idleCounter is -1 or at least 9 and difficulty is not 16.
            if (idleCounter != -1 && idleCounter < 9 || difficulty == 16) {
                if (difficulty == 16 && phase2 <= 1) {
                    drawProgressBar();
                }
            } else {
                paintGame();
            }
            if (actionIndex >= 0) {
                if (idleCounter >= 0 && actionIndex >= 1 && actionIndex <= 24 && actionIndex % 3 != 0) {
                    // Rounds actionIndex up to the next multiple of 3 while idleCounter is
                    // non-negative: 4 becomes 6, 7 becomes 9, 23 becomes 24. Multiples of 3 and
                    // values above 24 are left as they are.
                    actionIndex = (actionIndex / 3 + 1) * 3;
                }
                // While a next state is queued, actions 1, 2 and 13 to 21 are dropped instead of
                // played.
                if (nextState >= 0 && (actionIndex == 1 || actionIndex == 2 || actionIndex >= 13 && actionIndex <= 21)) {
                    actionIndex = -1;
                } else {
                    actors[0].setAnimation(actionIndex, 0);
                    if (!actors[0].animEnded) {
                        // positions are kept in 8.8 fixed point
                        actors[0].posX = baseX + 120 + sprites[14].getOriginX(actors[0].animId, actors[0].frame) << 8;
                        actors[0].posY = baseY + 160 + sprites[14].getOriginY(actors[0].animId, actors[0].frame) << 8;
                        actors[0].paint(graphics, true);
                    } else {
                        actionIndex = -1;
                        actors[0].animEnded = false;
                    }
                }
            }
            sprites[11].drawFrame(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
        }
        if (bossVisible) {
            boss.paint(graphics, paint);
        }
        if (frameCount >= 0) {
            // The sign of tileLeft picks the side: -10 masks x 0..9, and 10 masks x 230..239.
            // tileTop does the same vertically on the next line.
            drawFrame(0, -1, tileLeft < 0 ? 0 : 240 - tileLeft, 0, tileLeft < 0 ? -tileLeft : tileLeft, 320);
            drawFrame(0, -1, 0, tileTop < 0 ? 0 : 320 - tileTop, 240, tileTop < 0 ? -tileTop : tileTop);
        }
    }

    public static void drawProgressBar() {
        int i;
        // The 36-pixel band spans rows 240..275. The lines below draw a bevel inward from both
        // edges, one colour per row pair.
        drawFrame(5904640, -1, 0, 240, 240, 36);
        graphics.setColor(993109);
        drawLineSegment(0, 240, 240, 240);
        drawLineSegment(0, 275, 240, 275);
        graphics.setColor(7834029);
        drawLineSegment(0, 241, 240, 241);
        drawLineSegment(0, 274, 240, 274);
        graphics.setColor(4149626);
        drawLineSegment(0, 242, 240, 242);
        drawLineSegment(0, 273, 240, 273);
        graphics.setColor(2505577);
        drawLineSegment(0, 243, 240, 243);
        drawLineSegment(0, 272, 240, 272);
        graphics.setColor(1388125);
        drawLineSegment(0, 244, 240, 244);
        drawLineSegment(0, 271, 240, 271);
        drawSprite(11, 21, frameCounter, 120, 400, 0, -1);
        if (advanceRound()) {
            if (selectedItem >= 0) {
                drawSprite(11, 22, selectedItem, 120, 400, 0, -1);
                ++selectedItem;
                // selectedItem plays once through the cells of animation 22, then returns to -1.
                if (selectedItem >= sprites[11].getCellIndex(22)) {
                    selectedItem = -1;
                }
            }
            for (i = firstItem; i < menuItems.length; ++i) {
                if (menuItems[i][2] == 1) {
                    if (menuItems[i][0] >= 0) {
                        graphics.setColor(13395524);
                        drawRoundBox(menuItems[i][1] + 9, 246, barStep * 8, 24, 13, 13);
                        graphics.setColor(16685414);
                        drawRoundBox(menuItems[i][1] + 12, 249, barStep * 8 - 6, 18, 13, 13);
                    } else if (fadeStep > 0 && fadeStep <= 6) {
                        setClipRect(graphics, 48, 240, 130, 85);
                        graphics.setColor(frameCounter % 2 == 1 ? 13395524 : 16685414);
                        drawRoundBox(44, 246, barStep * 8 + menuItems[i][1] + 9 - 44, 24, 13, 13);
                        graphics.setColor(frameCounter % 2 == 0 ? 13395524 : 16685414);
                        drawRoundBox(47, 249, barStep * 8 - 6 + menuItems[i][1] + 12 - 47, 18, 13, 13);
                        // The full-screen clip is restored so later menu items are not cut to the
                        // flash area.
                        setClipRect(graphics, 0, 0, 240, 320);
                    }
                }
                if (menuItems[i][0] >= 0) {
                    drawSprite(11, menuItems[i][0], frameCounter, menuItems[i][1], 245, 0, -1);
                }
            }
            drawSprite(11, 21, frameCounter, 120, 400, 0, -1);
        } else if (blinkCount > 0) {
            if (blinkCount % 2 == 0) {
                drawFrame(highlightColor, -1, 0, 240, 240, 36);
                graphics.setColor(993109);
                drawLineSegment(0, 240, 240, 240);
                drawLineSegment(0, 275, 240, 275);
                graphics.setColor(7834029);
                drawLineSegment(0, 241, 240, 241);
                drawLineSegment(0, 274, 240, 274);
                graphics.setColor(4149626);
                drawLineSegment(0, 242, 240, 242);
                drawLineSegment(0, 273, 240, 273);
                graphics.setColor(2505577);
                drawLineSegment(0, 243, 240, 243);
                drawLineSegment(0, 272, 240, 272);
                graphics.setColor(1388125);
                drawLineSegment(0, 244, 240, 244);
                drawLineSegment(0, 271, 240, 271);
            }
            --blinkCount;
        }
        int barX = 70;
        // Alternate palette entries (offset 5) flash on even frames only while bonusB is still
        // moving toward bonusA.
        int paletteShift = bonusB == bonusA || frameCounter % 2 != 0 ? 0 : 5;
        // Differences within 4 are closed at once. Larger ones move a fifth, truncated toward
        // zero: from 0 toward 100 the steps are 20, 16, 12 and so on. Each step is at least 1
        // while the gap is 5 or more, so bonusB always reaches bonusA.
        int step = bonusA - bonusB > -5 && bonusA - bonusB < 5 ? bonusA - bonusB : (bonusA - bonusB) / 5;
        bonusB += step;
        drawFrame(0, 16777215, barX - 2, 14, 103, 7);
        drawFrame(Palettes.tonePalette[4 + paletteShift], -1, barX, 15, 100, 5);
        int parts = 3;
        int amount = bonusB;
        // The first two parts get amount / 3, and the last part takes the remainder. With bonusB
        // 50, the parts are 16, 16 and 18, which fill exactly 50 of the 100-pixel bar.
        int partWidth = amount / parts * 100 / 100;
        int totalWidth = amount * 100 / 100;
        for (i = 0; i < parts; ++i) {
            if (i == parts - 1) {
                drawFrame(Palettes.alertPalette[i + paletteShift], -1, barX + i * partWidth, 15, totalWidth - (parts - 1) * partWidth, 5);
                continue;
            }
            drawFrame(Palettes.alertPalette[i + paletteShift], -1, barX + i * partWidth, 15, partWidth, 5);
        }
        // The unfilled remainder starts at barX + bonusB, so bonusB is treated as 0..100 pixels.
        amount = 100 - bonusB;
        partWidth = amount / parts * 100 / 100;
        totalWidth = amount * 100 / 100;
        for (i = 0; i < parts; ++i) {
            if (i == parts - 1) {
                drawFrame(Palettes.tonePalette[i + paletteShift], -1, barX + bonusB * 100 / 100 + i * partWidth, 15, totalWidth - (parts - 1) * partWidth, 5);
                continue;
            }
            drawFrame(Palettes.tonePalette[i + paletteShift], -1, barX + bonusB * 100 / 100 + i * partWidth, 15, partWidth, 5);
        }
        // The marker sits on the boundary between the filled and unfilled parts.
        drawSprite(11, 25, frameCounter, barX + bonusB * 100 / 100, 17, 0, -1);
    }

    static void runLoadStep() {
        try {
            if (loadStep == 0) {
                drawFrame(0, -1, 0, 0, 240, 320);
                loadSaveData(false);
                loadSaveData(true);
                loadStrings();
            } else if (loadStep == 1) {
                ResourceLoader.loadChunks(3);
                firstRun = false;
                // All 28 slots are replaced here, so sheets loaded before this step are dropped.
                sprites = new SpriteSheet[28];
                sprites[12] = new SpriteSheet(readChunk(openResource(strings[18]), 0), 0);
                sprites[12].loadImages(strings[18], 4);
                sprites[22] = new SpriteSheet(readChunk(openResource(strings[28]), 0), 0);
                sprites[22].createImageRange(0, 0, -1, -1, true);
                sprites[24] = new SpriteSheet(readChunk(openResource(strings[30]), 0), 0);
                sprites[24].loadImages(strings[30], 2);
            } else {
                // After the final step loadStep is set to 0, and the increment below then leaves
                // it at 1.
                loadResources();
                loadLevelData();
                gameState = 1;
                loadStep = 0;
            }
            // This increment is inside the try, so a step that throws is not advanced and runs
            // again on the next call.
            ++loadStep;
        } catch (Exception e) {
        }
    }

    static void resetSession() {
        gameState = 29;
        frameCounter = 0L;
        saveData[1] = (byte) (GloftGLMH.ready ? 1 : 0);
        queueTrack(0);
        collectGarbage();
    }

    static void showTitle2() {
        gameState = 2;
    }

    static int pickRandomExcept(int except) {
        int tries = 0;
        int value = Sprite.randomRange(225, 232);
        // Redraws until the value is neither 226, 230 nor except.
        while (value == 226 || value == 230 || value == except) {
            value = Sprite.randomRange(225, 232);
        }
        return value;
    }

    static void drawHud() {
        if (idleCounter != -1) {
            return;
        }
        drawSprite(23, 5, frameCounter, 0, 160, 0, -1);
        if (difficulty == 32) {
            drawWrappedText(strings[165], 85, 60, 8192);
            drawStringIndex(180);
            drawStringIndex(181);
            if (difficulty3 <= 3) {
                drawStringIndex(182);
            } else {
                drawStringAt(183, 182);
            }
            drawStringAt(58 + difficulty3, 58);
            drawWrappedText(strings[94], 85, 120, 8192);
            drawStringAt(55 + saveData[0], 55);
        } else if (difficulty <= 4) {
            drawFrame(0, -1, 0, 40, 240, fontHeights[0] + 7);
            drawWrappedText(strings[217], 120, 45, 16);
            drawWrappedText(". " + strings[cursorX] + "^^" + ". " + strings[cursorY], 112, 75, 2080385280);
        } else if (difficulty == 16) {
            drawFrame(0, -1, 0, 40, 240, fontHeights[0] + 7);
            drawWrappedText(strings[217], 120, 45, 16);
            drawWrappedText(strings[184], 112, 75, 2080385280);
        }
    }

    static void runLoadSequence() {
        int i;
        byte[] data;
        int cell;
        DataInputStream dataInputStream;
        if (loadStep == 0) {
            // Each pick differs from the one before it, so thirdIndex may still equal cursorX.
            cursorX = pickRandomExcept(-1);
            cursorY = pickRandomExcept(cursorX);
            thirdIndex = pickRandomExcept(cursorY);
            releaseSprite(13);
            releaseSprite(25);
            releaseSprite(26);
            sprites[23] = new SpriteSheet(readChunk(openResource(strings[29]), 0), 0);
            sprites[23].createImageRange(0, 0, -1, -1, true);
        }
        drawFrame(16502133, -1, 0, 0, 240, 320);
        drawHud();
        drawFrame(0, -1, 0, 275, 240, 45);
        // Each step adds 14 pixels to the bar: at step 15 it is 210 of the 218-pixel frame.
        if (loadStep < 16) {
            drawStringIndex(141);
            drawFrame(-1, 16777215, 11, 299, 218, 5);
            drawFrame(16744192, -1, 13, 300, loadStep * 14, 3);
            drawSprite(22, 0, frameCounter, 13 + loadStep * 14 - 6, 295, 0, -1);
        }
        collectGarbage();
        if (loadStep == 0) {
            // nothing more to load on the first step
        } else if (loadStep == 1) {
            collectGarbage();
            mapX = 0;
            mapWidth = 320;
            mapTiles = (short) ((mapWidth + 16 - 1) / 16);
            if (difficulty == 16 || idleCounter == 0) {
                mapX = 0;
                mapWidth = 320;
                mapTiles = (short) ((mapWidth + 16 - 1) / 16);
            }
            // One extra tile row of margin: (20 + 1) * 16 = 336.
            bufferHeight = (mapTiles + 1) * 16;
            bufferImage = Image.createImage(256, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        } else if (loadStep == 2) {
            try {
                collectGarbage();
                // For levelIndex 1, entries 4 and 5 give strings[49] with 35000 bytes. The logo
                // step reads entries 6 and 7.
                dataInputStream = openResource(strings[resourceTable[levelIndex * 2 * 2]]);
                data = new byte[resourceTable[levelIndex * 2 * 2 + 1]];
                dataInputStream.read(data, 0, data.length);
                closeStream(dataInputStream);
                dataInputStream = null;
                backgroundImage = loadSpriteFrame(data, imageVariant);
                data = null;
                mapColumns = backgroundImage.getWidth() / 16;
            } catch (Exception e) {
            }
        } else if (loadStep == 3) {
            try {
                collectGarbage();
                dataInputStream = openResource(strings[resourceTable[(levelIndex * 2 + 1) * 2]]);
                data = new byte[resourceTable[(levelIndex * 2 + 1) * 2 + 1]];
                dataInputStream.read(data, 0, data.length);
                closeStream(dataInputStream);
                dataInputStream = null;
                logoImage = loadSpriteFrame(data, imageVariant);
                data = null;
                tileColumns = logoImage.getWidth() / 16;
                prevTileX = -1;
                cachedTileX = -1;
                prevTileY = -1;
                cachedTileY = -1;
            } catch (Exception e) {
            }
        } else if (loadStep == 4) {
            collectGarbage();
            actors = new Sprite[9];
            actors[0] = new Sprite(14, 0);
            dataInputStream = openResource(strings[40 + levelIndex]);
            data = readChunk(dataInputStream, 0);
            i = 0;
            // Map header is two big-endian unsigned shorts (width, then height), followed by two
            // bytes per cell.
            mapWidth2 = readUnsignedShortBE(data, i);
            i += 2;
            mapHeight = readUnsignedShortBE(data, i);
            i += 2;
            mapData = new byte[mapWidth2 * mapHeight * 2];
            System.arraycopy(data, i, mapData, 0, mapData.length);
        } else if (loadStep == 5) {
            collectGarbage();
            // Held true only while the strings[7] sheet is read, then cleared. Step 7 does the
            // same around its remaps.
            highWordFlag = true;
            sprites[1] = new SpriteSheet(readChunk(openResource(strings[7]), 0), 3);
            highWordFlag = false;
        } else if (loadStep == 6) {
            collectGarbage();
            sprites[1].paletteRows = 4;
            sprites[1].createImageRange(0, 172, 186, -1, false);
        } else if (loadStep == 7) {
            collectGarbage();
            highWordFlag = true;
            sprites[1].applyRemap(1, readChunk(openResource(strings[7]), 1), false);
            sprites[1].applyRemap(2, readChunk(openResource(strings[7]), 2), false);
            sprites[1].applyRemap(3, readChunk(openResource(strings[7]), 3), false);
            highWordFlag = false;
            // -1 keeps frames 0..7 unchanged. Otherwise frames 8..15 are built and remapped with
            // chunk choice + 1.
            choice = Sprite.randomRange(-1, 1);
            sprites[0] = new SpriteSheet(readChunk(openResource(strings[6]), 0), 1);
            if (choice == -1) {
                sprites[0].createImageRange(0, 0, 7, -1, false);
            } else {
                sprites[0].createImageRange(0, 8, 15, -1, false);
                sprites[0].applyRemap(1, readChunk(openResource(strings[6]), choice + 1), true);
            }
            sprites[0].createImageRange(0, 16, -1, -1, true);
            sprites[1].copyImages(0, sprites[1].frameCount - 4, sprites[1].frameCount - 1, 0);
            sprites[1].createImageRange(1, 0, -2, 0, false);
            sprites[1].createImageRange(2, 0, -2, 0, false);
            sprites[1].createImageRange(3, 0, -2, 0, false);
        } else if (loadStep == 8) {
            collectGarbage();
            loadTileRow(choiceB, true);
        } else if (loadStep == 9) {
            collectGarbage();
            drawRow(choiceB, true);
        } else if (loadStep == 10) {
            collectGarbage();
            loadTileRow(choiceA, false);
        } else if (loadStep == 11) {
            collectGarbage();
            drawRow(choiceA, false);
        } else if (loadStep == 12) {
            collectGarbage();
            sprites[11] = new SpriteSheet(readChunk(openResource(strings[17]), 0), 0);
            sprites[11].createImageRange(0, 0, -1, -1, true);
            actors[1] = new Sprite(23, 0);
        } else if (loadStep == 13) {
            collectGarbage();
            String string = "/STFO/victory.bin";
            // Language index 0 selects the _PT variant of the sheet.
            if (GloftGLMH.languageIndex == 0) {
                string = "/STFO/victory_PT.bin";
            }
            sprites[14] = new SpriteSheet(readChunk(openResource(string), 0), 0);
            // With difficulty 16 only frames from 4 onward are built.
            if (difficulty == 16) {
                sprites[14].createImageRange(0, 4, -1, -1, true);
            } else {
                sprites[14].createImageRange(0, 0, -1, -1, true);
            }
            if (difficulty != 16) {
                sprites[21] = new SpriteSheet(readChunk(openResource(strings[27]), 0), 0);
                sprites[21].createImageRange(0, 0, -1, -1, true);
            }
            sprites[25] = new SpriteSheet(readChunk(openResource(strings[31]), 0), 0);
            // A choice of 0 means the player's own pick stored in saveData[74]. Any other value
            // maps to cell choice - 1.
            cell = choiceB == 0 ? (int) saveData[74] : choiceB - 1;
            sprites[25].createImageRange(0, cell, cell, -1, false);
            cell = choiceA == 0 ? (int) saveData[74] : choiceA - 1;
            sprites[25].createImageRange(0, cell, cell, -1, true);
            collectGarbage();
        } else if (loadStep == 14) {
            collectGarbage();
            enemies = new Unit[8];
            for (i = 0; i < 8; ++i) {
                enemies[i] = new Unit(1, 0);
            }
            resetGame2();
        } else if (loadStep == 15) {
            collectGarbage();
            loadLevel();
        } else if (loadStep == 16) {
            collectGarbage();
            createBall();
            if (difficulty == 16) {
                loadStage();
            } else if (idleCounter == -1) {
                if (difficulty == 32) {
                    enemies[0].setState(2);
                    enemies[0].engaged = true;
                    enemies[0].setAnimation(1, ((Sprite) enemies[0]).direction);
                    player.addFlags(1);
                    Racer racer = player;
                    player.lockedTarget = 0;
                    racer.targetIndex = 0;
                } else {
                    loadLevelData2();
                }
            } else if (idleCounter == 0) {
                loadScene();
            }
            if (difficulty == 16) {
                ResourceLoader.loadChunks(2);
                firstRun = true;
            } else {
                ResourceLoader.loadChunks(4);
                firstRun = false;
            }
            collectGarbage();
            needsRedraw = true;
            clearKeyState();
            ++loadStep;
        } else if (loadStep < 19) {
            ++loadStep;
            clearKeyState();
        }
        collectGarbage();
        // Steps below 16 advance here. Step 16 advances itself, steps 17 and 18 advance in the
        // branch above, and step 19 waits for a key.
        if (loadStep < 16) {
            ++loadStep;
        } else {
            // The prompt shows on 3 of every 6 frames.
            if (frameCounter % 6 < 3) {
                drawWrappedText(strings[161], 120, 289, 16);
            }
            if (loadStep == 19 && isKeyHeld(8208)) {
                if (difficulty == 16) {
                    gameState = 10;
                } else {
                    gameState = 5;
                }
            }
        }
    }

    static void drawSummary() {
        titleY = 176;
        drawScreen(false);
        drawText = false;
        if (slotIndex < 4) {
            drawWrappedText(choiceB == 0 ? playerName2 : strings[237 + choiceB - 1], 110, 79, 8192);
            drawText = true;
            drawWrappedText(choiceB == 0 ? playerName2 : strings[237 + choiceB - 1], 120 - (fontHeight + 4 + 18) / 2 + 4 + 18, 79, 8192);
            // The icon and name are centred as one block around x 120: with fontHeight 40 the icon
            // is at 89 and the name at 111, past the 18-pixel icon and 4-pixel gap.
            drawFrame(0, -1, 120 - (fontHeight + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[25].drawCell(graphics, choiceB == 0 ? (int) saveData[74] : choiceB - 1, 120 - (fontHeight + 4 + 18) / 2, 75, 0, 0, -1);
        } else {
            drawWrappedText(choiceA == 0 ? playerName2 : strings[237 + choiceA - 1], 110, 79, 8192);
            drawText = true;
            drawWrappedText(choiceA == 0 ? playerName2 : strings[237 + choiceA - 1], 120 - (fontHeight + 4 + 18) / 2 + 4 + 18, 79, 8192);
            drawFrame(0, -1, 120 - (fontHeight + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[25].drawCell(graphics, choiceA == 0 ? (int) saveData[74] : choiceA - 1, 120 - (fontHeight + 4 + 18) / 2, 75, 0, 0, -1);
        }
        drawWrappedText(cursorY2 < 4 ? names[cursorY2] : strings[cursorY2], 120, 97, 16);
        drawSprite(13, 2, seed, 120, 119, 0, -1);
        // Every fourth slot shows a single value under a different label. The others show all
        // four.
        if (slotIndex % 4 == 3) {
            drawWrappedText(strings[177], 25, 163, 8192);
        } else {
            drawWrappedText(strings[167], 25, 163, 8192);
        }
        drawWrappedText("" + grid[slotIndex][0], 215, 163, 8225);
        if (slotIndex % 4 != 3) {
            drawWrappedText(strings[168], 25, 185, 8192);
            drawWrappedText("" + grid[slotIndex][1], 215, 185, 8225);
            drawWrappedText(strings[171], 25, 207, 8192);
            drawWrappedText("" + grid[slotIndex][2], 215, 207, 8225);
            drawWrappedText(strings[170], 25, 229, 8192);
            drawWrappedText("" + grid[slotIndex][3], 215, 229, 8225);
        }
        if (isKeyHeld(2105360)) {
            // saveData[64] values 1, 6 and 11 go to state 32 before difficulty is checked.
            if (saveData[64] == 1 || saveData[64] == 6 || saveData[64] == 11) {
                gameState = 32;
            } else if ((difficulty & 0x21) != 0) {
                setScreen(24, 0, true);
            } else if (difficulty == 4) {
                if (saveData[20] == 3 || saveData[20] == 8 || saveData[20] == 13) {
                    gameState = 20;
                    confirmFlag = 0;
                } else {
                    setScreen(76, 0, false);
                }
            }
            clearKeyState();
        }
        // The animation advances once and holds on its last cell.
        if (seed < sprites[13].getCellIndex(2) - 1) {
            ++seed;
        }
        drawSoftLabels(true, 74, -1);
    }

    static void drawFinalPanel() {
        // Frame row * 2 + step gives 4 for value 1, 2 for value 6 and 3 otherwise. step is never
        // 0.
        int step = saveData[64] == 1 ? 2 : (saveData[64] == 6 ? 2 : 1);
        int row = 0;
        if (saveData[64] == 1) {
            row = 1;
        } else if (saveData[64] == 6) {
            row = 0;
        } else {
            row = 1;
        }
        titleY = difficulty == 32 ? 81 : (difficulty == 1 ? 82 : 83);
        drawScreen(false);
        // The first call only loads the sheet and shows the loading text. The panel is drawn from
        // the next call on.
        if (sprites[26] == null) {
            drawStringIndex(141);
            sprites[26] = new SpriteSheet(readChunk(openResource(strings[32]), 0), 0);
            sprites[26].createImageRange(0, 0, -1, -1, false);
            sprites[26].createImageRange(1, 0, 0, -1, false);
            sprites[26].createImageRange(2, 0, 0, -1, false);
            sprites[26].createImageRange(3, 1, 1, -1, false);
            sprites[26].createImageRange(4, 1, 1, -1, false);
            clearKeyState();
            panelStep = 1;
        } else {
            drawMessage(615, 120, 100, -436207344);
            drawFrame(0, -1, 73, 198, 91, 43);
            sprites[26].drawFrame(graphics, row, 118, 201, 0, 0, 0, step == 0 ? 0 : row * 2 + step, -1);
            if (isKeyHeld(2105360)) {
                if ((difficulty & 0x21) != 0) {
                    setScreen(24, 0, true);
                } else if (difficulty == 4) {
                    if (saveData[20] == 3 || saveData[20] == 8 || saveData[20] == 13) {
                        gameState = 20;
                        confirmFlag = 0;
                    } else {
                        setScreen(76, 0, false);
                    }
                }
                // Releasing slot 26 makes the next entry load the sheet again.
                releaseSprite(26);
                clearKeyState();
            }
            drawSoftLabels(true, 74, -1);
        }
    }
}
