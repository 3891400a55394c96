package oracle.dbtools.http.servlet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Marks the servlet API methods that the servlet objects of this package do not support: such a
 * method does nothing (or answers null, 0 or false) and the call is logged when FINE logging is on.
 */
public final class Unimplemented {

    private Unimplemented() {
    }

    /**
     * Logs the call of an unsupported method, naming the method.
     */
    public static void unimplemented() {
        // The stack trace is only built when FINE is on.
        if (LOG.isLoggable(Level.FINE)) {
            // Frame 0 is this method; frame 1 is the unsupported method that called it.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            String caller = stack.length > 1 ? stack[1].getClassName() + "." + stack[1].getMethodName() : "unknown";
            LOG.fine("Unsupported method called: " + caller);
        }
    }

    private static final Logger LOG = Logger.getLogger(Unimplemented.class.getName());
}
