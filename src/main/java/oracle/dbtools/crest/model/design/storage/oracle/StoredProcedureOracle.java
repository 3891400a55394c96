/*
 * Keeps one stored procedure as a mutable bean: the owning user, which stays null until set, and
 * the source text. The two overrides supply the type name and the ID prefix that the storage model
 * reports for the object.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A stored procedure with its source.
 */
public class StoredProcedureOracle extends AbstractStorageObjectOracle {

    private UserOracle user;
    /**
     * The source starts as an empty string rather than null, so getSource returns text on a new
     * procedure until setSource is given null.
     */
    private String source = "";

    public StoredProcedureOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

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
        return "StoredProcedureOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PROC"; //NOT !10n
    }
}
