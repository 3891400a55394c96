package oracle.spatial.dep3prt.sdojson;

import oracle.spatial.util.jsonproc.annotation.JsonDeserialize;

@JsonDeserialize(as = NurbscurveImpl.class)
public interface Nurbscurve extends Segment {
    
    int degree();
    
    int numControlpoints();
    Controlpoint controlpoint(int i);
    
    int numKnots();
    Knot knot(int i);
}
