package oracle.dbtools.crest.model.design.logical;

import java.util.List;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;

/**
 * An entity of the logical model: its attributes, candidate keys, supertype (hierarchical parent)
 * and volumes.
 */
public class Entity extends ContainerWithKeyObject implements EditableFonts {

    private Entity hierarchicalParent;
    private boolean hierarchicalEntityType = false;
    private String preferredAbbreviation = "";

    public Entity(DesignPart designPart) {
        super(designPart);
    }

    public Entity getHierarchicalParent() {
        return hierarchicalParent;
    }

    public boolean isHierarchicalEntityType() {
        return hierarchicalEntityType;
    }

    public String getPreferredAbbreviation() {
        return preferredAbbreviation;
    }

    public void setPreferredAbbreviation(String preferredAbbreviation) {
        this.preferredAbbreviation = preferredAbbreviation;
    }

    /**
     * The live list of attributes.
     */
    public List getAttributes() {
        return getElementsCollection();
    }

    /**
     * Adds attributes for the attributes of the structured type, nested in the given attribute.
     */
    public void createNestedAttributes(StructuredType structuredType, Attribute parent) {
        // Clearing first makes a second call for the same parent replace its nested attributes
        // instead of appending another copy.
        parent.getNestedObjects().clear();
        for (TypeElement te : structuredType.getAllElements()) {
            Attribute nested = new Attribute(getDesignPart());
            nested.setDesign(getDesign());
            nested.setContainer(this);
            // Each nested attribute gets a fresh local ID from this entity, so IDs differ between
            // calls even for the same type element.
            nested.setObjectID(createLocalID());
            nested.setName(te.getName());
            // Links the nested attribute back to its type element through that element's object
            // ID.
            nested.setStructAttributeID(te.getObjectID());
            parent.getNestedObjects().add(nested);
        }
    }

    /**
     * The relation whose connection created FK attributes in this entity; null when none.
     */
    public Relation getContainerRelation() {
        // Returns the relation of the first attribute, in list order, that has one. Relations of
        // later attributes are not reported.
        for (Object obj : getElementsCollection()) {
            // Assumes every element is an Attribute; any other element throws ClassCastException.
            Attribute attr = (Attribute) obj;
            if (attr.getRelation() != null) {
                return attr.getRelation();
            }
        }
        return null;
    }

    @Override
    public String getFCObjectType() {
        return getObjectTypeName();
    }

    @Override
    public String getObjectTypeName() {
        return "Entity"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "E"; //NOT !10n
    }
}
