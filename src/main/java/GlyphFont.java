import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * findIndex binary-searches glyphs, so the table must be sorted by ascending character code.
 */
public final class GlyphFont {

	private long[] glyphs;

	/**
	 * Load glyph metrics from a data stream. Format:
	 * two header bytes (skipped), unsigned byte charCount,
	 * then charCount longs (code:16, x:8, y:8, width:8, height:8, leftSpacing:8, topOffset:8).
	 */
	public final void load(InputStream stream) {
		// Read errors are swallowed. If the header fails, glyphs keeps its earlier value. If a
		// later long fails, the remaining entries stay zero.
		try {
			DataInputStream dis = new DataInputStream(stream);
			dis.readByte();
			dis.readByte();
			// The count is one unsigned byte, so a font holds at most 255 glyphs.
			int count = dis.readUnsignedByte();
			glyphs = new long[count];

			for (int i = 0; i < count; i++) {
				glyphs[i] = dis.readLong();
			}
			dis.close();
		} catch (IOException e) {
		}
	}

	/** Get the horizontal advance width of a character (including spacing). */
	public final int getAdvance(char ch) {
		int idx = findIndex(ch);
		if (idx == -1) return 0;
		long g = glyphs[idx];
		return getWidth(g) + getLeftSpacing(g);
	}

	/** Get the horizontal advance for a pre-resolved glyph index. */
	private int getAdvanceAt(int idx) {
		if (idx == -1) return 0;
		long g = glyphs[idx];
		return getWidth(g) + getLeftSpacing(g);
	}

	/**
	 * Find the index of a character in the glyph table via binary search.
	 * Folds lowercase Cyrillic to uppercase and maps U+0451 to U+0401.
	 */
	private int findIndex(char ch) {
		int lo = 0;
		int hi = glyphs.length - 1;

		if (ch == 0x0451) ch = (char) 0x0401;
		// Lowercase Cyrillic is shifted down by 0x20 to its uppercase form, e.g. 0x0436 becomes
		// 0x0416. Only uppercase glyphs need to be stored.
		if (ch >= 0x0430 && ch <= 0x044F) ch = (char) (ch - 0x20);

		if (ch < getCode(glyphs[0]) || ch > getCode(glyphs[hi])) {
			return -1;
		}
		// The halving below rounds down and never reaches the top index, so that index is checked
		// here.
		if (getCode(glyphs[hi]) == ch) {
			return hi;
		}

		int mid = hi / 2;
		while (getCode(glyphs[mid]) != ch) {
			if (getCode(glyphs[mid]) > ch) {
				hi = mid;
			} else {
				lo = mid;
			}
			// Give up once the window has shrunk to two neighbours and neither holds the code.
			if (hi - lo <= 1 && getCode(glyphs[hi]) != ch && getCode(glyphs[lo]) != ch) {
				return -1;
			}
			mid = (lo + hi) / 2;
		}
		return mid;
	}

	/**
	 * Draw a character from the font atlas image.
	 * @param g graphics context
	 * @param atlas font atlas image
	 * @param ch character to draw
	 * @param x x position
	 * @param y y baseline position
	 * @param rotated if true, draw rotated by 90 degrees
	 * @return horizontal advance width
	 */
	public final int drawChar(Graphics g, Image atlas, char ch, int x, int y, boolean rotated) {
		int idx = findIndex(ch);
		if (idx != -1) {
			long gl = glyphs[idx];
			if (rotated) {
				// When rotated, the top offset moves the glyph along x instead of y.
				g.drawRegion(atlas, getX(gl), getY(gl), getWidth(gl), getHeight(gl),
					Sprite.TRANS_ROT90, x - getTopOffset(gl), y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawRegion(atlas, getX(gl), getY(gl), getWidth(gl), getHeight(gl),
					Sprite.TRANS_NONE, x, y - getHeight(gl) + getTopOffset(gl), Graphics.TOP | Graphics.LEFT);
			}
			return getAdvanceAt(idx);
		}
		return 0;
	}

	/** Bits 48-63: character code. */
	private static int getCode(long g) {
		// The char cast keeps all 16 bits unsigned, so codes up to 0xFFFF compare correctly.
		return (char) (g >> 48);
	}
	/** Bits 40-47: atlas x position. */
	private static int getX(long g) {
		return (int) ((g >> 40) & 0xFF);
	}
	/** Bits 32-39: atlas y position. */
	private static int getY(long g) {
		return (int) ((g >> 32) & 0xFF);
	}
	/** Bits 24-31: glyph width (signed byte). */
	private static int getWidth(long g) {
		// The value is read as a signed byte, so 0xFE means -2.
		return (byte) ((g >> 24) & 0xFF);
	}
	/** Bits 16-23: glyph height (signed byte). */
	private static int getHeight(long g) {
		return (byte) ((g >> 16) & 0xFF);
	}
	/** Bits 8-15: left side bearing (signed byte). */
	private static int getLeftSpacing(long g) {
		return (byte) ((g >> 8) & 0xFF);
	}
	/** Bits 0-7: top offset (signed byte). */
	private static int getTopOffset(long g) {
		return (byte) (g & 0xFF);
	}
}
