package oracle.dbtools.web.client;

import java.io.IOException;
import java.net.URI;

import oracle.dbtools.common.wallet.Wallet;

/**
 * Finds the credentials to use with a service from what a wallet holds.
 */
public interface WebClientCredentialResolver {

  /**
   * Finds the credentials for a service.
   * 
   * @param uri the service
   * @param wallet the wallet, may be null
   * @return the credentials, null if this resolver has none for the service
   * @throws IOException if the credentials can't be made
   */
  WebClientCredential resolve(URI uri, Wallet wallet) throws IOException;
}
