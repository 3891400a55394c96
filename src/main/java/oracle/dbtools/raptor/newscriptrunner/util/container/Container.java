package oracle.dbtools.raptor.newscriptrunner.util.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorTypeCache;
import oracle.dbtools.raptor.newscriptrunner.util.provider.EnvironmentProviderFactory;

/**
 * The services of one script runner context. A container belongs to the context that is current
 * on the thread when it is built (see {@link ScriptRunnerContext#runWithStoredContext(Runnable)});
 * each service is created on first use by the factory of its type.
 */
public class Container implements AutoCloseable {

	/**
	 * The context is fixed when the container is built. Services are always created for it,
	 * whichever thread asks later.
	 */
	private final ScriptRunnerContext ctx;

	private final List<ProviderFactory<?>> factories;

	/**
	 * Keyed by factory type. Insertion order is creation order, which is also the order close()
	 * walks.
	 */
	private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();

	/**
	 * A container with the services every context has: its environment, the connector types of
	 * CONNECT and the state of the current connection.
	 */
	public Container() {
		this(defaultFactories());
	}

	public Container(List<ProviderFactory<?>> factories) {
		this.ctx = ScriptRunnerContext.getCurrentContext();
		// Copying the list keeps later changes to the caller's list out of this container.
		this.factories = new ArrayList<ProviderFactory<?>>(factories);
	}

	private static List<ProviderFactory<?>> defaultFactories() {
		return Arrays.<ProviderFactory<?>>asList(new EnvironmentProviderFactory(), ConnectorTypeCache.factory(),
				ConnectionContext.factory());
	}

	/**
	 * The service of the type, created on first use. Throws IllegalArgumentException when no
	 * factory creates it.
	 */
	public synchronized <T> T getService(Class<T> type) {
		// An exact key hit skips the factory scan. Asking by a supertype scans each time but
		// reuses the instance cached under the factory's type.
		Object service = services.get(type);
		if (service == null) {
			for (ProviderFactory<?> factory : factories) {
				// The first factory whose type is the asked type or a subtype of it wins, so
				// factory order decides between several matches.
				if (type.isAssignableFrom(factory.getType())) {
					service = services.get(factory.getType());
					if (service == null) {
						// Created while the lock is held. A create that returns null is not cached
						// and ends in the exception below.
						service = factory.create(ctx);
						services.put(factory.getType(), service);
					}
					break;
				}
			}
		}
		if (service == null) {
			throw new IllegalArgumentException("No service of type " + type.getName());
		}
		return type.cast(service);
	}

	/**
	 * A container with the same factories for the context current on the thread; its services
	 * are created afresh for that context.
	 */
	public Container copy() {
		// The factory objects are shared with this container; no service instance is shared.
		return new Container(factories);
	}

	/**
	 * Closes the services that can be closed; they are created again if asked for.
	 */
	@Override
	public synchronized void close() {
		// Every closeable service is tried; one that throws is logged and does not stop the rest.
		for (Object service : services.values()) {
			if (service instanceof AutoCloseable) {
				try {
					((AutoCloseable) service).close();
				} catch (Exception e) {
					Logger.getLogger(Container.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
				}
			}
		}
		// After clearing, getService creates new instances again.
		services.clear();
	}
}
