/*
 * Finds the tables around one table in a star schema and writes their relational definitions as
 * JSON to a Writer. processTableDependenciesStarSchema seeds a list and a map with the start
 * table. It then runs a series of data-dictionary passes (foreign keys, bitmap join indexes,
 * materialized views, attribute clustering, analytic views, OLAP cubes, dimensions). Each pass
 * appends newly found tables to the shared list and records joins on the start table while it is
 * still typed as a fact. The collected tables become DBObject requests for
 * DBMExtractionHandlerOracle, and the resulting design objects are streamed out by the JSON
 * transformer.
 */
package oracle.dbtools.crest.imports.metadata;

import jakarta.json.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.imports.metadata.oracle.DBMExtractionHandlerOracle;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.Join;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableSet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.metadata.JSONObjToStreamTransformer;
import oracle.dbtools.crest.model.metadata.MDTransformationManager;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.common.util.Closeables;

/**
 * Get Dependencies information
 *
 */
public class Dependencies {

	/**
	 * Property name that transformObjectsToJson adds to the skip list when physical properties are
	 * not requested, and removes when they are.
	 */
	static String PHYS_PROPS = "physicalProperties";
	/**
	 * Property name that transformObjectsToJson always adds to the skip list, so it never appears
	 * in the JSON output.
	 */
	static String LOCATIONS_AS_STRING = "locationsAsString";
    /**
     * Distribution directory assigned to the global Design.dmInternalsDistDir before the design is
     * built; it replaces whatever value was set beforehand.
     */
    private static String webPath = "/WEB-INF/datamodeler";
    /**
     * Role labels stored in Hlp.type and later copied to DBObject.dwhType: the start table is
     * marked with fact, tables reached through a discovered join are marked with dimension.
     */
    static String fact = "Fact";
    static String dimension = "Dimension";
	
    /**
     * Stand-alone entry point that runs the star-schema discovery for one fixed schema and table
     * and prints the JSON to standard output; the directory it sets first is overwritten inside
     * processTableDependenciesStarSchema.
     */
    public static void main(String[] args) {

		Design.dmInternalsDistDir = "D:/Projects/DMWS/DistributedData/datamodeler";
		File file = new File("d:/sales_mv_log.json");
        try {
            // The opened stream is only null-checked and never read, so the file must exist or the
            // outer catch logs the failure and nothing is processed.
            InputStream is = new FileInputStream(file);
            if (is != null) {
                JsonObject jdoc = null;
                try {
                    Connection conn =
                        DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/pdb1.osddm", "system", "<password>");
                    // The BufferedWriter is flushed by transformObjectsToJson, which is what makes
                    // the JSON visible on standard output.
                    Writer out = new BufferedWriter(new OutputStreamWriter(System.out));
                    processTableDependenciesStarSchema(conn, out, "GLOBAL", "UNITS_FACT");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        }
    }

    /**
     * Mutable record of one table found during discovery, identified by its upper-cased
     * schema-qualified name; instances live both in the ordered work list and in the lookup map
     * shared by all passes.
     */
    static class Hlp {
        String schema;
        String name;
        /**
         * Starts empty; the first pass that sees the start table sets it to fact, and any table
         * reached as the far end of a join is set to dimension.
         */
        String type = "";
        Map<String, Join> joins = new TreeMap<>(); //contains detailed foreign keys, set in case a fact is used as base table

        Hlp(String schema, String name) {
            this.schema = schema;
            this.name = name;
        }

        /**
         * Key used for the shared map, e.g. schema "global" and name "units_fact" give
         * "GLOBAL.UNITS_FACT", so lookups ignore case.
         */
        String getID() {
            return (schema+"."+name).toUpperCase();
        }

        @Override
        public String toString() {
            return getID();
        }

        /**
         * Deduplicates joins by their ID; when two passes discover the same join, the first Join
         * object is kept and only the second one's discovery source is added to it. For example, a
         * join found by a bitmap join index and again by a materialized view ends up as one Join
         * with two sources.
         */
        public void addJoin(Join join) {
            Join t = joins.get(join.getID());
            if (t != null) {
                t.addDiscoverySource(join.getDiscoverySource());
            } else {
                joins.put(join.getID(), join);
            }
        }
    }

    /**
     * Drives the whole discovery for table item in schema and writes the JSON result to osw. The
     * order of the passes matters: the foreign-key pass runs first and adds referenced tables with
     * an empty type. The later passes type the start table as fact and the join targets as
     * dimension. Every pass mutates the same list and map, so a table is added at most once and
     * keeps its first position in the output.
     */
    public static void processTableDependenciesStarSchema(Connection conn, Writer osw, String schema, String item) {
        // These are process-wide static settings, so they affect every other user of Design and
        // MetaFileLoader in the same JVM.
        Design.dmInternalsDistDir = webPath;
        MetaFileLoader.DMWEB = true;
        // All three flags false: partitions, triggers, structured-type scanning, spatial
        // properties and secondary tables are not imported.
        Design des = getDesign(false, false, false); // (boolean allDetails, boolean triggers, boolean spatial)
        DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
        // init must run before dbaUser is read, because each pass uses that flag to choose between
        // the DBA_ and ALL_ dictionary views.
        handler.init(conn);
        // Insertion order of this list is the order in which tables are turned into DBObjects and
        // imported; the start table is always first.
        List<Hlp> list = new ArrayList<>();// will contain list of tables to process
        Hlp h = new Hlp(schema, item);
        list.add(h);
        Map<String, Hlp> tables = new HashMap<>();
        tables.put(h.getID(), h);

        // Each call receives the same list and map; a table found by one pass is only updated, not
        // re-added, by later passes.
        processTableDependenciesStarSchemaFK(conn, osw, schema, item, list, tables, handler.dbaUser);
        processTableDependenciesStarSchemaBJI(conn, osw, schema, item, list, tables, handler.dbaUser);
        processTableDependenciesStarSchemaMViews(conn, osw, schema, item, list, tables, handler.dbaUser);
        // Feature gating by major version: for 12 only attribute clustering is added, and from 13
        // upward analytic views and OLAP cubes are queried as well; 11 or lower runs only the
        // foreign-key, bitmap join index, materialized view and dimension passes.
        int ver = AbstractDBMExtractionHandler.getOracleVersionInt(conn);
        if (ver > 11) {
            processTableDependenciesStarSchemaAttributeClustering(conn, osw, schema, item, list, tables, handler.dbaUser);
        }
        if (ver > 12) {
            processTableDependenciesStarSchemaAnalyticViews(conn, osw, schema, item, list, tables, handler.dbaUser);
            processTableDependenciesStarSchemaOLAP(conn, osw, schema, item, list, tables, handler.dbaUser);
        }
        processTableDependenciesStarSchemaDimensions(conn, osw, schema, item, list, tables, handler.dbaUser);
        // Snapshot of the list after all passes; joins and roles collected so far are copied into
        // the DBObjects here.
        List<DBObject> objects = getDBObjects(list);
        // Imports the collected objects into des through the handler and streams them to osw.
        returnDependenciesDetails(conn, osw, objects, des, handler);
    }

    /**
     * Reads bitmap join index column pairs whose inner table is the given table and treats each
     * outer table as a dimension. When the start table is typed fact, it also records a Join
     * tagged with "BJI/" plus the index owner and name.
     */
    private static void processTableDependenciesStarSchemaBJI(Connection conn, Writer osw, String schema, String item, List<Hlp> list, Map<String, Hlp> tables, boolean dbaUser) {
        String sql = "select distinct inner_table_owner fowner, inner_table_name ftable,inner_table_column fcolumn,outer_table_owner downer,outer_table_name dtable, outer_table_column dcolumn " +
                " , index_owner, index_name " +
                " from all_join_ind_columns " +
                " where inner_table_owner = ? and inner_table_name = ?";
        // Same query against the DBA_ view, used when the connected user has DBA access so objects
        // outside the user's privileges are included.
        if (dbaUser) {
            sql = "select distinct inner_table_owner fowner, inner_table_name ftable,inner_table_column fcolumn,outer_table_owner downer,outer_table_name dtable, outer_table_column dcolumn " +
                    " , index_owner, index_name " +
                    " from dba_join_ind_columns " +
                    " where inner_table_owner = ? and inner_table_name = ?";
        }
        // Prefix of the discovery source string; the full source looks like
        // "BJI/OWNER.INDEX_NAME".
        String type = "BJI/";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, schema);
            ps.setString(2, item);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs != null) {
                    // The start table is normally already in the map from
                    // processTableDependenciesStarSchema; it is created here only when the pass is
                    // called with a map that lacks it.
                    Hlp first = tables.get((schema+"." + item).toUpperCase());
                    if (first == null) {
                        first = new Hlp(schema,item);
                        tables.put(first.getID(), first);
                    }
                    // Only an untyped start table becomes fact; if an earlier pass already marked
                    // it dimension (because a join pointed back at it), it stays so and no joins
                    // are recorded below.
                    if (first.type.isEmpty()) {
                        first.type = fact;
                    }
                    while (rs.next()) {
                        String sch = rs.getString(1);
                        String name = rs.getString(2);
                        String column = rs.getString(3);
                        String dsch = rs.getString(4);
                        String dname = rs.getString(5);
                        String dcolumn = rs.getString(6);
                        String isch = rs.getString(7);
                        String iname = rs.getString(8);
                        // Joins are kept only on the start table, and only while it is the fact;
                        // dimension tables never receive joins.
                        if (fact.equalsIgnoreCase(first.type)) {
                            Join join = new Join(sch, name, column, dsch, dname, dcolumn);
                            join.addDiscoverySource(type + isch + "." + iname);
                            first.addJoin(join);
                        }
                        // A new dimension is appended to the work list; an existing entry,
                        // including one added by the foreign-key pass with an empty type, is
                        // re-labelled dimension in place.
                        Hlp h = new Hlp(dsch, dname);
                        Hlp h2 = tables.get(h.getID());
                        if (h2 == null) {
                            h.type = dimension;
                            list.add(h);
                            tables.put(h.getID(), h);
                        } else {
                            h2.type = dimension;
                        }
                    }
                    rs.close();
                }
            }
        } catch (SQLException e) {
            // SQL errors are logged and swallowed, so a failing pass leaves the list and map as
            // far as it got and the remaining passes still run.
            Logger.error_("processTableDependencies() ", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Logger.error_("processTableDependencies() ", e);
                }
            }

        }
    }

    /**
     * Same pattern as the bitmap join index pass, but using join conditions of materialized views
     * that also appear in the aggregates view. This limits the results to aggregating views; each
     * join is tagged "MView/" plus the view owner and name.
     */
    private static void processTableDependenciesStarSchemaMViews(Connection conn, Writer osw, String schema, String item, List<Hlp> list, Map<String, Hlp> tables, boolean dbaUser) {
        String sql = "select distinct detailobj1_owner, detailobj1_relation, detailobj1_column, detailobj2_owner, detailobj2_relation, detailobj2_column \n" +
                " , owner, mview_name, operator  from all_mview_joins \n" +
                " where detailobj1_owner = ? and detailobj1_relation = ? and (owner,mview_name) in (select distinct owner,mview_name from all_mview_aggregates)";
        if (dbaUser) {
            sql = "select distinct detailobj1_owner, detailobj1_relation, detailobj1_column, detailobj2_owner, detailobj2_relation, detailobj2_column \n" +
                    " , owner, mview_name, operator  from dba_mview_joins \n" +
                    " where detailobj1_owner = ? and detailobj1_relation = ? and (owner,mview_name) in (select distinct owner,mview_name from all_mview_aggregates)";
        }
        // Discovery source looks like "MView/OWNER.MVIEW_NAME".
        String type = "MView/";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, schema);
            ps.setString(2, item);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs != null) {
                    Hlp first = tables.get((schema+"." + item).toUpperCase());
                    if (first == null) {
                        first = new Hlp(schema,item);
                        tables.put(first.getID(), first);
                    }
                    if (first.type.isEmpty()) {
                        first.type = fact;
                    }
                    while (rs.next()) {
                        String sch = rs.getString(1);
                        String name = rs.getString(2);
                        String column = rs.getString(3);
                        String dsch = rs.getString(4);
                        String dname = rs.getString(5);
                        String dcolumn = rs.getString(6);
                        String isch = rs.getString(7);
                        String iname = rs.getString(8);
                        // Columns 7 and 8 are the materialized view owner and name, so one join
                        // can collect several MView sources through Hlp.addJoin.
                        if (fact.equalsIgnoreCase(first.type)) {
                            Join join = new Join(sch, name, column, dsch, dname, dcolumn);
                            join.addDiscoverySource(type + isch + "." + iname);
                            first.addJoin(join);
                        }
                        Hlp h = new Hlp(dsch, dname);
                        Hlp h2 = tables.get(h.getID());
                        if (h2 == null) {
                            h.type = dimension;
                            list.add(h);
                            tables.put(h.getID(), h);
                        } else {
                            h2.type = dimension;
                        }
                    }
                    rs.close();
                }
            }
        } catch (SQLException e) {
            Logger.error_("processTableDependencies() ", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Logger.error_("processTableDependencies() ", e);
                }
            }

        }
    }

    /**
     * Links the start table to dimension objects by column name. It finds key columns of levels at
     * child position 1 in dimensions of the same schema, then matches them against the start
     * table's columns with equal names. The detail object of that level becomes a dimension table.
     */
    private static void processTableDependenciesStarSchemaDimensions(Connection conn, Writer osw, String schema, String item, List<Hlp> list, Map<String, Hlp> tables, boolean dbaUser) {

        // Four bind variables: the first three are all the schema, the fourth is the table name.
        String sql = "with level1_col as\n" +
                "(select k.owner, k.dimension_name, k.level_name, k.column_name from all_dim_level_key k,all_dim_child_of c\n" +
                "where c.position=1 and c.owner= ? and c.owner=k.owner and c.child_level_name=k.level_name),\n" +
                "dim_keys as\n" +
                "(select /*+ MATERIALIZE */ distinct  d.detailobj_owner towner, d.detailobj_name tname, l.column_name, l.owner downer, l.dimension_name dname from level1_col l, all_dim_levels d \n" +
                "where d.owner= ? and d.owner = l.owner and d.dimension_name = l.dimension_name and d.level_name = l.level_name)\n" +
                "select c.owner, c.table_name,c.column_name, d.towner,d.tname, d.column_name,d.downer, d.dname from all_tab_columns c, dim_keys d\n" +
                "where c.owner = ? and c.table_name = ? and c.column_name = d.column_name";

        if (dbaUser) {
            sql = "with level1_col as\n" +
                    "(select k.owner, k.dimension_name, k.level_name, k.column_name from dba_dim_level_key k,dba_dim_child_of c\n" +
                    "where c.position=1 and c.owner= ? and c.owner=k.owner and c.child_level_name=k.level_name),\n" +
                    "dim_keys as\n" +
                    "(select /*+ MATERIALIZE */ distinct  d.detailobj_owner towner, d.detailobj_name tname, l.column_name, l.owner downer, l.dimension_name dname from level1_col l, dba_dim_levels d \n" +
                    "where d.owner= ? and d.owner = l.owner and d.dimension_name = l.dimension_name and d.level_name = l.level_name)\n" +
                    "select c.owner, c.table_name,c.column_name, d.towner,d.tname, d.column_name,d.downer, d.dname from dba_tab_columns c, dim_keys d\n" +
                    "where c.owner = ? and c.table_name = ? and c.column_name = d.column_name";
        }
        // Columns 7 and 8 here are the dimension owner and name, so sources look like
        // "Dimension_ColName/OWNER.DIMENSION".
        String type = "Dimension_ColName/";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            // Binding order follows the placeholders: c.owner in level1_col, d.owner in dim_keys,
            // c.owner and c.table_name in the final select.
            ps.setString(1, schema);
            ps.setString(2, schema);
            ps.setString(3, schema);
            ps.setString(4, item);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs != null) {
                    Hlp first = tables.get((schema+"." + item).toUpperCase());
                    if (first == null) {
                        first = new Hlp(schema,item);
                        tables.put(first.getID(), first);
                    }
                    if (first.type.isEmpty()) {
                        first.type = fact;
                    }
                    while (rs.next()) {
                        String sch = rs.getString(1);
                        String name = rs.getString(2);
                        String column = rs.getString(3);
                        String dsch = rs.getString(4);
                        String dname = rs.getString(5);
                        String dcolumn = rs.getString(6);
                        String isch = rs.getString(7);
                        String iname = rs.getString(8);
                        if (fact.equalsIgnoreCase(first.type)) {
                            Join join = new Join(sch, name, column, dsch, dname, dcolumn);
                            join.addDiscoverySource(type + isch + "." + iname);
                            first.addJoin(join);
                        }
                        Hlp h = new Hlp(dsch, dname);
                        Hlp h2 = tables.get(h.getID());
                        if (h2 == null) {
                            h.type = dimension;
                            list.add(h);
                            tables.put(h.getID(), h);
                        } else {
                            h2.type = dimension;
                        }
                    }
                    rs.close();
                }
            }
        } catch (SQLException e) {
            Logger.error_("processTableDependencies() ", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Logger.error_("processTableDependencies() ", e);
                }
            }

        }

    }

    /**
     * Follows OLAP cube mappings from the start table to dimension tables. It finds cubes mapped
     * from the table, maps each cube dimension's fact column, and resolves the dimension's key
     * column either from hierarchy-level maps or from solved-value hierarchy maps. It then pairs
     * fact and key columns per dimension.
     */
    private static void processTableDependenciesStarSchemaOLAP(Connection conn, Writer osw, String schema, String item, List<Hlp> list, Map<String, Hlp> tables, boolean dbaUser) {
        // Only the first two placeholders exist, both inside the cube subquery: the mapped table's
        // owner and name.
        String sql = "with cube as \n" +
                " (select /*+ MATERIALIZE */ a.owner,a.d_top_obj_name cube, b.p_obj_owner downer,b.p_top_obj_name dim from all_cube_dependencies a, all_cube_dependencies b\n" +
                " where a.d_obj_type = 'CUBE MAP' and a.p_obj_owner = ? and a.p_top_obj_name = ? and a.owner = b.owner \n" +
                "  and a.d_top_obj_name = b.d_top_obj_name and b.d_obj_type = 'DIMENSIONALITY'),\n" +
                " fact_fks as \n" +
                " (select distinct c.owner,c.cube,a.d_sub_obj_name2 dim,a.p_obj_owner fowner,a.p_top_obj_name ftable,a.p_sub_obj_name1 fcol from all_cube_dependencies a, cube c\n" +
                " where a.owner = c.owner and c.cube = a.d_top_obj_name and a.d_obj_type = 'CUBE DIMENSIONALITY MAP' and a.p_obj_type = 'COLUMN'),\n" +
                " dim_level as \n" +
                " (select distinct c.owner,c.cube,a.d_sub_obj_name2 dim, a.p_sub_obj_name2 lev from all_cube_dependencies a, cube c\n" +
                " where a.owner = c.owner and c.cube = a.d_top_obj_name and a.d_obj_type = 'CUBE DIMENSIONALITY MAP' and a.p_obj_type = 'HIERARCHY LEVEL'\n" +
                " ),\n" +
                " level_keys as\n" +
                " (select distinct l.owner, l.dim, a.p_obj_owner dtowner,a.p_top_obj_name dtable,a.p_sub_obj_name1 dcol from all_cube_dependencies a, dim_level l\n" +
                " where a.owner = l.owner and l.dim = a.d_top_obj_name and l.lev = a.d_sub_obj_name2 and a.d_obj_type = 'HIER LEVEL MAP' and a.p_obj_type = 'COLUMN'\n" +
                " and a.dependency_type = 'KEY EXPRESSION'\n" +
                " union\n" +
                " select distinct l.downer, l.dim, a.p_obj_owner downer,a.p_top_obj_name dtable,a.p_sub_obj_name1 dcol from all_cube_dependencies a, cube l\n" +
                " where a.owner = l.downer and l.dim = a.d_top_obj_name  and a.d_obj_type = 'SOLVED VALUE HIER MAP' and a.dependency_type = 'KEY EXPRESSION')\n" +
                " select fowner, ftable, f.fcol,k.dtowner, k.dtable,k.dcol, f.owner, f.cube, f.dim from fact_fks f, level_keys k\n" +
                " where k.owner = f.owner and k.dim = f.dim";

        if (dbaUser) {
            sql = " with cube as \n" +
                    " (select /*+ MATERIALIZE */ a.owner,a.d_top_obj_name cube, b.p_obj_owner downer,b.p_top_obj_name dim from dba_cube_dependencies a, dba_cube_dependencies b\n" +
                    " where a.d_obj_type = 'CUBE MAP' and a.p_obj_owner = ? and a.p_top_obj_name = ? and a.owner = b.owner \n" +
                    "  and a.d_top_obj_name = b.d_top_obj_name and b.d_obj_type = 'DIMENSIONALITY'),\n" +
                    " fact_fks as \n" +
                    " (select distinct c.owner,c.cube,a.d_sub_obj_name2 dim,a.p_obj_owner fowner,a.p_top_obj_name ftable,a.p_sub_obj_name1 fcol from dba_cube_dependencies a, cube c\n" +
                    " where a.owner = c.owner and c.cube = a.d_top_obj_name and a.d_obj_type = 'CUBE DIMENSIONALITY MAP' and a.p_obj_type = 'COLUMN'),\n" +
                    " dim_level as \n" +
                    " (select distinct c.owner,c.cube,a.d_sub_obj_name2 dim, a.p_sub_obj_name2 lev from dba_cube_dependencies a, cube c\n" +
                    " where a.owner = c.owner and c.cube = a.d_top_obj_name and a.d_obj_type = 'CUBE DIMENSIONALITY MAP' and a.p_obj_type = 'HIERARCHY LEVEL'\n" +
                    " ),\n" +
                    " level_keys as\n" +
                    " (select distinct l.owner, l.dim, a.p_obj_owner dtowner,a.p_top_obj_name dtable,a.p_sub_obj_name1 dcol from dba_cube_dependencies a, dim_level l\n" +
                    " where a.owner = l.owner and l.dim = a.d_top_obj_name and l.lev = a.d_sub_obj_name2 and a.d_obj_type = 'HIER LEVEL MAP' and a.p_obj_type = 'COLUMN'\n" +
                    " and a.dependency_type = 'KEY EXPRESSION'\n" +
                    " union\n" +
                    " select distinct l.downer, l.dim, a.p_obj_owner downer,a.p_top_obj_name dtable,a.p_sub_obj_name1 dcol from dba_cube_dependencies a, cube l\n" +
                    " where a.owner = l.downer and l.dim = a.d_top_obj_name  and a.d_obj_type = 'SOLVED VALUE HIER MAP' and a.dependency_type = 'KEY EXPRESSION' )\n" +
                    " --select * from dim_level;\n" +
                    " select fowner, ftable, f.fcol,k.dtowner, k.dtable,k.dcol, f.owner, f.cube, f.dim from fact_fks f, level_keys k\n" +
                    " where k.owner = f.owner and k.dim = f.dim";
        }

        // Sources look like "OLAP-Cube/OWNER.CUBE/DIMENSION", one more segment than the other
        // passes.
        String type = "OLAP-Cube/";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, schema);
            ps.setString(2, item);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs != null) {
                    Hlp first = tables.get((schema+"." + item).toUpperCase());
                    if (first == null) {
                        first = new Hlp(schema,item);
                        tables.put(first.getID(), first);
                    }
                    if (first.type.isEmpty()) {
                        first.type = fact;
                    }
                    while (rs.next()) {
                        String sch = rs.getString(1);
                        String name = rs.getString(2);
                        String column = rs.getString(3);
                        String dsch = rs.getString(4);
                        String dname = rs.getString(5);
                        String dcolumn = rs.getString(6);
                        String isch = rs.getString(7);
                        String iname = rs.getString(8);
                        // The ninth column is the cube dimension name, appended to the discovery
                        // source so joins through different dimensions of the same cube remain
                        // distinguishable as sources.
                        String dim = rs.getString(9);
                        if (fact.equalsIgnoreCase(first.type)) {
                            Join join = new Join(sch, name, column, dsch, dname, dcolumn);
                            join.addDiscoverySource(type + isch + "." + iname + "/" + dim);
                            first.addJoin(join);
                        }
                        Hlp h = new Hlp(dsch, dname);
                        Hlp h2 = tables.get(h.getID());
                        if (h2 == null) {
                            h.type = dimension;
                            list.add(h);
                            tables.put(h.getID(), h);
                        } else {
                            h2.type = dimension;
                        }
                    }
                    rs.close();
                }
            }
        } catch (SQLException e) {
            Logger.error_("processTableDependencies() OLAP", e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Logger.error_("processTableDependencies() OLAP", e);
                }
            }

        }

    }
    /**
     * Reads attribute-clustering join definitions declared on the start table itself (owner and
     * table_name filter). tab1 is taken as the fact side and tab2 as the dimension; each join is
     * tagged "AtrClustering/" plus the clustered table.
     */
    private static void processTableDependenciesStarSchemaAttributeClustering(Connection conn, Writer osw, String schema, String item, List<Hlp> list, Map<String, Hlp> tables, boolean dbaUser) {

        // Columns 7 and 8 are the clustered table's owner and name, which equal the bound schema
        // and item.
        String sql = "select tab1_owner, tab1_name,tab1_column,tab2_owner, tab2_name,tab2_column, owner, table_name\n" +
                " from all_clustering_joins\n" +
                " where owner = ? and table_name = ?";
        if (dbaUser) {
            sql = "select tab1_owner, tab1_name,tab1_column,tab2_owner, tab2_name,tab2_column, owner, table_name\n" +
                    " from dba_clustering_joins\n" +
                    " where owner = ? and table_name = ?";
        }
        String type = "AtrClustering/";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, schema);
            ps.setString(2, item);
            rs = ps.executeQuery();
            if (rs != null) {
                Hlp first = tables.get((schema+"." + item).toUpperCase());
                if (first == null) {
                    first = new Hlp(schema,item);
                    tables.put(first.getID(), first);
                }
                if (first.type.isEmpty()) {
                    first.type = fact;
                }
                while (rs.next()) {
                    String sch = rs.getString(1);
                    String name = rs.getString(2);
                    String column = rs.getString(3);
                    String dsch = rs.getString(4);
                    String dname = rs.getString(5);
                    String dcolumn = rs.getString(6);
                    String isch = rs.getString(7);
                    String iname = rs.getString(8);
                    if (fact.equalsIgnoreCase(first.type)) {
                        Join join = new Join(sch, name, column, dsch, dname, dcolumn);
                        join.addDiscoverySource(type + isch + "." + iname);
                        first.addJoin(join);
                    }
                    Hlp h = new Hlp(dsch, dname);
                    Hlp h2 = tables.get(h.getID());
                    if (h2 == null) {
                        h.type = dimension;
                        list.add(h);
                        tables.put(h.getID(), h);
                    } else {
                        h2.type = dimension;
                    }
                }
                rs.close();
            }
        } catch (SQLException e) {
            Logger.error_("processTableDependencies() ", e);
        } finally {
            // The result set is closed here as well, so it is released even when the query or the
            // loop throws.
            Closeables.close(rs);
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Logger.error_("processTableDependencies() ", e);
                }
            }

        }
    }
    /**
     * First reads the current container ID, then finds analytic views whose fact table is the
     * start table. Through the attribute-dimension attributes and the view keys, it pairs each
     * fact key column with the referenced dimension table column; joins are tagged "AnView/" plus
     * the view owner and name.
     */
    private static void processTableDependenciesStarSchemaAnalyticViews(Connection conn, Writer osw, String schema, String item, List<Hlp> list, Map<String, Hlp> tables, boolean dbaUser) {
        String type = "AnView/";

        // Stays 0 when the container query fails or returns no row, and 0 is then bound as the
        // container ID in the main query.
        int cont_id = 0;
        String sql1 = "select SYS_CONTEXT('USERENV', 'CON_ID') ID FROM DUAL";
        PreparedStatement ps1 = null;
        ResultSet rs = null;
        try {
            ps1 = conn.prepareStatement(sql1);
            rs = ps1.executeQuery();
            // The context value comes back as text and is read with getInt, so it must be numeric.
            if (rs != null && rs.next()) {
                cont_id = rs.getInt(1);
            }
            rs.close();
        } catch (Exception e) {
            Logger.error_("Dependencies.Error in getting container ID", e);
        } finally {
            Closeables.close(rs);
            if (ps1 != null) {
                try {
                    ps1.close();
                } catch (Exception e) {
                    Logger.error_("Dependencies.Error in getting container ID", e);
                }
            }
        }
        // Five placeholders: container ID, table owner, table name, container ID, container ID;
        // the container filter keeps only rows that originate in the current container.
        String sql = "with fact_dim as\n" +
                " (select v.table_owner fowner,v.table_name ftname, v.table_alias falias,v.owner vowner,v.analytic_view_name vname,\n" +
                "  d.dimension_owner downer, d.dimension_name dname,d.dimension_alias dalias\n" +
                " from all_analytic_views v, all_analytic_view_dimensions d\n" +
                " where v.origin_con_id = ? and d.origin_con_id = v.origin_con_id and v.owner = d.owner and d.analytic_view_name = v.analytic_view_name\n" +
                "  and v.table_owner = ? and v.table_name = ? ), \n" +
                "dim_t as\n" +
                " (select p.owner,p.dimension_name,p.table_owner, p.table_name, p.table_alias, a.attribute_name, a.column_name from all_attribute_dim_tables p, all_attribute_dim_attrs a\n" +
                " where a.origin_con_id = ? and p.origin_con_id = a.origin_con_id and p.owner = a.owner and a.dimension_name = p.dimension_name\n" +
                "  and a.table_alias = p.table_alias) \n" +
                "select distinct fowner,ftname,s.av_key_column fkcolumn,t.table_owner ref_table_owner,t.table_name ref_table_name, t.column_name ref_column,f.vowner,f.vname from fact_dim f, dim_t t, all_analytic_view_keys s\n" +
                " where s.origin_con_id = ? and f.downer = t.owner and f.dname = t.dimension_name and f.vname = s.analytic_view_name and t.attribute_name=s.ref_dimension_attr \n" +
                "  and dalias = s.dimension_alias and falias = s.av_key_table_alias ";
        if (dbaUser) {
            sql = "with fact_dim as\n" +
                    " (select v.table_owner fowner,v.table_name ftname, v.table_alias falias,v.owner vowner,v.analytic_view_name vname,\n" +
                    "  d.dimension_owner downer, d.dimension_name dname,d.dimension_alias dalias\n" +
                    " from dba_analytic_views v, dba_analytic_view_dimensions d\n" +
                    " where v.origin_con_id = ? and d.origin_con_id = v.origin_con_id and v.owner = d.owner and d.analytic_view_name = v.analytic_view_name\n" +
                    "  and v.table_owner = ? and v.table_name = ? ), \n" +
                    "dim_t as\n" +
                    " (select p.owner,p.dimension_name,p.table_owner, p.table_name, p.table_alias, a.attribute_name, a.column_name from dba_attribute_dim_tables p, dba_attribute_dim_attrs a\n" +
                    " where a.origin_con_id = ? and p.origin_con_id = a.origin_con_id and p.owner = a.owner and a.dimension_name = p.dimension_name\n" +
                    "  and a.table_alias = p.table_alias) \n" +
                    "select distinct fowner,ftname,s.av_key_column fkcolumn,t.table_owner ref_table_owner,t.table_name ref_table_name, t.column_name ref_column," +
                    "f.vowner,f.vname from fact_dim f, dim_t t, dba_analytic_view_keys s\n" +
                    " where s.origin_con_id = ? and f.downer = t.owner and f.dname = t.dimension_name and f.vname = s.analytic_view_name and t.attribute_name=s.ref_dimension_attr \n" +
                    "  and dalias = s.dimension_alias and falias = s.av_key_table_alias ";
        }
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            // Binding order matches the placeholders: origin_con_id for the analytic views, then
            // owner and name, then origin_con_id for the attribute-dimension attributes and for
            // the view keys.
            ps.setInt(1, cont_id);
            ps.setString(2, schema);
            ps.setString(3, item);
            ps.setInt(4, cont_id);
            ps.setInt(5, cont_id);
            rs = ps.executeQuery();
            if (rs != null) {
                Hlp first = tables.get((schema + "." + item).toUpperCase());
                if (first == null) {
                    first = new Hlp(schema, item);
                    tables.put(first.getID(), first);
                }
                if (first.type.isEmpty()) {
                    first.type = fact;
                }
                while (rs.next()) {
                    String sch = rs.getString(1);
                    String name = rs.getString(2);
                    String column = rs.getString(3);
                    String dsch = rs.getString(4);
                    String dname = rs.getString(5);
                    String dcolumn = rs.getString(6);
                    // Columns 7 and 8 are the analytic view owner and name.
                    String isch = rs.getString(7);
                    String iname = rs.getString(8);
                    if (fact.equalsIgnoreCase(first.type)) {
                        Join join = new Join(sch, name, column, dsch, dname, dcolumn);
                        join.addDiscoverySource(type + isch + "." + iname);
                        first.addJoin(join);
                    }
                    Hlp h = new Hlp(dsch, dname);
                    Hlp h2 = tables.get(h.getID());
                    if (h2 == null) {
                        h.type = dimension;
                        list.add(h);
                        tables.put(h.getID(), h);
                    } else {
                        h2.type = dimension;
                    }
                }
                rs.close();
            }
        } catch (SQLException e) {
            Logger.error_("processTableDependencies() ", e);
        } finally {
            Closeables.close(rs);
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Logger.error_("processTableDependencies() ", e);
                }
            }

        }
    }

    /**
     * Collects the tables referenced by the start table's foreign keys by joining each constraint
     * to the constraint it references. Unlike the other passes, it records no joins and leaves the
     * new entries' type empty, so they reach the output untyped unless a later pass marks them
     * dimension.
     */
    private static void processTableDependenciesStarSchemaFK(Connection conn, Writer osw, String schema, String item, List<Hlp> list, Map<String, Hlp> tables, boolean dbaUser) {
        // An empty or null table name ends the pass before any query; the other passes have no
        // such check.
        if (item == null || item.isEmpty()) {
            return;
        }
        // The only difference between the DBA and ALL variants is the dictionary view name, so the
        // statement is assembled piece by piece.
        StringBuffer sb = new StringBuffer();
        sb.append("with constr_join as \n");
        sb.append("  ( \n");
        sb.append("    select a.owner, \n");
        sb.append("      a.table_name, \n");
        sb.append("      a.CONSTRAINT_NAME, \n");
        sb.append("      a.R_OWNER, \n");
        sb.append("      a.R_CONSTRAINT_NAME, \n");
        sb.append("      B.TABLE_NAME as R_Table_name \n");
        if (dbaUser) {
            sb.append("    from DBA_CONSTRAINTS a, \n");
            sb.append("      DBA_CONSTRAINTS b \n");
        } else {
            sb.append("    from ALL_CONSTRAINTS a, \n");
            sb.append("      ALL_CONSTRAINTS b \n");
        }
        sb.append("    where A.R_OWNER = B.OWNER \n");
        sb.append("      and A.R_CONSTRAINT_NAME = B.CONSTRAINT_NAME \n");
        sb.append("  ) \n");
        sb.append("select R_OWNER, \n");
        sb.append("  R_TABLE_NAME \n");
        sb.append("from constr_join a \n");
        sb.append("where a.owner = ? \n");
        sb.append("  and a.table_name = ?");
        String sql = sb.toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, schema);
            ps.setString(2, item);
            rs = ps.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    String sch = rs.getString(1);
                    String name = rs.getString(2);
                    // Built before the checks only to get the upper-cased key for the map lookup.
                    Hlp h = new Hlp(sch, name);
                    //ignore self-reference
                    if (schema.equals(sch) && item.equals(name)) {
                        continue;
                    }
                    // Skips tables already known, including duplicates produced by several foreign
                    // keys to the same parent table.
                    if (tables.containsKey(h.getID())) {
                        continue;
                    }
                    list.add(h);
                    tables.put(h.getID(), h);
                }
                rs.close();
            }
        } catch (SQLException e) {
            Logger.error_("processTableDependencies() ", e);
        } finally {
            Closeables.close(rs);
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Logger.error_("processTableDependencies() ", e);
                }
            }
        }
    }

    /**
     * Turns each collected table, in list order, into a TABLE import request that carries its role
     * in dwhType and a copy of its joins in ID order; tables without joins keep whatever joins
     * value a new DBObject starts with.
     */
    static List<DBObject> getDBObjects(List<Hlp> tables) {
        List<DBObject> list = new ArrayList<>();
        for (Hlp item: tables) {
            DBObject dbo = new DBObject(true, item.name, "TABLE", item.schema);
            dbo.dwhType = item.type;
            if (item.joins.size()>0) {
                dbo.joins = new ArrayList<>();
                dbo.joins.addAll(item.joins.values());
            }
            list.add(dbo);
        }
        return list;
    }


    /**
     * Imports the requested objects into the design and streams them as JSON. It first marks
     * external tables, then imports everything as tables. If the table set ends up smaller than
     * the request list, it re-requests the missing names as views, because the import found no
     * table for them. Views are appended to the same output group as tables.
     */
    static void returnDependenciesDetails(Connection conn, Writer osw, List<DBObject> objects, Design des, DBMExtractionHandlerOracle handler) {
        // Always false here, so physicalProperties is always skipped in the output.
        boolean physProps = false;
       
        RelationalDesign relModel = des.getRelationalDesign();
        // The handler's RDBMS site must be selected on the relational design before generateDesign
        // runs.
        relModel.setSelectedRDBMSSite(handler.getRDBMSSite());

        // Runs before import so external tables are requested with type EXTERNAL TABLE instead of
        // TABLE.
        checkForExternalTables(conn, objects, handler.dbaUser);

        StorageDesign sd = relModel.getStorageDesign();
        sd.openStorageDesign();

        ImportLogger importLog = new ImportLogger();

        try {
            // A failing import is logged and the method goes on to write whatever objects made it
            // into the table set.
            handler.generateDesign(conn, objects, importLog);
        } catch (Exception e) {
            Logger.error_("returnDependenciesDetails() ", e);
        }
        // Output is a list of groups with a parallel list of group names; here there is a single
        // group, named "items".
        TableSet ts = relModel.getTableSet();
        List<String> types = new ArrayList<>();
        List<List> list2 = new ArrayList<>();
        List l1 = new ArrayList<>();
        ts.addAllElementsTo(l1);
        list2.add(l1);
        types.add("items");

        //find missing views
        if (ts.size() != objects.size()) {
            // Example: 5 requested objects and 4 imported tables lead to a lookup of each object;
            // the one without a table is requested again as a VIEW, with its role and joins copied
            // over.
            List views = new ArrayList();
            for (DBObject dbo: objects) {
                // Matching uses the object's schema and name, so a name the import stores
                // differently is also treated as missing.
                Table table = ts.getBySchemaAndName(dbo.getSchema(), dbo.getName());
                if (table == null) {
                    DBObject obj = new DBObject(true, dbo.getName(), "VIEW", dbo.getSchema());
                    obj.dwhType = dbo.dwhType;
                    obj.joins = dbo.joins;
                    views.add(obj);
                }
            }
            if (views.size()>0) {
                try {
                    handler.generateDesign(conn, views, importLog);
                } catch (Exception e) {
                    Logger.error_("returnDependenciesDetails() ", e);
                }
                // Every element of the view set is appended to the "items" group after the tables.
                relModel.getTableViewSet().addAllElementsTo(l1);
            }
        }

        // Writes the single group to osw; the writer is flushed but not closed, so the caller
        // still owns it.
        transformObjectsToJson(osw, list2, types, physProps);
    }

    /**
     * Queries the external-tables dictionary view once per TABLE object, reusing one prepared
     * statement, and changes the object's type to EXTERNAL TABLE when a row exists. An exception
     * ends the loop, and the objects not yet checked keep their type.
     */
    private static void checkForExternalTables(Connection conn, List<DBObject> objects, boolean dbaUser) {

        PreparedStatement statement_ext = null;
        ResultSet rs_ext = null;

        try {

            if (statement_ext == null) {
                // The view name is chosen by dbaUser just like in the discovery passes.
                String sql = "select 1 from " + (dbaUser ? "DBA_EXTERNAL_TABLES" : "ALL_EXTERNAL_TABLES") + " WHERE owner = ? AND table_name = ?";
                statement_ext = conn.prepareStatement(sql);
            }

            for (DBObject dbo: objects) {
                // Objects of any other type are left untouched.
                if (dbo.getType().equalsIgnoreCase("TABLE")) {

                    statement_ext.setString(1, dbo.getSchema());
                    statement_ext.setString(2, dbo.getName());

                    rs_ext = statement_ext.executeQuery();
                    if (rs_ext != null) {
                        if (rs_ext.next()) {
                            dbo.setType("EXTERNAL TABLE");
                        }
                        rs_ext.close();
                    }
                }
            }

        } catch (Exception e) {
            Logger.error_("checkForExternalTables() ", e);

        } finally {
            Closeables.close(rs_ext);
            if (statement_ext != null) {
                try {
                    statement_ext.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Streams the object groups as JSON using the transformer registered for relational tables. It
     * passes a property skip list built from the shared default list plus the physical-properties
     * and location choices. If no suitable transformer is registered, nothing is written but the
     * writer is still flushed.
     */
    private static void transformObjectsToJson(Writer osw, List<List> objects, List<String> types, boolean physProps) {
        try {
            // The transformer is looked up for the Table class even when the group also holds
            // views.
            MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
            MDTransformationManager.TrObjects trs = trMan.getTransformersFor(oracle.dbtools.crest.model.design.relational.Table.class);
            if (trs != null && trs.getFromObjectToJsonStreamTransformer() != null && trs.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer) {
                // Copying the shared default list keeps the additions below from changing it for
                // other callers.
                List list = new ArrayList(JSONObjToStreamTransformer.POPERTIES_TO_SKIP); 
                // With physProps false, physicalProperties is added once; with true, it is removed
                // so it is written.
                if (!physProps) {
                    if (!list.contains(PHYS_PROPS)) {
                        list.add(PHYS_PROPS);
                    }
                }else {
                    list.remove(PHYS_PROPS);    
                }
                // Added unconditionally, and without a duplicate check.
                list.add(LOCATIONS_AS_STRING); 
                ((JSONObjToStreamTransformer)trs.getFromObjectToJsonStreamTransformer()).transformFromListOfObjects(objects, types, osw, false, list);
            }
            // Flushing is needed for buffered writers such as the one built in main; errors here
            // are logged, not thrown.
            osw.flush();
        } catch (Exception e) {
            Logger.error_("transformObjectsToJson() ", e);
        }
    }
    
    /**
     * Builds a fresh design in import mode with logical data types loaded and a new relational
     * design set as current. It turns off primary-key change propagation and marks the design as
     * importing and loading. allDetails switches the detail imports on, and triggers and spatial
     * then decide those two. Secondary tables are never imported.
     */
    static Design getDesign(boolean allDetails, boolean triggers, boolean spatial) {
        Design des = new Design();
        LogicalDataTypesReader lr = new LogicalDataTypesReader();
        // Logical types have to exist in the design before relational objects are imported into
        // it.
        lr.recreateLogicalTypes(des);
        RelationalDesign relModel = des.addRelationalDesign();
        des.setRelationalDesign(relModel);
        des.setPropagatePKChahges(false);
        des.setImporting(true);
        des.setLoading(true);
        Settings s = des.getSettings();
        // When allDetails is false, the triggers and spatial arguments are ignored.
        if (!allDetails) {
            s.setImportPartitions(false);
            s.setImportTriggers(false);
            s.setScanForUsedStructuredTypes(false);
            s.setImportSpatialProperties(false);
            s.setImportSecondaryTables(false);
        } else {
            s.setImportPartitions(true);
            s.setImportTriggers(triggers);
            s.setScanForUsedStructuredTypes(true);
            s.setImportSpatialProperties(spatial);
            s.setImportSecondaryTables(false);
        }
        return des;
    }
    
}
