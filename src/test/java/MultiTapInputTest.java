import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** MultiTapInput's keypad rules. */
public class MultiTapInputTest
{
    private static String text(final boolean withMarker)
    {
        // 45 bytes hold the 43-character limit plus the marker, with room to spare.
        final byte[] bytes = new byte[45];
        return new String(bytes, 0, MultiTapInput.writeTo(bytes, 0, withMarker));
    }

    private static void keys(final String keys)
    {
        for (final char key : keys.toCharArray())
        {
            // Each typing key is consumed and returns 0.
            assertEquals(0, MultiTapInput.handleKey(key, 0));
        }
    }

    @Test
    public void cyclingCommittingAndMarkers()
    {
        MultiTapInput.init("ab".getBytes(), 0, 2, 1, 40);
        // Four presses of 2 cycle a, b, c and then the digit 2; two more wrap to a and then b.
        keys("2222");
        assertEquals("ab2\u0014", text(true));
        keys("22");
        assertEquals("abb\u0014", text(true));
        // A different key commits the pending b and starts d.
        keys("3");
        assertEquals("abbd", text(false));
        // * keeps the pending letter before its hyphen; UP takes only the pending letter.
        keys("*5");
        assertEquals(0, MultiTapInput.handleKey(-1, Canvas.UP));
        assertEquals("abbd-\u0015", text(true));
        assertEquals(Canvas.FIRE, MultiTapInput.handleKey(-5, Canvas.FIRE));
    }

    @Test
    public void pendingLetterCommitsAfterOneSecond() throws Exception
    {
        MultiTapInput.init(new byte[0], 0, 0, 1, 40);
        keys("44");
        MultiTapInput.pollEnabled();
        assertEquals("h\u0014", text(true));
        // After more than a second, pollEnabled commits the pending h, so the next 4 starts a new
        // g instead of cycling.
        Thread.sleep(1100);
        MultiTapInput.pollEnabled();
        assertEquals("h\u0015", text(true));
        keys("4");
        assertEquals("hg\u0014", text(true));
    }

    @Test
    public void numericModeHyphenBackspaceAndLengthLimit()
    {
        MultiTapInput.init(new byte[0], 0, 0, 2, 3);
        // In mode 2 keys enter digits, with * as a hyphen; the limit of 3 drops 4 and 5.
        keys("2*345");
        assertEquals("2-3\u0015", text(true));
        assertEquals(0, MultiTapInput.handleKey(-1, Canvas.UP));
        assertEquals("2-", text(false));
        MultiTapInput.init(new byte[0], 0, 0, 0, 40);
        // Mode 0 passes the action back and stores nothing.
        assertEquals(Canvas.UP, MultiTapInput.handleKey('2', Canvas.UP));
        assertEquals("", text(false));
    }
}
