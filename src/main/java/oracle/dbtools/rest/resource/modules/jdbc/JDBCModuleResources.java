/*
 * Loads the metadata that drives resource generation for a chosen module handler from the
 * ORDS_METADATA views over the injected connection. One parameterised query, built once in the
 * constructor, joins modules, templates and handlers for a PUBLISHED module and a given handler
 * id. It returns entity-tag settings, source type, allowed origins, a nested cursor of parameters
 * and the handler source CLOB. generatorMetadata turns SQL and IO failures into HTTP errors.
 * handlerMetadata runs the query, and buildMetadata fills a builder from the single row, calling
 * addParameter for each parameter row.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;

@Provides
public class JDBCModuleResources implements JDBCResource {
  
  private final Statement chosenHandler;
  private final Connection conn;
  private final JDBCStatements jdbc;

  private static final String CHOSEN_HANDLER;
  static {
    // items_per_page is taken from the handler and falls back to the module value through nvl; the
    // parameters column is a nested cursor scoped to the handler by p.handler_id = h.id.
    StringBuilder sb = new StringBuilder("select nvl(h.items_per_page,m.items_per_page) items_per_page, t.etag_type, t.etag_query, h.source_type, " +
                                         "m.origins_allowed, cursor(select p.name, p.bind_variable_name, " +
                                         "p.source_type,p.access_method, p.param_type from ORDS_METADATA.user_ords_parameters p " +
                                         "where p.handler_id = h.id) parameters, h.source ");
    sb.append("from ORDS_METADATA.user_ords_modules m, ORDS_METADATA.user_ords_templates t, ORDS_METADATA.user_ords_handlers h "); 
    sb.append("where m.status = 'PUBLISHED' "); 
    sb.append("and t.id = h.template_id "); 
    sb.append("and m.id = t.module_id "); 
    sb.append("and h.id = :" + "id");
    CHOSEN_HANDLER = sb.toString();
  }
  
  @Inject
  public JDBCModuleResources(@Named("ords") Connection conn,
	  JDBCStatements jdbc,
	  Statements stmts) {
    
    this.conn = conn;
    this.jdbc = jdbc;
    // The statement is built once per instance with a single BigDecimal parameter named "id", and
    // each lookup binds a fresh value into it.
    chosenHandler = stmts.query()
        .append(CHOSEN_HANDLER)
        .parameter("id", BigDecimal.class) 
        .build();
  }
  
  /**
   * SQL failures are translated by JDBCServletResponseExceptions, and IOException (raised while
   * draining the source CLOB) becomes InternalServerException.
   */
  @Override
  public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
	try {
      return handlerMetadata(chosen);
    } catch (final SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    } catch (final IOException e) {
      throw new InternalServerException(e);
    }
  }
 
  private ResourceGeneratorMetadata handlerMetadata(JDBCChosenResource hndlr) throws SQLException, IOException {
    
    final RoutePattern pattern = hndlr.pattern();
    final Number handlerId = hndlr.id();
    final PaginationMetadata pagination = hndlr.pagination();
    final boolean editable = hndlr.editable();
    final ResourceGeneratorMetadata metadata;
    // The query is closed by try-with-resources on every path, and only the first row is read.
    // When no row matches, because the id is unknown or the module is not PUBLISHED,
    // ResourceHandlerNotFoundException is thrown.
    try (BindableQuery query = this.jdbc.query(this.conn, this.chosenHandler)) {
      Map<String, Object> parameters = Immutables.<String, Object>maps()
          .builder()
          .add("id", handlerId)
          .build();
      query.bind(parameters);
      try (ResultSet rs = query.executeQuery()) {
        if (rs.next()) {
          ResourceGeneratorMetadata built = buildMetadata(pattern, editable, pagination, rs);
          metadata = built;
        } else {
          throw new ResourceHandlerNotFoundException(pattern, handlerId);
        }
      }
      return metadata;
    }
  }

  /**
   * Pattern, editable flag and pagination come from the chosen resource, not from the query row;
   * the row supplies everything else.
   */
  private ResourceGeneratorMetadata buildMetadata(RoutePattern pattern, boolean editable,
      PaginationMetadata pagination, ResultSet rs) throws SQLException, IOException {
    
    ResourceGeneratorMetadata.Builder<?> builder = ResourceGeneratorMetadata.builder();
    builder.pattern(pattern)
      .editable(editable)
      .pagination(pagination);
    Clob source = null;
    try {
      String etagType = rs.getString("etag_type");
      // NONE and HASH set the tag type explicitly. QUERY only stores the etag_query text and
      // leaves the type to the builder. Any other value, including null, sets neither.
      if ("NONE".equals(etagType)) {
        builder.etagType(EntityTags.EntityTagType.NONE);
      } else if ("HASH".equals(etagType)) {
        builder.etagType(EntityTags.EntityTagType.HASH);
      } else if ("QUERY".equals(etagType)){
        builder.etag(rs.getString("etag_query"));
      }
      builder.sourceType(rs.getString("source_type"));
      // origins_allowed is stored as a comma-delimited list, so a value such as "a,b" gives two
      // allowed origins.
      builder.allowedOrigins(Text.commaDelimited(rs.getString("origins_allowed")));
      // The nested cursor arrives as a ResultSet object and is closed after its rows are read,
      // before the source CLOB is touched.
      try (ResultSet params = (ResultSet) rs.getObject("parameters")) {
        while (params.next()) {
          addParameter(builder, params);
        }
      }
      // The CLOB is drained into a String, and the finally block closes it even when reading
      // fails; if an earlier step throws, source is still null when it is closed.
      source = rs.getClob("source");
      Reader r = source.getCharacterStream();        
      StringBuilder text = new StringBuilder();
      StreamCopy.drain(r, text);
      builder.content(text.toString());    
    } finally {
      Closeables.close(source);
    }
    
    return builder.build();
  }

  /**
   * First tries to map param_type through Kind.databaseType. If that throws
   * IllegalArgumentException, it asks JDBCDataTypeFactory to resolve the type name on the
   * connection and uses the result if it is supported. When the fallback finds nothing supported,
   * or fails in any way, the original IllegalArgumentException is rethrown, so the caller always
   * sees the first mapping error.
   */
  private void addParameter(final ResourceGeneratorMetadata.Builder<?> builder, final ResultSet params)
      throws SQLException {
    
    final String name, aliasing, paramType;
    final ResourceGeneratorParameter.Kind kind;
    final ParameterAccess access;
    // The bind variable name becomes the parameter name, and the declared name column becomes its
    // alias.
    name = params.getString("bind_variable_name");
    aliasing = params.getString("name");
    kind = ResourceGeneratorParameter.Kind.value(params.getString("source_type"));
    access = ParameterAccess.value(params.getString("access_method"));
    paramType = params.getString("param_type");
    try {
      builder.add(ResourceGeneratorParameterImpl.builder()
          .name(name)
          .aliasing(aliasing)
          .kind(kind)
          .access(access)
          .type(ResourceGeneratorParameter.Kind.databaseType(paramType))
          .build());
    } catch (IllegalArgumentException e) {
      try {
        DataType dataType = JDBCDataTypeFactory.getInstance().getDataType(this.conn, paramType);
        if (dataType != null && dataType.isSupported()) {
          final ResourceGeneratorParameter p = ResourceGeneratorParameterImpl.builder()
              .name(name)
              .aliasing(aliasing)
              .kind(kind)
              .access(access)
              .type(dataType)
              .build();
          builder.add(p);
        } else {
          throw e;
        }
      } catch (Exception ex) {
        throw e;
      }
    }
  }
}
