/*
 * Reads the database version once from the connection and answers whether the current user can see
 * given dictionary views. The constructor runs init, which queries DBMS_DB_VERSION through inline
 * PL/SQL functions and stores the version, the release and a combined decimal. hasDbaAccess(conn,
 * names) uses that decimal to decide whether to run its own inline-function query, which checks
 * each name with DBMS_ASSERT.SQL_OBJECT_NAME. The one-argument hasDbaAccess stores its answer for
 * two fixed views in a field, so later calls skip the query.
 */
package oracle.dbtools.crest.imports.metadata.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Closeables;

public class DBMExtractionHandler {
    
    /**
     * These defaults stay in place whenever init cannot read the version.
     */
    int release = 0;
    int version = 11;
    double dbVersion = 11.0;
    
    private Boolean dba = null ;

    public DBMExtractionHandler(Connection conn) {
      init(conn);
    }
    
    protected void init(Connection conn) {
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
            if( rs != null && rs.next() ) {
              version = rs.getInt(1);
              release = rs.getInt(2);
              // Example: version 19 and release 3 give 19 + 3/10 = 19.3, the value hasDbaAccess
              // compares against 12.2.
              dbVersion = (double)version + (double)release/10;
              rs.close();
            }

            
         } 
        catch(Throwable e) {
            // Any failure leaves the defaults (11, 0, 11.0); the finally block still hands the
            // result set and statement to Closeables.close.
            return;
        }

        finally {
            Closeables.close(rs, statement);
        }        
    }

    
    public boolean hasDbaAccess(Connection conn, List<String> names) {
      // Below 12.2, or with an empty name list, no query runs and the answer is false.
      if(getDBVersion() >= 12.2 && names.size() > 0) {
        // The query is built in two halves around the name list: sql1 opens a TNAMES constructor
        // whose type holds at most 40 entries, and sql2 closes it, checks every name and returns
        // 'true' only if none raises, or 'false' from the exception handler.
        String sql1 = 
"WITH\n" +
"    FUNCTION HAS_DBA_ACCESS RETURN VARCHAR2 AS\n" +
"        NAME VARCHAR2(200);\n" +
"        TYPE TNAMES IS\n" +
"            VARRAY(40) OF VARCHAR2(128);\n" +
"        NAMES TNAMES := TNAMES(";
        
        String sql2 = 
");\n" +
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
        // names are embedded as SQL string literals, so quotes are doubled
        for(String name : names) {
          if(sql == null) {
            // Example: names SYS.A and O'B produce TNAMES('SYS.A','O''B').
            sql = sql1 + "'" + String.valueOf(name).replace("'", "''") + "'";
          } else { 
            sql += (",'" + String.valueOf(name).replace("'", "''") + "'");
          }
        }
        sql = sql + sql2;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            if( rs != null && rs.next() ) {
              String dba = rs.getString(1);
              rs.close();
              // The comparison ignores case, so the function's lowercase 'true' becomes Java true.
              return "TRUE".equalsIgnoreCase(dba);
            }
         } 
        catch(Throwable e) {
            // Errors are printed and fall through to the final false.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
        finally {
            Closeables.close(rs, statement);
        }
      }
      return false;
    }

    // Cached check whether the DBA dictionary views are accessible
    public boolean hasDbaAccess(Connection conn) {
      // The first answer is kept for the handler's lifetime, even for later calls with a different
      // connection; it is true only if both views resolve.
      if(dba == null) {
        List<String> list =  new ArrayList<>();
        list.add("SYS.DBA_SOURCE");
        list.add("SYS.DBA_OBJECTS");
        dba = hasDbaAccess(conn, list) ? Boolean.TRUE : Boolean.FALSE;
      }
      return dba.booleanValue();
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
}
