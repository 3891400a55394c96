/*
 * Enumerates common HTTP header names, each holding its exact spelling and whether the header may
 * carry multiple values. Every CharSequence method and toString delegate to that spelling, so a
 * constant can stand in for header text. getEnum and matches compare incoming names against it.
 */
package oracle.dbtools.http;

public enum HttpHeader implements CharSequence {
  ACCEPT("Accept", true),
  ACCEPT_CHARSET("Accept-Charset", false),
  ACCEPT_ENCODING("Accept-Encoding", false),
  ACCEPT_LANGUAGE("Accept-Language", true),

  ALLOW("Allow", true),
  AUTHORIZATION("Authorization", false),
  CONTENT_DISPOSITION("Content-Disposition", false),
  CONTENT_LANGUAGE("Content-Language", true),
  CONTENT_LENGTH("Content-Length", false),
  CONTENT_LOCATION("Content-Location", false),
  CONTENT_TYPE("Content-Type", false),

  COOKIE("Cookie", true),
  
  ETAG("ETag", false),
  IF_MATCH("If-Match", false),
  IF_MODIFIED_SINCE("If-Modified-Since", false),
  IF_NONE_MATCH("If-None-Match", false),
  LAST_MODIFIED("Last-Modified", false),
  LOCATION("Location", false),
  /**
   * Constant name and text are spelled differently here, so getEnum("Referer") fails valueOf and
   * is found only through the exact-text fallback.
   */
  REFERRER("Referer", false),
  SERVER("Server", true),

  SET_COOKIE( "Set-Cookie", true),
  VARY("Vary", true),
  WWW_AUTHENTICATE("WWW-Authenticate", true),
  WARNING("Warning", true),
  DATE("Date", false),
  CACHE_CONTROL("Cache-Control", false),
  EXPIRES("Expires", false),
  USER_AGENT("User-Agent", false),
  ORIGIN("Origin", false);
  
  private final String text;
  private final boolean multipleValues;
  private HttpHeader(String name, boolean multipleValues) {
    this.text = name;
    this.multipleValues = multipleValues;
  }

  @Override
  public char charAt(int index) {
    return text().charAt(index);
  }

  /**
   * A hyphenated name is converted to constant form, so content-type becomes CONTENT_TYPE. A name
   * without hyphens goes to valueOf unchanged, so Accept fails there and is then found by the
   * exact, case-sensitive text loop. An input like accept matches neither, and the original
   * exception is rethrown.
   */
  public static HttpHeader getEnum(CharSequence name) {
    String str = name.toString();

    try {
      if (str.contains("-")) {
        return valueOf(str.replace('-', '_').toUpperCase());
      }

      return valueOf(str);
    } catch (IllegalArgumentException iae) {
      // fall back to matching the header text exactly
      for (HttpHeader header : values()) {
        if (header.text().equals(str)) {
          return header;
        }
      }

      throw iae;
    }
  }

  @Override
  public int length() {
    return text().length();
  }

  /**
   * Unlike getEnum's fallback loop, this comparison ignores case, so CONTENT_TYPE matches
   * content-type.
   */
  public boolean matches(CharSequence name) {
    return text().equalsIgnoreCase(name.toString());
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return text().subSequence(start, end);
  }

  public String text() {
    return text;
  }
  
  public String toString() {
    return text();
  }
  
  public boolean multipleValues() {
    return multipleValues;
  }
}
