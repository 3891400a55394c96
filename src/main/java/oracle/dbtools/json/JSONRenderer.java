package oracle.dbtools.json;

import java.io.Reader;

import javax.xml.namespace.QName;

/**
 * Receives the parts of a JSON document, in order, from {@link JSONBuilder#render(JSONRenderer,
 * JSONOptions, JSONNode)}.
 */
public interface JSONRenderer {

    /**
     * Starts an object.
     */
    void start();

    /**
     * Ends an object.
     */
    void end();

    /**
     * Each startArray is matched by a later endArray, with the elements between them.
     */
    void startArray();

    void endArray();

    /**
     * Names the property whose value comes next.
     *
     * @param name the name; its local part is written
     */
    void name(QName name);

    /**
     * Values follow a name inside an object, or stand alone as array elements.
     */
    void value(Boolean value);

    void value(Number value);

    /**
     * @param value the text of a string value, read to its end
     */
    void value(Reader value);

    /**
     * @param value a string value, {@code null} for a JSON null
     */
    void value(String value);
}
