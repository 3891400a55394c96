package oracle.dbtools.common.install;

public class AutoInstallException extends RuntimeException
{
    /**
     * Create a RuntimeException with an exception cause.
     */
    public AutoInstallException(Throwable e)
    {
        super(e);
    }

    /**
     * Create a RuntimeException with a message.  The cause is null.
     */
    public AutoInstallException(String msg)
    {
        // Creates the exception with a null cause.
        this(msg, null);
    }

    /**
     * Create a RuntimeException with a message and exception cause.
     */
    protected AutoInstallException(String msg, Throwable cause)
    {
        // Calling msg.toString() throws NullPointerException when msg is null.
        super(msg.toString(), cause);
    }


}
