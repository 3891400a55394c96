package oracle.dbtools.objects;

import oracle.dbtools.common.util.KeyedLookup;

/**
 * A node of an object graph that holds values by name.
 */
public interface MapContainer extends ContainerNode, KeyedLookup<String, Object> {
    /**
     * @return the value of the name, or {@code null} when there is none.
     */
    Object get(CharSequence key);

    /**
     * Declared again for a map container: it is empty when it holds no name.
     */
    @Override
    boolean isEmpty();

    /**
     * The count of names held.
     */
    @Override
    int size();
}
