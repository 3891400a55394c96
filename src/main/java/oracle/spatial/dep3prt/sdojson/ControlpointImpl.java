/*
 * Adapts a single Nurbspoint to Controlpoint by delegating weightedpoint and weight to it. JSON
 * reads and writes it as an object with one nurbspoint property.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ControlpointImpl implements Controlpoint {

    private Nurbspoint nurbspoint;

    @JsonCreator
    public ControlpointImpl( @JsonProperty("nurbspoint") final Nurbspoint nurbspoint) {
        super();
        this.nurbspoint = nurbspoint;
    }

    @JsonProperty("nurbspoint")
    public Nurbspoint getNurbspoint() {
        return nurbspoint;
    }

    @Override
    public Directposition weightedpoint() {
        // A null nurbspoint makes both accessors throw NullPointerException.
        return nurbspoint.weightedpoint();

    }

    @Override
    public double weight() {
        return nurbspoint.weight();
    }
}
