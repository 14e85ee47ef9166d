/*
 * Holds the state of a match between two four-unit teams in static fields and sets it up from
 * packed resource data. Team records are read through openResource and readResourceEntry, decoded
 * by loadUnitPositions and then partly overwritten from saveData by applyUnitStats. The panel and
 * shirt-number images of each team are recoloured into two pixel rows of sprites[1], rows 0 and 1
 * for the first team and 2 and 3 for the second. arrangeForMode picks marks or formation slots and
 * moveUnit turns them into randomised targets, while updateClock and checkPeriodEnd run the match
 * clock and decide the result. Positions are fixed point with 8 fractional bits, so a pixel value
 * is shifted left by 8.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Eight units: indices 0 to 3 are the first team and 4 to 7 the second, as loadUnitPositions
     * fills them; arrangeForMode pairs slot i with slot i plus or minus 4.
     */
    static Unit[] units;
    
    /**
     * Built only when screenState is 4, from resource entry 57, with entity ids 8 to 11 following
     * the unit ids 0 to 7.
     */
    static RandomUtil []buttons;
    
    /**
     * Pixel spawn positions indexed by unit index; loadUnitPositions shifts them left by 8, so
     * unit 0 starts at (300, 164), stored as (76800, 41984).
     */
    public static final int[][] spawnPoints = {
        {
            0x12c, 0xa4 }, {
            0x104, 0xc7 }, {
            230, 0x81 }, {
            32, 0xa3 }, {
            0x172, 0xb3 }, {
            0x190, 0x86 }, {
            0x190, 0x103 }, {
            0x220, 0xb3 }
    };
    
    /**
     * The loaders here test for 4 and 5: 4 reads appearance values and builds buttons and shirt
     * images, 5 allows the saved replacement second team.
     */
    public static int screenState = 0;
    
    public static int cursorMenu;
    
    // Time counters
    public static long startTime;
    public static long frameTime;
    
    public static int scrollX;
    
    public static Sprite[] sprites;
    
    public static Display display = null;
    
    public static boolean paused;
    
    public static boolean debugFlag = false;
    
    public static int animState;
    
    // Resource slot of the second team
    static int selectedItem;
    
    public static boolean gameOver;
    
    // Resource slot of the first team
    static int currentCard;
    
    /**
     * Together with saveData[20] this chooses the replacement second team in loadAssets2 and the
     * single-unit override in applyUnitStats.
     */
    static boolean actionPending;
    
    /**
     * resetGame sets 218 and 30, then loadLevel2 overwrites both from the level record.
     */
    static int cameraX;
    static int cameraY;
    
    public static int maxRows = 4;
    
    static final int[] frameOffsets = {
        4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707,
        37792
    };
    
    static final int[] frameStarts = {
        0x11, 0x2d, 0x49, 0x66, 0x84, 0x9f, 0xba, 0xd5,
        0xe8
    };
    
    public static int rowImageExtra = 10;
    public static int altImageBase = 7;
    static byte compressedBuffer[] = null;
    static int lastHighlight = 0;
    
    /**
     * Values up to 3 run a timed match counted down in gameStartTime; larger values play until a
     * team reaches maxHits goals.
     */
    public static int difficulty2;
    
    // Goals needed to win when the match is not timed
    public static int maxHits = 5;
    /**
     * Result codes stored in clearCount: resultCode when the first team wins, nextStep when the
     * second wins, resultTie on a draw.
     */
    public static int resultCode = 0;
    public static int nextStep = 1;
    public static int resultTie = 2;
    
    /**
     * Time of the last clock update; updateClock subtracts startTime minus this from the remaining
     * time, so only time since the last update is counted.
     */
    public static long gameEndTime;
    
    // Remaining match time in milliseconds
    public static long gameStartTime;
    
    /**
     * Seven bytes per team, 0 to 6 for the first and 7 to 13 for the second: byte 1 and byte 4
     * choose the top and bottom panel variant, bytes 2, 3 and 5 are palette rows, and bits 1 and 2
     * of byte 6 select which of the two team rows get the extra part.
     */
    static byte HEADER[] = new byte[14];
    
    public static int shotCount;
    
    /**
     * Created by initBoss; loadLevel2 calls boss.setState when its level record names an owner, so
     * initBoss must run first.
     */
    static Boss boss;
    
    static short[] cellData;
    
    public static short rinkX = 19;
    
    /**
     * With 185 the row count below is (185 + 15) / 16 = 12; the initializer runs once, so
     * loadLevel2 recomputes it after changing mapHeight.
     */
    public static short mapHeight = 185;
    // Count of 16-pixel rows covering mapHeight
    static short mapRowCount =
            (short) ((mapHeight + 16 - 1) / 16);
            
    /**
     * resetScreen allocates 18 slots only when the array is null, so existing images survive a
     * reset.
     */
    public static Image[] spriteImages;
    public static Image backgroundImage2;
    public static Image bannerImage;
    public static Graphics bufferGraphics;
    public static  DirectGraphics directGraphics;
    
    static boolean shaking = false;
    
    public static int coinCount = 0;
    static byte[] saveData;
    
    public static int bossPhase;
    public static int healthTarget = 0;
    public static int lastCursor = 0;
    public static int creditsCount = 0;
    public static int backtrackCount = 0;
    
    /**
     * Eight rows of four; resetGame replaces it with a fresh array of the same shape.
     */
    static short[][] actionTable = new short[8][4];
    
    /**
     * -1 means nothing is focused; any value of 0 or more freezes the clock in updateClock.
     */
    static int focusIndex;
    
    public static boolean busy = false;
    /**
     * Reset together by resetGame; historyWrite copies historyHead only at initialisation, so both
     * are reassigned there.
     */
    public static int historyHead = 0;
    public static int historyWrite = historyHead;
    public static int historyRead = 0;
    
    static String[] strings;
    
    public static boolean compactMode;
    
    public static int targetIndex;
    
    public static int[] counters;
    
    public static int bestCombo;
    
    static boolean eventHandled;
    static boolean eventPending;
    
    /**
     * resetGame sets all four cell arrays to null.
     */
    static short[] cellTypes;
    static boolean[] cellVisited;
    static short[] cellWeights;
    static boolean[] cellBlocked;
    
    static boolean hasPendingAnim;
    
    /**
     * Mode 0x64 gives marks, 0x65 gives marks around the ball holder and 0x63 gives formation
     * slots; any other mode changes nothing. The unit test used in every case passes only when
     * roleFlags has bits in its upper half and is not 0x10000, which as loadUnitPositions sets
     * them means second-team field players (262144); first-team units and the 0x10000 goalkeeper
     * are skipped or cleared to -1.
     */
    private static void arrangeForMode(int mode) {
        int pIndex = -1;
        
        switch (mode) {
            case 0x64:
                // Each field player is sent to the player in the mirrored slot
                for (int i = 0; i < 8; i++) {
                    if ((units[i].roleFlags & 0x7fff0000) == 0 || units[i].roleFlags == 0x10000) {
                        units[i].markIndex = -1;
                    } else {
                        // For the second team i is always 4 or more, so unit 5 marks unit 1;
                        // moveUnit uses a mark only while formationSlot is -1.
                        units[i].markIndex = (i < 4 ? i + 4 : i - 4);
                        moveUnit(i, 12, 20, 0, 20);
                    }
                }
                break;
                
            case 0x65:
                // The nearest opponent marks the first player holding the ball
                int refIdx = -1;
                for (int i = 0; i < 8; i++) {
                    // A first-team field player (low half set, not the keeper value 1) holding the
                    // ball; the unit returned by findNearest marks it and pIndex remembers the
                    // holder. If nobody holds the ball, refIdx and pIndex stay -1.
                    if ((units[i].roleFlags & 0xffff) != 0 && units[i].roleFlags != 1 && units[i].holdingBall) {
                        refIdx = units[i].findNearest(!units[i].homeTeam, true, true);
                        units[refIdx].markIndex = i;
                        pIndex = i;
                        break;
                    }
                }
                for (int i = 0; i < 8; i++) {
                    if ((units[i].roleFlags & 0x7fff0000) == 0 || units[i].roleFlags == 0x10000) {
                        units[i].markIndex = -1;
                    } else {
                        // The marker keeps the mark set above. Example: unit 1 holds the ball and
                        // unit 6 is nearest, so 6 marks 1; unit 5's mirrored slot is 1, already
                        // taken, so it takes 6 minus 4, which is 2.
                        if (i != refIdx) {
                            // Mirrored slot, unless that one is already taken by the marker
                            units[i].markIndex = (i < 4 ? i + 4 : i - 4);
                            if (units[i].markIndex == pIndex) {
                                units[i].markIndex = (refIdx < 4 ? refIdx + 4 : refIdx - 4);
                            }
                        }
                        moveUnit(i, 12, 20, 0, 20);
                    }
                }
                return;
                
            case 0x63:
                // Field players take formation slots, mirrored for the right-facing side
                int slot = 0;
                for (int i = 0; i < 8; i++) {
                    if ((units[i].roleFlags & 0x7fff0000) == 0 || units[i].roleFlags == 0x10000) {
                        continue;
                    }
                    // Second-team units face left as loadUnitPositions sets them, so off is 6 and
                    // the three field players get slots 9, 10 and 8 in order; slot 9 reads
                    // clipTable[18] and [19], which is (400, 125) in pixels.
                    int off = (!units[i].facingRight ? 6 : 0);
                    switch (slot) {
                        case 0: units[i].formationSlot = 3 + off; break;
                        case 1: units[i].formationSlot = 4 + off; break;
                        default: units[i].formationSlot = 2 + off; break;
                    }
                    slot++;
                    moveUnit(i, -20, 20,
                            -10, 10);
                }
                break;
        }
    }
    
    /**
     * The random offsets are shifted into fixed point; a formation slot wins over a mark, and if
     * both are -1 no target is set although arrived is still cleared.
     */
    public static void moveUnit(int index, int minDx, int maxDx, int minDy, int maxDy) {
        int dirSign = (units[index].facingRight ? 1 : -1);
        units[index].arrived = false;
        int dx = RandomUtil.randomRange(minDx, maxDx) << 8;
        int dy = RandomUtil.randomRange(minDy, maxDy) << 8;
        if (units[index].formationSlot != -1) {
            // dirSign mirrors the x offset by facing: formation targets move ahead of the slot,
            // mark targets sit behind the marked unit. Example: a left-facing unit with dx 16 gets
            // dirSign -1 and a mark target 4096 to the right of the marked unit.
            units[index].targetX =
                    dx * dirSign + clipTable[(units[index].formationSlot << 1) + 0];
            units[index].targetY =
                    dy + clipTable[(units[index].formationSlot << 1) + 1];
            units[index].startMove();
        } else {
            if (units[index].markIndex != -1) {
                units[index].targetX = units[units[index].markIndex].x - dirSign * dx;
                units[index].targetY = units[units[index].markIndex].y + dy;
                units[index].startMove();
                units[index].followingMark = true;
            }
        }
    }
    
    public static int activeTimerSlot = -1;
    
    public static boolean edMode = false;
    
    public static int comboCount = 0;
    
    
    public static boolean advanced = false;
    
    static int pendingAction;
    
    public static int menuIndex = 0;
    
    /**
     * 45 entries, reallocated by both resetGame and loadLevel2.
     */
    static int[] effectQueue;
    
    // Formation positions, x and y in pairs
    static final int clipTable[] = {
            21504, 26112, 19968, 57344, 51200, 56320, 53248, 32000, 57344,
            40960, 24064, 40960, 131840, 26112, 135680, 57344, 102400, 56320,
            102400, 32000, 98304, 40960, 135680, 40960, 78336, 46336
    };
    
    /**
     * Passed to Unit.recoverStamina once per second; resetGame sets it to false.
     */
    public static boolean facingRight;
    
    /**
     * Start of the current one-second tick; reset whenever the clock is frozen so a paused second
     * is not counted.
     */
    static long lastSyncTime;
    
    // Goals of both teams
    public static short defaultSlots[];
    
    public static int timers[];
    
    static int flashCount;
    
    // Match result: resultCode, nextStep or resultTie
    public static int clearCount = 0;
    public static int resultTimer = 0;
    
    
    public static int actionState;
    
    /**
     * Countdown used by checkPeriodEnd after a team reaches maxHits: with 2 the check returns
     * false, false, then true on the third call; resetGame sets 0, so the first check ends at
     * once.
     */
    public static int lastMiss;
    
    /**
     * false freezes the clock; resetScreen and resetGame both clear it.
     */
    public static boolean canSelect;
    
    static boolean isReady;
    
    public static int inputLock;
    
    /**
     * Runs with startTime already holding the current time. Freezing moves gameEndTime and
     * lastSyncTime to now, so the frozen span never comes off the remaining time.
     */
    private static void updateClock() {
        if (!canSelect || compactMode || pendingAction != -1 || focusIndex >= 0) {
            gameEndTime = lastSyncTime = startTime;
            return;
        }
        if (difficulty2 <= 3) {
            // Example: 90000 ms left and 40 ms since the last update leaves 89960; the clamp keeps
            // it at exactly 0, which checkPeriodEnd tests for.
            long timeSinceLastSync = startTime - gameEndTime;
            gameStartTime -= timeSinceLastSync;
            gameEndTime = startTime;
            if (gameStartTime < 0L) {
                gameStartTime = 0L;
            }
        }
        // Runs in both timed and untimed matches, at most once per call, so a long gap still
        // produces a single tick.
        if (startTime - lastSyncTime >= 1000L) {
            lastSyncTime = startTime;
            Unit.tickClock(0, true);
            Unit.recoverStamina(facingRight, 8);
        }
    }
    
    /**
     * Part 0 gives whole minutes, any other value the seconds within the minute: 125000 ms gives 2
     * and 5.
     */
    private static int getClockPart(int part) {
        return (int) (part == 0 ? gameStartTime / 60000L : (gameStartTime / 1000L) % 60L);
    }
    
    /**
     * Stores the result in clearCount and returns true when the period is over. The timed case
     * fires only when the clock is exactly 0; the untimed case checks the first team first, so if
     * both had maxHits the first team would be reported.
     */
    private static boolean checkPeriodEnd() {
        if (difficulty2 <= 3) {
            if (gameStartTime == 0L) {
                if (defaultSlots[0] > defaultSlots[1]) {
                    clearCount = resultCode;
                } else if (defaultSlots[0] == defaultSlots[1]) {
                    clearCount = resultTie;
                } else {
                    clearCount = nextStep;
                }
                return true;
            }
        } else if (defaultSlots[0] == maxHits) {
            clearCount = resultCode;
            if (lastMiss-- <= 0) {
                return true;
            }
        } else if (defaultSlots[1] == maxHits) {
            clearCount = nextStep;
            if (lastMiss-- <= 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Releases the listed sprite slots and drops the image and graphics references, then clears
     * gameOver and canSelect; the spriteImages array is kept if it exists.
     */
    private static void resetScreen() {
        releaseSprite(0);
        releaseSprite(1);
        releaseSprite(10);
        releaseSprite(13);
        releaseSprite(20);
        releaseSprite(22);
        bufferGraphics = null;
        bannerImage = null;
        backgroundImage2 = null;
        directGraphics = null;
        if (spriteImages == null) {
            spriteImages = new Image[18];
        }
        gameOver = false;
        canSelect = false;
    }
    
    /**
     * Reads one team of four units from a data block, starting at byte 16,
     * and places them at their spawn points. The first three are field
     * players, the last one the goalkeeper. Returns the offset reached.
     */
    private static int loadUnitPositions(byte data[], int offset) {
        // Every read pre-increments p by two, so the first value comes from byte 18 and each value
        // after it takes two bytes.
        int p = 16;
        for (int i = 0; i < 4; i++) {
            // l is the role type: 0 reads a field-player record, 1 a goalkeeper record.
            int l = readSignedShortAt(data, p += 2);
            // Outside screenState 4 the three appearance values are skipped so later fields stay
            // aligned, and the units keep their earlier shirtIndex, colorSet and partColor.
            if (screenState == 4) {
                units[i + offset].shirtIndex = readSignedShortAt(data, p += 2);
                units[i + offset].colorSet = readSignedShortAt(data, p += 2);
                units[i + offset].partColor = readSignedShortAt(data, p += 2);
            } else {
                p += 2 + 2 + 2;
            }
            units[i + offset].team = offset == 0 ? 0 : 1;
            units[i + offset].currentAnim = -1;
            units[i + offset].setAnimation(0, units[i + offset].team);
            
            units[i + offset].x = (spawnPoints[i + offset][0] << 8);
            units[i + offset].y = (spawnPoints[i + offset][1] << 8);
            
            // Field speed is 768 plus value * 256 / 25, so 50 gives 1280; slot 3 with l nonzero
            // uses base 256. Other non-field slots read no speed value, so the record shifts and
            // speed keeps its earlier value.
            if (l == 0) {
                units[i + offset].speed = 768 + (readSignedShortAt(data, p += 2) << 8) / 25;
            } else if (i == 3) {
                units[i + offset].speed = 256 + (readSignedShortAt(data, p += 2) << 8) / 25;
            }
            units[i + offset].acceleration = readSignedShortAt(data, p += 2) << 8;
            // Stamina starts full, equal to maxStamina.
            units[i + offset].stamina =
                    units[i + offset].maxStamina = readSignedShortAt(data, p += 2);
                    
            units[i + offset].setState(-1);
            units[i + offset].holdingBall = false;
            
            // entityId equals the array index; baseSpeed is copied only after speed is final.
            units[i + offset].entityId = i + offset;
            units[i + offset].baseSpeed = units[i + offset].speed;
            
            // paletteIndex is 0 plus partColor for the first team and 2 plus partColor for the
            // second; applyUnitStats keeps this split through its own base.
            if (offset == 0) {
                units[i + offset].homeTeam = true;
                units[i + offset].facingRight = true;
                units[i + offset].goalSide = 1;
                units[i + offset].paletteIndex = 0 + units[i + offset].partColor;
            } else {
                units[i + offset].homeTeam = false;
                units[i + offset].facingRight = false;
                units[i + offset].goalSide = 3;
                units[i + offset].paletteIndex = 2 + units[i + offset].partColor;
            }
            
            
            if (l == 0) {
                // field player
                units[i + offset].attackStat = readSignedShortAt(data, p += 2);
                units[i + offset].defenseStat = readSignedShortAt(data, p += 2);
                // First-team roles use the low 16 bits and second-team roles the high 16 bits;
                // arrangeForMode tests these halves.
                units[i + offset].roleFlags = offset == 0 ? 4 : 262144;
                units[i + offset].hitRange = new int[] {
                    -25, 25
                };
            } else if (l == 1) {
                // goalkeeper
                units[i + offset].defenseStat = readSignedShortAt(data, p += 2);
                // temp2 is value * 12 * 256 / 100, so 50 gives 1536, six pixels, used as both the
                // negative and positive extent in bounds[1] and bounds[3].
                int temp1 = readSignedShortAt(data, p += 2);
                int temp2 =
                        (readSignedShortAt(data, p += 2) * 12 << 8) / 100;
                int temp3 = readSignedShortAt(data, p += 2);
                if (offset == 0) {
                    units[i + offset].roleFlags = 1;
                } else {
                    units[i + offset].roleFlags = 0x10000;
                }
                units[i + offset].hasBounds = true;
                units[i + offset].bounds =
                        new int[] {
                            -temp1 << 8, -temp2, temp3 << 8, temp2
                        };
                units[i + offset].hitRange = new int[] {
                    -25, 25
                };
            }
        }
        // Offset of the last value read; the callers shown ignore it.
        return p;
    }
    
    /**
     * Loads the first team from entry currentCard and the second from entry selectedItem of
     * resource strings[44]. Each loadUnitPositions call must come before its applyUnitStats, which
     * writes into values and goalkeeper bounds created there, and before drawUnitMeters, which
     * reads the final appearance.
     */
    private static void loadAssets2() {
        byte[] data;
        byte[] data2;
        
        data = readResourceEntry(openResource(strings[44]), currentCard);
        loadUnitPositions(data, 0); // Load first team
        
        applyUnitStats(true);
        if (screenState == 4) {
            drawUnitMeters(true);
        }
        // Load second team
        
        data2 = readResourceEntry(openResource(strings[44]), selectedItem);
        loadUnitPositions(data2, 4);
        applyUnitStats(false);
        if (screenState == 4) {
            drawUnitMeters(false);
            sprites[1].freeImages();
            
        } else if (screenState == 5 && actionPending && (saveData[20] == 1 || saveData[20] == 2)) {
            byte[] aBuffer = readResourceEntry(openResource(strings[44]), 50 + saveData[20]);
            loadUnitPositions(aBuffer, 4);
        }
        if (screenState == 4) {
            byte[] buttonData = readResourceEntry(openResource(strings[44]), 57);
            buttons = new RandomUtil[4];
            // Each record is six values: two skipped, then type, team, x and y. type is read at p
            // without another step, so the first type is at byte 8 and the next at byte 20.
            int p = 2;
            for (int i = 0; i < 4; i++) {
                p += 2;
                p += 2;
                p += 2;
                int type = readSignedShortAt(buttonData, p);
                
                buttons[i] = new RandomUtil(20, type);
                buttons[i].team = readSignedShortAt(buttonData, p += 2);
                buttons[i].x =
                        readSignedShortAt(buttonData, p += 2) << 8;
                buttons[i].y =
                        readSignedShortAt(buttonData, p += 2) << 8;
                buttons[i].entityId = (8 + i);
                
                buttons[i].hitRange = new int[] {
                    -47, 47
                };
            }
        }
    }
    
    // Overrides team stats with the ones stored in the save data
    private static void applyUnitStats(boolean isPlayer) {
        // base -1 means no override. The first team is overridden fully when currentCard is 0, or
        // only unit 0 when actionPending is set and saveData[20] is 8 or more; the second team
        // only when selectedItem is 0.
        int base = -1, count = 4;
        int huey = isPlayer ? 0 : 2;
        if (isPlayer) {
            if (currentCard == 0) {
                base = 0;
            } else if (actionPending && saveData[20] >= 8) {
                base = 0;
                count = 1;
            }
        } else {
            if (selectedItem == 0) {
                base = 4;
            }
        }
        if (base >= 0) {
            for (int i = 0; i < count; i++) {
                if (screenState == 4) {
                    // Thirteen save bytes per unit from byte 82: 0 shirt, 1 colour set, 2 part
                    // colour, 3 speed, 5 stamina, 6 attack or keeper defence, 7 defence, 8 keeper
                    // size. The offset uses i only, so both teams read the same four records, unit
                    // 2 starting at byte 108.
                    units[i + base].shirtIndex = saveData[82 + (13 * i) + 0];
                }
                units[i + base].colorSet = saveData[82 + (13 * i) + 1];
                units[i + base].partColor = saveData[82 + (13 * i) + 2];
                units[i + base].paletteIndex = huey + units[i + base].partColor;
                if (i < 3) {
                    // Same speed formula as loadUnitPositions; saveData holds Java bytes, so
                    // stored values above 127 read as negative.
                    units[i + base].speed = 768 + (saveData[82 + (13 * i) + 3] << 8) / 25;
                } else if (i == 3) {
                    units[i + base].speed = 256 + (saveData[82 + (13 * i) + 3] << 8) / 25;
                }
                units[i + base].stamina =
                        units[i + base].maxStamina = saveData[82 + (13 * i) + 5];
                if (i < 3) {
                    units[i + base].attackStat = saveData[82 + (13 * i) + 6];
                    units[i + base].defenseStat = saveData[82 + (13 * i) + 7];
                } else {
                    units[i + base].defenseStat = saveData[82 + (13 * i) + 6];
                    // Requires the bounds array created by the goalkeeper branch of
                    // loadUnitPositions; a value of 50 again gives an extent of 1536.
                    units[i + base].bounds[1] =
                            -((saveData[82 + (13 * i) + 8] << 8) *
                                    12 /
                                    100);
                    units[i + base].bounds[3] =
                            (saveData[82 + (13 * i) + 8] << 8) *
                                    12 /
                                    100;
                }
            }
        }
    }
    
    /**
     * Places a stationary, unowned boss on unit 0 with a box of 768 either way, three pixels;
     * entity id 12 follows the button ids 8 to 11.
     */
    private static void initBoss() {
        boss = new Boss(0, 0);
        boss.x = units[0].x;
        boss.y = units[0].y;
        boss.currentSpeed = 0;
        boss.baseSpeed = 0;
        boss.ownerIndex = -1;
        boss.previousOwner = -1;
        boss.hasBounds = true;
        boss.entityId = 12;
        boss.bounds = new int[] {
            -768, -768, 768, 768
        };
    }
    
    /**
     * Clears per-match state, the Unit statistics and both goal counts before a new match;
     * activeTimerSlot becomes 0 rather than its initial -1, and edMode is set.
     */
    private static void resetGame() {
        shaking = false;
        cellTypes = null;
        cellVisited = null;
        cellWeights = null;
        cellBlocked = null;
        busy = false;
        historyHead = 0;
        historyWrite = historyHead;
        historyRead = 0;
        gameOver = false;
        cursorMenu = 0;
        eventPending = false;
        eventHandled = false;
        focusIndex = -1;
        isReady = true;
        flashCount = 0;
        hasPendingAnim = false;
        animState = -1;
        shotCount = 0;
        defaultSlots = new short[2];
        timers = new int[2];
        counters = new int[2];
        effectQueue = new int[45];
        cameraX = 218;
        cameraY = 30;
        facingRight = false;
        inputLock = 0;
        resultTimer = 0;
        cellData = new short[18];
        actionState = -1;
        targetIndex = -1;
        lastMiss = 0;
        activeTimerSlot = 0;
        resetRoundState();
        Unit.controlledIndex = -1;
        Unit.receiverIndex = -1;
        Unit.passCount = 0;
        Unit.shotTotal = 0;
        Unit.tackleCount = 0;
        Unit.foulCount = 0;
        Unit.saveCount = 0;
        Unit.stealCount = 0;
        Unit.missCount = 0;
        Unit.goalCount = 0;
        Unit.assistCount = 0;
        edMode = true;
        canSelect = false;
        Unit.lastTouchIndex = -1;
        actionTable = new short[8][3 + 1];
        menuIndex = 0;
    }
    
    /**
     * Fills the team's seven HEADER bytes from resource entry slot, or from saveData bytes 75 to
     * 81 when slot is 0. copyPixels takes the source sprite index, the target range in sprites[1]
     * and the source start.
     */
    private static void drawSidePanel(int slot, boolean isPlayer) {
        byte[] data = readResourceEntry(
                openResource(strings[44]),
                slot);
        int p = 2;
        int off = isPlayer ? 0 : 7;
        int row = isPlayer ? 0 : 2;
        for (int i = 0; i < 7; i++)
            HEADER[off + i] = (byte) readSignedShortAt(data, p += 2);
        if (slot == 0) {
            System.arraycopy(saveData, 75, HEADER, off, 7);
        }
        // The second team switches to its alternative palette byte when its first choice equals
        // the first team's HEADER[2], so the first team must be drawn first.
        byte headID =
                (byte) (!isPlayer && HEADER[off + 2] == HEADER[2]
                        ? HEADER[off + 3]
                        : HEADER[off + 2]);
        // Variant 0 recolours columns 0 to 19 of row and copies them into row + 1; bit 1 and bit 2
        // of byte 6 then recolour columns 20 to 79 of the first or second row.
        if (HEADER[off + 1] == 0) {
            sprites[1].applyRowPalette(row, headID, 0,
                    19, -1, false);
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width,
                    (row + 1) * sprites[1].width + 19,
                    row * sprites[1].width);
            if ((HEADER[off + 6] & 0x1) != 0) {
                applyPartColors(1, headID, 0);
                sprites[1].applyRowPalette(row, headID, 20,
                        79, -1, false);
            }
            if ((HEADER[off + 6] & 0x2) != 0) {
                applyPartColors(1, headID, 1);
                sprites[1].applyRowPalette(row + 1, headID, 20,
                        79, -1, false);
            }
        } else {
            // Variants 1 and 2 load sprite slot 2 or 3 from resource strings[8] or strings[9];
            // headID selects the source row, and the slot is released at the end.
            int a1 = (HEADER[off + 1] == 1 ? 2 : 3), b =
                    (HEADER[off + 1] == 1 ? 8 : 9);
            sprites[a1] =
                    new Sprite(
                            readResourceEntry(
                                    openResource(strings[b]),
                                    0),
                            0);
            sprites[a1].applyPalette(headID, 0,
                    19, -1, false);
            sprites[1].copyPixels(a1,
                    row *
                            sprites[1].width,
                    row *
                            sprites[1].width +
                            19, headID *
                    sprites[a1].width);
            sprites[1].copyPixels(a1,
                    (row + 1) * sprites[1].width,
                    (row + 1) * sprites[1].width +
                            19, headID *
                    sprites[a1].width);
            if ((HEADER[off + 6] & 0x1) != 0) {
                applyPartColors(a1, headID, 0);
                sprites[a1].applyPalette(headID, 20,
                        -1, -1, false);
                sprites[1].copyPixels(a1,
                        row *
                                sprites[1].width +
                                19 + 1,
                        row *
                                sprites[1].width +
                                79, headID *
                        sprites[a1].width +
                        19 + 1);
            }
            if ((HEADER[off + 6] & 0x2) != 0) {
                applyPartColors(a1, headID, 1);
                sprites[a1].applyPalette(headID, 20,
                        -1, -1, false);
                sprites[1].copyPixels(a1,
                        (row + 1) *
                                sprites[1].width +
                                19 + 1,
                        (row + 1) *
                                sprites[1].width +
                                79, headID *
                        sprites[a1].width +
                        19 + 1);
            }
            releaseSprite(a1);
        }
    }
    
    /**
     * Bottom panel from HEADER bytes 4 to 6: columns 80 to 119 and the part at columns 120 to 171.
     * Variant 0 recolours in place; other variants load slot 4 or 5 from strings[10] or
     * strings[11].
     */
    private static void drawBottomPanel(boolean isPlayer) {
        int off = isPlayer ? 0 : 7;
        int row = isPlayer ? 0 : 2;
        byte headID = (byte) HEADER[off + 5];
        if (HEADER[off + 4] == 0) {
            sprites[1].applyRowPalette(row, headID,
                    80, 119, -1, false);
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width +
                            80,
                    (row + 1) * sprites[1].width +
                            120 - 1, row *
                    sprites[1].width +
                    80);
                    
            applyPartColors(1, headID, 0);
            sprites[1].applyRowPalette(row, headID,
                    120, 171, -1, false);
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width +
                            120,
                    (row + 1) * sprites[1].width +
                            172 - 1, row *
                    sprites[1].width +
                    120);
        } else {
            int a1 = (HEADER[off + 4] == 1 ? 4 : 5), b =
                    (HEADER[off + 4] == 1 ? 10 : 11);
            sprites[a1] =
                    new Sprite(
                            readResourceEntry(
                                    openResource(strings[b]),
                                    0),
                            0);
            sprites[a1].applyPalette(headID, 0,
                    39, -1, false);
            sprites[1].copyPixels(a1,
                    row * sprites[1].width +
                            80,
                    row * sprites[1].width +
                            120 - 1, headID *
                    sprites[a1].width);
            sprites[1].copyPixels(a1,
                    (row + 1) * sprites[1].width +
                            80,
                    (row + 1) * sprites[1].width +
                            120 - 1, headID *
                    sprites[a1].width);
            // The second team reuses the first team's part when both have it
            boolean draw_a = true;
            // HEADER[4] and HEADER[6] are the first team's bytes, so the reuse below depends on
            // the first team being drawn first; the copy takes rows 0 or 1, which hold its part.
            if (HEADER[4] != 0 && !isPlayer &&
                    (HEADER[6] & 0x01) != 0 &&
                    (HEADER[off + 6] & 0x01) != 0) {
                draw_a = false;
            }
            if (draw_a) {
                // With the bit clear, columns 120 to 171 of that row are left as they were.
                if ((HEADER[off + 6] & 0x1) != 0) {
                    applyPartColors(a1, headID, 0);
                    sprites[a1].applyPalette(headID,
                            40,
                            -1, -1, false);
                    // Source column 40 in the loaded sprite lands at target column 120, hence the
                    // 120 minus 80 offset.
                    sprites[1].copyPixels(a1,
                            row *
                                    sprites[1].width +
                                    120,
                            row *
                                    sprites[1].width +
                                    172 - 1, headID *
                            sprites[a1].width +
                            120 -
                            80);
                }
            } else {
                sprites[1].copyPixels(1,
                        row * sprites[1].width +
                                120,
                        row * sprites[1].width +
                                172 - 1, 0 *
                        sprites[1].width +
                        120);
            }
            boolean draw_b = true;
            if (HEADER[4] != 0 && !isPlayer &&
                    (HEADER[6] & 0x2) != 0 &&
                    (HEADER[off + 6] & 0x2) != 0) {
                draw_b = false;
            }
            if (draw_b) {
                if ((HEADER[off + 6] & 0x2) != 0) {
                    applyPartColors(a1, headID, 1);
                    sprites[a1].applyPalette(headID,
                            40,
                            -1, -1, false);
                    sprites[1].copyPixels(a1,
                            (row + 1) *
                                    sprites[1].width +
                                    120,
                            (row + 1) *
                                    sprites[1].width +
                                    172 - 1, headID *
                            sprites[a1].width +
                            120 -
                            80);
                }
            } else {
                sprites[1].copyPixels(1,
                        (row + 1) *
                                sprites[1].width +
                                120,
                        (row + 1) *
                                sprites[1].width +
                                172 - 1, 1 *
                        sprites[1].width +
                        120);
            }
            releaseSprite(a1);
        }
    }
    
    // Recolors the shirt number images of a team and puts them in slot order
    private static void drawUnitMeters(boolean isPlayer) {
        // Shirt numbers are 8-pixel cells from column 187. Each unit's cell at shirtIndex is
        // recoloured in row and copied into row + 1 at cell i; the last copy moves the 32-pixel
        // strip back into row.
        int base = isPlayer ? 0 : 4;
        int row = isPlayer ? 0 : 2;
        for (int i = 0; i < 4; i++) {
            applyColorRow(1, units[base + i].colorSet);
            applyPartColors(1, 0, units[base + i].partColor);
            sprites[1].applyRowPalette(row, 0,
                    187 + (units[base + i].shirtIndex * 8),
                    187 + (units[base + i].shirtIndex * 8) +
                            8 - 1, -1, false);
            // Example: shirtIndex 5 for unit slot 1 copies columns 227 to 234 into 195 to 202.
            sprites[1].copyPixels(1,
                    (row + 1) * sprites[1].width +
                            187 +
                            (i * 8),
                    (row + 1) * sprites[1].width +
                            187 +
                            (i * 8) +
                            8 - 1, row *
                    sprites[1].width +
                    187 +
                    (units[base + i].shirtIndex * 8));
            // The original shirt number is lost here, so this must run only once per load.
            units[base + i].shirtIndex = i;
        }
        sprites[1].copyPixels(1, row *
                sprites[1].width +
                187,
                row * sprites[1].width +
                        187 + 32 - 1,
                (row + 1) * sprites[1].width +
                        187);
    }
    
    /**
     * Reads entry 58 of strings[44]: eight records of animation, x and y for units 0 to 7, then
     * kickoff data.
     */
    private static void loadLevel2() {
        byte[] data = readResourceEntry(
                openResource(strings[44]),
                58);
        int p = 2;
        for (int i = 0; i < 8; i++) {
            int pos_k = readSignedShortAt(data, p += 2);
            // Animation 0xab gets an even offset, randomRange(0, 2) shifted left once.
            if (pos_k == 0xab) {
                pos_k += (RandomUtil.randomRange(0, 2) << 1);
            }
            units[i].setAnimation(pos_k, units[i].team);
            units[i].x = readSignedShortAt(data, p += 2) << 8;
            units[i].y = readSignedShortAt(data, p += 2) << 8;
        }
        units[0].roleFlags = 0x8;
        units[0].setState(-1);
        
        // 0x80000 still passes arrangeForMode's upper-half test, so unit 4 is handled like a
        // second-team field player there.
        units[4].roleFlags = 0x80000;
        units[4].setState(-1);
        
        int pos_bc;
        // Two values are skipped and the owner is read at p without a step; -1 leaves the boss
        // without an owner.
        p += 2;
        p += 2;
        
        if ((pos_bc = readSignedShortAt(data, p)) != -1) {
            boss.setState(1);
            boss.ownerIndex = pos_bc;
        }
        
        cameraX = readSignedShortAt(data, p += 2);
        cameraY = readSignedShortAt(data, p += 2);
        
        bossPhase = 0;
        
        // coinCount starts equal to healthTarget, 50.
        healthTarget = 50;
        coinCount = healthTarget;
        comboCount = 0;
        Unit.kickoff = true;
        
        lastCursor = creditsCount;
        backtrackCount = 0;
        rinkX = 0;
        
        mapHeight = 204;
        // 204 gives (204 + 15) / 16 = 13 rows.
        mapRowCount = (short) ((mapHeight + 16 - 1) / 16);
        advanced = false;
        effectQueue = null;
        effectQueue = new int[45];
        
        Unit.ballInPlay = false;
        
        bestCombo = 0;
        
    }
    
}
