package oracle.dbtools.core.connections.helpers;

/**
 * Holds the connect information (username, password and URL) for a
 * connection, which a {@link ConnectionHelper} completes in
 * {@link ConnectionHelper#completeConnectionDetails(ProductConnectDetails)}.
 * 
 */
public interface ProductConnectDetails {

	/**
	 * Retrieves the username that will be used to connect to the product.
	 * 
	 * @return the username for the connection.
	 */
	String getUsername();

	/**
	 * Updates the username that will be used to connect to the product.
	 * 
	 * @param username the username
	 */
	void setUsername(String username);

	/**
	 * Retrieves the password that will be used to connect to the product.
	 * 
	 * @return the password for the connection.
	 */
	String getPassword();

	/**
	 * Updates the password that will be used to connect to the product.
	 * 
	 * @param password the password
	 */
	void setPassword(String password);

	/**
	 * Retrieves the URL that will be used to connect to the product.
	 * 
	 * @return the URL for the connection.
	 */
	String getConnectURL();

	/**
	 * Updates the connection URL used to connect to the product.
	 * 
	 * @param connectURL the connection URL.
	 */
	void setConnectURL(String connectURL);

}
