package oracle.dbtools.crest.model.design.compare.cwddesign;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelIdObjectSelection;

/**
 * A node of the tree that compares two designs object by object (by name or object id).
 */
public class CompareCWDDesigns extends ModelIdObjectSelection {

    private ModelIDObject correspondent;

    public CompareCWDDesigns(String name) {
        super(name);
    }

    public CompareCWDDesigns(ModelIDObject object) {
        super(object);
    }

    /**
     * The object of the other design this node's object is compared with, or null.
     */
    public ModelIDObject getCorrespondent() {
        return correspondent;
    }

    public void setCorrespondent(ModelIDObject correspondent) {
        this.correspondent = correspondent;
    }
}
