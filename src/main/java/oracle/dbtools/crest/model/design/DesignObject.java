package oracle.dbtools.crest.model.design;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.ObjectListener;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;

/**
 * An object of a design part (table, entity, domain, ...). Objects kept directly in a design
 * part set are design level objects: the design finds them by id and each is saved in a file of
 * its own below the design part's folder.
 */
public abstract class DesignObject extends ModelIDObject implements ObjectListener {

    /**
     * Folder segment used for objects that were not loaded from a segment folder.
     */
    public static final String DEFAULT_SEGMENT = "seg_0"; //NOT !10n

    /**
     * Set only while the part has a design; otherwise getDesign keeps falling back to the part's
     * design.
     */
    private DesignPart designPart;
    private final List<ObjectListener> objectListeners = new ArrayList<ObjectListener>();
    private TopView topView;
    private boolean noBackgroundColor = false;
    private boolean noForegroundColor = false;

    public DesignObject() {
    }

    public DesignObject(DesignPart designPart) {
        setDesignPart(designPart);
    }

    public DesignPart getDesignPart() {
        return designPart;
    }

    public void setDesignPart(DesignPart designPart) {
        this.designPart = designPart;
        if (designPart != null && designPart.getDesign() != null) {
            setDesign(designPart.getDesign());
        }
    }

    public String getDesignPartId() {
        return designPart == null ? null : designPart.getObjectID();
    }

    @Override
    public Design getDesign() {
        // An object with no design of its own uses its part's design, so it follows a part that is
        // attached to a design later.
        if (design == null && designPart != null) {
            return designPart.getDesign();
        }
        return design;
    }

    /**
     * True for objects the design registers by id; objects inside other objects return false.
     */
    public boolean isDesignLevelAccessibleObject() {
        return true;
    }

    /**
     * True when removing the object leaves storage properties behind that must be deleted too.
     */
    public boolean hasProxyToDelete() {
        return false;
    }

    public void addObjectListener(ObjectListener listener) {
        // Null and a listener already present are ignored, so each listener is told once per
        // change.
        if (listener != null && !objectListeners.contains(listener)) {
            objectListeners.add(listener);
        }
    }

    public void removeObjectListener(ObjectListener listener) {
        objectListeners.remove(listener);
    }

    @Override
    protected void fireChange(ObjectChangeEvent event) {
        // With no listeners the per-object event is never built.
        if (objectListeners.isEmpty()) {
            return;
        }
        ObjectChangeEvent ev = event.forObject(this);
        // Iterates a copy so a listener may add or remove listeners while being told without
        // breaking the loop.
        for (ObjectListener listener : new ArrayList<ObjectListener>(objectListeners)) {
            listener.changed(this, ev);
        }
    }

    @Override
    public boolean setName(String name) {
        boolean changed = super.setName(name);
        // Listeners hear only of real renames; setting the same name fires nothing.
        if (changed) {
            fireChange(ObjectChangeEvent.NAME_CHANGED);
        }
        return changed;
    }

    @Override
    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
        // Only marking dirty notifies; clearing the flag after a save is silent.
        if (dirty) {
            fireChange(ObjectChangeEvent.CHANGED);
        }
    }

    /**
     * Called when an object this one listens to changes; objects that follow others override
     * it.
     */
    @Override
    public void changed(DesignObject object, ObjectChangeEvent event) {
    }

    public void setTopView(TopView topView) {
        this.topView = topView;
    }

    public boolean getNoBackgroundColor() {
        return noBackgroundColor;
    }

    public void setNoBackgroundColor(boolean noBackgroundColor) {
        this.noBackgroundColor = noBackgroundColor;
    }

    public boolean getNoForegroundColor() {
        return noForegroundColor;
    }

    public void setNoForegroundColor(boolean noForegroundColor) {
        this.noForegroundColor = noForegroundColor;
    }

    /**
     * The diagrams of the design part that show this object.
     */
    public List<DesignPartView> getAffectedDPVs() {
        List<DesignPartView> list = new ArrayList<DesignPartView>();
        if (designPart != null) {
            for (Iterator it = designPart.getAllDiagrams().iterator(); it.hasNext();) {
                DesignPartView dpv = (DesignPartView) it.next();
                if (dpv.getFirstViewFor(this) != null) {
                    list.add(dpv);
                }
            }
        }
        return list;
    }

    /**
     * The first view of this object on the diagram, or null.
     */
    public TopView getFirstViewForDPV(DesignPartView dpv) {
        return dpv == null ? null : dpv.getFirstViewFor(this);
    }

    /**
     * Adds a view of this object to every diagram of the design part that shows the objects it
     * connects or belongs to.
     */
    public void addToAllDPVs() {
        if (designPart != null) {
            for (Iterator it = designPart.getAllDiagrams().iterator(); it.hasNext();) {
                ((DesignPartView) it.next()).addViewFor(this);
            }
        }
    }

    /**
     * The objects whose views a view of this object connects; empty for objects drawn on their
     * own.
     */
    public List<DesignObject> getConnectedObjects() {
        return new ArrayList<DesignObject>();
    }

    /**
     * Copies the name, comments, notes and dynamic properties to the target.
     */
    public void copy(DesignObject target) {
        // The object id is not copied. Renaming the target fires its own NAME_CHANGED when the
        // name differs.
        target.setName(getName());
        target.setComment(getComment());
        target.setCommentInRDBMS(getCommentInRDBMS());
        target.setNotes(getNotes());
        target.setNameHasQuotes(getNameHasQuotes());
        copyDynamicProperties(target);
    }

    /**
     * Takes the object out of the set holding it and out of the design.
     */
    @Override
    public void remove() {
        // Order matters: out of the parent set, then out of the design, and REMOVED last, so
        // listeners see an object already gone. The design removal also runs when the parent is
        // not a DesignObjectSet.
        Object parent = getParent();
        if (parent instanceof DesignObjectSet) {
            ((DesignObjectSet) parent).remove(this);
        }
        if (getDesign() != null && isDesignLevelAccessibleObject()) {
            getDesign().removeDesignObject(this);
        }
        fireChange(ObjectChangeEvent.REMOVED);
    }

    /**
     * The folder of the design part that holds objects of this type.
     */
    public String getStorageFolder() {
        if (designPart != null) {
            Map f2t = designPart.getFolderToTypeMap();
            if (f2t != null) {
                for (Iterator it = f2t.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Type names match ignoring case; if two folders map to the same type, the
                    // first in the map's iteration order wins.
                    if (getObjectTypeName() != null && getObjectTypeName().equalsIgnoreCase((String) entry.getValue())) {
                        return (String) entry.getKey();
                    }
                }
            }
        }
        return null;
    }

    /**
     * partPath/folder/segment/objectID.xml for a design level object; null for others.
     */
    @Override
    public String getStorageName() {
        if (designPart == null || !isDesignLevelAccessibleObject()) {
            return null;
        }
        String path = designPart.getStoragePath();
        String folder = getStorageFolder();
        if (path == null || folder == null) {
            return null;
        }
        String segment = getDirectorySegmentName();
        // Null or empty segment falls back to seg_0; e.g. path P, folder F, id X gives
        // P/F/seg_0/X.xml with the platform separator.
        if (segment == null || segment.isEmpty()) {
            segment = DEFAULT_SEGMENT;
        }
        return new File(new File(new File(path, folder), segment), getObjectID() + ".xml").getPath(); //NOT !10n
    }

    @Override
    public String getStoragePath() {
        return designPart == null ? null : designPart.getStoragePath();
    }

    @Override
    public String getModelID() {
        // The model id is the part's id, null while the object has no part.
        return getDesignPartId();
    }

    private boolean deprecated = false;

    /**
     * Whether the object is marked as no longer to be used (diagrams show it struck through).
     */
    public boolean isDeprecated() {
        return deprecated;
    }
}
