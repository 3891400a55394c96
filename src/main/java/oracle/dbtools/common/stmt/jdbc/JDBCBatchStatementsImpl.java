/*
 * Turns a script into a list of statements and runs them as one JDBC batch. Builder gathers text
 * through append, and build splits it line by line into the list, which is wrapped unmodifiable;
 * iterator and execute both read that list in script order. execute creates a fresh Statement on
 * each call, adds every statement to its batch and closes it when done.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The statements of a script: statements end with a semicolon, or, for PL/SQL blocks, with a line
 * holding only a slash. Semicolons within literals, quoted identifiers and comments do not end a
 * statement, nor do those within a PL/SQL block.
 */
class JDBCBatchStatementsImpl implements JDBCBatchStatements {

    private final List<String> statements;

    private JDBCBatchStatementsImpl(final List<String> statements) {
        // The view keeps callers of iterator from changing the list that execute runs.
        this.statements = Collections.unmodifiableList(statements);
    }

    @Override
    public int[] execute(final Connection conn) throws SQLException {
        // The try closes the Statement even when executeBatch throws; an empty script runs an
        // empty batch.
        try (Statement stmt = conn.createStatement()) {
            for (final String statement : statements) {
                stmt.addBatch(statement);
            }
            return stmt.executeBatch();
        }
    }

    @Override
    public Iterator<String> iterator() {
        return statements.iterator();
    }

    @Override
    public String toString() {
        return statements.toString();
    }

    static class Builder {
        private final StringBuilder text = new StringBuilder();

        Builder append(final CharSequence text) {
            this.text.append(text);
            return this;
        }

        JDBCBatchStatementsImpl build() {
            final List<String> statements = new ArrayList<>();
            final StringBuilder current = new StringBuilder();
            // The pattern matches both LF and CRLF endings, and the limit of -1 keeps trailing
            // empty lines rather than dropping them.
            for (final String line : text.toString().split("\\r?\\n", -1)) {
                // A slash line closes whatever is gathered, PL/SQL block or not, and the slash
                // itself is not kept.
                if (line.trim().equals("/")) {
                    add(statements, current);
                    continue;
                }
                // Lines are rejoined with LF between them, so a CRLF script comes out with LF
                // endings.
                if (current.length() > 0) {
                    current.append('\n');
                }
                current.append(line);
                // The check runs after each line, so a statement ends on the line holding its
                // closing semicolon, while a block keeps gathering until a slash line.
                if (!isBlock(current) && endsStatement(current)) {
                    final String statement = current.toString();
                    current.setLength(0);
                    // Keeps the text before the final semicolon, dropping it and any trailing
                    // comment: for "select 1 from dual; -- x" lastCode points at the semicolon,
                    // leaving "select 1 from dual".
                    current.append(statement, 0, lastCode(statement));
                    add(statements, current);
                }
            }
            // Text after the last terminator still becomes the final statement.
            add(statements, current);
            return new JDBCBatchStatementsImpl(statements);
        }

        private static void add(final List<String> statements, final StringBuilder current) {
            // Blank or whitespace-only text adds nothing, and current is cleared in every case.
            final String statement = current.toString().trim();
            if (!statement.isEmpty()) {
                statements.add(statement);
            }
            current.setLength(0);
        }

        /**
         * True when the text ends with a semicolon outside literals, quoted identifiers and
         * comments.
         */
        private static boolean endsStatement(final CharSequence text) {
            final int last = lastCode(text);
            return last >= 0 && text.charAt(last) == ';';
        }

        /**
         * Index of the last character outside literals, quoted identifiers and comments, or -1.
         */
        private static int lastCode(final CharSequence text) {
            // A single pass tracks the open quote character (0 when outside one) and whether a
            // line or block comment is open. A doubled quote such as 'it''s' closes and reopens
            // the literal, which leaves the same state. Text ending inside a literal or block
            // comment gives -1, so endsStatement is false and gathering continues.
            char quote = 0;
            boolean lineComment = false;
            boolean blockComment = false;
            int last = -1;
            for (int i = 0; i < text.length(); ++i) {
                final char c = text.charAt(i);
                final char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
                if (lineComment) {
                    lineComment = c != '\n';
                } else if (blockComment) {
                    if (c == '*' && next == '/') {
                        blockComment = false;
                        ++i;
                    }
                } else if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == '-' && next == '-') {
                    lineComment = true;
                } else if (c == '/' && next == '*') {
                    blockComment = true;
                } else if (!Character.isWhitespace(c)) {
                    last = i;
                }
            }
            return quote == 0 && !blockComment ? last : -1;
        }

        /**
         * True for a PL/SQL block, which only a slash line ends.
         */
        private static boolean isBlock(final CharSequence text) {
            // Only the start of the uppercased, trimmed text is tested; (?s) lets the trailing .*
            // span the newlines of a multi-line CREATE.
            final String start = text.toString().trim().toUpperCase();
            return start.startsWith("BEGIN") || start.startsWith("DECLARE") || start.matches("(?s)CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\b.*");
        }
    }
}
