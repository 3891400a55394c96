/*
 * Asks each credential resolver in turn for credentials for a URI and wallet, in the order the
 * injected Iterable yields them. The first non-null answer wins. When every resolver declines,
 * including when there are none, it returns the NO_CREDENTIALS value rather than null. An
 * IOException from any resolver stops the search and propagates.
 */
package oracle.dbtools.web.client;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class WebClientCredentialResolvers {
  
  @Inject
  WebClientCredentialResolvers(Iterable<WebClientCredentialResolver> credentialResolvers) {
    this.credentialResolvers = credentialResolvers;
  }
  
  WebClientCredential resolve(URI uri, Wallet wallet) throws IOException {
    for (WebClientCredentialResolver resolver : credentialResolvers) {
      final WebClientCredential resolved = resolver.resolve(uri, wallet);
      if (resolved != null) {
        return resolved;
      }
    }
    
    return WebClientCredential.NO_CREDENTIALS;
  }
  
  private final Iterable<WebClientCredentialResolver> credentialResolvers;

}
