import javax.microedition.lcdui.Graphics;

/**
 * CatSprite -- a computer- or player-controlled team member.
 * Players 0-3 form one team and 4-7 the other; indices 3 and 7 are the keepers.
 */
public final class CatSprite extends Sprite {

    // Tuning tables; most are indexed by GameState.difficulty.
    public static final int[] sightRanges = { 256, 256, 512 };
    public static final int[] chaseTimes = { 7, 9, 11 };
    public static final int[] fleeDistances = { 45, 50, 60 };
    public static final int[] attackDistances = { 45, 50, 60 };
    public static final int[] bonusLimits = { 20, 30, 40 };
    public static final int[] scoreOffsets = { 0, 20, 40 };
    public static final int[] attackChances = { 30, 60, 100 };
    public static final int[] patrolCounts = { 3, 2, 1 };
    // Animation pools picked at random, not indexed by difficulty.
    public static final int[] idleFrames = { 71, 62, 56, 41 };
    public static final int[] walkFrames = { 73, 59, 43, 47 };
    public static final int[] runFrames = { 67, 69, 49, 51 };
    public static final int[] waitTimes = { 150, 120, 100 };
    public static final int[] hideChances = { 30, 60, 90 };
    public static final int[] ambushChances = { 10, 20, 30 };
    public static final int[] sneakChances = { 30, 60, 80 };
    public static final int[] pounceChances = { 10, 20, 30 };
    public static final int[] escapeChances = { 10, 20, 30 };
    public static final int[] pursuitChances = { 70, 50, 30 };
    public static final int[] catchChances = { 50, 80, 100 };
    public static final int[] stunTimes = { 5, 15, 30 };
    public static final int[] alertTimes = { 15, 30, 50 };
    public static final int[] cooldownTimes = { 15, 30, 50 };
    public static final int[] retreatTimes = { 30, 50, 80 };
    public static final int[] jumpSteps = { 4, 5, 6 };
    public static final int[] stepDelays = { 10, 12, 14 };
    public static final int[] tackleCooldowns = { 40, 20, 10 };
    public static final int[] rangeBonuses = { 30, 15, 0 };
    public static final int[] searchLimits = { 6, 3, 1 };
    /** Gauge costs per GameState.duelLevel: {gain for the other side, loss for player 0}. */
    public static final int[][] captureCosts = {
            {20, 10}, {20, 15}, {20, 15}, {20, 15}, {25, 20}, {25, 25}, {30, 30}
    };
    public static final int[][][] turnPatterns = {
            {{9, 8}, {9, 9}, {8, 8}, {8, 9}},
            {{8, 8, 9}, {8, 9, 8}, {8, 9, 9}, {9, 8, 9}, {9, 9, 8}},
            {{8, 8, 8, 9}, {8, 8, 9, 8}, {9, 8, 9, 8}, {8, 9, 9, 8}, {8, 9, 8, 9}}
    };
    public static final int[][][] movePatterns = {
            {{8}, {9}},
            {{9, 8}, {9, 9}, {8, 8}, {8, 9}},
            {{9, 8, 9}, {8, 9, 8}, {8, 8, 9}, {9, 8, 8}}
    };
    public static final int[][][] routeTable = {
            {{8}}, {{0, 8}, {1, 8}, {2, 8}, {3, 8}, {9, 8}},
            {{0, 9, 8}, {1, 2, 8}, {8, 9, 8}, {2, 3, 8}, {3, 9, 8}},
            {{0, 2, 9, 8}, {1, 8, 3, 8}, {8, 8, 9, 8}, {2, 3, 1, 8}, {3, 9, 3, 8}},
            {{0, 2, 1, 3, 8}, {0, 9, 2, 2, 8}, {8, 9, 8, 9, 8}, {1, 3, 1, 2, 8}, {0, 9, 2, 8, 8}, {1, 2, 3, 8, 8}},
            {{0, 1, 2, 3, 9, 8, 9}, {2, 1, 2, 1, 8, 8, 9}, {8, 9, 8, 8, 9, 8, 9}, {3, 8, 9, 0, 1, 8, 9},
                    {1, 9, 2, 9, 8, 8, 9}},
            {{0, 9, 1, 2, 3, 8, 8, 8, 9}, {1, 2, 1, 8, 2, 9, 8, 8, 9}, {8, 9, 8, 8, 9, 8, 1, 9, 8},
                    {2, 8, 2, 8, 9, 1, 3, 8, 9}, {1, 8, 9, 1, 8, 9, 8, 1, 8}}
    };
    public static final int[][][] routeTableAlt = {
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

    public int stateFlags;
    public int state;
    public boolean onPlayerSide;
    public boolean engaged;
    public int targetIndex;
    public int targetActor;
    public int pathCounter;
    public int wanderTimer;
    public int moveSpeed;
    public int fastSpeed;
    public int minEnergy;
    public int energy;
    public int rank;
    public int agility;
    public int facing2;
    public int waitCounter;
    public int[] spriteState;
    public int phase;
    public boolean hasAct;
    public static boolean pendingAttack;
    public static int allowedActions;
    static final int[] colorPalette = { -20988711, -20972197, -20972069, -29377315, -29360169, -21512967, -21512967,
            -4276999, -4276999, -29901571, -25248769 };
    static final int[][] gridOffsets = {
            {0, 0}, {1, 0}, {2, 0}, {0, 1}, {1, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2}, {2, 0}
    };
    public int lastAction;
    public int subState;
    boolean showMarker;
    public static boolean firstRun = true;
    static int dirX;
    static int dirY;
    static int moveDistance;
    static int stuckCount;
    static boolean forceRetarget;
    static int pathTimer;
    static boolean hideRequested = false;
    static boolean hideLocked = false;
    static int highlightTarget = -1;
    static int lastSeenX;
    public boolean facingLeft;
    public int frameIndex;
    static boolean wakeFlag;
    static final int[] bounds2 = { -1536, -1536, 1536, 1536 };
    static boolean adjusting;
    int contactIndex;
    boolean busy;
    public int actionType;
    public static boolean sneakFlag;
    public boolean stuckFlag;
    static boolean tryVolley;
    public int broadcastX;
    public int broadcastY;
    public int idleStreak;
    public int chaseCount;
    public boolean canFollow = true;
    public int cooldown;
    int targetX2;
    int targetY2;
    public int nextAction;
    public static boolean wantsAttack;
    public static boolean wantsPass;
    public static int passMode;
    public static int passReceiver;
    public static boolean roundOver = false;
    public static int finishMove;
    static int usedFinishPlayer;
    static int usedFinishCpu;
    static int partnerIndex = -1;
    static int secondaryIndex = -1;
    static int attackFrames;
    static int effectTimer;
    static int effectOwner;
    static int effectX;
    static int effectY;
    static int effectDir;
    static boolean autoStep;
    public static int lastDrawX;
    public static int lastDrawY;
    public static int trailX;
    public static int trailY;
    public static int markX;
    public static int markY;
    public static int trailType;
    public static int trailLife;
    public static long lastTick;

    public final int getRank() { return rank / 10; }
    private int calcRecoveryTime() { return 120 - energy; }
    private int calcScaledEnergy() { return 15360 * energy / 100; }
    private int calcWaitTime() { return 60 - energy / 2; }

    public CatSprite( int x, int y ) {
        super( x, y );
        spriteState = new int[4];
    }

    /**
     * Runs the per-frame behaviour for the current control mode, or reads
     * the recorded position and animation back while a replay is playing.
     */
    public final void updateState() {
        if ( !GameState.replaying ) {
            // Each pair of flag values shares one handler; any other value with bits in the low 16
            // set counts as a stalking computer player.
            if ( stateFlags == 2 || stateFlags == 131072 ) {
                if ( GameState.finishEnabled && roundOver ) updateCharge();
                else updateControlled();
            } else if ( stateFlags == 65536 || stateFlags == 1 ) {
                updateCombat();
            } else if ( stateFlags == 8 || stateFlags == 524288 ) {
                updateAction();
            } else if ( stateFlags == 1048576 ) {
                updateRetreat();
            } else {
                // Values with only high bits set (and zero) fall through to the charge or hunt
                // handlers.
                if ( ( stateFlags & 0xffff ) != 0 ) {
                    updateStalk();
                } else if ( GameState.finishEnabled && roundOver ) {
                    updateCharge();
                } else {
                    updateHunt();
                }
            }
        } else {
            if ( GameState.replaying ) {
                // Replay words are packed as animId in bits 0-7, facing in bits 8-9 and frame from
                // bit 10 up; the mask with 0xffff before the shift keeps a sign-extended short
                // from giving a negative frame.
                animId = GameState.replayData[soundId * 130 * 3 + GameState.replayFrame * 3 + 0] & 0xff;
                facing = GameState.replayData[soundId * 130 * 3 + GameState.replayFrame * 3 + 0] >> 8 & 3;
                frame = ( GameState.replayData[soundId * 130 * 3 + GameState.replayFrame * 3 + 0] & 0xffff ) >> 10;
                // Positions are stored in whole units (x >> 8) and scaled back by 256 here, so a
                // replayed player lands on a multiple of 256 and loses the fractional part.
                x = GameState.replayData[soundId * 130 * 3 + GameState.replayFrame * 3 + 1] << 8;
                y = GameState.replayData[soundId * 130 * 3 + GameState.replayFrame * 3 + 2] << 8;
            }
        }
    }

    /** Dispatches the handler for states shared by all control modes. */
    private void runState() {
        switch ( state ) {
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
                // State 10 waits for a running animation below 206 to end before going idle;
                // animId 0 or 206 and above drop to idle at once.
                if ( animId != 0 && animId < 206 && !animEnded ) {
                    return;
                }
                setAnimation( 0, facing );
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
                // Animations 1-24 are treated as interruptible here; higher ones up to 205 must
                // finish before movement resumes.
                if ( animId > 24 && animId < 206 && !animEnded ) {
                    return;
                }
                moveSpeedStep( moveSpeed );
                return;
            case 20:
            case 21:
                updateGroom();
                return;
            case 22:
                stumble();
                return;
            default:
                setState( 0 );
                return;
        }
    }

    static boolean hasFlag( int flag ) {
        if ( ( flag & allowedActions ) != 0 ) {
            return true;
        }
        return false;
    }

    public final void setState( int newState ) {
        state = newState;
        waitCounter = 0;
        hasAct = false;
        if ( newState == 20 || newState == 21 ) {
            // Celebration states start with a random delay of 5-15 frames before the first
            // animation is picked.
            waitCounter = Sprite.randomRange( 5, 15 );
        }
        if ( newState == 4 ) {
            // The shot frame is stored with bit 0x100000 set so a shot on frame 0 is still
            // distinguishable from no shot.
            GameState.shotMarker = GameState.recordFrame;
            GameState.shotMarker |= 0x100000;
        }
    }

    /** Finds the teammate closest to the given player (or to this one when actorIndex is negative). */
    private int findClosestActor( int actorIndex, boolean includeSelf ) {
        int bestDist = Integer.MAX_VALUE, unusedCount = 0;
        // If every candidate is skipped, index 0 (or the first of the team's range) is never set;
        // best stays 0 regardless of team.
        int best = 0;
        int startIndex = onPlayerSide ? 0 : 4;
        int endIndex = onPlayerSide ? 3 : 7;
        int fromX = ( actorIndex < 0 ) ? x : GameState.players[ actorIndex ].x;
        int fromY = ( actorIndex < 0 ) ? y : GameState.players[ actorIndex ].y;
        // The end index is exclusive, so keepers 3 and 7 are never chosen as pass targets.
        for ( int idx = startIndex; idx < endIndex; idx++ ) {
            if ( !includeSelf && idx == soundId ) continue;
            int dist = Sprite.distSq( fromX, fromY, GameState.players[ idx ].x, GameState.players[ idx ].y );
            // Teammates behind this player are penalized
            if ( actorIndex < 0
                && ( ( facingLeft && fromX > GameState.players[ idx ].x - 11520 ) || ( !facingLeft && fromX < GameState.players[ idx ].x + 11520 ) ) ) {
                // A teammate not at least 11520 units ahead in the facing direction has its
                // distance tripled, so forward options win unless they are much farther.
                dist = dist * 3;
            } else if ( actorIndex >= 0 && GameState.xor( facingLeft, GameState.players[ idx ].x < GameState.players[ actorIndex ].x ) ) {
                // When measuring from another player, teammates on the wrong side of that player
                // count double.
                dist = dist * 2;
            }
            // A strict comparison keeps the lowest index on ties.
            if ( bestDist > dist ) {
                bestDist = dist;
                best = idx;
            }
        }
        return best;
    }

    private void updateRetreat() {
        if ( soundId == 0 ) soundId = 0;
        if ( subState == 0 ) {
            // A reserved animation of -1 means there is nothing to walk to, so the retreat skips
            // straight to the looping phase.
            if ( reserved == -1 ) {
                subState = 4;
                return;
            }
            if ( approachTarget( targetX, targetY, spareC ) ) {
                subState = 4;
                setAnimation( reserved, facing );
                return;
            }
        } else if ( subState == 3 ) {
            if ( lastAction != 0 ) {
                if ( lastAction == 2 ) {
                    if ( animEnded ) {
                        if ( animId == 91 ) {
                            // Animation 91 mirrors the ball's target about its current position,
                            // turning the ball back the way it came.
                            GameState.ball.targetX = GameState.ball.x + ( GameState.ball.x - GameState.ball.targetX );
                            GameState.ball.facing = 0;
                        }
                        setAnimation( 0, facing );
                        GameState.ball.addFlags( 0 );
                        GameState.ball.addFlags( 512 );
                        // Both holder fields are cleared together so no later check still sees the
                        // releasing player as the last touch.
                        GameState.ball.holder = GameState.ball.lastHolder = -1;
                        GameState.ball.setAnimation( 9, GameState.ball.facing );
                    } else if ( animId != 0 ) {
                        GameState.ball.addFlags( 0 );
                        GameState.ball.addFlags( 1 );
                        GameState.ball.holder = GameState.ball.lastHolder = soundId;
                    }
                }
            }
            applyVelocity();
        } else if ( subState == 4 ) {
            if ( animEnded ) {
                setAnimation( reserved, facing );
            }
            applyVelocity();
        }
    }

    /**
     * Duel mode: the two sides push GameState.duelGauge between 0 and 100;
     * duelState becomes 2 or 3 once an end of the gauge is reached.
     */
    private void updateAction() {
        // Duel state 0 means no duel is running; nothing moves until it starts.
        if ( GameState.duelState == 0 ) {
            return;
        }
        switch ( state ) {
            case 0:
                if ( GameState.duelResult == 2 ) {
                    setAnimation( 68, facing );
                    GameState.ball.addFlags( 0 );
                    GameState.ball.addFlags( 8 );
                    GameState.ball.lastHolder = -1;
                    GameState.ball.holder = soundId;
                    GameState.ball.setGoal( GameState.ball.x, GameState.ball.y );
                    setState( 2 );
                    // Player 0 pays the second cost from captureCosts; any other side adds the
                    // first, e.g. at duelLevel 4 a capture by player 0 drops the gauge by 20, one
                    // by the opponent raises it by 25.
                    if ( soundId == 0 ) GameState.duelGauge -= captureCosts[GameState.duelLevel][1];
                    else GameState.duelGauge += captureCosts[GameState.duelLevel][0];
                    GameState.duelResult = 0;
                    // The gauge is clamped to 0..100 after every change because the ends decide
                    // the duel outcome.
                    if ( GameState.duelGauge < 0 ) GameState.duelGauge = 0;
                    else if ( GameState.duelGauge > 100 ) GameState.duelGauge = 100;
                }
                if ( animEnded ) {
                    switch ( animId ) {
                        case 1:
                            setAnimation( 111, facing );
                            break;
                        case 112:
                            if ( GameState.duelResult > 0 ) setAnimation( 112 + Sprite.randomRange( 1, 6 ), facing );
                            break;
                        case 111:
                            if ( GameState.duelResult > 0 ) {
                                if ( GameState.duelResult == 1 ) {
                                    GameState.duelGauge -= captureCosts[GameState.duelLevel][1];
                                    GameState.announcement = 3;
                                    setAnimation( 118 + Sprite.randomRange( 0, 2 ), facing );
                                    GameState.players[5].setAnimSequence( GameState.players[5].animId + 1, GameState.players[5].animId, -1 );
                                    GameState.players[6].setAnimSequence( GameState.players[6].animId + 1, GameState.players[6].animId, -1 );
                                    // Reaching 0 ends the round in the opponent's favour and
                                    // starts a finishing move.
                                    if ( GameState.duelGauge <= 0 ) {
                                        roundOver = true;
                                        updateFinish();
                                    }
                                }
                                GameState.duelResult = 0;
                                if ( GameState.duelGauge < 0 ) GameState.duelGauge = 0;
                            } else {
                                setAnimation( 112, facing );
                            }
                            break;
                        case 100:
                        case 32:
                        case 36:
                            setAnimation( 0, facing );
                            break;
                        case 31:
                        case 118:
                        case 119:
                            if ( soundId == 0 ) targetIndex = 4;
                            else targetIndex = 0;
                            triggerAction( 2, 1 );
                            if ( animId == 118 ) {
                                setAnimation( 100, facing );
                            } else if ( animId == 119 ) {
                                setAnimation( 36, facing );
                            } else {
                                setAnimation( 32, facing );
                            }
                            setState( -1 );
                            break;
                        case 113:
                        case 114:
                        case 115:
                        case 116:
                        case 117:
                            if ( GameState.duelResult == 1 ) {
                                setAnimation( 118 + Sprite.randomRange( 0, 2 ), facing );
                                GameState.players[1].setAnimSequence( GameState.players[1].animId + 1, GameState.players[1].animId, -1 );
                                GameState.players[2].setAnimSequence( GameState.players[2].animId + 1, GameState.players[2].animId, -1 );
                                // Reaching 100 is the other end of the gauge and likewise ends the
                                // round.
                                if ( GameState.duelGauge >= 100 ) {
                                    roundOver = true;
                                    updateFinish();
                                }
                            }
                            GameState.duelResult = 0;
                            if ( GameState.duelGauge > 100 ) GameState.duelGauge = 100;
                            break;
                        default:
                            break;
                    }
                }
                applyVelocity();
                break;

            case 4:
                performAttack();
                if ( state == 0 ) {
                    if ( GameState.duelState == 1 ) {
                        // Only a gauge exactly at 100 or 0 ends the duel, which relies on the
                        // clamps above.
                        if ( GameState.duelGauge == 100 ) GameState.duelState = 2;
                        else if ( GameState.duelGauge == 0 ) GameState.duelState = 3;
                    }
                    setState( 1 );
                }
                break;
            case 2:
                if ( animEnded ) {
                    if ( GameState.duelState == 1 ) {
                        if ( GameState.duelGauge == 100 ) GameState.duelState = 2;
                        else if ( GameState.duelGauge == 0 ) GameState.duelState = 3;
                    }
                    // A duel still running after the capture hands the ball back to this player;
                    // otherwise the player goes to the disappointment state 21.
                    if ( GameState.duelState == 1 ) {
                        engaged = true;
                        GameState.ball.addFlags( 0 );
                        GameState.ball.addFlags( 1 );
                        GameState.ball.lastHolder = GameState.ball.holder = soundId;
                        setState( 0 );
                        setAnimation( 31, facing );
                    } else {
                        setState( 21 );
                        waitCounter = 0;
                        setAnimation( 215, facing );
                    }
                }
                break;
            case 11:
            case -1:
                if ( roundOver ) {
                    updateCharge();
                    break;
                }
                if ( GameState.duelState != 1 ) {
                    setState( 20 );
                    waitCounter = 0;
                    updateGroom();
                    break;
                }
                boolean flag = false;
                if ( !engaged ) {
                    if ( intersects( null, GameState.ball ) ) {
                        engaged = true;
                        GameState.ball.addFlags( 0 );
                        GameState.ball.addFlags( 1 );
                        GameState.ball.lastHolder = GameState.ball.holder = soundId;
                        if ( phase == 0 ) flag = true;
                        else setAnimation( 159, facing );
                    }
                } else {
                    flag = true;
                }
                if ( flag ) {
                    if ( soundId == 0 ) {
                        GameState.endDuel( 3 );
                        roundOver = false;
                    } else {
                        // The very first duel is never won outright
                        int roll;
                        // The first duel ever played forces roll 1, which makes duelResult 1, so
                        // the computer can only win from the second duel on.
                        if ( firstRun ) {
                            roll = 1;
                            firstRun = false;
                        } else {
                            // Roll 0 in 0..difficulty+4 wins: at difficulty 0 the range has 4 or 5
                            // values depending on randomRange's bounds, so harder levels win less
                            // often.
                            roll = Sprite.randomRange( 0, GameState.difficulty + 4 );
                        }
                        GameState.duelResult = roll == 0 ? 2 : 1;
                        if ( GameState.duelResult == 2 ) {
                            GameState.duelWins++;
                        }
                    }
                    setState( 0 );
                    setAnimation( 111, facing );
                    // Resetting stateFlags to 8 keeps this player in duel handling after the
                    // result.
                    stateFlags = 8;
                    break;
                }
                if ( !engaged ) {
                    if ( animId == 100 || animId == 36 || animId == 32 ) {
                        if ( animEnded ) setAnimation( 0, facing );
                    } else {
                        setAnimation( 0, facing );
                    }
                }
                break;
            case 20:
            case 21:
                updateGroom();
                if ( animEnded ) {
                    setAnimation( 0, facing );
                    setState( 1 );
                }
                break;
        }
    }

    /**
     * Player-controlled update: reads the keys for movement, passing and
     * shooting, and handles the defensive mode (stateFlags 131072).
     */
    private void updateControlled() {
        // The controlled index is refreshed every frame so other code follows control handovers.
        GameState.controlledIndex = soundId;
        int startX = x, startY = y;
        spareC = moveSpeed;
        // Picking up a loose ball needs it low (height <= 1280), not held by this player, and not
        // carrying any of the flags in 49.
        if ( !engaged
            && pendingAttack
            && ( state == 0 || state == -1 )
            && GameState.ball.height <= 1280
            && GameState.ball.holder != soundId
            && !GameState.ball.hasFlags( 49 )
            && intersects( null, GameState.ball ) ) {
            engaged = true;
            pendingAttack = false;
            triggerAction( 1, 1 );
            // A ball caught above 5120 goes to the receive state in phase 1 instead of being taken
            // at the feet.
            if ( state == 0 && GameState.ball.height > 5120 ) {
                setState( 11 );
                phase = 1;
            }
        }
        if ( stateFlags == 2 ) {
            // While passing (3) or heading (16) the chosen receiver is kept so the pass still goes
            // to the player it was aimed at.
            if ( !( state == 3 ) && !( state == 16 ) ) {
                targetIndex = findClosestActor( -1, false );
            }
            if ( engaged ) {
                GameState.passTargetMarker = targetIndex;
            } else {
                GameState.passTargetMarker = -1;
            }
            // Without the pass permission bit the target marker is hidden even when holding the
            // ball.
            if ( !hasFlag( 16384 ) ) {
                GameState.passTargetMarker = -1;
            }
            hideLocked = false;
            hideRequested = false;
        } else {
            GameState.passTargetMarker = -1;
            stuckCount = 0;
        }
        // Defending: every 10 frames hand control to the teammate nearest the ball carrier
        if ( stateFlags == 131072 ) {
            int rt;
            if ( GameState.ball.isAttacking() ) {
                // Keepers 3 and 7 are never marked by this handover logic.
                rt = GameState.ball.holder != 3 && GameState.ball.holder != 7 ? GameState.ball.holder : -1;
            } else {
                rt = GameState.ball.lastHolder;
            }
            if ( rt != -1 ) {
                pathTimer++;
                // Control is checked for handover only every 10 frames to avoid switching players
                // every frame.
                if ( pathTimer >= 10 ) {
                    pathTimer = 0;
                    int nearest;
                    if ( ( nearest = findClosestActor( rt, true ) ) != soundId ) {
                        // The old controlled player becomes a computer defender (262144) and the
                        // nearer teammate takes control.
                        stateFlags = 262144;
                        GameState.players[ nearest ].stateFlags = 131072;
                        hideLocked = false;
                        hideRequested = false;
                        // Marking targets are swapped so each opponent stays marked by exactly one
                        // player.
                        if ( GameState.players[ nearest ].targetActor != rt ) {
                            targetActor = GameState.players[ nearest ].targetActor;
                            GameState.players[ nearest ].targetActor = rt;
                        }
                        // The new state is run at once so the player does not idle for a frame
                        // after losing control.
                        updateState();
                    } else if ( targetActor != rt ) {
                        // Only indices 0-2 are scanned, so this swap covers the outfield players
                        // of the first team only.
                        for ( int k = 0; k < 3; k++ ) {
                            if ( GameState.players[ k ].targetActor == rt ) GameState.players[ k ].targetActor = targetActor;
                        }
                        targetActor = rt;
                    }
                }
            }
        }
        if ( state == 0 ) {
            actionType = 0;
            boolean hasInput = false;
            // Each direction key code combines two bits, which suggests two keys map to the same
            // direction; the first matching branch wins, so up beats down and straight moves beat
            // diagonals.
            if ( GameState.isKeyDown( 1025 ) ) {
                dirX = 0;
                dirY = -1;
                moveDistance = spareC;
                hasInput = true;
            } else if ( GameState.isKeyDown( 65538 ) ) {
                dirX = 0;
                dirY = 1;
                moveDistance = spareC;
                hasInput = true;
            } else if ( GameState.isKeyDown( 4100 ) ) {
                // Pressing against the current facing while carrying the ball brakes by 128 per
                // frame; after three such frames the movement stops completely.
                if ( !busy && engaged && facing2 == 1 && moveDistance > 512 ) {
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
                    moveDistance = spareC;
                }
                hasInput = true;
            } else if ( GameState.isKeyDown( 16392 ) ) {
                if ( !busy && engaged && facing2 == 3 && moveDistance > 512 ) {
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
                    moveDistance = spareC;
                }
                hasInput = true;
            } else if ( GameState.isKeyDown( 512 ) ) {
                dirX = -1;
                dirY = -1;
                moveDistance = spareC;
                hasInput = true;
            } else if ( GameState.isKeyDown( 2048 ) ) {
                dirX = 1;
                dirY = -1;
                moveDistance = spareC;
                hasInput = true;
            } else if ( GameState.isKeyDown( 32768 ) ) {
                dirX = -1;
                dirY = 1;
                moveDistance = spareC;
                hasInput = true;
            } else if ( GameState.isKeyDown( 131072 ) ) {
                dirX = 1;
                dirY = 1;
                moveDistance = spareC;
                hasInput = true;
            } else if ( GameState.isKeyDown( 8208 ) || hideRequested ) {
                if ( stateFlags == 131072 ) {
                    // In tutorial step 7 the pass key is swallowed so the step can't be skipped
                    // with a tackle.
                    if ( GameState.tutorialStep == 7 ) {
                        GameState.clearKeys();
                    } else {
                        hideRequested = true;
                        // A standing tackle needs the marked opponent in the short reach box and
                        // holding the ball; otherwise the player just closes in.
                        if ( inReach( facing2, x, y, GameState.players[ targetActor ].x, GameState.players[ targetActor ].y, 1 ) && GameState.players[ targetActor ].engaged ) {
                            beginPounce( 127 );
                        } else {
                            retreatFromTarget( false );
                            finishAction();
                            return;
                        }
                    }
                } else if ( engaged ) {
                    performSneak();
                    GameState.clearKeys();
                }
            } else if ( !GameState.isKeyDown( 256 ) && !wantsAttack && !hideLocked ) {
                if ( GameState.isKeyPressed( 262144 ) ) {
                    if ( engaged ) {
                        if ( hasFlag( 32 ) ) {
                            // A shot only goes straight out when facing towards the far half;
                            // facing back it becomes a feint unless an opponent is close behind.
                            if ( GameState.xor( facingLeft, x > 56320 ) ) {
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
                        GameState.clearKeys();
                    }
                } else if ( GameState.isKeyPressed( 524288 ) && engaged && GameState.powerBars[ 0 ] >= 50 && GameState.powerOwner == -1 ) {
                    // The bar is capped at 100 before it is spent so overflow never carries into
                    // the move.
                    if ( GameState.powerBars[ 0 ] >= 100 ) GameState.powerBars[ 0 ] = 100;
                    triggerAction( 33554432, 1 );
                    GameState.powerUses++;
                    GameState.startEffect( 1 );
                } else {
                    if ( stuckCount > 0 && engaged ) {
                        moveDistance = 0;
                        setAnimation( 28, facing );
                        stepX = 0;
                        stepY = 0;
                        if ( animEnded ) {
                            stuckCount = 0;
                        }
                    }
                    if ( stuckCount == 0 ) {
                        // Movement continues only while the current animation runs; once it ends
                        // all direction and step values are reset.
                        if ( !animEnded && moveDistance > 0 ) {
                            moveTowards( fastSpeed, 1 );
                        } else {
                            stepX = 0;
                            stepY = 0;
                            dirX = 0;
                            dirY = 0;
                            moveDistance = 0;
                            if ( animId == 3 ) {
                                setAnimation( 28, facing );
                            } else if ( animId == 28 && animEnded ) {
                                // dirX and dirY are zero here, so sendCommand only sets the
                                // standing animation and turns sideways-facing players.
                                sendCommand( dirX, dirY, 4 );
                            } else if ( animId != 28 ) {
                                sendCommand( dirX, dirY, 4 );
                            }
                        }
                    }
                }
            } else {
                if ( engaged && ( GameState.isKeyDown( 256 ) || wantsAttack ) ) {
                    if ( hasFlag( 8 ) ) {
                        performAttack();
                    }
                    GameState.clearKeys();
                } else if ( ( GameState.isKeyDown( 256 ) || hideLocked ) && stateFlags == 131072 ) {
                    hideLocked = true;
                    // A sliding tackle is only started when the marked opponent is inside the long
                    // reach box and holds the ball.
                    if ( !inReach( facing2, x, y, GameState.players[ targetActor ].x, GameState.players[ targetActor ].y, 0 ) || !GameState.players[ targetActor ].engaged ) {
                        retreatFromTarget( false );
                        finishAction();
                        return;
                    }
                    beginPounce( 129 );
                    GameState.clearPressed();
                }
            }
            // Defending: walking towards the marked opponent gives up the chase
            boolean domApproach = stateFlags == 131072 && hasInput
                && ( ( dirX == 1 && GameState.players[ targetActor ].x >= x ) || ( dirX == -1 && GameState.players[ targetActor ].x < x )
                    || ( dirY == 1 && GameState.players[ targetActor ].y >= y ) || ( dirY == -1 && GameState.players[ targetActor ].y < y ) );
            // Moving towards the marked opponent while defending drops the chase and falls back
            // beside the target.
            if ( domApproach ) {
                retreatFromTarget( true );
                finishAction();
                return;
            }
            if ( checkFlank() ) {
                forceRetarget = true;
                moveDistance = 0;
                // canDetect means the player is steering away from the nearby opponent, which
                // triggers a dribble trick.
                if ( canDetect( GameState.players[ contactIndex ].x ) ) {
                    handleAttack( 0 );
                } else {
                    // Walking against the facing direction with an opponent behind moves only
                    // slowly (768) in the backwards mode 8.
                    if ( ( !facingLeft
                        && ( GameState.isKeyDown( 4100 ) || GameState.isKeyDown( 512 ) || GameState.isKeyDown( 32768 ) ) )
                        || ( ( facingLeft
                            && ( GameState.isKeyDown( 16392 ) || GameState.isKeyDown( 2048 )
                                || GameState.isKeyDown( 131072 ) ) ) ) ) {
                        moveTowards( 768, 8 );
                    } else if ( hasInput ) {
                        moveTowards( moveSpeed, 1 );
                    }
                }
            } else if ( hasInput ) {
                moveTowards( moveSpeed, 1 );
            }
        } else if ( state == 1 ) {
            handleAttack( 0 );
        } else if ( state == -1 ) {
            if ( engaged && GameState.isKeyDown( 8208 ) ) {
                performSneak();
                triggerAction( 0, 1 );
            } else {
                setAnimation( engaged ? 1 : 0, facing );
            }
        } else {
            runState();
        }
        finishAction();
        resolveWants( false );
        // Formation is only updated for the controlled player when it actually moved, using its
        // previous position.
        if ( !( state == 19 ) && stateFlags == 2 ) {
            if ( x != startX || y != startY ) GameState.updateFormation( soundId, startX, startY );
        }
    }

    /**
     * Steps by dist in the current input direction. Vertical movement follows
     * the slanted side lines of the field.
     */
    private void moveTowards( int dist, int mode ) {
        targetX = x + dirX * dist;
        targetY = y + dirY * dist;
        // Between y 14336 and 43520 the side lines slant: left edge goes from 10496 at the top to
        // 1280 at the bottom, right from 102400 to 111616.
        if ( dirX == 0 && dirY != 0 && targetY < 43520 && targetY > 14336 ) {
            if ( x < 56320 ) {
                // Worked example: at y 43520 depth is 10496 - 9216 = 1280, so the left edge moves
                // out by 9216 over the field height.
                long depth = 10496 - 9216 * ( y - 14336 ) / 29184;
                long targetDepth = x - depth;
                long newDepth = 10496 - 9216 * ( y + dirY * moveSpeed - 14336 ) / 29184;
                long arenaEdge = 56320;
                // The player keeps the same fractional distance between the slanted edge and the
                // centre line 56320 after the vertical step.
                targetX = (int) ( newDepth + ( arenaEdge - newDepth ) * targetDepth / ( arenaEdge - depth ) );
            } else if ( x > 56320 ) {
                long depth = 102400 + 9216 * ( y - 14336 ) / 29184;
                long targetDepth = depth - x;
                long newDepth = 102400 + 9216 * ( y + dirY * moveSpeed - 14336 ) / 29184;
                long arenaEdge = 56320;
                targetX = (int) ( newDepth - ( newDepth - arenaEdge ) * targetDepth / ( depth - arenaEdge ) );
            }
        } else if ( targetY < 14336 || targetY > 43520 || targetX < 10496 || targetX > 102400 ) {
            // Points off the rectangle are clamped instead; crouching tells the step to skip the
            // normal bounds pass once.
            crouching = true;
            clampTarget();
        }
        // The adjusting flag makes moveToward shorten vertical steps to 80% while this move is
        // running.
        adjusting = true;
        moveToward( targetX, targetY, dist, mode, true );
        adjusting = false;
    }

    /**
     * Moves to a point beside the marked opponent.
     *
     * @param flag if true, the side is chosen from this player's facing, else from the opponent's position
     */
    private void retreatFromTarget( boolean flag ) {
        moveDistance = spareC;
        dirX = 0;
        // Only steps above 512 in either direction count as movement when choosing the fallback
        // direction.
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
        // The fallback point is 2560 units beside the marked opponent; with flag false the side
        // nearest to this player is taken.
        int offset = facingLeft ? -2560 : 2560;
        if ( !flag ) {
            offset = GameState.players[ targetActor ].x > x ? -2560 : 2560;
        }
        targetX = GameState.players[ targetActor ].x + offset;
        targetY = GameState.players[ targetActor ].y;
        moveToward( targetX, targetY, spareC, 1, true );
    }

    /** Advances the catch animation chain. */
    public final void checkCatch() {
        if ( animId == 139 ) {
            // Catches above 2560 height use the high catch animation 146, lower ones 147.
            if ( GameState.ball.height > 2560 ) {
                setAnimation( 146, facing );
            } else {
                setAnimation( 147, facing );
            }
        } else if ( animId == 140 || animId == 142 || animId == 144 || animId == 153 ) {
            // These catch animations continue with the next animation number.
            animId++;
        }
    }

    /** Keeper behaviour (stateFlags 65536 or 1). */
    private void updateCombat() {
        // Keepers move by a difficulty-dependent step: 256, 256 or 512 per frame.
        int moveAmount = sightRanges[ GameState.difficulty ];
        int newAnim = -1;
        if ( state == -1 ) {
            // nothing to do while idle
        } else if ( state == 6 ) {
            boolean retreated = true;
            boolean signaled = false;
            effectX = x;
            effectY = y;
            // Repeated pass presses in this state are counted in stuckCount; enough of them during
            // keeperMode 2 ends in a different result.
            if ( GameState.isKeyPressed( 8208 ) ) stuckCount++;
            highlightTarget = soundId;
            if ( effectTimer == -1 ) effectTimer = 0;
            // More than stepDelays presses (10, 12 or 14) before the timer ends gives the special
            // outcome; tutorial runs are excluded.
            if ( GameState.keeperMode == 2 && GameState.tutorialStep < 0 && stuckCount > stepDelays[ GameState.difficulty ] ) {
                signaled = true;
                newAnim = 148;
                GameState.announcement = 10;
                setState( 10 );
            } else if ( waitCounter++ > 15 ) {
                if ( GameState.keeperMode == 2 && stuckCount > jumpSteps[ GameState.difficulty ] ) {
                    newAnim = 156;
                    GameState.announcement = 31;
                    setState( 10 );
                    if ( GameState.tutorialStep == 10 ) GameState.tutorialDone = true;
                } else {
                    newAnim = 152;
                    setState( 2 );
                    engaged = false;
                    GameState.ball.turnAround();
                }
            } else {
                // Until the timer ends the keeper slides 384 per frame in its facing direction.
                x += facingLeft ? -384 : 384;
                retreated = false;
            }
            if ( retreated ) {
                setAnimation( newAnim, facing );
                effectTimer = -1;
                // The special outcome keeps the play running; all others end it.
                if ( !signaled ) GameState.endPlay();
                if ( GameState.tutorialStep == 10 ) {
                    GameState.tutorialPaused = true;
                    GameState.tutorialTimer = 0;
                }
            }
        } else if ( state == 10 ) {
            resolveWants( false );
            // The keeper's energy is raised to at least minEnergy while holding the ball.
            energy = energy < minEnergy ? minEnergy : energy;
            stepX = 0;
            stepY = 0;
            if ( GameState.isKeyPressed( 8208 ) && onPlayerSide ) wantsPass = true;
            checkCatch();
            if ( roundOver && animId != 148 ) {
                if ( !onPlayerSide ) {
                    if ( animId == 154 ) newAnim = 156;
                    else if ( animEnded && animId == 141 ) newAnim = 157;
                    GameState.endPlay();
                } else {
                    setState( 6 );
                    stuckCount = 0;
                    partnerIndex = -1;
                    newAnim = 155;
                    lastSeenX = x;
                    GameState.startEffect( 2 );
                }
            }
            if ( animEnded ) {
                if ( animId == 146 ) {
                    newAnim = 148;
                } else if ( animId == 148 ) {
                    if ( hasFlag( 8388608 ) ) targetIndex = findClosestActor( -1, false );
                    else targetIndex = findPassTarget( true, true, true );
                    triggerAction( 8192, 1 );
                    newAnim = 149;
                    wantsPass = false;
                } else if ( animId == 149 ) {
                    setState( 0 );
                    newAnim = 139;
                } else {
                    if ( wantsPass && onPlayerSide ) newAnim = 148;
                    else newAnim = 146;
                    if ( GameState.tutorialStep == -1 ) triggerAction( 4096, 1 );
                }
            }
            setAnimation( newAnim, facing );
        } else if ( state == 12 ) {
            // The ball is chased for at most 5 frames and only inside the goal areas (x beyond
            // 94208 or below 16384, y 21248..34048) and below 7936 height.
            if ( waitCounter < 5
                && GameState.ball.height <= 7936
                && intersects( new int[] { -10240, -10240, 10240, 10240 }, GameState.ball )
                && ( GameState.ball.x > 94208 || GameState.ball.x < 16384 )
                && GameState.ball.y > 21248
                && GameState.ball.y < 34048 ) {
                targetX = GameState.ball.x;
                targetY = GameState.ball.y;
                ++waitCounter;
            } else {
                targetX = x;
                targetY = y;
                // Setting the counter to 5 ends the chase so later frames stay in place.
                waitCounter = 5;
            }
            if ( GameState.ball.isDefending() ) {
                setState( 0 );
            } else {
                moveToGoal( fastSpeed );
                if ( pendingAttack
                    && intersects( null, GameState.ball )
                    && GameState.ball.height <= 7936 ) {
                    GameState.ball.addFlags( 256 );
                    triggerAction( 64, GameState.ball.isAttacking() ? 2 : 1 );
                    pendingAttack = false;
                    if ( GameState.shotOnGoal ) {
                        // Stat 7 and a morale boost of event 4 are awarded only when the saved
                        // ball was a shot on goal.
                        recordStat( onPlayerSide, 7 );
                        adjustMorale( 4, onPlayerSide );
                    }
                    if ( !GameState.ball.isAttacking() ) checkCatch();
                    GameState.endPlay();
                }
            }
        } else if ( state == 2 ) {
            if ( animEnded ) {
                if ( animId == 152 ) {
                    setAnimation( 158, facing );
                } else if ( GameState.tutorialStep != 10 ) {
                    setState( 0 );
                } else {
                    setAnimation( 139, facing );
                }
            } else if ( animId == 152 && partnerIndex != -1 ) {
                // During animation 152 with a partner set, the keeper is pinned 2560 units right
                // of that partner.
                x = GameState.players[ partnerIndex ].x + 2560;
            } else {
                autoStep = false;
                applyVelocity();
            }
        } else if ( state == 20 || state == 21 ) {
            updateGroom();
        } else if ( stateFlags == 1 ) {
            setState( 0 );
            if ( !( animId == 139 || animId == 23 ) && animEnded ) {
                setAnimation( 139, facing );
            }
            if ( animId == 139 || animId == 23 ) {
                // Walk back to the middle of the goal
                boolean moved = false;
                // The resting x is just inside each goal line, 6400 on the left and 106496 on the
                // right.
                int limitX = facingLeft ? 6400 : 106496;
                // The keeper moves to within moveAmount of the goal centre y 28672; smaller
                // offsets are left as they are to avoid jittering.
                if ( y <= 28672 - moveAmount ) {
                    moved = true;
                    y += moveAmount;
                } else if ( y >= 28672 + moveAmount ) {
                    moved = true;
                    y -= moveAmount;
                }
                if ( x <= limitX - moveAmount ) {
                    moved = true;
                    x += moveAmount;
                } else if ( x >= limitX + moveAmount ) {
                    moved = true;
                    x -= moveAmount;
                }
                setAnimation( moved ? 23 : 139, facing );
            }
            if ( GameState.ball.isRecovering()
                && !GameState.ball.hasFlags( 1024 )
                && GameState.ball.height <= 7936
                && intersects( new int[] { -10240, -10240, 10240, 10240 }, GameState.ball )
                && ( GameState.ball.x > 94208 || GameState.ball.x < 16384 )
                && GameState.ball.y > 21248
                && GameState.ball.y < 34048 ) {
                targetX = GameState.ball.x;
                targetY = GameState.ball.y;
                setAnimation( 140, facing );
                if ( GameState.ball.height > 2560 ) {
                    setAnimation( y < targetY ? 144 : 142, facing );
                }
                setState( 12 );
                moveToGoal( fastSpeed );
            }
        } else if ( stateFlags == 65536 ) {
            if ( state == 0 ) {
                // In keeperMode 2 the jump range is computed as if energy were 100, then energy is
                // restored.
                int savedS = energy;
                if ( GameState.keeperMode == 2 ) energy = 100;
                int maxStep = 40960;
                // At energy 50 the jump reach is 15360 * 50 / 100 = 7680.
                int jumpDist = calcScaledEnergy();
                energy = savedS;
                boolean moved = false;
                if ( x >= 6400 + moveAmount && facingLeft ) {
                    moved = true;
                    x -= moveAmount;
                } else if ( x <= 106496 - moveAmount && !facingLeft ) {
                    moved = true;
                    x += moveAmount;
                }
                // The keeper's y is kept between 25344 and 29952 around the goal centre.
                if ( y <= 25344 - moveAmount ) {
                    moved = true;
                    y += moveAmount;
                } else if ( y >= 29952 + moveAmount ) {
                    moved = true;
                    y -= moveAmount;
                }
                newAnim = moved ? 23 : 139;
                if ( !GameState.ball.isDefending() ) {
                    if ( !facingLeft && x < GameState.ball.x ) {
                        moved = true;
                        x += moveAmount;
                    } else if ( facingLeft && x > GameState.ball.x ) {
                        moved = true;
                        x -= moveAmount;
                    }
                    int goalY;
                    // Only with the ball in the last 26112 units before this goal does the keeper
                    // follow its y; otherwise it stays central.
                    if ( facingLeft ? GameState.ball.x < 26112 : GameState.ball.x > 80896 ) {
                        goalY = GameState.ball.isJumping() ? GameState.ball.targetY : GameState.ball.y;
                    } else {
                        goalY = 28672;
                    }
                    if ( y < goalY - moveAmount && y < 29952 ) {
                        moved = true;
                        y += moveAmount;
                    } else if ( y > goalY + moveAmount && y > 25344 ) {
                        moved = true;
                        y -= moveAmount;
                    }
                    newAnim = moved ? 23 : 139;
                    resolveWants( false );
                    int sign = facingLeft ? -1 : 1;
                    // In keeperMode 1 a jumping ball within 25600 in front triggers a 40% dive
                    // attempt; failure drops to keeperMode 0.
                    if ( GameState.ball.isJumping() && sign * GameState.ball.x > sign * x - 25600 && GameState.keeperMode == 1 ) {
                        if ( Sprite.randomRange( 0, 100 ) < 40 ) {
                            triggerAction( 512, 0 );
                            newAnim = GameState.ball.height > 5120 ? ( GameState.ball.height > 6912 ? 152 : 150 ) : 140;
                            chooseActionType();
                            moveToGoal( moveSpeed );
                        } else {
                            GameState.keeperMode = 0;
                        }
                    }
                    if ( GameState.keeperMode == 2 && onPlayerSide ) {
                        // In keeperMode 2 the player's keeper is pushed to x 11520 and kept there.
                        if ( x < 11520 ) x += 2560;
                        if ( x > 11520 ) x = 11520;
                    }
                    if ( GameState.keeperMode != 1 ) {
                        if ( GameState.ball.isJumping()
                            && GameState.ball.spareC >= 1536
                            && GameState.ball.y > y - maxStep
                            && GameState.ball.y < y + maxStep
                            && sign * GameState.ball.x > sign * x - jumpDist ) {
                            triggerAction( 512, 1 );
                            if ( GameState.ball.y <= y + 2048 && GameState.ball.y >= y - 2048 ) {
                                if ( GameState.ball.height > 2560 ) {
                                    // High balls are caught (151) only when agility is at most ten
                                    // times the excess ball speed over 4096 in units of 256, e.g.
                                    // spareC 6144 allows agility 80.
                                    if ( agility <= ( GameState.ball.spareC - 4096 >> 8 ) * 10 ) {
                                        newAnim = 151;
                                    } else {
                                        newAnim = 139;
                                    }
                                } else {
                                    // Low balls slower than 3072 are left for the standing pose.
                                    newAnim = GameState.ball.spareC <= 3072 ? 139 : 140;
                                }
                            } else {
                                newAnim = GameState.ball.height > 2560 ? 142 : 140;
                            }
                            // During a finishing move the keeper's animation is forced: keeperMode
                            // 2 or 3 gives a catch, others the dive 152.
                            if ( roundOver ) {
                                newAnim = ( GameState.keeperMode == 2 || GameState.keeperMode == 3 )
                                    ? ( GameState.ball.height > 2560 ? 153 : 140 ) : 152;
                            }
                            chooseActionType();
                            // The side dive turns into the upward variant when the aim point is
                            // below the keeper.
                            if ( newAnim == 142 && y < targetY ) newAnim = 144;
                            moveToGoal( moveSpeed );
                        } else if ( ( GameState.ball.hasFlags( 9 )
                            || ( !roundOver && GameState.ball.hasFlags( 128 )
                                && GameState.ball.lastHolder != -1
                                && GameState.players[ GameState.ball.lastHolder ].state == 11 )
                            || ( GameState.ball.hasFlags( 4 ) && GameState.ball.spareC < 1536 ) )
                            && GameState.ball.height <= 7936
                            && intersects( new int[] { -10240, -10240, 10240, 10240 }, GameState.ball )
                            && ( GameState.ball.x > 94208 || GameState.ball.x < 16384 )
                            && GameState.ball.y > 21248
                            && GameState.ball.y < 34048 ) {
                            targetX = GameState.ball.x;
                            targetY = GameState.ball.y;
                            newAnim = 140;
                            if ( GameState.ball.height > 2560 && !GameState.ball.isAttacking() ) {
                                newAnim = y < targetY ? 144 : 142;
                            }
                            setState( 12 );
                            moveToGoal( fastSpeed );
                        }
                    }
                }
            } else if ( state == 9 ) {
                // While none of the flags in 40 are set, the keeper keeps moving to its goal and
                // goes back to waiting once another player holds the ball or it is loose again.
                if ( !GameState.ball.hasFlags( 40 ) ) {
                    moveToGoal( moveSpeed );
                    if ( animId == 139
                        && ( ( GameState.ball.isAttacking() && GameState.ball.holder != soundId ) || GameState.ball.isRecovering() ) ) {
                        setState( 0 );
                        newAnim = 139;
                    }
                } else if ( animEnded ) {
                    if ( animId == 138 ) {
                        setState( 0 );
                        newAnim = 139;
                    } else if ( animId == 152 ) {
                        newAnim = 158;
                    } else if ( GameState.ball.isDefending() ) {
                        newAnim = 138;
                    } else if ( GameState.ball.isRecovering() ) {
                        setState( 0 );
                        newAnim = 139;
                    }
                }
                // The dive 152 moves by its animation offsets.
                if ( animId == 152 ) applyVelocity();
            }
            setAnimation( newAnim, facing );
        }
    }

    /** Moves towards the current target with the given speed and settles the catch animation. */
    private void moveToGoal( int speed ) {
        approachTarget( targetX, targetY, speed );
        if ( animEnded ) {
            if ( animId == 152 ) {
                setAnimation( 158, facing );
            } else if ( animId != 139 ) {
                setState( 0 );
                setAnimation( 139, facing );
            }
        }
    }

    /** Aims the keeper at the point where the ball's path crosses the goal area. */
    private void chooseActionType() {
        boolean fixedY = false;
        // The cross point is only computed when the ball is moving towards this goal and not
        // purely vertically, which would divide by zero.
        if ( GameState.xor( facingLeft, GameState.ball.x < GameState.ball.targetX ) && GameState.ball.x != GameState.ball.targetX ) {
            targetX = x;
            // The ball's line is intersected with the keeper's x: targetY = y of the line at x.
            targetY = ( GameState.ball.x - x ) * ( GameState.ball.targetY - GameState.ball.y ) / ( GameState.ball.x - GameState.ball.targetX )
                + GameState.ball.y;
            // The aim point is clamped to the goal mouth 23552..31744.
            if ( targetY < 23552 ) {
                targetY = 23552;
                fixedY = true;
            } else if ( targetY > 31744 ) {
                targetY = 31744;
                fixedY = true;
            }
        } else {
            targetY = 31744;
            fixedY = true;
        }
        // A clamped y is turned back into the x where the line meets that y; a horizontal ball is
        // skipped to avoid dividing by zero.
        if ( fixedY && GameState.ball.y != GameState.ball.targetY ) {
            targetX = ( GameState.ball.targetY - targetY ) * ( GameState.ball.targetX - GameState.ball.x ) / ( GameState.ball.y - GameState.ball.targetY )
                + GameState.ball.targetX;
        }
        clampTarget();
    }

    private void updateStalk() {
        if ( engaged ) updateHunt2();
        else updateWander();
        finishAction();
        return;
    }

    /** Computer player with the ball: picks between shooting, passing, dribbling and moving on. */
    private void updateHunt2() {
        switch ( state ) {
            case -1:
                setAnimation( 1, facing );
                if ( waitCounter++ > 20 ) {
                    performSneak();
                    triggerAction( 0, 1 );
                    return;
                }
                break;
            case 0: {
                if ( roundOver ) {
                    updateFinish();
                    return;
                }
                actionType = 0;
                int startX = x, startY = y;
                // inLungeRange is true when an opponent is in the main reach box in front.
                boolean inLungeRange = approachSeek( 0, x, y );
                // Carrying the ball the computer moves at three quarters speed, e.g. 1024 becomes
                // 768.
                moveSpeedStep( moveSpeed - ( moveSpeed >> 2 ) );
                if ( x != startX || y != startY ) {
                    // updateFormation changes the target and formation slot, so both are restored
                    // afterwards.
                    int savedTargetX = targetX, savedTargetY = targetY, savedFrame = frameIndex;
                    GameState.updateFormation( soundId, startX, startY );
                    targetX = savedTargetX;
                    targetY = savedTargetY;
                    frameIndex = savedFrame;
                }
                // Percent thresholds for each choice
                int threshDash, threshCharge, threshFlank, threshHide, threshCreep;
                // Percent bands depend on whether an opponent is close and on how far up the field
                // the player is (x beyond 56320 or 26112).
                if ( inLungeRange ) {
                    if ( x > 56320 ) {
                        threshDash = 5;
                        threshCharge = 100;
                        threshFlank = 0;
                        threshHide = 0;
                        threshCreep = 80;
                    } else if ( x > 26112 ) {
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
                    if ( stuckFlag ) {
                        if ( x > 56320 ) {
                            threshDash = 10;
                            threshCharge = 100;
                            threshFlank = 0;
                            threshHide = 0;
                            threshCreep = 80;
                        } else if ( x > 26112 ) {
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
                        // The computer's power move fires when its bar is full and a roll under
                        // its energy passes, or in tutorial step 10 after 30 frames.
                        if ( GameState.tutorialStep == -1
                            && GameState.powerBars[ 1 ] >= 100
                            && Sprite.randomRange( 0, 100 ) < energy
                            || GameState.tutorialStep == 10
                            && GameState.tutorialTimer > 30 ) {
                            GameState.powerBars[ 1 ] = 100;
                            triggerAction( 33554432, 1 );
                            recordStat( onPlayerSide, 6 );
                            return;
                        }
                    } else {
                        // Not pressured and not settled means no choice is made this frame.
                        threshDash = 0;
                        threshCharge = 0;
                        threshFlank = 0;
                        threshHide = 0;
                        threshCreep = 0;
                    }
                }
                int roll = Sprite.randomRange( 0, 100 );
                // Without permission 65536 only the charge band stays, so the player can only move
                // on.
                if ( !hasFlag( 65536 ) ) {
                    threshDash = 0;
                    threshCreep = 0;
                    threshFlank = 0;
                    threshHide = 0;
                }
                // Thresholds are cumulative
                if ( roll < calcOffset( threshDash, 0, energy ) ) {
                    performAttack();
                } else if ( roll < calcOffset( threshCreep, 1, energy ) ) {
                    performSneak();
                    if ( inLungeRange ) {
                        int secondRoll = Sprite.randomRange( 0, 100 );
                        if ( x > 56320 ) {
                            sneakFlag = secondRoll < 30;
                        } else if ( x > 26112 ) {
                            sneakFlag = secondRoll < 50;
                        }
                    }
                } else if ( roll < calcOffset( threshFlank, 2, energy ) ) {
                    facing |= 1;
                    handleAttack( 1 );
                } else if ( roll < threshHide ) {
                    setState( 7 );
                    if ( wakeFlag ) updateHide();
                } else if ( roll < threshCharge ) {
                    // roll % 3 picks a new formation slot direction; values above 5 restart from
                    // 2-4.
                    int dirPick = roll % 3;
                    if ( frameIndex > 5 ) {
                        frameIndex = dirPick + 2;
                    } else if ( dirPick <= 1 ) {
                        // 2 -> 1, 3 -> 0, anything else -> 5
                        if ( frameIndex == 2 ) frameIndex = 1;
                        else if ( frameIndex == 3 ) frameIndex = 0;
                        else frameIndex = 5;
                    } else {
                        frameIndex += dirPick;
                        // Slots wrap back by 3 so the index stays within 2..4 after the step.
                        if ( frameIndex > 4 ) frameIndex -= 3;
                    }
                    GameState.setRelativeTarget( soundId, -15, 15, -15, 15 );
                }
                // Only the hold state 7 keeps wakeFlag; any other choice clears it.
                if ( state != 7 ) {
                    wakeFlag = false;
                    return;
                }
                break;
            }
            case 1:
                handleAttack( 1 );
                if ( state == 0 ) {
                    GameState.updateFormation( soundId, -1, -1 );
                    return;
                }
                break;
            case 7:
                setAnimation( 1, facing );
                // The hold lasts patrolCounts frames: 3, 2 or 1 depending on difficulty.
                if ( waitCounter++ > patrolCounts[ GameState.difficulty ] ) {
                    wakeFlag = true;
                    setState( 0 );
                    return;
                }
                break;
            case 17:
                setState( 0 );
                return;
            default:
                runState();
                break;
        }
    }

    /** Computer player without the ball and without a marking task. */
    private void updateWander() {
        switch ( state ) {
            case -1:
                setAnimation( 0, facing );
                if ( GameState.ball.holder != soundId && !GameState.ball.isAttacking() && !GameState.ball.isDefending() && intersects( null, GameState.ball ) ) {
                    engaged = true;
                    triggerAction( 1, 1 );
                    setAnimation( 1, facing );
                    return;
                }
                break;
            case 0:
                // Tutorial step 9 blocks picking up the loose ball; otherwise a low flagged ball
                // in reach is taken.
                if ( pendingAttack && GameState.tutorialStep != 9 && GameState.ball.holder != soundId && GameState.ball.hasFlags( 8 )
                    && GameState.ball.height <= 1280 && intersects( null, GameState.ball ) ) {
                    pendingAttack = false;
                    engaged = true;
                    triggerAction( 1, 1 );
                }
                if ( roundOver ) {
                    setAnimation( 0, facing );
                    return;
                }
                if ( hasFlag( 65536 ) ) {
                    moveSpeedStep( moveSpeed );
                }
                if ( stuckFlag ) {
                    facing2 = GameState.ball.x >= x ? 1 : 3;
                    facing = GameState.ball.x >= x ? 0 : 1;
                    // The formation target is refreshed after calcWaitTime frames, e.g. 35 at
                    // energy 50.
                    if ( waitCounter-- <= 0 ) {
                        waitCounter = calcWaitTime();
                        int minX = 0;
                        int maxX = 0;
                        int minY = 0;
                        int maxY = 0;
                        // Above 60 energy the player runs forward by 40-80; above 30 by 20-60;
                        // otherwise it keeps its spot (all zero).
                        if ( energy > 60 ) {
                            minX = 40;
                            maxX = 80;
                            // Slots 0 and 6 move down, 1 and 7 up, each with a small backwards x
                            // range.
                            if ( frameIndex != 0 && frameIndex != 6 ) {
                                if ( frameIndex == 1 || frameIndex == 7 ) {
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
                        } else if ( energy > 30 ) {
                            minX = 20;
                            maxX = 60;
                            if ( frameIndex != 0 && frameIndex != 6 ) {
                                if ( frameIndex == 1 || frameIndex == 7 ) {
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
                        GameState.setRelativeTarget( soundId, minX, maxX, minY, maxY );
                        return;
                    }
                }
                break;
            case 1:
                handleAttack( 1 );
                return;
            case 5:
            case 23:
                if ( animEnded ) {
                    setState( 0 );
                    return;
                }
                break;
            case 7:
                setAnimation( 0, facing );
                if ( waitCounter++ > patrolCounts[ GameState.difficulty ] ) {
                    setState( 0 );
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
        if ( state == -1 ) {
            setAnimation( 0, facing );
            if ( GameState.ball.holder != soundId && !GameState.ball.isAttacking() && !GameState.ball.isDefending() && intersects( null, GameState.ball ) ) {
                engaged = true;
                triggerAction( 1, 1 );
                setAnimation( 1, facing );
            }
        } else if ( state == 0 ) {
            if ( cooldown > 0 ) {
                cooldown--;
            }
            // A ball carrying flags in 14 but none in 144, low enough and touching, is
            // intercepted.
            if ( GameState.ball.hasFlags( 14 ) && !GameState.ball.hasFlags( 144 ) && pendingAttack && GameState.ball.height <= 1280 && intersects( null, GameState.ball ) ) {
                pendingAttack = false;
                triggerAction( 256, 1 );
                if ( GameState.ball.isJumping() ) {
                    setState( 2 );
                    // A jumping ball makes the interceptor fall; slow balls (<= 6400) use fall 7,
                    // faster ones 6.
                    nextAction = GameState.ball.spareC <= 6400 ? 7 : 6;
                    updateKnockdown();
                }
                return;
            }
            followTarget();
            if ( GameState.players[ targetActor ].engaged ) {
                if ( !canFollow && inReach( facing2, x, y, GameState.players[ targetActor ].x, GameState.players[ targetActor ].y, 4 ) ) {
                    beginPounce( 129 );
                }
                // Touching the carrier while the tackle cooldown is below its limit may start a
                // standing tackle.
                if ( cooldown < tackleCooldowns[ GameState.difficulty ] && touches( GameState.players[ targetActor ] ) ) {
                    if ( Sprite.randomRange( 0, 100 ) < attackChances[ GameState.difficulty ] ) {
                        beginPounce( 127 );
                    } else {
                        // A missed roll blocks tackling for the limit plus 18 frames.
                        cooldown = tackleCooldowns[ GameState.difficulty ] + 18;
                    }
                }
                // idleStreak counts frames the carrier stands still; a feinting carrier (state 14)
                // does not reset it.
                if ( GameState.players[ targetActor ].x == broadcastX && GameState.players[ targetActor ].y == broadcastY ) {
                    idleStreak++;
                } else {
                    broadcastX = GameState.players[ targetActor ].x;
                    broadcastY = GameState.players[ targetActor ].y;
                    if ( GameState.players[ targetActor ].state != 14 ) {
                        idleStreak = 0;
                    }
                }
                if ( cooldown < tackleCooldowns[ GameState.difficulty ] && GameState.players[ targetActor ].state == 1
                    && inReach( facing2, x, y, GameState.players[ targetActor ].x, GameState.players[ targetActor ].y, 1 ) ) {
                    if ( Sprite.randomRange( 0, 100 ) < attackChances[ GameState.difficulty ] ) {
                        beginPounce( 127 );
                    } else {
                        cooldown = tackleCooldowns[ GameState.difficulty ] + 18;
                    }
                } else if ( cooldown == 0 && inReach( facing2, x, y, GameState.players[ targetActor ].x, GameState.players[ targetActor ].y, 4 ) ) {
                    int kind = -1;
                    int roll = Sprite.randomRange( 0, 100 );
                    // Same facing means tackling from behind: 40% standing, else sliding; facing
                    // sideways gives 30% standing and 15% sliding; facing each other always
                    // standing.
                    if ( facing2 == GameState.players[ targetActor ].facing2 ) {
                        kind = roll < 40 ? 0 : 1;
                    } else if ( facing2 - GameState.players[ targetActor ].facing2 != 2 && facing2 - GameState.players[ targetActor ].facing2 != -2 ) {
                        if ( roll < 30 ) {
                            kind = 0;
                        } else if ( roll < 45 ) {
                            kind = 1;
                        }
                    } else {
                        kind = 0;
                    }
                    // Energy plus the difficulty offset must beat a 0..100 roll for the tackle to
                    // start.
                    if ( kind >= 0 && energy + scoreOffsets[ GameState.difficulty ] > Sprite.randomRange( 0, 100 ) ) {
                        beginPounce( kind == 1 ? 129 : 127 );
                    } else {
                        cooldown = 18;
                    }
                } else if ( GameState.xor( facingLeft, x <= GameState.players[ targetActor ].x ) && GameState.xor( facingLeft, GameState.players[ targetActor ].x > 56320 ) ) {
                    // Opponent got past: swap marking with the nearest teammate
                    int nearest = findClosestActor( targetActor, true );
                    int swapped = GameState.players[ nearest ].targetActor;
                    GameState.players[ nearest ].targetActor = targetActor;
                    targetActor = swapped;
                    GameState.setRelativeTarget( soundId, 12, 20, -20, 20 );
                    spareC = moveSpeed;
                }
            } else {
                int holder;
                // A free carrier ahead becomes this player's target when its current marker is
                // farther from it than this player.
                if ( ( holder = ballHolderAhead() ) >= 0 && holder != 3 && holder != 7 && GameState.xor( facingLeft, GameState.players[ targetActor ].x > 56320 ) ) {
                    int marker = -1;
                    for ( int i = 0; i < 8; i++ ) {
                        if ( GameState.players[ i ].targetActor == holder ) {
                            marker = i;
                            break;
                        }
                    }
                    if ( marker == -1 || Sprite.distSq( GameState.players[ holder ].x, GameState.players[ holder ].y, GameState.players[ marker ].x, GameState.players[ marker ].y )
                        >= Sprite.distSq( GameState.players[ holder ].x, GameState.players[ holder ].y, x, y ) ) {
                        if ( marker != -1 ) {
                            GameState.players[ marker ].targetActor = targetActor;
                            GameState.setRelativeTarget( marker, 12, 20, -20, 20 );
                            GameState.players[ marker ].spareC = moveSpeed;
                        }
                        targetActor = holder;
                        GameState.setRelativeTarget( soundId, 12, 20, -20, 20 );
                        spareC = moveSpeed;
                    }
                }
            }
        } else if ( state == 14 ) {
            setAnimation( 135, facing );
            if ( animEnded ) {
                setState( 0 );
                setAnimation( 23, facing );
                GameState.setRelativeTarget( soundId, 0, 0, 0, 0 );
                // After falling for a feint the player stops following until canFollow is set
                // again.
                canFollow = false;
            }
        } else {
            runState();
        }
        finishAction();
    }

    /** Steps towards a point at the given speed; returns the remaining distance. */
    private int moveToward( int goalX, int goalY, int speed, int mode, boolean collide ) {
        int dy = goalY - y;
        int dx = goalX - x;
        int dist = Sprite.distance( dx, dy );
        // Reaching the point sets the standing animation and clears any turn in progress.
        if ( dist == 0 ) {
            if ( ( stateFlags & 0xffff ) != 0 ) {
                setAnimation( engaged ? 1 : 0, facing );
            } else {
                facing = facingLeft ? 0 : 1;
                setAnimation( 23, facing );
            }
            busy = false;
            stepX = 0;
            stepY = 0;
            return 0;
        }
        if ( dist <= speed ) {
            stepX = dx;
            stepY = dy;
        } else {
            // Each step is scaled to the speed: distance 10000 at speed 1000 gives 1/10 of dx and
            // dy.
            stepX = dx * speed / dist;
            stepY = dy * speed / dist;
            if ( adjusting ) {
                stepY = stepY * 80 / 100;
            }
        }
        // During a turn only the step is stored; the position moves through the turn animation
        // instead.
        if ( busy ) {
            return dist;
        }
        x += stepX;
        y += stepY;
        resolveWants( collide );
        sendCommand( stepX, stepY, mode );
        return dist;
    }

    /**
     * Runs towards a point so that it is reached in about the given number of frames.
     * Returns true only when steps is 0, in which case the x offset is applied at once.
     */
    private boolean approachInSteps( int goalX, int goalY, int steps ) {
        int dy = goalY - y;
        int dx = goalX - x;
        int dist = Sprite.distance( dx, dy );
        // frames counts steps at normal speed, rounded up by one.
        int frames = dist / moveSpeed + 1;
        facing2 = facingLeft ? 1 : 3;
        facing = facingLeft ? 0 : 1;
        int anim;
        if ( steps == 1 ) {
            anim = phase != 0 ? 164 : 160;
            // The receive animation offset of 2 uses the variant for standing below the ball
            // holder (or below the field centre without one).
            if ( GameState.ball.holder != -1 && y >= GameState.players[ GameState.ball.holder ].y || GameState.ball.holder == -1 && y < 27136 ) {
                anim += 2;
            }
        } else {
            if ( steps == 0 ) {
                x += dx;
                return true;
            }
            if ( finishMove == 32768 ) {
                anim = 194;
            } else {
                anim = 2;
            }
        }
        setAnimation( anim, facing );
        // Too far to arrive in time means sprint; too close means slow to dist / steps so arrival
        // matches steps.
        if ( frames < steps ) {
            spareC = fastSpeed;
        } else if ( frames > steps ) {
            spareC = dist / steps;
        } else {
            spareC = moveSpeed;
        }
        if ( finishMove == 32768 ) {
            // Finishing move 32768 always uses the fixed speed 3840.
            spareC = 3840;
        }
        if ( dist <= spareC ) {
            stepX = dx;
            stepY = dy;
        } else {
            stepX = dx * spareC / dist;
            stepY = dy * spareC / dist;
        }
        x += stepX;
        y += stepY;
        crouching = true;
        applyBounds();
        busy = false;
        return false;
    }

    /** Checks whether an opponent stands within the given reach in front of the point. */
    private boolean approachSeek( int range, int fromX, int fromY ) {
        int startIndex = onPlayerSide ? 4 : 0;
        int endIndex = onPlayerSide ? 7 : 3;
        int dir = facingLeft ? 1 : 3;
        contactIndex = -1;
        // The end index is exclusive, so the opposing keeper is never found.
        for ( int idx = startIndex; idx < endIndex; idx++ ) {
            if ( inReach( dir, fromX, fromY, GameState.players[ idx ].x, GameState.players[ idx ].y, range ) ) {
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
        // Only carriers facing sideways check for a marker behind.
        if ( engaged && facing2 != 0 && facing2 != 2 ) {
            int startIndex = onPlayerSide ? 4 : 0;
            int endIndex = onPlayerSide ? 7 : 3;
            for ( int idx = startIndex; idx <= endIndex; idx++ ) {
                if ( GameState.players[ idx ].targetActor == soundId && GameState.players[ idx ].state != 2 ) {
                    int otherX = GameState.players[ idx ].x;
                    if ( x <= otherX ) {
                        int[] box;
                        if ( facing2 == 3 ) {
                            // The box reaches 7680 behind and 1536 in front, so only markers on
                            // the far side count.
                            box = new int[] { -7680, -3072, 1536, 3072 };
                        } else {
                            box = new int[] { -1536, -3072, 7680, 3072 };
                        }
                        if ( intersects( box, GameState.players[ idx ] ) ) {
                            // A marker in front of the player is ignored; only those behind set
                            // found.
                            if ( facing2 == 3 ) {
                                found = false;
                            } else {
                                found = true;
                            }
                        }
                    } else {
                        int[] box;
                        if ( facing2 == 1 ) {
                            box = new int[] { -1536, -3072, 7680, 3072 };
                        } else {
                            box = new int[] { -7680, -3072, 1536, 3072 };
                        }
                        if ( intersects( box, GameState.players[ idx ] ) ) {
                            if ( facing2 == 1 ) {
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
        // The carrier must be ahead in the defender's direction and inside the long reach box.
        if ( GameState.ball.isAttacking() && GameState.xor( facingLeft, x > GameState.players[ GameState.ball.holder ].x )
            && inReach( facing2, x, y, GameState.players[ GameState.ball.holder ].x, GameState.players[ GameState.ball.holder ].y, 0 ) ) {
            return GameState.ball.holder;
        }
        return -1;
    }

    /** Checks whether a point lies in the reach box in front of a position facing dir. */
    private static boolean inReach( int dir, int fromX, int fromY, int toX, int toY, int range ) {
        int back = 0;
        int length;
        int width;
        // Range 0 is the long box (11520 by 5120 starting 5120 behind), 4 medium, 3 widest with
        // 5120 in front, any other value short.
        if ( range == 0 ) {
            length = 11520;
            width = 5120;
            back = -5120;
        } else if ( range == 4 ) {
            length = 7680;
            width = 2560;
        } else if ( range == 3 ) {
            length = 15360;
            width = 7680;
            back = 5120;
        } else {
            length = 4608;
            width = 2048;
        }
        int reachX = length;
        int reachY = width;
        // Facing up or down swaps length and width; those directions ignore the back offset.
        if ( dir == 0 || dir == 2 ) {
            reachX = width;
            reachY = length;
        }
        boolean inside = false;
        if ( dir == 1 ) {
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
            // Animations 8-21 are turns; their end sets the new facing and the matching movement
            // animation.
            if ( animId >= 8 && animId <= 21 ) {
                if ( animEnded ) {
                    int base = engaged ? 1 : 0;
                    int anim = -1;
                    if ( animId != 8 && animId != 9 ) {
                        if ( animId != 10 && animId != 11 && animId != 20 && animId != 21 ) {
                            if ( animId != 12 && animId != 13 && animId != 18 && animId != 19 ) {
                                if ( animId == 14 || animId == 15 || animId == 16 || animId == 17 ) {
                                    facing2 = facing == 1 ? 3 : 1;
                                    anim = 2;
                                }
                            } else {
                                facing2 = 2;
                                facing = 0;
                                anim = 6;
                            }
                        } else {
                            facing2 = 0;
                            facing = 0;
                            anim = 4;
                        }
                    } else {
                        if ( facing == 0 ) {
                            facing2 = 3;
                            facing = 1;
                        } else {
                            facing2 = 1;
                            facing = 0;
                        }
                        anim = 2;
                    }
                    if ( anim != -1 ) {
                        setAnimation( anim + base, facing );
                    }
                    busy = false;
                    return;
                }
                // Until the turn ends the player is kept busy and moves by the animation's own
                // offsets.
                busy = true;
                applyVelocity();
                return;
            }
            busy = false;
        }
    }

    /** Starts the turn animation towards dir; returns false if no turn is needed. */
    private boolean turnTo( int dir ) {
        int base = engaged ? 1 : 0;
        if ( facing2 != 3 && facing2 != 1 || dir == facing2 ) {
            if ( facing2 != 2 && facing2 != 0 || dir == facing2 ) {
                return false;
            }
            animId = -1;
            if ( dir == 3 ) {
                facing = 1;
            }
            int anim;
            if ( dir == 0 ) {
                anim = 20;
            } else if ( dir == 2 ) {
                anim = 18;
            } else {
                anim = facing2 == 0 ? 14 : 16;
            }
            setAnimation( anim + base, facing );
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
        setAnimation( anim + base, facing );
        return true;
    }

    /** Picks the movement animation for a step and starts a turn when the direction changes. */
    private void sendCommand( int dx, int dy, int mode ) {
        int turn = -1;
        int anim;
        if ( mode == 1 ) {
            // Horizontal movement dominates when |dx| >= |dy|.
            if ( ( dx >= 0 ? dx : -dx ) >= ( dy >= 0 ? dy : -dy ) ) {
                anim = 2;
                if ( facing2 == 1 ) {
                    facing = 0;
                } else if ( facing2 == 3 ) {
                    facing = 1;
                } else if ( dx < 0 ) {
                    facing = 1;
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
        } else if ( mode == 2 ) {
            anim = 23;
        } else if ( mode == 16 ) {
            anim = 25;
        } else if ( mode == 8 ) {
            anim = 29;
        } else if ( mode == 4 ) {
            anim = 0;
            if ( !busy && ( facing2 == 0 || facing2 == 2 ) ) {
                turn = facingLeft ? 1 : 3;
            }
        } else {
            anim = -1;
        }
        if ( mode > 0 ) {
            // Modes 2, 8 and 16 face the player towards the attack; others add 1 to pick the
            // ball-carrying animation variant.
            if ( ( mode & 0x1a ) != 0 ) {
                facing = facingLeft ? 0 : 1;
                facing2 = facingLeft ? 1 : 3;
            } else {
                anim = engaged ? anim + 1 : anim;
            }
            if ( !busy ) {
                setAnimation( anim, facing );
            }
        }
        if ( turn != -1 && turnTo( turn ) ) {
            busy = true;
        }
    }

    /** Dribble trick (state 1): starts it, runs it and knocks over opponents it passes. */
    private void handleAttack( int kind ) {
        if ( state != 1 ) {
            setAnimation( chooseAttackAnim( kind ), facing );
            setState( 1 );
            hasAct = false;
        } else {
            if ( !roundOver ) {
                readComboInput();
                // These trick animations allow a quick shot; the player side gets 8 frames, the
                // computer rolls once at frame 8 with a chance by field zone.
                if ( ( animId == 53 || animId == 56 || animId == 59 || animId == 64 ) && ( facingLeft ? facing == 0 : facing == 1 ) ) {
                    if ( waitCounter < 8 && onPlayerSide ) {
                        if ( wantsAttack ) {
                            GameState.announcement = 16;
                            performAttack();
                        }
                    } else if ( waitCounter == 8 && !onPlayerSide ) {
                        int chance = x < 26112 ? 30 : x < 56320 ? 20 : 0;
                        if ( Sprite.randomRange( 0, 100 ) < chance ) {
                            performAttack();
                        }
                    }
                }
            }
            // The trick counts as completed at frame 2, giving the announcement and 12 pending
            // power once.
            if ( waitCounter++ == 2 ) {
                if ( GameState.tutorialStep == 5 ) {
                    GameState.tutorialDone = true;
                }
                if ( actionType != 4 ) {
                    if ( onPlayerSide ) {
                        GameState.announcement = 1;
                    }
                    addPower( 12, 0, onPlayerSide, false );
                }
            }
        }
        if ( animEnded ) {
            recordStat( onPlayerSide, 3 );
            GameState.playerStats[ soundId ][ 3 ]++;
            adjustMorale( 1, onPlayerSide );
            setState( 0 );
            setAnimation( engaged ? 1 : 0, facing );
            continueCombo();
            return;
        }
        if ( engaged ) {
            int startX = x;
            applyVelocity();
            // A trick knocks down the chosen opponent once, if touching or crossing it this frame
            // and it isn't already falling or tackling.
            if ( !hasAct && pendingAttack && contactIndex != -1 && actionType != 4 && GameState.players[ contactIndex ].state != 2
                && GameState.players[ contactIndex ].state != 23 ) {
                int hit = 0;
                if ( touches( GameState.players[ contactIndex ] ) ) {
                    hit = 1;
                } else if ( GameState.xor( startX < GameState.players[ contactIndex ].x, x < GameState.players[ contactIndex ].x ) ) {
                    hit = 2;
                }
                if ( hit != 0 ) {
                    hasAct = true;
                    pendingAttack = false;
                    GameState.players[ contactIndex ].setState( 2 );
                    GameState.players[ contactIndex ].nextAction = hit == 1 ? 2 : 7;
                }
            }
        }
    }

    /** Picks the dribble animation from the held keys (kind 0) or at random. */
    private int chooseAttackAnim( int kind ) {
        int anim = 0;
        int group = -1;
        int keys = GameState.keyState;
        int low = 0;
        int high = 1;
        if ( kind == 2 ) {
            group = 4;
            keys = 268435456;
        } else {
            // Energy chooses which slice of the four-entry animation pools can be picked.
            if ( energy < 30 ) {
                low = 0;
                high += 2;
            } else if ( energy < 60 ) {
                low = 1;
                high += 3;
            } else {
                low = 2;
                high += 3;
            }
            if ( kind == 1 ) {
                group = Sprite.randomRange( 0, 4 );
                keys = 268435456;
            } else if ( GameState.matches( keys, 3585 ) ) {
                group = 0;
            } else if ( GameState.matches( keys, 229378 ) ) {
                group = 1;
            } else if ( GameState.matches( keys, 20492 ) ) {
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
                if ( facing2 == 1 && GameState.matches( keys, 16392 ) ) {
                    ahead = GameState.players[ contactIndex ].x - x;
                } else if ( facing2 == 3 && GameState.matches( keys, 4100 ) ) {
                    ahead = x - GameState.players[ contactIndex ].x;
                }
                int dy = y - GameState.players[ contactIndex ].y;
                // The shoulder charge needs the opponent 5120..8704 ahead, -2560..3840 off in y,
                // and facing differently.
                if ( ahead >= 5120 && ahead <= 8704 && dy >= -2560 && dy <= 3840 && facing2 != GameState.players[ contactIndex ].facing2 ) {
                    close = true;
                }
            }
            if ( close ) {
                anim = 45;
                actionType = 3;
                GameState.players[ contactIndex ].setState( 2 );
                GameState.players[ contactIndex ].nextAction = 2;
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
                // Pressing against the facing turns the trick into the back-heel type 4, which
                // never knocks anyone down.
                if ( facing2 == 1 && GameState.matches( keys, 4100 ) || facing2 == 3 && GameState.matches( keys, 16392 ) ) {
                    actionType = 4;
                    anim = 27;
                }
            }
        } else if ( group == 4 ) {
            // Group 4 picks from all four run frames.
            anim = runFrames[ Sprite.randomRange( 0, runFrames.length ) ];
        }
        return anim;
    }

    /** True when a direction key leads away from an opponent at otherX. */
    private boolean canDetect( int otherX ) {
        if ( GameState.keyState != 0 && ( facing2 == 1 && x < otherX && ( GameState.isKeyPressed( 2048 ) || GameState.isKeyPressed( 131072 ) )
            || facing2 == 3 && x > otherX && ( GameState.isKeyPressed( 512 ) || GameState.isKeyPressed( 32768 ) ) || GameState.isKeyPressed( 1025 )
            || GameState.isKeyPressed( 65538 ) || GameState.isKeyPressed( 4100 ) || GameState.isKeyPressed( 16392 ) ) ) {
            return true;
        }
        return false;
    }

    /** Buffers a shoot or pass key press for the end of the current move. */
    private static void readComboInput() {
        // The shoot buffer wins over the pass buffer when both are pressed.
        if ( GameState.isKeyPressed( 256 ) && hasFlag( 512 ) ) {
            wantsAttack = true;
            wantsPass = false;
            return;
        }
        if ( GameState.isKeyPressed( 8208 ) && hasFlag( 256 ) ) {
            wantsAttack = false;
            wantsPass = true;
        }
    }

    private void continueCombo() {
        if ( wantsAttack && onPlayerSide ) {
            performAttack();
            return;
        }
        if ( wantsPass && onPlayerSide ) {
            performSneak();
            return;
        }
        wantsAttack = false;
        wantsPass = false;
    }

    /** Shot: starts the shooting animation and kicks the ball once it ends. */
    private void performAttack() {
        if ( !hasFlag( 4 ) ) {
            return;
        }
        if ( state != 4 ) {
            facing2 = facingLeft ? 1 : 3;
            facing = facingLeft ? 0 : 1;
            int anim;
            // Finishing moves override the shot animation; inside a trick the matching shot
            // animation is two after the trick's.
            if ( ( finishMove & 0x18080 ) != 0 ) {
                anim = 122;
            } else if ( finishMove == 256 ) {
                anim = 188;
            } else if ( finishMove == 64 ) {
                anim = 120;
            } else if ( finishMove == 524288 ) {
                anim = 204;
            } else if ( state == 1 ) {
                animId += 2;
                anim = animId;
                int keeper = onPlayerSide ? 7 : 3;
                // Shooting out of a trick drains 5% of the opposing keeper's energy.
                GameState.players[ keeper ].addEnergy( -5 * GameState.players[ keeper ].energy / 100 );
            } else if ( state == 14 ) {
                if ( animId == 116 ) {
                    anim = 223;
                    animId = 223;
                } else {
                    anim = 225;
                    animId = 225;
                }
            } else if ( facingLeft && x > 94208 || !facingLeft && x < 16384 ) {
                if ( y < 17408 ) {
                    anim = 78;
                } else if ( y > 37888 ) {
                    anim = 80;
                } else {
                    anim = 105;
                }
            } else {
                anim = 75;
            }
            setAnimation( anim, facing );
            setState( 4 );
            wantsAttack = false;
            wantsPass = false;
            return;
        }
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
                    setState( 0 );
                    setAnimation( 0, facing );
                    if ( onPlayerSide ) {
                        GameState.clearPressed();
                    }
                    break;
            }
            if ( power != -1 ) {
                GameState.playSound( 10 );
                // During a finishing move the first opponent more than 20480 ahead inside the goal
                // mouth is remembered for the effect.
                if ( roundOver && !GameState.shotOnGoal && finishMove != 65536 ) {
                    secondaryIndex = -1;
                    int startIndex = onPlayerSide ? 4 : 0;
                    int endIndex = onPlayerSide ? 7 : 3;
                    for ( int idx = startIndex; idx < endIndex; idx++ ) {
                        int ahead;
                        if ( ( ahead = facingLeft ? GameState.players[ idx ].x - x : x - GameState.players[ idx ].x ) > 20480 && GameState.players[ idx ].y > 23552
                            && GameState.players[ idx ].y < 31744 ) {
                            secondaryIndex = idx;
                            break;
                        }
                    }
                }
                // The ball is only kicked once even if the end frame is processed again.
                if ( pendingAttack ) {
                    recordStat( onPlayerSide, 1 );
                    GameState.playerStats[ soundId ][ 1 ]++;
                    pendingAttack = false;
                    triggerAction( 8, 1 );
                    GameState.ball.shoot( power, spriteState[ 2 ] );
                }
                // Trick shots continue with animation 92; others award 4 power directly.
                if ( animId != 55 && animId != 58 && animId != 61 && animId != 66 ) {
                    addPower( 4, 0, onPlayerSide, true );
                    setAnimation( animId + 1, facing );
                } else {
                    setAnimation( 92, facing );
                }
                GameState.idleTimer = 0;
                if ( GameState.tutorialStep == 3 ) {
                    GameState.tutorialDone = true;
                }
            }
        }
        if ( animId != 0 ) {
            applyVelocity();
        }
    }

    /** Pass: picks the receiver, starts the pass animation and releases the ball once it ends. */
    private void performSneak() {
        if ( !hasFlag( 2 ) ) {
            return;
        }
        if ( state != 3 && state != 16 ) {
            if ( ( finishMove & 0x101810 ) == 0 ) {
                targetIndex = findClosestActor( -1, false );
                // If the nearest computer teammate is closely marked, the first other outfield
                // player of that team gets the pass instead.
                if ( !onPlayerSide && GameState.players[ targetIndex ].approachSeek( 0, GameState.players[ targetIndex ].x, GameState.players[ targetIndex ].y ) ) {
                    for ( int idx = 4; idx <= 6; idx++ ) {
                        if ( idx != soundId && idx != targetIndex ) {
                            targetIndex = idx;
                            break;
                        }
                    }
                }
            } else if ( finishMove == 1048576 ) {
                // Finishing move 1048576 passes to the next outfield teammate, wrapping past the
                // keeper.
                targetIndex = soundId + 1;
                if ( targetIndex == 3 || targetIndex == 7 ) {
                    targetIndex -= 3;
                }
            }
            boolean special = false;
            int anim;
            if ( state == 14 ) {
                anim = animId == 116 ? 118 : 119;
                animId = anim;
            } else {
                if ( facing2 == 0 || facing2 == 2 ) {
                    facing2 = facingLeft ? 1 : 3;
                    facing = facingLeft ? 0 : 1;
                }
                int lead = facingLeft ? 7168 : -7168;
                // The pass animation depends on whether the receiver is ahead by more than 7168.
                if ( GameState.players[ targetIndex ].x + lead < x && facing2 == 1 || GameState.players[ targetIndex ].x + lead > x && facing2 == 3 ) {
                    anim = 33;
                } else {
                    anim = 31;
                }
            }
            passMode = 0;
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
                    passMode = 2;
                }
            } else {
                special = true;
                anim = 175;
            }
            if ( special ) {
                facing2 = facingLeft ? 1 : 3;
                facing = facingLeft ? 0 : 1;
            }
            setAnimation( anim, facing );
            setState( 3 );
            wantsAttack = false;
            wantsPass = false;
            sneakFlag = false;
            return;
        }
        boolean lob = onPlayerSide ? GameState.isKeyPressed( 8208 ) && hasFlag( 128 ) : sneakFlag;
        if ( roundOver ) {
            lob = false;
        }
        if ( state == 3 && passMode == 0 && lob && ( animId == 31 || animId == 33 ) ) {
            // Lobs near the side lines become high passes (mode 2).
            if ( y > 19200 && y < 20736 || y > 37120 && y < 38656 ) {
                passMode = 2;
            } else {
                passMode = 1;
                // The computer never lobs to a receiver more than 20480 ahead.
                if ( !onPlayerSide && x - GameState.players[ targetIndex ].x < -20480 ) {
                    passMode = 0;
                }
            }
            if ( passMode != 0 ) {
                if ( onPlayerSide ) {
                    GameState.announcement = 19;
                }
                if ( GameState.tutorialStep == 2 ) {
                    GameState.tutorialDone = true;
                }
                addPower( 6, 0, onPlayerSide, false );
            }
        }
        if ( animEnded ) {
            if ( GameState.tutorialStep == 1 ) {
                GameState.tutorialDone = true;
            }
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
                    phase = 0;
                    if ( pendingAttack ) {
                        triggerAction( 2, 1 );
                        if ( passMode != 0 ) {
                            triggerAction( 1048576, 1 );
                        } else {
                            triggerAction( 16, 1 );
                        }
                        pendingAttack = false;
                    }
                    if ( animId == 118 ) {
                        setAnimation( 100, facing );
                        return;
                    }
                    if ( animId == 119 ) {
                        setAnimation( 36, facing );
                        return;
                    }
                    setAnimation( animId + 1, facing );
                    return;
                case 32:
                case 34:
                case 36:
                case 38:
                case 40:
                case 100:
                case 176:
                case 183:
                    setAnimation( 0, facing );
                    return;
                case 37:
                    triggerAction( 16, 1 );
                    setAnimation( animId + 1, facing );
                    return;
                default:
                    setState( 0 );
                    break;
            }
        }
    }

    private void moveSpeedStep( int speed ) {
        spareC = speed;
        int dist;
        // A settled player stays settled until some other code clears stuckFlag.
        if ( !stuckFlag && ( ( dist = moveToward( targetX, targetY, speed, 1, true ) ) == 0 || busy && dist <= 1536 ) ) {
            stuckFlag = true;
            if ( ( stateFlags & 0xffff ) != 0 ) {
                setAnimation( engaged ? 1 : 0, facing );
                return;
            }
            facing = facingLeft ? 0 : 1;
            setAnimation( 23, facing );
        }
    }

    /** Celebration or disappointment after a round (states 20 and 21). */
    private void updateGroom() {
        // Celebration animations 206..215 keep playing; any other starts a new one after
        // waitCounter.
        if ( animId < 206 || animId > 215 ) {
            if ( engaged ) {
                setAnimation( state == 20 ? 115 : 1, facing );
            } else if ( waitCounter-- <= 0 ) {
                facing2 = x < 56320 ? 1 : 3;
                facing = x < 56320 ? 0 : 1;
                setAnimation( state == 20 ? 206 + Sprite.randomRange( 0, 7 ) : 213 + Sprite.randomRange( 0, 3 ), facing );
            } else if ( animEnded || animId <= 24 ) {
                setAnimation( 0, facing );
            }
        }
        applyVelocity();
        if ( state == 20 ) {
            resolveWants( true );
        }
    }

    /** Runs to a loose ball and takes it, volleying straight away when wanted. */
    private void chaseBall() {
        spareC = moveSpeed;
        if ( !hasAct ) {
            hasAct = true;
            tryVolley = false;
            if ( !onPlayerSide ) {
                // The computer may volley depending on zone and difficulty.
                if ( x < 26112 && y >= 17408 && y <= 37888 ) {
                    tryVolley = Sprite.randomRange( 0, 100 ) < hideChances[ GameState.difficulty ];
                } else if ( x < 56320 ) {
                    tryVolley = Sprite.randomRange( 0, 100 ) < ambushChances[ GameState.difficulty ];
                }
            }
        }
        if ( GameState.ball.isRecovering() ) {
            if ( GameState.isKeyPressed( 256 ) && hasFlag( 4 ) ) {
                wantsAttack = true;
            } else if ( GameState.keyState != 0 ) {
                wantsAttack = false;
            }
            if ( animId > 24 && !animEnded ) {
                return;
            }
            moveToward( GameState.ball.x, GameState.ball.y, spareC, 1, true );
            int reach = 1280;
            // A wanted volley allows taking balls up to 12800 high; otherwise balls up to 1280, or
            // between 5120 and 6912.
            if ( onPlayerSide ? wantsAttack : tryVolley ) {
                reach = 12800;
            }
            if ( pendingAttack && intersects( null, GameState.ball )
                && ( GameState.ball.height <= reach || reach == 1280 && GameState.ball.height >= 5120 && GameState.ball.height < 6912 ) ) {
                engaged = true;
                pendingAttack = false;
                triggerAction( 1, 1 );
                phase = 0;
                if ( GameState.ball.height > 6912 ) {
                    phase = 2;
                } else if ( GameState.ball.height >= 5120 ) {
                    phase = 1;
                }
                boolean volley = false;
                if ( onPlayerSide ) {
                    volley = wantsAttack;
                }
                if ( volley ) {
                    wantsAttack = false;
                    int anim;
                    if ( phase == 2 ) {
                        anim = 83;
                    } else if ( phase == 1 && ( facingLeft && x > 80896 || !facingLeft && x < 26112 ) ) {
                        anim = 95;
                    } else {
                        anim = 87;
                    }
                    facing2 = facingLeft ? 1 : 3;
                    facing = facingLeft ? 0 : 1;
                    setAnimation( anim, facing );
                    setState( 4 );
                    performAttack();
                    return;
                }
                setState( 11 );
                receiveBall();
                return;
            }
        } else {
            if ( onPlayerSide ) {
                wantsAttack = false;
            }
            setState( 0 );
        }
    }

    /** Keeps a marking position relative to the marked opponent (targetActor). */
    private void followTarget() {
        int minDist = 50;
        int maxDist = 70;
        int minOffset = -30;
        int maxOffset = -10;
        boolean collide = true;
        if ( GameState.players[ targetActor ].y < 27136 ) {
            minOffset = 10;
            maxOffset = 30;
        }
        boolean savedFollow = canFollow;
        boolean following = canFollow;
        // Until the marked opponent crosses the marking line the defender holds a position near
        // it.
        if ( ( facingLeft ? GameState.players[ targetActor ].x > 38912 : GameState.players[ targetActor ].x < 71168 ) && canFollow ) {
            following = false;
            chaseCount = 0;
            int lineX = facingLeft ? 38912 : 71168;
            if ( !GameState.players[ targetActor ].engaged ) {
                idleStreak = 0;
                if ( facingLeft ? lineX - x > 25600 || lineX - x < 12800 : x - lineX > 25600 || x - lineX < 12800 ) {
                    int offset = Sprite.randomRange( 60, 90 ) << 8;
                    targetX = lineX + ( facingLeft ? -offset : offset );
                    targetY = y;
                    clampTarget();
                }
            } else if ( facingLeft ? x - lineX > 12800 || x - lineX < 0 : lineX - x > 12800 || lineX - x < 0 ) {
                int offset = Sprite.randomRange( 10, 40 ) << 8;
                targetX = lineX + ( facingLeft ? offset : -offset );
                targetY = y;
                clampTarget();
            }
        } else {
            if ( !GameState.players[ targetActor ].engaged ) {
                minDist = 50;
                maxDist = 80;
                idleStreak = 0;
                chaseCount = 0;
                canFollow = true;
            } else {
                minOffset = -8;
                maxOffset = 8;
            }
            if ( facingLeft ? GameState.players[ targetActor ].x <= 26112 : GameState.players[ targetActor ].x >= 80896 ) {
                minDist = 40;
                maxDist = 50;
            }
            if ( !canFollow ) {
                // With following off the recovery timer is forced to elapse.
                idleStreak = calcRecoveryTime() + 1;
            }
        }
        int markedX = GameState.players[ targetActor ].x;
        int markedY = GameState.players[ targetActor ].y;
        if ( following && ( facingLeft && ( targetX >= markedX || targetX <= markedX - ( maxDist << 8 ) )
            || !facingLeft && ( targetX <= markedX || targetX >= markedX + ( maxDist << 8 ) ) || targetY < markedY + ( minOffset << 8 )
            || targetY > markedY + ( maxOffset << 8 ) ) ) {
            spareC = moveSpeed;
            GameState.setRelativeTarget( soundId, minDist, maxDist, minOffset, maxOffset );
        } else if ( following && GameState.xor( facingLeft, x > markedX ) && Sprite.distSq( x, y, markedX, markedY ) < minDist * minDist ) {
            spareC = fastSpeed;
            chaseCount++;
            if ( chaseCount > searchLimits[ GameState.difficulty ] ) {
                minDist = 40;
                maxDist = 50;
            }
            GameState.setRelativeTarget( soundId, minDist, maxDist, minOffset, maxOffset );
        } else {
            spareC = moveSpeed;
        }
        // A long-standing marked opponent makes the defender step 22 units aside with no
        // collision.
        if ( idleStreak > calcRecoveryTime() ) {
            spareC = moveSpeed;
            int offset = facingLeft ? -22 : 22;
            GameState.setRelativeTarget( soundId, offset, offset, 0, 0 );
            canFollow = savedFollow;
            collide = false;
        }
        int dist;
        // Speeds equal to fastSpeed use the sprint animation mode 2.
        if ( ( dist = moveToward( targetX, targetY, spareC, spareC == fastSpeed ? 2 : 1, collide ) ) == 0 || busy && dist <= 1536 ) {
            if ( waitCounter-- == 0 || GameState.xor( facingLeft, targetX <= GameState.players[ targetActor ].x ) ) {
                spareC = fastSpeed;
                GameState.setRelativeTarget( soundId, minDist, maxDist, minOffset, maxOffset );
                canFollow = savedFollow;
            }
            facing = facingLeft ? 0 : 1;
            facing2 = facingLeft ? 1 : 3;
            setAnimation( 0, facing );
        }
        if ( waitCounter < 0 ) {
            // The wait before re-marking is 30..50 frames.
            waitCounter = Sprite.randomRange( 30, 50 );
        }
    }

    private void stumble() {
        if ( state != 22 ) {
            state = 22;
            setAnimation( 170, facing );
        }
        if ( animEnded ) {
            setState( 0 );
            setAnimation( engaged ? 1 : 0, facing );
            return;
        }
        applyVelocity();
    }

    /** Feint with the ball (state 14); may make the marking opponent fall for it. */
    private void updateHide() {
        if ( state != 14 ) {
            if ( !roundOver && onPlayerSide && hasFlag( 4194304 ) ) {
                int startIndex = onPlayerSide ? 4 : 0;
                int endIndex = onPlayerSide ? 7 : 3;
                for ( int idx = startIndex; idx <= endIndex; idx++ ) {
                    if ( GameState.players[ idx ].targetActor == soundId ) {
                        contactIndex = idx;
                        // The feint only fools a marker that is not falling, not tackling and
                        // still following.
                        if ( GameState.players[ contactIndex ].state != 2 && GameState.players[ contactIndex ].state != 23 && GameState.players[ contactIndex ].canFollow ) {
                            GameState.players[ contactIndex ].setState( 14 );
                            GameState.players[ contactIndex ].spareC = moveSpeed;
                        }
                        break;
                    }
                }
            }
            // Outside finishing moves only feint animations 115..117 are used.
            setAnimation( 112 + Sprite.randomRange( roundOver ? 0 : 3, 6 ), facing );
            setState( 14 );
        }
        if ( animEnded ) {
            setAnimation( 1, facing );
            setState( 0 );
            continueCombo();
            return;
        }
        if ( !roundOver && onPlayerSide ) {
            readComboInput();
            // The feint allows quick shots or passes within 8 or 15 frames depending on the
            // animation.
            if ( ( animId == 115 || animId == 117 ) && waitCounter <= 8 || animId == 116 && waitCounter <= 15 ) {
                if ( wantsAttack && facing == 0 ) {
                    GameState.announcement = 16;
                    performAttack();
                } else if ( wantsPass ) {
                    performSneak();
                }
            }
            // Any movement key cancels the feint.
            if ( GameState.isKeyDown( 253455 ) ) {
                wantsAttack = false;
                wantsPass = false;
                setAnimation( 1, facing );
                setState( 0 );
            }
        }
        applyVelocity();
        if ( waitCounter++ == 2 ) {
            if ( onPlayerSide ) {
                GameState.announcement = 1;
            }
            if ( GameState.tutorialStep == 5 || GameState.tutorialStep == 6 ) {
                GameState.tutorialDone = true;
            }
            addPower( 8, 0, onPlayerSide, false );
        }
    }

    /** Moves by the offset stored in the current animation frame. */
    private void applyVelocity() {
        // Animation offsets are mirrored for the left-facing sprite.
        int dir = facing == 1 ? -1 : 1;
        if ( animMode == 0 ) {
            stepX = dir * GameState.animations[ animSet ].offsetX( animId, frame );
            stepY = GameState.animations[ animSet ].offsetY( animId, frame );
        } else {
            stepX = 0;
            stepY = 0;
        }
        x += stepX;
        y += stepY;
        resolveWants( false );
    }

    /** Tackle: 127 is a standing tackle, 129 a sliding tackle. */
    private void beginPounce( int anim ) {
        if ( !hasFlag( 524288 ) ) {
            return;
        }
        if ( state != 5 && state != 23 ) {
            if ( anim == 129 ) {
                recordStat( onPlayerSide, 5 );
                // A sliding tackle aims at the ball regardless of the marked opponent.
                anim = aimTackle();
                facing2 = x < GameState.ball.x ? 1 : 3;
                facing = x < GameState.ball.x ? 0 : 1;
                setState( 23 );
                hideLocked = false;
                GameState.playSound( 9 );
            } else {
                int goalX = targetActor != -1 ? GameState.players[ targetActor ].x : GameState.ball.x;
                facing2 = x < goalX ? 1 : 3;
                facing = x < goalX ? 0 : 1;
                setState( 5 );
            }
            hasAct = false;
            canFollow = true;
            setAnimation( anim, facing );
            cooldown = tackleCooldowns[ GameState.difficulty ];
        }
        if ( engaged && animId == 127 ) {
            animId++;
        }
        applyVelocity();
        if ( state == 23 ) {
            // The sliding tackle undoes the animation's x step and moves towards its end point at
            // the same speed.
            x -= stepX;
            spareC = stepX < 0 ? -stepX : stepX;
            if ( waitCounter++ == 5 ) {
                effectTimer = 0;
            }
            effectX = x;
            effectY = y + 1280;
            effectOwner = soundId;
            effectDir = facing == 0 ? 1 : 0;
            moveToward( targetX2, targetY2, spareC, 0, false );
        }
        if ( pendingAttack && !hasAct && GameState.ball.isAttacking() && GameState.ball.holder == targetActor ) {
            int hit = 0;
            // Computer tackles use difficulty directly; player tackles invert it, so higher
            // difficulty makes the player's tackles weaker.
            int level = onPlayerSide ? 2 - GameState.difficulty : GameState.difficulty;
            if ( intersects( null, GameState.ball ) ) {
                hasAct = true;
                hit = 1;
            } else if ( touches( GameState.players[ targetActor ] ) && GameState.players[ targetActor ].state != 1 ) {
                hasAct = true;
                hit = 2;
            }
            if ( animId == 127 ) {
                int bonus = 0;
                if ( hit > 0 ) {
                    // Faster tacklers get half the agility difference as bonus.
                    bonus = agility - GameState.players[ GameState.ball.holder ].agility >> 1;
                }
                if ( hit == 1 && Sprite.randomRange( 0, 100 ) < bonus + fleeDistances[ level ] ) {
                    pendingAttack = false;
                    triggerAction( 1, 2 );
                    hideRequested = false;
                    recordStat( onPlayerSide, 4 );
                    GameState.playerStats[ soundId ][ 2 ]++;
                    addPower( 4, 0, onPlayerSide, false );
                    if ( onPlayerSide ) {
                        GameState.announcement = 22;
                    }
                    if ( GameState.tutorialStep == 8 ) {
                        GameState.tutorialDone = true;
                    }
                } else if ( hit == 2 && Sprite.randomRange( 0, 100 ) < bonus + attackDistances[ level ] ) {
                    if ( onPlayerSide ) {
                        GameState.announcement = 22;
                    }
                    recordStat( onPlayerSide, 4 );
                    GameState.playerStats[ soundId ][ 2 ]++;
                    pendingAttack = false;
                    triggerAction( 32768, 2 );
                    hideRequested = false;
                    addPower( 4, 0, onPlayerSide, false );
                    if ( GameState.tutorialStep == 8 ) {
                        GameState.tutorialDone = true;
                    }
                }
            } else if ( state == 23 && hit > 0 ) {
                int dodge = GameState.players[ targetActor ].onPlayerSide ? pursuitChances[ GameState.difficulty ] : catchChances[ GameState.difficulty ];
                if ( GameState.tutorialStep != -1 ) {
                    dodge = 0;
                }
                // A carrier outside states 0 or 7 loses the ball; otherwise it dodges with the
                // listed chance and stumbles.
                if ( GameState.players[ targetActor ].state != 0 && GameState.players[ targetActor ].state != 7 || Sprite.randomRange( 0, 100 ) >= dodge ) {
                    pendingAttack = false;
                    triggerAction( 32768, 2 );
                    if ( onPlayerSide ) {
                        GameState.announcement = 13;
                    }
                    if ( GameState.tutorialStep == 7 ) {
                        GameState.tutorialDone = true;
                    }
                    addPower( 4, 0, onPlayerSide, false );
                } else {
                    GameState.players[ targetActor ].stumble();
                }
            }
        }
        if ( animEnded ) {
            if ( !engaged ) {
                if ( !GameState.ball.isRecovering() ) {
                    setState( 0 );
                    setAnimation( 0, facing );
                    return;
                }
                setState( 0 );
                setAnimation( 0, facing );
                return;
            }
            setState( 0 );
            setAnimation( 1, facing );
        }
    }

    /** Picks the sliding tackle direction and sets its end point (targetX2, targetY2). */
    private int aimTackle() {
        int dx = GameState.ball.x - x;
        int dy = GameState.ball.y - y;
        int dist = Sprite.distance( dx, dy );
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int anim;
        // A mostly vertical direction scales the x overshoot by twice |dx|, reaching 25600 beyond.
        if ( absX << 1 < dist ) {
            anim = dy < 0 ? 130 : 131;
            int doubled = absX << 1;
            targetX2 = doubled == 0 ? x : x + dx * 25600 / doubled;
            // Vertical distance is scaled by 1000/808 before dividing.
            int scaled = absY * 1000 / 808;
            targetY2 = scaled == 0 ? y : y + dy * 25600 / scaled;
        } else {
            if ( absY << 1 < dist ) {
                anim = 129;
            } else {
                anim = dy < 0 ? 130 : 131;
            }
            targetX2 = x;
            targetY2 = y;
            if ( dist != 0 ) {
                targetX2 = x + dx * 25600 / dist;
                targetY2 = y + dy * 25600 / dist;
            }
        }
        return anim;
    }

    /** Knocked down (state 2); nextAction selects the fall animation. */
    private void updateKnockdown() {
        if ( waitCounter == 0 ) {
            waitCounter++;
            // A knocked player cannot tackle again for the cooldown plus the range bonus.
            cooldown = tackleCooldowns[ GameState.difficulty ] + rangeBonuses[ GameState.difficulty ];
            hasAct = false;
            if ( nextAction == -1 ) {
                if ( actionType != 4 ) {
                    setAnimation( animId + 1, facing );
                } else {
                    setAnimation( 0, facing );
                }
            } else if ( nextAction == 0 ) {
                setAnimation( 136, facing );
            } else if ( nextAction == 7 ) {
                setAnimation( 137, facing );
            } else if ( nextAction == 3 ) {
                setAnimation( 42, facing );
            } else if ( nextAction == 1 ) {
                setAnimation( 168, facing );
            } else if ( nextAction == 4 ) {
                if ( finishMove != 2048 && finishMove != 4096 && finishMove != 256 ) {
                    setAnimation( 77, facing );
                } else {
                    setAnimation( 180, facing );
                }
            } else if ( nextAction != 5 && nextAction != 6 ) {
                if ( targetActor == -1 ) {
                    setState( 0 );
                    return;
                }
                if ( GameState.players[ targetActor ].actionType == 0 ) {
                    setAnimation( 136, facing );
                } else if ( GameState.players[ targetActor ].actionType == 1 ) {
                    setAnimation( 132, facing );
                } else if ( GameState.players[ targetActor ].actionType == 3 ) {
                    setAnimation( 133, facing );
                } else {
                    setAnimation( 136, facing );
                }
            } else {
                setAnimation( 42, facing );
            }
        }
        if ( animEnded ) {
            if ( animId == 132 ) {
                setAnimation( 135, facing );
                return;
            }
            setAnimation( 0, facing );
            setState( 0 );
            return;
        }
        applyVelocity();
        int hit;
        // A falling player knocks down the first free, idle player it hits, once.
        if ( ( stepX != 0 || stepY != 0 ) && ( hit = resolveWants( true ) ) != -1 && !hasAct && GameState.players[ hit ].state == 0 && !GameState.players[ hit ].engaged ) {
            hasAct = true;
            GameState.players[ hit ].setState( 2 );
            GameState.players[ hit ].nextAction = 0;
        }
    }

    /** Volley (state 15): jumps at the incoming ball and shoots it. */
    private void prepareVolley() {
        // Keepers (high state flags) cannot volley or head.
        if ( ( stateFlags & 0x7fff0000 ) != 0 ) {
            setState( 0 );
            return;
        }
        if ( state != 15 ) {
            facing2 = facingLeft ? 1 : 3;
            facing = facingLeft ? 0 : 1;
            wantsAttack = false;
            triggerAction( 262144, 1 );
            int anim;
            if ( phase == 2 ) {
                if ( facingLeft && x > 80896 || !facingLeft && x < 26112 ) {
                    anim = 98;
                } else {
                    anim = 82;
                }
            } else if ( phase == 1 ) {
                if ( facingLeft && x > 80896 || !facingLeft && x < 26112 ) {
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
            setAnimation( anim, facing );
            return;
        }
        if ( GameState.ball.isAttacking() && GameState.ball.holder != soundId ) {
            setState( 0 );
            setAnimation( 0, facing );
            return;
        }
        if ( !engaged ) {
            applyVelocity();
            if ( animEnded ) {
                if ( pendingAttack && !GameState.ball.isAttacking() && !GameState.ball.isDefending() ) {
                    pendingAttack = false;
                    engaged = true;
                    triggerAction( 1, 1 );
                } else {
                    setState( 0 );
                    setAnimation( 0, facing );
                }
            }
        }
        if ( engaged ) {
            setAnimation( animId + 1, facing );
            setState( 4 );
            if ( onPlayerSide ) {
                GameState.announcement = 16;
            }
            performAttack();
            if ( GameState.tutorialStep == 4 ) {
                GameState.tutorialDone = true;
            }
        }
    }

    /** Header pass (state 16). */
    private void prepareHeader() {
        if ( ( stateFlags & 0x7fff0000 ) != 0 ) {
            setState( 0 );
            return;
        }
        if ( state != 16 ) {
            facing2 = GameState.ball.x >= x ? 1 : 3;
            facing = GameState.ball.x >= x ? 0 : 1;
            wantsPass = false;
            setAnimation( 37, facing );
            if ( finishMove == 1048576 ) {
                targetIndex = soundId + 1;
                if ( targetIndex == 3 || targetIndex == 7 ) {
                    targetIndex -= 3;
                }
            } else {
                targetIndex = findClosestActor( -1, false );
            }
            triggerAction( 524288, 1 );
            return;
        }
        if ( animEnded && animId == 37 ) {
            if ( !pendingAttack || GameState.ball.isAttacking() || GameState.ball.isDefending() ) {
                setState( 0 );
                setAnimation( 0, facing );
                return;
            }
            pendingAttack = false;
            engaged = true;
            triggerAction( 2, 1 );
        }
        performSneak();
    }

    /** Receiving a pass (state 11): runs to the landing point and may volley or head it on. */
    private void receiveBall() {
        // Keepers give up unless the ball has flag 8; flag 32 always cancels receiving.
        if ( ( stateFlags & 0x7fff0000 ) != 0 && !GameState.ball.hasFlags( 8 ) || GameState.ball.hasFlags( 32 ) ) {
            setState( 0 );
            wantsAttack = false;
            wantsPass = false;
            return;
        }
        if ( GameState.ball.isAttacking() && GameState.ball.holder != soundId ) {
            setState( 0 );
            wantsAttack = false;
            wantsPass = false;
            return;
        }
        readComboInput();
        boolean shoot = onPlayerSide && wantsAttack && hasFlag( 512 );
        boolean pass = onPlayerSide && wantsPass && hasFlag( 256 );
        if ( roundOver ) {
            shoot = false;
            pass = false;
        }
        if ( !engaged ) {
            if ( GameState.ball.hasFlags( 8 ) ) {
                setState( 0 );
                return;
            }
            if ( !onPlayerSide ) {
                if ( waitCounter == 3 ) {
                    int roll = Sprite.randomRange( 0, 100 );
                    if ( x < 26112 && roll < sneakChances[ GameState.difficulty ] ) {
                        shoot = true;
                        pass = false;
                    } else if ( x < 56320 && roll < pounceChances[ GameState.difficulty ] ) {
                        shoot = true;
                        pass = false;
                    }
                } else if ( ( waitCounter == 5 || waitCounter == 0 ) && Sprite.randomRange( 0, 100 ) < escapeChances[ GameState.difficulty ] ) {
                    pass = true;
                    shoot = false;
                }
            }
            if ( roundOver ) {
                if ( ( finishMove & 0x41c10 ) != 0 ) {
                    shoot = true;
                } else if ( finishMove == 1048576 ) {
                    if ( soundId == partnerIndex ) {
                        shoot = true;
                    } else {
                        pass = true;
                    }
                }
            }
            if ( animId == 26 || animId == 25 ) {
                animId = 2;
            }
            int startX = x;
            if ( finishMove == 4096 ) {
                // Finishing move 4096 runs to a point 5120 beside the marked partner, aiming to
                // arrive 11 frames early.
                approachInSteps( GameState.players[ contactIndex ].x + ( facingLeft ? -5120 : 5120 ), GameState.ball.targetY, waitCounter - 11 );
            } else {
                approachInSteps( GameState.ball.targetX + ( facingLeft ? -moveSpeed : moveSpeed ), GameState.ball.targetY, waitCounter );
            }
            if ( animId == 2 && startX != x ) {
                // The run animation changes by step size: exactly moveSpeed keeps 2, smaller gives
                // 25, larger 26.
                if ( x - startX <= moveSpeed && x - startX >= -moveSpeed ) {
                    if ( x - startX < moveSpeed && x - startX > -moveSpeed ) {
                        animId = 25;
                    }
                } else {
                    animId = 26;
                }
            }
            if ( pendingAttack && !engaged && waitCounter == 0 && !GameState.ball.isDefending() ) {
                if ( pass && phase == 0 ) {
                    performSneak();
                    setAnimation( 39, facing );
                } else {
                    setAnimation( phase != 0 ? 165 : 161, facing );
                    if ( GameState.ball.holder != -1 && y >= GameState.players[ GameState.ball.holder ].y || GameState.ball.holder == -1 && y < 27136 ) {
                        setAnimation( animId + 2, facing );
                    }
                }
                pendingAttack = false;
                engaged = true;
                triggerAction( 1, 1 );
            }
            // Each finishing move volleys at its own frame; otherwise a wanted shot volleys at
            // frame 3.
            if ( finishMove == 2048 && waitCounter <= 8 || finishMove == 4096 && waitCounter <= 11 || finishMove == 16 && waitCounter <= 10
                || finishMove == 131072 && waitCounter <= 8 || finishMove == 262144 && waitCounter <= 3 || waitCounter == 3 && shoot ) {
                prepareVolley();
                if ( finishMove == 4096 ) {
                    partnerIndex = contactIndex;
                } else if ( GameState.ball.hasFlags( 128 ) ) {
                    int keeper = onPlayerSide ? 7 : 3;
                    GameState.players[ keeper ].addEnergy( -5 * GameState.players[ keeper ].energy / 100 );
                }
            } else if ( waitCounter == 3 && pass && GameState.ball.height > 6912 ) {
                prepareHeader();
            }
            waitCounter--;
        }
        if ( engaged ) {
            // Computer receivers go into the hold state 7 after taking the ball.
            int nextState = onPlayerSide ? 0 : 7;
            if ( animId != 165 && animId != 161 && animId != 167 && animId != 163 ) {
                if ( phase > 0 ) {
                    if ( animId != 159 ) {
                        setAnimation( 159, facing );
                    } else if ( animEnded ) {
                        setAnimation( 1, facing );
                        setState( nextState );
                    }
                } else if ( animId != 39 ) {
                    setAnimation( 1, facing );
                    setState( nextState );
                }
            } else if ( animEnded ) {
                setAnimation( 1, facing );
                setState( nextState );
            } else {
                applyVelocity();
            }
            if ( state == nextState ) {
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
        if ( ( stateFlags & 0x7fff0000 ) != 0 ) {
            setState( 0 );
            return;
        }
        if ( GameState.ball.isAttacking() && GameState.ball.holder != -1 && GameState.players[ GameState.ball.holder ].onPlayerSide != onPlayerSide ) {
            setState( 0 );
            return;
        }
        if ( finishMove == 131072 ) {
            if ( animId == 121 && animEnded ) {
                setAnimation( 0, facing );
            }
            return;
        }
        int stepAhead = facingLeft ? moveSpeed << 1 : -moveSpeed << 1;
        int aheadX = x + stepAhead;
        // The run stops near the far goal line.
        if ( facingLeft && aheadX > 94208 || !facingLeft && targetX < 16384 ) {
            stepAhead = 0;
        } else if ( facingLeft && x - GameState.ball.x > 15360 || !facingLeft && x - GameState.ball.x < -15360 ) {
            // Running far ahead of the ball quarters the step.
            stepAhead >>= 2;
        }
        targetX = x + stepAhead;
        targetY = y;
        if ( animId == 26 || animId == 25 ) {
            animId = 2;
        }
        int startX = x;
        moveToward( targetX, targetY, 2560, 1, false );
        if ( animId == 2 && startX != x ) {
            if ( x - startX >= moveSpeed || x - startX <= -moveSpeed ) {
                animId = 26;
                return;
            }
            if ( x - startX < moveSpeed && x - startX > -moveSpeed ) {
                animId = 25;
            }
        }
    }

    /** Takes the ball and plays it on (state 18). */
    private void holdBall() {
        if ( ( stateFlags & 0x7fff0000 ) != 0 ) {
            setState( 0 );
            return;
        }
        if ( GameState.ball.isAttacking() && GameState.ball.holder != -1 && GameState.players[ GameState.ball.holder ].onPlayerSide != onPlayerSide ) {
            setState( 0 );
            return;
        }
        boolean caught = false;
        if ( phase > 0 ) {
            if ( animId == 35 ) {
                if ( animEnded ) {
                    setAnimation( 36, facing );
                }
            } else if ( animId == 36 ) {
                if ( animEnded ) {
                    setState( 7 );
                    setAnimation( 0, facing );
                }
            } else if ( waitCounter <= 5 ) {
                facing2 = GameState.ball.x >= x ? 1 : 3;
                facing = GameState.ball.x >= x ? 0 : 1;
                setAnimation( 35, facing );
            } else {
                setAnimation( 0, facing );
            }
            waitCounter--;
            if ( pendingAttack && !GameState.ball.isAttacking() && intersects( null, GameState.ball ) && GameState.ball.lastHolder == soundId ) {
                pendingAttack = false;
                engaged = true;
                GameState.ball.holder = GameState.ball.lastHolder = soundId;
                caught = true;
            }
        } else {
            if ( pendingAttack && GameState.ball.holder != soundId && !GameState.ball.isAttacking() && intersects( null, GameState.ball ) ) {
                pendingAttack = false;
                engaged = true;
                triggerAction( 2097152, 1 );
            }
            if ( engaged ) {
                if ( animId != 33 && animId != 31 ) {
                    int lead = facingLeft ? 14336 : -14336;
                    int anim;
                    // The pass animation uses the wider lead 14336 to decide forward passes.
                    if ( GameState.players[ passReceiver ].x + lead < x && facing2 == 1 || GameState.players[ passReceiver ].x + lead > x && facing2 == 3 ) {
                        anim = 33;
                    } else {
                        anim = 31;
                    }
                    setAnimation( anim, facing );
                } else if ( animEnded ) {
                    setAnimation( animId + 1, facing );
                    caught = true;
                }
            } else if ( animId != 32 && animId != 34 ) {
                setAnimation( 0, facing );
                if ( facing2 == 0 || facing2 == 2 ) {
                    facing2 = facingLeft ? 1 : 3;
                    facing = facingLeft ? 0 : 1;
                }
            } else if ( animEnded ) {
                setState( 7 );
            }
        }
        if ( caught ) {
            triggerAction( 4194304, 1 );
        }
    }

    /** Runs the special finishing move chosen for the end of a round. */
    private void updateFinish() {
        // Duel rounds always use the finishing move 65536 against the opposing first player.
        if ( stateFlags == 8 ) {
            finishMove = 65536;
            partnerIndex = soundId == 0 ? 4 : 0;
        } else if ( GameState.tutorialStep >= 0 ) {
            finishMove = 256;
        } else {
            chooseFinishMove();
        }
        if ( finishMove == 16384 ) {
            return;
        }
        if ( finishMove != 1 && finishMove != 2 ) {
            // Masks group the finishing moves: pass-based moves first, shot-based moves next.
            if ( ( finishMove & 0x161e1c ) != 0 ) {
                performSneak();
                return;
            }
            if ( ( finishMove & 0x901e0 ) != 0 ) {
                performAttack();
                return;
            }
            if ( finishMove == 8192 ) {
                facing2 = facingLeft ? 1 : 3;
                facing = facingLeft ? 0 : 1;
                updateHide();
                return;
            }
            if ( finishMove == 32768 ) {
                partnerIndex = soundId;
                if ( animId == 193 ) {
                    if ( animEnded ) {
                        setAnimation( 194, facing );
                        return;
                    }
                } else if ( animId == 194 ) {
                    if ( effectTimer == -1 ) {
                        effectTimer = 0;
                    }
                    effectX = x;
                    effectY = y;
                    effectOwner = soundId;
                    effectDir = facingLeft ? 1 : 0;
                    approachInSteps( facingLeft ? 112640 : 1280, y, 100 );
                    if ( facingLeft ? x > 80896 : x < 26112 ) {
                        performAttack();
                        return;
                    }
                } else {
                    setAnimation( 193, facing );
                }
            }
            return;
        }
        facing2 = facingLeft ? 1 : 3;
        facing = facingLeft ? 0 : 1;
        handleAttack( 2 );
    }

    /** Picks the next finishing move, rotating through the three groups per team. */
    private void chooseFinishMove() {
        int move;
        if ( finishMove == 0 ) {
            if ( GameState.finishStyle != 1 ) {
                int used;
                // All three groups used (7) starts the rotation again.
                if ( ( used = onPlayerSide ? usedFinishPlayer : usedFinishCpu ) == 7 ) {
                    used = 0;
                }
                int group;
                if ( used == 0 ) {
                    // A fresh rotation picks group 1, 2 or 4 at random, 0 mapped to 1.
                    if ( ( group = Sprite.randomRange( 0, 100 ) % 3 << 1 ) == 0 ) {
                        group = 1;
                    }
                } else {
                    group = 1;
                    // The first unused group bit is chosen, wrapping back to group 1.
                    while ( ( used & group ) != 0 ) {
                        if ( ( group <<= 1 ) > 4 ) {
                            group = 1;
                            used = 0;
                        }
                    }
                }
                int roll = Sprite.randomRange( 0, 100 );
                if ( group == 1 ) {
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
                if ( onPlayerSide ) {
                    usedFinishPlayer = updated;
                } else {
                    usedFinishCpu = updated;
                }
            } else if ( approachSeek( 0, x, y ) ) {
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
        int startIndex = onPlayerSide ? 0 : 4;
        int endIndex = onPlayerSide ? 3 : 7;
        if ( move == 16 ) {
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                if ( idx != soundId && ( facingLeft && GameState.players[ idx ].x < x - 30720 || !facingLeft && GameState.players[ idx ].x > x + 30720 ) ) {
                    targetIndex = idx;
                    return true;
                }
            }
            return usable;
        }
        if ( move == 2048 ) {
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                // Distances compare squared units against 6400, 10000 and 19600.
                if ( idx != soundId && Sprite.distSq( x, y, GameState.players[ idx ].x, GameState.players[ idx ].y ) > 6400
                    && GameState.players[ idx ].x > 26112 && GameState.players[ idx ].x < 80896 ) {
                    targetIndex = idx;
                    return true;
                }
            }
            return usable;
        }
        if ( move == 4096 ) {
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                if ( idx != soundId && Sprite.distSq( x, y, GameState.players[ idx ].x, GameState.players[ idx ].y ) > 10000
                    && GameState.players[ idx ].x > 26112 && GameState.players[ idx ].x < 80896
                    && GameState.players[ idx ].approachSeek( 3, GameState.players[ idx ].x, GameState.players[ idx ].y ) ) {
                    targetIndex = idx;
                    return true;
                }
            }
            return usable;
        }
        if ( move == 32768 ) {
            int opponentStart = onPlayerSide ? 4 : 0;
            int opponentEnd = onPlayerSide ? 7 : 3;
            if ( GameState.xor( x > 56320, facingLeft ) ) {
                for ( int idx = opponentStart; idx < opponentEnd; idx++ ) {
                    // Checking move 32768 also sets opposing outfield players to animation 23.
                    GameState.players[ idx ].setAnimation( 23, facing );
                    if ( GameState.xor( facingLeft, GameState.players[ idx ].x < x ) ) {
                        usable = true;
                    }
                }
            }
        } else if ( move == 65536 ) {
            int opponentStart = onPlayerSide ? 4 : 0;
            int opponentEnd = onPlayerSide ? 7 : 3;
            int bestAhead = Integer.MAX_VALUE;
            int count = 0;
            if ( GameState.xor( x > 56320, facingLeft ) ) {
                for ( int idx = opponentStart; idx < opponentEnd; idx++ ) {
                    int ahead;
                    if ( ( ahead = facingLeft ? GameState.players[ idx ].x - x : x - GameState.players[ idx ].x ) > 20480 ) {
                        count++;
                        if ( ahead < bestAhead ) {
                            partnerIndex = idx;
                            bestAhead = ahead;
                        }
                    }
                }
            }
            // Move 65536 needs at least two opponents more than 20480 ahead.
            usable = count > 1;
        } else if ( move == 131072 ) {
            // Move 131072 needs the player in a box around the centre spot.
            if ( x - 56320 < 20480 && x - 56320 > -14080 && y - 27136 < 14080 && y - 27136 > -14080 ) {
                usable = true;
            }
        } else if ( move == 1048576 ) {
            usable = true;
            for ( int idx = startIndex; idx < endIndex; idx++ ) {
                if ( idx != soundId && Sprite.distSq( x, y, GameState.players[ idx ].x, GameState.players[ idx ].y ) > 19600 ) {
                    usable = false;
                    break;
                }
            }
            if ( usable ) {
                partnerIndex = soundId;
            }
            return usable;
        }
        return usable;
    }

    /** Plays the animations of the finishing moves that do not use the ball directly. */
    private void updateCharge() {
        if ( finishMove == 4096 && partnerIndex == soundId ) {
            setAnimation( 181, facing );
            if ( animEnded ) {
                partnerIndex = -1;
                return;
            }
        } else if ( finishMove == 32768 && partnerIndex != -1 ) {
            if ( animId == 23 ) {
                if ( !facingLeft && x > GameState.players[ partnerIndex ].x + 2560 || facingLeft && x < GameState.players[ partnerIndex ].x - 2560 ) {
                    facing2 = facingLeft ? 1 : 3;
                    facing = facingLeft ? 0 : 1;
                    if ( y < GameState.players[ partnerIndex ].y - fastSpeed ) {
                        y += fastSpeed;
                        return;
                    }
                    if ( y > GameState.players[ partnerIndex ].y + fastSpeed ) {
                        y -= fastSpeed;
                        return;
                    }
                } else if ( y > GameState.players[ partnerIndex ].y - 3840 && y < GameState.players[ partnerIndex ].y + 3840 ) {
                    attackFrames = 3;
                    setAnimation( y > GameState.players[ partnerIndex ].y ? 196 : 195, facing );
                    return;
                }
            } else if ( animId == 196 || animId == 195 ) {
                applyVelocity();
                if ( animEnded ) {
                    setAnimation( 0, facing );
                    return;
                }
            }
        } else if ( finishMove == 65536 ) {
            if ( animId == 23 && intersects( null, GameState.ball ) ) {
                setAnimation( y > GameState.ball.y ? 198 : 197, facing );
                return;
            }
            if ( animId != 197 && animId != 198 ) {
                facing2 = facingLeft ? 1 : 3;
                facing = facingLeft ? 0 : 1;
                setAnimation( 23, facing );
                return;
            }
            applyVelocity();
            if ( animEnded ) {
                setAnimation( 23, facing );
                return;
            }
        } else {
            setAnimation( 23, facing );
        }
    }

    /** Draws the player together with its tackle effect and control markers. */
    public final void draw( Graphics graphics, boolean advance ) {
        recordReplay();
        int screenX = Sprite.toScreenX( x );
        int screenY = Sprite.toScreenY( y );
        if ( stateFlags == 2 ) {
            Camera.followPlayer = true;
        }
        if ( effectTimer >= 0 && soundId == effectOwner ) {
            GameState.animations[ 0 ].draw( graphics, 5, effectTimer, Sprite.toScreenX( effectX ), Sprite.toScreenY( effectY ), effectDir, 0, 0, 0, -1 );
            if ( advance ) {
                effectTimer++;
            }
            // The effect stops after its last frame.
            if ( effectTimer == GameState.animations[ 0 ].frameCount( 5 ) ) {
                effectTimer = -1;
            }
        }
        super.draw( graphics, advance );
        if ( !GameState.replaying ) {
            // Markers show only for controlled players unless hidden; passTargetMarker shows
            // otherwise.
            if ( stateFlags != 2 && stateFlags != 131072 || GameState.hideMarkers ) {
                if ( GameState.passTargetMarker == soundId ) {
                    if ( screenX > 128 ) {
                        GameState.drawFrame( 11, 8, GameState.hudLayer, 128, screenY - 20, 0, -1 );
                    } else if ( screenX < 0 ) {
                        GameState.drawFrame( 11, 7, GameState.hudLayer, 0, screenY - 20, 0, -1 );
                    } else {
                        GameState.drawFrame( 11, 6, GameState.hudLayer, screenX, screenY - 29 - 7, 0, -1 );
                    }
                }
            } else if ( screenX > 128 ) {
                if ( screenY - 20 < 116 ) {
                    GameState.drawFrame( 11, 5, GameState.hudLayer, 128, screenY - 20, 0, -1 );
                } else {
                    GameState.drawFrame( 11, 5, GameState.hudLayer, 128, 116, 0, -1 );
                }
            } else if ( screenX < 0 ) {
                if ( screenY - 20 < 116 ) {
                    GameState.drawFrame( 11, 4, GameState.hudLayer, 0, screenY - 20, 0, -1 );
                } else {
                    GameState.drawFrame( 11, 4, GameState.hudLayer, 0, 116, 0, -1 );
                }
            } else {
                // The marker is kept below the camera's top edge.
                int markerY = stateFlags == 2 && Camera.top < screenY - 29 - 7 + 8 ? Camera.top - 7 : screenY - 29 - 7;
                if ( engaged && stateFlags == 2 ) {
                    GameState.drawFrame( 11, 0, GameState.hudLayer, screenX, markerY, 0, -1 );
                } else {
                    GameState.drawFrame( 11, 1, GameState.hudLayer, screenX, markerY, 0, -1 );
                }
            }
            if ( showMarker ) {
                showMarker = false;
                GameState.drawFrame( 11, 25, GameState.hudLayer, screenX + 20, screenY - 52, 0, -1 );
            }
            if ( soundId == highlightTarget ) {
                highlightTarget = -1;
                GameState.drawFrame( 11, 30, GameState.hudLayer, screenX + 20, screenY - 52, 0, -1 );
                GameState.screenGraphics.setColor( 0 );
                int fromX;
                GameState.drawLine( ( fromX = Sprite.toScreenX( lastSeenX ) ) + 2, screenY - 3, screenX + 2, screenY - 3 );
                GameState.drawLine( fromX + 1, screenY + 3, screenX - 1, screenY + 3 );
            }
        }
    }

    /** Stores animation, facing, frame and position for the replay. */
    private void recordReplay() {
        if ( !GameState.recording ) {
            return;
        }
        // Each player owns 130 frames of 3 shorts, so player 2 at frame 5 writes at 2*390 + 15 =
        // 795; recordFrame must stay below 130 or the write runs into the next player's block.
        GameState.replayData[ soundId * 130 * 3 + GameState.recordFrame * 3 + 0 ] = (short) ( animId | facing << 8 | frame << 10 );
        // Only x >> 8 fits in a short; the low 8 bits are dropped, and the replay multiplies by
        // 256 when reading.
        GameState.replayData[ soundId * 130 * 3 + GameState.recordFrame * 3 + 1 ] = (short) ( x >> 8 );
        GameState.replayData[ soundId * 130 * 3 + GameState.recordFrame * 3 + 2 ] = (short) ( y >> 8 );
    }

    public final void updateHitbox( int frameNo ) {
        if ( animMode >= 0 ) {
            GameState.animations[ animSet ].getBox( spriteState, animId, frameNo, facing );
        }
    }

    /**
     * Keeps the player on the field and, if collide is set, pushes it apart
     * from the first player it overlaps. Returns that player's index or -1.
     */
    private int resolveWants( boolean collide ) {
        // crouching takes the value from before; autoStep is set for following calls.
        crouching = autoStep;
        autoStep = true;
        int[] clamped = clampPosition( x, y );
        x = clamped[ 0 ];
        y = clamped[ 1 ];
        if ( collide ) {
            for ( int idx = 0; idx < 8; idx++ ) {
                if ( soundId != idx && GameState.players[ idx ].state != 2 && GameState.players[ idx ].state != 17 && touches( GameState.players[ idx ] ) ) {
                    // A defending player in block mode 0 stops pushing and is returned as the hit.
                    if ( GameState.players[ idx ].stateFlags == 131072 && GameState.blockMode == 0 ) {
                        return idx;
                    }
                    int sign = 1;
                    if ( facing2 == 0 ) {
                        if ( stepX < 0 ) {
                            sign = -1;
                        }
                        if ( idx == 7 ) {
                            // The right keeper is pushed the other way.
                            x -= sign * stepX + 1024;
                        } else {
                            x += sign * stepX + 1024;
                        }
                        y -= stepY;
                        if ( y < GameState.players[ idx ].y ) {
                            y += stepY;
                        }
                    } else if ( facing2 == 2 ) {
                        if ( stepX < 0 ) {
                            sign = -1;
                        }
                        if ( idx == 3 ) {
                            x += sign * stepX + 1024;
                        } else {
                            x -= sign * stepX + 1024;
                        }
                        y -= stepY;
                        if ( y > GameState.players[ idx ].y ) {
                            y += stepY;
                        }
                    } else if ( facing2 == 1 ) {
                        x -= stepX;
                        if ( stepY < 0 ) {
                            sign = -1;
                        }
                        y += sign * stepY + 1024;
                        if ( x > GameState.players[ idx ].x ) {
                            x += stepX;
                        }
                    } else if ( facing2 == 3 ) {
                        x -= stepX;
                        if ( stepY < 0 ) {
                            sign = -1;
                        }
                        y -= sign * stepY + 1024;
                        if ( x < GameState.players[ idx ].x ) {
                            x += stepX;
                        }
                    }
                    // Keepers are never pushed; others move 256 away.
                    if ( idx != 3 && idx != 7 ) {
                        if ( x < GameState.players[ idx ].x ) {
                            GameState.players[ idx ].x += 256;
                        } else {
                            GameState.players[ idx ].x -= 256;
                        }
                        if ( y < GameState.players[ idx ].y ) {
                            GameState.players[ idx ].y += 256;
                        } else {
                            GameState.players[ idx ].y -= 256;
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
            // All three kinds use the same formula; a negative divisor makes the band grow with
            // energy above waitTimes.
            return base + ( waitTimes[ GameState.difficulty ] - currentEnergy ) / -2;
        }
        if ( kind == 1 ) {
            return base + ( waitTimes[ GameState.difficulty ] - currentEnergy ) / -2;
        }
        return base + ( waitTimes[ GameState.difficulty ] - currentEnergy ) / -2;
    }

    /** Changes the energy of all players after an event; team gets the first amount, the others the second. */
    public static void adjustMorale( int event, boolean team ) {
        int own = 0;
        int other = 0;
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
            if ( event == 0 && ( GameState.players[ idx ].stateFlags == 65536 || GameState.players[ idx ].stateFlags == 1 )
                && GameState.players[ idx ].energy < GameState.players[ idx ].minEnergy ) {
                // Keepers below their minimum energy turn event 0 into a gain of 1 for all later
                // players.
                other = 1;
                own = 1;
            }
            GameState.players[ idx ].addEnergy( GameState.players[ idx ].onPlayerSide == team ? own : other );
        }
    }

    final void addEnergy( int amount ) {
        energy += amount;
        // Keepers can drop below minEnergy; others are raised back to it.
        if ( energy < minEnergy && stateFlags != 65536 && stateFlags != 1 ) {
            energy = minEnergy;
        } else if ( energy > 100 ) {
            energy = 100;
        } else if ( energy < 0 ) {
            energy = 0;
        }
        // Energy is capped at minEnergy plus the difficulty bonus.
        if ( energy > minEnergy + bonusLimits[ GameState.difficulty ] ) {
            energy = minEnergy + bonusLimits[ GameState.difficulty ];
        }
    }

    static void recordStat( boolean team, int stat ) {
        // Team stats start at 0 for the player side and 9 for the other.
        GameState.teamStats[ ( team ? 0 : 9 ) + stat ]++;
    }

    /**
     * Adds to the power bars, directly or through the pending amounts, and
     * starts the score trail at the ball for the player's team.
     */
    private static void addPower( int amount, int otherAmount, boolean team, boolean direct ) {
        // Power is not added in mode 16, during early tutorial steps or finishing moves.
        if ( GameState.gameMode != 16 && ( GameState.tutorialStep < 0 || GameState.tutorialStep >= 9 ) && !roundOver ) {
            int own = team ? 0 : 1;
            boolean wasBelow = false;
            if ( GameState.powerBars[ 0 ] < 100 ) {
                wasBelow = true;
            }
            if ( direct ) {
                GameState.powerBars[ own ] += amount;
                if ( GameState.powerBars[ own ] < 0 ) {
                    GameState.powerBars[ own ] = 0;
                }
                if ( otherAmount != 0 ) {
                    int other = team ? 1 : 0;
                    GameState.powerBars[ other ] += otherAmount;
                    if ( GameState.powerBars[ other ] < 0 ) {
                        GameState.powerBars[ other ] = 0;
                    }
                }
                if ( wasBelow && GameState.powerBars[ 0 ] >= 100 ) {
                    GameState.playSound( 3 );
                }
            } else {
                GameState.pendingPower[ own ] += amount;
                if ( GameState.pendingPower[ own ] < 0 ) {
                    GameState.pendingPower[ own ] = 0;
                }
                if ( otherAmount != 0 ) {
                    int other = team ? 1 : 0;
                    GameState.pendingPower[ other ] += otherAmount;
                    if ( GameState.pendingPower[ other ] < 0 ) {
                        GameState.pendingPower[ other ] = 0;
                    }
                }
                // Pending power for team 1 is moved into its bar at once.
                if ( GameState.pendingPower[ 1 ] > 0 ) {
                    GameState.powerFlash = true;
                    GameState.powerBars[ 1 ] += GameState.pendingPower[ 1 ];
                    GameState.pendingPower[ 1 ] = 0;
                }
            }
            // Only the player team shows the score trail, so trailType is always 27.
            if ( team ) {
                lastTick = 0L;
                int screenX = Sprite.toScreenX( GameState.ball.x );
                markX = screenX;
                trailX = screenX;
                lastDrawX = screenX;
                int screenY = Sprite.toScreenY( GameState.ball.y );
                markY = screenY;
                trailY = screenY;
                lastDrawY = screenY;
                trailType = team ? 27 : 102;
                trailLife = 14;
            }
            return;
        }
    }
}
