package oracle.dbtools.common.ucp;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.util.Objects;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The connect string naming the database a pool connects to, under which the pool's credentials
 * are kept in a wallet.
 */
public final class DatabaseSpecifier {

	private DatabaseSpecifier(String specifier) {
		this.specifier = specifier;
	}

	/**
	 * The database that a pool's settings connect to: the service of its wallet archive, its TNS
	 * alias, what follows {@code @} in its custom URL, or {@code host:port/service} (or
	 * {@code host:port:sid}) for a basic connection.
	 * 
	 * @param conf the settings of the pool.
	 * @return the {@link DatabaseSpecifier}, null if the settings name no database.
	 */
	public static DatabaseSpecifier from(Configuration conf) {
		if (conf == null) {
			return null;
		}
		// The wallet service wins over every other setting, whatever the connection type.
		final String walletService = conf.get("db.wallet.zip.service");
		if (!empty(walletService)) {
			return new DatabaseSpecifier(walletService.trim());
		}
		final String type = conf.get("db.connectionType");
		if ("tns".equals(type)) {
			final String alias = conf.get("db.tnsAliasName");
			// A tns pool without an alias gives null, with no fallback to the host settings.
			return empty(alias) ? null : new DatabaseSpecifier(alias.trim());
		}
		if ("customurl".equals(type)) {
			final String url = conf.get("db.customURL");
			if (empty(url)) {
				return null;
			}
			final int at = url.indexOf('@');
			// Everything after the first @ is kept: "jdbc:oracle:thin:@//h:1521/s" gives
			// "//h:1521/s". A URL with no @ is taken whole, trimmed.
			final String connectString = at < 0 ? url.trim() : url.substring(at + 1).trim();
			return empty(connectString) ? null : new DatabaseSpecifier(connectString);
		}
		final String host = conf.get("db.hostname");
		if (empty(host)) {
			return null;
		}
		final String port = conf.get("db.port");
		final StringBuilder b = new StringBuilder(host.trim());
		// The port defaults to 1521. Host "db" with service "orcl" gives "db:1521/orcl", sid "X"
		// alone gives "db:1521:X", and neither gives "db:1521".
		b.append(':').append(empty(port) ? "1521" : port.trim());
		final String service = conf.get("db.servicename");
		final String sid = conf.get("db.sid");
		// The service name is preferred over the SID when both are set.
		if (!empty(service)) {
			b.append('/').append(service.trim());
		} else if (!empty(sid)) {
			b.append(':').append(sid.trim());
		}
		return new DatabaseSpecifier(b.toString());
	}

	/**
	 * A database named by a connect string.
	 * 
	 * @param specifier the connect string.
	 * @return the {@link DatabaseSpecifier}, null if the string is null or empty.
	 */
	public static DatabaseSpecifier from(String specifier) {
		// Unlike from(Configuration), this does not trim, so " x " stays distinct from "x".
		return empty(specifier) ? null : new DatabaseSpecifier(specifier);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DatabaseSpecifier && Objects.equals(specifier, ((DatabaseSpecifier) obj).specifier);
	}

	@Override
	public int hashCode() {
		// specifier is never null: every factory turns null or blank text into a null result
		// before construction.
		return specifier.hashCode();
	}

	/**
	 * The connect string.
	 * 
	 * @return the connect string.
	 */
	public String specifier() {
		return specifier;
	}

	@Override
	public String toString() {
		return specifier;
	}

	private static boolean empty(String text) {
		// Text of whitespace only counts as empty.
		return nullOrEmpty(text) || nullOrEmpty(text.trim());
	}

	private final String specifier;
}
