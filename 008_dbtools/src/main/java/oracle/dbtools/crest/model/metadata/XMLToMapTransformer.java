package oracle.dbtools.crest.model.metadata;

public class XMLToMapTransformer extends MDTransformer {
}
