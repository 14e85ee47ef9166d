package STFO;

import SellaNia.GloftGLMH;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends Canvas implements Runnable {

    public byte bg_pixels[][] = null;

    public static int cur_state = 0;

    public static Display disp = null;
    public static boolean m_suspended;
    public static boolean m_running = false;
    public static long m_lastTime;
    public static long m_frameCounter2;
    public static int m_heldKeys;
    public static int m_heldKeys12;
    public static int m_pressedKeys;
    public static int stkLst;
    public static int frIdx;
    public static int holdCount;
    public static int m_heldKeys2;
    public static int releasedKeys;
    public static int anim;
    public static int pType;
    public static SpriteSheet[] spr;
    public static final int[] SPRITE_IDX = new int[]{
        47, 15000, 48, 14000,
        49, 35000, 50, 10000,
        51, 34959, 52, 9847
    };
    public static boolean musicmode = true;
    public static String title;
    public static String info;
    static Sprite[] bulletGfx;
    static int statState;
    static int key;
    static boolean ok;
    static int gameMode;
    static boolean chunkType = false;
    static String[] str;
    public static int result;
    public static int select;
    public static boolean _T;
    public static boolean bgRefresh = true;
    public static int savedIndex = -1;
    public static int offY = 160;
    public static int anim3 = -1;
    static int auxCounter;
    static int count2 = 0;
    public static int move2;
    public static int move3;
    public static int teamId1 = 5;
    public static int listIndex = 0;
    public static int stateCounter = 0;
    static int scCnt;
    public static boolean paused;
    public static int pausevalue = -1;
    static int[] strIdx;
    protected static int lookupSz;
    protected static byte[] lookup;
    static char[] pname = new char[6];
    public static String name1;
    static char[] savestr = new char[8];
    public static String[] savestr2 = new String[4];
    static char[] savestr3 = new char[8];
    static int savestr3Pos;
    static long prevTime = 0L;
    public static int offset = 0;
    static boolean needUpdate = false;
    /**
     * Letter group bounds for multi-tap entry. Group i runs from savdchr[i] up to but not
     * including savdchr[i+1], so frIdx must stay in 0..7.
     */
    static final char[] savdchr = new char[]{65, 68, 71, 74, 77, 80, 84, 87, 91};
    public static int currentTrack = -1;
    public static int currentReplayTrack = -1;
    public static int savedChartTrack = -1;
    static RecordStore save = null;
    static RecordEnumeration lst = null;
    /**
     * 82 bytes of settings and names, followed by four 13-byte team records (82 + 4 * 13 = 134).
     */
    static byte[] saveData = new byte[134];
    static boolean statsChanged = false;
    public static int team;
    public static byte[][] pkEvo;
    public static int combo = 0;
    /**
     * Offsets within each 13-byte team record of the four stats that count toward the 400 cap and
     * receive distributed points.
     */
    public static final int[][] evod = {
        {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}
    };
    public Player musicPl;
    public static boolean donada = true;
    public static ResourceLoader musicLoaderThd = null;
    public static boolean soundEnabled = false;

    // Latches the keys pressed and released since the last frame into the held-key state.
    private static void updateKeys() {
        // Presses are merged before releases are removed. A key pressed and released within one
        // frame therefore still shows in m_pressedKeys for that frame but does not stay held.
        m_heldKeys12 = m_heldKeys2;
        m_pressedKeys = m_heldKeys2;
        holdCount = releasedKeys;
        m_heldKeys |= m_heldKeys12;
        m_heldKeys &= ~holdCount;
        m_heldKeys2 = 0;
        releasedKeys = 0;

        if ((GameCanvas2.cur_state == 13 && (isKeyPressed(4100) || isKeyPressed(0x4008)))
                || (GameCanvas2.gameMode == 16 && isKeyPressed(256))) {
            GameCanvas2.pType++;
        }
        // Each flag clears on the first new press made while its key mask is not held.
        if (GameCanvas2Unit.atevar) {
            if ((m_heldKeys12 != 0) && (!isKeyHeld(256))) {
                GameCanvas2Unit.atevar = false;
            }
        }
        if (GameCanvas2Unit.fuckTime) {
            if ((m_heldKeys12 != 0) && (!isKeyHeld(0x2010))) {
                GameCanvas2Unit.fuckTime = false;
            }
        }
        // stkLst holds every key held or newly pressed this frame.
        stkLst = 0;
        stkLst |= m_heldKeys;
        stkLst |= m_heldKeys12;
    }

    protected void hideNotify() {
        stopPlayer();
        paused = true;
        // The track is parked in pausevalue so showNotify can request it again. Clearing
        // currentTrack lets queueTrack accept the same id later.
        if (currentTrack != -1) {
            pausevalue = currentTrack;
            currentTrack = -1;
        }
        Thread.yield();
    }

    protected void showNotify() {
        // All key state is cleared so nothing held before hiding stays latched. Both clocks
        // restart so hidden time is not counted as idle time in name entry.
        m_heldKeys12 = 0;
        holdCount = 0;
        m_heldKeys = 0;
        m_heldKeys2 = 0;
        releasedKeys = 0;
        m_lastTime = System.currentTimeMillis();
        prevTime = System.currentTimeMillis();
        resetKeys();
        bgRefresh = true;

        if (!((cur_state == 5)
                || ((cur_state == 10) && (stateCounter < 20)))) {
            if (cur_state == 3 && _T) {
                select = 1;
            } else if (cur_state != 8 && pausevalue >= 0 && cur_state != 4) {
                musicLoaderThd.request(pausevalue);
                pausevalue = -1;
            }
        } else {
            if (scCnt >= 0 && ok && cur_state == 5) {
                cur_state = 8;
                key = 0;
                statState = 2;
                bgRefresh = true;
                _T = true;
            } else {
                setScreen(40, 1, false);
            }
        }
        paused = false;
    }

    public static void loadStrings() {
        try {
            StringBuffer dataPath = new StringBuffer().append("/STFO/");
            GloftGLMH gameInstance = GameController.game;
            // languageIndex 0 loads /STFO/1str.bin, and 1 loads /STFO/0str.bin.
            int lang = 1 - GloftGLMH.languageIndex;
            DataInputStream strSource = openResource(dataPath.append(String.valueOf(lang)).append("str.bin").toString());
            int numstrings = strSource.readUnsignedShort();
            str = new String[numstrings];
            // Two ints per string, left 0 when that string's flag byte is not 1.
            strIdx = new int[numstrings << 1];
            for (int i = 0; i < numstrings; i++) {
                str[i] = strSource.readUTF();
                if (strSource.readByte() == 1) {
                    strIdx[i << 1] = strSource.readInt();
                    strIdx[(i << 1) + 1] = strSource.readInt();
                }
            }
            closeStream(strSource);
            strSource = null;
            strSource = openResource("/STFO/about.bin");
            strSource.readUnsignedShort();
            title = strSource.readUTF();
            strSource.readByte();
            info = strSource.readUTF();
            closeStream(strSource);
            strSource = null;
            // Needs at least 557 strings. Any failure is swallowed and can leave str partly
            // filled.
            str[555] = new StringBuffer().append(str[555]).append(title).toString();
            str[556] = new StringBuffer().append(str[556]).append(info).toString();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds one image file from a packed sheet. Bytes 0..5 hold three little-endian lengths.
     * The result holds the header block first, then the chosen frame's block, then the shared data
     * block.
     */
    public static Image loadSpriteFrame(byte[] data, int index) {
        int header1 = readUnsignedShortLE(data, 0);
        int frameDataSize = readUnsignedShortLE(data, 2);
        int header3 = readUnsignedShortLE(data, 4);
        int totalSize = header1 + frameDataSize + header3;
        byte[] rearranged = new byte[totalSize];
        System.arraycopy(data, 6, rearranged, 0, header1);
        System.arraycopy(data, 6 + header1, rearranged, header1 + header3, frameDataSize);
        // Frames sit after the header block, the shared data block and two more bytes, each
        // header3 bytes long. Example: with header1 10, frameDataSize 20 and header3 4, index 2
        // copies data[46..49] to bytes 10..13 of the result, and the shared data lands at 14..33.
        int sourceOffset = 6 + header1 + frameDataSize + 2;
        int frameOffset = index * header3;
        System.arraycopy(data, sourceOffset + frameOffset, rearranged, header1, header3);
        return Image.createImage(rearranged, 0, header1 + header3 + frameDataSize);
    }

    /**
     * Example: bytes 0x34, 0x12 give 0x1234.
     */
    static int readUnsignedShortLE(byte data[], int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * A missing resource does not fail here; the first read from the returned stream fails
     * instead.
     */
    public static DataInputStream openResource(String path) {
        Object sync = new Object();
        return new DataInputStream(sync.getClass().getResourceAsStream(path));
    }

    /**
     * Returns null on any failure.
     */
    public static byte[] readChunk(DataInputStream in, int chunkIny) {
        try {
            skipToChunk(in, chunkIny);
            byte[] y = new byte[lookupSz];
            in.readFully(y);
            in.close();
            in = null;
            return y;
        } catch (Exception e) {
            in = null;
            return null;
        }
    }

    // Reads the chunk offset table and positions the stream at the start of chunk idx.
    static void skipToChunk(DataInputStream in, int idx) throws Exception {
        // The table holds lookupSz big-endian end offsets, counted from the byte after the table.
        // Chunk idx runs from the previous end (0 for the first chunk) to its own end. Example:
        // ends {100, 250} with idx 1 give a skip of 100 and a size of 150.
        lookupSz = in.readUnsignedShort();
        lookup = new byte[lookupSz << 1];
        in.readFully(lookup);
        int start = 0;
        int end;
        if (idx > 0) {
            start = readUnsignedShortBE(lookup, (idx - 1) << 1);
            if (chunkType) {
                start += 65536;
            }
        }
        end = readUnsignedShortBE(lookup, idx << 1);
        // From here lookupSz means the chunk length rather than the table length, and readChunk
        // sizes its buffer by it.
        lookupSz = end - start;
        if (chunkType) {
            lookupSz += 65536;
        }
        in.skip(start);
    }

    static int readUnsignedShortBE(byte x[], int ofs) {
        return ((x[ofs] & 0xFF) << 8)
                | (x[ofs + 1] & 0xFF);
    }

    /**
     * The high byte is sign-extended: 0xFF, 0xFE give -2, where readUnsignedShortBE gives 65534.
     */
    static int readShortBE(byte x[], int ofs) {
        return (x[ofs] << 8)
                | (x[ofs + 1] & 0xFF);
    }

    /**
     * Only the low 16 bits are kept, so 65534 and -2 both store 0xFF, 0xFE.
     */
    static void writeShortBE(byte data[], int ofs, int value) {
        data[ofs + 1] = (byte) (value & 0xFF);
        data[ofs] = (byte) ((value >> 8) & 0xFF);
    }

    public static void closeStream(InputStream p) {
        try {
            p.close();
            // Clears only the parameter, not the caller's reference.
            p = null;
        } catch (Exception e) {
        }
        collectGarbage();
    }

    /**
     * Result 51 edits the 6-char player name at saveData[21..26]. Otherwise the name of team
     * `team` is edited, 8 chars at 28, 37, 46 or 55.
     */
    static void showNameEntry() {
        int pos;

        prepareScreen(false);
        char[] name;
        int len;
        int width;
        int x;
        int txtOfs;
        int y;

        if (result == 51) {
            drawTitle(204);
            drawMessage(str[207] + " 1/2");
            pos = 21;
            name = pname;
            len = 6;
            width = 88;
            x = 64;
            txtOfs = 90;
            y = 20;
        } else {
            if (team == 0) {
                drawMessage(str[236] + " 1/3");
            } else {
                drawMessage(str[208] + "-" + team + "   1/3");
            }
            if (team == 0) {
                drawString(205, 204);
                pos = 28;
            } else {
                if (team == 1) {
                    drawString(206, 204);
                    pos = 37;
                } else {
                    if (team == 2) {
                        drawString(206, 204);
                        pos = 46;
                    } else {
                        drawString(206, 204);
                        pos = 55;
                    }
                }
            }
            name = savestr;
            len = 8;
            width = 78;
            x = 84;
            txtOfs = 80;
            y = 20;
        }

        boolean isc = name[0] != 0;
        if (isc && savestr3Pos > 0) {
            drawSoftLabels(true, 79, 78);
        } else {
            savestr3Pos = 0;
            drawSoftLabels(true, -1, 75);
        }

        GameCanvas2.drawFrame(5325117, -1, width, 140, x, y);
        for (int j = 0; j < len; j++) {
            savestr3[j] = name[j];
            drawWrappedText(String.valueOf(savestr3[j]), txtOfs + (j * 10), 146, 8192);
            // The cursor blinks on a 12-frame cycle, 6 frames on and 6 off.
            if (j == savestr3Pos && (GameCanvas2.m_frameCounter2 % 12L) >= 6L) {
                drawWrappedText("-", txtOfs + (j * 10), 153, 8192);
            }
        }

        // With no key this frame, a letter left for over a second is accepted and the cursor moves
        // on.
        if (anim == 0) {
            long time = System.currentTimeMillis();
            long timeDiff = time - prevTime;
            if (timeDiff > 1000) {
                if ((savestr3Pos < (len - 1)) && (name[savestr3Pos] != 0) && (needUpdate)) {
                    needUpdate = false;
                    savestr3Pos++;
                    offset = 0;
                }
                prevTime = time;
            }
            return;
        }

        if (((anim & 8) != 0)) {
            if (name[savestr3Pos] != 0) {
                savestr3Pos++;
                if (savestr3Pos > (len - 1)) {
                    savestr3Pos = (len - 1);
                } else {
                    offset = 0;
                }
                needUpdate = false;
            }
        } else if ((anim & 0x100000) != 0) {
            offset = 0;
            if (savestr3Pos > 0) {
                if (name[savestr3Pos] == 0) {
                    savestr3Pos--;
                }
                name[savestr3Pos] = 0;
                needUpdate = true;
            } else {
                char[] empty = new char[len];
                savestr3Pos = 0;
                if (result == 51) {
                    setScreen(50, saveData[18], false);
                } else {
                    int count = 0;
                    for (int j = 0; j < len; j++) {
                        saveData[pos + j] = (byte) empty[j];
                        if (empty[j] != 0) {
                            count++;
                        }
                    }
                    savestr2[team] = new String(empty, 0, count);
                    if (team == 0) {
                        setScreen(52, 0, false);
                    } else if (team == 1) {
                        setScreen(81, 0, false);
                    } else {
                        team--;
                        setScreen(67, 0, false);
                    }
                }
                resetKeys();
            }
        } else if (((anim & 0x200000) == 0 && (anim & 16) == 0) || savestr3Pos <= 0) {
            // Bits 10 to 17 are the letter keys handled by multi-tap.
            if ((anim & 0x3fc00) != 0) {
                cycleChar(len, name);
                prevTime = System.currentTimeMillis();
            }
        } else {
            // An empty name cannot be confirmed.
            if (name[0] == 0) {
                return;
            }
            offset = 0;
            // Assumes the letters run unbroken from the start; count becomes the length of the
            // stored String.
            int count = 0;
            for (int j = 0; j < len; j++) {
                saveData[pos + j] = (byte) name[j];
                if (name[j] != 0) {
                    count++;
                }
            }
            if (result == 51) {
                name1 = new String(name, 0, count);
                setScreen(52, 0, false);
            } else {
                backupStats(-1);
                savestr2[team] = new String(name, 0, count);
                setScreen(61, 0, false);
                pkEvo[team][10] = 0x64;
            }
            resetKeys();
        }
        anim = 0;
    }

    // Multi-tap text entry: repeated presses of the same key cycle through its letters.
    private static void cycleChar(int length, char[] name) {
        needUpdate = true;
        if ((((anim & offset) == 0) && (offset != 0))) {
            if ((savestr3Pos < (length - 1))) {
                savestr3Pos++;
                name[savestr3Pos] = savdchr[frIdx];
                offset = anim;
            }
        } else {
            // On a fresh slot the char is preset one below the group start, so the increment lands
            // on its first letter.
            if ((offset == 0) && (savdchr[frIdx] != name[savestr3Pos])) {
                name[savestr3Pos] = (char) (savdchr[frIdx] - 1);
            }
            name[savestr3Pos] += 1;
            if ((name[savestr3Pos] >= savdchr[frIdx + 1]) || (name[savestr3Pos] <= (savdchr[frIdx] - 1))) {
                name[savestr3Pos] = savdchr[frIdx];
            }
            offset = anim;
        }
        anim = 0;
    }

    static void vibrate() {
        try {
            // saveData[2] is the vibration switch, set to 1 for a new save.
            if (saveData[2] == 1) {
                disp.vibrate(1000);
            }
        } catch (Exception ignored) {
        }
    }

    public static void playPendingMusic() {
        // clearMusicQueue sets savedChartTrack to 0, so the next call cancels the pending load
        // once instead of starting the queued track.
        if (savedChartTrack != -1) {
            musicLoaderThd.cancel();
            savedChartTrack = -1;
        } else {
            if (currentReplayTrack != -1) {
                musicLoaderThd.request(currentReplayTrack);
                currentReplayTrack = -1;
            }
        }
    }

    public static void queueTrack(int trackId) {
        if (gameMode == 16) {
            if (trackId > 3) {
                return;
            }
        }
        // Tracks are queued only while saveData[1] is nonzero, and a track that is already current
        // is not queued again. In mode 16 only ids 0..3 are accepted.
        if (saveData[1] != 0) {
            if (trackId != currentTrack) {
                currentReplayTrack = trackId;
                return;
            }
        }
    }

    public static void clearMusicQueue() {
        savedChartTrack = 0;
        currentReplayTrack = -1;
    }

    static void resetSaveData() {
        // Bytes 0..16 and byte 64 survive a reset. The rest is rebuilt, partly from chunk 0 of
        // Team.bin.
        byte flag = saveData[64];
        for (int i = 17; i < saveData.length; i++) {
            saveData[i] = 0x00;
        }
        saveData[64] = flag;
        saveData[66] = 1;
        saveData[74] = 52;
        byte[] data = readChunk(openResource("/STFO/Team.bin"), 0);
        int i = 0;
        // Read order: one skipped short, seven shorts for bytes 75..81, then for each team one
        // skipped short and its stat shorts (eight for teams 0..2, ten for the last). Byte 10 of
        // each record gets the team index.
        i += 2;
        for (int index = 0; index < 7; index++) {
            i += 2;
            saveData[index + 75] = (byte) readShortBE(data, i);
        }
        for (int j = 0; j < 4; j++) {
            i += 2;
            for (int k = 0; k < 10; k++) {
                if (j >= 3 || k < 8) {
                    i += 2;
                    saveData[82 + ((j * 13) + k)] = (byte) readShortBE(data, i);
                }
            }
            saveData[82 + (j * 13) + 10] = (byte) j;
        }

        // Byte 94 is byte 12 of record 0, the low byte of its unspent-point count.
        saveData[94] = 10;
        pname = new char[6];
        name1 = new String(pname);
        savestr = new char[8];
        savestr2[0] = new String(savestr);
        savestr2[1] = new String(savestr);
        savestr2[2] = new String(savestr);
        savestr2[3] = new String(savestr);
        team = 0;
    }

    static void adjustStats(int param, int T) {
        int s;
        int start = T;
        // T of -1 covers all four records. When saveData[20] is above 8, only record 0 is touched,
        // and a T above 0 then touches none.
        boolean hasEvo = (T == -1);
        if (hasEvo) {
            start = 0;
            s = (saveData[20] <= 8) ? 3 : 0;
        } else {
            s = (saveData[20] <= 8) ? T : 0;
        }
        for (int pkm = start; pkm <= s; pkm++) {
            // Bytes 11 and 12 of each record hold an unsigned big-endian count of unspent points.
            int rem = readUnsignedShortBE(saveData, (82 + ((pkm + 1) * 13)) - 2) + param;
            int sum = 0;
            for (int stat = 0; stat < 4; stat++) {
                sum += saveData[82 + (pkm * 13) + evod[pkm][stat]];
            }
            // Unspent points plus the four stats may not pass 400. Example: stats summing 390, 5
            // unspent and param 20 give 25, which is cut to 10.
            if (rem + sum > 400) {
                rem = 400 - sum;
            }
            writeShortBE(saveData, (82 + ((pkm + 1) * 13)) - 2, rem);
        }
    }

    static void backupStats(int param) {
        int T = param;
        boolean hasOpt = (param == -1);
        if (hasOpt) {
            // With -1, bytes 3..12 of all four records are copied into a fresh pkEvo. Any other
            // value copies records 0..param back from pkEvo, so that copy must exist first.
            pkEvo = new byte[4][13];
            T = 3;
        }
        for (int pokemon = 0; pokemon <= T; pokemon++) {
            for (int stat = 3; stat < 13; stat++) {
                int val = (pokemon * 13);
                if (hasOpt) {
                    pkEvo[pokemon][stat] = saveData[82 + val + stat];
                } else {
                    saveData[82 + val + stat] = pkEvo[pokemon][stat];
                }
            }
        }
        combo = 0;
    }

    static void distributeStatPoints() {
        for (int j = 3; j < 13; j++) {
            pkEvo[team][j] = saveData[82 + (team * 13) + j];
        }
        // Spends unspent points one at a time on the team's four stats, each capped at 100. A stat
        // already at 100 passes the point to the next one. The loop ends when points run out or
        // all four stats are full, and the remainder is written back.
        int remaining = readUnsignedShortBE(pkEvo[team], 11);
        if (remaining > 0) {
            boolean flag;
            do {
                flag = true;
                int r = Sprite.randomRange(0, 4);
                for (int m = 0; m < 4; m++) {
                    int idx = (r + m) % 4;
                    if (pkEvo[team][evod[team][idx]] < 100) {
                        pkEvo[team][evod[team][idx]] += 1;
                        remaining--;
                        flag = false;
                        break;
                    }
                }
            } while ((remaining > 0) && !flag);
            writeShortBE(pkEvo[team], 11, remaining);
            statsChanged = true;
        }
    }

    static void loadSaveData(boolean skip) {
        try {
            save = RecordStore.openRecordStore("SFB", true);
            // The enumeration is not kept updated, so a record added just below stays out of it. A
            // fresh store therefore keeps the defaults already in saveData instead of reading them
            // back.
            lst = save.enumerateRecords(null, null, false);
            if (!lst.hasNextElement()) {
                resetSaveData();
                saveData[6] = 1;
                saveData[3] = -1;
                saveData[0] = 0;
                saveData[7] = 1;
                saveData[1] = 1;
                saveData[2] = 1;
                save.addRecord(saveData, 0, saveData.length);
            }
            // With skip set, this only makes sure the store and its record exist.
            if (!skip) {
                if (lst.hasNextElement()) {
                    int recId = lst.nextRecordId();
                    save.getRecord(recId, saveData, 0);
                }
                int j = 0;
                int i = 0;
                // Each name ends at the first zero byte or at its slot length: 6 for the player, 8
                // for each team.
                while ((i < 6) && (saveData[((21 + i))] != 0)) {
                    pname[i] = (char) (saveData[((21 + i))]);
                    j++;
                    i++;
                }
                name1 = new String(pname, 0, j);
                j = 0;
                i = 0;
                // savestr is reused for every team. Leftover chars from a longer earlier name lie
                // beyond j and are not part of the String.
                while ((i < 8) && (saveData[((28 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((28 + i))]);
                    j++;
                    i++;
                }
                savestr2[0] = new String(savestr, 0, j);
                j = 0;
                i = 0;
                while ((i < 8) && (saveData[((37 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((37 + i))]);
                    j++;
                    i++;
                }
                savestr2[1] = new String(savestr, 0, j);
                j = 0;
                i = 0;
                while ((i < 8) && (saveData[((46 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((46 + i))]);
                    j++;
                    i++;
                }
                savestr2[2] = new String(savestr, 0, j);
                j = 0;
                i = 0;
                while ((i < 8) && (saveData[((55 + i))] != 0)) {
                    savestr[i] = (char) (saveData[((55 + i))]);
                    j++;
                    i++;
                }
                savestr2[3] = new String(savestr, 0, j);
            }
            save.closeRecordStore();
            lst.destroy();
            save = null;
            lst = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Same result as aik != relo.
     */
    public static boolean xor(boolean aik, boolean relo) {
        return ((!aik) && (relo) || (aik & (!relo)));
    }

    /**
     * Returns false on any exception, and playTrack then starts nothing.
     */
    public synchronized boolean stopPlayer() {
        try {
            if (musicPl != null) {
                if (musicPl.getState() == Player.STARTED) {
                    musicPl.stop();
                }
                if (musicPl.getState() != Player.CLOSED) {
                    musicPl.deallocate();
                }
                if (musicPl.getState() != Player.CLOSED) {
                    musicPl.close();
                }
                musicPl = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void playTrack(int midiIndex) {
        try {
            if (soundEnabled == false) {
                return;
            }
            // With donada set, a player that is already running is left alone rather than
            // restarted.
            if (donada) {
                if (musicPl != null && musicPl.getState() == Player.STARTED) {
                    return;
                }
            }
            if (stopPlayer()) {
                musicPl = Manager.createPlayer(new ByteArrayInputStream(
                        ResourceLoader.chunks[midiIndex]), "audio/midi");
                // Controls are available only once the player is realized, so getControl must come
                // after realize.
                musicPl.realize();
                VolumeControl vc = (VolumeControl) ((Controllable) musicPl).getControl("VolumeControl");
                if (vc != null) {
                    // 100 is the top of the VolumeControl range.
                    vc.setLevel(100);
                }
                vc = null;
                musicPl.prefetch();
                musicPl.start();
                currentReplayTrack = -1;
            }
        } catch (Exception ignored) {
        }
    }
}
