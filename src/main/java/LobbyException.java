// Error raised by the lobby service, carrying a numeric error code
public final class LobbyException extends Exception
{
    private static final String[] MESSAGES;
    public byte errorCode;
    public byte[] payload;

    public LobbyException()
    {
    }

    public LobbyException(final byte errorCode)
    {
        this.errorCode = errorCode;
    }

    public final String toString()
    {
        return this.getMessage();
    }

    public final String getMessage()
    {
        // Codes outside 0..33, negative ones too as the field is a signed byte, have no text.
        return "LobbyExc-" + this.errorCode + ": " + (this.errorCode >= 0
                && this.errorCode < LobbyException.MESSAGES.length ? LobbyException.MESSAGES[this.errorCode] : "");
    }

    static
    {
        // Indexed by error code. Empty strings mark codes with no text; NetworkWorker maps codes
        // 5, 6, 7, 11, 13 and 29-31.
        MESSAGES = new String[] { "Service Blocked", "Invalid Protocol",
                "Service Not Ready", "Service Unavailable", "",
                "Account Occupied", "Authentication Failed",
                "Bad Parameter Format", "", "", "", "", "",
                "User Blocked", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "Extension Unknown",
                "Extension Error", "Extension unauthorized title",
                "Communication Error", "Unknown Error" };
    }
}
