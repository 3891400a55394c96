package oracle.dbtools.common.errors;

import oracle.net.ns.NetException;

public class NetExceptions {

    /**
     * Search the root causes of the cause stack to find an Oracle Net Exception.
     */
    public static boolean hasNetExceptionRootCause(Throwable throwable) {
        // True if the throwable or any cause in its chain is a NetException. The argument must not
        // be null.
        if (throwable instanceof NetException) {
            return true;
        } else {
            Throwable cause = throwable.getCause();
            if (cause == null) {
                return false;
            } else {
                return hasNetExceptionRootCause(cause);
            }
        }
    }

    /**
     * Search the root causes of the cause stack to find an Oracle Net Exception.
     */
    public static Throwable getNetExceptionRootCause(Throwable throwable) {
        // Returns the outermost NetException in the chain, or null when none is present.
        if (throwable instanceof NetException) {
            return throwable;
        } else {
            Throwable cause = throwable.getCause();
            if (cause == null) {
                return null;
            } else {
                return getNetExceptionRootCause(cause);
            }
        }
    }

}
