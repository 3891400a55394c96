/*
 * Wraps a security failure met while reaching a pool process over JMX in a translatable exception,
 * keeping the original failure as its cause.
 */
package oracle.dbtools.jdbc.pools.jmx;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

public class AccessException extends TranslatableExceptionBase {
    private static final long serialVersionUID = 1L;

    /**
     * Construct the access exceptions.
     *
     * @param cause
     */
    public AccessException(Throwable cause) {
        super(JDBCPoolMessages.from("ACCESS_CONTROL_EXCEPTION"), cause);
    }
}
