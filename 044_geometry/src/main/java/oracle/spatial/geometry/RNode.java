package oracle.spatial.geometry;

public interface RNode {
}
