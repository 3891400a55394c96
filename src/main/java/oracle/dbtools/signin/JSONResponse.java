package oracle.dbtools.signin;

import java.io.IOException;

import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;

/**
 * Writes a JSON object of properties given as alternating names and values.
 */
final class JSONResponse {

    private JSONResponse() {
    }

    /**
     * Writes the object. A property whose value is null is left out.
     *
     * @param out the stream written to
     * @param namesAndValues each name followed by its value
     */
    static void write(final Appendable out, final Object... namesAndValues) throws IOException {
        final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        // The bound skips a trailing name that has no value. With five arguments, the pairs at 0-1
        // and 2-3 are written and argument 4 is dropped.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            final Object value = namesAndValues[i + 1];
            if (value != null) {
                // Each name must be a String, or the cast throws ClassCastException.
                json.p((String) namesAndValues[i], value);
            }
        }
        final StringBuilder text = new StringBuilder();
        // Rendering into a buffer first means out gets the whole object in one append.
        JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
        out.append(text);
    }
}
