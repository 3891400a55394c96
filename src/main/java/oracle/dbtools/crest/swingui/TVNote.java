/*
 * Makes the box of a note at NOTE_SIZE and takes it off its diagram when its note is removed.
 */
package oracle.dbtools.crest.swingui;

import java.awt.Dimension;

import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Note;

/**
 * The view of a note on a diagram.
 */
public class TVNote extends TopView {

    public static final Dimension NOTE_SIZE = new Dimension(160, 80);

    public TVNote(DesignPartView dpv, Note note) {
        super(dpv);
        setModel(note);
        // Passes a copy so that the shared constant itself is not handed to the view.
        setSize(new Dimension(NOTE_SIZE));
    }

    @Override
    public void changed(DesignObject object, ObjectChangeEvent event) {
        if (event != null && event.getType() == ObjectChangeEvent.TYPE_REMOVED && dpv != null) {
            dpv.remove(this);
        }
    }
}
