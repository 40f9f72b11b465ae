import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Static services for the canvas: the numbered resource packs, the string tables, sound, random
 * numbers, 4.12 fixed point and gradient fills.
 *
 * A pack is a resource "/1" ... "/7" written by src/main/packs/packs.py: a little-endian u16
 * entry count N, N+1 little-endian u32 offsets counted from the end of that table, then the
 * entries, entry i being the bytes [offset[i], offset[i+1]). One pack is open at a time; reads
 * run inside the selected entry, and a read past its end throws.
 *
 * A string table (an entry of "/3") is a u16 string count, then for each string a u16 byte length
 * and its UTF-8 bytes.
 *
 * Sound goes through MMAPI, one player per channel (the game only uses channel 0). A sound is the
 * bytes of a WAV entry; where no player can be made for it, the game goes on silently.
 */
final class GameUtils implements PlayerListener {
    /** The open pack's entries (all bytes after the offset table); null when no pack is open. */
    private static byte[] pack;
    /** The N+1 entry offsets of the open pack, into pack. */
    private static int[] offsets;
    /** Read position in pack. */
    private static int pos;
    /** End of the selected entry in pack: reads stop here. */
    private static int end;
    /** The first bytes of every PNG file. */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    /**
     * All bytes of the entry the last loadImage read; Sprite.load takes its sprite description
     * from here.
     */
    static byte[] entryData;

    /** The strings of the loaded table; texts[id] is string id. */
    private static String[] texts;
    /** Number of strings in the loaded table (0 when none is loaded). */
    static int stringCount;

    /** WAV bytes of each sound id, loaded from its pack entry; null where not loaded. */
    private static byte[][] sounds;
    /** The volume given to configure, 0..100. */
    private static int volume;
    /** Each channel's player, or null when it has none. */
    private static final Player[] players = new Player[1];
    /** Whether each channel has been started and has neither ended nor been stopped. */
    private static final boolean[] playing = new boolean[1];
    /** Each channel's volume level, 0..100; a channel at 0 plays nothing. */
    private static final int[] levels = new int[1];
    /**
     * The sound id on each channel, -1 for none. Ids under 8 are music, 8 and up effects
     * (the canvas pauses the one and stops the other).
     */
    static final int[] soundStates = {-1};
    /** Receives the players' events. */
    private static final GameUtils listener = new GameUtils();

    private static final Random random = new Random();

    /**
     * 2048 steps a circle, amplitude 4096, holding cos(2*pi*i/2048) * 4096 rounded: the callers
     * read the sine of an angle at (512 - angle & 2047) and its cosine at (angle & 2047), so a
     * flat road (angle 0) rises by sineTable[512] == 0 and faces straight on, sineTable[0] == 4096.
     */
    static final short[] sineTable = new short[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            sineTable[i] = (short) Math.floor(4096 * Math.cos(i * Math.PI / 1024) + 0.5);
        }
    }

    private GameUtils() {
    }

    /** Opens pack name ("/1" ... "/7") as the current pack, replacing any open pack. */
    static void openFile(String name) {
        close();
        try {
            InputStream in = GameUtils.class.getResourceAsStream(name);
            if (in == null) {
                throw new IOException("no pack " + name);
            }
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte() | data.readUnsignedByte() << 8;
            int[] table = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                table[i] = data.readUnsignedByte() | data.readUnsignedByte() << 8
                        | data.readUnsignedByte() << 16 | data.readUnsignedByte() << 24;
            }
            byte[] bytes = new byte[table[count]];
            data.readFully(bytes);
            data.close();
            offsets = table;
            pack = bytes;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Closes the current pack; does nothing when none is open. */
    static void close() {
        pack = null;
        offsets = null;
        pos = end = 0;
    }

    /** Puts the read position at the start of entry `entry` of the open pack. */
    static void selectFile(int entry) {
        pos = offsets[entry];
        end = offsets[entry + 1];
    }

    /** Throws unless n more bytes are left in the selected entry. */
    private static void need(int n) {
        if (pos + n > end) {
            throw new ArrayIndexOutOfBoundsException("read past the end of the entry");
        }
    }

    /** Reads one byte, 0..255. */
    static int readByte() {
        need(1);
        return pack[pos++] & 0xFF;
    }

    /** Reads a little-endian u16, 0..65535. */
    static int readShort() {
        return readByte() | readByte() << 8;
    }

    /** Moves the read position n bytes on. */
    static void skip(int n) {
        need(n);
        pos += n;
    }

    /** Copies the next len bytes into dst from index off. */
    static void readBytes(byte[] dst, int off, int len) {
        need(len);
        System.arraycopy(pack, pos, dst, off, len);
        pos += len;
    }

    /** Reads the whole of entry `entry`. */
    private static byte[] readEntry(int entry) {
        selectFile(entry);
        byte[] bytes = new byte[end - pos];
        readBytes(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Reads entry `entry` into entryData and returns it as an image when it is a PNG file, else
     * a 1x1 placeholder (the entry then holds a sprite, which Sprite.load reads from entryData).
     */
    static Image loadImage(int entry) {
        entryData = readEntry(entry);
        for (int i = 0; i < PNG.length; i++) {
            if (i >= entryData.length || entryData[i] != PNG[i]) {
                return Image.createImage(1, 1);
            }
        }
        return Image.createImage(entryData, 0, entryData.length);
    }

    /** Drops entryData, once the sprites built from it have been freed. */
    static void resetSprites() {
        entryData = null;
    }

    /** Loads sound id from entry id of the open pack. */
    static void loadSound(int id) {
        sounds[id] = readEntry(id);
    }

    /** Frees sound id. */
    static void releaseSound(int id) {
        sounds[id] = null;
    }

    /** Loads string table `table` (entry `table` of the open pack, "/3"), replacing the last. */
    static void loadStringTable(int table) {
        selectFile(table);
        String[] strings = new String[readShort()];
        try {
            for (int i = 0; i < strings.length; i++) {
                byte[] bytes = new byte[readShort()];
                readBytes(bytes, 0, bytes.length);
                strings[i] = new String(bytes, "UTF-8");
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        texts = strings;
        stringCount = strings.length;
    }

    /** String id of the loaded table, or null when the table has no such string. */
    static String getText(int id) {
        return id < stringCount ? texts[id] : null;
    }

    /** The UTF-8 bytes of string id of the loaded table. */
    static byte[] getTextBytes(int id) {
        try {
            return getText(id).getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Makes room for sound ids 0..count-1 and sets every channel to volume level (0..100). */
    static void configure(int count, int level) {
        sounds = new byte[count][];
        volume = level;
        for (int ch = 0; ch < levels.length; ch++) {
            levels[ch] = level;
        }
    }

    /**
     * Readies a player for sound id on channel ch, unless the channel already has one for it
     * (a paused sound then resumes where it was). Makes none where the device cannot play it.
     */
    static void select(int id, int ch) {
        if (players[ch] != null && soundStates[ch] == id) {
            return;
        }
        clearBuffers(ch);
        soundStates[ch] = id;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            p.addPlayerListener(listener);
            p.realize();
            p.prefetch();
            players[ch] = p;
            setVolume(ch, levels[ch]);
        } catch (Exception e) {
            // No sound on this device or for this sound: the game goes on silently.
        }
    }

    /**
     * Plays sound id on channel ch, loops times; a channel at volume 0 plays nothing, nor does
     * music (ids under 8) with the music option off or an effect with the sound option off.
     */
    static void playSound(int id, int ch, int loops) {
        if (levels[ch] == 0 || !(id < 8 ? GameCanvas.musicEnabled : GameCanvas.sfxEnabled)) {
            return;
        }
        select(id, ch);
        Player p = players[ch];
        if (p == null) {
            return;
        }
        // Set before start, so a sound that ends at once is not left marked as playing.
        playing[ch] = true;
        try {
            // 1 is MMAPI's default; the emulator's WAV player would start playing on setLoopCount.
            if (loops != 1) {
                p.setLoopCount(loops);
            }
            p.start();
        } catch (Exception e) {
            playing[ch] = false;
        }
    }

    /** Whether channel ch is playing. */
    static boolean isSoundPlaying(int ch) {
        return playing[ch];
    }

    /** Stops channel ch; its sound will play again from the start. */
    static void stopSound(int ch) {
        playing[ch] = false;
        Player p = players[ch];
        if (p != null) {
            try {
                p.stop();
                p.setMediaTime(0);
            } catch (Exception e) {
                // A player that cannot stop or rewind is dropped when it ends or is replaced.
            }
        }
    }

    /** Stops every channel. */
    static void stopSound() {
        for (int ch = 0; ch < players.length; ch++) {
            stopSound(ch);
        }
    }

    /** Pauses channel ch; playing the same sound again resumes it. */
    static void pauseMusic(int ch) {
        playing[ch] = false;
        Player p = players[ch];
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
                // As in stopSound.
            }
        }
    }

    /** Frees channel ch's player; the channel then holds no sound. */
    static void clearBuffers(int ch) {
        Player p = players[ch];
        players[ch] = null;
        playing[ch] = false;
        soundStates[ch] = -1;
        if (p != null) {
            p.close();
        }
    }

    /** The volume given to configure. */
    static int getVolume() {
        return volume;
    }

    /** Sets channel ch's volume level, 0..100, also on its current player where it can. */
    static void setVolume(int ch, int level) {
        levels[ch] = level;
        Player p = players[ch];
        if (p != null) {
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /**
     * Drops a channel's player once it has played to its end (the emulator's players close
     * themselves then, so each later play makes a new one).
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (END_OF_MEDIA.equals(event)) {
            for (int ch = 0; ch < players.length; ch++) {
                if (players[ch] == player) {
                    players[ch] = null;
                    playing[ch] = false;
                    player.close();
                }
            }
        }
    }

    /** A random int in [lo, hi). */
    static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    /** A random int in [0, n). */
    static int randomInt(int n) {
        return randomInt(0, n);
    }

    /** x in 4.12 fixed point. */
    static int toFixed(int x) {
        return x << 12;
    }

    /** The integer part of 4.12 fixed-point x (rounded down). */
    static int fromFixed(int x) {
        return x >> 12;
    }

    /** The 4.12 fixed-point product of a and b. */
    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Whole seconds of a race time. The caller passes the time (1/4096 s units) already shifted
     * down by 12, which is whole seconds, so the value comes back as it is: 125 gives 125.
     */
    static int toSeconds(int seconds) {
        return seconds;
    }

    /** v scaled up by 2^bits. */
    static int scale(int v, int bits) {
        return v << bits;
    }

    /**
     * Fills the rectangle with a vertical gradient, colour top on the first row to colour bottom
     * on the last (0xRRGGBB each).
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        int span = h > 1 ? h - 1 : 1;
        for (int row = 0; row < h; row++) {
            int color = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int from = top >> shift & 0xFF;
                color |= from + ((bottom >> shift & 0xFF) - from) * row / span << shift;
            }
            g.setColor(color);
            g.drawLine(x, y + row, x + w - 1, y + row);
        }
    }
}
