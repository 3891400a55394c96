// Stand-in for the vendor JDBC driver's OracleJsonBinary: only the members this program calls.
package oracle.sql.json;

/**
 * Binary data; an id is binary data that identifies a document.
 */
public interface OracleJsonBinary extends OracleJsonValue {

    byte[] getBytes();

    boolean isId();

    /**
     * The bytes in upper-case hexadecimal.
     */
    String getString();
}
