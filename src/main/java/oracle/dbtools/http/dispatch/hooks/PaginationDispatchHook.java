package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * This hook detects when the requested resource is Paginated and the request carries
 * pagination details, and passes on a modified request object holding these details
 * through subsequent hooks before being provided to the service.
 * 
 * {@link PaginationDispatchHook} only applies to read requests and only when the
 * dispatcher has been identified as Paginated
 * 
 */
@Provides
@Priority(Integer.MAX_VALUE - 10)
public class PaginationDispatchHook extends DispatchHookBase implements DispatchHook {

    private final PaginatedRequests pagination;
    
    @Inject
    PaginationDispatchHook(PaginatedRequests pagination) {
        this.pagination = pagination;
    }
    
    /**
     * Always returns a request, never null, so this hook never ends the chain. When pagination
     * applies, later hooks and the service see the modified request.
     */
    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        // All three must hold: a read method, a route marked paginated, and pagination details on
        // the request. Otherwise the request passes through unchanged.
        if (HttpMethod.isRead(request.getMethod()) && isPaginated(score) && pagination.hasPagination(request)) {
            return pagination.modify(request);
        } else {
            return request;
        }
    }

    /**
     * Scores without common metadata are treated as not paginated.
     */
    private boolean isPaginated(DispatchScore score) {
        if (score instanceof HasCommonMetaData) {
            return ((HasCommonMetaData)score).common().paginated();
        } else {
            return false;
        }
        
    }

}
