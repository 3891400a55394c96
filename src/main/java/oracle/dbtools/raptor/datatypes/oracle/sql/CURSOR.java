/*
 * Writes a REF CURSOR value through a marshal handler as a table: the start of the value, one
 * record per row, then its end. The column types are resolved once from the result set's metadata,
 * through the data type factory and the statement's connection. Each row's columns are then
 * wrapped in values of those types and handed, as a map, to one private Row type. Row writes them
 * back in the result set's column order. The result set is closed when writing finishes or fails.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.StructureType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;

/**
 * The REF CURSOR type. Values are {@link ResultSet}s; one is written as a table of its rows, each
 * row a record of its columns, and is read to its end and closed.
 */
public class CURSOR extends DataTypeImpl {

    public CURSOR(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    public StructureType getStructureType() {
        return StructureType.TABLE;
    }

    /**
     * A cursor is read on its connection.
     */
    @Override
    public boolean requiresConnection() {
        return true;
    }

    @Override
    protected void marshal(DataValueMarshalHandler handler, DataValueInternal value, String name) {
        // Read once so the start and end calls get the same flag.
        final boolean isNull = value.isNull();
        handler.startDataValue(this, name, isNull);
        if (!isNull) {
            // The try-with-resources closes the result set after the last row or on an error. A
            // SQLException from metadata, next, getObject or close is wrapped with the value's
            // name.
            try (ResultSet rows = (ResultSet) value.getInternalValue()) {
                final ResultSetMetaData metadata = rows.getMetaData();
                final Statement statement = rows.getStatement();
                // A result set with no statement gives a null connection, which is passed to the
                // factory as is.
                final Connection connection = statement == null ? null : statement.getConnection();
                final DataTypeFactory factory = getDataTypeContext().getDataTypeFactory();
                final int columnCount = metadata.getColumnCount();
                final List<String> columnNames = new ArrayList<>(columnCount);
                final DataType[] columnTypes = new DataType[columnCount];
                // JDBC counts columns from 1, while the list and array count from 0, hence column
                // - 1.
                for (int column = 1; column <= columnCount; column++) {
                    columnNames.add(metadata.getColumnName(column));
                    columnTypes[column - 1] = factory.getDataType(connection, factory.getTypeMetadata(metadata, column));
                }
                // One Row type serves every row, since all rows share the columns. Each row
                // supplies only a new map.
                final Row row = new Row(getDataTypeContext(), columnNames);
                while (rows.next()) {
                    // Keyed by column name, so of two columns with the same name only the later
                    // value stays. Both record components then write that value.
                    final Map<String, DataValue> columns = new HashMap<>();
                    for (int column = 1; column <= columnCount; column++) {
                        columns.put(columnNames.get(column - 1), columnTypes[column - 1].getDataValue(rows.getObject(column)));
                    }
                    // Each row is written with a null name, as a nameless element of the table.
                    handler.marshal(row.getDataValue(columns), null);
                }
            } catch (SQLException e) {
                throw new DataTypeMarshallingException(name, this, e);
            }
        }
        handler.endDataValue(this, name, isNull);
    }

    /**
     * A row of a cursor: a record whose components are its columns. Values are maps of column
     * name to column value.
     */
    private static final class Row extends DataTypeImpl {

        /**
         * The type metadata has only a base type of "ROW". The column list is wrapped so the
         * component names can't be changed through getComponentNames.
         */
        Row(DataTypeContext context, List<String> columnNames) {
            super(context, context.getDataTypeFactory().getTypeMetadata(
                    Collections.singletonMap(TypeMetadata.Attribute.BASE_TYPE, (Object) ROW)));
            this.columnNames = Collections.unmodifiableList(columnNames);
        }

        @Override
        public Iterable<String> getComponentNames() {
            return columnNames;
        }

        @Override
        public StructureType getStructureType() {
            return StructureType.RECORD;
        }

        @Override
        protected Object internalValue(Object value) {
            // The map built in marshal is kept as it is, with no conversion.
            return value;
        }

        @Override
        protected void marshalBody(DataValueMarshalHandler handler, DataValueInternal value, String name) {
            @SuppressWarnings("unchecked")
            final Map<String, DataValue> columns = (Map<String, DataValue>) value.getInternalValue();
            // Columns are written in the order of the names list, not the HashMap's order, so
            // output follows the result set's columns.
            for (String columnName : columnNames) {
                handler.marshal(columns.get(columnName), columnName);
            }
        }

        private final List<String> columnNames;

        private static final String ROW = "ROW";
    }
}
