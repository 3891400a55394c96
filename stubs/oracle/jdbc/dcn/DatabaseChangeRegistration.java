// Stand-in for the vendor JDBC driver's DatabaseChangeRegistration: only the members this program calls.
package oracle.jdbc.dcn;

/**
 * A registration for change notifications of the database; the program only names the type.
 */
public interface DatabaseChangeRegistration {
}
