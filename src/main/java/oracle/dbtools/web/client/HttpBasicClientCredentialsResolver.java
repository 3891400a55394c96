/*
 * Supplies HTTP Basic credentials for a URI from a wallet. It returns null when the wallet is
 * missing or has no basic credentials for that URI, which lets the next resolver in line try.
 */
package oracle.dbtools.web.client;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class HttpBasicClientCredentialsResolver implements WebClientCredentialResolver {
  
  @Inject
  HttpBasicClientCredentialsResolver() {
    
  }

  @Override
  public WebClientCredential resolve(URI uri, Wallet wallet) throws IOException {
    // A null wallet is treated the same as a wallet with no entry for this URI.
    final char[] basicCredentials = wallet == null ? null : wallet.getBasicCredentials(uri);
    if (basicCredentials == null) {
      return null;
    }
    
    return new HttpBasicClientCredential(basicCredentials);
  }

}
