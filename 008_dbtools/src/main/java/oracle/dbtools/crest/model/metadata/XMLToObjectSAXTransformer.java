package oracle.dbtools.crest.model.metadata;

public class XMLToObjectSAXTransformer extends MDTransformer {
}
