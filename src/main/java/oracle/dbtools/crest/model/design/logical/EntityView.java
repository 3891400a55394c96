/*
 * A view object of the logical model. It gives its type name, returns the same string as its FC
 * object type, and uses the ID prefix EV.
 */
package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.AbstractView;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.EditableFonts;

/**
 * A view of the logical model over entities.
 */
public class EntityView extends AbstractView implements EditableFonts {

    public EntityView(DesignPart designPart) {
        super(designPart);
    }

    @Override
    public String getFCObjectType() {
        return getObjectTypeName();
    }

    @Override
    public String getObjectTypeName() {
        return "EntityView"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "EV"; //NOT !10n
    }
}
