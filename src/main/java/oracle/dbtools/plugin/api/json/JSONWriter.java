package oracle.dbtools.plugin.api.json;

import java.io.Closeable;
import java.io.Flushable;

/**
 * An append-only writer which guards output against malformed JSON and supports
 * flattening JSON on-the-fly. Useful for streaming JSON result sets that may
 * already be wrapped.
 */
public interface JSONWriter extends Flushable, Closeable {

  /**
   * Appends a token.
   *
   * @param token the token
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter append(JSONToken token) throws JSONIOException;

  /**
   * Ends an existing JSON object in the document.
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter endObject() throws JSONIOException;

  /**
   * Ends an existing JSON array in the document.
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter endArray() throws JSONIOException;

  /**
   * Declares the name of a property.
   *
   * @param name the name (must not be {@code null})
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter propertyName(String name) throws JSONIOException;

  /**
   * Declares a property of any type.
   *
   * @param name the name (must not be {@code null})
   * @param value the value (if {@code null} then defers to a call to {@link
   *   #nullValue()}
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter property(String name,
    CharSequence value) throws JSONIOException;

  /**
   * Starts a new JSON object in the document.
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter startObject() throws JSONIOException;

  /**
   * Starts a new JSON array in the document.
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter startArray() throws JSONIOException;

  /**
   * Appends a {@code boolean} value.
   *
   * @param value the value
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter value(Boolean value) throws JSONIOException;

  /**
   * Appends a {@code String} value.
   *
   * @param value the value (if {@code null} then defers to a call to {@link
   *   #nullValue()}
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter value(CharSequence value) throws JSONIOException;

  /**
   * Appends a {@code Number} value.
   *
   * @param value the value (if {@code null} then defers to a call to {@link
   *   #nullValue()}
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter value(Number value) throws JSONIOException;

  /**
   * Streams a raw JSON value.
   *
   * @param reader the reader providing the raw JSON content
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter value(Readable reader) throws JSONIOException;

  /**
   * Appends a {@code null} value.
   *
   * @return this writer
   *
   * @throws JSONIOException on JSON or underlying I/O errors
   */
  public JSONWriter nullValue() throws JSONIOException;

  /**
   * Configures this writer so upon starting an object or array any children
   * will be written to the target without surrounding whitespace and without
   * the document property. Once the object or array has ended the initial
   * settings are restored.
   *
   * @param grafted {@code true} grafted, {@code false} not grafted
   *
   * @return this writer
   */

  public JSONWriter graftChildren(boolean grafted);
}
