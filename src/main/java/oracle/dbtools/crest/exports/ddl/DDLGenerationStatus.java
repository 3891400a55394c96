/*
 * Holds the tallies of one DDL generation run: how many statements of each kind were written, the
 * errors, the warnings and the advanced steps, plus the advanced generator the run writes through.
 * Statement builders reach it through their DDL generator and only count when that generator has a
 * status. Several generators can share one status through setStatus. The counts only grow until
 * resetCounters sets them back to zero. Some counters are private with increment methods and
 * getters; others are public fields written directly.
 */
package oracle.dbtools.crest.exports.ddl;

/**
 * The counters of one DDL generation run (statements of each kind, errors and warnings) and the
 * advanced generator the run writes through, if any.
 */
public class DDLGenerationStatus {

    /**
     * Private counters are read through getters; only resetCounters and the increment methods
     * below change them.
     */
    private int createTable;
    private int createIndex;
    private int createView;
    private int alterTable;
    private int alterView;
    private int createTrigger;
    private int alterTrigger;
    private int createSequence;
    private int createSnapshot;
    private int createMaterializedViewLog;
    private int createCollectionType;
    private int createStructuredType;
    private int createStructuredTypeBody;
    private int createSynonym;
    private int createDimension;
    private int createContext;
    private int createDirectory;
    private int redactionPolicies;
    private int ordsDropSchema;
    private int ordsEnableSchema;
    private int tsdpPolicies;
    /**
     * Problems reported while generating, counted apart from the statements; builders add to them
     * with incrementErrors and incrementWarnings.
     */
    private int errors;
    private int warnings;

    /**
     * Public counters that builders may change directly, as
     * SQLStatementBuilder.incrementDropTrigger does with dropTrigger; resetCounters clears them
     * too.
     */
    public int alterIndex;
    public int createPackage;
    public int createPackageBody;
    public int createProc;
    public int createFunction;
    public int alterSequence;
    public int dropSequence;
    public int dropTable;
    public int dropIndex;
    public int dropTableView;
    public int dropSnapshot;
    public int dropMViewLog;
    public int dropPackage;
    public int dropPackageBody;
    public int dropProc;
    public int dropFunction;
    public int dropTrigger;
    public int dropType;
    public int dropContext;
    public int dropDimension;
    public int dropDirectory;
    public int dropSynonym;
    /**
     * Statements that appendToBuffer moved into the advanced script; unlike the advanced
     * generator's own step number, which addAdvanceHeader sets back to zero, only resetCounters
     * clears this.
     */
    public int advancedStep;

    /**
     * Set when the run writes an advanced script; appendToBuffer writes through it only while
     * DDLGenerationOptions.getDDLType() is above zero.
     */
    private DDLAdvancedGenerator ddlAdvancedGenenerator;

    public void resetCounters() {
        // The chained assignments set every counter field to zero; the advanced generator is left
        // as it is, so the run keeps writing through the same one.
        createTable = createIndex = createView = alterTable = alterView = 0;
        createTrigger = alterTrigger = createSequence = createSnapshot = createMaterializedViewLog = 0;
        createCollectionType = createStructuredType = createStructuredTypeBody = 0;
        createSynonym = createDimension = createContext = createDirectory = 0;
        redactionPolicies = ordsDropSchema = ordsEnableSchema = tsdpPolicies = 0;
        errors = warnings = 0;
        alterIndex = createPackage = createPackageBody = createProc = createFunction = 0;
        alterSequence = dropSequence = dropTable = dropIndex = dropTableView = dropSnapshot = 0;
        dropMViewLog = dropPackage = dropPackageBody = dropProc = dropFunction = dropTrigger = 0;
        dropType = dropContext = dropDimension = dropDirectory = dropSynonym = advancedStep = 0;
    }

    public DDLAdvancedGenerator getddlAdvancedGenenerator() {
        return ddlAdvancedGenenerator;
    }

    public void setddlAdvancedGenenerator(DDLAdvancedGenerator generator) {
        this.ddlAdvancedGenenerator = generator;
    }

    public void incrementCreateTable() { createTable++; }
    public int getCreateTable() { return createTable; }
    public void incrementCreateIndex() { createIndex++; }
    public int getCreateIndex() { return createIndex; }
    public void incrementCreateView() { createView++; }
    public int getCreateView() { return createView; }
    public void incrementAlterTable() { alterTable++; }
    public int getAlterTable() { return alterTable; }
    public void incrementAlterView() { alterView++; }
    public int getAlterView() { return alterView; }
    public void incrementCreateTrigger() { createTrigger++; }
    public int getCreateTrigger() { return createTrigger; }
    public void incrementAlterTrigger() { alterTrigger++; }

    /**
     * Raises the public dropTrigger field; it has no getter here.
     */
    public void incrementDropTrigger() { dropTrigger++; }
    public int getAlterTrigger() { return alterTrigger; }
    public void incrementCreateSequence() { createSequence++; }
    public int getCreateSequence() { return createSequence; }
    public void incrementCreateSnapshot() { createSnapshot++; }
    public int getCreateSnapshot() { return createSnapshot; }
    public void incrementCreateMViewLog() { createMaterializedViewLog++; }
    public int getCreateMaterializedViewLog() { return createMaterializedViewLog; }
    public int getCreateCollectionType() { return createCollectionType; }
    public int getCreateStructuredType() { return createStructuredType; }
    public int getCreateStructuredTypeBody() { return createStructuredTypeBody; }
    public void incrementCreateSynonym() { createSynonym++; }
    public int getCreateSynonym() { return createSynonym; }
    public int getCreateDimension() { return createDimension; }
    public int getCreateContext() { return createContext; }
    public int getCreateDirectory() { return createDirectory; }
    public int getRedactionPolicies() { return redactionPolicies; }
    public int getORDSDropSchema() { return ordsDropSchema; }
    public int getORDSEnableSchema() { return ordsEnableSchema; }
    public int getTSDPPolicies() { return tsdpPolicies; }
    public void incrementErrors() { errors++; }
    public int getErrors() { return errors; }
    public void incrementWarnings() { warnings++; }
    public int getWarnings() { return warnings; }
    /**
     * appendToBuffer calls this once for each non-empty statement it hands to the advanced
     * generator; a buffer holding only ';' is not counted.
     */
    public void incrementAdvancedStep() { advancedStep++; }
}
