package oracle.dbtools.crest.model.design;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.util.GUID;

/**
 * An object holding elements: a table or view with its columns, an entity with its attributes, a
 * key with the columns it is made of. Contained objects get local ids below the container's id.
 */
public abstract class ContainerObject extends DesignObject {

    protected final List<ContainedObject> elements = new ArrayList<ContainedObject>();
    private SchemaObject schemaObject;
    private List<String> existingTablespaces;

    public ContainerObject(DesignPart designPart) {
        super(designPart);
    }

    /**
     * The elements in order; the array has the class of the elements when they all have the same
     * class.
     */
    public ContainedObject[] getElements() {
        return toTypedArray(elements);
    }

    /**
     * An array of the objects whose component class is the objects' common class.
     */
    protected static ContainedObject[] toTypedArray(List<? extends ContainedObject> list) {
        // Example: elements that are all of one class X give an X[] that callers can cast to X[].
        // One X and one Y give a ContainedObject[], and an empty list gives an empty
        // ContainedObject[].
        Class cls = null;
        for (ContainedObject obj : list) {
            if (cls == null) {
                cls = obj.getClass();
            } else if (cls != obj.getClass()) {
                cls = ContainedObject.class;
                break;
            }
        }
        if (cls == null) {
            cls = ContainedObject.class;
        }
        return list.toArray((ContainedObject[]) Array.newInstance(cls, list.size()));
    }

    /**
     * The live list of elements.
     */
    public List getElementsCollection() {
        // This is a raw live list, so writes through it skip the container and ID assignment that
        // addElement does.
        return elements;
    }

    /**
     * The element with that name, compared exactly first and then ignoring case; null if none.
     */
    public ContainedObject getElementByName(String name) {
        if (name == null) {
            return null;
        }
        // An exact match anywhere wins over an earlier case-insensitive one. With "Id" listed
        // before "ID", asking for "ID" returns the second.
        for (ContainedObject obj : elements) {
            if (name.equals(obj.getName())) {
                return obj;
            }
        }
        for (ContainedObject obj : elements) {
            if (name.equalsIgnoreCase(obj.getName())) {
                return obj;
            }
        }
        return null;
    }

    public int getIndexOf(ContainedObject object) {
        return elements.indexOf(object);
    }

    /**
     * Adds the element at the end and makes this its container.
     */
    public void addElement(ContainedObject element) {
        // Null and already-present elements are ignored, so a repeated add does not reset the
        // container or ID. An element that already has an ID keeps it, even one made under another
        // container.
        if (element != null && !elements.contains(element)) {
            elements.add(element);
            element.setContainer(this);
            if (element.getObjectID() == null || element.getObjectID().isEmpty()) {
                element.setObjectID(createLocalID());
            }
        }
    }

    public boolean removeElement(ContainedObject element) {
        // This only drops the element from the list; its container and ID stay as they are.
        return elements.remove(element);
    }

    /**
     * A new id for an element: this object's id, '#' and a new GUID.
     */
    public String createLocalID() {
        // The text before the first '#' is this object's ID, which Design.getTopDesignObjectId
        // uses to find this container again from a local ID.
        return getObjectID() + "#" + new GUID().toString();
    }

    /**
     * The element (or other object held here) with that id, or null.
     */
    public DesignObject getLocalObject(String id) {
        // Only elements are searched here, and a null id throws NullPointerException.
        for (ContainedObject obj : elements) {
            if (id.equals(obj.getObjectID())) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Local objects are looked up by their current id and the object's own setObjectID stores the
     * new one, so there is nothing to re-key here.
     */
    public void updateLocalObjectId(String oldId, String newId) {
    }

    /**
     * The element made for the structured type attribute with that id, looked up in nested
     * elements too.
     */
    public ContainedObject getNestedElementByStructAttributeID(String id) {
        // Only one level of nesting is searched. Elements that are not ContainedObjectWithDomain
        // are skipped.
        for (ContainedObject obj : elements) {
            if (obj instanceof ContainedObjectWithDomain) {
                ContainedObjectWithDomain co = (ContainedObjectWithDomain) obj;
                if (id.equals(co.getStructAttributeID())) {
                    return co;
                }
                for (ContainedObjectWithDomain nested : co.getNestedObjects()) {
                    if (id.equals(nested.getStructAttributeID())) {
                        return nested;
                    }
                }
            }
        }
        return null;
    }

    public SchemaObject getSchemaObject() {
        return schemaObject;
    }

    public void setSchemaObject(SchemaObject schemaObject) {
        this.schemaObject = schemaObject;
    }

    /**
     * Puts the object in the schema of its relational model with that name, made when the model
     * has none; no schema for null or "".
     */
    public void setSchema(String schema) {
        if (schema == null || schema.isEmpty()) {
            setSchemaObject(null);
        } else if (getDesignPart() instanceof RelationalDesign) {
            RelationalDesign rd = (RelationalDesign) getDesignPart();
            SchemaObject so = (SchemaObject) rd.getSchemaObjectSet().getByName(schema);
            setSchemaObject(so != null ? so : rd.createSchemaObject(schema));
        }
    }

    /**
     * The schema name; "" without a schema.
     */
    public String getSchema() {
        return schemaObject == null ? "" : schemaObject.getName();
    }

    /**
     * schema.name, or the name without a schema.
     */
    @Override
    public String getLongName() {
        // A schema with an empty name counts as none. Example: schema "HR" and name "EMP" give
        // "HR.EMP".
        if (schemaObject != null && !schemaObject.getName().isEmpty()) {
            return schemaObject.getName() + "." + getName();
        }
        return getName();
    }

    @Override
    public String getLongName(boolean quoted) {
        if (!quoted) {
            return getLongName();
        }
        // Example: "HR" and "EMP" give "HR"."EMP" with each part quoted; without a schema only the
        // name is quoted.
        if (schemaObject != null && !schemaObject.getName().isEmpty()) {
            return "\"" + schemaObject.getName() + "\".\"" + getName() + "\"";
        }
        return "\"" + getName() + "\"";
    }

    /**
     * Names of the tablespaces of the database the object was imported from; null when not known.
     */
    public List<String> getExistingTablespaces() {
        return existingTablespaces;
    }

    /**
     * The given list itself is stored, with no copy and no check of its element type.
     */
    public void setExistingTablespaces(List existingTablespaces) {
        this.existingTablespaces = existingTablespaces;
    }
}
