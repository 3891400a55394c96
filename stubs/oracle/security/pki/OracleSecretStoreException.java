// Stand-in for the vendor PKI library's OracleSecretStoreException: only the members this program calls.
package oracle.security.pki;

/**
 * An error of the secret store, such as a secret it does not hold.
 */
public class OracleSecretStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public OracleSecretStoreException(String message) {
        super(message);
    }

    public OracleSecretStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
