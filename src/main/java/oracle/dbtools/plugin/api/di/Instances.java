package oracle.dbtools.plugin.api.di;

import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import oracle.dbtools.plugin.api.types.Primitive;
import oracle.dbtools.plugin.api.types.PrimitiveWrapper;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Maps type qualifiers to the instances that provide them.
 *
 * <h2>Instances</h2>
 *
 * <p>
 * Instances are built from the {@link Instances.Builder} class, and result in
 * {@link Instances} values that can be located by type qualifier.
 * </p>
 *
 */
public class Instances implements InstanceLocator {

	/**
	 * Builds instances.
	 *
	 */
	public static class Builder implements InstanceLocator {

		/**
		 * Explicitly adds an instance to the builder. The default instance.
		 *
		 * <p>
		 * This method adds the provided instance explicitly with the type qualifier,
		 * meaning the instance of its sub classes cannot be assumed.
		 * </p>
		 *
		 * @param service  a service to publish.
		 * @param instance the instance of the service.
		 * @return the builder.
		 */
		public <T> Builder add(Class<T> service, T instance) {
			return add(TypeQualifier.provides(service), instance);
		}

		/**
		 * Explicitly adds an instance to the builder. The default instance.
		 *
		 * <p>
		 * This method adds the provided instance explicitly with the type qualifier,
		 * meaning the instance of its sub classes cannot be assumed.
		 * </p>
		 *
		 * @param service  a service to publish.
		 * @param instance the instance of the service.
		 * @return the builder.
		 */
		@SuppressWarnings("unchecked")
		public <T> Builder add(TypeQualifier<T> service, T instance) {

			// A null qualifier fails here even when the instance is null and would otherwise be
			// ignored.
			Objects.requireNonNull(service);

			// null instances are ignored.
			if (instance != null) {

				// Instances are stored under the normalized qualifier, not the one passed in.
				final TypeQualifier<?> normalized = service.normalize();

				final InstanceProvider<Object> instances = getInstances(normalized);
				// Only a resolved provider can take more instances, and repeated adds append to
				// it. Any other provider, such as a deferred one, is dropped by remove and the add
				// is repeated, so the instance lands in a new resolved provider. That remove also
				// drops the boxed or unboxed counterpart.
				if (instances instanceof ResolvedInstances) {

					final ResolvedInstances<Object> existing = (ResolvedInstances<Object>) instances;
					existing.add(instance);

				} else {

					// any non-resolved is a temporary
					// standin for the final state
					// replace it with a resolved value.
					remove(service)
							.add(service, instance);
				}
			}

			return this;
		}

		/**
		 * Builds an initialized set of instances. It can then be set or otherwise
		 * applied to an existing context
		 *
		 * @return the built options.
		 */
		public Instances build() {
			// The built value and its locator share this builder's map. Later add, set, remove or
			// clear calls on this builder also show in it.
			final Instances instances = new Instances(this.instances);
			return instances;
		}

		/**
		 * Clears all entries.
		 *
		 * After clearing the builder can be reused normally.
		 *
		 * @return the builder.
		 */
		public Builder clear() {
			instances.clear();
			return this;
		}

		/**
		 * Merges the given instances into this builder. If an entry exists already in
		 * both, the overwrite flag determines which takes precedence.
		 *
		 * @param other     an instances value.
		 * @param overwrite whether entries of other replace existing ones.
		 * @return this builder.
		 */
		public Builder merge(Instances other,
												boolean overwrite) {

			// Providers are shared by reference. Keys are put as they are, without normalizing and
			// without the primitive and wrapper pairing that remove applies.
			for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : other.instances.entrySet()) {

				@SuppressWarnings("unchecked")
				final TypeQualifier<Object> service = (TypeQualifier<Object>) entry.getKey();
				final InstanceProvider<?> instances = entry.getValue();

				if (overwrite) {
					this.instances.put(service, instances);
				} else {
					this.instances.putIfAbsent(service, instances);
				}
			}
			return this;
		}

		/**
		 * Removes the instances of a service.
		 *
		 * <p>
		 * Removing a service with this method explicitly means primitives will be
		 * handled cohesively. That is removing int.class will automatically remove
		 * Integer.class as well.
		 * </p>
		 *
		 * @param type the service to remove.
		 * @return the builder.
		 */
		public Builder remove(Class<?> type) {
			return remove(TypeQualifier.provides(type));
		}

		/**
		 * Removes the instances of a qualified service.
		 *
		 * <p>
		 * Removing a service with this method explicitly means primitives will be
		 * handled cohesively. That is removing int.class will automatically remove
		 * Integer.class as well.
		 * </p>
		 *
		 * @param service the service to remove.
		 * @return the builder.
		 */
		public <T> Builder remove(TypeQualifier<T> service) {

			// The exact qualifier goes first, then its counterpart with the other type. For
			// example, removing an int qualifier also removes the Integer one, and the reverse.
			instances.remove(service);

			final Class<T> type = service.type();

			final Primitive primitive = Primitive.valueOf(type);
			if (primitive.isPrimitive()) {

				final TypeQualifier<?> boxed = service.withType(primitive.wrapperType());

				instances.remove(boxed);

			} else {

				final PrimitiveWrapper wrapper = PrimitiveWrapper.valueOf(type);
				if (wrapper.isWrapper()) {

					final TypeQualifier<?> unboxed = service.withType(wrapper.primitive().type());

					instances.remove(unboxed);
				}
			}

			return this;
		}

		@Override
		public <T> InstanceProvider<T> select(TypeQualifier<T> service) {
			return delegate.select(service);
		}

		/**
		 * Sets the implementation instance based on the service type.
		 *
		 * @param serviceType the service type, such as an interface.
		 * @param instance    the actual instance.
		 */
		public <T> Builder set(Class<T> serviceType, T instance) {
			return set(TypeQualifier.provides(serviceType), instance);
		}

		/**
		 * Sets the instance provider of a qualifier, replacing any existing
		 * instances.
		 *
		 * @param qualifier the qualifier to set.
		 * @param provider  the provider to set.
		 * @throws DeferredInstanceProviderCycleException if the provider is a deferred
		 *                                                provider that locates from
		 *                                                this builder.
		 */
		public Builder set(TypeQualifier<?> qualifier, InstanceProvider<?> provider) {

			// Only a deferred provider that locates from this very builder is rejected. One that
			// locates from another builder or from an Instances value is accepted.
			if (provider instanceof DeferredInstanceProvider) {
				if (this == ((DeferredInstanceProvider) provider).locator()) {
					throw new DeferredInstanceProviderCycleException((DeferredInstanceProvider) provider);
				}
			}

			// Removing first also drops the boxed or unboxed counterpart, so no stale counterpart
			// remains beside the new provider.
			remove(qualifier);

			instances.put(qualifier, provider);
			return this;
		}

		/**
		 * Sets the implementation instance based on the type qualifier. A null
		 * instance removes the qualifier.
		 *
		 * @param qualifier qualifier a qualified service.
		 * @param instance  the actual instance.
		 */
		public <T> Builder set(TypeQualifier<T> qualifier, T instance) {

			// A null instance leaves the qualifier with no entry at all rather than an empty one.
			if (instance == null) {
				return remove(qualifier);
			}

			return remove(qualifier)
					.add(qualifier, instance);
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		@SuppressWarnings("unchecked")
		private InstanceProvider<Object> getInstances(TypeQualifier<?> qualifier) {

			// A lookup has a side effect: a missing qualifier gets an empty resolved provider
			// stored in the map.
			InstanceProvider<Object> existing = (InstanceProvider<Object>) instances.get(qualifier);
			if (existing == null) {

				final ResolvedInstances<?> empty = ResolvedInstances.empty(qualifier);

				instances.put(qualifier, empty);

				existing = (InstanceProvider<Object>) empty;
			}

			return existing;
		}

		private final MapLocator delegate;
		private final Map<TypeQualifier<?>, InstanceProvider<?>> instances = new LinkedHashMap<>();

		private Builder() {
			// The locator wraps the same live map, so select and toString reflect every change
			// made through this builder.
			delegate = new MapLocator(instances);
		}
	}

	/**
	 * Bound service instance.
	 *
	 *
	 * @param <T>
	 */
	public static class QualifiedInstance<T> implements Provider<T>, Supplier<T> {

		private QualifiedInstance(TypeQualifier<T> qualifier,
				T instance) {
			this.qualifier = qualifier;
			this.instance = instance;
		}

		@Override
		public T get() {
			return instance;
		}

		/**
		 * The qualifier of the instance.
		 *
		 * @return the qualified service.
		 */
		public TypeQualifier<T> qualifier() {
			return qualifier;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("QualifiedInstance [qualifier=");
			builder.append(qualifier);
			builder.append(", instance=");
			builder.append(instance);
			builder.append("]");
			return builder.toString();
		}

		private final T instance;
		private final TypeQualifier<T> qualifier;
	}

	/**
	 * Constructs an instance builder for constructing a new instances value.
	 *
	 * @return an empty builder.
	 */
	public static Instances.Builder builder() {
		return new Builder();
	}

	/**
	 * Gives an empty instances value.
	 *
	 * @return an empty instances value.
	 */
	static Instances empty() {
		// Every call returns the same shared value.
		return EMPTY;
	}

	private final transient MapLocator delegate;
	private final Map<TypeQualifier<?>, InstanceProvider<?>> instances;

	private Instances(Map<TypeQualifier<?>, InstanceProvider<?>> instances) {

		this.instances = instances;

		delegate = new MapLocator(instances);
	}

	/**
	 * Obtains the instances and records.
	 *
	 * @return the instance set.
	 */
	public Set<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries() {
		// The view is read-only: both removal and Entry.setValue throw
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(instances).entrySet();
	}

	/**
	 * Determines whether there are no instances.
	 *
	 * @return whether there are no instances.
	 */
	public boolean isEmpty() {
		return instances.isEmpty();
	}

	/**
	 * Creates a new builder with every instance of this value added to it.
	 *
	 * @return the builder.
	 */
	public Builder modify() {

		// Entries are rebuilt one instance at a time through add. Each entry becomes a new
		// resolved provider under the normalized qualifier, and providers with no instances leave
		// no entry.
		final Builder modified = new Builder();

		for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : instances.entrySet()) {

			@SuppressWarnings("unchecked")
			final TypeQualifier<Object> upcast = (TypeQualifier<Object>) entry.getKey();

			final InstanceProvider<?> instances = entry.getValue();

			for (Object instance : instances) {
				modified.add(upcast, instance);
			}
		}

		return modified;
	}

	/**
	 * Qualifies instances of a given root type.
	 *
	 * @param type a root type, like a configuration setting.
	 * @return the qualified instances.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<QualifiedInstance<T>> qualifiedInstances(Class<T> type) {

		final List<QualifiedInstance<T>> matches = new ArrayList<>();

		for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : instances.entrySet()) {

			// the qualifier determines the type,
			// and is kept with each matching instance.
			final TypeQualifier<?> candidate = entry.getKey();
			// Matching is by class identity only, so subclasses and primitive or wrapper
			// counterparts of type are not returned. Each instance of a multi-instance provider
			// becomes its own entry with the shared qualifier, in map order.
			if (type == candidate.type()) {

				for (Object match : (Iterable<Object>) entry.getValue()) {

					final T cast = (T) match;
					final TypeQualifier<T> downcast = (TypeQualifier<T>) candidate;

					final QualifiedInstance<T> qualified = new QualifiedInstance<>(downcast, cast);

					matches.add(qualified);
				}
			}
		}

		return matches;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
		return delegate.select(qualifier);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	private static final Instances EMPTY = builder()
			.build();
}
