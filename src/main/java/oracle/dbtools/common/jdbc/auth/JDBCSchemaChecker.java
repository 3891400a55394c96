/*
 * Checks a schema by running one stored SQL call over a connection opened with that schema's own
 * credentials. It maps the call's integer outputs into a SchemaStatus holding ORDS enablement, the
 * administrator role, a prohibited-user flag and a principal carrying role names. check resolves
 * the administrator role name and the AutoREST role name, and checkConnectionStatement binds and
 * executes one of two loaded SQL texts. One of two principal overloads then turns the flags into
 * roles. When the service console flag is set, the second SQL text adds four outputs that grant
 * console roles.
 */
package oracle.dbtools.common.jdbc.auth;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Text;
import oracle.jdbc.OracleConnection;

public class JDBCSchemaChecker {

    /**
     * When null, check falls back to the connection descriptor's default DBA role.
     */
    private final String administratorRoleName;
    private final RoleBasedPrincipals principals;
    private final SchemaConnectionFactory schema;
    /**
     * Chooses both the SQL text and how many outputs are registered and read, so
     * checkConnectionStatement and check stay in step.
     */
    private final boolean isServiceConsoleEnabled;
    /**
     * Prefix of the per-schema AutoREST role; schema "hr" yields
     * "oracle.dbtools.role.autorest.HR".
     */
    public static final String AUTO_REST_PREFIX = "oracle.dbtools.role.autorest.";
    public static final String DEFAULT_CONTAINER_ROLE = "PDB_DBA";
    public static final String DEFAULT_NON_CONTAINER_ROLE = "DBA";

    /**
     * Leaves service console support off, so only outputs 3 to 6 are read.
     */
    public JDBCSchemaChecker(RoleBasedPrincipals principals, SchemaConnectionFactory schema, String administratorRoleName) {
       this(principals, schema, administratorRoleName, false);
    }

    public JDBCSchemaChecker(
            RoleBasedPrincipals principals,
            SchemaConnectionFactory schema,
            String administratorRoleName,
            boolean isServiceConsoleEnabled) {
        this.principals = principals;
        this.schema = schema;
        this.administratorRoleName = administratorRoleName;
        this.isServiceConsoleEnabled = isServiceConsoleEnabled;
    }

    /**
     * Opens and closes one connection per call; an SQLException from connecting or executing goes
     * to the caller.
     */
    public SchemaStatus check() throws SQLException {
        ConnectionDescriptor descriptor = schema.connectionDescriptor();
        // Resolved on each call, so the configured name wins and the descriptor default is used
        // only when none was configured.
        String administratorRoleName = this.administratorRoleName == null ? descriptor.defaultDBARole(): this.administratorRoleName;
        //
        // Name of the AutoREST role for this schema, kept only if the schema has it.
        //
        String schemaName = getSchemaName();
        // Built before connecting and passed as input 1; an empty schema name gives just the
        // prefix.
        String autoRESTSchemaRoleCandidate = getAutoRESTSchemaRoleCandidate (schemaName);
        String autoRESTSchemaRole = null;

        // Try-with-resources closes the connection, and the statement below, on every return path.
        try (Connection conn = schema.getConnection()) {
            // Only the connection's own class is tested. For any other class the status has all
            // flags false, and the principal holds only "SQL Developer" when the factory uses
            // request credentials, otherwise no roles.
            if(!OracleConnection.class.isAssignableFrom(conn.getClass())){

                // not a valid oracle.jdbc.OracleConnection, we cannot
                // credit the connection with any roles.
                return new SchemaStatus(false, false, false, principal(schema, false, false, null));
            }

            // Out parameters of the check statement:
            // 3      ORDS enabled for the schema
            // 4      AutoREST role present
            // 5      administrator (DBA) role present
            // 6      prohibited user
            // 7 - 10 service console admin, operator, monitor and developer roles
            //        (only when the service console is enabled)
            try (
                 CallableStatement stmt = checkConnectionStatement(conn, administratorRoleName, isServiceConsoleEnabled, autoRESTSchemaRoleCandidate)) {

                // Each output counts as true only when above zero, so 0 or a negative value means
                // absent.
                boolean ordsEnabled = stmt.getInt(3) > 0;
                boolean ordsAutoRESTRolePresent = stmt.getInt(4) > 0;
                // The AutoREST role is kept only when the database reports it present; otherwise
                // it stays null and no AutoREST role is added.
                if( ordsAutoRESTRolePresent ){
                    autoRESTSchemaRole = autoRESTSchemaRoleCandidate;
                }
                boolean dba = stmt.getInt(5) > 0;
                // A prohibited user gets a null principal, and JDBCAuthenticatedSchemas then
                // returns no schema for it.
                boolean prohibitedUser = stmt.getInt(6) > 0;
    
                if (!isServiceConsoleEnabled) {
                    RoleBasedPrincipal principal = prohibitedUser? null: principal(schema, ordsEnabled, dba, autoRESTSchemaRole);
                    return new SchemaStatus(ordsEnabled, dba, prohibitedUser, principal);
                } else {
    
                    // Outputs 7 to 10 are read only here because checkConnectionStatement
                    // registers them only when the flag is set.
                    boolean consoleAdminRole = stmt.getInt(7) > 0;
                    boolean consoleOperatorRole = stmt.getInt(8) > 0;
                    boolean consoleMonitorRole = stmt.getInt(9) > 0;
                    boolean consoleDeveloperRole = stmt.getInt(10) > 0;
    
                    RoleBasedPrincipal principal = prohibitedUser? null: principal(schema, ordsEnabled, dba, consoleAdminRole, consoleOperatorRole, consoleMonitorRole, consoleDeveloperRole, autoRESTSchemaRole);
                    return new SchemaStatus(ordsEnabled, dba, prohibitedUser, principal);
                }
            }
        }
    }

    /**
     * Returns a statement that has already been executed, so its outputs can be read at once; the
     * caller owns it and must close it.
     */
    protected CallableStatement checkConnectionStatement(Connection conn, String administratorRoleName, boolean isServiceConsoleEnabledl, String autoRestSchemaRole) throws SQLException   {
        // Both the SQL choice and the extra registrations follow the instance field, matching the
        // outputs that check reads.
        String sqlText = isServiceConsoleEnabled ? CHECK_CONN_SERVICE_CONSOLE_STMT : CHECK_CONN_STMT;
        CallableStatement stmt =conn.prepareCall(sqlText); 
        // Input 1 is the AutoREST role name and input 2 the administrator role name.
        stmt.setString(1, autoRestSchemaRole);
        stmt.setString(2, administratorRoleName);
        stmt.registerOutParameter(3, java.sql.Types.INTEGER);
        stmt.registerOutParameter(4, java.sql.Types.INTEGER);
        stmt.registerOutParameter(5, java.sql.Types.INTEGER);
        stmt.registerOutParameter(6, java.sql.Types.INTEGER);
        if (isServiceConsoleEnabled) {
            stmt.registerOutParameter(7, java.sql.Types.INTEGER);
            stmt.registerOutParameter(8, java.sql.Types.INTEGER);
            stmt.registerOutParameter(9, java.sql.Types.INTEGER);
            stmt.registerOutParameter(10, java.sql.Types.INTEGER);
        }
        stmt.execute();
        return stmt;
    }



    /**
     * Never returns null: a null factory, id or schema name each give "".
     */
    private String getSchemaName (){
        if( schema == null ){
            return "";
        }
        if( schema.id() == null ){
            return "";
        }
        String candidateSchemaName = schema.id().schema();
        if( candidateSchemaName == null ){
            return "";
        }
        return candidateSchemaName != null? candidateSchemaName: "";
    }

    /**
     * Upper-cases the schema name, so "Scott" becomes "oracle.dbtools.role.autorest.SCOTT".
     */
    private String getAutoRESTSchemaRoleCandidate (String schema){
        if( schema == null ){
            return "";
        }
        StringBuilder roleName = new StringBuilder();
        roleName.append(AUTO_REST_PREFIX);
        roleName.append(schema.toUpperCase());
        return roleName.toString();
    }

    /**
     * With ORDS enabled the principal gets "SQL Developer" and "SODA Developer", plus "SQL
     * Administrator" for the administrator role and the AutoREST role when present. Without ORDS,
     * only a request-credentials factory gets "SQL Developer"; otherwise the principal has no
     * roles.
     */
    private RoleBasedPrincipal principal(SchemaConnectionFactory schema, boolean ordsEnabled, boolean hasDBARole, String autoRESTSchemaRole) {
        RoleBasedPrincipal.Builder principal = principals.builder(schema.id().schema());

        if (ordsEnabled) {
            principal.add("SQL Developer");
            principal.add("SODA Developer");
            if(hasDBARole){
                principal.add("SQL Administrator");
            }
            if ( autoRESTSchemaRole != null)  {
                principal.add(autoRESTSchemaRole);
            }
        } else if (schema. useRequestCredentials()) {
            // use request credentials allows access to endpoints
            // that do not require any proxy authentication.
            // The request is authenticated directly with the properties of the request.
            principal.add("SQL Developer");
        }
    
        RoleBasedPrincipal schemaPrincipal = principal.build();
        return schemaPrincipal;
    }

    /**
     * Same role rules as the shorter overload, with console roles added, and only when ORDS is
     * enabled.
     */
    private RoleBasedPrincipal principal(SchemaConnectionFactory schema, boolean ordsEnabled, boolean hasDBARole, boolean hasConsoleAdminRole, boolean hasConsoleOperatorRole, boolean hasConsoleMonitorRole, boolean hasConsoleDeveloperRole, String autoRESTSchemaRole) {
        RoleBasedPrincipal.Builder principal = principals.builder(schema.id().schema());
        if (ordsEnabled) {
            principal.add("SQL Developer");
            principal.add("SODA Developer");
            if(hasDBARole){
                principal.add("SQL Administrator");
            }
            if(hasConsoleAdminRole){
                principal.add("Console Admin");
            }
            if(hasConsoleOperatorRole){
                principal.add("Console Operator");
            }
            // The developer flag has no role of its own; developer alone still gives "Console
            // Monitor".
            if(hasConsoleMonitorRole || hasConsoleDeveloperRole){
                principal.add("Console Monitor");
            }
            if ( autoRESTSchemaRole != null) {
                principal.add(autoRESTSchemaRole);
            }
        } else if (schema. useRequestCredentials()) {
            // use request credentials allows access to endpoints
            // that do not require any proxy authentication.
            // The request is authenticated directly with the properties of the request.
            principal.add("SQL Developer");
        }
    
        RoleBasedPrincipal schemaPrincipal = principal.build();
        return schemaPrincipal;
    }

    /**
     * Immutable result of one check; JDBCAuthenticatedSchemas reads prohibitedUser, principal and
     * ordsEnabled.
     */
    public static class SchemaStatus {

        /**
         * Specifies that the user has the administrator role
         */
        public final boolean hasDBARole;

        /**
         * Specifies that ORDS is enabled for the connected schema
         */
        public final boolean ordsEnabled;

        /**
         * The {@link RoleBasedPrincipal} authenticated with this connection
         */
        public final RoleBasedPrincipal principal;

        /**
         * Specifies that the connected user is a prohibited user and
         * authentication should not be allowed
         */
        public final boolean prohibitedUser;

        SchemaStatus(boolean ordsEnabled, boolean hasDBARole, boolean prohibitedUser, RoleBasedPrincipal principal) {
            this.ordsEnabled = ordsEnabled;
            this.hasDBARole = hasDBARole;
            this.prohibitedUser = prohibitedUser;
            this.principal = principal;
        }

    }

    /**
     * Loaded once at class initialization from a resource stored beside this class.
     */
    private static final String CHECK_CONN_STMT = Text.load(JDBCSchemaChecker.class, "check_schema.sql");

    /**
     * Variant text that also fills outputs 7 to 10 with the console admin, operator, monitor and
     * developer flags.
     */
    private static final String CHECK_CONN_SERVICE_CONSOLE_STMT = Text.load(JDBCSchemaChecker.class, "check_service_console_schema.sql");


}
