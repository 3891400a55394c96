package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and quotes the names that are put into SQL text, so that a name given from outside can
 * only ever stand for one object.
 */
public class Util {

    /**
     * What a checked name must be.
     */
    public enum CheckType {
        /** A simple SQL name: a letter, then letters, digits, _, $ and #. */
        SQLName,
        /** The name of a data type, which may have several words (TIMESTAMP WITH TIME ZONE, PL/SQL RECORD). */
        SQLType
    }

    private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    private static final Pattern TYPE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$# /()]*");
    private static final Pattern QUOTED_NAME = Pattern.compile("\"[^\"\u0000]+\"");
    private static final int MAX_NAME_LENGTH = 128;

    private Util() {
    }

    /**
     * Checks a simple SQL name.
     *
     * @return the name; null for null
     * @throws SQLException if it is no simple SQL name, or longer than the maximum
     */
    public static String checkSQLName(String name, int maxLength) throws SQLException {
        return checkSQLName(name, maxLength, CheckType.SQLName);
    }

    /**
     * Checks a name.
     *
     * @return the name; null for null
     * @throws SQLException if it is not of the kind, or longer than the maximum
     */
    public static String checkSQLName(String name, int maxLength, CheckType type) throws SQLException {
        if (name == null) {
            return null;
        }
        Pattern pattern = type == CheckType.SQLType ? TYPE_NAME : SIMPLE_NAME;
        if (name.length() > maxLength || !pattern.matcher(name).matches()) {
            throw new SQLException("Invalid SQL name: " + name);
        }
        return name;
    }

    /**
     * Checks a name that may be qualified (schema.object, object@link), each part a simple or a
     * quoted name.
     *
     * @return the name as it was given
     * @throws SQLException if it is not such a name
     */
    public static String qualifiedSQLName(Connection conn, String name) throws SQLException {
        if (name == null) {
            throw new SQLException("Invalid SQL name: null");
        }
        for (String part : name.trim().split("[.@]", -1)) {
            String trimmed = part.trim();
            if (trimmed.length() > MAX_NAME_LENGTH + 2
                    || !(SIMPLE_NAME.matcher(trimmed).matches() || QUOTED_NAME.matcher(trimmed).matches())) {
                throw new SQLException("Invalid SQL name: " + name);
            }
        }
        return name;
    }

    /**
     * Quotes a name, in upper case unless it is quoted already.
     */
    public static String enquoteNameSQLName(Connection conn, String name) throws SQLException {
        return enquoteNameSQLName(conn, name, true);
    }

    /**
     * Quotes a name.
     *
     * @param capitalize whether a name that is not quoted already is put in upper case, as the
     *                   database keeps names given without quotes
     * @throws SQLException if the name can not be quoted (empty, holding a quote, too long)
     */
    public static String enquoteNameSQLName(Connection conn, String name, boolean capitalize) throws SQLException {
        if (name == null) {
            throw new SQLException("Invalid SQL name: null");
        }
        String quoted;
        if (QUOTED_NAME.matcher(name).matches()) {
            quoted = name;
        } else if (name.isEmpty() || name.indexOf('"') >= 0 || name.indexOf('\u0000') >= 0) {
            throw new SQLException("Invalid SQL name: " + name);
        } else {
            quoted = '"' + (capitalize ? name.toUpperCase(Locale.ROOT) : name) + '"';
        }
        if (quoted.length() > MAX_NAME_LENGTH + 2) {
            throw new SQLException("Invalid SQL name: " + name);
        }
        return quoted;
    }

    /**
     * Quotes a table name, each part of a schema-qualified one on its own.
     */
    public static String enquoteTableName(Connection conn, String name) throws SQLException {
        if (name == null) {
            throw new SQLException("Invalid SQL name: null");
        }
        StringBuilder quoted = new StringBuilder();
        for (String part : splitQualified(name)) {
            if (quoted.length() > 0) {
                quoted.append('.');
            }
            quoted.append(enquoteNameSQLName(conn, part.trim(), true));
        }
        return quoted.toString();
    }

    /**
     * Quotes a column name.
     */
    public static String enquoteColumnName(Connection conn, String name) throws SQLException {
        return enquoteNameSQLName(conn, name == null ? null : name.trim(), true);
    }

    /**
     * The parts of a name between the dots that are not inside quotes.
     */
    private static String[] splitQualified(String name) throws SQLException {
        java.util.List<String> parts = new java.util.ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean inQuotes = false;
        for (char c : name.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
            }
            if (c == '.' && !inQuotes) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (inQuotes) {
            throw new SQLException("Invalid SQL name: " + name);
        }
        parts.add(part.toString());
        return parts.toArray(new String[0]);
    }
}
