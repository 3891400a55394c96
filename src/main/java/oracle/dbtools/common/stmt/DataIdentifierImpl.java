/*
 * Pairs a statement value's name with its Java class and an optional database data type, built
 * only through the nested builder, which picks a default class at build time. modify() seeds a new
 * builder from an existing identifier so that a changed copy can be built.
 */
package oracle.dbtools.common.stmt;

import java.util.Objects;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Immutable {@link DataIdentifier}. A value typed by a database data type is of the class
 * {@link Object} unless a class is also given.
 */
class DataIdentifierImpl implements DataIdentifier {

    private final DataType datatype;
    private final String name;
    private final Class<?> type;

    private DataIdentifierImpl(final String name, final Class<?> type, final DataType datatype) {
        this.name = name;
        this.type = type;
        this.datatype = datatype;
    }

    @Override
    public DataType datatype() {
        return datatype;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DataIdentifierImpl)) {
            return false;
        }
        final DataIdentifierImpl other = (DataIdentifierImpl) obj;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type) && Objects.equals(datatype, other.datatype);
    }

    @Override
    public int hashCode() {
        // The data type is left out of the hash, but equal identifiers still share name and class,
        // so their hashes agree.
        return Objects.hash(name, type);
    }

    @Override
    public DataIdentifier.Builder modify() {
        // The stored class was already settled by build, so a copy made here keeps it instead of
        // deriving the default again.
        return new Builder().name(name).type(type).type(datatype);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        // Shows the data type's own string when one is set, otherwise the class.
        return "[" + name + ", " + (datatype == null ? type : datatype.getDataTypeString()) + "]";
    }

    @Override
    public Class<?> type() {
        return type;
    }

    static DataIdentifier.Builder builder() {
        return new Builder();
    }

    private static final class Builder implements DataIdentifier.Builder {
        private DataType datatype;
        private String name;
        private Class<?> type;

        @Override
        public DataIdentifier build() {
            // A given class is kept; otherwise a data type alone gives Object, and neither gives
            // String.
            return new DataIdentifierImpl(name, type == null ? (datatype == null ? String.class : Object.class) : type, datatype);
        }

        @Override
        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder type(final Class<?> type) {
            this.type = type;
            return this;
        }

        @Override
        public Builder type(final DataType datatype) {
            this.datatype = datatype;
            return this;
        }
    }
}
