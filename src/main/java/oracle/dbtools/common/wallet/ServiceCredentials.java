package oracle.dbtools.common.wallet;

import java.sql.SQLException;

import oracle.dbtools.jdbc.DataSourceBuilder;

/**
 * The credentials a database service is used with: the user that connections are made as, and
 * optionally the administrative user of the database and of its container database.
 */
public interface ServiceCredentials {

	/**
	 * The password of the administrative user.
	 * 
	 * @return the password, null if none.
	 */
	char[] adminPassword();

	/**
	 * The administrative user.
	 * 
	 * @return the user, null if none.
	 */
	String adminUser();

	/**
	 * The password of the administrative user of the container database.
	 * 
	 * @return the password, null if none.
	 */
	char[] cdbAdminPassword();

	/**
	 * The administrative user of the container database.
	 * 
	 * @return the user, null if none.
	 */
	String cdbAdminUser();

	/**
	 * Sets the user and password of the data source being built.
	 * 
	 * @param dataSource the builder.
	 * @throws SQLException if the builder refuses them.
	 */
	void configure(DataSourceBuilder<?> dataSource) throws SQLException;

	/**
	 * Whether an administrative user and its password are known.
	 * 
	 * @return true if known.
	 */
	boolean hasAdmin();

	/**
	 * Whether an administrative user of the container database and its password are known.
	 * 
	 * @return true if known.
	 */
	boolean hasCDBAdmin();

	/**
	 * The password of the user.
	 * 
	 * @return the password, null if none.
	 */
	char[] password();

	/**
	 * The user that connections are made as.
	 * 
	 * @return the user, null if none.
	 */
	String user();
}
