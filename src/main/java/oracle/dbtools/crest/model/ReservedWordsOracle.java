package oracle.dbtools.crest.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The reserved words of Oracle SQL, which cannot be used as unquoted names.
 */
public class ReservedWordsOracle {

    /**
     * Words are held in upper case only. isReservedWord upper-cases the name before looking it up,
     * so a word added here in lower case would never match.
     */
    private static final Set<String> WORDS = new HashSet<String>(Arrays.asList("ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY", //NOT !10n
            "AS", "ASC", "AUDIT", "BETWEEN", "BY", "CHAR", "CHECK", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT", //NOT !10n
            "CREATE", "CURRENT", "DATE", "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", //NOT !10n
            "EXISTS", "FILE", "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "IN", //NOT !10n
            "INCREMENT", "INDEX", "INITIAL", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "LEVEL", "LIKE", "LOCK", "LONG", //NOT !10n
            "MAXEXTENTS", "MINUS", "MLSLABEL", "MODE", "MODIFY", "NOAUDIT", "NOCOMPRESS", "NOT", "NOWAIT", "NULL", "NUMBER", //NOT !10n
            "OF", "OFFLINE", "ON", "ONLINE", "OPTION", "OR", "ORDER", "PCTFREE", "PRIOR", "PRIVILEGES", "PUBLIC", "RAW", //NOT !10n
            "RENAME", "RESOURCE", "REVOKE", "ROW", "ROWID", "ROWNUM", "ROWS", "SELECT", "SESSION", "SET", "SHARE", "SIZE", //NOT !10n
            "SMALLINT", "START", "SUCCESSFUL", "SYNONYM", "SYSDATE", "TABLE", "THEN", "TO", "TRIGGER", "UID", "UNION", //NOT !10n
            "UNIQUE", "UPDATE", "USER", "VALIDATE", "VALUES", "VARCHAR", "VARCHAR2", "VIEW", "WHENEVER", "WHERE", "WITH")); //NOT !10n

    /**
     * No instances; only the static check is used.
     */
    private ReservedWordsOracle() {
    }

    /**
     * True when the name, in any case, is a reserved word.
     */
    public static boolean isReservedWord(String name) {
        // A null name gives false here rather than throwing, though isValidName fails on null
        // before it gets this far.
        return name != null && WORDS.contains(name.toUpperCase());
    }
}
