/*
 * Runs JavaScript tasks registered in the database before a request is dispatched. When enabled,
 * the filter acquires a connection and queries catalog_triggers in the task schema for JavaScript
 * rows whose context_filter starts with the request path, then keeps the rows whose method and
 * filter match the request. It builds one JSON snapshot of the request, adding a JSON or multipart
 * body when that body was buffered, and evaluates each task with it. Non-null script results are
 * stored through put_json. A buffered body is replayed into a rebuilt request for the rest of the
 * chain; otherwise the original request passes on unchanged, and blockOnError decides whether
 * script and query failures abort the request or are only logged.
 */
package oracle.dbtools.rest.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.polyglot.JavaScriptEngines;
import oracle.dbtools.common.pools.NamedConnections;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.polyglot.JavaScriptEngine;

import org.eclipse.jetty.server.MultiPartFormInputStream;

@Priority(ring = 4)
@Provides(value = { Filter.class })
public class EnvoyPreDispatchFilter extends HttpFilter {

  // True whenever js.allowExperimentalOptions is set to any value, including "false", because only
  // its presence is tested.
  private final boolean enabled;
  // Defaults to true, and Boolean.valueOf makes any value other than a case-insensitive "true"
  // false.
  private final boolean blockOnError;
  private final Log log;
  private final JavaScriptEngines javaScriptEngines;
  private final ObjectMapper objectMapper;
  private final ServletRequests servletRequests;
  // Formatted directly into the task query text and into the put_json PL/SQL block, so it must be
  // a usable schema name; it defaults to TASKS_OWNER.
  private final String taskSchema;

  // this takes the target schema and binds a string parameter that looks like a URL (no protocol)
  private static final String TASK_QUERY_SQL = "select trigger_uid, method, context_filter, source from  %s.catalog_triggers where source_type = 'JavaScript' and lower(context_filter) like ? escape '\\'";
  
  @Inject
  EnvoyPreDispatchFilter(Log log, JavaScriptEngines javaScriptEngines, ObjectMapper objectMapper, Configuration conf) {
    this.log = log;
    this.javaScriptEngines = javaScriptEngines;
    this.servletRequests = ServletRequests.getInstance();
    this.objectMapper = objectMapper;
    this.taskSchema = conf.get("task.schema", "TASKS_OWNER");
    
    this.enabled = null != conf.get("js.allowExperimentalOptions");
    this.blockOnError = Boolean.valueOf(conf.get("js.blockOnError", "true"));
  }
  
  /**
   * A RestJS pre-dispatch filter
   * @throws InternalServerException in the case of any issues
   */
  @Override
  protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    // When disabled, no connection is taken and the request goes straight down the chain.
    if(this.enabled) {
      final Connection conn = connection(request);
      // A null connection means neither named connection is available, so the request passes
      // through.
      if(null != conn) {
        try {
          log.fine("EnvoyPreDispatchFilter connection: " + conn.getMetaData().getUserName());
          JavaScriptEngine engine = javaScriptEngines.get(request);

          // The intent is for a pre-dispatch filter to populate the output buffer with data that lends itself to be processed
          // while leaving the input buffer untouched, so that if no JavaScript-based tasks are found/executed, the request
          // can be passed through the filter unaltered.
          List<EnvoyTask> tasks = tasks(request, conn);
          // With no matching tasks the input stream is never read, so the request continues
          // unaltered.
          if (tasks.size() > 0) { // there are javascript-based tasks to run as part of this pre-flight filter
            DBUtil dbUtil = DBUtil.getInstance(conn);
            BufferHandle bufferHandle = null;
            
            // Read all data from the input buffer only if the content type is JSON or MULTIPART_FORM_DATA
            if (null != request.getContentType()) {
              // The boundary parameter is removed so a multipart type such as
              // "multipart/form-data; boundary=x" matches the bare media type.
              ContentType contentType = ContentType.contentType(request.getContentType()).removeParameter("boundary");
              if (contentType.matches(ContentTypes.JSON, ContentTypes.MULTIPART_FORM_DATA)) {
                // The body is copied into a buffer so it can be parsed for the scripts and still
                // be replayed downstream.
                bufferHandle = Buffers.buffer(request.getInputStream());
              }
            }

            // Built once and shared by every task, so all tasks see the same snapshot of the
            // request.
            String requestJSON = requestJSON(request, bufferHandle);
            
            // Tasks run in query result order, and a ScriptException thrown while blockOnError is
            // set stops the remaining tasks and the chain.
            for(EnvoyTask task : tasks) {
              run(engine, task, dbUtil, requestJSON);
            }
            
            if (null != bufferHandle) {
              // reset the input buffer that was saved before passing to preflight JavaScript tasks.
              // this is necessary in cases where any data was read from the input buffer above.
              HttpServletRequestBuilder requestBuilder = ((ImmutableHttpServletRequest) request).modify();
              // The body is set to a fresh stream over the saved buffer, because the snapshot step
              // has already read the buffer.
              requestBuilder.body(bufferHandle.getStream());
              chain.doFilter(requestBuilder.build(), response);
              return;
            }
          }
        } catch(SQLException ex) {
          // A SQLException, for example from reading the connection metadata, is only logged, and
          // the original request continues below.
          log.warning("SQLException in EnvoyPreDispatchFilter doFilter for " + request.getPathInfo() + " request. " + ex.getMessage());
          log.warning(ex);
        }
      }
    }

    // fall through for any number of reasons
    chain.doFilter(request, response);
    return;
  }
  
  // Tries the ORDS-enabled named connection first and then the PL/SQL constraint connection,
  // returning null if neither can be acquired.
  private Connection connection(HttpServletRequest request) {
    Connection ret = null;
    try {
      ret = this.servletRequests.services(request).acquire(NamedConnections.NAMED_ORDS_ENABLED);
    } catch(MissingDependencyException e) {
      // Okay, that is fine, it is not setup for Ords auth => try plsql compile mechanism
      try {
        ret = this.servletRequests.services(request).acquire(NamedConnections.NAMED_PLSQL_CONSTRAINT);
      } catch(MissingDependencyException e1) {
        ret = null;
      }
    }
    return ret;
  }

  // Builds a map of context path, method, remote user, query string, URI, parameters and headers,
  // plus a body only when one was buffered, and serialises it with Jackson; "{}" is returned if
  // serialisation fails.
  private String requestJSON(HttpServletRequest request, BufferHandle bufferHandle) {
    Map<String,Object> requestMap = new HashMap<>();
    requestMap.put("ctxPath",request.getContextPath());
    requestMap.put("method", request.getMethod());
    requestMap.put("remoteUser", request.getRemoteUser());
    requestMap.put("queryString", request.getQueryString());
    requestMap.put("uri", request.getRequestURI());
    requestMap.put("params", request.getParameterMap());
    Map<String,String[]> headerMap = new HashMap<>();
    List<String>headerNames = Iterables.asList(Iterables.iterable(request.getHeaderNames()));
    for(String headerName : headerNames) {
      // Each header keeps all of its values as an array, so repeated headers are not collapsed.
      headerMap.put(headerName, Iterables.asArray(Iterables.iterable(request.getHeaders(headerName)), new String[] {}));
    }
    requestMap.put("headers",headerMap);
    // only read data from the input buffer if the content type is correct
    ContentType contentType = ContentType.contentType(request.getContentType());
    // JSON is matched on the full content type, while multipart is matched after removing its
    // boundary, mirroring the check in doFilter.
    if (null != bufferHandle && null != contentType && (
      ContentTypes.JSON.matches(contentType) ||
      ContentTypes.MULTIPART_FORM_DATA.matches(contentType.removeParameter("boundary"))
    )) {
      requestBody(contentType, bufferHandle, requestMap);
    }
    String ret;
    try {
      ret = objectMapper.writeValueAsString(requestMap);
    } catch (JsonProcessingException e) {
      ret = "{}";
      log.fine("JsonProcessingException in EnvoyPreDispatchFilter while trying to build a JSON representation of the request object.");
      log.fine(e);
    }
    return ret;
  }

  // Parses the buffered multipart body and stores it under "body" as a list with one string map
  // per part. A part with a name, a submitted file name and a content type is treated as a file
  // and gets its size and a Base64 value; any other part keeps its value as a string. If an
  // IOException occurs, no body key is added.
  private void requestParts(ContentType contentType, BufferHandle bufferHandle, Map<String,Object> requestMap) {
    MultiPartFormInputStream multipartForm = null;
    try {
      List<Object> data = new ArrayList<>();
      // The original content type, with its boundary parameter still present, is passed, and no
      // multipart config or temporary directory is given.
      multipartForm = new MultiPartFormInputStream(bufferHandle.getStream(), contentType.mediaType(), null, null);
      for (Part part : multipartForm.getParts()) {
        Map<String, String> dispositionFields = new HashMap<>();
        dispositionFields.put("fieldName", part.getName());
        if (null != part.getName() && null != part.getSubmittedFileName() && null != part.getContentType()) {
          // if this part looks like a file upload it will contain a name, a filename, and a mime type
          // otherwise it will simply contain a name and its value
          dispositionFields.put("fileName", part.getSubmittedFileName());
          dispositionFields.put("mimeType", part.getContentType());
          dispositionFields.put("size", String.valueOf(part.getSize()));
          try(InputStream inputStream = part.getInputStream()) {
            dispositionFields.put("value", Base64.byteArrayToBase64(inputStream.readAllBytes()));
          }
        }
        else {
          try(InputStream inputStream = part.getInputStream()) {
            dispositionFields.put("value", StreamCopy.string(inputStream));
          }
        }
        data.add(dispositionFields);
      }
      requestMap.put("body",data);
    } catch (IOException e) {
      log.fine("IOException in EnvoyPreDispatchFilter while trying to build a JSON representation of the request parts from the request object.");
      log.fine(e);
    } finally {
      if (null != multipartForm) {
        // Runs in finally so that the parsed parts are deleted whether parsing succeeds or fails.
        multipartForm.deleteParts();
      }
    }
  }

  private void requestBody(ContentType contentType, BufferHandle bufferHandle, Map<String,Object> requestMap) {
    if (ContentTypes.JSON.matches(contentType)) {
      try {
        // The JSON body must be an object; a top-level array or malformed JSON fails to map and is
        // only logged, leaving no body key.
        requestMap.put("body", objectMapper.readValue(bufferHandle.getStream(), new TypeReference<Map<String, Object>>() {}));
      } catch (IOException e) {
        log.fine("IOException in EnvoyPreDispatchFilter while trying to build a JSON representation of the body from the request object.");
        log.fine(e);
      }
    }
    else if (ContentTypes.MULTIPART_FORM_DATA.matches(contentType.removeParameter("boundary"))) {
      requestParts(contentType, bufferHandle, requestMap);
    }
  }
      
  // Evaluates one task with fresh bindings: request holds the JSON text (not a parsed object), and
  // dbutil gives the script database access.
  private void run(JavaScriptEngine engine, EnvoyTask task, DBUtil dbUtil, String requestJSON) {
    Bindings bindings = engine.createBindings();
    bindings.put("request", requestJSON);
    bindings.put("dbutil", dbUtil);

    // put the returned value into the specified storage key
    try {
      Object evalReturn = engine.eval(task.source, bindings);
      if (null != evalReturn) {
        Map<String, String> binds = new HashMap<>();
        binds.put("scriptName", task.name);
        // A non-null result is stored as its toString form under the task's trigger_uid, and a
        // null result stores nothing.
        binds.put("ret", evalReturn.toString());
        dbUtil.execute("begin " + this.taskSchema + ".ords_graal.put_json(:scriptName, :ret)" + "; end;", binds);
      }
    } catch(ScriptException e) {
      if(this.blockOnError) {
        // With blockOnError set, a script failure aborts the request as a server error that
        // carries the script message.
        throw new InternalServerException(e, Reason.reason("script", Translatables.notTranslatable(e.getMessage())));
      }
      log.fine("ScriptException in EnvoyPreDispatchFilter");
      log.fine(e);
    }
  }

  // The LIKE query only narrows the candidates by path prefix, and the exact match is done here. A
  // row is kept when its method is null or equals the request method ignoring case, and its filter
  // either equals the path or is the path plus "?" plus a prefix of the request query string. For
  // example, path "/Orders/List" gives "orders/list", which a filter "orders/list?status=open"
  // matches for the query "Status=open&page=2". A filter "orders/list/extra" comes back from LIKE
  // but is rejected.
  private List<EnvoyTask> tasks(HttpServletRequest request, Connection conn) {
    List<EnvoyTask> tasks = new ArrayList<EnvoyTask>();
    // The leading slash is removed and the path is lowercased to match lower(context_filter) in
    // the query.
    String trimmedPathInfo = request.getPathInfo().substring(1).toLowerCase();

    // Check with ORDS registry (table) for all scripts bound to this URL
    String query = String.format(TASK_QUERY_SQL, this.taskSchema);
    try(PreparedStatement stmt = conn.prepareStatement(query)) {
      stmt.setString(1, likePrefix(trimmedPathInfo));
      try(ResultSet rs = stmt.executeQuery()) {
      while(rs.next()) {
        String method = rs.getString("method");
        boolean foundMatch = false;
        if (method == null || method.equalsIgnoreCase(request.getMethod())) {
          String contextFilter = rs.getString("context_filter").toLowerCase();
          if (contextFilter != null) {
            if (contextFilter.equals(trimmedPathInfo)) {
              foundMatch = true;
            }
            else if (contextFilter.startsWith(trimmedPathInfo + "?")) {
              String contextFilterQuery = contextFilter.substring(trimmedPathInfo.length() + 1);
              if (request.getQueryString() != null && request.getQueryString().toLowerCase().startsWith(contextFilterQuery)) {
                foundMatch = true;
              }
            }
          }
        }
        if (foundMatch) {
          tasks.add(new EnvoyTask(rs.getString("trigger_uid"), rs.getString("source")));
        }
      }
      }
    } catch(SQLException e) {
      // Without blockOnError, the tasks collected before the failure are still returned and run.
      if(this.blockOnError) {
        throw new InternalServerException(e, Reason.reason("task", Translatables.notTranslatable(e.getMessage())));
      }
      
      log.finer("SQLException when reading preflight tasks from DB for " + trimmedPathInfo + " request. " + e.getMessage());
      log.finer(e);
    }
    return tasks;
  }

  private static String likePrefix(String value) {
    // The backslash is escaped first so the escapes added for % and _ are not doubled; for
    // example, "a_b%" becomes "a\_b\%%", a literal prefix match.
    return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
  }

  // Holds one task: name is the row's trigger_uid, used as the put_json storage key, and source is
  // the script text.
  class EnvoyTask {
    String name;
    String source;
    EnvoyTask(String name, String source) {
      this.name = name;
      this.source = source;
    }
  }
}
