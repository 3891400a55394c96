package oracle.dbtools.crest.model.metadata;

public class XMLObjToStringBuilderTransformer extends MDTransformer {
}
