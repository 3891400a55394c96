package oracle.dbtools.http;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP request methods. A method equals another method of the same name, and also the text of
 * its name, so {@code HttpMethod.GET.equals(request.getMethod())} tests a request's method. The
 * known methods are single instances, so {@link #method(HttpServletRequest)} can be compared with
 * {@code ==}.
 */
public final class HttpMethod {

    public static final HttpMethod DELETE = new HttpMethod("DELETE");
    public static final HttpMethod GET = new HttpMethod("GET");
    public static final HttpMethod HEAD = new HttpMethod("HEAD");
    public static final HttpMethod OPTIONS = new HttpMethod("OPTIONS");
    public static final HttpMethod PATCH = new HttpMethod("PATCH");
    public static final HttpMethod POST = new HttpMethod("POST");
    public static final HttpMethod PUT = new HttpMethod("PUT");
    public static final HttpMethod TRACE = new HttpMethod("TRACE");

    /**
     * The names are distinct, so the order here does not change which instance a lookup finds.
     */
    private static final HttpMethod[] KNOWN = { GET, HEAD, POST, PUT, DELETE, OPTIONS, PATCH, TRACE };

    private final String method;

    private HttpMethod(String method) {
        this.method = method;
    }

    /**
     * @param method the name of a method
     * @return true for the methods that only read a resource: GET and HEAD
     */
    public static boolean isRead(String method) {
        // A null method is not a read, since equals is false for null.
        return GET.equals(method) || HEAD.equals(method);
    }

    /**
     * @param request a request
     * @return the request's method, the known instance for a known method
     */
    public static HttpMethod method(HttpServletRequest request) {
        return method(request.getMethod());
    }

    /**
     * @param name the name of a method, in any case
     * @return the known instance for a known method, else a new method of that name; null for null
     */
    public static HttpMethod method(String name) {
        if (name == null) {
            return null;
        }
        for (HttpMethod known : KNOWN) {
            if (known.method.equalsIgnoreCase(name)) {
                return known;
            }
        }
        // Unknown names are upper-cased in the root locale, so the result does not depend on the
        // default locale. Each call makes a new instance, so compare these with equals, not ==.
        return new HttpMethod(name.toUpperCase(Locale.ROOT));
    }

    /**
     * Equal to a method of the same name, or to a text naming this method (case is ignored).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof HttpMethod) {
            // A case-sensitive compare is enough because every instance holds an upper-case name.
            return method.equals(((HttpMethod) obj).method);
        }
        if (obj instanceof CharSequence) {
            // The text compare runs one way only. "get".equals(GET) is false, so keep the
            // HttpMethod on the left.
            return method.equalsIgnoreCase(obj.toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing the upper-case name keeps equal methods in the same hash bucket.
        return method.hashCode();
    }

    /**
     * @return the name of the method, as sent on the wire
     */
    public String method() {
        return method;
    }

    @Override
    public String toString() {
        return method;
    }
}
