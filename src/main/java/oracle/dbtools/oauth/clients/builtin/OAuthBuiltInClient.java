package oracle.dbtools.oauth.clients.builtin;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

/**
 * The OAuth2 clients registered by the program itself rather than in the database. They are
 * public clients: their identifier and secret are known to every copy of the tool that uses
 * them, so a token is only issued for the credentials of a resource owner (the password grant) or
 * for a refresh token issued before.
 */
public enum OAuthBuiltInClient {
  /**
   * The command line and desktop tools, signing in with a database user's credentials.
   */
  TOOLS("dbtools", "dbtools-public-client");

  private final String clientId;
  private final byte[] secret;
  private final List<String> privileges;

  OAuthBuiltInClient(String clientId, String secret, String... privileges) {
    this.clientId = clientId;
    // Kept as UTF-8 bytes, the same encoding verify applies to the presented secret before
    // comparing.
    this.secret = secret.getBytes(StandardCharsets.UTF_8);
    // TOOLS passes no privileges, so its list is empty.
    this.privileges = List.of(privileges);
  }

  /**
   * Finds a built in client.
   *
   * @param clientId the client identifier
   * @return the client, or null if no built in client has that identifier
   */
  public static OAuthBuiltInClient byClientId(String clientId) {
    for (OAuthBuiltInClient client : values()) {
      // equals is called on the stored id, so a null clientId matches nothing and the method
      // returns null.
      if (client.clientId.equals(clientId)) {
        return client;
      }
    }
    return null;
  }

  /**
   * The privileges a resource owner must hold for the client to be issued a token for them.
   */
  public Iterable<String> privileges() {
    return Collections.unmodifiableList(privileges);
  }

  /**
   * Checks the secret the client presented.
   *
   * @param clientSecret the secret
   * @return true if it is the client's secret
   */
  public boolean verify(char[] clientSecret) {
    if (clientSecret == null) {
      return false;
    }
    ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(clientSecret));
    byte[] presented = new byte[encoded.remaining()];
    encoded.get(presented);
    // isEqual does not stop at the first differing byte. Arrays of different length are unequal.
    return MessageDigest.isEqual(secret, presented);
  }
}
