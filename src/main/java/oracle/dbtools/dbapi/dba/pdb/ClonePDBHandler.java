package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request that clones a pluggable database.
 */
public interface ClonePDBHandler extends PDBHandler {
}
