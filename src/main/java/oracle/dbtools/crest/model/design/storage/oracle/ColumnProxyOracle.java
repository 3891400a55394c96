/*
 * Keeps Oracle storage state for a column: how its auto increment is generated and by which user,
 * and two groups of four constraint state strings, the second group under the nnc prefix. Every
 * value is stored exactly as given. Auto increment defaults to TRIGGER, and the state strings
 * start empty.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Storage properties of a column on an Oracle database: the states of its not null and check
 * constraints and how its auto increment is implemented.
 */
public class ColumnProxyOracle extends ColumnProxy {

    /**
     * TRIGGER is returned by getDDLTypeForAutoIncCol until setAutoIncrementDDL replaces it.
     */
    private String autoIncrementDDL = "TRIGGER";
    private UserOracle autoIncrementUser;
    private String deferrable = "";
    private String enable = "";
    private String initially = "";
    private String validate = "";
    private String nncDeferrable = "";
    private String nncEnable = "";
    private String nncInitially = "";
    private String nncValidate = "";
    private boolean commentInRDBMSChanged = false;

    public ColumnProxyOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * Stored unchecked, so getDDLTypeForAutoIncCol returns exactly the string passed here, even
     * outside the three documented values.
     */
    public void setAutoIncrementDDL(String autoIncrementDDL) {
        this.autoIncrementDDL = autoIncrementDDL;
    }

    public void setAutoIncrementUser(UserOracle autoIncrementUser) {
        this.autoIncrementUser = autoIncrementUser;
    }

    /**
     * deferrable, enable, initially and validate can be written here but have no getters in this
     * class.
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

    public void setValidate(String validate) {
        this.validate = validate;
    }

    /**
     * Unlike the first group, each nnc state has both a getter and a setter.
     */
    public String getNncDeferrable() {
        return nncDeferrable;
    }

    public void setNncDeferrable(String nncDeferrable) {
        this.nncDeferrable = nncDeferrable;
    }

    public String getNncEnable() {
        return nncEnable;
    }

    public void setNncEnable(String nncEnable) {
        this.nncEnable = nncEnable;
    }

    public String getNncInitially() {
        return nncInitially;
    }

    public void setNncInitially(String nncInitially) {
        this.nncInitially = nncInitially;
    }

    public String getNncValidate() {
        return nncValidate;
    }

    public void setNncValidate(String nncValidate) {
        this.nncValidate = nncValidate;
    }

    /**
     * Starts false, and this class offers only a getter for it.
     */
    public boolean isCommentInRDBMSChanged() {
        return commentInRDBMSChanged;
    }

    /**
     * How the auto increment column is implemented: TRIGGER, DEFAULT_CLAUSE or IDENTITY_CLAUSE.
     */
    public String getDDLTypeForAutoIncCol() {
        return autoIncrementDDL;
    }

    @Override
    public String getObjectTypeName() {
        return "ColumnProxyOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "CPO"; //NOT !10n
    }
}
