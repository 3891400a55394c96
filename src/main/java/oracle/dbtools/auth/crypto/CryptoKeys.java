/*
 * Holds an AES key and an HmacSHA512 key as SecretKeySpec objects, and builds or derives them. The
 * injected constructor decodes base64 password properties through a Builder and takes each missing
 * one from FallbackCryptoKeys. A fresh Builder starts from two random 16-byte keys, so any key
 * left unset stays random. derive runs PBKDF2WithHmacSHA1 with the tenant text as password and
 * each current key's bytes as salt. cipher and mac supply new JCA instances that CryptoProvider
 * uses with these keys.
 */
package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Holds the encryption and MAC keys. Keys can be derived from a text value using PBKDF2WithHmacSHA1 with:
 *
 * <ul>
 * <li>{@value #KEY_DERIVATION_ITERATIONS} iterations,
 * <li>the existing key as salt,
 * <li>a 256 bit derived key length.
 * </ul>
 *
 * Supported keys:
 *
 * <ul>
 * <li>Encryption ({@link KeyAlgorithm#ENCRYPTION}): an AES key, generated keys are byte[16].
 * <li>Mac ({@link KeyAlgorithm#MAC}): an HmacSHA512 key, generated keys are byte[16].
 * </ul>
 */
@Provides(CryptoKeys.class)
public class CryptoKeys {
    /**
     * Each constant pairs a full JCA algorithm name with generating random key bytes and wrapping
     * raw bytes as a key of that algorithm's family.
     */
    public enum KeyAlgorithm {
        ENCRYPTION(ENC_ALGORITHM), MAC(MAC_ALGORITHM);

        private String algorithm;

        private KeyAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String algorithm() {
            return algorithm;
        }

        public Key generate() {
            // KEY_SIZE is 16, so a generated AES key is 128-bit and a generated MAC key is also 16
            // bytes.
            byte[] bytes = new byte[KEY_SIZE];
            new SecureRandom().nextBytes(bytes);
            return toKey(bytes);
        }

        public Key toKey(byte[] keyMaterial) {
            // SecretKeySpec takes the family rather than the transformation, so
            // "AES/CBC/PKCS5Padding" becomes "AES" while "HmacSHA512" is kept whole.
            String algoFamily = CryptoKeys.family(algorithm);
            SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, algoFamily);
            return keySpec;
        }
    }

    private final Key encryptionKey;
    private final Key macKey;

    private static final String ENC_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION_ALGO = "PBKDF2WithHmacSHA1";
    private static final int KEY_DERIVATION_ITERATIONS = 65536;
    /**
     * 256 bits gives 32-byte derived keys, so a derived AES key is 256-bit while a generated one
     * is 128-bit.
     */
    private static final int KEY_DERIVATION_LENGTH = 256;
    private static final int KEY_SIZE = 16;
    private static final String MAC_ALGORITHM = "HmacSHA512";

    @Inject
    public CryptoKeys(@Optional @Named("security.crypto.enc.password") String encryptionKey,
            @Optional @Named("security.crypto.mac.password") String macKey, FallbackCryptoKeys fallback) {
        // builder() has already generated two random keys; each branch below replaces one of them.
        Builder b = builder();

        // A non-null property is treated as base64, decoded, and wrapped as the key.
        if (encryptionKey != null) {
            b.encryptionKey(encryptionKey);
        } else {
            // The fallback's Key object is assigned straight to the builder field; it is not
            // passed through a setter.
            b.encryptionKey = fallback.cryptoKeys().encryptionKey;
        }
        if (macKey != null) {
            b.macKey(macKey);
        } else {
            b.macKey = fallback.cryptoKeys().macKey;
        }

        // The keys are built into a temporary instance and then copied, because this constructor
        // must set the final fields itself.
        CryptoKeys keys = b.build();
        this.encryptionKey = keys.encryptionKey;
        this.macKey = keys.macKey;
    }

    /**
     * Leaves both keys null; CryptoProvider rejects such an instance with
     * IllegalArgumentException.
     */
    public CryptoKeys() {
        this.encryptionKey = null;
        this.macKey = null;
    }

    protected CryptoKeys(Key encryptionKey, Key macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    /**
     * Derives the crypto keys using the attribute passed in. Typically this could be a tenant_id.
     *
     * @param tenantKey the tenant key to derive the keys from.
     *
     * @return the new derived {@link CryptoKeys}.
     */
    public final CryptoKeys derive(String tenantKey) {
        // Both keys use the same tenant text but different salts, namely the current encryption
        // key and the current MAC key, so the derived keys differ; a null tenantKey fails in
        // toCharArray with NullPointerException.
        try {
            return this
                    .modify()
                    .encryptionKey(concat(encryptionKey(), tenantKey))
                    .macKey(concat(macKey(), tenantKey))
                    .build();
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            // The checked JCA exceptions are rethrown as an unchecked IllegalStateException, so
            // callers of derive need no try block.
            throw new IllegalStateException(e);
        }
    }

    public Key encryptionKey() {
        return encryptionKey;
    }

    /**
     * Two instances are equal when each key pair is equal by the Key's own equals, or both keys
     * are null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CryptoKeys))
            return false;
        CryptoKeys other = (CryptoKeys) obj;
        if (encryptionKey == null) {
            if (other.encryptionKey() != null)
                return false;
        } else if (!encryptionKey.equals(other.encryptionKey()))
            return false;
        if (macKey == null) {
            if (other.macKey() != null)
                return false;
        } else if (!macKey.equals(other.macKey()))
            return false;
        return true;
    }

    /**
     * Mixes the same two fields that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((encryptionKey == null) ? 0 : encryptionKey.hashCode());
        result = prime * result + ((macKey == null) ? 0 : macKey.hashCode());
        return result;
    }

    public Key macKey() {
        return macKey;
    }

    /**
     * Creates a new {@link Builder} for changing existing {@link CryptoKeys}.
     *
     * @return the {@link Builder}.
     */
    public Builder modify() {
        // Unlike builder(), this starts from the current keys, so only keys that are set again
        // will change.
        return new Builder(encryptionKey, macKey);
    }

    /**
     * A new Cipher is returned on each call, because a Cipher keeps state between init and
     * doFinal.
     */
    Cipher cipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        String algo = KeyAlgorithm.ENCRYPTION.algorithm();
        return Cipher.getInstance(algo);
    }

    Mac mac() throws NoSuchAlgorithmException {
        String algo = KeyAlgorithm.MAC.algorithm();
        return Mac.getInstance(algo);
    }

    private final byte[] concat(Key key, String text)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The tenant text is the PBE password and the existing key's encoded bytes are the salt,
        // run for 65536 iterations.
        KeySpec spec = new PBEKeySpec(text.toCharArray(), key.getEncoded(), KEY_DERIVATION_ITERATIONS,
                KEY_DERIVATION_LENGTH);
        SecretKeyFactory f = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGO);
        // The derived secret's encoded form is 256 bits, that is 32 bytes, of key material.
        return f.generateSecret(spec).getEncoded();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the algorithm family for a given algorithm. For e.g. AES is the family for AES/CBC/PKCS5Padding.
     *
     * @param algo the algorithm.
     *
     * @return the family portion.
     */
    private static String family(String algo) {
        // For "AES/CBC/PKCS5Padding" the slash is at index 3, giving "AES"; a name without a slash
        // is returned unchanged.
        int slash = algo.indexOf('/');
        if (slash == -1) {
            return algo;
        }
        return algo.substring(0, slash);
    }

    /**
     * A builder to create a new {@link CryptoKeys}.
     */
    public static class Builder {
        private Key encryptionKey;
        private Key macKey;

        /**
         * Private, so outside code reaches it only through builder(), which always begins with
         * random keys.
         */
        private Builder() {
            this(KeyAlgorithm.ENCRYPTION.generate(), KeyAlgorithm.MAC.generate());
        }

        private Builder(Key encryptionKey, Key macKey) {
            this.encryptionKey = encryptionKey;
            this.macKey = macKey;
        }

        public CryptoKeys build() {
            return new CryptoKeys(encryptionKey, macKey);
        }

        public Builder encryptionKey(byte[] value) {
            // Null bytes are rejected here, while the String overloads treat null as leaving the
            // key unchanged.
            Objects.requireNonNull(value);
            encryptionKey = KeyAlgorithm.ENCRYPTION.toKey(value);
            return this;
        }

        /**
         * A null string leaves the current key in place; otherwise the base64 text is decoded and
         * wrapped as an AES key.
         */
        public Builder encryptionKey(String encryptionKey) {
            if (encryptionKey != null) {
                byte[] bytes = Base64.safeBase64ToByteArray(encryptionKey);
                return encryptionKey(bytes);
            } else {
                return this;
            }
        }

        public Builder generateEncryptionKey() {
            encryptionKey = KeyAlgorithm.ENCRYPTION.generate();
            return this;
        }

        public Builder generateMacKey() {
            macKey = KeyAlgorithm.MAC.generate();
            return this;
        }

        public Builder macKey(byte[] value) {
            Objects.requireNonNull(value);
            macKey = KeyAlgorithm.MAC.toKey(value);
            return this;
        }

        /**
         * A null string leaves the current key in place; otherwise the base64 text is decoded and
         * wrapped as an HmacSHA512 key.
         */
        public Builder macKey(String macKey) {
            if (macKey != null) {
                byte[] bytes = Base64.safeBase64ToByteArray(macKey);
                return macKey(bytes);
            } else {
                return this;
            }
        }
    }
}
