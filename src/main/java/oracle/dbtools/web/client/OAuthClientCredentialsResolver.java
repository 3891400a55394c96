/*
 * Turns a wallet into an OAuth credential by building a token request for the target and handing
 * it, with the clock, executor and a fixed refresh window, to OAuthCredential.from. It declines
 * only when there is no wallet, so in a chain that tries basic credentials first it acts as the
 * fallback for any wallet.
 */
package oracle.dbtools.web.client;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executor;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class OAuthClientCredentialsResolver implements WebClientCredentialResolver {
  
  @Inject
  OAuthClientCredentialsResolver(Clock clock, Executor executor, OAuthTokenRequests tokenRequests) {
    this.clock = clock;
    this.executor = executor;
    this.tokenRequests = tokenRequests;
  }
  
  @Override
  public WebClientCredential resolve(URI uri, Wallet wallet) throws IOException {
    // no oauth credentials available
    if (wallet == null) {
      return null;
    }

    // Three minutes is the refresh window passed to every credential built here; it is not
    // configurable.
    final Duration refreshWindow = Duration.of(3, ChronoUnit.MINUTES);
    
    final OAuthTokenRequest request = tokenRequests.tokenRequest(uri, wallet);
    final OAuthCredential credential = OAuthCredential.from(clock, executor, refreshWindow, request);
    return credential; 
  }
  
  private final Clock clock;
  private final Executor executor;
  private final OAuthTokenRequests tokenRequests;

}
