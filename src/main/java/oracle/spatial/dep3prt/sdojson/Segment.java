/*
 * Defines a curve piece with an interpolation and its datapoints, read from JSON by
 * SegmentDeserializer.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = SegmentDeserializer.class)
public interface Segment
    extends Curve
{
    public CurveInterpolation interpolation();
    public DirectpositionArray datapoints();
    public int numDatapoints();
    public Directposition datapoint(int i);
}
