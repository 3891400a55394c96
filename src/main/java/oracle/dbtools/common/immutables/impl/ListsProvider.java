/*
 * Supplies immutable lists through dependency injection. Empty lists and builders start from one
 * shared zero-length list, and populated lists are made by ListImpl straight from their elements.
 */
package oracle.dbtools.common.immutables.impl;

import jakarta.inject.Inject;

import java.util.List;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Lists;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class ListsProvider implements Lists
{
    @Inject
    ListsProvider()
    {
        super();
    }

    @Override
    public <V> ImmutableList.Builder<V> builder()
    {
        // EMPTY is typed with a wildcard, so this unchecked cast is what lets one shared instance
        // seed builders of any element type.
        java.util.List<V> empty = (java.util.List<V>) EMPTY;
        return builder(empty);
    }

    @Override
    public <V> ImmutableList.Builder<V> builder(Iterable<V> existing)
    {
        return ListBuilder.newInstance(existing);
    }

    @Override
    public <V> ImmutableList<V> empty()
    {
        return builder().build();
    }

    @Override
    public <V> ImmutableList<V> list(Iterable<V> elements)
    {
        return ListImpl.newInstance(elements);
    }

    @Override
    public <V> ImmutableList<V> list(V... elements)
    {
        // The varargs array is wrapped as an Iterable so both list overloads share the ListImpl
        // path.
        return list(Iterables.iterable(elements));
    }

    private static final java.util.List<?> EMPTY = CollectionFactory.list(0);
}
