package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resource generators of the request, each known by the name it is provided under. Source
 * types match ignoring case.
 */
@Provides
public class ResourceGeneratorsProvider implements ResourceGenerators {

	@Inject
	public ResourceGeneratorsProvider(Iterable<ResourceGenerator> generators) {
		for (ResourceGenerator generator : generators) {
			Named named = generator.getClass().getAnnotation(Named.class);
			if (named != null && !this.generators.containsKey(key(named.value()))) {
				this.generators.put(key(named.value()), generator);
			}
		}
	}

	@Override
	public void generate(String generatorType, ResourceGeneratorMetadata metadata, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ResourceGenerator generator = generator(generatorType);
		if (generator == null) {
			throw new ServletException("No resource generator of type: " + generatorType);
		}
		generator.service(metadata, request, response);
	}

	@Override
	public ResourceGenerator generator(String generatorType) {
		return generatorType == null ? null : generators.get(key(generatorType));
	}

	@Override
	public Iterable<String> types() {
		return generators.keySet();
	}

	private static String key(String generatorType) {
		return generatorType.trim().toLowerCase(Locale.ROOT);
	}

	private final Map<String, ResourceGenerator> generators = new LinkedHashMap<>();
}
