package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * A parameter of the URI of an OpenAPI path, made from a token of a route pattern: a parameter, a
 * glob, or a compound parameter standing for several names separated by commas.
 */
public class SwaggerURIParameter {

    /**
     * The kinds of URI parameter.
     */
    public enum URI_PARAMETER_TYPE {
        PARAMETER, GLOB, COMPOUND_PARAMETER;

        /**
         * Any token type other than GLOB and COMPOUND_PARAMETER maps to PARAMETER, including types
         * added to PathToken later.
         */
        static URI_PARAMETER_TYPE of(PathToken.Type type) {
            switch (type) {
            case GLOB:
                return GLOB;
            case COMPOUND_PARAMETER:
                return COMPOUND_PARAMETER;
            default:
                return PARAMETER;
            }
        }
    }

    public SwaggerURIParameter(String name, PathToken.Type type, RoutePattern.ParameterModifier modifier) {
        this.name = name;
        this.type = URI_PARAMETER_TYPE.of(type);
        this.modifier = modifier;
        // A plain parameter or glob keeps names null, which makes getPattern return null.
        this.names = null;
    }

    /**
     * A compound parameter.
     *
     * @param names the names it stands for, in order
     */
    public SwaggerURIParameter(String name, Iterable<String> names, PathToken.Type type,
            RoutePattern.ParameterModifier modifier) {
        this.name = name;
        this.type = URI_PARAMETER_TYPE.of(type);
        this.modifier = modifier;
        // The names are copied into a new list in iteration order, so later changes to the
        // iterable do not reach this object.
        this.names = new ArrayList<>();
        for (String item : names) {
            this.names.add(item);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * @return the pattern the value of the parameter matches: for a compound parameter one value
     *         for each name, separated by commas; null for others
     */
    public String getPattern() {
        if (names == null || names.isEmpty()) {
            return null;
        }
        // One regex group per name, joined by commas and anchored at both ends, e.g. names [a, b,
        // c] give "^[^,]+,[^,]+,[^,]+$" and a single name gives "^[^,]+$".
        StringBuilder pattern = new StringBuilder("^[^,]+");
        for (int i = 1; i < names.size(); i++) {
            pattern.append(",[^,]+");
        }
        return pattern.append('$').toString();
    }

    public URI_PARAMETER_TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SwaggerURIParameter [name=" + name + ", type=" + type + ", names=" + names + "]";
    }

    /**
     * The names a compound parameter stands for, null for other parameters.
     */
    public List<String> names;

    private final RoutePattern.ParameterModifier modifier;
    private final String name;
    private final URI_PARAMETER_TYPE type;
}
