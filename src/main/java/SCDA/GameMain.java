/*
 * Runs a full-screen MIDP canvas game from static state: a thread started by startThread calls
 * render about every 83 ms, and render dispatches on screenMode to the title, menus, level
 * loading, play, pause, game-over, restart and score screens. Key callbacks set bits in keysHeld,
 * and updateInput turns them into one-frame press and release edges that the menu and phase logic
 * read. Play advances through updatePhase, which steps entities, scripted scenes, the alert meter
 * and the camera, while drawWorld blits a wrapping tile buffer, then entities, then the
 * timer-driven overlays of drawEffects. Strings, fonts, sprites, maps, actors and sounds come from
 * LZMA-packed resources that openCompressedResource unpacks into memory, and unlocked levels and
 * best scores live in the saveData byte array.
 */
package SCDA;

import SellaNia.GloftGLMH;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The platform delivers keyPressed, keyRepeated and keyReleased on its own event thread while run
 * drives frames on the game thread; both sides meet in the static key fields, and the rest of the
 * game state is also static so helpers in other classes read and write it directly.
 */
public class GameMain extends GameCanvas implements Runnable
{

    public static GloftGLMH host;
    /**
     * Set once in run when string 91 reads exactly "No"; updateDemoTimer picks between its two
     * label literals with it. playSound decides on soundEnabled, not on this flag.
     */
    public static boolean soundDisabled;
    /**
     * Cleared by stopRunning; run finishes the frame in progress, leaves its loop, stops sound and
     * then closes the MIDlet or hands control back to host.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run only yields and neither draws
     * nor updates.
     */
    public static boolean paused;
    /**
     * Incremented once per drawn frame by run. Key timing, blinking text and double-tap checks
     * count in these frames, and resetGameState sets it back to 0.
     */
    public static long frameCount;
    /**
     * Indexed by the key's bit position from highestBit (0 to 18); holds the frameCount of that
     * key's most recent press.
     */
    private static long keyPressTimes[] = new long[19];
    /**
     * Frames between the last two presses of each key, written by keyPressed; isDoubleTapped
     * accepts values below 5.
     */
    private static long keyHoldTimes[] = new long[19];
    /**
     * Keys released before any updateInput saw them held. updateInput moves them to
     * releasedLastFrame, so a tap shorter than one frame still shows up as a press for one frame.
     */
    private static int releasedThisFrame;
    /**
     * Deferred releases waiting one update; the next updateInput removes them from keysHeld, which
     * then produces the release edge.
     */
    private static int releasedLastFrame;
    /**
     * Bit set of keys that are down, in the bit values returned by mapKeyCode; written by the key
     * callbacks.
     */
    private static int keysHeld = 0;
    /**
     * keysHeld as it stood after the previous updateInput, the reference for finding edges.
     */
    private static int keysHeldPrev = 0;
    /**
     * Keys that went down between the last two updates; valid for one frame only.
     */
    private static int keysPressed = 0;
    /**
     * Keys that went up between the last two updates; valid for one frame only.
     */
    private static int keysReleased = 0;
    /**
     * True from the moment the meter reaches 100 until updatePhase drains it back to zero.
     */
    public static boolean meterFull;
    /**
     * Cleared at the start of each updatePhase and set again by fillMeter; an update without a
     * fill drains the meter by 10 instead of by 1.
     */
    public static boolean meterFilling;
    /**
     * Number of times the meter filled during the current attempt; addStat(3) compares it with
     * difficultyAttemptLimits. restartLevel and resetGameState reset it.
     */
    public static int attemptCount;
    /**
     * Meter gain per fillMeter call, copied from meterRates by difficulty in setupLevel.
     */
    public static int meterStep;
    /**
     * Per-difficulty fill amounts, indexed 0 to 3. At difficulty 1 one fill adds 14, so eight
     * fills in a row reach the 100 cap (8 * 14 = 112, clamped).
     */
    public static final int meterRates[] = {
        8, 14, 24, 24
    };
    /**
     * Alert level from 0 to 100, drawn as a 48-pixel bar through drawHudText(100, meter, 0): a
     * meter of 50 draws 24 pixels.
     */
    public static int meter;
    /**
     * Gameplay sub-state switched by setPhase and dispatched in updatePhase; 0 is normal play, and
     * any number without its own case, 17 included, runs the normal-play branch.
     */
    public static int phase;
    /**
     * Argument given with the phase: the key mask that ends phase 17, and the sprite animation and
     * caption choice for phases 13 and 18.
     */
    private static int phaseParam;
    /**
     * Updates since the last setPhase; phase 9 acts on its first tick and phase 7 closes itself
     * after 85.
     */
    private static int phaseTicks;
    private static int spareLimit = 13;
    /**
     * First line, 1-based, of the page shown in the dialog panel; advanced by progressStep lines
     * per confirm press.
     */
    public static int progress;
    /**
     * Result of the last dialog drawWrappedText call: true once every character of the page has
     * been drawn.
     */
    public static boolean progressDone;
    public static int progressStep;
    /**
     * Character budget of the typewriter reveal passed to drawWrappedText; 1000 shows a page at
     * once, while phase 3 starts it at 0 and adds 3 per update.
     */
    public static int progressSpeed;
    public static int visibleCount;
    public static boolean needRedraw;
    public static boolean scrollChanged;
    /**
     * Title-menu item ids; ids of 1024 and above are looked up in stringTableB by getString. Entry
     * 3 is overwritten with 19 or 20 by setScreen(3) according to soundEnabled.
     */
    public static final int mainMenu[] = {
        1024, 1025, 1070, 19, 93, 1028, 1026, 21
    };
    /**
     * Difficulty choices; picking the item at index i sets difficulty and saveData[2] to i.
     */
    public static final int slotMenu[] = {
        1031, 1032, 1033, 1034
    };
    /**
     * One entry per level; getMenuLength shows only the first saveData[1] entries unless
     * optionsFlags bit 1 is set.
     */
    public static final int levelMenu[] = {
        1040, 1041, 1042, 1043, 1044, 1045, 1046
    };
    public static final int creditsMenu[] = {
        1075
    };
    /**
     * Two-item confirmation: 90 accepts and 91 cancels the action stored in menuSubMode.
     */
    public static final int confirmMenu[] = {
        90, 91
    };
    public static final int extrasMenu[] = {
        1053, 1059, 1064, 1056, 1057
    };
    /**
     * Item id that opened the confirmation menu; handleMenuInput reads it when 90 or 91 is chosen.
     */
    public static int menuSubMode;
    public static int spareScores[] = new int[6];
    /**
     * Bit 1 lifts the menu-length limits, bit 4 turns the next resume from the pause menu into
     * phase 9, and bit 0x80, recomputed by setupLevel, zeroes the score multiplier in addStat(6).
     * drawLevelMessages prints levelMessages[i] for each set bit 1 << i, i from 0 to 2.
     */
    public static int optionsFlags;
    public static final int levelConfigs[][] = {
        new int[] {
            64, 1, 4, 512, 32, 512
        }, new int[] {
            128, 1, 4, 512, 32, 512
        }, new int[] {
            256, 1, 4, 512, 32, 512
        }
    };
    public static final String levelMessages[] = {
        "all levels enabled", "sam is a legend", "level pass"
    };

    // Menu state
    public static int currentMenu[] = mainMenu;
    /**
     * Index into currentMenu. Outside the lists it is reused: as the level number the loading
     * screen loads and describes, and as the difficulty whose scores the score table shows.
     */
    public static int menuCursor;
    public static boolean resumeFromPause = false;

    private static int currentLevel;
    public static Graphics currentGraphics;
    /**
     * Top-level screen dispatched by render: 0 start, 2 title, 3 main menu, 4 play, 5 loading, 6
     * game over, 7 pause, 8 level stats, 9 restart, and 17, which calls updateOpening.
     */
    public static int screenMode = 0;
    /**
     * Page inside a menu screen: 0 the list, 93 two-page help, 1026 scrolling text, 1028 score
     * table, 88 end page. setScreen resets it to 0.
     */
    public static int subScreen;
    /**
     * render calls since the last setScreen.
     */
    public static int screenTicks;
    static Image endImage;
    /**
     * Compared as strings in handleMenuInput; for MULTIPAGE1 and MULTIPAGE2 the load name comes
     * from levelAliases at 7 plus pageIndex and 11 plus pageIndex instead of the entry's own
     * alias.
     */
    static final String levelCodes[] = {
        "NBCO", "ASP3", "RF06", "MULTIPAGE1", "MULTIPAGE2", "ACTION", "OPERATOR", "WH-DOGZ",
        "WH-AS44", "WH-BRBO", "WH", "BS-BBRK", "BS-MMN", "BS-ASP3", "BS"
    };
    /**
     * One alias per levelCodes entry; the text "no" marks an entry without its own alias.
     */
    static String levelAliases[] = new String[levelCodes.length];
    static boolean unlockedFlags[] = new boolean[7];
    static int spareIndex = 0;
    static int pageIndex = 0;
    static boolean spareFlag = false;
    static int spareValue = 0;
    static Image backBuffer = Image.createImage(240, 320);
    static Graphics backBufferGraphics = backBuffer.getGraphics();
    /**
     * When non-null, render stops the run loop instead of drawing the frame; showNotify clears it.
     */
    static String pendingLoadName;
    static Image tileImages[] = new Image[4];
    static Image tileSheet = null;
    static Image spriteSheets[] = new Image[4];
    static Image spriteSheetsB[] = new Image[4];
    /**
     * Tells the pause screen to redraw the frozen world and its bands once and to reset the cursor
     * on that redraw.
     */
    static boolean redrawMenu;
    /**
     * Counters and flags indexed by fixed slot numbers, read by drawEffects and updatePhase.
     * Several one-frame overlays (slots 1, 6, 9 and 10) are cleared right after drawing, so code
     * that wants them shown sets them again every frame.
     */
    public static int effectTimers[] = new int[27];
    /**
     * Capacity of the draw queue; queueDraw drops commands beyond it.
     */
    public static int maxDrawCommands = 20;
    /**
     * Queued world-space drawing commands, six ints each: the command type, then five arguments
     * whose meaning depends on the type.
     */
    public static int drawQueue[][] = new int[maxDrawCommands][6];
    public static int drawQueueSize;
    /**
     * Screen x, screen y (already offset by the 30-pixel viewport top), percent and mode of the
     * bar drawn while effectTimers[6] is set.
     */
    public static int popupBox[] = new int[4];
    /**
     * Remembers which right-hand portrait, 11 or 14, the dialog panel shows; set by enterScript
     * and drawEffects, cleared in play without a script.
     */
    public static int specialState;
    /**
     * Text id shown by the dialog panel and by the timed top banner of effectTimers[5].
     */
    static int actionParam;
    /**
     * Counts updates in the normal-play branch; the elapsed clock shows levelTicks / 10 as
     * seconds.
     */
    public static long levelTicks;
    /**
     * Step 0 to 10 of the screen wipe driven by effectTimers[25].
     */
    static int dyingFrame;
    public static int rotationAngle;
    /**
     * Shared scroll value whose meaning depends on the screen: help page 0 or 1, y of the
     * scrolling text, y of the end-page text, or the top y of the loading briefing.
     */
    public static int scrollX;
    public static int mainMenuItems[] = {
        23, 24, 18, 20, 93, 21
    };
    public static Image netImage;
    static boolean hintShown;
    private boolean showingSplash = false;
    private int splashFrames = 10;
    public static int delayedRedraws;
    private static boolean soundEnabled = true;
    public static InputStream soundClips[] = null;
    static Player musicPlayer = null;
    public static long lastSoundTime = 0L;
    public static Sprite fontSprites[];
    public static int charSpacing = 1;
    static String stringTable[];
    static String stringTableB[];
    /**
     * Layout cache of layoutText: slot 0 holds the id laid out, then start and end character
     * offsets of each line in pairs from slot 1; a blank line is stored as -2, -2.
     */
    public static int lineBreaks[] = new int[200];
    /**
     * Next free slot of lineBreaks, so the text has (lineCount - 1) / 2 lines: 5 means two lines,
     * 1 means none.
     */
    public static int lineCount;
    /**
     * Line height in pixels of each of the four font sprites.
     */
    static final int fontHeights[] = {
        13, 25, 9, 15
    };
    static int spareMenuA[] = {
        4, 1, 8
    };
    static int spareMenuB[] = {
        1, 5, 10, 15
    };
    public static int collectedCount;
    /**
     * Two tile layers of mapWidth * mapHeight bytes each, row-major; 255 marks an empty cell.
     */
    public static byte mapLayers[][];
    /**
     * One byte per cell: bits 0x20 and 0x40 are read by getTileFlags and renderTiles, the
     * remaining bits form the value returned by getTileType.
     */
    public static byte tileFlags[];
    /**
     * Flip bits, four per cell and two cells per byte, read by renderTiles.
     */
    public static byte tileIndices[];
    /**
     * Tiles per row in each layer's tile image, set once both images have loaded.
     */
    public static byte tileSizes[] = new byte[2];
    public static Image mapTileImages[] = new Image[2];
    public static Sprite mapSprites[] = new Sprite[2];
    public static byte mapFlags[] = new byte[2];
    public static int bossLevelFlag;
    public static Sprite currentSprite;
    /**
     * Per script, one record per actor: [0] entity index, [2] and [3] a position, and from [5]
     * groups of four shorts whose second and third entries are coordinates.
     */
    public static short scriptData[][][];
    public static byte actorScripts[][];
    /**
     * Per layer, the index byte that precedes each tile image path in the level record.
     */
    public static int tileSetIndices[][] = new int[2][];
    /**
     * Per layer, resource paths of the tile images; only entry 0 of each layer is loaded.
     */
    public static String tileSetPaths[][] = new String[2][];
    /**
     * Per layer, maps a cell value from mapLayers to a tile number in the layer's image.
     */
    public static short tileSetTable[][] = new short[2][];
    /**
     * Read from the level record and combined with a fixed mask; Sprite.loadSprites and
     * Sprite.updateSprites receive the level's seed during loading.
     */
    public static long mapSeed;
    public static long mapSeedCopy;
    /**
     * Step counter of the level loader, advanced by loadStep once per loading frame; it doubles as
     * the percentage on the loading bar, and while it is non-zero run skips its frame wait.
     */
    public static int loadStage;
    public static InputStream loadStream;
    public static DataInputStream loadDataStream;
    public static int levelNumber;
    static boolean hasSpecialIntro = false;
    static boolean spareIntroFlag;
    /**
     * String section number that loadStep loads into stringTableB after the level's actors.
     */
    public static int scriptCount;
    /**
     * Sprite indices whose animations loadStep draws off-screen before play; preloadSpriteFrames
     * at the same position lists the animation ids to draw.
     */
    public static int preloadSpriteIndex[] = {
        0, 16, 5, 18
    };
    public static int preloadSpriteFrames[][] = {
        {
            72, 4, 39, 26, 17, 10, 73, 50, 51, 65,
            77, -13, 1, 3, 65
        }, {
            66, 63, 64, 65, 61
        }, {
            5, 0
        }, {
            26
        }
    };
    /**
     * -1 while no scripted scene runs, otherwise an index into scriptData.
     */
    public static int activeScript = -1;
    /**
     * Starts at -1 in enterScript and counts script updates.
     */
    public static int scriptTicks;
    static boolean scriptAborted;
    static boolean playerInScript;
    static boolean skipScript;
    public static boolean forcedScroll;
    public static int scrollDirection;
    public static boolean alertMode;
    // Never lowered, so running stays allowed.
    public static int runEnergy = 1;
    public static boolean walkMode;
    public static boolean fireLocked;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Undo log of setTileWithUndo: the tile offset of each entry here, the previous byte in
     * undoValues; restoreTiles replays it backwards.
     */
    public static short undoIndices[] = new short[128];
    public static byte undoValues[] = new byte[128];
    public static int undoCount = 0;
    /**
     * 260 by 260 ring buffer of rendered tiles; updateView draws only newly exposed tiles into it
     * and blits it with wrap-around.
     */
    public static Image mapBuffer;
    public static Graphics mapBufferGraphics;
    public static int mapBufferWidth;
    public static int mapBufferHeight;
    public static Image viewImage;
    public static Graphics viewGraphics;
    public static Image hudImage;
    public static Graphics hudGraphics;
    private static Image bottomBarImage;
    private static Graphics bottomBarGraphics;
    /**
     * Forces updateView to redraw every visible tile on its next call.
     */
    public static boolean viewportDirty;
    /**
     * Tile range drawn into mapBuffer at the last updateView, both ends inclusive.
     */
    private static int viewTileX;
    private static int viewTileY;
    private static int viewTileX2;
    private static int viewTileY2;
    private static int viewPortX;
    private static int viewPortY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * World coordinates of the view's top-left corner; the view is drawn 30 pixels below the
     * screen top.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Added to cameraY for a single updateCamera call and reset there.
     */
    public static int cameraShake;
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * Allowed range of cameraX and cameraY; the maxima are already reduced by the 240-pixel view
     * size.
     */
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;
    /**
     * 0 lets updateCamera follow cameraActor; any other value leaves positioning to other code and
     * only requests a redraw.
     */
    public static int cameraMode;
    /**
     * Makes the next follow jump straight to the target instead of easing toward it.
     */
    private static boolean cameraSnap;
    public static GameEntity cameraActor;
    /**
     * When set and flagged 0x20, updateCamera confines the view to the 240-pixel screen cell that
     * holds the player.
     */
    public static GameEntity followEntity;
    public static int cameraTargetX;
    public static int cameraTargetY;
    private static int cursorX;
    private static int cursorY;
    private static Random random = new Random();
    /**
     * Read from /SCDA/tri.bin in the constructor, 91 entries here and 90 in atanTable; if reading
     * fails the rest stay zero.
     */
    static final int sinTable[] = new int[91];
    static final int atanTable[] = new int[90];
    public static boolean musicOn = true;
    public static boolean spareToggle = false;
    private static long lastTickTime = 0L;
    public static int difficulty;
    /**
     * Full length of the boss bar per difficulty: its width is effectTimers[24] * 140 / this
     * value, plus 1.
     */
    public static final int difficultyTimeLimits[] = {
        210, 280, 350, 420
    };
    /**
     * Restarts allowed per difficulty; collectedCount grows by one per restart, so the difference
     * is the number left.
     */
    public static final int difficultyGoals[] = {
        10000, 5, 3, 1
    };
    /**
     * Meter fills tolerated per attempt; the next fill switches to failure phase 15.
     */
    public static final int difficultyAttemptLimits[] = {
        10000, 3, 2, 0
    };
    /**
     * Points per count for statsCounters 0 to 4 in addStat(6).
     */
    static final int scoreWeights[] = {
        200, -100, 1000, -200, -100
    };
    /**
     * Six per-level counters. Slot 5 holds the start time in seconds during play and the elapsed
     * seconds after addStat(6).
     */
    static int statsCounters[];
    /**
     * Points per stats row, filled by addStat(6) and summed for the best-score check.
     */
    static int scoreBreakdown[];
    /**
     * Copy of the first three counters taken by resetLevelActors, copied back when the player
     * restarts.
     */
    static int statsSnapshot[];
    static long levelStartTime;
    public static boolean hudInitialized;
    public static GameEntity entitySlots[];
    public static boolean hudPromptVisible;
    public static boolean hudPromptDone;
    public static int stateCounter;
    public static int lastTriggerActor;

    /**
     * Range decoder state for decompressLzma: the input bytes and read position, the 32-bit range
     * and code held in longs, an error flag, the output buffer and the adaptive 11-bit
     * probabilities.
     */
    static byte lzmaInput[];
    static int lzmaInputLength;
    static long lzmaRange;
    static long lzmaCode;
    static int lzmaError;
    static byte lzmaOutput[];
    static int lzmaInputPos;
    private static short lzmaProbs[];

    /**
     * The first entry carries the language index from GloftGLMH, matching the path built in
     * loadStrings.
     */
    static final String resourcePaths[] = {
        (new StringBuffer()).append("/SCDA/string").append(String.valueOf(GloftGLMH.languageIndex)).toString(), "/SCDA/maps", "/SCDA/font", "/SCDA/actors", "/SCDA/anim", "/SCDA/image", "/SCDA/menuimage", "/SCDA/menuanim", "/SCDA/sound"
    };
    static byte resourceCache[][] = new byte[resourcePaths.length][];
    static int resourceIndex = -1;
    static int palette[] = {
        3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
    };
    /**
     * Layout: [1] number of unlocked levels (at most 7), [2] chosen difficulty, [3] length of the
     * difficulty menu (at most 4), [4] one bit per finished difficulty, then from 5 three
     * big-endian bytes of best score per level and difficulty at (level + 7 * difficulty) * 3 + 5.
     * Level 6 at difficulty 3 starts at 86 and ends at 88, the last of the 89 bytes.
     */
    public static byte saveData[] = new byte[89];

    /**
     * Demo clock: end time in ms while running, remaining ms while paused; an end time below 1
     * means the clock is not running.
     */
    private static long demoEndTime = 0L;
    private static long demoRemaining = 0L;
    private static boolean demoDebug = false;
    private static boolean demoPaused = false;

    /**
     * Builds the canvas and loads what the title needs: trig tables, string section 0, the font,
     * menu sprites, string section 1 and sound clips, in that order. The game thread is started
     * separately through startThread.
     */
    public GameMain()
    {
        // false keeps key events flowing to keyPressed and keyReleased, which the input code
        // depends on.
        super(false);
        initDefaults();
        difficulty = saveData[2];
        setFullScreenMode(true);
        GameEntity.spawnQueue[0] = null;

        DataInputStream stream = null;
        try
        {
            // The file holds 91 then 90 big-endian ints; a read error leaves the remaining entries
            // at zero and is ignored.
            stream = new DataInputStream("".getClass().getResourceAsStream("/SCDA/tri.bin"));
            for (int i = 0; i < 91; i++)
            {
                sinTable[i] = stream.readInt();
            }
            for (int i = 0; i < 90; i++)
            {
                atanTable[i] = stream.readInt();
            }
        }
        catch (Exception exception2)
        {

        }
        finally
        {
            try
            {
                stream.close();
            }
            catch (Exception exception3)
            {

            }
        }
        // Fonts must exist before text is measured; string section 1 is read again after the menu
        // sprites because setScreen(3) also reloads it on every return to the menu.
        loadStrings(0);
        loadFont();
        loadMenuResources();
        loadStrings(1);
        onStart();
        loadSounds(0L);
    }

    void startThread()
    {
        new Thread(this).start();
    }

    @Override
    public void run()
    {
        // Deadline of the current frame.
        long next = System.currentTimeMillis() + 83L;
        soundDisabled = "No".equals(getString(91));
        while (running)
        {
            // While hidden the loop spins on yields without touching the game.
            if (paused)
            {
                Thread.yield();
                continue;
            }
            Thread.yield();
            // render draws into the GameCanvas buffer and flushGraphics puts it on screen.
            render(getGraphics());
            flushGraphics();
            repaint();
            serviceRepaints();
            frameCount++;
            // wait out the rest of the 83 ms frame while not loading
            for (; System.currentTimeMillis() < next && loadStage == 0 && System.currentTimeMillis() >= next - 83L; Thread.yield());
            next = System.currentTimeMillis() + 83L;
        }
        // Reached only after stopRunning; music is closed before the app or host takes over.
        stopSound();
        // Inside the MIDlet the app is destroyed; otherwise host reloads its screen with loadMode
        // 2.
        if (GameMIDlet.instance != null)
        {
            GameMIDlet.instance.destroyApp(true);
        }
        else
        {
            GloftGLMH.loadMode = 2;
            host.reloadScreen();
            System.gc();
        }
    }

    /**
     * Ends the game after a 500 ms sleep by clearing running. The frame in progress continues, so
     * code after the call in the same frame, such as a following setScreen, still runs.
     */
    public static void stopRunning()
    {
        try
        {
            Thread.sleep(500L);
        }
        catch (Exception exception)
        {

        }
        running = false;
    }

    /**
     * Called once per frame before any input is read. A tap between frames: keyPressed sets the
     * bit, keyReleased defers it; this update reports it pressed and moves it to
     * releasedLastFrame; the next update clears it from keysHeld and reports the release.
     */
    public static void updateInput()
    {
        // Deferred releases from the previous update take effect now, one frame after their press
        // was reported.
        keysHeld &= ~releasedLastFrame;
        releasedLastFrame = releasedThisFrame;
        releasedThisFrame = 0;
        keysPressed = ~keysHeldPrev & keysHeld;
        keysReleased = keysHeldPrev & ~keysHeld;
        keysHeldPrev = keysHeld;
    }

    /**
     * Sets the key's bit and records timing: presses at frames 100 and 103 store 3 in
     * keyHoldTimes, which isDoubleTapped accepts.
     */
    protected void keyPressed(int keycode)
    {
        int key = mapKeyCode(keycode);
        keysHeld |= key;
        // Cancels a deferred release so a key pressed again before the next update stays held.
        releasedLastFrame &= ~key;
        int bit = highestBit(key);
        keyHoldTimes[bit] = frameCount - keyPressTimes[bit];
        keyPressTimes[bit] = frameCount;
    }

    /**
     * Auto-repeat counts as a new press for timing, but the bit is already held, so no new press
     * edge is produced.
     */
    protected void keyRepeated(int keycode)
    {
        keyPressed(keycode);
    }

    /**
     * A key not yet seen held at the last update has its release postponed (see updateInput);
     * otherwise the bit is cleared now and the next update reports the release.
     */
    protected void keyReleased(int keycode)
    {
        int key = mapKeyCode(keycode);
        if ((key & keysHeldPrev) == 0)
        {
            releasedThisFrame |= key;
        }
        else
        {
            keysHeld &= ~key;
        }
    }

    public static boolean isHeld(int mask)
    {
        return (keysHeld & mask) != 0;
    }

    public static boolean isPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    public static boolean isHeldOrPressed(int mask)
    {
        return ((keysHeld | keysPressed) & mask) != 0;
    }

    public static boolean isReleased(int mask)
    {
        return (keysReleased & mask) != 0;
    }

    /**
     * Checks only the lowest key of the mask that was pressed this frame and returns whether it
     * came within 5 frames (about 0.4 s at 83 ms) of that key's previous press.
     */
    public static boolean isDoubleTapped(int mask)
    {
        for (int i = 0; i < 19; i++)
        {
            int key = 1 << i;
            if ((key & mask) == 0 || !isPressed(key))
            {
                continue;
            }
            return keyHoldTimes[i] < 5L;
        }

        return false;
    }

    public static boolean anyPressed()
    {
        return keysPressed != 0;
    }

    public static void clearInput()
    {
        // Drops every key state, including deferred releases, so nothing held before is reported
        // as pressed or released.
        keysHeld = keysHeldPrev = keysPressed = keysReleased = releasedLastFrame = releasedThisFrame = 0;
    }

    /**
     * Forgets the given keys in every input stage, so neither a press nor a pending release of
     * them is reported later.
     */
    public static void clearKeys(int mask)
    {
        mask = ~mask;
        keysHeld &= mask;
        keysHeldPrev &= mask;
        keysPressed &= mask;
        keysReleased &= mask;
        releasedLastFrame &= mask;
        releasedThisFrame &= mask;
    }

    /**
     * Maps platform key codes to single bits: digits 1 to 9 and 0 to bits 0 to 9, # to 1024, * to
     * 2048; the four directional bits, fire (65536) and the two keys 0x20000 and 0x40000 each
     * accept one negative and one small positive code. Unknown codes give 0 and set no bit.
     */
    private static int mapKeyCode(int keycode)
    {
        switch (keycode)
        {
            default:
                return 0;

            case 49: // '1'
                return 1;

            case 50: // '2'
                return 2;

            case 51: // '3'
                return 4;

            case 52: // '4'
                return 8;

            case 53: // '5'
                return 16;

            case 54: // '6'
                return 32;

            case 55: // '7'
                return 64;

            case 56: // '8'
                return 128;

            case 57: // '9'
                return 256;

            case 48: // '0'
                return 512;

            case 35: // '#'
                return 1024;

            case 42: // '*'
                return 2048;

            case -3:
            case 2:
                return 4096;

            case -4:
            case 5:
                return 8192;

            case -2:
            case 6:
                return 32768;

            case -1:
            case 1:
                return 16384;

            case -5:
            case 20:
                return 65536;

            case -6:
            case 21:
                return 0x40000;

            case -7:
            case 22:
                return 0x20000;
        }
    }

    /**
     * Prepares a freshly loaded level and must run after loadStep has filled the map, sprites and
     * entities: sets the meter rate, starts the level sound, allocates entity lists, sets camera
     * bounds to the whole map, initialises each entity from its type, draws the HUD and takes the
     * first checkpoint.
     */
    public static void setupLevel()
    {
        // -129 is ~0x80: the score-zeroing bit is cleared and recomputed for each level.
        optionsFlags = optionsFlags & -129;
        // i << i is 2 for i = 1 and 8 for i = 2 (i = 0 is skipped), so bit 0x80 is set when option
        // bit 2 or 8 is on.
        for (int i = 0; i < 3; i++)
        {
            if (i != 0 && (optionsFlags & i << i) != 0)
            {
                optionsFlags = optionsFlags | 0x80;
                break;
            }
        }

        lastTriggerActor = 0;
        meterStep = meterRates[difficulty];
        // Sound ids from 16 upward belong to levels in order.
        playSound(16 + levelNumber);
        GameEntity.activeEntities = new Vector(30);
        GameEntity.interactiveEntities = new Vector(4);
        // Tiles are 20 pixels, so a 50 by 30 map spans 1000 by 600 pixels and the camera may move
        // up to 760 by 360.
        setCameraBounds(0, 0, mapWidth * 20, mapHeight * 20);
        setPhase((byte) 0, 0);
        cursorX = -120;
        cursorY = -120;
        for (int j = 0; j < GameEntity.entityCount; j++)
        {
            GameEntity.entities[j].initFromType();
        }

        Player2.drawHud();
        // First checkpoint: entity states and the first three counters are saved for restarts.
        resetLevelActors();
        GameEntity.classifyVisible(cameraX, cameraY);
        // Two updates run before the first drawn frame, so entities, visibility and camera start
        // from updated state.
        updatePhase();
        updatePhase();
    }

    /**
     * Called on each update in which the alert rises; adds meterStep up to 100. The first time it
     * reaches 100 it marks the meter full, counts an alert through addStat(3), which may fail the
     * attempt, and plays sound 9.
     */
    public static void fillMeter()
    {
        meterFilling = true;
        if (meter < 100)
        {
            meter += meterStep;
            if (meter > 100)
            {
                meter = 100;
            }
        }
        if (!meterFull && meter >= 100)
        {
            meterFull = true;
            addStat(3);
            playSound(9);
        }
    }

    /**
     * Fills the meter at once; the alert is counted and sound 9 plays only if the meter was not
     * already full.
     */
    public static void completeMeter()
    {
        if (!meterFull)
        {
            meterFull = true;
            addStat(3);
            playSound(9);
        }
        meter = 100;
    }

    /**
     * Switches the gameplay phase and resets phase-local state: phaseTicks starts at 0 and
     * phaseParam keeps param for the new phase.
     */
    public static void setPhase(byte newPhase, int param)
    {
        if (newPhase == 0)
        {
            effectTimers[4] = 0;
        }
        if (newPhase == 12 || newPhase == 10 || newPhase == 11 || newPhase == 14 || newPhase == 15)
        {
            actionParam = param;
            progress = 1;
            progressDone = false;
            progressStep = 2;
            progressSpeed = 1000;
            // effectTimers[9] holds the phase number so drawEffects lays the panel out for that
            // phase.
            setTimer(9, newPhase);
            setTimer(5, 0);
            if (newPhase == 15)
            {
                // Phase 15 restarts levelStartTime from now.
                levelStartTime = System.currentTimeMillis();
            }
        }
        else if (newPhase == 3)
        {
            // Phase 3 reveals its text from nothing; updatePhase grows progressSpeed by 3 per
            // update.
            progressSpeed = 0;
            setTimer(5, 0);
        }
        else if (newPhase == 9)
        {
            // Entering phase 9 ends any running script.
            activeScript = -1;
        }
        phase = newPhase;
        phaseParam = param;
        phaseTicks = 0;
    }

    /**
     * One gameplay update, called once per frame during play and several times in a row when
     * restarting or skipping a script. Only the normal-play branch moves entities, runs scripts,
     * updates the camera and handles the meter.
     */
    public static void updatePhase()
    {
        // 786432 contains bit 0x40000 (codes -6 and 21); it opens the pause menu unless a script
        // is being skipped or involves the player, or the failure or hint phase is showing.
        if (isPressed(786432) && !skipScript && !playerInScript && phase != 15 && phase != 3)
        {
            menuCursor = 0;
            setScreen(7);
            return;
        }
        // Reset here so only a fillMeter call during this update counts as filling.
        meterFilling = false;
        phaseTicks++;
        switch (phase)
        {
            // Normal play, and every phase without its own case, including 17.
            default:
                levelTicks++;
                // All animations advance before any entity updates, so every update sees this
                // frame's animation state.
                for (int i = 0; i < GameEntity.activeEntities.size(); i++)
                {
                    ((GameEntity) GameEntity.activeEntities.elementAt(i)).advanceAnimation();
                }

                for (int i = 0; i < GameEntity.activeEntities.size(); i++)
                {
                    GameEntity entity = (GameEntity) GameEntity.activeEntities.elementAt(i);
                    // Entities of type 1 are not updated in this loop; the player gets its own
                    // update afterwards.
                    if (entity.type != 1)
                    {
                        entity.update();
                    }
                }

                GameEntity.player.update();

                visibleCount = 0;
                // visibleCount restarts at 0 above; a running script is advanced here, otherwise
                // the camera simply follows.
                if (activeScript >= 0)
                {
                    // Phase 17 pauses the script until a key of the phaseParam mask is pressed.
                    if (phase == 17)
                    {
                        if (isPressed(phaseParam))
                        {
                            setPhase((byte) 0, 0);
                            scriptTicks++;
                        }
                    }
                    else
                    {
                        scrollChanged = true;
                        scriptTicks++;
                        short actors[][] = scriptData[activeScript];
                        GameEntity entity = GameEntity.entities[actors[0][0]];
                        // An aborted script releases every actor, gives the camera back to the
                        // player and ends the scene.
                        if (scriptAborted)
                        {
                            playerInScript = false;
                            viewportDirty = true;
                            setCameraTarget(GameEntity.player, 0, false);
                            activeScript = -1;
                            for (int i2 = 0; i2 < actors.length; i2++)
                            {
                                GameEntity entity2 = GameEntity.entities[actors[i2][0]];
                                entity2.scriptSlot = -1;
                                // 0xbfffffff clears the 0x40000000 script-membership bit that
                                // enterScript set.
                                entity2.flags = entity2.flags & 0xbfffffff;
                                entity2.handleInput(33, 0, 0, 0);
                            }

                            // deactivate may change skipScript, so its value is saved and restored
                            // around the call.
                            boolean makeTemp = skipScript;
                            entity.deactivate(true);
                            skipScript = makeTemp;
                            GameEntity.classifyVisible(cameraX, cameraY);
                            // Lead actors flagged 0x20 make the next two frames ignore input, so
                            // keys held during the scene do not act in play.
                            if ((entity.flags & 0x20) != 0)
                            {
                                delayedRedraws = 2;
                                clearInput();
                            }
                            // Runs one more update at once so the frame right after the scene
                            // already plays normally.
                            updatePhase();
                        }
                        else if ((entity.flags & 0x20) != 0)
                        {
                            // While such a scene runs, effectTimers[1] = 50 draws 50-pixel
                            // letterbox bars.
                            setTimer(1, 50);
                        }
                    }
                    if (cameraActor == GameEntity.player)
                    {
                        updateCamera();
                    }
                }
                else
                {
                    specialState = 0;
                    updateCamera();
                }
                // Visibility is recomputed only after camera or scene changes, and not while
                // skipping, because the skip recomputes it once at the end.
                if ((needRedraw || scrollChanged) && !skipScript)
                {
                    needRedraw = false;
                    scrollChanged = false;
                    GameEntity.classifyVisible(cameraX, cameraY);
                }
                // While full the HUD frame 9 blinks and the meter drains 1 per update; not full
                // and not filled this update, it drains 10 per update, e.g. 35, 25, 15, 5, 0.
                if (meterFull)
                {
                    drawHudText(9, (int) frameCount % 2, 0);
                    if (meter > 0)
                    {
                        meter--;
                    }
                    if (meter <= 0)
                    {
                        meterFull = false;
                        // The meter is set to 1 here, so the bar is still redrawn this update; the
                        // next idle update drains it to 0.
                        meter++;
                        drawHudText(100, 8, 0);
                    }
                }
                else if (!meterFilling && meter > 0)
                {
                    meter -= 10;
                    if (meter <= 0)
                    {
                        meter = 0;
                        drawHudText(8, 0, 0);
                        drawHudText(100, meter, 0);
                    }
                }
                if (meter > 0)
                {
                    drawHudText(100, meter, 0);
                }
                break;

            // Dialog phases keep the panel showing at full reveal speed each update.
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
                setTimer(9, phase);
                progressSpeed = 1000;
                if (phase == 15)
                {
                    // On the failure screen the 0x40000 key restarts while restarts remain; the
                    // back key (0x20000) returns to the main menu with the level item selected.
                    if (difficultyGoals[difficulty] - collectedCount > 0 && isPressed(786432))
                    {
                        setScreen(9);
                    }
                    if (isPressed(0x20000))
                    {
                        setScreen(3);
                        selectMenuItem(mainMenu, 1025);
                    }
                    break;
                }
                // 851984 contains bits 0x40000, 65536 (codes -5 and 20) and 16 (key 5). Each press
                // moves one page: with 5 lines lineCount is 11, the limit is 5, progress goes 1,
                // 3, 5 and the next press ends the dialog.
                if (skipScript || isPressed(851984))
                {
                    if (progress + progressStep > (lineCount - 1 >> 1))
                    {
                        setPhase((byte) 0, 0);
                        clearInput();
                        break;
                    }
                    progress += progressStep;
                }
                break;

            // Level complete: the first tick starts the closing wipe, and once it ends the stats
            // screen is shown and the save data updated.
            case 9:
                if (phaseTicks == 1)
                {
                    setTimer(25, 1);
                    break;
                }
                // drawEffects sets -1 when the wipe has finished.
                if (effectTimers[25] < 0)
                {
                    fillScreen(0, false);
                    drawButtons(33, 33);
                    // resetGameState frees the level but keeps statsCounters, which addStat(6)
                    // then turns into points.
                    resetGameState();
                    addStat(6);
                    setScreen(8);
                    int sum = 0;
                    for (int l1 = 0; l1 < 6; l1++)
                    {
                        sum += scoreBreakdown[l1];
                    }

                    initDefaults();
                    // Only a higher total replaces the stored best, so a negative total never
                    // does.
                    int best = readSaveColor(levelNumber, difficulty);
                    if (sum > best)
                    {
                        best = sum;
                    }
                    // The record for level 2 at difficulty 1 starts at (2 + 7 * 1) * 3 + 5 = 32;
                    // the score is kept to 24 bits.
                    int saveIndex = (levelNumber + 7 * difficulty) * 3 + 5;
                    saveData[saveIndex] = (byte) ((best & 0xff0000) >> 16);
                    saveData[saveIndex + 1] = (byte) ((best & 0xff00) >> 8);
                    saveData[saveIndex + 2] = (byte) (best & 0xff);
                    // saveData[1] counts unlocked levels, so finishing level index n makes n + 2
                    // entries available, at most 7.
                    if (levelNumber + 2 > saveData[1])
                    {
                        saveData[1] = (byte) (levelNumber + 2);
                    }
                    if (saveData[1] > 7)
                    {
                        saveData[1] = 7;
                    }
                    // Finishing the last level grows the difficulty menu to difficulty + 2
                    // entries, at most 4, and marks this difficulty done in saveData[4].
                    if (levelNumber == levelMenu.length - 1)
                    {
                        if (difficulty + 2 > saveData[3])
                        {
                            saveData[3] = (byte) (difficulty + 2);
                            if (saveData[3] > 4)
                            {
                                saveData[3] = 4;
                            }
                        }
                        saveData[4] = (byte) (saveData[4] | 1 << difficulty);
                    }
                    updateOpening2();
                    playSound(14);
                }
                break;

            case 1:
            case 4:
            case 5:
                break;

            // Hint phase: letterbox bars stay up while the text types in; a confirm press
            // dismisses timer 12 text or timer 13 text, and with neither set play resumes.
            case 3:
                setTimer(1, 50);
                progressSpeed += 3;
                if (effectTimers[12] > 0)
                {
                    if (isPressed(851984))
                    {
                        progressSpeed = 0;
                        effectTimers[12] = 0;
                        effectTimers[16] = 0;
                        effectTimers[14] = 0;
                        effectTimers[21] = 0;
                        // Depending on the last triggering actor this may end the level instead of
                        // returning to play.
                        checkTriggerActor();
                        clearInput();
                        if (effectTimers[13] <= 0)
                        {
                            ;
                        }
                    }
                }
                else if (effectTimers[13] > 0)
                {
                    if (isPressed(851984))
                    {
                        effectTimers[13] = 0;
                        effectTimers[1] = 0;
                        setPhase((byte) 0, 0);
                        clearInput();
                    }
                }
                else
                {
                    setPhase((byte) 0, 0);
                }
                break;

            case 7:
                // 0x10010 is fire (65536) plus key 5; otherwise the phase ends after 85 updates,
                // about 7 seconds at 83 ms.
                if (isPressed(0x10010) || phaseTicks > 85)
                {
                    setPhase((byte) 0, 0);
                }
                break;

            // Shows animation phaseParam through timer 17 for 40 updates or until confirm;
            // difficulties below 2 then show the phase 18 panel.
            case 13:
                stateCounter++;
                setTimer(17, phaseParam);
                if (isPressed(851984) || stateCounter >= 40)
                {
                    if (difficulty >= 2)
                    {
                        setPhase((byte) 0, 0);
                    }
                    else
                    {
                        setPhase((byte) 18, phaseParam);
                    }
                    setTimer(17, 0);
                    stateCounter = 0;
                    clearInput();
                }
                break;

            // Second panel through timer 23, closed the same way after 40 updates or a confirm
            // press.
            case 18:
                stateCounter++;
                setTimer(23, phaseParam);
                if (isPressed(851984) || stateCounter >= 40)
                {
                    setPhase((byte) 0, 0);
                    setTimer(23, 0);
                    stateCounter = 0;
                    clearInput();
                }
                break;
        }
    }

    /**
     * Opens the confirmation menu for action n with the cursor on item 91, so a stray confirm
     * press cancels.
     */
    private static void setMenu(int n)
    {
        currentMenu = confirmMenu;
        menuSubMode = n;
        menuCursor = 1;
        redrawMenu = true;
    }

    /**
     * Prints one message line, 8 pixels apart, for each of option bits 0 to 2 that is set.
     */
    public static void drawLevelMessages(int x, int y)
    {
        for (int i = 0; i < 3; i++)
        {
            if ((optionsFlags & 1 << i) != 0)
            {
                drawTextString(currentGraphics, levelMessages[i], x, y, 20, 0, 0);
                y += 8;
            }
        }
    }

    /**
     * Number of selectable entries: the score table always cycles 4 difficulties, the level list
     * shows saveData[1] levels and the slot list saveData[3], at least 2; bit 1 of optionsFlags
     * shows everything. With saveData[1] = 3 the level list offers three levels.
     */
    public static int getMenuLength()
    {
        if (currentMenu == mainMenu && subScreen == 1028)
        {
            return 4;
        }
        int length = currentMenu.length;
        if (currentMenu == levelMenu)
        {
            length = saveData[1];
        }
        else if (currentMenu == slotMenu)
        {
            length = saveData[3];
            if (length < 2)
            {
                length = 2;
            }
        }
        if ((optionsFlags & 1) != 0)
        {
            length = currentMenu.length;
        }
        if (length > currentMenu.length)
        {
            length = currentMenu.length;
        }
        return length;
    }

    /**
     * Before going back to the main menu, puts the cursor on the item that opened the current
     * submenu or page.
     */
    public static void restoreMenuSelection()
    {
        if (currentMenu == slotMenu)
        {
            selectMenuItem(mainMenu, 1024);
        }
        else if (currentMenu == levelMenu)
        {
            selectMenuItem(mainMenu, 1025);
        }
        else if (currentMenu == confirmMenu)
        {
            selectMenuItem(mainMenu, menuSubMode);
        }
        else if (currentMenu == mainMenu && subScreen == 1028)
        {
            selectMenuItem(mainMenu, 1028);
        }
    }

    /**
     * Moves the cursor to the first position holding item and leaves it unchanged when item is
     * absent.
     */
    public static void selectMenuItem(int menu[], int item)
    {
        for (int i = 0; i < menu.length; i++)
        {
            if (item == menu[i])
            {
                menuCursor = i;
                return;
            }
        }
    }

    /**
     * Menu input for the main menu (mode 3) and the pause menu (mode 7): previous and next keys
     * move the cursor with wrap-around, confirm keys act on the item under the cursor, and the
     * back key leaves pages and submenus.
     */
    public static void handleMenuInput()
    {
        // 20490 = 16384 + 4096 + 8 + 2: the directional bits of codes -1/1 and -3/2 plus keys 4
        // and 2.
        if (isPressed(20490))
        {
            // The cursor moves only on list pages, and not on the main-menu confirmation, which
            // takes a single key.
            if ((subScreen == 0 || subScreen == 1028) && !(currentMenu == confirmMenu && screenMode == 3))
            {
                int length = getMenuLength();
                menuCursor--;
                if (menuCursor < 0)
                {
                    menuCursor = length - 1;
                }
                // With no progress and no unlock option, the level-select item 1025 is skipped
                // moving up here and moving down from 1024 below.
                if (subScreen == 0 && currentMenu[menuCursor] == 1025 && saveData[1] == 0 && (optionsFlags & 1) == 0)
                {
                    menuCursor--;
                }
                // playSound ignores -1, so cursor moves make no sound.
                playSound(-1);
            }
            else if (subScreen == 93)
            {
                scrollX = 0;
            }
        }
        else if (isPressed(41120))
        {
            if ((subScreen == 0 || subScreen == 1028) && !(currentMenu == confirmMenu && screenMode == 3))
            {
                int length = getMenuLength();
                if (subScreen == 0 && currentMenu[menuCursor] == 1024 && saveData[1] == 0 && (optionsFlags & 1) == 0)
                {
                    menuCursor += 2;
                }
                else
                {
                    menuCursor++;
                }
                menuCursor %= length;
                playSound(-1);
            }
            else if (subScreen == 93)
            {
                scrollX = 1;
            }
        }
        else if (subScreen == 0 && isPressed(851984))
        {
            // Items 20, 19 and 1028 keep the current music playing.
            if (currentMenu[menuCursor] != 20 && currentMenu[menuCursor] != 19 && currentMenu[menuCursor] != 1028)
            {
                stopSound();
            }
            if (currentMenu == extrasMenu)
            {
                if (!levelAliases[currentLevel].equals("no") || levelCodes[currentLevel].equals("MULTIPAGE1") || levelCodes[currentLevel].equals("MULTIPAGE2"))
                {
                    currentMenu = creditsMenu;
                    menuCursor = 0;
                }
                return;
            }
            // On the main menu the exit and new-game confirmations react only to the 0x40000 key.
            if ((currentMenu[menuCursor] == 90 || currentMenu[menuCursor] == 91) && (menuSubMode == 21 || menuSubMode == 1024) && !isPressed(786432) && screenMode == 3)
            {
                return;
            }
            // A confirm sound and a 300 ms pause precede every action except item 19.
            if (currentMenu[menuCursor] != 19)
            {
                playSound(0);
                try
                {
                    Thread.sleep(300L);
                }
                catch (Exception exception)
                {

                }
            }
            switch (currentMenu[menuCursor])
            {
                default:
                    break;

                case 18:
                    setMenu(18);
                    break;

                case 21:
                    setMenu(21);
                    break;

                // Resume: leaving pause adds the paused seconds to the time stat (see setScreen)
                // and runs one update at once; option bit 4 turns this resume into level
                // completion, and a paused demo clock restarts.
                case 23:
                    setScreen(4);
                    if (screenMode == 4)
                    {
                        clearInput();
                        updatePhase();
                    }
                    if ((optionsFlags & 4) != 0)
                    {
                        setPhase((byte) 9, 0);
                        optionsFlags &= ~4;
                    }
                    if (demoPaused)
                    {
                        resumeDemoTimer();
                    }
                    break;

                case 24:
                    stopRunning();
                    break;

                // Accept: 21 quits, 18 clears progress and returns to the main menu, 1024 clears
                // progress and opens the difficulty list, and 24 starts a restart.
                case 90:
                    if (menuSubMode == 21)
                    {
                        stopRunning();
                        break;
                    }
                    if (menuSubMode == 18)
                    {
                        setScreen(3);
                        selectMenuItem(mainMenu, 1070);
                        saveData[1] = 0;
                        break;
                    }
                    if (menuSubMode == 1024)
                    {
                        currentMenu = slotMenu;
                        menuCursor = 0;
                        saveData[1] = 0;
                        updateOpening2();
                        break;
                    }
                    // With no restarts left the level is loaded again from scratch, menuCursor
                    // naming the level for the loading screen; otherwise the restart screen runs.
                    if (menuSubMode == 24)
                    {
                        if (difficultyGoals[difficulty] - collectedCount <= 0)
                        {
                            menuCursor = levelNumber;
                            setScreen(5);
                            break;
                        }
                        setScreen(9);
                    }
                    break;

                // Cancel: on the main menu it quits for 21 and otherwise goes back to the first
                // item; on the pause screen it returns to the pause list at the item that asked.
                case 91:
                    if (screenMode == 3)
                    {
                        if (menuSubMode == 21)
                        {
                            stopRunning();
                            break;
                        }
                        setScreen(3);
                        selectMenuItem(mainMenu, 1024);
                        break;
                    }
                    currentMenu = mainMenuItems;
                    selectMenuItem(mainMenuItems, menuSubMode);
                    redrawMenu = true;
                    break;

                case 93:
                    if (screenMode == 3 || screenMode == 7)
                    {
                        scrollX = 0;
                        subScreen = 93;
                    }
                    break;

                // New game opens the difficulty list and forgets any paused demo time.
                case 1024:
                    currentMenu = slotMenu;
                    demoRemaining = 0L;
                    demoPaused = false;
                    menuCursor = 0;
                    break;

                case 1025:
                    difficulty = saveData[2];
                    currentMenu = levelMenu;
                    menuCursor = 0;
                    break;

                // Text page scrolls up from y 280.
                case 1026:
                    scrollX = 280;
                    subScreen = 1026;
                    break;

                // The cursor index is the difficulty; progress restarts at one unlocked level and
                // level 0 starts loading.
                case 1031:
                case 1032:
                case 1033:
                case 1034:
                    difficulty = menuCursor;
                    saveData[2] = (byte) menuCursor;
                    saveData[1] = 1;
                    updateOpening2();
                    menuCursor = 0;
                    setScreen(5);
                    break;

                // menuCursor already equals the level index, which the loading screen uses.
                case 1040:
                case 1041:
                case 1042:
                case 1043:
                case 1044:
                case 1045:
                case 1046:
                    setScreen(5);
                    break;

                case 1070:
                    stopRunning();
                    break;

                // Sets the name that makes render stop the game loop in the next frame.
                case 1075:
                    if (!levelAliases[currentLevel].equals("no"))
                    {
                        pendingLoadName = levelAliases[currentLevel];
                    }
                    else if (levelCodes[currentLevel].equals("MULTIPAGE1"))
                    {
                        pendingLoadName = levelAliases[7 + pageIndex];
                    }
                    else if (levelCodes[currentLevel].equals("MULTIPAGE2"))
                    {
                        pendingLoadName = levelAliases[11 + pageIndex];
                    }
                    break;
            }
        }
        else if (subScreen == 88 && isPressed(851984))
        {
            endImage = null;
            setScreen(17);
        }
        else if (isPressed(0x20000))
        {
            if (screenMode != 3)
            {
                if (subScreen == 93)
                {
                    subScreen = 0;
                    redrawMenu = true;
                }
                else if (currentMenu == confirmMenu)
                {
                    currentMenu = mainMenuItems;
                    selectMenuItem(mainMenuItems, menuSubMode);
                    redrawMenu = true;
                }
                else
                {
                    setScreen(4);
                    if (demoPaused)
                    {
                        resumeDemoTimer();
                    }
                }
            }
            else
            {
                playSound(-1);
                if (currentMenu == extrasMenu)
                {
                    updatePhase2();
                    selectMenuItem(mainMenu, 1070);
                    setScreen(3);
                    return;
                }
                if (currentMenu == creditsMenu)
                {
                    currentMenu = extrasMenu;
                    return;
                }
                if (currentMenu != mainMenu || subScreen != 0)
                {
                    restoreMenuSelection();
                    setScreen(3);
                }
            }
        }
    }

    /**
     * Switches the top-level screen, running the entry work each screen needs; screenTicks and
     * subScreen always restart at 0.
     */
    public static void setScreen(int mode)
    {
        // Returning to the main menu from another screen frees the level and reloads menu strings
        // and sprites before the menu is drawn.
        if (screenMode != mode && mode == 3)
        {
            resetGameState();
            loadStrings(1);
            loadMenuResources();
        }
        // Pause: music stops, the sound item shows the current sound state, and the demo clock is
        // paused.
        if (mode == 7)
        {
            stopSound();
            if (soundEnabled)
            {
                mainMenuItems[3] = 19;
            }
            else
            {
                mainMenuItems[3] = 20;
            }
            currentMenu = mainMenuItems;
            menuCursor = 0;
            resumeFromPause = false;
            redrawMenu = true;
            // levelStartTime here marks when the pause began.
            levelStartTime = System.currentTimeMillis();
            if (!demoPaused)
            {
                pauseDemoTimer();
            }
        }
        else if (mode == 4)
        {
            // The paused seconds are added to the start time kept in statsCounters[5], so they do
            // not count as play time: a start at 1000 s and a 30 s pause give a start of 1030 s.
            if (screenMode == 7)
            {
                levelStartTime = System.currentTimeMillis() - levelStartTime;
                statsCounters[5] += (int) (levelStartTime / 1000L);
            }
        }
        else if (mode == 3)
        {
            // After the stats screen the level list opens on the next level when one exists;
            // otherwise the main menu opens with its music.
            if (screenMode == 8 && levelNumber + 1 < levelMenu.length)
            {
                currentMenu = levelMenu;
                menuCursor = levelNumber + 1;
            }
            else
            {
                if (soundEnabled)
                {
                    mainMenu[3] = 19;
                }
                else
                {
                    mainMenu[3] = 20;
                }
                currentMenu = mainMenu;
                playSound(15);
            }
            initDefaults();
        }
        else if (mode == 6)
        {
            // Game over ends the run loop after the game-over sound starts.
            stopRunning();
            playSound(13);
            levelStartTime = System.currentTimeMillis();
        }
        else if (mode == 5)
        {
            // Lays out briefing text 57 + level and centres it: three lines give lineCount 7, so
            // scrollX = 160 - 13 * 3 / 2 = 141.
            layoutText(57 + menuCursor, 220, 0);
            scrollX = 160 - fontHeights[0] * (lineCount / 2) / 2;
        }
        else if (mode == 1)
        {
            // Entering mode 1 drops sprite and image 32.
            Sprite.sprites[32] = null;
            Sprite.images[32] = null;
        }
        screenMode = mode;
        screenTicks = 0;
        subScreen = 0;
    }

    /**
     * Per-frame dispatcher: shows black frames after a resume, polls input, runs the current
     * screen and counts screenTicks. An exception from any screen ends that frame's work but
     * leaves the loop running.
     */
    protected void render(Graphics g)
    {
        // After showNotify ten black frames are drawn before the game resumes.
        if (showingSplash)
        {
            splashFrames--;
            if (splashFrames > 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                return;
            }
            showingSplash = false;
        }
        // A pending load name ends the game loop instead of drawing.
        if (pendingLoadName != null)
        {
            stopRunning();
            return;
        }

        currentGraphics = g;

        try
        {
            // Each delayed frame discards input so keys held from a finished script do not act.
            if (delayedRedraws > 0)
            {
                clearInput();
                delayedRedraws--;
            }
            updateInput();

            switch (screenMode)
            {
                // First frame: move to the title and take the sound setting from GloftGLMH.
                case 0:
                    setScreen(2);
                    soundEnabled = GloftGLMH.ready;
                    break;

                // Title: the prompt blinks, drawn 5 frames of every 10; any key opens the main
                // menu on item 1070 without progress or on 1025 with it.
                case 2:
                    fillScreen(0xff000000, false);
                    Sprite.sprites[30].drawFrame(currentGraphics, 120, 120, 0, 0, false);
                    if (frameCount % 10L < 5L)
                    {
                        drawTextLine(currentGraphics, 1048, 120, 285, 17, 0, 0);
                    }
                    if (anyPressed())
                    {
                        screenMode = 3;
                        setScreen(3);
                        if (saveData[1] == 0 && (optionsFlags & 1) == 0)
                        {
                            menuCursor = 2;
                            break;
                        }
                        menuCursor = 1;
                    }
                    break;

                case 3:
                    drawMenu();
                    handleMenuInput();
                    break;

                // Play: world first, then one gameplay update, then the script skip and the demo
                // clock.
                case 4:
                    drawWorld();
                    updatePhase();
                    if (activeScript >= 0)
                    {
                        // The back key fast-forwards a scene involving the player by updating
                        // until the script ends, the failure phase starts, or phase 17 waits for a
                        // key.
                        if (playerInScript && isPressed(0x20000))
                        {
                            skipScript = true;
                            while (activeScript >= 0 && phase != 15)
                            {
                                updatePhase();
                                if (phase == 17)
                                {
                                    break;
                                }
                            }
                            GameEntity.classifyVisible(cameraX, cameraY);
                            skipScript = false;
                            playerInScript = false;
                        }
                    }
                    else if (demoEndTime < 1L && !demoPaused)
                    {
                        startDemoTimer();
                    }
                    if (!demoPaused)
                    {
                        updateDemoTimer();
                    }
                    break;

                // Loading screen: runs one loadStep per frame and shows the briefing for level
                // menuCursor.
                case 5:
                {
                    fillScreen(0xff000000, false);
                    int col = 0x40;
                    currentGraphics.setColor(col, col, col);
                    currentGraphics.drawLine(0, 22, 240, 22);
                    currentGraphics.drawLine(0, 40, 240, 40);
                    currentGraphics.drawLine(0, 250, 240, 250);
                    currentGraphics.drawLine(0, 256, 240, 256);
                    currentGraphics.fillRect(0, 24, 240, 15);
                    drawStripes(24, 120, true);
                    drawStripes(39, 120, true);
                    // The lower strip grows with loadStage, which also serves as the percentage.
                    drawStripes(253, loadStage * 240 / 100, true);
                    currentGraphics.drawRoundRect(8, 44, 224, 195, 6, 6);
                    drawTextLine(currentGraphics, 52, 120, 27, 1, 0, 0);
                    drawTextString(currentGraphics, (new StringBuffer()).append("").append(Math.min(loadStage, 100)).append("%").toString(), 120, 240, 1, 0, 0);
                    Sprite.setClipRect(currentGraphics, 0, 0, 240, 320);
                    int textId = 57 + menuCursor;
                    drawWrappedText(currentGraphics, textId, 120, scrollX, 220, 1, 1000, 1000, 0, 0, 1, 2);
                    // The stages end just past 100; the level is then set up, play starts, the
                    // time stat begins and the opening wipe runs with effectTimers[25] = 2.
                    if (loadStage > 100)
                    {
                        loadStage = 0;
                        setupLevel();
                        setScreen(4);
                        fillScreen(0xff000000, false);
                        addStat(5);
                        setTimer(25, 2);
                        break;
                    }
                    loadStep(menuCursor);
                    break;
                }

                // Game over: the closing wipe runs over the world, then animation 26 plays and the
                // retry and back choices appear.
                case 6:
                {
                    fillScreen(0, false);
                    if (screenTicks == 1)
                    {
                        setTimer(25, 1);
                        drawWorld();
                        break;
                    }
                    if (effectTimers[25] > 0)
                    {
                        drawWorld();
                        break;
                    }
                    Sprite gameover = Sprite.sprites[18];
                    // The animation starts 12 ticks into the screen and holds on its last frame.
                    int anim = gameover.getFrameCount(26) - 1;
                    int gameoverFrame = Math.min(screenTicks - 12, anim);
                    gameover.drawFrame(currentGraphics, 120, 160, 26, gameoverFrame, false);
                    if (gameoverFrame == anim)
                    {
                        if (difficulty > 0)
                        {
                            int len = drawTextLine(currentGraphics, 96, 117, 195, 3, 0, 0);
                            // Restarts left are printed beside the caption only above difficulty
                            // 0.
                            drawTextString(currentGraphics, (new StringBuffer()).append(" ").append(difficultyGoals[difficulty] - collectedCount).toString(), len, 195, 2, 0, 0);
                        }
                        if (difficultyGoals[difficulty] - collectedCount <= 0)
                        {
                            drawButtons(18, 33);
                        }
                        else
                        {
                            drawButtons(18, 24);
                            if (isPressed(786432))
                            {
                                setScreen(9);
                            }
                        }
                        if (isPressed(0x20000))
                        {
                            setScreen(3);
                            selectMenuItem(mainMenu, 1025);
                        }
                    }
                    break;
                }

                // Pause: the frozen world with dark bands is redrawn only when redrawMenu asks,
                // and the list or help page is drawn over it each frame.
                case 7:
                    if (redrawMenu)
                    {
                        drawWorld();
                        // Bands of 80 pixels on top and 49 below, each edged with a thin line.
                        int h = 50;
                        Sprite.setClipRect(currentGraphics, 0, 0, 240, 320);
                        currentGraphics.setColor(0xff000000);
                        currentGraphics.fillRect(0, 0, 240, 30 + h);
                        currentGraphics.fillRect(0, 320 - h + 1, 240, h);
                        currentGraphics.setColor(-9993830);
                        currentGraphics.drawLine(0, 30 + h - 1, 240, 30 + h - 1);
                        int v35 = 320 - (h - 1);
                        currentGraphics.drawLine(0, v35, 240, v35);
                        if (netImage != null)
                        {
                            currentGraphics.setClip(0, 50, 240, 220);
                            // The net image is drawn every 10 pixels down both side edges of the
                            // middle area.
                            for (int j1 = 80; j1 <= 270; j1 += 10)
                            {
                                currentGraphics.drawImage(netImage, 0, j1, 20);
                                currentGraphics.drawImage(netImage, 240, j1, 24);
                            }

                            currentGraphics.setClip(0, 0, 240, 320);
                        }
                        redrawMenu = false;
                        if (resumeFromPause && currentMenu != confirmMenu)
                        {
                            menuCursor = 0;
                        }
                        else
                        {
                            menuCursor = 1;
                        }
                    }
                    if (subScreen == 93)
                    {
                        drawPageScreen();
                        drawButtons(89, 33);
                    }
                    else
                    {
                        drawMenuList();
                        drawButtons(89, 86);
                    }
                    handleMenuInput();
                    break;

                // Stats screen: any key returns to the menu, through the end page after level
                // index 6, and clears the counters.
                case 8:
                    drawStats(currentGraphics);
                    if (anyPressed())
                    {
                        stopSound();
                        try
                        {
                            Thread.sleep(600L);
                        }
                        catch (Exception e)
                        {
                        }
                        // stopRunning only clears running after its delay; the menu switch below
                        // still happens in this frame.
                        stopRunning();
                        setScreen(3);
                        if (levelNumber == 6)
                        {
                            subScreen = 88;
                            scrollX = 265;
                            if (endImage == null)
                            {
                                try
                                {
                                    endImage = Image.createImage("/SCDA/end_04.png");
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                        for (int i = 0; i < statsCounters.length; i++)
                        {
                            statsCounters[i] = 0;
                        }
                    }
                    break;

                case 9:
                    effectTimers[25] = 0;
                    fillScreen(0, false);
                    Sprite.sprites[18].drawFrame(currentGraphics, 120, 160, 25, 0, false);
                    // After 9 ticks of the retry picture: count the restart, put the first three
                    // counters back to their checkpoint values and rebuild the level.
                    if (screenTicks > 9)
                    {
                        collectedCount++;
                        addStat(4);
                        System.arraycopy(statsSnapshot, 0, statsCounters, 0, 3);
                        restartLevel();
                        restartLevel();
                    }
                    stopSound();
                    break;

                case 17:
                    updateOpening();
                    break;

                default:
                    break;
            }
            screenTicks++;
            tick();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draws tiles, entities and overlays in that order; a failure skips the rest of the world for
     * that frame.
     */
    private static void drawWorld()
    {
        try
        {
            updateView(cameraX, cameraY);
            GameEntity.drawAll(currentGraphics, cameraX, cameraY);
            drawEffects();
        }
        catch (Exception e)
        {
        }
    }

    public static void setTimer(int index, int value)
    {
        effectTimers[index] = value;
    }

    /**
     * Appends a command; when 20 are already queued the new one is dropped.
     */
    public static void queueDraw(int type, int p1, int p2, int p3, int p4, int p5)
    {
        if (drawQueueSize < maxDrawCommands)
        {
            drawQueue[drawQueueSize][0] = type;
            drawQueue[drawQueueSize][1] = p1;
            drawQueue[drawQueueSize][2] = p2;
            drawQueue[drawQueueSize][3] = p3;
            drawQueue[drawQueueSize][4] = p4;
            drawQueue[drawQueueSize][5] = p5;
            drawQueueSize++;
        }
    }

    /**
     * Removes by moving the last command into the freed slot, so order is not kept. Returns index
     * - 1 when a command was moved, so a loop's i++ visits the moved one: with 3 queued, removing
     * 0 copies entry 2 to 0 and returns -1.
     */
    public static int removeDrawCommand(int index)
    {
        drawQueueSize--;
        if (index < drawQueueSize)
        {
            System.arraycopy(drawQueue[drawQueueSize], 0, drawQueue[index], 0, drawQueue[drawQueueSize].length);
            index--;
        }
        return index;
    }

    /**
     * Width of the text up to the first '|', i.e. of its first line.
     */
    public static int textWidth(String text, int offset)
    {
        int s = text.indexOf('|');
        if (s == -1)
        {
            s = text.length();
        }
        return measureTextRange(text, 0, s, offset);
    }

    /**
     * Speech bubble anchored at a world point: mode 1 puts it left of x, other modes right of x,
     * clamped to the screen; a bubble wholly off the left or right edge is not drawn. Its width
     * comes from the first line and its height is rows * (9 + 2) + 8.
     */
    public static void drawPopup(int txtId, int x, int y, int mode)
    {
        String txt = getString(txtId);
        layoutText(txtId, 240, 2);
        int rows = (lineCount - 1) / 2;
        int bubbleWidth = textWidth(txt, 2) + 10;
        int bubbleHeight = rows * (fontHeights[2] + 2) + 8;
        // World to screen, bubble above y; the +30 below is the viewport's top offset.
        int bubbleY = y - (bubbleHeight + cameraY);
        int bubbleX;
        if (mode == 1)
        {
            bubbleX = x - (bubbleWidth + cameraX);
            if (bubbleX + bubbleWidth < 0)
            {
                return;
            }
            if (bubbleX < 0)
            {
                bubbleX = 0;
            }
        }
        else
        {
            bubbleX = x - cameraX;
            if (bubbleX > 240)
            {
                return;
            }
            if (bubbleX + bubbleWidth > 240)
            {
                bubbleX = 240 - bubbleWidth;
            }
        }
        currentGraphics.setColor(0xffffff);
        currentGraphics.fillRoundRect(bubbleX, bubbleY + 30, bubbleWidth, bubbleHeight, 5, 5);
        currentGraphics.setColor(0);
        currentGraphics.drawRoundRect(bubbleX, bubbleY + 30, bubbleWidth, bubbleHeight, 5, 5);
        drawWrappedText(currentGraphics, txtId, bubbleX + 5, bubbleY + 4 + 30, 240, 1, 1000, 1000, 2, 0, 4, 3);
    }

    /**
     * Requests the small progress bar for this frame at a world position; drawEffects draws it
     * centred on x, 40 pixels wide.
     */
    public static void setPopupBar(int x, int y, int percent, int mode)
    {
        effectTimers[6] = 1;
        popupBox[0] = x - cameraX;
        popupBox[1] = y - cameraY + 30;
        popupBox[2] = percent;
        popupBox[3] = mode;
    }

    /**
     * Fill colour moves from red to green with the filled fraction: 20 of 40 gives shift 127, i.e.
     * red 128 and green 127.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int filled, int color)
    {
        Sprite.setClipRect(g, 0, 30, 240, 320);
        int red = 255;
        int green = 0;
        int blue = 0;
        int shift = 255 * filled / width;
        g.setColor(red - shift, green + shift, blue);
        g.fillRect(x, y, filled, 6);
        g.setColor(-16777216);
        g.drawRect(x, y, width, 6);
    }

    /**
     * Draws every overlay of the frame from effectTimers and the draw queue. While the pause
     * screen redraws the world, counters are not advanced and one-frame commands are kept, so the
     * frozen picture stays the same.
     */
    private static void drawEffects()
    {
        // which overlays may still be drawn this frame
        boolean flag = true;
        boolean flag1 = true;
        boolean flag2 = true;
        boolean flag3 = true;

        // Timer 0 blacks out the whole screen, HUD included, and counts down outside the pause
        // screen.
        if (effectTimers[0] > 0)
        {
            if (screenMode != 7)
            {
                effectTimers[0]--;
            }
            fillScreen(0xff000000, false);
            return;
        }
        if (effectTimers[6] > 0)
        {
            drawProgressBar(currentGraphics, popupBox[0] - 20 + 0, popupBox[1], 40, 40 * popupBox[2] / 100, -15598063);
            if (screenMode != 7)
            {
                effectTimers[6] = 0;
            }
        }
        // A full meter blinks a red double border around the play area every fifth frame.
        if (meterFull && flag && screenMode != 7 && frameCount % 5L == 0L)
        {
            currentGraphics.setColor(0xff0000);
            currentGraphics.drawRect(0, 30, 239, 239);
            currentGraphics.drawRect(1, 31, 237, 237);
        }
        if (drawQueueSize > 0)
        {
            for (int i = 0; i < drawQueueSize; i++)
            {
                switch (drawQueue[i][0])
                {
                    default:
                        break;

                    case 1:
                    {
                        // A negative frame counter delays the start; it counts up to 0 before the
                        // first frame is drawn.
                        if (drawQueue[i][3] < 0)
                        {
                            drawQueue[i][3]++;
                            break;
                        }
                        int spriteIndex = drawQueue[i][1];
                        Sprite sprite = Sprite.sprites[spriteIndex];
                        int type = 0;
                        // Sprite 5 on special-intro levels and sprite 8 with weapon 6 are drawn
                        // with type 1.
                        if (hasSpecialIntro && spriteIndex == 5)
                        {
                            type = 1;
                        }
                        else if (Player2.weaponIndex == 6 && spriteIndex == 8)
                        {
                            type = 1;
                        }
                        // World to screen: minus the camera, plus 30 for the viewport's top.
                        sprite.drawFrameFlipped(currentGraphics, drawQueue[i][4] - cameraX + 0, drawQueue[i][5] - cameraY + 30, false, false, sprite.getFrameIndex(drawQueue[i][2], drawQueue[i][3]), type, true);
                        if (7 != screenMode)
                        {
                            drawQueue[i][3]++;
                        }
                        // A finished animation is removed from the queue.
                        if (drawQueue[i][3] >= sprite.getFrameCount(drawQueue[i][2]))
                        {
                            drawQueue[i][3] = 0;
                            i = removeDrawCommand(i);
                        }
                        break;
                    }

                    // Line, beam and bubble commands live one frame outside the pause screen.
                    case 2:
                        currentGraphics.setColor(drawQueue[i][1]);
                        currentGraphics.drawLine(drawQueue[i][2] - cameraX + 0, drawQueue[i][3] - cameraY + 30, drawQueue[i][4] - cameraX + 0, drawQueue[i][5] - cameraY + 30);
                        if (7 != screenMode)
                        {
                            i = removeDrawCommand(i);
                        }
                        break;

                    case 3:
                        currentGraphics.setColor(drawQueue[i][1]);
                        GameEntity.player.drawBeam(currentGraphics, drawQueue[i][2] - cameraX + 0, drawQueue[i][3] - cameraY + 30, drawQueue[i][4] - cameraX + 0, drawQueue[i][5] - cameraY + 30);
                        if (7 != screenMode)
                        {
                            i = removeDrawCommand(i);
                        }
                        break;

                    case 4:
                        drawPopup(drawQueue[i][1], drawQueue[i][2], drawQueue[i][3], drawQueue[i][4]);
                        if (7 != screenMode)
                        {
                            i = removeDrawCommand(i);
                        }
                        break;
                }
            }

        }

        // Letterbox bars of the given height for this frame; the bottom bar is then not drawn.
        if (effectTimers[1] > 0)
        {
            flag3 = false;
            int j = effectTimers[1];
            currentGraphics.setColor(0xff000000);
            Sprite.setClipRect(currentGraphics, 0, 0, 240, 320);
            currentGraphics.fillRect(0, 0, 240, j);
            currentGraphics.fillRect(0, 320 - j, 240, j);
            currentGraphics.setColor(-9993830);
            currentGraphics.drawLine(0, j - 1, 240, j - 1);
            int f1 = 320 - (j - 1);
            currentGraphics.drawLine(0, f1, 240, f1);
            effectTimers[1] = 0;
            flag = false;
            // In plain play the buttons use labels 33 and 97; without an open panel they use 33
            // and 25.
            if (phase == 0 && activeScript == -1)
            {
                drawButtons(33, 97);
            }
            else if (effectTimers[9] <= 0)
            {
                drawButtons(33, 25);
            }
            hintShown = false;
        }

        // Dialog panel for the phase stored in timer 9: a bottom strip with a portrait, a black
        // top bar, an optional right-hand portrait and a text box with the typewriter page.
        if (effectTimers[9] > 0)
        {
            int i = effectTimers[9];
            Sprite.setClipRect(currentGraphics, 0, 0, 240, 320);
            Sprite sprite = Sprite.sprites[18];
            currentGraphics.setColor(0);
            int backColor = -12566464;
            currentGraphics.fillRect(0, 265, 240, 61);
            currentGraphics.setColor(backColor);
            drawStripes(266, 120, true);
            int by = 307;
            currentGraphics.drawLine(0, by, 240, by);
            // Phase 15 uses a narrower key strip, inset 62 pixels instead of 31.
            int barLeft = i == 15 ? 62 : 31;
            currentGraphics.drawRect(barLeft, 307, 238 - (barLeft << 1), 10);
            int bottomY = 317;
            drawStripes(bottomY, 120, true);
            currentGraphics.setColor(0);
            currentGraphics.drawLine(0, bottomY, barLeft, bottomY);
            currentGraphics.drawLine(240 - barLeft - 2, bottomY, 240, bottomY);
            currentGraphics.fillRect(barLeft + 1, 307, 237 - (barLeft << 1), 4);
            currentGraphics.setColor(backColor);
            currentGraphics.drawRect(3, 269, 35, 36);
            // Phase 10 shows portrait frame 1, other phases frame 0.
            sprite.drawFrame(currentGraphics, 8, 271, 16, i == 10 ? 1 : 0, true);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 240, 49);
            drawStripes(0, 120, true);
            drawStripes(49, 120, true);
            // Phases 14, 15 and 11 set or keep specialState so the right portrait persists; 11
            // uses frame 17, the others 19.
            if (i == 14 || i == 15 || specialState == 14 || i == 11 || specialState == 11)
            {
                int frame = 19;
                if (i != 11 && specialState != 11)
                {
                    specialState = 14;
                }
                else
                {
                    specialState = 11;
                    frame = 17;
                }
                if (effectTimers[26] > 0 || i == 15)
                {
                    currentGraphics.setColor(backColor);
                    currentGraphics.drawRect(200, 6, 35, 36);
                    sprite.drawFrame(currentGraphics, 205, 7, frame, 0, true);
                }
            }
            int textX;
            int barY;
            // Phase 10 puts the text box at the bottom beside the portrait, other phases at the
            // top.
            if (i == 10)
            {
                textX = 46;
                barY = 275;
                currentGraphics.setColor(2368548);
                currentGraphics.fillRoundRect(42, 273, 190, 32, 5, 5);
                currentGraphics.setColor(5526099);
                currentGraphics.drawRoundRect(42, 273, 190, 32, 5, 5);
            }
            else
            {
                textX = 8;
                barY = 10;
                currentGraphics.setColor(2368548);
                currentGraphics.fillRoundRect(4, 8, 190, 32, 5, 5);
                currentGraphics.setColor(5526099);
                currentGraphics.drawRoundRect(4, 8, 190, 32, 5, 5);
            }
            // progressDone tells updatePhase whether the whole page is out.
            progressDone = drawWrappedText(currentGraphics, actionParam, textX, barY + 1, 188, progress, progressSpeed, progressStep, 0, 5, 4, 1);
            effectTimers[9] = 0;
            flag = false;
            flag1 = false;
            if (i == 15)
            {
                if (difficultyGoals[difficulty] - collectedCount > 0)
                {
                    drawButtons(18, 24);
                }
                else
                {
                    drawButtons(18, 33);
                }
            }
            else if (activeScript >= 0 && !playerInScript)
            {
                drawButtons(27, 97);
            }
            else
            {
                drawButtons(27, 25);
            }
            flag2 = false;
            hintShown = false;
        }

        // The bottom bar is drawn only when no panel or letterbox covers it.
        if (flag)
        {
            currentGraphics.setClip(0, 0, 240, 325);
            drawBottomBar(currentGraphics);
        }
        // If a swapped button pair set hintShown and nothing cleared it, an 8 by 8 square at the
        // bottom left is blacked out.
        if (hintShown)
        {
            currentGraphics.setColor(0);
            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.fillRect(0, 310, 8, 8);
            hintShown = false;
        }
        // Timer 10 value 1 plays animation 11 of sprite 24 full-screen for one frame.
        if (effectTimers[10] > 0)
        {
            switch (effectTimers[10])
            {
                case 1:
                    Sprite.sprites[24].drawFrame(currentGraphics, 120, 160, 11, screenTicks, false);
                    break;
                default:
                    break;
            }
            effectTimers[10] = 0;
        }
        // Counter icon with savedCounter out of 5 (timer 11) or 3 (timer 20), hidden when a panel
        // is up.
        if (flag1 && (effectTimers[11] > 0 || effectTimers[20] > 0))
        {
            int k = -1;
            Sprite sprite = null;
            int l = 0;
            int i1 = 0;
            // While the timer is above 1 it counts down each frame and the icon alternates frames;
            // at 1 it stays still and the icon shows only until the count is complete.
            if (effectTimers[11] > 0)
            {
                if (effectTimers[11] > 1)
                {
                    l = effectTimers[11]--;
                }
                k = 5;
                sprite = Sprite.sprites[26];
                i1 = 5;
            }
            else if (effectTimers[20] > 0)
            {
                if (effectTimers[20] > 1)
                {
                    l = effectTimers[20]--;
                }
                k = 11;
                sprite = Sprite.sprites[22];
                i1 = 3;
            }
            if (GameEntity.player.savedCounter < i1 || l > 0)
            {
                sprite.drawFrame(currentGraphics, 214, 58, k, l % 2, true);
                String label = (new StringBuffer()).append(GameEntity.player.savedCounter).append("/").append(i1).toString();
                drawTextString(currentGraphics, label, 224, 50, 64, 0, 2);
            }
        }
        // Top banner sized to its text: two lines (lineCount 5) give 2 * (13 + 3) + 2 + 30 = 64
        // pixels; it counts down per frame.
        if (effectTimers[5] > 0)
        {
            layoutText(actionParam, 240, 0);
            int j = (lineCount - 1) / 2 * (fontHeights[0] + 3) + 2 + 30;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 240, j);
            currentGraphics.setColor(0xffffffff);
            currentGraphics.drawLine(0, j - 1, 240, j - 1);
            drawWrappedText(currentGraphics, actionParam, 120, (j >> 1) - (fontHeights[0] >> 1), 240, 1, 1000, 1000, 0, 0, 1, 3);
            effectTimers[5]--;
            flag1 = false;
        }
        // The back key dismisses either hint and clears input so the key does not act again.
        if (isPressed(0x20000) && (effectTimers[12] > 0 || effectTimers[13] > 0))
        {
            effectTimers[12] = 0;
            effectTimers[13] = 0;
            clearInput();
            checkTriggerActor();
        }
        else if (effectTimers[12] > 0)
        {
            int titleId = 37;
            if (effectTimers[21] > 0)
            {
                titleId = 55;
            }
            if (effectTimers[16] == 0)
            {
                drawTextLine(currentGraphics, titleId, 120, 18, 3, 0, 0);
            }
            int j = effectTimers[12];
            int kx = 3;
            int m = 274;
            if (effectTimers[14] <= 0 && effectTimers[21] <= 0)
            {
                drawWrappedText(currentGraphics, j, kx, m, 240, 1, progressSpeed, 4, 0, 0, 4, 3);
            }
            else
            {
                // Counting hints show how many of 5 (timer 14) or 3 (timer 21) are still missing,
                // built from strings 35 and 36; once none are missing the follow-up text is shown.
                int remaining = 0;
                int subId = 0;
                if (effectTimers[14] > 0)
                {
                    remaining = 5 - GameEntity.player.savedCounter;
                    subId = 41;
                }
                else if (effectTimers[21] > 0)
                {
                    remaining = 3 - GameEntity.player.savedCounter;
                    subId = 56;
                }
                if (remaining > 0)
                {
                    String suffix = getString(35);
                    String plural = getString(36);
                    String s = (new StringBuffer()).append(suffix).append(remaining).append(" ").append(plural).toString();
                    drawTextString(currentGraphics, s, kx, m, 64, 0, 0);
                }
                else
                {
                    drawWrappedText(currentGraphics, subId, kx, m, 240, 1, 1000, 4, 0, 0, 4, 3);
                }
            }
            drawButtons(27, 25);
            flag2 = false;
            hintShown = false;
        }
        else if (effectTimers[13] > 0)
        {
            drawTextLine(currentGraphics, 38, 120, 18, 3, 0, 0);
            int j = effectTimers[13];
            drawWrappedText(currentGraphics, j, 3, 274, 240, 1, progressSpeed, 4, 0, 0, 4, 3);
            drawButtons(27, 25);
            flag2 = false;
            hintShown = false;
        }
        // Result picture with a caption chosen by phaseParam: 78 for 15, 82 for 20, else 33.
        if (effectTimers[23] > 0)
        {
            Sprite.sprites[18].drawFrame(currentGraphics, 120, 150, 31, 0, true);
            int lineId = 33;
            if (phaseParam == 15)
            {
                lineId = 78;
            }
            else if (phaseParam == 20)
            {
                lineId = 82;
            }
            drawTextLine(currentGraphics, lineId, 120, 125, 3, 0, 0);
        }
        // Animation phaseParam cycles frames 0 to 2 while stateCounter is below 20, then holds
        // frame 1.
        if (effectTimers[17] > 0)
        {
            Sprite sprite1 = Sprite.sprites[18];
            if (stateCounter < 20)
            {
                sprite1.drawFrame(currentGraphics, 120, 150, phaseParam, stateCounter % 3, true);
            }
            else
            {
                sprite1.drawFrame(currentGraphics, 120, 150, phaseParam, 1, true);
            }
            int lineId = 33;
            if (phaseParam == 15)
            {
                lineId = 64;
            }
            else if (phaseParam == 20)
            {
                lineId = 65;
            }
            drawTextLine(currentGraphics, lineId, 120, 125, 3, 0, 0);
        }
        // Item count from Player2.weaponSlots[3][0]; the display switches itself off when it
        // reaches 0.
        if (flag1 && effectTimers[22] > 0 && effectTimers[17] == 0)
        {
            int k1 = 5;
            Sprite sprite1 = Sprite.sprites[27];
            int iconX = 10;
            int iconY = 59;
            int count = Player2.weaponSlots[3][0];
            if (count > 0)
            {
                String s1 = (new StringBuffer()).append("x").append(count).toString();
                sprite1.drawFrame(currentGraphics, iconX, iconY, k1, 0, true);
                drawTextString(currentGraphics, s1, 18, 48, 64, 0, 2);
            }
            else
            {
                effectTimers[22] = 0;
            }
        }
        // Skip hint while a scene involving the player runs and no panel is up.
        if (flag2 && playerInScript)
        {
            Sprite.sprites[18].drawFrame(currentGraphics, 120, 270, 32, 0, false);
            drawButtons(33, 25);
        }
        // Countdown in seconds: 75 reads "1:15" and 65 "1:05". It is hidden when effectTimers[24]
        // is below -1, and except on level 6 it must be set again each frame.
        if (flag1 && effectTimers[19] > 0 && flag3 && effectTimers[24] >= -1)
        {
            int remainingTime = effectTimers[19] / 60;
            int remainingSeconds = effectTimers[19] % 60;
            String timeStr = (new StringBuffer()).append("").append(remainingTime).append(":").append(remainingSeconds).toString();
            if (remainingSeconds < 10)
            {
                timeStr = (new StringBuffer()).append("").append(remainingTime).append(":0").append(remainingSeconds).toString();
            }
            drawTextString(currentGraphics, timeStr, 120, 9, 3, 3, 0);
            if (levelNumber != 6)
            {
                effectTimers[19] = 0;
            }
        }
        else if (flag1 && effectTimers[19] <= 0 && levelNumber != 6 && flag3)
        {
            long seconds = levelTicks / 10L;
            int remainingTime = (int) seconds / 60;
            int remainingSeconds = (int) seconds % 60;
            String timeStr = (new StringBuffer()).append("").append(remainingTime).append(":").append(remainingSeconds).toString();
            if (remainingSeconds < 10)
            {
                timeStr = (new StringBuffer()).append("").append(remainingTime).append(":0").append(remainingSeconds).toString();
            }
            drawTextString(currentGraphics, timeStr, 120, 9, 3, 3, 1);
        }
        // Boss bar: at difficulty 0 with limit 210, a value of 105 draws 105 * 140 / 210 + 1 = 71
        // pixels.
        if (flag1 && effectTimers[24] > 0)
        {
            int j2 = effectTimers[24];
            drawTextString(currentGraphics, "Jamie", 120, 239, 3, 3, 0);
            currentGraphics.setColor(0xff0000);
            currentGraphics.fillRect(50, 254, j2 * 140 / difficultyTimeLimits[difficulty] + 1, 7);
            currentGraphics.setColor(0);
            currentGraphics.drawRect(49, 253, 142, 8);
            currentGraphics.setColor(-7625282);
            currentGraphics.drawRect(48, 252, 144, 10);
            currentGraphics.drawRect(47, 251, 146, 12);
        }
        // Screen wipe: value 1 closes over 11 frames, value 2 opens by running the same frames
        // backwards.
        if (effectTimers[25] > 0)
        {
            int f5;
            if (effectTimers[25] == 1)
            {
                f5 = dyingFrame;
            }
            else
            {
                f5 = 11 - dyingFrame;
            }
            // The bars grow as 160 * f / 6 and meet at f = 6; from there a white middle line
            // shrinks from full width to a point at f = 11.
            int lineX = 160 * f5 / 6;
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 240, lineX);
            currentGraphics.fillRect(0, 320 - lineX, 240, 320);
            if (f5 >= 6)
            {
                int lineX2 = 120 * (f5 - 6) / 5;
                currentGraphics.setColor(0xffffff);
                currentGraphics.drawLine(lineX2, 160, 240 - lineX2, 160);
            }
            if (screenMode != 7)
            {
                dyingFrame++;
            }
            // -1 tells updatePhase and the game-over screen that the wipe has finished.
            if (dyingFrame >= 11)
            {
                dyingFrame = 0;
                effectTimers[25] = -1;
            }
            // Input is discarded for as long as the wipe runs.
            clearInput();
        }
    }

    /**
     * Two-page help: scrollX 0 shows text 94 with a down arrow, anything else text 95 with an up
     * arrow.
     */
    public static void drawPageScreen()
    {
        fillScreen(0xff000000, false);
        int textId = 94;
        int sprY = 90;
        currentGraphics.setColor(0xffffffff);
        drawTextLine(currentGraphics, 93, 120, 6, 17, 0, 0);
        if (scrollX == 0)
        {
            currentGraphics.fillTriangle(120, 319, 123, 314, 117, 314);
        }
        else
        {
            textId = 95;
            currentGraphics.fillTriangle(120, 25, 123, 30, 117, 30);
        }
        layoutText(textId, 240, 0);
        // Centred on y 160: three lines (lineCount 7) start at 160 - 3 * 15 / 2 = 138.
        int y = 160 - (lineCount - 1) / 2 * (fontHeights[0] + 2) / 2;
        drawWrappedText(currentGraphics, textId, 120, y, 240, 1, 1000, 1000, 0, 0, 17, 2);
    }

    /**
     * Draws the main-menu screen selected by currentMenu and subScreen: the title menu shows only
     * the item under the cursor, submenus show full lists.
     */
    public static void drawMenu()
    {
        Sprite.setClipRect(currentGraphics, 0, 0, 240, 320);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 240, 320);
        fillScreen(0xff000000, false);

        if (currentMenu == mainMenu)
        {
            if (subScreen == 1026)
            {
                fillScreen(0xff000000, false);
                drawTextLine(currentGraphics, 1026, 120, 6, 17, 0, 0);
                // Text 1047, which carries the version, scrolls up 4 pixels per frame between y 40
                // and 280.
                drawScrollingText(1047, 40, 280, 4);
                drawButtons(89, 33);
            }
            else if (subScreen == 93)
            {
                drawPageScreen();
                drawButtons(89, 33);
            }
            else if (subScreen == 88)
            {
                fillScreen(0xff000000, false);
                drawTextLine(currentGraphics, 88, 120, 40, 17, 3, 0);
                currentGraphics.drawImage(endImage, 120, 70, 17);
                drawScrollingText(1047, 190, 272, 4);
                drawButtons(33, 27);
            }
            else if (subScreen == 1028)
            {
                fillScreen(0xff000000, false);
                drawTextLine(currentGraphics, 87, 120, 40, 17, 0, 0);
                // Score table for the difficulty under the cursor (0 to 3): one row per level with
                // its best score, then the total.
                int y = 64;
                drawTextLine(currentGraphics, 1031 + menuCursor, 120, y, 17, 0, 0);
                Sprite.sprites[30].drawFrame(currentGraphics, 120, y + 5, 4, (int) frameCount, false);
                int row2 = 100;
                int total = 0;

                for (int i = 0; i < levelMenu.length; i++)
                {
                    drawTextLine(currentGraphics, levelMenu[i], 5, row2, 20, 0, 0);
                    int score = readSaveColor(i, menuCursor);
                    drawTextString(currentGraphics, (new StringBuffer()).append("").append(score).toString(), 235, row2, 24, 0, 0);
                    total += score;
                    row2 += 15;
                }

                currentGraphics.setColor(0xffffff);
                currentGraphics.drawLine(5, row2, 235, row2);
                row2 += 15;
                drawTextLine(currentGraphics, 49, 5, row2, 20, 0, 0);
                drawTextString(currentGraphics, (new StringBuffer()).append("").append(total).toString(), 235, row2, 24, 0, 0);
                drawButtons(89, 33);
            }
            else
            {
                Sprite menuSprite = Sprite.sprites[30];
                menuSprite.drawFrame(currentGraphics, 120, 120, 0, 0, false);
                menuSprite.drawFrame(currentGraphics, 120, 170, 2, (int) frameCount, false);
                int flags = 0;
                // The quit item and the sound items are drawn with their own flags.
                if (currentMenu[menuCursor] == 1070)
                {
                    flags = 6;
                    if (saveData[0] == 0)
                    {

                    }
                }
                else if (currentMenu[menuCursor] == 1028 || currentMenu[menuCursor] == 19 || currentMenu[menuCursor] == 20)
                {
                    flags = 1;
                }
                drawTextLine(currentGraphics, currentMenu[menuCursor], 120, 283, 17, 0, flags);
                drawTextLine(currentGraphics, 1072, 120, 308, 17, 0, 0);
                drawButtons(33, 86);
            }
        }
        else if (currentMenu != extrasMenu && currentMenu != creditsMenu)
        {
            if (currentMenu == confirmMenu)
            {
                fillScreen(0xff000000, false);
            }
            else
            {
                Sprite.sprites[30].drawFrameFlipped(currentGraphics, 120, 120, false, false, 0, 1, false);
            }
            if (currentMenu == confirmMenu)
            {
                drawWrappedText(currentGraphics, menuSubMode == 1024 ? 1073 : 92, 120, 130, 240, 1, 1000, 1000, 0, 0, 33, 6);
            }
            else
            {
                int titleId = 33;
                int startY = 134;
                if (currentMenu == slotMenu)
                {
                    titleId = 1029;
                    startY = 134;
                }
                else if (currentMenu == levelMenu)
                {
                    titleId = 1030;
                    startY = 134;
                }
                drawTextLine(currentGraphics, titleId, 120, 8, 17, 0, 0);
                int count = getMenuLength();
                for (int i = 0; i < count; i++)
                {
                    int flags = 1;
                    if (i == menuCursor)
                    {
                        flags = 5;
                    }
                    // Difficulties already finished (their bit in saveData[4]) show text 1039
                    // instead of their own description.
                    if (currentMenu == slotMenu)
                    {
                        int subId;
                        if ((saveData[4] & 1 << i) != 0)
                        {
                            subId = 1039;
                        }
                        else
                        {
                            subId = 1035 + i;
                        }
                        drawTextLine(currentGraphics, currentMenu[i], 120, startY, 17, 0, flags);
                        startY += 14;
                        drawTextLine(currentGraphics, subId, 120, startY, 17, 0, flags);
                    }
                    else
                    {
                        drawTextLine(currentGraphics, currentMenu[i], 120, startY, 17, 0, flags);
                    }
                    startY += 15;
                }
            }
            drawButtons(89, 86);
        }
        else
        {
            // The extras and credits lists end the game loop when drawn.
            stopRunning();
        }

        if (subScreen == 0)
        {
            drawLevelMessages(5, 5);
        }
    }

    /**
     * Draws a grey line at pos with a highlight centred on center: 36 pixels on each side fade
     * from shade 208 down to 68 in steps of 4.
     */
    public static void drawStripes(int pos, int center, boolean horizontal)
    {
        rotationAngle += 3;
        if (rotationAngle > 360)
        {
            rotationAngle = -40;
        }
        int grey = 64;
        currentGraphics.setColor(grey, grey, grey);
        if (horizontal)
        {
            currentGraphics.drawLine(0, pos, 240, pos);
            int offset = 0;
            for (int shade = 208; shade > 64; shade -= 4)
            {
                currentGraphics.setColor(shade, shade, shade);
                int left = center - offset;
                currentGraphics.drawLine(left, pos, left, pos);
                int right = center + offset;
                currentGraphics.drawLine(right, pos, right, pos);
                offset++;
            }
        }
        else
        {
            currentGraphics.drawLine(pos, 0, pos, 320);
            int offset = 0;
            for (int shade = 208; shade > 64; shade -= 4)
            {
                currentGraphics.setColor(shade, shade, shade);
                int top = center - offset;
                currentGraphics.drawLine(pos, top, pos, top);
                int bottom = center + offset;
                currentGraphics.drawLine(pos, bottom, pos, bottom);
                offset++;
            }
        }
    }

    /**
     * Pause list drawn over the frozen world; character spacing is 0 while the items are drawn.
     */
    public static void drawMenuList()
    {
        Sprite.setClipRect(currentGraphics, 0, 0, 240, 240);
        int c = 106;
        int c2 = c + 15 * menuCursor + fontHeights[0];
        int y = c;

        drawTextLine(currentGraphics, 22, 120, 50, 17, 1, 0);
        charSpacing = 0;
        if (currentMenu == mainMenuItems)
        {
            // Centred in the band: six items start at 83 + (190 - 90) / 2 = 133.
            y = 83 + (190 - 15 * currentMenu.length) / 2;
        }
        else
        {
            int titleId;
            int titleY;
            // The retry confirmation uses title 98 when no restarts remain, otherwise 92.
            if (menuSubMode == 24 && difficultyGoals[difficulty] - collectedCount <= 0)
            {
                titleId = 98;
                titleY = 110;
            }
            else
            {
                titleId = 92;
                titleY = 130;
            }

            y = 170;
            drawWrappedText(currentGraphics, titleId, 120, titleY, 240, 1, 1000, 1000, 3, 0, 17, 1);
        }
        for (int i = 0; i < currentMenu.length; i++)
        {
            int flags = 0;
            // Items get colour flags by position, with the cursor's flag overriding.
            if (i == 1 && currentMenu != confirmMenu)
            {
                flags = 2;
            }
            else if (i == 3 || i == 4)
            {
                flags = 3;
            }
            if (i == menuCursor)
            {
                flags = 1;
            }
            drawTextLine(currentGraphics, currentMenu[i], 120, y + 15 * i, 17, 3, flags);
        }

        charSpacing = 1;
        if (subScreen == 0)
        {
            drawLevelMessages(5, 5);
        }
    }

    /**
     * clip true fills only the 240 by 240 play area under the 30-pixel top; false fills 240 by
     * 322.
     */
    public static void fillScreen(int color, boolean clip)
    {
        currentGraphics.setColor(color);
        if (clip)
        {
            Sprite.setClipRect(currentGraphics, 0, 30, 240, 240);
            currentGraphics.fillRect(0, 30, 240, 240);
        }
        else
        {
            Sprite.setClipRect(currentGraphics, 0, 0, 240, 240 + 75 + 7);
            currentGraphics.fillRect(0, 0, 240, 240 + 75 + 7);
        }
    }

    /**
     * Draws the two key labels at the bottom; label 25 is always moved to the right-key side and
     * marks hintShown.
     */
    public static void drawButtons(int leftText, int rightText)
    {
        if (rightText == 25)
        {
            int temp = leftText;
            leftText = rightText;
            rightText = temp;
            hintShown = true;
        }
        Sprite.setClipRect(currentGraphics, 0, 0, 240, 320);
        drawTextLine(currentGraphics, rightText, 2, 309, 20, 0, 0);
        drawTextLine(currentGraphics, leftText, 240, 309, 24, 0, 0);
    }

    /**
     * The platform hid the canvas: the loop idles, music stops and the demo clock pauses.
     */
    public void hideNotify()
    {
        paused = true;
        stopSound();
        pauseDemoTimer();
    }

    /**
     * Back on screen: ten black frames are shown first and a game in progress opens the pause
     * menu. lastSoundTime is set to now, so playSound stays quiet for 300 ms.
     */
    public void showNotify()
    {
        splashFrames = 10;
        showingSplash = true;
        paused = false;
        clearInput();
        lastSoundTime = System.currentTimeMillis();
        // screenTicks > 1 avoids pausing on the very first play frame; a running script is not
        // interrupted.
        if (screenMode == 4 && screenTicks > 1 && activeScript < 0)
        {
            menuCursor = 0;
            setScreen(7);
            resumeFromPause = true;
            redrawMenu = true;
        }
        else if (screenMode == 7)
        {
            if (subScreen != 93)
            {
                if (currentMenu == confirmMenu)
                {
                    menuCursor = 1;
                }
                else
                {
                    menuCursor = 0;
                    resumeFromPause = true;
                }
            }
            redrawMenu = true;
        }
        // A pending load clears the screen at once and the name is dropped.
        if (pendingLoadName != null)
        {
            fillScreen(0xff000000, false);
            repaint();
            serviceRepaints();
        }
        pendingLoadName = null;
    }

    /**
     * Reads a clip count byte, then for each clip a two-byte size and its bytes. Each clip is kept
     * as a ByteArrayInputStream so playSound can rewind it with reset.
     */
    public static void loadSounds(long seed)
    {
        try
        {
            DataInputStream stream = new DataInputStream(openCompressedResource("/SCDA/sound"));
            int count = stream.readUnsignedByte();
            soundClips = new InputStream[count];
            for (int i = 0; i < count; i++)
            {
                System.gc();
                int size = stream.readUnsignedShort();
                byte data[] = new byte[size];
                stream.read(data, 0, size);
                soundClips[i] = new ByteArrayInputStream(data);
            }
            stream.close();
        }
        catch (Exception exception)
        {

        }
    }

    /**
     * Plays clip id as MIDI. Requests within 300 ms of the last start, negative ids, requests with
     * sound off, and requests while a clip is playing are ignored.
     */
    public static void playSound(int id)
    {
        System.out.println(new StringBuffer().append("Play sound1 ").append(id).toString());
        if (System.currentTimeMillis() - lastSoundTime < 300L)
        {
            return;
        }

        System.out.println(new StringBuffer().append("Play sound2 ").append(id).toString());
        if (!soundEnabled || id < 0)
        {
            return;
        }

        System.out.println(new StringBuffer().append("Play sound3 ").append(id).toString());
        // A clip that is still playing is never cut off by a new request.
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
        {
            return;
        }

        // Any finished or stopped player is closed before a new one is made.
        stopSound();
        System.out.println(new StringBuffer().append("Play sound ").append(id).toString());

        if (soundClips[id] != null)
        {
            try
            {
                // Rewinds the in-memory clip so it plays from the start each time.
                soundClips[id].reset();
                musicPlayer = Manager.createPlayer(soundClips[id], "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.start();
                lastSoundTime = System.currentTimeMillis();
            }
            catch (Exception exception)
            {

            }

        }
    }

    /**
     * Closes the current player, if any; close errors are ignored and the reference is always
     * dropped.
     */
    public static void stopSound()
    {
        System.out.println("sound stopped");
        if (musicPlayer == null)
        {
            return;
        }
        try
        {
            musicPlayer.close();
        }
        catch (Exception exception)
        {

        }
        musicPlayer = null;
    }

    /**
     * Reads the headers of the four font sprites from the unpacked font resource into font cache
     * slot 2, with 128 entries.
     */
    public static void loadFont()
    {
        try
        {
            loadStream = openCompressedResource("/SCDA/font");
            loadDataStream = new DataInputStream(loadStream);
            fontSprites = new Sprite[4];
            for (int i = 0; i < 4; i++)
            {
                fontSprites[i] = new Sprite();
                fontSprites[i].readHeader(loadDataStream);
                fontSprites[i].setSlot(2);
            }

            Sprite.initCache(2, 128);
            loadDataStream = null;
            loadStream = null;
            System.gc();
        }
        catch (Exception exception)
        {

        }
    }

    /**
     * Advance width of one character: space and unknown characters are 4 pixels; printable ASCII
     * uses glyph ch - 33; characters found in the extended string use glyphs from 94 on. Each
     * glyph adds charSpacing.
     */
    private static int charWidth(int ch, int fontId)
    {
        if (ch == 32)
        {
            return 4;
        }
        if (ch >= 33 && ch < 127)
        {
            return fontSprites[fontId].getWidth(ch - 33) + charSpacing;
        }
        String extended = "\241\277\300\301\304\307\310\311\312\315\323\334\337\340\341\342\344\347\350\351\352\355\361\363\364\366\371\372\373\374\343\303\365";
        int i;
        if ((i = extended.indexOf(ch)) >= 0)
        {
            return fontSprites[fontId].getWidth(i + 126 - 33 + 1) + charSpacing;
        }
        else
        {
            return 4;
        }
    }

    /**
     * Sums character widths from start up to end, stopping at the end of the text.
     */
    static int measureTextRange(String text, int start, int end, int font)
    {
        int w = 0;

        for (int i = start; i < end && i < text.length(); i++)
        {
            w += charWidth(text.charAt(i), font);
        }

        return w;
    }

    /**
     * The string file holds sections, each an id byte followed by a UTF string. Section 0 fills
     * stringTable and any other section stringTableB.
     */
    public static void loadStrings(int level)
    {
        try
        {
            DataInputStream stream = new DataInputStream(openCompressedResource((new StringBuffer()).append("/SCDA/string").append(String.valueOf(GloftGLMH.languageIndex)).toString()));
            // A non-matching section is skipped by reading the UTF length prefix and skipping that
            // many bytes.
            while (stream.readUnsignedByte() != level)
            {
                stream.skip(stream.readUnsignedShort());
            }
            String text = stream.readUTF();
            if (level == 0)
            {
                stringTable = splitString(text, '~');
            }
            else
            {
                stringTableB = splitString(text, '~');
                if (level == 1)
                {
                    // Replaces the placeholder "x.x.x" in string 1047 (stringTableB[23]) with the
                    // version literal.
                    String ver = "1.0.1";
                    if (ver != null)
                    {
                        int k = getString(1047).indexOf("x.x.x");
                        stringTableB[23] = (new StringBuffer()).append(getString(1047).substring(0, k)).append(ver).append(getString(1047).substring(k + 5)).toString();
                    }
                }
            }
        }
        catch (Exception exception)
        {

        }

    }

    /**
     * Splits at each delimiter, keeping empty pieces between adjacent delimiters: "a~b" gives two
     * pieces, "a~~b" three, "a~" one and "" none.
     */
    static String[] splitString(String text, int delimiter)
    {
        int count = 0;
        int textLen = text.length();
        int sepLen = 1;
        int k;
        for (k = 0; k < textLen; k = sepLen + k)
        {
            k = text.indexOf(delimiter, k);
            count++;
            if (k == -1)
            {
                break;
            }
        }

        String result[] = new String[count];
        int start = 0;
        int m = 0;
        int n = 0;
        while (m < textLen)
        {
            int j = text.indexOf(delimiter, m);
            // indexOf gives -1 after the last delimiter, so the final piece runs to the end of the
            // text.
            if (j < start)
            {
                j = textLen;
            }
            result[n] = text.substring(start, j);
            m = j + sepLen;
            start = m;
            n++;
        }

        return result;
    }

    /**
     * Breaks text id into lines no wider than maxW in the given font and stores the offsets in
     * lineBreaks. Offsets count through the whole string, so they can be passed to drawText
     * directly.
     */
    static void layoutText(int id, int maxW, int font)
    {
        // The cache is keyed by id only: the same id laid out again with another width or font
        // keeps its earlier breaks.
        if (id == lineBreaks[0])
        {
            return;
        }
        lineBreaks[0] = id;
        String lines[] = splitString(getString(id), 124);
        int lineStart = 0;
        int slot = 1;
        for (int i = 0; i < lines.length; i++)
        {
            // A blank line stores -2, -2; drawWrappedText still advances y for it.
            if (lines[i].length() == 0)
            {
                lineBreaks[slot] = -2;
                lineBreaks[slot + 1] = -2;
                slot += 2;
                continue;
            }
            int rowStart = 0;
            String words[] = splitString(lines[i], 32);
            int width = 0;
            int chars = 0;
            for (int j = 0; j < words.length; j++)
            {
                chars += words[j].length();
                // Every word is charged a leading space, so the width is slightly overestimated.
                width += charWidth(32, font) + measureTextRange(words[j], 0, words[j].length(), font);
                if (j <= words.length - 2)
                {
                    // A row is closed when adding the next word would exceed maxW.
                    if (width + charWidth(32, font) + measureTextRange(words[j + 1], 0, words[j + 1].length(), font) > maxW)
                    {
                        width = 0;
                        // lineStart + i skips the i '|' characters before this line; chars + j
                        // counts word characters plus the spaces between them. For "AB CD" broken
                        // after AB, the first row is 0 to 2 and the next starts at 3.
                        lineBreaks[slot] = lineStart + i + rowStart;
                        lineBreaks[slot + 1] = lineStart + i + chars + j;
                        rowStart = chars + j + 1;
                        slot += 2;
                    }
                }
                else
                {
                    lineBreaks[slot] = lineStart + i + rowStart;
                    lineBreaks[slot + 1] = lineStart + i + chars + j;
                    slot += 2;
                }
            }

            lineStart += lines[i].length();
        }

        lineCount = slot;
    }

    /**
     * Draws up to lineLimit lines of text id from line startLine (1-based), spacing lines by font
     * height plus lineSpacing. maxChars is a reveal budget: a line that reaches it is drawn partly
     * and the call returns false; it returns true when everything in range was drawn.
     */
    static boolean drawWrappedText(Graphics g, int id, int x, int y, int maxW, int startLine, int maxChars, int lineLimit, int fontId, int flags, int anchor, int lineSpacing)
    {
        if (id < 0)
        {
            return true;
        }
        layoutText(id, maxW, fontId);
        if (startLine > 1)
        {
            startLine = (startLine << 1) - 1;
        }
        int endLine = Math.min((startLine - 1) + (lineLimit << 1), lineCount);
        int startChar = 0;
        for (int i = startLine; i < endLine; i += 2)
        {
            if (lineBreaks[i + 1] - lineBreaks[i] + 1 >= maxChars)
            {
                drawText(g, id, lineBreaks[i], lineBreaks[i] + maxChars, x, y, anchor, fontId, flags);
                return false;
            }
            int drawn = drawText(g, id, lineBreaks[i], lineBreaks[i + 1], x, y, anchor, fontId, flags);
            // The budget drops by the line's characters plus one for its separator.
            maxChars -= lineBreaks[i + 1] - lineBreaks[i] + 1;
            if (drawn != -1)
            {
                y += fontHeights[fontId] + lineSpacing;
            }
        }
        return true;
    }

    /**
     * Draws text id scrolling upward inside the band top to bottom, moving speed pixels per call.
     * Once every line has passed the top, scrollX is reset to bottom and the text starts again
     * from the bottom.
     */
    public static void drawScrollingText(int id, int top, int bottom, int speed)
    {
        layoutText(id, 240, 0);
        currentGraphics.setClip(0, top, 240, bottom - top);
        int lineHeight = fontHeights[0] + 3;
        int firstLine = (top - scrollX) / lineHeight;
        if (firstLine < 1)
        {
            firstLine = 1;
        }
        else if (firstLine > (lineCount - 1) / 2)
        {
            scrollX = bottom;
            return;
        }
        int lastLine = firstLine + (bottom - top + lineHeight) / lineHeight;
        int y = scrollX + (firstLine - 1) * lineHeight;
        drawWrappedText(currentGraphics, id, 120, y, 240, firstLine, 1000, lastLine, 0, 0, 17, 3);
        scrollX -= speed;
    }

    /**
     * Draws the whole string id in one call; 1000 is an end offset past any string.
     */
    static int drawTextLine(Graphics g, int id, int x, int y, int anchor, int fontId, int flags)
    {
        return drawText(g, id, 0, 1000, x, y, anchor, fontId, flags);
    }

    /**
     * The text goes through stringTable[34], which is overwritten on every call.
     */
    static int drawTextString(Graphics g, String text, int x, int y, int anchor, int fontId, int flags)
    {
        stringTable[34] = text;
        return drawText(g, 34, 0, 1000, x, y, anchor, fontId, flags);
    }

    static int drawText(Graphics g, int id, int startChar, int endChar, int x, int y, int anchor, int fontId, int flags)
    {
        String text = getString(id);
        if (text == null)
        {
            return x;
        }

        if ((anchor & 1) != 0 || (anchor & 8) != 0)
        {
            int width = measureTextRange(text, startChar, endChar, fontId);
            if ((anchor & 1) != 0)
            {
                // Centring subtracts half the width, rounded up: width 41 moves x left by 21.
                x -= width + 1 >> 1;
            }
            else
            {
                x -= width;
            }
        }
        int startX = x;
        for (int i = startChar; i < endChar && i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch == '|')
            {
                x = startX;
                y = y + fontHeights[fontId] + 5;
            }
            else
            {
                int charIdx = -1;
                if (ch != ' ')
                {
                    if (ch >= '!' && ch < '\177')
                    {
                        charIdx = ch - 33;
                        fontSprites[fontId].drawBuffered(g, charIdx, flags, x, y, 0);
                    }
                    else
                    {
                        String extended = "\241\277\300\301\304\307\310\311\312\315\323\334\337\340\341\342\344\347\350\351\352\355\361\363\364\366\371\372\373\374\343\303\365";
                        int charIdx2;
                        if ((charIdx2 = extended.indexOf(ch)) >= 0)
                        {
                            charIdx = charIdx2 + 126 - 33 + 1;
                            // Glyphs from the extended string are drawn 2 pixels higher.
                            fontSprites[fontId].drawBuffered(g, charIdx, flags, x, y - 2, 0);
                        }
                    }
                }
                if (charIdx >= 0)
                {
                    x += fontSprites[fontId].getWidth(charIdx) + charSpacing;
                }
                else
                {
                    x += 4;
                }
            }
        }

        return x;
    }

    /**
     * Ids from 1024 index stringTableB after subtracting 1024, so 1047 is stringTableB[23]; -1
     * gives null, which drawText treats as nothing to draw.
     */
    static String getString(int id)
    {
        if (id == -1)
        {
            return null;
        }
        String table[];
        if (id >= 1024)
        {
            id %= 1024;
            table = stringTableB;
        }
        else
        {
            table = stringTable;
        }
        return table[id];
    }

    /**
     * Takes a checkpoint: every entity saves its state, the first three counters are copied, and
     * the tile undo log is emptied so restarts come back to this point.
     */
    public static void resetLevelActors()
    {
        GameEntity.saveCursor = 0;
        for (int i = 0; i < GameEntity.entities.length; i++)
        {
            GameEntity.entities[i].saveState();
        }
        System.arraycopy(statsCounters, 0, statsSnapshot, 0, 3);
        undoCount = 0;
    }

    /**
     * Returns the level to the last checkpoint with sound muted: camera, phase, script and meter
     * are reset, tiles are restored before entity states, and three updates run before the next
     * frame so the first picture is settled.
     */
    public static void restartLevel()
    {
        boolean temp = soundEnabled;
        soundEnabled = false;
        playerInScript = false;
        setCameraBounds(0, 0, mapWidth * 20, mapHeight * 20);
        clearInput();
        setPhase((byte) 0, 0);
        activeScript = -1;
        GameEntity.activeEntities.removeAllElements();
        GameEntity.saveCursor = 0;
        // Tile changes since the checkpoint are undone before entities restore their state.
        restoreTiles();
        meterFull = false;
        meter = 0;
        attemptCount = 0;
        for (int i = 0; i < GameEntity.entities.length; i++)
        {
            GameEntity.entities[i].restoreState();
        }
        setScreen(4);
        GameEntity.scriptLock = false;
        GameEntity.lockedEntity = null;
        spareIntroFlag = false;
        followEntity = null;
        GameEntity.classifyVisible(cameraX, cameraY);
        updatePhase();
        updatePhase();
        updatePhase();
        viewportDirty = true;
        setTimer(5, 0);
        setTimer(17, 0);
        setTimer(23, 0);
        setTimer(26, 0);
        effectTimers[12] = 0;
        effectTimers[13] = 0;
        effectTimers[16] = 0;
        effectTimers[19] = 0;
        effectTimers[14] = 0;
        effectTimers[21] = 0;
        drawQueueSize = 0;
        cameraTargetX = 0;
        soundEnabled = temp;
    }

    /**
     * Frees every per-level resource and resets level state so a new level or the menu can load
     * into free memory; menu code reloads what it needs after this.
     */
    public static void resetGameState()
    {
        for (int i = 0; i < GameEntity.carriedEntities.length; i++)
        {
            GameEntity.carriedEntities[i] = -1;
        }
        netImage = null;
        meter = 0;
        hasSpecialIntro = false;
        spareIntroFlag = false;
        cameraMode = 0;
        for (int i = 0; i < 27; i++)
        {
            effectTimers[i] = 0;
        }
        cameraActor = null;
        followEntity = null;
        mapLayers = null;
        frameCount = 0L;
        levelTicks = 0L;
        tileIndices = null;
        tileFlags = null;
        for (int i = 1; i >= 0; i--)
        {
            tileSetIndices[i] = null;
            tileSetPaths[i] = null;
            tileSetTable[i] = null;
            mapSprites[i] = null;
            mapTileImages[i] = null;
            mapFlags[i] = 0;
        }
        currentSprite = null;
        mapBufferGraphics = null;
        mapBuffer = null;
        viewGraphics = null;
        viewImage = null;
        hudInitialized = false;
        hudImage = null;
        hudGraphics = null;
        hudPromptVisible = false;
        hudPromptDone = false;
        stateCounter = 0;
        // lineBreaks[0] = -1 clears the layout cache, so the next text is laid out afresh.
        lineBreaks[0] = -1;
        lineCount = 1;
        for (int i = 0; i < 8; i++)
        {
            GameEntity.spawnQueue[i] = null;
        }
        meterFull = false;
        attemptCount = 0;
        collectedCount = 0;
        cameraActor = null;
        GameEntity.player = null;
        GameEntity.activeEntities = null;
        GameEntity.interactiveEntities = null;
        GameEntity.nearbyEntities.removeAllElements();
        GameEntity.layer1Entities = null;
        GameEntity.layer2Entities = null;
        GameEntity.layer3Entities = null;
        GameEntity.layer4Entities = null;
        GameEntity.scriptLock = false;
        GameEntity.lockedEntity = null;
        GameEntity.entities = null;
        Sprite.sprites = null;
        Sprite.clearCache(1);
        Sprite.clearCache(0);
        Sprite.clearCache(3);
        Sprite.images = null;
        for (int i = resourceCache.length - 1; i >= 0; i--)
        {
            resourceCache[i] = null;
        }
        resourceIndex = -1;
        for (int i = 11; i >= 0; i--)
        {
            GameEntity.frameDirty[i] = null;
        }
        for (int i = 3; i >= 0; i--)
        {
            GameEntity.cameraTargets[i] = null;
        }
        actorScripts = null;
        scriptData = null;
        stringTableB = null;
        GameEntity.saveBuffer = null;
        GameEntity.spawnIndex = 0;
        activeScript = -1;
        playerInScript = false;
        tileImages = new Image[4];
    }

    /**
     * Loads level `level` in small steps, one per loading frame, so the loading screen can redraw
     * between them. Stages: free memory, reload the font, read the map record, load the two tile
     * images, decode sprites and animations, read actors and scripts, load the level's strings,
     * build view buffers, warm caches, load the net image. Where loadStage is set after the work,
     * a step that throws runs again the next frame.
     */
    public static void loadStep(int level)
    {
        try
        {
            System.gc();
            if (loadStage < 2)
            {
                loadStage++;
            }
            else if (loadStage == 2)
            {
                statsCounters = null;
                statsSnapshot = null;
                loadStage++;
            }
            else if (loadStage == 3)
            {
                resetGameState();
                loadStage = 6;
            }
            else if (loadStage == 6)
            {
                fontSprites = null;
                Sprite.clearCache(2);
                loadFont();

                levelNumber = level;
                if (levelNumber == 2 || levelNumber == 6)
                {
                    // Levels 2 and 6 set hasSpecialIntro, and level 5 sets bossLevelFlag.
                    hasSpecialIntro = true;
                }
                if (levelNumber == 5)
                {
                    bossLevelFlag = 1;
                }
                else
                {
                    bossLevelFlag = 0;
                }
                loadStage = 7;
            }
            else if (loadStage == 7)
            {
                loadStream = openCompressedResource("/SCDA/maps");
                loadStage = 8;
            }
            else if (loadStage < 10)
            {
                loadDataStream = new DataInputStream(loadStream);
                do
                {
                    // Records are an id byte and a two-byte size; others are skipped until the one
                    // for this level.
                    int id = loadDataStream.readUnsignedByte();
                    int size = loadDataStream.readUnsignedShort();
                    if (id == level)
                    {
                        loadStage = 10;
                        break;
                    }

                    loadDataStream.skip(size);
                } while (true);
            }
            else if (loadStage < 14)
            {
                // Both seeds are read and combined with the fixed mask; the second one is kept for
                // both the image and the animation loading.
                long mask = 545522464L;
                mapSeed = loadDataStream.readLong() | mask;
                mapSeedCopy = loadDataStream.readLong() | mask;
                mapSeed = mapSeedCopy;
                mapWidth = loadDataStream.readUnsignedShort();
                mapHeight = loadDataStream.readUnsignedShort();
                loadDataStream.skip(4L);
                mapLayers = new byte[2][];
                int c = mapWidth * mapHeight;
                mapLayers[1] = readBytes(loadDataStream, c);
                mapLayers[0] = readBytes(loadDataStream, c);
                // Flip bits take half a byte per cell, rounded up: 5 cells need 3 bytes.
                tileIndices = readBytes(loadDataStream, (c >> 1) + c % 2);
                tileFlags = readBytes(loadDataStream, c);
                loadStage = 14;
            }
            else if (loadStage < 15)
            {
                // Tile sets come layer 1 first, each an entry count, then an index byte and image
                // name per entry, then a byte length of shorts for the tile table.
                for (int i = 1; i >= 0; i--)
                {
                    int count = loadDataStream.readUnsignedByte();
                    tileSetIndices[i] = new int[count];
                    tileSetPaths[i] = new String[count];
                    for (int j = 0; j < count; j++)
                    {
                        tileSetIndices[i][j] = loadDataStream.readUnsignedByte();
                        tileSetPaths[i][j] = (new StringBuffer()).append("/SCDA/").append(loadDataStream.readUTF()).append(".png").toString();
                    }

                    int count2 = loadDataStream.readUnsignedShort() >> 1;
                    tileSetTable[i] = new short[count2];
                    for (int k = 0; k < count2; k++)
                    {
                        tileSetTable[i][k] = loadDataStream.readShort();
                    }

                }

                loadStage = 15;
            }
            else if (loadStage < 16)
            {
                loadDataStream.close();
                loadDataStream = null;
                loadStream = null;
                loadStage = 16;
            }
            else if (loadStage < 17)
            {
                loadStage = 17;
            }
            else if (loadStage < 25)
            {
                // Stage 17 loads the layer-1 image and moves to 21; stage 21 loads the layer-0
                // image, computes tiles per row for both layers and moves to 25, which leads to
                // 30.
                int layer = loadStage == 17 ? 1 : 0;
                mapTileImages[layer] = Image.createImage(tileSetPaths[layer][0]);
                if (loadStage != 17)
                {
                    tileSizes[0] = (byte) (mapTileImages[0].getWidth() / 20);
                    tileSizes[1] = (byte) (mapTileImages[1].getWidth() / 20);
                }
                loadStage = loadStage + 4;
            }
            else if (loadStage < 30)
            {
                loadStage = 30;
            }
            else if (loadStage < 31)
            {
                loadStage = 31;
            }
            else if (loadStage < 32)
            {
                loadStage = 32;
            }
            else if (loadStage < 33)
            {
                loadStream = openCompressedResource("/SCDA/image");
                loadDataStream = new DataInputStream(loadStream);
                loadStage = 33;
            }
            else if (loadStage < 34)
            {
                int count = loadDataStream.readUnsignedShort();
                Sprite.images = new Image[count];
                Sprite.sprites = new Sprite[count];
                loadStage = 34;
            }
            else if (loadStage < 78)
            {
                loadStage++;
                if (!Sprite.loadSprites(loadDataStream, mapSeed))
                {
                    loadStage = 78;
                }
            }
            else if (loadStage < 79)
            {
                loadDataStream.close();
                loadDataStream = null;
                loadStream = null;
                loadStage = 79;
            }
            else if (loadStage < 80)
            {
                loadStream = openCompressedResource("/SCDA/anim");
                loadDataStream = new DataInputStream(loadStream);
                loadStage = 80;
            }
            else if (loadStage < 88)
            {
                Sprite.updateSprites(loadDataStream, mapSeedCopy);
                loadStage = 88;
            }
            else if (loadStage < 89)
            {
                loadDataStream.close();
                loadDataStream = null;
                loadStream = null;
                loadStage = 89;
            }
            else if (loadStage < 90)
            {
                loadStream = openCompressedResource("/SCDA/actors");
                loadDataStream = new DataInputStream(loadStream);
                loadStage = 90;
            }
            else if (loadStage < 91)
            {
                do
                {
                    int id = loadDataStream.readUnsignedByte();
                    int size = loadDataStream.readUnsignedShort();
                    if (id == level)
                    {
                        GameEntity.loadEntities(loadDataStream);
                        // Twelve ints of saved state per entity for checkpoints.
                        GameEntity.saveBuffer = new int[GameEntity.entities.length * 12];
                        loadStage = 91;
                        break;
                    }

                    loadDataStream.skip(size);
                } while (true);
            }
            else if (loadStage < 92)
            {
                int count = loadDataStream.readUnsignedShort();
                actorScripts = new byte[count][];
                for (int i = 0; i < count; i++)
                {
                    actorScripts[i] = readBytes(loadDataStream, loadDataStream.readUnsignedShort());
                }

                loadStage = 92;
            }
            else if (loadStage < 93)
            {
                int count = loadDataStream.readUnsignedByte();
                scriptData = new short[count][][];
                for (int i = 0; i < count; i++)
                {
                    int count2 = loadDataStream.readUnsignedByte();
                    scriptData[i] = new short[count2][];
                    for (int j = 0; j < count2; j++)
                    {
                        // Script records are stored with their byte length; half of it is the
                        // number of shorts.
                        int count3 = loadDataStream.readUnsignedShort() >> 1;
                        scriptData[i][j] = new short[count3];
                        for (int k = 0; k < count3; k++)
                        {
                            scriptData[i][j][k] = loadDataStream.readShort();
                        }
                    }
                }
                scriptCount = loadDataStream.readUnsignedByte();
                loadStage = 93;
            }
            else if (loadStage < 94)
            {
                loadDataStream.close();
                loadDataStream = null;
                loadStream = null;
                loadStage = 94;
            }
            else if (loadStage < 95)
            {
                loadStrings(scriptCount);
                loadStage = 95;
            }
            else if (loadStage < 96)
            {
                initViewBuffers();
                statsCounters = new int[6];
                statsSnapshot = new int[6];
                loadStage = 96;
            }
            else if (loadStage < 97)
            {
                // Sprite caches 1, 0 and 3 are set up with 128, 512 and 1024 entries.
                Sprite.initCache(1, 128);
                Sprite.initCache(0, 512);
                Sprite.initCache(3, 1024);
                if (!hasSpecialIntro)
                {
                    int len = preloadSpriteIndex.length;
                    for (int i = 0; i < len; i++)
                    {
                        int framesLen = preloadSpriteFrames[i].length;
                        int spriteIdx = preloadSpriteIndex[i];
                        Sprite sprite = Sprite.sprites[spriteIdx];
                        for (int j = 0; j < framesLen; j++)
                        {
                            int animId = preloadSpriteFrames[i][j];
                            int frames = sprite.getFrameCount(animId);
                            for (int k = 0; k < frames; k++)
                            {
                                // Frames are drawn off-screen at (-50, -80) so they are cached
                                // before play; special-intro levels skip this.
                                sprite.drawFrame(currentGraphics, -50, -80, animId, k, true);
                            }
                        }
                    }
                }
                loadStage = 97;
            }
            else if (loadStage < 98)
            {
                loadStage = 98;
            }
            else if (loadStage < 99)
            {
                netImage = Image.createImage("/SCDA/net.png");
                loadStage = 99;
            }
            else
            {
                loadStage += 1;
            }
        }
        catch (Exception e)
        {
        }
        System.gc();
    }

    /**
     * Loads the menu sprites and their animations from the packed menu resources, passing a
     * different fixed seed on the very first load (screenMode 0) than on later ones.
     */
    public static void loadMenuResources()
    {
        try
        {
            long langSeed = screenMode == 0 ? 7516192768L : 3221225472L;
            loadStream = openCompressedResource("/SCDA/menuimage");
            loadDataStream = new DataInputStream(loadStream);
            int count = loadDataStream.readUnsignedShort();
            Sprite.images = new Image[count];
            Sprite.sprites = new Sprite[count];
            while (Sprite.loadSprites(loadDataStream, langSeed));
            loadDataStream.close();
            loadDataStream = null;
            loadStream = null;
            loadStream = openCompressedResource("/SCDA/menuanim");
            loadDataStream = new DataInputStream(loadStream);
            Sprite.updateSprites(loadDataStream, langSeed);
            loadDataStream.close();
            loadDataStream = null;
            loadStream = null;
            Sprite.initCache(0, 512);
        }
        catch (Exception exception)
        {

        }
    }

    /**
     * Starts scripted scene scriptId: marks each actor as scripted, activates all but the lead,
     * syncs start positions with the record, and hands the camera to the lead when the player
     * takes part.
     */
    public static void enterScript(int scriptId, boolean keepPos, boolean moveActors)
    {
        activeScript = scriptId;
        scriptTicks = -1;
        scriptAborted = false;
        playerInScript = false;
        skipScript = false;
        short actors[][] = scriptData[scriptId];
        boolean playerFound = false;
        int offsetX = 0;
        int offsetY = 0;
        for (int i = 0; i < actors.length; i++)
        {
            short info[] = actors[i];
            GameEntity actor = GameEntity.entities[info[0]];
            actor.scriptSlot = i;
            actor.flags = actor.flags | 0x40000000;
            if (i != 0)
            {
                actor.activate();
            }
            if (actor == GameEntity.player)
            {
                playerFound = true;
                playerInScript = true;
                // A player caught in frame 11, 12 or 13 is put on animation 0 and dropped to the
                // ground, except on special-intro levels.
                if ((actor.frameId == 11 || actor.frameId == 12 || actor.frameId == 13) && !hasSpecialIntro)
                {
                    actor.playAnimation(0);
                    actor.dropToGround();
                }
            }
            else if (actor.type == 41)
            {
                if (actor.args[0] == 5)
                {
                    specialState = 14;
                }
                else if (actor.args[0] == 4)
                {
                    specialState = 11;
                }
            }
            // The offset is taken from actor 1 before its record position is overwritten below;
            // with moveActors every waypoint is then shifted by that offset.
            if (i == 1 && moveActors)
            {
                offsetX = actor.x - info[2];
                offsetY = actor.y - info[3];
            }
            // With keepPos false the lead is moved to the record's position; every other actor
            // writes its current position into the record.
            if (!keepPos && i == 0)
            {
                actor.x = info[2];
                actor.y = info[3];
                continue;
            }
            info[2] = (short) actor.x;
            info[3] = (short) actor.y;
        }

        if (playerFound)
        {
            setCameraTarget(GameEntity.entities[actors[0][0]], 1, false);
        }
        if (moveActors)
        {
            for (int i = 0; i < actors.length; i++)
            {
                short info[] = actors[i];
                for (int j = 5; j < info.length; j += 4)
                {
                    info[j + 1] += offsetX;
                    info[j + 2] += offsetY;
                }
            }
        }
        effectTimers[26] = 0;
    }

    /**
     * Returns 0x20 when the cell has that bit and not 0x40, and 0 for anything else, including
     * points off the map.
     */
    public static int getTileFlags(int x, int y)
    {
        int col = x / 20;
        int row = y / 20;
        if (col >= mapWidth || x < 0)
        {
            return 0;
        }
        if (row >= mapHeight || y < 0)
        {
            return 0;
        }
        int flags = tileFlags[row * mapWidth + col] & 0x60;
        if (flags == 0 || (flags & 0x40) != 0)
        {
            return 0;
        }
        else
        {
            return flags;
        }
    }

    /**
     * Sets or clears bit 0x40 on a rectangle given in pixels: x 60, y 20, width 40, height 20
     * covers columns 3 and 4 of row 1.
     */
    public static void setTilesBlocked(int x, int y, int w, int h, boolean clear)
    {
        int col = x / 20;
        int idx = y / 20 * mapWidth + col;
        int rows = h / 20;
        int cols = w / 20;
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                if (clear)
                {
                    tileFlags[idx + j] = (byte) (tileFlags[idx + j] & 0xffffffbf);
                }
                else
                {
                    tileFlags[idx + j] = (byte) (tileFlags[idx + j] | 0x40);
                }
            }

            idx += mapWidth;
        }

    }

    /**
     * Cell value without bits 0x20 and 0x40, cast to byte so bit 0x80 makes it negative; -1 means
     * off the map.
     */
    public static byte getTileType(int x, int y)
    {
        int col = x / 20;
        int row = y / 20;
        if (col >= mapWidth || x < 0)
        {
            return -1;
        }
        if (row >= mapHeight || y < 0)
        {
            return -1;
        }
        else
        {
            return (byte) (tileFlags[row * mapWidth + col] & 0xffffff9f);
        }
    }

    /**
     * Writes value into cells while keeping their 0x20 and 0x40 bits; w counts map rows and h
     * consecutive cells along each row. Writes that involve the value 16, old or new, are not
     * logged for undo.
     */
    public static void setTileWithUndo(int x, int y, int w, int h, byte value)
    {
        int col = x / 20;
        int idx = y / 20 * mapWidth + col;
        for (int i = 0; i < w; i++)
        {
            int pos = idx;
            for (int j = 0; j < h; j++)
            {
                byte oldVal = tileFlags[pos];
                if (value != 16 && oldVal != 16)
                {
                    undoIndices[undoCount] = (short) pos;
                    undoValues[undoCount] = oldVal;
                    undoCount++;
                }
                tileFlags[pos] = (byte) (value | tileFlags[pos] & 0x60);
                pos++;
            }

            idx += mapWidth;
        }

    }

    /**
     * Undoes logged writes newest first, so a cell written twice returns to its oldest value; then
     * every cell still holding 16 becomes 0.
     */
    public static void restoreTiles()
    {
        while (undoCount-- > 0)
        {
            try
            {
                tileFlags[undoIndices[undoCount]] = undoValues[undoCount];
            }
            catch (Exception exception)
            {

            }
        }
        undoCount = 0;
        for (int i = tileFlags.length - 1; i >= 0; i--)
        {
            if (tileFlags[i] == 16)
            {
                tileFlags[i] = 0;
            }
        }

    }

    /**
     * Creates the 260-pixel ring buffer for tiles, the 240 by 50 HUD image drawn at y 270 and the
     * 240 by 31 bar image drawn at the top, and forces a full tile redraw.
     */
    public static void initViewBuffers()
    {
        mapBufferWidth = 260;
        mapBufferHeight = 260;
        viewPortX = 0;
        viewPortY = 30;
        viewWidth = 240;
        viewHeight = 240;
        mapBufferWidth = 260;
        mapBufferHeight = 260;
        mapBuffer = Image.createImage(mapBufferWidth, mapBufferHeight);
        mapBufferGraphics = mapBuffer.getGraphics();
        hudImage = Image.createImage(240, 50);
        hudGraphics = hudImage.getGraphics();
        hudGraphics.setColor(0);
        hudGraphics.fillRect(0, 0, 240, 50);
        bottomBarImage = Image.createImage(240, 31);
        bottomBarGraphics = bottomBarImage.getGraphics();
        bottomBarGraphics.setColor(0);
        bottomBarGraphics.fillRect(0, 0, 240, 50);
        viewportDirty = true;
    }

    /**
     * Brings mapBuffer up to date for a view at (viewX, viewY) and copies it to the screen. A
     * visible range is at most 13 tiles, which is exactly the 260-pixel buffer, so new tiles
     * overwrite only tiles that left the view.
     */
    public static void updateView(int viewX, int viewY)
    {
        int newTileX = viewX / 20;
        int newTileY = viewY / 20;
        int newTileX2 = (viewX + viewWidth) / 20;
        int newTileY2 = (viewY + viewHeight) / 20;
        if (viewportDirty)
        {
            viewportDirty = false;
            renderTiles(newTileX, newTileY, newTileX2, newTileY2);
            viewTileX = newTileX;
            viewTileY = newTileY;
            viewTileX2 = newTileX2;
            viewTileY2 = newTileY2;
        }
        else
        {
            // Only columns that came into view are drawn: moving right draws from the old right
            // edge + 1 to the new one, moving left from the new left edge to the old one - 1.
            if (viewTileX != newTileX || viewTileX2 != newTileX2)
            {
                int startX;
                int endX;
                if (viewTileX < newTileX || viewTileX2 < newTileX2)
                {
                    startX = viewTileX2 + 1;
                    endX = newTileX2;
                }
                else
                {
                    startX = newTileX;
                    endX = viewTileX - 1;
                }
                renderTiles(startX, newTileY, endX, newTileY2);
                viewTileX = newTileX;
                viewTileX2 = newTileX2;
            }
            if (viewTileY != newTileY || viewTileY2 != newTileY2)
            {
                int startY;
                int endY;
                if (viewTileY < newTileY || viewTileY2 < newTileY2)
                {
                    startY = viewTileY2 + 1;
                    endY = newTileY2;
                }
                else
                {
                    startY = newTileY;
                    endY = viewTileY - 1;
                }
                renderTiles(newTileX, startY, newTileX2, endY);
                viewTileY = newTileY;
                viewTileY2 = newTileY2;
            }

        }
        // the map buffer wraps around, so the view may need up to four blits
        int mapOffX = (viewX + mapBufferWidth) % mapBufferWidth;
        // Example: viewX 250 gives a source x of 250 and an end of 490 % 260 = 230, so 10 columns
        // come from x 250 to 259 and 230 from x 0.
        int mapOffY = (viewY + mapBufferHeight) % mapBufferHeight;
        int mapStartX = (viewX + viewWidth) % mapBufferWidth;
        int mapStartY = (viewY + viewHeight) % mapBufferHeight;
        if (mapStartX > mapOffX)
        {
            if (mapStartY > mapOffY)
            {
                Sprite.drawRegion(currentGraphics, mapBuffer, mapOffX, mapOffY, viewWidth, viewHeight, 0, viewPortX, viewPortY);
            }
            else
            {
                Sprite.drawRegion(currentGraphics, mapBuffer, mapOffX, mapOffY, viewWidth, viewHeight - mapStartY, 0, viewPortX, viewPortY);
                Sprite.drawRegion(currentGraphics, mapBuffer, mapOffX, 0, viewWidth, mapStartY, 0, viewPortX, viewPortY + viewHeight - mapStartY);
            }
        }
        else if (mapStartY > mapOffY)
        {
            Sprite.drawRegion(currentGraphics, mapBuffer, mapOffX, mapOffY, viewWidth - mapStartX, viewHeight, 0, viewPortX, viewPortY);
            Sprite.drawRegion(currentGraphics, mapBuffer, 0, mapOffY, mapStartX, viewHeight, 0, viewPortX + viewWidth - mapStartX, viewPortY);
        }
        else
        {
            Sprite.drawRegion(currentGraphics, mapBuffer, mapOffX, mapOffY, viewWidth - mapStartX, viewHeight - mapStartY, 0, viewPortX, viewPortY);
            Sprite.drawRegion(currentGraphics, mapBuffer, mapOffX, 0, viewWidth - mapStartX, mapStartY, 0, viewPortX, viewPortY + viewHeight - mapStartY);
            Sprite.drawRegion(currentGraphics, mapBuffer, 0, mapOffY, mapStartX, viewHeight - mapStartY, 0, viewPortX + viewWidth - mapStartX, viewPortY);
            Sprite.drawRegion(currentGraphics, mapBuffer, 0, 0, mapStartX, mapStartY, 0, viewPortX + viewWidth - mapStartX, viewPortY + viewHeight - mapStartY);
        }
    }

    /**
     * Renders tiles of columns startX to endX and rows startY to endY, inclusive, into their
     * wrapped buffer positions. Layer 1 is drawn first and layer 0 over it; cells off the map
     * become black.
     */
    public static void renderTiles(int startX, int startY, int endX, int endY)
    {
        int l = 0;
        int bufStartX = (startX * 20 + mapBufferWidth) % mapBufferWidth;
        int mapY = (startY * 20 + mapBufferHeight) % mapBufferHeight;
        int minLayer = 0;
        int width = mapWidth;
        int height = mapHeight;
        for (int row = startY; row <= endY; row++)
        {
            int mapX = bufStartX;
            for (int col = startX; col <= endX; col++)
            {
                int tileIndex;
                if (col >= 0 && col < width && row >= 0 && row < height)
                {
                    tileIndex = row * width + col;
                }
                else
                {
                    tileIndex = -1;
                }
                Sprite.setClipRect(mapBufferGraphics, mapX, mapY, 20, 20);
                if (tileIndex >= 0)
                {
                    byte flipBits = tileIndices[tileIndex >> 1];
                    int tileFlag = tileFlags[tileIndex] & 0x60;
                    for (int layer = 1; layer >= minLayer; layer--)
                    {
                        int tileValue = mapLayers[layer][tileIndex] & 0xff;
                        if (tileValue != 255)
                        {
                            int transform = 0;
                            // Four flip bits per cell, two cells per byte: an even cell uses bits
                            // 5 and 4 for layer 0 and 7 and 6 for layer 1, an odd cell bits 1 and
                            // 0, and 3 and 2.
                            int bit = 1 << 5 - ((tileIndex & 1) << 2) + (layer << 1);
                            if ((flipBits & bit) != 0)
                            {
                                transform |= 1;
                            }
                            if ((flipBits & bit >> 1) != 0)
                            {
                                transform |= 2;
                            }
                            int tileId = tileSetTable[layer][tileValue] & 0xff;
                            byte tilesPerRow = tileSizes[layer];
                            // Tiles are read row by row from the image: tile 7 with 5 per row sits
                            // at x 40, y 20.
                            int srcY = tileId / tilesPerRow * 20;
                            int srcX = tileId % tilesPerRow * 20;
                            // Bit 0x40 hides the layer-0 tile, leaving layer 1 visible.
                            if (layer != 0 || (tileFlag & 0x40) == 0)
                            {
                                Sprite.drawRegion(mapBufferGraphics, mapTileImages[layer], srcX, srcY, 20, 20, transform, mapX, mapY);
                            }
                        }
                        else if (layer > 0)
                        {
                            // An empty layer-1 cell is cleared to black so old buffer content does
                            // not show.
                            mapBufferGraphics.setColor(0);
                            mapBufferGraphics.fillRect(mapX, mapY, 20, 20);
                        }
                    }
                }
                else
                {
                    mapBufferGraphics.setColor(0);
                    mapBufferGraphics.fillRect(mapX, mapY, 20, 20);
                }
                mapX += 20;
                if (mapX >= mapBufferWidth)
                {
                    mapX -= mapBufferWidth;
                }
            }
            mapY += 20;
            if (mapY >= mapBufferHeight)
            {
                mapY -= mapBufferHeight;
            }
        }
    }

    public static void shakeCamera(int strength)
    {
        cameraShake += strength;
    }

    /**
     * Sets who the camera follows and how; a pending snap stays pending even when snap is false.
     */
    public static void setCameraTarget(GameEntity actor, int mode, boolean snap)
    {
        cameraMode = mode;
        cameraActor = actor;
        cameraSnap = snap || cameraSnap;
    }

    /**
     * Centres the camera on a world point within the scroll bounds; a negative coordinate leaves
     * that axis unchanged.
     */
    public static void setCameraPosition(int x, int y)
    {
        if (x >= 0)
        {
            cameraX = x - 120;
            cameraX = clampValue(cameraX, scrollMinX, scrollMaxX);
        }
        if (y >= 0)
        {
            cameraY = y - 120;
            cameraY = clampValue(cameraY, scrollMinY, scrollMaxY);
        }
    }

    private static boolean isWalkableTile(int tile)
    {
        return tile == -127 || tile == -1 || tile == -125 || tile == -124 || tile == 2;
    }

    /**
     * Works out where the camera should go for actor, chosen by its frame id and facing, then
     * clamps the target to the scroll bounds. Special-intro levels centre on the actor, using an x
     * offset of 30 while the player carries something outside a script and holding x during a
     * script.
     */
    public static void computeCameraTarget(GameEntity actor)
    {
        int actorType = actor.frameId;
        if (hasSpecialIntro)
        {
            cameraTargetY = actor.y - 120;
            if (GameEntity.player.carrying)
            {
                if (activeScript < 0)
                {
                    cameraTargetX = actor.x - 30;
                }
                else
                {
                    cameraTargetX = cameraX;
                }
            }
            else
            {
                cameraTargetX = actor.x - 120;
            }
        }
        else if (actorType != 17 && actorType != 35 && actorType != 19 && actorType != -8 && actorType != 66 && actorType != 82 && actorType != 83 && actorType != 76 && actorType != 77 && actorType != 103 && actorType != -20 && actorType != 40)
        {
            if (actorType == 68 || actorType == 69 || actorType == -28 || actorType == 64)
            {
                cameraTargetY = actor.y - 120 + 20;
                if (actor.facingLeft)
                {
                    cameraTargetX = actor.x - 120;
                }
                else
                {
                    cameraTargetX = actor.x - 120;
                }
            }
            else if (actorType == 128)
            {
                cameraTargetY = actor.y - 96;
                if (actor.facingLeft)
                {
                    cameraTargetX = actor.x - 120;
                }
                else
                {
                    cameraTargetX = actor.x - 120;
                }
            }
            else if (actorType == 65 || actorType == 66 || actorType == 83)
            {
                cameraTargetY = actor.y - 192;
                if (actor.facingLeft)
                {
                    cameraTargetX = actor.x - 120;
                }
                else
                {
                    cameraTargetX = actor.x - 120;
                }
            }
            else if (actorType != 16 && actorType != -29 && actorType != 15)
            {
                // Starts one row below the actor and walks down until a tile type listed in
                // isWalkableTile; off-map cells read -1, which is listed, so the walk ends at the
                // map's bottom at the latest. The ground then sits 200 pixels below the view top.
                cameraTargetY = (actor.y / 20 + 1) * 20;
                cameraTargetX = actor.x;
                for (; !isWalkableTile(getTileType(cameraTargetX, cameraTargetY)); cameraTargetY += 20);
                cameraTargetY -= 200;
                if (actor.facingLeft)
                {
                    // Facing left keeps the actor 192 pixels from the left edge and facing right
                    // 48 pixels, leaving more room ahead.
                    cameraTargetX = actor.x - 192;
                }
                else
                {
                    cameraTargetX = actor.x - 48;
                }
            }
        }
        else
        {
            cameraTargetY = actor.y - 192;
            if (actor.facingLeft)
            {
                cameraTargetX = actor.x - 192;
            }
            else
            {
                cameraTargetX = actor.x - 48;
            }
        }
        cameraTargetX = clampValue(cameraTargetX, scrollMinX, scrollMaxX);
        cameraTargetY = clampValue(cameraTargetY, scrollMinY, scrollMaxY);
    }

    /**
     * Camera follow for mode 0: sets bounds to the player's screen cell when followEntity asks,
     * eases toward the target, clamps, then applies shake and followEntity's offset. Other modes
     * only request a redraw.
     */
    private static void updateCamera()
    {
        if (0 == cameraMode)
        {
            if (followEntity != null)
            {
                GameEntity player = GameEntity.player;
                if ((followEntity.flags & 0x20) != 0 && (player.isGrounded() || scrollMinX == 0 && scrollMinY == 0))
                {
                    // snap the scroll bounds to the 240x240 screen containing the player
                    int centerX = player.x + player.mirrorOffset((player.hitBox[0] + player.hitBox[2]) / 2);
                    // Bounds snap to the 240-pixel cell holding the player's centre: x 500 gives
                    // left 480 and right 720.
                    int left = centerX - centerX % 240;
                    int centerY = player.y + (player.hitBox[1] + player.hitBox[3]) / 2;
                    if (player.frameId == -29 || player.frameId == 15 || player.frameId == 16)
                    {
                        centerY -= 20;
                    }
                    int top = centerY - centerY % 240;
                    int right = left + 240;
                    int bottom = top + 240;
                    // Bounds are set only when the cell changed, because setCameraBounds forces a
                    // snap.
                    if (right - 240 != scrollMaxX || bottom - 240 != scrollMaxY)
                    {
                        setCameraBounds(left, top, right, bottom);
                    }
                }
            }
            if (scrollMaxY - scrollMinY > 0 || scrollMaxX - scrollMinX > 0)
            {
                computeCameraTarget(cameraActor);
                if (cameraSnap)
                {
                    cameraSnap = false;
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    viewportDirty = true;
                }
                else
                {
                    int diffX = cameraTargetX - cameraX;
                    // Horizontal speed grows by 4 per update up to 16 while far from the target,
                    // e.g. 4, 8, 12, 16 for a gap of 100, and halves the gap once within 16.
                    if (Math.abs(diffX) > 16)
                    {
                        int vel = 16 * diffX / Math.abs(diffX);
                        if (Math.abs(cameraVelX) < Math.abs(vel))
                        {
                            cameraVelX += 4 * vel / Math.abs(vel);
                        }
                        else
                        {
                            cameraVelX = vel;
                        }
                    }
                    else
                    {
                        cameraVelX = diffX / 2;
                    }
                    int diffY = cameraTargetY - cameraY;
                    if (Math.abs(diffY) > 40)
                    {
                        int vel = 40 * diffY / Math.abs(diffY);
                        // Vertically the limit is 40; actors in frame 128 jump to full speed
                        // without the ramp.
                        if (Math.abs(cameraVelY) < Math.abs(vel) && cameraActor.frameId != 128)
                        {
                            cameraVelY += 4 * vel / Math.abs(vel);
                        }
                        else
                        {
                            cameraVelY = vel;
                        }
                    }
                    else
                    {
                        cameraVelY = diffY / 2;
                    }
                    cameraX += cameraVelX;
                    cameraY += cameraVelY;
                }
                needRedraw = true;
                scrollChanged = true;
            }
            cameraX = clampValue(cameraX, scrollMinX, scrollMaxX);
            cameraY = clampValue(cameraY, scrollMinY, scrollMaxY);
            // Shake is added after clamping and lasts one update.
            cameraY += cameraShake;
            cameraShake = 0;
            // A followEntity flagged 4 shifts the view by its counter, never above y 0.
            if (followEntity != null && (followEntity.flags & 4) != 0)
            {
                cameraY += followEntity.counter;
                if (cameraY < 0)
                {
                    cameraY = 0;
                }
            }
        }
        else
        {
            needRedraw = true;
            scrollChanged = true;
        }
    }

    /**
     * Moves the camera along a straight line, the longer axis by at most speed and the other in
     * proportion: a gap of (30, -10) at speed 8 moves by (8, -2). Returns true only when the
     * camera did not move, i.e. one call after arriving.
     */
    public static boolean moveCameraToward(int targetX, int targetY, int speed)
    {
        int deltaX = targetX - cameraX;
        int deltaY = targetY - cameraY;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        int velX;
        int velY;
        if (absX >= absY)
        {
            velX = absX;
            velY = absY;
            if (velX > speed)
            {
                velY = speed * velY / velX;
                velX = speed;
            }
        }
        else
        {
            velX = absX;
            velY = absY;
            if (velY > speed)
            {
                velX = speed * velX / velY;
                velY = speed;
            }
        }

        if (deltaX < 0)
        {
            velX = -velX;
        }
        if (deltaY < 0)
        {
            velY = -velY;
        }
        cameraX += velX;
        cameraY += velY;
        return velX == 0 && velY == 0;
    }

    /**
     * Sets the scroll range from world edges; maxima are reduced by the 240-pixel view, so a
     * 1000-pixel map gives 760. A change forces a snap and an immediate camera update.
     */
    public static void setCameraBounds(int minX, int minY, int maxX, int maxY)
    {
        maxX = maxX - 240;
        maxY = maxY - 240;
        if (scrollMinX != minX || scrollMaxX != maxX || scrollMinY != minY || scrollMaxY != maxY)
        {
            scrollMinX = minX;
            scrollMaxX = maxX;
            scrollMinY = minY;
            scrollMaxY = maxY;
            cameraSnap = true;
            if (cameraActor != null)
            {
                updateCamera();
            }
            needRedraw = true;
            scrollChanged = true;
        }
    }

    /**
     * Index of the 240-pixel screen cell holding a point, 100 cells per row: (500, 250) gives 102.
     */
    public static int getTileIndex(int x, int y)
    {
        return y / 240 * 100 + x / 240;
    }

    public static byte[] readBytes(DataInputStream stream, int size)
            throws Exception
    {
        // Allocates size bytes and reads them from the stream.
        byte buf[] = new byte[size];
        stream.read(buf);
        return buf;
    }

    /**
     * The lower limit is applied first, so when min is above max the result is max.
     */
    public static int clampValue(int value, int min, int max)
    {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Random value from min to max inclusive; the bounds may come in either order.
     */
    public static int randomRange(int min, int max)
    {
        if (max == min)
        {
            return min;
        }
        if (max < min)
        {
            int temp = min;
            min = max;
            max = temp;
        }
        int rand = random.nextInt();
        if (rand < 0)
        {
            rand = -rand;
        }
        return rand % (max - min + 1) + min;
    }

    /**
     * Position of the highest set bit by binary search, 0 to 24. For 4096: result 8 at the 256
     * test, 12 after the 4096 test, no further bits, so 12. Values 0 and 1 both give 0.
     */
    public static int highestBit(int value)
    {
        int result;
        int threshold;
        if (value >= 65536)
        {
            result = 16;
            threshold = 1 << 24;
        }
        else
        {
            result = 0;
            threshold = 256;
        }
        int shifted;
        if (value >= threshold)
        {
            result += 8;
            shifted = threshold << 4;
        }
        else
        {
            shifted = threshold >> 4;
        }
        if (value >= shifted)
        {
            result += 4;
            shifted <<= 2;
        }
        else
        {
            shifted >>= 2;
        }
        if (value >= shifted)
        {
            result += 2;
            shifted <<= 1;
        }
        else
        {
            shifted >>= 1;
        }
        if (value >= shifted)
        {
            result++;
        }
        return result;
    }

    /**
     * Repeats guess = (guess + value / guess * 256) / 2 until two guesses differ by less than 256
     * and returns the earlier one. The factor 256 makes the fixed point 16 * sqrt(value): 65536
     * converges near 4096.
     */
    public static int sqrtApprox(int value)
    {
        int guess = value;
        while (true)
        {
            int newGuess = guess + value / guess * 256 >> 1;
            int delta = guess >= newGuess ? guess - newGuess : newGuess - guess;
            if (delta < 256)
            {
                return guess;
            }
            guess = newGuess;
        }
    }

    /**
     * Approximates sqrt(dx² + dy²) as (246 * max + 102 * min) / 256 with shifts: (3, 4) gives (984
     * + 306) >> 8 = 5.
     */
    public static int distanceApprox(int dx, int dy)
    {
        if (dx < 0)
        {
            dx = -dx;
        }
        if (dy < 0)
        {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy)
        {
            min = dx;
            max = dy;
        }
        else
        {
            min = dy;
            max = dx;
        }
        return (max << 8) - (max << 3) - (max << 1) + (min << 6) + (min << 5) + (min << 2) + (min << 1) >> 8;
    }

    /**
     * Rougher length estimate max + 0.375 * min using shifts: (3, 4) gives 7 - 1 - 0 + 0 = 6.
     */
    public static int approxHypot(int dx, int dy)
    {
        if (dx < 0)
        {
            dx = -dx;
        }
        if (dy < 0)
        {
            dy = -dy;
        }
        int min = dx > dy ? dy : dx;
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Folds the angle into 0 to 90 and reads sinTable. With isCos true the lookup is table[d],
     * negative past 180: 210 becomes -table[30]. With isCos false it is table[90 - d], negative
     * from 90 to 270: 120 becomes -table[30].
     */
    public static int sinDegrees(int degrees, boolean isCos)
    {
        int sign = 1;
        if (degrees > 360 || degrees < -360)
        {
            degrees %= 360;
        }
        if (degrees < 0)
        {
            degrees = degrees + 360;
        }
        if (isCos)
        {
            if (degrees > 180)
            {
                degrees -= 180;
                sign = -1;
            }
            if (degrees > 90)
            {
                degrees = 180 - degrees;
            }
            return sinTable[degrees] * sign;
        }
        if (degrees > 180)
        {
            degrees = 360 - degrees;
        }
        if (degrees > 90)
        {
            degrees = 180 - degrees;
            sign = -1;
        }
        return sinTable[90 - degrees] * sign;
    }

    /**
     * Angle of (x, y) in whole degrees from 0 to 359. Axis directions return 0, 90, 180 or 270;
     * otherwise y / x as 16.16 fixed point is compared with atanTable to find the first index
     * whose entry exceeds it, then mirrored into the right quadrant.
     */
    static int atan2Degrees(int x, int y)
    {
        int xNeg = 0;
        int yNeg = 0;

        if (x < 0)
        {
            x = 0 - x;
            xNeg = 1;
        }

        if (y < 0)
        {
            y = 0 - y;
            yNeg = 1;
        }

        if (x == 0)
        {
            return (yNeg == 1 ? 270 : 90);
        }

        if (y == 0)
        {
            return (xNeg == 1 ? 180 : 0);
        }

        int i = (y << 16) / x;

        int n1;
        for (n1 = 1; n1 < 90 && i >= atanTable[n1]; n1++);

        if (xNeg == 0)
        {
            return (yNeg == 0) ? n1 : (360 - n1);
        }
        else
        {
            return (yNeg == 0) ? (180 - n1) : (180 + n1);
        }
    }

    public static void tick()
    {
    }

    /**
     * Updates a stats counter. Case 3 counts a meter fill and fails the attempt once fills exceed
     * the difficulty limit, then falls through to also increment statsCounters[3]. Case 5 stores
     * the start time and case 6 turns the counters into points.
     */
    public static void addStat(int index)
    {
        switch (index)
        {
            case 3:
                if (++attemptCount > difficultyAttemptLimits[difficulty])
                {
                    setPhase((byte) 15, 73);
                }
            default:
                statsCounters[index]++;
                break;

            case 5:
                statsCounters[5] = (int) (System.currentTimeMillis() / 1000L);
                break;

            case 6:
                // Elapsed seconds since the start stored by case 5; row 0 then has row 1
                // subtracted.
                statsCounters[5] = (int) (System.currentTimeMillis() / 1000L - (long) statsCounters[5]);
                statsCounters[0] -= statsCounters[1];
                scoreBreakdown = new int[6];
                int multiplier = 1;
                // The multiplier doubles per difficulty (1, 2, 4, 8) and is 0 when option bit 0x80
                // is set.
                for (int i = 0; i < difficulty; i++)
                {
                    multiplier *= 2;
                }

                if ((optionsFlags & 0x80) != 0)
                {
                    multiplier = 0;
                }
                scoreBreakdown[0] = statsCounters[0] * scoreWeights[0] * multiplier;
                scoreBreakdown[1] = statsCounters[1] * scoreWeights[1] * multiplier;
                scoreBreakdown[2] = statsCounters[2] * scoreWeights[2] * multiplier;
                // Rows 3 and 4 are floored at -1000 before the multiplier: 7 alerts at difficulty
                // 2 give -1400, floored to -1000, times 4 = -4000.
                int j = statsCounters[3] * scoreWeights[3];
                if (j < -1000)
                {
                    j = -1000;
                }
                scoreBreakdown[3] = j * multiplier;
                int k = statsCounters[4] * scoreWeights[4];
                if (k < -1000)
                {
                    k = -1000;
                }
                scoreBreakdown[4] = k * multiplier;
                int l = 2000;
                // Time bonus of 4000 under 180 seconds, 2000 otherwise.
                if (statsCounters[5] < 180)
                {
                    l = 4000;
                }
                scoreBreakdown[5] = l * multiplier;
                break;
        }
    }

    /**
     * Level results: six rows with each counter and its points, the total, and a prompt that
     * blinks every 4 frames.
     */
    public static void drawStats(Graphics g)
    {
        Sprite.setClipRect(g, 0, 0, 240, 320);
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        drawTextLine(g, 54, 120, 38, 1, 0, 0);
        Sprite.setClipRect(g, 0, 0, 240, 320);
        g.setColor(0xff444444);
        g.drawRoundRect(7, 58, 224, 224, 2, 2);
        drawTextLine(g, 42, 120, 62, 17, 0, 0);
        int total = 0;

        for (int i = 0; i < 6; i++)
        {
            int x1 = 15;
            int y1 = 46 + (i + 2) * 16;
            drawTextLine(g, 43 + i, x1, y1, 20, 0, 0);
            drawTextString(g, (new StringBuffer()).append("").append(statsCounters[i]).toString(), 178, y1, 24, 0, 0);
            String num = (new StringBuffer()).append("").append(scoreBreakdown[i]).toString();
            total += scoreBreakdown[i];
            drawTextString(g, num, 222, y1, 24, 0, 0);
        }

        int lineY = 174;
        Sprite.setClipRect(g, 0, 0, 240, 320);
        g.drawLine(7, lineY, 231, lineY);
        drawTextLine(g, 49, 15, lineY + 8, 20, 0, 0);
        drawTextString(g, (new StringBuffer()).append("").append(total).toString(), 222, lineY + 8, 24, 0, 0);
        if ((frameCount / 4L & 1L) == 0L)
        {
            drawWrappedText(g, 50, 120, lineY + 32 + 20, 240, 1, 1000, 1000, 0, 0, 17, 0);
        }
    }

    /**
     * Draws the HUD image at the bottom and the bar image at the top of the screen.
     */
    private static void drawBottomBar(Graphics g)
    {
        g.drawImage(hudImage, 0, 270, 0);
        g.setClip(0, 0, 240, 320);
        g.drawImage(bottomBarImage, 0, 0, 0);
    }

    /**
     * Draws HUD element hudId into the HUD images, drawing frames 0 and 30 once first. 100 draws
     * the meter bar; 2 scales value to a frame first: max 100 with 11 frames gives step 10, so 35
     * becomes frame 4.
     */
    public static void drawHudText(int hudId, int value, int maxValue)
    {
        if (!hudInitialized)
        {
            hudInitialized = !hudInitialized;
            drawHudText(0, 0, 0);
            drawHudText(30, 0, 0);
        }
        Sprite sprite = Sprite.sprites[18];
        switch (hudId)
        {
            case 2:
            {
                int step = maxValue / (sprite.getFrameCount(hudId) - 1);
                value = (value + step - 1) / step;
            }
            default:
                sprite.drawFrame(hudGraphics, 120, 0, hudId, value >= 0 ? value : 0, false);
                break;

            case 30:
                sprite.drawFrame(bottomBarGraphics, 120, 0, hudId, 0, true);
                break;

            case 100:
                hudGraphics.setColor(0xff000000);
                hudGraphics.fillRect(187, 10, 48, 2);
                hudGraphics.setColor(0xff0000);
                hudGraphics.fillRect(187, 10, value * 48 / 100, 2);
                break;
        }
    }

    /**
     * Shows a bar of value / 8 through frame 13 while the warning is on and the player is alive;
     * small positive values still show 1, e.g. 5 gives 1 and 20 gives 2. Otherwise the health
     * display is restored.
     */
    public static void setHudPrompt(int value, boolean isWarning)
    {
        hudPromptVisible = isWarning;
        if (hudPromptVisible && GameEntity.player.health > 0)
        {
            int barWidth = value / 8;
            if (value > 0 && barWidth == 0)
            {
                barWidth = 1;
            }
            else if (value < 0)
            {
                barWidth = 0;
            }
            if (barWidth > 0)
            {
                drawHudText(13, barWidth, 28);
            }
            else
            {
                drawHudText(14, 0, 0);
                drawHudText(2, GameEntity.player.health, GameEntity.player.maxHealth);
                hudPromptDone = false;
            }
        }
        else
        {
            drawHudText(14, 0, 0);
            drawHudText(2, GameEntity.player.health, GameEntity.player.maxHealth);
            hudPromptDone = false;
        }
    }

    /**
     * When the last triggering actor is type 24 with argument 4, the level ends through phase 9;
     * otherwise play resumes unless hint timer 13 is still up.
     */
    public static void checkTriggerActor()
    {
        if (lastTriggerActor != 0)
        {
            GameEntity actor = GameEntity.entities[lastTriggerActor];
            if (actor.type == 24 && actor.args[0] == 4)
            {
                setPhase((byte) 9, 0);
                lastTriggerActor = 0;
            }
            else if (effectTimers[13] <= 0)
            {
                setPhase((byte) 0, 0);
            }
        }
    }

    /**
     * Returns the next input byte; past the end it sets lzmaError and returns 255 so decoding can
     * continue.
     */
    static int lzmaReadByte()
    {
        if (lzmaInputPos == lzmaInputLength)
        {
            lzmaError = 1;
            return 255;
        }
        else
        {
            return lzmaInput[lzmaInputPos++] & 0xff;
        }
    }

    /**
     * Starts range decoding of input: the code takes the first five bytes and range starts at 2^32
     * - 1.
     */
    static void openLzmaStream(byte[] input, int length)
    {
        lzmaInput = input;
        lzmaInputLength = length;
        lzmaInputPos = 0;
        lzmaError = 0;
        lzmaCode = 0L;
        lzmaRange = 0xffffffffL;
        for (int i = 0; i < 5; i++)
        {
            lzmaCode = lzmaCode << 8 | lzmaReadByte();
        }

    }

    /**
     * p indexes an 11-bit probability (2048 = certain). bound = (range >> 11) * prob; a code below
     * bound decodes 0 and raises the probability by (2048 - prob) / 32, otherwise 1 and lowers it
     * by prob / 32. Range is renormalised with one input byte whenever it drops below 2^24.
     */
    static int lzmaDecodeBit(int p)
    {
        long l = (lzmaRange >> 11) * (long) lzmaProbs[p];
        if (lzmaCode < l)
        {
            lzmaRange = l;
            lzmaProbs[p] += (2048 - lzmaProbs[p]) >> 5;
            if (lzmaRange < 16777216L)
            {
                lzmaCode = lzmaCode << 8 | lzmaReadByte();
                lzmaRange = lzmaRange << 8;
            }
            return 0;
        }
        else
        {
            lzmaRange -= l;
            lzmaCode -= l;
            lzmaProbs[p] -= lzmaProbs[p] >> 5;
            if (lzmaRange < 16777216L)
            {
                lzmaCode = lzmaCode << 8 | lzmaReadByte();
                lzmaRange = lzmaRange << 8;
            }
            return 1;
        }
    }

    /**
     * Decodes a literal guided by the byte at the last match distance, using the 0x100 or 0x200
     * probability half by its next bit; after the first disagreement the rest is decoded as a
     * plain bit tree.
     */
    static int lzmaDecodeLiteral(int initProbIndex, byte prevByte)
    {
        int c = 1;
        do
        {
            int temp = prevByte >> 7 & 1;
            prevByte <<= 1;
            int temp2 = lzmaDecodeBit(initProbIndex + (1 + temp << 8) + c);
            c = c << 1 | temp2;
            if (temp != temp2)
            {
                for (; c < 256; c = c << 1 | lzmaDecodeBit(initProbIndex + c));
                break;
            }
        } while (c < 256);
        return c;
    }

    /**
     * Decodes eight bits MSB first through a bit tree; the result keeps the leading 1, so callers
     * mask with 0xff.
     */
    static int lzmaDecodeTree(int initProbIndex)
    {
        int v = 1;
        do
        {
            v = v << 1 | lzmaDecodeBit(initProbIndex + v);
        } while (v < 256);
        return v;
    }

    /**
     * Bit tree of numDecodeBits bits, MSB first, with the leading 1 removed: 3 bits give 0 to 7.
     */
    static int lzmaDecodeBits(int initProbIndex, int numDecodeBits)
    {
        int i = 1;
        for (int j = numDecodeBits; j > 0; j--)
        {
            i = (i << 1) + lzmaDecodeBit(initProbIndex + i);
        }

        return i - (1 << numDecodeBits);
    }

    /**
     * Length coder: 0 to 7 in the low tree per posState, 8 to 15 in the middle tree, 16 to 271 in
     * the high tree; callers add 2.
     */
    static int lzmaDecodeLen(int initProbIndex, int posState)
    {
        if (lzmaDecodeBit(initProbIndex + 0) == 0)
        {
            return lzmaDecodeBits(initProbIndex + 2 + (posState << 3), 3);
        }
        if (lzmaDecodeBit(initProbIndex + 1) == 0)
        {
            return 8 + lzmaDecodeBits(initProbIndex + 130 + (posState << 3), 3);
        }
        else
        {
            return 16 + lzmaDecodeBits(initProbIndex + 258, 8);
        }
    }

    /**
     * Reverse bit tree: the first decoded bit is the lowest bit of the result.
     */
    static int lzmaDecodeDirect(int initProbIndex, int numBits)
    {
        int i = 1;
        int bits = 0;
        for (int j = 0; j < numBits; j++)
        {
            int bit = lzmaDecodeBit(initProbIndex + i);
            i = (i << 1) + bit;
            bits |= bit << j;
        }

        return bits;
    }

    /**
     * Bits at even odds without probabilities, MSB first, used for the middle bits of long
     * distances.
     */
    static int lzmaDirectBits(int numBits)
    {
        long long1 = lzmaRange;
        long long2 = lzmaCode;
        int result = 0;
        for (int l2 = numBits; l2 > 0; l2--)
        {
            long1 >>= 1;
            result <<= 1;
            if (long2 >= long1)
            {
                long2 -= long1;
                result |= 1;
            }
            if (long1 < 16777216L)
            {
                long1 <<= 8;
                long2 = long2 << 8 | lzmaReadByte();
            }
        }

        lzmaRange = long1;
        lzmaCode = long2;
        return result;
    }

    /**
     * Decodes into lzmaOutput until outLimit bytes exist, using the reference LZMA probability
     * layout: 0 match flags, 192 to 228 rep flags, 240 rep0-long, 432 position slots, 688 special
     * positions, 802 align bits, 818 match lengths, 1332 rep lengths, 1846 literals. Decoding
     * stops only at outLimit.
     */
    static void lzmaDecodeData(int probsSize, int literalContextBits, int literalPosBits, int posBits, byte inp[], int outLimit)
    {
        int inpLength = inp.length;
        int totalProbs = 1846 + (768 << literalContextBits + literalPosBits);
        short probs[] = lzmaProbs;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        // probsSize is in bytes, two per short, and must cover totalProbs; decompressLzma passes
        // exactly totalProbs * 2.
        if (probsSize < totalProbs * 2)
        {
            return;
        }
        for (int i = 0; i < totalProbs; i++)
        {
            probs[i] = 1024;
        }

        openLzmaStream(inp, inpLength);
        while (outPos < outLimit)
        {
            int posState = outPos & posMask;
            if (lzmaDecodeBit(0 + (state << 4) + posState) == 0)
            {
                // The literal coder is chosen by the low literalPosBits of the position and the
                // top literalContextBits of the previous byte: with lc = 3 and lp = 0, a previous
                // byte 0xE0 selects coder 7 at 1846 + 768 * 7.
                int literalProbs = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
                // After a literal the state drops toward 0, the literal-only states.
                if (state < 4)
                {
                    state = 0;
                }
                else if (state < 10)
                {
                    state -= 3;
                }
                else
                {
                    state -= 6;
                }
                // After a match the literal is decoded against the byte at distance rep0.
                if (prevWasMatch != 0)
                {
                    prevByte = lzmaDecodeLiteral(literalProbs, lzmaOutput[outPos - rep0]) & 0xff;
                    prevWasMatch = 0;
                }
                else
                {
                    prevByte = lzmaDecodeTree(literalProbs) & 0xff;
                }
                lzmaOutput[outPos++] = (byte) prevByte;
                continue;
            }
            prevWasMatch = 1;
            int len;
            if (lzmaDecodeBit(192 + state) == 1)
            {
                if (lzmaDecodeBit(204 + state) == 0)
                {
                    if (lzmaDecodeBit(240 + (state << 4) + posState) == 0)
                    {
                        // Short rep: one byte copied from distance rep0.
                        state = state < 7 ? 9 : 11;
                        prevByte = lzmaOutput[outPos - rep0] & 0xff;
                        lzmaOutput[outPos++] = (byte) prevByte;
                        continue;
                    }
                }
                else
                {
                    // Rep matches reuse rep1, rep2 or rep3, moving the used distance to the front.
                    int dist;
                    if (lzmaDecodeBit(216 + state) == 0)
                    {
                        dist = rep1;
                    }
                    else
                    {
                        if (lzmaDecodeBit(228 + state) == 0)
                        {
                            dist = rep2;
                        }
                        else
                        {
                            dist = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = dist;
                }
                len = lzmaDecodeLen(1332, posState);
                state = state < 7 ? 8 : 11;
            }
            else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = lzmaDecodeLen(818, posState);
                // The slot context is min(len, 3), where len is the match length minus 2.
                int posSlot = lzmaDecodeBits(432 + ((len < 4 ? len : 3) << 6), 6);
                if (posSlot >= 4)
                {
                    // Slot 6 gives 2 extra bits and base 8, so distances 8 to 11 before the
                    // increment below.
                    int numDirectBits = (posSlot >> 1) - 1;
                    int base = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14)
                    {
                        rep0 = base + lzmaDecodeDirect(688 + base - posSlot - 1, numDirectBits);
                    }
                    else
                    {
                        // Slots from 14 take their middle bits directly and the low 4 bits from
                        // the align tree.
                        rep0 = base + (lzmaDirectBits(numDirectBits - 4) << 4) + lzmaDecodeDirect(802, 4);
                    }
                }
                else
                {
                    rep0 = posSlot;
                }
                // Stored distances count from 0, so one is added.
                rep0++;
            }
            len += 2;
            // Copies byte by byte, so overlapping copies repeat: distance 1 and length 5 repeat
            // the last byte five times.
            do
            {
                prevByte = lzmaOutput[outPos - rep0] & 0xff;
                lzmaOutput[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outLimit);
        }
    }

    /**
     * Unpacks LZMA data with a 13-byte header: a properties byte, 4 dictionary bytes and 8 size
     * bytes. Property 93 splits into pb 2, lp 0 and lc 3, giving 1846 + (768 << 3) = 7990
     * probabilities. The result is left in lzmaOutput.
     */
    public static void decompressLzma(byte inData[])
            throws Exception
    {
        byte properties[] = new byte[13];
        byte compressedData[] = new byte[inData.length - 13];
        System.arraycopy(inData, 0, properties, 0, 13);
        System.arraycopy(inData, 13, compressedData, 0, compressedData.length);
        int props[] = new int[5];
        for (int i = 0; i < 5; i++)
        {
            props[i] = properties[i] & 0xff;
        }

        int outSize = 0;
        for (int i = 0; i < 4; i++)
        {
            // Only the low four of the eight size bytes are read, little-endian.
            outSize += (properties[i + 5] & 0xff) << (i << 3);
        }

        int d = props[0];
        int posBits = 0;
        for (; d >= 45; d -= 45)
        {
            posBits++;
        }
        int literalPosBits = 0;
        for (; d >= 9; d -= 9)
        {
            literalPosBits++;
        }
        int literalContextBits = d;
        int totalProbs = 1846 + (768 << literalContextBits + literalPosBits);
        lzmaOutput = new byte[outSize];
        lzmaProbs = new short[totalProbs];

        lzmaDecodeData(totalProbs * 2, literalContextBits, literalPosBits, posBits, compressedData, outSize);
        lzmaProbs = null;
        lzmaInput = null;
        System.gc();
    }

    /**
     * Resource format: a big-endian int with the packed length, then the LZMA data. Returns a
     * stream over the unpacked bytes, or null on any error.
     */
    public static InputStream openCompressedResource(String name)
    {
        try
        {
            DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(name));
            byte compressed[] = new byte[dis.readInt()];
            dis.readFully(compressed);
            dis.close();
            decompressLzma(compressed);
            InputStream stream = new ByteArrayInputStream(lzmaOutput);
            lzmaOutput = null;

            return stream;
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    private static void initDefaults()
    {
    }

    public static void updateOpening2()
    {
    }

    /**
     * Best score of a level at a difficulty as a 24-bit big-endian number: bytes 0x01, 0x86, 0xA0
     * give 100000. Each byte is masked because saveData holds signed bytes.
     */
    public static int readSaveColor(int level, int diff)
    {
        int color = (level + 7 * diff) * 3 + 5;
        return ((0xff0000 & ((int) saveData[color] << 16)) | (0xff00 & ((int) saveData[color + 1] << 8)) | (0xff & ((int) saveData[color + 2]))) & 0xffffff;
    }

    public static void onStart()
    {
    }

    static void updatePhase2()
    {
    }

    static void updateOpening()
    {
    }

    // Demo timer
    private static final void startDemoTimer()
    {
        // Starts the demo clock with 90 seconds.
        if (demoDebug)
        {
            System.out.println("DemoTimer_Start()");
        }
        demoRemaining = 0L;
        demoEndTime = System.currentTimeMillis() + 90000L;
        demoPaused = false;
    }

    private static final void updateDemoTimer()
    {
        // Draws the whole seconds left, never below 0, and ends the demo when the end time passes;
        // does nothing while the clock is not running.
        long demoTime = (demoEndTime - System.currentTimeMillis()) / 1000L;
        if (demoDebug)
        {
            System.out.println("DemoTimer_Update()");
        }
        if (demoEndTime < 1L)
        {
            return;
        }
        if (demoDebug)
        {
            System.out.println(new StringBuffer().append("DemoTimer_Update() remaining=").append(demoEndTime - System.currentTimeMillis()).toString());
        }
        drawTextString(currentGraphics, new StringBuffer().append(soundDisabled ? "TIEMPO DEMO: " : "TEMPO DEMO: ").append(String.valueOf(demoTime > 0L ? demoTime : 0L)).toString(), 2, 45, 4, 3, 2);
        if (System.currentTimeMillis() >= demoEndTime)
        {
            endDemoTimer();
        }
    }

    /**
     * Keeps the remaining time and stops the clock; a clock that is not running is left alone.
     */
    private static final void pauseDemoTimer()
    {
        if (demoDebug)
        {
            System.out.println("DemoTimer_Pause()");
        }
        if (demoEndTime < 1L)
        {
            return;
        }
        demoRemaining = demoEndTime - System.currentTimeMillis();
        demoEndTime = 0L;
        demoPaused = true;
    }

    /**
     * Continues from the kept remaining time.
     */
    private static final void resumeDemoTimer()
    {
        if (demoDebug)
        {
            System.out.println("DemoTimer_Restart()");
        }
        demoEndTime = System.currentTimeMillis() + demoRemaining;
        demoRemaining = 0L;
        demoPaused = false;
    }

    /**
     * Clears the clock and ends the game loop.
     */
    private static final void endDemoTimer()
    {
        if (demoDebug)
        {
            System.out.println("DemoTimer_End()");
        }
        demoEndTime = 0L;
        demoRemaining = 0L;
        try
        {
            stopRunning();
            return;
        }
        catch (Exception e)
        {
            if (demoDebug)
            {
                System.out.println(new StringBuffer().append("Exception at DemoTimer_End(): [").append(e).append("].").toString());
            }
            return;
        }
    }
}
