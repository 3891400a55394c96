/*
 * Builds a curve from an array of segments, fixing them into an unmodifiable list. It rejects
 * TransientSegment members and any gap between consecutive segments. First and last positions come
 * from the end segments, and the reference set on the curve is passed to each segment.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonDeserialize
@JsonSerialize(using=GeometrySerializer.class)
public class CurveImpl extends GeomObject implements Curve {
    private List<Segment> segments;

    public CurveImpl(Segment[] segs,
                                       RsidRef ref) {
        segments = Collections.unmodifiableList(Arrays.asList(segs));
        // Runs before the checks below and reads the first segment, so an empty array fails here
        // with an index exception.
        setCoordinateDimension(actualCoordinateDimension());

        for (Segment seg : segs)
            if (seg instanceof TransientSegment)
                throw new IllegalStateException(
                        "Internal error (unexpected TransientSegment). Possible nested compoundcurve");

        // Joints compare exactly: a segment ending at (1,1) must be followed by one starting at
        // (1,1), and a start of (1,1.0000001) is rejected.
        for (int i = 1; i < segs.length; ++i) {
            if (!segs[i - 1].lastPosition().equals(segs[i].firstPosition()))
                throw new IllegalArgumentException("Curve must consist of end-to-end contiguous segments");
        }
        setRsidRef(ref);
    }


    @Override
    public Directposition firstPosition() {
        return segments.get(0).firstPosition();
    }


    @Override
    public Directposition lastPosition() {
        return segments.get(numSegments()-1).lastPosition();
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

    public GeometryType getType() {
        return GeometryType.CURVE;
    }

    /**
     * Every segment must be a GeomObject for the cast to succeed.
     */
    @Override
    void setRsidRef(RsidRef ref) {
        super.setRsidRef(ref);
        for (Geometry geom : segments)
            ((GeomObject)geom).setRsidRef(rsidRef);
    }

    int actualCoordinateDimension() {
        // the first segment's start point stands for the whole curve
        return segments.get(0).firstPosition().ordsLength();
    }
}
