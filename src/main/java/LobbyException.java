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
        // Codes outside 0..33 throw from the array lookup, and negative codes can occur because
        // the field is a signed byte.
        return "LobbyExc-" + this.errorCode + ": " + LobbyException.MESSAGES[this.errorCode];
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
