/*
 * Holds a non-empty set of positions as a multipoint, built either from a ready position array or
 * from a coordinate tree that is converted first. Construction validates the positions, stores the
 * array, sets the reference system and then reads the dimension from the first position.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = GeometrySerializer.class)
public class MultipointImpl extends GeomObject implements Multipoint {


    private DirectpositionArray datapoints;


    public MultipointImpl(DirectpositionArray datapoints, RsidRef rsref) {
        // Null or empty input is rejected so that actualCoordinateDimension can safely read index
        // 0.
        if (datapoints == null || datapoints.size() == 0) {
            throw new IllegalArgumentException("Multipoint requires a non-empty list of coordinates");
        }
        this.datapoints = datapoints;
        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    public MultipointImpl(CoordTree datapoints, RsidRef rsref) {
        // Converts the tree before delegating, so the emptiness check applies to the converted
        // array.
        this(new DirectpositionArray(datapoints, false), rsref);
    }


    @Override
    public DirectpositionArray datapoints() {
        return datapoints;
    }

    @Override
    public int numDatapoints() {
        return datapoints.size();
    }

    @Override
    public Directposition datapoint(int i) {
        return datapoints.get(i);
    }

    @Override
    int actualCoordinateDimension() {
        return datapoints.get(0).ordsLength();
    }
}
