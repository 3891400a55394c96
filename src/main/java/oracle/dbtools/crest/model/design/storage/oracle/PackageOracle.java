/*
 * Stores one package as its owning user and one source text, with getters and setters and the type
 * name and id prefix the base class asks for.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A package with the source of its specification and body.
 */
public class PackageOracle extends AbstractStorageObjectOracle {

    private UserOracle user;
    /**
     * One string holds the whole source, and it starts empty rather than null.
     */
    private String source = "";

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

    @Override
    public String getObjectTypeName() {
        return "PackageOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PKG"; //NOT !10n
    }
}
