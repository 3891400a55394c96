/*
 * Implements Solid over a non-empty list of surfaces wrapped read-only. The constructor checks the
 * list, stores the rsid reference, then sets the coordinate dimension from the first surface.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GeometrySerializer.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SolidImpl
    extends GeomObject
    implements Solid
{
    public SolidImpl(List<Surface> surfaces, RsidRef rsidRef)
    {
        // A null or empty list throws, so surfaces.get(0) below always has an element.
        if (surfaces == null || surfaces.size() == 0)
            throw new IllegalArgumentException("Surface requires a non-empty set of boundaries");
        this.surfaces = Collections.unmodifiableList(surfaces);
        setRsidRef(rsidRef);
        setCoordinateDimension(actualCoordinateDimension());
    }

    @Override
    int actualCoordinateDimension() {
        // Only the first surface is consulted; the others are not checked to match.
        return ((GeomObject)surfaces.get(0)).actualCoordinateDimension();
    }

    @Override
    public List<Surface> surfaces() {
        return surfaces;
    }

    @Override
    public Surface surface(int i) {
        return surfaces.get(i);
    }

    @Override
    public int surfaceCount() {
        return surfaces.size();
    }

    List<Surface> surfaces;
}
