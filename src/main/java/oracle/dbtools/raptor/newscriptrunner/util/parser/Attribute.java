/*
 * Describes one typed item of a parsed command: its id, Java type, the Transformer that converts
 * text to that type, whether it is required, and its default value.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public interface Attribute<T> extends NamedItem {

    Id getId();

    Class<T> getDataType();

    Transformer<String, T> getTransformer();

    boolean isRequired();

    T getDefaultValue();

    /**
     * When a transformer is set, it turns the default back into text. Otherwise the default's
     * toString is used, and a null default gives null.
     */
    default String getDefaultValueAsString() {
        if (getTransformer() != null)
            return getTransformer().toString(getDefaultValue());
        else if (getDefaultValue() != null)
            return getDefaultValue().toString();
        else
            return null;
    }
}
