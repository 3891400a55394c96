/*
 * Attaches Oracle constraint states to a table-level check constraint through the relational
 * object proxy base class. There are four free-text settings, deferrable, enable, initially and
 * validate, and each starts empty. Only setters are declared here, and each stores its value as
 * given.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.RelationalObjectProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Storage properties of a table level check constraint on an Oracle database: the constraint
 * states.
 */
public class TableCheckConstraintOracle extends RelationalObjectProxy {

    /**
     * An empty string marks a state that was never set; any text, including null, is stored
     * without checking it against allowed keywords.
     */
    private String deferrable = "";
    private String enable = "";
    private String initially = "";
    private String validate = "";

    public TableCheckConstraintOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setDeferrable(String deferrable) {
        this.deferrable = deferrable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setInitially(String initially) {
        this.initially = initially;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    @Override
    public String getObjectTypeName() {
        return "TableCheckConstraintOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "TCC"; //NOT !10n
    }
}
