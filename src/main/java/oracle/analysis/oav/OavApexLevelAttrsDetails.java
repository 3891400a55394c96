package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of a hierarchy level; the first one holds the level key column.
 */
public class OavApexLevelAttrsDetails {
    /**
     * This is the live list: OavCreator appends to it and rewrites its first element in place.
     */
    private List<OavApexHierLevelAttribute> hierLevelAttributes;

    public OavApexLevelAttrsDetails() {}

    /**
     * A copy whose attributes are copies too, so a copied level can point its attributes
     * elsewhere; a null source gives an empty list.
     */
    public OavApexLevelAttrsDetails(OavApexLevelAttrsDetails src) {
        // This constructor never leaves the list null, even when the source or its list is null.
        hierLevelAttributes = new ArrayList<>();
        if (src != null && src.hierLevelAttributes != null) {
            for (OavApexHierLevelAttribute attribute : src.hierLevelAttributes) {
                // Elements must be non-null. Fields are copied one by one, so any field added to
                // the attribute class has to be copied here too.
                OavApexHierLevelAttribute copy = new OavApexHierLevelAttribute();
                copy.setAttrName(attribute.getAttrName());
                copy.setOwner(attribute.getOwner());
                copy.setSource(attribute.getSource());
                copy.setSourceColumn(attribute.getSourceColumn());
                // A null classification list stays null in the copy rather than becoming empty.
                if (attribute.getClassifications() != null) {
                    List<OavApexClassification> classifications = new ArrayList<>();
                    for (OavApexClassification classification : attribute.getClassifications()) {
                        OavApexClassification c = new OavApexClassification();
                        c.setName(classification.getName());
                        c.setValue(classification.getValue());
                        classifications.add(c);
                    }
                    copy.setClassifications(classifications);
                }
                hierLevelAttributes.add(copy);
            }
        }
    }

    public List<OavApexHierLevelAttribute> getHierLevelAttributes() {
        return hierLevelAttributes;
    }

    public void setHierLevelAttributes(List<OavApexHierLevelAttribute> hierLevelAttributes) {
        this.hierLevelAttributes = hierLevelAttributes;
    }
}
