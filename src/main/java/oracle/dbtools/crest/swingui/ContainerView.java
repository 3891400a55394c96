package oracle.dbtools.crest.swingui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.FontObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.swingui.relational.TVFKRelation;

/**
 * The box of a table, view or entity on a diagram. Its size follows its content: the title,
 * one row per element and, with all details shown, one row per key (and per key column).
 */
public class ContainerView extends TopView {

    /**
     * Room left on each side of the title text.
     */
    private static final int TITLE_MARGIN = 20;
    private static final int MIN_WIDTH = 80;

    /**
     * Points where lines are attached to the box, with the line attached there.
     */
    private final List<Object[]> connections = new ArrayList<Object[]>();

    public ContainerView(DesignPartView dpv, ContainerObject model) {
        super(dpv);
        setModel(model);
        calculateSize();
    }

    public ContainerObject getContainer() {
        return (ContainerObject) getModel();
    }

    /**
     * Records that the line is attached to the box at the point.
     */
    public void addConnection(Point2D point, TVFKRelation relation) {
        connections.add(new Object[] {point, relation});
    }

    /**
     * The attachment points with their lines ({Point2D, TVFKRelation} pairs).
     */
    public List<Object[]> getConnections() {
        return connections;
    }

    /**
     * The font of this kind set for the view, else the configured title or default font. A lookup
     * that throws counts as no font set.
     */
    private Font font(String type, boolean title) {
        FontObject fo = null;
        try {
            fo = getFontObject(type);
        } catch (RuntimeException e) {
            // no design level fonts
        }
        if (fo != null && fo.getFont() != null) {
            return fo.getFont();
        }
        return title ? getConfiguration().getTitleFont() : getConfiguration().getDefaultFont();
    }

    /**
     * Sets the size to what the content needs, the way DiagramToSVG draws it.
     */
    public void calculateSize() {
        ContainerObject co = getContainer();
        // Without a model or a diagram the size is left as it was.
        if (co == null || dpv == null) {
            return;
        }
        StringDimension title = new StringDimension(font(EditableFonts.FO_TITLE, true));
        Font ef = font(EditableFonts.FO_ELEMENT, false);
        // Element rows are measured in Arial with the element font's style and size, whatever
        // family that font names.
        StringDimension elem = new StringDimension(new Font("Arial", ef.getStyle(), ef.getSize())); //$NON-NLS-1$

        String name = toString();
        if (dpv.showSchemaName() && co.getSchemaObject() != null) {
            name = co.getSchemaObject().getName() + "." + name; //$NON-NLS-1$
        }
        // A title 100 pixels wide gives 140. The final width is never below MIN_WIDTH.
        int width = title.stringWidth(name) + 2 * TITLE_MARGIN;
        // Title band: the title line height (at least 10) plus 4 and 6 pixels; a 12 pixel line
        // gives 22.
        int height = Math.max(title.getHeight(), 10) + 4 + 6;

        if (!dpv.isShowNamesOnly()) {
            ContainedObject[] elements = co.getElements();
            String longestName = DesignPartView.getLongestName(elements, dpv.isExpandComplexTypes());
            String longestDT = DesignPartView.getLongestDTName(elements, co, dpv.isExpandComplexTypes());
            // The width of "KWN" is reserved before the name, with 3 pixels before it and 20 after
            // the name.
            int rowWidth = 3 + elem.stringWidth("KWN") + elem.stringWidth(longestName) + 20; //$NON-NLS-1$
            if (dpv.showAllDetails() || dpv.showDatatype()) {
                rowWidth += elem.stringWidth(longestDT) + 20;
            }
            width = Math.max(width, rowWidth);
            int rows = elements == null ? 0 : elements.length;
            if (co instanceof ContainerWithKeyObject && (dpv.showAllDetails() || dpv.showKeys())) {
                KeyObject[] keys = ((ContainerWithKeyObject) co).getKeys();
                // The key list gets 6 extra pixels only when there is at least one key.
                if (keys.length > 0) {
                    height += 6;
                }
                for (KeyObject key : keys) {
                    rows++;
                    width = Math.max(width, elem.stringWidth("KWN" + key.getName()) + 20); //$NON-NLS-1$
                    if (dpv.showAllDetails() || dpv.showKeyAndIndexColumns()) {
                        // Each key adds a row for itself and, with key columns shown, one row per
                        // key column.
                        rows += key.getElements().length;
                    }
                }
            }
            // For example, 5 elements and one key with 2 columns at 14 pixel rows make 8 rows,
            // adding 112 + 6 pixels.
            height += rows * elem.getHeight() + 6;
        }
        setSize(new Dimension(Math.max(width, MIN_WIDTH), height));
    }

    @Override
    public void changed(DesignObject object, ObjectChangeEvent event) {
        // Removal takes the view off the diagram. Any other change, or a null event, resizes it to
        // its new content.
        if (event != null && event.getType() == ObjectChangeEvent.TYPE_REMOVED) {
            if (dpv != null) {
                dpv.remove(this);
            }
        } else {
            calculateSize();
        }
    }

    /**
     * The name of the object, as the diagram shows it in the title.
     */
    @Override
    public String toString() {
        DesignObject m = getModel();
        return m == null || m.getName() == null ? "" : m.getName(); //$NON-NLS-1$
    }
}
