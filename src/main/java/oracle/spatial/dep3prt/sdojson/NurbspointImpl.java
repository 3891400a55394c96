/*
 * Holds a weighted position and its weight. The same Jackson property names appear on the
 * constructor and on the accessors, so each field is read and written under one name.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NurbspointImpl implements Nurbspoint {


    private Directposition weightedpoint;
    private double weight;

    public NurbspointImpl(@JsonProperty("weightedpoint") Directposition weightedpoint, @JsonProperty("weight") double weight) {
        this.weightedpoint = weightedpoint;
        this.weight = weight;
    }

    @Override
    public @JsonProperty("weightedpoint") Directposition weightedpoint() {
        return weightedpoint;
    }

    @Override
    public @JsonProperty("weight") double weight() {
        return weight;
    }
}
