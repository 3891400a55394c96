package oracle.dbtools.plugin.api.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Provides instances that are already known, in the order they were added.
 *
 * @param <T> the service type.
 */
public class ResolvedInstances<T> implements InstanceProvider<T> {

	/**
	 * Creates a provider of no instances.
	 *
	 * @param qualifier the qualifier of the provider.
	 * @return the empty provider, to which instances can be added.
	 */
	public static <T> ResolvedInstances<T> empty(TypeQualifier<T> qualifier) {
		// Backed by a mutable list so that add can append; locators fill the provider this way.
		return new ResolvedInstances<>(qualifier, new ArrayList<>());
	}

	/**
	 * Creates a provider of the given instances.
	 *
	 * @param qualifier the qualifier of the provider.
	 * @param instances the instances.
	 * @return the provider.
	 */
	public static <T> ResolvedInstances<T> of(TypeQualifier<T> qualifier, Iterable<? extends T> instances) {
		// Copies the instances, so later changes to the iterable do not show through.
		final List<T> list = new ArrayList<>();
		for (T instance : instances) {
			list.add(instance);
		}
		return new ResolvedInstances<>(qualifier, list);
	}

	private final List<T> instances;
	private final TypeQualifier<T> qualifier;

	private ResolvedInstances(TypeQualifier<T> qualifier, List<T> instances) {
		this.qualifier = qualifier;
		this.instances = instances;
	}

	/**
	 * Adds an instance after the existing ones.
	 *
	 * @param instance the instance.
	 * @return this provider.
	 */
	public ResolvedInstances<T> add(T instance) {
		// Null is kept, so get returns null when a null was added first.
		instances.add(instance);
		return this;
	}

	/**
	 * Gets the first instance.
	 *
	 * @throws NoSuchElementException when there are no instances.
	 */
	@Override
	public T get() {
		if (instances.isEmpty()) {
			// The qualifier is the message, naming what could not be found.
			throw new NoSuchElementException(String.valueOf(qualifier));
		}
		// With several instances, the one added first wins.
		return instances.get(0);
	}

	@Override
	public boolean hasMultiple() {
		return instances.size() > 1;
	}

	@Override
	public boolean isUnsatisfied() {
		return instances.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		// Read-only view, so remove through the iterator cannot change the instances; adding while
		// iterating makes the iterator fail.
		return Collections.unmodifiableList(instances).iterator();
	}

	@Override
	public TypeQualifier<T> qualifier() {
		return qualifier;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ResolvedInstances [qualifier=");
		builder.append(qualifier);
		builder.append(", instances=");
		builder.append(instances);
		builder.append("]");
		return builder.toString();
	}
}
