// Stand-in for the vendor JDBC driver's oracle.sql.REF: only the members this program calls.
package oracle.sql;

import java.sql.Ref;

/**
 * A reference to a row object: a Datum over a java.sql.Ref.
 */
public class REF extends Datum {

    private final Ref value;

    public REF(Ref value) {
        this.value = value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
