package oracle.spatial.geometry;

/**
 * What the distance computations need to know of a coordinate system: whether it is geodetic
 * (longitude and latitude in degrees), and then the ellipsoid's semi-major axis and inverse
 * flattening.
 */
public class CoordSysInfo {

    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final boolean geodetic;
    private final double smax;
    private final double iflat;

    /**
     * @param geodetic whether coordinates are longitude and latitude in degrees
     * @param smax     the semi-major axis of the ellipsoid, in the unit distances are given in
     * @param iflat    the inverse flattening of the ellipsoid
     */
    public CoordSysInfo(boolean geodetic, double smax, double iflat) {
        // No value is checked, so a zero, negative or NaN axis or flattening is stored and
        // returned unchanged.
        this.geodetic = geodetic;
        this.smax = smax;
        this.iflat = iflat;
    }

    public boolean isGeodetic() {
        return geodetic;
    }

    public double smax() {
        return smax;
    }

    public double iflat() {
        return iflat;
    }
}
