package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * Tells whether a pluggable database is the container the connection is in.
 */
public interface PDBVerifier {

    /**
     * @param pdbName the name of a pluggable database
     * @return true when the connection is in that pluggable database
     */
    boolean isCurrentPDB(String pdbName);
}
