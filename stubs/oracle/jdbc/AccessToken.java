// Stand-in for the vendor JDBC driver's AccessToken: only the members this program calls.
package oracle.jdbc;

/**
 * A token that signs a connection in instead of a password; the program only names the type.
 */
public interface AccessToken {
}
