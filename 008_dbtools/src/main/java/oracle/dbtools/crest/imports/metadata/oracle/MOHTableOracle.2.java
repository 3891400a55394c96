package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v20c.TableProxyOraclev20c;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.util.Closeables;

/**
 * Static helpers that read Oracle dictionary views per schema and copy the results into
 * already-imported model objects. Every query binds the schema as parameter 1 and the object names
 * from parameter 2 on, so the order of placeholders in the SQL must match the order of the
 * setString calls.
 */
public abstract class MOHTableOracle extends MOHTable {
    private static final Logger LOGGER = new Logger(MOHTableOracle.class);

    public static void processBlockChainTables(Connection con,List selectedObjects, boolean dbaUser) {
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement statement = null;
        Map<String,DBObject> nmap = new HashMap<String,DBObject>();
        String tname,schema;
        prepareNameMaps(schList,tmap,nmap,selectedObjects);
        String incl;
        for (int i = 0; i < schList.size(); i++) {
            schema = (String) schList.get(i);
            List<String> list = tmap.get(schema);
            // Oracle rejects an IN list longer than 1000 expressions. Lists above 990 names are
            // therefore split into OR'ed groups of 600 placeholders each; shorter lists use one
            // plain IN list.
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "table_name",600);
            } else {
                incl = getInParamExpr(list.size(), "table_name");
            }
            String sql = "select table_name, TABLE_INACTIVITY_RETENTION, ROW_RETENTION , ROW_RETENTION_LOCKED , HASH_ALGORITHM from " + (dbaUser?"DBA_BLOCKCHAIN_TABLES":"ALL_BLOCKCHAIN_TABLES");
            sql += " where schema_name = ? and " + incl;
            try {
                statement = con.prepareStatement(sql);
                statement.setString(1, schema);
                // Parameter 1 holds the schema, so names are bound from index 2 up to
                // list.size()+1.
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    tname = (String) it.next();
                    k++;
                    statement.setString(k, tname);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        tname = rs.getString(1);
                        String tret = rs.getString(2);
                        String rowret = rs.getString(3);
                        String locked = rs.getString(4);
                        String hash = rs.getString(5);
                        DBObject dbo =(DBObject) nmap.get(schema + "." + tname);
                        TableProxy t = dbo.getTableProxy();
                        // Only 20c-level proxies take blockchain settings; rows for other proxies
                        // are read and ignored.
                        if (t != null && (t instanceof TableProxyOraclev20c)) {
                            TableProxyOraclev20c tp = (TableProxyOraclev20c)t;
                            tp.setBlockChainTable(true);
                            // A null retention keeps the proxy's previous value. The lock is only
                            // ever set to true, never reset, while the hash algorithm is assigned
                            // even when it is null.
                            if (tret != null) {
                                tp.setTableDropRetentionDays(tret);
                            }
                            if (rowret != null) {
                                tp.setRowDeleteRetentionDays(rowret);
                            }
                            if ("YES".equalsIgnoreCase(locked)) {
                                tp.setRowDeleteRetentionLock(true);
                            }
                            tp.setBlockChainHashAlgorithm(hash);
                        }
                    }
                    rs.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
                LOGGER.error(e);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e) {
                    }
                }
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        LOGGER.error(e);
                    }
                }
            }
        }
    }

    public static void processSnapshotRefresh(Connection con,List<DBObject> selectedObjects, boolean dbaUser) {
        List<DBObject> mviews = new ArrayList<DBObject>();
        for (DBObject dbo:selectedObjects) {
            // The snapshot flag is cleared here so that the loop after the queries can find the
            // views that got no row. Views on a prebuilt table are left out of both the query and
            // that loop.
            if (dbo.getTableProxy() != null && ((TableProxyOracle)dbo.getTableProxy()).getSnapshot() != null) {
                SnapshotOracle sn = ((TableProxyOracle)dbo.getTableProxy()).getSnapshot();
                if (sn.getOnPrebuildTable() == null) {
                    sn.setRefreshQueryProcessed(false);
                    mviews.add(dbo);
                }
            }
        }
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        PreparedStatement statement = null;
        Map<String,DBObject> nmap = new HashMap<String,DBObject>();
        String tname,schema;
        prepareNameMaps(schList,tmap,nmap,mviews);
        String incl;
        for (int i = 0; i < schList.size(); i++) {
            schema = (String) schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "name",600);
            } else {
                incl = getInParamExpr(list.size(), "name");
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("SELECT").append(' ').append("NAME").append(',');
            buffer.append("REFRESH_METHOD").append(' ');
            buffer.append("FROM").append(' ').append((dbaUser?"dba_registered_mviews":"all_registered_mviews")).append(' ');
            buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
            buffer.append("AND").append(' ').append(incl);
            ResultSet rs = null;
            try {
                statement = con.prepareStatement(buffer.toString());
                statement.setString(1, schema);
                // Fetch size only sets how many rows come back per round trip; it does not limit
                // the result.
                statement.setFetchSize(200);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    tname = (String) it.next();
                    k++;
                    statement.setString(k, tname);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        tname = rs.getString("NAME");
                        DBObject dbo =(DBObject) nmap.get(schema + "." + tname);
                        SnapshotOracle snapshot = ((TableProxyOracle)dbo.getTableProxy()).getSnapshot();
                        if (snapshot != null) {
                            String refreshMethod = rs.getString("REFRESH_METHOD");
                            if (refreshMethod != null) {
                                // Only PRIMARY KEY and ROWID are copied. Any other value leaves
                                // "with" as it was, but the view still counts as processed.
                                if (refreshMethod.equalsIgnoreCase("PRIMARY KEY")) {
                                    snapshot.setWith("PRIMARY KEY");
                                }
                                else if (refreshMethod.equalsIgnoreCase("ROWID")) {
                                    snapshot.setWith("ROWID");
                                }
                            }
                            snapshot.setRefreshQueryProcessed(true);
                        }
                    }
                    rs.close();
                }


            } catch (Exception e) {
                LOGGER.error("MOHTableOracle.processSnapshotRefresh():", e);
            } finally {
                // Runs for each schema even after a failure, so no statement stays open across
                // iterations.
                Closeables.close(rs, statement);
            }
        }
        // Fallback for views with no row in the registered-mview view: if the implemented table
        // has a primary key, "with" is set to ROWID.
        for (DBObject dbo:mviews) {
            if (dbo.getTableProxy() != null && ((TableProxyOracle)dbo.getTableProxy()).getSnapshot() != null) {
                SnapshotOracle sn = ((TableProxyOracle)dbo.getTableProxy()).getSnapshot();
                if (sn.getOnPrebuildTable() == null && ! sn.isRefreshQueryProcessed()) {
                    TableProxyOracle tp = sn.getImplementedTable();
                    if (tp != null) {
                        ContainerWithKeyObject cont = (ContainerWithKeyObject)tp.getObject();
                        if (cont.getPK() != null) {
                            sn.setWith("ROWID");
                        }
                    }
                }
            }
        }
    }

    public static void processSnapshotComments(Connection con,List<DBObject> selectedObjects, boolean dbaUser) {
        List<DBObject> mviews = new ArrayList<DBObject>();
        for (DBObject dbo:selectedObjects) {
            if (dbo.getTableProxy() != null && ((Table)dbo.getTable()).isMaterializedQueryTable())
                mviews.add(dbo);
            }
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement statement = null;
        Map<String,DBObject> nmap = new HashMap<String,DBObject>();
        String tname,schema;
        prepareNameMaps(schList,tmap,nmap,mviews);
        String incl;

        for (int i = 0; i < schList.size(); i++) {
            schema = (String) schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "mview_name",600);
            } else {
                incl = getInParamExpr(list.size(), "mview_name");
            }
            String sql = "select mview_name, comments from " + (dbaUser?"dba_mview_comments":"all_mview_comments");
            // instr(...) <> 1 drops only comments that begin with 'snapshot table for snapshot '.
            // That text may still appear later in a comment.
            sql += " where owner = ? and " + incl + " and comments is not null and instr(comments,'snapshot table for snapshot ') <> 1";
            try {
                statement = con.prepareStatement(sql);
                statement.setString(1, schema);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    tname = (String) it.next();
                    k++;
                    statement.setString(k, tname);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        tname = rs.getString(1);
                        String comments = rs.getString(2);
                        // Rows whose name has no entry in nmap are skipped.
                        DBObject dbo =(DBObject) nmap.get(schema + "." + tname);
                        if (dbo != null) {
                            dbo.getTable().setCommentInRDBMS(comments);
                        }
                    }
                    rs.close();
                }

            } catch (SQLException e) {
                LOGGER.error(e);
            } finally {
                Closeables.close(rs, statement);
            }
        }
    }
    /**
     * Groups the objects per schema into batches of at most batchCount, keeping schemas in
     * first-seen order. nmap keeps the last object for a duplicate schema.name key.
     */
    static void prepareNameMapsRestricted(List<String> schList,Map<String, List<List<DBObject>>> masterMap, Map<String,DBObject> nmap, List selectedObjects, int batchCount) {
        String name,schema;
        for (int i = 0; i < selectedObjects.size(); i++) {
            DBObject dbo = (DBObject)selectedObjects.get(i);
            schema = dbo.getSchema();
            name = dbo.getName();
            nmap.put(schema + "." + name, dbo);
            List<List<DBObject>> master = masterMap.get(schema);
            if (master == null) {
                master = new ArrayList<List<DBObject>>();
                masterMap.put(schema,master);
            }
            List<DBObject> list = getFreeList(master,batchCount);
            list.add(dbo);
            if (!schList.contains(schema)) {
                schList.add(schema);
            }
        }
    }

    /**
     * Returns the first batch with room, otherwise appends a new one. Example: batchCount=2 and
     * five objects give batches of 2, 2 and 1. With batchCount of 0 or below no batch ever has
     * room, so each object gets its own list.
     */
    static List<DBObject> getFreeList(List<List<DBObject>> master, int batchCount) {
        for (List<DBObject> l:master) {
            if (l.size() < batchCount) {
                return l;
            }
        }
        List<DBObject> list = new ArrayList<DBObject>();
        master.add(list);

        return list;
    }
    static void prepareNameMaps(List<String> schList,Map<String, List<String>> tmap, Map nmap, List selectedObjects) {
        prepareNameMaps(schList,tmap,nmap,selectedObjects,false);
    }
    /**
     * Objects with no table, and external tables when skipExternal is set, are not added. A name
     * added twice is not removed, so it gets two placeholders in the query. schList keeps schemas
     * in first-seen order.
     */
    static void prepareNameMaps(List<String> schList,Map<String, List<String>> tmap, Map nmap, List selectedObjects,boolean skipExternal) {
        String name,schema;
        for (int i = 0; i < selectedObjects.size(); i++) {
            DBObject dbo = (DBObject)selectedObjects.get(i);
            if (dbo.getTable() != null && (!skipExternal || !dbo.externalTable)) {
                schema = dbo.getSchema();
                name = dbo.getName();
                nmap.put(schema + "." + name, dbo);
                List<String> list = tmap.get(schema);
                if (list == null) {
                    list = new ArrayList<String>();
                    tmap.put(schema,list);
                }
                list.add(name);
                if (!schList.contains(schema)) {
                    schList.add(schema);
                }
            }
        }
    }

    public static void processColumnComments(Connection con, List selectedObjects, int con_id, boolean dbaUser) {
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        PreparedStatement statement = null;
        String incl;
        Map nmap = new HashMap();
        String name,schema;
        prepareNameMaps(schList,tmap,nmap,selectedObjects);
        ResultSet rs = null;
        for (int i = 0; i < schList.size(); i++) {
            schema = (String) schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "table_name",600);
            } else {
                incl = getInParamExpr(list.size(), "table_name");
            }
            String sql = "select table_name, column_name, comments from " + (dbaUser?"dba_col_comments":"all_col_comments");
            sql += " where owner = ? and " + incl + " and comments is not null";
            // With con_id of 0 or below, rows are not filtered by container. The extra placeholder
            // is bound after all names, at k+1.
            if (con_id > 0) {
                sql += " and ORIGIN_CON_ID = ? ";
            }
            try {
                statement = con.prepareStatement(sql);
                statement.setFetchSize(100);
                statement.setString(1, schema);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    name = (String) it.next();
                    k++;
                    statement.setString(k, name);
                }
                if (con_id > 0) {
                    statement.setInt(k + 1, con_id);
                }
                rs = statement.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        name = rs.getString(1);
                        String cname = rs.getString(2);
                        String comments = rs.getString(3);
                        DBObject dbo =(DBObject) nmap.get(schema + "." + name);
                        FKContainer table = dbo.getTable();
                        if (table != null) {
                            // Columns that the model does not contain are ignored.
                            FKElement col = (FKElement)table.getElementByName(cname);
                            if (col != null) {
                                col.setCommentInRDBMS(comments);
                            }
                        }
                    }
                    rs.close();
                }

            } catch (SQLException e) {
                LOGGER.error(e);
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        LOGGER.error(e);
                    }
                }
            }
        }
    }
    
    public static void processTableComments(Connection con, List selectedObjects, int con_id, boolean dbaUser) {
        Map<String, List<String>> tmap = new HashMap<String, List<String>>();
        List<String> schList = new ArrayList<String>();
        ResultSet rs = null;
        PreparedStatement statement = null;
        String incl;
        Map nmap = new HashMap();
        String name,schema;
        for (int i = 0; i < selectedObjects.size(); i++) {
            DBObject dbo = (DBObject)selectedObjects.get(i);
            // Materialized query tables are left out here because processSnapshotComments sets
            // their comments. Unlike the other methods, nmap here maps to the FKContainer rather
            // than the DBObject.
            if (dbo.getTable() != null && (!(dbo.getTable() instanceof Table) || !((Table)dbo.getTable()).isMaterializedQueryTable())) {
                schema = dbo.getSchema();
                name = dbo.getName();
                nmap.put(schema + "." + name, dbo.getTable());
                List<String> list = tmap.get(schema);
                if (list == null) {
                    list = new ArrayList<String>();
                    tmap.put(schema,list);
                }
                list.add(name);
                    if (!schList.contains(schema)) {
                        schList.add(schema);
                    }
            }
        }
        for (int i = 0; i < schList.size(); i++) {
            schema = (String) schList.get(i);
            List<String> list = tmap.get(schema);
            if (list.size()>990) {
                incl = getInParamExpr(list.size(), "table_name",600);
            } else {
                incl = getInParamExpr(list.size(), "table_name");
            }
            String sql = "select table_name,  comments from " + (dbaUser?"dba_tab_comments":"all_tab_comments");
            sql += " where owner = ? and " + incl + " and comments is not null";
            if (con_id > 0) {
                sql += " and ORIGIN_CON_ID = ? ";
            }
            try {
                statement = con.prepareStatement(sql);
                statement.setFetchSize(100);
                statement.setString(1, schema);
                int k = 1;
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    name = (String) it.next();
                    k++;
                    statement.setString(k, name);
                }
                if (con_id > 0) {
                    statement.setInt(k + 1, con_id);
                }
                rs = statement.executeQuery();
                while (rs.next()) {
                    name = rs.getString(1);
                    String comments = rs.getString(2);
                    FKContainer table =(FKContainer) nmap.get(schema + "." + name);
                    if (table != null) {
                        table.setCommentInRDBMS(comments);
                    }
                }
                // Closing again in the finally block has no effect, since JDBC makes close on a
                // closed ResultSet a no-op.
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                Closeables.close(rs);
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    

    /**
     * Builds an IN list with inline quoted literals instead of placeholders; quotes inside names
     * go through fixSingleQuoteInName.
     */
    private String getInExpr(List<String> tables, String col) {
        String t, res = "";
        boolean first = true;
        res = col + " in (";
        for (Iterator i = tables.iterator(); i.hasNext();) {
            t = (String) i.next();
            if (first) {
                res += ("'" + StringUtilities.fixSingleQuoteInName(t) + "'");
                first = false;
            } else {
                res += (",'" + StringUtilities.fixSingleQuoteInName(t) + "'");
            }
        }
        res += ")";
        return res;
    }
    
    /**
     * Same grouping as getInParamExpr(int, String, int), but with inline literals. Example: names
     * A, B, C with num=2 give "((col in ('A','B')) OR (col in ('C')))".
     */
    private String getInExpr(List<String> tables, String col, int num) {
        String t, res = "(";
        boolean first = true;
        String cx = "(" + col + " in (";
        res += cx;
        int k = 0;
        int rem = 1;
        for (Iterator i = tables.iterator(); i.hasNext();) {
            t = (String)i.next();
            if (first) {
                res += ("'" + StringUtilities.fixSingleQuoteInName(t) + "'");
                first = false;
            } else {
                res += (",'" + StringUtilities.fixSingleQuoteInName(t) + "'");
            }
            k++;
            rem = k%num;
            if (rem == 0) {
                res += "))";
                if(k < tables.size()) {
                    res += " OR " + cx;
                }    
                first = true;
            }    
        }
        if (rem > 0) res += "))";
        res += ")";
        return res;
    }

    public static String getInParamExpr(int tablesNum, String col) {
        String res = "";
        boolean first = true;

        res = col + " in (";
        for (int i = 0; i<tablesNum; i++) {
            if (first) {
                res += " ? ";
                first = false;
            } else {
                res += ", ? ";
            }
        }
        res += ")";
        return res;
    }
    
    // Splits the placeholders into OR'ed IN lists of at most num entries each
    public static String getInParamExpr(int tablesNum, String col, int num) {
        String res = "(";
        boolean first = true;
        String cx = "(" + col + " in (";
        res += cx;
        int k = 0;
        int rem = 1;
        for (int i = 0; i<tablesNum; i++) {
            if (first) {
                res += " ? ";
                first = false;
            } else {
                res += ", ? ";
            }
            k++;
            rem = k%num;
            if (rem == 0) {
                res += "))";
                if(k < tablesNum) {
                    res += " OR " + cx;
                }    
                first = true;
            }    
        }
        if (rem > 0) res += "))";
        res += ")";
        return res;
    }


    /**
     * Example: tablesNum=2 gives "((?,?),(?,?))"; 0 gives "()". Two parameters are bound per
     * entry.
     */
    public static String getInParamExprTwoNames(int tablesNum) {
        String res = "";
        boolean first = true;

        res = "(";
        for (int i = 0; i<tablesNum; i++) {
            if (first) {
                res += "(?,?)";
                first = false;
            } else {
                res += ",(?,?)";
            }
        }
        res += ")";
        return res;
    }

    /**
     * Splits each "SCHEMA.NAME" entry at the first dot, so the name part may itself contain dots.
     * Entries with no dot, or with a dot in first position, are skipped. Tables and views share
     * one schList.
     */
    private void processObjects(Map<String, List<String>> tmap, Map<String, List<String>> vmap, List<String> schList, List<String> tables, List<String> views) {
        String s,name,schema;
        if (tables != null) {
            for (Iterator<String> objectIterator= tables.iterator() ; objectIterator.hasNext() ;) {
                s = (String)objectIterator.next();
                int ind = s.indexOf('.');
                if (ind > 0) {
                    schema = s.substring(0, ind);
                    name = s.substring(ind + 1);

                    List<String> list = tmap.get(schema);
                    if (list == null) {
                        list = new ArrayList<String>();
                        tmap.put(schema,list);
                    }
                    list.add(name);
                    if (!schList.contains(schema)) {
                        schList.add(schema);
                    }
                }
            }
        }

        if (views != null) {
            for (Iterator<String> objectIterator= views.iterator() ; objectIterator.hasNext() ;) {
                s = (String)objectIterator.next();
                int ind = s.indexOf('.');
                if (ind > 0) {
                    schema = s.substring(0, ind);
                    name = s.substring(ind + 1);

                    List<String> list = vmap.get(schema);
                    if (list == null) {
                        list = new ArrayList<String>();
                        vmap.put(schema,list);
                    }
                    list.add(name);
                    if (!schList.contains(schema)) {
                        schList.add(schema);
                    }
                }
            }
        }
    }
}
