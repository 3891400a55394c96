package oracle.dbtools.common.credentials;

/**
 * A user of a {@link Realm}.
 */
public interface User {

	/**
	 * The name of the user.
	 * 
	 * @return the name.
	 */
	String getName();

	/**
	 * The roles of the user.
	 * 
	 * @return the roles.
	 */
	String[] getRoles();

	/**
	 * Whether the user has a role.
	 * 
	 * @param role the role.
	 * @return true if the user has it.
	 */
	boolean isInRole(String role);

	/**
	 * Whether a password is the password of the user.
	 * 
	 * @param password the password.
	 * @return true if it is.
	 */
	boolean validate(char[] password);
}
