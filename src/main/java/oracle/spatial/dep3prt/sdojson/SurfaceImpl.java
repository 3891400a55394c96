/*
 * Implements Surface over a non-empty list of polygons wrapped read-only. The constructor checks
 * the list, stores the rsid reference, then sets the coordinate dimension from the first polygon.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = GeometrySerializer.class)
public class SurfaceImpl
    extends GeomObject
    implements Surface
{
    public SurfaceImpl(List<Polygon> polygons, RsidRef rsidRef)
    {
        // A null or empty list throws, so polygons.get(0) below always has an element.
        if (polygons == null || polygons.size() == 0)
            throw new IllegalArgumentException("CompositeSurface requires a non-empty set of surfaces");
        this.polygons = Collections.unmodifiableList(polygons);
        setRsidRef(rsidRef);
        setCoordinateDimension(actualCoordinateDimension());
    }

    @Override
    int actualCoordinateDimension() {
        // Only the first polygon is consulted; the others are not checked to match.
        return ((GeomObject)polygons.get(0)).actualCoordinateDimension();
    }

    @Override
    public List<Polygon> polygons() {
        return polygons;
    }

    @Override
    public Polygon polygon(int i) {
        return polygons.get(i);
    }

    @Override
    public int polygonCount() {
        return polygons.size();
    }

    List<Polygon> polygons;
}
