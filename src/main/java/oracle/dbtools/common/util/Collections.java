package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Recipes for working with collections, {@code null} safe where {@link java.util.Collections} is
 * not.
 */
public abstract class Collections {
    private Collections() {
        /* prevent instantiation */
    }

    /**
     * @return {@code true} when the collection is {@code null} or empty
     */
    public static boolean isEmpty(final Collection<?> collection) {
        // A null collection counts as empty, unlike calling isEmpty on it.
        return NullOrEmpty.nullOrEmpty(collection);
    }

    /**
     * @return {@code true} when the map is {@code null} or empty
     */
    public static boolean isEmpty(final Map<?, ?> map) {
        return NullOrEmpty.nullOrEmpty(map);
    }

    /**
     * @return an unmodifiable view of the list; an empty list for {@code null}
     */
    public static <T> List<T> unmodifiableList(final List<? extends T> list) {
        // A null list gives the shared empty list. Otherwise the result is a view, so later
        // changes to the list still show through it.
        return list == null ? java.util.Collections.<T>emptyList() : java.util.Collections.unmodifiableList(list);
    }

    /**
     * @return an unmodifiable view of the map; an empty map for {@code null}
     */
    public static <K, V> Map<K, V> unmodifiableMap(final Map<? extends K, ? extends V> map) {
        // A null map gives the shared empty map. Otherwise the result is a view that reflects
        // later changes to the map.
        return map == null ? java.util.Collections.<K, V>emptyMap() : java.util.Collections.unmodifiableMap(map);
    }
}
