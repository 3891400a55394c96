package oracle.dbtools.plugin.api.di;

import java.util.Map;

import oracle.dbtools.plugin.api.types.MatchingMode;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Locates instances in a map of qualifiers to instance providers. The map is
 * used as it is, so later changes to it show through the locator.
 */
public class MapLocator implements InstanceLocator {

	/**
	 * Held as given, not copied; every selection reads the map at the time of the call.
	 */
	private final Map<TypeQualifier<?>, InstanceProvider<?>> instances;

	/**
	 * Creates a locator over a map.
	 *
	 * @param instances the instance providers by qualifier.
	 */
	public MapLocator(Map<TypeQualifier<?>, InstanceProvider<?>> instances) {
		this.instances = instances;
	}

	/**
	 * Selects the instances matching the qualifier. A {@link MatchingMode#PROVIDER}
	 * qualifier selects the provider stored under it, or under its normalized
	 * form. An {@link MatchingMode#ANY_PROVIDER} qualifier gathers the instances of
	 * every provider of its type, whatever the name. An
	 * {@link MatchingMode#EXACT_TYPE} qualifier gathers the instances whose class
	 * is exactly its type.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
		switch (qualifier.matchingMode()) {
		case ANY_PROVIDER: {
			final ResolvedInstances<T> any = ResolvedInstances.empty(qualifier);
			// Normalized once, before the scan, rather than for each entry.
			final TypeQualifier<?> normalized = qualifier.normalize();
			for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : instances.entrySet()) {
				if (normalized.matches(entry.getKey())) {
					// Instances are copied into a new provider in map iteration order, so the
					// result does not follow later map changes.
					for (Object instance : entry.getValue()) {
						any.add((T) instance);
					}
				}
			}
			return any;
		}
		case EXACT_TYPE: {
			final ResolvedInstances<T> exact = ResolvedInstances.empty(qualifier);
			for (InstanceProvider<?> provider : instances.values()) {
				for (Object instance : provider) {
					// Exact class equality: instances of subclasses and null instances are left
					// out.
					if (instance != null && instance.getClass() == qualifier.type()) {
						exact.add((T) instance);
					}
				}
			}
			return exact;
		}
		default: {
			// The exact key is tried first, then the normalized key; an unmatched qualifier yields
			// an empty, unsatisfied provider rather than null.
			InstanceProvider<?> provider = instances.get(qualifier);
			if (provider == null) {
				provider = instances.get(qualifier.normalize());
			}
			if (provider == null) {
				return ResolvedInstances.empty(qualifier);
			}
			// Unchecked cast; it relies on the map storing under each key a provider of that key's
			// type.
			return (InstanceProvider<T>) provider;
		}
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MapLocator [instances=");
		builder.append(instances);
		builder.append("]");
		return builder.toString();
	}
}
