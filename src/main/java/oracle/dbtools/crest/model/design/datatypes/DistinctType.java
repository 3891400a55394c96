/*
 * Holds a distinct type as a design object: the logical type it is built on, a size kept as text,
 * integer precision and scale, and an optional schema. The schema only changes how the long name
 * is printed. getLongName joins schema and name with a dot when a schema is set, and otherwise
 * returns the plain name.
 */
package oracle.dbtools.crest.model.design.datatypes;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.LogicalDatatype;

/**
 * A distinct type: a logical type with size, precision and scale under its own name.
 */
public class DistinctType extends DesignObject implements Datatype {

    private LogicalDatatype logicalDataType;
    /**
     * Starts as empty text rather than null, so a new type has no size until setSize is called.
     */
    private String size = "";
    private int precision;
    private int scale;
    private String schema = "";

    public DistinctType(DesignPart designPart) {
        super(designPart);
    }

    public LogicalDatatype getLogicalDataType() {
        return logicalDataType;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public String getLongName() {
        // A null schema and an empty schema both give the bare name. For example, schema HR and
        // name MONEY give HR.MONEY.
        return schema == null || schema.isEmpty() ? getName() : schema + "." + getName();
    }

    @Override
    public String getObjectTypeName() {
        return "DistinctType"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "DT"; //NOT !10n
    }
}
