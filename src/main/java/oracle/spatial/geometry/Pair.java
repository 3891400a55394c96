package oracle.spatial.geometry;

/**
 * Two values, such as the two data items of a join of R-trees.
 */
public class Pair<A, B> {

    /**
     * Either value may be null; there is no equals or hashCode, so pairs compare by identity.
     */
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
