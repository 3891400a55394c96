/*
 * check lexes the input with Lexer.parse, runs the Earley parse into a fresh Matrix and returns
 * null when sqlStatements covers all tokens, else the SyntaxError.
 */
package oracle.dbtools.parser.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * The MySQL grammar as the completer uses it on MySQL connections: backquoted names, LIMIT and
 * the keyword frequencies that rank its suggestions.
 */
class MysqlEarleyTest {

    private static SyntaxError check(MysqlEarley earley, String input) {
        List<LexerToken> src = Lexer.parse(input, false, 319);
        Matrix matrix = new Matrix(earley);
        earley.parse(src, matrix);
        return SyntaxError.checkSyntax(input, new String[] { "sqlStatements" }, src, earley, matrix);
    }

    @Test
    void parsesMySqlAndRejectsBrokenStatements() throws Exception {
        MysqlEarley earley = new MysqlEarley();
        assertNull(check(earley, "SELECT `name`, count(*) FROM `users` u WHERE u.id > 1 GROUP BY `name` LIMIT 10;"));
        SyntaxError error = check(earley, "SELECT name FROM users WHERE;");
        assertNotNull(error);
        assertEquals(1, error.line);
        // In "SELECT name FROM users WHERE;" the semicolon sits at character 28, right after
        // WHERE, where a condition was expected.
        assertEquals(28, error.begin);
        // The completer's frequency table must have been loaded.
        assertFalse(MysqlEarley.getFrequencies().isEmpty());
    }
}
