/*
 * Creates documents from text or from bytes, optionally with a key; the byte overloads can also
 * take a media type. Each creation can fail with OracleException.
 */
package oracle.soda;

/**
 * Makes documents.
 */
public interface OracleDocumentFactory
{
  OracleDocument createDocumentFromString(String content) throws OracleException;

  OracleDocument createDocumentFromString(String key, String content) throws OracleException;

  OracleDocument createDocumentFromByteArray(byte[] content) throws OracleException;

  OracleDocument createDocumentFromByteArray(String key, byte[] content) throws OracleException;

  OracleDocument createDocumentFromByteArray(String key, byte[] content, String mediaType)
    throws OracleException;
}
