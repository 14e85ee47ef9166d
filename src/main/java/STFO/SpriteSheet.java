/*
 * Parses a packed sprite resource into frame sizes, part and cell tables, an ARGB palette and
 * run-length pixel data, then turns these into MIDP Images and draws composed frames from them.
 * parse fills the tables once. createImages decodes each frame through decodePixels using the
 * palette row in currentPaletteRow and stores one Image per palette row and frame, after which
 * clearPixelData may drop the source. Drawing runs from drawCellAt to drawFrame to drawPart to
 * drawCell, each level resolving an index from its table and XOR-ing flip bits: bit 0 flips
 * horizontally and bit 1 vertically. clipRight and clipping are static, so all instances share
 * them.
 */
package STFO;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
	int frameCount;
	byte[] originXs;
	byte[] originYs;
	/**
	 * Two unsigned bytes per frame, width then height, at f*2 and f*2+1; a zero in either makes
	 * the frame empty, so it is neither built nor drawn.
	 */
	byte[] frameSizes;
	byte[] frameIndexMap;
	/**
	 * For each drawable index, partCounts holds how many consecutive cellData entries it draws and
	 * partStarts the first of them.
	 */
	byte[] partCounts;
	short[] partStarts;
	/**
	 * Four signed bytes per partCounts entry, read by decodeOffsets and decodeOffsetsFlipped.
	 */
	byte[] partTransforms;
	/**
	 * Part entries of 4 bytes, or 6 when compactLayout is set, always read through getFrameValue.
	 */
	byte[] cellData;
	byte[] cellAttrs;
	short[] cellStarts;
	/**
	 * Five-byte entries: low part-index byte, attribute byte, signed x, signed y, and a byte whose
	 * top two bits extend the index and whose low nibble holds flip bits; cellStarts gives each
	 * group's first entry.
	 */
	byte[] cellInfo;
	/**
	 * Slot n maps a cell index to its replacement and is used by drawCell when frame is n+1.
	 */
	short[][] indexRemap;
	/**
	 * paletteRows by paletteCols ARGB colors, row-major; decodePixels reads the row named by
	 * currentPaletteRow.
	 */
	int[] palette;
	int paletteRows;
	int paletteCols;
	private int currentPaletteRow;
	boolean hasAlpha;
	short compressionType;
	/**
	 * In the packed encoding, mask keeps a byte's palette index bits and shift removes them to
	 * leave the repeat count.
	 */
	int mask;
	int shift;
	byte[] pixelData;
	short[] pixelOffsets;
	/**
	 * Slot paletteRow * frameCount + frame, except in drawCell's atlas layout, where imageIndex
	 * alone picks the image.
	 */
	Image[] images;
	int flags;
	boolean compactLayout;
	/**
	 * drawFrame resets it to 320, and drawCell lowers it to the smallest dy drawn while clipping
	 * is true.
	 */
	static int clipRight;
	static boolean clipping;

	SpriteSheet() {}

	/**
	 * Drops the parsed tables and image references so they can be collected.
	 */
	void release() {
		this.frameSizes = null;
		this.partCounts = null;
		this.partStarts = null;
		this.partTransforms = null;
		this.cellData = null;
		this.cellAttrs = null;
		this.cellStarts = null;
		this.cellInfo = null;
		this.palette = null;
		this.pixelData = null;
		this.pixelOffsets = null;
		if (this.images != null) {
			for (int i = 0; i < this.images.length; i++) {
				this.images[i] = null;
			}
		}
		this.images = null;
		GameCanvas2.collectGarbage();
		Thread.yield();
	}

	/**
	 * parse always starts at offset 0; indexRemap gets one empty slot per remap number for
	 * applyRemap to fill.
	 */
	SpriteSheet(byte[] data, int frames) {
		try {
			int pos = 0;
			parse(data, pos);

			indexRemap = new short[frames][];
		} catch (Exception exception) {
		}

		GameCanvas2.collectGarbage();
	}

	/**
	 * Non-compact entries are four signed bytes, so frame 3 value 2 reads cellData[14]. In compact
	 * entries the high byte of x and y is not masked and sign-extends: bytes 0x10, 0xFF give -240.
	 */
	int getFrameValue(int frameIndex, int valueIndex) {
		if (compactLayout) {
			// compact entries are 6 bytes: index, 16-bit x, 16-bit y, attributes
			int base = frameIndex * 6;
			switch (valueIndex) {
			case 0:
				return cellData[base] & 0xFF;
			case 1:
				return cellData[base + 1] & 0xFF | cellData[base + 2] << 8;
			case 2:
				return cellData[base + 3] & 0xFF | cellData[base + 4] << 8;
			case 3:
				return cellData[base + 5] & 0xFF;
			}

			return 0;
		}

		return cellData[(frameIndex << 2) + valueIndex];
	}

	void parse(byte[] data, int pos)
	{
		try {
			GameCanvas2.collectGarbage();

			// The size prefixes here and below are read only to step past them.
			short sizePrefix = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

			this.flags = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24));
			compactLayout = (flags & 0x400) != 0;

			// Per frame the stream holds an index-map byte if flag 4 is set, then origin x and y
			// if flag 2 is set, then width and height.
			this.frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (this.frameCount > 0) {
				if ((flags & 2) != 0) {
					this.originXs = new byte[this.frameCount];
					this.originYs = new byte[this.frameCount];
				}
				if ((flags & 4) != 0) this.frameIndexMap = new byte[this.frameCount];
				
				this.frameSizes = new byte[this.frameCount << 1];

				for (int i = 0; i < this.frameCount; i++) {
					if ((flags & 4) != 0) frameIndexMap[i] = data[pos++];
					
					if ((flags & 2) != 0) {
						originXs[i] = data[pos++];
						originYs[i] = data[pos++];
					}
					this.frameSizes[i << 1] = data[pos++];
					this.frameSizes[(i << 1) + 1] = data[pos++];
				}

			}

			if ((flags & 0x100) != 0) {
				// Part entries come first, then a table of count byte, one skipped byte and a
				// 16-bit start per drawable index, then four transform bytes per index.
				int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				if (count > 0) {
					if (compactLayout) {
						this.cellData = new byte[count * 6];
					} else {
						this.cellData = new byte[count << 2];
					}
					System.arraycopy(data, pos, this.cellData, 0, this.cellData.length);
					pos += this.cellData.length;
				}

				count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				if (count > 0) {
					this.partCounts = new byte[count];
					this.partStarts = new short[count];
					for (int i = 0; i < count; i++) {
						this.partCounts[i] = data[pos++];
						pos++;
						this.partStarts[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
					}
					count = this.partCounts.length << 2;
					this.partTransforms = new byte[count];
					for (int i = 0; i < count; i++) {
						this.partTransforms[i] = data[pos++];
					}
				}
			}
			// Same layout for cells: 5-byte entries, then attribute byte, skipped byte and 16-bit
			// start into cellInfo.
			if ((flags & 0x10000) != 0) {
				int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				if (count > 0) {
					this.cellInfo = new byte[count * 5];
					System.arraycopy(data, pos, this.cellInfo, 0, this.cellInfo.length);
					pos += this.cellInfo.length;
				}
				count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				if (count > 0) {
					this.cellAttrs = new byte[count];
					this.cellStarts = new short[count];
					for (int i = 0; i < count; i++) {
						this.cellAttrs[i] = data[pos++];
						pos++;
						this.cellStarts[i] = (short)(data[pos++] & 0xFF | (data[pos++] & 0xFF) << 8);
					}
				}

			}
			// A file with no frames, or whose flags equal the value tested next, ends after its
			// tables, with no palette or pixels.
			if (this.frameCount <= 0){
				GameCanvas2.collectGarbage();

				return;
			}
			if (this.flags == 65795) {
				return;
			}
			short sizePrefix2 = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

			this.paletteRows = (data[pos++] & 0xFF);
			this.paletteCols = (data[pos++] & 0xFF);
			this.palette = new int[this.paletteRows * this.paletteCols];
			
			for (int row = 0; row < this.paletteRows; row++) {
				for (int col = 0; col < this.paletteCols; col++) {
					// Colors are little-endian ARGB4444 and each nibble is repeated to fill a
					// byte: 0xF3A5 becomes 0xFF33AA55. Any alpha nibble other than F sets
					// hasAlpha.
					int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
					if ((color & 0xF000) != 61440) {
						this.hasAlpha = true;
					}
					// expand ARGB4444 to ARGB8888
					this.palette[(row * this.paletteCols + col)] = ((color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8 | (color & 0xF0) << 4 | (color & 0xF) << 4 | color & 0xF);
				}
			}

			this.compressionType = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			// mask and shift cover enough bits to hold any index below paletteCols: 16 columns
			// give temp 15, four loop passes, mask 15 and shift 4; 5 columns give mask 7 and shift
			// 3.
			if (this.compressionType == 25840) {
				int tempPaletteCols = this.paletteCols - 1;
				this.mask = 1;
				this.shift = 0;
				while (tempPaletteCols != 0) {
					tempPaletteCols >>= 1;
					this.mask <<= 1;
					this.shift += 1;
				}
				this.mask -= 1;
			}



	      if (this.frameCount > 0) {

	        this.pixelOffsets = new short[frameCount];


	        // The first pass only sums the per-frame sizes from a copy of pos, so pixelData can be
	        // allocated at its exact size before the second pass copies.
	        int totalOffset = 0;
	        int scanPos = pos;
	        for (int i = 0; i < frameCount; i++) {
	          int size = (data[scanPos++] & 0xFF) + ((data[scanPos++] & 0xFF) << 8);
	          this.pixelOffsets[i] = (short)totalOffset;
	          scanPos += size;
	          totalOffset += size;
	        }

	        this.pixelData = new byte[totalOffset];


	        for (int i = 0; i < frameCount; i++) {
	          int size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
	          // Offsets are stored as shorts and masked back to unsigned, so they reach up to
	          // 65535.
	          System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[i] & 0xFFFF, size);
	          pos += size;
	        }
	      }
	      GameCanvas2.collectGarbage();

	      return;
	    } catch (Exception ex) { 
	    }
	}



	/**
	 * Builds into the same palette row it decodes with.
	 */
	void createImageRange(int paletteRow, int startFrame, int endFrame, int srcPaletteRow, boolean keepOnDisk)
	{
		createImages(paletteRow, paletteRow, startFrame, endFrame, srcPaletteRow, keepOnDisk);
	}

	/**
	 * Decodes frames startFrame to endFrame (-1 meaning the last) with palette row rowIndex and
	 * stores them in row destPaletteRow; frames with zero size or no pixel data keep their current
	 * slot.
	 */
	void createImages(int destPaletteRow, int rowIndex, int startFrame, int endFrame, int srcPaletteRow, boolean keepOnDisk) {
		if (this.frameCount == 0) return;

		if (endFrame == -1) endFrame = this.frameCount - 1;

		if (this.images == null) {
			this.images = new Image[this.paletteRows * this.frameCount];
		}

		// All frame references from srcPaletteRow are copied first, so frames outside the decoded
		// range reuse that row's images.
		if (srcPaletteRow >= 0) {
			for (int i = 0; i <= this.frameCount - 1; i++) {
				this.images[(destPaletteRow * this.frameCount + i)] = this.images[(srcPaletteRow * this.frameCount + i)];
			}
		}
		// decodePixels reads currentPaletteRow, so it is swapped to rowIndex for the loop and
		// restored afterwards.
		int tempPaletteRow = this.currentPaletteRow;
		this.currentPaletteRow = rowIndex;

		int[] pixels = null;
		GameCanvas2.collectGarbage();

		for (int frame = startFrame; frame <= endFrame; frame++) {
			int w = this.frameSizes[frame * 2] & 0xFF;
			int h = this.frameSizes[frame * 2 + 1] & 0xFF;
			if ((w <= 0) || (h <= 0)) {
			} else {
				pixels = decodePixels(frame, 0);
				if (pixels == null) {
				} else {
					boolean hasAlpha = false;
					// createRGBImage only processes alpha when some pixel's top byte is not 0xFF.
					for (int i = 0; i < w * h; i++) {
						if ((pixels[i] & 0xFF000000) != -16777216) {
							hasAlpha = true;
							break;
						}
					}
					this.images[(destPaletteRow * this.frameCount + frame)] = Image.createRGBImage(pixels, w, h, hasAlpha);
					pixels = null;
				}
			}
		}

		pixels = null;
		GameCanvas2.collectGarbage();
		Thread.yield();
		this.currentPaletteRow = tempPaletteRow;

		// Once the pixel data and palette are cleared, later calls find no pixel data and decode
		// nothing.
		if (keepOnDisk) {
			clearPixelData();
		}

		GameCanvas2.collectGarbage();
	}

	/**
	 * Fills a new images array with frameCountTemp entries from the named resource; an existing
	 * array is left unchanged.
	 */
	void loadImages(String spriteStrTemp, int frameCountTemp) {
		if (this.images == null) {
			this.images = new Image[frameCountTemp];

			byte[] spriteDataCopy = GameCanvas2.readChunk(GameCanvas2.openResource(spriteStrTemp), 1);
			for (int i = 0; i < frameCountTemp; i++) {
				this.images[i] = GameCanvas2.loadSpriteFrame(spriteDataCopy, i);
			}
			spriteDataCopy = null;
		}
	}

	/**
	 * Shares Image references from another sprite in GameCanvas2.sprites: source frame
	 * fileStartFrame + i goes to slot startFrame + i. The array is allocated even if the source
	 * turns out to have no images.
	 */
	public void copyImages(int fileNumTemp, int startFrame, int endFrame, int fileStartFrame)
	{
		if (this.frameCount == 0) {
			return;
		}
		if (this.images == null) {
			this.images = new Image[this.paletteRows * this.frameCount];
		}
		if (GameCanvas2.sprites[fileNumTemp].images == null) {
			return;
		}
		if (endFrame == -1) {
			endFrame = this.frameCount - 1;
		}
		for (int i = 0; i <= endFrame - startFrame; i++) {
			this.images[(startFrame + i)] = GameCanvas2.sprites[fileNumTemp].images[(fileStartFrame + i)];
		}
	}

	/**
	 * After this, decodePixels returns null for every frame.
	 */
	public void clearPixelData() {
		this.pixelData = null;
		this.pixelOffsets = null;
		this.palette = null;
	}

	/**
	 * removeImgTemp is a 1-based slot number, so values of 0 or less do nothing and slot 1 is
	 * indexRemap[0].
	 */
	void applyRemap(int removeImgTemp, byte[] indexRemapTemp, boolean releaseImg)
	{
		if (removeImgTemp <= 0) return;
		removeImgTemp--;
		// A new slot starts as the identity map, so unlisted cells draw as themselves.
		if (this.indexRemap[removeImgTemp] == null) {
			this.indexRemap[removeImgTemp] = new short[this.frameCount];
			for (short i = 0; i < this.frameCount; i = (short)(i + 1)) this.indexRemap[removeImgTemp][i] = i;

		}


		int p = 0;
		if (indexRemapTemp == null) return;
		// The remap bytes are pairs of little-endian 16-bit values, cell index then replacement,
		// four bytes per pair.
		while (p < indexRemapTemp.length) {
			int frame = (indexRemapTemp[p++] & 0xFF) + ((indexRemapTemp[p++] & 0xFF) << 8);

			short remap = (short)((indexRemapTemp[p++] & 0xFF) + ((indexRemapTemp[p++] & 0xFF) << 8));

			this.indexRemap[removeImgTemp][frame] = remap;
			// Redirects the cell's image in every palette row to the replacement's image, so
			// drawing no longer needs the table.
			if (releaseImg) {
				for (int j = 0; j < this.paletteRows; j++) {
					this.images[(j * this.frameCount + frame)] = null;
					this.images[(j * this.frameCount + frame)] = this.images[(j * this.frameCount + remap)];
				}
			}
		}

		// With the images redirected, the slot is dropped, and later drawing with this frame
		// number finds no table.
		if (releaseImg) {
			this.indexRemap[removeImgTemp] = null;
		}
	}

	/**
	 * Reads the attribute byte of entry cellType in group cellIndex.
	 */
	int getCellAttr(int cellIndex, int cellType) {
		return this.cellInfo[(this.cellStarts[cellIndex] + cellType) * 5 + 1] & 0xFF;
	}

	int getCellIndex(int index)
	{
		return this.cellAttrs[index] & 0xFF;
	}

	/**
	 * The part index joins the low byte with the top two bits of byte 4: bytes 0x05 and 0x41 give
	 * index 261, and the flip becomes flip ^ 1.
	 */
	void decodeCell(int[] offsets, int cellIndex, int cellType, int flip) {
		int offset = (this.cellStarts[cellIndex] + cellType) * 5;
		decodeOffsetsFlipped(offsets, this.cellInfo[offset] & 0xFF | (this.cellInfo[(offset + 4)] & 0xC0) << 2, flip ^ this.cellInfo[(offset + 4)] & 0xF);
	}

	/**
	 * Produces the part's box in 8.8 fixed point. With bytes 2, 3, 10, 12 and no flip, x runs from
	 * 512 to 3072; with bit 0 flipped it mirrors to -3072 to -512.
	 */
	void decodeOffsets(int[] offsets, int index, int flip) {
		int offset = index << 2;
		byte p1 = this.partTransforms[(offset++)];
		byte p2 = this.partTransforms[(offset++)];
		byte p3 = this.partTransforms[(offset++)];
		byte p4 = this.partTransforms[(offset++)];

		int index3 = (flip & 0x1) != 0 ? p1 + p3 : -p1;
		int index4 = (flip & 0x2) != 0 ? p2 + p4 : -p2;

		offsets[0] = (-(index3 << 8));
		offsets[1] = (-(index4 << 8));
		offsets[2] = (offsets[0] + (p3 << 8));
		offsets[3] = (offsets[1] + (p4 << 8));
	}

	/**
	 * Uses the stored signs, so the far corners p3 and p4 are summed from p1 and p2 before the
	 * flip negates them.
	 */
	void decodeOffsetsFlipped(int[] offsets, int index, int flip)
	{
		int offset = index << 2;
		int p1 = this.partTransforms[(offset++)];
		int p2 = this.partTransforms[(offset++)];
		int p3 = this.partTransforms[(offset++)] + p1;

		int p4 = this.partTransforms[(offset++)] + p2;

		if ((flip & 0x1) != 0) p1 = -p1;
		if ((flip & 0x2) != 0) p2 = -p2;

		offsets[0] = (p1 << 8);
		offsets[1] = (p2 << 8);
		offsets[2] = (p3 << 8);
		offsets[3] = (p4 << 8);
	}

	/**
	 * Finds this cell entry's part index and offset, moves the anchor by the signed x and y (added
	 * when flipped, subtracted otherwise), and draws that part there.
	 */
	void drawCellAt(Graphics g, int cellIndex, int cellType, int dx, int dy, int flip, int baseX, int baseY, int imageIndex, int frame)
	{
		int offsets = (this.cellStarts[cellIndex] + cellType) * 5;
		int attr = this.cellInfo[offsets] & 0xFF | (this.cellInfo[(offsets + 4)] & 0xC0) << 2;

		int cellW = (flip & 0x1) != 0 ? baseX + this.cellInfo[(offsets + 2)] : baseX - this.cellInfo[(offsets + 2)];

		int cellH = (flip & 0x2) != 0 ? baseY + this.cellInfo[(offsets + 3)] : baseY - this.cellInfo[(offsets + 3)];
		drawFrame(g, attr, dx - cellW, dy - cellH, flip ^ this.cellInfo[(offsets + 4)] & 0xF, cellW, cellH, imageIndex, frame);
	}

	/**
	 * Entry 0 returns its own x in 8.8 fixed point; later entries return the change from the
	 * previous entry, so x going from 4 to 10 gives 6 << 8 = 1536.
	 */
	int getDeltaX(int cellIndex, int cellType)
	{
		int deltaOffset = (this.cellStarts[cellIndex] + cellType) * 5;
		if (cellType == 0) {
			return this.cellInfo[(deltaOffset + 2)] << 8;
		}
		return this.cellInfo[(deltaOffset + 2)] - this.cellInfo[((this.cellStarts[cellIndex] + cellType - 1) * 5 + 2)] << 8;
	}

	/**
	 * Same as getDeltaX for the y byte.
	 */
	int getDeltaY(int cellIndex, int cellType)
	{
		int deltaOffset = (this.cellStarts[cellIndex] + cellType) * 5;
		if (cellType == 0) {
			return this.cellInfo[(deltaOffset + 3)] << 8;
		}
		return this.cellInfo[(deltaOffset + 3)] - this.cellInfo[((this.cellStarts[cellIndex] + cellType - 1) * 5 + 3)] << 8;
	}

	/**
	 * Raw signed x of the entry, without the fixed-point shift.
	 */
	int getOriginX(int cellIndex, int cellType)
	{
		int deltaOffset = (this.cellStarts[cellIndex] + cellType) * 5;
		return this.cellInfo[(deltaOffset + 2)];
	}

	int getOriginY(int cellIndex, int cellType)
	{
		int deltaOffset = (this.cellStarts[cellIndex] + cellType) * 5;
		return this.cellInfo[(deltaOffset + 3)];
	}

	/**
	 * Draws every part of drawable index; clipRight is reset first and clipping cleared
	 * afterwards, so clipping must be set again before each draw that needs it.
	 */
	void drawFrame(Graphics g, int index, int dx, int dy, int flip, int baseX, int baseY, int imageIndex, int frame) {
		int frameCount = this.partCounts[index] & 0xFF;
		clipRight = 320;
		for (int i = 0; i < frameCount; i++) {
			drawPart(g, index, i, dx, dy, flip, baseX, baseY, imageIndex, frame);
		}
		clipping = false;
	}

	/**
	 * Width of the cell drawn by the index's first part, from its low index byte only.
	 */
	int getFrameWidth(int index)
	{
		int cellIndex = getFrameValue(this.partStarts[index] + 0, 0);
		int w = this.frameSizes[(cellIndex << 1) + 0] & 0xFF;

		return w;
	}

	/**
	 * Draws one part: its entry gives the cell index, x and y offsets and a flip nibble XOR-ed
	 * onto the caller's flip.
	 */
	void drawPart(Graphics g, int index, int partIndex, int dx, int dy, int flip, int baseX, int baseY, int imageIndex, int frame)
	{
		int offsets = this.partStarts[index] + partIndex;
		int flipValue = getFrameValue(offsets, 3) & 0x7FFFFFFF;

		// Bits 6 and 7 of the attribute byte become index bits 8 and 9.
		int cellIndex = getFrameValue(offsets, 0) & 0xFF | (flipValue & 0xC0) << 2;

		int cellW = 0;
		int cellH = 0;
		if ((flip & 0x1) != 0) cellW = dx - getFrameValue(offsets, 1);
		else cellW = dx + getFrameValue(offsets, 1);
		if ((flip & 0x2) != 0) cellH = dy - getFrameValue(offsets, 2);
		else cellH = dy + getFrameValue(offsets, 2);

		// On a flip the cell also shifts by its own size to mirror around dx: dx 100, offset 10
		// and width 16 place it at 110 unflipped and at 74 flipped.
		if ((flip & 0x1) != 0) cellW -= (this.frameSizes[(cellIndex << 1) + 0] & 0xFF);
		if ((flip & 0x2) != 0) cellH -= (this.frameSizes[(cellIndex << 1) + 1] & 0xFF);
		drawCell(g, cellIndex, cellW, cellH, flip ^ flipValue & 0xF, imageIndex, frame);
	}

	/**
	 * Draws one cell image; the image's own size is used unless the atlas layout below applies.
	 */
	void drawCell(Graphics g, int cellIndex, int dx, int dy, int flip, int imageIndex, int frame) {
		// Frame n selects remap slot n-1; cell indexes past the table's length are drawn unmapped.
		if ((frame >= 1) && (cellIndex < this.indexRemap[(frame - 1)].length))
			cellIndex = this.indexRemap[(frame - 1)][cellIndex];
		int cellW = this.frameSizes[(cellIndex << 1) + 0] & 0xFF;
		int cellH = this.frameSizes[(cellIndex << 1) + 1] & 0xFF;
		if ((cellW <= 0) || (cellH <= 0)) return;

		int tx = 0;
		int ty = 0;

		Image image = null;
		boolean useSeparateImages = false;
		// With flag 2 set and flag 4 clear, each imageIndex is a single image and cells are
		// regions of it; otherwise each cell has its own image per palette row.
		if (((this.flags & 0x2) != 0) && ((this.flags & 0x4) == 0)) {
			image = this.images[imageIndex];
		} else if (this.images != null) {
			if (useSeparateImages) {
				image = this.images[(imageIndex * this.frameCount + this.frameIndexMap[cellIndex])];
			} else {
				image = this.images[(imageIndex * this.frameCount + cellIndex)];
			}
		}
		if (image == null) return;

		cellW = image.getWidth();
		cellH = image.getHeight();
		int cellX = 0;
		int cellY = 0;

		dx += tx;
		dy += ty;
		// clipRight is lowered only while clipping is set, keeping the smallest dy drawn in this
		// frame.
		if ((clipping) && (dy < clipRight)) clipRight = dy;

		if (((this.flags & 0x2) != 0) && ((this.flags & 0x4) == 0) || (useSeparateImages)) {
			cellX = this.originXs[cellIndex] & 0xFF;
			cellY = this.originYs[cellIndex] & 0xFF;
			cellW = this.frameSizes[(cellIndex * 2 + 0)] & 0xFF;
			cellH = this.frameSizes[(cellIndex * 2 + 1)] & 0xFF;
		}

		// MIDP Sprite transforms: 2 mirrors, 1 flips vertically, 3 rotates by 180 for both flips;
		// anchor 0 places the region's top-left at dx, dy.
		if ((flip & 0x1) != 0) {
			if ((flip & 0x2) != 0) {
				g.drawRegion(image, cellX, cellY, cellW, cellH, 3, dx, dy, 0);
			} else {
				g.drawRegion(image, cellX, cellY, cellW, cellH, 2, dx, dy, 0);
			}
		} else if ((flip & 0x2) != 0) {
			g.drawRegion(image, cellX, cellY, cellW, cellH, 1, dx, dy, 0);
		} else {
			g.drawRegion(image, cellX, cellY, cellW, cellH, 0, dx, dy, 0);
		}
	}

	/**
	 * Expands one frame to ARGB pixels using the palette row in currentPaletteRow; returns null
	 * once the pixel data has been cleared.
	 */
	int[] decodePixels(int frame, int flip)
	{
		if ((this.pixelData == null) || (this.pixelOffsets == null))
		{
		    return null;
		}
		int w = this.frameSizes[frame << 1] & 0xFF;
		int h = this.frameSizes[(frame << 1) + 1] & 0xFF;
		int[] pixels = new int[w * h];
		int len = w * h;

		int base = this.currentPaletteRow * this.paletteCols;
		byte[] src = this.pixelData;
		int srcOffset = this.pixelOffsets[frame] & 0xFFFF;
		int dstOffset = 0;
		int filled = 0;

		if (this.compressionType == 25840) {
			// each byte packs a palette index in the low bits and a repeat count in the high bits
			while (filled < len) {
				int count = src[(srcOffset++)] & 0xFF;
				int value = this.palette[(base + (count & this.mask))];
				count >>= this.shift;

				// The loop runs count + 1 times: with mask 15 and shift 4, byte 0x32 writes
				// palette index 2 four times.
				while (count-- >= 0) {
					pixels[dstOffset] = value;
					dstOffset += 1;
					filled++;
				}
			}
		}
		else if (compressionType == 10225) {
			// bytes above 127 start a run (length - 128, then palette index); others are single palette indices
			while (filled < len) {
				int count = src[(srcOffset++)] & 0xFF;
				// Byte 0x85 writes the next byte's palette index 5 times; a byte below 128 is
				// itself one palette index.
				if (count > 127) {
					int idx = src[(srcOffset++)] & 0xFF;
					int value = this.palette[(base + idx)];
					count -= 128;

					while (count-- > 0) {
						pixels[dstOffset] = value;
						dstOffset += 1;
						filled++;
					}
				} else {
					pixels[dstOffset] = this.palette[(base + count)];

					dstOffset += 1;
					filled++;
				}
			}
		}

		return pixels;
	}
}
