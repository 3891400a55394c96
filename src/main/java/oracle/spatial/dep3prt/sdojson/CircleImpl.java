/*
 * Builds a circle either from three points on its circumference or from a center and radius, and
 * derives the missing pieces so both forms answer center, radius and datapoints. The three-point
 * form asks JGeometry.computeArc for the center and radius, then stores five datapoints that close
 * the ring. The center-radius form stores three points on the circle. The flag
 * specifiedCenterRadius records which form was used and decides what lastPosition returns.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using=GeometrySerializer.class)
public class CircleImpl extends GeomObject implements Circle {

    private Directposition center;
    private double radius;
    private DirectpositionArray datapoints;
    private final boolean specifiedCenterRadius;

    /**
     * Only the first two ordinates of each point feed the arc computation; higher ordinates are
     * carried into the stored points unchanged. Example: (1,0), (0,1) and (-1,0) give center (0,0)
     * and radius 1.
     */
    public CircleImpl(final DirectpositionArray points,
                      RsidRef ref) {
        specifiedCenterRadius = false;
        if (points.size() != 3) {
            throw new IllegalArgumentException("Constructor expects 3 datapoints through the circumfrence");
        }
        double[] ordsj = points.get(0).ords();
        double[] ordsk = points.get(1).ords();
        double[] ordsl = points.get(2).ords();
        // The returned array is read as center x at index 0, center y at index 1 and radius at
        // index 2.
        double[] arc = JGeometry.computeArc(ordsj[0], ordsj[1], ordsk[0], ordsk[1],
                                            ordsl[0], ordsl[1]);
        if (arc == null) {
            // no arc through the points: fall back to their centroid
            double t = (ordsj[0] + ordsk[0] + ordsl[0]) / 3;
            double u = (ordsj[1] + ordsk[1] + ordsl[1]) / 3;
            double[] centerRadius = new double[] { t, u };
            center = new Directposition(centerRadius);
            radius = Math.hypot(centerRadius[0] - ordsj[0], centerRadius[1] - ordsj[1]);
        } else {
            center = new Directposition(new double[] { arc[0], arc[1] });
            radius = arc[2];
        }

        int m = points.get(0).ords().length;

        double[] n = new double[m];
        double[] o = new double[m];

        // n starts as a copy of the second point and o as a copy of the first, so both keep every
        // ordinate beyond x and y. The loop runs to the first point's length, so the second point
        // must have at least that many ordinates.
        for (int p = 0; p < m; ++p) {
            n[p] = ordsk[p];
            o[p] = ordsj[p];
        }

        // point opposite the second datapoint, mirrored through the center
        double[] c = center.ords();
        n[0] = c[0] + (c[0] - ordsk[0]);
        n[1] = c[1] + (c[1] - ordsk[1]);
        // With the example points, n is (0,-1) and o repeats (1,0). Datapoint 4 therefore equals
        // datapoint 0, and the curve reads as closed.
        datapoints = new DirectpositionArray(ordsj, ordsk, ordsl, n, o);
        setRsidRef(ref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    /**
     * The three stored points are left of, above and right of the center; center (2,3) with radius
     * 1 gives (1,3), (2,4) and (3,3). Only two ordinates are written, so the coordinate dimension
     * becomes 2.
     */
    public CircleImpl(final Directposition center, final double radius, RsidRef ref) {
        specifiedCenterRadius = true;
        this.center = center;
        this.radius = radius;
        datapoints =
            new DirectpositionArray(new double[] {center.ords()[0] - radius,
                                                  center.ords()[1]},
                                    new double[] {center.ords()[0],
                                                  center.ords()[1] + radius},
                                    new double[] {center.ords()[0] + radius,
                                                  center.ords()[1]});
        setRsidRef(ref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    boolean specifiedCenterRadius() {
        return specifiedCenterRadius;
    }

    int actualCoordinateDimension() {
        return datapoints.get(0).ordsLength();
    }

    public boolean hasCompactDescription() {
        return true;
    }

    @Override
    public CurveInterpolation interpolation() {
        return CurveInterpolation.CIRCULAR;
    }

    public DirectpositionArray datapoints() {
        return datapoints;
    }

    public int numDatapoints() {
        return 5; // special case of circle
    }

    public Directposition datapoint(int i) {
        return datapoints.get(i);
    }

    public Directposition firstPosition() {
        return datapoints.get(0);
    }

    public Directposition lastPosition() {
        // not a typo; the first point is repeated at the end, or stands for it when only three are stored
        return specifiedCenterRadius ? datapoints.get(0) : datapoints.get(4);
    }

    public int numSegments() {
        return 1;
    }

    public Segment segment(int i) {
        if (i != 0)
            throw new IllegalArgumentException("No such segement");
        return this;
    }

    @Override
    public List<Segment> segments() {
        return Collections.singletonList(this);
    }

    public Directposition center() {
        return center;
    }

    public double radius() {
        return radius;
    }
}
