package oracle.dbtools.objects;

/**
 * A node of an object graph that holds a sequence of values.
 */
public interface IterableContainer extends ContainerNode {
    /**
     * @return the values held, in order.
     */
    Iterable<Object> elements();
}
