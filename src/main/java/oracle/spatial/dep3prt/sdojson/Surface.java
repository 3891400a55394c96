/*
 * Models a 2D geometry made of polygons, fixing its type to SURFACE and its topological dimension
 * to 2, and serializing through GeometrySerializer.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GeometrySerializer.class)
@JsonDeserialize
public interface Surface
    extends Geometry
{
    @Override
    public default GeometryType getType() { return GeometryType.SURFACE; }
    public List<Polygon> polygons();
    public Polygon polygon(int i);
    public int polygonCount();
    @Override
    public default int topologicalDimension() { return 2; }
}
