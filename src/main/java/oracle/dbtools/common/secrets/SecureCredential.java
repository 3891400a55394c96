package oracle.dbtools.common.secrets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Text;

/**
 * Avoid storing secrets in Java Strings
 *
 */
public class SecureCredential implements AutoCloseable {
   private final byte[] cipherText;

   public static SecureCredential secureRandom() {
      // The random identifier is briefly held in a String before being stored securely.
      String dontDoThis = Identifiers.randomIdentifier();
      return new SecureCredential(dontDoThis.toCharArray());
   }

   public SecureCredential(char[] plainText) {
      this(plainText, true);
   }

   public SecureCredential(char[] plainText, boolean erase) {

      try {
         KeyGenerator keygen = KeyGenerator.getInstance(SYMMETRIC_ALGO_FAMILY);
         keygen.init(KEY_SIZE);
         byte[] key = keygen.generateKey().getEncoded();

         secretKeySpec = new SecretKeySpec(key, SYMMETRIC_ALGO_FAMILY);
         Cipher cipher = Cipher.getInstance(SYMMETRIC_ALGO);
         cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
         cipherText = cipher.doFinal(bytes(plainText));
         iv = cipher.getIV();
         if (erase) {
           erase(plainText);
         }
         // Stored key in field secretKeySpec
      }
      catch (IllegalStateException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException
             | NoSuchPaddingException e) {
         throw new IllegalStateException(e);
      }
   }

   public SecureCredential(SecureCredential existing) {
      if (existing.closed.get()) {
        throw new IllegalArgumentException("Cannot copy a closed SecureCredential");
      }
      iv = Arrays.copyOf(existing.iv,existing.iv.length);
      cipherText =  Arrays.copyOf(existing.cipherText,existing.cipherText.length);

      // Shallow copy suffices as we know key generated via KeyGenerator and never erased
      secretKeySpec = existing.secretKeySpec;
    }

   @Deprecated
   public SecureCredential(String plainText) {
      this(plainText.toCharArray());
   }

   @Override
   public void close() {
      if (closed.compareAndSet(false, true)) {
        erase(cipherText);
      }
   }

   public char[] erase(char ... chars) {
      Arrays.fill(chars, '\0');
      return chars;
   }

   @SuppressWarnings({"squid:S2095","findbugs:DMI_CONSTANT_DB_PASSWORD"})
   public char[] toCharArray() {
      try {
         Cipher c = Cipher.getInstance(SYMMETRIC_ALGO);
         // GCM parameters: authentication tag length and the IV used for encryption
         c.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(GCM_AUTHTAG_LENGTH_BITS, iv));
         char[] plaintext = chars(c.doFinal(cipherText));
         return plaintext;
      }
      catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
              | IllegalStateException | IllegalBlockSizeException | BadPaddingException e) {
         throw new IllegalStateException(e);
      }
   }

   private byte[] bytes(char... chars) {
      // The wrapped array is the caller's; erasing it is left to the constructor's erase flag
      CharBuffer charBuffer = CharBuffer.wrap(chars);
      ByteBuffer byteBuffer = Text.defaultCharset().encode(charBuffer);
      byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
      Arrays.fill(byteBuffer.array(), (byte) 0);
      return bytes;
   }

   private char[] chars(byte... bytes) {
      ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
      CharBuffer charBuffer = Text.defaultCharset().decode(byteBuffer);
      Arrays.fill(byteBuffer.array(), (byte) 0);
      char[] chars = Arrays.copyOfRange(charBuffer.array(), charBuffer.position(), charBuffer.limit());
      Arrays.fill(charBuffer.array(), '\u0000');
      Arrays.fill(byteBuffer.array(), (byte) 0);
      return chars;
   }

   private void erase(byte[] cipherText) {
      Arrays.fill(cipherText, (byte) 0);
   }

   private volatile AtomicBoolean closed = new AtomicBoolean();

   private byte[] iv;               // random initial value for cipher
   private SecretKeySpec secretKeySpec;

   private static final int KEY_SIZE = 128;
   int GCM_AUTHTAG_LENGTH_BITS = 128;

   private static final String SYMMETRIC_ALGO = "AES/GCM/NoPadding";
   private static final String SYMMETRIC_ALGO_FAMILY = "AES";

}
