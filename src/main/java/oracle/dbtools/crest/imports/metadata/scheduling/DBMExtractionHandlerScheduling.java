/*
 * Detects the database version once, when the object is built, and fetches scheduler metadata by
 * handing DBObject selections to per-type handler classes, each built with this instance. The
 * single-object getters wrap one name in a one-element list, call that type's handler and cast the
 * result. getSchedulerObject picks a getter from a type string, while generateObjects runs all
 * eight handlers over one shared selection and joins what they return. The version fields and the
 * cached DBA flag are the state held here. Handler exceptions are printed and swallowed, so a
 * failure shows up as null or a missing entry rather than a thrown error.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerChain;
import oracle.dbtools.crest.model.scheduling.SchedulerFileWatcher;
import oracle.dbtools.crest.model.scheduling.SchedulerJob;
import oracle.dbtools.crest.model.scheduling.SchedulerJobClass;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;
import oracle.dbtools.crest.model.scheduling.SchedulerSchedule;
import oracle.dbtools.crest.model.scheduling.SchedulerWindow;
import oracle.dbtools.crest.model.scheduling.SchedulerWindowGroup;
import oracle.dbtools.common.util.Closeables;

/**
 * Keeps the version read by init and the DBA flag cached on the first check; neither is refreshed
 * afterwards.
 */
public class DBMExtractionHandlerScheduling {
    
    /**
     * The defaults (version 11, release 0, dbVersion 11.0) stay in place whenever init cannot read
     * the real values, so getDBVersion() >= 12.2 is false and the DBA check is skipped.
     */
    int release = 0;
    int version = 11;
    double dbVersion = 11;
    
    /**
     * Tri-state cache: null means not yet checked; after the first hasDbaAccess(Connection) call
     * it holds that result for the life of this object.
     */
    private Boolean dba = null;
    
    public DBMExtractionHandlerScheduling(Connection conn){
        init(conn);
    }

    /**
     * Reads DBMS_DB_VERSION.VERSION and RELEASE through PL/SQL functions declared in the WITH
     * clause of a single query. Any Throwable is swallowed and leaves the defaults, and the return
     * inside catch still runs the finally block, which closes the result set and statement.
     */
    protected void init(Connection conn) {
        String sql = "with\nfunction ver return number is\nbegin\n return dbms_db_version.version;\nend;\n" +
                     "function rel return number is\nbegin \n return dbms_db_version.release;\nend;\n" +
                     "select ver version , rel release from dual";
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{                
            statement =  conn.prepareStatement(sql);
            rs = statement.executeQuery();
            
            if (rs != null && rs.next()){
                version = rs.getInt(1);
                release = rs.getInt(2);
                // Release becomes the decimal part: version 12 release 2 gives 12.2, and version
                // 19 release 0 gives 19.0.
                dbVersion = version + (release / 10d);
                rs.close();
            }
        } catch(Throwable e){
            return;
        } finally {
            Closeables.close(rs, statement);
        }     
    }    
    
    // Checks that all given dictionary objects resolve via DBMS_ASSERT
    public boolean hasDbaAccess(Connection conn, List<String> names ) {
        // Below 12.2, or with an empty list, no query runs and the answer is false.
        if (getDBVersion() >= 12.2 && names.size() > 0){
            String sql1 = "WITH\n" +
                        "    FUNCTION HAS_DBA_ACCESS RETURN VARCHAR2 AS\n" +
                        "        NAME VARCHAR2(200);\n" +
                        "        TYPE TNAMES IS\n" +
                        "            VARRAY(40) OF VARCHAR2(128);\n" +
                        "        NAMES TNAMES := TNAMES(";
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
            // The first name opens the constructor list and each later one is comma-prefixed, so
            // names A and B give TNAMES('A','B') before sql2 closes it.
            for(String name : names) {
                // Single quotes are doubled so a name stays inside its literal: O'X becomes
                // 'O''X'.
                String quoted = name == null ? null : name.replace("'", "''");
                if (sql == null){
                    sql = sql1 + "'" + quoted + "'";
                }else {
                    sql = sql + ",'" + quoted + "'";                    
                }
            }
            sql = sql + sql2;
     
            PreparedStatement statement = null;
            ResultSet rs = null;

            try {
                statement = conn.prepareStatement(sql);
                rs = statement.executeQuery();

                if (rs != null && rs.next()) {
                    String dba = rs.getString(1);
                    rs.close();
                    // The PL/SQL returns lowercase 'true', so the comparison ignores case; 'false'
                    // or any other value gives false.
                    return "TRUE".equalsIgnoreCase(dba);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                System.out.println(e.getMessage());
            } finally {
                Closeables.close(rs, statement);
            }
        }          
        return false;
    }    
    
    /**
     * Checks three SYS dictionary views once and caches the outcome in dba; later calls return the
     * cached value and ignore conn, even when it is a different connection.
     */
    public boolean hasDbaAccess(Connection conn) {
        if (dba == null){
            List<String> list = new ArrayList<>();
            list.add("SYS.DBA_SOURCE");
            list.add("SYS.DBA_SCHEDULER_JOBS");
            list.add("SYS.DBA_SCHEDULER_PROGRAMS");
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
    
    /**
     * Combined version set by init, for example 12.2; hasDbaAccess compares it with 12.2.
     */
    public double getDBVersion() {
        return dbVersion;        
    }

    /**
     * Builds a one-element SCHEDULER_JOB selection for owner and name and runs the job handler on
     * it. Exactly one result is returned, cast to SchedulerJob; none, several, or a handler
     * exception (which is printed) gives null.
     */
    public SchedulerJob getSchedulerJob(Connection conn, String owner, String name) {
        MOHSchedulerJob moh = new MOHSchedulerJob(this);
        DBObject dbo = new DBObject(true, name, "SCHEDULER_JOB", owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any count other than one, including an empty list, is treated as not found.
        if (res != null && res.size() == 1) {
            return (SchedulerJob) res.get(0);
        }
        return null;        
    }

    /**
     * Same one-element pattern as getSchedulerJob, for SCHEDULER_PROGRAM; null unless the program
     * comes back exactly once.
     */
    public SchedulerProgram getSchedulerProgram(Connection conn, String owner, String name) {
        MOHSchedulerProgram moh = new MOHSchedulerProgram(this);
        DBObject dbo = new DBObject(true, name, "SCHEDULER_PROGRAM", owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && res.size() == 1) {
            return (SchedulerProgram) res.get(0);
        }
        return null;        
    }

    /**
     * Same pattern for SCHEDULER_SCHEDULE; null unless exactly one schedule comes back.
     */
    public SchedulerSchedule getSchedulerSchedule(Connection conn, String owner, String name) {
        MOHSchedulerSchedule moh = new MOHSchedulerSchedule(this);
        DBObject dbo = new DBObject(true, name, "SCHEDULER_SCHEDULE", owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && res.size() == 1) {
            return (SchedulerSchedule) res.get(0);
        }
        return null;        
    }

    public SchedulerFileWatcher getSchedulerFileWatcher(Connection conn, String owner, String name) {
        MOHSchedulerFileWatcher moh = new MOHSchedulerFileWatcher(this);
        // Uses the handler's own OBJECT_TYPE, the value its generate method matches
        // case-insensitively, so this entry is not skipped.
        DBObject dbo = new DBObject(true, name, MOHSchedulerFileWatcher.OBJECT_TYPE, owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && res.size() == 1) {
            return (SchedulerFileWatcher) res.get(0);
        }
        return null;        
    }

    /**
     * Same pattern for SCHEDULER_WINDOW.
     */
    public SchedulerWindow getSchedulerWindow(Connection conn, String owner, String name) {
        MOHSchedulerWindow moh = new MOHSchedulerWindow(this);
        DBObject dbo = new DBObject(true, name, "SCHEDULER_WINDOW", owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && res.size() == 1) {
            return (SchedulerWindow) res.get(0);
        }
        return null;        
    }

    /**
     * Same pattern for SCHEDULER_WINDOW_GROUP.
     */
    public SchedulerWindowGroup getSchedulerWindowGroup(Connection conn, String owner, String name) {
        MOHSchedulerWindowGroup moh = new MOHSchedulerWindowGroup(this);
        DBObject dbo = new DBObject(true, name, "SCHEDULER_WINDOW_GROUP", owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && res.size() == 1) {
            return (SchedulerWindowGroup) res.get(0);
        }
        return null;        
    }

    public SchedulerChain getSchedulerChain(Connection conn, String owner, String name) {
        MOHSchedulerChain moh = new MOHSchedulerChain(this);
        // OBJECT_TYPE from the chain handler keeps this entry matching the type test in
        // MOHSchedulerChain.generate.
        DBObject dbo = new DBObject(true, name, MOHSchedulerChain.OBJECT_TYPE, owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && res.size() == 1) {
            return (SchedulerChain) res.get(0);
        }
        return null;        
    }

    /**
     * Same pattern for SCHEDULER_JOB_CLASS.
     */
    public SchedulerJobClass getSchedulerJobClass(Connection conn, String owner, String name) {
        MOHSchedulerJobClass moh = new MOHSchedulerJobClass(this);
        DBObject dbo = new DBObject(true, name, "SCHEDULER_JOB_CLASS", owner);
        List<DBObject> list = new ArrayList<>();
        list.add(dbo);
        List<SchedulerObject> res = null;
        try {
            res = moh.generate(conn, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null && res.size() == 1) {
            return (SchedulerJobClass) res.get(0);
        }
        return null;        
    }

    /**
     * Maps a type string to one of the eight getters. The match ignores case because the type is
     * upper-cased first, and a null or unknown type returns null without querying.
     */
    public SchedulerObject getSchedulerObject(Connection conn, String type, String owner, String name) {
        if (type != null){
            switch(type.toUpperCase()){
                case "SCHEDULER_JOB": return getSchedulerJob(conn, owner, name);
                case "SCHEDULER_PROGRAM": return getSchedulerProgram(conn, owner, name);
                case "SCHEDULER_SCHEDULE": return getSchedulerSchedule(conn, owner, name);
                // The handler constants are compile-time String constants, which lets them serve
                // as case labels.
                case MOHSchedulerFileWatcher.OBJECT_TYPE: return getSchedulerFileWatcher(conn, owner, name);
                case "SCHEDULER_WINDOW": return getSchedulerWindow(conn, owner, name);
                case "SCHEDULER_WINDOW_GROUP": return getSchedulerWindowGroup(conn, owner, name);
                case MOHSchedulerChain.OBJECT_TYPE: return getSchedulerChain(conn, owner, name);
                case "SCHEDULER_JOB_CLASS": return getSchedulerJobClass(conn, owner, name);
            }            
        }
        return null;
    }
    
    /**
     * Every handler receives the whole selection. A handler that throws is printed and skipped
     * while the others still run, and a null list from a handler adds nothing.
     */
    public List<SchedulerObject> generateObjects(Connection conn, List<DBObject> selectedObjects) {

        // List order fixes the result order: schedules, windows, window groups, job classes, file
        // watchers, programs, chains, then jobs.
        List<MOHSchedHandler> mohs = new ArrayList<>();
        mohs.add(new MOHSchedulerSchedule(this));
        mohs.add(new MOHSchedulerWindow(this));
        mohs.add(new MOHSchedulerWindowGroup(this));
        mohs.add(new MOHSchedulerJobClass(this));
        mohs.add(new MOHSchedulerFileWatcher(this));
        mohs.add(new MOHSchedulerProgram(this));
        mohs.add(new MOHSchedulerChain(this));
        mohs.add(new MOHSchedulerJob(this));
        
        List<SchedulerObject> res = new ArrayList<>();
        
        for(MOHSchedHandler moh : mohs) {            
            try {
                List<SchedulerObject> list = moh.generate(conn, selectedObjects);
                if (list != null) {
                    res.addAll(list);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return res;
    }

}
