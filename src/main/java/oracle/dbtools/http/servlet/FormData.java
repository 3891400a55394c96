package oracle.dbtools.http.servlet;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Reads and writes {@code application/x-www-form-urlencoded} text, as found in query strings and
 * form bodies: {@code name=value} pairs joined by {@code &}.
 */
public final class FormData {

    public FormData() {
    }

    /**
     * Writes the parameters, names and values percent-encoded. A null value writes the name alone.
     *
     * @param parameters the parameters
     * @return the encoded text, empty when there are no parameters
     */
    public String encode(MultiMap<String, String> parameters) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entries()) {
            // "&" goes only between pairs, never first or last.
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(URLEncoding.encode(parameter.getKey()));
            // A null value writes "a" and an empty value writes "a=", but parse reads both back as
            // the empty value.
            if (parameter.getValue() != null) {
                text.append('=');
                text.append(URLEncoding.encode(parameter.getValue()));
            }
        }
        return text.toString();
    }

    /**
     * Reads the parameters of the text, in order. A name without {@code =} has the empty value.
     *
     * @param decode whether names and values are decoded ({@code +} is a space); text that is not
     *        validly encoded is kept as it is
     * @param text the text, may be null
     * @return the parameters, none for null or empty text
     */
    public ImmutableMultiMap<String, String> parse(boolean decode, String text) {
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        if (text != null && !text.isEmpty()) {
            // split drops trailing empty strings; the check below skips empty pairs in between, as
            // in "a=1&&b=2".
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                // Only the first "=" splits, so "a=b=c" gives name "a" and value "b=c".
                int equals = pair.indexOf('=');
                String name = equals == -1 ? pair : pair.substring(0, equals);
                String value = equals == -1 ? "" : pair.substring(equals + 1);
                if (decode) {
                    name = decode(name);
                    value = decode(value);
                }
                parameters.add(name, value);
            }
        }
        return parameters.build();
    }

    private static String decode(String text) {
        // "+" is replaced before percent-decoding, so "%2B" stays a literal plus: "a+%2B" gives "a
        // +".
        String spaced = text.replace('+', ' ');
        try {
            return URLEncoding.decode(spaced);
        } catch (IllegalArgumentException e) {
            // On invalid encoding, the text comes back with its pluses already turned into spaces.
            return spaced;
        }
    }
}
