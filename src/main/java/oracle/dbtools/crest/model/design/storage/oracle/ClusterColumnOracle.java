/*
 * Represents one key column of an Oracle cluster, holding a back reference to its cluster plus its
 * own type name and id prefix.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A key column of a cluster.
 */
public class ClusterColumnOracle extends AbstractStorageObjectOracle {

    private ClusterOracle cluster;

    public ClusterColumnOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public ClusterOracle getCluster() {
        return cluster;
    }

    /**
     * ClusterOracle's column collection refers to this method by the name setCluster, so renaming
     * it would break that link.
     */
    public void setCluster(ClusterOracle cluster) {
        this.cluster = cluster;
    }

    @Override
    public String getObjectTypeName() {
        return "ClusterColumnOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "CLC"; //NOT !10n
    }
}
