package oracle.spatial.geometry;

public class Pair<A, B> {
}
