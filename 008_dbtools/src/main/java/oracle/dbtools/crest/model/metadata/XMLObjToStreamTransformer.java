package oracle.dbtools.crest.model.metadata;

public class XMLObjToStreamTransformer extends MDTransformer {
}
