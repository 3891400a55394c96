package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;

/**
 * "Method Not Allowed" (405): the resource exists but does not handle the request's method. The
 * response lists the methods it handles in an Allow header.
 */
public class MethodNotAllowedException extends ServletResponseException {

    private final List<String> allowedMethods;

    public MethodNotAllowedException(String... allowedMethods) {
        this(Arrays.asList(allowedMethods));
    }

    public MethodNotAllowedException(Iterable<String> allowedMethods) {
        super(405, TRACE);
        // The methods are copied into a new list, so later changes to the caller's array or
        // iterable do not alter the Allow header.
        List<String> methods = new ArrayList<>();
        Iterables.add(methods, allowedMethods);
        this.allowedMethods = methods;
    }

    /**
     * @return the methods the resource handles
     */
    public Iterable<String> allowedMethods() {
        return allowedMethods;
    }

    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setHeader(HttpHeader.ALLOW.text(), Iterables.join(allowedMethods, ", "));
        // The Allow header is set before delegating, so it is in place whatever the base class
        // then writes.
        return super.service(request, response);
    }

    private static final long serialVersionUID = 1L;
}
