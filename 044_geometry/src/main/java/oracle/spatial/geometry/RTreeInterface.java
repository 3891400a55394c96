package oracle.spatial.geometry;

public interface RTreeInterface<T extends RNode> {
}
