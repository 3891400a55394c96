package oracle.dbtools.web.client;

import java.io.IOException;

/**
 * Credentials that a {@link WebClient} adds to every request it makes.
 */
public interface WebClientCredential {

  /**
   * Adds the credentials to a request, for example as its {@code Authorization} header.
   * 
   * @param request the request being built
   * @return the request
   * @throws IOException if the credentials can't be had, for example when a token request fails
   */
  WebRequest.Builder configure(WebRequest.Builder request) throws IOException;

  /**
   * No credentials: requests are sent as they are.
   */
  WebClientCredential NO_CREDENTIALS = new WebClientCredential() {
    @Override
    public WebRequest.Builder configure(WebRequest.Builder request) {
      // Returns the request unchanged, with no header. A WebClient with null credentials does the
      // same, so both leave requests as they are.
      return request;
    }

    @Override
    public String toString() {
      return "NO_CREDENTIALS";
    }
  };
}
