package STFO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements Runnable {
	public static final int[][] positions = {{435, 230}, {420, 270}, {333, 184}, {40, 246}, {527,
			187}, {564, 325}, {602, 249}, {868, 246}};
	public static int gameState = 0;
	public static boolean running = false;
	public static long clockMillis;
	public static int heldKeys;
	public static int currentKeys;
	public static SpriteSheet[] sprites;
	public static final int[] resourceTable = { 47, 0x3A98, 48, 0x36B0, 49, 0x88B8, 50, 0x2710,
			51, 0x888F, 52, 0x2677 };
	public static String aboutText;

	static int baseX;
	static int baseY;
	static Unit[] enemies;
	static Sprite[] bullets;
	static short[] cellFlags;
	static Racer player;
	static int choiceA;
	static int choiceB;
	static boolean awaitingInput;
	public static int actionIndex;
	static short[][] grid = new short[8][4];
	static int pendingLevel;
	public static boolean inputLocked = false;
	public static int cameraPos = 0;
	public static int activeView = cameraPos;
	public static int bestScore = 0;
	public static boolean busy;
	public static int animFrame;
	static String[] strings;
	public static int currentSelection;
	public static boolean inGame;
	static int titleY;
	static int fontHeight;
	static int animFrame2 = 0;
	static int heroCount;
	public static int enemyCount;
	public static int[] health;
	public static int[] angles;
	public static short[] defaultValues;
	public static int phase = 0;
	public static int clearCount = 0;
	static int[] flags2;
	public static int aiDirection;
	/**
	 * Thirteen (x, y) target pairs in 8.8 fixed point, read at formation*2 and formation*2+1, so
	 * formation must stay within 0..12.
	 */
	static final int[] moveDeltas = {0x8300, 0x9500, 0x7C00, 0x15000, 0x14500, 0x15900, 0x15800,
			0xB100, 0x14600, 0xFE00, 0x9300, 0xFE00, 0x2F800, 0x9500, 0x31B00, 0x15000, 0x26C00,
			0x15900, 0x26C00, 0xB100, 0x25800, 0xFE00, 0x31100, 0xFE00, 0x1C200, 0xFA00};
	public static boolean gameOver2;
	public static long delay;
	public static long lastTickMillis;
	static long lastSecondMillis;
	public static int difficulty3;
	public static int levelCount = 5;
	public static int livesA = 0;
	public static int bestScore2 = 0;
	public static int resultRight = 1;
	public static int livesMax = 2;
	public static int idleTicks = 0;
	public static int cameraFollowTimer;
	public static int overtimeLeft;
	static byte[] commandBuffer = new byte[14];
	static boolean hasBoss;
	static boolean bossActive;
	static boolean needsRedraw2;
	static short[] tileIds;
	static boolean[] tileVisible;
	static short[] bubbleData;
	static boolean[] eventDone;
	static int idleCounter;
	static int animTick;
	public static int nextState = -1;
	public static int idleTimer;
	public static boolean panelVisible;
	public static int frameCount;
	static boolean started;
	public static Image backgroundImage;
	public static Image logoImage;
	static Image bufferImage;
	public static Graphics bufferGraphics;
	static boolean ended = false;
	static byte[] saveData = new byte[134];

	public static void assignTargets(int index, int mode) {
		int count = 0;
		if (mode == 1) {
			for (int k = 0; k < 8; k++) {
				// The low 16 bits of state are set only for units loaded with base 0. State 1 (a
				// kind 1 unit of that side) is left out of formations.
				if ((enemies[k].state & 0xFFFF) != 0 && (enemies[k].state != 1)) {
					// The offsets mirror the layout. An isRight unit gets 9, 3, 2 and any other
					// unit gets 3, 9, 8.
					int offset = enemies[k].isRight ? 0 : 6;
					if (count == 0) {
						enemies[k].formation = 9 - offset;
					} else if (count == 1) {
						enemies[k].formation = 3 + offset;
					} else {
						enemies[k].formation = 2 + offset;
					}
					count++;
					placeSprite(k, -20, 20, -10, 10);
				} else {
					enemies[k].formation = -1;
				}
			}
		} else if (mode == 4) {
			int nearest = -1;
			int nearestGap = Integer.MAX_VALUE;
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0xFFFF) != 0 && (enemies[j].state != 1)) {
					// Layers below 3 are measured against unit 3 and all other layers against unit
					// 7. If no unit is active, nearest stays -1.
					int other = (enemies[j].layer < 3) ? 3 : 7;
					int gap = enemies[j].posX - enemies[other].posX;
					if (gap < 0) {
						gap = -gap;
					}
					if (gap < nearestGap) {
						nearestGap = gap;
						nearest = j;
					}
				}
			}
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0xFFFF) != 0 && (enemies[j].state != 1)) {
					// The mirror flips here: isRight subtracts 6, the opposite of mode 1.
					int off = enemies[j].isRight ? 6 : 0;
					if (j == nearest) {
						enemies[j].formation = 6 - off;
					} else {
						if (count == 0) {
							enemies[j].formation = 10 - off;
						} else if (count == 1) {
							enemies[j].formation = 2 + off;
						} else {
							enemies[j].formation = 6 - off;
						}
						count++;
					}
					placeSprite(j, -20, 20, -10, 10);
				} else {
					enemies[j].formation = -1;
				}
			}
		} else if (mode == 3) {
			int destA = -1;
			int destB = -1;
			// If aiDirection matches none of the cases below, destA and destB stay -1. Units given
			// them then fall back to assignedIndex in placeSprite, or keep their old target.
			int side = enemies[index].isRight ? 0 : 6;
			if (aiDirection == 2 + side) {
				destA = 10 - side;
				destB = 3 + side;
			} else if (aiDirection == 3 + side) {
				destA = 10 - side;
				destB = 2 + side;
			} else if (aiDirection == 6 - side || aiDirection == 7 - side) {
				destA = (aiDirection == 6 - side) ? (aiDirection + 1) : (aiDirection - 1);
				destB = 10 - side;
			} else if (aiDirection == 8 - side || aiDirection == 9 - side) {
				destA = (aiDirection == 8 - side) ? (aiDirection + 1) : (aiDirection - 1);
				destB = 12;
			}
			int partner = -1;
			// Starting at the lowest int lets any active unit win. dist is measured forward along
			// that unit's own facing, so the partner is the one furthest ahead.
			int bestGap = -0x7fffffff;
			for (int m = 0; m < 8; m++) {
				if ((enemies[m].state & 0xFFFF) != 0 && (enemies[m].state != 1) && m != index) {
					int dist = enemies[m].isRight ? enemies[m].posX - enemies[index].posX : enemies[index].posX
							- enemies[m].posX;
					if (dist > bestGap) {
						bestGap = dist;
						partner = m;
					}
				}
			}
			for (int m = 0; m < 8; m++) {
				if ((enemies[m].state & 0xFFFF) != 0 && (enemies[m].state != 1)) {
					if (m == index) {
						enemies[m].formation = aiDirection;
					} else if (m == partner) {
						enemies[m].formation = destA;
					} else if (count == 0) {
						enemies[m].formation = destB;
						count = 1;
					} else {
						enemies[m].formation = destA;
					}
					// Zero jitter puts every unit exactly on its formation point.
					placeSprite(m, 0, 0, 0, 0);
				} else {
					enemies[m].formation = -1;
				}
			}
		}
	}

	public static void assignPlayerTargets(int index, int mode) {
		int count = 0;
		if (mode == 100) {
			for (int k = 0; k < 8; k++) {
				// The bits above 16 mark units loaded with base 4, and 65536 is their kind 1 unit,
				// which is excluded.
				if ((enemies[k].state & 0x7FFF0000) != 0 && (enemies[k].state != 65536)) {
					// Each unit marks its counterpart on the other side, e.g. 1 and 5.
					enemies[k].assignedIndex = (k >= 4) ? (k - 4) : (k + 4);
					placeSprite(k, 12, 20, 0, 20);
				} else {
					enemies[k].assignedIndex = -1;
				}
			}
		} else if (mode == 101) {
			int leader = -1;
			int chosen = -1;
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0xFFFF) != 0 && (enemies[j].state != 1) && enemies[j].engaged) {
					chosen = enemies[j].nearestPoint(!enemies[j].isHome, true, true);
					enemies[chosen].assignedIndex = j;
					leader = j;
					break;
				}
			}
			for (int j = 0; j < 8; j++) {
				if ((enemies[j].state & 0x7FFF0000) != 0 && (enemies[j].state != 65536)) {
					if (j != chosen) {
						enemies[j].assignedIndex = (j >= 4) ? (j - 4) : (j + 4);
						// Only the chosen unit may mark the leader. A unit whose counterpart is
						// the leader takes the chosen unit's counterpart instead.
						if (enemies[j].assignedIndex == leader) {
							enemies[j].assignedIndex = (chosen >= 4) ? (chosen - 4) : (chosen + 4);
						}
					}
					placeSprite(j, 12, 20, 0, 20);
				} else {
					enemies[j].assignedIndex = -1;
				}
			}
		} else if (mode == 99) {
			// Inactive units are not reset to -1 here and keep their previous formation.
			for (int k = 0; k < 8; k++) {
				if ((enemies[k].state & 0x7FFF0000) != 0 && (enemies[k].state != 65536)) {
					int offset = enemies[k].isRight ? 0 : 6;
					if (count == 0) {
						enemies[k].formation = 3 + offset;
					} else if (count == 1) {
						enemies[k].formation = 4 + offset;
					} else {
						enemies[k].formation = 2 + offset;
					}
					count++;
					placeSprite(k, -20, 20, -10, 10);
				}
			}
		}
	}

	public static void placeSprite(int unitIndex, int minX, int maxX, int minY, int maxY) {
		int dir = enemies[unitIndex].isRight ? 1 : (-1);
		enemies[unitIndex].moved = false;
		int rx = Sprite.randomRange(minX, maxX) << 8;
		int ry = Sprite.randomRange(minY, maxY) << 8;
		if (enemies[unitIndex].formation != -1) {
			// A set formation takes precedence, so assignedIndex only steers this unit while
			// formation is -1. The jitter is in whole pixels shifted to 8.8, and X is mirrored for
			// units that are not isRight.
			enemies[unitIndex].targetX = rx * dir + moveDeltas[enemies[unitIndex].formation << 1];
			enemies[unitIndex].targetY = ry + moveDeltas[(enemies[unitIndex].formation << 1) + 1];
			enemies[unitIndex].clampTarget();
		} else if (enemies[unitIndex].assignedIndex != -1) {
			enemies[unitIndex].targetX = enemies[enemies[unitIndex].assignedIndex].posX - dir * rx;
			enemies[unitIndex].targetY = enemies[enemies[unitIndex].assignedIndex].posY + ry;
			enemies[unitIndex].clampTarget();
			enemies[unitIndex].canAdvance = true;
		}
	}

	public static void updateTimer() {
		if (gameOver2 && !inGame && idleCounter == -1 && pendingLevel < 0) {
			if (difficulty3 <= 3) {
				long elapsed = clockMillis - lastTickMillis;
				delay -= elapsed;
				lastTickMillis = clockMillis;
				if (delay < 0L) {
					delay = 0L;
				}
			}
			// The stamp is set to now rather than advanced by 1000, so a late tick is not made up.
			if (clockMillis - lastSecondMillis >= 1000L) {
				lastSecondMillis = clockMillis;
				Unit.adjustMorale(0, true);
				Unit.addScore(panelVisible, 8);
			}
		} else {
			// Both stamps follow the clock while paused, so time spent outside play is neither
			// deducted nor scored on resume.
			lastTickMillis = (lastSecondMillis = clockMillis);
		}
	}

	public static int getTimePart(int part) {
		// Part 0 gives whole minutes and any other part gives the seconds within the minute, e.g.
		// 125000 ms gives 2 and 5.
		return (int) ((part == 0) ? (delay / 60000L) : (delay / 1000L % 60L));
	}

	public static boolean checkWinner() {
		// Difficulty 3 or lower is a timed match decided when delay reaches 0. Above 3, a side
		// wins by reaching levelCount.
		if (difficulty3 <= 3) {
			if (delay == 0L) {
				if (defaultValues[0] > defaultValues[1]) {
					livesA = bestScore2;
				} else if (defaultValues[0] == defaultValues[1]) {
					livesA = livesMax;
				} else {
					livesA = resultRight;
				}
				return true;
			}
		} else if (defaultValues[0] == levelCount) {
			livesA = bestScore2;
			// overtimeLeft counts extra calls before the win is reported. With 3 it returns true
			// on the fourth call, and with 0 on the first.
			if (overtimeLeft-- <= 0) {
				return true;
			}
		} else if (defaultValues[1] == levelCount) {
			livesA = resultRight;
			if (overtimeLeft-- <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases images used during game
	 */
	public static void releaseImages() {
		releaseSprite(0);
		releaseSprite(1);
		releaseSprite(11);
		releaseSprite(14);
		releaseSprite(21);
		releaseSprite(23);
		bufferImage = null;
		bufferGraphics = null;
		logoImage = null;
		backgroundImage = null;
		busy = false;
		gameOver2 = false;
	}

	/**
	 * Each slot reads 16-bit big-endian fields whose count depends on kind, slot and gameState.
	 * Every skipped field must still advance pos. The return value is the offset of the last field
	 * read, not the end of the data.
	 */
	public static int loadSprites(byte[] data, int base) {
		int pos = 16;
		for (int slot = 0; slot < 4; slot++) {
			pos += 2;
			int kind = readShortBE(data, pos);
			if (gameState == 4) {
				Sprite sprite = enemies[slot + base];
				pos += 2;
				sprite.anchorY = readShortBE(data, pos);
				Unit unit = enemies[slot + base];
				pos += 2;
				unit.facing = readShortBE(data, pos);
				Unit unit2 = enemies[slot + base];
				pos += 2;
				unit2.pauseTimer = readShortBE(data, pos);
			} else {
				// These three fields are present in every record, so they are skipped to keep
				// later offsets aligned.
				pos += 6;
			}
			((Sprite) enemies[slot + base]).direction = (base == 0) ? 0 : 1;
			((Sprite) enemies[slot + base]).animId = -1;
			enemies[slot + base].setAnimation(0, ((Sprite) enemies[slot + base]).direction);
			enemies[slot + base].posX = positions[slot + base][0] << 8;
			enemies[slot + base].posY = positions[slot + base][1] << 8;
			if (kind == 0) {
				Unit unit2 = enemies[slot + base];
				pos += 2;
				// Speed is 8.8 fixed point, e.g. a stored 50 gives 1280 + 512 = 1792, i.e. 7 px
				// per tick.
				unit2.speed = 1280 + (readShortBE(data, pos) << 8) / 25;
			} else if (slot == 3) {
				Unit unit3 = enemies[slot + base];
				pos += 2;
				unit3.speed = 768 + (readShortBE(data, pos) << 8) / 25;
			}
			Unit unit4 = enemies[slot + base];
			pos += 2;
			unit4.slowSpeed = readShortBE(data, pos) << 8;
			Unit unit6 = enemies[slot + base];
			Unit unit7 = enemies[slot + base];
			pos += 2;
			unit6.baseHealth = (unit7.health = readShortBE(data, pos));
			enemies[slot + base].setMode(-1);
			enemies[slot + base].engaged = false;
			enemies[slot + base].layer = slot + base;
			// Kind 1 units in slots 0..2 read no speed, so extraX takes whatever speed the unit
			// already had.
			enemies[slot + base].extraX = enemies[slot + base].speed;
			if (base == 0) {
				enemies[slot + base].isHome = true;
				enemies[slot + base].isRight = true;
				enemies[slot + base].direction2 = 1;
				enemies[slot + base].anchorX = 0 + enemies[slot + base].pauseTimer;
			} else {
				enemies[slot + base].isHome = false;
				enemies[slot + base].isRight = false;
				enemies[slot + base].direction2 = 3;
				enemies[slot + base].anchorX = 2 + enemies[slot + base].pauseTimer;
			}
			if (kind == 0) {
				Unit unit8 = enemies[slot + base];
				pos += 2;
				unit8.stamina = readShortBE(data, pos);
				Unit unit10 = enemies[slot + base];
				pos += 2;
				unit10.level = readShortBE(data, pos);
				enemies[slot + base].setState((base == 0) ? 4 : 262144);
				((Sprite) enemies[slot + base]).frameSpan = new int[]{-25, 25};
			} else if (kind == 1) {
				Unit unit11 = enemies[slot + base];
				pos += 2;
				unit11.level = readShortBE(data, pos);
				pos += 2;
				int width = readShortBE(data, pos);
				pos += 2;
				// The stored value is scaled by 12/100 into 8.8, e.g. 100 gives 3072 (12 px) each
				// way.
				int span = (readShortBE(data, pos) * 12 << 8) / 100;
				pos += 2;
				int height = readShortBE(data, pos);
				if (base == 0) {
					enemies[slot + base].setState(1);
				} else {
					enemies[slot + base].setState(65536);
				}
				enemies[slot + base].boundsReady = true;
				enemies[slot + base].bounds = new int[]{-width << 8, -span, height << 8, span};
				((Sprite) enemies[slot + base]).frameSpan = new int[]{-25, 25};
			}
		}
		return pos;
	}

	public static void loadLevel() {
		// Side 0 comes from chunk choiceB and side 1 from choiceA. Each loadSprites must run
		// before its loadPlayerSprites so the saved values overwrite the chunk values and not the
		// reverse.
		loadSprites(readChunk(openResource(strings[44]), choiceB), 0);
		Object marker1 = null;
		loadPlayerSprites(true);
		if (gameState == 4) {
			drawSlots(true);
		}
		loadSprites(readChunk(openResource(strings[44]), choiceA), 4);
		Object marker2 = null;
		loadPlayerSprites(false);
		if (gameState == 4) {
			drawSlots(false);
			sprites[1].clearPixelData();
		} else if (gameState == 5 && awaitingInput && (saveData[20] == 1 || saveData[20] == 2)) {
			// In this case, reloading side 1 from chunk 50 + saveData[20] replaces the values set
			// just above.
			loadSprites(readChunk(openResource(strings[44]), 50 + saveData[20]), 4);
		}
		if (gameState == 4) {
			byte[] data = readChunk(openResource(strings[44]), 57);
			bullets = new Sprite[4];
			int pos = 2;
			// Each bullet record spans 12 bytes. The first field is skipped and the second is read
			// and discarded.
			for (int slot = 0; slot < 4; slot++) {
				pos += 2;
				pos += 2;
				readShortBE(data, pos);
				int spriteIndex = 21;
				pos += 2;
				int value = readShortBE(data, pos);
				bullets[slot] = new Sprite(spriteIndex, value);
				Sprite bullet = bullets[slot];
				pos += 2;
				bullet.direction = readShortBE(data, pos);
				Sprite bullet2 = bullets[slot];
				pos += 2;
				bullet2.posX = readShortBE(data, pos) << 8;
				Sprite bullet3 = bullets[slot];
				pos += 2;
				bullet3.posY = readShortBE(data, pos) << 8;
				// Bullets use layers 8..11, after units 0..7 and before the player at 12.
				bullets[slot].layer = 8 + slot;
				((Sprite) bullets[slot]).frameSpan = new int[]{-47, 47};
			}
		}
		Object marker3 = null;
	}

	/**
	 * Copies saved unit data from 13-byte records starting at saveData[82]. Four records end
	 * exactly at 134, the array length. Bytes are signed, so stored values above 127 read as
	 * negative.
	 */
	static void loadPlayerSprites(boolean first) {
		int start = -1;
		int count = 4;
		// The second side's anchorX is offset by 2, matching loadSprites.
		int offset = first ? 0 : 2;
		if (first) {
			if (choiceB == 0) {
				start = 0;
			} else if (awaitingInput && saveData[20] >= 8) {
				start = 0;
				count = 1;
			}
		} else if (choiceA == 0) {
			start = 4;
		}
		if (start >= 0) {
			for (int k = 0; k < count; k++) {
				if (gameState == 4) {
					enemies[k + start].anchorY = saveData[82 + (k * 13) + 0];
				}
				enemies[k + start].facing = saveData[82 + (k * 13) + 1];
				enemies[k + start].pauseTimer = saveData[82 + (k * 13) + 2];
				enemies[k + start].anchorX = offset + enemies[k + start].pauseTimer;
				if (k < 3) {
					enemies[k + start].speed = 768 + ((saveData[82 + (k * 13) + 3] << 8) / 25);
				} else if (k == 3) {
					enemies[k + start].speed = 256 + ((saveData[82 + (k * 13) + 3] << 8) / 25);
				}
				enemies[k + start].baseHealth = (enemies[k + start].health = saveData[82 + (k * 13)
						+ 5]);
				if (k < 3) {
					enemies[k + start].stamina = saveData[82 + (k * 13) + 6];
					enemies[k + start].level = saveData[82 + (k * 13) + 7];
				} else {
					enemies[k + start].level = saveData[82 + (k * 13) + 6];
					// Relies on loadSprites having already given this unit a bounds array.
					enemies[k + start].bounds[1] = -(((saveData[82 + (k * 13) + 8] << 8) * 12) / 100);
					enemies[k + start].bounds[3] = ((saveData[82 + (k * 13) + 8] << 8) * 12) / 100;
				}
			}
		}
	}

	public static void createBall() {
		player = new Racer(0, 0);
		player.posX = enemies[0].posX;
		player.posY = enemies[0].posY;
		player.extraY = (player.extraX = 0);
		Racer racer = player;
		player.lockedTarget = -1;
		racer.targetIndex = -1;
		player.boundsReady = true;
		player.layer = 12;
		// Bounds are ±768 in 8.8, a square 3 px either way of the centre.
		player.bounds = new int[]{-768, -768, 768, 768};
	}

	public static void resetGame2() {
		ended = false;
		tileIds = null;
		tileVisible = null;
		bubbleData = null;
		eventDone = null;
		inputLocked = false;
		cameraPos = 0;
		activeView = cameraPos;
		bestScore = 0;
		busy = false;
		animFrame = 0;
		bossActive = false;
		hasBoss = false;
		pendingLevel = -1;
		needsRedraw2 = true;
		animTick = 0;
		started = false;
		actionIndex = -1;
		frameCount = 0;
		defaultValues = new short[2];
		health = new int[2];
		angles = new int[2];
		flags2 = new int[45];
		baseX = 330;
		baseY = 0;
		panelVisible = false;
		idleTimer = 0;
		idleTicks = 0;
		cellFlags = new short[18];
		cameraFollowTimer = -1;
		enemyCount = -1;
		overtimeLeft = 0;
		nextState = 0;
		resetFromMenu();
		Unit.focusIndex = -1;
		Unit.selectedItem = -1;
		Unit.holdTimer = 0;
		Unit.holdCount = 0;
		Unit.moveFlag = 0;
		Unit.commandSlot = 0;
		Unit.blinkTicks = 0;
		Unit.keyEvent = 0;
		Unit.clearTicks = 0;
		Unit.flashTimer = 0;
		Unit.shakeTimer = 0;
		gameOver2 = false;
		Unit.lockedIndex = -1;
		grid = new short[8][4];
		clearCount = 0;
	}

	/**
	 * Each side owns seven bytes of commandBuffer (0..6 or 7..13) and two image columns of sheet 1
	 * (0..1 or 2..3).
	 */
	static void loadTileRow(int chunk, boolean left) {
		byte[] data = readChunk(openResource(strings[44]), chunk);
		int pos = 2;
		int base = left ? 0 : 7;
		int col = left ? 0 : 2;
		for (int k = 0; k < 7; k++) {
			byte[] buf = commandBuffer;
			pos += 2;
			buf[base + k] = (byte) readShortBE(data, pos);
		}
		Object marker1 = null;
		if (chunk == 0) {
			// Chunk 0 takes the seven saved bytes at saveData[75..81], just before the unit
			// records.
			System.arraycopy(saveData, 75, commandBuffer, base, 7);
		}
		byte tile = commandBuffer[base + 2];
		// The right side takes its alternate tile when it matches the left side's, so the two
		// sides differ.
		if (!left && tile == commandBuffer[2]) {
			tile = commandBuffer[base + 3];
		}
		if (commandBuffer[base + 1] == 0) {
			sprites[1].createImages(col, tile, 0, 19, -1, false);
			// Frames 0..19 are shared, so they are built once and copied into the second column.
			sprites[1].copyImages(1, (col + 1) * sprites[1].frameCount, (col + 1)
					* sprites[1].frameCount + 19, col * sprites[1].frameCount);
			// Bit 0 recolours frames 20..79 of the first column and bit 1 those of the second.
			if ((commandBuffer[base + 6] & 1) != 0) {
				setPaletteColors(1, tile, 0);
				sprites[1].createImages(col, tile, 20, 79, -1, false);
			}
			if ((commandBuffer[base + 6] & 2) != 0) {
				setPaletteColors(1, tile, 1);
				sprites[1].createImages(col + 1, tile, 20, 79, -1, false);
			}
		} else {
			int ss = (commandBuffer[base + 1] == 1) ? 2 : 3;
			int imgId = (commandBuffer[base + 1] == 1) ? 8 : 9;
			sprites[ss] = new SpriteSheet(readChunk(openResource(strings[imgId]), 0), 0);
			sprites[ss].createImageRange(tile, 0, 19, -1, false);
			sprites[1].copyImages(ss, col * sprites[1].frameCount, col * sprites[1].frameCount + 19,
					tile * sprites[ss].frameCount);
			sprites[1].copyImages(ss, (col + 1) * sprites[1].frameCount, (col + 1)
					* sprites[1].frameCount + 19, tile * sprites[ss].frameCount);
			if ((commandBuffer[base + 6] & 1) != 0) {
				setPaletteColors(ss, tile, 0);
				sprites[ss].createImageRange(tile, 20, -1, -1, false);
				sprites[1].copyImages(ss, col * sprites[1].frameCount + 19 + 1, col
						* sprites[1].frameCount + 79, tile * sprites[ss].frameCount + 19 + 1);
			}
			if ((commandBuffer[base + 6] & 2) != 0) {
				setPaletteColors(ss, tile, 1);
				sprites[ss].createImageRange(tile, 20, -1, -1, false);
				sprites[1].copyImages(ss, (col + 1) * sprites[1].frameCount + 19 + 1, (col + 1)
						* sprites[1].frameCount + 79, tile * sprites[ss].frameCount + 19 + 1);
			}
			// The temporary sheet is only needed until its frames are copied into sheet 1.
			releaseSprite(ss);
		}
	}
}
