package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * Base of the filters of HTTP requests. The filters are made by dependency injection, so there is
 * nothing to do when the container starts or stops them.
 */
public abstract class HttpFilter implements Filter {

    protected HttpFilter() {
    }

    @Override
    public void destroy() {
        // Nothing to release
    }

    /**
     * Hands an HTTP request on to {@link #doFilter(HttpServletRequest, HttpServletResponse, FilterChain)}.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        // A request or response that is not HTTP makes these casts throw ClassCastException, so
        // this base only serves HTTP.
        doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Nothing to set up
    }

    @Override
    public String toString() {
        // Gives the concrete subclass's name, not this base's, so each filter shows as itself.
        return getClass().getName();
    }

    /**
     * Filters the request: calls {@code chain.doFilter} to pass it on, or answers it.
     */
    protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException;

    /**
     * @param request the request being filtered
     * @return the scope of services of the request
     */
    protected Services requestScope(HttpServletRequest request) {
        // Looked up on every call; the filter keeps no scope of its own, since one instance serves
        // all requests.
        return ServletRequests.getInstance().services(request);
    }
}
