/*
 * Represents one grant record: a grantee held as a user or a role, one target object held in a
 * field per object kind, and the privilege text. Target fields are typed as the general
 * StorageObject, so the field used, not the object's class, says which kind the target is. clear
 * resets every reference to null and the privileges to empty, returning these fields to their
 * starting values.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;

/**
 * Privileges granted to a user or role on one object (table, view, sequence, ...) of the storage
 * design.
 */
public class PermissionsOracle extends AbstractStorageObjectOracle {

    /**
     * User and role are separate fields, so both may be set at once, and nothing here requires
     * that only one grantee is chosen.
     */
    private UserOracle user;
    private RoleOracle role;
    /**
     * One field per object kind, each a StorageObject that is null until set. Only table, view and
     * snapshot have setters in this class.
     */
    private StorageObject table;
    private StorageObject view;
    private StorageObject sequence;
    private StorageObject snapshot;
    private StorageObject proc;
    private StorageObject packageObject;
    private StorageObject functionOracle;
    private StorageObject directoryOracle;
    private StorageObject structuredTypeOracle;
    private StorageObject collectionTypeOracle;
    private StorageObject externalTableOracle;
    /**
     * Privileges are held as one text value, not as a list.
     */
    private String privileges = "";

    public PermissionsOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public RoleOracle getRole() {
        return role;
    }

    public void setRole(RoleOracle role) {
        this.role = role;
    }

    public StorageObject getTable() {
        return table;
    }

    public void setTable(StorageObject table) {
        this.table = table;
    }

    public StorageObject getView() {
        return view;
    }

    public void setView(StorageObject view) {
        this.view = view;
    }

    public StorageObject getSequence() {
        return sequence;
    }

    public StorageObject getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(StorageObject snapshot) {
        this.snapshot = snapshot;
    }

    public StorageObject getProc() {
        return proc;
    }

    public StorageObject getPackage() {
        return packageObject;
    }

    public StorageObject getFunctionOracle() {
        return functionOracle;
    }

    public StorageObject getDirectoryOracle() {
        return directoryOracle;
    }

    public StorageObject getStructuredTypeOracle() {
        return structuredTypeOracle;
    }

    public StorageObject getCollectionTypeOracle() {
        return collectionTypeOracle;
    }

    public StorageObject getExternalTableOracle() {
        return externalTableOracle;
    }

    public String getPrivileges() {
        return privileges;
    }

    /**
     * Drops the grantee, the object and the privileges.
     */
    public void clear() {
        // Every reference field is nulled, while privileges goes back to an empty string rather
        // than null, so getPrivileges keeps returning a non-null value.
        user = null;
        role = null;
        table = null;
        view = null;
        sequence = null;
        snapshot = null;
        proc = null;
        packageObject = null;
        functionOracle = null;
        directoryOracle = null;
        structuredTypeOracle = null;
        collectionTypeOracle = null;
        externalTableOracle = null;
        privileges = "";
    }

    @Override
    public String getObjectTypeName() {
        return "PermissionsOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PERM"; //NOT !10n
    }
}
