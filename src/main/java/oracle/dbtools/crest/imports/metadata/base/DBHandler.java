package oracle.dbtools.crest.imports.metadata.base;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

/**
 * Base for handlers that turn selected DBObjects into SchedulerObjects. DBA checks go to the
 * shared extraction handler, so every handler built on it sees one cached answer.
 */
public abstract class DBHandler {
  DBMExtractionHandler dbmeHandler;
    
/**
 * Constructor
 * @param dbmeHandler 
 */    
  public DBHandler(DBMExtractionHandler dbmeHandler) {
    this.dbmeHandler = dbmeHandler;
  }
    
/**
 * Converts DBObjects to candidate DB objects for SchedulerObjects, to retrieve these objects from ALL_
 * @param sqlConnection
 * @param schemas (can be null)
 * @return candidate objects 
 * @throws Exception 
 */    
  public List<DBObject> extract(Connection sqlConnection, List<String> schemas) throws Exception {
    return new ArrayList<>();
  }
    
/**
 * Generates SchedulerObjects from the DBObjects
 * @param sqlConnection
 * @param selectedObjects
 * @return generated SchedulerObjects
 * @throws Exception 
 */    
  public abstract List<SchedulerObject> generate(Connection sqlConnection, List<DBObject> selectedObjects) throws Exception;
    
  /**
   * The handler caches this answer after its first call.
   */
  public boolean isDBA(Connection sqlConnection) {
    return dbmeHandler.hasDbaAccess(sqlConnection);
  }

  public boolean isDBA(Connection sqlConnection, List<String> names) {
    return dbmeHandler.hasDbaAccess(sqlConnection, names);
  }  
}
