/*
 * Holds what one run of a call produced: the call, its row counts and a map of outbound parameter
 * and generated column values by name. A name is looked up by exact key first, then by comparing
 * its ParameterKey with the ParameterKey of each stored name, so a name spelled differently can
 * still match. The typed lookup builds on the untyped one, then converts the value.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.ParameterKey;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;

/**
 * Immutable {@link BindableCallResults}.
 */
class BindableCallResultsImpl implements BindableCallResults {

    private final BindableCall call;
    private final ImmutableMap<String, Object> results;
    /**
     * Kept and returned as given, with no copy, so every caller of rowsAffected shares this one
     * array.
     */
    private final int[] rowsAffected;

    BindableCallResultsImpl(final BindableCall call, final int[] rowsAffected, final ImmutableMap<String, Object> results) {
        this.call = call;
        this.rowsAffected = rowsAffected;
        this.results = results;
    }

    @Override
    public BindableCall call() {
        return call;
    }

    @Override
    public Object get(final String name) {
        // An exact key hit avoids the scan below; a key present with a null value returns null
        // here, just as a missing one does.
        if (results.containsKey(name)) {
            return results.get(name);
        }
        // The requested key is built once and compared with the key of each stored name; the first
        // match in the map's iteration order wins, and no match gives null.
        final ParameterKey key = ParameterKey.of(name);
        for (final Map.Entry<String, Object> result : results.entrySet()) {
            if (key.equals(ParameterKey.of(result.getKey()))) {
                return result.getValue();
            }
        }
        return null;
    }

    /**
     * A character stream (a CLOB) asked for as a String is read whole; other values are converted
     * to the type.
     */
    @Override
    public <T> T get(final String name, final Class<T> type) {
        final Object value = get(name);
        // A null value casts to null for any type, and a value already of the type is returned
        // unchanged, e.g. an Integer asked for as Number.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        // Only a String or CharSequence request reads a Reader whole; a read failure is rethrown
        // unchecked because get declares no checked exceptions.
        if (value instanceof Reader && (type == String.class || type == CharSequence.class)) {
            try {
                return type.cast(StreamCopy.string((Reader) value));
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return PrimitiveTypes.valueOf(value, type);
    }

    @Override
    public int[] rowsAffected() {
        return rowsAffected;
    }

    @Override
    public String toString() {
        return "BindableCallResults " + results;
    }
}
