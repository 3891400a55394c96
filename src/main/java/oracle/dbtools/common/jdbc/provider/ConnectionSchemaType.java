package oracle.dbtools.common.jdbc.provider;

/**
 * The user a connection of a data source is made as.
 */
public enum ConnectionSchemaType {
    /** The pool's administrator (db.adminUser). */
    ADMINISTRATOR,
    /** The administrator of the container database (db.cdb.adminUser). */
    CDB_ADMINISTRATOR,
    /** The data source's own user. */
    DEFAULT,
    /** The administrator that suits the data source: of the container database for a CDB, else the pool's. */
    TARGET_BASED_ADMINISTRATOR;
}
