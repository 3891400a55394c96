package oracle.dbtools.rest.versioning;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The versioned APIs the program describes, by name and by base path. The program defines no
 * versioned API description yet, so there are none: the paths of every resource are then served
 * as they are given, unversioned.
 */
@Provides
@ApplicationScoped
public class StaticAPIDescriptions implements APIDescriptions {

	@Inject
	public StaticAPIDescriptions() {
	}

	@Override
	public APIDescription api(String name) {
		return byName.get(name);
	}

	@Override
	public Map<String, APIDescription> basePathMap() {
		return Collections.unmodifiableMap(byBasePath);
	}

	private final Map<String, APIDescription> byBasePath = new LinkedHashMap<>();
	private final Map<String, APIDescription> byName = new LinkedHashMap<>();
}
