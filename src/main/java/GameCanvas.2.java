/*
 * Runs a full-screen game canvas whose state lives entirely in static fields, with each update
 * method painting one screen into the shared graphics object and then reading key presses to
 * change screen, selection or save bytes. Progress is kept in saveData: byte 20 is the stage
 * counter, bytes 66 onward hold the 1-based entries of the current route, and bytes 71 to 73 hold
 * further flags and a chosen index. updateMenu paints the route screen from a lazily loaded sprite
 * and level table, and initLevelData rebuilds that route, which updateResults and updateTitle call
 * before returning to the menu. drawField and drawHud paint the playfield and its status band each
 * frame. loadAssets loads resources over several calls, and the sprite slots must be filled before
 * any painting method runs.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	// Pairs of x/y screen coordinates
	public static final short[] lookupTable = { 67, 66, 74, 67, 29, 100, 
		71, 62, 23, 111, 62, 70, 
		64, 62, 84, 94, 164, 73, 
		11, 69 };
	/**
	 * Selects which screen is shown; loadAssets sets it to 1 when loading ends and updateSplash
	 * sets it to 29.
	 */
	public static int screenState = 0;
	public static Graphics graphics;
	public static Display display = null;
	public static boolean paused;
	public static boolean debugFlag = false;
	public static boolean busyFlag = false;
	public static long startTime;
	public static long frameTime;
	public static int mapTop;
	public static int charIndex;
	public static int keyMask;
	public static int bonusPoints;
	public static Random random = new Random();
	public static Sprite[] sprites;
	public static final int[] priceTable = { 47, 11933, 48, 5625, 49, 12922, 50,
		12000, 51, 25000, 52, 10313 };
	public static int levelRow;
	public static int levelCol;
	public static int levelIndex;
	public static boolean altLayout = true;
	public static String appName;
	static int cameraX;
	static int cameraY;
	static int cameraOffsetX;
	static int cameraOffsetY;
	static Unit[] units;
	static Actor[] items;
	static Actor playerShip;
	static Actor[] bullets;
	static Boss boss;
	static Image backgroundImage;
	static Image iconImage;
	static Image background;
	static int introStep;
	static int loadCounter = 0;
	static int selectedItem;
	static int currentCard;
	static boolean actionPending;
	static boolean confirmed;
	static int difficulty;
	static boolean soundOn = false;
	static Image[] images;
	static int gameTimer = 0;
	static int hudPhase = 0;
	static int bonusCount2 = 0;
	/**
	 * Null until updateMenu first needs it, then the first 104 bytes of a resource read from
	 * offset 74.
	 */
	static byte[] levelData = null;
	/**
	 * Sub-view of the route screen: 0 shows the stage strip and menu, 1 shows stage details and
	 * difficulty, 2 shows a single prompt panel.
	 */
	static int lastHighlight = 0;
	// 5 entries
	static int[] difficultyMap = { 0, 1, 4, 5, 0 };
	static boolean hasRecord = false;
	static int cursorX = 0;
	static int cursorY = 0;
	// 20 bytes
	static final byte[] indexTable = { 6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5,
		3, 2, 29, 30, 32, 33, 36, 38 };
	static int keyState = 0;
	public static int animState;
	public static int bossPhase;
	public static int healthTarget = 0;
	public static int coinCount = 0;
	public static int creditsCount = 0;
	public static int backtrackCount = 0;
	public static boolean gameOver;
	static String[] strings;
	public static int cursor;
	public static boolean redraw = true;
	// Array of 13 ints
	public static int[] activeSlots = new int[13];
	public static int[] timers;
	public static int[][] bulletTable;
	public static int bulletStart = 0;
	public static int activeSound = -1;
	public static int bulletSpeed = 4;
	public static int barColor = 65280;
	public static int chainCount = -1;
	public static long gameStartTime;
	public static int difficulty2;
	// entries 0-3 go to gameStartTime, the rest to maxHits
	public static final int[] difficultyTimes = { 180000, 300000, 420000,
			600000,
			3, 5, 10, 15 };
	public static int maxHits = 5;
	public static int clearCount = 0;
	public static int resultCode = 0;
	static boolean hasBoss;
	static int pendingAction;
	public static int activeTimerSlot = -1;
	public static int shotCount;
	public static String playerName;
	public static int difficulty3;
	static byte[] saveData;
	static boolean saveDirty;
	public static int currentSlot;
	public static int cursorIndex;

	/**
	 * The first call only loads sprite 26 and returns without painting; every later call paints
	 * the current sub-view and then handles keys, releasing sprite 26 whenever it leaves the
	 * screen.
	 */
	private static void updateMenu() {
		int mode;
		int stageIndex;
		if (sprites[26] == null) {
			sprites[26] = new Sprite(loadUnitPositions(openResource(strings[33]), 0), 0);
			sprites[26].loadFrames(0, 0, -1, -1, true);
			// Stage 13 means the route was finished: restart at stage 3, or at stage 1 when
			// saveData[19] is zero, clear flags 71 and 72, and rebuild the route.
			if (saveData[20] == 13) {
				saveData[20] = 3;
				if (saveData[19] == 0) {
					saveData[20] = 1;
				}
				saveData[71] = 0;
				saveData[72] = 0;
				initLevelData();
			}
			return;
		} else {
			if (levelData == null) {
				byte[] fileBytes = loadUnitPositions(openResource(strings[44]), 74);
				levelData = new byte[104];
				// Only the first 104 bytes are kept, so the resource must hold at least that many
				// bytes after offset 74.
				System.arraycopy(fileBytes, 0, levelData, 0, levelData.length);
			}
			mode = -1;
			stageIndex = 0;
			int stageCount = 0;
			if (lastHighlight != 2) {
				if (redraw) {
					sprites[26].paintFrame(graphics, 0, 88, 30, 0, 0, 0, 0, -1);
					drawCenteredText(0, -1, 0, 135, 176, 65);
				} else {
					drawRect(graphics, cursorX - 15, cursorY - 15, 35, 35);
					sprites[12].paintFrame(graphics, 0, 88, 0, 0, 0, 0, 0, -1);
					sprites[26].paintFrame(graphics, 0, 88, 30, 0, 0, 0, 0, -1);
					drawRect(graphics, 0, 114, 176, 20);
					sprites[26].paintFrame(graphics, 0, 88, 30, 0, 0, 0, 0, -1);
					drawRect(graphics, 0, 0, 176, 204);
				}

				// Mode 2 is chosen for stage 5 or stage 10 while its flag is still zero; both give
				// stageIndex 2 in a five-stage strip.
				if (saveData[20] == 5 && saveData[71] == 0
						|| saveData[20] == 10 && saveData[72] == 0) {
					mode = 2;
					drawTextAt(strings[79], 88, 25, 16);
					stageCount = 5;
					if (saveData[20] == 5) {
						stageIndex = saveData[20] - 3;
					} else {
						stageIndex = saveData[20] - 8;
					}
				} else if (saveData[20] < 3) {
					mode = 0;
					drawTextAt(strings[186], 88, 25, 16);
					stageIndex = saveData[20] - 1;
					stageCount = 2;
				} else if (saveData[20] < 8) {
					mode = 0;
					drawTextAt(strings[188], 88, 25, 16);
					stageIndex = saveData[20] - 3;
					stageCount = 5;
				} else if (saveData[20] < 13) {
					mode = 3;
					drawTextAt(strings[189], 88, 25, 16);
					stageIndex = saveData[20] - 8;
					stageCount = 5;
				}

				// Route entries are 1-based, which is why they are reduced by 1 before they index
				// strings or sprite frames.
				selectedItem = saveData[66 + stageIndex];
				String opponentName = mode != 3 ? playerName : strings[saveData[73] + 232 + 41 - 1];
				if (mode != 2) {
					drawText(strings[197] + " " + " |1" + opponentName + " |0" + strings[174] + " |1" + strings[232 + selectedItem - 1], 116, 300, -16776960);
				} else {
					drawText(strings[197] + " " + strings[135], 116, 300, -16776960);
				}

				// For stages 1 and 2 the position is saveData[73] + 40; otherwise it is the 16-bit
				// value stored at byte 4 + 2 * (selectedItem - 1) of levelData, and position - 40
				// then picks both the animation and the lookupTable pair.
				int position = selectedItem - 1;
				if (saveData[20] < 3) {
					position = saveData[73] + 40;
				} else {
					position = readUnsignedShortAt(levelData, 4 + position * 2);
				}
				
				if (redraw) {
					hasRecord = true;
				}
				drawSpriteFrame(26, position - 40, frameTime, 88, 30, 0, -1);
				graphics.setColor(65280);
				// Position 48 sits at x = 164, so its marker goes up and to the left; drawn to the
				// right at x + 10 with width 15 it would end at 189, past the 176-pixel width.
				if (position - 40 == 8) {
					drawLine(lookupTable[(position - 40) * 2],
							lookupTable[(position - 40) * 2 + 1],
							lookupTable[(position - 40) * 2] - 10,
							lookupTable[(position - 40) * 2 + 1] - 10);
					drawCenteredText(65280, -1, lookupTable[(position - 40) * 2] - 24,
							lookupTable[(position - 40) * 2 + 1] - 21, 15, 12);
					sprites[24].drawFrame(graphics, selectedItem - 1, lookupTable[(position - 40) * 2] - 23,
							lookupTable[(position - 40) * 2 + 1] - 20, 0, 0, -1);
				} else {
					drawLine(lookupTable[(position - 40) * 2],
							lookupTable[(position - 40) * 2 + 1],
							lookupTable[(position - 40) * 2] + 10,
							lookupTable[(position - 40) * 2 + 1] - 10);
					drawCenteredText(65280, -1, lookupTable[(position - 40) * 2] + 10,
							lookupTable[(position - 40) * 2 + 1] - 21, 15, 12);
					sprites[24].drawFrame(graphics, selectedItem - 1, lookupTable[(position - 40) * 2] + 11,
							lookupTable[(position - 40) * 2 + 1] - 20, 0, 0, -1);
				}
			} else {
				drawTextAt(strings[130], 88, 87, 16);
				drawPanel(true, 74, 70);
			}

			if (lastHighlight == 0) {
				int x = 30;
				// Draws stageCount icons 30 pixels apart from x = 30, an arrow frame between
				// neighbours, and frame 61 over every stage before the current one.
				for (int pos = 0; pos < stageCount; pos++) {
					sprites[24].drawFrame(graphics, saveData[66 + pos] - 1, x, 140, 0, 0, -1);
					if (pos < stageCount - 1) {
						sprites[24].drawFrame(graphics, 60, x + 18, 142, 0, 0, -1);
					}
					if (pos < stageIndex) {
						sprites[24].drawFrame(graphics, 61, x, 140, 0, 0, -1);
					}
					x += 30;
				}
				paintMenu(0);
				int pending;
				// The pending count blinks: frameTime % 8 of 0 to 3 draws it, 4 to 7 fills the
				// same box instead.
				if ((pending = sumFlags()) > 0) {
					if (frameTime % 8L < 4L) {
						drawTextAt("(" + pending + ")", 137, 178, 8192);
					} else {
						drawCenteredText(0, -1, 137, 178, 35, 8);
					}
				}
				drawPanel(true, 74, 70);
			} else if (lastHighlight == 1) {
				if (mode == 2) {
					drawTextAt(strings[135], 88, 140, 16);
				} else {
					// Stages 3 to 7 and 8 to 12 both map onto string indices 192 to 196, and
					// stages 1 to 2 use index 186 followed by the stage number.
					int textIdx = -1;
					if (saveData[20] < 3) {
						textIdx = 186;
					}
					if (saveData[20] < 8 && saveData[20] >= 3) {
						textIdx = 192 + saveData[20] - 3;
					} else if (saveData[20] >= 8) {
						textIdx = 192 + saveData[20] - 8;
					}
					if (textIdx > 0) {
						if (textIdx == 186) {
							drawTextAt(strings[textIdx] + " " + (stageIndex + 1), 88, 140, 16);
						} else {
							drawTextAt(strings[textIdx], 88, 140, 16);
						}
					}
					drawTextAt(strings[175], 25, 160, 8192);
					drawTextAt(strings[176], 25, 175, 8192);
					// Matches the split in difficultyTimes: difficulty2 of 3 or less is a time
					// limit, larger values are a hit count.
					if (difficulty2 <= 3) {
						drawTextAt(strings[177], 151, 160, 8224);
					} else {
						drawTextAt(strings[178], 151, 160, 8224);
					}
					drawTextAt(strings[58 + difficulty2], 151, 175, 8224);
				}
				drawPanel(true, 74, -1);
			}
		}

		// Cleared after painting, so later frames take the partial repaint path until a key sets
		// it again.
		redraw = false;
		// Toggles between views 0 and 2; in view 1 this key only forces a redraw.
		if (isKeyPressed(1048576)) {
			if (lastHighlight == 0) {
				lastHighlight = 2;
				resetSelection();
			} else if (lastHighlight == 2) {
				lastHighlight = 0;
			}
			redraw = true;
			return;
		}
		if (isKeyPressed(2105360)) {
			redraw = true;
			if (lastHighlight == 2) {
				setScreen(19, 0);
				releaseSprite(26);
				resetSelection();
			} else if (cursor == 1) {
				setScreen(62, 0);
				saveOrRestoreStats(-1);
				currentSlot = 0;
				cursorIndex = 5;
				saveDirty = false;
			} else {
				// The first confirm moves view 0 to view 1 and applies the difficulty, returning
				// early so sprite 26 stays loaded for the next frame.
				if (lastHighlight == 0) {
					lastHighlight = 1;
					difficulty2 = difficultyMap[stageIndex];
					if (difficulty2 <= 3) {
						gameStartTime = difficultyTimes[difficulty2];
					} else {
						maxHits = difficultyTimes[difficulty2];
					}
					return;
				} else if (mode == 2) {
					difficulty = 16;
					selectedItem = saveData[66];
					levelRow = 0;
					levelCol = 0;
					pendingAction = -1;
					creditsCount = saveData[65];
				} else if (mode == 0 || mode == 3) {
					difficulty = 4;
					levelRow = Actor.randomInt(0, 3);
					levelCol = Actor.randomInt(0, 3);
					// Column 1 is rerolled to an even value when saveData[64] is too low for the
					// row: a value of 0 always rerolls, below 6 it rerolls rows 0 and 1, and below
					// 11 it rerolls row 0.
					if (levelCol == 1 && (saveData[64] == 0 || saveData[64] < 6 && levelRow < 2 || saveData[64] < 11 && levelRow == 0)) {
						levelCol = Actor.randomInt(0, 2) * 2;
					}
					maxHits = difficultyTimes[difficulty2];
					pendingAction = -1;
				}
				if (mode != -1) {
					// Below stage 8 card 0 is used; from stage 8 the card is saveData[73] + 41.
					currentCard = saveData[20] < 8 ? 0 : saveData[73] + 41;
					difficulty3 = saveData[18];
					setScreen(86, 0);
					actionPending = true;
				}
				releaseSprite(26);
			}

		} else if (isKeyPressed(1025) && lastHighlight == 0) {
			// Adding 2 - 1 before the modulo keeps the result non-negative, so the cursor wraps
			// from 0 to 1.
			cursor = (cursor + 2 - 1) % 2;
			redraw = true;
		} else if (isKeyPressed(65538) && lastHighlight == 0) {
			cursor = (cursor + 1) % 2;
			redraw = true;
		}
	}

	/**
	 * Refills the route bytes only when starting stage 1, 3 or 8; any other stage keeps the
	 * current route, and the record is always written afterwards.
	 */
	private static void initLevelData() {
		byte index;
		if (saveData[20] == 1) {
			// Stage 1 takes the indexTable pair for saveData[73] and stores it 1-based;
			// saveData[73] = 2 gives 25 and 18.
			saveData[66] = (byte) (indexTable[saveData[73] * 2] + 1);
			saveData[67] = (byte) (indexTable[saveData[73] * 2 + 1] + 1);
		} else if (saveData[20] == 3) {
			for (int slot = 0; slot <= 4; slot++) {
				// Slot s draws from a band starting at (4 - s) * 8, so slot 0 lies in the highest
				// band and slot 4 in the lowest.
				saveData[66 + slot] = (byte) ((4 - slot) * 8 + Actor.randomInt(0, 8) + 1);
			}
		} else if (saveData[20] == 8) {
			for (int i = 0; i <= 4; i++) {
				// Rerolls while the pick equals saveData[73]; slot i picks from the pair starting
				// at (4 - i) * 2 and is stored plus 41.
				while ((index = (byte) Actor.randomInt((4 - i) * 2, (4 - i) * 2 + 2)) == saveData[73]) {
				}
				saveData[66 + i] = (byte) (index + 40 + 1);
			}
		}
		loadSaveRecord(true);
	}

	/**
	 * Shows a result page chosen by stage and by whether clearCount equals resultCode; the first
	 * confirm moves keyState to its second page, and the second confirm rebuilds the route and
	 * returns to screen 71.
	 */
	private static void updateResults() {
		if (saveData[20] == 13) {
			if (clearCount == resultCode) {
				if (keyState == 0) {
					drawTextAt(strings[180], 88, 115, 16);
					drawTextAt(strings[181], 88, 80, 16);
				} else {
					drawText(strings[183] + " " + strings[185], 88, 80, -1509949168);
				}
			} else if (keyState == 0) {
				drawTextAt(strings[182], 88, 80, 16);
			} else {
				drawText(strings[184] + " " + strings[185], 88, 80, -1509949168);
			}
		} else if (saveData[20] == 8) {
			if (keyState == 0) {
				if (clearCount == resultCode) {
					drawTextAt(strings[180], 88, 115, 16);
				}
				drawTextAt(strings[181], 88, 80, 16);
			} else {
				drawCountText(191, 88, 45, -1509949168);
			}
		} else if (saveData[20] == 3) {
			if (keyState == 0) {
				drawTextAt(strings[181], 88, 80, 16);
			} else {
				drawTextAt(strings[190], 88, 45, -1509949168);
			}
		}

		drawPanel(true, 69, -1);
		if (isKeyPressed(2105360)) {
			if (keyState == 1) {
				// Same stage 13 reset as in updateMenu, made before initLevelData so the route is
				// rebuilt for the restart stage.
				if (saveData[20] == 13) {
					saveData[20] = 3;
					if (saveData[19] == 0) {
						saveData[20] = 1;
					}
					saveData[71] = 0;
					saveData[72] = 0;
				}
				initLevelData();
				setScreen(71, 0);
			} else {
				keyState = 1;
			}
		}
	}

	/**
	 * Depending on confirmed or actionPending, one key starts a round or restarts from stage 1
	 * with a fresh route; the other resets the round and, when confirmed, writes saveData[5] = 1
	 * to the record.
	 */
	private static void updateTitle() {
		paintPanel(false);
		if (redraw) {
			waitFrames(119);
			drawPanel(false, -1, -1);
		}
		redraw = false;
		if (isKeyPressed(1048576)) {
			if (confirmed) {
				startRound(true);
			} else if (actionPending) {
				saveData[20] = 1;
				initLevelData();
				setScreen(71, 0);
			}
		} else if (isKeyPressed(2105360)) {
			resetRound2();
			if (confirmed) {
				saveData[5] = 1;
				loadSaveRecord(true);
			}
		}
	}

	/**
	 * Frees a loaded sprite before clearing its slot; an empty slot is simply left null.
	 */
	private static void releaseSprite(int id) {
		if (sprites[id] != null) {
			sprites[id].free();
		}
		sprites[id] = null;
	}

	/**
	 * Paints the playfield, then, when withBoard is set, the overlays, status and the current item
	 * animation.
	 */
	private static void drawField(boolean withBoard) {
		drawRect(graphics, 0, 19, 176, 185);
		// The hit effect is drawn at most once per flag set, since the flag is cleared right
		// after.
		if (Unit.hitEffectPending) {
			if (units[loadCounter].hitType == 1) {
				drawSpriteFrame(10, 2, frameTime,
						Actor.toScreenX(units[loadCounter].posX),
						Actor.toScreenY(units[loadCounter].posY), 0, -1);
			} else if (units[loadCounter].hitType == 3) {
				drawSpriteFrame(10, 3, frameTime,
						Actor.toScreenX(units[loadCounter].posX),
						Actor.toScreenY(units[loadCounter].posY), 0, -1);
			}

			Unit.hitEffectPending = false;
		}

		// activeSlots codes are 0 to 7 for units, 8 to 11 for bullets and 12 for the boss,
		// matching its 13 entries; the order after sorting sets the drawing order.
		sortByValue();
		for (int i = 0; i < activeSlots.length; i++) {
			if (activeSlots[i] < 8) {
				units[activeSlots[i]].paint(graphics, withBoard && Unit.pauseCounter == 0);
			} else if (activeSlots[i] < 12) {
				bullets[activeSlots[i] - 8].paint(graphics, withBoard);
			} else {
				boss.paint(graphics, withBoard && Unit.pauseCounter == 0);
			}
		}

		if (withBoard) {
			if (timers[0] >= 100 && !Unit.actionLocked && !gameOver
					&& boss.targetIndex >= 0 && boss.targetIndex <= 7
					&& units[boss.targetIndex].state == 2
					&& units[boss.targetIndex].action != 20
					&& units[boss.targetIndex].action != 21
					&& boss.mode == 1) {
				drawSpriteFrame(10, 31, frameTime, 176, 204, 0, -1);
			}

			if (difficulty != 16) {
				paintStatus();
			} else if (difficulty == 16 && bossPhase <= 1) {
				drawHud();
			}

			if (animState >= 0) {
				// While an action is pending, states 1 to 24 are rounded up to the next multiple
				// of 3, so 4 becomes 6 and 3 stays 3.
				if (pendingAction >= 0 && animState >= 1 && animState <= 24
						&& animState % 3 != 0) {
					animState = (animState / 3 + 1) * 3;
				}
				// States 1, 2 and 13 to 21 are dropped while a timer slot is active.
				if (activeTimerSlot >= 0
						&& (animState == 1 || animState == 2
						|| animState >= 13 && animState <= 21)) {
					animState = -1;
				} else {
					items[0].setAnimation(animState, 0);
					if (!items[0].animationDone) {
						// positions are kept in 8-bit fixed point
						items[0].posX =
								cameraX + 88 + sprites[13].getFrameOffsetX(
								items[0].animation, items[0].frame) << 8;
						items[0].posY =
								cameraY + 102 + sprites[13].getFrameOffsetY(
								items[0].animation, items[0].frame) << 8;
						items[0].paint(graphics, true);
					} else {
						animState = -1;
						items[0].animationDone = false;
					}
				}
			}
			sprites[10].paintFrame(graphics, 2, 1, 197, 0, 0, 0, 0, -1);
		}

		if (hasBoss) {
			playerShip.paint(graphics, withBoard);
		}

		// Blanks the edge strips uncovered by the camera offset: cameraOffsetX = 6 fills x 170 to
		// 176, while -6 fills x 0 to 6.
		if (shotCount >= 0) {
			drawCenteredText(0, -1, cameraOffsetX < 0
					? 0 : 176 - cameraOffsetX, 0, cameraOffsetX < 0
					? -cameraOffsetX : cameraOffsetX, 204);
			drawCenteredText(0, -1, 0, cameraOffsetY < 0
					? 0 : 204 - cameraOffsetY, 176, cameraOffsetY < 0
					? -cameraOffsetY : cameraOffsetY);
		}
	}

	/**
	 * Paints the status band between y 160 and 188, with five line pairs drawn inward from both
	 * edges, then the notes and the bar.
	 */
	private static void drawHud() {
		drawCenteredText(5904640, -1, 0, 160, 176, 29);
		graphics.setColor(993109);
		drawLine(0, 160, 176, 160);
		drawLine(0, 188, 176, 188);
		graphics.setColor(7834029);
		drawLine(0, 161, 176, 161);
		drawLine(0, 187, 176, 187);
		graphics.setColor(4149626);
		drawLine(0, 162, 176, 162);
		drawLine(0, 186, 176, 186);
		graphics.setColor(2505577);
		drawLine(0, 163, 176, 163);
		drawLine(0, 185, 176, 185);
		graphics.setColor(1388125);
		drawLine(0, 164, 176, 164);
		drawLine(0, 184, 176, 184);
		drawSpriteFrame(10, 21, frameTime, 88, 262, 0, -1);
		if (updateNotes()) {
			if (activeSound >= 0) {
				drawSpriteFrame(10, 22, activeSound, 88, 262, 0, -1);
				// activeSound works as a frame counter for animation 22 and goes back to -1 after
				// its last frame.
				++activeSound;
				if (activeSound >= sprites[10].getFrameCount(22)) {
					activeSound = -1;
				}
			}

			// Each row holds a frame or a negative value, an x position and a flag; rows before
			// bulletStart are skipped.
			for (int note = bulletStart; note < bulletTable.length; note = note + 1) {
				if (bulletTable[note][2] == 1) {
					if (bulletTable[note][0] >= 0) {
						graphics.setColor(13395524);
						drawDot(bulletTable[note][1] + 9, 166,
								bulletSpeed * 8, 17, 11, 11);
						graphics.setColor(16685414);
						drawDot(bulletTable[note][1] + 12, 169,
								bulletSpeed * 8 - 6, 11, 11, 11);
					} else if (bonusPoints > 0 && bonusPoints <= 6) {
						drawRect(graphics, 48, 160, 100, 60);
						graphics.setColor(frameTime % 2L == 1L ? 13395524 : 16685414);
						drawDot(44, 166, bulletSpeed * 8 + bulletTable[note][1] + 9 - 44,
								17, 11, 11);
						graphics.setColor(frameTime % 2L == 0L ? 13395524 : 16685414);
						drawDot(47, 169, bulletSpeed * 8 - 6 + bulletTable[note][1] + 12 - 47,
								11, 11, 11);
						drawRect(graphics, 0, 0, 176, 204);
					}
				}

				if (bulletTable[note][0] >= 0) {
					drawSpriteFrame(10, bulletTable[note][0],
							frameTime, bulletTable[note][1], 165, 0, -1);
				}
			}

			drawSpriteFrame(10, 21, frameTime, 88, 262, 0, -1);
		} else if (chainCount > 0) {
			if (chainCount % 2 == 0) {
				drawCenteredText(barColor, -1, 0, 160, 176, 29);
				graphics.setColor(993109);
				drawLine(0, 160, 176, 160);
				drawLine(0, 188, 176, 188);
				graphics.setColor(7834029);
				drawLine(0, 161, 176, 161);
				drawLine(0, 187, 176, 187);
				graphics.setColor(4149626);
				drawLine(0, 162, 176, 162);
				drawLine(0, 186, 176, 186);
				graphics.setColor(2505577);
				drawLine(0, 163, 176, 163);
				drawLine(0, 185, 176, 185);
				graphics.setColor(1388125);
				drawLine(0, 164, 176, 164);
				drawLine(0, 184, 176, 184);
			}

			--chainCount;
		}

		// the bar blinks while the shown value still moves towards its target
		int flashOffset = coinCount != healthTarget
				&& frameTime % 2L == 0L ? 5 : 0;
		// Eases the shown value toward its target: within 4 it snaps, otherwise it moves a fifth
		// of the gap, so 50 toward 100 goes 60, 68, 74.
		if (healthTarget - coinCount > -5
				&& healthTarget - coinCount < 5) {
			coinCount = healthTarget;
		} else {
			coinCount += (healthTarget - coinCount) / 5;
		}

		drawCenteredText(0, 16777215, 36, 14, 103, 7);
		drawCenteredText(Palette.barBackColors[4 + flashOffset], -1, 38, 15, 100, 5);
		// The multiply and divide by 100 cancel out; the last segment takes the remainder, so
		// coinCount 50 gives 16, 16 and 18 pixels starting at x = 38.
		int segmentWidth = coinCount / 3 * 100 / 100;

		for (int segment = 0; segment < 3; ++segment) {
			if (segment == 2) {
				drawCenteredText(Palette.barFillColors[segment + flashOffset], -1,
						38 + segment * segmentWidth, 15, coinCount * 100
						/ 100 - 2 * segmentWidth, 5);
			} else {
				drawCenteredText(Palette.barFillColors[segment + flashOffset], -1,
						38 + segment * segmentWidth, 15, segmentWidth, 5);
			}
		}

		// The empty part is split the same way after the fill, so both parts together span 100
		// pixels when coinCount is 0 to 100.
		segmentWidth = (100 - coinCount) / 3 * 100 / 100;

		for (int segment = 0; segment < 3; ++segment) {
			if (segment == 2) {
				drawCenteredText(Palette.barBackColors[segment + flashOffset], -1,
						38 + coinCount * 100 / 100 + segment * segmentWidth,
						15, (100 - coinCount) * 100 / 100 - 2 * segmentWidth, 5);
			} else {
				drawCenteredText(Palette.barBackColors[segment + flashOffset], -1,
						38 + coinCount * 100 / 100 + segment * segmentWidth,
						15, segmentWidth, 5);
			}
		}

		drawSpriteFrame(10, 25, frameTime, 38 + coinCount * 100 / 100, 17, 0, -1);
	}

	/**
	 * Each call runs one loading step chosen by introStep; an exception skips the increment, so
	 * the same step runs again on the next call.
	 */
	private static void loadAssets() {
		try {
			if (introStep == 0) {
				drawCenteredText(0, -1, 0, 0, 176, 204);
				loadSaveRecord(false);
				loadSaveRecord(true);
				initResources();
				backgroundImage = Image.createImage(strings[45]);
				iconImage = Image.createImage(strings[46]);
			} else if (introStep == 1) {
				releaseGroup(3);
				sprites = new Sprite[33];
				sprites[11] = new Sprite(loadUnitPositions(openResource(strings[18]), 0), 0);
				sprites[11].loadFrames(0, 0, -1, -1, false);
				sprites[11].loadFrames(1, 0, -1, -1, false);
				sprites[11].loadFrames(2, 0, -1, -1, true);
				sprites[21] = new Sprite(loadUnitPositions(openResource(strings[28]), 0), 0);
				sprites[21].loadFrames(0, 0, -1, -1, true);
				sprites[23] = new Sprite(loadUnitPositions(openResource(strings[30]), 0), 0);
				sprites[23].loadFrames(0, 0, -1, -1, false);
				sprites[23].loadFrames(1, 0, -1, -1, true);
			} else {
				prepareGame();
				loadDataTable();
				background = Image.createImage("/splash.png");
				// introStep ends at 1, not 0, because of the increment that follows.
				screenState = 1;
				introStep = 0;
			}

			++introStep;
		} catch (Exception e) {
		}
	}

	/**
	 * Both keys move to screen 29 and restart frameTime, one storing 1 in saveData[1] and queueing
	 * key 0, the other storing 0.
	 */
	private static void updateSplash() {
		drawCenteredText(0, -1, 0, 0, 176, 204);
		waitFrames(128);
		drawPanel(true, 68, 71);
		if (isKeyPressed(2105360)) {
			screenState = 29;
			frameTime = 0L;
			saveData[1] = 1;
			queuePendingKey(0);
		} else if (isKeyPressed(1048576)) {
			screenState = 29;
			saveData[1] = 0;
			frameTime = 0L;
		}
	}

}
