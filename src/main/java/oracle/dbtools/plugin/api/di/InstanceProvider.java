package oracle.dbtools.plugin.api.di;

import jakarta.inject.Provider;

import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Provides access to multiple instances of the same service. A provider can be
 * retrieved from the {@link InstanceLocator#select(TypeQualifier) select}
 * method, to check for the amount of instances and get them.
 *
 * The behavior depends on the amount of instances, and
 * {@link #hasMultiple()} returns true when multiple. When
 * multiple, the individual instance elements can be retrieved by iterating
 * or streaming the provider.
 */
@SuppressWarnings("unchecked")
public interface InstanceProvider<T> extends Iterable<T>, Provider<T>, Supplier<T> {

	/**
	 * Gets the instance provided by this provider.
	 *
	 * @return the instance provided by the provider.
	 */
	@Override
	public T get();

	/**
	 * Provides this instance or a specified secondary instance.
	 *
	 * @param value a secondary instance if this instance is not available.
	 * @return this instance or the specified value.
	 */
	public default T orElse(T value) {

		// get is called only when isUnsatisfied is false. What it returns when several instances
		// exist depends on the implementation.
		if (isAvailable()) {
			return get();
		}

		return value;
	}

	/**
	 * Gets the instance provided by this provider or null if the value is not
	 * available (is unsatisfied).
	 *
	 * @return the instance provided by the provider as specified, or null.
	 */
	public default T getOrNull() {
		// The result is also null when an available provider's get yields null, so the two cases
		// cannot be told apart from the result.
		return orElse(null);
	}

	/**
	 * Determines whether the provider provides multiple instances.
	 *
	 * @return whether this provider provides multiple instances.
	 */
	public boolean hasMultiple();

	/**
	 * Determines whether the provider provides multiple instances.
	 *
	 * @return whether this provider provides multiple instances.
	 */
	public default boolean isAmbiguous() {
		return hasMultiple();
	}

	/**
	 * Determines whether the value is satisfied in context.
	 *
	 * @return whether the value is resolved for this context.
	 */
	public default boolean isAvailable() {
		// isAvailable and isUnavailable both derive from isUnsatisfied, so implementations supply
		// only that one.
		return !isUnsatisfied();
	}

	/**
	 * Determines whether the value is unsatisfied in context.
	 *
	 * @return whether the value is unresolved for this context.
	 */
	public default boolean isUnavailable() {
		return isUnsatisfied();
	}

	/**
	 * Determines whether the value is unsatisfied.
	 *
	 * @return whether the value is unsatisfied.
	 */
	public boolean isUnsatisfied();

	/**
	 * Gives an iterator by the instance provider.
	 */
	@Override
	public Iterator<T> iterator();

	/**
	 * Provides a sequential stream of the provided instances.
	 *
	 * @return a value stream.
	 */
	public default Stream<T> stream() {
		// The stream is sequential and built from this Iterable's spliterator, which by default
		// reports no known size.
		return StreamSupport.stream(spliterator(), false);
	}

	/**
	 * A qualifier that has constructed this instance provider.
	 *
	 * @return the qualifier for this value.
	 */
	public TypeQualifier<T> qualifier();
}
