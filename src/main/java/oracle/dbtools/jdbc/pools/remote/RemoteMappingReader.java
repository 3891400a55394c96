/*
 * Parses the configuration server's JSON answer into a RemoteMapping. The body must be a JSON
 * object with a non-null pool, while tenant and settings are optional. Any malformed input
 * surfaces as IOException, so callers handle a single exception type.
 */
package oracle.dbtools.jdbc.pools.remote;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

/**
 * Reads the JSON form of a {@link RemoteMapping}.
 */
class RemoteMappingReader {

    RemoteMappingReader() {
    }

    /**
     * @param content the JSON text.
     * @return the mapping.
     * @throws IOException if the text is not a mapping.
     */
    RemoteMapping readMappingResult(final InputStream content) throws IOException {
        final JsonObject mapping;
        try (JsonReader reader = Json.createReader(content)) {
            // Parse errors and a top-level value that is not an object are all caught below and
            // rethrown as IOException.
            mapping = reader.readObject();
        } catch (final JsonException | IllegalStateException | ClassCastException e) {
            throw new IOException("The remote mapping is not a JSON object", e);
        }
        // A number such as 7 is accepted as the pool name "7", because text() renders non-strings
        // as their JSON text; only a missing or null pool is refused.
        final String pool = text(mapping.get(POOL));
        if (pool == null) {
            throw new IOException("The remote mapping names no " + POOL);
        }
        final String tenant = text(mapping.get(TENANT));
        final Map<String, String> settings = new LinkedHashMap<>();
        final JsonValue values = mapping.get(SETTINGS);
        // Settings that are absent or not an object are ignored rather than refused. Entries with
        // null values are dropped, and nested objects or arrays are kept as their JSON text.
        if (values != null && JsonValue.ValueType.OBJECT == values.getValueType()) {
            for (final Map.Entry<String, JsonValue> setting : values.asJsonObject().entrySet()) {
                final String value = text(setting.getValue());
                if (value != null) {
                    settings.put(setting.getKey(), value);
                }
            }
        }
        return new RemoteMapping(pool, tenant, settings);
    }

    /**
     * A string as it is, a number or boolean as its JSON text, null as null.
     */
    private static String text(final JsonValue value) {
        if (value == null || JsonValue.ValueType.NULL == value.getValueType()) {
            return null;
        }
        if (value instanceof JsonString) {
            return ((JsonString) value).getString();
        }
        return value.toString();
    }

    private static final String POOL = "pool";
    private static final String SETTINGS = "settings";
    private static final String TENANT = "tenant";
}
