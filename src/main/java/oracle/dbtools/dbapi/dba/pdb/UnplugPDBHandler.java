package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request that unplugs a pluggable database.
 */
public interface UnplugPDBHandler extends PDBHandler {
}
