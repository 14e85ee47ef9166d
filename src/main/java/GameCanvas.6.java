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
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one canvas shares the menu cursor, screen mode and save bytes with
 * the helper methods it calls.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Screen mode selector; the values written here are 3, 5, 8, 10, 17, 25, 26 and 31, and
     * paintPanel shows the hint icon only in mode 3.
     */
    public static int screenState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean paused;
    public static boolean debugFlag = false;
    public static boolean busyFlag = false;
    public static long startTime;
    public static long frameTime;
    public static int scrollX;
    public static int mapTop;
    public static int pressedKeys;
    public static int charIndex;
    
    /**
     * Sprite table indexed by fixed slots: 10 header art, 11 and 12 menu art, 21 menu cursor, 24
     * portraits.
     */
    public static Sprite[] sprites;
    public static int levelRow;
    public static int levelCol;
    /**
     * Reset to 0 when menu action 7 starts a run.
     */
    public static int levelIndex;
    
    static int cameraX;
    static int cameraY;
    /**
     * Added to cameraX and cameraY when paintPanel repaints the field view.
     */
    static int cameraOffsetX;
    static int cameraOffsetY;
    
    /**
     * Slots 0 to 7 of the draw-order sort come from these eight units.
     */
    static Unit[] units;
    /**
     * Slots 8 to 11 of the draw-order sort read their depth from these four entries.
     */
    static RandomUtil[] buttons;
    /**
     * Always occupies the last draw-order slot, 12.
     */
    static Boss boss;
    
    static int levelIndex2;
    static int introStep;
    /**
     * Second card of a match; 0 means the player's own name and portrait in the header.
     */
    static int selectedItem;
    /**
     * First card of a match; 0 likewise shows the player, otherwise the header uses entry
     * currentCard - 1.
     */
    static int currentCard;
    static int resultRank;
    static int bonusCount;
    static boolean actionPending;
    static boolean confirmed;
    /**
     * Set to 2 by the default setup and 32 by the random one; the value 16 makes resuming from the
     * pause menu choose screen 10 instead of 5.
     */
    static int difficulty;
    static boolean stateFlag = false;
    
    static Image[] images;
    static boolean imageFlag;
    static int pageIndex = 0;
    static int lastPageIndex = 0;
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static int scrollSpeed = 0;

    // blue shades of the fade-in background
    static final int[] fadeShades = {17, 45, 73, 102, 132, 159, 186, 213, 232};

    public static int maxRows = 4;
    public static int backtrackCount = 0;
    static int auxState;

    static String[] strings;
    
    /*----------------------------------------------------------------
    |   Variables for the menu
    ----------------------------------------------------------------*/
    public static int menuId;
    /**
     * Row of the selected item within the current menu; handleMenuInput keeps it in 0 to count - 1
     * by taking every step modulo the item count.
     */
    public static int cursor;
    /**
     * Pause-style layout: items are stacked 13 px apart from a centred top, row 2 is reserved and
     * skipped, and the HUD stays inactive.
     */
    public static boolean compactMode;
    /**
     * When true the next paint rebuilds the whole screen; when false only the cursor strip or the
     * hint icon is repainted.
     */
    public static boolean redraw = true;
    public static boolean cursorMoved;
    /**
     * Written by drawMenuItem whenever it draws the selected row, so paintMenu can repaint the row
     * the cursor is leaving.
     */
    static int cursorPrevRow;
    /**
     * Top of the cursor strip (item y minus 2) with cursorHeight 17, used by paintPanel to clear
     * just that band.
     */
    static int cursorY2;
    static int cursorHeight;
    /**
     * Index into strings of the title shown on the menu backdrop; -1 shows no title.
     */
    static int drawMode;
    static int fontHeight;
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
     * Cursor row saved when menu 19 is confirmed or left.
     */
    static int defaultMenu = 0;
    /**
     * Holds the key code of a pending confirm or back press until the action part of
     * handleMenuInput consumes it and resets it to 0.
     */
    static int hoverRow;
    /**
     * One entry per drawable: 8 units, 4 buttons and the boss; after sortDrawOrder it lists slot
     * numbers in ascending depth.
     */
    public static int[] activeSlots = new int[13];
    public static int[] sortKeys = new int[13];
    
    /*----------------------------------------------------------------
    |   Miscellaneous
    ----------------------------------------------------------------*/
    public static int[] timers;
    /**
     * One-frame highlight of the left gauge frame; drawGauge clears it after one active paint.
     */
    public static boolean cheatEnabled = false;
    /**
     * One-frame highlight of the right gauge frame, cleared the same way.
     */
    public static boolean flashRight = false;
    /**
     * Entries 0 and 1 are printed as numbers in the centre of the header.
     */
    public static short[] defaultSlots;
    /**
     * Advanced once per active HUD paint; its parity drives every gauge blink.
     */
    static int blinkCounter;
    /**
     * Forces paintHud to repaint names and portraits once; it is cleared after that paint.
     */
    public static boolean headerDirty = false;
    /**
     * Reset to -1 when the timer-slot popup takes over the header.
     */
    public static int activeSound = -1;
    /**
     * A value above 0 makes paintHud draw the chain banner instead of the header.
     */
    public static int chainCount = -1;
    /**
     * Receives the chosen time limit in milliseconds, not a clock reading.
     */
    public static long gameStartTime;
    /**
     * Win-condition index into difficultyTimes; 0 to 3 pick a time limit and 4 and up pick a
     * count.
     */
    public static int difficulty2;
    // win conditions 0-3 are time limits in ms, the rest are counts
    public static final int[] difficultyTimes = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int maxHits = 5;
    static boolean hasBackground;
    static int pendingAction;
    /**
     * When 0 or more, the header bars are blanked and a popup replaces the normal header.
     */
    public static int activeTimerSlot = -1;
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
    public static String playerName;
    public static int difficulty3;
    /**
     * Settings bytes: 0 to 3 mirror option items 34, 31, 32 and 33, 5 selects the match mode, 6
     * enables the help icon and 17 hides the first row of menu 41.
     */
    static byte[] saveData;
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
}
