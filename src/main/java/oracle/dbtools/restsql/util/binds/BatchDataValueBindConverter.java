package oracle.dbtools.restsql.util.binds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Gives the binds of a batch request: a bind marked as batch has a value for each run, any other
 * bind the same value for every run.
 */
public class BatchDataValueBindConverter {

	public BatchDataValueBindConverter(List<SQLBind> binds) {
		this.binds = binds;
	}

	/**
	 * @return the values of each bind, by bind name, one for each run
	 */
	public Map<String, List<DataValue>> convertToMap() {
		Map<String, List<DataValue>> map = new LinkedHashMap<>();
		int runs = runs();
		for (SQLBind bind : binds) {
			List<DataValue> values = new ArrayList<>(runs);
			for (int run = 0; run < runs; run++) {
				values.add(value(bind, run));
			}
			// A later bind with the same name replaces the earlier values but keeps the earlier
			// position in the map.
			map.put(bind.getName(), values);
		}
		return map;
	}

	/**
	 * @return the values of the binds of each run, by bind name
	 */
	public List<Map<String, DataValue>> convertToMaps() {
		List<Map<String, DataValue>> maps = new ArrayList<>();
		int runs = runs();
		for (int run = 0; run < runs; run++) {
			Map<String, DataValue> map = new LinkedHashMap<>();
			for (SQLBind bind : binds) {
				map.put(bind.getName(), value(bind, run));
			}
			maps.add(map);
		}
		return maps;
	}

	/**
	 * The longest batch list sets the count: batch binds with 3 and 1 values give 3 runs. With no
	 * batch bind there are 0 runs, and every list or map returned is empty.
	 */
	private int runs() {
		int runs = 0;
		for (SQLBind bind : binds) {
			if (bind.getBindProcess() == SQLBind.BindProcess.BATCH) {
				runs = Math.max(runs, bind.getInDataValues().size());
			}
		}
		return runs;
	}

	private static DataValue value(SQLBind bind, int run) {
		if (bind.getBindProcess() == SQLBind.BindProcess.BATCH) {
			List<DataValue> values = bind.getInDataValues();
			if (run < values.size()) {
				return values.get(run);
			}
			// A shorter batch list is padded with its type's null value, or with null when the
			// type is missing.
			return bind.getDataType() == null ? null : bind.getDataType().getDataValue(null);
		}
		return DataValueBindConverter.value(bind);
	}

	private final List<SQLBind> binds;
}
