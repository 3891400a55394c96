/*
 * Builds resource generator metadata for a REST-enabled table or view, given a chosen object id,
 * by reading one dictionary row per column. The constructor prepares five parameterised statements
 * once, and every query runs over the single injected connection. generatorMetadata turns the kept
 * column rows into a tabular metadata builder and counts the special duality-view columns. When
 * exactly three rows all match those columns, it rebuilds the result as duality-view metadata with
 * synthetic resource id, etag and key columns. itemParameters then rewrites the route pattern for
 * item and single-row action source types, and each call is timed under the object metadata timing
 * point.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.JDBCType;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata.RelationalColumn;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * JDBC implementation of table/view resources.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCTabularResources implements JDBCResource {

    /**
     * Holds whichever column query getChosenObject picked when the object was constructed; the
     * database version is not checked again afterwards.
     */
    private final Statement chosenObject;
    private final Statement typeCodeStmt;
    private final Statement dvKeyStmt;
  private final Statement dvKeyStmtBeta2;
    /**
     * Shared by every prepared query, by the version lookups and by the duality-view compatibility
     * helper.
     */
    private final Connection conn;
    private final JDBCStatements jdbc;
    private final ExecutionTimer timer;
    
    @Inject
    public JDBCTabularResources(
            @Named("ords")Connection conn,
            JDBCStatements jdbc,
            Statements stmts,
            ExecutionTimers timers) {
        // conn must be assigned before chosenObject is built, because getChosenObject reads the
        // database version through this connection.
        this.conn = conn;
        this.jdbc = jdbc;
        chosenObject = stmts.query().
                append(getChosenObject()).
                parameter("id", BigDecimal.class).
                build();
        typeCodeStmt = stmts.query().
                append(TYPECODE_STMT).
                parameter("owner", String.class).
                parameter("type_name", String.class).
                build();
        dvKeyStmt = stmts.query().
                append(DUALITY_VIEW_KEYS).
                parameter("view_name", String.class).
                build();
        dvKeyStmtBeta2 = stmts.query().
              // Fallback for dictionaries that expose USER_JSON_DUALITY_VIEWS separately
              append(DUALITY_VIEW_KEYS_BETA2).
              parameter("view_name", String.class).
              build();
        // One timer serves every generatorMetadata call; each call starts its own timing.
        timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
    }

    
    @Override
    public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
        // object/execute is turned away before the generic object-generator test, so it never gets
        // tabular metadata.
        if (chosen.sourceType().equals("object/execute")) {
            return null;
        }
        if (!BuiltInResourceGenerators.isObjectGenerator(chosen.sourceType())) {
            return null;
        }
        // Timing starts outside the try, so the finally block stops it on every exit, including
        // NotFoundException and converted SQL errors.
        ExecutionTiming timing = timer.start();
        try {
            @SuppressWarnings("PMD")
            JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
            Number objectId = chosen.id();
            Map<String, Object> parameters = Immutables.<String, Object>maps().builder()
                    .add("id", objectId)
                    .build();
            try (BindableQuery query = jdbc.query(conn, chosenObject).bind(parameters);
                    ResultSet rs = query.executeQuery()) {
                // The query yields one row per column, ordered by column_id; an id with no enabled
                // object returns no rows and becomes a 404.
                boolean finished = !rs.next();
                if (finished) {
                    throw new NotFoundException();
                }
                JDBCTabularGeneratorMetadata.Builder<?> builder = JDBCTabularGeneratorMetadata.builderForTabular();
                // The helper is taken from the connection and supplies the RESID, ETAG and DATA
                // column names used in the matching below.
                JDBCDualityViewGeneratorMetadata.CompatibilityHelper dvCompatibility
                        = JDBCDualityViewGeneratorMetadata.CompatibilityHelper.getCompatibilityHelper(conn);
                builder.pattern(chosen.pattern());
                builder.sourceType(chosen.sourceType());
                builder.pagination(chosen.pagination());
                builder.editable(chosen.editable());
                builder.hasMetadata(true);
                /*
                * Temporary data gathering for duality views - data will
                * be used to determine whether generator should create an
                * object or document view definition.
                */
                String table = null;
                // dvColumnCount counts hidden RESID/ETAG columns and a visible JSON DATA column;
                // rowCount counts every row, skipped or kept.
                int dvColumnCount = 0;
                int rowCount = 0;
                while (!finished) {
                    String name = rs.getString("column_name");
                    String datatype = rs.getString("data_type");
                    boolean isPrimaryKey = rs.getBoolean("is_pk_field");
                    // Example: on version 12 or later, a NUMBER primary key that is an identity
                    // column without default_on_null is marked as generated. Any other major
                    // version, including the 0 returned on a metadata error, short-circuits before
                    // the identity columns are read; those columns are absent from the pre-12
                    // query.
                    boolean generatedIdentity = getDatabaseMajorVersion() >= DB_VERSION_WITH_IDENTITY_COLUMN
                            && isPrimaryKey && isSupportedDefaultKeyType(datatype) && (rs.getBoolean("identity_column") || rs.getBoolean("has_default")) && !rs.getBoolean("default_on_null");
                    boolean hidden = rs.getBoolean("hidden_column");
                    /* Hidden columns are skipped unless they are primary key columns.
                    * The hidden _RESID and _ETAG columns are only counted, not added. */
                    boolean virtual = rs.getBoolean("virtual_column");
                    // break addColumn skips only the column-building steps; the cursor still
                    // advances and rowCount still grows at the end of the loop.
                    addColumn:
                    {
                        if (hidden) {
                            if (dvCompatibility.matchesColumnName(RelationalColumn.RESID, name)
                                    || dvCompatibility.matchesColumnName(RelationalColumn.ETAG, name)) {
                                dvColumnCount++;
                                break addColumn;
                            } else if (!isPrimaryKey) {
                                break addColumn;
                            }
                        }
                        else if (dvCompatibility.matchesColumnName(RelationalColumn.DATA, name)
                              && "JSON".equals(datatype)) {
                           dvColumnCount++;
                        }
                        // The object name, aliasing and object type are read once, from the first
                        // row that reaches this point. valueOf throws IllegalArgumentException if
                        // object_type is not a JDBCObjectType constant name.
                        if (table == null) {
                            table = rs.getString("table_name");
                            String aliasing = rs.getString("aliasing");
                            String objectType = rs.getString("object_type");
                            builder.objectName(table);
                            builder.aliasing(aliasing);
                            builder.objectType(JDBCObjectType.valueOf(objectType));
                        }
                        if (isPrimaryKey) {
                            // Key columns are passed in column_id order, not in constraint
                            // position order.
                            builder.keyFields(Iterables.iterable(name));
                        }
                        if (hidden) {
                            // Only hidden primary-key columns get here, so such a column is both a
                            // key field and an ignored field.
                            builder.ignoredFields(Iterables.iterable(name));
                        }
                        Column.Builder columnBuilder = JDBCTabularGeneratorMetadata.columnBuilder();
                        columnBuilder.name(name);
                        columnBuilder.generatedIdentity(generatedIdentity);
                        columnBuilder.virtual(virtual);
                        String dataTypeOwner = rs.getString("data_type_owner");
                        // Runs one extra dictionary query for each column whose data_type_owner is
                        // not null.
                        String dataTypeCode = getTypeCode(dataTypeOwner, datatype);
                        // getIntegerResult keeps SQL NULL as null, where getInt alone would give
                        // 0.
                        Integer dataPrecision = getIntegerResult(rs, "data_precision");
                        Integer dataScale = getIntegerResult(rs, "data_scale");
                        Integer dataCharLength = getIntegerResult(rs, "char_length");
                        String dataCharUsed = rs.getString("char_used");
                        factory.applyColumnDataType(conn, columnBuilder, datatype, dataTypeOwner, dataTypeCode, dataPrecision, dataScale, dataCharLength, dataCharUsed);
                        builder.column(columnBuilder.build());
                    }
                    // The cursor advances before the count grows, so rowCount ends equal to the
                    // total number of rows read.
                    finished = !rs.next();
                    rowCount++;
                }
                /* 
                * If number of relational rows is 3 and view contains DATA, RESID and ETAG columns -> we are viewing
                * duality view - otherwise it is treated as a regular table or view.
                */
                boolean isDualityView = (rowCount == 3 && dvColumnCount == 3);
                if(!isDualityView) {
                   // Regular tables and views return here and never touch the duality-view key
                   // queries.
                   JDBCTabularGeneratorMetadata md = builder.build();
                   md = itemParameters(md);
                   return md;
                } else {
                   // The duality builder starts from the tabular metadata gathered so far, and
                   // builder is reassigned so the final build after this branch uses it.
                   JDBCDualityViewGeneratorMetadata.Builder<?> dvMetadata = JDBCDualityViewGeneratorMetadata.builderForDualityView(builder.build());
                   dvMetadata.setCompatibilityHelper(dvCompatibility);
                   builder = dvMetadata;

                   // These stay null for the synthetic columns; "B" marks their 4000 length as
                   // bytes for the VARCHAR2 type.
                   String dataTypeOwner = null, dataTypeCode = null;
                   Integer dataPrecision = null, dataScale = null;
                   String dataCharUsed = "B";
                   String residColumnName = dvCompatibility.getColumnName(RelationalColumn.RESID);
                   /* 
                   * Generate the synthetic resource id column
                   */
                   String datatype = "VARCHAR2";
                   Integer dataCharLength = 4000;
                   // The resource id column is virtual and ignored, so it describes the view
                   // without being treated as ordinary data.
                   Column.Builder objIdBuilder = JDBCTabularGeneratorMetadata.columnBuilder().name(residColumnName);
                   objIdBuilder.virtual(true);
                   factory.applyColumnDataType(conn, objIdBuilder, datatype, dataTypeOwner, dataTypeCode, dataPrecision, dataScale, dataCharLength, dataCharUsed);
                   builder.column(objIdBuilder.build());
                   builder.ignoredFields(Iterables.iterable(residColumnName));
                   /*
                   *  Generate etag column - same datatype as the resource id
                   */
                   Column.Builder objEtagBuilder = JDBCTabularGeneratorMetadata.columnBuilder().name("$.etag");
                   objEtagBuilder.virtual(true);
                   factory.applyColumnDataType(conn, objEtagBuilder, datatype, dataTypeOwner, dataTypeCode, dataPrecision, dataScale, dataCharLength, dataCharUsed);
                   builder.column(objEtagBuilder.build());
                   builder.ignoredFields(Iterables.iterable("$.etag"));
                   // keyFields counts every row returned by the key query, including rows whose
                   // position is null.
                   int keyFields = 0;
                   ArrayList<Column.Builder> keyFieldList = new ArrayList<>();
                   Map<String, Object> dvKeysParameters = Immutables.<String, Object>maps(). 
                         builder().
                         add("view_name", table).
                         build();
                   // Both statements are bound up front, but the second runs only if the first
                   // fails with error 904. Try-with-resources closes both queries and the result
                   // set.
                   try (BindableQuery dvKeyQueryBeta1 = jdbc.query(conn, dvKeyStmt).bind(dvKeysParameters);
                         BindableQuery dvKeyQueryBeta2 = jdbc.query(conn, dvKeyStmtBeta2).bind(dvKeysParameters);
                         
                         ResultSet rsDVKeys = executeDVKeyQuery(dvKeyQueryBeta1, dvKeyQueryBeta2)) {
                      // dvKeyStmt returns only primary key columns; PRIMARY_KEY_POS is still
                      // used to identify whether a pk is defined and at which position.
                      while (rsDVKeys.next()) {
                         Integer primaryKeyPos = getIntegerResult(rsDVKeys, "primary_key_pos");
                         if (primaryKeyPos != null) { // not null means PK column
                            String keyFieldName = rsDVKeys.getString("json_key_name");
                            String keyFieldDatatype = rsDVKeys.getString("data_type");
                            Integer keyFieldLength = rsDVKeys.getObject("length", Integer.class);
                            // Example: positions 1 and 3 give index 0, added at slot 0, and then
                            // index 2 with size 1. One null is padded, so index equals size and
                            // the builder is appended, giving [k1, null, k3].
                            int index = primaryKeyPos - 1;
                            while (index > keyFieldList.size()) {
                               keyFieldList.add(null);
                            }
                            // Example: a json_key_name of empno yields the column $.id.empno.
                            String name = "$.id." + keyFieldName;
                            Column.Builder keyFieldBuilder = JDBCTabularGeneratorMetadata.columnBuilder().name(name);
                            keyFieldBuilder.virtual(true);
                            // The char-used flag is "B" only when a length is present; otherwise
                            // both are passed as null.
                            factory.applyColumnDataType(conn, keyFieldBuilder, keyFieldDatatype, dataTypeOwner, dataTypeCode, dataPrecision, dataScale, keyFieldLength, keyFieldLength != null ? "B" : null);
                            if (index == keyFieldList.size()) {
                               keyFieldList.add(keyFieldBuilder);
                            } else {
                               // On a repeated position, the first builder stored at that slot is
                               // kept and later ones are dropped.
                               Column.Builder previousBuilder = keyFieldList.get(index);
                               if (previousBuilder == null) {
                                  keyFieldList.set(index, keyFieldBuilder);
                               }
                            }
                         }
                         keyFields++;
                      }
                      // Null padding slots are skipped, so key columns are added in position
                      // order. Each one becomes a column, a key field and an ignored field.
                      for(Column.Builder keyFieldBuilder : keyFieldList) {
                         if (keyFieldBuilder == null) {
                            continue;
                         }
                         Column column = keyFieldBuilder.build();
                         builder.column(column);
                         builder.keyFields(Iterables.iterable(column.name()));
                         builder.ignoredFields(Iterables.iterable(column.name()));
                      }
                   }
                   // keyFields counts rows, not stored builders, so _RESID becomes the key only
                   // when the key query returned no rows at all.
                   if (keyFields == 0) {
                      // Append synthetic _RESID to primary key
                     builder.keyFields(Iterables.iterable(residColumnName));
                   }
                }
                // Reached only on the duality-view path, because the tabular path already
                // returned.
                JDBCTabularGeneratorMetadata md = builder.build();
                md = itemParameters(md);
                return md;
            } catch (SQLException e) {
                // SQL failures from any query above, including getTypeCode and the key queries,
                // are converted into HTTP error responses.
                throw JDBCServletResponseExceptions.handle(e);
            }
        } finally {
            timing.stop();
        }
    }
    
    /**
     * Item, delete, update and patch resources address a single row, so their route needs
     * parameters that identify it. Every other source type is returned unchanged.
     */
    private JDBCTabularGeneratorMetadata itemParameters(JDBCTabularGeneratorMetadata metadata) {
        boolean needsParameters;
        switch(metadata.sourceType()) {
        case "object/item":
        case "object/action;type=delete":
        case "object/action;type=update":
        case "object/action;type=patch":
            needsParameters = true;
            break;
        default:
            needsParameters = false;
        }
        if (needsParameters) {
            JDBCTabularGeneratorMetadata.Builder<?> builder = metadata.modify();
            // Remove the otherwise reserved parameter if present
            RoutePattern idPattern = metadata.pattern();
            // pop drops the last route segment, and the identifying parameters are added in its
            // place.
            RoutePattern.Builder itemPattern = idPattern.modify().pop();
            // Add the necessary parameter
            if (metadata.keyFields().isEmpty()) {
                itemPattern.parameter(ROWID);
                builder.add(ResourceGeneratorParameterImpl.builder().name(ROWID).type(RowId.class).build());
            } else {
                List<String> keyParameters = new ArrayList<>(metadata.keyFields().size());
                // One generator parameter is added per key column, named through
                // ObjectGenericStatements.pId and carrying the column's aliasing and type. The
                // same names are collected for the route.
                for (Column column : metadata.keyColumns()) {
                    String name = ObjectGenericStatements.pId(column);
                    builder.add(ResourceGeneratorParameterImpl.builder()
                            .name(name)
                            .aliasing(column.aliasing())
                            .type(column.type())
                            .build());
                    keyParameters.add(name);
                }
                // All key parameter names are passed to the route pattern in a single call, in
                // keyColumns order.
                itemPattern.parameter(null, keyParameters);
            }
            builder.pattern(itemPattern.build());
            return builder.build();
        }
        return metadata;
    }
    
    /**
     * Looks up the typecode of an owned type. It returns null without querying when the owner or
     * type name is null, and returns null when no row matches; only the first row is read.
     */
    private String getTypeCode(String owner, String typeName) throws SQLException {
        if (owner == null || typeName == null) {
            return null;
        }
        Map<String, Object> parameters = Immutables.<String, Object>maps().builder()
                .add("owner", owner)
                .add("type_name", typeName)
                .build();                  
        try (BindableQuery query = jdbc.query(conn, typeCodeStmt).bind(parameters);
                ResultSet rs = query.executeQuery()) {
            if (rs.next()) {
                return rs.getString("typecode");
            }
        }
        return null;
    }
    
    private boolean isSupportedDefaultKeyType(String type) {
      // The SQL type name is mapped to its Java class through JDBCType, and only the four classes
      // in SUPPORTED_DEFAULT_KEY_TYPE qualify.
      return (SUPPORTED_DEFAULT_KEY_TYPE.contains(JDBCType.javaType(type)));
    }
    
    private static Integer getIntegerResult(ResultSet rset, String name) throws SQLException {
        // The null check comes first because getInt reports SQL NULL as 0.
        return rset.getObject(name)!=null?rset.getInt(name):null;
    }
    
    private String getChosenObject() {
        // Version 12 and later use the query with identity-column fields; earlier versions use the
        // same query with that fragment left out.
        return getDatabaseMajorVersion() >= 12 ? CHOSEN_OBJECT : CHOSEN_OBJECT_11;
    }

    private int getDatabaseMajorVersion() {
        try {
            // A SQLException yields 0, which selects the pre-12 query and turns off
            // generated-identity detection.
            return conn.getMetaData().getDatabaseMajorVersion();
        } catch (SQLException ex) {
            return 0;
        }
    }

   private ResultSet executeDVKeyQuery(BindableQuery dvKeyQuery, BindableQuery dvKeyQueryBeta2) throws SQLException {
      try {
         // The first key query is tried first; any error code other than 904 is rethrown
         // unchanged.
         return dvKeyQuery.executeQuery();
      } catch (SQLException ex) {
         // ORA-00904 (invalid identifier): fall back to the alternative dictionary query
         if (ex.getErrorCode() == 904) {
            try {
               return dvKeyQueryBeta2.executeQuery();
            } catch (SQLException bex) {
               throw bex;
            }
         }
         throw ex;
      }
   }

    /**
     * Spliced into the %s slot of CHOSEN_OBJECT; the trailing comma lets is_pk_field follow.
     * has_default is 1 when a column default exists and 0 otherwise.
     */
    private static final String IDENTITY_COLUMN_METADATA = "t.identity_column, t.default_on_null, nvl2(t.data_default,1,0) has_default,";
    /**
     * Returns one row per column of the enabled object, joined with the user's primary-key
     * constraint columns; nvl makes is_pk_field 0 for non-key columns.
     */
    private static final String CHOSEN_OBJECT = String.format(
            "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ "
            + "t.table_name,        o.object_alias ALIASING,        o.type OBJECT_TYPE,"
            + "        t.column_name,        t.hidden_column,        t.virtual_column,        "
            + "t.data_type,        t.data_type_owner,        t.data_precision,        t.data_scale,        "
            + "t.char_length,        t.char_used,        %s       nvl(ccc.is_pk_field, 0) is_pk_field "
            + "FROM            ords_metadata.user_ords_enabled_objects o INNER      JOIN user_tab_cols "
            + "         t ON (t.table_name = o.parsing_object) LEFT OUTER JOIN (         SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ cc.table_name    tname,                "
            + "cc.column_name   cname,                1 is_pk_field         FROM user_cons_columns   cc,              "
            + "user_constraints     c         WHERE c.constraint_type = 'P'           AND c.constraint_name = cc.constraint_name           AND c.table_name = cc.table_name     )                                   ccc "
            + "ON (ccc.tname = t.table_name AND ccc.cname = t.column_name) "
            + "WHERE o.id = :id ORDER BY t.column_id",
            IDENTITY_COLUMN_METADATA
    );
    /**
     * Identical to CHOSEN_OBJECT, except the %s slot is filled with an empty string, so no
     * identity columns are selected.
     */
    private static final String CHOSEN_OBJECT_11 = String.format(
            "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ "
            + "t.table_name,        o.object_alias ALIASING,        o.type OBJECT_TYPE,"
            + "        t.column_name,        t.hidden_column,        t.virtual_column,        "
            + "t.data_type,        t.data_type_owner,        t.data_precision,        t.data_scale,        "
            + "t.char_length,        t.char_used,        %s       nvl(ccc.is_pk_field, 0) is_pk_field "
            + "FROM            ords_metadata.user_ords_enabled_objects o INNER      JOIN user_tab_cols "
            + "         t ON (t.table_name = o.parsing_object) LEFT OUTER JOIN (         SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ cc.table_name    tname,                "
            + "cc.column_name   cname,                1 is_pk_field         FROM user_cons_columns   cc,              "
            + "user_constraints     c         WHERE c.constraint_type = 'P'           AND c.constraint_name = cc.constraint_name           AND c.table_name = cc.table_name     )                                   ccc "
            + "ON (ccc.tname = t.table_name AND ccc.cname = t.column_name) "
            + "WHERE o.id = :id ORDER BY t.column_id",
            ""
    );
    /**
     * Fetches the typecode of a named type for a given owner, and feeds the column data type
     * mapping.
     */
    private static final String TYPECODE_STMT =
          "select /*+ opt_param('container_data',  'CURRENT_DICTIONARY') */ typecode "
                + "from sys.all_types where owner = :owner "
                + "AND type_name = :type_name"
                ;
    /**
     * Lists only the root table's key columns, in primary_key_pos order, which the padding logic
     * above relies on for direct appends.
     */
    private static final String DUALITY_VIEW_KEYS = ""
          + " SELECT"
          + "    column_name "
          + " ,data_type "
          + " ,length "
          + " ,json_key_name "
          + " ,primary_key_pos"
          + " FROM "
          + "  sys.user_json_duality_view_tab_cols "
          + "WHERE view_name = :view_name "
          + "  AND root_table = 1 "
          + "  AND primary_key_pos > 0 "
          + "ORDER BY primary_key_pos";
   // Alternative duality view key query joining USER_JSON_DUALITY_VIEWS
   private static final String DUALITY_VIEW_KEYS_BETA2 = ""
         + " SELECT"
         + "    c.column_name "
         + " ,c.data_type "
         + " ,c.length "
         + " ,c.json_key_name "
         + " ,c.primary_key_pos"
         + " FROM "
         + "    sys.user_json_duality_views v "
         + " ,sys.user_json_duality_view_tab_cols c "
         + "WHERE v.view_name = :view_name "
         + "  AND v.view_name = c.view_name "
         + "  AND v.root_table_name = c.table_name "
         + "  AND c.primary_key_pos > 0";

    /**
     * Used both as the route parameter name and as the generator parameter name for keyless
     * objects.
     */
    private static final String ROWID = "ROWID";
    /**
     * Below this major version, no column is marked as a generated identity.
     */
    private static final int DB_VERSION_WITH_IDENTITY_COLUMN = 12;
    /**
     * Only keys whose SQL type maps to one of these Java classes can be marked as generated
     * identities.
     */
    private static final Set<Class<?>> SUPPORTED_DEFAULT_KEY_TYPE = Set.of(
            BigDecimal.class,
            BigInteger.class,
            Timestamp.class,
            String.class);

}
