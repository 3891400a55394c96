package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A named value of a statement (a parameter or a column) and its type: a Java class, or a
 * database data type.
 */
public interface DataIdentifier {

    /**
     * @return the database data type, null if the value is typed by its class.
     */
    DataType datatype();

    /**
     * @return a builder seeded from this identifier.
     */
    Builder modify();

    String name();

    /**
     * @return the Java class of the value.
     */
    Class<?> type();

    /**
     * Builder of identifiers.
     */
    interface Builder {

        /**
         * DataIdentifierImpl builds String.class when neither type is set, and Object.class when
         * only a data type is.
         */
        DataIdentifier build();

        Builder name(String name);

        Builder type(Class<?> type);

        Builder type(DataType datatype);
    }
}
