package oracle.dbtools.common.immutables.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.common.util.Ordering;

/**
 * Creates the mutable collections that back the immutable ones, ordered as asked.
 */
final class CollectionFactory
{
    private CollectionFactory()
    {
        /* prevent instantiation */
    }

    static <V> List<V> list(int capacity)
    {
        return new ArrayList<>(capacity);
    }

    /**
     * Creates the map for an ordering. A null ordering means insertion order.
     */
    static <K, V> Map<K, V> map(int size, Ordering ordering, Comparator<?> comparator)
    {
        switch (ordering(ordering))
        {
        case NONE:
            // Never below 16, the default capacity of a HashMap.
            return new HashMap<>(Math.max(size, 16));
        case SORTED:
            return new TreeMap<>(comparator(comparator));
        // Any other ordering, insertion order included, keeps insertion order.
        default:
            return new LinkedHashMap<>(Math.max(size, 16));
        }
    }

    static <V> Set<V> set(int size, Ordering ordering, Comparator<?> comparator)
    {
        switch (ordering(ordering))
        {
        case NONE:
            return new HashSet<>(Math.max(size, 16));
        case SORTED:
            return new TreeSet<>(comparator(comparator));
        default:
            return new LinkedHashSet<>(Math.max(size, 16));
        }
    }

    /**
     * A missing ordering means insertion order.
     */
    static Ordering ordering(Ordering ordering)
    {
        return ordering == null ? Ordering.INSERTION : ordering;
    }

    /**
     * Without a comparator, elements that are mutually comparable are sorted by their natural order
     * and any others by their text, so that values such as maps can be sorted too.
     */
    @SuppressWarnings("unchecked")
    static <T> Comparator<T> comparator(Comparator<?> comparator)
    {
        return (Comparator<T>) (comparator == null ? NATURAL : comparator);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static final Comparator<Object> NATURAL = (a, b) -> {
        // Natural order applies only when b is an instance of a's class. Integer 2 against Integer
        // 10 gives a negative result, but Integer 2 against Long 10 compares "2" with "10" and
        // puts 2 after 10.
        if (a instanceof Comparable && b != null && a.getClass().isInstance(b))
        {
            return ((Comparable) a).compareTo(b);
        }
        // A null on either side compares as the text "null".
        return String.valueOf(a).compareTo(String.valueOf(b));
    };
}
