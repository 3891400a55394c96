package oracle.dbtools.crest.swingui.search;

import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A set of objects of one type that searches and reports can go through: the type's display name
 * and class, the design part it belongs to and the set (or collection) holding the objects.
 */
public class SearchSet {

    private final String typeName;
    private final Class objectClass;
    private final DesignPart designPart;
    private final Object set;

    public SearchSet(String typeName, Class objectClass, DesignPart designPart, Object set) {
        this.typeName = typeName;
        this.objectClass = objectClass;
        this.designPart = designPart;
        this.set = set;
    }

    public String getTypeName() {
        return typeName;
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public DesignPart getDesignPart() {
        return designPart;
    }

    /**
     * The set holding the objects.
     */
    public Object getSet() {
        return set;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
