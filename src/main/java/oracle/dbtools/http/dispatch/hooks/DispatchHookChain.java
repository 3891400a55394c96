/*
 * Runs an ordered list of dispatch hooks over a request before the mapped dispatcher is invoked.
 * Each hook receives the request returned by the previous one, so hooks can wrap or replace it. A
 * hook that returns null ends the chain and signals that the request was fully handled. Any
 * failure inside a hook is turned into a ServletResponseException by requestAborted. Builder
 * copies the hook list, so extending a chain yields a new chain and leaves the original untouched.
 */
package oracle.dbtools.http.dispatch.hooks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

final class DispatchHookChain implements DispatchHook {

    private final List<DispatchHook> hooks;

    private final Log log;

    DispatchHookChain(Log log, Iterable<DispatchHook> hooks) {
        this.log = log;
        // Copying into a private list keeps the iteration order of the given hooks and keeps the
        // chain apart from later changes to the source.
        this.hooks = new ArrayList<DispatchHook>();
        Iterables.add(this.hooks, hooks);
    }

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws ServletResponseException, IOException {
        HttpServletRequest req = request;
        for (DispatchHook hook : hooks) {
            try {
                HttpServletRequest processed = hook.before(servlet, req, response);
                if (processed != null) {
                    req = processed;
                } else {
                    // The log message uses the original request, not the last replacement;
                    // returning null tells the caller that the dispatcher must not run.
                    requestProcessed(request, hook);
                    return null;
                }
            } catch (Throwable t) {
                // Catching Throwable means even errors and runtime exceptions from a hook reach
                // the caller as a ServletResponseException.
                throw requestAborted(request, hook, t);
            }
        }
        return req;
    }

    /**
     * Chooses the exception for a failed hook. A ServletResponseException is passed through as the
     * hook's own response, a NumberFormatException becomes a Bad Request, and anything else is
     * wrapped together with the hook that raised it.
     */
    private ServletResponseException requestAborted(HttpServletRequest request, DispatchHook hook, Throwable cause) {
        if (cause instanceof ServletResponseException) {
            if (log.isLoggable(Level.FINEST)) {
                UriRequest uri = UriRequest.uriRequest(request);
                log.finest("Request: " + request.getMethod() + " " + uri.getAbsoluteLocation()
                        + " was aborted normally by: " + hook + ". The mapped dispatcher will not be invoked");
            }
            return (ServletResponseException) cause;
        } else if (cause instanceof NumberFormatException) {
            if (log.isLoggable(Level.WARNING)) {
                UriRequest uri = UriRequest.uriRequest(request);
                log.finest("Request: " + request.getMethod() + " " + uri.getAbsoluteLocation()
                        + " was aborted abnormally by: " + hook
                        + ". The mapped dispatcher will not be invoked (Bad Request)");
            }
            return new BadRequestException(Level.WARNING, cause);
        } else {
            if (log.isLoggable(Level.WARNING)) {
                UriRequest uri = UriRequest.uriRequest(request);
                log.warning("Request: " + request.getMethod() + " " + uri.getAbsoluteLocation()
                        + " was aborted abnormally by: " + hook + ". The mapped dispatcher will not be invoked");
            }
            return new DispatchHookException(hook, cause);
        }
    }

    private void requestProcessed(HttpServletRequest request, DispatchHook hook) {
        if (log.isLoggable(Level.FINE)) {
            UriRequest uri = UriRequest.uriRequest(request);
            log.fine("Request: " + request.getMethod() + " " + uri.getAbsoluteLocation() + " was fully processed by: "
                    + hook + ". The mapped dispatcher will not be invoked");
        }
    }
    
    Builder modify() {
        return new Builder(log, hooks);
    }
    
    static class Builder {
        
        private final Log log;
        private final List<DispatchHook> hooks;
        
        DispatchHookChain build() {
            return new DispatchHookChain(log, hooks);
        }
        
        Builder(Log log, List<DispatchHook> hooks) {
            this.log = log;
            // Copying here lets add change the builder's list without touching the chain it came
            // from, which DispatchHooks relies on when it extends the shared chain for one
            // request.
            this.hooks = new ArrayList<DispatchHook>(hooks);
        }
        
        Builder add(DispatchHook hook) {
            hooks.add(hook);
            return this;
        }
    }
}
