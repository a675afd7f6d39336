package dk.dortenix.autoapps.UtilityGroup;

/**
 * Error with a message for the user; errors are shown with toString(), so it returns the message.
 */
public class ApplicationException extends Exception
{
    public ApplicationException(String message)
    {
        super(message);
    }

    /**
     * Utility.context must be set first. The text is resolved once, here, in the current
     * configuration.
     */
    public ApplicationException(int messageResource)
    {
        this(Utility.context.getString(messageResource));
    }

    @Override
    public String toString()
    {
        return getMessage();
    }
}
