/*
 * Registers a Jackson property filter for each class that the dependency lookup lists as providing
 * NamedPropertyFilter. Each one is created through the factory and its filter is stored under its
 * id, so serializers can resolve filters by id.
 */
package oracle.dbtools.common.json;

import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import jakarta.inject.Inject;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/*
 * Simple wrapper (i.e. a Factory) for SimpleFilterProvider to 
 * load a Set of NamedPropertyFilter for all known @Provides(NamedPropertyFilter.class) 
 */
@Provides(com.fasterxml.jackson.databind.ser.FilterProvider.class)
public class FilterProvider extends SimpleFilterProvider {
	private static final long serialVersionUID = -4207682615369812707L;

	@Inject
	public FilterProvider(Dependencies dependencies, Factory factory) {
		for(Class<?> provider : dependencies.providers(NamedPropertyFilter.class)) {
			NamedPropertyFilter namedPropertyFilter = (NamedPropertyFilter)factory.newInstance(provider);
			// addFilter stores filters in a map keyed by id, so a later provider with the same id
			// replaces an earlier one.
			addFilter(namedPropertyFilter.id(), namedPropertyFilter.filter());
		}
	}
}
