/*
 * Abstract base for a diagram view bound to one design model object. It holds the view's mutable
 * location and size, colours, format flags, per-view font overrides and hidden elements. setModel
 * registers the view as a listener on the model and detaches it from any previous one. Colour
 * flags and fonts come from the view only when custom format is on; otherwise they come from the
 * model or from the design-level defaults for the model's font-and-colour type. ID translation is
 * delegated to the model.
 */
package oracle.dbtools.crest.swingui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.dbtools.crest.model.ObjectListener;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.FontObject;
import oracle.dbtools.crest.model.design.FontObjectWr;
import oracle.dbtools.crest.model.metadata.ID_ObjectPropertyTranslator;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.crest.util.options.format.DefaultFontAndColor;

public abstract class TopView implements ObjectListener, ID_ObjectPropertyTranslator {

	public static final Integer DEFAULT_LAYER = Integer.valueOf(0);
	/**
	 * Layer value -1, one below DEFAULT_LAYER, which getLayerConstraint returns by default.
	 */
	public static final Integer RELATION_LAYER = -1;

	public static final Dimension TOPVIEW_SIZE = new Dimension(280, 320);
	public final TopView[] EMPTY_ARRAY = new TopView[0];

	protected DesignObject model;
	private String viewID = null;
	private String generatorID;
	/**
	 * Copied from TOPVIEW_SIZE so that in-place edits from setBounds never change the shared
	 * constant.
	 */
	protected Dimension size = new Dimension(TOPVIEW_SIZE);
	protected Point location = new Point(20, 20);

	protected DesignPartView dpv;

	private int viewNumber = 0;

	private Color backgroundColor = null;
	private Color foregroundColor = null;
	protected boolean noBackgroundColor = false;
	protected boolean noForegroundColor = false;
	private boolean useDefaultColor = true;
	private boolean useCustomFormat = false;

	private boolean hideElementsInCurrentOnly = false;
	/**
	 * Created lazily by getHiddenElements and null until then.
	 */
	private List hiddenElements;
	/**
	 * FontObject overrides local to this view, consulted only while custom format is on.
	 */
	private List editableFonts = new ArrayList();

	private boolean mainObject = false;

	private Set showParentChildListeners = new HashSet();

	private Design design;

	protected int lineWidth = 1;

	public TopView(DesignPartView dpv) {
		this.dpv = dpv;
		// Registers with the part view; the no-argument constructor skips this and leaves dpv
		// null.
		dpv.registerTopView(this);
	}
	
	public TopView() {}

	public GUIConfiguration getConfiguration() {
		return GUIConfiguration.getInstance();
	}

	public Design getDesign() {
		if (model != null) {
			// The model's design takes precedence over the one set through setDesign.
			return model.getDesign();
		}
		return design;
	}

	public void setDesign(Design design) {
		this.design = design;
	}

	public void setModel(DesignObject object) {
		if (this.model != null) {
			// Detaches from the previous model so it stops notifying this view; the new object
			// must be non-null.
			this.model.removeObjectListener(this);
		}
		this.model = object;
		this.model.setTopView(this);
		this.model.addObjectListener(this);
	}

	public DesignObject getModel() {
		return this.model;
	}

	public String getViewID() {
		// A GUID is generated on first use and kept for the life of the view.
		if (this.viewID == null) {
			this.viewID = new GUID().toString();
		}
		return this.viewID;
	}

	public void setViewID(String id) {
		// For designs loaded below version 2.4 the given id is ignored and the generated GUID is
		// kept; this needs a non-null design.
		if (getDesign().getLoadedVersion() < 2.4f) {
			return;
		}
		this.viewID = id;
	}

	public DesignPartView getDesignPartView() {
		return this.dpv;
	}

	public ContainerView createViewSynonym(DesignPartView dpv) {
		return null;
	}

	// Checks if topview represents a model.relation.Connection
	public boolean isConnection() {
		return false;
	}

	public void makeSelected() {
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName()).append('[').append(getModel()).append(']');
		return buf.toString();
	}

	public boolean calculateConnectionPoints() {
		return false;
	}

	public Object getLayerConstraint() {
		return DEFAULT_LAYER;
	}

	public boolean canRemove() {
		return true;
	}

	public Point getLocation() {
		return this.location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public Dimension getSize() {
		return this.size;
	}

	public void setSize(Dimension size) {
		this.size = size;
	}

	public void setSize(int width, int height) {
		setSize(new Dimension(width, height));
	}

	public void setLocation(int x, int y) {
		setLocation(new Point(x, y));
	}

	public void setBounds(Rectangle bounds) {
		// Changes the existing size and location objects in place, so a Point or Dimension already
		// returned by the getters sees the new values, whereas setLocation and setSize replace the
		// references.
		this.size.width = bounds.width;
		this.size.height = bounds.height;
		this.location.x = bounds.x;
		this.location.y = bounds.y;
	}

	public Rectangle getBounds() {
		// Returns a fresh Rectangle, so changing it does not move the view.
		return new Rectangle(location, this.size);
	}

	public void move(int dx, int dy) {
		this.location.x = this.location.x + dx;
		this.location.y = this.location.y + dy;
	}

	public void setVisible(boolean visible) {
	}

	public String getGeneratorID() {
		return generatorID;
	}

	public void setGeneratorID(String topViewID) {
		this.generatorID = topViewID;
	}

	public Rectangle getCalculatedBounds() {
		Rectangle bounds = getBounds();
		return bounds;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public boolean getNoBackgroundColor() {
		// With custom format the view's own flag is used; otherwise the model's.
		if (useCustomFormat()) {
			return noBackgroundColor;
		}
		return getModel().getNoBackgroundColor();
	}

	public void setNoBackgroundColor(boolean noBackgroundColor) {
		// The flag is always stored locally, so it is ready if custom format is switched on later.
		this.noBackgroundColor = noBackgroundColor;
		if (!useCustomFormat()) {
			getModel().setNoBackgroundColor(noBackgroundColor);
		}
	}

	public boolean getNoForegroundColor() {
		if (useCustomFormat()) {
			return noForegroundColor;
		}
		return getModel().getNoForegroundColor();
	}

	public void setNoForegroundColor(boolean noForegroundColor) {
		this.noForegroundColor = noForegroundColor;
		if (!useCustomFormat()) {
			getModel().setNoForegroundColor(noForegroundColor);
		}
	}

	public boolean useDefaultColor() {
		return useDefaultColor;
	}

	public void setUseDefaultColor(boolean useDefaultColor) {
		this.useDefaultColor = useDefaultColor;
	}

	public boolean useCustomFormat() {
		return useCustomFormat;
	}

	public void setUseCustomFormat(boolean useCustomFormat) {
		this.useCustomFormat = useCustomFormat;
	}

	public List getEditableFonts() {
		return editableFonts;
	}

	public List getDefaultEditableFonts() {
		DefaultFontAndColor dfc = getDesign().getDesignLevelSettings().getDefaultFCObject(
				((EditableFonts) getModel()).getFCObjectType());
		if (dfc != null) {
			return dfc.getEditableFonts();
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Under custom format, an existing override is matched by type ignoring case. Failing that,
	 * the design default is copied and added to editableFonts, so later edits stay local to this
	 * view; a second call with the same type then finds the copy. This branch casts the model to
	 * EditableFonts. In every other case the shared default object is returned uncopied, or null.
	 */
	public FontObject getFontObject(String type) {
		FontObject fo = null;
		if (useCustomFormat()) {
			Iterator it = editableFonts.iterator();
			while (it.hasNext()) {
				FontObject next = (FontObject) it.next();
				if (type.equalsIgnoreCase(next.getType())) {
					fo = next;
					break;
				}
			}
			if (fo != null) {
				return fo;
			}

			DefaultFontAndColor dfc = getDesign().getDesignLevelSettings().getDefaultFCObject(
					((EditableFonts) getModel()).getFCObjectType());
			if (dfc != null) {
				fo = dfc.getFontObject(type);
				if (fo != null) {
					fo = fo.copy();
					editableFonts.add(fo);
					return fo;
				}
			}
		}

		if (getModel() instanceof EditableFonts) {
			DefaultFontAndColor dfc = getDesign().getDesignLevelSettings().getDefaultFCObject(
					((EditableFonts) getModel()).getFCObjectType());
			if (dfc != null) {
				return dfc.getFontObject(type);
			}
		}
		return null;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public int getViewNumber() {
		return viewNumber;
	}

	public void setViewNumber(int viewNumber) {
		this.viewNumber = viewNumber;
	}

	public int getDefaultLineWidth() {
		return 1;
	}

	public Color getDefaultLineColor() {
		return Color.BLACK;
	}

	public List getFontObjectWrappers() {
		// Empty unless custom format is on and the view holds at least one override.
		if (useCustomFormat()) {
			List fonts = getEditableFonts();
			if (fonts.size() > 0) {
				List list = new ArrayList();
				Iterator it = fonts.iterator();
				while (it.hasNext()) {
					FontObject fo = (FontObject) it.next();
					FontObjectWr wr = new FontObjectWr(fo);
					list.add(wr);
				}
				return list;
			}
		}
		return Collections.EMPTY_LIST;
	}

	public FontObjectWr createFontObjectWr() {
		return new FontObjectWr();
	}

	/**
	 * Replaces every override of the wrapper's type (ignoring case) with a new font built from the
	 * wrapper. The enabled flag comes from the last replaced override, else from the resolved
	 * font, else true. Under custom format, getFontObject may first add a default copy, which the
	 * loop then removes. A null type changes nothing.
	 */
	public void addFontObjectWrapper(FontObjectWr foWr) {
		List fonts = getEditableFonts();
		String type = foWr.getFoType();
		boolean fontEnabled = true;
		if (type != null) {
			FontObject fo = getFontObject(type);
			if (fo != null) {
				fontEnabled = fo.isFontEnabled();
			}
			Iterator it = fonts.iterator();
			while (it.hasNext()) {
				FontObject next = (FontObject) it.next();
				if (type.equalsIgnoreCase(next.getType())) {
					fontEnabled = next.isFontEnabled();
					it.remove();
				}
			}
			fo = new FontObject(type, new Font(foWr.getFontName(), foWr.getFontStyle(), foWr.getFontSize()), new Color(
					foWr.getColor_RGB()), fontEnabled);
			fonts.add(fo);
		}
	}

	public List getHiddenElements() {
		// Created on first access, so callers always receive a list.
		if (hiddenElements == null) {
			hiddenElements = new ArrayList();
		}
		return hiddenElements;
	}

	public boolean isHideElementsInCurrentOnly() {
		return hideElementsInCurrentOnly;
	}

	public void setHideElementsInCurrentOnly(boolean hideElementsInCurrentOnly) {
		this.hideElementsInCurrentOnly = hideElementsInCurrentOnly;
	}

	/**
	 * Returns null when no model is set.
	 */
	public String translateObjectToID(String propertyName, Object object) {
		DesignObject dobj = getModel();
		if (dobj != null) {
			return dobj.translateObjectToID(propertyName, object);
		}
		return null;
	}

	public Object translateIdToObject(String propertyName, String id) {
		DesignObject dobj = getModel();
		if (dobj != null) {
			return dobj.translateIdToObject(propertyName, id);
		}
		return null;
	}

	protected void clearShowParentChildListeners() {
		showParentChildListeners.clear();
	}

	public boolean isMainObject() {
		return mainObject;
	}

	public void setAsMainObject(boolean main){
        mainObject = main;
    }

	/**
	 * Copies the format flags and colours to another view. Font overrides are swapped for deep
	 * copies only when this view has some; the target's list is cleared and refilled only if its
	 * model supports editable fonts. When this view has none, the target's fonts stay as they are.
	 */
	public void copy(TopView topView) {
		topView.setUseCustomFormat(useCustomFormat());
		topView.setUseDefaultColor(useDefaultColor());
		topView.setBackgroundColor(getBackgroundColor());
		topView.setForegroundColor(getForegroundColor());

		if (editableFonts.size() > 0) {
			topView.getEditableFonts().clear();
			if (topView.getModel() instanceof EditableFonts) {
				Iterator it = editableFonts.iterator();
				while (it.hasNext()) {
					FontObject next = (FontObject) it.next();
					topView.getEditableFonts().add(next.copy());
				}
			}
		}
	}

	/**
	 * The centre is derived from getBounds, e.g. location (20, 20) and size 280×320 give (160,
	 * 180).
	 */
	public Point2D getCenterPoint() {
		Rectangle2D r = getBounds();
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}
}
