import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, pause and resume, and exit from the menu, through the real MIDlet. */
public class StartTest
{
    /**
     * This is true while any thread has a frame of className's run method. A thread that is just
     * ending may still match, so the checks after a stop use await.
     */
    private static boolean running(final String className)
    {
        for (final StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            for (final StackTraceElement frame : stack)
            {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startsPausesResumesAndExits() throws Exception
    {
        Emulator.start();
        final int[] screen = Emulator.screen();
        // The chosen item's bar, and white glyphs of the bitmap font on it.
        assertEquals(0x4080C0, screen[30 * 240 + 12] & 0xFFFFFF);
        int white = 0;
        for (int y = 26; y < 44; ++y)
        {
            for (int x = 20; x < 100; ++x)
            {
                white += (screen[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        // More than 20 white pixels in the 80x18 area means text was drawn, not just the bar.
        assertTrue(white > 20);
        assertTrue(running("GameCanvas"));

        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameCanvas.paused);
        // A pass of the thread begun before the pause may still repaint; none after it does.
        Emulator.pause(200);
        GameCanvas.needsRedraw = true;
        Emulator.pause(200);
        assertTrue(GameCanvas.needsRedraw);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(GameCanvas.paused);
        Emulator.await(() -> !GameCanvas.needsRedraw);

        // An online choice starts the session's worker; cancelling the form queues nothing.
        Emulator.choose(1);
        Emulator.command("Cancel");
        Emulator.await(() -> Emulator.current() instanceof GameCanvas);
        assertTrue(running("NetworkWorker"));

        // Item 4 leaves the game: both threads must end and the sound players must be closed.
        Emulator.choose(4);
        Emulator.await(() -> !running("GameCanvas") && !running("NetworkWorker"));
        assertEquals(Player.CLOSED, SoundPlayerTest.players()[0].getState());
    }
}
