/*
 * Stores one column of a view: the aliases and expression it is shown with, the column or view
 * element it is drawn from, its source table, and the ids of the foreign key association and
 * column it was reached through. The three-argument constructor fills the name and column id from
 * the source element, so such an element starts out named after its source. Nullability follows
 * the referenced column whenever one is set. The data type text is kept as "" rather than null
 * when set through its setter.
 */
package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;

/**
 * An element of a view: an expression over a column of another table or view, with the
 * aliases the view gives it.
 */
public abstract class AbstractViewElement extends FKElement {

    /**
     * Subclasses may assign this directly, which bypasses the null-to-"" rule of setDataType.
     */
    protected String dataType = "";
    private String alias = "";
    private String tableAlias = "";
    private String headerAlias = "";
    private String expression = "";
    /**
     * The constructor sets this only when the source element is a ContainedObjectWithDomain. When
     * it is present, it decides getNullsAllowed.
     */
    private ContainedObjectWithDomain referencedColumn;
    /**
     * A view element used as the source instead of a table column. getNullsAllowed does not
     * consult it.
     */
    private AbstractViewElement referencedColumnView;
    private ContainerWithKeyObject table;
    /**
     * The object id of the foreign key association the element was reached through. It stays null
     * when the element is built without one.
     */
    private String FKAssociationID;
    private String FKColumnID;
    private boolean previousColumn = false;
    private String dependOnForeignKeyID;
    private DesignObject dependOnForeignKey;
    private boolean dependOnFK_AsMandatory = false;

    public AbstractViewElement(DesignPart designPart) {
        super(designPart);
    }

    /**
     * An element over a referenced column, reached through a foreign key when fkAssoc is set.
     */
    public AbstractViewElement(DesignPart designPart, FKElement refColumn, FKIndexAssociation fkAssoc) {
        // A null refColumn leaves the name, the ids and the referenced column unset. An FKElement
        // that is not a ContainedObjectWithDomain still supplies its name and id but no referenced
        // column, so nullability then stays the element's own.
        super(designPart);
        if (refColumn instanceof ContainedObjectWithDomain) {
            setReferencedColumn((ContainedObjectWithDomain) refColumn);
        }
        if (refColumn != null) {
            setName(refColumn.getName());
            setFKColumnID(refColumn.getObjectID());
        }
        if (fkAssoc != null) {
            setFKAssociationID(fkAssoc.getObjectID());
        }
    }

    @Override
    public AbstractView getContainer() {
        // The cast throws ClassCastException if the element sits in a container that is not an
        // AbstractView.
        return (AbstractView) super.getContainer();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getHeaderAlias() {
        return headerAlias;
    }

    public void setHeaderAlias(String headerAlias) {
        this.headerAlias = headerAlias;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public ContainedObjectWithDomain getReferencedColumn() {
        return referencedColumn;
    }

    public void setReferencedColumn(ContainedObjectWithDomain referencedColumn) {
        this.referencedColumn = referencedColumn;
    }

    public AbstractViewElement getReferencedColumnView() {
        return referencedColumnView;
    }

    public void setReferencedColumnView(AbstractViewElement referencedColumnView) {
        this.referencedColumnView = referencedColumnView;
    }

    public ContainerWithKeyObject getTable() {
        return table;
    }

    public void setTable(ContainerWithKeyObject table) {
        this.table = table;
    }

    public String getFKAssociationID() {
        return FKAssociationID;
    }

    public void setFKAssociationID(String FKAssociationID) {
        this.FKAssociationID = FKAssociationID;
    }

    public String getFKColumnID() {
        return FKColumnID;
    }

    public void setFKColumnID(String FKColumnID) {
        this.FKColumnID = FKColumnID;
    }

    public boolean isPreviousColumn() {
        return previousColumn;
    }

    public void setPreviousColumn(boolean previousColumn) {
        this.previousColumn = previousColumn;
    }

    public String getDependOnForeignKeyID() {
        return dependOnForeignKeyID;
    }

    public void setDependOnForeignKeyID(String dependOnForeignKeyID) {
        this.dependOnForeignKeyID = dependOnForeignKeyID;
    }

    public DesignObject getDependOnForeignKey() {
        return dependOnForeignKey;
    }

    public void setDependOnForeignKey(DesignObject dependOnForeignKey) {
        this.dependOnForeignKey = dependOnForeignKey;
    }

    public boolean isDependOnFK_AsMandatory() {
        return dependOnFK_AsMandatory;
    }

    public void setDependOnFK_AsMandatory(boolean dependOnFK_AsMandatory) {
        this.dependOnFK_AsMandatory = dependOnFK_AsMandatory;
    }


    /**
     * The native type text given to the element; "" when its type comes from the referenced
     * column.
     */
    public String getDataTypeString() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType == null ? "" : dataType;
    }

    /**
     * The alias when there is one, else the name.
     */
    public String getPresentationName() {
        // setAlias accepts null, so both null and "" fall back to the name. For example, alias ""
        // with name "EMP_ID" gives "EMP_ID".
        if (getAlias() != null && !getAlias().isEmpty()) {
            return getAlias();
        }
        return getName();
    }

    @Override
    public boolean getNullsAllowed() {
        // The referenced column is read on each call, so a change there shows up here at once.
        // Without one, the inherited value applies.
        if (referencedColumn != null) {
            return referencedColumn.getNullsAllowed();
        }
        return super.getNullsAllowed();
    }
}
