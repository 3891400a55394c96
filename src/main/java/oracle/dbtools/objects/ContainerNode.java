package oracle.dbtools.objects;

import oracle.dbtools.common.util.HasSize;

/**
 * A node of an object graph that holds other values.
 */
public interface ContainerNode extends HasSize {
    /**
     * @return {@code true} when the node holds no value.
     */
    boolean isEmpty();

    /**
     * @return the kind of node.
     */
    ContainerType type();
}
