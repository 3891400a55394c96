package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageObjectFactorySet;

/**
 * The roles of an Oracle storage design.
 */
public class RoleSetOracle extends StorageObjectFactorySet {

    public RoleSetOracle(StorageDesignOracle sd) {
        // The constructor comes from the design's registered factories, so a database version
        // decides which role class gets built.
        super(sd, RoleOracle.class, "Role", sd.factory(RoleOracle.class)); //NOT !10n
    }

    /**
     * The role with that id, or null.
     */
    public RoleOracle getById(String id) {
        return (RoleOracle) getByObjectID(id);
    }
}
