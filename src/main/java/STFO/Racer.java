/*
 * Simulates and draws a moving game piece that flies between enemies and the field edges, with
 * positions carrying 8 fractional bits. The aiming methods (aimAt, moveTo, placeAtStart, rearm,
 * recoil) set a target and a phase, then loadStats copies that phase's motion values. updateState
 * runs each tick: in replay it restores a recorded frame, otherwise it picks one branch from the
 * state bits in extraY and calls advance. paint draws the piece, its effects and a marker that
 * Unit's static points drive; saveState records each frame for replay. The effect timers are
 * static, so all instances share one trail, one hit and one lock effect.
 */
package STFO;

import javax.microedition.lcdui.Graphics;

public class Racer extends Sprite
{
	public Racer(int x, int y)
	{
		super(x, y);
		layer = 12;
	}

	/**
	 * tick is true on frames that also advance timers and animation; painting without it redraws
	 * the same state.
	 */
	public void paint(Graphics g, boolean tick)
	{
		// Each effect timer is -1 when idle and counts up from 0 while drawn, ending when it
		// equals getCellIndex for that effect's cell.
		if(trailTimer >= 0)
		{
			GameCanvas2.sprites[sheetIndex].drawCellAt(g, trailFrame, trailTimer, Sprite.toScreenX(trailX), Sprite.toScreenY(trailY), direction, 0, 0, 0, -1);
			if(tick) trailTimer++;
			if(trailTimer == GameCanvas2.sprites[sheetIndex].getCellIndex(trailFrame)) trailTimer = -1;
		}
		if(hitTimer >= 0)
		{
			GameCanvas2.sprites[sheetIndex].drawCellAt(g, hitFrame, hitTimer, Sprite.toScreenX(hitX), Sprite.toScreenY(hitY), direction, 0, 0, 0, -1);
			if(tick) hitTimer++;
			if(hitTimer == GameCanvas2.sprites[sheetIndex].getCellIndex(hitFrame)) hitTimer = -1;
		}
		if(lockTimer >= 0)
		{
			// The lock effect draws cells 13 and 14 at two points behind the piece, each raised by
			// its own height; only cell 13's count ends both.
			GameCanvas2.sprites[sheetIndex].drawCellAt(g, 13, lockTimer, Sprite.toScreenX(lockX), Sprite.toScreenY(lockY - heightOffsetA), direction, 0, 0, 0, -1);
			GameCanvas2.sprites[sheetIndex].drawCellAt(g, 14, lockTimer, Sprite.toScreenX(lockX2), Sprite.toScreenY(lockY2 - heightOffsetB), direction, 0, 0, 0, -1);
			if(tick) lockTimer++;
			if(lockTimer == GameCanvas2.sprites[sheetIndex].getCellIndex(13)) lockTimer = -1;
		}
		// A hidden piece (bit 1) is still recorded, and saveState writes -1 for it.
		if(isFlagA()) saveState();
		else
		{
			saveState();
			// Cell 4 goes at the ground point and the body is raised by height above it.
			GameCanvas2.sprites[sheetIndex].drawCellAt(g, 4, 0, Sprite.toScreenX(posX), Sprite.toScreenY(posY), 0, 0, 0, 0, -1);
			GameCanvas2.sprites[sheetIndex].drawCellAt(g, animId, frame, Sprite.toScreenX(posX), Sprite.toScreenY(posY - height), direction, 0, 0, anchorX, anchorY);
			if(tick) updateAnimation();
		}
		// Zero in either coordinate means no mark; the mark is cleared once a ticking frame finds
		// it at Unit's end point.
		if(Unit.markX != 0 && Unit.markY != 0)
		{
			GameCanvas2.drawSprite(0, 15, Unit.statsTick, Unit.markX, Unit.markY, anchorX, anchorY);
			if(tick && Unit.markX == Unit.endX && Unit.markY == Unit.endY)
			{
				Unit.markX = 0;
				Unit.markY = 0;
			}
		}
		// The previous point is drawn and copied into the mark each tick; on reaching the end it
		// is cleared and the mark keeps the end point, which the block above then clears.
		if(Unit.prevX != 0 && Unit.prevY != 0)
		{
			GameCanvas2.drawSprite(0, 15, Unit.statsTick, Unit.prevX, Unit.prevY, anchorX, anchorY);
			if(tick)
			{
				Unit.markX = Unit.prevX;
				Unit.markY = Unit.prevY;
				if(Unit.prevX == Unit.endX && Unit.prevY == Unit.endY)
				{
					Unit.markX = Unit.prevX;
					Unit.markY = Unit.prevY;
					Unit.prevX = 0;
					Unit.prevY = 0;
				}
			}
		}
		// Moves Unit's point toward the end. On arrival it becomes the previous point, angles[0]
		// is added to health[0], and track 3 plays only if that lifts health from below 100, e.g.
		// 90 plus 15 gives 105.
		if(tick && Unit.movingX != 0 && Unit.movingY != 0)
		{
			int cy = Unit.endY - Unit.movingY;
			int cx = Unit.endX - Unit.movingX;
			if(cx == 0 && cy == 0)
			{
				Unit.prevX = Unit.movingX;
				Unit.prevY = Unit.movingY;
				Unit.movingX = 0;
				Unit.movingY = 0;
				boolean flag1 = false;
				if(GameCanvas2.health[0] < 100) flag1 = true;
				if(GameCanvas2.angles[0] > 0)
				{
					GameCanvas2.flashLeft = true;
					GameCanvas2.health[0] += GameCanvas2.angles[0];
					GameCanvas2.angles[0] = 0;
				}
				if(flag1 && GameCanvas2.health[0] >= 100) GameCanvas2.queueTrack(3);
				return;
			}
			// step toward the end point, at most a fixed distance per tick
			int i = approxDistance(cx, cy);
			// k is 10 for i up to 229; from 230 it is i/23, so long distances shrink by about a
			// 23rd per tick until a step of 10 remains.
			int j = i / 10 + 1;
			int k;
			if(j < 23) k = 10;
			else if(j > 23) k = i / 23;
			else k = 10;
			int l;
			int i1;
			// Within one step the point lands exactly on the end; otherwise the delta is scaled to
			// length k, e.g. i = 500, k = 21 turns (300, 400) into (12, 16).
			if(i <= k)
			{
				l = cx;
				i1 = cy;
			}
			else
			{
				l = cx * k / i;
				i1 = cy * k / i;
			}
			// prev keeps the point from before this step, so the next frame draws it too.
			Unit.prevX = Unit.movingX;
			Unit.prevY = Unit.movingY;
			Unit.movingX += l;
			Unit.movingY += i1;
			GameCanvas2.drawSprite(0, 15, Unit.statsTick, Unit.movingX, Unit.movingY, anchorX, anchorY);
			Unit.statsTick++;
		}
	}

	/**
	 * i is the enemy to aim at or -1, k the phase (0 lets distance choose) and i1 the starting
	 * height; speed is then tuned so the flight lasts j1 to k1 ticks.
	 */
	public void aimAt(int i, int k, int i1)
	{
		int j1 = 0;
		int k1 = 0;
		int l1 = 0;
		lockedTarget = i;
		int i2;
		if(lockedTarget == -1)
		{
			// Aims at a random row on the edge line x = 209920 + 17920*(y - 33792)/60928 (mirrored
			// on the left): y = 33792 gives 209920 or 19712, y = 94720 gives 227840 or 1792.
			if(Unit.finishMove == 131072)
			{
				targetY = Sprite.randomRange(219, 280) << 8;
				if(GameCanvas2.enemies[targetIndex].isRight) targetX = 209920 + 17920 * (targetY - 33792) / 60928;
				else targetX = 19712 - 17920 * (targetY - 33792) / 60928;
			}
			else
			{
				// Heads for the top or bottom bound (33792 or 94720) and leads sideways by 1.5
				// times the vertical gap, e.g. posY 80000 gives a gap of 14720 and a lead of
				// 22080.
				targetY = posY >= 64000 ? 94720 : 33792;
				int j2 = posY >= 64000 ? 94720 - posY : posY - 33792;
				int k2 = j2 + (j2 >> 1);
				targetX = GameCanvas2.enemies[targetIndex].posX + (GameCanvas2.enemies[targetIndex].isRight ? k2 : -k2);
				clampTarget();
			}
			i2 = approxDistance(targetX - posX, targetY - posY);
		}
		else
		{
			if(Unit.screenMode == 0)
			{
				// l2 is the offset beside the enemy; j1 and k1 bound the flight time in ticks
				// applied below.
				int l2 = 10240;
				j1 = 5;
				k1 = 14;
				if(GameCanvas2.enemies[lockedTarget].mode == 17)
				{
					l2 = 20480;
					j1 = 8;
					k1 = 14;
				}
				else if(Unit.finishMove == 2048)
				{
					l2 = 20480;
					j1 = 8;
					k1 = 20;
				}
				else if(Unit.finishMove == 4096)
				{
					l2 = 20480;
					j1 = 15;
					k1 = 20;
				}
				targetX = GameCanvas2.enemies[lockedTarget].posX + (GameCanvas2.enemies[lockedTarget].isRight ? l2 : -l2);
				targetY = GameCanvas2.enemies[lockedTarget].posY;
				if(GameCanvas2.difficulty == 16) targetX = GameCanvas2.enemies[lockedTarget].posX;
				else if(Unit.finishMove == 4096)
				{
					// Aims beside the enemy's contact partner, still on the locked enemy's side.
					int i3 = GameCanvas2.enemies[lockedTarget].contactIndex;
					targetX = GameCanvas2.enemies[i3].posX + (GameCanvas2.enemies[lockedTarget].isRight ? l2 : -l2);
					targetY = GameCanvas2.enemies[i3].posY;
				}
				clampTarget();
			}
			else
			{
				targetX = GameCanvas2.enemies[lockedTarget].posX;
				targetY = GameCanvas2.enemies[lockedTarget].posY;
			}
			i2 = approxDistance(targetX - posX, targetY - posY);
		}
		// With no phase given, distance chooses: over 33280 gives 2, over 23040 gives 1, else 0.
		if(k == 0)
		{
			if(GameCanvas2.difficulty == 16) k = 16;
			else if(i2 > 33280) k = 2;
			else if(i2 > 23040) k = 1;
		}
		// These finish moves override any phase, including one passed in.
		if(Unit.finishMove == 2048 || Unit.finishMove == 4096) k = 12;
		else if(Unit.finishMove == 16) k = 13;
		else if(Unit.finishMove == 131072) k = 14;
		setPhase(k, i1);
		aiMode = 0;
		// Must follow setPhase, since loadStats reads the tables by phase.
		loadStats();
		// In phase 0 off the ground, gravity 128 starts a fall; phases 1 and 2 get a random extra
		// lift.
		if(height > 0 && k == 0) verticalAccel = 128;
		else if(k == 1 || k == 2) verticalSpeed += Sprite.randomRange(0, 256);
		if(lockedTarget != -1 && Unit.screenMode == 0)
		{
			// Flight time is i2/extraX ticks; if it falls outside j1..k1 the speed is recomputed,
			// e.g. i2 = 80000 at 3072 is 26 ticks, over 14, so extraX becomes 80000/13 = 6153.
			int j3 = i2 / extraX;
			if(j3 < j1) extraX = Math.max(1, i2 / (j1 - 1));
			else if(j3 > k1) extraX = i2 / (k1 - 1);
		}
		sideChoice = -1;
		if(lockedTarget != -1)
		{
			// simulate the flight to tell the target how high the ball arrives
			GameCanvas2.enemies[lockedTarget].timer = i2 / extraX;
			// Height, speed and gravity are saved, stepped with false so horizontal speed is
			// untouched, then restored, leaving the piece unmoved; the final height gives rank 2
			// from 8960, 1 from 5120, else 0.
			int c = 0;
			int l3 = height;
			int i4 = verticalSpeed;
			int j4 = verticalAccel;
			while(c++ < GameCanvas2.enemies[lockedTarget].timer) applyVerticalMotion(false);
			if(height >= 8960) GameCanvas2.enemies[lockedTarget].rank = 2;
			else if(height >= 5120) GameCanvas2.enemies[lockedTarget].rank = 1;
			else GameCanvas2.enemies[lockedTarget].rank = 0;
			height = l3;
			verticalSpeed = i4;
			verticalAccel = j4;
		}
	}

	/**
	 * Phase 11 moves at 2048 per tick losing 128 each tick, with no vertical motion.
	 */
	public void moveTo(int i, int j)
	{
		targetX = i;
		targetY = j;
		setPhase(11, 0);
		aiMode = 0;
		loadStats();
	}

	public void recoil()
	{
		// The target mirrors the last move in X but repeats it in Y, ten ticks' worth.
		targetX = posX - 10 * velocityX;
		targetY = posY + 10 * velocityY;
		// The else pairs with the bit 4 test, so nothing changes when already grounded.
		if(verticalAccel > 0)
			if(isFlagD()) applyJumpBoost();
			else
			{
				verticalAccel = 512;
				verticalSpeed = 0;
			}
		brake();
	}

	public void rearm()
	{
		// Mirrors the target about the current x.
		targetX = posX - (targetX - posX);
		skipOffset = false;
		clampTarget();
		GameCanvas2.enemies[targetIndex].renderFrame(GameCanvas2.enemies[targetIndex].frame);
		// renderFrame fills spriteState; its third entry is the holder's height, used as the
		// starting height.
		height = GameCanvas2.enemies[targetIndex].spriteState[2];
		setPhase(3, height);
		loadStats();
		drawTile(32768, 1);
		// -2 makes the bit 8 branch wait until the piece stops rising.
		turnDelay = -2;
	}

	public void placeAtStart()
	{
		boolean flag = GameCanvas2.enemies[targetIndex].isRight;
		// The holder's stamina level adds to the speed below.
		int i = GameCanvas2.enemies[targetIndex].getStaminaLevel() << 8;
		boolean flag1 = GameCanvas2.enemies[targetIndex].isHome;
		if(Unit.roundOver)
			if(GameCanvas2.difficulty == 16) targetY = 64000;
			else if(!GameCanvas2.checkpointSet)
			{
				// When secondaryIndex is set, targetY is left unchanged.
				if(Unit.secondaryIndex == -1) targetY = Sprite.randomRange(0, 100) < 50 ? 56064 : 71680;
			}
			else targetY = GameCanvas2.enemies[flag1 ? 7 : 3].posY;
		else
		{
			int k = 219;
			int k1 = 280;
			// The chance below gets +10 when the piece is past the middle (115200) on the holder's
			// side, else -100.
			int l1 = (flag ? posX > 115200 : posX < 115200) ? 10 : -100;
			// k and k2 are rows in whole units. Near the top or bottom at the far end, the range
			// narrows to a 28-row band.
			if(posY < 56576 && (flag ? posX > 194048 : posX < 34560)) k = k1 - 28;
			int k2;
			if(posY > 71168 && (flag ? posX > 194048 : posX < 34560)) k2 = k + 28;
			else if(Sprite.randomRange(0, 100) < (GameCanvas2.enemies[targetIndex].stamina * 60) / 100 + l1)
				if(GameCanvas2.enemies[flag1 ? 7 : 3].posY < 64000)
				{
					k = k1 - 28 + (GameCanvas2.enemies[targetIndex].stamina * 18) / 100;
					k2 = k1 - (GameCanvas2.enemies[targetIndex].stamina * 2) / 100;
				}
				else
				{
					k2 = k + 28 - (GameCanvas2.enemies[targetIndex].stamina * 18) / 100;
					k += (GameCanvas2.enemies[targetIndex].stamina * 2) / 100;
				}
			else k = k2 = GameCanvas2.enemies[flag1 ? 7 : 3].posY >> 8;
			targetY = Sprite.randomRange(k, k2) << 8;
		}
		// Same edge line as in aimAt, pushed 3840 further out.
		if(flag) targetX = 209920 + (17920 * (targetY - 33792)) / 60928 + 3840;
		else targetX = 19712 - (17920 * (targetY - 33792)) / 60928 - 3840;
		// Phase 5 has a 30% chance to become phase 6.
		if(phase == 5 && Sprite.randomRange(0, 100) < 30) setPhase(6, height);
		loadStats();
		if(Unit.roundOver)
		{
			aiMode = 10;
			if(Unit.finishMove == 65536 && Unit.partnerIndex != -1)
			{
				targetX = GameCanvas2.enemies[Unit.partnerIndex].posX;
				targetY = GameCanvas2.enemies[Unit.partnerIndex].posY;
			}
			else if(Unit.secondaryIndex != -1)
			{
				targetX = GameCanvas2.enemies[Unit.secondaryIndex].posX;
				targetY = GameCanvas2.enemies[Unit.secondaryIndex].posY;
			}
			else if(GameCanvas2.pendingAction == 2 && !flag1) targetX = 15360;
		}
		// The bonus is capped at 10240; maxSpeed restarts at 3072 so advance ramps up to it.
		extraX += i + Sprite.randomRange(-512, 512);
		if(extraX > 10240) extraX = 10240;
		maxSpeed = 3072;
		// Bit 0 of direction is set when facing left.
		if(targetX >= posX) direction &= 0xfffffffe;
		else direction |= 1;
		animId = -1;
		if(Unit.roundOver)
			if(phase == 10) setAnimation(GameCanvas2.menuChoice != 1 ? 9 : 8, direction);
			else setAnimation(GameCanvas2.menuChoice != 1 ? 7 : 6, direction);
		else if(phase == 8) setAnimation(3, direction);
		else setAnimation(2, direction);
		// A trail starts only on the ground at speed 5120 or more and when none is running.
		if(trailTimer == -1 && height == 0 && extraX >= 5120)
		{
			trailTimer = 0;
			trailX = posX;
			trailY = posY;
			trailFrame = 5;
		}
	}

	/**
	 * The four tables have 18 entries, so phase must stay in 0..17. Setting maxSpeed equal to
	 * extraX means no ramp.
	 */
	public void loadStats()
	{
		verticalSpeed = jumpVelocities[phase];
		verticalAccel = dampings[phase];
		extraX = speeds[phase];
		friction = decelerations[phase];
		maxSpeed = extraX;
	}

	public void setPhase(int i, int j)
	{
		phase = i;
		height = j;
	}

	/**
	 * Returns what moveToward returns; otherwise friction slows the piece, and falling below zero
	 * stops all motion.
	 */
	public boolean advance()
	{
		boolean flag = false;
		applyVerticalMotion(true);
		int i = extraX;
		// Ramps the step by 2560 per tick, e.g. maxSpeed 3072 and extraX 10240 give steps 5632,
		// 8192, then 10240.
		if(maxSpeed + 2560 <= extraX)
		{
			maxSpeed += 2560;
			i = maxSpeed;
		}
		if(moveToward(targetX, targetY, i)) flag = true;
		else
		{
			extraX -= friction;
			if(extraX < 0)
			{
				extraX = 0;
				verticalSpeed = 0;
				verticalAccel = 0;
				height = 0;
			}
		}
		return flag;
	}

	public void applyVerticalMotion(boolean flag)
	{
		// Gravity 0 means no vertical motion at all.
		if(verticalAccel > 0)
		{
			height += verticalSpeed;
			// On landing, bounce reverses and halves a downward speed; a rebound of 512 or less
			// stops, e.g. -3000 rebounds at 1500, -1000 at 500 and stops.
			if(height < 0)
			{
				height = 0;
				bounce();
				if(verticalSpeed <= 512)
				{
					verticalSpeed = 0;
					verticalAccel = 0;
					height = 0;
				}
				// Only real movement passes true, so a landing also costs a quarter of horizontal
				// speed.
				if(flag) slowDown();
			}
			else
			{
				verticalSpeed -= verticalAccel;
			}
		}
	}

	/**
	 * The state bits of extraY: 1 hidden and carried, 2 aimed flight, 4 free flight, 8 loose, 0x20
	 * scored.
	 */
	public boolean isFlagA()
	{
		return (extraY & 1) != 0;
	}

	public boolean isFlagB()
	{
		return (extraY & 2) != 0;
	}

	public boolean isFlagC()
	{
		return (extraY & 8) != 0;
	}

	public boolean isFlagD()
	{
		return (extraY & 4) != 0;
	}

	public boolean isFlagE()
	{
		return (extraY & 0x20) != 0;
	}

	public boolean hasFlags(int i)
	{
		return (extraY & i) != 0;
	}

	public void addFlags(int i)
	{
		extraY |= i;
		// addFlags(0) clears every bit, so addFlags(0) then addFlags(n) replaces the state with n.
		if(i == 0) extraY = 0;
	}

	public void clearFlags(int i)
	{
		extraY &= ~i;
	}

	public void setEffect(int i)
	{
		// The side of the middle picks bullets 2 and 3 or 0 and 1; i picks the queue pair, 4 and 5
		// by default.
		int j = posX > 115200 ? 2 : 0;
		int k = posX > 115200 ? 3 : 1;
		int l;
		int i1;
		if(i == 2)
		{
			l = 6;
			i1 = 7;
		}
		else if(i == 1)
		{
			l = 2;
			i1 = 3;
		}
		else if(i == 3)
		{
			l = 10;
			i1 = 11;
		}
		else
		{
			l = 4;
			i1 = 5;
		}
		GameCanvas2.bullets[j].setQueue(l, 0, -1);
		GameCanvas2.bullets[k].setQueue(i1, 1, -1);
	}

	// writes this frame into the replay buffer, five shorts per frame
	public void saveState()
	{
		// Each view slot holds: animId in the low byte with direction above, x, y and height
		// without their fractional bits, then effect bits.
		if(!GameCanvas2.inputLocked) return;
		if(isFlagA()) GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 0] = -1;
		else
		{
			GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 0] = (short)(animId | direction << 8);
			GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 1] = (short)(posX >> 8);
			GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 2] = (short)(posY >> 8);
			GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 3] = (short)(height >> 8);
			GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 4] = 0;
			// Bit 0 marks a live trail with its frame in bits 1 to 7; bit 8 marks a hit with its
			// frame from bit 9, e.g. trail 12 stores 25 and hit 10 stores 5376.
			if(trailTimer >= 0) GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 4] |= (short)(trailFrame << 1 | 1);
			else GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 4] &= ~0xff;
			if(hitTimer >= 0) GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 4] |= (short)(hitFrame << 9 | 0x100);
			else GameCanvas2.lineBuffer[GameCanvas2.activeView * 5 + 4] &= 0xff;
		}
	}

	/**
	 * Throws the piece up by 2560 with gravity 512.
	 */
	public void applyJumpBoost()
	{
		verticalSpeed += 2560;
		verticalAccel = 512;
	}

	public void brake()
	{
		// Keeps a quarter of the speed and sets a small friction.
		extraX >>= 2;
		friction = 32;
	}

	public void bounce()
	{
		verticalSpeed = verticalSpeed < 0 ? -verticalSpeed >> 1 : 0;
	}

	public void slowDown()
	{
		// Keeps three quarters of the speed.
		extraX -= extraX >> 2;
	}

	public void updateState()
	{
		if(GameCanvas2.busy)
		{
			// replay: restore position and effects from the recorded frame
			if(GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 0] == -1) addFlags(1);
			else
			{
				clearFlags(1);
				animId = GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 0] & 0xff;
				direction = GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 0] >> 8;
				// Restored positions lose the fractional bits saveState dropped.
				posX = GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 1] << 8;
				posY = GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 2] << 8;
				height = GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 3] << 8;
				if((GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 4] & 1) == 0) trailTimer = -1;
				else
				{
					trailFrame = (GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 4] & 0xff) >> 1;
					// A running effect keeps its progress; only an idle one restarts.
					if(trailTimer == -1) trailTimer = 0;
				}
				if((GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 4] & 0x100) == 0) hitTimer = -1;
				else
				{
					hitFrame = (GameCanvas2.lineBuffer[GameCanvas2.animFrame * 5 + 4] & 0xff00) >> 9;
					if(hitTimer == -1) hitTimer = 0;
				}
				setAnimation(animId, direction);
			}
			return;
		}
		if(!GameCanvas2.busy)
		{
			boolean flag = false;
			if(!isFlagC())
			{
				turnDelay = 0;
				// With exactly 2048 in the bits the piece just coasts, showing animation 1 once
				// stopped.
				if(extraY == 2048)
				{
					advance();
					setAnimation(extraX == 0 ? 1 : 0, direction);
					return;
				}
			}
			// When none of bits 4, 32, 256 or 512 is set (804) and the piece is in the band
			// between 56576 and 71168, it scores if more than 2048 beyond the edge line.
			if(!hasFlags(804) && posY > 56576 && posY < 71168 && (GameCanvas2.difficulty & 0x10) == 0 && GameCanvas2.idleCounter == -1)
			{
				boolean flag1 = false;
				if(posX < 19712) flag1 = ((19712 - (17920 * (posY - 33792)) / 60928) > posX + 2048);
				else if(posX > 209920) flag1 = (209920 + (17920 * (posY - 33792)) / 60928) + 2048 < posX;
				// Not while carried by enemy 3 or 7, or above height 16384.
				if(isFlagA() && (targetIndex == 3 || targetIndex == 7) || height > 16384) flag1 = false;
				if(flag1)
				{
					GameCanvas2.defaultValues[posX < 115200 ? 1 : 0]++;
					Unit.adjustMorale(2, posX < 115200 ? false : true);
					int l = 80;
					// Reaching levelCount at difficulty3 4 or more shortens the timers to 40 and
					// starts overtime.
					if(GameCanvas2.difficulty3 >= 4 && GameCanvas2.defaultValues[posX < 115200 ? 1 : 0] == GameCanvas2.levelCount)
					{
						l = 40;
						GameCanvas2.overtimeLeft = 20;
					}
					drawTile(65536, l);
					drawTile(0x800000, l);
					setSpriteId(weaponType, true);
					drawTile(128, 1);
					GameCanvas2.queueTrack(5);
					drawTile(4, 20);
					setAnimation(0, direction);
					addFlags(0);
					// stateTimer -2 below keeps the bit 0x20 branch from running its arrival
					// handling.
					addFlags(32);
					targetX = posX + (posX < 115200 ? -6400 : 6400);
					targetY = posY;
					skipOffset = false;
					clampTarget();
					extraX = 1024;
					friction = 128;
					verticalAccel = 0;
					height = 0;
					stateTimer = -2;
				}
			}
			if(isFlagA())
			{
				GameCanvas2.enemies[targetIndex].renderFrame(GameCanvas2.enemies[targetIndex].frame);
				// A carried piece follows its holder at the spriteState offset, with all effects
				// stopped.
				posX = GameCanvas2.enemies[targetIndex].posX + GameCanvas2.enemies[targetIndex].spriteState[0];
				posY = GameCanvas2.enemies[targetIndex].posY + GameCanvas2.enemies[targetIndex].spriteState[1];
				trailTimer = -1;
				hitTimer = -1;
				lockTimer = -1;
				sideChoice = -1;
			}
			else if(isFlagB())
			{
				// sideChoice 0 re-aims 4608 beside the moving enemy each tick.
				if(sideChoice >= 0 && lockedTarget != -1)
				{
					targetX = GameCanvas2.enemies[lockedTarget].posX + (sideChoice == 0 ? GameCanvas2.enemies[lockedTarget].isRight ? 4608 : -4608 : 0);
					targetY = GameCanvas2.enemies[lockedTarget].posY;
				}
				int i1 = posX;
				int k2 = posY;
				if(advance())
				{
					if(lockedTarget == -1 && targetIndex != -1)
					{
						hitTimer = 0;
						hitX = posX;
						hitY = posY;
						hitFrame = 10;
						drawTile(0x1000000, 1);
						// On arrival the target becomes the holder: lockedTarget takes the index
						// and targetIndex is cleared.
						lockedTarget = targetIndex;
						targetIndex = -1;
						if(Unit.roundOver && Unit.finishMove == 131072) GameCanvas2.panelVisible = !GameCanvas2.panelVisible;
					}
					if(!Unit.roundOver && (lockedTarget == -1 && targetIndex != -1 || lockedTarget != -1 && targetIndex == -1))
					{
						addFlags(0);
						addFlags(8);
					}
				}
				else
				{
					// The last tick's displacement feeds recoil and the bounce logic.
					velocityX = posX - i1;
					velocityY = posY - k2;
				}
				if(lockedTarget == -1 && targetIndex != -1 || lockedTarget != -1 && targetIndex == -1) clampPosition();
			}
			else if(isFlagD())
			{
				int j1 = posX;
				int l2 = posY;
				int l3 = height;
				boolean flag2 = advance();
				boolean flag3 = false;
				if(trailTimer == -1 && height == 0 && extraX >= 5120)
				{
					trailTimer = 0;
					trailX = posX;
					trailY = posY;
					trailFrame = 12;
				}
				if(flag2)
				{
					// flag3 marks an arrival in the scoring band at height 16384 or less; flag4 a
					// catch; flag5 a deflection off an enemy.
					if(targetY > 56576 && targetY < 71168 && height <= 16384) flag3 = true;
					if(Unit.finishMove == 65536 && Unit.partnerIndex != -1)
					{
						flag2 = false;
						flag3 = false;
						if(sideChoice == -1)
						{
							drawTile(0x8000000, 1);
							sideChoice = 0;
						}
					}
					else if(Unit.roundOver && !GameCanvas2.checkpointSet)
					{
						flag3 = false;
						if(Unit.secondaryIndex != -1) drawTile(0x10000000, 1);
					}
				}
				boolean flag4 = false;
				boolean flag5 = false;
				if(hasFlags(256))
				{
					flag3 = false;
					flag2 = false;
					flag4 = true;
				}
				else if((extraY & 0x40) != 0 && (height <= 16384 && !Unit.roundOver || Unit.roundOver && GameCanvas2.pendingAction > 0))
				{
					// retrace this tick's move in eight steps to find where it meets the target
					int i2 = posX;
					int i3 = posY;
					// Checks the start and seven later eighth-steps, leaving the piece at the
					// first overlap.
					int j3 = (i2 - j1) >> 3;
					int k3 = (i3 - l2) >> 3;
					posX = j1;
					posY = l2;
					boolean flag6 = false;
					int l4 = 0;
					while(!flag6 && l4 < 8)
						if(overlapsBox(null, GameCanvas2.enemies[currentTarget]))
						{
							flag6 = true;
							flag3 = false;
							setAnimation(0, direction);
							// Caught unless the round is over or the enemy's level is too low:
							// extraX 6656 needs a level over (2048 >> 8) * 10 = 80. pendingAction
							// 2 always catches.
							if(!Unit.roundOver && ((Sprite) GameCanvas2.enemies[currentTarget]).animId != 151 && GameCanvas2.enemies[currentTarget].level > (extraX - 4608 >> 8) * 10 || GameCanvas2.pendingAction == 2)
							{
								flag5 = false;
								flag2 = false;
								flag4 = true;
								GameCanvas2.enemies[currentTarget].updateFollow();
								addFlags(0);
								addFlags(1);
								lockedTarget = targetIndex = currentTarget;
								GameCanvas2.enemies[currentTarget].drawTile(64, 1);
							}
							else
							{
								flag5 = true;
								flag2 = true;
							}
							// Either way the enemy loses 20% of its health.
							GameCanvas2.enemies[currentTarget].addHealth(-20 * GameCanvas2.enemies[currentTarget].health / 100);
							if(Unit.roundOver)
							{
								Unit.addScore(GameCanvas2.enemies[currentTarget].isHome, 7);
								Unit.adjustMorale(4, GameCanvas2.enemies[currentTarget].isHome);
							}
						}
						else
						{
							posX += j3;
							posY += k3;
							l4++;
						}
					if(!flag4 && !flag5)
					{
						posX = i2;
						posY = i3;
					}
				}
				if(!flag3 && !flag2 && !flag4 && !flag5)
				{
					clampPosition();
					// A boundary hit counts as an arrival, so it bounces.
					if(Sprite.clamped) flag2 = true;
				}
				if(flag3)
				{
					int j5 = -1;
					int i6 = 0;
					if(GameCanvas2.selectedSlot == -1 && (GameCanvas2.difficulty & 0x10) == 0 && GameCanvas2.idleCounter == -1)
					{
						GameCanvas2.defaultValues[GameCanvas2.enemies[targetIndex].isHome ? 0 : 1]++;
						Unit.addScore(GameCanvas2.enemies[targetIndex].isHome, 2);
						Unit.adjustMorale(2, GameCanvas2.enemies[targetIndex].isHome);
						j5 = 80;
						setSpriteId(weaponType, true);
						drawTile(128, 1);
						i6 = 1;
					}
					else if(GameCanvas2.idleCounter == 10)
					{
						GameCanvas2.autoAdvance = true;
						GameCanvas2.animTick = 0;
						i6 = 3;
					}
					setAnimation(0, direction);
					addFlags(0);
					addFlags(32);
					// Pushes the target 2560 further out, keeps y in the band, then repeats this
					// tick's move from the start toward it.
					targetX += targetX > 115200 ? 2560 : -2560;
					targetY += velocityY;
					if(targetY > 71168) targetY = 71168;
					else if(targetY < 56576) targetY = 56576;
					skipOffset = false;
					clampTarget();
					posX = j1;
					posY = l2;
					advance();
					if(height > 16384) height = 16384;
					// stateTimer -1 lets the bit 0x20 branch handle the arrival.
					stateTimer = -1;
					if(GameCanvas2.difficulty3 >= 4 && GameCanvas2.defaultValues[GameCanvas2.enemies[targetIndex].isHome ? 0 : 1] == GameCanvas2.levelCount)
					{
						stateTimer = -2;
						setEffect(3);
						targetX += targetX > 115200 ? 12800 : -12800;
						j5 = 40;
						GameCanvas2.overtimeLeft = 20;
						i6 = 2;
					}
					if(j5 >= 0)
					{
						drawTile(65536, j5);
						drawTile(0x800000, j5);
					}
					if(i6 == 1 || i6 == 3)
					{
						GameCanvas2.queueTrack(5);
						if(i6 == 1) drawTile(4, 20);
					}
					else if(i6 == 2)
					{
						GameCanvas2.queueTrack(6);
						drawTile(4, 20);
					}
				}
				else if(flag2)
				{
					if(verticalAccel > 0) applyJumpBoost();
					if(Unit.secondaryIndex != -1)
					{
						extraX >>= 1;
						friction = 128;
					}
					else
					{
						brake();
						// The larger speed component goes to X, pointing so the target lands
						// toward the middle; the smaller keeps Y's sign, e.g. (-300, 800) on the
						// right becomes (800, 300).
						int j4 = velocityX < 0 ? -velocityX : velocityX;
						int l5 = velocityY < 0 ? -velocityY : velocityY;
						int j6 = j4 < l5 ? l5 : j4;
						int k6 = j4 < l5 ? j4 : l5;
						velocityX = posX > 115200 ? j6 : -j6;
						velocityY = velocityY < 0 ? -k6 : k6;
					}
					targetX = posX - 10 * velocityX;
					targetY = posY + 10 * velocityY;
					drawTile(32768, 1);
					turnDelay = -2;
					if(!flag5 && Unit.secondaryIndex == -1)
					{
						hitTimer = 0;
						hitX = posX;
						hitY = posY;
						hitFrame = 10;
						setEffect(0);
						GameCanvas2.queueTrack(4);
					}
				}
				else
				{
					velocityX = posX - j1;
					velocityY = posY - l2;
					if(extraX <= 1024 && !flag4)
					{
						drawTile(32768, 1);
						drawTile(0x20000, 1);
					}
					if(lockTimer == -1 && animId == 2) lockTimer = 0;
					lockX = posX - (velocityX >> 2);
					lockY = posY - (velocityY >> 2);
					lockX2 = posX - (velocityX >> 1);
					lockY2 = posY - (velocityY >> 1);
					// Lock points sit a quarter and a half back along the last move, with heights
					// between; height 4000 after 6000 gives 4500 and 5000.
					heightOffsetA = height - ((height - l3) >> 2);
					heightOffsetB = height - ((height - l3) >> 1);
				}
			}
			else if(isFlagE())
			{
				if(advance() && stateTimer == -1)
				{
					// An airborne piece usually drops fast under low gravity with stateTimer -2;
					// otherwise stateTimer counts from 0.
					if(Sprite.randomRange(0, 2) != 0 && height != 0 && GameCanvas2.idleCounter == -1)
					{
						stateTimer = -2;
						verticalSpeed = -30720;
						verticalAccel = 32;
					}
					else
					{
						stateTimer = 0;
						verticalSpeed = 0;
						verticalAccel = 32;
					}
					if(phase >= 9)
					{
						hitTimer = 0;
						hitX = posX;
						hitY = posY;
						hitFrame = 11;
						setEffect(2);
					}
					else setEffect(1);
					if(height > 12800) height = 12800;
				}
				if(stateTimer >= 0)
				{
					// On the second counted tick the target moves to the middle and the piece
					// slows; in idle mode it turns loose and the menu resets.
					if(stateTimer++ == 1)
					{
						targetX = 115200;
						if(verticalAccel > 0) applyJumpBoost();
						brake();
						if(GameCanvas2.idleCounter != -1)
						{
							addFlags(0);
							addFlags(8);
							GameCanvas2.resetFromMenu();
						}
					}
				}
				else if(height >= 12800)
				{
					height = 12800;
					verticalSpeed = -verticalSpeed;
				}
				flag = extraX == 0 && verticalAccel == 0;
			}
			else if(isFlagC())
			{
				advance();
				flag = extraX == 0 && verticalAccel == 0;
				if(GameCanvas2.idleCounter != -1 && GameCanvas2.idleCounter != 10) skipOffset = true;
				clampPosition();
				// turnDelay -1 waits until speed is 1024 or less, -2 until vertical speed is not
				// positive, 0 fires at once; after firing it counts down from 5, so it fires every
				// sixth tick. It is reset to 0 on any tick without bit 8.
				if(GameCanvas2.difficulty != 16)
					if(turnDelay == -1 && extraX <= 1024)
					{
						turnDelay = 5;
						drawTile(0x20000, 1);
					}
					else if(turnDelay == -2 && verticalSpeed <= 0)
					{
						turnDelay = 5;
						drawTile(0x20000, 1);
					}
					else if(turnDelay == 0)
					{
						turnDelay = 5;
						drawTile(0x20000, 1);
					}
					else if(turnDelay > 0) turnDelay--;
			}
			else if(hasFlags(512))
			{
				// Bit 512 is a plain move that switches to animation spare on arrival.
				if(moveToward(targetX, targetY, extraX)) setAnimation(spare, direction);
			}
			if(!hasFlags(512))
			{
				if(!isFlagD())
				{
					setAnimation(0, direction);
					trailTimer = -1;
				}
				else if(animId != 0 && animEnded) setAnimation(0, direction);
				if(flag) setAnimation(1, direction);
			}
		}
	}
  /**
   * Types below 4 use choiceB, the rest choiceA with type - 4; choice 0 keeps the offset itself,
   * else 340 + 4*(choice - 1) + offset, e.g. type 6 with choiceA 3 gives 350. trackEnemies counts
   * grid[type][0] for an enemy on the player's side, not in state 1 or 65536.
   */
  public static void setSpriteId(int type, boolean trackEnemies)
	{
		if(type < 4)
		{
			if(GameCanvas2.choiceB == 0) GameCanvas2.textIndex = type;
			else GameCanvas2.textIndex = 340 + 4 * (GameCanvas2.choiceB - 1) + type;
			if(type == 0 && GameCanvas2.difficulty == 4 && GameCanvas2.saveData[20] >= 8) GameCanvas2.textIndex = 0;
		}
		else if(GameCanvas2.choiceA == 0) GameCanvas2.textIndex = type - 4;
		else GameCanvas2.textIndex = 340 + 4 * (GameCanvas2.choiceA - 1) + (type - 4);
		if(trackEnemies && type >= 0)
		{
			boolean flag = GameCanvas2.player.posX > 115200;
			if(GameCanvas2.enemies[type].isRight == flag && GameCanvas2.enemies[type].state != 1 && GameCanvas2.enemies[type].state != 65536) GameCanvas2.grid[type][0]++;
		}
	}

	/**
	 * Index of the enemy holding or heading for the piece, -1 for none.
	 */
	public int targetIndex;
	public int lockedTarget;
	public int height;
	int maxSpeed;
	public int friction;
	public int verticalAccel;
	public int phase;
	public static int aiMode;
	public static int currentTarget;
	public static int weaponType;
	int stateTimer;
	public static int turnDelay;
	/**
	 * -1 means no side chosen; 0 aims beside lockedTarget.
	 */
	public int sideChoice = -1;
	public static int trailTimer;
	public static int trailFrame;
	public static int trailX;
	public static int trailY;
	public static int hitTimer;
	public static int hitFrame;
	public static int hitX;
	public static int hitY;
	public static int lockTimer;
	public static int lockX;
	public static int lockY;
	public static int heightOffsetA;
	public static int lockX2;
	public static int lockY2;
	public static int heightOffsetB;
	/**
	 * Per-phase motion values read by loadStats: step per tick, starting lift, friction and
	 * gravity.
	 */
	static final int[] speeds = {3072, 3072, 3072, 2560, 3584, 6656, 7680, 7936, 4608, 8448, 8448, 2048, 2560, 2560, 6656, 8448, 3072, 6656};
	static final int[] jumpVelocities = {0, 1536, 1536, 0, 256, 1536, 768, 0, 0, 0, 0, 0, 2560, 0, 512, 0, 0, 0};
	static final int[] decelerations = {0, 0, 0, 0, 0, 30, 30, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0, 30};
	static final int[] dampings = {0, 200, 200, 128, 256, 128, 32, 512, 0, 192, 0, 0, 160, 180, 64, 512, 148, 128};
	/**
	 * Displacement over the last moving tick.
	 */
	public int velocityX;
	public int velocityY;
	public int verticalSpeed;
}
