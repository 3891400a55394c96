/*
 * Drives the language server by calling its handlers directly with JSON parameters parsed by
 * NamedValue, the same shape the JSON-RPC loop passes them in. Completion and formatting requests
 * name the document only by URI, so the text they work on is the one given earlier to
 * didOpenTextDocument for that URI. Each test builds its own server, so no opened document carries
 * over between tests.
 */
package oracle.dbtools.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import oracle.dbtools.app.CompletionList;
import oracle.dbtools.parser.json.NamedValue;

/**
 * The language server as its JSON-RPC loop dispatches to it: initialize, didOpen of a document
 * with a syntax error, completion at a position in it.
 */
class LanguageServerTest {

    @Test
    void opensADocumentReportsItsErrorAndCompletes() throws Exception {
        // The handlers are called directly here, not through messages on these streams, so the
        // input is empty and the output is never read.
        LanguageServer server = new LanguageServer(new LSP(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()));
        String capabilities = server.initialize(NamedValue.parse(
                "{\"rootUri\":null,\"clientInfo\":{\"name\":\"test\"},\"workspaceFolders\":null}"));
        assertTrue(capabilities.contains("\"completionProvider\""), capabilities);

        String uri = "\"inmemory:/test.sql\"";
        // Lines and characters are counted from zero, and the second line is "select ename from
        // emp e wh"; counting s=0 up to the space at 23 puts the error at 24, where the unfinished
        // "wh" starts, and completion at 26 is just past it.
        PublishDiagnosticsParams diagnostics = server.didOpenTextDocument(NamedValue.parse("{\"textDocument\":{\"uri\":" + uri
                + ",\"languageId\":\"sql\",\"version\":1,\"text\":\"select * from dept;\\nselect ename from emp e wh\\n\"}}"));
        assertEquals("inmemory:/test.sql", diagnostics.uri);
        assertEquals(1, diagnostics.diagnostics.size(), diagnostics.toJson());
        assertEquals(1, diagnostics.diagnostics.get(0).range.start.line, diagnostics.toJson());
        assertEquals(24, diagnostics.diagnostics.get(0).range.start.character, diagnostics.toJson());

        CompletionList items = server.completion(NamedValue.parse("{\"textDocument\":{\"uri\":" + uri
                + "},\"position\":{\"line\":1,\"character\":26}}"));
        assertEquals("WHERE", items.first().entry, items.toString());
    }

    @Test
    void formatsTheWholeDocument() throws Exception {
        LanguageServer server = new LanguageServer(new LSP(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()));
        String uri = "\"inmemory:/format.sql\"";
        // The text has 40 blank lines between END IF and "y := 5;", and the expected output drops
        // them, upper-cases keywords and indents by three spaces per level.
        server.didOpenTextDocument(NamedValue.parse("{\"textDocument\":{\"uri\":" + uri + ",\"languageId\":\"sql\",\"version\":1,"
                + "\"text\":\"begin\\nif a = 1 then x := 1;\\nelsif a = 2 then x := 2;\\nend if;\\n" + "\\n".repeat(40) + "y := 5;\\nend;\\n\"}}"));
        String edits = server.formatting(NamedValue.parse("{\"textDocument\":{\"uri\":" + uri + "}}"));
        assertTrue(edits.contains("   ELSIF a = 2 THEN\\n      x := 2;\\n   END IF;\\n   y := 5;\\nEND;\\n"), edits);
        assertTrue(edits.contains("\"end\":{\"line\":47,"), edits);
    }
}
