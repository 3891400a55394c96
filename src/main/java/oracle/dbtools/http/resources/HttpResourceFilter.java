package oracle.dbtools.http.resources;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resource;

/**
 * Chooses the resource served for a request.
 */
public interface HttpResourceFilter {

    /**
     * @param request the request
     * @param resource the resource found for the request's path, null if none
     * @return the resource served, null for none
     */
    Resource apply(HttpServletRequest request, Resource resource);
}
