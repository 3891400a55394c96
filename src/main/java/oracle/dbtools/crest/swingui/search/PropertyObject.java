/*
 * Holds one search condition on a property as values fixed in the constructor: the property's
 * description, the text looked for, and flags for case sensitivity, regular expressions, selection
 * and negation. Of these, only the description, its name and the selected flag can be read back
 * through getters.
 */
package oracle.dbtools.crest.swingui.search;

import oracle.dbtools.crest.model.metadata.ClassDescription;

/**
 * A property of a class that searches look at, with the value looked for and how it is matched.
 */
public class PropertyObject {

    private final ClassDescription.PropertyDescription propertyDescription;
    private final String searchValue;
    private final boolean caseSensitive;
    private final boolean useRegEx;
    private final boolean selected;
    private final boolean not;

    public PropertyObject(ClassDescription.PropertyDescription propertyDescription, String searchValue, boolean caseSensitive,
            boolean useRegEx, boolean selected, boolean not) {
        this.propertyDescription = propertyDescription;
        this.searchValue = searchValue;
        this.caseSensitive = caseSensitive;
        this.useRegEx = useRegEx;
        this.selected = selected;
        this.not = not;
    }

    public ClassDescription.PropertyDescription getPropertyDescription() {
        return propertyDescription;
    }

    /**
     * The property's name.
     */
    public String getName() {
        // Reads the name field of the description directly, so this throws a NullPointerException
        // if the constructor was given a null description.
        return propertyDescription.name;
    }

    public boolean isSelected() {
        return selected;
    }
}
