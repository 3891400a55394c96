package oracle.dbtools.plugin.api.pagination;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The page of a collection that a request asks for, taken from its
 * {@link #QUERY_FIELDS query fields}. A value of {@code -1} means the field
 * was not given.
 */
public interface PaginationContext {
  /**
   * The item offset requested through the {@code offset} query field.
   *
   * @return the item offset, {@code -1} if not given
   */
  public long itemOffset();

  /**
   * The page size requested through the {@code limit} query field.
   *
   * @return the limit, {@code -1} if not given
   */
  public long limit();

  /**
   * The page requested through the {@code page} query field.
   *
   * @return the page offset, {@code -1} if not given
   */
  public long pageOffset();

  /**
   * The query fields that select a page.
   */
  public static final List<String> QUERY_FIELDS =
      Collections.unmodifiableList(Arrays.asList("page", "offset", "limit"));

  /**
   * Builds a {@link PaginationContext}.
   */
  public interface Builder {
    /**
     * Sets the item offset.
     *
     * @param itemOffset the item offset, {@code -1} if not given
     *
     * @return this builder
     */
    public Builder itemOffset(long itemOffset);

    /**
     * Sets the page size.
     *
     * @param limit the limit, {@code -1} if not given
     *
     * @return this builder
     */
    public Builder limit(long limit);

    /**
     * Sets the page.
     *
     * @param pageOffset the page offset, {@code -1} if not given
     *
     * @return this builder
     */
    public Builder pageOffset(long pageOffset);

    /**
     * Creates the context.
     *
     * @return the context
     */
    public PaginationContext build();
  }
}
