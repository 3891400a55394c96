package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.ClassificationType;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;

/**
 * A container with keys: a table, view or entity. Its keys are the primary key, unique keys,
 * indexes and the local parts of foreign keys.
 */
public abstract class ContainerWithKeyObject extends ContainerObject {

    /**
     * This is a live list shared through getKeySet, while getKeys returns a snapshot array. Keys
     * take their IDs from createLocalID, so they share the "containerID#GUID" form with elements.
     */
    protected final List<KeyObject> keys = new ArrayList<KeyObject>();
    private final List<String> addClassificationTypeNames = new ArrayList<String>();
    private String typeID = "";
    private StructuredType basedOnStructuredType;
    private String abbreviation = "";
    private String synonym = "";
    private String expectedVolumes = "";
    private String maxVolumes = "";
    private String minVolumes = "";
    private String growthPercent = "";
    private String growthType = "";

    public ContainerWithKeyObject(DesignPart designPart) {
        super(designPart);
    }

    /**
     * The live list of keys.
     */
    public List<KeyObject> getKeySet() {
        return keys;
    }

    public KeyObject[] getKeys() {
        return keys.toArray(new KeyObject[keys.size()]);
    }

    public void addKey(KeyObject key) {
        // The same rules as addElement apply: null and already-present keys are ignored, and a key
        // that has an ID keeps it.
        if (key != null && !keys.contains(key)) {
            keys.add(key);
            key.setContainerWithKeyObject(this);
            if (key.getObjectID() == null || key.getObjectID().isEmpty()) {
                key.setObjectID(createLocalID());
            }
        }
    }

    public boolean removeKey(KeyObject key) {
        // The key's container and ID are left as they are.
        return keys.remove(key);
    }

    /**
     * The primary key, or null.
     */
    public KeyObject getPK() {
        // The first key in list order that reports isPK wins.
        for (KeyObject key : keys) {
            if (key.isPK()) {
                return key;
            }
        }
        return null;
    }

    @Override
    public DesignObject getLocalObject(String id) {
        // Elements are searched before keys, so an element with the same ID hides a key. Because
        // keys are searched too, Design.getDesignObject can resolve key IDs.
        DesignObject obj = super.getLocalObject(id);
        if (obj == null) {
            for (KeyObject key : keys) {
                if (id.equals(key.getObjectID())) {
                    return key;
                }
            }
        }
        return obj;
    }

    /**
     * The element that holds the object identifier, or null.
     */
    public ContainedObject getOidElement() {
        for (ContainedObject obj : elements) {
            // The first such element in list order is returned.
            if (obj instanceof ContainedObjectWithDomain && ((ContainedObjectWithDomain) obj).isOid()) {
                return obj;
            }
        }
        return null;
    }

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public StructuredType getBasedOnStructuredType() {
        return basedOnStructuredType;
    }

    public void setBasedOnStructuredType(StructuredType basedOnStructuredType) {
        this.basedOnStructuredType = basedOnStructuredType;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public String getExpectedVolumes() {
        return expectedVolumes;
    }

    public String getMaxVolumes() {
        return maxVolumes;
    }

    public String getMinVolumes() {
        return minVolumes;
    }

    public String getGrowthPercent() {
        return growthPercent;
    }

    public String getGrowthType() {
        return growthType;
    }

    /**
     * The classification type of the design that typeID names, or null.
     */
    public ClassificationType getClassificationType() {
        // Null is also returned when there is no design or typeID is null or empty.
        if (getDesign() == null || typeID == null || typeID.isEmpty()) {
            return null;
        }
        return getDesign().getDesignLevelSettings().getClassificationTypeByID(typeID);
    }

    /**
     * Names of further classification types the object belongs to.
     */
    public List<String> getAdd_ClassificationTypeNames() {
        return addClassificationTypeNames;
    }

    /**
     * True for a table or view based on a structured type.
     */
    public boolean isBST() {
        return basedOnStructuredType != null;
    }

    /**
     * The name of the structured type the object is based on; "" when none.
     */
    public String getBasedOnStructuredTypeName() {
        return basedOnStructuredType == null ? "" : basedOnStructuredType.getName();
    }

    /**
     * The type substitution of the relational model whose child is this object, or null.
     */
    public TypeSubstitution getTypeSubstitution() {
        if (getDesignPart() instanceof RelationalDesign) {
            for (Iterator it = ((RelationalDesign) getDesignPart()).getTypeSubstitutionSet().iterator(); it.hasNext();) {
                TypeSubstitution ts = (TypeSubstitution) it.next();
                // Matching is by identity, not equals.
                if (ts.getChildContainerObject() == this) {
                    return ts;
                }
            }
        }
        return null;
    }
}
