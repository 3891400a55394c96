/*
 * Each test runs the same steps: it lexes the input with LexerToken.parse, fills a new Matrix
 * through GQLParser.parse, and asks SyntaxError.checkSyntax whether a "document" covers the
 * tokens. A null result means the input parses, after which forest builds the tree from the same
 * matrix. Otherwise the SyntaxError gives the line and the tokens expected.
 */
package oracle.dbtools.parser.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * GraphQL documents parsed into a tree, or rejected with the place of the error.
 */
class GQLParserTest {

    /**
     * The start symbols checkSyntax must find spanning the whole input.
     */
    private static final String[] ROOT = { "document" };

    @Test
    void parsesAQueryWithVariablesArgumentsAndFragments() throws Exception {
        String input = "query Emps($dept: Int = 10) { emp(where: {deptno: {eq: $dept}}, limit: 5) { ename ...F } }"
                + " fragment F on Emp { sal }";
        GQLParser parser = GQLParser.getInstance();
        List<LexerToken> src = LexerToken.parse(input, "&`", 937);
        // The matrix holds the chart for one input, so each parse gets a fresh one while the
        // parser instance is reused.
        Matrix matrix = new Matrix(parser);
        parser.parse(src, matrix);
        assertNull(SyntaxError.checkSyntax(input, ROOT, src, parser, matrix));
        ParseNode root = parser.forest(src, matrix);
        assertTrue(root.contains("document"));
        List<String> fragments = root.descendants().stream().filter(n -> n.contains("fragmentDefinition"))
                .map(n -> n.content(src)).collect(Collectors.toList());
        assertEquals(1, fragments.size(), fragments.toString());
        assertTrue(fragments.get(0).startsWith("fragment F on Emp"), fragments.toString());
    }

    @Test
    void reportsWhereAnUnfinishedQueryStops() throws Exception {
        String input = "{ emp { ename ";
        GQLParser parser = GQLParser.getInstance();
        List<LexerToken> src = LexerToken.parse(input, "&`", 937);
        Matrix matrix = new Matrix(parser);
        parser.parse(src, matrix);
        SyntaxError error = SyntaxError.checkSyntax(input, ROOT, src, parser, matrix);
        assertEquals(1, error.line);
        assertTrue(error.expected.contains("'}'"), error.expected.toString());
    }
}
