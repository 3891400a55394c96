package oracle.dbtools.crest.util.propertymap;

/**
 * Converts a property value of one class to and from its string form.
 */
public interface PropertyTranslator {

    Object translateFromString(String string);

    String translateToString(Object object);

    /**
     * Tells whether translateFromString and translateToString apply to values of the given class.
     */
    boolean canHandleClass(Class cls);

    /**
     * True when the translator keeps state, so each wrapper needs its own instance.
     */
    boolean isStatefull();
}
