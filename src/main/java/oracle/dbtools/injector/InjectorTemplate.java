package oracle.dbtools.injector;

import jakarta.inject.Scope;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.injector.impl.InjectorMessages;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.PriorityComparator;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The immutable settings injectors are built from: the service types, and the annotations that
 * make a type a singleton.
 * <p>
 * A {@link DependencyInjectionModule} among the types contributes its own
 * {@link DependencyInjectionModule#types() types} and the types of the modules it
 * {@link DependencyInjectionModule#dependencies() requires}; injectors see the types with those of
 * the modules expanded. Ignored types stay out, also when a module names them.
 * <p>
 * An annotation mapped to {@code true} makes the instances of the types it marks application wide
 * singletons. A {@link Scope scope} annotation mapped to {@code false} makes them one instance per
 * injector holding that scope, such as the injector of a request.
 */
public final class InjectorTemplate {

    /**
     * Builds templates.
     */
    public static class Builder {

        private final Injectors injectors;
        private final Map<Class<? extends Annotation>, Boolean> singletonAnnotations;
        private TypeReflections types;

        /**
         * Starts with no service types and no singleton annotations.
         */
        Builder(Injectors injectors) {
            this(injectors, TypeReflections.builder().build(), Collections.emptyMap());
        }

        private Builder(Injectors injectors, TypeReflections types,
                Map<Class<? extends Annotation>, Boolean> singletonAnnotations) {
            this.injectors = injectors;
            this.types = types;
            // Copied so that changes made through this builder never reach the template it came
            // from.
            this.singletonAnnotations = new LinkedHashMap<>(singletonAnnotations);
        }

        public InjectorTemplate build() {
            return new InjectorTemplate(injectors, types, singletonAnnotations);
        }

        /**
         * Declares an annotation that marks singleton types.
         *
         * @param annotation the annotation
         * @param applicationWide true when there is one instance for the application, false when
         *     there is one instance per injector holding the annotation as its scope
         * @return this builder
         */
        public Builder singletonAnnotation(Class<? extends Annotation> annotation, boolean applicationWide) {
            // Declaring the same annotation again replaces the earlier setting but keeps its first
            // position.
            singletonAnnotations.put(annotation, applicationWide);
            return this;
        }

        /**
         * Replaces the service types.
         *
         * @param types the service types
         * @return this builder
         */
        public Builder types(TypeReflections types) {
            this.types = types;
            return this;
        }
    }

    /**
     * Filled lazily without locking. Concurrent callers may each compute and store the list for
     * the same qualifier.
     */
    private final Map<TypeQualifier<?>, List<TypeReflection<?>>> candidates = new ConcurrentHashMap<>();
    /**
     * Volatile so that a lazily built value is seen whole by other threads. Two threads may both
     * build it, and the later write wins.
     */
    private volatile TypeReflections expanded;
    /**
     * Computed once, because types and singletonAnnotations never change after construction.
     */
    private final int hashCode;
    private final Injectors injectors;
    private final Map<Class<? extends Annotation>, Boolean> singletonAnnotations;
    private final TypeReflections types;

    private InjectorTemplate(Injectors injectors, TypeReflections types,
            Map<Class<? extends Annotation>, Boolean> singletonAnnotations) {
        this.injectors = injectors;
        this.types = types;
        // Insertion order is kept, so perInjectorScopes returns scopes in the order they were
        // declared.
        this.singletonAnnotations = Collections.unmodifiableMap(new LinkedHashMap<>(singletonAnnotations));
        this.hashCode = Objects.hash(types, this.singletonAnnotations);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InjectorTemplate)) {
            return false;
        }
        InjectorTemplate other = (InjectorTemplate) obj;
        // The injectors field and the caches take no part in equality. Templates built from
        // different Injectors compare equal when their types and annotations match.
        return types.equals(other.types) && singletonAnnotations.equals(other.singletonAnnotations);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    /**
     * Creates a builder holding the settings of this template.
     *
     * @return the builder
     */
    public Builder modify() {
        return new Builder(injectors, types, singletonAnnotations);
    }

    @Override
    public String toString() {
        return "InjectorTemplate [types=" + types + ", singletonAnnotations=" + singletonAnnotations + "]";
    }

    /**
     * The service types, as given; modules are not expanded.
     *
     * @return the service types
     */
    public TypeReflections types() {
        return types;
    }

    /**
     * The types providing a qualified service, highest priority first.
     */
    List<TypeReflection<?>> candidates(TypeQualifier<?> qualifier) {
        List<TypeReflection<?>> result = candidates.get(qualifier);
        if (result == null) {
            final List<TypeReflection<?>> matches = new ArrayList<>();
            for (TypeReflection<?> type : expandedTypes().selectType(qualifier)) {
                matches.add(type);
            }
            // Collections.sort is stable, so types of equal priority keep the order that
            // selectType gave them.
            Collections.sort(matches, (a, b) -> PRIORITY.compare(a.type(), b.type()));
            result = Collections.unmodifiableList(matches);
            // The list is unmodifiable, so callers can share the cached instance.
            candidates.put(qualifier, result);
        }
        return result;
    }

    /**
     * The service types with the types of modules expanded.
     */
    public TypeReflections expandedTypes() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        TypeReflections result = expanded;
        if (result == null) {
            final Set<Class<?>> all = new LinkedHashSet<>();
            for (Class<?> type : types.types()) {
                expand(type, all);
            }
            // modify() keeps the ignored types, so the build leaves them out
            result = types.modify().clear().add(all).build();
            expanded = result;
        }
        return result;
    }

    Injectors injectors() {
        return injectors;
    }

    /**
     * Indicates whether the annotation marks application wide singletons.
     */
    boolean isApplicationWide(Class<? extends Annotation> annotation) {
        // A missing annotation and one mapped to false both give false.
        return Boolean.TRUE.equals(singletonAnnotations.get(annotation));
    }

    /**
     * The scope annotations whose instances are held once per injector of that scope.
     */
    List<Class<? extends Annotation>> perInjectorScopes() {
        final List<Class<? extends Annotation>> scopes = new ArrayList<>();
        for (Map.Entry<Class<? extends Annotation>, Boolean> entry : singletonAnnotations.entrySet()) {
            // An annotation mapped to false counts only when it is itself marked @Scope. A false
            // annotation without @Scope is neither application wide nor per injector.
            if (!entry.getValue() && entry.getKey().isAnnotationPresent(Scope.class)) {
                scopes.add(entry.getKey());
            }
        }
        return scopes;
    }

    private static void expand(Class<?> type, Set<Class<?>> all) {
        // Each type is expanded at most once. This ends recursion when modules require each other,
        // and it keeps the order in which types are first seen.
        if (!all.add(type)) {
            return;
        }
        // A module type that cannot be instantiated stays in the set but contributes no types.
        if (DependencyInjectionModule.class.isAssignableFrom(type)) {
            final TypeReflection<?> reflection = TypeReflection.of(type);
            if (reflection.isInstantiable()) {
                final DependencyInjectionModule module;
                try {
                    // Modules are created with no instances available. A module whose construction
                    // needs an injected dependency fails here as an INSTANTIATION_ERROR naming the
                    // module.
                    module = (DependencyInjectionModule) reflection.instantiator().load(NO_INSTANCES);
                } catch (TypeDependencyNotAvailableException e) {
                    throw new InjectorException(InjectorMessages.INSTANTIATION_ERROR, e, type.getName(),
                        e.getCause());
                }
                // Contributed types come before required modules in the expanded order.
                for (Class<?> contributed : module.types().types()) {
                    expand(contributed, all);
                }
                for (Class<?> required : module.dependencies()) {
                    expand(required, all);
                }
            }
        }
    }

    private static final Instances NO_INSTANCES = Instances.builder().build();
    private static final PriorityComparator PRIORITY = new PriorityComparator();
}
