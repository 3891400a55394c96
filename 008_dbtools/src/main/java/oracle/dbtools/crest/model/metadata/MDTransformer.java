package oracle.dbtools.crest.model.metadata;

public abstract class MDTransformer {
}
