package oracle.dbtools.common.immutables.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.immutables.Lists;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.immutables.MultiMaps;
import oracle.dbtools.common.immutables.Sets;

/**
 * The providers of the immutable collection factories, for registration with the injector, and
 * the shared instances behind {@link oracle.dbtools.common.immutables.Immutables}.
 */
public final class ImmutablesProvider
{
    private ImmutablesProvider()
    {
        /* prevent instantiation */
    }

    /**
     * Registers the providers of the factories.
     *
     * @return the builder given
     */
    public static Services.Builder add(Services.Builder services)
    {
        // Returns whatever the builder's add returns, so calls can be chained.
        return services.add(providers());
    }

    public static Lists lists()
    {
        return LISTS;
    }

    public static Maps maps()
    {
        return MAPS;
    }

    public static MultiMaps multiMaps()
    {
        return MULTI_MAPS;
    }

    /**
     * @return the provider types of the factories
     */
    public static Iterable<Class<?>> providers()
    {
        return PROVIDERS;
    }

    public static Sets sets()
    {
        return SETS;
    }

    /**
     * Each factory is created once, when this class initializes, and every call of lists() and the
     * others returns that same instance.
     */
    private static final Lists LISTS = new ListsProvider();
    private static final Maps MAPS = new MapsProvider();
    private static final MultiMaps MULTI_MAPS = new MultiMapsProvider();
    private static final Sets SETS = new SetsProvider();
    /**
     * Unmodifiable, so callers of providers() can't change what add registers.
     */
    private static final List<Class<?>> PROVIDERS = Collections.unmodifiableList(Arrays.<Class<?>>asList(
        ListsProvider.class, MapsProvider.class, MultiMapsProvider.class, SetsProvider.class));
}
