package oracle.dbtools.common.credentials;

import java.io.IOException;
import java.util.Map;

/**
 * A named set of users, each with a password and roles.
 */
public interface Realm {

	/**
	 * Adds a user, or replaces the password and roles of an existing one.
	 * 
	 * @param name     the name of the user.
	 * @param password the password.
	 * @param roles    the roles.
	 * @throws IOException if the users can't be stored.
	 */
	void createUser(String name, char[] password, String[] roles) throws IOException;

	/**
	 * The name of the realm.
	 * 
	 * @return the name.
	 */
	String name();

	/**
	 * Removes a user.
	 * 
	 * @param name the name of the user.
	 * @return false if there is no such user.
	 * @throws IOException if the users can't be stored.
	 */
	boolean removeUser(String name) throws IOException;

	/**
	 * A user.
	 * 
	 * @param name the name of the user.
	 * @return the user, null if there is none of that name.
	 * @throws java.io.UncheckedIOException if the users can't be read.
	 */
	User user(String name);

	/**
	 * The users and their roles.
	 * 
	 * @return the roles of each user, by name.
	 * @throws IOException if the users can't be read.
	 */
	Map<String, String[]> users() throws IOException;
}
