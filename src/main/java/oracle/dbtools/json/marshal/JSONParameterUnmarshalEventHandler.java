/*
 * Declares an unmarshal handler that can also report whether it accepts a named parameter. Its
 * builder's setters return this narrower builder type for chaining.
 */
package oracle.dbtools.json.marshal;

/**
 * An extended JSONUnmarshalEventHandler interface that adds parameter
 * acceptance
 *
 */
public interface JSONParameterUnmarshalEventHandler
    extends JSONUnmarshalEventHandler {
    boolean acceptsParameter(String name);

    interface Builder
        extends JSONUnmarshalEventHandler.Builder {
        @Override
        JSONParameterUnmarshalEventHandler build();

        @Override
        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        Builder pruneLinks(boolean pruneLinks);

        @Override
        Builder allowFragment(boolean allowFragment);
    }

}
