package oracle.dbtools.common.immutables;

/**
 * Factory for immutable lists, either built directly or copied from iterables.
 */
public interface Lists
{
    public <V> ImmutableList.Builder<V> builder();

    /**
     * The builder starts with the elements of existing, in iteration order.
     */
    public <V> ImmutableList.Builder<V> builder(Iterable<V> existing);

    public <V> ImmutableList<V> empty();

    public <V> ImmutableList<V> list(Iterable<V> elements);

    /**
     * Called with no arguments, this gives an empty list.
     */
    public <V> ImmutableList<V> list(V... elements);
}
