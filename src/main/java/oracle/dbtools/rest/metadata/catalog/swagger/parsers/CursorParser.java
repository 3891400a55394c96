/*
 * Finds CURSOR(...) expressions among a query's select columns and builds two variants of each
 * inner query, keyed by the cursor's alias. extractCursorsFromQuery asks SqlRecognizer for the
 * columns, buildCursorMap filters and splits each cursor column, and whereLess strips where
 * clauses; the result is a key-sorted map, so a repeated alias keeps only the last cursor.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.parsers;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.app.SqlRecognizer;

/**
 *
 *     Cursor parser utility class.
 *
 */
public class CursorParser {

    public Map<String, CursorQuery> extractCursorsFromQuery(String query) {
        List<String> columns = SqlRecognizer.getColumns(query);
        return buildCursorMap(columns, query);
    }

    /**
     * True for text that starts with CURSOR in any case, then after optional whitespace an opening
     * parenthesis, and holds a ')' somewhere; "cursor (select 1 from dual) x" passes, "CURSORX("
     * does not.
     */
    private boolean isCursor(String column) {
        return column != null && column.toUpperCase().startsWith("CURSOR")
                && column.substring("CURSOR".length()).trim().startsWith("(") && column.lastIndexOf(')') > 0;
    }

    /**
     * A quoted name loses every double quote and keeps its case, so "Emps" in quotes stays Emps,
     * while an unquoted emps becomes EMPS.
     */
    private String normalizeName(String name) {
        if (name == null) {
            return name;
        }
        if (name.startsWith("\"")) {
            return name.replace("\"", "");
        }
        return name.toUpperCase();
    }

    private Map<String, CursorQuery> buildCursorMap(List<String> columns, String originalQuery) {
        Map<String, CursorQuery> cursors = new TreeMap<String, CursorQuery>();
        for (String column: columns) {
            if (isCursor(column)) {
                int firstParenthesis = column.indexOf('(');
                int lastParenthesis = column.lastIndexOf(')');
                String cursorQuery = column.substring(firstParenthesis + 1, lastParenthesis);
                String aliasCandidate = "";
                boolean potentialAlias = lastParenthesis < column.length() - 1;
                // Text after the last ')' is the alias; a leading "as " or "AS " (all lower or all
                // upper case only) is dropped, so ") as emps" yields EMPS. If only whitespace
                // follows, the key is empty.
                if (potentialAlias) {
                    int aliasStart = lastParenthesis + 1 < column.length() ? lastParenthesis + 1 : lastParenthesis;
                    aliasCandidate = column.substring(aliasStart).trim();
                    aliasCandidate = aliasCandidate.startsWith("as") ?  aliasCandidate.replaceFirst("as\\s", "").trim(): aliasCandidate;
                    aliasCandidate = aliasCandidate.startsWith("AS") ?  aliasCandidate.replaceFirst("AS\\s", "").trim() : aliasCandidate;
                    aliasCandidate = normalizeName(aliasCandidate);
                }
                else {
                    // No alias: key the cursor by its whitespace-free, upper-cased column text.
                    aliasCandidate = column.replaceAll("\\s", "").toUpperCase();
                }
                List<String> allFroms = SqlRecognizer.getList(originalQuery, "from_clause");
                String newQuery = cursorQuery;
                String oldFrom = "";
                String newFrom = "";
                // A from clause found inside the cursor text becomes both the text to replace and
                // the start of the new clause; any other is appended with its first FROM, or else
                // from, turned into a comma. With "from emp e" then "from dept d", the result is
                // "from emp e, dept d". A match resets newFrom, so only clauses listed after it
                // survive.
                for (String from: allFroms) {
                    if (cursorQuery.contains(from)) {
                        oldFrom = from;
                        newFrom = from;
                    }
                    else {
                        String table = from.replaceFirst("FROM", ",");
                        if (from.equals(table)) {
                            table = from.replaceFirst("from", ",");
                        }
                        newFrom += table;
                    }
                }
                if (!oldFrom.equals(newFrom)) {
                    // Pattern.quote and quoteReplacement keep regex symbols and '$' in the SQL
                    // literal.
                    newQuery = cursorQuery.replaceFirst(Pattern.quote(oldFrom), Matcher.quoteReplacement(newFrom));
                }
                // The where-less variant is taken from the original inner query, not the joined
                // one.
                String whereLessCursorQuery = whereLess(cursorQuery);
                CursorQuery cursorQueryObject = new CursorQuery(whereLessCursorQuery, newQuery);
                cursors.put(aliasCandidate, cursorQueryObject);
            }
        }
        return cursors;
    }

    private String whereLess(String query) {
        List<String> allWheres = SqlRecognizer.getList(query, "where_clause");
        String whereLess = query;
        for (String where: allWheres) {
            whereLess = whereLess.replace(where, "");
        }
        return whereLess;
    }
}
