/*
 * Builds a four-glyph font in memory and checks GlyphFont's advances, Cyrillic lower-to-upper
 * folding and plain or rotated drawing. The stream holds a short 0, the glyph count, and one
 * 64-bit record per glyph. Drawing uses the red and blue atlas from AssetsTest.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GlyphFont's lookup, Cyrillic folding and drawing, on a font made here. */
public class GlyphFontTest
{
    private static final GlyphFont font = new GlyphFont();

    private static long glyph(final int code, final int x, final int width, final int spacing, final int top)
    {
        // Record layout: character code from bit 48, atlas x from bit 40, width from bit 24,
        // height 2 at bit 16, spacing at bit 8 and top in the low byte.
        return (long)code << 48 | (long)x << 40 | (long)width << 24 | 2L << 16 | spacing << 8 | top;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(4);
        out.writeLong(glyph('A', 2, 2, 1, 1));
        out.writeLong(glyph('B', 0, 2, 0, 0));
        out.writeLong(glyph(0x0401, 0, 3, 0, 0));
        out.writeLong(glyph(0x0411, 0, 4, 1, 0));
        font.load(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void advanceOfKnownUnknownAndFoldedCharacters()
    {
        // Advance is width plus spacing: 2 + 1 = 3 for 'A', 2 for 'B', 0 for an unknown character,
        // and 4 + 1 = 5 for U+0431, which folds to U+0411.
        assertEquals(3, font.getAdvance('A'));
        assertEquals(2, font.getAdvance('B'));
        assertEquals(0, font.getAdvance('C'));
        assertEquals(5, font.getAdvance('\u0431'));
        assertEquals(3, font.getAdvance('\u0451'));
    }

    @Test
    public void drawCharPlainAndRotated()
    {
        // 'A' is the blue half of the atlas, its bottom one pixel below the baseline at y 12.
        Image target = Image.createImage(240, 320);
        // 'A' takes atlas x 2 to 3, the blue half, drawn at columns 10 and 11 and rows 11 and 12,
        // with row 10 left white.
        assertEquals(3, font.drawChar(target.getGraphics(), AssetsTest.redBlue(), 'A', 10, 12, false));
        assertEquals(AssetsTest.BLUE, AssetsTest.pixel(target, 10, 11));
        assertEquals(AssetsTest.BLUE, AssetsTest.pixel(target, 11, 12));
        assertEquals(0xFFFFFF, AssetsTest.pixel(target, 10, 10));
        target = Image.createImage(240, 320);
        font.drawChar(target.getGraphics(), AssetsTest.redBlue(), 'A', 10, 12, true);
        // Rotated, the glyph covers columns 9 and 10 and rows 12 and 13.
        assertEquals(AssetsTest.BLUE, AssetsTest.pixel(target, 9, 12));
        assertEquals(AssetsTest.BLUE, AssetsTest.pixel(target, 10, 13));
        assertEquals(0xFFFFFF, AssetsTest.pixel(target, 11, 12));
    }
}
