package oracle.dbtools.dbapi.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the properties of a request's JSON body.
 */
public interface JSONRequestParameters {

    /**
     * @param request the request
     * @return the top level properties of its body, by name, each value as characters
     */
    Map<String, char[]> extractParameters(HttpServletRequest request);
}
