/*
 * Runs the per-frame behaviour of each of the eight players, picking a handler from the role value
 * in state and then from the sub-state in mode. The handlers cover player input, keeper play,
 * marking, dribbling, passing, shooting, tackling, receiving, the end-of-round finishing moves and
 * the gauge duel. They work on the shared GameCanvas2 objects: enemies holds all eight units and
 * player is the ball. Static fields are shared by every unit: canRecruit lets only one unit claim
 * a released ball, wantsAttack and wantsPass hold a buffered key press until the current move
 * ends, finishMove and partnerIndex tie the finishing move to its helpers, and the effect fields
 * describe the tackle effect that paint draws. updateState runs each frame before paint; paint
 * stores the frame in tileBuffer while input is locked, and updateState plays those frames back
 * while GameCanvas2.busy is set.
 */
package STFO;

import javax.microedition.lcdui.Graphics;

/**
 * Unit -- a computer- or player-controlled team member.
 * Players 0-3 form one team and 4-7 the other; indices 3 and 7 are the keepers.
 */
public class Unit extends Sprite {

    // Tuning tables; most are indexed by GameCanvas2.characterIndex.
    public static final int[] sightRanges = { 256, 256, 512 };
    public static final int[] speeds = { 7, 9, 11 };
    /**
     * Success percent for a standing tackle that touches the ball. beginPounce indexes it with a
     * skill value that is reversed for the player's team (2 - characterIndex), so the player's
     * tacklers get a lower chance as characterIndex rises.
     */
    public static final int[] fleeDistances = { 45, 50, 60 };
    /**
     * Success percent for a standing tackle that only touches the marked opponent's body. It is
     * indexed the same reversed way as fleeDistances.
     */
    public static final int[] attackDistances = { 45, 50, 60 };
    /**
     * Extra energy allowed above baseHealth: addHealth caps health at baseHealth plus this entry.
     */
    public static final int[] bonusLimits = { 20, 30, 40 };
    /**
     * Added to health before the roll that decides whether a marker commits to a tackle in
     * updateHunt.
     */
    public static final int[] scoreOffsets = { 0, 20, 40 };
    /**
     * Percent chance that a marker in tackle range really tackles; on a failed roll its cooldown
     * is pushed past the limit.
     */
    public static final int[] attackChances = { 30, 60, 100 };
    /**
     * Number of frames a computer player pauses in mode 7 before it decides again.
     */
    public static final int[] patrolCounts = { 3, 2, 1 };
    // Animation pools picked at random, not indexed by difficulty.
    public static final int[] idleFrames = { 71, 62, 56, 41 };
    public static final int[] walkFrames = { 73, 59, 43, 47 };
    public static final int[] runFrames = { 67, 69, 49, 51 };
    /**
     * Base value in calcOffset; energy below it lowers the shot, pass and dribble thresholds of a
     * computer ball carrier.
     */
    public static final int[] waitTimes = { 150, 120, 100 };
    /**
     * Percent chance that a computer player chasing a loose ball near the goal it attacks is
     * allowed to take higher balls (tryVolley).
     */
    public static final int[] hideChances = { 30, 60, 90 };
    /**
     * The tryVolley chance used in the computer's own half of the field.
     */
    public static final int[] ambushChances = { 10, 20, 30 };
    /**
     * Percent chance that a computer receiver close to the goal it attacks volleys the incoming
     * pass.
     */
    public static final int[] sneakChances = { 30, 60, 80 };
    /**
     * The volley chance for a computer receiver in midfield.
     */
    public static final int[] pounceChances = { 10, 20, 30 };
    /**
     * Percent chance, checked on the first frame and at timer 5, that a computer receiver passes
     * the ball straight on.
     */
    public static final int[] escapeChances = { 10, 20, 30 };
    /**
     * Dodge chance against a sliding tackle when the tackled player is on the player's team.
     */
    public static final int[] pursuitChances = { 70, 50, 30 };
    /**
     * Dodge chance against a sliding tackle when the tackled player is on the computer team.
     */
    public static final int[] catchChances = { 50, 80, 100 };
    public static final int[] altBigRewardChance = { 5, 15, 30 };
    public static final int[] bigRewardChance = { 15, 30, 50 };
    public static final int[] altRewardChance = { 15, 30, 50 };
    public static final int[] rewardChance = { 30, 50, 80 };
    /**
     * The keeper in mode 6 throws the ball (animation 156) after the wait once the pass key has
     * been held for more frames than this.
     */
    public static final int[] jumpSteps = { 4, 5, 6 };
    /**
     * The keeper in mode 6 throws at once when the pass key has been held longer than this.
     */
    public static final int[] stepDelays = { 10, 12, 14 };
    /**
     * Frames a marker waits between tackle attempts. Tackles are allowed while cooldown is below
     * this value.
     */
    public static final int[] tackleCooldowns = { 40, 20, 10 };
    /**
     * Added to the tackle cooldown when a unit is knocked down. For example, at characterIndex 0
     * the knocked-down unit waits 40 + 30 = 70 frames.
     */
    public static final int[] rangeBonuses = { 30, 15, 0 };
    /**
     * After this many too-close frames, followTarget uses the tighter 40..50 spacing.
     */
    public static final int[] searchLimits = { 6, 3, 1 };
    /** Gauge costs per GameCanvas2.bonusC: {gain for the other side, loss for player 0}. */
    public static final int[][] stageRewards = {
            {20, 10}, {20, 15}, {20, 15}, {20, 15}, {25, 20}, {25, 25}, {30, 30}
    };
    public static final int[][][] patterns = {
            {{9, 8}, {9, 9}, {8, 8}, {8, 9}},
            {{8, 8, 9}, {8, 9, 8}, {8, 9, 9}, {9, 8, 9}, {9, 9, 8}},
            {{8, 8, 8, 9}, {8, 8, 9, 8}, {9, 8, 9, 8}, {8, 9, 9, 8}, {8, 9, 8, 9}}
    };
    public static final int[][][] bonusPatterns = {
            {{8}, {9}},
            {{9, 8}, {9, 9}, {8, 8}, {8, 9}},
            {{9, 8, 9}, {8, 9, 8}, {8, 8, 9}, {9, 8, 8}}
    };
    public static final int[][][] patternsA = {
            {{8}}, {{0, 8}, {1, 8}, {2, 8}, {3, 8}, {9, 8}},
            {{0, 9, 8}, {1, 2, 8}, {8, 9, 8}, {2, 3, 8}, {3, 9, 8}},
            {{0, 2, 9, 8}, {1, 8, 3, 8}, {8, 8, 9, 8}, {2, 3, 1, 8}, {3, 9, 3, 8}},
            {{0, 2, 1, 3, 8}, {0, 9, 2, 2, 8}, {8, 9, 8, 9, 8}, {1, 3, 1, 2, 8}, {0, 9, 2, 8, 8}, {1, 2, 3, 8, 8}},
            {{0, 1, 2, 3, 9, 8, 9}, {2, 1, 2, 1, 8, 8, 9}, {8, 9, 8, 8, 9, 8, 9}, {3, 8, 9, 0, 1, 8, 9},
                    {1, 9, 2, 9, 8, 8, 9}},
            {{0, 9, 1, 2, 3, 8, 8, 8, 9}, {1, 2, 1, 8, 2, 9, 8, 8, 9}, {8, 9, 8, 8, 9, 8, 1, 9, 8},
                    {2, 8, 2, 8, 9, 1, 3, 8, 9}, {1, 8, 9, 1, 8, 9, 8, 1, 8}}
    };
    public static final int[][][] patternsB = {
            {{8}}, {{4, 8}, {5, 8}, {6, 8}, {7, 8}, {9, 8}},
            {{4, 9, 8}, {5, 6, 8}, {8, 9, 8}, {8, 7, 8}, {7, 9, 8}},
            {{4, 6, 9, 8}, {5, 8, 7, 8}, {8, 8, 9, 8}, {6, 7, 5, 8}, {7, 9, 7, 8}},
            {{4, 6, 5, 7, 8}, {4, 9, 6, 6, 8}, {8, 9, 8, 9, 8}, {5, 7, 5, 6, 8}, {4, 9, 6, 8, 8}, {5, 6, 9, 8, 8}},
            {{4, 5, 6, 7, 9, 8, 9}, {6, 5, 6, 5, 8, 8, 9}, {8, 9, 8, 8, 9, 8, 9}, {7, 8, 9, 4, 5, 8, 9},
                    {5, 9, 6, 9, 8, 8, 9}},
            {{4, 9, 5, 6, 7, 8, 8, 9, 8}, {5, 6, 8, 5, 6, 9, 8, 8, 9}, {8, 9, 8, 8, 9, 8, 5, 9, 8},
                    {6, 8, 6, 8, 5, 8, 7, 8, 9}, {5, 8, 9, 5, 9, 8, 5, 8, 9}}
    };

    static {
        int[] steps = { 4, 5, 6 };
    }

    /**
     * Role value. updateState compares it with exact values: 2 or 131072 mean the player controls
     * this unit, 65536 or 1 a keeper, 8 or 524288 the duel, and 1048576 the retreat. Any other
     * value with low 16 bits set selects updateStalk, and the rest selects updateHunt. Several
     * move handlers quit when a bit in 0x7fff0000 is set.
     */
    public int state;
    /**
     * Sub-state inside the role. setMode resets timer and hasAct, so handlers count frames per
     * mode.
     */
    public int mode;
    /**
     * Team side: units 0..3 when set, 4..7 otherwise. It picks the index ranges for teammates and
     * opponents, and only this side reads keys.
     */
    public boolean isHome;
    /**
     * Set when this unit takes the ball. Animation choices add 1 (base = engaged ? 1 : 0) to get
     * the variant with the ball.
     */
    public boolean engaged;
    /**
     * Index of the chosen pass receiver, set by findClosestActor or by canUseFinish.
     */
    public int targetIndex;
    /**
     * Index of the opponent this unit marks. Units swap these values, so each opponent keeps
     * exactly one marker.
     */
    public int assignedIndex;
    public int pathCounter;
    public int wanderTimer;
    public int speed;
    public int slowSpeed;
    public int baseHealth;
    public int health;
    public int stamina;
    /**
     * Skill value compared with the opponent's in tackles and with ball speed in keeper catches.
     */
    public int level;
    /**
     * Four-way facing: 0 up, 1 towards higher x, 2 down, 3 towards lower x, as inReach and
     * sendCommand use it. direction is the separate 0/1 sprite flip.
     */
    public int direction2;
    /**
     * Per-mode frame counter. setMode zeroes it; some modes count it up and others (receiveBall,
     * holdBall) count it down.
     */
    public int timer;
    /**
     * Four values filled by decodeCell in renderFrame. Entry 2 is passed to the ball when a shot
     * is released.
     */
    public int[] spriteState;
    /**
     * Height class of a received ball: 0 up to 5120, 1 from 5120 to 8960, 2 above 8960. It is set
     * in chaseBall and picks the receive and volley animations.
     */
    public int rank;
    /**
     * One-shot guard inside a mode, for example so that a tackle or knock-over is resolved only
     * once; setMode clears it.
     */
    public boolean hasAct;
    /**
     * Shared permission to claim the ball. Whoever takes, tackles or releases the ball clears it,
     * so a second unit cannot claim the same release in the same moment.
     */
    public static boolean canRecruit;
    /**
     * Bitmask of allowed actions checked by hasFlag. For example, performAttack needs 4,
     * performSneak needs 2 and beginPounce needs 524288.
     */
    public static int allowedActions;
    static final int[] COLOR_TABLE = { -20988711, -20972197, -20972069, -29377315, -29360169, -21512967, -21512967,
            -4276999, -4276999, -29901571, -25248769 };
    static final int[][] POINT_TABLE = {
            {0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2}, {2, 0}
    };
    /**
     * In the retreat's phase 3, value 2 makes this unit hand the ball on when its animation ends.
     */
    public int lastAction;
    public int phase;
    /**
     * One-shot request for paint to draw an order marker above this unit; paint clears it after
     * drawing.
     */
    boolean pendingOrder;
    /**
     * Makes the first duel roll of the session a loss for the computer side (result 1).
     */
    public static boolean firstTurn = true;
    /**
     * Input direction shared by all units. Only the controlled unit writes it, and moveTowards
     * steps along it.
     */
    static int dirX;
    static int dirY;
    /**
     * Remaining momentum of the controlled unit. Pressing backwards with the ball shrinks it
     * before the unit turns.
     */
    static int moveDistance;
    /**
     * Reused counter: the number of backward presses in controlled play, and the frames the pass
     * key was held in keeper mode 6.
     */
    static int stuckCount;
    static boolean effectPending;
    /**
     * Counts frames between the defensive control handovers, which happen every 10 frames.
     */
    static int pathTimer;
    /**
     * Latches a tackle-key press across frames so the defender keeps approaching until it can
     * tackle.
     */
    static boolean hideRequested = false;
    /**
     * Latches the sliding-tackle press in the same way as hideRequested.
     */
    static boolean hideLocked = false;
    /**
     * Index of the unit that paint marks once with the highlight sprite and line; paint then
     * resets it to -1.
     */
    static int highlightTarget = -1;
    /**
     * x position of the keeper when it entered mode 6; paint draws the highlight line from here.
     */
    static int lastSeenX;
    /**
     * True when this unit's team attacks towards higher x. Most zone tests mirror on it.
     */
    public boolean isRight;
    /**
     * Position slot read and written by the computer ball carrier and wanderer, and passed through
     * computeTrackSlot.
     */
    public int formation;
    static boolean wakeFlag;
    static final int[] OFFSET_TABLE = { -1536, -1536, 1536, 1536 };
    /**
     * Set only while moveTowards runs, so that moveToward shortens the y step to 80%.
     */
    static boolean adjusting;
    /**
     * Opponent found by approachSeek or checkFlank, or -1. Dribbles and finishing moves act on it.
     */
    int contactIndex;
    /**
     * True while a turn animation plays. moveToward then works out the step but does not move, and
     * finishAction clears it when the turn ends.
     */
    boolean busy;
    /**
     * Kind of the current dribble. Values 2 to 4 are set in chooseAttackAnim, and 4 is the
     * turn-back (animation 27), which skips power and knock-overs. A knocked-down opponent reads
     * it to pick its fall.
     */
    public int actionType;
    /**
     * Lob decision for a computer pass. performSneak clears it when a pass starts, and the carrier
     * logic may set it afterwards.
     */
    public static boolean sneakFlag;
    /**
     * Set once a moving unit has reached its target in moveSpeedStep. The wanderer and the carrier
     * use it to wait in place.
     */
    public boolean moved;
    /**
     * Decided once per chase: lets a computer chaser take balls up to 16640 high.
     */
    static boolean tryVolley;
    /**
     * Last seen position of the marked opponent. idleStreak counts the frames it stays unchanged.
     */
    public int broadcastX;
    public int broadcastY;
    public int idleStreak;
    /**
     * Frames spent too close behind the marked opponent; past searchLimits the spacing tightens.
     */
    public int chaseCount;
    /**
     * False after the marker fell for a feint. followTarget then treats it as an idle opponent and
     * rushes beside it until the flag is restored.
     */
    public boolean canAdvance = true;
    /**
     * Frames left before this marker may tackle again; updateHunt counts it down by one each
     * frame.
     */
    public int cooldown;
    /**
     * End point of a sliding tackle, set by aimTackle.
     */
    int targetX2;
    int targetY2;
    /**
     * Selects the fall animation in updateKnockdown. For example, 0 gives 136, 7 gives 137, and 5
     * or 6 give 42.
     */
    public int jobKind;
    /**
     * Buffered shot request, carried out by continueCombo when the current move ends.
     */
    public static boolean wantsAttack;
    public static boolean wantsPass;
    /**
     * Pass type: 0 plain, 1 or 2 the raised passes. Non-zero values release the ball with
     * drawTile(1048576) instead of 16.
     */
    public static int screenMode;
    /**
     * Unit whose position holdBall uses to choose between the two pass animations.
     */
    public static int lastUnit;
    /**
     * Set when a round enters its finishing phase. Power is not added and several handlers switch
     * to finishing-move behaviour while it is set.
     */
    public static boolean roundOver = false;
    /**
     * Code of the current finishing move, 0 when none has been chosen. updateFinish dispatches on
     * it, mostly through bitmask tests.
     */
    public static int finishMove;
    /**
     * Bitmask of finishing-move groups (1, 2, 4) already used by the player's team. It is reset
     * once all three are used.
     */
    static int usedFinishPlayer;
    static int usedFinishCpu;
    /**
     * Helper unit of a finishing move: the receiver, the runner or the pinned unit. -1 means none.
     */
    static int partnerIndex = -1;
    /**
     * Opponent remembered at a finishing shot: the first one more than 29184 ahead inside the goal
     * mouth.
     */
    static int secondaryIndex = -1;
    static int attackFrames;
    /**
     * Frame of the tackle effect drawn by paint; -1 means no effect is running.
     */
    static int effectTimer;
    static int effectOwner;
    static int effectX;
    static int effectY;
    static int effectDir;
    /**
     * Flag for resolveWants: the value from the previous call becomes skipOffset for the current
     * one.
     */
    static boolean autoStep;
    /**
     * Screen-space trail that addPower starts at the ball and points towards endX/endY.
     */
    public static int movingX;
    public static int movingY;
    public static int prevX;
    public static int prevY;
    public static int markX;
    public static int markY;
    public static int endX;
    public static int endY;
    /**
     * Age of the score trail; addPower resets it to 0.
     */
    public static long statsTick;
    // Look values read with the team record; the canvas passes them to its colour setters.
    public int facing;
    public int pauseTimer;
    /**
     * Outcome of the last duel roll: 0 none, 1 a round won by the player's side, 2 a capture.
     */
    static int duelResult;
    static int duelWins;
    /**
     * Index of the unit that paint marks as the pass target, or -1.
     */
    static int passTargetMarker;
    static boolean hideMarkers;
    /**
     * When 0, bumping into a unit in state 131072 stops resolveWants without pushing.
     */
    static int blockMode;
    /**
     * When 1, chooseFinishMove skips the group rotation and picks between a dribble and a feint.
     */
    static int finishStyle;
    static int idleTimer;
    /**
     * Set by paint whenever the controlled unit is drawn.
     */
    static boolean followPlayer;
    // The controlled player's marker is kept above this screen row.
    static int cameraTop = 320;
    /**
     * When set, a keeper catch adds stat 7 and morale, and a finishing shot skips the search for
     * secondaryIndex.
     */
    static boolean flagReady;
    // Set only by the canvas; nothing reads them.
    static int routeState;
    static boolean roundActive;
    static boolean waveA;
    static boolean waveB;
    static int timerA, timerB, timerC, timerD, timerE, timerF;
    static int selectedB;
    static int selectedItem, holdTimer, holdCount, moveFlag, commandSlot, blinkTicks, keyEvent, clearTicks, flashTimer, shakeTimer, lockedIndex;

    /**
     * Integer tenths of stamina, for example 57 gives 5.
     */
    public final int getStaminaLevel() { return stamina / 10; }
    /**
     * Frames the marked opponent may stand still before the marker rushes it. For example, energy
     * 70 gives 50 frames.
     */
    private int calcRecoveryTime() { return 120 - health; }
    /**
     * Jump reach of the keeper, scaled by energy.
     */
    private int calcScaledEnergy() { return 22016 * health / 100; }
    /**
     * Frames between a wanderer's position changes. For example, energy 80 gives 20.
     */
    private int calcWaitTime() { return 60 - health / 2; }

    public Unit( int sp, int an ) {
        // The array receives the four values that renderFrame decodes for each frame.
        super( sp, an );
        spriteState = new int[4];
    }

    /**
     * Runs the per-frame behaviour for the current control mode, or reads
     * the recorded position and animation back while a replay is playing.
     */
    public final void updateState() {
        // GameCanvas2.busy switches between live play and replay playback of the frames stored by
        // recordReplay.
        if ( !GameCanvas2.busy ) {
            if ( state == 2 || state == 131072 ) {
                // When the match has crashed into its finish (crashed with roundOver), the
                // controlled unit only plays its finishing animations.
                if ( GameCanvas2.crashed && roundOver ) updateCharge();
                else updateControlled();
            } else if ( state == 65536 || state == 1 ) {
                updateCombat();
            } else if ( state == 8 || state == 524288 ) {
                updateAction();
            } else if ( state == 1048576 ) {
                updateRetreat();
            } else {
                // Role values with low 16 bits set are the ball side's computer players; the
                // others mark opponents.
                if ( ( state & 0xffff ) != 0 ) {
                    updateStalk();
                } else if ( GameCanvas2.crashed && roundOver ) {
                    updateCharge();
                } else {
                    updateHunt();
                }
            }
        } else {
            if ( GameCanvas2.busy ) {
                // Each unit owns 130 frames of 3 shorts. For example, layer 2 at animFrame 5 reads
                // indices 795..797. Word 0 holds animId in bits 0..7 and direction in bits 8..9.
                animId = GameCanvas2.tileBuffer[layer * 130 * 3 + GameCanvas2.animFrame * 3 + 0] & 0xff;
                direction = GameCanvas2.tileBuffer[layer * 130 * 3 + GameCanvas2.animFrame * 3 + 0] >> 8 & 3;
                // Masking with 0xffff before shifting removes the sign bits of the short, so
                // frames 32..63 come back positive.
                frame = ( GameCanvas2.tileBuffer[layer * 130 * 3 + GameCanvas2.animFrame * 3 + 0] & 0xffff ) >> 10;
                // Positions were stored shifted down by 8, so the restored value has its low 8
                // bits cleared.
                posX = GameCanvas2.tileBuffer[layer * 130 * 3 + GameCanvas2.animFrame * 3 + 1] << 8;
                posY = GameCanvas2.tileBuffer[layer * 130 * 3 + GameCanvas2.animFrame * 3 + 2] << 8;
            }
        }
    }

    /** Dispatches the handler for states shared by all control modes. */
    private void runState() {
        // Modes shared by every role are handled here; an unknown mode falls back to mode 0.
        switch ( mode ) {
            case 2:
                updateKnockdown();
                return;
            case 3:
                performSneak();
                return;
            case 4:
                performAttack();
                return;
            case 5:
            case 23:
                beginPounce( animId );
                return;
            case 10:
                // Mode 10 waits for any running action animation (ids 1..205) to finish before
                // showing the idle pose.
                if ( animId != 0 && animId < 206 && !animEnded ) {
                    return;
                }
                setAnimation( 0, direction );
                return;
            case 11:
                receiveBall();
                return;
            case 12:
                chaseBall();
                return;
            case 14:
                updateHide();
                return;
            case 15:
                prepareVolley();
                return;
            case 16:
                prepareHeader();
                return;
            case 17:
                runWithBall();
                return;
            case 18:
                holdBall();
                return;
            case 19:
                // Mode 19 moves only when no action animation above id 24 is still playing.
                if ( animId > 24 && animId < 206 && !animEnded ) {
                    return;
                }
                moveSpeedStep( speed );
                return;
            case 20:
            case 21:
                updateGroom();
                return;
            case 22:
                stumble();
                return;
            default:
                setMode( 0 );
                return;
        }
    }

    static boolean hasFlag( int flag ) {
        // Any overlap with allowedActions is enough; a multi-bit flag does not need all its bits.
        if ( ( flag & allowedActions ) != 0 ) {
            return true;
        }
        return false;
    }

    public final void setMode( int newState ) {
        mode = newState;
        timer = 0;
        hasAct = false;
        // Modes 20 and 21 wait a random number of frames before the first celebration animation
        // starts.
        if ( newState == 20 || newState == 21 ) {
            timer = Sprite.randomRange( 5, 15 );
        }
        // Starting a shot stores the current view index with bit 0x100000 in bestScore.
        if ( newState == 4 ) {
            GameCanvas2.bestScore = GameCanvas2.activeView;
            GameCanvas2.bestScore |= 0x100000;
        }
    }

    /** Sets the role flags. */
    public final void setState( int flags ) {
        state = flags;
    }

    /** Finds the teammate closest to the given player (or to this one when actorIndex is negative). */
    private int findClosestActor( int actorIndex, boolean includeSelf ) {
        // The loop's end bound is exclusive, so the keeper (3 or 7) is never picked, and on a tie
        // the lower index wins.
        int bestDist = Integer.MAX_VALUE, unusedCount = 0;
        int best = 0;
        int startIndex = isHome ? 0 : 4;
        int endIndex = isHome ? 3 : 7;
        // A negative actorIndex measures from this unit; otherwise it measures from the given
        // player.
        int fromX = ( actorIndex < 0 ) ? posX : GameCanvas2.enemies[ actorIndex ].posX;
        int fromY = ( actorIndex < 0 ) ? posY : GameCanvas2.enemies[ actorIndex ].posY;
        for ( int idx = startIndex; idx < endIndex; idx++ ) {
            if ( !includeSelf && idx == layer ) continue;
            int dist = distanceSq( fromX, fromY, GameCanvas2.enemies[ idx ].posX, GameCanvas2.enemies[ idx ].posY );
            // Teammates behind this player are penalized
            if ( actorIndex < 0
                && ( ( isRight && fromX > GameCanvas2.enemies[ idx ].posX - 16384 ) || ( !isRight && fromX < GameCanvas2.enemies[ idx ].posX + 16384 ) ) ) {
                // A teammate not at least 16384 units ahead in the facing direction has its
                // distance tripled, so forward options win unless they are much farther.
                dist = dist * 3;
            } else if ( actorIndex >= 0 && GameCanvas2.xor( isRight, GameCanvas2.enemies[ idx ].posX < GameCanvas2.enemies[ actorIndex ].posX ) ) {
                // When measuring from another player, the teammates on one side of it (as xor of
                // isRight and the x comparison decides) count double.
                dist = dist * 2;
            }
            // Worked example: a teammate ahead at distance 100 beats one behind at 40, since 40 *
            // 3 = 120.
            if ( bestDist > dist ) {
                bestDist = dist;
                best = idx;
            }
        }
        return best;
    }

    private void updateRetreat() {
        if ( layer == 0 ) layer = 0;
        if ( phase == 0 ) {
            // spare holds the animation for arrival; -1 skips the walk and goes to phase 4.
            if ( spare == -1 ) {
                phase = 4;
                return;
            }
            // The three-argument moveToward inherited from Sprite is used here; when it returns
            // true the unit switches to phase 4 and starts spare.
            if ( moveToward( targetX, targetY, extraX ) ) {
                phase = 4;
                setAnimation( spare, direction );
                return;
            }
        } else if ( phase == 3 ) {
            if ( lastAction != 0 ) {
                if ( lastAction == 2 ) {
                    // When the handing animation ends, the unit gives up the ball: the ball's
                    // flags are reset to 512, its lock is cleared, and it starts animation 9.
                    if ( animEnded ) {
                        if ( animId == 91 ) {
                            // For animation 91 the ball's target is mirrored through its position.
                            // For example, posX 1000 and targetX 1300 give 700.
                            GameCanvas2.player.targetX = GameCanvas2.player.posX + ( GameCanvas2.player.posX - GameCanvas2.player.targetX );
                            GameCanvas2.player.direction = 0;
                        }
                        setAnimation( 0, direction );
                        GameCanvas2.player.addFlags( 0 );
                        GameCanvas2.player.addFlags( 512 );
                        GameCanvas2.player.lockedTarget = GameCanvas2.player.targetIndex = -1;
                        GameCanvas2.player.setAnimation( 9, GameCanvas2.player.direction );
                    } else if ( animId != 0 ) {
                        GameCanvas2.player.addFlags( 0 );
                        GameCanvas2.player.addFlags( 1 );
                        GameCanvas2.player.lockedTarget = GameCanvas2.player.targetIndex = layer;
                    }
                }
            }
            applyVelocity();
        } else if ( phase == 4 ) {
            if ( animEnded ) {
                setAnimation( spare, direction );
            }
            applyVelocity();
        }
    }

    /**
     * Duel mode: the two sides push GameCanvas2.bonusA between 0 and 100;
     * duelState becomes 2 or 3 once an end of the gauge is reached.
     */
    private void updateAction() {
        // difficulty2 is the duel's progress: 0 off, 1 running, 2 when the gauge reached 100, 3
        // when it reached 0.
        if ( GameCanvas2.difficulty2 == 0 ) {
            return;
        }
        switch ( mode ) {
            case 0:
                if ( duelResult == 2 ) {
                    setAnimation( 68, direction );
                    // A capture takes the ball: it is reset to flag 8, aimed at this unit and held
                    // in place while the capture animation plays.
                    GameCanvas2.player.addFlags( 0 );
                    GameCanvas2.player.addFlags( 8 );
                    GameCanvas2.player.lockedTarget = -1;
                    GameCanvas2.player.targetIndex = layer;
                    GameCanvas2.player.moveTo( GameCanvas2.player.posX, GameCanvas2.player.posY );
                    setMode( 2 );
                    // Player 0 pays the second cost from stageRewards; any other side adds the
                    // first, e.g. at duelLevel 4 a capture by player 0 drops the gauge by 20, one
                    // by the opponent raises it by 25.
                    if ( layer == 0 ) GameCanvas2.bonusA -= stageRewards[GameCanvas2.bonusC][1];
                    else GameCanvas2.bonusA += stageRewards[GameCanvas2.bonusC][0];
                    duelResult = 0;
                    // The gauge is clamped to 0..100 after each change.
                    if ( GameCanvas2.bonusA < 0 ) GameCanvas2.bonusA = 0;
                    else if ( GameCanvas2.bonusA > 100 ) GameCanvas2.bonusA = 100;
                }
                if ( animEnded ) {
                    switch ( animId ) {
                        case 1:
                            setAnimation( 111, direction );
                            break;
                        case 112:
                            // While a result is pending, the wait animation 112 gives way to one
                            // of the 113..117 variants; randomRange(1, 6) yields 1..5.
                            if ( duelResult > 0 ) setAnimation( 112 + Sprite.randomRange( 1, 6 ), direction );
                            break;
                        case 111:
                            // Animation 111 is the opening wait. A result of 1 here costs the loss
                            // from stageRewards, and units 5 and 6 queue their next animation
                            // once.
                            if ( duelResult > 0 ) {
                                if ( duelResult == 1 ) {
                                    GameCanvas2.bonusA -= stageRewards[GameCanvas2.bonusC][1];
                                    GameCanvas2.actionIndex = 3;
                                    setAnimation( 118 + Sprite.randomRange( 0, 2 ), direction );
                                    GameCanvas2.enemies[5].setQueue( GameCanvas2.enemies[5].animId + 1, GameCanvas2.enemies[5].animId, -1 );
                                    GameCanvas2.enemies[6].setQueue( GameCanvas2.enemies[6].animId + 1, GameCanvas2.enemies[6].animId, -1 );
                                    // Reaching 0 ends the round and starts the finishing move at
                                    // once.
                                    if ( GameCanvas2.bonusA <= 0 ) {
                                        roundOver = true;
                                        updateFinish();
                                    }
                                }
                                duelResult = 0;
                                if ( GameCanvas2.bonusA < 0 ) GameCanvas2.bonusA = 0;
                            } else {
                                setAnimation( 112, direction );
                            }
                            break;
                        case 100:
                        case 32:
                        case 36:
                            setAnimation( 0, direction );
                            break;
                        case 31:
                        case 118:
                        case 119:
                            // After a pass release the receiver is the other side's first unit, 4
                            // or 0. The follow-through matches performSneak: 118 leads to 100, 119
                            // to 36, 31 to 32.
                            if ( layer == 0 ) targetIndex = 4;
                            else targetIndex = 0;
                            drawTile( 2, 1 );
                            if ( animId == 118 ) {
                                setAnimation( 100, direction );
                            } else if ( animId == 119 ) {
                                setAnimation( 36, direction );
                            } else {
                                setAnimation( 32, direction );
                            }
                            setMode( -1 );
                            break;
                        case 113:
                        case 114:
                        case 115:
                        case 116:
                        case 117:
                            // A result of 1 at the end of a variant animation queues units 1 and
                            // 2; reaching 100 ends the round.
                            if ( duelResult == 1 ) {
                                setAnimation( 118 + Sprite.randomRange( 0, 2 ), direction );
                                GameCanvas2.enemies[1].setQueue( GameCanvas2.enemies[1].animId + 1, GameCanvas2.enemies[1].animId, -1 );
                                GameCanvas2.enemies[2].setQueue( GameCanvas2.enemies[2].animId + 1, GameCanvas2.enemies[2].animId, -1 );
                                if ( GameCanvas2.bonusA >= 100 ) {
                                    roundOver = true;
                                    updateFinish();
                                }
                            }
                            duelResult = 0;
                            if ( GameCanvas2.bonusA > 100 ) GameCanvas2.bonusA = 100;
                            break;
                        default:
                            break;
                    }
                }
                applyVelocity();
                break;

            // After a duel shot ends, the gauge is checked for a winner before the unit waits in
            // mode 1.
            case 4:
                performAttack();
                if ( mode == 0 ) {
                    if ( GameCanvas2.difficulty2 == 1 ) {
                        if ( GameCanvas2.bonusA == 100 ) GameCanvas2.difficulty2 = 2;
                        else if ( GameCanvas2.bonusA == 0 ) GameCanvas2.difficulty2 = 3;
                    }
                    setMode( 1 );
                }
                break;
            // At the end of the capture animation a running duel gives the ball back to this unit
            // (pass animation 31). A finished duel moves it to mode 21 with animation 215.
            case 2:
                if ( animEnded ) {
                    if ( GameCanvas2.difficulty2 == 1 ) {
                        if ( GameCanvas2.bonusA == 100 ) GameCanvas2.difficulty2 = 2;
                        else if ( GameCanvas2.bonusA == 0 ) GameCanvas2.difficulty2 = 3;
                    }
                    if ( GameCanvas2.difficulty2 == 1 ) {
                        engaged = true;
                        GameCanvas2.player.addFlags( 0 );
                        GameCanvas2.player.addFlags( 1 );
                        GameCanvas2.player.targetIndex = GameCanvas2.player.lockedTarget = layer;
                        setMode( 0 );
                        setAnimation( 31, direction );
                    } else {
                        setMode( 21 );
                        timer = 0;
                        setAnimation( 215, direction );
                    }
                }
                break;
            case 11:
            case -1:
                if ( roundOver ) {
                    updateCharge();
                    break;
                }
                // Once the duel has a winner every waiting unit celebrates.
                if ( GameCanvas2.difficulty2 != 1 ) {
                    setMode( 20 );
                    timer = 0;
                    updateGroom();
                    break;
                }
                boolean flag = false;
                // Reaching the ball takes it. Rank 0 settles at once; other ranks play animation
                // 159 and settle on a later frame through the engaged branch.
                if ( !engaged ) {
                    if ( overlapsBox( null, GameCanvas2.player ) ) {
                        engaged = true;
                        GameCanvas2.player.addFlags( 0 );
                        GameCanvas2.player.addFlags( 1 );
                        GameCanvas2.player.targetIndex = GameCanvas2.player.lockedTarget = layer;
                        if ( rank == 0 ) flag = true;
                        else setAnimation( 159, direction );
                    }
                } else {
                    flag = true;
                }
                if ( flag ) {
                    if ( layer == 0 ) {
                        // Unit 0 starts the next round on the canvas; other units roll the duel
                        // outcome.
                        GameCanvas2.startRound( 3 );
                        roundOver = false;
                    } else {
                        // The very first duel is never won outright
                        int roll;
                        if ( firstTurn ) {
                            roll = 1;
                            firstTurn = false;
                        } else {
                            // randomRange's upper bound is exclusive (runFrames is indexed with
                            // its length), so 0 comes up one time in characterIndex + 4. For
                            // example, 1 in 4 at index 0 and 1 in 6 at index 2.
                            roll = Sprite.randomRange( 0, GameCanvas2.characterIndex + 4 );
                        }
                        duelResult = roll == 0 ? 2 : 1;
                        if ( duelResult == 2 ) {
                            duelWins++;
                        }
                    }
                    setMode( 0 );
                    setAnimation( 111, direction );
                    // Resetting state to 8 keeps this player in duel handling after the
                    // result.
                    state = 8;
                    break;
                }
                if ( !engaged ) {
                    if ( animId == 100 || animId == 36 || animId == 32 ) {
                        // While not holding the ball, a release follow-through finishes before the
                        // idle pose.
                        if ( animEnded ) setAnimation( 0, direction );
                    } else {
                        setAnimation( 0, direction );
                    }
                }
                break;
            case 20:
            case 21:
                updateGroom();
                // When the celebration ends, the unit goes back to waiting in mode 1.
                if ( animEnded ) {
                    setAnimation( 0, direction );
                    setMode( 1 );
                }
                break;
        }
    }

    /**
     * Player-controlled update: reads the keys for movement, passing and
     * shooting, and handles the defensive mode (state 131072).
     */
    private void updateControlled() {
        // Tells the canvas which unit the player controls this frame.
        GameCanvas2.heroIndex = layer;
        int startX = posX, startY = posY;
        extraX = speed;
        // The controlled unit picks up a low ball (height at most 1280) that is not aimed at it
        // and has none of the flags 49, as long as the shared claim is open.
        if ( !engaged
            && canRecruit
            && ( mode == 0 || mode == -1 )
            && GameCanvas2.player.height <= 1280
            && GameCanvas2.player.targetIndex != layer
            && !GameCanvas2.player.hasFlags( 49 )
            && overlapsBox( null, GameCanvas2.player ) ) {
            engaged = true;
            canRecruit = false;
            drawTile( 1, 1 );
            if ( mode == 0 && GameCanvas2.player.height > 5120 ) {
                setMode( 11 );
                rank = 1;
            }
        }
        if ( state == 2 ) {
            // The pass target is refreshed every frame except while passing (3) or heading (16),
            // so a started pass keeps its receiver.
            if ( !( mode == 3 ) && !( mode == 16 ) ) {
                targetIndex = findClosestActor( -1, false );
            }
            if ( engaged ) {
                passTargetMarker = targetIndex;
            } else {
                passTargetMarker = -1;
            }
            // The target marker is shown only when allowedActions has 16384.
            if ( !hasFlag( 16384 ) ) {
                passTargetMarker = -1;
            }
            hideLocked = false;
            hideRequested = false;
        } else {
            passTargetMarker = -1;
            stuckCount = 0;
        }
        // Defending: every 10 frames hand control to the teammate nearest the ball carrier
        if ( state == 131072 ) {
            int rt;
            // While a unit holds the ball, a keeper's lock does not count as a carrier to defend
            // against.
            if ( GameCanvas2.player.isFlagA() ) {
                rt = GameCanvas2.player.lockedTarget != 3 && GameCanvas2.player.lockedTarget != 7 ? GameCanvas2.player.lockedTarget : -1;
            } else {
                rt = GameCanvas2.player.lockedTarget;
            }
            if ( rt != -1 ) {
                pathTimer++;
                if ( pathTimer >= 10 ) {
                    pathTimer = 0;
                    int nearest;
                    // If another teammate is nearer the carrier, control moves to it: this unit
                    // becomes 262144, the nearer one 131072, and their marks swap. updateState
                    // then runs this unit again under its new role in the same frame.
                    if ( ( nearest = findClosestActor( rt, true ) ) != layer ) {
                        state = 262144;
                        GameCanvas2.enemies[ nearest ].state = 131072;
                        hideLocked = false;
                        hideRequested = false;
                        if ( GameCanvas2.enemies[ nearest ].assignedIndex != rt ) {
                            assignedIndex = GameCanvas2.enemies[ nearest ].assignedIndex;
                            GameCanvas2.enemies[ nearest ].assignedIndex = rt;
                        }
                        updateState();
                    } else if ( assignedIndex != rt ) {
                        for ( int k = 0; k < 3; k++ ) {
                            if ( GameCanvas2.enemies[ k ].assignedIndex == rt ) GameCanvas2.enemies[ k ].assignedIndex = assignedIndex;
                        }
                        assignedIndex = rt;
                    }
                }
            }
        }
        if ( mode == 0 ) {
            actionType = 0;
            boolean hasInput = false;
            // Each of the eight direction masks sets dirX and dirY to the matching unit step and
            // restores full momentum.
            if ( GameCanvas2.isKeyPressed( 1025 ) ) {
                dirX = 0;
                dirY = -1;
                moveDistance = extraX;
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 65538 ) ) {
                dirX = 0;
                dirY = 1;
                moveDistance = extraX;
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 4100 ) ) {
                // Pressing away from the facing while holding the ball brakes instead of turning.
                // For example, momentum 1024 drops to 896 and 768, and the third press stops it.
                if ( !busy && engaged && direction2 == 1 && moveDistance > 512 ) {
                    moveDistance -= 128;
                    stuckCount++;
                    if ( stuckCount > 2 ) {
                        moveDistance = 0;
                        stuckCount = 0;
                    }
                } else {
                    stuckCount = 0;
                    dirX = -1;
                    dirY = 0;
                    moveDistance = extraX;
                }
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 16392 ) ) {
                if ( !busy && engaged && direction2 == 3 && moveDistance > 512 ) {
                    moveDistance -= 128;
                    stuckCount++;
                    if ( stuckCount > 2 ) {
                        moveDistance = 0;
                        stuckCount = 0;
                    }
                } else {
                    stuckCount = 0;
                    dirX = 1;
                    dirY = 0;
                    moveDistance = extraX;
                }
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 512 ) ) {
                dirX = -1;
                dirY = -1;
                moveDistance = extraX;
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 2048 ) ) {
                dirX = 1;
                dirY = -1;
                moveDistance = extraX;
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 32768 ) ) {
                dirX = -1;
                dirY = 1;
                moveDistance = extraX;
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 131072 ) ) {
                dirX = 1;
                dirY = 1;
                moveDistance = extraX;
                hasInput = true;
            } else if ( GameCanvas2.isKeyPressed( 8208 ) || hideRequested ) {
                // In defence the tackle key approaches the marked opponent. It tackles only when
                // the opponent holds the ball inside the short reach box, and otherwise keeps
                // running to its side. idleCounter 7 swallows the press.
                if ( state == 131072 ) {
                    if ( GameCanvas2.idleCounter == 7 ) {
                        GameCanvas2.clearKeyState();
                    } else {
                        hideRequested = true;
                        if ( inReach( direction2, posX, posY, GameCanvas2.enemies[ assignedIndex ].posX, GameCanvas2.enemies[ assignedIndex ].posY, 1 ) && GameCanvas2.enemies[ assignedIndex ].engaged ) {
                            beginPounce( 127 );
                        } else {
                            retreatFromTarget( false );
                            finishAction();
                            return;
                        }
                    }
                } else if ( engaged ) {
                    // With the ball, the same key passes.
                    performSneak();
                    GameCanvas2.clearKeyState();
                }
            } else if ( !GameCanvas2.isKeyPressed( 256 ) && !wantsAttack && !hideLocked ) {
                // Key 262144 starts a dribble trick. In one half (xor of isRight and the centre
                // test) a close marker allows the dribble, and without one the unit feints.
                if ( GameCanvas2.isKeyHeld( 262144 ) ) {
                    if ( engaged ) {
                        if ( hasFlag( 32 ) ) {
                            if ( GameCanvas2.xor( isRight, posX > 115200 ) ) {
                                if ( checkFlank() ) {
                                    handleAttack( 1 );
                                    return;
                                }
                                updateHide();
                                return;
                            }
                            handleAttack( 1 );
                            return;
                        }
                        GameCanvas2.clearKeyState();
                    }
                } else if ( GameCanvas2.isKeyHeld( 524288 ) && engaged && GameCanvas2.health[ 0 ] >= 50 && GameCanvas2.nextState == -1 ) {
                    if ( GameCanvas2.health[ 0 ] >= 100 ) GameCanvas2.health[ 0 ] = 100;
                    drawTile( 33554432, 1 );
                    GameCanvas2.clearCount++;
                    GameCanvas2.unlockHint( 1 );
                } else {
                    // Without input, a unit that was braking plays stop animation 28 and holds
                    // still until it ends.
                    if ( stuckCount > 0 && engaged ) {
                        moveDistance = 0;
                        setAnimation( 28, direction );
                        stepX = 0;
                        stepY = 0;
                        if ( animEnded ) {
                            stuckCount = 0;
                        }
                    }
                    if ( stuckCount == 0 ) {
                        // Momentum coasts at slowSpeed while the current animation runs; after
                        // that the unit stops and turns back to idle.
                        if ( !animEnded && moveDistance > 0 ) {
                            moveTowards( slowSpeed, 1 );
                        } else {
                            stepX = 0;
                            stepY = 0;
                            dirX = 0;
                            dirY = 0;
                            moveDistance = 0;
                            if ( animId == 3 ) {
                                setAnimation( 28, direction );
                            } else if ( animId == 28 && animEnded ) {
                                sendCommand( dirX, dirY, 4 );
                            } else if ( animId != 28 ) {
                                sendCommand( dirX, dirY, 4 );
                            }
                        }
                    }
                }
            } else {
                // The shoot key with the ball shoots when allowedActions has 8; the key state is
                // cleared either way.
                if ( engaged && ( GameCanvas2.isKeyPressed( 256 ) || wantsAttack ) ) {
                    if ( hasFlag( 8 ) ) {
                        performAttack();
                    }
                    GameCanvas2.clearKeyState();
                } else if ( ( GameCanvas2.isKeyPressed( 256 ) || hideLocked ) && state == 131072 ) {
                    hideLocked = true;
                    if ( !inReach( direction2, posX, posY, GameCanvas2.enemies[ assignedIndex ].posX, GameCanvas2.enemies[ assignedIndex ].posY, 0 ) || !GameCanvas2.enemies[ assignedIndex ].engaged ) {
                        retreatFromTarget( false );
                        finishAction();
                        return;
                    }
                    beginPounce( 129 );
                    GameCanvas2.clearHeldFlags();
                }
            }
            // Defending: walking towards the marked opponent gives up the chase
            boolean domApproach = state == 131072 && hasInput
                && ( ( dirX == 1 && GameCanvas2.enemies[ assignedIndex ].posX >= posX ) || ( dirX == -1 && GameCanvas2.enemies[ assignedIndex ].posX < posX )
                    || ( dirY == 1 && GameCanvas2.enemies[ assignedIndex ].posY >= posY ) || ( dirY == -1 && GameCanvas2.enemies[ assignedIndex ].posY < posY ) );
            if ( domApproach ) {
                retreatFromTarget( true );
                finishAction();
                return;
            }
            // A close marker stops momentum. A held key dribbles past it; pressing away from the
            // attack direction shields slowly (768 per step, animation 29).
            if ( checkFlank() ) {
                effectPending = true;
                moveDistance = 0;
                if ( canDetect( GameCanvas2.enemies[ contactIndex ].posX ) ) {
                    handleAttack( 0 );
                } else {
                    if ( ( !isRight
                        && ( GameCanvas2.isKeyPressed( 4100 ) || GameCanvas2.isKeyPressed( 512 ) || GameCanvas2.isKeyPressed( 32768 ) ) )
                        || ( ( isRight
                            && ( GameCanvas2.isKeyPressed( 16392 ) || GameCanvas2.isKeyPressed( 2048 )
                                || GameCanvas2.isKeyPressed( 131072 ) ) ) ) ) {
                        moveTowards( 768, 8 );
                    } else if ( hasInput ) {
                        moveTowards( speed, 1 );
                    }
                }
            } else if ( hasInput ) {
                moveTowards( speed, 1 );
            }
        } else if ( mode == 1 ) {
            handleAttack( 0 );
        } else if ( mode == -1 ) {
            // Mode -1 is the wait at kickoff: the pass key plays the ball off, otherwise the unit
            // shows the pose with or without the ball.
            if ( engaged && GameCanvas2.isKeyPressed( 8208 ) ) {
                performSneak();
                drawTile( 0, 1 );
            } else {
                setAnimation( engaged ? 1 : 0, direction );
            }
        } else {
            runState();
        }
        finishAction();
        resolveWants( false );
        // The canvas track slot is updated only when the controlled unit moved this frame.
        if ( !( mode == 19 ) && state == 2 ) {
            if ( posX != startX || posY != startY ) GameCanvas2.computeTrackSlot( layer, startX, startY );
        }
    }

    /**
     * Steps by dist in the current input direction. Vertical movement follows
     * the slanted side lines of the field.
     */
    private void moveTowards( int dist, int moveMode ) {
        // The step is first aimed along the input direction. The slanted side lines then correct x
        // for vertical moves.
        targetX = posX + dirX * dist;
        targetY = posY + dirY * dist;
        // Between y 33792 and 94720 the side lines slant: left edge goes from 19712 at the top to
        // 1792 at the bottom, right from 209920 to 227840.
        if ( dirX == 0 && dirY != 0 && targetY < 94720 && targetY > 33792 ) {
            if ( posX < 115200 ) {
                // Worked example: at y 94720 depth is 19712 - 17920 = 1792, so the left edge moves
                // out by 17920 over the field height.
                long depth = 19712 - 17920 * ( posY - 33792 ) / 60928;
                // Worked example: at y 33792 the edge is 19712, and x 67456 sits halfway to
                // 115200. After a 3400 step the edge is 18712, so the new x is 18712 + 96488 / 2 =
                // 66956.
                long targetDepth = posX - depth;
                long newDepth = 19712 - 17920 * ( posY + dirY * speed - 33792 ) / 60928;
                long arenaEdge = 115200;
                // The player keeps the same fractional distance between the slanted edge and the
                // centre line 115200 after the vertical step.
                targetX = (int) ( newDepth + ( arenaEdge - newDepth ) * targetDepth / ( arenaEdge - depth ) );
            } else if ( posX > 115200 ) {
                long depth = 209920 + 17920 * ( posY - 33792 ) / 60928;
                long targetDepth = depth - posX;
                long newDepth = 209920 + 17920 * ( posY + dirY * speed - 33792 ) / 60928;
                long arenaEdge = 115200;
                targetX = (int) ( newDepth - ( newDepth - arenaEdge ) * targetDepth / ( depth - arenaEdge ) );
            }
        } else if ( targetY < 33792 || targetY > 94720 || targetX < 19712 || targetX > 209920 ) {
            // Points off the rectangle are clamped instead; skipOffset tells the step to skip the
            // normal bounds pass once.
            skipOffset = true;
            clampTarget();
        }
        // adjusting makes moveToward shorten the y component of a non-final step to 80%, for
        // example 1000 to 800.
        adjusting = true;
        moveToward( targetX, targetY, dist, moveMode, true );
        adjusting = false;
    }

    /**
     * Moves to a point beside the marked opponent.
     *
     * @param flag if true, the side is chosen from this player's facing, else from the opponent's position
     */
    private void retreatFromTarget( boolean flag ) {
        // dirX and dirY are rebuilt from the current step (only parts beyond ±512 count), so later
        // input checks see the real motion.
        moveDistance = extraX;
        dirX = 0;
        if ( stepX > 512 ) {
            dirX = 1;
        } else if ( stepX < -512 ) {
            dirX = -1;
        }
        dirY = 0;
        if ( stepY > 512 ) {
            dirY = 1;
        } else if ( stepY < -512 ) {
            dirY = -1;
        }
        // The goal is 2560 beside the marked opponent. With flag set the side comes from isRight;
        // otherwise it is the side this unit is already on.
        int offset = isRight ? -2560 : 2560;
        if ( !flag ) {
            offset = GameCanvas2.enemies[ assignedIndex ].posX > posX ? -2560 : 2560;
        }
        targetX = GameCanvas2.enemies[ assignedIndex ].posX + offset;
        targetY = GameCanvas2.enemies[ assignedIndex ].posY;
        moveToward( targetX, targetY, extraX, 1, true );
    }

    /** Advances the catch animation chain. */
    public final void updateFollow() {
        // Animation 139 leads to 146 for a ball above 2560 and to 147 below. The dive animations
        // 140, 142, 144 and 153 step to the next id.
        if ( animId == 139 ) {
            if ( GameCanvas2.player.height > 2560 ) {
                setAnimation( 146, direction );
            } else {
                setAnimation( 147, direction );
            }
        } else if ( animId == 140 || animId == 142 || animId == 144 || animId == 153 ) {
            animId++;
        }
    }

    /** Keeper behaviour (state 65536 or 1). */
    private void updateCombat() {
        // Keeper moves go in fixed steps of sightRanges per frame, for example 256 at
        // characterIndex 0.
        int moveAmount = sightRanges[ GameCanvas2.characterIndex ];
        int newAnim = -1;
        if ( mode == -1 ) {
            // nothing to do while idle
        } else if ( mode == 6 ) {
            // Mode 6 is the keeper holding the ball before a clearance. It backs off 384 per frame
            // for 16 frames and then throws or drops the ball.
            boolean retreated = true;
            boolean signaled = false;
            effectX = posX;
            effectY = posY;
            if ( GameCanvas2.isKeyHeld( 8208 ) ) stuckCount++;
            highlightTarget = layer;
            if ( effectTimer == -1 ) effectTimer = 0;
            // Holding the pass key longer than stepDelays throws the ball early (animation 148).
            // This needs pendingAction 2 and a negative idleCounter.
            if ( GameCanvas2.pendingAction == 2 && GameCanvas2.idleCounter < 0 && stuckCount > stepDelays[ GameCanvas2.characterIndex ] ) {
                signaled = true;
                newAnim = 148;
                GameCanvas2.actionIndex = 10;
                setMode( 10 );
            } else if ( timer++ > 15 ) {
                // After the wait, holding the key longer than jumpSteps gives the throw 156;
                // otherwise the keeper drops the ball (152) and lets it go.
                if ( GameCanvas2.pendingAction == 2 && stuckCount > jumpSteps[ GameCanvas2.characterIndex ] ) {
                    newAnim = 156;
                    GameCanvas2.actionIndex = 31;
                    setMode( 10 );
                    if ( GameCanvas2.idleCounter == 10 ) GameCanvas2.bubbleDone = true;
                } else {
                    newAnim = 152;
                    setMode( 2 );
                    engaged = false;
                    GameCanvas2.player.rearm();
                }
            } else {
                posX += isRight ? -384 : 384;
                retreated = false;
            }
            if ( retreated ) {
                setAnimation( newAnim, direction );
                effectTimer = -1;
                if ( !signaled ) GameCanvas2.resetFromMenu();
                if ( GameCanvas2.idleCounter == 10 ) {
                    GameCanvas2.autoAdvance = true;
                    GameCanvas2.animTick = 0;
                }
            }
        } else if ( mode == 10 ) {
            resolveWants( false );
            // The keeper's energy is raised to at least baseHealth while holding the ball.
            health = health < baseHealth ? baseHealth : health;
            stepX = 0;
            stepY = 0;
            // The player can order a throw while its keeper holds the ball.
            if ( GameCanvas2.isKeyHeld( 8208 ) && isHome ) wantsPass = true;
            updateFollow();
            // At the end of a round the computer keeper plays its release animations. The player's
            // keeper enters mode 6 and notes lastSeenX for the highlight line.
            if ( roundOver && animId != 148 ) {
                if ( !isHome ) {
                    if ( animId == 154 ) newAnim = 156;
                    else if ( animEnded && animId == 141 ) newAnim = 157;
                    GameCanvas2.resetFromMenu();
                } else {
                    setMode( 6 );
                    stuckCount = 0;
                    partnerIndex = -1;
                    newAnim = 155;
                    lastSeenX = posX;
                    GameCanvas2.unlockHint( 2 );
                }
            }
            if ( animEnded ) {
                // The catch sequence is 146, 148 and 149. At 148 the receiver is picked, the
                // nearest teammate when allowedActions has 8388608, and the ball is released with
                // drawTile(8192).
                if ( animId == 146 ) {
                    newAnim = 148;
                } else if ( animId == 148 ) {
                    if ( hasFlag( 8388608 ) ) targetIndex = findClosestActor( -1, false );
                    else targetIndex = nearestPoint( true, true, true );
                    drawTile( 8192, 1 );
                    newAnim = 149;
                    wantsPass = false;
                } else if ( animId == 149 ) {
                    setMode( 0 );
                    newAnim = 139;
                } else {
                    // Between loops the keeper goes to the throw when a pass is wanted, otherwise
                    // it keeps holding (146).
                    if ( wantsPass && isHome ) newAnim = 148;
                    else newAnim = 146;
                    if ( GameCanvas2.idleCounter == -1 ) drawTile( 4096, 1 );
                }
            }
            setAnimation( newAnim, direction );
        } else if ( mode == 12 ) {
            // The ball is chased for at most 5 frames and only inside the goal areas (x beyond
            // 194048 or below 34560, y 48128..75008) and below 16384 height.
            if ( timer < 5
                && GameCanvas2.player.height <= 16384
                && overlapsBox( new int[] { -10240, -10240, 10240, 10240 }, GameCanvas2.player )
                && ( GameCanvas2.player.posX > 194048 || GameCanvas2.player.posX < 34560 )
                && GameCanvas2.player.posY > 48128
                && GameCanvas2.player.posY < 75008 ) {
                targetX = GameCanvas2.player.posX;
                targetY = GameCanvas2.player.posY;
                ++timer;
            } else {
                targetX = posX;
                targetY = posY;
                timer = 5;
            }
            // Ball state E cancels the chase.
            if ( GameCanvas2.player.isFlagE() ) {
                setMode( 0 );
            } else {
                moveToGoal( slowSpeed );
                // Touching a ball that is low enough catches it. drawTile gets 2 when the ball was
                // held and 1 otherwise, and with flagReady the catch also counts stat 7 and a
                // morale boost.
                if ( canRecruit
                    && overlapsBox( null, GameCanvas2.player )
                    && GameCanvas2.player.height <= 16384 ) {
                    GameCanvas2.player.addFlags( 256 );
                    drawTile( 64, GameCanvas2.player.isFlagA() ? 2 : 1 );
                    canRecruit = false;
                    if ( flagReady ) {
                        addScore( isHome, 7 );
                        adjustMorale( 4, isHome );
                    }
                    if ( !GameCanvas2.player.isFlagA() ) updateFollow();
                    GameCanvas2.resetFromMenu();
                }
            }
        } else if ( mode == 2 ) {
            // A finished drop (152) chains to 158. Other animations end the mode, except while
            // idleCounter is 10, when the keeper stays in its catch pose.
            if ( animEnded ) {
                if ( animId == 152 ) {
                    setAnimation( 158, direction );
                } else if ( GameCanvas2.idleCounter != 10 ) {
                    setMode( 0 );
                } else {
                    setAnimation( 139, direction );
                }
            } else if ( animId == 152 && partnerIndex != -1 ) {
                posX = GameCanvas2.enemies[ partnerIndex ].posX + 2560;
            } else {
                autoStep = false;
                applyVelocity();
            }
        } else if ( mode == 20 || mode == 21 ) {
            updateGroom();
        } else if ( state == 1 ) {
            setMode( 0 );
            if ( !( animId == 139 || animId == 23 ) && animEnded ) {
                setAnimation( 139, direction );
            }
            if ( animId == 139 || animId == 23 ) {
                // Walk back to the middle of the goal
                boolean stepped = false;
                // The resting x is just inside each goal line, 11264 on the left and 218368 on the
                // right.
                int limitX = isRight ? 11264 : 218368;
                // The keeper moves to within moveAmount of the goal centre y 63744; smaller
                // offsets are left as they are to avoid jittering.
                if ( posY <= 63744 - moveAmount ) {
                    stepped = true;
                    posY += moveAmount;
                } else if ( posY >= 63744 + moveAmount ) {
                    stepped = true;
                    posY -= moveAmount;
                }
                if ( posX <= limitX - moveAmount ) {
                    stepped = true;
                    posX += moveAmount;
                } else if ( posX >= limitX + moveAmount ) {
                    stepped = true;
                    posX -= moveAmount;
                }
                setAnimation( stepped ? 23 : 139, direction );
            }
            // A catchable loose ball inside either goal area sends the keeper diving at it in mode
            // 12. It uses the high dive pose (144 or 142) when the ball is above 2560.
            if ( GameCanvas2.player.isFlagC()
                && !GameCanvas2.player.hasFlags( 1024 )
                && GameCanvas2.player.height <= 16384
                && overlapsBox( new int[] { -10240, -10240, 10240, 10240 }, GameCanvas2.player )
                && ( GameCanvas2.player.posX > 194048 || GameCanvas2.player.posX < 34560 )
                && GameCanvas2.player.posY > 48128
                && GameCanvas2.player.posY < 75008 ) {
                targetX = GameCanvas2.player.posX;
                targetY = GameCanvas2.player.posY;
                setAnimation( 140, direction );
                if ( GameCanvas2.player.height > 2560 ) {
                    setAnimation( posY < targetY ? 144 : 142, direction );
                }
                setMode( 12 );
                moveToGoal( slowSpeed );
            }
        } else if ( state == 65536 ) {
            if ( mode == 0 ) {
                int savedS = health;
                // In pendingAction 2 the jump reach is worked out as if energy were 100, giving
                // 22016, and the real energy is restored afterwards.
                if ( GameCanvas2.pendingAction == 2 ) health = 100;
                int maxStep = 58624;
                // At energy 50 the jump reach is 22016 * 50 / 100 = 11008.
                int jumpDist = calcScaledEnergy();
                health = savedS;
                boolean stepped = false;
                // The keeper drifts towards its goal line, to x 11264 or 218368 depending on
                // isRight.
                if ( posX >= 11264 + moveAmount && isRight ) {
                    stepped = true;
                    posX -= moveAmount;
                } else if ( posX <= 218368 - moveAmount && !isRight ) {
                    stepped = true;
                    posX += moveAmount;
                }
                // The keeper's y is kept between 56832 and 66304 around the goal centre.
                if ( posY <= 56832 - moveAmount ) {
                    stepped = true;
                    posY += moveAmount;
                } else if ( posY >= 66304 + moveAmount ) {
                    stepped = true;
                    posY -= moveAmount;
                }
                newAnim = stepped ? 23 : 139;
                if ( !GameCanvas2.player.isFlagE() ) {
                    // When the ball lies on the goal-line side of the keeper, the keeper steps
                    // towards it in x.
                    if ( !isRight && posX < GameCanvas2.player.posX ) {
                        stepped = true;
                        posX += moveAmount;
                    } else if ( isRight && posX > GameCanvas2.player.posX ) {
                        stepped = true;
                        posX -= moveAmount;
                    }
                    int goalY;
                    // Only with the ball below x 51968 (left goal) or above 165376 (right goal) does
                    // the keeper follow its y; otherwise it stays central.
                    if ( isRight ? GameCanvas2.player.posX < 51968 : GameCanvas2.player.posX > 165376 ) {
                        goalY = GameCanvas2.player.isFlagD() ? GameCanvas2.player.targetY : GameCanvas2.player.posY;
                    } else {
                        goalY = 63744;
                    }
                    // y tracking only moves while the keeper is still inside the band
                    // 56832..66304.
                    if ( posY < goalY - moveAmount && posY < 66304 ) {
                        stepped = true;
                        posY += moveAmount;
                    } else if ( posY > goalY + moveAmount && posY > 56832 ) {
                        stepped = true;
                        posY -= moveAmount;
                    }
                    newAnim = stepped ? 23 : 139;
                    resolveWants( false );
                    // sign turns the ahead test into one expression for both sides. For example,
                    // with sign 1 and a keeper at 218368, a ball at 190000 passes because 190000 >
                    // 181760.
                    int sign = isRight ? -1 : 1;
                    // In keeperMode 1 a jumping ball within 36608 in front triggers a 40% dive
                    // attempt; failure drops to keeperMode 0.
                    if ( GameCanvas2.player.isFlagD() && sign * GameCanvas2.player.posX > sign * posX - 36608 && GameCanvas2.pendingAction == 1 ) {
                        if ( Sprite.randomRange( 0, 100 ) < 40 ) {
                            drawTile( 512, 0 );
                            // The dive animation is 152 for a ball above 8960, 150 from 5120 to
                            // 8960, and 140 lower down.
                            newAnim = GameCanvas2.player.height > 5120 ? ( GameCanvas2.player.height > 8960 ? 152 : 150 ) : 140;
                            chooseActionType();
                            moveToGoal( speed );
                        } else {
                            GameCanvas2.pendingAction = 0;
                        }
                    }
                    if ( GameCanvas2.pendingAction == 2 && isHome ) {
                        // In keeperMode 2 the player's keeper is pushed to x 15360 and kept there.
                        if ( posX < 15360 ) posX += 2560;
                        if ( posX > 15360 ) posX = 15360;
                    }
                    if ( GameCanvas2.pendingAction != 1 ) {
                        // A flying shot (flag D, speed at least 1536) within 58624 in y and inside
                        // the jump reach makes the keeper try to save it.
                        if ( GameCanvas2.player.isFlagD()
                            && GameCanvas2.player.extraX >= 1536
                            && GameCanvas2.player.posY > posY - maxStep
                            && GameCanvas2.player.posY < posY + maxStep
                            && sign * GameCanvas2.player.posX > sign * posX - jumpDist ) {
                            drawTile( 512, 1 );
                            // A ball within ±2048 in y is straight at the keeper: high balls
                            // depend on skill, and low ones are stood up (139) when slow or dived
                            // at (140).
                            if ( GameCanvas2.player.posY <= posY + 2048 && GameCanvas2.player.posY >= posY - 2048 ) {
                                if ( GameCanvas2.player.height > 2560 ) {
                                    // High balls are caught (151) only when agility is at most ten
                                    // times the excess ball speed over 4096 in units of 256, e.g.
                                    // extraX 6144 allows agility 80.
                                    if ( level <= ( GameCanvas2.player.extraX - 4096 >> 8 ) * 10 ) {
                                        newAnim = 151;
                                    } else {
                                        newAnim = 139;
                                    }
                                } else {
                                    // Example: a low shot at speed 3072 is met standing (139), and
                                    // one at 3328 is dived at (140).
                                    newAnim = GameCanvas2.player.extraX <= 3072 ? 139 : 140;
                                }
                            } else {
                                newAnim = GameCanvas2.player.height > 2560 ? 142 : 140;
                            }
                            // During a finishing move the keeper's dive is fixed: 153 or 140 by
                            // ball height when pendingAction is 2 or 3, otherwise 152.
                            if ( roundOver ) {
                                newAnim = ( GameCanvas2.pendingAction == 2 || GameCanvas2.pendingAction == 3 )
                                    ? ( GameCanvas2.player.height > 2560 ? 153 : 140 ) : 152;
                            }
                            chooseActionType();
                            if ( newAnim == 142 && posY < targetY ) newAnim = 144;
                            moveToGoal( speed );
                        } else if ( ( GameCanvas2.player.hasFlags( 9 )
                            || ( !roundOver && GameCanvas2.player.hasFlags( 128 )
                                && GameCanvas2.player.lockedTarget != -1
                                && GameCanvas2.enemies[ GameCanvas2.player.lockedTarget ].mode == 11 )
                            || ( GameCanvas2.player.hasFlags( 4 ) && GameCanvas2.player.extraX < 1536 ) )
                            && GameCanvas2.player.height <= 16384
                            && overlapsBox( new int[] { -10240, -10240, 10240, 10240 }, GameCanvas2.player )
                            && ( GameCanvas2.player.posX > 194048 || GameCanvas2.player.posX < 34560 )
                            && GameCanvas2.player.posY > 48128
                            && GameCanvas2.player.posY < 75008 ) {
                            targetX = GameCanvas2.player.posX;
                            targetY = GameCanvas2.player.posY;
                            newAnim = 140;
                            if ( GameCanvas2.player.height > 2560 && !GameCanvas2.player.isFlagA() ) {
                                newAnim = posY < targetY ? 144 : 142;
                            }
                            setMode( 12 );
                            moveToGoal( slowSpeed );
                        }
                    }
                }
            } else if ( mode == 9 ) {
                if ( !GameCanvas2.player.hasFlags( 40 ) ) {
                    moveToGoal( speed );
                    if ( animId == 139
                        && ( ( GameCanvas2.player.isFlagA() && GameCanvas2.player.lockedTarget != layer ) || GameCanvas2.player.isFlagC() ) ) {
                        setMode( 0 );
                        newAnim = 139;
                    }
                } else if ( animEnded ) {
                    if ( animId == 138 ) {
                        setMode( 0 );
                        newAnim = 139;
                    } else if ( animId == 152 ) {
                        newAnim = 158;
                    } else if ( GameCanvas2.player.isFlagE() ) {
                        newAnim = 138;
                    } else if ( GameCanvas2.player.isFlagC() ) {
                        setMode( 0 );
                        newAnim = 139;
                    }
                }
                if ( animId == 152 ) applyVelocity();
            }
            setAnimation( newAnim, direction );
        }
    }

    /** Moves towards the current target with the given speed and settles the catch animation. */
    private void moveToGoal( int step ) {
        // After the move, a finished dive returns to the standing pose 139. A finished drop (152)
        // continues with 158.
        moveToward( targetX, targetY, step );
        if ( animEnded ) {
            if ( animId == 152 ) {
                setAnimation( 158, direction );
            } else if ( animId != 139 ) {
                setMode( 0 );
                setAnimation( 139, direction );
            }
        }
    }

    /** Aims the keeper at the point where the ball's path crosses the goal area. */
    private void chooseActionType() {
        boolean fixedY = false;
        // targetY is where the ball's path from posX/posY to targetX/targetY crosses the keeper's
        // x. For example, a ball at (100000, 60000) heading for (0, 70000) and a keeper at x 11264
        // give 88736 * 10000 / 100000 + 60000 = 68873.
        if ( GameCanvas2.xor( isRight, GameCanvas2.player.posX < GameCanvas2.player.targetX ) && GameCanvas2.player.posX != GameCanvas2.player.targetX ) {
            targetX = posX;
            targetY = ( GameCanvas2.player.posX - posX ) * ( GameCanvas2.player.targetY - GameCanvas2.player.posY ) / ( GameCanvas2.player.posX - GameCanvas2.player.targetX )
                + GameCanvas2.player.posY;
            // The aim point is clamped to the goal mouth 56576..71168.
            if ( targetY < 56576 ) {
                targetY = 56576;
                fixedY = true;
            } else if ( targetY > 71168 ) {
                targetY = 71168;
                fixedY = true;
            }
        } else {
            // When the ball is not travelling that way, the keeper aims at the lower post y 71168.
            targetY = 71168;
            fixedY = true;
        }
        if ( fixedY && GameCanvas2.player.posY != GameCanvas2.player.targetY ) {
            // A clamped y moves the aim x to where the ball's path reaches that y, so the keeper
            // meets the ball at the goal mouth edge.
            targetX = ( GameCanvas2.player.targetY - targetY ) * ( GameCanvas2.player.targetX - GameCanvas2.player.posX ) / ( GameCanvas2.player.posY - GameCanvas2.player.targetY )
                + GameCanvas2.player.targetX;
        }
        clampTarget();
    }

    private void updateStalk() {
        // Units of the ball side run the carrier logic when they hold the ball and wander
        // otherwise; both then finish any turn.
        if ( engaged ) updateHunt2();
        else updateWander();
        finishAction();
        return;
    }

    /** Computer player with the ball: picks between shooting, passing, dribbling and moving on. */
    private void updateHunt2() {
        switch ( mode ) {
            // Mode -1 waits 21 frames at kickoff, then passes.
            case -1:
                setAnimation( 1, direction );
                if ( timer++ > 20 ) {
                    performSneak();
                    drawTile( 0, 1 );
                    return;
                }
                break;
            case 0: {
                if ( roundOver ) {
                    updateFinish();
                    return;
                }
                actionType = 0;
                int startX = posX, startY = posY;
                // Checks whether an opponent stands in the long reach box in front, and stores it
                // in contactIndex.
                boolean inLungeRange = approachSeek( 0, posX, posY );
                // The carrier moves at three quarters of its speed, for example 1536 at speed
                // 2048.
                moveSpeedStep( speed - ( speed >> 2 ) );
                if ( posX != startX || posY != startY ) {
                    // computeTrackSlot may overwrite target and formation, so they are saved and
                    // restored.
                    int savedTargetX = targetX, savedTargetY = targetY, savedFrame = formation;
                    GameCanvas2.computeTrackSlot( layer, startX, startY );
                    targetX = savedTargetX;
                    targetY = savedTargetY;
                    formation = savedFrame;
                }
                // Percent thresholds for each choice
                int threshDash, threshCharge, threshFlank, threshHide, threshCreep;
                // Percent bands depend on whether an opponent is close and on how far up the field
                // the player is (x beyond 115200 or 51968).
                if ( inLungeRange ) {
                    if ( posX > 115200 ) {
                        threshDash = 5;
                        threshCharge = 100;
                        threshFlank = 0;
                        threshHide = 0;
                        threshCreep = 80;
                    } else if ( posX > 51968 ) {
                        threshDash = 10;
                        threshCharge = 100;
                        threshFlank = 90;
                        threshHide = 60;
                        threshCreep = 50;
                    } else {
                        threshDash = 30;
                        threshCharge = 100;
                        threshFlank = 0;
                        threshHide = 10;
                        threshCreep = 60;
                    }
                } else {
                    contactIndex = -1;
                    if ( moved ) {
                        if ( posX > 115200 ) {
                            threshDash = 10;
                            threshCharge = 100;
                            threshFlank = 0;
                            threshHide = 0;
                            threshCreep = 80;
                        } else if ( posX > 51968 ) {
                            threshDash = 30;
                            threshCharge = 100;
                            threshFlank = 65;
                            threshHide = 22;
                            threshCreep = 50;
                        } else {
                            threshDash = 70;
                            threshCharge = 100;
                            threshFlank = 0;
                            threshHide = 10;
                            threshCreep = 85;
                        }
                        // The special action fires when the computer's bar (health[1]) is full and
                        // a roll stays below its energy, or in idleCounter mode 10 after 30
                        // animTicks. The && tests bind before the ||.
                        if ( GameCanvas2.idleCounter == -1
                            && GameCanvas2.health[ 1 ] >= 100
                            && Sprite.randomRange( 0, 100 ) < health
                            || GameCanvas2.idleCounter == 10
                            && GameCanvas2.animTick > 30 ) {
                            GameCanvas2.health[ 1 ] = 100;
                            drawTile( 33554432, 1 );
                            addScore( isHome, 6 );
                            return;
                        }
                    } else {
                        threshDash = 0;
                        threshCharge = 0;
                        threshFlank = 0;
                        threshHide = 0;
                        threshCreep = 0;
                    }
                }
                int roll = Sprite.randomRange( 0, 100 );
                // Without flag 65536 only the run to a new slot remains possible.
                if ( !hasFlag( 65536 ) ) {
                    threshDash = 0;
                    threshCreep = 0;
                    threshFlank = 0;
                    threshHide = 0;
                }
                // Thresholds are cumulative
                if ( roll < calcOffset( threshDash, 0, health ) ) {
                    performAttack();
                } else if ( roll < calcOffset( threshCreep, 1, health ) ) {
                    performSneak();
                    // performSneak has just cleared sneakFlag. The second roll may set it (30% in
                    // the attacking half, 50% in midfield); in the remaining zone it stays clear.
                    if ( inLungeRange ) {
                        int secondRoll = Sprite.randomRange( 0, 100 );
                        if ( posX > 115200 ) {
                            sneakFlag = secondRoll < 30;
                        } else if ( posX > 51968 ) {
                            sneakFlag = secondRoll < 50;
                        }
                    }
                } else if ( roll < calcOffset( threshFlank, 2, health ) ) {
                    // direction is set to 1 before the random dribble starts.
                    direction |= 1;
                    handleAttack( 1 );
                } else if ( roll < threshHide ) {
                    setMode( 7 );
                    // The first feint choice only pauses in mode 7. If the previous pause ran out
                    // (wakeFlag), it goes straight into the feint.
                    if ( wakeFlag ) updateHide();
                } else if ( roll < threshCharge ) {
                    int dirPick = roll % 3;
                    if ( formation > 5 ) {
                        formation = dirPick + 2;
                    } else if ( dirPick <= 1 ) {
                        // 2 -> 1, 3 -> 0, anything else -> 5
                        if ( formation == 2 ) formation = 1;
                        else if ( formation == 3 ) formation = 0;
                        else formation = 5;
                    } else {
                        // Example: formation 3 with dirPick 2 becomes 5, then 5 - 3 = 2.
                        formation += dirPick;
                        if ( formation > 4 ) formation -= 3;
                    }
                    // The new slot target is placed within ±15 on both axes.
                    GameCanvas2.placeSprite( layer, -15, 15, -15, 15 );
                }
                // wakeFlag only carries into the next decision when this one entered mode 7.
                if ( mode != 7 ) {
                    wakeFlag = false;
                    return;
                }
                break;
            }
            case 1:
                handleAttack( 1 );
                if ( mode == 0 ) {
                    // When the dribble ends, a new track slot is taken from no start position.
                    GameCanvas2.computeTrackSlot( layer, -1, -1 );
                    return;
                }
                break;
            case 7:
                setAnimation( 1, direction );
                // Pausing longer than patrolCounts sets wakeFlag, so the next feint choice is
                // played instead of paused again.
                if ( timer++ > patrolCounts[ GameCanvas2.characterIndex ] ) {
                    wakeFlag = true;
                    setMode( 0 );
                    return;
                }
                break;
            case 17:
                setMode( 0 );
                return;
            default:
                runState();
                break;
        }
    }

    /** Computer player without the ball and without a marking task. */
    private void updateWander() {
        switch ( mode ) {
            case -1:
                setAnimation( 0, direction );
                // While waiting at kickoff, touching a ball not aimed at this unit takes it.
                if ( GameCanvas2.player.targetIndex != layer && !GameCanvas2.player.isFlagA() && !GameCanvas2.player.isFlagE() && overlapsBox( null, GameCanvas2.player ) ) {
                    engaged = true;
                    drawTile( 1, 1 );
                    setAnimation( 1, direction );
                    return;
                }
                break;
            case 0:
                // A low loose ball with flag 8 is claimed when touched, unless idleCounter is 9.
                if ( canRecruit && GameCanvas2.idleCounter != 9 && GameCanvas2.player.targetIndex != layer && GameCanvas2.player.hasFlags( 8 )
                    && GameCanvas2.player.height <= 1280 && overlapsBox( null, GameCanvas2.player ) ) {
                    canRecruit = false;
                    engaged = true;
                    drawTile( 1, 1 );
                }
                if ( roundOver ) {
                    setAnimation( 0, direction );
                    return;
                }
                if ( hasFlag( 65536 ) ) {
                    moveSpeedStep( speed );
                }
                if ( moved ) {
                    // A settled wanderer faces the ball. Every calcWaitTime frames it picks a new
                    // spot, and the box depends on energy and formation.
                    direction2 = GameCanvas2.player.posX >= posX ? 1 : 3;
                    direction = GameCanvas2.player.posX >= posX ? 0 : 1;
                    if ( timer-- <= 0 ) {
                        timer = calcWaitTime();
                        int minX = 0;
                        int maxX = 0;
                        int minY = 0;
                        int maxY = 0;
                        // Example: above energy 60 and formation 0 the box is x -20..0 and y
                        // 20..80. At energy 30 or less all bounds stay 0.
                        if ( health > 60 ) {
                            minX = 40;
                            maxX = 80;
                            if ( formation != 0 && formation != 6 ) {
                                if ( formation == 1 || formation == 7 ) {
                                    minY = -80;
                                    maxY = -20;
                                    minX = -20;
                                    maxX = 0;
                                }
                            } else {
                                minY = 20;
                                maxY = 80;
                                minX = -20;
                                maxX = 0;
                            }
                        } else if ( health > 30 ) {
                            minX = 20;
                            maxX = 60;
                            if ( formation != 0 && formation != 6 ) {
                                if ( formation == 1 || formation == 7 ) {
                                    minY = -50;
                                    maxY = 0;
                                    minX = -10;
                                    maxX = 0;
                                }
                            } else {
                                minY = 0;
                                maxY = 50;
                                minX = -10;
                                maxX = 0;
                            }
                        }
                        GameCanvas2.placeSprite( layer, minX, maxX, minY, maxY );
                        return;
                    }
                }
                break;
            case 1:
                handleAttack( 1 );
                return;
            case 5:
            case 23:
                // After its tackle animation a wanderer returns to mode 0.
                if ( animEnded ) {
                    setMode( 0 );
                    return;
                }
                break;
            case 7:
                setAnimation( 0, direction );
                if ( timer++ > patrolCounts[ GameCanvas2.characterIndex ] ) {
                    setMode( 0 );
                    return;
                }
                break;
            default:
                runState();
                break;
        }
    }

    /** Computer defender: marks its opponent and tackles when possible. */
    private void updateHunt() {
        if ( mode == -1 ) {
            setAnimation( 0, direction );
            // While waiting at kickoff, the same pickup rule as for wanderers applies.
            if ( GameCanvas2.player.targetIndex != layer && !GameCanvas2.player.isFlagA() && !GameCanvas2.player.isFlagE() && overlapsBox( null, GameCanvas2.player ) ) {
                engaged = true;
                drawTile( 1, 1 );
                setAnimation( 1, direction );
            }
        } else if ( mode == 0 ) {
            if ( cooldown > 0 ) {
                cooldown--;
            }
            // An interceptor touching the ball (flags 14 without 144, low) claims it. If the ball
            // is in its jumping state D, the interceptor falls instead: jobKind 7 for slow balls,
            // 6 for faster ones.
            if ( GameCanvas2.player.hasFlags( 14 ) && !GameCanvas2.player.hasFlags( 144 ) && canRecruit && GameCanvas2.player.height <= 1280 && overlapsBox( null, GameCanvas2.player ) ) {
                canRecruit = false;
                drawTile( 256, 1 );
                if ( GameCanvas2.player.isFlagD() ) {
                    setMode( 2 );
                    // A jumping ball makes the interceptor fall; slow balls (<= 10240) use fall 7,
                    // faster ones 6.
                    jobKind = GameCanvas2.player.extraX <= 10240 ? 7 : 6;
                    updateKnockdown();
                }
                return;
            }
            followTarget();
            if ( GameCanvas2.enemies[ assignedIndex ].engaged ) {
                // After falling for a feint, the marker slides in (129) as soon as the carrier is
                // inside the medium box.
                if ( !canAdvance && inReach( direction2, posX, posY, GameCanvas2.enemies[ assignedIndex ].posX, GameCanvas2.enemies[ assignedIndex ].posY, 4 ) ) {
                    beginPounce( 129 );
                }
                // Example at characterIndex 0: on a failed 30% roll cooldown becomes 58, so 19
                // frames pass before it drops below 40 and allows another try.
                if ( cooldown < tackleCooldowns[ GameCanvas2.characterIndex ] && overlaps( GameCanvas2.enemies[ assignedIndex ] ) ) {
                    if ( Sprite.randomRange( 0, 100 ) < attackChances[ GameCanvas2.characterIndex ] ) {
                        beginPounce( 127 );
                    } else {
                        cooldown = tackleCooldowns[ GameCanvas2.characterIndex ] + 18;
                    }
                }
                // idleStreak counts frames in which the marked opponent did not move. A feinting
                // opponent (mode 14) that moves does not reset it.
                if ( GameCanvas2.enemies[ assignedIndex ].posX == broadcastX && GameCanvas2.enemies[ assignedIndex ].posY == broadcastY ) {
                    idleStreak++;
                } else {
                    broadcastX = GameCanvas2.enemies[ assignedIndex ].posX;
                    broadcastY = GameCanvas2.enemies[ assignedIndex ].posY;
                    if ( GameCanvas2.enemies[ assignedIndex ].mode != 14 ) {
                        idleStreak = 0;
                    }
                }
                // A dribbling opponent inside the short box is tackled with the same chance and
                // cooldown rule.
                if ( cooldown < tackleCooldowns[ GameCanvas2.characterIndex ] && GameCanvas2.enemies[ assignedIndex ].mode == 1
                    && inReach( direction2, posX, posY, GameCanvas2.enemies[ assignedIndex ].posX, GameCanvas2.enemies[ assignedIndex ].posY, 1 ) ) {
                    if ( Sprite.randomRange( 0, 100 ) < attackChances[ GameCanvas2.characterIndex ] ) {
                        beginPounce( 127 );
                    } else {
                        cooldown = tackleCooldowns[ GameCanvas2.characterIndex ] + 18;
                    }
                } else if ( cooldown == 0 && inReach( direction2, posX, posY, GameCanvas2.enemies[ assignedIndex ].posX, GameCanvas2.enemies[ assignedIndex ].posY, 4 ) ) {
                    // The kind depends on facing. Same facing: standing 40%, sliding 60%.
                    // Perpendicular: 30% standing, 15% sliding, the rest no tackle. Opposite
                    // facing: standing.
                    int kind = -1;
                    int roll = Sprite.randomRange( 0, 100 );
                    if ( direction2 == GameCanvas2.enemies[ assignedIndex ].direction2 ) {
                        kind = roll < 40 ? 0 : 1;
                    } else if ( direction2 - GameCanvas2.enemies[ assignedIndex ].direction2 != 2 && direction2 - GameCanvas2.enemies[ assignedIndex ].direction2 != -2 ) {
                        if ( roll < 30 ) {
                            kind = 0;
                        } else if ( roll < 45 ) {
                            kind = 1;
                        }
                    } else {
                        kind = 0;
                    }
                    // Example: energy 50 at characterIndex 1 gives 50 + 20 = 70, so the tackle
                    // goes ahead about 70% of the time.
                    if ( kind >= 0 && health + scoreOffsets[ GameCanvas2.characterIndex ] > Sprite.randomRange( 0, 100 ) ) {
                        beginPounce( kind == 1 ? 129 : 127 );
                    } else {
                        cooldown = 18;
                    }
                } else if ( GameCanvas2.xor( isRight, posX <= GameCanvas2.enemies[ assignedIndex ].posX ) && GameCanvas2.xor( isRight, GameCanvas2.enemies[ assignedIndex ].posX > 115200 ) ) {
                    // Opponent got past: swap marking with the nearest teammate
                    int nearest = findClosestActor( assignedIndex, true );
                    int swapped = GameCanvas2.enemies[ nearest ].assignedIndex;
                    GameCanvas2.enemies[ nearest ].assignedIndex = assignedIndex;
                    assignedIndex = swapped;
                    // After the swap the unit takes a new spot 12..20 from its new mark and ±20
                    // across.
                    GameCanvas2.placeSprite( layer, 12, 20, -20, 20 );
                    extraX = speed;
                }
            } else {
                int holder;
                // When the ball carrier is ahead in the long box and is not a keeper, this unit
                // takes it over if it is at least as close as the carrier's current marker. That
                // marker takes this unit's old mark.
                if ( ( holder = ballHolderAhead() ) >= 0 && holder != 3 && holder != 7 && GameCanvas2.xor( isRight, GameCanvas2.enemies[ assignedIndex ].posX > 115200 ) ) {
                    int marker = -1;
                    for ( int i = 0; i < 8; i++ ) {
                        if ( GameCanvas2.enemies[ i ].assignedIndex == holder ) {
                            marker = i;
                            break;
                        }
                    }
                    if ( marker == -1 || distanceSq( GameCanvas2.enemies[ holder ].posX, GameCanvas2.enemies[ holder ].posY, GameCanvas2.enemies[ marker ].posX, GameCanvas2.enemies[ marker ].posY )
                        >= distanceSq( GameCanvas2.enemies[ holder ].posX, GameCanvas2.enemies[ holder ].posY, posX, posY ) ) {
                        if ( marker != -1 ) {
                            GameCanvas2.enemies[ marker ].assignedIndex = assignedIndex;
                            GameCanvas2.placeSprite( marker, 12, 20, -20, 20 );
                            GameCanvas2.enemies[ marker ].extraX = speed;
                        }
                        assignedIndex = holder;
                        GameCanvas2.placeSprite( layer, 12, 20, -20, 20 );
                        extraX = speed;
                    }
                }
            }
        } else if ( mode == 14 ) {
            // While falling for a feint the marker plays animation 135, then stands up in place.
            setAnimation( 135, direction );
            if ( animEnded ) {
                setMode( 0 );
                setAnimation( 23, direction );
                GameCanvas2.placeSprite( layer, 0, 0, 0, 0 );
                // After falling for a feint the player stops following until canAdvance is set
                // again.
                canAdvance = false;
            }
        } else {
            runState();
        }
        finishAction();
    }

    /** Steps towards a point at the given speed; returns the remaining distance. */
    private int moveToward( int goalX, int goalY, int step, int moveMode, boolean collide ) {
        int dy = goalY - posY;
        int dx = goalX - posX;
        // approxDistance gives the length used to split the step between the axes.
        int dist = approxDistance( dx, dy );
        if ( dist == 0 ) {
            // At the goal, ball-side units show their pose with or without the ball; markers face
            // the attack direction in animation 23.
            if ( ( state & 0xffff ) != 0 ) {
                setAnimation( engaged ? 1 : 0, direction );
            } else {
                direction = isRight ? 0 : 1;
                setAnimation( 23, direction );
            }
            busy = false;
            stepX = 0;
            stepY = 0;
            return 0;
        }
        if ( dist <= step ) {
            stepX = dx;
            stepY = dy;
        } else {
            // Example: dx 3000, dy 4000, dist 5000, step 1000 give 600 and 800, or 600 and 640
            // while adjusting.
            stepX = dx * step / dist;
            stepY = dy * step / dist;
            if ( adjusting ) {
                stepY = stepY * 80 / 100;
            }
        }
        // During a turn the step is computed but not applied, so the unit turns on the spot.
        if ( busy ) {
            return dist;
        }
        posX += stepX;
        posY += stepY;
        // Moving without collide only keeps the unit on the field.
        resolveWants( collide );
        sendCommand( stepX, stepY, moveMode );
        return dist;
    }

    /**
     * Runs towards a point so that it is reached in about the given number of frames.
     * Returns true only when steps is 0, in which case the x offset is applied at once.
     */
    private boolean approachInSteps( int goalX, int goalY, int steps ) {
        int dy = goalY - posY;
        int dx = goalX - posX;
        int dist = approxDistance( dx, dy );
        // frames is how long the run takes at normal speed. For example, dist 12000 at speed 2000
        // gives 7.
        int frames = dist / speed + 1;
        direction2 = isRight ? 1 : 3;
        direction = isRight ? 0 : 1;
        int anim;
        if ( steps == 1 ) {
            anim = rank != 0 ? 164 : 160;
            // The receive animation gets the +2 variant when this unit is level with or below the
            // unit the ball targets, or, with no target, when it is above y 64000.
            if ( GameCanvas2.player.targetIndex != -1 && posY >= GameCanvas2.enemies[ GameCanvas2.player.targetIndex ].posY || GameCanvas2.player.targetIndex == -1 && posY < 64000 ) {
                anim += 2;
            }
        } else {
            if ( steps == 0 ) {
                // With steps 0 only the x gap is closed at once.
                posX += dx;
                return true;
            }
            if ( finishMove == 32768 ) {
                anim = 194;
            } else {
                anim = 2;
            }
        }
        setAnimation( anim, direction );
        // The speed is set so the unit arrives in steps frames. In the example, steps 4 gives
        // 12000 / 4 = 3000 per frame, steps 7 gives speed, and steps 10 gives slowSpeed.
        if ( frames < steps ) {
            extraX = slowSpeed;
        } else if ( frames > steps ) {
            extraX = dist / steps;
        } else {
            extraX = speed;
        }
        if ( finishMove == 32768 ) {
            extraX = 3840;
        }
        if ( dist <= extraX ) {
            stepX = dx;
            stepY = dy;
        } else {
            stepX = dx * extraX / dist;
            stepY = dy * extraX / dist;
        }
        posX += stepX;
        posY += stepY;
        // The unit is kept on the field while skipping the normal offset once.
        skipOffset = true;
        clampPosition();
        busy = false;
        return false;
    }

    /** Checks whether an opponent stands within the given reach in front of the point. */
    private boolean approachSeek( int range, int fromX, int fromY ) {
        // The exclusive end skips the keeper, and the first opponent in reach wins.
        int startIndex = isHome ? 4 : 0;
        int endIndex = isHome ? 7 : 3;
        int dir = isRight ? 1 : 3;
        contactIndex = -1;
        for ( int idx = startIndex; idx < endIndex; idx++ ) {
            if ( inReach( dir, fromX, fromY, GameCanvas2.enemies[ idx ].posX, GameCanvas2.enemies[ idx ].posY, range ) ) {
                contactIndex = idx;
                return true;
            }
        }
        return false;
    }

    /** Checks whether an opponent marking this ball carrier is close behind it. */
    private boolean checkFlank() {
        boolean found = false;
        contactIndex = -1;
        // Only a ball carrier facing sideways checks for a marker, and keepers are included in the
        // scan.
        if ( engaged && direction2 != 0 && direction2 != 2 ) {
            int startIndex = isHome ? 4 : 0;
            int endIndex = isHome ? 7 : 3;
            for ( int idx = startIndex; idx <= endIndex; idx++ ) {
                if ( GameCanvas2.enemies[ idx ].assignedIndex == layer && GameCanvas2.enemies[ idx ].mode != 2 ) {
                    int otherX = GameCanvas2.enemies[ idx ].posX;
                    // A marker counts only on the side this unit faces: to the right while facing
                    // 1, to the left while facing 3. A marker on the other side is not reported.
                    if ( posX <= otherX ) {
                        int[] box;
                        if ( direction2 == 3 ) {
                            // The box reaches 11008 behind and 1536 in front, so only markers on
                            // the far side count.
                            box = new int[] { -11008, -3072, 1536, 3072 };
                        } else {
                            box = new int[] { -1536, -3072, 11008, 3072 };
                        }
                        if ( overlapsBox( box, GameCanvas2.enemies[ idx ] ) ) {
                            if ( direction2 == 3 ) {
                                found = false;
                            } else {
                                found = true;
                            }
                        }
                    } else {
                        int[] box;
                        if ( direction2 == 1 ) {
                            box = new int[] { -1536, -3072, 11008, 3072 };
                        } else {
                            box = new int[] { -11008, -3072, 1536, 3072 };
                        }
                        if ( overlapsBox( box, GameCanvas2.enemies[ idx ] ) ) {
                            if ( direction2 == 1 ) {
                                found = false;
                            } else {
                                found = true;
                            }
                        }
                    }
                    if ( found ) {
                        contactIndex = idx;
                        return found;
                    }
                }
            }
            return found;
        }
        return false;
    }

    /** Returns the ball carrier's index if it is ahead and within reach, else -1. */
    private int ballHolderAhead() {
        // Only a held ball counts, with the carrier on the side that xor of isRight and the x test
        // picks, and inside the long reach box.
        if ( GameCanvas2.player.isFlagA() && GameCanvas2.xor( isRight, posX > GameCanvas2.enemies[ GameCanvas2.player.lockedTarget ].posX )
            && inReach( direction2, posX, posY, GameCanvas2.enemies[ GameCanvas2.player.lockedTarget ].posX, GameCanvas2.enemies[ GameCanvas2.player.lockedTarget ].posY, 0 ) ) {
            return GameCanvas2.player.lockedTarget;
        }
        return -1;
    }

    /** Checks whether a point lies in the reach box in front of a position facing dir. */
    private static boolean inReach( int dir, int fromX, int fromY, int toX, int toY, int range ) {
        int back = 0;
        int length;
        int width;
        // Range 0 is the long box (16384 by 5120 starting 5120 behind), 4 medium, 3 widest with
        // 5120 in front, any other value short.
        if ( range == 0 ) {
            length = 16384;
            width = 5120;
            back = -5120;
        } else if ( range == 4 ) {
            length = 11008;
            width = 2560;
        } else if ( range == 3 ) {
            length = 22016;
            width = 11008;
            back = 5120;
        } else {
            length = 4608;
            width = 2048;
        }
        // For dir 0 and 2 the box is turned: length runs along y and width along x, and back is
        // not used.
        int reachX = length;
        int reachY = width;
        if ( dir == 0 || dir == 2 ) {
            reachX = width;
            reachY = length;
        }
        boolean inside = false;
        if ( dir == 1 ) {
            // Example for dir 1 with the short box: toX must lie in (fromX, fromX + 4608) and toY
            // in (fromY - 2048, fromY + 2048).
            if ( fromX + reachX > toX && fromX + back < toX && fromY + reachY > toY && fromY - reachY < toY ) {
                inside = true;
            }
        } else if ( dir == 3 ) {
            if ( fromX - reachX < toX && fromX - back > toX && fromY + reachY > toY && fromY - reachY < toY ) {
                inside = true;
            }
        } else if ( dir == 2 ) {
            if ( fromY + reachX > toY && fromY < toY && fromX + reachY > toX && fromX - reachY < toX ) {
                inside = true;
            }
        } else if ( dir == 0 && fromY - reachX < toY && fromY > toY && fromX + reachY > toX && fromX - reachY < toX ) {
            inside = true;
        }
        return inside;
    }

    /** Finishes a running turn animation and sets the new facing. */
    private void finishAction() {
        if ( busy ) {
            // Turn animations are 8..21. When one ends it fixes the new facing: 8/9 reverse
            // sideways, 10/11/20/21 face up, 12/13/18/19 face down, 14..17 face sideways by
            // direction.
            if ( animId >= 8 && animId <= 21 ) {
                if ( animEnded ) {
                    int base = engaged ? 1 : 0;
                    int anim = -1;
                    if ( animId != 8 && animId != 9 ) {
                        if ( animId != 10 && animId != 11 && animId != 20 && animId != 21 ) {
                            if ( animId != 12 && animId != 13 && animId != 18 && animId != 19 ) {
                                if ( animId == 14 || animId == 15 || animId == 16 || animId == 17 ) {
                                    direction2 = direction == 1 ? 3 : 1;
                                    anim = 2;
                                }
                            } else {
                                direction2 = 2;
                                direction = 0;
                                anim = 6;
                            }
                        } else {
                            direction2 = 0;
                            direction = 0;
                            anim = 4;
                        }
                    } else {
                        if ( direction == 0 ) {
                            direction2 = 3;
                            direction = 1;
                        } else {
                            direction2 = 1;
                            direction = 0;
                        }
                        anim = 2;
                    }
                    if ( anim != -1 ) {
                        setAnimation( anim + base, direction );
                    }
                    busy = false;
                    return;
                }
                // While the turn plays, the unit moves by the animation's own offsets.
                busy = true;
                applyVelocity();
                return;
            }
            // Any other animation ends a turn at once.
            busy = false;
        }
    }

    /** Starts the turn animation towards dir; returns false if no turn is needed. */
    private boolean turnTo( int dir ) {
        int base = engaged ? 1 : 0;
        // From a sideways facing a turn plays 10 (up), 12 (down) or 8 (reverse). From a vertical
        // facing it plays 20, 18, or 14/16 to a side.
        if ( direction2 != 3 && direction2 != 1 || dir == direction2 ) {
            if ( direction2 != 2 && direction2 != 0 || dir == direction2 ) {
                return false;
            }
            animId = -1;
            if ( dir == 3 ) {
                direction = 1;
            }
            int anim;
            if ( dir == 0 ) {
                anim = 20;
            } else if ( dir == 2 ) {
                anim = 18;
            } else {
                anim = direction2 == 0 ? 14 : 16;
            }
            setAnimation( anim + base, direction );
            return true;
        }
        animId = -1;
        int anim;
        if ( dir == 0 ) {
            anim = 10;
        } else if ( dir == 2 ) {
            anim = 12;
        } else {
            anim = 8;
        }
        setAnimation( anim + base, direction );
        return true;
    }

    /** Picks the movement animation for a step and starts a turn when the direction changes. */
    private void sendCommand( int dx, int dy, int moveMode ) {
        int turn = -1;
        int anim;
        if ( moveMode == 1 ) {
            // Walking picks the run animation by the larger axis: 2 sideways, 4 up, 6 down. It
            // also asks for a turn to that direction.
            if ( ( dx >= 0 ? dx : -dx ) >= ( dy >= 0 ? dy : -dy ) ) {
                anim = 2;
                if ( direction2 == 1 ) {
                    direction = 0;
                } else if ( direction2 == 3 ) {
                    direction = 1;
                } else if ( dx < 0 ) {
                    direction = 1;
                }
                if ( dx < 0 ) {
                    turn = 3;
                } else if ( dx > 0 ) {
                    turn = 1;
                }
            } else if ( dy < 0 ) {
                anim = 4;
                turn = 0;
            } else {
                anim = 6;
                turn = 2;
            }
        } else if ( moveMode == 2 ) {
            anim = 23;
        } else if ( moveMode == 16 ) {
            anim = 25;
        } else if ( moveMode == 8 ) {
            anim = 29;
        } else if ( moveMode == 4 ) {
            anim = 0;
            // Stopping (mode 4) turns a vertically facing unit back towards the attack direction.
            if ( !busy && ( direction2 == 0 || direction2 == 2 ) ) {
                turn = isRight ? 1 : 3;
            }
        } else {
            anim = -1;
        }
        if ( moveMode > 0 ) {
            // Modes 2, 8 and 16 (mask 0x1a) face the attack direction and keep their animation.
            // Modes 1 and 4 add 1 for the variant with the ball, for example 4 becomes 5 when
            // moving up with the ball.
            if ( ( moveMode & 0x1a ) != 0 ) {
                direction = isRight ? 0 : 1;
                direction2 = isRight ? 1 : 3;
            } else {
                anim = engaged ? anim + 1 : anim;
            }
            if ( !busy ) {
                setAnimation( anim, direction );
            }
        }
        // A needed turn sets busy, so movement pauses until finishAction ends it.
        if ( turn != -1 && turnTo( turn ) ) {
            busy = true;
        }
    }

    /** Dribble trick (state 1): starts it, runs it and knocks over opponents it passes. */
    private void handleAttack( int kind ) {
        // The first call starts the trick. Later calls run it, watch for a shot and resolve
        // contact.
        if ( mode != 1 ) {
            setAnimation( chooseAttackAnim( kind ), direction );
            setMode( 1 );
            hasAct = false;
        } else {
            if ( !roundOver ) {
                readComboInput();
                // Tricks 53, 56, 59 and 64 facing the attack direction can become a shot. The
                // player's side needs a buffered shot in the first 8 frames; the computer rolls at
                // frame 8 (30% in its own third, 20% in midfield).
                if ( ( animId == 53 || animId == 56 || animId == 59 || animId == 64 ) && ( isRight ? direction == 0 : direction == 1 ) ) {
                    if ( timer < 8 && isHome ) {
                        if ( wantsAttack ) {
                            GameCanvas2.actionIndex = 16;
                            performAttack();
                        }
                    } else if ( timer == 8 && !isHome ) {
                        int chance = posX < 51968 ? 30 : posX < 115200 ? 20 : 0;
                        if ( Sprite.randomRange( 0, 100 ) < chance ) {
                            performAttack();
                        }
                    }
                }
            }
            // On the third frame the trick pays 12 power, except for the turn-back.
            if ( timer++ == 2 ) {
                if ( GameCanvas2.idleCounter == 5 ) {
                    GameCanvas2.bubbleDone = true;
                }
                if ( actionType != 4 ) {
                    if ( isHome ) {
                        GameCanvas2.actionIndex = 1;
                    }
                    addPower( 12, 0, isHome, false );
                }
            }
        }
        if ( animEnded ) {
            // A finished trick counts stat 3 and the grid tally, raises morale, and then carries
            // out any buffered shot or pass.
            addScore( isHome, 3 );
            GameCanvas2.grid[ layer ][ 3 ]++;
            adjustMorale( 1, isHome );
            setMode( 0 );
            setAnimation( engaged ? 1 : 0, direction );
            continueCombo();
            return;
        }
        if ( engaged ) {
            int startX = posX;
            applyVelocity();
            // While carrying the ball the trick knocks over the opponent found earlier: by overlap
            // (fall 2) or by passing its x (fall 7), once per trick. For example, starting at 1000
            // with the opponent at 1200 and ending at 1400 counts as passing.
            if ( !hasAct && canRecruit && contactIndex != -1 && actionType != 4 && GameCanvas2.enemies[ contactIndex ].mode != 2
                && GameCanvas2.enemies[ contactIndex ].mode != 23 ) {
                int hit = 0;
                if ( overlaps( GameCanvas2.enemies[ contactIndex ] ) ) {
                    hit = 1;
                } else if ( GameCanvas2.xor( startX < GameCanvas2.enemies[ contactIndex ].posX, posX < GameCanvas2.enemies[ contactIndex ].posX ) ) {
                    hit = 2;
                }
                if ( hit != 0 ) {
                    hasAct = true;
                    canRecruit = false;
                    GameCanvas2.enemies[ contactIndex ].setMode( 2 );
                    GameCanvas2.enemies[ contactIndex ].jobKind = hit == 1 ? 2 : 7;
                }
            }
        }
    }

    /** Picks the dribble animation from the held keys (kind 0) or at random. */
    private int chooseAttackAnim( int kind ) {
        // kind 2 is the finishing dribble, kind 1 a random pick, and kind 0 follows the held keys.
        int anim = 0;
        int group = -1;
        int keys = GameCanvas2.heldKeys;
        int low = 0;
        int high = 1;
        if ( kind == 2 ) {
            group = 4;
            keys = 268435456;
        } else {
            // Energy selects the animation index range: below 30 it is 0..2, below 60 1..3,
            // otherwise 2..3.
            if ( health < 30 ) {
                low = 0;
                high += 2;
            } else if ( health < 60 ) {
                low = 1;
                high += 3;
            } else {
                low = 2;
                high += 3;
            }
            if ( kind == 1 ) {
                // Group 3 (67/69) can only come from this random pick, since randomRange(0, 4)
                // yields 0..3.
                group = Sprite.randomRange( 0, 4 );
                keys = 268435456;
            } else if ( GameCanvas2.testMask( keys, 3585 ) ) {
                group = 0;
            } else if ( GameCanvas2.testMask( keys, 229378 ) ) {
                group = 1;
            } else if ( GameCanvas2.testMask( keys, 20492 ) ) {
                group = 2;
            }
        }
        actionType = 2;
        if ( group == 0 ) {
            anim = idleFrames[ Sprite.randomRange( low, high ) ];
        } else if ( group == 1 ) {
            anim = walkFrames[ Sprite.randomRange( low, high ) ];
        } else if ( group == 3 ) {
            anim = Sprite.randomRange( 0, 2 ) == 0 ? 67 : 69;
        } else if ( group == 2 ) {
            boolean close = false;
            if ( contactIndex != -1 ) {
                int ahead = 0;
                if ( direction2 == 1 && GameCanvas2.testMask( keys, 16392 ) ) {
                    ahead = GameCanvas2.enemies[ contactIndex ].posX - posX;
                } else if ( direction2 == 3 && GameCanvas2.testMask( keys, 4100 ) ) {
                    ahead = posX - GameCanvas2.enemies[ contactIndex ].posX;
                }
                int dy = posY - GameCanvas2.enemies[ contactIndex ].posY;
                // The shoulder charge needs the opponent 5120..12544 ahead, -2560..3840 off in y,
                // and facing differently.
                if ( ahead >= 5120 && ahead <= 12544 && dy >= -2560 && dy <= 3840 && direction2 != GameCanvas2.enemies[ contactIndex ].direction2 ) {
                    close = true;
                }
            }
            if ( close ) {
                anim = 45;
                actionType = 3;
                GameCanvas2.enemies[ contactIndex ].setMode( 2 );
                GameCanvas2.enemies[ contactIndex ].jobKind = 2;
            } else {
                int pick;
                if ( ( pick = Sprite.randomRange( 0, 3 ) ) == 0 ) {
                    anim = 64;
                } else if ( pick == 1 ) {
                    anim = 53;
                } else {
                    anim = 47;
                    actionType = 3;
                }
                // Holding the key opposite to the facing turns the trick into the turn-back 27.
                if ( direction2 == 1 && GameCanvas2.testMask( keys, 4100 ) || direction2 == 3 && GameCanvas2.testMask( keys, 16392 ) ) {
                    actionType = 4;
                    anim = 27;
                }
            }
        } else if ( group == 4 ) {
            anim = runFrames[ Sprite.randomRange( 0, runFrames.length ) ];
        }
        return anim;
    }

    /** True when a direction key leads away from an opponent at otherX. */
    private boolean canDetect( int otherX ) {
        // Any held plain direction key counts. A diagonal counts only when it points to the side
        // the unit faces with the opponent on that side.
        if ( GameCanvas2.heldKeys != 0 && ( direction2 == 1 && posX < otherX && ( GameCanvas2.isKeyHeld( 2048 ) || GameCanvas2.isKeyHeld( 131072 ) )
            || direction2 == 3 && posX > otherX && ( GameCanvas2.isKeyHeld( 512 ) || GameCanvas2.isKeyHeld( 32768 ) ) || GameCanvas2.isKeyHeld( 1025 )
            || GameCanvas2.isKeyHeld( 65538 ) || GameCanvas2.isKeyHeld( 4100 ) || GameCanvas2.isKeyHeld( 16392 ) ) ) {
            return true;
        }
        return false;
    }

    /** Buffers a shoot or pass key press for the end of the current move. */
    private static void readComboInput() {
        // The shot takes priority over the pass, and each needs its own allowed flag.
        if ( GameCanvas2.isKeyHeld( 256 ) && hasFlag( 512 ) ) {
            wantsAttack = true;
            wantsPass = false;
            return;
        }
        if ( GameCanvas2.isKeyHeld( 8208 ) && hasFlag( 256 ) ) {
            wantsAttack = false;
            wantsPass = true;
        }
    }

    private void continueCombo() {
        // Only the player's side carries out buffered requests; for others they are dropped.
        if ( wantsAttack && isHome ) {
            performAttack();
            return;
        }
        if ( wantsPass && isHome ) {
            performSneak();
            return;
        }
        wantsAttack = false;
        wantsPass = false;
    }

    /** Shot: starts the shooting animation and kicks the ball once it ends. */
    private void performAttack() {
        // The first call picks the shot animation, and later calls wait for it to end and release
        // the ball.
        if ( !hasFlag( 4 ) ) {
            return;
        }
        if ( mode != 4 ) {
            direction2 = isRight ? 1 : 3;
            direction = isRight ? 0 : 1;
            int anim;
            if ( ( finishMove & 0x18080 ) != 0 ) {
                anim = 122;
            } else if ( finishMove == 256 ) {
                anim = 188;
            } else if ( finishMove == 64 ) {
                anim = 120;
            } else if ( finishMove == 524288 ) {
                anim = 204;
            } else if ( mode == 1 ) {
                // A shot out of a trick uses that trick's shot variant (animId + 2). It also
                // drains 5% of the opposing keeper's energy, for example 4 at energy 80.
                animId += 2;
                anim = animId;
                int keeper = isHome ? 7 : 3;
                GameCanvas2.enemies[ keeper ].addHealth( -5 * GameCanvas2.enemies[ keeper ].health / 100 );
            } else if ( mode == 14 ) {
                if ( animId == 116 ) {
                    anim = 223;
                    animId = 223;
                } else {
                    anim = 225;
                    animId = 225;
                }
            } else if ( isRight && posX > 194048 || !isRight && posX < 34560 ) {
                // Close to goal the animation depends on y: 78 near the top, 80 near the bottom,
                // 105 in the middle.
                if ( posY < 40192 ) {
                    anim = 78;
                } else if ( posY > 82944 ) {
                    anim = 80;
                } else {
                    anim = 105;
                }
            } else {
                anim = 75;
            }
            setAnimation( anim, direction );
            setMode( 4 );
            wantsAttack = false;
            wantsPass = false;
            return;
        }
        // Each shooting animation maps to a ball power. Any other finished animation is a
        // follow-through and returns the unit to idle.
        if ( animEnded ) {
            int power = -1;
            switch ( animId ) {
                case 55:
                case 58:
                case 61:
                case 66:
                case 75:
                case 78:
                case 80:
                case 87:
                    power = 5;
                    break;
                case 83:
                case 95:
                case 99:
                case 102:
                case 223:
                case 225:
                    power = 7;
                    break;
                case 91:
                    power = 17;
                    break;
                case 105:
                    power = 8;
                    break;
                case 120:
                case 125:
                case 178:
                case 188:
                case 200:
                case 204:
                    power = 9;
                    break;
                case 122:
                case 186:
                    power = 10;
                    break;
                case 191:
                    power = 15;
                    break;
                default:
                    setMode( 0 );
                    setAnimation( 0, direction );
                    if ( isHome ) {
                        GameCanvas2.clearHeldFlags();
                    }
                    break;
            }
            if ( power != -1 ) {
                // Audio track 10 is queued when the ball leaves the foot.
                GameCanvas2.queueTrack( 10 );
                // During a finishing move the first opponent more than 29184 ahead inside the goal
                // mouth is remembered for the effect.
                if ( roundOver && !flagReady && finishMove != 65536 ) {
                    secondaryIndex = -1;
                    int startIndex = isHome ? 4 : 0;
                    int endIndex = isHome ? 7 : 3;
                    for ( int idx = startIndex; idx < endIndex; idx++ ) {
                        int ahead;
                        if ( ( ahead = isRight ? GameCanvas2.enemies[ idx ].posX - posX : posX - GameCanvas2.enemies[ idx ].posX ) > 29184 && GameCanvas2.enemies[ idx ].posY > 56576
                            && GameCanvas2.enemies[ idx ].posY < 71168 ) {
                            secondaryIndex = idx;
                            break;
                        }
                    }
                }
                // Only the unit holding the claim kicks the ball: stat 1, grid tally, release, and
                // ball phase with the power and spriteState[2].
                if ( canRecruit ) {
                    addScore( isHome, 1 );
                    GameCanvas2.grid[ layer ][ 1 ]++;
                    canRecruit = false;
                    drawTile( 8, 1 );
                    GameCanvas2.player.setPhase( power, spriteState[ 2 ] );
                }
                // Trick shots end with follow-through 92. Other shots play their next id and add 4
                // power directly.
                if ( animId != 55 && animId != 58 && animId != 61 && animId != 66 ) {
                    addPower( 4, 0, isHome, true );
                    setAnimation( animId + 1, direction );
                } else {
                    setAnimation( 92, direction );
                }
                idleTimer = 0;
                if ( GameCanvas2.idleCounter == 3 ) {
                    GameCanvas2.bubbleDone = true;
                }
            }
        }
        // The idle pose does not move.
        if ( animId != 0 ) {
            applyVelocity();
        }
    }

    /** Pass: picks the receiver, starts the pass animation and releases the ball once it ends. */
    private void performSneak() {
        // The first call chooses the receiver and the animation; later calls handle lobs and the
        // release.
        if ( !hasFlag( 2 ) ) {
            return;
        }
        if ( mode != 3 && mode != 16 ) {
            // Finishing moves 16, 2048, 4096 and 1048576 (mask 0x101810) keep the receiver
            // canUseFinish picked.
            if ( ( finishMove & 0x101810 ) == 0 ) {
                targetIndex = findClosestActor( -1, false );
                // A computer passer skips a receiver with an opponent in front and takes the first
                // other outfield teammate.
                if ( !isHome && GameCanvas2.enemies[ targetIndex ].approachSeek( 0, GameCanvas2.enemies[ targetIndex ].posX, GameCanvas2.enemies[ targetIndex ].posY ) ) {
                    for ( int idx = 4; idx <= 6; idx++ ) {
                        if ( idx != layer && idx != targetIndex ) {
                            targetIndex = idx;
                            break;
                        }
                    }
                }
            } else if ( finishMove == 1048576 ) {
                // Move 1048576 passes to the next outfield teammate and wraps: layer 2 gives 3,
                // which becomes 0.
                targetIndex = layer + 1;
                if ( targetIndex == 3 || targetIndex == 7 ) {
                    targetIndex -= 3;
                }
            }
            boolean special = false;
            int anim;
            if ( mode == 14 ) {
                anim = animId == 116 ? 118 : 119;
                animId = anim;
            } else {
                if ( direction2 == 0 || direction2 == 2 ) {
                    direction2 = isRight ? 1 : 3;
                    direction = isRight ? 0 : 1;
                }
                int lead = isRight ? 10240 : -10240;
                // The pass animation depends on whether the receiver is ahead by more than 10240.
                if ( GameCanvas2.enemies[ targetIndex ].posX + lead < posX && direction2 == 1 || GameCanvas2.enemies[ targetIndex ].posX + lead > posX && direction2 == 3 ) {
                    anim = 33;
                } else {
                    anim = 31;
                }
            }
            screenMode = 0;
            if ( finishMove == 16 ) {
                special = true;
                anim = 182;
            } else if ( finishMove == 262144 ) {
                special = true;
                anim = 202;
            } else if ( finishMove != 4096 && finishMove != 2048 ) {
                if ( finishMove == 131072 ) {
                    special = true;
                    anim = 120;
                    screenMode = 2;
                }
            } else {
                special = true;
                anim = 175;
            }
            if ( special ) {
                direction2 = isRight ? 1 : 3;
                direction = isRight ? 0 : 1;
            }
            setAnimation( anim, direction );
            setMode( 3 );
            wantsAttack = false;
            wantsPass = false;
            sneakFlag = false;
            return;
        }
        // The player's side lobs by holding the pass key (allowedActions 128); the computer uses
        // sneakFlag. Lobs are off during a finishing move.
        boolean lob = isHome ? GameCanvas2.isKeyHeld( 8208 ) && hasFlag( 128 ) : sneakFlag;
        if ( roundOver ) {
            lob = false;
        }
        if ( mode == 3 && screenMode == 0 && lob && ( animId == 31 || animId == 33 ) ) {
            // The lob type is fixed once while a pass animation plays. Near the touch line bands
            // it is type 2, elsewhere type 1, and 6 power is added once.
            if ( posY > 44032 && posY < 47104 || posY > 81408 && posY < 84480 ) {
                screenMode = 2;
            } else {
                screenMode = 1;
                // The computer never lobs to a receiver more than 29184 ahead.
                if ( !isHome && posX - GameCanvas2.enemies[ targetIndex ].posX < -29184 ) {
                    screenMode = 0;
                }
            }
            if ( screenMode != 0 ) {
                if ( isHome ) {
                    GameCanvas2.actionIndex = 19;
                }
                if ( GameCanvas2.idleCounter == 2 ) {
                    GameCanvas2.bubbleDone = true;
                }
                addPower( 6, 0, isHome, false );
            }
        }
        if ( animEnded ) {
            if ( GameCanvas2.idleCounter == 1 ) {
                GameCanvas2.bubbleDone = true;
            }
            // Release animations hand the ball on with the claim, then play their follow-through.
            // Follow-throughs end in idle, and 37 is the header release.
            switch ( animId ) {
                case 31:
                case 33:
                case 39:
                case 118:
                case 119:
                case 120:
                case 175:
                case 182:
                case 202:
                    rank = 0;
                    if ( canRecruit ) {
                        drawTile( 2, 1 );
                        if ( screenMode != 0 ) {
                            drawTile( 1048576, 1 );
                        } else {
                            drawTile( 16, 1 );
                        }
                        canRecruit = false;
                    }
                    if ( animId == 118 ) {
                        setAnimation( 100, direction );
                        return;
                    }
                    if ( animId == 119 ) {
                        setAnimation( 36, direction );
                        return;
                    }
                    setAnimation( animId + 1, direction );
                    return;
                case 32:
                case 34:
                case 36:
                case 38:
                case 40:
                case 100:
                case 176:
                case 183:
                    setAnimation( 0, direction );
                    return;
                case 37:
                    drawTile( 16, 1 );
                    setAnimation( animId + 1, direction );
                    return;
                default:
                    setMode( 0 );
                    break;
            }
        }
    }

    private void moveSpeedStep( int step ) {
        extraX = step;
        int dist;
        // A settled player stays settled until some other code clears moved.
        if ( !moved && ( ( dist = moveToward( targetX, targetY, step, 1, true ) ) == 0 || busy && dist <= 1536 ) ) {
            moved = true;
            if ( ( state & 0xffff ) != 0 ) {
                setAnimation( engaged ? 1 : 0, direction );
                return;
            }
            direction = isRight ? 0 : 1;
            setAnimation( 23, direction );
        }
    }

    /** Celebration or disappointment after a round (states 20 and 21). */
    private void updateGroom() {
        // Celebration animations 206..215 keep playing; any other starts a new one after
        // timer.
        if ( animId < 206 || animId > 215 ) {
            // With the ball, a celebrating unit holds 115 (mode 20) or its ball pose (mode 21).
            if ( engaged ) {
                setAnimation( mode == 20 ? 115 : 1, direction );
            } else if ( timer-- <= 0 ) {
                direction2 = posX < 115200 ? 1 : 3;
                direction = posX < 115200 ? 0 : 1;
                setAnimation( mode == 20 ? 206 + Sprite.randomRange( 0, 7 ) : 213 + Sprite.randomRange( 0, 3 ), direction );
            } else if ( animEnded || animId <= 24 ) {
                setAnimation( 0, direction );
            }
        }
        applyVelocity();
        if ( mode == 20 ) {
            // Only celebrations (mode 20) push units apart.
            resolveWants( true );
        }
    }

    /** Runs to a loose ball and takes it, volleying straight away when wanted. */
    private void chaseBall() {
        extraX = speed;
        // The computer's volley decision is rolled once per chase, by zone.
        if ( !hasAct ) {
            hasAct = true;
            tryVolley = false;
            if ( !isHome ) {
                if ( posX < 51968 && posY >= 40192 && posY <= 82944 ) {
                    tryVolley = Sprite.randomRange( 0, 100 ) < hideChances[ GameCanvas2.characterIndex ];
                } else if ( posX < 115200 ) {
                    tryVolley = Sprite.randomRange( 0, 100 ) < ambushChances[ GameCanvas2.characterIndex ];
                }
            }
        }
        if ( GameCanvas2.player.isFlagC() ) {
            // The player's side may buffer a volley while the ball is loose; any other key clears
            // it.
            if ( GameCanvas2.isKeyHeld( 256 ) && hasFlag( 4 ) ) {
                wantsAttack = true;
            } else if ( GameCanvas2.heldKeys != 0 ) {
                wantsAttack = false;
            }
            // A running action animation finishes before the chase moves.
            if ( animId > 24 && !animEnded ) {
                return;
            }
            moveToward( GameCanvas2.player.posX, GameCanvas2.player.posY, extraX, 1, true );
            int reach = 1280;
            // A wanted volley allows taking balls up to 16640 high; otherwise balls up to 1280, or
            // between 5120 and 8960.
            if ( isHome ? wantsAttack : tryVolley ) {
                reach = 16640;
            }
            if ( canRecruit && overlapsBox( null, GameCanvas2.player )
                && ( GameCanvas2.player.height <= reach || reach == 1280 && GameCanvas2.player.height >= 5120 && GameCanvas2.player.height < 8960 ) ) {
                engaged = true;
                canRecruit = false;
                drawTile( 1, 1 );
                rank = 0;
                if ( GameCanvas2.player.height > 8960 ) {
                    rank = 2;
                } else if ( GameCanvas2.player.height >= 5120 ) {
                    rank = 1;
                }
                boolean volley = false;
                if ( isHome ) {
                    volley = wantsAttack;
                }
                // Only the player's side volleys here. A computer chaser with tryVolley takes the
                // higher ball and receives it normally.
                if ( volley ) {
                    wantsAttack = false;
                    int anim;
                    // Volley animation: 83 for high balls, 95 for mid-height near the goal it
                    // attacks, otherwise 87.
                    if ( rank == 2 ) {
                        anim = 83;
                    } else if ( rank == 1 && ( isRight && posX > 165376 || !isRight && posX < 51968 ) ) {
                        anim = 95;
                    } else {
                        anim = 87;
                    }
                    direction2 = isRight ? 1 : 3;
                    direction = isRight ? 0 : 1;
                    setAnimation( anim, direction );
                    setMode( 4 );
                    performAttack();
                    return;
                }
                setMode( 11 );
                receiveBall();
                return;
            }
        } else {
            // The ball left its loose state, so the chase ends.
            if ( isHome ) {
                wantsAttack = false;
            }
            setMode( 0 );
        }
    }

    /** Keeps a marking position relative to the marked opponent (assignedIndex). */
    private void followTarget() {
        // Distances and offsets are in units of 256 (<< 8). The marker stands minDist..maxDist
        // from its opponent towards its own goal, and on the y side chosen by the opponent's y
        // against 64000.
        int minDist = 50;
        int maxDist = 70;
        int minOffset = -30;
        int maxOffset = -10;
        boolean collide = true;
        if ( GameCanvas2.enemies[ assignedIndex ].posY < 64000 ) {
            minOffset = 10;
            maxOffset = 30;
        }
        boolean savedFollow = canAdvance;
        boolean following = canAdvance;
        // Once the opponent has crossed the line (78592 or 145408) the marker holds that line
        // instead of following.
        if ( ( isRight ? GameCanvas2.enemies[ assignedIndex ].posX > 78592 : GameCanvas2.enemies[ assignedIndex ].posX < 145408 ) && canAdvance ) {
            following = false;
            chaseCount = 0;
            int lineX = isRight ? 78592 : 145408;
            if ( !GameCanvas2.enemies[ assignedIndex ].engaged ) {
                idleStreak = 0;
                // Against an opponent without the ball, the marker stays 18176..36608 on its own
                // side. For example, lineX 78592 and posX 30000 are 48592 apart, so it moves to
                // 78592 minus 22016..32768.
                if ( isRight ? lineX - posX > 36608 || lineX - posX < 18176 : posX - lineX > 36608 || posX - lineX < 18176 ) {
                    int offset = Sprite.randomRange( 86, 129 ) << 8;
                    targetX = lineX + ( isRight ? -offset : offset );
                    targetY = posY;
                    clampTarget();
                }
            } else if ( isRight ? posX - lineX > 18176 || posX - lineX < 0 : lineX - posX > 18176 || lineX - posX < 0 ) {
                int offset = Sprite.randomRange( 10, 40 ) << 8;
                targetX = lineX + ( isRight ? offset : -offset );
                targetY = posY;
                clampTarget();
            }
        } else {
            if ( !GameCanvas2.enemies[ assignedIndex ].engaged ) {
                minDist = 50;
                maxDist = 80;
                idleStreak = 0;
                chaseCount = 0;
                canAdvance = true;
            } else {
                // Marking a carrier tightens the y band to ±8.
                minOffset = -8;
                maxOffset = 8;
            }
            if ( isRight ? GameCanvas2.enemies[ assignedIndex ].posX <= 51968 : GameCanvas2.enemies[ assignedIndex ].posX >= 165376 ) {
                minDist = 40;
                maxDist = 50;
            }
            if ( !canAdvance ) {
                // After a feint the rush condition below becomes true at once.
                idleStreak = calcRecoveryTime() + 1;
            }
        }
        int markedX = GameCanvas2.enemies[ assignedIndex ].posX;
        int markedY = GameCanvas2.enemies[ assignedIndex ].posY;
        // A new spot is chosen when the current one is on the wrong side of the opponent, farther
        // than maxDist (70 << 8 = 17920), or outside the y band.
        if ( following && ( isRight && ( targetX >= markedX || targetX <= markedX - ( maxDist << 8 ) )
            || !isRight && ( targetX <= markedX || targetX >= markedX + ( maxDist << 8 ) ) || targetY < markedY + ( minOffset << 8 )
            || targetY > markedY + ( maxOffset << 8 ) ) ) {
            extraX = speed;
            GameCanvas2.placeSprite( layer, minDist, maxDist, minOffset, maxOffset );
        } else if ( following && GameCanvas2.xor( isRight, posX > markedX ) && distanceSq( posX, posY, markedX, markedY ) < minDist * minDist ) {
            extraX = slowSpeed;
            chaseCount++;
            if ( chaseCount > searchLimits[ GameCanvas2.characterIndex ] ) {
                minDist = 40;
                maxDist = 50;
            }
            GameCanvas2.placeSprite( layer, minDist, maxDist, minOffset, maxOffset );
        } else {
            extraX = speed;
        }
        // An opponent standing still longer than calcRecoveryTime is rushed at full speed to a
        // point 22 units beside it, without collision.
        if ( idleStreak > calcRecoveryTime() ) {
            extraX = speed;
            int offset = isRight ? -22 : 22;
            GameCanvas2.placeSprite( layer, offset, offset, 0, 0 );
            canAdvance = savedFollow;
            collide = false;
        }
        int dist;
        // Speeds equal to slowSpeed use the sprint animation mode 2.
        if ( ( dist = moveToward( targetX, targetY, extraX, extraX == slowSpeed ? 2 : 1, collide ) ) == 0 || busy && dist <= 1536 ) {
            // On arrival the spot is refreshed when the timer runs out or the opponent has moved
            // behind it.
            if ( timer-- == 0 || GameCanvas2.xor( isRight, targetX <= GameCanvas2.enemies[ assignedIndex ].posX ) ) {
                extraX = slowSpeed;
                GameCanvas2.placeSprite( layer, minDist, maxDist, minOffset, maxOffset );
                canAdvance = savedFollow;
            }
            direction = isRight ? 0 : 1;
            direction2 = isRight ? 1 : 3;
            setAnimation( 0, direction );
        }
        // The spot is refreshed every 30..49 frames.
        if ( timer < 0 ) {
            timer = Sprite.randomRange( 30, 50 );
        }
    }

    private void stumble() {
        if ( mode != 22 ) {
            // mode is set directly, so timer and hasAct keep their values.
            mode = 22;
            setAnimation( 170, direction );
        }
        if ( animEnded ) {
            setMode( 0 );
            setAnimation( engaged ? 1 : 0, direction );
            return;
        }
        applyVelocity();
    }

    /** Feint with the ball (state 14); may make the marking opponent fall for it. */
    private void updateHide() {
        if ( mode != 14 ) {
            // A feint by the player's side, when allowed, makes the first unit marking this one
            // fall for it, unless it is down or already fooled.
            if ( !roundOver && isHome && hasFlag( 4194304 ) ) {
                int startIndex = isHome ? 4 : 0;
                int endIndex = isHome ? 7 : 3;
                for ( int idx = startIndex; idx <= endIndex; idx++ ) {
                    if ( GameCanvas2.enemies[ idx ].assignedIndex == layer ) {
                        contactIndex = idx;
                        if ( GameCanvas2.enemies[ contactIndex ].mode != 2 && GameCanvas2.enemies[ contactIndex ].mode != 23 && GameCanvas2.enemies[ contactIndex ].canAdvance ) {
                            GameCanvas2.enemies[ contactIndex ].setMode( 14 );
                            GameCanvas2.enemies[ contactIndex ].extraX = speed;
                        }
                        break;
                    }
                }
            }
            // During a finishing move any of 112..117 may play; otherwise only 115..117.
            setAnimation( 112 + Sprite.randomRange( roundOver ? 0 : 3, 6 ), direction );
            setMode( 14 );
        }
        if ( animEnded ) {
            setAnimation( 1, direction );
            setMode( 0 );
            continueCombo();
            return;
        }
        if ( !roundOver && isHome ) {
            readComboInput();
            // A shot or pass can follow within the first 9 frames of feints 115/117 or 16 frames
            // of 116. The shot also needs direction 0.
            if ( ( animId == 115 || animId == 117 ) && timer <= 8 || animId == 116 && timer <= 15 ) {
                if ( wantsAttack && direction == 0 ) {
                    GameCanvas2.actionIndex = 16;
                    performAttack();
                } else if ( wantsPass ) {
                    performSneak();
                }
            }
            // Pressing any key in mask 253455 breaks off the feint.
            if ( GameCanvas2.isKeyPressed( 253455 ) ) {
                wantsAttack = false;
                wantsPass = false;
                setAnimation( 1, direction );
                setMode( 0 );
            }
        }
        applyVelocity();
        // On the third frame the feint pays 8 power.
        if ( timer++ == 2 ) {
            if ( isHome ) {
                GameCanvas2.actionIndex = 1;
            }
            if ( GameCanvas2.idleCounter == 5 || GameCanvas2.idleCounter == 6 ) {
                GameCanvas2.bubbleDone = true;
            }
            addPower( 8, 0, isHome, false );
        }
    }

    /** Moves by the offset stored in the current animation frame. */
    private void applyVelocity() {
        int dir = direction == 1 ? -1 : 1;
        // Offsets apply only on tick 0 of an animation frame and are mirrored when facing left.
        if ( tick == 0 ) {
            stepX = dir * GameCanvas2.sprites[ sheetIndex ].getDeltaX( animId, frame );
            stepY = GameCanvas2.sprites[ sheetIndex ].getDeltaY( animId, frame );
        } else {
            stepX = 0;
            stepY = 0;
        }
        posX += stepX;
        posY += stepY;
        resolveWants( false );
    }

    /** Tackle: 127 is a standing tackle, 129 a sliding tackle. */
    private void beginPounce( int anim ) {
        if ( !hasFlag( 524288 ) ) {
            return;
        }
        if ( mode != 5 && mode != 23 ) {
            // A sliding tackle counts stat 5, aims at the ball and queues audio track 9.
            if ( anim == 129 ) {
                addScore( isHome, 5 );
                anim = aimTackle();
                direction2 = posX < GameCanvas2.player.posX ? 1 : 3;
                direction = posX < GameCanvas2.player.posX ? 0 : 1;
                setMode( 23 );
                hideLocked = false;
                GameCanvas2.queueTrack( 9 );
            } else {
                // A standing tackle faces the marked opponent, or the ball when none is marked.
                int goalX = assignedIndex != -1 ? GameCanvas2.enemies[ assignedIndex ].posX : GameCanvas2.player.posX;
                direction2 = posX < goalX ? 1 : 3;
                direction = posX < goalX ? 0 : 1;
                setMode( 5 );
            }
            hasAct = false;
            canAdvance = true;
            setAnimation( anim, direction );
            cooldown = tackleCooldowns[ GameCanvas2.characterIndex ];
        }
        if ( engaged && animId == 127 ) {
            animId++;
        }
        applyVelocity();
        // The slide does not use the animation's x motion; it uses that step's size as speed
        // towards the aim point. The effect starts at frame 5 and is drawn 1280 below the feet.
        if ( mode == 23 ) {
            posX -= stepX;
            extraX = stepX < 0 ? -stepX : stepX;
            if ( timer++ == 5 ) {
                effectTimer = 0;
            }
            effectX = posX;
            effectY = posY + 1280;
            effectOwner = layer;
            effectDir = direction == 0 ? 1 : 0;
            moveToward( targetX2, targetY2, extraX, 0, false );
        }
        // A tackle is resolved once, and only against the marked opponent holding the ball.
        if ( canRecruit && !hasAct && GameCanvas2.player.isFlagA() && GameCanvas2.player.lockedTarget == assignedIndex ) {
            int hit = 0;
            int skill = isHome ? 2 - GameCanvas2.characterIndex : GameCanvas2.characterIndex;
            if ( overlapsBox( null, GameCanvas2.player ) ) {
                hasAct = true;
                hit = 1;
            } else if ( overlaps( GameCanvas2.enemies[ assignedIndex ] ) && GameCanvas2.enemies[ assignedIndex ].mode != 1 ) {
                hasAct = true;
                hit = 2;
            }
            if ( animId == 127 ) {
                int bonus = 0;
                if ( hit > 0 ) {
                    // The skill difference adds half of itself. For example, at skill level 10
                    // higher, the player's side at characterIndex 0 wins the ball with 60 + 5 =
                    // 65%.
                    bonus = level - GameCanvas2.enemies[ GameCanvas2.player.lockedTarget ].level >> 1;
                }
                if ( hit == 1 && Sprite.randomRange( 0, 100 ) < bonus + fleeDistances[ skill ] ) {
                    canRecruit = false;
                    drawTile( 1, 2 );
                    hideRequested = false;
                    addScore( isHome, 4 );
                    GameCanvas2.grid[ layer ][ 2 ]++;
                    addPower( 4, 0, isHome, false );
                    if ( isHome ) {
                        GameCanvas2.actionIndex = 22;
                    }
                    if ( GameCanvas2.idleCounter == 8 ) {
                        GameCanvas2.bubbleDone = true;
                    }
                } else if ( hit == 2 && Sprite.randomRange( 0, 100 ) < bonus + attackDistances[ skill ] ) {
                    if ( isHome ) {
                        GameCanvas2.actionIndex = 22;
                    }
                    addScore( isHome, 4 );
                    GameCanvas2.grid[ layer ][ 2 ]++;
                    canRecruit = false;
                    drawTile( 32768, 2 );
                    hideRequested = false;
                    addPower( 4, 0, isHome, false );
                    if ( GameCanvas2.idleCounter == 8 ) {
                        GameCanvas2.bubbleDone = true;
                    }
                }
            } else if ( mode == 23 && hit > 0 ) {
                // A sliding hit on a ball carrier standing (mode 0) or paused (mode 7) can be
                // dodged by chance. A dodge makes the carrier stumble and keep the ball.
                int dodge = GameCanvas2.enemies[ assignedIndex ].isHome ? pursuitChances[ GameCanvas2.characterIndex ] : catchChances[ GameCanvas2.characterIndex ];
                if ( GameCanvas2.idleCounter != -1 ) {
                    dodge = 0;
                }
                if ( GameCanvas2.enemies[ assignedIndex ].mode != 0 && GameCanvas2.enemies[ assignedIndex ].mode != 7 || Sprite.randomRange( 0, 100 ) >= dodge ) {
                    canRecruit = false;
                    drawTile( 32768, 2 );
                    if ( isHome ) {
                        GameCanvas2.actionIndex = 13;
                    }
                    if ( GameCanvas2.idleCounter == 7 ) {
                        GameCanvas2.bubbleDone = true;
                    }
                    addPower( 4, 0, isHome, false );
                } else {
                    GameCanvas2.enemies[ assignedIndex ].stumble();
                }
            }
        }
        if ( animEnded ) {
            // At the end the tackler stands up in the pose with or without the ball.
            if ( !engaged ) {
                if ( !GameCanvas2.player.isFlagC() ) {
                    setMode( 0 );
                    setAnimation( 0, direction );
                    return;
                }
                setMode( 0 );
                setAnimation( 0, direction );
                return;
            }
            setMode( 0 );
            setAnimation( 1, direction );
        }
    }

    /** Picks the sliding tackle direction and sets its end point (targetX2, targetY2). */
    private int aimTackle() {
        int dx = GameCanvas2.player.posX - posX;
        int dy = GameCanvas2.player.posY - posY;
        // The aim point lies about 36608 along the direction to the ball.
        int dist = approxDistance( dx, dy );
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int anim;
        // A mostly vertical direction scales the x overshoot by twice |dx|, reaching 36608 beyond.
        if ( absX << 1 < dist ) {
            anim = dy < 0 ? 130 : 131;
            int doubled = absX << 1;
            targetX2 = doubled == 0 ? posX : posX + dx * 36608 / doubled;
            int scaled = absY * 1000 / 808;
            targetY2 = scaled == 0 ? posY : posY + dy * 36608 / scaled;
        } else {
            // The animation is 129 for mostly sideways slides, otherwise 130 (up) or 131 (down).
            if ( absY << 1 < dist ) {
                anim = 129;
            } else {
                anim = dy < 0 ? 130 : 131;
            }
            targetX2 = posX;
            targetY2 = posY;
            if ( dist != 0 ) {
                targetX2 = posX + dx * 36608 / dist;
                targetY2 = posY + dy * 36608 / dist;
            }
        }
        return anim;
    }

    /** Knocked down (state 2); jobKind selects the fall animation. */
    private void updateKnockdown() {
        // The fall is chosen once on the first frame, and the cooldown is reset to the tackle
        // cooldown plus rangeBonuses.
        if ( timer == 0 ) {
            timer++;
            cooldown = tackleCooldowns[ GameCanvas2.characterIndex ] + rangeBonuses[ GameCanvas2.characterIndex ];
            hasAct = false;
            if ( jobKind == -1 ) {
                if ( actionType != 4 ) {
                    setAnimation( animId + 1, direction );
                } else {
                    setAnimation( 0, direction );
                }
            } else if ( jobKind == 0 ) {
                setAnimation( 136, direction );
            } else if ( jobKind == 7 ) {
                setAnimation( 137, direction );
            } else if ( jobKind == 3 ) {
                setAnimation( 42, direction );
            } else if ( jobKind == 1 ) {
                setAnimation( 168, direction );
            } else if ( jobKind == 4 ) {
                if ( finishMove != 2048 && finishMove != 4096 && finishMove != 256 ) {
                    setAnimation( 77, direction );
                } else {
                    setAnimation( 180, direction );
                }
            } else if ( jobKind != 5 && jobKind != 6 ) {
                if ( assignedIndex == -1 ) {
                    setMode( 0 );
                    return;
                }
                // Other fall kinds (for example 2) react to the knocking unit's dribble type.
                if ( GameCanvas2.enemies[ assignedIndex ].actionType == 0 ) {
                    setAnimation( 136, direction );
                } else if ( GameCanvas2.enemies[ assignedIndex ].actionType == 1 ) {
                    setAnimation( 132, direction );
                } else if ( GameCanvas2.enemies[ assignedIndex ].actionType == 3 ) {
                    setAnimation( 133, direction );
                } else {
                    setAnimation( 136, direction );
                }
            } else {
                setAnimation( 42, direction );
            }
        }
        if ( animEnded ) {
            // Fall 132 continues with 135 before the unit gets up.
            if ( animId == 132 ) {
                setAnimation( 135, direction );
                return;
            }
            setAnimation( 0, direction );
            setMode( 0 );
            return;
        }
        applyVelocity();
        int hit;
        // While sliding, a faller knocks down the first idle unit without the ball it runs into,
        // once.
        if ( ( stepX != 0 || stepY != 0 ) && ( hit = resolveWants( true ) ) != -1 && !hasAct && GameCanvas2.enemies[ hit ].mode == 0 && !GameCanvas2.enemies[ hit ].engaged ) {
            hasAct = true;
            GameCanvas2.enemies[ hit ].setMode( 2 );
            GameCanvas2.enemies[ hit ].jobKind = 0;
        }
    }

    /** Volley (state 15): jumps at the incoming ball and shoots it. */
    private void prepareVolley() {
        // Mask 0x7fff0000 catches every high role value (65536 and up), so the move is cancelled.
        if ( ( state & 0x7fff0000 ) != 0 ) {
            setMode( 0 );
            return;
        }
        if ( mode != 15 ) {
            direction2 = isRight ? 1 : 3;
            direction = isRight ? 0 : 1;
            wantsAttack = false;
            drawTile( 262144, 1 );
            int anim;
            // Volley animation: 98 or 82 for high balls, 94 or 90 for mid-height, 86 for low. The
            // first of each pair is used near the goal it attacks.
            if ( rank == 2 ) {
                if ( isRight && posX > 165376 || !isRight && posX < 51968 ) {
                    anim = 98;
                } else {
                    anim = 82;
                }
            } else if ( rank == 1 ) {
                if ( isRight && posX > 165376 || !isRight && posX < 51968 ) {
                    anim = 94;
                } else {
                    anim = 90;
                }
            } else {
                anim = 86;
            }
            if ( finishMove == 2048 ) {
                anim = Sprite.randomRange( 0, 2 ) == 0 ? 124 : 190;
            } else if ( finishMove == 131072 ) {
                anim = 190;
            } else if ( finishMove == 4096 ) {
                anim = 177;
            } else if ( finishMove == 16 ) {
                anim = 185;
            } else if ( finishMove == 262144 ) {
                anim = 199;
            }
            setAnimation( anim, direction );
            return;
        }
        // A volley is cancelled when another unit holds the ball.
        if ( GameCanvas2.player.isFlagA() && GameCanvas2.player.lockedTarget != layer ) {
            setMode( 0 );
            setAnimation( 0, direction );
            return;
        }
        // Airborne, the unit takes the ball when the jump ends and the ball is free, otherwise it
        // lands.
        if ( !engaged ) {
            applyVelocity();
            if ( animEnded ) {
                if ( canRecruit && !GameCanvas2.player.isFlagA() && !GameCanvas2.player.isFlagE() ) {
                    canRecruit = false;
                    engaged = true;
                    drawTile( 1, 1 );
                } else {
                    setMode( 0 );
                    setAnimation( 0, direction );
                }
            }
        }
        // Once it has the ball, the next animation is the shot and performAttack releases it.
        if ( engaged ) {
            setAnimation( animId + 1, direction );
            setMode( 4 );
            if ( isHome ) {
                GameCanvas2.actionIndex = 16;
            }
            performAttack();
            if ( GameCanvas2.idleCounter == 4 ) {
                GameCanvas2.bubbleDone = true;
            }
        }
    }

    /** Header pass (state 16). */
    private void prepareHeader() {
        if ( ( state & 0x7fff0000 ) != 0 ) {
            setMode( 0 );
            return;
        }
        if ( mode != 16 ) {
            direction2 = GameCanvas2.player.posX >= posX ? 1 : 3;
            direction = GameCanvas2.player.posX >= posX ? 0 : 1;
            wantsPass = false;
            setAnimation( 37, direction );
            if ( finishMove == 1048576 ) {
                targetIndex = layer + 1;
                if ( targetIndex == 3 || targetIndex == 7 ) {
                    targetIndex -= 3;
                }
            } else {
                targetIndex = findClosestActor( -1, false );
            }
            drawTile( 524288, 1 );
            return;
        }
        // When the jump ends it takes the ball if free; mode 16 then makes performSneak handle the
        // release.
        if ( animEnded && animId == 37 ) {
            if ( !canRecruit || GameCanvas2.player.isFlagA() || GameCanvas2.player.isFlagE() ) {
                setMode( 0 );
                setAnimation( 0, direction );
                return;
            }
            canRecruit = false;
            engaged = true;
            drawTile( 2, 1 );
        }
        performSneak();
    }

    /** Receiving a pass (state 11): runs to the landing point and may volley or head it on. */
    private void receiveBall() {
        // Receiving stops when the role changes (unless the ball has flag 8) or when the ball has
        // flag 32.
        if ( ( state & 0x7fff0000 ) != 0 && !GameCanvas2.player.hasFlags( 8 ) || GameCanvas2.player.hasFlags( 32 ) ) {
            setMode( 0 );
            wantsAttack = false;
            wantsPass = false;
            return;
        }
        if ( GameCanvas2.player.isFlagA() && GameCanvas2.player.lockedTarget != layer ) {
            setMode( 0 );
            wantsAttack = false;
            wantsPass = false;
            return;
        }
        readComboInput();
        // The player's buffered actions need their allowed flags; during a finishing move they are
        // ignored.
        boolean shoot = isHome && wantsAttack && hasFlag( 512 );
        boolean pass = isHome && wantsPass && hasFlag( 256 );
        if ( roundOver ) {
            shoot = false;
            pass = false;
        }
        if ( !engaged ) {
            if ( GameCanvas2.player.hasFlags( 8 ) ) {
                setMode( 0 );
                return;
            }
            if ( !isHome ) {
                // timer counts down the frames until the ball arrives. The computer decides on a
                // volley at 3 and a first-time pass at 5 or 0.
                if ( timer == 3 ) {
                    int roll = Sprite.randomRange( 0, 100 );
                    if ( posX < 51968 && roll < sneakChances[ GameCanvas2.characterIndex ] ) {
                        shoot = true;
                        pass = false;
                    } else if ( posX < 115200 && roll < pounceChances[ GameCanvas2.characterIndex ] ) {
                        shoot = true;
                        pass = false;
                    }
                } else if ( ( timer == 5 || timer == 0 ) && Sprite.randomRange( 0, 100 ) < escapeChances[ GameCanvas2.characterIndex ] ) {
                    pass = true;
                    shoot = false;
                }
            }
            if ( roundOver ) {
                // Finishing moves in mask 0x41c10 volley. In move 1048576 the partner shoots and
                // the others pass.
                if ( ( finishMove & 0x41c10 ) != 0 ) {
                    shoot = true;
                } else if ( finishMove == 1048576 ) {
                    if ( layer == partnerIndex ) {
                        shoot = true;
                    } else {
                        pass = true;
                    }
                }
            }
            // The speed variants of the run animation go back to 2 so that approachInSteps starts
            // from the base run.
            if ( animId == 26 || animId == 25 ) {
                animId = 2;
            }
            int startX = posX;
            if ( finishMove == 4096 ) {
                // Move 4096 runs 5120 in front of the chosen opponent and arrives 11 frames later
                // than the ball.
                approachInSteps( GameCanvas2.enemies[ contactIndex ].posX + ( isRight ? -5120 : 5120 ), GameCanvas2.player.targetY, timer - 11 );
            } else {
                // The receiver aims one step short of the landing point so that it meets the ball.
                approachInSteps( GameCanvas2.player.targetX + ( isRight ? -speed : speed ), GameCanvas2.player.targetY, timer );
            }
            if ( animId == 2 && startX != posX ) {
                // The run animation changes by step size: exactly speed keeps 2, smaller gives
                // 25, larger 26.
                if ( posX - startX <= speed && posX - startX >= -speed ) {
                    if ( posX - startX < speed && posX - startX > -speed ) {
                        animId = 25;
                    }
                } else {
                    animId = 26;
                }
            }
            // On the arrival frame the claim is taken. A first-time pass plays 39; otherwise the
            // receive animation 161/165 plays, +2 when below the target as in approachInSteps.
            if ( canRecruit && !engaged && timer == 0 && !GameCanvas2.player.isFlagE() ) {
                if ( pass && rank == 0 ) {
                    performSneak();
                    setAnimation( 39, direction );
                } else {
                    setAnimation( rank != 0 ? 165 : 161, direction );
                    if ( GameCanvas2.player.targetIndex != -1 && posY >= GameCanvas2.enemies[ GameCanvas2.player.targetIndex ].posY || GameCanvas2.player.targetIndex == -1 && posY < 64000 ) {
                        setAnimation( animId + 2, direction );
                    }
                }
                canRecruit = false;
                engaged = true;
                drawTile( 1, 1 );
            }
            // The volley windows are fixed per finishing move, or timer 3 when a shot is wanted. A
            // pass played while receiving also drains the keeper.
            if ( finishMove == 2048 && timer <= 8 || finishMove == 4096 && timer <= 11 || finishMove == 16 && timer <= 10
                || finishMove == 131072 && timer <= 8 || finishMove == 262144 && timer <= 3 || timer == 3 && shoot ) {
                prepareVolley();
                if ( finishMove == 4096 ) {
                    partnerIndex = contactIndex;
                } else if ( GameCanvas2.player.hasFlags( 128 ) ) {
                    int keeper = isHome ? 7 : 3;
                    GameCanvas2.enemies[ keeper ].addHealth( -5 * GameCanvas2.enemies[ keeper ].health / 100 );
                }
            } else if ( timer == 3 && pass && GameCanvas2.player.height > 8960 ) {
                prepareHeader();
            }
            timer--;
        }
        if ( engaged ) {
            // After receiving, the player's side returns to mode 0 and the computer pauses in mode
            // 7; then the buffered action is carried out.
            int nextState = isHome ? 0 : 7;
            if ( animId != 165 && animId != 161 && animId != 167 && animId != 163 ) {
                if ( rank > 0 ) {
                    if ( animId != 159 ) {
                        setAnimation( 159, direction );
                    } else if ( animEnded ) {
                        setAnimation( 1, direction );
                        setMode( nextState );
                    }
                } else if ( animId != 39 ) {
                    setAnimation( 1, direction );
                    setMode( nextState );
                }
            } else if ( animEnded ) {
                setAnimation( 1, direction );
                setMode( nextState );
            } else {
                applyVelocity();
            }
            if ( mode == nextState ) {
                if ( shoot ) {
                    performAttack();
                    return;
                }
                if ( pass ) {
                    performSneak();
                    return;
                }
                wantsAttack = false;
                wantsPass = false;
            }
        }
    }

    /** Runs ahead with the ball (state 17). */
    private void runWithBall() {
        if ( ( state & 0x7fff0000 ) != 0 ) {
            setMode( 0 );
            return;
        }
        if ( GameCanvas2.player.isFlagA() && GameCanvas2.player.lockedTarget != -1 && GameCanvas2.enemies[ GameCanvas2.player.lockedTarget ].isHome != isHome ) {
            setMode( 0 );
            return;
        }
        if ( finishMove == 131072 ) {
            if ( animId == 121 && animEnded ) {
                setAnimation( 0, direction );
            }
            return;
        }
        // The run goes two steps ahead in the attack direction, for example 4096 at speed 2048. It
        // stops short of the goal areas and drops to a quarter when 22016 ahead of the ball.
        int stepAhead = isRight ? speed << 1 : -speed << 1;
        int aheadX = posX + stepAhead;
        if ( isRight && aheadX > 194048 || !isRight && aheadX < 34560 ) {
            stepAhead = 0;
        } else if ( isRight && posX - GameCanvas2.player.posX > 22016 || !isRight && posX - GameCanvas2.player.posX < -22016 ) {
            stepAhead >>= 2;
        }
        targetX = posX + stepAhead;
        targetY = posY;
        if ( animId == 26 || animId == 25 ) {
            animId = 2;
        }
        int startX = posX;
        // The step is capped at 2560 and does not collide.
        moveToward( targetX, targetY, 2560, 1, false );
        if ( animId == 2 && startX != posX ) {
            // The run animation follows the step: 26 for a step of at least speed, 25 for a
            // shorter one.
            if ( posX - startX >= speed || posX - startX <= -speed ) {
                animId = 26;
                return;
            }
            if ( posX - startX < speed && posX - startX > -speed ) {
                animId = 25;
            }
        }
    }

    /** Takes the ball and plays it on (state 18). */
    private void holdBall() {
        if ( ( state & 0x7fff0000 ) != 0 ) {
            setMode( 0 );
            return;
        }
        if ( GameCanvas2.player.isFlagA() && GameCanvas2.player.lockedTarget != -1 && GameCanvas2.enemies[ GameCanvas2.player.lockedTarget ].isHome != isHome ) {
            setMode( 0 );
            return;
        }
        boolean caught = false;
        // A high ball is headed down: 35 from timer 5 on, then 36, then a pause in mode 7. It is
        // caught on touch when it is locked to this unit.
        if ( rank > 0 ) {
            if ( animId == 35 ) {
                if ( animEnded ) {
                    setAnimation( 36, direction );
                }
            } else if ( animId == 36 ) {
                if ( animEnded ) {
                    setMode( 7 );
                    setAnimation( 0, direction );
                }
            } else if ( timer <= 5 ) {
                direction2 = GameCanvas2.player.posX >= posX ? 1 : 3;
                direction = GameCanvas2.player.posX >= posX ? 0 : 1;
                setAnimation( 35, direction );
            } else {
                setAnimation( 0, direction );
            }
            timer--;
            if ( canRecruit && !GameCanvas2.player.isFlagA() && overlapsBox( null, GameCanvas2.player ) && GameCanvas2.player.lockedTarget == layer ) {
                canRecruit = false;
                engaged = true;
                GameCanvas2.player.lockedTarget = GameCanvas2.player.targetIndex = layer;
                caught = true;
            }
        } else {
            // A low ball not aimed at this unit is taken on touch and passed on. The pass
            // animation is chosen with the wider 20480 lead.
            if ( canRecruit && GameCanvas2.player.targetIndex != layer && !GameCanvas2.player.isFlagA() && overlapsBox( null, GameCanvas2.player ) ) {
                canRecruit = false;
                engaged = true;
                drawTile( 2097152, 1 );
            }
            if ( engaged ) {
                if ( animId != 33 && animId != 31 ) {
                    int lead = isRight ? 20480 : -20480;
                    int anim;
                    // The pass animation uses the wider lead 20480 to decide forward passes.
                    if ( GameCanvas2.enemies[ lastUnit ].posX + lead < posX && direction2 == 1 || GameCanvas2.enemies[ lastUnit ].posX + lead > posX && direction2 == 3 ) {
                        anim = 33;
                    } else {
                        anim = 31;
                    }
                    setAnimation( anim, direction );
                } else if ( animEnded ) {
                    setAnimation( animId + 1, direction );
                    caught = true;
                }
            } else if ( animId != 32 && animId != 34 ) {
                setAnimation( 0, direction );
                if ( direction2 == 0 || direction2 == 2 ) {
                    direction2 = isRight ? 1 : 3;
                    direction = isRight ? 0 : 1;
                }
            } else if ( animEnded ) {
                setMode( 7 );
            }
        }
        // A catch is announced with drawTile(4194304).
        if ( caught ) {
            drawTile( 4194304, 1 );
        }
    }

    /** Runs the special finishing move chosen for the end of a round. */
    private void updateFinish() {
        // The duel uses move 65536 with the other side's first unit as partner. idleCounter 0 or
        // above forces the plain shot 256.
        if ( state == 8 ) {
            finishMove = 65536;
            partnerIndex = layer == 0 ? 4 : 0;
        } else if ( GameCanvas2.idleCounter >= 0 ) {
            finishMove = 256;
        } else {
            chooseFinishMove();
        }
        if ( finishMove == 16384 ) {
            return;
        }
        // Moves 1 and 2 become the finishing dribble. In the masks, 16, 2048, 4096, 131072, 262144
        // and 1048576 pass, and 128, 256, 65536 and 524288 shoot.
        if ( finishMove != 1 && finishMove != 2 ) {
            if ( ( finishMove & 0x161e1c ) != 0 ) {
                performSneak();
                return;
            }
            if ( ( finishMove & 0x901e0 ) != 0 ) {
                performAttack();
                return;
            }
            if ( finishMove == 8192 ) {
                direction2 = isRight ? 1 : 3;
                direction = isRight ? 0 : 1;
                updateHide();
                return;
            }
            // Move 32768 is a solo run: wind-up 193, then sprint 194 with the effect towards the
            // far goal line, and a shot once past 165376 or 51968.
            if ( finishMove == 32768 ) {
                partnerIndex = layer;
                if ( animId == 193 ) {
                    if ( animEnded ) {
                        setAnimation( 194, direction );
                        return;
                    }
                } else if ( animId == 194 ) {
                    if ( effectTimer == -1 ) {
                        effectTimer = 0;
                    }
                    effectX = posX;
                    effectY = posY;
                    effectOwner = layer;
                    effectDir = isRight ? 1 : 0;
                    approachInSteps( isRight ? 231168 : 512, posY, 100 );
                    if ( isRight ? posX > 165376 : posX < 51968 ) {
                        performAttack();
                        return;
                    }
                } else {
                    setAnimation( 193, direction );
                }
            }
            return;
        }
        direction2 = isRight ? 1 : 3;
        direction = isRight ? 0 : 1;
        handleAttack( 2 );
    }

    /** Picks the next finishing move, rotating through the three groups per team. */
    private void chooseFinishMove() {
        int move;
        // Only an empty finishMove is chosen from scratch. Afterwards 1, 2, 4, 8 or 8192 (mask
        // 0x200f) continue with shot 128, 32768 and 1048576 repeat, and the rest end as 16384.
        if ( finishMove == 0 ) {
            if ( finishStyle != 1 ) {
                int used;
                if ( ( used = isHome ? usedFinishPlayer : usedFinishCpu ) == 7 ) {
                    used = 0;
                }
                int group;
                if ( used == 0 ) {
                    // The first group is random: the remainder times 2 gives 0, 2 or 4, and 0
                    // becomes group 1.
                    if ( ( group = Sprite.randomRange( 0, 100 ) % 3 << 1 ) == 0 ) {
                        group = 1;
                    }
                } else {
                    group = 1;
                    // Otherwise the lowest group not used yet is taken. For example, used 1 gives
                    // group 2 and used 3 gives group 4.
                    while ( ( used & group ) != 0 ) {
                        if ( ( group <<= 1 ) > 4 ) {
                            group = 1;
                            used = 0;
                        }
                    }
                }
                int roll = Sprite.randomRange( 0, 100 );
                if ( group == 1 ) {
                    // An 80% roll tries the moves of the group in order; canUseFinish also sets
                    // the receiver or partner. Move 4096 is preferred when both 2048 and 4096 fit.
                    if ( roll < 80 && canUseFinish( 2048 ) ) {
                        if ( canUseFinish( 4096 ) ) {
                            move = 4096;
                        } else {
                            move = 2048;
                        }
                    } else if ( roll < 80 && canUseFinish( 16 ) ) {
                        move = 16;
                    } else {
                        move = 256;
                    }
                } else if ( group == 2 ) {
                    if ( roll < 80 && canUseFinish( 32768 ) ) {
                        move = 32768;
                    } else if ( roll < 80 && canUseFinish( 65536 ) ) {
                        move = 65536;
                    } else {
                        move = 524288;
                    }
                } else if ( roll < 80 && canUseFinish( 131072 ) ) {
                    move = 131072;
                } else if ( roll < 80 && canUseFinish( 1048576 ) ) {
                    move = 1048576;
                } else {
                    move = 262144;
                }
                int updated = used | group;
                if ( isHome ) {
                    usedFinishPlayer = updated;
                } else {
                    usedFinishCpu = updated;
                }
            } else if ( approachSeek( 0, posX, posY ) ) {
                move = 1;
            } else {
                move = 8192;
            }
        } else if ( ( finishMove & 0x200f ) != 0 ) {
            move = 128;
        } else if ( finishMove == 32768 ) {
            move = 32768;
        } else if ( finishMove == 1048576 ) {
            move = 1048576;
        } else {
            move = 16384;
        }
        finishMove = move;
    }

    /** Checks whether the positions allow the given finishing move. */
    private boolean canUseFinish( int move ) {
        boolean usable = false;
        int startIndex = isHome ? 0 : 4;
        int endIndex = isHome ? 3 : 7;
        // Each move has its own position test. On success it also records the teammate or partner
        // the move needs.
        if ( move == 16 ) {
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                // Move 16 needs a teammate more than 43776 behind this unit.
                if ( idx != layer && ( isRight && GameCanvas2.enemies[ idx ].posX < posX - 43776 || !isRight && GameCanvas2.enemies[ idx ].posX > posX + 43776 ) ) {
                    targetIndex = idx;
                    return true;
                }
            }
            return usable;
        }
        if ( move == 2048 ) {
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                // Move 2048 needs a teammate far enough away and in midfield (51968..165376).
                if ( idx != layer && distanceSq( posX, posY, GameCanvas2.enemies[ idx ].posX, GameCanvas2.enemies[ idx ].posY ) > 6400
                    && GameCanvas2.enemies[ idx ].posX > 51968 && GameCanvas2.enemies[ idx ].posX < 165376 ) {
                    targetIndex = idx;
                    return true;
                }
            }
            return usable;
        }
        if ( move == 4096 ) {
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                if ( idx != layer && distanceSq( posX, posY, GameCanvas2.enemies[ idx ].posX, GameCanvas2.enemies[ idx ].posY ) > 10000
                    && GameCanvas2.enemies[ idx ].posX > 51968 && GameCanvas2.enemies[ idx ].posX < 165376
                    && GameCanvas2.enemies[ idx ].approachSeek( 3, GameCanvas2.enemies[ idx ].posX, GameCanvas2.enemies[ idx ].posY ) ) {
                    targetIndex = idx;
                    return true;
                }
            }
            return usable;
        }
        if ( move == 32768 ) {
            int opponentStart = isHome ? 4 : 0;
            int opponentEnd = isHome ? 7 : 3;
            // Move 32768 also sets every outfield opponent to animation 23 while testing, even
            // when the move then fails.
            if ( GameCanvas2.xor( posX > 115200, isRight ) ) {
                for ( int idx = opponentStart; idx < opponentEnd; idx++ ) {
                    GameCanvas2.enemies[ idx ].setAnimation( 23, direction );
                    if ( GameCanvas2.xor( isRight, GameCanvas2.enemies[ idx ].posX < posX ) ) {
                        usable = true;
                    }
                }
            }
        } else if ( move == 65536 ) {
            int opponentStart = isHome ? 4 : 0;
            int opponentEnd = isHome ? 7 : 3;
            int bestAhead = Integer.MAX_VALUE;
            int count = 0;
            if ( GameCanvas2.xor( posX > 115200, isRight ) ) {
                for ( int idx = opponentStart; idx < opponentEnd; idx++ ) {
                    int ahead;
                    if ( ( ahead = isRight ? GameCanvas2.enemies[ idx ].posX - posX : posX - GameCanvas2.enemies[ idx ].posX ) > 29184 ) {
                        count++;
                        if ( ahead < bestAhead ) {
                            partnerIndex = idx;
                            bestAhead = ahead;
                        }
                    }
                }
            }
            // Move 65536 needs at least two opponents more than 29184 ahead.
            usable = count > 1;
        } else if ( move == 131072 ) {
            // Move 131072 needs this unit near the centre spot: x from 20224 behind to 29184 ahead
            // of 115200, and y within 20224 of 64000.
            if ( posX - 115200 < 29184 && posX - 115200 > -20224 && posY - 64000 < 20224 && posY - 64000 > -20224 ) {
                usable = true;
            }
        } else if ( move == 1048576 ) {
            usable = true;
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                // Move 1048576 needs every outfield teammate close by, and this unit becomes the
                // partner.
                if ( idx != layer && distanceSq( posX, posY, GameCanvas2.enemies[ idx ].posX, GameCanvas2.enemies[ idx ].posY ) > 19600 ) {
                    usable = false;
                    break;
                }
            }
            if ( usable ) {
                partnerIndex = layer;
            }
            return usable;
        }
        return usable;
    }

    /** Plays the animations of the finishing moves that do not use the ball directly. */
    private void updateCharge() {
        // The partner of move 4096 plays 181 and then clears partnerIndex.
        if ( finishMove == 4096 && partnerIndex == layer ) {
            setAnimation( 181, direction );
            if ( animEnded ) {
                partnerIndex = -1;
                return;
            }
        } else if ( finishMove == 32768 && partnerIndex != -1 ) {
            // For move 32768, each opponent moves slowSpeed per frame in y to line up with the
            // runner until the runner is within 2560 in x. It then plays 195 or 196 if the runner
            // is within 3840 in y.
            if ( animId == 23 ) {
                if ( !isRight && posX > GameCanvas2.enemies[ partnerIndex ].posX + 2560 || isRight && posX < GameCanvas2.enemies[ partnerIndex ].posX - 2560 ) {
                    direction2 = isRight ? 1 : 3;
                    direction = isRight ? 0 : 1;
                    if ( posY < GameCanvas2.enemies[ partnerIndex ].posY - slowSpeed ) {
                        posY += slowSpeed;
                        return;
                    }
                    if ( posY > GameCanvas2.enemies[ partnerIndex ].posY + slowSpeed ) {
                        posY -= slowSpeed;
                        return;
                    }
                } else if ( posY > GameCanvas2.enemies[ partnerIndex ].posY - 3840 && posY < GameCanvas2.enemies[ partnerIndex ].posY + 3840 ) {
                    attackFrames = 3;
                    setAnimation( posY > GameCanvas2.enemies[ partnerIndex ].posY ? 196 : 195, direction );
                    return;
                }
            } else if ( animId == 196 || animId == 195 ) {
                applyVelocity();
                if ( animEnded ) {
                    setAnimation( 0, direction );
                    return;
                }
            }
        } else if ( finishMove == 65536 ) {
            // For move 65536 a unit touching the ball plays 197 or 198 (by its y against the
            // ball); otherwise it faces the attack direction in animation 23.
            if ( animId == 23 && overlapsBox( null, GameCanvas2.player ) ) {
                setAnimation( posY > GameCanvas2.player.posY ? 198 : 197, direction );
                return;
            }
            if ( animId != 197 && animId != 198 ) {
                direction2 = isRight ? 1 : 3;
                direction = isRight ? 0 : 1;
                setAnimation( 23, direction );
                return;
            }
            applyVelocity();
            if ( animEnded ) {
                setAnimation( 23, direction );
                return;
            }
        } else {
            setAnimation( 23, direction );
        }
    }

    /** Draws the player together with its tackle effect and control markers. */
    public final void paint( Graphics graphics, boolean advance ) {
        // The frame is recorded before drawing, so the replay matches what this frame shows.
        recordReplay();
        int screenX = Sprite.toScreenX( posX );
        int screenY = Sprite.toScreenY( posY );
        if ( state == 2 ) {
            followPlayer = true;
        }
        if ( effectTimer >= 0 && layer == effectOwner ) {
            // The tackle effect is drawn by its owner only. It advances when advance is set and
            // stops after the last cell of set 5.
            GameCanvas2.sprites[ 0 ].drawCellAt( graphics, 5, effectTimer, Sprite.toScreenX( effectX ), Sprite.toScreenY( effectY ), effectDir, 0, 0, 0, -1 );
            if ( advance ) {
                effectTimer++;
            }
            if ( effectTimer == GameCanvas2.sprites[ 0 ].getCellIndex( 5 ) ) {
                effectTimer = -1;
            }
        }
        super.paint( graphics, advance );
        if ( !GameCanvas2.busy ) {
            // Other units show only the pass-target marker, held at the screen edges (x 0 or 240)
            // when off screen.
            if ( state != 2 && state != 131072 || hideMarkers ) {
                if ( passTargetMarker == layer ) {
                    if ( screenX > 240 ) {
                        GameCanvas2.drawSprite( 11, 8, GameCanvas2.frameCounter, 240, screenY - 20, 0, -1 );
                    } else if ( screenX < 0 ) {
                        GameCanvas2.drawSprite( 11, 7, GameCanvas2.frameCounter, 0, screenY - 20, 0, -1 );
                    } else {
                        GameCanvas2.drawSprite( 11, 6, GameCanvas2.frameCounter, screenX, screenY - 29 - 7, 0, -1 );
                    }
                }
            } else if ( screenX > 240 ) {
                // The controlled unit's marker is held at the screen edge when off screen, and
                // never lower than y 116 there.
                if ( screenY - 20 < 116 ) {
                    GameCanvas2.drawSprite( 11, 5, GameCanvas2.frameCounter, 240, screenY - 20, 0, -1 );
                } else {
                    GameCanvas2.drawSprite( 11, 5, GameCanvas2.frameCounter, 240, 116, 0, -1 );
                }
            } else if ( screenX < 0 ) {
                if ( screenY - 20 < 116 ) {
                    GameCanvas2.drawSprite( 11, 4, GameCanvas2.frameCounter, 0, screenY - 20, 0, -1 );
                } else {
                    GameCanvas2.drawSprite( 11, 4, GameCanvas2.frameCounter, 0, 116, 0, -1 );
                }
            } else {
                // The controlled player's marker is kept above cameraTop.
                int markerY = state == 2 && cameraTop < screenY - 29 - 7 + 8 ? cameraTop - 7 : screenY - 29 - 7;
                if ( engaged && state == 2 ) {
                    GameCanvas2.drawSprite( 11, 0, GameCanvas2.frameCounter, screenX, markerY, 0, -1 );
                } else {
                    GameCanvas2.drawSprite( 11, 1, GameCanvas2.frameCounter, screenX, markerY, 0, -1 );
                }
            }
            // The order and highlight markers are drawn once per request and then cleared.
            if ( pendingOrder ) {
                pendingOrder = false;
                GameCanvas2.drawSprite( 11, 25, GameCanvas2.frameCounter, screenX + 20, screenY - 52, 0, -1 );
            }
            if ( layer == highlightTarget ) {
                highlightTarget = -1;
                GameCanvas2.drawSprite( 11, 30, GameCanvas2.frameCounter, screenX + 20, screenY - 52, 0, -1 );
                GameCanvas2.graphics.setColor( 0 );
                int fromX;
                GameCanvas2.drawLineSegment( ( fromX = Sprite.toScreenX( lastSeenX ) ) + 2, screenY - 3, screenX + 2, screenY - 3 );
                GameCanvas2.drawLineSegment( fromX + 1, screenY + 3, screenX - 1, screenY + 3 );
            }
        }
    }

    /** Stores animation, facing, frame and position for the replay. */
    private void recordReplay() {
        // Frames are recorded only while input is locked.
        if ( !GameCanvas2.inputLocked ) {
            return;
        }
        // Example: animId 139, direction 1, frame 3 pack to 139 | 256 | 3072 = 3467. Positions are
        // stored divided by 256 so that they fit a short.
        GameCanvas2.tileBuffer[ layer * 130 * 3 + GameCanvas2.activeView * 3 + 0 ] = (short) ( animId | direction << 8 | frame << 10 );
        GameCanvas2.tileBuffer[ layer * 130 * 3 + GameCanvas2.activeView * 3 + 1 ] = (short) ( posX >> 8 );
        GameCanvas2.tileBuffer[ layer * 130 * 3 + GameCanvas2.activeView * 3 + 2 ] = (short) ( posY >> 8 );
    }

    public final void renderFrame( int frameNo ) {
        // A negative tick leaves spriteState unchanged.
        if ( tick >= 0 ) {
            GameCanvas2.sprites[ sheetIndex ].decodeCell( spriteState, animId, frameNo, direction );
        }
    }

    /**
     * Keeps the player on the field and, if collide is set, pushes it apart
     * from the first player it overlaps. Returns that player's index or -1.
     */
    private int resolveWants( boolean collide ) {
        // skipOffset takes the value from before; autoStep is set for following calls.
        skipOffset = autoStep;
        autoStep = true;
        // Every call keeps the unit on the field, whether or not collide is set.
        int[] clamped = clampToField( posX, posY );
        posX = clamped[ 0 ];
        posY = clamped[ 1 ];
        if ( collide ) {
            for ( int idx = 0; idx < 8; idx++ ) {
                // Only the first overlapping unit is handled. Fallen units (mode 2) and units in
                // mode 17 are passed through.
                if ( layer != idx && GameCanvas2.enemies[ idx ].mode != 2 && GameCanvas2.enemies[ idx ].mode != 17 && overlaps( GameCanvas2.enemies[ idx ] ) ) {
                    // With blockMode 0 a defender in state 131072 stops the mover without any
                    // push.
                    if ( GameCanvas2.enemies[ idx ].state == 131072 && blockMode == 0 ) {
                        return idx;
                    }
                    // The mover's step along its facing is undone and it is pushed sideways by the
                    // size of the cross step plus 1024. The push direction depends on the facing,
                    // and for facings 0 and 2 also on whether the other is keeper 3 or 7. For
                    // example, facing 1 with stepY -300 moves y by +1324.
                    int sign = 1;
                    if ( direction2 == 0 ) {
                        if ( stepX < 0 ) {
                            sign = -1;
                        }
                        if ( idx == 7 ) {
                            posX -= sign * stepX + 1024;
                        } else {
                            posX += sign * stepX + 1024;
                        }
                        posY -= stepY;
                        // The undone step is put back when the mover is already past the other
                        // unit.
                        if ( posY < GameCanvas2.enemies[ idx ].posY ) {
                            posY += stepY;
                        }
                    } else if ( direction2 == 2 ) {
                        if ( stepX < 0 ) {
                            sign = -1;
                        }
                        if ( idx == 3 ) {
                            posX += sign * stepX + 1024;
                        } else {
                            posX -= sign * stepX + 1024;
                        }
                        posY -= stepY;
                        if ( posY > GameCanvas2.enemies[ idx ].posY ) {
                            posY += stepY;
                        }
                    } else if ( direction2 == 1 ) {
                        posX -= stepX;
                        if ( stepY < 0 ) {
                            sign = -1;
                        }
                        posY += sign * stepY + 1024;
                        if ( posX > GameCanvas2.enemies[ idx ].posX ) {
                            posX += stepX;
                        }
                    } else if ( direction2 == 3 ) {
                        posX -= stepX;
                        if ( stepY < 0 ) {
                            sign = -1;
                        }
                        posY -= sign * stepY + 1024;
                        if ( posX < GameCanvas2.enemies[ idx ].posX ) {
                            posX += stepX;
                        }
                    }
                    // Outfield units that are hit move 256 away on each axis; keepers are not
                    // moved.
                    if ( idx != 3 && idx != 7 ) {
                        if ( posX < GameCanvas2.enemies[ idx ].posX ) {
                            GameCanvas2.enemies[ idx ].posX += 256;
                        } else {
                            GameCanvas2.enemies[ idx ].posX -= 256;
                        }
                        if ( posY < GameCanvas2.enemies[ idx ].posY ) {
                            GameCanvas2.enemies[ idx ].posY += 256;
                        } else {
                            GameCanvas2.enemies[ idx ].posY -= 256;
                        }
                    }
                    return idx;
                }
            }
        }
        return -1;
    }

    private static int calcOffset( int base, int kind, int currentEnergy ) {
        if ( kind == 0 ) {
            // Example: waitTimes 150 at characterIndex 0 and energy 70 give 30 + 80 / -2 = -10, so
            // that option cannot be picked. At energy 150 the base stays as it is. Each kind
            // applies the same adjustment.
            return base + ( waitTimes[ GameCanvas2.characterIndex ] - currentEnergy ) / -2;
        }
        if ( kind == 1 ) {
            return base + ( waitTimes[ GameCanvas2.characterIndex ] - currentEnergy ) / -2;
        }
        return base + ( waitTimes[ GameCanvas2.characterIndex ] - currentEnergy ) / -2;
    }

    /** Changes the energy of all players after an event; team gets the first amount, the others the second. */
    public static void adjustMorale( int event, boolean team ) {
        int own = 0;
        int other = 0;
        // Event 0 costs everyone 1. Event 1 (dribble) gives 4 to the team and 2 to the others.
        // Event 2 gives 4 and 3, or 5 and 10 during a finishing move. Event 4 (keeper catch) gives
        // 10 and -5. Other events change nothing.
        if ( event == 0 ) {
            other = -1;
            own = -1;
        } else if ( event == 1 ) {
            own = 4;
            other = 2;
        } else if ( event == 2 ) {
            own = 4;
            other = 3;
            if ( roundOver ) {
                own = 5;
                other = 10;
            }
        } else if ( event == 4 ) {
            own = 10;
            other = -5;
        }
        for ( int idx = 0; idx < 8; idx++ ) {
            // On event 0 a keeper below its baseHealth gains 1 instead of losing 1.
            if ( event == 0 && ( GameCanvas2.enemies[ idx ].state == 65536 || GameCanvas2.enemies[ idx ].state == 1 )
                && GameCanvas2.enemies[ idx ].health < GameCanvas2.enemies[ idx ].baseHealth ) {
                other = 1;
                own = 1;
            }
            GameCanvas2.enemies[ idx ].addHealth( GameCanvas2.enemies[ idx ].isHome == team ? own : other );
        }
    }

    final void addHealth( int amount ) {
        // Example: baseHealth 50 at characterIndex 1 caps energy at 80, so 78 + 4 ends at 80.
        health += amount;
        // Keepers can drop below baseHealth; others are raised back to it.
        if ( health < baseHealth && state != 65536 && state != 1 ) {
            health = baseHealth;
        } else if ( health > 100 ) {
            health = 100;
        } else if ( health < 0 ) {
            health = 0;
        }
        // Energy is capped at baseHealth plus the difficulty bonus.
        if ( health > baseHealth + bonusLimits[ GameCanvas2.characterIndex ] ) {
            health = baseHealth + bonusLimits[ GameCanvas2.characterIndex ];
        }
    }

    static void addScore( boolean team, int stat ) {
        // The player's side counts in cells 0..8 and the computer in 9..17, offset by stat. This
        // file uses stat 1 shot, 3 dribble, 4 tackle win, 5 slide, 6 special and 7 keeper catch.
        GameCanvas2.cellFlags[ ( team ? 0 : 9 ) + stat ]++;
    }

    /**
     * Adds to the power bars, directly or through the pending amounts, and
     * starts the score trail at the ball for the player's team.
     */
    private static void addPower( int amount, int otherAmount, boolean team, boolean direct ) {
        // Power is added only outside difficulty 16, only when idleCounter is negative or at least
        // 9, and not during a finishing move.
        if ( GameCanvas2.difficulty != 16 && ( GameCanvas2.idleCounter < 0 || GameCanvas2.idleCounter >= 9 ) && !roundOver ) {
            int own = team ? 0 : 1;
            boolean wasBelow = false;
            if ( GameCanvas2.health[ 0 ] < 100 ) {
                wasBelow = true;
            }
            // Direct amounts go straight into the bars, floored at 0. Filling bar 0 to 100 queues
            // audio track 3.
            if ( direct ) {
                GameCanvas2.health[ own ] += amount;
                if ( GameCanvas2.health[ own ] < 0 ) {
                    GameCanvas2.health[ own ] = 0;
                }
                if ( otherAmount != 0 ) {
                    int other = team ? 1 : 0;
                    GameCanvas2.health[ other ] += otherAmount;
                    if ( GameCanvas2.health[ other ] < 0 ) {
                        GameCanvas2.health[ other ] = 0;
                    }
                }
                if ( wasBelow && GameCanvas2.health[ 0 ] >= 100 ) {
                    GameCanvas2.queueTrack( 3 );
                }
            } else {
                // Other amounts collect in angles. The computer's pending power moves into its bar
                // at once and flashes it; the player's stays pending. For example, a computer
                // trick adds 12 to angles[1], which moves to health[1].
                GameCanvas2.angles[ own ] += amount;
                if ( GameCanvas2.angles[ own ] < 0 ) {
                    GameCanvas2.angles[ own ] = 0;
                }
                if ( otherAmount != 0 ) {
                    int other = team ? 1 : 0;
                    GameCanvas2.angles[ other ] += otherAmount;
                    if ( GameCanvas2.angles[ other ] < 0 ) {
                        GameCanvas2.angles[ other ] = 0;
                    }
                }
                if ( GameCanvas2.angles[ 1 ] > 0 ) {
                    GameCanvas2.flashLeft = true;
                    GameCanvas2.health[ 1 ] += GameCanvas2.angles[ 1 ];
                    GameCanvas2.angles[ 1 ] = 0;
                }
            }
            // Only the player team shows the score trail, so endX is always 27.
            if ( team ) {
                statsTick = 0L;
                int screenX = Sprite.toScreenX( GameCanvas2.player.posX );
                markX = screenX;
                prevX = screenX;
                movingX = screenX;
                int screenY = Sprite.toScreenY( GameCanvas2.player.posY );
                markY = screenY;
                prevY = screenY;
                movingY = screenY;
                endX = team ? 27 : 102;
                endY = 14;
            }
            return;
        }
    }
}
