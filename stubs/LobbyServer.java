// Stand-in for the game's lobby server, which can't be had here: a single-file program on the JDK's
// HTTP server (java stubs/LobbyServer.java PORT). It reads the requests ServerClient writes, keeps
// accounts, personas and uploads in memory, answers as ServerClient reads, and serves each upload
// back at the URL it answers with. It prints a line for each request it handles.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LobbyServer
{
    static final class Account
    {
        String password;
        String persona;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, String> personaOwners = new HashMap<>();
    static final List<byte[]> uploads = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/glbs/asn1", LobbyServer::lobby);
        server.createContext("/stored/", LobbyServer::stored);
        server.start();
        System.out.println("lobby stand-in listening on port " + args[0]);
    }

    static String field(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, "ISO-8859-1");
    }

    static synchronized void lobby(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte(0x03);
        try
        {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            if (in.readByte() != 0x03 || in.readByte() != 0x4B)
            {
                throw new IOException("not a lobby request");
            }
            in.readFully(new byte[12]);
            int request = in.readInt();
            in.readInt();
            int operation = in.readByte();
            String email = field(in);
            String password = field(in);
            Account account = accounts.get(email);
            boolean known = account != null && account.password.equals(password);
            out.writeByte(0x4C);
            if (request == 100 && operation == 1)
            {
                int birthDate = in.readInt();
                if (account != null)
                {
                    refuse(out, 5, "register " + email + ": account occupied");
                }
                else
                {
                    account = new Account();
                    account.password = password;
                    accounts.put(email, account);
                    out.writeByte(1);
                    System.out.println("register " + email + " born " + birthDate + ": ok");
                }
            }
            else if (!known)
            {
                refuse(out, 6, "operation " + request + "/" + operation + " " + email + ": authentication failed");
            }
            else if (request == 100 && operation == 3)
            {
                String persona = account.persona == null ? "" : account.persona;
                out.writeByte(3);
                out.writeByte(persona.length());
                out.writeBytes(persona);
                System.out.println("login " + email + ": ok, persona '" + persona + "'");
            }
            else if (request == 100 && operation == 2)
            {
                String persona = field(in);
                String owner = personaOwners.get(persona);
                if (owner != null && !owner.equals(email))
                {
                    List<String> offered = new ArrayList<>();
                    for (int n = 1; offered.size() < 3; ++n)
                    {
                        if (!personaOwners.containsKey(persona + n))
                        {
                            offered.add(persona + n);
                        }
                    }
                    out.writeByte(0x7F);
                    out.writeByte(5);
                    out.writeByte(offered.size());
                    for (String name : offered)
                    {
                        out.writeByte(name.length());
                        out.writeBytes(name);
                    }
                    System.out.println("persona " + email + " '" + persona + "': taken, offered " + offered);
                }
                else
                {
                    personaOwners.remove(account.persona);
                    personaOwners.put(persona, email);
                    account.persona = persona;
                    out.writeByte(2);
                    System.out.println("persona " + email + " '" + persona + "': ok");
                }
            }
            else if (request == 101 && operation == 1)
            {
                String persona = field(in);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                uploads.add(data);
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stored/" + uploads.size();
                out.writeByte(1);
                out.writeByte(url.length());
                out.writeBytes(url);
                System.out.println("upload " + email + " persona '" + persona + "': " + data.length + " bytes at " + url);
            }
            else
            {
                throw new IOException("unknown operation " + request + "/" + operation);
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // A request it can't read: 0x80, the code for an invalid protocol, and the reason.
            reply.reset();
            String reason = ex.toString();
            out.writeByte(0x03);
            out.writeByte(0x80);
            out.writeByte(1);
            out.writeByte(Math.min(reason.length(), 255));
            out.writeBytes(reason.substring(0, Math.min(reason.length(), 255)));
            System.out.println("unreadable request: " + reason);
        }
        send(exchange, reply.toByteArray());
    }

    static void refuse(DataOutputStream out, int code, String line) throws IOException
    {
        out.writeByte(0x7F);
        out.writeByte(code);
        System.out.println(line);
    }

    static synchronized void stored(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        System.out.println("GET " + path);
        try
        {
            send(exchange, uploads.get(Integer.parseInt(path.substring("/stored/".length())) - 1));
        }
        catch (RuntimeException ex)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
