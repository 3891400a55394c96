package oracle.dbtools.common.pools;

import java.sql.Connection;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The qualifiers of the database connections (and the APEX workspace) injected into a request.
 * Each matches a parameter annotated <code>@Named(&lt;name&gt;)</code>.
 */
public abstract class NamedConnections {

    /**
     * Only a holder of constants. Being abstract with a private constructor, it is never
     * instantiated and cannot be subclassed outside this class. PoolType injects only CONNECTION,
     * while each injecting SchemaType kind adds its named qualifiers next to CONNECTION.
     */
    private NamedConnections() {
        /* prevent instantiation */
    }

    /** Connection as the pool's administrator: <code>@Named("admin") Connection</code>. */
    public static final TypeQualifier<Connection> NAMED_ADMIN_CONSTRAINT = TypeQualifier.named(Connection.class, "admin");

    /** Connection to the APEX workspace schema: <code>@Named("apex") Connection</code>. */
    public static final TypeQualifier<Connection> NAMED_APEX_CONSTRAINT = TypeQualifier.named(Connection.class, "apex");

    /** The APEX workspace of the request: <code>@Named("apex") SchemaIdentifier</code>. */
    public static final TypeQualifier<SchemaIdentifier> NAMED_APEX_WORKSPACE_ID_CONSTRAINT = TypeQualifier.named(SchemaIdentifier.class, "apex");

    /** Connection as the container database's administrator: <code>@Named("cdb_admin") Connection</code>. */
    public static final TypeQualifier<Connection> NAMED_CDB_ADMIN_CONSTRAINT = TypeQualifier.named(Connection.class, "cdb_admin");

    /** Connection to the REST enabled schema: <code>@Named("ords") Connection</code>. */
    public static final TypeQualifier<Connection> NAMED_ORDS_ENABLED = TypeQualifier.named(Connection.class, "ords");

    /** Connection of the PL/SQL gateway: <code>@Named("plsql") Connection</code>. */
    public static final TypeQualifier<Connection> NAMED_PLSQL_CONSTRAINT = TypeQualifier.named(Connection.class, "plsql");

    /** The connection of the request, whatever its name. */
    public static final TypeQualifier<Connection> CONNECTION = TypeQualifier.provides(Connection.class);
}
