/*
 * Keeps a user:password char array and, on each configure call, sets an Authorization header
 * holding its Base64 form on the request builder. The array is cloned on the way in, so later
 * changes to the caller's array don't reach it. Equality and hashing go by its characters.
 */
package oracle.dbtools.web.client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * HTTP Basic credentials: each request gets an {@code Authorization: Basic} header.
 */
public class HttpBasicClientCredential implements WebClientCredential {

  /**
   * @param basicCredentials {@code user:password}
   */
  public HttpBasicClientCredential(char[] basicCredentials) {
    this.basicCredentials = basicCredentials.clone();
  }

  @Override
  public WebRequest.Builder configure(WebRequest.Builder request) {
    // Encodes from a char buffer, so no String of the password is made. The result's backing array
    // can be longer than its content, so only position to limit is copied.
    final ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(basicCredentials));
    final byte[] octets = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
    // For example, "alice:pw" gives "Basic YWxpY2U6cHc=".
    final String authorization = BASIC + Base64.getEncoder().encodeToString(octets);
    // Clears the copied bytes once the header text has been made from them.
    Arrays.fill(octets, (byte) 0);
    return request.setHeader(AUTHORIZATION, authorization);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing classes rather than using instanceof means a subclass instance is never equal to
    // an instance of this class.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    return Arrays.equals(basicCredentials, ((HttpBasicClientCredential) obj).basicCredentials);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(basicCredentials);
  }

  /**
   * Never shows the credentials.
   */
  @Override
  public String toString() {
    return "HTTP Basic credentials";
  }

  private final char[] basicCredentials;

  static final String AUTHORIZATION = "Authorization";
  private static final String BASIC = "Basic ";
}
