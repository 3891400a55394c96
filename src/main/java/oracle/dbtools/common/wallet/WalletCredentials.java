package oracle.dbtools.common.wallet;

import java.sql.SQLException;

import oracle.dbtools.common.secrets.SecureCredential;
import oracle.dbtools.jdbc.DataSourceBuilder;

/**
 * {@link ServiceCredentials} held in memory, their passwords encrypted (see
 * {@link SecureCredential}).
 */
public final class WalletCredentials implements ServiceCredentials {

	/**
	 * Passwords are wrapped in SecureCredential on the way in. A null password stays null, and the
	 * users are kept as given.
	 */
	private WalletCredentials(String user, char[] password, String adminUser, char[] adminPassword,
			String cdbAdminUser, char[] cdbAdminPassword) {
		this.user = user;
		this.password = secure(password);
		this.adminUser = adminUser;
		this.adminPassword = secure(adminPassword);
		this.cdbAdminUser = cdbAdminUser;
		this.cdbAdminPassword = secure(cdbAdminPassword);
	}

	/**
	 * Credentials of a user.
	 * 
	 * @param user     the user.
	 * @param password the password, may be null.
	 * @return the {@link ServiceCredentials}.
	 */
	public static ServiceCredentials credentials(String user, char[] password) {
		return new WalletCredentials(user, password, null, null, null, null);
	}

	/**
	 * Credentials of a user and of the administrative users.
	 * 
	 * @param user             the user.
	 * @param password         the password, may be null.
	 * @param adminUser        the administrative user, may be null.
	 * @param adminPassword    its password, may be null.
	 * @param cdbAdminUser     the administrative user of the container database, may be null.
	 * @param cdbAdminPassword its password, may be null.
	 * @return the {@link ServiceCredentials}.
	 */
	public static ServiceCredentials credentials(String user, char[] password, String adminUser, char[] adminPassword,
			String cdbAdminUser, char[] cdbAdminPassword) {
		return new WalletCredentials(user, password, adminUser, adminPassword, cdbAdminUser, cdbAdminPassword);
	}

	@Override
	public char[] adminPassword() {
		return chars(adminPassword);
	}

	@Override
	public String adminUser() {
		return adminUser;
	}

	@Override
	public char[] cdbAdminPassword() {
		return chars(cdbAdminPassword);
	}

	@Override
	public String cdbAdminUser() {
		return cdbAdminUser;
	}

	@Override
	public void configure(DataSourceBuilder<?> dataSource) throws SQLException {
		// Only values that are present are set, so the builder's own user or password stands when
		// these are null.
		if (user != null) {
			dataSource.user(user);
		}
		if (password != null) {
			// The builder takes a String, so the password leaves its char array form here.
			dataSource.password(new String(password.toCharArray()));
		}
	}

	@Override
	public boolean hasAdmin() {
		// Both the user and its password must be present; a user alone is not enough.
		return adminUser != null && adminPassword != null;
	}

	@Override
	public boolean hasCDBAdmin() {
		return cdbAdminUser != null && cdbAdminPassword != null;
	}

	@Override
	public char[] password() {
		// Null when no password was given.
		return chars(password);
	}

	/**
	 * Names the users only: the passwords are never shown.
	 */
	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("WalletCredentials [user=").append(user);
		if (adminUser != null) {
			b.append(", adminUser=").append(adminUser);
		}
		if (cdbAdminUser != null) {
			b.append(", cdbAdminUser=").append(cdbAdminUser);
		}
		return b.append(']').toString();
	}

	@Override
	public String user() {
		return user;
	}

	private static char[] chars(SecureCredential credential) {
		// Null stays null, so an absent password reads back as null.
		return credential == null ? null : credential.toCharArray();
	}

	private static SecureCredential secure(char[] password) {
		return password == null ? null : new SecureCredential(password, false);
	}

	private final SecureCredential adminPassword;
	private final String adminUser;
	private final SecureCredential cdbAdminPassword;
	private final String cdbAdminUser;
	private final SecureCredential password;
	private final String user;
}
