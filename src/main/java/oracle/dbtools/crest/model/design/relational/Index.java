/*
 * Models one key or index of a table or view as a KeyObject whose kind is a string state; isPK,
 * isUnique and isFK test that state exactly, so both plain index states count as none of them. The
 * sort order of each column lives in a map keyed by column that holds only descending or other
 * non-ascending entries, and removing a column through remove(ContainedObject) also drops its
 * entry. setIndexColumnUsage and copyTo rebuild the columns and their orders together. Storage
 * properties are not stored here; each call looks them up in the model's storage design.
 */
package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;

/**
 * A key of a table or view. Its state says what it is: "Primary Constraint", "Unique Constraint",
 * "Unique Plain Index", "Plain Index" or "Foreign Key" (the local part of a foreign key).
 */
public class Index extends KeyObject {

    public static final String TYPE_NAME = "Index"; //NOT !10n

    /**
     * States are compared with equals, so a state string spelled any other way matches none of
     * isPK, isUnique or isFK.
     */
    public static final String PRIMARY_CONSTRAINT = "Primary Constraint"; //NOT !10n
    public static final String UNIQUE_CONSTRAINT = "Unique Constraint"; //NOT !10n
    public static final String UNIQUE_PLAIN_INDEX = "Unique Plain Index"; //NOT !10n
    public static final String PLAIN_INDEX = "Plain Index"; //NOT !10n
    public static final String FOREIGN_KEY = "Foreign Key"; //NOT !10n

    /**
     * ASC or DESC per column; columns without an entry are ascending.
     */
    private final Map<ContainedObject, String> sortOrders = new HashMap<ContainedObject, String>();
    /**
     * Back link set by FKIndexAssociation.getLocalFKIndex together with the FOREIGN_KEY state.
     */
    private FKIndexAssociation fkAssociation;
    private String indexState = PLAIN_INDEX;
    private boolean bitmapIndex = false;
    private boolean spatialIndex = false;
    private SpatialColumnDefObject spatialColumnDefiniton;
    private String geodetic = "NO";
    private String layerType;
    private int dimensionsNumber = 2;
    private Index usingIndex;
    private String usedIndexName = "";
    /**
     * Set by remove() and never cleared.
     */
    private boolean removed = false;
    private boolean oidKey = false;
    private boolean outsideContainer = false;

    public Index(DesignPart designPart) {
        super(designPart);
    }

    public String getIndexState() {
        return indexState;
    }

    public void setIndexState(String indexState) {
        this.indexState = indexState;
    }

    public boolean isBitmapIndex() {
        return bitmapIndex;
    }

    public void setBitmapIndex(boolean bitmapIndex) {
        this.bitmapIndex = bitmapIndex;
    }

    public boolean isSpatialIndex() {
        return spatialIndex;
    }

    public void setSpatialIndex(boolean spatialIndex) {
        this.spatialIndex = spatialIndex;
    }

    public void setSpatialColumnDefiniton(SpatialColumnDefObject spatialColumnDefiniton) {
        this.spatialColumnDefiniton = spatialColumnDefiniton;
    }

    public String getGeodetic() {
        return geodetic;
    }

    public void setGeodetic(String geodetic) {
        this.geodetic = geodetic;
    }

    public String getLayerType() {
        return layerType;
    }

    public void setLayerType(String layerType) {
        this.layerType = layerType;
    }

    public int getDimensionsNumber() {
        return dimensionsNumber;
    }

    public void setDimensionsNumber(int dimensionsNumber) {
        this.dimensionsNumber = dimensionsNumber;
    }

    public Index getUsingIndex() {
        return usingIndex;
    }

    public void setUsingIndex(Index usingIndex) {
        this.usingIndex = usingIndex;
    }

    public String getUsedIndexName() {
        return usedIndexName;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isOidKey() {
        return oidKey;
    }

    public boolean isOutsideContainer() {
        return outsideContainer;
    }

    public void setOutsideContainer(boolean outsideContainer) {
        this.outsideContainer = outsideContainer;
    }

    @Override
    public boolean isPK() {
        return PRIMARY_CONSTRAINT.equals(indexState);
    }

    @Override
    public boolean isUnique() {
        // Only a unique constraint counts; a unique plain index returns false here, so
        // GlobalIndexSet.getByMatchingColumns skips it when matching a referenced key.
        return UNIQUE_CONSTRAINT.equals(indexState);
    }

    @Override
    public boolean isFK() {
        return FOREIGN_KEY.equals(indexState);
    }

    @Override
    public FKIndexAssociation getFKAssociation() {
        return fkAssociation;
    }

    public void setFKAssociation(FKIndexAssociation fkAssociation) {
        this.fkAssociation = fkAssociation;
    }

    public Table getTable() {
        // Null when the owner is a view or not yet set.
        return getContainerWithKeyObject() instanceof Table ? (Table) getContainerWithKeyObject() : null;
    }

    /**
     * ASC or DESC.
     */
    public String getColumnSortOrder(ContainedObject column) {
        String order = sortOrders.get(column);
        return order == null ? "ASC" : order; //NOT !10n
    }

    public String getColumnSortOrder(ColumnProxy column) {
        return getColumnSortOrder((ContainedObject) column.getObject());
    }

    public void setColumnSortOrder(ContainedObject column, String order) {
        // Null or any case of ASC deletes the entry so the map keeps only non-default orders;
        // "desc" is stored as "DESC".
        if (order == null || "ASC".equalsIgnoreCase(order)) { //NOT !10n
            sortOrders.remove(column);
        } else {
            sortOrders.put(column, order.toUpperCase());
        }
    }

    /**
     * The columns of the index in order, each as a map with its columnName and sortOrder.
     */
    public List<Map<String, String>> getIndexColumnUsage() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (ContainedObject column : getColumns()) {
            // A LinkedHashMap keeps columnName before sortOrder in each entry.
            Map<String, String> usage = new LinkedHashMap<String, String>();
            usage.put("columnName", column.getName()); //NOT !10n
            usage.put("sortOrder", getColumnSortOrder(column)); //NOT !10n
            list.add(usage);
        }
        return list;
    }

    /**
     * Makes the columns of the table named by the maps (columnName, sortOrder) the columns of the
     * index, in that order; names the table does not have are skipped.
     */
    public void setIndexColumnUsage(List<Map<String, String>> usages) {
        // Goes through the overridden remove so the old columns' sort orders are dropped as well.
        for (ContainedObject column : getColumns()) {
            remove(column);
        }
        // Without an owning table or view every name is skipped and the index ends up with no
        // columns.
        ContainerObject container = getContainerWithKeyObject();
        for (Map<String, String> usage : usages) {
            ContainedObject column = container == null ? null : container.getElementByName(usage.get("columnName")); //NOT !10n
            if (column != null) {
                add(column);
                // Set after add; a missing sortOrder entry is null and so leaves the column
                // ascending.
                setColumnSortOrder(column, usage.get("sortOrder")); //NOT !10n
            }
        }
    }

    @Override
    public boolean remove(ContainedObject column) {
        // The order entry is dropped first, so a column added again later starts ascending.
        sortOrders.remove(column);
        return super.remove(column);
    }

    /**
     * The storage properties of the index (made on first use in an Oracle storage design), or null.
     */
    public StorageObject getPhysicalPropertiesObject() {
        // An Oracle storage design answers through its index proxy set, any other storage design
        // by this index's object ID; outside a relational model, or with no storage design, the
        // result is null.
        if (getDesignPart() instanceof RelationalDesign) {
            StorageDesign sd = ((RelationalDesign) getDesignPart()).getStorageDesign();
            if (sd instanceof StorageDesignOracle) {
                return ((StorageDesignOracle) sd).getIndexProxySet().getProxy(this);
            }
            if (sd != null) {
                return sd.getStorageObject(getObjectID());
            }
        }
        return null;
    }

    public TableSpaceOracle getTableSpace() {
        StorageObject proxy = getPhysicalPropertiesObject();
        // Only an Oracle index proxy carries a tablespace; any other storage object gives null.
        if (proxy instanceof IndexProxyOracle) {
            return ((IndexProxyOracle) proxy).getTableSpace();
        }
        return null;
    }

    /**
     * Copies name, state, expression, flags and columns into target; columns are replaced by their
     * copies from copyMap.
     */
    public void copyTo(Index target, Map copyMap) {
        copy(target);
        target.setIndexState(getIndexState());
        target.setIndexExpression(getIndexExpression());
        target.setBitmapIndex(isBitmapIndex());
        target.setSpatialIndex(isSpatialIndex());
        for (Object obj : getElementsCollection()) {
            // copyMap maps each original column to its copy; a column with no entry is added to
            // the target as the original object.
            Object col = copyMap.get(obj);
            ContainedObject column = (ContainedObject) (col != null ? col : obj);
            target.add(column);
            // The order is read under the original column and stored under the column actually
            // added, so "DESC" on EMP.ID moves to its copy.
            target.setColumnSortOrder(column, getColumnSortOrder((ContainedObject) obj));
        }
    }

    @Override
    public void remove() {
        // Marked before the base removal runs, so isRemoved is already true while that removal is
        // under way.
        removed = true;
        super.remove();
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // Prefix for the object IDs of indexes and keys.
        return "IND"; //NOT !10n
    }
}
