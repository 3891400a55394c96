/*
 * Captures a mutable snapshot of an HttpServletRequest: its attributes, headers, cookies, URI and
 * query parameters are copied into builders that the add, remove and set methods change, and
 * headers() and uri() build the current result on demand. The request itself, its principals,
 * principal, servlet config and form body are held by reference. Cookies live in their own list
 * beside the header builder, which is why removing the Cookie header also empties that list.
 */
package oracle.dbtools.http.servlet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;

class RequestState
{
    /**
     * Attribute values are read once here, so attributes set on the request afterwards do not show
     * up in this state.
     */
    public RequestState(HttpServletRequest instance)
    {
        original = instance;

        principals = HttpServletRequestPrincipal.principals(instance);
        method = instance.getMethod();
        attributes = Immutables.maps().builder();

        for (Enumeration<String> attributeNames = instance.getAttributeNames(); attributeNames.hasMoreElements();) {
            String name = attributeNames.nextElement();
            Object value = instance.getAttribute(name);
            attributes.add(name, value);
        }

        // The request's headers are added into a fresh builder, so later header changes go to this
        // state's builder.
        headers = Entities.headers();
        headers.add(Entities.headers(instance));

        cookies = new ArrayList<>();
        Iterables.add(cookies, Iterables.iterable(instance.getCookies()));
        principal = principal(instance);

        // UriRequest.builder reuses a UriRequest bound to the request under URI_REQUEST_ATTRIBUTE
        // when one is present; otherwise it derives one from the request and its context path.
        uri = UriRequest.builder(instance);
        // A config is taken only from requests implementing HasServletConfig; for any other
        // request the field is null, and readers must allow for that.
        if (instance instanceof HasServletConfig) {
            servletConfig = ((HasServletConfig)instance).getServletConfig();
        }
        else {
            servletConfig = null;
        }

        formBody = FormBody.formBody(instance);
    }

    /**
     * The builders and the cookie list are rebuilt, so the copy can change independently. The
     * request, principals, principal, servlet config and form body are shared references.
     * contentType and principalRemoved are copied as they are.
     */
    RequestState(RequestState existing)
    {
        original = existing.original;
        principals = existing.principals;
        method = existing.method;

        attributes = Immutables.maps().builder();
        attributes.add(existing.attributes.build());

        headers = Entities.headers();
        headers.add(existing.headers.build());

        cookies = new ArrayList<>(existing.cookies);
        principal = existing.principal;
        principalRemoved = existing.principalRemoved;
        contentType = existing.contentType;

        uri = UriRequest.builder(existing.uri.build());

        servletConfig = existing.servletConfig;

        formBody = existing.formBody;
    }

    void addCookie(String name, String value)
    {
        Cookie cookie = new Cookie(name, value);
        cookies.add(cookie);
    }

    void addHeaders(String... headerValuePairs)
    {
        headers.addHeaders(headerValuePairs);
    }

    void addParameter(String name, String value)
    {
        uri.addParameter(name, value);
    }

    void contentType(String type)
    {
        contentType = type;
    }

    /**
     * The headers are built on each call, and the builder is left untouched. When contentType was
     * set, it is merged in as a Content-Type header; for example, contentType("application/json")
     * adds Content-Type: application/json to the built result.
     */
    EntityHeaders headers()
    {
        EntityHeaders headers = this.headers.build();
        if (contentType != null) {
            headers = Entities.merge(headers, Entities.headers("Content-Type", contentType));
        }
        return headers;
    }

    void method(String method)
    {
        this.method = method;
    }

    /**
     * The first name and every additional name are checked against Cookie, so passing Cookie in
     * either position empties the separate cookie list. The header builder then removes all the
     * given names in one call.
     */
    void removeHeaders(CharSequence name, CharSequence... additionalHeaders)
    {
        if (HttpHeader.COOKIE.matches(name)) {
            this.cookies.clear();
        }
        else {
            for (CharSequence header : additionalHeaders) {
                if (HttpHeader.COOKIE.matches(header)) {
                    this.cookies.clear();
                }
            }
        }

        headers.remove(name, additionalHeaders);
    }

    void removeParameter(String name)
    {
        this.uri.removeParameter(name);
    }

    void setParameter(String name, String value)
    {
        uri.setParameter(name, value);
    }

    UriRequest uri()
    {
        return this.uri.build();
    }

    final ImmutableMap.Builder<String, Object> attributes;
    String contentType;
    final List<Cookie> cookies;
    FormBody formBody;
    final EntityHeaders.Builder headers;
    String method;
    final HttpServletRequest original;
    /**
     * Resolved from the request at construction and shared by copies.
     */
    PartyPrincipal principal;
    /**
     * Copied by the copy constructor, but never changed within this class.
     */
    boolean principalRemoved;
    final transient RoleBasedPrincipals principals;
    ServletConfig servletConfig;

    private PartyPrincipal principal(HttpServletRequest instance)
    {
        return HttpServletRequestPrincipal.principal(instance);
    }

    final UriRequest.Builder uri;
}
