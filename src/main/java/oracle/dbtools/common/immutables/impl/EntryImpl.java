/*
 * Wraps a key and value in the JDK's SimpleImmutableEntry, whose setValue throws
 * UnsupportedOperationException, and marks it as an ImmutableEntry; newInstance is the only way to
 * create one.
 */
package oracle.dbtools.common.immutables.impl;

import java.util.AbstractMap;

import oracle.dbtools.common.immutables.ImmutableMap;

/**
 * An entry that never changes.
 */
final class EntryImpl<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> implements ImmutableMap.ImmutableEntry<K, V>
{
    private EntryImpl(K key, V value)
    {
        super(key, value);
    }

    static <K, V> ImmutableMap.ImmutableEntry<K, V> newInstance(K key, V value)
    {
        return new EntryImpl<>(key, value);
    }

    private static final long serialVersionUID = 1L;
}
