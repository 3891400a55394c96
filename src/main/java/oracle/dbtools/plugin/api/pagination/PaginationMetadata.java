package oracle.dbtools.plugin.api.pagination;

/**
 * How a resource's collection is paginated.
 */
public interface PaginationMetadata {
  /**
   * The number of items per page.
   *
   * @return the page size
   */
  public long limit();

  /**
   * The pagination strategy.
   *
   * @return the strategy
   */
  public PaginationStrategy type();

  /**
   * A collection that is not paginated.
   */
  public static final PaginationMetadata NOT_PAGINATED = new PaginationMetadata() {
    @Override
    public long limit() {
      // Not paginated means no limit: every item is on the one page.
      return Long.MAX_VALUE;
    }

    @Override
    public PaginationStrategy type() {
      return PaginationStrategy.NOT_PAGINATED;
    }

    @Override
    public String toString() {
      // A fixed text, so that logs show this constant rather than the generated name and hash code
      // of the anonymous class.
      return "PaginationMetadata [NOT_PAGINATED]";
    }
  };
}
