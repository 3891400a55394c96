/*
 * Reads the database version and checks access to the DBA MLE dictionary views the same way as the
 * base extraction handler, and also fetches a single MLE module or environment by owner and name.
 * Construction queries DBMS_DB_VERSION; hasDbaAccess gates on that version and stores its answer
 * for three MLE views. The lookup methods create a reader bound to this handler, so MOHModule,
 * through isDBA, reuses that stored answer to choose between the DBA and ALL views. getMLEJSObject
 * picks the lookup from a type string.
 */
package oracle.dbtools.crest.imports.metadata.mle_js;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.mle_js.MLEEnvironment;
import oracle.dbtools.mle_js.MLEModule;
import oracle.dbtools.common.util.Closeables;

public class DBMExtractionHandlerMLE_JS {

    /**
     * These defaults stay in place whenever init cannot read the version.
     */
    int release = 0;
    int version = 11;
    double dbVersion = 11.0;

    private Boolean dba = null ;

    public DBMExtractionHandlerMLE_JS(Connection conn) {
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
              // Example: version 23 and release 4 give 23 + 4/10 = 23.4, the value hasDbaAccess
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
        // whose type holds at most 40 entries, and sql2 closes it, checks every name with
        // SQL_OBJECT_NAME and returns 'true' only if none raises, 'false' otherwise.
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

    // Cached check whether the DBA MLE dictionary views are accessible
    public boolean hasDbaAccess(Connection conn) {
      // The first answer is kept for the handler's lifetime, even for later calls with a different
      // connection; it is true only if all three views resolve.
      if(dba == null) {
        List<String> list =  new ArrayList<>();
        list.add("SYS.DBA_MLE_PROCEDURES");
        list.add("SYS.DBA_MLE_MODULES");
        list.add("SYS.DBA_MLE_ENVS");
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

   public MLEModule getMLEModule(Connection conn, String owner, String name) {
    // Each call builds a fresh reader around this handler and passes it a one-element list typed
    // MODULE, so the type filter in generate accepts it.
    MOHModule moh = new MOHModule(this);
    DBObject dbo = new DBObject(true, name, "MODULE", owner);
    List<DBObject> list = new ArrayList<>();
    list.add(dbo);
    List<PropertiesObject> res = null;
    try {
      res = moh.generate(conn, list);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A result is returned only when exactly one module came back; a missing module, an exception
    // from generate (printed above) or any other count gives null.
    if(res != null && res.size() == 1) {
      return (MLEModule)res.get(0);
    }  
    return null;  
   }
   
   public MLEEnvironment getMLEEnvironment(Connection conn, String owner, String name) {
    // Same pattern as getMLEModule, with the object typed ENVIRONMENT for the environment reader.
    MOHEnvironment moh = new MOHEnvironment(this);
    DBObject dbo = new DBObject(true, name, "ENVIRONMENT", owner);
    List<DBObject> list = new ArrayList<>();
    list.add(dbo);
    List<PropertiesObject> res = null;
    try {
      res = moh.generate(conn, list);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if(res != null && res.size() == 1) {
      return (MLEEnvironment)res.get(0);
    }  
    return null;  
  }
    
  public PropertiesObject getMLEJSObject(Connection conn, String type, String owner, String name) {
    if(type != null) {
      // The type is matched ignoring case, so "module" reaches getMLEModule; a null or any other
      // type gives null.
      switch(type.toUpperCase()) {
        case "MODULE":
          return getMLEModule(conn, owner, name);
        case "ENVIRONMENT":
          return getMLEEnvironment(conn, owner, name);
      }
    }
    return null;
  }   
    
}
