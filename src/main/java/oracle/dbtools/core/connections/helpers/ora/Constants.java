package oracle.dbtools.core.connections.helpers.ora;

/**
 * Values shared by the Oracle connection helpers.
 */
public interface Constants {
}
