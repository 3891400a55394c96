package oracle.dbtools.common.stmt;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.raptor.datatypes.BindContext;

/**
 * Binds values to a statement by name. The statement's text names its binds (see
 * {@link NamedBinds}); a value given for a name is bound at each position the name occurs. A
 * parameter typed by a database data type is bound through its binding, any other through its
 * class. Outbound parameters are bound (registered) whether or not a value is given, and
 * inbound parameters left without a value are bound to null before execution.
 */
public abstract class StatementBinder implements Bindable {

    protected final Statement stmt;

    /**
     * 1-based JDBC positions bound so far. It is never cleared, so positions bound by an earlier
     * call are not nulled again by beforeExecute.
     */
    private final Set<Integer> bound = new TreeSet<>();
    private final List<String> positions;

    protected StatementBinder(final Statement statement) {
        this.stmt = statement;
        // The name at list index i is bound at JDBC position i + 1; a null statement has no
        // positions.
        this.positions = statement == null ? Collections.<String>emptyList() : new NamedBinds(statement.text()).parameters();
    }

    @Override
    public Bindable bind(final Map<String, ?> parameters) throws SQLException {
        final Map<ParameterKey, Object> values = new HashMap<>();
        if (parameters != null) {
            for (final Map.Entry<String, ?> value : parameters.entrySet()) {
                if (value.getKey() != null) {
                    // Entries with a null key are skipped; names are compared as ParameterKeys,
                    // both here and for each position.
                    values.put(ParameterKey.of(value.getKey()), value.getValue());
                }
            }
        }
        for (int i = 0; i < positions.size(); ++i) {
            final String name = positions.get(i);
            final ParameterKey key = ParameterKey.of(name);
            final Statement.Parameter parameter = parameter(name);
            // Outbound positions are bound even with no value given, so they are registered before
            // execution.
            if (values.containsKey(key) || parameter.outbound()) {
                // A name that occurs several times is bound at each of its positions.
                bind(i + 1, parameter, values.get(key), true);
            }
        }
        return this;
    }

    /**
     * Binds null to the inbound positions no value was given for.
     *
     * @throws SQLException if a null can't be bound.
     */
    protected void beforeExecute() throws SQLException {
        for (int i = 0; i < positions.size(); ++i) {
            if (!bound.contains(i + 1)) {
                final Statement.Parameter parameter = parameter(positions.get(i));
                if (parameter.inbound()) {
                    bind(i + 1, parameter, null, true);
                }
            }
        }
    }

    /**
     * Binds a value of a parameter typed by its class.
     */
    protected abstract void bind(int index, Statement.Parameter param, Object value) throws SQLException;

    /**
     * Binds a value of a parameter typed by a database data type.
     */
    @SuppressWarnings("rawtypes")
    protected abstract void bind(BindContext bindContext, int index, Statement.Parameter param, Object value) throws SQLException;

    /**
     * @return the context that data type bindings are made in.
     */
    protected abstract BindContext<? extends PreparedStatement> bindContext();

    /**
     * @return the class of the statement values are bound to.
     */
    protected abstract Class<? extends PreparedStatement> preparedStatementClass();

    private void bind(final int index, final Statement.Parameter parameter, final Object value, final boolean record) throws SQLException {
        // A data type, when set, takes precedence over the class for binding.
        if (parameter.datatype() != null) {
            bind(bindContext(), index, parameter, value);
        } else {
            bind(index, parameter, value);
        }
        if (record) {
            bound.add(index);
        }
    }

    /**
     * The declared parameter, or an undeclared one of unknown type for a name the statement does
     * not declare.
     */
    private Statement.Parameter parameter(final String name) {
        if (stmt.usesParameter(name)) {
            return stmt.parameter(name);
        }
        // Undeclared names are IN of UnknownParameterType, so cast passes their values through
        // unchanged.
        return StatementParameter.builder().name(name).type(UnknownParameterType.class).access(ParameterAccess.IN).build();
    }
}
