package oracle.spatial.georaster;

/**
 * <code>GCPPoint</code> A ground control point: a position in the cell space of a raster (row,
 * column and, for three cell dimensions, vertical) and the same position in the model (ground)
 * space (x, y and, for three model dimensions, z), with the accuracy of the model position.
 *
 * @see SpatialReferenceInfo#GCPPOINT_TYPE_CONTROLPOINT
 * @see SpatialReferenceInfo#GCPPOINT_TYPE_CHECKPOINT
 */
public class GCPPoint {

    /**
     * The type and both dimensions are set only by the constructor and have no setters, so they
     * stay fixed for the life of the point. They are stored as given, with no check that a
     * dimension is 2 or 3, and null is accepted.
     */
    private Integer m_type;
    private Integer m_cellDimension;
    private Integer m_modelDimension;
    private String m_ID;
    private String m_description;
    /**
     * Row, column, x and y are primitives and read 0.0 until set. The vertical coordinate, z and
     * the three RMS values are boxed, so null marks them as absent, as for a two-dimensional
     * point.
     */
    private double m_row;
    private double m_column;
    private Integer m_vertical;
    private double m_x;
    private double m_y;
    private Double m_z;
    private Double m_xRMS;
    private Double m_yRMS;
    private Double m_zRMS;
    /**
     * Boxed and null until setStatus is called.
     */
    private Integer m_status;

    /**
     * @param type           control point or check point
     * @param cellDimension  2 or 3
     * @param modelDimension 2 or 3
     */
    public GCPPoint(Integer type, Integer cellDimension, Integer modelDimension) {
        m_type = type;
        m_cellDimension = cellDimension;
        m_modelDimension = modelDimension;
    }

    public Integer getGCPPointType() {
        return m_type;
    }

    public Integer getcellDimension() {
        return m_cellDimension;
    }

    public Integer getModelDimension() {
        return m_modelDimension;
    }

    public String getID() {
        return m_ID;
    }

    public void setID(String id) {
        m_ID = id;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public double getRow() {
        return m_row;
    }

    public void setRow(double row) {
        m_row = row;
    }

    public double getColumn() {
        return m_column;
    }

    public void setColumn(double column) {
        m_column = column;
    }

    public Integer getVertical() {
        return m_vertical;
    }

    public void setVertical(Integer vertical) {
        m_vertical = vertical;
    }

    public double getX() {
        return m_x;
    }

    public void setX(double x) {
        m_x = x;
    }

    public double getY() {
        return m_y;
    }

    public void setY(double y) {
        m_y = y;
    }

    public Double getZ() {
        return m_z;
    }

    public void setZ(Double z) {
        m_z = z;
    }

    public Double getXRMS() {
        return m_xRMS;
    }

    public void setXRMS(Double xRMS) {
        m_xRMS = xRMS;
    }

    public Double getYRMS() {
        return m_yRMS;
    }

    public void setYRMS(Double yRMS) {
        m_yRMS = yRMS;
    }

    public Double getZRMS() {
        return m_zRMS;
    }

    public void setZRMS(Double zRMS) {
        m_zRMS = zRMS;
    }

    public Integer getStatus() {
        return m_status;
    }

    public void setStatus(Integer status) {
        m_status = status;
    }
}
