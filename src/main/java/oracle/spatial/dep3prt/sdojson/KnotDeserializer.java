/*
 * Reads a knot from JSON by loading the whole value as a tree and checking it before building a
 * KnotImpl. The parser's codec must be an ObjectMapper for the cast in deserialize to succeed.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

class KnotDeserializer extends StdDeserializer<Knot> {


    KnotDeserializer() {
        super(Geometry.class);
    }

    @Override
    public Knot deserialize(JsonParser jp, DeserializationContext cxt)
            throws IOException, JsonProcessingException {
        ObjectMapper mapper = (ObjectMapper) (Object) jp.getCodec();
        JsonNode rootNode = mapper.readTree(jp);
        return parseKnot(rootNode, jp, mapper);
    }

    private Knot parseKnot(JsonNode node, JsonParser jp, ObjectMapper mapper)
            throws  JsonProcessingException {
        // Malformed input surfaces as IllegalArgumentException rather than a Jackson exception.
        if (node.isObject() == false) {
            throw new IllegalArgumentException("Invalid knot " + node);
        }
        JsonNode value =  node.get("value");
        JsonNode multiplicity =  node.get("multiplicity");
        if (value == null || multiplicity == null) {
            throw new IllegalArgumentException("Malformed knot, value or multiplicity missing " + node);
        } else if (value.isDouble() == false || multiplicity.isInt() == false) {
            throw new IllegalArgumentException("Malformed knot, value should be double, multiplicity should be int " + node);
        } else
            return new KnotImpl(value.asDouble(), multiplicity.asInt());
    }
}
