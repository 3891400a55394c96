/*
 * Builds a Swagger 2.0 style JSON description of one REST module, found by its URI prefix, and
 * streams it into the servlet response. handleMetadata first looks for a published hand-written
 * module and otherwise for an auto-REST service; the matching rows are folded into a Module of
 * Templates, Handlers and Parameters. writeJSONSwagger then rewrites every template into OpenAPI
 * paths and writes the info, paths, responses, parameters and finally the definitions for complex
 * types and request payloads. The gathering step must run before the writing step, because it
 * fills the containsSecuredEndpoints flag, the OAuth URLs and the module's primary keys that the
 * writing step reads. Subclasses supply the response content type, the Accept check and the
 * security definitions, and can override small hooks that change where schemas and references are
 * placed.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.URITemplatePattern;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.SwaggerURIParameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.metadata.catalog.swagger.processors.DualityViewsSchemaProcessor;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.metadata.catalog.swagger.types.RawOracleType;
import oracle.dbtools.rest.metadata.catalog.swagger.utilities.JSONUtilities;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Abstract base for the generators. One constructor queries the database for module metadata, and
 * the other works only on a Module that has already been built.
 */
public abstract class SwaggerModelGeneratorBase implements SwaggerModelGenerator {
  private final Connection conn;
  private final JDBCStatements jdbc;
  private final JSONStreams json;
  private final Statements stmts;
  private final Statement moduleMeta;
  /**
   * The query chosen in the constructor by database major version. Only the variant used for
   * version 23 and above selects the JSON_SCHEMA column and the DV_PKS cursor.
   */
  private final Statement autoRestMeta;
  private final ResourceModulePatterns routes;
  private final BindExtractor bindExtractor;
  private final SQLParameters sqlParams;
  protected final ORDSTypes types;
  protected final SecurityChecker security;
  private final Log log;
  /**
   * These start empty and are rebuilt from the incoming request URL by setOAuthURLs each time a
   * module or auto-REST document is generated.
   */
  protected String authorizationURL = "";
  protected String tokenURL = "";

  /**
   * Set to true by the gathering methods whenever a module or template turns out to be protected,
   * and never reset, so it stays true for the life of this generator. writeDefinitions reads it to
   * force the definitions block and the security definitions even when there is nothing else to
   * define.
   */
  protected Boolean containsSecuredEndpoints = false; /*  If true, parts of this module are secured */

  /**
   * Major version reported by the JDBC connection metadata. It is compared against 23 in the
   * constructor, in fetchDBJSONSchema and in getPrimaryKeysForDV, and those three tests must stay
   * in step with the columns the chosen query returns. The constructor without database access
   * never assigns it.
   */
  protected Integer dbMajorVersion;

  /**
   * Returns one row per handler of a published module whose uri_prefix equals the bound prefix,
   * joined to its template and module. Rows are ordered by module id and then template id, so all
   * handlers of one template arrive together. Each row carries a params cursor with that handler's
   * explicit parameters, a patterns cursor with the privilege mapping patterns, and a '0' or '1'
   * flag telling whether the module is listed among the privileged modules.
   */
  private static final String MODULE_META = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ m.id module_id, m.name, m.uri_prefix, m.comments, m.status," +
    "t.uri_template, t.priority, t.etag_type, t.etag_query, t.comments template_comments," +
    "h.id handler_id, h.source_type, h.method, h.mimes_allowed, h.comments handler_comments, h.source, " +
    "cursor (select p.name, p.bind_variable_name, p.source_type, p.access_method, p.param_type, p.comments parameter_comments from ORDS_METADATA.user_ords_parameters p where p.handler_id = h.id) params, " +
                "CASE WHEN (select pm.module_name from ords_metadata.user_ords_privilege_modules pm where pm.module_name = m.name) IS NULL THEN '0' ELSE '1' END module_directly_protected," +
                "      cursor(select pattern from ORDS_METADATA.user_ords_privilege_mappings) patterns " +

    "from ORDS_METADATA.user_ords_handlers h, ORDS_METADATA.user_ords_modules m, ORDS_METADATA.user_ords_templates t " +
    "where  h.template_id = t.id and m.id = t.module_id and   m.status = 'PUBLISHED' and m.uri_prefix = :uri_prefix " +
    "order by m.id, t.id";

  /**
   * Returns the auto-REST services whose base_path matches the bound prefix with LIKE, so wildcard
   * characters in the prefix act as a pattern rather than as literal text. The params cursor lists
   * the object's members in their declared ORDER, and the patterns cursor repeats the privilege
   * mappings used for protection checks.
   */
  private static final String AUTO_REST_META = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ s.*, o.\"TYPE\", o.\"PARSING_SCHEMA\", o.\"OBJECT_ALIAS\", " +
    "CURSOR( select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ m.\"PARSING_MEMBER\", m.\"MEMBER_ALIAS\", m.\"TYPE\", m.\"VISIBLE\", m.\"ORDER\", m.\"PK_ORDER\" from ORDS_METADATA.user_ords_obj_members m where m.object_id = s.module_id order by m.\"ORDER\") params, " +
      "cursor(select pattern from ORDS_METADATA.user_ords_privilege_mappings) patterns " +
    " from ORDS_METADATA.user_ords_services s, ORDS_METADATA.user_ords_objects o WHERE o.id = " +
    " s.module_id and s.base_path like :uri_prefix";

//if database is 23ai, include some more stuff in the select

  private static final String AUTO_REST_META_23 = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
    " s.*, o.\"TYPE\", o.\"PARSING_SCHEMA\", o.\"OBJECT_ALIAS\", " +
    "  SYS.DBMS_JSON_SCHEMA.DESCRIBE(s.\"SOURCE\", " +
    " sys_context('USERENV', 'CURRENT_USER')) as JSON_SCHEMA, " +
    " CURSOR(select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
    "   c.\"PRIMARY_KEY_POS\" POSITION, " +
    "   c.\"COLUMN_NAME\", " +
    "   c.\"DATA_TYPE\", " +
    "   c.\"JSON_KEY_NAME\" from " +
    "   USER_JSON_DUALITY_VIEWS v, " +
    "   USER_JSON_DUALITY_VIEW_TAB_COLS c where " +
    "   v.\"VIEW_NAME\" = s.\"SOURCE\" and " +
    "   v.\"VIEW_NAME\" = c.\"VIEW_NAME\" and " +
    "   v.\"ROOT_TABLE_NAME\" = c.\"TABLE_NAME\" and " +
    "   c.\"PRIMARY_KEY_POS\" <> 0 order by " +
    "   c.\"PRIMARY_KEY_POS\") as DV_PKS, " +
    "CURSOR( select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
    " m.\"PARSING_MEMBER\", m.\"MEMBER_ALIAS\", m.\"TYPE\", m.\"VISIBLE\", " +
    " m.\"ORDER\", m.\"PK_ORDER\" " +
    " from ORDS_METADATA.user_ords_obj_members m where m.object_id = s.module_id " +
    " order by m.\"ORDER\") params, cursor(select pattern from ORDS_METADATA.user_ords_privilege_mappings) patterns " +
    " from ORDS_METADATA.user_ords_services s, ORDS_METADATA.user_ords_objects o WHERE o.id = " +
    " s.module_id and s.base_path like :uri_prefix ";

  /**
   * Builds both metadata statements once, so that every later request only binds the prefix and
   * executes them. A failure while reading the database version is rethrown as
   * InternalServerException, which means the generator cannot be constructed without a working
   * connection.
   */
  public SwaggerModelGeneratorBase(Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json, ResourceModulePatterns routes, BindExtractor bindExtractor, SQLParameters sqlParams, ORDSTypes types, SecurityChecker security, Log log) {
    this.conn = conn;
    this.jdbc = jdbc;
    this.stmts = stmts;

      this.moduleMeta =
        stmts.query()
          .append(MODULE_META)
          .parameter("name", String.class)
          .build();
    dbMajorVersion = Integer.valueOf(9);
      try {
        dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
      } catch  (SQLException e) {
          throw new InternalServerException(e);
      }
      // From major version 23 the auto-REST query also describes the source as a JSON schema and
      // lists the duality-view primary key columns. fetchDBJSONSchema and getPrimaryKeysForDV only
      // read those columns under the same version test.
      if (dbMajorVersion.intValue() >= 23) {
          this.autoRestMeta =
              stmts.query()
                      .append(AUTO_REST_META_23)
                      .parameter("name", String.class)
                      .build();
      }
      else {
          this.autoRestMeta =
              stmts.query()
                      .append(AUTO_REST_META)
                      .parameter("name", String.class)
                      .build();
      }
    this.json = json;
    this.routes = routes;
    this.bindExtractor = bindExtractor;
    this.sqlParams = sqlParams;
    this.types = types;
    this.security = security;
    this.log = log;

  }
  
  /**
   * Creates a generator without database access
   * @param routes
   * @param json
   * @param secured
   */
  public SwaggerModelGeneratorBase(ResourceModulePatterns routes, JSONStreams json, Boolean secured) {
    // Every database-backed member is null here, so handleMetadata and the module-gathering
    // methods cannot run on this instance. writeJSONSwagger with a prebuilt Module needs only
    // json, routes and types, except for handlers whose source type is resource/lob, because
    // getOpenAPIMime runs their source as a query.
    this.conn = null;
    this.jdbc = null;
    this.stmts = null;
    this.moduleMeta = null;
    this.autoRestMeta = null;
    this.json = json;
    this.routes = routes;
    this.bindExtractor = new BindExtractorImpl();
    this.sqlParams = null;
    this.types =  new ORDSTypes();
    this.security = null;
    this.log = null;
  // No gathering step runs for this instance, so the caller's flag is the only thing that decides
  // whether the definitions and security definitions are written.
  this.containsSecuredEndpoints = secured;
  }


  /**
   * The path is bound unchanged as the prefix for both queries. A regular module always wins over
   * an auto-REST service with the same prefix, because the auto-REST query only runs when the
   * first query returns no row.
   */
  public void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
    String modulePrefix = path;
    
    
    try (BindableQuery query = jdbc.query(conn, moduleMeta)) {
      ImmutableMap<String, Object> parameters = Immutables.<String, Object>maps().builder().add("uri_prefix", modulePrefix).build();
      query.bind(parameters);
      try (ResultSet rs = query.executeQuery()) {
        // next() has already moved onto the first row, so generateOpenAPI is built around a
        // do-while loop that reads the current row before it advances.
        if (rs.next()) {
          // Found a regular module!
          generateOpenAPI(request, response, rs);
        } else {
          // Try to find an auto rest module
          Closeables.close(rs, query);
          // The first result set and statement are closed before the second query opens, so only
          // one set of statements and cursors is open at a time.
          try (BindableQuery autoRestQuery = jdbc.query(conn, autoRestMeta)) {
            ImmutableMap<String, Object> autoRESTparameters = Immutables.<String, Object>maps().builder().add("uri_prefix", modulePrefix).build();
            autoRestQuery.bind(autoRESTparameters);
            try (ResultSet autoRestRS = autoRestQuery.executeQuery()) {
              // As with the regular module, the cursor is already on its first row when it is
              // handed over, and the auto-REST builders read that row before they call next().
              if (autoRestRS.next()) {
                // Serve auto rest module
                generateAutoRESTOpenAPI(request, response, autoRestRS);
              } else {
                // No modules found
                throw new NotFoundException();
              }
            }
          }
        }
      }
    } catch (SQLException e) {
      // A NotFoundException thrown inside the block is not a SQLException, so it passes through to
      // the caller unchanged. Only database errors are converted here.
      String message = e.getMessage();
      // For error code 604 whose message contains either of the two listed codes, an extra severe
      // log entry points to a known database issue with CURSOR expressions. In every SQLException
      // case the error is still rethrown as InternalServerException.
      if (e.getErrorCode() == 604 && (message.contains("ORA-01031") || message.contains("ORA-00942"))) {
        log.severe("Generate OpenAPI failed." + " " +
                    "ORDS executes queries which include a CURSOR expression. An issue has been found executing these queries " + 
                    "for some schemas in Oracle 18c and Oracle 19c databases. " +
                    "Refer to RDBMS bug 29049673 for more information and the ORDS release notes for a workaround.");
      }
      throw new InternalServerException(e);
    }
  }

  // Identify if the given request can be transformed based on the request accept headers values
  public abstract boolean canTransformRequest(HttpServletRequest request);
  
  /**
   * Returns true if the given input is contained in the list of accepted values
   * @param request - the HttpRequest, whose Accept headers are searched
   * @param accepted - the media type to look for in the Accept headers
   * @return true if accepted is null or found in the Accept headers
   */
  protected boolean isAccepted(HttpServletRequest request, String accepted) {
    // A null media type places no restriction, so the result is true without looking at any
    // headers.
    if (accepted == null) {
      return true;
    }
    // Both sides have all spaces removed and are compared without regard to case, and each Accept
    // header value must match as a whole. For example, "application/json" matches a header
    // "Application/JSON" but not a single header "application/json, text/html", because that value
    // is compared as one string.
    boolean isAcceptedByClient = false;
     
    final Enumeration<String> accepts = request.getHeaders("Accept");
    if (accepts != null) {
      String currentAcceptCandidate;
      String acceptedType = accepted.replace(" ", "");
      // The loop has no exit condition of its own. It ends at the first matching header value or
      // when the header values run out, and the result stays false if nothing matched.
      do {
        if (!accepts.hasMoreElements()) {
          break;
        }
        currentAcceptCandidate = accepts.nextElement().replace(" ", "");
        if (acceptedType.equalsIgnoreCase(currentAcceptCandidate)) {
          isAcceptedByClient = true;
          break;
        }
      } while (true);
    }
    return isAcceptedByClient;
  }

  private void setOAuthURLs(HttpServletRequest request) {
    String uri = request.getRequestURL().toString();
    String externalRequestBase = uri.replace(request.getPathInfo(), "");
    tokenURL = externalRequestBase + "/oauth/token";
    authorizationURL = externalRequestBase + "/oauth/auth";
  }

  // Generate the OpenAPI document of a regular resource module
  public void generateOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) {
    // The module is created from the first row only. The result set must already be positioned on
    // a row when this method is called.
    oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;
    setOAuthURLs(request);
    try {
      // Each row describes one handler. Templates are keyed by uri_template, so later rows for the
      // same template add their handlers to the Template that was already created instead of
      // making a new one.
      do {
        if (module == null) {
          // Create a new module
          module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
          module.name = rs.getString("name");
          module.prefix = rs.getString("uri_prefix");
          module.comments = rs.getString("comments");
          module.status = rs.getString("status");
          // The security checker receives the current row together with the module, so it can look
          // at the protection columns of that row.
          module.isProtected = security.isModuleProtected(module, rs);
          module.setPayloadPrefix(module.prefix);
          if (module.isProtected) {
            this.containsSecuredEndpoints = true;
          }
        }

        // Try to find a matching template
        String tentativeTemplatePath = rs.getString("uri_template");
        // Rows with a null uri_template produce neither a template nor a handler, but they are
        // still consumed by the loop.
        if ((tentativeTemplatePath != null) && module.getTemplates().get(tentativeTemplatePath) == null) {
          // Create a new template
          Template template = new Template();
          template.uriTemplate = tentativeTemplatePath;
          template.priority = rs.getInt("priority");
          template.etagType = rs.getString("etag_type");
          template.etagQuery = rs.getString("etag_query");
          template.comments = rs.getString("template_comments");
          // A template inherits its module's protection, and the checker is asked about the
          // template only when the module itself is open.
          if (module.isProtected) {
            template.isProtected = true;
          } else {
            template.isProtected = security.isTemplateProtected(template, module, rs);
            if (template.isProtected) {
              this.containsSecuredEndpoints = true;
            }
          }
          module.getTemplates().put(tentativeTemplatePath, template);
        }

        if (tentativeTemplatePath != null) {
          Template template = module.getTemplates().get(tentativeTemplatePath);

          // Create a new Handler
          Handler handler = new Handler();
          handler.id = rs.getInt("handler_id");
          handler.method = rs.getString("method");
          handler.mimesAllowed = rs.getString("mimes_allowed");
          handler.comments = rs.getString("handler_comments");
          handler.sourceType = rs.getString("source_type");
          Clob clob = null;
          try {
            StringBuilder source = new StringBuilder();
            // The handler source is a CLOB column that is drained fully into a string. The CLOB is
            // freed in the finally block even when draining or parameter parsing fails.
            clob = rs.getClob("source");
            Reader stream = clob.getCharacterStream();
            StreamCopy.drain(stream, source);
            handler.source = source.toString();
            // For source types starting with "json", parameters parsed from the source are put in
            // first. An explicit parameter with the same bind name later replaces that entry,
            // because the parameters map is keyed by bind name.
            if (handler.sourceType.startsWith("json")) {
              List<Parameter> parametersFromQuery = sqlParams.getSQLParameters(handler.source);
              for (Parameter param : parametersFromQuery) {
                handler.parameters.put(param.bindName, param);
              }
            }
          } finally {
            if (clob != null) {
              clob.free();
            }
          }
          template.handlers.add(handler);

          // Add the explicitly defined handler parameters
          try (ResultSet paramsRs = (ResultSet) rs.getObject("params")) {
            // The nested params cursor comes back as a ResultSet through getObject and is closed
            // by the try-with-resources. Each parameter's order is the map size before it is
            // inserted, so a handler with 2 parameters already present gives its first explicit
            // parameter order 2.
            while (paramsRs.next()) {
              Parameter param = new Parameter();
              param.name = paramsRs.getString("name");
              param.bindName = paramsRs.getString("bind_variable_name");
              param.sourceType = paramsRs.getString("source_type");
              param.paramType = paramsRs.getString("param_type");
              param.accessMethod = paramsRs.getString("access_method");
              param.comments = paramsRs.getString("parameter_comments");
              param.order = handler.parameters.size();
              handler.parameters.put(param.bindName, param);
            }
          }

          // Add the binds of the source that are not defined as parameters
          List<Bind> binds = bindExtractor.getBinds(handler.source);
          for (Bind bind : binds) {
            String bindCandidate = bind.getName();
            boolean exists = handler.parameters.containsKey(bindCandidate);
            if (!exists) {
              Parameter param = new Parameter();
              param.bindName = bindCandidate;
              param.name = bindCandidate;
              param.comments = "Implicit parameter";
              param.paramType = "string";
              if (handler.method.equalsIgnoreCase("GET")) {
                param.sourceType = "query";
              } else {
                param.sourceType = "body";
              }
              param.accessMethod = bind.getMode().name();
              param.implicit = true;
              param.order = handler.parameters.size();
              handler.parameters.put(param.bindName, param);
            }
          }
        }
      } while (rs.next());
      // The module is written only after the whole result set has been consumed, because later
      // rows can still add handlers to templates that were created earlier.
      writeJSONSwagger(request, response, module);
    } catch (JSONIOException | SQLException | IOException e) {
      // JSON, SQL and I/O failures all surface as InternalServerException. Any JSON already
      // written to the response stays in place.
      throw new InternalServerException(e);
    }
  }

  // ORDS Objects
  class Payload {
    /**
     * name is the definition name used in $ref values. parameters is a TreeSet, so their order and
     * uniqueness follow Parameter's own ordering.
     */
    String name;
    Handler handler;
    TreeSet<Parameter> parameters;

    public Payload(Handler h, TreeSet<Parameter> p, String name) {
      this.handler = h;
      this.parameters = p;
      this.name = name;
    }

    /**
     * Equality looks only at the parameter sets and ignores name and handler. Two handlers with
     * identical body parameters therefore share one payload definition in
     * writeRequestBodyParameters.
     */
    @Override
    public boolean equals(Object other) {
      if (other == null) {
        return false;
      }
      Payload o = (Payload)other;
      return this.parameters.equals(o.parameters);
    }

    /**
     * The hash is kept consistent with equals by hashing the parameter set alone.
     */
    @Override
    public int hashCode() {
      return parameters.hashCode();
    }

    /**
     * Produces a bracketed list with one parameter per line, or an empty string when the parameter
     * set is null.
     */
    public String toString() {
      StringBuilder b = new StringBuilder();
      if (this.parameters != null) {
        b.append("[\n");
        for (Parameter p : this.parameters) {
          b.append("  {");
          b.append(p.toString());
          b.append("}\n");
        }
        b.append(']');
      }
      return b.toString();
    }
  }

  // Counts the written payload definitions so that their names stay unique
  class PayLoadCounter {
    /**
     * Starts at 1, and writeRequestBodyParameters only adds a numeric suffix once the value is
     * above 1. The first payload is named PREFIX_ITEM, the next distinct one PREFIX_ITEM_2, and so
     * on.
     */
    Integer payloadId = 1;

    /**
     * Called only when a new, non-batch payload is added, so reused payloads and batch payloads do
     * not use up a number.
     */
    public void increment() {
      payloadId = payloadId + 1;
    }
  }

  private boolean isPatchItem(Handler handler) {
    // The source type must match exactly, including case. isPatchQBE below follows the same rule
    // for the filter variant.
    return "object/action;type=patch".equals(handler.sourceType);
  }
  private boolean isPatchQBE(Handler handler) {
    return "object/action;type=patch_filter".equals(handler.sourceType);
  }

  // Try to find what to return in OpenAPI docs based on AutoREST SQL
  private void generateAutoRESTOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws JSONIOException, IOException {
    oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;
    // The OAuth URLs are refreshed from this request before any module is built.
    setOAuthURLs(request);
    try {
      // Only the first row's source type and object type choose the builder. Execute services on a
      // PACKAGE, PROCEDURE or FUNCTION get PL/SQL signatures, other execute types give 404, and
      // every other source type is treated as a table or view object. All comparisons ignore case.
      String sourceType = rs.getString("source_type");
      String type = rs.getString("type");
      
      if ("object/execute".equalsIgnoreCase(sourceType)) {
        if ("PACKAGE".equalsIgnoreCase(type)) {
          // Package
          module = getModuleForAutoRESTPackage(request, response, rs);
        } else if ("PROCEDURE".equalsIgnoreCase(type) || "FUNCTION".equalsIgnoreCase(type)) {
          module = getModuleForAutoRESTFunctionProcedure(request, response, rs);
        } else {
          // Can't serve type
          throw new NotFoundException();
        }
      } else {
        // Object
        module = getModuleForAutoRESTObject(request, response, rs);
      }
    } catch (SQLException e) {
      throw new InternalServerException(e);
    }
    // The chosen builder has already consumed the rows it needs, so writing starts from the
    // finished module.
    if (module != null) {
      writeJSONSwagger(request, response, module);
    }
  }

  // Try to find what to return in OpenAPI docs based on AutoREST SQL for database object
  private oracle.dbtools.rest.metadata.catalog.swagger.model.Module getModuleForAutoRESTObject(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
    // Try to find a AutoREST module that matches the given context root
    oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;
    // The template, handler and parameter cache are declared outside the row loop so that state
    // built from earlier rows carries over to later ones.
    Template template = null;
    Handler handler = null;
    // Holds the column parameters read for the first POST or PUT handler. Later POST or PUT
    // handlers copy it instead of reading their own params cursor.
    Map<String, Parameter> autoRESTParameters = null;

    try {
      do {
        if (module == null) {
          // Create a new module
          module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
          module.name = rs.getString("name");
          module.prefix = rs.getString("base_path");
          module.status = rs.getString("status");
          module.isAutoREST = true;
          module.isProtected = security.isModuleProtected(module, rs);
            // The schema is empty unless the database is version 23 or above and the described
            // source is a duality view. isDuality is simply whether that schema is non-empty.
            module.jsonSchema = fetchDBJSONSchema(rs);
            module.isDuality = ! module.jsonSchema.equals("");

          module.setPayloadPrefix(module.prefix);
          if (module.isProtected) {
            this.containsSecuredEndpoints = true;
          }
        }

        // Try to find a matching template
        String tentativeTemplatePath = rs.getString("pattern");
        // In auto-REST rows, a pattern of "." stands for the module root. Mapping it to "" lets
        // transformToOpenAPIUri produce the bare "/" path for it.
        if (".".equals(tentativeTemplatePath)) {      // Pattern under module is . Change it to empty
          tentativeTemplatePath = "";
        }

        if ((tentativeTemplatePath != null) && module.getTemplates().get(tentativeTemplatePath) == null) {
          // Create a new template
          template = new Template();
          template.uriTemplate = tentativeTemplatePath;
          if (module.isProtected) {
            template.isProtected = true;
          } else {
            template.isProtected = security.isTemplateProtected(template, module, rs);
            if (template.isProtected) {
              this.containsSecuredEndpoints = true;
            }
          }
          module.getTemplates().put(tentativeTemplatePath, template);
        }
        
        if (tentativeTemplatePath != null) {
          template = module.getTemplates().get(tentativeTemplatePath);

          // Create a new Handler
          handler = new Handler();
          handler.method = rs.getString("method");
          handler.sourceType = rs.getString("source_type");
          // These exact, case-sensitive source-type strings decide the MIME types, the column
          // parameters, the batch body parameter and the QBE query parameter below.
          boolean isBatchLoad = "object/action;type=batch".equals(handler.sourceType);
          boolean isCollection = "object/collection".equals(handler.sourceType);
          boolean isDeleteFilter = "object/action;type=delete_filter".equals(handler.sourceType);
          boolean isPatchItem = isPatchItem(handler);
          boolean isPatchQBE = isPatchQBE(handler);
          
          // Batch load normally accepts CSV. For duality views the allowed types are replaced by
          // JSON and newline-delimited JSON, which getOpenAPIConsumes later splits on commas.
          if (isBatchLoad) {
            handler.mimesAllowed = "text/csv";
              if (module.isDuality) {   //duality view
                  handler.mimesAllowed = "application/json,application/json; boundary=NL";
              }
          }
          // Both patch variants accept only the merge-patch JSON media type.
          if (isPatchItem || isPatchQBE) {
            handler.mimesAllowed = "application/merge-patch+json; charset=utf-8";
          }
          template.handlers.add(handler);

          // Add handler parameters (columns)
          if (("POST".equals(handler.method) && !isBatchLoad)|| "PUT".equals(handler.method)) {
            if (autoRESTParameters != null) {
              // Copy parameters from first handler
              handler.parameters.putAll(autoRESTParameters);
            } else {
              // The params cursor is read at most once for the whole module. Primary keys are also
              // collected into the module only in this pass, so they are not repeated for later
              // handlers.
              try (ResultSet paramsRs = (ResultSet) rs.getObject("params")) {
                while (paramsRs.next()) {
                  // Add parameter
                  Parameter param = new Parameter();
                  // Names are lowercased, and the map key is the member alias rather than the
                  // column name. A column whose alias differs from its name is therefore published
                  // under the alias.
                  param.name = paramsRs.getString("parsing_member").toLowerCase();
                  param.bindName = paramsRs.getString("member_alias").toLowerCase();
                  param.sourceType = "BODY";
                  param.paramType = paramsRs.getString("type");
                  param.order = paramsRs.getInt("order");
                  param.accessMethod = "IN";
                  // getInt returns 0 for SQL NULL, so members without a primary-key position fail
                  // the > 0 test and are not treated as keys.
                  Integer primaryKeyOrder = paramsRs.getInt("pk_order");

                  if (primaryKeyOrder != null && primaryKeyOrder > 0) {
                    param.primaryKeyOrder = primaryKeyOrder;
                    // Add to primary keys list
                    module.getPrimaryKyes().add(param);
                  }

                  handler.parameters.put(param.bindName, param);
                }
                // The cache is a separate copy, so later changes to this handler's map, such as
                // URI parameters added by appendSwaggerParametersToModel, do not reach the
                // handlers that copy from it.
                autoRESTParameters = new HashMap<String, Parameter>();
                autoRESTParameters.putAll(handler.parameters);
              }
              // Duality-view key columns are appended to the module's primary keys after any
              // member keys that were found above.
              this.getPrimaryKeysForDV(rs, module);
            }
          }
          // A batch POST gets a single string body parameter named batch_payload instead of the
          // column parameters.
          if ("POST".equals(handler.method) && isBatchLoad) {
            // Add the post input if it's batch load
            Parameter param = new Parameter();
            param.name = "batch_payload";
            param.bindName = "batch_payload";
            param.sourceType = "BODY";
            param.paramType = "string";
            param.accessMethod = "IN";

            handler.parameters.put(param.bindName, param);
          }
          
          // Since && binds more tightly than ||, this is true for exactly three pairs: GET on a
          // collection, DELETE on delete_filter and PATCH on patch_filter. Each of these gets a q
          // query parameter for the JSON filter.
          boolean createQBEParamDefinintion = "GET".equals(handler.method) && isCollection ||
                                              "DELETE".equals(handler.method) && isDeleteFilter || 
                                              "PATCH".equals(handler.method) && isPatchQBE;

          if (createQBEParamDefinintion) {
              // add query parameter
            Parameter param = new Parameter();
            param.name = "q";
            param.bindName = "q";
            param.sourceType = "query";
            param.comments = "JSON QBE parameter.";
            param.paramType = "string";
            param.accessMethod = "IN";

            handler.parameters.put(param.bindName, param);
          }
        }
      } while (rs.next());
      // The loop only stops when next() returns false, so every auto-REST row has been folded in
      // by the time the module is returned.
      return module;
    } catch (JSONIOException |SQLException e) {
      throw new InternalServerException(e);
    } 
  }



    /**
     * Reads the DV_PKS cursor, which exists only in the query used from version 23, so the same
     * version test guards the read. That query already keeps only columns with a non-zero key
     * position, in position order.
     */
    private void getPrimaryKeysForDV(ResultSet rs, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) throws SQLException {
        if (dbMajorVersion.intValue() >= 23) {
            try (ResultSet paramsRs = (ResultSet) rs.getObject("dv_pks")) {
                while (paramsRs.next()) {
                    // Add parameter
                    Parameter param = new Parameter();
                    // The JSON key name serves as both name and bind name, so duality-view keys
                    // are published under their JSON names rather than their column names.
                    String jsonKeyName = paramsRs.getString("json_key_name");
                    param.name = jsonKeyName;
                    param.bindName = jsonKeyName;
                    param.sourceType = "BODY";
                    param.paramType = paramsRs.getString("data_type");
                    param.accessMethod = "IN";
                    Integer primaryKeyOrder = paramsRs.getInt("position");
                    if (primaryKeyOrder != null && primaryKeyOrder > 0) {
                        param.primaryKeyOrder = primaryKeyOrder;
                        // Add to primary keys list
                        module.getPrimaryKyes().add(param);
                    }
                }
            }
        }
    }

  // Try to find what to return in OpenAPI docs based on AutoREST SQL for PL/SQL packages
  private oracle.dbtools.rest.metadata.catalog.swagger.model.Module getModuleForAutoRESTPackage(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
    // Try to find a AutoREST module that matches the given context root
    oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;
    // The procedure name, overload and template are worked out again for each row, because each
    // row describes one exposed procedure of the same package.
    Template template = null;
    Handler handler = null;
    String objectType = "";
    String objectSchema = "";
    String packageName = "";
    String procedureName = "";
    String pattern = "";
    Integer overload = null;

    try {
      do {
        // Package
        objectType = rs.getString("type");
        objectSchema = rs.getString("parsing_schema");
        packageName = rs.getString("name");
        pattern = rs.getString("pattern");
        procedureName = pattern;
        if (module == null) {
          // Create a new module
          module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
          module.name = packageName;
          module.prefix = rs.getString("base_path");
          module.isAutoREST = true;
          module.isExecute = true;
          module.isProtected = security.isModuleProtected(module, rs);
          module.jsonSchema = fetchDBJSONSchema(rs);

          module.setPayloadPrefix(module.prefix);
          if (module.isProtected) {
            this.containsSecuredEndpoints = true;
          }
        }

        // Rows that are not package execute services are skipped, but the loop still consumes
        // them.
        if ("object/execute".equalsIgnoreCase(rs.getString("source_type")) && "PACKAGE".equalsIgnoreCase(objectType)) {

          // The source holds the package-qualified name, and the pattern holds the procedure name
          // with an optional overload suffix. For example, source "EMP_PKG.GET_EMP" gives
          // "GET_EMP", and the pattern "GET_EMP/2" then leaves "/2", which becomes overload 2.
          // Both replacements are literal and case-sensitive.
          procedureName = rs.getString("source").replace(packageName + ".", "");
          String overloadString = pattern.replace(procedureName, "");
          // Cleared on each row, so a pattern without a slash suffix asks for the unnumbered
          // signature rather than the previous row's overload.
          overload = null;
          if (overloadString.contains("/")) {
            // overload
            overload = Integer.valueOf(overloadString.replace("/", ""));
          }

          // Try to find a matching template
          String tentativeTemplatePath = pattern;
          if (".".equals(tentativeTemplatePath)) {      // Pattern under module is . Change it to empty
            tentativeTemplatePath = "";
          }

          if ((tentativeTemplatePath != null) && module.getTemplates().get(tentativeTemplatePath) == null) {
            // Create a new template
            template = new Template();
            template.uriTemplate = tentativeTemplatePath;
            if (module.isProtected) {
              template.isProtected = true;
            } else {
              template.isProtected = security.isTemplateProtected(template, module, rs);
              if (template.isProtected) {
                this.containsSecuredEndpoints = true;
              }
            }
            module.getTemplates().put(tentativeTemplatePath, template);
          }
          
          if (tentativeTemplatePath != null) {
            template = module.getTemplates().get(tentativeTemplatePath);

            // Create a new Handler
            handler = new Handler();
            handler.method = rs.getString("method");
            handler.sourceType = rs.getString("source_type");
            boolean isExecute = "object/execute".equals(handler.sourceType);
            if (isExecute) {
              handler.mimesAllowed = "application/json";
            }

            // Add handler parameters (columns)

            List<Parameter> parameters = getParametersForFunction(packageName, objectSchema, procedureName, overload);
            for (Parameter parameter : parameters) {
              parameter.order = handler.parameters.size();
              handler.parameters.put(parameter.bindName, parameter);
            }

            template.handlers.add(handler);
          }
        }
      } while (rs.next());
      return module;
    } catch (SQLException e) {
      throw new InternalServerException(e);
    } 
  }

  // Try to find what to return in OpenAPI docs based on AutoREST SQL for standalone PL/SQL functions and procedures
  private oracle.dbtools.rest.metadata.catalog.swagger.model.Module getModuleForAutoRESTFunctionProcedure(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
    // Try to find a AutoREST module that matches the given context root
    oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;
    Template template = null;
    Handler handler = null;
    String objectSchema = "";
    String procedureName = "";
    String pattern = "";
    Integer overload = null;

    try {
      // Only the current row is read. A standalone function or procedure yields exactly one
      // template and one handler.
      objectSchema = rs.getString("parsing_schema");
      procedureName = rs.getString("name");
      pattern = rs.getString("pattern");

      if (module == null) {
        // Create a new module
        module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
        module.name = procedureName;
        module.prefix = rs.getString("base_path");
        module.isAutoREST = true;
        module.isExecute = true;
        module.isProtected = security.isModuleProtected(module, rs);
          module.jsonSchema = fetchDBJSONSchema(rs);

        module.setPayloadPrefix(module.prefix);
        if (module.isProtected) {
          this.containsSecuredEndpoints = true;
        }
      }

      template = new Template();
      // Unlike the object and package builders, the pattern is used unchanged here, so "." is not
      // mapped to "".
      template.uriTemplate =  pattern;
      if (module.isProtected) {
        template.isProtected = true;
      } else {
        template.isProtected = security.isTemplateProtected(template, module, rs);
        if (template.isProtected) {
          this.containsSecuredEndpoints = true;
        }
      }
      // Create a new Handler
      handler = new Handler();
      handler.method = rs.getString("method");
      handler.sourceType = rs.getString("source_type");
      boolean isExecute = "object/execute".equals(handler.sourceType);
      if (isExecute) {
        handler.mimesAllowed = "application/json";
      }
      

      // Add handler parameters (columns)

      List<Parameter> parameters = getParametersForFunction(procedureName, objectSchema, null, overload);
      for (Parameter parameter : parameters) {
        parameter.order = handler.parameters.size();
        handler.parameters.put(parameter.bindName, parameter);
      }
      
      template.handlers.add(handler);
      module.getTemplates().put(template.uriTemplate, template);

      return module;
    } catch (SQLException e) {
      throw new InternalServerException(e);
    } 
  }

  /**
   * 
   * @param packageName The package name, or the name of a standalone procedure/function
   * @param schemaName The schema of the package or procedure/function
   * @param procedureName The name of the procedure/function inside a package. Must be null for standalone functions and procedures
   * @param overload
   * @return
   */
  private List<Parameter> getParametersForFunction(String packageName, String schemaName, String procedureName, Integer overload) {
    // Stays empty, and the handler gets no parameters, unless the metadata lookup returns exactly
    // one program.
    List<Parameter> parameters = new ArrayList<>();
    
    try {
      Map<ProgMetadata.ProgIdentifier, ProgMetadata> programMap = MetadataUtil.getProgMetadata(conn, packageName, schemaName, procedureName, null);

      if (programMap != null && programMap.size() == 1) {
        JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();

          // Only a single matching program is processed
          for (Map.Entry<ProgMetadata.ProgIdentifier, ProgMetadata> programEntry : programMap.entrySet()) {
            ProgMetadata programMetatdata = programEntry.getValue();
            // The overload number picks one signature. For a pattern without an overload suffix
            // the value is null.
            SigMetadata sigMetadata = programMetatdata.getSignature(overload);
            // Argument positions run from the minimum to the maximum position inclusive. If either
            // bound is null, the signature contributes no parameters.
            if (sigMetadata.getMinArgPosition() != null && sigMetadata.getMaxArgPosition() != null) {
              for (int paramPos = sigMetadata.getMinArgPosition().intValue(); paramPos <= sigMetadata.getMaxArgPosition().intValue(); paramPos ++) {
                ArgMetadata argMetadata = sigMetadata.getArgument(paramPos);
                NamedValue<TypeMetadata> namedMetadata = factory.extractTypeMetadata(argMetadata);
                TypeMetadata typeMetadata = namedMetadata.getValue();
                String datatype = typeMetadata.get_data_type();
                BindingMode bindingMode = argMetadata.getMode();
                String argumentName = namedMetadata.getName();
                
                // A function's return value has no argument name, so it is given the fixed name
                // "~RET", which is lowercased along with all other names below.
                if (argumentName == null && bindingMode == BindingMode.RETURN) {
                  argumentName = "~RET";
                }

                // Create parameter
                Parameter param = new Parameter();
                final String paramName = argumentName.toLowerCase();
                param.name = paramName;
                param.bindName = paramName; 
                param.paramType = datatype;
                param.isAutoREST = true;
                param.implicit = false;
                // The binding mode's enum name becomes the access method that writeResponses and
                // writeRequestBodyParameters later search for IN, OUT and RETURN.
                param.accessMethod = bindingMode.name();
                param.sourceType = "BODY";

                parameters.add(param);
              }
            }
        }
      }
      return parameters;
    } catch (SQLException e) {
      // SQL failures are converted by the shared JDBC response-exception mapper and thrown, rather
      // than wrapped in InternalServerException.
      throw JDBCServletResponseExceptions.handle(e);
    }
  }
  private String fetchDBJSONSchema(final ResultSet rs) throws SQLException {
      // Stays empty below version 23, because the older query has no json_schema column, and also
      // when the described schema is not a duality view.
      String JSONSchema = "";
      if (dbMajorVersion.intValue() >= 23) {
          String candidateJSONSchema = rs.getString("json_schema");
          if (isValidJSONSchema(candidateJSONSchema)) {
              JSONSchema = candidateJSONSchema;
          }
      }
          return JSONSchema;
  }

    // A JSON schema is only accepted when it describes a duality view
    public boolean isValidJSONSchema(String rawSchema) {
        // A plain substring test on the compact text. A schema containing
        // "dbObjectType":"dualityView" without spaces is accepted, while the same pair with a
        // space after the colon is rejected, and null or empty input is never valid.
        boolean isValidJSONSchema = false;
        if (! NullOrEmpty.nullOrEmpty(rawSchema)) {
            isValidJSONSchema = rawSchema.contains("\"dbObjectType\":\"dualityView\"");
        }
        return isValidJSONSchema;
    }

  /**
   * Returns true as soon as one parameter has source type body in any letter case and an access
   * method whose text contains IN. The loop stops at that first match.
   */
  protected boolean hasBodyParameters(Handler handler) {
    boolean hasBodyParameters = false;
    if (handler != null && !handler.parameters.isEmpty()) {
      String key;
      Parameter p;
      for (Iterator<String> iterator = handler.parameters.keySet().iterator(); iterator.hasNext(); ) {
        key = iterator.next();
        p = handler.parameters.get(key);
        hasBodyParameters = p.sourceType.equalsIgnoreCase("body");
        hasBodyParameters = hasBodyParameters && p.accessMethod.contains("IN");
        if (hasBodyParameters) {
          break;
        }
      }
    }
    return hasBodyParameters;
  }
  
  /**
   * Protected so that a subclass can write a different version marker at the top of the document.
   */
  protected void addStandardVersion(JSONWriter json) {
    json.property("swagger", "2.0");
  }


  protected void addServerInformation(JSONWriter json, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, HttpServletRequest request) {
      // Add info
      json.propertyName("info");
      json.startObject();
      json.property("title", "ORDS generated API for " + module.name);
      JSONUtilities.includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));

      json.property("version", "1.0.0");
      json.endObject();

      // Add host
      String uri = request.getRequestURL().toString();
      String contextPath = request.getContextPath();
      String scheme = request.getScheme();

      // get the part between the scheme and the context path
      String host = uri.substring(0, uri.indexOf(contextPath)).replaceFirst(scheme + "://", "");
      String ct = request.getContextPath();
      json.property("host", host);
      // The base path is the context path followed by the module prefix with one trailing slash
      // dropped. For example, context "/ctx" and prefix "/emp/" give "/ctx/emp".
      String basePath = ct;
      if (module.prefix.endsWith("/")) {
        basePath += module.prefix.substring(0, module.prefix.length() - 1);
      } else {
        basePath += module.prefix;
      }
      json.property("basePath", basePath);
      // Add schemes
      json.propertyName("schemes");
      json.startArray();
      json.value(request.getScheme());
      json.endArray();

      // Add produces
      json.propertyName("produces");
      json.startArray();
      json.value("application/json");
      json.endArray();
  }

  // Generate JSON Swagger from the outpu of a module
  @Override
  public void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) 
      throws JSONIOException, IOException {
    // These three collections are shared across all handlers of the module. Definitions gathers
    // the complex parameter types, payloads removes duplicate request bodies, and the counter
    // keeps payload names unique.
    TreeSet<RawOracleType> definitions = new TreeSet<RawOracleType>();   //keeps extracted raw parameters
    List<Payload> payloads = new ArrayList<Payload>();
    PayLoadCounter payloadCounter = new PayLoadCounter();
    // The writer goes straight to the response. The content type is set by setResponseContentType
    // once the whole document has been written.
    JSONWriter json = this.json.jsonWriter(response.getWriter());
    json.startObject();
    addStandardVersion(json);
    //addtional server information
      addServerInformation(json, module, request);

      // Append additional Information to module
    appendSwaggerInformationToModule(module);
      // Add paths
    json.propertyName("paths");
    //open paths

    json.startObject();
      // Collects the MIME types of every non-GET handler across all templates. They are handed to
      // writeDefinitions, which passes them to the writeBodies hook.
      List<String> consumesOpenAPI3 = new ArrayList<String>();  //keeps mime types referenced in current module in order to use it to write definitions
    for (Template template : module.getTemplates().values()) {
      String pattern = "";
      // Adds the leading slash Swagger paths require. The naked URI "" that transformToOpenAPIUri
      // produces for an empty template becomes "/".
      if (template.uriTemplate != null && template.uriTemplate.startsWith("/")) {
        pattern = template.uriTemplate;
      } else {
          pattern = "/" +  template.uriTemplate;
      }
      json.propertyName(pattern);
      // Handlers appear as methods
      json.startObject();
      for (Handler handler : template.handlers) {
        TreeSet<Parameter> payload = new TreeSet<Parameter>();
        // The handler's method, lowercased, is the operation key, for example "get" or "post".
        json.propertyName(handler.method.toLowerCase());

        json.startObject(); // method
         
        String handlerDescription = getMethodDescription(handler, module);
        json.property("description", handlerDescription);

          
          //write security references
          if(template.isProtected) {
            // The security references are written only for protected templates. Module protection
            // has already been copied into each template during gathering.
            writeSecurityReferences(json);
          }
        if (shouldWriteProduces()) {
          // Returns null for plsql/block sources, and in that case the produces array is left out
          // for that operation.
          String produces = getOpenAPIMime(handler.sourceType, handler.source);
          if (produces != null) {
            json.propertyName("produces");
            json.startArray();
            json.value(produces);
            json.endArray();
          }
        }

        // Add the responses
        json.propertyName("responses");
        // Statuses and schemas are written before the parameters, and any complex response types
        // they meet are added to the shared definitions set.
        writeResponses(json, handler, definitions, module);

          // GET handlers neither write consumes nor add to the module-wide list, but their
          // consumes list is still passed on to the parameter writer.
          List<String> consumes = getOpenAPIConsumes(handler.mimesAllowed);
          //keep all mimes referenced by the apis
          if (!"GET".equalsIgnoreCase(handler.method)) {
              consumesOpenAPI3.addAll(consumes);
              writeConsumes(json, consumes);
          }
          
        writeRequestBodyParameters(json, module, handler, definitions, payloads, payload, payloadCounter, consumes);

        json.endObject(); // endMethod
      }
      json.endObject();// endTemplate
      // end handlers
    }
    // Definitions come after all paths, because the payloads and types they describe are gathered
    // while the paths are written.
    json.endObject(); // end paths ------

    //dbms_json_schema for duality views
      String payloadSchema = getAutoRESTJSONSchema(module);

    // Add definitions
    writeDefinitions(json, definitions, payloads, consumesOpenAPI3, payloadSchema, module.getPrimaryKyes(), module.getPayloadPrefix() + "_ITEM");

    // End swagger definition
    json.endObject();

    // Set content type
    setResponseContentType(response);
  }

  /**
   * Only auto-REST modules can carry a duality-view schema. Returning empty makes
   * writeDefinitionsAndPayloads fall back to per-type and per-payload definitions.
   */
  protected String getAutoRESTJSONSchema(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
      //if 23ai and a duality view, the JSON schema is in the query results
      String jsonSchema = "";
      if (module.isAutoREST) {
          jsonSchema = module.jsonSchema;
      }
      return jsonSchema;
  }

  /**
   * Lists four alternative schemes, each with an empty scope list. The names must match the
   * entries that the subclass's writeSecurityDefinitions declares, since Swagger resolves security
   * requirements by those names.
   */
  protected void writeSecurityReferences(JSONWriter json) {
    json.propertyName("security");
    json.startArray();
      json.startObject();//security option 1 basic
          json.propertyName("BasicAuth");
          json.startArray();
          json.endArray();
      json.endObject();
      json.startObject();//OAuth2Implicit
        json.propertyName("OAuth2Implicit");
          json.startArray();
          json.endArray();
      json.endObject();
      // OAuth Code
      json.startObject();
      json.propertyName("OAuth2Code");
          json.startArray();
          json.endArray();
      json.endObject();
      // OAuth Client Credentials
      json.startObject();
      json.propertyName("OAuth2ClientCredentials");
          json.startArray();
          json.endArray();
      json.endObject();
    json.endArray();
  }

  /**
   * Called after the document is written, so subclasses decide the media type of the generated
   * document.
   */
  protected abstract void setResponseContentType(HttpServletResponse response); 

  /**
   * A hook that lets subclasses turn off the per-operation produces array. The base class always
   * writes it when a MIME type is known.
   */
  protected boolean shouldWriteProduces() {
    return true;
  }

  protected void writeRequestBodyParameters(JSONWriter json, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, Handler handler, TreeSet<RawOracleType> definitions, List<Payload> payloads, TreeSet<Parameter> payload, PayLoadCounter payloadCounter, List<String> consumes) {
    // Handlers without parameters write no parameters array at all.
    if (!handler.parameters.isEmpty()) {
    json.propertyName("parameters");
    //Open parameters structure
    json.startArray();
      List<Parameter> implicit = new ArrayList<Parameter>();
      Boolean hasImplicitBodyParams = false;
      Boolean hasExplicitBodyParams = false;
      Boolean hasURIParams = true;//optimization. Always consider URI.

      // Sorts every parameter into one of two groups. Implicit ones go into a list that may become
      // individual entries, and explicit IN ones go into the sorted payload set. Explicit complex
      // types are recorded so that their definitions get written.
      for (Parameter param : handler.parameters.values()) {
        // Explicit parameters and implicit query parameters
        if ((!param.implicit) || (param.implicit && param.sourceType.equals("query"))) {
          if (param.accessMethod.contains("IN")) {
            if (param.implicit) {
              implicit.add(param);
              hasImplicitBodyParams = true;
            } else {
              hasExplicitBodyParams = true;
              payload.add(param);
              if (!types.isSimpleType(param) && !types.isCursorType((param))) {
                definitions.add(new RawOracleType(param.paramType, param));
              }
            }
          }
        } else if (param.implicit && param.accessMethod.contains("IN") && "body".equalsIgnoreCase(param.sourceType)) { // Add implicit body params
          hasImplicitBodyParams = true;
          implicit.add(param);
        } else if (param.implicit && param.accessMethod.contains("IN") && "URI".equalsIgnoreCase(param.sourceType)) { // Add implicit URI params
          hasURIParams = true;
          implicit.add(param);
        }
      }
      if (hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams) {
        // When a non-GET handler has any body input, its body inputs are described by one payload
        // schema instead of one entry each. URI parameters are still written individually.
        boolean shouldWritePayload = (!"GET".equalsIgnoreCase(handler.method) && hasBodyParameters(handler));

        //write parameters here
        //  names, types and specific data per OpenAPI specifications
        for (Parameter impl: implicit) {
          if (impl.sourceType.equalsIgnoreCase("body") || impl.sourceType.equalsIgnoreCase("uri") || impl.sourceType.equalsIgnoreCase("query")) {
            // URI parameters are always written individually, even when a payload exists. Other
            // implicit parameters are written individually only when there is no payload, and
            // otherwise they join the payload set.
            if ((!shouldWritePayload) || impl.sourceType.equalsIgnoreCase("uri")) {// do not write as param for URI even if body, only for DPLs
              json.startObject();
              String in = getOpenAPIIn(impl, handler);
              json.property("name", impl.name);
              json.property("in", in);

              // Swagger requires path parameters to be marked as required.
              if ("path".equals(in)) {
                json.propertyName("required");
                json.value(Boolean.valueOf(true));
              }
              //implicit parameters are wraped into strings for now
              json.property("type", "string");
                if (impl.comments != null && impl.comments.length() > 0) {
                    json.property("description", Text.escapeHtml(impl.comments));
                }
                else {  // try to update description for body, add pk for dv
                    // Implicit parameters without comments in auto-REST modules that have keys get
                    // a key list as their description, for example "Primary key(s):  id,dept".
                    // Otherwise the description is "implicit".
                    if (module.isAutoREST && module.getPrimaryKyes().size() > 0) {
                      String sentence = buildPrimaryKeysSentence(module);
                      json.property("description", sentence);
                    } else {
                      json.property("description", "implicit");
                    }
                }

              JSONUtilities.includeIfExists(json, "pattern", impl.pattern);
              json.endObject();
            } else {
              // deal with parms in payload
              payload.add(impl);
            }
          }
        }
        // Walks the explicit inputs together with any implicit ones that were moved into the set
        // above. Body and URI entries are skipped here when a payload schema will cover them.
        for (Parameter expl : payload) {
          if (expl.sourceType.equalsIgnoreCase("body") || expl.sourceType.equalsIgnoreCase("uri")) {
            if (shouldWritePayload) {
              // all params are collected in payload anyway
              continue;
            }
            // Explicit URI inputs become required path parameters with the mapped type and any
            // pattern for that type.
            if (expl.accessMethod.equalsIgnoreCase("IN") && expl.sourceType.equalsIgnoreCase("URI")) {
              //write parameter
              json.startObject();
              json.property("name", expl.name);
              JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));
              JSONUtilities.includeIfExists(json, "type", getOpenAPIType(expl.paramType));
              JSONUtilities.includeIfExists(json, "pattern", this.types.getSimpleTypePattern(expl.paramType));
              json.propertyName("required");
              json.value(Boolean.valueOf(true));
              json.endObject();
              continue;
            }
            if (this.types.isSimpleType(expl)) {
              json.startObject();
              json.property("name", expl.name);
              JSONUtilities.includeIfExists(json, "type", getOpenAPIType(expl.paramType));
              JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));
              JSONUtilities.includeIfExists(json, "pattern", this.types.getSimpleTypePattern(expl.paramType));
            } else {
              // Complex types are written as an object keyed by the parameter name that holds a
              // $ref to the type's definition.
              json.startObject();
              json.propertyName(expl.name);
              json.startObject();
              json.property("$ref", getDefinitionsPrefix() + expl.paramType);
              json.endObject();
            }
            json.endObject();
          } else if (this.types.isSimpleType(expl)) {
            json.startObject();
            json.property("name", expl.name);
            JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));
            JSONUtilities.includeIfExists(json, "type", getOpenAPIType(expl.paramType));
            JSONUtilities.includeIfExists(json, "pattern", this.types.getSimpleTypePattern(expl.paramType));
            JSONUtilities.includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(expl.comments));
            json.endObject();
          } else {
            json.startObject();
            json.propertyName(expl.name);
            json.startObject();
            json.property("$ref", getDefinitionsPrefix() + expl.paramType);
            json.endObject();
            json.endObject();
          }
        }

        // The payload name is the module prefix plus _BATCHLOAD or _ITEM, plus a counter suffix
        // after the first payload. A payload equal to an earlier one takes the earlier name, so
        // its definition is written only once.
        if (shouldWritePayload && !handler.parameters.isEmpty()) {
          StringBuilder payloadName = new StringBuilder(module.getPayloadPrefix());
          payloadName.append("_");
          boolean isBatchLoad = "object/action;type=batch".contentEquals(handler.sourceType);
          if (isBatchLoad) {
            payloadName.append("BATCHLOAD");
          } else {
            payloadName.append("ITEM");
          }
          if (payloadCounter.payloadId.intValue() > 1) {
            payloadName.append("_");
            payloadName.append(payloadCounter.payloadId);
          }
          Payload candidate = this.new Payload(handler, payload, payloadName.toString());
          if (payloads.contains(candidate)) {
            candidate = payloads.get(payloads.indexOf(candidate));
          } else if (!isBatchLoad) {
              payloads.add(candidate);
              payloadCounter.increment();
          }

          json.startObject();
          json.property("name", "payload");
          json.property("in", "body");

          json.propertyName("required");
          json.value(Boolean.valueOf(true));

          json.propertyName("schema");
          json.startObject();
            // For batch loads the schema object stays empty, because the body may be CSV or JSON.
            if (!isBatchLoad) {   // we don't write body for batch load, support for csv and json
                json.property("$ref", getDefinitionsPrefix() + candidate.name);
            }
          json.endObject();

          json.endObject();
        }
      }
      //close parameters
    json.endArray();
    }
  }
  protected String buildPrimaryKeysSentence(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
    // Joins the key names with commas and then drops the last character. Keys id and dept give
    // "Primary key(s):  id,dept". The only caller checks first that the list is not empty.
    StringBuilder pkSentence = new StringBuilder("Primary key(s):  ");

    for (Parameter pkParam: module.getPrimaryKyes()) {
      pkSentence.append(pkParam.name);
      pkSentence.append(",");
    }

    pkSentence.delete(pkSentence.length() - 1, pkSentence.length());

    return pkSentence.toString();
  }

  /**
   * Maps the handler method to the documented statuses. POST gives 201, or 200 for batch loads;
   * DELETE gives 204; PUT gives both 201 and 200; PATCH gives 200; and any other method, GET
   * included, gives 200.
   */
  public List<Pair<Integer, String>> getResponseStati(Handler handler) {
    List<Pair<Integer, String>> stati = new ArrayList<Pair<Integer, String>>();

      //start generating specialized statuses
      if ("POST".equalsIgnoreCase(handler.method)) {
          // The source-type test is exact and case-sensitive, unlike the method test around it.
          if (handler.sourceType.equals("object/action;type=batch")) {
              stati.add(Pair.pair(Integer.valueOf(200), "The status of the processed records."));
          } else {
              stati.add(Pair.pair(Integer.valueOf(201), "The successfully created record."));
          }
      } else if ("DELETE".equalsIgnoreCase(handler.method)) {
      stati.add(Pair.pair(Integer.valueOf(204), "Deleted result."));

    } else if ("PUT".equalsIgnoreCase(handler.method)) {
      stati.add(Pair.pair(Integer.valueOf(201), "The successfully created record."));
      stati.add(Pair.pair(Integer.valueOf(200), "The successfully updated record."));

    }
    else if ("PATCH".equalsIgnoreCase(handler.method)) {
        stati.add(Pair.pair(Integer.valueOf(200), "Patched successfully."));

      } else {
      stati.add(Pair.pair(Integer.valueOf(200), "The queried record."));
    }

    return stati;
  }

  private String getMethodDescription(Handler handler, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
    // Handler comments, escaped with markdown kept, take precedence over the generated text.
    if (!NullOrEmpty.nullOrEmpty(handler.comments)) {
      return Text.escapeHtmlKeepMarkdown(handler.comments);
    }

    StringBuilder desc = new StringBuilder("");
    // GET on a source type ending in "collection" for module emp gives "Retrieve records from
    // emp". PATCH and any other method not listed get just the module name.
    if ("GET".equalsIgnoreCase(handler.method)) {
      if (handler.sourceType.endsWith("collection")) {
        desc.append("Retrieve records from ");
      } else {
      desc.append("Retrieve a record from ");
    }
    } else if ("POST".equalsIgnoreCase(handler.method)) {
        if (handler.sourceType.equals("object/action;type=batch")) {
            desc.append("Create new records on ");
        } else {
      desc.append("Create a new record on ");
    }
    } else if ("PUT".equalsIgnoreCase(handler.method)) {
        desc.append("Create or update a record on ");
    } else if ("DELETE".equalsIgnoreCase(handler.method)) {
        desc.append("Remove a record from ");
    }
    desc.append(module.name);
    return Text.escapeHtmlKeepMarkdown(desc.toString());
  }

  public void writeStatus(JSONWriter json, Handler handler, TreeSet<RawOracleType> definitions, Pair<Integer, String> status, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
    json.propertyName(status.first().toString());
    json.startObject();
    json.property("description", status.second());
    // A 204 status gets only a description with no schema, because a deleted resource returns no
    // body.
    if (status.first().intValue() != 204) {
      writeStatusContent(json, handler, definitions, module);
    }
    json.endObject();
  }

  /**
   * Chooses one of three schema shapes from the module kind, the handler's source type and its
   * parameter count. The threshold is one parameter, which is the size an auto-REST GET collection
   * has when it carries only the q parameter.
   */
  public void writeStatusContent(JSONWriter json, Handler handler, TreeSet<RawOracleType> definitions, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
    writeStatusContentStart(json);

    json.propertyName("schema");
    json.startObject();

        boolean isBatch = "object/action;type=batch".equals(handler.sourceType);
        Integer autoRESTMinParamSize = Integer.valueOf(1);
        boolean isItem = handler.sourceType.endsWith("/item");
    boolean isCollection = handler.sourceType.endsWith("/collection");
        // Auto-REST handlers with more than one parameter, item handlers and patch-item handlers
        // all reference the single PREFIX_ITEM definition. That is the name of the first payload
        // and the name given to a duality-view schema in writeDefinitions.
        if (module.isAutoREST && (handler.parameters.size() > autoRESTMinParamSize.intValue() || isItem || isPatchItem(handler))) {

            if (isBatch) {//needs to be handled differently, cvs no schema
                json.property("type", "string");
            }else {//regular case
                json.property("$ref", getDefinitionsPrefix() + module.getPayloadPrefix() + "_ITEM");
            }
    } else if (module.isAutoREST && (handler.parameters.size() == autoRESTMinParamSize.intValue() || isCollection) && "GET".equals(handler.method)) {
      // For autoREST when no columns are returned we return the whole module
      json.property("type", "object");
      json.propertyName("properties");
      json.startObject();
      json.propertyName("items");
      json.startObject();
      json.property("type", "array");
      json.propertyName("items");
      json.startObject();
      json.property("$ref", getDefinitionsPrefix() + module.getPayloadPrefix() + "_ITEM");
      json.endObject();
      json.endObject();
      json.endObject();
    } else {
      json.property("type", "object");
      json.propertyName("properties");
      json.startObject();

      // For hand-written GET collections, the listed properties are nested inside the items array
      // objects instead of sitting at the top level.
      boolean isGetJSONCollection = "GET".equals(handler.method) && isCollection;
      if (isGetJSONCollection) {
        json.propertyName("items");
        json.startObject();
        json.property("type", "array");
        json.propertyName("items");
        json.startObject();
        //add additional attributes
        json.property("type", "object");
        json.propertyName("properties");
        json.startObject();
      }
      
      // A patch by filter reports how many rows it updated as a numeric rowsUpdated property.
      if (module.isAutoREST && isPatchQBE(handler)) {
        json.propertyName("rowsUpdated");
        json.startObject();
        json.property("type", "number");
        json.endObject();
      }
      
      for (Parameter param : handler.parameters.values()) {
        if (types.isExcludedComplexType(param)) {
          continue;
        }
        // Only explicit parameters with source RESPONSE and access method OUT become response
        // properties. Cursor types are expanded by the types helper, and other complex types are
        // referenced and also added to the definitions.
        if (!param.implicit && param.sourceType.equalsIgnoreCase("RESPONSE") && param.accessMethod.equals("OUT")) {
          json.propertyName(param.name);
          if (types.isCursorType((param))) {
            types.handleComplexOutType(json, param.paramType, param);
          } else if (!types.isSimpleType(param)) {
            json.startObject();
            json.property("$ref", getDefinitionsPrefix() + param.paramType);
            json.endObject();

            definitions.add(new RawOracleType(param.paramType, param));
          } else {
            json.startObject();
            json.property("type", getOpenAPIType(param.paramType));
            json.endObject();
          }
        }
      }

      // Closes the three objects that were opened for the collection wrapper, in reverse order.
      if (isGetJSONCollection) {
        json.endObject(); // properties
        json.endObject(); // array items
        json.endObject(); // items
      }

      json.endObject(); // properties
    }

    json.endObject(); // schema

    writeStatusContentEnd(json);
  }

  /**
   * Together with writeStatusContentStart, a hook around the schema object. The base class writes
   * nothing, so the schema sits directly in the status object as Swagger 2.0 expects.
   */
  protected void writeStatusContentEnd(JSONWriter json) {
    // Default does nothing
  }

  protected void writeStatusContentStart(JSONWriter json) {
    // Default does nothing
  }

  /**
   * Ordinary modules use the status table from getResponseStati. Execute modules get a single 200
   * response whose properties are the OUT and RETURN arguments.
   */
  public void writeResponses(JSONWriter json, Handler handler, TreeSet<RawOracleType> definitions, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
    json.startObject();
    // Handle CRUD methods statuses
    if(!module.isExecute) {
    List<Pair<Integer, String>> stati = getResponseStati(handler);
    for (Pair<Integer, String> status : stati) {
      writeStatus(json, handler, definitions, status, module);
    }
    } else {
      // For objects/execute
      json.propertyName("200");
      json.startObject();
      json.property("description", "Result of execution.");

      // Otherwise, only output parameters or return values are expected
      Boolean wrapCreated = Boolean.valueOf(false);
      for (String key : handler.parameters.keySet()) {
        Parameter param = handler.parameters.get(key);
        // Any access method whose text contains OUT counts, so arguments that are both input and
        // output are listed as well. A RETURN argument is written with an empty schema object.
        if ("RETURN".equalsIgnoreCase(param.accessMethod) || param.accessMethod.contains("OUT")) {
          if (!wrapCreated) {
            writeStatusPrefixResponse(json);
          }
          json.propertyName(param.name.toLowerCase());
          if (param.accessMethod.contains("OUT")) {
            types.handleComplexOutType(json, param.paramType, param);
          } else {
            json.startObject();
            json.endObject();
          }

          wrapCreated = Boolean.valueOf(true);
        }
      }
      if (wrapCreated) {
        writeStatusPosfixResponse(json);
      }
      json.endObject();
    }
    json.endObject();
  }

  /**
   * Opens four nested objects that writeStatusPosfixResponse closes. The two must always be called
   * as a pair.
   */
  private void writeStatusPrefixResponse(JSONWriter json) {
    json.propertyName("content");
    json.startObject();
    json.propertyName("application/json");
    json.startObject();
    json.propertyName("schema");
    json.startObject();
    json.property("type", "object");
    json.propertyName("properties");
    json.startObject();
  }

  private void writeStatusPosfixResponse(JSONWriter json) {
    json.endObject(); // properties
    json.endObject(); // schema
    json.endObject(); // application/json
    json.endObject(); // content
  }

  private void appendSwaggerInformationToModule(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
    // Replace every template by the OpenAPI URIs derived from it
    Map<String, Template> newTemplates = new TreeMap<String, Template>();
    
    // Rebuilds the templates into a TreeMap keyed by the transformed URI, so paths come out
    // sorted. The first URI stays with the original template, and every extra URI produced by
    // optional parameters gets a deep copy.
    for (Template template : module.getTemplates().values()) {
      
      TransformedURIEntity entity = transformToOpenAPIUri(template.uriTemplate);
      List<SwaggerURIParameter> uriParams = entity.getParameters();
      List<String> uris = entity.getURIs();
      // The first item is the "naked" URI
      int uriIndex = 0;
      template.uriTemplate = uris.get(0);
      newTemplates.put(template.uriTemplate, template);
      for (int i = 1; i < uris.size(); i++){
        // Copies are taken before URI parameters are added to the original, so each copy receives
        // only the parameters that appear in its own URI.
        Template copy = template.deepCopy();
        copy.uriTemplate = uris.get(i);
        appendSwaggerParametersToModel(uriParams, copy);
        newTemplates.put(copy.uriTemplate, copy);
      }
      // For the original, which now holds the naked URI, only parameters whose {name} occurs in
      // that URI are added. A URI without placeholders gains none.
      appendSwaggerParametersToModel(uriParams, template);
    }
    module.setTemplates(newTemplates);

  }

  /*
   * Add the parameters transformed to URI parameters
   */
  private void appendSwaggerParametersToModel(List<SwaggerURIParameter> uriParams, Template template) {
    // A URI parameter applies to a template only if its {name} appears in the template's URI. Then
    // every handler of that template loses the parameters named by the compound names and gains
    // one implicit STRING parameter from the URI.
    for (SwaggerURIParameter param : uriParams) {
      if (template.uriTemplate.contains("{" + param.getName() + "}")) {
        for (Handler handler : template.handlers) {
          
          if (param.names != null){
            for (String item : param.names) {
              handler.parameters.remove(item);
            }
          }
          
          Parameter p = new Parameter();
          p.name = param.getName();
          p.bindName = param.getName();
          p.accessMethod = "IN";
          p.implicit = true;
          p.paramType = "STRING";
          p.sourceType = "URI";
          p.pattern = param.getPattern();
          p.order = handler.parameters.size();
          // Starts empty and, for compound parameters, lists the covered names. Names ["a", "b"]
          // give "a,b", which writeRequestBodyParameters then uses as the description.
          p.comments = "";
          if (param.names != null){
            for (String compoundEntry : param.names) {
              p.comments += compoundEntry + ",";
            }
            // Remove last comma
            if (p.comments != null && p.comments.length() > 1) {
              p.comments = p.comments.substring(0, p.comments.length() - 1);
            }            
          }
          handler.parameters.put(param.getName(), p);
        }
      }
    }
  }

  protected void writeDefinitions(JSONWriter json, Set<RawOracleType> rawOracleTypes, List<Payload> payloads, List<String> consumes, String payloadSchema, List<Parameter> primaryKeys, String payloadSchemaName) {
    // Definitions are skipped only when there are no complex types, no payloads and no secured
    // endpoints. Security definitions are written only in the branch that writes definitions.
    if (skipDefinitions(rawOracleTypes, payloads) && !this.containsSecuredEndpoints) {
      return;
    }
    json.propertyName("definitions");
    json.startObject();
    writeDefinitionsAndPayloads(json, rawOracleTypes, payloads, payloadSchema, primaryKeys, payloadSchemaName);
    writeBodies(json, payloads, consumes);

    json.endObject();
    writeSecurityDefinitions(json);
  }


  //write Security definitions. In Swagger 2.0, security is in the definitions, based upon OAuth endpoint/scopes information defined in the specific implementation classes
  protected abstract void writeSecurityDefinitions(JSONWriter json);
    
  protected boolean skipDefinitions(Set<RawOracleType> rawOracleTypes, List<Payload> payloads) {
    // Returns true only when both collections are null or empty.
    if (((rawOracleTypes != null) && rawOracleTypes.size() > 0) || ((payloads != null) && payloads.size() > 0)) {
      return Boolean.valueOf(false);
    }
    return Boolean.valueOf(true);
  }

  protected void writeDefinitionsAndPayloads(JSONWriter json, Set<RawOracleType> rawOracleTypes, List<Payload> payloads, String payloadSchema, List<Parameter> primaryKeys, String payloadSchemaName) {
    //for duality view
      if (!NullOrEmpty.nullOrEmpty(payloadSchema)) {
          DualityViewsSchemaProcessor dv = new DualityViewsSchemaProcessor();
        List<String> keyNames = new ArrayList<>();
        if (primaryKeys != null ) {
            for (Parameter p: primaryKeys) {
                keyNames.add(p.name);
            }
        }
        dv.append(payloadSchemaName, payloadSchema, json, true, keyNames);
        return;
      }
    for (Payload payload : payloads) {
      for (Parameter param : payload.parameters) {
        // Adds the type of every payload parameter, uppercased and normalized, to the caller's
        // set, so complex types used only inside payloads also get definitions.
        rawOracleTypes.add(new RawOracleType(types.normalizeComplexType(param.paramType.toUpperCase()), param));
      }
    }
    // Tracks the normalized names already written, so two raw entries that normalize to the same
    // type produce a single definition.
    Set<String> addedTypes = new TreeSet<>();
    for (RawOracleType rawType : rawOracleTypes) {
      String type = rawType.getType();
      String normalizedType = types.normalizeComplexType(type);
      if (!types.isExcludedComplexType(normalizedType) && !addedTypes.contains(normalizedType)) {
        json.propertyName(normalizedType);
        types.handleComplexOutType(json, normalizedType, rawType.getParameter());
        addedTypes.add(normalizedType);
      }
    }
    // Write payloads
    for (Payload payload : payloads) {
      writePayloadDefinition(json, payload);
    }
  }

  /**
   * A hook that receives the payloads and the module-wide consumes list collected in
   * writeJSONSwagger.
   */
  protected void writeBodies(JSONWriter json, List<Payload> payloads, List<String> consumes){
    //not used in swagger2
  }

  private void writePayloadDefinition(JSONWriter json, Payload payload) {
    if (payload == null) {
      return;
    }
    TreeSet<Parameter> params = payload.parameters;
    if ((params != null) && params.size() > 0) {
      json.propertyName(payload.name);
      json.startObject();
      json.propertyName("properties");
      json.startObject();

      for (Parameter param : params) {
        // Only input parameters that are not excluded become properties, so OUT-only arguments in
        // a shared payload do not appear.
        if (types.isExcludedComplexType(param) || !param.accessMethod.contains("IN")) {
          continue;
        }
        json.propertyName(param.name);
        json.startObject();
          // A positive primary-key order marks the property with the x-ords-primary-key extension,
          // whose value is the string "true".
          if (param.primaryKeyOrder.intValue() > 0) {
          json.property(X_ORDS_PRIMARY_KEY, "true");
        }
        if (types.isSimpleType(param)) {
          JSONUtilities.includeIfExists(json, "type", getOpenAPIType(param.paramType));
          JSONUtilities.includeIfExists(json, "pattern", types.getSimpleTypePattern(param.paramType));
        }
        else
        {
          json.property("$ref", getDefinitionsPrefix() + types.normalizeComplexType(param.paramType.toUpperCase()));
        }
        json.endObject();
      }

      json.endObject();
      json.endObject();
    }
  }

  /**
   * Every $ref written in this class starts with this prefix, so a subclass can move definitions
   * elsewhere by overriding this method.
   */
  protected String getDefinitionsPrefix() {
    return "#/definitions/"; 
  }

  static public final String X_ORDS_PRIMARY_KEY = "x-ords-primary-key";

  /**
   * Null or empty text gives an empty list, and writeConsumes then writes nothing. Otherwise the
   * text is split on commas only: "application/json,application/json; boundary=NL" gives
   * "application/json" and "application/json; boundary=NL".
   */
  private List<String> getOpenAPIConsumes(String mimesAllowed) {
    List<String> consumes = new ArrayList<String>();
    if ((mimesAllowed == null) || (mimesAllowed.length() == 0)) {
      return consumes;
    }
    String[] mimes = mimesAllowed.split(",");
    for (int i = 0; i < mimes.length; i++) {
      consumes.add(mimes[i].trim());
    }
    return consumes;
  }

  protected void writeConsumes(JSONWriter json, List<String> consumes) {
    if ((consumes != null) && (consumes.size() > 0)) {
      json.propertyName("consumes");
      json.startArray();
      for (String mime : consumes) {
        json.value(mime);
      }
      json.endArray();
    }
  }

  /**
   * JSON is the default media type. plsql/block gives null, csv/query gives CSV, and batch loads
   * give text/plain because their body may be CSV or JSON.
   */
  private String getOpenAPIMime(String sourceType, String source) {
    String type = ContentTypes.JSON.mediaType();
    if (sourceType == null) {
      return type;
    }
    if ("plsql/block".equalsIgnoreCase(sourceType)) {

        return null;

    }
    if ("csv/query".equalsIgnoreCase(sourceType)) {
      return ContentTypes.CSV.mediaType();
    }
    // For resource/lob the handler source is executed as a query, and the first column of its
    // first row is taken as the media type. A SQL failure falls back to the unknown media type.
    if ("resource/lob".equalsIgnoreCase(sourceType)) {
      Statement sourceStatement = stmts.query().append(source).build();
     
      try (BindableQuery query = jdbc.query(conn, sourceStatement);
           ResultSet rs = query.executeQuery();) {
        rs.next();
        return rs.getString(1);
      } catch (SQLException e) {
        return ContentTypes.UNKNOWN.mediaType();
      }
    }
    if ("object/action;type=batch".equalsIgnoreCase(sourceType)) {
        return "text/plain"; //can be CSV or JSON
      }
    return type;
  }

  /*
   * Transforms the given input URI into the OpenAPI URIs and URI parameters of a TransformedURIEntity.
   * The first URI is the "naked" URI; optional parameters fork additional URIs.
   */
  public TransformedURIEntity transformToOpenAPIUri(String inputURI) {
    // The compound counter runs across the whole URI, so compound parameters are named compound_1,
    // compound_2 in order of appearance.
    String transformed = "";
    Integer compoundCounter = 1;
    String COMPOUND_PREFIX = "compound_";
    
    TransformedURIEntity uriEntity = new TransformedURIEntity();
    List<SwaggerURIParameter> uriParameters = uriEntity.getParameters();
    List<String> uris = uriEntity.getURIs();
    
    // The input is compiled as a service pattern. Its tokens drive the URI text that is built and
    // the list of parameters.
    RoutePattern compiledPattern  = routes.servicePattern("", inputURI, 1);
    
    // All URIs start with /
    if (inputURI.length() > 0) {
      // A non-empty input starts from "/", and an empty input starts from "". The first entry in
      // the list is always this naked URI.
      transformed = "/";
    }
    uris.add(transformed);

    // Path that cannot be defined using RoutePattern
    if (compiledPattern instanceof URITemplatePattern) {
      // Patterns returned as URITemplatePattern are not broken into tokens. The raw input is added
      // unchanged as the second URI, and no parameters are extracted.
      uris.add(inputURI);
      return uriEntity;
    }
    for (PathToken token: compiledPattern.tokens()) {
      String name;
      PathToken.Type type = token.type();
      if (PathToken.Type.PARAMETER.equals(type)) {
        name = token.name();
        SwaggerURIParameter tempParameter = new SwaggerURIParameter(name, type, token.modifier());
        
        // If we've an optional modifier, we should must create two URIs
        RoutePattern.ParameterModifier modifier = token.modifier();
        // An optional parameter forks the list. For example, ["/emp/"] with parameter id becomes
        // ["/emp/", "/emp/{id}"], while a required parameter is appended to every entry.
        if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) {
          appendToURIs(uris, "{" + name + "}", true);
        } else {
          appendToURIs(uris, "{" + name + "}");
        }
        
        uriParameters.add(tempParameter);
      } else if (PathToken.Type.GLOB.equals(type)) {
        name = "glob";
        SwaggerURIParameter tempParameter = new SwaggerURIParameter(name, type, null);
        // No URL built with /** in Swagger can have a name other than glob
        if (SwaggerURIParameter.URI_PARAMETER_TYPE.GLOB.equals(tempParameter.getType())) {
          // A trailing slash is trimmed from each URI before {glob} is appended, and the parameter
          // is always named glob.
          removeFromURIs(uris, "/");
          name = "glob";
        }
        appendToURIs(uris, "{" + name + "}");
        uriParameters.add(tempParameter);
      } else if (PathToken.Type.COMPOUND_PARAMETER.equals(type)) {
          Iterable<String> names = token.names();
          RoutePattern.ParameterModifier modifier = token.modifier();
            SwaggerURIParameter tempParameter = new SwaggerURIParameter(COMPOUND_PREFIX + (compoundCounter++), names, type, token.modifier());
            name = tempParameter.getName();
          if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) {
            appendToURIs(uris, "{" + name + "}", true);
          } else {
            appendToURIs(uris, "{" + name + "}");
          }
          uriParameters.add(tempParameter);
      } else {
          // Literal tokens are appended, in their string form, to every URI built so far.
          name = token.toString();
      appendToURIs(uris,  name);
      }
    }

    return uriEntity;
  }
  
  /**
   * Without forking, the text is appended to every entry in place. With forking, the originals
   * stay and the appended copies are added after them, so each optional parameter doubles the
   * list: two optional parameters turn 1 URI into 4.
   */
  private void appendToURIs(List<String> uris, String toAppend, Boolean fork) {
    if (uris == null || uris.size() < 1) {
      return;
    }
    
    // Append to every URI, or add the appended copies when forking
    List<String> pendingAdd = new ArrayList<String>();
    for (int i = 0; i < uris.size(); i++) {
      String currentPattern = uris.get(i);
      String modifiedPattern = currentPattern + toAppend;
      if (!fork) {
        uris.set(i, modifiedPattern);
      } else {
        pendingAdd.add(modifiedPattern);
      }
    }
    if (fork) {
      uris.addAll(pendingAdd);
    }
  }
  
  private void appendToURIs(List<String> uris, String toAppend) {
    appendToURIs(uris, toAppend, false);
  }
  
  private void removeFromURIs(List<String> uris, String toRemove) {
    if (uris == null || uris.size() < 1) {
      return;
    }
    
    // Exactly one trailing character is cut, which matches the one-character "/" this is called
    // with. Entries of length 1, such as "/", are kept.
    for (int i = 0; i < uris.size(); i++) {
      String currentPattern = uris.get(i);
      if (currentPattern.length() > 1 && currentPattern.endsWith(toRemove)) {
        currentPattern = currentPattern.substring(0, currentPattern.length() - 1);
        uris.set(i, currentPattern);
      }
    }
  }
  
  /**
   * URI becomes path and HEADER becomes header. Any other source is just lowercased, so BODY
   * becomes body and query stays query.
   */
  public String getOpenAPIIn(Parameter param, Handler handler) {
    String source = param.sourceType;
    String converted = source;
    if ("URI".equalsIgnoreCase(source)) {
      converted = "path";
    }
    if ("HEADER".equalsIgnoreCase(source)) {
      converted = "header";
    }
    return converted.toLowerCase();
  }

  /**
   * The mapping ignores case: timestamp becomes string, double becomes number, int becomes
   * integer, and string and boolean stay as they are. Every other type, database types included,
   * becomes object, and null returns null so that includeIfExists can leave the property out.
   */
  public String getOpenAPIType(String ordsType) {
    if (ordsType == null) {
      return null;
    }
    String converted = ordsType.toLowerCase();
    if ("timestamp".equalsIgnoreCase(ordsType)) {
      converted = "string";
    } else if ("double".equalsIgnoreCase(ordsType)) {
      converted = "number";
    } else if ("int".equalsIgnoreCase(ordsType)) {
      converted = "integer";
    } else if ("string".equalsIgnoreCase(ordsType)) {
      converted = "string";
    } else if ("boolean".equalsIgnoreCase(ordsType)) {
      converted = "boolean";
    } else {
      converted = "object";
    }
    return converted;
  }

  public class ObjectEndpoint {
    Methods method;
    String basePath;
    String pattern;
    Integer priority = 0;
    String status;
    String privilegeName;
    Integer itemsPerPage = 0;
    String preHook;
    Integer templateId = 0;
    String sourceType;
    String source;
  }
  
  private enum Methods {GET, POST, PUT, DELETE}
}
