/*
 * Runs the whole game on a fixed-rate loop and draws one screen per frame according to the current
 * state. The constructor shows the canvas and starts the loop thread. Each pass of run repaints,
 * then calls tick until frameDelay milliseconds have passed. paint calls drawState, which picks
 * one update-and-draw routine by gameState. Nearly all data lives in static fields that these
 * routines share: each routine reads input through isKeyPressed and moves to another state through
 * changeState. Setting busyFlag ends the loop, after which run either sends exitUrl to the
 * platform or clears the display, and then destroys the midlet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas that also serves as the Runnable for the game-loop thread; one instance
 * exists per midlet, and it owns every static field below.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Eight x,y pairs whose x values reach 544, beyond the 176-pixel width that paint draws to.
   */
  public static final int[][] spawnPoints = {{300, 164}, {260, 199}, {230, 129}, {32, 163}, {370, 179}, {400, 134},
      {400, 259}, {544, 179}};
  public static final short[] menuOffsets = {67, 66, 74, 67, 29, 100, 71, 62, 23, 111, 62, 70, 64, 62, 84, 94, 164, 73, 11,
      69};
  /**
   * Set by the constructor and set back to null as the last step of run, after the midlet has been
   * destroyed.
   */
  public static GloftSTFO midlet;
  /**
   * Selects the branch taken in drawState; it starts at 0, which makes the first paint call
   * loadAssets.
   */
  public static int gameState = 0;
  public static Graphics graphics;
  public static Display display = null;
  /**
   * Despite its name, run keeps looping while this is true; the constructor sets it, and the loop
   * clears it only once busyFlag is seen.
   */
  public static boolean paused;
  /**
   * paint returns at once until this is true; the constructor sets it after the canvas is current
   * and before the loop thread starts.
   */
  public static boolean debugFlag = false;
  /**
   * When set, run leaves its loop at the end of the current pass and then passes exitUrl to
   * platformRequest instead of only clearing the display.
   */
  public static boolean busyFlag = false;
  /**
   * Start time of the current frame; the inner tick loop in run keeps going until this plus
   * frameDelay.
   */
  public static long uptimeMillis;
  /**
   * Counts passes of the run loop, including passes while the canvas is hidden; modulo tests on it
   * make prompts blink, for example frameTime % 10 < 5 shows a prompt for 5 frames out of every
   * 10.
   */
  public static long frameTime;
  public static int keyCode;
  public static int cursor;
  public static int pressedKey;
  public static int releasedKey;
  public static int heldKeys;
  public static int keyRepeat;
  public static int lastKey;
  public static int keyTimer;
  public static int inputDelay;
  public static int inputTimer;
  public static Random random = new Random();
  public static Sprite[] sprites;
  public static final int[] soundDurations = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
  public static int gameMode;
  public static int gameSubMode;
  public static int difficulty;
  public static boolean soundEnabled = true;
  public static String infoText;
  public static String titleText;
  static String exitUrl = null;
  static int redrawCount;
  static int loadStep;
  static int loadTotal;
  static byte[] resourceData;
  static int cameraX;
  static int cameraY;
  static int shakeX;
  static int shakeY;
  static Actor[] actors;
  static Npc[] npcs;
  static Npc activeNpc;
  static Npc[] npcPool;
  static long stateStartFrame;
  static short[] mapData;
  static Scroller scroller;
  static int tileCount;
  static Image backgroundImage;
  static Image overlayImage;
  static Image splashImage;
  static int menuEntry;
  static int menuSelection;
  static int scoreValue = 0;
  static int bonusValue = 0;
  static int roundNumber;
  static int roundIndex;
  static int timerSeconds;
  static int timerFrames;
  static boolean challengeMode;
  static boolean trainingMode;
  static int roundLength;
  static boolean vibrationEnabled = false;
  static Image[] menuImages;
  static boolean imagesLoaded;
  static int scrollOffset = 0;
  static int scrollSpeed = 0;
  static int blinkTimer = 0;
  static int fadeLevel = 0;
  static int fadeStep = 0;
  static boolean pauseRequested = false;
  static final int[] soundOffsets = {4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707, 37792};
  static final int[] soundIndexes = {17, 45, 73, 102, 132, 159, 186, 213, 232};
  public static int maxPlayers = 4;
  public static int maxScore = 10;
  public static int maxSets = 7;
  static byte[] saveBuffer = null;
  static int saveLength = 0;
  static int[] stateOrder = {0, 1, 4, 5, 0};
  static boolean soundPlaying = false;
  static int soundId = 0;
  static int soundVolume = 0;
  static final byte[] letterIndexes = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
  static int frameCounter = 0;
  public static int highlightedItem;
  public static int resultPhase;
  public static int playerScore = 0;
  public static int opponentScore = 0;
  public static int selectedCourt = 0;
  public static int currentCourt = 0;
  public static int courtCount = 0;
  static int totalTime;
  static int pendingSound = -1;
  static int soundChannel;
  static int winner;
  static int matchTime;
  static int matchFrames;
  static short[][] playerStats = new short[8][4];
  static byte[] tileData = null;
  static byte[] collisionData;
  static final int[][] palettePairs = {{62498, 62224}, {63856, 63056}, {63810, 62768}, {63875, 63297}, {62085, 61763}};
  static final int[][] paletteRows = {{65209, 65191, 64373, 64099, 63298, 65448, 64373, 63827},
      {64919, 64356, 63827, 63282, 62753, 64630, 64100, 63554}};
  static int messageId;
  /**
   * Sized as 24 shorts for each of the 130 slots in the replay ring; replayEvents holds 5 per slot
   * and replayFrames holds 1.
   */
  public static short[] replayPositions = new short[3120];
  public static short[] replayEvents = new short[650];
  public static short[] replayFrames = new short[130];
  public static boolean recording = false;
  public static int replayStart = 0;
  /**
   * Equal start and end indexes mean the replay ring begins empty.
   */
  public static int replayEnd = replayStart;
  public static int replayCursor = 0;
  public static boolean replayPlaying;
  public static int replayPosition;
  public static short[] replayBuffer = new short[1560];
  static int heapLimit = 53248;
  static int textCount;
  static String[] texts;
  public static byte[] textData;
  public static int nextState;
  public static int selection;
  public static boolean stateChanged;
  public static boolean needsRedraw = true;
  public static boolean menuOpen;
  static int menuX;
  static int menuY;
  static int menuWidth;
  static int headerTextId;
  static int menuHeight;
  static int menuScroll = 0;
  static int menuFirst = 0;
  static boolean menuWrap = false;
  static int menuCount = 0;
  static int menuItemHeight;
  public static int[] keyCodes = new int[13];
  public static int[] keyActions = new int[13];
  public static int keyCount;
  public static int[] powerLevels;
  public static int[] powerMax;
  public static boolean powerActive = false;
  public static boolean powerReady = false;
  public static short[] pathData;
  static int pathLength;
  public static boolean bonusAvailable = false;
  public static int[][] bonusTable;
  public static int bonusIndex = 0;
  public static int bonusType = -1;
  public static boolean bonusShown = false;
  public static int bonusTimer;
  public static boolean bonusActive = false;
  public static int lives = 4;
  public static int livesLost = 0;
  public static int hitCount;
  public static int highlightColor = 65280;
  public static boolean flashActive = false;
  public static long flashTime = 0L;
  public static boolean flashOn = false;
  public static int flashCount = 0;
  /**
   * Second values are key masks that the state routines also pass to isKeyPressed, for example
   * 1025, 65538 and 8208.
   */
  public static final int[][] keyMappings = {{11, 1025}, {12, 4100}, {13, 16392}, {14, 65538}, {15, 1025}, {16, 4100},
      {17, 16392}, {18, 65538}, {19, 8208}, {20, 256}};
  public static int pendingKey = -1;
  public static boolean keyLocked = false;
  public static int lastAction = -1;
  public static int actionTimer = 0;
  public static int actionLimit = 102;
  public static int queuedAction = -1;
  public static boolean actionQueued = false;
  static int loadProgress;
  static int[] loadSteps;
  static int loadIndex = 0;
  public static int loadTotalSteps;
  static final int[] imageSizes = {21504, 26112, 19968, 57344, 51200, 56320, 53248, 32000, 57344, 40960, 24064, 40960, 131840,
      26112, 135680, 57344, 102400, 56320, 102400, 32000, 98304, 40960, 135680, 40960, 78336, 46336};
  public static boolean clockRunning;
  public static long clockStart;
  public static long clockPaused;
  static long clockElapsed;
  public static int clockSeconds;
  public static final int[] matchLimits = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
  public static int matchLimitIndex = 5;
  public static int optionSound = 0;
  public static int optionVibration = 0;
  public static int optionSpeed = 1;
  public static int optionDifficulty = 2;
  public static int resultCounter = 0;
  public static boolean resultStarted;
  public static int resultX;
  public static int resultY;
  static byte[] saveFlags = new byte[14];
  static boolean cutsceneActive;
  static boolean zoomActive;
  static boolean eventActive;
  static int eventX;
  static int eventY;
  static short[] eventData;
  static boolean[] eventDone;
  static boolean tutorialActive;
  static short[] tutorialData;
  static boolean[] tutorialDone;
  static int dialogX;
  static int dialogY;
  static int dialogLine;
  static int dialogIndex;
  static int dialogTimer;
  static boolean dialogComplete;
  static boolean dialogLocked;
  static boolean dialogShown = false;
  public static int poweredPlayer = -1;
  public static int transitionTimer;
  /**
   * Shortest frame length in milliseconds: run keeps ticking until 80 ms after the frame started,
   * which caps the rate at about 12 frames per second.
   */
  public static int frameDelay = 80;
  public static boolean frameSkip = false;
  public static int pauseFrames;
  public static int pendingEvent = -1;
  public static boolean eventPending;
  public static int eventCounter;
  static boolean actionPending;
  static int shakeTimer;
  static int shakeAmount;
  static int shakeDx;
  static int shakeDy;
  public static short viewTop = 19;
  public static short viewHeight = 185;
  // number of 16-pixel rows needed to cover the view
  static short viewRows = (short) ((viewHeight + 16 - 1) / 16);
  public static boolean useBuffer;
  public static Image[] tileImages;
  public static Image bufferImage;
  public static Image backBufferImage;
  public static int bufferX;
  public static int bufferY;
  /**
   * One row more than viewRows covers: (185 + 15) / 16 = 12 rows, so (12 + 1) * 16 = 208 pixels.
   */
  static int bufferHeight = (viewRows + 1) * 16;
  static Image screenImage;
  public static Graphics bufferGraphics;
  public static DirectGraphics directGraphics;
  private static final byte[] keyCharMap = {118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116,
      110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106,
      107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117};
  public static final int[] fontHeights = {14, 11, 11};
  public static final int[] fontSpacings = {11, 21, 23};
  public static final short[] textIndexMap = {232, 284, 285, 235, 286, 237, 238, 239, 240, 241, 242, 287, 288, 289, 246, 290,
      291, 249, 292, 293, 252, 294, 295, 255, 296, 297, 258, 298, 260, 261, 262, 263, 264, 265, 299, 267, 268,
      300, 270, 301, 306, 307, 308, 309, 302, 310, 311, 303, 304, 305, 282, 283};
  public static boolean soundOn = true;
  public static boolean musicOn = false;
  static boolean zoomEnabled;
  static int zoomX;
  static int zoomTargetX;
  static int zoomY;
  static int zoomTargetY;
  static boolean zoomLocked;
  static int zoomLevel;
  static final int[] directionKeys = {262144, 524288, 8192, 16384, 524288};
  /**
   * Holds the same five masks as directionKeys, in reverse order.
   */
  static final int[] mirroredKeys = {524288, 16384, 8192, 524288, 262144};
  static final int[] rotatedKeys = {16384, 524288, 8192, 262144, 16384};
  static int helpPage = 0;
  static boolean helpRequested = false;
  static int helpTopic = -1;
  public static boolean fullRedraw;
  public static int lastTopic = -1;
  static int[] topicOrder;
  static boolean firstRun = true;
  public static DataInputStream dataStream;
  protected static int dataOffset;
  protected static byte[] dataBuffer;
  static char[] nameChars;
  public static String playerName;
  static char[] inputChars;
  public static String[] highScoreNames;
  static char[] editChars;
  static int editCursor;
  static long editTime;
  public static int editBlink;
  static boolean editActive;
  /**
   * Assigned in the static initializer together with the other final arrays that have no
   * initializer here.
   */
  static final char[] keyLetters;
  public static int musicId;
  public static SoundPlayer soundPlayer;
  public static int commandMode;
  public static int previousCommandMode;
  public static final int[] commandStrings;
  static byte[][] soundData;
  static String[] soundNames;
  static int soundCount;
  static byte[] playBuffer;
  static int playLength;
  static long playStart;
  static long playEnd;
  static int playIndex;
  static byte[] wavHeader;
  static short[] pcmSamples;
  static RecordStore recordStore;
  static RecordEnumeration recordEnum;
  public static int selectedLevel;
  static byte[] saveData;
  static boolean saveDirty;
  public static int saveVersion;
  public static byte[][] levelData;
  public static int levelCount;
  public static final int[][] levelLayouts;
  public static final int[][] levelTextIds;

  static {
    String[] languages = {"EN", "FR", "IT", "DE", "ES", "PT"};
    // The initializer fills the static arrays and final tables that were declared without values,
    // and it runs once when the class loads, before the constructor.
    nameChars = new char[6];
    inputChars = new char[8];
    highScoreNames = new String[4];
    editChars = new char[8];
    editTime = 0L;
    editBlink = 0;
    editActive = false;
    keyLetters = new char[]{'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    byte[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
        80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
        598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
        3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    byte[] riffTag = {82, 73, 70, 70};
    byte[] waveTag = {87, 65, 86, 69};
    byte[] fmtTag = {102, 109, 116, 32};
    byte[] dataTag = {100, 97, 116, 97};
    byte[] fmtChunkSize = {16, 0, 0, 0};
    byte[] audioFormat = {1, 0};
    byte[] channelCount = {1, 0};
    byte[] sampleRate = {64, 31, 0, 0};
    byte[] byteRate = {64, 31, 0, 0};
    byte[] blockAlign = {1, 0};
    byte[] bitsPerSample = {8, 0};
    musicId = -1;
    commandMode = -1;
    previousCommandMode = -1;
    commandStrings = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 16};
    soundCount = 0;
    recordStore = null;
    recordEnum = null;
    // Persistent progress bytes. The code shown reads index 0 as the starting level, index 4 as
    // the highest unlocked court, and index 20 as a count that sets flags 71 and 72; index 65 is a
    // counter capped at 4.
    saveData = new byte[134];
    saveDirty = false;
    levelCount = 0;
    // The four rows are the same except for the last entry of the fourth row; levelTextIds follows
    // the same pattern.
    levelLayouts = new int[][]{{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
    levelTextIds = new int[][]{{109, 110, 111, 112}, {109, 110, 111, 112}, {109, 110, 111, 112}, {109, 110, 113, 114}};
  }

  /**
   * The order of steps matters. paused is set before the loop thread starts, so run enters its
   * loop at once. debugFlag is set only after the canvas is current and the SoundPlayer thread is
   * running, so paint draws nothing until setup is done. The game thread starts last.
   */
  public GameCanvas(GloftSTFO parentApp) {
    midlet = parentApp;
    paused = true;
    display = Display.getDisplay(midlet);
    display.setCurrent(this);
    soundPlayer = new SoundPlayer();
    soundPlayer.start();
    debugFlag = true;
    new Thread(this).start();
  }

  public final void run() {
    while (paused) {
      uptimeMillis = System.currentTimeMillis();
      // While the canvas is hidden there is no paint and no tick, but frameTime still advances on
      // every pass.
      if (isShown()) {
        repaint();
        // Blocks until paint has finished, so this frame is fully drawn before its logic ticks
        // begin.
        serviceRepaints();
        // tick runs at least once per shown frame and then repeats, yielding each time, until the
        // frame time is used up; with uptimeMillis at 1000 and frameDelay at 80, it ticks until
        // the clock reads 1080.
        do {
          tick();
          Thread.yield();
        }
        while (System.currentTimeMillis() < uptimeMillis + frameDelay);
      }
      frameTime += 1L;
      // The exit request is only checked after a full pass, so the current frame always finishes
      // before the loop stops.
      if (busyFlag) {
        Thread.yield();
        paused = false;
        Display.getDisplay(midlet).setCurrent(null);
      }
    }
    if (busyFlag) {
      // Any failure of the platform request is ignored so that the midlet is still destroyed
      // below.
      try {
        midlet.platformRequest(exitUrl);
      }
      catch (Exception e) {
      }
    }
    else {
      Display.getDisplay(midlet).setCurrent(null);
    }
    // destroyApp runs before notifyDestroyed, and midlet is cleared only after both calls.
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
    midlet = null;
  }

  public final void paint(Graphics gfx) {
    if (!debugFlag) {
      return;
    }
    graphics = gfx;
    // A fullRedraw request causes one refresh and is then cleared; redrawCount instead asks for
    // one refresh on each of the next several paints.
    if (fullRedraw) {
      refresh();
      fullRedraw = false;
    }
    if (redrawCount > 0) {
      refresh();
      redrawCount--;
    }
    // Frame bookkeeping comes first, then the state's own drawing, and then the overlay on top of
    // it.
    updateFrame();
    drawState();
    drawOverlay();
    // draw black border
    graphics.setColor(0);
    // Resets the clip to the full 176×208 screen, so the two-pixel bars at the top and bottom are
    // not cut off by a clip left over from state drawing.
    graphics.setClip(0, 0, 176, 208);
    graphics.drawLine(0, 0, 175, 0);
    graphics.drawLine(0, 1, 175, 1);
    graphics.drawLine(0, 207, 175, 207);
    graphics.drawLine(0, 206, 175, 206);
  }

  private static void drawState() {
    // The listed states force command mode 1 before they draw; because && binds more tightly than
    // ||, state 21 is included only in challenge mode.
    if (gameState == 16 || gameState == 11 || gameState == 12 || gameState == 19 ||
        gameState == 13 || gameState == 23 || gameState == 24 || gameState == 6 ||
        gameState == 15 || gameState == 18 || gameState == 28 || gameState == 21 && challengeMode) {
      setCommandMode(1);
    }
    // Each case runs the routine for that state and returns; state 7 and unknown values match no
    // case and draw nothing.
    switch (gameState) {
      case 0:
        loadAssets();
        return;

      case 1:
        updateBoot();
        return;

      case 2:
        updateSplash();
        return;

      case 3:
        updateLevelState();
        return;

      case 4:
        updateIntro();
        return;

      case 5:
        updateGameplay();
        return;

      case 6:
        paintPanel(false);
        updateMenu();
        return;

      case 8:
        updateMainMenu();
        return;

      case 9:
        updateHelp();
        return;

      case 10:
        updateResultScreen();
        return;

      case 11:
        updateNameEntry();
        return;

      case 12:
        updateSettingsScreen();
        return;

      case 13:
        updateOptionsMenu();
        return;

      case 14:
        updateLevelMenu();
        return;

      case 15:
        updateOptions();
        return;

      case 16:
        updateLevelSelect2();
        return;

      case 17:
        updateSlotSelect();
        return;

      case 18:
        updateAbout();
        return;

      case 19:
        handleLoadoutInput();
        return;

      case 20:
        headerTextId = 78;
        paintPanel(false);
        updateResults();
        return;

      case 21:
        updateTitle();
        return;

      case 22:
        updateReplay();
        return;

      case 23:
        updateNewGame();
        return;

      case 24:
        updateSetupScreen();
        return;

      case 25:
        updateCreditsState();
        return;

      case 26:
        updateIntroPage();
        return;

      case 27:
        updateLevelSelect();
        return;

      case 28:
        updateBackToMenu();
        return;

      case 29:
        setCommandMode(0);
        headerTextId = -1;
        // Centres the splash image horizontally; an image 120 pixels wide is drawn at x = (176 −
        // 120) / 2 = 28.
        drawImage(splashImage, (176 - splashImage.getWidth()) / 2, 0);
        if (frameTime % 10L < 5L) {
          drawPrompt(129);
        }
        // Any nonzero cursor value leaves for state 19, and the splash image reference is dropped
        // because this screen no longer needs it.
        if (cursor != 0) {
          changeState(19, 0);
          splashImage = null;
          menuSelection = 0;
          return;
        }
        break;

      case 30:
        updatePauseMenu();
        return;

      case 31:
        drawSelection();
        break;

      case 32:
        updateHighScores();
        return;

      default:
        break;
    }
  }

  private static void updateLevelSelect() {
    paintPanel(false);
    drawHeader(3);
    // Refreshes on each of the first 5 frames after the state was entered, then draws only
    // incrementally.
    if (frameTime - stateStartFrame < 5L) {
      refresh();
    }
    if (isKeyPressed(2105360)) {
      // Confirming starts court play from the chosen entry. The flags set after changeState are in
      // place before the new state runs its first frame.
      selectedCourt = currentCourt = selection;
      roundIndex = 0;
      roundNumber = 1;
      gameMode = 2;
      gameSubMode = 0;
      roundLength = 16;
      selectedLevel = saveData[0];
      changeState(86, 0);
      challengeMode = false;
      dialogIndex = -1;
      return;
    }
    if (isKeyPressed(1048576)) {
      changeState(19, 0);
      return;
    }
    // the selection wraps but cannot go past the last unlocked entry
    if (isKeyPressed(1025)) {
      // Moving up from entry 0 gives (0 − 1 + 5) % 5 = 4; if saveData[4] is 2, the selection is
      // clamped to 2, so moving up from the top lands on the last unlocked entry.
      selection = (selection - 1 + 5) % 5;
      if (selection > saveData[4]) {
        selection = saveData[4];
        return;
      }
    }
    else if (isKeyPressed(65538)) {
      // Moving down from the last unlocked entry wraps to 0 instead of reaching locked entries.
      if (selection == saveData[4]) {
        selection = 0;
        return;
      }
      selection = (selection + 1) % 5;
    }
  }

  private static void updateResultScreen() {
    // resultCounter drives this screen: below 20 it counts up while the scene animates, at 20 the
    // outcome is decided, and 21 and 22 are a two-frame exit.
    if (resultCounter < 21) {
      setCommandMode(2);
    }
    if (resultCounter < 20) {
      // Only actors 0 and 4 animate during the count, and they are synced before and after their
      // updates, as in gameplay.
      syncActors();
      Actor.updateEnabled = true;
      actors[0].update();
      actors[4].update();
      syncActors();
      scroller.update();
    }
    drawScene(cameraX, cameraY);
    if (!isKeyPressed(2097152) && resultCounter < 20) {
      drawHud(true);
    }
    else {
      drawHud(false);
    }
    // Phase 0 shows a banner whose prompt blinks 4 frames out of every 8 until the 8208 mask
    // advances the phase to 1. Phase 1 draws nothing extra here, and phases above 1 run the count.
    if (resultPhase == 0) {
      drawPanel(0, -1, 0, 0, 176, 32);
      if (frameTime % 8L < 4L) {
        drawPrompt(156);
      }
      if (isKeyPressed(8208)) {
        resultPhase = 1;
      }
    }
    else if (resultPhase > 1) {
      drawPanel(0, -1, 0, 0, 176, 40);
      drawPanel(0, -1, 0, 164, 176, 40);
      // The counter advances only once resultStarted was already true on an earlier frame and
      // advanceCounter agrees; each step plays a count sound.
      if (resultStarted && resultCounter < 20 && advanceCounter(true)) {
        resultCounter++;
        playCountSound();
      }
      if (!resultStarted) {
        resultStarted = true;
      }
      if (resultCounter == 20) {
        highlightedItem = -1;
        // Phase 3 outside challenge mode offers a retry: either the 2097152 mask or the 8208 mask
        // resets the match and returns to phase 0, and the 1048576 mask finishes the results
        // instead.
        if (!challengeMode && resultPhase == 3) {
          drawPanel(0, -1, 0, 92, 176, 32);
          drawPrompt(157);
          drawFooter(true, 68, 71);
          if (!isKeyPressed(2097152) && !isKeyPressed(8208)) {
            if (isKeyPressed(1048576)) {
              resultCounter = 21;
              finishResults();
            }
          }
          else {
            resultPhase = 0;
            resultCounter = 0;
            resetPlayers();
            resetBall();
            resetPositions();
            resetScore();
            refresh();
          }
        }
        else {
          if (resultPhase == 2 && !challengeMode) {
            // A win on the highest unlocked court unlocks the next one; winning on an earlier
            // court only saves progress.
            if (currentCourt == saveData[4]) {
              saveData[4]++;
            }
            saveProgress(true);
          }
          finishResults();
          resultCounter = 21;
        }
      }
      else if (resultCounter >= 21) {
        drawPanel(0, -1, 0, 92, 176, 32);
        drawString(texts[136], 88, 102, 17);
        // The first frame at 21 only moves to 22, so the message in texts[136] is drawn at least
        // once before the state changes.
        if (resultCounter == 21) {
          resultCounter = 22;
        }
        else {
          resultStarted = false;
          if (!challengeMode) {
            changeState(80, 0);
          }
          else {
            // In challenge mode both outcomes lead to state 71, but a phase-2 result also grants
            // award 6 and raises saveData[65], which stops at 4.
            if (resultPhase == 2) {
              unlockAward(6, -1);
              if (saveData[65] < 4) {
                saveData[65]++;
              }
              changeState(71, 0);
            }
            else {
              changeState(71, 0);
            }
            challengeMode = false;
            if (saveData[20] == 5) {
              saveData[71] = 1;
            }
            else if (saveData[20] == 10) {
              saveData[72] = 1;
            }
            saveProgress(true);
          }
          resultCounter = 0;
          clearResults();
        }
      }
    }
    // While the count is running, the 2097152 mask leaves for state 35 whatever the phase.
    if (resultCounter < 20 && isKeyPressed(2097152)) {
      changeState(35, 0);
    }
  }

  private static void updateGameplay() {
    if (cutsceneActive) {
      // When the cutscene ends, control returns to actor 0 and the scroller is recentred; the
      // early return skips simulation for that frame. The same reset sequence runs when the
      // cutscene is skipped further down.
      if (isCutsceneFinished()) {
        resetPlayers();
        resetBall();
        resetPositions();
        actors[0].aiMode = 2;
        actors[0].controlled = true;
        actors[0].setAnimation(1, actors[0].direction);
        scroller.setMode(1);
        scroller.offsetX = 0;
        scroller.offsetY = 0;
        return;
      }
      if (zoomActive) {
        // Zoom sets pauseFrames to 2 on every frame and the branch below lowers it to 1, so the
        // simulation never reaches 0 and stays stopped while zoom is active; an event pauses it
        // the same way with 1.
        pauseFrames = 2;
      }
    }
    else if (eventActive) {
      pauseFrames = 1;
    }
    if (actionPending) {
      handlePendingAction();
    }
    // Actors advance only when pauseFrames is 0 and Actor.freezeFrames is 0; each counter counts
    // down by one frame, with freezeFrames counting only while pauseFrames is 0.
    if (pauseFrames == 0) {
      if (Actor.freezeFrames == 0) {
        syncActors();
        Actor.updateEnabled = true;
        for (int i = 0; i < 8; i++) {
          actors[i].update();
        }
        syncActors();
        scroller.update();
        // Message 0 is requested on every frame while player 0's power is at least 100 and the
        // game is not over.
        if (powerLevels[0] >= 100 && !Actor.gameOver) {
          showMessage(0);
        }
      }
      else {
        Actor.freezeFrames--;
      }
    }
    else {
      pauseFrames--;
    }
    // While a transition is running it replaces both the camera update and the scene draw.
    if (transitionTimer > 0) {
      updateTransition();
    }
    else {
      updateCamera();
      drawScene(cameraX + shakeX, cameraY + shakeY);
    }
    if (isKeyPressed(2097152)) {
      drawHud(false);
    }
    else {
      drawHud(pauseFrames == 0);
    }
    // The power-up drains by one on every frame, including paused frames, and ends at 0 unless the
    // game is over or an event is pending.
    if (poweredPlayer == 0 || poweredPlayer == 1) {
      if (powerLevels[poweredPlayer] > 0) {
        powerLevels[poweredPlayer]--;
      }
      else if (!Actor.gameOver && pendingEvent == -1) {
        endPowerUp();
      }
    }
    // the replay buffer is a ring of 130 frames
    if (recording && pauseFrames == 0) {
      // (x + 130 + 1) % 130 is the same as (x + 1) % 130. When end catches up with start, start
      // moves too, so the oldest slot is dropped and a full ring is never mistaken for an empty
      // one; with start 0 and end 129, end becomes 0 and start becomes 1.
      replayEnd = (replayEnd + 130 + 1) % 130;
      if (replayEnd == replayStart) {
        replayStart = (replayStart + 130 + 1) % 130;
      }
    }
    if (replayPlaying) {
      if (isKeyPressed(1048576)) {
        // Restarts playback two slots behind the newest one; with replayEnd at 0, that is (0 − 2 +
        // 130) % 130 = 128.
        replayPosition = (replayEnd - 1 - 1 + 130) % 130;
      }
      updateReplayPlayback();
    }
    else if (cutsceneActive) {
      drawPanel(0, -1, 0, 0, 176, 30);
      drawPanel(0, -1, 0, 174, 176, 30);
      drawFooter(true, -1, 75);
      if (zoomActive) {
        drawZoomControls();
      }
      sprites[10].drawFrame(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
    }
    else if (dialogIndex >= 0) {
      drawDialog();
    }
    else if (eventActive) {
      drawEvent();
    }
    else if (messageId >= 0) {
      drawMessage();
    }
    // Help is drawn on top of any overlay except replay, and each request is consumed once it has
    // been drawn.
    if (isHelpVisible() && !replayPlaying) {
      drawHelp();
      helpRequested = false;
    }
    if (isKeyPressed(2097152)) {
      // During a challenge dialog the 2097152 mask sets state 8 directly with menu entry 2,
      // bypassing changeState; otherwise it goes to state 35 through changeState.
      if (dialogIndex >= 0 && challengeMode) {
        gameState = 8;
        menuSelection = 0;
        menuEntry = 2;
        needsRedraw = true;
        stateChanged = true;
        return;
      }
      changeState(35, 0);
      return;
    }
    if (isKeyPressed(1048576)) {
      if (cutsceneActive) {
        resetPlayers();
        resetBall();
        resetPositions();
        actors[0].aiMode = 2;
        actors[0].controlled = true;
        actors[0].setAnimation(1, actors[0].direction);
        scroller.setMode(1);
        scroller.offsetX = 0;
        scroller.offsetY = 0;
        refresh();
        return;
      }
      // Each press advances a dialog unless the dialog is locked. Past index 10 the index returns
      // to 0, and in challenge or training mode the game also returns to state 8 with menu entry
      // 3.
      if (dialogIndex >= 0 && !dialogLocked) {
        dialogIndex++;
        dialogShown = false;
        if (dialogIndex > 10) {
          if (challengeMode || trainingMode) {
            gameState = 8;
            menuSelection = 0;
            menuEntry = 3;
            needsRedraw = true;
            stateChanged = true;
          }
          dialogIndex = 0;
        }
        if (dialogIndex != -1) {
          nextDialogLine();
          return;
        }
      }
    }
    else {
      // In zoom, the first press snaps the view to its target; once locked, a press clears zoom
      // and moves the active NPC from animation 6 to 7, or from 7 to 2.
      if (isKeyPressed(8208) && zoomActive) {
        if (!zoomLocked) {
          zoomX = zoomTargetX;
          zoomY = zoomTargetY;
        }
        else {
          zoomTargetY = 0;
          zoomY = 0;
          zoomTargetX = 0;
          zoomX = 0;
          zoomActive = false;
          zoomLocked = false;
          if (activeNpc.animation == 6) {
            activeNpc.setAnimation(7, activeNpc.direction);
          }
          else if (activeNpc.animation == 7) {
            activeNpc.setAnimation(2, activeNpc.direction);
          }
        }
        dialogTimer = 0;
        return;
      }
      if (dialogIndex == 10 && dialogComplete && dialogTimer >= 30) {
        nextDialogLine();
      }
    }
  }

}
