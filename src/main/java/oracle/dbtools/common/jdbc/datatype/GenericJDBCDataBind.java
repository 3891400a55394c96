package oracle.dbtools.common.jdbc.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.EncodeAs;

/**
 * Binds values of {@link JDBCTypeDatum}s, for non-Oracle JDBC drivers: values encoded as JSON are
 * bound as their text, for the driver to convert; others as their JDBC value.
 *
 * @param <P> the kind of binding
 */
public class GenericJDBCDataBind<P extends DataBinding> extends BindingStrategy<PreparedStatement, P> {

    public GenericJDBCDataBind(BindContext<? extends PreparedStatement> context, P param) {
        super(context, param);
    }

    @Override
    protected void setValue(PreparedStatement statement, int position, Object value) throws SQLException {
        // Both conditions must hold. A JSON-encoded value that is not a CharSequence, such as a
        // byte array, takes the default binding.
        if (getParameter().getDataType().getEncodeAs() == EncodeAs.JSON && value instanceof CharSequence) {
            // setString needs a String, so any CharSequence, for example a StringBuilder, is
            // converted first.
            statement.setString(position, value.toString());
        } else {
            super.setValue(statement, position, value);
        }
    }
}
