package oracle.dbtools.crest.model.design;

public class NoteSet extends DesignObjectSet {
}
