package oracle.dbtools.crest.model.metadata;

public class XMLFromObjTransformer extends MDTransformer {
}
