package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import java.util.Arrays;
import java.util.List;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.RoleOracle;

/**
 * A role of an Oracle storage design and how it is authorized when identified: by password,
 * externally or globally.
 */
public class RoleOraclev10g extends RoleOracle {

    /**
     * The only values setAuthType accepts; the first one is the type every new role starts with.
     */
    private static final List<String> AUTH_TYPES = Arrays.asList("BY_PASSWORD", "EXTERNALLY", "GLOBALLY"); //NOT !10n

    private String authType = AUTH_TYPES.get(0);

    public RoleOraclev10g(StorageDesign storageDesign) {
        setStorageDesign(storageDesign);
    }

    /**
     * Values other than BY_PASSWORD, EXTERNALLY and GLOBALLY are ignored.
     */
    @Override
    public void setAuthType(String authType) {
        // Null and any other string are dropped silently, and the current type stays in place.
        if (AUTH_TYPES.contains(authType)) {
            this.authType = authType;
            // Listeners are told on every accepted call, even when the value equals the current
            // one.
            fireDataFieldChange();
        }
    }

    @Override
    public String getAuthType() {
        return authType;
    }
}
