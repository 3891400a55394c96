/*
 * Turns request paths into decoded steps and query arguments into percent-encoded UTF-8 text.
 * parsePath splits at slashes and, when asked, passes each step through decode. decode turns %XX
 * escapes into bytes and checks the whole result as strict UTF-8, so a malformed sequence reaches
 * the caller as CharacterCodingException. encodeArg works the other way, on the UTF-8 bytes of its
 * argument.
 */
package oracle.json.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Splitting and encoding of URI paths and arguments.
 */
public class UriTools
{
  private UriTools()
  {
  }

  /**
   * Splits a path at its slashes, dropping one leading slash. A trailing slash gives a last empty
   * step. Steps are percent-decoded as UTF-8 when urlDecode is set.
   */
  public static String[] parsePath(String path, boolean urlDecode) throws CharacterCodingException
  {
    if (path == null || path.length() == 0)
      return new String[0];
    // Only one leading slash is removed, so "//a" leaves the steps "" and "a".
    if (path.charAt(0) == '/')
      path = path.substring(1);
    List<String> steps = new ArrayList<String>();
    int start = 0;
    while (true)
    {
      int slash = path.indexOf('/', start);
      String step = (slash < 0) ? path.substring(start) : path.substring(start, slash);
      steps.add(urlDecode ? decode(step) : step);
      if (slash < 0)
        break;
      start = slash + 1;
    }
    // A lone empty step comes only from "" after the slash, that is from "/" alone, which yields
    // no steps; "/a/" still gives "a" and a final "".
    if (steps.size() == 1 && steps.get(0).length() == 0)
      return new String[0];
    return steps.toArray(new String[steps.size()]);
  }

  private static String decode(String step) throws CharacterCodingException
  {
    // Steps without '%' are returned untouched, skipping the byte round trip.
    if (step.indexOf('%') < 0)
      return step;
    ByteArrayOutputStream out = new ByteArrayOutputStream(step.length());
    for (int i = 0; i < step.length(); i++)
    {
      char c = step.charAt(i);
      // An escape needs two hex digits after it; a '%' too near the end or followed by a non-hex
      // character is copied as a literal byte.
      if (c == '%' && i + 2 < step.length()
          && Character.digit(step.charAt(i + 1), 16) >= 0
          && Character.digit(step.charAt(i + 2), 16) >= 0)
      {
        // For "%C3%A9" this writes the bytes 0xC3 and 0xA9, which the decoder below turns into
        // "é".
        out.write((Character.digit(step.charAt(i + 1), 16) << 4)
                  | Character.digit(step.charAt(i + 2), 16));
        i += 2;
      }
      else
      {
        byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
      }
    }
    // REPORT makes invalid byte sequences throw instead of becoming replacement characters.
    CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT);
    return decoder.decode(ByteBuffer.wrap(out.toByteArray())).toString();
  }

  /**
   * Percent-encodes a query argument as UTF-8. Letters, digits and "-._~" stay as they are.
   */
  public static String encodeArg(String arg)
  {
    if (arg == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (byte b : arg.getBytes(StandardCharsets.UTF_8))
    {
      // Masking gives 0 to 255, because Java bytes are signed; 0xC3 would otherwise be negative
      // and could not index the hex table.
      int c = b & 0xFF;
      // Unreserved bytes are kept, and all others become %XX with upper-case hex, so a space
      // becomes "%20" and "é" becomes "%C3%A9".
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '-' || c == '.' || c == '_' || c == '~')
        sb.append((char) c);
      else
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xF));
    }
    return sb.toString();
  }
}
