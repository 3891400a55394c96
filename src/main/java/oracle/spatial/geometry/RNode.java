package oracle.spatial.geometry;

/**
 * An entry of an R-tree: a data item or a node, with the minimum enclosing rectangle of the space
 * it covers.
 */
public interface RNode {

    /**
     * The Mer filters of RTreeInterface searches test this rectangle for nodes and items alike.
     */
    Mer getMer();
}
