package oracle.dbtools.crest.imports.metadata;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.DBConnectionStamp;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.util.logging.ImportLogger;

/**
 * Base of the handlers that import one kind of object (tables, views, indexes) of a database
 * into the design of their extraction handler.
 */
public abstract class MOHTable {

    protected AbstractDBMExtractionHandler dbmeHandler;

    /**
     * Changed only through setCountOfProcessedObjedcts; nothing in this class increments it.
     */
    private int countOfProcessedObjects = 0;
    /**
     * A plain list, so a DBObject added twice is held twice.
     */
    private final List<DBObject> handledObjects = new ArrayList<DBObject>();

    public MOHTable(AbstractDBMExtractionHandler dbmeHandler) {
        this.dbmeHandler = dbmeHandler;
    }

    /**
     * Imports the objects of this handler's kind among the selected ones.
     */
    public abstract void generate(Connection sqlConnection, List selectedObjects, ImportLogger importLog) throws Exception;

    /**
     * Work done once all objects are imported; nothing by default.
     */
    public void postGenerateProcessing(Connection sqlConnection) {
    }

    /**
     * Every selected object counts, whatever its kind. Subclasses that take only some kinds can
     * override this.
     */
    public int getCountOfObjectsToProcess(List selected) {
        return selected.size();
    }

    public AbstractDBMExtractionHandler getDbmeHandler() {
        return dbmeHandler;
    }

    public Design getDesign() {
        return dbmeHandler.getDesign();
    }

    public RelationalDesign getRelationalDesign() {
        return dbmeHandler.getRelationalDesign();
    }

    public StorageDesign getStorageDesign() {
        return dbmeHandler.getStorageDesign();
    }

    public int getCountOfProcessedObjedcts() {
        return countOfProcessedObjects;
    }

    public void setCountOfProcessedObjedcts(int count) {
        this.countOfProcessedObjects = count;
    }

    /**
     * Records the import connection and source names on the object (see
     * {@link #stampModelObject(ModelObject, String, String)}).
     */
    public void stampModelObject(ModelObject obj, DBObject dbo) {
        stampModelObject(obj, dbo.getSchema(), dbo.getName());
    }

    /**
     * Records the import connection and source names on an object owned by another one: the
     * owner's schema is used.
     */
    public void stampModelObject(ModelObject obj, ModelObject owner, String objectName) {
        // A null owner gives an empty schema rather than null.
        stampModelObject(obj, owner == null ? "" : owner.getSourceObjSchema(), objectName);
    }

    /**
     * Records the current import connection and source names on obj, when the relational design
     * has a selected import connection stamp. A null schema is stored as "".
     */
    public void stampModelObject(ModelObject obj, String schemaName, String objectName) {
        // Starts from the handler's relational design and switches to the design the object
        // belongs to when that can be found. An object of another design then takes that design's
        // connection stamp.
        RelationalDesign rel = getRelationalDesign();
        if (obj instanceof DesignObject) {
            if (((DesignObject) obj).getDesignPart() instanceof RelationalDesign) {
                rel = (RelationalDesign) ((DesignObject) obj).getDesignPart();
            }
        } else if (obj instanceof StorageObject && ((StorageObject) obj).getStorageDesign() != null) {
            rel = ((StorageObject) obj).getStorageDesign().getPhysicalDesign();
        }
        // An index of -1 means no stamp is selected. In that case obj is left untouched, its names
        // included, so an object imported without a stamp keeps whatever source names it had.
        if (rel != null && !rel.getImportConnectionStamps().isEmpty() && rel.getImportConnectionStampIndex() > -1) {
            DBConnectionStamp importConnStamp = rel.getImportConnectionStamp(rel.getImportConnectionStampIndex());
            obj.setSourceConnName(importConnStamp.getConnName());
            obj.setSourceObjSchema(schemaName != null ? schemaName : "");
            // objectName is stored as given, null included. Only the schema is mapped to "".
            obj.setSourceObjName(objectName);
        }
    }

    /**
     * Notes that the object was imported, for the progress of the whole import.
     */
    public void addToHandledObjects(DBObject dbo) {
        handledObjects.add(dbo);
    }

    /**
     * The condition on the named column of a dictionary view that leaves out the tables no import
     * takes: those in the recycle bin.
     */
    public String getFilterConditionOracle(String column) {
        // For example TABLE_NAME gives TABLE_NAME NOT LIKE 'BIN$%'. The column text is inserted
        // unquoted, so it has to be a plain column reference.
        return column + " NOT LIKE 'BIN$%'"; //NOT !10n
    }
}
