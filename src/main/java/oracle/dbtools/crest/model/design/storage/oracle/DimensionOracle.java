/*
 * Represents a dimension in an Oracle storage design, holding the user that owns it and its
 * definition text as plain values.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A dimension with its definition.
 */
public class DimensionOracle extends AbstractStorageObjectOracle {

    private UserOracle user;
    /**
     * The definition starts empty rather than null.
     */
    private String source = "";

    public DimensionOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * Null until setUser is called.
     */
    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getObjectTypeName() {
        return "DimensionOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "DIM"; //NOT !10n
    }
}
