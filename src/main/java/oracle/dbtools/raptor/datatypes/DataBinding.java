package oracle.dbtools.raptor.datatypes;

/**
 * A place in a statement that a value of a data type is bound to.
 */
public interface DataBinding {

    /**
     * @return the bind token, for example {@code :3}
     */
    String getName();

    DataType getDataType();

    /**
     * May be RETURN; bindings use getEffectiveMode, so it is bound as OUT.
     */
    BindingMode getMode();
}
