// Stand-in for the vendor connection pool's UniversalConnectionPoolException: only the members this program calls.
package oracle.ucp;

/**
 * An error of the pool, with its error number.
 */
public class UniversalConnectionPoolException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public UniversalConnectionPoolException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public UniversalConnectionPoolException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
