package oracle.dbtools.common.immutables;

import java.util.Collection;

/**
 * A collection whose content never changes: every mutator throws
 * {@link UnsupportedOperationException}. Instances are safe for use by several threads.
 *
 * @param <V> the type of the elements
 */
public interface ImmutableCollection<V> extends Collection<V>
{
}
