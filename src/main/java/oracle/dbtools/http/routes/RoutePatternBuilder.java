/*
 * Turns pattern text into tokens and lets a pattern be edited token by token, keeping the list of
 * PathTokens that RoutePatternImpl compiles. Text goes through tokens(), which cuts it at each
 * slash and classifies every segment with segment(). The builder methods insert separators
 * themselves, so a pattern never starts with one. check() runs both on parsed text and in build(),
 * because prefix() can place a glob that ended its own text in front of other tokens.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes {@link RoutePattern}s, from their text or element by element.
 */
class RoutePatternBuilder implements RoutePattern.Builder {

    private final List<PathToken> tokens;

    RoutePatternBuilder() {
        this.tokens = new ArrayList<>();
    }

    /**
     * Copies the tokens, so editing the builder leaves the pattern it came from unchanged.
     */
    RoutePatternBuilder(List<PathToken> tokens) {
        this.tokens = new ArrayList<>(tokens);
    }

    /**
     * @param pattern the text of a pattern
     * @return the pattern
     * @throws IllegalArgumentException if the text is not a valid pattern
     */
    static RoutePattern parse(CharSequence pattern) {
        return new RoutePatternImpl(tokens(pattern.toString()));
    }

    @Override
    public RoutePattern build() {
        check(tokens);
        return new RoutePatternImpl(tokens);
    }

    @Override
    public RoutePattern.Builder parameter(String name) {
        separate();
        tokens.add(PathToken.parameter(name, RoutePattern.ParameterModifier.NONE));
        return this;
    }

    @Override
    public RoutePattern.Builder parameter(String name, List<String> names) {
        // A single name is a plain parameter: ":a", never a one-valued compound.
        if (names.size() == 1) {
            return parameter(names.get(0));
        }
        separate();
        tokens.add(PathToken.compound(new ArrayList<>(names), RoutePattern.ParameterModifier.NONE));
        return this;
    }

    @Override
    public RoutePattern.Builder pop() {
        // a trailing separator goes, then the element, then the separator before it
        if (!tokens.isEmpty() && last().type() == PathToken.Type.SEPARATOR) {
            tokens.remove(tokens.size() - 1);
        }
        if (!tokens.isEmpty()) {
            tokens.remove(tokens.size() - 1);
        }
        if (!tokens.isEmpty() && last().type() == PathToken.Type.SEPARATOR) {
            tokens.remove(tokens.size() - 1);
        }
        return this;
    }

    @Override
    public RoutePattern.Builder prefix(String path) {
        List<PathToken> prefix = tokens(path);
        List<PathToken> prefixed = new ArrayList<>(prefix);
        // Joins the two lists with exactly one separator: "api" before "employees" gains a "/",
        // while "api/" before "/x" loses one of the two.
        if (!prefix.isEmpty() && !tokens.isEmpty() && prefix.get(prefix.size() - 1).type() != PathToken.Type.SEPARATOR
            && tokens.get(0).type() != PathToken.Type.SEPARATOR) {
            prefixed.add(PathToken.separator());
        }
        if (!prefix.isEmpty() && !tokens.isEmpty() && prefix.get(prefix.size() - 1).type() == PathToken.Type.SEPARATOR
            && tokens.get(0).type() == PathToken.Type.SEPARATOR) {
            prefixed.remove(prefixed.size() - 1);
        }
        prefixed.addAll(tokens);
        tokens.clear();
        tokens.addAll(prefixed);
        return this;
    }

    @Override
    public String toString() {
        return RoutePatternImpl.text(tokens);
    }

    private PathToken last() {
        return tokens.get(tokens.size() - 1);
    }

    private void separate() {
        // Nothing is added before the first token, matching the dropped leading slash of parsed
        // text.
        if (!tokens.isEmpty() && last().type() != PathToken.Type.SEPARATOR) {
            tokens.add(PathToken.separator());
        }
    }

    /**
     * A glob may only be the last element.
     */
    private static void check(List<PathToken> tokens) {
        for (int i = 0; i < tokens.size() - 1; i++) {
            if (tokens.get(i).type() == PathToken.Type.GLOB) {
                throw new IllegalArgumentException("A glob must end the pattern: " + RoutePatternImpl.text(tokens));
            }
        }
    }

    private static PathToken segment(String segment, String pattern) {
        if ("*".equals(segment)) {
            return PathToken.glob(null);
        }
        // A lone ":" is too short to reach here and is rejected below; ":*" and ":?" pass but
        // leave an empty name, which name() rejects.
        if (segment.length() > 1 && segment.charAt(0) == ':') {
            String name = segment.substring(1);
            if (name.endsWith("*")) {
                return PathToken.glob(name(name.substring(0, name.length() - 1), pattern));
            }
            RoutePattern.ParameterModifier modifier = RoutePattern.ParameterModifier.NONE;
            if (name.endsWith("?")) {
                modifier = RoutePattern.ParameterModifier.OPTIONAL;
                name = name.substring(0, name.length() - 1);
            }
            if (name.indexOf(',') != -1) {
                List<String> names = new ArrayList<>();
                // The limit of -1 keeps empty trailing parts, so ":a," yields an empty name and
                // fails instead of silently becoming ":a".
                for (String part : Arrays.asList(name.split(",", -1))) {
                    names.add(name(part.trim(), pattern));
                }
                return PathToken.compound(names, modifier);
            }
            return PathToken.parameter(name(name, pattern), modifier);
        }
        if (":".equals(segment)) {
            throw new IllegalArgumentException("A parameter must be named: " + pattern);
        }
        return PathToken.element(segment);
    }

    private static String name(String name, String pattern) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("A parameter must be named: " + pattern);
        }
        return name;
    }

    /**
     * The tokens of a pattern's text; a leading {@code /} is dropped.
     */
    static List<PathToken> tokens(String pattern) {
        String text = pattern.startsWith("/") ? pattern.substring(1) : pattern;
        List<PathToken> tokens = new ArrayList<>();
        int start = 0;
        // Using <= gives one more pass after a trailing slash, where the empty segment is skipped;
        // "employees/:id/" gives element, separator, parameter, separator, and "a//b" keeps both
        // separators.
        while (start <= text.length()) {
            int slash = text.indexOf('/', start);
            String segment = slash == -1 ? text.substring(start) : text.substring(start, slash);
            if (!segment.isEmpty()) {
                tokens.add(segment(segment, pattern));
            }
            if (slash == -1) {
                break;
            }
            tokens.add(PathToken.separator());
            start = slash + 1;
        }
        check(tokens);
        return tokens;
    }
}
