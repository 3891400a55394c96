package oracle.dbtools.http.servlet;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;

/**
 * Interface describing methods for building HTTP servlet requests.
 * <p>Each modifying method returns this builder so that modifications can be
 * chained, and {@link #build} produces the resulting request.</p>
 * @see oracle.dbtools.ords.embed.http.ImmutableHttpServletRequest
 */
public interface HttpServletRequestBuilder extends  
	oracle.dbtools.ords.embed.http.ImmutableHttpServletRequest.Builder {
	/**
	 * This default is built on addCookie, so implementations only need to supply the single-cookie
	 * form.
	 */
	@Override
	default HttpServletRequestBuilder addCookies(Map<String, String> cookies) { 
        // Each entry goes through addCookie in the map's iteration order. An empty map leaves the
        // builder unchanged, and a null map throws.
        for( Map.Entry<String,String> entry : cookies.entrySet()) {
            this.addCookie(entry.getKey(), entry.getValue()); 	
        } 
        return this; 
    } 
	
	/**
	 * This default sets an Authorization header in the Basic scheme from the given credentials.
	 */
	@Override
    default HttpServletRequestBuilder basicAuth(String user, String password) {
        // The capacity is the two lengths plus one for the colon separator. A null user or
        // password fails here with a NullPointerException before any header is touched.
        StringBuilder stringBuilder = new StringBuilder(user.length() + password.length() + 1);
        stringBuilder.append(user);
        stringBuilder.append(':');
        stringBuilder.append(password);
        // For user "a" and password "b" the text encoded here is "a:b". The header value is then
        // "Basic " followed by its Base64 form.
        byte[] bytes = Text.getBytes(stringBuilder.toString());
        String encoded = Base64.byteArrayToBase64(bytes);
        StringBuilder headertBuilder = new StringBuilder();
        headertBuilder.append("Basic ");
        headertBuilder.append(encoded);
        // The arguments are passed as name then value, matching the addHeaders rule that the first
        // argument is the header name.
        return addHeaders(HttpHeader.AUTHORIZATION.text(), headertBuilder.toString());
    }
	
	/**
	 * Adds a value to a header of this request.
	 * @param header Name of the header.
	 * @param value Header value to add.
	 * @return This object for chaining other builder modifications.
	 */
	default HttpServletRequestBuilder addHeader(String header, String value) {
		return addHeaders(header, value);
	}

	/**
	 * Creates an immutable HTTP servlet request.
	 * @return New servlet request created from this builder.
	 */
	@Override
	ImmutableHttpServletRequest build();
	
	@Override
	HttpServletRequestBuilder addAttribute(String name, Object value); 

	@Override
	HttpServletRequestBuilder addCookie(String name, String value); 
	
	/**
	 * Adds a header to this request.
	 * @param header Header values to add where the first is the header name
	 * and the rest are the header values.
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder addHeaders(String... header);
	
	/**
	 * Adds a parameter to this request.
	 * @param name Name of the parameter.
	 * @param value Parameter value to add.
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder addParameter(String name, String value);
	
	/**
	 * Sets the body of this request. 
	 * <p>Use {@link #removeBody} to remove the body.</p>
	 * @param body New body to set for this request.
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder body(InputStream body);
	
	@Override
	HttpServletRequestBuilder contentType(String mediaType);
	
	@Override
	HttpServletRequestBuilder contextPath(String path);
	
	/**
	 * Sets the server hostname.
	 * @param hostname Name of the host on which this request originated.
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder host(String hostname);
	
	/**
	 * Sets the port on which this request was received.
	 * @param port New port number on which this request was received
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder port(int port);

	@Override
	HttpServletRequestBuilder method(String method);

	@Override
	HttpServletRequestBuilder path(String path);

	@Override
	HttpServletRequestBuilder pathInfo(String pathInfo);

	/**
	 * Sets the user principal associated with this request.
	 * @param principal Principal to associate with this request.
	 * @return This object for chaining other builder modifications.
	 */
	HttpServletRequestBuilder principal(PartyPrincipal principal);

	/**
	 * Sets the user principal associated with this request.
	 * @param name User name associated with this request's principal.
	 * @param roles Roles associated with the specified user principal.
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder principal(String name, String... roles);
	
	@Override
	HttpServletRequestBuilder removeAttribute(String name);
	
	@Override
	HttpServletRequestBuilder removeBody();
	 
	/**
	 * The signature requires at least one header name; further names are optional.
	 */
	@Override
	HttpServletRequestBuilder removeHeaders(CharSequence header, CharSequence... headers);

	@Override
	HttpServletRequestBuilder removeParameter(String name);
	
	@Override
	HttpServletRequestBuilder removePrincipal();
	
	/**
	 * Sets the request scheme.
	 * @param scheme The scheme of the request (http, ftp, https, etc.)
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder scheme(String scheme);
	
	/**
	 * Sets the servlet configuration for this request.
	 * @param config The servlet configuration that created the servlet context
	 * for this request.
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder servletConfig(ServletConfig config);
	
	/**
	 * Adds or replaces a parameter on the servlet request.
	 * @param name Name of the parameter to set.
	 * @param value Parameter value to set.
	 * @return This object for chaining other builder modifications.
	 */
	@Override
	HttpServletRequestBuilder setParameter(String name, String value);
	
	/**
	 * Obtains a builder for a servlet request from an existing servlet request.
	 * @param servletRequest Servlet request used to seed the initial settings
	 * values.
	 * @return New servlet request builder instance.
	 */
	static HttpServletRequestBuilder builder(HttpServletRequest servletRequest) {
		// The builder is seeded from the components read from the given request. A request
		// reflecting later changes comes from build().
		return HttpRequestComponents.from(servletRequest).modify();
	}
}
