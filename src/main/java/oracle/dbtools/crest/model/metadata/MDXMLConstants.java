package oracle.dbtools.crest.model.metadata;

/**
 * Names of the elements and attributes of saved model documents, shared by the metadata
 * manager and the transformers.
 */
public interface MDXMLConstants {

    /**
     * These strings appear in saved documents. Changing one stops documents written with the old
     * string from loading the same way.
     */
    String CLASS_ATTR = "class"; //$NON-NLS-1$
    String ID_ATTR = "id"; //$NON-NLS-1$
    String INNER_CLASS_ATTR = "innerClass"; //$NON-NLS-1$
    String ITEM_CLASS_ATTR = "itemClass"; //$NON-NLS-1$
    String PROPERTY_MAP_TAG = "propertyMap"; //$NON-NLS-1$
    String PROPERTY_TAG = "property"; //$NON-NLS-1$
    String NAME_ATTR = "name"; //$NON-NLS-1$
    String VALUE_ATTR = "value"; //$NON-NLS-1$
}
