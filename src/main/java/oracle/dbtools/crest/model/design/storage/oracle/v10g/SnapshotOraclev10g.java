package oracle.dbtools.crest.model.design.storage.oracle.v10g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;

/**
 * A materialized view on Oracle Database 10g and later.
 */
public class SnapshotOraclev10g extends SnapshotOracle {

    /**
     * Values meant for usingConstraint; ENFORCED is the default.
     */
    public static final String ENFORCED = "ENFORCED";
    public static final String TRUSTED = "TRUSTED";
    private boolean onQueryComputation = false;

    public SnapshotOraclev10g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setOnQueryComputation(boolean onQueryComputation) {
        this.onQueryComputation = onQueryComputation;
    }

    /**
     * How constraints are used for refresh: ENFORCED or TRUSTED.
     */
    private String usingConstraint = ENFORCED;

    /**
     * Any string is stored, null included, with no check against ENFORCED or TRUSTED and no change
     * event, unlike RoleOraclev10g.setAuthType.
     */
    public void setUsingConstraint(String usingConstraint) {
        this.usingConstraint = usingConstraint;
    }
}
