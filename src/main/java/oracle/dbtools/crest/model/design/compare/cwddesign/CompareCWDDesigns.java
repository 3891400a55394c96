package oracle.dbtools.crest.model.design.compare.cwddesign;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelIdObjectSelection;

/**
 * A node of the tree that compares two designs object by object (by name or object id).
 */
public class CompareCWDDesigns extends ModelIdObjectSelection {

    /**
     * A node labelled by name only.
     */
    public CompareCWDDesigns(String name) {
        super(name);
    }

    public CompareCWDDesigns(ModelIDObject object) {
        super(object);
    }
}
