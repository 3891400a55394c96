package oracle.dbtools.crest.model.metadata;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import oracle.dbtools.crest.util.logging.Logger;

/**
 * Gives a map in the form of XMLObjToMapTransformer as the DOM document of the saved object.
 */
public class XMLFromMapTransformer extends XMLFromMapToSteramTransformer {

    public Document transformFromMap(Map map) {
        StringWriter sw = new StringWriter();
        // Writing errors are logged, not thrown, so a partial text fails to parse here and gives
        // null. trim() drops the newline written before the root element.
        transformFromMap(map, null, sw);
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(sw.toString().trim())));
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
