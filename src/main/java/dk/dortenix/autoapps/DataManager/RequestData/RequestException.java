package dk.dortenix.autoapps.DataManager.RequestData;

/**
 * Error answer of the server: the body's code and message.
 */
public class RequestException extends Exception
{
    public final int code;

    public RequestException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    /**
     * Errors are shown with toString(), so it returns only the server's message, without the code.
     */
    @Override
    public String toString()
    {
        return getMessage();
    }
}
