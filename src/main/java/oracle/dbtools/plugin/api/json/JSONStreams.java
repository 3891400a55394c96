package oracle.dbtools.plugin.api.json;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates {@link JSONReader readers} and {@link JSONWriter writers} of JSON
 * text. Byte streams are decoded and encoded in UTF-8.
 */
public interface JSONStreams {
  /**
   * Reads JSON text.
   *
   * @param text the text
   *
   * @return the reader
   */
  public JSONReader jsonReader(CharSequence text);

  /**
   * Reads JSON from a byte stream.
   *
   * @param stream the stream
   *
   * @return the reader
   */
  public JSONReader jsonReader(InputStream stream);

  /**
   * Reads JSON from a character stream.
   *
   * @param stream the stream
   *
   * @return the reader
   */
  public JSONReader jsonReader(Readable stream);

  /**
   * Writes JSON to a character stream.
   *
   * @param stream the stream
   *
   * @return the writer
   */
  public JSONWriter jsonWriter(Appendable stream);

  /**
   * Writes JSON to a byte stream.
   *
   * @param stream the stream
   *
   * @return the writer
   */
  public JSONWriter jsonWriter(OutputStream stream);
}
