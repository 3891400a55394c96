/*
 * Models an object type with an ordered list of its own attributes (TypeElement), a list of
 * methods, an optional parent type, a schema and a hive type text. getAllElements climbs the
 * parent chain, so inherited attributes come before the type's own. getElements, getIndexOf and
 * the two ID lookups see only the type's own attributes. The ID lookups scan the lists in order
 * and return null when nothing matches.
 */
package oracle.dbtools.crest.model.design.datatypes;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A structured (object) type with its attributes and methods, possibly a subtype of another.
 * Attributes and methods have ids below the type's id.
 */
public class StructuredType extends DesignObject implements Datatype {

    public static final String UNIONTYPE = "uniontype";
    private final List<TypeElement> attributes = new ArrayList<TypeElement>();
    private final List<Method> methods = new ArrayList<Method>();
    private StructuredType parentType;
    private String schema = "";
    private String hiveType = "";

    public StructuredType(DesignPart designPart) {
        super(designPart);
    }

    public StructuredType getParentType() {
        return parentType;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getHiveType() {
        return hiveType;
    }

    public TypeElement[] getElements() {
        // Returns a new array each call, so changing the array does not change the type; edits go
        // through getAttributesList.
        return attributes.toArray(new TypeElement[attributes.size()]);
    }

    /**
     * The live list of attributes.
     */
    public List<TypeElement> getAttributesList() {
        return attributes;
    }

    public List<Method> getMethodsList() {
        return methods;
    }

    /**
     * The attributes of the parent types followed by this type's own.
     */
    public List<TypeElement> getAllElements() {
        List<TypeElement> list = new ArrayList<TypeElement>();
        // Recursion ends at a type with no parent; the check against this stops a type that names
        // itself as parent from recursing without end.
        if (parentType != null && parentType != this) {
            // For a grandparent with attribute A, a parent with B and this type with C, the result
            // is A, B, C.
            list.addAll(parentType.getAllElements());
        }
        list.addAll(attributes);
        return list;
    }

    public int getIndexOf(TypeElement element) {
        // Gives -1 when the element is not among this type's own attributes, even if a parent type
        // holds it.
        return attributes.indexOf(element);
    }

    public TypeElement getElementByID(String id) {
        for (TypeElement te : attributes) {
            // Elements without an ID are skipped, so a null id argument never matches and the
            // result is null.
            if (te.getObjectID() != null && te.getObjectID().equals(id)) {
                return te;
            }
        }
        return null;
    }

    public Method getMethodByID(String id) {
        for (Method m : methods) {
            // Same rule as for attributes: the first method whose ID equals the argument wins, and
            // methods without an ID never match.
            if (m.getObjectID() != null && m.getObjectID().equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * schema.name, or the name without a schema.
     */
    @Override
    public String getLongName() {
        return schema == null || schema.isEmpty() ? getName() : schema + "." + getName();
    }

    @Override
    public String getObjectTypeName() {
        return "StructuredType"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "ST"; //NOT !10n
    }
}
