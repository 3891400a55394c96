package oracle.dbtools.crest.model.metadata;

public class XMLFromMapTransformer extends MDTransformer {
}
