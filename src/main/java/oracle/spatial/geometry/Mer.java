package oracle.spatial.geometry;

import java.util.Arrays;

/**
 * A minimum enclosing rectangle: the lowest and highest value of each dimension of the space an
 * R-tree entry covers.
 */
public class Mer {

    private final double[] lower;
    private final double[] upper;

    /**
     * @param lower the lowest value of each dimension
     * @param upper the highest value of each dimension
     */
    public Mer(double[] lower, double[] upper) {
        if (lower.length != upper.length) {
            throw new IllegalArgumentException("Mer bounds of different dimensions");
        }
        // Copies the arrays, so later changes to the caller's arrays do not move this rectangle,
        // and extend does not change theirs.
        this.lower = Arrays.copyOf(lower, lower.length);
        this.upper = Arrays.copyOf(upper, upper.length);
    }

    /**
     * A copy, to be extended.
     */
    public Mer(Mer mer) {
        // Goes through the copying constructor, so extending the copy leaves the source unchanged.
        this(mer.lower, mer.upper);
    }

    public int getDimensions() {
        return lower.length;
    }

    /**
     * Grows this rectangle to cover the other as well.
     *
     * @return this rectangle
     */
    public Mer extend(Mer other) {
        // The other must have at least as many dimensions; a shorter one throws
        // ArrayIndexOutOfBoundsException partway, leaving earlier dimensions already grown.
        for (int d = 0; d < lower.length; d++) {
            lower[d] = Math.min(lower[d], other.lower[d]);
            upper[d] = Math.max(upper[d], other.upper[d]);
        }
        return this;
    }

    /**
     * Whether the two rectangles share a point, their boundaries included.
     */
    public boolean interacts(Mer other) {
        for (int d = 0; d < lower.length; d++) {
            // Touching edges count as interacting: a lower bound of 2 against an upper bound of 2
            // passes.
            if (lower[d] > other.upper[d] || upper[d] < other.lower[d]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether this rectangle holds all of the other.
     */
    public boolean covers(Mer other) {
        for (int d = 0; d < lower.length; d++) {
            if (lower[d] > other.lower[d] || upper[d] < other.upper[d]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Mer && Arrays.equals(lower, ((Mer) obj).lower) && Arrays.equals(upper, ((Mer) obj).upper);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(lower) + Arrays.hashCode(upper);
    }

    @Override
    public String toString() {
        return "Mer" + Arrays.toString(lower) + Arrays.toString(upper);
    }
}
