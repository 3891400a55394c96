package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.ucp.jdbc.LabelableConnection;

/**
 * What is done to a pooled connection when it is given back: its mode is carried in the
 * connection's labels ({@link Connections#CLEANUP_LABEL}).
 */
public enum ConnectionCleanupMode {
	/** Nothing is done. */
	NONE,
	/** The proxy session of the schema is closed. */
	DISPOSE,
	/** The PL/SQL package state is reset and the current schema set back to the session user. */
	RECYCLE;

	/**
	 * The labels with this mode's label added.
	 * 
	 * @param labels the labels.
	 * @return the labels, the same if this is {@link #NONE}.
	 */
	public Properties addLabel(Properties labels) {
		// This uses the shared Connections instance. NONE gives back the same Properties, and any
		// other mode gives a new copy carrying the label.
		return Connections.getInstance().cleanupModeLabel(labels, this);
	}

	/**
	 * The mode a pool is configured with, the setting {@value #SETTING}.
	 * 
	 * @param conf the configuration of the pool.
	 * @return the mode, {@link #RECYCLE} if not set.
	 */
	public static ConnectionCleanupMode from(Configuration conf) {
		final String value = conf == null ? null : conf.get(SETTING);
		// The setting is trimmed and upper-cased, so " dispose " gives DISPOSE. Text naming no
		// mode makes valueOf throw IllegalArgumentException.
		return value == null ? RECYCLE : valueOf(value.trim().toUpperCase());
	}

	/**
	 * The mode a connection is labelled with.
	 * 
	 * @param conn the connection.
	 * @return the mode, {@link #NONE} if it has none.
	 * @throws SQLException if the labels can't be read.
	 */
	public static ConnectionCleanupMode from(Connection conn) throws SQLException {
		// A connection that cannot be labelled has no labels, so it counts as NONE.
		if (!JDBCTypes.isInstanceOf(LabelableConnection.class, conn)) {
			return NONE;
		}
		return from(JDBCTypes.downcast(conn, LabelableConnection.class).getConnectionLabels());
	}

	/**
	 * The mode labels hold.
	 * 
	 * @param labels the labels.
	 * @return the mode, {@link #NONE} if they hold none.
	 */
	public static ConnectionCleanupMode from(Properties labels) {
		final String value = labels == null ? null : labels.getProperty(Connections.CLEANUP_LABEL);
		// The label is matched exactly, without trimming or case change, as cleanupModeLabel
		// writes it from mode.toString().
		return value == null ? NONE : valueOf(value);
	}

	/**
	 * The setting naming the mode of a pool.
	 */
	public static final String SETTING = "jdbc.cleanup.mode";
}
