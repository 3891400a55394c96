package oracle.dbtools.crest.model.metadata;

/**
 * Turns object valued properties into ids for saving, and ids back into objects when loading.
 */
public interface ID_ObjectPropertyTranslator {

    Object translateIdToObject(String propertyName, String id);

    /**
     * When writing a reference collection, the writer calls this with a null propertyName.
     */
    String translateObjectToID(String propertyName, Object object);
}
