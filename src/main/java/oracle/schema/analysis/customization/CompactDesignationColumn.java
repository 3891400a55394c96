/*
 * Holds the designation of one column as a serializable value. The short constructor passes empty
 * text for the formula, alias and external dimension to the full constructor. The full constructor
 * turns a null object name, reference name or type into "". Only the original header can be
 * changed after construction. toString prints the formula, alias and external dimension only when
 * they hold text.
 */
package oracle.schema.analysis.customization;

import java.io.Serializable;

/**
 * The designation of one column kept by a compact designation: its original header, the object
 * it names, the object it refers to, its bracketed type ("[measure]", "[attribute]", ...), its
 * solve order and, for formulas, aliases and columns of other tables, the formula, the alias
 * table and the external dimension.
 */
public class CompactDesignationColumn implements Serializable {
    /**
     * Kept fixed, so instances serialized earlier can still be read while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String originalHeaderName;
    private String objectName;
    private String referenceObjectName;
    private String objectType;
    /**
     * No range is checked here; any int is kept as given.
     */
    private int solveOrder;
    private String formula;
    private String dimensionAlias;
    private String externalDimName;

    public CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName,
        String objectType, int solveOrder) {
        // A column built this way has "" for the formula, alias and external dimension, so
        // toString leaves all three out.
        this(originalHeaderName, objectName, referenceObjectName, objectType, solveOrder, "", "", "");
    }

    public CompactDesignationColumn(String originalHeaderName, String objectName, String referenceObjectName,
        String objectType, int solveOrder, String formula, String dimensionAlias, String externalDimName) {
        this.originalHeaderName = originalHeaderName;
        // These three never hold null, so their getters need no null check. The header, formula,
        // alias and external dimension are stored as given and may be null when the full
        // constructor gets null.
        this.objectName = objectName == null ? "" : objectName;
        this.referenceObjectName = referenceObjectName == null ? "" : referenceObjectName;
        this.objectType = objectType == null ? "" : objectType;
        this.solveOrder = solveOrder;
        this.formula = formula;
        this.dimensionAlias = dimensionAlias;
        this.externalDimName = externalDimName;
    }

    public String getOriginalHeaderName() {
        return originalHeaderName;
    }

    /**
     * Lets the header be renamed after construction while every other field stays fixed.
     */
    public void setOriginalHeaderName(String originalHeaderName) {
        this.originalHeaderName = originalHeaderName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getReferenceObjectName() {
        return referenceObjectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public int getSolveOrder() {
        return solveOrder;
    }

    public String getFormula() {
        return formula;
    }

    public String getDimensionAlias() {
        return dimensionAlias;
    }

    public String getExternalDimName() {
        return externalDimName;
    }

    @Override
    public String toString() {
        // An optional part is printed only when it is neither null nor empty. With formula "A+B"
        // and the rest "", the text ends "solveOrder=2, formula=A+B }".
        return "{ originalHeaderName=" + originalHeaderName + ", objectName=" + objectName + ", referenceObjectName="
            + referenceObjectName + ", objectType=" + objectType + ", solveOrder=" + solveOrder
            + (formula != null && !formula.isEmpty() ? ", formula=" + formula : "")
            + (dimensionAlias != null && !dimensionAlias.isEmpty() ? ", dimensionAlias=" + dimensionAlias : "")
            + (externalDimName != null && !externalDimName.isEmpty() ? ", externalDimName=" + externalDimName : "")
            + " }";
    }
}
