package oracle.dbtools.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that maps each element of a source iterator to zero or more elements: subclasses
 * implement {@link #process(Object)}, which calls {@link #add(Object)} once for each element it
 * yields. Source elements are processed lazily, only as many as needed to answer
 * {@link #hasNext()}.
 *
 * @param <S> the type of the source elements
 * @param <T> the type of the elements yielded
 */
public abstract class M2NIterator<S, T> implements Iterator<T> {
    protected M2NIterator(final Iterator<? extends S> source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        // Loop because process may add nothing for an element. Keep pulling until something is
        // queued or the source runs out.
        while (pending.isEmpty() && source.hasNext()) {
            process(source.next());
        }
        return !pending.isEmpty();
    }

    @Override
    public T next() {
        // next does its own look-ahead, so it works without a prior hasNext call.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Elements come out first in, first out, in the order process added them.
        final Holder<T> head = pending.removeFirst();
        return head.value;
    }

    /**
     * Queues an element to be yielded.
     */
    protected void add(final T item) {
        // ArrayDeque throws NullPointerException on null elements.
        pending.addLast(new Holder<T>(item));
    }

    /**
     * Processes one source element, calling {@link #add(Object)} for each element it yields.
     */
    protected abstract void process(S item);

    /* Holds an element, so that null elements may be queued too */
    private static final class Holder<T> {
        Holder(final T value) {
            this.value = value;
        }

        private final T value;
    }

    private final Deque<Holder<T>> pending = new ArrayDeque<>();
    private final Iterator<? extends S> source;
}
