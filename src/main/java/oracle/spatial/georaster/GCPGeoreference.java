/*
 * Converts a raster's ground control points and their fitting method to and from the database
 * object SDO_GEOR_GCPGEOREFTYPE. Points come in through addGCPs or loadJS and are kept in one
 * list, in order. toSTRUCT writes them in that order as SDO_GEOR_GCP structs inside a collection.
 * methodName maps the method constant to its stored name, and loadJS reverses that mapping by
 * testing each integer in the constant range. Numbers pass through BigDecimal in both directions.
 */
package oracle.spatial.georaster;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.sql.STRUCT;

/**
 * <code>GCPGeoreference</code> The ground control points of a raster and the functional fitting
 * method by which they georeference it, as the database's SDO_GEOR_GCPGEOREFTYPE holds them.
 */
public class GCPGeoreference {

    private final int m_FFMethod;
    /**
     * Shared by addGCPs, loadJS and toSTRUCT; list order is the order of the written collection.
     */
    private final Vector<GCPPoint> m_gcps = new Vector<GCPPoint>();

    /**
     * @param FFMethod the fitting method, one of the SpatialReferenceInfo.GEOREFERENCE_TYPE_
     *                 constants
     */
    public GCPGeoreference(int FFMethod) {
        m_FFMethod = FFMethod;
    }

    /**
     * Appends points.
     *
     * @param gcps GCPPoint objects; null elements are skipped
     */
    public void addGCPs(Vector gcps) {
        // Each element is cast to GCPPoint, so any other type throws ClassCastException and leaves
        // the elements already added in the list; a null Vector throws NullPointerException.
        for (Object gcp : gcps) {
            if (gcp != null) {
                m_gcps.add((GCPPoint) gcp);
            }
        }
    }

    /**
     * The name of the fitting method, as the database's type holds it.
     */
    private String methodName() {
        // Any value outside the listed cases returns null, which toSTRUCT then writes as a NULL
        // method name.
        switch (m_FFMethod) {
        case SpatialReferenceInfo.GEOREFERENCE_TYPE_AFFINE:
            return "Affine";
        case SpatialReferenceInfo.GEOREFERENCE_TYPE_DLT:
            return "DLT";
        case SpatialReferenceInfo.GEOREFERENCE_TYPE_RPC:
            return "RPC";
        case SpatialReferenceInfo.GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL:
            return "QuadraticPolynomial";
        case SpatialReferenceInfo.GEOREFERENCE_TYPE_CUBICPOLYNOMIAL:
            return "CubicPolynomial";
        case SpatialReferenceInfo.GEOREFERENCE_TYPE_QUADRATICRATIONAL:
            return "QuadraticRational";
        default:
            return null;
        }
    }

    /**
     * The SDO_GEOR_GCPGEOREFTYPE value: the method, the number of points and the SDO_GEOR_GCP
     * collection, each point with its ID, description, type, cell dimension and coordinates, model
     * dimension and coordinates, accuracy and status.
     */
    public STRUCT toSTRUCT(Connection connection) throws SQLException {
        OracleConnection oracleConnection = connection.unwrap(OracleConnection.class);
        Struct[] points = new Struct[m_gcps.size()];
        for (int i = 0; i < points.length; i++) {
            GCPPoint gcp = m_gcps.get(i);
            // Only a dimension of exactly 3 adds the third entry; null or any other value writes
            // two. For example, cellDimension 2 gives {row, column}.
            boolean verticalCells = gcp.getcellDimension() != null && gcp.getcellDimension() == 3;
            boolean zModel = gcp.getModelDimension() != null && gcp.getModelDimension() == 3;
            Object[] cells = verticalCells
                    ? new Object[] {number(gcp.getRow()), number(gcp.getColumn()), number(gcp.getVertical())}
                    : new Object[] {number(gcp.getRow()), number(gcp.getColumn())};
            Object[] model = zModel
                    ? new Object[] {number(gcp.getX()), number(gcp.getY()), number(gcp.getZ())}
                    : new Object[] {number(gcp.getX()), number(gcp.getY())};
            // The accuracy length follows the model dimension, so a 3-D model point writes three
            // RMS values and any other point writes two.
            Object[] accuracy = zModel
                    ? new Object[] {number(gcp.getXRMS()), number(gcp.getYRMS()), number(gcp.getZRMS())}
                    : new Object[] {number(gcp.getXRMS()), number(gcp.getYRMS())};
            points[i] = connection.createStruct("MDSYS.SDO_GEOR_GCP", new Object[] {gcp.getID(), gcp.getDescription(),
                    number(gcp.getGCPPointType()), number(gcp.getcellDimension()),
                    oracleConnection.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", cells), number(gcp.getModelDimension()),
                    oracleConnection.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", model),
                    oracleConnection.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", accuracy), number(gcp.getStatus())});
        }
        // The count is taken from points.length, so it always equals the size of the collection
        // written beside it.
        Struct struct = connection.createStruct("MDSYS.SDO_GEOR_GCPGEOREFTYPE", new Object[] {methodName(),
                BigDecimal.valueOf(points.length), oracleConnection.createOracleArray("MDSYS.SDO_GEOR_GCP_COLLECTION", points)});
        // createStruct may return a Struct that is not an oracle.sql.STRUCT, so it is wrapped to
        // match the return type.
        return struct instanceof STRUCT ? (STRUCT) struct : new STRUCT(struct, oracleConnection);
    }

    /**
     * Reads an SDO_GEOR_GCPGEOREFTYPE value in the layout toSTRUCT writes. A method name that is
     * not one of the known ones reads back as -1, which toSTRUCT writes again as a null name.
     */
    public static GCPGeoreference loadJS(Struct struct) throws SQLException {
        Object[] attributes = struct.getAttributes();
        int method = -1;
        // The name comparison ignores case, and the loop does not stop at the first match. A NULL
        // name becomes "null" through String.valueOf and matches no method, so the result stays
        // -1.
        for (int m = SpatialReferenceInfo.GEOREFERENCE_TYPE_AFFINE; m <= SpatialReferenceInfo.GEOREFERENCE_TYPE_QUADRATICRATIONAL; m++) {
            if (new GCPGeoreference(m).methodName().equalsIgnoreCase(String.valueOf(attributes[0]))) {
                method = m;
            }
        }
        GCPGeoreference georeference = new GCPGeoreference(method);
        // A NULL collection gives a georeference with no points.
        Object[] points = attributes[2] == null ? new Object[0] : (Object[]) ((Array) attributes[2]).getArray();
        for (Object point : points) {
            Object[] a = ((Struct) point).getAttributes();
            // Each point's three number arrays must be non-NULL and hold at least two elements, or
            // the reads below fail.
            Object[] cells = (Object[]) ((Array) a[4]).getArray();
            Object[] model = (Object[]) ((Array) a[6]).getArray();
            Object[] accuracy = (Object[]) ((Array) a[7]).getArray();
            // Attributes 2, 3 and 5 are the point type, cell dimension and model dimension, in the
            // positions toSTRUCT writes them.
            GCPPoint gcp = new GCPPoint(integer(a[2]), integer(a[3]), integer(a[5]));
            gcp.setID((String) a[0]);
            gcp.setDescription((String) a[1]);
            gcp.setRow(decimal(cells[0]));
            gcp.setColumn(decimal(cells[1]));
            gcp.setVertical(cells.length > 2 ? integer(cells[2]) : null);
            gcp.setX(decimal(model[0]));
            gcp.setY(decimal(model[1]));
            gcp.setZ(model.length > 2 ? decimal(model[2]) : null);
            gcp.setXRMS(decimal(accuracy[0]));
            gcp.setYRMS(decimal(accuracy[1]));
            gcp.setZRMS(accuracy.length > 2 ? decimal(accuracy[2]) : null);
            gcp.setStatus(integer(a[8]));
            georeference.m_gcps.add(gcp);
        }
        return georeference;
    }

    private static Integer integer(Object value) {
        // Parsing the text form keeps the stored decimal value exact; intValue then drops any
        // fraction, so "2.9" becomes 2.
        return value == null ? null : new BigDecimal(value.toString()).intValue();
    }

    private static Double decimal(Object value) {
        return value == null ? null : new BigDecimal(value.toString()).doubleValue();
    }

    /**
     * A null stays null, so the attribute is written as SQL NULL rather than as 0.
     */
    private static BigDecimal number(Number value) {
        return value == null ? null : new BigDecimal(value.toString());
    }

    /**
     * Chosen for primitive doubles. valueOf uses the double's shortest decimal text, so 0.1 is
     * written as 0.1 and not as its long binary expansion.
     */
    private static BigDecimal number(double value) {
        return BigDecimal.valueOf(value);
    }
}
