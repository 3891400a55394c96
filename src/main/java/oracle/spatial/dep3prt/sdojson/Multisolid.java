/*
 * Declares a collection of solids with type MULTISOLID and topological dimension 3, reachable as a
 * list or by index.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize()
public interface Multisolid extends Geometry {
    List<Solid> solids();

    int numSolids();

    Solid solid(int i);

    @Override
    default GeometryType getType() {
        return GeometryType.MULTISOLID;
    }

    @Override
    default int topologicalDimension() {
        return 3;
    }
}
