package oracle.dbtools.common.stmt;

import java.sql.SQLException;
import java.util.Map;

/**
 * A statement whose parameters can be given values by name.
 */
public interface Bindable {

    /**
     * Binds the values to the parameters of the same names (names match as parameter names do:
     * unquoted in any case).
     *
     * @param parameters the values by name; names the statement does not use are ignored.
     * @return this.
     * @throws SQLException if a value can't be bound.
     */
    Bindable bind(Map<String, ?> parameters) throws SQLException;
}
