package oracle.json.rest;

import java.io.InputStream;
import java.util.Iterator;

import oracle.json.common.ResourceCloser;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleDocumentFactory;
import oracle.soda.OracleException;

/**
 * The streams of the REST protocol for its request handler: a page of documents read from a
 * cursor, and the documents of a bulk insert body.
 */
public final class SodaStreams
{
  private SodaStreams()
  {
  }

  /**
   * The JSON page of the documents of the cursor: at most limit items, then hasMore, count and
   * the paging links under pageUri. fields is "id" for keys only, "value" for content only, or
   * null for both; a negative offset means paging by key.
   */
  public static InputStream documentPage(OracleCursor cursor, int limit, ResourceCloser closer, String fields,
                                         long offset, int serverLimit, String pageUri)
    throws OracleException
  {
    SodaInputStream stream = new SodaInputStream(cursor, limit, false);
    stream.setCloser(closer);
    if ("id".equals(fields))
      stream.setKeysOnly();
    else if ("value".equals(fields))
      stream.setDataOnly();
    if (offset >= 0)
      stream.setStartOffset(offset);
    stream.setPageSize(limit);
    stream.setServerLimit(serverLimit);
    stream.setPageUri(pageUri);
    return stream;
  }

  /**
   * The documents of a JSON array, one per element.
   */
  public static Iterator<OracleDocument> bulkInsert(OracleDocumentFactory factory, InputStream body)
  {
    return new ArrayInsertIterator(factory, body);
  }
}
