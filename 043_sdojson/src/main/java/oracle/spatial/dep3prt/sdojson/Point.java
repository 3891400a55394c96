package oracle.spatial.dep3prt.sdojson;

import oracle.spatial.util.jsonproc.annotation.JsonDeserialize;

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
