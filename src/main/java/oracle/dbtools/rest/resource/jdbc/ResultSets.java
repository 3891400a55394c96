/*
 * Reads the current row of a ResultSet into an immutable map from generated column aliases to
 * output-ready values, skipping columns whose raw names are in the ignore set. A column's datatype
 * comes from a factory override when the statement has a connection, or else is resolved lazily in
 * massage from the value and the column metadata. Resolved datatypes are kept in an array created
 * for each call, indexed by column number minus one.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.json.OracleJsonValue;

@Provides
public class ResultSets {
	@Inject
	public ResultSets() {
	}

	public Map<String, Object> columns(ResultSet rs) throws SQLException {
		return columns(rs, Collections.emptySet());
	}

	public Map<String, Object> columns(ResultSet rs, Set<String> ignore) throws SQLException {
		ImmutableMap.Builder<String, Object> map = Immutables.maps().builder();
		ResultSetMetaData metadata = rs.getMetaData();

		// Slot column-1 holds the datatype for that column; since the array is new on each call,
		// resolution is repeated for every row.
		DataType [] datatypes =  new DataType[(metadata.getColumnCount())];

		// per-column datatype overrides, where the factory provides one
		JDBCDataTypeFactory dtFactory =  JDBCDataTypeFactory.getInstance();
		ResultSetMetaData metaData = rs.getMetaData();
		// connection used to look up the overrides
		Connection  connection = rs.getStatement().getConnection();
		Map<String, String> columnAliasing = new HashMap<String, String>();
		for (int column = 1; column <=  metadata.getColumnCount(); column++) {
			columnAliasing.put(metadata.getColumnName(column), null);
		}
		// Note, this needs to be done once for all the names
		columnAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING,
				columnAliasing);
		for (int column = 1; column <=  metadata.getColumnCount(); column++) {
			String name = metadata.getColumnName(column);
			// The ignore set is matched against raw column names, while the map is keyed by alias.
			if (!ignore.contains(name)) {
				String alias = AliasingGenerator.getAlias(columnAliasing, name);
				// With no connection no override is sought, and massage resolves the type itself.
				if (null != connection) {
					DataType override = dtFactory.getDataTypeOverride(connection, metaData, column);
					if (null != override) {
						datatypes[column-1] = override;
					}
				}
				Object value = massage(rs, column, datatypes);
				map.add(alias, value);
			}
		}
		return map.build();
	}

	/**
	 * Reads the column value and converts it for output.
	 */
	protected Object massage(ResultSet rs, int column, DataType[] datatypes) throws SQLException {
		Object value;
		ResultSetMetaData metadata = rs.getMetaData();
		// JSON columns are read as OracleJsonValue
		value = metadata.getColumnType(column) == oracle.jdbc.OracleTypes.JSON
				? rs.getObject(column, OracleJsonValue.class)
				: rs.getObject(column);
		return massage(rs, column, value, datatypes);
	}

	/**
	 * Converts the column value for output, resolving its datatype if not yet
	 * known.
	 */
	protected Object massage(ResultSet rs, int column, Object value, DataType[] datatypes) throws SQLException {
		// A null slot means the type is still unknown: common Java values are returned as they
		// are, a Clob becomes a reader that also closes the Clob, and Oracle timestamp and Date
		// values are reread as a Timestamp.
		DataType datatype = datatypes[column - 1];
		if (datatype == null) {
			if (value == null) {
				return value;
			} else if (CharSequence.class.isInstance(value)) {
				return value;
			} else if (PrimitiveTypes.isNumeric(value.getClass())) {
				return value;
			} else if (PrimitiveTypes.isPrimitive(value)) {
				return value;
			} else if (RowId.class.isInstance(value)) {
				return value;
			} else if (ResultSet.class.isInstance(value)) {
				return value;
			} else if (Clob.class.isInstance(value)) {
				// the clob is closed together with its character stream
				Reader r = ((Clob) value).getCharacterStream();
				return Closeables.alsoClose(r, value);
			} else if (TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value)
					|| TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
				return rs.getTimestamp(column);
			}
			try {
				// resolve the datatype from the column metadata
				JDBCDataTypeFactory dtFactory = JDBCDataTypeFactory.getInstance();
				ResultSetMetaData metaData = rs.getMetaData();
				Connection connection = rs.getStatement().getConnection();
				// The resolved type is stored even when null; a non-null type triggers a second
				// pass that takes the known-type branch.
				datatype = dtFactory.getDataType(connection, metaData, column);
				// got a dataType? re-call and pass along
				datatypes[column - 1] = datatype;
				if (datatype != null) {
					return massage(rs, column, value, datatypes);
				}
			} catch (Exception e) {
				// fall back to the raw value
			}
		} else {
			// A value of an unsupported type is not converted here and goes on to the Datum check.
			if (datatype.isSupported()) {
				return datatype.getDataValue(value);
			}
		}
		// Reached also when type lookup fails or yields null: a Datum convertible to String is
		// returned as its string form, anything else unchanged.
		if (value instanceof Datum) {
			Datum dat = (Datum) value;
			if (dat.isConvertibleTo(String.class)) {
				return dat.stringValue();
			}
		}
		return value;
	}
}
