/*
 * Bean with no logic for one hierarchy; owner and source name the table its levels read.
 * OavPostProcessor matches a join to it when the join's hierarchy source equals owner.source or
 * source alone, and may add key attributes to its last level.
 */
package oracle.analysis.oav;

import java.util.List;

/**
 * A hierarchy of an analytic view, read from one source table.
 */
public class OavApexHierarchy {
    private String hierName;
    private String hierType;
    private String owner;
    private String source;
    /**
     * Levels run top first, so the last entry is the base level that composite join keys are added
     * to; it may be null or empty.
     */
    private OavApexLevelsDetails levelsDetails;
    private List<OavApexClassification> classifications;

    public OavApexHierarchy() {}

    public String getHierName() {
        return hierName;
    }

    public void setHierName(String hierName) {
        this.hierName = hierName;
    }

    public String getHierType() {
        return hierType;
    }

    public void setHierType(String hierType) {
        this.hierType = hierType;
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

    public OavApexLevelsDetails getLevelsDetails() {
        return levelsDetails;
    }

    public void setLevelsDetails(OavApexLevelsDetails levelsDetails) {
        this.levelsDetails = levelsDetails;
    }

    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }
}
