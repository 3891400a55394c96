/*
 * Serves one HTTP request of the document REST protocol. runRequest parses the path and query into
 * a UriParser, obtains a connection and hands off to dispatch, which routes on the method and on
 * whether a collection name, a document key or an action is present. The handlers write status,
 * headers and JSON bodies to the response, and they register cursors and streams with a
 * ResourceCloser that runRequest closes afterwards. Failures thrown below dispatch become JSON
 * error replies in runRequest's catch clauses, each mapped to an HTTP status. The connection is
 * either supplied by the caller and kept open, or fetched for each request and closed at its end.
 */
package oracle.json.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdbc.OracleConnection;
import oracle.json.common.Configuration;
import oracle.json.common.ResourceCloser;
import oracle.json.common.SharedServices;
import oracle.json.rest.ProtocolConstants;
import oracle.json.rest.RestMessage;
import oracle.json.rest.SodaStreams;
import oracle.json.rest.UriParser;
import oracle.json.util.JsonByteArray;
import oracle.json.util.MimeTypeLookup;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

/**
 * One request of the document store REST protocol:
 *   .../{version}/                        GET lists the collections
 *   .../{version}/{collection}            PUT creates, DELETE drops, GET lists the documents,
 *                                         POST inserts one, POST ?action=insert|query|delete|
 *                                         update|index|unindex works on many
 *   .../{version}/{collection}/{key}      GET, HEAD, PUT, DELETE and PATCH one document
 *   .../{version}/metadata-catalog/{c}    GET the collection's metadata
 * Errors are answered as a JSON object with the status and a title.
 */
public class RestRequest
{
  private static final Logger log = Logger.getLogger(RestRequest.class.getName());

  private static final String JSON_TYPE = "application/json";

  private final SharedServices shared;
  private final Configuration conf;
  private final MimeTypeLookup mimeLookup;
  private final String restPath;
  /**
   * Set once by the first constructor; with the servlet constructor it is fetched at the start of
   * each runRequest and reset to null after closing.
   */
  private Connection conn;
  /**
   * Whether runRequest both obtains and closes the connection; false when the caller owns it.
   */
  private final boolean ownConnection;
  private ServletContext context = null;
  /**
   * Character set of incoming bodies; null or UTF-8 leaves bodies as they were read, see readBody.
   */
  private String encoding = null;

  /**
   * A request on the given connection; restPath is the part of the path after the service,
   * starting with the version step, with the query string.
   */
  public RestRequest(SharedServices shared, OracleConnection conn, String serviceName, String restPath)
  {
    this.shared = shared;
    this.conf = (shared == null) ? null : shared.getConfiguration();
    this.mimeLookup = null;
    this.conn = conn;
    this.ownConnection = false;
    // The service name becomes the first step, so service "s" with "v1/orders?limit=5" gives
    // "s/v1/orders?limit=5"; a null restPath stays null, and runRequest then reads the path from
    // the servlet request.
    this.restPath = (restPath == null) ? null : serviceName + "/" + restPath;
  }

  /**
   * A request of the REST servlet: the path after the servlet names account, service, version,
   * collection and key; the connection comes from the shared services.
   */
  public RestRequest(SharedServices shared, MimeTypeLookup mimeLookup)
  {
    this.shared = shared;
    this.conf = (shared == null) ? null : shared.getConfiguration();
    this.mimeLookup = mimeLookup;
    this.conn = null;
    // This instance owns its connection: runRequest fetches it from the shared services and closes
    // it.
    this.ownConnection = true;
    // A null restPath makes runRequest read the path and the query from the servlet request.
    this.restPath = null;
  }

  public void setServletContext(ServletContext context)
  {
    this.context = context;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  /**
   * Used to log the full trace of unexpected runtime errors.
   */
  public static String stackTraceToString(Throwable t)
  {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }

  /**
   * Writes {"status": ..., "title": ...} with the status code.
   */
  public static void sendJsonError(int status, String message, HttpServletResponse response)
    throws IOException
  {
    JsonByteArray out = new JsonByteArray();
    out.appendOpenBrace();
    out.appendValue("status");
    out.appendColon();
    // The status is appended as bare digits, giving a JSON number rather than a string.
    out.append(Integer.toString(status));
    out.appendComma();
    out.appendValue("title");
    out.appendColon();
    out.appendValue(message);
    out.appendCloseBrace();
    response.setStatus(status);
    response.setContentType(JSON_TYPE);
    response.setCharacterEncoding("UTF-8");
    // The length is the encoded byte count, not a character count.
    response.setContentLength(out.getLength());
    response.getOutputStream().write(out.getArray(), 0, out.getLength());
  }

  /**
   * A failure with an HTTP status.
   */
  @SuppressWarnings("serial")
  private static final class Failure extends Exception
  {
    /**
     * The HTTP status that runRequest sends for this failure.
     */
    final int status;

    Failure(int status, String message)
    {
      super(message);
      this.status = status;
    }
  }

  /**
   * Entry point; method is one of the ProtocolConstants method codes. An IOException from writing
   * the reply propagates to the caller.
   */
  public void runRequest(HttpServletRequest request, HttpServletResponse response, int method)
    throws IOException, ServletException
  {
    ResourceCloser closer = new ResourceCloser();
    try
    {
      UriParser uri = new UriParser(true);
      if (restPath != null)
        uri.parse(restPath, true, true);
      else
      {
        String query = request.getQueryString();
        String path = request.getPathInfo();
        // The path info and the query string are joined back with '?' so the parser sees one URI;
        // a missing path becomes empty.
        uri.parse((path == null ? "" : path) + (query == null ? "" : "?" + query), true, false);
      }
      // Only an owning instance fetches a connection, and only when it holds none.
      if (conn == null && ownConnection)
        conn = shared.getConnection();
      // When neither source gives a connection, the answer is 503.
      if (conn == null)
        throw new Failure(503, RestMessage.RR_SERVICE_UNAVAILABLE.get());
      dispatch(uri, request, response, method, closer);
    }
    catch (Failure f)
    {
      // Once the response is committed its status and headers can no longer change, so no error
      // body is attempted.
      if (!response.isCommitted())
        sendJsonError(f.status, f.getMessage(), response);
    }
    catch (CharacterCodingException e)
    {
      // Invalid character coding in the request is answered as 400.
      sendJsonError(400, RestMessage.RR_BAD_REQUEST.get(e.getMessage()), response);
    }
    catch (OracleException | SQLException e)
    {
      // Database errors become 500 with their own message, or with a generic message when theirs
      // is null.
      log.warning(e.toString());
      if (!response.isCommitted())
        sendJsonError(500, e.getMessage() == null ? RestMessage.RR_INTERNAL_SERVER_ERROR.get() : e.getMessage(),
                      response);
    }
    catch (RuntimeException e)
    {
      // Any other runtime error is logged with its stack trace and answered as 400.
      log.severe(stackTraceToString(e));
      if (!response.isCommitted())
        sendJsonError(400, RestMessage.RR_BAD_REQUEST.get(e.getMessage()), response);
    }
    finally
    {
      // Runs on every path, so cursors and streams registered during dispatch are closed even
      // after an error.
      closer.closeAll();
      // A connection supplied by the caller is left open. An owned one is closed and cleared, so
      // the next runRequest on this object fetches a new one.
      if (ownConnection && conn != null)
      {
        try
        {
          conn.close();
        }
        catch (SQLException e)
        {
          // A failure to close is only logged, because the reply has already been decided.
          log.warning(e.toString());
        }
        conn = null;
      }
    }
  }

  /**
   * Builds a database handle over the current connection, with a descriptor cache chosen by schema
   * name.
   */
  private OracleDatabaseImpl database() throws SQLException
  {
    CacheOfDescriptorCaches caches = shared.getCacheOfDescriptorCaches();
    String schema = null;
    try
    {
      // getSchema can throw, and drivers older than JDBC 4.1 lack it and raise
      // AbstractMethodError; both cases fall back to an empty schema name as the cache key.
      schema = conn.getSchema();
    }
    catch (SQLException | AbstractMethodError e)
    {
      schema = "";
    }
    // Without a cache of caches, the handle gets no descriptor cache.
    return new OracleDatabaseImpl(conn.unwrap(OracleConnection.class),
                                  caches == null ? null : caches.putIfAbsentAndGet(schema),
                                  shared.getMetricsCollector(), shared.getJsonFactoryProvider(), false);
  }

  /**
   * The checks come in a fixed order: OPTIONS first for any path, then the metadata action before
   * the case without a collection, then requests on a collection, and last requests on a single
   * document.
   */
  private void dispatch(UriParser uri, HttpServletRequest request, HttpServletResponse response,
                        int method, ResourceCloser closer)
    throws Failure, OracleException, SQLException, IOException
  {
    // Built on each call and before any routing, so even OPTIONS needs a working connection.
    OracleDatabaseImpl db = database();
    String collName = uri.getCollectionName();
    String key = uri.getDocumentKey();
    String action = uri.getCustomAction();

    if (method == ProtocolConstants.METHOD_OPTIONS)
    {
      // The allowed methods depend on depth: "/" gives GET and OPTIONS; "/orders" adds PUT, POST
      // and DELETE; "/orders/k1" allows HEAD and PATCH but not POST.
      response.setHeader("Allow", collName == null ? "GET, OPTIONS"
                         : key == null ? "GET, PUT, POST, DELETE, OPTIONS"
                         : "GET, HEAD, PUT, DELETE, PATCH, OPTIONS");
      response.setStatus(HttpServletResponse.SC_OK);
      return;
    }
    // A metadata request needs GET and a collection name; anything else is 405.
    if (UriParser.METADATA_GET.equals(action))
    {
      if (method != ProtocolConstants.METHOD_GET || collName == null)
        throw notAllowed(request, uri);
      OracleCollection coll = open(db, collName);
      sendContent(response, 200, coll.admin().getMetadata().getContentAsByteArray());
      return;
    }
    if (collName == null)
    {
      if (method != ProtocolConstants.METHOD_GET)
        throw notAllowed(request, uri);
      listCollections(db, uri, response);
      return;
    }
    if (key == null)
    {
      // An action named in the path takes precedence; otherwise the "action" query parameter is
      // used, as in POST /orders?action=query.
      if (action == null)
        action = uri.getParameter("action");
      switch (method)
      {
        case ProtocolConstants.METHOD_PUT:
          createCollection(db, collName, request, response);
          return;
        case ProtocolConstants.METHOD_DELETE:
          // Dropping can be turned off in the configuration, which is answered with 403; without a
          // configuration, dropping is allowed.
          if (conf != null && conf.isDropDisabled())
            throw new Failure(403, RestMessage.RR_DROP_DISABLED.get());
          open(db, collName).admin().drop();
          response.setStatus(HttpServletResponse.SC_OK);
          return;
        case ProtocolConstants.METHOD_GET:
        case ProtocolConstants.METHOD_HEAD:
          // HEAD goes through the same listing, and listDocuments skips the body for it.
          listDocuments(open(db, collName), null, uri, request, response, closer);
          return;
        case ProtocolConstants.METHOD_POST:
          postCollection(db, open(db, collName), action, uri, request, response, closer);
          return;
        default:
          throw notAllowed(request, uri);
      }
    }
    OracleCollection coll = open(db, collName);
    switch (method)
    {
      case ProtocolConstants.METHOD_GET:
      case ProtocolConstants.METHOD_HEAD:
      {
        // Looks the document up by key; a missing document is 404.
        OracleDocument doc = coll.find().key(key).getOne();
        if (doc == null)
          throw new Failure(404, RestMessage.RR_DOCUMENT_NOT_FOUND.get(key, collName));
        // The headers are set before the conditional check, so a 304 still carries ETag and
        // Last-Modified.
        setDocumentHeaders(response, doc);
        String match = request.getHeader("If-None-Match");
        // If-None-Match must equal the version in double quotes exactly: version V1 matches the
        // quoted header value, but not an unquoted V1 or a weak W/ form.
        if (match != null && doc.getVersion() != null && match.equals("\"" + doc.getVersion() + "\""))
        {
          response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          return;
        }
        byte[] content = doc.getContentAsByteArray();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(doc.getMediaType());
        // A document without content gets no length and no body; HEAD sends the length but writes
        // no bytes.
        if (content != null)
        {
          response.setContentLength(content.length);
          if (method == ProtocolConstants.METHOD_GET)
            response.getOutputStream().write(content);
        }
        return;
      }
      case ProtocolConstants.METHOD_PUT:
      {
        // The key comes from the path, and the content type of the body, defaulting to JSON,
        // becomes the media type.
        OracleDocument doc = db.createDocumentFromByteArray(key, readBody(request), contentType(request));
        String ifMatch = request.getHeader("If-Match");
        OracleOperationBuilder op = coll.find().key(key);
        // If-Match makes the replace depend on the version, with its quotes removed, so a quoted
        // V1 becomes V1.
        if (ifMatch != null)
          op.version(ifMatch.replace("\"", ""));
        OracleDocument result = op.replaceOneAndGet(doc);
        int status = 200;
        // Null means nothing was replaced. With If-Match this is a failed precondition (412);
        // without it the document is inserted under the key and answered as 201.
        if (result == null)
        {
          if (ifMatch != null)
            throw new Failure(412, RestMessage.RR_PRECONDITION_FAILED.get(key));
          result = coll.insertAndGet(doc);
          status = 201;
        }
        setDocumentHeaders(response, result);
        response.setStatus(status);
        return;
      }
      case ProtocolConstants.METHOD_DELETE:
      {
        // The removed count is zero when no document has this key.
        if (coll.find().key(key).remove() == 0)
          throw new Failure(404, RestMessage.RR_DOCUMENT_NOT_FOUND.get(key, collName));
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
      case ProtocolConstants.METHOD_PATCH:
      {
        // The body is merged into the stored document; false means the key was not found.
        OracleDocument patch = db.createDocumentFromByteArray(readBody(request));
        if (!coll.find().key(key).mergeOne(patch))
          throw new Failure(404, RestMessage.RR_DOCUMENT_NOT_FOUND.get(key, collName));
        // The headers are read back after the merge to send the document's current version; the
        // document may be gone by then, hence the null check.
        OracleDocument doc = coll.find().key(key).headerOnly().getOne();
        if (doc != null)
          setDocumentHeaders(response, doc);
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
      default:
        throw notAllowed(request, uri);
    }
  }

  /**
   * Builds the 405 failure without throwing it, so callers write throw notAllowed(...); a path
   * without a collection is named "/".
   */
  private Failure notAllowed(HttpServletRequest request, UriParser uri)
  {
    return new Failure(405, RestMessage.RR_METHOD_NOT_ALLOWED.get(request.getMethod(),
                       uri.getCollectionName() == null ? "/" : uri.getCollectionName()));
  }

  private OracleCollection open(OracleDatabaseImpl db, String name) throws OracleException, Failure
  {
    // A null result from openCollection is turned into 404.
    OracleCollection coll = db.openCollection(name);
    if (coll == null)
      throw new Failure(404, RestMessage.RR_COLLECTION_NOT_FOUND.get(name));
    return coll;
  }

  private String contentType(HttpServletRequest request)
  {
    // Parameters are dropped, so "application/json; charset=UTF-8" gives "application/json"; a
    // missing header means JSON.
    String type = request.getContentType();
    if (type == null)
      return JSON_TYPE;
    int semi = type.indexOf(';');
    return (semi < 0) ? type.trim() : type.substring(0, semi).trim();
  }

  private byte[] readBody(HttpServletRequest request) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = request.getInputStream())
    {
      byte[] buf = new byte[8192];
      int n;
      // read returns -1 at the end of the stream; with a non-empty buffer it blocks rather than
      // return 0.
      while ((n = in.read(buf)) > 0)
        out.write(buf, 0, n);
    }
    byte[] body = out.toByteArray();
    // Only JSON bodies in a declared encoding other than UTF-8 are re-encoded. With ISO-8859-1,
    // the byte E9 becomes "é" and then the bytes C3 A9. An unknown encoding name throws
    // UnsupportedEncodingException, which is an IOException.
    if (encoding != null && !encoding.equalsIgnoreCase("UTF-8") && JSON_TYPE.equals(contentType(request)))
      body = new String(body, encoding).getBytes(StandardCharsets.UTF_8);
    return body;
  }

  private void setDocumentHeaders(HttpServletResponse response, OracleDocument doc)
  {
    // The ETag is quoted here, matching the quoted form that is compared against If-None-Match.
    if (doc.getVersion() != null)
      response.setHeader("ETag", "\"" + doc.getVersion() + "\"");
    if (doc.getLastModified() != null)
      response.setHeader("Last-Modified", doc.getLastModified());
    // Location carries the bare key, not a full URL.
    if (doc.getKey() != null)
      response.setHeader("Location", doc.getKey());
  }

  private void sendContent(HttpServletResponse response, int status, byte[] content) throws IOException
  {
    response.setStatus(status);
    response.setContentType(JSON_TYPE);
    response.setCharacterEncoding("UTF-8");
    // Null content leaves the status and type set but writes no length and no body.
    if (content != null)
    {
      response.setContentLength(content.length);
      response.getOutputStream().write(content);
    }
  }

  /**
   * An absent parameter gives dflt. Negative values, non-numeric values and values beyond int
   * range are rejected as 400, as are limit=-1 and limit=abc.
   */
  private int intParameter(UriParser uri, String name, int dflt) throws Failure
  {
    String value = uri.getParameter(name);
    if (value == null)
      return dflt;
    try
    {
      int n = Integer.parseInt(value);
      if (n < 0)
        throw new NumberFormatException();
      return n;
    }
    catch (NumberFormatException e)
    {
      throw new Failure(400, RestMessage.RR_INVALID_PARAMETER.get(name, value));
    }
  }

  private void listCollections(OracleDatabaseImpl db, UriParser uri, HttpServletResponse response)
    throws OracleException, IOException, Failure
  {
    // The requested limit is capped at the configured maximum, so limit=500 with a maximum of 100
    // gives 100.
    int limit = Math.min(intParameter(uri, "limit", limitDefault()), limitMax());
    // One name more than the limit is fetched only to learn whether another page exists: limit 3
    // with 4 names returned gives 3 items and hasMore true. fromID is passed on as the starting
    // name.
    List<String> names = db.admin().getCollectionNames(limit + 1, uri.getParameter("fromID"));
    boolean hasMore = names.size() > limit;
    JsonByteArray out = new JsonByteArray();
    out.append("{\"items\":[");
    for (int i = 0; i < names.size() && i < limit; i++)
    {
      if (i > 0)
        out.appendComma();
      // A collection that cannot be opened at this point is listed by its name, without
      // properties.
      OracleCollection coll = db.openCollection(names.get(i));
      out.append("{\"name\":");
      out.appendValue(names.get(i));
      if (coll != null)
      {
        out.append(",\"properties\":");
        out.append(coll.admin().getMetadata().getContentAsString());
      }
      out.appendCloseBrace();
    }
    out.append("],\"hasMore\":" + hasMore + "}");
    sendContent(response, 200, out.toArray());
  }

  private int limitDefault()
  {
    // Falls back to the Configuration defaults when there is no shared configuration.
    return (conf == null) ? Configuration.DEFAULT_LIMIT : conf.getLimitDefault();
  }

  private int limitMax()
  {
    return (conf == null) ? Configuration.DEFAULT_MAX_LIMIT : conf.getLimitMax();
  }

  private void createCollection(OracleDatabaseImpl db, String name, HttpServletRequest request,
                                HttpServletResponse response)
    throws OracleException, IOException
  {
    byte[] body = readBody(request);
    // Checked before the collection is created, so the status tells whether it was new (201) or
    // already there (200).
    boolean existed = db.openCollection(name) != null;
    // An empty body passes null metadata; otherwise the body is read as UTF-8 metadata text.
    db.createCollection(name, body.length == 0 ? null : new String(body, StandardCharsets.UTF_8), "NEW");
    response.setStatus(existed ? 200 : 201);
  }

  /**
   * Streams the documents of the collection (matching the filter, if any) as a page.
   */
  private void listDocuments(OracleCollection coll, OracleDocument filter, UriParser uri,
                             HttpServletRequest request, HttpServletResponse response, ResourceCloser closer)
    throws OracleException, IOException, Failure
  {
    // As in listCollections, the limit is capped at the maximum, and the offset defaults to 0.
    int limit = Math.min(intParameter(uri, "limit", limitDefault()), limitMax());
    int offset = intParameter(uri, "offset", 0);
    String fields = uri.getParameter("fields");
    OracleOperationBuilder op = coll.find();
    if (filter != null)
      op.filter(filter);
    String fromId = uri.getParameter("fromID");
    String toId = uri.getParameter("toID");
    // fromID takes precedence, and toID is used only without it; each is passed to startKey with
    // its own flags.
    if (fromId != null)
      op.startKey(fromId, Boolean.TRUE, Boolean.FALSE);
    else if (toId != null)
      op.startKey(toId, Boolean.FALSE, Boolean.FALSE);
    // fields=id asks for document headers only, without content.
    if ("id".equals(fields))
      op.headerOnly();
    // One row past the limit is requested, as in listCollections, and the page stream is given the
    // limit itself.
    op.skip(offset).limit(limit + 1);
    OracleCursor cursor = op.getCursor();
    // Registered at once, so runRequest's closer releases the cursor even if building or reading
    // the stream fails.
    closer.register(cursor);
    StringBuffer url = request.getRequestURL();
    // The offset is passed only for offset paging, and paging by key bounds passes -1; the request
    // URL is passed along, or null when there is none.
    InputStream stream = SodaStreams.documentPage(cursor, limit, closer, fields,
                                                  (fromId == null && toId == null) ? offset : -1,
                                                  limitMax(), url == null ? null : url.toString());
    closer.register(stream);
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType(JSON_TYPE);
    response.setCharacterEncoding("UTF-8");
    // HEAD is detected from the servlet method name: its status and headers are set, but the
    // stream is left unread.
    if (request.getMethod() != null && request.getMethod().equalsIgnoreCase("HEAD"))
      return;
    OutputStream os = response.getOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // Copies the page to the response in 8 KB chunks until the stream ends.
    while ((n = stream.read(buf)) > 0)
      os.write(buf, 0, n);
  }

  private void postCollection(OracleDatabaseImpl db, OracleCollection coll, String action, UriParser uri,
                              HttpServletRequest request, HttpServletResponse response, ResourceCloser closer)
    throws OracleException, IOException, Failure
  {
    // The body is read once, before the branch on the action, and is used by every action.
    byte[] body = readBody(request);
    if (action == null)
    {
      // Without an action the body is one document, inserted with no key given and answered as 201
      // with its description.
      OracleDocument result = coll.insertAndGet(db.createDocumentFromByteArray(null, body, contentType(request)));
      setDocumentHeaders(response, result);
      sendContent(response, 201, describe(java.util.Collections.singletonList(result)));
      return;
    }
    switch (action)
    {
      case "insert":
      {
        List<OracleDocument> docs = new java.util.ArrayList<OracleDocument>();
        // The body is parsed into documents first, then inserted in one call on the implementation
        // class, whose returned documents are described in the reply.
        java.util.Iterator<OracleDocument> it = SodaStreams.bulkInsert(db, new java.io.ByteArrayInputStream(body));
        while (it.hasNext())
          docs.add(it.next());
        List<OracleDocument> results =
          ((oracle.soda.rdbms.impl.OracleCollectionImpl) coll).insertAndGet(docs.iterator());
        sendContent(response, 200, describe(results));
        return;
      }
      case "query":
        // An empty body lists the documents without a filter, and any other body is the filter;
        // paging parameters apply as for GET.
        listDocuments(coll, body.length == 0 ? null : db.createDocumentFromByteArray(body), uri, request, response,
                      closer);
        return;
      case "delete":
      {
        // An empty filter is refused with 400, so this action never runs without a filter.
        if (body.length == 0)
          throw new Failure(400, RestMessage.RR_BAD_REQUEST.get("filter"));
        int count = coll.find().filter(db.createDocumentFromByteArray(body)).remove();
        // The same count is reported under two names.
        sendContent(response, 200, ("{\"count\":" + count + ",\"itemsDeleted\":" + count + "}")
                    .getBytes(StandardCharsets.UTF_8));
        return;
      }
      case "update":
      {
        // Expects an object with "patch" and an optional "filter"; a patch that is not an object
        // is answered as 400.
        jakarta.json.JsonObject spec = db.createDocumentFromByteArray(body).getContentAs(jakarta.json.JsonObject.class);
        if (spec == null || !(spec.get("patch") instanceof jakarta.json.JsonObject))
          throw new Failure(400, RestMessage.RR_BAD_REQUEST.get("patch"));
        OracleOperationBuilder op = coll.find();
        // A missing filter, or one that is not an object, leaves the merge applying to the whole
        // collection.
        if (spec.get("filter") instanceof jakarta.json.JsonObject)
          op.filter(db.createDocumentFromString(spec.get("filter").toString()));
        // merge is called on the implementation builder, and its successful count is reported as
        // the number of documents updated.
        long count = ((oracle.soda.rdbms.impl.OracleOperationBuilderImpl) op)
          .merge(db.createDocumentFromString(spec.get("patch").toString())).getSuccessfulCount();
        sendContent(response, 200, ("{\"count\":" + count + ",\"itemsUpdated\":" + count + "}")
                    .getBytes(StandardCharsets.UTF_8));
        return;
      }
      case "index":
        // The body is the index specification itself.
        coll.admin().createIndex(db.createDocumentFromByteArray(body));
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      case "unindex":
      {
        jakarta.json.JsonObject spec = db.createDocumentFromByteArray(body).getContentAs(jakarta.json.JsonObject.class);
        // Only a string name is accepted, as in {"name":"idx1"}; anything else is 400.
        if (spec == null || !(spec.get("name") instanceof jakarta.json.JsonString))
          throw new Failure(400, RestMessage.RR_BAD_REQUEST.get("name"));
        coll.admin().dropIndex(spec.getString("name"));
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
      default:
        // Unknown action names are 400.
        throw new Failure(400, RestMessage.RR_UNKNOWN_ACTION.get(action));
    }
  }

  /**
   * {"items":[{"id":...,"etag":...,"lastModified":...,"created":...}],"hasMore":false,"count":n}
   */
  private byte[] describe(List<OracleDocument> docs)
  {
    // hasMore is always false and count is the list size. etag, lastModified and created are left
    // out when null, so a document with only a key gives {"id":"K"}.
    JsonByteArray out = new JsonByteArray();
    out.append("{\"items\":[");
    boolean first = true;
    for (OracleDocument doc : docs)
    {
      if (!first)
        out.appendComma();
      first = false;
      out.append("{\"id\":");
      out.appendValue(doc.getKey());
      if (doc.getVersion() != null)
      {
        out.append(",\"etag\":");
        out.appendValue(doc.getVersion());
      }
      if (doc.getLastModified() != null)
      {
        out.append(",\"lastModified\":");
        out.appendValue(doc.getLastModified());
      }
      if (doc.getCreatedOn() != null)
      {
        out.append(",\"created\":");
        out.appendValue(doc.getCreatedOn());
      }
      out.appendCloseBrace();
    }
    out.append("],\"hasMore\":false,\"count\":" + docs.size() + "}");
    return out.toArray();
  }
}
