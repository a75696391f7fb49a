import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. It shows the game canvas, loads the game's files and keeps its saved data.
 *
 * Files under the jar root, named by id: images /ID.png, int tables /ID.txt (whole numbers
 * separated by white space or commas), raw bytes /ID.bin, sounds /ID.EXT. The string table of
 * the chosen text set is the file named by text, one string a line, line k holding string k. The
 * bitmap fonts are described in /fonts.txt, one font a line: its size (Font.SIZE_SMALL, _MEDIUM or
 * _LARGE), its colour and its characters; the glyphs are drawn from the platform font.
 *
 * Saved data lives in one record store: slot n is record n + 1. Slots 0 and 1 hold the progress,
 * slot 2 the chosen text set's name, slot 3 the options, and slot 4 + t the score table t.
 */
public class Resources extends MIDlet {
    static final int OPTIONS_SLOT = 3;
    static final int TABLES_SLOT = 4;
    // Entries kept in each score table
    static final int TABLE_SIZE = 5;
    // String ids of the option labels, which are also the ids whose menu icons getIconIndex picks:
    // sound, music, options 2 and 3 (not used), volume
    static final int[] OPTION_TEXTS = {3, 4, 5, 0, 51};
    // Option 4 is the volume, 0 to 100; the others are switches, 1 on and 0 off
    static final int VOLUME_OPTION = 4;

    static String[] fontCharacters;
    static int[][] fontWidths;
    static int[] fontHeights;
    static int[] fontSpriteOffsets;
    static int[] spriteData;
    static int[][] frameOffsets;
    static Image[][] frameImages;

    static String[] strings = new String[0];
    static int state;
    static int passCount;
    private static Random randomizer = new Random();

    public int[] options = {1, 1, 0, 0, 100};
    public boolean soundOn = true;
    public boolean musicOn = true;
    // The answer to the sound question, applied once the splash is loaded
    public boolean confirmed;
    // The name of the string file of the text set in use
    public String text = "strings.txt";

    GameCanvas canvas;
    private RecordStore store;
    /**
     * Caches slots 0 to 3 only; score tables (slot 4 up) are always read from the record store.
     */
    private byte[][] records = new byte[TABLES_SLOT][];

    protected void startApp() {
        // startApp runs again after a pause; the canvas already exists then and the saved state is
        // not reloaded.
        if (canvas != null) {
            return;
        }
        open();
        try {
            // Without saved options the defaults stay. A saved record must hold five ints; a
            // shorter one ends startup with a RuntimeException.
            byte[] saved = readBytes(OPTIONS_SLOT);
            if (saved != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
                for (int i = 0; i < options.length; i++) {
                    options[i] = in.readInt();
                }
            }
            // The two switches always mirror options 0 and 1.
            soundOn = options[0] != 0;
            musicOn = options[1] != 0;
            canvas = new GameCanvas(this);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopThread();
        }
        notifyDestroyed();
    }

    // Loads the string table of the text set named by text; without that file the table stays
    public void open() {
        byte[] data = readFile("/" + text);
        if (data == null) {
            return;
        }
        strings = lines(data);
    }

    // The lines of a UTF-8 text file, without their line ends
    static String[] lines(byte[] data) {
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (IOException e) {
            // If UTF-8 is unavailable, the platform's default encoding is used.
            all = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        // Using <= makes a trailing newline give a last empty line and empty data give one empty
        // line, so line k stays string k.
        while (start <= all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            // Strips the carriage return of CRLF line ends.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public String getString(int id) {
        // An id outside the table gives an empty string.
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    // Cuts text at the line break string (id 316)
    public static String[] splitLines(String text) {
        // Without string 316 the mark is empty and the whole text is one line. An empty mark is
        // never searched for, since indexOf would find it at start every time.
        String mark = 316 < strings.length ? strings[316] : "";
        Vector lines = new Vector();
        int start = 0;
        int end;
        while (mark.length() > 0 && (end = text.indexOf(mark, start)) >= 0) {
            lines.addElement(text.substring(start, end));
            start = end + mark.length();
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static byte[] readFile(String name) {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops at the end of the stream (-1) and also on a read of 0 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A read error gives null, like a missing file.
            return null;
        }
    }

    public static Image loadImage(int id) throws IOException {
        return Image.createImage("/" + id + ".png");
    }

    public static int[] loadInts(int id) {
        byte[] data = readFile("/" + id + ".txt");
        if (data == null) {
            return null;
        }
        // Each number takes at least one character plus a separator, so there are at most length /
        // 2 + 1: "1,2,3" is 5 bytes and 3 slots.
        int[] values = new int[data.length / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < data.length) {
            // Bytes are taken as characters; only ASCII digits and '-' start a number, everything
            // else separates.
            char c = (char) data[i];
            if (c == '-' || (c >= '0' && c <= '9')) {
                int start = i++;
                while (i < data.length && data[i] >= '0' && data[i] <= '9') {
                    i++;
                }
                values[count++] = Integer.parseInt(new String(data, start, i - start));
            } else {
                i++;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    public static int loadInt(int id) {
        return loadInts(id)[0];
    }

    public static byte[] loadBytes(int id) {
        return readFile("/" + id + ".bin");
    }

    public static String soundFileName(int id, String extension) {
        return "/" + id + "." + extension;
    }

    // Sounds are single files named by soundFileName; there is no packed sound bank
    public static byte[] readSound(int id) {
        return null;
    }

    // A packed sound would be format getSoundLimit() - 3, that is MIDI
    public int getSoundLimit() {
        return 3;
    }

    // Sounds load when first played (preparePlayer), so nothing is held per player
    public static void preloadClip(int player) {
    }

    public static void loadTable() throws IOException {
        byte[] data = readFile("/fonts.txt");
        if (data == null) {
            throw new IOException("fonts.txt");
        }
        Vector lines = new Vector();
        String[] all = lines(data);
        for (int i = 0; i < all.length; i++) {
            // Blank lines are skipped, so font f is the f-th non-blank line.
            if (all[i].length() > 0) {
                lines.addElement(all[i]);
            }
        }
        int count = lines.size();
        fontCharacters = new String[count];
        fontWidths = new int[count][];
        fontHeights = new int[count];
        fontSpriteOffsets = new int[count];
        spriteData = new int[count * 8];
        frameOffsets = new int[count][];
        frameImages = new Image[count][];
        for (int f = 0; f < count; f++) {
            String line = (String) lines.elementAt(f);
            // The line is size, space, colour, space, characters; the characters run to the line
            // end and may include spaces.
            int space1 = line.indexOf(' ');
            int space2 = line.indexOf(' ', space1 + 1);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Integer.parseInt(line.substring(0, space1)));
            // The colour is a decimal number, 0xRRGGBB as an int.
            int color = Integer.parseInt(line.substring(space1 + 1, space2));
            String chars = line.substring(space2 + 1);
            int height = font.getHeight();
            fontCharacters[f] = chars;
            fontHeights[f] = height;
            // Each font owns 8 ints in spriteData starting at f * 8; only the last is set, to f.
            fontSpriteOffsets[f] = f * 8;
            spriteData[f * 8 + 7] = f;
            // Index 0 holds the width of a space; character k of chars is at k + 1.
            fontWidths[f] = new int[chars.length() + 1];
            fontWidths[f][0] = font.charWidth(' ');
            frameOffsets[f] = new int[chars.length() * 2];
            frameImages[f] = new Image[chars.length()];
            for (int k = 0; k < chars.length(); k++) {
                char c = chars.charAt(k);
                // At least 1, since an image needs a positive width.
                int width = Math.max(1, font.charWidth(c));
                fontWidths[f][k + 1] = width;
                frameImages[f][k] = glyph(font, c, width, height, color);
            }
        }
    }

    // Draws one character of the platform font in the given colour on a transparent image
    private static Image glyph(Font font, char c, int width, int height, int color) {
        // A mutable image cannot be transparent, so the character is drawn black on white and
        // turned into an RGB image with alpha.
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(font);
        g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Pixels whose blue channel is below half become the opaque colour; the rest become
            // fully transparent.
            pixels[i] = (pixels[i] & 0xff) < 0x80 ? 0xff000000 | color : 0;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static void setState(int value) {
        state = value;
    }

    public static void setSeed(long seed) {
        randomizer.setSeed(seed);
    }

    // A number from 0 to n - 1
    public static int random(int n) {
        // The unsigned shift clears the sign bit, so the result is never negative; n must be above
        // 0.
        return (randomizer.nextInt() >>> 1) % n;
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    // The x of a vector of the given length at angle steps of a full turn of fullTurn steps
    public static int cos(int angle, int fullTurn, int length) {
        // Rounds half up: cos(60, 360, 10) is 5.
        return (int) Math.floor(length * Math.cos(2 * Math.PI * angle / fullTurn) + 0.5);
    }

    public static int sin(int angle, int fullTurn, int length) {
        return (int) Math.floor(length * Math.sin(2 * Math.PI * angle / fullTurn) + 0.5);
    }

    // The gauge needle's angle for a power level from 0 (pointing left) to 100000 (right)
    public static int toDisplayValue(int powerLevel) {
        // Dividing by 100 first keeps the product small: 50000 gives 180 - 500 * 180 / 1000 = 90,
        // 100000 gives 0.
        return 180 - powerLevel / 100 * 180 / 1000;
    }

    public static void storePassCount(int count) {
        passCount = count;
    }

    // A time in milliseconds as seconds with hundredths, 12345 as 12.34
    public static String formatTime(int millis) {
        // 5050 ms gives 5 hundredths, written as "5.05"; later digits are cut, not rounded.
        int hundredths = millis / 10 % 100;
        return millis / 1000 + (hundredths < 10 ? ".0" : ".") + hundredths;
    }

    // The mean of a four-event total as a percentage, 349 as 87.25
    public static String formatPercent(int total) {
        // 349 / 4 is 87 with remainder 1, and 1 * 25 gives "87.25"; 350 gives "87.50".
        return total % 4 == 0 ? String.valueOf(total / 4) : total / 4 + "." + total % 4 * 25;
    }

    // Grade 0 below 50 percent, 1 below 80, 2 from 80 up
    public static int gradeFor(int percent) {
        return percent < 50 ? 0 : percent < 80 ? 1 : 2;
    }

    // Comment offset 0 below 50 percent, 1 below 80, 2 below 90, 3 from 90 up
    public static int gradeOffset(int percent) {
        return percent < 50 ? 0 : percent < 80 ? 1 : percent < 90 ? 2 : 3;
    }

    // Applies the answer to the first-run sound question to both switches
    public void onSplashLoaded() {
        // Both switches take the one answer; each setOption call saves the options again.
        setOption(0, confirmed ? 1 : 0);
        setOption(1, confirmed ? 1 : 0);
    }

    public int getOptionText(int option) {
        return OPTION_TEXTS[option];
    }

    public int getSlotState(int option) {
        return options[option];
    }

    // The next value of an option: a switch flips, the volume moves 10 down (step 0) or up
    public int cycleOption(int option, int step) {
        if (option != VOLUME_OPTION) {
            // Only returns the flipped value; setOption stores it.
            return 1 - options[option];
        }
        // The volume is kept in 0 to 100: 95 up gives 100.
        return Math.max(0, Math.min(100, options[option] + (step == 0 ? -10 : 10)));
    }

    // Sets an option and saves the options
    public void setOption(int option, int value) {
        options[option] = value;
        soundOn = options[0] != 0;
        musicOn = options[1] != 0;
        commit();
    }

    // Saves the options
    public void commit() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < options.length; i++) {
                out.writeInt(options[i]);
            }
        } catch (IOException e) {}
        writeBytes(OPTIONS_SLOT, bytes.toByteArray(), true);
    }

    // An option's saved value, -1 while no options were saved
    public int readInt(int option) {
        // The value comes from options in memory, not from the saved bytes.
        return readBytes(OPTIONS_SLOT) == null ? -1 : options[option];
    }

    // 1 once slot n holds saved data, else 0
    public int readFlag(int slot) {
        return readBytes(slot) == null ? 0 : 1;
    }

    public byte[] readBytes(int slot) {
        // The cache is filled only by writeBytes, so a slot not written this run is read from the
        // store.
        if (slot < records.length && records[slot] != null) {
            return records[slot];
        }
        try {
            RecordStore rs = recordStore();
            // Slot n is record n + 1; ids below getNextRecordID exist.
            if (slot + 1 < rs.getNextRecordID()) {
                byte[] data = rs.getRecord(slot + 1);
                // An empty record, such as padding from store or a reset table, reads as no data.
                return data != null && data.length > 0 ? data : null;
            }
        } catch (RecordStoreException e) {}
        return null;
    }

    // Keeps data as slot n; now writes it to the record store at once, else at the next flush
    public void writeBytes(int slot, byte[] data, boolean now) {
        if (slot < records.length) {
            records[slot] = data;
        }
        // Slots outside the cache have no later flush, so they are always written at once.
        if (now || slot >= records.length) {
            store(slot, data);
        }
    }

    public void flush() {
        for (int slot = 0; slot < records.length; slot++) {
            if (records[slot] != null) {
                store(slot, records[slot]);
            }
        }
    }

    public void close() throws IOException {
        // Flushes first so that cached slots reach the store before it closes.
        flush();
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    private RecordStore recordStore() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("game", true);
        }
        return store;
    }

    private void store(int slot, byte[] data) {
        try {
            RecordStore rs = recordStore();
            // setRecord needs an existing record, so empty records are added until id slot + 1
            // exists.
            while (rs.getNextRecordID() <= slot + 1) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(slot + 1, data, 0, data.length);
        } catch (RecordStoreException e) {}
    }

    // The names and records of score table t, best first
    private Vector[] readTable(int table) {
        Vector names = new Vector();
        Vector entries = new Vector();
        byte[] data = readBytes(TABLES_SLOT + table);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Layout: entry count, then for each entry its name (UTF) and the length and ints
                // of its record.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    names.addElement(in.readUTF());
                    int[] record = new int[in.readInt()];
                    for (int k = 0; k < record.length; k++) {
                        record[k] = in.readInt();
                    }
                    entries.addElement(record);
                }
            } catch (IOException e) {}
        }
        return new Vector[] {names, entries};
    }

    // The place a record with this sorting key would take in table t, or -1 if it does not qualify
    public int findRank(int table, int key) {
        Vector entries = readTable(table)[1];
        for (int i = 0; i < entries.size(); i++) {
            // Entries are best first by record[0]; a strictly greater key is needed, so an equal
            // key goes after those already there.
            if (key > ((int[]) entries.elementAt(i))[0]) {
                return i;
            }
        }
        // A key lower than all still enters at the end while the table has fewer than TABLE_SIZE
        // entries.
        return entries.size() < TABLE_SIZE ? entries.size() : -1;
    }

    public void saveScore(int table, String name, int[] record) {
        int rank = findRank(table, record[0]);
        if (rank == -1) {
            return;
        }
        Vector[] t = readTable(table);
        t[0].insertElementAt(name, rank);
        t[1].insertElementAt(record, rank);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // At most TABLE_SIZE are written, so a new entry in a full table drops the last one:
            // rank 2 in a table of 5 pushes the old fifth out.
            int count = Math.min(TABLE_SIZE, t[0].size());
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF((String) t[0].elementAt(i));
                int[] entry = (int[]) t[1].elementAt(i);
                out.writeInt(entry.length);
                for (int k = 0; k < entry.length; k++) {
                    out.writeInt(entry[k]);
                }
            }
        } catch (IOException e) {}
        writeBytes(TABLES_SLOT + table, bytes.toByteArray(), true);
    }

    public int getSaveCount(int table) {
        return readTable(table)[0].size();
    }

    public String getSaveAttribute(int table, int item) {
        return (String) readTable(table)[0].elementAt(item);
    }

    // Sorting key, score and time of an entry
    public int[] getSaveStats(int table, int item) {
        int[] stats = new int[3];
        // The record must hold at least three ints.
        System.arraycopy(loadRecord(table, item), 0, stats, 0, 3);
        return stats;
    }

    public int[] loadRecord(int table, int item) {
        return (int[]) readTable(table)[1].elementAt(item);
    }

    // Empties every score table
    public void resetStats() {
        try {
            RecordStore rs = recordStore();
            // Empties every record from slot 4 up rather than deleting it, so record ids keep
            // their slots; readBytes then sees no data.
            for (int slot = TABLES_SLOT; slot + 1 < rs.getNextRecordID(); slot++) {
                rs.setRecord(slot + 1, new byte[0], 0, 0);
            }
        } catch (RecordStoreException e) {}
    }
}
