/*
 * Wraps a non-empty list of geometries as one collection. Its topological dimension is the highest
 * among its members, and its coordinate dimension comes from the first member. Setting the
 * reference on the collection also pushes it down to every member.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using=GeometrySerializer.class)
public class CollectionImpl extends GeomObject implements Collection {
    private int topologicalDimension = -1;

    @JsonProperty()
    private List<Geometry> geometries = new ArrayList<Geometry>();

    /**
     * The list is kept, not copied, and a null or empty list is rejected. The running maximum
     * starts at -1, so members of dimensions 0, 1 and 2 give 2.
     */
    public CollectionImpl(List<Geometry> geometries,
                          RsidRef ref) {
        this.geometries = geometries;
        if (geometries == null || geometries.size() == 0)
            throw new IllegalArgumentException("Collection must be non-empty");

        for (Geometry geometry : geometries) {
            topologicalDimension = Math.max(topologicalDimension, geometry.topologicalDimension());
        }
        setRsidRef(ref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    public int geometryCount() {
        return geometries.size();
    }

    public Geometry getGeometry(int i) {
        return geometries.get(i);
    }

    public GeometryType elementType(int i) {
        return geometries.get(i).getType();
    }

    public List<Geometry> geometries() {
        return Collections.unmodifiableList(geometries);
    }

    public int topologicalDimension() {
        return topologicalDimension;
    }

    public GeometryType getType() {
        return GeometryType.COLLECTION;
    }

    /**
     * Each member must be a GeomObject or the cast throws ClassCastException. The constructor
     * assigns geometries before calling this, so the loop sees the members.
     */
    @Override
    void setRsidRef(RsidRef ref) {
        super.setRsidRef(ref);
        for (Geometry geom : geometries)
            ((GeomObject)geom).setRsidRef(rsidRef);
    }

    int actualCoordinateDimension() {
        return ((GeomObject)geometries.get(0)).actualCoordinateDimension();
    }
}
