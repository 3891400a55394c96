package oracle.dbtools.crest.model.metadata;

public class XMLMapToObjTransformer extends MDTransformer {
}
