/*
 * Streams a JSON response body built lazily from documents that subclasses supply through
 * nextDoc(). The state machine in nextState() produces one byte buffer at a time: the opening
 * lead, then for every document within the row limit a header of metadata and links followed by
 * its raw JSON payload, and last a trailer with counts, paging links and optional extras. fill()
 * serves bytes from the current buffer and asks for the next one only when it is drained, and the
 * read methods loop over fill(). The lead is taken on the first read, so setCollectionName must
 * come before it; trailer settings are read when the documents run out or the limit is passed.
 */
package oracle.json.rest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.json.common.Configuration;
import oracle.json.common.ResourceCloser;
import oracle.json.util.JsonByteArray;
import oracle.json.util.UriTools;

abstract class CursorInputStream
  extends InputStream
	implements Closeable
{
  protected static final Logger log = 
    Logger.getLogger(CursorInputStream.class.getName());

  private static final String RESPONSE_LEAD_STRING = "{\"items\":[";
  private static final byte[] RESPONSE_LEAD_BYTES = 
    RESPONSE_LEAD_STRING.getBytes(Configuration.DEFAULT_CHARSET);
  private static final byte[] NULL_VALUE_BYTES =
    "null".getBytes(Configuration.DEFAULT_CHARSET);

  private static final int READ_STATE_START = 0;
  private static final int READ_STATE_FETCH = 1;
  private static final int READ_STATE_NEXT  = 2;
  private static final int READ_STATE_KEY   = 3;
  private static final int READ_STATE_CLOSE = 4;

  /**
   * Content bytes of the current document, served right after its header; null when nothing
   * follows the header, as in keys-only mode or for non-JSON media.
   */
  private byte[] payload  = null;
  /**
   * buffer, bufpos and bufend describe the bytes still to be served; buffer becomes null once
   * drained, and that is what triggers the next state.
   */
  private byte[] buffer   = null;
  private int    bufpos   = 0;
  private int    bufend   = 0;
  private byte[] single   = new byte[1];

  /**
   * Reused for the lead, every header and the trailer and reset each time, which works because a
   * new fetch only happens after the previous header was fully served.
   */
  private JsonByteArray scratch = new JsonByteArray();

  private int     readState = READ_STATE_START;
  private int     rowCount  = 0;
  /**
   * Rows to emit before hasMore is reported; zero or less means no limit.
   */
  private int     rowLimit  = -1;
  private boolean dataOnly  = false;
  private boolean keysOnly  = false;
  private boolean isBinary  = true;

  /**
   * When set, the etag is written unquoted, as a number.
   */
  private boolean useIntegerVersion = false;

  private byte[]  responseLead = RESPONSE_LEAD_BYTES;
  private int     serverLimit  = -1;               // server response page size
  private int     pageSize     = -1;               // response page size
  private String  pageUri      = null;             // page URI base
  private long    startOffset  = -1;               // offset in cursor
  private long    totalResults = -1;               // total results in query

  private boolean descending   = false;
  private String  counterName  = null;

  private String firstKey      = null;
  private String lastKey       = null;
  private String asOfTimestamp = null;
  private String asOfScn       = null;

  protected byte[] internalSql = null;

  protected ResourceCloser closer = null;

  /**
   * Keys in emission order, rendered as keyPositions in the trailer; null turns the feature off.
   */
  private ArrayList<String> crossReference = null;

  private boolean isDualityViewCollection = false;

  CursorInputStream(int rowLimit, boolean isDualityViewCollection)
  {
    this.rowLimit = rowLimit;
    this.isDualityViewCollection = isDualityViewCollection;
  }

  void setCloser(ResourceCloser closer)
  {
    this.closer = closer;
  }

  void setBinaryMode(boolean mode)
  {
    isBinary = mode;
  }

  void enableIntegerVersion()
  {
    useIntegerVersion = true;
  }

  /**
   * Has no effect in keys-only or data-only mode, and setKeysOnly or setDataOnly called later drop
   * the list again.
   */
  void enableCrossReference()
  {
    if (!keysOnly && !dataOnly)
      crossReference = new ArrayList<>();
  }

  void renderCounter(String name)
  {
    this.counterName = name;
  }

  /**
   * Replaces the default items lead with an opening brace, the given name as key and an opening
   * bracket.
   */
  void setCollectionName(String name) 
  {
    scratch.reset();
    scratch.appendOpenBrace();
    scratch.appendValue(name);
    scratch.appendColon();
    scratch.appendOpenArray();
    responseLead = scratch.toArray();
  }

  void setStartOffset(long offset)
  {
    startOffset = offset;
  }

  void setPageSize(int limit) 
  {
    pageSize = limit;
  }

  void setPageUri(String uri)
  {
    pageUri = uri;
  }

  void setServerLimit(int limit) 
  {
    serverLimit = limit;
  }

  void setTotalResults(long total)
  {
    totalResults = total;
  }

  void setDescending()
  {
    descending = true;
  }

  void setAsOf(String asOfTimestamp, String asOfScn)
  {
    this.asOfTimestamp = asOfTimestamp;
    this.asOfScn       = asOfScn;
  }

  void setDataOnly()
  {
    dataOnly = true;
    keysOnly = false;
    crossReference = null;
  }

  void setKeysOnly()
  {
    keysOnly = true;
    dataOnly = false;
    crossReference = null;
  }

  /**
   * scn wins over asOf, and the query is started with a question mark after the key.
   */
  private String buildSelfLink(String key)
  {
    String result = pageUri + "/" + key;
    if (asOfScn != null)
      result += "?scn=" + asOfScn;
    else if (asOfTimestamp != null)
      result += "?asOf=" + asOfTimestamp;
    return result;
  }

  private void writeLink(String rel,
			 String href,
			 boolean isPageLink,
			 String method)
  {
    // Page links already have a query, so extras are added with an ampersand; fields mirrors
    // keys-only or data-only mode and scn again wins over asOf.
    if (isPageLink)
    {
      if (keysOnly)       href += "&fields=id";
      else if (dataOnly)  href += "&fields=value";
      if (asOfScn != null)
        href += "&scn=" + asOfScn;
      else if (asOfTimestamp != null)
        href += "&asOf=" + asOfTimestamp;
    }
    scratch.appendOpenBrace();

    scratch.appendValue("rel");
    scratch.appendColon();
    scratch.appendValue(rel);
   
    scratch.appendComma();
    scratch.appendValue("href");
    scratch.appendColon();
    scratch.appendValue(href);

    if (method != null)
    {
      scratch.appendComma();
      scratch.appendValue("method");
      scratch.appendColon();
      scratch.appendValue(method);
    }

    scratch.appendCloseBrace();
  }

  /**
   * Closes the last item and the items array, then writes hasMore, count and the optional members,
   * and ends with the closing brace of the response.
   */
  private void writeTrailer(boolean hasMore) 
  {
    scratch.reset();
    // An item's closing brace is written either by the next item's "},{" prefix or here, so with
    // no rows there is nothing to close.
    if (rowCount > 0)
      scratch.appendCloseBrace();
    scratch.appendCloseArray();
    scratch.appendComma();

    scratch.appendValue("hasMore");
    scratch.appendColon();

    scratch.append((hasMore)? "true": "false");

    scratch.appendComma();
    scratch.appendValue("count");
    scratch.appendColon();
    scratch.append(Integer.toString(rowCount));

    // Repeats the row count under the extra name.
    if (counterName != null)
    {
      scratch.appendComma();
      scratch.appendValue(counterName);
      scratch.appendColon();
      scratch.append(Integer.toString(rowCount));
    }

    if (descending)
    {
      scratch.appendComma();
      scratch.appendValue("descending");
      scratch.appendColon();
      scratch.append("true");
    }

    if (startOffset >= 0)
    {
      scratch.appendComma();
      scratch.appendValue("offset");
      scratch.appendColon();
      scratch.append(Long.toString(startOffset));
    }

    if (serverLimit >= 0)
    {
      scratch.appendComma();
      scratch.appendValue("limit");
      scratch.appendColon();
      scratch.append(Integer.toString(serverLimit));
    }

    if (totalResults >= 0)
    {
      scratch.appendComma();
      scratch.appendValue("totalResults");
      scratch.appendColon();
      scratch.append(Long.toString(totalResults));
    }

    // Page links need both a page size and a base URI; ender carries limit and the flags so every
    // page link repeats the shape of the current request.
    if (pageSize > 0 && pageUri != null) 
    {
      String ender = "&limit=" + Integer.toString(pageSize);
      boolean wrotePrev = false;

      if (crossReference != null)
        ender += "&keyPositions=true";

      if (internalSql != null)
        ender += "&sqlStatement=true";

      scratch.appendComma();
      scratch.appendValue("links");
      scratch.appendColon();
      scratch.appendOpenArray();

      // Offset paging: offset 5 with page size 10 gives first at offset=0 and prev at offset=0,
      // the delta of -5 being clamped to 0.
      if (startOffset > 0L) 
      {
	wrotePrev = true;
        writeLink("first", pageUri + "?offset=0" + ender, true, null);
	scratch.appendComma();
	long delta = startOffset - pageSize;
	if (delta < 0) delta = 0;
	writeLink("prev", 
		  pageUri + "?offset=" + Long.toString(delta) + ender,
		  true,
		  null);
      }
      else if (startOffset < 0 && (!descending || hasMore)) 
      {
        String from = (descending)? lastKey: firstKey;
        if (from != null) 
        {
	  wrotePrev  = true;
          String arg = UriTools.encodeArg(from);
	  writeLink("prev", pageUri + "?toID=" + arg + ender, true, null);
        }
      }

      // In offset mode offset 20 with page size 10 gives next at offset=30; in key mode next
      // continues from the last key seen, or the first when descending, via fromID.
      if (hasMore || descending) 
      {
        if (startOffset >= 0) 
        {
          if (wrotePrev)
            scratch.appendComma();
	  long val = startOffset +  pageSize;
	  writeLink("next", pageUri + "?offset=" + Long.toString(val) + ender, true, null);

	  wrotePrev = true;
        } 
        else 
        {
          String last = (descending)? firstKey: lastKey;
          if (last != null) 
          {
            if (wrotePrev)
              scratch.appendComma();
	    String arg = UriTools.encodeArg(last);
	    writeLink("next", pageUri + "?fromID=" + arg + ender, true, null);
            wrotePrev = true;
          }
        }
      }

      String method = "POST";

      // wrotePrev tells whether a link is already in the array, so commas fall only between links.
      if (wrotePrev) 
        scratch.appendComma();
      
      writeLink("query", pageUri + "?action=query", false, method);

      scratch.appendComma();
      writeLink("bulk-create", pageUri + "?action=insert", false, method);
      scratch.appendComma();
      writeLink("replace", pageUri + "?action=replace", false, method);
      scratch.appendComma();
      writeLink("delete-matching", pageUri + "?action=delete", false, method);
      scratch.appendComma();
      writeLink("patch-matching", pageUri + "?action=update", false, method);
      // Duality view collections get no index links.
      if (!isDualityViewCollection) 
      {
        scratch.appendComma();
        writeLink("create-index", pageUri + "?action=index", false, method);
        scratch.appendComma();
        writeLink("delete-index", pageUri + "?action=unindex", false, method);
      }

      scratch.appendCloseArray();
    }

    // asOfScn is appended raw as a number while asOf is written as a quoted value; internalSql
    // below is also appended as raw bytes.
    if (asOfScn != null)
    {
      scratch.appendComma();
      scratch.appendValue("scn");
      scratch.appendColon();
      scratch.append(asOfScn);
    }
    else if (asOfTimestamp != null)
    {
      scratch.appendComma();
      scratch.appendValue("asOf");
      scratch.appendColon();
      scratch.appendValue(asOfTimestamp);
    }

    if (internalSql != null)
    {
      scratch.appendComma();
      scratch.appendValue("sqlStatement");
      scratch.appendColon();
      scratch.append(internalSql);
    }

    // Maps every key to its row index, so keys A then B give {"A":0,"B":1}.
    if (crossReference != null && crossReference.size() > 0)
    {
      scratch.appendComma();
      scratch.appendValue("keyPositions");
      scratch.appendColon();
      scratch.appendOpenBrace();
      int count = 0;
      for (String key : crossReference)
      {
        if (count > 0)
          scratch.appendComma();
        scratch.appendValue(key);
        scratch.appendColon();
        scratch.append(Integer.toString(count));
	++count;
      }
      scratch.appendCloseBrace();
    }

    scratch.appendCloseBrace();
    buffer = scratch.toArray();
    bufpos = 0;
    bufend = buffer.length;
  }

  protected abstract DocumentWrapper nextDoc()
    throws IOException;

  /**
   * Renders the next document's header into scratch and returns the next state: KEY after a
   * header, CLOSE when the stream is closed, the documents run out or the limit is passed. later
   * picks the "},{" prefix that closes the previous item.
   */
  private int fetch(boolean later)
    throws IOException 
  {
    if (this.isClosed()) return READ_STATE_CLOSE;

    DocumentWrapper next = nextDoc();
    if (next == null) 
    {
      // With offset paging the end of data fixes the total: offset 20 plus 5 rows gives
      // totalResults 25.
      if (this.startOffset >= 0)
        this.totalResults = rowCount + startOffset;

      writeTrailer(false);
      return READ_STATE_CLOSE;
    }

    // One row beyond the limit is fetched only to learn that more exist: with rowLimit 10 the 11th
    // document lifts rowCount to 11, which is undone, and the trailer reports hasMore true.
    ++rowCount;
    if (rowLimit > 0 && rowCount > rowLimit) 
    {
      --rowCount;
      writeTrailer(true);
      return READ_STATE_CLOSE;
    }

    String  key      = next.getKey();
    String  version  = next.getVersion();
    String  modified = next.getLastModified();
    String  cdate    = next.getCreatedOn();

    if (crossReference != null)
      crossReference.add(key);

    // firstKey and lastKey feed the key-paging prev and next links in the trailer.
    if (firstKey == null)
      firstKey = key;
    lastKey = key;

    scratch.reset();

    if (later)
      scratch.append("},{");
    else scratch.append("{");

    boolean needComma = false;

    if (!dataOnly) 
    {
      scratch.append("\"id\":");
      scratch.appendValue(key);
      if (version != null) 
      {
        scratch.append(",\"etag\":");
        if (useIntegerVersion)
          scratch.append(version);
        else scratch.appendValue(version);
      }

      if (modified != null) 
      {
        scratch.append(",\"lastModified\":");
        scratch.appendValue(modified);
      }

      if (cdate != null) 
      {
        scratch.append(",\"created\":");
        scratch.appendValue(cdate);
      }

      needComma = true;
    }

    if (pageUri != null) 
    {
      String selfLink = buildSelfLink(key);
      if (needComma)
        scratch.appendComma();

      scratch.appendValue("links");
      scratch.appendColon();
      scratch.appendOpenArray();
      writeLink("self", selfLink, false, null);
      scratch.appendCloseArray();
      needComma = true;
    }

    boolean inBand = true;
    String  ctype  = next.getContentType();

    // Content with a media type other than application/json is not embedded; only its type and
    // length are reported.
    if (ctype != null && !ctype.equals("application/json"))
      inBand = false;

    payload = null;
    if (inBand) 
    {
      if (!keysOnly) 
      {
        payload = next.getContentBytes();
        if (payload != null) 
        {
          // An empty payload is served as null so the value member stays valid JSON.
          if (payload.length == 0) 
          {
            payload = NULL_VALUE_BYTES;
          } 
          else if (isBinary) 
          {
            // In binary mode a payload detected in another charset is transcoded, so the whole
            // body uses the default charset.
            Charset paysetCS = JsonByteArray.getJsonCharset(payload);
            if (paysetCS != null && 
                !paysetCS.equals(Configuration.DEFAULT_CHARSET))
            {
              payload = new String(payload, paysetCS)
                               .getBytes(Configuration.DEFAULT_CHARSET);
            }
          }
        }
      }

    } 
    else 
    { // !inBand
      if (needComma)
        scratch.appendComma();
      scratch.append("\"mediaType\":");
      scratch.appendValue(ctype);

      int contentLength = next.getContentLength();
      if (contentLength >= 0) 
      {
        scratch.append(",\"bytes\":");
        scratch.append(Integer.toString(contentLength));
      }
      needComma = true;
    }

    // Closed here, after the payload was copied out, since the payload bytes are only served
    // later.
    next.close();

    // The value key ends the header; the payload buffer served next supplies its value.
    if (payload != null) 
    {
      if (needComma) 
        scratch.appendComma();
      scratch.append("\"value\":");
    }

    // bufend comes from getLength(), not from the array's length, so only the written bytes are
    // served.
    buffer = scratch.getArray();
    bufpos = 0;
    bufend = scratch.getLength();

    return READ_STATE_KEY;
  }

  /**
   * Moves to the next buffer: START serves the lead, FETCH and NEXT render a document header, KEY
   * serves the payload that follows a header, and CLOSE closes the stream.
   */
  private void nextState()
    throws IOException
  {
    switch(readState) 
    {
      case READ_STATE_START:
        buffer = responseLead;
        bufpos = 0;
        bufend = buffer.length;
        readState = READ_STATE_FETCH;
        break;

      case READ_STATE_KEY:
        readState = READ_STATE_NEXT;
        if (payload != null) 
        {
          buffer = payload;
          bufpos = 0;
          bufend = buffer.length;
          break;
        }

      // Reached by fall-through from KEY when there is no payload; readState is then NEXT, so the
      // next header starts with "},{".
      case READ_STATE_FETCH:
      case READ_STATE_NEXT:
        readState = fetch(readState == READ_STATE_NEXT);
        break;

      case READ_STATE_CLOSE:
        this.close();
        break;

      default:
        break;
    }
  }

  /**
   * Returns 0 only when no further buffer is produced, which read() takes as the end of the data.
   */
  private int fill(byte[] buf, int off, int len)
    throws IOException
  {
    if (buffer == null) nextState();
    if (buffer == null) return 0;

    int todo = bufend  - bufpos;
    if (todo > len) todo = len;

    System.arraycopy(buffer, bufpos, buf, off, todo);
    bufpos += todo;

    if (bufpos == bufend) buffer = null;

    return todo;
  }

  protected abstract boolean isClosed();

  @Override
  public int available() 
  {
    int avail = 0;
    if (buffer != null) 
    {
      avail += (bufend - bufpos);
    }
    if (avail == 0 && !isClosed()) 
    {
      return 1;
    }
    return 1;
  }

  @Override
  public int read() 
    throws IOException
  {
    // The & 0xFF maps a byte to 0..255 so the byte 0xFF is not taken for end of stream.
    int got = read(single, 0, single.length);
    if (got == 1) return (single[0] & 0xFF);
    else return got;
  }

  @Override
  public int read(byte[] buf)
    throws IOException
  {
    return read(buf, 0, buf.length);
  }

  @Override
  public int read(byte[] buf, int off, int len)
    throws IOException
  {
    int total = 0;
    // Keeps filling across buffer boundaries until the request is met or the data runs out.
    while (len > 0) 
    {
      int got =  fill(buf, off, len);
      if (got <= 0)
        break;
      off += got;
      len -= got;
      total += got;
    }

    // -1 means end of stream only when nothing was read for a non-empty request; a zero-length
    // request returns 0.
    if (total == 0 && total < len) 
      return -1;

    return total;
  }

  @Override
  public abstract void close() 
		  throws IOException;
}
