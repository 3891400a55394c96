/*
 * Answers OPTIONS requests for resources whose dispatch score lists their allowed methods but not
 * OPTIONS. It writes an Allow header and an empty 200 response, then returns null so the servlet
 * is skipped. Any other request, or one for a resource that lists OPTIONS, passes through
 * unchanged.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Answers an OPTIONS request for a resource that does not handle OPTIONS itself: the response
 * lists the methods the resource handles in an Allow header, and has no body.
 */
@Provides
@Priority(Integer.MAX_VALUE - 6)
public class OptionsMethodDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    OptionsMethodDispatchHook() {
    }

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        if (HttpMethod.OPTIONS.equals(request.getMethod()) && score instanceof HasAllowedMethods) {
            // Insertion order is kept and duplicates are dropped, so allowed methods GET and POST
            // give the header GET, HEAD, POST, OPTIONS.
            Set<String> allowed = new LinkedHashSet<>();
            for (String method : ((HasAllowedMethods) score).allowedMethods()) {
                // A resource that handles OPTIONS itself answers the request, and the methods
                // gathered so far are discarded.
                if (HttpMethod.OPTIONS.equals(method)) {
                    return request;
                }
                allowed.add(method);
                if (HttpMethod.GET.equals(method)) {
                    allowed.add(HttpMethod.HEAD.method());
                }
            }
            allowed.add(HttpMethod.OPTIONS.method());
            response.setHeader(HttpHeader.ALLOW.text(), Iterables.join(allowed, ", "));
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentLength(0);
            // Null tells the dispatcher that the hook has answered, so the servlet does not run.
            return null;
        }
        return request;
    }
}
