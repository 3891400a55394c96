package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.swingui.TopView;

/**
 * A text shown next to a connection of a diagram, such as the name of a foreign key or the
 * attributes of a relationship.
 */
public class Label extends DesignObject implements EditableFonts {

    public static final String TYPE_NAME = "Label"; //NOT !10n

    /**
     * The text starts empty, never null.
     */
    private String text = "";
    private TopView tvConnector;
    private boolean relationshipAttributesLabel = false;

    public Label(DesignPart designPart) {
        super(designPart);
    }

    public String getText() {
        return text;
    }

    /**
     * The view of the connection the label belongs to.
     */
    public TopView getTVConnector() {
        return tvConnector;
    }

    public void setTVConnector(TopView tvConnector) {
        this.tvConnector = tvConnector;
    }

    public boolean isRelationshipAttributesLabel() {
        return relationshipAttributesLabel;
    }

    /**
     * A label is not reachable as a design-level object, since it belongs to a connection view.
     */
    @Override
    public boolean isDesignLevelAccessibleObject() {
        return false;
    }

    /**
     * Design font defaults for labels are looked up under "Label".
     */
    @Override
    public String getFCObjectType() {
        return TYPE_NAME;
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // Object ids of labels start with "L".
        return "L"; //NOT !10n
    }
}
