package oracle.dbtools.mle_js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.crest.imports.metadata.RequestManager.ContentWrapper;
import oracle.dbtools.mle_js.antlr_base_js.JavaScriptLexer;
import oracle.dbtools.mle_js.antlr_base_js.JavaScriptParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.xpath.XPath;
import org.junit.jupiter.api.Test;

/**
 * The metadata of an MLE JavaScript module as a POST or PUT of /_sdw/mlejs/object stores it with
 * the module (the web path itself stops at the database's stand-in, whose major version is below
 * 23), and the parsing rules of the JavaScript grammar that the metadata rests on.
 */
class MLEJSModuleMetadataTest {

    private static final String MODULE = "import x, {a as b} from 'm';\nexport default function f(){}\nexport {c};\n"
        + "export * from 'n';\nconst r = /a\\/b/g;\nlet d = a / b;\nclass K { #p; get q(){ return 1 } }\n";

    @Test
    void moduleMetadataNamesImportsExportsAndReExports() {
        // as RequestProcessing.processModule builds the metadata of a module before it stores it
        ModuleMetadata meta = AntlrAstParser.getModuleMetadataFromJS(MODULE);
        MLEJS_Util.addTypesForOwnFunctionsFromJSDoc(meta.getExports());
        ModuleMetadata.AllMetadata all = new ModuleMetadata.AllMetadata();
        all.metadata = meta;
        JsonObject json = Json.createReader(new StringReader(all.toJSONString(false))).readObject().getJsonObject("metadata");

        JsonArray exports = json.getJsonArray("exports");
        assertEquals(1, exports.size(), exports.toString());
        assertEquals("default", exports.getJsonObject(0).getString("name"));
        assertEquals("function", exports.getJsonObject(0).getString("type"));
        assertEquals("f", exports.getJsonObject(0).getString("name_in_code"));
        assertEquals("export default function f(){}", exports.getJsonObject(0).getString("code").trim());
        // names from other modules stay unresolved until an environment resolves them
        JsonArray notResolved = json.getJsonArray("notResolved");
        assertEquals(3, notResolved.size(), notResolved.toString());
        assertEquals("exportPossibleImport c", notResolved.getJsonObject(0).getString("type") + " " + notResolved.getJsonObject(0).getString("name"));
        assertEquals("exportNamespaceFromModule n *", notResolved.getJsonObject(1).getString("type") + " "
            + notResolved.getJsonObject(1).getString("imp_name") + " " + notResolved.getJsonObject(1).getString("scope"));
        assertEquals("importItems", notResolved.getJsonObject(2).getString("type"));
        assertEquals("m", notResolved.getJsonObject(2).getString("imp_name"));
        assertEquals("[\"default as x\",\"a as b\"]", notResolved.getJsonObject(2).getJsonArray("items").toString());
    }

    /**
     * The request of a POST of /_sdw/mlejs/object?type=module&schema=HR&name=M1 with the module as its body.
     */
    private static final class Post implements ContentWrapper {
        final Map<String, String> parameters = Map.of("type", "module", "schema", "HR", "name", "M1");
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 200;

        public OutputStream getOutputStream() { return body; }
        public Writer getWriter() { return new OutputStreamWriter(body, StandardCharsets.UTF_8); }
        public void setContentType(String contentType) { }
        public String getContentType() { return "application/javascript"; }
        public InputStream getInputStream() { return new ByteArrayInputStream(MODULE.getBytes(StandardCharsets.UTF_8)); }
        public String[] getParameterValues(String key) { return new String[] { parameters.get(key) }; }
        public Map<String, String[]> getParameterMap() { return Map.of(); }
        public String getParameter(String key) { return parameters.get(key); }
        public void setStatus(int sc) { status = sc; }
        public void addHeader(String name, String value) { }
        public void logError(String message, Throwable throwable) { }
    }

    @Test
    void postOfAModuleReachesTheDatabaseWithItsMetadata() throws Exception {
        Post post = new Post();
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/mlejsmodule", "HR", "hr")) {
            // the stand-in has no create_module procedure: its error comes back as a 500
            assertTrue(MLEJS_Util.processObject(conn, post, "module", false, null).startsWith("--error\n"));
        }
        assertEquals(500, post.status);
        JsonObject reply = Json.createReader(new StringReader(post.body.toString(StandardCharsets.UTF_8))).readObject();
        assertEquals("HR M1 true", reply.getString("schema") + " " + reply.getString("name") + " " + reply.containsKey("error"));
    }

    private static JavaScriptParser parser(String code) {
        return new JavaScriptParser(new CommonTokenStream(new JavaScriptLexer(CharStreams.fromString(code))));
    }

    private static List<String> texts(ParseTree tree, JavaScriptParser parser, String xpath) {
        return XPath.findAll(tree, xpath, parser).stream().map(ParseTree::getText).collect(Collectors.toList());
    }

    @Test
    void grammarRules() {
        JavaScriptParser parser = parser(MODULE + "let e = (a) / b / c;\n");
        ParseTree tree = parser.program();
        assertEquals(0, parser.getNumberOfSyntaxErrors());
        // a slash where an expression starts opens a regular expression, after an operand it divides
        List<Token> tokens = ((CommonTokenStream) parser.getTokenStream()).getTokens();
        assertEquals(List.of("/a\\/b/g"), tokens.stream().filter(t -> t.getType() == JavaScriptLexer.RegularExpressionLiteral)
            .map(Token::getText).collect(Collectors.toList()));
        assertEquals(3, tokens.stream().filter(t -> t.getType() == JavaScriptLexer.Divide).count());

        // a line break after return ends the statement: x is a statement of its own
        parser = parser("function g(){ return\nx }");
        tree = parser.program();
        assertEquals(0, parser.getNumberOfSyntaxErrors());
        assertEquals(List.of("return"), texts(tree, parser, "//returnStatement"));
        assertEquals(List.of("x"), texts(tree, parser, "//expressionStatement"));

        // a template inside ${}, beside the braces of an object literal
        parser = parser("let t = `a${ {k: `b${c}`}.k }d`;");
        tree = parser.program();
        assertEquals(0, parser.getNumberOfSyntaxErrors());
        assertEquals(List.of("`a${{k:`b${c}`}.k}d`", "`b${c}`"), texts(tree, parser, "//templateStringLiteral"));

        parser = parser("const x = ;");
        parser.removeErrorListeners();
        parser.program();
        assertTrue(parser.getNumberOfSyntaxErrors() > 0);
    }
}
