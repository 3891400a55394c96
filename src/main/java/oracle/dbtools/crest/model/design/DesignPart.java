package oracle.dbtools.crest.model.design;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.StorableObject;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.util.FileUtils;
import oracle.dbtools.crest.util.GUID;

/**
 * A model of a design (relational, logical, data types): the sets of its objects, its main
 * diagram and its subviews, and how it is loaded and saved.
 */
public abstract class DesignPart extends ModelIDObject {

    protected DesignPartView mainView;
    protected DesignObjectSet subViews;
    protected Map f2tMap;
    protected Map diagramF2tMap;
    private boolean loaded = true;
    private boolean shouldBeOpen = false;
    private boolean objectListChanged = false;
    private final List errorDescriptionList = new ArrayList();
    private final List<Runnable> tasks = new ArrayList<Runnable>();
    private final IDGenerator idGenerator = new IDGenerator();

    public DesignPart() {
        // Subviews are kept as placeholders in a set owned by this part; the main view is not in
        // it.
        subViews = new DesignObjectSet(this);
        subViews.setParent(this);
        subViews.setElementDescriptor(DesignPartViewPlaceHolder.class);
    }

    @Override
    public void setDesign(Design design) {
        super.setDesign(design);
        // subViews is null if this runs before the constructor body has assigned it.
        if (subViews != null) {
            subViews.setDesign(design);
        }
    }

    /**
     * Creates a stored object of the given type ("Table", "View", ...) with its id and name.
     */
    public abstract StorableObject createObject(String objectType, String objectID, String name);

    /**
     * Folder names to the object types kept in them.
     */
    public abstract Map getFolderToTypeMap();

    /**
     * The sets whose objects are saved each in a file of their own.
     */
    public abstract List getStorableSets();

    public abstract Collection getAllTopLevelObjects();

    public abstract Note createNote();

    public abstract DesignPartView getMainView();

    protected abstract DesignPartView createDesignPartSubView(String name);

    /**
     * The sets searched by the search and report functions.
     */
    public abstract List getSearchableSets();

    /**
     * A new subview with a generated name.
     */
    public DesignPartView createDesignPartSubView() {
        return createDesignPartSubView(getName() + "_SubView"); //NOT !10n
    }

    /**
     * The main diagram followed by the subviews.
     */
    public List<DesignPartView> getAllDiagrams() {
        List<DesignPartView> list = new ArrayList<DesignPartView>();
        DesignPartView main = getMainView();
        if (main != null) {
            list.add(main);
        }
        for (Iterator it = subViews.iterator(); it.hasNext();) {
            DesignPartViewPlaceHolder ph = (DesignPartViewPlaceHolder) it.next();
            // Placeholders whose diagram is not loaded are left out.
            if (ph.getDesignPartView() != null) {
                list.add(ph.getDesignPartView());
            }
        }
        return list;
    }

    /**
     * Placeholders of the subviews showing any of the objects, with a placeholder of the main
     * diagram first when includeMain is set.
     */
    public List<DesignPartViewPlaceHolder> getAllDPVPlaceHoldersForObjects(List objects, boolean includeMain) {
        List<DesignPartViewPlaceHolder> list = new ArrayList<DesignPartViewPlaceHolder>();
        // The main diagram's placeholder is added whether or not it shows any of the objects.
        if (includeMain && getMainView() != null) {
            list.add(new DesignPartViewPlaceHolder(this, getMainView()));
        }
        for (Iterator it = subViews.iterator(); it.hasNext();) {
            DesignPartViewPlaceHolder ph = (DesignPartViewPlaceHolder) it.next();
            DesignPartView dpv = ph.getDesignPartView();
            if (dpv == null) {
                continue;
            }
            for (Iterator oit = objects.iterator(); oit.hasNext();) {
                Object obj = oit.next();
                if (obj instanceof DesignObject && dpv.getFirstViewFor((DesignObject) obj) != null) {
                    list.add(ph);
                    // Stops at the first shown object so each subview is listed once.
                    break;
                }
            }
        }
        return list;
    }

    /**
     * name when it is not used in the set, else name(2), name(3), ...
     */
    public static String getNameVersion(DesignObjectSet set, String name) {
        if (set.getByName(name) == null) {
            return name;
        }
        // Suffixes start at 2; e.g. T and T(2) taken gives T(3).
        int i = 2;
        while (set.getByName(name + "(" + i + ")") != null) {
            i++;
        }
        return name + "(" + i + ")";
    }

    /**
     * Folder names to the kinds of diagrams kept in them.
     */
    public Map getDiagramFolderMap() {
        if (diagramF2tMap == null) {
            // Built once; insertion order keeps diagram before subviews when iterated.
            diagramF2tMap = new LinkedHashMap();
            diagramF2tMap.put("diagram", "main_view"); //NOT !10n
            diagramF2tMap.put("subviews", "subview"); //NOT !10n
        }
        return diagramF2tMap;
    }

    /**
     * All objects of the storable sets.
     */
    public List getStorableDesignObjects() {
        List list = new ArrayList();
        for (Iterator it = getStorableSets().iterator(); it.hasNext();) {
            ((DesignObjectSet) it.next()).addAllElementsTo(list);
        }
        return list;
    }

    public boolean hasDirtyStorableObjects() {
        for (Iterator it = getStorableDesignObjects().iterator(); it.hasNext();) {
            if (((ModelIDObject) it.next()).isDirty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setShouldBeOpen(boolean shouldBeOpen) {
        this.shouldBeOpen = shouldBeOpen;
    }

    public boolean isObjectListChanged() {
        return objectListChanged;
    }

    public void setObjectListChanged(boolean objectListChanged) {
        this.objectListChanged = objectListChanged;
    }

    /**
     * Messages about objects that could not be loaded.
     */
    public List getErrorDescriptionList() {
        return errorDescriptionList;
    }

    /**
     * Runs the queued tasks once, in order.
     */
    public void executeTasks() {
        // Copied and cleared first, so tasks queued while these run wait for the next call. A task
        // that throws drops the rest of this batch.
        List<Runnable> run = new ArrayList<Runnable>(tasks);
        tasks.clear();
        for (Runnable task : run) {
            task.run();
        }
    }

    public void doBeforeLoad() {
        loaded = false;
    }

    public void doAfterLoad() {
        loaded = true;
    }

    public void doAfterSave() {
        setObjectListChanged(false);
    }

    /**
     * Deletes the object files in the part's folders that belong to no object of the part any
     * more.
     */
    public void synchronizeFilesMap(boolean delete) {
        String path = getStoragePath();
        // Nothing happens unless delete is set and the part has a storage path.
        if (!delete || path == null) {
            return;
        }
        Set<String> ids = new HashSet<String>();
        for (Iterator it = getStorableDesignObjects().iterator(); it.hasNext();) {
            ids.add(((ModelIDObject) it.next()).getObjectID());
        }
        for (Iterator it = getFolderToTypeMap().keySet().iterator(); it.hasNext();) {
            File folder = new File(path, (String) it.next());
            // listFiles returns null when the folder does not exist or is not a directory.
            File[] segments = folder.listFiles();
            if (segments == null) {
                continue;
            }
            for (File segment : segments) {
                // Only one level is scanned: files lying directly in a type folder and deeper
                // folders are left alone.
                File[] files = segment.isDirectory() ? segment.listFiles() : null;
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    // A file stays when its name without extension is an object id, e.g. X.xml
                    // with an object X; every other file in a segment folder is deleted.
                    if (file.isFile() && !ids.contains(FileUtils.removeExt(file.getName()))) {
                        file.delete();
                    }
                }
            }
        }
    }

    public IDGenerator getIDGenerator() {
        return idGenerator;
    }

    /**
     * Makes ids for the diagrams of a design part.
     */
    public static class IDGenerator {

        public String createNewID() {
            // A fresh GUID on every call; ids are not tracked or checked for reuse.
            return new GUID().toString();
        }
    }
}
