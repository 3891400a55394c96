package oracle.dbtools.common.immutables;

import java.util.Comparator;
import java.util.Set;

import oracle.dbtools.common.util.HasOrdering;
import oracle.dbtools.common.util.Ordering;

/**
 * A set whose content never changes, presenting its elements in its {@link #ordering()}. A
 * modified copy is made through {@link #modify()}.
 *
 * @param <V> the type of the elements
 */
public interface ImmutableSet<V> extends Set<V>, ImmutableCollection<V>, HasOrdering
{
    /**
     * Collects the elements of an immutable set. An element added again keeps the position it
     * was first added in. A builder is not safe for use by several threads.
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
         * Adds the element.
         *
         * @return this builder
         */
        public <T extends V> Builder<T> add(V element);

        /**
         * Adds every element, in iteration order.
         *
         * @return this builder
         */
        public <T extends V> Builder<T> add(Iterable<? extends V> elements);

        /**
         * @return an immutable set of the elements added
         */
        public <T extends V> ImmutableSet<T> build();

        /**
         * Sets the order of the elements when the ordering is {@link Ordering#SORTED}: their
         * natural order when {@code null}.
         *
         * @return this builder
         */
        public <T extends V> Builder<T> comparator(Comparator<?> comparator);

        /**
         * @return {@code true} when no element was added
         */
        public boolean isEmpty();

        /**
         * Sets the order the elements are presented in, {@link Ordering#INSERTION} unless set.
         *
         * @return this builder
         */
        public <T extends V> Builder<T> ordering(Ordering ordering);

        /**
         * Removes the element.
         *
         * @return this builder
         */
        public <T extends V> Builder<T> remove(Object element);
    }

    /**
     * @return a builder holding the elements of this set, with its ordering
     */
    public Builder<V> modify();
}
