/*
 * Models a user defined collection type, either a VARRAY or a nested TABLE, with its element data
 * type, maximum element count and an optional schema that prefixes its long name.
 */
package oracle.dbtools.crest.model.design.datatypes;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * A collection type: a VARRAY with a maximum number of elements or a nested TABLE, of a type.
 */
public class CollectionType extends DesignObject implements Datatype {

    public static final String VARRAY = "VARRAY";
    public static final String TABLE = "TABLE";
    /**
     * Defaults to VARRAY; isArrayType compares it ignoring case, so any other value counts as not
     * an array.
     */
    private String type = VARRAY;
    private int maxElement;
    private DesignObject dataType;
    private TypeElement elementType;
    private String schema = "";

    public CollectionType(DesignPart designPart) {
        super(designPart);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMaxElement() {
        return maxElement;
    }

    public DesignObject getDataType() {
        return dataType;
    }

    public void setDataType(DesignObject dataType) {
        this.dataType = dataType;
    }

    public TypeElement getElementType() {
        return elementType;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean isArrayType() {
        return VARRAY.equalsIgnoreCase(type);
    }

    @Override
    public String getLongName() {
        // A null or empty schema gives the bare name; schema HR and name PHONES give HR.PHONES.
        return schema == null || schema.isEmpty() ? getName() : schema + "." + getName();
    }

    @Override
    public String getObjectTypeName() {
        return "CollectionType"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "CT"; //NOT !10n
    }
}
