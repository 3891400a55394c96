package oracle.dbtools.crest.model.metadata;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import oracle.dbtools.crest.util.logging.Logger;

/**
 * Gives a model object's XML form as a DOM document.
 */
public class XMLFromObjTransformer extends XMLObjToStringBuilderTransformer {

    /**
     * The document for the object; null when it cannot be written.
     */
    public Document transformFromObject(Object object) {
        // Null or empty text means nothing was written; null is returned without parsing.
        String xml = transformFromObjectToString(object, null);
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // A text that does not parse is logged and gives null.
            return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
