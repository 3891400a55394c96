/*
 * Reads scheduler file watchers from the DBA or ALL file-watcher view into SchedulerFileWatcher
 * objects. generate chooses the view once through isDBA and prepares one statement lazily. For
 * each selected entry of type SCHEDULER_FILE_WATCHER it binds owner and name, copies each
 * property-list column into a new object, validates it and collects it.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerFileWatcher;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.common.util.Closeables;

public class MOHSchedulerFileWatcher extends MOHSchedHandler {
    
    public static final String OBJECT_TYPE = "SCHEDULER_FILE_WATCHER";

    public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_FILE_WATCHERS";
    public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_FILE_WATCHERS";    

    public MOHSchedulerFileWatcher(DBMExtractionHandlerScheduling dbmeHandler) {
        super(dbmeHandler);
    }   
    
    @Override
    public List<SchedulerObject> generate(Connection conn, List<DBObject> selectedObjects ) throws Exception {

        boolean dba = isDBA(conn);
        String sql = getSQL(dba);
        
        List<SchedulerObject> res = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try {                
            for (DBObject dbo : selectedObjects) {                      
                // Entries of other types are skipped; the type match ignores case.
                if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())){
                    if (statement == null) statement =  conn.prepareStatement(sql); 
                    statement.setString(1, dbo.getSchema());
                    statement.setString(2, dbo.getName());            
                    rs = statement.executeQuery();           
                    
                    // No matching row adds nothing, so a missing watcher leaves the result list
                    // shorter than the selection.
                    if (rs != null && rs.next()){
                        SchedulerFileWatcher sched = new SchedulerFileWatcher();
                            
                        for(String prop : sched.getPropsList()){
                            String value = null;
                            try{                            
                                // A column absent from the query is printed by name and stored as
                                // null.
                                value = rs.getString(prop);                           
                            }catch(Exception e){
                                e.printStackTrace();
                                System.out.println("propname - " + prop);
                            }
                            sched.setProperty(prop, value);
                        } 
                        rs.close();
                        // validate runs after every property has been set and before the object
                        // joins the result, so it sees the complete row.
                        sched.validate();
                        res.add(sched);
                    }
                }
            }
            
        } catch(Throwable e){
            e.printStackTrace();             
            System.out.println(e.getMessage());
            return res;
        } finally {
            Closeables.close(rs, statement);
        }       
        
        return res;
    }
    
    /**
     * Selected columns are looked up by the watcher's property names; the placeholders take owner,
     * then watcher name.
     */
    String getSQL(boolean dba) {
        
        String sql = "select " + 
            "\r\n" + 
            "OWNER," + 
            "\r\n" + 
            "FILE_WATCHER_NAME," + 
            "\r\n" + 
            "ENABLED," + 
            "\r\n" +
            "DESTINATION_OWNER," + 
            "\r\n" + 
            "DESTINATION,\r\n" + 
            "DIRECTORY_PATH,\r\n" + 
            "FILE_NAME,\r\n" + 
            "CREDENTIAL_OWNER,\r\n" + 
            "CREDENTIAL_NAME,\r\n" + 
            "MIN_FILE_SIZE,\r\n" + 
            "STEADY_STATE_DURATION,\r\n" + 
            "LAST_MODIFIED_TIME,\r\n" + 
            "COMMENTS from " + (dba ? DBA_TABLE : ALL_TABLE) + 
            " \n" +
            "where owner = ? and FILE_WATCHER_NAME = ?";
            
        return sql;
    }   
}
