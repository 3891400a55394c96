package oracle.spatial.geometry;

/**
 * A two-dimensional point of double precision; x is the longitude and y the latitude in degrees
 * for a geodetic coordinate system.
 */
public class JPoint2DD {

    /**
     * Package-private fields, so UnitSphere reads them directly; the no-argument constructor
     * leaves both at 0.
     */
    double x;
    double y;

    public JPoint2DD() {
    }

    public JPoint2DD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
