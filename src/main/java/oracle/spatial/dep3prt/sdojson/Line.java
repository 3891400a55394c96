/*
 * Represents a single curve segment whose shape is fixed by an ordered list of positions, joined
 * by straight lines or circular arcs according to its interpolation. Each constructor first stores
 * the positions and only then calls setRsidRef and records the coordinate dimension read from the
 * first position, so the positions must be in place before those calls. The line is its own only
 * segment, so the segment accessors return the object itself. The position accessors delegate to
 * the stored array.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GeometrySerializer.class)
@JsonDeserialize()
public class Line extends GeomObject implements Segment {

    /**
     * Set to LINE when a constructor is given null. The flat-array constructor accepts only LINE
     * or CIRCULAR.
     */
    private CurveInterpolation interpolation;
    private DirectpositionArray datapoints;
    /**
     * Tri-state flag where null means unspecified, which is what the two-argument constructor
     * stores.
     */
    private Boolean optimized;


    /**
     * Builds a straight-line segment and leaves the optimized flag null.
     */
    public Line(DirectpositionArray datapoints, RsidRef rsref) {
        this.interpolation = CurveInterpolation.LINE;
        this.datapoints = datapoints;
        this.optimized = null;
        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    // Construct a line from a flat array of numbers
    public Line(CurveInterpolation interpolation, CoordTree coordinates, RsidRef rsref, Boolean optimized) {
        this.interpolation = interpolation;
        this.optimized = optimized;
        if (interpolation != CurveInterpolation.LINE && interpolation != CurveInterpolation.CIRCULAR) {
            throw new IllegalArgumentException(interpolation + " interpolation can not be constructed with this class");
        }
        // Checked after the interpolation test, so an unsupported interpolation is reported even
        // when the coordinates are also missing.
        if (coordinates == null) {
            throw new IllegalArgumentException("Coordinates required");
        }
        // Only a tree reporting at least one ordinate is accepted. A tree reporting zero reaches
        // the else branch and is rejected.
        if (coordinates.numOrdinates() > 0) {
            this.datapoints = new DirectpositionArray(coordinates, false);
            setRsidRef(rsref);
            setCoordinateDimension(actualCoordinateDimension());
        } else {
            throw new IllegalArgumentException(interpolation + " interpolation requires flat array of numbers");
        }
    }

    /**
     * Accepts any interpolation value and substitutes LINE for null. The positions are taken as
     * passed.
     */
    public Line(CurveInterpolation interpolation, DirectpositionArray datapoints, RsidRef rsref, Boolean optimized) {
        this.interpolation = interpolation;
        this.datapoints = datapoints;
        this.optimized = optimized;
        if (this.interpolation == null) this.interpolation = CurveInterpolation.LINE;
        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    /**
     * Jackson entry point that builds from the JSON properties interpolation, datapoints and
     * optimized, with no reference system.
     */
    @JsonCreator
    public Line(@JsonProperty("interpolation") CurveInterpolation interpolation,
                @JsonProperty("datapoints") DirectpositionArray datapoints,
                @JsonProperty("optimized") Boolean optimized) {
        this(interpolation, datapoints, null, optimized);

    }

    public void setInterpolation(CurveInterpolation interpolation) {
        this.interpolation = interpolation;
    }

    public CurveInterpolation getInterpolation() {
        return interpolation;
    }

    public DirectpositionArray getDatapoints() {
        return datapoints;
    }

    @Override
    public Directposition firstPosition() {
        return datapoints.get(0);
    }

    @Override
    public Directposition lastPosition() {
        // The last index is size minus one, so a three-position line returns the position at index
        // 2.
        return datapoints.get(datapoints.size() - 1);
    }

    @Override
    public int numSegments() {
        return 1;
    }

    @Override
    public Segment segment(int i) {
        // Only index 0 is valid, because the line is its own single segment.
        if (i != 0) throw new IllegalArgumentException("No such segement");
        return this;
    }

    @Override
    public List<Segment> segments() {
        return Collections.singletonList(this);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.LINE;
    }

    @Override
    public CurveInterpolation interpolation() {
        return interpolation;
    }

    @Override
    public DirectpositionArray datapoints() {
        return datapoints;
    }

    @Override
    public int numDatapoints() {
        return datapoints.size();
    }

    @Override
    public Directposition datapoint(int i) {
        return datapoints.get(i);
    }

    @Override
    int actualCoordinateDimension() {
        return datapoints.get(0).ordsLength();
    }

}
