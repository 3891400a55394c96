package oracle.dbtools.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Recipes for working with {@link Iterable}s. Unless stated otherwise the iterables returned are
 * lazy views of their sources.
 */
public abstract class Iterables {
    private Iterables() {
        /* prevent instantiation */
    }

    /**
     * Adds every element of the source to the target collection, in iteration order.
     *
     * @return the target collection
     */
    public static <T, C extends Collection<? super T>> C add(final C target, final Iterable<? extends T> source) {
        // A null source adds nothing. The target must not be null.
        if (source != null) {
            for (final T item : source) {
                target.add(item);
            }
        }
        return target;
    }

    /**
     * Copies the elements into the array, or into a new array of the same component type when
     * the one given is too small.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] asArray(final Iterable<? extends T> items, final T[] array) {
        final List<T> list = asList(items);
        // When the array is longer than the list, toArray sets the slot just after the last
        // element to null.
        if (array.length >= list.size()) {
            return list.toArray(array);
        }
        // The new array takes the runtime component type of the one given, so a String[] argument
        // still yields a String[].
        return list.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), list.size()));
    }

    /**
     * @return a new modifiable list holding the elements in iteration order.
     */
    public static <T> List<T> asList(final Iterable<? extends T> items) {
        final List<T> list = new ArrayList<>();
        add(list, items);
        return list;
    }

    /**
     * @return an iterable yielding the elements of each iterable in turn.
     */
    @SafeVarargs
    public static <T> Iterable<T> concat(final Iterable<? extends T>... iterables) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    @Override
                    public boolean hasNext() {
                        // Skip iterables that are exhausted or null until one has an element or
                        // the array runs out. The index moves only past a drained iterable, so
                        // repeated hasNext calls skip nothing.
                        while ((current == null || !current.hasNext()) && index < iterables.length) {
                            final Iterable<? extends T> next = iterables[index++];
                            current = next == null ? null : next.iterator();
                        }
                        return current != null && current.hasNext();
                    }

                    @Override
                    public T next() {
                        // next does its own look-ahead, so it works without a prior hasNext call.
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        return current.next();
                    }

                    // This state belongs to each iterator, so every call to iterator() starts
                    // again from the first iterable.
                    private Iterator<? extends T> current;
                    private int index;
                };
            }
        };
    }

    /**
     * @return {@code true} when the container holds every one of the elements.
     */
    public static boolean contains(final Iterable<?> container, final Iterable<?> elements) {
        // Membership goes by equals and hashCode. A null container holds nothing, so the result is
        // true only when the elements are empty. Duplicate elements are checked once each.
        final Set<Object> held = new HashSet<>();
        add(held, container);
        for (final Object element : elements) {
            if (!held.contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return an iterable that yields nothing.
     */
    public static <T> Iterable<T> empty() {
        return Collections.emptyList();
    }

    /**
     * @return the first element, or {@code null} when there is none (or the iterable is
     *         {@code null}).
     */
    public static <T> T first(final Iterable<? extends T> items) {
        if (items != null) {
            final Iterator<? extends T> iterator = items.iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }

    /**
     * @return an iterable over the enumeration's elements; it can be iterated only once.
     */
    public static <T> Iterable<T> iterable(final Enumeration<T> enumeration) {
        return iterable(Iterators.iterator(enumeration));
    }

    /**
     * @return an iterable over the iterator's elements; it can be iterated only once.
     */
    public static <T> Iterable<T> iterable(final Iterator<T> iterator) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // Every call returns the same iterator, so once one loop consumes it, later loops
                // yield nothing.
                return iterator;
            }
        };
    }

    /**
     * @return an iterable over the elements; a {@code null} array yields nothing.
     */
    @SafeVarargs
    public static <T> Iterable<T> iterable(final T... elements) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // Each call makes a fresh iterator over the same array, so this iterable can be
                // looped over repeatedly. The array is not copied, so later changes to it show
                // through.
                return Iterators.iterator(elements);
            }
        };
    }

    /**
     * Joins the {@link Object#toString()} forms of the elements, separated by the delimiter. For
     * example {@code [a, b, c]} with {@code ", "} gives {@code "a, b, c"}.
     */
    public static String join(final Iterable<?> items, final CharSequence delimiter) {
        // items must not be null; elements are rendered by StringBuilder.append, so null shows as
        // "null".
        return Iterators.join(items.iterator(), delimiter);
    }

    /**
     * @return a new list holding the elements in reverse iteration order.
     */
    public static <T> List<T> reverse(final Iterable<? extends T> items) {
        // Reversing a copy leaves the source's order unchanged.
        final List<T> list = asList(items);
        Collections.reverse(list);
        return list;
    }

    /**
     * @return an iterable over the elements the selector selects.
     */
    public static <T> Iterable<T> select(final Iterable<? extends T> items, final Selector<? super T> selector) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return Iterators.select(items.iterator(), selector);
            }
        };
    }

    /**
     * @return the number of elements; 0 for {@code null}.
     */
    public static int size(final Iterable<?> items) {
        if (items == null) {
            return 0;
        }
        // Collections and HasSize report their size without iterating.
        if (items instanceof Collection) {
            return ((Collection<?>) items).size();
        }
        if (items instanceof HasSize) {
            return ((HasSize) items).size();
        }
        // Otherwise count by iterating. This consumes a one-shot iterable, such as one made from
        // an Iterator, leaving nothing for later loops.
        int size = 0;
        for (final Iterator<?> iterator = items.iterator(); iterator.hasNext(); iterator.next()) {
            ++size;
        }
        return size;
    }

    /**
     * @return an iterable over every element but the first.
     */
    public static <T> Iterable<T> subsequent(final Iterable<T> items) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // The first element is skipped anew on each iterator() call. An empty source
                // yields an empty iterator.
                final Iterator<T> iterator = items.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                }
                return iterator;
            }
        };
    }

    /**
     * @return an iterable over the transformed elements.
     */
    public static <F, T> Iterable<T> transform(final Iterable<? extends F> items,
            final Transform<? super F, ? extends T> transform) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return Iterators.transform(items.iterator(), transform);
            }
        };
    }

    /**
     * @return a view of the items whose iterators do not support removal.
     */
    public static <T> Iterable<T> unmodifiableIterable(final Iterable<? extends T> items) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                final Iterator<? extends T> iterator = items.iterator();
                // The wrapper does not override remove, so Iterator's default remove throws
                // UnsupportedOperationException.
                return new Iterator<T>() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public T next() {
                        return iterator.next();
                    }
                };
            }
        };
    }
}
