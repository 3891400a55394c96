/*
 * Declares a point set whose type is MULTIPOINT with topological dimension 0; implementations
 * supply indexed access to its positions.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize()
public interface Multipoint extends Geometry {

    @Override
    default GeometryType getType() {
        return GeometryType.MULTIPOINT;
    }

    @Override
    default int topologicalDimension() {
        return 0;
    }

    DirectpositionArray datapoints();

    int numDatapoints();

    Directposition datapoint(int i);

}
