package oracle.soda;

/**
 * A document of a collection: its content and the metadata the collection keeps for it.
 */
public interface OracleDocument
{
  String getKey();

  /**
   * Version and time stamps are null when the collection has no column for them.
   */
  String getVersion();

  String getLastModified();

  String getCreatedOn();

  String getMediaType();

  boolean isJSON();

  /**
   * The length of the content in bytes, or -1 when unknown.
   */
  int getContentLength();

  byte[] getContentAsByteArray() throws OracleException;

  String getContentAsString() throws OracleException;

  <T> T getContentAs(Class<T> type) throws OracleException;
}
