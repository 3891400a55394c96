/*
 * Serves a REST interface over RDF networks in the database: listing and describing networks,
 * models, entailments and virtual models, creating and dropping them, running SPARQL queries and
 * updates, translating SPARQL to SQL, and reading or changing graphs under the Graph Store
 * Protocol. Each HTTP verb handler matches the request to a path template, trims the matched
 * pattern to its /database/rdf/ part, builds a NetworkIdentifier from the owner and name segments,
 * asks RdfRestHandler for an operation code and hands off to one do* helper. A helper returns true
 * once it has written a body, and the verb handler then sets the success status. On failure,
 * sendError has already set an error status and a text body. All database work goes through the
 * one injected connection, and genMeaningfulError maps database error texts to client messages.
 */
package oracle.graph.rdf.ords;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.json.JSONParserEOFException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.graph.rdf.ords.constants.MimeType;
import oracle.graph.rdf.ords.exception.UnsupportedMediaTypeException;
import oracle.graph.rdf.ords.logging.RdfOrdsLogger;
import oracle.graph.rdf.ords.util.SecurityUtils;
import oracle.spatial.rdf.client.InvalidResourceException;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.TokenMgrError;

/**
 * Servlet that routes every RDF REST path to a handler. It keeps no per-request state in fields,
 * so each request's data travels only through method arguments: the template match, the
 * NetworkIdentifier and the request and response objects.
 */
@Provides
@Dispatches({
// In the network segment, ":network_owner,network_name" binds two template parameters from one
// path segment. getNetworkIdentifier reads both of them. The later model, entailment and virtual
// model names become the template parameter that getArgs and getTemplateParameter look up.
@PathTemplate(name="networks", value="/database/rdf/networks/"),
@PathTemplate(name="network", value="/database/rdf/networks/:network_owner,network_name"),
@PathTemplate(name="models", value="/database/rdf/networks/:network_owner,network_name/models/"),
@PathTemplate(name="entailments", value="/database/rdf/networks/:network_owner,network_name/entailments/"),
@PathTemplate(name="vmodels", value="/database/rdf/networks/:network_owner,network_name/virtual_models/"),
@PathTemplate(name="model", value="/database/rdf/networks/:network_owner,network_name/models/:model_name"),
@PathTemplate(name="entailment", value="/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name"),
@PathTemplate(name="vmodel", value="/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name"),
@PathTemplate(name="sparqlToSql", value="/database/rdf/networks/:network_owner,network_name/models/:model_name/sparql2sql/1.1"),
@PathTemplate(name="sparql", value="/database/rdf/networks/:network_owner,network_name/models/:model_name/sparql/1.1"),
@PathTemplate(name="graph", value="/database/rdf/networks/:network_owner,network_name/models/:model_name/graph_store/1.1")
})
@BelongsTo("ords-db-api")
@IntroducedSince("23.4.0")
public class RdfDispatch extends HttpServletBase {
  /**
   * the default value for limit for collection pagination
   */
  private static final int DEFAULT_PAGE_SIZE = 25;
  
  // Connection used for every catalog query, SEM API call, SPARQL request and graph operation made
  // by this dispatcher.
  private final Connection conn;
  // Resolves the incoming request to the matching @PathTemplate, whose pattern string selects the
  // operation.
  private final PathTemplates pathTemplates;
  // Builds the authorization constraint for the reader or developer privilege in getConstraint.
  private final PrivilegeConstraints privileges;
  // Creates the JSON writers for catalog responses and the JSON reader used by getJsonArgs.
  private final JSONStreams json;
  // Adapter that sends RDF library logging to the injected plugin Log. It is also passed into
  // RdfRestHandler calls so both layers log the same way.
  private final RDFLogger rdfLogger;

  // Privileges for accessing the REST Engine and it's resources
  private final static String RDF_DEVELOPER_PRIVILEGE_NAME = RdfDispatch.class.getPackage().getName() + ".RdfDeveloper";
  // Both privilege names are built from this class's package name, so moving the class to another
  // package changes the names that must be granted.
  private final static String RDF_READER_PRIVILEGE_NAME    = RdfDispatch.class.getPackage().getName() + ".RdfReader";

  // Injection supplies the connection and the framework services. The logger is wrapped once here
  // and reused for every request.
  @Inject
  public RdfDispatch(Connection conn, PathTemplates pathTemplates, PrivilegeConstraints privileges, JSONStreams json, Log log){
    this.conn = conn;
    this.pathTemplates = pathTemplates;
    this.privileges = privileges;
    this.json = json;
    this.rdfLogger = new RdfOrdsLogger(log);
  }
  
  // Read-only access is decided by HTTP method alone: GET needs the reader privilege, while POST,
  // PUT and DELETE need the developer privilege. A POST SPARQL query therefore requires the
  // developer privilege even though it changes nothing.
  @Override
  public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
    // Exact, case-sensitive comparison; any method other than "GET" falls through to the stricter
    // constraint.
    if (request.getMethod().equals("GET")) {
      return this.privileges.constraint(RDF_READER_PRIVILEGE_NAME);
    }
    return this.privileges.constraint(RDF_DEVELOPER_PRIVILEGE_NAME);
  }
  
  // Handles GET for collections, single resources, SPARQL queries, SPARQL-to-SQL and graph reads.
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
    PathTemplateMatch match = pathTemplates.matchedTemplate(request);
    // Patterns are compared against literal "/database/rdf/..." strings later on, so any prefix in
    // front of that part of the template must be removed first.
    String pattern = extractRdfPattern(match.pattern());
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Processing GET request: " + pattern);
    NetworkIdentifier netId = null;
    try {
      // Builds the owner and name used for object prefixes and RDF calls. For templates without
      // those parameters, both come back empty.
      netId = getNetworkIdentifier(request, match, this.rdfLogger);
    } catch (SQLException e) {
      // getNetworkIdentifier can throw from its name normalization. The request stops here with a
      // 500 before any handler writes output.
      sendError(response, 500,
        String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()),
        e, rdfLogger);
      return;
    }
    boolean success = false;
    int sucStatus = 200;
    // Codes 1, 2, 4, 5 and 6 are handled below. Any other code, including one for a pattern that
    // does not allow GET, yields 405.
    int opType = RdfRestHandler.getOpTypeForGET(pattern);
    switch (opType) {
    case 1: // GET Collection of multiple resources
      success = doGetCollection(request, response, match, netId, true);
      break;
    case 2: // GET Single resource
      success = doGetSingle(request, response, match, netId, true);
      break;
    case 4:
      success = doSparqlProtocol(request, response, match, netId);
      break;
    case 5:
      success = doSparqlToSql(request, response, match, netId);
      break;
    case 6:
      success = doGraphProtocol(request, response, match, netId);
      break;
    default:
      sendError(response, 405, 
        String.format("Unrecognized HTTP GET request: %s", pattern),
        this.rdfLogger);
      success = false;
      break;
    }
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Finished processing GET request: " + pattern);
    // The status is set only on success. On failure, sendError has already chosen the error
    // status, and overwriting it here would hide the error.
    if (success) {
      response.setStatus(sucStatus);
    }
  }
  
  // Handles POST: SEM API calls (code 3, answered with 201), SPARQL query or update, SPARQL-to-SQL
  // and graph loads.
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
    PathTemplateMatch match = pathTemplates.matchedTemplate(request);
    String pattern = extractRdfPattern(match.pattern());
    NetworkIdentifier netId = null;
    try {
      netId = getNetworkIdentifier(request, match, this.rdfLogger);
    } catch (SQLException e1) {
      sendError(response, 500,
        String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()),
        e1, this.rdfLogger);
      return;
    }
    // Unlike the other verbs, tracing starts only after the network identifier has been built, so
    // a failure there leaves no "Processing" trace line.
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Processing POST request: " + pattern);
    boolean success = false;
    int sucStatus = 200;
    int opType = RdfRestHandler.getOpTypeForPOST(pattern);
    switch (opType) {
    case 3:
      success = doSemAPI(request, response, match, netId);
      // Set after the call but read only when success is true, so a failed SEM call keeps the
      // error status that sendError chose.
      sucStatus = 201; // Created
      break;
    case 4:
      success = doSparqlProtocol(request, response, match, netId);
      break;
    case 5:
      success = doSparqlToSql(request, response, match, netId);
      break;
    case 6:
      success = doGraphProtocol(request, response, match, netId);
      break;
    default:
      sendError(response, 405, 
        String.format("Unrecognized HTTP POST request: %s", pattern),
        this.rdfLogger);
      success = false;
      break;
    }
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Finished processing POST request: " + pattern);
    if (success) {
      response.setStatus(sucStatus);
    }
  }
  
  // Handles PUT: resource creation through doSemAPI (201 with the created resource's JSON) and
  // graph replacement through the Graph Store Protocol.
  @Override
  public void doPut(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
    PathTemplateMatch match = pathTemplates.matchedTemplate(request);
    String pattern = extractRdfPattern(match.pattern());
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Processing PUT request: " + pattern);
    NetworkIdentifier netId = null;
    try {
      netId = getNetworkIdentifier(request, match, this.rdfLogger);
    } catch (SQLException e) {
      sendError(response, 500,
        String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()),
        e, this.rdfLogger);
      return;
    }
    boolean success = false;
    int sucStatus = 200;
    int opType = RdfRestHandler.getOpTypeForPUT(pattern);
    switch (opType) {
    case 3:
      success = doSemAPI(request, response, match, netId);
      sucStatus = 201; // Created
      break;
    case 6:
      success = doGraphProtocol(request, response, match, netId);
      break;
    default:
      sendError(response, 405, 
        String.format("Unrecognized HTTP PUT request: %s", pattern),
        this.rdfLogger);
      success = false;
      break;
    }
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Finished processing PUT request: " + pattern);
    if (success) {
      response.setStatus(sucStatus);
    }
  }
  
  // Handles DELETE: dropping networks, models, virtual models and entailments, or dropping a
  // graph. Success answers 204.
  @Override
  public void doDelete(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
    PathTemplateMatch match = pathTemplates.matchedTemplate(request);
    String pattern = extractRdfPattern(match.pattern());
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Processing DELETE request: " + pattern);
    NetworkIdentifier netId = null;
    try {
      netId = getNetworkIdentifier(request, match, this.rdfLogger);
    } catch (SQLException e) {
      sendError(response, 500,
        String.format("Invalid RDF Network Owner or Name in URL: %s", request.getRequestURI()), 
        e, this.rdfLogger);
      return;
    }
    boolean success = false;
    // 204 is the default for both the SEM drop and the graph drop, so nothing may be written to
    // the body on success.
    int sucStatus = 204; // No Content
    int opType = RdfRestHandler.getOpTypeForDELETE(pattern);
    switch (opType) {
    case 3:
      success = doSemAPI(request, response, match, netId);
      break;
    case 6:
      success = doGraphProtocol(request, response, match, netId);
      break;
    default:
      sendError(response, 405, String.format("Unrecognized HTTP DELETE request: %s", pattern), this.rdfLogger);
      success = false;
      break;
    }
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Finished processing DELETE request: " + pattern);
    if (success) {
      response.setStatus(sucStatus);
    }
  }
  
  // Writes one page of a catalog collection as JSON. Rows come from the pattern's query in
  // RdfRestHandler, with the network's object prefix spliced in. The first bind is the offset and
  // the second is offset plus limit, so offset 10 and limit 25 bind 10 and 35. Links are added by
  // writeJSONCollection. It returns false after sending a 500 on an SQL error.
  private boolean doGetCollection(HttpServletRequest request, HttpServletResponse response,
      PathTemplateMatch match, NetworkIdentifier netId, boolean includeUrlQueryPart) throws ServletException, IOException {
    String pattern = extractRdfPattern(match.pattern());
    // The content type is set before the writer is obtained, because the servlet writer's encoding
    // is fixed when getWriter is first called.
    response.setContentType(MimeType.JSON.getValue());
    response.setCharacterEncoding("UTF-8");
    JSONWriter writer = this.json.jsonWriter(response.getWriter());
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Get offset to use for pagination; 0 if no offset is specified
    int offset = 0;
    String offsetStr = request.getParameter("offset");
    try {
      // A missing parameter gives parseInt a null, which also throws NumberFormatException, so an
      // absent offset keeps 0.
      offset = Integer.parseInt(offsetStr);
    } catch (NumberFormatException e2) { 
      // Offset not a valid int, do nothing, just indicate error
      this.rdfLogger.trace(RdfDispatch.class.getName() + " Bad offset value=[" + offsetStr + "]");
    }
    // A negative offset is clamped to 0 rather than rejected.
    if (offset < 0) {
      offset = 0;
    }
    
    // Get limit to use for pagination; DEFAULT_PAGE_SIZE if no valid limit is specified
    int limit = 0;
    String limitStr = request.getParameter("limit");
    try {
      // As with offset, a missing or non-numeric limit leaves 0, and the check below replaces it.
      limit = Integer.parseInt(limitStr);
    } catch (NumberFormatException e2) { 
      // Limit not a valid int, do nothing, just indicate error
      this.rdfLogger.trace(RdfDispatch.class.getName() + " Bad limit value=[" + limitStr + "]");
    }
    // Zero or negative limits fall back to DEFAULT_PAGE_SIZE. For example, "limit=-3" gives a
    // 25-row page.
    if (limit <= 0) {
      limit = DEFAULT_PAGE_SIZE;
    }
    try {
      String query = RdfRestHandler.getGETQuery(pattern);
      // The query holds a literal $pfxForRdfObjName$ marker. quoteReplacement keeps '$' or '\' in
      // the prefix from being read as group references by replaceAll.
      query = query.replaceAll("\\$pfxForRdfObjName\\$", Matcher.quoteReplacement(netId.getPfxForRdfObjName()));
      // Key columns form each item's self link. A null array leaves every item linking to the
      // collection URL.
      String[] keyCols = RdfRestHandler.getGETElemKey(pattern);
      ps = this.conn.prepareStatement(query);
      ps.setInt(1, offset);
      ps.setInt(2, offset + limit);
      rs = ps.executeQuery();
      // The whole JSON object is streamed here. An SQLException thrown mid-stream reaches the
      // catch below after part of the body is written.
      writeJSONCollection(request, rs, writer, offset, limit, keyCols, includeUrlQueryPart);
    } catch (SQLException e) {
      sendError(response, 500,
        "Unexpected SQL error when retrieving collection",
        e, this.rdfLogger);
      return false;
    } finally {
      // The result set is closed before its statement, each close on its own. A failing close is
      // only logged, so it can neither mask the main result nor stop the other close.
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e1) {
          this.rdfLogger.warn(e1.getMessage());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e1) {
          this.rdfLogger.warn(e1.getMessage());
        }
      }
    }
    return true;
  }
  
  // Writes one resource as JSON, such as a network's parameter rows or a single model's columns.
  // It returns false after sending 404 when the query yields no rows, 400 for more than one
  // argument, or 500 on SQL errors. doSemAPI also calls it after a create, with
  // includeUrlQueryPart false, so the self link omits the PUT's query string.
  private boolean doGetSingle(HttpServletRequest request, HttpServletResponse response,
      PathTemplateMatch match, NetworkIdentifier netId, boolean includeUrlQueryPart) throws ServletException, IOException {
    String pattern = extractRdfPattern(match.pattern());
    response.setContentType(MimeType.JSON.getValue());
    response.setCharacterEncoding("UTF-8");
    JSONWriter writer = this.json.jsonWriter(response.getWriter());
    ResultSet rs = null;
    ResultSet rsEmptyCheck = null;
    PreparedStatement ps = null;
    Statement stmt = null;
    boolean nonEmpty = false;
    try {
      String query = RdfRestHandler.getGETQuery(pattern);
      query = query.replaceAll("\\$pfxForRdfObjName\\$", Matcher.quoteReplacement(netId.getPfxForRdfObjName()));
      // Args are built from the GET parameter list for this pattern, so the template value (for
      // example the model name) comes first when present.
      String[] args = getArgs(request, match, "GET");
      // Zero args runs the query unbound, which is the case for patterns with no named resource,
      // such as the network itself. One arg binds the resource name to the single placeholder.
      if (args.length == 0) {
        ps = this.conn.prepareStatement(query);
      } else if (args.length == 1) {
        ps = this.conn.prepareStatement(query);
        ps.setString(1, args[0]);
      } else {
        sendError(response, 400, 
          String.format("Unexpected number of parameters for HTTP %s: %s", "GET", pattern), 
          this.rdfLogger);
        return false;
      }
      
      // This probe only tests for at least one row. The writers call next() themselves, so the
      // query is run again below to give them a cursor positioned before the first row.
      rsEmptyCheck = ps.executeQuery();
      if (rsEmptyCheck.next()) {
        nonEmpty = true;
        rsEmptyCheck.close();
      }
      if (nonEmpty) {
        rs = ps.executeQuery();
        writeJSONSingular(pattern, netId, request, rs, writer, includeUrlQueryPart);
      }
      if (nonEmpty) {
        return true;
      } else {
        String nonExistError = "Requested resource does not exist";
        // The 404 text is chosen by exact pattern; other patterns, including the network one, get
        // the generic message.
        switch (pattern) {
        case "/database/rdf/networks/:network_owner,network_name/models/:model_name":
          nonExistError = "Specified model does not exist";
          break;
        case "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name":
          nonExistError = "Specified entailment does not exist";
          break;
        case "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name":
          nonExistError = "Specified virtual model does not exist";
          break;
        default:
          break;
        }
        sendError(response, 404, nonExistError, this.rdfLogger);
        return false;
      }
    } catch (SQLException e) {
      sendError(response, 500,
        "Unexpected SQL error when retrieving single result",
        e, this.rdfLogger);
      return false;
    } finally {
      if (rsEmptyCheck != null) {
        try {
          rsEmptyCheck.close();
        } catch (SQLException e1) {
          this.rdfLogger.warn(e1.getMessage());
        }
      }
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e1) {
          this.rdfLogger.warn(e1.getMessage());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e1) {
          this.rdfLogger.warn(e1.getMessage());
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e1) {
          this.rdfLogger.warn(e1.getMessage());
        }
      }
    }
  }
  
  // Runs a SPARQL 1.1 Protocol query or update against the model named in the path. It checks the
  // verb against the parameters, chooses the response media type, and streams RdfRestHandler's
  // output straight into the response writer. Parse errors, bad resources and known update
  // refusals on virtual models or RDF Views map to 400, an unsupported media type to 415, and
  // other RDF or SQL errors to 500.
  private boolean doSparqlProtocol(HttpServletRequest request, HttpServletResponse response,
      PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
    String pattern = extractRdfPattern(match.pattern());
    SparqlParams params = extractSparqlParams(request, this.rdfLogger);
    String accept = request.getHeader("Accept");
    // The model name comes from the template parameter chosen for the current method and pattern.
    String model = getTemplateParameter(request, match, this.rdfLogger);
    try {
      // GET may carry only a query. Other methods may carry a query, an update, or both, but not
      // neither.
      if (request.getMethod().equals("GET")) {
        // Updates not allowed through GET
        if (params.getUpdate() != null) {
          sendError(response, 400,
            String.format("SPARQL Update not allowed through HTTP GET %s", pattern),
            this.rdfLogger);
          return false;
        }
        if (params.getQuery() == null) {
          sendError(response, 400, 
            String.format("No query found in SPARQL request %s", pattern),
            this.rdfLogger);
          return false;
        }
      } else {
        if (params.getQuery() == null && params.getUpdate() == null) {
          sendError(response, 400, 
            String.format("No query or update found in SPARQL request %s", pattern),
            this.rdfLogger);
          return false;
        }
      }
      if (params.getQuery() != null) {
        // An Accept value is kept only when it exactly equals one of the three supported result
        // types. A header listing several types, or one with parameters such as ";q=0.9", falls
        // back to the default. CONSTRUCT queries get the RDF default and others get the SPARQL
        // results default.
        if (accept == null || accept.equals(MimeType.ANY.getValue()) || !isSupportedSPARQLResultMimeType(accept)) {
          if (RdfRestHandler.isConstructQuery(params.getQuery(), this.rdfLogger)) {
            accept = RdfRestHandler.DEFAULT_RDF_MIME;
          } else {
            accept = RdfRestHandler.DEFAULT_SPARQL_MIME;
          }
        }
      }
      // When an update is present the media type is forced to the ANY value, even if a query was
      // also given.
      if (params.getUpdate() != null) {
        accept = MimeType.ANY.getValue();
      }
      // The chosen type is validated before it is written as a response header. A rejected value
      // surfaces as UnsupportedMediaTypeException and a 415.
      response.setContentType(SecurityUtils.validateRdfMimeType(accept));
      response.setCharacterEncoding("UTF-8");
      RdfRestHandler.doSparqlProtocol(this.conn, model, params.getQuery(),
        params.getUpdate(), accept,
        params.getDefaultUris(), params.getNgUris(),
        params.getUsingUris(), params.getUsingNamedUris(),
        params.getMatchModel(), params.getMatchOptions(),
        params.getOptions(),
        netId.getNetworkOwner(), netId.getNetworkName(),
        response.getWriter(), this.rdfLogger);
      return true;
    } catch (ParseException | TokenMgrError e1) {
      sendError(response, 400, 
        "Invalid SPARQL syntax", e1, this.rdfLogger);
      return false;
    } catch (InvalidResourceException e1) {
      sendError(response, 400,
        "Invalid RDF resource syntax", e1, this.rdfLogger);
      return false;
    } catch (RDFException e1) {
      // These two RDFException messages are matched by exact text to give a 400. Any other RDF
      // failure is a 500.
      if (e1.getMessage().equals("Updates cannot be applied to virtual models")) {
        sendError(response, 400, 
          "Updates cannot be applied to virtual models",
          e1, this.rdfLogger);
      } else if (e1.getMessage().equals("Updates cannot be applied to RDF Views")) {
        sendError(response, 400, 
          "Updates cannot be applied to RDF Views",
          e1, this.rdfLogger);
      } else {
        sendError(response, 500, 
          "Unexpected RDF error when processing SPARQL",
          e1, this.rdfLogger);
      }
      return false;
    } catch (SQLException e1) {
      sendError(response, 500, 
        "Unexpected SQL error when processing SPARQL",
        e1, this.rdfLogger);
      return false;
    } catch (UnsupportedMediaTypeException e1) {
      // The exception text is passed through the sanitizer before it is echoed to the client as
      // the 415 body.
      sendError(response, 415, 
        SecurityUtils.sanitizeUnsupportedMediaTypeMessage(e1.getMessage()),
        e1, this.rdfLogger);
      return false;
    }
  }
  
  // Graph Store Protocol for the model in the path. The "graph" parameter names a graph, or is
  // absent for the default graph. GET returns the graph in the default RDF format, POST loads the
  // request body into it, PUT replaces it, and DELETE drops it. An empty GET result or a DELETE
  // that finds nothing gives 404.
  private boolean doGraphProtocol(HttpServletRequest request, HttpServletResponse response,
      PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
    String model = getTemplateParameter(request, match, this.rdfLogger);
    String graph = request.getParameter("graph");
    if (graph != null) {
      // A graph URI that is given must be absolute, and this is checked before any database work.
      // An absent one means the default graph.
      if (!RdfRestHandler.isAbsoluteUri(graph)) {
        sendError(response, 400, "Graph URI is not absolute", this.rdfLogger);
        return false;
      }
    }
    String httpMethod = request.getMethod();
    // The raw Content-Type header, parameters included, is passed on for POST and PUT to choose
    // the body's RDF parser.
    String contentType = request.getHeader("Content-Type");
    try {
      // The method is re-read here because one handler serves four verbs. A method other than
      // these four does nothing and returns true.
      if (httpMethod.equals("GET")) {
        // Graphs are always returned in the default RDF format
        String accept = RdfRestHandler.DEFAULT_RDF_MIME;
        // The Accept header is ignored for graph reads. The response always uses the default RDF
        // media type.
        response.setContentType(SecurityUtils.validateRdfMimeType(accept));
        response.setCharacterEncoding("UTF-8");
        boolean nonEmptyResult = RdfRestHandler.getRestGraph(this.conn, model, graph,
          accept,
          netId.getNetworkOwner(), netId.getNetworkName(), response.getWriter(), this.rdfLogger);
        if (!nonEmptyResult) {
          sendError(response, 404, 
            graph != null ? "Specified graph does not exist" : "Default graph is empty", 
            this.rdfLogger);
          return false;
        }
      } else if (httpMethod.equals("POST")) {
        RdfRestHandler.loadGraph(this.conn, model, graph, contentType,
          request.getInputStream(), netId.getNetworkOwner(), netId.getNetworkName(), this.rdfLogger);
      } else if (httpMethod.equals("PUT")) {
        RdfRestHandler.replaceGraph(this.conn, model, graph, contentType,
          request.getInputStream(), netId.getNetworkOwner(), netId.getNetworkName(), this.rdfLogger);
      } else if (httpMethod.equals("DELETE")) {
        boolean foundGraph = RdfRestHandler.dropGraph(this.conn, model, graph,
          netId.getNetworkOwner(), netId.getNetworkName(), this.rdfLogger);
        if (!foundGraph) {
          sendError(response, 404, 
            graph != null ? "Specified graph does not exist" : "Default graph is empty", 
            this.rdfLogger);
          return false;
        }
      }
    } catch (ParseException | TokenMgrError | 
             oracle.spatial.rdf.server.parser.ttl.ParseException |
             oracle.spatial.rdf.server.parser.ttl.TokenMgrError e1) {
      // Both the SPARQL and Turtle parser error types are caught together. A message containing
      // "ORA-" is treated as a database failure (500) rather than bad client syntax (400).
      if (e1.getMessage().contains("ORA-")) {
        sendError(response, 500, 
          "Unexpected SQL error when processing Graph Store Protocol request",
          e1, this.rdfLogger);
      } else {
        sendError(response, 400, 
          "Invalid RDF syntax", e1, this.rdfLogger);
      }
      return false;
    } catch (InvalidResourceException e1) {
      sendError(response, 400, 
        "Invalid RDF resource syntax", e1, this.rdfLogger);
      return false;
    } catch (RDFException e1) {
      if (e1.getMessage().equals("Updates cannot be applied to virtual models")) {
        sendError(response, 400, 
          "Updates cannot be applied to virtual models",
          e1, this.rdfLogger);
      } else if (e1.getMessage().equals("Updates cannot be applied to RDF Views")) {
        sendError(response, 400, 
          "Updates cannot be applied to RDF Views",
          e1, this.rdfLogger);
      } else {
        sendError(response, 500, 
          "Unexpected RDF error when processing SPARQL",
          e1, this.rdfLogger);
      }
      return false;
    } catch (SQLException e1) {
      sendError(response, 500, 
        "Unexpected SQL error when processing Graph Store Protocol request",
        e1, this.rdfLogger);
      return false;
    } catch (UnsupportedMediaTypeException e1) {
      sendError(response, 415, 
        SecurityUtils.sanitizeUnsupportedMediaTypeMessage(e1.getMessage()), 
        e1, this.rdfLogger);
      return false;
    }
    return true;
  }
  
  // Translates the SPARQL query into its SQL form for the model in the path and returns that SQL
  // as plain text. The query may come from a parameter or from a sparql-query body, and a missing
  // query gives 400. Unlike doSparqlProtocol, RDFException here is answered with 400, and updates
  // are never read.
  private boolean doSparqlToSql(HttpServletRequest request, HttpServletResponse response,
      PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
    SparqlParams params = extractSparqlParams(request, this.rdfLogger);
    String model = getTemplateParameter(request, match, this.rdfLogger);
    String res = "";
    if (params.getQuery() == null) {
      sendError(response, 400,
        String.format("No query found in SPARQL request %s", extractRdfPattern(match.pattern())),
        this.rdfLogger);
      return false;
    }
    try {
      res = RdfRestHandler.sparqlToSql(conn, model, params.getQuery(), 
        params.getDefaultUris(), params.getNgUris(),
        params.getOptions(),
        netId.getNetworkOwner(), netId.getNetworkName(), 
        this.rdfLogger);
    } catch (ParseException | TokenMgrError e1) {
      sendError(response, 400, "Invalid SPARQL syntax", e1, this.rdfLogger);
      return false;
    } catch (RDFException e1) {
      sendError(response, 400, 
        "Unexpected RDF error when processing SPARQL2SQL request",
        e1, this.rdfLogger);
      return false;
    } catch (SQLException e1) {
      sendError(response, 500, 
        "Unexpected SQL error when processing SPARQL2SQL request", 
        e1, this.rdfLogger);
      return false;
    } 
    // The content type and body are written only after the translation succeeds, so an error path
    // never leaves a half-written text response.
    response.setContentType(MimeType.TEXT.getValue());
    response.setCharacterEncoding("UTF-8");
    response.getWriter().println(res);
    return true;
  }
  
  // Calls the SEM API operation for the path: PUT creates a network, model, virtual model or
  // entailment, and DELETE drops one. The pattern's named arguments are extended with the network
  // owner and name. For example, args ["m1","ts"] become ["m1","ts",OWNER,NAME]. For any other
  // method, including POST, nothing is executed and true is returned.
  private boolean doSemAPI(HttpServletRequest request, HttpServletResponse response, 
      PathTemplateMatch match, NetworkIdentifier netId) throws ServletException, IOException {
    String httpMethod = request.getMethod();
    String pattern = extractRdfPattern(match.pattern());
    String[] args = getArgs(request, match, httpMethod);
    // The owner and name always occupy the last two slots, whatever the pattern's argument count.
    String[] argsWNetInfo = new String[args.length + 2];
    System.arraycopy(args, 0, argsWNetInfo, 0, args.length);
    argsWNetInfo[args.length] = netId.getNetworkOwner();
    argsWNetInfo[args.length + 1] = netId.getNetworkName();
    try {
      if (httpMethod.equals("PUT")) {
        switch (pattern) {
        case "/database/rdf/networks/:network_owner,network_name":
          RdfRestHandler.createNetwork(this.conn, argsWNetInfo, this.rdfLogger);
          break;
        case "/database/rdf/networks/:network_owner,network_name/models/:model_name":
          RdfRestHandler.createModel(this.conn, argsWNetInfo, this.rdfLogger);
          break;
        case "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name":
          RdfRestHandler.createVirtualModel(this.conn, argsWNetInfo, this.rdfLogger);
          break;
        case "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name":
          RdfRestHandler.createEntailment(this.conn, argsWNetInfo, this.rdfLogger);
          break;
        default:
          sendError(response, 400, String.format("Unrecognized HTTP POST request: %s", pattern), this.rdfLogger);
          return false;
        }
        // Re-use the GET-Single branch to return representation of created resource
        doGetSingle(request, response, match, netId, false);
        return true; // Created
      } else if (httpMethod.equals("DELETE")) {
        switch (pattern) {
        case "/database/rdf/networks/:network_owner,network_name":
          // Each drop case returns at once. The caller's 204 then goes out with no body.
          RdfRestHandler.dropRDFNetwork(this.conn, argsWNetInfo, this.rdfLogger);
          return true; // No Content
        case "/database/rdf/networks/:network_owner,network_name/models/:model_name":
          RdfRestHandler.dropModel(this.conn, argsWNetInfo, this.rdfLogger);
          return true; // No Content
        case "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name":
          RdfRestHandler.dropVirtualModel(this.conn, argsWNetInfo, this.rdfLogger);
          return true; // No Content
        case "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name":
          RdfRestHandler.dropEntailment(this.conn, argsWNetInfo, this.rdfLogger);
          return true; // No Content
        default:
          sendError(response, 400, String.format("Unrecognized HTTP DELETE request: %s", pattern), this.rdfLogger);
          return false;
        }
      }
    } catch (SQLException e) {
      sendError(response, 500, "Unexpected SQL error when processing SEM_APIS request", e, this.rdfLogger);
      return false;
    }
    return true;
  }

  // Gathers SPARQL protocol inputs. The query or update comes from form or URL parameters when the
  // body is form-encoded or untyped, from the raw body for sparql-query or sparql-update, and is
  // left null for any other type. The graph URI lists and the match_model, options and
  // match_options values are always read from parameters.
  private static SparqlParams extractSparqlParams(HttpServletRequest request, RDFLogger rdfLogger)
      throws IOException {
    rdfLogger.trace(RdfDispatch.class.getName() + " Executing extractSPARQLParams");
    String query = null;
    String[] defaultUris = null;
    String[] ngUris = null;
    String update = null;
    String[] usingUris = null;
    String[] usingNamedUris = null;
    String matchModel = null;
    String options = null;
    String matchOptions = null;
    // Content types are compared without their parameters, such as "; charset=UTF-8". A null type
    // is read as form-encoded.
    String reqContentType = request.getContentType() == null ? null : request.getContentType().split(";")[0].trim();
    if (reqContentType == null || reqContentType.equals("application/x-www-form-urlencoded")) {
      rdfLogger.trace(RdfDispatch.class.getName() + " Extracting url-encoded parameters");
      query = request.getParameter("query");
      update = request.getParameter("update");
    } else if (reqContentType.equals("application/sparql-query")) {
      rdfLogger.trace(RdfDispatch.class.getName() + " Extracting query from request body");
      // The body is read only for these two content types, so a form-encoded POST keeps its body
      // available to getParameter.
      query = getBody(request);
    } else if (reqContentType.equals("application/sparql-update")) {
      rdfLogger.trace(RdfDispatch.class.getName() + " Extracting update from request body");
      update = getBody(request);
    }
    // getParameterValues gives null, not an empty array, when a parameter is absent. That null is
    // passed through to RdfRestHandler unchanged.
    defaultUris = request.getParameterValues("default-graph-uri");
    ngUris = request.getParameterValues("named-graph-uri");
    usingUris = request.getParameterValues("using-graph-uri");
    usingNamedUris = request.getParameterValues("using-named-graph-uri");
    matchModel = request.getParameter("match_model");
    options = request.getParameter("options");
    matchOptions = request.getParameter("match_options");
    {
      StringBuffer logBuff = new StringBuffer("");
      logBuff.append("Extracted SPARQL parameters:" + "\n");
      logBuff.append("         query=[" + query + "]\n");
      logBuff.append("   defaultUris=[" + Arrays.toString(defaultUris) + "]\n");
      logBuff.append("        ngUris=[" + Arrays.toString(ngUris) + "]\n");
      logBuff.append("        update=[" + update + "]\n");
      logBuff.append("     usingUris=[" + Arrays.toString(usingUris) + "]\n");
      logBuff.append("usingNamedUris=[" + Arrays.toString(usingNamedUris) + "]\n");
      logBuff.append("    matchModel=[" + matchModel + "]\n");
      logBuff.append("       options=[" + options + "]\n");
      logBuff.append("  matchOptions=[" + matchOptions + "]\n");
      rdfLogger.trace(RdfDispatch.class.getName() + " " + logBuff.toString());
    }
    return new SparqlParams(query, defaultUris, ngUris, update, usingUris, usingNamedUris, matchModel, options,
        matchOptions);
  }
  
  // Convert ResultSet to JSON ARRAY
  private static void writeJSONArray(ResultSet rs, JSONWriter wr) throws SQLException {
    // Emits every remaining row as one object whose keys are the lower-cased column names and
    // whose values are taken with getString, so numbers and dates arrive as strings.
    wr.startArray();
    String[] colNames = extractColNamesFromRs(rs);
    while(rs.next()) {
      wr.startObject();
      for (int i = 0; i < colNames.length; ++i) {
        wr.property(colNames[i], rs.getString(colNames[i]));
      }
      wr.endObject();
    }
    wr.endArray();
  }
  
  // Convert ResultSet to JSON object with items array and pagination links
  private static void writeJSONCollection(HttpServletRequest req, ResultSet rs, JSONWriter wr, int offset, int limit, 
      String[] keyCols, boolean includeUrlQueryPart)
    throws SQLException, IOException {
    // Output shape: {"items":[row objects each with a self link], "links":[canonical, self,
    // optional prev, optional next]}. Canonical is the bare request URL. Self adds the query
    // string only when includeUrlQueryPart is true.
    String baseUrl = req.getRequestURL().toString();
    String queryPart = req.getQueryString();
    String fullUrl = null;
    if (queryPart != null && includeUrlQueryPart) {
      fullUrl = baseUrl + "?" + queryPart;
    } else {
      fullUrl = baseUrl;
    }
    int resCount = 0;
    wr.startObject().
       propertyName("items").
       startArray();
    String[] colNames = extractColNamesFromRs(rs);
    // Each row becomes one item. Its self link is the request URL followed by its key column
    // values, lower-cased and comma-joined, so keys "M1" and "RB" give ".../m1,rb".
    while(rs.next()) {
      wr.startObject();
      for (int i = 0; i < colNames.length; ++i) {
        wr.property(colNames[i], rs.getString(colNames[i]));
      }
      String elemUrl = baseUrl;
      if (keyCols != null) {
        for (int i = 0; i < keyCols.length; ++i) {
          // Values are appended directly to the base URL, so that URL is expected to end with the
          // collection's trailing slash.
          elemUrl = elemUrl + (i > 0 ? "," : "") + rs.getString(keyCols[i]).toLowerCase();
        }
      }
      wr.propertyName("links").
         startArray().
         startObject().
           property("rel", "self").
           property("href", elemUrl).
         endObject().
         endArray();
      wr.endObject();
      resCount++;
    }
    wr.endArray();
    wr.propertyName("links").
       startArray().
       startObject().
         property("rel", "canonical").
         property("href", baseUrl).
       endObject().
       startObject().
         property("rel", "self").
         property("href", fullUrl).
       endObject();
    // Add 'prev' link if offset > 0
    if (offset > 0) {
      // Worked case: offset 10 and limit 25 give prevOffset -15. This shrinks prevLimit to 10 and
      // resets prevOffset to 0, so the previous page covers exactly rows 0 to 9 without
      // overlapping the current one.
      int prevOffset = offset - limit;
      int prevLimit = limit;
      if (prevOffset < 0) {
        prevLimit += prevOffset;
        prevOffset = 0;
      }
      wr.startObject().
           property("rel", "prev").
           property("href", baseUrl + "?offset=" + prevOffset + "&limit=" + prevLimit).
         endObject();
    }
    // Add 'next' link if resCount >= limit
    if (resCount >= limit) {
      int nextOffset = offset + limit;
      int nextLimit = limit;
      wr.startObject().
           property("rel", "next").
           property("href", baseUrl + "?offset=" + nextOffset + "&limit=" + nextLimit).
         endObject();
    }
    wr.endArray().
       endObject();
    wr.close();
  }

  // Convert ResultSet to JSON object with 'canonical' and 'self' links
  private static void writeJSONSingular(String pattern, NetworkIdentifier netId, HttpServletRequest req, 
      ResultSet rs, JSONWriter wr,
      boolean includeUrlQueryPart)
    throws SQLException, IOException {
    // Writes one JSON object for a single resource and appends canonical and self links. The self
    // link includes the query string only when includeUrlQueryPart is true.
    String baseUrl = req.getRequestURL().toString();
    String queryPart = req.getQueryString();
    String fullUrl = null;
    if (queryPart != null && includeUrlQueryPart) {
      fullUrl = baseUrl + "?" + queryPart;
    } else {
      fullUrl = baseUrl;
    }
    wr.startObject();
    // Only the network pattern is special: its rows are network parameters, so they become an
    // array beside the owner and name. Every other resource uses just its first row.
    if (pattern.equals("/database/rdf/networks/:network_owner,network_name")) {
      writeNetworkJSON(netId, rs, wr);
    } else {
      writeSingleResourceJSON(rs, wr);
    }
    wr.propertyName("links").
       startArray().
       startObject().
         property("rel", "canonical").
         property("href", baseUrl).
       endObject().
       startObject().
         property("rel", "self").
         property("href", fullUrl).
       endObject().
       endArray();
    wr.endObject();
    wr.close();
  }
  
  private static void writeNetworkJSON(NetworkIdentifier netId, ResultSet rs,
      JSONWriter wr) throws SQLException {
    // The owner and name come from the normalized identifier, so they appear upper-cased or with
    // quotes removed, not as typed in the URL.
    wr.property("owner", netId.getNetworkOwner());
    wr.property("network_name", netId.getNetworkName());
    wr.propertyName("parameters");
    writeJSONArray(rs, wr);
  }
  
  // Copies only the first row's columns into the already-open object. Any further rows are
  // ignored, and a result with no rows adds no properties.
  private static void writeSingleResourceJSON(ResultSet rs,
      JSONWriter wr) throws SQLException {
    String[] colNames = extractColNamesFromRs(rs);
    if (rs.next()) {
      for (int i = 0; i < colNames.length; ++i) {
        wr.property(colNames[i], rs.getString(colNames[i]));
      }
    }
  }
  
  // JDBC column indexes start at 1, hence i + 1. Names are lower-cased so JSON keys come out in
  // lower case whatever case the database reports.
  private static String[] extractColNamesFromRs(ResultSet rs) throws SQLException {
    ResultSetMetaData rsmd = rs.getMetaData();
    String[] colNames = new String[rsmd.getColumnCount()];
    for (int i = 0; i < colNames.length; ++i) {
      colNames[i] = rsmd.getColumnName(i + 1).toLowerCase();
    }
    return colNames;
  }
  
  // Returns the value of the path parameter that names the target resource for this method and
  // pattern, such as the model name. It gives null when the method is not one of the four handled
  // or the pattern names no parameter.
  private static String getTemplateParameter(HttpServletRequest request, PathTemplateMatch match, RDFLogger rdfLogger) {
    rdfLogger.trace(RdfDispatch.class.getName() + " Getting template parameter");
    String tmpltParamName = null;
    String tmpltParam = null;
    String method = request.getMethod();
    String pattern = extractRdfPattern(match.pattern());
    switch (method) {
    case "GET":
      tmpltParamName = RdfRestHandler.getGETTemplateParam(pattern);
      break;
    case "POST":
      tmpltParamName = RdfRestHandler.getPOSTTemplateParam(pattern);
      break;
    case "PUT":
      tmpltParamName = RdfRestHandler.getPUTTemplateParam(pattern);
      break;
    case "DELETE":
      tmpltParamName = RdfRestHandler.getDELETETemplateParam(pattern);
      break;
    }
    tmpltParam = match.parameters().get(tmpltParamName);
    {
      StringBuffer logBuff = new StringBuffer("");
      logBuff.append("        method=[" + method + "]\n");
      logBuff.append("       pattern=[" + pattern + "]\n");
      logBuff.append("tmpltParamName=[" + tmpltParamName + "]\n");
      logBuff.append("    tmpltParam=[" + tmpltParam + "]\n");
      rdfLogger.trace(RdfDispatch.class.getName() + " Returning template parameter values:\n" + logBuff.toString());
    }
    return tmpltParam;
  }
  
  // Reads both halves of the network path segment. They are null for templates without them, which
  // NetworkIdentifier turns into empty values.
  private static NetworkIdentifier getNetworkIdentifier(HttpServletRequest request, PathTemplateMatch match, RDFLogger rdfLogger) throws SQLException {
    MultiMap<String, String> templateParams = match.parameters();
    String networkOwner = templateParams.get("network_owner");
    String networkName = templateParams.get("network_name");
    NetworkIdentifier netId = new NetworkIdentifier(networkOwner, networkName);
    return netId;
  }
  
  // Builds the positional argument list for a catalog query or SEM API call. The template
  // parameter comes first if it is present. Each name from the pattern's parameter list follows,
  // taken from request parameters or, failing that, from the JSON body. For example, names [a,b]
  // and template value "m1" give ["m1", a, b]. A missing value stays null in its slot.
  private String[] getArgs(HttpServletRequest request, PathTemplateMatch match, String method) throws IOException {
    String pattern = extractRdfPattern(match.pattern());
    this.rdfLogger.trace(RdfDispatch.class.getName() + " Executing getArgs method=[" + method + "] pattern=[" + pattern + "]");
    String[] argNames = null;
    String templateParamName = null;
    switch (method) {
    case "GET":
      templateParamName = RdfRestHandler.getGETTemplateParam(pattern);
      argNames = RdfRestHandler.getGETParameters(pattern);
      break;
    case "POST":
      templateParamName = RdfRestHandler.getPOSTTemplateParam(pattern);
      argNames = RdfRestHandler.getPOSTParameters(pattern);
      break;
    case "PUT":
      templateParamName = RdfRestHandler.getPUTTemplateParam(pattern);
      argNames = RdfRestHandler.getPUTParameters(pattern);
      break;
    case "DELETE":
      templateParamName = RdfRestHandler.getDELETETemplateParam(pattern);
      argNames = RdfRestHandler.getDELETEParameters(pattern);
      break;
    }
    if (argNames == null) {
      argNames = new String[0];
    }
    // The JSON body is parsed even when every argument is found in request parameters.
    Map<String, String> jsonArgs = getJsonArgs(request);
    
    String[] args = null;
    int argIdx = 0;
    String templateParam = match.parameters().get(templateParamName);
    // The array is one slot larger only when the template value exists. argIdx shifts the named
    // arguments past it.
    if (templateParam != null) {
      args = new String[argNames.length + 1];
      args[0] = templateParam;
      argIdx++;
    } else {
      args = new String[argNames.length];
    }
    for (int i = 0; i < argNames.length; ++i) {
      String argValue = request.getParameter(argNames[i]);
      if (argValue == null) {
        // Argument may be in JSON
        argValue = jsonArgs.get(argNames[i]);
      }
      args[i + argIdx] = argValue;
    }
    {
      StringBuffer argsBuff = new StringBuffer("");
      for (int i = 0; i < args.length; i++) {
        if (i > 0) {
          argsBuff.append(", ");
        }
        argsBuff.append(args[i]);
      }
      this.rdfLogger.trace(RdfDispatch.class.getName() + " Returning args=[" + argsBuff.toString() + "]");
    }
    return args;
  }
  
  // Flattens a JSON request body into a property-to-string map. Scalars become strings, and arrays
  // become comma-joined strings: {"x":["a","b"],"n":3} gives x="a,b" and n="3". Nesting is not
  // tracked, so properties of inner objects land in the same map, and a repeated name keeps its
  // last value. An early end of input is swallowed, and the map built so far is returned.
  private Map<String, String> getJsonArgs(HttpServletRequest request) throws IOException {
    Map<String, String> jsonArgMap = new HashMap<String, String>();
    try {
      Reader r = request.getReader();
      // The body is parsed only if the reader reports input ready. Otherwise the map stays empty
      // and getArgs relies on request parameters alone.
      if (r.ready()) {
        JSONReader reader = this.json.jsonReader(request.getReader());
        String currAttribute = null;
        boolean inArray = false;
        List<String> arrayValues = Collections.emptyList();
        while (reader.hasNext()) { 
          JSONToken token =  reader.next();
          
          switch (token.type()) {
            case START_OBJECT:
              rdfLogger.trace("START_OBJECT");
              break;
            case END_ARRAY:
              rdfLogger.trace("END_ARRAY");
              // An array's values are stored only when it closes, under the last property name
              // seen before it.
              String arrayString = arrayValues.stream().collect(Collectors.joining(","));
              jsonArgMap.put(currAttribute, arrayString);
              inArray = false;
              break;
            case END_OBJECT:
              rdfLogger.trace("END_OBJECT");
              break;
            case NULL_VALUE:
              rdfLogger.trace("NULL_VALUE");
              if (inArray) {
                arrayValues.add(null);
              } else {
                jsonArgMap.put(currAttribute, null);
              }
              break;
            case NUMERIC_VALUE:
              rdfLogger.trace("NUMERIC_VALUE: " + token.numberValue().intValue());
              if (inArray) {
                // Numbers are kept in their Number toString form, so 3 gives "3" and 2.5 gives
                // "2.5".
                arrayValues.add(token.numberValue().toString());
              } else {
                jsonArgMap.put(currAttribute, token.numberValue().toString());
              }
              break;
            case PROPERTY_NAME:
              rdfLogger.trace("PROPERTY_NAME: " + token.propertyName());
              currAttribute = token.propertyName();
              break;
            case START_ARRAY:
              rdfLogger.trace("START_ARRAY");
              inArray = true;
              arrayValues = new ArrayList<String>();
              break;
            case STRING_VALUE:
              rdfLogger.trace("STRING_VALUE: " + token.stringValue());
              if (inArray) {
                arrayValues.add(token.stringValue());
              } else {
                jsonArgMap.put(currAttribute, token.stringValue());
              }
              break;
            case BOOLEAN_VALUE:
              rdfLogger.trace("BOOLEAN_VALUE: " + token.booleanValue());
              if (inArray) {
                arrayValues.add(Boolean.toString(token.booleanValue()));
              } else {
                jsonArgMap.put(currAttribute, Boolean.toString(token.booleanValue()));
              }
              break;
            default:
              break;
          }
        }
      }
      } catch (JSONParserEOFException e) {}
    return jsonArgMap;
  }

  // Reads the whole body line by line. Every line, including the last, gets a "\n", so "a\r\nb"
  // becomes "a\nb\n".
  private static String getBody(HttpServletRequest request) throws IOException {
    StringBuilder body = new StringBuilder("");
    String line;
    BufferedReader reader = request.getReader();
    while((line = reader.readLine()) != null) {
      body.append(line).append("\n");
    }
    return body.toString();
  }
  
  // Sends a fixed message as a text/plain body with the given status and logs the same text as a
  // warning. The message is written to the client as given, so callers must pass text that is fit
  // to show.
  private static void sendError(HttpServletResponse response, int errorCode, 
      String sanitizedMessage, 
      RDFLogger rdfLogger) throws IOException {
    response.setStatus(errorCode);
    response.setContentType(MimeType.TEXT.getValue());
    response.getWriter().print(sanitizedMessage);
    rdfLogger.warn(RdfDispatch.class.getName() + " " + sanitizedMessage);
  }
  
  // Sends an error caused by an exception. genMeaningfulError may replace both message and status
  // with a more specific pair based on the exception text. The client receives only that message,
  // while the full stack trace goes only to the warning log.
  private static void sendError(HttpServletResponse response, int errorCode, 
      String sanitizedMessage,
      Throwable e, 
      RDFLogger rdfLogger) throws IOException {
    Writer writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    String errorStack = writer.toString();
    // The status sent can differ from the one the caller asked for. For example, a 500 whose cause
    // mentions "ORA-55317" is answered with 400 "Specified model already exists".
    HttpError meaningfulError = genMeaningfulError(sanitizedMessage, e, errorCode);
    response.setStatus(meaningfulError.getErrorCode());
    response.setContentType(MimeType.TEXT.getValue());
    response.getWriter().print(meaningfulError.getErrorMessage());
    rdfLogger.warn(RdfDispatch.class.getName() + " " + errorStack);
  }

  // Maps known fragments of an exception message to a client message and status. Checks run in
  // order and the first match wins, so "An RDF Rules Index already exists" is caught before the
  // broader "does not exist" rules. With no match, the caller's generic message and code are
  // returned.
  private static HttpError genMeaningfulError(String genericError,
      Throwable e, int genericErrorCode) {
    if (e.getMessage().contains("ORA-55321")) {
      return new HttpError("Specified RDF network already exists", 400);
    } else if (e.getMessage().contains("ORA-55322")) {
      return new HttpError("Cannot drop non-empty RDF network", 400);
    } else if (e.getMessage().contains("ORA-55317")) {
      return new HttpError("Specified model already exists", 400);
    } else if (e.getMessage().contains("ORA-55300") ||
           e.getMessage().contains("Unable to retrieve model")) {
      return new HttpError("Specified model does not exist", 404);
    } else if (e.getMessage().contains("ORA-55301")) {
      return new HttpError("Specified rulebase does not exist", 404);
    } else if (e.getMessage().contains("ORA-55371")) {
      return new HttpError("An entailment with the specified name already exists for a different model-rulebase combination", 400);
    } else if (e.getMessage().contains("ORA-55372")) {
      return new HttpError("Specified entailment already exists with a VALID status", 400);
    } else if (e.getMessage().contains("An RDF Rules Index already exists")) {
      return new HttpError("An entailment already exists for the specified model-rulebase combination", 400);
    } else if ((e.getMessage().contains("RDF Rules Index") || 
               e.getMessage().contains("entailment")) && 
               e.getMessage().contains("does not exist")) {
      return new HttpError("Specified entailment does not exist", 404);
    } else if (e.getMessage().contains("ORA-55340")) {
      return new HttpError("No entailment exists for the specified model-rulebase combination", 400);
    } else if (e.getMessage().contains("ORA-55339")) {
      return new HttpError("A virtual model already exists for the specified model-rulebase combination", 400);
    } else if (e.getMessage().contains("55401:")) {
      return new HttpError("Specified virtual model does not exist", 404);
    } else if (e.getMessage().contains("ORA-55337")) {
      return new HttpError("A virtual model or entailment already exists with the specified name", 400);
    } else if (e.getMessage().contains("ORA-55302")) {
      return new HttpError("Insufficient privileges to create the specified RDF network", 400);
    } else if (e.getMessage().contains("Unknown tablespace name") || 
               e.getMessage().contains("Tablespace") && 
               e.getMessage().contains("does not exist")){
      return new HttpError("Specified tablespace does not exist", 400);
    } else if (e.getMessage().contains("ORA-00942") ||
               e.getMessage().contains("ORA-01403")) {
      return new HttpError("Specified RDF network does not exist", 404);
    }
    return new HttpError(genericError, genericErrorCode);
    
  }
  
  // Keeps the pattern from "/database/rdf/" on. For example, "/x/database/rdf/networks/" gives
  // "/database/rdf/networks/". A pattern without it gives "", which then matches no case and leads
  // to 405 or 400.
  private static String extractRdfPattern(String pattern) {
    int rdfPatternStart = pattern.indexOf("/database/rdf/");
    if (rdfPatternStart >= 0) {
      return pattern.substring(rdfPatternStart);
    }
    return "";
  }

  // Normalized owner and name of an RDF network, plus the schema-qualified prefix substituted into
  // catalog queries.
  private static class NetworkIdentifier {
    private final String networkOwner;
    private final String networkName;
    /**
     * The owner in SQL-quoted form, used only in the object-name prefix.
     */
    private final String enqNetOwner;
    
    public NetworkIdentifier(String networkOwner, String networkName) throws SQLException {
      if (networkOwner == null) {
        this.networkOwner = "";
        this.networkName  = "";
        this.enqNetOwner = "";
      } else {
        // A double-quoted owner keeps its case with the first and last characters removed, so
        // "\"MyUser\"" becomes MyUser. Any other owner is upper-cased.
        this.networkOwner = networkOwner.startsWith("\"")? networkOwner.substring(1, networkOwner.length() - 1) : networkOwner.toUpperCase();
        // A name equal to MDSYS in any case becomes null, as does a missing name. Any other name
        // is upper-cased and passed through QueryUtils.simpleSQLName with 25, which may throw the
        // constructor's SQLException.
        this.networkName  = networkName == null? null : networkName.toUpperCase(Locale.ENGLISH).equals("MDSYS") ? null : QueryUtils.simpleSQLName(networkName.toUpperCase(), 25);
        this.enqNetOwner = QueryUtils.enquoteNameSQLName(this.networkOwner);
      }
    }
    
    public String getNetworkOwner() {
      return this.networkOwner;
    }
    
    public String getNetworkName() {
      return this.networkName;
    }

    /**
     * Gives "<quoted owner>." followed by "NAME#" when a network name exists, or nothing more
     * otherwise. For example, owner U and name NET give "<quoted U>.NET#".
     */
    public String getPfxForRdfObjName() {
      return enqNetOwner + "." + (this.networkName == null || this.networkName.length() == 0 ? "" : this.networkName + "#");
    }
  }
  
  // Exact, case-sensitive match against the SPARQL JSON, SPARQL XML and N-Triples types only. Any
  // other value, including one with parameters, returns false.
  private boolean isSupportedSPARQLResultMimeType(String mimeType) {
    if (mimeType.equals(MimeType.SPARQL_JSON.getValue())     ||
        mimeType.equals(MimeType.SPARQL_XML.getValue())      ||
        mimeType.equals(MimeType.NT.getValue())) {
      return true;
    }
    return false;
  }
  
  // Immutable holder for one request's SPARQL inputs as extracted by extractSparqlParams. Absent
  // values stay null, and the arrays are stored as received.
  private static class SparqlParams {
    private final String query;
    private final String[] defaultUris;
    private final String[] ngUris;
    private final String update;
    private final String[] usingUris;
    private final String[] usingNamedUris;
    private final String matchModel;
    private final String options;
    private final String matchOptions;
    public SparqlParams(String query,
                        String[] defaultUris, 
                        String[] ngUris, 
                        String update, 
                        String[] usingUris,
                        String[] usingNamedUris, 
                        String matchModel, 
                        String options,
                        String matchOptions) {
      this.query = query;
      this.defaultUris = defaultUris;
      this.ngUris = ngUris;
      this.update = update;
      this.usingUris = usingUris;
      this.usingNamedUris = usingNamedUris;
      this.matchModel = matchModel;
      this.options = options;
      this.matchOptions = matchOptions;
    }
    public String getQuery() {
      return this.query;
    }
    public String[] getDefaultUris() {
      return this.defaultUris;
    }
    public String[] getNgUris() {
      return this.ngUris;
    }
    public String getUpdate() {
      return this.update;
    }
    public String[] getUsingUris() {
      return this.usingUris;
    }
    public String[] getUsingNamedUris() {
      return this.usingNamedUris;
    }
    public String getMatchModel() {
      return this.matchModel;
    }
    public String getOptions() {
      return this.options;
    }
    public String getMatchOptions() {
      return this.matchOptions;
    }
  }
    
  // Message and HTTP status pair chosen by genMeaningfulError and sent by sendError.
  private static class HttpError {
    private final String errorMessage;
    private final int errorCode;

    HttpError(String errorMessage, int errorCode) {
      this.errorMessage = errorMessage;
      this.errorCode = errorCode;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public int getErrorCode() {
      return errorCode;
    }
  }
}
