/*
 * Collects list elements in an ArrayList that starts with room for sixteen and grows as needed.
 * build copies them into a list sized to fit and hands that list to ListImpl, so each built list
 * is independent of the builder and of any list built before or after it.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.List;

import oracle.dbtools.common.immutables.ImmutableList;

/**
 * Collects the elements of an immutable list.
 */
final class ListBuilder<V> implements ImmutableList.Builder<V>
{
    private ListBuilder()
    {
        elements = CollectionFactory.list(16);
    }

    /**
     * A builder starting with the elements given.
     */
    static <V> ImmutableList.Builder<V> newInstance(Iterable<V> existing)
    {
        // The explicit type argument picks the Iterable overload of add and keeps the builder's
        // element type.
        return new ListBuilder<V>().<V>add(existing);
    }

    @Override
    public <T extends V> ImmutableList.Builder<T> add(V element)
    {
        elements.add(element);
        return self();
    }

    @Override
    public <T extends V> ImmutableList.Builder<T> add(Iterable<? extends V> elements)
    {
        // A null iterable adds nothing.
        if (elements != null)
        {
            for (V element : elements)
            {
                this.elements.add(element);
            }
        }
        return self();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends V> ImmutableList<T> build()
    {
        // The builder may go on being used, so the list gets its own copy.
        List<V> copy = CollectionFactory.list(elements.size());
        copy.addAll(elements);
        return (ImmutableList<T>) ListImpl.newInstance(copy);
    }

    @Override
    public boolean isEmpty()
    {
        return elements.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private <T extends V> ImmutableList.Builder<T> self()
    {
        return (ImmutableList.Builder<T>) (ImmutableList.Builder<?>) this;
    }

    private final List<V> elements;
}
