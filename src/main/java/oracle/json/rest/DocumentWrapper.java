/*
 * Gives CursorInputStream one set of accessors for a document's key, version, timestamps, media
 * type and content. The base class answers with null or 0 and closes nothing; SodaDocumentWrapper,
 * made through wrap(), delegates to an OracleDocument and ties its content stream to the shared
 * ResourceCloser.
 */
package oracle.json.rest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import oracle.json.common.ResourceCloser;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.OracleDocumentImpl;

class DocumentWrapper
  implements Closeable
{
  protected final ResourceCloser closer;

  protected DocumentWrapper(ResourceCloser closer)
  {
    this.closer = closer;
  }

  String getKey() 
  {
    return null;
  }

  String getVersion()
  {
    return null;
  }

  String getLastModified()
  {
    return null;
  }

  String getCreatedOn()
  {
    return null;
  }

  String getContentType()
  {
    return null;
  }

  int getContentLength()
  {
    return 0;
  }

  byte[] getContentBytes()
    throws IOException
  {
    return null;
  }

  @Override
  public void close() 
    throws IOException
  {
  }

  /**
   * Opens the document's content stream on construction and registers it with the closer when both
   * exist; close() closes it, unregisters it and clears the field, so a second close does nothing.
   */
  class SodaDocumentWrapper
    extends DocumentWrapper 
  {
    private OracleDocument doc = null;
    private InputStream docStream = null;

    SodaDocumentWrapper(ResourceCloser closer,
			OracleDocument doc)
    {
      super(closer);
      this.doc = doc;
      try 
      {
	docStream = ((OracleDocumentImpl) doc).getContentAsStream();
      }
      catch (OracleException e) 
      {
      }

      if (docStream != null && closer != null)
      {
	closer.register(docStream);
      }
    }

    @Override
    String getKey() 
    {
      return doc.getKey();
    }

    @Override
    String getVersion() 
    {
      return doc.getVersion();
    }

    @Override
    String getLastModified() 
    {
      return doc.getLastModified();
    }

    @Override
    String getCreatedOn() 
    {
      return doc.getCreatedOn();
    }

    @Override
    String getContentType() 
    {
      return doc.getMediaType();
    }

    @Override
    int getContentLength() 
    {
      return doc.getContentLength();
    }

    @Override
    byte[] getContentBytes()
      throws IOException
    {
      byte[] result = null;
      docStream     = null;
      try
      {
        result = doc.getContentAsByteArray();
      }
      catch(OracleException e) 
      {
	// An IOException wrapped in the OracleException is rethrown as it is; any other failure yields
	// null, which CursorInputStream treats as no payload.
	Throwable t = e.getCause();
	if (t != null && t instanceof IOException)
          throw (IOException) t;
      }
      return result;
    }

    public void close()
      throws IOException 
    {
      if (docStream != null)
      {
        docStream.close();
	if (closer != null)
          closer.unregister(docStream);
        docStream = null;
      }
    }
  }

  /**
   * Passes on this wrapper's closer; the non-static inner class can only be created through an
   * outer instance such as this one.
   */
  DocumentWrapper wrap(OracleDocument doc)
  {
    return new SodaDocumentWrapper(closer, doc);
  }
}
