/*
 * Runs the front screen: a full-screen canvas that draws a five-item menu in the bitmap font, with
 * the online status, persona, offered names and any text being typed below it. Key presses move
 * the highlight, open register or login forms, start multi-tap entry for an upload, toggle sound
 * or quit. A background loop ticks every 50 ms. On each tick it shows a queued form once the
 * canvas is on screen, and it repaints when needsRedraw is set or a pending multi-tap letter
 * commits. The static fields are shared with NetworkListener, whose callbacks set needsRedraw and
 * call openForm from the worker thread, so the constructor must run before openForm.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's front screen: a menu of the online jobs drawn in the bitmap font, with the status of
 * the online session under it. Its own thread polls text entry and repaints when asked to.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Created by choose for menu items 0 to 2 and kept; shutdown cancels its worker.
     */
    public static NetworkListener session;
    /**
     * While true, the loop neither shows forms nor repaints; it only sleeps.
     */
    public static boolean paused;
    /**
     * Set by key handling and NetworkListener.show; the loop clears it before repainting, so a
     * request made during a repaint gets another one.
     */
    public static boolean needsRedraw;
    /** The form made last, so that a resume can show it again. */
    public static FormScreen form;
    /**
     * The last canvas built; openForm hands it to each new form as the screen to return to.
     */
    private static GameCanvas canvas;
    private static Thread thread;
    /**
     * Cleared by shutdown, which ends the loop after its current sleep.
     */
    private static volatile boolean running;
    /**
     * Set by openForm and cleared by the loop once it has shown the form.
     */
    private static volatile boolean formWaiting;

    /**
     * Text ids of the menu rows; row 3 shows id 106 + 1 = 107 while sound is off.
     */
    private static final int[] LABELS = { 101, 102, 105, 106, 108 };
    private final FIFA2008 midlet;
    private final GlyphFont font;
    private final Image atlas;
    /**
     * Index of the highlighted row, kept in 0..4 by the UP and DOWN clamps.
     */
    private int choice;
    private boolean soundOn;
    /**
     * While true, every key goes to MultiTapInput instead of the menu.
     */
    private boolean typing;
    /** Entered text with room for MultiTapInput's 43 characters and its marker. */
    private final byte[] entry;

    public GameCanvas(final FIFA2008 midlet)
    {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.entry = new byte[44];
        this.soundOn = true;
        new Assets(midlet);
        new SoundPlayer(midlet);
        this.font = new GlyphFont();
        // Glyph metrics come from the binary resource; drawText pairs them with the pixel atlas
        // loaded next.
        this.font.load(midlet.getClass().getResourceAsStream("/font.bin"));
        this.atlas = Assets.loadImage("/font.png");
        SoundPlayer.loadSounds(null, 0, new String[] { "music" }, 1);
        // openForm reads this, so a form made before the first canvas exists would get a null
        // canvas.
        GameCanvas.canvas = this;
    }

    public final void startGame()
    {
        GameCanvas.paused = false;
        GameCanvas.needsRedraw = true;
        // The loop thread is started at most once; later calls only clear paused and request a
        // redraw.
        if (GameCanvas.thread == null)
        {
            GameCanvas.running = true;
            (GameCanvas.thread = new Thread(this)).start();
        }
        SoundPlayer.playMusic(0, true);
        // Shows the current form again only when logged in, when no show is already queued, and
        // when something other than this canvas is on screen.
        if (GameCanvas.session != null && NetworkListener.isLoggedIn() && GameCanvas.form != null
                && !GameCanvas.formWaiting && Display.getDisplay(this.midlet).getCurrent() != this)
        {
            GameCanvas.form.redisplay();
        }
    }

    public static void shutdown()
    {
        GameCanvas.running = false;
        if (GameCanvas.session != null)
        {
            GameCanvas.session.worker.cancel();
        }
        SoundPlayer.stopCurrent();
    }

    /**
     * Makes a form of FormScreen's mode, which returns to the canvas. The thread shows it once the
     * canvas is current, so a reply that comes before the last form has gone does not lose it.
     */
    public static void openForm(final String loginName, final int mode)
    {
        GameCanvas.form = new FormScreen(GameCanvas.canvas, loginName, mode);
        GameCanvas.formWaiting = true;
    }

    /** True while the entered text ends in a pending multi-tap character. */
    private boolean pending()
    {
        // writeTo with the marker returns the length including the marker byte, so the byte at
        // length - 1 is the marker.
        return this.entry[MultiTapInput.writeTo(this.entry, 0, true) - 1] == 0x14;
    }

    public final void run()
    {
        while (GameCanvas.running)
        {
            if (!GameCanvas.paused)
            {
                // isShown holds only while the canvas is current, so a form queued while the
                // previous form is still up waits for it to close.
                if (GameCanvas.formWaiting && this.isShown())
                {
                    GameCanvas.formWaiting = false;
                    GameCanvas.form.show(Display.getDisplay(this.midlet));
                }
                final boolean wasPending = this.pending();
                // pollEnabled runs before the second pending(), so a letter it commits on timeout
                // turns the check from pending to not pending and forces a redraw.
                if (MultiTapInput.pollEnabled() && wasPending && !this.pending())
                {
                    GameCanvas.needsRedraw = true;
                }
                if (GameCanvas.needsRedraw)
                {
                    GameCanvas.needsRedraw = false;
                    this.repaint();
                }
            }
            try
            {
                Thread.sleep(50);
            }
            catch (final InterruptedException ex)
            {
            }
        }
    }

    private void drawText(final Graphics graphics, final String text, int x, final int y)
    {
        for (int i = 0; i < text.length(); ++i)
        {
            // drawChar returns the glyph's advance, which places the next character.
            x += this.font.drawChar(graphics, this.atlas, text.charAt(i), x, y, false);
        }
    }

    protected final void paint(final Graphics graphics)
    {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0x103060);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0x4080C0);
        // The bar spans y 26 + 20·choice to 18 pixels below it, behind that row's text at y 40 +
        // 20·choice; for choice 2 it covers 66 to 83 around text at 80.
        graphics.fillRect(10, 26 + this.choice * 20, 220, 18);
        for (int i = 0; i < LABELS.length; ++i)
        {
            this.drawText(graphics, NetworkListener.text(LABELS[i] + (i == 3 && !this.soundOn ? 1 : 0)), 20, 40 + i * 20);
        }
        this.drawText(graphics, NetworkListener.status, 10, 160);
        if (NetworkListener.persona != null)
        {
            this.drawText(graphics, NetworkListener.text(112) + " " + NetworkListener.persona, 10, 180);
        }
        if (NetworkListener.offered != null)
        {
            this.drawText(graphics, NetworkListener.offered, 10, 200);
        }
        if (this.typing)
        {
            // The typed text is drawn with its marker byte.
            this.drawText(graphics, new String(this.entry, 0, MultiTapInput.writeTo(this.entry, 0, true)), 10, 240);
        }
    }

    protected final void keyPressed(final int key)
    {
        final int action = this.getGameAction(key);
        if (this.typing)
        {
            // handleKey returns FIRE only when the entry is finished.
            if (MultiTapInput.handleKey(key, action) == Canvas.FIRE)
            {
                this.typing = false;
                // writeTo without the marker gives the bare text length, so the copy holds exactly
                // the typed bytes.
                final byte[] data = new byte[MultiTapInput.writeTo(this.entry, 0, false)];
                System.arraycopy(this.entry, 0, data, 0, data.length);
                // Re-initialising on the copy in mode 0 with limit 0 means later keys pass through
                // and add nothing to entry.
                MultiTapInput.init(data, 0, 0, 0, 0);
                // A session already exists here, because typing only starts from menu item 2,
                // which creates one.
                NetworkListener.upload(data);
            }
        }
        else if (action == Canvas.UP)
        {
            this.choice = Math.max(0, this.choice - 1);
        }
        else if (action == Canvas.DOWN)
        {
            this.choice = Math.min(LABELS.length - 1, this.choice + 1);
        }
        else if (action == Canvas.FIRE)
        {
            this.choose();
        }
        GameCanvas.needsRedraw = true;
    }

    private void choose()
    {
        // Items 0 to 2 need the worker; sound and quit work without a session.
        if (this.choice < 3 && GameCanvas.session == null)
        {
            GameCanvas.session = new NetworkListener(this.midlet);
        }
        switch (this.choice)
        {
            case 0:
                openForm("", 0);
                break;
            case 1:
                // The login form starts with the e-mail of the last register or login.
                openForm(NetworkListener.email, 1);
                break;
            case 2:
                this.typing = true;
                // Mode 1 is letter entry; 40 is the length limit given to MultiTapInput.
                MultiTapInput.init(this.entry, 0, 0, 1, 40);
                break;
            case 3:
                this.soundOn = !this.soundOn;
                SoundPlayer.setEnabled(this.soundOn);
                if (this.soundOn)
                {
                    SoundPlayer.playMusic(0, true);
                }
                else
                {
                    SoundPlayer.stopCurrent();
                }
                break;
            case 4:
                this.midlet.quit();
                break;
        }
    }
}
