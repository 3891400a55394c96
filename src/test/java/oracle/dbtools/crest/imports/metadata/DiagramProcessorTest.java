/*
 * Builds a small relational design by hand, with DEPT and EMP joined by a foreign key, and lays it
 * out on a DPVRelational diagram. The tests check what DiagramToSVG and DiagramProcessor make of
 * it: the SVG text, the HTML report, a thumbnail, a diagram built from layout JSON, and a diagram
 * with a hidden column. Each test starts from diagram(), which builds the design and arranges the
 * tables before anything is drawn.
 */
package oracle.dbtools.crest.imports.metadata;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;

/**
 * The diagram (SVG) and the HTML report of a schema's design, as the schema diagram and report
 * services make them once the tables are imported: here two tables joined by an optional foreign
 * key.
 */
class DiagramProcessorTest {

    /**
     * mandatory is inverted into nulls allowed, so a mandatory column allows no nulls.
     */
    private static Column column(Table table, String name, String dataType, boolean mandatory) {
        Column column = table.createColumn(name);
        column.setDatatypeString(dataType);
        column.setNullsAllowed(!mandatory);
        return column;
    }

    /**
     * Here a primary key is an index with the primary-constraint state over a single column.
     */
    private static Index primaryKey(Table table, String name, Column column) {
        Index pk = table.createIndex();
        pk.setName(name);
        pk.setIndexState(Index.PRIMARY_CONSTRAINT);
        pk.add(column);
        return pk;
    }

    /** HR.DEPT and HR.EMP, its DEPTNO referring to DEPT, drawn on a diagram as the services draw it. */
    private static DPVRelational diagram() {
        RelationalDesign design = DiagramProcessor.getDesign(false, false, false).getRelationalDesign();
        // The Oracle 12c storage site is chosen and its storage design opened before any table is
        // created.
        design.setSelectedRDBMSSite(StorageDesignOraclev12c.RDBMS_SITE);
        design.getStorageDesign().openStorageDesign();
        Table dept = design.createTable("DEPT");
        dept.setSchema("HR");
        // The comment contains & and < so that the report's escaping can be checked.
        dept.setCommentInRDBMS("Departments & <units>");
        Index deptPK = primaryKey(dept, "DEPT_PK", column(dept, "DEPTNO", "NUMBER (4)", true));
        column(dept, "DNAME", "VARCHAR2 (30)", false);
        Table emp = design.createTable("EMP");
        emp.setSchema("HR");
        primaryKey(emp, "EMP_PK", column(emp, "EMPNO", "NUMBER (6)", true));
        // The foreign key is created from DEPT's primary key. The local column added below is
        // nullable, which makes the key optional.
        FKIndexAssociation fk = emp.addFK(deptPK);
        fk.setName("EMP_DEPT_FK");
        fk.getLocalFKIndex().add(column(emp, "DEPTNO", "NUMBER (4)", false));

        // Numeric IDs are set on the design before the diagram is built from it.
        DiagramToSVG.initNumIDs(design);
        DPVRelational dpv = new DPVRelational(design);
        DiagramProcessor.addTablesToDPV(design, dpv, true);
        // Gives the tables positions on the new diagram before anything is drawn.
        dpv.rearrangeNewDiagram();
        return dpv;
    }

    @Test
    void diagramShowsTheTablesTheirKeysAndTheForeignKeyLine() throws Exception {
        String svg = DiagramToSVG.getSVGForDiagram(diagram(), true, "", true);
        // Names appear as text elements, with a class for each kind: t_name, pk_name, column_dt,
        // c_name.
        assertTrue(svg.contains("class=\"t_name\">\nDEPT\n</text>") && svg.contains("class=\"t_name\">\nEMP\n</text>"), svg);
        assertTrue(svg.contains("class=\"pk_name\">\nDEPTNO\n</text>") && svg.contains("class=\"column_dt\">\nVARCHAR2 (30)\n</text>"), svg);
        assertTrue(svg.contains("class=\"c_name\">\nDEPT_PK (DEPTNO)\n</text>"), svg);
        // EMP's DEPTNO marked F; the optional foreign key's line dashed, with an arrow where it starts
        assertTrue(svg.contains("class=\"t_name\">\nF\n</text>\n<text x=\"27\" y=\"40\" class=\"c_name\">\nDEPTNO"), svg);
        // The back-reference \1 requires the polygon's points to start at the x where the dashed
        // path starts, which puts the arrow at the start of the line.
        assertTrue(Pattern.compile("stroke-dasharray=\"8,8\" stroke-width=\"1\" d=\"M(\\d+) \\d+ L\\d+ \\d+\" />\n<polygon [^>]*points=\"\\1 ").matcher(svg).find(), svg);
    }

    @Test
    void reportHasTheDiagramAndASectionPerTable() throws Exception {
        DPVRelational dpv = diagram();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DiagramProcessor.returnReport(null, out, dpv.getRelationalDesign(), dpv, false, true, true, true, "HR tables", null);
        // Removing each line end together with the indentation after it lets the checks match the
        // markup as a single line.
        String html = out.toString(StandardCharsets.UTF_8).replaceAll("\n\\s*", "");
        assertTrue(html.contains("<title>HR tables</title>") && html.contains("<div class=\"diagram\" id=\"diagram\"><svg"), html);
        // The description comes out escaped: & becomes &amp;, and < and > become &lt; and &gt;.
        assertTrue(html.contains("<h2>HR.DEPT</h2><table class=\"properties\"><tr><th>Description</th><td>Departments &amp; &lt;units&gt;</td>"), html);
        // DEPTNO is column 1 of DEPT and is marked P; in EMP it is column 2 and is marked F.
        assertTrue(html.contains("<tr><td>1</td><td>DEPTNO</td><td>P</td><td></td><td>Y</td>"), html);
        // The foreign key is listed twice, once with EMP as the other table and once with DEPT.
        assertTrue(html.contains("<tr><td>EMP_DEPT_FK</td><td>EMP</td>"), html);
        assertTrue(html.contains("<h2>HR.EMP</h2>") && html.contains("<tr><td>2</td><td>DEPTNO</td><td></td><td>F</td><td></td>"), html);
        assertTrue(html.contains("<tr><td>EMP_DEPT_FK</td><td>DEPT</td>"), html);
    }

    @Test
    void layoutItemsWithoutColoursAreStillDrawn() throws Exception {
        // The layout item gives a position and size but no colours.
        String bounds = "\"bounds\":{\"x\":10,\"y\":10,\"width\":120,\"height\":60}";
        String thumbnail = DiagramProcessor.getThumbnailFromLayoutEncoded("1",
            "{\"items\":[{\"type\":\"TABLE\",\"name\":\"DEPT\",\"schema\":\"HR\"," + bounds + "}]}");
        assertNotNull(thumbnail);
        // The thumbnail comes back as Base64 text, and once decoded it names the table.
        assertTrue(new String(Base64.getDecoder().decode(thumbnail), StandardCharsets.UTF_8).contains("DEPT"));

        RelationalDesign design = diagram().getRelationalDesign();
        // A view is added to the design so the layout can place it by the type VIEW.
        TableView view = design.createTableView("DEPT_V");
        view.setSchema("HR");
        DPVRelational dpv = DiagramProcessor.createDiagram(design,
            "{\"items\":[{\"type\":\"VIEW\",\"name\":\"DEPT_V\",\"schema\":\"HR\"," + bounds + "}]}");
        String svg = DiagramToSVG.getSVGForDiagram(dpv, true, "", true);
        assertTrue(svg.contains("DEPT_V"), svg);
    }

    @Test
    void hiddenColumnIsLeftOutOfTheTable() throws Exception {
        DPVRelational dpv = diagram();
        Table dept = (Table) dpv.getRelationalDesign().getTableSet().getByName("DEPT");
        // Hiding DNAME in the table's first view on the diagram drops it from the drawing, while
        // the key column stays.
        dpv.getFirstViewFor(dept).getHiddenElements().add(dept.getElementByName("DNAME"));
        String svg = DiagramToSVG.getSVGForDiagram(dpv, true, "", true);
        assertTrue(svg.contains("class=\"pk_name\">\nDEPTNO\n</text>") && !svg.contains("DNAME"), svg);
    }
}
