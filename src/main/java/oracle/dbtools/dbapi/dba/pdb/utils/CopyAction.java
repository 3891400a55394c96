package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * What plugging a database in does with its datafiles: the clause of the same name in the
 * statement.
 */
public enum CopyAction {
    /** Copy the datafiles to their new place */
    COPY,
    /** Move the datafiles to their new place */
    MOVE,
    /** Use the datafiles where they are */
    NOCOPY
}
