/*
 * Checks a filter's where clause in two passes: validate first scans the text character by
 * character into tokens, stopping at the first malformed or forbidden character, and then walks
 * the tokens checking each word and name. The constructor fills the column set with the source
 * columns, stripped of any enclosing double quotes, and the second pass compares names against
 * that set. Each call of validate builds a new ValidationResult and leaves the parser unchanged,
 * so it can be called more than once; the caller may later overwrite the result's code and
 * validation text.
 */
package oracle.dataingest.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Splits the where clause of a data copy filter into tokens and checks them before the clause is
 * run: it may name only the columns of the source table, functions and the words of a condition,
 * and may hold no statement, no statement separator, no comment and no database link.
 * <p>
 * Results: 0 the clause is valid; 1 it holds a forbidden token; 2 it names an unknown column; 3 it
 * is not well formed (an open quote or parenthesis). The caller sets 4 when the database rejects
 * the clause.
 */
public class ValidationTokenParser {

    public static final int VALID = 0;
    public static final int FORBIDDEN_TOKEN = 1;
    public static final int UNKNOWN_COLUMN = 2;
    public static final int MALFORMED = 3;

    /**
     * These are matched against the upper-cased identifier before any other check, so a word here
     * is rejected even when it is also a column name or is followed by a parenthesis; any word
     * starting with DBMS_ or UTL_ is rejected the same way.
     */
    private static final Set<String> FORBIDDEN_WORDS = new HashSet<String>(Arrays.asList("SELECT", "INSERT", "UPDATE",
        "DELETE", "MERGE", "DROP", "ALTER", "CREATE", "GRANT", "REVOKE", "TRUNCATE", "EXECUTE", "EXEC", "UNION",
        "INTERSECT", "MINUS", "EXCEPT", "BEGIN", "DECLARE", "CALL", "INTO", "FROM", "COMMIT", "ROLLBACK", "LOCK", "SYS",
        "SYSTEM"));
    /**
     * These are words allowed as bare identifiers that are not columns; an identifier followed by
     * an opening parenthesis passes as a function call without being in this set.
     */
    private static final Set<String> CONDITION_WORDS = new HashSet<String>(Arrays.asList("WHERE", "AND", "OR", "NOT",
        "IN", "LIKE", "LIKE2", "LIKE4", "LIKEC", "BETWEEN", "IS", "NULL", "ESCAPE", "TRUE", "FALSE", "DATE", "TIMESTAMP",
        "INTERVAL", "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "TO", "CASE", "WHEN", "THEN", "ELSE", "END",
        "ANY", "ALL", "SOME", "SYSDATE", "SYSTIMESTAMP", "CURRENT_DATE", "CURRENT_TIMESTAMP", "ROWNUM"));

    /**
     * The kinds of tokens of a clause.
     */
    public enum TokenType {
        IDENTIFIER, QUOTED_IDENTIFIER, STRING, NUMBER, OPERATOR, OPEN, CLOSE, COMMA, OTHER, NONE
    }

    /**
     * A token of the clause, with its text as written.
     */
    public static class Token {
        private final TokenType type;
        private final String value;

        public Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
        }

        public TokenType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The outcome of a validation: its result code, the text that explains it and the token at
     * fault (a token with an empty value when there is none).
     */
    public static class ValidationResult {
        /**
         * The code and the validation text have setters so the caller can record code 4 and its
         * own explanation, while the injection text keeps the parser's original message.
         */
        private int result;
        private String injectionResultText;
        private String validationResultText;
        private final Token invalidToken;

        public ValidationResult(int result, String text, Token invalidToken) {
            this.result = result;
            this.injectionResultText = text;
            this.validationResultText = text;
            // A missing token becomes a NONE token with an empty value, so callers can read
            // getInvalidToken().getValue() without a null check.
            this.invalidToken = invalidToken == null ? new Token(TokenType.NONE, "") : invalidToken;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public String getInjectionResultText() {
            return injectionResultText;
        }

        public String getValidationResultText() {
            return validationResultText;
        }

        public void setValidationResultText(String validationResultText) {
            this.validationResultText = validationResultText;
        }

        public Token getInvalidToken() {
            return invalidToken;
        }
    }

    private final String clause;
    private final Set<String> columns = new HashSet<String>();

    /**
     * @param columnNames the columns of the source table, quoted or not
     */
    public ValidationTokenParser(String clause, List<String> columnNames) {
        // A null clause is treated as empty, which yields no tokens and so validates as VALID.
        this.clause = clause == null ? "" : clause;
        for (String column : columnNames) {
            columns.add(unquote(column));
        }
    }

    private static String unquote(String name) {
        // The length check keeps a lone double quote from counting as both the opening and the
        // closing quote.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    public ValidationResult validate() {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        // This counts the open parentheses not yet closed; a count that drops below zero or is
        // still above zero at the end makes the clause MALFORMED.
        int depth = 0;
        String text = clause;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                // A doubled quote is an escaped quote inside the literal. For 'it''s' the search
                // first finds index 3, sees another quote at 4, jumps to 5, and ends at 6, giving
                // the single token 'it''s'.
                int end = i + 1;
                while (true) {
                    end = text.indexOf('\'', end);
                    if (end < 0) {
                        return new ValidationResult(MALFORMED, "Unterminated string literal", new Token(TokenType.STRING, text.substring(i)));
                    }
                    if (end + 1 < text.length() && text.charAt(end + 1) == '\'') {
                        end += 2;
                        continue;
                    }
                    break;
                }
                tokens.add(new Token(TokenType.STRING, text.substring(i, end + 1)));
                i = end + 1;
            } else if (c == '"') {
                // A quoted name ends at the next double quote, and its quotes are kept in the
                // token; they are stripped only at the column check.
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    return new ValidationResult(MALFORMED, "Unterminated quoted name", new Token(TokenType.QUOTED_IDENTIFIER, text.substring(i)));
                }
                tokens.add(new Token(TokenType.QUOTED_IDENTIFIER, text.substring(i, end + 1)));
                i = end + 1;
            } else if (Character.isLetter(c)) {
                int end = i + 1;
                // Letters, digits, _, $ and # continue a name. A dot is not part of a name and,
                // unless a digit follows it, reaches the final else, so a qualified name such as
                // T.COL is rejected.
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || "_$#".indexOf(text.charAt(end)) >= 0)) {
                    end++;
                }
                tokens.add(new Token(TokenType.IDENTIFIER, text.substring(i, end)));
                i = end;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                int end = i + 1;
                while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                tokens.add(new Token(TokenType.NUMBER, text.substring(i, end)));
                i = end;
            } else if (c == '(') {
                depth++;
                tokens.add(new Token(TokenType.OPEN, "("));
                i++;
            } else if (c == ')') {
                if (--depth < 0) {
                    return new ValidationResult(MALFORMED, "Unbalanced parenthesis", new Token(TokenType.CLOSE, ")"));
                }
                tokens.add(new Token(TokenType.CLOSE, ")"));
                i++;
            } else if (c == ',') {
                tokens.add(new Token(TokenType.COMMA, ","));
                i++;
            } else if (text.startsWith("--", i) || text.startsWith("/*", i) || c == ';' || c == '@') {
                return new ValidationResult(FORBIDDEN_TOKEN, "The filter may not contain " + (c == '@' ? "a database link"
                    : c == ';' ? "a statement separator" : "a comment"), new Token(TokenType.OTHER, text.substring(i, Math.min(i + 2, text.length()))));
            } else if ("=<>!+-*/|".indexOf(c) >= 0) {
                int end = i + 1;
                while (end < text.length() && "=<>!|".indexOf(text.charAt(end)) >= 0) {
                    end++;
                }
                tokens.add(new Token(TokenType.OPERATOR, text.substring(i, end)));
                i = end;
            } else {
                // Any other character, for example : or ? or a dot before a letter, ends
                // validation here.
                return new ValidationResult(FORBIDDEN_TOKEN, "Unexpected character " + c, new Token(TokenType.OTHER, String.valueOf(c)));
            }
        }
        if (depth != 0) {
            return new ValidationResult(MALFORMED, "Unbalanced parenthesis", new Token(TokenType.OPEN, "("));
        }
        for (int t = 0; t < tokens.size(); t++) {
            Token token = tokens.get(t);
            // A quoted name must match a column exactly; it can never pass as a condition word or
            // a function.
            if (token.getType() == TokenType.QUOTED_IDENTIFIER) {
                if (!columns.contains(unquote(token.getValue()))) {
                    return new ValidationResult(UNKNOWN_COLUMN, "Unknown column " + token.getValue(), token);
                }
            } else if (token.getType() == TokenType.IDENTIFIER) {
                // Locale.ROOT keeps the upper-casing the same under every default locale, so words
                // match the upper-case sets regardless of the JVM's language settings.
                String word = token.getValue().toUpperCase(Locale.ROOT);
                // An identifier directly followed by an opening parenthesis counts as a function.
                // In UPPER(NAME), UPPER passes, and NAME is still checked as a column.
                boolean function = t + 1 < tokens.size() && tokens.get(t + 1).getType() == TokenType.OPEN;
                if (FORBIDDEN_WORDS.contains(word) || word.startsWith("DBMS_") || word.startsWith("UTL_")) {
                    return new ValidationResult(FORBIDDEN_TOKEN, "The filter may not contain " + token.getValue(), token);
                }
                // A word passes as a column when either its upper-cased form or its text as
                // written is in the set. A column listed as "Name" is stored as Name, so it
                // matches the token Name but not NAME.
                if (!function && !CONDITION_WORDS.contains(word) && !columns.contains(word) && !columns.contains(token.getValue())) {
                    return new ValidationResult(UNKNOWN_COLUMN, "Unknown column " + token.getValue(), token);
                }
            }
        }
        // A valid result carries empty text and a NONE token.
        return new ValidationResult(VALID, "", null);
    }
}
