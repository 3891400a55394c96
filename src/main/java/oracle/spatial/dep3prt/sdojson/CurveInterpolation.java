package oracle.spatial.dep3prt.sdojson;

/**
 * How a curve runs between its data points: straight segments, circular arcs through each three
 * consecutive points, or a NURBS spline over control points.
 */
public enum CurveInterpolation {
    /**
     * LINE is what the parser uses for linestrings and line polygons.
     */
    LINE,
    CIRCULAR,
    NURBS
}
