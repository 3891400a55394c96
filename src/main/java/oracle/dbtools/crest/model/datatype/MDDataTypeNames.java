package oracle.dbtools.crest.model.datatype;

/**
 * Names of the native types the factories know.
 */
public interface MDDataTypeNames {

    /**
     * Names are upper case, matching the upper-case form getUsedDatatypeName gives for lookups.
     */
    String VARCHAR2 = "VARCHAR2"; //NOT !10n
    String NVARCHAR2 = "NVARCHAR2"; //NOT !10n
    String CHAR = "CHAR"; //NOT !10n
    String NCHAR = "NCHAR"; //NOT !10n
    String NUMBER = "NUMBER"; //NOT !10n
    String FLOAT = "FLOAT"; //NOT !10n
    String DATE = "DATE"; //NOT !10n
    String TIMESTAMP = "TIMESTAMP"; //NOT !10n
    String RAW = "RAW"; //NOT !10n
    String BLOB = "BLOB"; //NOT !10n
    String CLOB = "CLOB"; //NOT !10n
    String NCLOB = "NCLOB"; //NOT !10n
}
