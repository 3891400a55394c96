/*
 * Writes a map in the form XMLObjToMapTransformer produces back out as the XML text of a saved
 * object, guided by the class's ClassDescription. transformFromMap wraps the writer in
 * XMLObjToStreamTransformer.Out and calls write. write emits the start tag with the class
 * attribute and attribute-style properties, then child elements for the other properties, then one
 * element per collection, and finally the end tag. Nested maps are written by the transformer
 * registered for their class, found through writerFor, so each level follows its own class
 * description. A RuntimeException is logged, and whatever was already written stays in the writer.
 */
package oracle.dbtools.crest.model.metadata;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.util.logging.Logger;

/**
 * Writes a map in the form of XMLObjToMapTransformer as the XML a saved object has, so that it
 * can be loaded as that object.
 */
public class XMLFromMapToSteramTransformer extends MDTransformer implements MDXMLConstants {

    /**
     * Writes the map as one element named tagName (the class's xml name when null).
     */
    public void transformFromMap(Map map, String tagName, Writer writer) {
        try {
            // Depth 0 marks the root element; each nested element is written at depth + 1 of its
            // parent.
            write(map, tagName, new XMLObjToStreamTransformer.Out(writer), 0);
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    void write(Map map, String tagName, XMLObjToStreamTransformer.Out out, int depth) {
        ClassDescription cd = getClassDescription();
        // A null or empty tagName falls back to the class's xml name with '$' turned into '.', so
        // a.b.Outer$Inner becomes the tag a.b.Outer.Inner.
        String tag = tagName != null && !tagName.isEmpty() ? tagName : cd.getXmlName().replace('$', '.');
        out.newLine(depth).add("<").add(tag); //$NON-NLS-1$
        // The class attribute is written only when the map holds a String under "class"; maps
        // built with skipClassName have no such key.
        if (map.get(CLASS_ATTR) instanceof String) {
            out.attr(CLASS_ATTR, (String) map.get(CLASS_ATTR));
        }
        // First pass: only String values of properties that isXmlAttribute accepts go into the
        // start tag, and this must finish before the '>' is written.
        for (ClassDescription.PropertyDescription pd : cd.getPropertiesList()) {
            Object value = pd.xmlName == null ? null : map.get(pd.xmlName);
            if (value instanceof String && XMLObjToStreamTransformer.isXmlAttribute(pd)) {
                out.attr(pd.xmlName, (String) value);
            }
        }
        out.add(">"); //$NON-NLS-1$
        for (ClassDescription.PropertyDescription pd : cd.getPropertiesList()) {
            Object value = pd.xmlName == null ? null : map.get(pd.xmlName);
            // This skips the values the first pass already wrote as attributes, as well as
            // properties the map lacks or holds as null.
            if (value == null || value instanceof String && XMLObjToStreamTransformer.isXmlAttribute(pd)) {
                continue;
            }
            if (value instanceof String) {
                out.textElement(pd.xmlName, (String) value, depth + 1);
            } else if (value instanceof Map && pd.isRectangle) {
                out.newLine(depth + 1).add("<").add(pd.xmlName); //$NON-NLS-1$
                for (Object o : ((Map) value).entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    out.attr(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                out.add("/>"); //$NON-NLS-1$
            } else if (value instanceof Map && (pd.isPropertyMap || pd.isMap)) {
                writeEntries((Map) value, pd.xmlName, pd.pmItemName, pd.pmKeyName, pd.pmValueName, out, depth + 1);
            } else if (value instanceof Map) {
                XMLFromMapToSteramTransformer tr = writerFor((Map) value, pd.className);
                if (tr != null) {
                    tr.write((Map) value, pd.xmlName, out, depth + 1);
                }
            }
        }
        for (ClassDescription.CollectionDescription cold : cd.getCollectionsList()) {
            Object value = map.get(cold.xmlName);
            // A missing, non-list or empty collection produces no element, not even an empty
            // wrapper.
            if (!(value instanceof List) || ((List) value).isEmpty()) {
                continue;
            }
            List items = (List) value;
            // References kept as a list become one text element with the ids separated by single
            // spaces, so [a, b, c] is written as "a b c".
            if (cold.itemIsRef && cold.listOfRefs) {
                StringBuilder sb = new StringBuilder();
                for (Object id : items) {
                    sb.append(sb.length() > 0 ? " " : "").append(id); //$NON-NLS-1$ //$NON-NLS-2$
                }
                out.textElement(cold.refsXMLName != null ? cold.refsXMLName : cold.xmlName, sb.toString(), depth + 1);
                continue;
            }
            // An empty item name counts as none. The item then gets "ref" or "item" as its tag, or
            // the nested writer's own class xml name.
            String itemTag = cold.itemXmlName == null || cold.itemXmlName.isEmpty() ? null : cold.itemXmlName;
            out.newLine(depth + 1).add("<").add(cold.xmlName).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
            for (Object item : items) {
                if (cold.itemIsRef) {
                    out.textElement(itemTag != null ? itemTag : "ref", String.valueOf(item), depth + 2); //$NON-NLS-1$
                } else if (item instanceof Map && cold.isMapItem) {
                    writeEntries((Map) item, itemTag != null ? itemTag : "item", null, null, null, out, depth + 2); //$NON-NLS-1$
                } else if (item instanceof Map) {
                    XMLFromMapToSteramTransformer tr = writerFor((Map) item, cold.itemClassName);
                    if (tr != null) {
                        tr.write((Map) item, itemTag, out, depth + 2);
                    }
                }
            }
            out.newLine(depth + 1).add("</").add(cold.xmlName).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        out.newLine(depth).add("</").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Wraps the entries in an element named tag and writes each entry as an empty element with key
     * and value attributes. The defaults are property, name and value, so {a=1} becomes a property
     * element with name="a" value="1". Entries with a null key or value are dropped.
     */
    private static void writeEntries(Map map, String tag, String itemTag, String keyAttr, String valueAttr,
            XMLObjToStreamTransformer.Out out, int depth) {
        out.newLine(depth).add("<").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && e.getValue() != null) {
                out.newLine(depth + 1).add("<").add(itemTag != null ? itemTag : PROPERTY_TAG) //$NON-NLS-1$
                        .attr(keyAttr != null ? keyAttr : NAME_ATTR, String.valueOf(e.getKey()))
                        .attr(valueAttr != null ? valueAttr : VALUE_ATTR, String.valueOf(e.getValue())).add("/>"); //$NON-NLS-1$
            }
        }
        out.newLine(depth).add("</").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * A non-empty "class" value in the map takes precedence over the declared class name. The
     * result is null when there is no name or no registered transformers. Otherwise the stream
     * transformer is preferred over the from-object one, and either is accepted only if it is of
     * this type.
     */
    private XMLFromMapToSteramTransformer writerFor(Map map, String declared) {
        Object cls = map.get(CLASS_ATTR);
        String name = cls instanceof String && !((String) cls).isEmpty() ? (String) cls : declared;
        if (name == null || name.isEmpty()) {
            return null;
        }
        MDTransformationManager.TrObjects trs = getTransformationManager().getTransformersFor(name);
        if (trs == null) {
            return null;
        }
        if (trs.getFromObjectToStreamTransformer() instanceof XMLFromMapToSteramTransformer) {
            return (XMLFromMapToSteramTransformer) trs.getFromObjectToStreamTransformer();
        }
        return trs.getFromObjectTransformer() instanceof XMLFromMapToSteramTransformer
                ? (XMLFromMapToSteramTransformer) trs.getFromObjectTransformer() : null;
    }
}
