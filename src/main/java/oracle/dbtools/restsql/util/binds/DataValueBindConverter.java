package oracle.dbtools.restsql.util.binds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Gives the binds of a request as data values by bind name, for binding a query or call: the
 * first value of each bind, or the null value of its data type when none was given.
 */
public class DataValueBindConverter {

	public DataValueBindConverter(List<SQLBind> binds) {
		this.binds = binds;
	}

	public Map<String, DataValue> convertToMap() {
		Map<String, DataValue> map = new LinkedHashMap<>();
		for (SQLBind bind : binds) {
			// Duplicate names keep the later bind's value.
			map.put(bind.getName(), value(bind));
		}
		return map;
	}

	/**
	 * Shared with the other converters so that all of them pick the same single value. Values past
	 * the first are ignored.
	 */
	static DataValue value(SQLBind bind) {
		List<DataValue> values = bind.getInDataValues();
		if (!values.isEmpty()) {
			return values.get(0);
		}
		return bind.getDataType() == null ? null : bind.getDataType().getDataValue(null);
	}

	private final List<SQLBind> binds;
}
