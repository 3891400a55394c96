package oracle.dbtools.raptor.datatypes.impl;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;

/**
 * The {@link DataTypeContext} that data types are made in.
 */
public class DataTypeContextImpl implements DataTypeContext {

    /**
     * Never null here: the builder puts the default factory in place of null.
     */
    private DataTypeContextImpl(DataTypeFactory factory) {
        this.factory = factory;
    }

    /**
     * @param factory the factory that makes the data types of parts of values, null for
     *            {@link DataTypeFactory#getInstance()}
     * @return a builder
     */
    public static Builder builder(DataTypeFactory factory) {
        return new Builder(factory);
    }

    /**
     * Returns this object itself.
     */
    public DataTypeContext getDataTypeContext() {
        return this;
    }

    @Override
    public DataTypeFactory getDataTypeFactory() {
        return factory;
    }

    /**
     * Builds a {@link DataTypeContextImpl}.
     */
    public static final class Builder {
        private Builder(DataTypeFactory factory) {
            this.factory = factory;
        }

        public DataTypeContextImpl build() {
            // Null is resolved here rather than in builder(), so DataTypeFactory.getInstance() is
            // asked at every build.
            return new DataTypeContextImpl(factory == null ? DataTypeFactory.getInstance() : factory);
        }

        private final DataTypeFactory factory;
    }

    private final DataTypeFactory factory;
}
