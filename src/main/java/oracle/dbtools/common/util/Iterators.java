package oracle.dbtools.common.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Recipes for working with {@link Iterator}s. The iterators returned are lazy views of their
 * sources and do not support {@link Iterator#remove()} unless stated otherwise.
 */
public abstract class Iterators {
    private Iterators() {
        /* prevent instantiation */
    }

    /**
     * Transforms any value to its {@link Object#toString()} form ({@code null} stays {@code null}).
     */
    public static final Transform<Object, String> AS_STRING = new Transform<Object, String>() {
        @Override
        public String apply(final Object x) {
            // null maps to null rather than to the text "null".
            return x == null ? null : x.toString();
        }
    };

    /**
     * @return an iterator that yields nothing.
     */
    @SuppressWarnings("unchecked")
    public static <T> Iterator<T> empty() {
        // One shared instance serves every element type; the cast holds because it never returns
        // an element.
        return (Iterator<T>) EMPTY;
    }

    /**
     * @return an enumeration over the elements of the iterator.
     */
    public static <T> Enumeration<T> enumeration(final Iterator<T> iterator) {
        return new Enumeration<T>() {
            @Override
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            @Override
            public T nextElement() {
                return iterator.next();
            }
        };
    }

    /**
     * @return an iterator over the elements of the enumeration; a {@code null} enumeration yields
     *         nothing.
     */
    public static <T> Iterator<T> iterator(final Enumeration<T> enumeration) {
        if (enumeration == null) {
            return empty();
        }
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return enumeration.hasMoreElements();
            }

            @Override
            public T next() {
                return enumeration.nextElement();
            }
        };
    }

    /**
     * @return an iterator over the elements of the array; a {@code null} array yields nothing.
     */
    @SafeVarargs
    public static <T> Iterator<T> iterator(final T... elements) {
        if (elements == null) {
            return empty();
        }
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return index < elements.length;
            }

            @Override
            public T next() {
                // Reading past the end throws NoSuchElementException rather than
                // ArrayIndexOutOfBoundsException.
                if (index >= elements.length) {
                    throw new NoSuchElementException();
                }
                // The array is not copied, so changes to it before iteration reaches a slot are
                // seen.
                return elements[index++];
            }

            private int index;
        };
    }

    /**
     * Joins the {@link Object#toString()} forms of the elements, separated by the delimiter. For
     * example {@code [a, b, c]} with {@code ", "} gives {@code "a, b, c"}.
     */
    public static String join(final Iterator<?> iterator, final CharSequence delimiter) {
        final StringBuilder b = new StringBuilder();
        boolean first = true;
        while (iterator.hasNext()) {
            // The delimiter goes only between elements: [a] gives "a" and no elements give "".
            if (!first) {
                b.append(delimiter);
            }
            // StringBuilder.append(Object) writes null elements as "null".
            b.append(iterator.next());
            first = false;
        }
        return b.toString();
    }

    /**
     * @return an iterator over the elements of the source that the selector selects.
     */
    public static <T> Iterator<T> select(final Iterator<? extends T> source, final Selector<? super T> selector) {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                // Pull from the source until an element is selected; the ready flag keeps repeated
                // hasNext calls from consuming further elements. Only Boolean.TRUE selects, so a
                // null result rejects the element.
                while (!ready && source.hasNext()) {
                    final T candidate = source.next();
                    if (Boolean.TRUE.equals(selector.apply(candidate))) {
                        next = candidate;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final T result = next;
                // Dropping the reference stops the iterator from holding the yielded element.
                // Clearing ready makes the next hasNext advance.
                next = null;
                ready = false;
                return result;
            }

            private T next;
            private boolean ready;
        };
    }

    /**
     * @return an iterator over the transformed elements of the source.
     */
    public static <F, T> Iterator<T> transform(final Iterator<? extends F> source,
            final Transform<? super F, ? extends T> transform) {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public T next() {
                // The transform runs once per next, only when the element is asked for.
                return transform.apply(source.next());
            }
        };
    }

    private static final Iterator<Object> EMPTY = new Iterator<Object>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Object next() {
            throw new NoSuchElementException();
        }
    };
}
