/*
 * Supplies the application's Jackson mapper: it ignores unknown JSON properties when reading,
 * indents output when writing, and resolves named property filters through the injected
 * FilterProvider.
 */
package oracle.dbtools.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(com.fasterxml.jackson.databind.ObjectMapper.class)
public class ObjectMapper extends com.fasterxml.jackson.databind.ObjectMapper {
	private static final long serialVersionUID = -7634174851630801317L;

	@Inject
	public ObjectMapper(com.fasterxml.jackson.databind.ser.FilterProvider filterProvider) {
		disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		enable(SerializationFeature.INDENT_OUTPUT);
		// Jackson fails to serialize a type that names a filter id unless a configured provider
		// can resolve that id.
		setFilterProvider(filterProvider);
	}
}
