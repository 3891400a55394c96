package oracle.dbtools.crest.model.metadata;

public class XMLFromMapToSteramTransformer extends MDTransformer {
}
