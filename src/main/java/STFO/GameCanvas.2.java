package STFO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
  implements Runnable
{
  public static GameMidlet midlet;

  public static Graphics graphics;

  public static boolean running;

  public static boolean paused = false;

  public static long frameCounter;

  public static int currentKeys;

  public static SpriteSheet[] sprites;

  public static final int[] RESOURCE_TABLE = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};

  public static int screenMode;

  public static boolean firstTrack = true;

  static int baseX;

  static int baseY;

  static int marginX;

  static int marginY;

  static Unit[] enemies;

  static Sprite boss;

  static Sprite[] bullets;

  static Player player;

  static int choiceA;

  static int choiceB;

  static boolean awaitingInput;

  static boolean confirmed;

  static int difficulty;

  public static int actionIndex;

  public static int difficulty2;

  public static int bonusA = 0;

  public static int bonusB = 0;

  public static int bonusC = 0;

  public static int bonusD = 0;

  public static int bonusE = 0;

  static int cursorX;

  static int cursorY;

  public static int bestScore = 0;

  static String[] strings;

  static int titleY;

  public static int targetCount;

  public static int[] health;

  public static int[] angles;

  static int flashTimer;

  public static int firstItem = 0;

  public static int selectedItem = -1;

  public static boolean confirmed2 = false;

  public static int menuChoice;

  public static boolean checkpointSet = false;

  public static int barStep = 4;

  public static int phase = 0;

  public static int fadeTimer;

  public static boolean loaded = false;

  public static int pendingAction = -1;

  public static int blinkCount = -1;

  static int[] flags2;

  public static boolean finished;

  public static int difficulty3;

  public static int levelCount = 5;

  static byte[] commandBuffer = new byte[14];

  static boolean hasBoss;

  static boolean bossActive;

  static boolean needsRedraw2;

  static int waveTick;

  static int waveCount;

  static short[] tileIds;

  static boolean[] tileVisible;

  static boolean hardMode;

  static short[] bubbleData;

  static boolean[] eventDone;

  static int eventCount;

  static int panelY;

  static int panelX;

  static int idleCounter;

  static int animTick;

  static boolean gameOver;

  static boolean optionLocked;

  static boolean bonusReached = false;

  public static int nextState = -1;

  public static int idleTimer;

  public static int frameDelay = 80;

  public static boolean crashed = false;

  public static int menuLevel;

  public static int selectedSlot = -1;

  public static boolean panelVisible;

  public static int frameCount;

  static boolean started;

  public static short mapX = 0;

  public static short mapWidth = 320;

  static short mapTiles = 20;

  static boolean bubbleActive;

  static int delayA;

  static int delayB;

  static int delayC;

  static int delayD;

  static boolean bubbleDone;

  static int bubbleIndex;

  public static String playerName2;

  static byte[] saveData = new byte[134];

  static void drawRow(int param1, boolean paramBoolean)
  {
    // The two records in commandBuffer are seven bytes apart. Byte +4 selects the source, byte +5
    // is the variant k, and byte +6 holds the bits 0x1 and 0x2. Each record fills the frame banks
    // j and j+1.
    int i = paramBoolean ? 0 : 7;
    int j = paramBoolean ? 0 : 2;
    int k = commandBuffer[(i + 5)];
    if (commandBuffer[(i + 4)] == 0)
    {
      sprites[1].createImages(j, k, 80, 119, -1, false);
      sprites[1].copyImages(1, 80 + (j + 1) * sprites[1].frameCount, 80 + 40 + (j + 1) * sprites[1].frameCount - 1, 80 + j * sprites[1].frameCount);
      setPaletteColors(1, k, 0);
      sprites[1].createImages(j, k, 120, 171, -1, false);
      sprites[1].copyImages(1, 120 + (j + 1) * sprites[1].frameCount, 120 + 52 + (j + 1) * sprites[1].frameCount - 1, 120 + j * sprites[1].frameCount);
    }
    else
    {
      int m = commandBuffer[(i + 4)] == 1 ? 4 : 5;
      byte b = commandBuffer[(i + 4)] == 1 ? 10 : 11;
      sprites[m] = new SpriteSheet(readChunk(openResource(strings[b]), 0), 0);
      sprites[m].createImageRange(k, 0, 39, -1, false);
      sprites[1].copyImages(m, 80 + j * sprites[1].frameCount, 80 + 40 + j * sprites[1].frameCount - 1, k * sprites[m].frameCount);
      sprites[1].copyImages(m, 80 + (j + 1) * sprites[1].frameCount, 80 + 40 + (j + 1) * sprites[1].frameCount - 1, k * sprites[m].frameCount);
      boolean bool = true;
      // This applies only to the second record, when the first record's source is nonzero and both
      // records have bit 0x1 set. The frames already built in bank 0 are then reused instead of
      // recoloured again.
      if ((commandBuffer[4] != 0) && (!paramBoolean) && ((commandBuffer[6] & 0x1) != 0) && ((commandBuffer[(6 + i)] & 0x1) != 0))
        bool = false;
      if (bool)
      {
        if ((commandBuffer[(6 + i)] & 0x1) != 0)
        {
          setPaletteColors(m, k, 0);
          sprites[m].createImageRange(k, 40, -1, -1, false);
          sprites[1].copyImages(m, j * sprites[1].frameCount + 80 + 40, j * sprites[1].frameCount + 120 + 52 - 1, k * sprites[m].frameCount + 120 - 80);
        }
      }
      else
        sprites[1].copyImages(1, j * sprites[1].frameCount + 80 + 40, j * sprites[1].frameCount + 120 + 52 - 1, 0 * sprites[1].frameCount + 80 + 40);
      bool = true;
      // This is the same reuse rule as for bit 0x1, here for bit 0x2 and the next bank.
      if ((commandBuffer[4] != 0) && (!paramBoolean) && ((commandBuffer[6] & 0x2) != 0) && ((commandBuffer[(6 + i)] & 0x2) != 0))
        bool = false;
      if (bool)
      {
        if ((commandBuffer[(6 + i)] & 0x2) != 0)
        {
          setPaletteColors(m, k, 1);
          sprites[m].createImageRange(k, 40, -1, -1, false);
          sprites[1].copyImages(m, (j + 1) * sprites[1].frameCount + 80 + 40, (j + 1) * sprites[1].frameCount + 120 + 52 - 1, k * sprites[m].frameCount + 120 - 80);
        }
      }
      else
        sprites[1].copyImages(1, (j + 1) * sprites[1].frameCount + 80 + 40, (j + 1) * sprites[1].frameCount + 120 + 52 - 1, 1 * sprites[1].frameCount + 80 + 40);
      // Sheet m is needed only while its frames are copied into sheet 1, so it is released here.
      releaseSprite(m);
    }
  }

  static void drawSlots(boolean paramBoolean)
  {
    int i = paramBoolean ? 0 : 4;
    int j = paramBoolean ? 0 : 2;
    for (int k = 0; k < 4; k++)
    {
      loadTileRow(1, enemies[(i + k)].facing);
      setPaletteColors(1, 0, enemies[(i + k)].pauseTimer);
      sprites[1].createImages(j, 0, 187 + enemies[(i + k)].anchorY * 8, 187 + enemies[(i + k)].anchorY * 8 + 8 - 1, -1, false);
      sprites[1].copyImages(1, 187 + k * 8 + (j + 1) * sprites[1].frameCount, 187 + k * 8 + 8 + (j + 1) * sprites[1].frameCount - 1, 187 + enemies[(i + k)].anchorY * 8 + j * sprites[1].frameCount);
      // After this loop, anchorY holds each enemy's slot position. The next call therefore reads
      // from the reordered layout, so anchorY must stay within 0..3.
      enemies[(i + k)].anchorY = k;
    }
    // Slots were rebuilt into bank j+1 in their new order, and this copies the whole 32-frame
    // block (four slots of eight frames) back into bank j. Working through the second bank means
    // no slot is overwritten before it has been read.
    sprites[1].copyImages(1, 187 + j * sprites[1].frameCount, 219 + j * sprites[1].frameCount - 1, 187 + (j + 1) * sprites[1].frameCount);
  }

  public static void loadStage()
  {
    byte[] arrayOfByte = readChunk(openResource(strings[44]), 58);
    int i = 2;
    for (int j = 0; j < 8; j++)
    {
      i += 2;
      int k = readShortBE(arrayOfByte, i);
      if (k == 171)
        k += (Sprite.randomRange(0, 2) << 1);
      enemies[j].setAnimation(k, ((Sprite) enemies[j]).direction);
      i += 2;
      // Positions are fixed point with 8 fractional bits, so a stored 100 becomes 25600.
      enemies[j].posX = (readShortBE(arrayOfByte, i) << 8);
      i += 2;
      enemies[j].posY = (readShortBE(arrayOfByte, i) << 8);
    }
    enemies[0].setState(8);
    enemies[0].setMode(-1);
    enemies[4].setState(524288);
    enemies[4].setMode(-1);
    // one entry of the record is skipped here
    i += 2;
    i += 2;
    int j = readShortBE(arrayOfByte, i);
    // -1 means no target, so the player flag is left unset.
    if (j != -1)
    {
      player.addFlags(1);
      player.targetIndex = j;
    }
    i += 2;
    baseX = readShortBE(arrayOfByte, i);
    i += 2;
    baseY = readShortBE(arrayOfByte, i);
    arrayOfByte = null;
    difficulty2 = 0;
    bonusA = 50;
    phase = 0;
    enemyCount = bonusA;
    Unit.firstTurn = true;
    bonusC = bonusD;
    bonusE = 0;
    mapX = 0;
    mapWidth = 320;
    // This rounds up to whole 16-pixel tiles: 320 gives 20.
    mapTiles = ((short)((mapWidth + 16 - 1) / 16));
    loaded = false;
    flags2 = null;
    flags2 = new int[45];
    Unit.suspended = false;
    fadeTimer = 0;
  }

  /**
   * Returns true only when every wave has finished and no event is running. While an event runs,
   * waveTick stops advancing.
   */
  static boolean updateSpawns()
  {
    boolean bool = true;
    if (!bossActive)
    {
      waveTick += 1;
      for (int i = 0; i < waveCount; i++)
      {
        if (!tileVisible[i])
        {
          bool = false;
          // A wave record is eight shorts: x, start tick, end tick, unit index, animation, spare
          // at start, spare at end, and a mode filter. The filter is -1 for both modes, 1 for hard
          // mode only and 0 for normal mode only.
          int j = tileIds[(i * 8 + 3)];
          if (waveTick == tileIds[(i * 8 + 1)])
          {
            if ((tileIds[(i * 8 + 7)] == -1) || (tileIds[(i * 8 + 7)] == (hardMode ? 1 : 0)))
            {
              enemies[j].posX2 = tileIds[(i * 8 + 0)];
              enemies[j].phase = 3;
              enemies[j].setAnimation(tileIds[(i * 8 + 4)], ((Sprite) enemies[j]).direction);
              ((Sprite) enemies[j]).spare = tileIds[(i * 8 + 5)];
            }
          }
          else if (waveTick == tileIds[(i * 8 + 2)])
          {
            tileVisible[i] = true;
            enemies[j].phase = 4;
            ((Sprite) enemies[j]).spare = tileIds[(i * 8 + 6)];
          }
        }
      }
      for (int i = 0; i < eventCount; i++)
      {
        if (!eventDone[i])
        {
          if (waveTick == bubbleData[(i * 6 + 0)])
          {
            if ((bubbleData[(i * 6 + 5)] == -1) || (bubbleData[(i * 6 + 5)] == (hardMode ? 1 : 0)))
            {
              eventDone[i] = true;
              bossActive = true;
              bubbleIndex = i;
              delayD = (delayC = delayB = delayA = 0);
              bubbleDone = false;
              // At most one event starts per tick. Later events due on the same tick are then
              // marked done by the missed-tick branch on the next tick.
              break;
            }
          }
          else if (waveTick > bubbleData[(i * 6 + 0)])
            eventDone[i] = true;
        }
      }
    }
    else
    {
      bool = false;
    }
    return bool;
  }

  public static void loadLevelData2()
  {
    // One of several stage layouts is picked at random, starting at chunk 59.
    byte[] arrayOfByte = readChunk(openResource(strings[44]), 59 + Sprite.randomRange(0, 3));
    int i = 0;
    int j = 2;
    for (int k = 0; k < 8; k++)
    {
      j += 2;
      enemies[k].setAnimation(readShortBE(arrayOfByte, j), ((Sprite) enemies[k]).direction);
      j += 2;
      enemies[k].posX = (readShortBE(arrayOfByte, j) << 8);
      j += 2;
      enemies[k].posY = (readShortBE(arrayOfByte, j) << 8);
      j += 2;
      ((Sprite) enemies[k]).spare = readShortBE(arrayOfByte, j);
      j += 2;
      enemies[k].posY2 = (readShortBE(arrayOfByte, j) << 8);
      j += 2;
      enemies[k].targetY = (readShortBE(arrayOfByte, j) << 8);
      j += 2;
      enemies[k].extraX = (readShortBE(arrayOfByte, j) << 8);
      enemies[k].setState(1048576);
      enemies[k].phase = 0;
    }
    j += 2;
    player.setAnimation(readShortBE(arrayOfByte, j), ((Sprite) player).direction);
    j += 2;
    player.posX = (readShortBE(arrayOfByte, j) << 8);
    j += 2;
    player.posY = (readShortBE(arrayOfByte, j) << 8);
    j += 2;
    ((Sprite) player).spare = readShortBE(arrayOfByte, j);
    j += 2;
    player.posY2 = (readShortBE(arrayOfByte, j) << 8);
    j += 2;
    player.targetY = (readShortBE(arrayOfByte, j) << 8);
    j += 2;
    player.extraX = (readShortBE(arrayOfByte, j) << 8);
    j += 2;
    player.height = (readShortBE(arrayOfByte, j) << 8);
    ((Sprite) player).direction = 1;
    player.addFlags(0);
    j += 2;
    int k = readShortBE(arrayOfByte, j);
    if (k != -1)
    {
      player.addFlags(1);
      player.lockedTarget = k;
      player.targetIndex = k;
    }
    else
    {
      player.addFlags(512);
    }
    j += 2;
    baseX = readShortBE(arrayOfByte, j);
    j += 2;
    baseY = readShortBE(arrayOfByte, j);
    j += 2;
    waveCount = readShortBE(arrayOfByte, j);
    j += 2;
    eventCount = readShortBE(arrayOfByte, j);
    // The sizes come from the chunk itself, so negative counts would throw here.
    tileIds = new short[waveCount * 8];
    bubbleData = new short[eventCount * 6];
    tileVisible = new boolean[waveCount];
    eventDone = new boolean[eventCount];
    int m = 0;
    while (m < waveCount * 8)
    {
      j += 2;
      tileIds[m] = ((short)readShortBE(arrayOfByte, j));
      m++;
    }
    m = 0;
    while (m < eventCount * 6)
    {
      j += 2;
      bubbleData[m] = ((short)readShortBE(arrayOfByte, j));
      m++;
    }
    arrayOfByte = null;
    hasBoss = true;
    waveTick = 0;
    hardMode = false;
    boss = new Sprite(23, 6);
    // 378 and 235 in the 8-fractional-bit position format (378 << 8 = 96768).
    boss.posX = 96768;
    boss.posY = 60160;
  }

  static void drawGameOver()
  {
    if (animTick == 0)
    {
      panelX = 158;
      panelY = 240;
      cursorY = -1;
      if (difficulty == 32)
      {
        cursorX = 81;
      }
      else if (difficulty == 1)
      {
        cursorX = 82;
      }
      else if (difficulty == 4)
      {
        // saveData[20] below 3 shows one line. For 3..7 and for 8 and above, the second line
        // starts over at string 197.
        if (saveData[20] < 3)
        {
          cursorX = 191;
        }
        else if (saveData[20] < 8)
        {
          cursorX = 193;
          cursorY = (197 + saveData[20] - 3);
        }
        else
        {
          cursorX = 194;
          cursorY = (197 + saveData[20] - 8);
        }
      }
    }
    animTick += 1;
    boolean bool = false;
    if (animTick < 20)
    {
      if (panelY > -138)
      {
        // From 240 the panel rises 46 per frame and stops at -174 after nine steps. It then
        // narrows by 16 from 158 to 110, and the next frame clamps it back to 115.
        panelY -= 46;
      }
      else
      {
        panelX -= 16;
        if (panelX < 115)
        {
          bool = true;
          animTick = 20;
        }
      }
    }
    else if (animTick < 22)
    {
      bool = true;
      panelX += 16;
      if (panelX > 115)
        panelX = 115;
    }
    else
    {
      bool = true;
    }
    if (animTick > 42)
      needsRedraw2 = false;
    int Enemies = 0;
    if (panelY > -6)
    {
      Enemies = panelY + 6;
      int Enemies1 = panelY;
      int Enemies2 = 6;
      // clip the leading edge at the left border of the screen
      if (Enemies1 < 0)
      {
        Enemies2 = Enemies1 + 6;
        Enemies1 = 0;
      }
      // The width is twice the distance from 160, so panelX 115 gives 90.
      fillRect(16777215, -1, Enemies1, panelX, Enemies2, (160 - panelX << 1) + 0);
    }
    fillRect(16502133, -1, Enemies + 0, panelX, 240 + 0, (160 - panelX << 1) + 0);
    if (bool)
    {
      drawWrappedText(strings[179], 120, 134, 16);
      fillRect(6048337, -1, 30 + 0, 171 + 0, 180 + 0, 15 + 0);
      drawWrappedText(strings[cursorX], 120, 175, 8208);
      if (cursorY != -1)
      {
        fillRect(6048337, -1, 30 + 0, 186 + 0, 180 + 0, 15 + 0);
        drawWrappedText(strings[cursorY], 120, 190, 8208);
      }
      // Choice 0 falls back to the stored name and icon in saveData[74]. Any other value n uses
      // string 237+n-1 and icon n-1.
      drawWrappedText(choiceB != 0 ? strings[237 + choiceB - 1] : playerName2, 70, 139, 8208);
      drawWrappedText(choiceA != 0 ? strings[237 + choiceA - 1] : playerName2, 170, 161, 8208);
      fillRect(0, -1, 64 + 0, 121 + 0, 18 + 0, 14 + 0);
      fillRect(0, -1, 166 + 0, 143 + 0, 18 + 0, 14 + 0);
      sprites[25].drawCell(graphics, choiceB != 0 ? choiceB - 1 : saveData[74], 62 + 0, 119 + 0, 0, 0, -1);
      sprites[25].drawCell(graphics, choiceA != 0 ? choiceA - 1 : saveData[74], 164 + 0, 141 + 0, 0, 0, -1);
    }
  }

  public static void loadScene()
  {
    byte[] arrayOfByte = readChunk(openResource(strings[44]), 62 + idleCounter);
    // The first short gives the entry count plus two. Each entry is four shorts: unit index, x, y
    // and animation.
    int i = readShortBE(arrayOfByte, 0) - 2;
    int j = 2;
    for (int k = 0; k < 8; k++)
    {
      // Every unit starts off-screen at -1000 in the 8-fractional-bit format and disabled. Only
      // units listed in the record are placed and get mode 0.
      enemies[k].posX = -256000;
      enemies[k].setMode(-1);
      enemies[k].engaged = false;
      enemies[k].setState(k < 4 ? 4 : 262144);
    }
    for (int k = 0; k < i; k++)
    {
      j += 2;
      int Enemies = readShortBE(arrayOfByte, j);
      j += 2;
      enemies[Enemies].posX = (readShortBE(arrayOfByte, j) << 8);
      j += 2;
      enemies[Enemies].posY = (readShortBE(arrayOfByte, j) << 8);
      j += 2;
      enemies[Enemies].setAnimation(readShortBE(arrayOfByte, j), ((Sprite) enemies[Enemies]).direction);
      enemies[Enemies].setMode(0);
    }
    if (idleCounter != 10)
      enemies[0].setState(2);
    health[1] = 0;
    health[0] = 0;
    angles[1] = 0;
    angles[0] = 0;
    // Scene 9 starts with health[0] at 40.
    if (idleCounter == 9)
      health[0] = 40;
    enemies[3].setState(1);
    enemies[7].setState(65536);
    j += 2;
    player.setAnimation(readShortBE(arrayOfByte, j), ((Sprite) player).direction);
    j += 2;
    player.posX = (readShortBE(arrayOfByte, j) << 8);
    j += 2;
    player.posY = (readShortBE(arrayOfByte, j) << 8);
    player.addFlags(0);
    j += 2;
    int k = readShortBE(arrayOfByte, j);
    if (k != -1)
    {
      player.addFlags(1);
      player.lockedTarget = k;
      player.targetIndex = k;
      enemies[k].engaged = true;
      panelVisible = enemies[k].isRight;
      // the player controls the second team: swap the low and high halves of every state
      if (k >= 4)
      {
        for (int m = 0; m < 8; m++)
        {
          if ((enemies[m].stateFlags & 0xffff) != 0)
            enemies[m].setState(enemies[m].stateFlags << 16);
          else
            enemies[m].setState(enemies[m].stateFlags >> 16);
        }
      }
    }
    else
    {
      player.addFlags(8);
      player.lockedTarget = -1;
      player.targetIndex = -1;
    }
    j += 2;
    baseX = readShortBE(arrayOfByte, j);
    j += 2;
    baseY = readShortBE(arrayOfByte, j);
    arrayOfByte = null;
    flags2 = null;
    flags2 = new int[45];
    started = true;
    animTick = 0;
    gameOver = false;
    needsRedraw2 = false;
    difficulty3 = 4;
    levelCount = 100;
    optionLocked = false;
    Unit.waveA = false;
    Unit.waveB = false;
    actionIndex = -1;
    Unit.timerA = 0;
    Unit.timerB = 0;
    Unit.timerC = 0;
    Unit.timerD = 0;
    Unit.timerE = 0;
    Unit.timerF = 0;
    setCameraMode(0, 0);
    // idleCounter must index COLOR_TABLE. The progress text shows it as 1..11, so 0..10.
    Unit.colorSet = Unit.COLOR_TABLE[idleCounter];
    if (idleCounter < 9)
      bonusReached = false;
    clearKeyState();
    resetFromMenu();
  }

  static void drawProgress()
  {
    if (optionLocked)
    {
      menuLevel = 2;
      fillRect(0, -1, 0, 0, 240 + 0, 44 + 0);
      fillRect(0, -1, 0, 240 + 36 + 0, 240 + 0, 44 + 0);
      if (drawCharacter(animTick < 20))
      {
        bubbleActive = true;
        drawWrappedText(strings[222], 76, 281, -1627381504);
        bubbleActive = false;
        animTick += 1;
        // The bubble repeats every 20 ticks until bubbleDone. After that, tick 21 shows the
        // closing text and tick 22 acts on the result.
        if ((animTick == 20) && (!bubbleDone))
        {
          delayA = delayB;
          animTick = 0;
        }
        else if (animTick >= 21)
        {
          fillRect(0, -1, 0, 0 + 150, 240 + 0, 32 + 0);
          drawWrappedText(strings[141], 0 + 120, 0 + 160, 0 + 16 + 1);
          if (animTick == 22)
          {
            animTick = 0;
            menuLevel = 0;
            if (awaitingInput)
            {
              // Set to -1, then presumably advanced by the next scene setup.
              idleCounter = -1;
              saveData[20] = 1;
              randomizeSlots();
              loadResources();
              setScreen(76, 0, false);
            }
            else if (confirmed)
            {
              releaseImages();
              resetState(true);
            }
          }
        }
      }
    }
    else
    {
      int Enemies = 0;
      int Enemies2 = 223 + idleCounter;
      int Enemies3 = 0;
      health[1] = 0;
      if (idleCounter < 9)
      {
        health[0] = 0;
      }
      else if (idleCounter == 10)
      {
        health[0] = 0;
        health[1] = 100;
        Enemies2 += 2;
        animTick += 1;
      }
      else if (idleCounter == 9)
      {
        if (!Unit.suspended)
        {
          // While health[0] is below 50, the marker blinks on for 5 of every 10 ticks.
          if ((health[0] < 50) && (animTick % 10 < 5))
          {
            Enemies = 1;
          }
          else if (health[0] >= 50)
          {
            Enemies2++;
          }
        }
        else
        {
          Enemies2 += 2;
          Enemies3 = 3;
        }
        animTick += 1;
      }
      drawWrappedText(strings[Enemies2], 120, 42 + Enemies3, -436199152);
      if (Enemies != 0)
        fillRect(-1, 16777215, 22 + 0, 20 + 0, 74 + 0, 4 + 4);
      drawWrappedText(1 + idleCounter + "/" + 11, 120, 300, 8208);
      checkCheat();
      // Once bonusReached is set, the soft keys blink on for 3 of every 6 frames.
      if ((frameCounter % 6L < 3L) || (!bonusReached))
        drawSoftKeys(true, -1, 74);
    }
  }

  static void checkCheat()
  {
    // This is checked only on the first scene. Once set, bonusReached stays until a scene below 9
    // is loaded.
    if ((!bonusReached) && (idleCounter == 0) && ((
      (isKeyHeld(4100)) || (isKeyHeld(16392)) || (isKeyHeld(1025)) || 
      (isKeyHeld(65538)) || (isKeyHeld(512)) || (isKeyHeld(2048)) || (isKeyHeld(32768)) || (isKeyHeld(131072)))))
    {
      bonusReached = true;
    }
  }

  public static void resetFromMenu()
  {
    // The reset runs only when nextState is 0 or 1, and it clears nextState so it does not repeat.
    if ((nextState == 0) || (nextState == 1))
    {
      if (menuChoice == 0)
        health[0] = 0;
      else if (menuChoice == 1)
        health[0] = health[0] - 50 < 0 ? 0 : health[0] - 50;
      else
        health[1] = 0;
      nextState = -1;
      idleTimer = 0;
      frameDelay = 80;
      selectedSlot = -1;
      crashed = false;
      firstItem = 0;
      confirmed2 = false;
      menuLevel = 0;
      Unit.comboCount = 0;
      finished = true;
      clearKeyState();
      checkpointSet = false;
      pendingAction = -1;
      Unit.selectedB = 0;
      Unit.suspended = false;
      Unit.selectedA = -1;
      Unit.selectedC = -1;
      blinkCount = -1;
    }
  }

  public static void updateShake()
  {
    // With frameCount n, the margins alternate between -2 and 2 for n frames, starting at -2 from
    // rest. Afterwards the counter keeps dropping below zero until it is set again.
    if (frameCount-- > 0)
    {
      marginX = (marginX >= 0 ? -2 : 2);
      marginY = (marginY >= 0 ? -2 : 2);
    }
    else
    {
      marginX = (marginY = 0);
    }
  }
}
