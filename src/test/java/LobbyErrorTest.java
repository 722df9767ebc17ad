/*
 * Checks lobby error messages and how the worker maps lobby error codes to listener codes. A local
 * HTTP server on port 8642 answers every request with a fixed four-byte reply whose last byte is
 * the current code. The test submits the login form and waits for the status text that
 * NetworkListener.showError produces.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Lobby error codes: their messages, and what the worker makes of them for the listener. */
public class LobbyErrorTest
{
    private static HttpServer server;
    /**
     * Volatile because the server thread reads it while the test thread sets it.
     */
    private static volatile int code;

    @BeforeClass
    public static void start() throws Exception
    {
        // Refuses every request with the lobby error code the test sets.
        server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            final byte[] reply = { 0x03, 0x4C, 0x7F, (byte)code };
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        Emulator.start();
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    @Test
    public void knownCodeHasItsMessage()
    {
        assertEquals("LobbyExc-13: User Blocked", new LobbyException((byte)13).getMessage());
    }

    @Test
    public void workerTranslatesLobbyCodesForTheListener() throws Exception
    {
        // 11 gives 4 (request refused), 13 gives 5 (user blocked), an unmapped code 1 (failure).
        final int[][] cases = { { 11, 4 }, { 13, 5 }, { 20, 1 } };
        for (final int[] lobbyCode : cases)
        {
            code = lobbyCode[0];
            // Menu item 1 opens the login form; field 0 is the e-mail.
            Emulator.choose(1);
            Emulator.await(() -> Emulator.current() instanceof Form);
            ((TextField)((Form)Emulator.current()).get(0)).setString("me@example.org");
            Emulator.command("OK");
            final String expected = NetworkListener.text(lobbyCode[1] + 1);
            Emulator.await(() -> NetworkListener.status.equals(expected));
        }
    }
}
