/*
 * Runs several per-frame menu screens of a game: a two-pick card grid, a stat-point editor over
 * four slots, a layout settings screen, a new-game menu and a setup screen that picks slot types
 * and names. Each update method first repaints its area with fillRect, drawTextColor and sprite
 * paints. It then tests isKeyDown for its keys and changes the shared static state (cursor,
 * cursorIndex, currentSlot, saveData bytes, levelData2 rows). It leaves through setScreen, often
 * after writing the record with loadSaveRecord(true). The redraw, cursorMoved and cursorPrev flags
 * carry partial-repaint decisions from one frame to the next.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so values set by one screen's update, such as currentSlot, cursor or
 * savedBytes, are still there when another screen's update runs.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

    public static int screenState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean isRunning;
    public static boolean paused = false;
    public static boolean enableDebug = false;
    public static long startTime;
    public static long frameTime;
    public static int mapTop;
    public static int keyMask;
    public static int bonusPoints;
    public static Sprite[] sprites;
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
    static int selectedItem;
    static int currentCard;
    /**
     * In updateSlotSelect this is 0 while currentCard is being picked and 1 while selectedItem is
     * being picked.
     */
    static int resultRank;
    /**
     * Frame of sprite 24 painted as the grid background; it is 1 when the grid shows ids 40 and up
     * and 0 for ids below 40.
     */
    static int bonusCount;
    static short[][] actionTable = new short[8][4];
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
    static String[] strings;
    public static int menuId;
    public static int cursor;
    /**
     * Forces a full repaint of the current screen on its next frame; the update methods clear it
     * once they have painted.
     */
    public static boolean redraw = true;
    public static boolean cursorMoved;
    /**
     * Row the cursor just left, or -1 when none; updateOptionsMenu sets it to 5 after distributing
     * points so that every row repaints.
     */
    static int cursorPrev;
    static int drawMode;
    public static String playerName;
    public static String[] names;
    /**
     * Per-slot base values sit at 82 + slot * 13 + column, 13 bytes per slot. Slot 2's column 10,
     * for example, is index 82 + 26 + 10 = 118.
     */
    static byte[] saveData;
    static boolean saveDirty;
    public static int currentSlot;
    /**
     * One 13-byte row per slot. updateOptionsMenu keeps the slot's spare points at index 11;
     * updateNewGame rebuilds it as a 10-row table.
     */
    public static byte[][] levelData2;
    public static int cursorIndex;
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

}
