/*
 * Holds the game's shared static state and the helpers around it. Resources are read from the
 * application jar into an in-memory cache on first use, and every open LZMA-decodes a fresh copy,
 * which readSegment then slices by an offset table. The decoder keeps its range, code, input
 * position, probabilities and output in static fields, so only one decode can run at a time. The
 * same static state drives a multi-tap name-entry screen, a one-slot sound queue and a byte array
 * saved to a record store, whose fixed offsets (names at 21, 28, 37, 46 and 55, 13-byte team
 * records from 82) are shared by every method that touches it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every member shown is static, so all callers share one copy of this state whichever canvas
 * instance is running.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	public static Display display = null;
	public static boolean paused;
	public static boolean busyFlag = false;
	public static long frameTime;
	public static int mapTop;
	public static int pressedKeys;
	public static int comboTimer;
	public static int charIndex;
	public static int hitCount;
	public static int keyReleased;
	public static int frameCount;
	public static int keyMask;

	static int difficulty;
	static int lastKey = -1;
	static int queuedAction;
	static int hoverIndex;
	static int pageCount;
	static int counter;
	static short[][] actionTable = new short[8][4];
	static String[] strings;
	public static int menuId;
	public static boolean redraw = true;
	protected static int readOffset;
	protected static byte[] readBuffer;
	static char[] nameChars;
	public static String playerName;
	static char[] digitBuffer;
	public static String[] names;
	static char[] displayChars;
	static int charPosition;
	static long lastTickMillis;
	public static int lastKeyMask;
	static boolean dirtyInput;
	final static char[] alphabet;
	public static int currentKey;
	public static SoundPlayer sound;
	public static int pendingSound;
	public static int pendingMusicId;
	/**
	 * Parallel to resourceNames, with room for 70 entries; each holds the still-compressed bytes
	 * of a resource, or null when nothing could be read.
	 */
	static byte[][] resourceData;
	static String[] resourceNames;
	static int resourceCount;
	static byte[] decoderInput;
	static int decoderInputLength;
	static long rangeValue;
	static long codeValue;
	static int decoderPos;
	static byte[] decodedBuffer;
	/**
	 * Adaptive bit probabilities on an 11-bit scale (0..2048), where 1024 means even odds.
	 */
	static short[] probabilities;
	static RecordStore recordStore;
	static RecordEnumeration recordEnum;
	static byte[] saveData;
	public static int currentSlot;
	public static byte[][] levelData2;
	public static int cursorIndex;
	/**
	 * For each team, four column offsets into its 13-byte record; these columns are summed for the
	 * 400 cap and raised when points are spent.
	 */
	public static final int[][] slotOrder;

	static boolean saveDirty;

	/**
	 * Looks up the path by exact string match and loads it on a miss. Each call decodes again, so
	 * callers get independent streams; if no bytes were read, the wrapped stream is null and the
	 * first read throws.
	 */
	public static DataInputStream openStream(String pathLoc) {
		int location = 0;
		for (; location < resourceCount && resourceNames[location].compareTo(pathLoc) != 0; location++) {
			;
		}
		if (location >= resourceCount) {
			loadResource(pathLoc);
		}
		return new DataInputStream(openResourceStream(pathLoc));
	}

	/**
	 * The stream holds an unsigned short count N, then N big-endian end offsets, then the data;
	 * segment startPos runs from the previous end offset (or 0) to its own. Example: offsets 10,
	 * 25, 40 and startPos 1 skip 10 bytes and return 15. Any exception returns null.
	 */
	public static byte[] readSegment(DataInputStream inputStream, int startPos) {
		byte resultArray[];
		try {
			readSegmentHeader(inputStream, startPos);
			resultArray = new byte[readOffset];
			inputStream.readFully(resultArray);
			inputStream.close();
		} catch (Exception exception) {
			return null;
		}
		return resultArray;
	}

	private static void readSegmentHeader(DataInputStream inputStream, int startPos) throws Exception {
		// readOffset first holds the table's entry count and is then reused for the segment
		// length.
		readOffset = inputStream.readUnsignedShort();
		readBuffer = new byte[2 * readOffset];
		inputStream.readFully(readBuffer);
		int j = 0;
		if (startPos > 0) {
			j = readUnsignedShortAt(readBuffer, (startPos - 1) * 2);
		}
		readOffset = readUnsignedShortAt(readBuffer, startPos * 2) - j;
		// The skip counts from the end of the table, since the whole table was already consumed.
		inputStream.skip(j);
	}

	private static int readUnsignedShortAt(byte buf[], int offset) {
		return (buf[offset] & 0xff) << 8 | buf[offset + 1] & 0xff;
	}

	/**
	 * The high byte is not masked, so it sign-extends: bytes 0xFF, 0x38 give -200.
	 */
	private static int readSignedShortAt(byte buf[], int offset) {
		return buf[offset] << 8 | buf[offset + 1] & 0xff;
	}

	/**
	 * Stores the low 16 bits big-endian, the inverse of readUnsignedShortAt.
	 */
	private static void writeShortAt(byte buf[], int offset, int value) {
		buf[offset + 1] = (byte)(value & 0xff);
		buf[offset] = (byte)(value >> 8 & 0xff);
	}

	private static void closeStream(InputStream inputStream) {
		try {
			inputStream.close();
		} catch (Exception exception) { }
	}

	/**
	 * Runs once per frame. Menu 47 edits the 6-char player name stored from saveData[21];
	 * otherwise it edits the 8-char name of currentSlot, stored from k, which is 28, 37, 46 or 55,
	 * nine bytes apart as loadSaveRecord expects.
	 */
	private static void updateNameEntry() {
		paintPanel(false);
		char nameArr[];
		int nameLen;
		int i = 56;
		int panelW = 64;
		int j = 58;
		int k = 21;
		if (menuId == 47) {
			nameArr = nameChars;
			nameLen = 6;
			if (redraw) {
				drawLabel(199);
				drawCenteredText(strings[202] + " 1/2");
			}
			k = 21;
		} else {
			nameArr = digitBuffer;
			panelW = 84;
			nameLen = 8;
			i = 46;
			j = 48;
			if (redraw) {
				if (currentSlot == 0) {
					drawCenteredText(strings[231] + " 1/3");
				} else {
					drawCenteredText(strings[203] + "-" + currentSlot + "   1/3");
				}
			}
			if (currentSlot == 0) {
				drawLabels(200, 199);
				k = 28;
			} else if (currentSlot == 1) {
				drawLabels(201, 199);
				k = 37;
			} else if (currentSlot == 2) {
				drawLabels(201, 199);
				k = 46;
			} else {
				drawLabels(201, 199);
				k = 55;
			}
		}
		redraw = false;
		fillBox(0, -1, 0, 189, 176, 15);
		// With no first character or the cursor at 0, the cursor snaps back to 0 and the other
		// soft-key pair is shown.
		if (nameArr[0] != 0 && charPosition > 0) {
			drawSoftKeys(true, 74, 73);
		} else {
			charPosition = 0;
			drawSoftKeys(true, -1, 70);
		}
		fillBox(0x51413d, -1, i, 95, panelW, 16);
		for (int l = 0; l < nameLen; l++) {
			displayChars[l] = nameArr[l];
			drawText(String.valueOf(displayChars[l]), j + l * 10, 99, 8192);
			// The underline blinks, shown during 6 of every 12 frames.
			if (l == charPosition && frameTime % 12L >= 6L) {
				drawText("-", j + l * 10, 106, 8192);
			}
		}
		if (keyMask != 0) {
			if ((keyMask & 8) != 0) {
				if (nameArr[charPosition] != 0) {
					charPosition++;
					// The cursor clamps at the last cell; lastKeyMask is cleared only when it
					// really moved, so the next character key starts a new cell.
					if (charPosition > nameLen - 1) {
						charPosition = nameLen - 1;
					} else {
						lastKeyMask = 0;
					}
					dirtyInput = false;
				}
			} else if ((keyMask & 0x100000) != 0) {
				lastKeyMask = 0;
				if (charPosition > 0) {
					// On an empty cell the cursor first steps back, so delete removes the previous
					// character.
					if (nameArr[charPosition] == 0) {
						charPosition--;
					}
					nameArr[charPosition] = 0;
					dirtyInput = true;
				} else {
					// tmp is freshly allocated and all zero, so on this path the slot's stored
					// name and names[currentSlot] are cleared before the screen changes.
					char tmp[] = new char[nameLen];
					charPosition = 0;
					if (menuId == 47) {
						setScreen(46, saveData[18]);
					} else {
						int nameByteLen = 0;
						for (int m = 0; m < nameLen; m++) {
							saveData[k + m] = (byte) tmp[m];
							if (tmp[m] != 0) {
								nameByteLen++;
							}
						}
						names[currentSlot] = new String(tmp, 0, nameByteLen);
						if (currentSlot == 0) {
							setScreen(48, 0);
						} else if (currentSlot == 1) {
							setScreen(76, 0);
						} else {
							currentSlot--;
							setScreen(62, 0);
						}
					}
					clearKeys();
				}
			} else if (((keyMask & 0x200000) != 0 || (keyMask & 0x10) != 0) && charPosition > 0) {
				// Confirm needs a first character. The name length counts the non-zero cells,
				// which assumes the characters sit together from cell 0.
				if (nameArr[0] == 0) {
					return;
				}
				lastKeyMask = 0;
				int nameByteLen = 0;
				for (int n = 0; n < nameLen; n++) {
					saveData[k + n] = (byte) nameArr[n];
					if (nameArr[n] != 0) {
						nameByteLen++;
					}
				}
				if (menuId == 47) {
					playerName = new String(nameArr, 0, nameByteLen);
					setScreen(48, 0);
				} else {
					// Team records are snapshotted into a new levelData2 before the named slot's
					// entry is set.
					saveOrRestoreStats(-1);
					names[currentSlot] = new String(nameArr, 0, nameByteLen);
					setScreen(57, 0);
					levelData2[currentSlot][10] = 100;
				}
				clearKeys();
			} else if ((keyMask & 0x3fc00) != 0) {
				cycleNameChar(nameLen, nameArr);
				lastTickMillis = System.currentTimeMillis();
			}
			keyMask = 0;
			return;
		}
		long curTime;
		// Auto-advance: a typed character (dirtyInput) with no character key for over a second
		// moves the cursor on, unless it is already on the last cell.
		if ((curTime = System.currentTimeMillis()) - lastTickMillis > 1000L) {
			if (charPosition < nameLen - 1 && nameArr[charPosition] != 0 && dirtyInput) {
				dirtyInput = false;
				charPosition++;
				lastKeyMask = 0;
			}
			lastTickMillis = curTime;
		}
	}

	/**
	 * Multi-tap entry. The key group's characters span alphabet[charIndex] to alphabet[charIndex +
	 * 1] - 1. A key other than the last one moves to the next cell and starts at the group's first
	 * character; the same key steps through the group and wraps. Example: a group from s to s+2
	 * gives s, s+1, s+2, s on four presses.
	 */
	private static void cycleNameChar(int nameLen, char nameArr[]) {
		dirtyInput = true;
		if ((keyMask & lastKeyMask) == 0 && lastKeyMask != 0) {
			if (charPosition < nameLen - 1) {
				charPosition++;
				nameArr[charPosition] = alphabet[charIndex];
				lastKeyMask = keyMask;
			}
		} else {
			// A fresh cell whose character is outside this group is seeded one below the group
			// start, so the increment below lands on the start.
			if (lastKeyMask == 0 && alphabet[charIndex] != nameArr[charPosition]) {
				nameArr[charPosition] = (char)(alphabet[charIndex] - 1);
			}
			nameArr[charPosition]++;
			if (nameArr[charPosition] >= alphabet[charIndex + 1] || nameArr[charPosition] <= alphabet[charIndex] - 1) {
				nameArr[charPosition] = alphabet[charIndex];
			}
			lastKeyMask = keyMask;
		}
		keyMask = 0;
	}

	/**
	 * A pending stop wins; a queued sound then stays queued until a later call.
	 */
	private static void flushPendingSound() {
		if (pendingMusicId != -1) {
			sound.stop();
			pendingMusicId = -1;
		} else if (pendingSound != -1) {
			sound.play(pendingSound);
			pendingSound = -1;
		}
	}

	private static void playSoundId(int soundId) {
		if (sound != null) {
			sound.playNow(soundId);
		}
	}

	/**
	 * Keeps only the latest id. Requests are dropped when difficulty is 16 and the id is above 3,
	 * when saveData[1] is zero, or when the id equals currentKey.
	 */
	public static void queuePendingKey(int soundId) {
		if (difficulty == 16 && soundId > 3) {
			return;
		}
		if (saveData[1] == 0 || soundId == currentKey) {
			return;
		}
		pendingSound = soundId;
	}

	private static void resetPendingSound() {
		pendingMusicId = 0;
		pendingSound = -1;
	}

	/**
	 * The name is registered and resourceCount advances even when nothing was read, so later
	 * lookups find the entry and get null instead of retrying. Resources are capped at 65000 bytes
	 * and 70 entries.
	 */
	private static void loadResource(String pathLoc) {
		if (resourceNames == null) {
			resourceNames = new String[70];
			resourceData = new byte[70][];
		}
		byte tmp[] = new byte[65000];
		resourceNames[resourceCount] = pathLoc;
		int tmpLen = 0;
		DataInputStream dataInputStream = new DataInputStream((new Object()).getClass().getResourceAsStream(pathLoc));
		// reads until end of stream or error
		try {
			// readByte throws at end of stream, which ends this loop with tmpLen holding the byte
			// count.
			while  (true) {
				tmp[tmpLen++] = dataInputStream.readByte();
			}
		} catch (Exception exception) { }
		try {
			dataInputStream.close();
		} catch (Exception exception1) { }
		if (tmpLen > 0) {
			resourceData[resourceCount] = new byte[tmpLen];
			System.arraycopy(tmp, 0, resourceData[resourceCount], 0, tmpLen);
		}
		resourceCount++;
	}

	/**
	 * decodedBuffer is cleared after wrapping, so the returned stream holds the only reference to
	 * the decoded bytes.
	 */
	private static InputStream openResourceStream(String pathLoc) {
		int location = 0;
		for (; location < resourceCount && resourceNames[location].compareTo(pathLoc) != 0; location++) {
			;
		}
		if (location >= resourceCount) {
			return null;
		}
		if (resourceData[location] != null) {
			try {
				byte tmp[] = resourceData[location];
				initLzmaStream(tmp);
				tmp = decodedBuffer;
				decodedBuffer = null;
				return new ByteArrayInputStream(tmp);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}

	private static int readDecoderByte() {
		if (decoderPos == decoderInputLength) {
			// Past the end of input the decoder is fed 0xFF bytes rather than an error.
			return 255;
		} else {
			return decoderInput[decoderPos++] & 0xff;
		}
	}

	// Range decoder setup: code value is filled from the first five input bytes
	private static void initDecoder(byte in[], int len) {
		decoderInput = in;
		decoderInputLength = len;
		decoderPos = 0;
		codeValue = 0L;
		rangeValue = 0xffffffffL;
		for (int i = 0; i < 5; i++) {
			codeValue = codeValue << 8 | readDecoderByte();
		}
	}

	/**
	 * The bound is (range >> 11) * p. Below it, the bit is 0, range shrinks to the bound and p
	 * moves up by 1/32 of its gap to 2048; otherwise the bit is 1 and both values drop by the
	 * bound. Example: p 1024 and full range give bound 0x7FFFFC00; a 0 bit raises p to 1056. A
	 * byte is shifted in whenever range falls below 2^24.
	 */
	private static int decodeBit(int idx) {
		long val = (rangeValue >> 11) * probabilities[idx];
		if (codeValue < val) {
			rangeValue = val;
			int prob2Val = 2048 - probabilities[idx];
			probabilities[idx] += prob2Val >> 5;
			if (rangeValue < 0x1000000L) {
				codeValue = codeValue << 8 | readDecoderByte();
				rangeValue <<= 8;
			}
			return 0;
		} else {
			rangeValue -= val;
			codeValue -= val;
			probabilities[idx] -= probabilities[idx] >> 5;
			if (rangeValue < 0x1000000L) {
				codeValue = codeValue << 8 | readDecoderByte();
				rangeValue <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Matched literal: while decoded bits agree with matchByte, the probabilities at offset 0x100
	 * or 0x200 (chosen by the match bit) are used; at the first mismatch the rest is a plain tree.
	 * The result is 256..511, so callers mask it to a byte.
	 */
	private static int decodeLiteral(int probBase, byte matchByte) {
		int symbol = 1;
		do {
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit(probBase + ((1 + matchBit << 8) + symbol));
			symbol = symbol << 1 | bit;
			if (matchBit != bit) {
				while  (symbol < 256) {
					symbol = symbol << 1 | decodeBit(probBase + symbol);
				}
				break;
			}
		} while (symbol < 256);
		return symbol;
	}

	/**
	 * Eight bits, most significant first, through a binary tree; the leading 1 makes the result
	 * 256..511.
	 */
	private static int decodeTree(int probBase) {
		int symbol = 1;
		do {
			symbol = symbol << 1 | decodeBit(probBase + symbol);
		} while (symbol < 256);
		return symbol;
	}

	/**
	 * An n-bit tree with the leading 1 removed. Example: n 3 and bits 1, 0, 1 go 1, 3, 6, 13,
	 * minus 8 gives 5.
	 */
	private static int decodeDirectBits(int probBase, int n) {
		int symbol = 1;
		int i = n;
		while  (i-- > 0) {
			symbol = (symbol << 1) + decodeBit(probBase + symbol);
		}
		symbol -= 1 << n;
		return symbol;
	}

	/**
	 * Returns 0..271: choice bit 0 gives 0..7 from a 3-bit tree per posState; then bit 1 at 0
	 * gives 8..15 from the tree at +130; otherwise an 8-bit tree at +258 gives 16..271. Callers
	 * add 2.
	 */
	private static int decodeDistance(int probBase, int lenState) {
		if (decodeBit(probBase + 0) == 0) {
			return decodeDirectBits(probBase + 2 + (lenState << 3), 3);
		}
		if (decodeBit(probBase + 1) == 0) {
			return 8 + decodeDirectBits(probBase + 130 + (lenState << 3), 3);
		} else {
			return 16 + decodeDirectBits(probBase + 258, 8);
		}
	}

	/**
	 * Bits come least significant first, while the tree index still walks from the root.
	 */
	private static int decodeReverseBits(int probBase, int n) {
		int m = 1;
		int symbol = 0;
		for (int i = 0; i < n; i++) {
			int bit = decodeBit(probBase + m);
			m += m + bit;
			symbol |= bit << i;
		}
		return symbol;
	}

	/**
	 * Decodes n bits at even odds with no probabilities, working on locals and writing range and
	 * code back at the end.
	 */
	private static int decodeShiftBits(int n) {
		long local_rangeValue = rangeValue;
		long local_codeValue = codeValue;
		int symbol = 0;
		int i = n;
		while  (i-- > 0) {
			local_rangeValue >>= 1;
			symbol <<= 1;
			if (local_codeValue >= local_rangeValue) {
				local_codeValue -= local_rangeValue;
				symbol |= 1;
			}
			if (local_rangeValue < 0x1000000L) {
				local_rangeValue <<= 8;
				local_codeValue = local_codeValue << 8 | readDecoderByte();
			}
		}
		rangeValue = local_rangeValue;
		codeValue = local_codeValue;
		return symbol;
	}

	// Decodes an LZMA stream into decodedBuffer; returns 2 if the probability table is too small
	private static int decompressLzma(int probCountLimit, int literalContextBits, int literalPosBits, int posStateBits, byte in[], int p, int outputSize) {
		// Table layout by offset: 0 match flags (state * 16 + posState), 192 to 228 repeat
		// choices, 240 short repeat, 432 distance slots, 688 and 802 distance bits, 818 and 1332
		// length decoders, 1846 literals at 768 per context. Example: 3 context bits and 0
		// position bits give 7990 entries.
		int probCount = 1846 + (768 << literalContextBits + literalPosBits);
		short probs[] = probabilities;
		int state = 0;
		int prevByte = 0;
		// rep0 here flags that the last symbol was a match; distLen is the current 1-based
		// distance, rep1 to rep3 older distances, and i the match length.
		int rep0 = 0;
		int distLen = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outWinPos = 0;
		int posStateMask = (1 << posStateBits) - 1;
		int literalPosMask = (1 << literalPosBits) - 1;
		int tmp;
		int i = tmp = 0;
		// probCountLimit counts bytes, two per short entry.
		if (probCountLimit < probCount * 2) {
			return 2;
		}
		for (int j = 0; j < probCount; j++) {
			probs[j] = 1024;
		}
		initDecoder(in, p);
		while  (outWinPos < outputSize) {
			int posState = outWinPos & posStateMask;
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// The low literalPosBits of the position and the top literalContextBits of the
				// previous byte pick a 768-entry block. Example: 3 context bits and previous byte
				// 0xA0 give 0xA0 >> 5 = 5 and index 1846 + 3840.
				int litProb = 1846 + 768 * (((outWinPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
				// After a literal, states 0..3 go to 0, 4..9 drop by 3 and 10..11 drop by 6.
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				if (rep0 != 0) {
					prevByte = decodeLiteral(litProb, decodedBuffer[outWinPos - distLen]) & 0xff;
					rep0 = 0;
				} else {
					prevByte = decodeTree(litProb) & 0xff;
				}
				decodedBuffer[outWinPos++] = (byte) prevByte;
				continue;
			}
			rep0 = 1;
			if (decodeBit(192 + state) == 1) {
				if (decodeBit(204 + state) == 0) {
					// Short repeat: one byte is copied from the current distance, with no length.
					if (decodeBit(240 + (state << 4) + posState) == 0) {
						state = state < 7 ? 9 : 11;
						prevByte = decodedBuffer[outWinPos - distLen] & 0xff;
						decodedBuffer[outWinPos++] = (byte) prevByte;
						continue;
					}
				} else {
					int dist;
					// The chosen older distance moves to the front and the ones above it shift
					// down one place.
					if (decodeBit(216 + state) == 0) {
						dist = rep1;
					} else {
						if (decodeBit(228 + state) == 0) {
							dist = rep2;
						} else {
							dist = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = distLen;
					distLen = dist;
				}
				i = decodeDistance(1332, posState);
				state = state < 7 ? 8 : 11;
			} else {
				// New match: the distance history shifts, the length comes from the table at 818,
				// and min(length, 3) picks one of four 6-bit slot trees.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = distLen;
				state = state < 7 ? 7 : 10;
				i = decodeDistance(818, posState);
				int lenState = i < 4 ? i : 3;
				int posSlot = decodeDirectBits(432 + (lenState << 6), 6);
				// Slots 0..3 are the distance itself. Higher slots give a base (2 | slot & 1) <<
				// numBits plus extra bits: reverse-tree bits below slot 14, else direct bits
				// followed by 4 reverse bits. Example: slot 9 has numBits 3 and base 24, covering
				// 24..31.
				if (posSlot >= 4) {
					int numBits = (posSlot >> 1) - 1;
					tmp = (2 | posSlot & 1) << numBits;
					if (posSlot >= 14) {
						distLen = tmp + (decodeShiftBits(numBits - 4) << 4);
						distLen = distLen + decodeReverseBits(802, 4);
					} else {
						distLen = tmp + decodeReverseBits(688 + (tmp - posSlot - 1), numBits);
					}
				} else {
					distLen = posSlot;
				}
				distLen++;
			}
			// Copying byte by byte lets a distance shorter than the length repeat recent output;
			// the copy stops at outputSize even mid-match.
			i += 2;
			do {
				prevByte = decodedBuffer[outWinPos - distLen] & 0xff;
				decodedBuffer[outWinPos++] = (byte) prevByte;
			} while (--i > 0 && outWinPos < outputSize);
		}
		return 0;
	}

	// Splits off the 13-byte header and decodes the rest
	private static void initLzmaStream(byte src[]) {
		byte hdr[] = new byte[13];
		byte in[] = new byte[src.length - hdr.length];
		System.arraycopy(src, 0, hdr, 0, 13);
		System.arraycopy(src, 13, in, 0, in.length);
		initLzmaDecoder(hdr, in);
		probabilities = null;
		System.gc();
	}

	/**
	 * Exceptions are swallowed, so decodedBuffer may be only partly filled.
	 */
	private static void initLzmaDecoder(byte props[], byte input[]) {
		try {
			int propValues[] = new int[13];
			for (int i = 0; i < 5; i++) {
				propValues[i] = props[i] & 0xff;
			}

			int outputSize = 0;
			for (int j = 0; j < 4; j++) {
				outputSize += (props[j + 5] & 0xff) << j * 8;
			}

			int i = propValues[0];
			int posStateBits = 0;
			// The property byte is pb * 45 + lp * 9 + lc; example 93 gives pb 2, lp 0, lc 3.
			while  (i >= 45) {
				posStateBits++;
				i -= 45;
			}
			int literalPosBits = 0;
			while  (i >= 9) {
				literalPosBits++;
				i -= 9;
			}
			int literalContextBits = i;
			// Same formula as in decompressLzma, so its size check passes.
			int probCountLimit = 2 * (1846 + (768 << literalContextBits + literalPosBits));
			decodedBuffer = new byte[outputSize];
			probabilities = new short[probCountLimit / 2];
			decompressLzma(
							probCountLimit,
							literalContextBits,
							literalPosBits,
							posStateBits,
							input,
							input.length,
							outputSize
			);
			System.gc();
		} catch (Exception exception) { }
	}

	/**
	 * Zeroes every byte from 17 on except saveData[64], then fills the defaults. Shorts from
	 * segment 0 of /Team.bin are truncated to bytes. Seven come from offsets 4..16; then each of
	 * the four team records skips one short and reads 8 columns (10 for the last team), and byte
	 * 10 holds the team index.
	 */
	private static void initSaveDefaults() {
		byte pad = saveData[64];
		for (int i = 17; i < saveData.length; i++) {
			saveData[i] = 0;
		}
		saveData[64] = pad;
		saveData[66] = 1;
		saveData[74] = 52;
		byte teamData[] = readSegment(openStream("/Team.bin"), 0);
		int j = 2;
		for (int k = 0; k < 7; k++) {
			saveData[75 + k] = (byte) readSignedShortAt(teamData, j += 2);
		}
		j = 16;
		for (int l = 0; l < 4; l++) {
			j += 2;
			for (int col = 0; col < 10; col++) {
				if (l >= 3 || col < 8) {
					saveData[82 + l * 13 + col] = (byte) readSignedShortAt(teamData, j += 2);
				}
			}
			saveData[82 + l * 13 + 10] = (byte) l;
		}
		// Byte 94 is the low byte of team 0's points short at 93..94, giving it 10 points.
		saveData[94] = 10;
		nameChars = new char[6];
		playerName = new String(nameChars);
		digitBuffer = new char[8];
		names[0] = new String(digitBuffer);
		names[1] = new String(digitBuffer);
		names[2] = new String(digitBuffer);
		names[3] = new String(digitBuffer);
		currentSlot = 0;
	}

	/**
	 * Adds topSlot to the points short at bytes 11..12 of each team in range, capped so points
	 * plus the four slotOrder stats stay at most 400. Example: stats 350, points 40, add 20 gives
	 * 60, and 410 is over, so 50 is stored. When saveData[20] exceeds 8 the range ends at 0, so
	 * only team 0 can change.
	 */
	private static void updateTeamScores(int topSlot, int bottomSlot) {
		int startSlot = bottomSlot;
		int endSlot;
		if (bottomSlot == -1) {
			startSlot = 0;
			endSlot = saveData[20] <= 8 ? 3 : 0;
		} else {
			endSlot = saveData[20] <= 8 ? bottomSlot : 0;
		}
		for (int i = startSlot; i <= endSlot; i++) {
			int total = readUnsignedShortAt(saveData, 82 + (i + 1) * 13 - 2) + topSlot;
			int stats = 0;
			for (int j = 0; j < 4; j++) {
				stats += saveData[82 + i * 13 + slotOrder[i][j]];
			}
			if (total + stats > 400) {
				total = 400 - stats;
			}
			writeShortAt(saveData, 82 + (i + 1) * 13 - 2, total);
		}
	}

	/**
	 * With -1, allocates a new levelData2 and copies bytes 3..12 of all four team records into it;
	 * otherwise copies back teams 0 through slotIndex, not only slotIndex.
	 */
	private static void saveOrRestoreStats(int slotIndex) {
		int endSlot = slotIndex;
		if (slotIndex == -1) {
			levelData2 = new byte[4][13];
			endSlot = 3;
		}
		for (int statIndex = 0; statIndex <= endSlot; statIndex++) {
			for (int capSlot = 3; capSlot < 13; capSlot++) {
				if (slotIndex == -1) {
					levelData2[statIndex][capSlot] = saveData[82 + statIndex * 13 + capSlot];
				} else {
					saveData[82 + statIndex * 13 + capSlot] = levelData2[statIndex][capSlot];
				}
			}
		}
		cursorIndex = 0;
	}

	/**
	 * Copies the current team's record, then spends its points short one point at a time: a random
	 * start rotates through the four slotOrder stats to the first below 100. Spending stops early
	 * when all four reach 100, and the remainder is written back. Only levelData2 changes here.
	 */
	private static void distributeStatPoints() {
		for (int i = 3; i < 13; i++) {
			levelData2[currentSlot][i] = saveData[82 + currentSlot * 13 + i];
		}
		int affixSeed;
		if ((affixSeed = readUnsignedShortAt(levelData2[currentSlot], 11)) > 0) {
			while  (affixSeed > 0) {
				int keyShift = RandomUtil.nextInt(0, 4);
				int i;
				for (i = 0; i < 4; i++) {
					int slot = (keyShift + i) % 4;
					if (levelData2[currentSlot][slotOrder[currentSlot][slot]] < 100) {
						levelData2[currentSlot][slotOrder[currentSlot][slot]]++;
						affixSeed--;
						break;
					}
				}
				if (i == 4) {
					break;
				}
			}
			writeShortAt(levelData2[currentSlot], 11, affixSeed);
			saveDirty = true;
		}
	}

	/**
	 * Opens or creates store "SFB"; an empty store is seeded with defaults as its first record.
	 * The enumeration was taken before that add and is not kept updated, so right after seeding
	 * both the write and the read are skipped and saveData keeps the defaults.
	 */
	private static void loadSaveRecord(boolean saveChanges) {
		try {
			recordStore = RecordStore.openRecordStore("SFB", true);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			if (!recordEnum.hasNextElement()) {
				initSaveDefaults();
				saveData[6] = 1;
				saveData[3] = -1;
				saveData[0] = 0;
				saveData[7] = 1;
				saveData[1] = 1;
				saveData[2] = 1;
				recordStore.addRecord(saveData, 0, saveData.length);
			}
			if (saveChanges) {
				if (recordEnum.hasNextElement()) {
					int recordIndex = recordEnum.nextRecordId();
					recordStore.setRecord(recordIndex, saveData, 0, saveData.length);
				}
			} else {
				int i=0;
				if (recordEnum.hasNextElement()) {
					int recordIndex = recordEnum.nextRecordId();
					recordStore.getRecord(recordIndex, saveData, 0);
				}
				// Names are read as chars up to the first zero byte. digitBuffer is reused, but
				// each String takes only the first i chars.
				for (i = 0; i < 6; i++) {
					if (saveData[21 + i] == 0) {
						break;
					}
					nameChars[i] = (char) saveData[21 + i];
				}
				playerName = new String(nameChars, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[28 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[28 + i];
				}
				names[0] = new String(digitBuffer, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[37 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[37 + i];
				}
				names[1] = new String(digitBuffer, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[46 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[46 + i];
				}
				names[2] = new String(digitBuffer, 0, i);
				for (i = 0; i < 8; i++) {
					if (saveData[55 + i] == 0) {
						break;
					}
					digitBuffer[i] = (char) saveData[55 + i];
				}
				names[3] = new String(digitBuffer, 0, i);
			}
			recordStore.closeRecordStore();
			recordEnum.destroy();
			recordEnum = null;
			recordStore = null;
		} catch (Exception exception) { }
	}

	/**
	 * True exactly when the two values differ, an exclusive or.
	 */
	public static boolean differs(boolean first, boolean second) {
		if (!first && second) {
			return true;
		}
		if ( (first ) & (!second)) {
			return true;
		}
		return false;
	}

}
