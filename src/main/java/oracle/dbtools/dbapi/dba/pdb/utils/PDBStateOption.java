package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * How a pluggable database is opened or closed. A name with "_" stands for the clause with a
 * space, such as READ_WRITE for "READ WRITE"; NORMAL adds no clause.
 */
public enum PDBStateOption {
    NORMAL,
    READ_WRITE,
    READ_ONLY,
    RESTRICTED,
    FORCE,
    UPGRADE,
    IMMEDIATE,
    ABORT;

    /**
     * @return the clause in the statement
     */
    @Override
    public String toString() {
        // Every underscore becomes a space, so READ_WRITE gives "READ WRITE"; names without one
        // come out unchanged.
        return name().replace('_', ' ');
    }
}
