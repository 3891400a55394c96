package oracle.dbtools.raptor.datatypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * What the database says of a type: its name, precision, scale, owner and so on. Made by
 * {@link DataTypeFactory#getTypeMetadata(Map)} and its siblings.
 */
public final class TypeMetadata {

    /**
     * The things said of a type.
     */
    public enum Attribute {
        /**
         * The name of the built-in type, without precision: {@code NUMBER}, {@code VARCHAR2},
         * {@code STRUCT}.
         */
        BASE_TYPE,
        /**
         * MetadataUtil sets this only when the length is not 0, and sets CHAR_USED along with it.
         */
        CHAR_LENGTH,
        /**
         * {@code B} for byte, {@code C} for character length semantics.
         */
        CHAR_USED,
        /**
         * Held as an Integer when read from the data dictionary.
         */
        DATA_PRECISION,
        DATA_SCALE,
        /**
         * The name of the type as the database gives it for a column or argument.
         */
        DATA_TYPE,
        /**
         * The name of the Java class of the values.
         */
        IMPL_CLASS,
        /**
         * The {@link java.sql.Types} code.
         */
        TYPE_CODE,
        /**
         * The name of a user-defined type.
         */
        TYPE_NAME,
        /**
         * The owner of a user-defined type.
         */
        TYPE_OWNER
    }

    /**
     * Values are copied into an EnumMap without the null ones, so a null attribute and a missing
     * one read the same and compare equal. The copy is unmodifiable, so later changes to the
     * caller's map don't show here.
     */
    TypeMetadata(Map<Attribute, Object> attributes) {
        final Map<Attribute, Object> copy = new EnumMap<>(Attribute.class);
        for (Map.Entry<Attribute, Object> attribute : attributes.entrySet()) {
            if (attribute.getValue() != null) {
                copy.put(attribute.getKey(), attribute.getValue());
            }
        }
        this.attributes = Collections.unmodifiableMap(copy);
    }

    /**
     * @param attribute what is asked
     * @return what is said, null if nothing
     */
    public Object get(Attribute attribute) {
        return attributes.get(attribute);
    }

    /**
     * @return the name of the type, the base type when no other name is given
     */
    public String get_data_type() {
        // DATA_TYPE wins over BASE_TYPE. The result is null when neither is set.
        final Object dataType = attributes.get(Attribute.DATA_TYPE);
        return dataType != null ? dataType.toString() : string(Attribute.BASE_TYPE);
    }

    /**
     * @return the name of a user-defined type, null for a built-in type
     */
    public String get_type_name() {
        return string(Attribute.TYPE_NAME);
    }

    /**
     * @return the owner of a user-defined type, null for a built-in type
     */
    public String get_type_owner() {
        return string(Attribute.TYPE_OWNER);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by the attributes alone. Because null values were dropped, metadata made
        // from {TYPE_NAME: null} equals metadata made from an empty map.
        return obj instanceof TypeMetadata && attributes.equals(((TypeMetadata) obj).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    private String string(Attribute attribute) {
        final Object value = attributes.get(attribute);
        return value == null ? null : value.toString();
    }

    private final Map<Attribute, Object> attributes;
}
