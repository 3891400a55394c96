package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;

/**
 * A cluster of an Oracle database with its key columns.
 */
public class ClusterOracle extends AbstractStorageObjectOracle {

    private StorageObjectCollection columnsCollection;

    public ClusterOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * The key columns of the cluster.
     */
    public StorageObjectCollection getColumnsCollection() {
        // Built on the first call and reused, so every caller shares one collection.
        if (columnsCollection == null) {
            // The cast throws ClassCastException unless the design is a StorageDesignOracle.
            columnsCollection = new StorageObjectCollection(((StorageDesignOracle) getStorageDesign()).getClusterColumnSet());
            columnsCollection.setParent(this);
            columnsCollection.setClassForParent(ClusterOracle.class);
            // Given as text, so it has to match ClusterColumnOracle.setCluster.
            columnsCollection.setSetMethod("setCluster"); //NOT !10n
        }
        return columnsCollection;
    }

    @Override
    public String getObjectTypeName() {
        return "ClusterOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "CL"; //NOT !10n
    }
}
