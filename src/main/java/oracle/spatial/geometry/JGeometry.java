package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * A geometry as the database's SDO_GEOMETRY object type holds it: the geometry type (SDO_GTYPE,
 * whose digits are the dimensions, the measure dimension, 0 and the type), the spatial reference
 * system (SDO_SRID), an optional point (SDO_POINT), and the elements: a flat list of (starting
 * offset, element type, interpretation) triplets (SDO_ELEM_INFO) over one flat list of ordinates
 * (SDO_ORDINATES). Offsets count ordinates from 1.
 * <p>
 * Element types: 1 point (interpretation 1, or the number of points of a point cluster), 2 line
 * (interpretation 1 straight segments, 2 circular arcs, 3 NURBS curve), 1003/2003 exterior and
 * interior polygon rings (interpretation 1 straight, 2 arcs, 3 rectangle by two corners, 4 circle
 * by three points), 4 compound line and 1005/2005 compound rings, whose interpretation is the
 * number of sub-element triplets that follow, and 1007 solid.
 */
public class JGeometry {

    /** Geometry types, the last digit of SDO_GTYPE. */
    public static final int GTYPE_POINT = 1;
    public static final int GTYPE_CURVE = 2;
    public static final int GTYPE_POLYGON = 3;
    public static final int GTYPE_COLLECTION = 4;
    public static final int GTYPE_MULTIPOINT = 5;
    public static final int GTYPE_MULTICURVE = 6;
    public static final int GTYPE_MULTIPOLYGON = 7;
    public static final int GTYPE_SOLID = 8;
    public static final int GTYPE_MULTISOLID = 9;

    /** The name of the database's object type, and of its two collection types. */
    private static final String SDO_GEOMETRY = "MDSYS.SDO_GEOMETRY";
    private static final String SDO_POINT_TYPE = "MDSYS.SDO_POINT_TYPE";
    private static final String SDO_ELEM_INFO_ARRAY = "MDSYS.SDO_ELEM_INFO_ARRAY";
    private static final String SDO_ORDINATE_ARRAY = "MDSYS.SDO_ORDINATE_ARRAY";

    /** Segments of a whole circle when arcs are made straight for a bounding box or a test. */
    private static final int ARC_SEGMENTS = 72;

    /** The geometry type, 1 to 9 (without the dimension digits). */
    int gtype;
    /** The number of dimensions of each point. */
    int dim;
    /** The dimension that holds the measure of a linear referencing geometry, or 0. */
    int linfo;
    /** The spatial reference system, 0 for none. */
    int srid;
    /** The SDO_POINT, NaN where absent. */
    double x = Double.NaN;
    double y = Double.NaN;
    double z = Double.NaN;
    /** The element triplets, null for a geometry held in SDO_POINT alone. */
    int[] elemInfo;
    /** The ordinates, null for a geometry held in SDO_POINT alone. */
    double[] ordinates;

    /**
     * A two-dimensional point, held in SDO_POINT.
     */
    public JGeometry(double x, double y, int srid) {
        this.gtype = GTYPE_POINT;
        this.dim = 2;
        this.srid = srid;
        this.x = x;
        this.y = y;
    }

    /**
     * A two-dimensional rectangle polygon, by its lower left and upper right corners.
     */
    public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
        // Gtype 2003 with one exterior ring of interpretation 3, whose corners start at offset 1.
        this(2003, srid, new int[] {1, 1003, 3}, new double[] {minX, minY, maxX, maxY});
    }

    /**
     * A geometry of elements.
     *
     * @param gtype the SDO_GTYPE (such as 2003), or the geometry type alone (such as 3), which
     *              makes the geometry two-dimensional
     */
    public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        // NaN leaves SDO_POINT absent, so the geometry is read from its elements alone.
        this(gtype, srid, Double.NaN, Double.NaN, Double.NaN, elemInfo, ordinates);
    }

    private JGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo, double[] ordinates) {
        // The SDO_GTYPE digits are split here. 3302 gives type 2, 3 dimensions and measure
        // dimension 3. A bare type such as 3 gives type 3, 2 dimensions and measure 0.
        this.gtype = gtype % 100;
        this.dim = gtype >= 1000 ? gtype / 1000 : 2;
        this.linfo = (gtype / 100) % 10;
        this.srid = srid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /**
     * @return the geometry type, one of the GTYPE_ constants
     */
    public int getType() {
        return gtype;
    }

    public int getDimensions() {
        return dim;
    }

    public int getLRMDimension() {
        return linfo;
    }

    public int getSRID() {
        return srid;
    }

    /**
     * @return the SDO_GTYPE, such as 2003
     */
    public int getFullGType() {
        // Reassembles the digits split in the constructor: 3 dimensions, measure 3, type 2 give
        // 3302.
        return dim * 1000 + linfo * 100 + gtype;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    public boolean isPoint() {
        return gtype == GTYPE_POINT;
    }

    /**
     * @return whether the point is held in SDO_POINT
     */
    boolean hasPointType() {
        // NaN marks an absent SDO_POINT; z may still be NaN for a present point.
        return !Double.isNaN(x) && !Double.isNaN(y);
    }

    /**
     * The point of a point geometry: SDO_POINT, or the first point of the ordinates.
     *
     * @return its ordinates, as many as the geometry has dimensions; null if it has none
     */
    public double[] getPoint() {
        if (hasPointType()) {
            // A geometry of more than two dimensions gets z 0 when its SDO_POINT has none.
            return dim > 2 ? new double[] {x, y, Double.isNaN(z) ? 0 : z} : new double[] {x, y};
        }
        // Too few ordinates for one whole point yield null.
        if (ordinates == null || ordinates.length < dim) {
            return null;
        }
        return Arrays.copyOf(ordinates, dim);
    }

    /**
     * The label point: SDO_POINT, or else the first point of the ordinates.
     *
     * @return x, y and z, with z NaN where the geometry has none
     */
    public double[] getLabelPointXYZ() {
        if (hasPointType()) {
            return new double[] {x, y, z};
        }
        double[] point = getPoint();
        if (point == null) {
            return new double[] {Double.NaN, Double.NaN, Double.NaN};
        }
        return new double[] {point[0], point[1], dim > 2 ? point[2] : Double.NaN};
    }

    /**
     * The geometry as GeoJSON geometry object.
     */
    public String toGeoJson() {
        return JGeomToGeoJson.asGeometry(this);
    }

    // ---------------------------------------------------------------------------------------
    // Elements

    /**
     * Each element of the geometry as a geometry of its own: points, lines (compound lines whole)
     * and polygons (an exterior ring with the interior rings that follow it).
     */
    public JGeometry[] getElements() {
        return getElements(-1);
    }

    /**
     * The elements of the given geometry type (GTYPE_POINT, GTYPE_CURVE or GTYPE_POLYGON) as
     * geometries of their own, or all elements for a negative type. A point cluster gives one
     * point for each of its points.
     */
    public JGeometry[] getElements(int elementType) {
        List<JGeometry> elements = new ArrayList<>();
        if (elemInfo == null || elemInfo.length < 3) {
            // A geometry without triplets can only give its SDO_POINT as a point element.
            if (hasPointType() && elementType < 0 || elementType == GTYPE_POINT) {
                elements.add(new JGeometry(dim * 1000 + GTYPE_POINT, srid, x, y, z, null, null));
            }
            return elements.toArray(new JGeometry[0]);
        }
        int n = elemInfo.length / 3;
        int i = 0;
        while (i < n) {
            int etype = elemInfo[3 * i + 1];
            int interpretation = elemInfo[3 * i + 2];
            // the triplets of this element: compound elements take their sub-elements along,
            // and an exterior ring takes the interior rings that follow it
            int last = i;
            // Compound lines (4) and compound rings (1005, 2005) own the next "interpretation"
            // triplets as their sub-elements.
            if (etype == 4 || etype % 1000 == 5) {
                last = i + interpretation;
            }
            if (etype == 1003 || etype == 1005) {
                // An interior ring belongs to the exterior ring before it. A compound interior
                // ring also brings along its sub-element triplets, so they are not taken for rings
                // of their own.
                while (last + 1 < n && (elemInfo[3 * (last + 1) + 1] == 2003 || elemInfo[3 * (last + 1) + 1] == 2005)) {
                    last++;
                    if (elemInfo[3 * last + 1] == 2005) {
                        last += elemInfo[3 * last + 2];
                    }
                }
            }
            int start = elemInfo[3 * i] - 1;
            // The element's ordinates run up to the offset of the next unclaimed triplet, or to
            // the end of the ordinates for the last element.
            int end = last + 1 < n ? elemInfo[3 * (last + 1)] - 1 : ordinates.length;
            int type = etype == 1 ? GTYPE_POINT : etype == 2 || etype == 4 ? GTYPE_CURVE
                    : etype % 10 == 3 || etype % 10 == 5 ? GTYPE_POLYGON : etype % 10 == 7 ? GTYPE_SOLID : 0;
            if (etype == 0 || type == 0 || etype == 1 && interpretation == 0) {
                // an element of a kind the database does not read, or a point's orientation
            } else if (type == GTYPE_POINT) {
                if (elementType < 0 || elementType == GTYPE_POINT) {
                    // Each point of a point cluster becomes its own point geometry; ordinates left
                    // over after the last whole point are dropped.
                    for (int p = start; p + dim <= end; p += dim) {
                        elements.add(new JGeometry(dim * 1000 + GTYPE_POINT, srid, new int[] {1, 1, 1},
                                Arrays.copyOfRange(ordinates, p, p + dim)));
                    }
                }
            } else if (elementType < 0 || elementType == type) {
                int[] info = Arrays.copyOfRange(elemInfo, 3 * i, 3 * (last + 1));
                for (int t = 0; t < info.length; t += 3) {
                    // Offsets are counted from 1 and start from 0, so the element's first offset
                    // becomes 1. An offset of 9 gives start 8, and 9 - 8 = 1.
                    info[t] -= start;
                }
                elements.add(new JGeometry(dim * 1000 + linfo * 100 + type, srid, info,
                        Arrays.copyOfRange(ordinates, start, end)));
            }
            // Skips every triplet this element took along.
            i = last + 1;
        }
        return elements.toArray(new JGeometry[0]);
    }

    /**
     * The points of one ring or line element as x,y pairs, with arcs, rectangles and circles made
     * of straight segments.
     *
     * @param triplet the index of the element's triplet
     * @param end     the index after the element's last ordinate
     */
    private double[] linearXY(int triplet, int end) {
        int start = elemInfo[3 * triplet] - 1;
        int etype = elemInfo[3 * triplet + 1];
        int interpretation = elemInfo[3 * triplet + 2];
        List<Double> xy = new ArrayList<>();
        if (etype % 1000 == 3 && interpretation == 3) {
            double minX = ordinates[start], minY = ordinates[start + 1];
            double maxX = ordinates[start + dim], maxY = ordinates[start + dim + 1];
            // The two corners become a closed five-point ring, counterclockwise from the lower
            // left corner.
            return new double[] {minX, minY, maxX, minY, maxX, maxY, minX, maxY, minX, minY};
        }
        if (etype % 1000 == 3 && interpretation == 4) {
            // A circle is drawn around its center, starting at angle 0, so it need not pass
            // through the three given points; its first and last points coincide. If the points
            // lie on one line, the element falls through to the straight-segment handling below.
            double[] arc = computeArc(ordinates[start], ordinates[start + 1], ordinates[start + dim],
                    ordinates[start + dim + 1], ordinates[start + 2 * dim], ordinates[start + 2 * dim + 1]);
            if (arc != null) {
                double[] ring = new double[2 * (ARC_SEGMENTS + 1)];
                for (int s = 0; s <= ARC_SEGMENTS; s++) {
                    double angle = 2 * Math.PI * s / ARC_SEGMENTS;
                    ring[2 * s] = arc[0] + arc[2] * Math.cos(angle);
                    ring[2 * s + 1] = arc[1] + arc[2] * Math.sin(angle);
                }
                return ring;
            }
        }
        if (interpretation == 2 && end - start >= 3 * dim) {
            // Each arc takes three points and the next arc starts on the third, hence the stride
            // of two points.
            for (int p = start; p + 2 * dim < end; p += 2 * dim) {
                double[] arc = linearizeArc(ordinates[p], ordinates[p + 1], ordinates[p + dim], ordinates[p + dim + 1],
                        ordinates[p + 2 * dim], ordinates[p + 2 * dim + 1], false, ARC_SEGMENTS);
                // Consecutive arcs share an end point, so each arc after the first drops its first
                // pair.
                for (int a = xy.isEmpty() ? 0 : 2; a < arc.length; a++) {
                    xy.add(arc[a]);
                }
            }
        } else {
            // Only x and y are kept; further dimensions are skipped by the stride of dim.
            for (int p = start; p + dim <= end; p += dim) {
                xy.add(ordinates[p]);
                xy.add(ordinates[p + 1]);
            }
        }
        double[] result = new double[xy.size()];
        for (int r = 0; r < result.length; r++) {
            result[r] = xy.get(r);
        }
        return result;
    }

    /**
     * The rings or lines of the geometry as x,y pairs made of straight segments, each with the
     * element type it stands under (the compound's type for the parts of a compound element).
     */
    private List<double[]> linearParts(List<Integer> etypes) {
        List<double[]> parts = new ArrayList<>();
        if (elemInfo == null) {
            return parts;
        }
        int n = elemInfo.length / 3;
        int i = 0;
        while (i < n) {
            int etype = elemInfo[3 * i + 1];
            if (etype == 4 || etype % 1000 == 5) {
                int subs = elemInfo[3 * i + 2];
                List<Double> xy = new ArrayList<>();
                for (int s = i + 1; s <= i + subs && s < n; s++) {
                    // a sub-element ends at the first ordinate of the next, which it shares
                    int end = s + 1 < n ? elemInfo[3 * (s + 1)] - 1 + (s < i + subs ? dim : 0) : ordinates.length;
                    double[] part = linearXY(s, Math.min(end, ordinates.length));
                    // From the second part on, the first pair is dropped because it repeats the
                    // previous part's last point.
                    for (int a = xy.isEmpty() ? 0 : 2; a < part.length; a++) {
                        xy.add(part[a]);
                    }
                }
                double[] ring = new double[xy.size()];
                for (int r = 0; r < ring.length; r++) {
                    ring[r] = xy.get(r);
                }
                parts.add(ring);
                etypes.add(etype);
                i += subs + 1;
            } else {
                int end = i + 1 < n ? elemInfo[3 * (i + 1)] - 1 : ordinates.length;
                if (etype != 0) {
                    parts.add(linearXY(i, end));
                    etypes.add(etype);
                }
                i++;
            }
        }
        return parts;
    }

    /**
     * The minimum bounding rectangle.
     *
     * @return the lowest value of each dimension, then the highest (minX, minY, maxX, maxY for two
     *         dimensions); arcs and circles are bounded by their curve
     */
    public double[] getMBR() {
        double[] mbr = new double[2 * dim];
        // Starts from infinities so any first value replaces them; a geometry with neither
        // SDO_POINT nor ordinates keeps them.
        Arrays.fill(mbr, 0, dim, Double.POSITIVE_INFINITY);
        Arrays.fill(mbr, dim, 2 * dim, Double.NEGATIVE_INFINITY);
        if (hasPointType()) {
            double[] point = getPoint();
            for (int d = 0; d < dim; d++) {
                mbr[d] = Math.min(mbr[d], point[d]);
                mbr[dim + d] = Math.max(mbr[dim + d], point[d]);
            }
        }
        if (ordinates != null) {
            // NURBS curves are bounded by points sampled on the curve rather than by their control
            // points.
            JGeometry plain = getNurbsApprox(this);
            for (int p = 0; p + dim <= plain.ordinates.length; p += dim) {
                for (int d = 0; d < dim; d++) {
                    mbr[d] = Math.min(mbr[d], plain.ordinates[p + d]);
                    mbr[dim + d] = Math.max(mbr[dim + d], plain.ordinates[p + d]);
                }
            }
            // curves bulge beyond their vertices
            if (elemInfo != null) {
                for (double[] part : plain.linearParts(new ArrayList<>())) {
                    for (int p = 0; p + 1 < part.length; p += 2) {
                        // The curve points widen only x and y; other dimensions come from the
                        // vertices alone.
                        mbr[0] = Math.min(mbr[0], part[p]);
                        mbr[1] = Math.min(mbr[1], part[p + 1]);
                        mbr[dim] = Math.max(mbr[dim], part[p]);
                        mbr[dim + 1] = Math.max(mbr[dim + 1], part[p + 1]);
                    }
                }
            }
        }
        return mbr;
    }

    private boolean isNurbs() {
        if (elemInfo == null) {
            return false;
        }
        for (int t = 0; t + 2 < elemInfo.length; t += 3) {
            // A line element (2) with interpretation 3 is a NURBS curve.
            if (elemInfo[t + 1] == 2 && elemInfo[t + 2] == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether this point lies inside the polygons of the given geometry, or within the tolerance
     * of one of their rings. Longitude and latitude are compared as plane coordinates.
     *
     * @param area      the geometry whose polygons are tested
     * @param tolerance the distance within which a point on a boundary counts as inside
     * @param geodetic  whether the coordinates are longitude and latitude
     * @throws IllegalArgumentException if this geometry is not a point
     */
    public boolean isInside(JGeometry area, double tolerance, boolean geodetic) {
        double[] point = getPoint();
        if (gtype != GTYPE_POINT || point == null) {
            throw new IllegalArgumentException("Only a point can be tested for being inside");
        }
        List<Integer> etypes = new ArrayList<>();
        List<double[]> rings = area.linearParts(etypes);
        boolean inside = false;
        for (int r = 0; r < rings.size(); r++) {
            int etype = etypes.get(r);
            double[] ring = rings.get(r);
            // Lines and other element types give no area; 1007 solids are skipped as well.
            if (etype % 10 != 3 && etype % 10 != 5) {
                continue;
            }
            // A point within the tolerance of any ring boundary counts as inside, even when that
            // ring is a hole.
            if (distanceToRing(point[0], point[1], ring) <= tolerance) {
                return true;
            }
            // Rings are taken in element order: an exterior ring (1003, 1005) can set the flag,
            // and a later interior ring clears it only if the point lies within it.
            if (etype / 1000 == 1) {
                inside = inside || contains(ring, point[0], point[1]);
            } else if (inside && contains(ring, point[0], point[1])) {
                // in a hole of the polygon
                inside = false;
            }
        }
        return inside;
    }

    /**
     * Whether the two geometries share a point: a point of one lies inside a polygon of the
     * other, or their boundaries come within the tolerance of each other. Longitude and latitude
     * are compared as plane coordinates.
     */
    public boolean anyInteract(JGeometry other, double tolerance, boolean geodetic) {
        List<double[]> mine = linearOrPoints();
        List<double[]> theirs = other.linearOrPoints();
        for (double[] part : theirs) {
            // Only the first pair of each part is tested for being inside; a line lying wholly
            // within the other geometry is found by its first vertex.
            if (new JGeometry(part[0], part[1], srid).isInside(this, tolerance, geodetic)) {
                return true;
            }
        }
        for (double[] part : mine) {
            if (new JGeometry(part[0], part[1], other.srid).isInside(other, tolerance, geodetic)) {
                return true;
            }
        }
        for (double[] a : mine) {
            for (double[] b : theirs) {
                for (int i = 0; i + 1 < a.length; i += 2) {
                    for (int j = 0; j + 1 < b.length; j += 2) {
                        // At the last pair of a part there is no next point, so the distance is
                        // taken from that point alone.
                        boolean aSegment = i + 3 < a.length;
                        boolean bSegment = j + 3 < b.length;
                        double distance = aSegment
                                ? CompJGeom.distToLine(b[j], b[j + 1], a[i], a[i + 1], a[i + 2], a[i + 3])
                                : CompJGeom.distToPoint(b[j], b[j + 1], a[i], a[i + 1]);
                        if (bSegment) {
                            distance = Math.min(distance, CompJGeom.distToLine(a[i], a[i + 1], b[j], b[j + 1], b[j + 2], b[j + 3]));
                        }
                        // Segments that cross without any vertex near the other one are caught by
                        // the crossing test.
                        if (distance <= tolerance || aSegment && bSegment && CompJGeom.lineLineIntersect(a[i], a[i + 1],
                                a[i + 2], a[i + 3], b[j], b[j + 1], b[j + 2], b[j + 3], null)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The lines and rings of the geometry as x,y pairs of straight segments, and each point as a
     * pair of its own.
     */
    private List<double[]> linearOrPoints() {
        List<double[]> parts = new ArrayList<>();
        for (JGeometry element : getElements()) {
            if (element.gtype == GTYPE_POINT) {
                double[] point = element.getPoint();
                parts.add(new double[] {point[0], point[1]});
            } else {
                parts.addAll(getNurbsApprox(element).linearParts(new ArrayList<>()));
            }
        }
        return parts;
    }

    private static boolean contains(double[] ring, double px, double py) {
        boolean in = false;
        int n = ring.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = ring[2 * i], yi = ring[2 * i + 1], xj = ring[2 * j], yj = ring[2 * j + 1];
            // Even-odd ray casting. The half-open test on y counts a vertex on the ray only once,
            // and it never divides by zero because a horizontal edge fails it. The pair j, i
            // starts with the last and first points, so the ring is closed even if its first point
            // is not repeated.
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private static double distanceToRing(double px, double py, double[] ring) {
        double distance = Double.POSITIVE_INFINITY;
        for (int i = 0; i + 3 < ring.length; i += 2) {
            distance = Math.min(distance, CompJGeom.distToLine(px, py, ring[i], ring[i + 1], ring[i + 2], ring[i + 3]));
        }
        return distance;
    }

    // ---------------------------------------------------------------------------------------
    // Arcs and curves

    /**
     * The circle through three points.
     *
     * @return the center x, center y and radius; null if the points lie on one line
     */
    public static double[] computeArc(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Twice the signed area of the triangle of the three points; it is zero when they lie on
        // one line. The test is relative to the square of the points' spread, so it does not
        // depend on the unit of the coordinates. For (0,0), (1,1), (2,0): d = -4, scale = 1, and
        // the center is (1,0) with radius 1.
        double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
        double scale = Math.max(Math.max(Math.abs(x1 - x2), Math.abs(x3 - x2)), Math.max(Math.abs(y1 - y2), Math.abs(y3 - y2)));
        if (scale == 0 || Math.abs(d) <= 1e-12 * scale * scale) {
            return null;
        }
        double s1 = x1 * x1 + y1 * y1;
        double s2 = x2 * x2 + y2 * y2;
        double s3 = x3 * x3 + y3 * y3;
        double cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
        double cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
        return new double[] {cx, cy, Math.hypot(x1 - cx, y1 - cy)};
    }

    /**
     * The arc from the first point through the second to the third, as x,y pairs of straight
     * segments from the first point to the third.
     *
     * @param segmentsOfArc whether the count is the number of segments of this arc; otherwise it
     *                      is the number of segments a whole circle would have
     * @param count         the number of segments
     */
    public static double[] linearizeArc(double x1, double y1, double x2, double y2, double x3, double y3,
            boolean segmentsOfArc, int count) {
        double[] arc = computeArc(x1, y1, x2, y2, x3, y3);
        if (arc == null) {
            return new double[] {x1, y1, x2, y2, x3, y3};
        }
        double sweep = sweep(arc, x1, y1, x2, y2, x3, y3);
        // A whole-circle count is scaled by the share of the circle this arc sweeps: with 72, a
        // half circle gets ceil(0.5 * 72) = 36 segments, and never fewer than 2.
        int segments = segmentsOfArc ? Math.max(1, count)
                : Math.max(2, (int) Math.ceil(Math.abs(sweep) / (2 * Math.PI) * Math.max(1, count)));
        return arcPoints(arc, x1, y1, x3, y3, sweep, segments);
    }

    /**
     * The arc from the first point through the second to the third, as x,y pairs of straight
     * segments that stray from the arc by no more than the tolerance.
     *
     * @param relative whether the tolerance is a fraction of the radius
     */
    public static double[] linearizeArc(double x1, double y1, double x2, double y2, double x3, double y3,
            double tolerance, boolean relative) {
        double[] arc = computeArc(x1, y1, x2, y2, x3, y3);
        if (arc == null) {
            return new double[] {x1, y1, x2, y2, x3, y3};
        }
        double sweep = sweep(arc, x1, y1, x2, y2, x3, y3);
        double allowed = relative ? tolerance * arc[2] : tolerance;
        // a segment of angle a strays from its arc by r(1 - cos(a/2))
        double step = allowed >= arc[2] || allowed <= 0 ? Math.PI / 2 : 2 * Math.acos(1 - allowed / arc[2]);
        int segments = Math.max(2, (int) Math.ceil(Math.abs(sweep) / Math.min(step, Math.PI / 2)));
        return arcPoints(arc, x1, y1, x3, y3, sweep, segments);
    }

    /**
     * The signed angle from the first point to the third, counterclockwise positive, going the way
     * that passes the second.
     */
    private static double sweep(double[] arc, double x1, double y1, double x2, double y2, double x3, double y3) {
        // The arc runs counterclockwise from the start to the end when the middle point's
        // counterclockwise angle from the start is smaller than the end's; otherwise it runs
        // clockwise and the sweep is negative. With the start at angle 0 and the end at π/2, a
        // middle point at π/4 gives π/2, and one at π gives π/2 - 2π = -3π/2.
        double a1 = Math.atan2(y1 - arc[1], x1 - arc[0]);
        double a2 = Math.atan2(y2 - arc[1], x2 - arc[0]);
        double a3 = Math.atan2(y3 - arc[1], x3 - arc[0]);
        double ccw = normalize(a3 - a1);
        if (ccw == 0) {
            // back to the start: a whole circle
            ccw = 2 * Math.PI;
        }
        return normalize(a2 - a1) < ccw ? ccw : ccw - 2 * Math.PI;
    }

    private static double normalize(double angle) {
        double a = angle % (2 * Math.PI);
        return a < 0 ? a + 2 * Math.PI : a;
    }

    private static double[] arcPoints(double[] arc, double x1, double y1, double x3, double y3, double sweep, int segments) {
        double start = Math.atan2(y1 - arc[1], x1 - arc[0]);
        double[] points = new double[2 * (segments + 1)];
        points[0] = x1;
        points[1] = y1;
        for (int s = 1; s < segments; s++) {
            double angle = start + sweep * s / segments;
            points[2 * s] = arc[0] + arc[2] * Math.cos(angle);
            points[2 * s + 1] = arc[1] + arc[2] * Math.sin(angle);
        }
        points[2 * segments] = x3;
        points[2 * segments + 1] = y3;
        return points;
    }

    /**
     * The geometry with its NURBS curves replaced by lines through points on them; a geometry
     * with no NURBS curve is returned as it is.
     * <p>
     * A NURBS element's ordinates are the degree, the number of control points, each control
     * point (its ordinates and its weight), the number of knots and the knots.
     */
    public static JGeometry getNurbsApprox(JGeometry geometry) {
        if (!geometry.isNurbs()) {
            // The same instance comes back, not a copy.
            return geometry;
        }
        int dim = geometry.dim;
        int[] info = geometry.elemInfo;
        double[] ords = geometry.ordinates;
        List<Integer> newInfo = new ArrayList<>();
        List<Double> newOrds = new ArrayList<>();
        int n = info.length / 3;
        for (int i = 0; i < n; i++) {
            int start = info[3 * i] - 1;
            int end = i + 1 < n ? info[3 * (i + 1)] - 1 : ords.length;
            // New offsets count from 1 into the new ordinate list, since a NURBS element's
            // ordinate count changes.
            newInfo.add(newOrds.size() + 1);
            newInfo.add(info[3 * i + 1]);
            if (info[3 * i + 1] == 2 && info[3 * i + 2] == 3) {
                // The sampled points are joined by straight segments.
                newInfo.add(1);
                for (double value : nurbsPoints(ords, start, dim)) {
                    newOrds.add(value);
                }
            } else {
                newInfo.add(info[3 * i + 2]);
                for (int o = start; o < end; o++) {
                    newOrds.add(ords[o]);
                }
            }
        }
        int[] elemInfo = new int[newInfo.size()];
        for (int e = 0; e < elemInfo.length; e++) {
            elemInfo[e] = newInfo.get(e);
        }
        double[] ordinates = new double[newOrds.size()];
        for (int o = 0; o < ordinates.length; o++) {
            ordinates[o] = newOrds.get(o);
        }
        return new JGeometry(geometry.getFullGType(), geometry.srid, geometry.x, geometry.y, geometry.z, elemInfo, ordinates);
    }

    /**
     * Points along a rational B-spline curve, by the Cox-de Boor recursion.
     */
    private static double[] nurbsPoints(double[] ords, int start, int dim) {
        // The layout is degree, control point count, then each control point's dim ordinates
        // followed by its weight, then the knot count and the knots.
        int degree = (int) ords[start];
        int count = (int) ords[start + 1];
        int at = start + 2;
        double[][] control = new double[count][dim];
        double[] weights = new double[count];
        for (int c = 0; c < count; c++) {
            for (int d = 0; d < dim; d++) {
                control[c][d] = ords[at++];
            }
            weights[c] = ords[at++];
        }
        int knotCount = (int) ords[at++];
        double[] knots = Arrays.copyOfRange(ords, at, at + knotCount);
        // The curve is defined between knots[degree] and knots[count]. The knot vector must hold
        // at least count + degree + 1 knots for the recursion's indices.
        double low = knots[degree];
        double high = knots[count];
        // Eight samples per control point, at least 2: four control points give 32 segments, 33
        // points.
        int samples = Math.max(2, 8 * count);
        double[] points = new double[(samples + 1) * dim];
        for (int s = 0; s <= samples; s++) {
            // The last sample is set to the end knot exactly, so rounding cannot push it past the
            // domain.
            double u = s == samples ? high : low + (high - low) * s / samples;
            double[] sum = new double[dim];
            double weightSum = 0;
            for (int c = 0; c < count; c++) {
                double basis = basis(c, degree, u, knots, high) * weights[c];
                weightSum += basis;
                for (int d = 0; d < dim; d++) {
                    sum[d] += basis * control[c][d];
                }
            }
            for (int d = 0; d < dim; d++) {
                // Where no basis is nonzero, the curve's first or last control point stands in, by
                // the end of the curve the sample is nearest.
                points[s * dim + d] = weightSum == 0 ? control[s == 0 ? 0 : count - 1][d] : sum[d] / weightSum;
            }
        }
        return points;
    }

    private static double basis(int i, int degree, double u, double[] knots, double high) {
        if (degree == 0) {
            if (u == high) {
                // the end of the curve belongs to the last span that is not empty
                return knots[i] < u && knots[i + 1] == u ? 1 : 0;
            }
            return knots[i] <= u && u < knots[i + 1] ? 1 : 0;
        }
        double left = knots[i + degree] - knots[i];
        double right = knots[i + degree + 1] - knots[i + 1];
        double value = 0;
        // Repeated knots make a zero-width span; its term is left out rather than dividing 0 by 0.
        if (left != 0) {
            value += (u - knots[i]) / left * basis(i, degree - 1, u, knots, high);
        }
        if (right != 0) {
            value += (knots[i + degree + 1] - u) / right * basis(i + 1, degree - 1, u, knots, high);
        }
        return value;
    }

    /**
     * Longitude and latitude in radians as a point on the unit sphere.
     *
     * @return x, y and z, the z axis through the poles
     */
    public static double[] jMdcgsphgcu(double[] lonLat) {
        // Longitude 0 and latitude 0 give (1, 0, 0); latitude π/2 gives (0, 0, 1) up to rounding.
        double cosLat = Math.cos(lonLat[1]);
        return new double[] {cosLat * Math.cos(lonLat[0]), cosLat * Math.sin(lonLat[0]), Math.sin(lonLat[1])};
    }

    /**
     * A polygon of one ring of straight segments.
     *
     * @param coordinates the ordinates of the ring's points, the first point repeated at the end
     * @param dimension   the number of ordinates of each point
     */
    public static JGeometry createLinearPolygon(double[] coordinates, int dimension, int srid) {
        // One exterior ring of straight segments starting at offset 1; the gtype carries the given
        // dimension.
        return new JGeometry(dimension * 1000 + GTYPE_POLYGON, srid, new int[] {1, 1003, 1}, coordinates);
    }

    // ---------------------------------------------------------------------------------------
    // The database's object type

    /**
     * Reads an SDO_GEOMETRY value.
     */
    public static JGeometry load(STRUCT struct) throws SQLException {
        return loadJS(struct);
    }

    /**
     * Reads an SDO_GEOMETRY value: its attributes are SDO_GTYPE, SDO_SRID, SDO_POINT (x, y, z),
     * SDO_ELEM_INFO and SDO_ORDINATES.
     *
     * @return the geometry; null for a null value
     */
    public static JGeometry loadJS(Struct struct) throws SQLException {
        if (struct == null) {
            return null;
        }
        Object[] attributes = struct.getAttributes();
        // SDO_GTYPE is required; every other attribute may be null.
        if (attributes.length < 5 || attributes[0] == null) {
            throw new SQLException("Not an SDO_GEOMETRY value: " + struct.getSQLTypeName());
        }
        int gtype = (int) number(attributes[0]);
        // A null SRID is read as 0, which is written back as null.
        int srid = attributes[1] == null ? 0 : (int) number(attributes[1]);
        double x = Double.NaN;
        double y = Double.NaN;
        double z = Double.NaN;
        if (jdbc(attributes[2]) instanceof Struct) {
            Object[] point = ((Struct) jdbc(attributes[2])).getAttributes();
            // A point whose x or y is null counts as no SDO_POINT at all.
            x = point[0] == null ? Double.NaN : number(point[0]);
            y = point[1] == null ? Double.NaN : number(point[1]);
            z = point.length < 3 || point[2] == null ? Double.NaN : number(point[2]);
        }
        double[] info = numbers(attributes[3]);
        int[] elemInfo = null;
        if (info != null) {
            elemInfo = new int[info.length];
            for (int i = 0; i < info.length; i++) {
                // Element info values are whole numbers, so the narrowing keeps them as they are.
                elemInfo[i] = (int) info[i];
            }
        }
        return new JGeometry(gtype, srid, x, y, z, elemInfo, numbers(attributes[4]));
    }

    /**
     * Makes the SDO_GEOMETRY value of a geometry.
     */
    public static STRUCT store(JGeometry geometry, Connection connection) throws SQLException {
        Struct struct = storeJS(geometry, connection);
        if (struct instanceof STRUCT) {
            return (STRUCT) struct;
        }
        // Some drivers' createStruct gives a Struct of another class, which is wrapped here.
        return new STRUCT(struct, connection.unwrap(OracleConnection.class));
    }

    /**
     * Same as storeJS(geometry, connection), with the arguments in the other order.
     */
    public static Struct storeJS(Connection connection, JGeometry geometry) throws SQLException {
        return storeJS(geometry, connection);
    }

    /**
     * Makes the SDO_GEOMETRY value of a geometry, through the connection's object and collection
     * types.
     *
     * @return the value; null for a null geometry
     */
    public static Struct storeJS(JGeometry geometry, Connection connection) throws SQLException {
        if (geometry == null) {
            return null;
        }
        Object point = null;
        if (geometry.hasPointType()) {
            // z is written as null when absent, the way it is read back as NaN.
            point = connection.createStruct(SDO_POINT_TYPE, new Object[] {BigDecimal.valueOf(geometry.x),
                    BigDecimal.valueOf(geometry.y), Double.isNaN(geometry.z) ? null : BigDecimal.valueOf(geometry.z)});
        }
        Object elemInfo = null;
        Object ordinates = null;
        if (geometry.elemInfo != null) {
            OracleConnection oracleConnection = connection.unwrap(OracleConnection.class);
            Object[] info = new Object[geometry.elemInfo.length];
            for (int i = 0; i < info.length; i++) {
                info[i] = BigDecimal.valueOf(geometry.elemInfo[i]);
            }
            // Element info without ordinates is written with an empty ordinate array.
            Object[] ords = new Object[geometry.ordinates == null ? 0 : geometry.ordinates.length];
            for (int i = 0; i < ords.length; i++) {
                // BigDecimal.valueOf goes through the double's shortest decimal form, so 0.1 is
                // written as 0.1; it throws NumberFormatException for NaN or infinity.
                ords[i] = BigDecimal.valueOf(geometry.ordinates[i]);
            }
            elemInfo = oracleConnection.createOracleArray(SDO_ELEM_INFO_ARRAY, info);
            ordinates = oracleConnection.createOracleArray(SDO_ORDINATE_ARRAY, ords);
        }
        return connection.createStruct(SDO_GEOMETRY, new Object[] {BigDecimal.valueOf(geometry.getFullGType()),
                geometry.srid == 0 ? null : BigDecimal.valueOf(geometry.srid), point, elemInfo, ordinates});
    }

    /** The plain JDBC value of a Datum, other values as they are. */
    private static Object jdbc(Object value) throws SQLException {
        // Driver-specific values are turned into their standard JDBC form before the type checks.
        return value instanceof Datum ? ((Datum) value).toJdbc() : value;
    }

    /**
     * A null element fails here, since null is no Number.
     */
    private static double number(Object value) throws SQLException {
        Object plain = jdbc(value);
        if (plain instanceof Number) {
            return ((Number) plain).doubleValue();
        }
        throw new SQLException("Not a number in an SDO_GEOMETRY value: " + plain);
    }

    /** The numbers of a collection value, null for a null value. */
    private static double[] numbers(Object value) throws SQLException {
        Object plain = jdbc(value);
        if (plain == null) {
            return null;
        }
        // Accepts a JDBC array or a plain Java array; reflection reads primitive and object arrays
        // alike.
        Object elements = plain instanceof java.sql.Array ? ((java.sql.Array) plain).getArray() : plain;
        int length = java.lang.reflect.Array.getLength(elements);
        double[] numbers = new double[length];
        for (int i = 0; i < length; i++) {
            numbers[i] = number(java.lang.reflect.Array.get(elements, i));
        }
        return numbers;
    }

    @Override
    public String toString() {
        return "JGeometry (gtype=" + getFullGType() + ", srid=" + srid + ", point=(" + x + ", " + y + ", " + z
                + "), elemInfo=" + Arrays.toString(elemInfo) + ", ordinates=" + Arrays.toString(ordinates) + ")";
    }
}
