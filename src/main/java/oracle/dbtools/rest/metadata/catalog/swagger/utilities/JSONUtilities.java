/*
 * Writes a string property to the JSON writer only when the value is neither null nor the empty
 * string.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.utilities;

import oracle.dbtools.plugin.api.json.JSONWriter;

public class JSONUtilities {

    public static void includeIfExists(JSONWriter json, String property, String value) {
        if ((value != null) && (!"".equals(value))) {
            json.property(property, value);
        }
    }

}
