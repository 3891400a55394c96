/*
 * Converts a secret between plain characters and a text form made of the {SSO} prefix followed by
 * unpadded Base64 of a serialized Wallet that holds the secret under one alias. decrypt uses
 * isEncrypted to choose its branch, so text produced by encrypt decodes back to the secret.
 */
package oracle.dbtools.common.secrets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Base64;

import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class Secrets {
  @Inject
  protected Secrets() {}

  public char[] decrypt(CharSequence cipherText) throws IOException {
    String text = cipherText.toString();
    if (isEncrypted(cipherText)) {
      // The prefix is stripped before decoding, and Java's basic Base64 decoder accepts the
      // unpadded output that encrypt writes.
      byte[] bytes = Base64.getDecoder().decode(text.substring(SSO_PREFIX.length()));
      Wallet wallet = Wallet.read(IOStreamsProvider.getInstance().asInputStream(bytes));
      char[] secret = wallet.getSecret(SECRET_ALIAS);
      return secret;
    }

    // Text without the prefix counts as already plain, so "abc" comes back as {'a','b','c'}.
    char[] secret = text.toCharArray();
    return secret;
  }

  public String encrypt(char[] secret) throws IOException {
    StringBuilder text = new StringBuilder();
    text.append(SSO_PREFIX);
    String cipherText = Base64.getEncoder().withoutPadding().encodeToString(Wallet.builder().set(SECRET_ALIAS, secret).build().asBytes());
    text.append(cipherText);
    return text.toString();
  }

  public boolean isEncrypted(CharSequence cipherText) {
    String text = cipherText.toString();
    return text.startsWith(SSO_PREFIX);
  }

  public static Secrets getInstance() {
    return INSTANCE;
  }

  /**
   * The shared instance is built through the protected constructor, outside injection.
   */
  @SuppressWarnings("all")
  private static final Secrets INSTANCE = new Secrets();
  
  private static final String SECRET_ALIAS = "p";
  private static final String SSO_PREFIX = "{SSO}";
}
