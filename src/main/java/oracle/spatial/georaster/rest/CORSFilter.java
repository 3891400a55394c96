package oracle.spatial.georaster.rest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * CORS support.
 */
@Provider
public class CORSFilter implements ContainerRequestFilter, ContainerResponseFilter{
  private static final Logger log = Logger.getLogger("oracle.spatial.georaster.rest.CORSFilter");
    /**
     * CORS request type.
     *
     */
    public enum RequestType {SIMPLE, ACTUAL, PRE_FLIGHT, NOT_CORS, INVALID_CORS, INVALID_REQ};

    private final boolean supportsCredentials = true;
    private final long preflightExpTime = 1800L;
    private final boolean anyOriginAllowed = true;
    private final Collection<String> allowedHttpMethods = new HashSet<String>();
    private final Collection<String> allowedHttpHeaders = new HashSet<String>();
    private final Collection<String> httpMethods = new HashSet<String>();
    private final Collection<String> contentTypeValues = new HashSet<String>();

    /**
     * The constructor sets the default permitted values for
     * operations and headers. The settings are moderately
     * strict. These values can be changed if more flexible
     * policies are desired.
     *
     */
    public CORSFilter(){
        allowedHttpMethods.add("GET");
        allowedHttpMethods.add("POST");
        allowedHttpMethods.add("PUT");
        allowedHttpMethods.add("DELETE");

        allowedHttpHeaders.add("ORIGIN");
        allowedHttpHeaders.add("ACCEPT");
        allowedHttpHeaders.add("X-REQUESTED-WITH");
        allowedHttpHeaders.add("CONTENT-TYPE");
        allowedHttpHeaders.add("ACCESS-CONTROL-REQUEST-METHOD");
        allowedHttpHeaders.add("ACCESS-CONTROL-REQUEST-HEADERS");
        allowedHttpHeaders.add("AUTHORIZATION");

        httpMethods.add("GET");
        httpMethods.add("POST");
        httpMethods.add("HEAD");
        httpMethods.add("OPTIONS");
        httpMethods.add("PUT");
        httpMethods.add("DELETE");
        httpMethods.add("TRACE");
        httpMethods.add("CONNECT");

        contentTypeValues.add("application/x-www-form-urlencoded");
        contentTypeValues.add("multipart/form-data");
        contentTypeValues.add("text/plain");
    }

    /**
     * Filter incoming http requests.
     *
     * Incoming CORS requests come in several flavors:
     * + Simple Cross-Origin request.
     * + Actual Cross-Origin request with or without credentials.
     * + Pre-flight requests used to determine if the actual request is allowed,
     *   and if credentials are supported.
     *
     * This method determines the request type and allows or rejects the CORS request.
     * Valid pre-flight requests are answered directly.
     *
     * The CORS filtering does not lock down the resource URI template.
     *
     * @param ctx http request. This must not be null.
     * @throws IOException thrown on error.
     */

    @Override
    public void filter(ContainerRequestContext ctx) throws IOException {
        RequestType reqType = getRequestType(ctx);

        switch(reqType) {
        case SIMPLE:
        case ACTUAL:
            String method;
            method = ctx.getMethod(); // Check that the http method is allowed.
            if (!allowedHttpMethods.contains(method)) {
                handleInvalidCORS(ctx);
                log.log(Level.INFO, "Invalid CORS request. HTTP method not allowed: {0}", method);
                return;
            }
            break;
        case PRE_FLIGHT: // Handle pre-flight
            if (isInvalidPreflightCORS(ctx)) {
                ctx.abortWith(Response.ok().type(MediaType.TEXT_PLAIN_TYPE).build());
                return;
            }
            break;
        case INVALID_CORS:
            handleInvalidCORS(ctx);
            return;
        case INVALID_REQ:
            handleInvalidRequest(ctx);
         case NOT_CORS:
             break;
         default:
             handleInvalidRequest(ctx);
             break;
        }
    }

    @Override
    public void filter(ContainerRequestContext ctx, ContainerResponseContext respCtx)
      throws IOException
    {
        RequestType reqType = getRequestType(ctx);

        switch(reqType) {
        case SIMPLE:
        case ACTUAL:
            handleSimpleAndActualCORS(ctx, respCtx);
            break;
        case PRE_FLIGHT:
            handlePreflightCORS(ctx, respCtx);
        case NOT_CORS:
            handleNonCORS(ctx, respCtx);
            break;
        default:
            break;
        }
    }

    private RequestType getRequestType(ContainerRequestContext ctx) {
        RequestType requestType = RequestType.INVALID_REQ;
        if (ctx != null) {
            String origin = ctx.getHeaderString("Origin");
            if (origin != null) { // This is a CORS request
              // Must validate that the origin is properly formatted
              if (origin.isEmpty()) {
                  requestType = RequestType.INVALID_CORS; // Origin cannot be empty
                  log.log(Level.INFO, "Invalid CORS request with empty origin.");
              } else if (!isValidOrigin(origin)) {
                requestType = RequestType.INVALID_CORS;
                log.log(Level.INFO, "Invalid CORS request with invalid origin:{0}", origin);
              } else {
                String method = ctx.getMethod();
                if ((method != null) && (httpMethods.contains(method))) {
                  if ("OPTIONS".equals(method)) { // Could be a pre-flight
                    String acReqMethod = ctx.getHeaderString("Access-Control-Request-Method");
                    if ((acReqMethod != null) && (!acReqMethod.isEmpty())) {
                      requestType = RequestType.PRE_FLIGHT;
                    } else if ((acReqMethod != null) && (acReqMethod.isEmpty())) {
                      requestType = RequestType.INVALID_CORS;
                    } else {
                      requestType = RequestType.ACTUAL;
                    }
                  } else if ("GET".equals(method)) {
                    requestType = RequestType.SIMPLE;
                  } else if ("POST".equals(method)) {
                    requestType = RequestType.ACTUAL;
                    MediaType mediaType = ctx.getMediaType();
                    String contentType = (mediaType == null) ? null : mediaType.getType();
                    if (contentType != null) {
                      String contentType_ = contentType.toLowerCase().trim();
                      if (contentTypeValues.contains(contentType_)) {
                        requestType = RequestType.SIMPLE;
                      }
                    }
                  } else if (allowedHttpMethods.contains(method)) {
                      requestType = RequestType.ACTUAL;
                  } else {
                      log.log(Level.INFO, "Invalid request received. Origin={0}; Method={1}", new Object[]{origin, method});
                  }
                } else {
                  // Valid origin but invalid request method
                  // Note this case is allowed to pass through
                  // It simply doesn't match anything in the filter
                  log.log(Level.INFO, "Invalid request received. HTTP Method not valid: {0}", method);
                }
              }
            } else {  // Not a CORS request
                requestType = RequestType.NOT_CORS;
            }
        } else {
            log.log(Level.INFO, "Invalid request received. Request is null.");
        }
        return requestType;
    }

    /**
     * Validate the origin header. The origin has to be a valid URI with a scheme.
     *
     */
    private static boolean isValidOrigin(String origin) {
        // Reject URI encoded characters in the origin.
        if (origin.contains("%")) {
            return false;
        }

        URI originURI;
        try {
            originURI = new URI(origin);
        } catch (URISyntaxException e) {
            return false;
        }
        // If scheme for the origin is null then return invalid
        return (originURI.getScheme() != null);
    }


    /**
     * Handle a simple CORS request. This consists of adding the required headers.
     *
     */
    private void handleSimpleAndActualCORS(ContainerRequestContext ctx, ContainerResponseContext respCtx) {
        String origin = ctx.getHeaderString("Origin");
        respCtx.getHeaders().add("Access-Control-Allow-Origin", origin);
        if (supportsCredentials && !anyOriginAllowed) { // credentials never go to an arbitrary origin
            respCtx.getHeaders().add("Access-Control-Allow-Credentials", "true");
        }
    }

    /**
     * This method checks a preflight request and returns true if it is valid.
     * It checks:
     * 1. The correctness of the Access-Control-Request-Method header
     * 2. The correctness of the Access-Control-Request-Headers header
     * + If the above fails the request is aborted as forbidden
     *
     */
    private boolean isInvalidPreflightCORS(ContainerRequestContext ctx) {
        String acMethod = ctx.getHeaderString("Access-Control-Request-Method");
        if ((acMethod == null) || (!httpMethods.contains(acMethod.trim()))) {
            handleInvalidCORS(ctx);
            log.log(Level.INFO, "Invalid CORS request. Invalid access control request method: {0}", acMethod);
            return false;
        }
        acMethod = acMethod.trim();
        if (!allowedHttpMethods.contains(acMethod)) {
            handleInvalidCORS(ctx);
            log.log(Level.INFO, "Invalid CORS request. Invalid access control request method: {0}", acMethod);
            return false;
        }
        String acHeaders = ctx.getHeaderString("Access-Control-Request-Headers");
        if (!isValidAccessControlRequestHeaders(acHeaders)) {
            handleInvalidCORS(ctx);
            log.log(Level.INFO, "Invalid CORS request. Invalid access control request header: {0}", acHeaders);
            return false;
        }
        return true;
    }

    /**
     * Handle pre-flight CORS responses. The requested method is echoed in the
     * Access-Control-Allow-Methods header and the requested headers that are
     * in the allowed list are returned in the Access-Control-Allow-Headers header.
     *
     */
    private void handlePreflightCORS(ContainerRequestContext ctx, ContainerResponseContext respCtx) {
        String origin = ctx.getHeaderString("Origin");
        if (supportsCredentials && !anyOriginAllowed) { // credentials never go to an arbitrary origin
            respCtx.getHeaders().add("Access-Control-Allow-Credentials", "true");
        }
        respCtx.getHeaders().add("Access-Control-Allow-Origin", origin);
        respCtx.getHeaders().add("Access-Control-Max-Age", String.valueOf(preflightExpTime));

        // The requested method was validated when the request was filtered.
        String acMethod = ctx.getHeaderString("Access-Control-Request-Method");
        respCtx.getHeaders().add("Access-Control-Allow-Methods", acMethod);

        String acHeaders = ctx.getHeaderString("Access-Control-Request-Headers");
        if (acHeaders != null && allowedHttpHeaders != null && !allowedHttpHeaders.isEmpty()) {
            StringBuilder headers = new StringBuilder();
            String[] domainsArray = acHeaders.split(",");

            // Any header not in the allowed headers should be ignored
            for (String h : domainsArray) {
                if (allowedHttpHeaders.contains(h.toUpperCase())) {
                    headers.append(h).append(',');
                }
            }
            if (headers.length() > 0) {
                headers.deleteCharAt(headers.length() - 1);
                respCtx.getHeaders().add("Access-Control-Allow-Headers", headers);
            }
        }
    }


    /**
     * Check that all the headers received in the pre-flight request are valid.
     *
     */
    private boolean isValidAccessControlRequestHeaders(String acHeaders) {
        boolean isValid = true;
        if (acHeaders != null && !acHeaders.trim().isEmpty()) {
            acHeaders = acHeaders.trim();
            String[] splitHeaders = acHeaders.split(",");
            for (String header : splitHeaders) {
                if (!allowedHttpHeaders.contains(header.toUpperCase())) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * Handle a non-CORS request. Currently nothing special happens.
     *
     */
    private void handleNonCORS(ContainerRequestContext ctx, ContainerResponseContext respCtx){
    }

    /**
     * Handle an invalid CORS request.
     *
     */
    private void handleInvalidCORS(ContainerRequestContext ctx){
        ctx.abortWith(Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE).build());
    }

    /**
     * Handle an invalid request.
     *
     */
    private void handleInvalidRequest(ContainerRequestContext ctx){
        ctx.abortWith(Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN_TYPE).build());
    }

}
