/*
 * Declares a circle as a single circular segment described by a center, a radius and its
 * datapoints. Its defaults mark it as a compact LINE with topological dimension 2.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using=GeometrySerializer.class)
@JsonDeserialize()
public interface Circle extends  Segment {

    Directposition center();

    double radius();

    DirectpositionArray datapoints();


    //implement geometry
    public default GeometryType getType() {
        return GeometryType.LINE;
    }

    public default int topologicalDimension() {
        return 2;
    }

    public default boolean hasCompactDescription() {
        return true;
    }

}
