/*
 * Opens a database connection from the collected install parameters and hands it to
 * TablespaceSetup, which prompts for tablespaces and returns the chosen values as a map. The
 * connection comes either from bequeath connect or from a connection factory built with the sys
 * credentials, and it is closed once the setup returns.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.BequeathConnect;
import oracle.dbtools.installer.container.TablespaceSetup;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

/**
 * Displays prompts to setup the tablespace.
 */
public class InteractiveTablespace {
	private final Map<String, String> cmdOptions;
	private final Configuration conf;
	private final CommandConsole console;
	private final Log log;

	public InteractiveTablespace(CommandConsole console, Log log, Map<String, String> cmdOptions, Configuration conf) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.conf = conf;
	}

	/**
	 * Either container info value may be absent and is passed on as is. Try-with-resources closes
	 * the connection when TablespaceSetup returns or throws, so the setup must not keep it for
	 * later use.
	 */
	public Map<String, String> promptTablespaces(Map<String, String> installParams) throws SQLException, Exception {
		String connInfo = installParams.get("containers.info");
		String connTablespaceInfo = installParams.get("containers.info.tablespaces");
		Map<String, String> tablespaceMap = null;
		try (Connection conn = getConnection(installParams)) {
			tablespaceMap = TablespaceSetup.builder(console, log).containersInfo(connInfo)
					.containersTablespaceInfo(connTablespaceInfo).build().promptTablespaces(conn, installParams);
		}
		return tablespaceMap;
	}

	/**
	 * Only the text "true", in any case, in "bequeath-connect" selects bequeath, because
	 * Boolean.valueOf gives false for null or any other text. Auto-commit is turned off, so work
	 * done on this connection stays uncommitted until a caller commits. On an SQLException the
	 * connection is logged, closed and the error rethrown.
	 */
	private Connection getConnection(Map<String, String> params) throws Exception {
		OracleConnection conn = null;
		try {
			boolean useBequeathConnect = Boolean.valueOf(params.get("bequeath-connect"));
			if (useBequeathConnect) {
				conn = (OracleConnection) BequeathConnect.builder(log).connectionParameters(params).build()
						.getBequeathConnection();
				// With bequeath, an optional "use.pdbname" moves the session into that container,
				// and the name is quoted by InstallUtils.enquote first.
				final String pdbName = params.get("use.pdbname");
				if (!NullOrEmpty.nullOrEmpty(pdbName)) {
					try (Statement stmt = conn.createStatement()) {
						stmt.executeUpdate("ALTER SESSION SET CONTAINER = " + InstallUtils.enquote(pdbName));
					}
				}
			} else {
				final String url = params.get("db.url");
				final String moniker = params.get("conn.factory.type");
				// "conn.factory.type" must be present and, uppercased, name a
				// ConnectionFactoryType constant, or valueOf throws IllegalArgumentException,
				// which the SQLException handler does not catch.
				final ConnectionFactoryType connFactType = ConnectionFactoryType.valueOf(moniker.toUpperCase());
				final Properties props = new Properties();
				final String user = params.get("sys.user");
				String passwd = params.get("sys.password");
				// An "@" prefix marks an encoded password: "@xyz" passes "xyz" to
				// Passwords.comingIn, while a password without the prefix is used as given.
				if (!NullOrEmpty.nullOrEmpty(passwd) && passwd.startsWith("@")) {
					passwd = Passwords.comingIn(passwd.substring(1));
				}
				final ConnectionFactory connFactory = ConnectionFactory.builder().factoryType(connFactType.factoryType()).user(user, passwd).url(url).properties(props).build();
				conn = (OracleConnection) connFactory.getConnection();
			}
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException e) {
			log.severe(e.getMessage());
			Closeables.close(conn);
			throw e;
		}
	}

	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}

	public static class Builder {
		private Map<String, String> cmdOptions;
		private Configuration conf;
		private final CommandConsole console;
		private final Log log;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		/**
		 * Command options left unset default to an empty map, and conf stays null unless
		 * configuration() was called.
		 */
		public InteractiveTablespace build() {
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveTablespace(console, log, cmdOptions, conf);
		}

		public Builder cmdOptions(Map<String, String> cmdOptions) {
			this.cmdOptions = cmdOptions;
			return this;
		}

		/**
		 * Set the Configuration.
		 * 
		 * @see Configuration
		 * @param conf
		 * @return
		 */
		public Builder configuration(Configuration conf) {
			this.conf = conf;
			return this;
		}
	}
}
