package oracle.dbtools.common.immutables.impl;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import oracle.dbtools.common.immutables.ImmutableList;

/**
 * An immutable list backed by a private copy of its elements.
 */
final class ListImpl<V> extends AbstractList<V> implements ImmutableList<V>, RandomAccess
{
    /**
     * Keeps the given list without copying it. Callers pass a list that nothing else holds.
     */
    private ListImpl(List<V> elements)
    {
        this.elements = elements;
    }

    /**
     * An ImmutableList is returned as is, any other iterable is copied.
     */
    static <V> ImmutableList<V> newInstance(Iterable<V> elements)
    {
        if (elements instanceof ImmutableList)
        {
            // An ImmutableList never changes, so it can be shared.
            return (ImmutableList<V>) elements;
        }
        List<V> copy = CollectionFactory.list(0);
        // A null iterable throws NullPointerException here.
        for (V element : elements)
        {
            copy.add(element);
        }
        return new ListImpl<>(copy);
    }

    @Override
    public V get(int index)
    {
        return elements.get(index);
    }

    @Override
    public Builder<V> modify()
    {
        // Changes made through the builder never reach this list.
        return ListBuilder.newInstance(this);
    }

    @Override
    public int size()
    {
        return elements.size();
    }

    private final List<V> elements;
}
