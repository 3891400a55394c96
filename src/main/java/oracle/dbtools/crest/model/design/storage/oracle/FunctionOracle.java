/*
 * Represents a stored function in an Oracle storage design, holding the owning user and the source
 * text as plain values.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A stored function with its source.
 */
public class FunctionOracle extends AbstractStorageObjectOracle {

    private UserOracle user;
    /**
     * The source starts empty rather than null.
     */
    private String source = "";

    public FunctionOracle(StorageDesign storageDesign) {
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
        return "FunctionOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "FUNC"; //NOT !10n
    }
}
