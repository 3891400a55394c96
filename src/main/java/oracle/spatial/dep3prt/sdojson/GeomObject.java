package oracle.spatial.dep3prt.sdojson;

/**
 * The base of the geometry implementations: the reference system they share with the rest of
 * their geometry tree, and the coordinate dimension of their own positions.
 */
public abstract class GeomObject implements Geometry {

    /** Shared by every geometry of one tree; null until the tree is formed. */
    RsidRef rsidRef;

    /**
     * Zero until setCoordinateDimension is called. CurveImpl calls it in its constructor.
     */
    private int coordinateDimension;

    void setRsidRef(RsidRef rsidRef) {
        this.rsidRef = rsidRef;
    }

    RsidRef getRsidRef() {
        return rsidRef;
    }

    void setCoordinateDimension(int coordinateDimension) {
        this.coordinateDimension = coordinateDimension;
    }

    /**
     * The number of ordinates of this geometry's positions, as its data gives them.
     */
    abstract int actualCoordinateDimension();

    @Override
    public Rsid getRsid() {
        // Reads through the shared RsidRef, so an Rsid set on it later is seen here.
        return rsidRef == null ? null : rsidRef.getRsid();
    }

    @Override
    public int coordinateDimension() {
        return coordinateDimension;
    }

    /**
     * The reference system's spatial dimension where it describes positions of this size, else
     * all ordinates are spatial.
     */
    @Override
    public int spatialDimension() {
        Rsid rsid = getRsid();
        // On a dimension mismatch the reference system is ignored. A 3-ordinate geometry under a
        // 2D reference reports spatial dimension 3.
        if (rsid != null && rsid.coordinateDimension() == coordinateDimension) {
            return rsid.spatialDimension();
        }
        return coordinateDimension;
    }
}
