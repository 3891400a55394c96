package oracle.dbtools.common.jdbc.datatype;

import java.sql.PreparedStatement;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;

/**
 * What the bindings of one statement share, for non-Oracle JDBC drivers.
 *
 * @param <S> the type of statement
 */
public class JDBCBindContext<S extends PreparedStatement> extends BindContext<S> {

    /**
     * Adds nothing to BindContext. The statementClass argument fixes the statement type S that the
     * bindings are applied to.
     */
    public JDBCBindContext(Class<S> statementClass, DataTypeConnectionProvider<?> connectionProvider) {
        super(statementClass, connectionProvider);
    }
}
