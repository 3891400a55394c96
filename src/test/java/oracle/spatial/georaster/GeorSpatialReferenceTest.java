/*
 * Round-trips a GCP georeference through GeorSpatialReference. The reference is written into slot
 * 28 of a 29-slot struct, read back with loadJS, and written out again, and the result is then
 * inspected. CONNECTION is a dynamic proxy whose struct and array factories only wrap the values
 * they are given, so the written attributes can be read straight back.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Struct;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

/**
 * A spatial reference as it is written to and read from its database type, over an in-memory
 * connection that only builds the values.
 */
class GeorSpatialReferenceTest {

    /** A connection whose structs and arrays hold the values they are given. */
    private static final OracleConnection CONNECTION = (OracleConnection) Proxy.newProxyInstance(
        GeorSpatialReferenceTest.class.getClassLoader(), new Class<?>[] { OracleConnection.class }, (proxy, method, args) -> {
            // The factory methods take a type name first and the values second, hence args[1].
            // unwrap returns the proxy itself, so code unwrapping the connection keeps this stub.
            // Other calls return null.
            switch (method.getName()) {
            case "createStruct":
                return struct((Object[]) args[1]);
            case "createARRAY":
                // createARRAY wraps the array stub in ARRAY, while createOracleArray returns the
                // stub itself.
                return new ARRAY(array((Object[]) args[1]));
            case "createOracleArray":
                return array((Object[]) args[1]);
            case "unwrap":
                return proxy;
            default:
                return null;
            }
        });

    /**
     * Both getAttributes overloads return the array passed in, and the type map is ignored.
     */
    private static Struct struct(Object[] attributes) {
        return new Struct() {
            public String getSQLTypeName() {
                return null;
            }

            public Object[] getAttributes() {
                return attributes;
            }

            public Object[] getAttributes(Map<String, Class<?>> map) {
                return attributes;
            }
        };
    }

    /**
     * Only getArray is answered, with the given elements. Every other Array method returns null.
     */
    private static Array array(Object[] elements) {
        return (Array) Proxy.newProxyInstance(GeorSpatialReferenceTest.class.getClassLoader(), new Class<?>[] { Array.class },
            (proxy, method, args) -> method.getName().equals("getArray") ? elements : null);
    }

    @Test
    void storedGcpGeoreferenceIsReadBack() throws Exception {
        GCPPoint point = new GCPPoint(SpatialReferenceInfo.GCPPOINT_TYPE_CONTROLPOINT, 2, 2);
        point.setID("1");
        point.setRow(10);
        point.setColumn(20);
        point.setX(-71.5);
        point.setY(42.25);
        Vector<GCPPoint> points = new Vector<GCPPoint>();
        points.add(point);
        GCPGeoreference gcps = new GCPGeoreference(SpatialReferenceInfo.GEOREFERENCE_TYPE_AFFINE);
        gcps.addGCPs(points);
        // Only slot 28 is filled, and the other 28 slots stay null.
        Object[] stored = new Object[29];
        stored[28] = gcps.toSTRUCT(CONNECTION);

        // loadJS reads the stored struct, and toSTRUCT writes it back through the same stub
        // connection.
        Object[] written = GeorSpatialReference.loadJS(struct(stored)).toSTRUCT(CONNECTION).getAttributes();

        assertNotNull(written[28]);
        Object[] gcp = ((Struct) written[28]).getAttributes();
        // Expected: the type name "Affine", and the point structs in the array at attribute 2. The
        // point's ID sits at attribute 0, and its Y value 42.25 sits at index 1 of the array at
        // attribute 6.
        assertEquals("Affine", gcp[0]);
        Object[] pointAttributes = ((Struct) ((Object[]) ((Array) gcp[2]).getArray())[0]).getAttributes();
        assertEquals("1", pointAttributes[0]);
        assertEquals(42.25, ((Number) ((Object[]) ((Array) pointAttributes[6]).getArray())[1]).doubleValue());
    }
}
