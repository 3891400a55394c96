package oracle.dbtools.dbapi.dba.pdb;

/**
 * Handles a request that plugs in a pluggable database.
 */
public interface PlugPDBHandler extends PDBHandler {
}
