/*
 * Holds a domain's logical type and its named parameters, such as size, precision and scale,
 * together with AVTs, a value list, a check constraint and some text properties. getDataType
 * passes the logical type and the parameter map to ContainedObjectWithDomain to get the native
 * type for the selected database. getLogicalRepresentationName builds a display name from the same
 * parameters. copyTo is the single copy routine, and copy calls it in reverse.
 */
package oracle.dbtools.crest.model.design;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.ConstraintEnumeration;
import oracle.dbtools.crest.model.design.datatypes.Datatype;

/**
 * A named type with constraints that columns and attributes can use: a logical type with its
 * size, precision and scale, ranges, a value list and a check constraint. Domains are saved in
 * domain files named by their file name.
 */
public class Domain extends DesignObject implements Datatype {

    public static final String TYPE_NAME = "Domain"; //NOT !10n

    /**
     * Keyed by parameter name, such as ContainedObjectWithDomain.SIZE. A TreeMap keeps the keys
     * sorted, and a missing key reads as "" through getDataTypeParameter.
     */
    private final Map<String, String> parameters = new TreeMap<String, String>();
    /**
     * LinkedHashSet keeps the order in which AVTs are added and ignores an AVT equal to one
     * already present.
     */
    private final Set<AVT> avts = new LinkedHashSet<AVT>();
    private LogicalDatatype logicalDatatype;
    private String defaultValue = "";
    private String synonym = "";
    private String unitOfMeasure = "";
    /**
     * DomainFileWrapper marks a domain as default when its file name matches this value, ignoring
     * case.
     */
    private String fileName = "defaultdomains";
    private ConstraintEnumeration valueList;
    private CheckConstraint check;
    private boolean isDefault = false;

    public Domain() {
    }

    public Domain(Design design) {
        setDesign(design);
    }

    public LogicalDatatype getLogicalDatatype() {
        return logicalDatatype;
    }

    public void setLogicalDatatype(LogicalDatatype logicalDatatype) {
        this.logicalDatatype = logicalDatatype;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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


    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }


    /**
     * True for the built-in domains of the default domain file.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public String getDataTypeParameter(String key) {
        String value = parameters.get(key);
        return value == null ? "" : value;
    }

    public void setDataTypeParameter(String key, String value) {
        // A null or empty value removes the key, so the getter then returns "". Any other value is
        // stored trimmed, so " 20 " is saved as "20".
        if (value == null || value.isEmpty()) {
            parameters.remove(key);
        } else {
            parameters.put(key, value.trim());
        }
    }

    /**
     * Returns the live map, so changes made through it act directly on this domain.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getSize() {
        return getDataTypeParameter(ContainedObjectWithDomain.SIZE);
    }

    public String getPrecision() {
        return getDataTypeParameter(ContainedObjectWithDomain.PRECISION);
    }

    public String getScale() {
        return getDataTypeParameter(ContainedObjectWithDomain.SCALE);
    }

    /**
     * The native type of the domain's logical type for the selected database, with the domain's
     * parameters.
     */
    public Datatype getDataType() {
        if (logicalDatatype == null) {
            return null;
        }
        // When no database type is selected, the native type is looked up under "Oracle".
        String rdbms = getSelectedRDBMSType() == null ? "Oracle" : getSelectedRDBMSType().getName(); //NOT !10n
        return ContainedObjectWithDomain.getDataTypeWithDefaults(logicalDatatype, parameters, rdbms);
    }

    /**
     * The domain name, or the logical type with its parameters when logicalType is set.
     */
    public String getLogicalRepresentationName(boolean logicalType) {
        if (!logicalType || logicalDatatype == null) {
            return getName();
        }
        // Size takes priority over precision. VARCHAR with size "20" gives "VARCHAR (20)". NUMERIC
        // with precision "10" and scale "2" gives "NUMERIC (10,2)", and without a scale it gives
        // "NUMERIC (10)".
        String size = getSize();
        if (!size.isEmpty()) {
            return logicalDatatype.getName() + " (" + size + ")";
        }
        String precision = getPrecision();
        if (!precision.isEmpty()) {
            String scale = getScale();
            return logicalDatatype.getName() + " (" + precision + (scale.isEmpty() ? "" : "," + scale) + ")";
        }
        return logicalDatatype.getName();
    }

    public Set<AVT> getAVTs() {
        return avts;
    }

    public void addAVT(AVT avt) {
        avts.add(avt);
    }

    public Iterator getValueIterator() {
        if (valueList == null) {
            return Collections.emptyIterator();
        }
        // The values are the keys of the value list's value-to-description map.
        return valueList.getValuesDescriptionMap().keySet().iterator();
    }

    /**
     * Copies everything but the id from the source domain.
     */
    public void copy(Domain source) {
        // Delegates to copyTo on the source, so both copy directions share one routine.
        source.copyTo(this);
    }

    /**
     * Copies name, type, parameters and constraints into the target.
     */
    public void copyTo(Domain target) {
        // The inherited copy runs first. Parameters and AVTs are then cleared and refilled, so the
        // target ends up with exactly the source's entries. The value list and check constraint
        // are assigned by reference, and the target keeps its own file name and default flag.
        super.copy(target);
        target.setLogicalDatatype(logicalDatatype);
        target.parameters.clear();
        target.parameters.putAll(parameters);
        target.avts.clear();
        target.avts.addAll(avts);
        target.setValueList(valueList);
        target.setCheck(check);
        target.setDefaultValue(defaultValue);
        target.setSynonym(synonym);
        target.setUnitOfMeasure(unitOfMeasure);
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "DOM"; //NOT !10n
    }
}
