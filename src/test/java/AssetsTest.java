/*
 * Checks Assets' static helpers on images created in the headless emulator. The helpers covered
 * are the angle and sine tables, the short loader, integer maths, sprite-sheet and region drawing
 * in plain and flipped layouts, and patching of packed images. Drawing checks paint a small red
 * and blue source into a 240x320 target and read single pixels back. Emulator.start runs first so
 * that lcdui images can be created. The sheet check writes its data into the classpath root so
 * that Assets can load it as a resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Assets' tables, maths and drawing helpers, on images read back pixel by pixel. */
public class AssetsTest
{
    /**
     * 24-bit colours, compared with pixel(), which masks off alpha.
     */
    static final int RED = 0xFF0000;
    static final int BLUE = 0x0000FF;

    @BeforeClass
    public static void start()
    {
        Emulator.start();
    }

    /** A 4x2 image, red on the left half and blue on the right. */
    static Image redBlue()
    {
        // Columns 0 and 1 are red and columns 2 and 3 are blue, so a pixel's colour shows which
        // source half was drawn.
        final Image image = Image.createImage(4, 2);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(RED);
        graphics.fillRect(0, 0, 2, 2);
        graphics.setColor(BLUE);
        graphics.fillRect(2, 0, 2, 2);
        return image;
    }

    static int pixel(final Image image, final int x, final int y)
    {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the value compares with the 24-bit constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void atan2ApproxFollowsMathAtan2() throws Exception
    {
        // The table must be loaded before atan2Approx is called.
        Assets.loadAtanTable();
        // Arguments are (y, x), and a full turn is 256 units, so a quarter turn is 64.
        assertEquals(0, Assets.atan2Approx(0, 5));
        assertEquals(64, Assets.atan2Approx(5, 0));
        assertEquals(128, Assets.atan2Approx(0, -5));
        assertEquals(192, Assets.atan2Approx(-5, 0));
        assertEquals(32, Assets.atan2Approx(7, 7));
        assertEquals(96, Assets.atan2Approx(7, -7));
        assertEquals(160, Assets.atan2Approx(-7, -7));
        assertEquals(224, Assets.atan2Approx(-7, 7));
        final int[][] octants = { { 3, 10 }, { 10, 3 }, { 10, -3 }, { 3, -10 }, { -3, -10 }, { -10, -3 }, { -10, 3 }, { -3, 10 } };
        for (final int[] point : octants)
        {
            // Radians are scaled by 128/π, and adding 256 before % 256 moves negative angles into
            // 0..255; for example (-10, 3) gives -1.2793 rad, then -52.12, then 203.88.
            final double expected = (Math.atan2(point[0], point[1]) * 128 / Math.PI + 256) % 256;
            // Allows up to 1.5 units of error from the table lookup.
            assertEquals(expected, Assets.atan2Approx(point[0], point[1]), 1.5);
        }
    }

    @Test
    public void sineTableHasItsPeakSignAndSymmetry()
    {
        final int[] sine = Assets.buildSineTable();
        // Values are fixed point, with 65536 standing for 1.0 at a quarter turn (index 64).
        assertEquals(0, sine[0]);
        assertEquals(65536, sine[64]);
        assertEquals(-65536, sine[192]);
        // Index 16 is 16/256 of a turn, that is π/8, so the expected value is round(65536 ×
        // 0.38268) = 25080.
        assertEquals(Math.round(65536 * Math.sin(Math.PI / 8)), sine[16]);
        assertEquals(sine[16], sine[128 - 16]);
        assertEquals(-sine[16], sine[128 + 16]);
    }

    @Test
    public void loadShortsReadsLittleEndian()
    {
        // The sine table's second value, round(65536 * sin(2 * pi / 256)) = 1608 = 0x0648.
        assertEquals(1608, Assets.loadShorts("/sintab.bin", 128)[1]);
    }

    @Test
    public void isqrtAndIntersectLines()
    {
        // 10 gives its floor root 3, while 0 and -4 both give 1, as asserted.
        assertEquals(3, Assets.isqrt(10));
        assertEquals(1, Assets.isqrt(0));
        assertEquals(1, Assets.isqrt(-4));
        final int[] point = new int[2];
        // Four points make two lines, (0,0)-(10,10) and (0,10)-(10,0), which cross at (5,5); the
        // parallel pair at y 0 and y 5 returns false.
        assertTrue(Assets.intersectLines(new int[][] { { 0, 0 }, { 10, 10 }, { 0, 10 }, { 10, 0 } }, point));
        assertEquals(5, point[0]);
        assertEquals(5, point[1]);
        assertFalse(Assets.intersectLines(new int[][] { { 0, 0 }, { 10, 0 }, { 0, 5 }, { 10, 5 } }, point));
    }

    @Test
    public void spriteSheetDrawsPlainReferenceAndMirroredFrames() throws Exception
    {
        // Three frames: a plain record with one 4x2 part, a reference to it, and a mirrored one.
        final byte[] sheet = { 0, 3, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 0, 0, 0, 4, 2, 0, 0,
                (byte)0x80, 0, 10, 0,
                (byte)0xC0, 0, 10, 0 };
        // Written into the classpath root so that loadDecodedBytes can find it by resource name.
        Files.write(Paths.get(AssetsTest.class.getResource("/").toURI()).resolve("sheet.bin"), sheet);
        final byte[] decoded = Assets.loadDecodedBytes("/sheet.bin", sheet.length);
        final Image[] images = { redBlue() };
        // Frames 0 and 1 must draw alike: the 4x2 part with its red corner at the frame origin
        // (10,20).
        for (int frame = 0; frame < 2; ++frame)
        {
            final Image target = Image.createImage(240, 320);
            Assets.drawSpriteSheet(target.getGraphics(), images, decoded, frame, 10, 20, false);
            assertEquals(RED, pixel(target, 10, 20));
            assertEquals(BLUE, pixel(target, 13, 21));
        }
        // Mirrored, the part ends at the frame's x.
        Image target = Image.createImage(240, 320);
        Assets.drawSpriteSheet(target.getGraphics(), images, decoded, 2, 10, 20, false);
        // Mirrored, the part covers x 6 to 9 with its halves swapped, blue on the left.
        assertEquals(BLUE, pixel(target, 6, 20));
        assertEquals(RED, pixel(target, 9, 21));
        // Flipped, the part turns into the landscape frame: x = 240 - y - height, y = x.
        target = Image.createImage(240, 320);
        Assets.drawSpriteSheet(target.getGraphics(), images, decoded, 0, 10, 20, true);
        // Flipped, x = 240 − 20 − 2 = 218 and y = 10; source columns 2 and 3 land on rows 12 and
        // 13, hence blue at (218,13).
        assertEquals(RED, pixel(target, 218, 10));
        assertEquals(BLUE, pixel(target, 218, 13));
    }

    @Test
    public void drawFlippableRegionAndDrawSpriteInBothModes()
    {
        Image target = Image.createImage(240, 320);
        Assets.drawFlippableRegion(target.getGraphics(), redBlue(), 10, 20, 4, 2, 0, 0, 0, false);
        assertEquals(RED, pixel(target, 10, 20));
        assertEquals(BLUE, pixel(target, 13, 20));
        target = Image.createImage(240, 320);
        Assets.drawFlippableRegion(target.getGraphics(), redBlue(), 10, 20, 4, 2, 0, 0, 0, true);
        assertEquals(RED, pixel(target, 218, 10));
        assertEquals(BLUE, pixel(target, 218, 13));

        // A 6-byte record (width, height, x, y, anchor x, anchor y) picks the blue half.
        final byte[] record = { 2, 2, 2, 0, 1, 0 };
        target = Image.createImage(240, 320);
        Assets.drawSprite(target.getGraphics(), redBlue(), record, 0, 6, 10, 20, Graphics.TOP | Graphics.LEFT, false);
        // Anchor x 1 shifts the 2x2 blue half one pixel left, to columns 9 and 10, leaving column
        // 11 white.
        assertEquals(BLUE, pixel(target, 9, 20));
        assertEquals(BLUE, pixel(target, 10, 21));
        assertEquals(0xFFFFFF, pixel(target, 11, 20));
        target = Image.createImage(240, 320);
        Assets.drawSprite(target.getGraphics(), redBlue(), record, 0, 6, 10, 20, Graphics.TOP | Graphics.LEFT, true);
        // Flipped, the same record lands at (10,19) to (11,20), so row 21 stays white.
        assertEquals(BLUE, pixel(target, 10, 19));
        assertEquals(BLUE, pixel(target, 11, 20));
        assertEquals(0xFFFFFF, pixel(target, 10, 21));
    }

    static byte[] png(final int rgb) throws Exception
    {
        // A one-pixel PNG of the given colour, made with ImageIO.
        final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void loadPackedImagePatchesAFrame() throws Exception
    {
        final byte[] red = png(RED);
        final byte[] blue = png(BLUE);
        // Both frames share the one length field in the header, so their lengths must match.
        assertEquals(red.length, blue.length);
        // Header: patch offset 0, frame length; then frame 0 (red) and frame 1 (blue).
        final byte[] packed = new byte[8 + 2 * red.length];
        // Bytes 4 and 5 hold the frame length, low byte first; bytes 0 to 3 stay zero for patch
        // offset 0.
        packed[4] = (byte)red.length;
        packed[5] = (byte)(red.length >> 8);
        System.arraycopy(red, 0, packed, 8, red.length);
        System.arraycopy(blue, 0, packed, 8 + red.length, blue.length);
        // The frame index alone decides the colour: the red buffer with frame 1 gives blue, and
        // the blue buffer with frame 0 gives red. Clones keep the source arrays unchanged.
        assertEquals(BLUE, pixel(Assets.loadPackedImage(red.clone(), packed, red.length, 1), 0, 0));
        assertEquals(RED, pixel(Assets.loadPackedImage(blue.clone(), packed, red.length, 0), 0, 0));
    }
}
