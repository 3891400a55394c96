/*
 * Declares a single-position geometry with an optional orientation and optimized flag; its type is
 * POINT with topological dimension 0.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize()
public interface Point extends Geometry {

    Directposition directposition();

    Directposition orientation();

    Boolean isOptimized();

    @Override
    default GeometryType getType() {
        return GeometryType.POINT;
    }

    @Override
    default int topologicalDimension() {
        return 0;
    }

}
