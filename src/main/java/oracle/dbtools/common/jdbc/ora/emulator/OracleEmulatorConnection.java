/*
 * Presents a plain JDBC connection as an OracleConnection through a dynamic proxy whose handler
 * answers a few Oracle-only calls itself and rewrites Oracle SQL into Java DB SQL before passing
 * it on. connection() builds the proxy, and from then on every call goes through invoke. That
 * method handles the proxy-session calls locally, commits pending work before a plain close,
 * returns the proxy for unwrap and drops client-info calls. For the single-argument prepareCall
 * and prepareStatement it swaps the SQL text in args before reflectively calling the same method
 * on the wrapped connection. The wrapped connection and its container sit in a ConnectionState
 * held by an AtomicReference, and that reference is handed to ContainerSwitchStatement when an
 * ALTER SESSION SET CONTAINER is prepared.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import oracle.dbtools.common.regex.Substitution;
import oracle.dbtools.common.regex.Substitutions;
import oracle.dbtools.common.util.Reflections;
import oracle.jdbc.OracleConnection;

class OracleEmulatorConnection implements InvocationHandler {

    /**
     * Upper-cased schema set by openProxySession when PROXY_USER_NAME is present, and cleared by
     * close with the proxy-session flag; isProxySession reports whether it is non-null.
     */
    private String proxyUser = null;
    /**
     * Every read goes through state.get(), so the connection, container and kind used are whatever
     * the reference holds at that moment; the same reference object is passed to each
     * ContainerSwitchStatement.
     */
    private final AtomicReference<OracleEmulatorConnection.ConnectionState> state;
    /**
     * Maps a container name to a connection; this class only passes it on to
     * ContainerSwitchStatement.
     */
    private final Function<String, Connection> connections;

    private OracleEmulatorConnection(Function<String, Connection> connections, String containerName, Connection conn) {
        state = new AtomicReference<>(new ConnectionState(containerName, conn));
        this.connections = connections;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The three proxy-session methods are checked first because the wrapped class may lack
        // them, and a non-void method it lacks, such as isProxySession, would otherwise end in
        // UnsupportedOperationException.
        try {
            if (OPEN_PROXY_SESSION.equals(method)) {
                return handleOpenProxySession(proxy, args);
            } else if (IS_PROXY_SESSION.equals(method)) {
                return handleIsProxySession(proxy, args);
            } else if (CLOSE.equals(method)) {
                return handleClose(proxy, args);
            }

            // As the database does, closing a session with work pending commits that work first.
            if (CLOSE_CONNECTION.equals(method) && !state.get().conn.isClosed() && !state.get().conn.getAutoCommit()) {
                // This runs only when the delegate is still open and not auto-committing, and the
                // close call itself still falls through to the reflective invoke below.
                state.get().conn.commit();
            }

            // The session is itself the OracleConnection a caller unwraps to.
            if (UNWRAP.equals(method) && ((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }

            // Both overloads are void, so returning null swallows the call and the delegate never
            // sees client info.
            if (SET_CLIENT_INFO.equals(method) || SET_CLIENT_INFO_STRING_STRING.equals(method)) {
                return null;
            }

            // This is set only for ALTER SESSION SET CONTAINER text, and in that case no statement
            // is prepared on the delegate.
            String switchToContainer = null;

            // Only the one-argument overloads match, so args[0] is the SQL text; the branches are
            // tried in order and the first match decides what replaces args[0] before the delegate
            // call.
            if (PREPARE_CALL.equals(method) || PREPARE_STATEMENT.equals(method)) {
                String original = new String((String) args[0]);

                // For example, alter session set container = "pdb1" passes the lower-cased prefix
                // test, and containerName turns it into PDB1.
                if (isAlterContainer(original)) {
                    switchToContainer = containerName(original);
                } else if (isQueryConName(original)) {

                    OracleEmulatorContainer.Kind containerKind = state.get().kind;
                    // A non-container session has no con_id, so the query fails with ORA-02003 as
                    // the database would, and ConnectionDescriptor.descriptor uses that code to
                    // fall back to a session-user query.
                    if (OracleEmulatorContainer.Kind.NON_CONTAINER == containerKind) {
                        throw OracleEmulatorException.invalidUserEnvParameter();
                    }
                    int containerId = containerKind.containerId();   
					String containerName = state.get().container;
                    // Answers the con_id/con_name/session_user query with literals; for example,
                    // id 3 in container PDB1 becomes select '3', 'PDB1', CURRENT SCHEMA from dual
                    // before translate rewrites it.
                    String translated = translate("select " + quote(Integer.toString(containerId)) + ", " + quote(containerName) + ", CURRENT SCHEMA from dual");
                    args[0] = translated;
                } else if (isQuerySessionUser(original)) {
                    args[0] = translate("select CURRENT SCHEMA from dual");
                } else if (isQueryPlsqlConfig(original)) {
                    args[0] = translate("select plsql_gateway_user from ords_metadata.plsql_gateway_config");
                } else if (isQueryOracleVersion(original)) {
                    args[0] = translate(original);
                } else if (isQueryCurrentUser(original)) {
                    // The caller's one bind still lines up with the ?, and the cast gives the
                    // value a type in Java DB's dummy table.
                    args[0] = "select CAST (? AS VARCHAR(255)) \"user\" from sysibm.sysdummy1";
                } else if (isQueryORDSValidationFunction(original)) {
                    // The replacement keeps three ? placeholders, each upper-casing its bound
                    // value, plus a constant and the ORDS version.
                    args[0] = translate("select 'enabled_cross_origin', version, upper(?), upper(?), upper(?) from ORDS_METADATA.ORDS_VERSION");
                } else if (isQueryAPEXValidationFunction(original)) {
                    // The replacement keeps one ? placeholder, upper-cases its bound value and
                    // pairs it with true.
                    args[0] = translate("select upper(?), true from dual");
                } else if(hasNullAs(original)) {
                	args[0] = replaceAllNullAs(original);
                } else {
                    String translated = translate(original);
                    args[0] = translated;
                }

            }
            // hasMethod checks the delegate's runtime class; a method it lacks returns null when
            // void and otherwise throws UnsupportedOperationException.
            if (hasMethod(state.get().conn, method)) {
            	if(switchToContainer == null) {
                Object result = method.invoke(state.get().conn, args);                
                return result;
            	} 
            	else {
            		// Instead of a delegate statement, the returned object gets the target name,
            		// the shared state reference and the connection lookup.
            		return new ContainerSwitchStatement(switchToContainer, state, connections);
            	}
            } else if (!void.class.equals(method.getReturnType())) {
                throw new UnsupportedOperationException(method.toString());
            }
            
            return null;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                throw cause;
            }
            throw e;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Takes the text after the last =, trims and upper-cases it, then strips one leading and one
     * trailing double quote; for example, = "pdb1" gives PDB1.
     */
    private String containerName(String alterSessionStmt) {
        int equals = alterSessionStmt.lastIndexOf('=');
        return alterSessionStmt.substring(equals + 1).trim().toUpperCase().replaceAll("^\"|\"$", "");
    }

    private Object handleClose(Object proxy, Object[] args) {
        // args[0] is the int flag of close(int), and only the proxy-session flag clears proxyUser;
        // the wrapped connection is not closed by this call.
        int flag = (int) args[0];
        if (ORACLE_JDBC_PROXY_SESSION == flag) {
            proxyUser = null;
        }
        return null;
    }

    private Object handleIsProxySession(Object proxy, Object[] args) {
        return proxyUser != null;
    }

    private Object handleOpenProxySession(Object proxy, Object[] args) throws SQLException {
        // args[1] is the Properties of openProxySession(int, Properties), and the int in args[0]
        // is not examined; without PROXY_USER_NAME nothing changes.
        Properties props = (Properties) args[1];
        String user = props.getProperty("PROXY_USER_NAME");
        if (user != null) {
            // The emulated proxy session is a schema switch, prepared on the delegate directly, so
            // the text is not translated.
            try (PreparedStatement ps = state.get().conn.prepareCall("set schema ?")) {
                ps.setString(1, user.toUpperCase());
                ps.executeUpdate();
            }
            proxyUser = user.toUpperCase();
        }

        return null;
    }

    private boolean hasMethod(Connection conn, Method method) {
        // Class.getMethod finds public methods, inherited ones included, with the same name and
        // parameter types, and throws NoSuchMethodException when none exists.
        Class<?> type = conn.getClass();
        try {
            type.getMethod(method.getName(), method.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean isAlterContainer(String original) {
        // Case is free after lower-casing, but the spacing must match exactly, including one space
        // before =.
        return original.toLowerCase().startsWith("alter session set container =");
    }

    private boolean isQueryConName(String text) {
        // This is the same text ConnectionDescriptor.descriptor prepares, compared ignoring case,
        // so any change in spacing misses the branch.
        return ("select "
                + "sys_context('userenv', 'con_id') con_id"
                + " ,sys_context('userenv', 'con_name') con_name"
                + ", sys_context('userenv', 'session_user') user_name"
                + " from dual").equalsIgnoreCase(text);
    }

    private boolean isQueryCurrentUser(String original) {
        // Unlike the other tests this one is case-sensitive and needs an exact match.
        return "select ? \"user\" from dual".equals(original);
    }

    private boolean isQueryPlsqlConfig(String original) {
        return ("select plsql_gateway_user from ords_metadata.plsql_gateway_config "
                + "where runtime_user = sys_context('userenv', 'session_user')").equalsIgnoreCase(original);
    }

    private boolean isQueryAPEXValidationFunction(String original) {
        // Both constants are lower case, so lower-casing the text makes this a substring match in
        // any casing.
        return original.toLowerCase().contains(APEX_DEFAULT_VALIDATION_FUNCTION);
    }

    private boolean isQueryORDSValidationFunction(String original) {
        return original.toLowerCase().contains(ORDS_DEFAULT_VALIDATION_FUNCTION);
    }

    private boolean isQuerySessionUser(String original) {
        return "select sys_context('userenv', 'session_user') user_name from dual".equalsIgnoreCase(original);
    }

    private boolean isQueryOracleVersion(String original) {
        return original.toLowerCase().contains("from v$version");
    }

    private String translate(String sql) {
        return SUBSTITUTIONS.apply(sql);
    }

    static OracleConnection connection(Function<String, Connection> connections, String containerName,
            Connection conn) {
        // Each proxy gets its own handler, so proxyUser and state belong to one connection; the
        // proxy implements both Connection and OracleConnection through the thread's context class
        // loader.
        return (OracleConnection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class<?>[] { Connection.class, OracleConnection.class },
                new OracleEmulatorConnection(connections, containerName, conn));

    }

    // Flag passed to close(int) when a proxy session is closed
    private static final int ORACLE_JDBC_PROXY_SESSION = 1;

    private static final Method CLOSE = Reflections.method(OracleConnection.class, "close", int.class);
    private static final Method CLOSE_CONNECTION = Reflections.method(Connection.class, "close");
    private static final Method UNWRAP = Reflections.method(Connection.class, "unwrap", Class.class);
    private static final Method IS_PROXY_SESSION = Reflections.method(OracleConnection.class, "isProxySession");
    private static final Method OPEN_PROXY_SESSION = Reflections.method(OracleConnection.class, "openProxySession",
            int.class, Properties.class);

    private static final Method SET_CLIENT_INFO = Reflections.method(Connection.class, "setClientInfo",
            Properties.class);

    private static final Method SET_CLIENT_INFO_STRING_STRING = Reflections.method(Connection.class, "setClientInfo", String.class, String.class);

    private static final Method PREPARE_CALL = Reflections.method(Connection.class, "prepareCall", String.class);
    private static final Method PREPARE_STATEMENT = Reflections.method(Connection.class, "prepareStatement", String.class);

    /**
     * Oracle-to-Java DB rewrites applied by translate, each with a pattern first and its
     * replacement second.
     */
    private static final Substitutions SUBSTITUTIONS = new Substitutions(
            new Substitution[] {
                    new Substitution("sys_context\\('USERENV','CURRENT_USER'\\)", "CURRENT SCHEMA"),
                    new Substitution("sys_context\\('userenv', 'session_user'\\)", "USER"),
                    new Substitution("select \\* from dual", "select 'X' \"DUMMY\" from dual"),
                    new Substitution("varchar2", "varchar"),
                    new Substitution("dual", "sysibm.sysdummy1"),
                    new Substitution("from v\\$version", "from \"PUBLIC\".\"v\\$version\""),
                    // The page of a paginated query (PaginationProvider): Java DB numbers rows only
                    // over an empty window, and names every derived table.
                    new Substitution("row_number\\(\\) over \\(order by 1\\)", "row_number() over ()"),
                    new Substitution("\\) \nwhere RN___ between", ") q_page_ where RN___ between") });

	/**
	 * A typed null that replaces a bare null in select lists.
	 */
	private static final String JAVADB_NULL_LITERAL = "cast(null as varchar(255))";
    private static final String NULL_AS = "null as";

    public static final String APEX_DEFAULT_VALIDATION_FUNCTION = "wwv_flow_epg_include_modules.authorize";
    public static final String ORDS_DEFAULT_VALIDATION_FUNCTION = "ords_util.authorize_plsql_gateway";

    /**
     * For example, quote("3") gives '3'; a null value becomes the typed null cast instead of a
     * quoted string.
     */
    private static final String quote(String value) {
        if (value == null) {
            return "cast(null as varchar(255))";
        }
        return "'" + value + "'";
    }
    
    /**
     * Uses String.replaceAll, so null as x becomes cast(null as varchar(255)) as x, while NULL AS
     * in capitals is left as it is.
     */
    private String replaceAllNullAs(String original) {
        return original.replaceAll(NULL_AS, JAVADB_NULL_LITERAL + " as");
    }

    private boolean hasNullAs(String original) {
        // Text that already holds the cast is skipped so it is not wrapped a second time; the cast
        // test ignores case but the null as test does not.
        return !original.toLowerCase().contains(JAVADB_NULL_LITERAL) 
        		&& original.contains(NULL_AS);
    }

    /**
     * Pairs a delegate connection with its container name and the Kind derived from that name in
     * the constructor; all fields are final, so another container needs a new instance.
     */
    static final class ConnectionState {
        final Connection conn;
        final String container;
        final transient OracleEmulatorContainer.Kind kind;

        ConnectionState(String container, Connection conn) {
            this.kind = OracleEmulatorContainer.Kind.kind(container);
            this.container = container;
            this.conn = conn;
        }
    }
}
