/*
 * Adds the 11g interval and reference partitioning options to 10g table partitioning, as two
 * strings with setters only.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.PartitionListOraclev10g;

/**
 * Table partitioning on Oracle Database 11g and later: interval and reference partitioning.
 */
public class PartitionListOraclev11g extends PartitionListOraclev10g {

    /**
     * Both start as empty strings and take any value, null included.
     */
    private String intervalExpression = "";
    private String refConstraint = "";

    public PartitionListOraclev11g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setIntervalExpression(String intervalExpression) {
        this.intervalExpression = intervalExpression;
    }

    public void setRefConstraint(String refConstraint) {
        this.refConstraint = refConstraint;
    }
}
