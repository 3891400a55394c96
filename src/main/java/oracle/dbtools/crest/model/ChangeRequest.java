package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;

/**
 * A request for a change of the design, kept with the logical model.
 */
public class ChangeRequest extends DesignObject {

    public static final String TYPE_NAME = "ChangeRequest"; //NOT !10n

    public ChangeRequest(LogicalDesign logicalDesign) {
        super(logicalDesign);
    }

    /**
     * Change requests are not accessible as design level objects.
     */
    @Override
    public boolean isDesignLevelAccessibleObject() {
        return false;
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // The prefix for change request ids.
        return "CR"; //NOT !10n
    }
}
