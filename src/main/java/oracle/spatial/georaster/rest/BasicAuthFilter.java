package oracle.spatial.georaster.rest;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that logs the caller in from HTTP Basic credentials before the rest of the chain
 * runs.
 */
public class BasicAuthFilter implements Filter {

    public BasicAuthFilter() {
    }

    @Override
    public void destroy() {
    }

    /**
     * The basic auth filter retrieves username and password via http.
     * It then used the request.login() to authenticate the user.
     * If authentication is successful, the next filter in the filter
     * chain continues to process the request for authorization checks.
     * Invalid credentials will generate an unauthorized response.
     *
     * @param request The request to process.
     * @param response The response to output.
     * @param chain The filter chain.
     * @throws IOException If there is an IO error.
     * @throws ServletException If there is an error.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        try {
            // OPTIONS requests skip login so CORS preflight, which carries no credentials, still
            // reaches the chain; requests that already have a principal also pass straight
            // through.
            if (!"OPTIONS".equals((((HttpServletRequest)request).getMethod())) // CORS Preflight
               && ((HttpServletRequest) request).getUserPrincipal() == null) {  // User not yet logged in
                final String authHeader = ((HttpServletRequest)request).getHeader("Authorization");
                String header = authHeader;
                if(authHeader == null) {
                    header = ((HttpServletRequest)request).getHeader("WWW-Authenticate");
                }
                if (header == null) {
                    ((HttpServletResponse)response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    // Add the name of the authorization method to the response header
                    ((HttpServletResponse)response).setHeader("WWW-Authenticate", "Basic realm=\"GeoRaster REST API\"");
                    return; // Cancel request 
                }
                // Expects "Basic <base64 of user:password>"; the split limit of 2 keeps colons in
                // the password, so "u:a:b" gives user "u" and password "a:b". Any parse or login
                // failure lands in the catch as a 401.
                String[] credentials = (new String(Base64.getDecoder().decode(header.split(" ")[1]))).split(":", 2);
                ((HttpServletRequest) request).login(credentials[0], credentials[1]);

                if (!((HttpServletRequest) request).isSecure()) {
                    // This only warns; requests over plain HTTP are still let through.
                    System.out.println("Warning: Basic authentication should only be used over a secure channel");
                }
            }
        } catch (Exception ex) {
            ((HttpServletResponse)response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            // Add the name of the authorization method to the response header
            ((HttpServletResponse)response).setHeader("WWW-Authenticate", "Basic realm=\"GeoRaster REST API\"");
            // Returning without calling the chain ends the request with the 401 challenge.
            return;
        }

        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig fc) throws ServletException {
    }

}
