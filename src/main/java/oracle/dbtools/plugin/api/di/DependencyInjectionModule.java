package oracle.dbtools.plugin.api.di;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A module of a plug-in: it names the types it contributes to dependency
 * injection and the modules it requires. A module is itself a provided type;
 * listing it in {@code META-INF/oracle.dbtools.plugin.api.di.providers}
 * registers its types and those of the modules it requires.
 */
public interface DependencyInjectionModule {

	/**
	 * Adds request specific services to the scope of a request, before the
	 * request is processed. Does nothing by default.
	 *
	 * @param request the request.
	 * @param scope   the scope of the request.
	 */
	public default void configureRequestScope(HttpServletRequest request, ScopeConfiguration scope) {
		// no request specific services by default
	}

	/**
	 * The modules this module requires. None by default.
	 *
	 * @return the required modules.
	 */
	public default ModuleDependencies dependencies() {
		// An empty dependency set, so only this module's own types are registered.
		return ModuleDependencies.of();
	}

	/**
	 * The types this module contributes.
	 *
	 * @return the types.
	 */
	public TypeReflections types();

	/**
	 * Declares the modules a module requires.
	 *
	 * @param modules the required module types.
	 * @return the dependencies.
	 */
	public static ModuleDependencies requires(Class<?>... modules) {
		// Keeps the given order and drops repeated module types.
		return ModuleDependencies.of(modules);
	}

	/**
	 * Declares the types a module contributes.
	 *
	 * @param types the types.
	 * @return the types.
	 */
	public static TypeReflections types(Class<?>... types) {
		// Builds new reflections on every call, so each call to a module's types() can return a
		// new object.
		return TypeReflections.builder().add(types).build();
	}
}
