/*
 * Base type for failures to get a connection from a pool, pairing a ServiceUnavailableError kind
 * with the data source identifier involved and a translatable message. Subclasses supply
 * duplicate() and conf(). A shared selector lets retry logic pick out exceptions worth retrying,
 * and only the session-limit kind counts.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.i18n.Translatable;

public abstract class ConnectionPoolException extends TranslatableExceptionBase implements ServiceUnavailableTrait, HasConfiguration {

    private final ServiceUnavailableError error;
    private final DataSourceIdentifier id;

    /**
     * Numeric error codes named for the conditions they stand for; nothing in this class reads
     * them.
     */
    public static final int ACCOUNT_LOCKED = 28000;
    public static final int INVALID_CREDENTIALS = 1017;
    public static final int MAX_SESSIONS_EXCEEDED = 18;
    public static final int PASSWORD_EXPIRED = 28001;
    public static final int PROXY_NOT_AUTHORIZED = 28150;
    public static final int CMAN_REFUSED_BASED_ON_FILTERING_RULES = 12529;
    public static final int CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING = 12506;
    public static final int TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION = 12523;
    public static final int EXCEPTION_WHILE_GETTING_CONNECTION = 29;

    /**
     * Overload for failures with no underlying cause.
     */
    protected ConnectionPoolException(final ServiceUnavailableError error, final DataSourceIdentifier id, final Translatable msg) {
        this(error, id, msg, null);
    }

    protected ConnectionPoolException(final ServiceUnavailableError error, final DataSourceIdentifier id, final Translatable msg, final Throwable cause) {
        super(msg, cause);
        this.error = error;
        this.id = id;
    }

    /**
     * The subclasses shown return a new instance built from the same error, id and details.
     */
    public abstract ConnectionPoolException duplicate();

    public ServiceUnavailableError error() {
        return error;
    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    /**
     * Identity comparison with the one retryable kind; for example an AllConnectionsInUseException
     * built with MAX_SESSIONS_EXCEEDED returns true, while a ConfigurationDoesNotExistException
     * returns false.
     */
    public boolean isRetryable() {
        return ServiceUnavailableError.MAX_SESSIONS_EXCEEDED == error;
    }

    public static Selector<Throwable> retryableExceptions() {
        return RETRYABLE_SELECTOR;
    }

    /**
     * Stateless, so a single shared instance serves every caller.
     */
    private static final RetryableConnectionPoolExceptions RETRYABLE_SELECTOR = new RetryableConnectionPoolExceptions();

    private static final class RetryableConnectionPoolExceptions implements Selector<Throwable> {

        @Override
        public Boolean apply(final Throwable t) {
            // Any other throwable, including null, yields false because instanceof fails before
            // the cast.
            return t instanceof ConnectionPoolException && ((ConnectionPoolException) t).isRetryable();
        }

    }

    private static final long serialVersionUID = -898746002239744286L;

}
