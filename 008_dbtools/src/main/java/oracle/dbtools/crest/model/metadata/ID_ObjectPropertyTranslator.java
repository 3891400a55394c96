package oracle.dbtools.crest.model.metadata;

public interface ID_ObjectPropertyTranslator {
}
