/*
 * Drives the online jobs end to end through the forms and the canvas against a lobby server
 * process on port 8642. A daemon thread gathers the process output into log, and tests wait for
 * given lines there. Tests run in name order, so logIn runs first, followed by persona, register
 * and upload. The emulator and lobby stay up across tests, so accounts and personas made earlier
 * persist. Screens are recognised by form title text ids: 101 for register, 102 for login and 119
 * for persona.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs driven through the forms and the canvas, against the lobby stand-in. The log-in
 * test runs first, before any other test has logged in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    private static Process lobby;
    /**
     * Guarded by its own monitor, because the reader thread adds lines while tests scan them.
     */
    private static final List<String> log = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception
    {
        lobby = new ProcessBuilder("java", "stubs/LobbyServer.java", "8642").redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(lobby.getInputStream()));
        final Thread thread = new Thread(() -> {
            try
            {
                for (String line; (line = reader.readLine()) != null; )
                {
                    synchronized (log)
                    {
                        log.add(line);
                    }
                }
            }
            catch (final Exception ex)
            {
            }
        });
        thread.setDaemon(true);
        thread.start();
        // Waits until the server is listening before launching the game.
        awaitLog("listening");
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        lobby.destroy();
        lobby.waitFor();
    }

    private static String awaitLog(final String text)
    {
        // A one-slot array lets the lambda store the match; the last matching line wins.
        final String[] found = new String[1];
        Emulator.await(() -> {
            synchronized (log)
            {
                for (final String line : log)
                {
                    if (line.contains(text))
                    {
                        found[0] = line;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static int logSize()
    {
        synchronized (log)
        {
            return log.size();
        }
    }

    /** Waits for a form with this title and returns it. */
    private static Form form(final int titleId)
    {
        Emulator.await(() -> Emulator.current() instanceof Form && NetworkListener.text(titleId).equals(Emulator.current().getTitle()));
        return (Form)Emulator.current();
    }

    private static void awaitStatus(final int id)
    {
        Emulator.await(() -> NetworkListener.status.equals(NetworkListener.text(id)));
    }

    private static void fillRegister(final String email, final boolean withDate)
    {
        final Form form = form(101);
        ((TextField)form.get(0)).setString(email);
        ((DateField)form.get(1)).setDate(withDate ? new Date(631152000000L) : null);
        ((TextField)form.get(2)).setString("secret");
    }

    /** Registers on the register form, then logs in on the login form that opens. */
    private static void registerAndLogIn(final String email) throws Exception
    {
        Emulator.choose(0);
        fillRegister(email, true);
        Emulator.command("OK");
        ((TextField)form(102).get(1)).setString("secret");
        Emulator.command("OK");
        Emulator.await(NetworkListener::isLoggedIn);
    }

    private static void createPersona(final String name) throws Exception
    {
        ((TextField)form(119).get(0)).setString(name);
        Emulator.command("OK");
    }

    @Test
    public void register() throws Exception
    {
        Emulator.choose(0);
        form(101);
        // Taken after Cancel is pressed, so any later lobby line would show a request.
        final int before = logSize();
        Emulator.command("Cancel");

        Emulator.choose(0);
        fillRegister("reg@example.org", false);
        final Displayable registerForm = Emulator.current();
        Emulator.command("OK");
        Emulator.pause(300);
        // Without a date, OK keeps the form up and the lobby logs nothing within 300 ms.
        assertSame(registerForm, Emulator.current());
        assertEquals(before, logSize());

        ((DateField)((Form)registerForm).get(1)).setDate(new Date(631152000000L));
        Emulator.command("OK");
        // The lobby logs the birth date in seconds, the set milliseconds divided by 1000.
        awaitLog("register reg@example.org born 631152000: ok");
        awaitStatus(110);
        assertEquals("reg@example.org", ((TextField)form(102).get(0)).getString());
        Emulator.command("Cancel");

        Emulator.choose(0);
        fillRegister("reg@example.org", true);
        Emulator.command("OK");
        // Registering the same e-mail again shows text 3, that is, listener error code 2.
        awaitStatus(3);
    }

    @Test
    public void logIn() throws Exception
    {
        Emulator.choose(0);
        fillRegister("login@example.org", true);
        Emulator.command("OK");
        ((TextField)form(102).get(1)).setString("wrong");
        Emulator.command("OK");
        // A wrong password shows text 4, that is, error code 3.
        awaitStatus(4);
        assertFalse(NetworkListener.isLoggedIn());

        // The login form starts with the e-mail from the failed attempt.
        Emulator.choose(1);
        assertEquals("login@example.org", ((TextField)form(102).get(0)).getString());
        ((TextField)form(102).get(1)).setString("secret");
        Emulator.command("OK");
        // An account with no persona is sent to the persona form once logged in.
        form(119);
        assertTrue(NetworkListener.isLoggedIn());
        Emulator.command("Cancel");
    }

    @Test
    public void persona() throws Exception
    {
        registerAndLogIn("first@example.org");
        createPersona("Keeper");
        awaitStatus(116);
        assertEquals("Keeper", NetworkListener.persona);

        registerAndLogIn("second@example.org");
        createPersona("Keeper");
        // A taken name yields three offered names, and the persona form opens again.
        awaitStatus(113);
        assertEquals("Keeper1 Keeper2 Keeper3 ", NetworkListener.offered);
        form(119);
        Emulator.command("Cancel");
    }

    private static void upload(final String expected) throws Exception
    {
        Emulator.choose(2);
        // g (4), o (666), a (2), l (555): a different key commits the letter pending before it.
        for (final char key : "46662555".toCharArray())
        {
            Emulator.key(key);
        }
        Emulator.action(Canvas.FIRE);
        final String line = awaitLog(expected);
        // The lobby line ends with the URL of the stored data, which is fetched below and must
        // hold the typed bytes.
        final String url = line.substring(line.indexOf("http://"));
        awaitLog("GET " + new URL(url).getPath());
        awaitStatus(115);
        try (InputStream stream = new URL(url).openStream())
        {
            assertArrayEquals("goal".getBytes(), stream.readAllBytes());
        }
    }

    @Test
    public void upload() throws Exception
    {
        registerAndLogIn("up@example.org");
        createPersona("Striker");
        awaitStatus(116);
        upload("upload up@example.org persona 'Striker': 4 bytes at ");

        // A fresh log-in of an account that has a persona still carries it, after another
        // account's persona request.
        registerAndLogIn("other@example.org");
        createPersona("Winger");
        awaitStatus(116);
        Emulator.choose(1);
        ((TextField)form(102).get(0)).setString("up@example.org");
        ((TextField)form(102).get(1)).setString("secret");
        Emulator.command("OK");
        awaitLog("login up@example.org: ok, persona 'Striker'");
        // The second stored upload takes path /stored/2.
        upload("upload up@example.org persona 'Striker': 4 bytes at http://localhost:8642/stored/2");
    }
}
