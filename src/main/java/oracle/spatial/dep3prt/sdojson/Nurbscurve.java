/*
 * Declares a NURBS curve segment described by its degree, control points and knots, deserialized
 * as NurbscurveImpl.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = NurbscurveImpl.class)
public interface Nurbscurve extends Segment {
    
    int degree();
    
    int numControlpoints();
    Controlpoint controlpoint(int i);
    
    int numKnots();
    Knot knot(int i);
}
