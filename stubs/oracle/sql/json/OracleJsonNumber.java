// Stand-in for the vendor JDBC driver's OracleJsonNumber: only the members this program calls.
package oracle.sql.json;

import java.math.BigDecimal;

/**
 * A JSON number.
 */
public interface OracleJsonNumber extends OracleJsonValue {

    int intValue();

    long longValue();

    double doubleValue();

    BigDecimal bigDecimalValue();
}
