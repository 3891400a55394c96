/*
 * Holds an axis-aligned box as its two extreme corners, checked at construction, and exposes them
 * through ll, ur and extremecorners. The constructor stores the corners before checking them
 * because ll() and ur() read from the stored array. It then records the reference and takes the
 * coordinate dimension from the first corner.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AxisorientedboxImpl extends GeomObject implements Axisorientedbox {

    private DirectpositionArray extremeCorners;

    private ArrayList<Polygon> sides = null;

    /**
     * Needs exactly two corners of equal length, each with at least three ordinates. For example,
     * two 2D corners are rejected, and so are corners of lengths 3 and 4.
     */
    public AxisorientedboxImpl( final DirectpositionArray extremeCorners,
                         RsidRef ref) {
        super();
        this.extremeCorners = extremeCorners;
        if (extremeCorners.size() != 2)
            throw new IllegalArgumentException("Axisorientedbox requires two directpositions for construction");
        double[] low = ll().ords();
        double[] up = ur().ords();
        if ((low.length < 3) || (up.length != low.length))
            throw new IllegalArgumentException(
                    "AxisorientedRectangle needs two, 3D directpositions of the same coordinate dimension");
        setRsidRef(ref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    /**
     * Taken from the first corner only; the constructor guarantees the second corner has the same
     * length.
     */
    int actualCoordinateDimension() {
        return extremeCorners.get(0).ordsLength();
    }

    private void computeSides() {
        sides = new ArrayList<>();
    }

    public boolean hasCompactDescription() {
        return true;
    }

    public DirectpositionArray extremecorners() {
        return extremeCorners;
    }

    public Directposition ll() {
        return extremeCorners.get(0);
    }

    public Directposition ur() {
        return extremeCorners.get(1);
    }


    @Override
    public List<Polygon> polygons() {
        if (sides == null)
            computeSides();
        return sides;
    }

    @Override
    public Polygon polygon(int i) {
        if (sides == null)
            computeSides();
        return null;
    }

    public int polygonCount() {
        return 6;
    }
}
