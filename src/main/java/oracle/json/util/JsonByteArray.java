package oracle.json.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import oracle.dbtools.json.JSONEncoder;

/**
 * A growable byte buffer of UTF-8 JSON text, with helpers for the punctuation and for quoted
 * string values.
 */
public class JsonByteArray
{
  private static final Charset UTF_32BE = Charset.forName("UTF-32BE");
  private static final Charset UTF_32LE = Charset.forName("UTF-32LE");

  private byte[] buf = new byte[256];
  private int len = 0;

  public void reset()
  {
    len = 0;
  }

  private void ensure(int more)
  {
    if (len + more > buf.length)
      buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + more));
  }

  private void appendByte(char c)
  {
    ensure(1);
    buf[len++] = (byte) c;
  }

  public void append(byte[] bytes)
  {
    ensure(bytes.length);
    System.arraycopy(bytes, 0, buf, len, bytes.length);
    len += bytes.length;
  }

  /**
   * Appends the text as it is (it must already be JSON).
   */
  public void append(String s)
  {
    append(s.getBytes(StandardCharsets.UTF_8));
  }

  public void appendOpenBrace()
  {
    appendByte('{');
  }

  public void appendCloseBrace()
  {
    appendByte('}');
  }

  public void appendOpenArray()
  {
    appendByte('[');
  }

  public void appendCloseArray()
  {
    appendByte(']');
  }

  public void appendColon()
  {
    appendByte(':');
  }

  public void appendComma()
  {
    appendByte(',');
  }

  /**
   * Appends the string as a quoted JSON string, or null.
   */
  public void appendValue(String s)
  {
    if (s == null)
    {
      append("null");
      return;
    }
    append("\"" + JSONEncoder.encode(s) + "\"");
  }

  /**
   * The internal buffer; only the first getLength() bytes are valid.
   */
  public byte[] getArray()
  {
    return buf;
  }

  public int getLength()
  {
    return len;
  }

  public byte[] toArray()
  {
    return Arrays.copyOf(buf, len);
  }

  /**
   * The Unicode encoding of JSON bytes, told by a byte order mark or by the pattern of zero bytes
   * in the first four bytes; null when there are too few bytes to tell, and UTF-8 otherwise.
   */
  public static Charset getJsonCharset(byte[] data)
  {
    if (data == null || data.length < 2)
      return null;
    int b0 = data[0] & 0xFF, b1 = data[1] & 0xFF;
    int b2 = (data.length > 2) ? data[2] & 0xFF : -1;
    int b3 = (data.length > 3) ? data[3] & 0xFF : -1;
    if (b0 == 0 && b1 == 0 && b2 == 0xFE && b3 == 0xFF)
      return UTF_32BE;
    if (b0 == 0xFF && b1 == 0xFE && b2 == 0 && b3 == 0)
      return UTF_32LE;
    if (b0 == 0xFE && b1 == 0xFF)
      return StandardCharsets.UTF_16BE;
    if (b0 == 0xFF && b1 == 0xFE)
      return StandardCharsets.UTF_16LE;
    if (data.length >= 4)
    {
      if (b0 == 0 && b1 == 0 && b2 == 0 && b3 != 0)
        return UTF_32BE;
      if (b0 != 0 && b1 == 0 && b2 == 0 && b3 == 0)
        return UTF_32LE;
    }
    if (b0 == 0 && b1 != 0)
      return StandardCharsets.UTF_16BE;
    if (b0 != 0 && b1 == 0)
      return StandardCharsets.UTF_16LE;
    return StandardCharsets.UTF_8;
  }
}
