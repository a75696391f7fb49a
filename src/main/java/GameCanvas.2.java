import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    // High nibble: top-level state (0x10000000 loading, 0x20000000 running); bits 12-15: screen kind
    int level;
    public Resources app;
    public short[] shortTable;
    public int gameValue;
    public int gameCount;
    public int gameFlags;
    public boolean running = true;
    int remainingFill;
    int offsetY;
    private Thread gameThread;
    private long lastTickTime;
    protected long elapsedTime;
    boolean paused;
    boolean resumePending;
    boolean busy2;
    boolean hasPendingEvent;
    boolean dialogOpen;
    private int currentScreen;
    /**
     * Bit j of a key mask belongs to keyCodes[j], so both tables must keep the same length.
     */
    private static final int[] keyBits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    /**
     * Codes 42, 48, 35 and -5 appear twice, so one key can set more than one bit.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0};
    long startTime;
    long lastTime;
    long frameTime;
    private int keyBuffer;
    private int[] buffer;
    private int cheatCount;
    public int cheatMask;
    protected int health;
    public Image loadingImage;
    public Image backBuffer;
    int cursor;
    boolean active;
    static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    Player[] players;
    InputStream[] inputStreams;
    int[] soundFormats;
    short[] soundIds;
    short[] playCounts;
    boolean[] playing;
    int counter;
    int height;
    int column2;
    int count;
    int choice;
    int cacheLimit;
    int cacheBytes;
    int cursor2;
    boolean cacheEnabled;
    int mode;
    public int pendingValue;
    public int[] historyPages;
    public int[] historyItems;
    public int[] cardRaw;
    public int[] bestScores;
    private static final int[] sceneSlots = new int[49];
    private static int totalTicks;
    private static int nextId = 0;

    private final void gameLoop() {
        this.lastTickTime = System.currentTimeMillis();
        while (this.gameThread != null) {
            final long now = System.currentTimeMillis();
            final long delta = (int)(now - this.lastTickTime);
            this.lastTickTime = now;
            this.elapsedTime += delta;
            // Releases are dropped from the held mask before it is read, so a key pressed and
            // released within one tick shows only in the pressed mask.
            this.startTime &= ~this.lastTime;
            this.lastTime = 0L;
            if ((this.level & 0xF0000000) == 0x20000000 && this.resumePending) {
                this.resumePending = false;
                if (this.handleResume()) {
                    continue;
                }
            }
            // A backward clock or a gap of 500 ms or more skips input and update for that tick but
            // still renders; elapsedTime still counts the gap.
            if (delta >= 0L && delta < 500L) {
                try {
                    final long held = this.startTime;
                    final long pressed = this.frameTime;
                    this.frameTime = 0L;
                    if (this.handleInput(this.level, pressed)) {
                        continue;
                    }
                    if (!this.busy2) {
                        this.update(delta, this.level, held, pressed);
                    }
                }
                catch (Exception ex) {
                    // An exception skips render and sleep for this tick; the loop keeps running.
                    continue;
                }
            }
            if (!this.busy2) {
                this.renderFrame();
            }
            this.advanceTimers(5L);
        }
    }

    public final void advanceTimers(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    public final void setProgress(final int health) {
        this.health = health;
    }

    public final void drawStatus(final Graphics graphics, final int n) {
        graphics.setClip(0, 0, 128, 160);
        if ((n & 0xF0000000) == 0x10000000 && (n & 0xF000) != 0x1000) {
            this.drawMessageBox(graphics, this.currentScreen, this.health);
            return;
        }
        if ((n & 0xF000) == 0x1000) {
            // 536875012 is 0x20001004. After 4 s of accumulated time the back buffer replaces the
            // loading image, which is released.
            if (n == 536875012 && this.elapsedTime > 4000L && this.backBuffer != null) {
                this.paintImage(graphics, n, this.backBuffer, true, -1);
                this.loadingImage = null;
                this.drawBlinker(graphics);
                return;
            }
            this.paintImage(graphics, n, this.loadingImage, true, -1);
            if (n != 536875012) {
                if (this.health <= 100) {
                    graphics.setColor(16724787);
                    // Fills 0 to 39 px for health 1 to 100 inside the 40-px outline; 50 gives 19
                    // px.
                    graphics.fillRect(44, 140, (this.health - 1) * 40 / 100, 6);
                }
                graphics.setColor(0);
                graphics.drawRect(44, 140, 39, 5);
            }
        }
    }

    public final void drawBlinker(final Graphics graphics) {
        // Visible for 250 ms, hidden for 250 ms.
        if ((this.elapsedTime / 250L & 1L) == 0L) {
            final int n = 118;
            final int n2 = 153;
            for (int i = 0; i < 5; ++i) {
                graphics.setColor(0);
                graphics.drawLine(n + i + 1, n2 + i + 1, 128 - 1 - i, n2 + i + 1);
                graphics.setColor(255 << 8);
                graphics.drawLine(n + i, n2 + i, 128 - 2 - i, n2 + i);
            }
        }
    }

    public final void refreshTexts() {
        this.lastTickTime = System.currentTimeMillis();
    }

    public final void updateFlags(final int n, final int n2) {
        if ((n2 & 0xF0000000) != 0x0) {
            this.setActive((n2 & 0xF0000000) == 0x20000000);
        }
    }

    /**
     * Clears queued events and always leaves the top-level nibble zero; setTopFlags sets it
     * afterwards.
     */
    public final void setFlags(int n) {
        this.clearEvents();
        this.offsetY = this.level;
        // Screens of kind 0x3000 remember the sub-mode they were entered from
        if ((this.offsetY & 0xF000) == 0x3000) {
            this.remainingFill = (this.offsetY & 0xFFF);
        }
        else if ((n & 0xF000) == 0x3000) {
            n &= 0xFFFFF000;
            n |= this.remainingFill;
            if (!this.paused) {
                this.paused = true;
            }
        }
        this.level = (n & 0xFFFFFFF);
        this.updateFlags(this.offsetY, this.level);
    }

    public final void setMode(final int n) {
        this.setFlags((this.level & 0xFFFFF000) | n);
    }

    private void setTopFlags(final int n) {
        this.offsetY = this.level;
        // Keeps the lower 28 bits; updateFlags activates only for the running state.
        this.level = ((this.level & 0xFFFFFFF) | n);
        this.updateFlags(this.offsetY, this.level);
    }

    /**
     * Clears every key mask so keys held across the change do not carry over.
     */
    public final void nextPhase() {
        if ((this.level & 0xF000) == 0x3000) {
            if (this.hasPendingEvent) {
                this.hasPendingEvent = false;
            }
            else if (this.dialogOpen) {
                this.dialogOpen = false;
            }
        }
        this.lastTime = 0L;
        this.frameTime = 0L;
        this.startTime = 0L;
        this.setTopFlags(536870912);
    }

    public final void dispatchEvent(final long n, final int n2, final long n3, final long n4) {
        switch (n2) {
            case 4096: {
                this.scrollTo(-1);
                break;
            }
            case 4098: {
                this.scrollTo(-5);
                break;
            }
            case 4100: {
                this.scrollTo(-2);
                break;
            }
            case 16384: {
                break;
            }
            case 536875008: {
                this.setFlags(4097);
                break;
            }
            case 536875010: {
                this.setFlags(4100);
                break;
            }
        }
    }

    final int keyToMask(final int i) {
        int n = 0;
        final int[] keyCodes = this.keyCodes;
        final int[] array = GameCanvas.keyBits;
        for (int j = keyCodes.length - 1; j >= 0; --j) {
            if (i == keyCodes[j]) {
                n |= array[j];
            }
        }
        return n;
    }

    public final void keyPressed(final int n) {
        int digit = 0;
        switch (n) {
            case 35: {
                digit = 11;
                break;
            }
            case 42: {
                digit = 10;
                break;
            }
            case 48: {
                digit = 0;
                break;
            }
            case 49: {
                digit = 1;
                break;
            }
            case 50: {
                digit = 2;
                break;
            }
            case 51: {
                digit = 3;
                break;
            }
            case 52: {
                digit = 4;
                break;
            }
            case 53: {
                digit = 5;
                break;
            }
            case 54: {
                digit = 6;
                break;
            }
            case 55: {
                digit = 7;
                break;
            }
            case 56: {
                digit = 8;
                break;
            }
            case 57: {
                digit = 9;
                break;
            }
            default: {
                // Any other key clears the code buffer; the shift below then leaves it at zero.
                this.keyBuffer = 0;
                break;
            }
        }
        // The last six keys typed are matched against the cheat codes
        this.keyBuffer <<= 4;
        this.keyBuffer |= digit;
        // Each key is one nibble, so typing 1 2 3 4 5 6 leaves 0x123456; * and # count as 10 and
        // 11.
        final int n2 = this.keyBuffer & 0xFFFFFF;
        for (int i = 0; i < this.cheatCount; ++i) {
            if (this.buffer[i] == n2) {
                this.cheatMask |= 1 << i;
                this.keyBuffer = 0;
                break;
            }
        }
        final int n3 = this.keyToMask(n);
        // startTime is the held mask, frameTime the pressed-this-tick mask and lastTime the
        // pending releases; a new press cancels a release not yet processed.
        this.startTime |= n3;
        this.frameTime |= n3;
        this.lastTime &= ~(long)n3;
    }

    protected final void keyRepeated(final int n) {
        super.keyRepeated(n);
    }

    public final void keyReleased(final int n) {
        this.lastTime |= this.keyToMask(n);
    }

    protected final void pointerPressed(final int n, final int n2) {
    }

    protected final void pointerReleased(final int n, final int n2) {
    }

    protected final void pointerDragged(final int n, final int n2) {
    }

    public final void destroy() {
        this.paused = false;
        this.setActive(false);
        // Close failures are ignored so destroyApp always runs.
        try {
            this.app.close();
        }
        catch (IOException ex) {}
        this.app.destroyApp(true);
    }

    public final void showNotify() {
        this.busy2 = false;
    }

    public final void hide() {
        if (this.busy2) {
            return;
        }
        this.busy2 = true;
        this.releaseResources();
        // gameLoop calls handleResume once at the next running tick.
        if ((this.level & 0xF000) == 0x3000) {
            this.resumePending = true;
        }
    }

    public final void handleCommand(final int n) throws IOException {
        switch (n) {
            case -5: {
                // Load failures are ignored, so images may stay null.
                if (this.loadingImage == null) {
                    try {
                        this.loadingImage = Resources.loadImage(0);
                    }
                    catch (Exception ex) {}
                    this.app.onSplashLoaded();
                    return;
                }
                break;
            }
            case -2: {
                this.setProgress(50);
                try {
                    this.backBuffer = Resources.loadImage(2);
                }
                catch (Exception ex2) {}
                this.setProgress(100);
                this.playSound(-1, 42);
                break;
            }
            case -1: {
                this.loadAssets();
                return;
            }
        }
    }

    /**
     * Enters loading with progress reset and starts a new thread on this object on every call.
     */
    public final void scrollTo(final int currentScreen) {
        this.currentScreen = currentScreen;
        this.health = 0;
        this.setTopFlags(268435456);
        final Thread thread = new Thread(this);
        thread.setPriority(5);
        thread.start();
    }

    public final String getResourceString(final int i) {
        return this.app.getString(i);
    }

    public final void clearRedraw() {
        this.paused = false;
    }

    public final boolean needsRedraw() {
        return this.paused;
    }

    /**
     * Builds a palette PNG in memory and decodes it. Without flag 1, pixels holds packed rows of
     * rowBytes each, stored uncompressed; with flag 1 it is already zlib data of dataLength bytes.
     * Flag 4 or an alpha below 255 adds a transparency chunk.
     */
    public static final Image createPngImage(final int width, final int height, final int bitDepth, final byte[] pixels, final int dataLength, final byte[] palette, final int alpha, final int flags) {
        // Row size is rounded up to whole bytes: width 10 at 4 bits gives (40+7)>>3 = 5.
        final int rowBytes = width * bitDepth + 7 >> 3;
        // Stored data is each row plus one leading filter byte, so 10x8 at 4 bits gives (5+1)*8 =
        // 48 bytes.
        final int dataSize = (flags & 0x1) != 0x0 ? dataLength : (rowBytes + 1) * height;
        final int paletteEntries = palette.length / 3;
        // 80 covers the 8-byte signature, the 25-byte header chunk, 12 bytes of length, type and
        // CRC for each of the palette, data and closing chunks, and 11 zlib bytes (2 header, 5
        // block header, 4 checksum).
        int size = 80 + dataSize + palette.length;
        if ((flags & 0x4) != 0x0 || alpha < 255) {
            // A transparency chunk costs 12 bytes of framing plus one alpha byte per palette
            // entry, or one byte for the 13-byte chunk copied from the template.
            size += 12;
            if (alpha < 255) {
                size += paletteEntries;
            }
            else {
                size++;
            }
        }
        final byte[] png = new byte[size];
        System.arraycopy(GameCanvas.pngTemplate, 0, png, 0, 29);
        // Only the low 16 bits of width and height are written; the high bytes come from the
        // template, so dimensions must stay below 65536.
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = (byte)bitDepth;
        // PLTE chunk
        final int paletteStart = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
        System.arraycopy(palette, 0, png, paletteStart, palette.length);
        final int paletteEnd = paletteStart + palette.length;
        // CRCs cover the chunk type and data but not the length field.
        int n9 = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
        if (alpha < 255) {
            // tRNS chunk
            int pos = writeInt(png, writeInt(png, n9, paletteEntries), 1951551059);
            if ((flags & 0x4) != 0x0) {
                // With flag 4, palette entry 0 gets alpha 0 and all later entries get alpha.
                png[pos++] = 0;
            }
            else {
                png[pos++] = (byte)alpha;
            }
            for (int n10 = 1; n10 < paletteEntries; ++n10) {
                png[pos++] = (byte)alpha;
            }
            n9 = writeInt(png, pos, crc32(png, pos, paletteEntries + 4));
        }
        else if ((flags & 0x4) != 0x0) {
            System.arraycopy(GameCanvas.pngTemplate, 29 + 12, png, n9, 13);
            n9 += 13;
        }
        int tail;
        if ((flags & 0x1) != 0x0) {
            // IDAT chunk holding already compressed data
            final int pos = writeInt(png, writeInt(png, n9, dataLength), 1229209940);
            System.arraycopy(pixels, 0, png, pos, dataLength);
            final int end = pos + dataLength;
            tail = writeInt(png, end, crc32(png, end, 4 + dataSize));
        }
        else {
            // IDAT chunk with a single stored zlib block
            int pos = writeInt(png, writeInt(png, n9, dataSize + 11), 1229209940);
            // Header bytes 0x78 0xDA, then one final stored block whose length and its ones'
            // complement are little endian; a stored block holds at most 65535 bytes, so dataSize
            // must fit in 16 bits.
            png[pos++] = 120;
            png[pos++] = -38;
            png[pos++] = 1;
            png[pos++] = (byte)dataSize;
            png[pos++] = (byte)(dataSize >> 8);
            png[pos++] = (byte)(~dataSize);
            png[pos++] = (byte)(~dataSize >> 8);
            for (int n11 = 0; n11 < height; ++n11) {
                // Filter type 0 leaves each row's bytes unchanged.
                png[pos++] = 0;
                System.arraycopy(pixels, n11 * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }
            // Adler-32 covers the filtered rows only; the CRC covers the 4-byte type, 11 zlib
            // bytes and the rows, hence 15 + dataSize.
            final int end = writeInt(png, pos, adler32(png, pos, dataSize));
            tail = writeInt(png, end, crc32(png, end, 15 + dataSize));
        }
        // The 12 bytes at template offset 29 are written after the data chunk to close the file.
        System.arraycopy(GameCanvas.pngTemplate, 29, png, tail, 12);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Both checksums cover the n2 bytes ending just before n, matching the positions writeInt
     * returns.
     */
    private static int adler32(final byte[] array, final int n, final int n2) {
        int n3 = 1;
        int n4 = 0;
        for (int i = n - n2; i < n; ++i) {
            n3 = (n3 + (array[i] & 0xFF)) % 65521;
            n4 = (n4 + n3) % 65521;
        }
        return (n4 << 16) + n3;
    }

    private static int crc32(final byte[] array, final int n, final int n2) {
        int n3 = -1;
        for (int i = n - n2; i < n; ++i) {
            int n4 = (n3 ^ array[i]) & 0xFF;
            for (int j = 0; j < 8; ++j) {
                if ((n4 & 0x1) == 0x1) {
                    // Bitwise reflected CRC-32 as used by PNG: starts from all ones and is
                    // inverted at the end.
                    n4 = 0xEDB88320 ^ n4 >>> 1;
                }
                else {
                    n4 >>>= 1;
                }
            }
            n3 = (n4 ^ n3 >>> 8);
        }
        return ~n3;
    }

    /**
     * Big endian, as PNG requires; returns the index after the four bytes.
     */
    public static final int writeInt(final byte[] array, final int n, final int n2) {
        int n3 = n;
        array[n3++] = (byte)(n2 >> 24);
        array[n3++] = (byte)(n2 >> 16);
        array[n3++] = (byte)(n2 >> 8);
        array[n3++] = (byte)n2;
        return n3;
    }

    public final void attach(final Resources app) {
        this.app = app;
        this.app = app;
        // Pools start with five slots; counter 100 is full volume for playClip.
        this.resizePools(5);
        this.cursor2 = -1;
        this.counter = 100;
        this.count = 1;
        this.cacheEnabled = true;
        this.cacheLimit = 32000;
    }

    public final void playSound(final int n, final int n2) {
        this.startSound(n, n2, 1, false);
    }

    public final void startSound(final int n, final int n2, final int n3, final boolean b) {
        this.playClip(n, n2, n3, b, this.counter);
    }

    public final void playClip(final int n, final int n2, final int mode, final boolean b, final int n3) {
        // n picks the gate: 0 needs sound on, 1 and above need music on, negative needs either. n3
        // is the volume; 0 or less plays nothing, 100 or more keeps the player's level.
        if ((n == 0 && !this.app.soundOn) || (n >= 1 && !this.app.musicOn) || (!this.app.soundOn && !this.app.musicOn) || this.busy2 || n3 <= 0) {
            return;
        }
        try {
            this.releaseResources();
            final int player = this.preparePlayer(n2);
            this.playing[player] = true;
            // mode is the loop count, -1 for endless; one field serves all players, so a newer
            // clip replaces an older clip's count.
            this.mode = mode;
            this.players[player].setLoopCount(mode);
            if (n3 < 100) {
                try {
                    ((VolumeControl)((Controllable)this.players[player]).getControl("VolumeControl")).setLevel(n3);
                }
                catch (Exception ex) {}
            }
            try {
                this.players[player].setMediaTime(0L);
            }
            catch (Exception ex2) {}
            this.players[player].start();
            ++this.playCounts[player];
        }
        catch (Exception ex3) {}
    }

    public final void setFocus(final int n) {
        // Zeroing mode first makes the resulting stop events release each player instead of
        // counting down.
        this.mode = 0;
        for (int i = 0; i < this.column2; ++i) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                }
                catch (MediaException ex) {}
            }
        }
        this.cursor2 = -1;
    }

    public final void setTempo(final int counter) {
        this.counter = counter;
    }

    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s.equals("started")) {
            int cursor2;
            for (cursor2 = 0; cursor2 < this.column2 && this.players[cursor2] != player; ++cursor2) {}
            if (cursor2 < this.column2) {
                this.cursor2 = this.soundIds[cursor2];
            }
        }
        if (s.equals("endOfMedia") || s.equals("stopped") || s.equals("deviceUnavailable") || s.equals("closed")) {
            int cursor3;
            for (cursor3 = 0; cursor3 < this.column2 && this.players[cursor3] != player; ++cursor3) {}
            if (cursor3 < this.column2) {
                this.cursor2 = -1;
                if (this.playing[cursor3]) {
                    // An endless loop ignores end-of-media; other end events count mode down and
                    // release the clip once it is no longer positive.
                    if (s.equals("endOfMedia") && this.mode == -1) {
                        return;
                    }
                    if (--this.mode > 0) {
                        return;
                    }
                    this.playing[cursor3] = false;
                    this.releasePlayer(this.soundIds[cursor3]);
                }
            }
        }
    }

    public final int getCurrentSound() {
        return this.cursor2;
    }

    /**
     * Reuses the slot already holding sound n, else takes a free one; bytes stay cached so later
     * plays only rewind.
     */
    public final int preparePlayer(final int n) throws MediaException, IOException {
        int freeSlot;
        if ((freeSlot = this.findPlayer(n)) == -1) {
            freeSlot = this.findFreeSlot();
            this.soundIds[freeSlot] = (short)n;
            this.playCounts[freeSlot] = 0;
        }
        if (this.inputStreams[freeSlot] == null) {
            byte[] b;
            int q;
            if ((b = Resources.readSound(n)) != null) {
                q = this.app.getSoundLimit() - 3;
            }
            else {
                // The index of the first extension found becomes the format and indexes mimeTypes;
                // index 6 has no MIME type and goes through the tone device.
                for (q = 0; q < GameCanvas.soundExtensions.length && (b = Resources.readFile(Resources.soundFileName(n, GameCanvas.soundExtensions[q]))) == null; ++q) {}
                if (b == null) {
                    throw new IOException();
                }
            }
            this.cacheBytes += b.length;
            this.inputStreams[freeSlot] = new ByteArrayInputStream(b);
            this.soundFormats[freeSlot] = q;
        }
        this.inputStreams[freeSlot].reset();
        if (this.players[freeSlot] == null) {
            // Format 6 ("bin") is a tone sequence played through the tone device
            if (this.soundFormats[freeSlot] == 6) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                while ((read = this.inputStreams[freeSlot].read()) != -1) {
                    byteArrayOutputStream.write(read);
                }
                (this.players[freeSlot] = Manager.createPlayer("device://tone")).realize();
                final ToneControl toneControl = (ToneControl)((Controllable)this.players[freeSlot]).getControl("ToneControl");
                toneControl.setSequence(byteArrayOutputStream.toByteArray());
            }
            else {
                this.players[freeSlot] = Manager.createPlayer(this.inputStreams[freeSlot], GameCanvas.mimeTypes[this.soundFormats[freeSlot]]);
            }
            this.players[freeSlot].addPlayerListener(this);
        }
        this.prefetchPlayer(freeSlot);
        // Restarts the tick clock so loading and prefetching do not count as one long tick.
        this.refreshTexts();
        return freeSlot;
    }

    public final void releasePlayer(final int n) {
        int player;
        if ((player = this.findPlayer(n)) != -1) {
            try {
                this.cursor2 = -1;
                this.closePlayer(player, false);
                if (this.inputStreams[player] != null) {
                    this.inputStreams[player].reset();
                    // After reset, available() is the full byte count, undoing what preparePlayer
                    // added to cacheBytes.
                    this.cacheBytes -= this.inputStreams[player].available();
                    this.inputStreams[player] = null;
                }
                // Id 0 marks a free slot, so sound ids must be positive; the slot count shrinks
                // only when the last slot is freed.
                this.soundIds[player] = 0;
                if (player == this.column2 - 1) {
                    --this.column2;
                }
            }
            catch (Exception ex) {}
        }
    }

    public final void releaseAll() {
        for (int i = 0; i < this.soundIds.length; ++i) {
            if (this.soundIds[i] != 0) {
                this.releasePlayer(this.soundIds[i]);
            }
        }
    }

    private void resizePools(final int n) {
        final Player[] players = this.players;
        final boolean[] playing = this.playing;
        final short[] soundIds = this.soundIds;
        final short[] playCounts = this.playCounts;
        final InputStream[] inputStreams = this.inputStreams;
        final int[] soundFormats = this.soundFormats;
        this.players = new Player[n];
        this.soundIds = new short[n];
        this.playing = new boolean[n];
        this.playCounts = new short[n];
        this.inputStreams = new InputStream[n];
        this.soundFormats = new int[n];
        if (players != null) {
            System.arraycopy(players, 0, this.players, 0, this.column2);
            System.arraycopy(playing, 0, this.playing, 0, this.column2);
            System.arraycopy(soundIds, 0, this.soundIds, 0, this.column2);
            System.arraycopy(playCounts, 0, this.playCounts, 0, this.column2);
            System.arraycopy(inputStreams, 0, this.inputStreams, 0, this.column2);
            System.arraycopy(soundFormats, 0, this.soundFormats, 0, this.column2);
        }
        this.height = n;
    }

    private int findPlayer(final int n) {
        int column2;
        for (column2 = 0; column2 < this.column2 && this.soundIds[column2] != n; ++column2) {}
        if (column2 < this.column2) {
            return column2;
        }
        return -1;
    }

    private int findFreeSlot() {
        int column2;
        // Ids of zero or below count as free.
        for (column2 = 0; column2 < this.column2 && this.soundIds[column2] > 0; ++column2) {}
        if (column2 == this.column2) {
            if (this.column2 == this.height) {
                this.resizePools(this.height + 5);
            }
            ++this.column2;
        }
        return column2;
    }

    private void prefetchPlayer(final int n) {
        final int state;
        // 300 and 400 are the prefetched and started states; such a player already holds its
        // resources.
        if ((state = this.players[n].getState()) == 300 || state == 400) {
            return;
        }
        // Evict the least played players until there is room for this one
        while (this.choice >= this.count || this.cacheBytes > this.cacheLimit) {
            int freeSlot = -1;
            int n2 = Integer.MAX_VALUE;
            for (int i = 0; i < this.column2; ++i) {
                final int state2;
                if (n != i && this.players[i] != null && ((state2 = this.players[i].getState()) == 300 || state2 == 400 || this.cacheBytes > this.cacheLimit) && this.playCounts[i] < n2) {
                    freeSlot = i;
                    n2 = this.playCounts[i];
                }
            }
            if (freeSlot == -1) {
                return;
            }
            this.closePlayer(freeSlot, this.cacheEnabled);
        }
        try {
            this.players[n].prefetch();
            ++this.choice;
        }
        catch (Exception ex) {}
    }

    private void closePlayer(final int n, final boolean b) {
        final int state;
        if ((state = this.players[n].getState()) == 300 || state == 400) {
            --this.choice;
        }
        boolean b2;
        // Over budget the player is always closed and its bytes dropped; otherwise b keeps it,
        // deallocated, for reuse.
        if (this.cacheBytes > this.cacheLimit) {
            b2 = false;
        }
        else {
            b2 = b;
        }
        if (b2) {
            try {
                this.players[n].stop();
                this.players[n].deallocate();
            }
            catch (Exception ex) {}
        }
        else {
            this.players[n].close();
            this.players[n] = null;
        }
        if (this.cacheBytes > this.cacheLimit && this.inputStreams[n] != null) {
            try {
                this.inputStreams[n].reset();
                this.cacheBytes -= this.inputStreams[n].available();
                this.inputStreams[n] = null;
            }
            catch (Exception ex2) {}
        }
    }

    public final void setActive(final boolean active) {
        this.active = active;
    }

    public final void setup(final Resources resources) {
        this.attach(resources);
        this.historyPages = new int[8];
        this.historyItems = new int[8];
    }

    protected final void loadAssets() {
        this.initGame();
        this.cardRaw = Resources.loadRaw(134);
        this.clearEvents();
        this.setActive(true);
    }

    /**
     * bestScores holds a counter at index 2 and two 4-int records at 4 and 8. Once index 5 is
     * non-zero, every push goes to the second record, overwriting it.
     */
    public final void pushEvent(final int n, final int n2, final int n3, final int n4) {
        final int n5 = 0;
        int n6 = 4;
        if (this.bestScores[5] != 0) {
            n6 += 4;
        }
        this.bestScores[n6++] = n;
        this.bestScores[n6++] = n2;
        this.bestScores[n6++] = n3;
        this.bestScores[n6] = n4;
        ++this.bestScores[2];
    }

    public final void clearEvents() {
        if (this.bestScores == null) {
            this.bestScores = new int[12];
        }
        else {
            for (int i = 0; i < this.bestScores.length; ++i) {
                this.bestScores[i] = 0;
            }
        }
    }

    public final boolean activateEvent(final int n) {
        if ((this.level & 0xF0000000) != 0x20000000) {
            return false;
        }
        // n must be 0 or 1; a record's fourth value is the event, 0 meaning none.
        final int n2 = 4 + n * 4;
        final int n3;
        if ((n3 = this.bestScores[n2 + 3]) == 0) {
            return false;
        }
        this.triggerEvent(n3);
        return true;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
    }

    public final int openPageWithValue(final int n, final int pendingValue) {
        this.openPage(n);
        // openPage runs before pendingValue is set, so it sees the previous value.
        this.pendingValue = pendingValue;
        return n;
    }
}
