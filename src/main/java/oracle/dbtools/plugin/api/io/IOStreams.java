package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Recipes for working with streams and channels. Text is encoded and decoded
 * in UTF-8.
 */
public interface IOStreams {
  /**
   * Reads all bytes of a stream.
   *
   * @param is the stream
   *
   * @return the bytes
   *
   * @throws IOException if reading fails
   */
  public byte[] asByteArray(InputStream is) throws IOException;

  /**
   * A stream over bytes.
   *
   * @param bytes the bytes
   *
   * @return the stream
   */
  public InputStream asInputStream(byte[] bytes);

  /**
   * A stream over the encoded text.
   *
   * @param text the text, {@code null} gives the {@link #emptyStream() empty
   *   stream}
   *
   * @return the stream
   *
   * @throws IOException if encoding fails
   */
  public InputStream asInputStream(CharSequence text) throws IOException;

  /**
   * Reads and decodes all bytes of a stream.
   *
   * @param is the stream
   *
   * @return the text
   *
   * @throws IOException if reading fails
   */
  public String asString(InputStream is) throws IOException;

  /**
   * Reads all characters of a source.
   *
   * @param r the source
   *
   * @return the text
   *
   * @throws IOException if reading fails
   */
  public String asString(Readable r) throws IOException;

  /**
   * Copies all bytes of a stream to another.
   *
   * @param is the source
   * @param os the destination
   *
   * @return the number of bytes copied, {@code -1} if either stream is
   *   {@code null}
   *
   * @throws IOException if reading or writing fails
   */
  public long copy(InputStream is, OutputStream os) throws IOException;

  /**
   * Copies all characters of a source to a destination.
   *
   * @param source the source
   * @param destination the destination
   *
   * @return the number of characters copied
   *
   * @throws IOException if reading or writing fails
   */
  public long copy(Readable source, Appendable destination) throws IOException;

  /**
   * Copies all bytes of a channel to another.
   *
   * @param source the source
   * @param destination the destination
   *
   * @return the number of bytes copied
   *
   * @throws IOException if reading or writing fails
   */
  public long copy(ReadableByteChannel source, WritableByteChannel destination) throws IOException;

  /**
   * The shared stream without content.
   *
   * @return the empty stream
   */
  public InputStream emptyStream();

  /**
   * Determines whether a stream is the {@link #emptyStream() empty stream}.
   *
   * @param is the stream
   *
   * @return {@code true} if it is the empty stream
   */
  public boolean isEmptyStream(InputStream is);

  /**
   * A view of a stream that ignores {@link InputStream#close()}.
   *
   * @param in the stream
   *
   * @return the view
   */
  public InputStream uncloseable(InputStream in);
}
