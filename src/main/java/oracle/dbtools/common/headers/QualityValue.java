package oracle.dbtools.common.headers;

/**
 * A value of an HTTP header that lists alternatives weighted by quality ({@code q}), such as
 * {@code Accept} or {@code Accept-Language}.
 *
 * @param <T> the type of the values
 */
public final class QualityValue<T> {
    /**
     * Creates the value from its text (without its quality parameter).
     *
     * @param <T> the type of the values
     */
    @FunctionalInterface
    public interface Factory<T> {
        T apply(String text);
    }

    /**
     * Only classes in this package create values; the quality is stored as given.
     */
    QualityValue(final T value, final float quality) {
        this.value = value;
        this.quality = quality;
    }

    /**
     * @return the quality, from 0 (not acceptable) to 1 (the default).
     */
    public float quality() {
        return quality;
    }

    @Override
    public String toString() {
        // The float is printed as Java prints it: a value parsed without q shows as "fr;q=1.0".
        return value + ";q=" + quality;
    }

    /**
     * @return the value.
     */
    public T value() {
        return value;
    }

    private final float quality;
    private final T value;
}
