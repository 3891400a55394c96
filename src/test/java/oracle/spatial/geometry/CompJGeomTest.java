/*
 * Checks JGeometry's bounding rectangles, point-in-polygon and interaction tests, and CompJGeom's
 * distances and segment crossings, both on a plane and on the WGS 84 ellipsoid. POLYGON is a 10 by
 * 10 square with a hole spanning 2 to 4 on both axes, whose ring starts at ordinate 11.
 */
package oracle.spatial.geometry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The geometry helpers: bounding rectangles, point in polygon, distances and segment crossings.
 */
class CompJGeomTest {

    private static final CoordSysInfo PLANE = new CoordSysInfo(false, 0, 0);
    /**
     * These are the WGS 84 semi-major axis in metres and the inverse flattening; PLANE passes
     * false and zeros.
     */
    private static final CoordSysInfo WGS84 = new CoordSysInfo(true, 6378137, 298.257223563);

    /** A square with a square hole. */
    private static final JGeometry POLYGON = new JGeometry(2003, 0, new int[] {1, 1003, 1, 11, 2003, 1},
        new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2});

    @Test
    void boundsAndPointInPolygon() {
        assertArrayEquals(new double[] {0, 0, 10, 10}, POLYGON.getMBR());
        JGeometry circle = new JGeometry(2003, 0, new int[] {1, 1003, 4}, new double[] {0, -1, 1, 0, 0, 1});
        // The circle through (0,-1), (1,0) and (0,1) has its centre at the origin and a radius of
        // 1, so its box runs from -1 to 1 on both axes.
        assertArrayEquals(new double[] {-1, -1, 1, 1}, circle.getMBR(), 1e-9);

        assertTrue(new JGeometry(5, 5, 0).isInside(POLYGON, 0.0001, false));
        assertFalse(new JGeometry(3, 3, 0).isInside(POLYGON, 0.0001, false), "in the hole");
        assertFalse(new JGeometry(11, 5, 0).isInside(POLYGON, 0.0001, false));
        assertTrue(new JGeometry(10.00005, 5, 0).isInside(POLYGON, 0.0001, false), "on the boundary within the tolerance");
        assertThrows(IllegalArgumentException.class, () -> POLYGON.isInside(POLYGON, 0.0001, false));

        JGeometry crossing = new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {-5, 5, 5, 5});
        assertTrue(crossing.anyInteract(POLYGON, 0.0001, false));
        assertFalse(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {2.5, 2.5, 3.5, 3.5}).anyInteract(POLYGON, 0.0001, false));
    }

    @Test
    void distances() {
        assertEquals(5, CompJGeom.jmdDistance(new JGeometry(15, 5, 0), POLYGON, PLANE), 1e-9);
        assertEquals(0, CompJGeom.jmdDistance(new JGeometry(5, 5, 0), POLYGON, PLANE), 1e-9);
        // At (3,3) inside the hole, the nearest ring edges are at x 2 and y 2, one unit away.
        assertEquals(1, CompJGeom.jmdDistance(new JGeometry(3, 3, 0), POLYGON, PLANE), 1e-9, "to the hole's ring");
        // one degree of longitude on the equator, on the ellipsoid
        assertEquals(111319.49, CompJGeom.jmdDistance(new JGeometry(0, 0, 4326), new JGeometry(1, 0, 4326), WGS84), 0.01);

        // The boxes are 2 apart along x, from 1 to 3; the overlapping boxes in the next line give
        // 0.
        assertEquals(2, CompJGeom.MBRDistance(new double[] {0, 0, 1, 1}, new double[] {3, 0, 4, 1}, PLANE), 1e-9);
        assertEquals(0, CompJGeom.MBRDistance(new double[] {0, 0, 2, 2}, new double[] {1, 1, 4, 4}, PLANE), 1e-9);

        double[] at = new double[2];
        // The diagonals cross at (1,1), which is written into at; the calls below pass null
        // instead.
        assertTrue(CompJGeom.lineLineIntersect(0, 0, 2, 2, 0, 2, 2, 0, at));
        assertArrayEquals(new double[] {1, 1}, at, 1e-9);
        assertFalse(CompJGeom.lineLineIntersect(0, 0, 2, 2, 2, 2, 4, 0, null), "a shared end point is no crossing");
        assertFalse(CompJGeom.lineLineIntersect(0, 0, 2, 2, 1, 1, 3, 3, null), "parallel");
    }

    @Test
    void compoundRingAndNurbsCurve() {
        // a U open at the top, its exterior ring made of two line strings, with a hole in its right arm
        JGeometry u = new JGeometry(2003, 0, new int[] {1, 1005, 2, 1, 2, 1, 5, 2, 1, 19, 2003, 1}, new double[] {0, 10, 0, 0,
            10, 0, 10, 10, 7, 10, 7, 3, 3, 3, 3, 10, 0, 10, 8, 4, 8, 8, 9, 8, 9, 4, 8, 4});
        assertFalse(new JGeometry(2002, 0, new int[] {1, 2, 1}, new double[] {5, 5, 5, 9}).anyInteract(u, 0.0001, false), "in the gap");
        // degree 2, three control points (x, y, weight), six knots: a curve from (0,0) to (10,0) up to y 5
        JGeometry nurbs = new JGeometry(2002, 0, new int[] {1, 2, 3}, new double[] {2, 3, 0, 0, 1, 5, 10, 1, 10, 0, 1, 6, 0, 0, 0, 1, 1, 1});
        // With all weights 1 and knots 0,0,0,1,1,1, the curve is a quadratic Bézier. At its
        // middle, y is 0.25·0 + 0.5·10 + 0.25·0 = 5, which is the top of the box.
        assertArrayEquals(new double[] {0, 0, 10, 5}, nurbs.getMBR(), 1e-9);
    }
}
