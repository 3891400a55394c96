package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Reads the current row for the earlier JSON formats, which write only plain values: text,
 * numbers, booleans, timestamps, readers and nested result sets; never data values.
 */
@Provides
public class LegacyResultSets extends ResultSets {

	@Inject
	public LegacyResultSets() {
	}

	@Override
	protected Object massage(ResultSet rs, int column, Object value, DataType[] datatypes) throws SQLException {
		// A null column value stays null, so no conversion below ever sees null.
		if (value == null) {
			return null;
		} else if (Clob.class.isInstance(value)) {
			// The reader is still open after this call returns. The Clob goes to alsoClose with
			// it, so the caller has only the reader to close.
			Reader r = ((Clob) value).getCharacterStream();
			return Closeables.alsoClose(r, value);
		} else if (TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value)
				|| TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
			// All four timestamp-like kinds are read again as java.sql.Timestamp, so the writer
			// gets one Java type whatever the driver type of the column.
			return rs.getTimestamp(column);
		} else if (value instanceof Datum && ((Datum) value).isConvertibleTo(String.class)) {
			// Other Datum values go out as their text only when they can become a String. Every
			// other value is returned unchanged.
			return ((Datum) value).stringValue();
		}
		return value;
	}
}
