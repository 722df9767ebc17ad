import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.midlet.MIDlet;

/**
 * The online session: takes what the forms and the canvas ask for to NetworkWorker, and keeps what
 * its callbacks report for the canvas to show. The callbacks run on the worker's thread.
 */
public final class NetworkListener
{
    public final NetworkWorker worker;
    /** The last result or error text, the persona once known, and the names the server offered. */
    public static String status = "";
    public static String persona;
    public static String offered;
    /** The e-mail of the last register or login, which the login form starts with. */
    public static String email = "";
    private static String requestedPersona;
    private static boolean loggedIn;
    /** The text resource, one "id=text" line per id, read once. */
    private static String texts;

    public NetworkListener(final MIDlet midlet)
    {
        this.worker = new NetworkWorker(midlet, this);
    }

    private static NetworkWorker worker()
    {
        // A request before the canvas has created the session throws NullPointerException here.
        return GameCanvas.session.worker;
    }

    /**
     * Copies text id into dest at offset and returns its length, 0 for an unknown id. Only one
     * language ships, so the language is not read.
     */
    public static int loadText(final char[] dest, final int offset, final int id, final int language)
    {
        if (NetworkListener.texts == null)
        {
            // The leading newline lets the first line match the "\n" + id + "=" search like every
            // other line.
            final StringBuffer buffer = new StringBuffer("\n");
            try
            {
                final InputStream stream = NetworkListener.class.getResourceAsStream("/text.txt");
                final InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                // If reading fails, texts keeps whatever was read and is never read again. A
                // missing resource leaves every id unknown.
                for (int c; (c = reader.read()) >= 0;)
                {
                    buffer.append((char)c);
                }
                reader.close();
            }
            catch (final Exception ex)
            {
            }
            NetworkListener.texts = buffer.toString();
        }
        // Searching with the newline and '=' keeps id 1 from matching the line of id 11.
        int start = NetworkListener.texts.indexOf("\n" + id + "=");
        if (start < 0)
        {
            return 0;
        }
        // The text starts after the first '=', so a text may itself contain '='.
        start = NetworkListener.texts.indexOf('=', start) + 1;
        int end = NetworkListener.texts.indexOf('\n', start);
        if (end < 0)
        {
            end = NetworkListener.texts.length();
        }
        // A text longer than the room left in dest throws. text() gives room for 128 characters.
        NetworkListener.texts.getChars(start, end, dest, offset);
        return end - start;
    }

    public static String text(final int id)
    {
        final char[] buffer = new char[128];
        // An unknown id gives an empty string.
        return new String(buffer, 0, loadText(buffer, 0, id, 0));
    }

    public static boolean isLoggedIn()
    {
        return NetworkListener.loggedIn;
    }

    private static void show(final String text)
    {
        NetworkListener.status = text;
        // Callbacks set the status on the worker's thread, and the canvas thread repaints on its
        // next poll.
        GameCanvas.needsRedraw = true;
    }

    /** Error codes 1 to 5 from NetworkWorker's translateError have the texts 2 to 6. */
    private static void showError(final int code)
    {
        // For example, lobby code 11 arrives as 4 and shows text 5.
        show(text(code + 1));
    }

    public static void register(final String email, final long birthDate, final String password)
    {
        // A null email queues nothing and leaves the status as it was.
        if (email != null)
        {
            // getBytes uses the platform's default encoding.
            final byte[] emailBytes = email.getBytes();
            final byte[] passwordBytes = password.getBytes();
            NetworkListener.email = email;
            show(text(109));
            // The cast keeps only the low 32 bits of birthDate.
            worker().queueRegister(emailBytes, emailBytes.length, passwordBytes, passwordBytes.length, (int)birthDate);
        }
    }

    public static void login(final String email, final String password)
    {
        if (email != null)
        {
            final byte[] emailBytes = email.getBytes();
            final byte[] passwordBytes = password.getBytes();
            NetworkListener.email = email;
            show(text(109));
            worker().queueLogin(emailBytes, emailBytes.length, passwordBytes, passwordBytes.length);
        }
    }

    public static void createPersona(final String name)
    {
        if (name != null)
        {
            final byte[] nameBytes = name.getBytes();
            NetworkListener.requestedPersona = name;
            show(text(109));
            worker().queueCreatePersona(nameBytes, nameBytes.length);
        }
    }

    public static void upload(final byte[] data)
    {
        show(text(109));
        worker().queueUploadData(data);
    }

    public static void onRegistered()
    {
        show(text(110));
        // The login form opens with the e-mail just registered already filled in.
        GameCanvas.openForm(NetworkListener.email, 1);
    }

    public static void onRegisterError(final int code)
    {
        showError(code);
    }

    /** A null persona means the account has none yet, so the persona form opens. */
    public static void onLoggedIn(final byte[] persona)
    {
        NetworkListener.loggedIn = true;
        NetworkListener.persona = persona == null ? null : new String(persona);
        show(text(111));
        if (persona == null)
        {
            GameCanvas.openForm("", 2);
        }
        else
        {
            // Uploads carry the persona that ServerClient otherwise has only from a persona request.
            ServerClient.setPersona(persona, persona.length);
        }
    }

    public static void onLoginError(final int code)
    {
        showError(code);
    }

    public static void onPersonaCreated()
    {
        // The requested name becomes the persona only now that the server has accepted it, and the
        // old offers are dropped.
        NetworkListener.persona = NetworkListener.requestedPersona;
        NetworkListener.offered = null;
        show(text(116));
    }

    /** The name asked for is taken; the names offered instead are kept and the form opens again. */
    public static void onPersonas(final byte[][] names)
    {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < names.length; ++i)
        {
            // Each name is followed by a space, so the text ends in one: "Keeper1 Keeper2 Keeper3
            // " in OnlineTest.
            buffer.append(new String(names[i])).append(' ');
        }
        NetworkListener.offered = buffer.toString();
        show(text(113));
        GameCanvas.openForm("", 2);
    }

    public static void onCreatePersonaError(final int code)
    {
        showError(code);
    }

    public static void onUploadSuccess()
    {
        show(text(115));
    }

    public static void onUploadError(final int code)
    {
        showError(code);
    }
}
