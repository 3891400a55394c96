package oracle.dbtools.common.stmt;

import java.util.Objects;

import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * Base of statement parameters: the direction and the casting of values follow from
 * {@link #access()} and {@link #type()}.
 */
public abstract class StatementParameterBase implements Statement.Parameter {

    /**
     * A value of the parameter's type, or of an unknown type, is returned as it is; any other
     * value is converted to the type.
     */
    @Override
    public Object cast(final Object value) {
        final Class<?> type = type();
        // Null, an unset type, an unknown type, or a value already of the type is returned
        // unchanged.
        if (value == null || type == null || type == UnknownParameterType.class || type.isInstance(value)) {
            return value;
        }
        // Non-text values are formatted for String targets; a CharSequence that is not a String
        // goes to valueOf.
        if (type == String.class && !(value instanceof CharSequence)) {
            return PrimitiveTypes.string(value);
        }
        return PrimitiveTypes.valueOf(value, type);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Statement.Parameter)) {
            return false;
        }
        final Statement.Parameter other = (Statement.Parameter) obj;
        // Compares the physical type; the logical type is not part of equality.
        return Objects.equals(name(), other.name()) && access() == other.access() && Objects.equals(type(), other.type())
                && Objects.equals(datatype(), other.datatype());
    }

    @Override
    public int hashCode() {
        // Hashes name and access only, a subset of the fields equals compares, which keeps the
        // equals and hashCode contract.
        return Objects.hash(name(), access());
    }

    @Override
    public boolean inbound() {
        return access().isInbound();
    }

    @Override
    public boolean outbound() {
        return access().isOutbound();
    }
}
