package oracle.dbtools.common.util;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Tests for a value that is {@code null} or holds nothing.
 */
public abstract class NullOrEmpty {
    /**
     * Together with abstract, the private constructor means no instance can be made and no outside
     * class can extend this one.
     */
    private NullOrEmpty() {
        /* prevent instantiation */
    }

    /**
     * @return {@code true} when the array is {@code null} or has no elements.
     */
    public static boolean nullOrEmpty(final byte[] array) {
        return array == null || array.length == 0;
    }

    /**
     * @return {@code true} when the array is {@code null} or has no elements.
     */
    public static boolean nullOrEmpty(final char[] array) {
        return array == null || array.length == 0;
    }

    /**
     * @return {@code true} when the text is {@code null} or has length zero.
     */
    public static boolean nullOrEmpty(final CharSequence text) {
        // Only length counts, so whitespace such as "  " is not empty.
        return text == null || text.length() == 0;
    }

    /**
     * @return {@code true} when the collection is {@code null} or empty.
     */
    public static boolean nullOrEmpty(final Collection<?> collection) {
        // A List or Set argument picks this overload over the Iterable one, being the more
        // specific type, so no iterator is made.
        return collection == null || collection.isEmpty();
    }

    /**
     * @return {@code true} when the iterable is {@code null} or yields no element.
     */
    public static boolean nullOrEmpty(final Iterable<?> iterable) {
        // Calls iterator(), so an Iterable whose iterator can be taken only once has it used up by
        // this check.
        return iterable == null || !iterable.iterator().hasNext();
    }

    /**
     * @return {@code true} when the map is {@code null} or empty.
     */
    public static boolean nullOrEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * @return {@code true} when the value is {@code null} or empty.
     */
    public static boolean nullOrEmpty(final MaybeEmpty value) {
        return value == null || value.isEmpty();
    }

    /**
     * @return {@code true} when the multimap is {@code null} or empty.
     */
    public static boolean nullOrEmpty(final MultiMap<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * @return {@code true} when the array is {@code null} or has no elements.
     */
    public static boolean nullOrEmpty(final Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * @return {@code true} when the URI is {@code null} or empty (the empty relative reference).
     */
    public static boolean nullOrEmpty(final URI uri) {
        // Only a URI whose whole text is empty counts; one holding just a fragment, such as
        // "#top", does not.
        return uri == null || uri.toString().isEmpty();
    }
}
