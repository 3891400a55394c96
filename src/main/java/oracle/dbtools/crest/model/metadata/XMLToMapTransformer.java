/*
 * Turns an element into a LinkedHashMap keyed by XML names, walking the class description's
 * properties first and then its collections, so map order follows the description rather than the
 * document. Values stay as read: attribute strings, untrimmed text, rectangles as maps of four
 * attribute strings, id lists and maps of entries. Element lookup goes through the static helpers
 * of XMLToObjectTransformer, so tag and old-tag matching is the same as when the object itself is
 * read. Nested objects and items recurse through readerFor, which takes the map reader registered
 * in the same transformation manager for the element's class attribute or the declared class.
 */
package oracle.dbtools.crest.model.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads a saved object's XML into the map form of XMLObjToMapTransformer, without creating the
 * object. Nested objects and items are read with the description of the class their element
 * names.
 */
public class XMLToMapTransformer extends MDTransformer implements MDXMLConstants {

    public Map transformToMap(Document doc) {
        // Null, not an empty map, when there is no document or no root element.
        return doc == null || doc.getDocumentElement() == null ? null : transformToMap(doc.getDocumentElement());
    }

    public Map transformToMap(Element element) {
        ClassDescription cd = getClassDescription();
        Map<String, List<Element>> children = XMLToObjectTransformer.children(element);
        Map map = new LinkedHashMap();
        // The class attribute goes in first, so the map records the element's concrete class ahead
        // of its properties.
        if (element.hasAttribute(CLASS_ATTR)) {
            map.put(CLASS_ATTR, element.getAttribute(CLASS_ATTR));
        }
        for (ClassDescription.PropertyDescription pd : cd.getPropertiesList()) {
            // Properties without an XML name are never in the document, so there is nothing to
            // read.
            if (pd.xmlName == null || pd.xmlName.isEmpty()) {
                continue;
            }
            // An absent attribute leaves the key out of the map rather than storing an empty
            // string.
            if (XMLObjToStreamTransformer.isXmlAttribute(pd)) {
                if (element.hasAttribute(pd.xmlName)) {
                    map.put(pd.xmlName, element.getAttribute(pd.xmlName));
                }
                continue;
            }
            // The current tag is tried first and the old tag second, so files written with the
            // older name still read.
            Element child = XMLToObjectTransformer.first(children, pd.xmlName, pd.oldXmlName);
            if (child == null) {
                continue;
            }
            if (pd.isRectangle) {
                Map m = new LinkedHashMap();
                // An absent rectangle attribute is stored as an empty string, because DOM
                // getAttribute returns "" for a missing attribute.
                for (String a : new String[] {XMLObjToStreamTransformer.RECT_X, XMLObjToStreamTransformer.RECT_Y,
                        XMLObjToStreamTransformer.RECT_WIDTH, XMLObjToStreamTransformer.RECT_HEIGHT}) {
                    m.put(a, child.getAttribute(a));
                }
                map.put(pd.xmlName, m);
            } else if (pd.isPropertyMap || pd.isMap) {
                map.put(pd.xmlName, entries(child, pd));
            } else if (pd.isSimpleClass() || pd.isStringClass() || pd.isReferred() || pd.isListOfRefs) {
                map.put(pd.xmlName, child.getTextContent());
            } else {
                // A class attribute on the child overrides the declared class; with no map reader
                // registered for it, the property is left out.
                XMLToMapTransformer tr = readerFor(child.getAttribute(CLASS_ATTR), pd.className);
                if (tr != null) {
                    map.put(pd.xmlName, tr.transformToMap(child));
                }
            }
        }
        for (ClassDescription.CollectionDescription cold : cd.getCollectionsList()) {
            if (cold.itemIsRef && cold.listOfRefs) {
                Element refs = XMLToObjectTransformer.first(children,
                        cold.refsXMLName != null ? cold.refsXMLName : cold.xmlName, null);
                if (refs != null) {
                    List ids = new ArrayList();
                    // Ids are split on single spaces and empty tokens are dropped, e.g. " A1  B2 "
                    // trims to "A1  B2", splits to [A1, "", B2] and yields [A1, B2].
                    for (String id : refs.getTextContent().trim().split(" ")) { //$NON-NLS-1$
                        if (!id.isEmpty()) {
                            ids.add(id);
                        }
                    }
                    map.put(cold.xmlName, ids);
                }
                continue;
            }
            Element colEl = XMLToObjectTransformer.first(children, cold.xmlName, null);
            if (colEl == null) {
                continue;
            }
            // A present but empty collection element gives an empty list; an absent one leaves the
            // key out.
            List items = new ArrayList();
            for (Element item : XMLToObjectTransformer.childElements(colEl)) {
                if (cold.itemIsRef) {
                    items.add(item.getTextContent().trim());
                } else if (cold.isMapItem) {
                    items.add(entries(item, null));
                } else {
                    XMLToMapTransformer tr = readerFor(item.getAttribute(CLASS_ATTR), cold.itemClassName);
                    if (tr != null) {
                        items.add(tr.transformToMap(item));
                    }
                }
            }
            map.put(cold.xmlName, items);
        }
        return map;
    }

    private static Map entries(Element parent, ClassDescription.PropertyDescription pd) {
        // Key and value attribute names come from the description or default to NAME_ATTR and
        // VALUE_ATTR; a repeated key overwrites the value but keeps its first position.
        String keyAttr = pd != null && pd.pmKeyName != null ? pd.pmKeyName : NAME_ATTR;
        String valueAttr = pd != null && pd.pmValueName != null ? pd.pmValueName : VALUE_ATTR;
        Map m = new LinkedHashMap();
        for (Element e : XMLToObjectTransformer.childElements(parent)) {
            if (!e.getAttribute(keyAttr).isEmpty()) {
                m.put(e.getAttribute(keyAttr), e.getAttribute(valueAttr));
            }
        }
        return m;
    }

    private XMLToMapTransformer readerFor(String className, String declared) {
        // A non-empty class attribute wins over the declared name; null comes back when the
        // registered reader is not a map reader.
        String name = className != null && !className.isEmpty() ? className : declared;
        if (name == null || name.isEmpty()) {
            return null;
        }
        MDTransformationManager.TrObjects trs = getTransformationManager().getTransformersFor(name);
        return trs != null && trs.getToObjectTransformer() instanceof XMLToMapTransformer
                ? (XMLToMapTransformer) trs.getToObjectTransformer() : null;
    }
}
