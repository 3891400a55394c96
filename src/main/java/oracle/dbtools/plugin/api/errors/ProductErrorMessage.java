package oracle.dbtools.plugin.api.errors;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A numbered error message of the product: what went wrong, why, and what to
 * do about it.
 */
public interface ProductErrorMessage {
  /**
   * The number that identifies the message.
   *
   * @return the identifier
   */
  public Identifier id();

  /**
   * What went wrong.
   *
   * @return the message
   */
  public Translatable message();

  /**
   * Why it went wrong.
   *
   * @return the cause, or {@code null}
   */
  public Translatable cause();

  /**
   * What to do about it.
   *
   * @return the action, or {@code null}
   */
  public Translatable action();

  /**
   * Identifies a message: a prefix naming the product and a number, whose
   * text is {@code prefix-number} with the number in five digits, for
   * example {@code XYZ-25001}.
   */
  public static final class Identifier {
    /**
     * Creates an identifier.
     *
     * @param prefix the prefix naming the product
     * @param number the message number
     *
     * @return the identifier
     */
    public static Identifier of(String prefix, int number) {
      // Both values are stored as given; a negative number keeps its sign, so -7 formats as
      // XYZ--0007.
      return new Identifier(prefix, number);
    }

    private Identifier(String prefix, int number) {
      this.prefix = prefix;
      this.number = number;
    }

    /**
     * The message number.
     *
     * @return the number
     */
    public int number() {
      return number;
    }

    /**
     * The prefix naming the product.
     *
     * @return the prefix
     */
    public String prefix() {
      return prefix;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof Identifier)) {
        return false;
      }
      final Identifier other = (Identifier) obj;
      return number == other.number && prefix.equals(other.prefix);
    }

    @Override
    public int hashCode() {
      // Uses the same fields as equals; a null prefix throws here and in equals.
      return prefix.hashCode() * 31 + number;
    }

    @Override
    public String toString() {
      // Pads the number to five digits: prefix XYZ with 42 gives XYZ-00042; longer numbers are not
      // cut, so 123456 gives XYZ-123456.
      return String.format("%s-%05d", prefix, number);
    }

    private final int number;
    private final String prefix;
  }
}
