package oracle.dbtools.http.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;

/**
 * This class will be responsible for selecting an appropiate servlet, rewriting the request if
 * needed
 */
@Provides
public class Dispatcher {
    /**
     * Fields are set once by the constructor and never reassigned, so one instance can be shared
     * across requests.
     */
    private final Log log;
    private final DispatchableServletsChooser servlets;
    private final HttpRequests requests;
    private final ContentTypes contentTypes;
    private final DispatchHooks hooks;

    /**
     * Creates a new instance
     * 
     * @param log a log object
     * @param servlets a Registry of dispatchable servlets
     * @param requests a helper to filter the request
     * @param contentTypes singleton object for transforming HTTP Content-Type headers into
     *        content type objects
     * @param hooks hooks invoked before a servlet is dispatched to
     */
    @Inject
    public Dispatcher(Log log, DispatchableServletsChooser servlets,
                      HttpRequests requests, ContentTypes contentTypes, DispatchHooks hooks) {
        this.log = log;
        this.requests = requests;
        this.contentTypes = contentTypes;
        this.hooks = hooks;
        this.servlets = servlets;
    }

    /**
     * Chooses a dispatcher for a given HTTP request
     * 
     * @param request an HTTP servlet request
     * @return a wrapper around the servlet that can handle the request
     */
    public ChosenDispatcher<ServletRequest> choose(HttpServletRequest request) {
        ChosenDispatcher<ServletRequest> chosen = servlets.choose(request);
        DispatchScore score = chosen.score();
        // OPTIONS and HEAD skip the 405 check and go to the plain match test; HEAD is later served
        // by a GET handler when one is listed.
        if (!HttpMethod.OPTIONS.equals(request.getMethod()) && !HttpMethod.HEAD.equals(request.getMethod()) && score instanceof HasAllowedMethods) {
            HasAllowedMethods incorrectMethodScore = (HasAllowedMethods) score;
            // A non-empty list means the candidate only accepts other methods, so the request
            // fails with 405 carrying that list instead of a not-found error.
            if ( !NullOrEmpty.nullOrEmpty(incorrectMethodScore.allowedMethods()) ) {
                log.fine("Attempted to invoke resource with incorrect HTTP method, allowed methods:" + incorrectMethodScore.allowedMethods());
                throw new MethodNotAllowedException(incorrectMethodScore.allowedMethods());
            }
        } else if (!score.isMatch()) {
            log.fine("Could not find any dispatcher to handle request:\n" + request);
            throw new DispatcherNotFoundException(servlets.annotated());
        }
        return chosen;
    }

    /**
     * Finds a dispatcher for a given HTTP request, and invoke it
     * 
     * @param config a servlet configuration object
     * @param request an HTTP servlet request
     * @param response an HTTP servlet response
     * 
     * @throws ServletException
     * @throws IOException
     */
    public void dispatch(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            ChosenDispatcher<ServletRequest> chosen = choose(request);
            DispatchScore score = chosen.score();
            Dispatchable<ServletRequest> dispatcher = chosen.dispatcher();

            // A chosen dispatcher that is not a DispatchableServlet fails this cast with
            // ClassCastException; null passes through to the check below.
            DispatchableServlet servlet = (DispatchableServlet) dispatcher;

            if (servlet == null) {
                throw new InternalServerException();
            }
            // Each dispatch brackets the servlet with init here and destroy in the finally below,
            // so both run once per request.
            servlet.init(config);

            // The score is exposed to hooks and the servlet as a request attribute under this
            // name.
            HttpServletRequestBuilder modifiedRequest = requests.modify(request)
                .addAttribute("oracle.dbtools.http.servlet.dispatch.score", score);

            // resp differs from response only for a rewritten HEAD; the identity test after
            // service relies on that.
            HttpServletResponse resp = response;
            // HEAD is served by the GET handler; the body is discarded by a null response
            if (isHeadRequest(request, score)) {
                modifiedRequest.method(HttpMethod.GET.method());
                resp = new NullServletResponse(request, contentTypes);
            }

            HttpServletRequest withScore = modifiedRequest.build();

            try {
                // A null from the hooks skips the servlet, leaving the response as the hooks left
                // it.
                HttpServletRequest preprocessed = hooks.before(servlet, withScore, resp);

                if (preprocessed != null) {
                    servlet.service(score, preprocessed, resp);
                    // For HEAD, only status and headers reach the real response; the body written
                    // by the GET handler is dropped. Headers are added, so ones already on
                    // response stay.
                    if (resp != response) {
                        NullServletResponse silentResponse = (NullServletResponse) resp;
                        int status = silentResponse.getStatus();
                        EntityHeaders headers = silentResponse.getHeaders();
                        for (Map.Entry<? extends CharSequence, String> header : headers.entries()) {
                            response.addHeader(header.getKey().toString(), header.getValue());
                        }
                        response.setStatus(status);
                    }
                }
            } catch (ServletResponseException e) {
                // Only servlets implementing ErrorResponseHandler may render the failure, and only
                // for error status codes; onError gets the real response, never the null one.
                boolean handled = false;

                if ( servlet instanceof ErrorResponseHandler) {
                    ErrorResponseHandler errorHandler = (ErrorResponseHandler) servlet;
                    int statusCode = e.statusCode();

                    if ( HttpStatusCode.isError(statusCode)) {
                        handled = errorHandler.onError(withScore,  response,  statusCode, e);
                    }
                }
                // Unhandled failures and non-error status codes propagate unchanged.
                if ( !handled ) {
                    throw e;
                }
            } finally {
                // Runs even when the hooks skip the servlet or it throws.
                servlet.destroy();
            }
        } catch (Throwable t) {
            // Rethrows the same throwable, narrowed to the types this method may throw; nothing is
            // wrapped or logged here.
            if (t instanceof ServletException) {
                throw(ServletException) t;
            } else if (t instanceof IOException) {
                throw(IOException) t;
            } else if (t instanceof RuntimeException) {
                throw(RuntimeException) t;
            } else {
                throw(Error) t;
            }
        }
    }

    private boolean hasGetHandler(HasAllowedMethods score) {
        for (String method : score.allowedMethods()) {
            if (HttpMethod.GET.equals(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * HEAD becomes GET only when the score lists GET; otherwise it is dispatched as HEAD to
     * whatever matched.
     */
    private boolean isHeadRequest(HttpServletRequest request, DispatchScore score) {
        return HttpMethod.HEAD.equals(request.getMethod()) && (score instanceof HasAllowedMethods)
            && hasGetHandler((HasAllowedMethods) score);
    }
}
