package oracle.dbtools.mle_js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The metadata of an MLE JavaScript module as a POST or PUT of /_sdw/mlejs/object stores it with
 * the module; the web path itself stops at the database's stand-in, whose major version is below
 * 23.
 */
class MLEJSModuleMetadataTest {

    /**
     * Only the default function is a local export. The import, "export {c}" and "export * from"
     * are left unresolved. The regex with an escaped slash, the division and the class with a
     * private field and a getter add no entries of either kind.
     */
    private static final String MODULE = "import x, {a as b} from 'm';\nexport default function f(){}\nexport {c};\n"
        + "export * from 'n';\nconst r = /a\\/b/g;\nlet d = a / b;\nclass K { #p; get q(){ return 1 } }\n";

    @Test
    void moduleMetadataNamesImportsExportsAndReExports() {
        // as RequestProcessing.processModule builds the metadata of a module before it stores it
        ModuleMetadata meta = AntlrAstParser.getModuleMetadataFromJS(MODULE);
        MLEJS_Util.addTypesForOwnFunctionsFromJSDoc(meta.getExports());
        ModuleMetadata.AllMetadata all = new ModuleMetadata.AllMetadata();
        all.metadata = meta;
        // The metadata is checked as serialized JSON under the "metadata" key, not as Java fields.
        JsonObject json = Json.createReader(new StringReader(all.toJSONString(false))).readObject().getJsonObject("metadata");

        JsonArray exports = json.getJsonArray("exports");
        assertEquals(1, exports.size(), exports.toString());
        assertEquals("default", exports.getJsonObject(0).getString("name"));
        assertEquals("function", exports.getJsonObject(0).getString("type"));
        assertEquals("f", exports.getJsonObject(0).getString("name_in_code"));
        assertEquals("export default function f(){}", exports.getJsonObject(0).getString("code").trim());
        // names from other modules stay unresolved until an environment resolves them
        JsonArray notResolved = json.getJsonArray("notResolved");
        // The unresolved entries do not follow source order: the bare export comes first, then the
        // re-export, then the import that is written first.
        assertEquals(3, notResolved.size(), notResolved.toString());
        assertEquals("exportPossibleImport c", notResolved.getJsonObject(0).getString("type") + " " + notResolved.getJsonObject(0).getString("name"));
        assertEquals("exportNamespaceFromModule n *", notResolved.getJsonObject(1).getString("type") + " "
            + notResolved.getJsonObject(1).getString("imp_name") + " " + notResolved.getJsonObject(1).getString("scope"));
        assertEquals("importItems", notResolved.getJsonObject(2).getString("type"));
        assertEquals("m", notResolved.getJsonObject(2).getString("imp_name"));
        // A default import is listed as "default as x", in the same form as a renamed one.
        assertEquals("[\"default as x\",\"a as b\"]", notResolved.getJsonObject(2).getJsonArray("items").toString());
    }

    @Test
    void postOfAModuleReachesTheDatabase(@TempDir Path config) throws Exception {
        try (Program.Server server = new Program(config).sdw("mlejsmodule").serve()) {
            HttpResponse<String> post = server.send(server.post("/ords/_sdw/mlejs/object?type=module&schema=HR&name=M1", "scott:tiger",
                "application/javascript", MODULE));
            // the stand-in's major version is below the 23 that modules need
            assertEquals(501, post.statusCode());
            // The refusal is a 501 whose body names the database's major version, 10.
            assertEquals("Database version 10 is not supported", post.body());
        }
    }
}
