package oracle.dbtools.http.filters;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Passes a request through the filters in order, then to the servlet.
 */
public class FilterChainImpl implements FilterChain {

    private final List<Filter> filters;
    /**
     * Position of the next filter. It advances before the filter runs, so the filter's own call to
     * doFilter reaches the one after it.
     */
    private int index;
    private final Log log;
    private final Servlet servlet;

    public FilterChainImpl(Log log, List<Filter> filters, Servlet servlet) {
        this(log, filters, servlet, 0);
    }

    private FilterChainImpl(Log log, List<Filter> filters, Servlet servlet, int index) {
        this.log = log;
        this.filters = filters;
        this.servlet = servlet;
        this.index = index;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (index < filters.size()) {
            Filter filter = filters.get(index++);
            // Checked first so that the message is only built when it will be logged.
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Filtering with: " + filter);
            }
            filter.doFilter(request, response, this);
        } else {
            // Reached once every filter has passed the request on.
            servlet.service(request, response);
        }
    }

    /**
     * @return a chain that passes a request through the filters this chain has still to go
     *         through, then to the servlet
     */
    public FilterChain duplicate() {
        // The new chain starts at the current position with its own counter, so running it does
        // not move this chain on.
        return new FilterChainImpl(log, filters, servlet, index);
    }
}
