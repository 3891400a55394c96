package oracle.dbtools.crest.model;

import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.ContainerView;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.ConnectionInterface;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * The substitution of a structured type by a subtype in a table based on a type: the child table
 * holds rows of the subtype of the parent table's type.
 */
public class TypeSubstitution extends DesignObject implements ConnectionInterface {

    /**
     * Returned by getObjectTypeName for every substitution.
     */
    public static final String TYPE_NAME = "TypeSubstitution"; //NOT !10n

    private ContainerWithKeyObject parentContainerObject;
    private ContainerWithKeyObject childContainerObject;

    public TypeSubstitution(DesignPart designPart) {
        super(designPart);
    }

    public ContainerWithKeyObject getParentContainerObject() {
        return parentContainerObject;
    }

    public void setParentContainerObject(ContainerWithKeyObject parentContainerObject) {
        this.parentContainerObject = parentContainerObject;
    }

    public ContainerWithKeyObject getChildContainerObject() {
        return childContainerObject;
    }

    public void setChildContainerObject(ContainerWithKeyObject childContainerObject) {
        this.childContainerObject = childContainerObject;
    }

    @Override
    public DesignObject getSourceObject() {
        // The child is the source and the parent is the target, so the connection runs from the
        // subtype's table to the parent table.
        return childContainerObject;
    }

    @Override
    public DesignObject getTargetObject() {
        return parentContainerObject;
    }

    @Override
    public List<DesignObject> getConnectedObjects() {
        // Empty unless both ends are set. When filled, it is in source-then-target order: child,
        // then parent.
        List<DesignObject> list = new ArrayList<DesignObject>();
        if (childContainerObject != null && parentContainerObject != null) {
            list.add(childContainerObject);
            list.add(parentContainerObject);
        }
        return list;
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // Prefix for the ids of substitutions.
        return "TS"; //NOT !10n
    }

    // boxes the substitution's line is to join when its view is made (set while building a diagram)
    private ContainerView childCV;
    /**
     * Diagram boxes kept alongside the model ends. Nothing here keeps them in step with the
     * container objects.
     */
    private ContainerView parentCV;

    public ContainerView getChildCV() {
        return childCV;
    }

    public void setChildCV(ContainerView childCV) {
        this.childCV = childCV;
    }

    public ContainerView getParentCV() {
        return parentCV;
    }

    public void setParentCV(ContainerView parentCV) {
        this.parentCV = parentCV;
    }

    /**
     * The line of this substitution on the diagram, made when the diagram shows both
     * containers.
     */
    public TopView getViewFor(DesignPartView dpv) {
        // A null diagram gives null. Otherwise the diagram decides whether to make the line.
        return dpv == null ? null : dpv.createTopViewFor(this);
    }
}
