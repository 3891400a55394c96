package oracle.dbtools.objects;

/**
 * Presents object graphs as scalars and containers: maps, multimaps, lookups and
 * {@link ImmutableBean}s as {@link MapContainer}s, arrays and iterables as
 * {@link IterableContainer}s.
 */
public interface ObjectGraphs {
    /**
     * @return the value as a scalar or container.
     * @throws IllegalArgumentException when the value is of a type that cannot be presented
     */
    Object adapt(Object objectGraph);

    /**
     * @return {@code true} when values of the type can be presented.
     */
    boolean isLegal(Class<?> type);
}
