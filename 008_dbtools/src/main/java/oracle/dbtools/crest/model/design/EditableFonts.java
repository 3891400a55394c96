package oracle.dbtools.crest.model.design;

public interface EditableFonts {
}
