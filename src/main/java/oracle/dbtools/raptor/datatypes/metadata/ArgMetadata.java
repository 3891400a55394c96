package oracle.dbtools.raptor.datatypes.metadata;

import java.util.EnumMap;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * An argument of a stored procedure or function, as the data dictionary describes it. The value a
 * function returns is the argument at position 0, with no name.
 */
public class ArgMetadata {

    /**
     * The attributes are copied, so later changes to the caller's map don't show. EnumMap's copy
     * constructor throws on an empty map that is not an EnumMap. MetadataUtil always puts
     * BASE_TYPE, so its maps are never empty.
     */
    ArgMetadata(String name, int position, BindingMode mode, boolean defaulted,
                Map<TypeMetadata.Attribute, Object> typeAttributes) {
        this.name = name;
        this.position = position;
        this.mode = mode;
        this.defaulted = defaulted;
        this.typeAttributes = new EnumMap<>(typeAttributes);
    }

    /**
     * @param factory makes the metadata
     * @return the name of the argument, null for the value a function returns, and the metadata
     *         of its type
     */
    public NamedValue<TypeMetadata> extractTypeMetadata(DataTypeFactory factory) {
        // A new TypeMetadata is made on every call. Its nulls are dropped, unlike in
        // typeAttributes.
        return new NamedValue<>(name, factory.getTypeMetadata(typeAttributes));
    }

    /**
     * @return the direction the argument is passed in
     */
    public BindingMode getMode() {
        return mode;
    }

    /**
     * @return the position, 0 for the value a function returns
     */
    public int getPosition() {
        return position;
    }

    /**
     * @return whether the argument has a default, so may be left out of a call
     */
    public boolean isDefaulted() {
        return defaulted;
    }

    @Override
    public String toString() {
        return position + ": " + name + " " + mode + " " + typeAttributes;
    }

    private final boolean defaulted;
    private final BindingMode mode;
    private final String name;
    private final int position;
    private final Map<TypeMetadata.Attribute, Object> typeAttributes;
}
