package oracle.dbtools.db;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs small statements on a connection, with binds given by name ({@code :NAME} in the text). One
 * instance belongs to each connection; statements run while holding the connection's lock (see
 * {@link LockManager}).
 */
public class DBUtil {

	/**
	 * Weak keys, so a connection no longer referenced elsewhere drops its instance. Keys are
	 * compared with equals.
	 */
	private static final Map<Connection, DBUtil> INSTANCES = Collections.synchronizedMap(new WeakHashMap<Connection, DBUtil>());

	private static volatile String productName = "dbtools";

	private final WeakReference<Connection> conn;

	private SQLException lastException;

	private DBUtil(Connection conn) {
		// Held weakly so the instance doesn't keep its own key alive in INSTANCES.
		this.conn = new WeakReference<Connection>(conn);
	}

	public static DBUtil getInstance(Connection conn) {
		// Locking on the synchronized map makes the get and the put one step, so a connection
		// never gets two instances.
		synchronized (INSTANCES) {
			DBUtil instance = INSTANCES.get(conn);
			if (instance == null) {
				instance = new DBUtil(conn);
				INSTANCES.put(conn, instance);
			}
			return instance;
		}
	}

	/**
	 * Forgets the instance of the connection.
	 */
	public static void clearCache(Connection conn) {
		INSTANCES.remove(conn);
	}

	/**
	 * The product name the database session is told.
	 */
	public static void setProductName(String name) {
		productName = name;
	}

	public static String getProductName() {
		return productName;
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	public Object executeOracleReturnOneCol(String sql, Map<String, ?> binds) throws SQLException {
		Connection conn = this.conn.get();
		// If interrupted while waiting for the lock, the answer is null, as if there were no row.
		if (!LockManager.lock(conn)) {
			return null;
		}
		// Try-with-resources closes the result set and statement before the finally block releases
		// the lock.
		try (PreparedStatement stmt = prepare(sql, binds); ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			LockManager.unlock(conn);
		}
	}

	/**
	 * The first column of the first row as text; null when there is no row or the statement
	 * fails (see {@link #getLastException()}).
	 */
	public String executeReturnOneCol(String sql) {
		try {
			Object value = executeOracleReturnOneCol(sql, Collections.<String, Object>emptyMap());
			return value == null ? null : value.toString();
		} catch (SQLException e) {
			// Only the latest failure is kept; a later success does not clear it.
			lastException = e;
			Logger.getLogger(getClass().getName()).log(Level.FINE, e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Runs a statement or PL/SQL block; false when it fails (see {@link #getLastException()}).
	 */
	public boolean execute(String sql, Map<String, ?> binds) {
		Connection conn = this.conn.get();
		// Also false when interrupted while waiting; lastException is not set then.
		if (!LockManager.lock(conn)) {
			return false;
		}
		try (PreparedStatement stmt = prepare(sql, binds)) {
			stmt.execute();
			return true;
		} catch (SQLException e) {
			lastException = e;
			Logger.getLogger(getClass().getName()).log(Level.FINE, e.getLocalizedMessage(), e);
			return false;
		} finally {
			LockManager.unlock(conn);
		}
	}

	public SQLException getLastException() {
		return lastException;
	}

	private PreparedStatement prepare(String sql, Map<String, ?> binds) throws SQLException {
		Connection conn = this.conn.get();
		List<String> names = new ArrayList<String>();
		String jdbcSql = toJdbcSql(sql, names);
		String lower = sql.trim().toLowerCase(Locale.US);
		// BEGIN, DECLARE and CALL text is prepared as a callable statement. The first word is
		// compared in the US locale.
		boolean block = lower.startsWith("begin") || lower.startsWith("declare") || lower.startsWith("call");
		PreparedStatement stmt = block ? conn.prepareCall(jdbcSql) : conn.prepareStatement(jdbcSql);
		for (int i = 0; i < names.size(); i++) {
			// Each occurrence of a name binds separately, so ":a + :A" gives two ?, both bound to
			// a. A name missing from the binds is bound as null.
			Object value = binds == null ? null : find(binds, names.get(i));
			stmt.setObject(i + 1, value);
		}
		return stmt;
	}

	private static Object find(Map<String, ?> binds, String name) {
		// An exact name wins. Otherwise the first name equal ignoring case wins, in map order.
		if (binds.containsKey(name)) {
			return binds.get(name);
		}
		for (Map.Entry<String, ?> entry : binds.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * The statement with each bind {@code :name} replaced by '?', the names added in order. Text
	 * in quotes and comments, and ':=' and '::', are left as they are.
	 */
	public static String toJdbcSql(String sql, List<String> names) {
		StringBuilder sb = new StringBuilder(sql.length());
		int length = sql.length();
		int i = 0;
		while (i < length) {
			char c = sql.charAt(i);
			char next = i + 1 < length ? sql.charAt(i + 1) : 0;
			// Quoted text is copied whole, doubled quotes included, so 'it''s :x' keeps its :x. An
			// unclosed quote runs to the end.
			if (c == '\'' || c == '"') {
				int end = sql.indexOf(c, i + 1);
				while (end > 0 && end + 1 < length && sql.charAt(end + 1) == c) {
					end = sql.indexOf(c, end + 2);
				}
				end = end < 0 ? length : end + 1;
				sb.append(sql, i, end);
				i = end;
			} else if (c == '-' && next == '-') {
				// The line comment is copied up to its line end; the line end itself is copied by
				// the next step.
				int end = sql.indexOf('\n', i);
				end = end < 0 ? length : end;
				sb.append(sql, i, end);
				i = end;
			} else if (c == '/' && next == '*') {
				int end = sql.indexOf("*/", i + 2);
				end = end < 0 ? length : end + 2;
				sb.append(sql, i, end);
				i = end;
			} else if (c == ':' && next != 0 && (Character.isLetterOrDigit(next) || next == '_')
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				// A name may go on with '$' and '#', as in :a$b.
				while (end < length && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_' || sql.charAt(end) == '$' || sql.charAt(end) == '#')) {
					end++;
				}
				names.add(sql.substring(i + 1, end));
				sb.append('?');
				i = end;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}
