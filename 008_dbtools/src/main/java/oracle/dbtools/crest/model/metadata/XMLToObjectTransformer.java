package oracle.dbtools.crest.model.metadata;

public class XMLToObjectTransformer extends MDTransformer {
}
