package oracle.dbtools.crest.model.metadata;

public class XMLObjToMapTransformer extends MDTransformer {
}
