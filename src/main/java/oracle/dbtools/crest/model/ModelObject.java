package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSType;

/**
 * Root of the model: a named object of a design, with its parent (the set or object holding it)
 * and the connection, schema and name it was imported from.
 */
public abstract class ModelObject {

    protected Design design;
    protected String name = "";
    private Object parent;
    private boolean nameHasQuotes = false;
    private String sourceConnName = "";
    private String sourceObjSchema = "";
    private String sourceObjName = "";

    public String getName() {
        return name;
    }

    /**
     * Returns false when the name does not change. A null name is stored as "".
     */
    public boolean setName(String name) {
        // Comparing after the null to "" mapping means null and "" count as the same name.
        String nname = name == null ? "" : name;
        if (nname.equals(this.name)) {
            return false;
        }
        this.name = nname;
        return true;
    }

    /**
     * The name that identifies the object in its design part; for schema objects it is qualified
     * by the schema.
     */
    public String getLongName() {
        return getName();
    }

    /**
     * The long name, each part in double quotes when quoted is true.
     */
    public String getLongName(boolean quoted) {
        if (quoted) {
            // The quoted form is built from getName alone, not from getLongName.
            return "\"" + getName() + "\"";
        }
        return getLongName();
    }

    public Design getDesign() {
        return design;
    }

    public void setDesign(Design design) {
        this.design = design;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean getNameHasQuotes() {
        return nameHasQuotes;
    }

    public void setNameHasQuotes(boolean nameHasQuotes) {
        this.nameHasQuotes = nameHasQuotes;
    }

    public String getSourceConnName() {
        return sourceConnName;
    }

    public void setSourceConnName(String sourceConnName) {
        this.sourceConnName = sourceConnName == null ? "" : sourceConnName;
    }

    public String getSourceObjSchema() {
        return sourceObjSchema;
    }

    public void setSourceObjSchema(String sourceObjSchema) {
        this.sourceObjSchema = sourceObjSchema == null ? "" : sourceObjSchema;
    }

    public void setSourceObjName(String sourceObjName) {
        this.sourceObjName = sourceObjName == null ? "" : sourceObjName;
    }

    /**
     * The database site the object is modelled for, which is the design's.
     */
    public RDBMSSite getSelectedRDBMSSite() {
        Design des = getDesign();
        // The des != this check stops a design whose design is itself from calling itself forever.
        if (des != null && des != this) {
            return des.getSelectedRDBMSSite();
        }
        return null;
    }

    public RDBMSType getSelectedRDBMSType() {
        RDBMSSite site = getSelectedRDBMSSite();
        return site == null ? null : site.getRDBMSType();
    }

    /**
     * Children shown below the object in a tree; none by default.
     */
    public int getNumberOfChildren() {
        return 0;
    }

    public ModelObject getChild(int index) {
        return null;
    }

    /**
     * By default the plain child is the model child.
     */
    public Object getChildPlain(int index) {
        return getChild(index);
    }

    public int getIndexForChild(ModelObject child) {
        // -1 means the object is not a child.
        return -1;
    }

    public int getIndexForChild(Object child) {
        return -1;
    }

    public boolean isLeaf() {
        // An object is a leaf exactly when it has no children.
        return getNumberOfChildren() == 0;
    }

    @Override
    public String toString() {
        return getName();
    }
}
