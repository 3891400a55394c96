/*
 * Holds the notes of a design part, all typed as Note through the element descriptor.
 */
package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.ModelObject;

/**
 * The notes of a design part.
 */
public class NoteSet extends DesignObjectSet {

    public NoteSet(DesignPart designPart) {
        super(designPart);
        setElementDescriptor(Note.class);
    }

    public Note createNote(String id) {
        return (Note) createElement(id);
    }

    @Override
    protected ModelObject createNewElement() {
        // New notes belong to the same design part as this set.
        return new Note(getDesignPart());
    }
}
