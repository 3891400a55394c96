package oracle.dbtools.rest;

import java.time.Instant;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.http.errors.ResponseRenderer;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Serves one request for the schema under /ords/hr by a servlet, the request as the entry point,
 * the schema's URL mapping and the dispatcher's pagination hook leave it: normalized and bound to
 * the services, the schema's path in its context path, the pagination fields of a GET in its
 * pagination context; a failure rendered as the entry point renders it.
 */
public final class SchemaRequests {

    public static HttpTester.Response serve(Services services, Servlet servlet, HttpTester.Request request) throws Exception {
        Filter entryPoint = (req, resp, chain) -> {
            HttpServletRequest original = (HttpServletRequest) req;
            original.setAttribute(UriRequest.URI_REQUEST_ATTRIBUTE, UriRequest.uriRequest(original));
            HttpServletRequest mapped = HttpRequests.getInstance().modify(ServletRequests.getInstance()
                .services(new NormalizedHttpServletRequest(original), services)).contextPath("/ords/hr").build();
            PaginatedRequests pagination = services.acquire(PaginatedRequests.class);
            if ("GET".equals(mapped.getMethod()) && pagination.hasPagination(mapped)) {
                mapped = pagination.modify(mapped);
            }
            HttpServletResponse normalized = services.acquire(HttpResponses.class).normalize(mapped, (HttpServletResponse) resp);
            try {
                chain.doFilter(mapped, normalized);
                normalized.flushBuffer();
            } catch (RuntimeException e) {
                ResponseRenderer.builder(services.acquire(Log.class), Instant.now(), ECID.random()).error(e).build()
                    .service(original, (HttpServletResponse) resp);
            }
        };
        return LocalWebApplication.serve(entryPoint, servlet, request);
    }

    private SchemaRequests() {
    }
}
