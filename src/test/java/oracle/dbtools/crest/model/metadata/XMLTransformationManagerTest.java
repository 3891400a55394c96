/*
 * Builds a small relational design and sends its tables through three round trips: an XML file,
 * JSON written and read by the metadata transformers, and compressed content. After each, the DDL
 * made from what was read must equal the DDL of the original. design() must be called fresh for
 * each side so the two designs share no objects. A writer that fails partway through must surface
 * as an UncheckedIOException.
 */
package oracle.dbtools.crest.model.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import oracle.dbtools.crest.exports.ddl.DDLFileMaker;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;

/**
 * A design's tables saved and read back through their metadata: as the XML file a design keeps,
 * and as the JSON the modeler's services write (details) and read (object DDL). What is read back
 * makes the same DDL.
 */
class XMLTransformationManagerTest {

    @TempDir
    Path folder;

    /**
     * The order matters: logical types, then the relational design, its RDBMS site and the opened
     * storage design, all of which ddl() reads later.
     */
    private static RelationalDesign design() {
        Design design = new Design();
        new LogicalDataTypesReader().recreateLogicalTypes(design);
        RelationalDesign relational = design.addRelationalDesign();
        design.setRelationalDesign(relational);
        relational.setSelectedRDBMSSite(StorageDesignOraclev12c.RDBMS_SITE);
        relational.getStorageDesign().openStorageDesign();
        return relational;
    }

    /**
     * DEPT holds what must survive a round trip: a comment with & and <, a quoted column name, a
     * default value, a primary key and a check constraint.
     */
    private static Table dept(RelationalDesign design) {
        Table dept = design.createTable("DEPT");
        dept.setSchema("HR");
        dept.setCommentInRDBMS("Departments & <units>");
        Column id = dept.createColumn("DEPTNO");
        id.setDatatypeString("NUMBER (4)");
        id.setNullsAllowed(false);
        dept.createColumn("\"Opened\"").setDatatypeString("TIMESTAMP(6) WITH TIME ZONE");
        dept.createColumn("NAME").setDefaultValue("n/a");
        Index pk = dept.createIndex();
        pk.setName("DEPT_PK");
        pk.setIndexState(Index.PRIMARY_CONSTRAINT);
        pk.add(id);
        dept.createCheckConstraint("DEPT_CK", "DEPTNO > 0");
        return dept;
    }

    /**
     * Builds the DDL from the design that owns the relational design, using its storage design,
     * and returns it as one string.
     */
    private static String ddl(RelationalDesign design) {
        DDLFileMaker maker = new DDLFileMaker(design.getDesign());
        maker.setStorageDesign(design.getStorageDesign());
        maker.generateDDLContent();
        return maker.getContent();
    }

    @Test
    void tableSavedAsXMLIsLoadedBackWhole() throws Exception {
        RelationalDesign saved = design();
        Table dept = dept(saved);
        XMLTransformationManager manager = XMLTransformationManager.getInstance();
        String file = folder.resolve("dept.xml").toString();
        assertTrue(manager.saveObjectWithExternals(file, dept));
        // The quotes of the "Opened" column name must be escaped as &quot; inside the XML
        // attribute.
        assertTrue(Files.readString(Path.of(file)).contains("name=\"&quot;Opened&quot;\""));

        RelationalDesign loaded = design();
        // An empty table is filled by the load, and its object ID is taken from the file.
        Table table = loaded.createTable();
        assertTrue(manager.loadObjectWithExternals(file, table));
        assertEquals(dept.getObjectID(), table.getObjectID());
        assertEquals(ddl(saved), ddl(loaded));
        assertTrue(ddl(loaded).contains("\"Opened\" TIMESTAMP(6) WITH TIME ZONE ,"), ddl(loaded));
    }

    @Test
    void tablesWrittenAsJSONAreReadBackWithTheirForeignKey() throws Exception {
        RelationalDesign written = design();
        Table dept = dept(written);
        Table emp = written.createTable("EMP");
        emp.setSchema("HR");
        // The foreign key is created before EMP has a DEPTNO column, so the column is added to its
        // local index afterwards.
        FKIndexAssociation fk = emp.addFK((Index) dept.getPK());
        fk.setName("EMP_DEPT_FK");
        emp.createColumn("DEPTNO").setDatatypeString("NUMBER (4)");
        fk.getLocalFKIndex().add((Column) emp.getElementByName("DEPTNO"));

        MDTransformationManager.TrObjects transformers = XMLTransformationManager.getInstance().getMDTransformationManager().getTransformersFor(Table.class);
        // The same skip list is used for writing and for reading, so both sides leave out the same
        // properties.
        List<String> skipped = new ArrayList<>(JSONObjToStreamTransformer.POPERTIES_TO_SKIP);
        skipped.add("physicalProperties");
        // One list of objects for each key named in List.of("items"), so the JSON has the shape
        // {"items": [DEPT, EMP]}.
        List<List> tables = new ArrayList<>();
        tables.add(List.of(dept, emp));
        StringWriter json = new StringWriter();
        ((JSONObjToStreamTransformer) transformers.getFromObjectToJsonStreamTransformer()).transformFromListOfObjects(tables, List.of("items"), json, false, skipped);

        RelationalDesign read = design();
        JsonArray items = Json.createReader(new StringReader(json.toString())).readObject().getJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            ((JSONToObjectTransformer) transformers.getFromJsonToObjectTransformer()).transformToObject(read.createTable(), items.getJsonObject(i),
                false, true, skipped);
        }
        // Foreign keys are resolved only once every table exists, so EMP's key can find DEPT's
        // primary key.
        read.resolveFKs();
        assertEquals(ddl(written), ddl(read));
        assertTrue(ddl(read).contains("ADD CONSTRAINT EMP_DEPT_FK FOREIGN KEY (DEPTNO)\n    REFERENCES HR.DEPT (DEPTNO);"), ddl(read));
    }

    @Test
    void smallContentSavedCompressedIsReadBack() throws Exception {
        String file = folder.resolve("dept.xml").toString();
        // With compression on, the content is stored under the file name with
        // COMPRESSED_FILE_SUFIX appended, which is the name read back below.
        assertTrue(XMLTransformationManager.saveContent(file, "<Table name=\"DEPT\"/>", true));
        Document doc = XMLTransformationManager.getDocument(new File(file + XMLTransformationManager.COMPRESSED_FILE_SUFIX));
        assertNotNull(doc);
        assertEquals("DEPT", doc.getDocumentElement().getAttribute("name"));
    }

    @Test
    void tableWriteThatFailsMidwayIsReported() {
        Table dept = dept(design());
        // Counts every character passed to write and throws once the total passes 200: writes of
        // 150 and then 60 characters reach 210 and fail on the second call.
        Writer full = new Writer() {
            int written;

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                written += len;
                if (written > 200) {
                    throw new IOException("No space left on device");
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        XMLObjToStreamTransformer transformer = (XMLObjToStreamTransformer) XMLTransformationManager.getInstance()
                .getMDTransformationManager().getTransformersFor(Table.class).getFromObjectToStreamTransformer();
        // The writer's IOException must come out wrapped in UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> transformer.transformFromObject(dept, full));
    }
}
