/*
 * Converts JGeometry objects to GeoJSON and to SDO JSON with SdoGeomJSON and back again, checking
 * that the type, the element info and the ordinates survive. Element info is read in triplets of
 * starting ordinate, element type and interpretation. SDO JSON brings back the SRID it was written
 * with, GeoJSON comes back as 8307, and an unknown shape raises IllegalArgumentException.
 */
package oracle.spatial.dep3prt.sdojson;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import oracle.spatial.geometry.JGeometry;

/**
 * Geometries written as GeoJSON and SDO JSON and read back.
 */
class SdoGeomJSONTest {

    /** A square of WGS 84 with a square hole. */
    private static final JGeometry POLYGON = new JGeometry(2003, 4326, new int[] {1, 1003, 1, 11, 2003, 1},
        new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2});

    @Test
    void polygonWithHoleRoundTrips() throws IOException {
        String geoJson = POLYGON.toGeoJson();
        assertEquals("{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[10,0],[10,10],[0,10],[0,0]],"
            + "[[2,2],[2,4],[4,4],[4,2],[2,2]]]}", geoJson);
        String sdoJson = SdoGeomJSON.toSdoGeomJson(POLYGON, new Rsid(4326));
        // SDO JSON writes ordinates as doubles, such as 0.0, where the GeoJSON above wrote 0.
        assertTrue(sdoJson.startsWith("{\"srid\":4326,\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0.0,0.0],"), sdoJson);

        for (String json : new String[] {sdoJson, geoJson}) {
            JGeometry back = SdoGeomJSON.toJGeometry(json);
            assertEquals(2003, back.getFullGType());
            assertArrayEquals(POLYGON.getElemInfo(), back.getElemInfo());
            assertArrayEquals(POLYGON.getOrdinatesArray(), back.getOrdinatesArray());
        }
        assertEquals(4326, SdoGeomJSON.toJGeometry(sdoJson).getSRID());
        // GeoJSON carries no reference system: it is WGS 84 longitude and latitude
        assertEquals(8307, SdoGeomJSON.toJGeometry(geoJson).getSRID());
    }

    @Test
    void otherElementsRoundTrip() throws IOException {
        // Among these are a circle through three points (interpretation 4), a compound line made
        // of a straight segment from (0,0) to (1,0) and an arc through (2,1) to (3,0), a 2007
        // multipolygon of two rectangles each given by two corners, and a 2005 cluster of three
        // points.
        JGeometry[] geometries = {
            new JGeometry(1.5, 2.5, 8307),
            new JGeometry(1, 2, 3, 4, 0),
            new JGeometry(2003, 0, new int[] {1, 1003, 4}, new double[] {0, -1, 1, 0, 0, 1}),
            new JGeometry(2002, 0, new int[] {1, 4, 2, 1, 2, 1, 3, 2, 2}, new double[] {0, 0, 1, 0, 2, 1, 3, 0}),
            new JGeometry(2007, 0, new int[] {1, 1003, 3, 5, 1003, 3}, new double[] {0, 0, 1, 1, 5, 5, 6, 6}),
            new JGeometry(2005, 0, new int[] {1, 1, 3}, new double[] {0, 0, 1, 1, 2, 2}),
        };
        for (JGeometry geometry : geometries) {
            String json = SdoGeomJSON.toSdoGeomJson(geometry, new Rsid(geometry.getSRID()));
            JGeometry back = SdoGeomJSON.toJGeometry(json);
            assertEquals(geometry.getFullGType(), back.getFullGType(), json);
            assertArrayEquals(geometry.getElemInfo(), back.getElemInfo(), json);
            // A point keeps its coordinates in the point array rather than the ordinates, so each
            // side is compared from whichever array holds the data.
            assertArrayEquals(geometry.isPoint() ? geometry.getPoint() : geometry.getOrdinatesArray(),
                geometry.isPoint() ? back.getPoint() : back.getOrdinatesArray(), json);
        }
        assertThrows(IllegalArgumentException.class, () -> SdoGeomJSON.toJGeometry("{\"nosuchshape\":{}}"));
    }

    @Test
    void circleByCenterAndRadiusBoundsAPolygon() throws IOException {
        JGeometry circle = SdoGeomJSON.toJGeometry("{\"polygon\":{\"boundary\":[{\"circle\":{\"center\":[1,1],\"radius\":2}}]}}");
        // The centre-and-radius form is stored as a circle through three points, with
        // interpretation 4.
        assertArrayEquals(new int[] {1, 1003, 4}, circle.getElemInfo());
    }

    @Test
    void geoJsonOfOnePointMultipointAndOfLineWithMeasures() {
        // This is a multipoint holding one point, {1,1,1}; its GeoJSON has a space after the
        // comma.
        assertEquals("{\"type\":\"MultiPoint\",\"coordinates\":[[1, 2]]}",
            new JGeometry(2005, 0, new int[] {1, 1, 1}, new double[] {1, 2}).toGeoJson());
        // Gtype 4402 has four dimensions with the measure in the fourth, so the 9s are dropped and
        // each position keeps x, y and z.
        assertEquals("{\"type\":\"LineString\",\"coordinates\":[[0,1,2],[3,4,5]]}",
            new JGeometry(4402, 0, new int[] {1, 2, 1}, new double[] {0, 1, 2, 9, 3, 4, 5, 9}).toGeoJson());
    }
}
