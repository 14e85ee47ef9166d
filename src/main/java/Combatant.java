/*
 * Simulates one moving body on a two-dimensional field with a separate height above the ground,
 * and draws it. Positions, heights and speeds are fixed-point values with 8 fractional bits, as
 * the shifts by 8 in recording and replay show. chaseTarget, setGoal, turnAround and
 * pickAttackPoint pick a target point and a motion type, and loadTypeStats copies that type's
 * speed, lift, gravity and decay from the tables. think then runs once per tick: a bit set in
 * spareD selects one branch (carried, hit, flying, knocked down, recovering), and each branch
 * moves the body toward its target through advanceWithCollision. draw renders the shared effect
 * overlays, the shadow and the body, and the mark trail, and it also calls saveState, so replay
 * recording happens during drawing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * spareC serves as the current ground speed per tick and spareD as the state bit set. Many effect
 * fields are static, so all instances share a single slash, hit and dash effect.
 */
public final class Combatant extends Sprite {
    /**
     * Index into GameState.entities of the entity being moved toward, or -1 for none. think and
     * chaseTarget both test for -1 before indexing.
     */
    public int targetIndex;
    /**
     * Index of the entity this body belongs to or is carried by, or -1. The hit branch of think
     * moves it into targetIndex and then clears it.
     */
    public int partnerIndex;
    /**
     * Height above the ground, never negative after applyPhysics. The field, flying and bounce
     * checks cap it at 1984 * 4 = 7936.
     */
    public int height;
    public int velX;
    public int velY;
    public int speed;
    public int decay;
    public int gravity;
    public int type;
    /**
     * Entity that the in-air sweep in think tests for contact. It is static, so it is shared by
     * every instance.
     */
    public static int hitIndex;
    public static int effectId;
    int phase;
    /**
     * Sound timer for the recovering branch. -1 waits until spareC drops to 1024 or less, -2 waits
     * until speed is 0 or below, and 0 fires at once. A positive value counts down.
     */
    public static int jumpTimer;
    /**
     * -1 means not grabbed. 0 makes the hit branch aim 4608 units to one side of the target
     * entity, on the side chosen by its facingLeft.
     */
    public int grabSide = -1;
    /**
     * Current frame of the shared slash overlay, with -1 meaning idle. draw advances it and resets
     * it to -1 after the last frame.
     */
    public static int slashFrame;
    public static int slashAnim;
    public static int slashX;
    public static int slashY;
    public static int hitFrame;
    public static int hitAnim;
    public static int hitX;
    public static int hitY;
    /**
     * Frame of the two-image dash trail drawn at trailX/trailY and ghostX/ghostY. It is -1 while
     * no trail is shown.
     */
    public static int dashFrame;
    /**
     * Trail and ghost points lie a quarter and a half of the last step's movement behind the body.
     * They are set in the flying branch of think.
     */
    public static int trailX;
    public static int trailY;
    public static int trailHeight;
    public static int ghostX;
    public static int ghostY;
    public static int ghostHeight;
    /**
     * Speed ceiling for the stepwise ramp in advanceWithCollision. pickAttackPoint resets it to
     * 2560 so that a fast start ramps up in 2560 steps.
     */
    int chargeMax;
    /**
     * Each of the four tables has 18 entries, indexed by type. loadTypeStats reads one entry from
     * each, so type must stay in 0..17.
     */
    static final int[] baseSpeeds = { 2560, 2560, 2560, 2560, 2560, 5632, 5632, 5888, 3072, 6400, 6400, 2048, 2048, 2048, 5632, 6400, 3072, 5632 };
    static final int[] accelSteps = { 0, 1280, 1280, 0, 0, 1536, 768, 0, 0, 0, 0, 0, 2560, 0, 512, 0, 0, 0 };
    static final int[] slideRates = { 0, 0, 0, 0, 0, 100, 100, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0, 100 };
    static final int[] dragRates = { 0, 220, 220, 128, 512, 256, 32, 512, 0, 192, 0, 0, 160, 180, 64, 512, 148, 128 };

    /**
     * Called on a bounce only while gravity is positive: lift grows by 2560 and gravity becomes
     * 512.
     */
    private void boostJump() { speed += 2560; gravity = 512; }
    /**
     * Cuts ground speed to a quarter. With decay 32, the body then slows by 32 per tick while it
     * is not arriving.
     */
    private void softLand() { spareC >>= 2; decay = 32; }
    /**
     * Takes the absolute value and halves it. On ground impact a falling (negative) speed becomes
     * an upward speed of half its size: -3000 becomes 1500.
     */
    private void halveSpeed() { speed = (speed >= 0 ? speed : -speed) >> 1; }
    /**
     * Removes a quarter of ground speed, rounded down: 1000 becomes 750.
     */
    private void decayCharge() { spareC -= spareC >> 2; }

    /**
     * Per-tick update. In replay mode it only restores the recorded frame. Otherwise it runs one
     * branch in a fixed priority: carried, then hit, flying, knocked down, recovering, and finally
     * plain movement under bit 512. An animation fix-up follows. The side push-out check runs
     * before the branches so that it can reset the flags they test.
     */
    public final void think() {
        // REPLAY MODE
        if (GameState.replayMode) {
            // END OF RECORDING
            if (GameState.replayBuffer[(GameState.replayFrame * 5) + 0] == -1) {
                // A -1 in the first slot is the marker saveState writes while bit 1 (carried) is
                // set. Setting bit 1 here restores that carried state.
                addFlags(1);
                return;
            }

            // OTHERWISE
            else {
                // Each frame takes 5 shorts. Slot 0 holds animId in the low byte and facing above
                // it. Slots 1 to 3 hold x, y and height shifted down by 8. Slot 4 holds the effect
                // bits.
                clearFlags(1);

                // RESTORE THE STATE OF THE ENTITY
                animId = GameState.replayBuffer[(GameState.replayFrame * 5) + 0] & 0xff;
                facing = GameState.replayBuffer[(GameState.replayFrame * 5) + 0] >> 8;
                x = GameState.replayBuffer[(GameState.replayFrame * 5) + 1] << 8;
                y = GameState.replayBuffer[(GameState.replayFrame * 5) + 2] << 8;
                height = GameState.replayBuffer[(GameState.replayFrame * 5) + 3] << 8;

                // RESTORE THE SLASH EFFECT
                if ((GameState.replayBuffer[(GameState.replayFrame * 5) + 4] & 1) == 0) {
                    // Bit 0 of slot 4 marks an active slash. Clearing it stops the overlay that
                    // draw would otherwise keep animating.
                    slashFrame = -1;
                } else {
                    // Bits 1 to 7 hold slashAnim. For example, anim 12 is stored as 12 << 1 | 1 =
                    // 25, and (25 & 0xff) >> 1 gives 12 back. The frame restarts at 0 only when
                    // the overlay was idle, so a running effect keeps its frame.
                    slashAnim = (GameState.replayBuffer[(GameState.replayFrame * 5) + 4] & 0xff) >> 1;
                    if (slashFrame == -1) {
                        slashFrame = 0;
                    }
                }

                // RESTORE THE HIT EFFECT
                if ((GameState.replayBuffer[(GameState.replayFrame * 5) + 4] & 0x100) == 0) {
                    hitFrame = -1;
                } else {
                    // Bit 8 marks an active hit and bits 9 and up hold hitAnim. For example, anim
                    // 10 is stored as 10 << 9 | 0x100 = 0x1500, and (0x1500 & 0xff00) >> 9 gives
                    // 10.
                    hitAnim = (GameState.replayBuffer[(GameState.replayFrame * 5) + 4] & 0xff00) >> 9;
                    if (hitFrame == -1) {
                        hitFrame = 0;
                    }

                }
                setAnimation(animId, facing);
                return;
            }
        }

        // NORMAL MODE
        if (!GameState.replayMode) {
            // Set by the knocked-down and recovering branches when both ground speed and gravity
            // have reached 0. It later forces animation 1.
            boolean dead = false;

            // WALK
            if (!isRecovering()) {
                // jumpTimer is reset whenever the body is not recovering, so the recovering branch
                // always starts from the "fire now" state.
                jumpTimer = 0;
                // The walk shortcut applies only when spareD is exactly 2048, with no other bit
                // set. It then skips the rest of the tick.
                if (spareD == 2048) {
                    advanceWithCollision();
                    setAnimation((spareC == 0) ? 1 : 0, facing);
                    return;
                }
            }

            // CHECK PUSHING OUT OF THE FIELD AT THE SIDES
            if ((!hasFlags(804)) && (y > 23552) && (y < 31744) && ((GameState.gameMode & 0x10) == 0) && (GameState.eventMode == -1)) {
                // The push check runs only when none of bits 4, 32, 256 or 512 is set (804), y
                // lies strictly between 23552 and 31744, bit 0x10 of gameMode is clear and no
                // event is running.
                boolean pushing = false;
                int pos;

                // ON THE LEFT (EDGE FOLLOWS THE SLOPED SIDE LINE)
                if (x < 10496) {
                    // The left limit slopes with y. At y = 14336 it is 10496, and at y = 27136 it
                    // is 10496 - 9216 * 12800 / 29184 = 6454. The body counts as pushing out once
                    // the limit exceeds x + 2048.
                    pushing = (pos = 10496 - 9216 * (y - 14336) / 29184)
                            > (x + 2048);
                } // ON THE RIGHT
                else if (x > 102400) {
                    // The right limit mirrors the left. At y = 27136 it is 102400 + 4042 = 106442,
                    // and pushing needs x to be more than 2048 beyond it.
                    pushing = (pos = 102400 + 9216 * (y - 14336) / 29184)
                            + 2048 < x;
                }

                // CANCEL WHILE CARRIED OR HIGH IN THE AIR
                if (((isAttacking()) && ((partnerIndex == 3) || (partnerIndex == 7))) || (height > 1984 * 4)) {
                    // No push is counted while the body is carried by entity 3 or 7, or while it
                    // is higher than 7936.
                    pushing = false;
                }

                // PUSH
                if (pushing) {
                    // The count goes to index 1 when x is left of 56320 and to index 0 otherwise.
                    // The stage check below uses the same index.
                    GameState.sideCounts[(x < 56320) ? 1 : 0]++;
                    CatSprite.setAlertLevel(2, (x >= 56320));
                    // The value is passed as the second argument to both playSound(65536) and
                    // playSound(8388608). At stage 4 and up it drops to 40, with a 20-tick pause,
                    // only on the push that makes the count equal sideCountLimit.
                    int length = 80;
                    if (GameState.stageLevel >= 4) {
                        if (GameState.sideCounts[(x < 56320)
                                ? 1 : 0] == GameState.sideCountLimit) {
                            length = 40;
                            GameState.pauseTimer = 20;
                        }
                    }
                    playSound(65536, length);
                    playSound(8388608, length);
                    // Passes true so that setTargetSlot also updates GameState.records for
                    // effectId.
                    setTargetSlot(effectId, true);
                    playSound(128, 1);
                    GameState.showTip(5);
                    playSound(4, 20);
                    setAnimation(0, facing);
                    // addFlags(0) wipes every state bit, so only bit 32 (knocked down) is left.
                    // The next tick therefore enters the knocked-down branch.
                    addFlags(0);
                    addFlags(32);
                    // Aims 2560 units further outward on the side the body is on, then clamps the
                    // target.
                    targetX = x + ((x < 56320) ? -2560 : 2560);
                    targetY = y;
                    crouching = false;

                    // DON'T LEAVE THE ARENA
                    clampTarget();

                    // Slides at 1024 and loses 128 per tick, so it stops within 8 ticks. With
                    // gravity and height at 0 there is no bounce. phase -2 skips the first-fall
                    // handling in the knocked-down branch.
                    spareC = 1024;
                    decay = 128;
                    gravity = 0;
                    height = 0;
                    phase = -2;
                }
            }

            // CARRIED BY PARTNER
            if (isAttacking()) {
                // writeFrame runs with the partner's current frame before offsets[0] and
                // offsets[1] are read, so the body is placed at the partner's position plus those
                // offsets. The effects are cleared while it is carried.
                GameState.entities[partnerIndex].writeFrame(GameState.entities[partnerIndex].frame);
                x = GameState.entities[partnerIndex].x + GameState.entities[partnerIndex].offsets[0];
                y = GameState.entities[partnerIndex].y + GameState.entities[partnerIndex].offsets[1];
                hitFrame = -1;
                slashFrame = -1;
                dashFrame = -1;
                grabSide = -1;
            }

            // REACT TO JUST GETTING HIT
            else if (isHit()) {

                // MOVE TOWARDS GRAB ENTITY IF GRABBED
                if ((grabSide >= 0) && (targetIndex != -1)) {
                    // While grabbed on side 0, the target is 4608 units to the side chosen by the
                    // target entity's facingLeft. Any other grabSide aims straight at that entity.
                    targetX = GameState.entities[targetIndex].x + ((grabSide == 0) ? ((GameState.entities[targetIndex].facingLeft)
                            ? 4608 : -4608) : 0);
                    targetY = GameState.entities[targetIndex].y;
                }

                // The start position is kept so that, if the body does not arrive, velX and velY
                // become the distance moved this tick.
                int startX = x;
                int startY = y;

                // ARRIVED
                if (advanceWithCollision()) {
                    // On arrival with only a partner set, the partner becomes the target and the
                    // partner slot is cleared. This makes the get-up test below pass on the same
                    // tick.
                    if ((targetIndex == -1) && (partnerIndex != -1)) {
                        hitFrame = 0;
                        hitX = x;
                        hitY = y;
                        hitAnim = 10;
                        playSound(16777216, 1);
                        targetIndex = partnerIndex;
                        partnerIndex = -1;

                        // GRID
                        if ((CatSprite.roundOver) && (CatSprite.actionFlags == 131072)) {
                            GameState.gridToggle = !GameState.gridToggle;
                        }
                    }

                    // GET UP
                    if (!CatSprite.roundOver) {
                        // The condition holds when exactly one of targetIndex and partnerIndex is
                        // -1. In that case the flags are reset to recovering (bit 8) only.
                        if (((targetIndex == -1) && (partnerIndex != -1))
                                || ((targetIndex != -1) && (partnerIndex == -1))) {
                            addFlags(0);
                            addFlags(8);
                        }
                    }
                } else {
                    velX = x - startX;
                    velY = y - startY;
                }

                // STAY WITHIN ARENA
                if (((targetIndex == -1) && (partnerIndex != -1))
                        || ((targetIndex != -1) && (partnerIndex == -1))) {
                    // The position is clamped under the same exactly-one-index condition as
                    // get-up.
                    clampPosition();
                }
            }

            // FLYING
            else if (isJumping()) {
                // The start point and previous height feed the collision sweep, the bounce
                // direction and the trail spacing below.
                int startX = x;
                int startY = y;
                int lastHeight = height;

                // True when the body reached targetX/targetY this tick.
                boolean down = advanceWithCollision();

                // FAST GROUND SLASH
                if ((slashFrame == -1) && (height == 0) && (spareC >= 5120)) {
                    // This slash uses overlay anim 12, unlike the take-off slash in
                    // pickAttackPoint. It starts only when no slash is running, the body is on the
                    // ground and ground speed is at least 5120.
                    slashFrame = 0;
                    slashX = x;
                    slashY = y;
                    slashAnim = 12;
                }

                boolean coll = false;

                // TARGET REACHED
                if (down) {

                    // LANDED INSIDE THE FIELD
                    if ((targetY > 23552) && (targetY < 31744)
                            && (height <= 1984 * 4)) {
                        // Arrival counts as landing in the field only when the target depth lies
                        // strictly inside 23552..31744 and the height is no more than 7936.
                        coll = true;
                    }

                    // CAUGHT
                    if ((CatSprite.actionFlags == 65536)
                            && (CatSprite.partnerIndex != -1)) {
                        // A catch cancels both arrival and landing. The sound plays and grabSide
                        // is set only on the first tick, while grabSide is still -1.
                        down = false;
                        coll = false;
                        if (grabSide == -1) {
                            playSound(134217728, 1);
                            grabSide = 0;
                        }
                    } // GRID
                    else if ((CatSprite.roundOver) && (!GameState.gridOpen)) {
                        coll = false;
                        if (CatSprite.secondaryIndex != -1) {
                            playSound(268435456, 1);
                        }
                    }
                }

                // COLLIDE WITH COMBATANT IN AIR
                boolean grabbed = false;
                boolean anyImpact = false;
                if (hasFlags(256)) {
                    // Bit 256 marks the body as already held. It skips arrival, landing and the
                    // sweep for this tick.
                    coll = false;
                    down = false;
                    grabbed = true;
                } else if (((spareD & 0x40) != 0) && (((height <= 1984 * 4) && (!CatSprite.roundOver))
                        || (CatSprite.roundOver && (GameState.idleMode > 0)))) {
                    int endX = x;
                    int endY = y;
                    // The move is split into 8 equal steps. The shift rounds toward negative
                    // infinity, so for example a step of -10 becomes -2 per eighth, and the sweep
                    // may fall a few units short.
                    int dX = (endX - startX) >> 3;
                    int dY = (endY - startY) >> 3;

                    // PERFORM CHECKS ALONG THE WAY TO THE DESTINATION
                    x = startX;
                    // The sweep replays the move from the start point, stopping at the first step
                    // where the body overlaps entity hitIndex.
                    y = startY;
                    int i;
                    for (i = 0; i < 8; i++) {

                        // CHECK AGAINST ENTITY
                        if (intersects(null, GameState.entities[Combatant.hitIndex])) {

                            coll = false;

                            // SWITCH TO RESTING POSE
                            setAnimation(0, facing);

                            // CAUGHT BY THE ENTITY
                            if (((!CatSprite.roundOver)
                                    && (GameState.entities[Combatant.hitIndex].animId != 151)
                                    && (GameState.entities[Combatant.hitIndex].agility
                                    > (((spareC - 4096) >> 8) * 10))) || (GameState.idleMode == 2)) {
                                // A catch needs agility greater than ((spareC - 4096) >> 8) * 10,
                                // or idleMode 2. At spareC 6400 this is 9 * 10 = 90. At 4096 or
                                // below, any positive agility catches. Animation 151 on the
                                // catcher blocks a catch.
                                anyImpact = false;
                                down = false;
                                grabbed = true;
                                GameState.entities[Combatant.hitIndex].checkCatch();

                                addFlags(0);
                                addFlags(1);
                                // Both indices point at the catcher, and after the flag reset only
                                // bit 1 (carried) is left, so the next tick follows the catcher.
                                targetIndex = partnerIndex = Combatant.hitIndex;
                                GameState.entities[Combatant.hitIndex].playSound(64, 1);
                            } // BOUNCE OFF
                            else {
                                anyImpact = true;
                                down = true;
                            }

                            // DAMAGE
                            GameState.entities[Combatant.hitIndex].addEnergy(-20
                                    * GameState.entities[Combatant.hitIndex].energy / 100);
                            // The energy loss just applied is a fifth of the entity's current
                            // energy, in integer arithmetic: energy 50 loses 10, and energy 4
                            // loses nothing.
                            if (CatSprite.roundOver) {
                                CatSprite.recordStat(GameState.entities[Combatant.hitIndex].onPlayerSide, 7);
                                CatSprite.setAlertLevel(4, GameState.entities[Combatant.hitIndex].onPlayerSide);
                            }
                            break;
                        } // NOTHING HAPPENED, KEEP GOING
                        else {
                            x += dX;
                            y += dY;
                        }
                    }

                    // NOTHING HIT: BACK TO THE DESTINATION
                    if ((!grabbed) && (!anyImpact)) {
                        // The body returns to the full-step destination only when nothing was
                        // touched. After a hit it stays at the sub-step where contact happened.
                        x = endX;
                        y = endY;
                    }
                }

                // KEEP INSIDE THE ARENA
                if ((!coll) && (!down) && (!grabbed) && (!anyImpact)) {
                    // With no other outcome, the body is clamped into the arena, and being clamped
                    // is treated the same as arriving.
                    clampPosition();
                    if (clamped) {
                        down = true;
                    }
                }

                // LANDED IN THE FIELD
                if (coll) {
                    // meter is passed to the two playSound calls, and amount picks which tip and
                    // sound follow (1, 2 or 3).
                    int meter = -1;
                    int amount = 0;

                    if ((GameState.pendingEvent == -1) && ((GameState.gameMode & 0x10) == 0)
                            && (GameState.eventMode == -1)) {
                        // Scoring happens only with no pending event, bit 0x10 of gameMode clear
                        // and no event mode. The count is indexed by the partner's onPlayerSide,
                        // with 0 when true.
                        GameState.sideCounts[(GameState.entities[partnerIndex].onPlayerSide ? 0 : 1)]++;
                        CatSprite.recordStat(GameState.entities[partnerIndex].onPlayerSide, 2);
                        CatSprite.setAlertLevel(2, GameState.entities[partnerIndex].onPlayerSide);
                        meter = 80;
                        setTargetSlot(Combatant.effectId, true);
                        playSound(128, 1);
                        amount = 1;
                    } // EVADE
                    else if (GameState.eventMode == 10) {
                        GameState.evadeTriggered = true;
                        GameState.evadeTime = 0;
                        amount = 3;
                    }

                    // RESET AND STUN
                    setAnimation(0, facing);
                    addFlags(0);
                    addFlags(32);
                    // The target moves 1280 further away from 56320 on whichever side it lies, and
                    // its depth moves by velY, clamped into 23552..31744.
                    targetX += (targetX > 56320) ? 1280 : -1280;

                    targetY += velY;
                    if (targetY > 31744) {
                        targetY = 31744;
                    } else if (targetY < 23552) {
                        targetY = 23552;
                    }
                    crouching = false;

                    // DON'T LEAVE THE ARENA
                    clampTarget();
                    // The tick is rerun from the start point toward the new target, so the body
                    // does not keep the position that landed in the field.
                    x = startX;
                    y = startY;

                    // TOO HIGH CHECK
                    advanceWithCollision();
                    if (height > 1984 * 4) {
                        height = 1984 * 4;
                    }

                    // phase -1 tells the knocked-down branch to run its first-fall handling on the
                    // next arrival.
                    phase = -1;

                    // SIDE LIMIT REACHED
                    if (GameState.stageLevel >= 4) {
                        // This is the same exact-equality limit as the side push. On the hit that
                        // reaches it, the target jumps 12800 further out and amount becomes 2.
                        if (GameState.sideCounts[(GameState.entities[partnerIndex].onPlayerSide
                                ? 0 : 1)] == GameState.sideCountLimit) {
                            phase = -2;
                            playAnim(3);
                            targetX += (targetX > 56320)
                                    ? 12800 : -12800;
                            meter = 40;
                            GameState.pauseTimer = 20;
                            amount = 2;
                        }
                    }

                    // METER
                    if (meter >= 0) {
                        // Only a scoring landing sets meter. An evade leaves it at -1, so no meter
                        // sounds play.
                        playSound(65536, meter);
                        playSound(8388608, meter);
                    }

                    // SUMMARY
                    if ((amount == 1) || (amount == 3)) {
                        // amount 1 shows tip 5 with a sound, amount 3 (evade) shows tip 5
                        // silently, and amount 2 shows tip 6 with a sound.
                        GameState.showTip(5);
                        if (amount == 1) {
                            playSound(4, 20);
                        }
                    } else if (amount == 2) {
                        GameState.showTip(6);
                        playSound(4, 20);
                    }
                } // BOUNCE BACK
                else if (down) {
                    if (gravity > 0) {
                        boostJump();
                    }
                    if (CatSprite.secondaryIndex != -1) {
                        // When a secondary entity exists, ground speed is halved with decay 128
                        // instead of being quartered with the direction swap below.
                        spareC >>= 1;
                        decay = 128;
                    } else {
                        softLand();

                        // SWAP TO THE DOMINANT DIRECTION, HEADING BACK TO THE CENTRE
                        int absX = velX < 0 ? -velX : velX;
                        int absY = velY < 0 ? -velY : velY;
                        int major = absX < absY ? absY : absX;
                        int minor = absX < absY ? absX : absY;
                        velX = x > 56320 ? major : -major;
                        velY = velY < 0 ? -minor : minor;
                    }
                    // The target is x mirrored and y extended by ten ticks of velocity, so the
                    // body reverses in x and keeps its y direction.
                    targetX = x - 10 * velX;
                    targetY = y + 10 * velY;
                    playSound(32768, 1);
                    // -2 makes the recovering branch play its sound once speed is no longer
                    // positive.
                    jumpTimer = -2;
                    // The hit overlay and tip 4 are skipped after touching an entity and when a
                    // secondary entity exists.
                    if ((!anyImpact) && (CatSprite.secondaryIndex == -1)) {
                        hitFrame = 0;
                        hitX = x;
                        hitY = y;
                        hitAnim = 10;
                        playAnim(0);
                        GameState.showTip(4);
                    }
                } // STILL IN THE AIR
                else {

                    // In flight the velocity is the movement this tick, which feeds the bounce and
                    // the trail.
                    velX = x - startX;
                    velY = y - startY;

                    // SLOW
                    if ((spareC <= 1024) && (!grabbed)) {
                        // These sounds play on every slow tick, at 1024 or below, unless the body
                        // is grabbed.
                        playSound(32768, 1);
                        playSound(131072, 1);
                    }

                    // DASH TRAIL
                    if ((dashFrame == -1) && (animId == 2)) {
                        // The dash trail starts only while animation 2 is showing and no trail is
                        // running.
                        dashFrame = 0;
                    }

                    // TRAIL EFFECT
                    trailX = x - (velX >> 2);
                    // For example, with velX 800 the trail point is 200 behind and the ghost point
                    // 400 behind. The heights lag by the same fractions of the last height change.
                    trailY = y - (velY >> 2);
                    ghostX = x - (velX >> 1);
                    ghostY = y - (velY >> 1);
                    trailHeight = height - ((height - lastHeight) >> 2);
                    ghostHeight = height - ((height - lastHeight) >> 1);
                }
            }

            // KNOCKED DOWN
            else if (isDefending()) {

                // FIRST FALL
                if (advanceWithCollision()) {
                    // The first arrival after a field landing (phase -1) picks either a bounce
                    // (phase -2) or lying still (phase 0).
                    if (phase == -1) {

                        // BOUNCE
                        if (Sprite.randomRange(0, 2) != 0 && height != 0 && GameState.eventMode == -1) {
                            // The large negative speed drives the height down on the next physics
                            // step, and applyPhysics turns that into an upward bounce of half its
                            // size.
                            phase = -2;
                            speed = -30720;
                            gravity = 32;
                        } // STAY DOWN
                        else {
                            phase = 0;
                            speed = 0;
                            gravity = 32;
                        }

                        // Types 9 and up also show hit overlay 11 and play pair 2. Lower types
                        // play pair 1.
                        if (type >= 9) {
                            hitFrame = 0;
                            hitX = x;
                            hitY = y;
                            hitAnim = 11;
                            playAnim(2);
                        } else {
                            playAnim(1);
                        }

                        if (height > 1984 * 4) {
                            height = 1984 * 4;
                        }
                    }
                }

                // phase counts ticks once it reaches 0. The getting-up work runs once, on the tick
                // phase goes from 1 to 2.
                if (phase >= 0) {

                    // GETTING UP PHASE
                    if (phase++ == 1) {

                        // RETURN TO THE CENTRE
                        targetX = 56320;
                        if (gravity > 0) {
                            boostJump();
                        }
                        softLand();

                        // During an event, getting up also resets the flags to recovering and
                        // finishes the event.
                        if (GameState.eventMode != -1) {
                            addFlags(0);
                            addFlags(8);
                            GameState.finishEvent();
                        }
                    }
                } // BOUNCING PHASE
                else if (height >= 1984 * 4) {
                    // While bouncing, the height is capped at 7936 and the vertical speed
                    // reverses.
                    height = 1984 * 4;
                    speed = -speed;
                }

                // The body counts as dead only when both ground speed and gravity are 0.
                dead = ((spareC == 0) && (gravity == 0));
            }

            // RECOVERING
            else if (isRecovering()) {

                // Recovering keeps moving and decaying toward the current target.
                advanceWithCollision();

                dead = ((spareC == 0) && (gravity == 0));
                // Crouching is forced for every event mode except 10.
                if ((GameState.eventMode != -1) && (GameState.eventMode != 10)) {
                    crouching = true;
                }

                clampPosition();

                if (GameState.gameMode != 16) {
                    // The timer modes fire once, then repeat every sixth tick: 5 counts down to 0,
                    // and 0 fires again. In gameMode 16 no sound plays.
                    if ((jumpTimer == -1) && (spareC <= 1024)) {
                        jumpTimer = 5;
                        playSound(131072, 1);
                    } else if ((jumpTimer == -2) && (speed <= 0)) {
                        jumpTimer = 5;
                        playSound(131072, 1);
                    } else if (jumpTimer == 0) {
                        jumpTimer = 5;
                        playSound(131072, 1);
                    } else if (jumpTimer > 0) {
                        jumpTimer--;
                    }
                }
            }

            // MOVE TO TARGET
            else if ((hasFlags(512)) && (moveToward(targetX, targetY, spareC))) {
                // With bit 512 set, the body uses the plain moveToward step at speed spareC and
                // shows the animation stored in reserved on arrival.
                setAnimation(reserved, facing);
            }

            // OTHERWISE
            if (!hasFlags(512)) {
                // This fallback runs whenever bit 512 is clear. Outside flight it forces animation
                // 0 and stops the slash. In flight it waits for a non-zero animation to end.
                if (!isJumping()) {
                    setAnimation(0, facing);
                    slashFrame = -1;
                } else if (animId != 0) {
                    if (animEnded) {
                        setAnimation(0, facing);
                    }
                }

                // STILL
                if (dead) {
                    // Dead overrides the fallback and shows animation 1.
                    setAnimation(1, facing);
                }
            }
        }
    }

    /**
     * Maps a combatant id to GameState.targetSlot. Ids 0..3 use homeSet and the others use
     * awaySet. Set 0 maps directly, and any other set maps to 340 + (set - 1) * 4 + index. For
     * example, homeSet 2 with id 3 gives 347, and awaySet 1 with id 6 gives 342.
     */
    public static void setTargetSlot(int id, boolean count) {

        if (id < 4) {

            if (GameState.homeSet == 0) {
                GameState.targetSlot = id;
            } else {
                GameState.targetSlot = 340 + (GameState.homeSet - 1) * 4 + id;
            }

            // Id 0 in gameMode 4 falls back to slot 0 once progress[20] is at least 8.
            if ((id == 0) && (GameState.gameMode == 4) && (GameState.progress[20] >= 8)) {
                GameState.targetSlot = 0;
            }
        } else if (GameState.awaySet == 0) {
            GameState.targetSlot = id - 4;
        } else {
            GameState.targetSlot = 340 + (GameState.awaySet - 1) * 4 + id - 4;
        }

        // RECORDS
        if ((count) && (id >= 0)) {
            // A record is counted only when the entity's facingLeft matches whether the player is
            // right of 56320 and its stateFlags is neither 1 nor 65536. A negative id skips
            // counting.
            boolean right = GameState.player.x > 56320;
            if ((GameState.entities[id].facingLeft == right)
                    && (GameState.entities[id].stateFlags != 1)
                    && (GameState.entities[id].stateFlags != 65536)) {
                GameState.records[id][0]++;
            }
        }
    }

    /**
     * soundId 12 is set after the Sprite constructor places the body at px, py.
     */
    public Combatant(int px, int py) {
        super(px, py);
        soundId = 12;
    }

    /**
     * step true advances every animation by one frame. When step is false the same frame is drawn
     * again and the trail does not move.
     */
    public final void draw(Graphics g, boolean step) {
        // EFFECTS
        if (slashFrame >= 0) {
            // The shared overlays use this instance's sprite set and facing. The frame is advanced
            // after drawing, then reset to -1 once it equals the animation's frame count.
            GameState.spriteSets[setIndex].draw(g, slashAnim, slashFrame, screenX(slashX), screenY(slashY), facing, 0, 0, 0, -1);
            if (step) {
                slashFrame++;
            }

            // FINISH
            if (slashFrame == GameState.spriteSets[setIndex].frameCount(slashAnim)) {
                slashFrame = -1;
            }
        }

        if (hitFrame >= 0) {
            GameState.spriteSets[setIndex].draw(g, hitAnim, hitFrame, screenX(hitX), screenY(hitY), facing, 0, 0, 0, -1);
            if (step) {
                hitFrame++;
            }

            // FINISH
            if (hitFrame == GameState.spriteSets[setIndex].frameCount(hitAnim)) {
                hitFrame = -1;
            }
        }

        if (dashFrame >= 0) {
            // Images 13 and 14 are drawn at the trail and ghost points lifted by their heights.
            // The trail ends when frame count 13 is reached, which is also applied to image 14.
            GameState.spriteSets[setIndex].draw(g, 13, dashFrame, screenX(trailX),
                    screenY(trailY - trailHeight), facing, 0, 0, 0, -1);
            GameState.spriteSets[setIndex].draw(g, 14, dashFrame, screenX(ghostX),
                    screenY(ghostY - ghostHeight), facing, 0, 0, 0, -1);
            if (step) {
                dashFrame++;
            }

            // FINISH
            if (dashFrame == GameState.spriteSets[setIndex].frameCount(13)) {
                dashFrame = -1;
            }
        }

        // CARRIED: NOT DRAWN HERE
        if (isAttacking()) {
            // While carried, the body is only recorded, not drawn.
            saveState();
        } // PRINT NORMAL
        else {
            saveState();

            // DRAW SHADOW
            GameState.spriteSets[setIndex].draw(g, 4, 0, screenX(x),
                    screenY(y), 0, 0, 0, 0, -1);

            // DRAW BODY
            GameState.spriteSets[setIndex].draw(g, animId, frame, screenX(x),
                    screenY(y - height), facing, 0, 0, transform, blendMode);

            // The shadow (image 4) stays at ground y while the body is drawn at y - height, so the
            // gap between them shows the height.
            if (step) {
                advanceFrame();
            }
        }

        // PRINT MARKS
        if ((CatSprite.markX != 0) && (CatSprite.markY != 0)) {
            // A mark is drawn only when both coordinates are non-zero, so 0 doubles as "no mark".
            // It is cleared on a step once it sits at the end point (trailType, trailLife).
            int px = CatSprite.markX;
            int py = CatSprite.markY;
            GameState.drawMark(0, 15, CatSprite.lastTick, px, py, transform, blendMode);
            if ((step) && ((CatSprite.markX == CatSprite.trailType)
                    && (CatSprite.markY == CatSprite.trailLife))) {
                CatSprite.markX = 0;
                CatSprite.markY = 0;
            }
        }

        if ((CatSprite.trailX != 0) && (CatSprite.trailY != 0)) {
            // The previous trail point is drawn and, on a step, becomes the mark. Reaching the end
            // point also clears the trail point.
            int px = CatSprite.trailX;
            int py = CatSprite.trailY;
            GameState.drawMark(0, 15, CatSprite.lastTick, px, py,
                    transform, blendMode);
            if (step) {
                CatSprite.markX = CatSprite.trailX;
                CatSprite.markY = CatSprite.trailY;
                if ((CatSprite.trailX == CatSprite.trailType)
                        && (CatSprite.trailY == CatSprite.trailLife)) {
                    CatSprite.markX = CatSprite.trailX;
                    CatSprite.markY = CatSprite.trailY;
                    CatSprite.trailX = 0;
                    CatSprite.trailY = 0;
                }
            }
        }

        // On each step the moving point lastDrawX/lastDrawY moves toward (trailType, trailLife)
        // and draws a new mark.
        if ((step) && ((CatSprite.lastDrawX != 0) && (CatSprite.lastDrawY != 0))) {

            // DISTANCE TO THE FINISHING POINT
            int distY = CatSprite.trailLife - CatSprite.lastDrawY;
            // The distances are in the same units as the mark coordinates. Both being 0 means the
            // end point has been reached.
            int distX = CatSprite.trailType - CatSprite.lastDrawX;

            // FINISH
            if ((distX == 0) && (distY == 0)) {
                // On reaching the end, the moving point becomes the trail point and is cleared,
                // and any pending meter is added.
                CatSprite.trailX = CatSprite.lastDrawX;
                CatSprite.trailY = CatSprite.lastDrawY;
                CatSprite.lastDrawX = 0;
                CatSprite.lastDrawY = 0;

                // full is true when the meter was below 100 before the pending amount was added,
                // so tip 3 appears only on the step that reaches 100.
                boolean full = false;
                if (GameState.meter[0] < 100) {
                    full = true;
                }

                // ADD PENDING METER
                if (GameState.pendingMeter[0] > 0) {
                    GameState.meterChanged = true;
                    GameState.meter[0] += GameState.pendingMeter[0];
                    GameState.pendingMeter[0] = 0;
                }

                // JUST FILLED
                if ((full) && (GameState.meter[0] >= 100)) {
                    GameState.showTip(3);
                }

                return;
            }

            // NORMALIZE
            int dist = Sprite.approxDistance(distX, distY);
            // The step is 10 units, or dist / 23 when dist / 10 + 1 exceeds 23, which keeps long
            // trails to about 23 steps. For example, dist 500 gives a step of 21, and dist 100
            // keeps 10.
            int step2 = 10;
            if (((dist / step2) + 1) < 23) {
                step2 = 10;
            } else if (((dist / step2) + 1) > 23) {
                step2 = dist / 23;
            }
            if (dist > step2) {
                distX = (distX * step2) / dist;
                distY = (distY * step2) / dist;
            }
            // The old point becomes the trail point before the move, so the two marks drawn each
            // step are one step apart.
            CatSprite.trailX = CatSprite.lastDrawX;
            CatSprite.trailY = CatSprite.lastDrawY;
            CatSprite.lastDrawX += distX;
            CatSprite.lastDrawY += distY;

            GameState.drawMark(0, 15, CatSprite.lastTick, CatSprite.lastDrawX,
                    CatSprite.lastDrawY, transform, blendMode);
            // lastTick advances per mark and is passed to every drawMark call as the frame.
            CatSprite.lastTick++;
        }
    }

    /**
     * Sets a target and motion type toward entity id, or toward a point near the partner when id
     * is -1. It loads the type's stats and, for a real target, bounds the flight to a range of
     * ticks. It then predicts the height on arrival and stores the result as the target's phase
     * and waitCounter. The height parameter hides the field, so this.height names the field.
     */
    public final void chaseTarget(int id, int type, int height) {
        int upper = 0;
        int lower = 0;
        int range;

        // TARGET NONE
        targetIndex = id;
        // With no target entity, partnerIndex must be valid, since both cases below read it.
        if (id == -1) {

            // GRID
            if (CatSprite.actionFlags == 131072) {

                // RANDOM POINT ON THE PARTNER'S SIDE LINE
                targetY = Sprite.randomRange(90, 126) << 8;
                // The target depth is a random value from 90 to 126 shifted by 8 (23040 to 32256),
                // and x is taken on the sloped side line on the side given by the partner's
                // facingLeft.
                if (GameState.entities[partnerIndex].facingLeft) {
                    targetX = 102400 + 9216 * (targetY - 14336) / 29184;
                } else {
                    targetX = 10496 - 9216 * (targetY - 14336) / 29184;
                }
            } // NEAR PARTNER
            else {

                // EDGE TARGET
                targetY = (y >= 27136) ? 43520 : 14336;

                // PARTNER RANGE
                int edge = (y >= 27136) ? 43520 - y : y - 14336;
                // The range is 1.5 times the distance to the nearer depth edge. For example, y
                // 30000 uses edge 43520 - 30000 = 13520, giving range 20280, placed on one side of
                // the partner by its facingLeft.
                range = edge + (edge >> 1);

                targetX = GameState.entities[partnerIndex].x
                        + (GameState.entities[partnerIndex].facingLeft
                        ? range : -range);
                clampTarget();
            }
            range = Sprite.approxDistance(targetX - x, targetY - y);
        } // NEAR ENTITY
        else {

            // NORMAL
            if (CatSprite.jumpFlag == 0) {
                // meter is the x offset from the target. lower and upper bound the flight time in
                // ticks: 5..14 by default, 8..14 for state 17, 8..20 for action 2048, and 15..20
                // for action 4096.
                int meter = 7168;
                lower = 5;
                upper = 14;
                if (GameState.entities[targetIndex].state == 17) {
                    meter = 14336;
                    lower = 8;
                    upper = 14;
                } else if (CatSprite.actionFlags == 2048) {
                    meter = 14336;
                    lower = 8;
                    upper = 20;
                } else if (CatSprite.actionFlags == 4096) {
                    meter = 14336;
                    lower = 15;
                    upper = 20;
                }

                // The target is offset in x by meter on the side chosen by the target entity's
                // facingLeft.
                targetX = GameState.entities[targetIndex].x
                        + (GameState.entities[targetIndex].facingLeft
                        ? meter : -meter);
                targetY = GameState.entities[targetIndex].y;

                // In gameMode 16 the offset is dropped and the body aims straight at the entity's
                // x.
                if (GameState.gameMode == 16) {
                    targetX = GameState.entities[targetIndex].x;
                } // MOVE TOWARDS THE ENTITY IN CONTACT
                else if (CatSprite.actionFlags == 4096) {
                    // For action 4096 the point is taken from the target's contact entity, still
                    // offset by the target's facing.
                    int contact = GameState.entities[targetIndex].contactIndex;
                    targetX = GameState.entities[contact].x
                            + (GameState.entities[targetIndex].facingLeft
                            ? meter : -meter);
                    targetY = GameState.entities[contact].y;
                }

                // FIX POSITION
                clampTarget();
            } // JUMP
            else {
                // When jumpFlag is set, the target is aimed at directly, without clamping or
                // flight-time bounds.
                targetX = GameState.entities[targetIndex].x;
                targetY = GameState.entities[targetIndex].y;
            }
            // range is the approximate straight distance to the chosen point. It drives the type
            // choice and the flight-time bounds.
            range = Sprite.approxDistance(targetX - x, targetY - y);
        }

        // TYPE BY DISTANCE
        if (type == 0) {
            // A caller type of 0 is upgraded by distance: more than 33280 gives 2, and more than
            // 23040 gives 1. gameMode 16 always gives 16.
            if (GameState.gameMode == 16) {
                type = 16;
            } else if (range > 33280) {
                type = 2;
            } else if (range > 23040) {
                type = 1;
            }
        }

        // TYPE BY SPECIAL ATTACK
        if ((CatSprite.actionFlags == 2048) || (CatSprite.actionFlags
                == 4096)) {
            // Special actions override any type chosen so far: 12 for 2048 or 4096, 13 for 16, and
            // 14 for 131072.
            type = 12;
        } else if (CatSprite.actionFlags == 16) {
            type = 13;
        } // GRID
        else if (CatSprite.actionFlags == 131072) {
            type = 14;
        }

        // APPLY
        setTypeAndHeight(type, height);
        // The stats must be loaded after the type is set, because they replace speed, gravity,
        // spareC, decay and chargeMax.
        loadTypeStats();

        // FALLING
        if ((this.height > 0) && (type == 0)) {
            // Type 0 starting above the ground gets gravity 128 so that it falls, since
            // dragRates[0] is 0.
            gravity = 128;
        } // RANDOM EXTRA LIFT
        else if ((type == 1) || (type == 2)) {
            // Types 1 and 2 gain a random extra lift of up to 256.
            speed += Sprite.randomRange(0, 256);
        }

        // KEEP THE FLIGHT TIME WITHIN BOUNDS
        if ((id != -1) && (CatSprite.jumpFlag == 0)) {
            // The flight time is range / spareC ticks. Below lower, spareC is reset to range /
            // (lower - 1), at least 1. Above upper, it is reset to range / (upper - 1). For
            // example, range 3000 at spareC 2560 gives 1 tick, below 5, so spareC becomes 750.
            int timer;
            if ((timer = (range / spareC)) < lower) {
                spareC = Math.max(1, range / (lower - 1));
            } else if (timer > upper) {
                spareC = range / (upper - 1);
            }
        }

        // Any previous grab is cancelled for the new flight.
        grabSide = -1;

        // PROJECT THE HEIGHT AT ARRIVAL
        if (targetIndex != -1) {
            // The flight is simulated for waitCounter ticks with applyPhysics(false), which leaves
            // spareC alone. The three saved fields are restored afterward, so the prediction
            // leaves no trace.
            GameState.entities[targetIndex].waitCounter = (range / spareC);
            int count = 0;
            int OLD_HEIGHT = this.height;
            int OLD_SPEED = this.speed;
            int OLD_GRAVITY = this.gravity;
            while (count++ < GameState.entities[targetIndex].waitCounter) {
                applyPhysics(false);
            }

            // PHASE
            if (this.height >= 6912) {
                // A predicted arrival height of 6912 or more gives phase 2, 5120 or more gives 1,
                // and anything lower gives 0.
                GameState.entities[targetIndex].phase = 2;
            } else {
                if (this.height >= 5120) {
                    GameState.entities[targetIndex].phase = 1;
                } else {
                    GameState.entities[targetIndex].phase = 0;
                }
            }

            this.height = OLD_HEIGHT;
            this.speed = OLD_SPEED;
            this.gravity = OLD_GRAVITY;
        }
    }

    /**
     * Type 11 loads speed 0, gravity 0, ground speed 2048 and decay 128, so the body slides flat
     * and stops after 2048 / 128 = 16 ticks unless it arrives first.
     */
    public final void setGoal(int x, int y) {
        targetX = x;
        targetY = y;

        // CALCULATE
        setTypeAndHeight(11, 0);
        loadTypeStats();
    }

    /**
     * Reverses in x and keeps the y direction for ten ticks of the last velocity. In flight it
     * gets the jump boost. On the ground it gets gravity 512 with no lift, which stays on the
     * ground. In every case ground speed is then quartered.
     */
    public final void recoil() {
        targetX = x - 10 * velX;
        targetY = y + 10 * velY;
        if (gravity > 0) {
            if (isJumping()) {
                boostJump();
            } else {
                gravity = 32 * 16;
                speed = 0;
            }
        }
        softLand();
    }

    /**
     * Mirrors the target across x: x 50000 with target 60000 gives 40000. It then starts type 3
     * (ground speed 2560, gravity 128, no decay) from the partner's offsets[2] height.
     * partnerIndex must be valid.
     */
    public final void turnAround() {
        targetX = x - (targetX - x);
        crouching = false;

        // DON'T LEAVE THE ARENA
        clampTarget();

        GameState.entities[partnerIndex].writeFrame(GameState.entities[partnerIndex].frame);
        height = GameState.entities[partnerIndex].offsets[2];
        setTypeAndHeight(3, height);
        loadTypeStats();

        playSound(32768, 1);
        jumpTimer = -2;
    }

    /**
     * Chooses a launch point on the opponent's sloped side line, from a depth picked by the
     * partner's rank, facing and position, or by grid rules once the round is over. It then loads
     * the type's stats, adds a rank bonus to ground speed, faces the target and starts the launch
     * animation.
     */
    public final void pickAttackPoint() {
        boolean facingLeft = GameState.entities[partnerIndex].facingLeft;
        // The rank from getRank, shifted by 8, is added to ground speed later. For example, rank 3
        // adds 768 before the random jitter.
        int R = GameState.entities[partnerIndex].getRank() << 8;
        boolean partnerSapphire = GameState.entities[partnerIndex].onPlayerSide;

        // SELECT DEPTH
        // GRID
        if (CatSprite.roundOver) {

            // After the round, gameMode 16 uses depth 27136. With the grid closed and no secondary
            // entity, one of two depths (23040 or 32256) is picked at random. With the grid open,
            // the depth matches entity 7 or 3.
            if (GameState.gameMode == 16) {
                targetY = 27136;
            } else if (!GameState.gridOpen) {

                if (CatSprite.secondaryIndex == -1) {
                    targetY = Sprite.randomRange(0, 100) < 50
                            ? 23040
                            : 32256;
                }
            } // OPEN GRID
            else {
                targetY = GameState.entities[partnerSapphire ? 7 : 3].y;
            }
        } // NORMAL
        else {

            // B1 and B2 are depth bounds in whole units (shifted by 8 later). The default lower
            // bound 90 matches 23040.
            int B1 = 90;
            int B2;
            // The chance to aim away gains 10 points when the body is on the side the partner
            // faces (right when facingLeft), and loses 100 points otherwise.
            int add = ((facingLeft) ? x > 56320
                    : x < 56320) ? 10 : -100;

            // NEAR THE TOP CORNER
            if ((y < 23552) && ((facingLeft) ? x > 94208 : x < 16384)) {
                // Near the top corner on the facing side, the lower bound rises to 110.
                B1 = 110;
            }

            // NEAR THE BOTTOM CORNER
            if ((y > 31744) && ((facingLeft) ? x > 94208 : x < 16384)) {
                // Near the bottom corner on the facing side, the band is B1 to B1 + 16, without
                // the random choice.
                B2 = B1 + 16;
            }
            // AIM AWAY FROM THE DEFENDER
            else if (Sprite.randomRange(0, 100) < ((GameState.entities[partnerIndex].rank * 60)
                    / 100) + add) {
                // Aiming away picks the half of the band farther from entity 7 or 3. For example,
                // rank 50 with that entity high gives B1 115 and B2 125.
                if (GameState.entities[(partnerSapphire ? 7 : 3)].y < 27136) {
                    B1 = 110 + (GameState.entities[partnerIndex].rank * 10) / 100;
                    B2 = 126 - (GameState.entities[partnerIndex].rank * 2) / 100;
                } else {
                    B2 = B1 + 16 - (GameState.entities[partnerIndex].rank * 10) / 100;
                    B1 += (GameState.entities[partnerIndex].rank * 2) / 100;
                }
            } // AIM AT THE DEFENDER
            else {
                // Aiming at the defender collapses the band to that entity's own depth.
                B1 = B2 = (GameState.entities[(partnerSapphire ? 7 : 3)].y) >> 8;
            }

            int pick = Sprite.randomRange(B1, B2);
            targetY = pick << 8;
        }

        // TARGET ON THE SLOPED SIDE LINE
        if (facingLeft) {
            // The x comes from the same side-line formula as the push check, moved 1280 further
            // outward. For example, depth 27136 on the right gives 106442 + 1280 = 107722.
            targetX = 102400 + 9216 * (targetY - 14336) / 29184 + 1280;
        } else {
            targetX = 10496 - 9216 * (targetY - 14336) / 29184 - 1280;
        }

        // Type 5 switches to type 6 when a random draw from 0 to 100 falls below 30.
        if ((type == 5) && (Sprite.randomRange(0, 100) < 30)) {
            setTypeAndHeight(6, height);
        }

        // APPLY
        loadTypeStats();

        // GRID
        if (CatSprite.roundOver) {

            // (CHASING TARGET)
            if ((CatSprite.actionFlags == 65536) && (CatSprite.partnerIndex != -1)) {
                // After the round, a caught or secondary entity overrides the target. In idleMode
                // 2 with the partner's onPlayerSide false, only x is forced to 11520.
                targetX = GameState.entities[CatSprite.partnerIndex].x;
                targetY = GameState.entities[CatSprite.partnerIndex].y;
            } else if (CatSprite.secondaryIndex != -1) {
                targetX = GameState.entities[CatSprite.secondaryIndex].x;
                targetY = GameState.entities[CatSprite.secondaryIndex].y;
            } else if ((GameState.idleMode == 2) && (!partnerSapphire)) {
                targetX = 11520;
            }
        }

        // ADJUST FOR RANK
        spareC += R + Sprite.randomRange(-512, 512);
        // Ground speed gets the rank bonus plus or minus up to 512 of jitter, capped at 6400.
        if (spareC > 6400) {
            spareC = 6400;
        }

        // Starting the ramp at 2560 means a ground speed of 5120 or more is reached through 2560
        // steps in advanceWithCollision.
        chargeMax = 2560;

        // FACE THE TARGET AND START THE ANIMATION
        if (targetX >= x) {
            // Bit 0 of facing is set when the target lies at lower x.
            facing &= ~1;
        } else {
            facing |= 1;
        }
        animId = -1;
        if (CatSprite.roundOver) {
            if (type == 10) {
                setAnimation((GameState.colorScheme != 1) ? 9 : 8, facing);
            } else {
                setAnimation((GameState.colorScheme != 1) ? 7 : 6, facing);
            }
        } else {
            if (type == 8) {
                setAnimation(3, facing);
            } else {
                setAnimation(2, facing);
            }
        }

        // FAST GROUND SLASH
        if ((slashFrame == -1) && (height == 0) && (spareC >= 5120)) {
            // The take-off slash uses overlay anim 5 and needs ground speed of at least 5120 on
            // the ground.
            slashFrame = 0;
            slashX = x;
            slashY = y;
            slashAnim = 5;
        }
    }

    /**
     * Reads one entry from each table for the current type. chargeMax equals the loaded ground
     * speed, so no ramp applies until a caller lowers chargeMax.
     */
    private void loadTypeStats() {
        speed = accelSteps[type];
        gravity = dragRates[type];
        spareC = baseSpeeds[type];
        decay = slideRates[type];
        chargeMax = spareC;
    }

    public final void setTypeAndHeight(int type, int height) {
        this.type = type;
        this.height = height;
    }

    // APPLY HEIGHT PHYSICS, THEN MOVE TOWARDS THE TARGET; TRUE WHEN ARRIVED
    private boolean advanceWithCollision() {
        boolean down = false;

        applyPhysics(true);

        // RAMP UP THE SPEED IN STEPS
        int acc = spareC;
        // Each tick, when ground speed is at least chargeMax + 2560, chargeMax grows by 2560 and
        // is used instead. For example, from 2560 with spareC 6400, the first tick moves 5120 and
        // later ticks move 6400.
        if ((chargeMax + 2560) <= spareC) {
            chargeMax += 2560;
            acc = chargeMax;
        }
        if (moveToward(targetX, targetY, acc)) {
            down = true;
        } else {
            // Ground speed decays only on ticks without arrival. Going below zero stops every
            // motion and drops the body to the ground.
            spareC -= decay;
            if (spareC < 0) {
                spareC = 0;
                speed = 0;
                gravity = 0;
                height = 0;
            }
        }

        return down;
    }

    /**
     * Vertical motion runs only while gravity is positive. rolling is false during chaseTarget's
     * prediction, so a bounce does not then decay the ground speed.
     */
    private void applyPhysics(boolean rolling) {
        if (gravity > 0) {
            // Height rises by speed, and speed falls by gravity on ticks that do not hit the
            // ground.
            height += speed;

            // HIT GROUND
            if (height < 0) {
                height = 0;
                // On impact the falling speed becomes half its size, pointing upward. For example,
                // -3000 becomes 1500.
                halveSpeed();

                // STOP BOUNCING
                if (speed <= 8 * 64) {
                    // Once a bounce speed is 512 or less, all vertical motion stops.
                    speed = 0;
                    gravity = 0;
                    height = 0;
                }
                // A real bounce also takes a quarter off ground speed.
                if (rolling) {
                    decayCharge();
                }
            } else {
                speed -= gravity;
            }
        }
    }

    /**
     * Tests bit 1, the carried state.
     */
    public final boolean isAttacking() {
        if ((spareD & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests bit 2, the hit state.
     */
    private boolean isHit() {
        if ((spareD & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests bit 8, the recovering state.
     */
    public final boolean isRecovering() {
        if ((spareD & 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests bit 4, the flying state.
     */
    public final boolean isJumping() {
        if ((spareD & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests bit 0x20, the knocked-down state.
     */
    public final boolean isDefending() {
        if ((spareD & 0x20) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when any of the given bits is set, not all of them. For example, 804 tests bits 4, 32,
     * 256 and 512 together.
     */
    public final boolean hasFlags(int flags) {
        if ((spareD & flags) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Passing 0 clears every bit. think calls addFlags(0) before addFlags with a single bit to
     * switch state.
     */
    public final void addFlags(int flags) {
        spareD |= flags;
        if (flags == 0) {
            spareD = 0;
        }
    }

    /**
     * Clears only the given bits and leaves the others as they are.
     */
    public final void clearFlags(int flags) {
        spareD &= ~flags;
    }

    /**
     * Plays a pair of clips on parts 0 and 1, or on parts 2 and 3 when x is right of 56320. id 1,
     * 2 and 3 select clips 2/3, 6/7 and 10/11, and any other id selects 4/5.
     */
    private void playAnim(int id) {
        int first = (x > 56320) ? 2 : 0;
        int second = (x > 56320) ? 3 : 1;

        int h1;
        int h2;
        if (id == 2) {
            h1 = 6;
            h2 = 7;
        } else if (id == 1) {
            h1 = 2;
            h2 = 3;
        } else if (id == 3) {
            h1 = 10;
            h2 = 11;
        } else {
            h1 = 4;
            h2 = 5;
        }

        GameState.parts[first].play(h1, 0, -1);
        GameState.parts[second].play(h2, 1, -1);
    }

    // RECORD THE CURRENT STATE FOR REPLAY
    private void saveState() {
        // Recording is written into the slot for recordFrame, five shorts per frame, in the layout
        // the replay branch of think reads.
        if (!GameState.recording) {
            return;
        }

        // CARRIED
        if (isAttacking()) {
            // A carried body stores only the -1 marker, and replay turns it back into bit 1.
            GameState.replayBuffer[(GameState.recordFrame * 5) + 0] = -1;
            return;
        } // SAVE STATE OF THE ENTITY
        else {
            // x, y and height lose their low 8 bits here, so a replay shows positions rounded down
            // to whole units.
            GameState.replayBuffer[(GameState.recordFrame * 5) + 0] = (short) (animId | (facing << 8));
            GameState.replayBuffer[(GameState.recordFrame * 5) + 1] = (short) (x >> 8);
            GameState.replayBuffer[(GameState.recordFrame * 5) + 2] = (short) (y >> 8);
            GameState.replayBuffer[(GameState.recordFrame * 5) + 3] = (short) (height >> 8);
            GameState.replayBuffer[(GameState.recordFrame * 5) + 4] = 0x00;

            // SAVE ACTIVE EFFECTS
            if (slashFrame >= 0) {
                // slashAnim is packed into bits 1 to 7 with bit 0 as the active marker, so values
                // above 127 would spill into the hit bits.
                GameState.replayBuffer[(GameState.recordFrame * 5) + 4] |= (short) ((slashAnim << 1) | 0x01);
            } else {
                GameState.replayBuffer[(GameState.recordFrame * 5) + 4] &= ~0xff;
            }
            if (hitFrame >= 0) {
                // hitAnim is packed from bit 9 up with bit 8 as the active marker.
                GameState.replayBuffer[(GameState.recordFrame * 5) + 4] |= (short) ((hitAnim << 9) | 0x0100);
            } else {
                GameState.replayBuffer[(GameState.recordFrame * 5) + 4] &= 0xff;
            }
        }
    }
}
