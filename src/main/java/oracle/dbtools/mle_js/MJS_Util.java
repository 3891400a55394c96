/*
 * Adapts servlet requests for the MLE JavaScript object handler and writes the plain-text 501
 * reply used when an object type is rejected. Both delegating methods first wrap the request,
 * response and logger in a SchemaUtil.SContentWrapper, then pass the connection and that wrapper
 * to MLEJS_Util.
 */
package oracle.dbtools.mle_js;

import java.sql.Connection;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.imports.metadata.RequestManager;
import oracle.dbtools.crest.servlets.DMWUtil;
import oracle.dbtools.crest.servlets.SchemaUtil;

public class MJS_Util {
    // wrap the request/response and hand the object over for processing
    public static String processObject(Connection conn, HttpServletRequest request, HttpServletResponse response, 
        String type, boolean update, Logger log) {
        RequestManager.ContentWrapper cw = new SchemaUtil.SContentWrapper(request, response, log);
        // The update flag is passed through unchanged, and the delegate's returned string goes
        // back to the caller.
        return MLEJS_Util.processObject(conn, cw, type, update, log);

    }
    
    // write a 501 response for an unsupported object type
    public static void setObjectTypeNotSupported(HttpServletResponse response, String type) {
        // Any failure while writing the 501, such as the writer being unavailable, is swallowed,
        // so the caller carries on with whatever status was already set.
        try {
            response.setContentType(DMWUtil.CT_TEXT);
            response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            // A null type prints "object type  is not supported", with two spaces between the
            // words.
            response.getWriter().print("object type " + ((type!=null) ? type : "") + " is not supported");
        } catch (Exception e) {    
        }
    }
    /**
     * Read path. It uses the same wrapping as processObject but returns nothing, so the reply is
     * whatever the delegate writes through the wrapper.
     */
    public static void getObjectDetails(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log) {
        RequestManager.ContentWrapper cw = new SchemaUtil.SContentWrapper(request, response, log);
        MLEJS_Util.getObjectDetails(conn, cw, log);
    }
}
