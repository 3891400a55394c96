/*
 * Immutable HTTP client bound to a base URI, optional credentials and a TLS-verification flag.
 * Callers build WebRequest.Builder objects through request or the get and put shortcuts. Relative
 * targets are resolved against the base. Targets on the same host and port receive this client's
 * credentials later through prepare. Targets on any other host are handed to a new credential-less
 * client rooted at that host. Settings are changed by copying through modify into a Builder, which
 * produces a new instance and leaves this one untouched.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Set;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.logging.Log;

public class WebClient {
  
  public URI base() {
    return this.base;
  }
  
  public boolean disableTLSVerification() {
    return disableTLSVerification;
  }
  
  /**
   * Returns a new client with the flag changed; this client keeps its own setting.
   */
  public WebClient disableTLSVerification(boolean disableTLSVerification) {
    return modify().disableTLSVerification(disableTLSVerification).build();
  }
  
  public WebResponse get(String pathAndQuery, CharSequence... headerPairs) throws IOException {
    final WebRequest.Builder request = request(pathAndQuery, headerPairs);
    return request.call();
  }
  
  public WebResponse get(URI uri, CharSequence... headerPairs) throws IOException {
    final WebRequest.Builder request = request(uri, headerPairs);
    return request.call();
  }
  
  public ImmutableMultiMap<String, String> headers(CharSequence... headerPairs) {
    final ImmutableMultiMap<String, String> headers = Immutables.multiMaps().multiMap(headerPairs);
    return headers;
  }
  
  /**
   * Copies log, base, credentials and the TLS flag into a fresh Builder so one setting can change
   * without affecting this client.
   */
  public Builder modify() {
    return new Builder(log, base).credentials(credentials).disableTLSVerification(disableTLSVerification);
  }
  
  public WebResponse put(URI uri, InputStream requestBody, CharSequence... headerPairs) throws IOException {
    final WebRequest.Builder request = request(uri, headerPairs);
    return request.method("PUT").body(requestBody).call();
  }
  
  public WebRequest.Builder request(Hyperlink hyperlink) {
    // Templated hrefs still hold unexpanded variables and cannot be turned into a URI, so they are
    // rejected before parsing.
    if (hyperlink.templated()) {
      throw new IllegalArgumentException();
    }
    
    final URI requestUri = URIs.create(hyperlink.href());
    final WebRequest.Builder request = request(requestUri).method(hyperlink.method());

    return request;
  }
  
  public WebRequest.Builder request(String pathAndQuery, CharSequence... headerPairs) {
    final URI requestUri = base.resolve(pathAndQuery);
    return request(requestUri, headerPairs);
  }
  
  public WebRequest.Builder request(URI requestUri, CharSequence... headerPairs) {
    requestUri = base.resolve(requestUri);
    if (sameHost(base, requestUri)) {
      final ImmutableMultiMap<String,String> headers = headers(headerPairs);
      final WebRequest.Builder request = WebRequest.request(this, requestUri).headers(headers);
      return request;
    } else {
      final URI base = requestUri.resolve("/");
      // Builder.base resolves the new absolute root against the old base, which simply yields the
      // new root. The recursive call then passes the same-host check.
      return modify().credentials(null).base(base).build().request(requestUri, headerPairs);
    }
  }
  
  Log log() {
    return log;
  }
  
  /**
   * Called by WebRequest before sending; a client without credentials returns the builder
   * unchanged.
   */
  WebRequest.Builder prepare(WebRequest.Builder request) throws IOException {
    return configureCredentials(request);
  }
  
  private WebRequest.Builder configureCredentials(WebRequest.Builder request) throws IOException {
    if (credentials == null) {
      return request;
    }
    
    return credentials.configure(request);
  }
  
  private int port(URI uri) {
    int actualPort = uri.getPort();
    if (actualPort < 0) {
      final String scheme = uri.getScheme();
      switch(scheme) {
        case "http":
          return 80;
        case "https":
          return 443;
        default:
          return actualPort;
      }
    } else {
      return actualPort;
    }
  }
  
  private boolean sameHost(URI expected, URI actual) {
    final String expectedHost = expected.getHost();
    final String actualHost = actual.getHost();
    if (expectedHost.equalsIgnoreCase(actualHost)) {
      final int expectedPort = port(expected);
      final int actualPort = port(actual);
      
      return expectedPort == actualPort;
    } else {
      return false;
    }
  }

  private WebClient(Log log, URI base, boolean disableTLSVerification, WebClientCredential credentials) {
    this.log = log;
    this.base = base;
    this.disableTLSVerification = disableTLSVerification;
    this.credentials = credentials;
  }
  
  static Builder builder(Log log, URI base) {
    checkURI(base);
    
    final URI normalizedBase = base.resolve("./");
    return new Builder(log, normalizedBase);
  }
  
  /**
   * Scheme matching is case-insensitive, so HTTPS is accepted. A URI with no scheme, such as a
   * bare path, is rejected.
   */
  private static final void checkURI(URI uri) {
    final String scheme = uri.getScheme();
    if (scheme == null) {
      throw new IllegalArgumentException("URI must have a supported scheme value, supported values are: " + SUPPORTED_SCHEMES);
    }
    
    if (!SUPPORTED_SCHEMES.contains(scheme.toLowerCase())) {
      throw new IllegalArgumentException("URI scheme: " + scheme + " is not supported, supported values are: " + SUPPORTED_SCHEMES);
    }
  }

  private final URI base;
  private final WebClientCredential credentials;
  private final boolean disableTLSVerification;
  
  private final transient Log log;
  
  public static final Set<String> SUPPORTED_SCHEMES = Arrays.asSet("http", "https");
  
  /**
   * Builds WebClient instances. Only WebClient creates it, either through builder, which validates
   * the scheme, or through modify. Setters return this so calls can be chained.
   */
  public static class Builder {
    
    public Builder base(URI base) {
      // The first call sets the base. Later calls resolve against the current base, so a relative
      // value such as "v2/" extends it and an absolute one replaces it.
      this.base = this.base == null ? base : this.base.resolve(base);
      return this;
    }
    
    public WebClient build() {
      return new WebClient(log, base, disableTLSVerification, credentials);
    }
    
    public Builder credentials(WebClientCredential credentials) {
      this.credentials = credentials;
      return this;
    }
    
    public Builder disableTLSVerification(boolean disableTLSVerification) {
      this.disableTLSVerification = disableTLSVerification;
      return this;
    }
    
    public Builder log(Log log) {
      this.log = log;
      return this;
    }
    
    private Builder(Log log, URI base) {
      this.log = log;
      base(base);
    }
    
    private URI base;
    private WebClientCredential credentials;
    private Log log;
    private boolean disableTLSVerification;
  }
  
}
