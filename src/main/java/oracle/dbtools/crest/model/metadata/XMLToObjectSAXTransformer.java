package oracle.dbtools.crest.model.metadata;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Loads a model object from a saved file. The file is parsed once and read with the XML
 * readers of a transformation manager of its own, so it can be used apart from the manager
 * that saves the design.
 */
public class XMLToObjectSAXTransformer {

    private final MDTransformationManager trManager;

    public XMLToObjectSAXTransformer(MetaDataManager mdManager) {
        // Object.class is registered to the XML transformers in this private manager, so the loads
        // do not depend on how the design-saving manager is set up.
        trManager = new MDTransformationManager(mdManager);
        trManager.registerTransformer(Object.class, XMLFromObjTransformer.class, XMLToObjectTransformer.class,
                XMLObjToStreamTransformer.class, null, null);
    }

    /**
     * Reads the file into the object; does nothing when the object's class is not described.
     * Names in excludeProps are left as they are.
     */
    public void transformToObject(Object object, File file, boolean processExternals, List excludeProps)
            throws IOException {
        // A null object throws here. A class whose reader is not XML-based is left untouched.
        MDTransformer tr = trManager.getToObjectTransformerFor(object.getClass());
        if (tr instanceof XMLToObjectTransformer) {
            ((XMLToObjectTransformer) tr).transformToObject(object, file, processExternals, excludeProps);
        }
    }
}
