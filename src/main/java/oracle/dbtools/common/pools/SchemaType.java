package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The kinds of schema a request can be mapped to: a REST enabled schema, an APEX workspace
 * schema, or a schema that is both.
 */
public enum SchemaType implements MaybeInjectable {
    /** An APEX workspace schema. */
    APEX("APEX", NamedConnections.CONNECTION, NamedConnections.NAMED_APEX_CONSTRAINT),
    /** A REST enabled schema. */
    ORDS("ORDS", NamedConnections.CONNECTION, NamedConnections.NAMED_ORDS_ENABLED),
    /** A REST enabled schema that is also an APEX workspace schema. */
    ORDS_AND_APEX("BOTH", NamedConnections.CONNECTION, NamedConnections.NAMED_ORDS_ENABLED, NamedConnections.NAMED_APEX_CONSTRAINT),
    /** A schema whose kind is not known. */
    UNKNOWN(null);

    private final Set<TypeQualifier<Connection>> constraints;
    private final String value;

    @SafeVarargs
    private SchemaType(final String value, final TypeQualifier<Connection>... constraints) {
        this.value = value;
        // The qualifiers are kept in declaration order. UNKNOWN passes none, so its set is empty.
        this.constraints = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(constraints)));
    }

    /**
     * @return true for REST enabled schemas, whose mapping rows carry their own keys; the keys of
     *         the other kinds are derived from the program's keys.
     */
    public boolean hasOwnCryptoKeys() {
        return ORDS == this || ORDS_AND_APEX == this;
    }

    /**
     * @return true for APEX workspace schemas, whose requests may be PL/SQL gateway calls.
     */
    public boolean hasPLSQLGateway() {
        // This covers the same kinds as hasTenantIdentifier: APEX and ORDS_AND_APEX.
        return hasTenantIdentifier();
    }

    /**
     * @return true for APEX workspace schemas, which carry the workspace identifier.
     */
    public boolean hasTenantIdentifier() {
        return APEX == this || ORDS_AND_APEX == this;
    }

    @Override
    public Set<TypeQualifier<Connection>> injectionConstraints() {
        return constraints;
    }

    @Override
    public boolean injectsConnection() {
        // UNKNOWN is the only kind with no qualifiers, so it alone injects no connection.
        return !constraints.isEmpty();
    }

    /**
     * @return true for APEX workspace schemas, whose sessions need the workspace's keys.
     */
    public boolean requiresCryptoKeys() {
        // Like hasPLSQLGateway, this follows hasTenantIdentifier, so ORDS alone needs no keys
        // here.
        return hasTenantIdentifier();
    }

    /**
     * The kind of schema a value of the schema_type column denotes: "ORDS", "APEX" or "BOTH", in
     * any case. Any other value, and null, give UNKNOWN.
     *
     * @param text the value.
     * @return the kind of schema.
     */
    public static SchemaType value(final String text) {
        if (text != null) {
            for (final SchemaType type : values()) {
                // UNKNOWN has a null value, so no text ever matches it. ORDS_AND_APEX matches
                // "BOTH", not its own name.
                if (type.value != null && type.value.equalsIgnoreCase(text.trim())) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
