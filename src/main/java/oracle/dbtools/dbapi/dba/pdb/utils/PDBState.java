package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * The states a pluggable database can be put in: the clause of the same name in the statement.
 */
public enum PDBState {
    /**
     * The constant name is the clause in the statement, so renaming a constant changes the
     * statement built from it.
     */
    OPEN,
    CLOSE
}
