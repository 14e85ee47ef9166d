/*
 * Dispatches game events onto state held in static fields: the eight-entry units array, the boss
 * object, timers, history indices and assorted flags. Each event is identified by a single
 * bit-flag code. handleEvent is the entry point, and several of its cases call it again with
 * another code (2048, 4096, 33554432), so one event can cascade into others within the same call.
 * Layout runs through queueAnimation, which picks a layoutUnits mode and an arrangeForMode code.
 * chooseDirection first writes the shared direction field, which queueAnimation event 1 and
 * layoutUnits mode 3 then read. The static arrays and boss must be populated before any event is
 * handled.
 */
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static boolean paused;
   public static long startTime;
   public static long frameTime;
   /**
    * Every loop here walks indices 0 to 7, so handleEvent and layoutUnits need at least eight
    * entries. Values such as partner, Boss.nextUnit and Unit.hoverIndex are used directly as
    * indices into this array.
    */
   static Unit[] units;
   static RandomUtil[] bullets;
   /**
    * Event 128 writes index 0 from defaultSlots[0] and index 9 from defaultSlots[1], so this array
    * needs at least ten entries.
    */
   static short[] cellData;
   static Boss boss;
   static int difficulty;
   public static int animState;
   static int hoverIndex;
   /**
    * Eight rows, one per unit slot. Event 64 increments column 0 of the slot each time it selects
    * that slot.
    */
   static short[][] actionTable = new short[8][4];
   public static boolean busy = false;
   public static int historyHead = 0;
   /**
    * Reads the static historyHead through a null-typed reference. Java resolves static access by
    * the declared type, so no exception is thrown and the field starts at historyHead's
    * already-initialized value of 0.
    */
   public static int historyWrite = ((GameCanvas)null).historyHead;
   /**
    * Only its low 16 bits are read, in event 65536.
    */
   public static int historyRead = 0;
   public static boolean gameOver;
   public static int cursorMenu;
   public static int pendingSelection;
   /**
    * Indices 0 and 1 are checked against 100 and 50 by event 33554432. Event 8192 sets index 0 to
    * 100 before raising that event.
    */
   public static int[] timers;
   public static short[] defaultSlots;
   static int[] effectQueue;
   /**
    * -1 means no direction. chooseDirection sets it and layoutUnits mode 3 reads it, while
    * queueAnimation events 0 and 3 clear it after laying out.
    */
   public static int direction;
   public static boolean canSelect;
   public static int clearCount = 0;
   /**
    * resultCode, nextStep and resultTie are compared with clearCount in event 67108864 to choose
    * each unit's end action.
    */
   public static int resultCode = 0;
   public static int nextStep = 1;
   public static int resultTie = 2;
   public static int actionState;
   static int pendingAction;
   static int flashCount;
   static boolean holdActive;
   /**
    * Stays -1 until event 33554432 sets it to 0 or 1 from the slot's team flag. Once it is set,
    * event 128 picks animState 25 instead of 0.
    */
   public static int activeTimerSlot = -1;
   public static int inputLock;
   /**
    * Starts at 80; events 65536 and 33554432 raise it to 140.
    */
   public static int frameDelayMillis = 80;
   public static boolean panelVisible = false;
   public static boolean facingRight;
   public static int shotCount;
   static boolean hasPendingAnim;

    // Handles a game event, given as a single bit flag, for the unit in the given slot.
    public static void handleEvent(int slot, int flag) {
        // Each case matches exactly one value. A code with several bits set, or an unlisted power
        // of two such as 1024, matches nothing and the call changes no state.
        switch (flag) {
            case 0:
                resetPendingSound();
                // Event 0 sends action 0 to every unit except the slot itself, which keeps its
                // current action.
                for (int i = 0; i < 8; ++i) {
                    if (i == slot) continue;
                    units[i].setAction(0);
                }
                GameCanvas.queueAnimation(slot, 0);
                hasPendingAnim = true;
                busy = true;
                // Both history indices restart at 0 together, and selection is re-enabled.
                historyWrite = 0;
                historyHead = 0;
                canSelect = true;
                break;
            case 1: 
                // Event 1 first clears every current selection. Deselected units on the other team
                // also get an actionMode by type (type 1 gets -1, type 4 gets 4, any other gets 0)
                // and then action 2. resetRound runs once for each such unit.
                for (int i = 0; i < 8; i++) {
                    if (units[i].selected) {
                        if (units[i].teamFlag != units[slot].teamFlag) {
                            if (units[i].type == 1) {
                                units[i].actionMode = -1;
                            } else if (units[i].type == 4) {
                                units[i].actionMode = 4;
                            } else {
                                units[i].actionMode = 0;
                            }
                            units[i].setAction(2);
                            GameCanvas.resetRound();
                        }
                        units[i].selected = false;
                    }
                }
                // The boss then focuses and anchors on the slot, which also becomes
                // Boss.selectedUnit.
                boss.setFlag(0);
                boss.setFlag(1);
                boss.focus = slot;
                boss.anchor = slot;
                Boss.selectedUnit = slot;
                units[slot].selected = true;
                facingRight = units[slot].facing;
                // A zero low half means the slot's state sits in the upper 16 bits. Event 2048
                // swaps every unit's halves before the slot is treated as active.
                if ((units[slot].state & 0xFFFF) == 0) {
                    GameCanvas.handleEvent(slot, 2048);
                }
                // On the flagged team, any teammate holding state 2 drops to 4 before the slot
                // takes 2, so at most one of them holds 2. In fastMode no teammate keeps 2.
                if (units[slot].teamFlag) {
                    for (int i = 0; i < 8; i++) {
                        if (units[i].teamFlag && units[i].state == 2) {
                            units[i].state = 4;
                        }
                    }
                    if (!Unit.fastMode) {
                        units[slot].state = 2;
                    }
                    Unit.images = 0;
                    // Types -1, 4, 11, 5 and 3 keep their current action on either side. Other
                    // flagged-team units get action 0, and other unflagged units get action 7.
                    if (!(units[slot].type == -1 || units[slot].type == 4 || units[slot].type == 11 || units[slot].type == 5 || units[slot].type == 3)) {
                        units[slot].setAction(0);
                    }
                } else if (!(units[slot].teamFlag || units[slot].type == -1 || units[slot].type == 4 || units[slot].type == 11 || units[slot].type == 5 || units[slot].type == 3)) {
                    units[slot].setAction(7);
                }
                // Passing -1 for both position arguments takes chooseDirection's idle path. That
                // path chooses a direction from the slot's own position and sets its forceCursor.
                GameCanvas.chooseDirection(slot, -1, -1);
                break;
            case 2: 
                // Event 2 acts only on a selected slot whose low 16 bits are nonzero; otherwise it
                // does nothing.
                if (!(!units[slot].selected || (units[slot].state & 0xFFFF) == 0)) {
                    GameCanvas.queuePendingKey(11);
                    units[slot].selected = false;
                    // With queuedAction 2, the partner's action is left alone and the boss target
                    // is -1 instead of the partner.
                    if (Unit.queuedAction != 2) {
                        units[units[slot].partner].setAction(11);
                    }
                    boss.setFlag(0);
                    boss.setFlag(2);
                    if (Unit.queuedAction == 2) {
                        boss.setTarget(-1, 0, units[slot].frames[2]);
                        if (units[slot].kind == 3 && units[slot].facing || units[slot].kind == 1 && !units[slot].facing) break;
                    } else if (units[slot].animId == 36 || units[slot].animId == 100) {
                        boss.setTarget(units[slot].partner, 4, units[slot].frames[2]);
                    } else if (units[slot].type != 16) {
                        boss.setTarget(units[slot].partner, 0, units[slot].frames[2]);
                    } else {
                        boss.setTarget(units[slot].partner, 4, boss.targetHeight);
                    }
                }
                break;
            case 4: 
                GameCanvas.queuePendingKey(16);
                break;
            case 8: 
                // Same guard as event 2: the slot must be selected and active in its low 16 bits.
                if (!(!units[slot].selected || (units[slot].state & 0xFFFF) == 0)) {
                    units[slot].selected = false;
                    boss.setFlag(0);
                    boss.setFlag(4);
                    boss.stop();
                }
                break;
            case 16: 
                // Type 19 is exempt. The slot goes to state 4, and its partner goes to 2 when the
                // slot has teamFlag set, else to 4. fastMode forces the partner to 4 in either
                // case.
                if ((units[slot].state & 0xFFFF) != 0 && units[slot].type != 19) {
                    units[slot].state = 4;
                    units[slot].setAction(7);
                    units[units[slot].partner].state = units[slot].teamFlag ? 2 : 4;
                    if (Unit.fastMode) {
                        units[units[slot].partner].state = 4;
                    }
                }
                break;
            case 32: 
                resetPendingSound();
                actionState = -1;
                animState = -1;
                pendingSelection = -1;
                GameCanvas.resetRound();
                // Event 32 hands selection to Boss.nextUnit rather than to the slot, giving it
                // action 10 and sprite 146 on its current frame.
                units[Boss.nextUnit].selected = true;
                units[Boss.nextUnit].setAction(10);
                units[Boss.nextUnit].setSprite(146, units[Boss.nextUnit].frame);
                boss.setFlag(0);
                boss.setFlag(1);
                boss.anchor = boss.focus = Boss.nextUnit;
                // Event 2048 swaps every unit's halves. The slot it is passed only reaches
                // queueAnimation event 3, whose layoutUnits mode 1 does not read its source, so
                // passing slot here gives the same layout as passing Boss.nextUnit.
                if (units[Boss.nextUnit].state == 65536) {
                    GameCanvas.handleEvent(slot, 2048);
                }
                // Event 4096 then runs for Boss.nextUnit, reordering which unit holds state 2.
                GameCanvas.handleEvent(Boss.nextUnit, 4096);
                busy = true;
                historyWrite = 0;
                historyHead = 0;
                canSelect = true;
                break;
            case 64: 
                // Event 64 does nothing while the boss is locked.
                if (boss.isLocked()) {
                    return;
                }
                // If the boss is busy on another unit of the same team, 256 is recorded with
                // setPending and the call returns before selecting. A focused unit of the other
                // team is instead deselected with actionMode 5 and action 2.
                if (boss.isBusy() && boss.focus != slot) {
                    if (units[boss.focus].teamFlag == units[slot].teamFlag) {
                        boss.setPending(256);
                        return;
                    }
                    units[boss.focus].selected = false;
                    units[boss.focus].actionMode = 5;
                    units[boss.focus].setAction(2);
                }
                units[slot].selected = true;
                units[slot].setAction(10);
                actionTable[slot][0]++;
                // In fastMode the selection point is recorded from the slot's position. selectSide
                // is 0 for a right-facing unit and 1 otherwise.
                if (Unit.fastMode) {
                    Unit.selectStep = 0;
                    Unit.selectX = units[slot].x;
                    Unit.selectY = units[slot].y;
                    Unit.selectUnit = slot;
                    Unit.selectSide = units[slot].facing ? 0 : 1;
                }
                boss.setFlag(0);
                boss.setFlag(1);
                boss.focus = slot;
                boss.anchor = slot;
                facingRight = units[slot].facing;
                if (units[slot].state == 65536) {
                    GameCanvas.handleEvent(slot, 2048);
                }
                break;
            case 128: 
                actionState = 0;
                // redirection is true only for boss.x strictly above 78336, and Boss.nextUnit
                // below uses a strict less-than. At exactly 78336, redirection is false and
                // nextUnit becomes 7. At 70000 it is false with nextUnit 3; at 90000 it is true
                // with nextUnit 7.
                boolean redirection = boss.x > 78336;
                for (int i = 0; i < 8; i++) {
                    if (i == Boss.selectedUnit) {
                        // Boss.selectedUnit gets action 20 when its facing matches redirection and
                        // its state is neither 1 nor 65536, and action 21 whenever its facing
                        // differs. Every other unit not in state 1 or 65536 gets action 10, and
                        // all units end deselected.
                        if (units[i].facing == redirection && units[i].state != 1 && units[i].state != 65536) {
                            units[i].setAction(20);
                        } else if (units[i].facing != redirection) {
                            units[i].setAction(21);
                        }
                    } else if (!(units[i].state == 65536 || units[i].state == 1)) {
                        units[i].setAction(10);
                    }
                    if (!units[i].selected) continue;
                    units[i].selected = false;
                }
                Boss.nextUnit = boss.x < 78336 ? 3 : 7;
                // The boss flags are reset to 2048 only when hasFlag(33) is false.
                if (!boss.hasFlag(33)) {
                    boss.setFlag(0);
                    boss.setFlag(2048);
                }
                shotCount = 10;
                animState = 0;
                // animState is 25 once event 33554432 has set activeTimerSlot; while
                // activeTimerSlot is still -1 it stays 0.
                if (activeTimerSlot == 0 || activeTimerSlot == 1) {
                    animState = 25;
                }
                GameCanvas.resetRound();
                canSelect = false;
                cellData[0] = defaultSlots[0];
                cellData[9] = defaultSlots[1];
                break;
            case 256: 
                // Event 256 clears every boss flag, sets Boss.resultStep to -2 and focuses the
                // boss on the slot without an anchor.
                boss.clearFlags();
                boss.setFlag(0);
                boss.setFlag(8);
                Boss.resultStep = -2;
                boss.anchor = -1;
                boss.focus = slot;
                GameCanvas.resetRound();
                break;
            case 512: 
                units[slot].setAction(9);
                boss.setFlag(64);
                Boss.nextUnit = slot;
                break;
            case 2048: 
                // Swaps the two 16-bit halves of every unit's state. A nonzero low half moves up
                // (2 becomes 131072); a zero low half moves down (131072 becomes 2, and 0 stays
                // 0). Shifting an int left by 16 discards the old upper bits, so a state with both
                // halves set keeps only its former low half.
                for (int i = 0; i < 8; i++) {
                    if ((units[i].state & 0xFFFF) != 0) {
                        units[i].state = units[i].state << 16;
                        continue;
                    }
                    units[i].state = units[i].state >> 16;
                }
                // Swapping is followed by layout mode 1 and finishPhase, so every caller of 2048
                // also re-lays out the units.
                GameCanvas.queueAnimation(slot, 3);
                GameCanvas.finishPhase();
                break;
            case 4096: {
                // Event 4096 sends action 19 to every unit that is not in state 65536 or 1 and not
                // type -1.
                for (int i = 0; i < 8; i++) {
                    if (units[i].state == 65536 || units[i].state == 1 || units[i].type == -1) continue;
                    units[i].setAction(19);
                }
                GameCanvas.queueAnimation(slot, 2);
                // Every unit at 2 or 131072 is doubled to 4 or 262144. Then the unit nearest the
                // slot, if it is now at 4 or 262144, is halved back. With A at 2 and nearest unit
                // B at 4, A ends at 4 and B at 2.
                for (int i = 0; i < 8; i++) {
                    if (!(units[i].state == 2 || units[i].state == 131072)) continue;
                    units[i].state = units[i].state << 1;
                }
                int unit = units[slot].findNearest(true, true, true);
                if (units[unit].state == 4 || units[unit].state == 262144) {
                    units[unit].state = units[unit].state >> 1;
                }
                GameCanvas.resetRound();
                break;
            }
            case 8192: 
                // Event 8192 releases the slot, lays units out with queueAnimation event 3, and
                // sends action 0 to every unit except types 2 and -1.
                units[slot].selected = false;
                facingRight = units[slot].facing;
                GameCanvas.queueAnimation(slot, 3);
                for (int i = 0; i < 8; i++) {
                    if (units[i].type == 2 || units[i].type == -1) continue;
                    units[i].setAction(0);
                }
                if (units[slot].teamFlag) {
                    for (int i = 0; i < 8; i++) {
                        if (!units[i].teamFlag || units[i].state != 2) continue;
                        units[i].state = 4;
                    }
                    // Without fastMode the partner simply takes state 2. In fastMode, timers[0] is
                    // set to 100 and event 33554432 runs for the partner. If the partner has
                    // teamFlag set, that event takes the timers[0] >= 100 path: startRound(0) and
                    // inputLock 1.
                    if (!Unit.fastMode) {
                        units[units[slot].partner].state = 2;
                    } else {
                        GameCanvas.resetRound();
                        timers[0] = 100;
                        GameCanvas.handleEvent(units[slot].partner, 33554432);
                    }
                }
                // The partner's action 11 is applied after that nested event, overriding the
                // action 0 it set.
                units[units[slot].partner].setAction(11);
                boss.setFlag(0);
                // Unit.hasFlag(8388608) picks between targeting the partner in mode 3 and moving
                // the boss sideways by 51200 from its own x. An even slot frame adds 51200 and an
                // odd one subtracts it; targetHeight comes from the focused unit's frames[2], with
                // speed 200 and time 100.
                if (Unit.hasFlag(8388608)) {
                    boss.setFlag(18);
                    boss.setTarget(units[slot].partner, 3, units[slot].frames[2]);
                } else {
                    boss.setFlag(1032);
                    boss.anchor = -1;
                    boss.focus = slot;
                    boss.moveTo(boss.x + ((units[slot].frame & 1) == 0 ? 51200 : -51200), boss.y);
                    boss.targetHeight = units[boss.focus].frames[2];
                    boss.moveSpeed = 200;
                    boss.moveTime = 100;
                }
                break;
            case 32768: 
                boss.setFlag(0);
                boss.setFlag(8);
                boss.anchor = -1;
                boss.focus = slot;
                for (int i = 0; i < 8; i++) {
                    // Each selected unit is released with action 2. Its actionMode is 3 when its
                    // kind and the slot's kind are 1 and 3 in either order, otherwise 1.
                    if (!units[i].selected) continue;
                    units[i].selected = false;
                    if (units[i].kind == 1 && units[slot].kind == 3 || units[i].kind == 3 && units[slot].kind == 1) {
                        units[i].actionMode = 3;
                    } else {
                        units[i].actionMode = 1;
                    }
                    units[i].setAction(2);
                    // moveTo runs once per selected unit, so two selected units shift the boss by
                    // 25600 twice. The sign comes from the parity of the slot's frame, as in event
                    // 8192.
                    if (slot < 0 || slot > 7) continue;
                    boss.moveTo(boss.x + ((units[slot].frame & 1) == 0 ? 25600 : -25600), boss.y);
                }
                // pendingAction 10 also starts the hold: holdActive true, flashCount 0,
                // Boss.resultStep -3.
                if (pendingAction == 10) {
                    holdActive = true;
                    flashCount = 0;
                    Boss.resultStep = -3;
                }
                GameCanvas.resetRound();
                break;
            case 65536: 
                // Key 14 is queued when boss.x is below 78336, and key 15 otherwise, including at
                // exactly 78336.
                if (boss.x < 78336) {
                    GameCanvas.queuePendingKey(14);
                } else {
                    GameCanvas.queuePendingKey(15);
                }
                // The chained assignment sets both animState and the first bullet's animId to -1.
                bullets[0].animId = animState = -1;
                shotCount = 0;
                gameOver = true;
                frameDelayMillis = 140;
                // Let r be the low 16 bits of historyRead and h be historyHead, on a cycle of 130
                // positions. cursorMenu becomes h unless r is more than 30 steps ahead of h going
                // forward around the cycle; then it becomes r - 30 mod 130. For r 10, h 50 it is
                // 110; for r 10, h 120 it is 120; for r 100, h 20 it is 70; when h equals r it is
                // h.
                if (historyHead > (historyRead & 0xFFFF)) {
                    if (historyHead + 30 < 130 + (historyRead & 0xFFFF)) {
                        cursorMenu = (130 + (historyRead & 0xFFFF) - 30) % 130;
                    } else {
                        cursorMenu = historyHead;
                    }
                } else if (historyHead + 30 < (historyRead & 0xFFFF)) {
                    cursorMenu = (130 + (historyRead & 0xFFFF) - 30) % 130;
                } else {
                    cursorMenu = historyHead;
                }
                bullets[1].setSprite(0, bullets[1].frame);
                busy = false;
                break;
            case 131072: 
                // Event 131072 has no effect unless the boss is moving.
                if (!boss.isMoving()) break;
                boss.focus = -1;
                // Type 12 units get action 0, and those at 2 or 131072 are doubled.
                for (int i = 0; i < 8; i++) {
                    if (units[i].type != 12) continue;
                    units[i].setAction(0);
                    if (units[i].state != 2 && units[i].state != 131072) continue;
                    units[i].state <<= 1;
                }
                // With Unit flag 1024, the unit nearest the boss gets action 12. If its state is
                // not 2 or 131072, every unit at 2 or 131072 is doubled and that unit's state is
                // halved. So a nearest unit at 4 becomes 2, and one at 262144 becomes 131072.
                if (Unit.hasFlag(1024)) {
                    int unit = boss.findNearest(true, true, true);
                    units[unit].setAction(12);
                    if (units[unit].state != 2 && units[unit].state != 131072) {
                        for (int i = 0; i < 8; i++) {
                            if (!(units[i].state == 2 || units[i].state == 131072)) continue;
                            units[i].state <<= 1;
                        }
                        units[unit].state >>= 1;
                    }
                }
                // Unit flag 16777216 also gives action 12 to the unit found by findNearest with
                // its first argument false.
                if (!Unit.hasFlag(16777216)) break;
                units[boss.findNearest(false, true, true)].setAction(12);
                break;
            case 262144: 
                // Action 15 needs an active low half and an idle boss; stepCount is reset to 0
                // either way.
                if (!((units[slot].state & 0xFFFF) == 0) && !boss.isBusy()) {
                    units[slot].setAction(15);
                }
                boss.stepCount = 0;
                break;
            case 524288: 
                // Event 524288 applies action 16 and focuses the boss with stepCount 1, with no
                // state check.
                units[slot].setAction(16);
                boss.focus = slot;
                boss.anchor = slot;
                boss.stepCount = 1;
                break;
            case 1048576: 
                if (!((units[slot].state & 0xFFFF) == 0) && !boss.isBusy()) {
                    units[slot].setAction(17);
                    if (Unit.queuedAction == 1) {
                        // The partner's carried value is read before setAction(18) and written
                        // back after it, so the partner keeps it whatever setAction does to that
                        // field.
                        int restore = units[units[slot].partner].carried;
                        units[units[slot].partner].setAction(18);
                        units[units[slot].partner].carried = restore;
                    }
                    // Unit.hoverIndex is recorded here. Events 4194304 and 16777216 use whatever
                    // index this event last stored as their target.
                    Unit.hoverIndex = slot;
                }
                boss.setFlag(128);
                break;
            case 2097152: 
                // Selects and focuses the slot only when it is active in its low half and the boss
                // is idle.
                if (!((units[slot].state & 0xFFFF) == 0) && !boss.isBusy()) {
                    boss.setFlag(0);
                    boss.setFlag(1);
                    boss.setFlag(128);
                    boss.focus = slot;
                    boss.anchor = slot;
                    units[slot].selected = true;
                }
                break;
            case 4194304: {
                if (!units[slot].selected || (units[slot].state & 0xFFFF) == 0) break;
                units[slot].selected = false;
                boss.setFlag(0);
                boss.setFlag(2);
                boss.setFlag(128);
                Unit.queuedAction = 0;
                // && binds tighter than ||, so this reads as type 16, or type 18 at level 1 or
                // above. Those aim with mode 4 at the boss's targetHeight; the rest aim with mode
                // 0 at the slot's frames[2].
                if (units[slot].type == 16 || units[slot].type == 18 && units[slot].level >= 1) {
                    boss.setTarget(Unit.hoverIndex, 4, boss.targetHeight);
                } else {
                    boss.setTarget(Unit.hoverIndex, 0, units[slot].frames[2]);
                }
                // Same save-and-restore of carried around setAction as in event 1048576.
                int restore = units[Unit.hoverIndex].carried;
                units[Unit.hoverIndex].setAction(11);
                units[Unit.hoverIndex].carried = restore;
                break;
            }
            case 8388608: 
                busy = false;
                break;
            case 16777216: {
                // Unlike event 4194304, this event checks no selection or state and always aims in
                // mode 0 at boss.targetHeight.
                boss.setFlag(0);
                boss.setFlag(2);
                boss.setFlag(128);
                Unit.queuedAction = 0;
                boss.setTarget(Unit.hoverIndex, 0, boss.targetHeight);
                int restore = units[Unit.hoverIndex].carried;
                units[Unit.hoverIndex].setAction(11);
                units[Unit.hoverIndex].carried = restore;
                break;
            }
            case 33554432: 
                GameCanvas.queuePendingKey(7);
                // activeTimerSlot is 0 for a slot with teamFlag set and 1 otherwise.
                activeTimerSlot = units[slot].teamFlag ? 0 : 1;
                frameDelayMillis = 140;
                // On side 0, startRound and inputLock both follow timers[0]: 100 or more gives
                // round 0 and lock 1, 50 to 99 gives round 1 and lock 2, and below 50 neither is
                // called or changed. For example, 75 gives round 1 and lock 2. Side 1 always
                // starts round 2 and takes only the lock from timers[1], by the same thresholds.
                if (activeTimerSlot == 0) {
                    if (timers[0] >= 100) {
                        GameCanvas.startRound(0);
                        inputLock = 1;
                    } else if (timers[0] >= 50) {
                        GameCanvas.startRound(1);
                        inputLock = 2;
                    }
                } else {
                    GameCanvas.startRound(2);
                    if (timers[1] >= 100) {
                        inputLock = 1;
                    } else if (timers[1] >= 50) {
                        inputLock = 2;
                    }
                }
                panelVisible = true;
                // Flagged-team slots drop to state 4. Unit.counter restarts at 0, and event
                // 134217728 acts only when it equals 65536.
                if (units[slot].teamFlag) {
                    units[slot].state = 4;
                }
                units[slot].setAction(0);
                Unit.counter = 0;
                break;
            case 67108864: 
                // Key 12 is queued when clearCount equals resultCode, key 13 otherwise.
                if (clearCount == resultCode) {
                    GameCanvas.queuePendingKey(12);
                } else {
                    GameCanvas.queuePendingKey(13);
                }
                actionState = 0;
                Boss.selectedUnit = -1;
                if (!boss.hasFlag(33)) {
                    boss.setFlag(0);
                    boss.setFlag(2048);
                }
                for (int i = 0; i < 8; i++) {
                    // Flagged-team units get action 20 only when clearCount equals resultCode.
                    // Other units get 20 when clearCount equals nextStep, or, on difficulty 4,
                    // also when it equals resultTie. All others get 21. With difficulty 4,
                    // clearCount 2 and the initial values, the unflagged side gets 20 and the
                    // flagged side 21.
                    if (units[i].teamFlag ? clearCount != resultCode : (clearCount != nextStep && (difficulty != 4 || clearCount != resultTie))) {
                        units[i].setAction(21);
                        continue;
                    }
                    units[i].setAction(20);
                }
                bullets[1].setSprite(0, bullets[1].frame);
                GameCanvas.resetRound();
                // effectQueue is replaced by a new 45-entry array of zeros.
                effectQueue = new int[45];
                break;
            case 134217728: 
                // Runs only when a saved unit exists and Unit.counter is exactly 65536.
                if (Unit.savedUnit == -1 || Unit.counter != 65536) break;
                boolean savedFacing = units[Unit.savedUnit].facing;
                // The loop's upper bound is exclusive, so the search covers indices 0 to 2 for a
                // right-facing saved unit and 4 to 6 otherwise.
                int minIndex = savedFacing ? 0 : 4;
                int maxIndex = savedFacing ? 3 : 7;
                int save = Unit.savedUnit;
                // savedUnit is cleared first, so it stays -1 unless the loop finds a qualifying
                // unit. That unit must differ from the saved one, have animId 23, and make differs
                // return true on the x comparison; the first such index wins.
                Unit.savedUnit = -1;
                for (int i = minIndex; i < maxIndex; i++) {
                    if (i == save || !GameCanvas.differs(savedFacing, units[i].x > units[save].x) || units[i].animId != 23) continue;
                    Unit.savedUnit = i;
                    break;
                }
                // A match moves the boss hint to that unit's position, and no match stops the
                // boss. stepCount becomes -1 in both cases.
                if (Unit.savedUnit != -1) {
                    boss.hintX = units[Unit.savedUnit].x;
                    boss.hintY = units[Unit.savedUnit].y;
                } else {
                    boss.stop();
                }
                boss.stepCount = -1;
                break;
            case 268435456: 
                // When Unit.pendingUnit is set, it gets actionMode 6 and action 2; a value of -1
                // leaves everything unchanged.
                if (Unit.pendingUnit != -1) {
                    units[Unit.pendingUnit].actionMode = 6;
                    units[Unit.pendingUnit].setAction(2);
                    break;
                }
                break;
        }
    }

    /**
     * Maps a layout event to a layoutUnits mode plus an arrangeForMode code. Event 0 gives mode 1
     * with code 100, 2 gives mode 4 with 99, 3 gives mode 1 with 101, and 1 gives mode 3 alone,
     * skipped while direction is -1. Events 0 and 3 reset direction to -1 afterwards, so a later
     * event 1 does nothing until chooseDirection sets it again. Other event values do nothing.
     */
    private static void queueAnimation(int slot, int event) {
        switch (event) {
            case 0: {
                GameCanvas.layoutUnits(slot, 1);
                GameCanvas.arrangeForMode(100);
                direction = -1;
                break;
            }
            case 1: {
                if (direction == -1) break;
                GameCanvas.layoutUnits(slot, 3);
                break;
            }
            case 2: {
                GameCanvas.layoutUnits(slot, 4);
                GameCanvas.arrangeForMode(99);
                break;
            }
            case 3: {
                GameCanvas.layoutUnits(slot, 1);
                GameCanvas.arrangeForMode(101);
                direction = -1;
                break;
            }
        }
    }

    /**
     * Picks the shared direction for the attacker from its own position, then lays units out
     * through queueAnimation event 1. target is compared with the attacker's x and secondary with
     * its y. Passing -1 for both selects the idle path, which ignores them and sets the attacker's
     * forceCursor.
     */
    public static void chooseDirection(int attacker, int target, int secondary) {
        Unit unit = units[attacker];
        int ax = unit.x;
        int ay = unit.y;
        boolean idle = false;
        if (target == -1 && secondary == -1) {
            idle = true;
        }
        direction = -1;
        // mirror flips the sign of x so one set of comparisons serves both facings. Facing right
        // uses borders 64000 and 113408 with rowBase 0; facing left uses 91136 and 36864 with
        // rowBase 6. With mirror -1, the test -ax < -91136 means ax > 91136.
        int mirror = unit.facing ? 1 : -1;
        int frontBorder = unit.facing ? 113408 : 36864;
        int backBorder = unit.facing ? 64000 : 91136;
        int rowBase = unit.facing ? 0 : 6;
        // The y threshold 46336 picks one of two rows of directions, and x against the two borders
        // picks the column. Facing right at x 70000, y 50000 while idle: 70000 is not below 64000
        // but is below 113408, giving 8. Facing left at the same point gives 8 - 6 = 2. When not
        // idle and secondary is on the same side of 46336 as y, neither block runs and direction
        // stays -1.
        if (ay >= 46336 && (idle || secondary < 46336)) {
            if (mirror * ax < mirror * backBorder) {
                direction = 2 + rowBase;
            } else if (mirror * ax < mirror * frontBorder) {
                direction = 8 - rowBase;
            } else {
                direction = 7 - rowBase;
            }
        } else if (ay < 46336 && (idle || secondary >= 46336)) {
            if (mirror * ax < mirror * backBorder) {
                direction = 3 + rowBase;
            } else if (mirror * ax < mirror * frontBorder) {
                direction = 9 - rowBase;
            } else {
                direction = 6 - rowBase;
            }
        }
        // When not idle, a target across a border overrides the row result. The back border is
        // checked first, then the front border, which wins when both apply. Facing right at x
        // 50000, y 40000 with target 120000: the back crossing gives 3, then the front crossing
        // gives 9.
        if (!idle) {
            if (mirror * ax < mirror * backBorder && mirror * target >= mirror * backBorder) {
                direction = ay >= 46336 ? 2 + rowBase : 3 + rowBase;
            } else if (mirror * ax >= mirror * backBorder && mirror * target < mirror * backBorder) {
                direction = ay >= 46336 ? 8 - rowBase : 9 - rowBase;
            }
            if (mirror * ax < mirror * frontBorder && mirror * target >= mirror * frontBorder) {
                direction = ay >= 46336 ? 8 - rowBase : 9 - rowBase;
            } else if (mirror * ax >= mirror * frontBorder && mirror * target < mirror * frontBorder) {
                direction = ay >= 46336 ? 7 - rowBase : 6 - rowBase;
            }
        }
        // A direction still at -1 here makes this layout call do nothing.
        GameCanvas.queueAnimation(attacker, 1);
        if (idle) {
            units[attacker].forceCursor = true;
        }
    }

    /**
     * Sets each unit's frameTarget by the mode in previous, and calls moveUnit for every unit
     * active in its low 16 bits and not in state 1. All other units get frameTarget -1. count
     * tracks how many ordinary active units have been placed, so the frames depend on array order.
     */
    private static void layoutUnits(int source, int previous) {
        int nearest;
        int count = 0;
        // Mode 1: for right-facing units, the first active one gets 9, the second 3 and the rest
        // 2. Left-facing units get 3, 9 and 8 from rowBase 6.
        if (previous == 1) {
            int i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    int rowBase = units[i].facing ? 0 : 6;
                    if (count == 0) {
                        units[i].frameTarget = 9 - rowBase;
                    } else if (count == 1) {
                        units[i].frameTarget = 3 + rowBase;
                    } else {
                        units[i].frameTarget = 2 + rowBase;
                    }
                    ++count;
                    GameCanvas.moveUnit(i, -20, 20, -10, 10);
                } else {
                    units[i].frameTarget = -1;
                }
                ++i;
            }
        } else if (previous == 4) {
            int i;
            int nearest2 = -1;
            int bestD = Integer.MAX_VALUE;
            i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    // The goal unit is units[3] when the unit's slot field is below 3, and
                    // units[7] otherwise. The active unit with the smallest x distance to its goal
                    // wins; on ties the lowest index wins, because the test is strict.
                    int goalUnit = units[i].slot < 3 ? 3 : 7;
                    int d = units[i].x - units[goalUnit].x;
                    if (d < 0) {
                        d = -d;
                    }
                    if (d < bestD) {
                        bestD = d;
                        nearest2 = i;
                    }
                }
                ++i;
            }
            i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    // rowBase is reversed here compared with modes 1 and 3: right-facing gives 6.
                    // For right-facing units, the closest one takes 0, and the others take 4, then
                    // 8, then 0 in array order.
                    int rowBase = units[i].facing ? 6 : 0;
                    if (i == nearest2) {
                        units[i].frameTarget = 6 - rowBase;
                    } else {
                        if (count == 0) {
                            units[i].frameTarget = 10 - rowBase;
                        } else if (count == 1) {
                            units[i].frameTarget = 2 + rowBase;
                        } else {
                            units[i].frameTarget = 6 - rowBase;
                        }
                        ++count;
                    }
                    GameCanvas.moveUnit(i, -20, 20, -10, 10);
                } else {
                    units[i].frameTarget = -1;
                }
                ++i;
            }
        } else if (previous == 3) {
            // anchorIndex and baseCol depend on where direction falls for the source's facing.
            // 2+rowBase gives 10-rowBase and 3+rowBase; 3+rowBase gives 10-rowBase and 2+rowBase.
            // 6-rowBase and 7-rowBase map to each other with 10-rowBase, and 8-rowBase and
            // 9-rowBase map to each other with 12. Right-facing with direction 8 gives anchorIndex
            // 9 and baseCol 12; an unmatched direction leaves both at -1.
            int anchorIndex = -1;
            int baseCol = -1;
            int rowBase = units[source].facing ? 0 : 6;
            if (direction == 2 + rowBase) {
                anchorIndex = 10 - rowBase;
                baseCol = 3 + rowBase;
            } else if (direction == 3 + rowBase) {
                anchorIndex = 10 - rowBase;
                baseCol = 2 + rowBase;
            } else if (direction == 6 - rowBase || direction == 7 - rowBase) {
                anchorIndex = direction == 6 - rowBase ? direction + 1 : direction - 1;
                baseCol = 10 - rowBase;
            } else if (direction == 8 - rowBase || direction == 9 - rowBase) {
                anchorIndex = direction == 8 - rowBase ? direction + 1 : direction - 1;
                baseCol = 12;
            }
            nearest = -1;
            // The search keeps the largest signed distance ahead of the source, measured along
            // each unit's own facing (x minus the source's x for a right-facing unit). Starting
            // from -Integer.MAX_VALUE lets any other active unit win unless its distance is
            // Integer.MIN_VALUE.
            int bestD = -Integer.MAX_VALUE;
            int i = 0;
            while (i < 8) {
                int d;
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1 && i != source && bestD < (d = units[i].facing ? units[i].x - units[source].x : units[source].x - units[i].x)) {
                    bestD = d;
                    nearest = i;
                }
                ++i;
            }
            // The source takes direction itself, and the unit found above takes anchorIndex. The
            // first other active unit takes baseCol and any further ones anchorIndex. moveUnit
            // gets all-zero offsets in this mode.
            i = 0;
            while (i < 8) {
                if ((units[i].state & 0xFFFF) != 0 && units[i].state != 1) {
                    if (i == source) {
                        units[i].frameTarget = direction;
                    } else if (i == nearest) {
                        units[i].frameTarget = anchorIndex;
                    } else {
                        if (count == 0) {
                            units[i].frameTarget = baseCol;
                            count = 1;
                        } else {
                            units[i].frameTarget = anchorIndex;
                        }
                    }
                    GameCanvas.moveUnit(i, 0, 0, 0, 0);
                } else {
                    units[i].frameTarget = -1;
                }
                ++i;
            }
        }
    }

}
