/*
 * Abstract base for handlers that turn DBObject lists into PropertiesObject lists; each one keeps
 * the extraction handler it was built with and passes its DBA checks to it.
 */
package oracle.dbtools.jdv.dbimport;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.PropertiesObject;

public abstract class MOHJDVHandler {
    DBMExtractionHandlerJDV dbmeHandler;
    
    public MOHJDVHandler(DBMExtractionHandlerJDV dbmeHandler) {
        this.dbmeHandler = dbmeHandler;
    }
    abstract public List<PropertiesObject> generate(Connection sqlConnection, List<DBObject> objects) throws Exception;
    /**
     * Default extraction ignores its arguments and returns a new empty list.
     */
    public List<DBObject> extract(Connection sqlConnection, List<String> schemas) throws Exception {
        return new ArrayList<DBObject>();
    }
    public boolean isDBA(Connection sqlConnection) {
        return dbmeHandler.hasDbaAccess(sqlConnection);
    }
    public boolean isDBA(Connection sqlConnection, List<String> names) {
        return dbmeHandler.hasDbaAccess(sqlConnection, names);
    }
}
