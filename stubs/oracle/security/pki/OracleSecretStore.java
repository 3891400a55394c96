// Stand-in for the vendor PKI library's OracleSecretStore: only the members this program calls.
package oracle.security.pki;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.crypto.spec.SecretKeySpec;

/**
 * The secrets of a wallet by alias. Each secret is a secret-key entry of the wallet's PKCS#12 key
 * store, holding the UTF-8 bytes of the secret's characters.
 */
public class OracleSecretStore {

    private final KeyStore store;

    private final char[] password;

    OracleSecretStore(KeyStore store, char[] password) {
        this.store = store;
        this.password = password;
    }

    KeyStore keyStore() {
        return store;
    }

    public Enumeration<String> internalAliases() throws OracleSecretStoreException {
        try {
            return Collections.enumeration(Collections.list(store.aliases()));
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot list the secrets", e);
        }
    }

    public char[] getSecret(String alias) throws OracleSecretStoreException {
        try {
            KeyStore.Entry entry = store.getEntry(alias, new KeyStore.PasswordProtection(password));
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new OracleSecretStoreException("No secret " + alias);
            }
            byte[] bytes = ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded();
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
            char[] secret = Arrays.copyOf(chars.array(), chars.limit());
            Arrays.fill(bytes, (byte) 0);
            return secret;
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot read the secret " + alias, e);
        }
    }

    public void setSecret(String alias, char[] secret) throws OracleSecretStoreException {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(secret));
        byte[] bytes = Arrays.copyOf(encoded.array(), encoded.limit());
        try {
            store.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(bytes, "AES")),
                    new KeyStore.PasswordProtection(password));
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot store the secret " + alias, e);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public void deleteSecret(String alias) throws OracleSecretStoreException {
        try {
            store.deleteEntry(alias);
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot delete the secret " + alias, e);
        }
    }
}
