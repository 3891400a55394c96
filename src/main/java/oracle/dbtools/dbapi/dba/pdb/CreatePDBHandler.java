package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request that creates a pluggable database.
 */
public interface CreatePDBHandler extends PDBHandler {
}
