/*
 * Holds the root of a data model: a registry of design objects keyed by ID, plus lazily built
 * child containers for the logical, relational and data-type models, domains, database sites, mask
 * templates, sensitive types and policy sets. Objects enter the registry through addDesignObject
 * and are found again through getDesignObject, which resolves local IDs of the form "owner#local"
 * through their owning top-level object. The currentOperation field is shared state: while it is
 * CURRENT_OPERATION_EXPORT_TO, the file name, path and shouldExport methods answer from the export
 * fields and maps instead of the normal ones. Data type factories and comparator filter lists are
 * cached per key, so repeated calls return the same instance.
 */
package oracle.dbtools.crest.model.design;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.crest.model.ChangeRequest;
import oracle.dbtools.crest.model.MDPreferences;
import oracle.dbtools.crest.model.MaskTemplateSet;
import oracle.dbtools.crest.model.Messages;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.SensitiveTypeSet;
import oracle.dbtools.crest.model.TSDPPolicySet;
import oracle.dbtools.crest.model.TSDPSubPolicySet;
import oracle.dbtools.crest.model.datatype.MDDataTypeFactory;
import oracle.dbtools.crest.model.datatype.oracle.v10g.MDDataTypeFactoryOraclev10g;
import oracle.dbtools.crest.model.datatype.oracle.v12c.MDDataTypeFactoryOraclev12c;
import oracle.dbtools.crest.model.datatype.oracle.v20c.MDDataTypeFactoryOraclev20c;
import oracle.dbtools.crest.model.datatype.oracle.v9i.MDDataTypeFactoryOraclev9i;
import oracle.dbtools.crest.model.design.compare.CompareModelToModel;
import oracle.dbtools.crest.model.design.datatypes.DataTypesDesign;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.RelationalDesignSet;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSSiteSet;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.RDBMSTypeSet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;
import oracle.dbtools.crest.model.design.storage.oracle.v20c.StorageDesignOraclev20c;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.crest.util.options.namingstandards.NamingStandardRule;

/**
 * Root model object; the constructor passes itself to setDesign, so inherited code that reads the
 * design reference, such as createRDBMSSite, sees this same instance.
 */
public class Design extends ModelIDObject {
    static final public String TYPE_NAME = "Design";
    /**
     * Values for currentOperation; only EXPORT_TO changes behaviour in this class, redirecting
     * getFileName, getDesignPath, shouldExportFull and shouldExport to export state.
     */
    static final public int CURRENT_OPERATION_NONE = -1;
	static final public int CURRENT_OPERATION_OPEN = 1;
	static final public int CURRENT_OPERATION_CLOSE = 2;
	static final public int CURRENT_OPERATION_SAVE = 3;
	static final public int CURRENT_OPERATION_SAVE_AS = 4;
	static final public int CURRENT_OPERATION_EXPORT_TO = 5;
    
    private static final String SYSTEM_DESIGN = "System";
    
    private MaskTemplateSet maskTemplateSet = null;
    private SensitiveTypeSet sensitiveTypeSet = null;
    private TSDPPolicySet tsdpPolicySet;
    private TSDPSubPolicySet tsdpSubPolicySet;
    
    public static String dmInternalsDistDir;
    
    private boolean compressedDesign = false;
    /**
     * Static and shared by every design; getSettings and loadDefaultDomains treat null or an empty
     * string as "not set".
     */
    public static String systemTypesDir = "";
    public static String settingsFileName = "";
    private boolean capitalNames;
    private boolean importing;
    private String designId;
    /**
     * Starts equal to the constant returned by getVersion and only differs after setLoadedVersion
     * is called.
     */
    private float loadedVersion = 3.5f;
    private List designStorageDescriptors;
    private List defaultDBSites;
	private List designLevelDBSites;
    private List defaultDomains;
    private List designLevelDomains;
    /**
     * Static, so one type set is shared by all designs; it is built on the first call to
     * getDefaultRDBMSTypeSet.
     */
    private static RDBMSTypeSet defauttRdbmsTypeSet;
    private RDBMSSiteSet rdbmsSiteSet = null;
	private DomainSet domainSet;
    
	/**
	 * Registry of design objects by ID; a TreeMap keeps the IDs sorted. Local IDs containing '#'
	 * are looked up here first and otherwise through the object registered under the part before
	 * '#'.
	 */
	private final Map idMap = new TreeMap<String, DesignObject>();
	  
    private Map correspondenceMap;
    
    private RelationalDesignSet pdesignSet;
    
    // This flag indicates that this design has been created on the fly.
	private boolean newDesign;
	
	private boolean applyNameSubstitution;
	
	private boolean loadFromDB = false;
    
    private boolean loading;
    
    
    private boolean applyNameStandardization;
    
    private boolean usePreferredAbbreviation = false;

	private boolean cleaning;
	private boolean closing;
	
	private boolean propagatePKChahges;
	private boolean engineerCoordinates;
	private boolean engineerGenerated;
	private String oldDesignPath = null;
    /**
     * IDs of removed objects that report a proxy to delete; an ID leaves the list again when its
     * object is re-registered through addDesignObject.
     */
    private List tempProxiesToDelete = new ArrayList();

	/**
	 * Starts at CURRENT_OPERATION_NONE, so the normal file name and path are used until an
	 * operation code is set.
	 */
	private int currentOperation = CURRENT_OPERATION_NONE;
	private String fileName;
	/**
	 * Export counterparts of fileName and designPath, returned only while currentOperation is
	 * CURRENT_OPERATION_EXPORT_TO.
	 */
	private String exportFileName = "";
	private String designPath = "";
	private String exportDesignPath = "";
	private String sysTypesPath;
	
	private LogicalDatatypeSet logicalDatatypeSet;

    private LogicalDesign logicalDesign;

    private DataTypesDesign dataTypesDesign;
    
    MDPreferences preferences = MDPreferences.getDefaultInstance();

    private RelationalDesign relationalDesign;
    
    public static boolean USE_DROP_DEPENDENCY = true;

    private boolean oldRepositoryType;
    
    /**
     * Persistence mode codes; both the chosen and the loaded mode default to
     * PERS_MODEL_IN_MANY_FILES.
     */
    public static int PERS_MODEL_IN_ONE_FILE = 2;
    public static int PERS_MODEL_IN_MANY_FILES = 1;
    public static int PERS_MODEL_MIXED_MODE = 3;
    private int modelPersistence = PERS_MODEL_IN_MANY_FILES;
    private int loadedModelPersistence = PERS_MODEL_IN_MANY_FILES;
    
    /**
     * A HashSet, so adding the same listener twice keeps one entry.
     */
    private final Set listeners = new HashSet();

    /**
     * Filter lists keyed by comparator class name; storage lists use the same name with "Storage"
     * appended, so both kinds share this map.
     */
    private final TreeMap<String, List> comparatorFilterListMap = new TreeMap<String, List>();
    private final TreeMap<String, List> dynamicPropsFilterListMap = new TreeMap<String, List>();

    public static boolean DROP_GENERATED_OBJECTS_ONLY = true;
    private Settings settings;
    private String unloadDirectory = "";
    /**
     * Fallback formats returned by the getEng*Format getters when the matching eng* field has been
     * set to an empty string.
     */
    private String defDateFormat = "YYYY/MM/DD HH24:MI:SS";
    private String defTimestampFormat = "YYYY/MM/DD HH24:MI:SS.FF";
    private String defTimestampWTZFormat = "YYYY/MM/DD HH24:MI:SS.FFTZH:TZM";

    private String engDateFormat = "YYYY/MM/DD HH24:MI:SS";
    private String engTimestampFormat = "YYYY/MM/DD HH24:MI:SS.FF";
    private String engTimestampWTZFormat = "YYYY/MM/DD HH24:MI:SS.FFTZH:TZM";
    private CompareModelToModel modelComparator;
    private NamingStandardRule namingRule;
    private boolean dmDesktopDesign = false;
    private boolean tempVar = false;
    
    /**
     * Factory cache keyed by RDBMSType; being a TreeMap, its keys must be mutually comparable.
     */
    protected Map dtFactoryInstances = new TreeMap();

    public Design()
	{
		// Delegates to the two-argument constructor, so every design starts as new and already
		// owns its relational model set.
		this(null, true);
	}

    public Design(Design oldDesign, boolean hidden)
	{
	    // Marks the design as new before anything else, so setDirty(true) calls made during
	    // construction are ignored.
	    newDesign = true;
        
        createRelationalDesignSet();
      
		setDesign(this);
	}
	
    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }
    @Override
    public String getIDPrefix() {
        return TYPE_NAME;
    }
    
	public static String getSystemDesignName() { return SYSTEM_DESIGN; }
	
    /**
     * While exporting, returns exportFileName even if it is empty. Otherwise, the first call with
     * no file name copies getName() and caches it, so a later rename via setName does not change
     * the file name; setFileName is the way to change both together.
     */
    public String getFileName()
	{
	    if (currentOperation == CURRENT_OPERATION_EXPORT_TO) return exportFileName;
	    if (fileName == null) {
	    	fileName = getName();
	    }
		return fileName;
	}
	
	
	
	public int getModelPersistence() {
        return modelPersistence;
    }

    public void setModelPersistence(int modelPersistence) {
        this.modelPersistence = modelPersistence;
    }

    public boolean isCapitalNames() {
        return capitalNames;
    }

    public void setCapitalNames(boolean capitalNames) {
        this.capitalNames = capitalNames;
    }

    public String getDesignID() {
        return designId;
    }

    public void setDesignID(String designId) {
        this.designId = designId;
    }

    /**
     * Creates a site with an empty name in the site set, building the default site set first if
     * needed.
     */
    public RDBMSSite createRDBMSSite() {
        return getRDBMSSiteSet().createSite("", design);
    }

	/**
	 * Creates and returns the list for storing default database sites.
	 */
	public List getDefaultRDBMSSites() {
		if (defaultDBSites == null) {
			defaultDBSites = new ArrayList();
		}
		return defaultDBSites;
	}

	/**
	 * Lazily creates the list and always returns that same instance, so callers add design-level
	 * sites to it directly.
	 */
	public List getDL_RDBMSSites() {
        if (designLevelDBSites == null) {
            designLevelDBSites = new ArrayList();
        }
        return designLevelDBSites;
    }

	/**
	 * Creates and returns the list for storing default domains.
	 */
	public List getDefaultDomainsList() {
		if (defaultDomains == null) {
			defaultDomains = new ArrayList();
		}
		return defaultDomains;
	}
	
	
	/**
	 * Goes through getDomainSet, so the first domain created also triggers creation of the set and
	 * its unknown domain.
	 */
	public Domain createDomain() {
    	return getDomainSet().createDomain();
	}

	/**
	 * Uses the general registry lookup; returns null when the ID is unknown and fails with
	 * ClassCastException if the ID belongs to a non-domain object.
	 */
	public Domain getDomainByID(String id) {
	    return (Domain) getDesignObject(id);
	}

	public void sortDomains() {
		getDomainSet().sort();
	}
	/**
	 * Same lazy pattern as the other lists: created once, then the same mutable list is returned.
	 */
	public List getDL_DomainsList(){
	    if (designLevelDomains == null) {
	    	designLevelDomains = new ArrayList();
	    }
		return designLevelDomains;
	}

	/**
	 * Binds the request to the logical model, creating that model if it does not exist yet.
	 */
	public ChangeRequest createChangeRequest() {
    	ChangeRequest changeRequest = new ChangeRequest(getLogicalDesign());
    	changeRequest.setDesign(this);
		return changeRequest;
	}
	
	/**
	 * The constructor always fills pdesignSet, so in this code the null branch is only a fallback.
	 */
	public RelationalDesignSet getRelationalDesigns() {
	    if (pdesignSet == null){
	        pdesignSet = new RelationalDesignSet(this);
	        pdesignSet.setDesign(getDesign());
	    }
		return pdesignSet;
	}

    /**
     * The six types are added newest first, and the set is built once and reused by every caller.
     */
    public static RDBMSTypeSet getDefaultRDBMSTypeSet() {
        
        if (defauttRdbmsTypeSet == null) {
            defauttRdbmsTypeSet = new RDBMSTypeSet();
            defauttRdbmsTypeSet.add(StorageDesignOraclev20c.RDBMS_TYPE);
            defauttRdbmsTypeSet.add(StorageDesignOraclev12cR2.RDBMS_TYPE);
            defauttRdbmsTypeSet.add(StorageDesignOraclev12c.RDBMS_TYPE);
            defauttRdbmsTypeSet.add(StorageDesignOraclev11g.RDBMS_TYPE);
            defauttRdbmsTypeSet.add(StorageDesignOraclev10g.RDBMS_TYPE);
            defauttRdbmsTypeSet.add(StorageDesignOraclev9i.RDBMS_TYPE);
        }
        return defauttRdbmsTypeSet;
    }

	/**
	 * The site set is replaced by a new one with the six default sites when it is missing, or when
	 * it is empty and was not loaded from a repository. Example: an existing set with 0 sites and
	 * isLoadFromRepository() false gives empty = true, so a fresh set with 6 sites is returned;
	 * the same empty set loaded from a repository is kept as is.
	 */
	public RDBMSSiteSet getRDBMSSiteSet() {
	    boolean empty = (rdbmsSiteSet != null && rdbmsSiteSet.size() == 0);
	    if (rdbmsSiteSet != null && rdbmsSiteSet.isLoadFromRepository()) {
	        empty = false;
	    }
        
        if (rdbmsSiteSet == null || empty) {
	        rdbmsSiteSet = new RDBMSSiteSet(this);
            rdbmsSiteSet.add(StorageDesignOraclev20c.RDBMS_SITE);
	        rdbmsSiteSet.add(StorageDesignOraclev12cR2.RDBMS_SITE);
	        rdbmsSiteSet.add(StorageDesignOraclev12c.RDBMS_SITE);
	        rdbmsSiteSet.add(StorageDesignOraclev11g.RDBMS_SITE);
	        rdbmsSiteSet.add(StorageDesignOraclev10g.RDBMS_SITE);
	        rdbmsSiteSet.add(StorageDesignOraclev9i.RDBMS_SITE);
	    }
		return rdbmsSiteSet;
	}

	/**
	 * On first use the domain set gets an unknown domain before anything else, so callers can
	 * always fall back to it.
	 */
	public DomainSet getDomainSet() {
		if (domainSet == null) {
			domainSet = new DomainSet(null);
			domainSet.setDesign(this);
			domainSet.setName("Domains");
			domainSet.createUnknownDomain();
			domainSet.setParent(this);
		}
		return domainSet;
	}

	public static final String getRelationalModelsSetName(){
	    return "Relational Models";
	}
	
	/**
	 * Called from the constructor. addRelationalDesign casts createElement results to
	 * RelationalDesign, so this set is expected to produce that type.
	 */
	private void createRelationalDesignSet() {
        pdesignSet = new RelationalDesignSet(this); 
        pdesignSet.setName(getRelationalModelsSetName());
        pdesignSet.setElementDescriptor(RelationalDesign.class);
        pdesignSet.setDesign(this);
        pdesignSet.setParent(this);  
	}

    /**
     * Precondition: the object must be design-level accessible, otherwise a RuntimeException is
     * thrown. A missing ID is replaced by a new global ID; if the ID is still null or empty the
     * object is not registered. Registering an ID that is already present replaces the earlier
     * object.
     */
    public void addDesignObject(DesignObject object) {
        if (!object.isDesignLevelAccessibleObject() ) {
            throw new RuntimeException ("trying to add object that is not design level accessible.");
        }
        registerAndAssignIDIfNull(object);
      	String id = object.getObjectID();
      	if (id == null || id.isEmpty()) {
        	return;
      	}
        idMap.put(object.getObjectID(), object);
        // A re-added object no longer needs its proxy removed, so its ID is taken off the pending
        // list.
        if (object.hasProxyToDelete() && tempProxiesToDelete.contains(object.getObjectID())) {
            tempProxiesToDelete.remove(object.getObjectID());
        }
       
    }


    /**
     * Null objects and objects without an ID are ignored. The contains check keeps each pending
     * proxy ID in the list at most once, however often the object is removed.
     */
    public void removeDesignObject(DesignObject object) {
        if (object != null) {
        	if (object.getObjectID() != null) {
        		if (object.hasProxyToDelete() && !tempProxiesToDelete.contains(object.getObjectID())) {
        		    tempProxiesToDelete.add(object.getObjectID());
        		}
        		idMap.remove(object.getObjectID());
        	}
         }
    }

	/**
	 * Only objects whose ID is null or empty receive an ID, so existing IDs are never overwritten
	 * here.
	 */
	private void registerAndAssignIDIfNull(DesignObject object) {
    
    	String id = object.getObjectID();
        if (id == null || id.isEmpty()) {
        
            String nid = object.createGlobalID();
            object.setObjectID(nid);
        }
    
    }
        
    /**
     * Resolution order for "T1#C5": first the registry under "T1#C5"; if absent, the object under
     * "T1"; a ContainerObject answers through getLocalObject, a StructuredType through its
     * elements and then its methods; any other owner gives null. IDs without '#' are a direct
     * registry lookup, and null or empty IDs give null.
     */
    public DesignObject getDesignObject(final String id) {        
        DesignObject top = null;
        if ((id != null) && !id.isEmpty()) {
        	if (id.indexOf('#') > -1) {
        		// id is a local design object ID of a sub-object; e.g. referenced columns
                top = getTopDesignObject(id);
                if (top != null) {
                    return top;
                }
                // otherwise look the sub-object up in its owning top level object
                top = getTopDesignObject(getTopDesignObjectId(id));
                if (top != null) {
                    if (top instanceof ContainerObject) {
                        return ((ContainerObject) top).getLocalObject(id);
                    }
                    if (top instanceof StructuredType) {
                    	// Methods are searched only when no element matches; if neither matches,
                    	// the null result is passed back.
                    	Object elm = ((StructuredType) top).getElementByID(id);
                        if (elm == null) {
                            elm = ((StructuredType) top).getMethodByID(id);
                        }
                        return (DesignObject) elm;
                    }
                    return null;
                } 
                return null;
            } else {
        		return getTopDesignObject(id);
            }
        }
        return null;
    }


    
    /**
     * Moves the registry entry from oldId to newId; a null or empty newId removes the entry
     * without re-adding it. If oldId is not registered but contains '#', the owner, cast to
     * ContainerObject, is asked to rename its local object instead.
     */
    public void updateDesignObjectId(String oldId, String newId) {
        if (oldId == null || "".equalsIgnoreCase(oldId)) {
            return;
        }
        Object object = idMap.get(oldId);
        if (object != null) {
            idMap.remove(oldId);
            if (newId != null && !"".equalsIgnoreCase(newId)) {
                idMap.put(newId, object);
            }
        } else {
            if (oldId.indexOf('#') > -1) {
                //try for local object 
                ContainerObject top = (ContainerObject) getTopDesignObject(getTopDesignObjectId(oldId));
                if (top != null) {
                    top.updateLocalObjectId(oldId, newId);
                }
            }
        }
    }
    
    /**
     * Cuts at the first '#': "T1#C5#X" gives "T1"; an ID without '#' is returned unchanged.
     */
    public String getTopDesignObjectId(String localId) {
    	int index = -1;
    	if ((index = localId.indexOf('#')) > -1) {
    		return localId.substring(0, index);
    	}
    	return localId;
    }
    
    public DesignObject getTopDesignObject(String id) {
        return ((DesignObject) idMap.get(id));
    }

    public boolean isLoadFromDB() {
        return loadFromDB;
    }

    public void setLoadFromDB(boolean loadFromDB) {
        this.loadFromDB = loadFromDB;
    }
    
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }


	public int getCurrentOperation() {
		return currentOperation;
	}

	public void setCurrentOperation(int currentOperation) {
		this.currentOperation = currentOperation;
	}
	
	/**
	 * Returns the registry map itself, so changes made by callers affect later lookups.
	 */
	public Map getDesignObjectsMap() {
	    return idMap;
	}

	public Map getCorrespondenceMap() {
		return correspondenceMap;
	}

	public void setCorrespondenceMap(Map correspondenceMap) {
		this.correspondenceMap = correspondenceMap;
	}

	/**
	 * While the design is new, requests to mark it dirty are dropped; clearing the dirty flag
	 * always reaches the superclass.
	 */
	public void setDirty(boolean dirty) {
		if (dirty) {
		    if (isNewDesign()) {
		        return;
		    }
		}
		super.setDirty(dirty);
	}

	/**
	 * For this design's own ID the path is the canonical form of getDesignPath plus getFileName,
	 * so it follows export mode too; for other IDs it comes from the matching storage descriptor.
	 * Returns null for a null or unknown ID, a null file name, or when canonicalisation throws
	 * IOException.
	 */
	public String getDesignStoragePath(String designID) {
		if (designID != null) {
			if (designID.equals(getObjectID())) {
				try {
				    String desName = getFileName();
				    if (desName == null) {
				        return null;
				    }
					return (new File(getDesignPath(), desName).getCanonicalPath());
				} catch (IOException e) {
					return null;
				}
			}
			
			DesignStorageDesc desc = getDesignStorageDesc(designID);
			if (desc != null) {
				try {
					return (new File(desc.getDesignStoragePath()).getCanonicalPath());
				} catch (IOException e) {
					return null;
				}
			}
		}
		
		return null;
	}

	/**
	 * In export mode returns exportDesignPath; otherwise designPath, which starts as an empty
	 * string.
	 */
	public String getDesignPath() {
		if (currentOperation == CURRENT_OPERATION_EXPORT_TO) {
			return exportDesignPath;
		}
		
		return designPath;
	}

	public void setDesignPath(String designPath) {
		this.designPath = designPath;
	}

	public String getExportDesignPath() {
		return exportDesignPath;
	}

	public void setExportDesignPath(String exportDesignPath) {
		this.exportDesignPath = exportDesignPath;
	}

	/**
	 * This class is used as a container for importing designs paths.
	 */
	public static class DesignStorageDesc {
		String designID;
		String designStoragePath;
		
		public String getDesignID() {
			return designID;
		}
		
		public void setDesignID(String designID) {
			this.designID = designID;
		}
		
		public String getDesignStoragePath() {
			return designStoragePath;
		}
		
		public void setDesignStoragePath(String designStoragePath) {
			this.designStoragePath = designStoragePath;
		}
	}
	
	/**
	 * Lazily created; the same mutable list is returned on every call.
	 */
	public List getDesignStorageDescriptors() {
		if (designStorageDescriptors == null) {
			designStorageDescriptors = new ArrayList();
		}
		
		return designStorageDescriptors;
	}

	public DesignStorageDesc createDesignStorageDesc() {
		return new DesignStorageDesc();
	}
	
	/**
	 * Linear scan returning the first descriptor whose ID matches; null or empty IDs always give
	 * null.
	 */
	public DesignStorageDesc getDesignStorageDesc(String designID) {
		if (designID != null && !"".equals(designID)) {
			Iterator it = getDesignStorageDescriptors().iterator();
			while(it.hasNext()){
				DesignStorageDesc desc = (DesignStorageDesc) it.next();
				if (designID.equals(desc.getDesignID())) {
					return desc;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * When a descriptor with the same ID exists, only its path is updated and the passed object is
	 * dropped, without marking the design dirty; otherwise the new descriptor is appended and the
	 * design is marked dirty.
	 */
	public void addDesignStorageDesc(DesignStorageDesc desc){
		DesignStorageDesc d = getDesignStorageDesc(desc.getDesignID());
		if (d == null){
			getDesignStorageDescriptors().add(desc);
			setDirty(true);
		}else{
		    d.setDesignStoragePath(desc.getDesignStoragePath());
		}
	}
	
	/**
	 * Unlike the other overload, an existing descriptor is left untouched. The stored path comes
	 * from getStoragePath, which has no ".dmd" suffix.
	 */
	public void addDesignStorageDesc(Design design){
		DesignStorageDesc d = getDesignStorageDesc(design.getObjectID());
		if (d == null){
			DesignStorageDesc desc = new DesignStorageDesc();
			desc.setDesignID(design.getObjectID());
			desc.setDesignStoragePath(design.getStoragePath());
			getDesignStorageDescriptors().add(desc);
			setDirty(true);
		}
	}
	
	/**
	 * @return the newDesign
	 */
	public boolean isNewDesign() {
		return newDesign;
	}

	/**
	 * @param newDesign the newDesign to set
	 */
	public void setNewDesign(boolean newDesign) {
		this.newDesign = newDesign;
	}

	
    
	protected void fireChange(ObjectChangeEvent event){
	}
	
	
	public boolean isApplyNameSubstitution() {
		return applyNameSubstitution;
	}

	public void setApplyNameSubstitution(boolean applyNameSubstitution) {
		this.applyNameSubstitution = applyNameSubstitution;
	}
    
    public void setDefaultSystemTypesPath (String sysTypesPath){
        this.sysTypesPath = sysTypesPath;
    }

    public String getDefaultSystemTypesPath(){
        return sysTypesPath;
    }
    
    /**
     * Creating the set also creates the logical model if needed, and adds an unknown type first so
     * a fallback type always exists.
     */
    public LogicalDatatypeSet getLogicalDatatypeSet() {
        if (logicalDatatypeSet == null) {
            logicalDatatypeSet = new LogicalDatatypeSet(getLogicalDesign());
            logicalDatatypeSet.setDesign(this);
            logicalDatatypeSet.createUnknownType();
            logicalDatatypeSet.setParent(this);
        }
        return logicalDatatypeSet;
    }

    public MDPreferences getPreferences() {
        return preferences;
    }
    public void setPreferences(MDPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Built on first use with a fresh GUID as its ID, so each design gets a distinct logical model
     * ID.
     */
    public LogicalDesign getLogicalDesign() {
        if (logicalDesign == null) {
            logicalDesign = new LogicalDesign();
            logicalDesign.setObjectID(new GUID().toString());
            logicalDesign.setDesign(this);
            logicalDesign.setParent(this);
            logicalDesign.setName(Messages.getString("Design.LogicalModel"));
        }
        return logicalDesign;
    }

    public boolean isUsePreferredAbbreviation() {
        return usePreferredAbbreviation;
    }

    public void setUsePreferredAbbreviation(boolean usePreferredAbbreviation) {
        this.usePreferredAbbreviation = usePreferredAbbreviation;
    }
    
    public boolean isApplyNameStandardization() {
        return applyNameStandardization;
    }

    public void setApplyNameStandardization(boolean applyNameStandardization) {
        this.applyNameStandardization = applyNameStandardization;
    }

    public boolean isCleaning() {
		return cleaning;
	}

	public void setCleaning(boolean cleaning) {
		this.cleaning = cleaning;
	}

	public boolean isClosing() {
		return closing;
	}

	public void setClosing(boolean closing) {
		this.closing = closing;
	}

    /**
     * Same lazy construction as the logical model, with its own fresh GUID and localized name.
     */
    public DataTypesDesign getDataTypesDesign() {
        if (dataTypesDesign == null) {
            dataTypesDesign = new DataTypesDesign();
            dataTypesDesign.setObjectID(new GUID().toString());
            dataTypesDesign.setDesign(this);
            dataTypesDesign.setName(Messages.getString("Design.DataTypes"));
            dataTypesDesign.setParent(this);
        }
        return dataTypesDesign;
    }

	public boolean isEngineerCoordinates() {
		return engineerCoordinates;
	}

	public void setEngineerCoordinates(boolean engineerCoordinates) {
		this.engineerCoordinates = engineerCoordinates;
	}

	public boolean isPropagatePKChahges() {
		return propagatePKChahges;
	}

	public void setPropagatePKChahges(boolean propagatePKChahges) {
		this.propagatePKChahges = propagatePKChahges;
	}

	public boolean isEngineerGenerated() {
        return engineerGenerated;
    }
    
    public void setEngineerGenerated(boolean engineerGenerated) {
        this.engineerGenerated = engineerGenerated;
    }

	 /**
	  * Creates the first relational model on demand; addRelationalDesign(null) also sets
	  * relationalDesign when it is still null.
	  */
	 public RelationalDesign getRelationalDesign() {
       if (relationalDesign == null) {
           relationalDesign  = addRelationalDesign(null); 
       }
       return relationalDesign;
   }
   
   public void setRelationalDesign(RelationalDesign design) {
       relationalDesign = design;
   }
   
   /**
    * Unlike getRelationalDesign, always makes the newly created model the current one.
    */
   public RelationalDesign addRelationalDesign() {
       RelationalDesign rdes = addRelationalDesign(null);
       relationalDesign = rdes;
       return rdes;
   }
   
   /**
    * The first model created becomes the current one. A taken name gets a numeric suffix starting
    * at 2: with "Sales" and "Sales(2)" taken, p becomes 2, then 3, and the name "Sales(3)" is
    * used. The oldDes != design check stops the new element from counting as a clash if the set
    * already contains it. A null name leaves the model unnamed.
    */
   public RelationalDesign addRelationalDesign(String name) {
       RelationalDesign design = (RelationalDesign) pdesignSet.createElement(null);
       design.setDesign(this);
       if (relationalDesign == null) {
           relationalDesign = design;
       }
       if (name != null) {
           RelationalDesign oldDes  = (RelationalDesign) getRelationalDesigns().getByName(name);
           if (oldDes != null && oldDes != design) {
               String tempName = name;
               int p = 1;
               while (oldDes != null && oldDes != design) {
                   p++;
                   tempName = name + "(" + p + ")";
                   oldDes  = (RelationalDesign) getRelationalDesigns().getByName(tempName);
               }
               name = tempName;
           }
           design.setName(name);
       }
       return design;
   }
   
   public void setOldRepositoryType(boolean oldRepositoryType){
        this.oldRepositoryType =  oldRepositoryType;
   
    }
    
    public boolean isOldRepositoryType(){
        return   oldRepositoryType;
    }
    
    /**
     * Recursively deletes children and ignores their individual results; the return value only
     * says whether the directory itself was removed, and a missing directory gives false.
     */
    public boolean deleteDirectory(final File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
            return dir.delete();
        }
        return false;
    }
    
    /**
     * Paths are normalised to '/' first; null entries and missing files are skipped. A failed file
     * delete is retried once after 100 ms. The result is that of the last deletion attempted, so
     * an earlier failure is hidden by a later success, and an empty list gives false.
     */
    public boolean deleteFiles(List files) {
        boolean result = false;
        System.gc();  
        for (int i = 0; i < files.size(); i++) {
            String filePath = (String) files.get(i);
            if (filePath == null) continue;
            File file = new File(fixFilePath(filePath));
            if (!file.exists()) continue;
            if (file.isDirectory()){
                result = deleteDirectory(file);
            } else {
                result = file.delete();
                if (!result) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException e) {
                    }
                    result = file.delete();
                }
            }
        }
        return result;
    }
    
    /**
     * "a\\b\\c" becomes "a/b/c"; the indexOf check skips the regex replace when no backslash is
     * present.
     */
    public String fixFilePath(String path) {
        int pos = path.indexOf('\\');
        if (pos == -1) {
            return path;
        }
        return path.replaceAll("[\\\\]", "/");
    }
    
    public void addDesignListener(DesignListener listener) {
        listeners.add(listener);
    }
    
    public void removeDesignListener(DesignListener listener) {
        listeners.remove(listener);
    }

    public int getLoadedModelPersistence() {
        return loadedModelPersistence;
    }

    public void setLoadedModelPersistence(int loadedModelPersistence) {
        this.loadedModelPersistence = loadedModelPersistence;
    }
    
    /**
     * Names go into a TreeSet, so duplicates are dropped and getImportedDesignNames returns them
     * sorted.
     */
    public void addImportedDesignName(String name) {
        getImportedDesignsSet().add(name);
    }

    private Set importedDesigns = null;
    private Set getImportedDesignsSet() {
        if (importedDesigns == null) {
            importedDesigns = new TreeSet();
        }
        return importedDesigns;
    }

	public String[] getImportedDesignNames() {
		int size = getImportedDesignsSet().size();
		return (String[]) getImportedDesignsSet().toArray(new String[size]);
	}


	/**
	 * Resolves storage through the current relational model, which getRelationalDesign creates if
	 * there is none.
	 */
	public StorageDesign getStorageDesign(RDBMSSite site) {
        if (getRelationalDesign() != null) {
            return getRelationalDesign().getStorageDesign(site);
        }
        return null;
    }

    /**
     * Uses the relational model that owns the given table rather than the current one.
     */
    public StorageDesign getStorageDesign(RDBMSSite site, FKContainer table) {
    if (((RelationalDesign)table.getDesignPart()) != null) {
        return ((RelationalDesign)table.getDesignPart()).getStorageDesign(site);
    }
    return null;
    }

    /**
     * Built once per design. An explicit settingsFileName takes precedence; otherwise settings.xml
     * is loaded from systemTypesDir if that directory exists; otherwise defaults remain. Changing
     * the static paths after the first call has no effect on this design.
     */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
            if (settingsFileName != null && !"".equalsIgnoreCase(settingsFileName)) {
                File file = new File(settingsFileName);
                settings.loadSettings(file);
            } else if (systemTypesDir != null && !"".equalsIgnoreCase(systemTypesDir)) {
				File dir = new File(systemTypesDir);
				if (dir.exists()) {
					File file = new File(dir, "settings.xml");
					settings.loadSettings(file);
				}
			}
        }
        return settings;
    }

    /**
     * @return the maskTemplateSet
     */
    public MaskTemplateSet getMaskTemplateSet() {
    	if (maskTemplateSet == null) {
    	    maskTemplateSet = new MaskTemplateSet();
    	    maskTemplateSet.setName(Messages.getString("ApplicationView.MaskTemplates"));
    	    maskTemplateSet.setParent(this);
    	}
        return maskTemplateSet;
    }

    /**
     * @return the sensitiveTypeSet
     */
    public SensitiveTypeSet getSensitiveTypeSet() {
    	if (sensitiveTypeSet == null) {
    		sensitiveTypeSet = new SensitiveTypeSet();
    		sensitiveTypeSet.setName(Messages.getString("ApplicationView.SensitiveTypes"));
    		sensitiveTypeSet.setParent(this);
    	}
        return sensitiveTypeSet;
    }

    /**
     * @return the TSDPPolicySet
     */
    public TSDPPolicySet getTSDPPolicySet() {
    	if (tsdpPolicySet == null) {
    		tsdpPolicySet = new TSDPPolicySet();
    		tsdpPolicySet.setName(Messages.getString("ApplicationView.TSDPPolicies"));
    		tsdpPolicySet.setParent(this);
    	}
        return tsdpPolicySet;
    }

    /**
     * @return the TSDPSubPolicySet
     */
    public TSDPSubPolicySet getTSDPSubPolicySet() {
    	if (tsdpSubPolicySet == null) {
    		tsdpSubPolicySet = new TSDPSubPolicySet();
    		tsdpSubPolicySet.setName(Messages.getString("ApplicationView.TSDPSubPolicies"));
    		tsdpSubPolicySet.setParent(this);
    	}
    	return tsdpSubPolicySet;
    }

    public boolean isImporting() {
    	return importing;
    }

    public void setImporting(boolean importing) {
    	this.importing = importing;
    }

    @Override
    public RDBMSSite getSelectedRDBMSSite() {
        if (getRelationalDesign() != null && getRelationalDesign().getSelectedRDBMSSite() != null) {
            return getRelationalDesign().getSelectedRDBMSSite();
        }
        return getRDBMSSiteSet().getDefaultRDBMSSite();
    }

    public void setSelectedRDBMSSite(RDBMSSite site) {
        if (getRelationalDesign() != null) {
            getRelationalDesign().setSelectedRDBMSSite(site);
        }
    }

    /**
     * Also renames the design, so getName and getFileName stay in step.
     */
    public void setFileName(String fileName) {
        if (isNewDesign()) {
            setDirty(true);
        }
		this.fileName = fileName;
		setName(fileName);
    }

    public boolean isVersioned() {
        return false;
    }
    
    /**
     * Export selections keyed by object ID; only the presence of a non-null value is checked.
     */
    private final Map expDesPartsMap = new TreeMap();
    private final Map expPartialDesPartsMap = new TreeMap();
    private final Map expDesObjectsMap = new TreeMap();

    /**
     * Outside export every design part is exported in full; during export only parts registered in
     * expDesPartsMap are.
     */
    public boolean shouldExportFull (DesignPart designPart) {
    	if (getCurrentOperation() != CURRENT_OPERATION_EXPORT_TO) {
    		return true;
    	}
		
		return expDesPartsMap.get(designPart.getObjectID()) != null;
	}

	/**
	 * Does not check the current operation; it answers purely from expPartialDesPartsMap.
	 */
	public boolean shouldExportPartial (DesignPart designPart) {
		return expPartialDesPartsMap.get(designPart.getObjectID()) != null;
	}
    
    /**
     * During export an object is included when its whole design part is exported in full or when
     * its own ID is listed.
     */
    public boolean shouldExport(DesignObject designObject) {
    	if (getCurrentOperation() != CURRENT_OPERATION_EXPORT_TO) {
    		return true;
    	}
    	if (shouldExportFull(designObject.getDesignPart())) {
			return true;
    	} 

		return expDesObjectsMap.get(designObject.getObjectID()) != null;
    }
    
    public void setCompressedDesign(boolean compressedDesign) {
        this.compressedDesign = compressedDesign;
    }
    
    public boolean isCompressedDesign() {
        return compressedDesign;
    }
    
    /**
     * Static, so one failed open is visible to all designs; openFailed only ever sets it to true.
     */
    public static boolean OPEN_FAILED = false;
	private DesignLevelSettings designLevelSettings;
    
    public static void openFailed() {
        OPEN_FAILED = true;
    }
    
    public String getOldDesignPath() {
        return oldDesignPath;
    }
    
    public void setOldDesignPath(String oldDesignPath) {
        this.oldDesignPath = oldDesignPath;
    }

	/**
	 * Same path as getStorageName without the ".dmd" suffix: with designPath "/m" and file name
	 * "Sales" it returns the canonical form of "/m/Sales".
	 */
	public String getStoragePath() {
		try {
		    String desName = getFileName();
            if (desName == null) {
            	return null;
            }
			return (new File(getDesignPath(), desName).getCanonicalPath());
		} catch (IOException e) {
			return null;
		}
    }
	/**
	 * Appends ".dmd" to the file name: "/m" and "Sales" give the canonical form of "/m/Sales.dmd".
	 * Both getters follow export mode through getFileName and getDesignPath.
	 */
	public String getStorageName() {
		try {
		    String desName = getFileName();
			if (desName == null) {
			    return null;
			}
			return (new File(getDesignPath(), desName + ".dmd").getCanonicalPath());
		} catch (IOException e) {
			return null;
		}
    }

	/**
	 * @return the loadedVersion
	 */
	public float getLoadedVersion() {
		return loadedVersion;
	}

	/**
	 * @param loadedVersion the loadedVersion to set
	 */
	public void setLoadedVersion(float loadedVersion) {
		this.loadedVersion = loadedVersion;
	}

    /**
     * Constant version of this model format, independent of the version recorded by
     * setLoadedVersion.
     */
    public float getVersion() {
        return 3.5f;
    }
    
	/**
	 * @return the dtFactoryInstance
	 */
	public MDDataTypeFactory getDTFactoryInstance() {
		// Uses the type that getRDBMSType returns for the "Oracle Database 11g" name.
		return getDTFactoryInstance("Oracle Database 11g");
	}
    
	/**
	 * @return the dtFactoryInstance
	 */
	public MDDataTypeFactory getDTFactoryInstance(String rdbms) {
		RDBMSType dbtype = getRDBMSType(rdbms);
		return getDTFactoryInstance(dbtype);
	}

    /**
     * Case-insensitive match on the display name; any unrecognised name falls back to the 12c
     * type. The "Oracle Database 21c" name maps to the v20c type.
     */
    static RDBMSType getRDBMSType(String rdbms) {
        if (rdbms.equalsIgnoreCase("Oracle9i")) {
            return StorageDesignOraclev9i.RDBMS_TYPE;
        } else if (rdbms.equalsIgnoreCase("Oracle Database 10g")) {
            return StorageDesignOraclev10g.RDBMS_TYPE;
        } else if (rdbms.equalsIgnoreCase("Oracle Database 11g")) {
            return StorageDesignOraclev11g.RDBMS_TYPE;
        } else if (rdbms.equalsIgnoreCase("Oracle Database 12c")) {
            return StorageDesignOraclev12c.RDBMS_TYPE;
        } else if (rdbms.equalsIgnoreCase("Oracle Database 12cR2")) {
            return StorageDesignOraclev12cR2.RDBMS_TYPE;
        } else if (rdbms.equalsIgnoreCase("Oracle Database 21c")) {
            return StorageDesignOraclev20c.RDBMS_TYPE;
        }
        return StorageDesignOraclev12c.RDBMS_TYPE;
    }
    
	/**
	 * Settings are loaded before the cache check. A cache miss creates one factory per type: 10g
	 * and 11g share the v10g factory class, 12c and 12cR2 share the v12c class, and any other type
	 * also uses v12c. The type is compared by reference, and each factory records its type in
	 * dbtype before caching.
	 */
	public MDDataTypeFactory getDTFactoryInstance(RDBMSType rdbms) {
		Settings settings = getSettings();
		MDDataTypeFactory instance = null; 
		if (dtFactoryInstances.containsKey(rdbms)) {
			return (MDDataTypeFactory) dtFactoryInstances.get(rdbms);
		}
		if (rdbms == StorageDesignOraclev9i.RDBMS_TYPE) {
		    instance = new MDDataTypeFactoryOraclev9i(settings);
		} else if (rdbms == StorageDesignOraclev10g.RDBMS_TYPE || rdbms == StorageDesignOraclev11g.RDBMS_TYPE) {
			instance = new MDDataTypeFactoryOraclev10g(settings);
		} else if (rdbms == StorageDesignOraclev12c.RDBMS_TYPE || rdbms == StorageDesignOraclev12cR2.RDBMS_TYPE) {
			instance = new MDDataTypeFactoryOraclev12c(settings);
		} else if (rdbms == StorageDesignOraclev20c.RDBMS_TYPE) {
            instance = new MDDataTypeFactoryOraclev20c(settings);
        } else {
            instance = new MDDataTypeFactoryOraclev12c(settings);
        }
		instance.dbtype = rdbms;
		dtFactoryInstances.put(rdbms, instance);
		return instance;
	}

    public DesignLevelSettings getDesignLevelSettings() {
        return getDesignLevelSettings(false);
    }

    /**
     * Lazily created once; later calls return the same object whatever defaultsOnly is.
     */
    public DesignLevelSettings getDesignLevelSettings(boolean defaultsOnly) {
        if (designLevelSettings == null) {
            designLevelSettings = new DesignLevelSettings(this);
        }
        return designLevelSettings;
    }
    
    public List getPropertiesFilterList(Class comparatorClass, boolean updatable){
        String comparatorName = comparatorClass.getName();
        return getFilterList(comparatorName, updatable, false);
    }

    public List getPropertiesFilterList(String comparatorName, boolean updatable){
        return getFilterList(comparatorName, updatable, false);
    }

    public List getStoragePropertiesFilterList(Class comparatorClass, boolean updatable){
        String comparatorName = comparatorClass.getName();
        return getFilterList(comparatorName, updatable, true);
    }

    /**
     * Key example: "x.TableComparator" becomes "x.TableComparatorStorage" for storage lists. An
     * updatable request creates and stores a mutable list; a read-only request for a missing key
     * returns the shared immutable empty list without storing it, so adding to that list throws
     * UnsupportedOperationException.
     */
    private List getFilterList(String comparatorName, boolean updatable, boolean storageTemplate) {
        if (storageTemplate)
            comparatorName = comparatorName + "Storage";
        List propsFilterList = comparatorFilterListMap.get(comparatorName);
        if (propsFilterList == null){
            if(updatable) {
                propsFilterList = new ArrayList();
                comparatorFilterListMap.put(comparatorName, propsFilterList);
            } else {
                propsFilterList = Collections.EMPTY_LIST;
            }
        }
        return propsFilterList;
    }
    
    /**
     * Same rules as getFilterList, but kept in a separate map with no storage suffix.
     */
    public List getDynamicPropertiesFilterList(String comparatorClassName, boolean updatable){
        List propsFilterList = dynamicPropsFilterListMap.get(comparatorClassName);
        if (propsFilterList == null){
            if(updatable) {
                propsFilterList = new ArrayList();
                dynamicPropsFilterListMap.put(comparatorClassName, propsFilterList);
            } else {
                propsFilterList = Collections.EMPTY_LIST;
            }
        }
        return propsFilterList;
    }

    /**
     * Clears only the comparator and storage filter lists; dynamic property filters are kept.
     */
    public void clearPropertiesAndStoragePropsFilters(){
        comparatorFilterListMap.clear();
    }

    public String getUnloadDirectory() {
        return unloadDirectory;
    }

    public void setUnloadDirectory(String unloadDirectory) {
        this.unloadDirectory = unloadDirectory;
    }

    /**
     * An empty string falls back to the default format; a null set through the setter is returned
     * unchanged. The two timestamp getters below follow the same rule.
     */
    public String getEngDateFormat() {
        if ("".equals(engDateFormat))
            return defDateFormat;
        return engDateFormat;
    }

    public void setEngDateFormat(String engDateFormat) {
        this.engDateFormat = engDateFormat;
    }

    public String getEngTimestampFormat() {
        if ("".equals(engTimestampFormat)) {
            return defTimestampFormat;
        }
        return engTimestampFormat;
    }

    public void setEngTimestampFormat(String engTimestampFormat) {
        this.engTimestampFormat = engTimestampFormat;
    }

    public String getEngTimestampWTZFormat() {
        if ("".equals(engTimestampWTZFormat)) 
            return defTimestampWTZFormat;
        return engTimestampWTZFormat;
    }

    public void setEngTimestampWTZFormat(String engTimestampWTZFormat) {
        this.engTimestampWTZFormat = engTimestampWTZFormat;
    }

    public CompareModelToModel getModelComparator() {
        return modelComparator;
    }

    public void setModelComparator(CompareModelToModel modelComparator) {
        this.modelComparator = modelComparator;
    }

    public boolean isTempVar() {
        return tempVar;
    }

    public void setTempVar(boolean tempVar) {
        this.tempVar = tempVar;
    }


    /**
     * Re-reads the rule from the design-level settings on each call, so the namingRule field
     * always holds the last value fetched.
     */
    public NamingStandardRule getNamingStandardRule() {
        namingRule = getDesignLevelSettings().getNamingStandardRule();
        return namingRule; 
    }

    /**
     * Loads defaultdomains.xml from systemTypesDir into this design; a missing directory or file
     * makes this a silent no-op.
     */
    public void loadDefaultDomains() {
        if (systemTypesDir != null) {
            File dir = new File(systemTypesDir);
            if (dir.exists()) {
                File domainsFile = new File(dir, "defaultdomains.xml");
                if (domainsFile.exists()) {
                    XMLTransformationManager.getInstance().loadDomainFile(domainsFile, this);
                }
            }
        }
    }

	public boolean isDmDesktopDesign() {
        return dmDesktopDesign;
    }

    public void setDmDesktopDesign(boolean dmDesktopDesign) {
        this.dmDesktopDesign = dmDesktopDesign;
    }

}
