package oracle.dbtools.dbapi.datapump;

/**
 * What a data pump job exports or imports: the job_mode of DBMS_DATAPUMP.OPEN.
 */
public enum DataPumpJobMode {
    /** The whole database */
    FULL,
    /** Schemas */
    SCHEMA,
    /** Tables */
    TABLE,
    /** Tablespaces */
    TABLESPACE
}
