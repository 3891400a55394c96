package oracle.dataingest.security;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks a parameter of a data ingest request before it goes into SQL, against SQL injection: a
 * schema, table or database link name must be a legal identifier, and a where clause must hold no
 * statement separator or comment. The names can also be checked against the database: the link
 * must exist, and the table must exist in the schema, read over the link.
 */
public class ParameterSecurityCheck {

    private static final int MAX_NAME_BYTES = 128;
    private static final String SIMPLE_NAME = "[A-Za-z][A-Za-z0-9_$#]*";
    private static final String QUOTED_NAME = "\"[^\"\u0000]+\"";
    private static final String LINK_NAME = "(" + SIMPLE_NAME + "|" + QUOTED_NAME + ")(\\.(" + SIMPLE_NAME + "|" + QUOTED_NAME + "))*(@" + SIMPLE_NAME + ")?";

    private String parameterValue;
    private String parameterType;
    private boolean emptyAllowed;
    private final String description;
    private final Log log;
    private Connection connection;
    private SourceObject tableObj;

    /**
     * @param parameterType SCHEMA, TABLE, DATABASE_LINK or WHERE_CLAUSE
     * @param description what the value is, for the log when a check fails
     */
    public ParameterSecurityCheck(String parameterValue, String parameterType, boolean emptyAllowed,
                                  String description, Log log) {
        this.parameterValue = parameterValue;
        this.parameterType = parameterType;
        this.emptyAllowed = emptyAllowed;
        this.description = description;
        this.log = log;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public void setEmptyAllowed(boolean emptyAllowed) {
        this.emptyAllowed = emptyAllowed;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setTableObj(SourceObject tableObj) {
        this.tableObj = tableObj;
    }

    /**
     * True when the value is safe for its type. A where clause may be empty (it selects every
     * row); other empty values pass only when empty values are allowed.
     */
    public boolean checkParameter() {
        String value = parameterValue == null ? "" : parameterValue.trim();
        String type = parameterType == null ? "" : parameterType.toUpperCase(Locale.ROOT);
        boolean ok;
        if (type.equals("WHERE_CLAUSE")) {
            ok = isSafeWhereClause(value);
        } else if (value.isEmpty()) {
            ok = emptyAllowed;
        } else if (value.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES + 2) {
            ok = false;
        } else if (type.equals("DATABASE_LINK")) {
            ok = value.matches(LINK_NAME);
        } else {
            ok = value.matches(SIMPLE_NAME) || value.matches(QUOTED_NAME);
        }
        if (!ok) {
            fail("invalid " + type + " value");
        }
        return ok;
    }

    /**
     * No statement separator, no comment and no unterminated quote outside string literals.
     */
    private static boolean isSafeWhereClause(String clause) {
        boolean inString = false;
        boolean inName = false;
        for (int i = 0; i < clause.length(); i++) {
            char c = clause.charAt(i);
            if (inString) {
                if (c == '\'') {
                    inString = false;
                }
            } else if (inName) {
                if (c == '"') {
                    inName = false;
                }
            } else if (c == '\'' && isAlternativeQuote(clause, i)) {
                if (i + 1 >= clause.length()) {
                    return false;
                }
                char open = clause.charAt(i + 1);
                char close = open == '[' ? ']' : open == '{' ? '}' : open == '<' ? '>' : open == '(' ? ')' : open;
                int end = clause.indexOf(close + "'", i + 2);
                if (end < 0) {
                    return false;
                }
                i = end + 1;
            } else if (c == '\'') {
                inString = true;
            } else if (c == '"') {
                inName = true;
            } else if (c == ';' || c == '\u0000') {
                return false;
            } else if ((c == '-' && clause.startsWith("--", i)) || (c == '/' && clause.startsWith("/*", i))) {
                return false;
            }
        }
        return !inString && !inName;
    }

    /**
     * True when the quote at index i opens a q'...' or nq'...' literal.
     */
    private static boolean isAlternativeQuote(String s, int i) {
        int j = i - 1;
        if (j < 0 || Character.toUpperCase(s.charAt(j)) != 'Q') {
            return false;
        }
        if (j > 0 && Character.toUpperCase(s.charAt(j - 1)) == 'N') {
            j--;
        }
        if (j == 0) {
            return true;
        }
        char p = s.charAt(j - 1);
        return !(Character.isLetterOrDigit(p) || p == '_' || p == '$' || p == '#');
    }

    /**
     * True when the connection's user can see the database link.
     */
    public boolean checkIfDatabaseLinkExists(String databaseLinkName) {
        String name = unquote(databaseLinkName);
        String query = "select 1 from SYS.ALL_DB_LINKS where db_link = ? or db_link like ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, name);
            ps.setString(2, name + ".%");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        } catch (SQLException e) {
            fail("cannot look up database link " + databaseLinkName + ": " + e.getLocalizedMessage());
            return false;
        }
        fail("database link " + databaseLinkName + " does not exist");
        return false;
    }

    /**
     * True when the table (or view) exists in the schema, looked up over the database link.
     */
    public boolean checkSourceOwnerAndTableNameExists(SourceObject source, CloudDatabaseLink cloudDBLink) {
        SourceObject table = source == null ? tableObj : source;
        String query = "select 1 from " + cloudDBLink.appendDBLinkName("SYS.ALL_OBJECTS")
            + " where owner = ? and object_name = ? and object_type in ('TABLE', 'VIEW')";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, unquote(table.getOwner()));
            ps.setString(2, unquote(table.getName()));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        } catch (SQLException e) {
            fail("cannot look up " + table.getOwner() + "." + table.getName() + ": " + e.getLocalizedMessage());
            return false;
        }
        fail("table " + table.getOwner() + "." + table.getName() + " does not exist");
        return false;
    }

    private static String unquote(String name) {
        if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    private void fail(String reason) {
        if (log != null) {
            log.fine("Data Ingest: security check failed" + (description == null || description.isEmpty() ? "" : " for " + description)
                + ": " + reason);
        }
    }
}
