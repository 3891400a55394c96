package oracle.dbtools.dbapi.dba.pdb;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Carries out one kind of work on pluggable databases for a request: builds the statements from the
 * request's properties, and either returns them (with getScript) or runs them on the request's
 * connection.
 */
public interface PDBHandler {

    /**
     * @param req             the request
     * @param resp            the response the statements or their results are written to
     * @param plainProperties the request's properties, by name
     * @param sqlDeps         the connection and services the statements run with
     * @throws IOException if the response can't be written
     */
    void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties,
            SQLDependencies sqlDeps) throws IOException;
}
