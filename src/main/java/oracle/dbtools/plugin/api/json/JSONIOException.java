package oracle.dbtools.plugin.api.json;

/**
 * Signals malformed JSON, or a failure of the stream that JSON is read from or
 * written to. It is unchecked, so that readers can be used as iterators.
 */
public class JSONIOException extends RuntimeException {
  /**
   * Creates an instance.
   *
   * @param message the message
   */
  public JSONIOException(String message) {
    super(message);
  }

  /**
   * Creates an instance.
   *
   * @param message the message
   * @param cause the cause
   */
  public JSONIOException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Creates an instance.
   *
   * @param cause the cause
   */
  public JSONIOException(Throwable cause) {
    // Without a message of its own, the exception takes the cause's toString() as its message, so
    // a wrapped stream failure keeps its text.
    super(cause);
  }

  private static final long serialVersionUID = 1L;
}
