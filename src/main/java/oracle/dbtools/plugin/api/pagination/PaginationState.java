package oracle.dbtools.plugin.api.pagination;

/**
 * The page of a collection being generated for a request.
 */
public interface PaginationState {
  /**
   * The number of items on the page.
   *
   * @return the page size
   */
  public long limit();

  /**
   * The offset of the page's first item in the collection.
   *
   * @return the item offset
   */
  public long offset();
}
