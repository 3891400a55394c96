/*
 * Describes one attribute of a structured type and turns its typing into type text. The type field
 * holds either a logical type or another design object such as a user defined type. When type is
 * unset, the domain's logical type stands in. getDataType() uses the selected database type,
 * falling back to Oracle. getDataType(String) maps a logical type to that database's native type
 * and adds size, or precision and scale, only when the native type takes them. Other type objects
 * are printed by long name, with REF in front for references.
 */
package oracle.dbtools.crest.model.design.datatypes;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.crest.model.datatype.NativeDBType;
import oracle.dbtools.crest.model.datatype.StandardDatatypeNames;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.ConstraintEnumeration;
import oracle.dbtools.crest.model.design.storage.RDBMSType;

/**
 * An attribute of a structured type. Its type is a domain, logical type or user defined type;
 * size, precision and scale apply to logical types.
 */
public class TypeElement extends DesignObject {

    /**
     * LinkedHashSet keeps the ranges in the order they were added and drops entries equal to one
     * already held.
     */
    private final Set<AVT> avts = new LinkedHashSet<AVT>();
    private StructuredType structuredType;
    /**
     * When set, this takes priority over the domain in getDataType.
     */
    private DesignObject type;
    private Domain domain;
    /**
     * Kept as text and passed as text to withParameters; it is used only when the native type
     * takes a size and the text is not empty.
     */
    private String size = "";
    private int precision;
    private int scale;
    private boolean mandatory = false;
    private boolean reference = false;
    private boolean deprecated = false;
    private ConstraintEnumeration valueList;
    private CheckConstraint check;

    public TypeElement(DesignPart designPart) {
        super(designPart);
    }

    public StructuredType getStructuredType() {
        return structuredType;
    }

    public void setStructuredType(StructuredType structuredType) {
        this.structuredType = structuredType;
    }

    public DesignObject getType() {
        return type;
    }

    public void setType(DesignObject type) {
        this.type = type;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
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

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public ConstraintEnumeration getValueList() {
        return valueList;
    }

    public void setValueList(ConstraintEnumeration valueList) {
        this.valueList = valueList;
    }

    public CheckConstraint getCheck() {
        return check;
    }

    public void setCheck(CheckConstraint check) {
        this.check = check;
    }

    public Set<AVT> getAVTs() {
        return avts;
    }

    /**
     * The type text for the selected database type.
     */
    public String getDataType() {
        RDBMSType type = getSelectedRDBMSType();
        // Without a selected database type the name Oracle is used, so the lookup always gets a
        // name.
        return getDataType(type == null ? "Oracle" : type.getName()); //NOT !10n
    }

    /**
     * The type text for the named database type: a native type with its parameters, or the name
     * of the user defined type (with REF for references).
     */
    public String getDataType(String rdbmsName) {
        DesignObject t = type;
        // An explicit type wins over the domain, and the domain contributes only its logical type.
        if (t == null && domain != null) {
            t = domain.getLogicalDatatype();
        }
        if (t instanceof LogicalDatatype) {
            NativeDBType nt = ((LogicalDatatype) t).getNativeType(rdbmsName);
            // With no native mapping for this database, the logical type's own name is returned
            // with no size, precision or scale.
            String name = nt == null ? t.getName() : nt.getName();
            // Size is checked first, so a native type with a size flag and a non-empty size never
            // shows precision.
            if (nt != null && nt.isHasSize() && size != null && !size.isEmpty()) {
                return StandardDatatypeNames.withParameters(name, size, null);
            }
            if (nt != null && nt.isHasPrecision() && precision > 0) {
                // For a native type that takes precision and scale, precision 10 and scale 2 give
                // parameters 10 and 2. Scale 0 gives just 10. Precision 0 skips this branch and
                // returns the bare name.
                return StandardDatatypeNames.withParameters(name, String.valueOf(precision), nt.isHasScale() && scale != 0 ? String.valueOf(scale) : null);
            }
            return name;
        }
        // No type, and no domain or a domain without a logical type, gives empty text rather than
        // null.
        if (t == null) {
            return "";
        }
        // Any other design object is named by its long name, which for a structured type includes
        // its schema when set, with REF in front when reference is true.
        return (reference ? "REF " : "") + t.getLongName(); //NOT !10n
    }

    @Override
    public boolean isDesignLevelAccessibleObject() {
        return false;
    }

    @Override
    public String getObjectTypeName() {
        return "TypeElement"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "TE"; //NOT !10n
    }
}
