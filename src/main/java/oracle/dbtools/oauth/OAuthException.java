package oracle.dbtools.oauth;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.FoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * OAuth error, rendered as a JSON body, a WWW-Authenticate header or a redirect.
 */
public class OAuthException extends ServletResponseException {

  /**
   * Null for server errors; the JSON body and the redirect then leave error_description out.
   */
  private Translatable description;
  private final Error error;
  /**
   * Overwritten by service from the request's state parameter and by redirect from its argument,
   * so a value from setState is kept only until one of those runs.
   */
  private String state;
  /**
   * When true, service adds a WWW-Authenticate header before writing the JSON body. Only the
   * public constructor sets it.
   */
  private boolean fromBearer;
  

  /** HTTP {@value} header field. */
  public final static String AUTHENTICATE_HEADER = "WWW-Authenticate"; //$NON-NLS-1$


  /** The default HTTP error code for OAuth. */
  private final static int HTTP_DEFAULT_ERROR_CODE = 400;

  private static final long serialVersionUID = 806696797513975678L;

  /**
   * Used by serverError: no description, only the cause.
   */
  private OAuthException(final int statusCode, final Error error, final Throwable t) {
    super(statusCode, USER_ERROR, t);
    this.error = error;
  }

  private OAuthException(final int statusCode, final Error error, final TranslatableMessage desc, final Throwable t) {
    super(statusCode, USER_ERROR, t);
    this.error = error;
    this.description = desc;
  }

  private OAuthException(final int statusCode, final Error error, final TranslatableMessage desc) {
    this(statusCode,error,desc,false);
  }

  /**
   * The only constructor that can set fromBearer; the others leave it false.
   */
  public OAuthException(final int statusCode, final Error error, final TranslatableMessage desc, boolean fromBearer) {
    super(statusCode, USER_ERROR);
    this.error = error;
    this.description = desc;
    this.fromBearer=fromBearer;
  }

  /** @return the description */
  public Translatable description() {
    return description;
  }

  /**
   * @param description the description to set
   */
  public OAuthException description(final Translatable description) {
    this.description = description;
    return this;
  }

  /** @return the error */
  public Error error() {
    return error;
  }

  /**
   * There is state parameter that the exception is made for
   * 
   * @return the state
   */
  public String state() {
    return state;
  }

  /**
   * Make the exception to keep the state field.
   * 
   * @param state
   */
  public void setState(final String state) {
    this.state = state;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("OAuthException [error="); //$NON-NLS-1$
    builder.append(error);
    builder.append(", description="); //$NON-NLS-1$
    builder.append(description);
    builder.append(", cause="); //$NON-NLS-1$
    builder.append(super.getCause());
    builder.append("]"); //$NON-NLS-1$
    return builder.toString();
  }

  public static OAuthException accessDenied() {
    return new OAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, Error.ACCESS_DENIED,
                              new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.0", "Access Denied")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException serverError(final Throwable t) {
    return new OAuthException(HttpURLConnection.HTTP_INTERNAL_ERROR, Error.SERVER_ERROR, t);
  }

  public static OAuthException serviceUnavailable() {
    return new OAuthException(HttpURLConnection.HTTP_UNAVAILABLE, Error.SERVICE_UNAVAILABLE,
                              new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.10", "Service Unavailable")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * args fills the {0} placeholder. For example, invalidRequest("client_id") reads "One of the
   * following request parameter values is incorrect: client_id".
   */
  public static OAuthException invalidRequest(final Throwable t, final String args) {
    return new OAuthException(
                              HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST, new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.8", "One of the following request parameter values is incorrect: {0}", args), t); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException invalidRequest(final String args) {
    return new OAuthException(
                              HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST, new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.8", "One of the following request parameter values is incorrect: {0}", args)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException invalidClient() {
    return invalidClient(false);
  }
  
  public static OAuthException invalidClient(boolean fromBearer) {
    return new OAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, Error.INVALID_CLIENT,
                              new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.2", "Invalid client"),fromBearer); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Default text for invalid_grant; pass a message to invalidGrant(msg) for a more specific one.
   */
  public static OAuthException invalidGrant() {
    final TranslatableMessage msg = new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.3", "Grant type, or refresh token invalid, expired or revoked."); //$NON-NLS-1$ //$NON-NLS-2$

    return invalidGrant(msg);
  }

  public static OAuthException invalidGrant(final TranslatableMessage msg) {
    return new OAuthException(HttpURLConnection.HTTP_BAD_REQUEST, Error.INVALID_GRANT, msg);
  }

  public static OAuthException unauthorizedClient() {
    return new OAuthException(HttpURLConnection.HTTP_BAD_REQUEST, Error.UNAUTHORIZED_CLIENT,
                              new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.4", "Unauthorized client.")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException unsupportedGrantType(final Throwable t) {
    return new OAuthException(HttpURLConnection.HTTP_BAD_REQUEST, Error.UNSUPPORTED_GRANT_TYPE,
                              new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.5", "Unsupported grant type.")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException invalidScope() {
    return new OAuthException(HttpURLConnection.HTTP_BAD_REQUEST, Error.INVALID_SCOPE,
                              new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.7", "Not authorized to access the requested scope or scopes")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException invalidRefreshToken() {
    return new OAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, Error.INVALID_TOKEN,
                              new TranslatableMessage(OAuthTemplateMessages.class, "OAuthError.9", "The supplied refresh token is invalidated")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException invalidToken(final Throwable t) {
    return new OAuthException(HttpURLConnection.HTTP_UNAUTHORIZED, Error.INVALID_TOKEN, new TranslatableMessage(AuthMessages.class, "BearerTokens.0", "Invalid Bearer Token.")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static OAuthException insufficientScope(final Throwable t) {
    return new OAuthException(HttpURLConnection.HTTP_FORBIDDEN, Error.INSUFFICIENT_SCOPE,
                              new TranslatableMessage(AuthMessages.class, "BearerTokens.3", "The provided token has not enough privileges.")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Renders the error as JSON: error, error_description and, when the request has one, state. It
   * always returns true after the base class has run.
   */
  @Override
  public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    final HttpServletRequest req = (HttpServletRequest) request;
    final HttpServletResponse resp = (HttpServletResponse) response;
    // Replaces any state stored earlier. A request without the parameter leaves state null.
    state = req.getParameter("state"); //$NON-NLS-1$
    
    // The header is set before the body is written, because headers can no longer change once the
    // response is committed.
    if (fromBearer) {
      setAuthenticateHeader(request, resp);
    } 
    
    String json = null;
    // An empty state is treated the same as a missing one and is not echoed.
    if (state != null && !"".equals(state)) { //$NON-NLS-1$
      // The wire code is the enum name in lower case, e.g. INVALID_GRANT becomes "invalid_grant".
      // A null description is dropped by buildJsonError.
      json = buildJsonError("error", error.toString().toLowerCase(), // //$NON-NLS-1$
              "error_description", description, //$NON-NLS-1$
              "state", state); //$NON-NLS-1$
    } else {
      json = buildJsonError("error", error.toString().toLowerCase(), // //$NON-NLS-1$
              "error_description", description); //$NON-NLS-1$
    }
    resp.setContentType("application/json");
    resp.getWriter().append(json);
    super.service(request, response);
    return true;
  }

  /**
   * Produces a value such as: Bearer error="invalid_token",error_description="Invalid Bearer
   * Token."
   */
  private void setAuthenticateHeader(ServletRequest request, ServletResponse resp) {
    // Syntax:
    // Bearer error="invalid_token",error_description="The token has expired"
    final StringBuilder s = new StringBuilder("");
    s.append("Bearer error=\"");
    s.append(error.toString().toLowerCase());
    s.append("\",error_description=\"");
    s.append(description.toString());
    s.append("\"");
    HttpServletResponse response = (HttpServletResponse)resp;
    response.setHeader(AUTHENTICATE_HEADER, s.toString());
  }

  /**
   * Builds a map based json error string
   * 
   * @param parameters alternating names and values; null values are skipped
   * @return the JSON text
   */
  private String buildJsonError(final Object... parameters) {
    // Parameters come in name/value pairs, so the count must be even; an odd count makes
    // parameters[++i] run past the end.
    final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
    for (int i = 0; i < parameters.length; i++) {
      final String name = (String) parameters[i];
      // The pre-increment consumes the value, so the loop's own i++ lands on the next name.
      final Object value = parameters[++i];
      if (value != null) {
        json.p(name, value);
      }
    }

    final StringWriter text = new StringWriter();
    JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
    return text.toString();
  }

  /**
   * With no redirectUri, returns a REDIRECT-kind exception carrying the error code and
   * description. Otherwise it returns a 302 to redirectUri with the error appended.
   */
  public ServletResponseException redirect(boolean useFragment, String redirectUri, String state) {
    if (NullOrEmpty.nullOrEmpty(redirectUri)) {
      return new ServletResponseException(this.statusCode(), REDIRECT, this, Reason.reason(error.toString().toLowerCase(), this.description));
    }
    
    // The argument replaces the stored state; null leaves the state parameter out.
    this.state = state;
    final List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
    parameters.add(Pair.pair("error", error.toString().toLowerCase())); //$NON-NLS-1$
    Translatable description = this.description;
    if (description != null) {
      parameters.add(Pair.pair("error_description", description.toString())); //$NON-NLS-1$
    }
    if (this.state != null) {
      parameters.add(Pair.pair("state", this.state)); //$NON-NLS-1$
    }
    
    // Parameters are encoded in the order error, error_description, state.
    final String encodedParameters = Forms.encode(parameters.iterator());
    final StringBuilder uri = new StringBuilder();
    uri.append(redirectUri);
    String delimiter = "?"; //$NON-NLS-1$
    
    // useFragment puts the error after '#' instead of in the query string.
    if (useFragment) {
      delimiter = "#"; //$NON-NLS-1$
    }
    
    // If the URI already holds the delimiter, the new parameters are joined with '&'. For example,
    // "cb?x=1" becomes "cb?x=1&error=...".
    if (uri.indexOf(delimiter) == -1) {
      uri.append(delimiter);
    } else {
      uri.append('&');
    }
    uri.append(encodedParameters);
    
    // This exception becomes the cause of the Found response.
    return new FoundException(uri.toString(), this);
  }
  
  /**
   * Lowercased constant names are sent as OAuth error codes, so renaming a constant changes what
   * clients receive.
   */
  public enum Error {
    /** The resource owner or authorization server denied the request. */
    ACCESS_DENIED, INVALID_TOKEN,
    /**
     * Client authentication failed (e.g., unknown client, no client
     * authentication included, or unsupported authentication method.
     */
    INVALID_CLIENT,
    /**
     * The provided authorization grant (e.g., authorization code, resource
     * owner credentials) or refresh token is invalid, expired, revoked, doesn't
     * match the redirection URI used in the authorization request or was issued
     * to another client.
     */
    INVALID_GRANT,
    /**
     * The request is missing a required parameter,includes an unsupported
     * parameter value (other than grant type), repeats a parameter, includes
     * multiple credentials, utilizes more than one mechanism for authenticating
     * the client, or is otherwise malformed.
     */
    INVALID_REQUEST,
    /**
     * The requested scope is invalid, unknown, or malformed.
     */
    INVALID_SCOPE,
    /**
     * The authorization server encountered a problem and could not process this
     * request.
     */
    SERVER_ERROR,
    /**
     * The authorization server is not capable of handling this request at this
     * time due to temporary overloading or maintenance.
     */
    TEMPORARILY_UNAVAILABLE,
    /**
     * The client is registered but not to request this request with the method
     * it is used.
     */
    UNAUTHORIZED_CLIENT, UNSUPPORTED_GRANT_TYPE,
    /**
     * The authorization server does not support the response type requested.
     */
    UNSUPPORTED_REPONSE_TYPE, INSUFFICIENT_SCOPE, SERVICE_UNAVAILABLE
  }
}
