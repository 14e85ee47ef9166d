package STFO;

import SellaNia.GloftGLMH;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also owns the main loop: run() keeps drawing frames while paused is true, and once
 * paused turns false it stops the resource loader and destroys the midlet. Nearly all state is
 * static, so it is shared by every instance.
 */
public class GameCanvas2 extends Canvas implements Runnable {
  public static final int KEY_MENU_ENTER = 1048576;
  private static final int KEY_TOGGLE_MAP = 8208;
  /**
   * Each menu mask covers two key bits: 1025 is 1024 plus 1, and 65538 is 65536 plus 2.
   * KEY_TOGGLE_MAP is built the same way, as 8192 plus 16.
   */
  public static final int KEY_MENU_UP = 1025;
  public static final int KEY_MENU_DOWN = 65538;
  public static final int KEY_VMS_BACK = 2097152;
  // KEY_VMS_BACK | KEY_TOGGLE_MAP
  private static final int KEY_CONFIRM = 2105360;

  public byte[][] dataBlocks = (byte[][]) null;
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
  public static final short[] slotCoords = {
      87, 96, 99, 100, 36, 149, 95, 97, 29, 159,
      84, 104, 91, 101, 102, 139, 221, 109, 13, 101
  };
  public static GameController midlet;
  public static int gameState = 0;

  public static Graphics graphics;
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
  public static final int[] valuePairs = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};
  public static int levelIndex;
  public static int cursorY2;
  public static int cursorX2;
  public static boolean enabled = true;
  public static boolean enabled2 = true;
  public static String aboutTitle;
  public static String aboutText;

  static String message = null;

  static long timerMark = 0L;
  static long lastPauseMillis = 0L;
  static long pauseStartMillis = 0L;
  static long elapsedMillis = 0L;

  static int phase2;
  static int mapWidth2;
  static int mapHeight;
  static byte[] mapData;

  static int baseX;
  static int baseY;
  static int marginX;
  static int marginY;

  static Unit[] enemies;
  static Sprite[] actors;
  static Sprite boss;
  static Sprite[] bullets;

  static long seed;

  static short[] cellFlags;

  static Racer player;

  static int choice;
  static int menuMode;
  static int loadStep;
  static int scrollIndex = 0;
  static int heroIndex = 0;

  static int choiceA;
  static int choiceB;

  static int counter;
  static int counter2;

  static boolean awaitingInput;
  static boolean confirmed;
  static int difficulty;
  static boolean pendingFlag = false;
  static boolean exitRequested = false;
  static byte[] tempBytes = null;

  static int confirmFlag = 0;
  static int[] stepOrder = {0, 1, 4, 5, 0};
  static final byte[] indexTable = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
  static int selectionIndex = 0;

  public static int actionIndex;
  public static int difficulty2;
  public static int bonusA = 0;
  public static int bonusB = 0;
  public static int bonusC = 0;
  public static int bonusD = 0;
  public static int bonusE = 0;

  static int lastKey = -1;

  static int bufferIndex;
  static int prevColor;

  static int slotIndex;
  static int flagEvent;
  static short[][] grid = new short[8][4];
  static byte[] buffer = null;
  static byte[] savedRow;
  static final int[][] colorPairs = {
      {-12309727, -13624056},
      {-7242240, -9940736},
      {-7322074, -10670080},
      {-6780110, -9352929},
      {-14188455, -15708876}
  };
  static final int[][] paletteTable = {
      {-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
      {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}
  };
  static int pendingLevel;
  public static short[] tileBuffer = new short[3120];
  public static short[] lineBuffer = new short[650];
  public static short[] columnBuffer = new short[130];

  public static boolean inputLocked = false;
  public static int cameraPos = 0;
  /**
   * This is a static field read through a null cast. No object is dereferenced, so it yields
   * cameraPos as initialized just above, which is 0. It relies on cameraPos being declared earlier
   * in the class.
   */
  public static int activeView = ((GameCanvas2) null).cameraPos;
  public static int bestScore = 0;
  public static boolean busy;

  public static int animFrame;
  public static short[] viewStates = new short[1560];
  static int creditsY = 0;
  static int creditsSpeed = 81920;
  static int creditsCount;
  static String[] strings;
  public static byte[] frameBytes;
  public static int currentScreen;
  public static int currentSelection;
  public static boolean inGame;
  public static boolean needsRedraw = true;
  static int titleY;
  static int titleX;
  public static int[] optionBuffer;
  static int animFrame2 = 0;
  static int heroCount;
  public static int[] slotValues = new int[13];
  public static int[] slotLimits = new int[13];
  public static int enemyCount;
  public static int[] health;
  public static int[] angles;
  public static boolean flashA = false;
  public static boolean flashB = false;
  public static short[] defaultValues;
  static int flashTimer;
  public static int[][] menuItems;
  public static int firstItem = 0;
  public static int selectedItem = -1;
  public static boolean confirmed2 = false;
  public static int menuChoice;
  public static boolean checkpointSet = false;
  public static int barStep = 4;
  public static int fadeTimer = 0;
  public static int fadeLevel;
  public static int highlightColor = 65280;
  public static boolean highlightOn = false;
  public static long highlightTime = 0L;
  public static boolean highlightDone = false;
  public static int clearCount = 0;
  public static final int[][] spriteTable = {
      {11, 1025},
      {12, 4100},
      {13, 16392},
      {14, 65538},
      {15, 1025},
      {16, 4100},
      {17, 16392},
      {18, 65538},
      {19, 8208},
      {20, 256}
  };
  public static int pendingAction = -1;
  public static boolean hitFlag = false;
  public static int blinkCount = -1;
  public static int pendingCommand = 0;
  public static int fadeAlpha = 160;
  public static int blinkCount2 = -1;
  public static boolean blinkOn = false;
  static int textIndex;
  static int[] flags2;
  static int tickCounter = 0;

  public static int aiDirection;

  static final int[] moveDeltas = {
      33536, 38144, 31744, 86016, 83200, 88320, 88064, 45312, 83456, 65024, 37632, 65024,
      194560, 38144, 203520, 86016, 158720, 88320, 158720, 45312, 153600, 65024, 200960, 65024,
      115200, 64000
  };
  public static boolean deltaEnabled;
  public static long delay;
  public static long lastTickMillis;
  static long lastSecondMillis;
  public static int difficulty3;
  public static final int[] delays = {90000, 300000, 420000, 600000, 3, 5, 10, 15};
  public static int levelCount = 5;
  public static int livesA = 0;
  public static int bestScore2 = 0;
  public static int livesStart = 1;
  public static int livesMax = 2;
  public static int idleTicks = 0;
  public static boolean titleShown;
  public static int cameraFollowTimer;
  public static int overtimeLeft;
  static byte[] statBytes = new byte[14];
  static boolean hasBoss;
  static boolean bossActive;
  static boolean needsRedraw2;
  static int waveTick;
  static int waveCount;
  static short[] waveData;
  static boolean[] waveFlags;
  static boolean waveDone;
  static short[] markerData;
  static boolean[] markerFlags;

  static int panelY;
  static int panelX;
  static int panelWidth;
  static int idleCounter;
  static int animTick;
  static boolean autoAdvance;
  static boolean optionLocked;
  static boolean bonusReached = false;

  public static int nextState = -1;
  public static int stripeTimer;
  public static int frameDelay = 80;
  public static boolean menuOpen = false;
  public static int menuLevel;
  public static int selectedSlot = -1;
  public static boolean panelVisible;
  public static int frameCount;
  static boolean started;
  static int tileLeft;
  static int tileTop;
  static int prevTileX;
  static int prevTileY;
  public static short mapX = 0;
  public static short mapWidth = 320;
  /**
   * Number of 16-pixel tiles needed to cover mapWidth, rounded up: (320 + 15) / 16 = 20.
   */
  static short mapTiles = (short) ((((GameCanvas2) null).mapWidth + 16 - 1) / 16);
  public static boolean bufferDirty;
  public static Image backgroundImage;
  public static Image logoImage;
  public static int mapColumns;
  public static int mapRows;
  /**
   * One spare tile column beyond mapTiles: (20 + 1) * 16 = 336 pixels. This must stay below
   * mapTiles, since static initializers run in textual order.
   */
  static int bufferWidth = (((GameCanvas2) null).mapTiles + 1) * 16;
  static Image bufferImage;
  public static Graphics bufferGraphics;

  private static final byte[] rowFlagBytes = {118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117};
  public static final int[] levelOrder = {14, 11, 12};
  public static final int[] fontWidths = {12, 22, 24};
  public static final short[] tileMap = {237, 289, 290, 240, 291, 242, 243, 244, 245, 246, 247, 292, 293, 294, 251, 295, 296, 254, 297, 298, 257, 299, 300, 260, 301, 302, 263, 303, 265, 266, 267, 268, 269, 270, 304, 272, 273, 305, 275, 306, 311, 312, 313, 314, 307, 315, 316, 308, 309, 310, 287, 288};
  public static boolean optionEnabled = true;
  public static boolean optionChanged = false;
  static boolean bubbleShown;
  static int delayA;
  static int delayB;
  static int delayC;
  static int delayD;
  static boolean bubbleDone;
  static int bubbleIndex;
  static int bubbleStep = 0;
  static final int[] keySequence1 = {262144, 524288, 8192, 16384, 524288};
  static final int[] keySequence2 = {524288, 16384, 8192, 524288, 262144};
  static final int[] keySequence3 = {16384, 524288, 8192, 262144, 16384};
  static boolean sequenceMatched = false;
  static int sequenceStep = 0;
  static boolean ended = false;
  static int lastLevel = -1;
  public static boolean hidden;
  public static int lastScreen = -1;
  static int[] rankTable;
  protected static int soundLength;
  protected static byte[] soundData;
  static char[] playerName = new char[6];
  public static String playerName2;
  static char[] nameBuffer = new char[8];
  public static String[] nameList = new String[4];
  static char[] editBuffer = new char[8];
  static int cursorPos;
  static long lastInputTime = 0L;
  public static int charAdvance = 0;
  static boolean nameEdited = false;
  static final char[] nameCharset = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
  // IMA ADPCM index and step tables
  static final byte[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
  static final short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
      66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
      544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
      3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
      16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
  // WAV header parts: 8 kHz, mono, 8 bit PCM
  protected static final byte[] riffChunkId = {82, 73, 70, 70};
  protected static final byte[] format = {87, 65, 86, 69};
  protected static final byte[] fmtChunkId = {102, 109, 116, 32};
  protected static final byte[] dataChunkId = {100, 97, 116, 97};
  protected static final byte[] fmtSize = {16, 0, 0, 0};
  protected static final byte[] audioFormat = {1, 0};
  protected static final byte[] channelCount = {1, 0};
  protected static final byte[] sampleRate = {64, 31, 0, 0};
  protected static final byte[] byteRate = {64, 31, 0, 0};
  protected static final byte[] blockAlign = {1, 0};
  protected static final byte[] bitsPerSample = {8, 0};
  public static int pendingScreen = -1;
  public static int nextTrack = -1;
  public static int pendingMusic = -1;
  public static final int[] emptyInts = new int[0];
  static RecordStore saveStore = null;
  static RecordEnumeration saveRecords = null;
  public static int characterIndex;
  static byte[] saveData = new byte[134];
  static boolean changed = false;
  public static int selectedTeam;
  public static byte[][] checksumBlocks;
  public static int comboCount = 0;

  public static final int[][] trackTiles = {{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
  public static final int[][] itemLabels = {{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 118, 119}};
  public Player musicPlayer;
  public boolean pendingRefresh = false;
  public static boolean firstRun = true;
  public static ResourceLoader menu = null;
  public static boolean musicReady = false;

  /**
   * Order matters here. paused and running are set before the loop thread starts, because run()
   * shuts down at once if paused is false, and paint() draws nothing while running is false.
   */
  public GameCanvas2(GameController midlet2) {
    setFullScreenMode(true);

    GameCanvas2.midlet = midlet2;

    paused = true;

    display = Display.getDisplay(GameController.game);
    display.setCurrent(this);

    menu = new ResourceLoader();
    menu.start(this);

    running = true;

    (new Thread(this)).start();
  }

  /**
   * Starts an extra loop thread; the constructor already starts one.
   */
  void startThread() {
    new Thread(this).start();
  }

  /**
   * paused doubles as the keep-running flag: the loop draws frames while it is true and shuts down
   * once it goes false. An exception ends this thread without destroying the midlet.
   */
  public void run() {
    try {
      musicReady = GloftGLMH.ready;
      while (true) {
        if (paused) {
          // busy-waits while the canvas is hidden
          if (hidden) {
            continue;
          }
          // Frame start time. The wait below holds each drawn frame to at least frameDelay ms,
          // which is 80 by default, about 12.5 frames per second.
          clockMillis = System.currentTimeMillis();

          if (isShown()) {
            repaint();
            // serviceRepaints blocks until paint() has run, so each pass performs exactly one game
            // step.
            serviceRepaints();

            do {
              // Pending music is started while the rest of the frame time is waited out.
              if (paused) playPendingMusic();
              Thread.yield();
            } while (System.currentTimeMillis() < clockMillis + frameDelay);
          }
          // Counts every pass, including passes while the canvas is not shown, where nothing is
          // drawn and no wait happens.
          ++frameCounter;

        } else break;
      }

      if (menu != null) {
        menu.cancel();
        menu.stop();
      }

      Thread.yield();
      // Leaves 100 ms after the loader is stopped before the midlet is destroyed.
      Thread.sleep(100L);
      GameCanvas2.midlet.destroy(true);

    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * Runs one game step per frame: timers first, then the state handler, then key bookkeeping.
   */
  public void paint(Graphics g) {
    if (!running) {
      return;
    }
    graphics = g;
    // Keys held while the canvas was hidden are dropped on the first frame back.
    if (hidden) {
      clearKeyState();
      hidden = false;
    }

    // phase2 counts frames during which input is discarded; each frame here uses up one.
    if (phase2 > 0) {
      clearKeyState();
      --phase2;
    }
    updateTimer();
    updateState();
    updateKeys();

    // Below 30720 bytes free, a collection is requested and this thread sleeps 100 ms, which
    // lengthens that frame.
    if (30720L > Runtime.getRuntime().freeMemory()) {
      try {
        System.gc();
        Thread.sleep(100L);
      } catch (Exception ex) {
      }
    }
  }

  public static void collectGarbage() {
    System.gc();
    Thread.yield();
  }

  /**
   * The states listed here keep track 1 queued every frame, and state 21 does so only while
   * awaitingInput. States without a case do nothing in the switch.
   */
  public static void updateState() {
    if (gameState == 16
        || gameState == 11
        || gameState == 12
        || gameState == 19
        || gameState == 13
        || gameState == 23
        || gameState == 24
        || gameState == 6
        || gameState == 15
        || gameState == 18
        || gameState == 28
        || (gameState == 21 && awaitingInput)
    ) {
      queueTrack(1);
    }

    switch (gameState) {
      case 0:
        runLoadStep();
        break;
      case 1:
        showTitle2();
        break;
      case 2:
        resetSession();
        break;
      case 3:
        if (exitRequested) {
          clearKeyState();
          exitRequested = false;
        }
        refreshScreen();
        break;
      case 4:
        runLoadSequence();
        break;
      case 5:
        updatePlaying();
        break;

      case 6:
        drawFrame(false);
        updateSlotSelect();
        break;

      case 8:
        updateMainMenu();
        break;
      case 9:
        showStats();
        break;
      case 10:
        updateStatus();
        break;
      case 11:
        showNameEntry();
        break;
      case 12:
        showOptions();
        break;
      case 13:
        showLevelMenu();
        break;
      case 14:
        updateConfigScreen();
        break;
      case 15:
        updateOptions();
        break;
      case 16:
        updateLevelSelect();
        break;
      case 17:
        showSettings();
        break;
      case 18:
        updateHelp();
        break;
      case 19:
        updateUpgradeScreen();
        break;

      case 20:
        titleY = 83;
        drawFrame(false);
        updateResults();
        break;

      case 21:
        updatePause();
        break;
      case 22:
        drawSummary();
        break;
      case 23:
        handleSetupInput();
        break;
      case 24:
        showTeamScreen();
        break;
      case 25:
        drawNameScreen();
        break;
      case 26:
        drawHelpScreen();
        break;
      case 27:
        updateMenu();
        break;
      case 28:
        showTitle();
        break;
      // One-shot state: it queues track 0, switches to screen 24 and resets loadStep, so it lasts
      // a single frame.
      case 29:
        queueTrack(0);
        setScreen(24, 0, true);
        loadStep = 0;
        collectGarbage();
        break;
      case 32:
        drawFinalPanel();
        break;
    }
  }

  /**
   * Level picker. The cursor wraps within 0 to 4 but never passes saveData[4].
   */
  static void updateMenu() {
    drawFrame(false);
    drawLevelList(3);
    // Input in the first 5 frames after the frame count stored in seed is discarded, so a key
    // still held from the previous screen does not confirm at once.
    if (frameCounter - seed < 5L) clearKeyState();
    if (isKeyHeld(KEY_CONFIRM)) {
      // The chosen index goes to both bonusC and bonusD; updateStatus later compares bonusD with
      // saveData[4].
      bonusC = bonusD = currentSelection;
      choiceB = 0;
      choiceA = 1;
      levelIndex = 1;
      cursorY2 = 0;
      difficulty = 16;
      characterIndex = saveData[0];
      setScreen(91, 0, false);
      awaitingInput = false;
      idleCounter = -1;
    } else {
      if (isKeyHeld(KEY_MENU_ENTER)) {
        setScreen(24, 0, true);
      } else if (isKeyHeld(KEY_MENU_UP)) {
        // Wraps upward: from 0 this gives 4, which is then clamped to saveData[4]. With
        // saveData[4] = 2, the cursor goes from 0 to 2.
        currentSelection = (currentSelection - 1 + 5) % 5;

        if (currentSelection > saveData[4])
          currentSelection = saveData[4];

      } else if (isKeyHeld(KEY_MENU_DOWN)) {
        // Moving down from the cap returns to 0; otherwise the cursor steps by one, wrapping after
        // 4.
        currentSelection = (currentSelection == saveData[4]) ? 0 : (currentSelection + 1) % 5;
      }
    }
  }

  /**
   * End-of-round sequence driven by idleTicks. Below 20 the scene still runs, and 20 decides the
   * outcome. At 21 a message is shown for one frame, and on the frame after that the screen
   * switches and idleTicks resets to 0.
   */
  static void updateStatus() {
    if (idleTicks < 21) {
      queueTrack(2);
    }

    // Only enemies[0], enemies[4] and the player keep moving here.
    if (idleTicks < 20) {
      updateTimers();
      Unit.canRecruit = true;
      enemies[0].updateState();
      enemies[4].updateState();
      updateTimers();
      player.updateState();
    }

    refreshViewport(baseX, baseY);

    if (isKeyHeld(KEY_VMS_BACK) || idleTicks >= 20) {
      paintWorld(false);
    } else {
      paintWorld(true);
    }

    if (difficulty2 == 0) {
      drawPanel(0, -1, 0, 0, 240, 32);
      if (frameCounter % 8L < 4L) {
        drawStringIndex(161);
      }

      if (isKeyHeld(KEY_TOGGLE_MAP)) {
        difficulty2 = 1;
      }
    } else if (difficulty2 > 1) {
      drawPanel(0, -1, 0, 0, 240, 44);
      drawPanel(0, -1, 0, 276, 240, 44);
      // titleShown is set only after this check, so the first frame in this branch never advances
      // idleTicks.
      if (titleShown && idleTicks < 20 && drawCharacter(true)) {
        ++idleTicks;
        updateResultIcon();
      }

      if (!titleShown) {
        titleShown = true;
      }

      if (idleTicks == 20) {
        actionIndex = -1;
        // difficulty2 == 3 offers a retry: back or map restarts the level, and enter moves on to
        // idleTicks 21.
        if (!awaitingInput && difficulty2 == 3) {
          drawPanel(0, -1, 0, 150, 240, 32);
          drawStringIndex(162);
          drawSoftLabels(true, 73, 76);
          if (isKeyHeld(KEY_VMS_BACK) || isKeyHeld(KEY_TOGGLE_MAP)) {
            difficulty2 = 0;
            idleTicks = 0;
            resetGame2();
            loadLevel();
            createBall();
            loadStage();
            clearKeyState();
          } else if (isKeyHeld(KEY_MENU_ENTER)) {
            idleTicks = 21;
            clearMusicQueue();
          }
        } else {
          if (difficulty2 == 2 && !awaitingInput) {
            // Raises the cap that updateMenu reads, but only when the level just played was the
            // highest one allowed.
            if (bonusD == saveData[4]) {
              ++saveData[4];
            }

            loadSaveData(true);
          }

          clearMusicQueue();
          idleTicks = 21;
        }
      } else if (idleTicks >= 21) {
        drawPanel(0, -1, 0, 150, 240, 32);
        drawWrappedText(strings[141], 120, 160, 17);
        // Keeps the message on screen for one drawn frame before the switch below.
        if (idleTicks == 21) {
          idleTicks = 22;
        } else {
          titleShown = false;
          if (!awaitingInput) {
            setScreen(85, 0, false);
          } else {
            if (difficulty2 == 2) {
              handleMenuAction(6, -1);
              // saveData[65] stops at 4.
              if (saveData[65] < 4) {
                ++saveData[65];
              }

              setScreen(76, 0, false);
            } else {
              setScreen(76, 0, false);
            }

            awaitingInput = false;
            if (saveData[20] == 5) {
              saveData[71] = 1;
            } else if (saveData[20] == 10) {
              saveData[72] = 1;
            }

            loadSaveData(true);
          }

          idleTicks = 0;
          loadResources();
        }
      }
    }

    // Back leaves only while the scene still runs; once idleTicks reaches 20, the sequence above
    // must finish.
    if (idleTicks < 20 && isKeyHeld(KEY_VMS_BACK)) {
      setScreen(40, 0, true);
    }
  }


  /**
   * One gameplay frame. menuLevel counts frames in which the simulation is skipped. It is reset to
   * 2 each frame while bossActive, and to 1 while needsRedraw2 without a boss, so it never reaches
   * 0 at the check below and units stay frozen.
   */
  static void updatePlaying() {

    if (hasBoss) {
      // When the spawn check completes, the level is rebuilt and the frame ends early, skipping
      // drawing. The same rebuild runs on enter below.
      if (updateSpawns()) {
        resetGame2();
        loadLevel();
        createBall();
        enemies[0].setState(2);
        enemies[0].engaged = true;
        enemies[0].setAnimation(1, ((Sprite) enemies[0]).direction);
        player.addFlags(1);
        player.targetIndex = player.lockedTarget = 0;
        return;
      }

      if (bossActive) {
        menuLevel = 2;
      }
    } else if (needsRedraw2) {
      menuLevel = 1;
    }

    if (started) {
      updateCamera();
    }

    if (menuLevel == 0) {
      // Unit.startDelay counts frames before units start updating.
      if (Unit.startDelay == 0) {
        // updateTimers runs both before the enemies and before the player.
        updateTimers();
        Unit.canRecruit = true;
        for (int idx = 0; idx < 8; ++idx) {
          enemies[idx].updateState();
        }
        updateTimers();
        player.updateState();

        if (health[0] >= 100 && !Unit.stalled) {
          selectLevel(0);
        }
      } else {
        --Unit.startDelay;
      }
    } else {
      --menuLevel;
    }

    if (stripeTimer > 0) {
      drawStripes();
    } else {
      updateShake();
      refreshViewport(baseX + marginX, baseY + marginY);
    }

    if (isKeyHeld(KEY_VMS_BACK)) {
      paintWorld(false);
    } else {
      paintWorld(menuLevel == 0);
    }

    // health[nextState] counts down by one per frame. At 0, resetFromMenu runs unless units are
    // stalled or a slot is selected.
    if ((nextState == 0 || nextState == 1)) {
      if (health[nextState] > 0) {
        --health[nextState];
      } else if (!Unit.stalled && selectedSlot == -1) {
        resetFromMenu();
      }
    }

    if (inputLocked && menuLevel == 0) {
      // Ring index over 130 positions: (activeView + 131) % 130 is activeView + 1, with 129
      // wrapping to 0. If it lands on cameraPos, cameraPos moves one ahead, so the two never
      // coincide after this step.
      activeView = (activeView + 130 + 1) % 130;

      if (activeView == cameraPos)
        cameraPos = (cameraPos + 130 + 1) % 130;
    }

    if (busy) {
      if (isKeyHeld(KEY_MENU_ENTER)) {
        // Two positions behind activeView on the same ring; for example, activeView 1 gives 129.
        animFrame = (activeView - 1 - 1 + 130) % 130;
      }

      drawProgressBar();
    } else if (!hasBoss) {
      if (idleCounter >= 0) {
        drawProgress();
      } else if (needsRedraw2) {
        drawGameOver();
      } else if (pendingLevel >= 0) {
        drawResultScreen();
      }
    } else {
      drawPanel(0, -1, 0, 0, 240, 30);
      drawPanel(0, -1, 0, 290, 240, 30);
      drawSoftLabels(true, -1, 80);
      if (bossActive) {
        updateBubble();
      }

      sprites[11].drawFrame(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
    }
    // Clearing paused makes run() leave its loop, stop the loader and destroy the midlet.
    if (checkWinner() && !busy) {
      paused = false;
      ended = false;
    }

    if (isKeyHeld(KEY_VMS_BACK)) {
      if (idleCounter >= 0 && awaitingInput) {
        gameState = 8;
        loadStep = 0;
        menuMode = 2;
        needsRedraw = true;
        inGame = true;
      } else {
        setScreen(40, 0, true);
      }
    } else if (isKeyHeld(KEY_MENU_ENTER)) {


      // Same rebuild as the spawn case above, followed by clearing keys so the press is not
      // handled again.
      if (hasBoss) {
        resetGame2();
        loadLevel();
        createBall();
        enemies[0].setState(2);
        enemies[0].engaged = true;
        enemies[0].setAnimation(1, ((Sprite) enemies[0]).direction);
        player.addFlags(1);
        player.targetIndex = player.lockedTarget = 0;
        clearKeyState();
      } else {
        if (idleCounter >= 0 && !optionLocked) {
          // Enter pages forward. Past 10 the counter returns to 0, and if awaitingInput or
          // confirmed is set, the main menu opens in mode 3.
          ++idleCounter;
          bonusReached = false;
          if (idleCounter > 10) {
            if (awaitingInput || confirmed) {
              gameState = 8;
              loadStep = 0;
              menuMode = 3;
              needsRedraw = true;
              inGame = true;
            }

            idleCounter = 0;
          }

          if (idleCounter != -1) {
            showTutorialPage();
          }
        }
      }


    } else if (isKeyHeld(KEY_TOGGLE_MAP) && bossActive) {
      // While bubbleDone is false, a press copies delayB into delayA and delayD into delayC. Once
      // bubbleDone is set, a press closes the bubble and moves the boss animation on, from 6 to 7
      // or from 7 to 2.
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
    } else if (idleCounter == 10 && autoAdvance && animTick >= 30) {
      showTutorialPage();
    }
  }
}
