package oracle.dbtools.plugin.api.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Paginates the collections that resources generate.
 */
public interface Pagination {
  /**
   * Determines the page of a collection that a request asks for.
   *
   * @param request the request
   * @param pagination how the collection is paginated
   *
   * @return the page being generated
   */
  public PaginationState startPagination(HttpServletRequest request, PaginationMetadata pagination);
}
