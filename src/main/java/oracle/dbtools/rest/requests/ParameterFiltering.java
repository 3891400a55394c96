package oracle.dbtools.rest.requests;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Renames the parameters of a request that are known by an alias to the names they are bound
 * by; others keep their names. Aliases match ignoring case.
 */
class ParameterFiltering {

	/**
	 * @param uriAliasing the names by alias
	 */
	ParameterFiltering(Map<String, String> uriAliasing) {
		this.uriAliasing = uriAliasing;
	}

	/**
	 * @return a builder holding the parameters under their names
	 */
	ImmutableMultiMap.Builder<String, Object> filter(Map<String, ?> parameters) {
		ImmutableMultiMap.Builder<String, Object> filtered = Immutables.multiMaps().builder();
		// A null map gives an empty builder rather than an error.
		if (parameters != null) {
			for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
				// Two parameters whose names map to one name both end up under that name, as
				// separate values.
				filtered.add(name(parameter.getKey()), parameter.getValue());
			}
		}
		return filtered;
	}

	/**
	 * @return a builder holding every value of the parameters under their names
	 */
	ImmutableMultiMap.Builder<String, Object> filter(MultiMap<String, ?> parameters) {
		ImmutableMultiMap.Builder<String, Object> filtered = Immutables.multiMaps().builder();
		if (parameters != null) {
			for (String name : parameters.keySet()) {
				for (Object value : parameters.values(name)) {
					filtered.add(name(name), value);
				}
			}
		}
		return filtered;
	}

	/**
	 * An exact key match wins. Otherwise the first alias equal ignoring case wins, in the map's
	 * iteration order. With no alias the name comes back unchanged.
	 */
	private String name(String parameter) {
		String name = uriAliasing.get(parameter);
		if (name != null) {
			return name;
		}
		for (Map.Entry<String, String> alias : uriAliasing.entrySet()) {
			if (alias.getKey().equalsIgnoreCase(parameter)) {
				return alias.getValue();
			}
		}
		return parameter;
	}

	private final Map<String, String> uriAliasing;
}
