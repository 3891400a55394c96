package oracle.dbtools.crest.model.metadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import oracle.dbtools.crest.util.logging.Logger;

/**
 * Reads the metadata documents that describe how each model class is saved, one document per
 * class named after it (<code>xmlmetadata/&lt;class name&gt;.xml</code>), and the HTML pages
 * the modeler serves. Documents come from the class path, or from
 * <code>standaloneBaseDir</code> when the loader runs standalone.
 */
public class MetaFileLoader {

    /**
     * Set when the modeler runs inside the web application; resources are then read through
     * the class loader.
     */
    public static boolean DMWEB = false;
    /**
     * Set by tools that run outside the application; documents are then read from
     * standaloneBaseDir.
     */
    public static boolean standalone = false;
    public static String standaloneBaseDir = "."; //$NON-NLS-1$

    private static final Logger LOGGER = new Logger(MetaFileLoader.class);

    static final String METADATA_DIR = "xmlmetadata"; //$NON-NLS-1$
    static final String RESOURCE_BASE = "datamodeler/"; //$NON-NLS-1$
    static final String HTML_DIR = "html"; //$NON-NLS-1$

    /**
     * The metadata document of the class, or null when there is none. Nested classes use their
     * dotted name: a.b.Outer$Inner is read from a.b.Outer.Inner.xml.
     */
    public static Document loadFile(String className) {
        // Package dots stay in the name, so all documents sit flat in one directory rather than in
        // package folders.
        String fileName = className.replace('$', '.') + ".xml"; //$NON-NLS-1$
        if (standalone) {
            File file = new File(new File(standaloneBaseDir, METADATA_DIR), fileName);
            // A missing file gives null without a log entry; only a file that exists but cannot be
            // parsed is logged.
            return file.isFile() ? loadDocForFile(file.getPath()) : null;
        }
        // Class-path names use '/' and no leading slash, as ClassLoader.getResourceAsStream
        // expects.
        InputStream is = resource(RESOURCE_BASE + METADATA_DIR + '/' + fileName);
        if (is == null) {
            return null;
        }
        // Try-with-resources closes the stream even when parsing fails.
        try (InputStream in = is) {
            return builder().parse(in);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Parses the document in the file; null (and logged) when it cannot be read.
     */
    public static Document loadDocForFile(String path) {
        try {
            return builder().parse(new File(path));
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * The text of an HTML page shipped with the modeler (such as the DDL options form); empty
     * when the page is not there.
     */
    public static String getHTMLresurceAsString(String name) {
        InputStream is = resource(RESOURCE_BASE + HTML_DIR + '/' + name);
        if (is == null) {
            LOGGER.error("Missing resource " + name); //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        }
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two reads stays whole.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(e);
            return ""; //$NON-NLS-1$
        }
    }

    private static InputStream resource(String path) {
        // getClassLoader() is null for a class loaded by the bootstrap loader; the system loader
        // is used then.
        ClassLoader cl = MetaFileLoader.class.getClassLoader();
        return cl == null ? ClassLoader.getSystemResourceAsStream(path) : cl.getResourceAsStream(path);
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // A new factory is made per call. A document with a DOCTYPE declaration fails to parse,
        // and entity references are not expanded. If the parser does not know the feature,
        // setFeature throws, and every caller logs the error and returns null.
        dbf.setNamespaceAware(false);
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        return dbf.newDocumentBuilder();
    }
}
