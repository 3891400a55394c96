/*
 * Checks that DescriptionFileHandler turns a batch description file into one string array per
 * import or export element, and refuses files that break the schema or have an unexpected root
 * element. The parse helper writes each XML text to a new file under the JUnit temporary directory
 * and gives it to a fresh handler, built with the two schema names of SCHEMAS.
 */
package oracle.spatial.georaster.tools.etl.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/**
 * The description file of a batch load, validated against the schemas the batch loader names.
 */
class DescriptionFileHandlerTest {

    private static final String[] SCHEMAS = {"georaster.xsd", "geotiff.xsd"};

    @TempDir
    Path dir;

    @Test
    void importsAndExportsAreReadAndInvalidFilesRefused() throws Exception {
        Vector<String[]> imports = parse("<georaster><import><source>/data/a.tif</source>"
            + "<destination>T1,RASTER</destination><createOption>BLOCKXSIZE=512</createOption>"
            + "<createOption>COMPRESS=DEFLATE</createOption></import>"
            + "<import><source>/data/b.tif</source><destination>RDT_1,7</destination></import></georaster>");
        assertEquals(2, imports.size());
        // Each array holds the source, then the root element's name, then the destination, then
        // every createOption value in document order, so the second import, having none, has only
        // three entries.
        assertArrayEquals(new String[] {"/data/a.tif", "georaster", "T1,RASTER", "BLOCKXSIZE=512", "COMPRESS=DEFLATE"}, imports.get(0));
        assertArrayEquals(new String[] {"/data/b.tif", "georaster", "RDT_1,7"}, imports.get(1));

        Vector<String[]> exports = parse("<geotiff><export><source>RDT_1,7</source><destination>/out/b.tif</destination></export></geotiff>");
        // An export under a geotiff root gives GTiff in the second slot, not the root's own name.
        assertArrayEquals(new String[] {"RDT_1,7", "GTiff", "/out/b.tif"}, exports.get(0));

        // An import without its source fails schema validation with a SAXException, whereas a root
        // element the handler doesn't know raises IllegalArgumentException.
        assertThrows(SAXException.class, () -> parse("<georaster><import><destination>x</destination></import></georaster>"));
        assertThrows(IllegalArgumentException.class, () -> parse("<rasters/>"));
    }

    private Vector<String[]> parse(String xml) throws Exception {
        Path file = Files.writeString(Files.createTempFile(dir, "batch", ".xml"), xml);
        return new DescriptionFileHandler(SCHEMAS, file.toString()).parse();
    }
}
