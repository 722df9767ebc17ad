/*
 * Handles the MIDlet lifecycle. The constructor builds the game canvas. startApp fetches the
 * Display, shows the canvas unless a session exists and the listener reports a login, then starts
 * the game. pauseApp marks the canvas paused and due for a redraw. destroyApp shuts the canvas
 * down and releases all sound players.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2008 extends MIDlet
{
    public static GameCanvas game;
    public static Display display;

    public FIFA2008()
    {
        System.gc();
        FIFA2008.game = new GameCanvas(this);
    }

    public void startApp()
    {
        FIFA2008.display = Display.getDisplay(this);
        if (FIFA2008.game != null)
        {
            if (GameCanvas.session == null || !NetworkListener.isLoggedIn())
            {
                FIFA2008.display.setCurrent(FIFA2008.game);
            }
            FIFA2008.game.startGame();
        }
    }

    public void pauseApp()
    {
        if (FIFA2008.game != null)
        {
            GameCanvas.paused = true;
            GameCanvas.needsRedraw = true;
        }
    }

    public final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(final boolean unconditional)
    {
        if (FIFA2008.game != null)
        {
            GameCanvas.shutdown();
        }
        SoundPlayer.releaseAll();
        // With game cleared, later startApp or pauseApp calls do nothing.
        FIFA2008.game = null;
    }
}
