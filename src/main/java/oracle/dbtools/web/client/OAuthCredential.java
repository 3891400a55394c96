package oracle.dbtools.web.client;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.Executor;

import oracle.dbtools.common.di.FallbackLog;

/**
 * OAuth bearer credentials: each request gets an {@code Authorization: Bearer} header with an
 * access token. The token is requested when first needed, requested again once it has expired,
 * and refreshed through the executor once it is within the refresh window of expiring.
 */
public class OAuthCredential implements WebClientCredential {

  /**
   * How the token request payload is written.
   */
  public enum RequestPayloadFormat {
    /**
     * {@code application/x-www-form-urlencoded}, as RFC 6749 states.
     */
    FORM,
    /**
     * {@code application/json}
     */
    JSON;

    /**
     * @param text the name of the format in any case, may be null
     * @return the format, {@link #FORM} when no format is given
     * @throws IllegalArgumentException if the format is not known
     */
    public static RequestPayloadFormat parse(String text) {
      // A null or blank format falls back to FORM. Case and surrounding spaces are ignored, so "
      // json " gives JSON.
      if (text == null || text.trim().isEmpty()) {
        return FORM;
      }
      return valueOf(text.trim().toUpperCase(Locale.ROOT));
    }
  }

  private OAuthCredential(Clock clock, Executor executor, Duration refreshWindow, OAuthTokenRequest request) {
    this.clock = clock;
    this.executor = executor;
    this.refreshWindow = refreshWindow;
    this.request = request;
  }

  /**
   * The credentials for a token request.
   * 
   * @param clock the clock that token lifetimes are measured with
   * @param executor runs the refresh of a token about to expire
   * @param refreshWindow how long before it expires a token is refreshed
   * @param request the token request
   * @return the credentials, null if there is no token request
   */
  public static OAuthCredential from(Clock clock, Executor executor, Duration refreshWindow, OAuthTokenRequest request) {
    if (request == null) {
      return null;
    }
    return new OAuthCredential(clock, executor, refreshWindow, request);
  }

  @Override
  public WebRequest.Builder configure(WebRequest.Builder request) throws IOException {
    final OAuthTokenRequest.AccessToken token = token();
    return request.setHeader(HttpBasicClientCredential.AUTHORIZATION, BEARER + token.accessToken());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    // Two credentials are equal when their token requests are. The clock, executor, window and
    // cached token are not compared.
    return request.equals(((OAuthCredential) obj).request);
  }

  @Override
  public int hashCode() {
    return request.hashCode();
  }

  @Override
  public String toString() {
    return "OAuth credentials from: " + request;
  }

  /**
   * Synchronized so that concurrent requests share one cached token and at most one background
   * refresh is running at a time.
   */
  private synchronized OAuthTokenRequest.AccessToken token() throws IOException {
    final Instant now = clock.instant();
    // A missing or expired token is requested on the calling thread while the lock is held, so
    // other callers wait for it. A token with no expiry is kept and never refreshed. For example,
    // if a token expires at t=3600 s and the window is 60 s, a call from t=3540 starts a refresh,
    // and a call from t=3600 waits for a new token.
    if (token == null || (token.expires() != null && !now.isBefore(token.expires()))) {
      token = request.call();
    } else if (token.expires() != null && !refreshing && !now.isBefore(token.expires().minus(refreshWindow))) {
      // Set before the task is handed to the executor, so calls made during the refresh don't
      // start another one.
      refreshing = true;
      executor.execute(this::refresh);
    }
    return token;
  }

  /**
   * Runs on the executor. The call is made outside the lock so that callers keep getting the
   * current token meanwhile. The flag is cleared even on failure, so a later call in the window
   * tries again.
   */
  private void refresh() {
    try {
      final OAuthTokenRequest.AccessToken refreshed = request.call();
      synchronized (this) {
        token = refreshed;
      }
    } catch (IOException e) {
      // the current token stays in use until it expires, when it is requested again
      FallbackLog.log().warning(e);
    } finally {
      synchronized (this) {
        refreshing = false;
      }
    }
  }

  private final Clock clock;
  private final Executor executor;
  private final Duration refreshWindow;
  private final OAuthTokenRequest request;
  private boolean refreshing;
  private OAuthTokenRequest.AccessToken token;

  private static final String BEARER = "Bearer ";
}
