package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GeometrySerializer.class)
@JsonDeserialize()
public interface Polygon extends Geometry {

    Curve boundary(int i);
    List<Curve> boundaries();
    int boundaryCount();
    Geometry exterior();

    @Override
    default int topologicalDimension() {
        return 2;
    }

}
