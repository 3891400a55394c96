/*
 * Parses URL query strings into a map from each decoded name to its decoded values. parseUrl
 * splits the query into pairs, percent-decodes each name and value through decode, and appends the
 * value to that name's list. The getters then read from this map.
 */
package oracle.json.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a URL query string: name=value pairs separated by '&amp;', percent-encoded, with '+'
 * standing for a space. A name may be given more than once.
 */
public class ArgumentList
{
  /**
   * A LinkedHashMap keeps names in the order they were first seen. Each list is created only just
   * before a value is added, so it is never empty, and getParameter can take index 0.
   */
  private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

  public void clear()
  {
    params.clear();
  }

  /**
   * Repeated calls add to the values already held until clear() is called.
   */
  public void parseUrl(String query) throws ArgumentParseException
  {
    if (query == null)
      return;
    for (String pair : query.split("&"))
    {
      if (pair.length() == 0)
        continue;
      int eq = pair.indexOf('=');
      String name = (eq < 0) ? pair : pair.substring(0, eq);
      // A pair without '=', such as "flag", gets the empty string as its value.
      String value = (eq < 0) ? "" : pair.substring(eq + 1);
      name = decode(name);
      value = decode(value);
      List<String> values = params.get(name);
      if (values == null)
      {
        values = new ArrayList<String>();
        params.put(name, values);
      }
      values.add(value);
    }
  }

  /**
   * Returns the first value of the parameter, or null.
   */
  public String getParameter(String name)
  {
    List<String> values = params.get(name);
    return (values == null) ? null : values.get(0);
  }

  public String[] getParameterValues(String name)
  {
    List<String> values = params.get(name);
    return (values == null) ? null : values.toArray(new String[values.size()]);
  }

  private static String decode(String s) throws ArgumentParseException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '+')
        out.write(' ');
      else if (c == '%')
      {
        if (i + 2 >= s.length())
          throw new ArgumentParseException("Incomplete escape in " + s);
        int hi = Character.digit(s.charAt(i + 1), 16);
        int lo = Character.digit(s.charAt(i + 2), 16);
        if (hi < 0 || lo < 0)
          throw new ArgumentParseException("Invalid escape in " + s);
        // Two hex digits make one byte: "%C3%A9" gives the bytes C3 A9, which the final UTF-8
        // decode turns into "é".
        out.write((hi << 4) | lo);
        i += 2;
      }
      else
      {
        // Plain characters go in as UTF-8 bytes, so they share one byte buffer with the escaped
        // bytes.
        byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
      }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
