/*
 * Streams the documents of a SODA cursor one at a time to the CursorInputStream base, which turns
 * them into a serialized JSON list. The constructor prefetches the first document so an empty
 * cursor is detected before any reading. nextDoc hands out that prefetched document first and then
 * pulls from the cursor. close releases the cursor, and isClosed reports on that.
 */
package oracle.json.rest;

import java.io.IOException;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.OracleCursorImpl;

/* JSON input stream that loops over a cursor of documents
   to generate a serialized JSON document list */
class SodaInputStream extends CursorInputStream
{
  private OracleCursor cursor = null;
  private OracleDocument saveDoc = null;
  /**
   * Set once the cursor has returned null or been closed, so nextDoc returns null without touching
   * the cursor again.
   */
  private boolean cursorExhausted = false;

  SodaInputStream(OracleCursor cursor, int defaultBufferSize,
                  boolean autoClose)
    throws OracleException
  {
    super(defaultBufferSize, autoClose);
    this.cursor = cursor;

    // Only the implementation class exposes the query text, so other cursor types get no
    // internalSql and no prefetch.
    if (cursor != null && cursor instanceof OracleCursorImpl)
    {
      internalSql = ((OracleCursorImpl) cursor).getQuery();

      /* Prefetch the first document; saveDoc stays null
         if the cursor is empty on entry.
      */
      saveDoc = cursor.next();
      cursorExhausted = (saveDoc == null);
    }
  }

  protected DocumentWrapper nextDoc()
    throws IOException
  {
    {
      // The prefetched document is taken and cleared so it is returned exactly once.
      OracleDocument doc = saveDoc;
      saveDoc = null;
      if (doc == null)
      {
        if (cursorExhausted)
          return null;
        else
        {
          try
          {
            doc = cursor.next();
            if (doc == null)
            {
              cursorExhausted = true;
              return null;
            }
          }
          catch(OracleException e) 
          { 
            // Rethrows an underlying IOException as is; any other cause, or the OracleException
            // itself when there is no cause, is wrapped in a new IOException.
            Throwable cause = e.getCause();
            if (cause != null)
            {
              if (cause instanceof IOException)
                throw (IOException) cause;
              else
                throw new IOException(cause);
            }
            else
              throw new IOException(e);
          }
        }
      }
      return new DocumentWrapper(closer).wrap(doc);
    }
  }

  protected boolean isClosed()
  {
    return (cursor==null); 
  }

  public void close() throws IOException
  { 
    // The cursor is nulled after closing, so a second close does nothing and isClosed turns true.
    if (cursor != null)
    { 
      cursor.close();
      cursor = null;
      cursorExhausted = true; 
    }
  }
}
