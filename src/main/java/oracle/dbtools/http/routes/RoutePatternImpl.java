/*
 * Compiles a token list into an anchored regular expression with one capturing group for each
 * parameter, compound parameter or glob, and reads the groups back in token order to build a
 * RoutePatternMatch. Equality and hashing use the pattern's text, while ordering goes by the rank
 * of each token, so compare() returns 0 for patterns that differ only in their parameter names
 * even though they are not equal. Patterns are made by RoutePatternBuilder and turned back into
 * one by modify().
 */
package oracle.dbtools.http.routes;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * A {@link RoutePattern} made of {@link PathToken}s, matched as a regular expression over the raw
 * path.
 */
class RoutePatternImpl implements RoutePattern {

    private final Pattern regex;
    private final String text;
    private final List<PathToken> tokens;

    RoutePatternImpl(List<PathToken> tokens) {
        this.tokens = Collections.unmodifiableList(tokens);
        this.text = text(tokens);
        this.regex = Pattern.compile(regex(tokens));
    }

    @Override
    public int compareTo(RoutePattern other) {
        return compare(tokens, other.tokens());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RoutePatternImpl)) {
            return false;
        }
        return text.equals(((RoutePatternImpl) obj).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public RoutePatternMatch matches(CharSequence path) {
        if (path == null) {
            return null;
        }
        String relative = path.toString();
        // The regex is built without a leading slash, so it is stripped here; both "/employees/7"
        // and "employees/7" match "employees/:id".
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        Matcher matcher = regex.matcher(relative);
        if (!matcher.matches()) {
            return null;
        }
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        // Quoted literals add no groups, so group numbers follow the parameter tokens one by one.
        int group = 1;
        for (PathToken token : tokens) {
            switch (token.type()) {
            case PARAMETER: {
                String value = matcher.group(group++);
                // Only an optional parameter can capture an empty string; it then gets no entry at
                // all.
                if (!value.isEmpty()) {
                    parameters.add(token.name(), value);
                }
                break;
            }
            case COMPOUND_PARAMETER: {
                String value = matcher.group(group++);
                if (!value.isEmpty()) {
                    String[] values = value.split(",", -1);
                    // The regex lets any number of commas through, so the count is checked here:
                    // ":a,b" against "1,2,3" is no match.
                    if (values.length != token.names().size()) {
                        return null;
                    }
                    for (int i = 0; i < values.length; i++) {
                        parameters.add(token.names().get(i), values[i]);
                    }
                }
                break;
            }
            case GLOB: {
                int start = matcher.start(group);
                String value = matcher.group(group++);
                parameters.add(RoutePatternMatch.GLOB_PREFIX, "/" + relative.substring(0, start));
                parameters.add(token.name() != null ? token.name() : "*", value);
                break;
            }
            default:
                break;
            }
        }
        return new RoutePatternMatch(this, parameters.build());
    }

    @Override
    public RoutePatternMatch matches(HttpServletRequest request) {
        return matches(UriRequest.uriRequest(request).getRawPathInfo());
    }

    @Override
    public Builder modify() {
        return new RoutePatternBuilder(tokens);
    }

    @Override
    public List<PathToken> tokens() {
        return tokens;
    }

    /**
     * @return the pattern's text, with its leading {@code /}
     */
    @Override
    public String toString() {
        return "/" + text;
    }

    /**
     * Orders the most specific patterns first; see {@link RoutePattern}.
     */
    static int compare(List<PathToken> left, List<PathToken> right) {
        int size = Math.max(left.size(), right.size());
        for (int i = 0; i < size; i++) {
            PathToken l = i < left.size() ? left.get(i) : null;
            PathToken r = i < right.size() ? right.get(i) : null;
            // The arguments are swapped so the higher rank sorts first. For "a/:id" against
            // "a/:id?" the third tokens rank 4 and 2, giving -1, so the required parameter comes
            // first.
            int rank = Integer.compare(rank(r), rank(l));
            if (rank != 0) {
                return rank;
            }
            // Ranks are equal here, so both tokens have the same kind; only literals are compared
            // by text, alphabetically, and parameters never by name.
            if (l != null && r != null && l.type() == PathToken.Type.ELEMENT) {
                int text = l.toString().compareTo(r.toString());
                if (text != 0) {
                    return text;
                }
            }
        }
        return 0;
    }

    /**
     * The text of a pattern's tokens, without a leading {@code /}.
     */
    static String text(List<PathToken> tokens) {
        StringBuilder text = new StringBuilder();
        for (PathToken token : tokens) {
            text.append(token);
        }
        return text.toString();
    }

    /**
     * How specific a token is: literal text and separators most, then parameters, the end of the
     * pattern, optional parameters, and globs least.
     */
    private static int rank(PathToken token) {
        if (token == null) {
            return 3;
        }
        switch (token.type()) {
        case ELEMENT:
        case SEPARATOR:
            return 5;
        case PARAMETER:
        case COMPOUND_PARAMETER:
            return token.modifier() == ParameterModifier.OPTIONAL ? 2 : 4;
        default:
            return 1;
        }
    }

    private static String regex(List<PathToken> tokens) {
        StringBuilder regex = new StringBuilder();
        for (PathToken token : tokens) {
            switch (token.type()) {
            case ELEMENT:
                // Quoting makes characters such as "." or "+" in a literal match only themselves.
                regex.append(Pattern.quote(token.toString()));
                break;
            case SEPARATOR:
                regex.append('/');
                break;
            case PARAMETER:
            case COMPOUND_PARAMETER:
                // A required parameter must match at least one character and an optional one may
                // be empty; neither can cross a slash.
                regex.append(token.modifier() == ParameterModifier.OPTIONAL ? "([^/]*)" : "([^/]+)");
                break;
            default:
                // A glob may be empty and may span slashes, taking the rest of the path.
                regex.append("(.*)");
                break;
            }
        }
        return regex.toString();
    }
}
