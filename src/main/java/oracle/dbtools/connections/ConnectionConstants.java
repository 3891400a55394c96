/*
 * Keys for connection properties; implementers such as DefaultConnectionCreator use them
 * unqualified.
 */
package oracle.dbtools.connections;

/**
 * Names of connection properties.
 */
public interface ConnectionConstants {

	String USER = "user";

	String PASSWORD = "password";

	String HOSTNAME = "hostname";

	String PORT = "port";
}
