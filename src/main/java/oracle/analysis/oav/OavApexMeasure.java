/*
 * Bean with no logic for one measure: owner, source and sourceColumn name the fact column it
 * reads, aggregateBy holds how it aggregates, and classifications carry its named values. Nothing
 * in this class checks a value; each is held as set.
 */
package oracle.analysis.oav;

import java.util.List;

/**
 * A measure of an analytic view: a fact column and how it aggregates.
 */
public class OavApexMeasure {
    private String measureName;
    private String owner;
    private String source;
    private String sourceColumn;
    /**
     * Kept as free text; no value is checked here, so any string passes through unchanged.
     */
    private String aggregateBy;
    /**
     * Name and value pairs such as CAPTION; null until set.
     */
    private List<OavApexClassification> classifications;

    public OavApexMeasure() {}

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceColumn() {
        return sourceColumn;
    }

    public void setSourceColumn(String sourceColumn) {
        this.sourceColumn = sourceColumn;
    }

    public String getAggregateBy() {
        return aggregateBy;
    }

    public void setAggregateBy(String aggregateBy) {
        this.aggregateBy = aggregateBy;
    }

    public List<OavApexClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<OavApexClassification> classifications) {
        this.classifications = classifications;
    }
}
