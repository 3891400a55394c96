/*
 * Command-line handler for map-url that adds or updates one entry in the stored pool mappings.
 * execute builds a PoolMapping from the command values and reads all stored mappings keyed by type
 * and pattern. It logs whether the key is new or already present, adds the new mapping under that
 * key and writes every value back through PoolConfigs. The key ignores pool, schema and service,
 * so mapping an existing pattern of the same type to another database counts as an update of that
 * key.
 */
package oracle.dbtools.url.mapping.file;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.URLMappingMessages;

@Provides
@Command(name = "map-url", 
description = @TranslatableText(type = URLMappingMessages.class, id = "MAP_URL_DESCRIPTION"),
options = {
		@Option(name = "workspace-id", description = @TranslatableText(type = URLMappingMessages.class, id = "MAP_URL_WORKSPACE")),
		@Option(name = "schema-name", description = @TranslatableText(type = URLMappingMessages.class, id = "MAP_URL_SCHEMA_NAME", arguments = "Oracle REST Data Services")),
		@Option(name = "type", description = @TranslatableText(type = URLMappingMessages.class, id = "MAP_URL_TYPE")),
		@Option(name = "service-name", description = @TranslatableText(type = URLMappingMessages.class, id = "MAP_URL_SERVICE_NAME"))
},
arguments = {
		@Argument(name = "pattern", description = @TranslatableText(type = URLMappingMessages.class, id = "MAP_URL_PATTERN")),
		@Argument(name = "database-name", description = @TranslatableText(type = URLMappingMessages.class, id = "MAP_URL_DB_NAME", arguments = "Oracle REST Data Services")),
})

public class MapURL implements CommandProvider {
	
	@Inject
	MapURL(@Named("commandlinelog") Log log, PoolConfigs poolMappings, TimingClock clock) {
		this.log = log;
		this.poolMappings = poolMappings;
		this.clock = clock;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		// build the new mapping from the command values
		
		PoolMapping mapping = mapping(values);
		// Only type and pattern form the key, so a stored entry with the same type and pattern but
		// another database still matches.
		MappingPattern mappingKey = new MappingPattern(mapping.type(), mapping.pattern());
		
		// read the current mappings from configuration and check whether this pattern
		// is already mapped
		
		ImmutableMap<MappingPattern, PoolMapping> existing = read();
		if(existing.containsKey(mappingKey)) {
			log.info("Updating mapping from: " + mappingKey + " to map to: " + target(mapping));
		} else {
			log.info("Creating new mapping from: " + mappingKey + " to map to: " + target(mapping));
		}
		
		
		// add the new or updated mapping into the existing mappings to write back to the
		// mapping file
		
		ImmutableMap<MappingPattern, PoolMapping> modified = existing.modify()
				.add(mappingKey, mapping)
				.build();
		// The whole set is written, not just the changed entry; read has already cut duplicates
		// from the file down to one per key.
		write(modified);
	}

	PoolMapping mapping(Map<String, Object> values) {
		
		PoolMapping.MappingType type = PoolMapping.MappingType.parse((String) values.get("type"));
		String pattern = (String) values.get("pattern");

		String database = (String) values.get("database-name");
		String workspaceId = (String) values.get("workspace-id");
		String schemaName = (String) values.get("schema-name");
		String serviceName = (String) values.get("service-name");
		
		// A workspace id takes precedence over a schema name and is stored in the schema-name
		// slot. For example, workspace-id X with schema-name Y gives APEX_WORKSPACE with schema
		// name X, and Y is dropped.
		PoolMapping.SchemaType schemaType = PoolMapping.SchemaType.NONE;
		if(workspaceId != null) {
			schemaType = PoolMapping.SchemaType.APEX_WORKSPACE;
			schemaName = workspaceId;
		} else if(schemaName != null){
			schemaType = PoolMapping.SchemaType.SCHEMA;
		}
		
		
		
		// The current clock time becomes the updated stamp, which read later uses to choose among
		// duplicate keys.
		PoolMapping mapping = new PoolMapping(
				type,
				pattern,
				database,
				schemaType,
				schemaName,
				serviceName,
				clock.now());
		return mapping;
	}

	// Collects the current mappings by key. An IOException is logged and rethrown, so execute
	// writes nothing back.
	private ImmutableMap<MappingPattern, PoolMapping> read() throws IOException {
		ImmutableMap.Builder<MappingPattern, PoolMapping> mappings = Immutables.maps().builder();
		try {
			Iterable<PoolMapping> poolMappings = this.poolMappings.read();
			for(PoolMapping poolMapping : poolMappings) {
				MappingPattern mappingKey = new MappingPattern(poolMapping.type(), poolMapping.pattern());
				
				// The builder is queried while it is being filled, so each later file entry is
				// compared against the winner kept so far.
				if(mappings.containsKey(mappingKey)) {
					// duplicate, which takes precedence? (the one that was last updated)
					PoolMapping duplicate = mappings.get(mappingKey);
					
					// Ties keep the entry already held, that is, the earlier one in the file. For
					// example, held 100 against new 100 keeps the held entry, and held 90 against
					// new 100 takes the new one.
					PoolMapping chosen = 
							duplicate.updated() >= poolMapping.updated() 
							? duplicate 
									: poolMapping;
							
					log.warning("A duplicate mapping has been detected, " 
							+ "the mapping from: " + mappingKey + " to: " + target(poolMapping)  
							+ "conflicts with the mapping to: " + target(duplicate) 
							+ " using:" + target(chosen) 
							+ " because it is more recently updated");
					poolMapping = chosen;
				}
				mappings.add(mappingKey, poolMapping);
			}
		} catch (IOException e) {
			log.severe(e);
			throw e;
		}
		return mappings.build();
	}

	// Formats pool, schema and service as [pool, schema, service] for log messages; an absent
	// value prints as null through StringBuilder.append.
	private String target(PoolMapping poolMapping) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("[");
		builder.append(poolMapping.poolName());
		builder.append(", ");
		builder.append(poolMapping.schemaName());
		builder.append(", ");
		builder.append(poolMapping.serviceName());
		builder.append("]");
		return builder.toString();
	}
	
	private void write(ImmutableMap<MappingPattern, PoolMapping> mappings) throws IOException {
		poolMappings.write(mappings.values());
	}
	
	// Map key for a mapping. equals and hashCode use only type and pattern, so keys built
	// separately from command values and from file entries compare equal.
	private static class MappingPattern {
		public MappingPattern(PoolMapping.MappingType type, String pattern) {
			this.type = type;
			this.pattern = pattern;
		}
		final String pattern;
		final PoolMapping.MappingType type;
		
		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(!(obj instanceof MappingPattern)) {
				return false;
			}
			MappingPattern other = (MappingPattern) obj;
			// Objects.equals lets two null patterns match.
			return type == other.type && Objects.equals(pattern, other.pattern);
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(type, pattern);
		}
		
		@Override
		public String toString() {
			// Renders as [attribute name,pattern], the form shown in the create, update and
			// duplicate log messages.
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			builder.append(type.attributeName());
			builder.append(",");
			builder.append(pattern);
			builder.append("]");
			return builder.toString();
		}
	}

	private final TimingClock clock;
	private final Log log;
	private final PoolConfigs poolMappings;
	
}
