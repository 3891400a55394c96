package oracle.spatial.dep3prt.sdojson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The segments of a compound curve met where a single segment was expected, held only until the
 * reader turns them into a curve or rejects them; it is never part of a finished geometry.
 */
public class TransientSegment extends GeomObject implements Segment {

    private final List<Segment> segments;

    public TransientSegment(Segment[] segments) {
        // A null array throws NullPointerException here. An empty one is rejected so that get(0)
        // below always exists.
        if (segments.length == 0) {
            throw new IllegalArgumentException("compoundcurve requires at least one segment");
        }
        // Arrays.asList is backed by the caller's array, so later writes to that array show
        // through this list.
        this.segments = Collections.unmodifiableList(Arrays.asList(segments));
        setCoordinateDimension(actualCoordinateDimension());
    }

    @Override
    int actualCoordinateDimension() {
        // The dimension is the ordinate count of the first segment's first position. Later
        // segments are not compared against it.
        return segments.get(0).firstPosition().ordsLength();
    }

    @Override
    public GeometryType getType() {
        return GeometryType.CURVE;
    }

    @Override
    public Directposition firstPosition() {
        return segments.get(0).firstPosition();
    }

    @Override
    public Directposition lastPosition() {
        // Segments are taken in array order, so the curve ends where the last one ends.
        return segments.get(segments.size() - 1).lastPosition();
    }

    @Override
    public int numSegments() {
        return segments.size();
    }

    @Override
    public Segment segment(int i) {
        return segments.get(i);
    }

    @Override
    public List<Segment> segments() {
        return segments;
    }

    /*
     * A compound curve has no single interpolation or list of data points.
     */

    @Override
    public CurveInterpolation interpolation() {
        throw new IllegalStateException(NOT_A_SEGMENT);
    }

    @Override
    public DirectpositionArray datapoints() {
        throw new IllegalStateException(NOT_A_SEGMENT);
    }

    @Override
    public int numDatapoints() {
        throw new IllegalStateException(NOT_A_SEGMENT);
    }

    @Override
    public Directposition datapoint(int i) {
        throw new IllegalStateException(NOT_A_SEGMENT);
    }

    private static final String NOT_A_SEGMENT = "A compoundcurve is not a single segment";
}
