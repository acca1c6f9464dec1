/*
 * Tests HexImage loading and flags, the font's measuring and drawing, line wrapping and the
 * picture gallery, inside the emulator started at the menu. The small /frames.hex holds a 2 by 2
 * first frame of red, green, blue and white, and a second frame 1 pixel wide.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ResourceTest {
    @BeforeClass
    public static void startGame() {
        Phone.startAtMenu();
    }

    static int[] pixels(int flags) {
        // Frame 0's four pixels in row order: top left, top right, bottom left, bottom right.
        int[] rgb = new int[4];
        new HexImage(flags, "/frames.hex").getFrame(0).getRGB(rgb, 0, 2, 0, 0, 2, 2);
        return rgb;
    }

    static int pixel(HexImage image) {
        int[] rgb = new int[1];
        image.getFrame(0).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void aResourceGivesItsFramesAndAnAbsentOneNone() {
        HexImage cards = new HexImage(0, "/k21.hex");
        assertEquals(5, cards.getFrameCount());
        assertEquals(20, cards.frameWidth);
        assertEquals(27, cards.frameHeight);
        HexImage frames = new HexImage(0, "/frames.hex");
        assertArrayEquals(new int[] {2, 1}, frames.frameWidths);
        assertEquals(1, frames.getFrame(1).getWidth());
        int[] column = new int[2];
        // The second frame is cut from x 2 of the strip, just after the first frame's width.
        frames.getFrame(1).getRGB(column, 0, 1, 0, 0, 1, 2);
        assertArrayEquals(new int[] {0xFF808080, 0xFF000000}, column);
        assertEquals(208, new HexImage(0, 1).frameHeight);
        HexImage absent = new HexImage(0, "/k50.hex");
        assertEquals(0, absent.getFrameCount());
        assertNull(absent.getFrame(0));
    }

    @Test
    public void mirrorAndHighlightFlagsChangeThePixels() {
        int[] plain = pixels(0);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, plain);
        // 32 swaps left and right, 1024 swaps top and bottom, and 1056, which is both, swaps each
        // pixel with its diagonal opposite.
        assertArrayEquals(new int[] {plain[1], plain[0], plain[3], plain[2]}, pixels(32));
        assertArrayEquals(new int[] {plain[2], plain[3], plain[0], plain[1]}, pixels(1024));
        assertArrayEquals(new int[] {plain[3], plain[2], plain[1], plain[0]}, pixels(1056));
        // 512 inverts colours: red becomes cyan and white becomes black, while alpha stays.
        assertArrayEquals(new int[] {0xFF00FFFF, 0xFFFF00FF, 0xFFFFFF00, 0xFF000000}, pixels(512));
        // Bits outside mirroring and highlighting change nothing.
        assertArrayEquals(plain, pixels(64 | 2048 | 131072));
    }

    @Test
    public void theFontMeasuresATextAsDrawTextDrawsIt() {
        assertEquals(MenuScreen.lineHeight, MainMidlet.currentFont.frameHeight);
        Image image = Image.createImage(176, 1);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 1);
        // With a null Graphics, drawText only measures and must give the same width; with x at
        // 10000 the test expects the text centred in 176 pixels.
        int width = MainMidlet.drawText(g, "Ab c", 10000, 0);
        assertEquals(width, MainMidlet.drawText(null, "Ab c", 0, 0));
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, 0, 176, 1);
        // For a width w, left is (176 - w) / 2; inside the text, column 5 of every 6-pixel cell
        // and the whole third cell stay black.
        int left = (176 - width) / 2;
        for (int x = 0; x < 176; x++) {
            // Glyphs are 5 wide with a gap of 1, a space is 6
            boolean glyph = x >= left && x < left + width && (x - left) % 6 != 5 && (x - left) / 6 != 2;
            assertEquals("x " + x, glyph ? 0xFFFFFF : 0, row[x] & 0xFFFFFF);
        }
    }

    @Test
    public void splitLinesWrapsALongTextWithinItsWidth() {
        String text = MainMidlet.readText(19);
        // Every wrapped line must measure at most 100 pixels, and joining the lines must give back
        // the same words in order.
        String[] lines = MainMidlet.splitLines(text, 100);
        StringBuffer joined = new StringBuffer();
        for (String line : lines) {
            assertTrue(line, MainMidlet.drawText(null, line, 0, 0) <= 100);
            joined.append(line).append(' ');
        }
        // Text 19 opens with its title and a blank line.
        assertEquals("KLONDIKE", lines[0]);
        assertEquals("", lines[1]);
        assertEquals(Arrays.asList(text.trim().split("\\s+")), Arrays.asList(joined.toString().trim().split("\\s+")));
    }

    @Test
    public void theGalleryShowsPictureOneAndStepsThroughTheWonPictures() {
        // Level 3 lets Pictures be enabled once the menu is rebuilt.
        MainMidlet.level = 3;
        // Through the help and back, so that the menu is built again with Pictures
        Phone.menu().selectedIndex = 3;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(7));
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(3));
        Phone.menu().selectedIndex = 2;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(6));
        MenuScreen gallery = Phone.menu();
        // The gallery opens on picture 1.
        assertEquals(pixel(new HexImage(0, 1)), pixel(gallery.layers[0]));
        Phone.press(Canvas.RIGHT);
        // Waits for layer 1 to clear before comparing layer 0 with picture 2.
        Phone.waitFor(() -> gallery.layers[1] == null);
        assertEquals(pixel(new HexImage(0, 2)), pixel(gallery.layers[0]));
        Phone.press(Canvas.RIGHT);
        assertEquals(1, gallery.imageIndex);
        Phone.press(Canvas.LEFT);
        assertEquals(2, gallery.imageIndex);
        // A tap on the back label presses the left soft key
        Phone.sleep(500);
        Phone.tap(5, 200);
        Phone.waitFor(() -> Phone.at(3));
    }
}
