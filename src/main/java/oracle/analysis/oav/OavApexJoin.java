/*
 * Records one join between a fact source and a hierarchy source through a fact key column and a
 * hierarchy key column. isSameAs treats two joins as the same only when all four names match.
 */
package oracle.analysis.oav;

public class OavApexJoin {
    private String factSource;
    private String factKeyColumn;
    private String hierarchySource;
    private String hierarchyKeyColumn;
    
    public OavApexJoin() {}

    public String getFactSource() {
        return factSource;
    }

    public void setFactSource(String factSource) {
        this.factSource = factSource;
    }

    public String getFactKeyColumn() {
        return factKeyColumn;
    }

    public void setFactKeyColumn(String factKeyColumn) {
        this.factKeyColumn = factKeyColumn;
    }

    public String getHierarchySource() {
        return hierarchySource;
    }

    public void setHierarchySource(String hierarchySource) {
        this.hierarchySource = hierarchySource;
    }

    public String getHierarchyKeyColumn() {
        return hierarchyKeyColumn;
    }

    public void setHierarchyKeyColumn(String hierarchyKeyColumn) {
        this.hierarchyKeyColumn = hierarchyKeyColumn;
    }
    
    /**
     * Each comparison calls equals on the other join's value, so the other join's four fields must
     * be non-null. A null field here just makes the result false.
     */
    public boolean isSameAs(OavApexJoin other) {
        return other.getFactSource().equals(this.factSource) &&
                other.getFactKeyColumn().equals(this.factKeyColumn) &&
                other.getHierarchySource().equals(this.hierarchySource) &&
                other.getHierarchyKeyColumn().equals(this.hierarchyKeyColumn);
    }
}
