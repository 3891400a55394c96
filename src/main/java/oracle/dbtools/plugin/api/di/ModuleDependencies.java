package oracle.dbtools.plugin.api.di;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The modules a {@link DependencyInjectionModule} requires. The types of the
 * required modules are registered along with the types of the module.
 */
public class ModuleDependencies implements Iterable<Class<?>> {

	private final Set<Class<?>> modules;

	private ModuleDependencies(Set<Class<?>> modules) {
		// Wrapped read-only, so modules() cannot be used to change the dependencies.
		this.modules = Collections.unmodifiableSet(modules);
	}

	public boolean isEmpty() {
		return modules.isEmpty();
	}

	/**
	 * Iterates the required module types in the order they were given.
	 */
	@Override
	public Iterator<Class<?>> iterator() {
		return modules.iterator();
	}

	/**
	 * The required module types.
	 *
	 * @return the module types.
	 */
	public Set<Class<?>> modules() {
		return modules;
	}

	@Override
	public String toString() {
		return "ModuleDependencies [modules=" + modules + "]";
	}

	/**
	 * Creates the dependencies on the given modules.
	 *
	 * @param modules the required module types.
	 * @return the dependencies.
	 */
	public static ModuleDependencies of(Class<?>... modules) {
		// LinkedHashSet keeps the given order and drops repeats: A, B, A gives A, B.
		final Set<Class<?>> set = new LinkedHashSet<>();
		// A null array throws NullPointerException; a null element is kept as an entry.
		for (Class<?> module : modules) {
			set.add(module);
		}
		return new ModuleDependencies(set);
	}
}
