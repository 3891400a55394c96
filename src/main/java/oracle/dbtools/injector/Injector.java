package oracle.dbtools.injector;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.injector.impl.InjectorMessages;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.MatchingMode;
import oracle.dbtools.plugin.api.types.Primitive;
import oracle.dbtools.plugin.api.types.TypeDependencies;
import oracle.dbtools.plugin.api.types.TypeDependency;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A constructor injection container over the types of an {@link InjectorTemplate}.
 * <p>
 * A service is provided by the instances set in the injector or its parents, nearest first, and
 * by the service instances held in static fields of the types; failing those, by new instances of
 * the types that provide it, highest priority first, whose required dependencies can in turn be
 * provided. Instances of types whose scope annotation the injector (or a parent) holds are created
 * once and kept by that injector; so are application wide singletons, by the root injector.
 * Instances of other types are created for each selection. Constructors get their dependencies
 * from the injector that keeps the instance, or from the selecting injector.
 * <p>
 * The {@link InstanceLocator}, {@link TypeLocator} and {@link TypeReflections} services of an
 * injector are the injector itself and its types.
 */
public class Injector implements InstanceLocator, TypeLocator, Closeable {

    /**
     * Builds an injector.
     */
    public static class Builder implements InstanceLocator {

        private final Injectors injectors;
        private final Instances.Builder instances;
        private String name;
        private final List<Runnable> onClose;
        private final Injector parent;
        private final Map<TypeReflection<?>, Object> scoped;
        private final List<Class<? extends Annotation>> scopes;
        private InjectorTemplate template;

        Builder(Injectors injectors, String name, Injector parent, List<Class<? extends Annotation>> scopes) {
            // A child starts with the parent's template but with no instances, close actions or
            // kept scoped instances of its own.
            this(injectors, name, parent, scopes, parent == null ? null : parent.template, Instances.builder(),
                new ArrayList<>(), new HashMap<>());
        }

        private Builder(Injectors injectors, String name, Injector parent, List<Class<? extends Annotation>> scopes,
                InjectorTemplate template, Instances.Builder instances, List<Runnable> onClose,
                Map<TypeReflection<?>, Object> scoped) {
            this.injectors = injectors;
            this.name = name;
            this.parent = parent;
            this.scopes = new ArrayList<>(scopes);
            this.template = template;
            this.instances = instances;
            this.onClose = onClose;
            this.scoped = scoped;
        }

        /**
         * Adds an instance of a service, after the instances already added.
         *
         * @param provides the qualified service
         * @param impl the instance, ignored when null
         * @return this builder
         */
        public Builder add(TypeQualifier<?> provides, Object impl) {
            // A non-null impl that is not of the service type is rejected before it is stored.
            instances.add(checked(provides, impl), impl);
            return this;
        }

        public Injector build() {
            return new Injector(this);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets each value as the instance of the service of its class, named by its key.
         *
         * @param namedAttributes the values by name
         * @return this builder
         */
        public Builder named(Map<String, Object> namedAttributes) {
            for (Map.Entry<String, Object> entry : namedAttributes.entrySet()) {
                final Object value = entry.getValue();
                // Null values are skipped. Each value is registered under its runtime class, not
                // under any declared type.
                if (value != null) {
                    set(TypeQualifier.named(value.getClass(), entry.getKey()), value);
                }
            }
            return this;
        }

        /**
         * Registers an action run when the injector is closed.
         *
         * @param onClose the action
         * @return this builder
         */
        public Builder onClose(Runnable onClose) {
            this.onClose.add(onClose);
            return this;
        }

        /**
         * Selects the instances set so far, in this builder or else in the parent injector.
         */
        @Override
        public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
            final InstanceProvider<T> own = instances.select(qualifier);
            // The parent is asked only when this builder has nothing, so the builder's instances
            // shadow the parent's instead of adding to them.
            if (own.isUnsatisfied() && parent != null) {
                return parent.select(qualifier);
            }
            return own;
        }

        public Builder set(Class<?> provides, Object impl) {
            return set(TypeQualifier.provides(provides), impl);
        }

        /**
         * Sets the instance of a service, replacing the instances already set.
         *
         * @param provides the qualified service
         * @param impl the instance, or null to remove the instances
         * @return this builder
         */
        public Builder set(TypeQualifier<?> provides, Object impl) {
            instances.set(checked(provides, impl), impl);
            return this;
        }

        public Builder template(InjectorTemplate template) {
            this.template = template;
            return this;
        }

        @SuppressWarnings("unchecked")
        private static TypeQualifier<Object> checked(TypeQualifier<?> provides, Object impl) {
            // A primitive service type is checked against its wrapper, e.g. an Integer passes for
            // int, because isInstance is always false for a primitive class.
            if (impl != null) {
                Class<?> type = provides.type();
                final Primitive primitive = Primitive.valueOf(type);
                if (primitive.isPrimitive()) {
                    type = primitive.wrapperType();
                }
                if (!type.isInstance(impl)) {
                    throw new InjectorException(InjectorMessages.NOT_AN_INSTANCE_OF_TYPE, null,
                        impl.getClass().getName(), provides);
                }
            }
            return (TypeQualifier<Object>) provides;
        }
    }

    /**
     * The instances of a qualified service, located each time they are asked for.
     */
    private static final class InjectedInstances<T> implements InstanceProvider<T> {

        private final Injector injector;
        private final TypeQualifier<T> qualifier;

        InjectedInstances(Injector injector, TypeQualifier<T> qualifier) {
            this.injector = injector;
            this.qualifier = qualifier;
        }

        /**
         * Gets the first instance set for the service or, failing that, a new instance of the
         * highest priority type whose dependencies can be provided. When no such type exists, the
         * first type is still tried, so that the failure reports the missing dependency.
         */
        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            final List<Object> explicit = injector.explicit(qualifier);
            if (!explicit.isEmpty()) {
                return (T) explicit.get(0);
            }
            final List<TypeReflection<?>> candidates = injector.candidates(qualifier);
            if (candidates.isEmpty()) {
                throw new InjectorException(InjectorMessages.NO_PROVIDER_FOUND, null, qualifier);
            }
            for (TypeReflection<?> candidate : candidates) {
                if (injector.isAvailable(candidate)) {
                    return (T) injector.instance(candidate);
                }
            }
            return (T) injector.instance(candidates.get(0));
        }

        @Override
        public boolean hasMultiple() {
            // Counting stops once it passes 1, e.g. two set instances answer true without checking
            // any type.
            int count = injector.explicit(qualifier).size();
            for (TypeReflection<?> candidate : injector.candidates(qualifier)) {
                if (count > 1) {
                    break;
                }
                if (injector.isAvailable(candidate)) {
                    count++;
                }
            }
            return count > 1;
        }

        @Override
        public boolean isUnsatisfied() {
            if (!injector.explicit(qualifier).isEmpty()) {
                return false;
            }
            for (TypeReflection<?> candidate : injector.candidates(qualifier)) {
                if (injector.isAvailable(candidate)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Iterates the instances set for the service, then new instances of the types whose
         * dependencies can be provided, highest priority first. A type whose constructor, or a
         * dependency's, refuses to build (e.g. a feature that a setting disables) is left out, as
         * it is not available.
         */
        @Override
        @SuppressWarnings("unchecked")
        public Iterator<T> iterator() {
            final List<T> all = new ArrayList<>();
            for (Object instance : injector.explicit(qualifier)) {
                all.add((T) instance);
            }
            for (TypeReflection<?> candidate : injector.candidates(qualifier)) {
                if (injector.isAvailable(candidate)) {
                    try {
                        all.add((T) injector.instance(candidate));
                    } catch (InjectorException e) {
                        if (!InjectorMessages.INSTANTIATION_ERROR.equals(e.reason())
                            && !InjectorMessages.CANNOT_CREATE_DEPENDENCY.equals(e.reason())) {
                            throw e;
                        }
                    }
                }
            }
            return Collections.unmodifiableList(all).iterator();
        }

        @Override
        public TypeQualifier<T> qualifier() {
            return qualifier;
        }

        @Override
        public String toString() {
            return "InjectedInstances [qualifier=" + qualifier + ", injector=" + injector.name + "]";
        }
    }

    /**
     * Entries are added and never removed, so each type's availability is computed at most once
     * per creating injector.
     */
    private final Map<TypeReflection<?>, Boolean> availability = new ConcurrentHashMap<>();
    private volatile boolean closed;
    private final Injectors injectors;
    private final Instances instances;
    private final String name;
    private final List<Runnable> onClose;
    private final Injector parent;
    /**
     * Concurrent because instance() reads it without holding the lock.
     */
    private final Map<TypeReflection<?>, Object> scoped;
    private final List<Class<? extends Annotation>> scopes;
    private final InjectorTemplate template;

    private Injector(Builder builder) {
        this.injectors = builder.injectors;
        this.name = builder.name;
        this.parent = builder.parent;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(builder.scopes));
        // Without a template the injector has an empty set of types.
        this.template = builder.template != null ? builder.template
            : injectors.template(TypeReflections.builder().build()).build();
        this.onClose = new ArrayList<>(builder.onClose);
        this.scoped = new ConcurrentHashMap<>(builder.scoped);
        // a copy, so that later changes to the builder do not show through this injector
        final Instances.Builder own = builder.instances.build().modify();
        // Set after the builder's instances, so these three services always refer to this injector
        // and its types.
        own.set(InstanceLocator.class, this);
        own.set(TypeLocator.class, this);
        own.set(TypeReflections.class, template.expandedTypes());
        this.instances = own.build();
    }

    /**
     * Indicates whether the injector can provide a service.
     *
     * @param service the qualified service
     * @return true when an instance is set or a providing type's dependencies can be provided
     */
    public boolean canProvide(TypeQualifier<?> service) {
        return select(service).isAvailable();
    }

    /**
     * Closes the injector, running the actions registered with {@link Builder#onClose(Runnable)}
     * in the order they were registered.
     */
    @Override
    public void close() {
        // Marked closed before the actions run, so each action sees isClosed() as true. An action
        // that throws stops the ones after it.
        closed = true;
        for (Runnable action : onClose) {
            action.run();
        }
    }

    /**
     * Starts building a child injector: it sees the instances of this injector, and holds the
     * instances of the types whose scope is held once per injector, such as
     * {@link oracle.dbtools.plugin.api.di.annotations.RequestScoped}.
     *
     * @return the builder of the child
     */
    public Builder extend() {
        // The child keeps this injector's name until the builder sets another.
        return new Builder(injectors, name, this, template.perInjectorScopes());
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Starts building an injector like this one: same parent, scopes, template, instances, close
     * actions and already created scoped instances.
     *
     * @return the builder
     */
    public Builder modify() {
        // The close actions and kept instances are copied, so later additions are not shared,
        // while instances created so far are.
        return new Builder(injectors, name, parent, scopes, template, instances.modify(), new ArrayList<>(onClose),
            new HashMap<>(scoped));
    }

    public String name() {
        return name;
    }

    /**
     * Creates a new instance of a type, whether or not the type is registered, with dependencies
     * from this injector.
     *
     * @param type the type
     * @return the new instance
     * @throws InjectorException if the instance cannot be created
     */
    public <T> T newInstance(Class<T> type) {
        // Scopes are bypassed, so this always creates a new instance, even of a scoped type.
        // Cycles are still detected.
        return type.cast(create(TypeReflection.of(type), this));
    }

    /**
     * The types providing the unnamed service, highest priority first.
     *
     * @param type the service type
     * @return the providing types
     */
    public Iterable<Class<?>> providers(Class<?> type) {
        return providers(TypeQualifier.provides(type));
    }

    /**
     * The types providing a qualified service, highest priority first.
     *
     * @param qualifier the qualified service
     * @return the providing types
     */
    public Iterable<Class<?>> providers(TypeQualifier<?> qualifier) {
        final List<Class<?>> providers = new ArrayList<>();
        for (TypeReflection<?> candidate : candidates(qualifier)) {
            providers.add(candidate.type());
        }
        return providers;
    }

    /**
     * The instances of a type, set in this injector and its parents or held in static fields of
     * the types, each with the qualifier it is published under.
     *
     * @param type the type
     * @return the qualified instances
     */
    public <T> List<Instances.QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
        // Static-field singletons come first, then each injector from the root down to this one.
        final Instances.Builder all = template.expandedTypes().singletons().modify();
        final List<Injector> chain = new ArrayList<>();
        for (Injector injector = this; injector != null; injector = injector.parent) {
            // Inserting at the front puts the root first.
            chain.add(0, injector);
        }
        for (Injector injector : chain) {
            for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : injector.instances.entries()) {
                @SuppressWarnings("unchecked")
                final TypeQualifier<Object> qualifier = (TypeQualifier<Object>) entry.getKey();
                for (Object instance : entry.getValue()) {
                    all.add(qualifier, instance);
                }
            }
        }
        return all.build().qualifiedInstances(type);
    }

    @Override
    public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
        return new InjectedInstances<>(this, qualifier);
    }

    @Override
    public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> service) {
        return template.expandedTypes().selectType(service);
    }

    @Override
    public String toString() {
        return "Injector [name=" + name + ", scopes=" + scopes + ", parent=" + (parent == null ? null : parent.name)
            + "]";
    }

    /**
     * The service types, with the types of modules expanded.
     *
     * @return the types
     */
    public TypeReflections types() {
        return template.expandedTypes();
    }

    /**
     * Whether a type's required dependencies can be provided, computed by the injector that
     * creates its instances.
     */
    boolean isAvailable(TypeReflection<?> type) {
        // Each check starts with an empty visiting set. The result is cached by the creating
        // injector, not necessarily by this one.
        return creator(type).available(type, new HashSet<>());
    }

    /**
     * The instances set for a service: those of this injector, then of its parents, then those
     * held in static fields of the types.
     */
    private List<Object> explicit(TypeQualifier<?> qualifier) {
        final List<Object> found = new ArrayList<>();
        for (Injector injector = this; injector != null; injector = injector.parent) {
            for (Object instance : injector.instances.select(qualifier)) {
                found.add(instance);
            }
        }
        for (Object instance : template.expandedTypes().singletons().select(qualifier)) {
            found.add(instance);
        }
        return found;
    }

    private boolean available(TypeReflection<?> type, Set<TypeReflection<?>> visiting) {
        final Boolean known = availability.get(type);
        if (known != null) {
            return known;
        }
        // An instance already kept here is available whatever its dependencies now are.
        if (scoped.containsKey(type)) {
            return true;
        }
        // a type met again while its own dependencies are checked is part of a cycle, which is
        // reported when the instance is created
        if (!visiting.add(type)) {
            return true;
        }
        boolean available;
        try {
            final TypeDependencies<?> dependencies = type.dependencies();
            // Only required dependencies are checked, so optional ones never make a type
            // unavailable.
            available = dependencies.isInstantiable();
            for (TypeDependency dependency : dependencies) {
                if (!available) {
                    break;
                }
                if (TypeDependency.Kind.REQUIRED == dependency.kind()) {
                    available = canProvide(dependency.qualifier(), visiting);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // the constructor cannot be reflected; creating an instance reports why
            available = false;
        } finally {
            visiting.remove(type);
        }
        availability.put(type, available);
        return available;
    }

    private boolean canProvide(TypeQualifier<?> qualifier, Set<TypeReflection<?>> visiting) {
        if (!explicit(qualifier).isEmpty()) {
            return true;
        }
        for (TypeReflection<?> candidate : candidates(qualifier)) {
            // Each candidate is judged by its own creator, because a scoped candidate gets its
            // dependencies from its holder.
            if (creator(candidate).available(candidate, visiting)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The types that can provide a qualified service, highest priority first. An unnamed service
     * of a listed class that no type provides is provided by the class itself. A service whose type
     * this injector's types ignore is left to the types of the parent.
     */
    private List<TypeReflection<?>> candidates(TypeQualifier<?> qualifier) {
        // A type this template ignores is looked up among the parent's types only.
        if (parent != null && template.expandedTypes().ignores(qualifier.type())) {
            return parent.candidates(qualifier);
        }
        final List<TypeReflection<?>> candidates = new ArrayList<>();
        for (TypeReflection<?> type : template.candidates(qualifier)) {
            if (isCandidate(type)) {
                candidates.add(type);
            }
        }
        if (candidates.isEmpty() && qualifier.name() == null && MatchingMode.PROVIDER == qualifier.matchingMode()) {
            for (TypeReflection<?> type : template.candidates(TypeQualifier.type(qualifier.type()))) {
                if (isCandidate(type)) {
                    candidates.add(type);
                }
            }
        }
        return candidates;
    }

    private Object create(TypeReflection<?> type, Injector locator) {
        // Per thread, so two threads creating the same type at once are not taken as a cycle.
        final Set<TypeReflection<?>> constructing = CONSTRUCTING.get();
        if (!constructing.add(type)) {
            final StringBuilder chain = new StringBuilder();
            // E.g. A needing B needing A is reported as "A -> B -> A", using full class names.
            for (TypeReflection<?> step : constructing) {
                chain.append(step.type().getName()).append(" -> ");
            }
            chain.append(type.type().getName());
            throw new InjectorException(InjectorMessages.CYCLIC_DEPENDENCY, null, chain);
        }
        try {
            // For a scoped type the locator is its holder, so a kept instance is built from the
            // holder's instances, not from those of the child that selected it.
            return type.instantiator().load(locator);
        } catch (TypeDependencyNotAvailableException e) {
            throw failure(type, e);
        } finally {
            // Removed even on failure, so a failed attempt does not look like a cycle on the next
            // one.
            constructing.remove(type);
        }
    }

    /**
     * The injector that creates, with its own dependencies, the instances of a type: the holder of
     * its scope, or this injector.
     */
    private Injector creator(TypeReflection<?> type) {
        final Injector holder = holder(type);
        return holder == null ? this : holder;
    }

    /**
     * The injector keeping the single instance of a type: the nearest injector holding the scope
     * of the type or, for an application wide singleton, the root injector. Null when each
     * selection creates an instance.
     */
    private Injector holder(TypeReflection<?> type) {
        final Annotation scope;
        try {
            scope = type.scope();
        } catch (RuntimeException | LinkageError e) {
            // A scope that cannot be read makes the type per selection. Creating it then reports
            // the error.
            return null;
        }
        if (scope == null) {
            return null;
        }
        final Class<? extends Annotation> scopeType = scope.annotationType();
        Injector root = this;
        // The nearest injector holding the scope wins. The loop also leaves root at the topmost
        // injector.
        for (Injector injector = this; injector != null; injector = injector.parent) {
            if (injector.scopes.contains(scopeType)) {
                return injector;
            }
            root = injector;
        }
        if (template.isApplicationWide(scopeType)) {
            return root;
        }
        return null;
    }

    private Object instance(TypeReflection<?> type) {
        final Injector holder = holder(type);
        if (holder == null) {
            return create(type, this);
        }
        // Double-checked: the unlocked read skips the lock once the instance exists, and the lock
        // on the holder's map creates each type once per holder. The lock is reentrant, so
        // dependencies kept by the same holder can be created inside it.
        Object instance = holder.scoped.get(type);
        if (instance == null) {
            synchronized (holder.scoped) {
                instance = holder.scoped.get(type);
                if (instance == null) {
                    instance = create(type, holder);
                    holder.scoped.put(type, instance);
                }
            }
        }
        return instance;
    }

    private static InjectorException failure(TypeReflection<?> type, TypeDependencyNotAvailableException e) {
        // Reports the constructor's own exception instead of its wrapper when there is one.
        final Throwable cause = e.getCause() == null ? e : e.getCause();
        final TypeDependency dependency = e.dependency();
        if (dependency == null) {
            return new InjectorException(InjectorMessages.INSTANTIATION_ERROR, cause, type.type().getName(), cause);
        }
        // A missing provider deeper down is reported together with the type that needed it.
        if (cause instanceof InjectorException
            && InjectorMessages.NO_PROVIDER_FOUND.equals(((InjectorException) cause).reason())) {
            return new InjectorException(InjectorMessages.NO_PROVIDER_FOUND_FOR_SITE, cause, dependency,
                type.type().getName());
        }
        return new InjectorException(InjectorMessages.CANNOT_CREATE_DEPENDENCY, cause, dependency,
            type.type().getName(), cause.getMessage());
    }

    private static boolean isCandidate(TypeReflection<?> type) {
        try {
            return type.isInstantiable();
        } catch (RuntimeException | LinkageError e) {
            // kept, so that selecting the type reports why it cannot be created
            return true;
        }
    }

    /**
     * The types whose instances the current thread is creating, to detect cyclic dependencies.
     */
    private static final ThreadLocal<Set<TypeReflection<?>>> CONSTRUCTING = ThreadLocal.withInitial(LinkedHashSet::new);
}
