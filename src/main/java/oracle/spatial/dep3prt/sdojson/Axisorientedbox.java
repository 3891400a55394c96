/*
 * Declares an axis-aligned box surface given by a pair of extreme corners, ll and ur. Its defaults
 * report type SOLID and topological dimension 3, and it serializes through GeometrySerializer.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using=GeometrySerializer.class)
@JsonDeserialize()
public interface Axisorientedbox extends Surface {

    DirectpositionArray extremecorners();
    Directposition ll();
    Directposition ur();


    //implement Geometry
    public default GeometryType getType() {
        return GeometryType.SOLID;
    }

    public default int topologicalDimension() {
        return 3;
    }
}
