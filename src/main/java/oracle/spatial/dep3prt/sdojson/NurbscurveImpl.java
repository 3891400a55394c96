/*
 * Represents a single NURBS curve segment built from a degree, control points and knots. The
 * positional accessors work on control points rather than on points evaluated along the curve. The
 * first and last positions, the data point count and each data point all come from the weighted
 * point of a control point. The JSON creator delegates to the main constructor with no reference
 * system, and the coordinate dimension is taken from the first control point.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GeometrySerializer.class)
public class NurbscurveImpl extends GeomObject implements Nurbscurve {

    private int degree;
    private Controlpoint[] controlpoints;
    private Knot[] knots;
    
    
    /**
     * The arrays are kept as passed. The dimension is read from control point 0, so controlpoints
     * must hold at least one element.
     */
    public NurbscurveImpl(int degree, Controlpoint[] controlpoints, Knot[] knots, RsidRef rsref) {
        this.degree = degree;
        this.controlpoints = controlpoints;
        this.knots = knots;
        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    @JsonCreator
    public NurbscurveImpl(@JsonProperty("degree") int degree,
                          @JsonProperty("controlpoints") Controlpoint[] controlpoints,
                          @JsonProperty("knots") Knot[] knots) {
        this(degree, controlpoints, knots, null);
    }

    public int getDegree() {
        return degree;
    }

    public Controlpoint[] getControlpoints() {
        return controlpoints;
    }

    public Knot[] getKnots() {
        return knots;
    }

    @Override
    public Directposition firstPosition() {
        return controlpoints[0].weightedpoint();
    }

    @Override
    public Directposition lastPosition() {
        // Returns the last control point, for example index 3 when there are four control points,
        // not a point evaluated on the curve.
        return controlpoints[controlpoints.length-1].weightedpoint();
    }

    @Override
    public int numSegments() {
        return 1;
    }

    @Override
    public Segment segment(int i) {
        if (i != 0) {
            // Only index 0 names this single segment. Other indexes throw
            // IndexOutOfBoundsException, whereas Line throws IllegalArgumentException.
            throw new IndexOutOfBoundsException("Nurbscurve is one segment");
        }
        return this;
    }

    @Override
    public List<Segment> segments() {
        return Collections.singletonList(this);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.SPLINECURVE;
    }

    @Override
    public CurveInterpolation interpolation() {
        return CurveInterpolation.NURBS;
    }

    @Override
    public DirectpositionArray datapoints() {  // CAUTION: builds a new array on every call
        // Holds one position per control point in the same order, so its length matches
        // numDatapoints().
        Directposition[] directpositions = new Directposition[controlpoints.length];
        for (int i = 0; i<directpositions.length; i++) {
            directpositions[i] = controlpoints[i].weightedpoint();
        }
        return new DirectpositionArray(directpositions, false);
    }

    @Override
    public int numDatapoints() {
        return controlpoints.length;
    }

    @Override
    public Directposition datapoint(int i) {
        return controlpoints[i].weightedpoint();
    }

    @Override
    public int degree() {
        return degree;
    }

    @Override
    public int numControlpoints() {
        return controlpoints.length;
    }

    @Override
    public Controlpoint controlpoint(int i) {
        return controlpoints[i];
    }

    @Override
    public int numKnots() {
        return knots.length;
    }

    @Override
    public Knot knot(int i) {
        return knots[i];
    }

    @Override
    int actualCoordinateDimension() {
        // Counts the ordinates of the first weighted point, for example 2 for an x,y control
        // point.
        return controlpoints[0].weightedpoint().ords().length;
    }
}
