package oracle.dbtools.crest.imports.metadata;

/**
 * Names shared by the handlers that import metadata: the kinds of database objects they read.
 */
public interface DBMOConstants {

    /**
     * Multi-word kinds keep their space, so EXTERNAL TABLE matches the type string that
     * checkForExternalTables sets.
     */
    String TABLE = "TABLE"; //$NON-NLS-1$
    String EXTERNAL_TABLE = "EXTERNAL TABLE"; //$NON-NLS-1$
    String VIEW = "VIEW"; //$NON-NLS-1$
    String MATERIALIZED_VIEW = "MATERIALIZED VIEW"; //$NON-NLS-1$
    String INDEX = "INDEX"; //$NON-NLS-1$
    String TRIGGER = "TRIGGER"; //$NON-NLS-1$
    String SEQUENCE = "SEQUENCE"; //$NON-NLS-1$
    String SYNONYM = "SYNONYM"; //$NON-NLS-1$
    String OBJECT = "OBJECT"; //$NON-NLS-1$
    String SCHEMA = "SCHEMA"; //$NON-NLS-1$
}
