package oracle.dbtools.common.immutables;

/**
 * Factory for immutable sets, either built directly or copied from iterables.
 */
public interface Sets
{
    public <V> ImmutableSet.Builder<V> builder();

    /**
     * The builder starts with the elements of existing, ready to add to or remove from.
     */
    public <V> ImmutableSet.Builder<V> builder(Iterable<V> existing);

    public <V> ImmutableSet<V> empty();

    public <V> ImmutableSet<V> set(Iterable<V> elements);

    public <V> ImmutableSet<V> set(V... elements);
}
