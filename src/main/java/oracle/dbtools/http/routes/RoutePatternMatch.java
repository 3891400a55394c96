package oracle.dbtools.http.routes;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A path matched by a {@link RoutePattern}, and the values of the pattern's parameters. The part
 * of the path before a glob is the parameter {@value #GLOB_PREFIX}, with its leading and trailing
 * {@code /}; the part the glob matches is the parameter of its name, or {@code *} for an unnamed one.
 */
public final class RoutePatternMatch {

    private final RoutePattern pattern;
    private final ImmutableMultiMap<String, String> rawParameters;

    RoutePatternMatch(RoutePattern pattern, ImmutableMultiMap<String, String> rawParameters) {
        this.pattern = pattern;
        this.rawParameters = rawParameters;
    }

    /**
     * @return the values of the parameters, decoded
     */
    public MultiMap<String, String> parameters() {
        return parameters(true);
    }

    /**
     * @param decode whether the values are percent-decoded
     * @return the values of the parameters
     */
    public MultiMap<String, String> parameters(boolean decode) {
        if (!decode) {
            // The map held by this match is returned as it is. Values stay encoded, so "%2F" in a
            // value kept within one segment while matching.
            return rawParameters;
        }
        // A new decoded map is built on each call.
        ImmutableMultiMap.Builder<String, String> decoded = Immutables.multiMaps().builder();
        for (Map.Entry<String, String> parameter : rawParameters.entries()) {
            String value = parameter.getValue();
            try {
                value = value == null ? null : URLEncoding.decode(value);
            } catch (IllegalArgumentException e) {
                // kept as it is when it is not validly encoded
            }
            decoded.add(parameter.getKey(), value);
        }
        return decoded.build();
    }

    /**
     * @return the pattern that matched
     */
    public RoutePattern pattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return "RoutePatternMatch [pattern=" + pattern + ", parameters=" + rawParameters + "]";
    }

    /**
     * The name of the parameter holding the part of the path before a glob.
     */
    public static final String GLOB_PREFIX = "$glob_prefix";
}
