package oracle.dbtools.plugin.api.di;

import java.util.Map;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Configures the services of a scope before it is built.
 */
public interface ScopeConfiguration {

	/**
	 * Adds a service type, either a provided type or a module.
	 *
	 * @param service the type.
	 * @return this configuration.
	 */
	public ScopeConfiguration add(Class<?> service);

	/**
	 * Adds an instance of a service, after any existing instances.
	 *
	 * @param type the service.
	 * @param impl the instance.
	 * @return this configuration.
	 */
	public ScopeConfiguration add(Class<?> type, Object impl);

	/**
	 * Adds service types.
	 *
	 * @param services the types.
	 * @return this configuration.
	 */
	public ScopeConfiguration add(Iterable<Class<?>> services);

	/**
	 * Adds an instance of a qualified service, after any existing instances.
	 *
	 * @param provides the qualified service.
	 * @param impl     the instance.
	 * @return this configuration.
	 */
	public ScopeConfiguration add(TypeQualifier<?> provides, Object impl);

	/**
	 * Leaves a service type, and the types assignable to it, out of the scope: the scope makes no
	 * instance of them itself, and leaves the service to the enclosing scope.
	 *
	 * @param serviceType the type.
	 * @return this configuration.
	 */
	public ScopeConfiguration ignore(Class<?> serviceType);

	/**
	 * Publishes each value under the qualifier named by its key, for the class of
	 * the value.
	 *
	 * @param namedAttributes the values by name.
	 * @return this configuration.
	 */
	public ScopeConfiguration named(Map<String, Object> namedAttributes);

	/**
	 * Registers an action to run when the scope is closed.
	 *
	 * @param onClose the action.
	 * @return this configuration.
	 */
	public ScopeConfiguration onClose(Runnable onClose);

	/**
	 * Sets the instance of a service, replacing any existing instances.
	 *
	 * @param provides the service.
	 * @param impl     the instance.
	 * @return this configuration.
	 */
	public ScopeConfiguration set(Class<?> provides, Object impl);

	/**
	 * Sets the instance of a qualified service, replacing any existing instances.
	 *
	 * @param provides the qualified service.
	 * @param impl     the instance.
	 * @return this configuration.
	 */
	public ScopeConfiguration set(TypeQualifier<?> provides, Object impl);
}
