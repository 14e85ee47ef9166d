package STFO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

  public byte[][] dataRows = (byte[][])null;

  public static final int[][] positions = {{435,230},{420,270},{333,184},{40,246},{527,187},{564,325},{602,249},{868,246}};

  public static int gameState = 0;

  public static Graphics graphics;

  public static Display display = null;

  public static boolean paused;

  public static boolean started = false;

  public static long frameCounter;

  public static int keyState;

  public static int pressedKey;

  public static int heldKeys;

  public static int keyHoldTicks;

  public static SpriteSheet[] sprites;

  public static int levelIndex;

  public static int cursorY2;

  public static int counter2;

  public static boolean firstTrack = true;

  public static boolean firstTrackUsed = true;

  static String message = null;

  static Unit[] enemies;

  static Sprite[] bullets;

  static Racer player;

  static int menuMode;

  static int loadStep;

  static int choiceA;

  static int choiceB;

  static int counter;

  static int activeSide;

  static boolean awaitingInput;

  static boolean confirmed;

  static int difficulty;

  public static int actionIndex;

  public static int bonusA = 0;

  public static int bonusC = 0;

  public static int bonusD = 0;

  public static int bonusE = 0;

  public static int lastResult;

  static int creditsY = 0;

  static int creditsSpeed = 81920;

  static int creditsCount;

  static String[] strings;

  public static int currentScreen;

  public static int currentSelection;

  public static boolean inGame;

  public static boolean needsRedraw = true;

  static int titleY;

  public static int[] optionBuffer;

  static int animFrame2 = 0;

  static int nextState;

  /**
   * This has one slot per drawn object: 8 enemies, 4 bullets, the player.
   */
  public static int[] drawOrder = new int[13];

  public static int[] keys = new int[13];

  public static int[] health;

  public static boolean flashLeft = false;

  public static boolean flashRight = false;

  public static short[] scores;

  static int animTick;

  public static int[][] menuItems;

  public static int firstItem = 0;

  public static int selectedItem = -1;

  public static boolean running = false;

  public static int menuChoice;

  public static boolean checkpointSet = false;

  public static int scrollSpeed = 4;

  public static int roundCount = 0;

  public static int fadeTimer;

  public static int highlightColor = 65280;

  public static boolean loaded = false;

  public static long roundStartTime = 0L;

  public static boolean finished = false;

  public static int playCount = 0;

  /**
   * Rows are indexed by pattern value, so row = sprite id - 11. Column 1 is the key mask tested in
   * advanceRound.
   */
  public static final int[][] spriteTable = {{11, 1025}, {12, 4100}, {13, 16392}, {14, 65538}, {15, 1025}, {16, 4100},
          {17, 16392}, {18, 65538}, {19, 8208}, {20, 256}};

  public static int pendingAction = -1;

  public static boolean hitFlag = false;

  public static int fadeOutTicks = -1;

  public static int barWidth = 0;

  public static int fadeAlpha = 160;

  public static int blinkCount2 = -1;

  public static boolean stepping = false;

  static int vibrationTime;

  /**
   * This holds 15 slots of three ints each: id, arg, ticks.
   */
  static int[] timers;

  static int tickCounter = 0;

  public static int trackState;

  public static boolean confirmed2;

  public static long timeLimit;

  public static int difficulty3;

  public static final int[] delays = {90000, 300000, 420000, 600000, 3, 5, 10, 15};

  static int idleCounter;

  static boolean challengeCleared = false;

  public static int activeRound = -1;

  public static int idleTimer;

  public static int pendingLoad = -1;

  public static String defaultName;

  public static int characterIndex;

  static byte[] saveData = new byte[134];

  public static int bonusCombo = 0;


  static void resetState(boolean resumed)
  {
    characterIndex = saveData[0];
    setScreen(91,0, false);
    choiceB = 45;
    choiceA = 43;
    levelIndex = 0;
    cursorY2 = 0;
    saveData[5] = 2;
    loadSaveData(true);
    difficulty = 32;
    difficulty3 = 0;
    // difficulty3 0 selects delays[0], 90000.
    timeLimit = delays[difficulty3];
    idleCounter = -1;
    awaitingInput = false;
  }


  public static void handleInput()
  {
    int itemCount = getLevelByte(currentScreen,5);
    int entryIndex = currentScreen + currentSelection + 1;
    int entryType = getLevelByte(entryIndex,4);


    if (isKeyHeld(65538)) {
      if ((inGame) || (currentSelection != 1))
      {
        // Outside play, entry 1 jumps six entries down, and entry 7 jumps six back up.
        currentSelection = ((currentSelection + 1) + itemCount) % itemCount;

      } else
      {
        currentSelection = ((currentSelection + 6) + itemCount) % itemCount;
      }
      // Entries whose first byte plus 28 is 33 or 40 (or 41 while inGame) are stepped over. Only
      // one extra step is taken, except that 40 steps twice while inGame.
      if ((inGame) && (getLevelByte(currentScreen + currentSelection + 1,0) + 28 == 41)) {
        currentSelection = ((currentSelection + 1) + itemCount) % itemCount;
      }
      else if (getLevelByte(currentScreen + currentSelection + 1,0) + 28 == 33) {
        currentSelection = ((currentSelection + 1) + itemCount) % itemCount;
      }
      else if (getLevelByte(currentScreen + currentSelection + 1,0) + 28 == 40) {
        currentSelection = ((currentSelection + 1) + itemCount) % itemCount;
        if (inGame)
        {
          currentSelection = ((currentSelection + 1) + itemCount) % itemCount;
        }
      }

      clearKeyState();
    }


    if (isKeyHeld(1025)) {
      if ((inGame) || (currentSelection != 7))
      {
        // Adding itemCount keeps the left side of % non-negative, since Java's % keeps the sign:
        // with 8 items, 0 - 1 + 8 = 7. itemCount must be above zero or % throws
        // ArithmeticException.
        currentSelection = ((currentSelection - 1) + itemCount) % itemCount;

      } else
      {
        currentSelection = ((currentSelection - 6) + itemCount) % itemCount;
      }

      if ((inGame) && (getLevelByte(currentScreen + currentSelection + 1,0) + 28 == 41)) {
        currentSelection = ((currentSelection - 1) + itemCount) % itemCount;
      }
      else if (getLevelByte(currentScreen + currentSelection + 1,0) + 28 == 33) {
        currentSelection = ((currentSelection - 1) + itemCount) % itemCount;
      }

      // Unlike the down key, this test is not chained, so it also runs after a 33 or 41 skip.
      if (getLevelByte(currentScreen + currentSelection + 1,0) + 28 == 40)
      {
        currentSelection = ((currentSelection - 1) + itemCount) % itemCount;
      }

      clearKeyState();
    }


    if (isKeyHeld(2105360)) {
      // The press is latched in nextState and handled below in this same call. Clearing the key
      // state makes one press act once.
      nextState = 2105360;

      if (currentScreen == 24)
      {
        animFrame2 = currentSelection;
      }

      clearKeyState();
    }


    if (isKeyHeld(1048576)) {
      nextState = 1048576;

      if (currentScreen == 24)
      {
        animFrame2 = currentSelection;
      }

      clearKeyState();
    }

     int target;

    if (nextState == 2105360) {
      nextState = 0;


      switch (entryType) {
        case 1:
          titleY = 86;


          target = getLevelByte(entryIndex,5);
          getLevelByte(target + 1,4);

          // Fields 3 and 4 of the target screen record where it was entered from. The back key
          // reads field 3 and returns there only when it is above zero.
          setLevelByte(target,3,currentScreen);
          setLevelByte(target,4,currentSelection);

          setScreen(target,0, false);


          handleMenuAction(false);
          break;
        case 2:
           target = getLevelByte(entryIndex,5);

          switch (target) {
            case 0:
              gameState = 8;
              needsRedraw = true;
              menuMode = 0;
              loadStep = 0;

              break;

            case 1:
              resetState(saveData[5] == 1);
              break;
            case 2:
              clearMusicQueue();
              gameState = 8;
              menuMode = 1;
              needsRedraw = true;
              loadStep = 0;
              titleY = 90;


              break;

            case 5:
              setScreen(45,0, false);
              break;

            case 6:
              setScreen(85,0, false);
              break;
            case 7:
              clearMusicQueue();
              gameState = 17;
              counter = 0;
              loadStep = 0;
              difficulty = 1;
              bonusCombo = 0;

              levelIndex = 0;
              cursorY2 = 0;
              counter2 = 0;
              choiceB =  Sprite.randomRange(0,40);
              choiceA =  Sprite.randomRange(0,40);
              idleCounter = -1;
              awaitingInput = false;
              activeSide = 0;

              break;

            case 8:
              clearMusicQueue();
              gameState = 26;
              titleY = -1;
              loadStep = 0;

              break;
            case 9:
              resetGame();
              awaitingInput = false;
              confirmed = false;

              break;
            case 11:
              clearMusicQueue();
              gameState = 25;
              titleY = 558;
              loadStep = 0;

              break;
            case 12:
              paused = false;

              break;

            case 3:
            case 4:
            case 10:
            default:
              break;
          }


          handleMenuAction(true);
          break;
        case 3:
           target = getLevelByte(entryIndex,6);
          int b1 = getLevelByte(entryIndex,5);
          int b2 = getLevelByte(b1,5);
          // This cycles the value in field 6 through the entry count of screen b1: value 2 of 3
          // gives (2 + 1 + 3) % 3 = 0. A count of zero throws ArithmeticException.
          setLevelByte(entryIndex,6,(target + 1 + b2) % b2);
          handleMenuAction(true);
          break;
        default:
          break;
      }
    }

    if (nextState == 1048576) {
      nextState = 0;
      handleMenuAction(false);
      int screen = getSignedLevelByte(currentScreen,3);
      getSignedLevelByte(currentScreen,4);
      if (screen > 0) {
        setScreen(screen,0, false);
      }
    }
  }

  public static void handleMenuAction(boolean apply) {
    int entry = currentScreen + 1 + currentSelection;

    if (apply) {
      switch (entry) {
        case 36:
          // Each option entry mirrors one saveData byte: 39 is byte 0, 36 byte 1, 37 byte 2. The
          // value is written back to the menu after loadSaveData.
          saveData[1] = (byte)getLevelByte(entry,6);
          loadSaveData(true);
          setLevelByte(36,6,saveData[1]);
          if (saveData[1] == 1)
          {
            queueTrack(3);
          } else if (saveData[1] == 0) {
            clearMusicQueue();
          }
          break;
        case 37:
          saveData[2] = (byte)getLevelByte(entry,6);
          if (saveData[2] == 1) {
            vibrate();
          }
          loadSaveData(true);
          setLevelByte(37,6,saveData[2]); break;
        case 42:
          // Leaving the pause menu returns to gameState 10 when difficulty is 16, otherwise to 5.
          // A deferred track is queued once and pendingLoad goes back to -1.
          if (difficulty == 16)
          {
            gameState = 10;
          }
          else {
            gameState = 5;
          }
          optionBuffer = null;
          inGame = false;
          clearKeyState();

          if (pendingLoad >= 0) {
            queueTrack(pendingLoad);
            pendingLoad = -1;
          }
          break;
        case 39:
          saveData[0] = (byte)getLevelByte(39,6);
          loadSaveData(true);
          break;
        default:
          break;
      }

    } else if (currentScreen == 40)
    {
      if (difficulty == 16)
      {
        gameState = 10;
      }
      else {
        gameState = 5;
      }
      inGame = false;
      optionBuffer = null;

      if (pendingLoad >= 0) {
        queueTrack(pendingLoad);
        pendingLoad = -1;
      }
    }

    else if (currentScreen == 35) {
      // Backing out of screen 35 puts the stored saveData values back into the option entries,
      // dropping any unconfirmed change.
      clearMusicQueue();

      setLevelByte(39,6,saveData[0]);
      setLevelByte(36,6,saveData[1]);
      setLevelByte(37,6,saveData[2]);
    }
  }

  /**
   * Orders drawOrder by the depth keys of the units, bullets and the player.
   */
  public static void sortEnemies() {
    for (int heroCount = 0; heroCount < drawOrder.length; heroCount++) {
      drawOrder[heroCount] = heroCount;
      // Slots 0 to 7 take enemies, 8 to 11 bullets and 12 the player, so enemies needs at least 8
      // entries, bullets at least 4, and player must be set.
      keys[heroCount] = heroCount < 8 ? enemies[heroCount].depth : (heroCount < 12 ? bullets[heroCount - 8].depth : player.depth);
    }

    for (int b = 0; b < drawOrder.length - 1; b++) {
      int heroCount = keys[drawOrder[b]];
      for (int heroCount2 = b + 1; heroCount2 < drawOrder.length; heroCount2++) {
        // This sorts ascending by depth. Because the test is >=, equal keys are also swapped, so
        // units with the same depth do not keep their slot order.
        if (heroCount >= keys[drawOrder[heroCount2]]) {
          // swap without a temporary
          drawOrder[b] = drawOrder[b] + drawOrder[heroCount2];
          // With 3 and 5: the first becomes 8, the second becomes 3, then the first becomes 5.
          drawOrder[heroCount2] = drawOrder[b] - drawOrder[heroCount2];
          drawOrder[b] = drawOrder[b] - drawOrder[heroCount2];
          heroCount = keys[drawOrder[b]];
        }
      }
    }
  }

  /**
   * Draws the round banner, or the HUD with names, portraits, timer,
   * health bars and scores.
   */
  public static void paintGame() {
    boolean heroCount = true;

    if ((inGame) || (gameState == 8)) {
      heroCount = false;
    } else if (activeRound >= 0) {
      drawFrame(0, -1, 0, 0, 240, 20);
      drawFrame(0, -1, 0, 300, 240, 20);
    }



    // advanceRound runs only when heroCount holds, because && skips it otherwise, so the round
    // does not move while inGame or in gameState 8.
    if ((heroCount) && (advanceRound()))
    {
      drawTransition();
    }
    else if ((fadeOutTicks > 0) && (heroCount))
    {
      drawFadeOut();
    }
    else if ((activeRound >= 0) && (heroCount))
    {
      selectedItem = -1;

      drawTransition();
    }
    else {
      if ((activeRound < 0) || (!heroCount)) {
        sprites[11].drawFrameEx(graphics, 1, 120, 163, 0, 0, 0, 0, -1);


        drawWrappedText(choiceB == 0 ? defaultName : strings[stringIndexMap[(choiceB - 1)]], 25, 9, 8192);

        drawWrappedText(choiceA == 0 ? defaultName : strings[stringIndexMap[(choiceA - 1)]], 215, 9, 8224);

        sprites[25].drawFrame(graphics, choiceB == 0 ? (int)saveData[74] : choiceB - 1, 3, 4, 0, 0, -1);
        sprites[25].drawFrame(graphics, choiceA == 0 ? (int)saveData[74] : choiceA - 1, 219, 4, 0, 0, -1);


        String rightText;
         String leftText;
        // For difficulty3 0 to 3, two time parts are shown, and values under 10 are prefixed with
        // strings[163]. Above 3, "--" is drawn at both positions.
        if (difficulty3 <= 3) {
          int time0 = getTimePart(0);
          if (time0 >= 10)
          {
            leftText =  "" + time0;
          }
          else {
            leftText = new StringBuffer().append(strings[163]).append(time0).toString();
          }

          drawWrappedText(leftText, 117, 20, 8225);


          int time1 = getTimePart(1);
          if (time1 < 10)
          {
            rightText = new StringBuffer().append(strings[163]).append(time1).toString();
          }
          else {
            rightText =  "" + time1;
          }
        } else
        {
          rightText = "--";
          drawWrappedText(rightText, 117, 20, 8225);
        }

        drawWrappedText(rightText, 123, 20, 8193);


        if (heroCount) {
          // animTick counts only during play and drives the half-bar blink.
          animTick++;
        }

        drawProgressBar(0, 25,true);
        drawProgressBar(1, 146,true);


        drawWrappedText( "" + scores[0], 112, 4, 4128);


        drawWrappedText( "" + scores[1], 128, 4, 4096);
      }
    }
  }


  static void drawProgressBar(int soundA, int y, boolean a_fillBar)
  {
    // Both flash rectangles are drawn by the first call with a_fillBar true, which also clears
    // them, so each shows for one frame.
    if (flashLeft)
    {
      if (a_fillBar) {
        flashLeft = false;
      }
      drawFrame(-1, 16777215, 24, 21, 71, 6);

    }
    if (flashRight)
    {
      if (a_fillBar) {
        flashRight = false;
      }
      drawFrame(-1, 16777215, 145, 21, 71, 6);
    }

    if (health[soundA] >= 100) {
      drawSprite(11, 10 - soundA, animTick, 120, 160, 0, -1);
    } else if (health[soundA] >= 50) {
      // Width is health / 2 * 70 / 50, halving first: health 80 gives 40 * 70 / 50 = 56 px, and 99
      // gives 68. From 50 up the first 35 px alternate colour on animTick parity; at 100 a sprite
      // replaces the bar; negative health draws zero width.
      drawFrame(16772608, -1, y, 21, health[soundA] / 2 * 70 / 50, 6);


      if (animTick % 2 == 0) {
        drawFrame(16744233, -1, y, 21, 35, 6);
      }
      else
      {
        drawFrame(16711680, -1, y, 21, 35, 6);
      }
    } else {
      drawFrame(16744233, -1, y, 21, health[soundA] < 0 ? 0 : health[soundA] / 2 * 70 / 50, 6);
    }
  }



  public static void startRound(int choice)
  {
    running = true;
    menuChoice = choice;
    int[][] target;

    if ((choice == 0) || (choice == 1)) {
      int level = characterIndex;
      // Characters 0 and 1 use the next entry of Unit.patterns once playCount exceeds 3.
      if ((characterIndex < 2) && (playCount > 3)) {
        level++;
      }

      target = Unit.patterns[level];
      scrollSpeed = Unit.speeds[level];
      roundStartTime = frameCounter;
    }
    else if (choice == 2) {
      target = Unit.bonusPatterns[characterIndex];
      scrollSpeed = Unit.speeds[characterIndex];
      roundStartTime = frameCounter;
    } else {
      // After a miss (bonusE set), bonusC drops by two and is held at bonusD, so the later +1
      // gives a net step of one back: 5 becomes 3, pattern 3 is used, then bonusC is 4.
      if (bonusE > 0) {
        bonusE = 0;
        bonusC -= 2;
        if (bonusC < bonusD)
        {
          bonusC = bonusD;
        }

        target = firstTrack ? Unit.patternsA[bonusC] : Unit.patternsB[bonusC];
        bonusC += 1;
      } else {
        target = firstTrack ? Unit.patternsA[bonusC] : Unit.patternsB[bonusC];
        // bonusC advances only from the second round on and stops at the last index of the active
        // track's patterns.
        if ((loaded) && (bonusC < (firstTrack ? Unit.patternsA.length - 1 : Unit.patternsB.length - 1)))
        {
          bonusC += 1;
        }


        loaded = true;
      }

      if (firstTrack)
      {
        firstTrackUsed = true;
      }
      else {
        firstTrackUsed = false;
      }
    }



     int heroCount = Sprite.randomRange(0,target.length);

   // Each row holds [0] a sprite id from spriteTable column 0 (11 to 20), [1] an x position, and
   // [2] 1 for a hold item.
   menuItems = new int[target[heroCount].length][3];


    if (difficulty == 16) {
      if (roundCount <= 8) {
        // Speed rises until roundCount passes 8, then stays fixed: roundCount 8 with bonusC 4
        // gives 6 + 2 + 2 = 10. It is set before the spacing loop, which uses it. Outside
        // difficulty 16, choice 3 keeps the previous scrollSpeed.
        scrollSpeed = 6 + roundCount / 4 + bonusC / 2;
      }
      roundCount += 1;
      hitFlag = false;
    }



    for (int heroCount2 = 0; heroCount2 < target[heroCount].length; heroCount2++) {
      menuItems[heroCount2][0] = spriteTable[target[heroCount][heroCount2]][0];

      if (heroCount2 == 0)
      {
        if ((choice == 0) || (choice == 1)) {
          menuItems[heroCount2][1] = 185;
        }
        else if (choice == 2) {
          menuItems[heroCount2][1] = 185;
        }
        else {
          menuItems[heroCount2][1] = 185;
        }

      }

      if (choice == 3) {
        // Only choice 3 sets hold flags; other choices leave column 2 at 0 from the new array.
        if (menuItems[heroCount2][0] == 20) {
          menuItems[heroCount2][2] = 1;
        }
        else {
          menuItems[heroCount2][2] = 0;
        }
      }

      if (heroCount2 > 0)
      {

        if (menuItems[(heroCount2 - 1)][2] == 1)
        {
          // A hold item leaves room for the hold: at scrollSpeed 6 the next item is 38 + 36 + 9 =
          // 83 px further on.
          menuItems[heroCount2][1] = (menuItems[(heroCount2 - 1)][1] + 38 + scrollSpeed * 6 + 9);

        }
        else
        {
          menuItems[heroCount2][1] = (menuItems[(heroCount2 - 1)][1] + Sprite.randomRange(38,50));
        }


        if ((heroCount2 == 1) && (Sprite.randomRange(0,100) < 20) && (choice == 3))
        {
          // In choice 3, a roll under 20 pushes the second item 76 px further out.
          menuItems[heroCount2][1] += 76;
        }
      }
    }

    firstItem = 0;

    confirmed2 = false;
    clearKeyState();

    Unit.roundActive = true;

    checkpointSet = true;

    selectedItem = -1;

    pendingAction = 0;

    fadeOutTicks = 8;

    highlightColor = 65280;

    blinkCount2 = -1;

    stepping = false;

    barWidth = 0;

    fadeAlpha = 160;

    vibrate();

    finished = false;
  }


  /**
   * Moves the active row of items one step and checks the player's hits.
   * Returns false when the row ends this tick.
   */
  public static boolean advanceRound() {
    boolean result = false;
    // While frozen, this reports whether the round is running without moving any item.
    if ((gameState == 3) || (pressedKey == 2097152)) {
      if (running) {
        return true;
      }
      return false;
    }

    if (running) {
      boolean advance = true;
      // Presses made while the first item is still beyond x 80 are dropped.
      if (menuItems[0][1] > 80) {
        pressedKey = 0;
      }

      if ((pressedKey != 0) && (!stepping)) {
        if (firstItem <= menuItems.length - 1) {
          // A press counts only when it matches the current item's mask (spriteTable row id - 11)
          // and the item has reached x 64 or less. Any other press fails the row.
          if (isTouchFlag(spriteTable[(menuItems[firstItem][0] - 11)][1])) {
            if (menuItems[firstItem][1] <= 64)
            {

              if (idleCounter >= 0) {
                actionIndex = 26;
              }
              // -1 marks the item as taken, and drawTransition skips negative ids.
              menuItems[firstItem][0] = -1;

              selectedItem = 0;
              blinkCount2 = 4;
              if (menuItems[firstItem][2] == 1) {
                stepping = true;
                // A hold item returns here without scrolling, and the stepping branch then follows
                // the hold.
                return true;
              }

              if ((firstItem != menuItems.length - 1) || ((gameState == 10) && (menuItems[firstItem][2] != 0))) {
                firstItem += 1;
              } else
              {
                if ((menuChoice == 0) || (menuChoice == 1)) {
                  finished = true;
                  checkpointSet = true;
                  running = false;

                  Unit.setMode(true, 6);

                  // One roll is checked against both thresholds: with 30 and 10, a roll of 5 gives
                  // 2, 20 gives 1, and 50 leaves pendingAction at 0 from startRound.
                  int byte0 = Sprite.randomRange(0,100);
                  if (menuChoice == 0) {
                    if (byte0 < Unit.rewardChance[characterIndex]) {
                      pendingAction = (byte0 < Unit.bigRewardChance[characterIndex] ? 2 : 1);
                    }
                  } else if (byte0 < Unit.altRewardChance[characterIndex]) {
                    pendingAction = (byte0 < Unit.altBigRewardChance[characterIndex] ? 2 : 1);
                  }

                  actionIndex = 4;
                  if (idleCounter == 9) {
                    challengeCleared = true;
                  }

                  return false;
                }
                else if (menuChoice == 2)
                {
                  finished = true;
                  running = false;
                  pendingAction = 2;
                  return false;
                }
                else
                {
                  running = false;
                  fadeTimer = 1;

                  actionIndex = 3;
                  bonusA += (Unit.stageRewards[bonusC][0]);
                  if (bonusA > 100) {
                    bonusA = 100;
                  }
                  return true;
                }
              }
            } else {
              advance = false;
            }
          } else {
            advance = false;
          }
        } else {
          advance = false;
        }
      } else if (stepping) {
        // On release with hitFlag set, this moves to the next item or ends the row. Without it,
        // keyHoldTicks 0 is outside 1 to 10, so the release falls to the fail path below.
        if (keyHoldTicks == 0) {
          if (hitFlag)
          {
            if (firstItem < menuItems.length - 1) {
              firstItem += 1;
              stepping = false;
            }
            else {
              running = false;

              fadeTimer = 1;

              actionIndex = 3;

              bonusA += (Unit.stageRewards[bonusC][0]);
              if (bonusA > 100) {
                bonusA = 100;
              }

            }
            return true;
          }
          int index = 0;
        }
        if (keyHoldTicks >= 6) {
          hitFlag = true;
        }
        if ((keyHoldTicks > 0) && (keyHoldTicks <= 10)) {
          if (selectedItem >= 2) { selectedItem = 0; }
          advance = true;
        }
        else
        {
          advance = false;
        }
      }


      // An untaken item that has scrolled below x 24 fails the row.
      if (menuItems[firstItem][1] < 24)
      {
        if (menuItems[firstItem][0] >= 0) {
          advance = false;
        }
      }


      for (int heroCount2 = 0; heroCount2 < menuItems.length; heroCount2++) {
        // All items scroll, even on the tick that fails the row.
        menuItems[heroCount2][1] -= scrollSpeed;
      }

      if (!advance) {
        finished = false;

        fadeOutTicks = 8;


        if (gameState == 10) {
          fadeTimer = 2;

          bonusE += 1;

          highlightColor = 16711680;
        }


        // For choices other than 0 and 1, pendingAction is 0 if the first item was missed and 1 if
        // a later one was.
        if ((menuChoice != 0) && (menuChoice != 1)) {

          queueTrack(8);
          if (firstItem == 0) {
            pendingAction = 0;
          }
          else
          {
            pendingAction = 1;
          }


          running = false; }
        else {
          running = false;

          checkpointSet = false;

          queueTrack(8);
        }
        // checkpointSet survives a failure only in choice 2.
        if (menuChoice != 2) {
          checkpointSet = false;
        }

        if (gameState == 10)
        {
          actionIndex = 9;
        }
        else
        {
          actionIndex = (idleCounter >= 0 ? 27 : 7);
        }

      }

      return advance;
    }


    return result;
  }


  static void drawTransition()
  {
    drawFrame(0, -1, 0, 0, 240, 36); // fill with black

    // the banner widens from the centre each frame
    if (barWidth < 120) {
      // Width grows 0, 22, ... 132 over six frames, so the final banner is 264 px wide, wider than
      // the 240 px screen.
      barWidth += 22;
    }


    if ((blinkCount2 > 0) && (blinkCount2 % 2 == 0)) {
      drawFrame(65280, -1, 120 - barWidth, 0, barWidth * 2, 36);

      blinkCount2--;
    } else if (menuChoice == 0) {
      drawFrame(12917, -1, 120 - barWidth, 0, barWidth * 2, 36);
    } else if (menuChoice == 1) {
      drawFrame(0, -1, 120 - barWidth, 0, barWidth * 2, 36);
    } else {
      drawFrame(5904640, -1, 120 - barWidth, 0, barWidth * 2, 36);
    }


    // The clip keeps the edge lines inside the opened banner.
    setClipRect(graphics, 120 - barWidth, 0, barWidth * 2, 320);

    // edges
    graphics.setColor(993109);
    drawLineSegment(0, 0, 240, 0);
    drawLineSegment(0, 35, 240, 35);

    graphics.setColor(7834029);
    drawLineSegment(0, 1, 240, 1);
    drawLineSegment(0, 34, 240, 34);

    graphics.setColor(4149626);
    drawLineSegment(0, 2, 240, 2);
    drawLineSegment(0, 33, 240, 33);

    graphics.setColor(2505577);
    drawLineSegment(0, 3, 240, 3);
    drawLineSegment(0, 32, 240, 32);

    graphics.setColor(1388125);
    drawLineSegment(0, 4, 240, 4);
    drawLineSegment(0, 31, 240, 31);


    setClipRect(graphics, 0, 0, 240, 320); // reset


    if (selectedItem >= 0) {
      drawSprite(11, 22, selectedItem, 120, 160, 0, -1);

      // The hit animation steps only in gameState 5 and stops at the sprite's frame count.
      if (gameState == 5) {
        selectedItem += 1;
      }


      if (selectedItem >= (sprites[11].getFrameCount(22))) {
        selectedItem = -1;

      }
    }


    if (!running) {
      return;
    }


    int heroCount;
    for (heroCount = 0; heroCount < menuItems.length; heroCount++) {
      if (menuItems[heroCount][0] >= 0) {
        drawSprite(11, menuItems[heroCount][0], frameCounter, menuItems[heroCount][1], 5, 0, -1);
      }
    }


    drawSprite(11, 21, frameCounter, 120, 160, 0, -1);

    drawSprite(11, 23, frameCounter, 4, 21, 0, -1);

    // Sprite 32 shows only during the first 13 ticks of a round, and only when idleCounter is -1.
    if ((frameCounter - roundStartTime <= 13L) && (idleCounter == -1)) {
      drawSprite(11, 32, frameCounter, 120, 160, 0, -1);
    }
  }


  static void drawFadeOut()
  {
    // Counting down from 8, even ticks show the result colour (green when finished, red otherwise)
    // and odd ticks the full-width mode colour.
    if (fadeOutTicks % 2 == 0) {

      if (finished) {
        drawFrame(65280, -1, 120 - barWidth, 0, barWidth * 2, 36);
      } else {
        drawFrame(16711680, -1, 120 - barWidth, 0, barWidth * 2, 36);
      }
    }
    else if (menuChoice == 0) {
      drawFrame(12917, -1, 0, 0, 240, 36);

    } else if (menuChoice == 1) {
      drawFrame(0, -1, 0, 0, 240, 36);

    }
    else {
      drawFrame(5904640, -1, 0, 0, 240, 36);
    }

    // Outer edges
    graphics.setColor(993109);
    drawLineSegment(0, 0, 240, 0);
    drawLineSegment(0, 35, 240, 35);

    graphics.setColor(7834029);
    drawLineSegment(0, 1, 240, 1);
    drawLineSegment(0, 34, 240, 34);

    graphics.setColor(4149626);
    drawLineSegment(0, 2, 240, 2);
    drawLineSegment(0, 33, 240, 33);

    graphics.setColor(2505577);
    drawLineSegment(0, 3, 240, 3);
    drawLineSegment(0, 32, 240, 32);

    graphics.setColor(1388125);
    drawLineSegment(0, 4, 240, 4);
    drawLineSegment(0, 31, 240, 31);


    fadeOutTicks -= 1;

    // This is set on every fade frame, not once.
    if (((menuChoice == 0) || (menuChoice == 1)) && (!checkpointSet)) {
      idleTimer = 3;
    }
  }


  /**
   * Queue a timed game event.
   * Finds an empty slot in 'timers' and stores the event and tick.
   */
  public static void addTimer(int id, int arg, int ticks)
  {
    // Find an empty timer slot using tickCounter as index pointer
    while (timers[(tickCounter * 3 + 2)] > 0)
    {
      // A slot is free when its tick count is 0 or less. tickCounter is reset to 0 only by
      // updateTimers, so adds in one tick keep scanning forward. A free slot must exist before the
      // array end.
      tickCounter += 1;
    }

    // Store timer data: [id, arg, ticks]
    timers[(tickCounter * 3 + 0)] = id;
    timers[(tickCounter * 3 + 1)] = arg;
    // ticks must be above 0: 1 fires on the next updateTimers and 3 on the third. 0 or less never
    // fires and leaves the slot free.
    timers[(tickCounter * 3 + 2)] = ticks;
  }


  /**
   * Update all active timers.
   * Decrement countdowns and trigger events when timers expire.
   */
  public static void updateTimers() {
    // Loop through all timer slots (15 timers, each with 3 entries: id, arg, ticks)
    for (int soundA = 0; soundA < 15; soundA++) {
      // Check if this timer has finished (ticks == 1 means trigger now)
      if (timers[(soundA * 3 + 2)] == 1) {
        // Reset the timer slot for reuse
        timers[(soundA * 3 + 2)] = 0;
        // Fire the timer event (id, argument pair)
        handleEvent(timers[(soundA * 3 + 0)], timers[(soundA * 3 + 1)]);
      }
      // Otherwise, if ticks > 1, continue counting down
      else if (timers[(soundA * 3 + 2)] > 1) {
        // Decrement the countdown by one tick
        timers[(soundA * 3 + 2)] -= 1;
      }
    }
    // The next addTimer scans again from slot 0.
    tickCounter = 0;
  }

}
