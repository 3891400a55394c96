/*
 * Builds a GeoRasterImage on a JGeoRaster read from in-memory struct attributes and a stub
 * connection, then adds a nodata mapping that starts at 3. It calls the private adjustValues twice
 * through reflection on fresh data. Each pass must turn the cell value 3 into 51, which is 17 × 3,
 * while the public mapping keeps its start of 3.0. Afterwards the private promoted mapping must
 * hold 51.0, scaled once rather than once per fetch.
 */
package oracle.spatial.georaster.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Image building from fetched data, on a GeoRaster read from in-memory metadata over a connection
 * that answers the object's lookup and nothing else.
 */
class GeoRasterImageTest {

    private static final String METADATA = "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\">"
        + "<objectInfo/><rasterInfo><cellDepth>4BIT</cellDepth></rasterInfo></georasterMetadata>";

    /** Any interface: one row on each query, 1 for numbers, "T" for text. */
    private static Object answering(Class<?> type) {
        // Each proxy has its own flag, so next alternates true, false: a result set gives one row.
        boolean[] read = { false };
        return Proxy.newProxyInstance(GeoRasterImageTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (method.getName().equals("next"))
                return read[0] = !read[0];
            if (method.getName().equals("getString") && type == SQLXML.class)
                return METADATA;
            if (result == int.class)
                return 1;
            if (result == String.class)
                return "T";
            if (result == boolean.class)
                return false;
            // Methods returning an interface get a fresh answering proxy, so chained lookups such
            // as a statement and then its result set keep working. Other types return null.
            return result.isInterface() ? answering(result) : null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void promotedNodataMappingsScaleTheSameOnEveryFetch() throws Exception {
        // The fifth attribute is the SQLXML stub whose getString returns METADATA.
        Object[] attributes = { BigDecimal.valueOf(20001), null, "RDT", BigDecimal.ONE, answering(SQLXML.class) };
        Struct struct = new Struct() {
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
        GeoRasterImage image = new GeoRasterImage(new JGeoRaster(struct, (Connection) answering(OracleConnection.class)));
        image.addNodataMapping(3, 5.0, false);
        // adjustValues is private, so it is looked up by its exact parameter types and made
        // accessible.
        Method adjustValues = GeoRasterImage.class.getDeclaredMethod("adjustValues", byte[].class, boolean.class);
        adjustValues.setAccessible(true);

        // Fresh data {3} on each pass shows the second fetch scaling exactly like the first. The
        // public mapping must still start at 3.0 after each pass.
        for (int fetch = 0; fetch < 2; fetch++) {
            byte[] data = { 3 };
            adjustValues.invoke(image, data, true);
            assertEquals(51, data[0]);
            assertEquals(3.0, ((GeoRasterImage.NodataMapping) image.getNodataMapping().get(0)).m_nodata_start);
        }
        // the image of the second fetch is built with the value scaled once
        Field scaled = GeoRasterImage.class.getDeclaredField("m_promotedNodataMapping");
        scaled.setAccessible(true);
        // 51.0, not 51 × 17, proves the promoted start was scaled once across both fetches.
        assertEquals(51.0, ((Vector<GeoRasterImage.NodataMapping>) scaled.get(image)).get(0).m_nodata_start);
    }
}
