/*
 * Loads a packed sprite atlas from a byte array and draws it with MIDP Graphics. The two-argument
 * constructor's parseData reads a little-endian header, per-tile sizes, optional part, group, cell
 * and sequence tables, a 16-bit palette and length-prefixed tile pixels. buildImagesRange (or
 * SetNewResources) later decodes those pixels with one palette row into cached Images indexed by
 * row * tileCount + tile, after which clearDecoded can drop the source data. Drawing runs from
 * paintCell (a sequence frame) to paintGroup, paintFrame for each part and paintTile, with each
 * level adding its offsets and XOR-combining flip bits. paintTile can redirect tiles through
 * tables filled by applyRemap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Codes for handling sprites
final class SpriteAtlas {

    /**
     * Header flag bit that adds a per-tile flag byte to each tile record; in paintTile it also
     * selects per-tile cached images even when MOD_BLEND is set.
     */
    static final int MOD_ROTATE = 4;

    /**
     * Header flag bit that adds per-tile source X and Y bytes; without MOD_ROTATE, paintTile then
     * cuts each tile out of the single image images[type].
     */
    static final int MOD_BLEND = 2;

    /**
     * Header flag bit that makes parseData read the part and group tables.
     */
    static final int MOD_UNK_100 = 0x100;

    /**
     * Header flag bit that makes parseData read the cell and sequence tables.
     */
    static final int MOD_UNK_10000 = 0x10000;

    /**
     * Flip bits shared by part attributes, cell flags and transform arguments; levels combine them
     * by XOR, so two flips on the same axis cancel.
     */
    static final int TRANS_FLIP_X = 1;
    static final int TRANS_FLIP_Y = 2;

    /**
     * Number of tiles and the stride of each palette row's block in images[]; zero makes
     * buildImagesRange and shareImages return at once.
     */
    int tileCount;

    // Per-tile source-region X offset, packed as an unsigned byte (0..255).
    byte[] cellX;

    // Per-tile source-region Y offset, packed as an unsigned byte (0..255).
    byte[] cellY;

    // Per-tile dimensions (interleaved width, height), packed as unsigned bytes (0..255).
    byte[] sizes;

    // Per-tile flag bytes, present when header flag bit 4 is set.
    byte[] tileFlags;

    // Number of parts in each group, packed as unsigned bytes (0..255).
    byte[] groupLengths;

    // Index of each group's first part in partData[].
    short[] groupStarts;

    // Bounding box per group, 4 signed bytes: x, y, width, height.
    byte[] boxes;

    // 4 bytes per part: tile index (low bits), x offset, y offset,
    // attributes (flip bits and tile index high bits).
    byte[] partData;

    // Frame count of each sequence, packed as unsigned bytes (0..255).
    byte[] seqLengths;

    // Index of each sequence's first frame in cellData[].
    short[] seqStarts;

    // 5 bytes per frame: group index (low bits), part, x, y,
    // flags (flip bits and group index high bits).
    byte[] cellData;

    // Per-layer tile remapping tables.
    short[][] remaps;

    // ARGB colours expanded from the 16-bit palette entries.
    int[] palette;

    // Palette dimensions: rows of columns entries each.
    int rows, columns;

    // Current palette row selector used during palette-indexed decode
    private int paletteRow;

    // Pixel encoding of the tile data, selects the decoder in decodePixels()
    short encoding;

    // Bit mask and shift splitting a packed run byte (encoding 25840 only)
    int runMask;
    int runShift;

    // Packed/encoded atlas pixel bytes
    byte[] pixels;

    // Offsets of each tile's pixel data in pixels[]
    short[] offsets;

    // Built tile images (cache), indexed by paletteRow * tileCount + tile.
    Image[] images;

    // Flags parsed from the atlas header.
    int flags;

    // Smallest y drawn while trackMinX is set
    static int minDrawX;
    /**
     * Must be set before a paintGroup call for that group's tile y values to be tracked;
     * paintGroup clears it when done, so tracking covers one group at a time.
     */
    static boolean trackMinX;

    /**
     * Leaves all tables null and tileCount zero; buildImagesRange and shareImages then return at
     * once, while loadImages can still fill images.
     */
    SpriteAtlas() {
    }

    /**
     * Drops the parsed tables and cached images so their memory can be reclaimed, then asks
     * GameState to collect and yields the thread. cellX, cellY, tileFlags and remaps are kept and
     * tileCount keeps its value, so calls that index the cleared arrays must not follow a release.
     */
    final void release() {
        sizes = null;
        groupLengths = null;
        groupStarts = null;
        boxes = null;
        partData = null;
        seqLengths = null;
        seqStarts = null;
        cellData = null;
        palette = null;
        pixels = null;
        offsets = null;
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        images = null;
        GameState.collectMemory();
        Thread.yield();
    }

    /**
     * Parses data from offset 0, then sizes the remap list to remapCount, one slot per layer used
     * by paintTile and applyRemap. Parse errors are caught inside parseData, which keeps the
     * fields read so far.
     */
    SpriteAtlas(byte[] data, int remapCount) {
        try {
            int pos = 0;
            parseData(data, pos);
            // Tables start null and applyRemap creates each one; paintTile reads remaps[layer -
            // 1].length, so any layer of 1 or more expects its table to exist.
            remaps = new short[remapCount][];
        } catch (Exception ex) {
        }
        GameState.collectMemory();
    }

    /**
     * Reads every field in one forward pass; multi-byte values are little-endian and each section
     * exists only when its header flag is set, so the order of reads must match the data layout
     * exactly. Any exception, such as a truncated buffer, ends parsing silently with the fields
     * read so far.
     */
    private void parseData(byte[] data, int pos) {
        try {
            GameState.collectMemory();
            // skip two header bytes
            pos++;
            pos++;

            // 32-bit little-endian flag word; e.g. bytes 06 01 00 00 give 0x106, which sets
            // MOD_BLEND, MOD_ROTATE and MOD_UNK_100.
            flags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
            tileCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (tileCount > 0) {
                // Modifier test 2
                if ((flags & MOD_BLEND) != 0) {
                    cellX = new byte[tileCount];
                    cellY = new byte[tileCount];
                }
                // Modifier test 4
                if ((flags & MOD_ROTATE) != 0) {
                    tileFlags = new byte[tileCount];
                }
                sizes = new byte[tileCount << 1];
                // Each tile record is: flag byte if MOD_ROTATE, then x and y if MOD_BLEND, then
                // width and height, so 2 to 5 bytes per tile.
                for (int i = 0; i < tileCount; i++) {
                    // Modifier test 4
                    if ((flags & MOD_ROTATE) != 0) {
                        tileFlags[i] = data[pos++];
                    }
                    // Modifier test 2
                    if ((flags & MOD_BLEND) != 0) {
                        cellX[i] = data[pos++];
                        cellY[i] = data[pos++];
                    }
                    sizes[i * 2] = data[pos++];
                    sizes[i * 2 + 1] = data[pos++];
                }
            }
            // Modifier test 100h: parts and groups
            if ((flags & MOD_UNK_100) != 0) {
                // Parts
                int partCount;
                // Parts are 4 bytes each and copied as one block; e.g. a count of 3 copies 12
                // bytes.
                if ((partCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                    partData = new byte[partCount << 2];
                    System.arraycopy(data, pos, partData, 0, partData.length);
                    pos += partData.length;
                }
                // Groups
                int groupCount;
                if ((groupCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                    groupLengths = new byte[groupCount];
                    groupStarts = new short[groupCount];
                    // Each group record is 4 bytes: part count, one skipped byte, then the 16-bit
                    // index of its first part.
                    for (int i = 0; i < groupCount; i++) {
                        groupLengths[i] = data[pos++];
                        pos++;
                        groupStarts[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    // The bounding boxes follow all group records as one block of 4 bytes per
                    // group.
                    int boxBytes = groupCount << 2;
                    boxes = new byte[boxBytes];
                    for (int i = 0; i < boxBytes; i++) {
                        boxes[i] = data[pos++];
                    }
                }
            }
            // Modifier test 10000
            if ((flags & MOD_UNK_10000) != 0) {
                int cellCount;
                // Cells
                if ((cellCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                    // Cells are 5 bytes each, copied as one block.
                    cellData = new byte[cellCount * 5];
                    System.arraycopy(data, pos, cellData, 0, cellData.length);
                    pos += cellData.length;
                }
                // Sequence lengths (cell animations)
                int seqCount;
                if ((seqCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                    seqLengths = new byte[seqCount];
                    seqStarts = new short[seqCount];
                    // Sequence records mirror group records: frame count, one skipped byte, then
                    // the 16-bit index of the first cell.
                    for (int i = 0; i < seqCount; i++) {
                        seqLengths[i] = data[pos++];
                        pos++;
                        seqStarts[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                }
            }
            // Without tiles there is no palette or pixel data to read.
            if (tileCount <= 0) {
                GameState.collectMemory();
                return;
            }

            // For this exact flag word the data ends after the tables, leaving palette, encoding
            // and pixels unset.
            if (flags == 65795) {
                return;
            }

            // skip two bytes
            pos++;
            pos++;

            // rows is the number of palette rows (colour variants) and later sizes images[] as
            // rows * tileCount.
            rows = data[pos++] & 0xFF;
            columns = data[pos++] & 0xFF;
            palette = new int[rows * columns];

            // Expand 4-bit ARGB channels to 8 bits
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    int c = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                    // Each 4-bit channel is copied into both nibbles of its 8-bit channel, e.g.
                    // entry 0xF80F becomes 0xFF8800FF.
                    palette[i * columns + j] = ((c & 61440) << 16) |
                            (((c & 61440) << 12) | ((c & 3840) << 12)) |
                            ((c & 3840) << 8) |
                            ((c & 240) << 8) |
                            ((c & 240) << 4) |
                            ((c & 15) << 4) |
                            (c & 15);
                }
            }
            encoding = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            // For this encoding runShift becomes the number of bits needed for a column index and
            // runMask has that many low bits set; e.g. columns 16 gives bits 15, four loop passes,
            // runShift 4 and runMask 0x0F.
            if (encoding == 25840) {
                int bits = columns - 1;
                runMask = 1;
                runShift = 0;
                while (bits != 0) {
                    bits >>= 1;
                    runMask <<= 1;
                    runShift++;
                }
                runMask--;
            }

            if (tileCount > 0) {
                // tile offset table
                offsets = new short[tileCount];
                // This first pass only measures: it walks the length-prefixed blocks to record
                // each tile's start in the joined pixels array, so that array is allocated once;
                // e.g. lengths 10 and 6 give offsets 0 and 10 and a total of 16.
                int total = 0;
                int scan = pos;
                for (int i = 0; i < tileCount; i++) {
                    int len = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                    // Stored as a short and read back with & 65535, which holds offsets up to
                    // 65535.
                    offsets[i] = (short) total;
                    scan += len;
                    total += len;
                }
                pixels = new byte[total];
                // The second pass copies each block, without its 2-byte length prefix, to the
                // offset found above.
                for (int i = 0; i < tileCount; i++) {
                    int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                    System.arraycopy(data, pos, pixels, offsets[i] & 65535, len);
                    pos += len;
                }
            }
            GameState.collectMemory();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds images for one palette row, using the same value as both the cache row and the
     * palette row.
     */
    final void SetNewResources(int type, int dstOff, int maxIndex, int srcIndex, boolean clean) {
        buildImagesRange(type, type, dstOff, maxIndex, srcIndex, clean);
    }

    /**
     * Decodes tiles dstOff..maxIndex inclusive (-1 means the last tile) with palette row layer
     * into cache row type. If srcIndex is not negative, row srcIndex is first copied whole into
     * row type, so tiles outside the range keep that row's images. Tiles of zero width or height,
     * or for which decodePixels returns null, keep their previous entry. type and srcIndex must be
     * below rows.
     */
    final void buildImagesRange(int type, int layer, int dstOff, int maxIndex, int srcIndex, boolean clean) {
        if (tileCount == 0) {
            return;
        }

        if (maxIndex == -1) {
            maxIndex = tileCount - 1;
        }

        // Allocate cache lazily
        if (images == null) {
            images = new Image[rows * tileCount];
        }

        // Start from another layer's images
        if (srcIndex >= 0) {
            for (int i = 0; i <= tileCount - 1; i++) {
                images[type * tileCount + i] = images[srcIndex * tileCount + i];
            }
        }

        // paletteRow is the decoder's hidden input, so it is set for this call and restored
        // afterwards.
        int prevLayer = paletteRow;
        paletteRow = layer;
        GameState.collectMemory();

        int[] rgb;
        for (int i = dstOff; i <= maxIndex; i++) {
            int width = sizes[i * 2] & 255;
            int height = sizes[i * 2 + 1] & 255;
            if (width > 0 && height > 0 && (rgb = decodePixels(i)) != null) {
                // Use alpha only if some pixel is not fully opaque
                boolean alpha = false;
                int n = width * height;
                for (int j = 0; j < n; j++) {
                    if ((rgb[j] & ~0xFFFFFF) != 0xFF000000) {
                        alpha = true;
                        break;
                    }
                }
                images[type * tileCount + i] = Image.createRGBImage(rgb, width, height, alpha);
            }
        }
        GameState.collectMemory();
        Thread.yield();
        paletteRow = prevLayer;

        // After this, decodePixels returns null for every tile, so later builds for this atlas
        // leave the cache unchanged.
        if (clean) {
            clearDecoded();
        }
        GameState.collectMemory();
    }

    /**
     * Fills the cache from a resource instead of decoding: each of gfxSize images is assembled by
     * GameState from one block read from path p. Does nothing once images exists, including after
     * buildImagesRange or shareImages allocated it.
     */
    final void loadImages(String p, int gfxSize) {
        if (images == null) {
            images = new Image[gfxSize];
            byte[] bytes = GameState.readBlock(GameState.openResource(p), 1);
            for (int i = 0; i < gfxSize; i++) {
                images[i] = GameState.assembleImage(bytes, i);
            }
        }
    }

    /**
     * Copies image references from GameState.sprites[sourceIndex], starting at its index
     * destIndex, into slots destOff..maxIndex here; e.g. destOff 2, maxIndex 4, destIndex 10
     * copies source images 10, 11 and 12 into slots 2, 3 and 4. The cache is allocated before the
     * source check, so it exists even when the source has none.
     */
    public final void shareImages(int sourceIndex, int destOff, int maxIndex, int destIndex) {
        if (tileCount == 0) {
            return;
        }
        // Allocate cache lazily
        if (images == null) {
            images = new Image[rows * tileCount];
        }
        if (GameState.sprites[sourceIndex].images == null) {
            return;
        }

        if (maxIndex == -1) {
            maxIndex = tileCount - 1;
        }

        for (int i = 0; i <= maxIndex - destOff; i++) {
            images[destOff + i] = GameState.sprites[sourceIndex].images[destIndex + i];
        }
    }

    /**
     * Frees the pixel source data once images are built; the tables used for drawing stay.
     */
    public final void clearDecoded() {
        pixels = null;
        offsets = null;
        palette = null;
    }

    /**
     * Fills remap table table - 1 for layer table; table 0 does nothing. remapData holds 4-byte
     * records of a little-endian source tile and target tile, e.g. 05 00 09 00 maps tile 5 to tile
     * 9. With cacheReset each remapped tile's image in every row becomes the target's image and
     * the table is then set to null.
     */
    final void applyRemap(int table, byte[] remapData, boolean cacheReset) {
        if (table > 0) {
            table--;
            // A new table starts as the identity, so unlisted tiles map to themselves.
            if (remaps[table] == null) {
                remaps[table] = new short[tileCount];
                for (short i = 0; i < tileCount; i++) {
                    remaps[table][i] = i;
                }
            }
            if (remapData != null) {
                for (int i = 0; i < remapData.length; i += 4) {
                    int q = (remapData[i] & 0xFF) + ((remapData[i + 1] & 0xFF) << 8);
                    short map = (short) ((remapData[i + 2] & 0xFF) + ((remapData[i + 3] & 0xFF) << 8));
                    remaps[table][q] = map;
                    if (cacheReset) {
                        for (int j = 0; j < rows; j++) {
                            images[j * tileCount + q] = null;
                            images[j * tileCount + q] = images[j * tileCount + map];
                        }
                    }
                }
                if (cacheReset) {
                    remaps[table] = null;
                }
            }
        }
    }

    /**
     * Reads byte 1 of a frame's cell record; frame counts from the sequence's first cell.
     */
    final int getCellPart(int objIndex, int frame) {
        return cellData[((seqStarts[objIndex] + frame) * 5) + 1] & 255;
    }

    /**
     * Returns the frame count of sequence objIndex.
     */
    final int getGroupCount(int objIndex) {
        return seqLengths[objIndex] & 255;
    }

    /**
     * Writes the bounding box of the group shown by a sequence frame. The group index is the low
     * byte plus bits 6-7 of the flag byte as bits 8-9, e.g. 0x05 with flags 0x41 gives 0x105; the
     * frame's flip bits are XORed with transf.
     */
    final void fillCellColors(int[] dst, int objIndex, int frame, int transf) {
        int offset = (seqStarts[objIndex] + frame) * 5;
        int part;
        fillBoxColorsFlipped(dst, (part = cellData[offset] & 255) | (cellData[offset + 4] & 0xC0) << 2, transf ^ cellData[offset + 4] & 15);
    }

    /**
     * Writes a group box as left, top, right, bottom in 8.8 fixed point, mirrored about the origin
     * on each flipped axis; e.g. box x -4, width 10 gives left -4 and right 6 unflipped, or left
     * -6 and right 4 with TRANS_FLIP_X, each shifted left by 8.
     */
    final void fillBoxColors(int[] dst, int part, int transf) {
        int off = part << 2;
        int val = boxes[off++];
        int val1 = boxes[off++];
        int width = boxes[off++];
        int height = boxes[off];
        int x = (transf & TRANS_FLIP_X) != 0 ? val + width : -val;
        int y = (transf & TRANS_FLIP_Y) != 0 ? val1 + height : -val1;

        dst[0] = -(x << 8);
        dst[1] = -(y << 8);
        dst[2] = dst[0] + (width << 8);
        dst[3] = dst[1] + (height << 8);
    }

    /**
     * Writes x, y, x + width, y + height in 8.8 fixed point, where a flip negates only the start;
     * e.g. box x -4, width 10 with TRANS_FLIP_X gives 4 << 8 and 6 << 8.
     */
    private void fillBoxColorsFlipped(int[] dst, int part, int transf) {
        int offset = part << 2;
        int val = boxes[offset++];
        int val1 = boxes[offset++];
        int x = val + boxes[offset++];
        int y = val1 + boxes[offset];
        if ((transf & TRANS_FLIP_X) != 0) {
            val = -val;
        }
        if ((transf & TRANS_FLIP_Y) != 0) {
            val1 = -val1;
        }

        dst[0] = val << 8;
        dst[1] = val1 << 8;
        dst[2] = x << 8;
        dst[3] = y << 8;
    }

    /**
     * Draws one frame of sequence objIndex. The cell's offset is added to or subtracted from
     * (srcx, x1) by flip bits 0 and 1 of val, and the group is drawn at (x, y) minus that result,
     * with flip bits XORed as in fillCellColors; e.g. val 0, srcx 0 and cell x 5 give x2 = -5, so
     * the group is drawn at x + 5.
     */
    final void paintCell(Graphics graphics, int objIndex, int frame, int x, int y, int val, int srcx, int x1, int type, int layer) {
        int offset = (seqStarts[objIndex] + frame) * 5;
        int part;
        part = (cellData[offset] & 255) | (cellData[offset + 4] & 0xC0) << 2;
        int x2;
        if ((val & 1) != 0) {
            x2 = srcx + cellData[offset + 2];
        } else {
            x2 = srcx - cellData[offset + 2];
        }
        int y2;
        if ((val & 2) != 0) {
            y2 = x1 + cellData[offset + 3];
        } else {
            y2 = x1 - cellData[offset + 3];
        }
        paintGroup(graphics, part, x - x2, y - y2, val ^ cellData[offset + 4] & 15, x2, y2, type, layer);
    }

    /**
     * Returns frame 0's cell X, or the change in X from the previous frame, in 8.8 fixed point;
     * e.g. cell X 3 then 7 gives 4 << 8 = 1024 for frame 1.
     */
    final int getCellOffsetX(int objIndex, int frame) {
        int offset = (seqStarts[objIndex] + frame) * 5;
        if (frame == 0) {
            return cellData[offset + 2] << 8;
        } else {
            int pOffset = (seqStarts[objIndex] + frame - 1) * 5;
            return (cellData[offset + 2] - cellData[pOffset + 2]) << 8;
        }
    }

    /**
     * Same as getCellOffsetX, using the cell's Y byte.
     */
    final int getCellOffsetY(int objIndex, int frame) {
        int offset = (seqStarts[objIndex] + frame) * 5;
        if (frame == 0) {
            return cellData[offset + 3] << 8;
        } else {
            int pOffset = (seqStarts[objIndex] + frame - 1) * 5;
            return (cellData[offset + 3] - cellData[pOffset + 3]) << 8;
        }
    }

    /**
     * Raw signed X byte of the frame's cell, without fixed-point scaling.
     */
    final int getCellX(int objIndex, int frame) {
        int cOffset = (seqStarts[objIndex] + frame) * 5;
        return cellData[cOffset + 2];
    }

    final int getCellY(int objIndex, int frame) {
        int cOffset = (seqStarts[objIndex] + frame) * 5;
        return cellData[cOffset + 3];
    }

    /**
     * Draws each part of the group in order, so later parts overlap earlier ones. minDrawX is
     * reset to 128 first, so afterwards it holds the smallest tile y drawn below 128 while
     * trackMinX was set, or 128.
     */
    final void paintGroup(Graphics graphics, int group, int x, int y, int val, int x1, int y2, int type, int layer) {
        int count = groupLengths[group] & 255;
        minDrawX = 128;
        for (int i = 0; i < count; i++) {
            paintFrame(graphics, group, i, x, y, val, type, layer);
        }
        trackMinX = false;
    }

    /**
     * Looks up the tile of the group's first part using only the low byte of its index.
     */
    final int getTileWidth(int group) {
        int tile = partData[((groupStarts[group]) + 0) << 2] & 255;
        return sizes[tile << 1];
    }

    final int getTileHeight(int group) {
        int tile = partData[((groupStarts[group]) + 0) << 2] & 255;
        return sizes[(tile << 1) + 1];
    }

    /**
     * Adds the part offset, or subtracts it on a flipped axis, where the tile's width or height is
     * also subtracted so the tile mirrors about the group origin; e.g. base 100, offset 4, width 8
     * gives x 104 unflipped and 100 - 4 - 8 = 88 flipped.
     */
    private void paintFrame(Graphics graphics, int group, int part, int baseX, int baseY, int transform, int type, int layer) {
        // Precedence makes this (groupStarts[group] + part) << 2, four bytes per part.
        int offset = groupStarts[group] + part << 2;
        int attr = partData[offset + 3] & 255;
        int tile = (partData[offset] & 255) | (attr & 0xC0) << 2;
        int x;
        if ((transform & 1) != 0) {
            x = baseX - partData[offset + 1];
        } else {
            x = baseX + partData[offset + 1];
        }
        int y;
        if ((transform & 2) != 0) {
            y = baseY - partData[offset + 2];
        } else {
            y = baseY + partData[offset + 2];
        }
        if ((transform & 1) != 0) {
            x -= sizes[tile << 1] & 255;
        }
        if ((transform & 2) != 0) {
            y -= sizes[(tile << 1) + 1] & 255;
        }
        paintTile(graphics, tile, x, y, transform ^ attr & 15, type, layer);
    }

    /**
     * Draws one tile at (x, y), first mapping it through remap table cycle - 1 when cycle is 1 or
     * more and the tile lies inside that table. Tiles of zero size and missing images are skipped.
     */
    final void paintTile(Graphics graphics, int tile, int x, int y, int val, int type, int cycle) {
        Image img = null;
        int srcX = 0;
        int srcY = 0;

        if (cycle >= 1 && tile < remaps[cycle - 1].length) {
            tile = remaps[cycle - 1][tile];
        }

        int width = sizes[tile << 1] & 255;
        int height = sizes[(tile << 1) + 1] & 255;
        if (width <= 0 || height <= 0) {
            return;
        }

        // In the shared-image layout type selects the whole atlas image rather than a cache row.
        if ((flags & MOD_BLEND) != 0 && (flags & MOD_ROTATE) == 0) {
            img = images[type];
        } else if (images != null) {
            img = images[type * tileCount + tile];
        }
        if (img == null) {
            return;
        }

        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();

        x += 0;
        y += 0;

        if (trackMinX && y < minDrawX) {
            minDrawX = y;
        }

        // Modifier test 2: tiles are regions of one shared image
        if ((flags & MOD_BLEND) != 0 && (flags & MOD_ROTATE) == 0) {
            srcX = cellX[tile] & 255;
            srcY = cellY[tile] & 255;
            imgWidth = sizes[tile * 2] & 255;
            imgHeight = sizes[tile * 2 + 1] & 255;
        }

        // Both flip bits give TRANS_ROT180, X alone TRANS_MIRROR, and Y alone TRANS_MIRROR_ROT180,
        // a vertical mirror; anchor 0 places the region's top-left at (x, y).
        if ((val & 1) != 0) {
            if ((val & 2) != 0) {
                graphics.drawRegion(img, srcX, srcY, imgWidth, imgHeight, Sprite.TRANS_ROT180, x, y, 0);

            } else {
                graphics.drawRegion(img, srcX, srcY, imgWidth, imgHeight, Sprite.TRANS_MIRROR, x, y, 0);
            }
        } else if ((val & 2) != 0) {
            graphics.drawRegion(img, srcX, srcY, imgWidth, imgHeight, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
        } else {
            graphics.drawRegion(img, srcX, srcY, imgWidth, imgHeight, Sprite.TRANS_NONE, x, y, 0);
        }
    }

    /**
     * Decodes one tile into width * height ARGB values from palette row paletteRow, so it must run
     * before clearDecoded. An encoding other than the two handled leaves the array all zeros, i.e.
     * fully transparent pixels.
     */
    private int[] decodePixels(int tile) {
        if (pixels == null || offsets == null) {
            return null;
        }

        int w = sizes[tile << 1] & 255;
        int h = sizes[(tile << 1) + 1] & 255;
        int[] colors = new int[w * h];

        int paletteBase = paletteRow * columns;
        byte[] stream = pixels;
        int idx = offsets[tile] & 65535;
        int dst = 0;
        int l = w * h;

        if ((encoding == 25840)) {
            // Each byte packs a palette index (low bits) and extra repeats (high bits)
            while (dst < l) {
                // E.g. with runShift 4 and runMask 0x0F, byte 0x23 gives palette index 3 written 2
                // + 1 = 3 times, since the loop below runs run + 1 times.
                int count = stream[idx++] & 255;
                int color = palette[paletteBase + (count & runMask)];
                int run = count >> runShift;

                while (run-- >= 0) {
                    colors[dst++] = color;
                }
            }
        } else if ((encoding == 0x27f1)) {
            // Bytes above 0x7F are followed by a palette index repeated (token - 0x80) times;
            // other bytes are a single palette index
            while (dst < l) {
                int token = stream[idx++] & 255;
                int color;
                int run;

                // E.g. tokens 0x83 0x07 write palette index 7 three times; token 0x80 writes
                // nothing but still consumes its index byte.
                if (token > 0x7F) {
                    color = palette[paletteBase + (stream[idx++] & 255)];
                    run = token - 128;

                    while (run-- > 0) {
                        colors[dst++] = color;
                    }
                } else {
                    colors[dst++] = palette[paletteBase + token];
                }
            }
        }

        return colors;
    }
}
