/*
 * Gives an immutable view of an HTTP request: the method, principal, URI, attributes, headers,
 * form body, cookies and servlet config are captured once, and most getters read from these parts
 * before falling back to the wrapped container request. Query and form parameters are merged into
 * one multimap at construction. from() builds an instance from any request, returning it unchanged
 * if it already is one. modify() returns a Builder that copies each part into its own sub-builder;
 * build() returns the same instance when nothing changed, or a new one wrapping the original
 * container request.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

/*package*/ class HttpRequestComponents extends HttpServletRequestWrapper implements ImmutableHttpServletRequest, HasServletConfig, HasFormBody, RequestParameters {
  
  private final RequestAttributes attributes;
  private final HttpRequestCookies cookies;
  private final FormBody formBody;
  private final EntityHeaders headers;
  private final String method;
  /**
   * Built once in the constructor and read by every parameter getter.
   */
  private transient ImmutableMultiMap<String, String> parameters;
  private final PartyPrincipal principal;
  /**
   * True only after the builder's removePrincipal; it stops getUserPrincipal falling back to the
   * container's principal while principal is null.
   */
  private final boolean principalRemoved;
  private final RoleBasedPrincipals principals;
  private final ServletConfig servletConfig;
  private final UriRequest uri;
  
  HttpRequestComponents(HttpServletRequest original,
      String method, RoleBasedPrincipals principals, PartyPrincipal principal, boolean principalRemoved, UriRequest uri, 
      RequestAttributes attributes, EntityHeaders headers, FormBody formBody, HttpRequestCookies cookies,
      ServletConfig servletConfig) {
    
    super(original);
    
    this.method = method;
    this.principals = principals;
    this.principal = principal;
    this.principalRemoved = principalRemoved;
    this.uri = uri;
    this.attributes = attributes;
    this.headers = headers;
    this.formBody = formBody;
    this.cookies = cookies;
    this.servletConfig = servletConfig;
    
    // Query-string values are added before form-body values, so a name present in both carries
    // values from each source.
    ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
    parameters.add(uri.getQueryParameters());
    parameters.add(formBody.parameters());
    this.parameters = parameters.build();
  }
  
  @Override
  public FormBody formBody() {
    return formBody;
  }
  
  @Override
  public Object getAttribute(String name) {
    // Attributes held here take precedence; the container request is asked only when this map
    // yields null.
    Object value = attributes.get(name);
    if (value == null) {
      value = super.getAttribute(name);
    }
    return value;
  }
  
  @Override
  public Enumeration<String> getAttributeNames() {
    // Local names come first and container names are appended; the set drops a name present in
    // both.
    Set<String> keys = new LinkedHashSet<>(attributes.keySet());
    for (String name : Iterables.iterable(super.getAttributeNames())) {
      keys.add(name);
    }
    return Iterators.enumeration(keys.iterator());
  }

  @Override
  public String getCharacterEncoding() {
    // With no Content-Type header held here the container answers; otherwise the charset parameter
    // wins, and without one the default from Text.defaultEncoding is returned. Example:
    // "text/plain; charset=UTF-16" gives "UTF-16", while "application/json" gives the default.
    EntityHeader h = header(CONTENT_TYPE);
    if (h == null) {
      return super.getCharacterEncoding();
    }
    String mediaType = h.value();
    ContentType contentType = null;
    String charset = Text.defaultEncoding();
    if (mediaType != null) {
      contentType = ContentType.contentType(mediaType);
      String charsetParameter = contentType.parameter("charset");
      if (charsetParameter != null) {
        contentType = contentType.removeParameter("charset");
        charset = charsetParameter;  
      }
    }
    return charset;
  }
  
  @Override
  public int getContentLength() {
    // Read through getHeader, so a header set by the builder overrides the container's; a missing
    // value, or one PrimitiveTypes rejects with IllegalArgumentException, gives -1, the servlet
    // API's unknown length.
    String text = getHeader(CONTENT_LENGTH);
    if (text == null) {
      return -1;
    }
    try {
      return PrimitiveTypes.valueOf(text, Integer.class);
    } catch (IllegalArgumentException ex) {
      return -1;
    }
  }
  
  @Override
  public long getContentLengthLong() {
    // Same rules as getContentLength, but as a long, so lengths above Integer.MAX_VALUE can be
    // reported.
    String text = getHeader(CONTENT_LENGTH);
    if (text == null) {
      return -1;
    }
    try {
      return PrimitiveTypes.valueOf(text, Long.class);
    } catch (IllegalArgumentException ex) {
      return -1;
    }
  }
  
  @Override
  public String getContentType() {
    // Returns the media type with the charset parameter removed first, so "text/html;
    // charset=UTF-8" yields "text/html"; a header with no value yields null.
    EntityHeader h = header(CONTENT_TYPE);
    if (h == null) {
      return super.getContentType();
    }
    String mediaType = h.value();
    ContentType contentType = null;
    if (mediaType != null) {
      contentType = ContentType.contentType(mediaType);
      String charsetParameter = contentType.parameter("charset");
      if (charsetParameter != null) {
        contentType = contentType.removeParameter("charset");
      }
    }
    return contentType == null ? null : contentType.mediaType();
  }

  @Override
  public String getContextPath() {
    return uri.getContextPath();
  }
  
  @Override
  public Cookie[] getCookies() {
    return cookies.getCookies();
  }

  @Override
  public long getDateHeader(String name) {
    EntityHeader h = header(name);
    if (h == null) {
      return super.getDateHeader(name);
    }
    return h.dateValue();
  }

  @Override
  public String getHeader(String name) {
    // Header values held here take precedence; only names not held here fall through to the
    // container, the same pattern as the date, int and multi-value getters.
    EntityHeader h = header(name);
    if (h == null) {
      return super.getHeader(name);
    }
    return h.value();
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    // Unlike the single-header getters this does not consult the container, so names known only to
    // the container are not listed.
    return Iterators.enumeration(headers.headerNames().iterator());
  }

  @Override
  public Enumeration<String> getHeaders(String name) {
    EntityHeader h = header(name);
    if (h == null) {
      return super.getHeaders(name);
    }
    return Iterators.enumeration(h.values().iterator());
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // The form body's stream is returned, which the builder's body() may have replaced, so it can
    // differ from the container's stream.
    return formBody.body();
  }

  @Override
  public int getIntHeader(String name) {
    EntityHeader h = header(name);
    if (h == null) {
      return super.getIntHeader(name);
    }
    return h.intValue();
  }

  @Override
  public String getMethod() {
    return method;
  }

  @Override
  public String getParameter(String name) {
    // Reads the merged map; the builder's parameter methods go through the URI builder, so they
    // change query values only.
    return parameters.get(name);
  }

  @Override
  public Map<String,String[]> getParameterMap() {
    // A fresh map is built on each call, so changing it does not change the request.
    Map<String, String[]> parameters = new LinkedHashMap<>();
    Map<String, ? extends Collection<String>> asLists = this.parameters.map();
    for (Map.Entry<String, ? extends Collection<String>> fields : asLists.entrySet()) {
      Collection<String> elements = fields.getValue();
      String[] items = elements.toArray(new String[elements.size()]);
      parameters.put(fields.getKey(), items);
    }
    return parameters;
  }
  
  public Enumeration<String> getParameterNames() {
    return Iterators.enumeration(parameters.keySet().iterator());
  }

  
  public String[] getParameterValues(String name) {
    Collection<String> elements = parameters.values(name);
    // An unknown name gives null rather than an empty array.
    if (elements == null) {
      return null;
    }
    String[] items = elements.toArray(new String[elements.size()]);
    return items;
  }

  @Override
  public String getPathInfo() {
    return uri.getPathInfo();
  }

  @Override
  public String getQueryString() {
    return uri.getQueryString();
  }

  @Override
  public BufferedReader getReader() throws IOException {
    InputStream stream = getInputStream();
    // Closing this reader closes the body stream itself.
    return new RequestBodyReader(Text.reader(stream), stream);
  }

  @Override
  public String getRemoteUser() {
    Principal principal = getUserPrincipal();
    if (principal == null) {
      return null;
    }
    return principal.getName();
  }

  @Override
  public String getRequestURI() {
    return uri.getRequestURI();
  }

  public StringBuffer getRequestURL() {
    return uri.getRequestURL();
  }

  public String getScheme() {
    return uri.getScheme();
  }

  @Override
  public String getServerName() {
    return uri.getServerName();
  }

  @Override
  public int getServerPort() {
    return uri.getServerPort();
  }

  @Override
  public ServletConfig getServletConfig() {
    return servletConfig;
  }
  
  public String getServletPath() {
    // Always the empty string, whatever the URI holds.
    return "";
  }

  @Override
  public Principal getUserPrincipal() {

    // The container principal is used only when none is held here and none was removed; after
    // removePrincipal this returns null even if the container authenticated the user.
    if (principal == null && !principalRemoved) {
      // Fall back to the principal of the container initiated request.
  
      HttpServletRequest containerRequest = (HttpServletRequest) super.getRequest();
  
      Principal containerPrincipal = containerRequest.getUserPrincipal();
  
      return containerPrincipal;
    }

    return principal;
  }

  @Override
  public boolean isSecure() {
    return uri.isSecure();
  }

  @Override
  public boolean isUserInRole(String role) {
    Principal principal = getUserPrincipal();
    if (principal == null) {
      return false;
    }
    // Roles come from the principal itself when it is role-based; otherwise the container's
    // isUserInRole decides.
    if (principal instanceof RoleBasedPrincipal) {
      RoleBasedPrincipal roleBased = (RoleBasedPrincipal) principal;
      boolean hasRole = roleBased.isUserInRole(role);
      return hasRole;
    }
    return super.isUserInRole(role);
  }
  
  @Override
  public Builder modify() {
    return new Builder(this);
  }
  
  @Override
  public ImmutableMultiMap<String, String> parameters() {
    return parameters;
  }
  
  @Override
  public String toString() {
    return HttpRequestRenderer.decorated().render(this);
  }
  
  /*package*/ RequestAttributes attributes() {
    return attributes;
  }

  /*package*/ PartyPrincipal principal() {
    return principal;
  }

  /*package*/ RoleBasedPrincipals principals() {
    return principals;
  }
  
  /*package*/ UriRequest uri() {
    return uri;
  }
  
  private EntityHeader header(CharSequence headerName) {
    return headers.header(headerName);
  }
  
  private HttpServletRequest original() {
    // The wrapped request is the one this instance was created from; the builder passes it on, so
    // rebuilt instances wrap it rather than each other.
    return (HttpServletRequest) super.getRequest(); 
  }
  
  static HttpRequestComponents from(HttpServletRequest request) {
    // An already-wrapped request is returned as is, which avoids wrapping twice and keeps earlier
    // modifications.
    if (request instanceof HttpRequestComponents) {
      return (HttpRequestComponents) request;
    }
    
    String method = request.getMethod();
    RoleBasedPrincipals principals = HttpServletRequestPrincipal.principals(request);
    PartyPrincipal principal = HttpServletRequestPrincipal.principal(request);
    UriRequest uri = UriRequest.uriRequest(request);
    RequestAttributes attributes = RequestAttributes.from(request, uri);
    EntityHeaders headers = Entities.headers(request);
    FormBody formBody = FormBody.formBody(request);
    HttpRequestCookies cookies = HttpRequestCookies.from(request);
    ServletConfig servletConfig = servletConfig(request);
    
    // A fresh wrapper never marks the principal removed, so the container fallback stays active.
    boolean principalRemoved=false;
    return new HttpRequestComponents(request, method, principals, principal, principalRemoved, uri, attributes, headers, formBody, cookies, servletConfig);
  }
  
  private static ServletConfig servletConfig(HttpServletRequest request) {
    // Config is taken only from requests that carry one; otherwise it is null.
    if (request instanceof HasServletConfig) {
      return ((HasServletConfig) request).getServletConfig();
    }
    return null;
  }
  
  private static final String CONTENT_LENGTH = HttpHeader.CONTENT_LENGTH.text();
  private static final String CONTENT_TYPE = HttpHeader.CONTENT_TYPE.text();
  
  static class Builder implements HttpServletRequestBuilder {
    
    private final RequestAttributes.Builder attributes;
    private final HttpRequestCookies.Builder cookies;
    private final HttpRequestComponents existing;
    private FormBody formBody;
    private final EntityHeaders.Builder headers;
    private String method;
    private PartyPrincipal principal;
    private boolean principalRemoved;
    private ServletConfig servletConfig;
    private final UriRequest.Builder uri;
    
    /**
     * Each part is copied into its own builder or field, so changes stay off existing until build.
     */
    public Builder(HttpRequestComponents existing) {
      this.existing = existing;
      this.attributes = existing.attributes().modify();
      this.formBody = existing.formBody;
      this.uri = existing.uri.modify();
      this.cookies = existing.cookies.modify();
      this.headers = existing.headers.modify();
      this.method = existing.method;
      this.principal = existing.principal;
      this.principalRemoved = existing.principalRemoved;
      this.servletConfig = existing.servletConfig;
    }

    @Override
    public Builder addAttribute(String name, Object value) {
      attributes.set(name, value);
      return this;
    }

    @Override
    public Builder addCookie(String name, String value) {
      cookies.setCookie(name, value);
      return this;
    }

    @Override
    public Builder addHeader(String header, Iterable<String> values) {
      headers.add(header, values);
      return this;
    }
    
    @Override
    public Builder addHeaders(String... headerValuePairs) {
      headers.addHeaders(headerValuePairs);
      return this;
    }
    
    @Override
    public Builder addParameter(String name, String value) {
      uri.addParameter(name, value);
      return this;
    }
    
    @Override
    public Builder body(InputStream body) {
      // The old Content-Length describes the old body, so it is dropped; the new form body is
      // parsed with the method and Content-Type as set so far, so call method() and contentType()
      // before body() when changing them.
      removeHeaders(HttpHeader.CONTENT_LENGTH);
      String contentType = null;
      EntityHeader mediaType = headers.build().header(HttpHeader.CONTENT_TYPE);
      if (mediaType != null) {
        contentType = mediaType.value();
      }
      formBody = FormBody.formBody(method, contentType, ServletInStream.servletStream(body));
      return this;
    }

    @Override
    public HttpRequestComponents build() {
      
      // Each part is compared by reference with existing; if none differs, existing itself is
      // returned instead of a new wrapper.
      boolean modified = false;

      UriRequest uri = this.uri.build();
      modified = modified || uri != existing.uri;
      // A changed URI is also stored as an attribute, and this must come before attributes.build()
      // so the built attributes include it.
      if (modified) {
        attributes.set(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
      }
      
      RequestAttributes attributes = this.attributes.build();
      modified = modified || attributes != existing.attributes;
      
      FormBody formBody = this.formBody;
      modified = modified || formBody != existing.formBody;
      
      EntityHeaders headers = this.headers.build();
      modified = modified || headers != existing.headers;
      
      String method = this.method;
      // Compared by reference, so an equal but distinct string still counts as a change.
      modified = modified || method != existing.method;

      PartyPrincipal principal = this.principal;
      modified = modified || principal != existing.principal;
      
      boolean principalRemoved = this.principalRemoved;
      modified = modified || principalRemoved != existing.principalRemoved;
      
      ServletConfig servletConfig = this.servletConfig;
      modified = modified || servletConfig != existing.servletConfig;
      
      modified = modified || uri != existing.uri;
      
      HttpRequestCookies cookies = this.cookies.build();
      modified = modified || cookies != existing.cookies;
      
      if (modified) {
        // The principals set is always taken from existing; the builder cannot replace it.
        return new HttpRequestComponents(existing.original(), 
            method, existing.principals, principal, principalRemoved, uri, attributes, headers, formBody, cookies, servletConfig);
      }
      return existing;
    }

    @Override
    public Builder contentType(String type) {
      headers.set(HttpHeader.CONTENT_TYPE, type);
      return this;
    }
    
    @Override
    public Builder contextPath(String contextPath) {
      uri.contextPath(contextPath);
      return this;
    }
    
    @Override
    public Builder host(String host) {
      uri.host(host);
      return this;
    }
    
    @Override
    public Builder method(String method) {
      this.method = method;
      return this;
    }
    
    @Override
    public Builder path(String rawPath) {
      uri.path(rawPath);
      return this;
    }
    
    @Override
    public Builder pathInfo(String pathInfo) {
      uri.pathInfo(pathInfo);
      return this;
    }
    
    @Override
    public Builder port(int port) {
      uri.port(port);
      return this;
    }
    
    @Override
    public Builder principal(Principal principal) {
      // A principal that is not a PartyPrincipal keeps only its name and gets no roles; principal
      // must be non-null.
      if (principal instanceof PartyPrincipal) {
        return principal((PartyPrincipal) principal);
      }
      return principal(principal.getName());
    }
    
    @Override
    public Builder principal(PartyPrincipal principal) {
      this.principal = principal;
      return this;
    }
    
    @Override
    public Builder principal(String user, String... roles) {
      // Builds a role-based principal through the original request's principals, with the given
      // roles.
      return principal(existing.principals.builder(user).add(roles).build());
    }

    @Override
    public Builder removeAttribute(String name) {
      attributes.remove(name);
      return this;
    }
    
    @Override
    public Builder removeBody() {
      // Goes through body(), so Content-Length is dropped as well.
      return body(IOStreamsProvider.getInstance().emptyStream());
    }
    
    @Override
    public Builder removeHeaders(CharSequence name, CharSequence... additionalHeaders) {
      // Removing the Cookie header also clears the cookie builder, keeping getCookies in step with
      // the headers; the first name and each additional one are checked.
      if (HttpHeader.COOKIE.matches(name)) {
        cookies.clear();
      } else {
        for (CharSequence header : additionalHeaders) {
          if (HttpHeader.COOKIE.matches(header)) {
            cookies.clear();
          }
        }
      }
      headers.remove(name, additionalHeaders);
      return this;
    }

    @Override
    public Builder removeParameter(String name) {
      uri.removeParameter(name);
      return this;
    }

    @Override
    public Builder removePrincipal() {
      this.principal = null;
      // A principal set afterwards is still returned, since the flag matters only while principal
      // is null.
      this.principalRemoved = true;
      return this;
    }

    @Override
    public Builder scheme(String scheme) {
      uri.scheme(scheme);
      return this;
    }
    
    @Override
    public Builder servletConfig(ServletConfig servletConfig) {
      this.servletConfig = servletConfig;
      return this;
    }
    
    @Override
    public Builder setParameter(String name, String value) {
      uri.setParameter(name, value);
      return this;
    }
  }
  
  /**
   * close goes straight to the body stream given to the constructor.
   */
  private static final class RequestBodyReader extends BufferedReader {
    
    private final InputStream stream;

    private RequestBodyReader(Reader in, InputStream stream) {
      super(in);
      this.stream = stream;
    }
    
    @Override
    public void close() throws IOException {
      stream.close();
    }
  }
}
