package STFO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Menu screens: match statistics, team selection, stat point allocation,
// appearance editor and teammate selection.
public class GameCanvas2 extends Canvas implements Runnable
{
	public static int gameState = 0;
	public static Graphics graphics;
	public static boolean running;
	public static boolean paused = false;
	public static long clockMillis;
	public static long frameCounter;
	public static int currentKeys;
	public static int keyHoldFrames;
	public static SpriteSheet[] sprites;
	public static final int[] DURATIONS_BY_ID = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};
	static int stateStep;
	static Sprite[] actors;
	static long stateTimer;
	static short[] matchStats;
	static int x;
	static int y = 0;
	static int z = 0;
	static int awayTeam;
	static int homeTeam;
	static int pickingSide;
	static int teamPage;
	static int auxValue;
	static int auxCounter = 0;
	static int auxIndex = 0;
	public static int sharedValue;
	public static int secondSharedValue;
	public static int auxMode = 0;
	public static int auxModeArg = 0;
	static byte[] teamRatings = null;
	static byte[] savedMemberStats;
	static String[] strings;
	public static int currentMenu;
	public static int menuSelection;
	static int headerId;
	public static int selectedIndex = -1;
	public static int configValue = 5;
	public static String customTeamName;
	public static String[] memberNames = new String[4];
	static byte[] saveData = new byte[134];
	static boolean statsChanged = false;
	public static int memberIndex;
	public static byte[][] memberStats;
	public static int statCursor = 0;
	// Stat indices inside a member's stat row, per member
	public static final int[][] STAT_SLOTS = {{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
	// String ids of the stat labels, per member
	public static final int[][] STAT_LABEL_IDS = {{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117},
			{114, 115, 118, 119}};

	static void drawMatchStats()
	{
		headerId = 166;
		drawBackground(false);
		drawText(strings[329], 10, 65, 8192);
		drawText(strings[178], 230, 65, 8224);
		int unusedValue = 0;
		// The last away value is the remainder of the last home value to 100
		matchStats[17] = (short) (100 - matchStats[8]);
		// Home values are at 0..8 and away values at 9..17. The larger value in a row gets the
		// highlight flag added to its draw flags; a tie highlights neither.
		for (int row = 0; row < 9; row++)
		{
			drawText(strings[167 + row], 120, 80 + row * 22, 8208);
			int homeHighlight = 0;
			if (matchStats[0 + row] > matchStats[9 + row])
			{
				homeHighlight = 1;
			}
			drawText(new StringBuffer().append("").append(matchStats[0 + row]).toString(), 10, 80 + row * 22, 8192 + homeHighlight);
			int awayHighlight = 0;
			if (matchStats[9 + row] > matchStats[0 + row])
			{
				awayHighlight = 1;
			}
			drawText(new StringBuffer().append("").append(matchStats[9 + row]).toString(), 230, 80 + row * 22, 8224 + awayHighlight);
		}
		if (isKeyPressed(2105360))
		{
			gameState = 22;
			stateTimer = 0L;
			stateStep = 1;
		}
		drawSoftKeys(true, 74, -1);
	}

	static void updateTeamSelect()
	{
		if (teamRatings == null)
		{
			byte[] data = decompress(openResource(strings[44]), 73);
			// 412 bytes is a 4-byte header plus 51 teams of 8 bytes. Each team has four two-byte
			// ratings at 4 + team*8 + 2*stat. The array is set to null on leaving, so the next
			// visit reloads it.
			teamRatings = new byte[412];
			System.arraycopy(data, 0, teamRatings, 0, teamRatings.length);
		}
		int cursor = pickingSide == 0 ? homeTeam : awayTeam;
		// Team 50 can only be selected once saveData[17] is nonzero, and it is set to 1 when the
		// squad is finished.
		int teamLimit = saveData[17] == 0 ? 50 : 51;
		headerId = 82;
		drawBackground(false);
		drawRect(0, -1, 22, 64, 120, 36);
		if (pickingSide == 1)
		{
			drawRect(0, -1, 106, 120, 120, 36);
		}
		if (pickingSide == 0)
		{
			drawRect(16502133, -1, 17, 59, 120, 36);
		}
		else
		{
			drawRect(6048337, -1, 17, 59, 120, 36);
			drawRect(16502133, -1, 101, 115, 120, 36);
		}
		for (int stat = 0; stat < 4; stat++)
		{
			drawRect(0, -1, 95, 63 + stat * 8, 30, 4);
			drawRect(16748544, -1, 95, 63 + stat * 8, readUnsignedShortBE(teamRatings, 4 + homeTeam * 8 + 2 * stat) * 30 / 30, 4);
			if (pickingSide == 1)
			{
				drawRect(0, -1, 114, 119 + stat * 8, 30, 4);
				drawRect(16748544, -1, 114, 119 + stat * 8, readUnsignedShortBE(teamRatings, 4 + awayTeam * 8 + 2 * stat) * 30 / 30, 4);
			}
		}
		drawText("A", 134, 61, 8224);
		drawText("D", 134, 69, 8224);
		drawText("S", 134, 77, 8224);
		drawText("C", 134, 85, 8224);
		if (pickingSide == 1)
		{
			drawText("A", 105, 117, 8192);
			drawText("D", 105, 125, 8192);
			drawText("S", 105, 133, 8192);
			drawText("C", 105, 141, 8192);
		}
		// Team 50 is the custom team, which shows the flag stored in the save data
		int homeFlag = homeTeam == 50 ? (int) saveData[74] : homeTeam;
		drawRect(0, -1, 24, 65, 18, 14);
		sprites[25].drawFrame(graphics, homeFlag, 22, 63, 0, 0, -1);
		drawText(homeTeam == 50 ? customTeamName : strings[237 + homeFlag], 20, 84, 8192);
		if (pickingSide == 1)
		{
			drawText(strings[179], 110, 100, 16);
			int awayFlag = awayTeam == 50 ? (int) saveData[74] : awayTeam;
			drawRect(0, -1, 199, 121, 18, 14);
			sprites[25].drawFrame(graphics, awayFlag, 197, 119, 0, 0, -1);
			drawText(awayTeam == 50 ? customTeamName : strings[237 + awayFlag], 219, 140, 8224);
		}
		drawRect(5183488, -1, 0, 160, 240, 100);
		sprites[25].drawFrameRegion(graphics, teamPage, 120, 164, 0, 0, 0, 0, -1);
		sprites[13].drawFrameRegion(graphics, 3, 222, 165, 0, 0, 0, 0, -1);
		sprites[13].drawFrameRegion(graphics, 4, 222, 245, 0, 0, 0, 0, -1);
		if (saveData[17] != 0 && teamPage == 1)
		{
			sprites[25].drawFrame(graphics, saveData[74], 77, 184, 0, 0, -1);
		}
		// The grid has 8 columns of 23x19-pixel cells. Teams 40 and above are on page 1 and are
		// drawn at cursor-40, so 48..50 sit on that page's second row.
		if (cursor >= 40)
		{
			drawText(strings[103], 3, 146, 0);
			// The cursor alternates between two colours every 5 frames.
			drawRect(-1, frameCounter % 10L < 5L ? 65280 : 16777215, 30 + (cursor - 40) % 8 * 23, 164 + (cursor - 40) / 8 * 19, 19, 14);
		}
		else
		{
			drawText(strings[192], 3, 146, 0);
			drawRect(-1, frameCounter % 10L < 5L ? 65280 : 16777215, 30 + cursor % 8 * 23, 164 + cursor / 8 * 19, 19, 14);
		}
		if (!isKeyPressed(2097152) && !isKeyPressed(8208))
		{
			if (isKeyPressed(1048576))
			{
				// Back while picking away returns to home picking on home's page. Back from home
				// leaves the screen and drops the ratings.
				if (pickingSide == 1)
				{
					pickingSide = 0;
					teamPage = homeTeam >= 40 ? 1 : 0;
				}
				else
				{
					setScreen(24, 0, true);
					releaseSprite(26);
					teamRatings = null;
				}
				return;
			}
			if (isKeyPressed(1025))
			{
				int previous = cursor;
				// Moving up from the top row wraps to 48 plus the column, clamped to the last
				// team. With team 50, column 5 lands on 50; without it, column 1 lands on 49.
				if (cursor >= 8)
				{
					cursor -= 8;
					if (cursor < 40 && previous >= 40)
					{
						teamPage--;
					}
				}
				else
				{
					if (saveData[17] != 0)
					{
						cursor = cursor > 2 ? 50 : 48 + cursor;
					}
					else
					{
						cursor = cursor > 1 ? 49 : 48 + cursor;
					}
					teamPage = 1;
				}
			}
			if (isKeyPressed(65538))
			{
				int previous = cursor;
				if (cursor < 48)
				{
					if (cursor < 48)
					{
						cursor += 8;
					}
					if (cursor >= teamLimit)
					{
						cursor = teamLimit - 1;
					}
					if (cursor >= 40 && previous < 40)
					{
						teamPage++;
					}
				}
				else
				{
					// Moving down from 48..50 wraps to the same column on the top row of page 0.
					cursor -= 48;
					teamPage = 0;
				}
			}
			if (isKeyPressed(4100))
			{
				// Left from column 0 wraps to column 7 of the same row; from 48 it wraps to the
				// last team instead.
				if (cursor % 8 == 0)
				{
					if (cursor == 48)
					{
						cursor = teamLimit - 1;
					}
					else
					{
						cursor = cursor + 8 - 1;
					}
				}
				else
				{
					cursor--;
				}
			}
			if (isKeyPressed(16392))
			{
				// Right from column 7 wraps to column 0; the last team wraps back to 48.
				if (cursor % 8 == 7)
				{
					cursor = cursor + 1 - 8;
				}
				else if (cursor == teamLimit - 1)
				{
					cursor = 48;
				}
				else
				{
					cursor++;
				}
			}
			if (pickingSide == 0)
			{
				homeTeam = cursor;
			}
			else
			{
				awayTeam = cursor;
			}
			drawSoftKeys(true, 74, 75);
			return;
		}
		if (pickingSide == 0)
		{
			pickingSide = 1;
			// Away starts on the team after home, wrapping to 0 past the last selectable team.
			awayTeam = homeTeam >= teamLimit - 1 ? 0 : homeTeam + 1;
			teamPage = awayTeam >= 40 ? 1 : 0;
		}
		else
		{
			// Converts to the numbering used after this screen. Team n becomes n+1 and the custom
			// team 50 becomes 0, e.g. 0→1, 49→50, 50→0.
			homeTeam = homeTeam == 50 ? 0 : homeTeam + 1;
			awayTeam = awayTeam == 50 ? 0 : awayTeam + 1;
			gameState = 14;
			teamRatings = null;
		}
		drawSoftKeys(true, 74, 75);
	}

	static void updateStatAllocation()
	{
		drawBackground(false);
		int listTop = 115;
		// Rows 0..3 are stats, row 4 is the distribute entry and row 5 is the member switcher. Row
		// 5 exists only when saveData[20] is nonzero.
		int itemCount = saveData[20] == 0 ? 5 : 6;
		int lastMember = 3;
		// Free points are a two-byte value at offset 11 of the member's stat row. Every change
		// below writes it back, so the row and the display stay in step.
		int freePoints = readUnsignedShortBE(memberStats[memberIndex], 11);
		drawRect(0, -1, 0, 189, 240, 16);
		if (statCursor == 4)
		{
			drawSprite(22, 0, frameCounter, 3, 191, 0, -1);
		}
		drawText(strings[120], 230, 191, 32 + (statCursor == 4 ? frameCounter % 6L < 3L ? 0 : 1 : 0));
		if (statCursor == 5)
		{
			drawRect(0, -1, 0, 73, 240, 17);
			sprites[13].drawFrameRegion(graphics, 1, 40, 73, 0, 0, 0, 0, -1);
			sprites[13].drawFrameRegion(graphics, 2, 200, 73, 0, 0, 0, 0, -1);
		}
		drawText(memberNames[memberIndex], 120, 75, 16);
		drawRect(0, -1, 0, listTop - 8, 240, 68);
		drawSoftKeys(true, 74, 75);
		drawText(new StringBuffer().append(strings[121]).append(" ").append(freePoints).toString(), 120, 237, 16);
		if (saveData[20] == 0)
		{
			if (memberIndex == 0)
			{
				drawMessage(new StringBuffer().append(strings[236]).append(" 3/3").toString());
			}
			else
			{
				drawMessage(new StringBuffer().append(strings[208]).append("-").append(memberIndex).append("   3/3").toString());
			}
		}
		else
		{
			drawMessage(strings[123]);
		}
		for (int row = 0; row < 4; row++)
		{
			if (statCursor == row)
			{
				drawRect(10062471, -1, 0, listTop + row * 15 - 1 - 2, 240, 14);
				drawSprite(22, 0, frameCounter, 3, listTop + row * 15 - 2, 0, -1);
			}
			drawText(strings[STAT_LABEL_IDS[memberIndex][row]], 110, listTop + row * 15 + 0, 8224);
			drawText(new StringBuffer().append("").append(memberStats[memberIndex][STAT_SLOTS[memberIndex][row]]).append("%").toString(), 203,
					listTop + row * 15 + 0, 8224);
			// Bar: background, current value, then the minimum stored in the save data
			drawRect(6776679, -1, 125, listTop + row * 15 + 1, 50, 5);
			drawRect(13303627, -1, 125, listTop + row * 15 + 1, memberStats[memberIndex][STAT_SLOTS[memberIndex][row]] * 50 / 100, 5);
			drawRect(3003136, -1, 125, listTop + row * 15 + 1, saveData[82 + memberIndex * 13 + STAT_SLOTS[memberIndex][row]] * 50 / 100, 5);
		}
		if (statCursor < 5)
		{
			drawRect(0, -1, 0, 253, 240, 15);
			// Help strings follow the label ids: labels 114..119 map to 210..215, and the
			// distribute row uses 216.
			drawWrappedText(strings[statCursor == 4 ? 216 : 210 + STAT_LABEL_IDS[memberIndex][statCursor] - 114], 257, 260, -16768768);
		}
		if (isKeyPressed(8208) && statCursor == 4)
		{
			distributeStatPoints();
		}
		else if (isKeyPressed(2097152))
		{
			// saveData[20] zero means first-time squad setup. Members are confirmed in order 0..3,
			// and the last one sets saveData[17] to 1 and saves.
			if (saveData[20] == 0)
			{
				if (memberIndex == 0)
				{
					backupStats(0);
					// Snapshot of member 0's slots 3, 5, 6, 7 and 12, so going back from the squad
					// menu can restore them.
					savedMemberStats = new byte[5];
					savedMemberStats[0] = memberStats[0][3];
					savedMemberStats[1] = memberStats[0][5];
					savedMemberStats[2] = memberStats[0][6];
					savedMemberStats[3] = memberStats[0][7];
					savedMemberStats[4] = memberStats[0][12];
					saveGame(true);
					setScreen(81, 0, false);
				}
				else if (memberIndex < lastMember)
				{
					backupStats(memberIndex);
					saveGame(true);
					memberIndex++;
					setScreen(60, 0, false);
				}
				else if (memberIndex == lastMember)
				{
					backupStats(lastMember);
					releaseSprite(6);
					releaseSprite(7);
					releaseSprite(8);
					releaseSprite(9);
					setScreen(79, 0, false);
					saveData[17] = 1;
					saveGame(true);
				}
				else
				{
					memberIndex++;
					setScreen(61, 0, false);
				}
			}
			else if (statsChanged)
			{
				setScreen(94, 0, false);
			}
			else
			{
				setScreen(76, 0, false);
			}
		}
		else if (isKeyPressed(1048576))
		{
			if (saveData[20] == 0)
			{
				backupStats(-1);
				setScreen(61, 0, false);
			}
			else
			{
				setScreen(76, 0, false);
			}
		}
		else if (isKeyPressed(1025))
		{
			statCursor = (statCursor + itemCount - 1) % itemCount;
		}
		else if (isKeyPressed(65538))
		{
			statCursor = (statCursor + 1) % itemCount;
		}
		else if ((isKeyHeld(4100) && keyHoldFrames > 6 && keyHoldFrames % 2 == 0 || isKeyPressed(4100)) && statCursor < 4)
		{
			// A stat never drops below the minimum stored in the save data
			if (memberStats[memberIndex][STAT_SLOTS[memberIndex][statCursor]] > saveData[82 + memberIndex * 13 + STAT_SLOTS[memberIndex][statCursor]])
			{
				memberStats[memberIndex][STAT_SLOTS[memberIndex][statCursor]]--;
				freePoints++;
				writeShortBE(memberStats[memberIndex], 11, freePoints);
				statsChanged = true;
			}
		}
		else if ((isKeyHeld(16392) && keyHoldFrames > 6 && keyHoldFrames % 2 == 0 || isKeyPressed(16392)) && statCursor < 4 && freePoints > 0)
		{
			// Each point raises a stat by one, up to 100. Lowering refunds one point, but only
			// above the saved minimum.
			if (memberStats[memberIndex][STAT_SLOTS[memberIndex][statCursor]] < 100)
			{
				memberStats[memberIndex][STAT_SLOTS[memberIndex][statCursor]] = (byte) (memberStats[memberIndex][STAT_SLOTS[memberIndex][statCursor]] + 1);
				freePoints--;
				writeShortBE(memberStats[memberIndex], 11, freePoints);
				statsChanged = true;
			}
		}
		else if (statCursor == 5)
		{
			if (isKeyPressed(4100))
			{
				memberIndex = (memberIndex + 4 - 1) % 4;
				refreshMemberView();
			}
			else if (isKeyPressed(16392))
			{
				memberIndex = (memberIndex + 1) % 4;
				refreshMemberView();
			}
		}
	}

	static void updateStatConfirm()
	{
		drawBackground(false);
		drawTextById(132);
		drawSoftKeys(false, -1, -1);
		if (isKeyPressed(2105360))
		{
			backupStats(3);
			saveGame(true);
			setScreen(76, 0, false);
		}
		else if (isKeyPressed(1048576))
		{
			// Back returns to the allocation screen on member 0 with the cursor on the member
			// switcher.
			setScreen(67, 0, false);
			memberIndex = 0;
			statCursor = 5;
		}
	}

	static void randomizeAppearance()
	{
		saveData[76] = (byte) Sprite.randomRange(0, 3);
		saveData[77] = (byte) Sprite.randomRange(0, 6);
		saveData[79] = (byte) Sprite.randomRange(0, 2);
		saveData[80] = (byte) Sprite.randomRange(0, 6);
		saveGame(true);
		applyHeadStyle();
		applyBodyStyle();
	}

	static void updateAppearanceEditor()
	{
		drawBackground(false);
		// Sheets are loaded on the first frame and that frame ends there. Sheets 6..9 are released
		// on both ways out of this screen.
		if (sprites[6] == null)
		{
			loadAppearanceSprites();
			applyHeadStyle();
			applyBodyStyle();
			return;
		}
		int itemCount = menuItemCount(currentMenu, 5);
		drawMessage(new StringBuffer().append(strings[207]).append(" 2/2").toString());
		int leftArrowX;
		int rightArrowX;
		int arrowY;
		if (menuSelection <= 1)
		{
			leftArrowX = 149;
			rightArrowX = 181;
			arrowY = menuSelection == 0 ? 86 : 116;
		}
		else
		{
			leftArrowX = 115;
			rightArrowX = 209;
			arrowY = 198;
		}
		drawRect(0, -1, 155, 90, 18, 14);
		drawRect(0, -1, 155, 120, 18, 14);
		sprites[25].drawFrame(graphics, saveData[73] + 40, 153, 88, 0, 0, -1);
		sprites[25].drawFrame(graphics, saveData[74], 153, 118, 0, 0, -1);
		drawRect(0, -1, 0, 255, 240, 14);
		drawMenuItems(0);
		if (menuSelection < 6)
		{
			sprites[13].drawFrameRegion(graphics, 1, leftArrowX, arrowY, 0, 0, 0, 0, -1);
			sprites[13].drawFrameRegion(graphics, 2, rightArrowX, arrowY, 0, 0, 0, 0, -1);
		}
		drawRect(0, -1, 113, 169, 94, 75);
		sprites[13].drawFrameRegion(graphics, 5, 160, 227, 0, 0, 0, 0, -1);
		drawSprite(6, 0, frameCounter, 160, 227, 0, -1);
		if (isKeyPressed(2097152))
		{
			saveData[78] = (byte) ((saveData[77] + 2) % 6);
			setScreen(60, 0, false);
		}
		else if (isKeyPressed(1048576))
		{
			setScreen(51, 0, false);
			releaseSprite(6);
			releaseSprite(7);
			releaseSprite(8);
			releaseSprite(9);
		}
		else if (isKeyPressed(8208) && menuSelection == 6)
		{
			randomizeAppearance();
		}
		else if (isKeyPressed(20492))
		{
			int step = isKeyPressed(16392) ? 1 : -1;
			if (menuSelection == 0)
			{
				// Adding the modulus before % keeps the value nonnegative when step is -1. Byte 73
				// cycles 0..9 and is drawn as flag frame 40 plus that value.
				saveData[73] = (byte) ((saveData[73] + 10 + step) % 10);
			}
			else if (menuSelection == 1)
			{
				// Byte 74 cycles within 52..59; e.g. 59 with step +1 gives 52 + (7+8+1)%8 = 52.
				saveData[74] = (byte) (52 + (saveData[74] - 52 + 8 + step) % 8);
			}
			else if (menuSelection == 2)
			{
				saveData[76] = (byte) ((saveData[76] + 3 + step) % 3);
				applyHeadStyle();
			}
			else if (menuSelection == 3)
			{
				saveData[77] = (byte) ((saveData[77] + 6 + step) % 6);
				applyHeadStyle();
				// Byte 78 is always (byte 77 + 2) % 6. It is recomputed here and again on confirm,
				// since randomizing changes byte 77 without updating it.
				saveData[78] = (byte) ((saveData[77] + 2) % 6);
			}
			else if (menuSelection == 4)
			{
				saveData[79] = (byte) ((saveData[79] + 2 + step) % 2);
				applyBodyStyle();
			}
			else if (menuSelection == 5)
			{
				saveData[80] = (byte) ((saveData[80] + 6 + step) % 6);
				applyBodyStyle();
			}
		}
		else if (isKeyPressed(1025))
		{
			menuSelection = (menuSelection + itemCount - 1) % itemCount;
		}
		else if (isKeyPressed(65538))
		{
			menuSelection = (menuSelection + itemCount + 1) % itemCount;
		}
	}

	static void applyHeadStyle()
	{
		if (saveData[76] == 0)
		{
			sprites[6].createImages(0, saveData[77], 0, 4, -1, false);
		}
		else
		{
			// Other styles come from a separate sheet whose frames replace frames 0..4
			int sheetIndex = 6 + saveData[76];
			// Style n reads sheet 6+n, and its image data is dropped once the frames are copied
			// into sheet 6.
			sprites[sheetIndex].createImages(0, saveData[77], 0, -1, -1, false);
			sprites[6].copyFrames(sheetIndex, 0, 4, 0);
			sprites[sheetIndex].imageData = null;
		}
	}

	static void applyBodyStyle()
	{
		if (saveData[79] == 0)
		{
			sprites[6].createImages(0, saveData[80], 5, 17, -1, false);
		}
		else
		{
			// Body style 1 reads sheet 9, whose frames replace frames 5..17 of sheet 6.
			int sheetIndex = 9 + saveData[79] - 1;
			sprites[sheetIndex].createImages(0, saveData[80], 0, -1, -1, false);
			sprites[6].copyFrames(sheetIndex, 5, 17, 0);
			sprites[sheetIndex].imageData = null;
		}
	}

	static void loadAppearanceSprites()
	{
		drawTextById(141);
		sprites[6] = new SpriteSheet(decompress(openResource(strings[12]), 0), 0);
		sprites[6].paletteRows = 1;
		sprites[6].createImageRange(0, 18, -1, -1, false);
		sprites[7] = new SpriteSheet(decompress(openResource(strings[13]), 0), 0);
		sprites[8] = new SpriteSheet(decompress(openResource(strings[14]), 0), 0);
		sprites[7].paletteRows = 1;
		sprites[8].paletteRows = 1;
		sprites[9] = new SpriteSheet(decompress(openResource(strings[15]), 0), 0);
		sprites[9].paletteRows = 1;
	}

	static void updateSquadMenu()
	{
		drawBackground(false);
		int itemCount = menuItemCount(currentMenu, 5);
		drawSoftKeys(false, -1, -1);
		drawMenuItems(0);
		if (isKeyPressed(2105360))
		{
			if (menuSelection == 1)
			{
				memberIndex = 1;
				setScreen(60, 0, false);
			}
			else
			{
				// Each member record is a 2-byte header followed by two-byte values. The offset
				// advances before each read, so member 0's first value is at 38. Members 2..4 read
				// stats 0..9 and the others only 0..7; the remaining stats stay 0. Each value is
				// narrowed to a byte.
				memberStats = new byte[10][13];
				byte[] data = decompress(openResource(strings[44]), 0);
				int offset = 34;
				for (int member = 0; member < 10; member++)
				{
					offset += 2;
					for (int stat = 0; stat < 10; stat++)
					{
						if (member >= 2 && member <= 4 || stat < 8)
						{
							offset += 2;
							memberStats[member][stat] = (byte) readShortBE(data, offset);
						}
					}
				}
				Object unusedRef = null;
				setScreen(84, 0, false);
			}
		}
		else if (isKeyPressed(1048576))
		{
			setScreen(67, 0, false);
			backupStats(-1);
			memberStats[0][3] = savedMemberStats[0];
			memberStats[0][5] = savedMemberStats[1];
			memberStats[0][6] = savedMemberStats[2];
			memberStats[0][7] = savedMemberStats[3];
			memberStats[0][12] = savedMemberStats[4];
			// Resets member 0's minimums: 85, 87, 88, 89 and 94 are 82 plus stat slots 3, 5, 6, 7
			// and 12. This relies on savedMemberStats having been filled when member 0 was
			// confirmed.
			saveData[85] = 35;
			saveData[87] = 35;
			saveData[88] = 35;
			saveData[89] = 35;
			saveData[94] = 10;
			memberIndex = 0;
		}
		else if (isKeyPressed(1025))
		{
			menuSelection = (menuSelection + itemCount - 1) % itemCount;
		}
		else if (isKeyPressed(65538))
		{
			menuSelection = (menuSelection + itemCount + 1) % itemCount;
		}
	}

	static void updateTeammateSelect()
	{
		drawBackground(false);
		drawRect(0, -1, 0, 57, 240, 76);
		sprites[13].drawFrameRegion(graphics, 5, 55, 115, 0, 0, 0, 0, -1);
		drawSprite(6, 0, frameCounter, 55, 115, 0, -1);
		for (int row = 0; row < 4; row++)
		{
			drawText(strings[STAT_LABEL_IDS[memberIndex][row]], 167, 75 + row * 10, 8224);
			drawRect(6776679, -1, 172, 75 + row * 10 + 1, 50, 5);
			drawRect(3003136, -1, 172, 75 + row * 10 + 1, saveData[82 + memberIndex * 13 + STAT_SLOTS[memberIndex][row]] * 50 / 100, 5);
		}
		drawRect(0, -1, 0, 167, 240, 133);
		drawText(strings[208], 120, 173, 16);
		// Offset 10 of each member block holds its choice. 105, 118 and 131 are 82+13*m+10 for
		// members 1, 2 and 3, and the name string id is 329 plus that choice.
		drawText(strings[329 + saveData[105]], 120, 188, 17);
		drawText(strings[329 + saveData[118]], 120, 208, 17);
		drawText(strings[209], 120, 230, 16);
		drawText(strings[329 + saveData[131]], 120, 247, 17);
		int arrowY = memberIndex == 1 ? 188 : memberIndex == 2 ? 208 : 247;
		sprites[13].drawFrameRegion(graphics, 1, 73, arrowY - 2, 0, 0, 0, 0, -1);
		sprites[13].drawFrameRegion(graphics, 2, 167, arrowY - 2, 0, 0, 0, 0, -1);
		if (isKeyPressed(1048576))
		{
			setScreen(81, 0, false);
		}
		else if (isKeyPressed(2105360))
		{
			// Store the chosen names in the save data
			memberNames[1] = strings[329 + saveData[105]];
			// Names are written one byte per char into slots at 37, 46 and 55, nine bytes apart.
			// The high byte of each char is dropped.
			for (int pos = 0; pos < memberNames[1].length(); pos++)
			{
				saveData[37 + pos] = (byte) memberNames[1].charAt(pos);
			}
			memberNames[2] = strings[329 + saveData[118]];
			for (int pos = 0; pos < memberNames[2].length(); pos++)
			{
				saveData[46 + pos] = (byte) memberNames[2].charAt(pos);
			}
			memberNames[3] = strings[329 + saveData[131]];
			for (int pos = 0; pos < memberNames[3].length(); pos++)
			{
				saveData[55 + pos] = (byte) memberNames[3].charAt(pos);
			}
			releaseSprite(6);
			releaseSprite(7);
			releaseSprite(8);
			releaseSprite(9);
			setScreen(79, 0, false);
			saveData[17] = 1;
			saveGame(true);
		}
		else if (isKeyPressed(1025))
		{
			// Only members 1..3 can be picked here; member 0 is skipped in both directions.
			memberIndex--;
			if (memberIndex == 0)
			{
				memberIndex = 3;
			}
			refreshMemberPreview();
		}
		else if (isKeyPressed(65538))
		{
			memberIndex++;
			if (memberIndex == 4)
			{
				memberIndex = 1;
			}
			refreshMemberPreview();
		}
		else if (isKeyPressed(20492))
		{
			int step = isKeyPressed(16392) ? 1 : -1;
			byte currentChoice = saveData[82 + memberIndex * 13 + 10];
			int choice;
			if (memberIndex < 3)
			{
				// Skip the other teammate's choice and choices 3..5
				byte otherChoice = saveData[82 + (memberIndex == 1 ? 2 : 1) * 13 + 10];
				// Cycles choice through 1..10 in the step direction, skipping the other teammate's
				// choice and 3..5, which member 3 uses. Example: current 2 with step +1 gives 3,
				// then 4 and 5 are skipped, ending on 6; current 10 with step +1 wraps to 1.
				for (choice = (currentChoice - 1 + step + 10) % 10 + 1; choice == otherChoice || choice >= 3 && choice <= 5; choice = (choice - 1 + step + 10) % 10 + 1) {}
			}
			else
			{
				// Member 3 cycles only 3..5, assuming the stored choice is already in that range.
				// Example: 5 with step +1 gives (5-3+1+3)%3+3 = 3; 3 with step -1 gives 5.
				choice = (currentChoice - 3 + step + 3) % 3 + 3;
			}
			for (int stat = 0; stat < 13; stat++)
			{
				// Choice n (1..10) copies all 13 bytes of memberStats row n-1 into this member's
				// save block at 82 + memberIndex*13.
				saveData[82 + memberIndex * 13 + stat] = memberStats[choice - 1][stat];
			}
			saveData[82 + memberIndex * 13 + 10] = (byte) choice;
			// Byte 81 is rebuilt from zero. Bit 1 is set if any member has 0 at offset 2 of its
			// block, and bit 2 if any member has 1 there.
			saveData[81] = 0;
			for (int member = 0; member < 4; member++)
			{
				if (saveData[82 + member * 13 + 2] == 0)
				{
					saveData[81] |= 1;
				}
				else if (saveData[82 + member * 13 + 2] == 1)
				{
					saveData[81] |= 2;
				}
			}
			refreshMemberPreview();
		}
		drawSoftKeys(true, 74, 75);
	}

	static void randomizeMemberLooks()
	{
		int base = 82 + memberIndex * 13;
		saveData[base + 0] = (byte) Sprite.randomRange(0, 4);
		saveData[base + 1] = (byte) Sprite.randomRange(0, 5);
		saveData[base + 2] = (byte) Sprite.randomRange(0, 2);
		saveGame(true);
		applyMemberLooks();
		refreshMemberPreview();
		// Rebuilt the same way as in teammate selection, because offset 2 of this member's block
		// may have changed.
		saveData[81] = 0;
		for (int member = 0; member < 4; member++)
		{
			if (saveData[82 + member * 13 + 2] == 0)
			{
				saveData[81] |= 1;
			}
			else if (saveData[82 + member * 13 + 2] == 1)
			{
				saveData[81] |= 2;
			}
		}
	}
}
