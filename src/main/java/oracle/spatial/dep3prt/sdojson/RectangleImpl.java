/*
 * Represents a rectangle stored as two opposite corners and expanded on demand into a closed ring
 * of five positions. The constructor checks for exactly two corners of equal dimension and, in 3D,
 * finds the axis on which both corners agree. The ring accessors call lazyDatapoints first, which
 * fills the cached array only once. The corner accessors read the stored pair directly.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = GeometrySerializer.class)
public class RectangleImpl extends GeomObject implements Rectangle {

    private DirectpositionArray extremeCorners; // [ll, ur]
    int fixedDim = -1; // For 3d, the axis corresponding to fixed value (x=0, y=1, z=2) in ll and ur positions
    private DirectpositionArray datapoints; // Lazy


    public RectangleImpl(DirectpositionArray extremeCorners, RsidRef rsref) {
        this.extremeCorners = extremeCorners;

        // Checked before ll() and ur() are read, because they index positions 0 and 1.
        if (extremeCorners.size() != 2) {
            throw  new IllegalArgumentException("Rectangle requires two directpositions for construction");
        }

        double[] llOrds = ll().ords();
        double[] urOrds = ur().ords();

        if (urOrds.length != llOrds.length) {
            throw  new IllegalArgumentException("Rectangle needs two directpositions of the same coordinate dimension");
        }

        // Check for 3D rectangle
        if (urOrds.length == 3) {
            // Scans x, y and z in order for the first axis with equal ordinates. For example,
            // corners (0,0,5) and (2,3,5) differ on x and y, so fixedDim stops at 2.
            fixedDim = 0;
            while (fixedDim < 3 && llOrds[fixedDim] != urOrds[fixedDim])  fixedDim++;

            if (fixedDim > 2) {   // No axis has a fixed value
                throw  new IllegalArgumentException("3D rectangle must be parallel to two axis planes");
            }
        }

        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }


    @Override int actualCoordinateDimension() {
        return extremeCorners.get(0).ordsLength();
    }

    @Override
    public boolean hasCompactDescription() {
        return true;
    }

    @Override
    public DirectpositionArray extremecorners() {
        return extremeCorners;
    }

    @Override
    public Directposition ll() {
        return extremeCorners.get(0);
    }

    @Override
    public Directposition ur() {
        return extremeCorners.get(1);
    }

    @Override
    public CurveInterpolation interpolation() {
        return CurveInterpolation.LINE;
    }

    @Override
    public DirectpositionArray datapoints() {
        lazyDatapoints();
        return datapoints;
    }

    @Override
    public int numDatapoints() {
        // Fixed at five because the ring repeats its first corner to close, in both the 2D and the
        // 3D build.
        return 5;
    }

    @Override
    public Directposition datapoint(int i) {
        lazyDatapoints();
        return datapoints.get(i);
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public Directposition firstPosition() {
        lazyDatapoints();
        return datapoints.get(0);
    }

    @Override
    public Directposition lastPosition() {
        lazyDatapoints();
        // Index 4 is the closing copy of the first corner, so the first and last positions are
        // equal.
        return datapoints.get(4);
    }

    @Override
    public int numSegments() {
        return 1;
    }

    @Override
    public Segment segment(int i) {
        if (i != 0) throw new IllegalArgumentException("No such segement");
        return this;
    }

    @Override
    public List<Segment> segments() {
        return Collections.singletonList(this);
    }

    /**
     * Builds the ring once and caches it in datapoints. Later calls return at the null check.
     */
    private void lazyDatapoints() {
        if (datapoints != null) return;

        double[] llOrds = ll().ords();
        double[] urOrds = ur().ords();

        // The 2D ring runs ll, lower-right, ur, upper-left, then ll again. For example, ll (0,0)
        // and ur (2,3) give (0,0),(2,0),(2,3),(0,3),(0,0).
        if(llOrds.length == 2) {
            datapoints = new DirectpositionArray(
                    new double[]{llOrds[0], llOrds[1]},
                    new double[]{urOrds[0], llOrds[1]},
                    new double[]{urOrds[0], urOrds[1]},
                    new double[]{llOrds[0], urOrds[1]},
                    new double[]{llOrds[0], llOrds[1]});
            return;
        }
        // Only the 3D case reaches this point, and for it the constructor has set fixedDim to 0, 1
        // or 2.
        assert llOrds.length == 3;
        int dimA, dimB; // The two axes other than fixedDim

        switch (fixedDim) {
            case 0: dimA = 1; dimB = 2; break;
            case 1: dimA = 0; dimB = 2; break;
            case 2: dimA = 0; dimB = 1; break;
            default:
                throw new IllegalArgumentException("3D rectangle must be parallel to two axis (fixedDim=" + fixedDim +")");
        }

        // Each point starts as a copy of ll, so the fixed axis keeps the shared ordinate and only
        // the two free axes are overwritten.
        double[][] points = new double[5][];
        for(int k = 0; k < points.length; k++) {
            points[k] =  new double[]{llOrds[0], llOrds[1], llOrds[2]};
        }

        // Uses the same corner order as 2D on the free axes. For corners (0,0,5) and (2,3,5) with
        // fixedDim 2, the ring is (0,0,5),(2,0,5),(2,3,5),(0,3,5),(0,0,5).
        points[0][dimA] = llOrds[dimA]; points[0][dimB] = llOrds[dimB];
        points[1][dimA] = urOrds[dimA]; points[1][dimB] = llOrds[dimB];
        points[2][dimA] = urOrds[dimA]; points[2][dimB] = urOrds[dimB];
        points[3][dimA] = llOrds[dimA]; points[3][dimB] = urOrds[dimB];
        points[4][dimA] = llOrds[dimA]; points[4][dimB] = llOrds[dimB];

        datapoints = new DirectpositionArray(points);
    }

}
