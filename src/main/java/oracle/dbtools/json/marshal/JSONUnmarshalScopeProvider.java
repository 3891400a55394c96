package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Tells an unmarshal event handler where in the JSON document the next token stands: the innermost
 * open token, a {@link JSONToken.Type#START_OBJECT}, {@link JSONToken.Type#START_ARRAY} or
 * {@link JSONToken.Type#PROPERTY_NAME} awaiting its value.
 */
public interface JSONUnmarshalScopeProvider {

    /**
     * @return the innermost open token, null at the top of the document
     */
    JSONToken getScopeToken();

    /**
     * @return the type of the innermost open token, null at the top of the document
     */
    JSONToken.Type getScopeTokenType();
}
