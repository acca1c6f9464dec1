/*
 * Application entry point and shared static toolkit for the game's screens. The constructor calls
 * init, which records the MIDlet and loads two variants of the bitmap font and the
 * character-to-glyph table. The first startApp builds the GameCanvas, restores saved progress from
 * the record store and starts the canvas thread; later startApp and pauseApp calls only flag a
 * pause. Text is measured and drawn glyph by glyph through charCodes and currentFont, and wrapped
 * by addWrappedLines and fitLine, which pass the lineBroken flag between them. Resources are
 * length-prefixed blocks or semicolon-separated text entries, and the image cache is three
 * parallel arrays kept the same length.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainMidlet extends MIDlet {
    public static MIDlet midlet;
    public static int displayWidth;
    public static int displayHeight;
    public static boolean firstStart;
    public static boolean pauseRequested;
    public static GameCanvas currentScreen;
    public static int menuState;
    public static boolean lineBroken;
    public static int progress;
    public static int savedPause;
    public static int level;
    public static int languageCount;
    public static boolean keysReset;
    public static HexImage normalFont;
    public static HexImage highlightFont;
    public static HexImage currentFont;
    public static String resourcePath;
    public static byte[] charCodes;
    public static String[] imageNames;
    public static int[] imageFlags;
    public static HexImage[] images;
    public static Random random;

    static {
        random = new Random();
        displayWidth = 0;
        displayHeight = 0;
        firstStart = true;
        pauseRequested = false;
        menuState = 1;
        resourcePath = null;
        // Indexed directly by a character's byte value, so only codes 0 to 127 have a slot.
        charCodes = new byte[128];
        imageNames = new String[0];
        images = new HexImage[0];
        imageFlags = new int[0];
        level = 1;
        savedPause = 0;
        progress = 1;
    }

    public MainMidlet() {
        init(this);
    }

    public static final String[] splitLines(String text, int maxWidth) {
        Vector vector = addWrappedLines(new Vector(), text, maxWidth);
        String[] result = new String[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    public static final Vector addWrappedLines(Vector vector, String line, int maxWidth) {
        int index = 0;
        while (true) {
            while (index < line.length() && line.charAt(index) == ' ') {
                index++;
            }
            // Each line is fitted from a window of at most 30 characters, starting after any
            // leading spaces.
            int end = Math.min(line.length(), index + 30);
            lineBroken = false;
            String fitted = fitLine(line.substring(index, end), maxWidth);
            // When fitLine cut at a newline, one extra character is skipped so the newline is not
            // carried over, e.g. "ab\ncd" yields "ab", index becomes 3, and the next pass yields
            // "cd".
            index += fitted.length() + (lineBroken ? 1 : 0);
            vector.addElement(fitted.trim());
            if (index >= line.length()) {
                return vector;
            }
        }
    }

    public static final void exitApp() {
        // The canvas thread is stopped before the screen is dropped and the display is cleared.
        if (currentScreen != null) {
            currentScreen.stopThread();
        }
        currentScreen = null;
        Display.getDisplay(midlet).setCurrent(currentScreen);
        midlet.notifyDestroyed();
    }

    public static final void clearResources() {
        // Replacing the three arrays together keeps them index-aligned and releases cached images
        // before the collector runs.
        imageNames = new String[0];
        images = new HexImage[0];
        imageFlags = new int[0];
        System.gc();
    }

    public static final HexImage findImage(String filename, int flags) {
        for (int i = 0; i < imageNames.length; i++) {
            // An entry matches only when both flags and name agree, so one file loaded with
            // different flags occupies separate slots.
            if (flags == imageFlags[i] && 0 == filename.compareTo(imageNames[i])) {
                return images[i];
            }
        }
        return null;
    }

    public static final Image getImage(String filename, int flags, int orientation) {
        // Builds and decodes a new HexImage on every call; findImage's cache is not consulted.
        HexImage image = new HexImage(flags, filename);
        return image.createImage(orientation);
    }

    public static final int readIntProperty(String key, int defaultValue) {
        try {
            String property = midlet.getAppProperty(key);
            // A missing, empty or unparseable property yields the default.
            if (property == null || property.length() <= 0) {
                return defaultValue;
            }
            return Integer.parseInt(property);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static final int randomInt(int mod) {
        // The remainder lies between -(mod-1) and mod-1, so the absolute value gives 0 to |mod|-1,
        // e.g. -7 % 5 = -2 becomes 2.
        return mod == 0 ? 0 : Math.abs(random.nextInt() % mod);
    }

    public static final InputStream openResource(String path) {
        return midlet.getClass().getResourceAsStream(path);
    }

    public static final int getScreenHeight() {
        if (displayHeight == 0) {
            // Zero marks the value as not yet read; the property is read lazily, defaulting to
            // 208.
            displayHeight = readIntProperty("Device-Display-Height", 208);
        }
        return displayHeight;
    }

    public static final int getScreenWidth() {
        if (displayWidth == 0) {
            displayWidth = readIntProperty("Device-Display-Width", 176);
        }
        return displayWidth;
    }

    /**
     * Grows all three arrays to index+1 entries, copying the first index entries; index must not
     * exceed the current length, and the new last slot starts as null or 0.
     */
    public static final void resizeArrays(int index) {
        HexImage[] newImages = new HexImage[index + 1];
        String[] newNames = new String[index + 1];
        System.arraycopy(imageNames, 0, newNames, 0, index);
        System.arraycopy(images, 0, newImages, 0, index);
        int[] newFlags = new int[index + 1];
        System.arraycopy(imageFlags, 0, newFlags, 0, index);
        imageNames = newNames;
        images = newImages;
        imageFlags = newFlags;
    }

    public static final void init(MIDlet midlet) {
        MainMidlet.midlet = midlet;
        currentFont = new HexImage(0, "/k13.hex");
        normalFont = currentFont;
        // Same font resource as the normal font, loaded with flags 512 for the highlighted variant
        // used by the soft keys.
        highlightFont = new HexImage(512, "/k13.hex");

        // Map each character of the font's character table to its glyph index
        String charMap = readText(18);
        for (int i = 0; i < charMap.length(); i++) {
            byte c = (byte) charMap.charAt(i);
            // A character at position i in that list is drawn with glyph i.
            charCodes[c] = (byte) i;
        }
    }

    public static final void loadSettings() {
        try {
            // The record holds progress, savedPause and level as ints followed by GameSettings
            // data; a missing store yields an empty array, whose read fails and falls back to the
            // defaults below.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(readRecord("rms_data")));
            progress = stream.readInt();
            savedPause = stream.readInt();
            level = stream.readInt();
            GameSettings.getInstance().load(stream);
        } catch (Exception e) {
            progress = 1;
            savedPause = 0;
            level = 1;
            GameSettings.getInstance().reset();
        }
    }

    public static final void drawLeftSoftKey(Graphics g, String text, int x, int y) {
        // The highlight font is used only while the pointer is pressed on the button, and
        // normalFont is restored after drawing.
        if (currentScreen.pointerDown && currentScreen.overLeftButton) {
            currentFont = highlightFont;
        }
        // The touch area extends 26 pixels above and to the right of the text and is lineHeight+27
        // tall, larger than the text itself.
        currentScreen.setLeftButton(
            x,
            y - 26,
            drawText(g, text, x, y) + 26,
            MenuScreen.lineHeight + 26 + 1
        );
        currentFont = normalFont;
    }

    public static final void drawRightSoftKey(Graphics g, String text, int x, int y) {
        if (currentScreen.pointerDown && currentScreen.overRightButton) {
            currentFont = highlightFont;
        }
        // For the right key the touch area extends 26 pixels to the left of x instead.
        currentScreen.setRightButton(
            x - 26,
            y - 26,
            drawText(g, text, x, y) + 26,
            MenuScreen.lineHeight + 26 + 1
        );
        currentFont = normalFont;
    }

    public static final int drawText(Graphics g, String text, int x, int y) {
        byte[] chars = text.getBytes();
        int startX = x;
        // 10000 requests horizontal centering on the screen
        if (x == 10000) {
            // Measures first by calling itself with a null Graphics; subtraction binds tighter
            // than the shift, so a 40-pixel text on a 176-pixel screen starts at (176-40)>>1 = 68.
            startX = getScreenWidth() - drawText(null, text, 0, 0) >> 1;
        }

        x = startX;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                // Spaces draw nothing and advance a fixed 6 pixels.
                x += 6;
            } else {
                byte glyph = charCodes[chars[i]];
                if (g != null) {
                    currentFont.drawFrame(g, glyph, x, y);
                }
                // Each glyph advances by its frame width plus its spacing, whether or not anything
                // was drawn.
                x += currentFont.frameWidths[glyph] + currentFont.getFrameSpacing(glyph);
            }
        }
        // Returns the total advance, which is the text width used by centering and fitLine.
        return x - startX;
    }

    public static final byte[] readBlock(String path, boolean palette) {
        try {
            InputStream is = openResource(path);
            int length = 0;
            if (palette) {
                // A palette's first byte counts three-byte entries, with 0 meaning 256 entries,
                // i.e. 768 bytes.
                length = is.read() * 3;
                if (length == 0) {
                    length = 768;
                }
            } else {
                // Other blocks carry a 16-bit little-endian length, low byte first.
                length = (is.read() & 0xFF) | (is.read() << 8);
            }
            byte[] data = new byte[length];
            HexImage.readFully(is, data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] readPalette(String path) {
        return readBlock(path, true);
    }

    public static final byte[] readRecord(String storeName) {
        byte[] data = new byte[0];
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            // Only the first record is read; a missing store throws, and the empty array is
            // returned.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public static final byte[] readSettingsTable() {
        try {
            InputStream is = openResource("/k45.hex");
            // The length is a single byte, so the table is at most 255 bytes.
            byte[] data = new byte[is.read()];
            HexImage.readFully(is, data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final String readTextEntry(int index, String path) {
        try {
            InputStream is = openResource(path);
            String result = "";
            int i = is.read();
            // Each ';' counts index down and characters are kept only while it is 0, so index 1 of
            // "a;bc;d" gives "bc"; an index past the last entry gives an empty string, and '\r' is
            // dropped.
            while (i >= 0) {
                if (((char) i) == ';') {
                    index--;
                    if (index < 0) {
                        break;
                    }
                } else if (index == 0 && ((char) i) != '\r') {
                    result += (char) i;
                }
                i = is.read();
            }
            is.close();
            System.gc();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static final String readText(int index) {
        // resourcePath, when set, replaces the default text resource.
        if (resourcePath == null) {
            return readTextEntry(index, "/k44.hex");
        }
        return readTextEntry(index, resourcePath);
    }

    public static final String fitLine(String line, int maxWidth) {
        int newlineIndex = line.indexOf("\n");
        if (newlineIndex >= 0) {
            // Marks that the line ended at a newline so addWrappedLines skips it.
            lineBroken = true;
            line = line.substring(0, newlineIndex);
        }

        // While too wide, characters are removed back to a word boundary, stopping at a trailing
        // space, a single remaining character, or a line whose only space is at position 0.
        while (drawText(null, line, 0, 0) > maxWidth) {
            do {
                // A shortened line no longer reaches the newline, so the skip flag is cleared.
                lineBroken = false;
                line = line.substring(0, line.length() - 1);
            } while (!line.endsWith(" ") && line.length() > 1 && line.indexOf(" ") > 0);
        }
        return line;
    }

    public static final void saveSettings() {
        // level is raised to at least progress and capped at pictureCount+1 before saving.
        level = Math.max(level, progress);
        level = Math.min(level, GameCanvas.pictureCount + 1);
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeInt(progress);
            dos.writeInt(savedPause);
            dos.writeInt(level);
            GameSettings.getInstance().save(dos);
            // Same layout that loadSettings reads back; failures are silently ignored.
            writeRecord("rms_data", stream.toByteArray());
        } catch (Exception e) {
        }
    }

    public static final void pauseGame() {
        pauseRequested = true;
        keysReset = true;
        if (currentScreen != null) {
            // Three transition frames are requested on the current screen along with the pause.
            currentScreen.transitionFrames = 3;
        }
    }

    public static final void startGame() {
        // Only the first start creates the canvas; later starts resume through pauseGame, which
        // sets pauseRequested.
        if (firstStart) {
            firstStart = false;
            currentScreen = new GameCanvas(1);
            loadSettings();
            currentScreen.startThread();
            Display.getDisplay(midlet).setCurrent(currentScreen);
        } else {
            pauseGame();
        }
    }

    public static final void writeRecord(String storeName, byte[] data) {
        try {
            // Deleting first leaves the store with a single record for readRecord; the failure
            // when no store exists is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    protected final void destroyApp(boolean unconditional) {
        exitApp();
    }

    protected final void pauseApp() {
        pauseGame();
    }

    protected final void startApp() {
        startGame();
    }
}
