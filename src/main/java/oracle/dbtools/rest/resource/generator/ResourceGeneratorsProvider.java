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

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The resource generators of the request, each known by the name it is provided under. Source
 * types match ignoring case.
 */
@Provides
public class ResourceGeneratorsProvider implements ResourceGenerators {

	/**
	 * Each generator is provided under its name as the type it is classified as (a base class such
	 * as {@link oracle.dbtools.rest.resource.generator.json.JSONResourceGeneratorBase}, or
	 * {@link ResourceGenerator}), so the generators are found among the service types.
	 */
	@Inject
	public ResourceGeneratorsProvider(TypeReflections types, InstanceLocator instances) {
		this.instances = instances;
		// The first named generator for a key wins. A later one whose name differs only in case or
		// surrounding spaces is ignored.
		for (TypeReflection<?> type : types) {
			Named named = type.getAnnotation(Named.class);
			if (named != null && ResourceGenerator.class.isAssignableFrom(type.type())
					&& !this.generators.containsKey(key(named.value()))) {
				this.generators.put(key(named.value()), type);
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
		TypeReflection<?> type = generatorType == null ? null : generators.get(key(generatorType));
		// The generator is loaded through the locator on every call rather than held by this
		// provider.
		return type == null ? null : (ResourceGenerator) type.instantiator().load(instances);
	}

	@Override
	public Iterable<String> types() {
		// Listed types are the normalized keys, trimmed and lower-case, in the order they were
		// scanned.
		return generators.keySet();
	}

	private static String key(String generatorType) {
		// For example, " JSON/Collection " and "json/collection" give the same key. The root
		// locale keeps the result independent of the default locale.
		return generatorType.trim().toLowerCase(Locale.ROOT);
	}

	private final Map<String, TypeReflection<?>> generators = new LinkedHashMap<>();
	private final InstanceLocator instances;
}
