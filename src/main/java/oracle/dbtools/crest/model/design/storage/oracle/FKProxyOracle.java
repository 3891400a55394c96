/*
 * Holds the Oracle constraint states of a foreign key: deferrable, enable, initially, rely and
 * validate, each a free string that starts empty. Because it extends IndexProxy, the storage
 * design handles it as an index proxy, with its own type name and id prefix.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.IndexProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Storage properties of a foreign key on an Oracle database: the constraint states.
 */
public class FKProxyOracle extends IndexProxy {

    private String deferrable = "";
    private String enable = "";
    private String initially = "";
    private String rely = "";
    private String validate = "";

    public FKProxyOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * These setters store the value unchecked, and the class has no matching getters.
     */
    public void setDeferrable(String deferrable) {
        this.deferrable = deferrable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setInitially(String initially) {
        this.initially = initially;
    }

    public void setRely(String rely) {
        this.rely = rely;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    @Override
    public String getObjectTypeName() {
        return "FKProxyOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "FKP"; //NOT !10n
    }
}
