package oracle.dbtools.raptor.datatypes;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Binds a value of a data type to a place in a statement, and reads back the value of an outbound
 * place after the statement has run. Made by
 * {@link DataType#getBind(BindContext, DataBinding)}.
 *
 * @param <S> the type of statement
 * @param <P> the kind of binding
 */
public class BindingStrategy<S extends Statement, P extends DataBinding> {

    /**
     * The position starts unset; bind and getOutput throw SQLException until
     * setByPositionBindToken is called.
     */
    public BindingStrategy(BindContext<? extends S> context, P param) {
        this.context = context;
        this.param = param;
    }

    /**
     * Binds a value: an inbound value is set, an outbound place is registered.
     *
     * @param statement the statement, a {@link CallableStatement} for outbound places
     * @param value the value, null for the null value
     * @throws SQLException if the statement refuses the value
     */
    public void bind(S statement, DataValue value) throws SQLException {
        // Kept so getOutput reads from the statement this binding was last bound to.
        this.statement = statement;
        final BindingMode mode = param.getMode().getEffectiveMode();
        // The same type code is used for setNull and for registering an outbound place.
        final int sqlType = param.getDataType().getSqlDataType(ValueType.JDBC);
        if (mode.isInbound()) {
            // A null DataValue and a value whose JDBC form is null both bind as SQL NULL.
            final Object jdbcValue = value == null ? null : value.getTypedValue(ValueType.JDBC);
            if (jdbcValue == null) {
                ((PreparedStatement) statement).setNull(position(), sqlType);
            } else {
                setValue((PreparedStatement) statement, position(), jdbcValue);
            }
        }
        // For an outbound place the statement must be a CallableStatement, or the cast throws
        // ClassCastException.
        if (mode.isOutbound()) {
            ((CallableStatement) statement).registerOutParameter(position(), sqlType);
        }
    }

    /**
     * @return what the binding was made in
     */
    public BindContext<? extends S> getContext() {
        return context;
    }

    /**
     * Reads the value of an outbound place, after the statement has run.
     *
     * @return the value as the driver gives it
     * @throws SQLException if it can't be read
     */
    public Object getOutput() throws SQLException {
        return ((CallableStatement) statement).getObject(position());
    }

    public P getParameter() {
        return param;
    }

    /**
     * Binds by position: the token names the position, for example {@code :3} for the third.
     *
     * @param bindToken the token
     */
    public void setByPositionBindToken(String bindToken) {
        // The colon is optional and spaces after it are trimmed: ":3", "3" and ": 3" all give 3. A
        // token that is not a number throws NumberFormatException.
        final String position = bindToken.startsWith(":") ? bindToken.substring(1) : bindToken;
        this.position = Integer.valueOf(position.trim());
    }

    /**
     * Sets an inbound value that is not null.
     *
     * @param statement the statement
     * @param position the position
     * @param value the value in its {@link ValueType#JDBC} form
     * @throws SQLException if the statement refuses the value
     */
    protected void setValue(PreparedStatement statement, int position, Object value) throws SQLException {
        // LOBs and streams go to their own setters; anything else goes to setObject.
        if (value instanceof Clob) {
            statement.setClob(position, (Clob) value);
        } else if (value instanceof Blob) {
            statement.setBlob(position, (Blob) value);
        } else if (value instanceof Reader) {
            statement.setCharacterStream(position, (Reader) value);
        } else if (value instanceof InputStream) {
            statement.setBinaryStream(position, (InputStream) value);
        } else {
            statement.setObject(position, value);
        }
    }

    private int position() throws SQLException {
        if (position == null) {
            throw new SQLException("No position to bind: " + param.getName());
        }
        return position.intValue();
    }

    private final BindContext<? extends S> context;
    private final P param;
    private Integer position;
    private S statement;
}
