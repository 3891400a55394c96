package oracle.dbtools.ords.embed.http;

import java.io.InputStream;
import java.security.Principal;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * An HTTP request that does not change. A changed request is made from it with a {@link Builder}.
 */
public interface ImmutableHttpServletRequest extends HttpServletRequest {

    /**
     * @return a builder starting from this request
     */
    Builder modify();

    /**
     * Builds a request from an existing one, with the changes asked for. Each method returns the
     * builder, so changes can be chained.
     */
    interface Builder {

        Builder addAttribute(String name, Object value);

        Builder addCookie(String name, String value);

        Builder addCookies(Map<String, String> cookies);

        /**
         * @param header the name of the header
         * @param values the values added
         * @return this builder
         */
        Builder addHeader(String header, Iterable<String> values);

        /**
         * @param header header name and values: the first is the name, the others its values
         * @return this builder
         */
        Builder addHeaders(String... header);

        Builder addParameter(String name, String value);

        /**
         * Sets an Authorization header with the credentials in the Basic scheme.
         *
         * @return this builder
         */
        Builder basicAuth(String user, String password);

        Builder body(InputStream body);

        /**
         * Builds the request with the changes made so far.
         */
        ImmutableHttpServletRequest build();

        Builder contentType(String mediaType);

        Builder contextPath(String path);

        Builder host(String hostname);

        Builder method(String method);

        Builder path(String path);

        Builder pathInfo(String pathInfo);

        Builder port(int port);

        Builder principal(Principal principal);

        /**
         * The varargs allow the roles to be omitted.
         */
        Builder principal(String name, String... roles);

        Builder removeAttribute(String name);

        Builder removeBody();

        /**
         * The signature requires at least one header name. Names are CharSequence, so a HeaderName
         * may be passed.
         */
        Builder removeHeaders(CharSequence header, CharSequence... headers);

        Builder removeParameter(String name);

        Builder removePrincipal();

        Builder scheme(String scheme);

        Builder servletConfig(ServletConfig config);

        Builder setParameter(String name, String value);
    }
}
