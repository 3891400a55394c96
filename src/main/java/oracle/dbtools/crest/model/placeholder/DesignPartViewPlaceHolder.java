/*
 * Lets a diagram of a design part be handled as a design object. When a diagram is attached, name
 * and id come from it; otherwise they fall back to the placeholder's own values. setDesignPartView
 * links the two both ways by registering this placeholder on the diagram.
 */
package oracle.dbtools.crest.model.placeholder;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.swingui.DesignPartView;

/**
 * Stands for a diagram (subview) of a design part in the part's list of subviews. Its name is
 * the diagram's name.
 */
public class DesignPartViewPlaceHolder extends DesignObject {

    public static final String TYPE_NAME = "DesignPartViewPlaceHolder"; //NOT !10n

    private DesignPartView designPartView;

    public DesignPartViewPlaceHolder(DesignPart designPart) {
        super(designPart);
    }

    public DesignPartViewPlaceHolder(DesignPart designPart, DesignPartView designPartView) {
        super(designPart);
        setDesignPartView(designPartView);
    }

    public DesignPartView getDesignPartView() {
        return designPartView;
    }

    /**
     * Links both ways: the new diagram is told this is its placeholder. Passing null only clears
     * this side, and the previous diagram keeps its link to this placeholder.
     */
    public void setDesignPartView(DesignPartView designPartView) {
        this.designPartView = designPartView;
        if (designPartView != null) {
            designPartView.setPlaceHolder(this);
        }
    }

    /**
     * The diagram this placeholder stands for.
     */
    public Object getObject() {
        return designPartView;
    }

    @Override
    public String getName() {
        return designPartView != null ? designPartView.getName() : super.getName();
    }

    @Override
    public boolean setName(String name) {
        // Renames the diagram and the placeholder itself, so getName gives the new name with or
        // without a diagram; the result returned is super.setName's.
        if (designPartView != null) {
            designPartView.setName(name);
        }
        return super.setName(name);
    }

    @Override
    public String getObjectID() {
        // Uses the diagram's id only when the diagram exists and its id is non-null, else the
        // placeholder's own object id.
        return designPartView != null && designPartView.getDPVId() != null ? designPartView.getDPVId() : super.getObjectID();
    }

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
        return "DPVPH"; //NOT !10n
    }
}
