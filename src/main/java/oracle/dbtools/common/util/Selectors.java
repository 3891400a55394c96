package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for common {@link Selector}s.
 */
public abstract class Selectors {
    private Selectors() {
        /* prevent instantiation */
    }

    /**
     * @return a selector that selects every value.
     */
    @SuppressWarnings("unchecked")
    public static <T> Selector<T> all() {
        // ALL never looks at its argument, so the one instance can serve as a selector of any
        // type.
        return (Selector<T>) ALL;
    }

    /**
     * Combines the selectors with a logical AND: a value is selected when every selector selects
     * it, testing them in order and stopping at the first that does not. No selectors select
     * every value.
     */
    public static <T> Selector<T> and(final Iterable<? extends Selector<? super T>> selectors) {
        // The selectors are copied now, so the Iterable is walked once and later changes to it do
        // not affect the result.
        final List<Selector<? super T>> all = new ArrayList<>();
        for (final Selector<? super T> selector : selectors) {
            all.add(selector);
        }
        return new Selector<T>() {
            @Override
            public Boolean apply(final T x) {
                for (final Selector<? super T> selector : all) {
                    // A null answer counts as not selected, the same as FALSE.
                    if (!Boolean.TRUE.equals(selector.apply(x))) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }

            @Override
            public String toString() {
                // Prints as "and" followed by the list of selectors, for example "and[all]".
                return "and" + all;
            }
        };
    }

    private static final Selector<Object> ALL = new Selector<Object>() {
        @Override
        public Boolean apply(final Object x) {
            return Boolean.TRUE;
        }

        @Override
        public String toString() {
            return "all";
        }
    };
}
