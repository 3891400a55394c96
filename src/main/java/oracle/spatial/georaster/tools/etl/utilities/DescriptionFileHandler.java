package oracle.spatial.georaster.tools.etl.utilities;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML description file of a batch load: each command copies one raster, from a file
 * into a GeoRaster object (root element georaster, schema georaster.xsd, each command an import)
 * or from a GeoRaster object into a GeoTIFF file (root element geotiff, schema geotiff.xsd, each
 * command an export). The file is validated against the schema named after its root element.
 */
public class DescriptionFileHandler {

    private final String[] schemaFiles;
    private final String descriptionFile;

    /**
     * @param schemaFiles     the schemas, each a file or, where no such file exists, a resource
     *                        beside this class
     * @param descriptionFile the description file
     */
    public DescriptionFileHandler(String[] schemaFiles, String descriptionFile) {
        this.schemaFiles = schemaFiles;
        this.descriptionFile = descriptionFile;
    }

    /**
     * @return each command as its source, its output format (the GDAL driver), its destination and
     *         its create options; an import's destination is the table and column (or raster data
     *         table and raster ID) of the GeoRaster object, an export's source names the GeoRaster
     *         object the same way
     * @throws Exception if the file can not be read or is not valid
     */
    public Vector<String[]> parse() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // With secure processing on and any DOCTYPE making the parse fail, a description file can
        // not pull in external entities.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new File(descriptionFile));
        Element root = document.getDocumentElement();
        // Falls back to the tag name when the parser gives no local name.
        String kind = root.getLocalName() == null ? root.getTagName() : root.getLocalName();

        // Validation runs before any command is read, so an invalid file yields an exception and
        // no commands at all.
        schema(kind).newValidator().validate(new DOMSource(document));

        boolean export = kind.equalsIgnoreCase("geotiff");
        Vector<String[]> commands = new Vector<String[]>();
        // Only direct children named export (under a geotiff root) or import (under any other
        // root) become commands; other elements are ignored.
        for (Element command : children(root, export ? "export" : "import")) {
            List<String> line = new ArrayList<>();
            // A command without a source or destination element gets null in that slot.
            line.add(text(command, "source"));
            // GeoRasterBatch tests this slot for "georaster" to decide whether the connection
            // string goes on the destination or the source.
            line.add(export ? "GTiff" : "georaster");
            line.add(text(command, "destination"));
            for (Element option : children(command, "createOption")) {
                line.add(option.getTextContent().trim());
            }
            commands.add(line.toArray(new String[0]));
        }
        return commands;
    }

    /**
     * The schema named after the root element.
     */
    private Schema schema(String kind) throws Exception {
        // Schemas are matched by file name only, ignoring case, and the first match wins. If that
        // match has neither a file nor a resource, this throws rather than trying later entries.
        for (String schemaFile : schemaFiles) {
            String name = new File(schemaFile).getName();
            if (!name.equalsIgnoreCase(kind + ".xsd")) {
                continue;
            }
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            File file = new File(schemaFile);
            if (file.exists()) {
                return factory.newSchema(new StreamSource(file));
            }
            // A bare name is resolved relative to the package of this class.
            URL resource = DescriptionFileHandler.class.getResource(name);
            if (resource != null) {
                return factory.newSchema(resource);
            }
            throw new IllegalArgumentException("Schema file " + schemaFile + " not found");
        }
        throw new IllegalArgumentException("No schema for a description file of " + kind);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct children are searched, never deeper descendants.
            if (node instanceof Element && name.equals(node.getLocalName() == null ? node.getNodeName() : node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static String text(Element parent, String name) {
        List<Element> elements = children(parent, name);
        // Only the first matching child counts; the result is null when there is none.
        return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
    }
}
