package SCDA;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite { // sprite data and drawing
	
	public static Sprite[] sprites; // loaded sprites by id
	public static Image[] images; // image per id
	public int index; // sprite id
	private int mode = 0; // 0 until readHeader sets it to 2
	private int imageIndex;  // points to which image this sprite uses
	private byte[] frameTable; // x, y, width, height of each module
	private byte[] pixelData; // for each frame a list of parts: module, flags, x offset, y offset

	private short[] pixelOffsets; // size equal to number of frames + 1 = offset into pixelData array
	
	byte[] frameOffsets; // two extra bytes per frame
	
	byte[] animTable; // four bytes per entry

	private byte[] indexData; // packed palette indices with run lengths
	private byte[] sizeTable; // pairs of width and height per module

	private int[] rowStarts; // start of each module in indexData
	private int flags; // header flags

	public int stride;
	private short[] colorRuns; // animation entries: frame index in the low 10 bits, flags above

	private short[] frameStarts; // index of each animation's first entry in colorRuns

	/**
	 * Returns the MIDP Sprite transform for the flips: 0 is none, 1 is vertical mirror
	 * (TRANS_MIRROR_ROT180), 2 is horizontal mirror (TRANS_MIRROR) and 3 is both (TRANS_ROT180).
	 */
	public static int flipFlags(boolean hFlip, boolean vFlip) { // combine flip flags into a transform index
		return hFlip ? (vFlip ? 0x3 : 0x2) : vFlip ? 0x1 : 0x0;
	}
	public static void setClipRect(Graphics gram, int x, int y,
			int width, int height){ 
		gram.setClip(x,y,width,height);
	} 
	public static void drawRegion(Graphics gram,Image image
			,int src_x,int src_y,int width,int height,int transform,int x_dest,int y_dest){
		gram.drawRegion(image, src_x, src_y, width, height, transform, x_dest,y_dest, 0);
	}
	public static void drawRegionAlt(Graphics gram,Image image
			,int src_x,int src_y,int width,int height,int transform,int x_dest,int y_dest){
		gram.drawRegion(image, src_x, src_y, width, height, transform, x_dest,y_dest, 0);
	}
	public static void drawRegionPlain(Graphics gram,Image image
			,int src_x,int src_y,int width,int height,int transform,int x_dest,int y_dest){
		gram.drawRegion(image, src_x, src_y, width, height, transform, x_dest,y_dest, 0);
	}

	/**
	 * Returns false both at the 0xFF terminator and on any exception, so callers stop either way.
	 */
	public static boolean loadSprites(DataInputStream dis, long bitmask) throws Exception { // reads one image record
		try {
			System.gc();
			int id = dis.readUnsignedByte(); // record id
			if (id == 0xFF) { // terminator
				return false;
			}
			int sectionId = dis.readUnsignedByte(); // record type
			int size = dis.readInt(); // record size in bytes
			// Long shift counts wrap modulo 64, so id 64 would test the same bit as id 0.
			if ((bitmask >> id & 1) != 0) { // see if this id needs to be loaded
				Sprite.sprites[id] = new Sprite(); 

				switch (sectionId) { // choose reader by record type
				case 1:
					// readHeader must come before setSlot, which sizes the slot from
					// palettes.length and stride.
					Sprite.sprites[id].readHeader(dis); // palette-indexed sprite
					// Ids 0 and 1 share cache slot 3. Every other palette sprite goes to slot 0.
					if (id == 0 || id == 1) {
						Sprite.sprites[id].setSlot(3);
					} else {
						Sprite.sprites[id].setSlot(0);
					}
					break;
					case 5: {
					// palette-indexed rgb image
					int w = dis.readUnsignedShort(); // width
					int h = dis.readUnsignedShort(); // height
					int pal_size = dis.readUnsignedByte(); // palette count
					int[] palette = new int[pal_size];
					// read argb palette entries
					for (int p = 0; p < pal_size; p++) {
						palette[p] = dis.readInt();
					}
					// read pixel indices and map through palette
					byte[] indices = GameMain.readBytes(dis, w * h);
					int[] rgb_image = new int[w * h];
					for (int p = 0; p < rgb_image.length; p++) {
						rgb_image[p] = palette[indices[p] & 0xFF];
					}
					palette = null;
					indices = null;
					// create rgb image (supports transparent pixels)
					Sprite.images[id] = Image.createRGBImage(rgb_image,
							w, h, true);
					rgb_image = null;
					break;
					} // end case 5 block
					case 7: break;
					default: {
					// read raw png image data
					byte[] temp = new byte[size];
					dis.read(temp);
					// create image object from png bytes
					Sprite.images[id] = 
							Image.createImage(temp, 0, temp.length);
					} // end default block
				} // end switch
			} // end main if
			else // SKIP
			{ // skip data for unloaded sprites
				dis.skip(size);
				// clear image slot to free memory
				Sprite.images[id] = null;
			} // end else
			return true; // operation success
			}catch (Exception e) {
			return false; // operation failed
		} // end catch
	}

	/**
	 * Each selected sprite must already exist from loadSprites. Any exception ends the whole pass
	 * silently.
	 */
	public static void updateSprites(DataInputStream dis, long bitmask) { // reads frame and animation records
		try {
			dis.readUnsignedShort(); // section size, not used
			while (true) {
				// read sprite record header
				int id = dis.readUnsignedByte();
				if (id == 0xFF) {
					break;
				} // end loop if id = terminator
				// A selected sprite gets its index before readFrames, which keys the shared tables
				// on it. Unselected records are skipped by their size.
				int size = dis.readUnsignedShort();
				// check if sprite should be loaded
				if ((bitmask >> id & 1) != 0) {
					// get existing sprite
					Sprite  spr = Sprite.sprites[id];
					// assign sprite id
					spr.index = id;
					// read sprite frames and animation data
					spr.readFrames(dis);

				} // end if bitmask
				else { // skip data for unloaded sprites
					dis.skipBytes(size);
				} // end else
			} // end while loop
		}catch (Exception e) // silent fail
		{
		} // end catch
	}

	private void readFrames(DataInputStream dis)
	throws Exception {
		imageIndex = dis.readUnsignedShort(); // read which image to use
		// Four bytes per module: x, y, width and height in the image.
		frameTable = GameMain.readBytes(dis, dis.readUnsignedByte() << 2);

		int newlength = dis.readUnsignedShort();
		pixelOffsets = new short[newlength + 1];

		// Prefix sums of part bytes. For example, frames of 2 and 3 parts give offsets 0, 8 and
		// 20.
		int total_length = 0;
		for (int cnt = 0; cnt < newlength; cnt++) {
			int length = dis.readByte() << 2;

			total_length += length;
			pixelOffsets[cnt + 1] = (short) total_length;
		}

		pixelData = new byte[total_length];
		frameOffsets = new byte[newlength << 1];

		for (int cnt = 0; cnt < newlength; cnt++) {
			dis.read(pixelData, pixelOffsets[cnt], pixelOffsets[cnt
			                                                    + 1] - pixelOffsets[cnt]); // parts of this frame, 4 bytes each
			dis.read(frameOffsets, cnt << 1, 2);
		}
		animTable = GameMain.readBytes(dis, dis.readUnsignedByte() << 2);

		// Same prefix scheme for animations: entry counts 4 and 2 give starts 0, 4 and 6.
		int frameCount = dis.readUnsignedByte();
		frameStarts = new short[frameCount + 1];
		int frameIndex = 0;
		for (int frame = 0; frame < frameCount; frame++) {
			frameIndex += dis.readByte();
			frameStarts[frame + 1] = (short) frameIndex;
		}

		colorRuns = new short[frameIndex];

		// the shared tables are kept only for sprite 0 or sprites using image 1
		if (index == 0 || imageIndex == 1)
		{
			// frameFlags and extraData are static, so the last qualifying sprite read overwrites
			// them.
			frameFlags = new byte[frameCount];
		}

		for (int frame = 0; frame < frameCount; frame++) { // over all animations

			int base = frameStarts[frame];
			int colorCount = frameStarts[frame + 1] - base;

			for (int i = 0; i < colorCount; i++) {
				colorRuns[base + i] = dis.readShort();

			}

			if ((index == 0) || (imageIndex == 1)) {
				frameFlags[frame] = dis.readByte();
			} else {
				// The byte is still consumed so the stream stays aligned.
				dis.readByte();
			}
		}
		int newLength = dis.readUnsignedByte() << 2;

		if (index == 0 || imageIndex == 1)
		{
			extraData = new short[newLength];
		}

		// Read for every sprite to keep the stream aligned, but stored only when the tables are
		// kept.
		for (int i = 0; i < newLength; i++) {
			short res =  dis.readShort();
			if (index == 0 || imageIndex == 1)
			{
				extraData[i] = res;
			}
		}
	}
	static byte[] frameFlags;
	static short[] extraData;

	/**
	 * The step wraps over the animation's length, so step 7 of a 5-entry animation shows entry 2.
	 */
	public void drawFrame(Graphics gram 
			,int x,int y
			,int ri_frame_offset // animation index
			,int index,
			boolean clipped) {
		// get frame index based on animation and position within it
		int dx = getFrameIndex(ri_frame_offset, index
				% getFrameCount(ri_frame_offset));

		drawFrameFlipped(gram, x, y, false,false,dx, 0,clipped);
	}
	/**
	 * Modules over 5120 pixels get a fresh array on each decode instead.
	 */
	private static int[] scanBuffer = new int[5120]; // shared decode buffer for small modules
	public void drawFrameFlipped(Graphics gram,
			int x,int y
			,boolean h_flip,boolean v_flip
			,int frameIndex, // frame index 
			int animIndex,
			boolean clipped) {
		long mask = 0;

		byte[] pixelData = this.pixelData;
		int frameEnd = pixelOffsets[frameIndex + 1];
		// get frame data range from pixel offset table

		for (int frame = pixelOffsets[frameIndex]; frame < frameEnd; frame += 4) { // each part consists of 4 bytes
			int basePosX = x;
			int basePosY = y;

			// module drawn by this part
			int module = pixelData[frame] & 0xFF;  

			int flipFlags = pixelData[frame + 1] & 0xFF;
			int posX;
			// Flipping mirrors the part's offset around the frame origin. The part size is
			// subtracted below so the part's far edge lands there.
			if (h_flip) {
				posX = basePosX - pixelData[frame + 2];
			} else {
				posX = basePosX + pixelData[frame + 2];
			}

			int posY;
			if (v_flip) {
				posY = basePosY - pixelData[frame + 3];
			} else {
				posY = basePosY + pixelData[frame + 3];
			}
			// combine part flags with the frame's flip flags
			boolean partHFlip = h_flip
			^ (flipFlags & 0x1) != 0;
			boolean partVFlip = v_flip
			^ (flipFlags & 0x2) != 0;

			// Palette sprites decode modules themselves. Other sprites cut regions from a whole
			// image via frameTable.
			if (mode == 2) {

				// get module size from size table
				int size_pos = module << 1;
				int size_x = sizeTable[size_pos] & 0xFF;
				int size_y = sizeTable[++size_pos] & 0xFF;

				// adjust destination for flipped drawing
				if (h_flip) {
					posX -= size_x;
				}
				if (v_flip) {
					posY -= size_y;
				}

				// draw with cached version if enabled
				if (cached) {
					// Cached draws keep the unflipped decode and let drawRegion apply the
					// transform, so one entry serves all four orientations. Buffered draws flip
					// pixels in software.
					drawCached(gram,
							module, animIndex,
							posX, posY,flipFlags(partHFlip,partVFlip));
				} else { // draw without cache

					drawBuffered(gram,
							module, animIndex,
							posX, posY, 
							flipFlags(partHFlip,partVFlip));
				} 
			} else if (images[this.imageIndex] != null) {
				int pos4 = module << 2; // for offset
				int srcX = frameTable[pos4] & 0xFF;  
				int srcY = frameTable[++pos4] & 0xFF;
				int width = frameTable[++pos4] & 0xFF;
				int height = frameTable[++pos4] & 0xFF;  

				// adjust destination position based on flip and dimensions
				if (h_flip) { 
					posX -= width;																		
				}
				if (v_flip) {
					posY -= height;
				}
				Image imgB;
				imgB =  images[imageIndex];
				if (clipped) { 

					// Parts wholly outside the area are skipped. The clipped variant uses a
					// narrower vertical band.
					if ((posX + width >= 0)
							&& posX < 240&& posY + height >= 30
							&& posY < 270) {
						drawRegionPlain(gram, imgB,
								srcX, srcY, width, height,
								flipFlags(partHFlip,partVFlip), posX, posY);
					}
				} else {
					if ((posX + width >= 0)
							&& posX < 240&& posY + height >= 0
							&& posY < 320) {

						drawRegionAlt(gram, imgB,
								srcX, srcY, width, height,
								flipFlags(partHFlip,partVFlip), posX, posY);

					}
				}
			}
		} // end pixel loop 
	}	

	/**
	 * Decodes into the shared pixelBuffer, flips it in place, then draws only the part inside the
	 * current clip.
	 */
	public void drawBuffered(Graphics gram, int frameIndex,
			int animIndex, int posX, int posY, int flipFlags) {
		int width, height;

		if (sizeTable == null) {
			width = paletteWidth;
			height = paletteHeight;
		} else {
			width = sizeTable[frameIndex << 1] & 0xFF; // sizeTable holds byte pairs
			height = sizeTable[(frameIndex << 1) + 1] & 0xFF; // W and H
		}
		// decode pixel data for current frame/animation
		int length = stride * animIndex + frameIndex;
		decodeRow(frameIndex % stride, width * height, animIndex);

		// apply horizontal flip if needed
		if ((flipFlags == 2) || (flipFlags == 3)) {
			int i = 0;
			// Swaps pixels across each row. Width 5 swaps 0 with 4 and 1 with 3, leaving 2.
			for (int j = 0; j < height; j++, i += width) {
				int leftIndex = i; // start of row
				int rightIndex = i + (width - 1); // end of row
				while (leftIndex < rightIndex) {
					int temp = pixelBuffer[rightIndex];
					pixelBuffer[rightIndex] = pixelBuffer[leftIndex];
					pixelBuffer[leftIndex] = temp;
					leftIndex++;
					rightIndex--;
				}
			}
		}

		// apply vertical flip if needed
		if ((flipFlags == 1) || (flipFlags == 3)) {
			int[] temp_row = new int[width];
			int i = 0;
			int j = (height - 1) * width;

			// swap rows from top and bottom
			while (i < j) {
				System.arraycopy(pixelBuffer, i, temp_row, 0, width);
				System.arraycopy(pixelBuffer, j, pixelBuffer, i, width);
				System.arraycopy(temp_row, 0, pixelBuffer, j, width);
				i += width;
				j -= width;
			}
			temp_row = null;
		}

		// read current clip bounds
		clipX = gram.getClipX();
		clipY = gram.getClipY();
		clipWidth = gram.getClipWidth();
		clipHeight = gram.getClipHeight();

		// The scanline length stays the unclipped width while width shrinks below.
		int offset = width;
		// check if sprite is completely outside clip area
		if ((posX > clipX + clipWidth) || 
				(posY > clipY + clipHeight) || 
				(posX + width < clipX) 
				|| (posY + height < clipY)) {
			pixelBuffer = null;
			return;
		}

		int src_x = 0;
		int src_y = 0;

		// clip top edge
		if (posY < clipY) {
			height = height + (posY - clipY);
			src_y = clipY - posY;
			posY = clipY;
		} 
		// clip bottom edge
		if (posY + height > clipY + clipHeight) {
			height = height
			+ ((clipY + clipHeight) - (posY + height));
		} // clip left edge
		if (posX < clipX) {
			width = width + (posX - clipX);
			src_x = clipX - posX;
			posX = clipX;
		} // clip right edge
		if (posX + width > clipX + clipWidth) {
			width = width
			+ ((clipX + clipWidth) - (posX + width));
		}

		// draw
		gram.drawRGB(pixelBuffer, src_y * offset + src_x,
				offset, posX, posY, width, height, true);

		// free memory
		pixelBuffer = null;
	}

	/**
	 * The cache index is cacheBase + module + palette * stride, so each sprite owns a block of
	 * palettes.length * stride entries in its slot.
	 */
	public void drawCached(Graphics gram,
			int frameIndex, int animIndex,
			int posX, int posY, int flipFlags
	) {
		int width,height;
		if (sizeTable == null) {
			width = paletteWidth;
			height = paletteHeight;
		} else {
			width = sizeTable[frameIndex << 1] & 0xFF;
			height = sizeTable[(frameIndex << 1) + 1] & 0xFF;
		}

		int index = (cacheBase + frameIndex)
		+ animIndex * stride;

		// On a miss the ring entry at cacheHead is replaced, evicting the key inserted capacity
		// misses earlier. A key of -1 marks an unused entry.
		if (imageCache[cacheSlot][index] == null) {
			// evict the oldest entry of this slot's ring buffer
			int i = cacheHead[cacheSlot];

			short removeIndex = cacheKeys[cacheSlot][i];
			if (((int) removeIndex) >= 0) {
				imageCache[cacheSlot][(int) removeIndex] = null;
			}
			cacheKeys[cacheSlot][i] = (short) index;
			cacheHead[cacheSlot] = ((cacheHead[cacheSlot] + 1))
			% cacheCapacity[cacheSlot];

			decodeRow(frameIndex % stride, width * height, animIndex);
			imageCache[cacheSlot][index] = Image.createRGBImage(pixelBuffer,
					width, height, true);

		}

		gram.drawRegion(imageCache[cacheSlot][index],
				0, 0, width, height
				,flipFlags, posX, posY, Graphics.TOP
				| Graphics.LEFT);
		pixelBuffer = null;
	}

	int getWidth(int frameIndex) {
		return sizeTable[frameIndex << 1] & 0xFF;
	}

	private static int[] pixelBuffer;
	private static int paletteWidth;
	private static int paletteHeight;
	
	// expands run-length palette indices of one module into pixelBuffer
	private void decodeRow(int row,int size 
			,int rowIndex) {

		// Each byte holds a palette index in its low indexBits and extra repeats above. With 4
		// bits, 0x35 writes color 5 four times.
		int pixelIndex = 0;

		if ((size) > (scanBuffer.length)) {
			pixelBuffer = new int[size];
		}
		else {
			pixelBuffer = scanBuffer;
		}

		int[] palette = palettes[rowIndex];
		
		// set row data starting index
		int dataIndex;

		// Without a start table, modules are packed at a fixed size, so module n starts at n *
		// size.
		if (rowStarts == null) {
			dataIndex = row * size;
		}
		else {
			dataIndex = rowStarts[row];
		}
		while (pixelIndex < size) {

			int val = indexData[dataIndex++] & 0xFF;
			int rep = val >> indexBits; // extra repeats

			int color = palette[val & indexMask];

			do {
				// draw the color
				pixelBuffer[pixelIndex++] = color;
			} 
			while (--rep >= 0);
		} // end rowloop

	}
	private int[][] palettes; 
	private int indexMask;
	private int indexBits;

	/**
	 * Flag 0x400 gives one size for all modules, stored in statics shared by every sprite. Without
	 * it, stride and per-module sizes follow the index data.
	 */
	public void readHeader(DataInputStream dis) 
	throws Exception {

		mode = 2; // palette-indexed rendering mode

		flags = dis.readInt();

		stride = 0;

		// read fixed module dimensions if present
		if ((flags & 0x400) != 0) {
			paletteWidth = dis.read() & 0xFF;
			paletteHeight = dis.read() & 0xFF;
			stride = dis.readShort() & 0xFFFF;
		}
		// read index bit configuration
		if ((flags & 0x3C) != 0) {
			indexBits = dis.readUnsignedByte();
			// For example, 5 bits give mask 0x1F, leaving 3 bits for repeats.
			indexMask = 0xFF >> (8 - indexBits);
		} else {
			// With 8 bits every byte is one pixel and nothing repeats.
			indexBits = 8;
			indexMask = 0xFF >> (8 - indexBits);
		}

		int indexDataLen = dis.readInt();
		int numPalettes = dis.readUnsignedByte();
		int colorsPerPalette = dis.readUnsignedByte();

		// A count byte of 0 means 256 colors.
		if (colorsPerPalette == 0) {
			colorsPerPalette = 256;
		}

		palettes = new int[numPalettes][];

		// read palette data
		short argb;
		if ((flags & 0x2000) != 0) { 
			for (int p = 0; p < numPalettes; p++) {
				palettes[p] = new int[colorsPerPalette];
				for (int i = 0; i < colorsPerPalette; i++) {
					palettes[p][i] = dis.readInt();
				}
			}
		} else { // ARGB4444 entries expanded to ARGB8888
			for (int p = 0; p < numPalettes; p++) {
				palettes[p] = new int[colorsPerPalette];
				for (int i = 0; i < colorsPerPalette; i++) {
					argb = (short) dis.readUnsignedShort();
					// Multiplying a nibble by 0x11 at its position repeats it, so 0xF80C becomes
					// 0xFF8800CC.
					palettes[p][i] = (((((argb & 0xF000) >>> 12) * 285212672) & 0xff000000) | (((((argb & 0x0F00) >>> 8) * 1114112) & 0xff0000) | (((((argb & 0x00f0) >>> 4) * 4352) & 0xff00) | ((argb & 0x000f) * 17))));
				}
			}
		}
		indexData = GameMain.readBytes(dis, indexDataLen);

		// read size table if stride not specified
		if ((flags & 0x400) == 0) {
			stride = dis.readUnsignedShort();
			sizeTable = GameMain.readBytes(dis, stride << 1);
		}

		// read module start positions if index bits are given
		if ((flags & 0x3C) != 0) {
			rowStarts = new int[stride];
			int ptr = 0;

			for (int i = 0; i < stride; i++) {
				rowStarts[i] = ptr;

				// Flag 0x200000 stores module lengths as signed shorts, otherwise as unsigned
				// bytes. Starts are running sums of these lengths.
				if ((flags & 0x200000) != 0) {
					ptr = (ptr + dis.readShort());
				} else {
					ptr = (ptr + dis.readUnsignedByte());
				}
			}
		}
	} // end readHeader

	// image caches, one per slot
	static Image[][] imageCache = new Image[4][];
	static short[][] cacheKeys = new short[4][];
	static int[] cacheSizes = new int[4];
	static int[] cacheHead = new int[4];
	static int[] cacheCapacity = new int[4];

	/**
	 * Call after every setSlot for the slot, because the image array takes the total reserved in
	 * cacheSizes. A negative size makes the ring that large too. Ring keys start at -1.
	 */
	public static void initCache(int i, int size) {
		if (size < 0)
			size = cacheSizes[i];
		cacheCapacity[i] = size;
		cacheKeys[i] = new short[size];
		imageCache[i] = new Image[cacheSizes[i]];
		for (int j = 0; j < cacheKeys[i].length; j++) {
			cacheKeys[i][j] = -1;
		}
	}

	public static void clearCache(int i) {
		imageCache[i] = null;
		cacheKeys[i] = null;
		cacheSizes[i] = 0;
		cacheHead[i] = 0;
		cacheCapacity[i] = 0;
	}

	int cacheBase;

	int cacheSlot = -1;
	boolean cached;
	int clipX, clipY, clipWidth, clipHeight;

	/**
	 * Reserves palettes.length * stride cache entries. For example, 3 palettes and stride 20 take
	 * 60, so the next sprite starts at 60. Requires readHeader first.
	 */
	public void setSlot(int slot) {
		cacheBase = cacheSizes[slot];
		cacheSizes[slot] += palettes.length * stride;
		cacheSlot = slot;
	}

	/**
	 * Upper 6 bits of the 16-bit entry. Out-of-range lookups return 0 here and in the two methods
	 * below.
	 */
	public int getFrameFlags(int frame, int pos) { // upper 6 bits of the animation entry
		try {
			return (colorRuns[frameStarts[frame]
			                                                  + pos] & 0xffff) >> 10;
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getFrameIndex(int frame, int pos) {
		try {
			return colorRuns[frameStarts[frame]
			                                                 + pos] & 0x3ff;
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getFrameCount(int frame) {
		try {
			return frameStarts[frame + 1]
			                           - frameStarts[frame];
		}
		catch (Exception e) {
			return 0;
		}
	}
}
