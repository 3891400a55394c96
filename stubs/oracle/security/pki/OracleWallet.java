// Stand-in for the vendor PKI library's OracleWallet: only the members this program calls.
package oracle.security.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A wallet: a PKCS#12 key store of secrets. An auto-login wallet is one with an empty password, so
 * it opens without one.
 */
public class OracleWallet {

    private static final char[] AUTO_LOGIN = new char[0];

    private KeyStore store;

    private char[] password = AUTO_LOGIN;

    public OracleWallet() {
    }

    /**
     * Reads the wallet from its bytes; a null password opens an auto-login wallet.
     */
    public void setWalletArray(InputStream in, char[] password) throws IOException {
        char[] pass = password == null ? AUTO_LOGIN : password.clone();
        try {
            KeyStore read = KeyStore.getInstance("PKCS12");
            read.load(in, pass);
            this.store = read;
            this.password = pass;
        } catch (GeneralSecurityException e) {
            throw new IOException("Not a wallet this program can read", e);
        }
    }

    /**
     * Makes this an empty auto-login wallet.
     */
    public void createSSO() throws IOException {
        try {
            KeyStore created = KeyStore.getInstance("PKCS12");
            created.load(null, null);
            this.store = created;
            this.password = AUTO_LOGIN;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot make a wallet", e);
        }
    }

    /**
     * The bytes of the wallet, under the password it was read or made with (empty for auto-login).
     */
    public InputStream getWalletArray(boolean autoLogin) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            keyStore().store(out, password);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot write the wallet", e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    public OracleSecretStore getSecretStore() throws IOException {
        return new OracleSecretStore(keyStore(), password);
    }

    /**
     * Takes the secrets of the store as this wallet's.
     */
    public void setSecretStore(OracleSecretStore secretStore) throws IOException {
        this.store = secretStore.keyStore();
    }

    private KeyStore keyStore() throws IOException {
        if (store == null) {
            throw new IOException("The wallet is empty: read one or create one first");
        }
        return store;
    }
}
