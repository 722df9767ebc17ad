/*
 * Runs the MIDlet from its JAD in the headless emulator on a 240x320 screen and lets test classes
 * act on it as a user would. Test classes call start in their setup and then use the helpers to
 * wait on conditions, press keys or game actions, pick menu items, press commands by label, or
 * capture the screen. Every wait polls every 20 ms and fails with an AssertionError after 10
 * seconds.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet from the JAD in the headless emulator and drives it as a user would. */
final class Emulator
{
    static void start()
    {
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "midlet-game.jad", "--resizableDevice", "240", "320", "FIFA2008" });
        // start returns only once the menu canvas is current.
        await(() -> current() instanceof GameCanvas);
    }

    static void await(final java.util.function.BooleanSupplier condition)
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); )
        {
            if (System.currentTimeMillis() > end)
            {
                // Fails the calling test instead of hanging when the condition never holds.
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }

    static void pause(final long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (final InterruptedException ex)
        {
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        // Returns null until the MIDlet is registered, so await can poll from launch.
        return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
    }

    static void key(final int code)
    {
        display().keyPressed(code);
    }

    static void action(final int gameAction)
    {
        // Needs a Canvas on screen; the cast fails on a form.
        key(((Canvas)current()).getKeyCode(gameAction));
    }

    /** Takes menu item i from the top of the menu, once the canvas shows. */
    static void choose(final int item)
    {
        await(() -> current() instanceof GameCanvas);
        // Five UP presses reach row 0 from any of the five rows, since the canvas clamps at 0.
        for (int i = 0; i < 5; ++i)
        {
            action(Canvas.UP);
        }
        for (int i = 0; i < item; ++i)
        {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    /** Presses the soft key of the current screen's command with this label, once it shows. */
    static void command(final String label) throws Exception
    {
        // getCommands is not public, so it is reached by reflection.
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Retries on every pause, because the screen with the command may not be current yet.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pause(20))
        {
            final Displayable screen = current();
            for (final Object command : (Vector<?>)commands.invoke(screen))
            {
                if (((Command)command).getLabel().equals(label))
                {
                    display().commandAction((Command)command, screen);
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** What the current screen shows, painted as the device paints it. */
    static int[] screen()
    {
        final Image image = Image.createImage(240, 320);
        // The current screen is painted into an off-screen image as the device would paint it.
        display().paint(image.getGraphics());
        final int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
