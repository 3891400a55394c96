/*
 * Holds the type and the value rules of a column-like object and turns them into a database type
 * or type text. The use code picks the source of the type. On the logical-type path, getDataType
 * and getDatatypeString ask the logical type for its native type on a database name and shape
 * size, precision and scale from the parameter map. setDatatypeString goes the other way: it
 * parses a native type text back into a logical type and parameters. When use is the domain code
 * and a domain is set, the domain supplies the logical type and the parameters. With
 * useDomainConstraints set, the domain also supplies the value list.
 */
package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.datatype.MDDataType;
import oracle.dbtools.crest.model.datatype.MDUserDefined_NoParams;
import oracle.dbtools.crest.model.datatype.MDUserDefined_PS;
import oracle.dbtools.crest.model.datatype.MDUserDefined_Sized;
import oracle.dbtools.crest.model.datatype.NativeDBType;
import oracle.dbtools.crest.model.datatype.StandardDatatypeNames;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.ConstraintEnumeration;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.storage.RDBMSType;

/**
 * A contained object with a type (column, attribute, type element). Its use says where the type
 * comes from: 0 a domain, 1 a logical type with size, precision and scale parameters, 2 a
 * distinct type, 3 a structured type, 4 a collection type. It also holds the value constraints:
 * ranges (AVTs), a value list and a check constraint.
 */
public abstract class ContainedObjectWithDomain extends ContainedObject {

    /**
     * getDataType and getDatatypeString switch on these values. In getDataType, any value other
     * than 0, 2, 3 or 4 takes the logical-type path, and getDatatypeString sends 0 down that path
     * as well.
     */
    public static final short USE_DOMAIN = 0;
    public static final short USE_LOGICAL_TYPE = 1;
    public static final short USE_DISTINCT_TYPE = 2;
    public static final short USE_STRUCTURED_TYPE = 3;
    public static final short USE_COLLECTION_TYPE = 4;

    /**
     * These are the keys of the parameter map; getDataTypeWithDefaults also reads them from maps
     * passed in to it.
     */
    public static final String SIZE = "size"; //NOT !10n
    public static final String PRECISION = "precision"; //NOT !10n
    public static final String SCALE = "scale"; //NOT !10n

    private Domain domain;
    private LogicalDatatype logicalDatatype;
    /**
     * New objects start on the logical-type path.
     */
    private short use = USE_LOGICAL_TYPE;
    /**
     * A TreeMap keeps the keys sorted, so iteration order is precision, scale, size.
     */
    private final Map<String, String> parameters = new TreeMap<String, String>();
    /**
     * Keeps insertion order, and adding an AVT equal to one already held changes nothing.
     */
    private final Set<AVT> avts = new LinkedHashSet<AVT>();
    private ConstraintEnumeration valueList;
    private CheckConstraint check;
    private final List permittedSubTypes = new ArrayList();
    private final List<ContainedObjectWithDomain> nestedObjects = new ArrayList<ContainedObjectWithDomain>();
    private boolean reference = false;
    private StructuredType structuredType;
    private CollectionType collectionType;
    private DistinctType distinctType;
    private boolean nullsAllowed = true;
    private boolean unique = false;
    private boolean oid = false;
    private boolean usesDefaultValue = false;
    private boolean useDomainConstraints = false;
    private String defaultValue = "";
    private String sourceType = "";
    private String formulaDesc = "";
    private String scopeId = "";
    private boolean allowSubtypeSubstitution = true;
    private boolean restrictedTypeSubstitution = false;
    private String synonym = "";
    private String abbreviation = "";
    private String sensitiveType = "";
    private String sensitiveTypeDescription = "";
    /**
     * A non-empty value marks the object as nested for isNested; null and "" both mean not nested.
     */
    private String structAttributeID = "";
    private String importedId = "";
    private DesignObjectSet designObjectSet;

    public ContainedObjectWithDomain(DesignPart designPart) {
        super(designPart);
    }

    /**
     * The domain, or the design's default domain when none is set.
     */
    public Domain getDomain() {
        // Falls back only when a design is reachable, so without a design and without a domain the
        // result is null. getLogicalDatatype, getDataTypeParameter and getValueList read the field
        // directly and therefore never see this default domain.
        if (domain == null && getDesign() != null) {
            return getDesign().getDomainSet().getDefaultDomain();
        }
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public LogicalDatatype getLogicalDatatype() {
        // Both conditions are needed: when use is the domain code but no domain is set, the
        // object's own logical type is returned.
        if (use == USE_DOMAIN && domain != null) {
            return domain.getLogicalDatatype();
        }
        return logicalDatatype;
    }

    public void setLogicalDatatype(LogicalDatatype logicalDatatype) {
        this.logicalDatatype = logicalDatatype;
    }

    public short getUse() {
        return use;
    }

    public void setUse(short use) {
        this.use = use;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public StructuredType getStructuredType() {
        return structuredType;
    }

    public void setStructuredType(StructuredType structuredType) {
        this.structuredType = structuredType;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public DistinctType getDistinctType() {
        return distinctType;
    }

    public void setDistinctType(DistinctType distinctType) {
        this.distinctType = distinctType;
    }

    public boolean getNullsAllowed() {
        return nullsAllowed;
    }

    public void setNullsAllowed(boolean nullsAllowed) {
        this.nullsAllowed = nullsAllowed;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isOid() {
        return oid;
    }

    public void setOid(boolean oid) {
        this.oid = oid;
    }

    public boolean getUsesDefaultValue() {
        return usesDefaultValue;
    }

    public void setUsesDefaultValue(boolean usesDefaultValue) {
        this.usesDefaultValue = usesDefaultValue;
    }

    public boolean getUseDomainConstraints() {
        return useDomainConstraints;
    }

    public void setUseDomainConstraints(boolean useDomainConstraints) {
        this.useDomainConstraints = useDomainConstraints;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getFormulaDesc() {
        return formulaDesc;
    }

    public void setFormulaDesc(String formulaDesc) {
        this.formulaDesc = formulaDesc;
    }

    public String getScopeId() {
        return scopeId;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public boolean isAllowSubtypeSubstitution() {
        return allowSubtypeSubstitution;
    }

    public void setAllowSubtypeSubstitution(boolean allowSubtypeSubstitution) {
        this.allowSubtypeSubstitution = allowSubtypeSubstitution;
    }

    public boolean isRestrictedTypeSubstitution() {
        return restrictedTypeSubstitution;
    }

    public void setRestrictedTypeSubstitution(boolean restrictedTypeSubstitution) {
        this.restrictedTypeSubstitution = restrictedTypeSubstitution;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getSensitiveType() {
        return sensitiveType;
    }

    public void setSensitiveType(String sensitiveType) {
        this.sensitiveType = sensitiveType;
    }

    public String getSensitiveTypeDescription() {
        return sensitiveTypeDescription;
    }

    public void setSensitiveTypeDescription(String sensitiveTypeDescription) {
        this.sensitiveTypeDescription = sensitiveTypeDescription;
    }

    public String getStructAttributeID() {
        return structAttributeID;
    }

    public void setStructAttributeID(String structAttributeID) {
        this.structAttributeID = structAttributeID;
    }

    public void setImportedId(String importedId) {
        this.importedId = importedId;
    }

    public DesignObjectSet getDesignObjectSet() {
        return designObjectSet;
    }

    public void setDesignObjectSet(DesignObjectSet designObjectSet) {
        this.designObjectSet = designObjectSet;
    }

    @Override
    public boolean isMandatory() {
        // This goes through getNullsAllowed, so a subclass that overrides that method also changes
        // the result here.
        return !getNullsAllowed();
    }

    public void setMandatory(boolean mandatory) {
        setNullsAllowed(!mandatory);
    }

    public List getPermittedSubTypes() {
        return permittedSubTypes;
    }

    /**
     * The elements made for the attributes of the structured type this object has.
     */
    public List<ContainedObjectWithDomain> getNestedObjects() {
        return nestedObjects;
    }

    public boolean isNested() {
        return structAttributeID != null && !structAttributeID.isEmpty();
    }

    /**
     * The parameters "size", "precision" and "scale" of the logical type. The domain's values
     * apply when the type comes from a domain.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * A parameter value; "" when it is not set.
     */
    public String getDataTypeParameter(String key) {
        // The domain answers only when use is the domain code and a domain is set. Otherwise the
        // own map answers, even if a domain is set.
        if (use == USE_DOMAIN && domain != null) {
            return domain.getDataTypeParameter(key);
        }
        String value = parameters.get(key);
        return value == null ? "" : value;
    }

    /**
     * Sets a parameter; null or "" removes it.
     */
    public void setDataTypeParameter(String key, String value) {
        // The value is trimmed before it is stored. "  12 " stores "12", while "   " is not empty
        // and stores "". getDataTypeParameter reports that "" the same as an unset key, but
        // getDataTypeWithDefaults, which reads the map directly, sees "" rather than null.
        if (value == null || value.isEmpty()) {
            parameters.remove(key);
        } else {
            parameters.put(key, value.trim());
        }
    }

    public void setDataTypeSize(String size) {
        setDataTypeParameter(SIZE, size);
    }

    public String getSize() {
        return getDataTypeParameter(SIZE);
    }

    public void setDataTypePrecision(String precision) {
        setDataTypeParameter(PRECISION, precision);
    }

    public void setDataTypeScale(String scale) {
        setDataTypeParameter(SCALE, scale);
    }

    public String getPrecision() {
        return getDataTypeParameter(PRECISION);
    }

    public String getScale() {
        return getDataTypeParameter(SCALE);
    }

    /**
     * The type: the domain, a native type made from the logical type and its parameters for the
     * selected database, or the user defined type.
     */
    public Datatype getDataType() {
        // When getSelectedRDBMSType yields null, the logical-type path returns the logical type
        // itself rather than a native type.
        RDBMSType type = getSelectedRDBMSType();
        return getDataType(type == null ? null : type.getName());
    }

    /**
     * Like getDataType, with the native type made for the named database type.
     */
    public Datatype getDataType(String rdbmsName) {
        switch (use) {
        case USE_DOMAIN:
            // Goes through getDomain(), so the design's default domain stands in when no domain is
            // set.
            return getDomain();
        case USE_DISTINCT_TYPE:
            return distinctType;
        case USE_STRUCTURED_TYPE:
            return structuredType;
        case USE_COLLECTION_TYPE:
            return collectionType;
        default:
            LogicalDatatype lt = getLogicalDatatype();
            if (lt == null) {
                return null;
            }
            // Without a database name there is no native type to shape, so the logical type is
            // returned as it is.
            if (rdbmsName == null) {
                return lt;
            }
            // Passes the object's own parameter map, so domain parameters are not consulted on
            // this path.
            return getDataTypeWithDefaults(lt, parameters, rdbmsName);
        }
    }

    /**
     * The native type of a logical type on the named database type, with the given parameters.
     * Missing parameters are left out, so the database's defaults apply.
     */
    public static Datatype getDataTypeWithDefaults(LogicalDatatype logicalDatatype, Map parameters, String rdbmsName) {
        // When the logical type has no mapping for this database, it is returned unchanged.
        NativeDBType nt = logicalDatatype.getNativeType(rdbmsName);
        if (nt == null) {
            return logicalDatatype;
        }
        // The casts assume String values, so a map holding another value type throws
        // ClassCastException.
        String size = (String) parameters.get(SIZE);
        String precision = (String) parameters.get(PRECISION);
        String scale = (String) parameters.get(SCALE);
        MDDataType dt;
        // Size wins when the native type has both the size and the precision flag. For example,
        // {precision=10} on a sized type gives size "10", and with neither key present the size is
        // set to null.
        if (nt.isHasSize()) {
            dt = new MDUserDefined_Sized(nt.getName());
            dt.setSize(size != null ? size : precision);
        } else if (nt.isHasPrecision()) {
            MDUserDefined_PS ps = new MDUserDefined_PS(nt.getName());
            ps.setHasScale(nt.isHasScale());
            // Precision falls back to size when it is null or "". A "*" or empty result leaves the
            // precision unset. For example, {size=8, scale=2} on a precision type gives precision
            // 8 and scale 2.
            String p = precision != null && !precision.isEmpty() ? precision : size;
            if (p != null && !p.isEmpty() && !"*".equals(p)) {
                ps.setPrecision(toInt(p));
            }
            if (scale != null && !scale.isEmpty()) {
                ps.setScale(toInt(scale));
            }
            dt = ps;
        } else {
            // A type with neither a size nor a precision flag ignores all parameters.
            dt = new MDUserDefined_NoParams(nt.getName());
        }
        return dt;
    }

    /**
     * Callers pass only non-null, non-empty text. Text that is not an integer, such as "abc" or
     * "10.5", becomes 0 instead of throwing.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The native type text on the named database type, such as "VARCHAR2 (20 BYTE)" or "NUMBER
     * (10,2)"; user defined types give their name, with REF in front for references.
     */
    public String getDatatypeString(String rdbmsName) {
        // The domain code has no case here, so it takes the default branch. There,
        // getLogicalDatatype and getDataTypeParameter give the domain's values when a domain is
        // set.
        switch (use) {
        case USE_DISTINCT_TYPE:
            return distinctType == null ? "" : distinctType.getLongName();
        case USE_STRUCTURED_TYPE:
            if (structuredType == null) {
                return "";
            }
            // The reference flag adds REF only on the structured-type path.
            return (reference ? "REF " : "") + structuredType.getLongName(); //NOT !10n
        case USE_COLLECTION_TYPE:
            return collectionType == null ? "" : collectionType.getLongName();
        default:
            LogicalDatatype lt = getLogicalDatatype();
            if (lt == null) {
                return "";
            }
            NativeDBType nt = lt.getNativeType(rdbmsName);
            if (nt == null) {
                // Without a native mapping, the logical type's name is shown.
                return lt.getName();
            }
            String size = getDataTypeParameter(SIZE);
            String precision = getDataTypeParameter(PRECISION);
            String scale = getDataTypeParameter(SCALE);
            // A size of "0" or "" counts as unset, so a sized type with size "0" and no precision
            // flag shows just the native name. For precision "10" and scale "2", the scale is
            // passed only when the native type has scale; otherwise null is passed and the stored
            // scale is left out.
            if (nt.isHasSize() && !size.isEmpty() && !"0".equals(size)) {
                return StandardDatatypeNames.withParameters(nt.getName(), size, null);
            }
            if (nt.isHasPrecision() && !precision.isEmpty() && !"0".equals(precision)) {
                return StandardDatatypeNames.withParameters(nt.getName(), precision, nt.isHasScale() ? scale : null);
            }
            return nt.getName();
        }
    }

    /**
     * The native type text for the selected database type.
     */
    public String getDatatypeString() {
        RDBMSType type = getSelectedRDBMSType();
        // Unlike getDataType, which returns the logical type when no database type is selected,
        // this falls back to the name "Oracle".
        return getDatatypeString(type == null ? "Oracle" : type.getName()); //NOT !10n
    }

    /**
     * Sets the logical type and its parameters from a native type text of the selected database
     * type, such as "VARCHAR2 (30 BYTE)" or "NUMBER (8,2)"; a type no logical type maps to
     * changes nothing.
     */
    public void setDatatypeString(String text) {
        // A design is needed for the logical type lookup, so blank text or a missing design leaves
        // the object untouched.
        if (text == null || text.trim().isEmpty() || getDesign() == null) {
            return;
        }
        RDBMSType type = getSelectedRDBMSType();
        String rdbmsName = type == null ? "Oracle" : type.getName(); //NOT !10n
        String t = text.trim();
        // open is the first '(' and close the last ')', so for a text with several groups the span
        // covers all of them.
        int open = t.indexOf('(');
        int close = t.lastIndexOf(')');
        // parameters may stand inside the name: "TIMESTAMP(6) WITH TIME ZONE", "INTERVAL DAY(2) TO SECOND(6)"
        LogicalDatatype lt = getDesign().getLogicalDatatypeSet().getLogTypeByNativeType(t.replaceAll("\\([^)]*\\)", " "), rdbmsName);
        if (lt == null) {
            return;
        }
        // The use and the logical type are set first. Parameters already stored stay as they are
        // when the text has no parentheses.
        setUse(USE_LOGICAL_TYPE);
        setLogicalDatatype(lt);
        // open > 0 requires text before the '('. A text that begins with '(' sets no parameters.
        if (open > 0 && close > open) {
            // Each ")...(" run inside the span becomes a comma. For example, "INTERVAL DAY(2) TO
            // SECOND(6)" yields the span "2) TO SECOND(6", then "2,6", then the params ["2", "6"].
            String[] params = t.substring(open + 1, close).replaceAll("\\)[^(]*\\(", ",").split(",");
            // Only the first word of the first parameter is kept, so "30 BYTE" gives "30".
            String first = params[0].trim().split("\\s+")[0];
            NativeDBType nt = lt.getNativeType(rdbmsName);
            // A sized type takes only the first value, and its precision and scale stay as they
            // were. Otherwise, including when there is no native type on this database, "NUMBER
            // (8,2)" sets precision 8 and scale 2. A single value removes any stored scale through
            // the null.
            if (nt != null && nt.isHasSize()) {
                setDataTypeSize(first);
            } else {
                setDataTypePrecision(first);
                setDataTypeScale(params.length > 1 ? params[1].trim() : null);
            }
        }
    }

    public Set<AVT> getAVTs() {
        return avts;
    }

    public void addAVT(AVT avt) {
        avts.add(avt);
    }

    public void removeAVT(AVT avt) {
        avts.remove(avt);
    }

    public void clearAVTs() {
        avts.clear();
    }

    public ConstraintEnumeration getValueList() {
        // With useDomainConstraints set and a domain present, the domain's list is returned. The
        // object's own list is kept but not returned.
        if (useDomainConstraints && domain != null) {
            return domain.getValueList();
        }
        return valueList;
    }

    public void setValueList(ConstraintEnumeration valueList) {
        this.valueList = valueList;
    }

    /**
     * The values of the value list; empty without one.
     */
    public Iterator getValueIterator() {
        ConstraintEnumeration list = getValueList();
        if (list == null) {
            // Returns an empty iterator rather than null, so callers can loop without a check.
            return Collections.emptyIterator();
        }
        return list.getValuesDescriptionMap().keySet().iterator();
    }

    public CheckConstraint getCheck() {
        return check;
    }

    public void setCheck(CheckConstraint check) {
        this.check = check;
    }

    public ContainerWithKeyObject getContainerWithKeyObject() {
        ContainerObject container = getContainer();
        // Null when there is no container or the container has no keys, which makes the key checks
        // below give false or 0.
        return container instanceof ContainerWithKeyObject ? (ContainerWithKeyObject) container : null;
    }

    /**
     * True when the primary key of the container holds this object.
     */
    public boolean isPKElement() {
        ContainerWithKeyObject container = getContainerWithKeyObject();
        if (container != null) {
            KeyObject pk = container.getPK();
            // A container without a primary key gives false.
            return pk != null && pk.getElementsCollection().contains(this);
        }
        return false;
    }

    /**
     * The position in the primary key, from 1; 0 when not in it.
     */
    public int getPositionInPK() {
        ContainerWithKeyObject container = getContainerWithKeyObject();
        if (container != null && container.getPK() != null) {
            // indexOf gives -1 for an absent element, so the +1 yields 0; the first key element
            // yields 1.
            return container.getPK().getElementsCollection().indexOf(this) + 1;
        }
        return 0;
    }

    /**
     * True when a foreign key of the container holds this object.
     */
    public boolean isFKElement() {
        ContainerWithKeyObject container = getContainerWithKeyObject();
        if (container != null) {
            for (KeyObject key : container.getKeys()) {
                // Stops at the first foreign key that holds this object.
                if (key.isFK() && key.getElementsCollection().contains(this)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when a foreign key of the container whose referenced key is not resolved holds this
     * object.
     */
    public boolean isPartOfUnresolvedFK(FKContainer container) {
        // Checks the container passed in, not this object's own container. A foreign key with no
        // association is not counted as unresolved.
        for (KeyObject key : container.getKeys()) {
            if (key.isFK() && key.getElementsCollection().contains(this) && key.getFKAssociation() != null
                    && key.getFKAssociation().getRemoteTable() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A preference of the design, "" when not set.
     */
    public String getPreference(String key) {
        if (getDesign() != null && getDesign().getPreferences() != null) {
            return getDesign().getPreferences().getString(key);
        }
        return "";
    }

    /**
     * Objects of a design kept as a backup copy are copied without change; designs here have no
     * backups.
     */
    public boolean isBackup() {
        return false;
    }

    @Override
    public void changed(DesignObject object, ObjectChangeEvent event) {
        // Only changes of the structured type are passed on, with the same event; changes from any
        // other object are ignored.
        if (object == structuredType) {
            fireChange(event);
        }
    }

    /**
     * Copies the type, constraints and other properties to the target.
     */
    @Override
    public void copy(DesignObject target) {
        // The base copy runs first. The rest applies only when the target is of this kind;
        // otherwise only the base copy happens.
        super.copy(target);
        if (target instanceof ContainedObjectWithDomain) {
            ContainedObjectWithDomain t = (ContainedObjectWithDomain) target;
            // The domain, the types, the value list and the check become the same objects on the
            // target; they are not duplicated.
            t.domain = domain;
            t.logicalDatatype = logicalDatatype;
            t.use = use;
            t.distinctType = distinctType;
            t.structuredType = structuredType;
            t.collectionType = collectionType;
            t.reference = reference;
            // The target keeps its own map and set, and only their contents are replaced. The AVT
            // objects themselves end up in both sets.
            t.parameters.clear();
            t.parameters.putAll(parameters);
            t.avts.clear();
            t.avts.addAll(avts);
            t.valueList = valueList;
            t.check = check;
            // getNullsAllowed may be overridden, for example to follow a referenced column, and
            // that value is what gets stored. This method does not copy unique, usesDefaultValue,
            // useDomainConstraints, scopeId, synonym, the substitution flags, nested objects or
            // permitted subtypes.
            t.setNullsAllowed(getNullsAllowed());
            t.setDefaultValue(getDefaultValue());
            t.setFormulaDesc(getFormulaDesc());
            t.setSourceType(getSourceType());
            t.setAbbreviation(getAbbreviation());
            t.setStructAttributeID(getStructAttributeID());
            t.setOid(isOid());
        }
    }
}
