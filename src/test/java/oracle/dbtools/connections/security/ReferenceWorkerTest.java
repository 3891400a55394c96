/*
 * Encrypts values by hand with the JCE in the two earlier layouts and checks that the default
 * worker built from the same passphrase decrypts them. It also checks that a value the worker
 * writes itself does not open with the placeholder-salt key.
 */
package oracle.dbtools.connections.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The default worker's encrypted values: their keys come from the passphrase and a salt of each
 * value's own, and values written under the placeholder salt still read.
 */
class ReferenceWorkerTest {

    @Test
    void theKeyOfThePassphraseAloneOpensOnlyValuesWrittenBefore() throws Exception {
        // PBKDF2 with HMAC-SHA256, 5000 iterations and a 256-bit output, used as an AES key.
        SecretKey placeholderSaltKey = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec("a key".toCharArray(), new byte[8], 5000, 256)).getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, placeholderSaltKey, new GCMParameterSpec(128, new byte[12]));
        // The reference name "password" is the associated data, so decrypting needs the same name,
        // as passed to createSecureReference below.
        cipher.updateAAD("password".getBytes(StandardCharsets.UTF_8));
        byte[] cipherText = cipher.doFinal("tiger".getBytes(StandardCharsets.UTF_8));
        // The layout is a 12-byte IV followed by the ciphertext with its 128-bit tag: copyOf sizes
        // the array with the IV at the front, and arraycopy fills the rest.
        byte[] before = Arrays.copyOf(new byte[12], 12 + cipherText.length);
        System.arraycopy(cipherText, 0, before, 12, cipherText.length);
        ReferenceWorker<char[]> worker = ReferenceWorker.createDefaultWorker("a key");
        assertEquals("tiger", new String(worker.decrypt(SecureReferencePair.createSecureReference("password",
            SecureReferenceData.buildCredentialReference(Base64.getEncoder().encodeToString(before).toCharArray())), "mine")));

        SecureReferencePair<char[]> written = worker.encrypt("password", "tiger".toCharArray(), "mine");
        assertEquals("tiger", new String(worker.decrypt(written, "mine")));
        // The worker's own value is Base64 of the same layout, so the IV is read from its first 12
        // bytes.
        byte[] data = Base64.getDecoder().decode(new String(written.getValue().getValue()));
        cipher.init(Cipher.DECRYPT_MODE, placeholderSaltKey, new GCMParameterSpec(128, data, 0, 12));
        cipher.updateAAD("password".getBytes(StandardCharsets.UTF_8));
        // The tag check fails because the worker's key comes from the value's own salt, not the
        // placeholder one.
        assertThrows(AEADBadTagException.class, () -> cipher.doFinal(data, 12, data.length - 12));
    }

    @Test
    void readsAValueOfTheEarliestScheme() throws Exception {
        // The earliest scheme is PBEWithMD5AndDES with 42 iterations, and its stored value is
        // Base64 of the ciphertext alone, with no IV prefix.
        SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("a key".toCharArray(), new byte[8], 42));
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(new byte[8], 42));
        String written = Base64.getEncoder().encodeToString(cipher.doFinal("tigertiger".getBytes(StandardCharsets.UTF_8)));
        assertEquals("tigertiger", new String(ReferenceWorker.createDefaultWorker("a key").decrypt(SecureReferencePair.createSecureReference("password",
            SecureReferenceData.buildCredentialReference(written.toCharArray())), "mine")));
    }
}
