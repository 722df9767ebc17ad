/*
 * Checks that ServerClient.buildQuery puts the persona and then the password, each as uppercase
 * hex, at fixed places among constant query bytes. It first takes that constant part from a query
 * built with both fields empty, then compares a filled-in query against it.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** ServerClient's query building. */
public class ServerClientTest
{
    @Test
    public void buildQueryHexEncodesPersonaAndPasswordInTheirPlaces() throws Exception
    {
        // With both fields empty, only the fixed query bytes follow the base.
        ServerClient.setCredentials(new byte[0], 0, new byte[0], 0);
        ServerClient.setPersona(new byte[0], 0);
        final byte[] fixed = ServerClient.buildQuery(new byte[0]);

        ServerClient.setCredentials("me".getBytes(), 2, new byte[] { 0x0A, (byte)0xFF }, 2);
        ServerClient.setPersona(new byte[] { 'K', (byte)0xE9 }, 2);
        final ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("http://host/page".getBytes());
        // The persona's hex goes after the first 12 constant bytes and the password's after the
        // next 3, so the empty query must be exactly 15 bytes; the email "me" appears nowhere.
        expected.write(fixed, 0, 12);
        // Each byte becomes two uppercase digits: 'K' is 0x4B and 0xE9 gives "E9".
        expected.write("4BE9".getBytes());
        expected.write(fixed, 12, 3);
        expected.write("0AFF".getBytes());
        assertArrayEquals(expected.toByteArray(), ServerClient.buildQuery("http://host/page".getBytes()));
    }
}
