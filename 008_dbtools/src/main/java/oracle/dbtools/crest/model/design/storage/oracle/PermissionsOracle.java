package oracle.dbtools.crest.model.design.storage.oracle;

public class PermissionsOracle extends AbstractStorageObjectOracle {
}
