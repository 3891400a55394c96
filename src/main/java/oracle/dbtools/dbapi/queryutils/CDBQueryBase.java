package oracle.dbtools.dbapi.queryutils;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Base of the servlets that work on the pluggable databases of a container database, through a
 * connection to the container as its administrator.
 */
public abstract class CDBQueryBase extends HttpServlet {
    /**
     * HttpServlet is Serializable. The dependency fields are transient, so they are not part of
     * the serialized form and are null in a deserialized instance.
     */
    private static final long serialVersionUID = 1L;

    /** The connection to the container database and the services statements run with */
    protected final transient CDBSQLDependencies sqlDeps;
    /** Builds modified copies of requests */
    protected final transient HttpRequests requests;
    /** Tells which path of the servlet a request matched */
    protected final transient PathTemplates pathTemplates;

    protected CDBQueryBase(CDBSQLDependencies sqlDeps, HttpRequests requests, PathTemplates pathTemplates) {
        this.sqlDeps = sqlDeps;
        this.requests = requests;
        this.pathTemplates = pathTemplates;
    }

    /**
     * @param request the request
     * @return the values of the parameters in the path the request matched, such as pdb_name, by
     *         name
     */
    protected Map<String, Object> getBinds(HttpServletRequest request) {
        // Insertion order follows the matched parameters. When no template matched, the result is
        // empty, never null.
        Map<String, Object> binds = new LinkedHashMap<>();
        PathTemplateMatch match = pathTemplates.matchedTemplate(request);
        if (match != null) {
            for (String name : match.parameters().keySet()) {
                binds.put(name, match.parameters().get(name));
            }
        }
        return binds;
    }
}
