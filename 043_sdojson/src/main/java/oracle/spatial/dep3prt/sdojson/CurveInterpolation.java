package oracle.spatial.dep3prt.sdojson;

public enum CurveInterpolation {
}
