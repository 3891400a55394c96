/*
 * Turns JSON into a curve Geometry. deserialize reads the whole value as a tree, and parseGeometry
 * scans its members in order, returning on the first one named line, linestring, circulararc,
 * circularstring, nurbscurve or compoundcurve, skipping other names. A root that is itself a
 * coordinate array becomes a straight Line. Anything else raises UnrecognizedPropertyException
 * listing the member names seen. Compound curve parts go back through the mapper as Segment, whose
 * annotation routes them here again.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

class SegmentDeserializer extends StdDeserializer<Geometry>
{
    SegmentDeserializer() {
        super(Geometry.class);
    }

    @Override
    public Geometry deserialize(JsonParser jp, DeserializationContext ctx)
	throws IOException, JsonProcessingException, UnrecognizedPropertyException
    {
        // The parser's codec must be an ObjectMapper, since readTree and treeToValue are used on
        // it.
        ObjectMapper mapper = (ObjectMapper)(Object)jp.getCodec();
        JsonNode rootNode = mapper.readTree(jp);
        return parseGeometry(rootNode, jp, mapper);
    }

    private Geometry parseGeometry(JsonNode rootNode, JsonParser jp, ObjectMapper mapper)
        throws UnrecognizedPropertyException, JsonProcessingException
    {
        String subtype = null; // equivalent to type
        Boolean optimized = null;

        // These properties are common to all subtypes
        JsonNode optimizedNode = rootNode.get("optimized");
        // Read before the loop so it applies whatever the member order; when absent it stays null.
        if (optimizedNode != null) {
            optimized = optimizedNode.asBoolean();
        }

        Iterator<String> itor = rootNode.fieldNames();
        while (itor.hasNext()) {
            String fieldName = itor.next();
            JsonNode node = rootNode.get(fieldName);

            // Check if the value of this property looks like a coordinate
            CoordTree datapoints = null;
            // Each array member is tried as a bare coordinate array; a failure is swallowed and
            // leaves datapoints null so the cases below can try the "datapoints" form.
            if (node.isArray()) {
                try {
                    datapoints = CoordTree.parseCoordinates(node);
                } catch (IllegalArgumentException ex) {
                    // Not a coordinate
                }
            }

            switch (fieldName) {
            case "line":
            case "linestring":
                // Object form: the coordinates are parsed from it using the "datapoints" name.
                if (datapoints == null)
                    datapoints = CoordTree.parseCoordinates(node, "datapoints");
                return new Line(CurveInterpolation.LINE, datapoints,
                                null,
                                optimized);

            case "circulararc":
            case "circularstring":
                if (datapoints == null)
                    datapoints = CoordTree.parseCoordinates(node, "datapoints");
                return new Line(CurveInterpolation.CIRCULAR, datapoints,
                                null,
                                optimized);
            case "nurbscurve":
                return (Geometry)mapper.treeToValue(node, NurbscurveImpl.class);
            case "compoundcurve":
                // An array holds several segments, each deserialized separately and kept in order
                // in a TransientSegment; a non-array value is read as one Segment.
                if (node.isArray()) {
                    Segment[] segments = new Segment[node.size()];
                    for (int i=0; i < node.size(); i++) {
                        segments[i] = mapper.treeToValue(node.get(i), Segment.class);
                    }
                    return new TransientSegment(segments);
                } else {
                    return (Geometry)mapper.treeToValue(node, Segment.class);
                }
            }
        }

        // See if this is a line, represented as an array of coordinates
        Segment segment = null;
        // Reached only when no member matched; an array root has no field names, so the loop did
        // nothing for it.
        if (rootNode.isArray()) {
            try {
                CoordTree coordTree = CoordTree.parseCoordinates(rootNode);
                return new Line(CurveInterpolation.LINE, coordTree,
                                null,
                                optimized);
            } catch (IllegalArgumentException ex) {
                // Not a coordinate
            }
        }

        // Didn't match anything; see if we can explain why.
        List<Object> fieldNames = new ArrayList<Object>();
        itor = rootNode.fieldNames();
        while (itor.hasNext()) {
            fieldNames.add(itor.next());
        }
        String msg;
        if (subtype == null) {
            msg = "Unrecognized Geometry subtype";
        } else {
            msg = "Multiple geometry subtypes not allowed";
        }
        // With no names to list, as for an empty object or a non-coordinate array, the node's own
        // JSON is added to the message.
        if (fieldNames.size() == 0) {
            msg += " " + rootNode.toString();
        }
        throw new UnrecognizedPropertyException(msg, jp.getCurrentLocation(), Geometry.class, "<any>", fieldNames);
    }
}
