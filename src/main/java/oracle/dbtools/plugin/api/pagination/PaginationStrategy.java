package oracle.dbtools.plugin.api.pagination;

/**
 * Indicates the desired strategy to use for pagination.
 */
public enum PaginationStrategy {
  /**
   * No pagination strategy has been selected.
   */
  NONE,
  /**
   * Pagination is supported by using an offset based on item numbers.
   */
  ITEM_OFFSET,
  /**
   * Pagination is supported by using an offset based on a page.
   */
  PAGE_OFFSET,
  /**
   * Pagination is not supported.
   */
  NOT_PAGINATED,
  /**
   * Pagination is supported by using an offset based on a result set.
   */
  RESULT_SET_PAGINATION;

  /**
   * Indicates whether it is paginated or not.
   *
   * @param pagination the pagination strategy
   *
   * @return {@code true} if paginated, {@code false} otherwise.
   */
  public static boolean paginated(PaginationStrategy pagination) {
    // The two offset strategies and result-set pagination count as paginated; NONE,
    // NOT_PAGINATED and a null argument return false.
    return ITEM_OFFSET == pagination
        || PAGE_OFFSET == pagination
        || RESULT_SET_PAGINATION == pagination;
  }
}
