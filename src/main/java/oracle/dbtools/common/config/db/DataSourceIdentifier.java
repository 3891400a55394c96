package oracle.dbtools.common.config.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.SortedProperties;

/**
 * Identifies a data source: a pool (its name and kind), and within it optionally a service, a
 * container and a schema. Immutable.
 * <p>
 * The text form is the pool name, then the service after a bar, then the other parts that are set
 * as <code>:name=value</code>: <code>default</code>, <code>default|sales</code>,
 * <code>apex:type=ORDS_PUBLIC_USER:schema=HR:schemaType=ORDS</code>. {@link #parse(String)} reads
 * it back. The password is never part of it.
 */
public final class DataSourceIdentifier {

    /**
     * Null means not named. Every instance is made by the builder or by poolIdentifier(), and the
     * builder turns empty texts into null, so a set field is never empty.
     */
    private final String container;
    /**
     * The password is left out of toString() and hashCode() but compared in equals(). Two
     * identifiers that differ only by password are therefore unequal yet hash alike.
     */
    private final transient String password;
    private final String pool;
    private final PoolType poolType;
    private final String schema;
    private final SchemaType schemaType;
    private final String service;

    private DataSourceIdentifier(final String pool, final PoolType poolType, final String service, final String container,
            final String schema, final String password, final SchemaType schemaType) {
        // The pool is required. A null pool type is stored as LOCAL, so poolType() never returns
        // null.
        Objects.requireNonNull(pool);
        this.pool = pool;
        this.poolType = poolType == null ? PoolType.LOCAL : poolType;
        this.service = service;
        this.container = container;
        this.schema = schema;
        this.password = password;
        this.schemaType = schemaType;
    }

    /**
     * @return the container, null if none is named.
     */
    public String container() {
        return container;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataSourceIdentifier)) {
            return false;
        }
        final DataSourceIdentifier other = (DataSourceIdentifier) obj;
        return pool.equals(other.pool) && poolType == other.poolType && Objects.equals(service, other.service)
                && Objects.equals(container, other.container) && Objects.equals(schema, other.schema)
                && Objects.equals(password, other.password) && schemaType == other.schemaType;
    }

    @Override
    public int hashCode() {
        // The password is left out here. Identifiers equal under equals() also share every field
        // hashed, so equal ones still hash alike.
        return Objects.hash(pool, poolType, service, container, schema, schemaType);
    }

    /**
     * The labels that ask a pooled connection for this identifier's container and schema.
     *
     * @return the labels, empty when neither is named.
     */
    public Properties label() {
        // A new set is made on each call, so a caller may add to it without affecting this
        // identifier.
        final Properties label = new SortedProperties();
        if (container != null) {
            label.put(Connections.CONTAINER_LABEL, container);
        }
        if (schema != null) {
            label.put(Connections.SCHEMA_LABEL, schema);
        }
        return label;
    }

    /**
     * @return a builder seeded with this identifier.
     */
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * @return the password of the schema, null unless the schema is connected to directly.
     */
    public String password() {
        return password;
    }

    /**
     * @return the pool name.
     */
    public String pool() {
        return pool;
    }

    /**
     * The identifier of the pool that serves this data source: the pool, its kind and service,
     * without container and schema.
     *
     * @return the identifier of the pool.
     */
    public DataSourceIdentifier poolIdentifier() {
        // When nothing beyond pool, type and service is set, this same instance is returned rather
        // than an equal copy.
        if (container == null && schema == null && password == null && schemaType == null) {
            return this;
        }
        // The password and schema type are dropped along with container and schema.
        return new DataSourceIdentifier(pool, poolType, service, null, null, null, null);
    }

    /**
     * @return the kind of pool, LOCAL unless set.
     */
    public PoolType poolType() {
        return poolType;
    }

    /**
     * @return the schema, null if none is named.
     */
    public String schema() {
        return schema;
    }

    /**
     * @return the kind of schema, null if not set.
     */
    public SchemaType schemaType() {
        return schemaType;
    }

    /**
     * @return the service, null if none is named.
     */
    public String service() {
        return service;
    }

    @Override
    public String toString() {
        // For example, builder("default").service("sales").schema("HR") gives
        // "default|sales:schema=HR".
        final StringBuilder b = new StringBuilder(pool);
        if (service != null) {
            b.append(SERVICE_SEPARATOR).append(service);
        }
        for (final Map.Entry<String, String> part : parts().entrySet()) {
            b.append(PART_SEPARATOR).append(part.getKey()).append('=').append(part.getValue());
        }
        return b.toString();
    }

    private Map<String, String> parts() {
        // Insertion order fixes the order in the text: type, container, schema, then schemaType.
        final Map<String, String> parts = new LinkedHashMap<>();
        // LOCAL is left out because parse() falls back to LOCAL when no type is given, so the text
        // still reads back to an equal identifier.
        if (PoolType.LOCAL != poolType) {
            parts.put(TYPE, poolType.name());
        }
        if (container != null) {
            parts.put(CONTAINER, container);
        }
        if (schema != null) {
            parts.put(SCHEMA, schema);
        }
        if (schemaType != null) {
            parts.put(SCHEMA_TYPE, schemaType.name());
        }
        return parts;
    }

    /**
     * @param pool the pool name, not null.
     * @return a builder of an identifier of the pool.
     */
    public static Builder builder(final String pool) {
        return new Builder(pool);
    }

    /**
     * Reads the text form of an identifier, see {@link #toString()}.
     *
     * @param text the text, not null.
     * @return the identifier.
     * @throws IllegalArgumentException if the text names an unknown part or kind.
     */
    public static DataSourceIdentifier parse(final String text) {
        Objects.requireNonNull(text);
        // String.split drops trailing empty strings, so "default:" reads the same as "default".
        final String[] parts = text.split(String.valueOf(PART_SEPARATOR));
        String pool = parts[0];
        String service = null;
        // Only the first part can hold a service. "a|b" names pool a with service b. "a|" gives an
        // empty service, which the builder stores as none.
        final int bar = pool.indexOf(SERVICE_SEPARATOR);
        if (bar >= 0) {
            service = pool.substring(bar + 1);
            pool = pool.substring(0, bar);
        }
        final Builder b = builder(pool).service(service);
        for (int i = 1; i < parts.length; ++i) {
            // Every later part must hold an '='. It is split at the first one, so a value may
            // itself contain '=' and may be empty.
            final int equals = parts[i].indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException(text);
            }
            final String name = parts[i].substring(0, equals);
            final String value = parts[i].substring(equals + 1);
            switch (name) {
            case TYPE:
                // Enum valueOf throws IllegalArgumentException for a name it does not know, as the
                // method's contract states.
                b.poolType(PoolType.valueOf(value));
                break;
            case CONTAINER:
                b.container(value);
                break;
            case SCHEMA:
                // This also clears the password; the text form never carries one.
                b.schema(value);
                break;
            case SCHEMA_TYPE:
                b.schemaType(SchemaType.valueOf(value));
                break;
            default:
                throw new IllegalArgumentException(text);
            }
        }
        return b.build();
    }

    /**
     * Builder of identifiers. Empty texts count as not set.
     */
    public static final class Builder {
        private String container;
        private final DataSourceIdentifier existing;
        private String password;
        private String pool;
        private PoolType poolType;
        private String schema;
        private SchemaType schemaType;
        private String service;

        /**
         * The seeded builder copies every field, password included, and keeps the original so
         * build() can hand it back unchanged.
         */
        private Builder(final DataSourceIdentifier existing) {
            this.existing = existing;
            this.pool = existing.pool;
            this.poolType = existing.poolType;
            this.service = existing.service;
            this.container = existing.container;
            this.schema = existing.schema;
            this.password = existing.password;
            this.schemaType = existing.schemaType;
        }

        private Builder(final String pool) {
            // The pool type stays null until set; the constructor turns null into LOCAL at build
            // time.
            this.existing = null;
            this.pool = pool;
        }

        public DataSourceIdentifier build() {
            // An unchanged seeded builder returns the very instance it was seeded with, so
            // modify().build() with no change gives back the same object.
            if (existing != null && !isModified()) {
                return existing;
            }
            return new DataSourceIdentifier(pool, poolType, service, container, schema, password, schemaType);
        }

        public Builder container(final String container) {
            this.container = emptyAsNull(container);
            return this;
        }

        /**
         * @return true if the identifier built differs from the one this builder was seeded with,
         *         or if it was seeded with none.
         */
        public boolean isModified() {
            return existing == null || !existing.equals(new DataSourceIdentifier(pool, poolType == null ? PoolType.LOCAL : poolType,
                    service, container, schema, password, schemaType));
        }

        public Builder pool(final String pool) {
            // The pool is not checked here; a null one fails with NullPointerException only at
            // build().
            this.pool = pool;
            return this;
        }

        public Builder poolType(final PoolType poolType) {
            this.poolType = poolType;
            return this;
        }

        /**
         * Names the schema, connected to through the pool: the password is cleared.
         */
        public Builder schema(final String schema) {
            return schema(schema, null);
        }

        /**
         * Names the schema with its password, for a direct connection.
         */
        public Builder schema(final String schema, final String password) {
            this.schema = emptyAsNull(schema);
            // Unlike the schema, the password is kept exactly as given, so an empty password stays
            // empty.
            this.password = password;
            return this;
        }

        public Builder schemaType(final SchemaType schemaType) {
            this.schemaType = schemaType;
            return this;
        }

        public Builder service(final String service) {
            this.service = emptyAsNull(service);
            return this;
        }

        private static String emptyAsNull(final String text) {
            return text == null || text.isEmpty() ? null : text;
        }
    }

    private static final String CONTAINER = "container";
    private static final char PART_SEPARATOR = ':';
    private static final String SCHEMA = "schema";
    private static final String SCHEMA_TYPE = "schemaType";
    private static final char SERVICE_SEPARATOR = '|';
    private static final String TYPE = "type";
}
