package oracle.json.util;

/**
 * Helpers for text written to logs.
 */
public class LogFormatter
{
  private LogFormatter()
  {
  }

  /**
   * Replaces control characters (line breaks among them) by spaces, so a value cannot forge log
   * lines.
   */
  public static String sanitizeString(String s)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      sb.append(Character.isISOControl(c) ? ' ' : c);
    }
    return sb.toString();
  }
}
