package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import oracle.spatial.util.jsonproc.annotation.JsonDeserialize;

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
