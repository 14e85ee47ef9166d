/*
 * Runs the canvas's screen logic: a glitch-style logo intro, a staged level loader with a progress
 * bar, and the round summary, choice and score-table screens. Every method reads and writes the
 * class's shared static fields instead of passing values, so call order matters. drawIntroFade and
 * runIntroStep each do one frame of work per call and advance their own counters, itemCount and
 * introStep. runIntroStep builds the sprites, map buffer and units that later screens draw. The
 * summary and score screens display actionTable and cellData and move to the next screen by
 * changing screenState or calling setScreen when the confirm key is pressed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

  public static int        screenState = 0;
  public static Graphics   graphics;
  public static Display    display                        = null;

  public static boolean    paused;

  public static boolean    debugFlag                      = false;

  public static boolean    busyFlag                       = false;

  public static long       frameTime;

  public static int        mapTop;

  public static int        comboTimer;

  public static int        charIndex;

  public static Random     random                         = new Random();

  public static Sprite[]   sprites;

  /**
   * Read in pairs. The even entry is a strings index, and minus 47 it picks a block of three
   * spriteImages slots. The odd entry is the byte count to read. runIntroStep uses pair levelRow*2
   * for backgroundImage2 and pair levelRow*2+1 for bannerImage. For example, levelRow 1 reads
   * entry 4, which is 49: slots 6 to 8, with 12922 bytes read.
   */
  public static final int[] priceTable = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};

  public static int        levelRow;

  public static int        levelCol;

  public static String     appVersion;

  static String pendingText = null;
  static int fadeTimer;
  static int mapWidth;
  static int busyTimer;
  static byte[] soundBuffer;
  static int cameraX;
  static int cameraY;

  static Unit[] units;
  static RandomUtil[] bullets;
  static long stepTimer;
  static short[] cellData;
  static Boss boss;
  static int activeIndex;

  static Image backgroundImage;
  static Image iconImage;
  static int introStep;

  static int selectedItem;
  static int currentCard;
  static int difficulty;
  public static int rowImageExtra = 10;
  public static int altImageBase = 7;
  static byte[] levelData = null;
  static int lastHighlight = 0;
  static boolean hasRecord = false;
  static int cursorY = 0;
  static int keyState = 0;
  static int itemCount;
  static int lastKey = -1;
  static int queuedAction;
  static int hoverIndex;
  static int pageCount;
  static int counter;
  /**
   * Eight rows of four stats, treated as two groups, rows 0-3 and 4-7. chooseBestAction compares
   * them and leaves the chosen row in counter, which drawRoundSummary then displays.
   */
  static short[][] actionTable = new short[8][4];
  static String[] strings;
  public static int cursor;

  public static boolean redraw = true;

  static int drawMode;
  static int textWidth;

  public static short[] defaultSlots;
  static int headerIndex;

  public static int difficulty2;

  public static int clearCount = 0;
  public static int nextStep = 1;
  public static int resultTie = 2;

  static int pendingAction;
  static int animFrame;
  static int animTimer;
  static int animSpeed;
  static int animCount;

  public static short rinkX = 19;
  public static short mapHeight = 185;
  /**
   * Rounds mapHeight up to whole 16-pixel rows. With 185 this gives (185+15)/16 = 12, and
   * runIntroStep gives 13 for the 204-pixel layout.
   */
  static short mapRowCount = (short)((mapHeight + 16 - 1) / 16);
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

  /**
   * Only entry 0 is used here, giving a 21-pixel-high cleared strip in drawHeaderLabels.
   */
  public static final int [] columnCounts = { 14, 11, 11 };
  public static boolean cacheEnabled = true;

  public static String playerName;

  public static String [] names;
  static byte[] saveData;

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

}
