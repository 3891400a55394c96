/*
 * Supplies immutable sets through dependency injection, with every builder using insertion
 * ordering and no comparator. The set shortcuts, including the varargs one, go through the seeded
 * builder and build it.
 */
package oracle.dbtools.common.immutables.impl;

import jakarta.inject.Inject;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Sets;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
class SetsProvider implements Sets
{
    @Inject
    SetsProvider()
    {
        super();
    }

    @Override
    public <V> ImmutableSet.Builder<V> builder()
    {
        return SetBuilder.newInstance(0, Ordering.INSERTION, null);
    }

    @Override
    public <V> ImmutableSet.Builder<V> builder(Iterable<V> existing)
    {
        // The elements are counted first to presize the builder, so the Iterable is traversed once
        // here and again by add.
        int size = Iterables.size(existing);
        return SetBuilder.<V>newInstance(size, Ordering.INSERTION, null).add(existing);
    }

    @Override
    public <V> ImmutableSet<V> empty()
    {
        return builder().build();
    }

    @Override
    public <V> ImmutableSet<V> set(Iterable<V> elements)
    {
        return builder(elements).build();
    }

    @Override
    public <V> ImmutableSet<V> set(V... elements)
    {
        return set(Iterables.iterable(elements));
    }
}
