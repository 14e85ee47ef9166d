/*
 * Runs a timed key-press round drawn in a 29-pixel strip at the top of the canvas. startRound
 * picks a note pattern from the Unit tables by round kind and cursor, lays the notes out in
 * bulletTable, and resets the shared round state. Each tick, updateNotes checks the held keys
 * against the current note, moves every note left by bulletSpeed, and decides between a hit, a
 * miss or the end of the round. drawBoard and drawTransition paint the strip from that same state.
 * A small delayed-event queue is filled by enqueueEffect and drained by updateEffects. All state
 * is static, so only one round runs at a time, and startRound must run before the note methods
 * touch bulletTable.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int screenState = 0;

    /**
     * Row r holds type id r + 11 in column 0 and the key bitmask for isKeyDown in column 1, so a
     * note of type t finds its mask at row t - 11.
     */
    public static final int[][] achievementTable = new int[][]{{11, (1 << 10) + 1}, {12, (1 << 12) + 4}, {13, (1 << 14) + 8}, {14, (1 << 16) + 2}, {15, (1 << 10) + 1}, {16, (1 << 12) + 4}, {17, (1 << 14) + 8}, {18, (1 << 16) + 2}, {19, (1 << 13) + 16}, {20, (1 << 8)}};

    static int difficulty;

    public static Graphics graphics;

    static int level = 0;
    static int batchCounter = 0;
    static int stateTimer = 0;
    static boolean hasInput = false;


    public static boolean canSelect;
    public static boolean running;
    public static long frameTime;
    public static long lastSaveTime = 0;

    public static int pressedKeys = 0;
    public static int animState = 0;

    public static int inputLock;

    /**
     * Raised by the Unit.healthRewards entry for lastCursor when an ordinary round is cleared, and
     * capped at 100.
     */
    public static int healthTarget = 0;
    public static int lastCursor = 0;
    public static int creditsCount = 0;
    /**
     * Counted up by failures while screenState is 10; any positive value makes the next ordinary
     * round step lastCursor back.
     */
    public static int backtrackCount = 0;

    public static boolean editMode = false;
    // Rows of three ints: note type, position, dialog flag.
    public static int[][] bulletTable;
    public static int bulletStart = 0;
    /**
     * Current frame of the hit animation (sprite 22 of sheet 10), or -1 when none is playing.
     */
    public static int activeSound = -1;

    public static boolean active = false;
    public static int menuAction;
    public static boolean paintPending = false;
    /**
     * Pixels every note moves left per updateNotes tick; it also widens the gap that follows a
     * dialog note.
     */
    public static int bulletSpeed = 4;

    public static int comboCount = 0;
    public static int bestCombo;
    public static int barColor = 0xff00;

    public static boolean advanced = false;

    public static int menuIndex = 0;

    public static int choice = -1;
    public static boolean buttonPressed = false;
    /**
     * Frames left for drawTransition; starting at 8, the even values 8, 6, 4 and 2 give four
     * flashes alternating with plain frames.
     */
    public static int chainCount = -1;
    /**
     * Half-width of the band drawBoard opens from centre x 88; it grows by 22 per frame, so it
     * reaches the full 176 width after four frames.
     */
    public static int scrollDirection = 0;

    public static int baseY = 102;
    public static int blinkCounter = -1;
    public static boolean dialogOpen = false;

    // Entries of three ints: event, argument, remaining delay.
    static int[] effectQueue;

    static int messageCount = 0;

    public static int bonusPoints;
    public static SpriteSheet[] sprites;
    public static boolean altLayout = true;
    static int pendingAction;
    static boolean blocked = false;
    public static int difficulty3;


    /**
     * Kinds 0 to 2 draw from the difficulty-indexed tables and set lastSaveTime for the start
     * marker; any other kind walks the main or alt pattern list with lastCursor.
     */
    public static void startRound(int bP1) {
        active = true;
        menuAction = bP1;
        int[][] is;
        if (bP1 == BULLET_LEFT || bP1 == BULLET_RIGHT) {
            int eu1 = difficulty3;
            // Past menu index 3, the two lowest difficulties use the next harder pattern set and
            // speed.
            if (eu1 < 2 && menuIndex > 3)
                eu1++;
            is = Unit.standardPatterns[eu1];
            bulletSpeed = Unit.patternSpeeds[eu1];
            lastSaveTime = frameTime;
        } else if (bP1 == BULLET_BLACK) {
            is = Unit.blackPatterns[difficulty3];
            bulletSpeed = Unit.patternSpeeds[difficulty3];
            lastSaveTime = frameTime;
        } else {
            // A backtrack steps back two and forward one, clamped at creditsCount: with lastCursor
            // 5 and creditsCount 0, pattern 3 is used and lastCursor ends at 4.
            if (backtrackCount > 0) {
                backtrackCount = 0;
                lastCursor -= 2;
                if (lastCursor < creditsCount)
                    lastCursor = creditsCount;
                is = altLayout ? Unit.altPatterns[lastCursor] : Unit.mainPatterns[lastCursor];
                lastCursor++;

            } else {
                is = altLayout ? Unit.altPatterns[lastCursor] : Unit.mainPatterns[lastCursor];
                // The first ordinary round replays the current pattern; later ones advance,
                // stopping at the last index of the active list.
                if (advanced && lastCursor < (altLayout ? Unit.altPatterns.length - 1 : Unit.mainPatterns.length - 1))
                    lastCursor++;

                advanced = true;
            }
        }
        // One variant is picked at random from the chosen pattern set; each of its entries is an
        // achievementTable row.
        int d1 = RandomUtil.nextInt(0, is.length);
        bulletTable = new int[is[d1].length][3];

        // In difficulty 16, speed rises with combo and cursor until the combo passes 8: comboCount
        // 8 and lastCursor 3 give 4 + 2 + 1 = 7.
        if (difficulty == 16) {
            if (comboCount <= 8)
                bulletSpeed = 4 + comboCount / 4 + lastCursor / 2;
            comboCount++;
            buttonPressed = false;
        }

        for (int i1 = 0; i1 < is[d1].length; i1++) {
            bulletTable[i1][0] = achievementTable[is[d1][i1]][0];
            if (i1 == 0) {
                // Every round kind starts its first note at x 135.
                int syncTarget = 0;
                if (bP1 == BULLET_LEFT || bP1 == BULLET_RIGHT) {
                    syncTarget = 135;
                } else if (bP1 == BULLET_BLACK) {
                    syncTarget = 135;
                } else {
                    syncTarget = 135;
                }
                bulletTable[i1][1] = syncTarget;
            }

            // Only kind 3 flags dialog notes; otherwise column 2 keeps the zero of the new array.
            if (bP1 == 3) {
                if (bulletTable[i1][0] == ACH_WIFI) {
                    bulletTable[i1][2] = 1;
                } else {
                    bulletTable[i1][2] = 0;
                }
            }

            if (i1 > 0) {
                if (bulletTable[i1 - 1][2] == 1) {
                    // After a dialog note the gap is fixed by speed: at speed 4 it is 24 + 24 + 9
                    // = 57 pixels.
                    bulletTable[i1][1] = bulletTable[i1 - 1][1] + 24 + bulletSpeed * 6 + 9;
                } else
                    bulletTable[i1][1] = bulletTable[i1 - 1][1] + RandomUtil.nextInt(24, 34);

                // In kind 3, the second note is pushed 48 pixels further back one time in five.
                if (i1 == 1 && RandomUtil.nextInt(0, 100) < 20 && bP1 == 3)
                    bulletTable[i1][1] += 48;
            }

        }

        // Rewinds the note cursor and strip animation, so drawBoard reopens the band from the
        // centre and flashes start fresh.
        bulletStart = 0;
        canSelect = false;
        resetInput();

        Unit.needsRedraw = true;
        paintPending = true;
        activeSound = -1;
        choice = 0;

        chainCount = 8;
        barColor = 0xff00;
        blinkCounter = -1;
        dialogOpen = false;
        scrollDirection = 0;
        baseY = 102;
        hitFlag = false;
    }


    public static final int ACH_WIFI = 20;

    public static boolean hitFlag = false;
    public static final int BULLET_LEFT = 0;
    public static final int BULLET_RIGHT = 1;
    public static final int BULLET_BLACK = 2;

    /**
     * Returns true while the round goes on; false after a miss, a wrong or early key, a left,
     * right or black round finishing, or when no round is active.
     */
    private static boolean updateNotes() {

        // In screenState 3, or with pressedKeys exactly 0x200000, the notes freeze and only active
        // is reported.
        if (screenState == 3 || pressedKeys == 0x200000) {
            if (active) return true;
            return false;
        } else {
            if (active) {
                boolean z1 = true;
                // Keys are ignored until the first note has scrolled to x 80 or less.
                if (bulletTable[0][1] > 80) {
                    pressedKeys = 0;
                }

                if (pressedKeys == 0 || dialogOpen) {
                    if (dialogOpen) {
                        // A dialog closes once bonusPoints is back to 0 after having reached 6;
                        // closing on the last note clears the round.
                        if (bonusPoints == 0 && buttonPressed) {
                            if (bulletStart < bulletTable.length - 1) {
                                bulletStart++;
                                dialogOpen = false;
                            } else {
                                active = false;
                                bestCombo = 1;
                                animState = 3;
                                healthTarget += Unit.healthRewards[lastCursor][0];
                                if (healthTarget > 100)
                                    healthTarget = 100;
                            }
                            return true;

                        }

                        if (bonusPoints >= 6) {
                            buttonPressed = true;
                        }

                        // While a dialog is open, bonusPoints outside 1 to 10 counts as a failure;
                        // inside that range, the hit animation restarts once it is past frame 1.
                        if (bonusPoints <= 0 || bonusPoints > 10) {
                            z1 = false;
                        } else {
                            if (activeSound >= 2) {
                                activeSound = 0;
                            }
                        }
                    }
                } else {

                    if (bulletStart <= (-1 + bulletTable.length) && isKeyDown(achievementTable[bulletTable[bulletStart][0] - 11][1])) {
                        // A key held while the note is still right of x 63 counts as an early
                        // press and fails.
                        if (bulletTable[bulletStart][1] <= 63) {
                            if (pendingAction >= 0) {
                                animState = 26;
                            }
                            // Type -1 marks the note as hit, so drawBoard skips it and the miss
                            // check below ignores it.
                            bulletTable[bulletStart][0] = -1;
                            activeSound = 0;
                            blinkCounter = 4;

                            // A dialog note returns before the move step, so the notes hold still
                            // until the dialog closes.
                            if (bulletTable[bulletStart][2] == 1) {
                                dialogOpen = true;
                                return true;
                            } else if (bulletStart != bulletTable.length - 1 || (screenState == 10 && bulletTable[bulletStart][2] != 0)) {
                                bulletStart++;
                            } else {
                                if (menuAction == BULLET_LEFT || menuAction == BULLET_RIGHT) {
                                    hitFlag = true;
                                    active = false;
                                    paintPending = true;
                                    Unit.playSound(true, 6);
                                    z1 = false;
                                    // The roll picks the reward: with a hit chance of 60 and a
                                    // bonus chance of 20, a roll of 15 gives 2, 40 gives 1, and 70
                                    // leaves choice at the 0 set by startRound.
                                    int d1 = RandomUtil.nextInt(0, 100);

                                    if (menuAction == BULLET_LEFT && d1 < Unit.leftHitChance[difficulty3]) {
                                        choice = d1 < Unit.leftBonusChance[difficulty3] ? 2 : 1;
                                    } else if (menuAction == BULLET_RIGHT && d1 < Unit.rightHitChance[difficulty3]) {
                                        choice = d1 < Unit.rightBonusChance[difficulty3] ? 2 : 1;
                                    }
                                    editMode = true;
                                    animState = 4;
                                    if (pendingAction == 9)
                                        blocked = true;
                                } else if (menuAction == BULLET_BLACK) {
                                    hitFlag = true;
                                    active = false;
                                    choice = 2;
                                    editMode = true;
                                    z1 = false;
                                } else {
                                    active = false;
                                    bestCombo = 1;
                                    animState = 3;
                                    healthTarget += Unit.healthRewards[lastCursor][0];
                                    if (healthTarget > 100)
                                        healthTarget = 100;
                                }
                                return z1;
                            }
                        } else {
                            z1 = false;
                        }
                    } else
                        z1 = false;

                }
                // A live note that has scrolled below x 28 was missed, so a hit needs the note
                // between x 28 and 63 before this tick's move.
                if (bulletTable[bulletStart][1] < 44 - 16 && bulletTable[bulletStart][0] >= 0)
                    z1 = false;
                // The move comes after the checks, so a note is judged at the position it was
                // drawn at.
                for (int i1 = 0; i1 < bulletTable.length; i1++) {
                    bulletTable[i1][1] -= bulletSpeed;
                }

                if (!z1) {
                    hitFlag = false;
                    chainCount = 8;
                    if (screenState == 10) {
                        bestCombo = 2;
                        backtrackCount++;
                        barColor = 0xff0000;
                    }

                    if (menuAction == BULLET_LEFT || menuAction == BULLET_RIGHT) {
                        active = false;
                        paintPending = false;
                        queuePendingKey(8);
                        editMode = true;
                    } else {
                        queuePendingKey(8);
                        // Choice 0 means the round failed on its first note, and 1 means a later
                        // note.
                        if (bulletStart == 0)
                            choice = 0;
                        else
                            choice = 1;
                        active = false;
                    }
                    if (menuAction != BULLET_BLACK)
                        paintPending = false;
                    if (screenState == 10) {
                        animState = 9;
                    } else {
                        animState = pendingAction >= 0 ? 27 : 7;
                    }
                }
                return z1;
            } else
                return false;


        }
    }

    /**
     * Paints the strip each frame: a black base, a coloured band widening from the centre, shaded
     * border rows, then the hit animation, live notes and fixed markers.
     */
    private static void drawBoard() {
        fillBar(0, -1, 0, 0, 176, 29);

        if (scrollDirection < 88)
            scrollDirection += 22;

        int v = 0;

        // While blinkCounter is positive and even, the band is drawn green after a hit and the
        // counter drops by one.
        if (blinkCounter > 0 && blinkCounter % 2 == 0) {
            v = 0xff00;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
            blinkCounter--;
        } else if (menuAction == BULLET_LEFT) {
            v = 0x3275;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
        } else if (menuAction == BULLET_RIGHT) {
            v = 0;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
        } else {
            v = 0x5a1900;
            fillBar(v, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
        }
        // The border lines are clipped to the opened band, so they widen together with the colour.
        clipRect(GameCanvas.graphics, 88 - scrollDirection, 0, scrollDirection * 2, 204);

        graphics.setColor(0x0f2755);
        drawLine(0, 0, 176, 0);
        drawLine(0, 28, 176, 28);
        graphics.setColor(0x7789ad);
        drawLine(0, 1, 176, 1);
        drawLine(0, 27, 176, 27);
        graphics.setColor(0x3f517a);
        drawLine(0, 2, 176, 2);
        drawLine(0, 26, 176, 26);
        graphics.setColor(0x263b69);
        drawLine(0, 3, 176, 3);
        drawLine(0, 25, 176, 25);
        graphics.setColor(0x152e5d);
        drawLine(0, 4, 176, 4);
        drawLine(0, 24, 176, 24);


        // The clip goes back to the full 176 by 204 area before the sprites are drawn.
        clipRect(GameCanvas.graphics, 0, 0, 176, 204);

        if (activeSound >= 0) {
            drawSprite(10, 22, activeSound, 88, 102, 0, -1);

            // The hit animation only advances in screenState 5, and it returns to -1 after its
            // last frame.
            if (screenState == 5)
                activeSound++;
            if (activeSound >= GameCanvas.sprites[10].getFrameCount(22))
                activeSound = -1;
        }

        if (active) {
            for (int i1 = 0; i1 < bulletTable.length; i1++) {
                if (bulletTable[i1][0] >= 0)
                    drawSprite(10, bulletTable[i1][0], frameTime, bulletTable[i1][1], 5, 0, -1);
            }

            drawSprite(10, 21, frameTime, 88, 102, 0, -1);
            drawSprite(10, 23, frameTime, 4, 21, 0, -1);
            // The start marker shows for 13 frames after a round of kind 0 to 2 begins, unless an
            // action is pending.
            if (frameTime - lastSaveTime <= 13 && pendingAction == -1)
                drawSprite(10, 32, frameTime, 88, 102, 0, -1);
        }
    }

    /**
     * Paints the ending strip: on even chainCount a green band for a hit or a red band for a miss,
     * on odd values the full-width colour of the round kind.
     */
    private static void drawTransition() {
        int size = 44;
        if (chainCount % 2 == 0) {
            if (hitFlag) {
                fillBar(0xff00, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
            } else {
                fillBar(0xff0000, -1, 88 - scrollDirection, 0, scrollDirection * 2, 29);
            }
        } else {
            if (menuAction == BULLET_LEFT) {
                fillBar(0x3275, -1, 0, 0, 176, 29);
            } else if (menuAction == BULLET_RIGHT) {
                fillBar(0, -1, 0, 0, 176, 29);
            } else
                fillBar(0x5a1900, -1, 0, 0, 176, 29);
        }


        // size - 16 is 28, so the border rows match drawBoard: rows 0 to 4 and 28 down to 24.
        graphics.setColor(0x0f2755);
        drawLine(0, 0, 176, 0);
        drawLine(0, size - 16, 176, size - 16);
        graphics.setColor(0x7789ad);
        drawLine(0, 1, 176, 1);
        drawLine(0, size - 16 - 1, 176, size - 16 - 1);
        graphics.setColor(0x3f517a);
        drawLine(0, 2, 176, 2);
        drawLine(0, size - 16 - 2, 176, size - 16 - 2);
        graphics.setColor(0x263b69);
        drawLine(0, 3, 176, 3);
        drawLine(0, size - 16 - 3, 176, size - 16 - 3);
        graphics.setColor(0x152e5d);
        drawLine(0, 4, 176, 4);
        drawLine(0, size - 16 - 4, 176, size - 16 - 4);

        chainCount--;
        if (menuAction == BULLET_LEFT || menuAction == BULLET_RIGHT) {
            // For left or right rounds with no paint pending, inputLock is set to 3 on every
            // frame.
            if (!paintPending)
                inputLock = 3;
        }
    }

    /**
     * Skips occupied slots, those whose delay is above 0, from messageCount on, and writes the
     * event into the first free one; a delay of 0 leaves the slot free.
     */
    public static void enqueueEffect(int i1, int i2, int i3) {
        while (effectQueue[messageCount * 3 + 2] > 0) {
            messageCount++;
        }
        effectQueue[messageCount * 3 + 0] = i1;
        effectQueue[messageCount * 3 + 1] = i2;
        effectQueue[messageCount * 3 + 2] = i3;
    }

    /**
     * Fires each event when its delay reaches 1 and counts the longer delays down, so an event
     * queued with delay 3 fires on the third call.
     */
    private static void updateEffects() {
        // Scans 15 slots of three ints each, so effectQueue must hold at least 45 ints.
        for (int i1 = 0; i1 < 5 * 3; i1++) {
            if (effectQueue[i1 * 3 + 2] == 1) {
                effectQueue[i1 * 3 + 2] = 0;
                // The slot is freed before handleEvent runs, so the handler can queue a new event
                // into the same slot.
                handleEvent(effectQueue[i1 * 3 + 0], effectQueue[i1 * 3 + 1]);
            } else if (effectQueue[i1 * 3 + 2] > 1)
                effectQueue[i1 * 3 + 2]--;
        }
        // Resets the scan start, so the next enqueueEffect looks for free slots from the front
        // again.
        messageCount = 0;
    }

}
