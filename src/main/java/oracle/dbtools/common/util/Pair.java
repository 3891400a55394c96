package oracle.dbtools.common.util;

import java.util.Objects;

/**
 * An immutable pair of values.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public final class Pair<F, S> {
    /**
     * Creates a pair of the two values, either may be {@code null}.
     */
    public Pair(final F first, final S second) {
        // The values are kept by reference, so a mutable component changed later also changes this
        // pair's equals and hashCode.
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a pair of the two values, either may be {@code null}.
     */
    public static <F, S> Pair<F, S> pair(final F first, final S second) {
        return new Pair<F, S>(first, second);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Type arguments are erased, so pair("a", 1) typed as Pair<String, Integer> equals the
        // same values typed as Pair<Object, Object>.
        if (!(obj instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    /**
     * @return the first value.
     */
    public F first() {
        return first;
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    /**
     * @return the second value.
     */
    public S second() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    private final F first;
    private final S second;
}
