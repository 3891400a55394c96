package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The query string of a URL (or of a path with a query string), as a list of parameters. It is
 * immutable: {@link #remove(String)} returns a modified copy. The parameters keep their order and
 * their encoded form, so {@link #toString()} gives back the original text less what was removed.
 */
public final class QueryString {
    private QueryString(final String prefix, final List<String> parameters, final String fragment) {
        this.prefix = prefix;
        this.parameters = parameters;
        this.fragment = fragment;
    }

    /**
     * Parses a URL, a path or a bare query string. Text before a {@code ?} is kept as the prefix;
     * text without a {@code ?} that holds a {@code =} is taken as a bare query string, other text
     * as a prefix without query.
     */
    public static QueryString parse(final String text) {
        String rest = text == null ? "" : text;
        String fragment = null;
        // The fragment is cut off first, so a '?', '&' or '=' inside it never counts as part of
        // the query; it keeps its '#' for toString.
        final int hash = rest.indexOf('#');
        if (hash != -1) {
            fragment = rest.substring(hash);
            rest = rest.substring(0, hash);
        }
        String prefix;
        String query;
        final int question = rest.indexOf('?');
        if (question != -1) {
            prefix = rest.substring(0, question);
            query = rest.substring(question + 1);
        } else if (rest.indexOf('=') != -1 && rest.indexOf('/') == -1) {
            prefix = null;
            query = rest;
        } else {
            prefix = rest;
            query = "";
        }
        final List<String> parameters = new ArrayList<>();
        // Empty pieces from "a=1&&b=2", a leading or trailing '&' or an empty query are dropped,
        // so toString then gives "a=1&b=2".
        for (final String parameter : query.split("&")) {
            if (!parameter.isEmpty()) {
                parameters.add(parameter);
            }
        }
        return new QueryString(prefix, Collections.unmodifiableList(parameters), fragment);
    }

    /**
     * @return the decoded value of the first parameter of the name ("" when it has no value), or
     *         {@code null} when there is no such parameter
     */
    public String get(final String name) {
        for (final String parameter : parameters) {
            // Names are compared decoded, so a parameter "a%20b=1" or "a+b=1" is found by get("a
            // b").
            if (name.equals(name(parameter))) {
                final int eq = parameter.indexOf('=');
                return eq == -1 ? "" : decode(parameter.substring(eq + 1));
            }
        }
        return null;
    }

    /**
     * @return a copy without the parameters of the name
     */
    public QueryString remove(final String name) {
        final List<String> kept = new ArrayList<>(parameters.size());
        for (final String parameter : parameters) {
            if (!name.equals(name(parameter))) {
                kept.add(parameter);
            }
        }
        return new QueryString(prefix, Collections.unmodifiableList(kept), fragment);
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        if (prefix != null) {
            b.append(prefix);
        }
        if (!parameters.isEmpty()) {
            // A bare query has no prefix and so gets no '?'; a prefix whose parameters were all
            // removed loses its '?' too.
            if (prefix != null) {
                b.append('?');
            }
            b.append(String.join("&", parameters));
        }
        if (fragment != null) {
            b.append(fragment);
        }
        return b.toString();
    }

    private static String decode(final String text) {
        // '+' becomes a space before decoding, as in form encoding, so "a+b" reads as "a b".
        return URLEncoding.decode(text.replace('+', ' '));
    }

    private static String name(final String parameter) {
        final int eq = parameter.indexOf('=');
        return decode(eq == -1 ? parameter : parameter.substring(0, eq));
    }

    private final String fragment;
    private final List<String> parameters;
    private final String prefix;
}
