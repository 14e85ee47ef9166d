/*
 * Holds one on-screen object: its position and target in fixed-point units of 1/256 pixel, its
 * animation state over a frame sheet in GameState.sheets, and helpers for collision, visibility,
 * clamping and movement. draw steps any queued animation sequence, renders the current frame
 * relative to the camera and, when asked, calls advanceFrame, so animation moves on once per drawn
 * frame. Collision boxes come from per-frame data through updateBounds and are measured from x and
 * y. clampPoint keeps points inside an area whose side edges widen as y grows. Static helpers turn
 * fixed-point coordinates into screen pixels and estimate distances.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int setIndex;
	public int facing;
	public int animId = -1;
	public int reserved;
	public int frame;
	public int frameTick;
	public int ticks;
	public boolean animEnded;
	public int transform = 0;
	public int blendMode = -1;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int[] bounds = new int[4];
	public int soundId;
	public int spareC;
	public int spareD;
	public boolean boundsValid;
	public int[] boxOffset = new int[2];
	/**
	 * This is a one-shot flag: clampPoint reads it to drop the middle-band slack and then resets
	 * it to false.
	 */
	public boolean crouching;
	/**
	 * Each clampPoint call sets this to report whether that call moved the point.
	 */
	static boolean clamped;
	/**
	 * Holds up to three animation ids queued by setAnimSequence, with seqPos marking the one now
	 * playing; null means no sequence.
	 */
	public int[] frameSeq;
	public int seqPos;
	public int stepX;
	public int stepY;

	public Sprite(int setIndex, int anim) {
		this.setIndex = setIndex;
		setAnimation(anim, 0);
	}

	public final void playSound(int volume, int extra) {
		if (extra == 0) {
			GameState.playSound(soundId, volume);
		} else {
			GameState.playSound(soundId, volume, extra);
		}
	}

	public final void updateBounds() {
		// Frame records are five bytes each, located by the animation's first frame plus the
		// current frame. The packed value takes byte 0 as bits 0 to 7 and the top two bits of byte
		// 4 as bits 8 and 9, so bytes 0x12 and 0xC0 give 0x312.
		int index = (GameState.sheets[setIndex].frameStarts[animId] + frame) * 5;
		int lo;
		int packed = (lo = GameState.sheets[setIndex].frameData[index] & 255)
				| (GameState.sheets[setIndex].frameData[index + 4] & 192) << 2;
		GameState.sheets[setIndex].getBounds(bounds, packed, facing);
	}

	public static int screenX(int i) {
		// Drops the 8 fractional bits, then shifts by camera and view offset; x = 2560 with camera
		// 0 and offset 0 gives pixel 10.
		return (i >> 8) - GameState.cameraX + GameState.viewOffsetX;
	}

	public static int screenY(int i) {
		return (i >> 8) - GameState.cameraY + GameState.viewOffsetY;
	}

	public static int distSq(int x1, int y1, int x2, int y2) {
		// The differences are cut to whole pixels before squaring to keep the product in int
		// range; an offset of 512 by 768 gives 2*2 + 3*3 = 13.
		return ((x1 - x2 >> 8) * (x1 - x2 >> 8)) + ((y1 - y2 >> 8) * (y1 - y2 >> 8));
	}

	/**
	 * Boxes are left, top, right and bottom offsets added to each sprite's x and y. A null box
	 * uses this sprite's own bounds, and either sprite with boundsValid false has its bounds
	 * recomputed first. Edges that only touch still count as overlapping.
	 */
	public final boolean intersects(int[] box, Sprite other) {
		int[] rect = box;
		if (box == null) {
			if (!boundsValid) {
				updateBounds();
			}
			rect = bounds;
		}
		if (!other.boundsValid) {
			other.updateBounds();
		}
		if (x + rect[0] > other.x + other.bounds[2]) {
			return false;
		}
		if (x + rect[2] < other.x + other.bounds[0]) {
			return false;
		}
		if (y + rect[1] > other.y + other.bounds[3]) {
			return false;
		}
		if (y + rect[3] < other.y + other.bounds[1]) {
			return false;
		}
		return true;
	}

	public final boolean intersects(Sprite other) {
		// Both sprites are tested with the same CatSprite.bounds2 box, not with their own bounds.
		if (x + CatSprite.bounds2[0] > other.x + CatSprite.bounds2[2]) {
			return false;
		}
		if (x + CatSprite.bounds2[2] < other.x + CatSprite.bounds2[0]) {
			return false;
		}
		if (y + CatSprite.bounds2[1] > other.y + CatSprite.bounds2[3]) {
			return false;
		}
		if (y + CatSprite.bounds2[3] < other.y + CatSprite.bounds2[1]) {
			return false;
		}
		return true;
	}

	public final boolean isOnScreen() {
		// Only the horizontal span is tested: boxOffset[0] and [1] are the left and right pixel
		// offsets, and the view is 128 pixels wide starting at cameraX.
		if ((x >> 8) + boxOffset[1] >= GameState.cameraX && (x >> 8) + boxOffset[0] <= GameState.cameraX + 128) {
			return true;
		}
		return false;
	}

	public final void clampPosition() {
		int[] point = clampPoint(x, y);
		x = point[0];
		y = point[1];
	}

	public final void clampTarget() {
		int[] point = clampPoint(targetX, targetY);
		targetX = point[0];
		targetY = point[1];
	}

	public final int[] clampPoint(int x, int y) {
		int limit;
		int edge;
		int slack;
		clamped = false;
		int[] point = { x, y };
		// y is held between 14336 and 43520, which is pixels 56 to 170.
		if (y < 14336) {
			point[1] = 14336;
			clamped = true;
		} else if (y > 43520) {
			point[1] = 43520;
			clamped = true;
		}
		if (crouching) {
			slack = 0;
		} else {
			slack = 2560;
		}
		// the side edges slant outward as y grows; the middle band is widened by the slack
		if (x < 10496) {
			if (y < 23552 || y > 31744) {
				edge = 10496;
			} else {
				edge = 10496 - slack;
			}
			// The slant adds up to 9216 over the full y range. For x = 5000 at y = 14336 outside
			// the band, the limit is 10496, so x becomes 10496 and clamped is set; at y = 43520
			// the limit drops to 1280.
			limit = edge - ((9216 * (point[1] - 14336)) / 29184);
			if (limit > x) {
				point[0] = limit;
				clamped = true;
			}
		} else if (x > 102400) {
			if (y < 23552 || y > 31744) {
				edge = 102400;
			} else {
				edge = 102400 + slack;
			}
			limit = edge + ((9216 * (point[1] - 14336)) / 29184);
			if (limit < x) {
				point[0] = limit;
				clamped = true;
			}
		}
		crouching = false;
		return point;
	}

	public final void setAnimation(int anim, int facing) {
		// Without a loaded sheet only the id is stored, and the frame state is left as it was.
		if (GameState.sheets[setIndex] == null) {
			animId = anim;
			return;
		}
		this.facing = facing;
		frameSeq = null;
		// Asking for the animation already playing, or for -1, keeps the current frame and timing,
		// though facing still changes and any sequence is dropped.
		if (anim != animId && anim != -1) {
			animId = anim;
			frame = 0;
			frameTick = 0;
			ticks = 0;
			animEnded = false;
		}
	}

	public final void setAnimSequence(int anim, int second, int third) {
		if (GameState.sheets[setIndex] == null) {
			animId = anim;
			return;
		}
		seqPos = 0;
		frameSeq = new int[3];
		frameSeq[0] = anim;
		frameSeq[1] = second;
		frameSeq[2] = third;
		animId = anim;
		frame = 0;
		frameTick = 0;
		ticks = 0;
		animEnded = false;
	}

	public static int randomRange(int min, int max) {
		if (min >= max) {
			return min;
		}
		// Masking to 24 bits keeps the value non-negative before the modulo. randomRange(3, 7)
		// returns 3 to 6, and an empty or reversed range returns min.
		return min + ((GameState.random.nextInt() & 16777215) % (max - min));
	}

	public void draw(Graphics graphics, boolean advance) {
		if (GameState.sheets[setIndex] == null) {
			return;
		}
		// Once the current animation ends, the next queued id takes over. A -1 entry leaves the
		// animation as it is while seqPos still advances, and after the third entry the last
		// animation keeps cycling.
		if (frameSeq != null && animEnded && seqPos < 2) {
			seqPos++;
			if (frameSeq[seqPos] != -1) {
				animId = frameSeq[seqPos];
				frame = 0;
				frameTick = 0;
				ticks = 0;
				animEnded = false;
			}
		}
		if (isOnScreen()) {
			int dir = facing == 1 ? -1 : 1;
			// x and y mark the frame's bottom anchor: the height is subtracted, and the width is
			// subtracted when facing is not 1 and added when it is.
			GameState.sheets[setIndex].draw(graphics, animId, frame, screenX(x) - (dir * GameState.sheets[setIndex].frameWidth(animId, frame)),
					screenY(y) - GameState.sheets[setIndex].frameHeight(animId, frame), facing, 0, 0, transform, blendMode);
		}
		if (advance) {
			advanceFrame();
		}
	}

	public final void advanceFrame() {
		int duration;
		// A negative frameTick freezes the animation entirely.
		if (frameTick < 0) {
			return;
		}
		ticks++;
		animEnded = false;
		// A frame with zero duration is held until the animation is changed.
		if ((duration = GameState.sheets[setIndex].frameTicks(animId, frame)) == 0) {
			return;
		}
		frameTick++;
		// With a duration of 3, the first and second calls only count, and the third moves to the
		// next frame. animEnded is true only for the call that wraps back to frame 0.
		if (duration > frameTick) {
			return;
		}
		frameTick = 0;
		frame++;
		if (frame >= GameState.sheets[setIndex].frameCount(animId)) {
			frame = 0;
			animEnded = true;
		}
	}

	public static int approxDistance(int dx, int dy) {
		int minor;
		int major = dx;
		int absDy = dy;
		if (major < 0) {
			major = -major;
		}
		if (absDy < 0) {
			absDy = -absDy;
		}
		if (absDy >= major) {
			minor = major;
			major = absDy;
		} else {
			minor = absDy;
		}
		if (major == 0) {
			return 0;
		}
		// Approximates sqrt(major^2 + minor^2) as major + 110/256 * minor^2 / major. Below 4400
		// the exact product still fits in an int; above it the values are cut to pixels first. For
		// dx = 3000 and dy = 4000 the result is 4000 + 966 = 4966.
		if (minor < 4400) {
			return major + ((minor * minor * 110 / major) >> 8);
		}
		return major + ((minor >> 8) * (minor >> 8) * 110 / (major >> 8));
	}

	public final boolean moveToward(int tx, int ty, int speed) {
		if (speed < 0) {
			return false;
		}
		int dx;
		int dist;
		int dy = ty - y;
		// Returns true when the target is reached on this call and false while still on the way; a
		// negative speed does nothing.
		if ((dist = approxDistance(dx = tx - x, dy)) == 0) {
			return true;
		}
		if (dist <= speed) {
			stepX = dx;
			stepY = dy;
			x += stepX;
			y += stepY;
			return true;
		}
		// The step is scaled so its estimated length equals speed; dx = 1000, dy = 0 and speed =
		// 256 give stepX = 256.
		stepX = (dx * speed) / dist;
		stepY = (dy * speed) / dist;
		x += stepX;
		y += stepY;
		return false;
	}

	public final int nearestIndex(boolean fromFirst, boolean includeAll, boolean returnIndex) {
		int best = Integer.MAX_VALUE;
		int count = 0;
		int bestIndex = 0;
		// With fromFirst the scan covers actors 0 to 2, otherwise actors 4 to 6. Actors with
		// stateFlags 2 or 131072 are skipped unless includeAll is set.
		int lo = fromFirst ? 0 : 4;
		int hi = fromFirst ? 3 : 7;
		for (int idx = lo; idx < hi; idx++) {
			if (includeAll || (GameState.actors[idx].stateFlags != 2 && GameState.actors[idx].stateFlags != 131072)) {
				int dist = distSq(x, y, GameState.actors[idx].x, GameState.actors[idx].y);
				if (best > dist) {
					best = dist;
					bestIndex = idx;
				}
			}
		}
		// If no actor qualifies, the result is index 0 or Integer.MAX_VALUE.
		if (returnIndex) {
			return bestIndex;
		}
		return best;
	}
}
