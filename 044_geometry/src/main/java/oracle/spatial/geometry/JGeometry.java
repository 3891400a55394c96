package oracle.spatial.geometry;

public class JGeometry {
}
