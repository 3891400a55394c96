package oracle.dbtools.crest.util.logging;

/**
 * Counts what an import did.
 */
public class ImportLogger {

    private int importedStatements;

    /**
     * Called once per imported statement; the count only ever grows.
     */
    public void incrementImportedStatements() {
        importedStatements++;
    }
}
