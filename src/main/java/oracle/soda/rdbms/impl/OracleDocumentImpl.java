/*
 * Holds one document's key, metadata and raw content bytes and converts the content when it is
 * read. Text content is returned as stored, while content marked binary is decoded by a
 * DocumentCodec that the caller sets or that is created on first use, and reloaded with the bytes
 * before each conversion.
 */
package oracle.soda.rdbms.impl;

import jakarta.json.JsonException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import oracle.json.common.DocumentCodec;
import oracle.json.util.JsonByteArray;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

/**
 * A document: its key, metadata and content. The content is JSON text in Unicode bytes, or a
 * binary JSON image once setBinary() is called; a codec converts between the forms.
 */
public class OracleDocumentImpl implements OracleDocument
{
  public static final String JSON_MEDIA_TYPE = "application/json";

  private String key;
  private String version;
  private String lastModified;
  private String createdOn;
  private String mediaType;
  private byte[] content;
  private boolean binary = false;
  /**
   * Kept across calls once set or created, and reused by every read of this document.
   */
  private DocumentCodec<?> codec = null;

  public OracleDocumentImpl(String key, String version, String lastModified, String createdOn,
                            byte[] content, String mediaType)
  {
    this.key = key;
    this.version = version;
    this.lastModified = lastModified;
    this.createdOn = createdOn;
    this.content = content;
    // A null media type defaults to JSON, so isJSON is true unless another type is given.
    this.mediaType = (mediaType == null) ? JSON_MEDIA_TYPE : mediaType;
  }

  public OracleDocumentImpl(String key, byte[] content)
  {
    this(key, null, null, null, content, null);
  }

  @Override
  public String getKey()
  {
    return key;
  }

  void setKey(String key)
  {
    this.key = key;
  }

  @Override
  public String getVersion()
  {
    return version;
  }

  @Override
  public String getLastModified()
  {
    return lastModified;
  }

  @Override
  public String getCreatedOn()
  {
    return createdOn;
  }

  @Override
  public String getMediaType()
  {
    return mediaType;
  }

  @Override
  public boolean isJSON()
  {
    return JSON_MEDIA_TYPE.equals(mediaType);
  }

  /**
   * Marks the content as a binary JSON image.
   */
  public void setBinary()
  {
    binary = true;
  }

  public boolean isBinary()
  {
    return binary;
  }

  public void setCodec(DocumentCodec<?> codec)
  {
    this.codec = codec;
  }

  private DocumentCodec<?> codec()
  {
    // Without a codec from setCodec, one from a default DocumentCodecFactory is created once and
    // kept.
    if (codec == null)
      codec = new oracle.json.common.DocumentCodecFactory().getCodec();
    // The codec is reloaded on each call, taking the bytes as an image or as Unicode text
    // according to the binary flag.
    if (binary)
      codec.loadImage(content);
    else
      codec.loadUnicode(content);
    return codec;
  }

  @Override
  public int getContentLength()
  {
    // -1 separates no content from empty content.
    return (content == null) ? -1 : content.length;
  }

  /**
   * The stored bytes as they are: the binary image of a binary document.
   */
  public byte[] getBinaryContentAsByteArray()
  {
    return content;
  }

  /**
   * The content; a binary document is given as JSON text in UTF-8.
   */
  @Override
  public byte[] getContentAsByteArray() throws OracleException
  {
    // Null and text content are returned as the stored array itself, without conversion.
    if (content == null || !binary)
      return content;
    try
    {
      return codec().getUnicode();
    }
    catch (JsonException e)
    {
      throw new OracleException(e);
    }
  }

  public InputStream getContentAsStream() throws OracleException
  {
    byte[] bytes = getContentAsByteArray();
    return (bytes == null) ? null : new ByteArrayInputStream(bytes);
  }

  @Override
  public String getContentAsString() throws OracleException
  {
    if (content == null)
      return null;
    if (binary)
      return codec().getString();
    // Text is decoded in the charset JsonByteArray detects from the bytes, or UTF-8 when it
    // reports none.
    Charset cs = JsonByteArray.getJsonCharset(content);
    return new String(content, (cs == null) ? StandardCharsets.UTF_8 : cs);
  }

  @Override
  public <T> T getContentAs(Class<T> type) throws OracleException
  {
    if (content == null)
      return null;
    try
    {
      // A codec result of another type fails the cast and is wrapped like a parse error.
      return type.cast(codec().getDocument(type));
    }
    catch (JsonException | ClassCastException e)
    {
      throw new OracleException(e);
    }
  }
}
