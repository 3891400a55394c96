// Part of the stand-in for the vendor JDBC driver: presents the embedded database's connection,
// statements, result sets and metadata as the driver's Oracle* types.
package oracle.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.Statement;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.driver.PhysicalConnection;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.Datum;
import oracle.sql.Datums;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonValue;

/**
 * Dynamic proxies over the embedded database's JDBC objects. Standard JDBC calls go to the wrapped
 * object, with the driver's own values (Datums, JSON values, {@link OracleType}) turned into plain
 * JDBC ones on the way in and the JDBC objects that come back wrapped again. The driver's own calls
 * are answered here from the wrapped object or from the state of the proxy; those that need the
 * database server (PL/SQL tables, named binds) fail with an SQLException.
 */
final class JdbcProxies {

    private static final Object UNHANDLED = new Object();

    private JdbcProxies() {
    }

    /**
     * The session as the driver's physical connection; the database's id is its URL.
     */
    static OracleConnection connection(Connection target, String url) throws SQLException {
        ConnectionHandler handler = new ConnectionHandler(target, url);
        handler.physical = new PhysicalConnection((OracleConnection) handler.proxy,
                Map.of("AUTH_DB_ID", target.getMetaData().getURL()));
        return handler.physical;
    }

    /**
     * Common part: identity, Wrapper, argument conversion and result wrapping.
     */
    private abstract static class Handler implements InvocationHandler {

        final Object target;

        final Object proxy;

        Handler(Object target, Class<?>... types) {
            this.target = target;
            this.proxy = Proxy.newProxyInstance(JdbcProxies.class.getClassLoader(), types, this);
        }

        abstract ConnectionHandler connection();

        /**
         * The answer to a call this handler takes itself, or UNHANDLED.
         */
        abstract Object own(Method method, Object[] args) throws Exception;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int count = args == null ? 0 : args.length;
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return proxy.getClass().getInterfaces()[0].getSimpleName() + "[" + target + "]";
                }
            }
            if ("unwrap".equals(name) && count == 1) {
                Class<?> type = (Class<?>) args[0];
                return type.isInstance(proxy) ? proxy : ((java.sql.Wrapper) target).unwrap(type);
            }
            if ("isWrapperFor".equals(name) && count == 1) {
                Class<?> type = (Class<?>) args[0];
                return type.isInstance(proxy) || ((java.sql.Wrapper) target).isWrapperFor(type);
            }
            try {
                Object own = own(method, args);
                if (own != UNHANDLED) {
                    return own;
                }
                if (!method.getDeclaringClass().getName().startsWith("java.")) {
                    throw new SQLFeatureNotSupportedException(name + " is not supported by the embedded database");
                }
                return wrap(method.getReturnType(), call(method, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * Calls the wrapped object. An {@link OracleType} argument selects the overload that takes
         * its type code instead.
         */
        Object call(Method method, Object[] args) throws Exception {
            if (args == null) {
                return method.invoke(target);
            }
            Object[] converted = new Object[args.length];
            Class<?>[] types = method.getParameterTypes().clone();
            boolean retyped = false;
            for (int i = 0; i < args.length; i++) {
                converted[i] = jdbcValue(args[i]);
                if (args[i] instanceof OracleType && types[i] == SQLType.class) {
                    converted[i] = ((OracleType) args[i]).getVendorTypeNumber();
                    types[i] = int.class;
                    retyped = true;
                }
            }
            Method called = retyped ? method.getDeclaringClass().getMethod(method.getName(), types) : method;
            return called.invoke(target, converted);
        }

        /**
         * Wraps a JDBC object returned by the wrapped one.
         */
        Object wrap(Class<?> type, Object result) {
            if (result == null) {
                return null;
            }
            ConnectionHandler connection = connection();
            if (type == Connection.class) {
                return connection.physical;
            } else if (type == CallableStatement.class) {
                return new StatementHandler(result, OracleCallableStatement.class, connection).proxy;
            } else if (type == PreparedStatement.class) {
                return new StatementHandler(result, OraclePreparedStatement.class, connection).proxy;
            } else if (type == Statement.class) {
                return new StatementHandler(result, OracleStatement.class, connection).proxy;
            } else if (type == ResultSet.class || result instanceof ResultSet) {
                return new ResultSetHandler((ResultSet) result, this instanceof StatementHandler ? proxy : null,
                        connection).proxy;
            } else if (type == ResultSetMetaData.class) {
                return new MetaDataHandler(result, OracleResultSetMetaData.class, connection).proxy;
            } else if (type == ParameterMetaData.class) {
                return new MetaDataHandler(result, OracleParameterMetaData.class, connection).proxy;
            } else if (type == DatabaseMetaData.class) {
                return new MetaDataHandler(result, DatabaseMetaData.class, connection).proxy;
            }
            return result;
        }
    }

    /**
     * The plain JDBC value of a value of the driver.
     */
    static Object jdbcValue(Object value) throws SQLException {
        if (value instanceof Datum) {
            return ((Datum) value).toJdbc();
        } else if (value instanceof OracleJsonValue) {
            return value.toString();
        }
        return value;
    }

    /**
     * The connection: client info, proxy sessions and the row prefetch are kept here.
     */
    private static final class ConnectionHandler extends Handler {

        private final String url;

        private OracleConnection physical;

        private final Properties clientInfo = new Properties();

        private String proxyUser;

        private int rowPrefetch;

        ConnectionHandler(Connection target, String url) {
            super(target, oracle.jdbc.driver.OracleConnection.class);
            this.url = url;
        }

        @Override
        ConnectionHandler connection() {
            return this;
        }

        private Connection connectionTarget() {
            return (Connection) target;
        }

        @Override
        Object own(Method method, Object[] args) throws Exception {
            int count = args == null ? 0 : args.length;
            switch (method.getName() + "/" + count) {
            case "close/0":
                // Like the database server, closing with work pending commits it.
                if (!connectionTarget().isClosed() && !connectionTarget().getAutoCommit()) {
                    connectionTarget().commit();
                }
                connectionTarget().close();
                return null;
            case "close/1":
                if (OracleConnection.PROXY_SESSION == (Integer) args[0]) {
                    endProxySession();
                } else {
                    connectionTarget().close();
                }
                return null;
            case "openProxySession/2":
                openProxySession((Integer) args[0], (Properties) args[1]);
                return null;
            case "isProxySession/0":
                return proxyUser != null;
            case "getCurrentSchema/0":
                try (Statement stmt = connectionTarget().createStatement();
                        ResultSet rs = stmt.executeQuery("VALUES CURRENT SCHEMA")) {
                    rs.next();
                    return rs.getString(1);
                }
            case "setDefaultRowPrefetch/1":
                // The driver applies the default row prefetch to the connection's later
                // statements. This stub stores the value and, in the default branch below, only
                // sets it as the fetch size of statements prepared or created after this call; a
                // value of zero or less is stored but has no effect.
                rowPrefetch = (Integer) args[0];
                return null;
            case "createARRAY/2":
                return new ARRAY(createArray((String) args[0], args[1]));
            case "createOracleArray/2":
                return createArray((String) args[0], args[1]);
            case "setClientInfo/2":
                if (args[1] == null) {
                    clientInfo.remove(args[0]);
                } else {
                    clientInfo.setProperty((String) args[0], (String) args[1]);
                }
                return null;
            case "setClientInfo/1":
                clientInfo.clear();
                if (args[0] != null) {
                    clientInfo.putAll((Properties) args[0]);
                }
                return null;
            case "getClientInfo/1":
                return clientInfo.getProperty((String) args[0]);
            case "getClientInfo/0":
                Properties copy = new Properties();
                copy.putAll(clientInfo);
                return copy;
            default:
                if (method.getName().startsWith("prepare") || method.getName().equals("createStatement")) {
                    Object statement = wrap(method.getReturnType(), call(method, args));
                    if (rowPrefetch > 0) {
                        ((Statement) statement).setFetchSize(rowPrefetch);
                    }
                    return statement;
                }
                return UNHANDLED;
            }
        }

        /**
         * The session's current schema becomes the proxy user's, as far as the embedded database can
         * act as another user.
         */
        private void openProxySession(int type, Properties props) throws SQLException {
            // The driver also opens proxy sessions by distinguished name and by certificate; this
            // stub accepts only the user-name type and throws for every other type.
            if (type != OracleConnection.PROXYTYPE_USER_NAME) {
                throw new SQLFeatureNotSupportedException("Proxy type " + type + " is not supported");
            }
            String user = props.getProperty("PROXY_USER_NAME");
            if (user == null) {
                throw new SQLException("PROXY_USER_NAME is not set");
            }
            setSchema(user.toUpperCase());
            proxyUser = user.toUpperCase();
        }

        private void endProxySession() throws SQLException {
            if (proxyUser != null) {
                String sessionUser = connectionTarget().getMetaData().getUserName();
                setSchema(sessionUser == null ? "APP" : sessionUser.toUpperCase());
                proxyUser = null;
            }
        }

        private void setSchema(String schema) throws SQLException {
            try (PreparedStatement stmt = connectionTarget().prepareStatement("SET SCHEMA ?")) {
                stmt.setString(1, schema);
                stmt.executeUpdate();
            }
        }

        private java.sql.Array createArray(String typeName, Object elements) throws SQLException {
            Object[] objects;
            if (elements instanceof Map) {
                objects = ((Map<?, ?>) elements).values().toArray();
            } else if (elements != null && elements.getClass().isArray()) {
                objects = new Object[Array.getLength(elements)];
                for (int i = 0; i < objects.length; i++) {
                    objects[i] = Array.get(elements, i);
                }
            } else {
                throw new SQLException("Not an array: " + elements);
            }
            return connectionTarget().createArrayOf(typeName, objects);
        }
    }

    /**
     * A proxy of an object that a connection made: it belongs to that connection.
     */
    private abstract static class ChildHandler extends Handler {

        final ConnectionHandler connection;

        ChildHandler(Object target, Class<?> type, ConnectionHandler connection) {
            super(target, type);
            this.connection = connection;
        }

        @Override
        ConnectionHandler connection() {
            return connection;
        }
    }

    /**
     * Statements, prepared statements and callable statements.
     */
    private static final class StatementHandler extends ChildHandler {

        private int lobPrefetchSize = -1;

        StatementHandler(Object target, Class<?> type, ConnectionHandler connection) {
            super(target, type, connection);
        }

        @Override
        Object own(Method method, Object[] args) throws Exception {
            int count = args == null ? 0 : args.length;
            switch (method.getName() + "/" + count) {
            case "setNUMBER/2":
                NUMBER number = (NUMBER) args[1];
                if (number == null) {
                    ((PreparedStatement) target).setNull((Integer) args[0], Types.NUMERIC);
                } else {
                    ((PreparedStatement) target).setBigDecimal((Integer) args[0], number.bigDecimalValue());
                }
                return null;
            case "setLobPrefetchSize/1":
                // The embedded database reads LOBs on demand; the size is kept for getLobPrefetchSize.
                lobPrefetchSize = (Integer) args[0];
                return null;
            case "getLobPrefetchSize/0":
                return lobPrefetchSize;
            case "setObjectAtName/3":
                // The driver binds a value to the :name it finds in the statement text, but this
                // stub throws for every named bind.
                throw new SQLFeatureNotSupportedException(
                        "Named binds (:" + args[0] + ") are not supported by the embedded database");
            case "setPlsqlIndexTable/6":
                // The driver binds a PL/SQL index-by table to a parameter, but this stub always
                // throws.
                throw new SQLFeatureNotSupportedException("PL/SQL index-by tables are not supported by the embedded database");
            case "getOracleObject/1":
                return Datums.datum(((CallableStatement) target).getObject((Integer) args[0]),
                        (OracleConnection) connection.proxy);
            case "getBFILE/1":
                return typed(getOracleObject((Integer) args[0]), BFILE.class, args[0]);
            case "getSTRUCT/1":
                return typed(getOracleObject((Integer) args[0]), STRUCT.class, args[0]);
            case "getCursor/1":
                Object cursor = ((CallableStatement) target).getObject((Integer) args[0]);
                if (cursor != null && !(cursor instanceof ResultSet)) {
                    throw new SQLException("Parameter " + args[0] + " is not a cursor");
                }
                return wrap(ResultSet.class, cursor);
            default:
                return UNHANDLED;
            }
        }

        private Datum getOracleObject(int index) throws SQLException {
            return Datums.datum(((CallableStatement) target).getObject(index), (OracleConnection) connection.proxy);
        }

        private static <T> T typed(Datum value, Class<T> type, Object index) throws SQLException {
            if (value != null && !type.isInstance(value)) {
                throw new SQLException("Parameter " + index + " is not a " + type.getSimpleName());
            }
            return type.cast(value);
        }
    }

    /**
     * Result sets: the driver's JSON values and Datums can be read with getObject(column, type).
     */
    private static final class ResultSetHandler extends ChildHandler {

        private final Object statement;

        ResultSetHandler(ResultSet target, Object statement, ConnectionHandler connection) {
            super(target, OracleResultSet.class, connection);
            this.statement = statement;
        }

        @Override
        Object own(Method method, Object[] args) throws Exception {
            int count = args == null ? 0 : args.length;
            if ("getStatement".equals(method.getName()) && count == 0) {
                return statement;
            }
            if ("getObject".equals(method.getName()) && count == 2 && args[1] instanceof Class) {
                Class<?> type = (Class<?>) args[1];
                if (OracleJsonValue.class.isAssignableFrom(type) || OracleJsonDatum.class == type) {
                    Object value = args[0] instanceof Integer ? ((ResultSet) target).getObject((Integer) args[0])
                            : ((ResultSet) target).getObject((String) args[0]);
                    return type.cast(json(value, type));
                } else if (Datum.class.isAssignableFrom(type)) {
                    Object value = args[0] instanceof Integer ? ((ResultSet) target).getObject((Integer) args[0])
                            : ((ResultSet) target).getObject((String) args[0]);
                    return type.cast(Datums.datum(value, (OracleConnection) connection.proxy));
                }
            }
            return UNHANDLED;
        }

        /**
         * A column of JSON text or of binary JSON (in a BLOB or binary column) as a JSON value or as
         * the Datum of its binary form.
         */
        private static Object json(Object value, Class<?> type) throws SQLException {
            if (value == null) {
                return null;
            }
            OracleJsonFactory factory = new OracleJsonFactory();
            try {
                if (value instanceof Blob || value instanceof byte[]) {
                    byte[] bytes = value instanceof byte[] ? (byte[]) value : blobBytes((Blob) value);
                    if (isBinaryJson(bytes)) {
                        return type == OracleJsonDatum.class ? new OracleJsonDatum(bytes)
                                : factory.createJsonBinaryValue(ByteBuffer.wrap(bytes));
                    }
                    value = new String(bytes, StandardCharsets.UTF_8);
                }
                if (type == OracleJsonDatum.class) {
                    throw new SQLException("The column value is JSON text, not binary JSON", "22000");
                }
                if (value instanceof Clob) {
                    try (Reader reader = ((Clob) value).getCharacterStream()) {
                        return factory.createJsonTextValue(reader);
                    }
                }
                return factory.createJsonTextValue(new java.io.StringReader(value.toString()));
            } catch (IOException | RuntimeException e) {
                throw new SQLException("The column value is not JSON", "22000", e);
            }
        }

        /**
         * Binary JSON starts with the bytes 0xFF 'J' 'Z'.
         */
        private static boolean isBinaryJson(byte[] bytes) {
            return bytes.length >= 3 && bytes[0] == (byte) 0xFF && bytes[1] == 'J' && bytes[2] == 'Z';
        }

        private static byte[] blobBytes(Blob blob) throws SQLException, IOException {
            try (InputStream in = blob.getBinaryStream()) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * Result set, parameter and database metadata.
     */
    private static final class MetaDataHandler extends ChildHandler {

        MetaDataHandler(Object target, Class<?> type, ConnectionHandler connection) {
            super(target, type, connection);
        }

        @Override
        Object own(Method method, Object[] args) throws Exception {
            int count = args == null ? 0 : args.length;
            switch (method.getName() + "/" + count) {
            case "isColumnJSON/1":
                return "JSON".equalsIgnoreCase(((ResultSetMetaData) target).getColumnTypeName((Integer) args[0]));
            case "getDatabaseProductVersion/0":
                // the banner of the database's v$version table, else the embedded database's own
                try (Statement stmt = connection.connectionTarget().createStatement();
                        ResultSet rs = stmt.executeQuery("select banner from \"PUBLIC\".\"v$version\"")) {
                    return rs.next() ? rs.getString(1) : UNHANDLED;
                } catch (SQLException e) {
                    if (!"42X05".equals(e.getSQLState()) && !"42Y07".equals(e.getSQLState())) {
                        throw e;
                    }
                    return UNHANDLED;
                }
            case "getURL/0":
                return target instanceof DatabaseMetaData ? connection.url : UNHANDLED;
            default:
                return UNHANDLED;
            }
        }
    }
}
