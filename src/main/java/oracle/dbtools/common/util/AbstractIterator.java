package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base for iterators that compute their elements one at a time. Subclasses implement
 * {@link #advance()}, which returns the next element or {@code null} once there are no more, so
 * an iterator built on it never yields {@code null}.
 *
 * @param <T> the type of the elements
 */
public abstract class AbstractIterator<T> implements Iterator<T> {
    protected AbstractIterator() {
    }

    @Override
    public boolean hasNext() {
        // advance runs at most once per element, so repeated hasNext calls never skip one; after
        // it returns null it is not called again.
        if (!fetched) {
            next = advance();
            fetched = true;
        }
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final T result = next;
        // Clearing drops the reference to the handed-out element, and the reset flag makes the
        // next hasNext fetch anew.
        next = null;
        fetched = false;
        return result;
    }

    /**
     * Computes the next element.
     *
     * @return the next element, or {@code null} when there are no more elements
     */
    protected abstract T advance();

    private boolean fetched;
    private T next;
}
