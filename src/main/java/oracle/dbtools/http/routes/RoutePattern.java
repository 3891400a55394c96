package oracle.dbtools.http.routes;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A pattern of the paths a resource answers, relative to the context path. A pattern is made of
 * path elements separated by {@code /}; an element is literal text, a parameter {@code :name}
 * matching one path segment (optional when written {@code :name?}), a compound parameter
 * {@code :a,b} matching one segment holding comma separated values, or a glob ({@code *} or
 * {@code :name*}) matching the rest of the path. A leading {@code /} is optional. For example
 * {@code /employees/:id} matches {@code /employees/7} with {@code id=7}.
 * <p>
 * Patterns are ordered from the most specific to the least: at the first token where two patterns
 * differ, literal text comes before a parameter, a parameter before an optional parameter, and
 * these before a glob.
 */
public interface RoutePattern extends Comparable<RoutePattern> {

    /**
     * How a parameter may be given.
     */
    enum ParameterModifier {
        /** The parameter must be given */
        NONE,
        /** The parameter may be left out: its segment may be empty */
        OPTIONAL
    }

    /**
     * Makes a pattern, element by element.
     */
    interface Builder {

        /**
         * In RoutePatternBuilder this fails with IllegalArgumentException unless any glob is the
         * last token.
         */
        RoutePattern build();

        /**
         * Appends a parameter that matches one path segment.
         *
         * @return this builder
         */
        Builder parameter(String name);

        /**
         * Appends a parameter matching one segment that holds comma separated values, one for each
         * name, or a plain parameter when there is one name.
         *
         * @param name not used: a compound parameter is known by its names
         * @param names the names of the values
         * @return this builder
         */
        Builder parameter(String name, List<String> names);

        /**
         * Removes the last path element, and the separator before it.
         *
         * @return this builder
         */
        Builder pop();

        /**
         * Puts a path before the pattern.
         *
         * @param path a pattern or a plain path, for example an API's base path
         * @return this builder
         */
        Builder prefix(String path);
    }

    /**
     * @param path a path relative to the context path, in its encoded (raw) form
     * @return the match, or null if the path does not match
     */
    RoutePatternMatch matches(CharSequence path);

    /**
     * @param request a request
     * @return the match of the request's raw path info, or null if it does not match
     */
    RoutePatternMatch matches(HttpServletRequest request);

    /**
     * @return a builder starting from this pattern
     */
    Builder modify();

    /**
     * @return the tokens of the pattern, separators included
     */
    List<PathToken> tokens();
}
