package oracle.dbtools.crest.swingui;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Label;

/**
 * The view of a label of a line (such as the name of a foreign key). Placed where its line
 * puts it unless it has been given bounds of its own.
 */
public class TVLabel extends TopView {

    private final int index;
    /**
     * False until setBounds is first called and never reset here, so a label placed by hand stops
     * following its line from then on.
     */
    private boolean placed;

    /**
     * @param index where on the line the label goes (TVConnector.SOURCE_LABEL, CENTER_LABEL or
     *        TARGET_LABEL)
     */
    public TVLabel(DesignPartView dpv, Label label, TVConnector connector, int index) {
        super(dpv);
        setModel(label);
        label.setTVConnector(connector);
        this.index = index;
    }

    public TVConnector getConnector() {
        Label label = (Label) getModel();
        // Null when the label's connector is not a TVConnector, so callers must handle a label
        // with no line.
        return label.getTVConnector() instanceof TVConnector ? (TVConnector) label.getTVConnector() : null;
    }

    @Override
    public void setBounds(Rectangle bounds) {
        super.setBounds(bounds);
        placed = true;
    }

    /**
     * The label's rectangle on the diagram.
     */
    public Rectangle2D getLabelBounds() {
        TVConnector c = getConnector();
        // While unplaced, the line decides where the label goes. With no connector it falls back
        // to the view's own bounds, by default (20,20, 280x320).
        if (!placed && c != null) {
            return c.getLabelBoundsFor(index);
        }
        return getBounds();
    }

    @Override
    public void changed(DesignObject object, ObjectChangeEvent event) {
        // Only removal of the model acts here; every other change event is ignored.
        if (event != null && event.getType() == ObjectChangeEvent.TYPE_REMOVED && dpv != null) {
            dpv.remove(this);
        }
    }
}
