/*
 * Runs lobby requests on one background thread so callers never block. Each queue method, under
 * the object's monitor, appends a command constant to commands and its arguments to arguments,
 * then wakes the thread. run waits for work and removes the oldest command with exactly the
 * arguments that command pushed. It then calls ServerClient outside the lock and reports success,
 * or a translated error code, through the static NetworkListener callbacks. The two vectors stay
 * aligned only because each queue method pushes, and run pops, the same number of arguments in the
 * same order. cancel ends the loop and suppresses callbacks for any request still running.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class NetworkWorker implements Runnable
{
    private boolean debug;
    /**
     * Volatile because cancel writes it from the caller's thread while run reads it outside the
     * lock after each request.
     */
    private volatile boolean cancelled;
    private NetworkListener listener;
    /**
     * run compares commands by reference, so only the static CMD_ instances work here; an equal
     * new Integer would match no branch and its arguments would never be popped.
     */
    private Vector commands;
    private Vector arguments;
    private Thread thread;
    private int retailerId;
    private int titleId;
    private int handsetId;
    private String server;
    private static final Integer CMD_NONE;
    private static final Integer CMD_REGISTER;
    private static final Integer CMD_LOGIN;
    private static final Integer CMD_CREATE_PERSONA;
    private static final Integer CMD_UPLOAD_DATA;

    /**
     * The application properties Server, RetailerId, TitleId and HandsetId override the defaults.
     * A non-numeric id makes Integer.parseInt throw NumberFormatException out of the constructor
     * before the thread exists. ServerClient is configured before the thread starts, so the first
     * request sees the final header and base URL.
     */
    public NetworkWorker(final MIDlet midlet, final NetworkListener listener)
    {
        this.debug = false;
        this.commands = new Vector();
        this.arguments = new Vector();
        this.retailerId = 1;
        this.titleId = 620000;
        this.handsetId = 1;
        this.server = "dev1.lobby.example/glbs/asn1";
        this.cancelled = false;
        this.listener = listener;
        final String serverProperty;
        if ((serverProperty = midlet.getAppProperty("Server")) != null)
        {
            this.server = serverProperty.trim();
        }
        final String retailerIdProperty;
        if ((retailerIdProperty = midlet.getAppProperty("RetailerId")) != null)
        {
            this.retailerId = Integer.parseInt(retailerIdProperty.trim());
        }
        final String titleIdProperty;
        if ((titleIdProperty = midlet.getAppProperty("TitleId")) != null)
        {
            this.titleId = Integer.parseInt(titleIdProperty.trim());
        }
        final String handsetIdProperty;
        if ((handsetIdProperty = midlet.getAppProperty("HandsetId")) != null)
        {
            this.handsetId = Integer.parseInt(handsetIdProperty.trim());
        }
        if (this.debug)
        {
            System.out.println("[FW] retailer=" + this.retailerId + " title=" + this.titleId + " handset=" + this.handsetId + " server=" + this.server);
        }
        ServerClient.setHeader(this.retailerId, this.titleId, this.handsetId);
        ServerClient.setBaseUrl(this.server);
        (this.thread = new Thread(this)).start();
    }

    /**
     * Arrays are queued by reference, so changes the caller makes before the worker reads them
     * reach the request. Five arguments are pushed, matching the five pops in the register branch
     * of run.
     */
    public final synchronized void queueRegister(final byte[] email, final int emailLength, final byte[] password, final int passwordLength, final int birthDate)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding register command");
        }
        this.commands.addElement(NetworkWorker.CMD_REGISTER);
        this.arguments.addElement(email);
        this.arguments.addElement(new Integer(emailLength));
        this.arguments.addElement(password);
        this.arguments.addElement(new Integer(passwordLength));
        this.arguments.addElement(new Integer(birthDate));
        // Wakes the worker if it is waiting; the monitor this needs is held because the method is
        // synchronized.
        this.notify();
    }

    /**
     * Pushes four arguments, the register layout without the birth date.
     */
    public final synchronized void queueLogin(final byte[] email, final int emailLength, final byte[] password, final int passwordLength)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding login command");
        }
        this.commands.addElement(NetworkWorker.CMD_LOGIN);
        this.arguments.addElement(email);
        this.arguments.addElement(new Integer(emailLength));
        this.arguments.addElement(password);
        this.arguments.addElement(new Integer(passwordLength));
        this.notify();
    }

    public final synchronized void queueCreatePersona(final byte[] name, final int nameLength)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding create persona command");
        }
        this.commands.addElement(NetworkWorker.CMD_CREATE_PERSONA);
        this.arguments.addElement(name);
        this.arguments.addElement(new Integer(nameLength));
        this.notify();
    }

    /**
     * Pushes one argument, the data array, by reference.
     */
    public final synchronized void queueUploadData(final byte[] data)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding upload data command");
        }
        this.commands.addElement(NetworkWorker.CMD_UPLOAD_DATA);
        this.arguments.addElement(data);
        this.notify();
    }

    /**
     * The flag is set before notify, so a worker woken from wait sees it and leaves the loop. A
     * request already inside ServerClient is not interrupted, but run drops its result through the
     * cancelled checks. Commands still queued stay in the vectors.
     */
    public final void cancel()
    {
        if (this.debug)
        {
            System.out.println("[FW] Cancelling");
        }
        this.cancelled = true;
        synchronized (this)
        {
            this.notify();
        }
    }

    /**
     * Rethrows the exception only to dispatch on its type. A LobbyException maps codes 5, 6, 11
     * and 13 to 2, 3, 4 and 5, and every other code or exception type gives 1. For example,
     * LobbyException(6), whose message entry is Authentication Failed, becomes 3.
     */
    private int translateError(final Exception exception)
    {
        int code = 1;
        try
        {
            throw exception;
        }
        catch (final LobbyException ex)
        {
            switch (ex.errorCode)
            {
                case 5:
                    code = 2;
                    break;
                case 6:
                    code = 3;
                    break;
                case 7:
                case 29:
                case 30:
                case 31:
                    code = 1;
                    break;
                case 11:
                    code = 4;
                    break;
                case 13:
                    code = 5;
                    break;
                default:
                    code = 1;
                    break;
            }
        }
        catch (final Exception ex)
        {
        }
        if (this.debug)
        {
            System.out.println("[FW] Error translated to " + code);
        }
        return code;
    }

    public final void run()
    {
        if (this.debug)
        {
            System.out.println("[FW] In thread");
        }
        while (!this.cancelled)
        {
            // Reset on every pass, so no argument from the previous command carries into the next.
            byte[] email = null;
            byte[] password = null;
            Integer birthDate = null;
            byte[] personaName = null;
            byte[] data = null;
            Integer emailLength = null;
            Integer passwordLength = null;
            Integer personaLength = null;
            System.gc();
            Integer command;
            synchronized (this)
            {
                // Re-testing the condition after each wait covers wakeups that arrive with nothing
                // queued; interrupts are ignored and the wait resumes.
                while (this.commands.size() == 0 && !this.cancelled)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (final InterruptedException ex)
                    {
                    }
                }
                if (!this.cancelled)
                {
                    command = (Integer)this.commands.elementAt(0);
                    this.commands.removeElementAt(0);
                }
                else
                {
                    // After cancel, no arguments are popped, and the continue below reaches the
                    // loop test, which then exits.
                    command = NetworkWorker.CMD_NONE;
                }
                if (command != NetworkWorker.CMD_NONE)
                {
                    if (command == NetworkWorker.CMD_REGISTER)
                    {
                        email = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        emailLength = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        password = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        passwordLength = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        birthDate = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                    }
                    else if (command == NetworkWorker.CMD_LOGIN)
                    {
                        email = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        emailLength = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        password = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        passwordLength = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                    }
                    else if (command == NetworkWorker.CMD_CREATE_PERSONA)
                    {
                        personaName = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        personaLength = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                    }
                    else if (command == NetworkWorker.CMD_UPLOAD_DATA)
                    {
                        data = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                    }
                }
            }
            // The request runs outside the synchronized block, so queue methods and cancel are not
            // blocked during the network call.
            if (command == NetworkWorker.CMD_NONE)
            {
                continue;
            }
            if (command == NetworkWorker.CMD_REGISTER)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing register command. " + "email=" + new String(email, 0, emailLength.intValue()) + " password=***" + " dob=" + birthDate);
                    }
                    ServerClient.setCredentials(email, emailLength.intValue(), password, passwordLength.intValue());
                    ServerClient.register(birthDate.intValue());
                    // Once cancel has been called, no callback is made even if the server request
                    // completed.
                    if (!this.cancelled)
                    {
                        NetworkListener.onRegistered();
                        if (this.debug)
                        {
                            System.out.println("[FW] Register success");
                        }
                    }
                    continue;
                }
                catch (final Exception ex)
                {
                    if (!this.cancelled)
                    {
                        if (this.debug)
                        {
                            System.out.println("[FW] Register failed");
                            System.out.println("[FW] Exception " + ex);
                            ex.printStackTrace();
                        }
                        NetworkListener.onRegisterError(this.translateError(ex));
                    }
                    continue;
                }
            }
            if (command == NetworkWorker.CMD_LOGIN)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing login command. " + "email=" + new String(email, 0, emailLength.intValue()) + " password=***");
                    }
                    ServerClient.setCredentials(email, emailLength.intValue(), password, passwordLength.intValue());
                    final byte[] persona = ServerClient.login();
                    if (!this.cancelled)
                    {
                        NetworkListener.onLoggedIn(persona);
                        if (this.debug)
                        {
                            System.out.println("[FW] Login success");
                        }
                    }
                    continue;
                }
                catch (final Exception ex)
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Login failed");
                    }
                    if (!this.cancelled)
                    {
                        NetworkListener.onLoginError(this.translateError(ex));
                    }
                    continue;
                }
            }
            if (command == NetworkWorker.CMD_CREATE_PERSONA)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing create persona command. " + "persona=" + new String(personaName, 0, personaLength.intValue()));
                    }
                    ServerClient.setPersona(personaName, personaLength.intValue());
                    // A null result is reported as a plain success; otherwise the returned names
                    // go to onPersonas.
                    final byte[][] names = ServerClient.createPersona();
                    if (!this.cancelled)
                    {
                        if (this.debug)
                        {
                            System.out.println("[FW] Create persona success");
                        }
                        if (names == null)
                        {
                            NetworkListener.onPersonaCreated();
                            continue;
                        }
                        NetworkListener.onPersonas(names);
                    }
                    continue;
                }
                catch (final Exception ex)
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Create persona failed");
                    }
                    if (!this.cancelled)
                    {
                        NetworkListener.onCreatePersonaError(this.translateError(ex));
                    }
                    continue;
                }
            }
            if (command == NetworkWorker.CMD_UPLOAD_DATA)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing upload data command");
                    }
                    ServerClient.uploadData(data);
                    // Both calls must succeed before onUploadSuccess is called; an exception from
                    // either goes to onUploadError.
                    ServerClient.followStoredUrl();
                    if (!this.cancelled)
                    {
                        NetworkListener.onUploadSuccess();
                        if (this.debug)
                        {
                            System.out.println("[FW] Upload data success");
                        }
                    }
                }
                catch (final Exception ex)
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Upload data failed");
                    }
                    if (!this.cancelled)
                    {
                        NetworkListener.onUploadError(this.translateError(ex));
                    }
                }
            }
        }
        if (this.debug)
        {
            System.out.println("[FW] Out thread");
        }
    }

    static
    {
        // Identity matters: run compares with ==, so these exact instances are what the queue
        // methods add.
        CMD_NONE = new Integer(0);
        CMD_REGISTER = new Integer(1);
        CMD_LOGIN = new Integer(2);
        CMD_CREATE_PERSONA = new Integer(3);
        CMD_UPLOAD_DATA = new Integer(4);
    }
}
