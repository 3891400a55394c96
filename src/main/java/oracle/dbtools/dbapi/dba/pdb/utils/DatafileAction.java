package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * What dropping a pluggable database does with its datafiles: the clause of the same name in the
 * statement.
 */
public enum DatafileAction {
    /** Keep the datafiles */
    KEEP,
    /** Delete the datafiles with the database */
    INCLUDING
}
