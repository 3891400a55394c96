/*
 * Turns a request's JSON body into a map from each top-level property name to the string form of
 * its value, held as a char array. Read and parse failures are logged as warnings and never
 * thrown, so callers get an empty or partial map instead of an error.
 */
package oracle.dbtools.dbapi.util;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JSONRequestParametersProvider implements JSONRequestParameters {
    private final Log LOG;

    @Inject
    public JSONRequestParametersProvider(Log log) {
        this.LOG = log;
    }

    @Override
    public Map<String, char[]> extractParameters(HttpServletRequest request) {
        Map<String, char[]> parameters = new HashMap<>();
        // Starts empty so that a failed read still reaches the parser. Parsing "" then fails, is
        // logged, and yields an empty map.
        String jsonBody = "";
        try {
            jsonBody = StreamCopy.string(request.getInputStream());
        } catch (IOException e1) {
            LOG.warning(e1);
        }
        JSONObject jsonRoot = null;
        try {
            // A root that is not a JSON object fails the cast and is caught below. An error
            // partway through the loop keeps the properties already added, and nested values are
            // stored as their toString text.
            jsonRoot = (JSONObject) JSON.read(jsonBody);
            for (String propertyName : jsonRoot.propertyNames()) {
                parameters.put(propertyName, jsonRoot.get(propertyName).toString().toCharArray());
            }
        } catch (Throwable e) {
            LOG.warning(e);
        }
        return parameters;
    }

    /**
     * A single shared parser, initialised when the class loads, so it is ready before
     * extractParameters first runs.
     */
    private static final JSONObjects JSON = new JSONObjectsProvider();
}
