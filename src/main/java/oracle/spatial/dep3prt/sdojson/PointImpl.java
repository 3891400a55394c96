/*
 * Stores one position plus an optional orientation and optimized flag; the NON_NULL include rule
 * leaves null fields out of the JSON. The JSON creator delegates to the main constructor with no
 * reference system. The coordinate dimension comes from the position alone.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = GeometrySerializer.class)
public class PointImpl extends GeomObject implements Point {

    /**
     * Exposed as directposition. The orientation plays no part in the coordinate dimension.
     */
    private Directposition point;
    private Directposition orientation;
    private Boolean optimized;

    public PointImpl(Directposition point, Directposition orientation, RsidRef rsref, Boolean optimized) {
        this.point = point;
        this.orientation = orientation;
        this.optimized = optimized;
        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    @JsonCreator
    public PointImpl(@JsonProperty("directposition") Directposition point,
                     @JsonProperty("orientation") Directposition orientation,
                     @JsonProperty("optimized") Boolean optimized) {
        this(point, orientation, null, optimized);
    }

    @Override
    public Directposition directposition() {
        return point;
    }

    @Override
    public Directposition orientation() {
        return orientation;
    }

    @Override
    public Boolean isOptimized() {
        return optimized;
    }

    @Override
    int actualCoordinateDimension() {
        return point.ordsLength();
    }

}
