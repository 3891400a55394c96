/*
 * Static entry points that create a DBMExtractionHandlerJDV for the given connection and ask it
 * for one duality view, either as a JDVView rendered to JSON or as a details string.
 */
package oracle.dbtools.jdv;

import java.sql.Connection;

import oracle.dbtools.jdv.dbimport.DBMExtractionHandlerJDV;
import oracle.dbtools.jdv.model.JDVView;

public class JDVUtil {
    public static String getJDViewJson(Connection conn, String owner, String name) throws Exception {
        DBMExtractionHandlerJDV eh = new DBMExtractionHandlerJDV(conn);
        JDVView view = eh.getJDVView(conn, owner, name);
        return view.toJSONString(true);
    }
    public static String getJDVViewAndUsedTablesDetails(Connection conn, String schema, String name) throws Exception {
        DBMExtractionHandlerJDV eh = new DBMExtractionHandlerJDV(conn);
        return eh.getJDVViewAndUsedTablesDetails(conn, schema, name);
    }
}
