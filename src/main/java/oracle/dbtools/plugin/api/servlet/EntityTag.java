package oracle.dbtools.plugin.api.servlet;

/**
 * An entity tag (RFC 7232): an opaque validator of a representation of a
 * resource. Its text, as a {@link CharSequence}, is the form used in the
 * {@code ETag} header: the quoted value, prefixed with {@code W/} when weak.
 * Two tags are equal when their strength and value are equal.
 */
public interface EntityTag extends CharSequence {
  /**
   * The strength of the tag.
   *
   * @return the strength
   */
  public Strength strength();

  /**
   * The opaque value of the tag, without quotes.
   *
   * @return the value
   */
  public String value();

  /**
   * Builds an {@link EntityTag} from text appended in steps.
   */
  public interface Builder {
    /**
     * Appends text to the tag's value.
     *
     * @param text the text
     *
     * @return this builder
     */
    public Builder append(CharSequence text);

    /**
     * Whether the value is a digest of the appended text, which is the default,
     * or the appended text itself.
     *
     * @param digest {@code true} to digest the appended text
     *
     * @return this builder
     */
    public Builder digest(boolean digest);

    /**
     * Sets the strength, {@link Strength#STRONG} by default.
     *
     * @param strength the strength
     *
     * @return this builder
     */
    public Builder strength(Strength strength);

    /**
     * Creates the tag.
     *
     * @return the tag
     */
    public EntityTag build();
  }

  /**
   * The strength of an entity tag.
   */
  public enum Strength {
    /**
     * Representations with equal strong tags are identical byte for byte.
     */
    STRONG,
    /**
     * Representations with equal weak tags are equivalent, not necessarily
     * identical.
     */
    WEAK
  }
}
