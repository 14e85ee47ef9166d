/*
 * Full-screen game canvas whose static state and helpers latch keypad input, lay out and draw
 * text, page dialog bubbles, draw map tiles and load resources. The key callbacks collect bit
 * masks between frames, and updateKeyState turns them once per frame into newly pressed, released
 * and held masks that isHeld and isPressedNow read. Text goes through drawText, which wraps lines
 * using per-font glyph widths from the sprites array and markup codes inside the string. Map cells
 * are painted into an off-screen buffer that wraps in both directions. Strings, their screen
 * positions and the application name come from binary resources read by loadStrings.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int screenState = 0;
    public static Graphics graphics = null;
    public static boolean paused = false;
    public static boolean busyFlag = false;
    public static long startTime = 0;
    public static long frameTime = 0;
    public static int scrollX = 0;
    public static int mapTop = 0;
    public static int pressedKeys = 0;
    public static int comboTimer = 0;
    public static int charIndex = 0;
    public static int hitCount = 0;
    public static int keyReleased = 0;
    public static int frameCount = 0;
    public static int keyMask = 0;
    public static int bonusPoints = 0;
    public static Sprite[] sprites = null;
    public static boolean altLayout = true;
    public static String appName;
    public static String appVersion;
    public static int menuId;
    static int mapWidth;
    static int busyTimer;
    static byte[] soundBuffer;
    static int[] scratchBuffer;
    static RandomUtil activeWidget;
    static int selectedItem;
    static int currentCard;
    static boolean actionPending;
    static int difficulty;
    /**
     * Read in pairs by loadStrings: entries 2n and 2n+1, with n taken from saveData[73], give the
     * string indices copied into slots 282 and 283.
     */
    static final byte[] indexTable = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    public static int healthTarget = 0;
    public static int coinCount = 0;
    public static int lastCursor = 0;
    public static int savedScore = 0;
    public static int savedLevel = 0;
    static int levelIndex2;
    static int introStep;
    static int itemCount;
    static String[] strings;
    public static int cursor;
    public static boolean compactMode;
    public static boolean redraw = true;
    static int fontHeight;
    public static short[] defaultSlots = null;
    public static boolean editMode = false;
    static int headerIndex;
    public static long gameStartTime;
    public static int difficulty2;
    /**
     * Only entries 4 to 7 are read by updateCheatCode, and only when difficulty2 is above 3; in
     * that case they are cast to short and stored in defaultSlots.
     */
    public static final int[] difficultyTimes = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int resultTimer = 0;
    static boolean hasBoss;
    static boolean dialogShowing;
    static short[] cellWeights;
    static int pendingAction;
    static int flashCount;
    static boolean cancelled;
    public static int viewportX;
    public static int viewportY;
    // pixel height of the vertically wrapping tile buffer
    static int bufferHeight = (bufferRows + 1) * 16;
    static Image buffer;
    public static Graphics bufferGraphics;
    public static DirectGraphics directGraphics;
    /**
     * Indexed by font number, which is bits 12 to 15 of the drawText flags. Each entry is that
     * font's line height in pixels, so font 0 lines are 14 pixels apart.
     */
    public static final int[] columnCounts = {14, 11, 11};
    /**
     * Indexed by font number like columnCounts; each entry is the index into sprites of the glyph
     * sheet that font draws with.
     */
    public static final int[] rowCounts = {11, 21, 23};
    public static boolean drawEnabled = true;
    public static boolean compact = false;
    static boolean collisionEnabled;
    static int dialogTimer;
    static int dialogBase;
    static int dialogCursor;
    static int dialogAlt;
    static boolean dragReleased;
    static int dialogStringIndex;
    public static Image backgroundImage2;
    public static Image bannerImage;
    /**
     * speedTable, accelTable and gravityTable each hold five keyToMask values. updateCheatCode
     * compares the press mask collected so far in the frame against them, one step at a time.
     */
    static final int[] speedTable = {262144, 524288, 8192, 16384, 524288};
    static final int[] accelTable = {524288, 16384, 8192, 524288, 262144};
    static final int[] gravityTable = {16384, 524288, 8192, 262144, 16384};
    static int shakeTimer = 0;
    static boolean shaking = false;
    static int shakeTarget = -1;
    public static boolean needsReload = false;
    public static int loadedLevel = -1;
    static boolean hasHelp = true;
    public static DataInputStream dataReader = null;
    public static String playerName;
    public static String[] names;
    static long lastTickMillis = 0;
    public static int currentKey;
    public static SoundPlayer sound;
    static byte[] saveData;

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

}
