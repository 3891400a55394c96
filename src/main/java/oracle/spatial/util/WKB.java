package oracle.spatial.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

/**
 * Reads geometries in the Well-Known Binary form of the OGC Simple Features specification (ISO
 * 19125): points, line strings, polygons, their multi forms and collections, in 2, 3 or 4
 * dimensions (ISO type codes, or the extended codes with Z and M flags). Each is made a
 * {@link JGeometry} with the element triplets of its parts.
 */
public class WKB {

    public WKB() {
    }

    /**
     * @param wkb the geometry
     * @return the geometry, with no SRID
     * @throws GeometryExceptionWithContext if the bytes are not a geometry
     */
    public JGeometry toJGeometry(byte[] wkb) throws GeometryExceptionWithContext {
        // A byte array of fewer than five bytes cannot hold the byte-order byte and the type, so
        // it ends in the underflow handler below.
        final ByteBuffer in = ByteBuffer.wrap(wkb);
        try {
            final Parts parts = new Parts();
            final int type = read(in, parts);
            // A valid geometry followed by extra bytes is rejected rather than having its tail
            // ignored.
            if (in.hasRemaining()) {
                throw new GeometryExceptionWithContext("Bytes left over after the geometry at: " + in.position());
            }
            // A two-dimensional point takes the point constructor; points with Z or M are built
            // from an element triplet like every other type.
            if (type == POINT && parts.dimensions == 2) {
                return new JGeometry(parts.ordinates.get(0), parts.ordinates.get(1), NO_SRID);
            }
            // The type digit follows the geometry codes: 1 point, 2 line, 3 polygon, 4 collection,
            // and WKB multi types 4 to 6 become 5 to 7. For example, a 3D polygon gives 3003 and a
            // 2D multi polygon gives 2007.
            final int gtype = parts.dimensions * 1000 + (type == POINT ? 1 : type == LINE_STRING ? 2 : type == POLYGON ? 3
                    : type == GEOMETRY_COLLECTION ? 4 : type + 1);
            return new JGeometry(gtype, NO_SRID, parts.elemInfo(), parts.ordinates());
        } catch (BufferUnderflowException e) {
            throw new GeometryExceptionWithContext("The geometry ends early, at: " + in.position());
        }
    }

    /**
     * Reads one geometry, adding its elements to the parts.
     *
     * @return the type of geometry, 1 to 7
     */
    private static int read(ByteBuffer in, Parts parts) throws GeometryExceptionWithContext {
        final int at = in.position();
        // Each geometry, nested ones included, sets its own byte order: 0 is big-endian and any
        // other value little-endian.
        in.order(in.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        final int flags = in.getInt();
        // The top four bits carry the flags of the extended form, so they are cleared before the
        // code is compared.
        int code = flags & 0x0FFFFFFF;
        int dimensions = 2;
        if ((flags & EWKB_SRID) != 0) {
            in.getInt(); // the SRID of the extended form is not kept
        }
        if ((flags & (EWKB_Z | EWKB_M)) != 0) {
            dimensions += ((flags & EWKB_Z) != 0 ? 1 : 0) + ((flags & EWKB_M) != 0 ? 1 : 0);
        } else if (code > 1000) {
            dimensions += code / 1000 == 3 ? 2 : 1;
            code %= 1000;
        }
        if (code < POINT || code > GEOMETRY_COLLECTION) {
            throw new GeometryExceptionWithContext("Unknown geometry type: " + code + " at: " + at);
        }
        // The first geometry read fixes the dimensions, and every nested member must have the same
        // number.
        if (parts.dimensions == 0) {
            parts.dimensions = dimensions;
        } else if (parts.dimensions != dimensions) {
            throw new GeometryExceptionWithContext("Parts of different dimensions at: " + at);
        }
        switch (code) {
        case POINT:
            parts.element(ETYPE_POINT, 1);
            points(in, parts, 1);
            break;
        case LINE_STRING:
            parts.element(ETYPE_LINE, 1);
            points(in, parts, in.getInt());
            break;
        case POLYGON:
            final int rings = in.getInt();
            for (int ring = 0; ring < rings; ring++) {
                // The first ring is exterior (1003) and the rest interior (2003). Interpretation 1
                // means straight segments.
                parts.element(ring == 0 ? ETYPE_EXTERIOR : ETYPE_INTERIOR, 1);
                points(in, parts, in.getInt());
            }
            break;
        case MULTI_POINT:
            final int points = in.getInt();
            // a point cluster: one element holding all the points
            parts.element(ETYPE_POINT, points);
            for (int point = 0; point < points; point++) {
                // Each member point has its own byte order and type. The type is read and not
                // checked.
                in.order(in.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                in.getInt();
                points(in, parts, 1);
            }
            break;
        default:
            final int members = in.getInt();
            for (int member = 0; member < members; member++) {
                // Members are read into the same parts, so their elements are appended flat in
                // reading order.
                read(in, parts);
            }
            break;
        }
        return code;
    }

    private static void points(ByteBuffer in, Parts parts, int count) {
        // The count is points, not ordinates. For example, 3 points in 3 dimensions read 9
        // doubles.
        for (int i = 0; i < count * parts.dimensions; i++) {
            parts.ordinates.add(in.getDouble());
        }
    }

    /**
     * The element triplets and ordinates of a geometry, as they are read.
     */
    private static final class Parts {
        void element(int etype, int interpretation) {
            // Offsets are 1-based positions in the ordinate array. After a 2D point the next
            // element starts at 3.
            elemInfo.add(ordinates.size() + 1);
            elemInfo.add(etype);
            elemInfo.add(interpretation);
        }

        int[] elemInfo() {
            final int[] info = new int[elemInfo.size()];
            for (int i = 0; i < info.length; i++) {
                info[i] = elemInfo.get(i);
            }
            return info;
        }

        double[] ordinates() {
            final double[] ords = new double[ordinates.size()];
            for (int i = 0; i < ords.length; i++) {
                ords[i] = ordinates.get(i);
            }
            return ords;
        }

        int dimensions;
        final List<Integer> elemInfo = new ArrayList<>();
        final List<Double> ordinates = new ArrayList<>();
    }

    private static final int POINT = 1;
    private static final int LINE_STRING = 2;
    private static final int POLYGON = 3;
    private static final int MULTI_POINT = 4;
    private static final int GEOMETRY_COLLECTION = 7;

    private static final int ETYPE_POINT = 1;
    private static final int ETYPE_LINE = 2;
    private static final int ETYPE_EXTERIOR = 1003;
    private static final int ETYPE_INTERIOR = 2003;

    /**
     * These flags of the extended form occupy the top bits of the type word.
     */
    private static final int EWKB_Z = 0x80000000;
    private static final int EWKB_M = 0x40000000;
    private static final int EWKB_SRID = 0x20000000;

    private static final int NO_SRID = 0;
}
