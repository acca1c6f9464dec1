/*
 * Cuts the strip of equal-height frames in a .hex block into one RGB image per frame, copying each
 * pixel through an optional colour inversion and a horizontal or vertical mirror. All frame data
 * is built in the constructor. When the block is absent, frames stays empty, so getFrameCount
 * gives 0, getFrame gives null, and frameWidth and frameHeight stay 0. The drawing and cropping
 * methods only read the prepared frames.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of frames read from a .hex resource: the block MainMidlet.readBlock reads holds
// the frame count, one width byte a frame, then a PNG with the frames side by side.
public final class HexImage {
    private static final int MIRROR_X = 32;
    private static final int MIRROR_Y = 1024;
    /**
     * Any one of these four bits turns inversion on; other bits such as 64, 2048 or 131072 change
     * no pixel.
     */
    private static final int HIGHLIGHT = 16 | 256 | 512 | 4096;

    public int[] frameWidths = new int[0];
    public int frameWidth;
    public int frameHeight;
    private Image[] frames = new Image[0];

    public HexImage(int flags, int picture) {
        // Two-digit name: picture 1 reads /k01.hex, picture 21 reads /k21.hex.
        this(flags, "/k" + ((picture < 10) ? "0" : "") + picture + ".hex");
    }

    public HexImage(int flags, String path) {
        byte[] data = MainMidlet.readBlock(path, false);
        if (data == null) {
            return;
        }
        int count = data[0] & 0xFF;
        // The PNG starts after the count byte and one width byte for each frame: with 2 frames it
        // starts at offset 3.
        Image strip = Image.createImage(data, count + 1, data.length - count - 1);
        frameHeight = strip.getHeight();
        frameWidths = new int[count];
        frames = new Image[count];
        int left = 0;
        for (int i = 0; i < count; i++) {
            int w = data[1 + i] & 0xFF;
            int[] rgb = new int[w * frameHeight];
            int[] out = new int[rgb.length];
            strip.getRGB(rgb, 0, w, left, 0, w, frameHeight);
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < w; x++) {
                    int color = rgb[y * w + x];
                    if ((flags & HIGHLIGHT) != 0) {
                        // XOR with 0xFFFFFF flips the RGB and keeps alpha: 0xFFFF0000 becomes
                        // 0xFF00FFFF.
                        color ^= 0xFFFFFF;
                    }
                    // Each source pixel is written to its mirrored place; with both flags the
                    // frame is turned half a circle.
                    int toX = ((flags & MIRROR_X) != 0) ? w - 1 - x : x;
                    int toY = ((flags & MIRROR_Y) != 0) ? frameHeight - 1 - y : y;
                    out[toY * w + toX] = color;
                }
            }
            frameWidths[i] = w;
            frames[i] = Image.createRGBImage(out, w, frameHeight, true);
            left += w;
        }
        if (count > 0) {
            frameWidth = frameWidths[0];
        }
    }

    public static final void readFully(InputStream is, byte[] data) throws IOException {
        int done = 0;
        while (done < data.length) {
            int read = is.read(data, done, data.length - done);
            if (read < 0) {
                throw new IOException();
            }
            done += read;
        }
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public final Image getFrame(int i) {
        return (i < frames.length) ? frames[i] : null;
    }

    public final void drawFrame(Graphics g, int i, int x, int y) {
        g.drawImage(frames[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The gap drawn after glyph i of a font
    public final int getFrameSpacing(int i) {
        return 1;
    }

    public final Image createImage(int orientation) {
        return Image.createImage(frames[0], 0, 0, frameWidth, frameHeight, orientation);
    }
}
