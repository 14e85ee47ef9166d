package STFO;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameCanvas2 extends Canvas implements Runnable {
	public static final int[][] mapPoints = {{435, 230}, {420, 270}, {333, 184}, {40, 246}, {527, 187}, {564, 325},
		{602, 249}, {868, 246}};
	public static MainMidlet midlet;
	public static int gameState = 0;
	public static Graphics graphics;
	public static Display display = null;
	public static boolean paused;
	public static boolean running = false;
	public static long frameCounter;
	public static int frameTime;
	public static Sprite[] sprites;
	public static final int[] scoreTable = {47, 15000, 48, 14000, 49, 35000, 50, 10000, 51, 34959, 52, 9847};
	public static int levelIndex;
	public static int cursorY2;
	public static String statusText;
	static int phase2;
	static int baseX;
	static int baseY;
	static int marginX;
	static int marginY;
	static Unit[] enemies;
	static Actor actors[];
	static Actor bullets[];
	static long seed;
	static Player2 player;
	static int loadStep;
	static int shadeIndex = 0;
	static int choiceA;
	static int choiceB;
	static int lastChoice;
	static boolean awaitingInput;
	static boolean confirmed;
	static int difficulty;
	static int flagF = 0;
	static int auxCounter = 0;
	public static int actionIndex;
	public static int difficulty2;
	public static int bonusA = 0, bonusB = 0, bonusC = 0, bonusD = 0, bonusE = 0;
	static int lastKey = -1;
	static int cursorX, cursorY, spare;
	static int slotIndex;
	static final int[][] colorPairs = {
		{-12309727, -13624056},
		{-7242240, -9940736},
		{-7322074, -10670080},
		{-6780110, -9352929},
		{-14188455, -15708876}
	};
	static final int[][] colorSets = {
		{-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
		{-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165},
	};
	static int pendingLevel;
	public static int cameraPos = 0;
	public static int activeView = cameraPos;
	public static int bestScore = 0;
	public static boolean busy;
	public static int animFrame;
	static int creditsY = 0;
	static int creditsSpeed = 81920;
	static int creditsCount;
	static String[] strings;
	public static byte[] records;
	public static int currentScreen;
	public static int currentSelection;
	public static boolean inGame;
	public static boolean needsRedraw = true;
	static int titleY;
	static int fontHeight;
	public static int optionBuffer[];
	static int animFrame2 = 0;
	public static int blinkCount = -1;
	public static int fadeAlpha = 160;
	static int textIndex;
	public static int menuLevel3;
	public static boolean gameOver2;
	public static int difficulty3;
	public static int livesA = 0, bestScore2 = 0;
	public static int livesMax = 2;
	static boolean bossActive;
	static int idleCounter;
	static int animTick;
	public static int nextState = -1;
	public static int paletteMode;
	public static int frameDelay = 80;
	public static int menuLevel;
	public static boolean animating;
	public static final int[] fontHeights = new int[] {
		14, 11, 12
	};
	public static boolean drawText = true;
	static boolean bubbleActive;
	static int delayA, delayB;
	static int delayC, delayD;
	static boolean bubbleDone;
	static int bubbleIndex;
	static int[] levelPtrs;
	public static String playerName;
	static char[] nameChars = new char[8];
	public static String[] names = new String[4];
	static int nameCursor;
	public static int characterIndex;
	static byte[] saveData = new byte[134];
	public static int selectedTeam;
	public static byte[][] checksumBlocks;
	public Player mediaPlayer;
	public static boolean firstRun = true;

	static void drawTeamScreen()
	{
		drawFrame(false);
		// The first frame only loads the assets and returns, and drawing starts on the next frame.
		if(sprites[6] == null)
		{
			loadAssets();
			refreshLevelSprites();
			return;
		}
		int count = getLevelByte(currentScreen, 5);
		drawWrappedText(names[selectedTeam], 120, 75, 16);
		drawPanel(0, -1, 0, 182, 240, 138);
		if(selectedTeam == 0)
		{
			drawMessage(strings[236] + " 2/3");
		}
		else
		{
			drawMessage(strings[208] + "-" + selectedTeam + "   2/3");
		}
		if(currentSelection <= 2)
		{
			sprites[13].drawFrame(graphics, 1, 72, 132, 0, 0, 0, 0, -1);
			sprites[13].drawFrame(graphics, 2, 170, 132, 0, 0, 0, 0, -1);
		}
		drawPanel(0, -1, 73, 101, 94, 75);
		sprites[13].drawFrame(graphics, 5, 120, 159, 0, 0, 0, 0, -1);
		drawSprite(6, 0, frameCounter, 120, 159, 0, -1);
		drawLevelList(0);

		if(isKeyHeld(2097152))
		{
			setScreen(67, 0, false);
		}
		else if(isKeyHeld(1048576))
		{
			if(selectedTeam == 0)
			{
				setScreen(60, 0, false);
			}
			else
			{
				setScreen(60, 0, false);
			}
		}
		else if(isKeyHeld(8208) && currentSelection == 3)
		{
			randomizeTeam();
		}
		else if(isKeyHeld(20492))
		{
			// cycle the selected look value forward or back
			int step = isKeyHeld(16392) ? 1 : -1;
			// Each team owns a 13-byte record from offset 82. Byte 0 is the look, byte 1 the
			// colorPairs row (0..4) and byte 2 the colorSets row (0..1). The fourth team ends at
			// 82 + 4*13 = 134, exactly the length of saveData.
			int base = 82 + selectedTeam * 13;
			if(currentSelection == 0)
			{
				// The modulus is added before the step so the sum never goes negative, because
				// Java's % keeps the dividend's sign. For example, 0 + 4 - 1 gives 3, not -1.
				saveData[base + 0] = (byte) ((saveData[base + 0] + 4 + step) % 4);
				refreshUpgradeIcons();
			}
			else if(currentSelection == 1 && saveData[base + 0] != 0)
			{
				saveData[base + 1] = (byte) ((saveData[base + 1] + 5 + step) % 5);
				refreshUpgradeIcons();
			}
			else if(currentSelection == 2)
			{
				saveData[base + 2] = (byte) ((saveData[base + 2] + 2 + step) % 2);
				refreshLevelSprites();
				// Byte 81 is rebuilt from all four teams: bit 1 is set if any team uses palette
				// set 0, and bit 2 if any uses set 1.
				saveData[81] = 0;
				for(int i = 0; i < 4; i++)
				{
					if(saveData[82 + i * 13 + 2] == 0)
					{
						saveData[81] |= 1;
					}
					else if(saveData[82 + i * 13 + 2] == 1)
					{
						saveData[81] |= 2;
					}
				}
			}
		}
		else if(isKeyHeld(1025))
		{
			// Adding count keeps the index non-negative when it wraps from 0 to count - 1. count
			// comes from the screen's header row and must be non-zero, since % by zero throws.
			currentSelection = (currentSelection + count - 1) % count;
		}
		else if(isKeyHeld(65538))
		{
			currentSelection = (currentSelection + count + 1) % count;
		}
	}

	static void setButtonColors(int idx, int index)  {
		for (int j=0; j<2; j++) { 
			// Only palette entries 8 and 9 are overwritten, with one colorPairs row.
			sprites[idx].palette[8+j] = colorPairs[index][j];
		}
	}
	static void refreshUpgradeIcons()
	{
		int idx  = saveData[82+selectedTeam*13+0];
		int weaponid = saveData[82+selectedTeam*13+1];
		// Look images start at frame 19. The chosen image is built and then copied into frame 19.
		idx += 19;

		setButtonColors(6, weaponid);
		sprites[6].createImageRange(0, idx, idx, -1, false);
		sprites[6].copyImages(6, 19, 19, idx);
	}
	static void refreshLevelSprites()
	{
		int index = saveData[82+selectedTeam*13+2];

		setPaletteColors(6, 0, index); 
		refreshUpgradeIcons();
		setPaletteColors(6+saveData[76], saveData[77], index); 
		refreshPlayerSlot();

		// Slot 0 maps to sprite 6, and slot n maps to sprite 8 + n.
		setPaletteColors(saveData[79]==0?6:9+saveData[79]-1, saveData[80], index); 
		refreshOptionSlot();
	}

	static void setPaletteColors(int idx, int index, int index2) 
	{
		for (int k=0; k<8; k++) { 
			// Eight colours are written into palette row index, which starts at index*paletteCols.
			// index2 must be 0 or 1.
			sprites[idx].palette[index*sprites[idx].paletteCols+k] = colorSets[index2][k];
		}
	}

	static void drawTransition()
	{
		animating = true;
		if(fadeAlpha > 0)
		{
			drawPanel(0, -1, 0, 0, 240, 320);
			fadeAlpha -= 28;
		}
		else
		{
			fadeAlpha = 0;
		}
		// The clip band's height is 320 - 2*fadeAlpha, so it grows evenly about y = 160. For
		// example, fadeAlpha 132 clips rows 132..187.
		setClipRect(graphics, 0, fadeAlpha, 240, (160 - fadeAlpha) * 2);
		int stripeHeight;
		for(int y = 0; y < 320; y += stripeHeight)
		{
			// random walk through the shade table, one step per stripe
			int delta = Actor.randomRange(-3, 3);
			// A zero step is turned into 1 so the shade changes on every stripe. The index is then
			// clamped to 0..14, so each gradient table needs at least 15 entries.
			int step = delta == 0 ? 1 : delta;
			shadeIndex += step;
			if(shadeIndex < 0)
			{
				shadeIndex = 0;
			}
			else if(shadeIndex > 14)
			{
				shadeIndex = 14;
			}
			stripeHeight = Actor.randomRange(3, 12);
			int[] shades;
			if(paletteMode == 1)
			{
				shades = Gradients.primary;
			}
			else if(paletteMode == 2)
			{
				shades = Gradients.secondary;
			}
			else
			{
				shades = Gradients.fallback;
			}
			graphics.setColor(shades[shadeIndex < 0 ? 0 : shadeIndex]);
			// The last stripe is trimmed so that no fill reaches past row 320.
			if(y + stripeHeight > 320)
			{
				stripeHeight = 320 - y;
			}
			fillArea(0, y, 240, stripeHeight);
		}
	}

	static void unlockHint(int hint)
	{
		// Hints unlock only in difficulty modes 32, 1 and 4, and only while no earlier hint is
		// still pending.
		if(difficulty != 32 && difficulty != 1 && difficulty != 4 || pendingLevel != -1)
		{
			return;
		}
		// Each mode has three flag bytes, at 8, 11 and 14. A flag is set once, so each hint shows
		// at most once.
		int offset = difficulty == 32 ? 8 : difficulty == 1 ? 11 : 14;
		if(saveData[offset + hint] == 0)
		{
			saveData[offset + hint] = 1;
			loadSaveData(true);
			menuLevel = 2;
			// drawResultScreen shows strings[218 + pendingLevel] until it is dismissed, and then
			// resets this to -1.
			pendingLevel = hint;
			actors[1].setAnimation(0, actors[1].direction);
			gameOver2 = false;
		}
	}

	static boolean drawCharacter(boolean flag)
	{
		if(actors[1].animId==0)
		{
			if(actors[1].animEnded)
			{
				actors[1].setAnimation(1, actors[1].direction);
			}  
			animTick = 0;
			delayA = ((delayB = (delayC = delayD = 0)));
			bubbleDone = false;
		}

		// Shifts bind looser than addition, so this is (baseX + 120) << 8, a pixel position in 8.8
		// fixed point.
		actors[1].posX = baseX + 120 << 8;
		actors[1].posY = baseY + 160 << 8;
		actors[1].paint(graphics, true);

		if(flag)
		{
			sprites[11].drawFrame(graphics, 2, 1, 313, 0, 0, 0, 0, -1);
		} 
		
		return actors[1].animId==1;
	}
	static void drawResultScreen()
	{
		menuLevel = 2; 
		drawPanel(0, -1, 0, 0, 240, 44);
		drawPanel(0, -1, 0, 276, 240, 44); 

		if(drawCharacter(true))
		{
			bubbleActive = true;
			drawWrappedText(strings[218+pendingLevel], 76, 281, -1627381504);
			bubbleActive = false;
		}
		drawSoftLabels(true, -1, 80); 

		// Dismissing with this key needs the bubble text to be finished. Before that, the same key
		// only copies delayB into delayA.
		if(isKeyHeld(1048576) || (isKeyHeld(8208) && bubbleDone)) 
		{ 
			animTick = 0;
			menuLevel = 0;
			pendingLevel = -1;

			// gameOver2 is raised only when no follow-up state is queued.
			if(nextState<0)
			{  
				gameOver2 = true; 
			}

		}  
		else if(isKeyHeld(8208) && !bubbleDone)
		{
			delayA = delayB;
		}
	}
	static void updateResultIcon()
	{
		if(difficulty==16)
		{
			if(difficulty2==2) 
			{
				actionIndex = 29;
			}
			else
			{
				actionIndex = 28;
			}
		}
		else if(livesA==bestScore2)
		{
			actionIndex = 29;
		} 
		else if(livesA==livesMax)
		{
			actionIndex = 30;
		} 
		else 
		{
			actionIndex = 28;
		}
	}
	static void drawIntroScreen()  
	{ 
		drawPanel(0, -1, 0, 0, 240, 44);
		drawPanel(0, -1, 0, 276, 240, 44);     
 
		int random = Actor.randomRange(0, 100);
		int i;
		for(i=2; i<7; i++)
		{
			// Each band edge gets a mirrored line pair only when the random value is divisible by
			// 2*i, which gives a flicker.
			if ((random % (i*2)) == 0)
				{
					drawLineSegment(0, 44+i-1, 240, 44+i-1);
					drawLineSegment(0, 276-i+1, 240, 276-i+1);
				}
		}  
		drawStringIndex(142);
		drawWrappedText(textIndex<4?names[textIndex]:strings[textIndex], 235, 20, 8224); 

		if(drawCharacter(true))
		{
			bubbleActive = true;
			drawWrappedText(strings[bubbleIndex], 76, 281, -1627381504);
			bubbleActive = false; 

			animTick++;
			// animTick cycles 0..20. At 20 an unfinished bubble gets delayA set to delayB,
			// otherwise the counter resets at 21.
			if((animTick==20)&&!bubbleDone)
			{
				delayA = delayB;
				animTick = 0;
			}
			else if(animTick==20+1)
			{
				animTick = 0;
			}
		}
		else if(Player2.weaponType!=-1&&enemies[Player2.weaponType].mode==21)
		{
			bubbleIndex = 153;
		}
		else
		{  
			bubbleIndex = 143+Actor.randomRange(0, 5);
			if(choiceB!=5&&choiceB!=48)
			{
				if(choiceA==5||choiceA==48)
				{
					if(Player2.weaponType<4)
					{
						bubbleIndex = 151;
					}
					else if(Player2.weaponType==5)
					{
						bubbleIndex = 150;
					}
				}
			}
			else if(Player2.weaponType>=4)
			{
				bubbleIndex = 152;
			}
			else if(Player2.weaponType==1)
			{
				bubbleIndex = 149;
			}
		}

		drawSoftLabels(true, -1, 80);  
		// animFrame advances by one per frame, modulo 130, until it reaches the frame before
		// activeView. For example, activeView 0 stops at 129.
		if(animFrame!=(activeView-1+130)%130)
		{ 
			animFrame = (animFrame+130+1)%130;
		} 
		else
		{
			if(!checkWinner())
			{
				player.playEffect(32, 0);
			}
			busy = false; 
			frameDelay = 80;
		} 
	}
	public static void drawSprite(int index, int animID, long animID2, int x, int y, int offX, int offY)
	{
		if(sprites[index]!=null)
		{
			sprites[index].drawCellAt(graphics, animID, (int)(animID2%sprites[index].getCellIndex(animID)), x, y, 0, 0, 0, offX, offY);
		}
	}
	static void drawCredits()
	{
		setClipRect(graphics, 0, 60, 240, 220);
		// Credit positions are 8.8 fixed point: 40960 is 160 px, 81920 is 320 px, and each frame
		// scrolls up 640/256 = 2.5 px.
		int minY = 40960;
		creditsSpeed -= 640;
		int y = creditsSpeed;

		int height = 0;
		int i, newY;
		for(i=0; i<9; i++)
		{
			// Entry 0 is treated as three lines tall, to fit the title and the version line drawn
			// under it.
			if (i == 0){height = 3;}
			else if (i != 8)
			{
				// With drawText off, the call only measures how many lines the entry wraps to, so
				// its height is known before anything is drawn.
				drawText = false;
				height = drawWrappedText(strings[549+i], 120, y >> 8, -268435184);
				drawText = true;
			}

			newY = (height+1)*fontHeights[0]<<8;
			if(i == 0 && y < 81920 && y+newY > 0)
			{
				drawWrappedText(strings[549], 120, y >> 8, -268435184);
				drawWrappedText(strings[548]+" "+MainMidlet.appVersion, 120, (y >> 8)+(fontHeights[0]<<1), -268435183);
			}
			else if(i != 8 && y < 81920 && y+newY>0)
			{
				drawWrappedText(strings[549+i], 120, y >> 8, -268435184);
			}
			else if(i == 8 && y < 81920)
			{
				// The closing line sits 160 px below the last entry and stops at 160 px. Each
				// frame it is held there counts toward 50, after which loadStep moves to 2 and the
				// static line is shown.
				y += 40960; 
				if(y < minY) 
				{
					y = minY;
					creditsCount++;
				}

				if(creditsCount < 50)
				{
					drawWrappedText(strings[557], 120, y >> 8, -268435184);
				} 
				else
				{
					loadStep ++; 
				}
				
			}  
			y += newY;
		}  
		setClipRect(graphics, 0, 0, 240, 320);
	}
	static void drawCreditsScreen()
	{
		drawFrame(false);
		if(loadStep==0)
		{
			creditsY = 0;
			creditsSpeed = 81920;
			creditsCount = 0;
			loadStep = 1;
		}
		if(loadStep==1)
		{
			drawCredits();
		}   

		if(loadStep ==2)
		{
			drawWrappedText(strings[557], 120, 160, 16);
		}

		if(isKeyHeld(1048576))
		{
			setScreen(24, 0, true);
		}   
		drawSoftLabels(true,-1,75);
	}
	static void drawHelpScreen()
	{
		drawFrame(false);   
			drawMessage(strings[559]+" - "+strings[564+loadStep]); 
			drawWrappedText(strings[560+loadStep], 10, 85, -603971328); 
			drawSoftLabels(true,-1,75);  
			drawWrappedText((loadStep+1)+"/"+4, 120, 240,  17);

			sprites[13].drawFrame(graphics, 1, 108, 239, 0, 0, 0, 0, -1);
			sprites[13].drawFrame(graphics, 2, 136, 239, 0, 0, 0, 0, -1); 
			  
		if(isKeyHeld(16392))
		{
			// Help pages wrap over 0..3 in both directions.
			loadStep = (loadStep+1)%4;	
		} 
		else if(isKeyHeld(4100))
		{ 
			loadStep = (loadStep-1+4)%4;	
		} 
		else if(isKeyHeld(1048576))
		{
			setScreen(24, 0, true);
		}   
	}

	public static void loadLevelData()
	{ 
		try
		{  
			DataInputStream ddis = openResource(strings[43]); 
			// Records are 7 bytes each, and their count is read from a leading unsigned short. If
			// any exception occurs, records keeps its previous value.
			records = new byte[ddis.readUnsignedShort()*7];
			ddis.readFully(records);
			closeStream(ddis);
		} 
		catch (Exception e) 
		{

		}
	}

    public static void refreshScreen() {
       if(GameCanvas2.currentScreen == 24) {
          GameCanvas2.queueTrack(0);
       }

       GameCanvas2.refreshLevel();
       handleInput();
    }

	public static void setScreen(int screenId, int selection, boolean flag)
	{ 
		currentScreen = screenId;
		currentSelection = selection;
		phase2 = 1; 

		if(screenId == 24)
		{    
			inGame = false; 
			checksumBlocks = null; 
			currentSelection = animFrame2;
			titleY = 328; 
			gameState = 3;  
		}   
		else if(screenId == 40)
		{   
			inGame = true; 
			titleY = -1;  
			clearMusicQueue();
			gameState = 3; 
			phase2 = 0;  
		} 
		else if(screenId == 45)
		{   
			if(saveData[17]!=0)
			{   
				gameState = 15;   
			}  
			else
			{  
				// The nested call leaves currentScreen at 50 with selection 1. This call then
				// still clears the music, queues track 1 and sets titleY.
				setScreen(50, 1, false);
			}
			clearMusicQueue();
			queueTrack(1);	    
			titleY = 83; 
		}  
		else if(screenId == 48)
		{
			gameState = 18; 
			titleY = 83; 
		}  
		else if(screenId == 50)
		{ 
			gameState = 16;  
			titleY = 83;  

			resetSaveData(); 
			loadSaveData(true);
			backupStats(-1);
		} 
		else if(screenId == 51)
		{
			gameState = 11;
			titleY = -1;
			nameCursor = playerName.length();
			// The player-name cursor is capped at 5.
			if(nameCursor > 5)
			{
				nameCursor = 5;
			}
		}
		else if(screenId == 52)
		{
			gameState = 12;
			titleY = -1;
			phase2 = 2;
		}
		else if(screenId == 60)
		{
			gameState = 11;
			titleY = -1;
			// start of the selected team's name in the save data
			int offset;
			// Team names sit 9 bytes apart from offset 28. The copy takes up to 8 characters and
			// stops at the first zero byte.
			if(selectedTeam == 0)
			{
				offset = 28;
			}
			else if(selectedTeam == 1)
			{
				offset = 37;
			}
			else if(selectedTeam == 2)
			{
				offset = 46;
			}
			else
			{
				offset = 55;
			}
			nameChars = new char[8];
			for(int i = 0; i < 8 && saveData[offset + i] != 0; i++)
			{
				nameChars[i] = (char) saveData[offset + i];
			}
			nameCursor = names[selectedTeam].length();
			// The cursor is capped at the last slot of the 8-character buffer.
			if(nameCursor > 7)
			{
				nameCursor = 7;
			}
		}
		else if(screenId == 61)
		{
			gameState = 19;
			titleY = -1;
			if(sprites[6] != null)
			{
				refreshLevelSprites();
			}
		}
		else if(screenId == 67)
		{
			gameState = 13;
			titleY = -1;
		}
		else if(screenId == 76)
		{ 
			queueTrack(1);
			gameState = 6; 
			titleY = 83;  
			checksumBlocks = null;

			flagF = 0;
			phase2 = 2;
		} 
		else if(screenId == 79)
		{ 
			gameState = 21; 
			titleY = 83; 
			checksumBlocks = null;

			confirmed = false;
			awaitingInput = true;
		} 
		else if(screenId == 81)
		{
			gameState = 23;
			titleY = 208;
			checksumBlocks = null;
		}
		else if(screenId == 84)
		{
			gameState = 24;
			titleY = 208;
			// This screen always starts on team 1.
			selectedTeam = 1;
			if(sprites[6] != null)
			{
				refreshLevelSprites();
			}
		}
		else if(screenId == 91)
		{
			gameState = 4;
			clearMusicQueue();
			loadStep = 0;
		}
		else if(screenId == 85)
		{ 
			gameState = 27;   
			clearMusicQueue();
			titleY = 138; 
			bonusD = 0;
			seed = frameCounter;  
		} 
		else if(screenId == 94)
		{ 
			gameState = 28;   
			titleY = 123; 
		} 
	
		clearKeyState();
		needsRedraw = true;
	}

	public static void setLevelByte(int levelID, int paramID, int b)
	{
		records[levelID*7+paramID] = (byte)b;
	}
	public static int getLevelByte(int levelID, int paramID)
	{ 
		// The mask returns 0..255. getSignedLevelByte returns the raw value, -128..127.
		return records[levelID*7+paramID] & 0xff;
	}
	public static int getSignedLevelByte(int levelID, int paramID)
	{ 
		return records[levelID*7+paramID];
	}

	public static void refreshLevel()
	{
		if(!inGame)
		{
			drawFrame(inGame);
			drawLevelList(1);
		}
		else
		{
			drawFrame(inGame);
			getLevelByte(currentScreen, 5);
			drawLevelList(1);
		}
	}

	static void drawMessage(String message)
	{
		drawWrappedText(message, 5, 17, 0);
		drawPanel(16711680, -1, 0, 31, fontHeight + 15, 4);
		drawSprite(13, 0, frameCounter, fontHeight + 5, 6, 0, -1);
	}

	public static void drawFrame(boolean flag)
	{  
		// Nothing is drawn unless a redraw was requested.
		if(needsRedraw)
		{  
			setClipRect(graphics, 0, 0, 240, 320);  
			if(!flag)
			{ 
				drawPanel(0, -1, 0, 0, 240, 320); 

				setClipRect(graphics, 0, 0, 240, 320);

				sprites[13].drawFrame(graphics, 0, 120, 0, 0, 0, 0, 0, -1);
	   
				if(titleY>=0)
				{
					drawMessage(strings[titleY]); 
				} 
			} 
			else 
			{ 
				if(bossActive)
				{
					graphics.setColor(0);
					graphics.fillRect( 0, 0, 240, baseY);
				}  

				refreshViewport(baseX+marginX,baseY+marginY);
				paintWorld(false);
			}    
		}   
	}

    static void ensureBuffer(int rows) {
       // The buffer is filled only once. Later calls reuse it whatever rows they pass.
       if(optionBuffer == null) {
          optionBuffer = new int[240 * rows];

          for(int i = 0; i < optionBuffer.length; ++i) {
             optionBuffer[i] = -1060555520;
          }
       }

    }
	static void drawLevelList(int flag)
	{
		setClipRect(graphics, 0, 0, 240, 320);
		int MAX = getLevelByte(currentScreen, 5);
		int totalLevels = 0;
		int baseX = 0, baseY = 0;

		int increaseY = 0; 

		if(currentScreen == 45)
		{
			// On screen 45, the first entry is hidden while saveData[17] is zero.
			totalLevels += saveData[17]!=0?0:1;    
		}   
		else if(inGame)
		{    
			baseX = 25; 
			increaseY = 20;  
 
			// This centres MAX rows 17 px tall with 3 px gaps. For example, MAX = 4 gives (320 -
			// 68 - 9) / 2 = 121.
			baseY = (320 - MAX*17 - (MAX-1)*3)/2;
			ensureBuffer(145);

			if(needsRedraw)
			{
				// optionBuffer holds 145 rows, so MAX*20 + 25 must stay at or below 145, which
				// means at most 6 entries. Otherwise drawRGB reads past the array.
				graphics.drawRGB(optionBuffer, 0, 240, 0, baseY-10,  240, MAX*20+25, true);
			} 
		}     

		drawSoftLabels(false, -1, -1);

		for(int i = totalLevels; i<MAX; i++)
		{
			drawMenuItem(i, baseX, baseY, flag);

			if(inGame)
			{
				 baseY += increaseY;
			}
		}
	} 

    static int drawMenuItem(int index, int baseX, int baseY, int flag) {
       // Menu entries follow the screen's header row, whose field 5 holds the entry count.
       int row = GameCanvas2.currentScreen + 1 + index;
       int label = GameCanvas2.getLevelByte(row, 0);
       int type = GameCanvas2.getLevelByte(row, 4);
       int textId = label + 28 + 53;
       // levelPtrs holds two ints per text: x<<16 | y, then the anchor. For example, (100<<16) |
       // 200 gives x 100 and y 200.
       int anchor = GameCanvas2.levelPtrs[(textId << 1) + 1];

       if(!inGame) {
          baseX = GameCanvas2.levelPtrs[textId << 1] >> 16;
          baseY = GameCanvas2.levelPtrs[textId << 1] & 0xffff;
          // Labels 34..37 take their y from the previous text's position.
          if(label + 28 <= 37 && label + 28 >= 34) {
             baseY = GameCanvas2.levelPtrs[(textId - 1 << 1)] & 0xffff;
          }
       }

       if(type == 3) {
          // rows of this type show the label of the value they point to
          int value = GameCanvas2.getLevelByte(GameCanvas2.getLevelByte(row, 5) + 1 + GameCanvas2.getLevelByte(row, 6), 0);
          if(GameCanvas2.currentScreen == 35) {
             // On screen 35, entry 2 is skipped, and later entries take the previous text's y.
             if(index == 2) {
                return baseY;
             }

             if(index > 2) {
                baseY = GameCanvas2.levelPtrs[(textId - 1 << 1)] & 0xffff;
             }
          }

          int valueX;
          if(!inGame) {
             drawWrappedText(strings[textId], baseX, baseY, anchor);
             baseY += 18;
             valueX = 60;
          } else {
             if(GameCanvas2.currentSelection == index) {
                anchor |= 1;
                drawSprite(22, 0, GameCanvas2.frameCounter, baseX - 15, baseY, 0, -1);
             }

             drawWrappedText(strings[textId], baseX, baseY, anchor);
             valueX = baseX + (GameCanvas2.fontHeight + 5);
          }

          if(GameCanvas2.currentSelection == index) {
             drawWrappedText(strings[53 + value], valueX, baseY, anchor | 1);
             if(!inGame) {
                drawSprite(22, 0, GameCanvas2.frameCounter, valueX - 15, baseY, 0, -1);
             }
          } else {
             drawWrappedText(strings[53 + value], valueX, baseY, anchor);
          }
       } else if(GameCanvas2.currentSelection == index) {
          if((flag & 1) != 0) {
             anchor |= 512;
          }

          if(index > 0) {
             drawWrappedText(strings[textId], baseX, baseY, anchor | 1);
          } else if(!inGame) {
             drawWrappedText(strings[textId], baseX, baseY, anchor | 2);
          } else {
             drawWrappedText(strings[textId], baseX + 100, baseY, anchor | 2);
          }

          int cursorX = baseX - 15;
          if((anchor & 16) != 0) {
             cursorX = baseX - (GameCanvas2.fontHeight >> 1) - 15;
          }

          if(index == 0 && inGame) {
             drawSprite(22, 0, GameCanvas2.frameCounter, cursorX + 100, baseY, 0, -1);
          } else {
             drawSprite(22, 0, GameCanvas2.frameCounter, cursorX, baseY, 0, -1);
          }
       } else if(label + 28 != 33) {
          if(index == 0 && inGame) {
             drawWrappedText(strings[textId], baseX + 100, baseY, anchor | 2);
          } else {
             drawWrappedText(strings[textId], baseX, baseY, anchor);
          }

          // Entries past the count in saveData[4] get the strings[139] marker when flag bit 2 is
          // set.
          if((flag & 2) != 0 && index > saveData[4]) {
             drawWrappedText(strings[139], baseX + GameCanvas2.fontHeight + 2, baseY + 3, 8192);
          }
       }

       return baseY;
    }

	static void loadResources()
	{
		// Old images are released and garbage is collected before the new sprites are loaded.
		releaseImages();
		releaseSprite(12);
		collectGarbage(); 

		sprites[13] = new Sprite(readChunk(openResource(strings[19]),0),0);
		sprites[13].createImageRange(0, 0, -1, -1, true);

		sprites[25] = new Sprite(readChunk(openResource(strings[31]),0),0);
		sprites[25].createImageRange(0, 0, -1, -1, true);

		sprites[12] = new Sprite(readChunk(openResource(strings[18]),0),0);
		sprites[12].loadImages(strings[18], 4);

		Assets.load(0);
		firstRun = true;	

		clearKeyState();
	}
	static void resetGame()
	{
		characterIndex = 0; 
		setScreen(91, 0, false);
		choiceB = 0;
		choiceA = 40;
		levelIndex = 0;
		cursorY2 = 2;
		difficulty = 2;  
		idleCounter = 0;  
	}  
}
