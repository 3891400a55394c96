/*
 * serialize first decides, through the RsidRef shared across the geometry tree, whether the value
 * is that tree's root. writeGeometry then opens an object and writes the reference system only for
 * the root. writeBody chooses the output form by testing the value's type in a fixed order. For
 * nested members it calls writeGeometry again with root false, so each part becomes its own object
 * holding only its kind field. The instanceof checks run top to bottom, so a value that matches
 * several types takes the first branch; moving a branch changes the output.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * Writes a geometry as SDO JSON, the form {@link GeometryDeserializer} reads: an object whose field
 * names the kind of geometry ("point", "line", "polygon", ...). The root geometry of a tree also
 * writes its reference system ("srid", "rsid") and any dimensions other than two; the geometries
 * inside it are written as objects of their own, without these.
 */
public class GeometrySerializer extends StdSerializer<Geometry> {

    public GeometrySerializer() {
        super(Geometry.class);
    }

    @Override
    public void serialize(Geometry value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Only a GeomObject carries a shared reference; any other Geometry gets null here and is
        // treated as a root.
        RsidRef ref = value instanceof GeomObject ? ((GeomObject) value).getRsidRef() : null;
        // A value is the root when it has no reference, when its reference names no root yet, or
        // when it is that root. A child handed to the mapper on its own therefore writes no "srid"
        // or dimensions.
        boolean root = ref == null || ref.getRootGeometry() == null || ref.getRootGeometry() == value;
        writeGeometry(value, gen, root);
    }

    /**
     * The root flag only decides whether the reference system is written. Every recursive call
     * from writeBody passes false.
     */
    private void writeGeometry(Geometry value, JsonGenerator gen, boolean root) throws IOException {
        gen.writeStartObject();
        if (root) {
            writeRsid(value, gen);
        }
        writeBody(value, gen);
        gen.writeEndObject();
    }

    /**
     * The reference system of the root: its SRID (none for 0), its name where that is not the SRID itself,
     * and the dimensions where they are not the plain two.
     */
    private static void writeRsid(Geometry value, JsonGenerator gen) throws IOException {
        Rsid rsid = value.getRsid();
        if (rsid != null) {
            // A null SRID and an SRID of 0 both leave out the "srid" field.
            if (rsid.srid() != null && rsid.srid() != 0) {
                gen.writeNumberField("srid", rsid.srid());
            }
            // The name is written only when there is no SRID, or when its text differs from the
            // SRID's digits. For example, SRID 8307 with the name "8307" writes only "srid": 8307.
            if (rsid.jsonRsid() != null && (rsid.srid() == null || !rsid.jsonRsid().equals(rsid.srid().toString()))) {
                gen.writeStringField("rsid", rsid.jsonRsid());
            }
        }
        int coordinateDimension = value.coordinateDimension();
        int spatialDimension = value.spatialDimension();
        // The dimensions are written as a pair when either one is not 2. A 3D geometry writes 3
        // and 3; three ordinates with a spatial dimension of 2 write 3 and 2.
        if (coordinateDimension != 2 || spatialDimension != 2) {
            gen.writeNumberField("coordinatedimension", coordinateDimension);
            gen.writeNumberField("spatialdimension", spatialDimension);
        }
    }

    /**
     * The field that names the geometry, with its value.
     */
    private void writeBody(Geometry value, JsonGenerator gen) throws IOException {
        // A TransientSegment has no SDO JSON form of its own, so it is rejected before any other
        // type test.
        if (value instanceof TransientSegment) {
            throw new IllegalStateException("Internal error (unexpected TransientSegment). Possible nested compoundcurve");
        } else if (value instanceof Point) {
            Point point = (Point) value;
            gen.writeObjectFieldStart("point");
            // The position is written as a bare array of ordinates under "directposition". The
            // orientation follows only when it is present.
            writePosition("directposition", point.directposition(), gen);
            if (point.orientation() != null) {
                writePosition("orientation", point.orientation(), gen);
            }
            writeOptimized(point.isOptimized(), gen);
            gen.writeEndObject();
        } else if (value instanceof Multipoint) {
            gen.writeObjectFieldStart("multipoint");
            writePositions("datapoints", ((Multipoint) value).datapoints(), gen);
            gen.writeEndObject();
        } else if (value instanceof Circle) {
            // three points on the circumference
            Circle circle = (Circle) value;
            gen.writeObjectFieldStart("circle");
            gen.writeArrayFieldStart("datapoints");
            // A circle is always written as exactly three points, taken through datapoint(0) to
            // datapoint(2).
            for (int i = 0; i < 3; i++) {
                writeOrdinates(circle.datapoint(i), gen);
            }
            gen.writeEndArray();
            gen.writeEndObject();
        } else if (value instanceof Rectangle) {
            gen.writeObjectFieldStart("rectangle");
            writePositions("datapoints", ((Rectangle) value).extremecorners(), gen);
            gen.writeEndObject();
        } else if (value instanceof Nurbscurve) {
            writeNurbs((Nurbscurve) value, gen);
        } else if (value instanceof Line) {
            Line line = (Line) value;
            // CIRCULAR interpolation gives "circularstring"; any other interpolation gives "line".
            gen.writeObjectFieldStart(line.interpolation() == CurveInterpolation.CIRCULAR ? "circularstring" : "line");
            writePositions("datapoints", line.datapoints(), gen);
            gen.writeEndObject();
        } else if (value instanceof Curve) {
            // Unlike most kinds, "compoundcurve" holds an array directly. Each segment inside it
            // is a full object with its own "line" or "circularstring" field.
            gen.writeArrayFieldStart("compoundcurve");
            for (Segment segment : ((Curve) value).segments()) {
                writeGeometry(segment, gen, false);
            }
            gen.writeEndArray();
        } else if (value instanceof Polygon) {
            gen.writeObjectFieldStart("polygon");
            gen.writeArrayFieldStart("boundary");
            for (Curve boundary : ((Polygon) value).boundaries()) {
                writeGeometry(boundary, gen, false);
            }
            gen.writeEndArray();
            gen.writeEndObject();
        } else if (value instanceof Axisorientedbox) {
            gen.writeObjectFieldStart("box");
            writePositions("datapoints", ((Axisorientedbox) value).extremecorners(), gen);
            gen.writeEndObject();
        } else if (value instanceof Surface) {
            gen.writeObjectFieldStart("surface");
            gen.writeArrayFieldStart("polygons");
            for (Polygon polygon : ((Surface) value).polygons()) {
                writeGeometry(polygon, gen, false);
            }
            gen.writeEndArray();
            gen.writeEndObject();
        } else if (value instanceof Solid) {
            gen.writeObjectFieldStart("solid");
            gen.writeArrayFieldStart("surfaces");
            for (Surface surface : ((Solid) value).surfaces()) {
                writeGeometry(surface, gen, false);
            }
            gen.writeEndArray();
            gen.writeEndObject();
        } else if (value instanceof Multisolid) {
            gen.writeObjectFieldStart("compositesolid");
            gen.writeArrayFieldStart("solids");
            for (Solid solid : ((Multisolid) value).solids()) {
                writeGeometry(solid, gen, false);
            }
            gen.writeEndArray();
            gen.writeEndObject();
        } else if (value instanceof MulticurveImpl) {
            // MulticurveImpl is tested before the general Collection branch, so it is written as a
            // bare "multicurve" array rather than a "geometrycollection" object.
            gen.writeArrayFieldStart("multicurve");
            for (Geometry curve : ((Collection) value).geometries()) {
                writeGeometry(curve, gen, false);
            }
            gen.writeEndArray();
        } else if (value instanceof Collection) {
            gen.writeObjectFieldStart("geometrycollection");
            gen.writeArrayFieldStart("geometries");
            for (Geometry member : ((Collection) value).geometries()) {
                writeGeometry(member, gen, false);
            }
            gen.writeEndArray();
            gen.writeEndObject();
        } else {
            // Reached by any Geometry type that none of the branches above handles.
            throw new IllegalArgumentException("No SDO JSON form for " + value.getClass().getName());
        }
    }

    private static void writeNurbs(Nurbscurve nurbs, JsonGenerator gen) throws IOException {
        gen.writeObjectFieldStart("nurbscurve");
        // The fields are written in the order degree, then "controlpoints", then "knots".
        gen.writeNumberField("degree", nurbs.degree());
        gen.writeArrayFieldStart("controlpoints");
        // Each control point is wrapped twice, as {"nurbspoint": {"weightedpoint": [...],
        // "weight": w}}.
        for (int i = 0; i < nurbs.numControlpoints(); i++) {
            Controlpoint controlpoint = nurbs.controlpoint(i);
            gen.writeStartObject();
            gen.writeObjectFieldStart("nurbspoint");
            writePosition("weightedpoint", controlpoint.weightedpoint(), gen);
            gen.writeNumberField("weight", controlpoint.weight());
            gen.writeEndObject();
            gen.writeEndObject();
        }
        gen.writeEndArray();
        gen.writeArrayFieldStart("knots");
        // Each distinct knot is written once with its multiplicity, so knots 0,0,0,1 arrive here
        // as two entries, (0, 3) and (1, 1).
        for (int i = 0; i < nurbs.numKnots(); i++) {
            Knot knot = nurbs.knot(i);
            gen.writeStartObject();
            // written as a double, the form the knot reader requires
            gen.writeNumberField("value", knot.value());
            gen.writeNumberField("multiplicity", knot.multiplicity());
            gen.writeEndObject();
        }
        gen.writeEndArray();
        gen.writeEndObject();
    }

    /**
     * A null flag leaves the "optimized" field out entirely rather than writing false.
     */
    private static void writeOptimized(Boolean optimized, JsonGenerator gen) throws IOException {
        if (optimized != null) {
            gen.writeBooleanField("optimized", optimized);
        }
    }

    /**
     * The field name comes first, so the ordinate array becomes that field's value inside the
     * object that is currently open.
     */
    private static void writePosition(String name, Directposition position, JsonGenerator gen) throws IOException {
        gen.writeFieldName(name);
        writeOrdinates(position, gen);
    }

    private static void writePositions(String name, DirectpositionArray positions, JsonGenerator gen) throws IOException {
        gen.writeArrayFieldStart(name);
        for (int i = 0; i < positions.size(); i++) {
            writeOrdinates(positions.get(i), gen);
        }
        gen.writeEndArray();
    }

    private static void writeOrdinates(Directposition position, JsonGenerator gen) throws IOException {
        double[] ords = position.ords();
        // Writes every ordinate the position holds, with no padding or trimming to the geometry's
        // coordinate dimension.
        gen.writeArray(ords, 0, ords.length);
    }
}
