/*
 * Stores a knot's value and multiplicity as given, with no range checks. Both map to JSON
 * properties of the same names for creation and output.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class KnotImpl  implements Knot {

    private double value;
    private int multiplicity;

    @JsonCreator
    public KnotImpl(@JsonProperty("value")
                    final double value,
                    @JsonProperty("multiplicity")
                    final int multiplicity) {
        this.value = value;
        this.multiplicity = multiplicity;
    }

    @Override
    @JsonProperty("multiplicity")
    public int multiplicity() {
        return multiplicity;
    }

    @Override
    @JsonProperty("value")
    public double value() {
        return value;
    }


}
