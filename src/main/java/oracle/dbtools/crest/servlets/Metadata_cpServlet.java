/*
 * Base of the metadata_cp routes: doGet and doPost both pass to the inherited handle, and
 * subclasses supply respond. A subclass that needs object names calls lists. lists fills a fresh
 * Lists from a JSON POST body through DMWUtil, and otherwise leaves it with empty lists and empty
 * options.
 */
package oracle.dbtools.crest.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A modeler service over objects imported from the database, GET and POST answering alike.
 */
abstract class Metadata_cpServlet extends DMWServlet {

    private static final long serialVersionUID = 1L;

    Metadata_cpServlet(final Connection conn, final Logger log) {
        super(conn, log);
    }

    @Override
    protected void doGet(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    @Override
    protected void doPost(HttpServletRequest rqst, HttpServletResponse resp) throws ServletException, IOException {
        handle(rqst, resp);
    }

    /**
     * The tables, views and external tables a request names: from the JSON body of a POST, else
     * none (the request parameters are read by DMWUtil).
     */
    static final class Lists {
        final List<String> tableList = new ArrayList<String>();
        final List<String> viewList = new ArrayList<String>();
        final List<String> extTableList = new ArrayList<String>();
        /**
         * Not final, because lists replaces it with the map DMWUtil returns. It starts non-null so
         * callers can pass it on.
         */
        Map options = new Hashtable<String, Boolean>();

        String[] tables() {
            // An empty list gives null rather than a zero-length array; views and extTables behave
            // the same way.
            return tableList.isEmpty() ? null : tableList.toArray(new String[0]);
        }

        String[] views() {
            return viewList.isEmpty() ? null : viewList.toArray(new String[0]);
        }

        String[] extTables() {
            return extTableList.isEmpty() ? null : extTableList.toArray(new String[0]);
        }
    }

    Lists lists(HttpServletRequest rqst) {
        Lists lists = new Lists();
        // Only a POST with a JSON body is read. The null check guards the indexOf, and indexOf
        // matches any content type that contains CT_JSON anywhere.
        if ("POST".equalsIgnoreCase(rqst.getMethod()) && rqst.getContentType() != null
                && rqst.getContentType().indexOf(DMWUtil.CT_JSON) > -1) {
            Map options = DMWUtil.processJSONReqDetails(lists.tableList, lists.viewList, lists.extTableList, rqst, log);
            // A null result keeps the empty default options.
            if (options != null) {
                lists.options = options;
            }
        }
        return lists;
    }
}
