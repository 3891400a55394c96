/*
 * Bean with no logic describing one level attribute by its name and by the owner, table and column
 * it reads. OavPostProcessor matches attributes by attrName alone, so two attributes of one level
 * with the same attrName cannot be told apart there.
 */
package oracle.analysis.oav;

import java.util.List;

/**
 * An attribute of a hierarchy level: a column of a source table.
 */
public class OavApexHierLevelAttribute {
    private String attrName;
    private String owner;
    private String source;
    private String sourceColumn;
    /**
     * May stay null; the copy constructor of OavApexLevelAttrsDetails then leaves the copy's list
     * null too.
     */
    private List<OavApexClassification> classifications;

    public OavApexHierLevelAttribute() {}

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceColumn() {
        return sourceColumn;
    }

    public void setSourceColumn(String sourceColumn) {
        this.sourceColumn = sourceColumn;
    }

    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }
}
