package oracle.spatial.dep3prt.sdojson;

/**
 * The kinds of geometry, as a geometry reports itself through {@link Geometry#getType()}.
 */
public enum GeometryType {
    EMPTY,
    POINT,
    MULTIPOINT,
    LINE,
    SPLINECURVE,
    CURVE,
    POLYGON,
    SURFACE,
    SOLID,
    MULTISOLID,
    /**
     * MulticurveImpl also reports COLLECTION; there is no separate multicurve kind.
     */
    COLLECTION
}
