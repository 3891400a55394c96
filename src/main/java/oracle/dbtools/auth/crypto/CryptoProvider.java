/*
 * Encrypts with AES-CBC and computes HmacSHA512 over byte arrays, using the keys held by
 * CryptoKeys. encrypt puts a random 16-byte IV in front of the ciphertext, and decrypt reads it
 * back from the first 16 bytes, so the two only work as a pair. mac and verify compute the same
 * digest, and verify compares it with MessageDigest.isEqual. Checked JCA and I/O failures are
 * rethrown wrapped in RuntimeException.
 */
package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encrypts and HMAC's {@link CryptoMessage CryptoMessages}.
 */
@Provides
public class CryptoProvider {

    private final SecureRandom initializationVector;
    private final CryptoKeys keys;

    /**
     * 16 bytes matches the AES block size, which is the IV length that CBC mode requires.
     */
    static final int IV_KEY_SIZE = 16;

    @Inject
    CryptoProvider(CryptoKeys keys) {
        // Both keys must be present; a CryptoKeys made with the no-argument constructor is
        // rejected here.
        if (keys.encryptionKey() != null && keys.macKey() != null) {
            this.keys = keys;
            initializationVector = new SecureRandom();
        } else {
            throw new IllegalArgumentException();
        }
    }

    byte[] decrypt(byte[] ciphertext) {
        // The layout is the IV in bytes 0 to 15 and the cipher body after it; for example, 48
        // input bytes give a 16-byte IV and 32 bytes to decrypt.
        byte[] iv = Arrays.copyOfRange(ciphertext, 0, IV_KEY_SIZE);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        try {
            Cipher cipher = keys.cipher();
            cipher.init(Cipher.DECRYPT_MODE, keys.encryptionKey(), ivParameterSpec);
            byte[] plaintext = cipher.doFinal(ciphertext, IV_KEY_SIZE, ciphertext.length - IV_KEY_SIZE);
            return plaintext;
        } catch (GeneralSecurityException e) {
            throw wrap(e);
        }
    }

    byte[] encrypt(byte[] plaintext) {
        ByteArrayOutputStream ciphertext = new ByteArrayOutputStream();
        byte[] iv = new byte[IV_KEY_SIZE];
        // A fresh IV on each call makes the same plaintext encrypt to different bytes every time.
        initializationVector.nextBytes(iv);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        try {
            Cipher cipher = keys.cipher();
            Key encryptionKey = keys.encryptionKey();
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, ivParameterSpec);
            // The IV is written first because decrypt reads it from the front.
            ciphertext.write(iv);
            ciphertext.write(cipher.doFinal(plaintext));
            return ciphertext.toByteArray();
        } catch (GeneralSecurityException e) {
            throw wrap(e);
        } catch (IOException e) {
            throw wrap(e);
        }
    }

    byte[] mac(byte[] content) {
        try {
            Mac mac = keys.mac();
            Key macKey = keys.macKey();
            mac.init(macKey);
            byte[] digest = mac.doFinal(content);
            return digest;
        } catch (GeneralSecurityException e) {
            throw wrap(e);
        }
    }

    boolean verify(byte[] content, byte[] digest) {
        try {
            Mac mac = keys.mac();
            Key macKey = keys.macKey();
            mac.init(macKey);
            byte[] expected = mac.doFinal(content);
            // isEqual returns false when the lengths differ and does not stop at the first
            // differing byte.
            return MessageDigest.isEqual(expected, digest);
        } catch (GeneralSecurityException e) {
            throw wrap(e);
        }
    }

    private RuntimeException wrap(Throwable e) {
        return new RuntimeException(e);
    }
}
