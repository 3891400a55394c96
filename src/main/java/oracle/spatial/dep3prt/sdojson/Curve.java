/*
 * Declares a curve as an ordered chain of segments with first and last positions. JSON reading
 * goes through GeometryDeserializer, and these derived accessors are kept out of the output.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonDeserialize(using = GeometryDeserializer.class)
@JsonIgnoreProperties({"allSegments"})

public interface Curve extends Geometry {
    // Closure is exact equality of ordinates through Directposition.equals, so endpoints that
    // differ by any rounding count as open.
    @JsonIgnore
    default boolean isClosed() {
        return firstPosition().equals(lastPosition());
    }

    @JsonIgnore
    Directposition firstPosition();

    @JsonIgnore
    Directposition lastPosition();

    @JsonIgnore
    int numSegments();

    Segment segment(int i);

    List<Segment> segments();

    // implement Geometry
    public default int topologicalDimension() {
        return 1;
    }

}
