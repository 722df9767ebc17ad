/*
 * Static helpers shared across the game. Resource loaders turn packaged files into byte, short and
 * image data. Drawing routines place image regions or multi-part sprite frames either upright or
 * turned a quarter turn into a 240-wide landscape frame. There is also a seeded linear
 * congruential random generator, an integer square root, table-driven atan2 and sine lookups, and
 * a fixed-point line intersection. The constructor must run first, because every resource load
 * goes through the stored MIDlet's class. loadAtanTable fills the static table that atan2Approx
 * reads, while buildSineTable returns a fresh array. Sprite data from loadDecodedBytes is meant
 * for drawSpriteSheet, which expects its frame index already rewritten to absolute offsets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// Resource loading, drawing helpers, pseudo-random numbers and lookup tables
public final class Assets
{
    /**
     * Resource lookups in loadBytes and loadShorts go through this MIDlet's class. Until the
     * constructor sets it, getClass throws on null, and both loaders then return null.
     */
    private static MIDlet midlet;

    /**
     * 64-bit generator state; the multiply and add wrap modulo 2^64, and seedRandom resets it.
     */
    private static long randomState;

    /**
     * Holds 520 bytes once loaded. The first 512 are eight 64-entry rows at offsets 0, 64, ...,
     * 448, picked by the sign and swap bits in atan2Approx. The last eight, at 512..519, are the
     * diagonal entries.
     */
    private static byte[] atanTab;

    public Assets(final MIDlet midlet)
    {
        Assets.midlet = midlet;
    }

    /**
     * Loops because a single read may return fewer bytes than requested. Reading stops early at
     * end of stream or on any exception, which leaves the rest of the buffer zero.
     */
    private static void readFully(final InputStream stream, final byte[] buffer, int offset, int length)
    {
        try
        {
            while (length > 0)
            {
                final int read = stream.read(buffer, offset, length);
                if (read < 0)
                {
                    break;
                }
                offset += read;
                length -= read;
            }
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Returns a buffer of exactly size bytes: a shorter resource leaves the tail zero and a longer
     * one is cut off. A missing resource makes getResourceAsStream return null. readFully swallows
     * the resulting exception, close then throws, and the method returns null.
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
     * Reads size bytes as size/2 little-endian 16-bit values, so an odd size drops the last byte;
     * for example, bytes 0x34, 0x12 give 0x1234. Because the two-byte pair is reused, once the
     * stream ends the remaining entries repeat the last bytes read instead of becoming zero. A
     * missing resource gives null, as in loadBytes.
     */
    public static short[] loadShorts(final String name, final int size)
    {
        InputStream resourceAsStream = null;
        short[] file = null;
        final byte[] pair = { 0, 0 };
        try
        {
            resourceAsStream = Assets.midlet.getClass().getResourceAsStream(name);
            file = new short[size >> 1];
            for (int n = 0; n < size >> 1; ++n)
            {
                readFully(resourceAsStream, pair, 0, 2);
                file[n] = (short)((pair[0] & 0xFF) | (pair[1] & 0xFF) << 8);
            }
            resourceAsStream.close();
        }
        catch (final Exception ex)
        {
            file = null;
        }
        return file;
    }

    /**
     * Returns null instead of throwing when the image cannot be created; loadImageLogged does the
     * same but also prints the stack trace.
     */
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
        // When flip is set, any transform other than the three handled below is drawn
        // untransformed.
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
            // For example, x=10, y=20, height=30 lands at (190, 10).
            graphics.drawRegion(image, x0, y0, width, height, rotated, 240 - y - height, x, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawRegion(image, x0, y0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void seedRandom()
    {
        // Fixed starting state, then 0 to 255 warm-up steps taken from the low 8 bits of the
        // clock, so a seeding yields one of 256 sequences.
        Assets.randomState = -739132197L;
        for (int i = (int)System.currentTimeMillis() & 0xFF; i > 0; --i)
        {
            nextRandom();
        }
    }

    public static int nextRandom()
    {
        // The returned value is bits 16 to 47 of the state, so it can be negative.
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
        int estimate = n;
        do
        {
            final int previous = estimate;
            // The shift binds more loosely than the addition, so this is (estimate + n / estimate)
            // >> 1.
            estimate = (estimate + n / estimate >> 1);
            if (estimate >= previous)
            {
                return previous;
            }
        } while (estimate > 0);
        return estimate;
    }

    /**
     * Builds atanTab from the 32-byte atan.bin. Bytes 0..15 are eight (start, step) pairs, one per
     * 64-entry row; bytes 16..23 are the shared step bitmap; bytes 24..31 are the diagonal entries
     * copied to 512..519. Until this runs the table is null, so atan2Approx catches the exception
     * and returns 0.
     */
    public static void loadAtanTable()
    {
        Assets.atanTab = new byte[520];
        final byte[] bytes = loadBytes("/atan.bin", 32);
        System.arraycopy(bytes, 24, Assets.atanTab, 512, 8);
        int pair = 0;
        int rowOffset = 0;
        while (pair < 16)
        {
            // Start and step are signed bytes, so a step byte of 0xFF counts down by one. Stored
            // entries wrap to 8 bits and are read back unsigned.
            fillAtanRow(bytes, bytes[pair], rowOffset, bytes[pair + 1]);
            pair += 2;
            rowOffset += 64;
        }
        System.gc();
    }

    /**
     * Each row begins at value and adds step wherever the matching bit is set, reading the bitmap
     * from byte 16 MSB-first. All rows share the same bitmap.
     */
    private static void fillAtanRow(final byte[] bytes, int value, final int offset, final int step)
    {
        int bitmapByte = 16;
        int j = 7;
        for (int k = 0; k < 64; ++k)
        {
            Assets.atanTab[k + offset] = (byte)value;
            // For example, a first bitmap byte of 0xA0 with start 0 and step 1 gives entries 0, 1,
            // 1, 2, 2, 2, 2, 2. Bit 7 raises the value after entry 0, bit 5 raises it after entry
            // 2, and the stored entry lags its bit by one.
            if ((bytes[bitmapByte] & 1 << j) != 0x0)
            {
                value += step;
            }
            --j;
            if (j < 0)
            {
                j = 7;
                ++bitmapByte;
            }
        }
    }

    /**
     * Bit 8 of the index records a negative y, bit 7 a negative x, and bit 6 a swap so that y <=
     * x. The ratio y/x is then scaled to 0..63 to pick a column. Indexing errors are swallowed and
     * give 0.
     */
    public static int atan2Approx(int y, int x)
    {
        int angle = 0;
        try
        {
            int index = 0;
            if (y < 0)
            {
                index = 256;
                y = -y;
            }
            if (x < 0)
            {
                index |= 0x80;
                x = -x;
            }
            if (y == x)
            {
                // index>>6 takes values 0..6 here, since the swap bit is never set on this path,
                // and selects one of the 8 diagonal entries.
                angle = (Assets.atanTab[512 + (index >> 6)] & 0xFF);
            }
            else
            {
                if (x < y)
                {
                    index |= 0x40;
                    final int swap = y;
                    y = x;
                    x = swap;
                }
                if (x == 0)
                {
                    angle = (Assets.atanTab[index] & 0xFF);
                }
                else
                {
                    // Since y < x here, (y << 6) / x stays below 64. For example, y=-3, x=6 sets
                    // index 256, the column is 192/6 = 32, and the entry read is atanTab[288],
                    // column 32 of the fifth row.
                    angle = (Assets.atanTab[(y << 6) / x + index] & 0xFF);
                }
            }
        }
        catch (final Exception ex)
        {
        }
        return angle;
    }

    /**
     * Returns 256 entries in 16.16 fixed point, with 65536 as the peak. sintab.bin holds 64
     * unsigned little-endian values for entries 0..63. Entry 64 is the fixed peak, entries 65..127
     * reread the file backwards, and entries 128..255 repeat the first half negated.
     */
    public static int[] buildSineTable()
    {
        final int[] table = new int[256];
        final byte[] bytes = loadBytes("/sintab.bin", 128);
        int index = 0;
        for (int half = 0; half < 2; ++half)
        {
            int step = 2;
            int j = 0;
            int offset = 0;
            while (j < 128)
            {
                int value;
                if (j == 64)
                {
                    value = 65536;
                    // Reversing the step walks offsets 126, 124, ..., 2, so table[64 + m] equals
                    // table[64 - m]. For example, table[65] reads offset 126, the same value as
                    // table[63].
                    step = -step;
                }
                else
                {
                    value = ((bytes[offset + 0] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8);
                }
                if (half == 1)
                {
                    value = -value;
                }
                table[index] = value;
                ++index;
                ++j;
                offset += step;
            }
        }
        System.gc();
        return table;
    }

    /**
     * Treats points[0]-points[1] and points[2]-points[3] as infinite lines and writes their
     * crossing into result[0..1]. When the lines are parallel (zero denominator) it returns false
     * and leaves result untouched. t is the position along the first line in 8.8 fixed point. For
     * example, (0,0)-(10,0) against (5,-5)-(5,5) gives numerator 50, denominator 100, t =
     * 12800/100 = 128, so the result is (5, 0). Fractions of t are truncated, and large
     * coordinates can overflow the int products.
     */
    public static boolean intersectLines(final int[][] points, final int[] result)
    {
        final int numerator = (points[3][0] - points[2][0]) * (points[0][1] - points[2][1]) - (points[3][1] - points[2][1]) * (points[0][0] - points[2][0]);
        final int denominator;
        if ((denominator = (points[3][1] - points[2][1]) * (points[1][0] - points[0][0]) - (points[3][0] - points[2][0]) * (points[1][1] - points[0][1])) == 0)
        {
            return false;
        }
        final int t = (numerator << 8) / denominator;
        result[0] = points[0][0] + (t * (points[1][0] - points[0][0]) >> 8);
        result[1] = points[0][1] + (t * (points[1][1] - points[0][1]) >> 8);
        return true;
    }

    /**
     * Patches the bytes of frame, whose length comes from header bytes 4-5 and which start at 8 +
     * len*frame, into imageData at the header offset in bytes 0-1. It then decodes the first
     * length bytes.
     */
    public static Image loadPackedImage(final byte[] imageData, final byte[] frames, final int length, final int frame)
    {
        final int frameLength = (frames[4] & 0xFF) | (frames[5] & 0xFF) << 8;
        System.arraycopy(frames, 8 + frameLength * frame, imageData, (frames[0] & 0xFF) | (frames[1] & 0xFF) << 8, frameLength);
        // imageData is changed in place, so each call overwrites the bytes patched by the previous
        // one. The Image is decoded from the buffer as it stands at this call.
        return Image.createImage(imageData, 0, length);
    }

    public static byte[] loadDecodedBytes(final String name, final int size)
    {
        return decodeSprite(loadBytes(name, size));
    }

    /**
     * Bytes 1-2 give the frame count little-endian, and from byte 4 there is a two-byte index
     * entry per frame, with frame records right after the index. A record whose first byte has bit
     * 7 set is a 4-byte reference. Otherwise it is a 2-byte header plus (header & 0x3F) parts of 6
     * bytes, so a header of 0x03 spans 20 bytes. The rewrite only touches the index, which lies
     * before every record, so it never alters bytes still to be read.
     */
    private static byte[] decodeSprite(final byte[] data)
    {
        final int frameCount = (data[1] & 0xFF) << 0 | (data[2] & 0xFF) << 8;
        int offset = 4 + (frameCount << 1);
        // Rewrites each frame index entry with the absolute offset of its frame record
        for (int frame = 0; frame < frameCount; ++frame)
        {
            if ((data[0 + offset] & 0x80) != 0x0)
            {
                data[4 + (frame << 1) + 0] = (byte)(offset & 0xFF);
                data[4 + (frame << 1) + 1] = (byte)(offset >> 8 & 0xFF);
                offset += 4;
            }
            else
            {
                data[4 + (frame << 1) + 0] = (byte)(offset & 0xFF);
                data[4 + (frame << 1) + 1] = (byte)(offset >> 8 & 0xFF);
                offset += 2 + (data[0 + offset] & 0x3F) * 6;
            }
        }
        return data;
    }

    /**
     * Index entries are read as absolute offsets, so the data must first pass through
     * decodeSprite. A reference record supplies originX and, through bit 6, mirroring; its bytes
     * 2-3 then name the record whose parts are drawn, and that record's own byte 1 is ignored.
     * Each 6-byte part holds source x and y, width and height in the low 7 bits, and signed x and
     * y offsets.
     */
    public static void drawSpriteSheet(final Graphics graphics, final Image[] images, final byte[] sprite, final int frame, final int x, final int y, final boolean flip)
    {
        final int entry = 4 + frame * 2;
        int frameRecord = (sprite[entry + 1] & 0xFF) << 8 | (sprite[entry + 0] & 0xFF) << 0;
        byte header = sprite[frameRecord + 0];
        boolean mirrored = false;
        final byte originX = sprite[frameRecord + 1];
        if ((header & 0x80) != 0x0)
        {
            if ((header & 0x40) != 0x0)
            {
                mirrored = true;
            }
            frameRecord = (sprite[frameRecord + 3] & 0xFF) << 8 | (sprite[frameRecord + 2] & 0xFF);
            header = sprite[frameRecord + 0];
        }
        int part = frameRecord + 2;
        for (int i = 0; i < (header & 0x3F); ++i)
        {
            final int srcX = sprite[part + 0] & 0xFF;
            final int srcY = sprite[part + 1] & 0xFF;
            final int width = sprite[part + 2] & 0x7F;
            final int height = sprite[part + 3] & 0x7F;
            final byte partX = sprite[part + 4];
            final byte partY = sprite[part + 5];
            // Bit 7 of the width byte adds 2 and bit 7 of the height byte adds 1, choosing one of
            // four images. For example, bytes 0x90 and 0x88 mean a 16 by 8 region from images[3].
            final int imageIndex = (sprite[part + 2] & 0x80) >> 6 | (sprite[part + 3] & 0x80) >> 7;
            if (mirrored)
            {
                // The clip is reset to the full 240x320 area before each part, which undoes any
                // clip left by drawClippedFrame.
                graphics.setClip(0, 0, 240, 320);
                if (flip)
                {
                    // Flip applies the same quarter turn as drawFlippableRegion: the unflipped y
                    // becomes 240 minus the part's bottom edge, and the unflipped x becomes the
                    // new y.
                    graphics.drawRegion(images[imageIndex], srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT90, 240 - (y + partY) - height, x - width - partX + originX, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // Mirroring reflects the part about x: its right edge lands at x - partX +
                    // originX, where the unmirrored left edge would be x + partX - originX.
                    graphics.drawRegion(images[imageIndex], srcX, srcY, width, height, Sprite.TRANS_MIRROR, x - width - partX + originX, y + partY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                graphics.setClip(0, 0, 240, 320);
                if (flip)
                {
                    graphics.drawRegion(images[imageIndex], srcX, srcY, width, height, Sprite.TRANS_ROT90, 240 - (y + partY) - height, x + partX - originX, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    graphics.drawRegion(images[imageIndex], srcX, srcY, width, height, Sprite.TRANS_NONE, x + partX - originX, y + partY, Graphics.TOP | Graphics.LEFT);
                }
            }
            part += 6;
        }
    }

    public static Image createImageFromBytes(final byte[] data, final int offset, final int length)
    {
        return Image.createImage(data, offset, length);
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
     * Unflipped, it clips to a width by height rectangle at (x - originX, y - originY) and draws
     * the whole image shifted back by srcX and srcY, so only the source region shows. That clip
     * stays set afterwards and limits later drawing until it is reset. Flipped, a rotated
     * drawRegion is used and the clip is left alone.
     */
    public static void drawClippedFrame(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int originX, final int originY, int x, final int y, final int anchor, final boolean flip)
    {
        if (flip)
        {
            if ((anchor & Graphics.TOP) != 0x0 && originY != 0)
            {
                // For example, originY 4 and height 10 move x left by 6.
                x = x + originY - height;
            }
            graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT90, x, y - originX, anchor);
            return;
        }
        final int left = x - originX;
        final int top = y - originY;
        graphics.setClip(left, top, width, height);
        graphics.drawImage(image, left - srcX, top - srcY, anchor);
    }

    /**
     * Each record starts at offset: byte 0 width, byte 1 height, and bytes 2-3 unsigned source x
     * and y. Signed origin x and y at bytes 4-5 are used only when recordLength is 6; any other
     * length draws with origin 0. Width and height are full signed bytes here, unlike the 7-bit
     * fields in drawSpriteSheet.
     */
    public static void drawSprite(final Graphics graphics, final Image image, final byte[] frames, final int offset, final int recordLength, final int x, final int y, final int anchor, final boolean flip)
    {
        if (recordLength == 6)
        {
            drawClippedFrame(graphics, image, frames[offset + 2] & 0xFF, frames[offset + 3] & 0xFF, frames[offset + 0], frames[offset + 1], frames[offset + 4], frames[offset + 5], x, y, anchor, flip);
        }
        else
        {
            drawClippedFrame(graphics, image, frames[offset + 2] & 0xFF, frames[offset + 3] & 0xFF, frames[offset + 0], frames[offset + 1], 0, 0, x, y, anchor, flip);
        }
    }
}
