package oracle.dbtools.common.immutables;

import java.util.List;

/**
 * A list whose content never changes. A modified copy is made through {@link #modify()}.
 *
 * @param <V> the type of the elements
 */
public interface ImmutableList<V> extends List<V>, ImmutableCollection<V>
{
    /**
     * Collects the elements of an immutable list. A builder is not safe for use by several
     * threads.
     * <p>
     * The methods returning the builder are generic in the types of the builder they return (it is
     * always this builder), so that a builder chained without target types, such as
     * {@code builder().add(x).build()}, takes the types of what it is assigned to.
     *
     * @param <V> the type of the elements
     */
    public interface Builder<V>
    {
        /**
         * Appends the element.
         *
         * @return this builder
         */
        public <T extends V> Builder<T> add(V element);

        /**
         * Appends every element, in iteration order.
         *
         * @return this builder
         */
        public <T extends V> Builder<T> add(Iterable<? extends V> elements);

        /**
         * @return an immutable list of the elements added, in the order added
         */
        public <T extends V> ImmutableList<T> build();

        /**
         * @return {@code true} when no element was added
         */
        public boolean isEmpty();
    }

    /**
     * @return a builder holding the elements of this list
     */
    public Builder<V> modify();
}
