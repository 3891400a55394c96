package oracle.dbtools.web.client;

import java.io.IOException;

/**
 * A web request that failed: either its response was not the one expected, or no response was
 * had at all.
 */
public class WebRequestException extends IOException {

  /**
   * @param message the reason
   * @param response the response that was not expected
   */
  protected WebRequestException(String message, WebResponse response) {
    super(message);
    this.response = response;
    // The request is taken from the response, so request() is set whenever a non-null response is
    // given.
    this.request = response == null ? null : response.request();
  }

  /**
   * @param message the reason
   * @param request the request that got no response
   */
  protected WebRequestException(String message, WebRequest request) {
    super(message);
    // No response exists in this case, so response() is always null.
    this.response = null;
    this.request = request;
  }

  /**
   * @return the request, may be null
   */
  public WebRequest request() {
    return request;
  }

  /**
   * @return the response, null when none was had
   */
  public WebResponse response() {
    return response;
  }

  /**
   * Both fields are transient. A deserialized copy of this exception keeps the message, but
   * request() and response() return null.
   */
  private final transient WebRequest request;
  private final transient WebResponse response;

  private static final long serialVersionUID = 1L;
}
