/*
 * Runs a menu front end on one full-screen canvas driven by a frame loop. The constructor starts a
 * thread whose run() repaints about every 66 ms, and paint() calls update(), which dispatches on
 * the integer state to one handler that draws into the back buffer before paint() copies it to the
 * screen. Handlers change screens by assigning state, usually with needsRedraw, and pass shared
 * values such as selectedOption, stateTimer, returnState and confirmChoice from one screen to the
 * next. Sprites come from packed files read by loadResource and getResource, and strings from a
 * table read by getText, so a file must be loaded before anything is built from it. Key events
 * become a bitmask that update() turns into newlyPressed once per frame; hiding the canvas or
 * choosing an exit goes through pause(), quit() and the MIDlet.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so the constructor can hand the canvas itself to the frame thread; every
 * screen draws through the graphics field, not through the Graphics passed to paint.
 */
class GameScreen extends Canvas implements Runnable {

    /**
     * Background thread that run() creates on the first music request and reuses afterward;
     * hideNotify and quit call wakeIdle on it, and quit also stops it and drops it.
     */
    public GameLoopThread music;

    /**
     * Set by requestMusic and consumed by run(), which forwards pendingMusicId only while not
     * paused, so a request made while hidden waits until the canvas is shown again.
     */
    boolean musicRequested = false;

    /**
     * Static, so one MIDI player is shared by every instance; playMusic replaces it, and
     * stopMusic, releaseResources and the end of run() release it.
     */
    static Player player;

    GameScreen self;
    /**
     * While true, run() skips repaint, so update() and every state handler stop advancing; pause()
     * sets it and showNotify clears it.
     */
    boolean paused;
    /**
     * Ends the run() loop and makes paint() and update() return at once; set by quit() and by
     * handlers that leave through an exit choice.
     */
    boolean exiting = false;

    Graphics graphics; //backBuffer's graphics

    /**
     * Frame image from the MIDlet; paint() draws nothing until loadIntro assigns it.
     */
    Image backBuffer;
    /**
     * Start of the current frame; run() spins until 66 ms have passed since it, so frames run at
     * most about 15 per second.
     */
    long lastFrameTime = System.currentTimeMillis();

    GloftGLMH midlet;

    /**
     * Current screen, dispatched on by update(); it starts at 1, the intro animation, which hands
     * over to 15, 16 and then 0.
     */
    int state = 1;
    Random random = new Random();
    /**
     * Per-state frame counter whose meaning differs by handler: a load step in state 6, a blink
     * phase in the menus, a bar position in state 5.
     */
    int stateTimer = 0;

    /**
     * Intro logo from /d1 entry 0, also drawn on the main menu and on the state 9 screen; set to
     * null as state 9 is left.
     */
    SpriteBank bgSprite = null;
    /**
     * Null until the intro's last frame or a later load; updateTitleScreen and updateLoading test
     * it to decide whether to load the menu sprites and text.
     */
    SpriteBank font = null;
    SpriteBank logoSprite = null;
    SpriteBank arrowSprite = null;
    SpriteBank optionIcons = null;
    SpriteBank modeSprites[] = null;
    SpriteBank headerSprite = null;
    SpriteBank alternateHeader = null;

    /**
     * Frame count for the two header screens in states 15 and 16; it starts at -1, so the first
     * screen lasts 21 frames, then it is set to 0 and the second lasts 20.
     */
    int fadeCounter = -1;

    Overlay overlay;
    Overlay secondaryOverlay;

    //audio
    Player players[] = new Player[1];
    /**
     * One stream over entry 3 of /d2, opened in loading step 3 and used only to copy its first 250
     * bytes into midiData.
     */
    ByteArrayInputStream sampleStreams[] = new ByteArrayInputStream[1];

    /**
     * True once an exit needs a second confirmation; the dialog and the choice menu then draw
     * drawConfirmOptions instead of their normal rows.
     */
    boolean confirming = false;
    /**
     * Highlighted row in the dialog and the choice menu: 0 to 1 in the dialog, 0 to 3 in the
     * choice menu over state 3, 0 to 2 elsewhere, and 1 to 2 while confirming in the choice menu.
     */
    int confirmChoice;
    /**
     * The value 1337 marks that no release is parked; keyReleased parks the first key code here
     * and paint() replays it after the next frame has been drawn.
     */
    int pendingKey = 1337;
    /**
     * Screen that the overlays in states 10, 11 and 12 go back to; states 2, 3, 4 and 9 store
     * themselves here each frame before their handler runs.
     */
    int returnState;
    /**
     * Indexed through modeLookup to build application property names, URL- followed by an entry,
     * in checkCheatCode.
     */
    public static final String[] carrierCodes = {"ASP3", "SCDA", "SCFO"};
    /**
     * Slot order for the three modes; modeSprites[modeOrder[i]] receives the sprite from resource
     * entry 2i, and modeLookup is the inverse table.
     */
    public static final int[] modeOrder = {2, 0, 1};
    /**
     * Filled in the constructor as the inverse of modeOrder, giving {1, 2, 0}: modeLookup[2] = 0
     * because modeOrder[0] = 2. Multiplied by 4 and added to 55, it picks a mode's block of four
     * texts.
     */
    int[] modeLookup = new int[3];
    public static final int[] pairOrder = {0, 1};
    /**
     * Inverse of pairOrder built in the constructor; with the identity order shown it equals {0,
     * 1}.
     */
    int[] pairLookup = new int[2];
    public static final String[] languageNames = {"PORTUGU\u00caS", "ESPA\u00d1OL"};
    public static final String[] languageTitles = {"SELECIONE IDIOMA", "SELECCIONE IDIOMA"};
    public static final String[] selectLabels = {"SELECIONE", "SELECCIONE"};

    /**
     * Page shown by updateInfoPages, from 0 to infoCount - 1; set back to 0 when the pages are
     * left.
     */
    int infoPage = 0;

    /**
     * Marquee x positions for main-menu rows 0 and 2; updateMainMenu moves each by optionDir every
     * frame and reverses it at optionLimit or at 45. Row 1 has direction 0 and stays put.
     */
    int optionX[] = {45, 0, 45};
    int optionDir[] = {-1, 0, -1};
    int optionLimit[] = {-70, 0, -30};

    /**
     * Frame number of the intro animation, starting at -1 so the first runIntro call works on
     * frame 0.
     */
    int introFrame = -1;
    /**
     * Band colors for drawStripes, darkest first; only as many as the bands argument are used, at
     * most eight.
     */
    int[] gradientColors = {0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF,
        0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    /**
     * Holds 8 bands × 20 rows × 2 edge insets = 320 values, written by initStripes and read in the
     * same order by drawStripes.
     */
    int[] stripeOffsets = new int[320];

    //resources - direct (file) access
    String resourcePath;
    /**
     * Number of offsets in the header; the file holds one entry fewer, because the last offset
     * only marks where the final entry ends.
     */
    int resourceCount;
    /**
     * Index of the entry the open stream is positioned at when entries are read on demand;
     * getResource only moves it forward.
     */
    int resourceCursor;
    /**
     * Little-endian 32-bit positions counted from the first byte after the header, one more than
     * the number of entries.
     */
    int[] resourceOffsets;
    /**
     * Every entry read at load time when keepLoaded is true; a zero-length entry stays null.
     */
    byte[][] resourceData;
    //input stream - file access
    InputStream resourceStream;
    //text
    private byte[] textBytes;
    //pointers to strings in the text file
    private short[] textOffsets;
    /**
     * keys as it was at the previous update(), the base for press and release edge detection.
     */
    int prevKeys;
    /**
     * Bits that went from up to down in the last update(); handlers test masks against these, so a
     * held key acts only once.
     */
    int newlyPressed;
    int newlyReleased;
    /**
     * Bitmask of held keys, one bit per key as given by mapKeyCode; keyPressed replaces it, so
     * only the latest key counts as held.
     */
    int keys;
    /**
     * Releases that arrived before update() saw the press; they are cleared from keys only after
     * the next edge computation, so a quick tap still yields one newlyPressed bit.
     */
    int pendingReleases;
    /**
     * While above zero, keyPressed and keyRepeated ignore input.
     */
    int inputLock;
    /**
     * Highlighted row or mode, shared between screens: 0 to 2 on the main menu, 0 to 3 in the game
     * menu where 3 is the extra page, and the value updateEndChoice switches on.
     */
    int selectedOption = 0;
    /**
     * Asks the next handler to repaint its whole screen; most handlers clear it after drawing, and
     * between full redraws they restore only clipped areas.
     */
    boolean needsRedraw = true;
    int unusedCounter;
    /**
     * Milliseconds added up by run() between frames; updateIntroText sets it to 0.
     */
    int elapsedMs;
    /**
     * One-frame delays set by updateGameMenu; drawMenu counts them down on the next frame and
     * moves selectedOption then, wrapping over four options.
     */
    int leftHold;
    int rightHold;
    /**
     * Which of the two buttons in updateLoading is highlighted; 0 on entry from the game menu,
     * flipped by any left or right key.
     */
    int focusIndex = 0;
    /**
     * Choice handed to midlet.openUpdateUrl after run() leaves its loop, with -1 meaning none;
     * being static, it is reset in the constructor.
     */
    static int exitChoice = -1;
    int pendingSelection = -1;
    /**
     * Id forwarded to the music thread by run() once it sees musicRequested.
     */
    int pendingMusicId;
    //cheat sequence tracking
    int cheatSequence[] = {0x0010, 0x0100, 0x0008, 0x0080, 0x0100};
    /**
     * Number of consecutive matches into cheatSequence; it equals the array length once the whole
     * sequence has been entered.
     */
    int cheatIndex = 0;
    public boolean soundMuted = false;
    /**
     * First 250 bytes of /d2 entry 3, copied during loading; playMusic builds a MIDI player from
     * it.
     */
    public byte[] midiData = null;

    /**
     * Ties the canvas to the MIDlet's frame graphics, fills the two inverse lookup tables, makes
     * the canvas current and only then starts the frame thread, so run() starts with the tables
     * filled.
     */
    GameScreen(GloftGLMH midlet) {
        // exitChoice is static, so a value left by an earlier instance is cleared here.
        exitChoice = -1;
        setFullScreenMode(true);
        this.midlet = midlet;
        this.self = this;
        graphics = midlet.getFrameGraphics();
        int i;
        for (i = 0; i < 3; i++) {
            modeLookup[modeOrder[i]] = i;
        }
        for (i = 0; i < 2; i++) {
            pairLookup[pairOrder[i]] = i;
        }
        Display d = Display.getDisplay(midlet);
        d.setCurrent(this);

        // run() loads the intro itself, so the constructor returns without reading any file.
        Thread t = new Thread(this);
        t.start();

    }

    public void resume() {
        if (paused) {
            paused = false;
            // A second setCurrent of the current canvas changes nothing on a phone; MicroEmulator
            // answers it with a late hideNotify that pauses the menu again.
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
    }

    /**
     * Called when the canvas leaves the screen: calls wakeIdle on the music thread, then stops the
     * frame loop from drawing and moves gameplay states into their pause menus through pause().
     */
    protected void hideNotify() {
        if (music != null) {
            music.wakeIdle();
        }
        paused = true;
        pause();
    }

    /**
     * Clears paused before calling resume, so resume's own check fails and it does not call
     * setCurrent; the loop simply starts repainting again.
     */
    protected void showNotify() {
        paused = false;
        resume();
    }

    /**
     * Maps screens to their overlays: states 3 and 9 go to the choice menu, 11, and state 4 to the
     * dialog, 10. When the state is then 10 or 11 it is redrawn from scratch, and an open
     * confirmation gets its first confirm row: 0 in the dialog, 1 in the choice menu.
     */
    public void pause() {
        paused = true;
        if (state == 3 || state == 9) {
            state = 11;
        } else if (state == 4) {
            state = 10;
        }
        if (state == 10 || state == 11) {
            stateTimer = 0;
            needsRedraw = true;
            if (confirming) {
                confirmChoice = 0;
                if (state == 11) {
                    confirmChoice = 1;
                }
            }
        }
        // Clears held keys and edge bits with no input lock, so nothing pressed before the pause
        // acts on the overlay.
        resetInput(0);
    }

    /**
     * Tears down in this order: wakes and stops the music thread, marks exiting, then drops
     * sprites and the shared player.
     */
    public void quit() {
        if (music != null) {
            music.wakeIdle();
            music.stop();
            music = null;
        }
        exiting = true;
        releaseResources();
        // Stops the music thread and sets exiting, so run() leaves its loop and paint and update do
        // nothing.
        System.gc();
    }

    /**
     * Loads /d1 fully and builds bgSprite from entry 0; runIntro calls it twice, and each call
     * replaces the loaded file and reassigns the frame graphics and image.
     */
    private void loadIntro() {
        graphics = midlet.getFrameGraphics();
        loadResource("/d1", true);
        bgSprite = new SpriteBank();
        bgSprite.loadData(getResource(0, false), 0);
        // Set last: paint() does nothing until the intro's load is done.
        backBuffer = midlet.getFrameImage();
    }

    /**
     * Reads the text table for the current language from /d4: entry 2 × languageIndex holds the
     * strings and the next entry their offsets, so languageIndex 1 uses entries 2 and 3. Both
     * slots are then dropped and the file closed, while getText keeps its own references.
     */
    private void loadAudioAssets() {
        loadResource("/d4", true);
        loadTextTable(getResource(GloftGLMH.languageIndex << 1, false), getResource((GloftGLMH.languageIndex << 1) + 1, false));
        discardResource(GloftGLMH.languageIndex << 1);
        discardResource((GloftGLMH.languageIndex << 1) + 1);
        closeResource();
    }

    /**
     * Builds the font and both header sprites from entries 1 to 4 of whichever file is loaded at
     * the moment, then closes that file.
     */
    private void loadMenuSprites() {
        font = new SpriteBank();
        font.charMap = getResource(1, false);
        font.loadData(getResource(2, false), 0);
        font.setLineSpacing(3);
        headerSprite = new SpriteBank();
        alternateHeader = new SpriteBank();
        headerSprite.loadData(getResource(3, false), 0);
        alternateHeader.loadData(getResource(4, false), 0);
        closeResource();
    }

    /**
     * Drops sprite, overlay and animation-table references and releases the shared player so
     * memory can be reclaimed; font, optionIcons and the text table are kept.
     */
    void releaseResources() {
        bgSprite = null;
        logoSprite = null;
        arrowSprite = null;
        modeSprites = null;
        headerSprite = null;
        alternateHeader = null;
        overlay = null;
        secondaryOverlay = null;
        stripeOffsets = null;
        gradientColors = null;
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
        players = null;
        sampleStreams = null;
        System.gc();
    }

    /**
     * Frame loop: loads the intro, then each pass delivers any pending music request, repaints
     * synchronously and waits out the rest of a 66 ms frame. After exiting it stops music,
     * releases the player and opens the update URL if a choice was recorded.
     */
    public void run() {
        loadIntro();
        while (!exiting) {
            if (!paused) {

                // The music thread is created on the first request and reused afterward. A request
                // is delivered only while not paused.
                if (musicRequested) {
                    if (music != null) {
                        music.signal(pendingMusicId);
                    } else {
                        music = new GameLoopThread();
                        music.startWith(this);
                        music.signal(pendingMusicId);
                    }
                    musicRequested = false;
                }
                // serviceRepaints blocks until paint() has run, so update() never overlaps the
                // frame wait below.
                repaint();
                serviceRepaints();
            }
            try {
                // Busy wait with yield rather than sleep; a frame that already took 66 ms or more
                // skips the wait entirely.
                while (System.currentTimeMillis() - lastFrameTime < 66) {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
            // Adds the whole frame time, drawing included, before the next frame's start is
            // stamped.
            elapsedMs += System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();

        }

        try {
            if (music != null) {
                music.wakeIdle();
                music.stop();
            }
            if (player != null) {
                player.deallocate();
                player.close();
            }
        } catch (Exception e) {
        }
        player = null;

        // Done after the loop, once this thread has stopped drawing.
        if (exitChoice != -1) {
            midlet.openUpdateUrl(exitChoice);
        }
    }

    /**
     * Runs one frame: update() draws into the back buffer, which is then copied to the screen; the
     * Graphics passed in is used only for that copy.
     */
    protected void paint(Graphics g) {
        if ((backBuffer == null) || (graphics == null) || exiting) {
            return;
        }
        update();
        if ((backBuffer == null) || (graphics == null)) {
            return;
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Replays a release parked by keyReleased after this frame has seen the press; keyReleased
        // then takes its second path because pendingKey is not 1337, and the marker is restored
        // afterward.
        if (pendingKey != 1337) {
            keyReleased(pendingKey);
            pendingKey = 1337;
        }
    }

    /**
     * Computes key edges once per frame, then runs the handler for the current state; a state with
     * no case draws nothing.
     */
    public void update() {
        if (exiting) {
            return;
        }
        // Example: prevKeys 0 and keys 0x20 give newlyPressed 0x20; on the next frame, with keys
        // unchanged, newlyPressed is 0.
        newlyPressed = ~prevKeys & keys;
        newlyReleased = prevKeys & ~keys;
        prevKeys = keys;
        // Removal happens after prevKeys is stored, so a key released within the frame still
        // counts as pressed once.
        keys &= ~pendingReleases;
        pendingReleases = 0;

        switch (state) {
            case 0:
                updateIntroText();
                break;
            case 2:
                // Stored before the handler may switch to an overlay, so states 10, 11 and 12 know
                // which screen to go back to.
                returnState = state;
                updateMainMenu();
                break;
            case 15:
                // Two header screens, first alternateHeader and then headerSprite, before the
                // intro text screen.
                if (waitForAltFade(20)) {
                    state = 16;
                    stateTimer = 0;
                    fadeCounter = 0;
                }
                break;
            case 16:
                if (waitForFade(20)) {
                    state = 0;
                    stateTimer = 0;
                }
                break;
            case 5:
                updatePlayPrompt();
                break;
            case 6:
                updateLoadingProgress();
                break;
            case 3:
                returnState = state;
                updateGameMenu();
                break;
            case 9:
                returnState = state;
                updateLoading();
                break;
            case 11:
                updateChoiceMenu();
                break;
            case 4:
                returnState = state;
                updateTitleScreen();
                break;
            case 10:
                updateDialog();
                break;
            case 8:
                updateEndChoice();
                break;
            case 12:
                updateInfoPages();
                break;
            case 1:
                // runIntro returns true on its frame 77; fadeCounter is still -1 here, so state 15
                // lasts 21 frames.
                if (runIntro()) {
                    state = 15;
                }
        }
    }

    /**
     * Fills stripeOffsets with two random edge insets per row: 0 to 49, plus 20 per band, plus
     * (row - 10)², so later bands and rows near either end are narrower. Example: band 2, row 4
     * gives 0–49 + 40 + 36, which is 76 to 125.
     */
    private void initStripes() {
        int c = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 20; x++) {
                int d = x - 10;
                if (d < 0) {
                    d = -d;
                }
                d *= d;
                // nextInt() % 50 lies in -49..49, so Math.abs keeps the random part in 0..49.
                stripeOffsets[c++] = Math.abs(random.nextInt() % 50)
                        + y * 20 + d;
                stripeOffsets[c++] = Math.abs(random.nextInt() % 50)
                        + y * 20 + d;
            }
        }
    }

    /**
     * Draws the bands in order over the same 20 rows, y 150 to 169, so each narrower band lands on
     * top of the last; spread widens every line by 10 px per unit on both sides, and a line whose
     * edges cross is skipped.
     */
    private void drawStripes(int bands, int spread) {
        int c = 0;
        for (int i = 0; i < bands; i++) {
            graphics.setColor(gradientColors[i]);
            for (int y = 0; y < 20; y++) {
                int x1 = stripeOffsets[c++] - spread * 10;
                int x2 = 240 - stripeOffsets[c++] + spread * 10;
                if (x1 < x2) {
                    graphics.drawLine(x1, 150 + y, x2, 150 + y);
                }
            }
        }
    }

    /**
     * Plays the intro one frame per call: black screen, stripes set up at frame 10 and /d1
     * reloaded on the next call, two more bands per frame over frames 11 to 14 while the spread
     * shrinks from 14 to 2, the same band build-up with spread 2 to 8 over 15 to 18, the logo at
     * 19, and at 77 the menu sprites and text are loaded and completion is reported.
     */
    private boolean runIntro() {
        // True on the very first call, because stateTimer is still 0, and on the call after the
        // stripes were set up.
        if (introFrame == 10 || stateTimer == 0) {
            loadIntro();
        }
        introFrame++;
        // After the increment this holds on frame 10 and on the first call; stateTimer then
        // becomes nonzero, so the first-call case can happen only once.
        if (introFrame == 10 || stateTimer == 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            stateTimer++;
        }
        if (introFrame == 10) {
            initStripes();
        }
        // Clears the stripe area, y 140 to 179, before each stripe frame and at frame 19.
        if (introFrame >= 11 && introFrame <= 19) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 140, 240, 40);
        }
        if (introFrame >= 11 && introFrame <= 14) {
            // Example: frame 12 gives 4 bands with spread 2 × (9 - 4) = 10, so every line reaches
            // 100 px past its insets.
            int bands = (introFrame - 10) * 2;
            drawStripes(bands, 2 * (9 - bands));
        }
        if (introFrame >= 15 && introFrame <= 18) {
            int bands = (introFrame - 14) * 2;
            drawStripes(bands, bands);
        }
        if (introFrame == 19 && bgSprite != null) {
            bgSprite.drawEntry(graphics, 0, 120, 160, 0, 0, 0);
        }
        // At 66 ms per frame this comes about five seconds after start; the menu sprites are read
        // from the /d1 still loaded, and that file is closed before /d4 is opened for the text.
        if (introFrame == 77) {
            loadMenuSprites();
            loadAudioAssets();
            return true;
        }
        return false;
    }

    /**
     * Counts one frame, repaints the white screen with headerSprite while needsRedraw is set, and
     * reports true once fadeCounter reaches delay; drawing errors are swallowed, and the orange
     * color is left set for the next screen.
     */
    private boolean waitForFade(int delay) {
        fadeCounter++;
        if (needsRedraw) {
            try {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                headerSprite.drawEntry(graphics, 0, 120, 160, 0, 0, 0);
            } catch (Exception e) {
            }
        }
        if (fadeCounter < delay) {
            return false;
        } else {
            graphics.setColor(0xf3822b);
            return true;
        }
    }

    /**
     * Same as waitForFade but shows alternateHeader; state 15 uses it before state 16 uses
     * waitForFade.
     */
    private boolean waitForAltFade(int delay) {
        fadeCounter++;
        if (needsRedraw) {
            try {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                alternateHeader.drawEntry(graphics, 0, 120, 160, 0, 0, 0);
            } catch (Exception e) {
            }
        }
        if (fadeCounter < delay) {
            return false;
        } else {
            graphics.setColor(0xf3822b);
            return true;
        }
    }

    //reads the resource count and offsets; with keepLoaded also reads all entries into memory
    void loadResource(String name, boolean keepLoaded) {
        // Any previous file is closed first, so only one packed file is open or loaded at a time.
        closeResource();
        resourcePath = name;
        try {
            // Header: a 16-bit little-endian count, then that many 32-bit little-endian offsets.
            // Example: bytes 03 00 followed by offsets 0, 10 and 25 describe two entries of 10 and
            // 15 bytes.
            resourceStream = "a".getClass().getResourceAsStream(name);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount += (resourceStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            // Entries are read back to back in index order; a size of zero skips readFully and
            // leaves the slot null.
            if (keepLoaded) {
                resourceData = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int s = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (s > 0) {
                        resourceData[i] = new byte[s];
                        new DataInputStream(resourceStream).readFully(resourceData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                resourceCursor = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Releases the stream and both tables and sets resourceCount to 0, so getResource returns null
     * for every index until the next load.
     */
    void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Nulls one loaded entry so its bytes can be collected once nothing else refers to them; it
     * does nothing in streaming mode or for an index outside the entries.
     */
    void discardResource(int index) {
        if (index >= 0 && index < resourceCount - 1) {
            if (resourceData != null) {
                resourceData[index] = null;
            }
        }
    }

    /**
     * Returns entry index, or null when it is out of range or empty. A loaded file hands back the
     * stored array or a copy; a streaming file skips forward from resourceCursor and reads the
     * entry, so indexes must be asked for in increasing order and an earlier one yields null.
     */
    byte[] getResource(int index, boolean makeCopy) {
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        int s = resourceOffsets[index + 1] - resourceOffsets[index];
        if (s == 0) {
            return null;
        }
        if (resourceData != null) {
            if (makeCopy) {
                byte[] ret = new byte[s];
                System.arraycopy(resourceData[index], 0, ret, 0, s);
                return ret;
            }
            return resourceData[index];
        }

        byte[] ret = null;
        try {
            if (index < resourceCursor) {
                return null;
            }
            // Offsets are relative, so the gap between the cursor's entry and the wanted one is
            // the byte count to skip. Example: cursor 1 at offset 10 and index 3 at offset 40 skip
            // 30 bytes.
            int skip = resourceOffsets[index] - resourceOffsets[resourceCursor];
            if (skip > 0) {
                resourceStream.skip(skip);
            }
            ret = new byte[s];
            resourceStream.read(ret);
            resourceCursor = index + 1;
        } catch (Exception e) {
        }
        System.gc();
        return ret;
    }

    /**
     * Installs src as the string data and builds textOffsets, each holding the position just past
     * a string's terminator. With a pointer table it reads a 16-bit count and that many 16-bit
     * little-endian values; without one it scans src for zero bytes.
     */
    void loadTextTable(byte[] src, byte[] pointers) {
        this.textBytes = src;
        if (pointers != null) {
            int count = (pointers[0] & 0xff) | ((pointers[1] & 0xff) << 8);
            textOffsets = new short[count];
            int cursor = 2;
            for (int i = 0; i < count; ++i) {
                textOffsets[i] = (short) ((pointers[cursor++] & 0xff) + ((pointers[cursor++] & 0xff) << 8));
            }
        } else {
            int count = 0;
            for (int i = 0; i < textBytes.length; i++) {
                if (textBytes[i] == 0) {
                    count++;
                }
            }
            textOffsets = new short[count];
            count = 0;
            for (int i = 0; i < textBytes.length; i++) {
                if (textBytes[i] == 0) {
                    // Example: bytes A B 0 C 0 give offsets 3 and 5.
                    textOffsets[count++] = (short) (i + 1);
                }
            }
        }
    }

    /**
     * Slices string index from the previous string's end to just before its own terminator.
     * Example: offsets 3 and 5 make index 1 start at 3 with length 5 - 3 - 1 = 1. An out-of-range
     * index gives an empty string, and bytes are decoded with the platform default encoding.
     */
    String getText(int index) {
        if (index < 0 || index >= textOffsets.length) {
            return "";
        }
        // & 0xffff reads the short as unsigned, so positions up to 65535 work.
        int start = (index == 0) ? 0 : (textOffsets[index - 1] & 0xffff);
        int length = (textOffsets[index] & 0xffff) - start - 1;
        return (length == 0) ? "" : new String(textBytes, start, length);
    }

    /**
     * Clears held and edge key bits and sets the count during which presses are ignored.
     */
    void resetInput(int lockFrames) {
        inputLock = lockFrames;
        newlyPressed = 0;
        newlyReleased = 0;
        keys = 0;
    }

    /**
     * Replaces keys with the single bit for this key, dropping any earlier held bit.
     */
    protected void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        keys = mapKeyCode(keyCode);
    }

    /**
     * A repeat sets the same bit as the press; update() sees no new edge while that bit stays set,
     * so repeats do not act again in the menus.
     */
    protected void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        keys = mapKeyCode(keyCode);
    }

    /**
     * The first release is parked in pendingKey and replayed from paint(). On replay, or when
     * another release is already parked, the bit is cleared at once if the last update() saw it
     * held; otherwise it is queued in pendingReleases so update() can register the press first.
     */
    protected void keyReleased(int keyCode) {
        int released = mapKeyCode(keyCode);
        if (pendingKey == 1337) {
            pendingKey = keyCode;
        } else if ((prevKeys & released) != 0) {
            keys &= ~released;
        } else {
            pendingReleases |= released;
        }
    }

    /**
     * Maps a key code to one bit: digit 0 gives 1, digits 1 to 9 give 2 to 512, star and pound
     * give 262144 and 524288, and codes 1 to 7 give bits from 1024 to 65536. Math.abs makes a
     * negative code map like its positive value; unmatched codes give 0.
     */
    private int mapKeyCode(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 49: //'1'
                return 2;
            case 50: //'2'
                return 4;
            case 51: //'3'
                return 8;
            case 52: //'4'
                return 16;
            case 53: //'5'
                return 32;
            case 54: //'6'
                return 64;
            case 55: //'7'
                return 128;
            case 56: //'8'
                return 256;
            case 57: //'9'
                return 512;
            case 48: //'0'
                return 1;
            case 42: //'*'
                return 262144;
            case 35: //'#'
                return 524288;
            case 4:
                return 8192;
            case 3:
                return 4096;
            case 6:
                return 65536;
            case 2:
                return 2048;
            case 1:
                return 1024;
            case 5:
                return 16384;
            case 7:
                return 32768;
            case -1000:
                return 131072;
        }
        return 0;
    }

    /**
     * Draws a small green downward triangle with a black outline near the lower-left corner, y 311
     * to 317.
     */
    private void drawArrowCursor() {
        int cursorY = 225;
        int cursorX = 3;
        graphics.setColor(0x000000);
        graphics.fillTriangle(cursorX, 311, (cursorX + 12), 311, (cursorX + 6), 317);
        graphics.setColor(0xafd746);
        graphics.fillTriangle(cursorX + 2, 312, (cursorX + 12) - 2, 312, (cursorX + 6), 316);
    }

    /**
     * Draws the game menu for selectedOption 0 to 3. With update it first applies a left or right
     * move delayed by one frame. A full redraw repaints everything; otherwise only the arrow strip
     * and, for the extra page, the areas around the prompt are restored before the blinking prompt
     * and bouncing arrows are drawn on top.
     */
    private void drawMenu(boolean update) {
        if (update) {
            if (leftHold > 0) {
                leftHold--;
                if (leftHold == 0) {
                    selectedOption--;
                    if (selectedOption < 0) {
                        selectedOption = 3;
                    }
                    needsRedraw = true;
                }
            }
            if (rightHold > 0) {
                rightHold--;
                if (rightHold == 0) {
                    selectedOption++;
                    if (selectedOption >= 4) {
                        selectedOption = 0;
                    }
                    needsRedraw = true;
                }
            }
        }

        if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            stateTimer = 0;
            // Options 0 to 2 sit on the blue gradient, the extra page on the orange backdrop.
            if (selectedOption < 3) {
                drawGradient();
            } else {
                drawBackdrop();
            }
        } else if (selectedOption < 3) {
            // 0x84 is y 132: the 37-pixel band holding the arrows and the prompt is all that
            // changes between frames.
            graphics.setClip(0, 0x84, 240, 37);
            drawGradient();
        } else {
            // For the extra page only the two arrow columns, x 0 to 28 and 211 to 239, and the
            // prompt area from y 271 down are restored.
            graphics.setClip(0, 0x84, 29, 37);
            drawBackdrop();
            graphics.setClip(0x000000d3, 0x84, 29, 37);
            drawBackdrop();
            graphics.setClip(0, 0x010f, 240, 167);
            drawBackdrop();
        }
        graphics.setClip(0, 0, 240, 320);
        if (selectedOption == 3) {
            if (needsRedraw) {
                headerSprite.drawEntry(graphics, 0, 120, 41, 0, 0, 0);
            }
            int textWidth;
            // In the game menu the prompt blinks over an 8-frame cycle: here it shows in phases 0
            // to 3, while on the mode pages below it shows in phases 4 to 7.
            if (stateTimer < 4) {
                // The box is as wide as the wider of texts 5 and 15, plus a 3 px margin on each
                // side.
                font.measureText(getText(5));
                textWidth = SpriteBank.textWidth;
                font.measureText(getText(15));
                if (textWidth < SpriteBank.textWidth) {
                    textWidth = SpriteBank.textWidth;
                }

                graphics.setColor(0xdb0606);
                graphics.fillRect(120 - (textWidth >> 1) - 3, 272, textWidth + 6, 33);
                graphics.setColor(0xffffff);
                graphics.drawRect(120 - (textWidth >> 1) - 3 - 1, 271, textWidth + 6 + 1, 34);
                font.setPaletteIndex(0);
                font.drawText(graphics, getText(5), 120, 274, Graphics.TOP | Graphics.HCENTER);
                font.drawText(graphics, getText(15), 120, 289, Graphics.TOP | Graphics.HCENTER);
            }
            if (needsRedraw) {
                font.setPaletteIndex(1);
                font.drawMultilineText(graphics, getText(46), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            if (needsRedraw) {
                modeSprites[selectedOption].drawEntry(graphics, 0, 120, 160, 0, 0, 0);

                font.setPaletteIndex(1);
                // Each mode's second text is entry 56 of its block; modeLookup maps the slot to
                // its block, so slot 0 uses 56 + 1 × 4 = 60.
                font.drawMultilineText(graphics, getText(56 + (modeLookup[selectedOption] * 4)), 120, 295, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                modeSprites[selectedOption].drawEntry(graphics, 1, 120, 160, 0, 0, 0);
                int textWidth;
                if (stateTimer >= 4) {
                    font.measureText(getText(5));
                    textWidth = SpriteBank.textWidth;
                    font.measureText(getText(state == 4 ? 17 : 7));
                    if (textWidth < SpriteBank.textWidth) {
                        textWidth = SpriteBank.textWidth;
                    }

                    graphics.setColor(0xdb0606);
                    graphics.fillRect(120 - (textWidth >> 1) - 3, 133, textWidth + 6, 33);

                    font.setPaletteIndex(0);
                    font.drawText(graphics, getText(5), 120, 135, Graphics.TOP | Graphics.HCENTER);
                    font.drawText(graphics, getText(state == 4 ? 17 : 7), 120, 150, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (state != 4) {
            int arrowPos = 2;
            if (update) {
                // stateTimer 0 to 7 puts the left arrow at x 5, 4, 3, 2, 3, 4, 5, 6, mirrored as
                // 217 minus that on the right.
                arrowPos = 3 - stateTimer;
                if (arrowPos < 0) {
                    arrowPos = -arrowPos;
                }
                arrowPos += 2;
            }
            arrowSprite.drawEntry(graphics, 0, arrowPos, 150, 0, 0, 0);
            arrowSprite.drawEntry(graphics, 1, 217 - arrowPos, 150, 0, 0, 0);
        }
        drawArrowCursor();
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    /**
     * Main menu: rows 0 and 2 scroll texts 39 and 40 back and forth in clipped strips, row 1 shows
     * a mode name, and a red frame blinks around the selected row. Up and down wrap over 0 to 2,
     * code 6 opens the choice menu, and key 5 or code 5 opens the game menu with the row kept in
     * selectedOption.
     */
    private void updateMainMenu() {
        if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            stateTimer = 0;
            // A full redraw always puts the selection back on the first row.
            selectedOption = 0;
            drawGradient();
            needsRedraw = false;
            bgSprite.drawEntry(graphics, 0, 120, 25, 0, 0, 0);
            font.setPaletteIndex(1);

            font.drawMultilineText(graphics, getText(0), 120, 60, Graphics.HCENTER);
        }
        for (int r = 0; r < 3; r++) {
            int textIndex = 0;
            // Each row's text is clipped to a 180 by 12 box starting at x 38.
            graphics.setClip(38, 130 + 40 * r, 180, 12);
            if (r == 0 || r == 2) {
                switch (r) {
                    case 0:
                        textIndex = 39;
                        break;
                    case 2:
                        textIndex = 40;
                        break;
                }
                // The strip is cleared with the gradient every frame because the marquee text
                // moves.
                drawGradient();
                font.drawMultilineText(graphics, getText(textIndex), optionX[r], 130 + 40 * r, Graphics.TOP | Graphics.LEFT);
                optionX[r] += optionDir[r];
                // Row 0 travels from 45 down to -70 and back, row 2 from 45 down to -30; the test
                // is for equality, and steps of 1 land on each limit exactly.
                if (optionX[r] == optionLimit[r] || optionX[r] == 45) {
                    optionDir[r] = -optionDir[r];
                }

            } else {
                // For row 1 this is 55 + modeLookup[1] × 4 = 63, the first text of that slot's
                // block.
                font.drawMultilineText(graphics, getText(55 + (modeLookup[r] * 4)), 38, 130 + 40 * r, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        for (int r = 0; r < 3; r++) {
            optionIcons.drawCell(graphics, r, 20, 130 + 40 * r, 0);
            graphics.setColor(0xffffff);
            graphics.drawRect(16, 126 + 40 * r, 205, 22);
        }
        // stateTimer runs 0 to 8 and wraps after 8, so the red frame shows for 4 of every 9
        // frames.
        if (stateTimer < 4) {
            graphics.setColor(0xff0000);
            graphics.drawRect(16, 126 + 40 * selectedOption, 205, 22);
        }
        // 0x404 holds the bits for code 1 and key 2; 0x900 those for code 2 and key 8.
        if ((newlyPressed & 0x404) != 0) {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = 2;
            }
        } else if ((newlyPressed & 0x900) != 0) {
            selectedOption++;
            if (selectedOption >= 3) {
                selectedOption = 0;
            }
        }
        // Code 6 is tested first because 0x14020 also contains its bit.
        if ((newlyPressed & 65536) != 0) {
            needsRedraw = true;
            stateTimer = 0;
            state = 11;
            return;
        } else if ((newlyPressed & 0x14020) != 0) {
            state = 3;
            needsRedraw = true;
            return;
        }
        stateTimer++;
        if (stateTimer > 8) {
            stateTimer = 0;
        }
        drawArrowCursor();
    }

    /**
     * Game menu: drawMenu animates the page, then left keys, 0x1414 (codes 1 and 3, key 4), or
     * right keys, 0x2940 (codes 2 and 4, keys 6 and 8), schedule a move for the next frame. Code 6
     * opens the choice menu; a select on the extra page leaves with exitChoice 3, and any other
     * select asks for music 0 and moves to state 9.
     */
    private void updateGameMenu() {
        drawMenu(true);
        if (selectedOption == 3) {
            checkCheatCode();
        }
        if ((newlyPressed & 0x1414) != 0) {
            leftHold = 1;
            rightHold = 0;
        } else if ((newlyPressed & 0x2940) != 0) {
            leftHold = 0;
            rightHold = 1;
        }
        stateTimer++;
        // Keeps the blink phase in 0 to 7.
        stateTimer &= 7;
        if ((newlyPressed & 65536) != 0) {
            needsRedraw = true;
            stateTimer = 0;
            state = 11;
            return;
        } else if (selectedOption == 3 && (newlyPressed & 0x14020) != 0) {
            exiting = true;
            exitChoice = selectedOption;
            return;
        } else if ((newlyPressed & 0x14020) != 0) {
            // run() delivers music id 0 to the music thread on its next iteration.
            requestMusic(0);
            state = 9;
            needsRedraw = true;
            focusIndex = 0;
            return;
        }
    }

    /**
     * Two-row dialog shown in state 10: row 0 returns to returnState, while row 1 first turns on
     * confirming and, selected again, quits and exits the MIDlet. Code 6 returns without resetting
     * confirming.
     */
    void updateDialog() {
        // Over the game menu, the menu underneath is redrawn once and the band behind the dialog
        // is cleared every frame.
        if (returnState == 3) {
            if (needsRedraw) {
                drawMenu(true);
                confirmChoice = 0;
            }
            if (selectedOption < 3) {
                graphics.setClip(0, 0x7e, 240, 68);
                drawGradient();
            } else {
                graphics.setClip(0, 0x7e, 240, 184);
                drawBackdrop();
            }
        }
        stateTimer = 1;
        graphics.setClip(0, 0x7e, 240, 68);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0x7e, 240, 68);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 0x7e, 240, 0x7e);
        graphics.drawLine(0, 193, 240, 193);

        int selAreaY = 0;
        if (confirmChoice == 0) {
            // The confirm rows sit lower, at 0x97 and 0xaa (y 151 and 170), against 138 and 166
            // for the normal rows.
            selAreaY = confirming ? 0x97 : 0x8a;
        } else if (confirmChoice == 1) {
            selAreaY = confirming ? 0xaa : 0xa6;
        }

        int menuWidth = 130;
        graphics.setColor(0xf3822b);
        graphics.fillRect(120 - (menuWidth >> 1), selAreaY, menuWidth, 17);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(120 - (menuWidth >> 1), selAreaY, menuWidth, 17);
        font.setPaletteIndex(0);
        if (confirming) {
            drawConfirmOptions();
        } else {
            font.drawText(graphics, getText(33), 120, 0x93, Graphics.HCENTER | Graphics.VCENTER);
            font.drawText(graphics, getText(36), 120, 0xb0, Graphics.HCENTER | Graphics.VCENTER);
        }
        // 0xd04 holds codes 1 and 2 and keys 2 and 8; with two rows, up and down both just flip
        // the choice.
        if ((newlyPressed & 0xd04) != 0) {
            confirmChoice ^= 1;
        }
        // 16416 is 0x4020: code 5 and key 5.
        if ((newlyPressed & 16416) != 0) {
            if (confirmChoice == 0) {
                //conf cancel
                stateTimer = 0;
                needsRedraw = true;
                confirming = false;
                state = returnState;
            } else if (confirming) {
                //quitting
                quit();
                midlet.exit();
            } else {
                confirmChoice = 0;
                confirming = true;
            }
        }
        if ((newlyPressed & 65536) != 0) {
            needsRedraw = true;
            state = returnState;
        }
    }

    /**
     * Menu shown in state 11. Over the game menu it has four rows (texts 33, 35, 34, 36);
     * elsewhere three (33, then 34 when over state 9 or 35 otherwise, then 36). Row 0 returns, the
     * row with 35 opens the info pages, the row with 34 goes to the main menu, and the row with 36
     * asks for confirmation, whose row 1 cancels and row 2 quits and exits.
     */
    void updateChoiceMenu() {
        int menuHeight = 68;
        int menuWidth = 130;
        if (returnState == 3) {
            // The extra row adds 15 px, 83 instead of 68, and the band is centered 10 px lower.
            menuHeight += 15;
        }
        if (returnState == 3) {
            if (needsRedraw) {
                drawMenu(true);
            }
            if (selectedOption < 3) {
                if (returnState == 3) {
                    graphics.setClip(0, 160 - (menuHeight >> 1) + 10, 240, menuHeight);
                } else {
                    graphics.setClip(0, 160 - (menuHeight >> 1), 240, menuHeight);
                }
                drawGradient();
            } else {
                graphics.setClip(0, 160 - (menuHeight >> 1), 240, 160 + (menuHeight >> 1) - 4 - 6);
                drawBackdrop();
            }
        } else if (returnState == 4) {
            // Over the title screen only the prompt area from y 271 is restored.
            graphics.setClip(0, 0x010f, 240, 38);
            drawBackdrop();
        } else if (returnState == 9) {
            if (needsRedraw) {
                graphics.setClip(0, 0, 240, 320);
                drawBackdrop();
                headerSprite.drawEntry(graphics, 0, 120, 41, 0, 0, 0);
                drawArrowCursor();
                needsRedraw = true;
            }
        }
        stateTimer = 1;
        if (returnState == 3) {
            if (confirming) {
                graphics.setClip(0, 160 - (menuHeight >> 1) + 10, 240, menuHeight - 20);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160 - (menuHeight >> 1) + 10, 240, menuHeight - 20);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(0, 160 - (menuHeight >> 1) + 10, 240, 160 - (menuHeight >> 1) + 10);
                graphics.drawLine(0, 160 + (menuHeight >> 1) - 10, 240, 160 + (menuHeight >> 1) - 10);
            } else {
                graphics.setClip(0, 160 - (menuHeight >> 1) + 10, 240, menuHeight - 4);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 160 - (menuHeight >> 1) + 10, 240, menuHeight - 4);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(0, 160 - (menuHeight >> 1) + 10, 240, 160 - (menuHeight >> 1) + 10);
                graphics.drawLine(0, 160 + (menuHeight >> 1) + 6, 240, 160 + (menuHeight >> 1) + 6);
            }
        } else {
            graphics.setClip(0, 160 - (menuHeight >> 1), 240, menuHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 160 - (menuHeight >> 1), 240, menuHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 160 - (menuHeight >> 1), 240, 160 - (menuHeight >> 1));
            graphics.drawLine(0, 160 + (menuHeight >> 1) - 1, 240, 160 + (menuHeight >> 1) - 1);
        }

        int selAreaY = 0;
        if (confirmChoice == 0) {
            // Rows sit at y 132, 151, 170 and 187.
            selAreaY = 0x84;
        } else if (confirmChoice == 1) {
            selAreaY = 0x97;
        } else if (confirmChoice == 2) {
            selAreaY = 0xaa;
        } else if (confirmChoice == 3) {
            selAreaY = 0xbb;
        }
        graphics.setColor(0xf3822b);
        graphics.fillRect(120 - (menuWidth >> 1), selAreaY, menuWidth, 17);
        graphics.setColor(0xffffff);
        graphics.drawRect(120 - (menuWidth >> 1), selAreaY, menuWidth, 17);
        font.setPaletteIndex(0);
        // While confirming, row 0 only shows text 20 and cannot be selected, so navigation starts
        // at 1.
        int initialChoice = 0;
        if (confirming) {
            drawConfirmOptions();
            initialChoice = 1;
        } else {
            font.drawText(graphics, getText(33), 120, 0x8b, Graphics.HCENTER | Graphics.VCENTER);
            if (returnState == 9) {
                font.drawText(graphics, getText(34), 120, 158, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                font.drawText(graphics, getText(35), 120, 158, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (returnState == 3) {
                font.drawText(graphics, getText(34), 120, 0xb1, Graphics.HCENTER | Graphics.VCENTER);
                font.drawText(graphics, getText(36), 120, 0xc2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                font.drawText(graphics, getText(36), 120, 0xb1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Down keys wrap from the last row back to initialChoice: after row 3 over the game menu
        // when not confirming, after row 2 in every other case.
        if ((newlyPressed & 0x900) != 0) {
            if (returnState == 3) {
                if (confirming) {
                    if (confirmChoice == 2) {
                        confirmChoice = initialChoice;
                    } else {
                        confirmChoice++;
                    }
                } else if (confirmChoice == 3) {
                    confirmChoice = initialChoice;
                } else {
                    confirmChoice++;
                }
            } else {
                if (confirmChoice == 2) {
                    confirmChoice = initialChoice;
                } else {
                    confirmChoice++;
                }
            }
        }
        if ((newlyPressed & 0x404) != 0) {
            if (returnState == 3) {
                if (confirming) {
                    if (confirmChoice == initialChoice) {
                        confirmChoice = 2;
                    } else {
                        confirmChoice--;
                    }
                } else if (confirmChoice == initialChoice) {
                    confirmChoice = 3;
                } else {
                    confirmChoice--;
                }
            } else {
                if (confirmChoice == initialChoice) {
                    confirmChoice = 2;
                } else {
                    confirmChoice--;
                }
            }
        }
        if ((newlyPressed & 16416) != 0) {
            // Row 0 outside confirmation returns to the screen underneath with nothing else
            // changed.
            if (confirmChoice == initialChoice && !confirming) {
                stateTimer = 0;
                confirmChoice = initialChoice;
                needsRedraw = true;
                state = returnState;
            } else if (confirmChoice == 1) {
                if (confirming) {
                    confirming = false;
                    stateTimer = 0;
                    needsRedraw = true;
                    confirmChoice = 0;
                    state = returnState;
                } else {
                    if (returnState == 9) {
                        stateTimer = 0;
                        confirmChoice = initialChoice;
                        needsRedraw = true;
                        state = 2;
                    } else {
                        stateTimer = 0;
                        confirmChoice = initialChoice;
                        needsRedraw = true;
                        state = 12;
                    }
                }
            } else if (confirmChoice == 2) {
                if (confirming) {
                    quit();
                    midlet.exit();
                } else if (returnState == 3) {
                    stateTimer = 0;
                    confirmChoice = initialChoice;
                    needsRedraw = true;
                    state = 2;
                } else {
                    confirming = true;
                    confirmChoice = 1;
                }
            } else if (confirmChoice == 3) {
                if (confirming) {
                    quit();
                    midlet.exit();
                } else {
                    confirming = true;
                    confirmChoice = 1;
                }
            }
        }
        // Code 6 always cancels confirmation and returns.
        if ((newlyPressed & 65536) != 0) {
            confirming = false;
            needsRedraw = true;
            state = returnState;
        }
    }

    /**
     * Confirmation texts on the three row positions shared with the choice menu: text 20 on row 0,
     * 31 on row 1 and 30 on row 2.
     */
    void drawConfirmOptions() {
        font.drawText(graphics, getText(20), 120, 0x8b, Graphics.HCENTER | Graphics.VCENTER);
        font.drawText(graphics, getText(31), 120, 158, Graphics.HCENTER | Graphics.VCENTER);
        font.drawText(graphics, getText(30), 120, 0xb1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Fills the current clip with 64 horizontal bands, blending from black toward 0x00399C over
     * the first 32 and back in 16.16 fixed point; the middle two bands reach 0x003797. Each band
     * is 5 px apart but drawn 6 px tall, so rounding leaves no gaps.
     */
    void drawGradient() {
        int shift = 16;
        int y = 0;
        int halfSteps = 32;
        int steps = halfSteps * 2;
        // (320 << 16) / 64 = 327680, exactly 5 px in 16.16.
        int stepWidth = (320 << shift) / steps;

        int red1 = 0x00 << shift;
        int green1 = 0x00 << shift;
        int blue1 = 0x00 << shift;
        int red2 = 0x00 << shift;
        int green2 = 0x39 << shift;
        int blue2 = 0x9C << shift;
        int redStep = (red2 - red1) / halfSteps;
        int greenStep = (green2 - green1) / halfSteps;
        int blueStep = (blue2 - blue1) / halfSteps;
        for (int i = 0; i < steps; i++) {
            // Mirrors the index after the midpoint, so bands i and 63 - i share a color.
            int ri = i > 31 ? (steps - i - 1) : i;
            graphics.setColor(0xff000000 | (red1 + redStep * ri) >> shift << 16
                    | (green1 + greenStep * ri) >> shift << 8
                    | (blue1 + blueStep * ri) >> shift << 0);
            graphics.fillRect(0, y >> shift, 0x000000f0,
                    ((y + stepWidth) >> shift) - (y >> shift) + 1);
            y += stepWidth;
        }
    }

    /**
     * Orange fill with a white ellipse overlapping the top edge; callers set a clip first when
     * only part of the screen should be restored.
     */
    void drawBackdrop() {
        graphics.setColor(0xf3822b);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillArc(-46, -62, 332, 147, 180, 360);
    }

    /**
     * Title screen in state 4: loads the font and text if missing, redraws the whole screen on
     * phase 0 of an 8-frame cycle, erases the prompt on phase 1 and redraws it on phase 5, so it
     * blinks. Code 6 erases the prompt and opens the dialog; key 5 or code 5 ends the loop with
     * exitChoice set from the selected mode.
     */
    private void updateTitleScreen() {
        if (font == null) {
            loadResource("/d1", true);
            loadMenuSprites();
            loadAudioAssets();
        }
        int promptWidth;
        int promptMargin = 3;

        font.measureText(getText(5));
        promptWidth = SpriteBank.textWidth;
        font.measureText(getText(17));
        if (promptWidth < SpriteBank.textWidth) {
            promptWidth = SpriteBank.textWidth;
        }
        if (needsRedraw) {
            stateTimer = 0;
            needsRedraw = false;
        }

        if (stateTimer == 0) {
            graphics.setClip(0, 0, 240, 320);
            drawBackdrop();
            drawArrowCursor();
            headerSprite.drawEntry(graphics, 0, 0x7d, 41, 0, 0, 0);
            font.setPaletteIndex(1);
            font.drawMultilineText(graphics, getText(47), 120, 220, Graphics.HCENTER | Graphics.VCENTER);
            if (selectedOption < 0) {
                selectedOption = 1;
            }
            // Text 48 carries a %s marker that is replaced by the selected mode's name, entry 55 +
            // 4 × modeLookup[selectedOption].
            int placeholder = getText(48).indexOf("%s");
            String title = getText(48).substring(0, placeholder);
            title = title + getText(55 + (modeLookup[selectedOption] * 4));
            title = title + getText(48).substring(placeholder + 2);
            font.drawMultilineText(graphics, title, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (stateTimer == 1) {
            // 0x010f is y 271; the clip covers the prompt box plus its 1 px white border.
            graphics.setClip((120 - (promptWidth >> 1) - promptMargin) - 1, 0x010f,
                    promptWidth + 2 * promptMargin + 2, 35);
            drawBackdrop();
        }
        if (stateTimer == 5) {
            graphics.setClip((120 - (promptWidth >> 1) - promptMargin) - 1, 0x010f,
                    promptWidth + 2 * promptMargin + 2, 35);
            graphics.setColor(0xdb0606);
            graphics.fillRect(120 - (promptWidth >> 1) - promptMargin, 0x0110,
                    promptWidth + 2 * promptMargin, 35 - 2);
            graphics.setColor(0xffffff);
            graphics.drawRect((120 - (promptWidth >> 1) - promptMargin) - 1, 271,
                    promptWidth + 2 * promptMargin + 1, 34);
            font.setPaletteIndex(0);
            font.drawText(graphics, getText(5), 120, 0x0112,
                    Graphics.TOP | Graphics.HCENTER);
            font.drawText(graphics, getText(17),
                    120, 0x0121, Graphics.TOP | Graphics.HCENTER);
        }

        stateTimer++;
        stateTimer &= 7;
        checkCheatCode();
        if ((newlyPressed & 0x10000) != 0) {
            graphics.setClip((120 - (promptWidth >> 1) - promptMargin) - 1, 0x010f,
                    promptWidth + 2 * promptMargin + 2, 35);
            drawBackdrop();
            state = 10;
        } else if ((newlyPressed & 0x14020) != 0) {
            exiting = true;
            exitChoice = modeLookup[selectedOption];
        }
    }

    /**
     * State 9 screen: text 1 and the mode name, with two buttons, text 8 at y 245 and text 9 at y
     * 274. focusIndex 1 highlights the upper one and leads to state 5; focusIndex 0 sets
     * exitChoice and ends the loop. Code 6 opens the choice menu.
     */
    void updateLoading() {
        if (font == null) {
            loadMenuSprites();
            loadAudioAssets();
        }
        if (needsRedraw) {
            stateTimer = 0;
            needsRedraw = false;
        }
        if (stateTimer == 0) {
            graphics.setClip(0, 0, 240, 320);
            drawGradient();
            drawArrowCursor();
            bgSprite.drawEntry(graphics, 0, 120, 25, 0, 0, 0);
            font.setPaletteIndex(1);
            font.drawMultilineText(graphics, getText(1) + "\n"
                    + getText(55 + (modeLookup[selectedOption] * 4)), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        // From the second frame on, only the buttons are redrawn over what the full redraw left.
        stateTimer = 1;
        if (focusIndex == 1) {
            graphics.setColor(0xf3822b);
            graphics.fillRect(55, 0xee, 130, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(55, 0xee, 130, 17);
        } else {
            graphics.setColor(0xf3822b);
            graphics.fillRect(55, 0x010a, 130, 17);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(55, 0x010a, 130, 17);
        }
        font.setPaletteIndex(0);
        font.drawText(graphics, getText(8), 120, 0xf5, Graphics.HCENTER | Graphics.VCENTER);
        font.drawText(graphics, getText(9), 120, 0x0112, Graphics.HCENTER | Graphics.VCENTER);
        checkCheatCode();
        if ((newlyPressed & 0x10000) != 0) {
            needsRedraw = true;
            state = 11;
        } else if ((newlyPressed & 16416) != 0) {
            needsRedraw = true;
            if (focusIndex == 1) {
                state = 5;
            } else {
                exiting = true;
                exitChoice = modeLookup[selectedOption];
            }
            // bgSprite is released as this screen is left by either button.
            bgSprite = null;
            System.gc();
        } else if ((newlyPressed & 0x1414) != 0 || (newlyPressed & 0x2940) != 0) {
            needsRedraw = true;
            focusIndex ^= 1;
        }

    }

    /**
     * Intro text screen, state 0: text 4 and two corner labels, texts 30 and 31. Code 7 or code 6
     * moves to loading; GloftGLMH.ready records whether it was code 6, and playMusic does nothing
     * unless it is set.
     */
    void updateIntroText() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        font.setPaletteIndex(0);
        font.drawText(graphics, getText(4), 120, 160, Graphics.TOP | Graphics.HCENTER);
        font.setPaletteIndex(0);
        // 0x013b is y 315, the bottom edge for both labels.
        font.drawText(graphics, getText(30), 5, 0x013b, Graphics.BOTTOM | Graphics.LEFT);
        font.drawText(graphics, getText(31), 235, 0x013b, Graphics.BOTTOM | Graphics.RIGHT);
        if ((newlyPressed & 0x8000) != 0 || (newlyPressed & 0x10000) != 0) {
            GloftGLMH.ready = (newlyPressed & 0x10000) != 0;
            unusedCounter = 0;
            elapsedMs = 0;
            state = 6;
            stateTimer = 0;
        }
    }

    /**
     * Info pages, state 12: six pages, or five when text 53 is blank so the last page drops out.
     * Right keys advance and left keys go back, both wrapping; code 7 goes back to page 0 and to
     * returnState. A page body is drawn once per change while the arrows bounce over a 6-frame
     * cycle.
     */
    void updateInfoPages() {
        int startIndex = 20;
        int infoCount = 6; //total info pages

        if (getText(53).trim().length() == 0) {
            infoCount--;
        }
        if (needsRedraw) {
            needsRedraw = false;
            graphics.setColor(0xf3822b);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            font.setPaletteIndex(1);
            font.drawText(graphics, getText(32), 235, 0x013b, Graphics.BOTTOM | Graphics.RIGHT);
            font.setPaletteIndex(1);
            String s;
            if (infoPage == 0) {
                // Page 0 appends the MIDlet-Version application property to text 21.
                s = getText(startIndex + 1)
                        + (infoPage == 0 ? ((MIDlet) GloftGLMH.instance).getAppProperty("MIDlet-Version") : "");
                font.drawMultilineText(graphics, s, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (infoPage == 1) {
                font.drawMultilineText(graphics,
                        getText(22) + "\n" + getText(49) + "\n" + "\n"
                        + getText(23) + "\n" + getText(50), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (infoPage == 2) {
                int modeIndex;
                String modeInfo;
                s = getText(24) + "\n"
                        + "\n" + getText(25) + "\n"
                        + getText(51);
                for (int i = 0; i < 0; i++) {
                    modeIndex = 55 + (modeLookup[i] << 2);
                    modeInfo = getText(modeIndex) + "\n"
                            + getText(modeIndex + 3);
                    s = s + "\n\n" + modeInfo;
                }
                font.drawMultilineText(graphics, s, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (infoPage < 4) {
                // Only page 3 reaches here: it lists slots 0, 1 and 2 as texts 59 and 62, 63 and
                // 66, then 55 and 58, each block's first and fourth text.
                int indexOffset = ((infoPage - 3) * 3 + 1);
                int altIndexOffset = ((infoPage - 3) * 3);
                s = getText(55 + (4 * modeLookup[indexOffset - 1])) + "\n"
                        + getText(55 + (4 * modeLookup[indexOffset - 1]) + 3);
                for (int i = 1; i < 3; i++) {
                    s = s + "\n\n" + getText(55 + (4 * modeLookup[altIndexOffset + i]));
                    s = s + "\n" + getText(55 + (4 * modeLookup[altIndexOffset + i]) + 3);
                }
                font.drawMultilineText(graphics, s, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (infoPage == 4) {
                font.drawMultilineText(graphics, getText(26) + "\n" + getText(52), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                font.drawMultilineText(graphics, getText(27) + "\n" + getText(53), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            }
            stateTimer = 0;
        }
        int arrowPos = 2;
        // stateTimer 0 to 5 gives x offsets 5, 4, 3, 2, 3, 4.
        arrowPos = 3 - stateTimer;
        if (arrowPos < 0) {
            arrowPos = -arrowPos;
        }
        arrowPos += 2;
        // 0x8e is y 142; the two 29 px columns holding the arrows are filled with the current
        // color before the arrows are drawn again.
        graphics.setClip(0, 0x8e, 29, 37);
        graphics.fillRect(0, 0x8e, 29, 37);
        graphics.setClip(0x000000d3, 0x8e, 29, 37);
        graphics.fillRect(0x000000d3, 0x8e, 29, 37);
        graphics.setClip(0, 0, 240, 320);
        arrowSprite.drawEntry(graphics, 0, arrowPos, 160, 0, 0, 0);
        arrowSprite.drawEntry(graphics, 1, 217 - arrowPos, 160, 0, 0, 0);
        stateTimer = ++stateTimer % 6;
        if ((newlyPressed & 0x2940) != 0) {
            infoPage += 1;
            // Example with five pages: from page 4, a right key gives (4 + 1) % 5 = 0.
            infoPage %= infoCount;
            needsRedraw = true;
        } else {
            if ((newlyPressed & 0x1414) != 0) {
                infoPage -= 1;
                if (infoPage < 0) {
                    infoPage = infoCount - 1;
                }
                needsRedraw = true;
            } else if ((newlyPressed & 0x8000) != 0) {
                infoPage = 0;
                needsRedraw = true;
                stateTimer = 0;
                state = returnState;
            }
        }
    }

    /**
     * Draws a 7-step bar 84 px wide at y 170 with texts 18 and 19 above and below it, repainting
     * the gradient first when needsRedraw is set. The fill is 82 × count / 7 px, so count 3 gives
     * 35 px; counts above 7 draw full.
     */
    void drawLoadingBar(int loadCounter) {
        int totalSteps = 7;
        int barLength = 84;
        if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            drawGradient();
            needsRedraw = false;
        }
        if (loadCounter > totalSteps) {
            loadCounter = totalSteps;
        }
        graphics.setColor(0x0052de);
        graphics.drawRect(120 - (barLength >> 1), 170, barLength, 2);
        graphics.setColor(0xffffff);
        graphics.drawLine(120 - (barLength >> 1) + 1, 171, (120 - (barLength >> 1) + 1) + ((barLength - 2) * loadCounter) / totalSteps, 171);
        if (font != null) {
            font.setPaletteIndex(0);
            font.drawMultilineText(graphics, getText(18), 120, 125, Graphics.HCENTER | Graphics.VCENTER);
            font.drawMultilineText(graphics, getText(19), 120, 0xcd, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * State 6: does one loading step per frame keyed on stateTimer while drawing a small progress
     * bar, then blinks prompt text 6 until key 5 or code 5 opens the main menu.
     */
    void updateLoadingProgress() {

        int btnMargin = 3;
        int barY = 270;
        // Until step 1 builds the logo, the screen is just filled with the current color.
        if (logoSprite == null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            if (needsRedraw) {
                needsRedraw = false;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 12);
                graphics.fillRect(0, 320 - 12, 240, 12);
                logoSprite.drawEntry(graphics, 0, 120, 80, 0, 0, 0);
                logoSprite.drawEntry(graphics, 1, 120, 160, 0, 0, 0);
                logoSprite.drawEntry(graphics, 2, 120, 160, 0, 0, 0);
                logoSprite.drawEntry(graphics, 3, 120, 240, 0, 0, 0);
            }
            if (font != null && stateTimer <= 10) {
                font.setPaletteIndex(0);
                font.drawText(graphics, getText(13), 120, 0x010e, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0x005cfe);
                graphics.fillRect(97, 0x0120, 46, 5);
                graphics.setColor(0xffffff);
                // Fill width is 46 × stateTimer / 11, so 20 px at step 5.
                graphics.fillRect(98, 0x0121, 46 * stateTimer / 11, 3);
            }
        }
        // Steps in frame order: 0 loads /d2, 1 builds the logo from entry 0, 2 the arrows and
        // option icons from entries 1 and 2, 3 the sound data from entry 3, 4 closes /d2, 5 loads
        // /d3, 6 builds the mode sprites from entries 0, 2 and 4, 7 closes /d3, 8 collects
        // garbage, 10 asks for a full redraw. Each read must fall between its file's load and
        // close.
        switch (stateTimer++) {
            case 10:
                needsRedraw = true;
                break;
            case 8:
                System.gc();
                break;
            case 7:
                closeResource();
                break;
            case 6:
                modeSprites = new SpriteBank[3];
                for (int i = 0; i < 3; i++) {
                    // Entry 2i goes to slot modeOrder[i], so slot 2 gets entry 0, slot 0 entry 2
                    // and slot 1 entry 4.
                    modeSprites[modeOrder[i]] = new SpriteBank();
                    modeSprites[modeOrder[i]].loadData(getResource(i << 1, false), 0);
                }
                break;
            case 5:
                loadResource("/d3", true);
                break;
            case 4:
                closeResource();
                break;
            case 3:
                int i = 0;
                for (; i < 1; ++i) {
                    sampleStreams[i] = new ByteArrayInputStream(getResource(3 + i, false));
                }
                try {
                    // Only the first 250 bytes of the sound entry are kept, read through the byte
                    // stream.
                    midiData = new byte[250];
                    sampleStreams[0].read(midiData);
                } catch (Exception e) {
                }
                break;
            case 2:
                arrowSprite = new SpriteBank();
                arrowSprite.loadData(getResource(1, false), 0);
                optionIcons = new SpriteBank();
                optionIcons.loadData(getResource(2, false), 0);
                break;
            case 1:
                logoSprite = new SpriteBank();
                logoSprite.loadData(getResource(0, false), 0);
                break;
            case 0:
                loadResource("/d2", true);
                break;
        }
        // Once past 11, stateTimer runs 12 to 20 and is set back to 11 at 20, a 9-frame cycle: at
        // 12 the prompt is erased by redrawing logo entry 3, at 16 it is drawn.
        if (stateTimer > 11) {
            font.measureText(getText(6));
            int textWidth = SpriteBank.textWidth;
            if (stateTimer % 10 == 2) {
                graphics.setClip((120 - (textWidth >> 1) - btnMargin) - 1, barY - 1, textWidth + 2 * btnMargin + 2, 20);
                logoSprite.drawEntry(graphics, 3, 120, 240, 0, 0, 0);
            }

            if (stateTimer % 10 == 6) {
                graphics.setClip((120 - (textWidth >> 1) - btnMargin) - 1, barY - 1, textWidth + 2 * btnMargin + 2, 20);
                graphics.setColor(0xdb0606);
                graphics.fillRect(120 - (textWidth >> 1) - btnMargin, barY, textWidth + 2 * btnMargin, 18);
                graphics.setColor(0xffffff);
                graphics.drawRect((120 - (textWidth >> 1) - btnMargin) - 1, barY - 1, textWidth + 2 * btnMargin + 1, 18 + 1);
                font.setPaletteIndex(0);
                font.drawText(graphics, getText(6), 120, barY + 3 - 1, Graphics.TOP | Graphics.HCENTER);
            }
            if (stateTimer >= 20) {
                stateTimer = 11;
            }
            if ((newlyPressed & 16416) != 0) {
                state = 2;
                needsRedraw = true;
            }
        }
    }

    /**
     * Only records the id; run() delivers it on its next unpaused pass, and a second request
     * before then overwrites the first.
     */
    void requestMusic(int musicId) {
        musicRequested = true;
        pendingMusicId = musicId;
    }

    /**
     * Moves the loading bar one step per frame; entered with stateTimer 1 from updateLoading, it
     * draws steps 1 to 5 and switches to state 8 once the counter passes 5.
     */
    void updatePlayPrompt() {
        drawLoadingBar(stateTimer++);
        if (stateTimer > 5) {
            state = 8;
        }
    }

    /**
     * State 8: keeps the bar at its last step and calls the MIDlet start method matching
     * selectedOption 0, 1 or 2; any other value ends the loop and passes
     * modeLookup[selectedOption] to openUpdateUrl.
     */
    void updateEndChoice() {
        drawLoadingBar(stateTimer);
        switch (selectedOption) {
            case 0:
                midlet.startScda();
                break;
            case 1:
                midlet.startStfo();
                break;
            case 2:
                midlet.startNbco();
                break;
            default:
                exiting = true;
                midlet.openUpdateUrl(modeLookup[selectedOption]);
                break;
        }
    }

    /**
     * Matches newlyPressed against cheatSequence one press at a time: a matching press advances,
     * any other press restarts. Once all five match, each frame paints the top 120 px black and
     * writes a URL application property in upper case, 30 characters per line; the next press
     * restarts matching and counts as a first match if it fits.
     */
    void checkCheatCode() {
        if (newlyPressed != 0 && cheatIndex >= cheatSequence.length) {
            cheatIndex = 0;
        }
        if (cheatIndex < cheatSequence.length) {
            if ((newlyPressed & cheatSequence[cheatIndex]) != 0) {
                cheatIndex++;
            } else if (newlyPressed != 0) {
                cheatIndex = 0;
            }
        }
        if (cheatIndex != cheatSequence.length) {
            return;
        }
        String pageText = "";
        // Mode pages read URL- plus that mode's carrierCodes entry; the extra page reads
        // URL-OPERATOR.
        if (selectedOption < 3) {
            pageText = "Full-Version-URL-"
                    + carrierCodes[modeLookup[selectedOption]] + ": "
                    + ((MIDlet) midlet).getAppProperty("URL-" + carrierCodes[modeLookup[selectedOption]]);
        } else {
            pageText = "OPERATOR-URL: "
                    + ((MIDlet) midlet).getAppProperty("URL-OPERATOR");
        }
        graphics.setClip(0, 0, 240, 120);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 120);
        int textY = 3, textX = 3;
        while (pageText.length() > 0) {
            // Example: a 65-character text prints as lines of 30, 30 and 5 characters at y 3, 18
            // and 33.
            int spaceAt = pageText.length() > 30 ? 30 : pageText.length();
            String line = pageText.substring(0, spaceAt);
            pageText = pageText.length() > 30 ? pageText.substring(30) : "";
            font.drawText(graphics, line.toUpperCase(), textX, textY, Graphics.TOP | Graphics.LEFT);
            textY += 15;
        }
    }

    /**
     * Stops, deallocates and closes the shared player, checking its state before each step, and
     * leaves player null even when a step throws.
     */
    public void stopMusic() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() != Player.CLOSED) {
                    player.deallocate();
                }
                if (player.getState() != Player.CLOSED) {
                    player.close();
                }
                Thread.yield();
            }
        } catch (Exception e) {
        }
        player = null;
    }

    /**
     * Plays midiData from the start on a new player, releasing any current one first. It does
     * nothing until GloftGLMH.ready is set and loading has stored midiData, and on any failure the
     * partly built player is released through stopMusic.
     */
    public void playMusic() {
        try {
            if (!GloftGLMH.ready) {
                return;
            }
            if (midiData == null) {
                return;
            }
            stopMusic();
            player = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
            player.realize();
            player.setMediaTime(0L);
            player.prefetch();
            player.start();
            try {
                // Blocks the calling thread for 100 ms after start.
                Thread.sleep(100);
            } catch (Exception e) {
            }
        } catch (Exception ex) {
            stopMusic();
        }

    }

}
