package oracle.dbtools.crest.exports.ddl;

/**
 * The kind of script the DDL generators write: 0 for plain DDL statements, a higher number for
 * the advanced script in which every statement is run and checked by a PL/SQL block.
 */
public class DDLGenerationOptions {

    public static final int PLAIN_DDL = 0;
    public static final int ADVANCED_DDL = 1;

    private static int ddlType = PLAIN_DDL;

    private DDLGenerationOptions() {
    }

    /**
     * Callers test for a value above PLAIN_DDL, so any higher type selects the advanced script.
     */
    public static int getDDLType() {
        return ddlType;
    }
}
