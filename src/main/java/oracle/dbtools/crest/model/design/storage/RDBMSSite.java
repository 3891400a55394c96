package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ObjectChangeEvent;

/**
 * A database a relational model is implemented for: its name and kind of database. Each site has
 * its own storage design. The built-in sites (one per kind) are default sites.
 */
public class RDBMSSite extends ModelIDObject {

    public static final String TYPE_NAME = "RDBMSSite"; //NOT !10n

    private RDBMSType type;
    private boolean isDefault = false;
    private boolean designLevel = false;

    public RDBMSSite() {
    }

    /**
     * A built-in site for the kind of database, named after it.
     */
    public RDBMSSite(RDBMSType type, String id) {
        this.type = type;
        this.isDefault = true;
        setObjectID(id);
        // Built-in sites take their name from the type, so the type must not be null here.
        setName(type.getName());
    }

    public RDBMSType getType() {
        return type;
    }

    public void setType(RDBMSType type) {
        this.type = type;
    }

    /**
     * Same value as getType.
     */
    public RDBMSType getRDBMSType() {
        return type;
    }

    /**
     * True for the built-in sites, which are not saved with a design.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setDesignLevel(boolean designLevel) {
        this.designLevel = designLevel;
    }

    @Override
    public String getLongName() {
        return getName();
    }

    @Override
    public boolean isSystemObject() {
        // Built-in sites count as system objects.
        return isDefault;
    }

    /**
     * Changes to a site fire no events.
     */
    @Override
    protected void fireChange(ObjectChangeEvent event) {
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "SITE"; //NOT !10n
    }
}
