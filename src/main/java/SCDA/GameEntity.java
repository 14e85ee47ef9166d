/*
 * Holds every level object loaded from a level stream and runs its behavior, with the integer type
 * code choosing a branch in activate, deactivate, setState, onEvent, update, draw and the save and
 * restore routines. loadEntities builds the static entities array, creating a Player2 or a Fighter
 * for player and fighter codes, and initFromType snapshots the loaded values and applies per-type
 * defaults. classifyVisible activates or deactivates entities against the 240 by 240 view and
 * fills four layer lists that drawAll paints in order. activate and deactivate keep the
 * activeEntities vector in step with each active flag. Positions are kept twice, as whole pixels
 * and as 8-bit fixed point, and setPosition updates both. saveState and restoreState share
 * saveBuffer and saveCursor and must write and read fields in the same order.
 */
package SCDA;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for every level object; Player2 and Fighter instances sit in the same arrays and are
 * reached through casts chosen by the type code.
 */
public class GameEntity {

    /**
     * Number of entity records in the level stream; loadEntities sizes entities to it, and
     * classifyVisible walks exactly this many.
     */
    public static int entityCount;

    /**
     * Every loaded entity, indexed by the order it was read in. args values throughout the class
     * are indices into this array, with -1 meaning no link.
     */
    public static GameEntity[] entities;

    /**
     * activate stores a type 68 entity here when it is activated.
     */
    public static GameEntity focusEntity;

    /**
     * Own slot in entities, assigned by loadEntities; used as an id, for example in a projectile's
     * counter and in the player's conveyorId and stepCount.
     */
    public int index;

    public int type;

    /**
     * The four bound fields form an absolute world rectangle, read as offsets from x and y in
     * readData. containsPoint, boundsContain and isVisibleIn test against it, and some types
     * overwrite it with the whole scroll area or the current view.
     */
    public int boundLeft;

    public int boundTop;

    public int boundRight;

    public int boundBottom;

    /**
     * Bit set loaded from the stream and changed at run time. Bits used here include 0x1 and 0x2
     * for the initial facing and vertical flip, 0x8 to run the path animation, 0x10 to stay active
     * off screen and skip the waypoint jump in resetAnimation, 0x40 to skip drawing, 0x80 set when
     * an event ended the entity, and 0x40000000, which keeps classifyVisible from activating or
     * deactivating it.
     */
    public int flags;

    /**
     * Per-type parameters read as signed shorts after the record header; their count comes from
     * the stream, so code that indexes a slot relies on the level data supplying it.
     */
    public short[] args;

    /**
     * Draw layer from 1 to 4, used by classifyVisible to pick a list and defaulting to 3. drawAll
     * paints layer 1 first and layer 4 last, so higher layers appear on top; scripts can step it
     * up or down.
     */
    public int layer = 3;

    /**
     * Passed through to the sprite draw call; initFromType picks it by type and level number.
     */
    public int drawMode;

    /**
     * Null when the record's sprite byte is 255. setAnimationEx and advanceAnimation then do
     * nothing, and draw skips the sprite image.
     */
    public Sprite sprite;

    /**
     * Per-type state machine value. setState also runs type-specific side effects, while several
     * update routines assign it directly to skip them.
     */
    public int state;

    /**
     * Set by updateLaserSight to 1 when its trace reached the player and to 0 otherwise; draw uses
     * it to choose the beam color.
     */
    public int collidingFlag;

    /**
     * The saved fields are the snapshot initFromType takes of the loaded state. activate,
     * deactivate, updateTrap and others return to these values, and several types derive frame
     * numbers as savedFrameId plus an offset.
     */
    public int savedState;

    public boolean savedFacing;

    public int savedFrameId;

    public int savedX;

    public int savedY;

    public int savedFlags;

    /**
     * The single player instance. loadEntities assigns it for each record of type 1 or 2, so with
     * several such records it ends up as the last one.
     */
    public static Player2 player;

    /**
     * Per-layer lists rebuilt by classifyVisible, each with 40 slots, so at most 40 visible
     * entities may share a layer.
     */
    public static GameEntity[] layer1Entities;

    public static GameEntity[] layer2Entities;

    public static GameEntity[] layer3Entities;

    public static GameEntity[] layer4Entities;

    /**
     * True while the entity is in activeEntities; activate and deactivate switch it together with
     * the vector.
     */
    public boolean active;

    /**
     * Entities currently active. activate appends only when the entity was inactive, so there are
     * no duplicates, and many routines scan this vector to find targets.
     */
    public static Vector activeEntities;

    /**
     * Active entities of types 3, 55 and 7, added and removed alongside activeEntities.
     */
    public static Vector interactiveEntities;

    /**
     * Index of the current 8-byte record in the path script
     * GameMain.actorScripts[args[animArgIndex]].
     */
    public int animFrame;

    /**
     * 0 walks the path records forward and 1 backward; path actions 12, 13 and 18 flip it.
     */
    public int animDirection;

    /**
     * Which args slot names the path script; a value of -1 in that slot turns path movement off.
     */
    public int animArgIndex;

    /**
     * Waypoint the path is heading to, in pixels. Type 39 reuses the pair as the end of its drawn
     * beam and sets both to -1 when there is none.
     */
    public int targetX;

    public int targetY;

    /**
     * Ticks the current path segment should take. loadAnimFrame divides the distance by it to get
     * the velocity, so a path record must not give 0.
     */
    public int frameLength;

    /**
     * Ticks to pause. update only calls move when it is 0, and isAtTarget reports false while it
     * is above 0.
     */
    public int waitTicks;

    /**
     * Action byte of the current path record, run by applyAction when a waypoint is reached; -1
     * before any record is loaded.
     */
    public int actionCode = -1;

    /**
     * Signed sound byte from the path record; updateDrone masks it with 0x7f when queueing.
     */
    public int soundId = -1;

    /**
     * Set by advanceFrame when the path reaches either end without a looping action; it stops
     * isAtTarget from reporting arrival again.
     */
    public boolean atBoundary;

    /**
     * Sprite animation currently set. A negative value means none, which move and advanceAnimation
     * treat as nothing to do.
     */
    public int frameId;

    /**
     * Animation that was last started. setAnimationEx compares against it to choose between
     * restarting and resuming, and initFromType sets it to -1 so the first call restarts.
     */
    public int lastFrameId;

    /**
     * Animation to start once the current one finishes, checked at the top of update; -1 means
     * none and -2 means deactivate by event. setAnimationEx clears it, so callers set it after
     * playAnimation.
     */
    public int queuedAction;

    /**
     * When false, or when queuedAction is below -1, a finished animation holds its last frame
     * instead of looping.
     */
    public boolean canRepeat = true;

    /**
     * Plays the animation from its last frame down to its first; set on each call by
     * setAnimationEx.
     */
    public boolean reverseAnim = false;

    /**
     * Set when the animation runs past an end or when a negative animation is set; queued actions
     * wait for it.
     */
    public boolean animFinished;

    public int animIndex;

    /**
     * Sprite-wide frame index for animIndex, from getFrameIndex. It selects the drawn image and
     * both the hitbox and the collision box records.
     */
    public int spriteFrame;

    /**
     * Ticks spent on the current frame; advanceAnimation moves on once it reaches the count the
     * sprite gives for that frame.
     */
    public int frameTick;

    /**
     * Mirrors the sprite and the hit boxes horizontally; loaded from flags bit 0 and packed into
     * bit 29 by saveState.
     */
    public boolean facingLeft;

    public boolean flippedVertical;

    /**
     * x and y are whole world pixels, and fixedX and fixedY hold the same position shifted left by
     * 8, so x 10 is fixedX 2560. setPosition writes both, while move steps the fixed values and
     * derives the pixels from them.
     */
    public int x;

    public int fixedX;

    public int y;

    public int fixedY;

    /**
     * Result cached by the last isVisibleIn call for types other than 1.
     */
    public boolean visible;

    /**
     * Fill counts of the four layer lists, reset by classifyVisible and read by drawAll.
     */
    static int layer1Count;

    static int layer2Count;

    static int layer3Count;

    static int layer4Count;

    /**
     * Velocities and accelerations are fixed point with 8 fraction bits, so 256 moves one pixel
     * per tick. move adds accelX and accelY after each step.
     */
    public int velocityX;

    public int accelX;

    public int velocityY;

    public int accelY;

    /**
     * General per-type value: health points for type 5, a rider index for type 6, a linked index
     * for type 3, the shooter for projectiles, a lunge count or bar level in the chase, or a beam
     * flag for turrets.
     */
    public int counter;

    /**
     * Second per-type counter, for example the number of filled carriedEntities slots for type 6
     * or the beam end column for turrets.
     */
    public int auxCounter;

    public int auxTimer;

    public int subState;

    /**
     * True routes move through the tile-colliding stepper; false adds velocity straight to the
     * position with no collision.
     */
    public boolean updatesMotion = true;

    /**
     * Per-type tick counter; restoreState zeroes it for most types and setFrozen restarts it.
     */
    public int timer;

    public int bounceTick;

    /**
     * Result of the last moveTowards or traceTiles call: the stopping point and, for moveTowards,
     * the index of the entity hit or -1. Shared by all entities, so it must be read right after
     * the call.
     */
    static int pathHitX;

    static int pathHitY;

    static int pathHitIndex;

    /**
     * Scratch list that moveTowards clears and refills with the entity types a player trace can
     * hit.
     */
    static Vector nearbyEntities = new Vector(32);

    /**
     * Width in pixels of the bands updateConveyor divides a conveyor into.
     */
    public static int stepUnit = 10;

    /**
     * Key bits for the quick-time prompts in updateChase; selectedSlots holds indices into this
     * table.
     */
    public static final int[] keyMasks = {2, 8, 32, 128, 16};

    /**
     * Maps a keyMasks index to the frame of sprite 23 that draw shows for that key.
     */
    public static final int[] frameIndexMap = {0, 1, 3, 4, 2};

    /**
     * Number of quick-time keys per difficulty, indexed by GameMain.difficulty; the largest entry
     * sizes selectedSlots.
     */
    public static final int[] partySizes = {1, 2, 3, 4};

    public static byte[] selectedSlots = new byte[GameEntity.partySizes[3]];

    /**
     * Indices of up to 10 entities carried by a type 6 entity, -1 for empty. It is static, so all
     * type 6 entities share one list.
     */
    static int[] carriedEntities = new int[10];

    /**
     * Vertical offset of a turret's muzzle above its origin.
     */
    static int aimOffsetY = 15;

    /**
     * Horizontal muzzle offset. updateTurret overwrites it from args[3], and being static the
     * value stays for every later user.
     */
    static int aimOffsetX = 16;

    /**
     * Computed once at class load from the initial aimOffsetY, giving 19; later changes to
     * aimOffsetY do not alter it. Used as the beam height when a turret has no args[2].
     */
    static int ledgeY = GameEntity.aimOffsetY + 4;

    /**
     * x and y offsets of the type 45 text label from the entity, with x mirrored by facing and y
     * negated when flipped.
     */
    public static final int[] labelOffset = {30, -12};

    /**
     * Set by tutorial prompts whose key slot is 0 and cleared when a type 45 entity deactivates.
     */
    public static boolean cutsceneFlag;

    public static boolean scriptLock;

    public static GameEntity lockedEntity;

    /**
     * Key masks a type 45 prompt waits for, indexed by args[0] or args[1].
     */
    public static final int[] buttonMasks = {65552, 16386, 512, 32896, 81938};

    /**
     * Pool of up to 4 type 8 entities with args[1] equal to 3, filled by initFromType and drawn
     * from by launchFromPool.
     */
    public static GameEntity[] cameraTargets = new GameEntity[4];

    /**
     * Pairs of x and y offsets from a type 39 origin to its beam start, indexed by direction times
     * 2 for directions 0 to 3; the x part is negated when facing left.
     */
    public static final int[] directionOffsets = {0, 6, 5, 6, 3, 6, 6, 6};

    /**
     * Ring of up to 8 type 35 projectiles registered by initFromType; nextSpawn cycles through the
     * filled prefix.
     */
    public static GameEntity[] spawnQueue = new GameEntity[8];

    /**
     * Current ring position in spawnQueue.
     */
    public static int spawnIndex;

    public static GameEntity[] frameDirty = new GameEntity[12];

    /**
     * Hitbox as left, top, right and bottom byte offsets from the origin for a right-facing
     * entity. loadHitBox refreshes it from the sprite when the frame changes, and callers mirror
     * it when facingLeft is set.
     */
    public byte[] hitBox = new byte[4];

    /**
     * Collision box of whichever entity last called loadCollisionBox. Being shared, it must be
     * loaded right before touchesCollisionBox reads it.
     */
    public static byte[] collisionBox = new byte[4];

    /**
     * Tiles sampled by probeCorners: front top, front bottom, back top, back bottom and the
     * origin, where front is the hitbox right edge turned toward the facing.
     */
    public static byte[] probeTiles = new byte[5];

    /**
     * Column in the active script's data that drives this entity, or -1; while it is 0 or more,
     * update runs playScript instead of normal behavior.
     */
    public int scriptSlot = -1;

    /**
     * Shared buffer for saveState and restoreState; each call advances saveCursor by the number of
     * values it handles.
     */
    public static int[] saveBuffer;

    public static int saveCursor;

    /**
     * Reads the entity count, then one record per entity: a type byte followed by the fields
     * readData parses. Codes 1 and 2 become a Player2 with type 1 and codes 33 and 34 a Fighter
     * with type 33, so later code only tests 1 and 33. The layer lists are recreated here with
     * room for 40 each.
     */
    public static void loadEntities(DataInputStream stream) throws Exception {
        entityCount = stream.readUnsignedShort();
        entities = new GameEntity[entityCount];
        layer1Entities = new GameEntity[40];
        layer2Entities = new GameEntity[40];
        layer3Entities = new GameEntity[40];
        layer4Entities = new GameEntity[40];
        for (int i = 0; i < entityCount; i++) {
            int entityType = stream.readUnsignedByte();
            GameEntity entity;
            switch (entityType) {
                case 1:
                case 2:
                    entityType = 1;
                    player = new Player2();
                    entity = player;
                    break;
                case 33:
                case 34:
                    entityType = 33;
                    entity = new Fighter();
                    break;
                default:
                    entity = new GameEntity();
                    break;
            }
            entities[i] = entity;
            // index and type must be set before readData, because readData's sprite override tests
            // type.
            entity.index = i;
            entity.type = entityType;
            entity.readData(stream);
        }
    }

    /**
     * Parses one record in stream order: sprite byte (255 for none), animation byte, flags short,
     * argument count, x, y, four bound offsets added to x or y, then the arguments. For example x
     * 100 with a left offset of -20 gives boundLeft 80.
     */
    private void readData(DataInputStream dis) throws Exception {
        int spriteId = dis.readUnsignedByte();
        // With the special intro on, player and fighter records use sprite 1 whatever the stream
        // says.
        if (GameMain.hasSpecialIntro) {
            switch (type) {
                case 1:
                case 33:
                    spriteId = 1;
                    break;
            }
        }
        if (spriteId != 255) {
            sprite = Sprite.sprites[spriteId];
        } else {
            sprite = null;
        }
        frameId = dis.readUnsignedByte();
        flags = dis.readUnsignedShort();
        facingLeft = (flags & 0x1) != 0;
        flippedVertical = (flags & 0x2) != 0;
        // The argument count is read here, but the array is filled only after the position and
        // bounds, matching the record layout.
        int n = dis.readUnsignedByte();
        x = (int) dis.readShort();
        fixedX = x << 8;
        y = (int) dis.readShort();
        fixedY = y << 8;
        boundLeft = x + (int) dis.readShort();
        boundTop = y + (int) dis.readShort();
        boundRight = x + (int) dis.readShort();
        boundBottom = y + (int) dis.readShort();
        args = new short[n];
        for (int i = 0; i < n; ++i) {
            args[i] = dis.readShort();
        }
    }

    /**
     * Checks every entity against the camera: visible ones are activated if needed and added to
     * their layer list, and active ones out of view are deactivated. The mask 0x40000090 combines
     * 0x40000000, 0x80 and 0x10, so activation needs none of them set; deactivation off screen
     * needs neither 0x40000000 nor 0x10.
     */
    public static void classifyVisible(int cameraX, int cameraY) {
        layer1Count = 0;
        layer2Count = 0;
        layer3Count = 0;
        layer4Count = 0;
        for (int i = 0; i < entityCount; ++i) {
            final GameEntity entity = entities[i];
            if (entity.isVisibleIn(cameraX, cameraY)) {
                if (!entity.active && (entity.flags & 0x40000090) == 0x0) {
                    entity.activate();
                }

                switch (entity.layer) {
                    case 1:
                        // A layer 1 type 30 entity is listed for drawing only with flag 0x20;
                        // otherwise it stays active but is left out of the list.
                        if (entity.type == 30 && (entity.flags & 0x20) == 0x0) {
                            break;
                        }
                        GameEntity.layer1Entities[layer1Count++] = entity;
                        break;
                    case 2:
                        GameEntity.layer2Entities[layer2Count++] = entity;
                        break;
                    case 3:
                        GameEntity.layer3Entities[layer3Count++] = entity;
                        break;
                    case 4:
                        GameEntity.layer4Entities[layer4Count++] = entity;
                        break;
                }
            } else if (entity.active && (entity.flags & 0x40000010) == 0x0) {
                entity.deactivate(false);
            }
        }
    }

    /**
     * Inclusive test of a point against the bound rectangle; a rectangle collapsed to one point
     * still contains that point.
     */
    public boolean containsPoint(final int x, final int y) {
        return boundRight >= x && boundLeft <= x && boundBottom >= y && boundTop <= y;
    }

    /**
     * Brings the entity into play. The first blocks run on each call for certain types, including
     * ones already active; the part guarded by !active runs only on the transition and adds the
     * entity to activeEntities, so repeated calls do not duplicate it. GameMain.scrollChanged is
     * set on every call.
     */
    public void activate() {
        if (type == 33 || type == 30 || type == 49 || type == 42 || type == 60) {
            if (type == 33) {
                // A fighter with a non-zero subState resumes its saved state and facing when the
                // meter is not full, or when it is not in state 70 and has neither 0x10 nor 0x20;
                // if its path is on, the path restarts from record 0 when it had stopped at an
                // end.
                if ((state != 70 && (flags & 0x10) == 0x0 && (flags & 0x20) == 0x0 || !GameMain.meterFull) && subState != 0 && isInteractable()) {
                    ((Fighter) this).setMode(0);
                    setState(savedState);
                    facingLeft = savedFacing;
                    if ((flags & 0x8) != 0x0 && args[animArgIndex] != -1) {
                        if (atBoundary) {
                            animFrame = 0;
                            atBoundary = false;
                        }
                        updateAnimation();
                    }
                }
            } else if (type == 30) {
                GameMain.playSound(-1);
            }
            // Unhides these types unless bit 0x40000000 keeps the hidden bit.
            if ((flags & 0x40000000) == 0x0) {
                flags &= 0xffffffbf;
            }
        }

        if (type == 45) {
            // A type 45 prompt already ended by an event does not come back, and on difficulty 2
            // or higher prompts with savedFrameId 8 or above and a negative args[0] are skipped.
            if ((flags & 0x80) != 0x0 || GameMain.difficulty >= 2 && savedFrameId >= 8 && args[0] < 0) {
                return;
            }
            if (args[0] >= 0) {
                GameMain.clearKeys(~0xE0000); // 主要是清除功能键的指定 (0x20000 | 0x40000 | 0x80000)
            }
            flags &= 0xffffffbf;
        } else if (type == 49) {
            timer = 0;
            // A type 49 chase re-entered from subState 4 goes back to 3 and from 5 to 1, each
            // restarting at state 0.
            if (subState == 4) {
                subState = 3;
                state = 0;
            } else if (subState == 5) {
                subState = 1;
                state = 0;
            } else if ((flags & 0x8) == 0x0) {
                GameMain.playSound(12);
            }
        } else if (type == 24 && (args[0] == 9 || args[0] == 10) && active) {
            deactivate(true);
            return;
        }

        if (!active) {
            active = true;
            activeEntities.addElement(this);
            // Type 19 starts script args[0], passing whether args[1] is 1 as the third argument.
            // The first activation marks it hidden with 0x40; on later ones that bit is already
            // set, so it moves to the view centre and passes true as the second argument.
            if (type == 19) {
                final boolean toggle = args[1] == 1;
                if ((flags & 0x40) == 0x0) {
                    flags |= 0x40;
                    GameMain.enterScript(args[0], false, toggle);
                } else {
                    setPosition(GameMain.cameraX + 120, GameMain.cameraY + 120);
                    GameMain.enterScript(args[0], true, toggle);
                }
            } else if (type == 28) {
                if (state == 0) {
                    // Type 28 shows the even animation of its pair, frameId rounded down to even
                    // (5 gives 4); deactivate shows the odd one.
                    playAnimation(frameId / 2 * 2);
                }
            } else if (type == 56) {
                // Type 56 resets its wait from args[4], its counters and its saved animation and
                // facing.
                waitTicks = args[4];
                counter = (timer = 0);
                auxCounter = (auxTimer = 0);
                playAnimation(savedFrameId);
                facingLeft = savedFacing;
            } else if (type == 68) {
                // Type 68 bounds span the map from x 0 to 240 plus 20 pixels per map column, so it
                // stays visible at any horizontal scroll.
                boundLeft = 0;
                boundRight = 240 + GameMain.mapWidth * 20;
                boundTop = 0;
                flags &= 0xffffffbf;
                GameEntity.focusEntity = this;
            } else if (type == 20) {
                // Type 20 waits args[1] ticks before checking; unless its mode is 2 it gets 0x10
                // so it keeps working off screen.
                waitTicks = args[1];
                if (args[0] != 2) {
                    flags |= 0x10;
                }
            } else if (type == 3 || type == 55 || type == 7) {
                GameEntity.interactiveEntities.addElement(this);
            } else if (type == 71) {
                flags |= 0x10;
            } else if (type == 27) {
                updateSwitch2();
            }
            // Clears the ended-by-event bit so a reactivated entity counts as live again.
            flags &= 0xffffff7f;
        }
        GameMain.scrollChanged = true;
    }

    /**
     * Takes the entity out of activeEntities. byEvent marks it with 0x80, which classifyVisible
     * reads as do not reactivate; the type branches then undo or finish per-type effects, and the
     * second switch runs only for event endings.
     */
    public void deactivate(final boolean byEvent) {
        active = false;
        activeEntities.removeElement(this);
        if (byEvent) {
            flags |= 0x80;
        }

        // Types 42, 60 and 59 also hide themselves.
        if (type == 42 || type == 60 || type == 59) {
            flags |= 0x40;
        } else if (type == 30 || type == 49) {
            // nothing to undo for these types
        } else if (type == 24) {
            // Type 24 in mode 2 fires GameMain timer 4 and phase 7 with args[2] and args[3] when
            // its counter, raised once per update, has not passed args[1]; in mode 1 it fires only
            // while counter is still 0.
            if (args[0] == 2) {
                if (counter <= args[1]) {
                    GameMain.setTimer(4, args[2]);
                    GameMain.setPhase((byte) 7, args[3]);
                }
            } else if (args[0] == 1 && counter == 0) {
                GameMain.setTimer(4, args[2]);
                GameMain.setPhase((byte) 7, args[3]);
            }
        } else if (type == 45) {
            flags |= 0x40;
            GameEntity.cutsceneFlag = false;
        } else if (type == 35) {
            // Type 35 returns to its saved point and collapses its bounds to that point, so later
            // visibility tests use that single spot.
            setPosition(savedX, savedY);
            boundLeft = (boundRight = savedX);
            boundBottom = (boundTop = savedY);
        } else if (type == 3 || type == 55 || type == 7) {
            GameEntity.interactiveEntities.removeElement(this);
        } else if (type == 8) {
            // Type 8 in pool mode (args[1] 3) unhides, returns home, resets to state 0 and
            // restores its saved animation so launchFromPool can use it again.
            if (args[1] == 3) {
                flags &= 0xffffffbf;
                setPosition(savedX, savedY);
                setState(0);
                playAnimation(savedFrameId);
            }
        } else if (type == 71) {
            // Type 71 clears the tiles under its bounds, with tile counts taken from the height
            // and the width divided by 20; 60 by 40 pixels gives 3 and 2.
            GameMain.setTileWithUndo(boundLeft, boundTop, (boundBottom - boundTop) / 20, (boundRight - boundLeft) / 20, (byte) 0);
        } else if (type == 28) {
            // Type 28 switches to the odd animation of its pair.
            playAnimation(frameId / 2 * 2 + 1);
        } else if (type == 19 && args[2] > 0) {
            final GameEntity e = GameEntity.entities[args[2]];
            if (e.type == 58) {
                e.update();
            } else {
                e.activate();
            }
        }
        if (byEvent) {
            switch (type) {
                case 21: {
                    // Clears the three tiles at y - 50 that initFromType and restoreState make
                    // blocking for type 21.
                    GameMain.setTileWithUndo(x, y - 50, 3, 1, (byte) 0);
                    break;
                }
                case 10: {
                    // Type 10 hides itself and, when args[1] names an entity, moves it to this
                    // position, unhides it and activates it in its place.
                    flags |= 0x40;
                    if (args[1] != -1) {
                        GameEntity.entities[args[1]].setPosition(x, y);
                        GameEntity.entities[args[1]].flags &= 0xffffffbf;
                        GameEntity.entities[args[1]].activate();
                        break;
                    }
                    break;
                }
            }
        }
        GameMain.scrollChanged = true;
    }

    /**
     * Restarts the path at the current record when the path is enabled: loads the record, clears
     * the wait and, unless flag 0x10 is set, jumps to its waypoint (type 6 excepted) and runs its
     * action.
     */
    public void resetAnimation() {
        if ((flags & 0x8) != 0x0 && args[animArgIndex] != -1) {
            loadFrameData(animFrame);
            waitTicks = 0;
            atBoundary = false;
            if ((flags & 0x10) == 0x0) {
                if (type != 6) {
                    setPosition(targetX, targetY);
                }
                applyAction();
            }
        }
    }

    /**
     * Reads path record frameIdx, 8 bytes from offset frameIdx times 8: bytes 0-1 and 2-3 are
     * big-endian signed x and y, byte 4 the action, 5 the length, 6 the signed sound and 7 the
     * wait. For example bytes 0x01 and 0x2C give targetX 300.
     */
    public void loadFrameData(final int frameIdx) {
        final byte[] frames = GameMain.actorScripts[args[animArgIndex]];
        final int offset = frameIdx << 3;
        frameLength = (short) (frames[offset + 5] & 0xFF);
        waitTicks = (short) (frames[offset + 7] & 0xFF);
        soundId = frames[offset + 6];
        actionCode = (short) (frames[offset + 4] & 0xFF);
        targetX = (short) (frames[offset + 0] << 8 | (frames[offset + 1] & 0xFF));
        targetY = (short) (frames[offset + 2] << 8 | (frames[offset + 3] & 0xFF));
    }

    /**
     * Decides whether the waypoint is reached. Moving past it counts: velocity and remaining
     * distance of opposite sign mean overshoot, so velocityX 512 with targetX - x of -3 returns
     * true. Otherwise an axis with no velocity is ignored and the entity must be within 6 pixels
     * by distanceApprox.
     */
    public boolean isAtTarget() {
        if (waitTicks != 0 || atBoundary) {
            return false;
        }
        int tx = targetX;
        int ty = targetY;
        if (velocityX == 0) {
            tx = x;
        }
        if (velocityY == 0) {
            ty = y;
        }
        if (velocityX * (targetX - x) < 0) {
            return true;
        }
        if (velocityY * (targetY - y) < 0) {
            return true;
        }
        return isNear(tx, ty, 6);
    }

    /**
     * Runs when a waypoint is reached: takes wait, sound and action from the record just reached,
     * adjusts the direction, advances to the next record and aims at it. Velocity is the pixel
     * distance in fixed point over frameLength, so 40 pixels in 10 ticks gives 1024, four pixels a
     * tick.
     */
    public void loadAnimFrame() {
        final byte[] frames = GameMain.actorScripts[args[animArgIndex]];
        int n = animFrame * 8;
        waitTicks = (short) (frames[n + 7] & 0xFF);
        soundId = frames[n + 6];
        actionCode = (short) (frames[n + 4] & 0xFF);
        // Actions 13 and 18 reverse at their record, and 12 bounces between the first and last
        // record.
        if (actionCode == 13 && animDirection == 0) {
            animDirection = 1;
        }
        if (actionCode == 18 && animDirection == 1) {
            animDirection = 0;
        }
        if (actionCode == 12) {
            if (animFrame == 0) {
                animDirection = 0;
            } else if (animFrame == (GameMain.actorScripts[args[animArgIndex]].length >> 3) - 1) {
                animDirection = 1;
            }
        }
        advanceFrame();
        n = animFrame * 8;
        if (animDirection == 0) {
            frameLength = (short) (frames[n + 5] & 0xFF);
        } else {
            frameLength = (short) (frames[n + 5 + 8] & 0xFF);
        }
        targetX = (short) (frames[n + 0] << 8 | (frames[n + 1] & 0xFF));
        targetY = (short) (frames[n + 2] << 8 | (frames[n + 3] & 0xFF));
        velocityX = (targetX - x << 8) / frameLength;
        velocityY = (targetY - y << 8) / frameLength;
    }

    /**
     * Counts down the path pause; type 33 waits are not counted here.
     */
    public void tickWait() {
        if (type != 33 && waitTicks > 0) {
            --waitTicks;
        }
    }

    /**
     * Per-tick path step: at the waypoint it loads the next record and runs its action, otherwise
     * it counts down the wait.
     */
    public void updateAnimation() {
        if ((flags & 0x8) != 0x0 && args[animArgIndex] != -1) {
            boolean hit = isAtTarget();
            // Type 5 keeps the player crouching while its path runs and holds two ticks at each
            // waypoint while it is more than 205 pixels ahead of the player.
            if (type == 5) {
                GameEntity.player.crouching = true;
                if (hit) {
                    setPosition(targetX, targetY);
                    if (x - player.x > 205) {
                        waitTicks = 2;
                        hit = false;
                    }
                }
            }
            if (hit) {
                loadAnimFrame();
                applyAction();
            } else {
                tickWait();
            }
        }
    }

    /**
     * Runs a path record's action: 8 restarts the path from record 0, 2 goes to state 3, 3
     * launches a pooled entity from the hitbox left edge, 0 stops, 7 ends by event, 13 puts type
     * 55 in state 1 and 9 toggles type 30 between states 2 and 0. Other codes do nothing here.
     */
    public void applyAction() {
        switch (actionCode) {
            case 8: {
                animFrame = 0;
                atBoundary = false;
                break;
            }
            case 13: {
                if (type == 55) {
                    setState(1);
                    break;
                }
                break;
            }
            case 2: {
                setState(3);
                break;
            }
            case 3: {
                launchFromPool(x + mirrorOffset(hitBox[0]), y);
                break;
            }
            case 0: {
                velocityY = 0;
                velocityX = 0;
                break;
            }
            case 7: {
                deactivate(true);
                break;
            }
            case 9: {
                if (type == 30) {
                    if (state != 2) {
                        setState(2);
                        break;
                    }
                    setState(0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Steps animFrame one record in animDirection and clamps it to the record range. Reaching an
     * end sets atBoundary unless the current action is one of the looping ones, 12, 13 or 18.
     */
    public void advanceFrame() {
        if (animDirection == 0) {
            ++animFrame;
        } else {
            --animFrame;
        }
        final int maxFrame = GameMain.actorScripts[args[animArgIndex]].length >> 3;
        if (animFrame >= maxFrame) {
            animFrame = maxFrame - 1;
            if (actionCode != 13 && actionCode != 18 && actionCode != 12) {
                atBoundary = true;
            }
        }
        if (animFrame < 0) {
            animFrame = 0;
            if (actionCode != 13 && actionCode != 18 && actionCode != 12) {
                atBoundary = true;
            }
        }
    }

    /**
     * Approximate distance test; gridRange is in pixels.
     */
    public boolean isNear(final int nextX, final int nextY, final int gridRange) {
        return GameMain.distanceApprox(x - nextX, y - nextY) <= gridRange;
    }

    /**
     * Starts an animation forward without restarting it when it is already set.
     */
    public void playAnimation(final int nextFrame) {
        setAnimationEx(nextFrame, false, false);
    }

    public void setAnimation(final int nextFrame, final boolean reset) {
        setAnimationEx(nextFrame, reset, false);
    }

    /**
     * Sets an animation and its frame. A new animation id, or reset, restarts at the first frame
     * (the last when reversed) unless the same animation had already finished, in which case it
     * only steps on; a negative id marks the animation finished. Each path reloads the hitbox and
     * clears queuedAction.
     */
    public void setAnimationEx(final int nextFrame, final boolean reset, final boolean reversed) {
        if (sprite == null) {
            return;
        }
        reverseAnim = reversed;
        if (reset || frameId != nextFrame) {
            frameId = nextFrame;
            if (frameId >= 0) {
                if (lastFrameId != frameId || !animFinished) {
                    if (reverseAnim) {
                        animIndex = sprite.getFrameCount(frameId) - 1;
                    } else {
                        animIndex = 0;
                    }
                    spriteFrame = sprite.getFrameIndex(frameId, animIndex);
                } else if (reverseAnim) {
                    if (animIndex != sprite.getFrameCount(frameId) - 1) {
                        advanceAnimation();
                    }
                } else if (animIndex != 0) {
                    advanceAnimation();
                }
                loadHitBox();

                int n = 1;
                if (facingLeft) {
                    n = -1;
                }
                if (type == 1) {
                    // For the player, four values per animation give starting velocity x and y and
                    // acceleration x and y; only the x parts take the facing sign.
                    final int n2 = Sprite.frameFlags[frameId] << 2;
                    velocityX = Math.abs(Sprite.extraData[n2 + 0]) * n;
                    velocityY = Sprite.extraData[n2 + 1];
                    accelX = Math.abs(Sprite.extraData[n2 + 2]) * n;
                    accelY = Sprite.extraData[n2 + 3];
                }
                frameTick = 0;
                lastFrameId = frameId;
                animFinished = false;
            } else {
                animFinished = true;
            }
            queuedAction = -1;
        } else {
            loadHitBox();
            queuedAction = -1;
        }
    }

    /**
     * Turns around and points the horizontal velocity and acceleration the new way while keeping
     * their size: velocityX 300 facing right becomes -300.
     */
    public void flipDirection() {
        facingLeft = !facingLeft;
        velocityX = Math.abs(velocityX) * (facingLeft ? -1 : 1);
        accelX = Math.abs(accelX) * (facingLeft ? -1 : 1);
    }

    /**
     * Moves one tick through the animation: after getFrameFlags ticks on the current frame it
     * steps to the next, wrapping or holding at the end by canRepeat and queuedAction, then
     * refreshes the image index and hitbox.
     */
    public void advanceAnimation() {
        if (frameId < 0 || sprite == null) {
            return;
        }
        ++frameTick;
        if (frameTick < sprite.getFrameFlags(frameId, animIndex)) {
            return;
        }

        if (reverseAnim) {
            --animIndex;
            if (animIndex < 0) {
                animFinished = true;
                if (canRepeat && queuedAction >= -1) {
                    animIndex = sprite.getFrameCount(frameId) - 1;
                } else {
                    ++animIndex;
                }
            }
        } else {
            ++animIndex;
            if (animIndex >= sprite.getFrameCount(frameId)) {
                animFinished = true;
                if (canRepeat && queuedAction >= -1) {
                    animIndex = 0;
                } else {
                    --animIndex;
                }
            }
        }

        spriteFrame = sprite.getFrameIndex(frameId, animIndex);
        // Type 1 keeps its previous hitbox once the animation has finished.
        if (type != 1 || !animFinished) {
            loadHitBox();
        }

        frameTick = 0;
    }

    /**
     * Tests against a 240 by 240 view at the camera and caches the answer in visible. Type 1 is
     * always visible without updating the cache; types 3 and 5 and a non-interactable type 33 use
     * their hitbox around the current position, reaching 40 pixels further up, and all others use
     * their bound rectangle.
     */
    public boolean isVisibleIn(final int cameraX, final int cameraY) {
        if (type == 1) {
            return true;
        }
        if ((type != 33 || isInteractable()) && type != 3 && type != 5) {
            return (visible = (boundRight >= cameraX && boundLeft <= cameraX + 240 && boundBottom >= cameraY && boundTop <= cameraY + 240));
        }
        return (visible = ((facingLeft ? (x - hitBox[0]) : (x + hitBox[2])) >= cameraX && (facingLeft ? (x - hitBox[2]) : (x + hitBox[0])) <= cameraX + 240 && y + hitBox[3] >= cameraY && y + hitBox[1] - 40 <= cameraY + 240));
    }

    /**
     * Origin-only test against the 240 by 240 view, edges included.
     */
    public boolean isInsideView(final int cameraX, final int cameraY) {
        return x >= cameraX && x <= cameraX + 240 && y >= cameraY && y <= cameraY + 240;
    }

    /**
     * True when the whole unmirrored hitbox lies inside the view.
     */
    public boolean isFullyInside(final int cameraX, final int cameraY) {
        return x + hitBox[0] >= cameraX && x + hitBox[2] <= cameraX + 240 && y + hitBox[1] >= cameraY && y + hitBox[3] <= cameraY + 240;
    }

    /**
     * Draws the sprite at the camera-relative position, then any type-specific overlay; entities
     * with 0x40 draw nothing. Inactive entities also advance their animation here, except on
     * screen mode 7.
     */
    public void draw(final Graphics g, final int cameraX, final int cameraY) {
        if ((flags & 0x40) != 0x0) {
            return;
        }
        // Types 60 and 68 follow the camera: 60 is pinned to the view centre and 68 only
        // horizontally.
        if (type == 60) {
            x = cameraX + 0 + 120;
            y = cameraY + 120;
        } else if (type == 68) {
            x = cameraX + 120 + 0;
        }
        // Exceptions from the sprite draw are caught and ignored, so the overlays below still run.
        try {
            if (sprite != null) {
                sprite.drawFrameFlipped(g, x - cameraX, y - cameraY, facingLeft, flippedVertical, spriteFrame, drawMode, true);
            }
        } catch (Exception ex) {
        }

        if (type == 39 && active) {
            if (targetX > 0 && targetY > 0) {
                // Animations 7 to 10 map to directions 3 to 0, the same mapping updateLaserSight
                // uses when it picks the animation.
                final int direction = 3 - (frameId - 7);

                final int lx = x + (facingLeft ? (-GameEntity.directionOffsets[direction * 2]) : GameEntity.directionOffsets[direction * 2]);
                final int ly = y + GameEntity.directionOffsets[direction * 2 + 1];

                if (collidingFlag == 1) {
                    GameMain.currentGraphics.setColor(-65536);
                } else {
                    GameMain.currentGraphics.setColor(-16711936);
                }
                GameMain.currentGraphics.drawLine(lx - cameraX, ly - cameraY, targetX - cameraX, targetY - cameraY);
            }
        } else if (type == 49) {
            if (subState == 2) {
                if (state == 1) {
                    final Sprite spr = Sprite.sprites[24];
                    if (facingLeft) {
                        spr.drawFrame(g, 120, y - GameMain.cameraY, 9, timer, false);
                    } else {
                        spr.drawFrame(g, 120, y - GameMain.cameraY, 10, timer, false);
                    }
                }
            } else if (subState == 1) {
                if (state == 7) {
                    if (timer > 15) {
                        Sprite.sprites[23].drawFrame(g, 220, y - GameMain.cameraY, 2, timer, false);
                    }
                } else if (state == 2) {
                    Sprite.setClipRect(g, 0, 0, 240, 240);
                    g.setColor(-65536);
                    // Struggle bar for the chase: counter 0 to 100 becomes 0 to 40 pixels, growing
                    // up from y 130 inside a 40 pixel frame, so counter 50 draws 20 pixels.
                    final int barHeight = counter * 40 / 100;
                    g.fillRect(70, 130 - barHeight, 6, barHeight);
                    g.setColor(-16777216);
                    g.drawRect(70, 90, 6, 40);
                    Sprite.sprites[23].drawFrame(g, 220, y - GameMain.cameraY, 2, timer, false);
                    if (auxTimer > 0 && timer < 6) {
                        Sprite.sprites[24].drawFrame(g, x - GameMain.cameraX, y - GameMain.cameraY, 14, timer / 2, false);
                    }
                } else if (state == 6) {
                    Sprite.sprites[24].drawFrame(g, x - GameMain.cameraX, y - GameMain.cameraY, 20, timer / 2, false);
                }
            } else if (subState == 3) {
                if (state == 2) {
                    Sprite.sprites[23].drawFrame(g, 220, y - GameMain.cameraY, 3, timer, false);
                }
            } else if (subState == 7) {
                if (state == 2) {
                    // The quick-time bar shrinks over 30 ticks; keys already pressed, below
                    // auxCounter, are no longer drawn, and the row is centred by half the key
                    // count times 15 pixels.
                    GameMain.drawProgressBar(g, 120, 150, 40, 40 - timer * 40 / 30, -65536);
                    final Sprite keySprite = Sprite.sprites[23];
                    final int rowX = 140 - partySizes[GameMain.difficulty] / 2 * 15;
                    for (int slot = auxCounter; slot < partySizes[GameMain.difficulty]; ++slot) {
                        keySprite.drawFrame(g, rowX + 15 * slot, 150, GameEntity.frameIndexMap[GameEntity.selectedSlots[slot]], timer, false);
                    }
                }
            } else if (subState == 9) {
                Sprite.sprites[24].drawFrame(g, player.x - GameMain.cameraX, player.y - GameMain.cameraY, 15, timer / 3, false);
            }
        } else if (type == 41) {
            if (counter >= 0) {
                if (args[0] == 1) {
                    GameMain.drawTextLine(GameMain.currentGraphics, counter, x - GameMain.cameraX, y - GameMain.cameraY, 17, 0, 0);
                } else if (args[0] == 2) {
                    GameMain.drawPopup(counter, x, y, 1);
                }
            }
        } else if (type == 4 || type == 1) {
            // Aim lines for some player animations: 123 draws from the collision box centre, the
            // others lift offsetY a tile at a time until tileAhead finds a 0 tile, then snap to
            // the next tile line, so y 105 with offsetY 0 gives groundY 120.
            int offsetY = 0;
            if (frameId == 123) {
                loadCollisionBox();
                offsetY = -100 + (collisionBox[1] + collisionBox[3]) / 2;
                GameMain.queueDraw(2, -15131892, x + mirrorOffset(collisionBox[0] + collisionBox[2]) / 2, y + (collisionBox[1] + collisionBox[3]) / 2, x, (y + offsetY) / 20 * 20 + 20);
            } else if (frameId == 116 || frameId == 111 || frameId == 116 || frameId == 119 || frameId == 120) {
                while (tileAhead(10, offsetY) != 0) {
                    offsetY -= 20;
                }
                loadCollisionBox();
                final int groundY = (y + offsetY) / 20 * 20 + 20;
                if (groundY < y + collisionBox[1]) {
                    GameMain.queueDraw(2, -15131892, x + mirrorOffset(collisionBox[2]), y + collisionBox[1], x, groundY);
                    GameMain.queueDraw(2, -15131892, x, groundY, x + mirrorOffset(40), groundY);
                } else {
                    GameMain.queueDraw(2, -15131892, x + mirrorOffset(collisionBox[2]), y + collisionBox[1], x + mirrorOffset(40), groundY);
                }
                GameMain.queueDraw(2, -15131892, x + mirrorOffset(collisionBox[0]), y + collisionBox[3], x + mirrorOffset(collisionBox[0]), y + 480);
            }
        } else if (type == 68) {
            // Draws a band of horizontal lines from the surface down to y 270, on alternate rows,
            // each start shifted one pixel from the last and the green and blue value dropping by
            // colorStep; surfaceY 144 gives 126 rows and a step of 2.
            g.setStrokeStyle(1);
            final int surfaceY = this.y - cameraY;
            if (surfaceY < 270) {
                final int colorStep = 252 / (270 - surfaceY);
                int colorValue = 126;
                int lineOffset = 0;
                for (int lineY = surfaceY; lineY < 270; ++lineY) {
                    if (lineY >= 0) {
                        g.setColor(0, colorValue, colorValue);
                        g.drawLine(0 + lineOffset, lineY, 240, lineY);
                    }
                    // Together with the loop's own increment this moves two rows per pass.
                    ++lineY;
                    lineOffset = 1 - lineOffset;
                    colorValue -= colorStep;
                }
            }
            g.setStrokeStyle(0);
        } else if (type == 56) {
            // Turret beam while its beam is on (counter 1) and it is not on the firing animation,
            // from the muzzle to the column updateTurret stored in auxCounter.
            if (counter == 1 && frameId != 1) {
                GameMain.currentGraphics.setColor(-65536);
                final int lx = (facingLeft ? (x - cameraX - aimOffsetX) : (x - cameraX + aimOffsetX));
                final int ly = y - cameraY - aimOffsetY;
                GameMain.currentGraphics.drawLine(lx, ly, auxCounter - cameraX, ly);
            }
        } else if (type == 45) {
            final short textId = args[2];
            if (textId != -1 && frameId == 9) {
                // Wraps the string to 124 pixels and places the label beside the entity, mirrored
                // by facing and placed below when flipped; lineShift is 14 for one line and 21 for
                // more.
                final String[] lines = GameMain.splitString(GameMain.getString(textId), 124);
                final int textHeight = lines.length * (GameMain.fontHeights[0] + 1);
                final int labelX = facingLeft ? (this.x - GameEntity.labelOffset[0]) : (this.x + GameEntity.labelOffset[0]);
                final int lineShift = (lines.length == 1) ? 14 : 21;
                final int labelY = flippedVertical ? (this.y - GameEntity.labelOffset[1] - textHeight / 2 + lineShift) : (this.y + GameEntity.labelOffset[1] - textHeight / 2 - 20);
                GameMain.drawWrappedText(GameMain.currentGraphics, textId, labelX - cameraX, labelY - cameraY, 240, 1, 1000, 1000, 0, 3, facingLeft ? 8 : 4, 5);
            }
        } else if (type == 63) {
            // Static of 40 random points on alternate auxTimer ticks while the grenade is in state
            // 2 and both the player and the grenade lie inside its bounds.
            if (auxTimer % 2 == 0 && state == 2 && containsPoint(player.x, player.y) && containsPoint(x, y)) {
                g.setColor(-3877396);
                for (int i = 0; i < 40; ++i) {
                    final int px = GameMain.randomRange(0, 240);
                    final int py = GameMain.randomRange(0, 240);
                    g.drawLine(px, py, px, py);
                }
            }
        }
        // Entities that are not active still animate here, except in screen mode 7.
        if (!active && GameMain.screenMode != 7) {
            advanceAnimation();
        }
    }

    /**
     * Draws an arbitrary frame at screen coordinates, passing false as the last draw flag where
     * draw passes true.
     */
    public void drawSprite(final Graphics g, final int x, final int y, final boolean flipX, final boolean flipY, final int frame, final int drawMode) {
        sprite.drawFrameFlipped(g, x, y, flipX, flipY, frame, drawMode, false);
    }

    /**
     * Paints the four layer lists in order, so later layers cover earlier ones; shifting cameraY
     * up by 30 moves every entity 30 pixels down the screen.
     */
    public static void drawAll(final Graphics g, int cameraX, int cameraY) {
        cameraY -= 30;
        for (int i = 0; i < GameEntity.layer1Count; ++i) {
            final GameEntity entity = GameEntity.layer1Entities[i];
            // A type 32 in layer 1 is a window: it clips to its bounds and draws entity args[0]
            // inside when args[1] is 0, then restores a 240 by 320 clip.
            if (entity.type == 32) {
                Sprite.setClipRect(g, entity.boundLeft - cameraX, entity.boundTop - cameraY, entity.boundRight - entity.boundLeft, entity.boundBottom - entity.boundTop);
                if (entity.args[1] == 0 && entity.args[0] >= 0) {
                    GameEntity.entities[entity.args[0]].draw(g, cameraX, cameraY);
                }
                Sprite.setClipRect(g, 0, 0, 240, 320);
            } else {
                entity.draw(g, cameraX, cameraY);
            }
        }
        for (int j = 0; j < GameEntity.layer2Count; ++j) {
            GameEntity.layer2Entities[j].draw(g, cameraX, cameraY);
        }
        for (int k = 0; k < GameEntity.layer3Count; ++k) {
            GameEntity.layer3Entities[k].draw(g, cameraX, cameraY);
        }
        for (int l = 0; l < GameEntity.layer4Count; ++l) {
            GameEntity.layer4Entities[l].draw(g, cameraX, cameraY);
        }
    }

    /**
     * Stores the new state and runs type side effects: type 6 moves riders and sets tiles, 9 keeps
     * itself active off screen from state 1, 23 picks an animation and blocks tiles in state 0, 30
     * changes its animation or path, and 55 activates its link.
     */
    public void setState(final int nextState) {
        state = nextState;
        switch (type) {
            case 6: {
                switch (nextState) {
                    // State 0 forgets the rider and every carried entity.
                    case 0: {
                        counter = -1;
                        for (int i = 0; i < GameEntity.carriedEntities.length; ++i) {
                            GameEntity.carriedEntities[i] = -1;
                        }
                        break;
                    }
                    case 1: {
                        // State 1 starts moving: the path advances, the tiles around the platform
                        // are cleared, the rider gets input 7, and each carried entity either gets
                        // input 7 and is pulled within 20 pixels or, when not interactable, is set
                        // to this x; every carried one gets flag 0x2000000.
                        updateAnimation();
                        GameMain.setTileWithUndo(x - 20, y - 20, 2, 3, (byte) 0);
                        if (counter != -1) {
                            GameEntity.entities[counter].handleInput(7, 0, 0, 0);
                        }
                        for (int j = 0; j < GameEntity.carriedEntities.length; ++j) {
                            if (GameEntity.carriedEntities[j] != -1) {
                                final GameEntity carried = GameEntity.entities[GameEntity.carriedEntities[j]];
                                if (!carried.isInteractable()) {
                                    carried.setPosition(x, carried.y);
                                } else {
                                    carried.handleInput(7, 0, 0, 0);
                                    if (Math.abs(carried.x - x) > 20) {
                                        carried.setPosition((carried.x < x) ? (x - 20) : (x + 20), carried.y);
                                    }
                                }
                                carried.flags |= 0x2000000;
                            }
                        }
                        // The wide animation 6 also clears a row of 5 tiles at its own height.
                        if (frameId == 6) {
                            GameMain.setTileWithUndo(x - 40, y, 1, 5, (byte) 0);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // State 2 stops: the platform row gets value -127, which move and
                        // traceTiles treat as solid because bits above 0x7f are set, and the row
                        // above gets 16; the wide animation 6 covers 5 tiles from x - 40, others 3
                        // from x - 20.
                        if (frameId == 6) {
                            GameMain.setTileWithUndo(x - 40, y, 1, 5, (byte) (-127));
                            GameMain.setTileWithUndo(x - 40, y - 20, 1, 5, (byte) 16);
                        } else {
                            GameMain.setTileWithUndo(x - 20, y, 1, 3, (byte) (-127));
                            GameMain.setTileWithUndo(x - 20, y - 20, 1, 3, (byte) 16);
                        }
                        // The rider and each carried entity get input 8 (carried ones only when
                        // interactable), are lifted 16 pixels and dropped onto the new floor.
                        GameEntity rider = null;
                        if (counter != -1) {
                            rider = GameEntity.entities[counter];
                            rider.handleInput(8, 0, 0, 0);
                        }
                        if (rider != null) {
                            rider.y -= 16;
                            rider.dropToGround();
                        }
                        for (int k = 0; k < GameEntity.carriedEntities.length; ++k) {
                            GameEntity carried = null;
                            if (GameEntity.carriedEntities[k] != -1) {
                                carried = GameEntity.entities[GameEntity.carriedEntities[k]];
                                if (carried.isInteractable()) {
                                    carried.handleInput(8, 0, 0, 0);
                                }
                            }
                            if (carried != null) {
                                carried.y -= 16;
                                carried.dropToGround();
                            }
                        }
                        velocityX = 0;
                        velocityY = 0;
                        break;
                    }
                }
                break;
            }
            case 9: {
                if (nextState >= 1) {
                    flags |= 0x10;
                    break;
                }
                break;
            }
            case 23: {
                // Type 23 with savedFrameId 11 queues a draw instead of changing animation;
                // otherwise state 2 shows savedFrameId + 1, state 1 savedFrameId + 2 and state 0
                // the base animation.
                if (savedFrameId == 11) {
                    GameMain.queueDraw(1, 18, 27, 0, x, y);
                } else if (state == 2) {
                    playAnimation(savedFrameId + 1);
                } else if (state == 1) {
                    playAnimation(savedFrameId + 2);
                } else {
                    playAnimation(savedFrameId);
                }
                // State 0 blocks the tiles under the bounds and any other state frees them.
                setFrozen(state == 0);
                break;
            }
            case 30: {
                switch (nextState) {
                    case 0: {
                        playAnimation(0);
                        break;
                    }
                    case 1: {
                        // Type 30 state 1 turns its path off by clearing flag 0x8; state 2 shows
                        // animation 1 with a 10 tick timer.
                        flags &= 0xfffffff7;
                        break;
                    }
                    case 2: {
                        playAnimation(1);
                        timer = 10;
                        break;
                    }
                }
                break;
            }
            case 55: {
                if (nextState == 1 && args[1] != -1) {
                    final GameEntity linked = GameEntity.entities[args[1]];
                    if (!linked.active) {
                        linked.activate();
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * True when the tile under the hitbox centre has tile flags 0; the centre is mirrored with
     * facing.
     */
    public boolean isBlocked() {
        return GameMain.getTileFlags(x + mirrorOffset(hitBox[0] + hitBox[2]) / 2, y + (hitBox[1] + hitBox[3]) / 2) == 0;
    }

    /**
     * In this class only a type 30 entity ended by an event, bit 0x80, is not interactable.
     */
    public boolean isInteractable() {
        if (type == 30) {
            return (flags & 0x80) == 0x0;
        }
        return true;
    }

    /**
     * Handles a hit or signal from source; counter is an amount, such as the damage taken by type
     * 5.
     */
    public void onEvent(final GameEntity source, final int timerSlot, final int counter) {
        switch (type) {
            case 5: {
                // Type 5 loses counter points, flashes animation 40 and queues a return to its
                // previous animation; at 0 it plays 36, sets effect timer 24 to -2, lets the
                // player stand and activates args[1]. Example: counter 100 hit for 35 leaves 65.
                this.counter -= counter;
                final int previousFrame = this.frameId;
                playAnimation(40);
                queuedAction = previousFrame;
                if (this.counter <= 0) {
                    this.counter = 0;
                    GameMain.effectTimers[24] = -2;
                    playAnimation(36);
                    GameEntity.player.crouching = false;
                    if (args[1] != -1) {
                        GameEntity.entities[args[1]].activate();
                        break;
                    }
                    break;
                }
                break;
            }
            case 9: {
                timer = 0;
                setState(2);
                playAnimation(1);
                break;
            }
            case 10: {
                // Type 10 stops its path and motion, plays 21 and ends itself once that finishes.
                flags &= 0xfffffff7;
                velocityX = 0;
                velocityY = 0;
                playAnimation(21);
                queuedAction = -2;
                break;
            }
            case 12: {
                // Type 12 steps to its next animation, then passes 100 to each active fighter
                // inside the new collision box.
                playAnimation(frameId + 1);
                loadCollisionBox();
                for (int i = 0; i < GameEntity.activeEntities.size(); ++i) {
                    final GameEntity other = (GameEntity) GameEntity.activeEntities.elementAt(i);
                    if (other.type == 33 && other.touchesCollisionBox(this)) {
                        other.onEvent(this, 40, 100);
                    }
                }
                break;
            }
            case 13: {
                // Type 13 acts on even animations only and then steps to the odd one, so it fires
                // once per pair. Each link in args[0..3] is a type 45 prompt closed with animation
                // 10, or handled by args[4]: 0 activates (type 6 also starts moving), 2 sets state
                // 2, others play 12 and unblock the link's tiles.
                if (frameId % 2 == 0) {
                    for (int j = 0; j <= 3; ++j) {
                        if (args[j] != -1) {
                            final GameEntity linked = GameEntity.entities[args[j]];
                            if (linked.type == 45) {
                                linked.playAnimation(10);
                                linked.queuedAction = -2;
                            } else if (args[4] == 0) {
                                linked.activate();
                                if (linked.type == 6) {
                                    linked.setState(1);
                                }
                            } else if (args[4] == 2) {
                                linked.setState(2);
                            } else {
                                linked.playAnimation(12);
                                queuedAction = -2;
                                GameMain.setTilesBlocked(linked.boundLeft, linked.boundTop, linked.boundRight - linked.boundLeft + 20, linked.boundBottom - linked.boundTop + 20, false);
                            }
                        }
                    }
                    playAnimation(frameId + 1);
                    break;
                }
                break;
            }
            case 23: {
                if (state != 2) {
                    setState(2);
                    break;
                }
                break;
            }
            case 29: {
                // Type 29 sends input 49 with its position to active fighters in args[0..1], and
                // opens type 36 links by clearing their two tiles, then goes to state 2, where
                // updateBomb explodes it.
                for (int k = 0; k <= 1; ++k) {
                    if (args[k] != -1) {
                        final GameEntity linked = GameEntity.entities[args[k]];
                        if (linked.type == 33 && linked.active) {
                            linked.handleInput(49, x, y, 0);
                        } else if (linked.type == 36) {
                            GameMain.setTileWithUndo(linked.boundLeft, linked.boundTop, 1, 2, (byte) 0);
                            linked.playAnimation(8);
                            linked.queuedAction = 13;
                        }
                    }
                }
                setState(2);
                break;
            }
            case 39: {
                state = 4;
                break;
            }
            case 49: {
                // Type 49 ends the chase: flipped animation 2, subState 8, which updateChase
                // finishes after 120 ticks, and the camera back on the player.
                playAnimation(2);
                flippedVertical = true;
                subState = 8;
                GameMain.setCameraTarget(GameEntity.player, 0, false);
                break;
            }
            case 51: {
                playAnimation(9);
                queuedAction = 8;
                break;
            }
        }
    }

    // Walks a fixed-point line and records the first blocking tile or entity hit.
    public void moveTowards(int startX, int startY, final int endX, final int endY) {
        // Coordinates are fixed point. The trace samples every 2 pixels: steps is the longer span
        // halved and shifted down by 8, so a 100 pixel span (25600) gives 50 steps of 512. Tiles
        // are checked only when a sample enters a new tile, and with 0 steps the hit point is the
        // start.
        final boolean isPlayer = type == 1;
        int stepX = 0;
        int stepY = 0;
        int lastTileX = -1;
        int lastTileY = -1;
        GameEntity.pathHitIndex = -1;
        GameEntity.nearbyEntities.removeAllElements();
        for (int j = 0; j < GameEntity.activeEntities.size(); ++j) {
            final GameEntity other = (GameEntity) GameEntity.activeEntities.elementAt(j);
            // Only these types can be hit by a player trace, and type 51 only on animation 7.
            if (other.type == 33 || other.type == 39 || other.type == 9 || other.type == 23 || other.type == 13 || other.type == 54 || other.type == 29 || other.type == 12 || (other.type == 51 && other.frameId == 7)) {
                GameEntity.nearbyEntities.addElement(other);
            }
        }
        int steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) / 2 >> 8;
        if (steps > 0) {
            stepX = (endX - startX) / steps;
            stepY = (endY - startY) / steps;
        }
        GameEntity.pathHitX = endX;
        GameEntity.pathHitY = endY;
        for (int step = 0; step < steps; ++step) {
            final int tileX = (startX >> 8) / 20;
            final int tileY = (startY >> 8) / 20;
            if (tileX != lastTileX || tileY != lastTileY) {
                // The player's trace stops at solid tiles, at the view edges and on a type 2 tile
                // with a 0 tile above; other traces stop at solid tiles and view edges, and type
                // 39 also where tile flags are 0.
                if (isPlayer) {
                    if ((GameMain.getTileType(startX >> 8, startY >> 8) & ~0x7f) != 0 || startX >> 8 <= GameMain.cameraX || startX >> 8 >= GameMain.cameraX + 240
                            || startY >> 8 <= GameMain.cameraY || startY >> 8 >= GameMain.cameraY + 240
                            || GameMain.getTileType(startX >> 8, startY >> 8) == 2 && GameMain.getTileType(startX >> 8, (startY >> 8) - 20) == 0) {
                        break;
                    }
                } else if ((GameMain.getTileType(startX >> 8, startY >> 8) & ~0x7f) != 0 || startX >> 8 <= GameMain.cameraX || startX >> 8 >= GameMain.cameraX + 240
                        || startY >> 8 <= GameMain.cameraY || startY >> 8 >= GameMain.cameraY + 240 || type == 39 && GameMain.getTileFlags(startX >> 8, startY >> 8) == 0) {
                    break;
                }
                lastTileX = tileX;
                lastTileY = tileY;
            }
            final int size = GameEntity.nearbyEntities.size();
            if (isPlayer) {
                // A player trace returns at the first candidate whose hitbox, mirrored by facing
                // and one pixel taller at the bottom, holds the sample, leaving pathHit at that
                // sample.
                for (int l = 0; l < size; ++l) {
                    final GameEntity other = (GameEntity) GameEntity.nearbyEntities.elementAt(l);
                    if ((other.facingLeft ? (startX >= other.fixedX - (other.hitBox[2] << 8) && startX <= other.fixedX - (other.hitBox[0] << 8)) : (startX >= other.fixedX + (other.hitBox[0] << 8) && startX <= other.fixedX + (other.hitBox[2] << 8))) && startY >= other.fixedY + (other.hitBox[1] << 8) && startY <= other.fixedY + (other.hitBox[3] + 1 << 8)) {
                        GameEntity.pathHitIndex = other.index;
                        GameEntity.pathHitX = startX;
                        GameEntity.pathHitY = startY;
                        return;
                    }
                }
            } else {
                // Other traces look only for the player, skip it when waterStatus is 1, and shift
                // its box 8 pixels forward on animation 12.
                final Player2 target = GameEntity.player;
                if (target.waterStatus() != 1) {
                    int targetFixedX = target.fixedX;
                    final int targetFixedY = target.fixedY;
                    if (target.frameId == 12) {
                        targetFixedX += target.mirrorOffset(8) << 8;
                    }
                    if ((target.facingLeft ? (startX >= targetFixedX - (target.hitBox[2] << 8) && startX <= targetFixedX - (target.hitBox[0] << 8)) : (startX >= targetFixedX + (target.hitBox[0] << 8) && startX <= targetFixedX + (target.hitBox[2] << 8))) && startY >= targetFixedY + (target.hitBox[1] << 8) && startY <= targetFixedY + (target.hitBox[3] + 1 << 8)) {
                        GameEntity.pathHitIndex = target.index;
                        break;
                    }
                }
            }
            startX += stepX;
            startY += stepY;
        }
        // Reached after a break or the last step, so the hit point is where the trace stopped.
        GameEntity.pathHitX = startX;
        GameEntity.pathHitY = startY;
    }

    /**
     * Queues a tracer segment projectileLength pixels long on the line to the target, starting a
     * random 15 to distance-minus-length pixels from the start; the direction pair from sinDegrees
     * is scaled by 256, so each product is shifted down by 8.
     */
    public void shootTowards(final int startLeft, final int startTop, final int targetX, final int targetY, final int projectileLength) {
        final int angle = GameMain.atan2Degrees(targetX - startLeft, targetY - startTop);
        final int travel = GameMain.randomRange(15, GameMain.distanceApprox(targetX - startLeft, targetY - startTop) - projectileLength);
        final int dirY = GameMain.sinDegrees(angle, true);
        final int dirX = GameMain.sinDegrees(angle, false);
        final int fixedStartX = startLeft << 8;
        final int fixedStartY = startTop << 8;
        final int lineX = fixedStartX + travel * dirX >> 8;
        final int lineY = fixedStartY + travel * dirY >> 8;
        GameMain.queueDraw(2, -1, lineX, lineY, lineX + (projectileLength * dirX >> 8), lineY + (projectileLength * dirY >> 8));
    }

    /**
     * Applies per-type defaults, namely layer, draw mode, whether move uses tile collision, start
     * state and tile changes, then sets the loaded animation with a restart and resets the path.
     */
    public void initFromType() {
        // Snapshots the loaded values that deactivate, activate and restoreState restore from later.
        savedState = state;
        savedFacing = facingLeft;
        savedFrameId = frameId;
        savedX = x;
        savedY = y;
        savedFlags = flags;
        // -1 makes setAnimationEx treat the first animation as new, even animation 0.
        lastFrameId = -1;

        switch (type) {
            case 4:
                layer = 2;
                // Levels below 3 use draw mode 4 for types 4 and 3.
                if (GameMain.levelNumber < 3) {
                    drawMode = 4;
                    break;
                }
                drawMode = 6;
                break;
            case 3:
                if (GameMain.levelNumber < 3) {
                    drawMode = 4;
                    break;
                }
                drawMode = 0;
                break;
            case 5:
                drawMode = 2;
                GameMain.effectTimers[24] = -1;
                // counter starts from difficultyTimeLimits for the difficulty and is shown through
                // effectTimers[24].
                counter = GameMain.difficultyTimeLimits[GameMain.difficulty];
                break;
            case 30: {
                counter = -1;
                auxCounter = -1;
                // Type 30 starts in state args[1]; with 0x20 it covers the whole scroll area on
                // layer 2, otherwise it sits on layer 1 with plain motion.
                setState(args[1]);
                if ((flags & 0x20) != 0x0) {
                    boundLeft = (boundTop = 0);
                    boundRight = 240 + GameMain.scrollMaxX;
                    boundBottom = 320 + GameMain.scrollMaxY;
                    layer = 2;
                } else {
                    updatesMotion = false;
                    layer = 1;
                }
                if (GameMain.levelNumber == 3) {
                    drawMode = 1;
                    break;
                }
                if (GameMain.levelNumber == 4) {
                    drawMode = 2;
                }
                break;
            }
            case 17: {
                if (GameMain.hasSpecialIntro) {
                    drawMode = 1;
                    break;
                }
                break;
            }
            case 27: {
                if ((flags & 0x20) != 0x0) {
                    boundLeft = (boundTop = 0);
                    boundRight = 240 + GameMain.scrollMaxX;
                    boundBottom = 320 + GameMain.scrollMaxY;
                    break;
                }
                break;
            }
            case 49:
                // Type 49 starts in subState 0 and state 6, with bounds reaching to the right
                // scroll edge.
                updatesMotion = false;
                boundRight = GameMain.scrollMaxX + 240;
                subState = 0;
                state = 6;
                break;
            case 50:
                layer = 3;
                // Type 50 waits 10 to 300 ticks before its first flight and covers the scroll area
                // so it is always visible.
                counter = GameMain.randomRange(10, 300);
                updatesMotion = false;
                boundLeft = (boundTop = 0);
                boundRight = 240 + GameMain.scrollMaxX;
                boundBottom = 320 + GameMain.scrollMaxY;
                break;
            case 21:
                // Type 21 holds its last frame because canRepeat is false; counter gets a random
                // value from 100 to 999.
                counter = GameMain.randomRange(100, 999);
                canRepeat = false;
                layer = 2;
                if (savedFrameId == 0) {
                    // Makes three tiles at y - 50 blocking while the frame is 0. deactivate by
                    // event and restoreState keep these tiles in step.
                    GameMain.setTileWithUndo(x, y - 50, 3, 1, (byte) (-127));
                    break;
                }
                break;
            case 22:
                layer = 1;
                break;
            case 10:
            case 12:
            case 28:
            case 31:
            case 38:
            case 42:
            case 48:
            case 52:
            case 61:
            case 65:
            case 70: {
                // These types sit on layer 2 and move without tile collision.
                updatesMotion = false;
                layer = 2;
                break;
            }
            case 9:
                // Type 9 starts on animation 2 and marks a 0 tile under itself with 16; explode
                // clears it again.
                frameId = 2;
                if (GameMain.getTileType(x, y) == 0) {
                    GameMain.setTileWithUndo(x, y, 1, 1, (byte) 16);
                    break;
                }
                break;
            case 23: {
                // Type 23 without 0x20 starts in state 1, and waitTicks from args[3] delays its
                // first toggle.
                if ((flags & 0x20) == 0x0) {
                    setState(1);
                }
                waitTicks = args[3];
                layer = 2;
                break;
            }
            case 25:
            case 66:
                layer = 2;
                break;
            case 26:
                updatesMotion = false;
                break;
            case 7:
                if (GameMain.levelNumber == 4) {
                    drawMode = 1;
                }
                layer = 4;
                updatesMotion = false;
                break;
            case 55:
                updatesMotion = false;
                layer = 2;
                break;
            case 29:
                layer = 2;
                break;
            case 32:
                layer = 1;
                updatesMotion = false;
                break;
            case 8: {
                updatesMotion = false;
                // Type 8 mode 1 moves horizontally and mode 2 vertically at args[3] pixels per
                // tick; mode 3 joins the cameraTargets pool if a slot is free.
                if (args[1] == 1) {
                    velocityX = (args[3] << 8);
                } else if (args[1] == 2) {
                    velocityY = (args[3] << 8);
                }
                if (args[1] == 3) {
                    for (int i = 0; i < 4; ++i) {
                        if (GameEntity.cameraTargets[i] == null) {
                            GameEntity.cameraTargets[i] = this;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 67: {
                GameMain.effectTimers[20] = 1;
                state = 0;
                layer = 2;
                break;
            }
            case 63:
                state = 0;
                // Each type 63 entity creates a new one-slot holder for the ready grenade,
                // replacing any earlier one.
                GameMain.entitySlots = new GameEntity[1];
                break;
            case 36:
                layer = 2;
                break;
            case 6: {
                // Type 6 uses layer 1 for saved animation 7, otherwise 4, starts with no rider and
                // enters state args[4] unless it was ended by an event.
                if (savedFrameId == 7) {
                    layer = 1;
                } else {
                    layer = 4;
                }
                counter = (auxCounter = -1);
                updatesMotion = false;
                if ((flags & 0x80) == 0x0) {
                    setState(args[4]);
                    break;
                }
                break;
            }
            case 47:
                layer = 1;
                break;
            case 46:
                layer = 4;
                updatesMotion = false;
                break;
            case 35: {
                updatesMotion = false;
                // Type 35 takes the first free spawnQueue slot and returns after the same
                // animation setup as below; with all 8 taken it falls out and gets that setup
                // below instead.
                for (int i = 0; i < 8; ++i) {
                    if (GameEntity.spawnQueue[i] == null) {
                        GameEntity.spawnQueue[i] = this;
                        setAnimation(frameId, true);
                        resetAnimation();
                        return;
                    }
                }
                break;
            }
            case 39:
                layer = 2;
                // Type 39 starts on animation 10, direction 0, with auxTimer from args[3] as its
                // sweep step.
                auxTimer = args[3];
                savedFrameId = 10;
                frameId = 10;
                break;
            case 68:
                layer = 4;
                updatesMotion = false;
                break;
            case 41:
                // Type 41 has no sprite animation; its counter selects the text draw shows.
                frameId = -1;
                break;
            case 45:
                // Type 45 prompts with saved animations 5 to 7 go on layer 1, others on layer 4.
                if (savedFrameId > 4 && savedFrameId < 8) {
                    layer = 1;
                    break;
                }
                layer = 4;
                break;
            case 51: {
                updatesMotion = false;
                if (frameId == 3) {
                    layer = 3;
                    break;
                }
                layer = 2;
                break;
            }
            case 54:
                // Type 54 counts down from args[1] with its path off; updateCarrier turns the path
                // on when the count runs out.
                counter = args[1];
                updatesMotion = false;
                layer = 2;
                flags &= 0xfffffff7;
                break;
            case 56:
                layer = 3;
                break;
            case 57:
                GameMain.effectTimers[11] = 1;
                break;
        }
        setAnimation(frameId, true);
        resetAnimation();
    }

    /**
     * Turns to match the sign of velocityX, leaving facing alone at 0. Some types never turn, some
     * player and fighter animations are locked, and fighter animation 7 faces against its motion.
     */
    public void updateFacing() {
        if (type != 30 && type != 54 && type != 55 && type != 8) {
            if (type == 1 && frameId == 51) {
                return;
            }
            if (type == 33 && (frameId == 33 || frameId == 26 || frameId == 56 || frameId == 55 || frameId == 37 || frameId == 2)) {
                return;
            }
            if (velocityX > 0) {
                facingLeft = false;
            } else if (velocityX < 0) {
                facingLeft = true;
            }
            if (type == 33 && frameId == 7) {
                facingLeft = !facingLeft;
            }
        }
    }

    /**
     * True when other is ahead in the facing direction, with 5 pixels of slack behind.
     */
    public boolean isFacing(GameEntity other) {
        return !facingLeft && other.x > x - 5 || facingLeft && other.x < x + 5;
    }

    /**
     * Per-tick behavior: a script slot takes over entirely; otherwise a finished animation starts
     * the queued one or ends the entity, the path advances (type 6 drives its own), the type
     * routine runs, and move applies motion when no wait is pending.
     */
    public void update() {
        if (scriptSlot >= 0) {
            playScript();
            return;
        }
        if (animFinished && queuedAction != -1) {
            if (queuedAction == -2) {
                deactivate(true);
                return;
            }
            playAnimation(queuedAction);
        }
        if (type != 6) {
            updateAnimation();
        }
        switch (type) {
            case 0:
                // Type 0 is a one-shot zone: the player inside ends it and resets the level
                // actors.
                if (containsPoint(player.x, player.y)) {
                    deactivate(true);
                    GameMain.resetLevelActors();
                }
                break;
            case 3:
                // Type 3 on animation 93 follows the type 30 entity whose index handleInput stored
                // in counter; on animation 80 an overlap while facing the same way as the player
                // plays 78, queues 80 and sends the player input 38 with its position.
                if (frameId == 93 && entities[counter].type == 30) {
                    setPosition(entities[counter].x, entities[counter].y);
                    break;
                }
                if (frameId == 80 && facingLeft == player.facingLeft && overlaps(player)) {
                    playAnimation(78);
                    queuedAction = 80;
                    player.handleInput(38, x, y, 0);
                }
                break;
            case 5:
                // Type 5 shows its remaining points through effect timer 24.
                GameMain.effectTimers[24] = counter;
                break;
            case 6:
                updateElevator();
                break;
            case 8:
                updateMine();
                break;
            case 9:
                updateMine();
                break;
            case 12:
                // Type 12 returns to its base animation once its triggered one has finished.
                if (frameId == savedFrameId + 1 && animFinished) {
                    playAnimation(savedFrameId);
                }
                break;
            case 20:
                updateTrigger();
                break;
            case 23:
                updateTrap();
                break;
            case 24:
                updateTimerEvent();
                break;
            case 25:
                updateRollingObject();
                break;
            case 26:
                updateCameraPan();
                break;
            case 27:
                updateSwitch2();
                break;
            case 28:
                updateLever();
                break;
            case 29:
                updateBomb();
                break;
            case 30:
                updateDrone();
                break;
            case 31:
                updateSensor();
                break;
            case 32:
                updateCycle();
                break;
            case 35:
                updateProjectile();
                break;
            case 36:
                // Type 36 queues animation 14 after 13 and ends on reaching 14.
                if (frameId == 13) {
                    queuedAction = 14;
                }
                if (frameId == 14) {
                    deactivate(true);
                }
                break;
            case 39:
                updateLaserSight();
                break;
            case 45:
                updateTutorialPrompt();
                break;
            case 47:
                updateProximityAnim();
                break;
            case 48:
                updateConveyor();
                break;
            case 49:
                updateChase();
                break;
            case 50:
                updateBirds();
                break;
            case 53:
                updateWindZone();
                break;
            case 54:
                updateCarrier();
                break;
            case 55:
                // Type 55 in state 0 carries its linked entity at its own position.
                if (state == 0 && args[1] != -1) {
                    entities[args[1]].setPosition(x, y);
                }
                break;
            case 56:
                updateTurret();
                break;
            case 57:
                updateChargePad();
                break;
            case 58:
                updateObjective();
                break;
            case 59:
                updateScroller();
                break;
            case 61:
                updatePickup();
                break;
            case 63:
                updateGrenade();
                break;
            case 64:
                updateVehicle();
                break;
            case 65:
                updateBreakable();
                break;
            case 68:
                updateRisingWater();
                break;
            case 71:
                updateMessageZone();
                break;
            default:
                break;
        }
        // move runs only when no wait is pending, so a wait holds the entity in place.
        if (waitTicks == 0) {
            move();
        }
    }

    /**
     * Pushes the player while inside the bounds, with the push growing with distance from the edge
     * it pushes toward. Only the conveyor stored in player.conveyorId acts, and leaving it sends a
     * zero push and releases it. Example for animations 19 and 20: width 100 and stepUnit 10 give
     * 10 bands, so pushX 50 gives a step of 5, and the player 25 pixels from the right edge gets 5
     * times 3, 15.
     */
    public final void updateConveyor() {
        short pushX = args[0];
        short pushY = args[1];
        if (containsPoint(player.x, player.y)) {
            if (player.conveyorId == 0) {
                player.conveyorId = index;
            }
            if (index == player.conveyorId) {
                if (frameId != 17 && frameId != 18) {
                    if (frameId == 19 || frameId == 20) {
                        int step = pushX / ((boundRight - boundLeft) / stepUnit);
                        int push = facingLeft ? step * ((player.x - boundLeft) / stepUnit + 1) : step * ((boundRight - player.x) / stepUnit + 1);
                        player.handleInput(37, facingLeft ? -push : push, 0, 0);
                    }
                } else {
                    // Animations 17 and 18 push vertically the same way, measured from the bottom
                    // edge when flipped and from the top otherwise.
                    int step = pushY / ((boundBottom - boundTop) / stepUnit);
                    int push = flippedVertical ? step * ((boundBottom - player.y) / stepUnit + 1) : step * ((player.y - boundTop) / stepUnit + 1);
                    player.handleInput(37, 0, flippedVertical ? push : -push, 0);
                }
            }
        } else if (index == player.conveyorId) {
            player.handleInput(37, 0, 0, 0);
            player.conveyorId = 0;
        }
    }

    /**
     * While the player's hitbox touches the bounds, sets args[0] as the action parameter and
     * refreshes GameMain timer 5 to 10.
     */
    public void updateMessageZone() {
        if (boundsContain(player)) {
            GameMain.actionParam = args[0];
            GameMain.setTimer(5, 10);
        }
    }

    /**
     * Runs the scripted chase by subState, each a small machine on state and timer. The chaser is
     * placed relative to cameraX - 50, so x - -50 - cameraX is its offset from that point.
     * Afterwards the player is kept between cameraY + 60 and + 220, keys outside keepKeys are
     * cleared, the camera follows the player, and touching the chaser's collision box hurts the
     * player for 70.
     */
    public void updateChase() {
        // With path flag 0x8 set it only drops to layer 1 and does nothing else.
        if ((flags & 8) != 0) {
            layer = 1;
            return;
        }
        if (player.health <= 0) {
            return;
        }
        GameMain.forcedScroll = false;
        timer++;
        // subState 8 is the ending: after 120 ticks it ends by event, and it releases the player
        // if the player still targets it.
        if (subState == 8) {
            if (timer > 120) {
                deactivate(true);
            }
            if (player.target == this) {
                player.target = null;
                player.carrying = false;
            }
            return;
        }
        if (subState != 5) {
            GameMain.setCameraTarget(this, 1, true);
        }
        // keys that stay pressed after this frame
        int keepKeys = 0;
        phase: switch (subState) {
            // subState 0: forced scroll at 5 pixels a tick with the chaser lunging from behind;
            // counter counts lunges, and once it is above 3 subState becomes 4 and the chaser
            // hides.
            case 0:
                GameMain.forcedScroll = true;
                GameMain.setTimer(10, 1);
                keepKeys = 49282;
                player.setPosition(player.x + 5, player.y);
                player.velocityX = 129;
                switch (state) {
                    case 0:
                        player.facingLeft = facingLeft;
                        playAnimation(3);
                        // State 0 follows at 2 pixels a tick and halves the vertical gap; after 6
                        // ticks, or once counter is above 2, it falls back in state 4.
                        setPosition(GameMain.cameraX - 50 + 30 + timer * 2, y + (player.y - y) / 2);
                        if (timer <= 6 && counter <= 2) {
                            break phase;
                        }
                        state = 4;
                        timer = 0;
                        break phase;
                    case 1:
                        setPosition(GameMain.cameraX - 50 + timer * 30 / 4, y + (player.y - y) / 4);
                        // States 1 to 3 lunge to offsets 30, 95 and 130, play the bite animation
                        // and move on once it finishes; state 5 retreats 100 pixels over 5 ticks
                        // and the check below restarts at state 0.
                        if (x - -50 - GameMain.cameraX >= 30) {
                            setPosition(GameMain.cameraX - 50 + 30, y);
                            playAnimation(4);
                            if (animFinished) {
                                playAnimation(3);
                                state = 2;
                                timer = 0;
                            }
                        }
                        break phase;
                    case 2:
                        setPosition(GameMain.cameraX - 50 + 30 + timer * 65 / 4, y + (player.y - y) / 4);
                        if (x - -50 - GameMain.cameraX >= 95) {
                            setPosition(GameMain.cameraX - 50 + 95, y);
                            playAnimation(4);
                            if (animFinished) {
                                playAnimation(3);
                                state = 3;
                                timer = 0;
                            }
                        }
                        break phase;
                    case 3:
                        setPosition(GameMain.cameraX - 50 + 95 + timer * 35 / 4, y);
                        if (x - -50 - GameMain.cameraX >= 130) {
                            setPosition(GameMain.cameraX - 50 + 130, y);
                            playAnimation(4);
                            if (animFinished) {
                                playAnimation(3);
                                state = 5;
                                timer = 0;
                            }
                        }
                        break phase;
                    case 4:
                        setPosition(GameMain.cameraX - 50 + 30 - timer * 30 / 5, y + (player.y - y) / 2);
                        if (timer > 17) {
                            if (counter > 3) {
                                subState = 4;
                                flags |= 0x40;
                            } else {
                                state = 1;
                                timer = 0;
                            }
                        }
                        break phase;
                    case 5:
                        setPosition(GameMain.cameraX - 50 + 130 - timer * 100 / 5, y + (player.y - y) / 4);
                        break;
                    case 6:
                        break;
                    default:
                        break phase;
                }
                // Back within 30 of the anchor: restart the lunge and count it.
                if (x - -50 - GameMain.cameraX <= 30) {
                    playAnimation(3);
                    state = 0;
                    timer = 0;
                    if (++counter > 3) {
                        subState = 4;
                        flags |= 0x40;
                    }
                }
                break;
            case 1:
                // subState 1: the chaser catches up with the player, then a struggle. In state 2
                // pressing mask 65552 resets auxCounter to 3, and while it stays above 0 the bar
                // counter rises 8 a tick, otherwise it falls 4. Above 97 with the key held wins a
                // round (state 3); below 5 loses (state 4, 500 damage each tick).
                switch (state) {
                    case 0:
                        player.target = this;
                        setPosition(player.x - 120, player.y + 0);
                        state = 1;
                        timer = 0;
                        break;
                    case 1:
                        setPosition(x + 20, player.y + 0);
                        GameMain.cameraY += (player.y - 120 - GameMain.cameraY) / 2;
                        if (x + 40 > player.x) {
                            playAnimation(21);
                            player.setPosition(x + 40, player.y);
                            player.playAnimation(17);
                            player.facingLeft = true;
                            state = 7;
                            counter = 50;
                            auxCounter = 0;
                            auxTimer = 0;
                            player.velocityX = 0;
                            timer = 0;
                        }
                        break;
                    case 2:
                        if (player.animFinished) {
                            player.setAnimation(15, true);
                            setAnimation(21, true);
                            animIndex = 0;
                            player.animIndex = 0;
                        }
                        if (GameMain.isHeldOrPressed(65552)) {
                            auxCounter = 3;
                        }
                        if (--auxCounter > 0) {
                            counter += 8;
                        } else {
                            counter -= 4;
                        }
                        if (counter > 97 && GameMain.isHeldOrPressed(65552)) {
                            state = 3;
                            break;
                        }
                        if (counter < 5) {
                            state = 4;
                        }
                        break;
                    case 3:
                        player.playAnimation(16);
                        if (player.animFinished) {
                            // auxTimer counts won rounds; the third sends the chaser off in state
                            // 6, otherwise the bar restarts at 50.
                            if (++auxTimer > 2) {
                                state = 6;
                            } else {
                                player.playAnimation(15);
                                setAnimation(21, true);
                                state = 2;
                                counter = 50;
                            }
                            timer = 0;
                        }
                        break;
                    case 4:
                        playAnimation(3);
                        player.onEvent(this, 21, 500);
                        break;
                    case 6:
                        // At tick 40 the chaser rises at one pixel a tick; at tick 58 the chase
                        // moves to subState 8.
                        if (timer == 40) {
                            layer = 2;
                            velocityY = -256;
                            playAnimation(13);
                            player.playAnimation(1);
                            break;
                        }
                        if (timer == 58) {
                            timer = 0;
                            subState = 8;
                            GameMain.setCameraTarget(player, 0, false);
                        }
                        break;
                    case 7:
                        if (player.animFinished) {
                            player.setAnimation(15, true);
                            setAnimation(21, true);
                            animIndex = 0;
                            player.animIndex = 0;
                        }
                        if (timer >= 20) {
                            state = 2;
                            timer = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // subState 2: pulls the player toward the view centre, then the chaser passes from
                // one side to the other; once it is 191 pixels past the far edge it turns and
                // subState 7 starts the quick-time attack.
                switch (state) {
                    case 0:
                        player.setPosition(player.x, player.y + (GameMain.cameraY + 120 - player.y) / 10);
                        if (timer > 20) {
                            state = 2;
                            timer = 0;
                            if (facingLeft) {
                                setPosition(GameMain.cameraX + 240 - -50 + 20, player.y);
                            } else {
                                setPosition(GameMain.cameraX - 50 - 20, player.y);
                            }
                        }
                        break;
                    case 1:
                        if (timer > 15) {
                            state = 2;
                            timer = 0;
                        }
                        break;
                    case 2:
                    case 3:
                        if (state == 2) {
                            GameMain.setTimer(10, 1);
                            keepKeys |= 0xc082;
                        } else if (auxCounter > 0) {
                            // In state 3 the player is pushed right by auxCounter pixels, which
                            // drops by one every 4 ticks.
                            player.setPosition(player.x + auxCounter, player.y);
                            if (timer % 4 == 0) {
                                auxCounter--;
                            }
                        }
                        if (timer < 15) {
                            setPosition(facingLeft ? GameMain.cameraX + 240 - -50 - 15 : GameMain.cameraX - 50 + 15, y);
                        } else {
                            setPosition(x + (facingLeft ? -13 : 13), y);
                        }
                        if (!facingLeft && player.x > x - -50 && player.x - (x - -50) < 24
                                || facingLeft && player.x < x - 50 && x - 50 - player.x < 24) {
                            playAnimation(4);
                        }
                        if (frameId == 4 && animFinished) {
                            playAnimation(3);
                        }
                        if (!facingLeft && x > GameMain.cameraX + 240 - 50 + 191 || facingLeft && x < GameMain.cameraX - -50 - 191) {
                            facingLeft = !facingLeft;
                            player.facingLeft = !facingLeft;
                            timer = 0;
                            subState = 7;
                            state = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // subState 3: forced scroll with the player eased toward a fixed screen height,
                // then the chaser closes to 20 pixels and the player must keep tapping to stay
                // ahead; past x 3620 the player falls, and past 3680 the chase moves to subState 2
                // state 3.
                GameMain.forcedScroll = true;
                player.setPosition(player.x + 5, player.y);
                switch (state) {
                    case 0: {
                        player.facingLeft = false;
                        int offset = GameMain.cameraY + 160 - 16 - player.y - 30;
                        if (Math.abs(offset) >= 4) {
                            int step = offset > 0 ? 4 : -4;
                            player.setPosition(player.x, player.y + step);
                        }
                        if (timer > 10) {
                            state = 1;
                            timer = 0;
                            setPosition(GameMain.cameraX - 50, player.y);
                        }
                        break;
                    }
                    case 1:
                        setPosition(GameMain.cameraX - 50 + timer * 20 / 10, player.y);
                        if (x - -50 - GameMain.cameraX >= 20) {
                            setPosition(GameMain.cameraX - 50 + 20, y);
                            state = 2;
                            timer = 0;
                            counter = 0;
                        }
                        break;
                    case 2:
                        keepKeys = 65552;
                        // A press keeps auxTimer positive for 3 ticks, moving the player forward a
                        // pixel each tick; otherwise the player slips back a pixel.
                        if (GameMain.isHeldOrPressed(73776)) {
                            auxTimer = 3;
                        }
                        if (auxTimer-- > 0) {
                            player.setPosition(player.x + 1, player.y);
                        } else {
                            player.setPosition(player.x - 1, player.y);
                        }
                        playAnimation(4);
                        if (player.x > 3620) {
                            if (counter++ == 0) {
                                player.playAnimation(38);
                            }
                            if (player.x > 3680) {
                                subState = 2;
                                state = 3;
                                counter = 0;
                                auxCounter = 5;
                                auxTimer = 0;
                                player.playAnimation(1);
                            }
                            player.velocityY = 1280;
                            playAnimation(6);
                            setPosition(GameMain.cameraX - 50 + 20 + timer * 2 / 3, y);
                            break;
                        }
                        setPosition(GameMain.cameraX - 50 + 20 + timer * 2 / 3, player.y);
                        break;
                    default:
                        break;
                }
                player.velocityX = 129;
                break;
            case 4:
                // subState 4 only scrolls the player on at 5 pixels a tick toward the view centre.
                player.setPosition(player.x + 5, player.y + (GameMain.cameraY + 120 - player.y) / 10);
                player.velocityX = 129;
                break;
            case 5:
                // keepKeys -1 keeps every key, so subState 5 leaves the controls alone.
                keepKeys = -1;
                break;
            case 7:
                // subState 7 is a quick-time prompt. State 1 picks a random key for each slot of
                // the difficulty's count; state 2 accepts them in order, each correct key giving
                // back 6 ticks, and finishing sets auxTimer to 1280 or -1280 while a time-out
                // (timer over 30) sets it to 0. State 3 lunges, and a non-zero auxTimer throws the
                // player with velocityY auxTimer shifted by 9. After three passes subState 5 ends
                // the attack.
                switch (state) {
                    case 0:
                        if (timer > 20) {
                            state = 1;
                            timer = 0;
                        }
                        break;
                    case 1:
                        setPosition(x, player.y);
                        playAnimation(4);
                        if (animFinished) {
                            playAnimation(3);
                            state = 2;
                            timer = 0;
                            auxCounter = 0;
                            for (int slot = 0; slot < partySizes[GameMain.difficulty]; slot++) {
                                selectedSlots[slot] = (byte) GameMain.randomRange(0, keyMasks.length - 1);
                            }
                            player.facingLeft = !facingLeft;
                        }
                        break;
                    case 2:
                        if (GameMain.isHeldOrPressed(keyMasks[selectedSlots[auxCounter]])) {
                            if (++auxCounter >= partySizes[GameMain.difficulty]) {
                                state = 3;
                                timer = 0;
                                // A player low on the screen is thrown up with a negative value, a
                                // high one down.
                                if (player.y - GameMain.cameraY > 150) {
                                    auxTimer = -1280;
                                    break;
                                }
                                auxTimer = 1280;
                                break;
                            }
                            timer -= 6;
                        }
                        if (timer > 30) {
                            state = 3;
                            timer = 0;
                            auxTimer = 0;
                        }
                        break;
                    case 3:
                        setPosition(facingLeft ? GameMain.cameraX + 240 - -50 - timer * 140 / 8 : GameMain.cameraX - 50 + timer * 140 / 8, y);
                        if (player.isInteractable() && auxTimer != 0) {
                            if (timer >= 2 && timer < 9) {
                                player.playAnimation(38);
                            } else {
                                player.playAnimation(1);
                            }
                            if (timer >= 2) {
                                player.velocityY = auxTimer << 9;
                            }
                        }
                        if (facingLeft ? GameMain.cameraX + 240 - (x - 50) >= 140 : x - -50 - GameMain.cameraX >= 140) {
                            setPosition(facingLeft ? GameMain.cameraX + 240 - -50 - 140 : GameMain.cameraX - 50 + 140, y);
                            playAnimation(4);
                            if (animFinished) {
                                player.playAnimation(1);
                                playAnimation(3);
                                state = 4;
                                timer = 0;
                                player.facingLeft = !facingLeft;
                            }
                        }
                        break;
                    case 4:
                        setPosition(x + (facingLeft ? -13 : 13), y);
                        if (!facingLeft && player.x > x - -50 && player.x - (x - -50) < 24
                                || facingLeft && player.x < x - 50 && x - 50 - player.x < 24) {
                            playAnimation(4);
                        }
                        if (!facingLeft && x > GameMain.cameraX + 240 - 50 + 191 || facingLeft && x < GameMain.cameraX - -50 - 191) {
                            if (++counter >= 3) {
                                subState = 5;
                                flags |= 0x40;
                                GameMain.setCameraTarget(player, 0, false);
                            } else {
                                state = 0;
                            }
                            facingLeft = !facingLeft;
                            timer = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                // subState 9 follows touching the chaser in subState 3: it replays the bite next
                // to the player after each finished animation.
                if (animFinished) {
                    playAnimation(4);
                    setPosition(player.x - 50, player.y);
                    player.velocityX = 129;
                }
                break;
            default:
                break;
        }
        // Keeps the player between 60 and 220 pixels below the camera top in every subState but 5.
        if (subState != 5) {
            if (player.y < GameMain.cameraY + 60) {
                player.setPosition(player.x, GameMain.cameraY + 60);
                player.velocityY = 0;
            } else if (player.y > GameMain.cameraY + 220) {
                player.setPosition(player.x, GameMain.cameraY + 220);
                player.velocityY = 0;
            }
        }
        // Refreshes GameMain timer 1 each tick while the chase is in play; in subState 1 only
        // after the catch-up.
        if (subState == 1) {
            if (state != 0 && state != 1 && (state != 7 || timer > 15)) {
                GameMain.setTimer(1, 50);
            }
        } else if (subState != 5 && GameMain.phase == 0) {
            GameMain.setTimer(1, 50);
        }
        // Clears every key not in keepKeys.
        GameMain.clearKeys(~keepKeys);
        // Camera: in the two chase-scroll phases it advances 5 pixels a tick within a limit tied
        // to the player, in subState 0 it keeps the player 130 pixels from the left edge, and
        // otherwise it centres on the player except during subState 1 state 0.
        if (subState == 3 && state == 2) {
            GameMain.cameraX += 5;
            if (GameMain.cameraX < player.x + 20 - 240) {
                GameMain.cameraX = player.x + 20 - 240;
            }
        } else if (subState == 2 && state == 3) {
            GameMain.cameraX += 5;
            if (GameMain.cameraX > player.x - 120) {
                GameMain.cameraX = player.x - 120;
            }
        } else if (subState == 0) {
            GameMain.cameraX = player.x - 120 - 10;
        } else if (subState != 1 || state != 0) {
            GameMain.cameraX = player.x - 120;
        }
        loadCollisionBox();
        // Touching the chaser's collision box costs the player 70; in subState 3 it also switches
        // to subState 9.
        if (player.touchesCollisionBox(this)) {
            if (subState == 3) {
                subState = 9;
                timer = 0;
            }
            player.onEvent(this, 21, 70);
        }
    }

    /**
     * Pans the camera: state 0 waits for its start (args[1] 0 at once, 2 when the player enters),
     * 1 moves to the target, 2 holds 20 ticks, 3 returns to the player, and 4 hands the camera
     * back and either rearms in mode 2 or ends. While running it holds 0x10 so it stays active off
     * screen.
     */
    public void updateCameraPan() {
        switch (state) {
            case 0:
                switch (args[1]) {
                    case 0:
                        state = 1;
                        break;
                    case 2:
                        if (containsPoint(player.x, player.y)) {
                            state = 1;
                        }
                        break;
                    default:
                        break;
                }
                if (state != 0) {
                    GameMain.setCameraTarget(this, 1, false);
                    flags |= 0x10;
                    timer = 0;
                }
                break;
            case 1: {
                // With args[2] 1 it frames the midpoint of the player and entity args[0], 40
                // pixels above centre, while the player is inside or on animation 93; a type 30
                // target bobs the view one pixel on even frames. If the target stops being
                // interactable the pan ends at once, and if the player leaves it skips to state 4.
                if (args[2] == 1) {
                    short targetIndex = args[0];
                    if (targetIndex >= 0) {
                        GameEntity target = entities[targetIndex];
                        if (!target.isInteractable()) {
                            GameMain.setCameraTarget(player, 0, false);
                            deactivate(true);
                            return;
                        }
                        if (containsPoint(player.x, player.y) || player.frameId == 93) {
                            int viewX = (player.x + target.x) / 2 - 120;
                            int viewY = (player.y + target.y) / 2 - 40 - 120;
                            int clampedX = GameMain.clampValue(viewX, GameMain.scrollMinX, GameMain.scrollMaxX);
                            int clampedY = GameMain.clampValue(viewY, GameMain.scrollMinY, GameMain.scrollMaxY);
                            if (target.type == 30 && GameMain.frameCount % 2L == 0L) {
                                clampedY++;
                            }
                            GameMain.setCameraTarget(this, 1, false);
                            GameMain.moveCameraToward(clampedX, clampedY, 20);
                            break;
                        }
                    }
                    state = 4;
                    break;
                }
                // Otherwise it centres on its own position, clamped to the scroll range, passing
                // 20 as the speed argument.
                int viewX = x - 120;
                int viewY = y - 120;
                // Moves to the hold state once moveCameraToward returns true.
                if (GameMain.moveCameraToward(GameMain.clampValue(viewX, GameMain.scrollMinX, GameMain.scrollMaxX), GameMain.clampValue(viewY, GameMain.scrollMinY, GameMain.scrollMaxY), 20)) {
                    state = 2;
                }
                break;
            }
            case 2:
                if (++timer > 20) {
                    state = 3;
                }
                break;
            case 3:
                GameMain.computeCameraTarget(player);
                if (GameMain.moveCameraToward(GameMain.cameraTargetX, GameMain.cameraTargetY, 20)) {
                    state = 4;
                }
                break;
            case 4:
                GameMain.setCameraTarget(player, 0, false);
                if (args[1] == 2) {
                    state = 0;
                    flags &= ~0x10;
                    break;
                }
                deactivate(true);
                break;
            default:
                break;
        }
    }

    /**
     * Camera zone: when the player enters and the current follow zone is empty, has 0x20, no
     * longer holds the player or is inactive, this becomes the follow entity and sets the camera
     * bounds to its rectangle. With flag 4 it then moves counter from 0 up to 4, down to -4 and
     * back to 0 on every other frame, starting 50 ticks after each cycle.
     */
    public void updateSwitch2() {
        if (GameMain.activeScript < 0 && player.isInteractable()) {
            if (GameMain.followEntity != this && containsPoint(player.x, player.y)
                    && (GameMain.followEntity == null || (GameMain.followEntity.flags & 0x20) != 0
                            || !GameMain.followEntity.containsPoint(player.x, player.y) || !GameMain.followEntity.active)) {
                GameMain.followEntity = this;
                GameMain.setCameraBounds(boundLeft, boundTop, boundRight, boundBottom);
            }
            if (GameMain.followEntity == this && (flags & 4) != 0 && ++timer >= 50 && GameMain.frameCount % 2L == 0L) {
                switch (state) {
                    case 0:
                        if (++counter >= 4) {
                            state = 1;
                        }
                        break;
                    case 1:
                        if (--counter <= -4) {
                            state = 2;
                        }
                        break;
                    case 2:
                        if (++counter >= 0) {
                            state = 0;
                            timer = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fires once in state 1, then moves to state 3 with the next animation. Mode 2 (args[0]) opens
     * a type 21 target on animation 0 through input 25 or breaks a type 65 target; other modes
     * activate up to three entities in args[2..4]. The entity in args[1] is activated either way,
     * in mode 2 only when args[2] is set.
     */
    public void updateLever() {
        switch (state) {
            case 1:
                if (args[0] == 2) {
                    short targetIndex = args[2];
                    if (targetIndex != -1) {
                        GameEntity target = entities[targetIndex];
                        if (target.type == 21 && target.frameId == 0) {
                            target.handleInput(25, x, y, index);
                        } else if (target.type == 65) {
                            target.activate();
                            target.playAnimation(5);
                            target.queuedAction = -2;
                        }
                        short linked = args[1];
                        if (linked != -1) {
                            entities[linked].activate();
                        }
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        if (args[2 + i] != -1) {
                            entities[args[2 + i]].activate();
                        }
                    }
                    short linked = args[1];
                    if (linked != -1) {
                        entities[linked].activate();
                    }
                }
                playAnimation(frameId + 1);
                state = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Elevator on a path, with the rider in counter and loads in carriedEntities. State 0 collects
     * who is on board and starts when exactly one of a rider and an interactable load is present,
     * first setting anyone overlapping 30 pixels above and dropping them. State 1 carries them
     * until the waypoint, and state 2 waits until everyone has stepped off before state 0.
     */
    public void updateElevator() {
        if (args[0] == -1) {
            return;
        }
        // Saved animation 2 shows animation 3 while moving vertically and 2 at rest.
        if (savedFrameId == 2) {
            if (velocityY != 0) {
                playAnimation(3);
            } else {
                playAnimation(2);
            }
        }
        switch (state) {
            case 0: {
                // The wide animation 6 accepts a rider within 40 pixels and pulls in
                // non-interactable fighters within 40; other animations use 20 and 24.
                int reach = frameId == 6 ? 40 : 20;
                int pullRange = frameId == 6 ? 40 : 24;
                if (overlaps(player) && Math.abs(x - player.x) < reach && player.health > 0) {
                    counter = player.index;
                }
                auxCounter = 0;
                boolean loaded = false;
                if (args[1] != -1) {
                    GameEntity cargo = entities[args[1]];
                    if (overlaps(cargo) && Math.abs(x - cargo.x) < reach / 2) {
                        carriedEntities[auxCounter++] = cargo.index;
                        if (cargo.isInteractable()) {
                            loaded = true;
                        }
                    }
                }
                if (counter != -1) {
                    for (int i = 0; i < activeEntities.size(); i++) {
                        GameEntity other = (GameEntity) activeEntities.elementAt(i);
                        if (other.type == 33 && overlaps(other) && Math.abs(x - other.x) < reach + reach / 2 && other.isInteractable()) {
                            loaded = true;
                        }
                    }
                    if (!loaded) {
                        // Non-interactable fighters on board are carried when close, otherwise
                        // moved off beside it at pullRange plus 20, until the 10 carry slots are
                        // full.
                        for (int i = 0; i < entities.length; i++) {
                            GameEntity other = entities[i];
                            if (other.type == 33 && overlaps(other) && !other.isInteractable()) {
                                if (Math.abs(x - other.x) < pullRange) {
                                    carriedEntities[auxCounter++] = other.index;
                                } else {
                                    other.setPosition(x > other.x ? x - pullRange - 20 : x + pullRange + 20, other.y);
                                }
                                if (auxCounter == carriedEntities.length) {
                                    break;
                                }
                            }
                        }
                    }
                }
                if (counter == -1 && loaded || counter != -1 && !loaded) {
                    if (player.overlaps(this)) {
                        player.setPosition(x, y - 30);
                        player.dropToGround();
                    }
                    for (int i = 0; i < carriedEntities.length; i++) {
                        if (carriedEntities[i] != -1) {
                            GameEntity carried = entities[carriedEntities[i]];
                            if (carried.overlaps(this)) {
                                carried.setPosition(x, y - 30);
                                carried.dropToGround();
                            }
                        }
                    }
                    setState(1);
                }
                break;
            }
            case 1: {
                int riderOffset = -5;
                if (counter != -1) {
                    GameEntity rider = entities[counter];
                    // Riders are set to the platform's next height, y plus this tick's vertical
                    // velocity in pixels, minus 5, so they move with it.
                    rider.y = y + (velocityY >> 8) + riderOffset;
                    rider.fixedY = rider.y << 8;
                    player.handleInput(52, x, 0, 0);
                }
                for (int i = 0; i < auxCounter; i++) {
                    if (carriedEntities[i] != -1) {
                        GameEntity carried = entities[carriedEntities[i]];
                        carried.y = y + (velocityY >> 8) + riderOffset;
                        carried.fixedY = carried.y << 8;
                    }
                }
                // At the waypoint it stops, and an action code of 0 on the record there ends it.
                if (isNear(targetX, targetY, 5)) {
                    setState(2);
                    loadFrameData(animFrame);
                    if (actionCode == 0) {
                        deactivate(true);
                    }
                }
                break;
            }
            case 2: {
                if (counter != -1 && overlaps(entities[counter]) && entities[counter].isInteractable()) {
                    break;
                }
                boolean stillLoaded = false;
                for (int i = 0; i < carriedEntities.length; i++) {
                    if (carriedEntities[i] != -1 && overlaps(entities[carriedEntities[i]]) && entities[carriedEntities[i]].isInteractable()) {
                        stillLoaded = true;
                        break;
                    }
                }
                if (stillLoaded) {
                    break;
                }
                setState(0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Waits until the player is interactable and waitTicks has run out, then acts by mode args[0]
     * on the entities in args[2..4]. Mode 2 waits for a full meter and activates the first
     * interactable fighter listed; modes 3, 5 and 6 hold the links active while the watched entity
     * (args[5] for mode 5, else the player) is inside, mode 6 ending once released; mode 4 needs
     * the player inside while occupied; other modes activate once and end.
     */
    public void updateTrigger() {
        if (!player.isInteractable()) {
            return;
        }
        if (--waitTicks > 0) {
            return;
        }
        switch (args[0]) {
            case 2:
                if (GameMain.meterFull) {
                    boolean found = false;
                    short slot = -1;
                    for (int i = 0; i < 3; i++) {
                        slot = args[2 + i];
                        if (slot != -1 && ((Fighter) entities[slot]).isInteractable()) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        ((Fighter) entities[slot]).activate();
                    }
                    deactivate(true);
                }
                break;
            case 3:
            case 5:
            case 6: {
                GameEntity watched = args[0] == 5 ? entities[args[5]] : player;
                switch (state) {
                    case 0:
                        // A type 40 watched entity counts as inside while it has bit 0x40, rather
                        // than by position.
                        if (watched.isInteractable() && (containsPoint(watched.x, watched.y) || watched.type == 40 && (watched.flags & 0x40) != 0)) {
                            for (int i = 2; i <= 4; i++) {
                                if (args[i] != -1) {
                                    entities[args[i]].activate();
                                }
                            }
                            state = 1;
                        }
                        break;
                    case 1: {
                        boolean released = false;
                        if (watched.type == 40) {
                            if ((watched.flags & 0x40) == 0) {
                                released = true;
                            }
                        } else {
                            released = !(containsPoint(watched.x, watched.y) && watched.isInteractable());
                        }
                        if (released) {
                            for (int i = 2; i <= 4; i++) {
                                if (args[i] != -1) {
                                    GameEntity linked = entities[args[i]];
                                    // Turning off a camera pan link gives the camera back to the
                                    // player first.
                                    if (linked.type == 26) {
                                        GameMain.setCameraTarget(player, 0, false);
                                    }
                                    linked.deactivate(false);
                                }
                            }
                            state = 0;
                            if (args[0] == 6) {
                                deactivate(true);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4: {
                boolean occupied = false;
                // With args[5] 0 or less the zone is occupied by any interactable fighter or type
                // 30, 54 or 55 inside; otherwise by entity args[5] being inside, or by a type 29
                // with 0x80.
                if (args[5] <= 0) {
                    for (int i = 0; i < activeEntities.size(); i++) {
                        GameEntity other = (GameEntity) activeEntities.elementAt(i);
                        if (other.isInteractable() && (other.type == 33 || other.type == 30 || other.type == 54 || other.type == 55) && containsPoint(other.x, other.y)) {
                            occupied = true;
                            break;
                        }
                    }
                } else {
                    GameEntity watched = entities[args[5]];
                    if (containsPoint(watched.x, watched.y) || watched.type == 29 && (watched.flags & 0x80) != 0) {
                        occupied = true;
                    }
                }
                switch (state) {
                    case 0:
                        if (occupied && containsPoint(player.x, player.y)) {
                            for (int i = 2; i <= 4; i++) {
                                if (args[i] != -1) {
                                    entities[args[i]].activate();
                                }
                            }
                            state = 1;
                        }
                        break;
                    case 1:
                        if (occupied && containsPoint(player.x, player.y)) {
                            break;
                        }
                        for (int i = 2; i <= 4; i++) {
                            if (args[i] != -1) {
                                entities[args[i]].deactivate(false);
                            }
                        }
                        state = 0;
                        break;
                    default:
                        break;
                }
                break;
            }
            default: {
                // Default mode: args[0] 1 watches entity args[5], any other value the player.
                GameEntity watched = args[0] == 1 ? entities[args[5]] : player;
                if (containsPoint(watched.x, watched.y)) {
                    for (int i = 2; i <= 4; i++) {
                        if (args[i] != -1) {
                            entities[args[i]].activate();
                        }
                    }
                    deactivate(true);
                }
                break;
            }
        }
    }

    /**
     * Checks one objective by args[0]: a type 19 script ended, a type 28 in state 3, the player
     * inside, a fighter ended, or a type 21 opened. On success it clears timers 13, 14 and 16,
     * sets phase 3 toward args[3], ends itself and shows message args[1]. Modes 4 and 6 depend on
     * the player's savedCounter reaching 5. While a script runs it only leaves phase 3.
     */
    public void updateObjective() {
        if (GameMain.activeScript >= 0) {
            if (3 == GameMain.phase) {
                GameMain.setPhase((byte) 0, 0);
            }
            return;
        }
        short targetIndex = args[2];
        short nextIndex = args[3];
        short messageIndex = args[1];
        boolean completed = false;
        GameEntity target = null;
        if (targetIndex != -1) {
            target = entities[targetIndex];
        }
        switch (args[0]) {
            case 0: {
                if (targetIndex != -1 && target.type == 19 && (target.flags & 0x80) != 0) {
                    completed = true;
                }
                break;
            }
            case 1:
                if (targetIndex != -1 && target.type == 28 && target.state == 3) {
                    completed = true;
                }
                break;
            case 2:
                if (boundsContain(player)) {
                    completed = true;
                }
                break;
            case 3:
                if (targetIndex != -1 && target.type == 33 && (((Fighter) target).flags & 0x80) != 0) {
                    completed = true;
                }
                break;
            case 4:
                GameMain.setTimer(14, 1);
                if (player.savedCounter >= 5) {
                    deactivate(true);
                    player.onChargePad = false;
                    GameMain.setTimer(16, 0);
                }
                break;
            case 5:
                if (targetIndex != -1 && target.type == 21 && target.frameId == target.savedFrameId + 1 && target.animFinished) {
                    completed = true;
                    break;
                }
            case 6: {
                short linked = args[4];
                if (linked != -1 && boundsContain(player) && player.savedCounter >= 5) {
                    entities[linked].activate();
                    deactivate(true);
                }
                return;
            }
            default:
                break;
        }
        if (completed) {
            GameMain.setTimer(13, 0);
            GameMain.setTimer(14, 0);
            GameMain.setTimer(16, 0);
            GameMain.setPhase((byte) 3, nextIndex);
            if (nextIndex != -1) {
                GameMain.lastTriggerActor = nextIndex;
                GameMain.resetLevelActors();
            }
            deactivate(true);
            GameMain.setTimer(1, 50);
            // Without its own message, a next objective lends its args[1] message and phase value
            // -3, and nextIndex is cleared so timer 13 is not set.
            if (messageIndex == -1 && nextIndex != -1) {
                messageIndex = entities[nextIndex].args[1];
                GameMain.setPhase((byte) 3, -3);
                GameMain.setTimer(16, 1);
                nextIndex = -1;
            }
            GameMain.setTimer(12, messageIndex);
            if (nextIndex != -1) {
                GameMain.setTimer(13, entities[nextIndex].args[1]);
            }
        }
    }

    public void updateChargePad() {
        // The first overlapping tick starts charging and adds one to savedCounter, up to 5. Every
        // later tick while charging counts timer to 12 with a progress bar (6 shows 50 percent).
        // Then the pad and entity args[0] deactivate.
        if (overlaps(player) && !player.charging) {
            // A carrying player cannot charge; timer becomes -12, so the count would need 24
            // ticks.
            if (player.carrying) {
                player.charging = false;
                timer = -12;
                return;
            }
            player.charging = true;
            if (player.savedCounter < 5) {
                player.savedCounter++;
            }
        } else if (player.charging) {
            timer++;
            if (timer >= 12) {
                short linked = args[0];
                if (linked >= 0) {
                    entities[linked].deactivate(true);
                }
                deactivate(true);
                flags |= 0x40;
                timer = 0;
                // With fewer than 5 charges it shows message 16; with all 5 and effect timer 14
                // running it moves to phase 3.
                if (5 > player.savedCounter) {
                    GameMain.actionParam = 16;
                    GameMain.setTimer(5, 40);
                } else if (GameMain.effectTimers[14] > 0) {
                    GameMain.setPhase((byte) 3, 2);
                    GameMain.setTimer(12, 10);
                }
                player.charging = false;
                GameMain.effectTimers[11] = 16;
            } else {
                GameMain.setPopupBar(x, y - 30, timer * 100 / 12, -15598063);
            }
        }
        // Set on every tick this pad runs, charging or not.
        player.onChargePad = true;
    }

    /**
     * Turret beam: while waiting, counter is 0 and no beam shows. It turns toward the player on
     * alert, finds the first solid tile ahead, traces a horizontal line from the muzzle and, when
     * the player is on it, fires every args[0] + 1 ticks for 45. Without alert it turns every
     * args[1] ticks, blinking the beam while turning unless flag 0x20 makes it flip at once.
     */
    public void updateTurret() {
        if (--waitTicks > 0) {
            counter = 0;
            return;
        }
        if (GameMain.meterFull || GameMain.alertMode) {
            if (player.x < x) {
                facingLeft = true;
            } else if (player.x > x) {
                facingLeft = false;
            }
        }
        int fireInterval = args[0] + 1;
        short sweepPeriod = args[1];
        int laserOn = 1;
        short beamHeight = -1;
        if (args[2] != -1) {
            beamHeight = args[2];
        }
        if (args[3] != -1) {
            aimOffsetX = args[3];
        }
        // maxRange is the distance to the view edge in front; the scan goes up to 20 pixels past
        // it, one pixel at a time.
        int maxRange = facingLeft ? x - GameMain.cameraX : 240 - Math.abs(x - GameMain.cameraX) - aimOffsetX;
        int range = 0;
        while (range <= maxRange + 20) {
            range++;
            if ((tileAhead(range + aimOffsetX, -aimOffsetY) & ~0x7f) != 0) {
                break;
            }
        }
        int beamEndX = facingLeft ? x - range : x + range;
        int beamY = y - (beamHeight == -1 ? ledgeY : (int) beamHeight);
        auxCounter = facingLeft ? beamEndX - aimOffsetX + 1 : beamEndX + aimOffsetX - 1;
        // The beam is off (counter 0) when the muzzle height lies outside the view; the +30 shifts
        // the view's 0 to 240 range to 30 to 270.
        int screenY = y - GameMain.cameraY - aimOffsetY + 30;
        counter = 1;
        if (screenY >= 270 || screenY <= 30) {
            counter = 0;
        }
        int muzzleX = facingLeft ? x - aimOffsetX : x + aimOffsetX;
        int traceEndX = facingLeft ? beamEndX - 4 : beamEndX;
        // Sets whether the player's animation loops: not on player animations 32, 16 or 77.
        if (player.frameId != 32 && player.frameId != 16 && player.frameId != 77) {
            player.canRepeat = true;
        } else {
            player.canRepeat = false;
        }
        moveTowards(muzzleX << 8, beamY << 8, traceEndX << 8, beamY << 8);
        // A hit on the idle animation deals damage at once, then animation 1 keeps firing and the
        // meter fills.
        if (pathHitIndex != -1) {
            if (frameId == 0) {
                player.onEvent(this, 5, 45);
                timer = 1;
            }
            playAnimation(1);
            if (!GameMain.meterFull) {
                GameMain.fillMeter();
            }
        } else if (frameId == 1) {
            playAnimation(0);
        }
        switch (frameId) {
            case 0:
            case 7:
                if (!GameMain.meterFull && !GameMain.alertMode) {
                    // Every sweepPeriod ticks a turret without 0x20 starts an 11 tick turn on
                    // animation 7, while one with 0x20 flips at once and skips the rest of the
                    // tick.
                    if ((flags & 0x20) == 0 && sweepPeriod > 0 && (timer + 1) % sweepPeriod == 0 && auxTimer == 0) {
                        auxTimer = 11;
                        playAnimation(7);
                    } else if ((flags & 0x20) != 0 && sweepPeriod > 0 && (timer + 1) % sweepPeriod == 0) {
                        timer = 0;
                        facingLeft = !facingLeft;
                        counter = 0;
                        return;
                    }
                } else {
                    auxTimer = 0;
                }
                if (auxTimer == 0) {
                    if (laserOn != 0) {
                        counter = 1;
                    }
                    break;
                }
                // During the turn the beam blinks on even counts, then the turret flips and
                // restarts.
                auxTimer--;
                if (auxTimer > 1) {
                    // blink the beam while turning around
                    if (auxTimer % 2 == 0) {
                        if (laserOn != 0) {
                            counter = 1;
                        }
                        break;
                    }
                    counter = 0;
                    break;
                }
                facingLeft = !facingLeft;
                playAnimation(0);
                auxTimer = 0;
                timer = 0;
                counter = 0;
                break;
            case 1: {
                GameEntity hit = entities[pathHitIndex];
                // The beam ends at the hit entity's near hitbox edge when within range, otherwise
                // at the wall.
                int hitEdge = facingLeft ? hit.x + hit.hitBox[2] : hit.x + hit.hitBox[0];
                if (Math.abs(hitEdge - x) <= range) {
                    auxCounter = hitEdge - GameMain.cameraX;
                } else {
                    auxCounter = beamEndX - GameMain.cameraX;
                }
                if (timer % fireInterval == 0 && hit.type == 1) {
                    shootTowards(muzzleX, y - aimOffsetY, hitEdge, y - aimOffsetY, 35);
                    player.onEvent(this, 5, 45);
                    timer = 1;
                }
                break;
            }
            default:
                break;
        }
        timer++;
    }

    /**
     * Applies args[0] as player.chargeTime while the hitbox touches the zone: positive values as
     * given, values below -2 as 360 minus the value, so -5 gives 365; -2 to 0 leave it.
     */
    public void updateWindZone() {
        if (boundsContain(player)) {
            if (args[0] > 0) {
                player.chargeTime = args[0];
            } else if (args[0] < -2) {
                player.chargeTime = 360 - args[0];
            }
            // Only the first zone entered sets force and bounds. stepCount records that zone so
            // only it clears them on exit.
            if (player.gripRange == 0) {
                player.gripRange = args[1];
                player.pushTimer = boundTop;
                player.kickTimer = boundBottom;
                player.leftEdgeX = boundLeft;
                player.rightEdgeX = boundRight;
                player.stepCount = index;
            }
        } else if (index == player.stepCount) {
            player.chargeTime = 0;
            player.gripRange = 0;
            player.pushTimer = 0;
            player.kickTimer = 0;
            player.leftEdgeX = 0;
            player.rightEdgeX = 0;
            player.stepCount = 0;
        }
    }

    /**
     * While rolling it plays animation 3, ends hidden once off screen, ends hidden after passing
     * 100 to the first fighter it overlaps, and ends unhidden when the tile ahead is -127.
     */
    public void updateRollingObject() {
        if (velocityX != 0) {
            if (frameId != 3) {
                playAnimation(3);
            }
            if (!visible) {
                deactivate(true);
                flags |= 0x40;
            }
            for (int i = 0; i < activeEntities.size(); i++) {
                GameEntity other = (GameEntity) activeEntities.elementAt(i);
                if (other.type == 33 && overlaps(other)) {
                    other.onEvent(this, 4, 100);
                    deactivate(true);
                    flags |= 0x40;
                    break;
                }
            }
            if (frameId == 3 && tileAhead(mirrorOffset(20), 0) == -127) {
                deactivate(true);
                flags &= ~0x40;
            }
        }
    }

    /**
     * Alternates between states 1 and 0: after an initial wait, or args[1] ticks in state 0 and
     * args[2] in state 1 when args[0] is non-zero, the timer restarting on each setState. Leaving
     * state 1 plays savedFrameId + 3 and enters state 0 once that finishes. State 2 settles on
     * savedFrameId + 2.
     */
    public void updateTrap() {
        if (state == 2) {
            if (frameId == savedFrameId + 1 && animFinished) {
                playAnimation(savedFrameId + 2);
            }
            return;
        }
        boolean toggle = false;
        if (waitTicks > 0) {
            waitTicks--;
            if (waitTicks == 0) {
                toggle = true;
            }
        } else if (args[0] != 0) {
            timer++;
            if (state == 0 && timer == args[1] || state == 1 && timer == args[2]) {
                toggle = true;
            }
        }
        // Frames 12 and 16 fill the meter on contact with the player.
        if (frameId == 12 || frameId == 16) {
            loadCollisionBox();
            if (player.touchesCollisionBox(this)) {
                GameMain.fillMeter();
            }
        }
        if (frameId == savedFrameId + 3 && animFinished) {
            playAnimation(savedFrameId);
            setState(0);
        }
        if (toggle) {
            if (state == 1) {
                playAnimation(savedFrameId + 3);
            } else {
                setState(1);
            }
        }
    }

    /**
     * Blocks or frees the tiles under the bounds; width and height get 19 extra pixels so the last
     * tile column and row are included, and the timer restarts.
     */
    public void setFrozen(final boolean block) {
        GameMain.viewportDirty = true;
        GameMain.setTilesBlocked(boundLeft, boundTop, boundRight - boundLeft + 20 - 1, boundBottom - boundTop + 20 - 1, block);
        timer = 0;
    }

    /**
     * Sets the scroll direction to 100 with flag 0x20 and to -100 without.
     */
    public void updateScroller() {
        if ((flags & 0x20) != 0) {
            GameMain.scrollDirection = 100;
        } else {
            GameMain.scrollDirection = -100;
        }
    }

    /**
     * Mode by args[0]: 2 counts ticks for deactivate's check, 4 sets phase 9 when the player
     * enters, 5 when the fighter or type 5 entity args[6] is out of health. Modes 9 and 10 count
     * to args[1] outside scripts, showing the time left over 10 in timer 19, so 600 with timer 100
     * shows 50.
     */
    public void updateTimerEvent() {
        switch (args[0]) {
            case 2:
                counter++;
                break;
            case 4:
                if (boundsContain(player)) {
                    GameMain.setPhase((byte) 9, 0);
                }
                break;
            case 5: {
                short targetIndex = args[6];
                if (targetIndex != -1) {
                    GameEntity target = entities[targetIndex];
                    if (target.type != 33 && target.type != 5) {
                        return;
                    }
                    if (target.type == 33 && ((Fighter) target).health > 0) {
                        return;
                    }
                    if (target.type == 5 && target.counter > 0) {
                        return;
                    }
                    GameMain.setPhase((byte) 9, 0);
                }
                break;
            }
            case 9:
            case 10: {
                short limit = args[1];
                if (GameMain.activeScript < 0 && limit > 0) {
                    if (++timer >= limit) {
                        // At the limit mode 10 queues three effects, and four ticks later hurts
                        // the player for 140 if within 190 pixels; mode 9 switches to screen 6.
                        if (args[0] == 10) {
                            if (timer == limit) {
                                GameMain.queueDraw(1, 5, 5, 0, x, y);
                                GameMain.queueDraw(1, 5, 5, 0, x + 40, y - 60);
                                GameMain.queueDraw(1, 5, 5, 0, x - 40, y - 60);
                                break;
                            }
                            if (timer == limit + 4 && GameMain.distanceApprox(x - player.x, y - player.y) <= 190) {
                                player.onEvent(this, 29, 140);
                            }
                            break;
                        }
                        GameMain.setScreen(6);
                        break;
                    }
                    GameMain.setTimer(19, (limit - timer) / 10);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Closes the prompt when its key is pressed, when watched entity args[3] reaches its goal, or
     * after 180 ticks for prompts without a required key and without 0x20. With args[0] set, every
     * key except the prompt's mask and 0xE0000 is cleared, and the key counts only in usable
     * player animations. A prompt on animation 9 closes through animation 10 before it ends.
     */
    public void updateTutorialPrompt() {
        boolean done = false;
        timer++;
        if (args[0] >= 0) {
            int mask = buttonMasks[args[0]];
            // Player animation 19 counts as finished so the prompt can accept the key during it.
            if (player.frameId == 19) {
                player.animFinished = true;
            }
            if (GameMain.isHeldOrPressed(mask) && (player.animFinished || player.frameId == 6 || player.frameId == 0) && player.frameId != 11 && player.frameId != 12 && player.frameId != 13
                    && player.frameId != 34) {
                done = true;
            } else {
                // When not accepted the mask becomes 0, so the press is cleared with the rest.
                mask = 0;
            }
            GameMain.clearKeys(~(mask | 0xe0000));
            if (args[0] == 0) {
                cutsceneFlag = true;
            }
        } else if (args[1] >= 0) {
            int mask = buttonMasks[args[1]];
            if (args[1] == 0) {
                cutsceneFlag = true;
            }
            if (GameMain.isHeldOrPressed(mask)) {
                done = true;
            }
        }
        if ((flags & 0x20) == 0 && timer > 180 && args[0] < 0) {
            done = true;
        }
        if (args[3] > 0) {
            GameEntity watched = entities[args[3]];
            if (watched.type == 28 && (watched.state == 3 || player.frameId == 59) || watched.type == 70 && watched.frameId == watched.savedFrameId + 1
                    || watched.type == 40 && (watched.flags & 0x40) != 0 || watched.type == 29 && (watched.flags & 0x80) != 0
                    || watched.type == 67 && watched.frameId != watched.savedFrameId || watched.type == 33 && !watched.isInteractable() || watched.type == 8 && watched.state == 2) {
                done = true;
            }
        }
        if (frameId == 8 && animFinished) {
            playAnimation(9);
        }
        if (done) {
            if (frameId == 9) {
                playAnimation(10);
                queuedAction = -2;
            } else {
                deactivate(true);
            }
        }
    }

    public static void launchFromPool(int x, int y) {
        GameEntity free = null;
        // Empty cameraTargets slots are skipped.
        // Takes the first inactive one, gives it the current view as bounds, and starts it left at
        // 1 px per tick.
        for (int i = 0; i < 4; i++) {
            free = cameraTargets[i];
            if (free != null && !free.active) {
                break;
            }
            free = null;
        }
        if (free != null) {
            free.boundLeft = GameMain.cameraX;
            free.boundTop = GameMain.cameraY;
            free.boundRight = GameMain.cameraX + 240;
            free.boundBottom = GameMain.cameraY + 240;
            free.setPosition(x, y);
            free.velocityX = -256;
            free.velocityY = 0;
            free.activate();
        }
    }

    /**
     * Shared by type 8 moving mines and type 9 fixed mines. State 0 waits for a touch by the
     * player, a chaser, a projectile, a fighter or another type 8, or for type 8 a -127 tile, then
     * goes to state 2; state 1 is a 5 tick chained delay. State 2 hurts everything in the
     * collision box and sets off nearby mines, then explodes. State 3 counts down before
     * restarting motion.
     */
    public void updateMine() {
        if (type != 9) {
            // Pooled type 8 mines end quietly once their origin leaves the view; mode 1 and 2
            // mines reverse after moving args[2] pixels from home.
            if (args[1] == 3 && !isInsideView(GameMain.cameraX, GameMain.cameraY)) {
                deactivate(false);
            }
            if (state != 3) {
                switch (args[1]) {
                    case 1:
                        if (Math.abs(x - savedX) > args[2]) {
                            velocityX = -velocityX;
                        }
                        break;
                    case 2:
                        if (Math.abs(y - savedY) > args[2]) {
                            velocityY = -velocityY;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (state == 0) {
            // Type 9 shows a warning animation while the player is within 50 pixels.
            if (isNear(player.x, player.y, 50)) {
                if ((flags & 0x20) != 0) {
                    playAnimation(4);
                } else {
                    playAnimation(3);
                }
            } else {
                playAnimation(2);
            }
        }
        switch (state) {
            case 0: {
                int i = 0;
                while (i < activeEntities.size()) {
                    GameEntity other = (GameEntity) activeEntities.elementAt(i);
                    if (other.index == index || other.type != 1 && other.type != 49 && other.type != 35 && other.type != 33 && other.type != 8 || !overlaps(other)) {
                        i++;
                        continue;
                    }
                    timer = 0;
                    setState(2);
                    if (type == 9) {
                        playAnimation(savedFrameId);
                    }
                    // Only with the special intro does touching the player deal damage here;
                    // animation 16 on difficulty 1 or below halves it to 35.
                    if (GameMain.hasSpecialIntro && other.type == 1) {
                        int damage = 70;
                        if (frameId == 16 && GameMain.difficulty <= 1) {
                            damage = 35;
                        }
                        other.onEvent(this, 22, damage);
                    }
                    if (other.type == 35) {
                        other.deactivate(false);
                    }
                    break;
                }
                if (tileAhead(0, 0) == -127 && type != 9) {
                    setState(2);
                }
                break;
            }
            case 1:
                if (++timer > 5) {
                    timer = 0;
                    setState(2);
                    if (type == 9) {
                        playAnimation(1);
                    }
                }
                break;
            case 2:
                // The explosion effect is queued on the second-to-last frame of animation 1.
                if (animIndex == sprite.getFrameCount(1) - 2) {
                    GameMain.queueDraw(1, 5, 0, 0, x, y);
                }
                // Type 9 waits for its animation to finish before the blast.
                if (type == 9 && !animFinished) {
                    break;
                }
                loadCollisionBox();
                for (int i = 0; i < entities.length; i++) {
                    GameEntity other = entities[i];
                    // Blast: matching types in the collision box are activated if needed and take
                    // 140 from type 9 or 70 otherwise; the player counts here only without the
                    // special intro.
                    if ((other.flags & 0x40) == 0 && (!GameMain.hasSpecialIntro && other.type == 1 || other.type == 49 || other.type == 33 || other.type == 5)
                            && other.touchesCollisionBox(this)) {
                        if (!other.active && (other.type != 33 || other.isInteractable())) {
                            other.activate();
                        }
                        if (type == 9) {
                            other.onEvent(this, 29, 140);
                        } else {
                            other.onEvent(this, 22, 70);
                        }
                    }
                    // Idle neighbouring mines in the blast enter the 5 tick delay of state 1.
                    if (other != this && (other.flags & 0x40) == 0 && (other.type == 8 || other.type == 9) && other.touchesCollisionBox(this) && other.state == 0) {
                        other.timer = 0;
                        other.setState(1);
                        if (!other.active) {
                            other.activate();
                        }
                    }
                }
                explode();
                break;
            case 3:
                if (--timer <= 0) {
                    // args[3] in pixels becomes the fixed-point speed toward home, so args[3] 2
                    // gives 512 toward savedX or savedY, with one immediate step.
                    int speed = Math.abs(args[3]) << 8;
                    if (args[1] == 1) {
                        velocityX = x > savedX ? -speed : speed;
                        setPosition(x + (velocityX >> 8), y);
                    } else {
                        velocityY = y > savedY ? -speed : speed;
                        setPosition(x, y + (velocityY >> 8));
                    }
                    state = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides and ends the entity, clears a type 9 mark tile of 16, queues the blast effect for
     * other types, shakes the camera by 5 and plays sound 10.
     */
    private void explode() {
        flags |= 0x40;
        if (type == 9) {
            if (GameMain.getTileType(x, y) == 16) {
                GameMain.setTileWithUndo(x, y, 1, 1, (byte) 0);
            }
        } else {
            GameMain.queueDraw(1, 5, 0, 0, x, y);
        }
        GameMain.shakeCamera(5);
        velocityY = 0;
        velocityX = 0;
        deactivate(true);
        GameMain.playSound(10);
    }

    /**
     * In state 2 it explodes and then hurts the player and fighters in its collision box for 140.
     */
    public void updateBomb() {
        if (state == 2) {
            explode();
            loadCollisionBox();
            for (int i = 0; i < activeEntities.size(); i++) {
                GameEntity other = (GameEntity) activeEntities.elementAt(i);
                if ((other.type == 1 || other.type == 33) && other.touchesCollisionBox(this)) {
                    other.onEvent(this, 29, 140);
                }
            }
        }
    }

    /**
     * Rises one pixel every 2 ticks and resyncs the fixed position.
     */
    public void updateRisingWater() {
        if (++timer > 1) {
            y--;
            timer = 0;
        }
        setPosition(x, y);
    }

    /**
     * Plays animation 4, then returns to 3, while the player is inside the bounds.
     */
    public void updateProximityAnim() {
        if (containsPoint(player.x, player.y)) {
            playAnimation(4);
            queuedAction = 3;
        }
    }

    /**
     * Sweeping laser whose counter holds the angle in degrees times 16. Mode 0 sweeps by auxTimer
     * per tick and reverses past args[2] degrees; mode 1 holds args[2]. States 0 and 3 trace 480
     * pixels along the beam for the player; state 0 rests in state 1 for args[5] ticks after
     * args[4] ticks; state 2 sweeps without tracing for 100 ticks after the 10 tick state 3; state
     * 4 does nothing.
     */
    public void updateLaserSight() {
        targetY = -1;
        targetX = -1;
        timer++;
        if (state != 0 && state != 2 && state != 3) {
            if (state == 1 && timer > args[5]) {
                timer = 0;
                state = 0;
            }
        } else {
            boolean spotted = false;
            switch (args[1]) {
                case 0:
                    counter += auxTimer;
                    if (Math.abs(counter) > args[2] << 4) {
                        auxTimer = -auxTimer;
                    }
                    break;
                case 1:
                    counter = args[2] << 4;
                    break;
                default:
                    break;
            }
            int angle = Math.abs(counter >> 4);
            int direction;
            // Angles of 35 degrees and more use direction 3, 25 to 34 direction 2, 15 to 24
            // direction 1 and below 15 direction 0; the sign picks the facing.
            if (angle >= 35) {
                playAnimation(7);
                direction = 3;
            } else if (angle >= 25 && angle < 35) {
                playAnimation(8);
                direction = 2;
            } else if (angle >= 15 && angle < 25) {
                playAnimation(9);
                direction = 1;
            } else {
                playAnimation(10);
                direction = 0;
            }
            facingLeft = counter >> 4 < 0;
            if (state == 2 && timer > 100) {
                setState(0);
                timer = 0;
            }
            if (state == 0 || state == 3) {
                if (!isBlocked()) {
                    int endX = (480 * GameMain.sinDegrees(counter >> 4, true) >> 8) + x;
                    int endY = (480 * GameMain.sinDegrees(counter >> 4, false) >> 8) + y;
                    moveTowards(x + (facingLeft ? -directionOffsets[direction * 2] : directionOffsets[direction * 2]) << 8, y + directionOffsets[direction * 2 + 1] << 8, endX << 8, endY << 8);
                    // A hit counts only when player.isBlocked is false.
                    if (pathHitIndex != -1 && !player.isBlocked()) {
                        spotted = true;
                    }
                    collidingFlag = spotted ? 1 : 0;
                    if (state == 3) {
                        // In state 3 the drawn endpoint updates on even ticks only.
                        if ((timer & 1) == 0) {
                            targetX = (short) (pathHitX >> 8);
                            targetY = (short) (pathHitY >> 8);
                        }
                        if (timer > 10) {
                            setState(2);
                            timer = 0;
                        }
                    } else {
                        targetX = (short) (pathHitX >> 8);
                        targetY = (short) (pathHitY >> 8);
                    }
                }
                if (state == 0 && timer > args[4]) {
                    timer = 0;
                    if (args[5] != 0) {
                        state = 1;
                    }
                }
                if (spotted) {
                    // While the player is spotted, fillMeter fires on the first tick and then
                    // every 5 ticks.
                    if (auxCounter == 0) {
                        GameMain.fillMeter();
                        auxCounter = 5;
                    }
                    auxCounter--;
                } else {
                    auxCounter = 0;
                }
            }
        }
    }

    /**
     * State 3 shows soundId effects until waitTicks runs out; state 2 hurts an overlapping player
     * for 140 and switches the first idle type 51 in its collision box. With the meter full it
     * flies to anchor entity counter offset by the anchor's args[1] and args[2]: with the player
     * in the anchor's bounds it hovers there firing every 8 ticks for 70, otherwise it patrols 10
     * pixels either side more slowly.
     */
    public void updateDrone() {
        if (state == 3) {
            if (soundId != -1) {
                GameMain.queueDraw(4, soundId & 0x7f, x, y + hitBox[1], facingLeft ? 1 : 0, 0);
            }
            if (--waitTicks <= 0) {
                waitTicks = 0;
                setState(0);
            }
        } else {
            if (state == 2) {
                if ((flags & 0x20) == 0 && GameMain.levelNumber != 0) {
                    GameMain.fillMeter();
                }
                loadCollisionBox();
                if (overlaps(player)) {
                    player.onEvent(this, 5, 140);
                }
                for (int i = 0; i < activeEntities.size(); i++) {
                    GameEntity other = (GameEntity) activeEntities.elementAt(i);
                    if (other.type == 51 && other.frameId == 0 && other.touchesCollisionBox(this)) {
                        other.playAnimation(1);
                        other.queuedAction = 2;
                        return;
                    }
                }
                return;
            }
            if (GameMain.meterFull) {
                if (counter > 0) {
                    GameEntity anchor = entities[counter];
                    setState(1);
                    int goalX = anchor.x + anchor.args[1];
                    int goalY = anchor.y + anchor.args[2];
                    // 1536 is 6 pixels a tick while attacking; the patrol uses 512, 2 pixels.
                    int maxSpeed = 1536;
                    if (anchor.containsPoint(player.x, player.y)) {
                        if (isNear(goalX, goalY, 6)) {
                            if (timer++ > 7) {
                                playAnimation(1);
                                player.onEvent(this, 5, 70);
                                GameMain.queueDraw(1, 9, 1, 0, player.x + player.hitBox[0], player.y);
                                timer = 0;
                            }
                            velocityX = 0;
                            velocityY = 0;
                            setPosition(goalX, goalY);
                            return;
                        }
                    } else {
                        maxSpeed = 512;
                        if (subState == 1) {
                            goalX -= 10;
                            if (isNear(goalX, goalY, 2)) {
                                subState = 2;
                            }
                        } else {
                            goalX += 10;
                            if (isNear(goalX, goalY, 2)) {
                                subState = 1;
                            }
                        }
                    }
                    velocityX = goalX - x << 8;
                    velocityX = GameMain.clampValue(velocityX, -maxSpeed, maxSpeed);
                    velocityY = goalY - y << 8;
                    velocityY = GameMain.clampValue(velocityY, -maxSpeed, maxSpeed);
                    waitTicks = 0;
                }
            } else if (state != 0) {
                playAnimation(0);
                setState(0);
                flags |= 8;
            }
        }
    }

    /**
     * Watches entity args[0]: while that entity's collision box touches the sensor's hitbox the
     * sensor is in state 1 on savedFrameId + 1. A player inside in state 1 completes the meter.
     * With the meter full the watched entity's counter records the sensor nearest the player and
     * auxCounter that distance, which the recorded sensor refreshes each tick.
     */
    public void updateSensor() {
        GameEntity watched = entities[args[0]];
        watched.loadCollisionBox();
        if (touchesCollisionBox(watched)) {
            if (state == 0) {
                state = 1;
                if (frameId == savedFrameId) {
                    playAnimation(savedFrameId + 1);
                }
            }
        } else if (state == 1) {
            state = 0;
            if (frameId == savedFrameId + 1) {
                playAnimation(savedFrameId);
            }
        }
        if (state == 1 && containsPoint(player.x, player.y) && !GameMain.meterFull) {
            GameMain.completeMeter();
        }
        if (GameMain.meterFull) {
            int distance = GameMain.distanceApprox(player.x - x, player.y - y);
            if (watched.counter == index) {
                watched.auxCounter = distance;
            } else if (distance < watched.auxCounter || watched.auxCounter < 0) {
                watched.auxCounter = distance;
                watched.counter = index;
            }
        }
    }

    /**
     * Mode 1 raises counter on even frames and wraps it to 0 after it passes 128.
     */
    public void updateCycle() {
        short mode = args[1];
        if (mode != 0 && mode == 1 && GameMain.frameCount % 2L == 0L && ++counter > 128) {
            counter = 0;
        }
    }

    /**
     * After counter ticks it starts its path. When cargo fighter args[2] overlaps it, the fighter
     * plays 72 and ends, then rides along on 73 at this position plus this tick's motion; when the
     * carrier leaves the view it ends hidden, hiding the cargo too if still aboard.
     */
    public void updateCarrier() {
        if ((flags & 8) == 0 && --counter < 0) {
            flags |= 8;
            resetAnimation();
        }
        if (args[2] != -1) {
            GameEntity cargo = entities[args[2]];
            if (cargo.type == 33) {
                if (cargo.active) {
                    if (overlaps(cargo)) {
                        cargo.playAnimation(72);
                        cargo.deactivate(true);
                    }
                } else {
                    if (cargo.frameId == 72 && cargo.animFinished) {
                        cargo.playAnimation(73);
                    }
                    if (cargo.frameId == 73) {
                        cargo.setPosition(x + (velocityX >> 8), y + (velocityY >> 8));
                    }
                    if (!isVisibleIn(GameMain.cameraX, GameMain.cameraY)) {
                        deactivate(true);
                        flags |= 0x40;
                        if (overlaps(cargo)) {
                            cargo.flags |= 0x40;
                        }
                    }
                }
            }
        }
    }

    public static GameEntity nextSpawn() {
        // Checks the current slot, advances the ring of 8 over the filled slots, and returns the
        // entry at the new index, or null when the queue is empty.
        if (spawnQueue[spawnIndex] != null) {
            spawnIndex = (spawnIndex + 1) % 8;
            if (spawnQueue[spawnIndex] == null) {
                spawnIndex = 0;
            }
            return spawnQueue[spawnIndex];
        }
        return null;
    }

    /**
     * Launches the next queued projectile; nextSpawn returns null when the queue is empty, so at
     * least one type 35 must be registered.
     */
    public static void fireProjectile(GameEntity shooter, GameEntity target) {
        nextSpawn().launch(shooter, target);
    }

    /**
     * Activates and aims a projectile from 20 pixels in front of and 10 above the shooter. Speed
     * is 3072, 12 pixels a tick; with a target each part scales by the target offset over
     * distanceApprox, so an offset of 30 and 40 measured as 50 gives 1843 and 2457. counter stores
     * the shooter so it cannot hit itself, and a carrying player shooter adds its own horizontal
     * velocity.
     */
    public void launch(GameEntity shooter, GameEntity target) {
        if (shooter == null) {
            return;
        }
        activate();
        boundLeft = GameMain.cameraX;
        boundTop = GameMain.cameraY;
        boundRight = GameMain.cameraX + 240;
        boundBottom = GameMain.cameraY + 240;
        int startX = shooter.x + (shooter.facingLeft ? -20 : 20);
        int startY = shooter.y - 10;
        setPosition(startX, startY);
        counter = shooter.index;
        if (target != null) {
            int length = GameMain.distanceApprox(startX - target.x, startY - target.y);
            velocityX = 3072 * (target.x - startX) / length;
            velocityY = 3072 * (target.y - startY) / length;
        } else {
            velocityX = shooter.facingLeft ? -3072 : 3072;
            velocityY = 0;
        }
        if (shooter.type == 1 && player.carrying) {
            velocityX += shooter.velocityX;
        }
    }

    /**
     * Hits the first active entity other than the shooter among the player, fighters when the
     * player fired, type 10 on animation 4 and type 5, when overlapping and not hidden, and also
     * type 5 by collision box while the player carries. The target gets 35 and the projectile
     * ends; it also ends on a solid tile or outside the view.
     */
    public void updateProjectile() {
        for (int i = 0; i < activeEntities.size(); i++) {
            GameEntity other = (GameEntity) activeEntities.elementAt(i);
            if (other.index != counter && (other.type == 1 || player.index == counter && other.type == 33 || other.type == 10 && other.frameId == 4 || other.type == 5) && overlaps(other)
                    && (other.flags & 0x40) == 0 || other.touchesCollisionBox(this) && player.carrying && other.type == 5) {
                other.onEvent(this, 19, 35);
                deactivate(false);
                return;
            }
        }
        if ((GameMain.getTileType(x, y) & ~0x7f) == 0 && isInsideView(GameMain.cameraX, GameMain.cameraY)) {
            return;
        }
        deactivate(false);
    }

    /**
     * After its break animation 5 it ends and writes tile value 2 over its height: the row count
     * rounds the hitbox height up to whole tiles, so a 30 pixel box gives 2.
     */
    public void updateBreakable() {
        if (animFinished && frameId == 5) {
            playAnimation(0);
            deactivate(true);
            GameMain.setTileWithUndo(x, y + hitBox[1], (hitBox[3] - hitBox[1] + 20 - 1) / 20, 1, (byte) 2);
        }
    }

    /**
     * State 0 waits counter ticks off screen; state 1 flies out with speeds picked at random each
     * tick, up when the player is slow and left otherwise, until it leaves the view, then waits
     * 150 to 300 or 100 to 200 ticks.
     */
    public void updateBirds() {
        switch (state) {
            case 0:
                if (++timer > counter) {
                    // Birds enter from the bottom edge when the player is slow and no scroll is
                    // forced, and from the right edge otherwise. baseSpeed is in pixels, so it is
                    // shifted to compare with the fixed-point velocity.
                    if (!GameMain.forcedScroll && Math.abs(player.velocityX) < player.baseSpeed << 8) {
                        setPosition(GameMain.cameraX + GameMain.randomRange(0, 240), GameMain.cameraY + 240);
                    } else {
                        setPosition(GameMain.cameraX + 240, GameMain.cameraY + GameMain.randomRange(0, 240));
                    }
                    playAnimation(8 + GameMain.randomRange(0, 1));
                    state = 1;
                }
                break;
            case 1:
                if (!GameMain.forcedScroll && Math.abs(player.velocityX) < player.baseSpeed << 8) {
                    velocityY = -(GameMain.randomRange(3, 6) << 8);
                    velocityX = GameMain.randomRange(-velocityY, velocityY);
                    if (y < GameMain.cameraY) {
                        state = 0;
                        counter = GameMain.randomRange(150, 300);
                    }
                    break;
                }
                velocityX = -(GameMain.randomRange(6, 9) << 8);
                velocityY = GameMain.randomRange(-velocityY, velocityY);
                if (x < GameMain.cameraX) {
                    state = 0;
                    counter = GameMain.randomRange(100, 200);
                }
                break;
            default:
                break;
        }
    }

    // Steps along a line in half-tile increments and returns tileKind at the first matching tile, or 0.
    public static int traceTiles(int fromX, int fromY, int toX, int toY, int tileKind) {
        // Positions use 12 fraction bits. steps is twice the longer span in tiles plus 1, and
        // samples run from one step past the start to the end point, so dx 100 with dy 0 gives 11
        // samples about 9 pixels apart. tileKind 100 matches any solid tile or a type 2 tile with
        // 0 or 16 above, -128 any solid tile, and other values that exact tile value.
        int dx = toX - fromX;
        int dy = toY - fromY;
        int steps = Math.max(Math.abs(dx) / 20, Math.abs(dy) / 20) << 1;
        steps++;
        int startX = fromX << 12;
        int startY = fromY << 12;
        int stepX = (dx << 12) / steps;
        int stepY = (dy << 12) / steps;
        int posX = startX + stepX;
        int posY = startY + stepY;
        if (tileKind == 100) {
            byte tile = GameMain.getTileType(posX >> 12, posY >> 12);
            byte tileAbove = GameMain.getTileType(posX >> 12, (posY >> 12) - 20);
            if ((tile & ~0x7f) != 0 || tile == 2 && (tileAbove == 0 || tileAbove == 16)) {
                pathHitX = posX >> 12;
                pathHitY = posY >> 12;
                return tileKind;
            }
            for (int step = 0; step < steps - 1; step++) {
                posX += stepX;
                posY += stepY;
                byte nextTile = GameMain.getTileType(posX >> 12, posY >> 12);
                byte nextAbove = GameMain.getTileType(posX >> 12, (posY >> 12) - 20);
                if ((nextTile & ~0x7f) != 0 || nextTile == 2 && (nextAbove == 0 || nextAbove == 16)) {
                    pathHitX = posX >> 12;
                    pathHitY = posY >> 12;
                    return tileKind;
                }
            }
        } else {
            if (GameMain.getTileType(posX >> 12, posY >> 12) == tileKind || tileKind == -128 && (GameMain.getTileType(posX >> 12, posY >> 12) & ~0x7f) != 0) {
                pathHitX = posX >> 12;
                pathHitY = posY >> 12;
                return tileKind;
            }
            for (int step = 0; step < steps - 1; step++) {
                posX += stepX;
                posY += stepY;
                if (GameMain.getTileType(posX >> 12, posY >> 12) == tileKind || tileKind == -128 && (GameMain.getTileType(posX >> 12, posY >> 12) & ~0x7f) != 0) {
                    pathHitX = posX >> 12;
                    pathHitY = posY >> 12;
                    return tileKind;
                }
            }
        }
        return 0;
    }

    /**
     * Tile dx pixels in front of the origin, mirrored by facing, and dy pixels below it.
     */
    public int tileAhead(int dx, int dy) {
        int baseX = this.x;
        int baseY = this.y;
        int probeX;
        if (facingLeft) {
            probeX = baseX - dx;
        } else {
            probeX = baseX + dx;
        }
        return GameMain.getTileType(probeX, baseY + dy);
    }

    /**
     * Resyncs the pixels from the fixed position, then samples the hitbox corners, front edge
     * first, into probeTiles.
     */
    public void probeCorners() {
        x = fixedX >> 8;
        y = fixedY >> 8;
        if (!facingLeft) {
            probeTiles[0] = GameMain.getTileType(hitBox[2] + x, hitBox[1] + y);
            probeTiles[1] = GameMain.getTileType(hitBox[2] + x, hitBox[3] + y);
            probeTiles[2] = GameMain.getTileType(hitBox[0] + x, hitBox[1] + y);
            probeTiles[3] = GameMain.getTileType(hitBox[0] + x, hitBox[3] + y);
        } else {
            probeTiles[0] = GameMain.getTileType(-hitBox[2] + x, hitBox[1] + y);
            probeTiles[1] = GameMain.getTileType(-hitBox[2] + x, hitBox[3] + y);
            probeTiles[2] = GameMain.getTileType(-hitBox[0] + x, hitBox[1] + y);
            probeTiles[3] = GameMain.getTileType(-hitBox[0] + x, hitBox[3] + y);
        }
        probeTiles[4] = GameMain.getTileType(x, y);
    }

    /**
     * Copies the hitbox of frame frame of animation animation, using lastFrameId when animation is
     * negative.
     */
    public void loadHitBoxFor(int animation, int frame) {
        if (animation < 0) {
            animation = lastFrameId;
        }
        System.arraycopy(sprite.animTable, (sprite.frameOffsets[sprite.getFrameIndex(animation, frame) * 2] & 0xff) * 4, hitBox, 0, 4);
    }

    public void loadHitBox() {
        // frameOffsets holds two bytes per sprite frame: the hitbox index, then the collision box
        // index. Each index is read unsigned and picks a 4-byte left, top, right, bottom record in
        // animTable, so index 3 copies animTable[12..15].
        System.arraycopy(sprite.animTable, (sprite.frameOffsets[spriteFrame * 2] & 0xff) * 4, hitBox, 0, 4);
    }

    /**
     * Same lookup as loadHitBox using the second byte, written into the shared collisionBox.
     */
    public void loadCollisionBox() {
        System.arraycopy(sprite.animTable, (sprite.frameOffsets[spriteFrame * 2 + 1] & 0xff) * 4, collisionBox, 0, 4);
    }

    /**
     * Hitbox against hitbox, edges included. A left-facing box from l to r becomes -r to -l, the
     * same as shifting by -(l + r), so dx is corrected for each side instead of mirroring the
     * arrays; for l -10 and r 6 the shift is 4, giving -6 to 10.
     */
    public boolean overlaps(GameEntity other) {
        int dx = other.x - x;
        int dy = other.y - y;
        if (facingLeft) {
            dx -= -(hitBox[2] + hitBox[0]);
        }
        if (other.facingLeft) {
            dx += -(other.hitBox[2] + other.hitBox[0]);
        }
        if (hitBox[2] < other.hitBox[0] + dx) {
            return false;
        }
        if (hitBox[0] > other.hitBox[2] + dx) {
            return false;
        }
        if (hitBox[3] < other.hitBox[1] + dy) {
            return false;
        }
        if (hitBox[1] > other.hitBox[3] + dy) {
            return false;
        }
        return true;
    }

    /**
     * Tests this entity's hitbox against other's collision box, which other must have just loaded
     * into the shared array; an all-zero box counts as no box. The collision box is mirrored by
     * other's facing while this hitbox is used unmirrored.
     */
    public boolean touchesCollisionBox(GameEntity other) {
        int dx = x - other.x;
        int dy = y - other.y;
        if (collisionBox[2] == 0 && collisionBox[0] == 0 && collisionBox[3] == 0 && collisionBox[1] == 0) {
            return false;
        }
        int boxLeft = collisionBox[0];
        int boxRight = collisionBox[2];
        if (other.facingLeft) {
            // For a left-facing owner the box is mirrored in local copies, leaving the shared
            // array as loaded.
            boxLeft = (byte) -collisionBox[2];
            boxRight = (byte) -collisionBox[0];
        }
        if (boxRight < hitBox[0] + dx) {
            return false;
        }
        if (boxLeft > hitBox[2] + dx) {
            return false;
        }
        if (collisionBox[3] < hitBox[1] + dy) {
            return false;
        }
        if (collisionBox[1] > hitBox[3] + dy) {
            return false;
        }
        return true;
    }

    /**
     * True when other's hitbox, mirrored by facing, touches or overlaps this bound rectangle.
     */
    public boolean boundsContain(GameEntity other) {
        int otherX = other.x;
        int otherY = other.y;
        if (other.facingLeft) {
            otherX += -other.hitBox[2] - other.hitBox[0];
        }
        if (boundRight >= other.hitBox[0] + otherX && boundLeft <= other.hitBox[2] + otherX && boundBottom >= other.hitBox[1] + otherY && boundTop <= other.hitBox[3] + otherY) {
            return true;
        }
        return false;
    }

    /**
     * Responds to numbered inputs from other entities: 3 launches it up and right under gravity,
     * 12 sets state 1, 25 opens a closed entity and ends it after the animation, 33 stops a wide
     * elevator or attaches a type 3 to the player's type 30 target, 41 and 42 activate links, 44
     * moves a type 39 to state 3 unless it is in state 4, 46 collects a charge and 47 triggers two
     * links.
     */
    public void handleInput(int event, int sourceX, int sourceY, int param) {
        switch (event) {
            case 3:
                state = 1;
                accelX = 0;
                accelY = 128;
                velocityX = 1024;
                velocityY = -4096;
                break;
            case 12:
                state = 1;
                break;
            case 25:
                if (frameId == savedFrameId && frameId == 0) {
                    playAnimation(savedFrameId + 1);
                    queuedAction = -2;
                }
                break;
            case 33:
                if (type == 6 && frameId == 6) {
                    setState(2);
                }
                // Reads player.target, so an attached entity is expected whenever this
                // runs on frame 93.
                if (type == 3 && frameId == 93 && player.target.type == 30) {
                    counter = player.target.index;
                    // 0x10 keeps it active off screen while attached.
                    flags |= 0x10;
                }
                break;
            case 41:
                entities[args[2]].activate();
                setState(0);
                break;
            case 42:
                entities[args[3]].activate();
                break;
            case 44:
                if (type == 39 && state != 4) {
                    setState(3);
                }
                break;
            case 46: {
                int charge = player.savedCounter;
                // Raises savedCounter by one up to 3, triggers args[0..2] and deactivates.
                if (charge < 3) {
                    player.savedCounter++;
                }
                for (int i = 0; i <= 2; i++) {
                    if (args[i] != -1) {
                        GameEntity linked = entities[args[i]];
                        if (linked.type == 21) {
                            if (linked.frameId == 0) {
                                linked.handleInput(25, x, y, index);
                            }
                        } else {
                            linked.activate();
                        }
                    }
                }
                playAnimation(11);
                deactivate(true);
                GameMain.setPhase((byte) 3, 2);
                GameMain.setTimer(12, 10);
                GameMain.setTimer(20, 16);
                GameMain.setTimer(21, 1);
                break;
            }
            case 47: {
                short first = args[0];
                if (first >= 0) {
                    entities[first].activate();
                }
                short second = args[1];
                if (second >= 0) {
                    entities[second].activate();
                }
                playAnimation(savedFrameId + 1);
                deactivate(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends event to every other active fighter, and to type 28 entities that overlap this one.
     */
    public void broadcastEvent(int event) {
        for (int i = 0; i < activeEntities.size(); i++) {
            GameEntity other = (GameEntity) activeEntities.elementAt(i);
            if (other != this) {
                if (other.type == 33) {
                    other.handleInput(event, x, y, 125);
                }
                if (other.type == 28 && overlaps(other)) {
                    other.handleInput(event, x, y, 125);
                }
            }
        }
    }

    /**
     * Moves down one pixel at a time under the hitbox centre until the isGrounded condition holds,
     * then resyncs both fixed coordinates.
     */
    public void dropToGround() {
        int centerX = hitBox[0] + hitBox[2] >> 1;
        while ((tileAhead(centerX, 1) & ~0x7f) == 0 && (tileAhead(centerX, 1) != 2 || tileAhead(centerX, 0) != 0 && tileAhead(centerX, 0) != 16)) {
            y++;
        }
        fixedX = x << 8;
        fixedY = y << 8;
    }

    public boolean isGrounded() {
        // True where dropToGround would stop: the tile one pixel below the hitbox center blocks,
        // or it is type 2 with a 0 or 16 tile at the probe point.
        int centerX = hitBox[0] + hitBox[2] >> 1;
        return (tileAhead(centerX, 1) & ~0x7f) != 0 || tileAhead(centerX, 1) == 2 && (tileAhead(centerX, 0) == 0 || tileAhead(centerX, 0) == 16);
    }

    /**
     * Aligns the front hitbox edge with the tile grid: facing right the edge lands on its tile's
     * last pixel, facing left on its first. For hitBox[2] 8 and x 45, facing right gives x 51
     * (edge 59) and facing left x 28 (edge 20).
     */
    public void snapToTileX() {
        x = (mirrorOffset(hitBox[2]) + x) / 20 * 20 - mirrorOffset(hitBox[2]);
        if (!facingLeft) {
            x += 19;
        }
        fixedX = x << 8;
    }

    /**
     * Moves right until the mirrored front edge x - hitBox[2] starts the next tile: hitBox[2] 8
     * and x 45 put the edge 37 at 40, so x becomes 48. An edge left of 0 is put at 0.
     */
    public void pushRightOfTile() {
        if (-hitBox[2] + x >= 0) {
            x += 20 - (-hitBox[2] + x) % 20;
        } else {
            x = hitBox[2];
        }
        fixedX = x << 8;
    }

    /**
     * Moves left until the right edge x + hitBox[2] is the last pixel of the previous tile:
     * hitBox[2] 8 and x 45 give edge 53, moved by 14 to 39, so x becomes 31.
     */
    public void pushLeftOfTile() {
        x -= (hitBox[2] + x) % 20 + 1;
        fixedX = x << 8;
    }

    public int mirrorOffset(int offset) {
        return facingLeft ? -offset : offset;
    }

    /**
     * Applies velocity. With updatesMotion it steps at most 5120, 20 pixels or one tile, at a time
     * so fast motion cannot pass a tile, first horizontally then vertically, and snaps against
     * solid tiles; type 63 bounces instead. Without it the velocity is added directly.
     * Acceleration is added afterwards, so it takes effect next tick, and facing follows the new
     * velocity.
     */
    public void move() {
        // Entities with no animation set do not move.
        if (frameId < 0 && frameId != 93) {
            return;
        }
        if (updatesMotion) {
            // horizontal movement in steps of at most 20 pixels, stopping at solid tiles
            int traveledX = 0;
            while (velocityX > 0 ? traveledX < velocityX : traveledX > velocityX) {
                int step = 5120;
                if (velocityX < 0) {
                    step = -step;
                }
                traveledX += step;
                // The last step is cut to what remains: velocityX 6000 moves 5120 and then 880.
                if (velocityX > 0 ? traveledX > velocityX : traveledX < velocityX) {
                    fixedX += velocityX - (traveledX - step);
                    traveledX = velocityX;
                } else {
                    fixedX += step;
                }
                x = fixedX >> 8;
                probeCorners();
                // Free to move while the front top, front middle and front bottom tiles are not
                // solid.
                if ((probeTiles[0] & ~0x7f) == 0 && (tileAhead(hitBox[2], hitBox[1] + hitBox[3] >> 1) & ~0x7f) == 0 && (probeTiles[1] & ~0x7f) == 0) {
                    continue;
                }
                if (type == 63) {
                    // A grenade bounces: with both top corners clear it flips and halves its
                    // horizontal speed; otherwise, while rising it reverses and halves its
                    // vertical speed and moves down a tile, and while falling it flips.
                    if ((tileAhead(hitBox[0], hitBox[1]) & ~0x7f) == 0 && (tileAhead(hitBox[2], hitBox[1]) & ~0x7f) == 0) {
                        facingLeft = !facingLeft;
                        velocityX /= -2;
                    } else if (velocityY < 0) {
                        velocityY /= -2;
                        setPosition(x, y + 20);
                    } else if (velocityY > 0) {
                        facingLeft = !facingLeft;
                        velocityX = -velocityX;
                    }
                    break;
                }
                if (velocityX > 0) {
                    pushLeftOfTile();
                    break;
                }
                if (velocityX < 0) {
                    pushRightOfTile();
                    break;
                }
            }
            if (velocityX == 0) {
                probeCorners();
                // Standing still with the front top corner in a solid tile and the back top clear,
                // it is pushed out toward the back.
                if ((probeTiles[0] & ~0x7f) != 0 && (probeTiles[2] & ~0x7f) == 0) {
                    if (!facingLeft) {
                        pushLeftOfTile();
                    } else {
                        pushRightOfTile();
                    }
                }
            }
            probeCorners();
            int traveledY = 0;
            while (velocityY > 0 ? traveledY < velocityY : traveledY > velocityY) {
                int step = 5120;
                if (velocityY < 0) {
                    step = -step;
                }
                traveledY += step;
                if (velocityY > 0 ? traveledY > velocityY : traveledY < velocityY) {
                    fixedY += velocityY - (traveledY - step);
                    traveledY = velocityY;
                } else {
                    fixedY += step;
                }
                probeCorners();
                if (velocityY > 0) {
                    // Falling stops on a solid tile under either bottom corner, or on a type 2
                    // tile with a 0 tile above it.
                    if ((tileAhead(hitBox[0], hitBox[3]) & ~0x7f) == 0 && (tileAhead(hitBox[2], hitBox[3]) & ~0x7f) == 0
                            && (tileAhead(0, hitBox[3]) != 2 || tileAhead(0, hitBox[3] - 20) != 0)) {
                        continue;
                    }
                    if (type == 63) {
                        // A thrown grenade landing in state 1 arms in state 2, shakes the camera
                        // and stops.
                        if (state == 1) {
                            setState(2);
                            playAnimation(4);
                            GameMain.shakeCamera(5);
                            setPosition(x, y - 20);
                            velocityY = 0;
                            velocityX = 0;
                            accelY = 0;
                        }
                        break;
                    }
                    // Lands with the bottom edge on the last pixel above the floor tile: a bottom
                    // at 125 moves up 6 to 119.
                    y -= (hitBox[3] + y) % 20 + 1;
                    fixedY = y << 8;
                    break;
                }
                // Rising into a solid tile at either top corner puts the top one pixel below that
                // tile: a top at 105 moves down 16 to 121.
                if (velocityY < 0 && ((probeTiles[0] & ~0x7f) != 0 || (probeTiles[2] & ~0x7f) != 0)) {
                    if (hitBox[1] + y > 0) {
                        y += 20 - (hitBox[1] + y) % 20 + 1;
                    } else {
                        y = Math.abs(hitBox[1]);
                    }
                    fixedY = y << 8;
                    break;
                }
            }
        } else {
            fixedX += velocityX;
            x = fixedX >> 8;
            fixedY += velocityY;
            y = fixedY >> 8;
        }
        velocityX += accelX;
        velocityY += accelY;
        updateFacing();
    }

    /**
     * Moves at once and keeps fixed and pixel coordinates in step; any fractional part is dropped.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        fixedX = this.x << 8;
        fixedY = this.y << 8;
    }

    /**
     * Collected by a live player on overlap when args[0] is positive: shows message 66 for 40
     * ticks (10 with 0x20), adds stat 2, then hides and ends.
     */
    public void updatePickup() {
        if (player.health > 0 && overlaps(player) && args[0] > 0) {
            GameMain.actionParam = 66;
            GameMain.setTimer(5, (flags & 0x20) == 0 ? 40 : 10);
            GameMain.addStat(2);
            flags |= 0x40;
            deactivate(true);
        }
    }

    /**
     * State 0 lies ready to pick up; on pickup it activates args[0], sends the player input 43 and
     * hides. State 1 is in flight. State 2 is armed: at tick 4 it stuns nearby entities and plays
     * 8, and after about 100 ticks it returns to state 0, hidden, in the ready slot.
     */
    public void updateGrenade() {
        switch (state) {
            case 0:
                // entitySlots[0] holds the one grenade ready to throw, and the first pickup fills
                // it.
                if (overlaps(player)) {
                    if (GameMain.entitySlots[0] == null) {
                        GameMain.entitySlots[0] = this;
                    }
                    if (args[0] != -1) {
                        entities[args[0]].activate();
                    }
                    player.handleInput(43, x, y, 4);
                    deactivate(true);
                    flags |= 0x40;
                    GameMain.setTimer(22, 16);
                }
                break;
            case 1:
                playAnimation(3);
                auxTimer = 0;
                break;
            case 2:
                if (auxTimer++ > 100) {
                    deactivate(true);
                    flags &= ~0x10;
                    setState(0);
                    playAnimation(2);
                    auxTimer = 0;
                    flags |= 0x40;
                    GameMain.entitySlots[0] = this;
                    break;
                }
                if (auxTimer == 4) {
                    // Tests its own origin against its bounds, which throwGrenade and restoreState
                    // set around it.
                    if (containsPoint(x, y)) {
                        stunNearby();
                    }
                    playAnimation(8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends input 44 to every active fighter, and to type 39 entities whose bounds hold the
     * grenade's point.
     */
    public void stunNearby() {
        int size = activeEntities.size();
        for (int i = 0; i < size; i++) {
            GameEntity other = (GameEntity) activeEntities.elementAt(i);
            if (other.type == 33 || other.type == 39 && other.containsPoint(x, y)) {
                other.handleInput(44, x, y, 100);
            }
        }
    }

    /**
     * Takes the ready grenade from the slot, returning false if there is none. It gets the current
     * view as bounds, unhides, clears the ended bit, keeps 0x10 so it stays active, and flies
     * forward at 16 pixels a tick with downward speed 8 and gravity 4; starting inside a solid
     * tile it arms at once.
     */
    public static boolean throwGrenade(GameEntity thrower, int startX, int startY) {
        GameEntity grenade = GameMain.entitySlots[0];
        if (grenade == null) {
            return false;
        }
        GameMain.entitySlots[0] = null;
        grenade.boundLeft = GameMain.cameraX;
        grenade.boundTop = GameMain.cameraY;
        grenade.boundRight = GameMain.cameraX + 240;
        grenade.boundBottom = GameMain.cameraY + 240;
        grenade.setPosition(startX, startY);
        grenade.flags &= ~0x40;
        grenade.flags &= ~0x80;
        grenade.flags |= 0x10;
        grenade.activate();
        grenade.setState(1);
        grenade.playAnimation(3);
        grenade.facingLeft = thrower.facingLeft;
        if ((grenade.tileAhead(0, 0) & ~0x7f) == 0) {
            grenade.velocityX = grenade.facingLeft ? -4096 : 4096;
            grenade.velocityY = 2048;
            grenade.accelY = 1024;
        } else {
            grenade.setState(2);
            grenade.playAnimation(4);
            GameMain.shakeCamera(5);
        }
        grenade.counter = 75;
        grenade.auxCounter = 1;
        return true;
    }

    /**
     * The player boards when facing right, not carrying and not on animation 34. A positive
     * counter first needs an overlap to clear it; then the player's hitbox inside the bounds ends
     * this entity and gives the player its speed, ride kind and hover frames from args[1], args[0]
     * and args[2].
     */
    public void updateVehicle() {
        if (!player.carrying && player.frameId != 34 && !player.facingLeft) {
            if (counter > 0) {
                if (overlaps(player)) {
                    counter = 0;
                }
            } else if (boundsContain(player) && counter == 0) {
                deactivate(true);
                flags |= 0x40;
                player.handleInput(45, args[1], args[0], args[2]);
                player.baseSpeed = args[1];
                player.rideKind = args[0];
                player.hoverFrames = args[2];
                player.target = this;
            }
        }
    }

    // Each script key is 4 shorts: time, x, y, flag bits with the animation id in the low byte.
    public void playScript() {
        // Nothing happens in phase 17, outside a script, before tick 0, or when the column's first
        // value has bit 15 set. current becomes the last key whose time has been reached and next
        // the first later key.
        if (GameMain.phase != 17 && GameMain.activeScript >= 0) {
            int time = GameMain.scriptTicks;
            if (time < 0) {
                return;
            }
            short[] keys = GameMain.scriptData[GameMain.activeScript][scriptSlot];
            if ((keys[0] & 0x8000) != 0) {
                return;
            }
            int current = -1;
            int next = -1;
            for (int k = 1; k < keys.length; k += 4) {
                if (time < keys[k + 0]) {
                    next = k;
                    break;
                }
                current = k;
            }
            short keyFlags = keys[current + 3];
            // Key flags: 0x8000 hides, 0x4000 ends the entity, 0x2000 faces left, 0x1000 flips,
            // 0x800 and 0x400 move the layer down or up, 0x200 keeps the current position, and for
            // type 41 0x100 adds 1024 to the value.
            if ((keyFlags & 0x8000) != 0) {
                flags |= 0x40;
            } else {
                flags &= ~0x40;
            }
            if ((keyFlags & 0x4000) != 0) {
                deactivate(true);
                return;
            }
            facingLeft = (keyFlags & 0x2000) != 0;
            flippedVertical = (keyFlags & 0x1000) != 0;
            int newX = this.x;
            int newY = this.y;
            int value = keys[current + 3] & 0xff;
            // Type 41 text: in modes 1 and 2 counter shows the value, with 255 clearing it;
            // otherwise, on the key's exact tick, 0x20 or mode 3 sets phase 10, and mode 4 or 5
            // sets phase 11 or 14 with effect timer 26 at 1 unless the key hides it.
            if (type == 41) {
                if (value != 255 && (keyFlags & 0x100) != 0) {
                    value += 1024;
                }
                switch (args[0]) {
                    case 1:
                    case 2:
                        if (value != 255) {
                            counter = value;
                            break;
                        }
                        counter = -1;
                        break;
                    default:
                        if (keys[current + 0] == time && value != 255) {
                            if ((flags & 0x20) == 0 && args[0] != 3) {
                                if (args[0] == 4) {
                                    GameMain.setPhase((byte) 11, value);
                                    if ((keyFlags & 0x8000) == 0) {
                                        GameMain.effectTimers[26] = 1;
                                        break;
                                    }
                                    GameMain.effectTimers[26] = 0;
                                    break;
                                }
                                if (args[0] == 5) {
                                    GameMain.setPhase((byte) 14, value);
                                    if ((keyFlags & 0x8000) == 0) {
                                        GameMain.effectTimers[26] = 1;
                                        break;
                                    }
                                    GameMain.effectTimers[26] = 0;
                                }
                                break;
                            }
                            GameMain.setPhase((byte) 10, value);
                        }
                        break;
                }
                setPosition(keys[current + 1], keys[current + 2]);
                return;
            }
            // On a key's tick it jumps to the key's position and plays its animation; between keys
            // it closes the gap over ticks left plus 1 each tick, so from x 100 toward 130 due at
            // tick 10, at tick 7 it moves 30 over 4, 7 pixels.
            int elapsed = time - keys[current + 0];
            if (elapsed == 0) {
                if ((keyFlags & 0x200) == 0) {
                    newX = keys[current + 1];
                    newY = keys[current + 2];
                }
                if ((keyFlags & 0x800) != 0) {
                    layer--;
                }
                if ((keyFlags & 0x400) != 0) {
                    layer++;
                }
                if (!GameMain.skipScript && sprite != null && sprite.index == 5 && (value == 0 || value == 5)) {
                    GameMain.playSound(10);
                }
                if (!GameMain.skipScript && sprite != null && sprite.index == 16 && (value == 32 || value == 18)) {
                    GameMain.playSound(1);
                }
                // The player plays key animations unless the special intro is on, where only
                // columns with more than one key do.
                if (type != 1 || type == 1 && !GameMain.hasSpecialIntro || type == 1 && keys.length > 5 && GameMain.hasSpecialIntro) {
                    playAnimation(value);
                }
            } else if (next > 0 && (keyFlags & 0x200) == 0) {
                newX += (keys[next + 1] - newX) / (keys[next + 0] - time + 1);
                newY += (keys[next + 2] - newY) / (keys[next + 0] - time + 1);
            }
            setPosition(newX, newY);
            // A type 19 actor drives the camera while it is the camera actor, ends the script
            // after its last key, and a value of 1 enters phase 17.
            if (type == 19) {
                if ((keyFlags & 0x8000) != 0) {
                    GameMain.setTimer(0, 1);
                }
                if (GameMain.cameraActor == this) {
                    GameMain.cameraX = this.x - 120;
                    GameMain.cameraY = this.y - 120;
                }
                if (next < 0) {
                    GameMain.scriptAborted = true;
                    GameMain.playerInScript = false;
                    GameMain.setTimer(1, -1);
                }
                // Two keys one tick apart mark the viewport for redraw.
                if (elapsed == 0 && current > 4 && keys[current + 0] - keys[current - 4 + 0] <= 1) {
                    GameMain.viewportDirty = true;
                }
                if (value == 1) {
                    GameMain.setPhase((byte) 17, 8224);
                    GameMain.playerInScript = false;
                }
            }
            if (type == 1 && player.frameId == 0 && !GameMain.hasSpecialIntro) {
                player.dropToGround();
            }
        }
    }

    /**
     * Writes a fixed sequence that restoreState reads back in the same order: frameId, packed flags,
     * x, y, layer, subState, state, animArgIndex, animFrame, velocityX, velocityY, then a per-type
     * tail. A field added here must be added to restoreState at the same position. Bits 27 to 29 of
     * the packed flags carry animDirection, active and facingLeft, so level flags must not use
     * them. animDirection is only ever set to 0 or 1 in this class, so it cannot spill into bit
     * 28.
     */
    public void saveState() {
        saveBuffer[saveCursor++] = frameId;
        // facing, active and animation direction are packed into high flag bits
        saveBuffer[saveCursor++] = flags | (facingLeft ? 1 : 0) << 29 | (active ? 1 : 0) << 28 | animDirection << 27;
        saveBuffer[saveCursor++] = x;
        saveBuffer[saveCursor++] = y;
        saveBuffer[saveCursor++] = layer;
        saveBuffer[saveCursor++] = subState;
        saveBuffer[saveCursor++] = state;
        saveBuffer[saveCursor++] = animArgIndex;
        if (type == 33) {
            // A fighter between waypoints saves the record before the current one.
            if (animFrame != 0 && !atBoundary && !isAtTarget()) {
                saveBuffer[saveCursor++] = animFrame - 1;
            } else {
                saveBuffer[saveCursor++] = animFrame;
            }
        } else {
            saveBuffer[saveCursor++] = animFrame;
        }
        saveBuffer[saveCursor++] = velocityX;
        saveBuffer[saveCursor++] = velocityY;
        // The tail is counter for type 5, timer for type 24, and timer then waitTicks for type 23.
        // restoreState reads these in the same order.
        if (type == 5) {
            saveBuffer[saveCursor++] = counter;
        } else if (type == 24) {
            saveBuffer[saveCursor++] = timer;
        }
        if (type == 23) {
            saveBuffer[saveCursor++] = timer;
            saveBuffer[saveCursor++] = waitTicks;
        }
        // Saving a type 6 also forgets its rider.
        if (type == 6) {
            counter = -1;
        }
    }

    /**
     * Reads back what saveState wrote, in the same order, then fixes up per-type values. A saved
     * active flag goes through activate after being cleared, so the entity rejoins activeEntities;
     * state is set through setState except for type 6 and entities ended by an event.
     */
    public void restoreState() {
        playAnimation(saveBuffer[saveCursor++]);
        flags = saveBuffer[saveCursor++];
        facingLeft = (flags & 0x20000000) != 0;
        active = (flags & 0x10000000) != 0;
        if (active) {
            active = false;
            activate();
        }
        animDirection = (flags & 0x8000000) != 0 ? 1 : 0;
        // Clears bits 27 to 29 so the packed values do not stay in the live flags.
        flags &= 0xc7ffffff;
        setPosition(saveBuffer[saveCursor++], saveBuffer[saveCursor++]);
        layer = saveBuffer[saveCursor++];
        subState = saveBuffer[saveCursor++];
        int savedStateValue = saveBuffer[saveCursor++];
        if (type != 6 && (flags & 0x80) == 0) {
            setState(savedStateValue);
        }
        animArgIndex = saveBuffer[saveCursor++];
        animFrame = saveBuffer[saveCursor++];
        velocityX = saveBuffer[saveCursor++];
        velocityY = saveBuffer[saveCursor++];
        // Fighters keep their restored path position; others restart at their record.
        if (type != 33) {
            resetAnimation();
        }
        scriptSlot = -1;
        timer = 0;
        switch (type) {
            case 5:
                counter = saveBuffer[saveCursor++];
                GameMain.effectTimers[24] = -1;
                break;
            case 6:
                counter = -1;
                for (int i = 0; i < carriedEntities.length; i++) {
                    carriedEntities[i] = -1;
                }
                // Type 6 restarts stopped with no rider, which also rebuilds its floor tiles.
                setState(2);
                break;
            case 9:
                if (state == 0 && GameMain.getTileType(this.x, this.y) == 0) {
                    GameMain.setTileWithUndo(this.x, this.y, 1, 1, (byte) 16);
                }
                break;
            case 10:
                if (frameId == 21) {
                    queuedAction = -2;
                }
                break;
            case 21:
                if (frameId == 0) {
                    GameMain.setTileWithUndo(this.x, this.y - 50, 3, 1, (byte) -127);
                }
                break;
            case 23:
                timer = saveBuffer[saveCursor++];
                waitTicks = saveBuffer[saveCursor++];
                break;
            case 24:
                timer = saveBuffer[saveCursor++];
                // A running mode 9 timer with under 1200 ticks left gets exactly 1200: timer
                // becomes args[1] - 1200.
                if (args[0] == 9 && active && args[1] - timer < 1200 && args[1] - timer > 0) {
                    timer = args[1] - 1200;
                }
                break;
            case 30:
                auxCounter = -1;
                break;
            case 39:
                counter = 0;
                auxTimer = args[3];
                // A type 39 saved in state 2 or 3 goes back to sweeping.
                if (state == 2 || state == 3) {
                    setState(0);
                }
                updateLaserSight();
                break;
            case 45:
                if (frameId == 10) {
                    flags |= 0x40;
                }
                break;
            case 49:
                counter = 0;
                auxCounter = 0;
                auxTimer = 0;
                flippedVertical = false;
                break;
            case 54:
                counter = args[1];
                break;
            case 56:
                counter = 0;
                break;
            case 63:
                boundLeft = this.x - 5;
                boundRight = this.x + 5;
                boundTop = this.y - 5;
                boundBottom = this.y + 5;
                accelY = 0;
                accelX = 0;
                auxTimer = 0;
                // A type 63 with a non-zero counter, as throwGrenade leaves it, returns to the
                // ready slot, and on animation 8 it also ends.
                if (counter != 0) {
                    GameMain.entitySlots[0] = this;
                    if (frameId == 8) {
                        deactivate(true);
                    }
                }
                break;
            case 64:
                // Type 64 bounds extend the player's hit range to each side and 21 pixels above
                // and below.
                boundLeft = this.x - Player2.hitRange;
                boundRight = this.x + Player2.hitRange;
                boundTop = this.y - 21;
                boundBottom = this.y + 21;
                break;
            default:
                break;
        }
    }
}
