/*
 * Gathers elements in a LinkedHashSet, which keeps first-insertion order and drops duplicates,
 * while the ordering and comparator can be changed at any time before build. build asks
 * CollectionFactory.set for a set shaped by the ordering and comparator in effect at that moment,
 * copies the elements into it and wraps the result in a SetImpl. Because build makes a new set
 * each time, the builder can keep being used and built again.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * Collects the elements of an immutable set. The ordering is applied when the set is built.
 */
final class SetBuilder<V> implements ImmutableSet.Builder<V>
{
    private SetBuilder(int size, Ordering ordering, Comparator<?> comparator)
    {
        // The capacity is at least 16, so a zero or negative size hint is accepted.
        this.elements = new LinkedHashSet<>(Math.max(size, 16));
        this.ordering = ordering;
        this.comparator = comparator;
    }

    static <V> ImmutableSet.Builder<V> newInstance(int size, Ordering ordering, Comparator<?> comparator)
    {
        return new SetBuilder<>(size, ordering, comparator);
    }

    @Override
    public <T extends V> ImmutableSet.Builder<T> add(V element)
    {
        // Adding an element that is already present leaves it at its first position.
        elements.add(element);
        return self();
    }

    @Override
    public <T extends V> ImmutableSet.Builder<T> add(Iterable<? extends V> elements)
    {
        if (elements != null)
        {
            for (V element : elements)
            {
                // A null iterable adds nothing, and elements already present keep their first
                // position.
                this.elements.add(element);
            }
        }
        return self();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends V> ImmutableSet<T> build()
    {
        // The target set is chosen from the current ordering and comparator, so calling ordering
        // or comparator after adding elements still changes the result.
        Set<V> set = CollectionFactory.set(elements.size(), ordering, comparator);
        set.addAll(elements);
        // The fresh set is held nowhere else, so it can serve as the SetImpl's backing set.
        return (ImmutableSet<T>) new SetImpl<>(set, ordering, comparator);
    }

    @Override
    public <T extends V> ImmutableSet.Builder<T> comparator(Comparator<?> comparator)
    {
        this.comparator = comparator;
        return self();
    }

    @Override
    public boolean isEmpty()
    {
        return elements.isEmpty();
    }

    @Override
    public <T extends V> ImmutableSet.Builder<T> ordering(Ordering ordering)
    {
        this.ordering = ordering;
        return self();
    }

    @Override
    public <T extends V> ImmutableSet.Builder<T> remove(Object element)
    {
        elements.remove(element);
        return self();
    }

    @SuppressWarnings("unchecked")
    private <T extends V> ImmutableSet.Builder<T> self()
    {
        // Casting through the wildcard type lets the compiler accept the change of type argument;
        // the same object is returned.
        return (ImmutableSet.Builder<T>) (ImmutableSet.Builder<?>) this;
    }

    private Comparator<?> comparator;
    private final Set<V> elements;
    private Ordering ordering;
}
