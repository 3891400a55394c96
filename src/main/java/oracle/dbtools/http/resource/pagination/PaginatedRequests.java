package oracle.dbtools.http.resource.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Moves the pagination fields of a request's query string ({@code page}, {@code offset},
 * {@code limit}) into a {@link oracle.dbtools.plugin.api.pagination.PaginationContext} the request
 * carries, and back.
 */
public interface PaginatedRequests {

    /**
     * @param request a request
     * @return true if the request's query string has a pagination field
     */
    boolean hasPagination(HttpServletRequest request);

    /**
     * @param request a request with pagination fields
     * @return a copy of the request without the fields, carrying them as its pagination context
     */
    HttpServletRequest modify(HttpServletRequest request);

    /**
     * @param request a request made by {@link #modify(HttpServletRequest)}
     * @return a copy of the request with the fields of its pagination context back in its query
     *         string, or the request itself if it has no pagination context
     */
    HttpServletRequest revert(HttpServletRequest request);

    /**
     * @param path a path with a query string
     * @return the path without the pagination fields in its query string
     */
    String withoutPaginationFields(String path);
}
