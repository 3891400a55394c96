package oracle.dbtools.injector.impl;

import jakarta.inject.Provider;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Provider implementation deferring the provider selection to the time of provider retrieval.
 */
final class DeferredProvider<T> implements Provider<T> {
    /**
     * Instance locator.
     */
    private final InstanceLocator locator;

    /**
     * Service abstract type (may be parameterized).
     */
    private final TypeQualifier<T> service;

    /**
     * Constructor.
     * @param locator Instance locator
     * @param service Service abstract type (may be parameterized)
     */
    DeferredProvider(InstanceLocator locator, TypeQualifier<T> service) {
        this.locator = locator;
        this.service = service;
    }

    /**
     * The provider is selected on every call, not once at construction, so the choice follows the
     * locator's state at retrieval time.
     */
    @Override
    public T get() {
        // Each call repeats the selection; keep no cached provider here, or later calls would not
        // see a changed selection.
        InstanceProvider<T> provider = locator.select(service);
        T instance = provider.get();
        return instance;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeferredProvider [service=");
        builder.append(service);
        return builder.toString();
    }
}
