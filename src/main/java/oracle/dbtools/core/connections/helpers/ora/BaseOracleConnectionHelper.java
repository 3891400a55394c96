package oracle.dbtools.core.connections.helpers.ora;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.ConnectionsResources;
import oracle.dbtools.core.connections.helpers.BaseConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.core.connections.helpers.ProductConnectDetails;
import oracle.dbtools.core.connections.storage.Wallet;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * This helper provides base resources for managing all Oracle integrations.
 *
 * 
 */
public abstract class BaseOracleConnectionHelper extends BaseConnectionHelper implements Constants {

	/**
	 * Used only when a certificate wallet exists and no wallet location is configured; the
	 * ${TNS_ADMIN} text is passed to the driver unchanged.
	 */
	private static final String DEFAULT_WALLET_LOCATION = "(SOURCE=(METHOD=FILE)(METHOD_DATA=(DIRECTORY=${TNS_ADMIN})))";

	protected BaseOracleConnectionHelper(ConnectionHelperContext ctx) {
		super(ctx);
	}

	/**
	 * Retrieves the type of driver used by this connection. This will be
	 * "thin" except when overridden.
	 * 
	 * @return "thin"
	 */
	protected String getDriverType() {
		return "thin";
	}

	@Override
	public String getURL() {
		String url = getDbtoolsProperty("url");
		// An explicit url property wins. Otherwise the spec gets the EZConnect "//" prefix, e.g.
		// "host:1521/svc" gives "jdbc:oracle:thin:@//host:1521/svc".
		return url != null ? url : MessageFormat.format("jdbc:oracle:{0}:@//{1}", getDriverType(), getConnectionSpec());
	}

	/**
	 * Searches the wallet for the password of the connection and returns it.
	 * 
	 * @param username the user the wallet entry must belong to
	 * @return the password entry, or {@code null} if there is no recorded value
	 *         for the username
	 */
	private String getPasswordFromWallet(String username) {
		String pwd = null;

		// -- look in the wallet. if the password exists AND the password is for
		// the user,
		// -- then use the password
		Wallet wallet = definition.getWallet();
		String spec = getConnectionSpec();

		// Credentials are keyed by the connection spec, so changing the spec hides any password
		// saved under the old one.
		Wallet.Credentials creds = wallet.getCredentials(spec);
		if (creds != null) {
			String walletUser = creds.getUsername();
			// A stored password is used only for the same user (null matches null), and an empty
			// stored password counts as none.
			if (Objects.equals(walletUser, username)) {
				char[] walletPassword = creds.password();
				if (walletPassword.length > 0) {
					pwd = new String(walletPassword);
				}
			}
		}
		return pwd;
	}

	private boolean hasStoredPassword(String username) {
		return getPasswordFromWallet(username) != null;
	}

	@Override
	public void completeConnectionDetails(ProductConnectDetails cd) {
		String username = cd.getUsername();
		String storedUser = getUsername();
		// A blank username is replaced by the stored one first, so the wallet lookup below matches
		// against the user that will actually connect.
		if (!hasLength(username)) {
			cd.setUsername(storedUser);
			username = storedUser;
		}
		// -- if the password has not been set and the wallet has
		// -- password credentials for the user, then set them.
		String pwd = cd.getPassword();
		// A password supplied by the caller is never replaced; the wallet only fills a blank one.
		if (!hasLength(pwd)) {
			pwd = getPasswordFromWallet(username);
			if (pwd != null) {
				cd.setPassword(pwd);
			}
		}
		// The URL is always set, overwriting any value already in the details.
		cd.setConnectURL(getURL());
	}

	protected String getUsername() {
		return getUsername(definition);
	}

	protected String getConnectionName() {
		return definition.getConnectionName();
	}

	protected String getDbtoolsProperty(String key) {
		return getDbtoolsProperty(definition, key);
	}

	protected String getAdvancedProperty(String key) {
		return definition.getOjdbcProperties().getProperty(key);
	}

	@Override
	public void configureDataSource(OracleDataSource datasource) throws SQLException {
		ConfigurationProperties ojdbcProps = definition.getOjdbcProperties();
		for (String key : ojdbcProps.keySet()) {
			// Properties already on the data source take precedence; the definition only fills
			// gaps.
			if (datasource.getConnectionProperty(key) == null) {
				datasource.setConnectionProperty(key, ojdbcProps.getProperty(key));
			}
		}

		// The check reads the definition, not the data source, so a tns_admin value already on the
		// data source is replaced when a tnsnames.ora file is found.
		if (!ojdbcProps.containsKey("oracle.net.tns_admin")) {
			Path connectionDir = definition.getConnectionDirectory();
			if (Files.isRegularFile(connectionDir.resolve("tnsnames.ora"))) {
				String dirName = connectionDir.toString();
				datasource.setConnectionProperty("oracle.net.tns_admin", dirName);
			}
		}

		if (definition.hasCertificateWallet()) {
			String walletLocation = getAdvancedProperty("oracle.net.wallet_location");
			if (walletLocation == null) {
				datasource.setConnectionProperty("oracle.net.wallet_location", DEFAULT_WALLET_LOCATION);
			}
		}
	}

	@Override
	public Collection<ConnectionHelper.DisplayEntry> getDisplayProperties() {
		List<ConnectionHelper.DisplayEntry> properties = new ArrayList<>();
		properties.add(createDisplayEntry(ConnectionsResources.getString("SHOW_NAME"), getConnectionName()));
		properties.add(createDisplayEntry(ConnectionsResources.getString("SHOW_CONN_SPEC"), getConnectionSpec(), false));
		properties.add(createDisplayEntry(ConnectionsResources.getString("SHOW_USER"), getUsername()));
		// Only whether a password is stored is shown, never its value.
		String pwdDisplay = hasStoredPassword(getUsername()) ? "******"
				: ConnectionsResources.getString("SHOW_PASSWORD_UNSAVED");
		properties.add(createDisplayEntry(ConnectionsResources.getString("SHOW_PASSWORD"), pwdDisplay));

		ConfigurationProperties ojdbcProperties = definition.getOjdbcProperties();
		// Every OJDBC property is listed after the fixed entries, with its raw value.
		ojdbcProperties.keySet().forEach(k -> properties.add(createDisplayEntry(k, ojdbcProperties.getProperty(k))));
		return properties;
	}
}
