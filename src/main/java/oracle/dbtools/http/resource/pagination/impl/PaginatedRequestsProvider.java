/*
 * Moves pagination query fields into a PaginationContext request attribute and back again. modify
 * removes every PaginationContext.QUERY_FIELDS parameter and parses page, offset and limit into a
 * context stored under the attribute key. revert reads that attribute, removes it and restores the
 * parameters. withoutPaginationFields strips the same fields from a query string, and
 * hasPagination reports whether any of them is present.
 */
package oracle.dbtools.http.resource.pagination.impl;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.QueryString;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationContext;

@Provides
public class PaginatedRequestsProvider implements PaginatedRequests {

    @Inject
    public PaginatedRequestsProvider(HttpRequests requests) {
        this.requests = requests;
    }
    
    @Override
    public boolean hasPagination(HttpServletRequest request) {
        for ( String field : PaginationContext.QUERY_FIELDS) {
            String value = request.getParameter(field);
            // Any non-null value counts, including an empty one, so "?limit=" reports pagination.
            if ( value != null ) {
                
                return true;
                
            }
        }
        return false;
    }
    
    @Override
    public HttpServletRequest modify(HttpServletRequest request) {
        
        PaginationContext.Builder context = PaginationContextImpl.builder(this.deps);
        
        HttpServletRequestBuilder modified = requests.modify(request);
        
        for ( String name : PaginationContext.QUERY_FIELDS) {
            
            // Removal affects only the builder; the values below are still read from the original
            // request.
            modified.removeParameter(name);
                        
        }
        
        // A missing or empty parameter becomes -1. For example, "?page=3" gives pageOffset 3,
        // itemOffset -1 and limit -1.
        context.pageOffset(getPaginationParameter(request, "page"));
        context.itemOffset(getPaginationParameter(request, "offset"));
        context.limit(getPaginationParameter(request, "limit"));
        
        modified.addAttribute(PAGINATION_CONTEXT_ATTR, context.build());
        
        return modified.build();
    }
    
    @Override
    public HttpServletRequest revert(HttpServletRequest request) {
    
        PaginationContext ctx = paginationContext(request);
    
        // A request that never went through modify has no context and is returned as is.
        if ( ctx == null ) {
        
            return request;
        
        }
    
        HttpServletRequestBuilder reverted = requests.modify(request);
    
        reverted.removeAttribute(PAGINATION_CONTEXT_ATTR);
    
        // prefer page
        if ( ctx.pageOffset() > 0 ) {
    
            reverted.setParameter("page", Long.toString(ctx.pageOffset()));
    
        } else if ( ctx.itemOffset() > 0 ) {
    
            reverted.setParameter("offset", Long.toString(ctx.itemOffset()));
        
        }
    
        // A non-positive limit, including the -1 for an absent parameter, leaves no limit
        // parameter.
        if ( ctx.limit() > 0 ) {
    
            reverted.setParameter("limit", Long.toString(ctx.limit()));
        
        }
    
        return reverted.build();
    
    }

    @Override
    public String withoutPaginationFields(String path) {
        // The path is handed to QueryString.parse, and each pagination field is removed from the
        // parsed result in turn.
        QueryString qs = QueryString.parse(path);
        for ( String name : PaginationContext.QUERY_FIELDS ) {
            qs = qs.remove(name);
        }
        return qs.toString();
    }
    
    private long getPaginationParameter(HttpServletRequest request, String name) {
        
        // -1 is the value for an absent or empty parameter.
        long value = -1L;
        
        String text = request.getParameter(name);
        
        if ( ! NullOrEmpty.nullOrEmpty(text)) {
            
            value = PrimitiveTypes.valueOf(text, Long.class, true);
            
        }
        
        return value;
    }

    private PaginationContext paginationContext(HttpServletRequest request) {
        
        PaginationContext ctx = (PaginationContext)request.getAttribute(PAGINATION_CONTEXT_ATTR);
        
        return ctx;
        
    }
    
    private final PaginationContextImpl.Dependencies deps = new PaginationContextImpl.Dependencies();
    private final HttpRequests requests;
    /**
     * modify and revert share this key, so revert finds only contexts that modify stored.
     */
    private static final String PAGINATION_CONTEXT_ATTR = PaginationContext.class.getName();

}
