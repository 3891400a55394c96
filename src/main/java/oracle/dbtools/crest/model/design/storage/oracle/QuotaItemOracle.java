/*
 * Links one user to one tablespace for a quota entry, holding both as references that start null,
 * with accessors and the type name and id prefix required by the base class.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * The quota of a user on a tablespace.
 */
public class QuotaItemOracle extends AbstractStorageObjectOracle {

    private UserOracle user;
    /**
     * No quota amount is stored in this class, only these two links.
     */
    private TableSpaceOracle tableSpace;

    public QuotaItemOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public TableSpaceOracle getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(TableSpaceOracle tableSpace) {
        this.tableSpace = tableSpace;
    }

    @Override
    public String getObjectTypeName() {
        return "QuotaItemOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "QI"; //NOT !10n
    }
}
