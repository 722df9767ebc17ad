import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// Resource loading, drawing helpers, pseudo-random numbers and lookup tables
public final class Assets
{
    /**
     * Set by the constructor; every resource load goes through this class, so an instance must be
     * created before any load call.
     */
    private static MIDlet midlet;

    private static long randomState;

    private static byte[] atanTab;

    public Assets(final MIDlet midlet)
    {
        Assets.midlet = midlet;
    }

    /**
     * Loops because a single read may return fewer bytes than requested. Reading stops early at
     * end of stream or on any exception, which leaves the rest of the array zero.
     */
    private static void readFully(final InputStream inputStream, final byte[] array, int n, int n2)
    {
        try
        {
            while (n2 > 0)
            {
                final int read = inputStream.read(array, n, n2);
                if (read < 0)
                {
                    break;
                }
                n += read;
                n2 -= read;
            }
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Returns null if the resource cannot be opened. A file shorter than size still gives an array
     * of size bytes, with zeros past the data.
     */
    public static byte[] loadBytes(final String name, final int size)
    {
        byte[] file = null;
        try
        {
            final InputStream resourceAsStream = Assets.midlet.getClass().getResourceAsStream(name);
            file = new byte[size];
            readFully(resourceAsStream, file, 0, size);
            resourceAsStream.close();
        }
        catch (final Exception ex)
        {
            file = null;
        }
        return file;
    }

    /**
     * Reads size/2 little-endian 16-bit values; an odd final byte is ignored. For example, bytes
     * 0x34 0x12 give 0x1234.
     */
    public static short[] loadShorts(final String name, final int size)
    {
        InputStream resourceAsStream = null;
        short[] file = null;
        final byte[] array = { 0, 0 };
        try
        {
            resourceAsStream = Assets.midlet.getClass().getResourceAsStream(name);
            file = new short[size >> 1];
            for (int n = 0; n < size >> 1; ++n)
            {
                readFully(resourceAsStream, array, 0, 2);
                file[n] = (short)((array[0] & 0xFF) | (array[1] & 0xFF) << 8);
            }
            resourceAsStream.close();
        }
        catch (final Exception ex)
        {
            file = null;
        }
        return file;
    }

    public static Image loadImage(final String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage(name);
        }
        catch (final Exception ex)
        {
            image = null;
        }
        return image;
    }

    /**
     * Draws with TOP|LEFT anchoring. When flip is set, the region is rotated into a
     * 240-pixel-wide landscape frame: the new x is 240 - y - height and the new y is the old x.
     */
    public static void drawFlippableRegion(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int x0, final int y0, final int transform, final boolean flip)
    {
        int rotated = Sprite.TRANS_NONE;
        if (flip)
        {
            if (transform == Sprite.TRANS_NONE)
            {
                rotated = Sprite.TRANS_ROT90;
            }
            else if (transform == Sprite.TRANS_ROT180)
            {
                rotated = Sprite.TRANS_ROT270;
            }
            else if (transform == Sprite.TRANS_MIRROR)
            {
                rotated = Sprite.TRANS_MIRROR_ROT90;
            }
            graphics.drawRegion(image, x0, y0, width, height, rotated, 240 - y - height, x, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawRegion(image, x0, y0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts from a fixed seed and then skips 0 to 255 steps taken from the clock, so sequences
     * differ from run to run.
     */
    public static void seedRandom()
    {
        Assets.randomState = -739132197L;
        for (int i = (int)System.currentTimeMillis() & 0xFF; i > 0; --i)
        {
            nextRandom();
        }
    }

    /**
     * Linear congruential step. The result drops the low 16 bits, which are the least random ones.
     */
    public static int nextRandom()
    {
        Assets.randomState = Assets.randomState * 1103515245L + 12345L;
        return (int)(Assets.randomState >> 16);
    }

    /**
     * Integer Newton iteration that stops once the estimate no longer decreases, returning the one
     * before. Non-positive input returns 1, not 0. For example, n=10 gives 10, 5, 3, 3, so the
     * result is 3.
     */
    public static int isqrt(final int n)
    {
        if (n <= 0)
        {
            return 1;
        }
        int n2 = n;
        do
        {
            final int n3 = n2;
            n2 = (n2 + n / n2 >> 1);
            if (n2 >= n3)
            {
                return n3;
            }
        } while (n2 > 0);
        return n2;
    }

    /**
     * The table has 8 rows of 64 entries, plus 8 bytes at 512 for the diagonal case x==y. The file
     * holds 8 (start, step) pairs in bytes 0-15, an increment bitmap in bytes 16-23, and the
     * diagonal bytes at 24-31.
     */
    public static void loadAtanTable()
    {
        Assets.atanTab = new byte[520];
        final byte[] bytes = loadBytes("/atan.bin", 32);
        System.arraycopy(bytes, 24, Assets.atanTab, 512, 8);
        int n = 0;
        int n2 = 0;
        while (n < 16)
        {
            fillAtanRow(bytes, bytes[n], n2, bytes[n + 1]);
            n += 2;
            n2 += 64;
        }
        System.gc();
    }

    /**
     * Each row begins at value i and adds n wherever the matching bit is set, reading the bitmap
     * from byte 16 MSB-first. All rows share the same bitmap.
     */
    private static void fillAtanRow(final byte[] array, int i, final int offset, final int n)
    {
        int n2 = 16;
        int j = 7;
        for (int k = 0; k < 64; ++k)
        {
            Assets.atanTab[k + offset] = (byte)i;
            if ((array[n2] & 1 << j) != 0x0)
            {
                i += n;
            }
            --j;
            if (j < 0)
            {
                j = 7;
                ++n2;
            }
        }
    }

    /**
     * Bit 8 of the index records a negative n, bit 7 a negative i, and bit 6 a swap so that n <=
     * i. The ratio n/i is then scaled to 0..63 to pick a column. Indexing errors are swallowed and
     * give 0.
     */
    public static int atan2Approx(int n, int i)
    {
        int n2 = 0;
        try
        {
            int n3 = 0;
            if (n < 0)
            {
                n3 = 256;
                n = -n;
            }
            if (i < 0)
            {
                n3 |= 0x80;
                i = -i;
            }
            if (n == i)
            {
                // n3>>6 takes values 0..6 here, since the swap bit is never set on this path, and
                // selects one of the 8 diagonal entries.
                n2 = (Assets.atanTab[512 + (n3 >> 6)] & 0xFF);
            }
            else
            {
                if (i < n)
                {
                    n3 |= 0x40;
                    final int n4 = n;
                    n = i;
                    i = n4;
                }
                if (i == 0)
                {
                    n2 = (Assets.atanTab[n3] & 0xFF);
                }
                else
                {
                    n2 = (Assets.atanTab[(n << 6) / i + n3] & 0xFF);
                }
            }
        }
        catch (final Exception ex)
        {
        }
        return n2;
    }

    /**
     * Gives 256 entries: 128 positive ones, then the same 128 negated. The file's 64 little-endian
     * values are read upward to the peak 65536 and then backward, so the first half is symmetric.
     */
    public static int[] buildSineTable()
    {
        final int[] array = new int[256];
        final byte[] bytes = loadBytes("/sintab.bin", 128);
        int n = 0;
        for (int i = 0; i < 2; ++i)
        {
            int n2 = 2;
            int j = 0;
            int n3 = 0;
            while (j < 128)
            {
                int n4;
                if (j == 64)
                {
                    // The peak is not stored; it is set to 65536 here, and the read direction then
                    // reverses.
                    n4 = 65536;
                    n2 = -n2;
                }
                else
                {
                    n4 = ((bytes[n3 + 0] & 0xFF) | (bytes[n3 + 1] & 0xFF) << 8);
                }
                if (i == 1)
                {
                    n4 = -n4;
                }
                array[n] = n4;
                ++n;
                ++j;
                n3 += n2;
            }
        }
        System.gc();
        return array;
    }

    /**
     * Intersects the infinite lines p0-p1 and p2-p3 and writes the point in 8.8 fixed-point
     * parameter steps. Returns false if they are parallel. Large coordinates can overflow after
     * the <<8 shift.
     */
    public static boolean intersectLines(final int[][] array, final int[] array2)
    {
        final int n = (array[3][0] - array[2][0]) * (array[0][1] - array[2][1]) - (array[3][1] - array[2][1]) * (array[0][0] - array[2][0]);
        final int n2;
        if ((n2 = (array[3][1] - array[2][1]) * (array[1][0] - array[0][0]) - (array[3][0] - array[2][0]) * (array[1][1] - array[0][1])) == 0)
        {
            return false;
        }
        final int n3 = (n << 8) / n2;
        array2[0] = array[0][0] + (n3 * (array[1][0] - array[0][0]) >> 8);
        array2[1] = array[0][1] + (n3 * (array[1][1] - array[0][1]) >> 8);
        return true;
    }

    /**
     * Patches frame n2's bytes, whose length comes from header bytes 4-5 and which start at 8 +
     * len*n2, into imageData at the header offset in bytes 0-1. It then decodes the first n bytes.
     */
    public static Image loadPackedImage(final byte[] imageData, final byte[] array, final int n, final int n2)
    {
        final int n3 = (array[4] & 0xFF) | (array[5] & 0xFF) << 8;
        System.arraycopy(array, 8 + n3 * n2, imageData, (array[0] & 0xFF) | (array[1] & 0xFF) << 8, n3);
        return Image.createImage(imageData, 0, n);
    }

    public static byte[] loadDecodedBytes(final String s, final int n)
    {
        return decodeSprite(loadBytes(s, n));
    }

    /**
     * The array is modified in place and returned. A record with bit 7 set is a 4-byte reference;
     * otherwise it is 2 bytes plus (low 6 bits) 6-byte parts.
     */
    private static byte[] decodeSprite(final byte[] data)
    {
        final byte[] array = data;
        final int n = (data[1] & 0xFF) << 0 | (data[2] & 0xFF) << 8;
        int i = 4 + (n << 1);
        // Rewrites each frame index entry with the absolute offset of its frame record
        for (int n3 = 0; n3 < n; ++n3)
        {
            if ((data[0 + i] & 0x80) != 0x0)
            {
                array[4 + (n3 << 1) + 0] = (byte)(i & 0xFF);
                array[4 + (n3 << 1) + 1] = (byte)(i >> 8 & 0xFF);
                i += 4;
            }
            else
            {
                array[4 + (n3 << 1) + 0] = (byte)(i & 0xFF);
                array[4 + (n3 << 1) + 1] = (byte)(i >> 8 & 0xFF);
                i += 2 + (data[0 + i] & 0x3F) * 6;
            }
        }
        return array;
    }

    public static void drawSpriteSheet(final Graphics graphics, final Image[] array, final byte[] array2, final int n, final int n2, final int n3, final boolean b)
    {
        final int n4 = 4 + n * 2;
        int n5 = (array2[n4 + 1] & 0xFF) << 8 | (array2[n4 + 0] & 0xFF) << 0;
        byte b2 = array2[n5 + 0];
        boolean b3 = false;
        final byte b4 = array2[n5 + 1];
        // A reference frame redirects to another frame's record, and bit 6 mirrors it
        // horizontally.
        if ((b2 & 0x80) != 0x0)
        {
            if ((b2 & 0x40) != 0x0)
            {
                b3 = true;
            }
            n5 = (array2[n5 + 3] & 0xFF) << 8 | (array2[n5 + 2] & 0xFF);
            b2 = array2[n5 + 0];
        }
        int n6 = n5 + 2;
        for (int i = 0; i < (b2 & 0x3F); ++i)
        {
            final int n7 = array2[n6 + 0] & 0xFF;
            final int n8 = array2[n6 + 1] & 0xFF;
            final int n9 = array2[n6 + 2] & 0x7F;
            final int n10 = array2[n6 + 3] & 0x7F;
            final byte b5 = array2[n6 + 4];
            final byte b6 = array2[n6 + 5];
            // The high bits of the width and height bytes choose which of up to 4 images holds the
            // part.
            final int n11 = (array2[n6 + 2] & 0x80) >> 6 | (array2[n6 + 3] & 0x80) >> 7;
            if (b3)
            {
                graphics.setClip(0, 0, 240, 320);
                if (b)
                {
                    graphics.drawRegion(array[n11], n7, n8, n9, n10, Sprite.TRANS_MIRROR_ROT90, 240 - (n3 + b6) - n10, n2 - n9 - b5 + b4, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    graphics.drawRegion(array[n11], n7, n8, n9, n10, Sprite.TRANS_MIRROR, n2 - n9 - b5 + b4, n3 + b6, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                graphics.setClip(0, 0, 240, 320);
                if (b)
                {
                    graphics.drawRegion(array[n11], n7, n8, n9, n10, Sprite.TRANS_ROT90, 240 - (n3 + b6) - n10, n2 + b5 - b4, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    graphics.drawRegion(array[n11], n7, n8, n9, n10, Sprite.TRANS_NONE, n2 + b5 - b4, n3 + b6, Graphics.TOP | Graphics.LEFT);
                }
            }
            n6 += 6;
        }
    }

    public static Image createImageFromBytes(final byte[] array, final int n, final int n2)
    {
        return Image.createImage(array, n, n2);
    }

    public static Image identity(final Image image)
    {
        return image;
    }

    public static Image loadImageLogged(final String name)
    {
        Image image;
        try
        {
            image = Image.createImage(name);
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
            image = null;
        }
        return image;
    }

    /**
     * In flip mode the frame is drawn rotated. Otherwise a clip rectangle is set and the whole
     * image is drawn offset, so only the wanted region shows.
     */
    public static void drawClippedFrame(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, int n7, final int n8, final int n9, final boolean b)
    {
        if (b)
        {
            if ((n9 & Graphics.TOP) != 0x0 && n6 != 0)
            {
                n7 = n7 + n6 - n4;
            }
            graphics.drawRegion(image, n, n2, n3, n4, Sprite.TRANS_ROT90, n7, n8 - n5, n9);
            return;
        }
        final int n11 = n7 - n5;
        final int n12 = n8 - n6;
        graphics.setClip(n11, n12, n3, n4);
        graphics.drawImage(image, n11 - n, n12 - n2, n9);
    }

    public static void drawSprite(final Graphics graphics, final Image image, final byte[] array, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b)
    {
        // A 6-byte frame record carries its own anchor offsets; shorter records draw with offset
        // 0.
        if (n2 == 6)
        {
            drawClippedFrame(graphics, image, array[n + 2] & 0xFF, array[n + 3] & 0xFF, array[n + 0], array[n + 1], array[n + 4], array[n + 5], n3, n4, n5, b);
        }
        else
        {
            drawClippedFrame(graphics, image, array[n + 2] & 0xFF, array[n + 3] & 0xFF, array[n + 0], array[n + 1], 0, 0, n3, n4, n5, b);
        }
    }
}
