/*
 * Holds one allowed-value range as begin and end strings with a description; only the description
 * can change after construction.
 */
package oracle.dbtools.crest.model.design.constraint;

/**
 * A range of allowed values (begin to end) with a description.
 */
public class AVT {

    /**
     * Bounds are kept as text, with no check that begin comes before end.
     */
    private String beginValue;
    private String endValue;
    private String description;

    public AVT(String beginValue, String endValue, String description) {
        this.beginValue = beginValue;
        this.endValue = endValue;
        this.description = description;
    }

    public String getBeginValue() {
        return beginValue;
    }

    public String getEndValue() {
        return endValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
