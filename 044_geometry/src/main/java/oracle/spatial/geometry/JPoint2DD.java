package oracle.spatial.geometry;

public class JPoint2DD {
}
