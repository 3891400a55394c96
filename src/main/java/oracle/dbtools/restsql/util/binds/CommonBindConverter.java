package oracle.dbtools.restsql.util.binds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Gives the binds of a request as the variables of the script runner, by upper case name, each
 * holding its data value.
 */
public class CommonBindConverter {

	public CommonBindConverter(List<SQLBind> binds) {
		this.binds = binds;
	}

	public Map<String, Bind> convertToMap() {
		Map<String, Bind> map = new LinkedHashMap<>();
		for (SQLBind bind : binds) {
			// Locale.US keeps the upper-casing independent of the default locale. Names that
			// differ only in case collapse, and the later bind wins.
			String name = bind.getName().toUpperCase(Locale.US);
			DataValue value = DataValueBindConverter.value(bind);
			// of no type: a variable that holds a data value
			Bind variable = new Bind(name, null, "no_prompt", null, "", mode(bind.getMode()));
			variable.setDataValue(value);
			map.put(name, variable);
		}
		return map;
	}

	private static Bind.Mode mode(SQLBind.BindMode mode) {
		// The mode must not be null, since switching on null throws. Any mode other than IN or OUT
		// becomes UNKNOWN.
		switch (mode) {
		case IN:
			return Bind.Mode.IN;
		case OUT:
			return Bind.Mode.OUT;
		default:
			return Bind.Mode.UNKNOWN;
		}
	}

	private final List<SQLBind> binds;
}
