package oracle.spatial.geometry;

/**
 * A point on the unit sphere, made from a longitude and latitude in degrees; the segments between
 * such points are great circle arcs.
 */
public class UnitSphere {

    private final double x;
    private final double y;
    private final double z;

    /**
     * @param longLat x the longitude and y the latitude, in degrees
     */
    public UnitSphere(JPoint2DD longLat) {
        // The converter is given radians, so the degrees are turned first.
        double[] xyz = JGeometry.jMdcgsphgcu(new double[] {Math.toRadians(longLat.x), Math.toRadians(longLat.y)});
        this.x = xyz[0];
        this.y = xyz[1];
        this.z = xyz[2];
    }

    private UnitSphere(double x, double y, double z) {
        // Scales to length 1, which dot products and the tolerance in onArc rely on; the zero
        // vector is checked for before every call.
        double length = Math.sqrt(x * x + y * y + z * z);
        this.x = x / length;
        this.y = y / length;
        this.z = z / length;
    }

    /**
     * @return x the longitude and y the latitude, in degrees
     */
    public JPoint2DD getLongLat() {
        // Clamps z to [-1, 1] because rounding can push it past, where asin gives NaN.
        return new JPoint2DD(Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, z)))));
    }

    private double dot(UnitSphere other) {
        return x * other.x + y * other.y + z * other.z;
    }

    private double[] cross(UnitSphere other) {
        return new double[] {y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x};
    }

    /**
     * Whether this point, known to be on the great circle through a and b, lies on the shorter
     * arc between them.
     */
    private boolean onArc(UnitSphere a, UnitSphere b) {
        double ab = a.dot(b);
        // Between a and b means at least as close to each as they are to each other; 1e-15 absorbs
        // rounding at the ends.
        return dot(a) >= ab - 1e-15 && dot(b) >= ab - 1e-15;
    }

    /**
     * The point of the great circle arc from a to b nearest to p.
     */
    public static UnitSphere nearestPtLine(UnitSphere p, UnitSphere a, UnitSphere b) {
        double[] normal = a.cross(b);
        double length = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
        // Identical or antipodal endpoints give no single great circle, so a is returned.
        if (length == 0) {
            return a;
        }
        // p projected onto the plane of the great circle
        double along = (p.x * normal[0] + p.y * normal[1] + p.z * normal[2]) / (length * length);
        double px = p.x - along * normal[0];
        double py = p.y - along * normal[1];
        double pz = p.z - along * normal[2];
        // p is a pole of the circle, so every point of the arc is equally near.
        if (px == 0 && py == 0 && pz == 0) {
            return a;
        }
        UnitSphere projected = new UnitSphere(px, py, pz);
        if (projected.onArc(a, b)) {
            return projected;
        }
        // Off the arc, the nearer endpoint is the one of larger dot product, that is, smaller
        // angle.
        return p.dot(a) >= p.dot(b) ? a : b;
    }

    /**
     * The crossing of the great circle arcs from a1 to a2 and from b1 to b2.
     *
     * @return the crossing point, or null if the arcs do not cross
     */
    public static UnitSphere intersect(UnitSphere a1, UnitSphere a2, UnitSphere b1, UnitSphere b2) {
        double[] n1 = a1.cross(a2);
        double[] n2 = b1.cross(b2);
        double cx = n1[1] * n2[2] - n1[2] * n2[1];
        double cy = n1[2] * n2[0] - n1[0] * n2[2];
        double cz = n1[0] * n2[1] - n1[1] * n2[0];
        if (cx == 0 && cy == 0 && cz == 0) {
            return null;
        }
        UnitSphere candidate = new UnitSphere(cx, cy, cz);
        if (candidate.onArc(a1, a2) && candidate.onArc(b1, b2)) {
            return candidate;
        }
        // Two great circles cross at two opposite points; either may be the one lying on both
        // arcs.
        UnitSphere antipode = new UnitSphere(-cx, -cy, -cz);
        if (antipode.onArc(a1, a2) && antipode.onArc(b1, b2)) {
            return antipode;
        }
        return null;
    }
}
