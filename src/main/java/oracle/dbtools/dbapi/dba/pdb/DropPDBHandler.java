package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request that drops a pluggable database.
 */
public interface DropPDBHandler extends PDBHandler {
}
