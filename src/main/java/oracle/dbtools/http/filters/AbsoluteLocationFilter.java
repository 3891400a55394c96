/*
 * Registered as a servlet filter that passes each request on unchanged. As a response listener, it
 * rewrites the two location headers at the moment the response's headers are committed. Each value
 * is resolved through the request's URI view, and a copy of the headers is built only once a value
 * changes, so a response whose locations are unchanged yields null.
 */
package oracle.dbtools.http.filters;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the Location and Content-Location headers of responses absolute URIs: a location starting
 * with {@code ^/} is resolved against the context path, any other relative location against the
 * request's URI.
 */
@Provides(Filter.class)
public class AbsoluteLocationFilter extends HttpResponseFilter {

    @Inject
    AbsoluteLocationFilter() {
    }

    @Override
    public EntityHeaders onCommitHeaders(HttpServletRequest request, EntityHeaders headers) {
        // Stays null until the first header that resolves differently, so most responses cost no
        // copy; once made, the same builder collects the changes to both headers.
        EntityHeaders.Builder modified = null;
        for (HttpHeader name : LOCATIONS) {
            EntityHeader location = headers.header(name);
            if (location != null && location.value() != null) {
                String absolute = UriRequest.uriRequest(request).resolveLocation(location.value());
                // An unchanged value is left alone, so it neither forces a copy nor overwrites the
                // header.
                if (!absolute.equals(location.value())) {
                    if (modified == null) {
                        modified = headers.modify();
                    }
                    modified.set(name, absolute);
                }
            }
        }
        return modified == null ? null : modified.build();
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    private static final HttpHeader[] LOCATIONS = { HttpHeader.LOCATION, HttpHeader.CONTENT_LOCATION };
}
