package oracle.dbtools.rest.script.model;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings of the running of SQL scripts.
 */
public abstract class SQLConstants {

	/**
	 * Only static members, so no instance is ever made.
	 */
	private SQLConstants() {
	}

	/**
	 * The largest number of rows a query of a script gives: {@code jdbc.maxRows}, 10000 when not
	 * set.
	 *
	 * @param conf the configuration
	 * @return the number of rows
	 */
	public static long getMaxRows(Configuration conf) {
		// A null configuration or an unset key both give the default of 10000.
		String text = conf == null ? null : conf.get(MAX_ROWS);
		if (text == null) {
			return DEFAULT_MAX_ROWS;
		}
		// Only a missing value falls back to the default. Any text that is set, even an empty one,
		// is passed to PrimitiveTypes.valueOf.
		return PrimitiveTypes.valueOf(text, Long.class);
	}

	public static final long DEFAULT_MAX_ROWS = 10000;
	public static final String MAX_ROWS = "jdbc.maxRows";
}
