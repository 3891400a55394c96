package oracle.spatial.dep3prt.sdojson;

/**
 * The reference system and root of one geometry tree, shared by all its geometries, so that a
 * reference system found after the geometries were made reaches all of them.
 */
public class RsidRef {

    private Rsid rsid;

    private Geometry rootGeometry;

    /**
     * @param rsid         the reference system, or null while none is known
     * @param rootGeometry the top geometry of the tree, or null until it is formed
     */
    public RsidRef(Rsid rsid, Geometry rootGeometry) {
        this.rsid = rsid;
        this.rootGeometry = rootGeometry;
    }

    public Rsid getRsid() {
        return rsid;
    }

    public void setRsid(Rsid rsid) {
        this.rsid = rsid;
    }

    public Geometry getRootGeometry() {
        return rootGeometry;
    }

    public void setRootGeometry(Geometry rootGeometry) {
        this.rootGeometry = rootGeometry;
    }

    /**
     * Sets the coordinate dimension, keeping the rest of the reference system.
     */
    public void setCoordinateDimension(int coordinateDimension) {
        rsid = new Rsid(base(), 0, coordinateDimension);
    }

    /**
     * Sets the spatial dimension, keeping the rest of the reference system; the coordinate
     * dimension grows with it where it was smaller.
     */
    public void setSpatialDimension(int spatialDimension) {
        Rsid base = base();
        rsid = new Rsid(base, spatialDimension, Math.max(spatialDimension, base.coordinateDimension()));
    }

    private Rsid base() {
        return rsid != null ? rsid : new Rsid(new Rsid.Parameter());
    }

    @Override
    public String toString() {
        return String.valueOf(rsid);
    }
}
