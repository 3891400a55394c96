package oracle.dbtools.web.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Requests OAuth access tokens from a token endpoint with the resource owner password credentials
 * grant (RFC 6749, section 4.3), using the credentials that a wallet holds for a host.
 */
public class OAuthTokenRequest {

  private OAuthTokenRequest(Clock clock, JSONStreams json, URI tokenEndpoint, String user, char[] password,
      OAuthCredential.RequestPayloadFormat format) {
    this.clock = clock;
    this.json = json;
    this.tokenEndpoint = tokenEndpoint;
    this.user = user;
    this.password = password;
    this.format = format;
  }

  /**
   * The token request for a host.
   * 
   * @param clock the clock that token lifetimes are measured with
   * @param json reads the token response
   * @param host the host of the service called with the tokens
   * @param wallet holds the resource owner credentials for the host
   * @return the request, null if the wallet holds no resource owner credentials for the host
   * @throws IOException if the wallet can't be read
   */
  public static OAuthTokenRequest tokenRequest(Clock clock, JSONStreams json, String host, Wallet wallet)
      throws IOException {
    // A null host gives no request, and the wallet is not consulted.
    final Wallet.ResourceOwnerCredentials credentials = host == null ? null : wallet.resourceOwnerCredentials(host);
    // The grant can't be made without a token endpoint, so such credentials count as absent.
    if (credentials == null || credentials.tokenEndpoint() == null) {
      return null;
    }
    return new OAuthTokenRequest(clock, json, credentials.tokenEndpoint(), credentials.user(),
        credentials.password(), OAuthCredential.RequestPayloadFormat.parse(credentials.requestFormat()));
  }

  /**
   * Requests a new access token.
   * 
   * @return the token
   * @throws IOException if the token endpoint can't be reached or refuses the request
   */
  public AccessToken call() throws IOException {
    // A new client is built for each call. It is rooted at the endpoint's origin and has no
    // credentials, so the token request carries no Authorization header.
    final WebClient client = WebClient.builder(FallbackLog.log(), tokenEndpoint.resolve("/")).build();
    final WebRequest.Builder request = client.request(tokenEndpoint)
        .method("POST")
        .setHeader("Accept", APPLICATION_JSON)
        .setHeader("Content-Type", format == OAuthCredential.RequestPayloadFormat.JSON ? APPLICATION_JSON : FORM_URLENCODED)
        .body(new ByteArrayInputStream(payload()));
    // The lifetime is counted from before the request is sent, so time spent waiting for the
    // response shortens the token's lifetime rather than lengthening it.
    final Instant requested = clock.instant();
    final WebResponse response = request.call();
    // Any status other than 200, even another 2xx, counts as a refusal.
    if (response.status() != 200) {
      try (InputStream body = response.body()) {
        // the error response is not needed, only the connection released
      }
      throw new WebRequestException("The token endpoint: " + tokenEndpoint + " refused the token request with status: "
          + response.status(), response);
    }
    return accessToken(requested, response);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final OAuthTokenRequest other = (OAuthTokenRequest) obj;
    return tokenEndpoint.equals(other.tokenEndpoint) && user.equals(other.user)
        && Arrays.equals(password, other.password) && format == other.format;
  }

  @Override
  public int hashCode() {
    // The password is left out, but equal requests still hash alike, because every field used here
    // is also compared in equals.
    return Objects.hash(tokenEndpoint, user, format);
  }

  @Override
  public String toString() {
    return "OAuth token request for: " + user + " at: " + tokenEndpoint;
  }

  /**
   * Only top-level properties count. A name is kept at depth 1 only, and names at deeper levels
   * clear it, so values inside nested objects are not taken.
   */
  private AccessToken accessToken(Instant requested, WebResponse response) throws IOException {
    String accessToken = null;
    Number expiresIn = null;
    try (InputStream body = response.body(); JSONReader reader = json.jsonReader(body)) {
      int depth = 0;
      String name = null;
      while (reader.hasNext()) {
        final JSONToken token = reader.next();
        switch (token.type()) {
          case START_OBJECT:
          case START_ARRAY:
            depth++;
            break;
          case END_OBJECT:
          case END_ARRAY:
            depth--;
            break;
          case PROPERTY_NAME:
            name = depth == 1 ? token.propertyName() : null;
            break;
          case STRING_VALUE:
            if (ACCESS_TOKEN.equals(name)) {
              accessToken = token.stringValue();
            } else if (EXPIRES_IN.equals(name)) {
              // expires_in given as a string, such as "3600", is accepted. A non-numeric string
              // throws NumberFormatException, which is reported below as an unreadable response.
              expiresIn = Long.valueOf(token.stringValue().trim());
            }
            break;
          case NUMERIC_VALUE:
            if (EXPIRES_IN.equals(name)) {
              expiresIn = token.numberValue();
            }
            break;
          default:
            break;
        }
      }
    } catch (RuntimeException e) {
      // Runtime failures while reading, such as malformed JSON or a bad number, become a
      // WebRequestException that carries the response.
      throw new WebRequestException("The token endpoint: " + tokenEndpoint + " gave a token response that can't be read: "
          + e.getMessage(), response);
    }
    if (accessToken == null) {
      throw new WebRequestException("The token endpoint: " + tokenEndpoint + " gave no access_token", response);
    }
    // Without expires_in the token never expires. A fractional value is truncated: 3599.9 gives
    // 3599 seconds after the request was sent.
    final Instant expires = expiresIn == null ? null : requested.plus(Duration.ofSeconds(expiresIn.longValue()));
    return new AccessToken(accessToken, expires);
  }

  /**
   * Both formats carry the same three fields. In the form body, values are URL-encoded as UTF-8,
   * so the password "a b&c" is sent as "a+b%26c".
   */
  private byte[] payload() throws UnsupportedEncodingException {
    final StringBuilder payload = new StringBuilder();
    if (format == OAuthCredential.RequestPayloadFormat.JSON) {
      final JSONWriter writer = json.jsonWriter(payload);
      writer.startObject();
      writer.propertyName(GRANT_TYPE).value(PASSWORD_GRANT);
      writer.propertyName(USERNAME).value(user);
      writer.propertyName(PASSWORD).value(new String(password));
      writer.endObject();
    } else {
      payload.append(GRANT_TYPE).append('=').append(PASSWORD_GRANT);
      payload.append('&').append(USERNAME).append('=').append(URLEncoder.encode(user, UTF_8));
      payload.append('&').append(PASSWORD).append('=').append(URLEncoder.encode(new String(password), UTF_8));
    }
    return payload.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * An access token and when it expires.
   */
  public static final class AccessToken {
    AccessToken(String accessToken, Instant expires) {
      this.accessToken = accessToken;
      this.expires = expires;
    }

    /**
     * @return the token
     */
    public String accessToken() {
      return accessToken;
    }

    /**
     * @return when the token expires, null if the token endpoint did not say
     */
    public Instant expires() {
      return expires;
    }

    private final String accessToken;
    private final Instant expires;
  }

  private final Clock clock;
  private final OAuthCredential.RequestPayloadFormat format;
  private final JSONStreams json;
  private final char[] password;
  private final URI tokenEndpoint;
  private final String user;

  private static final String ACCESS_TOKEN = "access_token";
  private static final String APPLICATION_JSON = "application/json";
  private static final String EXPIRES_IN = "expires_in";
  private static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
  private static final String GRANT_TYPE = "grant_type";
  private static final String PASSWORD = "password";
  private static final String PASSWORD_GRANT = "password";
  private static final String USERNAME = "username";
  private static final String UTF_8 = "UTF-8";
}
