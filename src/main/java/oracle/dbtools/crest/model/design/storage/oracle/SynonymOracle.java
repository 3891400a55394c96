/*
 * Keeps one synonym as a mutable bean: the owning user, whether it is public, and its target,
 * given as object owner, object name and database link. All string fields start empty rather than
 * null, and the user starts null. Nothing here checks these values against one another.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A synonym of an Oracle database for an object of another (or the same) schema.
 */
public class SynonymOracle extends AbstractStorageObjectOracle {

    private UserOracle user;
    /**
     * False by default, so a synonym counts as non-public until setPublicSynonym(true) is called.
     */
    private boolean publicSynonym = false;
    private String objectOwner = "";
    private String objectName = "";
    /**
     * An empty string means no link was set; the getter returns that empty string, never a null
     * default.
     */
    private String dbLink = "";

    public SynonymOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public boolean isPublicSynonym() {
        return publicSynonym;
    }

    public void setPublicSynonym(boolean publicSynonym) {
        this.publicSynonym = publicSynonym;
    }

    public String getObjectOwner() {
        return objectOwner;
    }

    public void setObjectOwner(String objectOwner) {
        this.objectOwner = objectOwner;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getDbLink() {
        return dbLink;
    }

    public void setDbLink(String dbLink) {
        this.dbLink = dbLink;
    }

    @Override
    public String getObjectTypeName() {
        return "SynonymOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "SYN"; //NOT !10n
    }
}
