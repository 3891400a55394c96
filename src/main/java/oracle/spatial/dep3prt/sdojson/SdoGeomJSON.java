/*
 * toSdoGeomJson reconciles the reference system's dimensions with the JGeometry. It then rebuilds
 * the geometry as a tree: toGeometry walks the element-info triplets, and readElement, ring,
 * compound, segment and nurbs each consume one or more triplets and return the index of the next.
 * Every node shares one RsidRef, whose root is set after the tree exists; the mapper then writes
 * the tree. toJGeometry runs the other way: the mapper reads the JSON into a tree, and Elements
 * flattens it back into triplets and ordinates, building the gtype from dimension, measure
 * position and the type Elements reports. The reader and the writer mirror each other on shared
 * compound vertices, repeated NURBS knots and shell order.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.spatial.geometry.JGeometry;

/**
 * Converts between the database's geometry model ({@link JGeometry}: element triplets over a flat
 * list of ordinates) and SDO JSON, through the geometry tree of this package.
 */
public class SdoGeomJSON {

    /**
     * A single mapper serves all calls. Jackson's ObjectMapper can be shared between threads once
     * it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static entry points only, so the class is never instantiated.
     */
    private SdoGeomJSON() {
    }

    /**
     * The geometry as SDO JSON.
     *
     * @param geometry the geometry
     * @param rsid     its reference system; dimensions that differ from the geometry's are taken
     *                 from the geometry
     * @throws IllegalArgumentException if the geometry has an element that can not be read
     */
    public static String toSdoGeomJson(JGeometry geometry, Rsid rsid) {
        int dim = geometry.getDimensions();
        // With a measure (LRS) dimension, the spatial dimension is one less than the ordinate
        // count; otherwise it is the ordinate count capped at 3. For example, 4 ordinates with a
        // measure give 3, 3 ordinates with a measure give 2, and 4 ordinates without one give 3.
        int spatial = geometry.getLRMDimension() > 0 ? dim - 1 : Math.min(dim, 3);
        // A null reference system stays null. A non-null one whose dimensions disagree is replaced
        // by a copy carrying the geometry's dimensions.
        if (rsid != null && (rsid.coordinateDimension() != dim || rsid.spatialDimension() != spatial)) {
            rsid = new Rsid(rsid, spatial, dim);
        }
        // The root is unknown until the tree is built, so the reference starts with no root and is
        // completed right after.
        RsidRef ref = new RsidRef(rsid, null);
        Geometry top = toGeometry(geometry, ref);
        // Setting the root lets GeometrySerializer recognise the top node by identity and write
        // the reference system there only.
        ref.setRootGeometry(top);
        ((GeomObject) top).setRsidRef(ref);
        try {
            return MAPPER.writeValueAsString(top);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Reads SDO JSON (or GeoJSON) into a geometry.
     *
     * @throws IOException if the text is not JSON, or is no geometry
     */
    public static JGeometry toJGeometry(String json) throws IOException {
        Geometry geometry = MAPPER.readValue(json, Geometry.class);
        Rsid rsid = geometry.getRsid();
        // With no reference system or no SRID, the JGeometry gets SRID 0.
        int srid = rsid == null || rsid.srid() == null ? 0 : rsid.srid();
        int dim = geometry.coordinateDimension();
        // A 2D point without an orientation uses the compact point constructor instead of element
        // triplets.
        if (geometry instanceof Point && dim == 2 && ((Point) geometry).orientation() == null) {
            double[] ords = ((Point) geometry).directposition().ords();
            return new JGeometry(ords[0], ords[1], srid);
        }
        // Every position is written with exactly dim ordinates, whatever the positions themselves
        // hold.
        Elements elements = new Elements(dim);
        int type = elements.add(geometry);
        // When the reference system describes dim ordinates but fewer are spatial, the measure is
        // taken to be the last ordinate. For example, dim 3, lrs 3 and a type of 2 give gtype 3000
        // + 300 + 2 = 3302.
        int lrs = rsid != null && rsid.coordinateDimension() == dim && rsid.spatialDimension() < dim ? dim : 0;
        return new JGeometry(dim * 1000 + lrs * 100 + type, srid, elements.elemInfo(), elements.ordinates());
    }

    // ---------------------------------------------------------------------------------------
    // From the element triplets to the geometry tree

    private static Geometry toGeometry(JGeometry geometry, RsidRef ref) {
        int dim = geometry.getDimensions();
        int[] info = geometry.getElemInfo();
        double[] ords = geometry.getOrdinatesArray();
        // With no element info, or less than one whole triplet, the geometry is read from its
        // point field.
        if (info == null || info.length < 3) {
            return new PointImpl(new Directposition(geometry.getPoint()), null, ref, null);
        }
        List<Geometry> members = new ArrayList<>();
        // Each triplet is (1-based ordinate offset, etype, interpretation). readElement consumes
        // one or more triplets per call and returns where the next element begins.
        int n = info.length / 3;
        int i = 0;
        while (i < n) {
            i = readElement(info, ords, dim, i, ref, members);
        }
        // Reached when every triplet had etype 0.
        if (members.isEmpty()) {
            throw new IllegalArgumentException("EMPTY geometry");
        }
        switch (geometry.getType()) {
        // All single points and point clusters are merged, in order, into one multipoint.
        case JGeometry.GTYPE_MULTIPOINT: {
            List<Directposition> points = new ArrayList<>();
            for (Geometry member : members) {
                if (member instanceof Point) {
                    points.add(((Point) member).directposition());
                } else if (member instanceof Multipoint) {
                    points.addAll(Arrays.asList(((Multipoint) member).datapoints().getDirectpositionArray()));
                }
            }
            return new MultipointImpl(new DirectpositionArray(points), ref);
        }
        case JGeometry.GTYPE_MULTISOLID: {
            List<Solid> solids = new ArrayList<>();
            for (Geometry member : members) {
                // A member that is not already a Solid is cast to Surface and wrapped in a solid
                // with that one surface.
                solids.add(member instanceof Solid ? (Solid) member
                        : new SolidImpl(Collections.singletonList((Surface) member), ref));
            }
            return new MultisolidImpl(solids, ref);
        }
        // These gtypes always give a collection, even with one member. Any other gtype returns a
        // lone member itself.
        case JGeometry.GTYPE_COLLECTION:
        case JGeometry.GTYPE_MULTICURVE:
        case JGeometry.GTYPE_MULTIPOLYGON:
            return new CollectionImpl(members, ref);
        default:
            return members.size() == 1 ? members.get(0) : new CollectionImpl(members, ref);
        }
    }

    /**
     * Reads the element at the triplet, with the triplets that belong to it, into members.
     *
     * @return the index of the next triplet
     */
    private static int readElement(int[] info, double[] ords, int dim, int i, RsidRef ref, List<Geometry> members) {
        int n = info.length / 3;
        int etype = info[3 * i + 1];
        int interpretation = info[3 * i + 2];
        // start converts the 1-based offset to an array index. end is the next triplet's start, or
        // the array's length after the last triplet. For example, with triplets (1,2,1) and
        // (7,2,1) and dim 2, the first element spans ords[0..6), which is three positions.
        int start = info[3 * i] - 1;
        int end = i + 1 < n ? info[3 * (i + 1)] - 1 : ords.length;
        switch (etype) {
        // Etype 0 elements are skipped and add no member.
        case 0:
            return i + 1;
        case 1:
            // Interpretation 0 is the orientation of the point read just before it. That point is
            // rebuilt with the orientation, and when the previous member is not a Point the
            // orientation is dropped.
            if (interpretation == 0) {
                // the orientation of the point before
                Geometry last = members.isEmpty() ? null : members.get(members.size() - 1);
                if (last instanceof Point) {
                    members.set(members.size() - 1, new PointImpl(((Point) last).directposition(),
                            new Directposition(ords, start, dim), ref, null));
                }
            } else if (interpretation == 1) {
                members.add(new PointImpl(new Directposition(ords, start, dim), null, ref, null));
            } else {
                members.add(new MultipointImpl(positions(ords, start, end, dim), ref));
            }
            return i + 1;
        case 2:
            members.add(segment(info, ords, dim, i, end, ref));
            return i + 1;
        // The interpretation counts the sub-element triplets that follow the header, so the header
        // at i with 3 parts makes the next element start at i + 4.
        case 4: {
            members.add(compound(info, ords, dim, i, ref));
            return i + interpretation + 1;
        }
        // An exterior ring, together with the run of interior rings (2003 or 2005) right after it,
        // forms one polygon. The run ends at the first triplet of any other etype.
        case 1003:
        case 1005: {
            List<Curve> rings = new ArrayList<>();
            int next = ring(info, ords, dim, i, ref, rings);
            while (next < n && (info[3 * next + 1] == 2003 || info[3 * next + 1] == 2005)) {
                next = ring(info, ords, dim, next, ref, rings);
            }
            members.add(new PolygonImpl(rings.toArray(new Curve[0]), ref));
            return next;
        }
        // The interpretation gives the number of polygons. Each recursive call consumes one
        // polygon's exterior and interior rings, and next < n stops at the end of the array.
        case 1006: {
            List<Geometry> polygons = new ArrayList<>();
            int next = i + 1;
            for (int p = 0; p < interpretation && next < n; p++) {
                next = readElement(info, ords, dim, next, ref, polygons);
            }
            List<Polygon> surface = new ArrayList<>();
            for (Geometry polygon : polygons) {
                surface.add((Polygon) polygon);
            }
            members.add(new SurfaceImpl(surface, ref));
            return next;
        }
        case 1007: {
            // Interpretation 3 is a box given by two corners. DirectpositionArray's third argument
            // is the offset of the last position, so start + dim takes exactly two positions.
            if (interpretation == 3) {
                members.add(new AxisorientedboxImpl(new DirectpositionArray(ords, start, start + dim, dim), ref));
                return i + 1;
            }
            // the outer shell, then any inner shells
            List<Geometry> shells = new ArrayList<>();
            // The header triplet is followed by the outer shell (1006) and then any inner shells
            // (2006), each read as a surface.
            int next = readElement(info, ords, dim, i + 1, ref, shells);
            while (next < n && info[3 * next + 1] == 2006) {
                next = readElement(info, ords, dim, next, ref, shells);
            }
            List<Surface> surfaces = new ArrayList<>();
            for (Geometry shell : shells) {
                surfaces.add((Surface) shell);
            }
            members.add(new SolidImpl(surfaces, ref));
            return next;
        }
        case 2006: {
            // an inner shell: read as a composite surface
            int[] outer = Arrays.copyOf(info, info.length);
            outer[3 * i + 1] = 1006;
            return readElement(outer, ords, dim, i, ref, members);
        }
        default:
            throw new IllegalArgumentException("Unknown etype " + etype);
        }
    }

    /**
     * Reads a ring of a polygon into rings.
     *
     * @return the index of the next triplet
     */
    private static int ring(int[] info, double[] ords, int dim, int i, RsidRef ref, List<Curve> rings) {
        int n = info.length / 3;
        int etype = info[3 * i + 1];
        int interpretation = info[3 * i + 2];
        // Etype 1005 or 2005 marks a compound ring, which is followed by its interpretation-count
        // sub-element triplets.
        if (etype % 1000 == 5) {
            rings.add(compound(info, ords, dim, i, ref));
            return i + interpretation + 1;
        }
        int start = info[3 * i] - 1;
        int end = i + 1 < n ? info[3 * (i + 1)] - 1 : ords.length;
        switch (interpretation) {
        // Interpretation 3 is a rectangle from two corners; interpretation 4 is a circle from
        // three points (start through start + 2 * dim). Other interpretations go to segment as
        // straight lines or arcs.
        case 3:
            rings.add(new RectangleImpl(new DirectpositionArray(ords, start, start + dim, dim), ref));
            break;
        case 4:
            rings.add(new CircleImpl(new DirectpositionArray(ords, start, start + 2 * dim, dim), ref));
            break;
        default:
            rings.add(segment(info, ords, dim, i, end, ref));
            break;
        }
        return i + 1;
    }

    /**
     * A compound line or ring: its sub-elements, each ending on the first point of the next.
     */
    private static CurveImpl compound(int[] info, double[] ords, int dim, int i, RsidRef ref) {
        int n = info.length / 3;
        // The interpretation is the number of sub-elements. The whole compound ends where the
        // triplet after the last sub-element begins, or at the array's end.
        int parts = info[3 * i + 2];
        Segment[] segments = new Segment[parts];
        int last = i + parts;
        int end = last + 1 < n ? info[3 * (last + 1)] - 1 : ords.length;
        for (int s = 0; s < parts; s++) {
            int sub = i + 1 + s;
            // Adjacent sub-elements share a vertex, so each one except the last runs dim ordinates
            // past the next one's start. With dim 2 and sub-element offsets 1 and 5, the first
            // covers ords[0..6), whose last point is the second's first.
            int subEnd = sub < last ? info[3 * (sub + 1)] - 1 + dim : end;
            segments[s] = segment(info, ords, dim, sub, subEnd, ref);
        }
        return new CurveImpl(segments, ref);
    }

    /**
     * A line of straight segments, circular arcs or a NURBS curve, by the interpretation.
     */
    private static Segment segment(int[] info, double[] ords, int dim, int i, int end, RsidRef ref) {
        int start = info[3 * i] - 1;
        // The end argument is not used for interpretation 3, because the NURBS ordinates carry
        // their own counts.
        switch (info[3 * i + 2]) {
        case 1:
            return new Line(CurveInterpolation.LINE, positions(ords, start, end, dim), ref, null);
        case 2:
            return new Line(CurveInterpolation.CIRCULAR, positions(ords, start, end, dim), ref, null);
        case 3:
            return nurbs(ords, start, dim, ref);
        default:
            throw new IllegalArgumentException("Unknown interpretation " + info[3 * i + 2] + " of etype " + info[3 * i + 1]);
        }
    }

    /**
     * A NURBS curve from its ordinates: the degree, the number of control points, each control
     * point's ordinates and weight, the number of knots and the knots (a repeated knot once with
     * its multiplicity).
     */
    private static NurbscurveImpl nurbs(double[] ords, int start, int dim, RsidRef ref) {
        int at = start;
        // Counts are stored as doubles among the ordinates and truncated to int here.
        int degree = (int) ords[at++];
        int count = (int) ords[at++];
        Controlpoint[] controlpoints = new Controlpoint[count];
        for (int c = 0; c < count; c++) {
            Directposition point = new Directposition(ords, at, dim);
            at += dim;
            // Each control point's weight follows its dim ordinates.
            controlpoints[c] = new ControlpointImpl(new NurbspointImpl(point, ords[at++]));
        }
        int knotCount = (int) ords[at++];
        List<Knot> knots = new ArrayList<>();
        for (int k = 0; k < knotCount; k++) {
            double value = ords[at + k];
            int multiplicity = 1;
            // Runs of equal knot values collapse into one knot with a multiplicity. Knots
            // 0,0,0,1,1,1 become (0, 3) and (1, 3). The inner k++ plus the loop's own step moves
            // past the whole run.
            while (k + 1 < knotCount && ords[at + k + 1] == value) {
                multiplicity++;
                k++;
            }
            knots.add(new KnotImpl(value, multiplicity));
        }
        return new NurbscurveImpl(degree, controlpoints, knots.toArray(new Knot[0]), ref);
    }

    private static DirectpositionArray positions(double[] ords, int start, int end, int dim) {
        // The third argument is the offset of the last position. For start 0, end 6 and dim 2, the
        // last position is at 4, giving three positions.
        return new DirectpositionArray(ords, start, end - dim, dim);
    }

    // ---------------------------------------------------------------------------------------
    // From the geometry tree to the element triplets

    /**
     * The element triplets and ordinates of a geometry, as its parts are added.
     */
    private static final class Elements {
        private final int dim;
        /**
         * Triplets are kept flat and boxed, three entries per element, and unboxed by elemInfo.
         */
        private final List<Integer> info = new ArrayList<>();
        private final List<Double> ords = new ArrayList<>();

        Elements(int dim) {
            this.dim = dim;
        }

        /**
         * Adds a geometry.
         *
         * @return its geometry type, one of the JGeometry.GTYPE_ constants
         */
        int add(Geometry geometry) {
            if (geometry instanceof Point) {
                Point point = (Point) geometry;
                element(1, 1);
                position(point.directposition());
                if (point.orientation() != null) {
                    // The orientation follows as its own element with interpretation 0, which
                    // readElement attaches back to the preceding point.
                    element(1, 0);
                    position(point.orientation());
                }
                return JGeometry.GTYPE_POINT;
            } else if (geometry instanceof Multipoint) {
                DirectpositionArray points = ((Multipoint) geometry).datapoints();
                // The interpretation is the point count. A single-point multipoint therefore gets
                // interpretation 1, which reads back as a Point that the multipoint gtype then
                // merges.
                element(1, points.size());
                positions(points);
                return JGeometry.GTYPE_MULTIPOINT;
            } else if (geometry instanceof Circle || geometry instanceof Rectangle) {
                ring((Curve) geometry, true);
                return JGeometry.GTYPE_POLYGON;
            } else if (geometry instanceof Axisorientedbox) {
                element(1007, 3);
                positions(((Axisorientedbox) geometry).extremecorners());
                return JGeometry.GTYPE_SOLID;
            } else if (geometry instanceof Curve) {
                line((Curve) geometry);
                return JGeometry.GTYPE_CURVE;
            } else if (geometry instanceof Polygon) {
                polygon((Polygon) geometry);
                return JGeometry.GTYPE_POLYGON;
            } else if (geometry instanceof Surface) {
                // A composite surface reports the polygon gtype.
                surface((Surface) geometry, 1006);
                return JGeometry.GTYPE_POLYGON;
            } else if (geometry instanceof Solid) {
                solid((Solid) geometry);
                return JGeometry.GTYPE_SOLID;
            } else if (geometry instanceof Multisolid) {
                for (Solid solid : ((Multisolid) geometry).solids()) {
                    solid(solid);
                }
                return JGeometry.GTYPE_MULTISOLID;
            } else if (geometry instanceof Collection) {
                // Members are appended to the same triplet and ordinate lists in order. The flags
                // choose the most specific collection gtype: all points gives multipoint, all
                // curves multicurve, all polygons multipolygon. An empty collection keeps every
                // flag true and reports multipoint.
                boolean points = true;
                boolean lines = true;
                boolean polygons = true;
                for (Geometry member : ((Collection) geometry).geometries()) {
                    int type = add(member);
                    points &= type == JGeometry.GTYPE_POINT || type == JGeometry.GTYPE_MULTIPOINT;
                    lines &= type == JGeometry.GTYPE_CURVE;
                    polygons &= type == JGeometry.GTYPE_POLYGON;
                }
                return points ? JGeometry.GTYPE_MULTIPOINT : lines ? JGeometry.GTYPE_MULTICURVE
                        : polygons ? JGeometry.GTYPE_MULTIPOLYGON : JGeometry.GTYPE_COLLECTION;
            }
            throw new IllegalArgumentException("No SDO_GEOMETRY form for " + geometry.getClass().getName());
        }

        private void line(Curve curve) {
            if (curve instanceof Segment) {
                // A lone segment is one etype 2 element; any other curve becomes a compound with
                // etype 4.
                segment((Segment) curve, 2);
            } else {
                compound(curve, 4);
            }
        }

        private void polygon(Polygon polygon) {
            // The first boundary is the exterior ring (10xx) and each later one is interior
            // (20xx).
            boolean exterior = true;
            for (Curve boundary : polygon.boundaries()) {
                ring(boundary, exterior);
                exterior = false;
            }
        }

        private void ring(Curve ring, boolean exterior) {
            int base = exterior ? 1000 : 2000;
            if (ring instanceof Rectangle) {
                element(base + 3, 3);
                positions(((Rectangle) ring).extremecorners());
            } else if (ring instanceof Circle) {
                element(base + 3, 4);
                for (int p = 0; p < 3; p++) {
                    position(((Circle) ring).datapoint(p));
                }
            } else if (ring instanceof Segment) {
                segment((Segment) ring, base + 3);
            } else {
                // A ring that is neither a rectangle, a circle nor a single segment becomes a
                // compound ring, 1005 or 2005.
                compound(ring, base + 5);
            }
        }

        /**
         * A compound element: its triplet, then each segment's, the point shared by two segments
         * written once.
         */
        private void compound(Curve curve, int etype) {
            element(etype, curve.numSegments());
            boolean first = true;
            for (Segment segment : curve.segments()) {
                // Every segment after the first leaves out its first point, which equals the
                // previous segment's last.
                int skip = first ? 0 : 1;
                if (segment instanceof Nurbscurve) {
                    // A NURBS sub-element writes its full ordinate block with nothing skipped,
                    // because its layout begins with counts rather than a position.
                    element(2, 3);
                    nurbs((Nurbscurve) segment);
                } else {
                    DirectpositionArray points = segment.datapoints();
                    // The offset points dim ordinates back so the triplet starts at the shared
                    // vertex. With dim 2 and a first segment of three points (6 ordinates), the
                    // second triplet's offset is 7 - 2 = 5, which matches how compound reads
                    // sub-elements.
                    info.add(ords.size() + 1 - skip * dim);
                    info.add(2);
                    info.add(segment.interpolation() == CurveInterpolation.CIRCULAR ? 2 : 1);
                    for (int p = skip; p < points.size(); p++) {
                        position(points.get(p));
                    }
                }
                first = false;
            }
        }

        private void segment(Segment segment, int etype) {
            if (segment instanceof Nurbscurve) {
                element(etype, 3);
                nurbs((Nurbscurve) segment);
            } else {
                element(etype, segment.interpolation() == CurveInterpolation.CIRCULAR ? 2 : 1);
                positions(segment.datapoints());
            }
        }

        private void nurbs(Nurbscurve nurbs) {
            // Writes the layout nurbs reads: degree, control point count, each point with its
            // weight, knot count, then the knots.
            ords.add((double) nurbs.degree());
            ords.add((double) nurbs.numControlpoints());
            for (int c = 0; c < nurbs.numControlpoints(); c++) {
                position(nurbs.controlpoint(c).weightedpoint());
                ords.add(nurbs.controlpoint(c).weight());
            }
            int knots = 0;
            // The knot count is the sum of multiplicities, and each knot value is then repeated
            // that many times, so (0, 3) and (1, 3) write 6 followed by 0,0,0,1,1,1.
            for (int k = 0; k < nurbs.numKnots(); k++) {
                knots += nurbs.knot(k).multiplicity();
            }
            ords.add((double) knots);
            for (int k = 0; k < nurbs.numKnots(); k++) {
                for (int m = 0; m < nurbs.knot(k).multiplicity(); m++) {
                    ords.add(nurbs.knot(k).value());
                }
            }
        }

        private void surface(Surface surface, int etype) {
            // A box is always written as 1007 with interpretation 3, whatever etype is passed.
            if (surface instanceof Axisorientedbox) {
                element(1007, 3);
                positions(((Axisorientedbox) surface).extremecorners());
                return;
            }
            element(etype, surface.polygonCount());
            for (Polygon polygon : surface.polygons()) {
                polygon(polygon);
            }
        }

        private void solid(Solid solid) {
            List<Surface> surfaces = solid.surfaces();
            // A solid that is only a box is written as the box element alone. Otherwise a 1007
            // header with interpretation 1 comes first, then the outer shell as 1006 and each
            // inner shell as 2006.
            if (surfaces.size() == 1 && surfaces.get(0) instanceof Axisorientedbox) {
                surface(surfaces.get(0), 1006);
                return;
            }
            element(1007, 1);
            boolean outer = true;
            for (Surface surface : surfaces) {
                surface(surface, outer ? 1006 : 2006);
                outer = false;
            }
        }

        private void element(int etype, int interpretation) {
            // The offset is 1-based and taken before this element's ordinates are added, so
            // element must be called before its positions are written.
            info.add(ords.size() + 1);
            info.add(etype);
            info.add(interpretation);
        }

        private void positions(DirectpositionArray positions) {
            for (int p = 0; p < positions.size(); p++) {
                position(positions.get(p));
            }
        }

        private void position(Directposition position) {
            double[] values = position.ords();
            for (int d = 0; d < dim; d++) {
                // Positions with fewer ordinates than dim are padded with NaN, and ordinates
                // beyond dim are dropped.
                ords.add(d < values.length ? values[d] : Double.NaN);
            }
        }

        int[] elemInfo() {
            int[] result = new int[info.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = info.get(i);
            }
            return result;
        }

        double[] ordinates() {
            double[] result = new double[ords.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ords.get(i);
            }
            return result;
        }
    }
}
