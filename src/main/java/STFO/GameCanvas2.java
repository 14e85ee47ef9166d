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
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * One instance is both the displayed canvas and the frame thread's Runnable. Almost every field
 * and routine is static and shares state, and the drawing helpers use the graphics field, which is
 * only valid while paint is running.
 */
public class GameCanvas2 extends Canvas implements Runnable {
  /**
   * Bit that keyCodeToMask returns for key code -7. Despite the name, most screens treat a fresh
   * press of it as going back or cancelling.
   */
  public static final int KEY_MENU_ENTER = 1048576;
  /**
   * Union of the bit for key code -5 (16) and the bit for digit key 5 (256 << 5 = 8192). Most
   * screens use it as the action or next-page key.
   */
  private static final int KEY_TOGGLE_MAP = 8208;
  /**
   * Union of the bit for key code -1 (1) and the bit for digit key 2 (1024). Lists move their
   * cursor up on it.
   */
  public static final int KEY_MENU_UP = 1025;
  /**
   * Union of the bit for key code -2 (2) and the bit for digit key 8 (65536). Lists move their
   * cursor down on it.
   */
  public static final int KEY_MENU_DOWN = 65538;
  /**
   * Bit for key code -6. It confirms on most screens and opens the in-game menu during play.
   */
  public static final int KEY_VMS_BACK = 2097152;
  // KEY_VMS_BACK | KEY_TOGGLE_MAP
  private static final int KEY_CONFIRM = 2105360;

  public byte[][] dataBlocks = (byte[][]) null;
  /**
   * Start positions in pixels of the eight units, indexed by unit number (0..3 first team, 4..7
   * second). loadSprites shifts them left by 8 into the 8.8 fixed-point posX and posY.
   */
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
  // x/y pairs, indexed by (spawnId - 40) * 2
  public static final short[] slotCoords = {
      87, 96, 99, 100, 36, 149, 95, 97, 29, 159,
      84, 104, 91, 101, 102, 139, 221, 109, 13, 101
  };
  /**
   * Controller whose destroy method the run loop calls once the loop has ended.
   */
  public static GameController midlet;
  /**
   * Selects which routine updateState runs each frame; setScreen and the screen routines change it
   * to move between screens.
   */
  public static int gameState = 0;

  /**
   * Graphics of the paint call in progress. Every draw helper below goes through it, so they may
   * only be called from within paint.
   */
  public static Graphics graphics;
  public static Display display = null;

  /**
   * The run loop keeps producing frames only while this is true. Setting it false, as the exit
   * options do, ends the loop, stops music and destroys the midlet.
   */
  public static boolean paused;
  public static boolean running = false;
  /**
   * Wall-clock time taken at the start of each frame; updateTimer measures elapsed match time
   * against it.
   */
  public static long clockMillis;
  /**
   * Incremented once per pass of the run loop, and used as the animation clock by drawSprite and
   * for blink phases such as frameCounter % 8 < 4.
   */
  public static long frameCounter;
  /**
   * Keys held down across frames: updateKeys ORs in new presses and removes released keys.
   * isKeyPressed reads it.
   */
  public static int heldKeys;
  /**
   * Keys newly pressed since the previous frame. updateKeys sets it once per frame and isKeyHeld
   * reads it, so isKeyHeld is true for a single frame per press despite its name.
   */
  public static int heldKeys2;
  /**
   * Copy of this frame's new presses, read by isTouchFlag when advanceRound tests a row item's
   * key.
   */
  public static int flags;
  public static int currentKeys;
  /**
   * keyPressed stores keyCode - 50, so digit key 2 gives 0 and 9 gives 7; cycleChar uses it to
   * choose the letter group in savdchr.
   */
  public static int charIndex;
  /**
   * Keys released during the last frame, copied from keyEvents by updateKeys before they are
   * removed from heldKeys.
   */
  public static int heldMask;
  /**
   * Presses gathered by keyPressed between frames; updateKeys moves them into heldKeys2 and clears
   * this.
   */
  public static int pressedMask;
  /**
   * Releases gathered by keyReleased between frames; updateKeys removes them from heldKeys and
   * clears this.
   */
  public static int keyEvents;
  /**
   * Mask of the last key pressed, cleared on release. Name entry reads it directly instead of the
   * latched masks, so it works even between frames.
   */
  public static int currentKeyMask;
  /**
   * Frame counter for how long a key has stayed held: keyPressed and keyReleased reset it to 0 and
   * updateKeys increments it while left or right is held on the stat screen, or key 0 in training.
   * Auto-repeat and hold items read it.
   */
  public static int fadeStep;
  public static Random random = new Random();
  /**
   * Sprite sheet slots addressed by fixed numbers throughout (for example 11 for match icons, 13
   * for menu arrows, 25 for flags). releaseSprite frees a slot and leaves it null, and lazy
   * loaders test for null to know when to load.
   */
  public static SpriteSheet[] sprites;
  /**
   * Pairs of (string index of a resource path, byte length to read). runLoadSequence takes pair
   * levelIndex * 2 for the first tile image and levelIndex * 2 + 1 for the second; for levelIndex
   * 1 that is strings[49] with 35000 bytes and strings[50] with 10000 bytes.
   */
  public static final int[] resourceTable = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};
  /**
   * Which tile image pair to load (0..2), also used as the row of sheet 26 that previews the
   * chosen background.
   */
  public static int levelIndex;
  /**
   * Block index passed to loadSpriteFrame when the tile images are built, and the frame offset of
   * the background preview.
   */
  public static int cursorY2;
  /**
   * Cursor 0..9 into Unit.POINT_TABLE on the match settings screen; each entry gives a levelIndex
   * and cursorY2 pair.
   */
  public static int counter2;
  /**
   * keyPressed sets this true on key codes -1..-4 (mask & 0xf) and false on digit keys 2, 4, 6 and
   * 8 (mask & 0x15400). startRound reads it to choose patternsA or patternsB for the next row.
   */
  public static boolean firstTrack = true;
  /**
   * Records which of the two pattern tables the last choice-3 round took its row from.
   */
  public static boolean firstTrackUsed = true;
  /**
   * First string of about.bin, appended to strings[555] by loadStrings.
   */
  public static String title;
  /**
   * Second string of about.bin, appended to strings[556] by loadStrings.
   */
  public static String info;

  static String message = null;

  static long timerMark = 0L;
  static long lastPauseMillis = 0L;
  static long pauseStartMillis = 0L;
  static long elapsedMillis = 0L;

  /**
   * Frames during which paint clears the key state before updating. setScreen sets it to 1 or 2 so
   * the key that opened a screen is not acted on again by the new screen.
   */
  static int phase2;
  /**
   * Map width in 16-pixel tiles, read from the level resource at load step 4; updateCamera keeps
   * baseX within 0..mapWidth2 * 16 - 240.
   */
  static int mapWidth2;
  /**
   * Map height in tiles; updateCamera keeps baseY within 0..mapHeight * 16 - 320.
   */
  static int mapHeight;
  /**
   * Two bytes per tile in row-major order. drawTileRange takes the low 4 bits of the first byte
   * and the whole second byte as the tile id, and bits 7, 6 and 5 of the first byte as mirror,
   * flip and source-image flags.
   */
  static byte[] mapData;

  /**
   * Camera top-left x in world pixels; also the base for placing actors on screen in paintWorld
   * and drawCharacter.
   */
  static int baseX;
  /**
   * Camera top-left y in world pixels.
   */
  static int baseY;
  /**
   * Shake offset added to the camera x; updateShake flips it between -2 and 2 and paintWorld masks
   * the uncovered strip.
   */
  static int marginX;
  static int marginY;

  /**
   * The eight match units. Indices 0..3 come from choiceB's record and 4..7 from choiceA's;
   * loadSprites marks the first four isHome and isRight.
   */
  static Unit[] enemies;
  /**
   * actors[0] plays the animation chosen by actionIndex from sheet 14; actors[1] is the character
   * animation from sheet 23 that speaks in bubbles.
   */
  static Sprite[] actors;
  /**
   * Sprite created by loadLevelData2 for scripted scenes; updatePlaying and updateBubble switch
   * its animation between 2, 3, 6 and 7.
   */
  static Sprite boss;
  /**
   * Four sprites loaded from chunk 57 during match loading. They take draw slots 8..11 in depth
   * sorting and their animation state is recorded for replays.
   */
  static Sprite[] bullets;

  /**
   * Frame-based clock: setScreen(85) stores frameCounter here so updateMenu can ignore keys for
   * five frames, and drawSummary uses it as the frame of the portrait animation.
   */
  static long seed;

  /**
   * Eighteen match statistics: values 0..8 for the first team and 9..17 for the second, drawn side
   * by side by drawMatchStats. Event 0x80 copies the scores into entries 0 and 9.
   */
  static short[] cellFlags;

  /**
   * The Racer shared by the whole match. Its flags and targetIndex decide which unit the camera
   * and events treat as controlled.
   */
  static Racer player;

  /**
   * Random pick made at load step 7; -1 keeps frames 0..7 of sheet 0, any other value uses frames
   * 8..15 with remap chunk choice + 1.
   */
  static int choice;
  /**
   * What the confirmation screen in updateMainMenu asks and does: 0 reloads and returns to the
   * main menu, 1 ends the run loop, 2 leaves a session lesson for the slot screen, and other
   * values return to play.
   */
  static int menuMode;
  /**
   * Step counter shared by every multi-frame routine: loaders, the confirmation screen, credits
   * and help pages. Each routine resets it when it starts.
   */
  static int loadStep;
  /**
   * Position in the stripe shade table, moved by a random walk in drawStripes and kept within
   * 0..14.
   */
  static int shadeIndex = 0;
  /**
   * Unit for which paintWorld draws the pending effect marker.
   */
  static int heroIndex = 0;

  /**
   * Team id of the second side. After team selection 0 means the player's own team, otherwise
   * strings[237 + id - 1] names it and id - 1 picks its flag.
   */
  static int choiceA;
  /**
   * Team id of the first side, with the same numbering as choiceA.
   */
  static int choiceB;

  /**
   * On the team select screen, 0 while picking the first team (choiceB) and 1 while picking the
   * second (choiceA).
   */
  static int counter;
  /**
   * Which page of flags the team grid shows: 0 for ids below 40, 1 for ids 40 and above.
   */
  static int teamPage;

  /**
   * Set for matches started from the slot progression and by setScreen(79). When such a match or
   * lesson ends, the code returns to the slot screen (76) instead of the main menu.
   */
  static boolean awaitingInput;
  static boolean confirmed;
  /**
   * Match mode code compared with 1, 2, 4, 16 and 32. 16 runs the training screens in gameState
   * 10, 4 is the slot progression, and (difficulty & 0x21) != 0 tests for 1 or 32.
   */
  static int difficulty;
  /**
   * While set, skipToChunk adds 65536 to the chunk start and size, for chunks lying beyond the
   * reach of the 16-bit offset table.
   */
  static boolean highWordFlag = false;
  /**
   * Set when returning to the main menu so refreshScreen clears keys once on arrival.
   */
  static boolean exitRequested = false;
  /**
   * First 104 bytes of chunk 74, cached on the slot screen; the 16-bit values from offset 4 give
   * each opponent's spawn id.
   */
  static byte[] pageData = null;

  /**
   * Page of the slot screen: 0 shows the opponent list, 1 the match details, 2 the quit question.
   */
  static int flagF = 0;
  /**
   * Maps the current slot position to difficulty3, which picks a time limit or score target from
   * delays.
   */
  static int[] levelLookup = {0, 1, 4, 5, 0};
  /**
   * Pairs of opponent ids, one pair per value of saveData[73]; randomizeSlots stores each pair
   * plus 1 for the first tier.
   */
  static final byte[] spawnTable = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
  /**
   * Two-step confirmation on the results screen: 0 shows the first message, 1 the second.
   */
  static int confirmFlag = 0;

  /**
   * Animation to play on actors[0] from sheet 14, or -1 for none; paintWorld clears it when the
   * animation ends.
   */
  public static int actionIndex;
  /**
   * Training phase: 0 waits for the start key, 1 runs, and 2 or 3 mark the two possible results
   * read by updateStatus.
   */
  public static int difficulty2;
  /**
   * Target fill of the top bar in training, 0..100; drawProgressBar eases bonusB toward it.
   */
  public static int bonusA = 0;
  /**
   * Displayed fill of the top bar, moved toward bonusA each frame.
   */
  public static int bonusB = 0;
  /**
   * Index of the current training pattern in Unit.patternsA or patternsB.
   */
  public static int bonusC = 0;
  /**
   * First pattern of the chosen training stage; bonusC never falls below it.
   */
  public static int bonusD = 0;
  /**
   * Count of failed training rows not yet handled; startRound steps the pattern back two when it
   * is above 0.
   */
  public static int bonusE = 0;

  static int lastKey = -1;

  /**
   * String index: a random tip chosen in runLoadSequence, or the mode label drawn by drawGameOver.
   */
  static int cursorX;
  /**
   * Second string index, set alongside cursorX; -1 hides the second label on the game-over panel.
   */
  static int cursorY;

  /**
   * Row of the per-unit summary; values below 4 show the first team's header.
   */
  static int slotIndex;
  static int flagEvent;
  /**
   * Four counters per unit shown on the summary. Event 0x40 increments the first counter of the
   * unit that takes control.
   */
  static short[][] grid = new short[8][4];
  /**
   * First 412 bytes of chunk 73: four 16-bit ratings per team, at 4 + team * 8, drawn as 30-pixel
   * bars on the team select screen.
   */
  static byte[] teamRatings = null;
  /**
   * Five stat bytes of member 0 saved when leaving its stat screen in the creation flow. The squad
   * menu's back key puts them back into checksumBlocks.
   */
  static byte[] savedMemberStats;
  /**
   * Two palette entries per kit colour, written into palette indices 8 and 9 by
   * setButtonColors(int, int).
   */
  static final int[][] colorPairs = {
      {-12309727, -13624056},
      {-7242240, -9940736},
      {-7322074, -10670080},
      {-6780110, -9352929},
      {-14188455, -15708876}
  };
  /**
   * Eight palette entries per colour set, written into a palette row by setPaletteColors; member
   * byte 2 (0 or 1) selects the set.
   */
  static final int[][] colorSets = {
  {-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
  {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165},
  };
  /**
   * Hint number waiting for drawResultScreen to show, or -1 when none is pending.
   */
  static int pendingLevel;
  public static short[] tileBuffer = new short[3120];
  public static short[] lineBuffer = new short[650];
  // packed camera position per recorded frame: x / 2 in the low 9 bits, y / 2 above
  public static short[] viewPositions = new short[130];

  /**
   * While set, updatePlaying advances the replay ring slot activeView each simulated frame and
   * updateCamera records camera and bullet state into it.
   */
  public static boolean inputLocked = false;
  /**
   * Oldest slot of the 130-slot replay ring; it is pushed forward whenever activeView catches up
   * with it.
   */
  public static int cameraPos = 0;
  /**
   * Ring slot that receives the current frame's recording.
   */
  public static int activeView = ((GameCanvas2) null).cameraPos;
  /**
   * Only its low 16 bits are read, as a ring slot the replay tries to start 30 frames before;
   * resetGame2 sets it to 0.
   */
  public static int bestScore = 0;
  /**
   * While true a replay is playing: updateCamera reads recorded positions instead of following
   * play, and updatePlaying calls drawIntroScreen.
   */
  public static boolean busy;

  /**
   * Ring slot being shown during a replay; drawIntroScreen steps it forward by one per frame.
   */
  public static int animFrame;
  /**
   * Recorded bullet state, one block of 390 shorts per bullet at offsets 0, 390, 780 and 1170.
   * Each used entry, at slot * 3, holds animId in the low byte and frame in the high byte.
   */
  public static short[] viewStates = new short[1560];
  /**
   * Reset by drawCreditsScreen with the other credits values.
   */
  static int creditsY = 0;
  /**
   * Scroll position of the credits in 8.8 fixed point; 81920 is 320 pixels, and drawCredits
   * subtracts 640 (2.5 pixels) per frame.
   */
  static int creditsSpeed = 81920;
  /**
   * Frames the final credits line has spent resting at its stop position; after 50 the credits
   * end.
   */
  static int creditsCount;
  /**
   * All text, loaded by loadStrings and addressed by number throughout.
   */
  static String[] strings;
  /**
   * Menu table of seven bytes per row, read with getLevelByte and written with setLevelByte; a
   * screen's header row is followed by its item rows.
   */
  public static byte[] records;
  /**
   * Header row of the menu screen in use; its items are rows currentScreen + 1 + i. Also used as
   * the screen id that setScreen switches on.
   */
  public static int currentScreen;
  /**
   * Highlighted item of the current list or screen.
   */
  public static int currentSelection;
  /**
   * True while a menu is drawn over the paused match instead of a full backdrop.
   */
  public static boolean inGame;
  /**
   * drawFrame(boolean) repaints the backdrop only while this is set; setScreen and showNotify set
   * it.
   */
  public static boolean needsRedraw = true;
  /**
   * String index of the heading drawn by drawFrame(false), or -1 for none.
   */
  static int titleY;
  /**
   * Width of the widest line of the last text drawn by drawWrappedText, despite the name; later
   * calls use it to place things next to that text.
   */
  static int fontHeight;
  /**
   * Semi-transparent strip drawn with drawRGB behind in-game menus; ensureBuffer allocates it once
   * and callers set it to null to rebuild it.
   */
  public static int[] optionBuffer;
  /**
   * Selection remembered for the main menu (screen 24) so setScreen(24) can restore it.
   */
  static int animFrame2 = 0;
  /**
   * Key latched by handleInput between reading it and acting on it later in the same call.
   */
  static int heroCount;
  /**
   * Draw order of thirteen entries: 0..7 units, 8..11 bullets, 12 the player, sorted by
   * sortEnemies.
   */
  public static int[] drawOrder = new int[13];
  /**
   * Depth key (posY) of each of the thirteen draw entries.
   */
  public static int[] keys = new int[13];
  public static int enemyCount;
  /**
   * Special meters of the two sides, 0..100; at 100 a sprite replaces the bar, and during a
   * special round the meter of that side drains by one per frame.
   */
  public static int[] health;
  public static int[] angles;
  public static boolean flashLeft = false;
  public static boolean flashRight = false;
  /**
   * Scores of the two sides; checkWinner compares them, and drawing shows them in the HUD.
   */
  public static short[] defaultValues;
  /**
   * Counted up each frame by paintGame during play; its parity makes the half-full bar alternate
   * colours.
   */
  static int flashTimer;
  /**
   * Items of the active row, each [animation id or -1 once hit, x position, 1 for a hold item].
   */
  public static int[][] menuItems;
  /**
   * Index of the next item the player must hit.
   */
  public static int firstItem = 0;
  /**
   * Frame of the hit animation, or -1 when none is showing.
   */
  public static int selectedItem = -1;
  /**
   * True while a row is active; advanceRound only moves items while it is set.
   */
  public static boolean confirmed2 = false;
  /**
   * Kind of row startRound built: 0 and 1 use Unit.patterns, 2 Unit.bonusPatterns, 3 the training
   * tables.
   */
  public static int menuChoice;
  public static boolean checkpointSet = false;
  /**
   * Pixels every row item moves left per frame, set per round by startRound.
   */
  public static int barStep = 4;
  public static int fadeTimer = 0;
  public static int fadeLevel;
  /**
   * Colour of the lane flash after a row ends; startRound resets it and a training failure changes
   * it.
   */
  public static int highlightColor = 65280;
  /**
   * False until the first choice-3 row has been built, so bonusC only advances from the second row
   * on.
   */
  public static boolean loaded = false;
  /**
   * frameCounter when the row started; drawTransition shows sprite 32 for its first 13 frames.
   */
  public static long roundStartTime = 0L;
  /**
   * True when the last row was completed; drawFadeOut picks its flash colour from it.
   */
  public static boolean finished = false;
  /**
   * startRound compares it with 3 to choose a harder pattern set for characters 0 and 1;
   * resetGame2 sets it to 0.
   */
  public static int clearCount = 0;
  /**
   * Maps row pattern entries to [animation id, key mask]; advanceRound indexes it with animation
   * id - 11 and tests the mask against this frame's presses. Animation 20 with mask 256 (digit key
   * 0) marks a hold item.
   */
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
  /**
   * Outcome of the finished row, 0, 1 or 2, set by advanceRound and the reward rolls; -1 when no
   * round is pending.
   */
  public static int pendingAction = -1;
  /**
   * Set once a hold item has been held for 6 frames, which lets the release count as a success.
   */
  public static boolean hitFlag = false;
  /**
   * Frames left of the lane or banner blink after a row ends; drawing decrements it.
   */
  public static int blinkCount = -1;
  /**
   * Half width of the row banner, grown by 22 per frame until it reaches at least 120.
   */
  public static int pendingCommand = 0;
  /**
   * Top edge of the stripe curtain; drawStripes shrinks it by 28 per frame from 160 so the visible
   * band opens from the centre.
   */
  public static int fadeAlpha = 160;
  /**
   * Frames left of the banner flash after a hit; even counts draw the flash.
   */
  public static int blinkCount2 = -1;
  /**
   * True while a hold item is being held down.
   */
  public static boolean stepping = false;
  /**
   * Index of a name to show: values below 4 pick memberNames, others strings.
   */
  static int textIndex;
  /**
   * Fifteen timer slots of three ints each: unit index, event bit and ticks left. addTimer fills
   * them and updateTimers counts them down.
   */
  static int[] flags2;
  /**
   * Slot where addTimer starts its search for a free timer; updateTimers resets it to 0.
   */
  static int tickCounter = 0;

  /**
   * Formation slot chosen by computeTrackSlot for the unit in play, or -1 for none.
   */
  public static int aiDirection;

  /**
   * (x, y) pairs in 8.8 fixed point, one per formation number, read at formation * 2 by
   * placeSprite. Formation 0 is (33536, 38144), about (131, 149) pixels.
   */
  static final int[] moveDeltas = {
      33536, 38144, 31744, 86016, 83200, 88320, 88064, 45312, 83456, 65024, 37632, 65024,
      194560, 38144, 203520, 86016, 158720, 88320, 158720, 45312, 153600, 65024, 200960, 65024,
      115200, 64000
  };
  /**
   * While true, and with no menu or lesson or hint on screen, updateTimer runs the match clock and
   * the per-second score bonus.
   */
  public static boolean gameOver2;
  /**
   * Remaining match time in milliseconds when difficulty3 is 0..3.
   */
  public static long delay;
  public static long lastTickMillis;
  static long lastSecondMillis;
  /**
   * Index into delays: 0..3 select a time limit in milliseconds and 4..7 a score that ends the
   * match.
   */
  public static int difficulty3;
  /**
   * First four entries are time limits in milliseconds (90000 is one and a half minutes); the last
   * four are score targets.
   */
  public static final int[] delays = {90000, 300000, 420000, 600000, 3, 5, 10, 15};
  /**
   * Score at which checkWinner ends a match with a score target.
   */
  public static int levelCount = 5;
  /**
   * Outcome set by checkWinner: bestScore2 (0) when the first side leads, livesMax (2) for a draw,
   * resultRight (1) when the second side leads.
   */
  public static int livesA = 0;
  public static int bestScore2 = 0;
  public static int resultRight = 1;
  public static int livesMax = 2;
  /**
   * Training end counter: counts up to 20 while the result animation plays, then 21 and 22 drive
   * the loading text.
   */
  public static int idleTicks = 0;
  public static boolean titleShown;
  /**
   * -1 when off; otherwise counts frames, and from 15 the camera centres on a unit or a fixed
   * point, jumping there on exactly 15.
   */
  public static int cameraFollowTimer;
  /**
   * Frames checkWinner waits after a side reaches the score target before ending the match.
   */
  public static int overtimeLeft;
  /**
   * Seven kit bytes per team, first team at 0..6 and second at 7..13: byte 1 kit style, 2 and 3
   * colour rows, 4 row style, 5 row colour, 6 two palette-set bits.
   */
  static byte[] commandBuffer = new byte[14];
  /**
   * True while a scripted scene from loadLevelData2 is playing.
   */
  static boolean hasBoss;
  /**
   * True while a scripted speech bubble is on screen; the scene's wave timer stops during it.
   */
  static boolean bossActive;
  static boolean needsRedraw2;
  /**
   * Frames elapsed in the scripted scene; wave and bubble entries fire on exact values of it.
   */
  static int waveTick;
  /**
   * Number of eight-short wave entries in tileIds.
   */
  static int waveCount;
  /**
   * Eight shorts per wave: last action, start tick, end tick, unit, animation, spare value at
   * start, spare value at end, and mode filter (-1 for any).
   */
  static short[] tileIds;
  /**
   * Marks waves that have reached their end tick.
   */
  static boolean[] tileVisible;
  /**
   * Mode that wave and bubble filters are compared with (0 when false, 1 when true);
   * loadLevelData2 sets it false.
   */
  static boolean hardMode;
  /**
   * Six shorts per bubble event: tick, string index plus 3, an unread value, x, y and mode filter.
   */
  static short[] bubbleData;
  /**
   * Marks bubble events already shown or passed.
   */
  static boolean[] eventDone;

  /**
   * Horizontal position of the game-over panel's sweeping edge, despite the name.
   */
  static int panelY;
  /**
   * Top of the game-over panel's band, which opens symmetrically around y 160.
   */
  static int panelX;
  static int panelWidth;
  /**
   * Lesson number 0..10, or -1 for an ordinary match; many screens branch on it.
   */
  static int idleCounter;
  /**
   * Frame counter reused by bubbles, the game-over panel and lesson endings; callers reset it at
   * each start.
   */
  static int animTick;
  /**
   * Set when lesson 10's final event fires; updatePlaying then loads the next scene once animTick
   * reaches 30.
   */
  static boolean autoAdvance;
  /**
   * True once the final lesson has ended; drawProgress then shows the closing text and stops the
   * simulation.
   */
  static boolean optionLocked;
  /**
   * Set once the player answers the lesson prompt, which stops the soft label from blinking.
   */
  static boolean bonusReached = false;

  /**
   * Side (0 or 1) whose special round is running, or -1 for none.
   */
  public static int nextState = -1;
  /**
   * While above 0 updatePlaying draws stripes instead of the world; its value picks the shade
   * table (1 light, 2 dark, others the gradient).
   */
  public static int stripeTimer;
  /**
   * Milliseconds per frame in the run loop: 80 normally, 140 during special rounds and replays.
   */
  public static int frameDelay = 80;
  public static boolean crashed = false;
  /**
   * Frames the simulation stays paused; updatePlaying counts it down before stepping units again.
   */
  public static int menuLevel;
  /**
   * Checked with nextState before a drained meter ends the special round.
   */
  public static int selectedSlot = -1;
  /**
   * Side the camera favours, copied from isRight of the unit taking control.
   */
  public static boolean panelVisible;
  /**
   * Shake frames left; paintWorld masks the screen edges while it is 0 or more.
   */
  public static int frameCount;
  /**
   * Set by loadScene so updatePlaying lets updateCamera follow play.
   */
  static boolean started;
  /**
   * Leftmost buffer tile column refreshViewport last drew.
   */
  static int tileLeft;
  /**
   * Top buffer tile row refreshViewport last drew.
   */
  static int tileTop;
  /**
   * Rightmost drawn tile column, so refreshViewport knows where new columns start.
   */
  static int prevTileX;
  /**
   * Bottom drawn tile row.
   */
  static int prevTileY;
  /**
   * Screen y where the map view starts, passed to drawLayer as its vertical offset.
   */
  public static short mapX = 0;
  /**
   * Height in pixels of the map view (320), despite the name.
   */
  public static short mapWidth = 320;
  /**
   * View height in tiles rounded up: (320 + 15) / 16 = 20.
   */
  static short mapTiles = (short) ((((GameCanvas2) null).mapWidth + 16 - 1) / 16);
  public static boolean animating;
  public static Image backgroundImage;
  public static Image logoImage;
  public static int mapColumns;
  public static int tileColumns;
  /**
   * (20 + 1) * 16 = 336: one tile taller than the view, so the wrap-around buffer can hold a
   * partly scrolled row at both edges.
   */
  static int bufferHeight = (mapTiles + 1) * 16;
  /**
   * 256-pixel-wide wrap-around cache of map tiles; refreshViewport redraws only columns and rows
   * newly in view.
   */
  static Image bufferImage;
  /**
   * Graphics of bufferImage, used by drawTileRange.
   */
  public static Graphics bufferGraphics;

  /**
   * Glyph frames for characters 191..255, indexed by character - 191; drawWrappedText uses it for
   * both measuring and drawing.
   */
  private static final byte[] rowFlagBytes = {118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117};
  /**
   * Line height of fonts 0, 1 and 2.
   */
  public static final int[] fontHeights = {14, 11, 12};
  /**
   * Sprite slot of each font's glyph sheet (12, 22 and 24), despite the name; drawWrappedText
   * draws glyphs from sprites[fontWidths[font]].
   */
  public static final int[] fontWidths = {12, 22, 24};
  /**
   * String index of each team's short name for the HUD, indexed by team id - 1.
   */
  public static final short[] tileMap = {237, 289, 290, 240, 291, 242, 243, 244, 245, 246, 247, 292, 293, 294, 251, 295, 296, 254, 297, 298, 257, 299, 300, 260, 301, 302, 263, 303, 265, 266, 267, 268, 269, 270, 304, 272, 273, 305, 275, 306, 311, 312, 313, 314, 307, 315, 316, 308, 309, 310, 287, 288};
  /**
   * When false, drawWrappedText only measures: it still sets fontHeight and counts lines but draws
   * no glyphs.
   */
  public static boolean drawText = true;
  /**
   * Set when the last drawn text needed a line break to fit its width.
   */
  public static boolean textOverflow = false;
  /**
   * Makes drawWrappedText draw one page of a bubble, starting at delayA and stopping after a few
   * lines.
   */
  static boolean bubbleActive;
  /**
   * Character index where the current bubble page starts.
   */
  static int delayA;
  /**
   * Character index where the next bubble page starts, recorded when a page fills.
   */
  static int delayB;
  /**
   * Colour at the start of the current page.
   */
  static int delayC;
  /**
   * Colour at the start of the next page.
   */
  static int delayD;
  /**
   * Set when the current bubble page reaches the end of its text.
   */
  static boolean bubbleDone;
  /**
   * String shown in replay bubbles, or the bubble event in a scripted scene.
   */
  static int bubbleIndex;
  static int lastKeyCode = 0;
  static final int[] keySequence1 = {262144, 524288, 8192, 16384, 524288};
  static final int[] keySequence2 = {524288, 16384, 8192, 524288, 262144};
  static final int[] keySequence3 = {16384, 524288, 8192, 262144, 16384};
  static boolean sequenceMatched = false;
  static int sequenceStep = 0;
  static boolean ended = false;
  static int lastLevel = -1;
  /**
   * Set by hideNotify; the run loop then spins without painting until showNotify clears it.
   */
  public static boolean hidden;
  /**
   * Track to restart when play resumes, parked by hideNotify; -1 for none.
   */
  public static int pendingLoad = -1;
  /**
   * Two ints per string, read from the string file: position packed as x << 16 | y, then text
   * flags for drawWrappedText.
   */
  static int[] levelPtrs;
  /**
   * Set by skipToChunk to the byte size of the chunk it located, which readChunk then reads.
   */
  protected static int lookupSz;
  /**
   * Raw chunk offset table of the last resource opened.
   */
  protected static byte[] lookup;
  /**
   * Characters of the player name, six at most.
   */
  static char[] pname = new char[6];
  /**
   * Player name as a String; 0 as a team id shows it.
   */
  public static String playerName2;
  /**
   * Characters of the member name being edited, eight at most.
   */
  static char[] savestr = new char[8];
  /**
   * Names of the four members, also kept in saveData from offsets 28, 37, 46 and 55.
   */
  public static String[] memberNames = new String[4];
  /**
   * Display copy of the name being edited, filled each frame by showNameEntry.
   */
  static char[] savestr3 = new char[8];
  /**
   * Cursor position in the name being edited.
   */
  static int savestr3Pos;
  /**
   * Time of the last key or cursor move; after one idle second the cursor moves on.
   */
  static long prevTime = 0L;
  /**
   * Mask of the key that typed the current letter; a different key moves to the next position.
   */
  public static int offset = 0;
  /**
   * Set after a letter is typed so the cursor may advance after one idle second.
   */
  static boolean needUpdate = false;
  /**
   * Letter group bounds for multi-tap entry. Group i runs from savdchr[i] up to but not
   * including savdchr[i+1], so charIndex must stay in 0..7.
   */
  static final char[] savdchr = new char[]{65, 68, 71, 74, 77, 80, 84, 87, 91};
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
  /**
   * Track last started, or -1; queueTrack ignores a request for it.
   */
  public static int currentTrack = -1;
  /**
   * Track waiting for the run loop to start via playPendingMusic, or -1.
   */
  public static int currentReplayTrack = -1;
  /**
   * When not -1, the next playPendingMusic stops the music instead of starting a track.
   */
  public static int savedChartTrack = -1;
  public static final int[] emptyInts = new int[0];
  /**
   * Record store handle, open only during loadSaveData.
   */
  static RecordStore save = null;
  static RecordEnumeration lst = null;
  /**
   * Selects entries of Unit.patterns, Unit.speeds and the reward chance tables; taken from
   * saveData[0] when a match starts.
   */
  public static int characterIndex;
  /**
   * 82 bytes of settings and names, followed by four 13-byte selectedTeam records (82 + 4 * 13 = 134).
   */
  static byte[] saveData = new byte[134];
  /**
   * Set when stat points were moved, so leaving asks for confirmation (screen 94).
   */
  static boolean changed = false;
  /**
   * Member 0..3 being edited on the name, look and stat screens, despite the name.
   */
  public static int selectedTeam;
  /**
   * Working copy of member records, 13 bytes each; bytes 11..12 hold the free points big-endian.
   * setScreen clears it on several screens, and the squad menu fills ten preset rows.
   */
  public static byte[][] checksumBlocks;
  /**
   * Cursor row on the match settings, stat and other screens.
   */
  public static int comboCount = 0;

  // Stat indices inside a member's stat row, per member
  public static final int[][] STAT_SLOTS = {{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
  // String ids of the stat labels, per member
  public static final int[][] STAT_LABEL_IDS = {{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117},
  {114, 115, 118, 119}};
  /**
   * MIDI player of the running track, or null.
   */
  public Player musicPl;
  public boolean pendingRefresh = false;
  /**
   * When true, playTrack leaves an already running player alone; the loaders set it.
   */
  public static boolean firstRun = true;
  /**
   * Resource loader started with this canvas; its order and orderStop calls start and stop tracks.
   */
  public static ResourceLoader music = null;
  /**
   * Copied from GloftGLMH.ready when the run loop starts; playTrack does nothing while it is
   * false.
   */
  public static boolean musicReady = false;
  /**
   * Training rows started so far; row speed rises with it up to 8.
   */
  public static int roundCount = 0;
  /**
   * Third random tip index, picked so it differs from cursorY.
   */
  static int thirdIndex;
  /**
   * Number of six-short bubble events in bubbleData.
   */
  static int eventCount;
  public static int goalEffectFrame = 0;
  static int vibrateTimer;

  /**
   * Setting paused before the thread starts keeps the run loop producing frames, and running lets
   * paint work. The music loader starts before the frame thread.
   */
  public GameCanvas2(GameController midlet2) {
    setFullScreenMode(true);

    GameCanvas2.midlet = midlet2;

    paused = true;

    display = Display.getDisplay(GameController.game);

    music = new ResourceLoader();
    music.start(this);

    running = true;

    (new Thread(this)).start();
  }

  /**
   * Starts another run loop on this canvas, which would then share every static field with the
   * first.
   */
  void startThread() {
    new Thread(this).start();
  }

  /**
   * Frame loop: paints synchronously, waits out the rest of frameDelay while starting queued
   * music, then leaves the game once paused becomes false.
   */
  public void run() {
    try {
      // Read once here, so a change to GloftGLMH.ready later has no effect on playTrack.
      musicReady = GloftGLMH.ready;
      while (true) {
        if (paused) {
          // busy-waits while the canvas is hidden
          if (hidden) {
            continue;
          }
          clockMillis = System.currentTimeMillis();

          // When the canvas is not shown nothing is painted and there is no wait, so frameCounter
          // keeps increasing as fast as the loop spins.
          if (isShown()) {
            repaint();
            // serviceRepaints blocks until paint has run, so the whole update happens before the
            // wait below starts.
            serviceRepaints();

            // Busy-waits with yields until frameDelay has passed since the frame began; at 80 ms
            // that is about 12 frames per second. Queued music starts here, outside paint.
            do {
              if (paused) playPendingMusic();
              Thread.yield();
            } while (System.currentTimeMillis() < clockMillis + frameDelay);
          }
          ++frameCounter;

        } else break;
      }

      // The loop ended because paused became false: music stops first, then after a short sleep
      // the midlet is destroyed.
      if (music != null) {
        music.orderStop();
        music.stop();
      }

      Thread.yield();
      Thread.sleep(100L);
      GameCanvas2.midlet.destroy(true);

    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  /**
   * The only frame driver: clears stale keys when needed, updates the clock, runs the current
   * screen and latches keys for the next frame.
   */
  public void paint(Graphics g) {
    if (!running) {
      return;
    }
    graphics = g;
    // Returning from a hidden state drops keys pressed while hidden.
    if (hidden) {
      clearKeyState();
      hidden = false;
    }

    // Clears keys for the frames phase2 still counts, so the key that changed the screen is not
    // read again.
    if (phase2 > 0) {
      clearKeyState();
      --phase2;
    }
    updateTimer();
    updateState();
    // Keys are latched after the update, so presses received during this frame become visible to
    // the next frame's update.
    updateKeys();

    // When under 30720 bytes are free, collects garbage and sleeps 100 ms inside paint before the
    // next frame.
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
   * Requests the menu track for menu-like states, then calls the routine for gameState. States
   * without a case, such as 7, do nothing.
   */
  public static void updateState() {
    // queueTrack ignores the current track, so asking for track 1 every frame only starts it once.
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

      // Slot screen over a plain backdrop.
      case 6:
        drawFrame(false);
        updateSlotSelect();
        break;

      case 8:
        updateMainMenu();
        break;
      case 9:
        drawMatchStats();
        break;
      case 10:
        updateStatus();
        break;
      case 11:
        showNameEntry();
        break;
      case 12:
        updateAppearanceEditor();
        break;
      case 13:
        updateStatAllocation();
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
        updateTeamSelect();
        break;
      case 18:
        updateHelp();
        break;
      case 19:
        drawTeamScreen();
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
        updateSquadMenu();
        break;
      case 24:
        updateTeammateSelect();
        break;
      case 25:
        drawCreditsScreen();
        break;
      case 26:
        drawHelpScreen();
        break;
      case 27:
        updateMenu();
        break;
      case 28:
        updateStatConfirm();
        break;
      // Reached from resetSession; starts the menu track and opens the main menu on the next
      // frame.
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
   * Training stage picker (screen 85): lists five stages, marks those beyond saveData[4] as locked
   * and starts the chosen one.
   */
  static void updateMenu() {
    drawFrame(false);
    drawLevelList(3);
    // Keys are ignored for five frames after setScreen(85) stored frameCounter in seed.
    if (frameCounter - seed < 5L) clearKeyState();
    if (isKeyHeld(KEY_CONFIRM)) {
      // The chosen stage becomes both the current and the lowest pattern index; training always
      // uses teams 0 and 1 and mode 16.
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
        // Up wraps over five entries but cannot pass the highest unlocked stage: with saveData[4]
        // = 2, up from 0 gives 4, which is clamped to 2.
        currentSelection = (currentSelection - 1 + 5) % 5;

        if (currentSelection > saveData[4])
          currentSelection = saveData[4];

      } else if (isKeyHeld(KEY_MENU_DOWN)) {
        // Down goes from the highest unlocked stage back to 0, so locked stages are never
        // selected.
        currentSelection = (currentSelection == saveData[4]) ? 0 : (currentSelection + 1) % 5;
      }
    }
  }

  /**
   * Training round (gameState 10): steps units 0 and 4 and the player, waits for the start key,
   * then plays the result and either retries, unlocks the next stage or returns to the menus.
   */
  static void updateStatus() {
    // Menu track 2 is requested until the result has been handled.
    if (idleTicks < 21) {
      queueTrack(2);
    }

    // Timers fire both before and after the unit updates, as in updatePlaying, so events queued by
    // units take effect in the same frame.
    if (idleTicks < 20) {
      updateTimers();
      Unit.canRecruit = true;
      enemies[0].updateState();
      enemies[4].updateState();
      updateTimers();
      player.updateState();
    }

    refreshViewport(baseX, baseY);

    // Holding the back key or a finished round paints the world without the foreground layer.
    if (isKeyHeld(KEY_VMS_BACK) || idleTicks >= 20) {
      paintWorld(false);
    } else {
      paintWorld(true);
    }

    // Before the start key, a black band shows string 161 on a 4-on 4-off blink.
    if (difficulty2 == 0) {
      drawFrame(0, -1, 0, 0, 240, 32);
      if (frameCounter % 8L < 4L) {
        drawStringIndex(161);
      }

      if (isKeyHeld(KEY_TOGGLE_MAP)) {
        difficulty2 = 1;
      }
    } else if (difficulty2 > 1) {
      drawFrame(0, -1, 0, 0, 240, 44);
      drawFrame(0, -1, 0, 276, 240, 44);
      if (titleShown && idleTicks < 20 && drawCharacter(true)) {
        ++idleTicks;
        updateResultIcon();
      }

      if (!titleShown) {
        titleShown = true;
      }

      // At 20 the result is settled: result 3 outside a session offers a retry, other results
      // unlock the next stage when the current one was the highest.
      if (idleTicks == 20) {
        actionIndex = -1;
        if (!awaitingInput && difficulty2 == 3) {
          drawFrame(0, -1, 0, 150, 240, 32);
          drawStringIndex(162);
          drawSoftLabels(true, 73, 76);
          // Retry reloads the units, ball and stage in place and goes back to the start prompt.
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
            // Beating the highest unlocked stage unlocks one more.
            if (bonusD == saveData[4]) {
              ++saveData[4];
            }

            loadSaveData(true);
          }

          clearMusicQueue();
          idleTicks = 21;
        }
      } else if (idleTicks >= 21) {
        drawFrame(0, -1, 0, 150, 240, 32);
        drawWrappedText(strings[141], 120, 160, 17);
        if (idleTicks == 21) {
          idleTicks = 22;
        } else {
          titleShown = false;
          if (!awaitingInput) {
            setScreen(85, 0, false);
          } else {
            // In a session, result 2 gives each member 6 free stat points (capped by adjustStats)
            // and counts up saveData[65] to at most 4.
            if (difficulty2 == 2) {
              adjustStats(6, -1);
              if (saveData[65] < 4) {
                ++saveData[65];
              }

              setScreen(76, 0, false);
            } else {
              setScreen(76, 0, false);
            }

            awaitingInput = false;
            // Tier 5 and tier 10 record that their special match has been played.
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

    // The back key opens the in-game menu while the round is still running.
    if (idleTicks < 20 && isKeyHeld(KEY_VMS_BACK)) {
      setScreen(40, 0, true);
    }
  }


  /**
   * Match frame: runs scripted scenes, steps the simulation unless paused, records replay frames,
   * paints the world and overlays, and handles keys.
   */
  static void updatePlaying() {

    // In a scripted scene, updateSpawns returning true means every wave has ended; the match is
    // then rebuilt with unit 0 in control.
    if (hasBoss) {
      if (updateSpawns()) {
        resetGame2();
        loadLevel();
        createBall();
        enemies[0].setState(2);
        enemies[0].engaged = true;
        enemies[0].setAnimation(1, enemies[0].direction);
        player.addFlags(1);
        player.targetIndex = player.lockedTarget = 0;
        return;
      }

      // A bubble pauses the simulation for two frames at a time.
      if (bossActive) {
        menuLevel = 2;
      }
    } else if (needsRedraw2) {
      menuLevel = 1;
    }

    if (started) {
      updateCamera();
    }

    // menuLevel pauses the simulation; Unit.attackFrames freezes it frame by frame.
    if (menuLevel == 0) {
      if (Unit.attackFrames == 0) {
        updateTimers();
        Unit.canRecruit = true;
        for (int idx = 0; idx < 8; ++idx) {
          enemies[idx].updateState();
        }
        updateTimers();
        player.updateState();

        // A full meter on the first side offers hint 0 once.
        if (health[0] >= 100 && !Unit.roundOver) {
          unlockHint(0);
        }
      } else {
        --Unit.attackFrames;
      }
    } else {
      --menuLevel;
    }

    // Stripes replace the world view while a special round's transition runs.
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

    // During a special round its side's meter drains by one per frame; at 0 the round ends unless
    // the round is over or a slot is pending.
    if ((nextState == 0 || nextState == 1)) {
      if (health[nextState] > 0) {
        --health[nextState];
      } else if (!Unit.roundOver && selectedSlot == -1) {
        resetFromMenu();
      }
    }

    // Each simulated frame takes the next ring slot; when it reaches cameraPos the oldest slot is
    // dropped, so the ring keeps the last 129 frames. Slot 129 wraps to 0.
    if (inputLocked && menuLevel == 0) {
      activeView = (activeView + 130 + 1) % 130;

      if (activeView == cameraPos)
        cameraPos = (cameraPos + 130 + 1) % 130;
    }

    // During a replay the -7 key sets animFrame two slots before the end, so drawIntroScreen
    // finishes on the next frame.
    if (busy) {
      if (isKeyHeld(KEY_MENU_ENTER)) {
        animFrame = (activeView - 1 - 1 + 130) % 130;
      }

      drawIntroScreen();
    } else if (!hasBoss) {
      if (idleCounter >= 0) {
        drawProgress();
      } else if (needsRedraw2) {
        drawGameOver();
      } else if (pendingLevel >= 0) {
        drawResultScreen();
      }
    } else {
      drawFrame(0, -1, 0, 0, 240, 30);
      drawFrame(0, -1, 0, 290, 240, 30);
      drawSoftLabels(true, -1, 80);
      if (bossActive) {
        updateBubble();
      }

      sprites[11].drawFrame(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
    }
    if (checkWinner() && !busy) {
      paused = false;
      ended = false;
    }

    // The back key opens the lesson menu when a session lesson is running, else the in-game menu.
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


      if (hasBoss) {
        resetGame2();
        loadLevel();
        createBall();
        enemies[0].setState(2);
        enemies[0].engaged = true;
        enemies[0].setAnimation(1, enemies[0].direction);
        player.addFlags(1);
        player.targetIndex = player.lockedTarget = 0;
        clearKeyState();
      } else {
        if (idleCounter >= 0 && !optionLocked) {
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
            loadScene();
          }
        }
      }


    } else if (isKeyHeld(KEY_TOGGLE_MAP) && bossActive) {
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
      loadScene();
    }
  }

    /**
     * Total of the four members' free stat points, read from a fresh copy that backupStats(-1)
     * builds from saveData; the slot screen shows it when above 0.
     */
    static int computeChecksum() {
        backupStats(-1);
        int sum = 0;
        for (int i = 0; i < 4; i++)
            sum += readUnsignedShortBE(checksumBlocks[i], 11);
        return sum;
    }

    /**
     * Releases the sheet's images and empties the slot so lazy loaders reload it later.
     */
    public static void releaseSprite(int index) {
        if (sprites[index] != null)
            sprites[index].release();
        sprites[index] = null;
    }

    /**
     * Confirmation screen (gameState 8), asking the question chosen by menuMode over the menu
     * backdrop or the paused match, then reloading, leaving or resuming.
     */
    static void updateMainMenu() {
        if (!inGame) {
            drawFrame(inGame);
            drawWrappedText(strings[63 + 73], 120, 145, 16);
            drawSoftLabels(true, 73, 76);
        } else {
            // The world and the translucent strip are painted once after a redraw request, not
            // every frame.
            if (needsRedraw) {
                needsRedraw = false;
                refreshViewport(baseX + marginX, baseY + marginY);
                paintWorld(false);
                if (loadStep == 0) {
                    ensureBuffer(44);
                    graphics.drawRGB(optionBuffer, 0, 240, 0, 135, 240, 44, true);
                    drawSoftLabels(true, 73, 76);
                }
            }
            int iconIndex;
            if (menuMode == 0)
                iconIndex = 135;
            else if (menuMode == 1)
                iconIndex = 136;
            else if (menuMode == 3)
                iconIndex = 221;
            else
                iconIndex = 137;
            if (loadStep == 0)
                drawWrappedText(strings[iconIndex], 120, 145, 16);
        }
        // After a confirm, the loading text shows for two frames and the work happens when
        // loadStep reaches 2.
        if (loadStep != 0) {
            drawFrame(0, -1, 0, 150, 240, 32);
            drawWrappedText(strings[141], 120, 160, 17);
            if (loadStep++ == 2) {
                if (menuMode == 0) {
                    loadResources();
                    setScreen(24, 0, true);
                    exitRequested = true;
                    phase2 = 5;
                } else if (menuMode == 2) {
                    inGame = false;
                    idleCounter = -1;
                    saveData[20] = 1;
                    randomizeSlots();
                    loadResources();
                    setScreen(76, 0, false);
                }
            }
        }
        // Confirm: modes 0 and 2 start loading, mode 1 ends the run loop, other modes resume play;
        // the strip buffer is dropped in every case.
        if (isKeyHeld(2105360)) {
            if (menuMode == 0) {
                loadStep = 1;
                needsRedraw = true;
                drawFrame(0, -1, 0, 150, 240, 32);
                drawWrappedText(strings[141], 120, 160, 17);
            } else if (menuMode == 1)
                paused = false;
            else if (menuMode == 2) {
                loadStep = 1;
                needsRedraw = true;
            } else {
                gameState = 5;
                inGame = false;
                optionBuffer = null;
            }
            optionBuffer = null;
        } else if (isKeyHeld(1048576))
            if (!inGame)
                setScreen(24, 0, true);
            else if (menuMode == 2) {
                gameState = 5;
                inGame = false;
                optionBuffer = null;
                if (pendingLoad >= 0) {
                    queueTrack(pendingLoad);
                    pendingLoad = -1;
                }
            } else if (menuMode == 3) {
                gameState = 5;
                inGame = false;
                optionBuffer = null;
                actors[1].setAnimation(0, actors[1].direction);
                menuLevel = 2;
                optionLocked = true;
            } else {
                setScreen(40, 0, true);
                needsRedraw = true;
            }

    }

    /**
     * Options entry (gameState 15): with a team saved, item 1 opens help and item 0 continues the
     * progression; up and down only work once a team exists.
     */
    static void updateOptions() {
        drawFrame(false);
        drawLevelList(0);
        if (isKeyHeld(2105360))
            if (currentSelection == 1 && saveData[17] != 0)
                setScreen(48, 0, false);
            else if (currentSelection == 0) {
                // saveData[20] of 0 means the progression has not started, so the flow opens the
                // confirmation screen 79 first.
                if (saveData[20] == 0)
                    setScreen(79, 0, false);
                else
                    setScreen(76, 0, false);
            } else {
                // Any other item wipes the team data and starts team creation.
                setScreen(50, 1, false);
                resetSaveData();
                loadSaveData(true);
                backupStats(-1);
            }
        if (isKeyHeld(1048576))
            setScreen(24, 0, true);
        if (isKeyHeld(1025) && saveData[17] != 0)
            currentSelection = (currentSelection + 2 - 1) % 2;
        if (isKeyHeld(65538) && saveData[17] != 0)
            currentSelection = (currentSelection + 1) % 2;
    }

    /**
     * Help and reset screen (gameState 18): confirm wipes the team and starts creation, back
     * returns to the options entry.
     */
    static void updateHelp() {
        drawFrame(false);
        drawWrappedText(strings[102], 120, 140, -603979504);
        drawSoftLabels(true, 73, 76);
        if (isKeyHeld(2105360)) {
            resetSaveData();
            loadSaveData(true);
            backupStats(-1);
            setScreen(50, 1, false);
        } else if (isKeyHeld(1048576))
            setScreen(45, 0, false);
    }


    /**
     * Difficulty list (gameState 16): three rows, 25 pixels apart from y 129, storing the choice
     * in saveData[18] before name entry.
     */
    static void updateLevelSelect() {
        drawFrame(false);
        int rowY = 104;
        drawSoftLabels(true, 73 + 1, 75);
        drawWrappedText(strings[112 + 91], 35, rowY, 0);
        for (int row = 0; row < 3; row++) {
            int highlight = 0;
            if (currentSelection == row)
                highlight += 513;
            drawWrappedText(strings[55 + row], 50, rowY + (row + 1) * 25, highlight);
            if (currentSelection == row)
                drawSprite(22, 0, frameCounter, 35, rowY + (row + 1) * 25, 0, -1);
        }
        if (isKeyHeld(2105360)) {
            saveData[18] = (byte) currentSelection;
            setScreen(51, 0, false);
            loadSaveData(true);
        }
        if (isKeyHeld(1048576))
            setScreen(24, 0, true);
        if (isKeyHeld(1025))
            currentSelection = (currentSelection + 3 - 1) % 3;
        if (isKeyHeld(65538))
            currentSelection = (currentSelection + 1) % 3;
    }

    /**
     * Match settings screen (gameState 14): rows for time or score limit, character and
     * background, then starts loading.
     */
    static void updateConfigScreen() {
        int labelY = 73 + 1;
        titleY = 73 + 9;
        drawFrame(false);
        // The first frame only loads sheet 26 and returns; phase2 eats the keys that frame.
        if (sprites[26] == null) {
            drawStringIndex(141);
            sprites[26] = new SpriteSheet(readChunk(openResource(strings[32]), 0), 0);
            sprites[26].createImageRange(0, 0, -1, -1, false);
            sprites[26].createImageRange(1, 0, 0, -1, false);
            sprites[26].createImageRange(2, 0, 0, -1, false);
            sprites[26].createImageRange(3, 1, 1, -1, false);
            sprites[26].createImageRange(4, 1, 1, -1, false);
            clearKeyState();
            phase2 = 1;
            return;
        }
        if (comboCount == 2) {
            drawFrame(0, -1, 0, 184, 240, 68);
        } else {
            drawFrame(0, -1, 73, 198, 91, 43);
            drawSprite(22, 0, frameCounter, 10, 100 + comboCount * 30, 0, -1);
            sprites[13].drawFrame(graphics, 2, 226, 100 + comboCount * 30 + fontHeights[0] + 0, 0, 0, 0, 0, -1);
        }
        drawWrappedText(strings[87 + 78], 25, 100, 0);
        drawWrappedText(strings[94], 25, 130, 0);
        // Row 0 shows strings[58 + saveData[7]], the chosen limit.
        drawWrappedText(strings[58 + saveData[7]], 222, 100 + fontHeights[0] + 3, 32 + (comboCount == 0 ? 1 : 0));
        if (comboCount == 0)
            sprites[13].drawFrame(graphics, 1, 224 - fontHeight - 3, 100 + comboCount * 30 + fontHeights[0] + 0, 0, 0, 0, 0, -1);
        drawWrappedText(strings[55 + saveData[0]], 222, 130 + fontHeights[0] + 3, 32 + (comboCount == 1 ? 1 : 0));
        if (comboCount == 1)
            sprites[13].drawFrame(graphics, 1, 224 - fontHeight - 3, 100 + comboCount * 30 + fontHeights[0] + 0, 0, 0, 0, 0, -1);
        String label = comboCount == 2 ? "|1" : "|0";
        drawWrappedText(new StringBuffer().append(strings[317]).append(label).append(strings[318 + counter2]).toString(), 120, 165, 16);
        sprites[26].drawFrame(graphics, levelIndex, 118, 201, 0, 0, 0, cursorY2 == 0 ? 0 : levelIndex * 2 + cursorY2, -1);
        if (comboCount == 2) {
            sprites[13].drawFrame(graphics, 1, 70, 210, 0, 0, 0, 0, -1);
            sprites[13].drawFrame(graphics, 2, 170, 210, 0, 0, 0, 0, -1);
        }
        // Some backgrounds stay locked until saveData[64] is high enough: entry 5 needs 1, entry 4
        // needs 6 and entry 3 needs 11. A locked one hides the start label.
        if (saveData[64] == 0 && counter2 == 5 || saveData[64] < 6 && counter2 == 4 || saveData[64] < 11 && counter2 == 3) {
            drawSprite(13, 3, 0L, 118, 201, 0, -1);
            drawWrappedText(strings[139], 120, 210, 18);
            labelY = -1;
        }
        // The -6 key starts from any row and the action key only from row 2; a locked background
        // blocks both.
        if (labelY != -1 && (isKeyHeld(2097152) || isKeyHeld(8208) && comboCount == 2)) {
            difficulty3 = saveData[7];
            // Settings 0..3 set a time limit and 4..7 a score target.
            if (difficulty3 <= 3)
                delay = delays[difficulty3];
            else
                levelCount = delays[difficulty3];
            setScreen(91, 0, false);
            characterIndex = saveData[0];
            loadSaveData(true);
        } else if (isKeyHeld(8208)) {
            if (comboCount < 2)
                comboCount++;
        } else if (isKeyHeld(1048576)) {
            releaseSprite(26);
            gameState = 17;
            counter = 0;
            // Going back steps both choices down, wrapping 0 to 50. teamPage becomes 1 only when
            // choiceB is 40 or more.
            choiceB = choiceB == 0 ? 50 : choiceB - 1;
            choiceA = choiceA == 0 ? 50 : choiceA - 1;
            teamPage = choiceB >= 40 ? 1 : 0;
        } else if (isKeyHeld(1025)) {
            comboCount = (comboCount + 3 - 1) % 3;
        } else if (isKeyHeld(65538)) {
            comboCount = (comboCount + 1) % 3;
        } else if (isKeyHeld(4100)) {
            if (comboCount == 2) {
                counter2 = (counter2 + 10 - 1) % 10;
                levelIndex = Unit.POINT_TABLE[counter2][0];
                cursorY2 = Unit.POINT_TABLE[counter2][1];
            } else if (comboCount == 0)
                saveData[7] = (byte) ((saveData[7] + 8 - 1) % 8);
            else if (comboCount == 1)
                saveData[0] = (byte) ((saveData[0] + 3 - 1) % 3);
        } else if (isKeyHeld(16392))
            if (comboCount == 2) {
                counter2 = (counter2 + 1) % 10;
                levelIndex = Unit.POINT_TABLE[counter2][0];
                cursorY2 = Unit.POINT_TABLE[counter2][1];
            } else if (comboCount == 0)
                saveData[7] = (byte) ((saveData[7] + 1) % 8);
            else if (comboCount == 1)
                saveData[0] = (byte) ((saveData[0] + 1) % 3);
        drawSoftLabels(true, labelY, 75);
    }

    /**
     * Progression screen (gameState 6): shows the current tier's opponents and progress, then
     * match details, then starts the next match.
     */
    static void updateSlotSelect() {
        // The first frame only loads sheet 27, normalises tier 13 back to 3 (or 1 when
        // saveData[19] is 0) with fresh opponents, and returns.
        if (sprites[27] == null) {
            sprites[27] = new SpriteSheet(readChunk(openResource(strings[33]), 0), 0);
            sprites[27].createImageRange(0, 0, -1, -1, true);
            if (saveData[20] == 13) {
                saveData[20] = 3;
                if (saveData[19] == 0)
                    saveData[20] = 1;
                saveData[71] = 0;
                saveData[72] = 0;
                randomizeSlots();
            }
            return;
        }
        if (pageData == null) {
            byte[] chunk = readChunk(openResource(strings[44]), 74);
            pageData = new byte[104];
            System.arraycopy(chunk, 0, pageData, 0, pageData.length);
        }
        int action = -1;
        int slot = 0;
        int slotCount = 0;
        if (flagF != 2) {
            sprites[27].drawFrame(graphics, 0, 120, 50, 0, 0, 0, 0, -1);
            drawFrame(0, -1, 0, 200, 240, 68 + 27);
            // Tiers 5 and 10 play their special match first, until flags 71 and 72 are set.
            if (saveData[20] == 5 && saveData[71] == 0 || saveData[20] == 10 && saveData[72] == 0) {
                action = 2;
                drawWrappedText(strings[84], 120, 50 - 10, 16);
                slotCount = 5;
                if (saveData[20] == 5)
                    slot = saveData[20] - 3;
                else
                    slot = saveData[20] - 8;
            } else if (saveData[20] < 3) {
                action = 0;
                drawWrappedText(strings[191], 120, 50 - 10, 16);
                slot = saveData[20] - 1;
                slotCount = 2;
            } else if (saveData[20] < 8) {
                action = 0;
                drawWrappedText(strings[193], 120, 50 - 10, 16);
                slot = saveData[20] - 3;
                slotCount = 5;
            } else if (saveData[20] < 13) {
                action = 3;
                drawWrappedText(strings[194], 120, 50 - 10, 16);
                slot = saveData[20] - 8;
                slotCount = 5;
            }
            // The opponent for the current slot is stored at saveData[66 + slot].
            choiceA = saveData[66 + slot];
            String name = action != 3 ? playerName2 : strings[saveData[73] + 237 + 41 - 1];
            if (action != 2)
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(" |1").append(name).append(" |0").append(strings[179]).append(" |1").append(strings[237 + choiceA - 1]).toString(), 170, 300, -16776960);
            else
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(strings[140]).toString(), 170, 300, -16776960);
            int choice = choiceA - 1;
            int spawnId;
            // The first tier takes its spawn id from saveData[73]; later tiers read it from
            // pageData by opponent.
            if (saveData[20] < 3)
                spawnId = saveData[73] + 40;
            else
                spawnId = readUnsignedShortBE(pageData, 4 + choice * 2);
            drawSprite(27, spawnId - 40, frameCounter, 120, 50, 0, -1);
            graphics.setColor(65280);
            // Spawn 48 draws its marker to the left of the map point; every other spawn draws it
            // to the right.
            if (spawnId - 40 == 8) {
                drawLineSegment(slotCoords[(spawnId - 40) * 2], slotCoords[(spawnId - 40) * 2 + 1], slotCoords[(spawnId - 40) * 2] - 10, slotCoords[(spawnId - 40) * 2 + 1] - 10);
                drawFrame(65280, -1, slotCoords[(spawnId - 40) * 2] - 29, slotCoords[(spawnId - 40) * 2 + 1] - 25, 20, 16);
                sprites[25].drawCell(graphics, choiceA - 1, slotCoords[(spawnId - 40) * 2] - 28, slotCoords[(spawnId - 40) * 2 + 1] - 24, 0, 0, -1);
            } else {
                drawLineSegment(slotCoords[(spawnId - 40) * 2], slotCoords[(spawnId - 40) * 2 + 1], slotCoords[(spawnId - 40) * 2] + 10, slotCoords[(spawnId - 40) * 2 + 1] - 10);
                drawFrame(65280, -1, slotCoords[(spawnId - 40) * 2] + 10, slotCoords[(spawnId - 40) * 2 + 1] - 25, 20, 16);
                sprites[25].drawCell(graphics, choiceA - 1, slotCoords[(spawnId - 40) * 2] + 11, slotCoords[(spawnId - 40) * 2 + 1] - 24, 0, 0, -1);
            }
        } else {
            drawWrappedText(strings[135], 120, 145, 16);
            drawSoftLabels(true, 73 + 6, 75);
        }
        // List page: opponent flags 40 pixels apart, arrows between them and a cross on those
        // already beaten.
        if (flagF == 0) {
            int slotX = 30;
            for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                sprites[25].drawCell(graphics, saveData[66 + slotIndex] - 1, slotX, 205, 0, 0, -1);
                if (slotIndex < slotCount - 1)
                    sprites[25].drawCell(graphics, 60, slotX + 25, 207, 0, 0, -1);
                if (slotIndex < slot)
                    sprites[25].drawCell(graphics, 61, slotX, 205, 0, 0, -1);
                slotX += 40;
            }
            drawLevelList(0);
            int checksum = computeChecksum();
            // Unspent stat points blink next to the list.
            if (checksum > 0 && frameCounter % 8L < 4L)
                drawWrappedText(new StringBuffer().append("(").append(checksum).append(")").toString(), 31 + fontHeight + 5, 253, 8192);
            drawSoftLabels(true, 73 + 6, 75);
        } else if (flagF == 1) {
            if (action == 2)
                drawWrappedText(strings[140], 120, 210, 16);
            else {
                int textIndex = -1;
                if (saveData[20] < 3)
                    textIndex = 191;
                if (saveData[20] < 8 && saveData[20] >= 3)
                    textIndex = 197 + saveData[20] - 3;
                else if (saveData[20] >= 8)
                    textIndex = 197 + saveData[20] - 8;
                if (textIndex > 0)
                    if (textIndex == 191)
                        drawWrappedText(new StringBuffer().append(strings[textIndex]).append(" ").append(slot + 1).toString(), 120, 210, 16);
                    else
                        drawWrappedText(strings[textIndex], 120, 210, 16);
                drawWrappedText(strings[180], 30, 235, 8192);
                drawWrappedText(strings[181], 30, 250, 8192);
                if (difficulty3 <= 3)
                    drawWrappedText(strings[182], 210, 235, 8224);
                else
                    drawWrappedText(strings[183], 210, 235, 8224);
                drawWrappedText(strings[58 + difficulty3], 210, 250, 8224);
            }
            drawSoftLabels(true, 73 + 6, -1);
        }
        // The -7 key toggles the quit question.
        if (isKeyHeld(1048576)) {
            if (flagF == 0) {
                flagF = 2;
                clearKeyState();
            } else if (flagF == 2)
                flagF = 0;
        } else if (isKeyHeld(2105360)) {
            if (flagF == 2) {
                setScreen(24, 0, true);
                releaseSprite(27);
                clearKeyState();
                return;
            }
            // Item 1 opens stat allocation with the member switcher row selected.
            if (currentSelection == 1) {
                setScreen(67, 0, false);
                backupStats(-1);
                selectedTeam = 0;
                comboCount = 5;
                changed = false;
                return;
            }
            // The first confirm shows details and picks the limit from levelLookup: slot 2 gives
            // difficulty3 4 and a score target of 3.
            if (flagF == 0) {
                flagF = 1;
                difficulty3 = levelLookup[slot];
                if (difficulty3 <= 3)
                    delay = delays[difficulty3];
                else
                    levelCount = delays[difficulty3];
            } else {
                // The special match runs in mode 16 against saveData[66] from stage saveData[65];
                // ordinary matches use mode 4 with a random background.
                if (action == 2) {
                    difficulty = 16;
                    choiceA = saveData[66];
                    levelIndex = 0;
                    cursorY2 = 0;
                    idleCounter = -1;
                    bonusD = saveData[65];
                } else if (action == 0 || action == 3) {
                    difficulty = 4;
                    levelIndex = Sprite.randomRange(0, 2);
                    cursorY2 = Sprite.randomRange(0, 3);
                    // A locked variant 1 background is rerolled to variant 0 or 2.
                    if (cursorY2 == 1 && (saveData[64] == 0 || saveData[64] < 6 && levelIndex < 2 || saveData[64] < 11 && levelIndex == 0))
                        cursorY2 = Sprite.randomRange(0, 2) * 2;
                    levelCount = delays[difficulty3];
                    idleCounter = -1;
                }
                if (action != -1) {
                    // Before tier 8 the player's own team plays; from tier 8 the region team
                    // saveData[73] + 41 does.
                    choiceB = saveData[20] < 8 ? 0 : saveData[73] + 41;
                    characterIndex = saveData[18];
                    setScreen(91, 0, false);
                    awaitingInput = true;
                }
                releaseSprite(27);
            }
        } else if (isKeyHeld(1025) && flagF == 0)
            currentSelection = (currentSelection + 2 - 1) % 2;
        else if (isKeyHeld(65538) && flagF == 0)
            currentSelection = (currentSelection + 1) % 2;
    }

    /**
     * Fills the opponent slots saveData[66..70] for the current tier and saves.
     */
    static void randomizeSlots() {
        if (saveData[20] == 1) {
            saveData[66] = (byte) (spawnTable[saveData[73] * 2] + 1);
            saveData[67] = (byte) (spawnTable[saveData[73] * 2 + 1] + 1);
        } else if (saveData[20] == 3) {
            // Slot s takes (4 - s) * 8 + 1 plus a random value from Sprite.randomRange(0, 8), so
            // earlier slots draw from higher id bands.
            for (int slot = 0; slot <= 4; slot++)
                saveData[66 + slot] = (byte) ((4 - slot) * 8 + Sprite.randomRange(0, 8) + 1);
        } else if (saveData[20] == 8) {
            // Region teams: each slot draws from its own band and rerolls until it differs from
            // saveData[73], then is stored as id + 41.
            for (int slot = 0; slot <= 4; slot++) {
                int temp = 0;
                byte value;
                do
                    value = (byte) Sprite.randomRange((4 - slot) * 2, (4 - slot) * 2 + 2);
                while (value == saveData[73]);
                saveData[66 + slot] = (byte) (value + 40 + 1);
            }
        }
        loadSaveData(true);
    }

    /**
     * Tier results (gameState 20): the message depends on tier and outcome; the second confirm
     * resets tier 13 and rerolls before returning to the slot screen.
     */
    static void updateResults() {
        if (saveData[20] == 13) {
            if (livesA == bestScore2) {
                if (confirmFlag == 0) {
                    drawWrappedText(strings[185], 120, 156, 16);
                    drawWrappedText(strings[186], 120, 130, 16);
                } else
                    drawWrappedText(new StringBuffer().append(strings[188]).append(" ").append(strings[190]).toString(), 120, 130, -436207344);
            } else if (confirmFlag == 0)
                drawWrappedText(strings[187], 120, 130, 16);
            else
                drawWrappedText(new StringBuffer().append(strings[189]).append(" ").append(strings[190]).toString(), 120, 130, -436207344);
        } else if (saveData[20] == 8) {
            if (confirmFlag == 0) {
                if (livesA == bestScore2)
                    drawWrappedText(strings[185], 120, 156, 16);
                drawWrappedText(strings[186], 120, 130, 16);
            } else {
                drawMessage(196, 120, 100, -436207344);
            }
        } else if (saveData[20] == 3) {
            if (confirmFlag == 0) {
                drawWrappedText(strings[186], 120, 130, 16);
            } else {
                drawWrappedText(strings[195], 120, 100, -436207344);
            }
        }
        drawSoftLabels(true, 73 + 1, -1);
        if (isKeyHeld(2105360)) {
            if (confirmFlag == 1) {
                if (saveData[20] == 13) {
                    saveData[20] = 3;
                    if (saveData[19] == 0)
                        saveData[20] = 1;
                    saveData[71] = 0;
                    saveData[72] = 0;
                }
                randomizeSlots();
                setScreen(76, 0, false);
            } else
                confirmFlag = 1;
        }
    }

    /**
     * Confirmation before the progression or tutorial (gameState 21): -7 plays the exhibition or
     * restarts the progression, confirm starts the tutorial lessons.
     */
    static void updatePause() {
        drawFrame(false);
        drawStringIndex(124);
        drawSoftLabels(false, -1, -1);
        if (isKeyHeld(1048576)) {
            if (confirmed)
                resetState(true);
            else if (awaitingInput) {
                saveData[20] = 1;
                randomizeSlots();
                setScreen(76, 0, false);
            }
        } else if (isKeyHeld(2105360)) {
            resetGame();
            if (confirmed) {
                saveData[5] = 1;
                loadSaveData(true);
            }
        }
    }

    /**
     * Paints effect markers, then units, bullets and the player in depth order, then the
     * foreground layer and the shake masks.
     */
    public static void paintWorld(boolean paint) {
        int i;
        setClipRect(graphics, 0, 0, 240, 320);
        if (Unit.effectPending) {
            if (enemies[heroIndex].direction2 == 1) {
                drawSprite(11, 2, frameCounter, Sprite.toScreenX(enemies[heroIndex].posX), Sprite.toScreenY(enemies[heroIndex].posY), 0, -1);
            } else if (enemies[heroIndex].direction2 == 3) {
                drawSprite(11, 3, frameCounter, Sprite.toScreenX(enemies[heroIndex].posX), Sprite.toScreenY(enemies[heroIndex].posY), 0, -1);
            }
            Unit.effectPending = false;
        }
        sortEnemies();
        // drawOrder entries below 8 are units, 8..11 bullets and 12 the player.
        for (i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] < 8) {
                enemies[drawOrder[i]].paint(graphics, paint && Unit.attackFrames == 0);
                continue;
            }
            if (drawOrder[i] < 12) {
                bullets[drawOrder[i] - 8].paint(graphics, paint);
                continue;
            }
            player.paint(graphics, paint && Unit.attackFrames == 0);
        }
        if (paint) {
            // Marker 31 shows while the first side's meter is full and the controlled unit is
            // engaged in play.
            if (health[0] >= 100 && !Unit.roundOver && !busy && player.targetIndex >= 0 && player.targetIndex <= 7 && enemies[player.targetIndex].state == 2 && enemies[player.targetIndex].mode != 20 && enemies[player.targetIndex].mode != 21) {
                if (player.extraY == 1) {
                    drawSprite(11, 31, frameCounter, 240, 320, 0, -1);
                }
            }
            // Lessons before 9 and training show the lane bar instead of the HUD.
            if (idleCounter != -1 && idleCounter < 9 || difficulty == 16) {
                if (difficulty == 16 && difficulty2 <= 1) {
                    drawProgressBar();
                }
            } else {
                paintGame();
            }
            if (actionIndex >= 0) {
                // In lessons, animations 1..24 not divisible by 3 are rounded up to the next
                // multiple of 3: 4 becomes 6 and 7 becomes 9.
                if (idleCounter >= 0 && actionIndex >= 1 && actionIndex <= 24 && actionIndex % 3 != 0) {
                    actionIndex = (actionIndex / 3 + 1) * 3;
                }
                // During a special round animations 1, 2 and 13..21 are dropped.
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
        if (hasBoss) {
            boss.paint(graphics, paint);
        }
        if (frameCount >= 0) {
            // The sign of marginX picks the side: -10 masks x 0..9, and 10 masks x 230..239.
            // marginY does the same vertically on the next line.
            drawFrame(0, -1, marginX < 0 ? 0 : 240 - marginX, 0, marginX < 0 ? -marginX : marginX, 320);
            drawFrame(0, -1, 0, marginY < 0 ? 0 : 320 - marginY, 240, marginY < 0 ? -marginY : marginY);
        }
    }

    /**
     * Training lane: bands at y 240..275, moving items and the hit animation, then the top bar
     * easing toward bonusA.
     */
    public static void drawProgressBar() {
        int i;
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
        // While a row is active the hit animation and items are drawn; otherwise blinkCount
        // flashes the lane on even counts.
        if (advanceRound()) {
            if (selectedItem >= 0) {
                drawSprite(11, 22, selectedItem, 120, 400, 0, -1);
                ++selectedItem;
                if (selectedItem >= sprites[11].getCellIndex(22)) {
                    selectedItem = -1;
                }
            }
            for (i = firstItem; i < menuItems.length; ++i) {
                if (menuItems[i][2] == 1) {
                    if (menuItems[i][0] >= 0) {
                        graphics.setColor(13395524);
                        // A hold item draws a rounded bar barStep * 8 pixels long behind its icon.
                        drawRoundBox(menuItems[i][1] + 9, 246, barStep * 8, 24, 13, 13);
                        graphics.setColor(16685414);
                        drawRoundBox(menuItems[i][1] + 12, 249, barStep * 8 - 6, 18, 13, 13);
                    } else if (fadeStep > 0 && fadeStep <= 6) {
                        setClipRect(graphics, 48, 240, 130, 85);
                        graphics.setColor(frameCounter % 2 == 1 ? 13395524 : 16685414);
                        drawRoundBox(44, 246, barStep * 8 + menuItems[i][1] + 9 - 44, 24, 13, 13);
                        graphics.setColor(frameCounter % 2 == 0 ? 13395524 : 16685414);
                        drawRoundBox(47, 249, barStep * 8 - 6 + menuItems[i][1] + 12 - 47, 18, 13, 13);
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
        // The colours blink on odd frames while the displayed value is still moving.
        int paletteShift = bonusB == bonusA || frameCounter % 2 != 0 ? 0 : 5;
        // Differences within ±4 are closed in one step, larger ones by a fifth: from 20 toward 50
        // the step is 6.
        int step = bonusA - bonusB > -5 && bonusA - bonusB < 5 ? bonusA - bonusB : (bonusA - bonusB) / 5;
        bonusB += step;
        drawFrame(0, 16777215, barX - 2, 14, 103, 7);
        drawFrame(Palettes.tonePalette[4 + paletteShift], -1, barX, 15, 100, 5);
        int parts = 3;
        int amount = bonusB;
        // The filled part is split into three colour parts, the last one taking the remainder: a
        // fill of 26 gives parts of 8, 8 and 10.
        int partWidth = amount / parts * 100 / 100;
        int totalWidth = amount * 100 / 100;
        for (i = 0; i < parts; ++i) {
            if (i == parts - 1) {
                drawFrame(Palettes.alertPalette[i + paletteShift], -1, barX + i * partWidth, 15, totalWidth - (parts - 1) * partWidth, 5);
                continue;
            }
            drawFrame(Palettes.alertPalette[i + paletteShift], -1, barX + i * partWidth, 15, partWidth, 5);
        }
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
        drawSprite(11, 25, frameCounter, barX + bonusB * 100 / 100, 17, 0, -1);
    }

    /**
     * Startup in three frames: saved data and strings, then menu sheets, then resources and the
     * menu table before opening gameState 1.
     */
    static void runLoadStep() {
        try {
            if (loadStep == 0) {
                drawFrame(0, -1, 0, 0, 240, 320);
                loadSaveData(false);
                loadSaveData(true);
                loadStrings();
            } else if (loadStep == 1) {
                // Exceptions skip the increment below, so a failed step is retried on the next
                // frame.
                ResourceLoader.loadChunks(3);
                firstRun = false;
                sprites = new SpriteSheet[28];
                sprites[12] = new SpriteSheet(readChunk(openResource(strings[18]), 0), 0);
                sprites[12].loadImages(strings[18], 4);
                sprites[22] = new SpriteSheet(readChunk(openResource(strings[28]), 0), 0);
                sprites[22].createImageRange(0, 0, -1, -1, true);
                sprites[24] = new SpriteSheet(readChunk(openResource(strings[30]), 0), 0);
                sprites[24].loadImages(strings[30], 2);
            } else {
                loadResources();
                loadLevelData();
                // loadStep is reset to 0 and the increment below leaves it at 1.
                gameState = 1;
                loadStep = 0;
            }
            ++loadStep;
        } catch (Exception e) {
        }
    }

    /**
     * Sets the sound option from GloftGLMH.ready and moves to state 29, which opens the main menu.
     */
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

    /**
     * Random tip string from 225..232, skipping 226, 230 and except; it loops until a value
     * passes.
     */
    static int pickRandomExcept(int except) {
        int tries = 0;
        int value = Sprite.randomRange(225, 232);
        while (value == 226 || value == 230 || value == except) {
            value = Sprite.randomRange(225, 232);
        }
        return value;
    }

    /**
     * Loading screen text for ordinary matches: the settings for mode 32, random tips for modes up
     * to 4, and string 184 for training.
     */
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

    /**
     * Builds a match one step per frame with a progress bar, then waits at step 19 for the action
     * key.
     */
    static void runLoadSequence() {
        int i;
        byte[] data;
        int cell;
        DataInputStream dataInputStream;
        if (loadStep == 0) {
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
        if (loadStep < 16) {
            drawStringIndex(141);
            drawFrame(-1, 16777215, 11, 299, 218, 5);
            // The bar grows 14 pixels per step, so the 15 loading steps fill 210 of its 218
            // pixels.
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
            // Buffer height is recomputed from mapTiles before the image is created, so the buffer
            // and drawTileRange agree.
            bufferHeight = (mapTiles + 1) * 16;
            bufferImage = Image.createImage(256, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        } else if (loadStep == 2) {
            try {
                collectGarbage();
                // Pair levelIndex * 2 of resourceTable gives the path and size of the first tile
                // image.
                dataInputStream = openResource(strings[resourceTable[levelIndex * 2 * 2]]);
                data = new byte[resourceTable[levelIndex * 2 * 2 + 1]];
                dataInputStream.readFully(data, 0, data.length);
                closeStream(dataInputStream);
                dataInputStream = null;
                backgroundImage = loadSpriteFrame(data, cursorY2);
                data = null;
                // Columns of tiles per row in the image, so drawTileRange can turn a tile id into
                // image coordinates.
                mapColumns = backgroundImage.getWidth() / 16;
            } catch (Exception e) {
            }
        } else if (loadStep == 3) {
            try {
                collectGarbage();
                dataInputStream = openResource(strings[resourceTable[(levelIndex * 2 + 1) * 2]]);
                data = new byte[resourceTable[(levelIndex * 2 + 1) * 2 + 1]];
                dataInputStream.readFully(data, 0, data.length);
                closeStream(dataInputStream);
                dataInputStream = null;
                logoImage = loadSpriteFrame(data, cursorY2);
                data = null;
                tileColumns = logoImage.getWidth() / 16;
                // Forces refreshViewport to redraw the whole buffer on the first frame.
                prevTileX = -1;
                tileLeft = -1;
                prevTileY = -1;
                tileTop = -1;
            } catch (Exception e) {
            }
        } else if (loadStep == 4) {
            collectGarbage();
            actors = new Sprite[9];
            actors[0] = new Sprite(14, 0);
            dataInputStream = openResource(strings[40 + levelIndex]);
            data = readChunk(dataInputStream, 0);
            i = 0;
            mapWidth2 = readUnsignedShortBE(data, i);
            i += 2;
            mapHeight = readUnsignedShortBE(data, i);
            i += 2;
            // Two bytes per tile follow the two 16-bit size fields.
            mapData = new byte[mapWidth2 * mapHeight * 2];
            System.arraycopy(data, i, mapData, 0, mapData.length);
        } else if (loadStep == 5) {
            collectGarbage();
            // The player sheet's chunks lie past the reach of the 16-bit offsets, so the flag is
            // set around each read.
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
            choice = Sprite.randomRange(-1, 1);
            sprites[0] = new SpriteSheet(readChunk(openResource(strings[6]), 0), 1);
            if (choice == -1) {
                sprites[0].createImageRange(0, 0, 7, -1, false);
            } else {
                sprites[0].createImageRange(0, 8, 15, -1, false);
                sprites[0].applyRemap(1, readChunk(openResource(strings[6]), choice + 1), true);
            }
            sprites[0].createImageRange(0, 16, -1, -1, true);
            // Copies the last four frames of sheet 1 into its other colour sets.
            sprites[1].copyImages(0, sprites[1].frameCount - 4, sprites[1].frameCount - 1, 0);
            sprites[1].createImageRange(1, 0, -2, 0, false);
            sprites[1].createImageRange(2, 0, -2, 0, false);
            sprites[1].createImageRange(3, 0, -2, 0, false);
        } else if (loadStep == 8) {
            collectGarbage();
            setButtonColors(choiceB, true);
        } else if (loadStep == 9) {
            collectGarbage();
            drawRow(choiceB, true);
        } else if (loadStep == 10) {
            collectGarbage();
            setButtonColors(choiceA, false);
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
            if (GloftGLMH.languageIndex == 0) {
                string = "/STFO/victory_PT.bin";
            }
            sprites[14] = new SpriteSheet(readChunk(openResource(string), 0), 0);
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
            // Team 0 uses the player's chosen flag saveData[74]; other teams use flag id - 1. Only
            // the two needed flags are built.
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
                    enemies[0].setAnimation(1, enemies[0].direction);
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
            // Training uses music chunks 2 and lets a running track continue; matches use chunks
            // 4.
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
            // Step 16 counts itself, then steps 17 and 18 each count one frame, so the screen
            // settles at 19.
            ++loadStep;
        } else if (loadStep < 19) {
            ++loadStep;
            clearKeyState();
        }
        collectGarbage();
        if (loadStep < 16) {
            ++loadStep;
        } else {
            if (frameCounter % 6 < 3) {
                drawWrappedText(strings[161], 120, 289, 16);
            }
            // Only at step 19 does the action key start play: gameState 10 for training, 5
            // otherwise.
            if (loadStep == 19 && isKeyHeld(8208)) {
                if (difficulty == 16) {
                    gameState = 10;
                } else {
                    gameState = 5;
                }
            }
        }
    }

    /**
     * Per-unit summary (gameState 22): team header with flag, unit name, portrait, then one or
     * four counters; confirm moves on by mode.
     */
    static void drawSummary() {
        titleY = 176;
        drawFrame(false);
        drawText = false;
        if (slotIndex < 4) {
            drawWrappedText(choiceB == 0 ? playerName2 : strings[237 + choiceB - 1], 110, 79, 8192);
            drawText = true;
            // The first call measures with drawing off, setting fontHeight; the second draws the
            // name right of the flag so both are centred. A 60-pixel name puts the flag at 79 and
            // the text at 101.
            drawWrappedText(choiceB == 0 ? playerName2 : strings[237 + choiceB - 1], 120 - (fontHeight + 4 + 18) / 2 + 4 + 18, 79, 8192);
            drawFrame(0, -1, 120 - (fontHeight + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[25].drawCell(graphics, choiceB == 0 ? (int) saveData[74] : choiceB - 1, 120 - (fontHeight + 4 + 18) / 2, 75, 0, 0, -1);
        } else {
            drawWrappedText(choiceA == 0 ? playerName2 : strings[237 + choiceA - 1], 110, 79, 8192);
            drawText = true;
            drawWrappedText(choiceA == 0 ? playerName2 : strings[237 + choiceA - 1], 120 - (fontHeight + 4 + 18) / 2 + 4 + 18, 79, 8192);
            drawFrame(0, -1, 120 - (fontHeight + 4 + 18) / 2 + 2, 77, 18, 14);
            sprites[25].drawCell(graphics, choiceA == 0 ? (int) saveData[74] : choiceA - 1, 120 - (fontHeight + 4 + 18) / 2, 75, 0, 0, -1);
        }
        drawWrappedText(textIndex < 4 ? memberNames[textIndex] : strings[textIndex], 120, 97, 16);
        drawSprite(13, 2, seed, 120, 119, 0, -1);
        // The fourth row of each team shows one counter under a different label.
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
            // Reaching saveData[64] of 1, 6 or 11 shows the unlock panel first.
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
        // The portrait animation stops on its last cell.
        if (seed < sprites[13].getCellIndex(2) - 1) {
            ++seed;
        }
        drawSoftLabels(true, 74, -1);
    }

    /**
     * Unlock notice (gameState 32): loads sheet 26 on its first frame, then shows the message and
     * the newly unlocked background.
     */
    static void drawFinalPanel() {
        int step = saveData[64] == 1 ? 2 : (saveData[64] == 6 ? 2 : 1);
        int row = 0;
        if (saveData[64] == 1) {
            row = 1;
        } else if (saveData[64] == 6) {
            row = 0;
        } else {
            row = 1;
        }
        // Heading by mode: 81 for mode 32, 82 for mode 1, 83 otherwise.
        titleY = difficulty == 32 ? 81 : (difficulty == 1 ? 82 : 83);
        drawFrame(false);
        if (sprites[26] == null) {
            drawStringIndex(141);
            sprites[26] = new SpriteSheet(readChunk(openResource(strings[32]), 0), 0);
            sprites[26].createImageRange(0, 0, -1, -1, false);
            sprites[26].createImageRange(1, 0, 0, -1, false);
            sprites[26].createImageRange(2, 0, 0, -1, false);
            sprites[26].createImageRange(3, 1, 1, -1, false);
            sprites[26].createImageRange(4, 1, 1, -1, false);
            clearKeyState();
            phase2 = 1;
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
                releaseSprite(26);
                clearKeyState();
            }
            drawSoftLabels(true, 74, -1);
        }
    }

  // Menu screens: match statistics, team selection, stat point allocation,
  // appearance editor and teammate selection.

	static void drawMatchStats()
	{
		// Match statistics (gameState 9): nine rows of paired values, with the larger of each pair
		// highlighted; confirm opens the summary.
		titleY = 166;
		drawFrame(false);
		drawWrappedText(strings[329], 10, 65, 8192);
		drawWrappedText(strings[178], 230, 65, 8224);
		int unusedValue = 0;
		// The last away value is the remainder of the last home value to 100
		cellFlags[17] = (short) (100 - cellFlags[8]);
		for (int row = 0; row < 9; row++)
		{
			drawWrappedText(strings[167 + row], 120, 80 + row * 22, 8208);
			int homeHighlight = 0;
			if (cellFlags[0 + row] > cellFlags[9 + row])
			{
				homeHighlight = 1;
			}
			drawWrappedText(new StringBuffer().append("").append(cellFlags[0 + row]).toString(), 10, 80 + row * 22, 8192 + homeHighlight);
			int awayHighlight = 0;
			if (cellFlags[9 + row] > cellFlags[0 + row])
			{
				awayHighlight = 1;
			}
			drawWrappedText(new StringBuffer().append("").append(cellFlags[9 + row]).toString(), 230, 80 + row * 22, 8224 + awayHighlight);
		}
		if (isKeyHeld(2105360))
		{
			gameState = 22;
			seed = 0L;
			phase2 = 1;
		}
		drawSoftLabels(true, 74, -1);
	}

	/**
	 * Team picker (gameState 17): an 8-column flag grid with rating bars, picking first choiceB
	 * then choiceA; the ids shift by one on leaving.
	 */
	static void updateTeamSelect()
	{
		if (teamRatings == null)
		{
			byte[] data = readChunk(openResource(strings[44]), 73);
			teamRatings = new byte[412];
			System.arraycopy(data, 0, teamRatings, 0, teamRatings.length);
		}
		int cursor = counter == 0 ? choiceB : choiceA;
		// With a custom team saved the grid has 51 entries, id 50 being the custom team.
		int teamLimit = saveData[17] == 0 ? 50 : 51;
		titleY = 82;
		drawFrame(false);
		drawFrame(0, -1, 22, 64, 120, 36);
		if (counter == 1)
		{
			drawFrame(0, -1, 106, 120, 120, 36);
		}
		if (counter == 0)
		{
			drawFrame(16502133, -1, 17, 59, 120, 36);
		}
		else
		{
			drawFrame(6048337, -1, 17, 59, 120, 36);
			drawFrame(16502133, -1, 101, 115, 120, 36);
		}
		for (int stat = 0; stat < 4; stat++)
		{
			drawFrame(0, -1, 95, 63 + stat * 8, 30, 4);
			// Bar width equals the rating, up to 30 pixels.
			drawFrame(16748544, -1, 95, 63 + stat * 8, readUnsignedShortBE(teamRatings, 4 + choiceB * 8 + 2 * stat) * 30 / 30, 4);
			if (counter == 1)
			{
				drawFrame(0, -1, 114, 119 + stat * 8, 30, 4);
				drawFrame(16748544, -1, 114, 119 + stat * 8, readUnsignedShortBE(teamRatings, 4 + choiceA * 8 + 2 * stat) * 30 / 30, 4);
			}
		}
		drawWrappedText("A", 134, 61, 8224);
		drawWrappedText("D", 134, 69, 8224);
		drawWrappedText("S", 134, 77, 8224);
		drawWrappedText("C", 134, 85, 8224);
		if (counter == 1)
		{
			drawWrappedText("A", 105, 117, 8192);
			drawWrappedText("D", 105, 125, 8192);
			drawWrappedText("S", 105, 133, 8192);
			drawWrappedText("C", 105, 141, 8192);
		}
		// Team 50 is the custom team, which shows the flag stored in the save data
		int homeFlag = choiceB == 50 ? (int) saveData[74] : choiceB;
		drawFrame(0, -1, 24, 65, 18, 14);
		sprites[25].drawCell(graphics, homeFlag, 22, 63, 0, 0, -1);
		drawWrappedText(choiceB == 50 ? playerName2 : strings[237 + homeFlag], 20, 84, 8192);
		if (counter == 1)
		{
			drawWrappedText(strings[179], 110, 100, 16);
			int awayFlag = choiceA == 50 ? (int) saveData[74] : choiceA;
			drawFrame(0, -1, 199, 121, 18, 14);
			sprites[25].drawCell(graphics, awayFlag, 197, 119, 0, 0, -1);
			drawWrappedText(choiceA == 50 ? playerName2 : strings[237 + awayFlag], 219, 140, 8224);
		}
		drawFrame(5183488, -1, 0, 160, 240, 100);
		sprites[25].drawFrame(graphics, teamPage, 120, 164, 0, 0, 0, 0, -1);
		sprites[13].drawFrame(graphics, 3, 222, 165, 0, 0, 0, 0, -1);
		sprites[13].drawFrame(graphics, 4, 222, 245, 0, 0, 0, 0, -1);
		if (saveData[17] != 0 && teamPage == 1)
		{
			sprites[25].drawCell(graphics, saveData[74], 77, 184, 0, 0, -1);
		}
		if (cursor >= 40)
		{
			drawWrappedText(strings[103], 3, 146, 0);
			// Grid cells are 23 by 19 pixels from (30, 164); id 45 on page 1 is at x 30 + 5 * 23 =
			// 145, y 164.
			drawFrame(-1, frameCounter % 10L < 5L ? 65280 : 16777215, 30 + (cursor - 40) % 8 * 23, 164 + (cursor - 40) / 8 * 19, 19, 14);
		}
		else
		{
			drawWrappedText(strings[192], 3, 146, 0);
			drawFrame(-1, frameCounter % 10L < 5L ? 65280 : 16777215, 30 + cursor % 8 * 23, 164 + cursor / 8 * 19, 19, 14);
		}
		if (!isKeyHeld(2097152) && !isKeyHeld(8208))
		{
			// -7 during the second pick goes back to the first; during the first it leaves the
			// screen.
			if (isKeyHeld(1048576))
			{
				if (counter == 1)
				{
					counter = 0;
					teamPage = choiceB >= 40 ? 1 : 0;
				}
				else
				{
					setScreen(24, 0, true);
					releaseSprite(26);
					teamRatings = null;
				}
				return;
			}
			if (isKeyHeld(1025))
			{
				int previous = cursor;
				// Up from the top row jumps to the last row of page 1: id 1 without a custom team
				// becomes 49.
				if (cursor >= 8)
				{
					cursor -= 8;
					if (cursor < 40 && previous >= 40)
					{
						teamPage--;
					}
				}
				else
				{
					if (saveData[17] != 0)
					{
						cursor = cursor > 2 ? 50 : 48 + cursor;
					}
					else
					{
						cursor = cursor > 1 ? 49 : 48 + cursor;
					}
					teamPage = 1;
				}
			}
			if (isKeyHeld(65538))
			{
				int previous = cursor;
				// Down from rows above 48 moves 8 ids, clamped to the last id; from 48 or more it
				// returns to the top row.
				if (cursor < 48)
				{
					if (cursor < 48)
					{
						cursor += 8;
					}
					if (cursor >= teamLimit)
					{
						cursor = teamLimit - 1;
					}
					if (cursor >= 40 && previous < 40)
					{
						teamPage++;
					}
				}
				else
				{
					cursor -= 48;
					teamPage = 0;
				}
			}
			if (isKeyHeld(4100))
			{
				// Left from column 0 wraps to the end of the row; from 48 to the last id.
				if (cursor % 8 == 0)
				{
					if (cursor == 48)
					{
						cursor = teamLimit - 1;
					}
					else
					{
						cursor = cursor + 8 - 1;
					}
				}
				else
				{
					cursor--;
				}
			}
			if (isKeyHeld(16392))
			{
				// Right from column 7 wraps to the row start; from the last id to 48.
				if (cursor % 8 == 7)
				{
					cursor = cursor + 1 - 8;
				}
				else if (cursor == teamLimit - 1)
				{
					cursor = 48;
				}
				else
				{
					cursor++;
				}
			}
			if (counter == 0)
			{
				choiceB = cursor;
			}
			else
			{
				choiceA = cursor;
			}
			drawSoftLabels(true, 74, 75);
			return;
		}
		// Both confirm keys: the first pick proposes the next id for the second; the second pick
		// shifts ids by one so 50 becomes 0, matching strings[237 + id - 1].
		if (counter == 0)
		{
			counter = 1;
			choiceA = choiceB >= teamLimit - 1 ? 0 : choiceB + 1;
			teamPage = choiceA >= 40 ? 1 : 0;
		}
		else
		{
			choiceB = choiceB == 50 ? 0 : choiceB + 1;
			choiceA = choiceA == 50 ? 0 : choiceA + 1;
			gameState = 14;
			teamRatings = null;
		}
		drawSoftLabels(true, 74, 75);
	}

	/**
	 * Stat allocation (gameState 13): four stat rows between saved minimums and 100, an
	 * auto-distribute row and, outside creation, a member switcher row.
	 */
	static void updateStatAllocation()
	{
		drawFrame(false);
		int listTop = 115;
		// The member switcher row 5 exists only once the progression has started.
		int itemCount = saveData[20] == 0 ? 5 : 6;
		int lastMember = 3;
		// Free points are stored big-endian in bytes 11..12 of the working record.
		int freePoints = readUnsignedShortBE(checksumBlocks[selectedTeam], 11);
		drawFrame(0, -1, 0, 189, 240, 16);
		if (comboCount == 4)
		{
			drawSprite(22, 0, frameCounter, 3, 191, 0, -1);
		}
		drawWrappedText(strings[120], 230, 191, 32 + (comboCount == 4 ? frameCounter % 6L < 3L ? 0 : 1 : 0));
		if (comboCount == 5)
		{
			drawFrame(0, -1, 0, 73, 240, 17);
			sprites[13].drawFrame(graphics, 1, 40, 73, 0, 0, 0, 0, -1);
			sprites[13].drawFrame(graphics, 2, 200, 73, 0, 0, 0, 0, -1);
		}
		drawWrappedText(memberNames[selectedTeam], 120, 75, 16);
		drawFrame(0, -1, 0, listTop - 8, 240, 68);
		drawSoftLabels(true, 74, 75);
		drawWrappedText(new StringBuffer().append(strings[121]).append(" ").append(freePoints).toString(), 120, 237, 16);
		if (saveData[20] == 0)
		{
			if (selectedTeam == 0)
			{
				drawMessage(new StringBuffer().append(strings[236]).append(" 3/3").toString());
			}
			else
			{
				drawMessage(new StringBuffer().append(strings[208]).append("-").append(selectedTeam).append("   3/3").toString());
			}
		}
		else
		{
			drawMessage(strings[123]);
		}
		for (int row = 0; row < 4; row++)
		{
			if (comboCount == row)
			{
				drawFrame(10062471, -1, 0, listTop + row * 15 - 1 - 2, 240, 14);
				drawSprite(22, 0, frameCounter, 3, listTop + row * 15 - 2, 0, -1);
			}
			drawWrappedText(strings[STAT_LABEL_IDS[selectedTeam][row]], 110, listTop + row * 15 + 0, 8224);
			drawWrappedText(new StringBuffer().append("").append(checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][row]]).append("%").toString(), 203,
					listTop + row * 15 + 0, 8224);
			// Bar: background, current value, then the minimum stored in the save data
			drawFrame(6776679, -1, 125, listTop + row * 15 + 1, 50, 5);
			drawFrame(13303627, -1, 125, listTop + row * 15 + 1, checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][row]] * 50 / 100, 5);
			drawFrame(3003136, -1, 125, listTop + row * 15 + 1, saveData[82 + selectedTeam * 13 + STAT_SLOTS[selectedTeam][row]] * 50 / 100, 5);
		}
		if (comboCount < 5)
		{
			drawFrame(0, -1, 0, 253, 240, 15);
			drawWrappedText(strings[comboCount == 4 ? 216 : 210 + STAT_LABEL_IDS[selectedTeam][comboCount] - 114], 257, 260, -16768768);
		}
		if (isKeyHeld(8208) && comboCount == 4)
		{
			// Auto-distribute spends every free point.
			distributeStatPoints();
		}
		else if (isKeyHeld(2097152))
		{
			// During creation the -6 key saves the member and moves on: member 0 to the squad
			// menu, 1 and 2 to the next member's name, 3 to the final confirmation.
			if (saveData[20] == 0)
			{
				if (selectedTeam == 0)
				{
					// Member 0's five stat bytes are kept so the squad menu's back key can restore
					// them.
					backupStats(0);
					savedMemberStats = new byte[5];
					savedMemberStats[0] = checksumBlocks[0][3];
					savedMemberStats[1] = checksumBlocks[0][5];
					savedMemberStats[2] = checksumBlocks[0][6];
					savedMemberStats[3] = checksumBlocks[0][7];
					savedMemberStats[4] = checksumBlocks[0][12];
					loadSaveData(true);
					setScreen(81, 0, false);
				}
				else if (selectedTeam < lastMember)
				{
					backupStats(selectedTeam);
					loadSaveData(true);
					selectedTeam++;
					setScreen(60, 0, false);
				}
				else if (selectedTeam == lastMember)
				{
					backupStats(lastMember);
					releaseSprite(6);
					releaseSprite(7);
					releaseSprite(8);
					releaseSprite(9);
					setScreen(79, 0, false);
					saveData[17] = 1;
					loadSaveData(true);
				}
				else
				{
					selectedTeam++;
					setScreen(61, 0, false);
				}
			}
			else if (changed)
			{
				setScreen(94, 0, false);
			}
			else
			{
				setScreen(76, 0, false);
			}
		}
		else if (isKeyHeld(1048576))
		{
			if (saveData[20] == 0)
			{
				backupStats(-1);
				setScreen(61, 0, false);
			}
			else
			{
				setScreen(76, 0, false);
			}
		}
		else if (isKeyHeld(1025))
		{
			comboCount = (comboCount + itemCount - 1) % itemCount;
		}
		else if (isKeyHeld(65538))
		{
			comboCount = (comboCount + 1) % itemCount;
		}
		else if ((isKeyPressed(4100) && fadeStep > 6 && fadeStep % 2 == 0 || isKeyHeld(4100)) && comboCount < 4)
		{
			// A stat never drops below the minimum stored in the save data
			if (checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][comboCount]] > saveData[82 + selectedTeam * 13 + STAT_SLOTS[selectedTeam][comboCount]])
			{
				checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][comboCount]]--;
				freePoints++;
				writeShortBE(checksumBlocks[selectedTeam], 11, freePoints);
				changed = true;
			}
		}
		else if ((isKeyPressed(16392) && fadeStep > 6 && fadeStep % 2 == 0 || isKeyHeld(16392)) && comboCount < 4 && freePoints > 0)
		{
			// Right raises a stat up to 100 while free points remain.
			if (checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][comboCount]] < 100)
			{
				checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][comboCount]] = (byte) (checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][comboCount]] + 1);
				freePoints--;
				writeShortBE(checksumBlocks[selectedTeam], 11, freePoints);
				changed = true;
			}
		}
		else if (comboCount == 5)
		{
			if (isKeyHeld(4100))
			{
				selectedTeam = (selectedTeam + 4 - 1) % 4;
				refreshMemberView();
			}
			else if (isKeyHeld(16392))
			{
				selectedTeam = (selectedTeam + 1) % 4;
				refreshMemberView();
			}
		}
	}

	static void refreshMemberView()
	{
	}

	/**
	 * Confirmation of changed stats (gameState 28): confirm writes all four members back and
	 * saves, -7 returns to editing.
	 */
	static void updateStatConfirm()
	{
		drawFrame(false);
		drawStringIndex(132);
		drawSoftLabels(false, -1, -1);
		if (isKeyHeld(2105360))
		{
			backupStats(3);
			loadSaveData(true);
			setScreen(76, 0, false);
		}
		else if (isKeyHeld(1048576))
		{
			setScreen(67, 0, false);
			selectedTeam = 0;
			comboCount = 5;
		}
	}

	/**
	 * Random head style 76, head colour 77, body style 79 and body colour 80, saved and applied.
	 */
	static void randomizeAppearance()
	{
		saveData[76] = (byte) Sprite.randomRange(0, 3);
		saveData[77] = (byte) Sprite.randomRange(0, 6);
		saveData[79] = (byte) Sprite.randomRange(0, 2);
		saveData[80] = (byte) Sprite.randomRange(0, 6);
		loadSaveData(true);
		applyHeadStyle();
		applyBodyStyle();
	}

	/**
	 * Player appearance (gameState 12): region, flag, head and body looks with a random option; -6
	 * continues to member names.
	 */
	static void updateAppearanceEditor()
	{
		drawFrame(false);
		if (sprites[6] == null)
		{
			loadAppearanceSprites();
			applyHeadStyle();
			applyBodyStyle();
			return;
		}
		// Item count comes from field 5 of the screen's menu row.
		int itemCount = getLevelByte(currentScreen, 5);
		drawMessage(new StringBuffer().append(strings[207]).append(" 2/2").toString());
		int leftArrowX;
		int rightArrowX;
		int arrowY;
		if (currentSelection <= 1)
		{
			leftArrowX = 149;
			rightArrowX = 181;
			arrowY = currentSelection == 0 ? 86 : 116;
		}
		else
		{
			leftArrowX = 115;
			rightArrowX = 209;
			arrowY = 198;
		}
		drawFrame(0, -1, 155, 90, 18, 14);
		drawFrame(0, -1, 155, 120, 18, 14);
		sprites[25].drawCell(graphics, saveData[73] + 40, 153, 88, 0, 0, -1);
		sprites[25].drawCell(graphics, saveData[74], 153, 118, 0, 0, -1);
		drawFrame(0, -1, 0, 255, 240, 14);
		drawLevelList(0);
		if (currentSelection < 6)
		{
			sprites[13].drawFrame(graphics, 1, leftArrowX, arrowY, 0, 0, 0, 0, -1);
			sprites[13].drawFrame(graphics, 2, rightArrowX, arrowY, 0, 0, 0, 0, -1);
		}
		drawFrame(0, -1, 113, 169, 94, 75);
		sprites[13].drawFrame(graphics, 5, 160, 227, 0, 0, 0, 0, -1);
		drawSprite(6, 0, frameCounter, 160, 227, 0, -1);
		if (isKeyHeld(2097152))
		{
			// Colour 78 is always head colour 77 + 2 modulo 6.
			saveData[78] = (byte) ((saveData[77] + 2) % 6);
			setScreen(60, 0, false);
		}
		else if (isKeyHeld(1048576))
		{
			setScreen(51, 0, false);
			releaseSprite(6);
			releaseSprite(7);
			releaseSprite(8);
			releaseSprite(9);
		}
		else if (isKeyHeld(8208) && currentSelection == 6)
		{
			randomizeAppearance();
		}
		else if (isKeyHeld(20492))
		{
			int step = isKeyHeld(16392) ? 1 : -1;
			if (currentSelection == 0)
			{
				saveData[73] = (byte) ((saveData[73] + 10 + step) % 10);
			}
			else if (currentSelection == 1)
			{
				// Flags stay within 52..59: 59 plus 1 wraps to 52.
				saveData[74] = (byte) (52 + (saveData[74] - 52 + 8 + step) % 8);
			}
			else if (currentSelection == 2)
			{
				saveData[76] = (byte) ((saveData[76] + 3 + step) % 3);
				applyHeadStyle();
			}
			else if (currentSelection == 3)
			{
				saveData[77] = (byte) ((saveData[77] + 6 + step) % 6);
				applyHeadStyle();
				saveData[78] = (byte) ((saveData[77] + 2) % 6);
			}
			else if (currentSelection == 4)
			{
				saveData[79] = (byte) ((saveData[79] + 2 + step) % 2);
				applyBodyStyle();
			}
			else if (currentSelection == 5)
			{
				saveData[80] = (byte) ((saveData[80] + 6 + step) % 6);
				applyBodyStyle();
			}
		}
		else if (isKeyHeld(1025))
		{
			currentSelection = (currentSelection + itemCount - 1) % itemCount;
		}
		else if (isKeyHeld(65538))
		{
			currentSelection = (currentSelection + itemCount + 1) % itemCount;
		}
	}

	/**
	 * Head style 0 builds frames 0..4 of sheet 6 directly; other styles build sheet 6 + style,
	 * copy its frames into 0..4 and drop its pixel data.
	 */
	static void applyHeadStyle()
	{
		if (saveData[76] == 0)
		{
			sprites[6].createImages(0, saveData[77], 0, 4, -1, false);
		}
		else
		{
			// Other styles come from a separate sheet whose frames replace frames 0..4
			int sheetIndex = 6 + saveData[76];
			sprites[sheetIndex].createImages(0, saveData[77], 0, -1, -1, false);
			sprites[6].copyImages(sheetIndex, 0, 4, 0);
			sprites[sheetIndex].pixelData = null;
		}
	}

	/**
	 * Body style 0 builds frames 5..17 of sheet 6; style 1 or more builds sheet 9 + style - 1 and
	 * copies it in.
	 */
	static void applyBodyStyle()
	{
		if (saveData[79] == 0)
		{
			sprites[6].createImages(0, saveData[80], 5, 17, -1, false);
		}
		else
		{
			int sheetIndex = 9 + saveData[79] - 1;
			sprites[sheetIndex].createImages(0, saveData[80], 0, -1, -1, false);
			sprites[6].copyImages(sheetIndex, 5, 17, 0);
			sprites[sheetIndex].pixelData = null;
		}
	}

	/**
	 * Sheet 6 builds its own images from frame 18 on; sheets 7, 8 and 9 are only loaded, to be
	 * built on demand by the style routines.
	 */
	static void loadAppearanceSprites()
	{
		drawStringIndex(141);
		sprites[6] = new SpriteSheet(readChunk(openResource(strings[12]), 0), 0);
		sprites[6].paletteRows = 1;
		sprites[6].createImageRange(0, 18, -1, -1, false);
		sprites[7] = new SpriteSheet(readChunk(openResource(strings[13]), 0), 0);
		sprites[8] = new SpriteSheet(readChunk(openResource(strings[14]), 0), 0);
		sprites[7].paletteRows = 1;
		sprites[8].paletteRows = 1;
		sprites[9] = new SpriteSheet(readChunk(openResource(strings[15]), 0), 0);
		sprites[9].paletteRows = 1;
	}

	/**
	 * Squad menu (gameState 23): item 1 edits the teammates by name, other items load ten preset
	 * members and open the teammate picker.
	 */
	static void updateSquadMenu()
	{
		drawFrame(false);
		int itemCount = getLevelByte(currentScreen, 5);
		drawSoftLabels(false, -1, -1);
		drawLevelList(0);
		if (isKeyHeld(2105360))
		{
			if (currentSelection == 1)
			{
				selectedTeam = 1;
				setScreen(60, 0, false);
			}
			else
			{
				checksumBlocks = new byte[10][13];
				byte[] data = readChunk(openResource(strings[44]), 0);
				int offset = 34;
				// Each preset row is read after a 2-byte skip: members 2..4 carry ten values, the
				// others eight. The first read is at offset 38.
				for (int member = 0; member < 10; member++)
				{
					offset += 2;
					for (int stat = 0; stat < 10; stat++)
					{
						if (member >= 2 && member <= 4 || stat < 8)
						{
							offset += 2;
							checksumBlocks[member][stat] = (byte) readShortBE(data, offset);
						}
					}
				}
				Object unusedRef = null;
				setScreen(84, 0, false);
			}
		}
		else if (isKeyHeld(1048576))
		{
			// Back restores member 0's snapshot and resets its saved minimums 85, 87, 88, 89 to 35
			// and byte 94 to 10.
			setScreen(67, 0, false);
			backupStats(-1);
			checksumBlocks[0][3] = savedMemberStats[0];
			checksumBlocks[0][5] = savedMemberStats[1];
			checksumBlocks[0][6] = savedMemberStats[2];
			checksumBlocks[0][7] = savedMemberStats[3];
			checksumBlocks[0][12] = savedMemberStats[4];
			saveData[85] = 35;
			saveData[87] = 35;
			saveData[88] = 35;
			saveData[89] = 35;
			saveData[94] = 10;
			selectedTeam = 0;
		}
		else if (isKeyHeld(1025))
		{
			currentSelection = (currentSelection + itemCount - 1) % itemCount;
		}
		else if (isKeyHeld(65538))
		{
			currentSelection = (currentSelection + itemCount + 1) % itemCount;
		}
	}

	/**
	 * Teammate picker (gameState 24): rows for members 1, 2 and 3 choose a preset row that is
	 * copied into that member's save record.
	 */
	static void updateTeammateSelect()
	{
		drawFrame(false);
		drawFrame(0, -1, 0, 57, 240, 76);
		sprites[13].drawFrame(graphics, 5, 55, 115, 0, 0, 0, 0, -1);
		drawSprite(6, 0, frameCounter, 55, 115, 0, -1);
		for (int row = 0; row < 4; row++)
		{
			drawWrappedText(strings[STAT_LABEL_IDS[selectedTeam][row]], 167, 75 + row * 10, 8224);
			drawFrame(6776679, -1, 172, 75 + row * 10 + 1, 50, 5);
			drawFrame(3003136, -1, 172, 75 + row * 10 + 1, saveData[82 + selectedTeam * 13 + STAT_SLOTS[selectedTeam][row]] * 50 / 100, 5);
		}
		drawFrame(0, -1, 0, 167, 240, 133);
		drawWrappedText(strings[208], 120, 173, 16);
		drawWrappedText(strings[329 + saveData[105]], 120, 188, 17);
		drawWrappedText(strings[329 + saveData[118]], 120, 208, 17);
		drawWrappedText(strings[209], 120, 230, 16);
		drawWrappedText(strings[329 + saveData[131]], 120, 247, 17);
		int arrowY = selectedTeam == 1 ? 188 : selectedTeam == 2 ? 208 : 247;
		sprites[13].drawFrame(graphics, 1, 73, arrowY - 2, 0, 0, 0, 0, -1);
		sprites[13].drawFrame(graphics, 2, 167, arrowY - 2, 0, 0, 0, 0, -1);
		if (isKeyHeld(1048576))
		{
			setScreen(81, 0, false);
		}
		else if (isKeyHeld(2105360))
		{
			// Store the chosen names in the save data
			memberNames[1] = strings[329 + saveData[105]];
			for (int pos = 0; pos < memberNames[1].length(); pos++)
			{
				saveData[37 + pos] = (byte) memberNames[1].charAt(pos);
			}
			memberNames[2] = strings[329 + saveData[118]];
			for (int pos = 0; pos < memberNames[2].length(); pos++)
			{
				saveData[46 + pos] = (byte) memberNames[2].charAt(pos);
			}
			memberNames[3] = strings[329 + saveData[131]];
			for (int pos = 0; pos < memberNames[3].length(); pos++)
			{
				saveData[55 + pos] = (byte) memberNames[3].charAt(pos);
			}
			releaseSprite(6);
			releaseSprite(7);
			releaseSprite(8);
			releaseSprite(9);
			setScreen(79, 0, false);
			saveData[17] = 1;
			loadSaveData(true);
		}
		else if (isKeyHeld(1025))
		{
			selectedTeam--;
			if (selectedTeam == 0)
			{
				selectedTeam = 3;
			}
			refreshLevelSprites();
		}
		else if (isKeyHeld(65538))
		{
			selectedTeam++;
			if (selectedTeam == 4)
			{
				selectedTeam = 1;
			}
			refreshLevelSprites();
		}
		else if (isKeyHeld(20492))
		{
			int step = isKeyHeld(16392) ? 1 : -1;
			// Byte 10 of a member's record holds the preset choice, 1..10.
			byte currentChoice = saveData[82 + selectedTeam * 13 + 10];
			int choice;
			if (selectedTeam < 3)
			{
				// Skip the other teammate's choice and choices 3..5
				byte otherChoice = saveData[82 + (selectedTeam == 1 ? 2 : 1) * 13 + 10];
				// Members 1 and 2 skip each other's choice and choices 3..5: from 2 going up with
				// member 2 on 6 the result is 7.
				for (choice = (currentChoice - 1 + step + 10) % 10 + 1; choice == otherChoice || choice >= 3 && choice <= 5; choice = (choice - 1 + step + 10) % 10 + 1) {}
			}
			else
			{
				// Member 3 cycles within 3..5: 5 plus 1 wraps to 3.
				choice = (currentChoice - 3 + step + 3) % 3 + 3;
			}
			for (int stat = 0; stat < 13; stat++)
			{
				// Choice n (1..10) copies all 13 bytes of checksumBlocks row n-1 into this member's
				// save block at 82 + selectedTeam*13.
				saveData[82 + selectedTeam * 13 + stat] = checksumBlocks[choice - 1][stat];
			}
			saveData[82 + selectedTeam * 13 + 10] = (byte) choice;
			// Bit 0 of saveData[81] is set when some member has colour set 0, bit 1 when some has
			// set 1.
			saveData[81] = 0;
			for (int member = 0; member < 4; member++)
			{
				if (saveData[82 + member * 13 + 2] == 0)
				{
					saveData[81] |= 1;
				}
				else if (saveData[82 + member * 13 + 2] == 1)
				{
					saveData[81] |= 2;
				}
			}
			refreshLevelSprites();
		}
		drawSoftLabels(true, 74, 75);
	}

	/**
	 * Random looks for the edited member, then the combined colour-set bits are recomputed.
	 */
	static void randomizeMemberLooks()
	{
		int base = 82 + selectedTeam * 13;
		saveData[base + 0] = (byte) Sprite.randomRange(0, 4);
		saveData[base + 1] = (byte) Sprite.randomRange(0, 5);
		saveData[base + 2] = (byte) Sprite.randomRange(0, 2);
		loadSaveData(true);
		refreshUpgradeIcons();
		refreshLevelSprites();
		saveData[81] = 0;
		for (int member = 0; member < 4; member++)
		{
			if (saveData[82 + member * 13 + 2] == 0)
			{
				saveData[81] |= 1;
			}
			else if (saveData[82 + member * 13 + 2] == 1)
			{
				saveData[81] |= 2;
			}
		}
	}

	/**
	 * Member looks (gameState 19): three look rows and a random row; -6 goes to stats, -7 back to
	 * the name.
	 */
	static void drawTeamScreen()
	{
		drawFrame(false);
		if(sprites[6] == null)
		{
			loadAppearanceSprites();
			refreshLevelSprites();
			return;
		}
		int count = getLevelByte(currentScreen, 5);
		drawWrappedText(memberNames[selectedTeam], 120, 75, 16);
		drawFrame(0, -1, 0, 182, 240, 138);
		if(selectedTeam == 0)
		{
			drawMessage(strings[236] + " 2/3");
		}
		else
		{
			drawMessage(strings[208] + "-" + selectedTeam + "   2/3");
		}
		if(currentSelection <= 2)
		{
			sprites[13].drawFrame(graphics, 1, 72, 132, 0, 0, 0, 0, -1);
			sprites[13].drawFrame(graphics, 2, 170, 132, 0, 0, 0, 0, -1);
		}
		drawFrame(0, -1, 73, 101, 94, 75);
		sprites[13].drawFrame(graphics, 5, 120, 159, 0, 0, 0, 0, -1);
		drawSprite(6, 0, frameCounter, 120, 159, 0, -1);
		drawLevelList(0);

		if(isKeyHeld(2097152))
		{
			setScreen(67, 0, false);
		}
		else if(isKeyHeld(1048576))
		{
			if(selectedTeam == 0)
			{
				setScreen(60, 0, false);
			}
			else
			{
				setScreen(60, 0, false);
			}
		}
		else if(isKeyHeld(8208) && currentSelection == 3)
		{
			randomizeMemberLooks();
		}
		else if(isKeyHeld(20492))
		{
			// cycle the selected look value forward or back
			int step = isKeyHeld(16392) ? 1 : -1;
			int base = 82 + selectedTeam * 13;
			if(currentSelection == 0)
			{
				saveData[base + 0] = (byte) ((saveData[base + 0] + 4 + step) % 4);
				refreshUpgradeIcons();
			}
			else if(currentSelection == 1 && saveData[base + 0] != 0)
			{
				// The second look byte only changes while the first is not 0.
				saveData[base + 1] = (byte) ((saveData[base + 1] + 5 + step) % 5);
				refreshUpgradeIcons();
			}
			else if(currentSelection == 2)
			{
				saveData[base + 2] = (byte) ((saveData[base + 2] + 2 + step) % 2);
				refreshLevelSprites();
				saveData[81] = 0;
				for(int i = 0; i < 4; i++)
				{
					if(saveData[82 + i * 13 + 2] == 0)
					{
						saveData[81] |= 1;
					}
					else if(saveData[82 + i * 13 + 2] == 1)
					{
						saveData[81] |= 2;
					}
				}
			}
		}
		else if(isKeyHeld(1025))
		{
			currentSelection = (currentSelection + count - 1) % count;
		}
		else if(isKeyHeld(65538))
		{
			currentSelection = (currentSelection + count + 1) % count;
		}
	}

	/**
	 * Writes the two entries of colorPairs[index] into palette indices 8 and 9 of sheet idx.
	 */
	static void setButtonColors(int idx, int index)  {
		for (int j=0; j<2; j++) { 
			sprites[idx].palette[8+j] = colorPairs[index][j];
		}
	}
	/**
	 * Builds frame 19 + look byte 0 of sheet 6 with the kit colour pair from look byte 1, then
	 * copies it into frame 19.
	 */
	static void refreshUpgradeIcons()
	{
		int idx  = saveData[82+selectedTeam*13+0];
		int weaponid = saveData[82+selectedTeam*13+1];
		idx += 19;

		setButtonColors(6, weaponid);
		sprites[6].createImageRange(0, idx, idx, -1, false);
		sprites[6].copyImages(6, 19, 19, idx);
	}
	/**
	 * Applies the member's colour set to the base, head and body sheets, then rebuilds their
	 * frames.
	 */
	static void refreshLevelSprites()
	{
		int index = saveData[82+selectedTeam*13+2];

		setPaletteColors(6, 0, index); 
		refreshUpgradeIcons();
		setPaletteColors(6+saveData[76], saveData[77], index); 
		applyHeadStyle();

		setPaletteColors(saveData[79]==0?6:9+saveData[79]-1, saveData[80], index); 
		applyBodyStyle();
	}

	/**
	 * Overwrites the eight entries of palette row index of sheet idx; paletteCols is the row
	 * stride.
	 */
	static void setPaletteColors(int idx, int index, int index2) 
	{
		for (int k=0; k<8; k++) { 
			sprites[idx].palette[index*sprites[idx].paletteCols+k] = colorSets[index2][k];
		}
	}

	/**
	 * Transition curtain: clears the screen while the curtain closes, then draws random-height
	 * stripes inside a band that opens from the centre.
	 */
	static void drawStripes()
	{
		animating = true;
		if(fadeAlpha > 0)
		{
			drawFrame(0, -1, 0, 0, 240, 320);
			fadeAlpha -= 28;
		}
		else
		{
			fadeAlpha = 0;
		}
		// The band is (160 - fadeAlpha) * 2 tall from y fadeAlpha: 160 gives nothing, 132 gives y
		// 132..188, and 0 the full screen.
		setClipRect(graphics, 0, fadeAlpha, 240, (160 - fadeAlpha) * 2);
		int stripeHeight;
		for(int y = 0; y < 320; y += stripeHeight)
		{
			// random walk through the shade table, one step per stripe
			int delta = Sprite.randomRange(-3, 3);
			// A zero step is turned into 1, so the shade changes on every stripe.
			int step = delta == 0 ? 1 : delta;
			shadeIndex += step;
			if(shadeIndex < 0)
			{
				shadeIndex = 0;
			}
			else if(shadeIndex > 14)
			{
				shadeIndex = 14;
			}
			stripeHeight = Sprite.randomRange(3, 12);
			int[] shades;
			if(stripeTimer == 1)
			{
				shades = Palettes.lightPalette;
			}
			else if(stripeTimer == 2)
			{
				shades = Palettes.darkPalette;
			}
			else
			{
				shades = Palettes.gradientPalette;
			}
			graphics.setColor(shades[shadeIndex < 0 ? 0 : shadeIndex]);
			if(y + stripeHeight > 320)
			{
				// The last stripe is cut to end at y 320.
				stripeHeight = 320 - y;
			}
			fillRectAt(0, y, 240, stripeHeight);
		}
	}

	/**
	 * Shows a hint once per mode: modes 32, 1 and 4 keep flags at saveData 8, 11 and 14 plus the
	 * hint number; the first time it saves, pauses and stops the clock.
	 */
	static void unlockHint(int hint)
	{
		if(difficulty != 32 && difficulty != 1 && difficulty != 4 || pendingLevel != -1)
		{
			return;
		}
		int offset = difficulty == 32 ? 8 : difficulty == 1 ? 11 : 14;
		if(saveData[offset + hint] == 0)
		{
			saveData[offset + hint] = 1;
			loadSaveData(true);
			menuLevel = 2;
			pendingLevel = hint;
			actors[1].setAnimation(0, actors[1].direction);
			gameOver2 = false;
		}
	}

	/**
	 * Draws the character; after its intro animation 0 ends it switches to the talking animation
	 * 1, and returns true once talking so callers show text.
	 */
	static boolean drawCharacter(boolean flag)
	{
		if(actors[1].animId==0)
		{
			if(actors[1].animEnded)
			{
				actors[1].setAnimation(1, actors[1].direction);
			}  
			animTick = 0;
			// While the intro plays the bubble pages are reset, so text always starts from its
			// beginning.
			delayA = ((delayB = (delayC = delayD = 0)));
			bubbleDone = false;
		}

		actors[1].posX = baseX + 120 << 8;
		actors[1].posY = baseY + 160 << 8;
		actors[1].paint(graphics, true);

		if(flag)
		{
			sprites[11].drawFrame(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
		} 
		
		return actors[1].animId==1;
	}
	/**
	 * Hint bubble: -7, or the action key after the last page, closes it and restarts the clock
	 * unless a special round runs.
	 */
	static void drawResultScreen()
	{
		menuLevel = 2; 
		drawFrame(0, -1, 0, 0, 240, 44);
		drawFrame(0, -1, 0, 276, 240, 44); 

		if(drawCharacter(true))
		{
			bubbleActive = true;
			drawWrappedText(strings[218+pendingLevel], 76, 281, -1627381504);
			bubbleActive = false;
		}
		drawSoftLabels(true, -1, 80); 

		if(isKeyHeld(1048576) || (isKeyHeld(8208) && bubbleDone)) 
		{ 
			animTick = 0;
			menuLevel = 0;
			pendingLevel = -1;

			if(nextState<0)
			{  
				gameOver2 = true; 
			}

		}  
		else if(isKeyHeld(8208) && !bubbleDone)
		{
			delayA = delayB;
		}
	}
	/**
	 * Result animation for actors[0]: 29 when the first side won (or training result 2), 30 for a
	 * draw, 28 otherwise.
	 */
	static void updateResultIcon()
	{
		if(difficulty==16)
		{
			if(difficulty2==2) 
			{
				actionIndex = 29;
			}
			else
			{
				actionIndex = 28;
			}
		}
		else if(livesA==bestScore2)
		{
			actionIndex = 29;
		} 
		else if(livesA==livesMax)
		{
			actionIndex = 30;
		} 
		else 
		{
			actionIndex = 28;
		}
	}
	/**
	 * Replay screen: letterbox bars with random flicker lines, the controlled unit's name and a
	 * comment bubble chosen from play state.
	 */
	static void drawIntroScreen()  
	{ 
		drawFrame(0, -1, 0, 0, 240, 44);
		drawFrame(0, -1, 0, 276, 240, 44);     
 
		int random = Sprite.randomRange(0, 100);
		int i;
		for(i=2; i<7; i++)
		{
			// Line i is drawn when the random value is divisible by 2 * i, so short lines flicker
			// more often.
			if ((random % (i*2)) == 0)
				{
					drawLineSegment(0, 44+i-1, 240, 44+i-1);
					drawLineSegment(0, 276-i+1, 240, 276-i+1);
				}
		}  
		drawStringIndex(142);
		drawWrappedText(textIndex<4?memberNames[textIndex]:strings[textIndex], 235, 20, 8224); 

		if(drawCharacter(true))
		{
			bubbleActive = true;
			drawWrappedText(strings[bubbleIndex], 76, 281, -1627381504);
			bubbleActive = false; 

			animTick++;
			if((animTick==20)&&!bubbleDone)
			{
				delayA = delayB;
				animTick = 0;
			}
			else if(animTick==20+1)
			{
				animTick = 0;
			}
		}
		else if(Racer.weaponType!=-1&&enemies[Racer.weaponType].mode==21)
		{
			bubbleIndex = 153;
		}
		else
		{  
			bubbleIndex = 143+Sprite.randomRange(0, 5);
			if(choiceB!=5&&choiceB!=48)
			{
				if(choiceA==5||choiceA==48)
				{
					if(Racer.weaponType<4)
					{
						bubbleIndex = 151;
					}
					else if(Racer.weaponType==5)
					{
						bubbleIndex = 150;
					}
				}
			}
			else if(Racer.weaponType>=4)
			{
				bubbleIndex = 152;
			}
			else if(Racer.weaponType==1)
			{
				bubbleIndex = 149;
			}
		}

		drawSoftLabels(true, -1, 80);  
		// The replay steps one ring slot per frame until it reaches the slot before activeView,
		// then ends.
		if(animFrame!=(activeView-1+130)%130)
		{ 
			animFrame = (animFrame+130+1)%130;
		} 
		else
		{
			if(!checkWinner())
			{
				player.drawTile(32, 0);
			}
			busy = false; 
			frameDelay = 80;
		} 
	}
	/**
	 * Plays animation animID of a sheet, taking animID2 modulo its cell count as the frame, so a
	 * frame counter loops it.
	 */
	public static void drawSprite(int index, int animID, long animID2, int x, int y, int offX, int offY)
	{
		if(sprites[index]!=null)
		{
			sprites[index].drawCellAt(graphics, animID, (int)(animID2%sprites[index].getCellIndex(animID)), x, y, 0, 0, 0, offX, offY);
		}
	}
	/**
	 * Scrolls credit blocks upward, measuring each block's height and keeping the last line at y
	 * 160 for 50 frames.
	 */
	static void drawCredits()
	{
		setClipRect(graphics, 0, 60, 240, 220);
		int minY = 40960;
		creditsSpeed -= 640;
		int y = creditsSpeed;

		int height = 0;
		int i, newY;
		for(i=0; i<9; i++)
		{
			// Block 0 is given a fixed height of 3 lines; blocks 1..7 are measured with drawing
			// off.
			if (i == 0){height = 3;}
			else if (i != 8)
			{
				drawText = false;
				height = drawWrappedText(strings[549+i], 120, y >> 8, -268435184);
				drawText = true;
			}

			newY = (height+1)*fontHeights[0]<<8;
			// Blocks are drawn only above the bottom edge (81920 is 320 px in 8.8) and while some
			// of their height is still on screen.
			if(i == 0 && y < 81920 && y+newY > 0)
			{
				drawWrappedText(strings[549], 120, y >> 8, -268435184);
				drawWrappedText(strings[548]+" "+GameController.appVersion, 120, (y >> 8)+(fontHeights[0]<<1), -268435183);
			}
			else if(i != 8 && y < 81920 && y+newY>0)
			{
				drawWrappedText(strings[549+i], 120, y >> 8, -268435184);
			}
			else if(i == 8 && y < 81920)
			{
				// The final line follows 160 pixels after the list and stops at y 160, where it
				// waits 50 frames before loadStep moves to 2.
				y += 40960; 
				if(y < minY) 
				{
					y = minY;
					creditsCount++;
				}

				if(creditsCount < 50)
				{
					drawWrappedText(strings[557], 120, y >> 8, -268435184);
				} 
				else
				{
					loadStep ++; 
				}
				
			}  
			y += newY;
		}  
		setClipRect(graphics, 0, 0, 240, 320);
	}
	/**
	 * Credits screen (gameState 25): starts the scroll on loadStep 0, scrolls on 1 and shows the
	 * last line on 2.
	 */
	static void drawCreditsScreen()
	{
		drawFrame(false);
		if(loadStep==0)
		{
			creditsY = 0;
			creditsSpeed = 81920;
			creditsCount = 0;
			loadStep = 1;
		}
		if(loadStep==1)
		{
			drawCredits();
		}   

		if(loadStep ==2)
		{
			drawWrappedText(strings[557], 120, 160, 16);
		}

		if(isKeyHeld(1048576))
		{
			setScreen(24, 0, true);
		}   
		drawSoftLabels(true,-1,75);
	}
	/**
	 * Help pages (gameState 26): four pages cycled by left and right, with a page counter.
	 */
	static void drawHelpScreen()
	{
		drawFrame(false);   
			drawMessage(strings[559]+" - "+strings[564+loadStep]); 
			drawWrappedText(strings[560+loadStep], 10, 85, -603971328); 
			drawSoftLabels(true,-1,75);  
			drawWrappedText((loadStep+1)+"/"+4, 120, 240,  17);

			sprites[13].drawFrame(graphics, 1, 108, 239, 0, 0, 0, 0, -1);
			sprites[13].drawFrame(graphics, 2, 136, 239, 0, 0, 0, 0, -1); 
			  
		if(isKeyHeld(16392))
		{
			loadStep = (loadStep+1)%4;	
		} 
		else if(isKeyHeld(4100))
		{ 
			loadStep = (loadStep-1+4)%4;	
		} 
		else if(isKeyHeld(1048576))
		{
			setScreen(24, 0, true);
		}   
	}

	/**
	 * Reads the menu table: a row count, then seven bytes per row.
	 */
	public static void loadLevelData()
	{ 
		try
		{  
			DataInputStream ddis = openResource(strings[43]); 
			records = new byte[ddis.readUnsignedShort()*7];
			ddis.readFully(records);
			closeStream(ddis);
		} 
		catch (Exception e) 
		{

		}
	}

    /**
     * Plain menu screen (gameState 3): the main menu requests track 0, then the list is drawn and
     * handleInput acts on keys.
     */
    public static void refreshScreen() {
       if(GameCanvas2.currentScreen == 24) {
          GameCanvas2.queueTrack(0);
       }

       GameCanvas2.refreshLevel();
       handleInput();
    }

	/**
	 * Switches to screen screenId: sets gameState and the heading, does the setup that screen
	 * needs and clears keys; phase2 ignores keys for the next frame.
	 */
	public static void setScreen(int screenId, int selection, boolean flag)
	{ 
		currentScreen = screenId;
		currentSelection = selection;
		phase2 = 1; 

		if(screenId == 24)
		{    
			inGame = false; 
			checksumBlocks = null; 
			currentSelection = animFrame2;
			titleY = 328; 
			gameState = 3;  
		}   
		else if(screenId == 40)
		{   
			inGame = true; 
			titleY = -1;  
			clearMusicQueue();
			gameState = 3; 
			phase2 = 0;  
		} 
		else if(screenId == 45)
		{   
			// Without a saved team the options entry goes straight to team creation.
			if(saveData[17]!=0)
			{   
				gameState = 15;   
			}  
			else
			{  
				setScreen(50, 1, false);
			}
			clearMusicQueue();
			queueTrack(1);	    
			titleY = 83; 
		}  
		else if(screenId == 48)
		{
			gameState = 18; 
			titleY = 83; 
		}  
		else if(screenId == 50)
		{ 
			gameState = 16;  
			titleY = 83;  

			resetSaveData(); 
			loadSaveData(true);
			backupStats(-1);
		} 
		else if(screenId == 51)
		{
			gameState = 11;
			titleY = -1;
			// The name cursor starts at the end of the name, at most position 5.
			savestr3Pos = playerName2.length();
			if(savestr3Pos > 5)
			{
				savestr3Pos = 5;
			}
		}
		else if(screenId == 52)
		{
			gameState = 12;
			titleY = -1;
			phase2 = 2;
		}
		else if(screenId == 60)
		{
			gameState = 11;
			titleY = -1;
			// start of the selected team's name in the save data
			int offset;
			if(selectedTeam == 0)
			{
				offset = 28;
			}
			else if(selectedTeam == 1)
			{
				offset = 37;
			}
			else if(selectedTeam == 2)
			{
				offset = 46;
			}
			else
			{
				offset = 55;
			}
			savestr = new char[8];
			for(int i = 0; i < 8 && saveData[offset + i] != 0; i++)
			{
				savestr[i] = (char) saveData[offset + i];
			}
			savestr3Pos = memberNames[selectedTeam].length();
			if(savestr3Pos > 7)
			{
				savestr3Pos = 7;
			}
		}
		else if(screenId == 61)
		{
			gameState = 19;
			titleY = -1;
			if(sprites[6] != null)
			{
				refreshLevelSprites();
			}
		}
		else if(screenId == 67)
		{
			gameState = 13;
			titleY = -1;
		}
		else if(screenId == 76)
		{ 
			queueTrack(1);
			gameState = 6; 
			titleY = 83;  
			checksumBlocks = null;

			flagF = 0;
			phase2 = 2;
		} 
		else if(screenId == 79)
		{ 
			gameState = 21; 
			titleY = 83; 
			checksumBlocks = null;

			confirmed = false;
			awaitingInput = true;
		} 
		else if(screenId == 81)
		{
			gameState = 23;
			titleY = 208;
			checksumBlocks = null;
		}
		else if(screenId == 84)
		{
			gameState = 24;
			titleY = 208;
			selectedTeam = 1;
			if(sprites[6] != null)
			{
				refreshLevelSprites();
			}
		}
		else if(screenId == 91)
		{
			gameState = 4;
			clearMusicQueue();
			loadStep = 0;
		}
		else if(screenId == 85)
		{ 
			gameState = 27;   
			clearMusicQueue();
			titleY = 138; 
			bonusD = 0;
			seed = frameCounter;  
		} 
		else if(screenId == 94)
		{ 
			gameState = 28;   
			titleY = 123; 
		} 
	
		clearKeyState();
		needsRedraw = true;
	}

	/**
	 * Menu rows hold seven bytes: 0 label, 2 and 3 soft labels or the parent screen, 4 item type
	 * or parent selection, 5 count or target, 6 current value.
	 */
	public static void setLevelByte(int levelID, int paramID, int b)
	{
		records[levelID*7+paramID] = (byte)b;
	}
	public static int getLevelByte(int levelID, int paramID)
	{ 
		return records[levelID*7+paramID] & 0xff;
	}
	/**
	 * Signed read, so -1 in a field means none.
	 */
	public static int getSignedLevelByte(int levelID, int paramID)
	{ 
		return records[levelID*7+paramID];
	}

	/**
	 * Draws the backdrop and the menu list for the current screen.
	 */
	public static void refreshLevel()
	{
		if(!inGame)
		{
			drawFrame(inGame);
			drawLevelList(1);
		}
		else
		{
			drawFrame(inGame);
			getLevelByte(currentScreen, 5);
			drawLevelList(1);
		}
	}

	/**
	 * Draws the heading at the top left and underlines it; the width comes from fontHeight, which
	 * this same text call sets.
	 */
	static void drawMessage(String message)
	{
		drawWrappedText(message, 5, 17, 0);
		drawFrame(16711680, -1, 0, 31, fontHeight + 15, 4);
		drawSprite(13, 0, frameCounter, fontHeight + 5, 6, 0, -1);
	}

	/**
	 * Repaints the background only on frames with needsRedraw: the menu backdrop with heading, or
	 * the world when the menu is over the match.
	 */
	public static void drawFrame(boolean flag)
	{  
		if(needsRedraw)
		{  
			setClipRect(graphics, 0, 0, 240, 320);  
			if(!flag)
			{ 
				drawFrame(0, -1, 0, 0, 240, 320); 

				setClipRect(graphics, 0, 0, 240, 320);

				sprites[13].drawFrame(graphics, 0, 120, 0, 0, 0, 0, 0, -1);
	   
				if(titleY>=0)
				{
					drawMessage(strings[titleY]); 
				} 
			} 
			else 
			{ 
				if(bossActive)
				{
					graphics.setColor(0);
					graphics.fillRect( 0, 0, 240, baseY);
				}  

				refreshViewport(baseX+marginX,baseY+marginY);
				paintWorld(false);
			}    
		}   
	}

    /**
     * Fills a translucent strip 240 pixels wide once, reused until a caller sets it to null.
     */
    static void ensureBuffer(int rows) {
       if(optionBuffer == null) {
          optionBuffer = new int[240 * rows];

          for(int i = 0; i < optionBuffer.length; ++i) {
             optionBuffer[i] = -1060555520;
          }
       }

    }
	/**
	 * Draws the current menu's items, centred vertically when over the match; screen 45 hides its
	 * first item until a team exists.
	 */
	static void drawLevelList(int flag)
	{
		setClipRect(graphics, 0, 0, 240, 320);
		int MAX = getLevelByte(currentScreen, 5);
		int totalLevels = 0;
		int baseX = 0, baseY = 0;

		int increaseY = 0; 

		if(currentScreen == 45)
		{
			totalLevels += saveData[17]!=0?0:1;    
		}   
		else if(inGame)
		{    
			baseX = 25; 
			increaseY = 20;  
 
			// Items are 17 pixels tall with 3-pixel gaps: four items start at (320 - 68 - 9) / 2 =
			// 121.
			baseY = (320 - MAX*17 - (MAX-1)*3)/2;
			ensureBuffer(145);

			if(needsRedraw)
			{
				graphics.drawRGB(optionBuffer, 0, 240, 0, baseY-10,  240, MAX*20+25, true);
			} 
		}     

		drawSoftLabels(false, -1, -1);

		for(int i = totalLevels; i<MAX; i++)
		{
			drawMenuItem(i, baseX, baseY, flag);

			if(inGame)
			{
				 baseY += increaseY;
			}
		}
	} 

    /**
     * Draws one menu item: label from strings[label + 81], placed from levelPtrs outside the
     * match, with a cursor and option value as needed.
     */
    static int drawMenuItem(int index, int baseX, int baseY, int flag) {
       int row = GameCanvas2.currentScreen + 1 + index;
       int label = GameCanvas2.getLevelByte(row, 0);
       int type = GameCanvas2.getLevelByte(row, 4);
       int textId = label + 28 + 53;
       int anchor = GameCanvas2.levelPtrs[(textId << 1) + 1];

       if(!inGame) {
          baseX = GameCanvas2.levelPtrs[textId << 1] >> 16;
          baseY = GameCanvas2.levelPtrs[textId << 1] & 0xffff;
          // Labels 34..37 take their y from the string before them.
          if(label + 28 <= 37 && label + 28 >= 34) {
             baseY = GameCanvas2.levelPtrs[(textId - 1 << 1)] & 0xffff;
          }
       }

       if(type == 3) {
          // rows of this type show the label of the value they point to
          int value = GameCanvas2.getLevelByte(GameCanvas2.getLevelByte(row, 5) + 1 + GameCanvas2.getLevelByte(row, 6), 0);
          // On screen 35 item 2 is not drawn and later items take the previous string's position.
          if(GameCanvas2.currentScreen == 35) {
             if(index == 2) {
                return baseY;
             }

             if(index > 2) {
                baseY = GameCanvas2.levelPtrs[(textId - 1 << 1)] & 0xffff;
             }
          }

          int valueX;
          if(!inGame) {
             drawWrappedText(strings[textId], baseX, baseY, anchor);
             baseY += 18;
             valueX = 60;
          } else {
             if(GameCanvas2.currentSelection == index) {
                anchor |= 1;
                drawSprite(22, 0, GameCanvas2.frameCounter, baseX - 15, baseY, 0, -1);
             }

             drawWrappedText(strings[textId], baseX, baseY, anchor);
             valueX = baseX + (GameCanvas2.fontHeight + 5);
          }

          if(GameCanvas2.currentSelection == index) {
             drawWrappedText(strings[53 + value], valueX, baseY, anchor | 1);
             if(!inGame) {
                drawSprite(22, 0, GameCanvas2.frameCounter, valueX - 15, baseY, 0, -1);
             }
          } else {
             drawWrappedText(strings[53 + value], valueX, baseY, anchor);
          }
       } else if(GameCanvas2.currentSelection == index) {
          if((flag & 1) != 0) {
             anchor |= 512;
          }

          if(index > 0) {
             drawWrappedText(strings[textId], baseX, baseY, anchor | 1);
          } else if(!inGame) {
             drawWrappedText(strings[textId], baseX, baseY, anchor | 2);
          } else {
             drawWrappedText(strings[textId], baseX + 100, baseY, anchor | 2);
          }

          int cursorX = baseX - 15;
          if((anchor & 16) != 0) {
             cursorX = baseX - (GameCanvas2.fontHeight >> 1) - 15;
          }

          if(index == 0 && inGame) {
             drawSprite(22, 0, GameCanvas2.frameCounter, cursorX + 100, baseY, 0, -1);
          } else {
             drawSprite(22, 0, GameCanvas2.frameCounter, cursorX, baseY, 0, -1);
          }
       } else if(label + 28 != 33) {
          if(index == 0 && inGame) {
             drawWrappedText(strings[textId], baseX + 100, baseY, anchor | 2);
          } else {
             drawWrappedText(strings[textId], baseX, baseY, anchor);
          }

          // With flag bit 2, items past saveData[4] show a lock label.
          if((flag & 2) != 0 && index > saveData[4]) {
             drawWrappedText(strings[139], baseX + GameCanvas2.fontHeight + 2, baseY + 3, 8192);
          }
       }

       return baseY;
    }

	/**
	 * Frees the match images and reloads the menu sheets and menu music.
	 */
	static void loadResources()
	{
		releaseImages();
		releaseSprite(12);
		collectGarbage(); 

		sprites[13] = new SpriteSheet(readChunk(openResource(strings[19]),0),0);
		sprites[13].createImageRange(0, 0, -1, -1, true);

		sprites[25] = new SpriteSheet(readChunk(openResource(strings[31]),0),0);
		sprites[25].createImageRange(0, 0, -1, -1, true);

		sprites[12] = new SpriteSheet(readChunk(openResource(strings[18]),0),0);
		sprites[12].loadImages(strings[18], 4);

		ResourceLoader.loadChunks(0);
		firstRun = true;	

		clearKeyState();
	}
	/**
	 * Starts the tutorial: mode 2 with lessons from 0, team 0 against team 40.
	 */
	static void resetGame()
	{
		characterIndex = 0; 
		setScreen(91, 0, false);
		choiceB = 0;
		choiceA = 40;
		levelIndex = 0;
		cursorY2 = 2;
		difficulty = 2;  
		idleCounter = 0;  
	}

    // Dispatches a game event, given as a single bit, for the unit at index z.
    public static void handleEvent(int z, int event) {
        int p;

        switch (event) {
            // Start of play: other units reset, formation mode 0, camera following starts, replay
            // recording restarts and the clock runs.
            case 0x0:
                clearMusicQueue();

                for (p = 0; p < 8; ++p) {
                    if (p != z)    enemies[p].setMode(0);

                }

                setCameraMode(z, 0);
               started=true;
                inputLocked = true;
                activeView = 0;
                cameraPos = 0;
                gameOver2 = true;
               ended=true;
                break;

            // Unit z takes control: engaged units of the other side are released with a job from
            // their mode, and the player locks onto z.
            case 0x1:
                int i3;
                for (i3 = 0; i3 < 8; ++i3) {
                    if (enemies[i3].engaged) {
                        if (enemies[i3].isHome != enemies[z].isHome) {
                            if (enemies[i3].mode == 1) {
                                enemies[i3].jobKind = -1;
                            } else if (enemies[i3].mode == 4) {
                                enemies[i3].jobKind = 4;
                            } else {
                                enemies[i3].jobKind = 0;
                            }

                            enemies[i3].setMode(2);
                            resetFromMenu();
                        }

                        enemies[i3].engaged = false;
                    }
                }

                player.addFlags(0);
                player.addFlags(0x01);
                player.lockedTarget = player.targetIndex = z;
                Racer.weaponType=z;
                enemies[z].engaged = true;
                panelVisible = enemies[z].isRight;


                // If z sits in the inactive half of the state bits, event 0x800 swaps the sides
                // first.
                if ((enemies[z].state & 0xffff) == 0) {
                    handleEvent(z, 2048);
                }

                // On the unit's own side the previous holder drops from state 2 to 4 and z takes
                // state 2.
                if (enemies[z].isHome) {
                    for (i3 = 0; i3 < 8; ++i3) {
                        if (enemies[i3].isHome && enemies[i3].state == 2) {
                            enemies[i3].setState(4);
                        }
                    }
                    if (!Unit.roundOver)  { enemies[z].setState(2);}
                    Unit.routeState = 0;
                    if (enemies[z].mode != -1 && enemies[z].mode != 4
                            && enemies[z].mode != 11
                            && enemies[z].mode != 5
                            && enemies[z].mode != 3) {
                        enemies[z].setMode(0);
                    }
                } else if (!enemies[z].isHome
                        && enemies[z].mode != -1
                        && enemies[z].mode != 4
                        && enemies[z].mode != 11
                        && enemies[z].mode != 5
                        && enemies[z].mode != 3) {
                    enemies[z].setMode(7);
                }

                computeTrackSlot(z, -1, -1);
                break;

            // The unit releases control: the player aims from it using the unit's height and mode.
            case 0x2:
                if (enemies[z].engaged && (enemies[z].state & 0xffff) != 0) {
                    queueTrack(11);
                    enemies[z].engaged = false;
                    if (Unit.screenMode != 2) {
                        enemies[enemies[z].targetIndex].setMode(11);
                    }

                    player.addFlags(0);
                    player.addFlags(0x02);
                    if (Unit.screenMode == 2) {
                        player.aimAt(-1, 0, enemies[z].spriteState[2]);
                        Unit.flagReady = false;
                        if (enemies[z].direction2 == 3 && enemies[z].isRight
                                || enemies[z].direction2 == 1 && !enemies[z].isRight) {
                            Unit.flagReady = true;
                        }
                    } else {
                        if (((Sprite) enemies[z]).animId == 36 || ((Sprite) enemies[z]).animId == 100) {
                            player.aimAt(enemies[z].targetIndex, 4, enemies[z].spriteState[2]);
                        } else if (enemies[z].mode == 16) {
                            player.aimAt(enemies[z].targetIndex, 4, player.height);
                        } else {
                            player.aimAt(enemies[z].targetIndex, 0, enemies[z].spriteState[2]);
                        }
                    }
                }
                break;


            // Release that sends the player back to its start position.
            case 0x8:
                if (enemies[z].engaged && (enemies[z].state & 0xffff) != 0) {
                    enemies[z].engaged = false;
                    player.addFlags(0);
                    player.addFlags(0x08);
                    player.placeAtStart();
                }
                break;
            // Unit leaves play with mode 7 and hands state to its target.
            case 0x10:
                if ((enemies[z].state & 0xffff) != 0 && enemies[z].mode != 19) {
                    enemies[z].setState(4);
                    enemies[z].setMode(7);
                    enemies[enemies[z].targetIndex].setState(enemies[z].isHome ? 2 : 4);
                    if (Unit.roundOver) {
                        enemies[enemies[z].targetIndex].setState(4);
                    }
                }
                break;
            // Sets up a replay of the current target through event 0x1000 and restarts recording.
            case 0x20:



                clearMusicQueue();


                cameraFollowTimer = -1;
                pendingCommand = -1;
                enemyCount = -1;
                resetFromMenu();
                enemies[Racer.currentTarget].engaged = true;
                enemies[Racer.currentTarget].setMode(10);
                enemies[Racer.currentTarget]
                        .setAnimation(146, ((Sprite) enemies[Racer.currentTarget]).direction);
                player.addFlags(0);
                player.addFlags(0x01);
                player.lockedTarget = player.targetIndex = Racer.currentTarget;
                if (enemies[Racer.currentTarget].state == 65536) {
                    handleEvent(z, 2048);
                }

                handleEvent(Racer.currentTarget, 4096);
                inputLocked = true;
                activeView = 0;
                cameraPos = 0;
                gameOver2 = true;


                break;
            // Control passes to z unless the player is already tied to the same side, in which
            // case flag 0x100 is cleared.
            case 0x40:
                if (player.isFlagE()) {
                    break;
                }

                if (player.isFlagA() && player.targetIndex != z) {
                    if (enemies[player.targetIndex].isHome == enemies[z].isHome) {
                        player.clearFlags(0x100);
                        break;
                    }

                    enemies[player.targetIndex].engaged = false;
                    enemies[player.targetIndex].jobKind = 5;
                    enemies[player.targetIndex].setMode(2);
                }

                enemies[z].engaged = true;
                enemies[z].setMode(10);
                // Counted in the summary as the first counter of unit z.
                ++grid[z][0];
                if (Unit.roundOver) {
                    Unit.effectTimer = 0;
                    Unit.effectX = enemies[z].posX;
                    Unit.effectY = enemies[z].posY;
                    Unit.effectOwner = z;
                    Unit.effectDir = enemies[z].isRight ? 0 : 1;
                }

                player.addFlags(0);
                player.addFlags(0x01);
                player.lockedTarget = player.targetIndex = z;
                panelVisible = enemies[z].isRight;
                if (enemies[z].state == 65536) {
                    handleEvent(z, 2048);
                }
                break;
            // Ends a phase of play: the side is chosen by player x above 115200 (450 px), units
            // take modes 20, 21 or 10, the screen shakes for 10 frames and scores are copied into
            // the statistics.
            case 0x80:
                cameraFollowTimer = 0;
                boolean isRight = player.posX > 115200;



                for (int i = 0; i < 8; i++) {
                    if (i == Racer.weaponType) {
                        if (enemies[i].isRight == isRight && enemies[i].state != 1 && enemies[i].state != 65536) {

                            enemies[i].setMode(20);
                        } else if (enemies[i].isRight != isRight) {

                            enemies[i].setMode(21);
                        }
                    } else if (enemies[i].state != 65536 && enemies[i].state != 1) {
                        enemies[i].setMode(10);
                    }



                    if (enemies[i].engaged) {
                        enemies[i].engaged = false;
                    }
                }

                Racer.currentTarget = player.posX < 115200 ? 3 : 7;
                if (!player.hasFlags(0x21)) {
                    player.addFlags(0);
                    player.addFlags(0x0800);
                }

                frameCount = 10;
                pendingCommand = 0;
                if (nextState == 0 || nextState == 1) {
                    pendingCommand = 25;
                }

                resetFromMenu();
                gameOver2 = false;
                cellFlags[0] = defaultValues[0];
                cellFlags[9] = defaultValues[1];
                vibrate();
                break;
            // Player recoils and the unit keeps only a loose link to it.
            case 0x100:

                player.recoil();
                player.addFlags(0);
                player.addFlags(0x0008);

                Racer.turnDelay = -2;

                player.lockedTarget=-1;
                player.targetIndex = z;
                resetFromMenu();
                break;
            case 0x200:
                enemies[z].setMode(9);
                player.addFlags(0x0040);
                Racer.currentTarget = z;
                break;


            // Swaps every unit's state between the low and high 16 bits: 2 becomes 131072 and
            // back.
            case 0x800:
                for (i3 = 0; i3 < 8; ++i3) {
                    if ((enemies[i3].state & 0xffff) != 0) {
                        enemies[i3].setState(enemies[i3].state << 16);
                    } else {
                        enemies[i3].setState(enemies[i3].state >> 16);
                    }
                }

                setCameraMode(z, 3);
                clearHeldFlags();
                break;
            // Units not inactive take mode 19, and the state bits of the nearest unit to z are
            // shifted back one place.
            case 0x1000:
                for (i3 = 0; i3 < 8; ++i3) {
                    if (enemies[i3].state != 65536
                            && enemies[i3].state != 1
                            && enemies[i3].mode != -1) {
                        enemies[i3].setMode(19);
                    }
                }

                setCameraMode(z, 2);
                int i1;
                for (i1 = 0; i1 < 8; ++i1) {
                    if (enemies[i1].state == 2 || enemies[i1].state == 131072) {
                        enemies[i1].setState(enemies[i1].state << 1);
                    }
                }

                i1 = enemies[z].nearestPoint(true, true, true);
                if (enemies[i1].state == 4 || enemies[i1].state == 262144) {
                    enemies[i1].setState(enemies[i1].state >> 1);
                }

                resetFromMenu();
                break;
            // Unit z hands over to its target, with further setup when the round is over.
            case 0x2000:
                enemies[z].engaged = false;
                panelVisible = enemies[z].isRight;
                setCameraMode(z, 3);
                for (i3 = 0; i3 < 8; ++i3) {
                    if (enemies[i3].mode != 2 && enemies[i3].mode != -1) {
                        enemies[i3].setMode(0);
                    }
                }

                if (enemies[z].isHome) {
                    for (i3 = 0; i3 < 8; ++i3) {
                        if (enemies[i3].isHome && enemies[i3].state == 2) {
                            enemies[i3].setState(4);
                        }
                    }

                    if (!Unit.roundOver) {
                        enemies[enemies[z].targetIndex].setState(2);
                    } else {
                        resetFromMenu();



                        health[0] = 100;


                        handleEvent(enemies[z].targetIndex, 0x2000000);
                    }
                }


                enemies[enemies[z].targetIndex].setMode(11);
                player.addFlags(0);
                if (Unit.hasFlag(0x800000)) {
                    player.addFlags(0x0012);
                    player.aimAt(enemies[z].targetIndex, 0x0003, enemies[z].spriteState[2]);
                } else {
                    player.addFlags(0x0408);
                    player.lockedTarget = -1;
                    player.targetIndex = z;
                    player.moveTo(player.posX
                            + ((((Sprite) enemies[z]).direction & 1) == 0 ? 51200 : -51200), player.posY);
                    player.height = enemies[player.targetIndex].spriteState[2];
                    player.verticalAccel = 200;
                    player.friction = 30;
                }
                break;
            // Releases all engaged units with a job based on facing; lesson 10 then advances by
            // itself.
            case 0x8000:
                player.addFlags(0);
                player.addFlags(0x08);

                player.lockedTarget = -1;
                player.targetIndex = z;



                for (i3 = 0; i3 < 8; ++i3) {
                    if (enemies[i3].engaged) {
                        enemies[i3].engaged = false;
                        if (enemies[i3].direction2 == 1 && enemies[z].direction2 == 3
                                || enemies[i3].direction2 == 3 && enemies[z].direction2 == 1) {
                            enemies[i3].jobKind = 3;
                        } else {
                            enemies[i3].jobKind = 1;
                        }

                        enemies[i3].setMode(2);
                        if (z >= 0 && z <= 7) {
                            player.moveTo(player.posX
                                    + ((((Sprite) enemies[z]).direction & 1) == 0 ? 25600 : -25600), player.posY);
                        }
                    }
                }

                if (idleCounter == 10) {
                    autoAdvance = true;
                    animTick = 0;
                    Racer.turnDelay = -3;
                }

                resetFromMenu();
                break;


            // Starts the replay with track 14 or 15 by side, 140 ms frames, and a start point near
            // bestScore.
            case 0x10000:
                if (player.posX < 115200) {
                    queueTrack(14);
                } else {
                    queueTrack(15);
                }

                pendingCommand = -1;
                actors[0].animId = -1;
                frameCount = 0;
                busy = true;
                frameDelay = 140;
                // The replay starts 30 slots before bestScore when that lies within the ring, else
                // at the oldest slot: cameraPos 50 and bestScore 20 give 120.
                if (cameraPos > (bestScore & '\uffff')) {
                    if (cameraPos + 30 < 130 + (bestScore & '\uffff')) {
                        animFrame = (130 + (bestScore & '\uffff') - 30) % 130;
                    } else {
                        animFrame = cameraPos;
                    }
                } else if (cameraPos + 30 < (bestScore & '\uffff')) {
                    animFrame = (130 + (bestScore & '\uffff') - 30) % 130;
                } else {
                    animFrame = cameraPos;
                }

                actors[1].setAnimation(0, actors[1].direction);



                inputLocked = false;
                break;
            // Reassigns mode 12 to the unit nearest the player, shifting state bits so only it
            // holds the active state.
            case 0x20000:
                if (player.isFlagC()) {


                    player.targetIndex=-1;
                    for (i3 = 0; i3 < 8; i3++) {
                        if (enemies[i3].mode == 12) {

                            enemies[i3].setMode(0);
                            if (enemies[i3].state == 2 || enemies[i3].state == 0x20000) {
                                enemies[i3].state <<= 1;
                            }
                        }

                    }


                    if (Unit.hasFlag(0x00000400)) {



                             i1 = player.nearestPoint(true, true, true);
                            enemies[i1].setMode(12);


                            if ( enemies[i1].state != 2 && enemies[i1].state != 0x20000) {

                                for (i3 = 0; i3 < 8; i3++) {
                                    if (enemies[i3].state == 2 || enemies[i3].state == 0x20000) {
                                        enemies[i3].state <<= 1;
                                    }

                                }
                               enemies[i1].state >>=1;
                            }






                    }

                    if (Unit.hasFlag(0x1000000)) {
                        i1 = player.nearestPoint(false, true, true);
                        enemies[i1].setMode(12);
                    }



                }
                break;
            case 0x40000:
                if ((enemies[z].state & 0xffff) != 0 && !player.isFlagA()) {
                    enemies[z].setMode(15);
                }

                player.sideChoice = 0;
                break;
            case 0x80000:
                enemies[z].setMode(16);
                player.lockedTarget = player.targetIndex = z;
                player.sideChoice = 1;
                break;
            case 0x100000:
                if ((enemies[z].state & 0xffff) != 0 && !player.isFlagA()) {
                    enemies[z].setMode(17);
                    if (Unit.screenMode == 1) {
                        int c = enemies[enemies[z].targetIndex].timer;
                        enemies[enemies[z].targetIndex].setMode(18);
                        enemies[enemies[z].targetIndex].timer = c;

                    }

                    Unit.lastUnit = z;
                }

                player.addFlags(0x80);
                break;
            case 0x200000:
                if ((enemies[z].state & 0xffff) != 0 && !player.isFlagA()) {
                    player.addFlags(0);
                    player.addFlags(0x01);

                    player.addFlags(0x80);
                    player.lockedTarget =  player.targetIndex = z;

                    enemies[z].engaged = true;
                }
                break;
            case 0x400000:
                if (enemies[z].engaged && (enemies[z].state & 0xffff) != 0) {
                    enemies[z].engaged = false;
                    player.addFlags(0);
                    player.addFlags(0x02);
                    player.addFlags(0x80);

                    Unit.screenMode = 0;
                    if (enemies[z].mode != 16 && (enemies[z].mode != 18 || enemies[z].rank < 1)) {
                        player.aimAt(Unit.lastUnit, 0, enemies[z].spriteState[2]);
                    } else {
                        player.aimAt(Unit.lastUnit, 4, player.height);
                    }

                    i1 = enemies[Unit.lastUnit].timer;
                    enemies[Unit.lastUnit].setMode(11);
                    enemies[Unit.lastUnit].timer = i1;
                }
                break;
            case 0x800000:
                inputLocked = false;
                break;
            case 0x1000000:
                player.addFlags(0);
                player.addFlags(0x02);
                player.addFlags(0x80);

                Unit.screenMode = 0;
                player.aimAt(Unit.lastUnit, 0, player.height);
                i1 = enemies[Unit.lastUnit].timer;
                enemies[Unit.lastUnit].setMode(11);
                enemies[Unit.lastUnit].timer = i1;
                break;
            case 0x10000000:
                if (Unit.secondaryIndex != -1) {
                    enemies[Unit.secondaryIndex].jobKind = 6;
                    enemies[Unit.secondaryIndex].setMode(2);
                }
                break;
            case 0x8000000:
                if (Unit.partnerIndex != -1) {
                    if (Unit.finishMove == 65536) {
                        boolean run = enemies[Unit.partnerIndex].isRight;
                        i1 = run ? 0 : 4;
                        int unit = run ? 3 : 7;
                        int state = Unit.partnerIndex;
                        Unit.partnerIndex = -1;

                        for (int u1 = i1; u1 < unit; ++u1) {
                            if ((u1 == state || !xor(run, enemies[u1].posX > enemies[state].posX)|| ((Sprite)enemies[u1]).animId !=23 )) {
                                continue;
                            }

                            Unit.partnerIndex = u1;
                            break;
                        }


                        if (Unit.partnerIndex != -1) {
                            player.targetX = enemies[Unit.partnerIndex].posX;
                            player.targetY = enemies[Unit.partnerIndex].posY;
                        } else {
                            player.placeAtStart();
                        }

                        player.sideChoice = -1;
                    }
                }
                    break;
            // A special round starts for the side of unit z, with the kind chosen from its meter.
            case 0x2000000:
                queueTrack(7);
                nextState = enemies[z].isHome ? 0 : 1;
                frameDelay = 140;
                // On the home side, startRound runs only when health[0] is at least 50. Below
                // that, neither the round nor stripeTimer is changed. The other side always calls
                // startRound(2) and sets stripeTimer only from health[1].
                if (nextState == 0) {
                    if (health[0] >= 100) {
                        startRound(0);
                        stripeTimer = 1;
                    } else if (health[0] >= 50) {
                        startRound(1);
                        stripeTimer = 2;
                    }
                } else {
                    startRound(2);
                    if (health[1] >= 100) {
                        stripeTimer = 1;
                    } else if (health[1] >= 50) {
                        stripeTimer = 2;
                    }
                }

                crashed = true;
                if (enemies[z].isHome) {
                    enemies[z].setState(4);
                }

                enemies[z].setMode(0);
                Unit.finishMove = 0;
                break;


            // End of match: track 12 or 13, units celebrate or not by outcome, and clearing flags2
            // drops every pending timer.
            case 0x4000000:
                queueTrack(livesA == bestScore2 ? 12 : 13);
                cameraFollowTimer = 0;
                Racer.weaponType = -1;
                if (!player.hasFlags(0x21)) {
                    player.addFlags(0);
                    player.addFlags(0x0800);
                }

                for (i3 = 0; i3 < 8; ++i3) {
                    if (enemies[i3].isHome) {
                        if (livesA == bestScore2) {
                            enemies[i3].setMode(20);
                        } else {
                            enemies[i3].setMode(21);
                        }
                    } else if (livesA == resultRight || difficulty == 4 && livesA == livesMax) {
                        enemies[i3].setMode(20);
                    } else {
                        enemies[i3].setMode(21);
                    }
                }
                actors[1].setAnimation(0, actors[1].direction);


                resetFromMenu();
                flags2 = new int[45];
                break;
        }

    }
    /**
     * Chooses formation routines: mode 0 sets positions and pairs, 1 follows aiDirection, 2 and 3
     * use the alternative setups.
     */
    public static  void  setCameraMode(int i,int s){

        switch (s) {
            case 0:
                assignTargets(i,1);
                assignPlayerTargets(i,100);
                aiDirection = -1;
                break;

            case 1:
                if (aiDirection != -1) {
                    assignTargets(i,3);
                }

                break;

            case 2:
                assignTargets(i,4);
                assignPlayerTargets(i,99);

                break;
            case 3:
                assignTargets(i, 1);
                assignPlayerTargets(i, 101);
                aiDirection = -1;
                break;

        }


    }
    // Picks the track slot (aiDirection) from the unit's position and, if given, its destination o/d.
    public static void computeTrackSlot(int e, int o, int d){
        // Thresholds are in 8.8 fixed point: y 64000 (250 px) splits top from bottom, and ly and
        // lx are lane edges that depend on the side.
        Unit e1=enemies[e];

        int x=e1.posX;
        int y=e1.posY;
        boolean flag=false;

        if(o == -1 && d == -1) {
            flag = true;
        }
        aiDirection = -1;


        int ifhome;
        // Multiplying by -1 for the left side lets the same comparisons serve both directions.
        ifhome = e1.isRight? 1: -1;
        int lx;
        int ly;
        int fa2;

        if(e1.isRight){
            lx = 166400;
            ly = 99840;
            fa2 = 0;
        } else {
            lx = 66304;
            ly = 133120;
            fa2 = 6;
        }

        // Example for a right-side unit at x 100000, y 70000: y is at least 64000, x is not below
        // 99840 but is below 166400, so aiDirection is 8.
        if(y >= 64000 && (flag || d < 64000)) {
            if(ifhome * x < ifhome * ly) {
                aiDirection = 2 + fa2;
            } else if(ifhome * x < ifhome * lx) {
                aiDirection = 8 - fa2;
            } else {
                aiDirection = 7 - fa2;
            }
        } else if(y < 64000 && (flag || d >= 64000)) {
            if(ifhome * x < ifhome * ly) {
                aiDirection = 3 + fa2;
            } else if(ifhome * x < ifhome * lx) {
                aiDirection = 9 - fa2;
            } else {
                aiDirection = 6 - fa2;
            }
        }

        // With a destination, crossing a lane edge overrides the slot with the one for the lane
        // entered.
        if(!flag) {
            if(ifhome * x < ifhome * ly && ifhome * o >= ifhome * ly) {
                if(y >= 64000) {
                    aiDirection = 2 + fa2;
                } else {
                    aiDirection = 3 + fa2;
                }
            } else if(ifhome * x >= ifhome * ly && ifhome * o < ifhome * ly) {
                if(y >= 64000) {
                    aiDirection = 8 - fa2;
                } else {
                    aiDirection = 9 - fa2;
                }
            }

            if(ifhome * x < ifhome * lx && ifhome * o >= ifhome * lx) {
                if(y >= 64000) {
                    aiDirection = 8 - fa2;
                } else {
                    aiDirection = 9 - fa2;
                }
            } else if(ifhome * x >= ifhome * lx && ifhome * o < ifhome * lx) {
                if(y >= 64000) {
                    aiDirection = 7 - fa2;
                } else {
                    aiDirection = 6 - fa2;
                }
            }
        }

        setCameraMode(e,1);
        if(flag) {
            enemies[e].pendingOrder = true;
        }
    }

	/**
	 * Gives active units formation slots: mode 1 by order, mode 4 with the unit closest to unit 3
	 * or 7 in front, mode 3 around aiDirection with a partner.
	 */
	public static void assignTargets(int index, int mode) {
		int count = 0;
		if (mode == 1) {
			for (int k = 0; k < 8; k++) {
				// Active units have a nonzero low half of state and a state other than 1.
				if ((enemies[k].state & 0xFFFF) != 0 && (enemies[k].state != 1)) {
					int offset = enemies[k].isRight ? 0 : 6;
					if (count == 0) {
						enemies[k].formation = 9 - offset;
					} else if (count == 1) {
						enemies[k].formation = 3 + offset;
					} else {
						enemies[k].formation = 2 + offset;
					}
					count++;
					placeSprite(k, -20, 20, -10, 10);
				} else {
					enemies[k].formation = -1;
				}
			}
		} else if (mode == 4) {
			int nearest = -1;
			int nearestGap = Integer.MAX_VALUE;
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0xFFFF) != 0 && (enemies[j].state != 1)) {
					int other = (enemies[j].layer < 3) ? 3 : 7;
					int gap = enemies[j].posX - enemies[other].posX;
					if (gap < 0) {
						gap = -gap;
					}
					if (gap < nearestGap) {
						nearestGap = gap;
						nearest = j;
					}
				}
			}
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0xFFFF) != 0 && (enemies[j].state != 1)) {
					int off = enemies[j].isRight ? 6 : 0;
					if (j == nearest) {
						enemies[j].formation = 6 - off;
					} else {
						if (count == 0) {
							enemies[j].formation = 10 - off;
						} else if (count == 1) {
							enemies[j].formation = 2 + off;
						} else {
							enemies[j].formation = 6 - off;
						}
						count++;
					}
					placeSprite(j, -20, 20, -10, 10);
				} else {
					enemies[j].formation = -1;
				}
			}
		} else if (mode == 3) {
			int destA = -1;
			int destB = -1;
			int side = enemies[index].isRight ? 0 : 6;
			if (aiDirection == 2 + side) {
				destA = 10 - side;
				destB = 3 + side;
			} else if (aiDirection == 3 + side) {
				destA = 10 - side;
				destB = 2 + side;
			} else if (aiDirection == 6 - side || aiDirection == 7 - side) {
				destA = (aiDirection == 6 - side) ? (aiDirection + 1) : (aiDirection - 1);
				destB = 10 - side;
			} else if (aiDirection == 8 - side || aiDirection == 9 - side) {
				destA = (aiDirection == 8 - side) ? (aiDirection + 1) : (aiDirection - 1);
				destB = 12;
			}
			int partner = -1;
			// The partner is the active unit furthest ahead of index in its side's direction.
			int bestGap = -0x7fffffff;
			for (int m = 0; m < 8; m++) {
				if ((enemies[m].state & 0xFFFF) != 0 && (enemies[m].state != 1) && m != index) {
					int dist = enemies[m].isRight ? enemies[m].posX - enemies[index].posX : enemies[index].posX
							- enemies[m].posX;
					if (dist > bestGap) {
						bestGap = dist;
						partner = m;
					}
				}
			}
			for (int m = 0; m < 8; m++) {
				if ((enemies[m].state & 0xFFFF) != 0 && (enemies[m].state != 1)) {
					if (m == index) {
						enemies[m].formation = aiDirection;
					} else if (m == partner) {
						enemies[m].formation = destA;
					} else if (count == 0) {
						enemies[m].formation = destB;
						count = 1;
					} else {
						enemies[m].formation = destA;
					}
					placeSprite(m, 0, 0, 0, 0);
				} else {
					enemies[m].formation = -1;
				}
			}
		}
	}

	/**
	 * Gives units in the high half of the state bits a partner unit: mode 100 pairs k with k ± 4,
	 * 101 adds a leader, 99 uses formation slots.
	 */
	public static void assignPlayerTargets(int index, int mode) {
		int count = 0;
		if (mode == 100) {
			for (int k = 0; k < 8; k++) {
				if ((enemies[k].state & 0x7FFF0000) != 0 && (enemies[k].state != 65536)) {
					enemies[k].assignedIndex = (k >= 4) ? (k - 4) : (k + 4);
					placeSprite(k, 12, 20, 0, 20);
				} else {
					enemies[k].assignedIndex = -1;
				}
			}
		} else if (mode == 101) {
			int leader = -1;
			int chosen = -1;
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0xFFFF) != 0 && (enemies[j].state != 1) && enemies[j].engaged) {
					chosen = enemies[j].nearestPoint(!enemies[j].isHome, true, true);
					enemies[chosen].assignedIndex = j;
					leader = j;
					break;
				}
			}
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0x7FFF0000) != 0 && (enemies[j].state != 65536)) {
					if (j != chosen) {
						enemies[j].assignedIndex = (j >= 4) ? (j - 4) : (j + 4);
						if (enemies[j].assignedIndex == leader) {
							enemies[j].assignedIndex = (chosen >= 4) ? (chosen - 4) : (chosen + 4);
						}
					}
					placeSprite(j, 12, 20, 0, 20);
				} else {
					enemies[j].assignedIndex = -1;
				}
			}
		} else if (mode == 99) {
			for (int k = 0; k < 8; k++) {
				if ((enemies[k].state & 0x7FFF0000) != 0 && (enemies[k].state != 65536)) {
					int offset = enemies[k].isRight ? 0 : 6;
					if (count == 0) {
						enemies[k].formation = 3 + offset;
					} else if (count == 1) {
						enemies[k].formation = 4 + offset;
					} else {
						enemies[k].formation = 2 + offset;
					}
					count++;
					placeSprite(k, -20, 20, -10, 10);
				}
			}
		}
	}

	/**
	 * Sets a unit's target: a formation point plus a random offset mirrored by side, or a point
	 * near its assigned unit, then clamped.
	 */
	public static void placeSprite(int unitIndex, int minX, int maxX, int minY, int maxY) {
		int dir = enemies[unitIndex].isRight ? 1 : (-1);
		enemies[unitIndex].moved = false;
		int rx = Sprite.randomRange(minX, maxX) << 8;
		int ry = Sprite.randomRange(minY, maxY) << 8;
		if (enemies[unitIndex].formation != -1) {
			// Offsets are in whole pixels shifted into 8.8 fixed point.
			enemies[unitIndex].targetX = rx * dir + moveDeltas[enemies[unitIndex].formation << 1];
			enemies[unitIndex].targetY = ry + moveDeltas[(enemies[unitIndex].formation << 1) + 1];
			enemies[unitIndex].clampTarget();
		} else if (enemies[unitIndex].assignedIndex != -1) {
			enemies[unitIndex].targetX = enemies[enemies[unitIndex].assignedIndex].posX - dir * rx;
			enemies[unitIndex].targetY = enemies[enemies[unitIndex].assignedIndex].posY + ry;
			enemies[unitIndex].clampTarget();
			enemies[unitIndex].canAdvance = true;
		}
	}

	/**
	 * Runs the match clock only during play: the limit counts down by real elapsed time and every
	 * second adjusts morale and adds score.
	 */
	public static void updateTimer() {
		if (gameOver2 && !inGame && idleCounter == -1 && pendingLevel < 0) {
			if (difficulty3 <= 3) {
				long elapsed = clockMillis - lastTickMillis;
				delay -= elapsed;
				lastTickMillis = clockMillis;
				if (delay < 0L) {
					delay = 0L;
				}
			}
			if (clockMillis - lastSecondMillis >= 1000L) {
				lastSecondMillis = clockMillis;
				Unit.adjustMorale(0, true);
				Unit.addScore(panelVisible, 8);
			}
		} else {
			// Otherwise the marks follow the clock, so paused time never counts.
			lastTickMillis = (lastSecondMillis = clockMillis);
		}
	}

	/**
	 * Part 0 gives minutes, any other part seconds: 95000 ms gives 1 and 35.
	 */
	public static int getTimePart(int part) {
		return (int) ((part == 0) ? (delay / 60000L) : (delay / 1000L % 60L));
	}

	/**
	 * Returns true when the match is over: at zero time for timed matches, or once a side reaches
	 * the target and overtimeLeft has run out.
	 */
	public static boolean checkWinner() {
		if (difficulty3 <= 3) {
			if (delay == 0L) {
				if (defaultValues[0] > defaultValues[1]) {
					livesA = bestScore2;
				} else if (defaultValues[0] == defaultValues[1]) {
					livesA = livesMax;
				} else {
					livesA = resultRight;
				}
				return true;
			}
		} else if (defaultValues[0] == levelCount) {
			livesA = bestScore2;
			// The countdown only runs while a side is on the target, decrementing by one per call.
			if (overtimeLeft-- <= 0) {
				return true;
			}
		} else if (defaultValues[1] == levelCount) {
			livesA = resultRight;
			if (overtimeLeft-- <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases images used during game
	 */
	public static void releaseImages() {
		releaseSprite(0);
		releaseSprite(1);
		releaseSprite(11);
		releaseSprite(14);
		releaseSprite(21);
		releaseSprite(23);
		bufferImage = null;
		bufferGraphics = null;
		logoImage = null;
		backgroundImage = null;
		// Clearing busy and gameOver2 stops any replay and the match clock.
		busy = false;
		gameOver2 = false;
	}

	/**
	 * Reads one team record into four units starting at base: stats, start positions, side flags
	 * and bounds. Returns the offset after the last value.
	 */
	public static int loadSprites(byte[] data, int base) {
		int pos = 16;
		for (int slot = 0; slot < 4; slot++) {
			pos += 2;
			int kind = readShortBE(data, pos);
			// Only during loading are the look fields applied; otherwise they are skipped.
			if (gameState == 4) {
				Sprite sprite = enemies[slot + base];
				pos += 2;
				sprite.anchorY = readShortBE(data, pos);
				Unit unit = enemies[slot + base];
				pos += 2;
				unit.facing = readShortBE(data, pos);
				Unit unit2 = enemies[slot + base];
				pos += 2;
				unit2.pauseTimer = readShortBE(data, pos);
			} else {
				pos += 6;
			}
			((Sprite) enemies[slot + base]).direction = (base == 0) ? 0 : 1;
			((Sprite) enemies[slot + base]).animId = -1;
			enemies[slot + base].setAnimation(0, ((Sprite) enemies[slot + base]).direction);
			enemies[slot + base].posX = positions[slot + base][0] << 8;
			enemies[slot + base].posY = positions[slot + base][1] << 8;
			if (kind == 0) {
				Unit unit2 = enemies[slot + base];
				pos += 2;
				// Speed in 8.8: a value of 50 gives 1280 + 512 = 1792.
				unit2.speed = 1280 + (readShortBE(data, pos) << 8) / 25;
			} else if (slot == 3) {
				Unit unit3 = enemies[slot + base];
				pos += 2;
				unit3.speed = 768 + (readShortBE(data, pos) << 8) / 25;
			}
			Unit unit4 = enemies[slot + base];
			pos += 2;
			unit4.slowSpeed = readShortBE(data, pos) << 8;
			Unit unit6 = enemies[slot + base];
			Unit unit7 = enemies[slot + base];
			pos += 2;
			unit6.baseHealth = (unit7.health = readShortBE(data, pos));
			enemies[slot + base].setMode(-1);
			enemies[slot + base].engaged = false;
			enemies[slot + base].layer = slot + base;
			enemies[slot + base].extraX = enemies[slot + base].speed;
			// The first team is on the home and right side facing direction 1; the second faces 3.
			if (base == 0) {
				enemies[slot + base].isHome = true;
				enemies[slot + base].isRight = true;
				enemies[slot + base].direction2 = 1;
				enemies[slot + base].anchorX = 0 + enemies[slot + base].pauseTimer;
			} else {
				enemies[slot + base].isHome = false;
				enemies[slot + base].isRight = false;
				enemies[slot + base].direction2 = 3;
				enemies[slot + base].anchorX = 2 + enemies[slot + base].pauseTimer;
			}
			if (kind == 0) {
				Unit unit8 = enemies[slot + base];
				pos += 2;
				unit8.stamina = readShortBE(data, pos);
				Unit unit10 = enemies[slot + base];
				pos += 2;
				unit10.level = readShortBE(data, pos);
				enemies[slot + base].setState((base == 0) ? 4 : 262144);
				enemies[slot + base].frameSpan = new int[]{-25, 25};
			} else if (kind == 1) {
				Unit unit11 = enemies[slot + base];
				pos += 2;
				unit11.level = readShortBE(data, pos);
				pos += 2;
				int width = readShortBE(data, pos);
				pos += 2;
				// Span is value * 12 / 100 pixels in 8.8: 50 gives 1536, 6 pixels.
				int span = (readShortBE(data, pos) * 12 << 8) / 100;
				pos += 2;
				int height = readShortBE(data, pos);
				if (base == 0) {
					enemies[slot + base].setState(1);
				} else {
					enemies[slot + base].setState(65536);
				}
				enemies[slot + base].boundsReady = true;
				enemies[slot + base].bounds = new int[]{-width << 8, -span, height << 8, span};
				enemies[slot + base].frameSpan = new int[]{-25, 25};
			}
		}
		return pos;
	}

	/**
	 * Loads both team records and their looks, overrides them for the custom team, and during
	 * loading builds the bullets from chunk 57.
	 */
	public static void loadLevel() {
		loadSprites(readChunk(openResource(strings[44]), choiceB), 0);
		Object marker1 = null;
		loadPlayerSprites(true);
		if (gameState == 4) {
			drawSlots(true);
		}
		loadSprites(readChunk(openResource(strings[44]), choiceA), 4);
		Object marker2 = null;
		loadPlayerSprites(false);
		if (gameState == 4) {
			drawSlots(false);
			sprites[1].clearPixelData();
		} else if (gameState == 5 && awaitingInput && (saveData[20] == 1 || saveData[20] == 2)) {
			loadSprites(readChunk(openResource(strings[44]), 50 + saveData[20]), 4);
		}
		if (gameState == 4) {
			byte[] data = readChunk(openResource(strings[44]), 57);
			bullets = new Sprite[4];
			int pos = 2;
			for (int slot = 0; slot < 4; slot++) {
				pos += 2;
				pos += 2;
				readShortBE(data, pos);
				int spriteIndex = 21;
				pos += 2;
				int value = readShortBE(data, pos);
				bullets[slot] = new Sprite(spriteIndex, value);
				Sprite bullet = bullets[slot];
				pos += 2;
				bullet.direction = readShortBE(data, pos);
				Sprite bullet2 = bullets[slot];
				pos += 2;
				bullet2.posX = readShortBE(data, pos) << 8;
				Sprite bullet3 = bullets[slot];
				pos += 2;
				bullet3.posY = readShortBE(data, pos) << 8;
				bullets[slot].layer = 8 + slot;
				bullets[slot].frameSpan = new int[]{-47, 47};
			}
		}
		Object marker3 = null;
	}

	/**
	 * Applies saved member stats to the custom team's units; from session tier 8 only unit 0 of
	 * the first team is replaced.
	 */
	static void loadPlayerSprites(boolean first) {
		int start = -1;
		int count = 4;
		int offset = first ? 0 : 2;
		if (first) {
			if (choiceB == 0) {
				start = 0;
			} else if (awaitingInput && saveData[20] >= 8) {
				start = 0;
				count = 1;
			}
		} else if (choiceA == 0) {
			start = 4;
		}
		if (start >= 0) {
			for (int k = 0; k < count; k++) {
				if (gameState == 4) {
					enemies[k + start].anchorY = saveData[82 + (k * 13) + 0];
				}
				enemies[k + start].facing = saveData[82 + (k * 13) + 1];
				enemies[k + start].pauseTimer = saveData[82 + (k * 13) + 2];
				enemies[k + start].anchorX = offset + enemies[k + start].pauseTimer;
				if (k < 3) {
					// Members 0..2 get 768 plus stat * 256 / 25; a stat of 50 gives 1280.
					enemies[k + start].speed = 768 + ((saveData[82 + (k * 13) + 3] << 8) / 25);
				} else if (k == 3) {
					enemies[k + start].speed = 256 + ((saveData[82 + (k * 13) + 3] << 8) / 25);
				}
				enemies[k + start].baseHealth = (enemies[k + start].health = saveData[82 + (k * 13)
						+ 5]);
				if (k < 3) {
					enemies[k + start].stamina = saveData[82 + (k * 13) + 6];
					enemies[k + start].level = saveData[82 + (k * 13) + 7];
				} else {
					enemies[k + start].level = saveData[82 + (k * 13) + 6];
					enemies[k + start].bounds[1] = -(((saveData[82 + (k * 13) + 8] << 8) * 12) / 100);
					enemies[k + start].bounds[3] = ((saveData[82 + (k * 13) + 8] << 8) * 12) / 100;
				}
			}
		}
	}

	/**
	 * Creates the player at unit 0's position with ±3 pixel bounds (768 in 8.8) and no target.
	 */
	public static void createBall() {
		player = new Racer(0, 0);
		player.posX = enemies[0].posX;
		player.posY = enemies[0].posY;
		player.extraY = (player.extraX = 0);
		Racer racer = player;
		player.lockedTarget = -1;
		racer.targetIndex = -1;
		player.boundsReady = true;
		player.layer = 12;
		player.bounds = new int[]{-768, -768, 768, 768};
	}

	/**
	 * Resets all per-match state: replay, scripts, meters, scores, statistics, timers and Unit
	 * class values.
	 */
	public static void resetGame2() {
		ended = false;
		tileIds = null;
		tileVisible = null;
		bubbleData = null;
		eventDone = null;
		inputLocked = false;
		cameraPos = 0;
		activeView = cameraPos;
		bestScore = 0;
		busy = false;
		animFrame = 0;
		bossActive = false;
		hasBoss = false;
		pendingLevel = -1;
		needsRedraw2 = true;
		animTick = 0;
		started = false;
		actionIndex = -1;
		frameCount = 0;
		defaultValues = new short[2];
		health = new int[2];
		angles = new int[2];
		flags2 = new int[45];
		baseX = 330;
		baseY = 0;
		panelVisible = false;
		stripeTimer = 0;
		idleTicks = 0;
		cellFlags = new short[18];
		cameraFollowTimer = -1;
		enemyCount = -1;
		overtimeLeft = 0;
		nextState = 0;
		resetFromMenu();
		Unit.allowedActions = -1;
		Unit.selectedItem = -1;
		Unit.holdTimer = 0;
		Unit.holdCount = 0;
		Unit.moveFlag = 0;
		Unit.commandSlot = 0;
		Unit.blinkTicks = 0;
		Unit.keyEvent = 0;
		Unit.clearTicks = 0;
		Unit.flashTimer = 0;
		Unit.shakeTimer = 0;
		gameOver2 = false;
		Unit.lockedIndex = -1;
		grid = new short[8][4];
		clearCount = 0;
	}

	/**
	 * Builds one team's kit frames in sheet 1 from seven kit bytes; team 0 takes them from
	 * saveData 75..81.
	 */
	static void setButtonColors(int chunk, boolean left) {
		byte[] data = readChunk(openResource(strings[44]), chunk);
		int pos = 2;
		int base = left ? 0 : 7;
		int col = left ? 0 : 2;
		for (int k = 0; k < 7; k++) {
			byte[] buf = commandBuffer;
			pos += 2;
			buf[base + k] = (byte) readShortBE(data, pos);
		}
		Object marker1 = null;
		if (chunk == 0) {
			System.arraycopy(saveData, 75, commandBuffer, base, 7);
		}
		byte tile = commandBuffer[base + 2];
		// The second team changes to its alternative colour when the first already uses the same
		// one.
		if (!left && tile == commandBuffer[2]) {
			tile = commandBuffer[base + 3];
		}
		// Kit style 0 is built from sheet 1 itself; styles 1 and 2 load sheet 2 or 3, copy their
		// frames in and release them.
		if (commandBuffer[base + 1] == 0) {
			sprites[1].createImages(col, tile, 0, 19, -1, false);
			sprites[1].copyImages(1, (col + 1) * sprites[1].frameCount, (col + 1)
					* sprites[1].frameCount + 19, col * sprites[1].frameCount);
			if ((commandBuffer[base + 6] & 1) != 0) {
				setPaletteColors(1, tile, 0);
				sprites[1].createImages(col, tile, 20, 79, -1, false);
			}
			if ((commandBuffer[base + 6] & 2) != 0) {
				setPaletteColors(1, tile, 1);
				sprites[1].createImages(col + 1, tile, 20, 79, -1, false);
			}
		} else {
			int ss = (commandBuffer[base + 1] == 1) ? 2 : 3;
			int imgId = (commandBuffer[base + 1] == 1) ? 8 : 9;
			sprites[ss] = new SpriteSheet(readChunk(openResource(strings[imgId]), 0), 0);
			sprites[ss].createImageRange(tile, 0, 19, -1, false);
			sprites[1].copyImages(ss, col * sprites[1].frameCount, col * sprites[1].frameCount + 19,
					tile * sprites[ss].frameCount);
			sprites[1].copyImages(ss, (col + 1) * sprites[1].frameCount, (col + 1)
					* sprites[1].frameCount + 19, tile * sprites[ss].frameCount);
			if ((commandBuffer[base + 6] & 1) != 0) {
				setPaletteColors(ss, tile, 0);
				sprites[ss].createImageRange(tile, 20, -1, -1, false);
				sprites[1].copyImages(ss, col * sprites[1].frameCount + 19 + 1, col
						* sprites[1].frameCount + 79, tile * sprites[ss].frameCount + 19 + 1);
			}
			if ((commandBuffer[base + 6] & 2) != 0) {
				setPaletteColors(ss, tile, 1);
				sprites[ss].createImageRange(tile, 20, -1, -1, false);
				sprites[1].copyImages(ss, (col + 1) * sprites[1].frameCount + 19 + 1, (col + 1)
						* sprites[1].frameCount + 79, tile * sprites[ss].frameCount + 19 + 1);
			}
			releaseSprite(ss);
		}
	}

  /**
   * Moves the camera after the controlled unit with a dead zone and speed limit, clamps it to the
   * map and records it; during a replay it reads recorded frames instead.
   */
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
        // When the player targets unit 3 or 7 the camera moves quickly toward them.
        if ((player.targetIndex == 3) || (player.targetIndex == 7)) {
          targetSpeedX = 10;
        } else if (panelVisible && targetX < 450) {
          selectedMode = true;
        }
      }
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
        widthOffset = selectedMode ? 80 : 0;
      }

      // Horizontally the target stays 40..45 + widthOffset pixels from the left edge: with the
      // default 75 it sits at 115..120.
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

      // Vertically the target stays between 120 and 280 pixels from the top.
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

      if (inputLocked) {
        // Packed as x/2 plus (y/2) << 9: baseX 300 and baseY 100 store 150 + (50 << 9) = 25750,
        // and playback doubles both halves.
        viewPositions[activeView] = (short) (baseX >> 1);
        viewPositions[activeView] = (short) (viewPositions[activeView] | ((baseY >> 1) << 9));
        viewStates[0 + (activeView * 3) + 0] = (short) (bullets[0].animId | (bullets[0].frame << 8));
        viewStates[390 + (activeView * 3) + 0] = (short) (bullets[1].animId | (bullets[1].frame << 8));
        viewStates[780 + (activeView * 3) + 0] = (short) (bullets[2].animId | (bullets[2].frame << 8));
        viewStates[1170 + (activeView * 3) + 0] = (short) (bullets[3].animId | (bullets[3].frame << 8));
      }
    } else {
      baseX = (viewPositions[animFrame] & 511) << 1;
      baseY = ((viewPositions[animFrame] & 0xffff) >> 9) << 1;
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
   * Keeps the wrap-around tile buffer matching the camera, drawing only newly exposed tiles, then
   * blits the view in up to four pieces.
   */
  static void refreshViewport(int cameraX, int cameraY) {
    int tileX = cameraX >> 4;
    int tileRight = tileX + 15;
    int tileY = cameraY >> 4;
    int tileBottom = tileY + mapTiles;
    // A jump of more than 16 columns or 21 rows, or an animating request, redraws the whole
    // buffer.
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
    // Moving right draws columns after the last one drawn; moving left draws the columns now at
    // the left.
    if (tileLeft != tileX) {
      if (tileLeft < tileX) {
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
    // Example at cameraX 200: the right edge wraps to 184, so the left piece is 56 pixels from
    // buffer x 200 and the right piece 184 pixels from 0, drawn at screen x 56.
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
   * Draws map tiles from startX..endX and startY..endY into the buffer at positions wrapped to its
   * size.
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
        // Tiles outside the map are left undrawn.
        int tileIndex = tx >= 0 && tx < mapWidth2 && ty >= 0 && ty < mapHeight
            ? ((ty * mapWidth2) + tx) << 1
            : -1;
        if (tileIndex >= 0) {
          int tileId = (mapDataLocal[tileIndex + 1] & 255)
              | ((mapDataLocal[tileIndex] & 15) << 8);
          int mirrorFlag = mapDataLocal[tileIndex] & 128;
          int flipFlag = mapDataLocal[tileIndex] & 64;
          boolean drawFromFirst = (mapDataLocal[tileIndex] & 32) == 0;
          // Bit 5 of the first byte chooses the second tile image.
          int numPerRow = drawFromFirst ? mapColumns : tileColumns;
          int imageY = (tileId / numPerRow) << 4;
          int imageX = (tileId % numPerRow) << 4;
          // tile bits 7 and 6 select the drawRegion transform
          int flip = 0;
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
          // Tiles whose row is past the image height are skipped.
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

  /**
   * Clips to the screen rectangle and draws the buffer so buffer point (startX, startY) lands at
   * (offsetX, offsetY).
   */
  private static void drawLayer(int startX,
      int startY,
      int width,
      int height,
      int offsetX,
      int offsetY) {
    setClipRect(graphics, offsetX, offsetY, width, height);
    drawImageAt(bufferImage, offsetX - startX,
        offsetY - startY);
  }

  /**
   * Fills and/or outlines a rectangle, -1 meaning skip fill or border; the clip is reset to full
   * screen first.
   */
  public static void drawFrame(int fillColor,
      int borderColor,
      int x,
      int y,
      int width,
      int height) {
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
    graphics.drawImage(image, x + 0, y + 0, 20);
  }

  public static void fillRectAt(int x, int y, int width, int height) {
    graphics.fillRect(x + 0, y + 0, width, height);
  }

  /**
   * Draws soft key labels, given as string indices or read from fields 2 and 3 of the selected
   * menu row plus 73.
   */
  public static void drawSoftLabels(boolean enabled, int leftKey,
      int rightKey) {
    if (enabled) {
      if (leftKey >= 0) {
        drawWrappedText(
            strings[leftKey], 3, 320 -
                fontHeights[0] - 3, 0);
      }
      if (rightKey >= 0) {
        drawWrappedText(
            strings[rightKey], 237, 320 -
                fontHeights[0] - 3, 32);
      }
    } else {
      int leftIndex = getSignedLevelByte((currentScreen + 1) + currentSelection, 2);
      int rightIndex = getSignedLevelByte((currentScreen + 1) + currentSelection, 3);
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

  /**
   * Text moves left 2 pixels per frame and is drawn twice, totalWidth apart, so it loops. With 300
   * the cycle is 150 frames.
   */
  public static void drawScrollingText(String text,
      int startX,
      int totalWidth,
      int y) {
    int halfWidth = totalWidth;

    int width = halfWidth / 2;
    int offset = (int) (-frameCounter % width);
    offset *= 2;
    drawWrappedText(text, offset, startX, y);
    drawWrappedText(text, offset + halfWidth, startX, y);
  }

  /**
   * Draws a string at the position and with the flags stored for it in levelPtrs.
   */
  public static void drawStringIndex(int index) {
    drawWrappedText(
        strings[index], levelPtrs[index << 1] >> 16,
        levelPtrs[index << 1] & 65535, levelPtrs[(index << 1) + 1]);

  }

  /**
   * Draws one string at another string's stored position and flags.
   */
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
    // Example flags: 8192 is font 2, left aligned; 8224 font 2, right aligned; 16 font 0, centred.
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
    int maxWidth = (flags & -16777216) >> 24 & 255;
    boolean drawBackground = false;
    boolean boldFlag = false;
    // Without flag 0x100 lines wrap at 240 pixels; a width of 255 turns wrapping off and the whole
    // text is one line with no measured width.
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

    // Bubble mode resumes the text at the current page with its colour.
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
      while (lineEnd < textLen) {
        if (!autoBreak) {
          break;
        }
        char ch = text.charAt(lineEnd);
        if (ch == '^') {
          lineEnd++;
          break;
        }
        // '|' and its digit switch colour and take no width.
        if (ch == '|') {
          lineEnd += 2;
          continue;
        }
        // '$' and its digit change font, or with flag 0x800 the colour to 1 or 0.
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
          cX += sprites[fontIndex].getFrameWidth(rowFlagBytes[ch - 191])
              + 0;
        } else if (ch == 123) {
          cX += sprites[fontIndex].getFrameWidth(97)
              + 0;
        } else {
          cX += 5;
        }
        // On overflow the line ends at the last break point, if any, and continues after it.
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
        // A space before '!' or ':' is not a break point, so those marks never start a line.
        if (ch == ' ') {
          char nextChar = (char) 0;
          if (lineEnd + 1 < textLen) {
            nextChar = text.charAt(lineEnd + 1);
          }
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
            glyph = rowFlagBytes[glyph - 191];
          }
          // Lines outside the screen's range are not drawn.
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

      // In bubble mode a page holds 5 lines in lessons, 3 in scenes and 2 otherwise; a full page
      // records where the next one starts and stops here.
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
    // The widest line's width goes to fontHeight for callers to use.
    fontHeight = totalWidth;
    return lineCount;
  }

  /**
   * Expands "~n" placeholders, then draws with wrapping: 0..7 a name, 8 and 9 the team names, 'A'
   * the region team, others a background label.
   */
  static void drawMessage(int stringIndex, int startX, int startY, int flags) {
    String text = strings[stringIndex];
    int i = 0;
    int len = text.length();
    // expand "~n" placeholders; inserted text is scanned again
    while (i < len) {
      if (text.charAt(i) == '~') {
        int placeholder = text.charAt(i + 1) - 48;
        String replacement;
        if (placeholder <= 7) {
          Racer.setSpriteId(placeholder, false);
          replacement = textIndex < 4 ? memberNames[textIndex] : strings[textIndex];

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
        // Stepping back rescans from the insertion point, so placeholders inside inserted text are
        // expanded too.
        i--;
        len += replacement.length() - 2;
        if (i < 0) {
          i = 0;
        }
        continue;
      }
      i++;
    }
    drawWrappedText(text, startX, startY, 256 + flags);
    bubbleActive = false;
  }

  static void drawRoundBox(int x, int y, int width, int height, int arcW,
      int arcH) {
    graphics.fillRoundRect(x + 0, y + 0, width, height, arcW, arcH);
  }

  /**
   * Draws a scripted bubble: a box on the side of the speaker, a tail sprite, and one page of
   * text, turning pages every 40 frames.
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
    drawMessage(bubbleData[bubbleIndex *
        6
        + 1] - 3, x + 3, y + 6, -1744822272);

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

  /**
   * True while any key in mask is held down.
   */
  public static boolean isKeyPressed(int mask) {
    return (heldKeys & mask) != 0;
  }

  /**
   * True only on the frame after one of the keys in mask was pressed.
   */
  public static boolean isKeyHeld(int mask) {
    return (heldKeys2 & mask) != 0;
  }

  /**
   * Same test on the copy of this frame's new presses.
   */
  public static boolean isTouchFlag(int mask) {
    return (flags & mask) != 0;
  }

  public static boolean testMask(int value, int mask) {
    return (value & mask) != 0;
  }

  /**
   * Maps key codes to bits: -1..-5 to 1..16, digits to 256 << digit ('5' gives 8192), -7 and -6 to
   * bits 20 and 21, '*' and '#' to 262144 and 524288. Other keys give 0.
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

  /**
   * Records the press for the next frame and which key group it came from.
   */
  protected void keyPressed(int keyCode) {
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

  /**
   * Records the release for the next frame.
   */
  protected void keyReleased(int keyCode) {
    keyEvents |= keyCodeToMask(keyCode);
    fadeStep = 0;
    currentKeyMask = 0;
  }

  /**
   * Drops every pending and held key, so nothing carries over to the next frame.
   */
  public static void clearKeyState() {
    keyEvents = 0;
    pressedMask = 0;
    heldKeys = 0;
    currentKeyMask = 0;
    heldKeys2 = 0;
    heldMask = 0;
    currentKeys = 0;
  }

  /**
   * Removes the action keys (8208) and key 0 (256) from the held set, so they must be pressed
   * again.
   */
  public static void clearHeldFlags() {
    heldKeys &= -8209;
    heldKeys &= -257;
  }

    // Latches the keys pressed and released since the last frame into the held-key state.
    private static void updateKeys() {
        // Presses are merged before releases are removed. A key pressed and released within one
        // frame therefore still shows in flags for that frame but does not stay held.
        heldKeys2 = pressedMask;
        flags = pressedMask;
        heldMask = keyEvents;
        heldKeys |= heldKeys2;
        heldKeys &= ~heldMask;
        // Clearing the gathered masks makes each press appear in heldKeys2 for exactly one frame.
        pressedMask = 0;
        keyEvents = 0;

        // Counts the frames left or right is held on the stat screen, or key 0 in training.
        if ((GameCanvas2.gameState == 13 && (isKeyPressed(4100) || isKeyPressed(0x4008)))
                || (GameCanvas2.difficulty == 16 && isKeyPressed(256))) {
            GameCanvas2.fadeStep++;
        }
        // Any new key other than 0 clears the unit's hide lock.
        if (Unit.hideLocked) {
            if ((heldKeys2 != 0) && (!isKeyHeld(256))) {
                Unit.hideLocked = false;
            }
        }
        if (Unit.hideRequested) {
            if ((heldKeys2 != 0) && (!isKeyHeld(0x2010))) {
                Unit.hideRequested = false;
            }
        }
        // currentKeys holds every key held or newly pressed this frame.
        currentKeys = 0;
        currentKeys |= heldKeys;
        currentKeys |= heldKeys2;
    }

    protected void hideNotify() {
        stopPlayer();
        hidden = true;
        // The track is parked in pendingLoad so showNotify can request it again. Clearing
        // currentTrack lets queueTrack accept the same id later.
        if (currentTrack != -1) {
            pendingLoad = currentTrack;
            currentTrack = -1;
        }
        Thread.yield();
    }

    /**
     * On return, resets keys and timing; a running match opens its menu, while other screens
     * restart the parked track.
     */
    protected void showNotify() {
        heldKeys2 = 0;
        heldMask = 0;
        heldKeys = 0;
        pressedMask = 0;
        keyEvents = 0;
        clockMillis = System.currentTimeMillis();
        prevTime = System.currentTimeMillis();
        clearKeyState();
        needsRedraw = true;

        if (!((gameState == 5)
                || ((gameState == 10) && (idleTicks < 20)))) {
            if (gameState == 3 && inGame) {
                currentSelection = 1;
            } else if (gameState != 8 && pendingLoad >= 0 && gameState != 4) {
                music.order(pendingLoad);
                pendingLoad = -1;
            }
        } else {
            if (idleCounter >= 0 && awaitingInput && gameState == 5) {
                gameState = 8;
                loadStep = 0;
                menuMode = 2;
                needsRedraw = true;
                inGame = true;
            } else {
                setScreen(40, 1, false);
            }
        }
        hidden = false;
    }

    /**
     * Loads the strings for the language, "/STFO/" + (1 - languageIndex) + "str.bin": a count,
     * then each string followed by a flag byte and, when it is 1, two position ints.
     */
    public static void loadStrings() {
        try {
            StringBuffer dataPath = new StringBuffer().append("/STFO/");
            GloftGLMH gameInstance = GameController.game;
            int lang = 1 - GloftGLMH.languageIndex;
            DataInputStream strSource = openResource(dataPath.append(String.valueOf(lang)).append("str.bin").toString());
            int numstrings = strSource.readUnsignedShort();
            strings = new String[numstrings];
            levelPtrs = new int[numstrings << 1];
            for (int i = 0; i < numstrings; i++) {
                strings[i] = strSource.readUTF();
                if (strSource.readByte() == 1) {
                    levelPtrs[i << 1] = strSource.readInt();
                    levelPtrs[(i << 1) + 1] = strSource.readInt();
                }
            }
            closeStream(strSource);
            strSource = null;
            strSource = openResource("/STFO/about.bin");
            strSource.readUnsignedShort();
            title = strSource.readUTF();
            strSource.readByte();
            info = strSource.readUTF();
            closeStream(strSource);
            strSource = null;
            // Needs at least 557 strings. Any failure is swallowed and can leave strings partly
            // filled.
            strings[555] = new StringBuffer().append(strings[555]).append(title).toString();
            strings[556] = new StringBuffer().append(strings[556]).append(info).toString();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds an image from a stored file: three little-endian lengths, two blocks and a row of
     * palette blocks; block index is placed between the two before decoding.
     */
    public static Image loadSpriteFrame(byte[] data, int index) {
        int header1 = readUnsignedShortLE(data, 0);
        int frameDataSize = readUnsignedShortLE(data, 2);
        int header3 = readUnsignedShortLE(data, 4);
        int totalSize = header1 + frameDataSize + header3;
        byte[] rearranged = new byte[totalSize];
        System.arraycopy(data, 6, rearranged, 0, header1);
        System.arraycopy(data, 6 + header1, rearranged, header1 + header3, frameDataSize);
        int sourceOffset = 6 + header1 + frameDataSize + 2;
        // Example: index 2 takes the block at sourceOffset + 2 * header3.
        int frameOffset = index * header3;
        System.arraycopy(data, sourceOffset + frameOffset, rearranged, header1, header3);
        return Image.createImage(rearranged, 0, header1 + header3 + frameDataSize);
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    static int readUnsignedShortLE(byte data[], int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Opens a resource on the class path as a data stream.
     */
    public static DataInputStream openResource(String path) {
        Object sync = new Object();
        return new DataInputStream(sync.getClass().getResourceAsStream(path));
    }

    /**
     * Reads chunk chunkIny of a chunked resource and closes the stream; any failure returns null.
     */
    public static byte[] readChunk(DataInputStream in, int chunkIny) {
        try {
            skipToChunk(in, chunkIny);
            byte[] y = new byte[lookupSz];
            in.readFully(y);
            in.close();
            in = null;
            return y;
        } catch (Exception e) {
            in = null;
            return null;
        }
    }

    // Reads the chunk offset table and positions the stream at the start of chunk idx.
    static void skipToChunk(DataInputStream in, int idx) throws Exception {
        // A table of big-endian end offsets: chunk idx runs from the end of chunk idx - 1 (or 0)
        // to its own end. Table (100, 250) gives chunk 1 at 100 with 150 bytes.
        lookupSz = in.readUnsignedShort();
        lookup = new byte[lookupSz << 1];
        in.readFully(lookup);
        int start = 0;
        int end;
        if (idx > 0) {
            start = readUnsignedShortBE(lookup, (idx - 1) << 1);
            if (highWordFlag) {
                start += 65536;
            }
        }
        end = readUnsignedShortBE(lookup, idx << 1);
        lookupSz = end - start;
        if (highWordFlag) {
            lookupSz += 65536;
        }
        in.skip(start);
    }

    static int readUnsignedShortBE(byte x[], int ofs) {
        return ((x[ofs] & 0xFF) << 8)
                | (x[ofs + 1] & 0xFF);
    }

    /**
     * Sign-extends: bytes 0xFF, 0xFE give -2.
     */
    static int readShortBE(byte x[], int ofs) {
        return (x[ofs] << 8)
                | (x[ofs + 1] & 0xFF);
    }

    /**
     * Stores only the low 16 bits, high byte first.
     */
    static void writeShortBE(byte data[], int ofs, int value) {
        data[ofs + 1] = (byte) (value & 0xFF);
        data[ofs] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Closing errors are ignored and garbage is collected.
     */
    public static void closeStream(InputStream p) {
        try {
            p.close();
            p = null;
        } catch (Exception e) {
        }
        collectGarbage();
    }

    /**
     * Result 51 edits the 6-char player name at saveData[21..26]. Otherwise the name of team
     * `selectedTeam` is edited, 8 chars at 28, 37, 46 or 55.
     */
    static void showNameEntry() {
        int pos;

        drawFrame(false);
        char[] name;
        int len;
        int width;
        int x;
        int txtOfs;
        int y;

        if (currentScreen == 51) {
            drawStringIndex(204);
            drawMessage(strings[207] + " 1/2");
            pos = 21;
            name = pname;
            len = 6;
            width = 88;
            x = 64;
            txtOfs = 90;
            y = 20;
        } else {
            if (selectedTeam == 0) {
                drawMessage(strings[236] + " 1/3");
            } else {
                drawMessage(strings[208] + "-" + selectedTeam + "   1/3");
            }
            if (selectedTeam == 0) {
                drawStringAt(205, 204);
                pos = 28;
            } else {
                if (selectedTeam == 1) {
                    drawStringAt(206, 204);
                    pos = 37;
                } else {
                    if (selectedTeam == 2) {
                        drawStringAt(206, 204);
                        pos = 46;
                    } else {
                        drawStringAt(206, 204);
                        pos = 55;
                    }
                }
            }
            name = savestr;
            len = 8;
            width = 78;
            x = 84;
            txtOfs = 80;
            y = 20;
        }

        // An empty name hides the confirm label and puts the cursor back at 0.
        boolean isc = name[0] != 0;
        if (isc && savestr3Pos > 0) {
            drawSoftLabels(true, 79, 78);
        } else {
            savestr3Pos = 0;
            drawSoftLabels(true, -1, 75);
        }

        GameCanvas2.drawFrame(5325117, -1, width, 140, x, y);
        for (int j = 0; j < len; j++) {
            savestr3[j] = name[j];
            drawWrappedText(String.valueOf(savestr3[j]), txtOfs + (j * 10), 146, 8192);
            if (j == savestr3Pos && (GameCanvas2.frameCounter % 12L) >= 6L) {
                drawWrappedText("-", txtOfs + (j * 10), 153, 8192);
            }
        }

        // With no key down the cursor moves on after one idle second, once a letter has been
        // typed.
        if (currentKeyMask == 0) {
            long time = System.currentTimeMillis();
            long timeDiff = time - prevTime;
            if (timeDiff > 1000) {
                if ((savestr3Pos < (len - 1)) && (name[savestr3Pos] != 0) && (needUpdate)) {
                    needUpdate = false;
                    savestr3Pos++;
                    offset = 0;
                }
                prevTime = time;
            }
            return;
        }

        // Right (mask 8) moves the cursor over an existing letter.
        if (((currentKeyMask & 8) != 0)) {
            if (name[savestr3Pos] != 0) {
                savestr3Pos++;
                if (savestr3Pos > (len - 1)) {
                    savestr3Pos = (len - 1);
                } else {
                    offset = 0;
                }
                needUpdate = false;
            }
        } else if ((currentKeyMask & 0x100000) != 0) {
            offset = 0;
            if (savestr3Pos > 0) {
                if (name[savestr3Pos] == 0) {
                    savestr3Pos--;
                }
                name[savestr3Pos] = 0;
                needUpdate = true;
            } else {
                char[] empty = new char[len];
                savestr3Pos = 0;
                if (currentScreen == 51) {
                    setScreen(50, saveData[18], false);
                } else {
                    int count = 0;
                    for (int j = 0; j < len; j++) {
                        saveData[pos + j] = (byte) empty[j];
                        if (empty[j] != 0) {
                            count++;
                        }
                    }
                    memberNames[selectedTeam] = new String(empty, 0, count);
                    if (selectedTeam == 0) {
                        setScreen(52, 0, false);
                    } else if (selectedTeam == 1) {
                        setScreen(81, 0, false);
                    } else {
                        selectedTeam--;
                        setScreen(67, 0, false);
                    }
                }
                clearKeyState();
            }
        } else if (((currentKeyMask & 0x200000) == 0 && (currentKeyMask & 16) == 0) || savestr3Pos <= 0) {
            if ((currentKeyMask & 0x3fc00) != 0) {
                cycleChar(len, name);
                prevTime = System.currentTimeMillis();
            }
        } else {
            if (name[0] == 0) {
                return;
            }
            offset = 0;
            int count = 0;
            for (int j = 0; j < len; j++) {
                saveData[pos + j] = (byte) name[j];
                if (name[j] != 0) {
                    count++;
                }
            }
            if (currentScreen == 51) {
                playerName2 = new String(name, 0, count);
                setScreen(52, 0, false);
            } else {
                backupStats(-1);
                memberNames[selectedTeam] = new String(name, 0, count);
                setScreen(61, 0, false);
                // Byte 10 of the edited record is set to 100.
                checksumBlocks[selectedTeam][10] = 0x64;
            }
            clearKeyState();
        }
        currentKeyMask = 0;
    }

    // Multi-tap text entry: repeated presses of the same key cycle through its letters.
    private static void cycleChar(int length, char[] name) {
        // A different key moves on and starts a new letter; the same key cycles its group. Key 2
        // gives A, B, C and then A again.
        needUpdate = true;
        if ((((currentKeyMask & offset) == 0) && (offset != 0))) {
            if ((savestr3Pos < (length - 1))) {
                savestr3Pos++;
                name[savestr3Pos] = savdchr[charIndex];
                offset = currentKeyMask;
            }
        } else {
            if ((offset == 0) && (savdchr[charIndex] != name[savestr3Pos])) {
                name[savestr3Pos] = (char) (savdchr[charIndex] - 1);
            }
            name[savestr3Pos] += 1;
            if ((name[savestr3Pos] >= savdchr[charIndex + 1]) || (name[savestr3Pos] <= (savdchr[charIndex] - 1))) {
                name[savestr3Pos] = savdchr[charIndex];
            }
            offset = currentKeyMask;
        }
        currentKeyMask = 0;
    }

    /**
     * Vibrates for one second when the vibration option is 1.
     */
    static void vibrate() {
        try {
            if (saveData[2] == 1) {
                display.vibrate(1000);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs between frames: a stop request wins over a queued track.
     */
    public static void playPendingMusic() {
        if (savedChartTrack != -1) {
            music.orderStop();
            currentTrack = -1;
            savedChartTrack = -1;
        } else {
            if (currentReplayTrack != -1) {
                music.order(currentReplayTrack);
                currentReplayTrack = -1;
            }
        }
    }

    /**
     * Queues a track for the run loop; training ignores ids above 3 and nothing is queued with
     * sound off.
     */
    public static void queueTrack(int trackId) {
        if (difficulty == 16) {
            if (trackId > 3) {
                return;
            }
        }
        if (saveData[1] != 0) {
            if (trackId != currentTrack) {
                currentReplayTrack = trackId;
                return;
            }
        }
    }

    /**
     * Setting 0 makes the next playPendingMusic stop the music and drops any queued track.
     */
    public static void clearMusicQueue() {
        savedChartTrack = 0;
        currentReplayTrack = -1;
    }

    /**
     * Resets team data but keeps the settings in bytes 0..16 and byte 64, then loads defaults from
     * Team.bin.
     */
    static void resetSaveData() {
        byte flag = saveData[64];
        for (int i = 17; i < saveData.length; i++) {
            saveData[i] = 0x00;
        }
        saveData[64] = flag;
        saveData[66] = 1;
        saveData[74] = 52;
        byte[] data = readChunk(openResource("/STFO/Team.bin"), 0);
        int i = 0;
        i += 2;
        for (int index = 0; index < 7; index++) {
            i += 2;
            saveData[index + 75] = (byte) readShortBE(data, i);
        }
        for (int j = 0; j < 4; j++) {
            i += 2;
            for (int k = 0; k < 10; k++) {
                // Members 0..2 get eight values and member 3 ten; byte 10 holds the member's
                // number.
                if (j >= 3 || k < 8) {
                    i += 2;
                    saveData[82 + ((j * 13) + k)] = (byte) readShortBE(data, i);
                }
            }
            saveData[82 + (j * 13) + 10] = (byte) j;
        }

        saveData[94] = 10;
        pname = new char[6];
        playerName2 = new String(pname);
        savestr = new char[8];
        memberNames[0] = new String(savestr);
        memberNames[1] = new String(savestr);
        memberNames[2] = new String(savestr);
        memberNames[3] = new String(savestr);
        selectedTeam = 0;
    }

    /**
     * Adds param free points to members start..s, capped so points plus the four stats stay at
     * most 400: 10 points, 395 in stats and param 6 give 5.
     */
    static void adjustStats(int param, int T) {
        int s;
        int start = T;
        boolean hasEvo = (T == -1);
        if (hasEvo) {
            start = 0;
            // With T = -1 all four members take part up to tier 8 and only member 0 beyond it; a
            // given T beyond tier 8 and above 0 takes none.
            s = (saveData[20] <= 8) ? 3 : 0;
        } else {
            s = (saveData[20] <= 8) ? T : 0;
        }
        for (int pkm = start; pkm <= s; pkm++) {
            int rem = readUnsignedShortBE(saveData, (82 + ((pkm + 1) * 13)) - 2) + param;
            int sum = 0;
            for (int stat = 0; stat < 4; stat++) {
                sum += saveData[82 + (pkm * 13) + STAT_SLOTS[pkm][stat]];
            }
            if (rem + sum > 400) {
                rem = 400 - sum;
            }
            writeShortBE(saveData, (82 + ((pkm + 1) * 13)) - 2, rem);
        }
    }

    static void backupStats(int param) {
        int T = param;
        boolean hasOpt = (param == -1);
        if (hasOpt) {
            // With -1, bytes 3..12 of all four records are copied into a fresh checksumBlocks. Any other
            // value copies records 0..param back from checksumBlocks, so that copy must exist first.
            checksumBlocks = new byte[4][13];
            T = 3;
        }
        for (int pokemon = 0; pokemon <= T; pokemon++) {
            for (int stat = 3; stat < 13; stat++) {
                int val = (pokemon * 13);
                if (hasOpt) {
                    checksumBlocks[pokemon][stat] = saveData[82 + val + stat];
                } else {
                    saveData[82 + val + stat] = checksumBlocks[pokemon][stat];
                }
            }
        }
        // Also resets the cursor row.
        comboCount = 0;
    }

    /**
     * Restarts the member from its saved values, then spends every free point one at a time on
     * random stats below 100; stops when all are at 100.
     */
    static void distributeStatPoints() {
        for (int j = 3; j < 13; j++) {
            checksumBlocks[selectedTeam][j] = saveData[82 + (selectedTeam * 13) + j];
        }
        int remaining = readUnsignedShortBE(checksumBlocks[selectedTeam], 11);
        if (remaining > 0) {
            boolean flag;
            do {
                flag = true;
                int r = Sprite.randomRange(0, 4);
                for (int m = 0; m < 4; m++) {
                    int idx = (r + m) % 4;
                    if (checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][idx]] < 100) {
                        checksumBlocks[selectedTeam][STAT_SLOTS[selectedTeam][idx]] += 1;
                        remaining--;
                        flag = false;
                        break;
                    }
                }
            } while ((remaining > 0) && !flag);
            writeShortBE(checksumBlocks[selectedTeam], 11, remaining);
            changed = true;
        }
    }

    /**
     * Opens the save record: with skip it writes saveData, otherwise it reads it and rebuilds the
     * names. A missing record is created with defaults; errors are ignored.
     */
    static void loadSaveData(boolean skip) {
        try {
            save = RecordStore.openRecordStore("SFB", true);
            lst = save.enumerateRecords(null, null, false);
            if (!lst.hasNextElement()) {
                resetSaveData();
                saveData[6] = 1;
                saveData[3] = -1;
                saveData[0] = 0;
                saveData[7] = 1;
                saveData[1] = 1;
                saveData[2] = 1;
                save.addRecord(saveData, 0, saveData.length);
            } else if (skip) {
                save.setRecord(lst.nextRecordId(), saveData, 0, saveData.length);
            }
            // With skip set, this writes saveData into the existing record, or creates it.
            if (!skip) {
                if (lst.hasNextElement()) {
                    int recId = lst.nextRecordId();
                    save.getRecord(recId, saveData, 0);
                }
                int j = 0;
                int i = 0;
                while ((i < 6) && (saveData[((21 + i))] != 0)) {
                    pname[i] = (char) (saveData[((21 + i))]);
                    j++;
                    i++;
                }
                playerName2 = new String(pname, 0, j);
                j = 0;
                i = 0;
                while ((i < 8) && (saveData[((28 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((28 + i))]);
                    j++;
                    i++;
                }
                memberNames[0] = new String(savestr, 0, j);
                j = 0;
                i = 0;
                while ((i < 8) && (saveData[((37 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((37 + i))]);
                    j++;
                    i++;
                }
                memberNames[1] = new String(savestr, 0, j);
                j = 0;
                i = 0;
                while ((i < 8) && (saveData[((46 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((46 + i))]);
                    j++;
                    i++;
                }
                memberNames[2] = new String(savestr, 0, j);
                j = 0;
                i = 0;
                while ((i < 8) && (saveData[((55 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((55 + i))]);
                    j++;
                    i++;
                }
                memberNames[3] = new String(savestr, 0, j);
            }
            save.closeRecordStore();
            lst.destroy();
            save = null;
            lst = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * True when exactly one argument is true.
     */
    public static boolean xor(boolean aik, boolean relo) {
        return ((!aik) && (relo) || (aik & (!relo)));
    }

    /**
     * Stops, deallocates and closes the player; returns false only on an exception.
     */
    public synchronized boolean stopPlayer() {
        try {
            if (musicPl != null) {
                if (musicPl.getState() == Player.STARTED) {
                    musicPl.stop();
                }
                if (musicPl.getState() != Player.CLOSED) {
                    musicPl.deallocate();
                }
                if (musicPl.getState() != Player.CLOSED) {
                    musicPl.close();
                }
                musicPl = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts a MIDI track from the loaded chunks at full volume, unless music is off or a running
     * player must be kept.
     */
    public synchronized void playTrack(int midiIndex) {
        try {
            if (musicReady == false) {
                return;
            }
            // With firstRun set, a player that is already running is left alone rather than
            // restarted.
            if (firstRun) {
                if (musicPl != null && musicPl.getState() == Player.STARTED) {
                    return;
                }
            }
            if (stopPlayer()) {
                musicPl = Manager.createPlayer(new ByteArrayInputStream(
                        ResourceLoader.chunks[midiIndex]), "audio/midi");
                musicPl.realize();
                VolumeControl vc = (VolumeControl) ((Controllable) musicPl).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(100);
                }
                vc = null;
                musicPl.prefetch();
                musicPl.start();
                currentTrack = midiIndex;
                currentReplayTrack = -1;
            }
        } catch (Exception ignored) {
        }
    }


  /**
   * Sets up the exhibition match: teams 45 and 43, mode 32, a 90-second limit, saved as
   * saveData[5] = 2.
   */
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
    delay = delays[difficulty3];
    idleCounter = -1;
    awaitingInput = false;
  }


  /**
   * Menu driver for gameState 3: moves the selection past hidden rows, then acts on confirm or
   * back.
   */
  public static void handleInput()
  {
    int itemCount = getLevelByte(currentScreen,5);
    int entryIndex = currentScreen + currentSelection + 1;
    int entryType = getLevelByte(entryIndex,4);


    if (isKeyHeld(65538)) {
      // Down from item 1 of the main menu skips five rows; up from item 7 jumps back.
      if ((inGame) || (currentSelection != 1))
      {
        currentSelection = ((currentSelection + 1) + itemCount) % itemCount;

      } else
      {
        currentSelection = ((currentSelection + 6) + itemCount) % itemCount;
      }
      // Rows labelled 33 and 40 are skipped, and 41 only over a match.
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

      if (getLevelByte(currentScreen + currentSelection + 1,0) + 28 == 40)
      {
        currentSelection = ((currentSelection - 1) + itemCount) % itemCount;
      }

      clearKeyState();
    }


    if (isKeyHeld(2105360)) {
      // The press is latched in heroCount and handled below in this same call. Clearing the key
      // state makes one press act once.
      heroCount = 2105360;

      if (currentScreen == 24)
      {
        animFrame2 = currentSelection;
      }

      clearKeyState();
    }


    if (isKeyHeld(1048576)) {
      heroCount = 1048576;

      if (currentScreen == 24)
      {
        animFrame2 = currentSelection;
      }

      clearKeyState();
    }

     int target;

    if (heroCount == 2105360) {
      heroCount = 0;


      // Type 1 opens a submenu, storing the return screen and selection in its header.
      switch (entryType) {
        case 1:
          titleY = 86;


          target = getLevelByte(entryIndex,5);
          getLevelByte(target + 1,4);

          setLevelByte(target,3,currentScreen);
          setLevelByte(target,4,currentSelection);

          setScreen(target,0, false);


          handleMenuAction(false);
          break;
        // Type 2 runs an action chosen by field 5.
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
              comboCount = 0;

              levelIndex = 0;
              cursorY2 = 0;
              counter2 = 0;
              choiceB =  Sprite.randomRange(0,40);
              choiceA =  Sprite.randomRange(0,40);
              idleCounter = -1;
              awaitingInput = false;
              teamPage = 0;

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
        // Type 3 cycles the option value: with two values, 1 becomes 0.
        case 3:
           target = getLevelByte(entryIndex,6);
          int b1 = getLevelByte(entryIndex,5);
          int b2 = getLevelByte(b1,5);
          setLevelByte(entryIndex,6,(target + 1 + b2) % b2);
          handleMenuAction(true);
          break;
        default:
          break;
      }
    }

    // Back returns to the screen stored in field 3 when above 0.
    if (heroCount == 1048576) {
      heroCount = 0;
      handleMenuAction(false);
      int screen = getSignedLevelByte(currentScreen,3);
      getSignedLevelByte(currentScreen,4);
      if (screen > 0) {
        setScreen(screen,0, false);
      }
    }
  }

  /**
   * With apply, saves the option just changed or resumes play; otherwise leaving screen 40 resumes
   * play and opening screen 35 copies the saved options into its rows.
   */
  public static void handleMenuAction(boolean apply) {
    int entry = currentScreen + 1 + currentSelection;

    if (apply) {
      switch (entry) {
        case 36:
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
      // Lower objects on screen have a larger posY and are drawn later, so they appear in front.
      keys[heroCount] = heroCount < 8 ? enemies[heroCount].posY : (heroCount < 12 ? bullets[heroCount - 8].posY : player.posY);
    }

    for (int b = 0; b < drawOrder.length - 1; b++) {
      int heroCount = keys[drawOrder[b]];
      for (int heroCount2 = b + 1; heroCount2 < drawOrder.length; heroCount2++) {
        if (heroCount >= keys[drawOrder[heroCount2]]) {
          // swap without a temporary
          drawOrder[b] = drawOrder[b] + drawOrder[heroCount2];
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

    // Over a menu only the HUD is drawn; a special round adds 20-pixel bars at top and bottom.
    if ((inGame) || (gameState == 8)) {
      heroCount = false;
    } else if (nextState >= 0) {
      drawFrame(0, -1, 0, 0, 240, 20);
      drawFrame(0, -1, 0, 300, 240, 20);
    }



    // During play a row banner, its blink, or the round banner replaces the HUD.
    if ((heroCount) && (advanceRound()))
    {
      drawTransition();
    }
    else if ((blinkCount > 0) && (heroCount))
    {
      drawFadeOut();
    }
    else if ((nextState >= 0) && (heroCount))
    {
      selectedItem = -1;

      drawTransition();
    }
    else {
      if ((nextState < 0) || (!heroCount)) {
        sprites[11].drawFrame(graphics, 1, 120, 163, 0, 0, 0, 0, -1);


        drawWrappedText(choiceB == 0 ? playerName2 : strings[tileMap[(choiceB - 1)]], 25, 9, 8192);

        drawWrappedText(choiceA == 0 ? playerName2 : strings[tileMap[(choiceA - 1)]], 215, 9, 8224);

        sprites[25].drawCell(graphics, choiceB == 0 ? (int)saveData[74] : choiceB - 1, 3, 4, 0, 0, -1);
        sprites[25].drawCell(graphics, choiceA == 0 ? (int)saveData[74] : choiceA - 1, 219, 4, 0, 0, -1);


        String rightText;
         String leftText;
        // Minutes and seconds below 10 are padded with strings[163]; score-target matches show
        // "--".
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
          // flashTimer counts only during play and drives the half-bar blink.
          flashTimer++;
        }

        drawProgressBar(0, 25,true);
        drawProgressBar(1, 146,true);


        drawWrappedText( "" + defaultValues[0], 112, 4, 4128);


        drawWrappedText( "" + defaultValues[1], 128, 4, 4096);
      }
    }
  }


  static void drawProgressBar(int soundA, int y, boolean a_fillBar)
  {
    // A bar's outline flashes for one frame when a_fillBar is set.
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
      drawSprite(11, 10 - soundA, flashTimer, 120, 160, 0, -1);
    } else if (health[soundA] >= 50) {
      // Width is health / 2 * 70 / 50, halving first: health 80 gives 40 * 70 / 50 = 56 px, and 99
      // gives 68. From 50 up the first 35 px alternate colour on flashTimer parity; at 100 a sprite
      // replaces the bar; negative health draws zero width.
      drawFrame(16772608, -1, y, 21, health[soundA] / 2 * 70 / 50, 6);


      if (flashTimer % 2 == 0) {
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



  /**
   * Builds a row for a special round: picks a pattern table by choice, a random row from it, item
   * spacing and speed, then resets round state.
   */
  public static void startRound(int choice)
  {
    confirmed2 = true;
    menuChoice = choice;
    int[][] target;

    if ((choice == 0) || (choice == 1)) {
      int level = characterIndex;
      // Characters 0 and 1 use the next entry of Unit.patterns once clearCount exceeds 3.
      if ((characterIndex < 2) && (clearCount > 3)) {
        level++;
      }

      target = Unit.patterns[level];
      barStep = Unit.speeds[level];
      roundStartTime = frameCounter;
    }
    else if (choice == 2) {
      target = Unit.bonusPatterns[characterIndex];
      barStep = Unit.speeds[characterIndex];
      roundStartTime = frameCounter;
    } else {
      // After a failure in choice 3 the pattern steps back two, not below the stage start, then on
      // by one: bonusC 5 and bonusD 3 give pattern 3.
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

   menuItems = new int[target[heroCount].length][3];


    if (difficulty == 16) {
      if (roundCount <= 8) {
        // Speed rises until roundCount passes 8, then stays fixed: roundCount 8 with bonusC 4
        // gives 6 + 2 + 2 = 10. It is set before the spacing loop, which uses it. Outside
        // difficulty 16, choice 3 keeps the previous barStep.
        barStep = 6 + roundCount / 4 + bonusC / 2;
      }
      roundCount += 1;
      hitFlag = false;
    }



    for (int heroCount2 = 0; heroCount2 < target[heroCount].length; heroCount2++) {
      menuItems[heroCount2][0] = spriteTable[target[heroCount][heroCount2]][0];

      // The first item always starts at x 185.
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

      // In choice 3, items of animation 20 are hold items.
      if (choice == 3) {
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
          // A hold item leaves room for the hold: at barStep 6 the next item is 38 + 36 + 9 =
          // 83 px further on.
          menuItems[heroCount2][1] = (menuItems[(heroCount2 - 1)][1] + 38 + barStep * 6 + 9);

        }
        else
        {
          menuItems[heroCount2][1] = (menuItems[(heroCount2 - 1)][1] + Sprite.randomRange(38,50));
        }


        // In choice 3 the second item is 76 pixels further on 20% of the time.
        if ((heroCount2 == 1) && (Sprite.randomRange(0,100) < 20) && (choice == 3))
        {
          menuItems[heroCount2][1] += 76;
        }
      }
    }

    firstItem = 0;

    gameOver2 = false;
    clearKeyState();

    Unit.roundActive = true;

    checkpointSet = true;

    selectedItem = -1;

    pendingAction = 0;

    blinkCount = 8;

    highlightColor = 65280;

    blinkCount2 = -1;

    stepping = false;

    pendingCommand = 0;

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
    // Rows stay frozen while a menu is open or the -6 key was just pressed; the return value tells
    // whether a row is active.
    if ((gameState == 3) || (heldKeys2 == 2097152)) {
      if (confirmed2) {
        return true;
      }
      return false;
    }

    if (confirmed2) {
      boolean advance = true;
      // Keys are ignored while the first item is further than 80 pixels away.
      if (menuItems[0][1] > 80) {
        heldKeys2 = 0;
      }

      if ((heldKeys2 != 0) && (!stepping)) {
        if (firstItem <= menuItems.length - 1) {
          // A hit needs this frame's key for the item and the item within 64 pixels of the left.
          if (isTouchFlag(spriteTable[(menuItems[firstItem][0] - 11)][1])) {
            if (menuItems[firstItem][1] <= 64)
            {

              if (idleCounter >= 0) {
                actionIndex = 26;
              }
              menuItems[firstItem][0] = -1;

              selectedItem = 0;
              blinkCount2 = 4;
              if (menuItems[firstItem][2] == 1) {
                stepping = true;
                return true;
              }

              if ((firstItem != menuItems.length - 1) || ((gameState == 10) && (menuItems[firstItem][2] != 0))) {
                firstItem += 1;
              } else
              {
                // Finishing the last item rolls a reward: with chances 30 and 10, a roll of 5
                // gives 2, 20 gives 1 and 50 gives 0.
                if ((menuChoice == 0) || (menuChoice == 1)) {
                  finished = true;
                  checkpointSet = true;
                  confirmed2 = false;

                  Unit.addScore(true, 6);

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
                    bonusReached = true;
                  }

                  return false;
                }
                else if (menuChoice == 2)
                {
                  finished = true;
                  confirmed2 = false;
                  pendingAction = 2;
                  return false;
                }
                else
                {
                  confirmed2 = false;
                  Unit.duelResult = 1;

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
        // fadeStep 0 is outside 1 to 10, so the release falls to the fail path below.
        if (fadeStep == 0) {
          if (hitFlag)
          {
            if (firstItem < menuItems.length - 1) {
              firstItem += 1;
              stepping = false;
            }
            else {
              confirmed2 = false;

              Unit.duelResult = 1;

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
        if (fadeStep >= 6) {
          hitFlag = true;
        }
        if ((fadeStep > 0) && (fadeStep <= 10)) {
          if (selectedItem >= 2) { selectedItem = 0; }
          advance = true;
        }
        else
        {
          advance = false;
        }
      }


      // An item past 24 pixels that was not hit fails the row.
      if (menuItems[firstItem][1] < 24)
      {
        if (menuItems[firstItem][0] >= 0) {
          advance = false;
        }
      }


      for (int heroCount2 = 0; heroCount2 < menuItems.length; heroCount2++) {
        menuItems[heroCount2][1] -= barStep;
      }

      // A failed row ends: training counts the failure and changes the flash colour, and the
      // result is queued.
      if (!advance) {
        finished = false;

        blinkCount = 8;


        if (gameState == 10) {
          Unit.duelResult = 2;

          bonusE += 1;

          highlightColor = 16711680;
        }


        if ((menuChoice != 0) && (menuChoice != 1)) {

          queueTrack(8);
          if (firstItem == 0) {
            pendingAction = 0;
          }
          else
          {
            pendingAction = 1;
          }


          confirmed2 = false; }
        else {
          confirmed2 = false;

          checkpointSet = false;

          queueTrack(8);
        }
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
    if (pendingCommand < 120) {
      pendingCommand += 22;
    }


    if ((blinkCount2 > 0) && (blinkCount2 % 2 == 0)) {
      drawFrame(65280, -1, 120 - pendingCommand, 0, pendingCommand * 2, 36);

      blinkCount2--;
    } else if (menuChoice == 0) {
      drawFrame(12917, -1, 120 - pendingCommand, 0, pendingCommand * 2, 36);
    } else if (menuChoice == 1) {
      drawFrame(0, -1, 120 - pendingCommand, 0, pendingCommand * 2, 36);
    } else {
      drawFrame(5904640, -1, 120 - pendingCommand, 0, pendingCommand * 2, 36);
    }


    setClipRect(graphics, 120 - pendingCommand, 0, pendingCommand * 2, 320);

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

      if (gameState == 5) {
        selectedItem += 1;
      }


      if (selectedItem >= (sprites[11].getCellIndex(22))) {
        selectedItem = -1;

      }
    }


    if (!confirmed2) {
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

    if ((frameCounter - roundStartTime <= 13L) && (idleCounter == -1)) {
      drawSprite(11, 32, frameCounter, 120, 160, 0, -1);
    }
  }


  static void drawFadeOut()
  {
    if (blinkCount % 2 == 0) {

      if (finished) {
        drawFrame(65280, -1, 120 - pendingCommand, 0, pendingCommand * 2, 36);
      } else {
        drawFrame(16711680, -1, 120 - pendingCommand, 0, pendingCommand * 2, 36);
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


    blinkCount -= 1;

    if (((menuChoice == 0) || (menuChoice == 1)) && (!checkpointSet)) {
      stripeTimer = 3;
    }
  }


  /**
   * Queue a timed game event.
   * Finds an empty slot in 'timers' and stores the event and tick.
   */
  public static void addTimer(int id, int arg, int ticks)
  {
    // Find an empty timer slot using tickCounter as index pointer
    while (flags2[(tickCounter * 3 + 2)] > 0)
    {
      tickCounter += 1;
    }

    // Store timer data: [id, arg, ticks]
    flags2[(tickCounter * 3 + 0)] = id;
    flags2[(tickCounter * 3 + 1)] = arg;
    // Ticks n fire on the n-th following call of updateTimers.
    flags2[(tickCounter * 3 + 2)] = ticks;
  }


  /**
   * Update all active timers.
   * Decrement countdowns and trigger events when timers expire.
   */
  public static void updateTimers() {
    // Loop through all timer slots (15 timers, each with 3 entries: id, arg, ticks)
    for (int soundA = 0; soundA < 15; soundA++) {
      // Check if this timer has finished (ticks == 1 means trigger now)
      if (flags2[(soundA * 3 + 2)] == 1) {
        // Reset the timer slot for reuse
        flags2[(soundA * 3 + 2)] = 0;
        // Fire the timer event (id, argument pair)
        handleEvent(flags2[(soundA * 3 + 0)], flags2[(soundA * 3 + 1)]);
      }
      // Otherwise, if ticks > 1, continue counting down
      else if (flags2[(soundA * 3 + 2)] > 1) {
        // Decrement the countdown by one tick
        flags2[(soundA * 3 + 2)] -= 1;
      }
    }
    // The stored unit index is passed as z and the event bit as event; the search for free slots
    // restarts from 0.
    tickCounter = 0;
  }

  /**
   * Builds one team's second kit row in sheet 1, frames 80..171; the second team reuses the first
   * team's frames when both set the same style bit.
   */
  static void drawRow(int param1, boolean paramBoolean)
  {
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
      int b = commandBuffer[(i + 4)] == 1 ? 10 : 11;
      sprites[m] = new SpriteSheet(readChunk(openResource(strings[b]), 0), 0);
      sprites[m].createImageRange(k, 0, 39, -1, false);
      sprites[1].copyImages(m, 80 + j * sprites[1].frameCount, 80 + 40 + j * sprites[1].frameCount - 1, k * sprites[m].frameCount);
      sprites[1].copyImages(m, 80 + (j + 1) * sprites[1].frameCount, 80 + 40 + (j + 1) * sprites[1].frameCount - 1, k * sprites[m].frameCount);
      boolean bool = true;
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
      releaseSprite(m);
    }
  }

  /**
   * Builds each unit's look frames in sheet 1 from its looks and colour, 8 frames per unit from
   * 187, then renumbers anchorY as the slot.
   */
  static void drawSlots(boolean paramBoolean)
  {
    int i = paramBoolean ? 0 : 4;
    int j = paramBoolean ? 0 : 2;
    for (int k = 0; k < 4; k++)
    {
      setButtonColors(1, enemies[(i + k)].facing);
      setPaletteColors(1, 0, enemies[(i + k)].pauseTimer);
      sprites[1].createImages(j, 0, 187 + enemies[(i + k)].anchorY * 8, 187 + enemies[(i + k)].anchorY * 8 + 8 - 1, -1, false);
      sprites[1].copyImages(1, 187 + k * 8 + (j + 1) * sprites[1].frameCount, 187 + k * 8 + 8 + (j + 1) * sprites[1].frameCount - 1, 187 + enemies[(i + k)].anchorY * 8 + j * sprites[1].frameCount);
      enemies[(i + k)].anchorY = k;
    }
    sprites[1].copyImages(1, 187 + j * sprites[1].frameCount, 219 + j * sprites[1].frameCount - 1, 187 + (j + 1) * sprites[1].frameCount);
  }

  /**
   * Places training units, player and camera from chunk 58, resetting training state.
   */
  public static void loadStage()
  {
    byte[] arrayOfByte = readChunk(openResource(strings[44]), 58);
    int i = 2;
    for (int j = 0; j < 8; j++)
    {
      i += 2;
      int k = readShortBE(arrayOfByte, i);
      // Animation 171 becomes 171 plus twice a random value.
      if (k == 171)
        k += (Sprite.randomRange(0, 2) << 1);
      enemies[j].setAnimation(k, ((Sprite) enemies[j]).direction);
      i += 2;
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
    roundCount = 0;
    enemyCount = bonusA;
    Unit.firstTurn = true;
    bonusC = bonusD;
    bonusE = 0;
    mapX = 0;
    mapWidth = 320;
    mapTiles = ((short)((mapWidth + 16 - 1) / 16));
    loaded = false;
    flags2 = null;
    flags2 = new int[45];
    Unit.roundOver = false;
    Unit.duelResult = 0;
  }

  /**
   * Steps the scripted scene's waves and bubbles; returns true only when every wave has ended and
   * no bubble is showing.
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
          int j = tileIds[(i * 8 + 3)];
          if (waveTick == tileIds[(i * 8 + 1)])
          {
            // Wave and bubble entries with a filter fire only when it is -1 or matches hardMode.
            if ((tileIds[(i * 8 + 7)] == -1) || (tileIds[(i * 8 + 7)] == (hardMode ? 1 : 0)))
            {
              enemies[j].lastAction = tileIds[(i * 8 + 0)];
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

  /**
   * Loads a random scripted scene: positions, targets, the player, camera, waves and bubbles, and
   * creates the speaker.
   */
  public static void loadLevelData2()
  {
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
      enemies[k].targetX = (readShortBE(arrayOfByte, j) << 8);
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
    player.targetX = (readShortBE(arrayOfByte, j) << 8);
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
    boss.posX = 96768;
    boss.posY = 60160;
  }

  /**
   * Animated end panel: an edge sweeps across, then a band opens around y 160, overshoots to 110
   * and settles at 115, showing mode and teams.
   */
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
        panelY -= 46;
      }
      else
      {
        panelX -= 16;
        if (panelX < 115)
        {
          bool = true;
          // After 42 frames the panel stops drawing.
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
      drawFrame(16777215, -1, Enemies1, panelX, Enemies2, (160 - panelX << 1) + 0);
    }
    drawFrame(16502133, -1, Enemies + 0, panelX, 240 + 0, (160 - panelX << 1) + 0);
    if (bool)
    {
      drawWrappedText(strings[179], 120, 134, 16);
      drawFrame(6048337, -1, 30 + 0, 171 + 0, 180 + 0, 15 + 0);
      drawWrappedText(strings[cursorX], 120, 175, 8208);
      if (cursorY != -1)
      {
        drawFrame(6048337, -1, 30 + 0, 186 + 0, 180 + 0, 15 + 0);
        drawWrappedText(strings[cursorY], 120, 190, 8208);
      }
      drawWrappedText(choiceB != 0 ? strings[237 + choiceB - 1] : playerName2, 70, 139, 8208);
      drawWrappedText(choiceA != 0 ? strings[237 + choiceA - 1] : playerName2, 170, 161, 8208);
      drawFrame(0, -1, 64 + 0, 121 + 0, 18 + 0, 14 + 0);
      drawFrame(0, -1, 166 + 0, 143 + 0, 18 + 0, 14 + 0);
      sprites[25].drawCell(graphics, choiceB != 0 ? choiceB - 1 : saveData[74], 62 + 0, 119 + 0, 0, 0, -1);
      sprites[25].drawCell(graphics, choiceA != 0 ? choiceA - 1 : saveData[74], 164 + 0, 141 + 0, 0, 0, -1);
    }
  }

  /**
   * Loads lesson idleCounter's scene: places listed units, moves others 1000 pixels off-screen,
   * sets the player and camera.
   */
  public static void loadScene()
  {
    byte[] arrayOfByte = readChunk(openResource(strings[44]), 62 + idleCounter);
    int i = readShortBE(arrayOfByte, 0) - 2;
    int j = 2;
    for (int k = 0; k < 8; k++)
    {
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
          if ((enemies[m].state & 0xffff) != 0)
            enemies[m].setState(enemies[m].state << 16);
          else
            enemies[m].setState(enemies[m].state >> 16);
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
    autoAdvance = false;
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
    Unit.allowedActions = Unit.COLOR_TABLE[idleCounter];
    if (idleCounter < 9)
      bonusReached = false;
    clearKeyState();
    resetFromMenu();
  }

  /**
   * Lesson overlay: the title and count, or once lessons end, the closing bubble and return.
   */
  static void drawProgress()
  {
    if (optionLocked)
    {
      menuLevel = 2;
      drawFrame(0, -1, 0, 0, 240 + 0, 44 + 0);
      drawFrame(0, -1, 0, 240 + 36 + 0, 240 + 0, 44 + 0);
      if (drawCharacter(animTick < 20))
      {
        bubbleActive = true;
        drawWrappedText(strings[222], 76, 281, -1627381504);
        bubbleActive = false;
        animTick += 1;
        if ((animTick == 20) && (!bubbleDone))
        {
          delayA = delayB;
          animTick = 0;
        }
        else if (animTick >= 21)
        {
          drawFrame(0, -1, 0, 0 + 150, 240 + 0, 32 + 0);
          drawWrappedText(strings[141], 0 + 120, 0 + 160, 0 + 16 + 1);
          if (animTick == 22)
          {
            animTick = 0;
            menuLevel = 0;
            if (awaitingInput)
            {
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
        if (!Unit.roundOver)
        {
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
        drawFrame(-1, 16777215, 22 + 0, 20 + 0, 74 + 0, 4 + 4);
      // Counter shows lessons out of 11.
      drawWrappedText(1 + idleCounter + "/" + 11, 120, 300, 8208);
      checkCheat();
      if ((frameCounter % 6L < 3L) || (!bonusReached))
        drawSoftLabels(true, -1, 74);
    }
  }

  /**
   * Any direction or digit 1, 3, 7 or 9 answers the first lesson's prompt.
   */
  static void checkCheat()
  {
    if ((!bonusReached) && (idleCounter == 0) && ((
      (isKeyHeld(4100)) || (isKeyHeld(16392)) || (isKeyHeld(1025)) || 
      (isKeyHeld(65538)) || (isKeyHeld(512)) || (isKeyHeld(2048)) || (isKeyHeld(32768)) || (isKeyHeld(131072)))))
    {
      bonusReached = true;
    }
  }

  /**
   * Ends a special round: kind 0 empties the first side's meter, kind 1 takes 50 from it (80
   * becomes 30), others empty the second side's meter.
   */
  public static void resetFromMenu()
  {
    if ((nextState == 0) || (nextState == 1))
    {
      if (menuChoice == 0)
        health[0] = 0;
      else if (menuChoice == 1)
        health[0] = health[0] - 50 < 0 ? 0 : health[0] - 50;
      else
        health[1] = 0;
      nextState = -1;
      stripeTimer = 0;
      frameDelay = 80;
      selectedSlot = -1;
      crashed = false;
      firstItem = 0;
      confirmed2 = false;
      menuLevel = 0;
      Unit.finishMove = 0;
      gameOver2 = true;
      clearKeyState();
      checkpointSet = false;
      pendingAction = -1;
      Unit.selectedB = 0;
      Unit.roundOver = false;
      Unit.partnerIndex = -1;
      Unit.secondaryIndex = -1;
      blinkCount = -1;
    }
  }

  /**
   * While frameCount counts down the margins alternate between -2 and 2; a count of 10 gives 10
   * shaken frames, then one with margins 0 leaving frameCount -1.
   */
  public static void updateShake()
  {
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
