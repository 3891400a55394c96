/*
 * Builds a polygon from closed boundary curves, where the first is the exterior and the rest are
 * interiors. A coordinate tree of depth 1 becomes a single boundary, while a deeper tree yields
 * one boundary per child, each checked for closure. The boundary list is made unmodifiable. Then
 * the reference system is pushed to every boundary and the dimension is taken from the exterior.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = GeometrySerializer.class)
public class PolygonImpl extends GeomObject implements Polygon {


    private List<Curve> curves;   // [exterior, interiors]

    // Create from a flat array of coordinates or a list of loops
    public PolygonImpl(CurveInterpolation interpolation, CoordTree coordinates, RsidRef rsref, Boolean optimized) {
        // A tree of depth 0 holds no array of segments and is rejected.
        if (coordinates.depth() < 1) {
            throw new IllegalArgumentException("Simple polygon must consist of an array of segments");
        }

        // Depth 1 is one flat list of ordinates, so it forms the exterior only.
        if (coordinates.depth() == 1 ) {
            curves = Collections.singletonList( new Line(interpolation, coordinates, rsref, optimized));
        } else {
            // Deeper trees are cast to the internal node type to reach their children, and each
            // child becomes one boundary.
            ArrayList<CoordTree> unparsedBrs = ((CoordTree.CoordTreeInternal) coordinates).getChildren();
            this.curves = new ArrayList<>(unparsedBrs.size());

            // Parse boundary children.
            for (int i = 0; i <unparsedBrs.size(); i++) {
                CoordTree childTree = unparsedBrs.get(i);

                Curve boundaryLine = new Line(interpolation, childTree, rsref, optimized);
                // Construction stops at the first boundary that is not closed.
                if (!boundaryLine.isClosed()) {
                    throw new IllegalArgumentException("Polygon boundaries must be closed");
                }
                curves.add(boundaryLine);
            }
        }
        // Wrapped after parsing so that callers of boundaries() cannot change the list of
        // boundaries.
        curves = Collections.unmodifiableList(curves);

        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());

    }

    /**
     * Arrays.asList keeps the caller's array as backing storage. Every curve is checked for
     * closure before the reference system is set.
     */
    public PolygonImpl(Curve[] curves, RsidRef rsref) {
        this.curves = Collections.unmodifiableList(Arrays.asList(curves));

        for (Curve boundary : curves) {
            if (!boundary.isClosed()) {
                throw new IllegalArgumentException("Polygon boundaries must be closed");
            }
        }
        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    @Override
    public GeometryType getType() {
        return GeometryType.POLYGON;
    }

    @Override
    public @JsonProperty("boundary") Curve boundary(int i) {
        return curves.get(i);
    }

    @Override
    public int boundaryCount() {
        return curves.size();
    }

    @Override
    public List<Curve> boundaries() {
        return curves;
    }

    @Override
    public Geometry exterior() {
        return curves.get(0);
    }

    /**
     * Uses the field the super call just set, so every boundary shares this polygon's reference
     * system.
     */
    @Override
    void setRsidRef(RsidRef rsref) {
        super.setRsidRef(rsref);
        for(Geometry boundary :  curves) {
            ((GeomObject) boundary).setRsidRef(rsidRef);
        }
    }
    
    @Override
    int actualCoordinateDimension() {
        return ((GeomObject) curves.get(0)).actualCoordinateDimension();
    }
}
