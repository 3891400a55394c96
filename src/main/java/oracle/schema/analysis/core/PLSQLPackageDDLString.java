package oracle.schema.analysis.core;

/**
 * The DDL that makes the AUTOAV analysis package available in a schema. The analysis functions
 * themselves are the database's own package, DBMS_AV_AUTO; AUTOAV names it for the schema.
 */
public class PLSQLPackageDDLString {

    /**
     * CREATE OR REPLACE lets a forced reinstall run the same statement again without failing.
     */
    private static final String DDL = "CREATE OR REPLACE SYNONYM AUTOAV FOR SYS.DBMS_AV_AUTO";

    public static String getDDLString() {
        return DDL;
    }
}
