/*
 * Holds one on-screen object: its position in fixed point with 8 fraction bits, its animation
 * state read from a sheet in GameCanvas2.sprites, and its helpers for collision, clamping to the
 * field and movement. paint first moves to the next queued animation, then draws when on screen,
 * then optionally calls updateAnimation to advance frames. Positions are shifted right by 8 to get
 * pixels.
 */
package STFO;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
	static boolean clamped;
	
	public	static int randomRange(int r, int R)	
	{				
		// The mask makes the random value non-negative, so the result falls in [r, R). For r=2 and
		// R=5 the result is 2, 3 or 4, and an empty range returns r.
		return (r < R) ? (r + (GameCanvas2.random.nextInt() & 0x00FFFFFF) % (R - r)) : r;		
	}
	public int	sheetIndex;
	public int	direction;
	public int	animId = -1;			
	public int	spare;
	public int	frame;					
	public int	tick;
	public int	elapsed;					
	public boolean visible = true;
	public boolean	animEnded;		
	public int	anchorX = 0;				
	public int	anchorY = -1;			
	public int	posX;					
	public int	posY;					
	public int	targetX;
	public int	targetY;
	/**
	 * Filled by computeBounds with left, top, right and bottom offsets from the position.
	 */
	public int[]	bounds = new int[4];	
	public int	layer;
	public int	extraX;
	public int	extraY;
	public boolean	boundsReady;
	public int[]	frameSpan = new int[2];
	public boolean	skipOffset;
	public Sprite(int sp, int an)	
	{				
		sheetIndex = sp;		
		setAnimation(an, 0);	
	}
	public void	drawTile(int a, int b) {
		// A zero b fires the event at once, and any other b is passed to addTimer.
		if (b==0) GameCanvas2.handleEvent(layer,a);
		else GameCanvas2.addTimer(layer,a,b);
	}
	public void	computeBounds()	
	{	
		// Each cell takes 5 info bytes. The code uses byte 0 as its low bits and the top two bits
		// of byte 4 as bits 8 and 9.
		int idx = (GameCanvas2.sprites[sheetIndex].cellStarts[animId] + frame) * 5;	
		int code = (GameCanvas2.sprites[sheetIndex].cellInfo[idx] & 0xFF) | (GameCanvas2.sprites[sheetIndex].cellInfo[idx + 4] & 0xC0) << 2;		
		GameCanvas2.sprites[sheetIndex].decodeOffsets(bounds, code, direction);				
	}
	/**
	 * For example, X=25600 is 100 pixels before the camera offset is applied.
	 */
	public static int toScreenX(int X) { return (X >> 8) - GameCanvas2.baseX + GameCanvas2.marginX; }
	
	public static int toScreenY(int Y) { return (Y >> 8) - GameCanvas2.baseY + GameCanvas2.marginY; }	
	public int distanceSq(int aX, int aY, int bX, int bY)	
	{				
		// Shifting before squaring keeps the products small. The result is in squared pixels.
		return ((aX - bX) >> 8) * ((aX - bX) >> 8) + ((aY - bY) >> 8) * ((aY - bY) >> 8);		
	}
	public boolean overlapsBox(int[] box, Sprite other)
	{				
		// A null box means this sprite's own bounds, computed only when not yet ready. The tests
		// are inclusive, so touching edges count as overlap.
		if (box == null) { if (!boundsReady) computeBounds(); box = bounds; }		
		if (!other.boundsReady) other.computeBounds();		
		if (posX + box[0] > other.posX + other.bounds[2]) return false;		
		if (posX + box[2] < other.posX + other.bounds[0]) return false;		
		if (posY + box[1] > other.posY + other.bounds[3]) return false;		
		if (posY + box[3] < other.posY + other.bounds[1]) return false;		
		return true;		
	}
	public boolean overlaps(Sprite other) 
	{
		if (posX + Unit.OFFSET_TABLE[0]  > other.posX + Unit.OFFSET_TABLE[2]) return false;
		if (posX + Unit.OFFSET_TABLE[2]  < other.posX + Unit.OFFSET_TABLE[0]) return false;
		if (posY + Unit.OFFSET_TABLE[1]  > other.posY + Unit.OFFSET_TABLE[3]) return false;
		if (posY + Unit.OFFSET_TABLE[3]  < other.posY + Unit.OFFSET_TABLE[1]) return false;
		return true;
	}
	public	boolean	isOnScreen() 
	{
		// frameSpan holds pixel offsets from posX. The sprite counts as visible when that span
		// meets the 240-pixel window that starts at baseX.
		if ((posX >> 8) + frameSpan[1] < GameCanvas2.baseX) {
			return false;
		}
	    if ((posX >> 8) + frameSpan[0] > GameCanvas2.baseX + 240) {
	    	return false;
	    }
	    return true;
	}
	
	public void clampPosition() 
	{ 
		int[] O = clampToField(posX, posY); 
		posX = O[0]; 
		posY = O[1]; 
	}
	public void clampTarget() 
	{ 
		int[] K = clampToField(targetX, targetY); 
		targetX = K[0]; 
		targetY = K[1]; 
	}
	// Keeps a point inside the playfield, whose side edges slant outward with depth.
	public int[] clampToField(int px, int py) 
	{			
		Sprite.clamped = false;		
		int[] R = { px, py };		
		// Y stays within 33792..0x17200, which is pixels 132 to 370.
		if (py < 33792) { R[1] = 33792; Sprite.clamped = true; }
		else if (py > 0x17200) { R[1] = 0x17200; Sprite.clamped = true; }		
		// The side limits widen by 17920*(y-33792)/60928. For the left edge that is 19712 at the
		// top and 1792 at the bottom. While the unclamped py lies in 56576..71168, the limits
		// relax by a further 6400 unless skipOffset is set. skipOffset is reset after every call,
		// so it applies once.
		int el = skipOffset ? 0 : 6400;
		if (px < 19712) { int t = (py >= 56576 && py <= 71168) ? (19712 - el) : 19712; int w = t - 17920 * (R[1] - 33792) / 60928; if (w > px) { R[0] = w; Sprite.clamped = true; } } else if (px > 209920) { int t = (py >= 56576 && py <= 71168) ? (209920 + el) : 209920; int w = t + 17920 * (R[1] - 33792) / 60928; if (w < px) { R[0] = w; Sprite.clamped = true; } }
		skipOffset = false;		
		return R;	
	}
	public void	setAnimation(int id, int dir) 
	{				
		if (GameCanvas2.sprites[sheetIndex] == null) { animId = id; return; }
		direction = dir;
		queue = null;				
		// Asking for the current id does not restart it. An id of -1 keeps the animation but still
		// sets the direction and clears the queue.
		if (id != animId && id != -1)	
		{	
			animId = id;
			frame = 0;			
			tick = 0;			
			elapsed = 0; 
			animEnded = false;			
		}				
	}	
	public int[]	queue;
	public int	queueIndex;	
	public void	setQueue(int a, int b, int c)	
	{				
		if (GameCanvas2.sprites[sheetIndex] == null) { animId = a; return; }		
		queueIndex = 0;		
		queue = new int[3];		
		queue[0] = a;		
		queue[1] = b;					
		queue[2] = c;				
		animId = a;
		frame = 0;			
		tick = 0;			
		elapsed = 0;			
		animEnded = false;			
	}
	
	public void	paint(Graphics g, boolean upd)	
	{				
		if (GameCanvas2.sprites[sheetIndex] == null) return;				
		// When an animation ends, the next queue entry is started, at most two follow-ups in all.
		// A -1 entry uses up its slot and leaves the current animation looping.
		if (queue != null && animEnded && queueIndex < 2) {
			if (queue[++queueIndex] != -1) {
				animId = queue[queueIndex];
				frame = 0;			
				tick = 0;			
				elapsed = 0; 
				animEnded = false;
			}
		}				
		if (isOnScreen()) {
			boolean flip = direction == 1;			
			// When direction is 1, the origin offset is added instead of subtracted, which mirrors
			// the sprite.
			GameCanvas2.sprites[sheetIndex].drawCellAt(g, animId, frame, toScreenX(posX) - (flip ? -1 : 1) * GameCanvas2.sprites[sheetIndex].getOriginX(animId, frame), toScreenY(posY) - GameCanvas2.sprites[sheetIndex].getOriginY(animId, frame), direction, 0, 0, anchorX, anchorY);					
		}
		if (upd) updateAnimation();		
	}
	public	void	updateAnimation()						
	{				
		// A negative tick freezes the animation. elapsed counts every call.
		if (tick < 0) return; elapsed++;				
		animEnded = false;				
		int	dt = GameCanvas2.sprites[sheetIndex].getCellAttr(animId, frame);						
		// A frame duration of 0 holds that frame forever. With dt=3, the frame advances on the
		// third call.
		if (dt == 0) return; tick++;			
		if (dt > tick) return;			
		tick = 0; frame++;				
		// animEnded is true only until the next call, which clears it.
		if (frame >= GameCanvas2.sprites[sheetIndex].getCellIndex(animId))	
		{	
			frame = 0; animEnded = true;	
		}			
	}	
	public int stepX;
	public int stepY;			
	// Approximate vector length without a square root.
	public	int approxDistance(int ax, int ay) 
	{				
		if (ax < 0) ax = -ax;		
		if (ay < 0) ay = -ay;				
		if (ay >= ax) { int j = ax; ax = ay; ay = j; }		
		if (ax == 0) return 0;		
		// Gives roughly max + 0.43*min²/max, so equal sides give 1.43 times their length. Larger
		// values are shifted first so that ay*ay*110 stays within int range.
		if (ay < 4400) {			
			return ax + ((ay * ay * (55 * 2) / ax) >> 8);		
		}		
		return ax + ((ay >> 8) * (ay >> 8) * (55 * 2) / (ax >> 8));
	}
	public	boolean	moveToward(int X, int Y, int d) 
	{				
		if (d < 0) return false;		
		int Ydt = Y - posY;		
		int Xdt = X - posX;		
		int dist = approxDistance(Xdt, Ydt);				
		if (dist == 0) return true;				
		// Within reach, the sprite snaps onto the target and reports arrival. Otherwise it moves d
		// along the vector and returns false. A negative d never moves the sprite.
		if (dist <= d) {	
			stepX = Xdt; stepY = Ydt;		
			posX += stepX; posY += stepY;			
			return true;		
		}				
		stepX = Xdt * d / dist;			
		stepY = Ydt * d / dist;				
		posX += stepX;
		posY += stepY;		
		return false;				
	}
	public	int	nearestPoint(boolean opposite, boolean forced, boolean indexOnly) 
	{				
		int	best = Integer.MAX_VALUE;		
		int	tmp = best;		
		int	i = 0;		
		// opposite scans enemies 0 to 2, otherwise 4 to 6. States 2 and 0x20000 are skipped unless
		// forced. If none qualify, the result is index 0 or Integer.MAX_VALUE, and on a tie the
		// first enemy found wins.
		int	s = opposite ? 0 : 4;		
		int	e = opposite ? 3 : 7;	
		for (int j = s; j < e; j++) 
		{			
			if (forced || (GameCanvas2.enemies[j].state != 2 && GameCanvas2.enemies[j].state != 0x20000)) 
			{
				tmp = distanceSq(posX, posY, GameCanvas2.enemies[j].posX, GameCanvas2.enemies[j].posY);
				if (best > tmp) { best = tmp; i = j; }						
			}		
		}				
		return indexOnly ? i : best; 
	}
}
