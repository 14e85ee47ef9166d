package STFO;

import javax.microedition.lcdui.Canvas;

public class GameCanvas2 extends Canvas implements Runnable {
    public static boolean running = false;
    public static long frameCounter;
    public static int currentKeys;
    public static int aiDirection;
    public static int frameDelay = 80;
    public static int phase = 0;
    public static int pendingCommand;
    static Unit[] enemies;
    static Actor[] actors;
    public static boolean inputLocked = false;
    public static int cameraPos = 0;
    public static boolean busy;
    public static int frameCount;
    public static int goalEffectFrame = 0;

    public static int activeView = cameraPos;

    static Player2 player;
    public static int bestScore = 0;
    static boolean gameOver;
    static int animTick;
    static boolean started;

    static boolean ended = false;

    static short[] cellFlags;
    static short[][] grid = new short[8][4];
    public static int animFrame;
    public static int enemyCount;
    public static int[] health;

    public static short[] defaultValues;
    static int[] flags2;

    public static boolean gameOver2;
    public static int livesA = 0;
    public static int bestScore2 = 0;
    public static int resultRight = 1;
    public static int livesMax = 2;

    public static int cameraFollowTimer;
    static int vibrateTimer;
    public static int nextState = -1;
    static int difficulty;
    public static int idleTimer;
    static int idleCounter;

    public static boolean crashed = false;

    public static boolean panelVisible;

    // Dispatches a game event, given as a single bit, for the unit at index z.
    public static void handleEvent(int z, int event) {
        int p;

        // Each case is a single bit, so a value with two or more bits set matches no case and does
        // nothing. Every loop here walks exactly eight units, so enemies must hold at least eight
        // entries and z must index one of them.
        switch (event) {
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

            case 0x1:
                int i3;
                for (i3 = 0; i3 < 8; ++i3) {
                    if (enemies[i3].engaged) {
                        // Only engaged units on the other home side get a job. jobKind comes from
                        // their current mode: 1 gives -1, 4 gives 4 and anything else gives 0.
                        // Every engaged unit is disengaged before z is engaged below.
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
                Player2.weaponType=z;
                enemies[z].engaged = true;
                panelVisible = enemies[z].isRight;


                // A zero low half means the unit's state lives in the high half. The nested 0x800
                // event swaps all halves and switches the camera before this event goes on.
                if ((enemies[z].state & 0xffff) == 0) {
                    handleEvent(z, 2048);
                }

                if (enemies[z].isHome) {
                    for (i3 = 0; i3 < 8; ++i3) {
                        if (enemies[i3].isHome && enemies[i3].state == 2) {
                            enemies[i3].setState(4);
                        }
                    }
                    // In two-player play z keeps its state, but its same-side units holding 2 have
                    // still been moved to 4.
                    if (!Unit.twoPlayer)  { enemies[z].setState(2);}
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
                        player.aimAt(-1, 0, enemies[z].pathNodes[2]);
                        Unit.flagReady = false;
                        if (enemies[z].direction2 == 3 && enemies[z].isRight
                                || enemies[z].direction2 == 1 && !enemies[z].isRight) {
                            Unit.flagReady = true;
                        }
                    } else {
                        if (((Actor) enemies[z]).animId == 36 || ((Actor) enemies[z]).animId == 100) {
                            player.aimAt(enemies[z].targetIndex, 4, enemies[z].pathNodes[2]);
                        } else if (enemies[z].mode == 16) {
                            player.aimAt(enemies[z].targetIndex, 4, player.height);
                        } else {
                            player.aimAt(enemies[z].targetIndex, 0, enemies[z].pathNodes[2]);
                        }
                    }
                }
                break;


            case 0x8:
                if (enemies[z].engaged && (enemies[z].state & 0xffff) != 0) {
                    enemies[z].engaged = false;
                    player.addFlags(0);
                    player.addFlags(0x08);
                    player.placeAtStart();
                }
                break;
            case 0x10:
                if ((enemies[z].state & 0xffff) != 0 && enemies[z].mode != 19) {
                    enemies[z].setState(4);
                    enemies[z].setMode(7);
                    // In two-player play the target always ends at 4, whichever side z is on.
                    enemies[enemies[z].targetIndex].setState(enemies[z].isHome ? 2 : 4);
                    if (Unit.twoPlayer) {
                        enemies[enemies[z].targetIndex].setState(4);
                    }
                }
                break;
            case 0x20:



                clearMusicQueue();


                cameraFollowTimer = -1;
                pendingCommand = -1;
                enemyCount = -1;
                resetFromMenu();
                enemies[Player2.currentTarget].engaged = true;
                enemies[Player2.currentTarget].setMode(10);
                enemies[Player2.currentTarget]
                        .playAnimation(146, ((Actor) enemies[Player2.currentTarget]).direction);
                player.addFlags(0);
                player.addFlags(0x01);
                player.lockedTarget = player.targetIndex = Player2.currentTarget;
                if (enemies[Player2.currentTarget].state == 65536) {
                    handleEvent(z, 2048);
                }

                handleEvent(Player2.currentTarget, 4096);
                inputLocked = true;
                activeView = 0;
                cameraPos = 0;
                gameOver2 = true;


                break;
            case 0x40:
                // While flag E is set the event is ignored. If the currently targeted unit is on
                // the same home side as z, flag 0x100 is cleared and control is not switched.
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
                // grid has eight rows, so z must be 0 to 7 here.
                ++grid[z][0];
                if (Unit.twoPlayer) {
                    Unit.selectIndex = 0;
                    Unit.anchorX = enemies[z].posX;
                    Unit.anchorY = enemies[z].posY;
                    Unit.anchorUnit = z;
                    Unit.anchorSide = enemies[z].isRight ? 0 : 1;
                }

                player.addFlags(0);
                player.addFlags(0x01);
                player.lockedTarget = player.targetIndex = z;
                panelVisible = enemies[z].isRight;
                if (enemies[z].state == 65536) {
                    handleEvent(z, 2048);
                }
                break;
            case 0x80:
                cameraFollowTimer = 0;
                // At exactly posX 115200, isRight is false and currentTarget below becomes 7,
                // which is consistent with the left side.
                boolean isRight = player.posX > 115200;



                for (int i = 0; i < 8; i++) {
                    if (i == Player2.weaponType) {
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

                Player2.currentTarget = player.posX < 115200 ? 3 : 7;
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
            case 0x100:

                player.recoil();
                player.addFlags(0);
                player.addFlags(0x0008);

                Player2.turnDelay = -2;

                player.lockedTarget=-1;
                player.targetIndex = z;
                resetFromMenu();
                break;
            case 0x200:
                enemies[z].setMode(9);
                player.addFlags(0x0040);
                Player2.currentTarget = z;
                break;


            // Swaps each unit's state between its low and high 16-bit halves. A state with a
            // nonzero low half moves up, for example 2 becomes 131072. Otherwise it moves down,
            // for example 131072 becomes 2. Running this twice restores every state.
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
                // Pushes every unit holding 2 or 131072 to the next bit (4 or 262144). The nearest
                // unit found below is then pulled back by one bit, so only that unit ends up with
                // the 2 or 131072 state.
                for (i1 = 0; i1 < 8; ++i1) {
                    if (enemies[i1].state == 2 || enemies[i1].state == 131072) {
                        enemies[i1].setState(enemies[i1].state << 1);
                    }
                }

                i1 = enemies[z].findNearestUnit(true, true, true);
                if (enemies[i1].state == 4 || enemies[i1].state == 262144) {
                    enemies[i1].setState(enemies[i1].state >> 1);
                }

                resetFromMenu();
                break;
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

                    if (!Unit.twoPlayer) {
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
                    player.aimAt(enemies[z].targetIndex, 0x0003, enemies[z].pathNodes[2]);
                } else {
                    player.addFlags(0x0408);
                    player.lockedTarget = -1;
                    player.targetIndex = z;
                    // Offsets the player 51200 in the direction z faces: positive when z's
                    // direction is even, negative when it is odd.
                    player.moveTo(player.posX
                            + ((((Actor) enemies[z]).direction & 1) == 0 ? 51200 : -51200), player.posY);
                    player.height = enemies[player.targetIndex].pathNodes[2];
                    player.verticalAccel = 200;
                    player.friction = 30;
                }
                break;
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
                        // Each engaged unit nudges the player another 25600, so two engaged units
                        // move it 51200.
                        if (z >= 0 && z <= 7) {
                            player.moveTo(player.posX
                                    + ((((Actor) enemies[z]).direction & 1) == 0 ? 25600 : -25600), player.posY);
                        }
                    }
                }

                if (idleCounter == 10) {
                    gameOver = true;
                    animTick = 0;
                    Player2.turnDelay = -3;
                }

                resetFromMenu();
                break;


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
                // Only the low 16 bits of bestScore count. animFrame follows cameraPos unless
                // cameraPos leads that value by less than 100 or trails it by more than 30. In
                // those cases animFrame is 30 behind it, wrapped into 0 to 129. For example,
                // bestScore 10 and cameraPos 50 give (130 + 10 - 30) % 130 = 110.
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

                actors[1].playAnimation(0, actors[1].direction);



                inputLocked = false;
                break;
            case 0x20000:
                if (player.isFlagC()) {


                    player.targetIndex=-1;
                    for (i3 = 0; i3 < 8; i3++) {
                        if (enemies[i3].mode == 12) {

                            enemies[i3].setMode(0);
                            if (enemies[i3].state == 2 || enemies[i3].state == 0x20000) {
                                // The field is shifted directly here rather than through setState,
                                // unlike the similar step in event 0x1000.
                                enemies[i3].state <<= 1;
                            }
                        }

                    }


                    if (Unit.hasFlag(0x00000400)) {



                             i1 = player.findNearestUnit(true, true, true);
                            enemies[i1].setMode(12);


                            // If the nearest unit does not already have the 2 or 0x20000 state,
                            // every unit that has it is pushed up one bit first. The nearest
                            // unit's state is then halved, so it takes over the role if it held 4
                            // or 0x40000.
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
                        i1 = player.findNearestUnit(false, true, true);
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
                    // The target's timer is read before setMode and written back after it, so it
                    // keeps the value it had before the mode change, whatever setMode does to it.
                    // Events 0x400000 and 0x1000000 do the same.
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
                        player.aimAt(Unit.lastUnit, 0, enemies[z].pathNodes[2]);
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
                if (Unit.recallUnit != -1) {
                    enemies[Unit.recallUnit].jobKind = 6;
                    enemies[Unit.recallUnit].setMode(2);
                }
                break;
            case 0x8000000:
                if (Unit.pendingUnit != -1) {
                    if (Unit.pendingState == 65536) {
                        boolean run = enemies[Unit.pendingUnit].isRight;
                        i1 = run ? 0 : 4;
                        int unit = run ? 3 : 7;
                        int state = Unit.pendingUnit;
                        // pendingUnit is cleared before the search, so it stays -1 when no unit
                        // matches and the player is sent back to its start.
                        Unit.pendingUnit = -1;

                        // The upper bound is exclusive, so only units 0 to 2 or 4 to 6 are
                        // scanned. The first match is taken.
                        for (int u1 = i1; u1 < unit; ++u1) {
                            if ((u1 == state || !xorBool(run, enemies[u1].posX > enemies[state].posX)|| ((Actor)enemies[u1]).animId !=23 )) {
                                continue;
                            }

                            Unit.pendingUnit = u1;
                            break;
                        }


                        if (Unit.pendingUnit != -1) {
                            player.targetX = enemies[Unit.pendingUnit].posX;
                            player.targetY = enemies[Unit.pendingUnit].posY;
                        } else {
                            player.placeAtStart();
                        }

                        player.sideChoice = -1;
                    }
                }
                    break;
            case 0x2000000:
                queueTrack(7);
                nextState = enemies[z].isHome ? 0 : 1;
                frameDelay = 140;
                // On the home side, startRound runs only when health[0] is at least 50. Below
                // that, neither the round nor idleTimer is changed. The other side always calls
                // startRound(2) and sets idleTimer only from health[1].
                if (nextState == 0) {
                    if (health[0] >= 100) {
                        startRound(0);
                        idleTimer = 1;
                    } else if (health[0] >= 50) {
                        startRound(1);
                        idleTimer = 2;
                    }
                } else {
                    startRound(2);
                    if (health[1] >= 100) {
                        idleTimer = 1;
                    } else if (health[1] >= 50) {
                        idleTimer = 2;
                    }
                }

                crashed = true;
                if (enemies[z].isHome) {
                    enemies[z].setState(4);
                }

                enemies[z].setMode(0);
                Unit.pendingState = 0;
                break;


            case 0x4000000:
                // 12 is queued when livesA equals bestScore2, otherwise 13. Home units follow the
                // same test to pick mode 20 or 21.
                queueTrack(livesA == bestScore2 ? 12 : 13);
                cameraFollowTimer = 0;
                Player2.weaponType = -1;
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
                actors[1].playAnimation(0, actors[1].direction);


                resetFromMenu();
                // Replaces flags2 with 45 zeroed entries.
                flags2 = new int[45];
                break;
        }

    }
    public static  void  setCameraMode(int i,int s){

        switch (s) {
            case 0:
                assignTargets(i,1);
                assignPlayerTargets(i,100);
                aiDirection = -1;
                break;

            case 1:
                // Mode 1 depends on aiDirection from computeTrackSlot. When that is -1, no targets
                // are assigned.
                if (aiDirection != -1) {
                    assignTargets(i,3);
                }

                break;

            case 2:
                assignTargets(i,4);
                assignPlayerTargets(i,99);

                break;
            case 3:
                // Matches case 0 except for the player code passed: 101 instead of 100.
                assignTargets(i, 1);
                assignPlayerTargets(i, 101);
                aiDirection = -1;
                break;

        }


    }
    // Picks the track slot (aiDirection) from the unit's position and, if given, its destination o/d.
    public static void computeTrackSlot(int e, int o, int d){
        Unit e1=enemies[e];

        int x=e1.posX;
        int y=e1.posY;
        boolean flag=false;

        if(o == -1 && d == -1) {
            flag = true;
        }
        aiDirection = -1;


        int ifhome;
        // ifhome is +1 or -1 and mirrors every comparison, so a single "less than" means "short of
        // the line" on either side. lx and ly are the two x lines for that side. fa2 mirrors the
        // slot numbers, so right-side slots 2, 3, 6 to 9 become 8, 9, 0 to 3 on the left.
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

        // y 64000 splits the field into two bands. For a right-side unit at x 100000, y 70000:
        // 100000 is not below ly 99840 but is below lx 166400, so the slot is 8. A left-side unit
        // at the same point gets 8 - 6 = 2.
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

        // A destination across an x line overrides the band result. The lx check runs after the ly
        // check, so when o crosses both lines, the lx result is the one kept.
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

        // Runs even when aiDirection is -1, in which case setCameraMode assigns nothing.
        setCameraMode(e,1);
        if(flag) {
            enemies[e].pendingOrder = true;
        }
    }


}
