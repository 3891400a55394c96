package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Locates the instances that provide a service.
 */
public interface InstanceLocator {

	/**
	 * The name of the request attribute holding the locator of the request scope.
	 */
	public static final String INSTANCE_LOCATOR_ATTRIBUTE = InstanceLocator.class.getName();

	/**
	 * Selects the unnamed providers of a type.
	 *
	 * @param type the service type.
	 * @return the provider of the instances, which may be unsatisfied.
	 */
	public default <T> InstanceProvider<T> select(Class<T> type) {
		// Same as selecting the qualifier of the bare type; implementations only need to handle
		// the qualifier form.
		return select(TypeQualifier.provides(type));
	}

	/**
	 * Selects the providers of a type qualified by annotations, such as
	 * {@link jakarta.inject.Named}.
	 *
	 * @param type        the service type.
	 * @param annotations the qualifying annotations.
	 * @return the provider of the instances, which may be unsatisfied.
	 */
	public default <T> InstanceProvider<T> select(Class<T> type, Annotation... annotations) {
		// TypeQualifier.from decides which of the annotations qualify the type.
		return select(TypeQualifier.from(type, annotations));
	}

	/**
	 * Selects the providers matching a qualifier.
	 *
	 * @param service the qualified service.
	 * @return the provider of the instances, which may be unsatisfied.
	 */
	public <T> InstanceProvider<T> select(TypeQualifier<T> service);
}
