// Stand-in for the vendor PKI library's security provider OraclePKIProvider: only the members this program calls.
package oracle.security.pki;

import java.security.Provider;

/**
 * The security provider named OraclePKI. Wallets are read and written by {@link OracleWallet}
 * itself, so the provider registers the name and offers no services of its own.
 */
public class OraclePKIProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public OraclePKIProvider() {
        super("OraclePKI", "1.0", "Provider of the wallet stand-in");
    }
}
