/*
 * Runs the controllable character in one of two modes, chosen by flag bit 0x20. In the ground mode
 * a state machine keyed on frameId holds control; in the free-moving special mode,
 * applySpecialMovement runs first and then updateSpecialMode. Each ground tick, update moves the
 * entity and re-attaches it to any overlapped platform. It then advances the animation, lets
 * finishAnimation and the queuedAction chain pick the next pose, and runs updateAnimationState,
 * updateFall and processInput, which reads keys and calls the ledge, climb, rope and weapon
 * helpers. Weapons live in the static weaponSlots table, and each shot casts a hit line through
 * moveTowards, whose static pathHit results several methods read. Tiles count as solid when their
 * value has bits outside 0x7f, which includes every negative tile value.
 */
package SCDA;

import javax.microedition.lcdui.Graphics;

/**
 * Player entity driven by numeric frame ids and a queuedAction: update plays queuedAction when
 * an animation ends, and each frame id has its own input, fall and finish handling. Positions are
 * in pixels with an 8-bit fixed-point copy in fixedX and fixedY; tiles are 20 pixels square.
 */
public class Player2 extends GameEntity {
        public int health = 140;
        public int maxHealth = 140;
        public int breath = 100;
        public GameEntity target;
        /**
         * Static progress counter shared by the hold pose 59, the button-mash pose 102 and the
         * pickup of a flagged type 30 entity; draw shows it as a bar for pose 102, scaled from 0
         * to 100.
         */
        static int animTimer;
        /**
         * Destination for a move started with pose 10; findLedge, updateAnimationState and
         * handleStandInput set it, and finishAnimation moves the player there when pose 10 ends.
         */
        static int targetX2;
        static int targetY2;
        public int savedX;
        public int groundY;
        /**
         * Rows 1 to 6 are weapon slots filled by initFromType. Column 0 holds rounds, with -1 read
         * as not owned; column 1 scales the length of the aim and hit line; column 2 is set to 9
         * or 3. Column 0 of row 3 also serves as the count spent by the 2048 key and shown through
         * timer 22, whatever weapon is selected.
         */
        public static int[][] weaponSlots = new int[7][4];
        public static int weaponIndex;
        /**
         * Set to 10 by each shot and counted down in update. performAction refuses to fire while
         * it is above zero, except for weapon 6, whose pose -32 instead adds 5 per held tick and
         * uses it as a charge level capped at 13.
         */
        public int cooldown = 0;
        /**
         * The shot pose or action that fires once the weapon 6 charge in pose -32 is released with
         * enough charge.
         */
        public static int pendingAction;
        /**
         * Base for hudLevel: 2 before level 3, and 0 from then on or during the special intro;
         * being in water adds 1.
         */
        public int levelOffset;
        public static boolean showDebug = false;
        public static int walkSpeed = 140;
        /**
         * Copies of the hit index and hit point of the latest shot, kept for the delayed hit that
         * finishAnimation applies and for the repeated weapon 4 shots.
         */
        private int lockedIndex;
        private int lockedX;
        private int lockedY;
        public static int hitRange = 30;
        public static int hoverRange = 50;
        /**
         * Consecutive ticks in pose 5, or in pose 17 while moving down. Above 7, the standing walk
         * switches to the gait of pose 4; above 5, holding 32896 while climbing turns into pose
         * 53.
         */
        public int climbTicks;
        /**
         * Consecutive ticks in pose 0, or in pose -5 away from its fourth frame; once over 32, the
         * stance plays pose 6.
         */
        public int fallTicks;
        int lastAction = -1;
        /**
         * Set each ground tick when the feet are in tile 6 or the player is lower than
         * focusEntity. It blocks jumps and some crouch moves, and it raises the HUD level.
         */
        boolean inWater = false;
        public final int lives;
        public boolean canFire;
        public int chargeTime;
        public int gripRange;
        public int pushTimer;
        public int kickTimer;
        public int leftEdgeX;
        public int rightEdgeX;
        public int speedMagnitude;
        public boolean holdingLeft;
        public boolean holdingRight;
        public int dirInput;
        public int shotCount;
        public int jumpSpeed;
        public boolean chasing;
        public final int limit;
        public boolean bouncing;
        public int savedCounter;
        public int stepCount;
        public boolean dead;
        boolean wasOnGround;
        public boolean carrying;
        public int hoverFrames;
        public int runSpeed;
        public int baseSpeed;
        public int sprintSpeed;
        public boolean movingLeft;
        public boolean movingRight;
        public boolean crouching;
        /**
         * Horizontal probe distance the special mode uses for walls and steps, replaced by 32
         * while carrying; knockBack also sets a carried entity down this far from x.
         */
        public static int reachX = 16;
        boolean blockedLeft;
        boolean blockedRight;
        /**
         * Remembers the y at which the last 5-pixel wall nudge of the charged special movement
         * happened, so one row of contact nudges only once.
         */
        public static int lastWallX;
        int startLevel;
        public int aimAngle;
        public int aimStep;
        public final boolean allowDoubleJump;
        int tick;
        public int hudLevel;
        /**
         * Index of the conveyor the player is on; 0 means none.
         */
        public int conveyorId;
        public boolean charging;
        public boolean onChargePad;
        int hoverTick;
        boolean inputLocked;
        public int rideKind;
        /**
         * Eight trail nodes in 8-bit fixed point: columns 0 and 1 hold the position, and columns 2
         * and 3 hold the per-axis velocity.
         */
        static int[][] ropeSegments = new int[8][6];
        public static int[] columnHeights = new int[40];
        /**
         * Zigzag cache for drawBeam: row 0 holds the cumulative distance of each of the 40 points
         * along the beam, and row 1 holds its sideways offset.
         */
        static int[][] columnOffsets = new int[2][40];
        /**
         * Holds the seven values written by saveState, which restoreState reads back in the same
         * order.
         */
        public int[] stateBuffer;

        public Player2() {
                lives = 2;
                canFire = true;
                limit = 12;
                runSpeed = 6;
                sprintSpeed = 8;
                startLevel = 0;
                // An aim of 90 maps to aim frame 3, the middle of the frames 0 to 6 that (aimAngle
                // - 20) / 20 gives over the clamped range 30 to 150.
                aimAngle = 90;
                aimStep = 2;
                allowDoubleJump = false;
                stateBuffer = new int[14];
        }

        public void initFromType() {
                // Flag 0x20 selects the special mode, which uses sprite 1 and starts at frame 1.
                if ((flags & 0x20) != 0) {
                        sprite = Sprite.sprites[1];
                        frameId = 1;
                }
                setAnimation(frameId, true);
                health = maxHealth;
                breath = 100;
                cooldown = 0;
                setAnimation(frameId, true);
                // During the special intro only the special-mode fields are reset; ground
                // placement and weapon setup are skipped.
                if (GameMain.hasSpecialIntro) {
                        resetState();
                } else {
                        // Pose 17 starts the climb along tile 2, so its cycle -8 is started right
                        // away.
                        if (frameId == 17) {
                                playAnimation(-8);
                        }
                        // For type 1 in the listed standing, walking and crouching poses, the
                        // player is dropped onto the ground. Poses 93 and 121 instead look up a
                        // flagged type 30 entity to use as target, keeping the last match.
                        if (type == 1) {
                                if (frameId != 93 && frameId != 121) {
                                        boolean crouchable = false;
                                        if (frameId == 5 || frameId == 0 || frameId == 4 || frameId == 9 || frameId == 45 || frameId == 48 || frameId == 49) {
                                                crouchable = true;
                                        }
                                        if (crouchable) {
                                                dropToGround();
                                        }
                                } else {
                                        for (int idx = 0; idx < entities.length; idx++) {
                                                GameEntity other = entities[idx];
                                                if (other.type == 30 && (other.flags & 0x20) != 0) {
                                                        target = other;
                                                }
                                        }
                                }
                        }
                }
                playScript();
                GameMain.setCameraPosition(x, y);
                GameMain.setCameraTarget(this, 0, true);
                if (!GameMain.hasSpecialIntro) {
                        weaponIndex = 0;
                        // Rows 1 to 6 take their rounds from args[0] to args[5] and get fixed
                        // reach and column 2 values. weaponIndex ends on the highest owned row, or
                        // 0 if none; for example, args of -1, 5, -1, -1, 3, -1 select row 5.
                        for (int idx = 0; idx < weaponSlots.length - 1; idx++) {
                                int row = idx + 1;
                                weaponSlots[row][1] = 560;
                                weaponSlots[row][2] = 9;
                                if (row == 3) {
                                        weaponSlots[row][2] = 3;
                                }
                                if (row == 2 || row == 6) {
                                        weaponSlots[row][1] = 100;
                                }
                                if (weaponSlots[row][0] != args[idx + 0]) {
                                        weaponSlots[row][0] = args[idx + 0];
                                }
                                if (weaponSlots[row][0] != -1) {
                                        weaponIndex = row;
                                }
                        }
                }
                if (GameMain.hasSpecialIntro) {
                        levelOffset = 0;
                } else if (GameMain.levelNumber < 3) {
                        levelOffset = 2;
                } else {
                        levelOffset = 0;
                }
        }

        /**
         * Redraws every HUD element from the current state; the special intro shows a full fixed
         * bar in place of the weapon panel.
         */
        public static void drawHud() {
                GameMain.drawHudText(1, 0 + player.hudLevel, 0);
                GameMain.drawHudText(2, player.health, player.maxHealth);
                if (GameMain.hasSpecialIntro) {
                        GameMain.drawHudText(10, 0, 0);
                        GameMain.drawHudText(11, 10, 10);
                } else {
                        drawWeaponHud();
                }
                GameMain.drawHudText(100, 0, 0);
                GameMain.drawHudText(3, 0, 4);
                GameMain.drawHudText(8, 0, 0);
        }

        /**
         * Returns 1 in poses -16 and 25, and 6 when the tile at the head is 6. Callers only
         * compare the result with 1, so a submerged head alone does not raise hudLevel.
         */
        public int waterStatus() {
                if (frameId == -16 || frameId == 25) {
                        return 1;
                }
                if (tileAhead(0, hitBox[1]) == 6) {
                        return 6;
                }
                return 0;
        }

        public boolean isGrabbing() {
                return frameId == 41 || frameId == -3 || frameId == 45 || frameId == 46 || frameId == 48;
        }

	/**
	 * Applies a command sent from outside. keys selects the command, and px, py and amount carry
	 * its position, deltas or count. Nothing happens once health is zero.
	 */
	public void handleInput(int keys, int px, int py, int amount) {
		if (health <= 0) {
			return;
		}
		switch (keys) {
			case 7:
				// Command 7 releases a dragged type 33 entity with event 18 and queues 103 after
				// pose 86; without one, it goes straight to pose 103.
				if (target != null && target.type == 33) {
					playAnimation(86);
					queuedAction = 103;
					target.onEvent(this, 18, 100);
					target = null;
				} else {
					playAnimation(0);
					playAnimation(103);
				}
				break;
			case 8:
				playAnimation(0);
				break;
			case 33:
				boolean crouchable = false;
				if (!GameMain.hasSpecialIntro && (frameId == 5 || frameId == 4 || frameId == 48 || frameId == 45 || frameId == 0)) {
					crouchable = true;
				}
				if (crouchable) {
					dropToGround();
				}
				if (target != null && target.type == 38) {
					target = null;
				}
				if (frameId == 93 && y < 300) {
					GameMain.actionParam = 1029;
					GameMain.setTimer(5, 40);
				}
				break;
			case 37:
				// Command 37 nudges the velocity by px and py. Input against the current motion
				// brakes that axis by 64 instead. holdingLeft and holdingRight record whether the
				// x and y axes got input, which decelerate checks before zeroing a slow axis.
				if (px != 0) {
					dirInput = px;
					if (velocityX * px < 0) {
						decelerate(true);
					} else {
						velocityX += px;
					}
					holdingLeft = true;
				} else {
					holdingLeft = false;
				}
				if (py != 0) {
					dirInput = py;
					if (velocityY * py < 0) {
						decelerate(false);
					} else {
						velocityY += py;
					}
					holdingRight = true;
				} else {
					holdingRight = false;
				}
				break;
			case 38:
				// Command 38 moves the player to px, py and plays pose 81, whose end lifts the
				// player 43 pixels and starts pose 10; 10 is also queued. The command is ignored
				// while already in pose 10.
				if (frameId != 10) {
					setPosition(px, py);
					playAnimation(81);
					dropToGround();
					queuedAction = 10;
				}
				break;
			case 43:
				// Command 43 adds amount to the row 3 count; a jump in poses 11 to 13 is first cut
				// short to a standing landing.
				GameMain.setPhase((byte) 13, 20);
				if (frameId == 11 || frameId == 12 || frameId == 13) {
					playAnimation(0);
					dropToGround();
				}
				GameMain.stateCounter = 0;
				weaponSlots[3][0] += amount;
				GameMain.playSound(-1);
				break;
			case 45:
				carrying = true;
				break;
			case 48:
				// Command 48 selects weapon 2, adds amount rounds, starts a 10-tick cooldown and
				// redraws the weapon HUD at once.
				GameMain.setPhase((byte) 13, 15);
				GameMain.stateCounter = 0;
				weaponIndex = 2;
				weaponSlots[weaponIndex][0] += amount;
				cooldown = 10;
				GameMain.playSound(-1);
				GameMain.clearInput();
				GameMain.hudInitialized = false;
				drawWeaponHud();
				GameMain.drawHudText(100, 0, 0);
				break;
			case 51:
				target = null;
				flipDirection();
				playAnimation(0);
				break;
			case 52:
				// Command 52 walks toward px with pose 144, turning to face it, and stops with
				// pose 103 once within 4 pixels.
				if (Math.abs(x - px) < 5) {
					velocityX = 0;
					playAnimation(0);
					playAnimation(103);
				} else {
					facingLeft = px < x;
					playAnimation(144);
				}
				break;
		}
	}

	public void performAction(int action) {
		// By precedence this reads as (weapon is not 6 and cooldown is running) or the slot is
		// empty. So weapon 6 may fire during its cooldown, but no weapon fires without rounds.
		if (weaponIndex != 6 && cooldown > 0 || weaponSlots[weaponIndex][0] <= 0) {
			return;
		}
		if (weaponIndex == 2 || weaponIndex == 6) {
			GameMain.playSound(6);
		} else if (weaponIndex == 4) {
			GameMain.playSound(8);
		} else {
			GameMain.playSound(3);
		}
		// Weapons 4 and 6 leave no cooldown, so they can fire again at the next handover.
		cooldown = 10;
		if (weaponIndex == 4 || weaponIndex == 6) {
			cooldown = 0;
		}
		int variant = 0;
		int hitX;
		int hitY;
		// variant is 1 when the previous pose was already a shot in the same stance. It feeds the
		// effect drawn for weapons 2 and 6 and picks the frame of the follow-up shot pose.
		if (action == 0 || action == 38) {
			if (lastFrameId == 1 || lastFrameId == 54 || lastFrameId == 130) {
				variant = 1;
			}
			playAnimation(2);
		} else if (action == 48) {
			if (lastFrameId == 42 || lastFrameId == 55 || lastFrameId == 134) {
				variant = 1;
			}
			if (weaponIndex == 4) {
				playAnimation(136);
			} else {
				playAnimation(43);
			}
		}
		// Action 38 fires behind the player. facingLeft is flipped so the hitbox centre and the
		// mirrored X velocity are taken for the other side. It is flipped back before moveTowards and
		// the animation changes.
		if (action == 38) {
			facingLeft = !facingLeft;
		}
		// Aim frame = (aimAngle - 20) / 20: the clamped range 30 to 150 maps to frames 0 to 6, and
		// 90 gives 3. The collision box of that frame gives the muzzle point.
		animIndex = (aimAngle - 30 + 10) / 20;
		spriteFrame = sprite.getFrameIndex(frameId, animIndex);
		loadCollisionBox();
		hitX = x + mirrorOffset((collisionBox[0] + collisionBox[2]) / 2);
		hitY = y + (collisionBox[1] + collisionBox[3]) / 2;
		// Each sinDegrees result is multiplied by the weapon reach in column 1 and shifted down 8
		// bits, so a larger reach gives a proportionally longer line.
		int velX = mirrorOffset(GameMain.sinDegrees(aimAngle, true)) * weaponSlots[weaponIndex][1];
		int velY = -GameMain.sinDegrees(aimAngle, false) * weaponSlots[weaponIndex][1];
		int dx = velX >> 8;
		int dy = velY >> 8;
		if (action == 38) {
			facingLeft = !facingLeft;
		}
		// Both points go in as 8-bit fixed point, matching pathHitX and pathHitY, which are shifted back
		// by 8 wherever they are read.
		moveTowards(hitX << 8, hitY << 8, hitX + dx << 8, hitY + dy << 8);
		// Weapons 2 and 6 get the round back at once, so only the other weapons use up rounds.
		weaponSlots[weaponIndex][0]--;
		if (weaponIndex == 2 || weaponIndex == 6) {
			weaponSlots[weaponIndex][0]++;
			GameMain.queueDraw(1, 8, 1, variant - 1, hitX, hitY);
		}
		drawWeaponHud();
		// Recoil poses: 133 and 137 for weapon 4, and 3 and 44 for the others, chosen by whether
		// the shot was standing or crouched.
		if (weaponIndex == 4) {
			if (action == 132 || action == 0) {
				playAnimation(133);
			} else if (action == 136 || action == 48) {
				playAnimation(137);
			}
		} else if (action == 2 || action == 0) {
			playAnimation(3);
		} else if (action == 43 || action == 48) {
			playAnimation(44);
		}
		// moveTowards leaves its result in the static pathHitIndex, pathHitX and pathHitY. Later moveTowards
		// calls overwrite them, including the aim line in draw, so they are copied here. For
		// weapons other than 2 and 6, finishAnimation applies the hit from these copies once the
		// firing pose ends.
		lockedIndex = GameEntity.pathHitIndex;
		lockedX = GameEntity.pathHitX;
		lockedY = GameEntity.pathHitY;
		// Weapons 2 and 6 apply their hit at once: event 28 for weapon 2 and event 30 for weapon
		// 6. The impact variant is 0 on type 33, 2 on type 39, and 1 otherwise or on a miss.
		if (weaponIndex == 2 || weaponIndex == 6) {
			int lockVariant = 1;
			if (lockedIndex >= 0) {
				int lockEvent = 28;
				if (weaponIndex == 6) {
					lockEvent = 30;
				} else if (weaponIndex == 4) {
					lockEvent = 5;
				}
				entities[lockedIndex].onEvent(this, lockEvent, 100);
				if (entities[lockedIndex].type == 33) {
					lockVariant = 0;
				} else if (entities[lockedIndex].type == 39) {
					lockVariant = 2;
				}
			}
			// The impact is drawn only when getTileIndex gives the same value for the hit point
			// and for the player.
			if (GameMain.getTileIndex(lockedX >> 8, lockedY >> 8) == GameMain.getTileIndex(x, y)) {
				GameMain.queueDraw(1, 9, lockVariant, variant - 1, lockedX >> 8, lockedY >> 8);
			}
			vibrate(1);
		}
		// Recoil frames come two per aim step, or six per step for 133 and 137, so aim 90 picks
		// frame 6 or 18.
		animIndex = (aimAngle - 30 + 10) / 20 * 2;
		if (frameId == 133 || frameId == 137) {
			animIndex = (aimAngle - 30 + 10) / 20 * 6;
		}
		spriteFrame = sprite.getFrameIndex(frameId, animIndex);
		// For plain standing and crouched shots, the recoil is then replaced by the shot pose at
		// frame variant, and -5 or -3 is queued. Backward shots use pose 140, 143 or 124.
		if (weaponIndex == 4) {
			if (action == 0) {
				playAnimation(130);
				animIndex = variant;
				spriteFrame = sprite.getFrameIndex(frameId, animIndex);
				queuedAction = -5;
			} else if (action == 48) {
				playAnimation(134);
				animIndex = variant;
				spriteFrame = sprite.getFrameIndex(frameId, animIndex);
				queuedAction = -3;
			} else if (action == 38) {
				playAnimation(140);
			}
		} else if (action == 0) {
			playAnimation(1);
			animIndex = variant;
			spriteFrame = sprite.getFrameIndex(frameId, animIndex);
			queuedAction = -5;
		} else if (action == 48) {
			playAnimation(42);
			animIndex = variant;
			spriteFrame = sprite.getFrameIndex(frameId, animIndex);
			queuedAction = -3;
		} else if (action == 38) {
			if (weaponIndex == 6) {
				playAnimation(143);
			} else {
				playAnimation(124);
			}
		}
		// Out of rounds, weapon 4 queues pose 131 or 135, which finishAnimation turns into 9 fresh
		// rounds, and a backward shot of weapon 4 refills to 9 at once. Other weapons fall back to
		// stance 0 or 48.
		if (weaponSlots[weaponIndex][0] == 0) {
			if (weaponIndex == 4) {
				if (action == 132 || action == 0 || action == -5) {
					queuedAction = 131;
				} else if (action == 136 || action == 48 || action == -3) {
					queuedAction = 135;
				} else if (action == 38) {
					weaponSlots[weaponIndex][0] = 9;
					drawWeaponHud();
					queuedAction = action;
				}
			} else if (action == 2 || action == 0 || action == -5) {
				queuedAction = 0;
			} else if (action == 43 || action == 48 || action == -3) {
				queuedAction = 48;
			} else if (action == 38) {
				queuedAction = action;
			}
		} else {
			// With rounds left, queuedAction repeats the shot; a backwards shot goes on to -33
			// instead.
			queuedAction = action;
			if (action == 38) {
				queuedAction = -33;
			}
		}
	}

	/**
	 * Shows the selected weapon. Weapon 2 shows a bar of 10 minus cooldown, weapon 6 shows the
	 * charge held in cooldown, and the rest show rounds out of 10. An empty slot clears these
	 * panels.
	 */
	public static void drawWeaponHud() {
		if (weaponSlots[weaponIndex][0] > 0) {
			if (weaponIndex == 2 || weaponIndex == 6) {
				GameMain.drawHudText(22, 0, 0);
				if (weaponIndex == 2) {
					GameMain.drawHudText(11, (10 - player.cooldown) * 10 / 10, 10);
				} else {
					GameMain.drawHudText(11, player.cooldown * 10 / 10, 10);
				}
			} else {
				if (weaponIndex == 4) {
					GameMain.drawHudText(23, 0, 0);
				} else {
					GameMain.drawHudText(5, 0, 0);
				}
				GameMain.drawHudText(4, weaponSlots[weaponIndex][0], 10);
			}
		} else {
			GameMain.drawHudText(18, 0, 0);
			GameMain.drawHudText(4, 0, 10);
			GameMain.drawHudText(3, 0, 4);
			GameMain.drawHudText(11, 0, 10);
		}
	}

	/**
	 * Applies damage value from source, and eventType picks the reaction. Nothing happens in poses
	 * 27 and 28 outside the special intro, once health is zero, while bit 2 of optionsFlags is
	 * set, or while a script drives this entity.
	 */
	public void onEvent(GameEntity source, int eventType, int value) {
		if (!GameMain.hasSpecialIntro && (frameId == 27 || frameId == 28) || health <= 0 || (GameMain.optionsFlags & 2) != 0) {
			return;
		}
		if (scriptSlot >= 0 && GameMain.activeScript >= 0) {
			return;
		}
		// Health is clamped at 0 before the HUD is updated, and a hit effect is queued near the
		// hitbox centre.
		health -= value;
		health = Math.max(0, health);
		GameMain.drawHudText(2, health, maxHealth);
		GameMain.queueDraw(1, 9, 0, 0, x + (hitBox[0] + hitBox[2]) / 2, y + (hitBox[1] + hitBox[3]) / 3);
		// Event 22 always knocks back; a player who survives it gets no further reaction.
		if (eventType == 22) {
			knockBack(source);
			if (health > 0) {
				return;
			}
		}
		if (health <= 0) {
			// On death, a dragged type 33 entity is released: event 29 is passed on with its own
			// source, and any other event as event 18 from the player.
			if (target != null && target.type == 33) {
				if (eventType == 29) {
					target.onEvent(source, eventType, 100);
				} else {
					target.onEvent(this, 18, 100);
				}
				target = null;
			}
			// In special mode, death plays pose 34 with knockback for event 22, or pose 7
			// otherwise; updateSpecialMode carries on from those poses.
			if ((flags & 0x20) != 0) {
				if (eventType == 22) {
					playAnimation(34);
					knockBack(source);
				} else {
					playAnimation(7);
				}
				return;
			}
			if (frameId == 117) {
				layer--;
			}
			// By precedence, the falling death pose 29 is used when airborne outside poses 103 and
			// 144, for event 29, or while on a type 7 platform. facingLeft becomes true when the
			// source is to the right, and the fall starts at 8 pixels per tick. Other deaths play
			// 28 and queue -2.
			if (frameId != 103 && frameId != 144 && (tileAhead(0, 1) & ~0x7f) == 0 && frameId != 103 || eventType == 29
					|| target != null && target.type == 7) {
				boolean fromRight;
				if (source.x - x > 0) {
					fromRight = true;
				} else {
					fromRight = false;
				}
				if (target != null && target.type == 7 && fromRight == target.facingLeft
						&& (frameId == 0 || frameId == 5 || frameId == -5 || frameId == 4 || frameId == -6) && eventType == 5) {
					playAnimation(28);
					queuedAction = -2;
				} else {
					facingLeft = fromRight;
					playAnimation(29);
					velocityY = 2048;
				}
			} else {
				playAnimation(28);
				queuedAction = -2;
			}
			dead = true;
		} else if (frameId != 0 && frameId != 5 && frameId != -5 && frameId != 4 && frameId != -6 || eventType != 5) {
			if (isGrabbing()) {
				playAnimation(60);
				queuedAction = 48;
			}
		} else {
			int currentFrame = frameId;
			playAnimation(27);
			queuedAction = 0;
		}
	}

	/**
	 * Free flight used in pose 93. Held keys set an acceleration of ±128, and released keys brake
	 * by 1/8 of the speed once it exceeds 256; vertically, with neither 65552 nor 16386 held, a
	 * slow player drifts with +128. Both axes are clamped to ±2048.
	 */
	public void applyPhysics() {
		if (GameMain.isHeld(4104)) {
			accelX = -128;
		} else if (GameMain.isHeld(8224)) {
			accelX = 128;
		} else if (velocityX < -256 || velocityX > 256) {
			accelX = -velocityX >> 3;
		}
		if (velocityX > 2048) {
			velocityX = 2048;
		}
		if (velocityX < -2048) {
			velocityX = -2048;
		}
		if (!GameMain.isHeld(65552) && !GameMain.isHeld(16386)) {
			if (GameMain.isHeld(32896)) {
				accelY = 128;
			} else if (velocityY >= -512 && velocityY <= 512) {
				accelY = 128;
			} else {
				accelY = -velocityY >> 3;
			}
		} else {
			accelY = -128;
		}
		if (velocityY > 2048) {
			velocityY = 2048;
		}
		if (velocityY < -2048) {
			velocityY = -2048;
		}
		// Touching a solid tile faster than 1024 counts as a crash and sends event 25 with damage
		// 10 to target; slower side or ceiling contact pushes the player back 4 pixels instead.
		// Example: velocityX of -1200 into a wall on the left crashes, while -600 only bounces 4
		// pixels right.
		int crashed = 0;
		if (velocityX < -256 && (GameMain.getTileType(x + hitBox[0] - 1, y + hitBox[1] + hitBox[3] / 2) & ~0x7f) != 0) {
			crashed = velocityX < -1024 ? 1 : 0;
			velocityX = 0;
			if (crashed == 0) {
				fixedX += 1024;
				x = fixedX >> 8;
			}
		}
		if (velocityX > 256 && (GameMain.getTileType(x + hitBox[2] + 1, y + hitBox[1] + hitBox[3] / 2) & ~0x7f) != 0) {
			crashed = velocityX > 1024 ? 1 : 0;
			velocityX = 0;
			if (crashed == 0) {
				fixedX -= 1024;
				x = fixedX >> 8;
			}
		}
		if (velocityY < 0 && (GameMain.getTileType(x, y + hitBox[1] - 1) & ~0x7f) != 0) {
			crashed = -velocityY > 1024 ? 1 : 0;
			velocityY = 0;
			if (crashed == 0) {
				fixedY += 1024;
				y = fixedY >> 8;
			}
		}
		// Ground contact stops all motion and acceleration; landing faster than 1024 also crashes.
		if (velocityY > 0 && (GameMain.getTileType(x, y + hitBox[3] + 1) & ~0x7f) != 0) {
			crashed = velocityY > 1024 ? 1 : 0;
			velocityY = 0;
			velocityX = 0;
			accelX = 0;
			accelY = 0;
		}
		if (crashed != 0) {
			target.onEvent(target, 25, 10);
		}
	}

	public void update() {
		// Remembered so that a layer change anywhere in the tick requests a full redraw at the
		// end.
		int previousLayer = layer;
		// While a script owns the entity, only the script and the HUD level refresh run; poses 104
		// to 106 force HUD level 2 for the ground player.
		if (scriptSlot >= 0 && GameMain.activeScript >= 0) {
			playScript();
			if (!GameMain.hasSpecialIntro) {
				hudLevel = levelOffset + (!inWater && waterStatus() != 1 ? 0 : 1);
				if (type == 1) {
					GameMain.drawHudText(1, 0 + hudLevel, 0);
				}
			}
			if ((flags & 0x20) == 0 && type == 1 && (frameId == 104 || frameId == 105 || frameId == 106)) {
				hudLevel = 2;
			}
			return;
		}
		// Special mode moves first and then handles input and animation; a dead special player
		// stops updating.
		if ((flags & 0x20) != 0) {
			if (dead) {
				return;
			}
			applySpecialMovement();
			updateSpecialMode();
			return;
		}
		// inWater uses the tile at the feet or a position below focusEntity; breath below uses
		// the tile at the head instead.
		inWater = tileAhead(0, 0) == 6 || focusEntity != null && y > focusEntity.y;
		// Pose 93 is the free flight of applyPhysics; the target is dragged to the player's
		// position every tick and nothing else runs.
		if (frameId == 93) {
			if (type == 1) {
				move();
				applyPhysics();
				target.setPosition(x, y);
			}
			return;
		}
		move();
		// A type 55 target is dropped here and picked up again by findPlatform only while the
		// player still overlaps it.
		if (target != null && target.type == 55) {
			target = null;
		}
		if (findPlatform(0)) {
			stickToPlatform();
		}
		// With no health left, pose -2 freezes the player.
		if (!isInteractable() && frameId == -2) {
			return;
		}
		updateAnimation();
		// Besides finished animations, these frame and animIndex pairs also hand over to
		// queuedAction, so walking, aiming and firing cycles can be cut at those frames. queuedAction
		// -1 means no follow-up.
		if ((animFinished || frameId == 5 && animIndex == 3 || frameId == 74 && animIndex == 3 || frameId == 51 && animIndex == 5
				|| frameId == 45 && animIndex == 2 || frameId == 19 && animIndex == 3 || frameId == 2 || frameId == 43
				|| frameId == 3 && animIndex % 2 == 0 || frameId == 44 && animIndex % 2 == 0 || frameId == 132 || frameId == 136
				|| frameId == 133 && animIndex % 6 == 0 || frameId == 137 && animIndex % 6 == 0 || frameId == 10)
				&& queuedAction != -1) {
			// Turn poses 8 and 46 flip the facing at their end and replace a negative follow-up
			// with stance 0 or 48; pose 37 flips and turns the target with it.
			if (frameId == 8) {
				flipDirection();
				if (queuedAction < 0) {
					queuedAction = 0;
				}
			} else if (frameId == 46) {
				flipDirection();
				if (queuedAction < 0) {
					queuedAction = 48;
				}
			} else if (frameId == 37) {
				flipDirection();
				target.facingLeft = facingLeft;
			}
			// True means finishAnimation has already chosen the follow-up, so the queuedAction
			// switch below is skipped for this tick.
			if (finishAnimation()) {
				fixedX = x << 8;
				fixedY = y << 8;
				return;
			}
			fixedX = x << 8;
			fixedY = y << 8;
			// Starting some poses queues their next stage in turn: 12 then 13 for a jump, 15 then
			// -29, and 128 then 64; 131, 135 and 70 lead back to a stance. Poses 96 and 25 also
			// move the player to layer 4 or 1.
			if (queuedAction != -1) {
				playAnimation(queuedAction);
				if (frameId == 12) {
					queuedAction = 13;
				} else if (frameId == 15) {
					queuedAction = -29;
				} else if (frameId == 96) {
					layer = 4;
				} else if (frameId == 40) {
					// Pose 40 sets a velocity that covers the target's hitbox size in 32 ticks; a
					// hitbox 64 pixels tall gives 512 vertically, 2 pixels per tick.
					velocityY = (-(target.hitBox[1] - target.hitBox[3]) << 8) / 32;
					velocityX = (-mirrorOffset(target.hitBox[0] - target.hitBox[2]) << 8) / 32;
				} else if (frameId == 128) {
					queuedAction = 64;
				} else if (frameId == 131) {
					queuedAction = 0;
				} else if (frameId == 135) {
					queuedAction = 48;
				} else if (frameId == 70) {
					queuedAction = 0;
				} else if (frameId == 25) {
					queuedAction = -16;
					layer = 1;
				}
			}
		}
		if (updateAnimationState()) {
			return;
		}
		// Airborne poses 53, 72, 13 and 63 check for landing and grabs, except on a type 7
		// platform.
		if ((frameId == 53 || frameId == 72 || frameId == 13 || frameId == 63) && (target == null || target.type != 7)) {
			updateFall();
		}
		checkWallAhead();
		if (type == 1) {
			processInput();
		}
		// Walking, crouch-walking and pose 49 check each tick for a drop at the front edge.
		if (frameId == 5 || frameId == 4 || frameId == 9 || frameId == 45 || frameId == 49) {
			tryClimbDown(true);
		}
		// In pose 22 the target gets command 31 and the player's position every tick.
		if (frameId == 22 && target != null) {
			target.handleInput(31, x, y, 0);
			target.setPosition(x, y);
		}
		// Pose 87 rides the target while it moves down or holds level and 32896 is not pressed;
		// otherwise the player falls in pose 72 from the current height.
		if (frameId == 87 && target != null) {
			if (target.velocityY >= 0 && !GameMain.isPressed(32896)) {
				setPosition(target.x, target.y - hitBox[1]);
			} else {
				playAnimation(72);
				groundY = y;
				target = null;
			}
		}
		if (target == null || target.type != 7) {
			checkWallAhead();
		}
		if (frameId != 5 && (frameId != 17 || velocityY <= 0)) {
			climbTicks = 0;
		} else {
			climbTicks++;
		}
		if (frameId != 0 && (frameId != -5 || animIndex == 3)) {
			fallTicks = 0;
		} else {
			fallTicks++;
		}
		// Weapon 2 counts down with its bar showing progress. Weapon 6 holds its charge, capped at
		// 13, with a blinking marker above 10. Other weapons just count down. Counting stops once
		// the value reaches -1.
		if (cooldown >= 0) {
			if (weaponIndex == 2) {
				GameMain.drawHudText(11, (10 - cooldown) * 10 / 10, 10);
				cooldown--;
			} else if (weaponIndex == 6) {
				if (cooldown > 10) {
					GameMain.drawHudText(28, tick++ % 2, 2);
				} else {
					GameMain.drawHudText(11, cooldown * 10 / 10, 10);
				}
				cooldown = Math.min(cooldown, 13);
			} else {
				cooldown--;
			}
		}
		if (inWater) {}
		// Breath refills by 20 per tick while the head is out of tile 6 and at least 6 pixels
		// above focusEntity; otherwise it drops by 2. From 100 it runs out after 50 ticks, after
		// which every tick value divisible by 10 deals 35 damage through onEvent with event 26.
		if (tileAhead(0, hitBox[1]) != 6 && (focusEntity == null || y + hitBox[1] + 6 <= focusEntity.y)) {
			if (breath < 100) {
				breath += 20;
				if (breath >= 100) {
					breath = 100;
					GameMain.setHudPrompt(breath, false);
				}
			}
		} else {
			breath -= 2;
			if (breath <= 0) {
				breath = 0;
				if (tick % 10 == 0) {
					onEvent(this, 26, 35);
				}
				tick++;
			}
		}
		if (breath < 100) {
			GameMain.setHudPrompt(breath, true);
		}
		// The row 3 count is shown through timer 22 each tick while it is positive.
		if (weaponSlots[3][0] > 0) {
			GameMain.setTimer(22, weaponSlots[3][0]);
		}
		if (previousLayer != layer) {
			GameMain.needRedraw = true;
		}
		if (GameMain.isPressed(1024)) {
			showDebug = !showDebug;
		}
	}

	void stickToPlatform() {
		// A type 7 platform has a sloped surface. Its height under the player is target.fixedY
		// plus the horizontal distance from the platform origin scaled by width over height,
		// clamped between two pixel rows: the last one of the tile holding the top edge, and the
		// last one of the tile above the bottom edge. For example, a top at 105 and a bottom at
		// 185 give 119 and 179.
		if (target.type == 7) {
			int height = target.hitBox[3] - target.hitBox[1] << 8;
			int width = target.hitBox[2] - target.hitBox[0] << 8;
			int minY = (target.y + target.hitBox[1]) / 20 * 20 + 20 - 1;
			int maxY = (target.y + target.hitBox[3]) / 20 * 20 - 1;
			int surfaceY = target.mirrorOffset(target.fixedX - fixedX) * width / height + target.fixedY;
			if (surfaceY >> 8 > maxY) {
				surfaceY = maxY << 8;
			} else if (surfaceY >> 8 < minY) {
				surfaceY = minY << 8;
			}
			// Only a player whose feet are lower than 40 pixels above the surface is handled.
			// Standing poses snap onto it when not moving vertically; airborne poses snap only
			// once they sink below it, and then land with pose 34. More than 48 pixels under the
			// surface loses the platform.
			if (y + hitBox[3] >= (surfaceY >> 8) - 40) {
				if (frameId != 72 && frameId != 11 && frameId != 12 && frameId != 13 && frameId != 29) {
					if (velocityY == 0) {
						if (fixedY >> 8 < (surfaceY >> 8) + 48) {
							fixedY = surfaceY;
							y = fixedY >> 8;
						} else {
							target = null;
						}
					}
				} else if (fixedY > surfaceY) {
					if (fixedY >> 8 < (surfaceY >> 8) + 48) {
						fixedY = surfaceY;
						y = fixedY >> 8;
						if (frameId != 29) {
							playAnimation(34);
							queuedAction = 0;
						}
					} else {
						target = null;
					}
				}
			}
		} else if (target.type == 55) {
			int ledgeY = target.y + target.hitBox[1] + 20;
			int edgeX = target.x + target.hitBox[0];
			if (facingLeft) {
				edgeX = target.x + target.hitBox[2];
			}
			// Hanging poses 15 and -29 are held at edgeX; pose 16 is held 56 pixels under the
			// ledge height, and standing poses are held at it when not moving vertically.
			if (frameId != 72 && frameId != 11 && frameId != 12 && frameId != 13) {
				if (frameId != 15 && frameId != -29) {
					if (frameId == 16) {
						y = ledgeY + 56;
						fixedY = y << 8;
					} else if (velocityY == 0) {
						y = ledgeY;
						fixedY = y << 8;
					}
				} else {
					x = edgeX - mirrorOffset(hitBox[2]);
					fixedX = x << 8;
				}
			} else if (y + hitBox[1] > ledgeY + 20) {
				x = edgeX - mirrorOffset(hitBox[2]);
				fixedX = x << 8;
			} else if (y > ledgeY) {
				if (!facingLeft && x + mirrorOffset(hitBox[0]) < edgeX || facingLeft && x + mirrorOffset(hitBox[0]) > edgeX) {
					playAnimation(16);
					queuedAction = 0;
					y = ledgeY + 56;
					fixedY = y << 8;
					x = edgeX - mirrorOffset(hitBox[2]);
					fixedX = x << 8;
				} else {
					y = ledgeY;
					fixedY = y << 8;
					playAnimation(34);
					queuedAction = 0;
				}
			}
			// A solid tile at head height kills the player with pose 28 and -2.
			if ((tileAhead(0, hitBox[1]) & ~0x7f) != 0) {
				playAnimation(28);
				queuedAction = -2;
			}
		}
	}

	void handleCrouchInput() {
		// Without a double tap of 4104 or 8224, or in water, the crouch walks as 45 unless stopped
		// at an edge; a double tap starts pose 49 instead.
		if (!GameMain.isDoubleTapped(4104) && !GameMain.isDoubleTapped(8224) || inWater) {
			if (!stopAtEdge(48)) {
				turnOrWalk(46, 45, -3);
			}
		} else {
			turnOrWalk(46, 49, 48);
		}
		// Mask 1 faces left and mask 4 faces right, then the player stands if the ceiling allows.
		// A ledge in reach starts pose 10 then 15; a wall already faced in pose 48 gives pose 7;
		// otherwise jump 11 is queued outside water.
		if (GameMain.isPressed(1)) {
			boolean wasFacingLeft = facingLeft;
			facingLeft = true;
			if (tryStandUp()) {
				if (findLedge()) {
					playAnimation(10);
					queuedAction = 15;
				} else if (wasFacingLeft && frameId == 48 && tileAhead(0, 0) != 5) {
					playAnimation(7);
				} else {
					playAnimation(0);
					if (!inWater) {
						queuedAction = 11;
					}
				}
			}
		} else if (GameMain.isPressed(4)) {
			boolean wasFacingLeft = facingLeft;
			facingLeft = false;
			if (tryStandUp()) {
				if (findLedge()) {
					playAnimation(10);
					queuedAction = 15;
				} else if (!wasFacingLeft && frameId == 48 && tileAhead(0, 0) != 5) {
					playAnimation(7);
				} else {
					playAnimation(0);
					if (!inWater) {
						queuedAction = 11;
					}
				}
			}
		} else if (GameMain.isPressed(64) && !inWater) {
			int canTurn = facingLeft && frameId == 48 && tileAhead(0, 0) != 5 ? 0 : 1;
			facingLeft = true;
			if (canTurn != 0) {
				playAnimation(49);
				queuedAction = -3;
			}
		} else if (GameMain.isPressed(256) && !inWater) {
			int canTurn = !facingLeft && frameId == 48 && tileAhead(0, 0) != 5 ? 0 : 1;
			facingLeft = false;
			if (canTurn != 0) {
				playAnimation(49);
				queuedAction = -3;
			}
		} else if (GameMain.isPressed(16386)) {
			if (tileAhead(0, 0) == 3) {
				if (GameMain.getTileType(x + 20, y) == 3) {
					x = (x / 20 + 1) * 20;
				} else if (GameMain.getTileType(x - 20, y) == 3) {
					x = x / 20 * 20;
				}
				fixedX = x << 8;
				playAnimation(0);
				queuedAction = 25;
			} else if ((tileAhead(hitBox[2] + 14, -40) & ~0x7f) == 0 && (tileAhead(hitBox[2] + 14, -20) & ~0x7f) != 0
					&& (tileAhead(hitBox[2] + 14, 0) & ~0x7f) != 0 && (tileAhead(hitBox[2] + 14 - 20, 0) & ~0x7f) == 0
					&& tileAhead(hitBox[2] + 14, -60) != 4 && (tileAhead(hitBox[2] + 14, -60) & ~0x7f) == 0) {
				setPosition(x - mirrorOffset(1), y);
				snapToTileX();
				playAnimation(32);
				queuedAction = 0;
			} else {
				attackContact();
				tryStandUp();
			}
		} else if (GameMain.isPressed(32896)) {
			int ladderX;
			if ((ladderX = findTileX(0, hitBox[2], 1, 2)) != -1) {
				setAnimationEx(17, true, true);
				queuedAction = -8;
				x = ladderX / 20 * 20 + 10;
				fixedX = x << 8;
			} else if (tileAhead(hitBox[2], 1) == -124 && tileAhead(hitBox[0], 1) == -124) {
				playAnimation(113);
				queuedAction = 96;
			} else {
				tryClimbDown(false);
			}
		} else if (GameMain.isPressed(2048) && weaponSlots[3][0] > 0) {
			if (GameMain.entitySlots[0] != null) {
				weaponSlots[3][0]--;
				playAnimation(47);
				queuedAction = 48;
			}
		} else if (GameMain.isPressed(65552)) {
			if (!tryInteract() && !inputLocked) {
				aimAngle = 90;
				if (weaponIndex == 6) {
					pendingAction = 48;
					if (lastFrameId != 42 && lastFrameId != 55) {
						playAnimation(55);
						queuedAction = -32;
					} else {
						playAnimation(-32);
					}
				} else {
					performAction(48);
				}
			}
		} else if (GameMain.isPressed(512) && weaponSlots[weaponIndex][0] > 0) {
			aimAngle = 90;
			if (weaponIndex == 4) {
				playAnimation(139);
				queuedAction = 136;
			} else {
				playAnimation(55);
				queuedAction = 43;
			}
		}
	}

	/**
	 * Runs when an animation hands over to queuedAction and applies the position change the finished
	 * animation implies. Returns true when it already chose the next animation.
	 */
	boolean finishAnimation() {
		switch (frameId) {
			case 1:
			case 3:
			case 42:
			case 44:
			case 124:
				// Delayed hit of weapons other than 2 and 6, applied from the locked copies as
				// event 5 once the shot pose ends.
				if (weaponIndex != 2 && weaponIndex != 6) {
					int hitVariant = 1;
					if (lockedIndex >= 0) {
						entities[lockedIndex].onEvent(this, 5, 100);
						if (entities[lockedIndex].type == 33) {
							hitVariant = 0;
						} else if (entities[lockedIndex].type == 39) {
							hitVariant = 2;
						}
					}
					if (GameMain.getTileIndex(lockedX >> 8, lockedY >> 8) == GameMain.getTileIndex(x, y)) {
						GameMain.queueDraw(1, 9, hitVariant, 0, lockedX >> 8, lockedY >> 8);
					}
					vibrate(1);
				}
				break;
			// Pose 10 ends at the destination chosen when it began.
			case 10:
				setPosition(targetX2, targetY2);
				break;
			// Pose 14 ends one tile forward on the ground for follow-up 0, or hangs in pose 15 for
			// follow-up 15.
			case 14:
				if (queuedAction == 0) {
					x += mirrorOffset(20);
					dropToGround();
					break;
				}
				if (queuedAction == 15) {
					playAnimation(15);
					queuedAction = -29;
				}
				break;
			// Pose 16 finishes a pull-up: one tile forward and 56 pixels up, one more pixel
			// forward if that is clear, then standing and dropping to any ground within a tile. A
			// -29 follow-up hangs again in 15 instead.
			case 16:
				if (queuedAction != -29) {
					x += mirrorOffset(20);
					y -= 56;
					if ((tileAhead(hitBox[2], 0) & ~0x7f) == 0) {
						x += mirrorOffset(1);
					}
					tryStandUp();
					if ((tileAhead(0, 20) & ~0x7f) != 0) {
						dropToGround();
					}
				} else {
					playAnimation(15);
					queuedAction = -29;
				}
				return true;
			// Pose 17 leads into climbing 19 with -8, or 18 with 96, and moves y by minus the
			// hitbox top; other follow-ups stand up.
			case 17:
				if (queuedAction == -8) {
					playAnimation(19);
					queuedAction = -8;
					y -= hitBox[1];
					break;
				}
				if (queuedAction == 96) {
					playAnimation(18);
					queuedAction = 96;
					y -= hitBox[1];
					break;
				}
				tryStandUp();
				break;
			case 20:
				if (queuedAction == -8) {
					playAnimation(84);
					queuedAction = -8;
					break;
				}
				playAnimation(18);
				queuedAction = 96;
				break;
			case 21:
				playAnimation(15);
				queuedAction = -29;
				break;
			// Death poses 28 and 29 end by switching to screen 6; pose 29 first plays 95, 16
			// pixels back.
			case 28:
			case 29:
				if (frameId == 29) {
					playAnimation(95);
					x -= mirrorOffset(16);
					queuedAction = -2;
				}
				GameMain.setScreen(6);
				break;
			// Pose 30 drops off an edge, ending 23 pixels forward and 40 down. Landing in tile 1
			// kills at once, and solid ground under the feet queues stance 0.
			case 30:
				x += mirrorOffset(23);
				y += 40;
				groundY = y;
				if (tileAhead(0, 0) == 1) {
					health = 0;
					playAnimation(93);
					queuedAction = -2;
					GameMain.setScreen(6);
					break;
				}
				if ((tileAhead(0, 1) & ~0x7f) != 0) {
					queuedAction = 0;
				}
				break;
			// Pose 32 steps up onto the wall, 21 forward and 40 up, then stands on the ground
			// there.
			case 32:
				x += mirrorOffset(21);
				y -= 40;
				tryStandUp();
				dropToGround();
				return true;
			// Landing pose 34 plays the follow-up itself and reports it, so update skips its own
			// handover.
			case 34:
				playAnimation(queuedAction);
				return true;
			case 35:
				if (queuedAction == -8) {
					playAnimation(19);
					queuedAction = -8;
				}
				break;
			case 39:
				GameMain.shakeCamera(-5);
				vibrate(50);
				break;
			// Pose 49 continues as crouch 48 unless an edge stopped it, then checks for a drop.
			case 49:
				if (!stopAtEdge(48)) {
					playAnimation(48);
					queuedAction = -3;
				}
				tryClimbDown(true);
				return true;
			case 50:
				if (queuedAction == 58) {
					x += mirrorOffset(8);
					y -= 60;
					break;
				}
				if (queuedAction == 72) {
					y += 12;
					groundY = y;
				}
				break;
			case 57:
				x += mirrorOffset(70);
				y += 100;
				break;
			case 61:
			case 145:
				x -= mirrorOffset(30);
				flipDirection();
				dropToGround();
				break;
			case 62:
				y -= 75;
				break;
			case 63:
				playAnimation(0);
				dropToGround();
				break;
			// Pose 65 lands centred on the tile column 40 pixels ahead and 46 down, and continues
			// in 66 with 83 queued.
			case 65:
				x = (x + mirrorOffset(40)) / 20 * 20 + 10;
				y += 46;
				playAnimation(66);
				queuedAction = 83;
				break;
			// Pose 68 moves the player 20 forward and 103 down, turns it, starts pose 69 and lays
			// out the trail below it.
			case 68:
				x += mirrorOffset(20);
				y += 103;
				flipDirection();
				playAnimation(69);
				initTrail();
				queuedAction = -28;
				break;
			// Pose 69 repeats 63 pixels lower while a solid tile is ahead at mid height; otherwise
			// it attacks on contact and queues 70, which jumps 60 forward and 20 down and lets go
			// of the target.
			case 69:
				if ((tileAhead(hitBox[2] + 10, (hitBox[3] + hitBox[1]) / 2) & ~0x7f) != 0) {
					y += 63;
					playAnimation(68);
					playAnimation(69);
					queuedAction = -28;
					break;
				}
				attackContact();
				queuedAction = 70;
				break;
			case 70:
				setPosition(x + mirrorOffset(60), y + 20);
				playAnimation(0);
				target = null;
				dropToGround();
				return true;
			case 72:
				groundY = y;
				if (queuedAction == -2) {
					playAnimation(93);
					queuedAction = -2;
					GameMain.setScreen(6);
				}
				break;
			case 75:
				y += 30;
				playAnimation(66);
				queuedAction = 83;
				break;
			case 76:
				y -= 20;
				break;
			case 77:
				x += mirrorOffset(40);
				y -= 43;
				tryStandUp();
				dropToGround();
				break;
			case 81:
				y -= 43;
				playAnimation(10);
				snapToTileX();
				break;
			case 111:
				y -= 35;
				break;
			case 112:
				flipDirection();
				break;
			case 113:
				if (queuedAction != 0) {
					playAnimation(18);
					queuedAction = 96;
					y -= hitBox[1] - 4;
				}
				break;
			case 117:
				tryStandUp();
				break;
			case 128:
				y += 10;
				break;
			// Poses 131 and 135 end with weapon 4 selected and refilled to 9 rounds.
			case 131:
			case 135:
				weaponIndex = 4;
				weaponSlots[weaponIndex][0] = 9;
				drawWeaponHud();
				break;
			case 141:
				x += mirrorOffset(20);
				y += 20;
				break;
			default:
				break;
		}
		return false;
	}

	boolean updateAnimationState() {
		switch (frameId) {
			case 10:
				// Pose 10 with nothing queued looks for a ledge at head height, one row up, or
				// else two rows up, and aims 56 below the last pixel row of that tile. A head at
				// 130 with a ledge at head height gives 120 + 19 + 56 = 195. A climb begun from
				// pose 81 pulls up with 16; otherwise the player hangs in 15.
				if (queuedAction == -1) {
					if ((tileAhead(hitBox[2] + 1, hitBox[1]) & ~0x7f) == 0 && (tileAhead(hitBox[2] + 1, hitBox[1] + 20) & ~0x7f) != 0) {
						targetY2 = (y + hitBox[1]) / 20 * 20 + 20 - 1 + 56;
						targetX2 = x;
					} else if ((tileAhead(hitBox[2] + 1, hitBox[1] - 20) & ~0x7f) == 0 && (tileAhead(hitBox[2] + 1, hitBox[1]) & ~0x7f) != 0) {
						targetY2 = (y + hitBox[1] - 20) / 20 * 20 + 20 - 1 + 56;
						targetX2 = x;
					} else {
						targetY2 = (y + hitBox[1] - 40) / 20 * 20 + 20 - 1 + 56;
						targetX2 = x;
					}
					setPosition(targetX2, targetY2);
					if (lastFrameId == 81) {
						playAnimation(16);
						queuedAction = 0;
						break;
					}
					playAnimation(15);
					queuedAction = -29;
				}
				break;
			case 11:
			case 12:
			case 13:
			case 72:
				{
					// Pose 72 runs these checks only while moving forward and no more than 80
					// pixels below groundY.
					if (frameId == 72 && (mirrorOffset(velocityX) <= 0 || y > groundY + 80)) {
						break;
					}
					// Poses 11 and 12 queue the next jump stage.
					if (frameId != 13 && frameId != 72) {
						queuedAction = frameId + 1;
					}
					// At the top of the jump groundY is reset; a tile 5 at the feet with a solid
					// tile up and ahead starts pose 62 on that tile column.
					if (frameId == 12) {
						groundY = y;
						if (tileAhead(0, 0) == 5 && (tileAhead(20, -20) & ~0x7f) != 0) {
							setPosition((x + mirrorOffset(hitBox[2]) - mirrorOffset(20)) / 20 * 20 + mirrorOffset(10), y);
							dropToGround();
							playAnimation(62);
							queuedAction = 83;
							break;
						}
					}
					// When pose 13 ends, the player falls in 72 with a vertical speed of 5100 and
					// a forward speed of 2048, braking by 256 per tick.
					if (frameId == 13 && animFinished) {
						playAnimation(72);
						velocityY = 5100;
						velocityX = mirrorOffset(2048);
						accelX = mirrorOffset(-256);
					}
					// The addition binds before the shift, so these thresholds lie 4096 pixels
					// plus 6, and plus 22, below groundY. Past the second one, the fall restarts
					// from the current height.
					if (frameId != 72) {
						if (fixedY > (groundY + 4096 << 8) + 1536) {
							velocityY = 5376;
						}
						if (fixedY > (groundY + 4096 << 8) + 1536 + 4096) {
							playAnimation(72);
							groundY = y;
							velocityY = 3072;
							velocityX = mirrorOffset(2048);
							accelX = mirrorOffset(-256);
						}
					}
					// A grab needs a clear head at the centre and the back edge, and is refused
					// when riding a type 7 platform facing its way. It takes a ledge 14 pixels
					// past the front edge, at head height or one row lower with climbOffset 20;
					// the tile behind the ledge must be clear and not 2, and the tile above it not
					// 4.
					int canClimb = (tileAhead(0, hitBox[1]) & ~0x7f) == 0 && (tileAhead(hitBox[0], hitBox[1]) & ~0x7f) == 0 ? 1 : 0;
					if (target != null && target.type == 7 && facingLeft == target.facingLeft) {
						canClimb = 0;
					}
					int climbOffset = 0;
					if (canClimb != 0) {
						if ((tileAhead(hitBox[2] + 14, hitBox[1] - 20) & ~0x7f) == 0 && (tileAhead(hitBox[2] + 14, hitBox[1]) & ~0x7f) != 0
								&& (tileAhead(hitBox[2] + 14 - 20, hitBox[1]) & ~0x7f) == 0 && tileAhead(hitBox[2] + 14 - 20, hitBox[1]) != 2
								&& tileAhead(hitBox[2] + 14, hitBox[1] - 40) != 4) {
							canClimb = 1;
						} else if ((tileAhead(hitBox[2] + 14, hitBox[1]) & ~0x7f) == 0
								&& (tileAhead(hitBox[2] + 14, hitBox[1] + 20) & ~0x7f) != 0
								&& (tileAhead(hitBox[2] + 14 - 20, hitBox[1] + 20) & ~0x7f) == 0
								&& tileAhead(hitBox[2] + 14 - 20, hitBox[1] + 20) != 2 && tileAhead(hitBox[2] + 14, hitBox[1] - 20) != 4
								&& tileAhead(hitBox[2] + 14, hitBox[1] - 20) == 0) {
							canClimb = 1;
							climbOffset = 20;
						} else {
							canClimb = 0;
						}
					}
					// The grab snaps x to the tile column before the ledge and y to the last pixel
					// row above it. With a low ceiling, the player steps up with 32 when ground is
					// within 50 pixels, or else hangs in 15; otherwise it pulls up with 14.
					if (canClimb != 0) {
						y += climbOffset;
						x += mirrorOffset(14);
						snapToTileX();
						x -= mirrorOffset(20);
						y = (y + hitBox[1]) / 20 * 20 - 1;
						setPosition(x, y);
						if ((tileAhead(hitBox[2] + 1, -hitBox[1]) & ~0x7f) != 0) {
							playAnimation(10);
							if ((tileAhead(0, 50) & ~0x7f) != 0) {
								dropToGround();
								playAnimation(32);
								queuedAction = 0;
								break;
							}
							y += 56;
							fixedY = y << 8;
							playAnimation(15);
							queuedAction = -29;
							break;
						}
						playAnimation(14);
						queuedAction = 15;
						y += 56;
						fixedY = y << 8;
						break;
					}
					// A tile 2 between the hitbox sides catches the fall in climb pose 35, centred
					// on that column, and one tile higher when on ground.
					if (traceTiles(x - hitBox[2], y, x + hitBox[2], y, 2) == 2) {
						playAnimation(35);
						queuedAction = -8;
						x = pathHitX / 20 * 20 + 10;
						if ((tileAhead(0, 1) & ~0x7f) != 0) {
							y -= 20;
						}
						setPosition(x, y);
					}
					break;
				}
			case 14:
			case 21:
			case 67:
				{
					attackContact();
					break;
				}
			case 23:
				if (animFinished) {
					playAnimation(0);
				}
				break;
			case 28:
				{
					// stopAtEdge plays the given pose again, so the frame and the follow-up are
					// saved and restored around it.
					int savedAnimIndex = animIndex;
					int savedNextAction = queuedAction;
					if ((tileAhead(0, 1) & ~0x7c) != 0) {
						stopAtEdge(28);
					}
					queuedAction = savedNextAction;
					animIndex = savedAnimIndex;
					break;
				}
			case 29:
				// While nothing is queued, pose 29 stays on frame 0 in the air or on a type 7
				// platform; on the ground, from frame 1 on, it stops and queues -2.
				if (queuedAction == -1) {
					if (target != null && target.type == 7 || (tileAhead(0, 1) & ~0x7f) == 0 && (tileAhead(hitBox[0], 1) & ~0x7f) == 0
							&& (tileAhead(hitBox[2], 1) & ~0x7f) == 0) {
						animIndex = 0;
						break;
					}
					if (animIndex > 0) {
						accelY = 0;
						accelX = 0;
						queuedAction = -2;
					}
				}
				break;
			case 33:
			case 47:
				{
					// The throw happens on frames with a non-empty collision box. A carried type
					// 25 entity is released 20 pixels beyond the front and 50 above, moving
					// forward at 20 pixels per tick; otherwise throwGrenade starts at the box
					// corner.
					loadCollisionBox();
					if (collisionBox[2] == 0 && collisionBox[1] == 0) {
						break;
					}
					if (target != null && target.type == 25) {
						target.setPosition(x + mirrorOffset(hitBox[2] + 20), y - 50);
						target.velocityY = 0;
						target.flags &= ~0x40;
						target.velocityX = mirrorOffset(20) << 8;
						target = null;
						return true;
					}
					throwGrenade(this, x + mirrorOffset(collisionBox[2]), y + collisionBox[1]);
					break;
				}
			case 40:
				// At the end of pose 40, a tile 2 at the head turns into climbing, ground into
				// stance 0, and a type 33 entity 20 pixels ahead into pose 14.
				if (animFinished) {
					if (tileAhead(0, hitBox[1]) == 2) {
						x = x / 20 * 20 + 10 + mirrorOffset(4) - mirrorOffset(hitBox[2]);
						playAnimation(17);
						playAnimation(-8);
						break;
					}
					if ((tileAhead(0, 1) & ~0x7f) != 0) {
						playAnimation(0);
						break;
					}
					for (int idx = 0; idx < activeEntities.size(); idx++) {
						GameEntity other = (GameEntity) activeEntities.elementAt(idx);
						x += mirrorOffset(20);
						if (other.type == 33 && overlaps(other)) {
							playAnimation(14);
							queuedAction = 0;
						}
						x -= mirrorOffset(20);
					}
				}
				break;
			case 49:
				queuedAction = 48;
				break;
			case 52:
				{
					attackContact();
					break;
				}
			case 59:
				// Pose 59 adds 5 per tick while following the target's x, so it passes 100 on the
				// 21st tick. It then sends the command for the target type: 12 for 28, 46 for 67,
				// 47 for 70. Returning true skips the rest of update during the hold.
				animTimer += 5;
				setPosition(target.x, y);
				if (animTimer > 100) {
					animTimer = 0;
					queuedAction = 0;
					if (target.type == 28) {
						target.handleInput(12, x, y, 0);
					} else if (target.type == 67) {
						target.handleInput(46, x, y, 0);
					} else if (target.type == 70) {
						target.handleInput(47, x, y, 0);
					}
					target = null;
				} else {
					GameMain.setPopupBar(x, y - 63, animTimer, -15598063);
				}
				return true;
			case 61:
			case 145:
				{
					tryInteract();
					break;
				}
			case 64:
				// Poses 64 and 66 land as soon as ground is 39 or 65 pixels below, moving up by
				// that amount after dropping.
				if ((tileAhead(0, 39) & ~0x7f) != 0) {
					dropToGround();
					setPosition(x, y - 39);
					playAnimation(85);
					queuedAction = 129;
				}
				break;
			case 66:
				if ((tileAhead(0, 65) & ~0x7f) != 0) {
					groundY = y;
					playAnimation(82);
					dropToGround();
					setPosition(x, y - 66);
				}
				break;
			case 70:
				{
					attackContact();
					break;
				}
			case 113:
				// Layer changes happen mid-animation, at frame 4 of 113 and frame 7 of 117.
				if (animIndex == 4) {
					layer = 4;
				}
				break;
			case 117:
				if (animIndex == 7) {
					layer = 3;
				}
				break;
			case 130:
			case 133:
			case 134:
			case 137:
			case 140:
				{
					// Weapon 4 keeps firing from inside its shot poses on fixed frames: 3, 5 and 7
					// of 140; odd frames of 133 and 137; 2, 4 and 6 of 130 and 134. Each such
					// frame casts the line again and hits at once.
					if (frameId == 140 && animIndex != 3 && animIndex != 5 && animIndex != 7
							|| (frameId == 133 || frameId == 137) && animIndex % 2 == 0
							|| (frameId == 130 || frameId == 134) && animIndex != 2 && animIndex != 4 && animIndex != 6) {
						break;
					}
					loadCollisionBox();
					int originX = x + mirrorOffset((collisionBox[0] + collisionBox[2]) / 2);
					int originY = y + (collisionBox[1] + collisionBox[3]) / 2;
					if (frameId == 140) {
						facingLeft = !facingLeft;
					}
					int velX = mirrorOffset(GameMain.sinDegrees(aimAngle, true)) * weaponSlots[weaponIndex][1];
					int velY = -GameMain.sinDegrees(aimAngle, false) * weaponSlots[weaponIndex][1];
					int dx = velX >> 8;
					int dy = velY >> 8;
					if (frameId == 140) {
						facingLeft = !facingLeft;
					}
					moveTowards(originX << 8, originY << 8, originX + dx << 8, originY + dy << 8);
					lockedIndex = GameEntity.pathHitIndex;
					lockedX = GameEntity.pathHitX;
					lockedY = GameEntity.pathHitY;
					int hitVariant = 1;
					if (lockedIndex >= 0) {
						entities[lockedIndex].onEvent(this, 5, 100);
						if (entities[lockedIndex].type == 33) {
							hitVariant = 0;
						} else if (entities[lockedIndex].type == 39) {
							hitVariant = 2;
						}
					}
					if (GameMain.getTileIndex(lockedX >> 8, lockedY >> 8) == GameMain.getTileIndex(x, y)) {
						GameMain.queueDraw(1, 9, hitVariant, 0, lockedX >> 8, lockedY >> 8);
					}
					vibrate(1);
					break;
				}
			default:
				break;
		}
		return false;
	}

	void handleStandInput() {
		// canJump is 0 only in water, and even there a jump is allowed when a tile 5 at the feet,
		// or 20 pixels ahead, has a solid tile right in front of it.
		int canJump = inWater && (tileAhead(0, 0) != 5 || (tileAhead(20, 0) & ~0x7f) == 0) && (tileAhead(20, 0) != 5 || (tileAhead(40, 0) & ~0x7f) == 0)
				? 0 : 1;
		// In pose 0 walking waits for the animation to finish; other stance poses walk at once.
		// Pose 4 is used after more than 7 climbTicks, with no run energy or in walk mode, and
		// pose 5 otherwise unless an edge stops it.
		if (frameId != 0 || animFinished) {
			if (!inWater && (climbTicks > 7 || GameMain.runEnergy <= 0 || GameMain.walkMode)) {
				turnOrWalk(8, 4, 0);
			} else if (!stopAtEdge(0)) {
				turnOrWalk(8, 5, -5);
			}
		}
		// A drop from an edge is tried first, else a crouch with 41. A tile 2 under the front
		// half, or tile -124 under both feet, then replaces that pose.
		if (GameMain.isPressed(32896)) {
			if (!tryClimbDown(false)) {
				playAnimation(41);
				queuedAction = -3;
			}
			int ladderX;
			if ((ladderX = findTileX(0, hitBox[2], 1, 2)) != -1) {
				setAnimationEx(17, true, true);
				queuedAction = -8;
				x = ladderX / 20 * 20 + 10;
				fixedX = x << 8;
			} else if (tileAhead(hitBox[2], 1) == -124 && tileAhead(hitBox[0], 1) == -124) {
				playAnimation(113);
				queuedAction = 96;
			}
		} else if (GameMain.isPressed(16386)) {
			if (tileAhead(0, 0) == 3) {
				if (GameMain.getTileType(x + 20, y) == 3) {
					x = (x / 20 + 1) * 20;
				} else if (GameMain.getTileType(x - 20, y) == 3) {
					x = x / 20 * 20;
				}
				fixedX = x << 8;
				playAnimation(25);
				queuedAction = -16;
				layer = 1;
			} else {
				int ladderX;
				if ((ladderX = findTileX(0, hitBox[2], hitBox[1], 2)) != -1) {
					playAnimation(35);
					queuedAction = -8;
					x = ladderX / 20 * 20 + 10;
					fixedX = x << 8;
				} else if ((tileAhead(hitBox[2] + 14, -40) & ~0x7f) == 0 && (tileAhead(hitBox[2] + 14, -20) & ~0x7f) != 0
						&& (tileAhead(hitBox[2] + 14, 0) & ~0x7f) != 0 && (tileAhead(hitBox[2] + 14 - 20, 0) & ~0x7f) == 0
						&& tileAhead(hitBox[2] + 14, -60) != 4 && (tileAhead(hitBox[2] + 14, -60) & ~0x7f) == 0) {
					setPosition(x - mirrorOffset(1), y);
					snapToTileX();
					playAnimation(32);
					queuedAction = 0;
				} else if (tileAhead(hitBox[2], hitBox[1]) == 4) {
					playAnimation(50);
					queuedAction = 58;
					// y snaps to the centre of the next tile row down: y of 47 becomes 70.
					y = (y / 20 + 1) * 20 + 10;
					fixedY = y << 8;
				} else if (traceTiles(x + hitBox[2], y + hitBox[1], x + hitBox[2], y + hitBox[1] - 40, 4) == 4
						&& traceTiles(x + hitBox[0], y + hitBox[1], x + hitBox[0], y + hitBox[1] - 40, 4) == 4) {
					targetX2 = x;
					// The destination puts the hitbox top at the centre of the tile row where the
					// trace stopped.
					targetY2 = pathHitY / 20 * 20 + 10 - hitBox[1];
					playAnimation(10);
					queuedAction = 73;
				} else if (traceTiles(x + hitBox[0], y + hitBox[1], x + hitBox[0], y + hitBox[1] - 40, -125) == -125
						&& traceTiles(x + hitBox[2], y + hitBox[1], x + hitBox[2], y + hitBox[1] - 40, -125) == -125 || traceTiles(x
						+ hitBox[0], y + hitBox[1], x + hitBox[0], y + hitBox[1] - 40, -124) == -124
						&& traceTiles(x + hitBox[2], y + hitBox[1], x + hitBox[2], y + hitBox[1] - 40, -124) == -124) {
					targetX2 = x;
					targetY2 = pathHitY / 20 * 20 + 10 - hitBox[1];
					playAnimation(10);
					queuedAction = 96;
				} else {
					if (!findLedge()) {
						int grabbed = 0;
						// Grabbable entities are a type 38 in front facing the same way, reached
						// now or 14 pixels further, with the trace between the heights returning
						// 0; a type 54 moving down or level, reached 45 pixels higher, which the
						// player rides; and a flagged type 30, 140 pixels ahead and 40 up, which
						// gets command 41. Each probe moves x and y temporarily and restores them.
						for (int idx = 0; idx < activeEntities.size(); idx++) {
							GameEntity other = (GameEntity) activeEntities.elementAt(idx);
							if (other.type == 38) {
								if (other.facingLeft == facingLeft && (other.facingLeft && other.x - x < 0 || !other.facingLeft && other.x - x > 0)
										&& traceTiles(x, y, x, other.y + other.hitBox[1], -128) == 0) {
									boolean touching = overlaps(other);
									if (!touching) {
										x += mirrorOffset(14);
										if (overlaps(other)) {
											touching = true;
										}
										x -= mirrorOffset(14);
									}
									if (touching) {
										target = other;
										playAnimation(10);
										queuedAction = 40;
										targetX2 = other.x + (other.facingLeft ? other.hitBox[2] : other.hitBox[0]);
										targetY2 = other.y + other.hitBox[1] - hitBox[1];
										grabbed = 1;
									}
									break;
								}
							} else if (other.type == 54) {
								y -= 45;
								int reached = overlaps(other) && other.velocityY >= 0 ? 1 : 0;
								if (reached == 0) {
									x += mirrorOffset(10);
									reached = overlaps(other) && other.velocityY >= 0 ? 1 : 0;
									x -= mirrorOffset(10);
								}
								y += 45;
								if (reached != 0) {
									playAnimation(10);
									queuedAction = 87;
									target = other;
									facingLeft = target.facingLeft;
									targetX2 = other.x;
									targetY2 = other.y - hitBox[1];
									grabbed = 1;
									break;
								}
							} else if (other.type == 30 && (other.flags & 0x20) != 0) {
								x += mirrorOffset(140);
								y -= 40;
								if (overlaps(other)) {
									animTimer = 50;
									x -= mirrorOffset(140);
									y += 40;
									other.flags &= ~8;
									other.velocityX = 0;
									other.velocityY = 0;
									other.handleInput(41, x, y, index);
									target = other;
									break;
								}
								x -= mirrorOffset(140);
								y += 40;
							}
						}
						// A plain jump needs no grab, canJump, and either a pose other than 7 or
						// tile 5 at the feet.
						if (grabbed == 0 && (frameId != 7 || tileAhead(0, 0) == 5) && canJump != 0) {
							savedX = x;
							playAnimation(11);
							queuedAction = 12;
						}
						return;
					}
					playAnimation(10);
					queuedAction = 15;
				}
			}
		} else if (GameMain.isPressed(1)) {
			// Masks 1 and 4 set the facing and either climb a ledge or jump; jumping into a wall
			// already faced in pose 7 is refused unless standing on tile 5.
			int jumpAllowed = canJump != 0 && (!facingLeft || frameId != 7 || tileAhead(0, 0) == 5) ? 1 : 0;
			facingLeft = true;
			if (findLedge()) {
				playAnimation(10);
				queuedAction = 15;
			} else if (jumpAllowed != 0) {
				playAnimation(11);
				queuedAction = 12;
			}
		} else if (GameMain.isPressed(4)) {
			int jumpAllowed = canJump != 0 && (facingLeft || frameId != 7 || tileAhead(0, 0) == 5) ? 1 : 0;
			facingLeft = false;
			if (findLedge()) {
				playAnimation(10);
				queuedAction = 15;
			} else if (jumpAllowed != 0) {
				playAnimation(11);
				queuedAction = 12;
			}
		} else if (GameMain.isPressed(64) && !inWater) {
			// Masks 64 and 256 crouch with 41 and then queue 49, or only crouch when already
			// facing a wall in pose 7.
			int canTurn = facingLeft && frameId == 7 && tileAhead(0, 0) != 5 ? 0 : 1;
			facingLeft = true;
			playAnimation(41);
			if (canTurn != 0) {
				queuedAction = 49;
			} else {
				queuedAction = -3;
			}
		} else if (GameMain.isPressed(256) && !inWater) {
			int canTurn = !facingLeft && frameId == 7 && tileAhead(0, 0) != 5 ? 0 : 1;
			facingLeft = false;
			playAnimation(41);
			if (canTurn != 0) {
				queuedAction = 49;
			} else {
				queuedAction = -3;
			}
		} else if (GameMain.isPressed(2048) && weaponSlots[3][0] > 0) {
			// The throw spends one of the row 3 count only when entitySlots[0] is set.
			if (GameMain.entitySlots[0] != null) {
				weaponSlots[3][0]--;
				playAnimation(33);
				queuedAction = 0;
			}
		} else if (GameMain.isPressed(65552)) {
			if (!tryInteract() && !inputLocked) {
				aimAngle = 90;
				if (weaponIndex == 6) {
					pendingAction = 0;
					if (lastFrameId != 1 && lastFrameId != 54) {
						playAnimation(54);
						queuedAction = -32;
					} else {
						playAnimation(-32);
					}
				} else {
					performAction(0);
				}
			}
		} else if (GameMain.isHeld(65552)) {
			if (lastFrameId == 130 && !inputLocked) {
				aimAngle = 90;
				performAction(0);
			}
		} else if (GameMain.isPressed(512) && weaponSlots[weaponIndex][0] > 0) {
			aimAngle = 90;
			if (weaponIndex == 4) {
				playAnimation(138);
				queuedAction = 132;
			} else {
				playAnimation(54);
				queuedAction = 2;
			}
		}
	}

	void processInput() {
		switch (frameId) {
			// Dragging a type 33 target: fire shoots behind when rounds remain and tryInteract
			// finds a mark. Otherwise the target is thrown with 71 and event 14 when the tile
			// behind is 0, or let go with 86 and event 18; 32896 also lets go.
			case -33:
			case 38:
				if (!stopAtEdge(38)) {
					turnOrWalk(37, 22, 38);
				}
				if (GameMain.isPressed(65552)) {
					if (weaponSlots[weaponIndex][0] > 0 && tryInteract()) {
						break;
					}
					if (tileAhead(hitBox[0] - 10, 1) == 0) {
						flipDirection();
						target.flipDirection();
						playAnimation(71);
						queuedAction = 0;
						target.onEvent(this, 14, 100);
						target = null;
						break;
					}
					flipDirection();
					playAnimation(86);
					queuedAction = 0;
					target.onEvent(this, 18, 100);
					target = null;
					break;
				}
				if (GameMain.isPressed(32896)) {
					flipDirection();
					playAnimation(86);
					queuedAction = 0;
					target.onEvent(this, 18, 100);
					target = null;
				}
				break;
			// Weapon 6 charge: each held tick adds 5, so two ticks reach the threshold of 10. On
			// release the shot fires if charged enough; otherwise the player returns to the
			// matching stance. A tick with neither hold nor release also drops back to the stance.
			case -32:
				if (GameMain.isHeld(65552)) {
					cooldown += 5;
					break;
				}
				if (GameMain.isReleased(65552)) {
					if (cooldown >= 10) {
						if (pendingAction == 2 || pendingAction == 43) {
							playAnimation(pendingAction);
							animIndex = (aimAngle - 30 + 10) / 20;
							spriteFrame = sprite.getFrameIndex(frameId, animIndex);
						}
						performAction(pendingAction);
					} else if (pendingAction == 0) {
						playAnimation(-5);
					} else if (pendingAction == 48) {
						playAnimation(-3);
					} else {
						playAnimation(pendingAction);
						if (pendingAction == 2 || pendingAction == 43) {
							animIndex = (aimAngle - 30 + 10) / 20;
							spriteFrame = sprite.getFrameIndex(frameId, animIndex);
						}
					}
					cooldown = 0;
					break;
				}
				if (pendingAction == 0) {
					playAnimation(-5);
				} else if (pendingAction == 48) {
					playAnimation(-3);
				} else {
					playAnimation(pendingAction);
					if (pendingAction == 2 || pendingAction == 43) {
						animIndex = (aimAngle - 30 + 10) / 20;
						spriteFrame = sprite.getFrameIndex(frameId, animIndex);
					}
				}
				cooldown = 0;
				break;
			case -29:
				// Hanging: 16386, or the key toward the ledge (4105 facing left, 8228 facing
				// right), pulls up with 16. 32896, or the key away from it, drops in 72 and dies
				// if the body column crosses tile 1. Fire interacts.
				if (!GameMain.isPressed(16386) && (!GameMain.isPressed(4105) || !facingLeft) && (!GameMain.isPressed(8228) || facingLeft)) {
					if (!GameMain.isPressed(32896) && (!GameMain.isPressed(4104) || facingLeft) && (!GameMain.isPressed(8224) || !facingLeft)) {
						if (GameMain.isPressed(65552)) {
							tryInteract();
						}
						break;
					}
					if (health > 0 && traceTiles(x, y + hitBox[1], x, y + hitBox[3], 1) == 1) {
						health = 0;
						GameMain.drawHudText(2, health, maxHealth);
					}
					playAnimation(72);
					groundY = y;
					break;
				}
				playAnimation(16);
				queuedAction = 0;
				break;
			case -28:
			case 94:
				// Pressing 32896 or fire swings again with pose 69 and a sound.
				if (!GameMain.isPressed(32896) && !GameMain.isPressed(65552)) {
					break;
				}
				GameMain.playSound(2);
				playAnimation(69);
				queuedAction = -28;
				break;
			case -22:
				{
					// The 4104 and 8224 keys play -19 facing that way; 32896 queues -21, which
					// drops back to standing.
					int turned = 0;
					if (GameMain.isHeldOrPressed(4104)) {
						facingLeft = true;
						turned = 1;
					} else if (GameMain.isHeldOrPressed(8224)) {
						facingLeft = false;
						turned = 1;
					} else if (GameMain.isHeldOrPressed(32896)) {
						queuedAction = -21;
					}
					if (turned != 0) {
						playAnimation(-19);
					}
					break;
				}
			case -21:
				dropToGround();
				playAnimation(0);
				break;
			case -16:
				// In pose -16, the horizontal keys leave to stance 0 on layer 3, as does 32896
				// over tile 3; fire interacts.
				if (GameMain.isPressed(4104)) {
					facingLeft = true;
					playAnimation(0);
					layer = 3;
					break;
				}
				if (GameMain.isPressed(8224)) {
					facingLeft = false;
					playAnimation(0);
					layer = 3;
					break;
				}
				if (GameMain.isPressed(32896)) {
					if (tileAhead(0, 0) == 3) {
						playAnimation(0);
						layer = 3;
					}
					break;
				}
				if (GameMain.isPressed(65552)) {
					tryInteract();
				}
				break;
			case -9:
			case 58:
				// Hanging from a rope: horizontal keys move along it. 32896 lets go when the space
				// 60 pixels below is clear for pose 72's hitbox, which is loaded only for that
				// test.
				handleHangMove(51, -9, 4);
				if (GameMain.isPressed(32896)) {
					loadHitBoxFor(72, 0);
					if ((tileAhead(hitBox[2] - 6, 60) & ~0x7f) == 0 && (tileAhead(hitBox[0] - 6, 60) & ~0x7f) == 0) {
						setAnimationEx(50, true, true);
						queuedAction = 72;
						x -= mirrorOffset(8);
						y += 60;
						fixedX = x << 8;
						fixedY = y << 8;
					}
					loadHitBox();
					break;
				}
				if (GameMain.isPressed(65552)) {
					tryInteract();
				}
				break;
			case -8:
				// On tile 2, 16386 climbs while tile 2 is at the head and otherwise steps off the
				// top onto the ground. A double tap of 32896, or holding it more than 5
				// climbTicks, slides with 53; holding it otherwise climbs down, or lands with 35
				// on solid ground.
				if (GameMain.isHeldOrPressed(16386)) {
					if (tileAhead(0, hitBox[1]) == 2) {
						playAnimation(19);
						velocityY = -Math.abs(velocityY);
						queuedAction = -8;
						break;
					}
					if ((tileAhead(0, hitBox[1]) & ~0x7f) == 0) {
						y += hitBox[1];
						playAnimation(17);
						dropToGround();
						queuedAction = 0;
					}
					break;
				}
				if (GameMain.isDoubleTapped(32896)) {
					playAnimation(53);
					break;
				}
				if (GameMain.isHeldOrPressed(32896)) {
					if (climbTicks > 5) {
						playAnimation(53);
						break;
					}
					if (tileAhead(0, 1) == 2) {
						setAnimationEx(19, true, true);
						velocityY = Math.abs(velocityY);
						queuedAction = -8;
					}
					if ((tileAhead(0, 1) & ~0x7f) != 0) {
						playAnimation(35);
						queuedAction = 0;
					}
					break;
				}
				if (GameMain.isPressed(65552)) {
					tryInteract();
				}
				break;
			case -7:
			case 73:
				{
					// Under a line of tile 4, the horizontal keys switch direction along it and
					// 32896 drops; tile 4 at both edges of pose 58's hitbox moves to rope hang 50,
					// then 58.
					handleClimbSwitch(74, -7, 4);
					if (GameMain.isPressed(32896)) {
						setPosition(x, y + 2);
						playAnimation(72);
						groundY = y;
					}
					// The top edge is read before loadHitBoxFor swaps the hitbox, so the rope
					// test uses the current pose's height.
					byte top = hitBox[1];
					loadHitBoxFor(58, 0);
					if (tileAhead(hitBox[2], top) == 4 && tileAhead(hitBox[0], top) == 4) {
						playAnimation(50);
						queuedAction = 58;
						break;
					}
					loadHitBoxFor(frameId, animIndex);
					break;
				}
			case -5:
			case 0:
			case 6:
			case 7:
				// Stance poses turn into pose 6 after 32 still ticks and take the standing input.
				if (fallTicks > 32) {
					playAnimation(6);
					queuedAction = 0;
				}
				handleStandInput();
				break;
			case -3:
			case 45:
			case 48:
				handleCrouchInput();
				break;
			case 2:
			case 43:
			case 132:
			case 136:
				// Masks 1 and 4 snap the aim to 45, and masks 64 and 256 to 135. A key against the
				// facing turns with 8 or 46 and keeps aiming; the facing key or 512 lowers the
				// weapon. Otherwise a press of 16386 or 32896 moves the aim by 2, and holding it
				// grows the step by one per tick up to 6.
				if (!GameMain.isPressed(1) && !GameMain.isPressed(4)) {
					if (!GameMain.isPressed(64) && !GameMain.isPressed(256)) {
						if ((GameMain.isPressed(4104) || GameMain.isPressed(1) || GameMain.isPressed(64)) && !facingLeft
								|| (GameMain.isPressed(8224) || GameMain.isPressed(4) || GameMain.isPressed(256)) && facingLeft) {
							if (weaponIndex == 4) {
								if (frameId == 132) {
									playAnimation(8);
									queuedAction = 132;
									break;
								}
								playAnimation(46);
								queuedAction = 136;
								break;
							}
							if (frameId == 2) {
								playAnimation(8);
								queuedAction = 2;
								break;
							}
							playAnimation(46);
							queuedAction = 43;
							break;
						}
						if (GameMain.isPressed(4104) && facingLeft || GameMain.isPressed(8224) && !facingLeft || GameMain.isPressed(512)) {
							if (weaponIndex == 4) {
								if (frameId == 132) {
									playAnimation(0);
									break;
								}
								playAnimation(48);
								break;
							}
							if (frameId == 2) {
								playAnimation(0);
								break;
							}
							playAnimation(48);
							break;
						}
						if (GameMain.isPressed(16386)) {
							aimAngle -= 2;
							aimStep = -2;
						} else if (GameMain.isPressed(32896)) {
							aimAngle += 2;
							aimStep = 2;
						} else if (GameMain.isHeld(16386)) {
							aimAngle += aimStep;
							aimStep--;
							aimStep = Math.max(aimStep, -6);
						} else if (GameMain.isHeld(32896)) {
							aimAngle += aimStep;
							aimStep++;
							aimStep = Math.min(aimStep, 6);
						} else if (GameMain.isReleased(49282)) {
							aimStep = 0;
						}
					} else {
						aimAngle = 135;
					}
				} else {
					aimAngle = 45;
				}
				// Clamped to 30..150 so the aim frame (aimAngle - 20) / 20 stays within 0 to 6;
				// 150 gives 6.
				if (aimAngle < 30) {
					aimAngle = 30;
				}
				if (aimAngle > 150) {
					aimAngle = 150;
				}
				animIndex = (aimAngle - 30 + 10) / 20;
				spriteFrame = sprite.getFrameIndex(frameId, animIndex);
				// Fire first grabs a live type 33 within 13 pixels ahead and 5 vertically, then
				// charges weapon 6 or fires; holding fire in the weapon 4 stances keeps firing.
				if (GameMain.isPressed(65552)) {
					int grabbed = 0;
					for (int idx = 0; idx < activeEntities.size(); idx++) {
						GameEntity other = (GameEntity) activeEntities.elementAt(idx);
						if (other.type == 33 && other.isInteractable()) {
							int touching = 0;
							if (touching == 0) {
								x += mirrorOffset(13);
								if (overlaps(other)) {
									touching = 1;
								}
								x -= mirrorOffset(13);
							}
							if (touching != 0 && Math.abs(other.y - y) <= 5) {
								playAnimation(36);
								flipDirection();
								queuedAction = 38;
								other.facingLeft = facingLeft;
								other.setPosition(x, other.y);
								other.onEvent(this, 9, 100);
								target = other;
								grabbed = 1;
								break;
							}
						}
					}
					if (grabbed == 0) {
						if (weaponIndex == 6) {
							pendingAction = frameId;
							playAnimation(-32);
							break;
						}
						performAction(frameId);
					}
					break;
				}
				if (GameMain.isHeld(65552) && (frameId == 132 || frameId == 136)) {
					performAction(frameId);
				}
				break;
			case 4:
				// Pose 4 keeps walking with the facing key, turns with 8 for the other key, and
				// otherwise ends on frame 3 or at the end with pose 9; an edge also ends it with
				// 9.
				if (!stopAtEdge(9)) {
					if (GameMain.isHeld(4104) && facingLeft || GameMain.isHeld(8224) && !facingLeft) {
						playAnimation(4);
						break;
					}
					if (GameMain.isHeld(4104) && !facingLeft || GameMain.isHeld(8224) && facingLeft) {
						playAnimation(8);
						queuedAction = 0;
						break;
					}
					if (!animFinished && animIndex != 3) {
						break;
					}
					playAnimation(9);
					queuedAction = 0;
					break;
				}
				playAnimation(9);
				queuedAction = 0;
				break;
			case 19:
				// On tile 2, a double tap slides with 53, reaching solid ground going down lands
				// with 35, and losing tile 2 at the head going up steps off the top.
				if (GameMain.isDoubleTapped(32896)) {
					playAnimation(53);
					break;
				}
				if (velocityY > 0 && (tileAhead(0, 1) & ~0x7f) != 0) {
					playAnimation(35);
					queuedAction = 0;
					break;
				}
				if (velocityY < 0 && tileAhead(0, hitBox[1]) != 2) {
					y += hitBox[1];
					playAnimation(17);
					dropToGround();
					queuedAction = 0;
				}
				break;
			case 22:
				// Pose 22 ends at an edge with pose 71 and event 14 to the target.
				if (stopAtEdge(38)) {
					playAnimation(71);
					queuedAction = 0;
					target.onEvent(this, 14, 100);
					target = null;
				}
				break;
			case 82:
				// Pose 82 leaves with 63 on 32896 and climbs with 76 on 16386.
				if (GameMain.isPressed(32896)) {
					playAnimation(63);
					queuedAction = 0;
					break;
				}
				if (GameMain.isHeldOrPressed(16386)) {
					playAnimation(76);
					queuedAction = 83;
				}
				break;
			case 83:
				// Pose 83 slides with 66 on 32896 until ground lies 65 pixels below, then lands.
				// On 16386, a tile 5 at head height ahead or behind steps off 40 pixels under the
				// head tile row; otherwise it climbs with 76 while the head is clear.
				if (GameMain.isHeldOrPressed(32896)) {
					if ((tileAhead(0, 65) & ~0x7f) != 0) {
						playAnimation(82);
						groundY = y;
						dropToGround();
						setPosition(x, y - 66);
						playAnimation(63);
						queuedAction = 0;
						break;
					}
					playAnimation(66);
					queuedAction = 83;
					break;
				}
				if (GameMain.isHeldOrPressed(16386)) {
					if (tileAhead(hitBox[2], hitBox[1]) == 5) {
						y = (y + hitBox[1]) / 20 * 20 + 40;
						fixedY = y << 8;
						playAnimation(77);
						queuedAction = 0;
						break;
					}
					if (tileAhead(hitBox[0], hitBox[1]) == 5) {
						flipDirection();
						y = (y + hitBox[1]) / 20 * 20 + 40;
						fixedY = y << 8;
						playAnimation(77);
						queuedAction = 0;
						break;
					}
					if ((tileAhead(0, hitBox[1]) & ~0x7f) == 0) {
						playAnimation(76);
						queuedAction = 83;
					}
				}
				break;
			case 96:
				// Pose 96 hangs under tiles -125 or -124 and can switch direction along them, and
				// 32896 drops. On 16386 it climbs through -124 with pose 117 when no live type 33
				// occupies the space 40 pixels higher, centring on the column when -127 borders
				// the opening.
				handleClimbSwitch(18, 96, -125);
				if (frameId == 96) {
					handleClimbSwitch(18, 96, -124);
				}
				if (GameMain.isPressed(32896)) {
					setPosition(x, y + 2);
					playAnimation(72);
					layer = 3;
					groundY = y;
					break;
				}
				if (GameMain.isPressed(16386)) {
					if (tileAhead(0, hitBox[1] + 1) == -124 && tileAhead(hitBox[0] + hitBox[2] >> 1, hitBox[1] - 20) != -127) {
						y -= 40;
						int clear = 1;
						for (int idx = 0; idx < activeEntities.size(); idx++) {
							GameEntity other = (GameEntity) activeEntities.elementAt(idx);
							if (other.type == 33 && overlaps(other) && other.isInteractable()) {
								clear = 0;
								break;
							}
						}
						y += 40;
						if (clear != 0) {
							if (tileAhead(hitBox[0], hitBox[1] - 20) == -127 || tileAhead(hitBox[2], hitBox[1] - 20) == -127) {
								x = x / 20 * 20 + 10;
								fixedX = x << 8;
							}
							y += hitBox[1] - 20;
							dropToGround();
							playAnimation(117);
							queuedAction = 0;
						}
					}
					break;
				}
				if (GameMain.isPressed(65552)) {
					tryInteract();
				}
				break;
			case 102:
				// Pose 102 follows the target: each fire press adds 16 and each other tick takes
				// 1. Reaching 100 sends command 42 every tick, and reaching 0 lets go into a fall.
				// From 50, four presses in a row give 114, clamped to 100.
				GameMain.setTimer(1, 50);
				setPosition(target.x + target.hitBox[0], target.y + 45);
				if (GameMain.isPressed(65552)) {
					animTimer += 16;
				} else {
					animTimer--;
				}
				if (animTimer >= 100) {
					animTimer = 100;
					target.handleInput(42, x, y, index);
					break;
				}
				if (animTimer <= 0) {
					animTimer = 0;
					target = null;
					playAnimation(72);
					groundY = y;
				}
				break;
			case 116:
				if (GameMain.isHeldOrPressed(16386)) {
					if ((tileAhead(hitBox[2] + 1, hitBox[1]) & ~0x7f) == 0) {
						setPosition(x + mirrorOffset(23), y - 40);
						dropToGround();
						flipDirection();
						playAnimation(112);
						queuedAction = 0;
						break;
					}
					playAnimation(111);
					queuedAction = 116;
				}
				break;
			case 121:
				// Pose 121 hangs 45 pixels under the target's first hitbox edge; 32896 drops off
				// at a vertical speed of 5100.
				setPosition(target.x + target.hitBox[0], target.y + 45);
				if (GameMain.isPressed(32896)) {
					target = null;
					playAnimation(72);
					groundY = y;
					velocityY = 5100;
				}
				break;
			case 129:
				if (GameMain.isPressed(65552) && !tryInteract()) {
					playAnimation(145);
					queuedAction = 0;
					target = null;
				}
				break;
			default:
				break;
		}
	}

	void updateFall() {
		attackContact();
		// Pose 72 drops any horizontal speed under 1 pixel per tick.
		if (frameId == 72 && Math.abs(velocityX) < 256) {
			velocityX = 0;
			accelX = 0;
		}
		// Falls and jump tops grab a tile 5 within 20 pixels of either side with pose 75 when the
		// row below it is open on three columns, or rope tile 4 at both head corners with hang 73
		// at the centre of that row.
		if (frameId == 72 || frameId == 13) {
			if (traceTiles(x + hitBox[0] - 20, y, x + hitBox[2] + 20, y, 5) == 5 && (GameMain.getTileType(pathHitX, y + 20) & ~0x7f) == 0
					&& (GameMain.getTileType(pathHitX + 20, y + 20) & ~0x7f) == 0 && (GameMain.getTileType(pathHitX - 20, y + 20) & ~0x7f) == 0) {
				x = pathHitX / 20 * 20 + 10;
				setPosition(x, y - 8);
				playAnimation(75);
				queuedAction = 83;
			} else if (tileAhead(hitBox[2], hitBox[1]) == 4 && tileAhead(hitBox[0], hitBox[1]) == 4) {
				y = (y + hitBox[1]) / 20 * 20 + 10;
				playAnimation(0);
				y -= hitBox[1];
				fixedY = y << 8;
				playAnimation(73);
			}
		}
		// Ground is detected under the centre or either foot, or on top of tile 2 from an empty
		// tile, outside poses 88, 63 and 75.
		if (frameId != 88 && frameId != 63 && frameId != 75 && ((tileAhead(0, hitBox[3] + 1) & ~0x7f) != 0
				|| (tileAhead(hitBox[0], hitBox[3] + 1) & ~0x7f) != 0 || (tileAhead(hitBox[2], hitBox[3] + 1) & ~0x7f) != 0
				|| tileAhead(0, 1) == 2 && tileAhead(0, 0) == 0)) {
			// Landing order: tile 1 in the body kills; a fall in 72 of 100 pixels or more below
			// groundY kills with 28; a tile 2 top lands with 34; only the back foot on ground
			// nudges 1 forward; only the front foot steps back a tile, or with open space below
			// drops with 32. Otherwise the player lands with 34, or 39 at 8860 or more, about 34.6
			// pixels per tick.
			if (health > 0 && traceTiles(x, y + hitBox[1], x, y + hitBox[3], 1) == 1) {
				health = 0;
				GameMain.drawHudText(2, health, maxHealth);
			} else if (frameId == 72 && (y - groundY >= 100 || health <= 0)) {
				health = 0;
				playAnimation(28);
				GameMain.drawHudText(2, health, maxHealth);
				queuedAction = -2;
				GameMain.shakeCamera(-5);
				vibrate(50);
			} else if (tileAhead(0, hitBox[3] + 1) == 2 && (tileAhead(0, hitBox[3] + 1 - 20) & ~0x7f) == 0) {
				playAnimation(34);
				queuedAction = 0;
			} else if ((tileAhead(hitBox[0], hitBox[3] + 1) & ~0x7f) != 0 && (tileAhead(0, hitBox[3] + 1) & ~0x7f) == 0) {
				snapToTileX();
				setPosition(x + mirrorOffset(1), y);
			} else if ((tileAhead(hitBox[2], hitBox[3] + 1) & ~0x7f) != 0 && (tileAhead(0, hitBox[3] + 1) & ~0x7f) == 0) {
				if ((tileAhead(0, hitBox[3] + 1 + 20) & ~0x7f) != 0) {
					x -= mirrorOffset(20);
					snapToTileX();
				} else {
					snapToTileX();
					x -= mirrorOffset(20);
					y += 40;
					setPosition(x, y);
					playAnimation(32);
					queuedAction = 0;
				}
			} else if (frameId != 30) {
				int hardLanding = velocityY >= 8860 ? 1 : 0;
				if ((tileAhead(hitBox[2], hitBox[3] + 1) & ~0x7f) == 0) {
					stopAtEdge(0);
				} else if ((tileAhead(hitBox[0], hitBox[3] + 1) & ~0x7f) == 0) {
					snapToTileX();
					setPosition(x + mirrorOffset(1), y);
				}
				if (hardLanding != 0) {
					playAnimation(39);
					queuedAction = 0;
				} else {
					playAnimation(34);
					queuedAction = 0;
				}
			}
		}
	}

	/**
	 * Keeps the player on its footing and returns true when it moved the player back and played
	 * anim. On a type 55 target, x is clamped to the target's ends, but the pose plays only when
	 * the position before this tick's velocity differs from the clamp. On the ground, with no
	 * solid tile under the front edge other than tile 2, x snaps back one tile.
	 */
	boolean stopAtEdge(int anim) {
		if (target != null && target.type == 55) {
			if (x + mirrorOffset(hitBox[2]) > target.x + target.hitBox[2]) {
				int startX = x;
				if (fixedX - velocityX >> 8 != target.x + target.hitBox[2] - mirrorOffset(hitBox[2])) {
					x = target.x + target.hitBox[2] - mirrorOffset(hitBox[2]);
					fixedX = x << 8;
					playAnimation(anim);
					return true;
				}
			} else if (x + mirrorOffset(hitBox[2]) < target.x + target.hitBox[0]
					&& fixedX - velocityX >> 8 != target.x + target.hitBox[0] - mirrorOffset(hitBox[2])) {
				x = target.x + target.hitBox[0] - mirrorOffset(hitBox[2]);
				fixedX = x << 8;
				playAnimation(anim);
				return true;
			}
			return false;
		}
		if (target != null && target.type == 7) {
			return false;
		}
		if ((tileAhead(0, 1) & ~0x7f) == 0) {
			return false;
		}
		if ((tileAhead(hitBox[2], 1) & ~0x7f) == 0 && tileAhead(hitBox[2], 1) != 2) {
			int savedFixedX = fixedX;
			snapToTileX();
			setPosition(x - mirrorOffset(20), y);
			// If the snap lands exactly where the player stood before this tick's move, the
			// original position is restored and nothing plays.
			if (savedFixedX - velocityX != fixedX) {
				playAnimation(anim);
				return true;
			}
			fixedX = savedFixedX;
			x = savedFixedX >> 8;
		}
		return false;
	}

	/**
	 * Probes just past the front edge at head, middle and foot height. A clear front, or a type 7
	 * platform, lets crouch 48 resume as -3. A blocked front stops 0, 4 and 5 in pose 7, and 45 or
	 * -3 in 48.
	 */
	void checkWallAhead() {
		if (target != null && target.type == 7 || (tileAhead(hitBox[2] + 1, hitBox[1]) & ~0x7f) == 0
				&& (tileAhead(hitBox[2] + 1, hitBox[1] + hitBox[3] / 2) & ~0x7f) == 0 && (tileAhead(hitBox[2] + 1, hitBox[3]) & ~0x7f) == 0) {
			if (frameId == 48) {
				playAnimation(-3);
			}
		} else if (frameId != 5 && frameId != 0) {
			if (frameId == 4) {
				playAnimation(7);
			} else if (frameId == 45 || frameId == -3) {
				playAnimation(48);
			}
		} else {
			playAnimation(7);
		}
	}

	/**
	 * Switches to stance 0 to load its hitbox and keeps it when both head corners are clear;
	 * otherwise it returns to crouch 48. The pose changes either way.
	 */
	boolean tryStandUp() {
		playAnimation(0);
		if ((tileAhead(hitBox[2] - 1, hitBox[1]) & ~0x7f) == 0 && (tileAhead(hitBox[0] + 1, hitBox[1]) & ~0x7f) == 0) {
			return true;
		}
		playAnimation(48);
		return false;
	}

	/**
	 * Steps or drops off the front edge, and returns true when such a move started. automatic is
	 * true from walking; a 32896 press passes false and also accepts a gap 14 pixels ahead, or
	 * behind while crouched, turning round for it. After snapping back a tile, the player takes
	 * tile 5 with 65, steps down with 141, drops with 30, or hangs facing back with 16.
	 */
	boolean tryClimbDown(boolean automatic) {
		int atEdge = (tileAhead(hitBox[2], 1) & ~0x7f) == 0 && tileAhead(hitBox[2], 1) != 2 ? 1 : 0;
		int canHang = 0;
		// On a type 55 target, passing either end drops off with 30 then 72.
		if (target != null && target.type == 55) {
			if (x + mirrorOffset(hitBox[2]) > target.x + target.hitBox[2]) {
				playAnimation(30);
				queuedAction = 72;
				return true;
			}
			if (x + mirrorOffset(hitBox[2]) < target.x + target.hitBox[0]) {
				playAnimation(30);
				queuedAction = 72;
				return true;
			}
			return false;
		}
		if (target != null && (target.type == 7 || target.type == 55)) {
			return false;
		}
		if (!automatic) {
			// A gap counts when the trace from 10 above to 60 below returns 0 and the tile below
			// is not 2, -125, -124 or -1.
			int clearAhead = traceTiles(x + mirrorOffset(hitBox[2] + 14), y - 10, x + mirrorOffset(hitBox[2] + 14), y + 60, -128) == 0 ? 1 : 0;
			int tileAhead = tileAhead(hitBox[2] + 14, 1);
			canHang = clearAhead != 0 && tileAhead != 2 && tileAhead != -125 && tileAhead != -124 && tileAhead != -1 ? 1 : 0;
			if (canHang != 0) {
				x += mirrorOffset(14);
				atEdge = 1;
			} else if (frameId == -3 || frameId == 48 || frameId == 45) {
				int clearBehind = traceTiles(x + mirrorOffset(hitBox[0] - 14), y, x + mirrorOffset(hitBox[0] - 14), y + 60, -128) == 0 ? 1 : 0;
				int tileBehind = tileAhead(hitBox[0] - 14, 1);
				canHang = clearBehind != 0 && tileBehind != 2 && tileBehind != -125 && tileBehind != -124 && tileBehind != -1 ? 1 : 0;
				if (canHang == 0) {
					return false;
				}
				x -= mirrorOffset(14);
				atEdge = 1;
				flipDirection();
			}
		}
		if (atEdge != 0) {
			if (canHang == 0) {
				// Reached by walking, a hang needs the 100 pixels below the front edge to trace as
				// 0, and neither checked tile to hold those values.
				int clearBelow = traceTiles(x + mirrorOffset(hitBox[2]), y, x + mirrorOffset(hitBox[2]), y + 100, -128) == 0 ? 1 : 0;
				int tileAhead = tileAhead(hitBox[2] + 14, 1);
				int farClear = clearBelow != 0 && tileAhead != 2 && tileAhead != -125 && tileAhead != -124 && tileAhead != -1 ? 1 : 0;
				int tileEdge = tileAhead(hitBox[2], 1);
				canHang = farClear != 0 && tileEdge != 2 && tileEdge != -125 && tileEdge != -124 && tileEdge != -1 ? 1 : 0;
			}
			snapToTileX();
			setPosition(x - mirrorOffset(20), y);
			// A tile 5 just ahead is taken in pose 65. Without a hang, a solid tile one row down
			// gives step 141, and otherwise drop 30. With a hang, the player moves 20 forward and
			// 56 down, turns round and hangs in 16 then -29.
			if (tileAhead(hitBox[2] + 1, 1) == 5) {
				playAnimation(65);
				queuedAction = 83;
			} else if (canHang == 0) {
				if ((tileAhead(hitBox[2] + 1, 21) & ~0x7f) != 0) {
					playAnimation(141);
					queuedAction = 0;
				} else {
					playAnimation(30);
					queuedAction = 72;
				}
			} else {
				setPosition(x + mirrorOffset(20), y + 56);
				flipDirection();
				setAnimationEx(16, true, true);
				queuedAction = -29;
			}
			return true;
		}
		return false;
	}

	/**
	 * Picks the first interactive type 7 or 55 entity overlapping the player as target, except in
	 * poses 15, -29 and 16; taking one lets go of a dragged type 33 with event 18. When none is
	 * found, a type 7 target is cleared, while other targets stay.
	 */
	public boolean findPlatform(int mode) {
		if (frameId != 15 && frameId != -29 && frameId != 16) {
			int idx = 0;
			while (idx < interactiveEntities.size()) {
				GameEntity platform = (GameEntity) interactiveEntities.elementAt(idx);
				if (platform.type != 7 && platform.type != 55 || !overlaps(platform)) {
					idx++;
					continue;
				}
				if (target != null && target.type == 33) {
					flipDirection();
					playAnimation(86);
					queuedAction = 0;
					target.onEvent(this, 18, 100);
				}
				target = platform;
				return true;
			}
		}
		if (target != null && target.type == 7) {
			target = null;
		}
		return false;
	}

	/**
	 * Scans forward offsets from from toward to in 20-pixel steps at height offsetY, and returns
	 * the world x of the first match of tile, or -1. With from 0 and to 13 only offset 0 is
	 * tested; with to 40, offsets 0, 20 and 40 are tested.
	 */
	private int findTileX(int from, int to, int offsetY, int tile) {
		for (int step = 0; step < (to - from) / 20 + 1; step++) {
			int offsetX = from + step * 20;
			if (offsetX > to) {
				offsetX = to;
			}
			if (tileAhead(offsetX, offsetY) == tile) {
				return x + mirrorOffset(offsetX);
			}
		}
		return -1;
	}

	/**
	 * Checks the two tile rows starting two tiles above y, and in each the columns behind, under
	 * and ahead, for a free tile with solid ahead, free space above that, and a free, non-2 tile
	 * two rows down. The first hit sets targetX2 to that column's centre and targetY2 so the
	 * hitbox top meets the row's top.
	 */
	private boolean findLedge() {
		for (int row = 0; row < 2; row++) {
			int tileRow = (y - 40) / 20 - row;
			for (int col = 0; col < 3; col++) {
				int tileCol = x / 20 + mirrorOffset(col - 1);
				if ((GameMain.getTileType(tileCol * 20, tileRow * 20) & ~0x7f) == 0 && (GameMain.getTileType((tileCol + mirrorOffset(1)) * 20, tileRow * 20) & ~0x7f) != 0
						&& (GameMain.getTileType((tileCol + mirrorOffset(1)) * 20, (tileRow - 1) * 20) & ~0x7f) == 0
						&& (GameMain.getTileType(tileCol * 20, (tileRow + 2) * 20) & ~0x7f) == 0 && GameMain.getTileType(tileCol * 20, (tileRow + 2) * 20) != 2) {
					targetX2 = tileCol * 20 + 10;
					targetY2 = tileRow * 20 - hitBox[1];
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hits the first touching live type 33 on the same layer with an event chosen by pose: 1 when
	 * falling in 53, 72, 13, 63 or 145; 16 for 14, 67 and 70; 31 for 21; 2 for 52. Other poses do
	 * nothing. Touching is tested against the collision box of the current frame.
	 */
	public boolean attackContact() {
		for (int idx = 0; idx < activeEntities.size(); idx++) {
			GameEntity other = (GameEntity) activeEntities.elementAt(idx);
			if (other != this) {
				switch (other.type) {
					case 33:
						if (other.isInteractable() && layer == other.layer) {
							int hitEvent = -1;
							if (frameId != 53 && frameId != 72 && frameId != 13 && frameId != 63 && frameId != 145) {
								if (frameId == 67) {
									hitEvent = 16;
								} else if (frameId == 70) {
									hitEvent = 16;
								} else if (frameId == 14) {
									hitEvent = 16;
								} else if (frameId == 21) {
									hitEvent = 31;
								} else if (frameId == 52) {
									hitEvent = 2;
								}
							} else {
								hitEvent = 1;
							}
							if (hitEvent != -1) {
								loadCollisionBox();
								if (other.touchesCollisionBox(this)) {
									// Poses 63 and 72 count only from above: a fall that began
									// below the target's top does nothing. A straight drop under
									// 9210 bounces up 40 pixels with 88, while 9210 or faster
									// sends event 32.
									if (frameId != 63 && frameId != 72) {
										if (frameId == 52) {
											other.facingLeft = facingLeft;
											other.setPosition(x, other.y);
											GameMain.playSound(4);
										}
									} else {
										if (groundY > other.y + other.hitBox[1]) {
											return false;
										}
										if (velocityX == 0 && velocityY < 9210) {
											playAnimation(88);
											setPosition(x, y - 40);
											queuedAction = 0;
											dropToGround();
										} else if (velocityY >= 9210) {
											hitEvent = 32;
										}
									}
									other.onEvent(this, hitEvent, 100);
									return true;
								}
							}
						}
						break;
					case 51:
						// In pose 69 a touched type 51 entity is set to its pose 5, then 4, with a
						// sound.
						if (frameId == 69 && overlaps(other)) {
							other.playAnimation(5);
							other.queuedAction = 4;
							GameMain.playSound(7);
							return true;
						}
						break;
					default:
						break;
				}
			}
		}
		return false;
	}

	/**
	 * Acts on the first suitable active entity and returns true if something happened. While
	 * dragging a type 33 entity only a shot behind is possible; otherwise the entity's type
	 * decides.
	 */
	public boolean tryInteract() {
		for (int idx = 0; idx < activeEntities.size(); idx++) {
			GameEntity other = (GameEntity) activeEntities.elementAt(idx);
			if (other != this) {
				if (target != null && target.type == 33) {
					switch (other.type) {
						case 33:
							// In pose 38, another live type 33 on the same tile index is shot when
							// it is up to 10 pixels below or 40 above, between 12 pixels and the
							// weapon reach behind, and the trace 40 pixels up returns 0.
							if (frameId == 38 && other != target && other.isInteractable() && GameMain.getTileIndex(x, y) == GameMain.getTileIndex(other.x, other.y)
									&& y >= other.y - 10 && y - other.y <= 40 && (facingLeft
									? other.x - x > 12 && other.x - x < weaponSlots[weaponIndex][1]
									: other.x - x < -12 && other.x - x > -weaponSlots[weaponIndex][1])) {
								aimAngle = 90;
								if (traceTiles(other.x, y - 40, x, y - 40, -128) == 0) {
									if (weaponIndex == 6) {
										pendingAction = 38;
										playAnimation(142);
										queuedAction = -32;
									} else {
										performAction(38);
									}
									return true;
								}
							}
							break;
						default:
							break;
					}
				} else {
					switch (other.type) {
						case 25:
							// A touched type 25 is picked up: its flag 0x40 is set, it plays pose
							// 3, and the player plays 33.
							if (overlaps(other) && target != other && other.frameId != 3) {
								other.flags |= 0x40;
								other.playAnimation(3);
								target = other;
								playAnimation(33);
								queuedAction = 0;
								return true;
							}
							break;
						case 28:
						case 67:
						case 70:
							// Types 28, 67 and 70 are used from stance or grabbing poses when
							// overlapping; a type 28 in subState 3 is skipped. From 10 pixels or
							// more away, the player faces it and walks in 5 before holding 59;
							// otherwise it moves onto its x and holds at once.
							if (!isGrabbing() && frameId != 0 && frameId != 7 && frameId != -5 && frameId != 6 || !overlaps(other)
									|| other.type == 28 && other.subState == 3) {
								break;
							}
							if (Math.abs(other.x - x) >= 10) {
								facingLeft = true;
								if (other.x - x > 0) {
									facingLeft = false;
								}
								playAnimation(5);
								queuedAction = 59;
							} else {
								setPosition(other.x, y);
								playAnimation(59);
							}
							animTimer = 0;
							target = other;
							return true;
						case 30:
							if ((other.flags & 0x20) != 0) {
								x += mirrorOffset(140);
								y -= 40;
								if (overlaps(other)) {
									animTimer = 50;
									x -= mirrorOffset(140);
									y += 40;
									other.flags &= ~8;
									other.velocityX = 0;
									other.velocityY = 0;
									other.handleInput(41, x, y, index);
									target = other;
									return true;
								}
								x -= mirrorOffset(140);
								y += 40;
							}
							break;
						case 33:
							if (other.isInteractable() && layer == other.layer) {
								// Hanging in 58 or -9, a drop attack 52 starts on a live type 33
								// over 20 pixels below, tested with stance 0's hitbox 60 pixels
								// lower where both foot corners are clear.
								if (frameId != 58 && frameId != -9) {
									if (frameId == 129) {
										y += 60;
										if (overlaps(other)) {
											playAnimation(61);
											queuedAction = 0;
											target = null;
											y -= 60;
											return true;
										}
										y -= 60;
									} else if (frameId != 19 && frameId != -8) {
										// Hanging in -29 hits with pose 21 a type 33 overlapping
										// 10 pixels forward at the hitbox top; pose 145 sends
										// event 1 on touch.
										if (frameId == -29) {
											y += hitBox[1];
											x += mirrorOffset(10);
											if (overlaps(other)) {
												y -= hitBox[1];
												x -= mirrorOffset(10);
												playAnimation(21);
												queuedAction = -29;
												return true;
											}
											y -= hitBox[1];
											x -= mirrorOffset(10);
										} else if (frameId == 145) {
											loadCollisionBox();
											if (other.touchesCollisionBox(this)) {
												other.onEvent(this, 1, 100);
												return true;
											}
										} else if (frameId != 61 && frameId != 145) {
											// Other poses grab a type 33 within 13 pixels ahead
											// and 5 vertically with pose 36, turn round, and drag
											// it in 38 after event 9; in pose 61 touch sends event
											// 2 before frame 6, and event 1 after.
											int touching = 0;
											if (touching == 0) {
												x += mirrorOffset(13);
												if (overlaps(other)) {
													touching = 1;
												}
												x -= mirrorOffset(13);
											}
											if (touching != 0 && Math.abs(other.y - y) <= 5) {
												playAnimation(36);
												flipDirection();
												queuedAction = 38;
												other.facingLeft = facingLeft;
												other.setPosition(x, other.y);
												other.onEvent(this, 9, 100);
												target = other;
												return true;
											}
										} else {
											loadCollisionBox();
											if (other.touchesCollisionBox(this)) {
												if (animIndex < 6 && frameId == 61) {
													other.onEvent(this, 2, 100);
													GameMain.playSound(4);
													return true;
												}
												other.onEvent(this, 1, 100);
												return true;
											}
										}
									} else {
										// Climbing in 19 or -8, a type 33 more than 20 pixels
										// above, within reach 10 higher, is hit with pose 20 and
										// event 12.
										y -= 10;
										if (overlaps(other) && y - other.y > 20) {
											playAnimation(20);
											queuedAction = -8;
											other.onEvent(this, 12, 100);
											y += 10;
											return true;
										}
										y += 10;
									}
								} else {
									y += 60;
									loadHitBoxFor(0, 0);
									if (overlaps(other) && y + 20 < other.y && (tileAhead(hitBox[0], hitBox[3]) & ~0x7f) == 0
											&& (tileAhead(hitBox[2], hitBox[3]) & ~0x7f) == 0) {
										playAnimation(52);
										queuedAction = 58;
										y -= 60;
										loadHitBox();
										return true;
									}
									y -= 60;
									loadHitBox();
								}
							}
							// Pose 96 hits a type 33 40 pixels above with event 12; in pose -16 an
							// overlapping one is pulled in with event 8 for 35.
							if (other.isInteractable() && frameId == 96) {
								y -= 40;
								if (overlaps(other)) {
									playAnimation(20);
									queuedAction = 96;
									other.onEvent(this, 12, 100);
									y += 40;
									return true;
								}
								y += 40;
								break;
							}
							if (other.isInteractable() && frameId == -16 && overlaps(other)) {
								other.setPosition(x, other.y);
								playAnimation(26);
								queuedAction = -16;
								((Fighter) other).onEvent(this, 8, 35);
								return true;
							}
							break;
						case 40:
							// A type 40 is boarded from a stance or grabbing pose: the player
							// takes its facing and x, plays 68 then -28 when it is in pose 4, or
							// 57 then 128 otherwise, and deactivates it.
							if (frameId != 0 && frameId != 7 && frameId != -5 && frameId != 6 && !isGrabbing() || !overlaps(other)) {
								break;
							}
							facingLeft = other.facingLeft;
							setPosition(other.x, y);
							if (other.frameId == 4) {
								playAnimation(68);
								queuedAction = -28;
							} else {
								playAnimation(57);
								queuedAction = 128;
							}
							target = other;
							other.deactivate(true);
							other.flags |= 0x40;
							return true;
						default:
							break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Moves along a hang on horizontal keys. The probe edge is the back or front hitbox side per
	 * facing, and the move starts when that tile equals tile, or is non-solid when tile itself is
	 * non-solid; velocityX takes the key's sign.
	 */
	public void handleHangMove(int anim, int next, int tile) {
		if (GameMain.isHeldOrPressed(4104)) {
			int edgeX = hitBox[0] - 1;
			if (facingLeft) {
				edgeX = hitBox[2] + 1;
			}
			if ((tile & ~0x7f) == 0 && (tileAhead(edgeX, hitBox[1]) & ~0x7f) == 0 || tileAhead(edgeX, hitBox[1]) == tile) {
				playAnimation(anim);
				velocityX = -Math.abs(velocityX);
				queuedAction = next;
			}
		} else if (GameMain.isHeldOrPressed(8224)) {
			int edgeX = hitBox[2] + 1;
			if (facingLeft) {
				edgeX = hitBox[0] - 1;
			}
			if ((tile & ~0x7f) == 0 && (tileAhead(edgeX, hitBox[1]) & ~0x7f) == 0 || tileAhead(edgeX, hitBox[1]) == tile) {
				playAnimation(anim);
				velocityX = Math.abs(velocityX);
				queuedAction = next;
			}
		}
	}

	/**
	 * While tile is at the head, either horizontal key faces that way (12328 combines 4104 and
	 * 8224) and switches to anim when the tile just ahead is also tile.
	 */
	public void handleClimbSwitch(int anim, int next, int tile) {
		if (tileAhead(0, hitBox[1]) != tile) {
			return;
		}
		if (GameMain.isHeldOrPressed(12328)) {
			facingLeft = GameMain.isHeldOrPressed(4104);
			if (tileAhead(hitBox[2] + 1, hitBox[1]) == tile) {
				playAnimation(anim);
				queuedAction = next;
			}
		}
	}

	/**
	 * With either horizontal key, plays turnAnim if 4104 disagrees with facingLeft, or walkAnim
	 * otherwise, and queues next.
	 */
	public void turnOrWalk(int turnAnim, int walkAnim, int next) {
		if (GameMain.isHeldOrPressed(12328)) {
			if (facingLeft != GameMain.isHeldOrPressed(4104)) {
				playAnimation(turnAnim);
			} else {
				playAnimation(walkAnim);
			}
			queuedAction = next;
		}
	}

	public void move() {
		// updatesMotion is settled before super.move runs; poses 18 and 113 clear it.
		updatesMotion = true;
		if (frameId == 18 || frameId == 113) {
			updatesMotion = false;
		}
		// Tile 1 anywhere along the body's centre column kills and stops motion, outside poses 15,
		// -29 and 16.
		if (traceTiles(x + (hitBox[0] + hitBox[2]) / 2, y + hitBox[1], x + (hitBox[0] + hitBox[2]) / 2, y + hitBox[3], 1) == 1 && frameId != 15
				&& frameId != -29 && frameId != 16) {
			health = 0;
			updatesMotion = false;
		}
		// On a type 7 platform, only a jump in 11 to 13 facing against the platform keeps its own
		// motion.
		if (target != null && target.type == 7) {
			if (facingLeft != target.facingLeft && (frameId == 11 || frameId == 12 || frameId == 13)) {
				updatesMotion = true;
			} else {
				updatesMotion = false;
			}
		}
		if (type == 1 && (frameId >= 0 || frameId == 93)) {
			super.move();
		}
		// Off the type 7 platform this tick, the player backs out one tick of velocity from the
		// fixed position and moves again with motion on; pose 49 then drops to the ground.
		if (target != null && target.type == 7 && !findPlatform(0)) {
			updatesMotion = true;
			fixedX -= velocityX;
			fixedY -= velocityY;
			super.move();
			if (frameId == 49) {
				dropToGround();
			}
		}
		// Poses 74 and 18 stop moving when the head-front tile is no longer 4, -125 or -124: the
		// player is pushed back beside the tile and switches to -7 or 96.
		if ((frameId == 74 || frameId == 18) && velocityX != 0) {
			int tile = tileAhead(hitBox[2], hitBox[1]);
			if (tile != 4 && tile != -125 && tile != -124) {
				if (velocityX > 0) {
					pushLeftOfTile();
				} else {
					pushRightOfTile();
				}
				if (frameId == 74) {
					playAnimation(-7);
				} else if (frameId == 18) {
					playAnimation(96);
				}
			}
		}
		// Pose 51 stops at the end of tile 4. Moving right, x goes back so the edge sits on the
		// last pixel of its tile: an edge at 87 moves back 8 to 79. Moving left, x moves forward
		// to the next tile start.
		if (frameId == 51) {
			if (velocityX > 0) {
				byte edge = hitBox[2];
				if (facingLeft) {
					edge = hitBox[0];
				}
				if (tileAhead(edge, hitBox[1]) != 4) {
					x -= (mirrorOffset(edge) + x) % 20 + 1;
					fixedX = x << 8;
					playAnimation(58);
				}
			} else if (velocityX < 0) {
				byte edge = hitBox[0];
				if (facingLeft) {
					edge = hitBox[2];
				}
				if (tileAhead(edge, hitBox[1]) != 4) {
					if (edge + x > 0) {
						x += 20 - (mirrorOffset(edge) + x) % 20;
					} else {
						x += Math.abs(edge + x) % 20;
					}
					fixedX = x << 8;
					playAnimation(58);
				}
			}
		}
		// hudLevel follows the water state each tick, and the HUD line is redrawn only when it
		// changes.
		int bonus = !inWater && waterStatus() != 1 ? 0 : 1;
		if (levelOffset + bonus != hudLevel) {
			hudLevel = levelOffset + bonus;
			if (type == 1) {
				GameMain.drawHudText(1, 0 + hudLevel, 0);
			}
		}
	}

	public boolean isInteractable() {
		return health > 0;
	}

	public void vibrate(int duration) {
		try {
			DisplayController.display.vibrate(duration);
		} catch (Exception ignored) {
		}
	}

	/**
	 * A fatal hit while carrying plays 39. Otherwise pose 34 plays, and a carried target is set
	 * down reachX to the right with bounds of three reachX each way and 42 up and down, plus a
	 * bounce tick of 5. The player is then pushed at 512 away from source on each axis where the
	 * positions differ.
	 */
	public void knockBack(GameEntity source) {
		if (carrying && health <= 0) {
			playAnimation(39);
		} else {
			playAnimation(34);
			if (carrying && target != null) {
				int dropX = x + reachX;
				int dropY = y;
				target.setPosition(dropX, dropY);
				target.flags &= ~0x40;
				target.flags &= ~0x80;
				target.boundLeft = dropX - reachX * 3;
				target.boundTop = dropY - 42;
				target.boundRight = dropX + reachX * 3;
				target.boundBottom = dropY + 42;
				target.playScript();
				target.bounceTick = 5;
				target = null;
			}
			carrying = false;
		}
		if (x > source.x) {
			velocityX = 512;
		} else if (x < source.x) {
			velocityX = -512;
		}
		if (y > source.y) {
			velocityY = 512;
		} else if (y < source.y) {
			velocityY = -512;
		}
		tick = 0;
	}

	public void updateSpecialMode() {
		// Handover happens at animation end, and every tick in poses 1, 11, 12, 13, 32 and 34.
		if (animFinished || frameId == 1 || frameId == 11 || frameId == 12 || frameId == 34 || frameId == 13 || frameId == 32 || frameId == 32) {
			int savedVelocityX = velocityX;
			int savedVelocityY = velocityY;
			if (queuedAction != -1) {
				// Pose 0 flips the facing on its way to the follow-up; poses 3 and 36 reset the
				// special fields and switch to screen 6.
				switch (frameId) {
					case 0:
						facingLeft = !facingLeft;
						break;
					case 3:
					case 36:
						resetState();
						GameMain.setScreen(6);
						break;
					default:
						break;
				}
				playAnimation(queuedAction);
				if (frameId == 32) {
					velocityX = savedVelocityX;
				}
				// A chase heads for the target at 768 and sets the vertical speed so both axes
				// arrive together. 60 pixels away and 30 higher gives 20 steps and a vertical
				// speed of -256, since 30 / 20 truncates to 1.
				if (chasing) {
					if (target.x < x) {
						velocityX = -768;
					} else if (target.x > x) {
						velocityX = 768;
					} else {
						velocityX = 0;
					}
					if (velocityX != 0) {
						int steps = (target.x - x) / (velocityX >> 8);
						if (y > target.y && steps != 0) {
							velocityY = -((y - target.y) / steps << 8);
						} else if (y < target.y && steps != 0) {
							velocityY = (target.y - y) / steps << 8;
						} else {
							velocityY = 0;
						}
					}
					accelX = 0;
					accelY = 0;
				} else if (queuedAction == 1) {
					velocityX = mirrorOffset(767);
				} else if (queuedAction == 11) {
					velocityY = -769;
				} else if (queuedAction == 12) {
					velocityY = 769;
				} else if (queuedAction == 32) {
					velocityX = savedVelocityX;
				}
			}
			switch (frameId) {
				case -10:
					playAnimation(18);
					break;
				case 1:
				case 11:
				case 12:
					queuedAction = -1;
					if (chasing) {
						chaseTarget();
						return;
					}
					if (carrying) {
						playAnimation(32);
						velocityY = 0;
						velocityX = baseSpeed << 8;
						return;
					}
					// A horizontal key sets movingLeft and a vertical key sets movingRight;
					// applySpecialMovement reads these flags next tick for the axis in use. Moving
					// with the facing starts at 769 or more and accelerates; against the facing it
					// turns through pose 0.
					if (GameMain.isHeldOrPressed(4104)) {
						movingLeft = true;
						movingRight = false;
						if (frameId != 1) {
							playAnimation(1);
						}
						if (velocityX <= 0 && velocityX > -769) {
							velocityX = -769;
						}
						// While chargeTime is set, the key steers instead.
						if (chargeTime > 0) {
							steerAngle(true);
							break;
						}
						if (facingLeft) {
							velocityY = savedVelocityY;
							accelX = -accelerationFor(velocityX);
							accelY = 0;
							// With axis input from handleInput, the speed is kept at 64 or more
							// and, with matching dirInput, pushed on up to 685.
							if (holdingLeft && velocityX > -64) {
								velocityX = -64;
							} else if (holdingLeft && dirInput > 0) {
								velocityX += accelX;
								if (velocityX < -685) {
									velocityX = -685;
								}
							}
						} else {
							playAnimation(0);
							queuedAction = 1;
						}
						decelerate(false);
						break;
					}
					if (GameMain.isHeldOrPressed(8224)) {
						movingLeft = true;
						movingRight = false;
						if (frameId != 1) {
							playAnimation(1);
						}
						if (velocityX >= 0 && velocityX < 769) {
							velocityX = 769;
						}
						if (chargeTime > 0) {
							steerAngle(false);
							break;
						}
						if (!facingLeft) {
							velocityY = savedVelocityY;
							accelY = 0;
							accelX = accelerationFor(velocityX);
							if (holdingLeft && velocityX < 64) {
								velocityX = 64;
							} else if (holdingLeft && dirInput < 0) {
								velocityX += accelX;
								if (velocityX < 685) {
									velocityX = 685;
								}
							}
						} else {
							playAnimation(0);
							queuedAction = 1;
						}
						decelerate(false);
						break;
					}
					if (GameMain.isHeldOrPressed(16386)) {
						movingRight = true;
						movingLeft = false;
						if (frameId != 11) {
							playAnimation(11);
						}
						if (velocityY > -769) {
							velocityY = -769;
						}
						accelY = -accelerationFor(velocityY);
						velocityX = savedVelocityX;
						if (holdingRight && velocityY > -64) {
							velocityY = -64;
						} else if (holdingRight && dirInput > 0) {
							velocityY += accelY;
							if (velocityY < -685) {
								velocityY = -685;
							}
						}
						decelerate(true);
						break;
					}
					if (GameMain.isHeldOrPressed(32896)) {
						movingRight = true;
						movingLeft = false;
						if (frameId != 12) {
							playAnimation(12);
						}
						if (velocityY < 769) {
							velocityY = 769;
						}
						velocityX = savedVelocityX;
						accelY = accelerationFor(velocityY);
						if (holdingRight && velocityY < 64) {
							velocityY = 64;
						} else if (holdingRight && dirInput < 0) {
							velocityY += accelY;
							if (velocityY > 685) {
								velocityY = 685;
							}
						}
						decelerate(true);
						break;
					}
					// Fire first looks for a type 33 within 80 pixels ahead, from 50 above to 40
					// below, and chases it when it faces the same way or lies in front. Otherwise
					// it shoots when canFire holds and fireLocked is off, and queues 13 when the
					// way ahead is blocked.
					if (GameMain.isHeldOrPressed(65552)) {
						int blockedAhead = 1;
						if ((tileAhead(reachX, -21) & ~0x7f) == 0) {
							blockedAhead = 0;
						}
						if (target == null) {
							GameEntity found = findEnemyNear(80, 0, 40, 50);
							if (found != null && found.type == 33) {
								target = found;
							}
						}
						if (target != null && target.type == 33
								&& (facingLeft == target.facingLeft || facingLeft && target.x < x || !facingLeft && target.x > x)) {
							chasing = true;
							tick = 0;
							queuedAction = 1;
							return;
						}
						if (canFire && !GameMain.fireLocked) {
							canFire = false;
							playAnimation(2);
							fireProjectile(this, findAimTarget());
							GameMain.playSound(5);
						}
						if (blockedAhead != 0) {
							queuedAction = 13;
							break;
						}
						queuedAction = 1;
						break;
					}
					// With no input, each unheld axis brakes; once fully still, with open space 19
					// pixels below, pose 20 starts, which leads back to 13.
					if (!holdingLeft) {
						decelerate(true);
					}
					if (!holdingRight) {
						decelerate(false);
					}
					if (velocityY == 0 && velocityX == 0 && accelX == 0 && accelY == 0 && !GameMain.fireLocked && !holdingLeft && !holdingRight
							&& (tileAhead(0, 19) & ~0x7f) == 0) {
						playAnimation(20);
					}
					break;
				case 2:
					playAnimation(1);
					break;
				case 7:
					playAnimation(3);
					queuedAction = -2;
					break;
				case 13:
					if (chasing) {
						chaseTarget();
						return;
					}
					if (carrying) {
						playAnimation(32);
						velocityY = 0;
						velocityX = baseSpeed << 8;
						return;
					}
					// In pose 13, horizontal keys turn or dart forward, vertical keys dart up or
					// down, and fire chases or shoots. Moving with a clear way ahead, or
					// fireLocked, returns to 1.
					if (GameMain.isHeldOrPressed(4104)) {
						turnHorizontal(true);
						break;
					}
					if (GameMain.isHeldOrPressed(8224)) {
						turnHorizontal(false);
						break;
					}
					if (GameMain.isHeldOrPressed(16386)) {
						startVertical(true);
						break;
					}
					if (GameMain.isHeldOrPressed(32896)) {
						startVertical(false);
						break;
					}
					if (GameMain.isHeldOrPressed(65552)) {
						if (target == null) {
							GameEntity found = findEnemyNear(80, 0, 40, 50);
							if (found != null && found.type == 33) {
								target = found;
							}
						}
						if (target != null && target.type == 33
								&& (facingLeft == target.facingLeft || facingLeft && target.x < x || !facingLeft && target.x > x)) {
							chasing = true;
							tick = 0;
							if (Math.abs(target.x - x) > 8) {
								playAnimation(21);
								queuedAction = 1;
								break;
							}
							queuedAction = 13;
							break;
						}
						if (canFire && !GameMain.fireLocked) {
							canFire = false;
							playAnimation(14);
							GameMain.playSound(5);
							fireProjectile(this, findAimTarget());
						}
						queuedAction = 13;
						break;
					}
					if ((velocityX == 0 && velocityY == 0 || (tileAhead(reachX, -21) & ~0x7f) != 0) && !GameMain.fireLocked) {
						break;
					}
					playAnimation(1);
					break;
				case 18:
				case 24:
					// Poses 18 and 24 end the chase and send event 24 to the target.
					playAnimation(13);
					target.onEvent(target, 24, 100);
					target = null;
					chasing = false;
					break;
				case 20:
					playAnimation(13);
					break;
				case 32:
					// Pose 32 first turns to face right. Vertical keys climb or sink up to 1370,
					// horizontal keys steer around baseSpeed, and fire shoots with 33. With axis
					// input the speed then follows runSpeed, sprintSpeed or baseSpeed.
					if (facingLeft) {
						facingLeft = false;
						return;
					}
					movingRight = false;
					movingLeft = false;
					if (GameMain.isHeldOrPressed(16386)) {
						movingRight = true;
						if (velocityY > 0 && !holdingRight) {
							velocityY = 0;
						}
						accelY = -256;
						if (holdingRight) {
							if (velocityY > -64) {
								velocityY = -64;
							}
							if (dirInput > 0) {
								velocityY += accelY;
								if (velocityY < -1370) {
									velocityY = -1370;
								}
							}
						}
					} else if (GameMain.isHeldOrPressed(32896)) {
						movingRight = true;
						if (velocityY < 0 && !holdingRight) {
							velocityY = 0;
						}
						accelY = 256;
						if (holdingRight) {
							if (velocityY < 64) {
								velocityY = 64;
							}
							if (dirInput < 0) {
								velocityY += accelY;
								if (velocityY > 1370) {
									velocityY = 1370;
								}
							}
						}
					} else if (GameMain.isHeldOrPressed(4104)) {
						if (velocityX > baseSpeed << 8) {
							accelX = -256;
						} else {
							velocityX = baseSpeed << 8;
							accelX = 0;
						}
						accelY = 0;
						decelerate(false);
						movingLeft = true;
					} else if (GameMain.isHeldOrPressed(8224)) {
						accelX = 256;
						accelY = 0;
						decelerate(false);
						movingLeft = true;
					} else if (GameMain.isHeldOrPressed(65552)) {
						if (canFire) {
							canFire = false;
							playAnimation(33);
							queuedAction = 32;
							velocityX = savedVelocityX;
							GameMain.playSound(5);
							fireProjectile(this, findAimTarget());
						}
					} else {
						decelerate(false);
					}
					if (holdingLeft && chargeTime == 0) {
						accelX = 0;
						if (dirInput > 0) {
							if (GameMain.isHeldOrPressed(4104)) {
								velocityX = runSpeed << 8;
							} else {
								velocityX = sprintSpeed << 8;
							}
						} else if (dirInput <= 0) {
							velocityX = baseSpeed << 8;
						}
					} else if (!movingLeft) {
						if (velocityX > runSpeed << 8) {
							accelX = -256;
						} else {
							accelX = 256;
						}
					}
					movingLeft = true;
					break;
				case 34:
				case 39:
					// Hit poses 34 and 39 brake for 5 ticks, then die with 36 or 3 and -2, or
					// hover again with 13.
					if (++tick < 6) {
						decelerate(true);
						decelerate(false);
						break;
					}
					tick = 0;
					if (health <= 0) {
						if (carrying) {
							playAnimation(36);
						} else {
							playAnimation(3);
						}
						queuedAction = -2;
						break;
					}
					playAnimation(13);
					break;
				default:
					break;
			}
		}
		// Fire recovery lasts 30 ticks. The bar shows 0 for the first 9, then (tick - 8) / 2, so 7
		// at tick 22, and 10 when canFire returns.
		if (!canFire) {
			tick++;
			if (tick < 10) {
				GameMain.drawHudText(11, 0, 10);
				GameMain.drawHudText(3, 0, 4);
			} else if (tick < 30) {
				GameMain.drawHudText(11, tick - 10 + 2 >> 1, 10);
				GameMain.drawHudText(3, 0, 4);
			} else {
				tick = 0;
				canFire = true;
				GameMain.drawHudText(11, 10, 10);
			}
		}
	}

	/**
	 * Turns first if needed; a key matching the facing darts forward at 768 with pose 21, then
	 * continues with 1.
	 */
	public void turnHorizontal(boolean left) {
		if (facingLeft != left) {
			facingLeft = !facingLeft;
		} else {
			playAnimation(21);
			queuedAction = 1;
			velocityX = mirrorOffset(768) + 1;
		}
	}

	/**
	 * Darts up at -767 or down at 769 with pose 21, then 11 or 12.
	 */
	public void startVertical(boolean up) {
		playAnimation(21);
		if (up) {
			queuedAction = 11;
			velocityY = -767;
		} else {
			queuedAction = 12;
			velocityY = 769;
		}
	}

	/**
	 * Against the facing it turns through pose 0. Otherwise the acceleration is split by the two
	 * sinDegrees results of chargeTime, and a leftward call first adds 180 to chargeTime.
	 */
	public void steerAngle(boolean left) {
		if (facingLeft != left) {
			playAnimation(0);
			queuedAction = 1;
		} else {
			if (left) {
				chargeTime += 180;
			}
			int sin = GameMain.sinDegrees(chargeTime, true);
			int cos = GameMain.sinDegrees(chargeTime, false);
			accelX = accelerationFor(velocityX) * cos >> 8;
			accelY = -(accelerationFor(velocityY) * sin >> 8);
		}
	}

	/**
	 * Brakes one axis by 64 per call, a quarter pixel per tick, clearing its acceleration while it
	 * moves; the axis is zeroed under 64 unless its holding flag is set.
	 */
	public void decelerate(boolean horizontal) {
		if (horizontal) {
			if (velocityX > 0) {
				accelX = 0;
				velocityX -= 64;
			} else if (velocityX < 0) {
				accelX = 0;
				velocityX += 64;
			}
			if (Math.abs(velocityX) < 64 && !holdingLeft) {
				velocityX = 0;
			}
		} else {
			if (velocityY > 0) {
				accelY = 0;
				velocityY -= 64;
			} else if (velocityY < 0) {
				accelY = 0;
				velocityY += 64;
			}
			if (Math.abs(velocityY) < 64 && !holdingRight) {
				velocityY = 0;
			}
		}
	}

	public void resetState() {
		canFire = true;
		chargeTime = 0;
		holdingLeft = false;
		holdingRight = false;
		dirInput = 0;
		shotCount = 0;
		chasing = false;
		gripRange = 0;
		pushTimer = 0;
		kickTimer = 0;
		leftEdgeX = 0;
		rightEdgeX = 0;
		stepCount = 0;
	}

	/**
	 * Returns the first type 33 without flag 0x40 that is within rangeX horizontally, between y -
	 * below and y + above vertically, level with or in front of the player, and not in poses 22 or
	 * 23.
	 */
	public GameEntity findEnemyNear(int rangeX, int rangeY, int above, int below) {
		for (int idx = 0; idx < activeEntities.size(); idx++) {
			GameEntity other = (GameEntity) activeEntities.elementAt(idx);
			if (other.type == 33 && (other.flags & 0x40) == 0) {
				int otherX = other.x;
				int otherY = other.y;
				if (y <= otherY + below && Math.abs(otherX - x) <= rangeX && y >= otherY - above
						&& (!facingLeft && x <= other.x || facingLeft && x >= other.x) && other.frameId != 23 && other.frameId != 22) {
					return other;
				}
			}
		}
		return null;
	}

	/**
	 * On overlap, a target facing the other way gets event 23 and is held 10 pixels ahead in pose
	 * 18, and one facing the same way is held 20 pixels ahead in 24. After more than 20 ticks
	 * without overlap, the chase is given up.
	 */
	public void chaseTarget() {
		if (overlaps(target)) {
			if (facingLeft != target.facingLeft) {
				target.onEvent(target, 23, 100);
				playAnimation(18);
				target.setPosition(x + mirrorOffset(10), y);
			} else {
				playAnimation(24);
				target.setPosition(x + mirrorOffset(20), y);
			}
			tick = 0;
		} else {
			tick++;
			if (tick > 20) {
				chasing = false;
				target = null;
			}
		}
	}

	/**
	 * Considers types 33, 8 and 5, and type 10 in pose 4, lying in front within 15 degrees of 0 or
	 * 360 by atan2Degrees, or of 180 when facing left. In pose 1 it aims at their centre,
	 * otherwise 8 above their y. A type 5 always replaces the pick, 8 replaces all but 5, 33 all
	 * but 8, and type 10 anything.
	 */
	public GameEntity findAimTarget() {
		int originX = x;
		int originY = y;
		int bestIndex = -1;
		for (int idx = 0; idx < activeEntities.size(); idx++) {
			GameEntity other = (GameEntity) activeEntities.elementAt(idx);
			if (other.type == 33 || other.type == 8 || other.type == 10 && other.frameId == 4 || other.type == 5) {
				int centerX = other.x + (other.hitBox[0] + other.hitBox[2]) / 2;
				int centerY;
				if (frameId == 1) {
					centerY = other.y + (other.hitBox[1] + other.hitBox[3]) / 2;
				} else {
					centerY = other.y - 8;
				}
				int angle = GameMain.atan2Degrees(centerX - originX, centerY - originY);
				if ((angle <= 15 || Math.abs(angle - 360) <= 15 || facingLeft && Math.abs(angle - 180) <= 15)
						&& (facingLeft && other.x < x || !facingLeft && other.x > x)) {
					if (other.type == 5) {
						bestIndex = other.index;
					} else if (other.type == 8) {
						if (bestIndex == -1) {
							bestIndex = other.index;
						} else if (entities[bestIndex].type != 5) {
							bestIndex = other.index;
						}
					} else if (other.type == 33) {
						if (bestIndex == -1) {
							bestIndex = other.index;
						} else if (entities[bestIndex].type != 8) {
							bestIndex = other.index;
						}
					} else {
						bestIndex = other.index;
					}
				}
			}
		}
		if (bestIndex != -1) {
			return entities[bestIndex];
		}
		return null;
	}

	public void applySpecialMovement() {
		if (!bouncing) {
			int counter = 0;
			// Top speed is 1370 unless carrying. While carrying it is runSpeed, or sprintSpeed
			// when 8224, axis input or crouching applies: 1536 or 2048.
			int maxSpeed;
			if (carrying) {
				if (!GameMain.isHeldOrPressed(8224) && !holdingLeft && !crouching) {
					maxSpeed = runSpeed << 8;
				} else {
					maxSpeed = sprintSpeed << 8;
				}
			} else {
				maxSpeed = 1370;
			}
			// With chargeTime set, the speed is re-aimed. Its magnitude, capped at three quarters
			// of top speed (1027 when not carrying), is split by the absolute sinDegrees values of
			// chargeTime, with signs taken from the acceleration. Within gripRange of leftEdgeX or
			// rightEdgeX, vertical motion stops instead.
			if (chargeTime > 0) {
				velocityX += accelX;
				velocityY += accelY;
				int steer = 1;
				if (!carrying) {
					if (accelY != 0 && !facingLeft && movingLeft) {
						int edgeX = leftEdgeX;
						if (player.gripRange != 0 && Math.abs(x - edgeX) < player.gripRange) {
							velocityY = 0;
							steer = 0;
						}
					} else if (accelY != 0 && facingLeft && movingLeft) {
						int edgeY = rightEdgeX;
						if (player.gripRange != 0 && Math.abs(x - edgeY) < player.gripRange) {
							velocityY = 0;
							steer = 0;
						}
					}
				}
				if (steer != 0) {
					int squareX = velocityX * velocityX;
					int squareY = velocityY * velocityY;
					if (squareX + squareY > 0) {
						speedMagnitude = GameMain.sqrtApprox(squareX + squareY);
					} else {
						speedMagnitude = 0;
					}
					if (speedMagnitude >= maxSpeed * 3 / 4) {
						speedMagnitude = maxSpeed * 3 / 4;
					}
					int sin = GameMain.sinDegrees(chargeTime, true);
					int cos = GameMain.sinDegrees(chargeTime, false);
					if (accelX > 0) {
						velocityX = Math.abs(cos) * speedMagnitude >> 8;
					} else if (accelX < 0) {
						velocityX = -(Math.abs(cos) * speedMagnitude >> 8);
					}
					if (accelY > 0) {
						velocityY = Math.abs(sin) * speedMagnitude >> 8;
					} else if (accelY < 0) {
						velocityY = -(Math.abs(sin) * speedMagnitude >> 8);
					}
				}
			} else {
				// Otherwise acceleration is added each tick, or every hoverFrames ticks while
				// carrying, and both axes are clamped to top speed.
				speedMagnitude = 0;
				if (carrying) {
					hoverTick++;
					if (hoverFrames > 0 && hoverTick % hoverFrames == 0) {
						velocityX += accelX;
						hoverTick = 0;
					}
				} else {
					velocityX += accelX;
				}
				if (velocityX > maxSpeed) {
					velocityX = maxSpeed;
				} else if (velocityX < -maxSpeed) {
					velocityX = -maxSpeed;
				}
				velocityY += accelY;
				if (velocityY > maxSpeed) {
					velocityY = maxSpeed;
				} else if (velocityY < -maxSpeed) {
					velocityY = -maxSpeed;
				}
			}
		} else {
			// A bounce lasts 2 ticks of braking.
			bounceTick++;
			decelerate(true);
			if (bounceTick >= 2) {
				bouncing = false;
				bounceTick = 0;
			}
		}
		int reach = carrying ? 32 : reachX;
		int blocked = 0;
		int snapped = 0;
		int climbStep = carrying ? 2 : 3;
		// Moving horizontally into a solid tile at reach that is not -126, the column at reach + 8
		// is probed in 4-pixel steps up to 40, positive offsets first and then negative. The first
		// free offset within 20 sets the vertical speed toward it at climbStep pixels per tick and
		// stops horizontal motion.
		if (movingLeft && ((tileAhead(reach, -21) & ~0x7f) != 0 && tileAhead(reach, -21) != -126
				|| (tileAhead(reach, 0) & ~0x7f) != 0 && tileAhead(reach, 0) != -126)) {
			int rise = 0;
			if ((tileAhead(reach + 6, 0) & ~0x7f) != 0 || (tileAhead(reach + 6, -21) & ~0x7f) != 0) {
				while (rise < 40) {
					rise += 4;
					if ((tileAhead(reach + 8, rise) & ~0x7f) == 0) {
						break;
					}
				}
				if (rise > 0 && rise <= 20 && ((tileAhead(reach + 8, -10 + rise) & ~0x7f) == 0 || (tileAhead(reach, 0) & ~0x7f) == 0)) {
					velocityY = climbStep << 8;
					velocityX = 0;
					snapped = 1;
				}
			}
			int drop = 0;
			if (snapped == 0 && ((tileAhead(reach + 6, -21) & ~0x7f) != 0 || (tileAhead(reach + 6, 0) & ~0x7f) != 0)) {
				while (drop > -40) {
					drop -= 4;
					if ((tileAhead(reach + 8, -21 + drop) & ~0x7f) == 0) {
						break;
					}
				}
				if (drop < 0 && drop >= -20) {
					velocityY = -(climbStep << 8);
					velocityX = 0;
					snapped = 1;
				}
			}
		} else if (movingRight) {
			// Vertical movement with a charge nudges the player 5 pixels sideways off walls, once
			// per row. Without a charge, a solid tile beside the feet or head pushes it forward at
			// climbStep when the column 4 × reach ahead is free.
			if (chargeTime > 0) {
				if ((tileAhead(reach - 4, 0) & ~0x7f) != 0 || (tileAhead(-reach + 4, 0) & ~0x7f) != 0 || (tileAhead(reach - 4, -21) & ~0x7f) != 0
						|| (tileAhead(-reach + 4, -21) & ~0x7f) != 0) {
					int cos = GameMain.sinDegrees(chargeTime, false);
					if (GameMain.isHeldOrPressed(32896)) {
						if (chargeTime < 90) {
							velocityX = -climbStep * cos;
						} else {
							velocityX = climbStep * cos;
						}
					} else if (GameMain.isHeldOrPressed(16386)) {
						if (chargeTime < 90) {
							velocityX = climbStep * cos;
						} else {
							velocityX = -climbStep * cos;
						}
					}
					if (lastWallX != y) {
						if (velocityX > 0) {
							setPosition(x + 5, y);
						} else if (velocityX < 0) {
							setPosition(x - 5, y);
						}
						lastWallX = y;
					}
				}
			} else if ((tileAhead(reach, 4) & ~0x7f) != 0 && tileAhead(reach, 4) != -126
					|| (tileAhead(-reach, 4) & ~0x7f) != 0 && tileAhead(-reach, 4) != -126) {
				if ((tileAhead(reach << 2, -21) & ~0x7f) == 0) {
					velocityX = mirrorOffset(climbStep << 8);
				}
			} else if (blocked == 0 && ((tileAhead(reach, -23) & ~0x7f) != 0 && tileAhead(reach, -23) != -126
					|| (tileAhead(-reach, -23) & ~0x7f) != 0 && !blockedLeft && tileAhead(-reach, -23) != -126) && (tileAhead(reach << 2, 0) & ~0x7f) == 0) {
				velocityX = mirrorOffset(climbStep << 8);
			}
			// While carrying and alive without a charge, forward speed never drops below
			// baseSpeed, or below runSpeed once moving forward.
			if (carrying && health > 0 && chargeTime == 0) {
				if (velocityX == 0) {
					velocityX = baseSpeed << 8;
				} else if (velocityX > 0 && velocityX < runSpeed << 8) {
					velocityX = runSpeed << 8;
				}
			}
		}
		// Horizontal motion applies only when the probe ahead for its direction is clear; with a
		// wall behind, motion toward it is reversed and vertical speed cleared.
		if ((tileAhead(reach, -17) & ~0x7f) == 0 && velocityX >= 0 || (tileAhead(reach, -4) & ~0x7f) == 0 && velocityX <= 0) {
			if ((tileAhead(-reach, -17) & ~0x7f) != 0) {
				if (facingLeft) {
					if (velocityX > 0) {
						velocityX = -velocityX;
						velocityY = 0;
					}
				} else if (velocityX < 0) {
					velocityX = -velocityX;
					velocityY = 0;
				}
			}
			fixedX += velocityX;
			x = fixedX >> 8;
		} else if ((tileAhead(reach, -17) & ~0x7f) != 0 && velocityX > 0 && (frameId == 1 || frameId == 33 || frameId == 32) && !bouncing) {
			bouncing = true;
			if (!blockedRight && !blockedLeft && chargeTime == 0 && !facingLeft) {
				if ((tileAhead(-reach, -17) & ~0x7f) == 0) {
					if (velocityY == 0) {
						setPosition(x - 10, y);
					} else {
						setPosition(x - 2, y);
					}
					if (!facingLeft) {
						velocityX = -(velocityX >> 1);
					}
				}
			} else if (chargeTime > 0) {
				setPosition(x - 10, y);
				if (carrying) {
					bouncing = false;
				}
			}
			if ((tileAhead(0, -17) & ~0x7f) != 0) {
				setPosition(x, y + 2);
			}
			chasing = false;
		} else if ((tileAhead(reach, -4) & ~0x7f) != 0 && velocityX < 0 && (frameId == 1 || frameId == 33 || frameId == 32) && !bouncing) {
			bouncing = true;
			if (!blockedRight && !blockedLeft && chargeTime == 0 && facingLeft) {
				if ((tileAhead(-reach, -4) & ~0x7f) == 0) {
					if (velocityY == 0) {
						setPosition(x + 10, y);
					} else {
						setPosition(x + 2, y);
					}
					velocityX = -(velocityX >> 1);
				}
			} else if (chargeTime > 0) {
				setPosition(x + 10, y);
				if (carrying) {
					bouncing = false;
				}
			}
			if ((tileAhead(0, -4) & ~0x7f) != 0) {
				setPosition(x, y - 2);
			}
			chasing = false;
		}
		int pushedDown = 0;
		// Vertical motion applies when the head probes are clear going up, or the foot probes
		// going down; a blocked side pushes the player 4 pixels away and stops it unless a step is
		// under way.
		if ((tileAhead(reach - 4, -21) & ~0x7f) == 0 && (tileAhead(-reach + 2, -21) & ~0x7f) == 0 && velocityY <= 0
				|| (tileAhead(reach - 4, 0) & ~0x7f) == 0 && (tileAhead(-reach + 2, 0) & ~0x7f) == 0 && velocityY >= 0) {
			fixedY += velocityY;
			y = fixedY >> 8;
		}
		if (((tileAhead(reach - 4, -21) & ~0x7f) != 0 || (tileAhead(-reach + 2, -21) & ~0x7f) != 0) && velocityY < 0 && snapped == 0) {
			if ((tileAhead(0, 0) & ~0x7f) == 0) {
				setPosition(x, y + 4);
				if (snapped == 0) {
					velocityY = 0;
				}
				pushedDown = 1;
			}
			chasing = false;
		}
		if (((tileAhead(reach - 4, 0) & ~0x7f) != 0 || (tileAhead(-reach + 2, 0) & ~0x7f) != 0)
				&& (velocityY > 0 && snapped == 0 || velocityY < 0 && pushedDown == 0)) {
			if ((tileAhead(0, -21) & ~0x7f) == 0) {
				setPosition(x, y - 4);
				if (snapped == 0) {
					velocityY = 0;
				}
			}
			chasing = false;
		}
		// Both axis flags are cleared, so updateSpecialMode must set them again before the next
		// tick.
		movingLeft = false;
		movingRight = false;
	}

	public int accelerationFor(int speed) {
		// 602 >> 8 is 2, so this returns 16 × (5 − whole pixels per tick): speed 769 gives 32, and
		// 1280 or more gives 0 or less.
		return 32 / (602 >> 8) * (5 - (Math.abs(speed) >> 8));
	}

	/**
	 * Lays the eight nodes in a vertical line from the bottom of the collision box, 20 pixels
	 * apart, at rest.
	 */
	void initTrail() {
		loadCollisionBox();
		for (int seg = 0; seg < 8; seg++) {
			ropeSegments[seg][0] = x + mirrorOffset(collisionBox[0]) << 8;
			ropeSegments[seg][1] = (y + collisionBox[3] << 8) + seg * 5120;
			ropeSegments[seg][2] = 0;
			ropeSegments[seg][3] = 0;
			ropeSegments[seg][4] = 0;
			ropeSegments[seg][5] = 0;
		}
	}

	/**
	 * Pins node 0 to the head point and relaxes the rest in seven growing passes. Each node's
	 * horizontal velocity gains 51 toward the previous node, the node is kept within 24 pixels of
	 * it and moved by that velocity, and the velocity then decays to 230/256. The last assignment
	 * sets each node exactly 20 pixels under the previous one, so only sideways swing remains.
	 */
	static void updateTrail(int headX, int headY) {
		ropeSegments[0][0] = headX << 8;
		ropeSegments[0][1] = headY << 8;
		for (int count = 2; count < 9; count++) {
			for (int seg = 1; seg < count; seg++) {
				int[] node = ropeSegments[seg];
				int offsetX = 0;
				int offsetY = 0;
				int prevX = ropeSegments[seg - 1][0];
				int prevY = ropeSegments[seg - 1][1];
				if (node[0] != prevX + 0) {
					int dir = node[0] - prevX + 0;
					if (dir > 0) {
						dir = 1;
					} else if (dir < 0) {
						dir = -1;
					}
					node[2] += dir * 51;
				}
				node[0] = Math.min(node[0], prevX + 6144);
				node[0] = Math.max(node[0], prevX - 6144);
				node[0] -= node[2];
				node[2] = node[2] * 230 >> 8;
				if (node[1] != prevY - 5120) {
					int dir = node[1] - prevY - 0;
					if (dir > 0) {
						dir = 1;
					} else if (dir < 0) {
						dir = -1;
					}
					node[3] += dir * 51;
				}
				node[1] = Math.min(node[1], prevY + 6144);
				node[1] = Math.max(node[1], prevY - 6144);
				node[1] -= node[3];
				node[3] = node[3] * 230 >> 8;
				node[1] = prevY + 5120;
			}
		}
	}

	/**
	 * Draws the seven links as grey lines whose brightness equals their horizontal spread, capped
	 * at 128, so a straight hanging line is black.
	 */
	static void drawTrail(Graphics graphics, int offsetX, int offsetY) {
		for (int seg = 1; seg < 8; seg++) {
			int[] node = ropeSegments[seg];
			int[] prev = ropeSegments[seg - 1];
			int x1 = node[0] >> 8;
			int y1 = node[1] >> 8;
			int x2 = prev[0] >> 8;
			int y2 = prev[1] >> 8;
			int shade = Math.min(Math.abs(x1 - x2), 128);
			graphics.setColor(shade, shade, shade);
			graphics.drawLine(x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY);
		}
	}

	public void draw(Graphics graphics, int offsetX, int offsetY) {
		// A type 40 target is joined to the player by lines: a vertical one 320 pixels up in pose
		// 70, one from the collision box centre in 68, and otherwise a bend at the tile row under
		// the target's y. The trail is drawn in 69, -28 and 94.
		if (target != null && target.type == 40 && isInteractable()) {
			graphics.setColor(-15131892);
			loadCollisionBox();
			if (frameId == 70) {
				graphics.drawLine(x + mirrorOffset(collisionBox[0]) - offsetX, y + collisionBox[1] - 320 - offsetY, x + mirrorOffset(collisionBox[0]) - offsetX,
						y + collisionBox[1] - offsetY);
			} else if (frameId != 68) {
				if (frameId != 57 && frameId != 128) {
					graphics.drawLine(x + mirrorOffset(collisionBox[2]) - offsetX, y + collisionBox[1] - offsetY, x - offsetX, target.y / 20 * 20 + 20 - offsetY);
					if (frameId != 64) {
						graphics.drawLine(x - offsetX, target.y / 20 * 20 + 20 - offsetY, target.x - offsetX, target.y / 20 * 20 + 20 - offsetY);
					}
				}
				if (frameId == 69 || frameId == -28 || frameId == 94) {
					// In screenMode 7 the trail is drawn without being advanced.
					if (GameMain.screenMode != 7) {
						updateTrail(x + mirrorOffset(collisionBox[0]), y + collisionBox[3]);
					}
					drawTrail(graphics, offsetX, offsetY);
				}
			} else {
				graphics.drawLine(x + mirrorOffset((collisionBox[2] + collisionBox[0]) / 2) - offsetX, y + (collisionBox[1] + collisionBox[3]) / 2 - offsetY,
						x - offsetX, target.y / 20 * 20 + 20 - offsetY);
			}
		}
		sprite.cached = false;
		// Levels 2, 4 and 6 draw the sprite through its image cache (slot 3), except in poses 65 and 77.
		if ((GameMain.levelNumber == 2 || GameMain.levelNumber == 4 || GameMain.levelNumber == 6) && frameId != 65 && frameId != 77) {
			sprite.cached = true;
		}
		super.draw(graphics, offsetX, offsetY);
		graphics.setColor(16711680);
		// Pose 102 draws the mash progress as a bar up to 40 pixels tall beside the player, 20
		// pixels at animTimer 50, with an outline and an icon animated by tick.
		if (frameId == 102) {
			if (7 != GameMain.screenMode) {
				tick++;
			}
			graphics.fillRect(x - 40 - offsetX, y - animTimer * 40 / 100 - offsetY, 6, animTimer * 40 / 100);
			graphics.setColor(0);
			graphics.drawRect(x - 40 - offsetX, y - 40 - offsetY, 6, 40);
			Sprite.sprites[23].drawFrame(graphics, x - 40 + 3 - offsetX, y - 50 - offsetY, 2, tick, false);
		}
		// In tile 6, walking with the head out shows splash frames 40 above the feet; jumping or
		// falling shows them at the water's top, found by stepping up rows until one is not tile
		// 6.
		if (tileAhead(0, 0) == 6) {
			if (frameId == 5 && tileAhead(0, hitBox[1]) != 6) {
				Sprite splash = Sprite.sprites[22];
				splash.drawFrameFlipped(graphics, x - offsetX, y - 40 - offsetY, facingLeft, flippedVertical,
						splash.getFrameIndex(6, (int) (GameMain.frameCount % splash.getFrameCount(6))), 0, false);
			} else if (frameId == 72 || frameId == 11 || frameId == 12 || frameId == 13 || frameId == 10) {
				int row;
				for (row = y / 20; GameMain.getTileType(x, row * 20) == 6; row--) {}
				Sprite splash = Sprite.sprites[22];
				splash.drawFrameFlipped(graphics, x - offsetX, row * 20 + 20 - offsetY, facingLeft, flippedVertical,
						splash.getFrameIndex(5, (int) (GameMain.frameCount % splash.getFrameCount(5))), 0, false);
			}
		}
		graphics.setColor(65280);
		if (!GameMain.hasSpecialIntro) {
			if (frameId == -32) {
				loadCollisionBox();
				int centerX = x + mirrorOffset((collisionBox[0] + collisionBox[2]) / 2);
				int centerY = y + (collisionBox[1] + collisionBox[3]) / 2;
				Sprite charge = Sprite.sprites[8];
				charge.drawFrameFlipped(graphics, centerX - offsetX, centerY - offsetY, facingLeft, flippedVertical,
						charge.getFrameIndex(2, (int) (GameMain.frameCount % charge.getFrameCount(2))), 1, false);
			}
			// Aim stances draw the aim line to where moveTowards stops; shot poses of weapons 2
			// and 6 queue a beam to the hit point instead.
			int aiming = 0;
			if (frameId == 2 || frameId == 43 || frameId == 132 || frameId == 136) {
				aiming = 1;
			}
			int aimFrame = 3;
			int firing = 0;
			if (frameId == 3 || frameId == 44 || frameId == 1 && animIndex != 0 || frameId == 42 && animIndex != 0 || frameId == 124
					|| frameId == 143 || frameId == 140 || frameId == 134 || frameId == 130 || frameId == 137 || frameId == 133) {
				firing = 1;
			}
			if (aiming != 0 || firing != 0) {
				// A firing pose's sprite frame is briefly swapped for aim pose 3 of 2 or 43 to
				// read that pose's hitbox; the real frame is restored right after loadCollisionBox.
				if (frameId != 124 && frameId != 143 && frameId != 140) {
					if (frameId != 1 && frameId != 130) {
						if (frameId == 42 || frameId == 134) {
							spriteFrame = sprite.getFrameIndex(43, aimFrame);
						}
					} else {
						spriteFrame = sprite.getFrameIndex(2, aimFrame);
					}
				} else {
					spriteFrame = sprite.getFrameIndex(2, aimFrame);
					facingLeft = !facingLeft;
				}
				loadCollisionBox();
				spriteFrame = sprite.getFrameIndex(frameId, animIndex);
				int originX = x + mirrorOffset((collisionBox[0] + collisionBox[2]) / 2);
				int originY = y + (collisionBox[1] + collisionBox[3]) / 2;
				int beamLength = 640;
				int velX = mirrorOffset(GameMain.sinDegrees(aimAngle, true)) * weaponSlots[weaponIndex][1];
				int velY = -GameMain.sinDegrees(aimAngle, false) * weaponSlots[weaponIndex][1];
				int dx = velX >> 8;
				int dy = velY >> 8;
				if (frameId == 124 || frameId == 143 || frameId == 140) {
					facingLeft = !facingLeft;
				}
				moveTowards(originX << 8, originY << 8, originX + dx << 8, originY + dy << 8);
				graphics.setColor(65280);
				if (weaponIndex == 2) {
					graphics.setColor(65535);
				} else if (weaponIndex == 6) {
					graphics.setColor(16720675);
				}
				if (firing != 0) {
					if (weaponIndex == 2 || weaponIndex == 6) {
						GameMain.queueDraw(3, graphics.getColor(), originX, originY, pathHitX >> 8, pathHitY >> 8);
					}
				} else if (aiming != 0) {
					graphics.drawLine(originX - offsetX, originY - offsetY, (pathHitX >> 8) - offsetX, (pathHitY >> 8) - offsetY);
				}
			}
		}
	}

	/**
	 * Draws a jagged beam from the start point toward endX. Each of up to 40 points lies 4 to 16
	 * pixels further along than the last and 1 to 8 pixels to alternating sides. The line is drawn
	 * two pixels thick, stops at the first point past endX, and ends straight at the end point.
	 */
	public void drawBeam(Graphics graphics, int startX, int startY, int endX, int endY) {
		int total = 0;
		int baseY = 0;
		int minStep = 4;
		int maxStep = 16;
		int minJitter = 1;
		int maxJitter = 8;
		// The direction is the aim turned by −90, mirrored with facing, and mirrored back for
		// backward shots.
		int angle = (facingLeft ? -aimAngle : aimAngle) - 90;
		if (frameId == 124 || frameId == 143 || frameId == 140) {
			angle = (!facingLeft ? -aimAngle : aimAngle) - 90;
		}
		// New zigzag offsets are drawn at random each call except when screenMode is 7, which
		// redraws the previous shape.
		if (7 != GameMain.screenMode) {
			int sign = GameMain.randomRange(0, 1) == 0 ? 1 : -1;
			for (int seg = 0; seg < 40; seg++) {
				int step = GameMain.randomRange(minStep, maxStep);
				int jitter = GameMain.randomRange(1, maxJitter) * sign;
				sign = -sign;
				columnOffsets[0][seg] = total + step;
				columnOffsets[1][seg] = jitter;
				total += step;
				int lastJitter = jitter;
			}
		}
		int prevX = 0;
		int prevY = 0;
		for (int seg = 0; seg < 40; seg++) {
			int alongX = columnOffsets[0][seg] * GameMain.sinDegrees(angle, false);
			int alongY = columnOffsets[0][seg] * GameMain.sinDegrees(angle, true);
			// Sideways offsets use the direction turned by 270 once the aim is 30 degrees or more
			// from level.
			int pointX = columnOffsets[0][seg] * GameMain.sinDegrees(angle, false)
					- columnOffsets[1][seg] * GameMain.sinDegrees(Math.abs(aimAngle - 90) >= 30 ? angle + 270 : angle, true);
			int pointY = columnOffsets[0][seg] * GameMain.sinDegrees(angle, true)
					- columnOffsets[1][seg] * GameMain.sinDegrees(Math.abs(aimAngle - 90) >= 30 ? angle + 270 : angle, false);
			int px = pointX >> 8;
			int py = pointY >> 8;
			if (frameId != 124 && frameId != 143 && frameId != 140 ? facingLeft ? startX + px <= endX : startX + px >= endX
					: !facingLeft ? startX + px <= endX : startX + px >= endX) {
				break;
			}
			graphics.drawLine(startX + prevX, startY + prevY, startX + px, startY + py);
			graphics.drawLine(startX + prevX, startY + prevY + 1, startX + px, startY + py + 1);
			prevX = px;
			prevY = py;
		}
		graphics.drawLine(startX + prevX, startY + prevY, endX, endY);
	}

	/**
	 * Stores seven values after the base state: maxHealth, weaponIndex, column 2 of that weapon,
	 * column 2 of row 3 (or -1 when row 3 holds -1 rounds), savedCounter, carrying, and the target
	 * index (-1 when there is no target or it is a type 33).
	 */
	public void saveState() {
		super.saveState();
		int pos = 0;
		stateBuffer[pos++] = maxHealth;
		stateBuffer[pos++] = weaponIndex;
		stateBuffer[pos++] = weaponSlots[weaponIndex][2];
		stateBuffer[pos++] = weaponSlots[3][0] != -1 ? weaponSlots[3][2] : -1;
		stateBuffer[pos++] = savedCounter;
		stateBuffer[pos++] = carrying ? 1 : 0;
		stateBuffer[pos++] = target != null && target.type != 33 ? target.index : -1;
	}

	/**
	 * Restores the base state and puts a type 1 ground player down standing. It reruns
	 * initFromType, which resets health and rebuilds the weapon rows from args, and then reads the
	 * seven slots in saved order over those values; only a positive stored index brings back a
	 * target.
	 */
	public void restoreState() {
		super.restoreState();
		int pos = 0;
		if (!GameMain.hasSpecialIntro && type == 1) {
			dropToGround();
			player.tryStandUp();
		}
		initFromType();
		flippedVertical = false;
		health = stateBuffer[pos++];
		weaponIndex = stateBuffer[pos++];
		weaponSlots[weaponIndex][0] = stateBuffer[pos++];
		weaponSlots[3][0] = stateBuffer[pos++];
		savedCounter = stateBuffer[pos++];
		target = null;
		carrying = stateBuffer[pos++] == 1;
		if (stateBuffer[pos] > 0) {
			target = entities[stateBuffer[pos++]];
		}
		drawHud();
		dead = false;
	}
}
