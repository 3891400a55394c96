package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A scope provider nested in another: its scope is the scope of the provider enclosing it, until a
 * subclass opens tokens of its own.
 */
public abstract class JSONAbstractUnmarshalScopeProvider
    implements JSONUnmarshalScopeProvider {

    /**
     * @param scopeProvider the enclosing provider, null at the top of the document
     */
    protected JSONAbstractUnmarshalScopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
        this.scopeProvider = scopeProvider;
    }

    @Override
    public JSONToken getScopeToken() {
        // Without an enclosing provider the scope is the top of the document, given as null.
        return scopeProvider != null ? scopeProvider.getScopeToken() : null;
    }

    @Override
    public JSONToken.Type getScopeTokenType() {
        // Asks getScopeToken, so a subclass's own open tokens count too.
        final JSONToken scopeToken = getScopeToken();
        return scopeToken != null ? scopeToken.type() : null;
    }

    /**
     * Fixed for the life of this provider.
     */
    private final JSONUnmarshalScopeProvider scopeProvider;
}
