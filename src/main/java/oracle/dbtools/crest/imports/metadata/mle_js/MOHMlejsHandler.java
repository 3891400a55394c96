package oracle.dbtools.crest.imports.metadata.mle_js;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.PropertiesObject;

/**
 * Base for MLE JS handlers that read selected DBObjects into PropertiesObjects. DBA checks go to
 * the MLE extraction handler.
 */
public abstract class MOHMlejsHandler {
  DBMExtractionHandlerMLE_JS dbmeHandler;

/**
 * Constructor
 * @param dbmeHandler
 */
  public MOHMlejsHandler(DBMExtractionHandlerMLE_JS dbmeHandler) {
    this.dbmeHandler = dbmeHandler;
  }

/**
 * Returns candidate objects for the given schemas; none by default
 * @param sqlConnection
 * @param schemas (can be null)
 * @return candidate objects
 * @throws Exception
 */
  public List<DBObject> extract(Connection sqlConnection, List<String> schemas) throws Exception {
    return new ArrayList<>();
  }

/**
 * Generates PropertiesObjects from the DBObjects
 * @param sqlConnection
 * @param selectedObjects
 * @return generated PropertiesObjects
 * @throws Exception
 */
  public abstract List<PropertiesObject> generate(Connection sqlConnection, List<DBObject> selectedObjects) throws Exception;

  /**
   * Subclasses use this cached answer to choose between the DBA_ and ALL_ views.
   */
  public boolean isDBA(Connection sqlConnection) {
    return dbmeHandler.hasDbaAccess(sqlConnection);
  }

  public boolean isDBA(Connection sqlConnection, List<String> names) {
    return dbmeHandler.hasDbaAccess(sqlConnection, names);
  }
}
