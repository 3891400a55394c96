// Stand-in for the vendor JDBC driver's oracle.sql.StructDescriptor: only the members this program calls.
package oracle.sql;

/**
 * Describes an object type of the database; the program only names the type.
 */
public class StructDescriptor {
}
