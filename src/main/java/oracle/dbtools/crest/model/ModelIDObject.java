/*
 * Gives model elements an identity and shared bookkeeping: a long id with a derived short form,
 * creation and change records, comment and notes text, read-only state, a lazily built map of
 * dynamic properties, links to objects in other designs and a list of objects this one depends on.
 * Ids are turned back into objects through the owning design, first by its own lookup and then
 * through its correspondence map, and parsing a stored dependency string reuses that path. Setters
 * for comment, notes, creator, changer and generator id only act while the object is writeable.
 * For repository-loaded designs, writeability follows the checkout state rather than the local
 * flag. Marking an object dirty stamps the change record with the current time and user.
 */
package oracle.dbtools.crest.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.metadata.ID_ObjectPropertyTranslator;
import oracle.dbtools.crest.model.persistence.db.RepositoryObject;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.propertymap.PropertyMap;
import oracle.dbtools.crest.util.propertymap.PropertyMapImplementation;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Subclasses supply the type name, the id prefix and how change events reach listeners; the other
 * members here have working defaults that subclasses may override.
 */
public abstract class ModelIDObject extends ModelObject
        implements PropertyMap, RepositoryObject, ID_ObjectPropertyTranslator, StorableObject {
    /**
     * Record of when and by whom the object was made, read and written through the created-by and
     * created-time accessors.
     */
    private ObjectChange creation = new ObjectChange();
    /**
     * Record of the last change; setDirty(true) refreshes both its time and its user.
     */
    private ObjectChange change = new ObjectChange();
    
    /**
     * Static switch shared by every instance: when true, isDropEnabled also requires the object to
     * be marked for generation.
     */
    public static boolean DROP_GENERATED_OBJECTS_ONLY = false;
    
    public boolean dirty = false;
    private String comment = "";
    private String notes = "";
    protected String id;
    protected String shortID;
    protected int pathID = 0;
    public static final String USER_GENERATED = "User generated";
    /**
     * Defaults to USER_GENERATED; otherwise it holds the id of the design object resolved by
     * getGenerator.
     */
    private String generatorID = USER_GENERATED;
    private Set listeners = new HashSet();
    private boolean shouldEngineer = true;
    /**
     * Stays null until the first write through getProperties, so the read-only queries below can
     * answer without allocating a map.
     */
    private PropertyMap properties;
    private boolean temporaryWriteable = false;
    private String ownerDesignName;
    private boolean existsInRepository;
    private boolean nameFixed = false;
    private String commentInRDBMS;
    private boolean markedGenerate = true;
    private boolean dropEnabled = false;
    public boolean showModal = false;
    
    private boolean shouldMerge = true;
    
    /**
     * Local read-only flag; isReadOnly ignores it while the object has a repository OID in a
     * design loaded from the database that is not currently loading.
     */
    protected transient boolean readOnly;
    private boolean showForFirstTime = false;
    
    private int numID;

    private String repositoryOID = null;
    private String repositoryOVID = null;
    private boolean checkedOut = false;
    private String checkedOutBy = "";
    private boolean checkedOutByMe = false;
    protected RepositoryObject pac_Element;
    
    protected String segmentedStorageName;
    protected String directorySegmentName = "";
    
    /**
     * Scratch buffer shared by all instances through the static getShortID; it is emptied before
     * and after each use so no text carries over between calls.
     */
    private static StringBuffer idbuf = new StringBuffer();

    private String remoteObjectID = "";
    private String remoteModelID = "";
    private String remoteDesignID = "";	
    private String remoteObjectRelativeStorageName = "";
            
    //objects this one depends on, resolved lazily from parsedDependOnString
    private List<ModelIDObject> parsedDependOnList;
    private boolean parsedForDependency = false;
    /**
     * Stored form of the dependency list, a comma-separated list of object ids, kept in step with
     * parsedDependOnList by the getter pair below.
     */
    private String parsedDependOnString;
    private boolean loadedCompletely=false;

    private boolean usedAsRemoteObject = false;
    
    private boolean restoredFromSavedDelete = false;
    
    public abstract String getObjectTypeName();

    public String getOldObjectTypeName() {
        return getObjectTypeName();
    }
    

    public String getExtendedObjectTypeName() {
        return getObjectTypeName();
    }   

    /**
     * A null comment is stored as an empty string so getComment never returns null; on a read-only
     * object the call is ignored without any signal.
     */
    public void setComment(String comment) {
        if (isWriteable()) {
            if (comment != null) {
                this.comment = comment;
            } else {
                this.comment = "";
            }
        }
    }

    public void setNotes(String notes) {
        if (isWriteable()) {
            if (notes != null) {
                this.notes = notes;
            } else {
                this.notes = "";
            }
        }
    }

    public String getComment() {
        return comment;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Null and the literal text "null" in any case both leave the previous value in place, so
     * neither can clear an existing comment.
     */
    public void setCommentInRDBMS(String comment) {
        if (comment == null || "null".equalsIgnoreCase(comment)) {
            return;
        }
        commentInRDBMS = comment;
    }

    public String getCommentInRDBMS() {
        // Returns an empty string rather than null when no comment was ever set.
        String result = commentInRDBMS;
        result = result == null ? "" : result;
        return result;
    }

    public ObjectChange getCreation() {
        return creation;
    }

    public String getCreationTime() {
        return getCreation().getTimeString();
    }

    public MDUser getCreator() {
        return getCreation().getUser();
    }

    public void setCreator(MDUser user) {
        if (isWriteable()) {
            getCreation().setUser(user);
        }
    }

    public ObjectChange getChange() {
        return change;
    }

    public MDUser getChanger() {
        return getChange().getUser();
    }

    /**
     * Users are compared by name, so a different MDUser with the same name changes nothing and
     * fires no event; user must be non-null, and so must the current changer's name.
     */
    public void setChanger(MDUser user) {
        if (isWriteable()) {
            if (!getChange().getUser().getName().equals(user.getName())) {
                getChange().setUser(user);
                fireChange(ObjectChangeEvent.CHANGER_CHANGED);
            }
        }
    }

    public String getChangeTime() {
        return getChange().getTimeString();
    }

    /**
     * When a different, non-empty id replaces an existing one, the design is told first so its
     * index can move the object from the old id to the new; the first assignment, while id is
     * still null, skips that step. The short id is recomputed afterwards in every case.
     */
    public void setObjectID(String id) {
        if (this.id != null && !this.id.equals(id) && id != null
                && !id.isEmpty() && this.getDesign() != null) {
            this.getDesign().updateDesignObjectId(this.id, id);
        }
        this.id = id;
        resetShortID();
    }

    /**
     * A null id is refilled from getObjectID, which in this class returns that same field;
     * getShortID then maps null to null.
     */
    protected void resetShortID() {
        if (this.id == null) {
            this.id = getObjectID();
        }
        this.shortID = getShortID(this.id);
    }

    //shortens a dash separated id to its leading and last parts
    public static String getShortID(String longID) {
        // Example: "a-b-c-d-e-f" (six parts) gives "a-b-f" and "a-b-c-d-e" (five parts) gives
        // "a-e"; any other part count, an empty string or null comes back unchanged.
        String result = longID;
        if (longID != null && !"".equalsIgnoreCase(longID)) {
            String[] parts = longID.split("-");
            if (parts.length == 6) {
                idbuf.setLength(0);
                idbuf.append(parts[0]).append('-').append(parts[1])
                        .append('-').append(parts[5]);
                result = idbuf.toString();
                idbuf.setLength(0);
            } else if (parts.length == 5) {
                idbuf.setLength(0);
                idbuf.append(parts[0]).append('-').append(parts[4]);
                result = idbuf.toString();
                idbuf.setLength(0);
            } else {
                result = longID;
            }
        }
        return result;
    }

    public String getObjectID() {
        return id;
    }

    /**
     * Computed on first request for objects whose short id was never set by setObjectID.
     */
    public String getShortObjectID() {
        if (this.shortID == null) {
            resetShortID();
        }
        return this.shortID;
    }

    public int getPathID() {
        return pathID;
    }

    public void setPathID(int pathID) {
        this.pathID = pathID;
    }

    public String getPathIDString() {
        return String.valueOf(getPathID());
    }

    /**
     * Goes through setObjectID, so an object already registered in a design has its design index
     * updated as well.
     */
    public String createGlobalID() {
        setObjectID(new GUID().toString());
        return getObjectID();
    }

    public String getGeneratorID() {
        return generatorID;
    }

    /**
     * Looks the generator id up in the owning design, so getDesign() must be non-null.
     */
    public DesignObject getGenerator() {
        return getDesign().getDesignObject(getGeneratorID());
    }

    public void setGeneratorID(String value) {
        if (isWriteable()) {
            generatorID = value;
        }
    }

    public abstract String getIDPrefix();

    /**
     * Only the local flag is changed; isReadOnly decides when that flag is overridden.
     */
    public void setReadOnly(boolean value) {
        if (isReadOnly() != value) {
            readOnly = value;
        }
    }

    public void setTemporaryWriteable(boolean value) {
        temporaryWriteable = value;
    }

    public boolean isTemporaryWriteable() {
        return temporaryWriteable;
    }

    public final void setReadWritable(boolean value) {
        setReadOnly(!value);
    }

    /**
     * With a repository OID in a design loaded from the database, the object is writeable only
     * when the current user holds the checkout; while the design is still loading, or without an
     * OID, the local flag applies. getDesign() must be non-null once an OID is set.
     */
    public boolean isReadOnly() {
        if (getRepositoryOID() != null && getDesign().isLoadFromDB() && !getDesign().isLoading()) {
            return !isCheckedOutByMe();
        }
        return readOnly;
    }

    public final boolean isWriteable() {
        return !isReadOnly();
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Clearing the flag leaves the change record as it was; only setting it stamps the current
     * time and the current user from MDUserFactory.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            getChange().setTimeNow();
            getChange().setUser(MDUserFactory.getInstance().getCurrentUser());
        }
    }

    /**
     * Names wrapped in double quotes, or in backslash-escaped quotes, are stored without them and
     * the quote flag is set; for example the text "Emp" with its quotes is stored as Emp. The
     * quote flag is set before the fixed-name check, so it changes even when the rename is
     * refused.
     */
    public boolean setName(String name) {
        String nname = name;
        if (nname != null) {
            if (nname.startsWith("\"") && nname.endsWith("\"")) {
                //remove quotes and set hasQuotes
                nname = nname.substring(1, nname.length() - 1);
                setNameHasQuotes(true);
            } else if(nname.startsWith("\\\"") && nname.endsWith("\\\"")) {
                //remove quotes and set hasQuotes
                nname = nname.substring(2, nname.length() - 2);
                setNameHasQuotes(true);
            }
        }
        // A fixed name blocks every rename and the method returns false.
        if (!isNameFixed()) {
            if (super.setName(nname)) {
                //It is possible that the name is not changed if the name is the
                //same as the old name
                ElementSet set = getSet();
                // Re-sorting keeps the owning set ordered after a rename; getSet returns null in
                // this class, so only subclasses that return a sortable set take this step.
                if (set != null && set.canSort()) {
                    set.sort();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Dirty is marked only on a real change, so setting the same value again leaves the change
     * record untouched.
     */
    public void setNameFixed(boolean value) {
        if (this.nameFixed != value) {
            this.nameFixed = value;
            setDirty(true);
        }
    }

    public boolean isNameFixed() {
        return nameFixed;
    }

    /**
     * Same change-only rule as setNameFixed; listeners receive a NAME_CHANGED event for this flag
     * too.
     */
    public void setShouldEngineer(boolean value) {
        if (this.shouldEngineer != value) {
            this.shouldEngineer = value;
            setDirty(true);
            fireChange(ObjectChangeEvent.NAME_CHANGED);
        }
    }

    public boolean getShouldEngineer() {
        return shouldEngineer;
    }

    protected Set getListeners() {
        return listeners;
    }

    protected abstract void fireChange(ObjectChangeEvent event);

    /**
     * Any earlier section with the same label is cut out before the new one is appended at the
     * end, so repeated calls with one label leave a single section. Like setComment, it has no
     * effect on a read-only object.
     */
    public void addReplaceLabeledComment(String label, String comment) {
        String oldComment = getComment();
        oldComment = StringUtilities.removeAllBetween(oldComment,
                StringUtilities.labeledStart(label),
                StringUtilities.labeledEnd());
        setComment(new StringBuffer(oldComment)
                .append(StringUtilities.labeledComment(label, comment))
                .toString());
    }

    public void removeLabeledComment(String label) {
        String oldComment = getComment();
        setComment(StringUtilities.removeAllBetween(oldComment,
                StringUtilities.labeledStart(label),
                StringUtilities.labeledEnd()));
    }

    public boolean isSystemObject() {
        return false;
    }

    public boolean belongsToDesign() {
        return belongsToDesign(getDesign());
    }

    public boolean shouldBeDroppedIndirectly() {
        return false;
    }

    /**
     * When the design reports current operation 5, every object counts as belonging; otherwise the
     * owner name is compared with the design's name, while setOwnerDesign and the fallback in
     * getOwnerDesignName both use the design's file name.
     */
    public boolean belongsToDesign(Design design) {
        if (design.getCurrentOperation() == 5) {
            return true;
        }
        return this.getOwnerDesignName().equals(design.getName());
    }

    /**
     * Precedence: system objects report the system design name, then a stored non-empty owner
     * name, then the current design's file name.
     */
    public String getOwnerDesignName() {
        if (isSystemObject()) {
            return Design.getSystemDesignName();
        }
        String value = ownerDesignName;
        if (value != null && !"".equals(value)) {
            return value;
        }
        return getDesign().getFileName();
    }

    /**
     * System objects ignore this, so their owner stays the system design.
     */
    public void setOwnerDesignName(String designName) {
        if (!isSystemObject()) {
            this.ownerDesignName = designName;
        }
    }

    public void setProperty(String key, String value) {
        getProperties().setProperty(key, value);
    }

    public void setOwnerDesign() {
        setOwnerDesign(getDesign());
    }

    public void setOwnerDesign(Design design) {
        setOwnerDesignName(design.getFileName());
    }

    public String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    /**
     * This and the following query methods check the field directly so that asking about
     * properties never creates the map.
     */
    public boolean hasProperty(String key) {
        if (properties == null) {
            return false;
        }
        return getProperties().hasProperty(key);
    }

    public boolean hasProperty(String key, String value) {
        if (properties == null) {
            return false;
        }
        return getProperties().hasProperty(key, value);
    }

    public void removeProperty(String key) {
        if (properties != null) {
            getProperties().removeProperty(key);
        }
    }

    /**
     * getProperties may build a map only to clear it; the field is then reset to null so the next
     * write starts with a fresh map.
     */
    public void clearProperties() {
        getProperties().clearProperties();
        properties = null;
    }

    public Iterator getPropertyNames() {
        if (properties == null) {
            return Collections.EMPTY_LIST.iterator();
        }
        return getProperties().getPropertyNames();
    }

    protected PropertyMap getProperties() {
        if (properties == null) {
            properties = new PropertyMapImplementation();
        }
        return properties;
    }

    public void setPersisted(boolean value) {
        existsInRepository = value;
    }

    public boolean getPersisted() {
        return existsInRepository;
    }

    public void remove() {
        LOGGER.error("Remove not implemented for " + getObjectTypeName());
    }

    public int getMaxNameLength() {
        return 30;
    }

    public String getFilePath() {
        return getStorageName();
    }

    public void setFilePath(String filePath) {
    }

    /**
     * With the static switch off only the object's own flag counts; with it on, both this flag and
     * markedGenerate must be true.
     */
    public boolean isDropEnabled() {
        if (!DROP_GENERATED_OBJECTS_ONLY) {
            return dropEnabled;
        } else {
            return dropEnabled && this.isMarkedGenerate();
        }
    }

    public void setDropEnabled(boolean dropEnabled) {
        this.dropEnabled = dropEnabled;
    }

    public boolean isMarkedGenerate() {
        return markedGenerate;
    }

    public void setMarkedGenerate(boolean markedGenerate) {
        this.markedGenerate = markedGenerate;
    }

    public void showPropertyDialog() {
    }

    /**
     * The first-time flag is true only while showPropertyDialog runs, and the finally block resets
     * it even if the dialog throws; in this class showPropertyDialog does nothing.
     */
    public void showPropertyDialogOnNew() {
        showForFirstTime = true;
        try {
            showPropertyDialog();
        } finally {
            showForFirstTime = false;
        }
    }

    public boolean shouldBeMerge() {
        return shouldMerge;
    }

    public void setShouldMerge(boolean shouldMerge) {
        this.shouldMerge = shouldMerge;
    }

    public boolean showForFirstTime() {
        return showForFirstTime;
    }

    public void setShowForFirstTime(boolean showForFirstTime) {
        this.showForFirstTime = showForFirstTime;
    }

    public int getNumID() {
        return numID;
    }

    public void setNumID(int numID) {
        this.numID = numID;
    }

    //RepositoryObject Implementation
    public String getRepositoryOID() {
        return repositoryOID;
    }

    public void setRepositoryOID(String repositoryOID) {
        this.repositoryOID = repositoryOID;
    }

    public String getRepositoryOVID() {
        return repositoryOVID;
    }

    public void setRepositoryOVID(String repositoryOVID) {
        this.repositoryOVID = repositoryOVID;
    }

    public boolean isCheckedOut() {
        return checkedOut;
    }

    public void setCheckedOut(boolean checkedOut) {
        this.checkedOut = checkedOut;
    }

    public String getCheckedOutBy() {
        return checkedOutBy;
    }

    public void setCheckedOutBy(String checkedOutBy) {
        this.checkedOutBy = checkedOutBy;
    }

    public boolean isCheckedOutByMe() {
        return checkedOutByMe;
    }

    public void setCheckedOutByMe(boolean checkedOutByMe) {
        this.checkedOutByMe = checkedOutByMe;
    }

    public boolean canBedeleted() {
        return true;
    }

    public RepositoryObject getPAC_Element() {
        return pac_Element;
    }

    /**
     * True when no PAC element has been attached.
     */
    public boolean isPAC_Element() {
        return getPAC_Element() == null;
    }

    public void setPAC_Element(RepositoryObject object) {
        this.pac_Element = object;
    }

    public String getCreatedBy() {
        return getCreator().getName();
    }

    public void setCreatedBy(String user) {
        getCreation().setUser(MDUserFactory.getInstance().getUser(user));
    }

    public String getChangedBy() {
        return getChanger().getName();
    }

    public void setChangedBy(String user) {
        getChange().setUser(MDUserFactory.getInstance().getUser(user));
    }

    /**
     * Creation time is written out in UTC, while getCreationTime calls getTimeString with no zone
     * argument.
     */
    public String getCreatedTime() {
        return getCreation().getTimeString("UTC");
    }

    /**
     * Null or empty text leaves the stored creation time as it is.
     */
    public void setCreatedTime(String timeString) {
        if (timeString != null && !"".equals(timeString)) {
            getCreation().setTimeString(timeString);
        }
    }

    public String getChangedTime() {
        return getChange().getTimeString("UTC");
    }

    public void setChangedTime(String timeString) {
    }
    //ID_ObjectPropertyTranslator Implementation

    public Object translateIdToObject(String propertyName, String id) {
        Design design = getDesign();
        if (design != null) {
            Object result = design.getDesignObject(id);
            if (result != null) {
                return result;
            } else { //lookup in correspondence map
                Map map = design.getCorrespondenceMap();
                if (map != null) {
                    return map.get(id);
                }
            }
        }
        return null;
    }

    /**
     * Only ModelIDObject instances yield an id; anything else, including null, gives null.
     */
    public String translateObjectToID(String propertyName, Object object) {
        if (object != null && object instanceof ModelIDObject) {
            return ((ModelIDObject) object).getObjectID();
        }
        return null;
    }

    //StorableObject Implementation
    public String getStoragePath() {
        return null;
    }

    public String getStorageName() {
        return null;
    }

    /**
     * Falls back to getStorageName, which returns null in this class, until a segmented name is
     * set.
     */
    public String getSegmentedStorageName() {
        if (segmentedStorageName == null) {
            return getStorageName();
        }
        return segmentedStorageName;
    }

    public void setSegmentedStorageName(String segmentedStorageName) {
        this.segmentedStorageName = segmentedStorageName;
    }

    public String getDirectorySegmentName() {
        return directorySegmentName;
    }

    public void setDirectorySegmentName(String directorySegmentName) {
        this.directorySegmentName = directorySegmentName;
    }

    public void setDirectorySegmentName(String directorySegmentName,
            boolean clear) {
        this.directorySegmentName = directorySegmentName;
    }

    /**
     * Rewrites ids through the design's correspondence map. A value with a comma after its first
     * character is split on commas; otherwise a trimmed value with an inner space is split on
     * spaces; either way the parts are rejoined with commas. Example: "A, B" where A maps to an
     * object with id X and B has no entry gives "X, B".
     */
    public String replaceIDsInValue(String value) {
        if (value == null || "".equals(value)) {
            return value;
        }
        String res = "";
        if (getDesign() != null) {
            Map map = getDesign().getCorrespondenceMap();
            if (map != null) {
                //it is a string of ids now
                StringTokenizer st = null;
                // indexOf greater than zero means a comma in the first position does not by itself
                // make the value a list.
                if (value.indexOf(',') > 0) {
                    st = new StringTokenizer(value, ",");
                } else if (value.trim().indexOf(' ') > 0) {
                    st = new StringTokenizer(value.trim(), " ");
                }
                if (st != null) {
                    boolean first = true;
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        String id = token.trim();
                        // The map key is the trimmed token, but when no replacement happens the
                        // untrimmed token is what goes into the result, keeping its spacing.
                        ModelIDObject obj = (ModelIDObject) map.get(id);
                        if (obj != null) {
                            if (obj.getObjectID() != id) {
                                token = obj.getObjectID();
                            }
                        }
                        if (first) {
                            res = token;
                            first = false;
                        } else {
                            res += "," + token;
                        }
                    }
                    return res;
                }

                //only one value
                ModelIDObject obj = (ModelIDObject) map.get(value);
                if (obj != null) {
                    String newID = obj.getObjectID();
                    return newID;
                }
            }
        }
        return value;
    }

    public ElementSet getSet() {
        return null;
    }

    public boolean isDataObject() {
        return true;
    }

    /**
     * A null or empty remote id means the object is local.
     */
    public boolean isRemoteObject() {
        return remoteObjectID != null && !"".equalsIgnoreCase(remoteObjectID);
    }

    public String getRemoteObjectID() {
        return remoteObjectID;
    }

    public void setRemoteObjectID(String remoteObjectID) {
        this.remoteObjectID = remoteObjectID;
    }

    public String getRemoteModelID() {
        return remoteModelID;
    }

    public void setRemoteModelID(String remoteModelID) {
        this.remoteModelID = remoteModelID;
    }

    /**
     * Requires a design; when it has no storage path for the remote design, only the relative name
     * is returned.
     */
    public String getRemoteObjectStorageName() {
        String dpath = this.getDesign().getDesignStoragePath(getRemoteDesignID());
        if (dpath != null) {
            return dpath + getRemoteObjectRelativeStorageName();
        }
        return this.getRemoteObjectRelativeStorageName();
    }

    public int getSearchDockableIdSequence() {
        return 0;
    }

    public void closeAllSearchDockables() {
    }

    public String getRemoteDesignID() {
        return remoteDesignID;
    }

    public void setRemoteDesignID(String remoteDesignID) {
        this.remoteDesignID = remoteDesignID;
    }

    public String getRemoteObjectRelativeStorageName() {
        return remoteObjectRelativeStorageName;
    }

    public void setRemoteObjectRelativeStorageName(String remoteObjectRelativeStorageName) {
        this.remoteObjectRelativeStorageName = remoteObjectRelativeStorageName;
    }

    /**
     * Strips the design's storage path from the front of the segmented storage name, returning
     * null when the name does not start with it. Example: path "/d/" and name "/d/tables/t.xml"
     * give "tables/t.xml". Both values must be non-null.
     */
    public String getRelativeStorageName() {
        String dpath = this.getDesign().getStoragePath();
        String stName = this.getSegmentedStorageName();
        if (stName.indexOf(dpath) == 0) {
            return stName.substring(dpath.length());
        }
        return null;
    }

    /**
     * When the source is itself a remote copy, its remote ids are copied so this object points at
     * the same origin rather than at the copy. Otherwise the source becomes the origin; the first
     * time that happens it is flagged as used remotely and marked dirty, which stamps its change
     * record.
     */
    public void setAllRemoteObjectIDsAndPath(ModelIDObject remoteObject) {
        if (remoteObject.isRemoteObject()) {
            this.setRemoteObjectID(remoteObject.getRemoteObjectID());
            this.setRemoteModelID(remoteObject.getRemoteModelID());
            this.setRemoteDesignID(remoteObject.getRemoteDesignID());
            this.setRemoteObjectRelativeStorageName(remoteObject.getRemoteObjectRelativeStorageName());
        } else {
            this.setRemoteObjectID(remoteObject.getObjectID());
            this.setRemoteModelID(remoteObject.getModelID());
            this.setRemoteDesignID(remoteObject.getDesign().getObjectID());
            this.setRemoteObjectRelativeStorageName(remoteObject.getRelativeStorageName());
            if (!remoteObject.isUsedAsRemoteObject()) {
                remoteObject.setUsedAsRemoteObject(true);
                if (!remoteObject.isDirty()) {
                    remoteObject.setDirty(true);
                }
            }
        }
    }

    /**
     * Does nothing when this object is local, leaving the target's remote fields as they were.
     */
    public void copyAllRemoteObjectIDsAndPath(ModelIDObject target) {
        if (this.isRemoteObject()) {
            target.setRemoteObjectID(this.getRemoteObjectID());
            target.setRemoteModelID(this.getRemoteModelID());
            target.setRemoteDesignID(this.getRemoteDesignID());
            target.setRemoteObjectRelativeStorageName(this.getRemoteObjectRelativeStorageName());
        }
    }

    public String getModelID() {
        return null;
    }

    /**
     * The target's properties are cleared first, so afterwards it holds exactly this object's
     * properties that have non-null values.
     */
    public void copyDynamicProperties(ModelIDObject obj) {
        obj.clearProperties();
        Iterator it = this.getPropertyNames();
        while (it.hasNext()) {
            String propName = (String) it.next();
            String value = this.getProperty(propName);
            if (value != null) {
                obj.setProperty(propName, value);
            }
        }
    }

    /**
     * Parsing runs whenever the list is empty, so a stored string that resolves to no objects is
     * parsed again on every call; ids are resolved through this object's translateIdToObject.
     */
    public List<ModelIDObject> getParsedDependOnList() {
        if (parsedDependOnList == null) {
            parsedDependOnList = new ArrayList<ModelIDObject>();
        }
        if (parsedDependOnList.size() == 0) {
            parseInlineIdList(parsedDependOnString, parsedDependOnList, this);
        }
        return parsedDependOnList;
    }

    public boolean isParsedForDependency() {
        return parsedForDependency;
    }

    public void setParsedForDependency(boolean parsedForDependency) {
        this.parsedForDependency = parsedForDependency;
    }

    /**
     * While the list holds objects, the string is regenerated from their current ids, so an id
     * changed after parsing is reflected; with an empty list the stored string is returned as is.
     */
    public String getParsedDependOnString() {
        if (parsedDependOnList != null && parsedDependOnList.size() > 0) {
            parsedDependOnString = getInlineIdList(parsedDependOnList);
        }
        return parsedDependOnString;
    }

    public void setParsedDependOnString(String parsedDependOnString) {
        this.parsedDependOnString = parsedDependOnString;
    }

    /**
     * An empty list gives null, not an empty string; objects with ids X and Y give "X,Y".
     */
    public static String getInlineIdList(List<ModelIDObject> list) {
        if (list.size() > 0) {
            boolean first = true;
            StringBuffer sb = new StringBuffer();
            for (ModelIDObject obj : list) {
                if (!first) {
                    sb.append(',');
                } else {
                    first = false;
                }
                sb.append(obj.getObjectID());
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Ids are not trimmed before lookup, and ids that resolve to nothing are dropped without
     * notice, so the list can end up shorter than the id string. Null or empty input adds nothing.
     */
    public static void parseInlineIdList(String idlist, List<ModelIDObject> list, ModelIDObject idTranslator) {
        if (idlist != null && !"".equals(idlist)) {
            String[] ids = idlist.split(",");
            if (ids.length == 0) {
                ids = idlist.split(" ");
            }
            for (int i = 0; i < ids.length; i++) {
                ModelIDObject obj = (ModelIDObject) idTranslator.translateIdToObject("parsedDependOnID", ids[i]);
                if (obj != null) {
                    list.add(obj);
                }
            }
        }
    }

    public String getFormatedName(NameValidator sd) {
        return getFormatedName(sd, false);
    }

    /**
     * The name is wrapped in double quotes when asked, when it was quoted on input, or when the
     * validator rejects it; sd must be non-null.
     */
    public String getFormatedName(NameValidator sd, boolean quoted) {
        String fname = getName();
        if (quoted || getNameHasQuotes() || !sd.isValidName(fname)) {
            return "\"" + fname + "\"";
        } else {
            return fname;
        }
    }
    
    public boolean isLoadedCompletely() {
        return loadedCompletely;
    }

    public void setLoadedCompletely(boolean loadedCompletely) {
        this.loadedCompletely = loadedCompletely;
    }

    public boolean isUsedAsRemoteObject() {
        return usedAsRemoteObject;
    }

    public void setUsedAsRemoteObject(boolean usedAsRemoteObject) {
        this.usedAsRemoteObject = usedAsRemoteObject;
    }

    public boolean isRestoredFromSavedDelete() {
        return restoredFromSavedDelete;
    }

    public void setRestoredFromSavedDelete(boolean restoredFromSavedDelete) {
        this.restoredFromSavedDelete = restoredFromSavedDelete;
    }
    


    private static final Logger LOGGER = new Logger(ModelIDObject.class);
}
