/*
 * Creates OAuth token requests for a service endpoint. Only the endpoint's host is used, so
 * scheme, port and path do not change the request; the injected clock and JSON streams are passed
 * through to OAuthTokenRequest.
 */
package oracle.dbtools.web.client;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;

@Provides
public class OAuthTokenRequests {
  
  @Inject
  public OAuthTokenRequests(Clock clock, JSONStreams json) {
    this.clock = clock;
    this.json = json;
  }
  
  public OAuthTokenRequest tokenRequest(URI serviceEndpoint, Wallet wallet) throws IOException {
    // URI.getHost returns null for URIs without an authority, and that null is passed on
    // unchanged.
    final String host = serviceEndpoint.getHost();
    return OAuthTokenRequest.tokenRequest(clock, this.json, host, wallet);
  }
  
  private final Clock clock;
  private final JSONStreams json;

}
