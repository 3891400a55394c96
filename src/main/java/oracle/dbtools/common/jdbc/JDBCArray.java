package oracle.dbtools.common.jdbc;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The elements of a JDBC array, each as the element type. Closing it frees the array.
 *
 * @param <T> the element type.
 */
public class JDBCArray<T> implements Iterable<T>, AutoCloseable {

    private final Array array;
    private final List<T> elements;

    /**
     * Reads the elements of the array.
     *
     * @param array the array, may be null for an empty one.
     * @param elementType the type every element is cast to.
     * @throws SQLException if the elements can't be read.
     * @throws ClassCastException if an element is not of the type.
     */
    public JDBCArray(final Array array, final Class<T> elementType) throws SQLException {
        // The array is kept only so close() can free it. Its elements are copied out below.
        this.array = array;
        final List<T> elements = new ArrayList<>();
        if (array != null) {
            // getArray() must return an object array. A primitive array fails this cast with
            // ClassCastException.
            final Object[] values = (Object[]) array.getArray();
            if (values != null) {
                for (final Object value : values) {
                    // Class.cast passes null through, so null elements are kept as null.
                    elements.add(elementType.cast(value));
                }
            }
        }
        // The elements are read eagerly, so iterating, size() and toString() still work after
        // close() has freed the array.
        this.elements = Collections.unmodifiableList(elements);
    }

    @Override
    public void close() throws SQLException {
        if (array != null) {
            array.free();
        }
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    /**
     * @return the number of elements.
     */
    public int size() {
        return elements.size();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
