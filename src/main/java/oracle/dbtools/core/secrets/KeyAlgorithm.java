package oracle.dbtools.core.secrets;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A {@code KeyAlgorithm} chooses between different algorithms for a symmetric key and cipher.
 */
enum KeyAlgorithm {

    /**
     * AES 256 bit based Galois Counter Mode of operation (GCM).
     */
    AES_GCM("AES/GCM/NoPadding", 32);

    /**
     * {@link Cipher} algorithm String.
     *
     * @see #cipher()
     */
    private final String algorithm;

    /**
     * Key size in number of bytes to use.
     *
     * @see #keySizeBytes()
     */
    private final int keySizeBytes;

    /**
     * Create an {@code enum} with the provided {@code algorithm} String and {@code keySizeBytes}.
     */
    KeyAlgorithm(String algorithm, int keySizeBytes) {
        this.algorithm = algorithm;
        this.keySizeBytes = keySizeBytes;
    }

    /**
     * Extract the algorithm family (eg: "AES" from "AES/GCM/NoPadding").
     *
     * @param algo The algorithm String
     * @return The algorithm family portion (eg: AES)
     */
    private static String family(String algo) {
        // For example, "AES/GCM/NoPadding" gives "AES", and a name with no slash is returned
        // whole. SecretKeySpec needs the family name, not the full transformation.
        int slash = algo.indexOf('/');
        if (slash == -1) {
            return algo;
        }
        return algo.substring(0, slash);
    }

    /**
     * Create an algorithm-specific {@link Cipher}.
     *
     * @return The {@code Cipher}
     */
    Cipher cipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // Each call creates a new Cipher, because a Cipher holds per-operation state and should
        // not be shared.
        return Cipher.getInstance(algorithm);
    }

    /**
     * Creates a {@code AlgorithmParameterSpec} with the cipher {@code iv} as a nonce or initialization vector.
     *
     * @param iv The initialization vector produced by the cipher
     * @return The parameters specification
     */
    AlgorithmParameterSpec parameterSpec(byte[] iv) {
        // The GCM tag length in bits is derived from the nonce length. A 12-byte iv gives 96 and a
        // 16-byte iv gives 128.
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(iv.length * 8, iv);
        return gcmParameterSpec;
    }

    /**
     * Generates key-material with this algorithm.
     *
     * @return The key
     */
    Key generate(Consumer<byte[]> entropyGenerator) {
        // For AES_GCM this is 32 bytes, a 256-bit key. toKey runs before the finally block, and
        // the raw material is erased even if the entropy generator throws.
        byte[] bytes = new byte[keySizeBytes()];
        try {
            entropyGenerator.accept(bytes);
            return toKey(bytes);
        } finally {
            BinarySecret.erase(bytes);
        }
    }

    /**
     * The key size in number of bytes.
     */
    int keySizeBytes() {
        return keySizeBytes;
    }

    /**
     * Creates a key from the specified {@code keyMaterial} and the name of the key algorithm {@code algorithm}.
     *
     * @param keyMaterial The key material
     * @return The key
     * @see SecretKeySpec#SecretKeySpec(byte[], String)
     */
    private Key toKey(byte[] keyMaterial) {
        String algoFamily = family(algorithm);
        SecretKeySpec keySpec = new SecretKeySpec(keyMaterial, algoFamily);
        return keySpec;
    }
}
