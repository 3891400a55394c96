package oracle.dbtools.http.entities;

import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes {@link EntityHeaders}.
 */
public final class Entities {

    private Entities() {
    }

    /**
     * @param name the name of a header
     * @param values its values
     * @return the header
     */
    public static EntityHeader header(CharSequence name, String... values) {
        return EntityHeadersImpl.header(name.toString(), Arrays.asList(values));
    }

    /**
     * @return a builder of headers, starting empty
     */
    public static EntityHeaders.Builder headers() {
        // Null: there are no headers to start from.
        return new EntityHeadersBuilder(null);
    }

    /**
     * @param nameValuePairs header names and values, alternating
     * @return the headers
     */
    public static EntityHeaders headers(CharSequence... nameValuePairs) {
        return headers().addHeaders(nameValuePairs).build();
    }

    /**
     * @param request a request
     * @return the headers of the request, each with all its values
     */
    public static EntityHeaders headers(HttpServletRequest request) {
        EntityHeaders.Builder headers = headers();
        Enumeration<String> names = request.getHeaderNames();
        // getHeaderNames may return null when the container does not allow reading headers; the
        // result is then empty.
        if (names != null) {
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                // Each value is added on its own, so a header sent several times keeps every
                // value, in order.
                Enumeration<String> values = request.getHeaders(name);
                while (values != null && values.hasMoreElements()) {
                    headers.add(name, values.nextElement());
                }
            }
        }
        return headers.build();
    }

    /**
     * @param headers headers
     * @param replacements headers that replace those of the same name
     * @return the headers, with the replacements
     */
    public static EntityHeaders merge(EntityHeaders headers, EntityHeaders replacements) {
        // modify() starts a builder, so the given headers are left as they are and a new set is
        // returned.
        return headers.modify().merge(replacements).build();
    }
}
