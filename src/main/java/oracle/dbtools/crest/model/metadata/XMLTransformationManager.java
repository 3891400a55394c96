/*
 * Saves and loads design models as XML files, either as one file per object plus an object list
 * per folder, or as one ".model.local" file per model part. Compressed designs are deflated and
 * get a "z" suffix. Saving walks a design's loaded parts and their objects and writes each through
 * transformers from a lazily built MDTransformationManager; loading reads the object lists, checks
 * them against the folders on disk, then creates or finds each object and fills it from its file
 * by DOM or SAX. The checkDirty flag and a recursive dirty walk decide what gets written. One
 * shared instance holds the managers, and static fields such as saveFailed and REBUILD_OBJECT_LIST
 * are shared by every caller.
 */
package oracle.dbtools.crest.model.metadata;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.crest.model.MDConfiguration;
import oracle.dbtools.crest.model.Messages;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.StorableObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.DomainFileWrapper;
import oracle.dbtools.crest.model.design.datatypes.DataTypesDesign;
import oracle.dbtools.crest.model.design.logical.FKAttributeManager;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.RDBMSSite;
import oracle.dbtools.crest.model.design.storage.RDBMSSiteSet;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.RDBMSTypeSet;
import oracle.dbtools.crest.model.design.storage.RelationalObjectProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.StorageObjectSet;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.persistence.db.RepositoryObject;
import oracle.dbtools.crest.model.persistence.xml.XMLConstants;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.util.FileUtils;
import oracle.dbtools.crest.util.TimeLog;
import oracle.dbtools.crest.util.io.FolderFilesListing;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.crest.util.string.StringUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * XMLTransformationManager will handle the loading and the saving of the objects
 * 
 */
public class XMLTransformationManager implements MDXMLConstants{

	/**
	 * Appended to a file name when its content is deflate-compressed, so ".xml" becomes ".xmlz"
	 * and "Objects.local" becomes "Objects.localz"; loaders add the same suffix when they look for
	 * the compressed copy.
	 */
	public static final String COMPRESSED_FILE_SUFIX = "z";
	public static final String EXTENSION_LOCAL_FILES = ".local";
	public static final String EXTENSION_LOCAL_FILES_COMPRESSED = EXTENSION_LOCAL_FILES + COMPRESSED_FILE_SUFIX;
	public static final String EXTENSION_XML_FILES = ".xml";
	public static final String EXTENSION_XML_FILES_COMPRESSED = EXTENSION_XML_FILES + COMPRESSED_FILE_SUFIX;
	
	public static boolean JDOM_PARSING = false;
	/**
	 * Name of the per-folder list that records each saved object's type, ID, name, segment folder
	 * and class or parent IDs; saveObjectList writes it, and getObjects and recreateObjectList
	 * read it back when a part is opened from separate files.
	 */
	public final static String OBJECT_LIST = "Objects.local";
    public final static String CHANGE_REQUEST_LIST = "ChangeRequests.local";
	public final static String SENSITIVE_TYPES_LIST = "SensitiveTypes.local";
	/**
	 * Name of the list of diagram files; when recreateObjectList or getObjects is given this name,
	 * each entry also carries a visible flag, and entries are built from each diagram file's root
	 * element rather than from the folder-to-type map value.
	 */
	public final static String DIAGRAM_LIST = "Diagrams.local";
	public final static String DDL_SELECTION_LIST = "DDLSelection.local";
	public final static String SITE_TYPE = "siteType";
    public final static String SITE_ID = "siteID";
    public final static String SITE_NAME = "siteName";
    public final static String MARKED_GENERATE = "markedGenerate";
	/**
	 * When true, openDesignPartManyFiles only registers each listed object with its segment name
	 * and does not read its file, except for foreign key associations whose container IDs are
	 * missing from the list and so still need their file read.
	 */
	public static boolean lazy_loading = false;
	public final static String PRESERVED_DDL_SELECTION_LIST = "Preserved_DDLSelection.local";
	/**
	 * When true, createObjectList and recreateObjectList delete an existing list and rebuild it
	 * from the folder contents; when false, an existing list is kept and recreateObjectList
	 * returns the entries it was given.
	 */
	public static boolean REBUILD_OBJECT_LIST = true;
    public static final String PERSISTED_DDL_SELECTION = "DatamodelerPersistedDDLSelection";
    public static final String DESIGN_NAME = "designName";
    public static final String SELECTED_SUBVIEW = "selectedSubView";
    public static final String SUBVIEW_NAME = "subviewName";
    public static final String INCLUDE_COMMENTS = "IncludeComments";
    public static final String GENERATE_DDL_IN_FILES = "generateDDLInFiles";
    public static final String GENERATE_REST_SERVICES = "generateRESTServices";
    public static final String APPLY_NAME_SUBSTITUTION = "applyNameSubstitution";
    public static final String INCLUDE_TABLE_SCRIPTS = "includeTableScripts";
    public static final String TABLE_SCRIPT = "tableScript";
    public static final String TABLE_NAME = "tableName";
    public static final String SD_OBJECT = "storageDesignObject";
    public static final String SD_CLASS = "storageDesignClass";
    public static final String SD_NAME = "storageDesignName";
    public static final String NAMES_SUBSTITUTION = "namesSubstitution";
    public static final String NAME_SUBSTITUTION = "nameSubstitution";
    public static final String IS_CASE_SENSITIVE = "isCaseSensitive";
    public static final String OLD_NAME = "oldName";
	public static final String NEW_NAME = "newName";
	public static final String COMMENTS = "comments";
    public static final String OBJECT_TYPES = "objectTypes";
    public static final String TYPE = "type";
    public static final String KEY = "OSDDM_DDLPP";
    public static final String TABLE_LEVEL_CONSTRAINTS = "tableLevelConstraints";
    public static final String TABLE_LEVEL_CONSTRAINT = "tableLevelConstraint";
    public static final String CONSTRAINT_NAME = "constraintName";
    public static final String CONSTRAINT_RULE = "constraintRule";
    public static final String TABLE_COLUMNS = "tableColumns";
    public static final String TABLE_COLUMN = "tableColumn";
    public static final String COLUMN_ID = "columnID";
    public static final String CONSTRAINT_MARKED_GENERATE = "constraintMarkedGenerate";
    public static final String EXISTENCE_DEPENDENCIES = "existenceDependencies";
    public static final String EXISTENCE_DEPENDENCY = "existenceDependency";
    public static final String EXISTENCE_DEPENDENCY_NAME = "existenceDependencyName";
    public static final String FK_DEP_COLUMN_CONSTRAINT_IN_DDL = "dependantColConstrInDDL";
    public static final String DROP_SELECTION = "dropSelection";
    public static final String DROP_GENERATED_OBJECTS_ONLY ="dropGeneratedObjectsOnly";
    public static final String USE_DROP_DEPENDENCIES = "useDropDependencies";
    public static final String DROPABLE_OBJECT = "dropableObject";
   

	/**
	 * Created on the first call to getMDTransformationManager and reused afterwards for every
	 * object save, DOM load, stream write and dirty-status walk in this class.
	 */
	private  MDTransformationManager mdtManager = null;
	/**
	 * When true, saveObject writes only objects that hasDirtyStatus reports as dirty, and the
	 * part-level saves skip the objects of clean parts; saveDesign switches it off for operations
	 * 4 and 5 and does not switch it back on.
	 */
	private boolean checkDirty = true;

	/**
	 * Static failure flag raised by saveObject, saveDocument and saveContent when a write throws;
	 * the save entry points reset it first and return false if it was raised while they ran, so
	 * all saves in the process share this one flag.
	 */
	private static boolean saveFailed = false;
	/**
	 * Manager that registers the XML-from-map and XML-to-map transformers; it is built only when
	 * getXMLMapTransformationManager is first called.
	 */
	private MDTransformationManager xmlMapManager =  null;
	/**
	 * Manager that registers the object-to-map and map-to-object transformers used by
	 * transformFromObjectToMap and transformFromMapToObject; it is built on first use.
	 */
	private MDTransformationManager objectMapTransManager =  null;
    
	/**
	 * Class metadata shared by all three transformation managers and the SAX transformer; the
	 * dirty-status walks read each class's property and collection descriptions from it.
	 */
	private MetaDataManager metaDataManager = new MetaDataManager();
	private String persistedDDLSelectionPath = null;
	/**
	 * Holds the persisted DDL option flags that the getPersisted getters at the end of the class
	 * return.
	 */
	private IncludeCommentsAndApplyNameSubstitutionHelper icansHelper;
	private boolean saveSelectionsBLPS = false;
	
	private boolean DDLGenerated = false;
	private boolean DDLSelectionLoaded = false;
	private boolean selectedSubViewChanged = false;
	
	/**
	 * Built on the first call to getXMLToObjectSAXTransformer and then reused for every SAX load,
	 * including single-file part and physical model loads.
	 */
	private XMLToObjectSAXTransformer xMLToObjectSAXTransformer;

	private static final Logger LOGGER = new Logger(XMLTransformationManager.class);
		
	/**
	 * The single instance handed out by getInstance; the constructor is private, so no other
	 * instance can be made.
	 */
	private static XMLTransformationManager xmlTransformationManager = null; 
	
	/**
	 * The factory method
	 */
	public static XMLTransformationManager getInstance() {
		// The first caller creates the instance; later callers receive the same object and
		// therefore share its managers and flags.
		if(xmlTransformationManager == null)
			xmlTransformationManager = new XMLTransformationManager();
			
		return xmlTransformationManager;
	}
	private XMLTransformationManager() {}

	public boolean isCheckDirty() {
		return checkDirty;
	}

	
	public void setCheckDirty(boolean checkDirty) {
		this.checkDirty = checkDirty;
	}

	
	/**
	 * Converts Windows separators to forward slashes. A path without a backslash is returned as it
	 * is, without running the regex; for example "a\b\c" becomes "a/b/c".
	 */
	public String fixFilePath(String path) {
		int pos = path.indexOf('\\');
		if (pos == -1)
			return path;
		// The character class matches one backslash, and replaceAll substitutes every occurrence,
		// not just the first.
		return path.replaceAll("[\\\\]", "/");		
	}
	
    /**
     * Returns true as soon as a file named fileNameNoExt plus any extension in
     * XMLConstants.DESIGN_EXTENSIONS exists in location; returns false when none exists or the
     * extension array is empty.
     */
    public boolean designExists(String location, String fileNameNoExt) {
    	for (int i = 0; i < XMLConstants.DESIGN_EXTENSIONS.length; i++) {
			String ext = XMLConstants.DESIGN_EXTENSIONS[i];
    		File file = new File(location, fileNameNoExt + ext);
    		if (file.exists())
    			return true;    		
    	}
    	return false;
    }
	
	
    public boolean fileExists(String fileName) {
    	return (new File(fileName)).exists();
    }
    
    
    
	
    /**
     * Deletes each design file with a known extension, then the folder of the same bare name
     * recursively. The result holds the outcome of the last delete that ran; a null name returns
     * true without deleting anything.
     */
    public boolean deleteDesign(String location, String fileNameNoExt) {
    	boolean result = true;
    	File file = null;
    	if (fileNameNoExt != null) {
    		for (int i = 0; i < XMLConstants.DESIGN_EXTENSIONS.length; i++) {
    			String ext = XMLConstants.DESIGN_EXTENSIONS[i];
        		file = new File(location, fileNameNoExt + ext);
            	if (file.exists()) {
                	result = file.delete();   								
            	}
    		}
        	
        	// The folder with the bare design name is removed after the design files, through
        	// deleteDirectory, and only when it is a directory.
        	file = new File(location, fileNameNoExt);
        	if (file.exists() && file.isDirectory()) {
        		result = deleteDirectory(file);
        	}
    	}    
    	return result;
    }
    
 /**
  * Deletes each listed path after converting its separators: directories go through
  * deleteDirectory, while a plain file whose first delete fails is tried once more after a 100 ms
  * pause. The return value is the result for the last existing path processed, and false for an
  * empty list or when no path exists.
  */
 public boolean deleteFiles(List files) {
	 boolean result = false;
	 // Requests a garbage collection before any delete; the JVM may treat this only as a hint.
	 System.gc();
     for( int i =0; i < files.size(); i++) {
		String filePath = (String) files.get(i);
		if (filePath != null) {
			File file = new File(fixFilePath(filePath));			
			if (file.exists()) {				
				if (file.isDirectory())
					result = deleteDirectory(file);
				else {
					result = file.delete();
					if (!result) {
						try {
							// An interrupt during the pause is swallowed, and the second delete
							// attempt still runs.
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						result = file.delete();
					}
				}				
			}
		}
	}		
	 return result;
 }
    
 /**
  * Deletes a folder's children depth first, then the folder itself. The results of deleting
  * children are not checked, so the return value is only the outcome of removing dir; a missing
  * dir gives false.
  */
 public boolean deleteDirectory(File dir) {
    	if (dir.exists()) {
    		File[] files = dir.listFiles();
    		for (int i = 0; i < files.length; i++) {
    			if (files[i].isDirectory())
    				deleteDirectory(files[i]);
    			else
    				files[i].delete();    				
    		}
    		return dir.delete();
    	}
    	return false;
    }

  	/**
  	 * Adds the storable design objects of dp to list for saving and, when pdMap is given, records
  	 * whether dp itself should be saved. Outside multi-file persistence only objects used as
  	 * remote objects are added; for partially exported logical or relational parts, objects the
  	 * design does not export are skipped.
  	 */
  	private void addObjectsToLists(DesignPart dp, List<StorableObject> list, Map pdMap, boolean multi, boolean single) {
		       
		// Computed once per part, because partial export depends only on dp and not on the object
		// being examined.
		boolean partial = dp.getDesign().shouldExportPartial(dp);
  		if (pdMap != null) {
  			Boolean shouldSave = shouldSave(dp);
  			pdMap.put(dp, shouldSave);
  		}
		
		for ( Iterator it = dp.getStorableDesignObjects().iterator(); it.hasNext();) {
			ModelIDObject obj = (ModelIDObject) it.next();
			
			// When multi is false, only objects that are used as remote objects are queued for
			// files of their own.
			if (!multi && !obj.isUsedAsRemoteObject())
				continue;
			
			if ((dp instanceof LogicalDesign || dp instanceof RelationalDesign) && partial) {
				 if (!dp.getDesign().shouldExport((DesignObject)obj)) {
					 continue;
				 }
			}
			
			list.add(obj);
			}
	}
 
 /**
  * Writes the design's own content to its storage name, deflated when the design is compressed,
  * through the main transformation manager.
  */
 public boolean saveDesignFile(Design design) {
	 return saveContent(design.getStorageName(), design, design.isCompressedDesign(), getMDTransformationManager()); 
 }
 
	/**
	 * Saves a whole design: RDBMS sites and domains first, then a list with the design, each
	 * loaded and exported part (data types, logical, each relational model and its open physical
	 * models) and their objects, writing object lists along the way. Ordinary objects are saved
	 * before parts, so part files and single-file models come last. Returns false if any write
	 * raised saveFailed or an exception escaped.
	 */
	public boolean saveDesign(Design design) {
		try {
			saveFailed = false;
			
			// Operations 4 and 5 turn dirty checking off so that every object is written
			// regardless of its flags; operation 4 also copies the additional files folder, and
			// operation 5 skips doAfterSave on every part and physical model.
			int oper = design.getCurrentOperation();
			if (oper == 4 || oper == 5) {
				checkDirty = false;
			}
			int pers = design.getModelPersistence();
			 // multi means objects also get separate files (versioned, mixed or many-files
			 // designs); single means parts also get one .model.local file (unversioned mixed or
			 // one-file designs). For example, an unversioned mixed design gives multi=true and
			 // single=true, while a versioned one-file design gives multi=true and single=false.
			 boolean multi = design.isVersioned() || pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_MANY_FILES;
			 boolean single =  !design.isVersioned() && (pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_ONE_FILE);
	  		 
			// Maps each part or physical model to its should-save flag, as filled by
			// addObjectsToLists and the physical model loop below.
			Map dpMap = new HashMap();
			
			saveRDBMSSites(design);
			saveDomains(design);
			if (oper == 4) {
				saveAdditionalFiles(design);
			}
	
			List<StorableObject> list = new ArrayList<StorableObject>();
			// The design is added first, so the first save loop writes it before any of its parts'
			// objects.
			list.add(design);
			
			if(isCheckDirty()){
			}
			
			//save objects from data type design
			DataTypesDesign dataTypesDesign = design.getDataTypesDesign();
			// A part is included only when it is loaded and the design exports it fully or
			// partially; its object list is rewritten at once, before any object file is written.
			if(dataTypesDesign.isLoaded() && (design.shouldExportFull(dataTypesDesign) || design.shouldExportPartial(dataTypesDesign))){
				list.add(dataTypesDesign);
				addObjectsToLists(dataTypesDesign, list, dpMap, multi, single);
				saveObjectList(dataTypesDesign);
			}
			
			//save objects from logical design
			if(design.getLogicalDesign().isLoaded() && (design.shouldExportFull(design.getLogicalDesign()) || design.shouldExportPartial(design.getLogicalDesign()))){
				list.add(design.getLogicalDesign());
				addObjectsToLists(design.getLogicalDesign(), list, dpMap, multi, single);
				saveObjectList(design.getLogicalDesign());
			}
			
			//save objects from relational design
			for (Iterator<DesignPart> it = design.getRelationalDesigns().iterator(); it.hasNext();) {
				DesignPart model = it.next();
				if(model.isLoaded() && (design.shouldExportFull(model) || design.shouldExportPartial(model))){
					RelationalDesign relationalDesign = (RelationalDesign) model;
					list.add(model);
					if(isCheckDirty()){
					}
					addObjectsToLists(model, list, dpMap, multi, single);
					saveObjectList(model);
					// Only the open physical models of this relational model are considered. Each
					// one is always queued itself, and in multi mode its storable objects are also
					// queued, unless the relational model is only partially exported.
					StorageDesign[] storageDesigns = relationalDesign.getStorageDesignFactory().getOpenStorageDesigns();
					//save objects from physical models 
					for (int i = 0; i < storageDesigns.length; i++) {
						StorageDesign stDes = storageDesigns[i];
						if (stDes.isOpen()) {
							// isOpen() is already true at this point, so the value reduces to:
							// dirty checking off, or the physical model or one of its objects
							// dirty.
							Boolean shouldSave = stDes.isOpen() && (!isCheckDirty()|| (isCheckDirty() && (stDes.isDirty() || stDes.hasDirtyStorableObjects())));
								dpMap.put(stDes, shouldSave);
							list.add(stDes);
							if(isCheckDirty()){
								// With dirty checking on, a clean physical model adds no objects,
								// but the model is still queued and still passed to
								// saveObjectList, which writes only when its list has changed.
								if( stDes.isDirty() || stDes.hasDirtyStorableObjects()){
									// For old repository types the property maps of the physical
									// objects are cleared before they are written.
									if (design.isOldRepositoryType())
										clearPropertyMap(stDes.getStorableObjects());
									if (multi) {
										// Under partial export of the relational model no physical
										// objects are queued at all; only full export adds them
										// all.
										if (design.shouldExportPartial(model)) {
											List sol = stDes.getStorableObjects();
											for (Iterator soit = sol.iterator(); soit.hasNext();) {
												Object obj = soit.next();
												if (obj instanceof RelationalObjectProxy) {
												}
											}
										} else
											list.addAll(stDes.getStorableObjects());
									}
								}
							}else{
								if (design.isOldRepositoryType())
								clearPropertyMap(stDes.getStorableObjects());
								if (multi) {
									if (design.shouldExportPartial(model) ) {
										List sol = stDes.getStorableObjects();
										for (Iterator soit = sol.iterator(); soit.hasNext();) {
											Object obj = soit.next();
											if (obj instanceof RelationalObjectProxy) {
											}
										}
									} else
										list.addAll(stDes.getStorableObjects());
								}
							}
							saveObjectList(stDes);
						}
					}
				}
			}
			
			// Parts and physical models are moved into dpList so that every ordinary object is
			// written before any part's own file or single-file model.
			List dpList = new ArrayList();
		
			for (Iterator<StorableObject> it = list.iterator(); it.hasNext();) {
				StorableObject obj = it.next();
				if (obj instanceof DesignPart || obj instanceof StorageDesign)
					dpList.add(obj);
				else
					saveObject(obj);
			}
		   		   		
		   
			// Parts and physical models come in the order they were added: data types, logical,
			// then each relational model followed by its open physical models.
			for (Iterator<DesignPart> itd = dpList.iterator(); itd.hasNext();) {
				ModelIDObject object = itd.next();	
				
				// saveObject still skips a clean part when dirty checking is on, but the
				// single-file write below runs whenever single is true.
				saveObject(object);
				
				if (object instanceof DesignPart) {
					DesignPart dp = (DesignPart) object;
				try {
						// In single mode the part's .model.local file is rewritten after the
						// part's own file. Exceptions from this step or doAfterSave are logged per
						// part and do not stop the loop.
						if (single) {
							saveDesignPartSingleFile(dp);
						}
						// Operation 5 leaves doAfterSave uncalled, matching saveObject, which
						// keeps dirty flags in place for that operation.
						if (design.getCurrentOperation() != 5) {
							dp.doAfterSave();
						}						
					}catch (Exception e) {
						LOGGER.error("Error in cleaning files in model: " + dp.getName(), e);
					}						
				}				
				else if (object instanceof StorageDesign) {
					StorageDesign sd = (StorageDesign) object;
					try{
						if (single) {
							savePhysicalModelSingleFile(sd);
						}
						if (design.getCurrentOperation() != 5) {
							sd.doAfterSave();
						}
					}catch (Exception e) {
						LOGGER.error("Error in cleaning files in physical model: " + sd.getName(), e);
					}
				}
			}				
			
			
			// Records the persistence mode just written; openDesignPart and openPhysicalModel read
			// this loaded mode to choose between single-file and many-files loading.
			design.setLoadedModelPersistence(design.getModelPersistence());
			
			if (!saveFailed)
				return true;
			else
				return false;
		} catch (Exception ex) {
			LOGGER.error("Unable to save the design: " + design.getName(), ex);
			return false;
		}
	}
	
	/**
	 * True when the part is loaded and either dirty checking is off or the part or one of its
	 * storable objects is dirty.
	 */
	private boolean shouldSave(DesignPart designPart) {
		boolean shouldSave = designPart.isLoaded() && (!isCheckDirty()|| (isCheckDirty() && (designPart.isDirty() || designPart.hasDirtyStorableObjects())));
		return shouldSave;
	}
	
	/**
	 * Saves one part according to the design's persistence mode. Versioned, mixed and many-files
	 * designs get separate object files, and then a mixed or versioned one-file design also gets
	 * its .model.local file, provided the part needed saving. Unversioned one-file designs get
	 * only the model file plus the separate files of objects used as remote objects.
	 */
	public boolean saveDesignPart(DesignPart designPart) {
		 boolean result = false; 
		 Design des = designPart.getDesign();
		 int pers = des.getModelPersistence();
		 // Taken before the multi-file save, which clears the dirty status of what it writes and
		 // would otherwise make this false.
		 boolean shouldSave = designPart.isLoaded() && (!isCheckDirty()|| (isCheckDirty() && (designPart.isDirty() || designPart.hasDirtyStorableObjects())));
		 if (des.isVersioned() || pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_MANY_FILES) {
			  result = saveDesignPartMultiFiles(designPart);
			  if (result && shouldSave && (pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_ONE_FILE)) {
					result = saveDesignPartSingleFile(designPart);
				}
		 } else if (pers == Design.PERS_MODEL_IN_ONE_FILE) {
			 result = saveDesignPartSingleFile(designPart);
			 saveDesignPartSFAdditionalObjects(designPart);
		 }
		 
		 return result;
	}
	
	/**
	 * Collects objects of dp that need separate files under pure single-file persistence: only
	 * when multi is false and single is true, only objects used as remote objects, and, for
	 * partially exported logical or relational parts, only objects the design exports.
	 */
	private void addSFAdditionalObjectsToLists(DesignPart dp, List<StorableObject> list, boolean multi, boolean single) {
		       
	  
		boolean partial = dp.getDesign().shouldExportPartial(dp);
  		
		for ( Iterator it = dp.getStorableDesignObjects().iterator(); it.hasNext();) {
			ModelIDObject obj = (ModelIDObject) it.next();
			
			if (!multi && single && obj.isUsedAsRemoteObject()) {
				// Reads as (neither logical nor relational) or (not partial) or (exported); for
				// example, a partially exported relational part keeps only exported objects, while
				// a data types part keeps all its remote objects.
				if (!(dp instanceof LogicalDesign) && !(dp instanceof RelationalDesign) || !partial || dp.getDesign().shouldExport((DesignObject)obj))
					list.add(obj);
			}
			}
	}
	
	
	
	/**
	 * Writes the remote objects of a loaded single-file part to their own files. It returns false
	 * only when an exception escapes, and true both when a part is not loaded and when individual
	 * saveObject calls fail.
	 */
	public boolean saveDesignPartSFAdditionalObjects(DesignPart designPart) {
		if (designPart.isLoaded()) {
			try {
				Design des = designPart.getDesign();
				int pers = des.getModelPersistence();
				boolean multi = des.isVersioned() || pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_MANY_FILES;
				boolean single =  !des.isVersioned() && (pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_ONE_FILE);
				
				List<StorableObject> list = new ArrayList<StorableObject>();
				addSFAdditionalObjectsToLists(designPart, list, multi, single);
				
				if(isCheckDirty() && designPart instanceof RelationalDesign) {
				}
				
				for (Iterator<StorableObject> it = list.iterator(); it.hasNext();) {
					StorableObject obj = it.next();
					saveObject(obj);
				}
			}catch (Exception e) {
				Logger.error(e);
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Writes a loaded part, including its externals, into <storagePath>/<shortID>.model.local as
	 * UTF-8 with "\n" line endings. It then saves the part's own file if the part is dirty and,
	 * outside one-file persistence, synchronizes its files map. Returns false for an unloaded part
	 * or on any exception.
	 */
	public boolean saveDesignPartSingleFile(DesignPart designPart) {
		 if (designPart.isLoaded()) {
			// For example, a part with storage path /d/rel/1 and short ID 12 writes
			// /d/rel/1/12.model.local, the same name modelFileExists checks when opening.
			String storageName = designPart.getStoragePath() + "/" + designPart.getShortObjectID() + ".model" + EXTENSION_LOCAL_FILES;  
			TimeLog.log("start save operation");
			try {				   
				MDTransformationManager trMan = getMDTransformationManager();

				File fPath = new File(storageName).getParentFile();
				if (!fPath.exists())
					fPath.mkdirs();
				saveFailed = false;
				
				// The JVM-wide line separator property is set to "\n" for the write and restored
				// in finally, even when the write throws.
				String old_sep = System.getProperty("line.separator");
				try {
					System.setProperty("line.separator", "\n");
					FileOutputStream fs = new FileOutputStream(new File(storageName));
					OutputStreamWriter osw = new OutputStreamWriter(fs, "UTF-8");
					BufferedWriter bs = new BufferedWriter(osw, 8192);
					// For relational parts the "rmExtendedMap" and "StorageDesigns" entries are
					// left out of the model file; physical models are written to their own model
					// files by savePhysicalModelSingleFile.
					if (designPart instanceof RelationalDesign) {
						List list = new ArrayList();
						list.add("rmExtendedMap");
						list.add("StorageDesigns");
						writeContentAsStream(designPart, bs, trMan, true, list);
					} else
						writeContentAsStream(designPart, bs, trMan, true, null);
					bs.flush();
					bs.close();
					// The part's own file is written only when the part itself is dirty; a part
					// whose objects alone changed keeps its existing file.
					if (designPart.isDirty())
						saveObject(designPart);
					
					try{
						int pers = designPart.getDesign().getModelPersistence();
						//no need to keep files
						if(pers != Design.PERS_MODEL_IN_ONE_FILE)
							designPart.synchronizeFilesMap(true);
					}
					catch(Exception e){
							LOGGER.error("Error in cleaning files in model: " + designPart.getName(), e);	
					}
					TimeLog.log("end save operation");					
				} finally {
					System.setProperty("line.separator", old_sep);
				}

				if (!saveFailed)
					return true;
				else
					return false;
			} catch (Exception e) {
				String message = Messages.getString("XMLPersistenceManager.SaveError") + " " + storageName;
				LOGGER.error(message, e);
				return false;
			} 			
		}
		
		return false;
	}

	/**
	 * Saves a part as separate files: the part itself, plus all its design objects when it is
	 * loaded and either dirty checking is off or the part is dirty. Ordinary objects are written
	 * first, then the object list, then the part's own file followed by files-map synchronization.
	 * Returns false when saveFailed was raised.
	 */
	public boolean saveDesignPartMultiFiles(DesignPart designPart) {
		try {
			saveFailed = false;
			List<StorableObject> list = new ArrayList<StorableObject>();
			list.add(designPart);
			
			// With dirty checking on, a clean part contributes only itself, and saveObject then
			// skips it as well.
			if(isCheckDirty()){
				if(designPart.isLoaded() && (designPart.isDirty() || designPart.hasDirtyStorableObjects())){
					list.addAll(designPart.getStorableDesignObjects());
				}
				if(designPart instanceof RelationalDesign) {
				}
				
			} else if (designPart.isLoaded()){
				list.addAll(designPart.getStorableDesignObjects());
				if(designPart instanceof RelationalDesign) { 
				}
			}
			
			List dpList = new ArrayList();
			
			for (Iterator<StorableObject> it = list.iterator(); it.hasNext();) {
				StorableObject obj = it.next();
			
				// The part is deferred so that its own file is written only after its objects and
				// its object list.
				if (obj instanceof DesignPart)
					dpList.add(obj);
				else
					saveObject(obj);
			}
			if(isCheckDirty()){
				if(designPart.isLoaded() && (designPart.isDirty() || designPart.hasDirtyStorableObjects())){
					saveObjectList(designPart);
				}
			} else if (designPart.isLoaded()){
				saveObjectList(designPart);
			}
			
			for (Iterator<DesignPart> itd = dpList.iterator(); itd.hasNext();) {
				DesignPart dp = itd.next();
				
				try {
					saveObject(dp);
					// Errors while saving the part's file or synchronizing its files map are
					// logged and do not change the result.
					dp.synchronizeFilesMap(true);
				}catch (Exception e) {
					LOGGER.error("Error in cleaning files in model: " + dp.getName(), e);
				}				
			}
	
			if (!saveFailed)
				return true;
			else
				return false;
		} catch (Exception ex) {
			LOGGER.error("Unable to save the Design Part: " + designPart.getName(), ex);
			return false;
		}
	}
	
	
	/**
	 * Builds the main manager on first use, registering the same XML DOM, XML stream and JSON
	 * transformers for both ModelIDObject and Object. It sets MDTransformer.SKP_DEFAULTS to false,
	 * while both map managers set it to true, so the static flag keeps whichever value was set by
	 * the manager built last.
	 */
	public MDTransformationManager getMDTransformationManager() {
		if (mdtManager == null) {
			mdtManager = new MDTransformationManager(metaDataManager);
			mdtManager.registerTransformer(ModelIDObject.class, XMLFromObjTransformer.class, XMLToObjectTransformer.class, XMLObjToStreamTransformer.class, JSONObjToStreamTransformer.class, JSONToObjectTransformer.class);
			mdtManager.registerTransformer(Object.class, XMLFromObjTransformer.class, XMLToObjectTransformer.class, XMLObjToStreamTransformer.class, JSONObjToStreamTransformer.class, JSONToObjectTransformer.class);
			MDTransformer.SKP_DEFAULTS = false;					
		}
		return mdtManager;		
	}
	
	/**
	 * Builds a DOM document for object through the from-object transformer registered for its
	 * class; returns null when no such transformer is registered.
	 */
	public Document getXMLContent(Object object) {			
		MDTransformationManager.TrObjects trs = getMDTransformationManager().getTransformersFor(object.getClass());
		if (trs != null && trs.getFromObjectTransformer() != null) {
			return ((XMLFromObjTransformer) trs.getFromObjectTransformer()).transformFromObject(object);
		}		
		return null;
	}
	
	/**
	 * Returns the object's XML as a string through its from-object transformer, or null when none
	 * is registered for the class.
	 */
	public String getContentAsString(Object object) {
		MDTransformationManager.TrObjects trs = getMDTransformationManager().getTransformersFor(object.getClass());
		if (trs != null && trs.getFromObjectTransformer() != null) {
			return ((XMLObjToStringBuilderTransformer) trs.getFromObjectTransformer()).transformFromObjectToString(object, null);
		}		
		return null;
	}

	/**
	 * Writes one storable object to its segmented storage name when dirty checking is off or
	 * hasDirtyStatus finds it dirty, then clears its dirty status unless operation 5 is running.
	 * Storage objects that are null instances are skipped unless storable. Returns true only when
	 * a file was written.
	 */
	private boolean saveObject(StorableObject object) {
		if (object instanceof StorageObject && ((StorageObject)object).isNullInstance() && !((StorageObject)object).isStorableNullInstance()) {
			return false;
		}
		Design design = object.getDesign();
		int oper = design.getCurrentOperation();

		if (!isCheckDirty() || (isCheckDirty() && hasDirtyStatus(object))) {
			String storageName = object.getStorageName();

			if (object instanceof ModelIDObject) {
				// With dirty checking off, the cached segmented name is reset to null before it is
				// read back on the next line.
				if (!isCheckDirty()) {
					((ModelIDObject) object).setSegmentedStorageName(null);
				}
				storageName = ((ModelIDObject) object).getSegmentedStorageName();
				// In versioned designs, saving an object clears its restored-from-saved-delete
				// mark.
				if (design.isVersioned() && ((ModelIDObject) object).isRestoredFromSavedDelete()) {
					((ModelIDObject) object).setRestoredFromSavedDelete(false);
				}	
			}
			
			if (storageName != null) {
				try {
					// A false result from saveContent is returned as is; saveContent has already
					// raised saveFailed for its own failure.
					if (!saveContent(storageName, object, false, getMDTransformationManager()))
						return false;
					// Operation 5 writes the file but leaves the object's dirty flags in place.
					if (oper != 5)
						clearDirtyStatus(object);
					return true;
				} catch (Exception e) {
					LOGGER.error("Can not write data! Location: " + object.getStorageName() + " - Name: " + object.getName(), e);
					saveFailed = true;
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Loads object from an uncompressed file at fileName and clears its dirty status on success.
	 */
	public boolean transformFromXMLToObject(Object object, String fileName) {
		return transformFromXMLToObject(object, new File(fileName), false);
	}
	
	public boolean transformFromXMLToObject(Object object, File file, boolean useCompressedFiles) {
		return transformFromXMLToObject(object, file, useCompressedFiles, true, null);
	}
	
	/**
	 * Loads through the shared SAX transformer. Any exception is logged and gives false; otherwise
	 * the result is true.
	 */
	public boolean transformFromXMLToObjectSAX(Object object, File file, List excludeProps) {
		XMLToObjectSAXTransformer tr = getXMLToObjectSAXTransformer();
		try{
			tr.transformToObject(object, file, false, excludeProps);
			return true;
		}catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}
	
	/**
	 * Fills object from file through its to-object transformer. Compressed mode inflates and
	 * parses the whole file into a DOM first; plain mode lets the transformer read the file
	 * itself, and only when it is an XMLToObjectTransformer. On success the dirty status is
	 * cleared if asked. Returns false when no transformer exists, the document cannot be read, or
	 * an exception occurs.
	 */
	public boolean transformFromXMLToObject(Object object, File file, boolean useCompressedFiles, boolean clearDirtyFlag, List excludeProps) {
		MDTransformationManager.TrObjects trs = getMDTransformationManager().getTransformersFor(object.getClass());
		if (trs != null && trs.getToObjectTransformer() != null) {
			try {
				String fileName = file.getAbsolutePath();
				if (useCompressedFiles) {
					Document doc;
					// A name without the "z" ending gets it appended, so "Table_1.xml" becomes
					// "Table_1.xmlz"; a name already ending in "z" is used as given.
					if (!fileName.endsWith(COMPRESSED_FILE_SUFIX)) {
						fileName += COMPRESSED_FILE_SUFIX;
						File zFile = new File(fileName);
						doc = getDocument(zFile);
					} else
						doc = getDocument(file);

					// getDocument returns null after logging and marking the open as failed when
					// the file cannot be read or parsed.
					if (doc == null)
						return false;

					((XMLToObjectTransformer) trs.getToObjectTransformer()).transformToObject(object, doc, excludeProps);
				} else {
					
					// When the registered transformer is of another kind, nothing is read, and the
					// method still goes on to clear dirty flags and return true.
					MDTransformer tr = trs.getToObjectTransformer();
					if(tr instanceof XMLToObjectTransformer) {
						((XMLToObjectTransformer) trs.getToObjectTransformer()).transformToObject(object, file, excludeProps);
					}
				}
				
				if (clearDirtyFlag)
					clearDirtyStatus(object);
				
				return true;
			} catch (Exception e) {
				// A missing file is not logged for two fixed object IDs; every other failure is
				// logged with the file path.
				boolean log = true;
				if(e instanceof FileNotFoundException && object instanceof ModelIDObject){
					ModelIDObject mobj = (ModelIDObject) object;
					String id = mobj.getObjectID();
					if("47E390DE-0671-C4B1-8428-0F45CBEE18F8".equals(id) || "F72C39E0-D1CA-8821-2AD7-A1E95A37D3D1".equals(id)){
						log = false;	
					}
				}
				if(log){
				LOGGER.error("Unable to load object from XML: " + file.getAbsolutePath(), e);
				}
				
			}	
		}
		return false;
	}

	/**
	 * Fills object from an already parsed document; nothing happens when the document is null or
	 * no transformer is registered, and dirty flags are left as they are.
	 */
	public void transformFromXMLToObject(Object object, Document doc) {
		XMLToObjectTransformer tr = (XMLToObjectTransformer) getMDTransformationManager().getToObjectTransformerFor(object.getClass());
		if (tr != null) {
			if (doc != null)
				tr.transformToObject(object, doc, null);
		}				
	}
	
	public Map transformFromObjectToMap(Object object) {
		return transformFromObjectToMap(object, null, null);
	}
	
	public Map transformFromObjectToMap(Object object, List inludeProps, List includeCollections) {
		return transformFromObjectToMap(object, inludeProps, includeCollections, null);
	}
	
	/**
	 * Converts object into a map through the object-map manager, optionally limited to the listed
	 * properties and collections or excluding others; returns null when no transformer is
	 * registered.
	 */
	public Map transformFromObjectToMap(Object object, List inludeProps, List includeCollections, List excludeProperties) {
		XMLObjToMapTransformer tr = (XMLObjToMapTransformer) getObjectMapTransformationManager().getFromObjectTransformerFor(object.getClass());
		if (tr != null) {
			return tr.transformFromObject(object, null, null, false, false, inludeProps, includeCollections, excludeProperties);
		}
		return null;
	}
	
	public void transformFromMapToObject(Object object, Map map) {
		transformFromMapToObject(object, map, null, null);
	}
	
	/**
	 * Copies values from map back into object through the map-to-object transformer, optionally
	 * limited to the listed properties and collections; nothing happens without a transformer.
	 */
	public void transformFromMapToObject(Object object, Map map, List inludeProps, List includeCollections) {
		XMLMapToObjTransformer tr = (XMLMapToObjTransformer) getObjectMapTransformationManager().getToObjectTransformerFor(object.getClass());
		if (tr != null) {
			tr.transformFromMap(object, map, false, inludeProps, includeCollections);
		}
	}
	
	/**
	 * Rewrites the part's Objects.local from all its storable design objects, compressed when the
	 * design is, and clears the part's list-changed flag on success; unlike the physical model
	 * overload, it ignores dirty checking.
	 */
	protected void saveObjectList(DesignPart designPart) {
		if (saveObjectList(designPart.getClass().getName(), designPart.getStoragePath(), designPart.getStorableDesignObjects().iterator(), OBJECT_LIST, designPart.getDesign().isCompressedDesign()))
			designPart.setObjectListChanged(false);
	}
	
	public void saveObjectsAndDiagramsList(DesignPart designPart) {
		saveObjectList(designPart);
	}
	
	/**
	 * With dirty checking on, the list is written only when the physical model reports it changed.
	 * Physical model lists are never compressed, and the changed flag is cleared only after a
	 * successful write.
	 */
	protected void saveObjectList(StorageDesign storageDesign) {
		if ((!isCheckDirty() || (isCheckDirty() && storageDesign.isObjectListChanged())) && saveObjectList(storageDesign.getClass().getName(), storageDesign.getStoragePath(), storageDesign.getStorableObjects().iterator(), OBJECT_LIST,
				false))
			storageDesign.setObjectListChanged(false);
	}
	
    /**
     * Builds a DOM whose root element is named after className, with one "object" element per
     * entry carrying type, ID, name, segment folder and class and parent IDs, then writes it to
     * storagePath/fileName. Objects excluded by partial export and non-storable null instances are
     * left out. additionalAttributes are name/value pairs added to every entry, so
     * ("a","1","b","2") adds a="1" and b="2". Returns false on any exception.
     */
    protected boolean saveObjectList(String className, String storagePath, Iterator objects, String fileName, boolean useCompressedFiles, String... additionalAttributes) {
		try {	
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			
			Element rootElement = doc.createElement(className);
			doc.appendChild(rootElement);
			
			while(objects.hasNext()) {
				Object obj = objects.next();
				
				if (obj instanceof DesignObject) {
					DesignObject desObj = (DesignObject) obj;
					DesignPart dp = desObj.getDesignPart();
					// Partially exported logical or relational parts list only the objects the
					// design exports, matching what addObjectsToLists queued.
					if((dp instanceof LogicalDesign || dp instanceof RelationalDesign) && dp.getDesign().shouldExportPartial(dp)) {
						if(!dp.getDesign().shouldExport(desObj))
							continue;
					}
				} else
					if (obj instanceof RelationalObjectProxy) {
				}
					

				
				if (obj instanceof StorageObject && ((StorageObject)obj).isNullInstance() && !((StorageObject)obj).isStorableNullInstance()) {
					continue;
				}
				Element child = doc.createElement("object");
				rootElement.appendChild(child);
				if (obj instanceof DesignObject) {
					DesignObject desObj = (DesignObject)obj;
					child.setAttribute("objectType", desObj.getObjectTypeName());
					child.setAttribute("objectID", desObj.getObjectID());
					// Design object names are encoded for attribute storage and decoded again by
					// getObjects; storage object names are written as they are.
					child.setAttribute("name", StringUtilities.encodeAttributeValue(desObj.getName()));
					child.setAttribute("seqName", desObj.getDirectorySegmentName());
					
					// Foreign key associations also record their table and referred table IDs, so
					// openDesignPartManyFiles can set them without reading the object's file.
					if(obj instanceof FKIndexAssociation) {
						FKIndexAssociation fk = (FKIndexAssociation) obj;
						String cid = fk.getContainerID();
						if(cid != null)
							child.setAttribute("containerID", cid);
						String refCID = fk.getReferredTableID();
						if(refCID != null)
							child.setAttribute("refContainerID", refCID);
					}
					
					String parentID = desObj.getDesignPartId();
					String sourceObjectID = null;
					String targetObjectID = null;					
					child.setAttribute("propertyClassName", desObj.getClass().getName());
					child.setAttribute("propertyParentId", parentID);
					child.setAttribute("propertySourceId", 	sourceObjectID);	
					child.setAttribute("propertyTargetId", 	targetObjectID);	
				} else 
				if (obj instanceof StorageObject) {				
					StorageObject storObj = (StorageObject)obj;
					child.setAttribute("objectType", storObj.getObjectTypeName());
					child.setAttribute("objectID", storObj.getObjectID());
					child.setAttribute("name", storObj.getName());
					child.setAttribute("seqName", storObj.getDirectorySegmentName());
					
					// For physical objects the recorded parent is the short ID of the physical
					// model's RDBMS site.
					String parentID = storObj.getStorageDesign().getRDBMSSite().getShortObjectID();
					child.setAttribute("propertyClassName", storObj.getClass().getName());
					child.setAttribute("propertyParentId", parentID);
		
				}
				if(additionalAttributes != null)
					for (int i = 0; i < additionalAttributes.length; i += 2) {
						child.setAttribute(additionalAttributes[i], additionalAttributes[i + 1]);
					}
			}
			// The file is written through saveDocument, which appends "z" to the name when
			// compressing.
			saveDocument(new File(storagePath, fileName).getCanonicalPath(), doc, useCompressedFiles);			
		} catch (Exception e) {
			LOGGER.error("Can not save Object List for: " + className, e);
			return false;
		}
		return true;
    }
	
    
	/**
	 * Header values read from a part file's root element: type, ID, name, parent, main view ID and
	 * top-level flag; visible starts false.
	 */
	public static class DesignPartHelper {
		public String type;
		public String id;
		public String parent_id;
		public String name;
		public String main_view_id;
		public boolean top_level_dfd_design;
		public boolean visible = false;
	}
	
	/**
	 * One object-list entry: type, ID, name, the container IDs of a foreign key association,
	 * segment folder, the file found on disk, the property attributes and, once resolved, the
	 * object.
	 */
	public static class ObjectHelper {
		public String type;
		public String id;
		public String contID;
		public String refContID;
		public String name;
		public Object object;
		public boolean visible = false;
		/**
		 * Starts as true, but getObjects overwrites it from the markedGenerate attribute, which
		 * yields false when the attribute is absent.
		 */
		public boolean markedGenerate = true;
		public String seq_name;
		public File file;
		public String propertyClassname = null;
		public String propertyParentid = null;
		public String propertySourceid = null;
		public String propertyTargetid = null;		
	}
 
	 /**
	  * Persisted DDL option flags that the getPersisted getters return.
	  */
	 private class IncludeCommentsAndApplyNameSubstitutionHelper {
		 	public boolean includeComments;
	    	public boolean applyNameSubstitution;
	    	public boolean dropGeneratedObjectsOnly;
	    	public boolean useDropDependencies;
	    	public boolean generateDDLInFiles;
	    	public boolean generateRESTServices;	    
	 }
	    
 /**
  * Finds the design's parts on disk: the data types file, the logical file and every matching
  * entry of the "rel" folder, adding a helper for each one that could be read. An exception ends
  * the scan, and the helpers found so far are returned.
  */
 private List<DesignPartHelper> getModels(Design design) {
 		List<DesignPartHelper> list = new ArrayList<DesignPartHelper>(); 		
 		try{
			File md = new File(design.getStoragePath(), "businessinfo");
		 	String modelFileName = null;
		 	File mf = null;
			
		 	md = new File(design.getStoragePath(), "datatypes");
			modelFileName = design.getDataTypesDesign().getName() + ".xml";
			mf = new File(md, modelFileName);
			DesignPartHelper dph = getDesignPartHelperFor(mf, design.isCompressedDesign(), "Data Types");
			if (dph != null)
				list.add(dph);				
 		
			md = new File(design.getStoragePath(), "logical");
			modelFileName = design.getLogicalDesign().getName() + ".xml";
			
			// For compressed designs the logical model file name ends in "z", as in "<name>.xmlz".
			if (design.isCompressedDesign()) {
				modelFileName += "z";
			}
			mf = new File(md, modelFileName);
			dph = getDesignPartHelperFor(mf, design.isCompressedDesign(), "LogicalDesign");
			if (dph != null)
				list.add(dph);				
			
			md = new File(design.getStoragePath(), "rel");

			if(md.exists()) {
					// The filter also accepts directories; getDesignPartHelperFor returns null for
					// them because it requires a plain file.
					File[] files = md.listFiles(filter);
					for(int i = 0; i < files.length; i++) {
						File file = files[i];
						dph = getDesignPartHelperFor(file, design.isCompressedDesign(), "RelationalModel");
						if (dph != null){
							list.add(dph);	
						}
					}
        	}
		}catch (Exception e) {
			LOGGER.error("Can not load Models from Design: " + design.getStoragePath(), e);
		}
		return list;
	}
	
	/**
	 * Reads a part file's root element into a DesignPartHelper. It returns null when the path is
	 * missing or is not a file, when parsing fails, or on any other error. Absent attributes read
	 * as empty strings, an empty parentDFD_ID leaves parent_id null, and topLevel counts as true
	 * only for a case-insensitive "true".
	 */
	public static DesignPartHelper getDesignPartHelperFor( File file, boolean useCompressedFiles, String type) {
		if (file.exists() && file.isFile()){
			try {			
				Document doc = null; 
				if (useCompressedFiles) {	
					doc = getDocument(file);
				} else {
					DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			    	DocumentBuilder db = dbf.newDocumentBuilder();
			    	InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			    	doc = db.parse(new InputSource(reader));
			    	reader.close();
				}
							
				if (doc == null)
					return null;
				
				DesignPartHelper dph = new DesignPartHelper();
				Element elm = doc.getDocumentElement();
				dph.type = type;				
				dph.name = elm.getAttribute("name");
				dph.id = elm.getAttribute("id");
				String parent_id = elm.getAttribute("parentDFD_ID");
				if(parent_id != null && !"".equals(parent_id))
					dph.parent_id = parent_id;
				dph.main_view_id =elm.getAttribute("mainViewID");		
				String topLevel = elm.getAttribute("topLevel");
				dph.top_level_dfd_design ="true".equalsIgnoreCase(topLevel);
				return dph;
			}catch (Exception e) {
				LOGGER.error("Can not parse file: "+ file.getAbsolutePath(), e);
				return null;
			}
		}
		else return null;
	}
	
	/**
	 * Like getDesignPartHelperFor but fills only name and ID, leaving type null and visible false;
	 * any parse or read error gives null.
	 */
	private static DesignPartHelper getDesignPartInfo( File file, boolean useCompressedFiles) {
		 if (file.exists()){
			 try {			
				 Document doc = null; 
				 if (useCompressedFiles) {	
					 doc = getDocument(file);
				 } else {
					 DocumentBuilderFactory dbf = newDocumentBuilderFactory();
					 DocumentBuilder db = dbf.newDocumentBuilder();
					 InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
					 doc = db.parse(new InputSource(reader));
					 reader.close();
	             }
	     	 
	             if (doc == null)
	            	 return null;
	             
	             DesignPartHelper dph = new DesignPartHelper();
	             Element elm = doc.getDocumentElement();
	             dph.name = elm.getAttribute("name");
	             dph.id = elm.getAttribute("id");
				 return dph;
			} catch (Exception e) {
				LOGGER.error("Can not parse file: "+ file.getAbsolutePath(), e);
				return null;
	         }
		 } else return null;
	   }
	
	/**
	 * Accepts names ending in .xml or .xmlz and every directory; getModels, createObjectList and
	 * recreateObjectList share it.
	 */
	FileFilter filter = new FileFilter() {
		@Override
		 public boolean accept(File file) {
			 String name = file.getName(); 
			 return name.endsWith(EXTENSION_XML_FILES) || name.endsWith(EXTENSION_XML_FILES_COMPRESSED) || file.isDirectory();
		 }
	};
	
	/**
	 * Builds an object list from the folder layout alone: for each folder key in f2tMap, every
	 * file directly inside it, or one subfolder down, becomes an entry typed by the map value. It
	 * is skipped when the list exists and REBUILD_OBJECT_LIST is false. Names are left empty,
	 * except in diagram lists, where each file's root element supplies type, ID and name.
	 */
	public void createObjectList(String className, Map f2tMap, String storagePath, String fileName, boolean useCompressedFiles) {
		File objList;
		// For compressed designs the existence check uses "<fileName>z", the name saveDocument
		// writes.
		if (useCompressedFiles)
			objList = new File(storagePath, fileName + "z");
		else
			objList = new File(storagePath, fileName);

		if (!objList.exists() || REBUILD_OBJECT_LIST) {
			try {
				if (objList.exists())
					objList.delete();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.newDocument();
				Element rootElement = doc.createElement(className);
				doc.appendChild(rootElement);
				Iterator it = f2tMap.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = (String) f2tMap.get(key);
					File dir = new File(storagePath, key);
					if (dir.exists() && dir.isDirectory()) {
						File[] files = dir.listFiles(filter);
						for (int i = 0; i < files.length; i++) {
							File file = files[i];
							// Files one level down take their subfolder's name as segment name;
							// anything deeper than one subfolder is not listed.
							if (file.isDirectory()) {
								File[] subFiles = file.listFiles(filter);
								for (int j = 0; j < subFiles.length; j++) {
									File subFile = subFiles[j];
									if (!subFile.isDirectory()) {
										Element child = doc.createElement("object");
										rootElement.appendChild(child);
										child.setAttribute("objectType", value);
										child.setAttribute("objectID", FileUtils.removeExt(subFile.getName()));
										child.setAttribute("name", "");
										child.setAttribute("seqName", file.getName());
									}
								}
							} else {
								Element child = doc.createElement("object");
								rootElement.appendChild(child);
								if (DIAGRAM_LIST.equalsIgnoreCase(fileName)) {
									DesignPartHelper dph = getDesignPartInfo(file, useCompressedFiles);
									child.setAttribute("objectType", dph.type);
									child.setAttribute("objectID", dph.id);
									child.setAttribute("name", dph.name);
									child.setAttribute("visible", dph.visible ? "true" : "false");
								} else {
									child.setAttribute("objectType", value);
									child.setAttribute("objectID", FileUtils.removeExt(file.getName()));
									child.setAttribute("name", "");
									child.setAttribute("seqName", "");
								}
							}
						}
					}
				}
				saveDocument(new File(storagePath, fileName).getCanonicalPath(), doc, useCompressedFiles);
			} catch (Exception e) {
				LOGGER.error("Can not create ObjectList: " + storagePath + "/" + fileName, e);
			}
		}
	}
	
	 /**
	  * Checks a loaded object list against the files on disk and rewrites it. The returned helpers
	  * cover only IDs that have a file, reusing names, container IDs and property attributes from
	  * the old entry with the same ID. When two files share an ID, the error is logged, the open
	  * is marked failed, and the helper with the larger file is kept. When the list exists and
	  * REBUILD_OBJECT_LIST is false, the given list is returned as is.
	  */
	 public List recreateObjectList(List<ObjectHelper> objects, String className, Map f2tMap, String storagePath, String fileName, boolean useCompressedFiles) {
		 List<ObjectHelper> newList = new ArrayList<ObjectHelper>();
		 		
		File objList;
		if(useCompressedFiles)
			objList = new File(storagePath, fileName + "z");
		else
			objList = new File(storagePath, fileName);
			
		if (objList.exists() && !REBUILD_OBJECT_LIST)
			return objects;
			
		try {
			// map indexes the old entries by ID; processed holds the IDs already found on disk in
			// this pass and is used to detect duplicate files.
			Map map = new HashMap();
			Map processed = new HashMap();
			
			if(objList.exists())
				objList.delete();
			
			for (Iterator<ObjectHelper> oit = objects.iterator(); oit.hasNext();) {
				ObjectHelper oh = oit.next();
				map.put(oh.id, oh);
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			
			Element rootElement = doc.createElement(className);
			doc.appendChild(rootElement);
			
			for (Iterator it = f2tMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = (String)f2tMap.get(key);
				
				File dir = new File(storagePath, key);
				
				if(dir.exists() && dir.isDirectory()) {				
					File[] files = dir.listFiles(filter);
					
					for(int i = 0; i < files.length; i++) {
						File file = files[i];
						
						if(file.isDirectory()) {
							File[] subFiles = file.listFiles(filter);
							
							for(int j = 0; j < subFiles.length; j++) {
								File subFile = subFiles[j];
								
								if(!subFile.isDirectory()) {
									Element child = doc.createElement("object");
									rootElement.appendChild(child);	
									String id = FileUtils.removeExt(subFile.getName());
									ObjectHelper temp = (ObjectHelper)processed.get(id);
									ObjectHelper oh = (ObjectHelper)map .get(id);
									
									if (temp == null) {
										child.setAttribute("objectType", value);
										child.setAttribute("objectID", id);
										
										if (oh != null) {
											child.setAttribute("name", oh.name);
											if(oh.contID != null)
												child.setAttribute("containerID", oh.contID);
											if(oh.refContID != null)
												child.setAttribute("refContainerID", oh.refContID);
										}
										else
											child.setAttribute("name", "");
										
										child.setAttribute("seqName", file.getName());		
										if(oh != null) {
											if(oh.propertyClassname != null)
												child.setAttribute("propertyClassName", oh.propertyClassname);
											if(oh.propertyParentid != null)
												child.setAttribute("propertyParentId", oh.propertyParentid);
											if(oh.propertySourceid != null)
												child.setAttribute("propertySourceId", oh.propertySourceid);
											if(oh.propertyTargetid != null)
												child.setAttribute("propertyTargetId", oh.propertyTargetid);											
										}
										if (oh == null) {
											oh = new ObjectHelper();
											oh.type = value;
											oh.id = id;
										}
										
										// The helper records the segment folder and the file
										// found, which the loaders and getHelperWithBiggerFile use
										// later.
										oh.seq_name = file.getName();
										oh.file = subFile;
										newList.add(oh);
										processed.put(id, oh);
									}
									else {
										 // For a duplicate ID the helper with the larger file wins
										 // and replaces the earlier entry in newList; for example,
										 // with files of 5000 and 3000 bytes the 5000-byte one is
										 // kept.
										 Design.openFailed();
										 String text = "Duplicated file for ";
										 String name = "";
										 if (oh != null){
											 name = oh != null?oh.name:"";
										 }
										 else oh = new ObjectHelper();
										 oh.file = subFile;
										 oh.seq_name = file.getName();
										 String path = " ID - "+id +" \npath - "+subFile.getCanonicalPath();
										 LOGGER.error(text+ name + path);
										 ObjectHelper oht = getHelperWithBiggerFile(temp, oh);
	                                     if (oht != temp) {
	                                    	int ind = newList.indexOf(temp);
	                                    	if(ind > -1) {
	                                    		newList.set(ind, oht);
	                                    		processed.put(id, oht);	                                    		
	                                    	}
	                                     }
									}
								}
							}						
						} else {
							Element child = doc.createElement("object");
							rootElement.appendChild(child);						
							if (DIAGRAM_LIST.equalsIgnoreCase(fileName)) {
								DesignPartHelper dph = getDesignPartInfo(file, useCompressedFiles);
								// A diagram file whose header cannot be read marks the open as
								// failed and is left out of the returned list.
								if (dph == null) {
									Design.openFailed();
								} else {
									ObjectHelper oh = (ObjectHelper)map .get(dph.id);
									child.setAttribute("objectType", dph.type);
									child.setAttribute("objectID", dph.id);
									child.setAttribute("name", dph.name);									
									// Visibility comes from the old list when the diagram was
									// listed there; otherwise it comes from the new helper, whose
									// visible flag is false.
									if(oh != null)
										child.setAttribute("visible", oh.visible?"true":"false");
									else {
										child.setAttribute("visible", dph.visible?"true":"false");
										oh = new ObjectHelper();
										oh.type = dph.type;
										oh.id = dph.id;
										oh.name = dph.name;
										oh.file = file;
										oh.visible = dph.visible;	
									}
									ObjectHelper temp = (ObjectHelper)processed.get(dph.id);
									
									if (temp == null) {
										newList.add(oh);
										processed.put(dph.id, oh);
									}
									else {
										Design.openFailed();
										 String text = "Duplicated file for ";
										 String name = oh != null?oh.name:"";
										 String path = " ID - "+dph.id +" \npath - "+file.getCanonicalPath();
										 LOGGER.error(text+ name + path);
										 ObjectHelper oht = getHelperWithBiggerFile(temp, oh);
										 processed.put(dph.id, oht);
										 if (oht != temp) {
		                                    	int ind = newList.indexOf(temp);
		                                    	if(ind > -1) {
		                                    		newList.set(ind, oht);
		                                    		processed.put(dph.id, oht);
		                                    	}
		                                     }
									}
								}																
							} else {
								// Files directly inside the folder get an empty segment name,
								// unlike files one subfolder down.
								String id = FileUtils.removeExt(file.getName());
								ObjectHelper oh = (ObjectHelper)map.get(id);
								child.setAttribute("objectType", value);
								child.setAttribute("objectID", id);
								if(oh != null)
									child.setAttribute("name", oh.name);
								else {
									child.setAttribute("name", "");
									oh = new ObjectHelper();
									oh.type = value;
									oh.id = id;	
								}
								child.setAttribute("seqName", "");
								if(oh != null) {
									if(oh.propertyClassname != null)
										child.setAttribute("propertyClassName", oh.propertyClassname);
									if(oh.propertyParentid != null)
										child.setAttribute("propertyParentId", oh.propertyParentid);
									if(oh.propertySourceid != null)
										child.setAttribute("propertySourceId", oh.propertySourceid);
									if(oh.propertyTargetid != null)
										child.setAttribute("propertyTargetId", oh.propertyTargetid);											
								}
								
								ObjectHelper temp = (ObjectHelper)processed.get(id);
								
								if (temp == null) {
									newList.add(oh);
									processed.put(id, oh);
								}
								else {
									Design.openFailed();
									 String text = "Duplicated file for ";
									 String name = oh != null?oh.name:"";
									 String path = " ID - "+id +" \npath - "+file.getCanonicalPath();
									 LOGGER.error(text+ name + path);
									 ObjectHelper oht = getHelperWithBiggerFile(temp, oh);
									 processed.put(id, oht);
									 if (oht != temp) {
	                                    	int ind = newList.indexOf(temp);
	                                    	if(ind > -1) {
	                                    		newList.set(ind, oht);
	                                    		processed.put(id, oht);
	                                    	}
	                                     }
								}
							}
						}
					}
				}			
			}
			
			saveDocument(new File(storagePath, fileName).getCanonicalPath(), doc, useCompressedFiles);			
		} catch (Exception e) {
			LOGGER.error("Can not create ObjectList: "+ storagePath + "/" + fileName, e);
		}		 
		return newList;
	    }
	 /**
	  * Returns the helper whose file is longer, or the second one when the lengths are equal; for
	  * example, lengths 100 and 100 return oh2. When only one helper has a file it wins, and when
	  * neither has one the first is returned.
	  */
	 private ObjectHelper getHelperWithBiggerFile(ObjectHelper oh1, ObjectHelper oh2) {
         if (oh1.file != null && oh2.file != null) {
           if (oh1.file.length() > oh2.file.length()) 
              return  oh1;
           else return oh2;            
         } else if (oh1.file != null)
                     		return oh1;
                        else if(oh2.file != null)
                     		return oh2;
                        else return oh1;             
	 }
	
	/**
	 * Parses an object list into helpers, reading "<fileName>z" for compressed designs. A missing
	 * uncompressed file gives an empty list, as does a parse error after it is logged. Container
	 * IDs are read only for FKIndexAssociation entries and visibility only for diagram lists;
	 * names are decoded as saveObjectList encoded them.
	 */
	public static List<ObjectHelper> getObjects(String storagePath, String fileName, boolean useCompressedFiles) {
		List<ObjectHelper> list = new ArrayList<ObjectHelper>();
	    try{
	     	Document doc = null;
	     	if (useCompressedFiles) {
	          doc = getDocument(new File(storagePath, fileName + "z"));
	        }	 else {
	 	       	DocumentBuilderFactory dbf = newDocumentBuilderFactory();
	        	DocumentBuilder db = dbf.newDocumentBuilder();
	        	File file = new File(storagePath, fileName);
	        	
	        	if (file.exists()) {
		        	InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		        	doc = db.parse(new InputSource(reader));
		        	reader.close();
	        	}	     
	        }
	    	
	    	if (doc != null) {
	    		NodeList nodeList = doc.getElementsByTagName("object");
	    		for (int i = 0; i < nodeList.getLength(); i++) {
	    			Element node = (Element) nodeList.item(i);
	    			ObjectHelper helper = new ObjectHelper();
	    			helper.type = node.getAttribute("objectType");
	    			helper.id = node.getAttribute("objectID");
	    			// Boolean.valueOf gives true only for "true" in any case, so a missing
	    			// attribute gives false.
	    			helper.markedGenerate = Boolean.valueOf(node.getAttribute("markedGenerate"));
	    			helper.name = StringUtilities.decodeAttributeValue(node.getAttribute("name"));
	    			helper.seq_name = node.getAttribute("seqName");
	    			helper.propertyClassname = node.getAttribute("propertyClassName");
	    			helper.propertyParentid = node.getAttribute("propertyParentId");
	    			helper.propertySourceid = node.getAttribute("propertySourceId");
	    			helper.propertyTargetid = node.getAttribute("propertyTargetId");
	    			if("FKIndexAssociation".equals(helper.type)) {
	    				helper.contID = node.getAttribute("containerID");
	    				helper.refContID = node.getAttribute("refContainerID");
	    			}
	    			if (DIAGRAM_LIST.equalsIgnoreCase(fileName)) {
	    				String visible = node.getAttribute("visible");
		    			helper.visible = "true".equalsIgnoreCase(visible);
		    		}
	    			list.add(helper);	    			
	    		}
	    	}
	     }catch (Exception e) {
	    	 LOGGER.error("Can not parse Object List: "+ storagePath + "/" + fileName, e);
	     }
	     return list;
	}
	
	/**
	 * Opens the top level of a design: loads the design object from file, then its RDBMS sites. It
	 * then sets the name and ID of the data types, logical and relational parts from their file
	 * headers and loads each part's own file, leaving every part marked not loaded. Returns false
	 * when the file is missing or the design file fails to load.
	 */
	public boolean openDesign(Design design, File file) {  
		if (file.exists()) {
			boolean compr = design.isCompressedDesign();
			if (transformFromXMLToObject(design, file, compr)) {
				design.setLoadedModelPersistence(design.getModelPersistence());
				loadRDBMSSites(design);				
				List list = getModels(design);
				// Existing relational models are removed before those found in the "rel" folder
				// are added again.
				design.getRelationalDesigns().removeAll();
				for (Iterator<DesignPartHelper> it = list.iterator(); it.hasNext();) {
					DesignPartHelper helper = it.next();
					String mainViewId = helper.main_view_id;
					if (helper.type.equalsIgnoreCase("Data Types")) {
						DataTypesDesign dtDesign = design.getDataTypesDesign();
						dtDesign.setName(helper.name);
						dtDesign.setObjectID(helper.id);
						transformFromXMLToObject(dtDesign, new File(dtDesign.getStorageName()), compr);
						dtDesign.setLoaded(false);
					}else 
					if (helper.type.equalsIgnoreCase("LogicalDesign")) {
						LogicalDesign logical = design.getLogicalDesign();
						logical.setName(helper.name);
						logical.setObjectID(helper.id);
						// The main view ID is applied only when it is present; an empty value and
						// the literal "null" are both treated as absent.
						if (mainViewId != null && !"".equalsIgnoreCase(mainViewId) && !"null".equalsIgnoreCase(mainViewId))
							logical.getMainView().setDPVId(mainViewId);
						transformFromXMLToObject(logical, new File(logical.getStorageName()), compr);
						// The part stays marked unloaded, and openDesignPartSingleFile only reads
						// a part that is not loaded.
						logical.setLoaded(false);
					} else 
					if (helper.type.equalsIgnoreCase("RelationalModel")) {
						RelationalDesign relModel = design.addRelationalDesign(helper.name);
						relModel.setObjectID(helper.id);
						if (mainViewId != null && !"".equalsIgnoreCase(mainViewId) && !"null".equalsIgnoreCase(mainViewId))
							relModel.getMainView().setDPVId(mainViewId);
						
						transformFromXMLToObject(relModel, new File(relModel.getStorageName()), compr);
						
						relModel.setShouldBeOpen(true);
						relModel.setLoaded(false);
					}
				}
			} else 
				return false;
			return true;
		}
		return false;
	}
	
	/**
	 * Chooses the loader by the persistence mode the design was loaded with: a mixed or one-file
	 * design whose .model.local file exists is read in one pass, and anything else from separate
	 * files. Error descriptions from an earlier open are cleared first.
	 */
	public void openDesignPart(DesignPart designPart) { 
		Design des = designPart.getDesign();
		designPart.getErrorDescriptionList().clear();
		int pers = des.getLoadedModelPersistence();
		if (((pers == Design.PERS_MODEL_MIXED_MODE) || (pers == Design.PERS_MODEL_IN_ONE_FILE))  && modelFileExists(designPart)) {
			openDesignPartSingleFile(designPart);
		} else {
			openDesignPartManyFiles(designPart);
		}
	}
	
	/**
	 * Checks for <storagePath>/<shortID>.model.local, the same name the single-file saves write.
	 */
	private boolean modelFileExists(ModelIDObject dp) {
		String storageName = dp.getStoragePath() + "/" + dp.getShortObjectID() + ".model" + EXTENSION_LOCAL_FILES;
		File file = new File(storageName);
		return file.exists();
	}
	
	
	/**
	 * Reads an unloaded part from its .model.local file by SAX, with PK-change propagation off
	 * during the read, then runs queued tasks and doAfterLoad. A failed SAX read marks the open as
	 * failed and returns early; a missing file is silently ignored.
	 */
	public void openDesignPartSingleFile(DesignPart designPart) { 
		if (!designPart.isLoaded()) {						
			String storageName = designPart.getStoragePath() + "/" + designPart.getShortObjectID() + ".model" + EXTENSION_LOCAL_FILES;  
			TimeLog.log("start open model operation");
			if(designPart instanceof LogicalDesign){
			}
			try {				
					File file = new File(storageName);
				if (file.exists()) {
								if (storageName != null) {
							// The previous propagation setting is saved here and restored in
							// finally, including after the early return.
							boolean pkchanges = designPart.getDesign().isPropagatePKChahges();
							try {							
								designPart.getDesign().setPropagatePKChahges(false);
								if (!transformFromXMLToObjectSAX(designPart, file, null)) {
									Design.openFailed();
									return;
								}
								// Tasks queued while parsing run before doAfterLoad.
								designPart.executeTasks();
								designPart.doAfterLoad();
								clearDirtyStatusForObjectsIn(designPart);
							} catch (Exception e) {
								String message = "Error in open model " + designPart.getName() + "\n file " + storageName;
								LOGGER.error(message, e);
							}
							finally{
								designPart.getDesign().setPropagatePKChahges(pkchanges);
								
								TimeLog.log("end load operation");
							}
						}
					}
				} catch (Exception e) {
					String message = "Error in open model " + designPart.getName() + "\n file " + storageName;
					LOGGER.error(message, e);
				}
		}
	}
	
	private void clearDirtyStatusForObjectsIn(DesignPart dp) {
	}
	
	/**
	 * Loads a part from separate files. It reads Objects.local, checks it against the folders on
	 * disk, finds or creates each listed object, and fills it from its file unless lazy loading
	 * applies. It then runs queued tasks, registers physical models for relational parts, and
	 * calls doAfterLoad. PK-change propagation is off while this runs and is switched on in
	 * finally.
	 */
	public void openDesignPartManyFiles(DesignPart designPart) {
		designPart.getDesign().setPropagatePKChahges(false);
		boolean ftemp = FKAttributeManager.CAN_SYNCHRONIZE;
		if(designPart instanceof LogicalDesign)
			FKAttributeManager.CAN_SYNCHRONIZE = false;
		try{
			designPart.doBeforeLoad();
			List objects0 = getObjects(designPart.getStoragePath(), OBJECT_LIST, designPart.getDesign().isCompressedDesign());
			List objects = recreateObjectList(objects0, designPart.getClass().getName(), designPart.getFolderToTypeMap(), designPart.getStoragePath(), OBJECT_LIST, designPart.getDesign().isCompressedDesign());
			try {
			for (Iterator<ObjectHelper> oit = objects.iterator(); oit.hasNext();) {
				ObjectHelper oh = oit.next();
				// Objects already known to the design are reused; otherwise a new one is created
				// from the listed type, ID and name.
				StorableObject stObject = designPart.getDesign().getDesignObject(oh.id);
				if (stObject == null ) {
					stObject = designPart.createObject(oh.type, oh.id, oh.name);
				}
				boolean fk_need_load = false;
				if("FKIndexAssociation".equals(oh.type) && stObject instanceof FKIndexAssociation) {
					// A foreign key association listed with both container IDs takes them from the
					// list; if either is missing, its file must be read even under lazy loading.
					if(oh.contID == null || "".equals(oh.contID) || oh.refContID == null || "".equals(oh.refContID))
						fk_need_load = true;
					else {
						FKIndexAssociation fk = (FKIndexAssociation) stObject;
						fk.setContainerID(oh.contID);
						fk.setReferredTableID(oh.refContID);
					}
				}
				if (stObject != null) {
					// Lazy loading registers only the object and its segment name without reading
					// its file; foreign key associations are also added to the design and, for
					// relational parts, to the part's association set.
					if (lazy_loading && !fk_need_load) {
						if(stObject instanceof FKIndexAssociation) {
							FKIndexAssociation fk = (FKIndexAssociation)stObject;
							try{
								fk.setDirectorySegmentName(oh.seq_name, true);
								designPart.getDesign().addDesignObject(fk);
								if(designPart instanceof RelationalDesign)
									((RelationalDesign)designPart).getFKIndexAssociationSet().add(fk);
								fk.setDirectorySegmentName(oh.seq_name, true);
							}catch (Exception ex) {
								 Design.openFailed();
								 LOGGER.error("Error in adding foreign key "+fk.getName()+"  for table "+fk.getTable().getName(), ex );
							}
						} else if (stObject instanceof ModelIDObject)
					((ModelIDObject) stObject).setDirectorySegmentName(oh.seq_name, true);
						continue;
					}

					// The segmented storage name is read after the segment name is set, so the
					// file is looked up in the listed segment folder.
					String storageName = stObject.getStorageName();						
					if (stObject instanceof ModelIDObject) {
						((ModelIDObject) stObject).setDirectorySegmentName(oh.seq_name, true);
					storageName = ((ModelIDObject) stObject).getSegmentedStorageName();
				}
					try {
						// When isDmDesktopDesign is true, the "mandatory" property is excluded
						// while reading the object's file.
						if (designPart.getDesign().isDmDesktopDesign()) {
							List<String> list = new ArrayList<String>();
							list.add("mandatory");
							transformFromXMLToObject(stObject, new File(storageName), designPart.getDesign().isCompressedDesign(), true, list);
						}
						else 
							transformFromXMLToObject(stObject, new File(storageName), designPart.getDesign().isCompressedDesign());
						stObject.setLoadedCompletely(true);
					} catch(Exception ex) {
						 Design.openFailed();
						 LOGGER.error("Error in loading of "+ storageName, ex);
					}
					// Foreign key associations get their segment name set again after reading; a
					// failure marks the open as failed and is logged with the table name.
					if (stObject instanceof FKIndexAssociation) {
						FKIndexAssociation fk = (FKIndexAssociation) stObject;
						try{
							fk.setDirectorySegmentName(oh.seq_name, true);
						}catch (Exception ex) {
							 Design.openFailed();
							 LOGGER.error("Error in adding foreign key "+fk.getName()+"  for table "+ fk.getTable().getName(), ex );
						}
					}
					clearDirtyStatus(stObject);
				} else {
					LOGGER.error("Can not create Object : " + oh.type + " - " + oh.id);
				}
			}
			} catch (Throwable e) {
				Logger.error(e);
			}
			
			designPart.executeTasks();	
			if (designPart instanceof RelationalDesign)
			loadExistingPhysicalModels((RelationalDesign)designPart);
			else 
				if(designPart instanceof DataTypesDesign){
					
			}
			if(designPart instanceof LogicalDesign)
				FKAttributeManager.CAN_SYNCHRONIZE = true;
			designPart.doAfterLoad();
		}finally{
			if(designPart instanceof LogicalDesign)
				FKAttributeManager.CAN_SYNCHRONIZE = ftemp;
			designPart.getDesign().setPropagatePKChahges(true);
		}
	}
	
	/**
	 * Loads a part's diagrams: checks Diagrams.local against the diagram folders, then treats an
	 * entry as the main view when its type is "main_view" or its ID matches the main view's. Every
	 * other entry becomes a new subview; each is read from its own file.
	 */
	public void loadMainDPV(DesignPart designPart) {
		List objects0 = getObjects(designPart.getStoragePath(), DIAGRAM_LIST, designPart.getDesign().isCompressedDesign());
		List objects = recreateObjectList(objects0, designPart.getClass().getName(), designPart.getDiagramFolderMap(), designPart.getStoragePath(), DIAGRAM_LIST, designPart.getDesign().isCompressedDesign());
		for (Iterator<ObjectHelper> oit = objects.iterator(); oit.hasNext();) {
			ObjectHelper oh = oit.next();
			DesignPartView dpv = null;
			
			if ("main_view".equalsIgnoreCase(oh.type) || designPart.getMainView().getDPVId().equalsIgnoreCase(oh.id)) {
				dpv = designPart.getMainView();
			} else {
				dpv = designPart.createDesignPartSubView();
			}
			
			if (dpv != null) {
				dpv.setDPVId(oh.id);
				transformFromXMLToObject(dpv, new File(dpv.getStorageName()), designPart.getDesign().isCompressedDesign());
			}
		}
	}

	/**
	 * Returns the first descendant element with the given tag in document order, or null when
	 * there is none.
	 */
	private Element getFirstElementByTagName(String tag, Element element) {
		NodeList nodes = element.getElementsByTagName(tag);
		if (nodes.getLength() > 0) {
			Element elem = (Element) nodes.item(0);
			return elem;
		}
		return null;
	}
	
	/**
	 * Scans <part>/phys for one folder per RDBMS site, named by the site's short ID. A site the
	 * design does not know is recreated from <siteID>.xml, or .xmlz, inside that folder when the
	 * file has a siteType element, with the type falling back to 9 when it is not a number. Each
	 * physical model found is marked closed, not temporary and clean.
	 */
	public void loadExistingPhysicalModels(RelationalDesign relModel) {
		String storagePath = "phys";
		File rmDir = new File(relModel.getStoragePath(), storagePath);
		if (rmDir.exists()) {
			File[] rdbmsTypes = rmDir.listFiles();
			for (int i = 0; i < rdbmsTypes.length; i++) {
				File file = rdbmsTypes[i];
				if (file.isDirectory()) {
					String siteID = file.getName();
					RDBMSSite site = relModel.getDesign().getRDBMSSiteSet().getByShortObjectIDString(siteID);
					if(site == null) {
						//look for the file named [siteID].xml in the dir named [siteID]
						//and, if found, read the site fields from it
						String sdFileName = file.getName()+ ".xml";
						if (relModel.getDesign().isCompressedDesign())
							sdFileName += "z";
						File sdFile = new File(file, sdFileName);
						if(sdFile.exists()){
							Document doc = null; 
							
							if (relModel.getDesign().isCompressedDesign()) {
								doc = getDocument(sdFile);
							} else  {
								try {
									DocumentBuilderFactory dbf = newDocumentBuilderFactory();
									DocumentBuilder db = dbf.newDocumentBuilder();
									InputStreamReader reader = new InputStreamReader(new FileInputStream(sdFile), "UTF-8");
									doc = db.parse(new InputSource(reader));
									reader.close();
								}catch (Exception e) {
									LOGGER.warn(e.getMessage(), e);
								}
						    }
							if (doc != null) {
								Element siteTypeElm = getFirstElementByTagName(SITE_TYPE, doc.getDocumentElement());
								if(siteTypeElm != null){
									String siteType =  siteTypeElm.getTextContent();
									Element siteTypeID = getFirstElementByTagName(SITE_ID, doc.getDocumentElement());
									String siteOID  = siteTypeID.getTextContent();
									Element siteTypeName = getFirstElementByTagName(SITE_NAME, doc.getDocumentElement());
									String siteName = siteTypeName.getTextContent();
									site = relModel.getDesign().getRDBMSSiteSet().createSite(siteName, relModel.getDesign());
									int type = 9;
									try{
										type = Integer.parseInt(siteType);
									}catch (Exception e) {
									}
									RDBMSType rdbmsType =  Design.getDefaultRDBMSTypeSet().get(type);
									site.setType(rdbmsType);
									site.setObjectID(siteOID);
									// The recreated site takes the next path index from the
									// design's site set.
									site.setPathID(relModel.getDesign().getRDBMSSiteSet().nextIndex());
								}
							}
					}
					}
					
					if (site != null) {
						StorageDesign stoDes = relModel.getStorageDesign(site);
						if (stoDes != null) {
							// The physical model is left closed here; openPhysicalModel reads its
							// contents later.
							stoDes.setOpen(false);
							stoDes.setTempModel(false);
							clearDirtyStatus(stoDes);
							stoDes.setAllStorableObjectsDirty(false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only StorageDesignOracle instances are stored in a single model file; all other physical
	 * models always use separate files.
	 */
	private boolean supportStorageDesignInSingleFile(StorageDesign sd) {
		if (sd instanceof StorageDesignOracle) 
			return true;
		else return false;
	}
	
	public void openPhysicalModel(StorageDesign physicalModel) {
		openPhysicalModel(physicalModel, true);
	}
	
	/**
	 * Reads a physical model as a single file only when the loaded mode is mixed or one-file, the
	 * model supports single files and its .model.local file exists; otherwise it reads separate
	 * files.
	 */
	public void openPhysicalModel(StorageDesign physicalModel, boolean clearDirtyFlag) {
		Design des = physicalModel.getDesign();
		int pers = des.getLoadedModelPersistence();
		if (((pers == Design.PERS_MODEL_MIXED_MODE) || (pers == Design.PERS_MODEL_IN_ONE_FILE) ) && supportStorageDesignInSingleFile(physicalModel) && modelFileExists(physicalModel)) {
			openPhysicalModelSingleFile(physicalModel, clearDirtyFlag);
		} else {
		openPhysicalModelManyFiles(physicalModel, clearDirtyFlag);
	}
	}
	/**
	 * Reads a physical model from its .model.local file. Every object listed in Objects.local is
	 * resolved first, from the model or newly created in its type's set; then the whole file is
	 * parsed by SAX and segment names and dirty flags are fixed per object. The loading flag is
	 * set throughout and cleared in finally. With clearDirtyFlag false, the model and its dirty
	 * objects end up dirty.
	 */
	public void openPhysicalModelSingleFile(StorageDesign physicalModel, boolean clearDirtyFlag) {
		if (physicalModel.getStorageName() != null) {
			try {
				List withWrongSegment = new ArrayList();
				physicalModel.setLoading(true);
				String mstorageName =  physicalModel.getStoragePath() + "/" + physicalModel.getShortObjectID() + ".model" + EXTENSION_LOCAL_FILES; 
				File file = new File(mstorageName);
				if (file.exists()) {					
					// The list is read uncompressed, matching how saveObjectList writes physical
					// model lists.
					List objects = getObjects(physicalModel.getStoragePath(), OBJECT_LIST, false);
					for (Iterator<ObjectHelper> oit = objects.iterator(); oit.hasNext();) {
						ObjectHelper oh = oit.next();
						StorageObjectSet set = physicalModel.getStorageObjectSetForType(oh.type);
						if (set != null) {
							ModelIDObject stObject = physicalModel.getStorageObject(oh.id); 
							// Each entry is resolved to an object before parsing, so the SAX pass
							// fills instances already registered with the model.
							if (stObject == null)
								oh.object = set.createElement(oh.id);
							else oh.object = stObject;
							
						} else {
							oh.object = physicalModel.getStorageObject(oh.id);
							if(oh.object == null) {
							}
						}
					}
					
					transformFromXMLToObjectSAX(physicalModel, file, null);
					for (Iterator<ObjectHelper> oit = objects.iterator(); oit.hasNext();) {
						ObjectHelper oh = oit.next();
						ModelIDObject stObject = (ModelIDObject) oh.object;
						if (stObject != null) {
							String oldSegmentName = stObject.getDirectorySegmentName();
							// During a clone the segment is set from the list, then reset to the
							// old value with the cached storage name cleared.
							if (physicalModel.isCloneOperation()) {
								stObject.setSegmentedStorageName(null);
							}							
							stObject.setDirectorySegmentName(oh.seq_name, true);							
							
							boolean loaded = stObject.isLoadedCompletely();
							boolean keepDirty = false;
							if (physicalModel.isCloneOperation()) {
								stObject.setDirectorySegmentName(oldSegmentName, true);
								stObject.setSegmentedStorageName(null);
							} else {
								String seg = stObject.getDirectorySegmentName();
								// When the object's segment name differs from the listed one and
								// it is loaded completely, it is set again, kept dirty and
								// collected; for example, listed "seg1" against an object
								// reporting "seg2".
								if (!seg.equals(oh.seq_name) && loaded) {
									 keepDirty = true;
									stObject.setDirectorySegmentName(oh.seq_name, true);
									withWrongSegment.add(stObject);
								}		
							}							
							if (clearDirtyFlag && !keepDirty) {
								clearDirtyStatus(stObject);
							} else
								stObject.setDirty(true);
						}
					}
					
					List dirtyObjects = null;
					// With clearDirtyFlag false, the model's own dirty objects are re-flagged and
					// doAfterLoad is skipped; otherwise doAfterLoad runs and the objects with a
					// wrong segment are re-flagged.
					if (!clearDirtyFlag) {
						dirtyObjects = physicalModel.getDirtyObjects();
					} else physicalModel.doAfterLoad();
					if (dirtyObjects == null) 
						dirtyObjects = withWrongSegment;
					if (dirtyObjects != null) {
						for (Iterator it = dirtyObjects.iterator(); it.hasNext();) {
							ModelIDObject obj = (ModelIDObject) it.next();
							obj.setDirty(true);
						}						
					}
				}
				if (!clearDirtyFlag) {
					physicalModel.setDirty(true);
				}
			} finally {
				physicalModel.setLoading(false);
			}
		}
	}
	
	/**
	 * Follows the same steps as the single-file reader, but reads the model's own file first and
	 * checks the object list against the folders. Each object is read from its own segmented file.
	 * Entries with no matching set and no existing object go into the model's not-loaded helpers
	 * map.
	 */
	public void openPhysicalModelManyFiles(StorageDesign physicalModel, boolean clearDirtyFlag) {
		if (physicalModel.getStorageName() != null) {
			try {
				List withWrongSegment = new ArrayList();
				physicalModel.setLoading(true);
				File file = new File(physicalModel.getStorageName());
				if (file.exists()) {
					transformFromXMLToObject(physicalModel, file, false, clearDirtyFlag, null);
					List objects0 = getObjects(physicalModel.getStoragePath(), OBJECT_LIST, false);
					List objects = recreateObjectList(objects0, physicalModel.getClass().getName(), physicalModel.getFolderToTypeMap(), physicalModel.getStoragePath(), OBJECT_LIST, physicalModel.getDesign().isCompressedDesign());
					for (Iterator<ObjectHelper> oit = objects.iterator(); oit.hasNext();) {
						ObjectHelper oh = oit.next();
						StorageObjectSet set = physicalModel.getStorageObjectSetForType(oh.type);
						if (set != null) {
							ModelIDObject stObject = physicalModel.getStorageObject(oh.id); 
							if (stObject == null)
								oh.object = set.createElement(oh.id);
							else oh.object = stObject;
							
						} else {
							oh.object = physicalModel.getStorageObject(oh.id);
							if(oh.object == null) {
								physicalModel.getNotLoadedObjectHelpersMap().put(oh.id, oh);
							}
						}
					}
					
					for (Iterator<ObjectHelper> oit = objects.iterator(); oit.hasNext();) {
						ObjectHelper oh = oit.next();
						ModelIDObject stObject = (ModelIDObject) oh.object;
						if (stObject != null) {
							String storageName = stObject.getStorageName();
							String oldSegmentName = stObject.getDirectorySegmentName();
							if (physicalModel.isCloneOperation()) {
								stObject.setSegmentedStorageName(null);
							}
							
							stObject.setDirectorySegmentName(oh.seq_name, true);
							storageName = stObject.getSegmentedStorageName();						
							// loaded is the result of the file read, and outside clone operations
							// it becomes the object's loaded-completely flag.
							boolean loaded = transformFromXMLToObject(stObject, new File(storageName), physicalModel.getDesign().isCompressedDesign(), clearDirtyFlag, null);
							boolean keepDirty = false;
							if (physicalModel.isCloneOperation()) {
								stObject.setDirectorySegmentName(oldSegmentName, true);
								stObject.setSegmentedStorageName(null);
							} else {
								String seg = stObject.getDirectorySegmentName();
								if (!seg.equals(oh.seq_name) && loaded) {
									 keepDirty = true;
									stObject.setDirectorySegmentName(oh.seq_name, true);
									withWrongSegment.add(stObject);
								}		
								stObject.setLoadedCompletely(loaded);	
							}							
							if (clearDirtyFlag && !keepDirty) {
								clearDirtyStatus(stObject);
							} else
								stObject.setDirty(true);
						}
					}
					
					List dirtyObjects = null;
					if (!clearDirtyFlag) {
						dirtyObjects = physicalModel.getDirtyObjects();
					} else physicalModel.doAfterLoad();
					if (dirtyObjects == null) 
						dirtyObjects = withWrongSegment;
					if (dirtyObjects != null) {
						for (Iterator it = dirtyObjects.iterator(); it.hasNext();) {
							ModelIDObject obj = (ModelIDObject) it.next();
							obj.setDirty(true);
						}						
					}
				}
				if (!clearDirtyFlag) {
					physicalModel.setDirty(true);
				}
			} finally {
				physicalModel.setLoading(false);
			}
		}
	}
	
	/**
	 * Clears the property maps of every ModelIDObject in list; other items are passed over.
	 */
	private void clearPropertyMap(List list) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (obj instanceof ModelIDObject) {
				((ModelIDObject)obj).clearProperties();
			}
		}
	}
	
	/**
	 * Chooses the physical model save by persistence mode, like saveDesignPart. A model that does
	 * not support single files is always saved as separate files, whatever the mode. Unversioned
	 * one-file designs write only the model file and then synchronize the files map.
	 */
	public boolean savePhysicalModel(StorageDesign physicalModel) {
		 boolean result = false; 
		 Design des = physicalModel.getDesign();
		 int pers = des.getModelPersistence();
		 // Taken before the multi-file save, which clears dirty status and would otherwise make
		 // this false.
		 boolean shouldSave = physicalModel.isOpen() && (!isCheckDirty()|| (isCheckDirty() && (physicalModel.isDirty() || physicalModel.hasDirtyStorableObjects())));
		 if (des.isVersioned() || pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_MANY_FILES || !supportStorageDesignInSingleFile(physicalModel)) {
			  result = savePhysicalModelMultiFiles(physicalModel);
			  if (result && shouldSave && (pers == Design.PERS_MODEL_MIXED_MODE || pers == Design.PERS_MODEL_IN_ONE_FILE)  && supportStorageDesignInSingleFile(physicalModel)) {
					result = savePhysicalModelSingleFile(physicalModel);
				}
		 } else if (pers == Design.PERS_MODEL_IN_ONE_FILE) {
			 result = savePhysicalModelSingleFile(physicalModel);
				try{
					physicalModel.synchronizeFilesMap(true);
				} catch (Exception e) {
					LOGGER.error("Error in cleaning files in model: " + physicalModel.getName(), e);
				}
		 }
		 
		 return result;
	}
	
	/**
	 * Writes an open physical model with its externals into <storagePath>/<shortID>.model.local,
	 * saves its own file if it is dirty, and synchronizes its files map. Returns true once the
	 * model file is written and false for a closed model or on an exception.
	 */
	public boolean savePhysicalModelSingleFile(StorageDesign stDes) {
		if (stDes.isOpen()) {
			String storageName = stDes.getStoragePath() + "/" + stDes.getShortObjectID() + ".model" + EXTENSION_LOCAL_FILES;  
			TimeLog.log("start save operation");
			
			try {				   
				MDTransformationManager trMan = getMDTransformationManager();

				File fPath = new File(storageName).getParentFile();
				if (!fPath.exists())
					fPath.mkdirs();
				
				String old_sep = System.getProperty("line.separator");
				try {
					System.setProperty("line.separator", "\n");
					
					FileOutputStream fs = new FileOutputStream(new File(storageName));
					OutputStreamWriter osw = new OutputStreamWriter(fs, "UTF-8");
					BufferedWriter bs = new BufferedWriter(osw, 8192);
					writeContentAsStream(stDes, bs, trMan, true, null);
					bs.flush();
					bs.close();
					if (stDes.isDirty())
						saveObject(stDes);
					try{
						stDes.synchronizeFilesMap(true);
					} catch (Exception e) {
						LOGGER.error("Error in cleaning files in model: " + stDes.getName(), e);
					}
					TimeLog.log("end save operation");					
				} finally {
					System.setProperty("line.separator", old_sep);
				}

				return true; 
			} catch (Exception e) {
				String message = Messages.getString("XMLPersistenceManager.SaveError") + " " + storageName;
				LOGGER.error(message, e);
				return false;
			} 
		}
		return false;
	}
	
	/**
	 * Saves an open physical model as separate files: its objects, then the model's own file, then
	 * the object list and doAfterSave. A closed model returns true without writing anything; with
	 * dirty checking on, a clean model queues only itself.
	 */
	public boolean savePhysicalModelMultiFiles(StorageDesign physicalModel) {
		try {
			saveFailed = false;
			List<StorableObject> list = new ArrayList<StorableObject>();
			if (!physicalModel.isOpen())
				return true;
			
			if(isCheckDirty()){
				if(physicalModel.isDirty() || physicalModel.hasDirtyStorableObjects()){
					list.addAll(physicalModel.getStorableObjects());
				}
				
			} else {
				list.addAll(physicalModel.getStorableObjects());
			}
			
			// The model is added after its objects, so its own file is written last in the loop.
			list.add(physicalModel);
			
			for (Iterator<StorableObject> it = list.iterator(); it.hasNext();) {
				StorableObject obj = it.next();
				saveObject(obj);
			}
			
			saveObjectList(physicalModel);
			physicalModel.doAfterSave();
						
			if (!saveFailed)
				return true;
			else
				return false;
		} catch (Exception ex) {
			LOGGER.error("Unable to save the Physical Model: " + physicalModel.getName(), ex);
			return false;
		}
	}
	
	/**
	 * A parser factory for model files that loads no external entity or DTD.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		return dbf;
	}
	
	/**
	 * Inflates a deflate-compressed file fully into memory, decodes it as UTF-8, trims surrounding
	 * whitespace and parses it with the restricted factory. Any failure marks the open as failed,
	 * is logged, and gives null.
	 */
	public static Document getDocument(File compressedFile) {
		try {
			FileInputStream fin = new FileInputStream(compressedFile);
			InflaterInputStream iis = new InflaterInputStream(fin);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    
			int cnt;
			int size = 1024;
			byte[] buffer = new byte[size];
			// Reads in 1024-byte chunks until the inflater reports the end of the stream; a
			// 2500-byte result takes three reads.
			while ((cnt = iis.read(buffer)) != -1)
				bos.write(buffer, 0, cnt);

			String text = new String(bos.toByteArray(), "UTF-8");
			InputStream in = new ByteArrayInputStream(bos.toByteArray());

			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Trimming removes leading whitespace, which a parser rejects in front of an XML
			// declaration.
			Document doc = db.parse(new InputSource(new StringReader(text.trim())));
			
			iis.close();
			bos.close();
			in.close();
			return doc;
		} catch (Exception e) {
			Design.openFailed();
			LOGGER.error("Can not parse file:" + compressedFile.getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Writes a DOM to storageName, creating parent folders. Compressed mode serializes with
	 * indentation to a string, deflates its UTF-8 bytes and writes "<storageName>z"; plain mode
	 * pretty-prints through DOM Load and Save with "\n" newlines. A null name or document returns
	 * false without touching saveFailed, while write failures raise it.
	 */
	public static boolean saveDocument(String storageName, Document xmlContent, boolean useCompressedFiles) {
		if ((storageName != null) && (xmlContent != null))
			try {
				String old_sep = System.getProperty("line.separator");
				try {
					System.setProperty("line.separator", "\n");
					File fPath = new File(storageName).getParentFile();					
					if (!fPath.exists())
						fPath.mkdirs();
					
					if (useCompressedFiles) {
						  TransformerFactory transformerFactory = MDTransformer.transformerFactory();
						  Transformer transformer = transformerFactory.newTransformer();
						  transformer.setOutputProperty("indent", "yes");
						  transformer.setOutputProperty("encoding", "UTF-8");
						  DOMSource source = new DOMSource(xmlContent);
						  StringWriter sw = new StringWriter();
						  Result result = new StreamResult(sw);
						  transformer.transform(source, result);
						  String xmlData = sw.getBuffer().toString();
						  sw.close();		

						  byte[] input = xmlData.getBytes("UTF-8");
						  byte[] output = deflate(input);
						  int compressedDataLength = output.length;
						  OutputStream outStream = new FileOutputStream(storageName + XMLTransformationManager.COMPRESSED_FILE_SUFIX);
						  outStream.write(output, 0, compressedDataLength);
						  outStream.flush();
						  outStream.close();
					} else {					
						DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
						DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
						LSSerializer writer = impl.createLSSerializer();
	
						FileOutputStream fs = new FileOutputStream(new File(storageName));
						
						writer.setNewLine("\n");
						writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
						String result = writer.writeToString(xmlContent);
						
						byte[] output = result.getBytes("UTF-8");
						// The last byte of the serialized UTF-8 text is not written; 1000 bytes of
						// output give a 999-byte file.
						fs.write(output, 0, (output.length - 1));
		
						fs.flush();
						fs.close();						
					}
				} finally {
					System.setProperty("line.separator", old_sep);					
				}

				return true;
			} catch (Exception e) {
				String message = Messages.getString("XMLPersistenceManager.SaveError") + " " + storageName;
				LOGGER.error(message, e);
				saveFailed = true;
				return false;
			}
		return false;	
	}
	
	/**
	 * Compresses with default Deflater settings in 8 KB steps until the deflater reports it is
	 * finished; end() releases its native resources.
	 */
	private static byte[] deflate(byte[] input) {
		Deflater compresser = new Deflater();
		compresser.setInput(input);
		compresser.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!compresser.finished()) {
			int cnt = compresser.deflate(buffer);
			bos.write(buffer, 0, cnt);
		}
		compresser.end();
		return bos.toByteArray();
	}
	
	/**
	 * Writes a ready string as UTF-8, or deflated to "<storageName>z" when compressing, creating
	 * parent folders first. A null name or content returns false without raising saveFailed;
	 * errors raise it.
	 */
	public static boolean saveContent(String storageName, String content, boolean useCompressedFiles) {
		if ((storageName != null) && (content != null))
			try {
				File fPath = new File(storageName).getParentFile();					
				if (!fPath.exists())
					fPath.mkdirs();	
				  
				String old_sep = System.getProperty("line.separator");
				try {
					System.setProperty("line.separator", "\n");
					
					if (useCompressedFiles) {
						  String xmlData = content;
						  byte[] input = xmlData.getBytes("UTF-8");
						  byte[] output = deflate(input);
						  int compressedDataLength = output.length;
						  OutputStream outStream = new FileOutputStream(storageName + XMLTransformationManager.COMPRESSED_FILE_SUFIX);
						  outStream.write(output, 0, compressedDataLength);
						  outStream.flush();
						  outStream.close();
					} else {					
						FileOutputStream fs = new FileOutputStream(new File(storageName));
						OutputStreamWriter bs = new OutputStreamWriter(fs, "UTF-8");
						bs.write(content);
						bs.flush();
						bs.close();
					}
				} finally {		
					System.setProperty("line.separator", old_sep);					
				}

				return true;
			} catch (Exception e) {
				String message = Messages.getString("XMLPersistenceManager.SaveError") + " " + storageName;
				LOGGER.error(message, e);
				saveFailed = true;
				return false;
			}
		return false;
	}
	
	/**
	 * Streams object through its XML stream transformer to storageName. Compressed mode collects
	 * the text in memory, deflates it and writes "<storageName>z". Parent folders are created
	 * first; failures are logged, raise saveFailed and return false.
	 */
	public static boolean saveContent(String storageName, StorableObject object, boolean useCompressedFiles, MDTransformationManager trMan) {
		if (storageName != null)
			try {
				File fPath = new File(storageName).getParentFile();					
				if (!fPath.exists())
					fPath.mkdirs();
				String old_sep = System.getProperty("line.separator");
				try {
					System.setProperty("line.separator", "\n");
					if (useCompressedFiles) {
						StringWriter sw = new StringWriter(8192);
						writeContentAsStream(object, sw, trMan);
						String xmlData = sw.getBuffer().toString();
						sw.close();		
						  byte[] input = xmlData.getBytes("UTF-8");
						  byte[] output = deflate(input);
						  int compressedDataLength = output.length;
						  OutputStream outStream = new FileOutputStream(storageName + XMLTransformationManager.COMPRESSED_FILE_SUFIX);
						  outStream.write(output, 0, compressedDataLength);
						  outStream.flush();
						  outStream.close();		
					} else {
						FileOutputStream fs = new FileOutputStream(new File(storageName));
						OutputStreamWriter osw = new OutputStreamWriter(fs, "UTF-8");
						BufferedWriter bs = new BufferedWriter(osw, 8192);
						writeContentAsStream(object, bs, trMan);
						bs.flush();
						bs.close();
					}	
				} finally {
					System.setProperty("line.separator", old_sep);
				}
				return true;
			} catch (Exception e) {
				String message = Messages.getString("XMLPersistenceManager.SaveError") + " " + storageName;
				LOGGER.error(message, e);
				saveFailed = true;
				return false;
			}
		return false;
	}
	
	/**
	 * Writes object through the XMLObjToStreamTransformer registered for its class; nothing is
	 * written when none, or another kind, is registered.
	 */
	public static void writeContentAsStream(Object object, Writer writer, MDTransformationManager trMan) {		
		MDTransformationManager.TrObjects trs = trMan.getTransformersFor(object.getClass());
		if (trs != null && trs.getFromObjectToStreamTransformer() != null && trs.getFromObjectToStreamTransformer() instanceof XMLObjToStreamTransformer) {
			((XMLObjToStreamTransformer) trs.getFromObjectToStreamTransformer()).transformFromObject(object, writer);
		}
	}
	
	/**
	 * Same as the public overload, but also passes processExternals and the names of properties or
	 * collections to leave out.
	 */
	private static void writeContentAsStream(Object object, Writer writer, MDTransformationManager trMan, boolean processExternals, List excludeProps_Collections) {
		MDTransformationManager.TrObjects trs = trMan.getTransformersFor(object.getClass());
		if (trs != null && trs.getFromObjectToStreamTransformer() != null && trs.getFromObjectToStreamTransformer() instanceof XMLObjToStreamTransformer) {
			((XMLObjToStreamTransformer) trs.getFromObjectToStreamTransformer()).transformFromObject(object, writer, processExternals, excludeProps_Collections);
		}					
	}
	
	/**
	 * Writes object with its externals to storageName as UTF-8 with "\n" line endings; returns
	 * false for a null name or on error, without touching saveFailed.
	 */
	public boolean saveObjectWithExternals(String storageName, Object object) {
		TimeLog.log("start save operation");
		if (storageName != null)
			try {
				MDTransformationManager trMan = getMDTransformationManager();

				File fPath = new File(storageName).getParentFile();
				if (!fPath.exists())
					fPath.mkdirs();
				
				String old_sep = System.getProperty("line.separator");
				try {
					System.setProperty("line.separator", "\n");
					FileOutputStream fs = new FileOutputStream(new File(storageName));
					OutputStreamWriter osw = new OutputStreamWriter(fs, "UTF-8");
					BufferedWriter bs = new BufferedWriter(osw, 8192);
					writeContentAsStream(object, bs, trMan, true, null);
					bs.flush();
					bs.close();
					TimeLog.log("end save operation");					
				} finally {
					System.setProperty("line.separator", old_sep);
				}
				return true; 
			} catch (Exception e) {
				String message = Messages.getString("XMLPersistenceManager.SaveError") + " " + storageName;
				LOGGER.error(message, e);
				return false;
			} 
		return false;
	}
	/**
	 * Writes a wrapper document: the shared header, an "objects" element with each object streamed
	 * inside without externals, then the closing tag. The writer is flushed; it is closed only
	 * when closeTheStream is set, so the caller's stream otherwise stays open.
	 */
	public boolean transformObjectsToStreamXML(List objects, OutputStream outputStream, List excludePropsAndCollections, boolean closeTheStream) {
		TimeLog.log("start output operation");
		try {				   
			MDTransformationManager trMan = getMDTransformationManager();
			
			String old_sep = System.getProperty("line.separator");
			try {
				System.setProperty("line.separator", "\n");				
				OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
				BufferedWriter bs = new BufferedWriter(osw, 8192);
				// A failure writing the header is logged, and the objects are still written.
				try {
					bs.write(XMLObjToStreamTransformer.header);
					bs.write("\n<objects>");
				}catch (IOException e) {
					Logger.error(e);
				}
				
				for (Iterator it = objects.iterator(); it.hasNext();) {
					Object object = it.next();
					MDTransformationManager.TrObjects trs = trMan.getTransformersFor(object.getClass());
					if (trs != null && trs.getFromObjectToStreamTransformer() != null && trs.getFromObjectToStreamTransformer() instanceof XMLObjToStreamTransformer) {
						((XMLObjToStreamTransformer) trs.getFromObjectToStreamTransformer()).transformFromObject(object, null, bs, false, excludePropsAndCollections);
					}					
				}
				bs.write("\n</objects>");
				bs.flush();
				if (closeTheStream)
					bs.close();
				TimeLog.log("end output operation");
			} finally {
				System.setProperty("line.separator", old_sep);
			}
			return true;
		} catch (Exception e) {
			String message = Messages.getString("XMLPersistenceManager.SaveError in ") + " ";
			LOGGER.error(message, e);
			return false;
		} 
	}
	
	/**
	 * Loads object from storageName by SAX, with PK-change propagation off for model objects and
	 * switched on again in finally. Returns true once the SAX read has run on an existing file
	 * with a registered to-object transformer; a missing file returns false.
	 */
	public boolean loadObjectWithExternals(String storageName, Object object) {
		TimeLog.log("start load operation");
		if (storageName != null)
			try {
				if (object instanceof ModelIDObject) {
					((ModelIDObject)object).getDesign().setPropagatePKChahges(false);
				}
				
				MDTransformationManager trMan = getMDTransformationManager();
				MDTransformationManager.TrObjects trs = trMan.getTransformersFor(object.getClass());
				if (trs != null && trs.getToObjectTransformer() != null) {
					File file = new File(storageName);
					if (file.exists()){
						transformFromXMLToObjectSAX(object, file, null);		
						return true;
					}else return false;
					
				}
			} catch (Exception e) {
				String message = Messages.getString("XMLPersistenceManager.SaveError") + " " + storageName;
				LOGGER.error(message, e);
			}finally{
				if (object instanceof ModelIDObject) {
					((ModelIDObject)object).getDesign().setPropagatePKChahges(true);
				}
				TimeLog.log("end load operation");
				getMetaDataManager().printTagMap();
			}
		return false;
	}

	/**
	 * Saves domain files: domains are grouped by file name, keeping the first per name, and each
	 * named file is written, except "defaultdomains", which goes to the shared default domains
	 * file. Any .xml file left in the domains folder that no domain wrote is then deleted. The
	 * earlier saveFailed value is merged back, so a prior failure is kept.
	 */
	public void saveDomains(Design design) {
		boolean oldSaveFailed = saveFailed;
		saveFailed = false;
		Iterator it;
		Map<String, Domain> domainFileNames = new HashMap<String, Domain>();

		for (it = design.getDomainSet().iterator(); it.hasNext();) {
			Domain domain = (Domain) it.next();

			String fileName = domain.getFileName();
			// One entry per file name is enough, since saveDomain is called once for each name.
			if (!domainFileNames.containsKey(fileName))
				domainFileNames.put(fileName, domain);
		}

		it = domainFileNames.keySet().iterator();

		FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(EXTENSION_XML_FILES);
            }
        };

        FolderFilesListing domainFilesListing = new FolderFilesListing(design.getDomainSet().getStoragePath(), filter);
        List<String> domainFilesList = domainFilesListing.getFilesLis();

		while (it.hasNext()) {
			String fileName = (String) it.next();
			// Domains with an empty file name are not written at all.
			if(!"".equals(fileName)){
				if(!"defaultdomains".equalsIgnoreCase(fileName) ) {
					saveDomain(design, fileName);
					// Files still in the listing after this loop are deleted below; if the folder
					// holds a.xml and b.xml and only "a" is written, b.xml is removed.
					domainFilesList.remove(fileName + EXTENSION_XML_FILES);
				} else
					saveDefaultDomain(getDefaultDomainsFileName(), design);
			}
		}
		
		//delete the removed domain files.
		
		for (int i=0; i<domainFilesList.size(); i++){
			File fileToDelete = new File(design.getDomainSet().getStoragePath(), domainFilesList.get(i));
			fileToDelete.delete();
		}
		
		if (saveFailed) {}

		saveFailed = oldSaveFailed || saveFailed;
	}

	/**
	 * Writes the domains for fileName through a DomainFileWrapper to the domain set's storage name
	 * for it, uncompressed.
	 */
	public void saveDomain(Design design, String fileName) {
		DomainFileWrapper dw = new DomainFileWrapper(design, fileName);
		Document xmlContent = getXMLContent(dw);

		saveDocument(design.getDomainSet().getStorageName(fileName), xmlContent, false);
	}
	public boolean saveDefaultDomain(String filePath, Design design) {

		DomainFileWrapper dw = new DomainFileWrapper(design, "defaultdomains");
		Document xmlContent = getXMLContent(dw);
		return saveDocument(filePath, xmlContent, false);
	}
	/**
	 * Canonical path of defaultdomains.xml under the system types path; null when the path cannot
	 * be resolved.
	 */
	public String getDefaultDomainsFileName() {
		try {
			return new File(getDefaultSystemTypesPath(), "defaultdomains" + EXTENSION_XML_FILES).getCanonicalPath();
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}
	
	public String getDefaultMaskTemplatesFileName() {
		try {
			return new File(getDefaultSystemTypesPath(), "maskTemplates" + EXTENSION_XML_FILES).getCanonicalPath();
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}
	
	public static File getDefaultRDBMSFile() {
		return new File(getDefaultSystemTypesPath(), "defaultRDBMSSites" + EXTENSION_XML_FILES);
	}
	
	public static File getDefaultTypesFile() {
		return new File(getDefaultSystemTypesPath(), "types" + EXTENSION_XML_FILES);
	}
	
	public static String getDefaultSystemTypesPath() {
		return getDefaultSystemTypesPath(null);
	}
	
	/**
	 * A non-empty path from settings wins; otherwise the path is built from the internals
	 * distribution folder plus the "typesPath" configuration entry.
	 */
	public static String getDefaultSystemTypesPath(Settings settings) {
		if (settings != null) {
			String sysTypesPath = settings.getDefaultSystemTypesPath();
			if (!"".equals(sysTypesPath))
				return sysTypesPath;
		}
		File fPath = new File(Design.dmInternalsDistDir);					
		return fPath.getAbsolutePath() + "/" + MDConfiguration.getDefaultInstance().get("typesPath");
	}
	
	/**
	 * Loads every plain file in the domains folder as a domain file; subfolders are skipped.
	 */
	public void loadDomains(Design design) {
		File domainsDir = new File(design.getDomainSet().getStoragePath());
		if (domainsDir.exists()) {
			File[] domains = domainsDir.listFiles();
			for (int i = 0; i < domains.length; i++) {
				File file = domains[i];
				if (!file.isDirectory())
					loadDomainFile(file, design);
			}
		}
	}

	/**
	 * Parses a domain file and passes it to loadDomains under its name without the last extension,
	 * so "finance.xml" gives "finance"; a name whose only dot is at the start, such as ".xml", is
	 * kept whole.
	 */
	public void loadDomainFile(File file, Design design) {
		try {         	
			Document doc = null;
 			DocumentBuilderFactory dbf = newDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				doc = db.parse(new InputSource(reader));
				reader.close();
	             
	            if (doc != null) {
	            	String fname = file.getName();
	            	int ind = fname.lastIndexOf('.');
	            	if (ind > 0) {
	            		fname = fname.substring(0, ind);
	            	}
	            	loadDomains(design, fname, doc);
	            }
	        } catch (Exception e) {
	        	LOGGER.error("Can not load Domain file: "+ file.getAbsolutePath(), e);
	        }
	    }

	  public void loadDomains(Design design, String fileNameNoExt, Document doc) {
	   	DomainFileWrapper dw = new DomainFileWrapper(design, fileNameNoExt);
	   	MDTransformer tr = getMDTransformationManager().getToObjectTransformerFor(DomainFileWrapper.class);
	   	if(tr != null && tr instanceof XMLToObjectTransformer)
	   		((XMLToObjectTransformer)tr).transformToObject(dw, doc, null);
	  }

	  /**
	   * The map managers set MDTransformer.SKP_DEFAULTS to true when first built, which changes
	   * the same static flag the main manager set to false.
	   */
	  public MDTransformationManager getXMLMapTransformationManager() {
		  if (xmlMapManager == null) {
			  xmlMapManager = new MDTransformationManager(metaDataManager);
			  xmlMapManager.registerTransformer(ModelIDObject.class, XMLFromMapTransformer.class, XMLToMapTransformer.class, XMLFromMapToSteramTransformer.class, JSONObjToStreamTransformer.class, JSONToObjectTransformer.class);
			  xmlMapManager.registerTransformer(Object.class, XMLFromMapTransformer.class, XMLToMapTransformer.class, XMLFromMapToSteramTransformer.class, JSONObjToStreamTransformer.class, JSONToObjectTransformer.class);  
			  MDTransformer.SKP_DEFAULTS = true;
		  }
		return xmlMapManager;
	}
	  public MDTransformationManager getObjectMapTransformationManager() {
		  if (objectMapTransManager == null) {
			  objectMapTransManager = new MDTransformationManager(metaDataManager);
			  objectMapTransManager.registerTransformer(ModelIDObject.class, XMLObjToMapTransformer.class, XMLMapToObjTransformer.class, XMLObjToStreamTransformer.class, JSONObjToStreamTransformer.class, JSONToObjectTransformer.class);
			  objectMapTransManager.registerTransformer(Object.class, XMLObjToMapTransformer.class, XMLMapToObjTransformer.class, XMLObjToStreamTransformer.class, JSONObjToStreamTransformer.class, JSONToObjectTransformer.class);  
			  MDTransformer.SKP_DEFAULTS = true;
		  }
		return objectMapTransManager;
	}
	public MetaDataManager getMetaDataManager() {
		return metaDataManager;
	}
	
	/**
	 * An object counts as dirty when its own flag is set or, recursively, when any nested property
	 * object or collection item is dirty. References, simple values, strings and maps are not
	 * followed, and the walk stops at the first dirty hit.
	 */
	public boolean hasDirtyStatus(Object object) {
		if (object instanceof RepositoryObject && ((RepositoryObject)object).isDirty()) {
			return true;
		}
		if (object instanceof StorableObject  && ((StorableObject)object).isDirty()) {
			return true;
		}
		boolean dirty = hasDirtyProperty(object);
		if (dirty) return true;
		dirty = hasDirtyStructure(object);
		return dirty;
	}
	
	private boolean hasDirtyProperty(Object object) {
		ClassDescription cd = getMetaDataManager().getClassDescription(object.getClass().getName());
		if (cd != null) {
			List list = cd.getPropertiesList();
			for (Iterator<ClassDescription.PropertyDescription> it = list.iterator(); it.hasNext();) {
				ClassDescription.PropertyDescription pd = it.next();
				if (pd.isReferred() || pd.isSimpleClass() || pd.isStringClass() || pd.isPropertyMap || pd.isMap)
					continue;

				Object nested = MDTransformer.getObjectForProperty(object, pd);
				if (nested != null) {
					boolean dirty = hasDirtyStatus(nested);
					if (dirty) return true;
				}			
			}
		}
		return false;
	}
	
	private boolean hasDirtyStructure(Object object) {
		ClassDescription cd = getMetaDataManager().getClassDescription(object.getClass().getName());
		if (cd != null) {
			List list = cd.getCollectionsList();				
			for (Iterator<ClassDescription.CollectionDescription> it = list.iterator(); it.hasNext();) {
				ClassDescription.CollectionDescription cold = it.next();
				// External collections and reference, map, proxy, object view, diagram and
				// connector items are not walked.
				if (cold.isExternalCollection ||  cold.itemIsRef || cold.isMapItem || cold.isProxyitem
						|| cold.isObjectViewItem || cold.isTVDiagramItem || cold.isTVConnectorItem)						
					continue;					

				Iterator items = MDTransformer.getObjectsIterator(object, cold);
				while (items.hasNext()) {
					Object nested = items.next();
					boolean dirty = hasDirtyStatus(nested);
					if (dirty) return true;						
				}
			}
		}
		return false;		
	}
	
	/**
	 * Clears the flag on repository objects, then recurses into the same nested objects
	 * hasDirtyStatus checks, also skipping external properties; properties are walked only when
	 * the class has a from-object transformer.
	 */
	public void clearDirtyStatus(Object object) {
		if (object instanceof RepositoryObject) {
			((RepositoryObject)object).setDirty(false);
		}				
		clearDirtyProperties(object);
		clearDirtyStructure(object);
	}
	
	private void clearDirtyProperties(Object object) {
		if (object != null) {
			ClassDescription cd = getMetaDataManager().getClassDescription(object.getClass().getName());
			if (cd != null) {
				MDTransformer xmltr = getMDTransformationManager().getFromObjectTransformerFor(object.getClass());
				if (xmltr != null) {
					List list = cd.getPropertiesList();
					for (Iterator<ClassDescription.PropertyDescription> it = list.iterator(); it.hasNext();) {
						ClassDescription.PropertyDescription pd = it.next();
						if (pd.isReferred() || pd.isSimpleClass() || pd.isStringClass() || pd.isPropertyMap || pd.isMap || pd.isExternalProperty) 
							continue;

						Object nested = MDTransformer.getObjectForProperty(object, pd);
						if (nested != null) {
							clearDirtyStatus(nested);
						}			
					}
				}
			}
		}
	}
	
	private boolean clearDirtyStructure(Object object) {
		if (object != null) {
			ClassDescription cd = getMetaDataManager().getClassDescription(object.getClass().getName());
			if (cd != null) {
				List list = cd.getCollectionsList();				
				for (Iterator<ClassDescription.CollectionDescription> it = list.iterator(); it.hasNext();) {
					ClassDescription.CollectionDescription cold = it.next();
					if (cold.isExternalCollection ||  cold.itemIsRef || cold.isMapItem || cold.isProxyitem
							|| cold.isObjectViewItem || cold.isTVDiagramItem || cold.isTVConnectorItem)						
						continue;					

					Iterator items = MDTransformer.getObjectsIterator(object, cold);
					while (items.hasNext()) {
						Object nested = items.next();
						clearDirtyStatus(nested);
					}
				}
			}
		}
		return false;		
	}
	
	/**
	 * Reads rdbms/<designName>_RDBMSSites.xml when present and adds each listed site the design
	 * does not already have; errors are logged.
	 */
	public void loadRDBMSSites(Design design) {
		File rdbmsDir = new File(design.getStoragePath(), "rdbms");
		if (rdbmsDir.exists()) {
			File rdbmsSites = new File(rdbmsDir, design.getName() + "_RDBMSSites" + XMLTransformationManager.EXTENSION_XML_FILES);
			if (rdbmsSites.exists()) {
				try {         	
					Document doc = null;
		 			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputStreamReader reader = new InputStreamReader(new FileInputStream(rdbmsSites), "UTF-8");
					doc = db.parse(new InputSource(reader));
					reader.close();
			             
			        if (doc != null) {
						RDBMSTypeSet typeSet = Design.getDefaultRDBMSTypeSet();
			        	RDBMSSiteSet set = design.getRDBMSSiteSet();
			        	NodeList siteList = doc.getDocumentElement().getElementsByTagName("site");
			        	int length = siteList.getLength();
			        	for (int i = 0; i < length; i++) {
			        		recreateSite((Element)siteList.item(i), set, typeSet);
			        	}			        	
			        }
		        } catch (Exception e) {
		        	LOGGER.error("Can not load RDBMS Sites: "+ rdbmsSites.getAbsolutePath(), e);
		        }
			}		
		}
	}
	
	/**
	 * A site is skipped when its oid or its decoded name already exists. The type defaults to 9
	 * and the path ID to 0 when they cannot be parsed. A positive path ID is kept and raises the
	 * set's maximum index; otherwise the next index is taken, and unknown types are logged.
	 */
	private void recreateSite(Element siteElm, RDBMSSiteSet set, RDBMSTypeSet typeSet) {
		String name = StringUtilities.decodeAttributeValue(siteElm.getAttribute("name"));
		String siteID = siteElm.getAttribute("oid");
        boolean exists = false;
		if (siteID != null && siteID.length() > 0) {
			exists = set.getByObjectID(siteID) != null;
		}
        if (exists || set.exists(name))
        	return;

		String typeStr = siteElm.getAttribute("type");
		String pathIDStr = siteElm.getAttribute("pathid");
		RDBMSSite site = set.createSite(name, set.getDesign());
		site.setIsDefault(false);
		site.setDesignLevel(true);
        int type = 9;
        try	{
            type = Integer.parseInt(typeStr);
        } catch(Exception e) {
        }

        RDBMSType rdbmsType = typeSet.get(type);
        site.setType(rdbmsType);
        site.setObjectID(siteID);
        
        
        int pathID = 0;
        try	{
            pathID = Integer.parseInt(pathIDStr);
        } catch(Exception e) {
        }
        try	{
            type = Integer.parseInt(typeStr);
        } catch(Exception e) {
        }
        if (pathID > 0) {
            site.setPathID(pathID);
            set.updateMaxIndex(pathID);
        } else
        	site.setPathID(set.nextIndex());
        
        if(rdbmsType == null)
        	LOGGER.error("Unknown RDBMS type: " + type);
	}
	
	/**
	 * Writes every non-default site into rdbms/<designName>_RDBMSSites.xml under a "metadatadoc"
	 * root with version "2.0", in the layout recreateSite reads back; errors are logged.
	 */
	public void saveRDBMSSites(Design design) {
		try {
			RDBMSSiteSet set = design.getRDBMSSiteSet();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();			
			Element root = doc.getDocumentElement();			
			root = doc.createElement("metadatadoc");
			root.setAttribute("version", "2.0");
			doc.appendChild(root);
			
			RDBMSSite[] array = set.toArray();
			for (int i = 0; i < array.length; i++) {
				if (!array[i].isDefault()) {
					appendSiteNode(root, array[i]);
				}
			}
			saveDocument(new File(design.getStoragePath(), "rdbms/" + design.getName() + "_RDBMSSites" + XMLTransformationManager.EXTENSION_XML_FILES).getCanonicalPath(), doc, false);			
		} catch (Exception e) {
			LOGGER.error(	"Can not save RDBMS Sites for Design: " + design.getName());
		} 
	}
	
	/**
	 * Copies the "files" folder from the design's old path into its new storage path when the old
	 * path is set and the folder exists; saveDesign calls it for operation 4.
	 */
	public void saveAdditionalFiles(Design design) {
		if (design.getOldDesignPath() != null && !"".equalsIgnoreCase(design.getOldDesignPath())) {
			Path sourcePath = Paths.get(design.getOldDesignPath(), "files");
			File file = sourcePath.toFile();
			if (file.exists()) {
				Path destPath = Paths.get(design.getStoragePath(), "files");
				try {
					FileUtils.copyFolder(sourcePath, destPath);
				} catch (Exception e) {
					LOGGER.error("Can not save the Additional Files Directory.", e);
				}
			}
		}
	}
	

	
	/**
	 * Appends a "site" element with the encoded long name, the type code when a type is set, the
	 * oid and the path ID.
	 */
	public void appendSiteNode(Element root, RDBMSSite site) {
		Document doc = root.getOwnerDocument();
		Element siteElm = doc.createElement("site");
		siteElm.setAttribute("name", StringUtilities.encodeAttributeValue(site.getLongName()));
		if (site.getType() != null)
			siteElm.setAttribute("type", String.valueOf(site.getType().getType()));
		siteElm.setAttribute("oid", site.getObjectID());
		siteElm.setAttribute("pathid", site.getPathIDString());
		root.appendChild(siteElm);	
	}
	
	/**
	 * Compares two objects of the same class by their XML text with IDs left out, and logging
	 * properties included only on request. The static transformer flags are set back to true in
	 * finally. Different classes or a missing transformer give false.
	 */
	public boolean equal(Object object1, Object object2, boolean includeLoggingProps) {
		if (object1.getClass().equals(object2.getClass())) {
			MDTransformer tr = getMDTransformationManager().getFromObjectTransformerFor(object1.getClass());
			if (tr != null) {
				try{
				MDTransformer.includeLoggingProps = includeLoggingProps;
				MDTransformer.includeID = false;
				String str1 = tr.transformFromObjectToString(object1, null);
				String str2 = tr.transformFromObjectToString(object2, null);				
				if (str1.equals(str2))
					return true;
				}finally {
					MDTransformer.includeLoggingProps = true;
					MDTransformer.includeID = true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Returns the object's XML text without IDs or logging properties, or null when no transformer
	 * is registered; the static flags are set back to true in finally.
	 */
	public String getFilteredXMLString(Object object) {
		String str = null;
		MDTransformer tr = getMDTransformationManager().getFromObjectTransformerFor(object.getClass());
		if (tr != null) {
			try {
				MDTransformer.includeLoggingProps = false;
				MDTransformer.includeID = false;
				str = tr.transformFromObjectToString(object, null);
			} finally {
				MDTransformer.includeLoggingProps = true;
				MDTransformer.includeID = true;
			}
		}
		return str;
	}

	
	public void setSaveSelectionsBLPS(boolean saveSelectionsBLPS){
		this.saveSelectionsBLPS = saveSelectionsBLPS;
	}
	public boolean getSaveSelectionsBLPS(){
		return saveSelectionsBLPS;
	}
	
	public void setDDLGenerated(boolean b) {
		DDLGenerated = b;
	}
	
	public boolean getDDLGenerated(){
		return DDLGenerated;
	}
	
	public boolean getDDLSelectionLoaded() {
		return DDLSelectionLoaded;
	}

	public void setDDLSelectionLoaded(boolean dDLSelectionLoaded) {
		DDLSelectionLoaded = dDLSelectionLoaded;
	}

	public boolean getSelectedSubViewChanged() {
		return selectedSubViewChanged;
	}

	public void setSelectedSubViewChanged(boolean selectedSubViewChanged) {
		this.selectedSubViewChanged = selectedSubViewChanged;
	}

	public boolean getPersistedIncludeCommentsSelection() {
		return icansHelper.includeComments;
	}
	
	public boolean getPersistedGenerateDDLInFilesSelection() {
		return icansHelper.generateDDLInFiles;
	}
	
	public boolean getPersistedGenerateRESTServicesSelection() {
		return icansHelper.generateRESTServices;
	}
	
	public boolean getPersistedApplyNamesSubstitutionSelection() {
		return icansHelper.applyNameSubstitution;
	}
	
	public boolean getPersistedDropGeneratedObjectsOnly() {
		return icansHelper.dropGeneratedObjectsOnly;
	}
	
	public boolean getPersistedUseDropDependencies() {
		return icansHelper.useDropDependencies;
	}

	public void setPersistedDDLSelectionPath(String persistedDDLSelectionPath) {
		this.persistedDDLSelectionPath = persistedDDLSelectionPath;
	}

	public String getPersistedDDLSelectionPath() {
		return persistedDDLSelectionPath;
	}
	
	/**
	 * Created on the first call and shared by every SAX load in this class.
	 */
	public XMLToObjectSAXTransformer getXMLToObjectSAXTransformer() {
		if(xMLToObjectSAXTransformer == null) {
			xMLToObjectSAXTransformer = new XMLToObjectSAXTransformer(getMetaDataManager());
		}
		return xMLToObjectSAXTransformer;
	}
}
