package STFO;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends javax.microedition.lcdui.Canvas implements Runnable {
  public static javax.microedition.lcdui.Graphics graphics;
  public static Display display = null;

  public static boolean paused;
  public static boolean running = false;

  public static long clockMillis;
  public static long frameCounter;

  public static int heldKeys;
  public static int heldKeys2;
  public static int flags;
  public static int currentKeys;
  public static int charIndex;
  public static int heldMask;
  public static int pressedMask;
  public static int keyEvents;
  public static int currentKeyMask;
  public static int fadeStep;
  public static Random random = new Random();

  public static SpriteSheet[] sprites;
  public static boolean firstTrack = true;

  static String message = null;

  static long timerMark = 0L;

  static int mapWidth2;
  static int mapHeight;
  static byte[] mapData;
  static int baseX;
  static int baseY;
  static Enemy[] enemies;
  static Sprite boss;
  static Sprite[] bullets;
  static Racer player;
  static int choiceA;
  static int choiceB;
  static int gameState = 0;
  public static int currentScreen;

  // packed camera position per recorded frame: x / 2 in the low 9 bits, y / 2 above
  public static short[] viewPositions = new short[130];
  public static boolean inputLocked = false;
  public static int activeView = GameCanvas2.defaultView;
  public static boolean busy;
  public static int animFrame;
  public static short[] viewStates = new short[1560];
  static String[] strings;
  public static int level;
  public static int levelPart;
  static int fontHeight;
  public static int highlightColor = 65280;
  public static int selection = 0;
  public static int leftKey = -1;
  public static int rightKey = -1;
  public static int scrollValue = 0;

  static int textIndex;

  public static int cameraFollowTimer;

  static boolean hasBoss;

  static boolean bossActive;
  static short[] bubbleData;

  static int idleCounter;
  static int animTick;
  static boolean optionLocked;

  public static boolean panelVisible;

  static int tileLeft;

  static int tileTop;

  static int prevTileX;

  static int prevTileY;

  public static short mapX = 0;
  public static short mapWidth = 320;
  static short mapTiles = (short) ((mapWidth + 16 - 1) / 16);
  public static boolean animating;
  public static javax.microedition.lcdui.Image backgroundImage;
  public static javax.microedition.lcdui.Image logoImage;
  public static int mapColumns;
  public static int tileColumns;
  static int bufferHeight = (mapTiles + 1) * 16;
  static javax.microedition.lcdui.Image bufferImage;
  public static javax.microedition.lcdui.Graphics bufferGraphics;

  public static final int[] fontHeights = new int[] { 14, 11, 12 };

  public static final int[] fontWidths = new int[] { 12, 22, 24 };

  public static boolean drawText = true;

  public static boolean textOverflow = false;

  static boolean bubbleActive;
  static int delayA;
  static int delayB;
  static int delayC;
  static int delayD;
  static boolean bubbleDone;
  static int bubbleIndex;
  static int lastKeyCode = 0;
  static int[] levelPtrs;
  public static String playerName2;
  public static String[] names = new String[4];
  static byte[] saveData = new byte[134];

  public static void updateCamera() {
    int targetX = 0;
    int targetY = 0;
    int targetSpeedX = 0;
    int targetSpeedY = 0;
    if (!busy) {
      boolean selectedMode = false;

      targetX = player.posX >> 8;
      targetY = player.posY >> 8;
      targetSpeedX = player.velocityX >> 8;
      targetSpeedY = 0;
      if (player.isFlagA()) {
        targetX = enemies[player.targetIndex].posX >> 8;
        targetY = enemies[player.targetIndex].posY >> 8;
        targetSpeedX = enemies[player.targetIndex].stepX >> 8;
        targetSpeedY = enemies[player.targetIndex].stepY >> 8;
        // Targets 3 and 7 force a speed of 10, so the camera moves 12 pixels per tick toward them.
        if ((player.targetIndex == 3) || (player.targetIndex == 7)) {
          targetSpeedX = 10;
        } else if (panelVisible && targetX < 450) {
          selectedMode = true;
        }
      }
      // A negative cameraFollowTimer disables this override. It counts up each tick. From 15 on,
      // the camera follows enemy weaponType (0 to 7) or the fixed point (450, 250). On exactly
      // tick 15 it jumps there instead of easing.
      if (cameraFollowTimer >= 0) {
        cameraFollowTimer++;
        if (cameraFollowTimer >= 15) {
          if ((Racer.weaponType >= 0) && (Racer.weaponType <= 7)) {
            targetX = enemies[Racer.weaponType].posX >> 8;
            targetY = enemies[Racer.weaponType].posY >> 8;
            targetSpeedX = enemies[Racer.weaponType].stepX >> 8;
            targetSpeedY = enemies[Racer.weaponType].stepY >> 8;
          } else {
            targetX = 450;
            targetY = 250;
            targetSpeedX = 2;
          }
          if (cameraFollowTimer == 15) {
            baseX = targetX - 120;
            baseY = targetY - 160;
          }
        }
        selectedMode = true;
      }
      int speedValue = 0;
      if (targetSpeedX < 0) {
        speedValue = -targetSpeedX;
      } else if (targetSpeedX == 0) {
        speedValue = 2;
      } else {
        speedValue = targetSpeedX;
      }
      int widthOffset = 75;
      if (panelVisible) {
        // The target's screen x is 115 to 120 normally. With the panel shown it is 120 to 125 in
        // selected mode and 40 to 45 otherwise.
        widthOffset = selectedMode ? 80 : 0;
      }

      // The camera rests while the target sits between 40 + widthOffset and 45 + widthOffset
      // pixels from the left edge. Otherwise it steps by speedValue + 2 and snaps once closer than
      // one step. A stationary target gives speedValue 2, so the step is 4 pixels.
      if (baseX > targetX - 40 - widthOffset) {
        if (baseX - (targetX - 40 - widthOffset) > speedValue + 2) {
          baseX -= speedValue + 2;
        } else {
          baseX = targetX - 40 - widthOffset;
        }
      } else if (baseX < targetX - 45 - widthOffset) {
        if ((targetX - 45 - widthOffset) - baseX > speedValue + 2) {
          baseX += speedValue + 2;
        } else {
          baseX = targetX - 45 - widthOffset;
        }
      }

      // With no vertical target speed, a hard clamp keeps the target 120 to 280 pixels below the
      // view top. With one, the view moves at the target's speed, but only while that brings the
      // target toward this band.
      if (targetSpeedY == 0) {
        if (baseY > targetY - 120) {
          baseY = targetY - 120;
        } else if (baseY < targetY - 280) {
          baseY = targetY - 280;
        }
      } else if (((baseY > targetY - 280) && (targetSpeedY < 0))
          || ((baseY < targetY - 120) && (targetSpeedY > 0))) {
        baseY += targetSpeedY;
      }

      // Keeps the view inside the map: mapWidth2 by mapHeight tiles of 16 pixels, against a 240 by
      // 320 view.
      if (baseX < 0) {
        baseX = 0;
      } else if (baseX > (mapWidth2 * 16) - 240) {
        baseX = (mapWidth2 * 16) - 240;
      }

      if (baseY < 0) {
        baseY = 0;
      } else if (baseY > ((mapHeight * 16) - 320) + 0) {
        baseY = ((mapHeight * 16) - 320) + 0;
      }

      // While input is locked, each tick records the camera and bullet animations into slot
      // activeView, which must stay below 130. Each bullet has its own block of 390 shorts, three
      // per slot, with animId in the low byte and frame in the high byte.
      if (inputLocked) {
        viewPositions[activeView] = (short) (baseX >> 1);
        viewPositions[activeView] = (short) (viewPositions[activeView] | ((baseY >> 1) << 9));
        viewStates[0 + (activeView * 3) + 0] = (short) (bullets[0].animId | (bullets[0].frame << 8));
        viewStates[390 + (activeView * 3) + 0] = (short) (bullets[1].animId | (bullets[1].frame << 8));
        viewStates[780 + (activeView * 3) + 0] = (short) (bullets[2].animId | (bullets[2].frame << 8));
        viewStates[1170 + (activeView * 3) + 0] = (short) (bullets[3].animId | (bullets[3].frame << 8));
      }
    } else {
      // When busy, the camera is not steered but replayed from slot animFrame, along with the four
      // bullet animations.
      baseX = (viewPositions[animFrame] & 511) << 1;
      // y comes back from the bits above the packed x. x always restores to an even value, so a
      // baseX of 301 is stored as 150 and replayed as 300.
      baseY = (viewPositions[animFrame] << 1) >> 9;
      bullets[0].animId = viewStates[0 + (animFrame * 3) + 0] & 255;
      bullets[1].animId = viewStates[390 + (animFrame * 3) + 0] & 255;
      bullets[2].animId = viewStates[780 + (animFrame * 3) + 0] & 255;
      bullets[3].animId = viewStates[1170 + (animFrame * 3) + 0] & 255;
      bullets[0].frame = (viewStates[0 + (animFrame * 3) + 0] >> 8) & 255;
      bullets[1].frame = (viewStates[390 + (animFrame * 3) + 0] >> 8) & 255;
      bullets[2].frame = (viewStates[780 + (animFrame * 3) + 0] >> 8) & 255;
      bullets[3].frame = (viewStates[1170 + (animFrame * 3) + 0] >> 8) & 255;
    }

  }

  /**
   * Keeps a wrap-around tile cache 256 pixels (16 columns) wide and bufferHeight (21 rows, 336
   * pixels) high, then copies the visible part to the screen. mapWidth serves as the view height
   * here.
   */
  static void refreshViewport(int cameraX, int cameraY) {
    int tileX = cameraX >> 4;
    int tileRight = tileX + 15;
    int tileY = cameraY >> 4;
    int tileBottom = tileY + mapTiles;
    // Redraws the whole cache when animating is set or the view moved further than the cache
    // covers. Otherwise only newly exposed columns and rows are drawn below.
    if (animating || (tileLeft > tileX ? tileLeft - tileX
        : tileX - tileLeft) > 16 || (tileTop > tileY ? tileTop - tileY
            : tileY - tileTop) > (mapWidth / 16) + 1) {
      animating = false;
      tileLeft = tileX;
      tileTop = tileY;
      prevTileX = tileRight;
      prevTileY = tileBottom;
      drawTileRange(tileX, tileY, tileRight, tileBottom);
    }
    int startCol = 0;
    int endCol = 0;
    int startRow = 0;
    int endRow = 0;
    if (tileLeft != tileX) {
      if (tileLeft < tileX) {
        // Starting after the old right edge relies on the step being at most 16 columns, which the
        // full redraw above ensures.
        startCol = prevTileX + 1;
        endCol = tileRight;
      } else {
        startCol = tileX;
        endCol = tileLeft - 1;
      }
      drawTileRange(startCol, tileY, endCol, tileBottom);
      tileLeft = tileX;
      prevTileX = tileRight;
    }
    if (tileTop != tileY) {
      if (tileTop < tileY) {
        startRow = prevTileY + 1;
        endRow = tileBottom;
      } else {
        startRow = tileY;
        endRow = tileTop - 1;
      }
      drawTileRange(tileX, startRow, tileRight, endRow);
      tileTop = tileY;
      prevTileY = tileBottom;
    }
    // the tile buffer wraps around, so the visible area may need up to four copies
    int cameraTileX = cameraX % 256;
    int cameraTileY = cameraY % bufferHeight;
    int cameraTileMaxX = (cameraX + 240) % 256;
    int cameraTileMaxY = (cameraY + mapWidth) % bufferHeight;
    if (cameraTileMaxX > cameraTileX) {
      if (cameraTileMaxY > cameraTileY) {
        drawLayer(cameraTileX,
            cameraTileY,
            240,
            mapWidth,
            0,
            mapX);

      } else {
        drawLayer(cameraTileX,
            cameraTileY,
            240,
            mapWidth - cameraTileMaxY,
            0,
            mapX);

        drawLayer(cameraTileX,
            0,
            240,
            cameraTileMaxY,
            0,
            mapX + mapWidth - cameraTileMaxY);

      }
    } else if (cameraTileMaxY > cameraTileY) {
      drawLayer(cameraTileX,
          cameraTileY,
          240 - cameraTileMaxX,
          mapWidth,
          0,
          mapX);

      drawLayer(0,
          cameraTileY,
          cameraTileMaxX,
          mapWidth,
          240 - cameraTileMaxX,
          mapX);

    } else {
      drawLayer(cameraTileX,
          cameraTileY,
          240 - cameraTileMaxX,
          mapWidth - cameraTileMaxY,
          0,
          mapX);

      drawLayer(cameraTileX,
          0,
          240 - cameraTileMaxX,
          cameraTileMaxY,
          0,
          mapX + mapWidth - cameraTileMaxY);

      drawLayer(0,
          cameraTileY,
          cameraTileMaxX,
          mapWidth - cameraTileMaxY,
          240 - cameraTileMaxX,
          mapX);

      drawLayer(0,
          0,
          cameraTileMaxX,
          cameraTileMaxY,
          240 - cameraTileMaxX,
          mapX + mapWidth - cameraTileMaxY);

    }
  }

  /**
   * Draws map cells into the cache, wrapping positions by the cache size. Cells outside the map
   * are skipped, keeping whatever the cache held there.
   */
  private static void drawTileRange(int startX, int startY, int endX, int endY) {
    int unusedCount = 0;
    javax.microedition.lcdui.Graphics gfx = bufferGraphics;
    byte[] mapDataLocal = mapData;
    int frameWidth = 256;
    int tileSize = 16;
    int row = (startY << 4) % bufferHeight;
    int ty = startY;
    while (ty <= endY) {
      int col = (startX << 4) % frameWidth;
      int tx = startX;
      while (tx <= endX) {
        int tileIndex = tx >= 0 && tx < mapWidth2 && ty >= 0 && ty < mapHeight
            ? ((ty * mapWidth2) + tx) << 1
            : -1;
        if (tileIndex >= 0) {
          // Each cell is two bytes. The 12-bit tile id is the low nibble of the first byte above
          // the whole second byte. First-byte bit 5 picks logoImage (set) or backgroundImage
          // (clear), each with its own column count.
          int tileId = (mapDataLocal[tileIndex + 1] & 255)
              | ((mapDataLocal[tileIndex] & 15) << 8);
          int mirrorFlag = mapDataLocal[tileIndex] & 128;
          int flipFlag = mapDataLocal[tileIndex] & 64;
          boolean drawFromFirst = (mapDataLocal[tileIndex] & 32) == 0;
          int numPerRow = drawFromFirst ? mapColumns : tileColumns;
          int imageY = (tileId / numPerRow) << 4;
          int imageX = (tileId % numPerRow) << 4;
          // tile bits 7 and 6 select the drawRegion transform
          int flip = 0;
          // 2 is TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180, so both bits give 3, TRANS_ROT180.
          if (mirrorFlag != 0) {
            flip |= 2;
          }
          if (flipFlag != 0) {
            flip |= 1;
          }
          gfx.setClip(col, row, tileSize, tileSize);
          javax.microedition.lcdui.Image mapImage = drawFromFirst
              ? backgroundImage
              : logoImage;
          // Tile ids whose row lies past the bottom of the tile image draw nothing.
          if (imageY + tileSize <= mapImage.getHeight()) {
            gfx.drawRegion(mapImage, imageX, imageY, tileSize, tileSize, flip,
                col, row, javax.microedition.lcdui.Graphics.TOP
                    | javax.microedition.lcdui.Graphics.LEFT);

          }
        }
        col += tileSize;
        if (col >= frameWidth) {
          col -= frameWidth;
        }
        tx++;
      }
      row += tileSize;
      if (row >= bufferHeight) {
        row -= bufferHeight;
      }
      ty++;
    }
  }

  private static void drawLayer(int startX,
      int startY,
      int width,
      int height,
      int offsetX,
      int offsetY) {
    setClipRect(graphics, offsetX, offsetY, width, height);
    // Clips to the target rectangle, then places the whole cache so its point (startX, startY)
    // lands at (offsetX, offsetY).
    drawImageAt(bufferImage, offsetX - startX,
        offsetY - startY);
  }

  public static void drawFrame(int fillColor,
      int borderColor,
      int x,
      int y,
      int width,
      int height) {
    // Resets the clip that drawLayer leaves narrowed. A colour of -1 skips the fill or the border.
    // Border lines lie at y - 1 and y + height.
    setClipRect(graphics, 0, 0, 240, 320);
    if (fillColor != -1) {
      graphics.setColor(fillColor);
      graphics.fillRect(x + 0, y + 0, width, height);
    }
    if (borderColor != -1) {
      int yTop = y - 1;
      int yBottom = y + height;
      int xLeft = x;
      int xRight = x + width;
      graphics.setColor(borderColor);
      drawLineSegment(xLeft, yTop, xRight, yTop);
      drawLineSegment(xLeft, yBottom, xRight, yBottom);
      drawLineSegment(xLeft, yTop, xLeft, yBottom);
      drawLineSegment(xRight, yTop, xRight, yBottom);
    }
  }

  public static void setClipRect(javax.microedition.lcdui.Graphics gfx,
      int x,
      int y,
      int width,
      int height) {
    gfx.setClip(x + 0, y + 0, width, height);
  }

  public static void drawLineSegment(int a, int b, int c, int d) {
    graphics.drawLine(a + 0, b + 0,
        c + 0, d + 0);
  }

  public static void drawImageAt(javax.microedition.lcdui.Image image,
      int x,
      int y) {
    // 20 is TOP | LEFT.
    graphics.drawImage(image, x + 0, y + 0, 20);
  }

  public static void fillRectAt(int x, int y, int width, int height) {
    graphics.fillRect(x + 0, y + 0, width, height);
  }

  public static void drawSoftLabels(boolean enabled, int leftKey,
      int rightKey) {
    if (enabled) {
      if (leftKey >= 0) {
        drawWrappedText(
            strings[leftKey], 3, 320 -
                fontHeights[0] - 3, 0);
      }
      if (rightKey >= 0) {
        // Flag 32 right-aligns the label to end at x 237.
        drawWrappedText(
            strings[rightKey], 237, 320 -
                fontHeights[0] - 3, 32);
      }
    } else {
      // A negative level byte means no label. Other values are offsets from string 73.
      int leftIndex = getSignedLevelByte((level + 1) + levelPart, 2);
      int rightIndex = getSignedLevelByte((level + 1) + levelPart, 3);
      if (leftIndex >= 0) {
        drawWrappedText(
            strings[73 + leftIndex], 3, 320 -
                fontHeights[0] - 3, 0);
      }
      if (rightIndex >= 0) {
        drawWrappedText(
            strings[73 + rightIndex], 237, 320 -
                fontHeights[0] - 3, 32);
      }
    }
  }

  public static void drawScrollingText(String text,
      int startX,
      int totalWidth,
      int y) {
    int halfWidth = totalWidth;

    int width = halfWidth / 2;
    // offset runs from 0 down to -(totalWidth - 2) in steps of 2, and the second copy keeps the
    // strip filled. A totalWidth below 2 divides by zero.
    int offset = (int) (-frameCounter % width);
    offset *= 2;
    drawWrappedText(text, offset, startX, y);
    drawWrappedText(text, offset + halfWidth, startX, y);
  }

  public static void drawStringIndex(int index) {
    // Each levelPtrs pair holds x in the high 16 bits and y in the low 16 bits of the first int,
    // and flags in the second.
    drawWrappedText(
        strings[index], levelPtrs[index << 1] >> 16,
        levelPtrs[index << 1] & 65535, levelPtrs[(index << 1) + 1]);

  }

  public static void drawStringAt(int stringIndex, int pairIndex) {
    drawWrappedText(
        strings[stringIndex],
        levelPtrs[pairIndex << 1] >> 16,
        levelPtrs[pairIndex << 1] & 65535,
        levelPtrs[(pairIndex << 1) + 1]);

  }

  // flags: low nibble colour, bits 4-7 alignment, 0x100 wrap, 0x200 background,
  // 0x800 '$' sets colour, bits 12-15 font, top byte maximum line width
  public static int drawWrappedText(String text, int x, int y,
      int flags) {
    if (text == null) {
      return 0;
    }
    int lineCount = 0;
    int textLen = text.length();
    int lineStart = 0;
    int lineEnd = 0;
    int unusedA = 0;
    int unusedB = 0;
    int totalWidth = 0;

    int alignMode = flags & 61440;
    int colorIdx = flags & 15;
    // Without the 0x100 bit the width is always 240 and 0x200 is ignored. A width of 255 turns off
    // breaking, so the whole text is one line.
    int maxWidth = (flags & -16777216) >> 24 & 255;
    boolean drawBackground = false;
    boolean boldFlag = false;
    if ((flags & 256) == 0) {
      maxWidth = 240;
    } else if ((flags & 512) != 0) {
      drawBackground = true;
    }
    boolean autoBreak = true;
    if (maxWidth == 255) {
      autoBreak = false;
      lineEnd = textLen;
    }
    if ((flags & 2048) != 0) {
      boldFlag = true;
    }

    // In bubble mode, drawing resumes where the last page stopped: at delayA with colour delayC.
    if (bubbleActive) {
      lineStart = delayA;
      lineEnd = delayA;
      colorIdx = delayC;
    }

    textOverflow = false;
    int justify = flags & 240;
    int lineHeight = fontHeights[alignMode >> 12];
    int fontIndex = fontWidths[alignMode >> 12];

    while (lineStart < textLen) {
      int cX = 0;
      int spaceInd = lineEnd + 1;
      int spaceX = 0;
      // '^' ends a line and '|' plus a digit sets the colour. '$' plus a digit switches font, or
      // with 0x800 sets colour 1 for '0' and 0 otherwise. Each pair adds no width.
      while (lineEnd < textLen) {
        if (!autoBreak) {
          break;
        }
        char ch = text.charAt(lineEnd);
        if (ch == '^') {
          lineEnd++;
          break;
        }
        if (ch == '|') {
          lineEnd += 2;
          continue;
        }
        if (ch == '$') {
          if (boldFlag) {
            colorIdx = text.charAt(lineEnd + 1) - 48 == 0 ? 1 : 0;
          } else {
            fontIndex = fontWidths[text.charAt(lineEnd + 1) - 48];
            lineHeight = fontHeights[text.charAt(lineEnd + 1) - 48];
          }
          lineEnd += 2;
          continue;
        }

        // '{' is measured and drawn as glyph 97, 169 as 92 and 161 as 119. Characters outside the
        // font, space included, advance 5 pixels.
        if (ch >= 33 && ch <= 122) {
          cX += sprites[fontIndex].getFrameWidth(ch - 33)
              + 0;
        } else if (ch == 169) {
          cX += sprites[fontIndex].getFrameWidth(92)
              + 0;
        } else if (ch == 161) {
          cX += sprites[fontIndex].getFrameWidth(119)
              + 0;
        } else if (ch >= 191 && ch <= 255) {
          cX += sprites[fontIndex].getFrameWidth(glyphMap[ch - 191])
              + 0;
        } else if (ch == 123) {
          cX += sprites[fontIndex].getFrameWidth(97)
              + 0;
        } else {
          cX += 5;
        }
        // On overflow, the line ends after the last break point if there is one. Otherwise it ends
        // at the character that did not fit.
        if (cX > maxWidth) {
          if (lineEnd > 0) {
            lineEnd++;
          }
          if (spaceX > 0) {
            cX = spaceX;
            lineEnd = spaceInd + 1;
          }
          textOverflow = true;
          break;
        }
        if (ch == ' ') {
          char nextChar = (char) 0;
          if (lineEnd + 1 < textLen) {
            nextChar = text.charAt(lineEnd + 1);
          }
          // A space right before '!' or ':' is no break point, so that punctuation stays with the
          // preceding word.
          if (nextChar != '!' && nextChar != ':') {
            spaceInd = lineEnd;
            spaceX = cX - 5;
          }
        } else if (ch == '.') {
          spaceInd = lineEnd;
          spaceX = cX;
        } else if (ch == '!') {
          spaceInd = lineEnd;
          spaceX = cX;
        } else if (ch == ':') {
          spaceInd = lineEnd;
          spaceX = cX;
        }
        lineEnd++;
      }

      if (totalWidth < cX) {
        totalWidth = cX;
      }
      if (drawBackground) {
        drawFrame(0, -1, 0, y - 2, fontHeight + x + 8, 17);
      }

      int drawX;
      if (justify == 32) {
        drawX = x - cX;
      } else if (justify == 16) {
        drawX = x - cX / 2;
      } else {
        drawX = x;
      }
      for (int i = lineStart; i < lineEnd; i++) {
        int glyph = text.charAt(i);
        if (glyph == '^') {
          break;
        }
        if (glyph == 124) {
          colorIdx = text.charAt(i + 1) - 48;
          i++;
        } else if (glyph == 36) {
          i++;
        } else {
          if (glyph < 128) {
            if (glyph >= 33 && glyph <= 122) {
              glyph -= 33;
            } else {
              if (glyph != 123) {
                drawX += 5;
                continue;
              }
              glyph = 97;
            }
          } else if (glyph == 169) {
            glyph = 92;
          } else if (glyph == 161) {
            glyph = 119;
          } else if (glyph >= 191 && glyph <= 255) {
            glyph = glyphMap[glyph - 191];
          }
          // Glyphs are drawn only within one line height of the 320-pixel screen and at
          // non-negative x.
          if (y >= -lineHeight && y <= 320 +
              lineHeight) {
            if (drawX >= 0 && drawText)
              sprites[fontIndex].drawFrame(graphics, glyph, drawX, y, 0, 0, 0, colorIdx, -1);
            drawX += sprites[fontIndex].getFrameWidth(glyph) + 0;
          }
        }
      }
      lineStart = lineEnd;
      y += lineHeight;
      if (totalWidth < cX) {
        totalWidth = cX;
      }
      lineCount++;

      // A page holds 5 lines, or 2 (3 with hasBoss) when idleCounter is -1 or optionLocked is set.
      // delayB and delayD keep the next page's start and colour, and bubbleDone marks the last
      // page. An early return leaves fontHeight unchanged.
      if (bubbleActive) {
        int duration;
        if (idleCounter != -1 && !optionLocked) {
          duration = 5;
        } else {
          duration = hasBoss ? 3 : 2;
        }

        if (lineStart >= textLen) {
          delayB = lineEnd;
          bubbleDone = true;
        }

        if (lineCount == duration) {
          delayB = lineEnd;
          delayD = colorIdx;
          return lineCount;
        }
      }

    }
    // fontHeight receives the widest line in pixels, which the next call's background box uses.
    fontHeight = totalWidth;
    return lineCount;
  }

  static void drawMessage(int stringIndex, int startX, int startY, int flags) {
    String text = strings[stringIndex];
    int i = 0;
    int len = text.length();
    // expand "~n" placeholders; inserted text is scanned again
    while (i < len) {
      if (text.charAt(i) == '~') {
        // Digits 0 to 7 go through Racer.setSpriteId, 8 and 9 use choiceB and choiceA, and 'A'
        // (17) uses saveData[73]. Anything else uses saveData[64]. A trailing '~' throws
        // StringIndexOutOfBoundsException.
        int placeholder = text.charAt(i + 1) - 48;
        String replacement;
        if (placeholder <= 7) {
          Racer.setSpriteId(placeholder, false);
          replacement = textIndex < 4 ? names[textIndex] : strings[textIndex];

        } else if (placeholder <= 9) {
          int choice = placeholder == 8 ? choiceB : choiceA;
          replacement = choice == 0 ? playerName2 : strings[237 + choice - 1];
        } else if (placeholder == 17) {
          replacement = strings[237 +
              saveData[73] + 40];
        } else if (saveData[64] == 1) {
          replacement = strings[318 + 5];
        } else if (saveData[64] == 6) {
          replacement = strings[318 + 4];
        } else {
          replacement = strings[318 + 3];
        }

        text = new StringBuffer().append(text.substring(0, i))
            .append(replacement).append(text.substring(i + 2)).toString();
        i--;
        len += replacement.length() - 2;
        if (i < 0) {
          i = 0;
        }
        continue;
      }
      i++;
    }
    // Always sets the wrap bit. Clearing bubbleActive afterwards makes later text start from its
    // beginning.
    drawWrappedText(text, startX, startY, 256 + flags);
    bubbleActive = false;
  }

  static void drawRoundBox(int x, int y, int width, int height, int arcW,
      int arcH) {
    graphics.fillRoundRect(x + 0, y + 0, width, height, arcW, arcH);
  }

  /**
   * bubbleData holds six shorts per entry: index 1 is the string index plus 3, and indexes 3 and 4
   * are the speaker position.
   */
  static void updateBubble() {
    if (boss.animId == 2) {
      boss.setAnimation(3, boss.direction);
    }
    short sx = bubbleData[bubbleIndex
        * 6
        + 3];
    short sy = bubbleData[bubbleIndex
        * 6
        + 4];
    int trans = 0;
    int x;

    // Speakers in the left half get the box at x 0. Others get it at 78, so the 160-pixel box ends
    // at 238, and the pointer is drawn with transform 1.
    if (sx < (240 / 2)) {
      x = 0;
    } else {
      x = 78;
      trans |= 1;
    }
    int y = sy - 42 + 3;

    graphics.setColor(0);
    drawRoundBox(x, y, 160, 42, 3, 3);

    graphics.setColor(16777215);
    drawRoundBox(x + 1, y + 1, 158, 40, 3, 3);

    sprites[12 - 1].drawFrame(graphics, 39, sx, sy,
        trans, 0, 0, 0, -1);

    bubbleActive = true;
    // The flags are 0x98002000: maximum line width 152 and font 2. drawMessage adds the wrap bit.
    drawMessage(bubbleData[bubbleIndex *
        6
        + 1] - 3, x + 3, y + 6, -1744822272);

    // A page stays for 42 calls. Then the next page starts, or after the last page all bubble
    // state resets and boss animation 6 moves to 7, and 7 to 2.
    if (animTick++ > 40) {
      if (!bubbleDone) {
        delayA = delayB;
        delayC = delayD;
      } else {
        delayD = 0;
        delayC = 0;
        delayB = 0;
        delayA = 0;
        bossActive = false;
        bubbleDone = false;
        if (boss.animId == 6) {
          boss.setAnimation(7, boss.direction);
        } else if (boss.animId == 7) {
          boss.setAnimation(2, boss.direction);
        }
      }
      animTick = 0;
    }
  }

  public static boolean isKeyPressed(int mask) {
    return (heldKeys & mask) != 0;
  }

  public static boolean isKeyHeld(int mask) {
    return (heldKeys2 & mask) != 0;
  }

  public static boolean isTouchFlag(int mask) {
    return (flags & mask) != 0;
  }

  public static boolean testMask(int value, int mask) {
    return (value & mask) != 0;
  }

  /**
   * Digits map to bits 8 to 17 ('0' is 256), '*' to 18, '#' to 19, -7 and -6 to 20 and 21, and -1
   * to -5 to bits 0 to 4. Other codes give 0 but still update lastKeyCode.
   */
  private static int keyCodeToMask(int keyCode) {
    lastKeyCode = keyCode;
    switch (keyCode) {
      case -1:
        return 1;
      case -2:
        return 2;
      case -3:
        return 4;
      case -4:
        return 8;
      case -5:
        return 16;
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
      case -7:
        return 1048576;
      case -6:
        return 2097152;
      case 42:
        return 262144;
      case 35:
        return 524288;
      default:
        return 0;
    }
  }

  protected void keyPressed(int keyCode) {
    // The '2' key gives charIndex 0.
    charIndex = keyCode - 50;
    currentKeyMask = keyCodeToMask(keyCode);
    pressedMask |= currentKeyMask;
    fadeStep = 0;
    if ((currentKeyMask & 0xf) != 0) {
      firstTrack = true;
    } else if ((currentKeyMask & 0x15400) != 0) {
      firstTrack = false;
    }
    clearKeyEvent();
  }

  public static void clearKeyEvent() {
  }

  protected void keyReleased(int keyCode) {
    // Releases collect apart from pressedMask, so a press and release within one frame are both
    // seen.
    keyEvents |= keyCodeToMask(keyCode);
    fadeStep = 0;
    currentKeyMask = 0;
  }

  public static void clearKeyState() {
    keyEvents = 0;
    pressedMask = 0;
    heldKeys = 0;
    currentKeyMask = 0;
    heldKeys2 = 0;
    heldMask = 0;
    currentKeys = 0;
  }

  public static void clearHeldFlags() {
    // -8209 clears bits 4 and 13 (code -5 and '5'), and -257 clears bit 8 ('0').
    heldKeys &= -8209;
    heldKeys &= -257;
  }

}
