package oracle.dbtools.common.errors;

/**
 * Marks an exception raised because a service (a database pool, mostly) can't be used, and says
 * why.
 */
public interface ServiceUnavailableTrait {

    /**
     * Why the service is unavailable.
     *
     * @return the error.
     */
    ServiceUnavailableError error();
}
