/*
 * Holds the game's shared state in static fields and drives scripted scenes, level setup, the
 * mission banner, the level status screen, the camera and map drawing. A scene is loaded by
 * loadDemoScene, which fills the action and dialog tables and resets the script clock; runScript
 * then advances those tables one tick per call. loadLevel places units and the player from a level
 * chunk and ends by calling resetRound. Each frame, updateCamera moves the camera and records or
 * replays its path along with four overlay frames, and drawMap copies the visible part of a
 * wrapping tile buffer to the screen.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so the helpers below read and change it directly without an
 * instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics graphics;
    public static boolean isRunning;
    public static long startTime;
    public static long frameCount;
    public static int tickCount;
    public static SpriteSheet[] sprites;
    public static final int[] itemValues = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
    static int mapCols;
    static int mapRows;
    static int cameraX;
    static int cameraY;
    static int shakeX;
    static int shakeY;
    static Unit[] units;
    static Actor marker;
    static Actor[] overlays;
    static Player player;
    static int rightSpeaker;
    static int leftSpeaker;
    static boolean campaignFinished;
    static boolean retryLevel;
    static int missionType;
    static boolean menuActive = false;
    public static int lifeCount = 4;
    static int[] modeOrder = {0, 1, 4, 5, 0};
    static boolean isLoading = false;
    static int menuIndex = 0;
    static int menuTop = 0;
    static final byte[] iconIds = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int loadStep = 0;
    public static int selectedIndex;
    public static int highlightIndex;
    static int objectiveText;
    static int objectiveSubText;
    /**
     * Holds one packed camera position per recorded step, up to 130 steps.
     */
    public static short[] replayCamera = new short[130];
    public static boolean replayRecording = false;
    public static int replayIndex = GameCanvas.replayStart;
    public static boolean replayPlaying;
    public static int replayPlayIndex;
    /**
     * Split into four blocks of 390 shorts, one per overlay; 390 is 130 steps times 3, though
     * updateCamera only uses the first short of each three.
     */
    public static short[] replayFrames = new short[1560];
    static String[] texts;
    public static int[] meters;
    public static int[] meterTargets;
    public static boolean hudDirty = false;
    public static int messageTimer = 0;
    public static boolean messageShown = false;
    public static int resetMode;
    public static boolean bonusActive = false;
    public static int pendingAction = -1;
    public static int pendingTarget = -1;
    static int[] levelFlags;
    public static boolean needsRedraw;
    public static int hudMode;
    public static int energy = 5;
    public static int cutsceneTimer;
    static boolean scriptLoaded;
    static boolean dialogActive;
    static boolean bannerActive;
    static int scriptTick;
    static int actionCount;
    static short[] actions;
    static boolean[] actionDone;
    static boolean scriptBranch;
    static short[] dialogs;
    static boolean[] dialogDone;
    static int dialogCount;
    static int bannerX;
    static int bannerY;
    static int level;
    static int introTick;
    static boolean levelFailed;
    static boolean levelComplete;
    static boolean hintDismissed = false;
    public static int resetRequest = -1;
    public static int resetTimer;
    public static int countdown = 80;
    public static boolean countdownActive = false;
    public static int softkeyMode;
    public static int pendingMenu = -1;
    public static boolean attackingRight;
    public static int shakeTime;
    static boolean levelReady;
    static int tileLeft;
    static int tileTop;
    static int tileRight;
    static int tileBottom;
    public static short viewTop = 19;
    public static short viewHeight = 185;
    /**
     * Tile rows needed to cover the view height, rounded up: (185 + 15) / 16 = 12. Static
     * initializers run in textual order, so this must stay below viewHeight or it would read zero.
     */
    static short viewRows = (short) ((GameCanvas.viewHeight + 16 - 1) / 16);
    public static boolean forceRedraw;
    /**
     * One row more than viewRows, (12 + 1) * 16 = 208, so a view that is partly scrolled between
     * rows still fits in the buffer.
     */
    static int bufferHeight = (GameCanvas.viewRows + 1) * 16;
    static boolean boldText;
    static int dialogLine;
    static int dialogNextLine;
    static int dialogChar;
    static int dialogScroll;
    static boolean dialogFinished;
    static int dialogIndex;
    public static String playerName;
    static byte[] saveData;

    /**
     * Advances the scripted scene by one tick.
     * Action records are 8 shorts: target, start tick, end tick, unit, animation,
     * start direction, end direction, branch (-1 for any).
     * Dialog records are 6 shorts, the first being the start tick and the last the branch.
     *
     * @return true when every scripted action has finished
     */
    private static boolean runScript() {
        // Any action that is not yet done clears this, so the method returns true only when every
        // action is done, or when actionCount is 0.
        boolean finished = true;
        // While a dialog is showing, the clock is paused and the result is false.
        if (!dialogActive) {
            // The tick is raised before any comparison, so the first tick tested after loading is
            // 1 and an action or dialog with start tick 0 never starts.
            scriptTick++;
            for (int i = 0; i < actionCount; i++) {
                if (!actionDone[i]) {
                    finished = false;
                    short unit = actions[i * 8 + 3];
                    // Start and end are tested with else-if, so an action whose start tick equals
                    // its end tick starts but never ends, and runScript then never returns true.
                    if (scriptTick == actions[i * 8 + 1]) {
                        // A branch of -1 matches either value of scriptBranch.
                        if (actions[i * 8 + 7] == -1 || actions[i * 8 + 7] == (scriptBranch ? 1 : 0)) {
                            units[unit].scriptTarget = actions[i * 8 + 0];
                            units[unit].scriptMode = 3;
                            units[unit].setAnimation(actions[i * 8 + 4], units[unit].animVariant);
                            units[unit].direction = actions[i * 8 + 5];
                        }
                    } else if (scriptTick == actions[i * 8 + 2]) {
                        actionDone[i] = true;
                        units[unit].scriptMode = 4;
                        units[unit].direction = actions[i * 8 + 6];
                    }
                }
            }
            for (int i = 0; i < dialogCount; i++) {
                if (!dialogDone[i]) {
                    // Only one dialog opens per call. If a later dialog shares the same start
                    // tick, the clock is already past it when the script resumes, so the dialog is
                    // retired unseen.
                    if (scriptTick == dialogs[i * 6 + 0]) {
                        if (dialogs[i * 6 + 5] == -1 || dialogs[i * 6 + 5] == (scriptBranch ? 1 : 0)) {
                            dialogDone[i] = true;
                            dialogActive = true;
                            dialogIndex = i;
                            // Resets the typing state so the new dialog starts from its first line
                            // and character.
                            dialogScroll = 0;
                            dialogChar = 0;
                            dialogNextLine = 0;
                            dialogLine = 0;
                            dialogFinished = false;
                            // Returns before the remaining dialogs are checked; the result
                            // reflects only the actions seen so far.
                            return finished;
                        }
                    } else if (scriptTick > dialogs[i * 6 + 0]) {
                        dialogDone[i] = true;
                    }
                }
            }
        } else {
            finished = false;
        }
        return finished;
    }

    /** Loads one of the randomly chosen scripted scenes. */
    private static void loadDemoScene() {
        // Reads from the same resource that loadLevel uses for its level chunks.
        byte[] data = loadChunk(openResource(texts[44]), 59 + Actor.randomRange(0, 3));
        int counter = 0;
        // Every read adds 2 first, so the first field comes from byte offset 4.
        int pos = 2;
        // Each of the eight units takes seven shorts. Positions are shifted left 8 into fixed
        // point, so 100 pixels becomes 25600.
        for (int i = 0; i < 8; i++) {
            units[i].setAnimation(readShort(data, pos += 2), units[i].animVariant);
            units[i].posX = readShort(data, pos += 2) << 8;
            units[i].posY = readShort(data, pos += 2) << 8;
            units[i].direction = readShort(data, pos += 2);
            units[i].homeX = readShort(data, pos += 2) << 8;
            units[i].homeY = readShort(data, pos += 2) << 8;
            units[i].posZ = readShort(data, pos += 2) << 8;
            units[i].teamMask = 1048576;
            units[i].scriptMode = 0;
        }
        player.setAnimation(readShort(data, pos += 2), player.animVariant);
        player.posX = readShort(data, pos += 2) << 8;
        player.posY = readShort(data, pos += 2) << 8;
        player.direction = readShort(data, pos += 2);
        player.homeX = readShort(data, pos += 2) << 8;
        player.homeY = readShort(data, pos += 2) << 8;
        player.posZ = readShort(data, pos += 2) << 8;
        player.groundY = readShort(data, pos += 2) << 8;
        player.animVariant = 1;
        player.setStatus(0);
        int possessed;
        // -1 means no unit is possessed; any other value is a unit index, given to both
        // selectedUnit and controlledUnit.
        if ((possessed = readShort(data, pos += 2)) != -1) {
            player.setStatus(1);
            player.selectedUnit = possessed;
            player.controlledUnit = possessed;
        } else {
            player.setStatus(512);
        }
        cameraX = readShort(data, pos += 2);
        cameraY = readShort(data, pos += 2);
        // The two counts size the tables, so the chunk must hold actionCount * 8 and then
        // dialogCount * 6 further shorts.
        actionCount = readShort(data, pos += 2);
        dialogCount = readShort(data, pos += 2);
        actions = new short[actionCount * 8];
        dialogs = new short[dialogCount * 6];
        actionDone = new boolean[actionCount];
        dialogDone = new boolean[dialogCount];
        for (int i = 0; i < actionCount * 8; i++) {
            actions[i] = (short) readShort(data, pos += 2);
        }
        for (int i = 0; i < dialogCount * 6; i++) {
            dialogs[i] = (short) readShort(data, pos += 2);
        }
        // Resets the clock so that runScript's first tick is 1.
        scriptLoaded = true;
        scriptTick = 0;
        scriptBranch = false;
        marker = new Actor(22, 6);
        // In the same 8-bit fixed point as unit positions, these are 320 and 65 pixels.
        marker.posX = 81920;
        marker.posY = 16640;
    }

    /** Draws the sliding banner that shows the mission objective and both speakers. */
    private static void drawLevelBanner() {
        // On the first call the text indices are chosen; a subtext of -1 means only one line is
        // drawn. Other mission types keep the previous objectiveText.
        if (introTick == 0) {
            bannerY = 100;
            bannerX = 176;
            objectiveSubText = -1;
            if (missionType == 32) {
                objectiveText = 76;
            } else if (missionType == 1) {
                objectiveText = 77;
            } else if (missionType == 4) {
                // For progress values 3 to 7 the subtext is 192 + value - 3, so 5 gives 194; from
                // 8 on it is 192 + value - 8, so 9 gives 193.
                if (saveData[20] < 3) {
                    objectiveText = 186;
                } else if (saveData[20] < 8) {
                    objectiveText = 188;
                    objectiveSubText = 192 + saveData[20] - 3;
                } else {
                    objectiveText = 189;
                    objectiveSubText = 192 + saveData[20] - 8;
                }
            }
        }
        // Trace: bannerX goes 176, 130, 84, 38, -8, -54, -100, -146 over ticks 1 to 7. bannerY
        // then drops 84, 68, 52, and at 52 the banner opens and introTick jumps to 20.
        introTick++;
        boolean opened = false;
        if (introTick < 20) {
            if (bannerX > -138) {
                bannerX -= 46;
            } else {
                bannerY -= 16;
                if (bannerY < 60) {
                    opened = true;
                    introTick = 20;
                }
            }
        } else if (introTick < 22) {
            opened = true;
            bannerY += 16;
            if (bannerY > 60) {
                bannerY = 60;
            }
        } else {
            opened = true;
        }
        if (introTick > 42) {
            bannerActive = false;
        }
        // The box height (102 - bannerY) * 2 keeps it centred on y 102; for example, 4 pixels at
        // bannerY 100 and 84 at 60.
        int boxX = 0;
        // The 6-pixel leading strip is drawn only while bannerX is above -6 and is clipped at the
        // screen's left edge. After that the main box starts at x 0.
        if (bannerX > -6) {
            boxX = bannerX + 6;
            int edgeX = bannerX;
            int edgeWidth = 6;
            if (edgeX < 0) {
                edgeWidth = edgeX + 6;
                edgeX = 0;
            }
            drawBox(16777215, -1, edgeX, bannerY, edgeWidth, (102 - bannerY) << 1);
        }
        drawBox(16502133, -1, boxX, bannerY, 176, (102 - bannerY) << 1);
        // Text and portraits appear only after the slide has finished.
        if (opened) {
            drawText(texts[174], 88, 79, 16);
            drawBox(6048337, -1, 18, 110, 140, 15);
            drawText(texts[objectiveText], 88, 114, 8208);
            if (objectiveSubText != -1) {
                drawBox(6048337, -1, 18, 125, 140, 15);
                drawText(texts[objectiveSubText], 88, 129, 8208);
            }
            // Speaker 0 is the player, shown with playerName and the portrait frame from
            // saveData[74]. Speaker n uses text 232 + n - 1 and frame n - 1.
            drawText(leftSpeaker == 0 ? playerName : texts[232 + leftSpeaker - 1], 38, 80, 8208);
            drawText(rightSpeaker == 0 ? playerName : texts[232 + rightSpeaker - 1], 138, 102, 8208);
            // Frames are filled before the portraits so the sprites are drawn over them.
            drawBox(0, -1, 32, 66, 13, 10);
            drawBox(0, -1, 134, 88, 13, 10);
            sprites[24].drawFrame(graphics, leftSpeaker == 0 ? (int) saveData[74] : leftSpeaker - 1, 30, 64, 0, 0, -1);
            sprites[24].drawFrame(graphics, rightSpeaker == 0 ? (int) saveData[74] : rightSpeaker - 1, 132, 86, 0, 0, -1);
        }
    }

    /** Places the units and the player for the current level and resets the level state. */
    private static void loadLevel() {
        // Level chunks follow one another from 62, so level must stay within the chunks present.
        byte[] data = loadChunk(openResource(texts[44]), 62 + level);
        int counter = 0;
        // The first short, minus 2, gives the number of placed-unit entries.
        int entries = readShort(data, 0) - 2;
        int pos = 2;
        // Every unit is first parked at -1000 pixels with status -1, so units missing from the
        // chunk stay off the map. Indices 0 to 3 and 4 to 7 get different masks.
        for (int i = 0; i < 8; i++) {
            units[i].posX = -256000;
            units[i].setStatus(-1);
            units[i].controlled = false;
            units[i].teamMask = i < 4 ? 4 : 262144;
        }
        // Each entry is four shorts: unit index (0 to 7), x, y and animation.
        for (int i = 0; i < entries; i++) {
            int index = readShort(data, pos += 2);
            units[index].posX = readShort(data, pos += 2) << 8;
            units[index].posY = readShort(data, pos += 2) << 8;
            units[index].setAnimation(readShort(data, pos += 2), units[index].animVariant);
            units[index].setStatus(0);
        }
        if (level != 10) {
            units[0].teamMask = 2;
        }
        meters[1] = 0;
        meters[0] = 0;
        meterTargets[1] = 0;
        meterTargets[0] = 0;
        hudDirty = true;
        if (level == 9) {
            meters[0] = 40;
        }
        units[3].teamMask = 1;
        units[7].teamMask = 65536;
        player.setAnimation(readShort(data, pos += 2), player.animVariant);
        player.posX = readShort(data, pos += 2) << 8;
        player.posY = readShort(data, pos += 2) << 8;
        player.setStatus(0);
        int possessed;
        if ((possessed = readShort(data, pos += 2)) != -1) {
            player.setStatus(1);
            player.selectedUnit = possessed;
            player.controlledUnit = possessed;
            units[possessed].controlled = true;
            attackingRight = units[possessed].facingRight;
            // Masks in the low 16 bits move up and the rest move down, so 4 and 262144 trade
            // places and 1 becomes 65536. A mask of 0 stays 0.
            if (possessed >= 4) {
                // the player starts in the second team: swap the team masks
                for (int i = 0; i < 8; i++) {
                    if ((units[i].teamMask & 0xffff) != 0) {
                        units[i].teamMask = units[i].teamMask << 16;
                    } else {
                        units[i].teamMask = units[i].teamMask >> 16;
                    }
                }
            }
        } else {
            player.setStatus(8);
            player.selectedUnit = -1;
            player.controlledUnit = -1;
        }
        cameraX = readShort(data, pos += 2);
        cameraY = readShort(data, pos += 2);
        // A fresh zeroed table of 45 flags is used for every level.
        levelFlags = null;
        levelFlags = new int[45];
        levelReady = true;
        introTick = 0;
        levelFailed = false;
        bannerActive = false;
        hudMode = 4;
        energy = 100;
        levelComplete = false;
        Unit.alarmOn = false;
        Unit.alarmTriggered = false;
        selectedIndex = -1;
        Unit.statRescues = 0;
        Unit.statPickups = 0;
        Unit.statHits = 0;
        Unit.statShots = 0;
        Unit.statLosses = 0;
        Unit.statKills = 0;
        setCursor(0, 0);
        // Indexed by level, so level must be within Unit.timeLimits.
        Unit.timeLimit = Unit.timeLimits[level];
        if (level < 9) {
            hintDismissed = false;
        }
        refreshStatus();
        // resetRound only acts when resetRequest is 0 or 1. With its default of -1 this call
        // leaves the meters as set above.
        resetRound();
    }

    /** Draws the level title and counter, or the closing dialog once the level is complete. */
    private static void drawLevelStatus() {
        // introTick counts frames while the closing dialog shows. At 20, an unfinished dialog
        // moves to its next line and the count restarts. A finished one goes on to a message on
        // tick 21 and to the outcome on tick 22.
        if (levelComplete) {
            softkeyMode = 2;
            drawBox(0, -1, 0, 0, 176, 40);
            drawBox(0, -1, 0, 164, 176, 40);
            if (showDialog(introTick < 20)) {
                boldText = true;
                drawText(texts[217], 55, 170, 1946165504);
                boldText = false;
                introTick++;
                if (introTick == 20 && !dialogFinished) {
                    dialogLine = dialogNextLine;
                    introTick = 0;
                    return;
                }
                if (introTick >= 21) {
                    drawBox(0, -1, 0, 92, 176, 32);
                    drawText(texts[136], 88, 102, 17);
                    if (introTick == 22) {
                        introTick = 0;
                        softkeyMode = 0;
                        // The campaign end saves progress with level -1, frees the level and
                        // changes state. If neither flag is set, only the counters are cleared.
                        if (campaignFinished) {
                            level = -1;
                            saveData[20] = 1;
                            saveProgress();
                            releaseLevel();
                            changeState(71, 0);
                            return;
                        }
                        if (retryLevel) {
                            resetLevel();
                            startLevel(true);
                        }
                    }
                }
            }
            return;
        }
        boolean blink = false;
        // The title index counts up from 218. Level 10 uses 230. Level 9 uses 227, 228 once the
        // meter reaches 50, and 229, drawn 3 pixels lower, once the bonus is collected.
        int titleText = 218 + level;
        int titleOffset = 0;
        meters[1] = 0;
        if (level < 9) {
            meters[0] = 0;
        } else if (level == 10) {
            meters[0] = 0;
            meters[1] = 100;
            titleText += 2;
            introTick++;
        } else if (level == 9) {
            if (!Unit.bonusCollected) {
                // introTick % 10 < 5 gives 5 frames on and 5 off while the meter is below 50.
                if (meters[0] < 50 && introTick % 10 < 5) {
                    blink = true;
                } else if (meters[0] >= 50) {
                    titleText++;
                }
            } else {
                titleText += 2;
                titleOffset = 3;
            }
            introTick++;
        }
        drawText(texts[titleText], 88, 33 + titleOffset, -1509940976);
        if (blink) {
            drawBox(-1, 16777215, 18, 13, 51, 4);
        }
        // Level 0 shows "1/11".
        drawText(level + 1 + "/" + 11, 88, 179, 8208);
        checkHintDismissed();
        // The softkeys show every frame until the hint is dismissed, then flash on 3 of every 6
        // frames.
        if (frameCount % 6L < 3L || !hintDismissed) {
            drawSoftkeys(true, -1, 69);
        }
    }

    /** Hides the first level's hint once any game key has been pressed. */
    private static void checkHintDismissed() {
        // Only level 0 can dismiss the hint; any of the eight key masks tested counts.
        if (!hintDismissed && level == 0 && (wasKeyPressed(4100) || wasKeyPressed(16392) || wasKeyPressed(1025) || wasKeyPressed(65538) || wasKeyPressed(512) || wasKeyPressed(2048) || wasKeyPressed(32768) || wasKeyPressed(131072))) {
            hintDismissed = true;
        }
    }

    /**
     * Clears round state only when a reset has been requested with 0 or 1. It sets resetRequest
     * back to -1, so calling it again does nothing until there is a new request.
     */
    public static void resetRound() {
        if (resetRequest == 0 || resetRequest == 1) {
            if (resetMode == 0) {
                meters[0] = 0;
            } else if (resetMode == 1) {
                // Takes 50 off, floored at 0: 70 gives 20 and 30 gives 0. Any resetMode other than
                // 0 or 1 clears meters[1] instead.
                meters[0] = meters[0] - 50 < 0 ? 0 : meters[0] - 50;
            } else {
                meters[1] = 0;
            }
            resetRequest = -1;
            resetTimer = 0;
            hudDirty = true;
            countdown = 80;
            pendingMenu = -1;
            countdownActive = false;
            messageTimer = 0;
            messageShown = false;
            softkeyMode = 0;
            Unit.hitCount = 0;
            needsRedraw = true;
            refreshStatus();
            bonusActive = false;
            pendingAction = -1;
            Unit.bonusTimer = 0;
            Unit.bonusCollected = false;
            Unit.bonusItem = -1;
            Unit.bonusOwner = -1;
            pendingTarget = -1;
        }
    }

    /** Alternates the screen offset while a shake is running. */
    private static void updateShake() {
        // The post-decrement gives shakeTime frames of shaking; 3 gives three, then the offsets
        // are cleared on the fourth call. The counter keeps falling below zero after that.
        if (shakeTime-- > 0) {
            // Offsets swap sign every frame, 0 then -2, 2, -2, and the HUD is marked dirty each
            // time.
            shakeX = shakeX >= 0 ? -2 : 2;
            shakeY = shakeY >= 0 ? -2 : 2;
            hudDirty = true;
            return;
        }
        shakeY = 0;
        shakeX = 0;
    }

    /** Moves the camera toward its target, recording or replaying its path when a replay is active. */
    private static void updateCamera() {
        if (!replayPlaying) {
            boolean lookAhead = false;
            // Positions are 8-bit fixed point; the shift gives pixels.
            int targetX = player.posX >> 8;
            int targetY = player.posY >> 8;
            int speedX = player.speed >> 8;
            int speedY = 0;
            if (player.isPossessing()) {
                targetX = units[player.controlledUnit].posX >> 8;
                targetY = units[player.controlledUnit].posY >> 8;
                speedX = units[player.controlledUnit].velX >> 8;
                speedY = units[player.controlledUnit].velY >> 8;
                // Units 3 and 7 never set lookAhead and use a fixed speed of 10 instead of their
                // velocity.
                if (player.controlledUnit != 3 && player.controlledUnit != 7) {
                    if (attackingRight && targetX < 306) {
                        lookAhead = true;
                    }
                } else {
                    speedX = 10;
                }
            }
            // After 15 ticks the target switches to Player.focusUnit, or to (306, 181) if that is
            // not 0 to 7. On tick 15 the camera jumps to put the target at (88, 102), the middle
            // of the 176 by 204 screen.
            if (cutsceneTimer >= 0) {
                cutsceneTimer++;
                if (cutsceneTimer >= 15) {
                    if (Player.focusUnit >= 0 && Player.focusUnit <= 7) {
                        targetX = units[Player.focusUnit].posX >> 8;
                        targetY = units[Player.focusUnit].posY >> 8;
                        speedX = units[Player.focusUnit].velX >> 8;
                        speedY = units[Player.focusUnit].velY >> 8;
                    } else {
                        targetX = 306;
                        targetY = 181;
                        speedX = 2;
                    }
                    if (cutsceneTimer == 15) {
                        cameraX = targetX - 88;
                        cameraY = targetY - 102;
                    }
                }
                lookAhead = true;
            }
            // The camera moves |speedX| + 2 per frame, or 4 when speedX is 0; a speed of -3 moves
            // it 5 pixels.
            int step = speedX < 0 ? -speedX : speedX == 0 ? 2 : speedX;
            // The offset is 40 when facing right with look-ahead, 0 when facing right without it,
            // and 71 otherwise. The target stays 30 to 35 + offset pixels right of cameraX; for
            // targetX 200 and offset 0, cameraX settles between 165 and 170.
            int offset = attackingRight ? lookAhead ? 40 : 0 : 71;
            if (cameraX > targetX - 30 - offset) {
                if (cameraX - (targetX - 30 - offset) > step + 2) {
                    cameraX = cameraX - step - 2;
                } else {
                    cameraX = targetX - 30 - offset;
                }
            } else if (cameraX < targetX - 35 - offset) {
                if (targetX - 35 - offset - cameraX > step + 2) {
                    cameraX = cameraX + step + 2;
                } else {
                    cameraX = targetX - 35 - offset;
                }
            }
            // With no vertical speed the camera snaps so the target sits 120 to 149 pixels below
            // its top. Otherwise it drifts by speedY only while the target is outside that band in
            // the direction of travel.
            if (speedY == 0) {
                if (cameraY > targetY - 120) {
                    cameraY = targetY - 120;
                } else if (cameraY < targetY - 149) {
                    cameraY = targetY - 149;
                }
            } else if (cameraY > targetY - 149 && speedY < 0 || cameraY < targetY - 120 && speedY > 0) {
                cameraY += speedY;
            }
            // Clamped to the map; 204 - 19 is the view height of 185, so a 20-row map allows
            // cameraY up to 135.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > mapCols * 16 - 176) {
                cameraX = mapCols * 16 - 176;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > mapRows * 16 - 204 + 19) {
                cameraY = mapRows * 16 - 204 + 19;
            }
            if (replayRecording) {
                // camera packed as x/2 in the low 9 bits and y/2 above them
                replayCamera[replayIndex] = (short) (cameraX >> 1);
                replayCamera[replayIndex] |= cameraY >> 1 << 9;
                // Each overlay packs its frame index in the low byte and its animation index in
                // the high byte.
                replayFrames[0 + replayIndex * 3 + 0] = (short) (overlays[0].frameIndex | overlays[0].animIndex << 8);
                replayFrames[390 + replayIndex * 3 + 0] = (short) (overlays[1].frameIndex | overlays[1].animIndex << 8);
                replayFrames[780 + replayIndex * 3 + 0] = (short) (overlays[2].frameIndex | overlays[2].animIndex << 8);
                replayFrames[1170 + replayIndex * 3 + 0] = (short) (overlays[3].frameIndex | overlays[3].animIndex << 8);
                // While recording, nothing after the packing runs.
                return;
            }
        } else {
            // The low bit of x is lost in packing, so a recorded 101 plays back as 100.
            cameraX = (replayCamera[replayPlayIndex] & 0x1ff) << 1;
            cameraY = replayCamera[replayPlayIndex] << 1 >> 9;
            overlays[0].frameIndex = replayFrames[0 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[1].frameIndex = replayFrames[390 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[2].frameIndex = replayFrames[780 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[3].frameIndex = replayFrames[1170 + replayPlayIndex * 3 + 0] & 0xff;
            overlays[0].animIndex = replayFrames[0 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
            overlays[1].animIndex = replayFrames[390 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
            overlays[2].animIndex = replayFrames[780 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
            overlays[3].animIndex = replayFrames[1170 + replayPlayIndex * 3 + 0] >> 8 & 0xff;
        }
    }

    /**
     * Draws the map at the given pixel position. Tiles are kept in a wrapping
     * 192 x bufferHeight buffer; only newly visible columns and rows are rendered.
     */
    private static void drawMap(int x, int y) {
        int startCol;
        // 176 / 16 is 11, and the end column is inclusive, so 12 columns cover a view that sits
        // between tile edges.
        int endCol = (startCol = x >> 4) + 11;
        int startRow;
        int endRow = (startRow = y >> 4) + viewRows;
        // The whole buffer is redrawn when forced, or when the view moved more than 12 columns or
        // more than 185 / 16 + 1 = 12 rows since the last draw. After this, the two checks below
        // find nothing to do.
        if (forceRedraw || (tileLeft > startCol ? tileLeft - startCol : startCol - tileLeft) > 12 || (tileTop > startRow ? tileTop - startRow : startRow - tileTop) > viewHeight / 16 + 1) {
            forceRedraw = false;
            tileLeft = startCol;
            tileTop = startRow;
            tileRight = endCol;
            tileBottom = endRow;
            renderTiles(startCol, startRow, endCol, endRow);
        }
        if (tileLeft != startCol) {
            int fromCol;
            int toCol;
            // Only newly exposed columns are drawn. With tileLeft 5, tileRight 16 and startCol 7,
            // columns 17 and 18 are rendered.
            if (tileLeft < startCol) {
                fromCol = tileRight + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = tileLeft - 1;
            }
            renderTiles(fromCol, startRow, toCol, endRow);
            tileLeft = startCol;
            tileRight = endCol;
        }
        if (tileTop != startRow) {
            int fromRow;
            int toRow;
            // Rows work like columns and are drawn across the new column range.
            if (tileTop < startRow) {
                fromRow = tileBottom + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = tileTop - 1;
            }
            renderTiles(startCol, fromRow, endCol, toRow);
            tileTop = startRow;
            tileBottom = endRow;
        }
        // The buffer is 192 pixels wide and bufferHeight tall, so source positions wrap. wrapX is
        // where the view's right edge lands; wrapX <= srcX means the view crosses the buffer's
        // edge.
        int srcX = x % 192;
        int srcY = y % bufferHeight;
        int wrapX = (x + 176) % 192;
        int wrapY = (y + viewHeight) % bufferHeight;
        // For x 100, srcX is 100 and wrapX is 84. That case copies 92 pixels from buffer x 100 and
        // then 84 pixels from buffer x 0 to screen x 92.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                copyBuffer(srcX, srcY, 176, viewHeight, 0, viewTop);
                return;
            }
            copyBuffer(srcX, srcY, 176, viewHeight - wrapY, 0, viewTop);
            copyBuffer(srcX, 0, 176, wrapY, 0, viewTop + viewHeight - wrapY);
            return;
        }
        if (wrapY > srcY) {
            copyBuffer(srcX, srcY, 176 - wrapX, viewHeight, 0, viewTop);
            copyBuffer(0, srcY, wrapX, viewHeight, 176 - wrapX, viewTop);
            return;
        }
        // When the view wraps both ways, the four buffer corners are copied as separate pieces.
        copyBuffer(srcX, srcY, 176 - wrapX, viewHeight - wrapY, 0, viewTop);
        copyBuffer(srcX, 0, 176 - wrapX, wrapY, 0, viewTop + viewHeight - wrapY);
        copyBuffer(0, srcY, wrapX, viewHeight - wrapY, 176 - wrapX, viewTop);
        copyBuffer(0, 0, wrapX, wrapY, 176 - wrapX, viewTop + viewHeight - wrapY);
    }
}
