package oracle.dbtools.common.immutables;

import oracle.dbtools.common.immutables.impl.ImmutablesProvider;

/**
 * Static access to the factories of immutable collections, for code that has none injected.
 */
public abstract class Immutables
{
    private Immutables()
    {
        /* prevent instantiation */
    }

    /**
     * Every call fetches the factory from ImmutablesProvider; nothing is held here.
     */
    public static Lists lists()
    {
        return ImmutablesProvider.lists();
    }

    public static Maps maps()
    {
        return ImmutablesProvider.maps();
    }

    public static MultiMaps multiMaps()
    {
        return ImmutablesProvider.multiMaps();
    }

    public static Sets sets()
    {
        return ImmutablesProvider.sets();
    }
}
