/*
 * Wraps a set in an unmodifiable view and answers contains, iterator and size from it, so
 * iteration follows the backing set's order. It keeps the ordering and comparator the set was made
 * with and passes both to the builder that modify returns.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.util.Ordering;

/**
 * An immutable set backed by a set that nothing else modifies.
 */
final class SetImpl<V> extends AbstractSet<V> implements ImmutableSet<V>
{
    SetImpl(Set<V> elements, Ordering ordering, Comparator<?> comparator)
    {
        // The view blocks writes through this object, including Iterator.remove, but changes made
        // directly to the backing set would still show.
        this.elements = Collections.unmodifiableSet(elements);
        this.ordering = CollectionFactory.ordering(ordering);
        this.comparator = comparator;
    }

    @Override
    public Comparator<?> comparator()
    {
        return comparator;
    }

    @Override
    public boolean contains(Object o)
    {
        return elements.contains(o);
    }

    @Override
    public Iterator<V> iterator()
    {
        return elements.iterator();
    }

    @Override
    public Builder<V> modify()
    {
        // Copies this set's elements into a new SetBuilder that has the same ordering and
        // comparator.
        return SetBuilder.<V>newInstance(size(), ordering, comparator).add(this);
    }

    @Override
    public Ordering ordering()
    {
        return ordering;
    }

    @Override
    public int size()
    {
        return elements.size();
    }

    private final Comparator<?> comparator;
    private final Set<V> elements;
    private final Ordering ordering;
}
