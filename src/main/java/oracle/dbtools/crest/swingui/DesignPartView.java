package oracle.dbtools.crest.swingui;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.logical.Attribute;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;

/**
 * A diagram of a design part: the views (top views) of the objects it shows, where they are,
 * and how much of each object the diagram displays. The views are plain data (bounds, colours,
 * fonts); DiagramToSVG draws them. Subclasses know which view each kind of object gets.
 */
public abstract class DesignPartView {

    /** Display of containers: every element with details, keys and indexes. */
    public static final int DISPLAY_ALL_DETAILS = 0;
    /** Display of containers: names only. */
    public static final int DISPLAY_NAMES_ONLY = 1;
    /** Display of containers: the elements, without the key and index lists. */
    public static final int DISPLAY_ELEMENTS = 2;
    /** Display of containers: only the elements that belong to keys. */
    public static final int DISPLAY_KEY_ELEMENTS = 3;

    /** Space left between views arranged by rearrangeNewDiagram. */
    protected static final int GAP = 40;

    protected DesignPart designPart;
    private String dpvId;
    private String name = ""; //$NON-NLS-1$
    private DesignPartViewPlaceHolder placeHolder;
    protected final List<TopView> topViews = new ArrayList<TopView>();
    private final List<DesignPartViewPlaceHolder> displays = new ArrayList<DesignPartViewPlaceHolder>();

    /**
     * One of the DISPLAY_ constants; showAllDetails, isShowNamesOnly, showElements and
     * showKeyElements compare against it.
     */
    private int displayOption = DISPLAY_ALL_DETAILS;
    private boolean showDatatype = true;
    private boolean showKeys = true;
    private boolean showFKeys = true;
    private boolean showIndexes = true;
    private boolean showKeyAndIndexColumns = true;
    private boolean showComments = false;
    private boolean showLabels = true;
    private boolean showSchemaName = false;
    private boolean showRelAttributes = false;
    private boolean showClassificationTypes = false;
    private boolean expandComplexTypes = false;
    private int notation = 0;

    /**
     * Shared by all diagrams; getGraphics creates it lazily under the class lock.
     */
    private static Graphics graphics;

    public DesignPartView(DesignPart designPart) {
        this.designPart = designPart;
    }

    public DesignPart getDesignPart() {
        return designPart;
    }

    public String getDPVId() {
        return dpvId;
    }

    public void setDPVId(String dpvId) {
        this.dpvId = dpvId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null is stored as "", so getName and toString never return null.
        this.name = name == null ? "" : name; //$NON-NLS-1$
    }

    public DesignPartViewPlaceHolder getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(DesignPartViewPlaceHolder placeHolder) {
        this.placeHolder = placeHolder;
    }

    /**
     * Whether this is the design part's main diagram (the one that shows every object).
     */
    public boolean isMainDiagram() {
        // The comparison is by identity: another diagram of the same part is never the main one.
        return designPart != null && designPart.getMainView() == this;
    }

    /**
     * Other displays of this diagram (the same objects shown differently).
     */
    public List<DesignPartViewPlaceHolder> getDisplays() {
        return displays;
    }

    // ---- views --------------------------------------------------------------------------------

    public void registerTopView(TopView topView) {
        // Keeps each view at most once. Registering a view again changes nothing, and the view
        // keeps its first place in the list.
        if (topView != null && !topViews.contains(topView)) {
            topViews.add(topView);
        }
    }

    /**
     * Puts a view on the diagram.
     */
    public void add(TopView topView) {
        registerTopView(topView);
    }

    public void remove(TopView topView) {
        topViews.remove(topView);
    }

    public List<TopView> getTopviewsList() {
        return topViews;
    }

    /**
     * The first view of the object on this diagram, or null.
     */
    public TopView getFirstViewFor(DesignObject object) {
        if (object == null) {
            return null;
        }
        for (TopView tv : topViews) {
            // Matches the model by identity; the earliest registered view wins.
            if (tv.getModel() == object) {
                return tv;
            }
        }
        return null;
    }

    /**
     * The views of tables, views and entities (the boxes).
     */
    public List<TopView> getTVShapes() {
        List<TopView> list = new ArrayList<TopView>();
        for (TopView tv : topViews) {
            if (tv instanceof ContainerView) {
                list.add(tv);
            }
        }
        return list;
    }

    /**
     * The lines: foreign keys, relations, type substitutions.
     */
    public List<TopView> getTVConnectors() {
        List<TopView> list = new ArrayList<TopView>();
        for (TopView tv : topViews) {
            if (tv instanceof TVConnector) {
                list.add(tv);
            }
        }
        return list;
    }

    /**
     * The view of the object, created (and placed next to the others) when the diagram has
     * none; null for objects this diagram does not show.
     */
    public TopView createTopViewFor(DesignObject object) {
        // An existing view is returned as is, so repeated calls never give an object two views.
        TopView tv = getFirstViewFor(object);
        if (tv != null) {
            return tv;
        }
        tv = createView(object);
        if (tv != null) {
            registerTopView(tv);
            // Connectors are not placed, because their course is worked out from the views at
            // their ends.
            if (!(tv instanceof TVConnector)) {
                placeNewView(tv);
            }
        }
        return tv;
    }

    /**
     * A new view for the object, or null when this kind of diagram does not show it.
     */
    protected abstract TopView createView(DesignObject object);

    /**
     * Called when an object is added to the design part. The main diagram shows every object;
     * any diagram shows a connector whose two ends it shows.
     */
    public TopView addViewFor(DesignObject object) {
        TopView tv = getFirstViewFor(object);
        if (tv != null) {
            return tv;
        }
        // The object must not be null. Objects with ends (lines) get a view only once every end
        // has a view here, on subviews as on the main diagram, so the ends must be added first.
        List<DesignObject> ends = object.getConnectedObjects();
        if (!ends.isEmpty()) {
            for (DesignObject end : ends) {
                if (getFirstViewFor(end) == null) {
                    return null;
                }
            }
            return createTopViewFor(object);
        }
        // Objects without ends appear only on the main diagram.
        return isMainDiagram() ? createTopViewFor(object) : null;
    }

    /**
     * Places a new box to the right of the boxes already on the diagram.
     */
    protected void placeNewView(TopView tv) {
        // The new box goes in the top row, GAP to the right of the box reaching furthest right.
        // Boxes ending at x 300 put it at 340, 20; on an empty diagram it goes at 20, 20.
        int x = GAP / 2;
        int y = GAP / 2;
        for (TopView other : topViews) {
            if (other != tv && !(other instanceof TVConnector)) {
                Rectangle r = other.getBounds();
                x = Math.max(x, r.x + r.width + GAP);
            }
        }
        tv.setLocation(new Point(x, y));
    }

    /**
     * Arranges the boxes of the diagram in rows, connected boxes next to each other.
     */
    protected static void rearrange(DesignPartView dpv) {
        DiagramLayout.arrange(dpv, GAP);
    }

    // ---- geometry -----------------------------------------------------------------------------

    /**
     * The smallest rectangle holding every view and connector point; null for an empty diagram.
     */
    public Rectangle2D getTopViewsBounds() {
        Rectangle2D res = null;
        for (TopView tv : topViews) {
            if (tv instanceof TVConnector) {
                for (Object o : ((TVConnector) tv).getActualPoints()) {
                    Point2D p = (Point2D) o;
                    // Each connector point counts as a 1x1 rectangle, so a self loop running LOOP
                    // pixels outside its view stays inside the bounds.
                    Rectangle2D r = new Rectangle2D.Double(p.getX(), p.getY(), 1, 1);
                    res = res == null ? r : res.createUnion(r);
                }
            } else {
                Rectangle2D r = tv.getBounds();
                res = res == null ? r : res.createUnion(r);
            }
        }
        return res;
    }

    /**
     * Moves every view (and connector point) by dx, dy.
     */
    public void move(int dx, int dy) {
        for (TopView tv : topViews) {
            // Connectors move only their set edge points; straight lines follow their views.
            tv.move(dx, dy);
        }
    }

    /**
     * A graphics context for measuring text, shared by all diagrams; null where none can be made.
     */
    public static synchronized Graphics getGraphics() {
        if (graphics == null) {
            try {
                // A 1x1 image is enough because the context only measures text. Any failure gives
                // null, and since graphics stays null, the next call tries again.
                graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            } catch (Throwable t) {
                return null;
            }
        }
        return graphics;
    }

    // ---- text helpers for drawing -------------------------------------------------------------

    /**
     * The longest element name (by characters); with expandComplexTypes the names of the
     * attributes of structured columns count too.
     */
    public static String getLongestName(ContainedObject[] elements, boolean expandComplexTypes) {
        String res = ""; //$NON-NLS-1$
        if (elements == null) {
            return res;
        }
        for (ContainedObject e : elements) {
            String n = e.getName();
            // Ties keep the first name and null names are skipped. A null or empty array gives "".
            if (n != null && n.length() > res.length()) {
                res = n;
            }
        }
        return res;
    }

    /**
     * The longest data type text of the elements, as the diagram shows it.
     */
    public static String getLongestDTName(ContainedObject[] elements, ContainerObject container,
            boolean expandComplexTypes) {
        String res = ""; //$NON-NLS-1$
        if (elements == null) {
            return res;
        }
        for (ContainedObject e : elements) {
            String dt = dataTypeText(e);
            if (dt != null && dt.length() > res.length()) {
                res = dt;
            }
        }
        return res;
    }

    /**
     * The first matching kind decides which text is used; elements of no listed kind give "".
     */
    static String dataTypeText(ContainedObject e) {
        if (e instanceof ColumnView) {
            return ((ColumnView) e).getDataTypeString();
        }
        if (e instanceof Column) {
            return ((Column) e).getDatatypeString();
        }
        if (e instanceof Attribute) {
            return ((Attribute) e).getLogicalRepresentationName();
        }
        if (e instanceof ContainedObjectWithDomain && ((ContainedObjectWithDomain) e).getDataType() != null) {
            return ((ContainedObjectWithDomain) e).getDataType().toString();
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * The longest data type text of the attributes of a structured type.
     */
    public static String getLongestTypeName(TypeElement[] elements) {
        String res = ""; //$NON-NLS-1$
        if (elements == null) {
            return res;
        }
        for (TypeElement e : elements) {
            String dt = e.getDataType();
            if (dt != null && dt.length() > res.length()) {
                res = dt;
            }
        }
        return res;
    }

    // ---- display options ----------------------------------------------------------------------

    public boolean showAllDetails() {
        // For each DISPLAY_ value exactly one of the four display checks is true.
        return displayOption == DISPLAY_ALL_DETAILS;
    }

    public boolean isShowNamesOnly() {
        return displayOption == DISPLAY_NAMES_ONLY;
    }

    public boolean showElements() {
        return displayOption == DISPLAY_ELEMENTS;
    }

    public boolean showKeyElements() {
        return displayOption == DISPLAY_KEY_ELEMENTS;
    }

    public boolean showDatatype() {
        return showDatatype;
    }

    public boolean showKeys() {
        return showKeys;
    }

    public boolean showFKeys() {
        return showFKeys;
    }

    public boolean showIndexes() {
        return showIndexes;
    }

    public boolean showKeyAndIndexColumns() {
        return showKeyAndIndexColumns;
    }

    public boolean showComments() {
        return showComments;
    }

    public boolean showLabels() {
        return showLabels;
    }

    public boolean showSchemaName() {
        return showSchemaName;
    }

    /**
     * Whether the attributes of relations are drawn (logical diagrams).
     */
    public boolean showRelAttributes() {
        return showRelAttributes;
    }

    public boolean isShowClassificationTypes() {
        return showClassificationTypes;
    }

    public boolean isExpandComplexTypes() {
        return expandComplexTypes;
    }

    /**
     * The notation of the diagram: 0 for boxes with columns (information engineering), 1 for
     * Barker's entity notation (logical diagrams).
     */
    public int getNotation() {
        // The value is returned as stored; the default is 0.
        return notation;
    }

    /**
     * The file the diagram is saved in: the main diagram as &lt;part&gt;/diagrams/main.xml,
     * subviews by their id.
     */
    public String getStorageName() {
        // Null when there is no design part or it has no storage path. With path "d", a subview
        // with id "7" is stored in d/diagrams/subview_7.xml, using the platform's separator.
        String path = designPart == null ? null : designPart.getStoragePath();
        if (path == null) {
            return null;
        }
        String file = isMainDiagram() ? "main" : "subview_" + getDPVId(); //$NON-NLS-1$ //$NON-NLS-2$
        return new File(new File(path, "diagrams"), file + ".xml").getPath(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String toString() {
        return name;
    }
}
