/*
 * Creates and caches WebClient instances keyed by the root URI of a host together with the
 * credential. Callers ask for a client or request by URI; with a wallet, credentials are first
 * resolved through the resolver chain. Equal keys share one client. The injector can construct it,
 * and for code outside injection getInstance and using wire the same pieces by hand, with basic
 * credentials tried before OAuth.
 */
package oracle.dbtools.web.client;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.util.Arrays;
import java.util.concurrent.Executor;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
public class WebClients {
  
  @Inject
  WebClients(Log log, WebClientCredentialResolvers credentialResolvers) {
    this.credentialResolvers = credentialResolvers;
    // The builder sets no size or expiry, so cached clients remain for the life of this object.
    this.clients = CacheBuilder.newBuilder().build(new WebClientLoader(log));
  }

  public WebClient client(URI base) {
    // The cast selects the credential overload; a null credential still forms a valid cache key.
    return this.client(base, (WebClientCredential) null);
  }
  
  public WebClient client(URI base, Wallet wallet) throws IOException {
    // Credentials are resolved against the given base before it is reduced to its root in the
    // overload below.
    final WebClientCredential credentials = this.credentialResolvers.resolve(base, wallet);
    return this.client(base, credentials);
  }
  
  public WebClient client(URI base, WebClientCredential credentials) {
    // ensure we normalise to the domain
    final URI normalized = base.resolve("/"); 
    final WebClientKey key = new WebClientKey(normalized, credentials);
    // getUnchecked surfaces loader failures, such as the IllegalArgumentException for an
    // unsupported scheme, as unchecked exceptions.
    return clients.getUnchecked(key);
  }
  
  public WebRequest.Builder request(URI requestUri) {
    return this.request(requestUri, (WebClientCredential) null);
  }
  
  public WebRequest.Builder request(URI requestUri, Wallet wallet) throws IOException {
    // The wallet is resolved against the host root, not the full request URI.
    final URI base = requestUri.resolve("/"); 
    return client(base, wallet).request(requestUri);
  }
  
  public WebRequest.Builder request(URI requestUri, WebClientCredential credentials) {
    final URI base = requestUri.resolve("/"); 
    return client(base, credentials).request(requestUri);
  }
  
  public static final WebClients getInstance() {
    return instance;
  }
  
  /**
   * Builds a separate instance with the given clock and the synchronous ExecutorProvider, with its
   * own cache independent of getInstance.
   */
  public static WebClients using(Clock clock) {
    return new WebClients(clock, ExecutorProvider.getInstance());
  }
  
  static final WebClients using(Clock clock, Executor executor) {
    return new WebClients(clock, executor);
  }
  
  private WebClients(Clock clock, Executor executor) {
    // The list order makes HTTP Basic win over OAuth whenever the wallet holds basic credentials
    // for the host.
    this(
        FallbackLog.log(),
        new WebClientCredentialResolvers(Arrays.asList(
            new HttpBasicClientCredentialsResolver(),
            new OAuthClientCredentialsResolver(clock, executor, new OAuthTokenRequests(clock, new JSONStreamsProvider()))))
    );
  }
  
  private final LoadingCache<WebClientKey, WebClient> clients;
  private final WebClientCredentialResolvers credentialResolvers;
  
  /**
   * Created at class initialisation with a UTC system clock.
   */
  private static final WebClients instance = using(Clock.systemUTC());
  
  private static final class WebClientLoader extends CacheLoader<WebClientKey, WebClient> {
    
    private WebClientLoader(Log log) {
      this.log = log;
    }

    @Override
    public WebClient load(WebClientKey key) throws Exception {
      return WebClient.builder(this.log, key.base).credentials(key.credentials).build();
    }
    
    private final Log log;
    
  }
  
  /**
   * Equality depends on WebClientCredential.equals, so two credential objects are stored as one
   * client only if their class defines equality that way. Otherwise, each distinct object gets its
   * own client.
   */
  private static final class WebClientKey {
    
    WebClientKey(URI base, WebClientCredential credentials) {
      this.base = base;
      this.credentials = credentials;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      final WebClientKey other = (WebClientKey) obj;
      if (base == null) {
        if (other.base != null)
          return false;
      } else if (!base.equals(other.base))
        return false;
      if (credentials == null) {
        if (other.credentials != null)
          return false;
      } else if (!credentials.equals(other.credentials))
        return false;
      
      return true;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((base == null) ? 0 : base.hashCode());
      result = prime * result + ((credentials == null) ? 0 : credentials.hashCode());
      return result;
    }

    private final URI base;
    private final WebClientCredential credentials;
  }

}
