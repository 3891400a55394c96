/*
 * Checks JSON in both directions against one-row emulator tables. Writing: each column's data type
 * comes from the result metadata and its value goes through JSONDataValueMarshalHandler. Reading:
 * JSON tokens pass through an unmarshal handler into data values, which are bound to a query that
 * matches the row only if every conversion was exact. A geometry column is built from proxied
 * metadata and a proxied Struct and written in both of its JSON forms.
 */
package oracle.dbtools.json.marshal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatementsProvider;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.sql.STRUCT;

/**
 * Query results written as JSON through the data types of their columns, and the values of a JSON
 * request body read into data values that are bound to a statement.
 */
class JSONDataValueMarshalHandlerTest {

    /** The column's timestamp, as an instant of the program's time zone. */
    private static final String CREATED = Timestamp.valueOf("2024-05-06 07:08:09.123").toInstant().toString();

    /**
     * One provider creates both the writers and the readers used here.
     */
    private final JSONStreamsProvider json = new JSONStreamsProvider();

    /**
     * Maps column metadata or type names to the DataType that makes the data values.
     */
    private final JDBCDataTypeFactory types = JDBCDataTypeFactory.getInstance();

    /**
     * Each test passes its own service name. The doubled '' in the SQL literal stores O'Brien, and
     * the double quotes are stored as they are. The last column is inserted as null.
     */
    private static Connection table(String service) throws Exception {
        Connection conn = OracleEmulator.connect("jdbc:emulator:" + service, "scott", "tiger");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create table t (id decimal(9,2), name varchar(40), created timestamp, note clob, missing varchar(10))");
            stmt.execute("insert into t values (12.50, 'O''Brien \"q\"', timestamp('2024-05-06 07:08:09.123'), 'a long text', null)");
        }
        return conn;
    }

    @Test
    void columnsAreWrittenAsTheirJSONValues() throws Exception {
        StringBuilder text = new StringBuilder();
        // Only the first and only row is read. Each column becomes a property named by its
        // lowercased column name.
        try (Connection conn = table("jsonout"); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select * from t")) {
            ResultSetMetaData metadata = rs.getMetaData();
            JSONWriter writer = json.jsonWriter(text);
            writer.startObject();
            rs.next();
            for (int column = 1; column <= metadata.getColumnCount(); column++) {
                DataType type = types.getDataType(conn, metadata, column);
                writer.propertyName(metadata.getColumnName(column).toLowerCase());
                // A new handler is made for each column. false turns off the GeoJSON form, as in
                // write().
                new JSONDataValueMarshalHandler(writer, false).marshal(type.getDataValue(rs.getObject(column)), null);
            }
            writer.endObject();
            writer.flush();
        }
        // 12.50 keeps its two decimal places, the name's double quotes are escaped, the timestamp
        // becomes the same instant string as CREATED, the clob becomes plain text, and the null
        // column becomes JSON null.
        assertEquals("{\"id\":12.50,\"name\":\"O'Brien \\\"q\\\"\",\"created\":\"" + CREATED + "\",\"note\":\"a long text\",\"missing\":null}",
            text.toString());
    }

    @Test
    void bodyValuesAreBoundAsTheirDataTypes() throws Exception {
        try (Connection conn = table("jsonin")) {
            // Parameter types are looked up by name. Both note and name use VARCHAR2.
            Map<String, DataType> parameters = Map.of("amount", types.getDataType(conn, "NUMBER"), "created", types.getDataType(conn, "TIMESTAMP"),
                "name", types.getDataType(conn, "VARCHAR2"), "note", types.getDataType(conn, "VARCHAR2"));
            Map<String, DataValue> values = new HashMap<>();
            try (JSONReader reader = json.jsonReader("{\"amount\": 12.5, \"created\": \"" + CREATED + "\", \"name\": \"O'Brien \\\"q\\\"\", \"note\": null}")) {
                String name = null;
                // A property name is remembered until the next value token, then cleared. This way
                // the tokens that start and end the object, which come with no pending name, are
                // skipped.
                while (reader.hasNext()) {
                    JSONToken token = reader.next();
                    if (token.type() == JSONToken.Type.PROPERTY_NAME) {
                        name = token.propertyName();
                    } else if (name != null) {
                        JSONDataValueUnmarshalHandler handler = new JSONDataValueUnmarshalHandler(parameters.get(name));
                        // A null value is flagged at the start and given no body. A number is
                        // passed as its textual form, so 12.5 arrives as "12.5".
                        handler.startDataValue(name, token.type() == JSONToken.Type.NULL_VALUE);
                        if (token.type() != JSONToken.Type.NULL_VALUE) {
                            handler.bodyDataValue(token.type() == JSONToken.Type.NUMERIC_VALUE ? token.numberValue().toString() : token.stringValue());
                        }
                        handler.endDataValue();
                        values.put(name, handler.getDataValue());
                        name = null;
                    }
                }
            }
            // The count is 1 only if all four values match the row. 12.5 must equal 12.50, the
            // timestamp must equal the stored one, and the bound null must make coalesce yield
            // 'none'.
            oracle.dbtools.common.stmt.Statement.Builder query = Statements.getInstance().query()
                .append("select count(*) from t where id = :amount and created = :created and name = :name and coalesce(:note, 'none') = 'none'");
            // Each parameter is declared with its DataType before the values are bound by name.
            parameters.forEach(query::parameter);
            // The statements provider gets the fallback log and a ten-second time duration.
            JDBCStatementsProvider statements = new JDBCStatementsProvider(FallbackLog.log(), new TimeDuration(10, TimeUnit.SECONDS));
            try (BindableQuery bound = statements.query(conn, query.build()).bind(values); ResultSet rs = bound.executeQuery()) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    void geometryColumnsAreWrittenAsGeoJSONOrSdoJSON() throws Exception {
        // The proxy answers only the three methods the type lookup uses here. Every other method
        // returns 0.
        ResultSetMetaData metadata = (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getColumnTypeName" -> "MDSYS.SDO_GEOMETRY";
                case "getColumnClassName" -> STRUCT.class.getName();
                case "getColumnType" -> Types.STRUCT;
                default -> 0;
            });
        // SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO and SDO_ORDINATES of a triangle
        Struct triangle = (Struct) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Struct.class},
            (proxy, method, args) -> method.getName().equals("getSQLTypeName") ? "MDSYS.SDO_GEOMETRY"
                : new Object[] {2003, 4326, null, new int[] {1, 1003, 1}, new int[] {0, 0, 10, 0, 10, 10, 0, 0}});
        // The Struct proxy returns its SQL type name for getSQLTypeName and the attribute array
        // for every other method. The eight ordinates form four x,y pairs, and the last pair
        // repeats the first.
        DataValue value;
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:jsongeometry", "scott", "tiger")) {
            // The data type is resolved through a live emulator connection, but the value is built
            // after the connection closes.
            value = types.getDataType(conn, metadata, 1).getDataValue(new STRUCT(triangle, null));
        }
        // In the GeoJSON form, coordinates keep their integer form and form one ring.
        assertEquals("{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[10,0],[10,10],[0,0]]]}", write(value, true));
        // The other form carries the SRID and writes each point as doubles.
        assertEquals("{\"srid\":4326,\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0.0,0.0],[10.0,0.0],[10.0,10.0],[0.0,0.0]]}}]}}",
            write(value, false));
    }

    /**
     * sdoToGeoJSON picks the form that marshal() writes.
     */
    private String write(DataValue value, boolean sdoToGeoJSON) throws Exception {
        StringBuilder text = new StringBuilder();
        JSONWriter writer = json.jsonWriter(text);
        new JSONDataValueMarshalHandler(writer, sdoToGeoJSON).marshal(value, null);
        writer.flush();
        return text.toString();
    }
}
