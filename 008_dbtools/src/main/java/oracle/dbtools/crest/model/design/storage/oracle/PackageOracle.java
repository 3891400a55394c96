package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A package with the source of its specification and body.
 */
public class PackageOracle extends AbstractStorageObjectOracle {

    private UserOracle user;
    private String source = "";
    private String bodySource = "";

    public PackageOracle(StorageDesign storageDesign) {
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

    public String getBodySource() {
        return bodySource;
    }

    public void setBodySource(String bodySource) {
        this.bodySource = bodySource;
    }

    @Override
    public String getObjectTypeName() {
        return "PackageOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PKG"; //NOT !10n
    }
}
