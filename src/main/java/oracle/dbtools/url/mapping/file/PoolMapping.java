package oracle.dbtools.url.mapping.file;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A {@code pool} element of {@value PoolConfigs#POOL_CONFIG_FILE}: the requests its pattern
 * matches are served by the database pool it names, for example
 * {@code <pool name="sales" base-path="/sales" schema-name="SALES" updated="1700000000000"/>}. The
 * pattern is one of the attributes {@code base-path}, {@code base-url} and {@code uri-pattern};
 * {@code schema-name} or {@code workspace-id} name the schema, and {@code service-name} the
 * database service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PoolMapping {

	/**
	 * The kinds of pattern, by the attribute that holds it.
	 */
	public enum MappingType {
		BASE_PATH("base-path"), BASE_URL("base-url"), REGEX("uri-pattern");

		private MappingType(String attributeName) {
			this.attributeName = attributeName;
		}

		/**
		 * @return the attribute that holds a pattern of this kind
		 */
		public String attributeName() {
			return attributeName;
		}

		/**
		 * @param text the attribute name or the name of a kind, any case; null for the default
		 * @return the kind, {@link #BASE_PATH} by default
		 * @throws IllegalArgumentException if the text names no kind
		 */
		public static MappingType parse(String text) {
			if (text == null) {
				return BASE_PATH;
			}
			for (MappingType type : values()) {
				// Matching ignores case. "uri-pattern", "regex", "base_url" and "BASE-URL" all
				// match, but "uri_pattern" matches neither the attribute nor the name and is
				// rejected.
				if (type.attributeName.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text.replace('-', '_'))) {
					return type;
				}
			}
			throw new IllegalArgumentException(text);
		}

		private final String attributeName;
	}

	/**
	 * How the schema of the mapping is named.
	 */
	public enum SchemaType {
		/** By the APEX workspace that uses it. */
		APEX_WORKSPACE,
		/** No schema: the pool itself. */
		NONE,
		/** By the schema's name. */
		SCHEMA
	}

	/**
	 * Used by JAXB when reading: every attribute stays null until the document sets it.
	 */
	PoolMapping() {
	}

	/**
	 * @param type        the kind of pattern
	 * @param pattern     the pattern
	 * @param poolName    the name of the pool
	 * @param schemaType  how the schema is named
	 * @param schemaName  the schema's name, or the workspace's for {@link SchemaType#APEX_WORKSPACE}
	 * @param serviceName the database service, may be null
	 * @param updated     when the mapping was made, in milliseconds since the epoch
	 */
	public PoolMapping(MappingType type, String pattern, String poolName, SchemaType schemaType, String schemaName, String serviceName,
			long updated) {
		// The type must not be null, since a switch on null throws NullPointerException. Only the
		// field for this type is set, so type() later derives the same type back.
		switch (type) {
		case BASE_URL:
			this.baseUrl = pattern;
			break;
		case REGEX:
			this.uriPattern = pattern;
			break;
		case BASE_PATH:
		default:
			this.basePath = pattern;
			break;
		}
		this.poolName = poolName;
		// For NONE the schema name is dropped and neither field is set, so schemaType() reports
		// NONE.
		if (schemaType == SchemaType.APEX_WORKSPACE) {
			this.workspaceId = schemaName;
		} else if (schemaType == SchemaType.SCHEMA) {
			this.schemaName = schemaName;
		}
		this.serviceName = serviceName;
		this.updated = updated;
	}

	/**
	 * @return the pattern of the requests mapped
	 */
	public String pattern() {
		// Follows type(). If a document sets several pattern attributes, only the one type() picks
		// is returned.
		switch (type()) {
		case BASE_URL:
			return baseUrl;
		case REGEX:
			return uriPattern;
		case BASE_PATH:
		default:
			return basePath;
		}
	}

	/**
	 * @return the name of the pool
	 */
	public String poolName() {
		return poolName;
	}

	/**
	 * @return the schema's name, null if the schema is named otherwise or not at all
	 */
	public String schemaName() {
		return schemaName;
	}

	public SchemaType schemaType() {
		// workspace-id wins over schema-name when a document sets both.
		if (workspaceId != null) {
			return SchemaType.APEX_WORKSPACE;
		}
		if (schemaName != null) {
			return SchemaType.SCHEMA;
		}
		return SchemaType.NONE;
	}

	/**
	 * @return the database service, null if none is named
	 */
	public String serviceName() {
		return serviceName;
	}

	/**
	 * @return the kind of pattern, by the attribute that is set; {@link MappingType#BASE_PATH} if
	 *         none is
	 */
	public MappingType type() {
		// Precedence is base-url, then uri-pattern, then base-path. For example, an element with
		// both base-url and base-path reads as BASE_URL.
		if (baseUrl != null) {
			return MappingType.BASE_URL;
		}
		if (uriPattern != null) {
			return MappingType.REGEX;
		}
		return MappingType.BASE_PATH;
	}

	/**
	 * @return when the mapping was made, in milliseconds since the epoch; 0 if not recorded
	 */
	public long updated() {
		return updated == null ? 0 : updated;
	}

	/**
	 * @return the APEX workspace whose schema is mapped to, null if the schema is named otherwise
	 */
	public String workspaceName() {
		return workspaceId;
	}

	@XmlAttribute(name = "base-path")
	private String basePath;
	@XmlAttribute(name = "base-url")
	private String baseUrl;
	@XmlAttribute(name = "name")
	private String poolName;
	@XmlAttribute(name = "schema-name")
	private String schemaName;
	@XmlAttribute(name = "service-name")
	private String serviceName;
	/**
	 * Boxed so that an element without the attribute reads as null and a null value is left out
	 * when writing; updated() turns it into 0.
	 */
	@XmlAttribute(name = "updated")
	private Long updated;
	@XmlAttribute(name = "uri-pattern")
	private String uriPattern;
	@XmlAttribute(name = "workspace-id")
	private String workspaceId;
}
