/*
 * Reads the database version once per instance and answers whether the connection can see a list
 * of dictionary objects. The constructor runs the version query, and its result gates the DBA
 * check. The answer for the fixed duality-view list is cached after it is first computed. View
 * lookups go to a new MOHJDViewHandler that receives this instance, so it shares the version and
 * the cached flag.
 */
package oracle.dbtools.jdv.dbimport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.jdv.model.JDVView;
import oracle.dbtools.common.util.Closeables;

public class DBMExtractionHandlerJDV {

    /**
     * Release 0 and version 11 remain when the version query in init fails or returns no row.
     */
    int release = 0;
    int version = 11;
    double dbVersion = 11;
    
    /**
     * Cached result of the no-list hasDbaAccess; null means it has not been computed yet.
     */
    private Boolean dba = null;

    public DBMExtractionHandlerJDV(Connection conn) {
        init(conn);
    }

    protected void init(Connection conn) {
        // Inline PL/SQL functions in a WITH clause read DBMS_DB_VERSION; if the server rejects
        // this syntax the query throws and the defaults stay.
        String sql = "with\n" + 
        "function ver return number is\n" + 
        "begin\n" + 
        " return dbms_db_version.version;\n" + 
        "end;\n" + 
        "function rel return number is\n" + 
        "begin \n" + 
        " return dbms_db_version.release;\n" + 
        "end;\n" + 
        "select ver version , rel release from dual";
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            if (rs != null && rs.next()){
                version = rs.getInt(1);
                release = rs.getInt(2);
                // Release counts as one decimal digit: version 12 with release 2 gives 12.2, and
                // version 19 with release 0 gives 19.0.
                dbVersion = (double)version + (double)release/10;
                rs.close();
            }
        } catch (Throwable e) {
            // Keep the default version values when the query fails
        } finally {
            Closeables.close(rs, statement);
        }
    }
    
    public boolean hasDbaAccess(Connection conn, List<String> names) {
        // Needs at least 12.2 and a nonempty list; with the default 11.0, or with no names, it
        // returns false without querying.
        if (getDBVersion() >= 12.2 && names.size() > 0) {
            // The names become elements of a VARRAY literal, which is declared to hold at most 40
            // entries.
            String sql1 = "WITH\n" + 
            "    FUNCTION HAS_DBA_ACCESS RETURN VARCHAR2 AS\n" + 
            "        NAME VARCHAR2(200);\n" + 
            "        TYPE TNAMES IS\n" + 
            "            VARRAY(40) OF VARCHAR2(128);\n" + 
            "        NAMES TNAMES := TNAMES(";
            // SQL_OBJECT_NAME raises for a name it rejects, so the function returns 'true' only
            // when every name passes, and its handler returns 'false' otherwise.
            String sql2 = ");\n" + 
            "    BEGIN\n" + 
            "        FOR I IN 1..NAMES.COUNT LOOP\n" + 
            "            NAME := SYS.DBMS_ASSERT.SQL_OBJECT_NAME(NAMES(I));\n" + 
            "        END LOOP;\n" + 
            "        RETURN 'true';\n" + 
            "    EXCEPTION\n" + 
            "        WHEN OTHERS THEN\n" + 
            "            RETURN 'false';\n" + 
            "    END;\n" + 
            "SELECT HAS_DBA_ACCESS FROM DUAL";
            String sql = null;
            for(String name : names) {
                // Escape quotes so the name stays a single SQL string literal
                String quoted = String.valueOf(name).replace("'", "''");
                // For names A and B the loop builds TNAMES('A','B'; O'X is written as 'O''X', and
                // a null name becomes the text null.
                if (sql == null) {
                    sql = sql1 + "'" + quoted + "'";
                } else {
                    sql = sql + ",'" + quoted + "'";
                }
            }
            sql = sql + sql2;
            PreparedStatement statement = null;
            ResultSet rs  = null;
            try {
                statement = conn.prepareStatement(sql);
                rs = statement.executeQuery();
                if (rs != null && rs.next()) {
                    String dba = rs.getString(1);
                    rs.close();
                    // Any answer other than true, ignoring case, counts as no access.
                    return "TRUE".equalsIgnoreCase(dba);
                }
            } catch (Throwable e) {
                // Errors are printed and then fall through to false.
                e.printStackTrace();
                System.out.println(e.getMessage());
            } finally {
                Closeables.close(rs, statement);
            }
        }
        return false;
    }
    
    public boolean hasDbaAccess(Connection conn) {
        // Computed once per instance using the first connection passed; later calls return the
        // cached flag whatever connection they receive.
        if (dba == null) {
            List<String> list = new ArrayList<String>();
            list.add("SYS.DBA_JSON_DUALITY_VIEWS");
            list.add("SYS.DBA_JSON_DUALITY_VIEW_TABS");
            list.add("SYS.DBA_JSON_DUALITY_VIEW_TAB_COLS");
            list.add("SYS.DBA_JSON_DUALITY_VIEW_LINKS");
            dba = hasDbaAccess(conn, list) ? Boolean.TRUE : Boolean.FALSE;
        }
        return dba;
    }
    
    public static void main(String[] args) {
    }

    public int getRelease() {
        return release;
    }

    public int getVersion() {
        return version;
    }

    public double getDBVersion() {
        return dbVersion;
    }
    
    public JDVView getJDVView(Connection conn, String schema, String name) throws Exception {
        // Each call creates a fresh handler that receives this instance, giving it the version and
        // the cached DBA flag.
        MOHJDViewHandler moh = new MOHJDViewHandler(this);
        return moh.getJDVView(conn, schema, name);
    }
    
    public String getJDVViewAndUsedTablesDetails(Connection conn, String schema, String name) throws Exception {
        MOHJDViewHandler moh = new MOHJDViewHandler(this);
        return moh.getJDVViewAndUsedTablesDetails(conn, schema, name);
    }
    
}
