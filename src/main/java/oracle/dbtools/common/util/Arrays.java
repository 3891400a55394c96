package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Recipes for working with arrays.
 */
public abstract class Arrays {
    private Arrays() {
        /* prevent instantiation */
    }

    /**
     * @return an unmodifiable set of the elements, in the order given
     */
    @SafeVarargs
    public static <T> Set<T> asSet(final T... elements) {
        // LinkedHashSet keeps the first occurrence of each duplicate, in the order given.
        final Set<T> set = new LinkedHashSet<>();
        // A null array gives an empty set.
        if (elements != null) {
            java.util.Collections.addAll(set, elements);
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * @return {@code true} when one of the elements equals the value
     */
    @SafeVarargs
    public static <T> boolean contains(final T value, final T... elements) {
        if (elements != null) {
            for (final T element : elements) {
                // Objects.equals lets a null value match a null element.
                if (Objects.equals(value, element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return a new array holding the elements of the first array followed by those of the
     *         second ({@code null} arrays hold none)
     */
    public static <T> T[] flatten(final T[] first, final T[] second) {
        // A null second array gives a copy of the first.
        if (second == null) {
            return first.clone();
        }
        if (first == null) {
            return second.clone();
        }
        // The copy takes the component type of the first array, so elements of the second must fit
        // it. Example: lengths 2 and 3 give length 5, the second starting at index 2.
        final T[] all = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
