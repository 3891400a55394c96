package oracle.json.util;

/**
 * Finds the media type of a file name.
 */
public interface MimeTypeLookup
{
  /**
   * The media type for the name's extension, or null.
   */
  String getMimeType(String name);
}
