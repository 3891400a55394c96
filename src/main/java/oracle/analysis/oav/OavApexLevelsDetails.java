package oracle.analysis.oav;

import java.util.List;

/**
 * The levels of a hierarchy, top level first.
 */
public class OavApexLevelsDetails {
    /**
     * The live list is returned, and fixTimeExpansion inserts levels into it directly.
     */
    private List<OavApexHierLevel> hierLevels;

    public OavApexLevelsDetails() {}

    public List<OavApexHierLevel> getHierLevels() {
        return hierLevels;
    }

    public void setHierLevels(List<OavApexHierLevel> hierLevels) {
        this.hierLevels = hierLevels;
    }
}
