import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class NetworkWorker implements Runnable
{
    private boolean debug;
    /**
     * Volatile because cancel() sets it from another thread without holding the lock that run()
     * reads it under in its loop condition.
     */
    private volatile boolean cancelled;
    private NetworkListener listener;
    /**
     * Each command is queued together with its arguments, in order, in the arguments vector. run()
     * must pop exactly as many arguments as the queue method pushed, or later commands will read
     * the wrong values.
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
        final String appProperty;
        // JAD properties override the built-in defaults. A non-numeric id throws
        // NumberFormatException from the constructor.
        if ((appProperty = midlet.getAppProperty("Server")) != null)
        {
            this.server = appProperty.trim();
        }
        final String appProperty2;
        if ((appProperty2 = midlet.getAppProperty("RetailerId")) != null)
        {
            this.retailerId = Integer.parseInt(appProperty2.trim());
        }
        final String appProperty3;
        if ((appProperty3 = midlet.getAppProperty("TitleId")) != null)
        {
            this.titleId = Integer.parseInt(appProperty3.trim());
        }
        final String appProperty4;
        if ((appProperty4 = midlet.getAppProperty("HandsetId")) != null)
        {
            this.handsetId = Integer.parseInt(appProperty4.trim());
        }
        if (this.debug)
        {
            System.out.println("[FW] retailer=" + this.retailerId + " title=" + this.titleId + " handset=" + this.handsetId + " server=" + this.server);
        }
        // The header and URL are set before the worker thread starts, so no request can go out
        // without them.
        ServerClient.setHeader(this.retailerId, this.titleId, this.handsetId);
        ServerClient.setBaseUrl(this.server);
        (this.thread = new Thread(this)).start();
    }

    public final synchronized void queueRegister(final byte[] array, final int i, final byte[] array2, final int j, final int j2)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding register command");
        }
        this.commands.addElement(NetworkWorker.CMD_REGISTER);
        this.arguments.addElement(array);
        this.arguments.addElement(new Integer(i));
        this.arguments.addElement(array2);
        this.arguments.addElement(new Integer(j));
        this.arguments.addElement(new Integer(j2));
        // Wakes the worker, which may be blocked in wait() on this object.
        this.notify();
    }

    public final synchronized void queueLogin(final byte[] array, final int i, final byte[] array2, final int j)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding login command");
        }
        this.commands.addElement(NetworkWorker.CMD_LOGIN);
        this.arguments.addElement(array);
        this.arguments.addElement(new Integer(i));
        this.arguments.addElement(array2);
        this.arguments.addElement(new Integer(j));
        this.notify();
    }

    public final synchronized void queueCreatePersona(final byte[] array, final int i)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding create persona command");
        }
        this.commands.addElement(NetworkWorker.CMD_CREATE_PERSONA);
        this.arguments.addElement(array);
        this.arguments.addElement(new Integer(i));
        this.notify();
    }

    public final synchronized void queueUploadData(final byte[] array)
    {
        if (this.debug)
        {
            System.out.println("[FW] adding upload data command");
        }
        this.commands.addElement(NetworkWorker.CMD_UPLOAD_DATA);
        this.arguments.addElement(array);
        this.notify();
    }

    public final void cancel()
    {
        if (this.debug)
        {
            System.out.println("[FW] Cancelling");
        }
        this.cancelled = true;
        // The lock is needed only to call notify; the flag itself is set before it, outside the
        // lock.
        synchronized (this)
        {
            this.notify();
        }
    }

    /**
     * Maps lobby codes to listener codes: 5 (account occupied) gives 2, 6 (authentication) gives
     * 3, 11 gives 4, and 13 (user blocked) gives 5. Every other case gives 1, including exceptions
     * that are not LobbyException.
     */
    private int translateError(final Exception obj)
    {
        int n = 1;
        try
        {
            // Rethrowing lets the catch clauses act as a type test on the exception.
            throw obj;
        }
        catch (final LobbyException ex)
        {
            switch (ex.errorCode)
            {
                case 5:
                    n = 2;
                    break;
                case 6:
                    n = 3;
                    break;
                case 7:
                case 29:
                case 30:
                case 31:
                    n = 1;
                    break;
                case 11:
                    n = 4;
                    break;
                case 13:
                    n = 5;
                    break;
                default:
                    n = 1;
                    break;
            }
        }
        catch (final Exception ex2)
        {
        }
        if (this.debug)
        {
            System.out.println("[FW] Error translated to " + n);
        }
        return n;
    }

    public final void run()
    {
        if (this.debug)
        {
            System.out.println("[FW] In thread");
        }
        while (!this.cancelled)
        {
            byte[] array = null;
            byte[] array2 = null;
            Integer n = null;
            byte[] array3 = null;
            byte[] array4 = null;
            Integer n2 = null;
            Integer n3 = null;
            Integer n4 = null;
            // Collects before each command so the previous request's buffers are freed while heap
            // is tight.
            System.gc();
            Integer integer;
            // Commands and their arguments are removed together under the lock, so the queue
            // methods cannot interleave pushes with this pop.
            synchronized (this)
            {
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
                    integer = (Integer)this.commands.elementAt(0);
                    this.commands.removeElementAt(0);
                }
                else
                {
                    integer = NetworkWorker.CMD_NONE;
                }
                // Identity comparison works because only the static Integer instances are ever
                // queued.
                if (integer != NetworkWorker.CMD_NONE)
                {
                    if (integer == NetworkWorker.CMD_REGISTER)
                    {
                        final byte[] array6 = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        n2 = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        final byte[] array7 = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        n3 = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        n = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        array2 = array7;
                        array = array6;
                    }
                    else if (integer == NetworkWorker.CMD_LOGIN)
                    {
                        array = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        n2 = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        array2 = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        n3 = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                    }
                    else if (integer == NetworkWorker.CMD_CREATE_PERSONA)
                    {
                        array3 = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                        n4 = (Integer)this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                    }
                    else if (integer == NetworkWorker.CMD_UPLOAD_DATA)
                    {
                        array4 = (byte[])this.arguments.elementAt(0);
                        this.arguments.removeElementAt(0);
                    }
                }
            }
            // Network calls run outside the lock, so new commands can be queued during a slow
            // request.
            if (integer == NetworkWorker.CMD_NONE)
            {
                continue;
            }
            if (integer == NetworkWorker.CMD_REGISTER)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing register command. " + "email=" + new String(array, 0, n2.intValue()) + " password=***" + " dob=" + n);
                    }
                    ServerClient.setParts(array, n2.intValue(), array2, n3.intValue());
                    ServerClient.sendValue(n.intValue());
                    // Callbacks are skipped after cancel, so a finished request does not report
                    // into a torn-down session.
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
                catch (final Exception ex2)
                {
                    if (!this.cancelled)
                    {
                        if (this.debug)
                        {
                            System.out.println("[FW] Register failed");
                            System.out.println("[FW] Exception " + ex2);
                            ex2.printStackTrace();
                        }
                        NetworkListener.onRegisterError(this.translateError(ex2));
                    }
                    continue;
                }
            }
            if (integer == NetworkWorker.CMD_LOGIN)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing login command. " + "email=" + new String(array, 0, n2.intValue()) + " password=***");
                    }
                    ServerClient.setParts(array, n2.intValue(), array2, n3.intValue());
                    final byte[] fetchBytes = ServerClient.fetchBytes();
                    if (!this.cancelled)
                    {
                        NetworkListener.onLoggedIn(fetchBytes);
                        if (this.debug)
                        {
                            System.out.println("[FW] Login success");
                        }
                    }
                    continue;
                }
                catch (final Exception ex3)
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Login failed");
                    }
                    if (!this.cancelled)
                    {
                        NetworkListener.onLoginError(this.translateError(ex3));
                    }
                    continue;
                }
            }
            if (integer == NetworkWorker.CMD_CREATE_PERSONA)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing create persona command. " + "persona=" + new String(array3, 0, n4.intValue()));
                    }
                    ServerClient.setExtraData(array3, n4.intValue());
                    final byte[][] fetchByteArrays = ServerClient.fetchByteArrays();
                    if (!this.cancelled)
                    {
                        if (this.debug)
                        {
                            System.out.println("[FW] Create persona success");
                        }
                        // A null reply means the persona was created; a non-null reply lists
                        // existing personas instead.
                        if (fetchByteArrays == null)
                        {
                            NetworkListener.onPersonaCreated();
                            continue;
                        }
                        NetworkListener.onPersonas(fetchByteArrays);
                    }
                    continue;
                }
                catch (final Exception ex4)
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Create persona failed");
                    }
                    if (!this.cancelled)
                    {
                        NetworkListener.onCreatePersonaError(this.translateError(ex4));
                    }
                    continue;
                }
            }
            if (integer == NetworkWorker.CMD_UPLOAD_DATA)
            {
                try
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Processing upload data command");
                    }
                    ServerClient.uploadData(array4);
                    // Upload success is reported only after the stored URL is also followed; a
                    // failure in either step reports an error.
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
                catch (final Exception ex5)
                {
                    if (this.debug)
                    {
                        System.out.println("[FW] Upload data failed");
                    }
                    if (!this.cancelled)
                    {
                        NetworkListener.onUploadError(this.translateError(ex5));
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
        CMD_NONE = new Integer(0);
        CMD_REGISTER = new Integer(1);
        CMD_LOGIN = new Integer(2);
        CMD_CREATE_PERSONA = new Integer(3);
        CMD_UPLOAD_DATA = new Integer(4);
    }
}
