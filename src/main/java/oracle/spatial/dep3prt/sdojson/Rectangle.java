/*
 * Declares an axis-aligned rectangle given by its lower-left and upper-right corners. It reports
 * type LINE, topological dimension 2 and a compact description.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GeometrySerializer.class)
@JsonDeserialize()
public interface Rectangle extends Segment {

    DirectpositionArray extremecorners();
    Directposition ll(); // Lower left
    Directposition ur(); // Upper right


    @Override
    default GeometryType getType() {
        return GeometryType.LINE;
    }

    @Override
    default int topologicalDimension() {
        return 2;
    }

    @Override
    default boolean hasCompactDescription() {
        return true;
    }

}
