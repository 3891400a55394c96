package oracle.dbtools.restsql.util;

import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Helpers for the binds of a request.
 */
public abstract class BindUtil {

	/**
	 * Only static helpers; the private constructor keeps the abstract class from being
	 * instantiated through a subclass.
	 */
	private BindUtil() {
	}

	/**
	 * The name given to a bind that is given only by its position, for example
	 * {@code adhocbind1} for the first.
	 *
	 * @param index the position, counting from 1
	 * @return the name
	 */
	public static String adhocBindName(int index) {
		// There is no range check: index 3 gives adhocbind3, and 0 or a negative index is joined
		// as given.
		return ADHOC_BIND_PREFIX + index;
	}

	/**
	 * Replaces each {@code ?} placeholder of the statement, outside literals, quoted names and
	 * comments, by the name of the bind at its position: the second {@code ?} becomes
	 * {@code :adhocbind2}.
	 *
	 * @param sql the statement
	 * @return the statement with named binds
	 */
	public static String changeBindByIndexToBindByName(String sql) {
		StringBuilder b = new StringBuilder(sql.length() + 16);
		int index = 0;
		int i = 0;
		int length = sql.length();
		while (i < length) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				// copy a literal or quoted name up to its closing quote
				int end = sql.indexOf(c, i + 1);
				// A doubled quote inside a literal ends one copy and starts the next, so 'it''s'
				// passes through unchanged. An unclosed quote copies the rest of the text.
				end = end < 0 ? length : end + 1;
				b.append(sql, i, end);
				i = end;
			} else if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
				// The newline itself is left for the next step, which copies it as a plain
				// character.
				int end = sql.indexOf('\n', i);
				end = end < 0 ? length : end;
				b.append(sql, i, end);
				i = end;
			} else if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				end = end < 0 ? length : end + 2;
				b.append(sql, i, end);
				i = end;
			} else if (c == '?') {
				b.append(':').append(adhocBindName(++index));
				i++;
			} else {
				b.append(c);
				i++;
			}
		}
		return b.toString();
	}

	/**
	 * @param sqlReq the request
	 * @return true when any bind of the request has a value for each run of a batch
	 */
	public static boolean hasBatchBinds(SQLRequest sqlReq) {
		for (SQLBind bind : sqlReq.getBinds()) {
			if (bind.getBindProcess() == SQLBind.BindProcess.BATCH) {
				return true;
			}
		}
		return false;
	}

	public static final String ADHOC_BIND_PREFIX = "adhocbind";
}
