package oracle.dbtools.rest.versioning;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The versioned APIs the program describes, by name and by base path: the instance API and the
 * database API, each when its setting enables it. The base path of an API is its name without the
 * product's prefix, below the prefix <code>_/</code> of the built-in resources.
 */
@Provides
@ApplicationScoped
public class StaticAPIDescriptions implements APIDescriptions {

	@Inject
	public StaticAPIDescriptions(@Named(INSTANCE_API_ENABLED) boolean instanceAPI,
			@Named(DATABASE_API_ENABLED) boolean databaseAPI) {
		// A disabled API is in neither map, so api(name) returns null for it.
		if (instanceAPI) {
			add(INSTANCE_API, new APIDescriptionImpl("_/instance-api/", APIVersions.VERSION_20_2_0));
		}
		if (databaseAPI) {
			add(DATABASE_API, new APIDescriptionImpl("_/db-api/", APIVersions.VERSION_19_1_0));
		}
	}

	@Override
	public APIDescription api(String name) {
		return byName.get(name);
	}

	@Override
	public Map<String, APIDescription> basePathMap() {
		// A read-only view. The maps are filled only in the constructor, so it does not change
		// afterwards.
		return Collections.unmodifiableMap(byBasePath);
	}

	private void add(String name, APIDescription api) {
		byName.put(name, api);
		// Keyed by base path as well as by name. An API whose base path is already present
		// replaces the earlier one in this map only.
		byBasePath.put(api.basePath(), api);
	}

	private static final String DATABASE_API = "ords-db-api";
	private static final String DATABASE_API_ENABLED = "database.api.enabled";
	private static final String INSTANCE_API = "ords-instance-api";
	private static final String INSTANCE_API_ENABLED = "instance.api.enabled";

	private final Map<String, APIDescription> byBasePath = new LinkedHashMap<>();
	private final Map<String, APIDescription> byName = new LinkedHashMap<>();
}
