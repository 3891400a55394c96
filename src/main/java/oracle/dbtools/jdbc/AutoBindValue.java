package oracle.dbtools.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A value that binds itself to a statement parameter, choosing the setter and type that suit it.
 */
public interface AutoBindValue {

    /**
     * @param stmt the statement.
     * @param index the position of the parameter.
     * @throws SQLException if the value can't be bound.
     */
    void set(PreparedStatement stmt, int index) throws SQLException;
}
