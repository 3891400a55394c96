/*
 * Models a 3D geometry bounded by surfaces, fixing its type to SOLID and its topological dimension
 * to 3, and serializing through GeometrySerializer.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GeometrySerializer.class)
@JsonDeserialize
public interface Solid
    extends Geometry
{
    @Override
    public default GeometryType getType() { return GeometryType.SOLID; }
    @Override
    public default int topologicalDimension() { return 3; }

    List<Surface> surfaces();
    Surface surface(int i);
    int surfaceCount();
}
