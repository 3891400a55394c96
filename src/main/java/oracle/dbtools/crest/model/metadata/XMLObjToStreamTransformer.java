/*
 * Writing starts in transformFromObject, which wraps the Writer in Out and calls write. write lays
 * out one element from the ClassDescription and hands child properties, collection items and
 * nested objects to writeProperty and writeCollection, or through writerFor to the transformer
 * registered for each object's class. Recursion therefore runs across transformers, and depth only
 * sets the tab indent. Every attribute must be known before the start tag closes, so write sorts
 * properties into attributes and elements first and emits the elements afterwards. Write errors
 * surface as UncheckedIOException, and the inherited switches includeID, includeLoggingProps,
 * SKP_DEFAULTS and SKP_CLASS_NAME are checked for every property.
 */
package oracle.dbtools.crest.model.metadata;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.util.propertymap.PropertyMap;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Writes a model object as XML, driven by its ClassDescription. The element is named after the
 * class (or the tag the owner asks for) and carries the class name; attribute-type properties
 * become attributes, the other properties child elements, and each collection an element that
 * holds its items (or the ids of the items it refers to). Nested objects and items are written
 * by the transformer of their own class. XMLToObjectTransformer reads the same form back.
 *
 * <pre>
 * &lt;Table class="...Table" id="..." name="EMP"&gt;
 *   &lt;createdBy&gt;scott&lt;/createdBy&gt;
 *   &lt;columns&gt;&lt;Column class="...Column" id="..." name="ID"&gt;...&lt;/Column&gt;&lt;/columns&gt;
 * &lt;/Table&gt;
 * </pre>
 */
public class XMLObjToStreamTransformer extends MDTransformer implements MDXMLConstants {

    /**
     * Public and not final, so callers can replace it. It is written only by the overload that
     * takes processExternals, with no line break after it; the root element starts with its own
     * newline.
     */
    public static String header = "<?xml version = '1.0' encoding = 'UTF-8'?>"; //$NON-NLS-1$

    /**
     * Attribute names used when a Rectangle property is written as an empty element.
     */
    static final String RECT_X = "x"; //$NON-NLS-1$
    static final String RECT_Y = "y"; //$NON-NLS-1$
    static final String RECT_WIDTH = "width"; //$NON-NLS-1$
    static final String RECT_HEIGHT = "height"; //$NON-NLS-1$

    /**
     * A name entered in quotes is written in them, as the readers take it back (prepareLoadedValue).
     */
    @Override
    public String getQuotedNameProperty(Object object, ClassDescription.PropertyDescription pd, String value) {
        // Both must hold: the object records that its name was entered in quotes, and the
        // property's name is a key of JSONObjToStreamTransformer.namesWithQuotes. For example, a
        // value EMP then becomes "EMP" with the quotes.
        if (object instanceof ModelObject && ((ModelObject) object).getNameHasQuotes()
                && JSONObjToStreamTransformer.namesWithQuotes.containsKey(pd.name)) {
            return "\"" + value + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return value;
    }

    /**
     * Writes the object alone, without the XML declaration and without its external parts.
     */
    public void transformFromObject(Object object, Writer writer) {
        // No header, no external parts and nothing excluded, so the output can sit inside a larger
        // document.
        transformFromObject(object, writer, false, null);
    }

    /**
     * Writes the XML declaration and the object.
     */
    public void transformFromObject(Object object, Writer writer, boolean processExternals,
            Collection excludeProps_Collections) {
        try {
            // The header precedes the element; an IOException here becomes an
            // UncheckedIOException, just like later write errors inside Out.
            writer.write(header);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        transformFromObject(object, null, writer, processExternals, excludeProps_Collections);
    }

    /**
     * Writes the object as one element named tagName (the class's xml name when null). Names
     * in excludeProps_Collections (property or collection names) are left out.
     */
    public void transformFromObject(Object object, String tagName, Writer writer, boolean processExternals,
            Collection excludeProps_Collections) {
        // Depth 0 and skipClassName false, so the root carries the class attribute unless
        // SKP_CLASS_NAME is set, and its start tag is still preceded by a newline.
        write(object, tagName, new Out(writer), processExternals, false, excludeProps_Collections, 0);
    }

    /**
     * Output that turns write errors into unchecked ones, so the writer methods stay plain.
     */
    static final class Out {
        final Writer w;

        Out(Writer w) {
            this.w = w;
        }

        Out add(String s) {
            try {
                // Every write goes through here, so any IOException anywhere in the tree stops the
                // whole transform as an UncheckedIOException.
                w.write(s);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out newLine(int depth) {
            // One newline and then one tab per level; for example depth 2 writes "\n\t\t".
            add("\n"); //$NON-NLS-1$
            for (int i = 0; i < depth; i++) {
                add("\t"); //$NON-NLS-1$
            }
            return this;
        }

        Out attr(String name, String value) {
            // Only the value is encoded; the attribute name is written as given.
            return add(" ").add(name).add("=\"").add(StringUtilities.encodeAttributeValue(value)).add("\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        Out textElement(String tag, String text, int depth) {
            // The element text uses the same encoding as attribute values.
            return newLine(depth).add("<").add(tag).add(">").add(StringUtilities.encodeAttributeValue(text)) //$NON-NLS-1$ //$NON-NLS-2$
                    .add("</").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The element name for the class: its xml name with nested-class '$' turned into '.'.
     */
    String elementName(String tagName) {
        // An explicit tag from a property or collection item wins; otherwise "Outer$Inner" becomes
        // "Outer.Inner".
        if (tagName != null && !tagName.isEmpty()) {
            return tagName;
        }
        return getClassDescription().getXmlName().replace('$', '.');
    }

    void write(Object object, String tagName, Out out, boolean processExternals, boolean skipClassName,
            Collection exclude, int depth) {
        ClassDescription cd = getClassDescription();
        // The hooks run before any output of this element, so anything they change is what the
        // reads below see; the external hook runs only when externals are processed.
        invokeMethod(object, cd.beforeTransform);
        if (processExternals) {
            invokeMethod(object, cd.beforeTransformExt);
        }
        String tag = elementName(tagName);
        out.newLine(depth).add("<").add(tag); //$NON-NLS-1$
        // The inner-class mark is added only when the element is named after the class; under an
        // explicit tag it is left out.
        if (tagName == null && cd.getXmlName().indexOf('$') > -1) {
            out.attr(INNER_CLASS_ATTR, "true"); //$NON-NLS-1$
        }
        if (!SKP_CLASS_NAME && !skipClassName) {
            // Uses the runtime class of the object, which can be a subclass of the described one.
            out.attr(CLASS_ATTR, object.getClass().getName());
        }
        // Element and proxied properties are held back because every attribute has to be written
        // before the '>' below.
        List<ClassDescription.PropertyDescription> elements = new ArrayList<ClassDescription.PropertyDescription>();
        List<Object[]> proxied = new ArrayList<Object[]>();
        for (ClassDescription.PropertyDescription pd : cd.getPropertiesList()) {
            if (!writable(pd, processExternals, exclude)) {
                continue;
            }
            if (isXmlAttribute(pd)) {
                String value = valueToWrite(object, pd);
                if (value != null) {
                    out.attr(pd.xmlName, value);
                }
            } else {
                elements.add(pd);
            }
        }
        for (ClassDescription.ProxyProperties pp : cd.proxyProperties) {
            // A null proxy skips all of its properties. The proxy's attribute-type properties join
            // this start tag, and its other properties are written after this object's own element
            // properties.
            Object proxy = getObject(object, pp.proxyGetter);
            if (proxy == null) {
                continue;
            }
            for (ClassDescription.PropertyDescription pd : pp.proxyProperties) {
                if (!writable(pd, processExternals, exclude)) {
                    continue;
                }
                if (isXmlAttribute(pd)) {
                    String value = valueToWrite(proxy, pd);
                    if (value != null) {
                        out.attr(pd.xmlName, value);
                    }
                } else {
                    proxied.add(new Object[] {proxy, pd});
                }
            }
        }
        out.add(">"); //$NON-NLS-1$

        List<ClassDescription.PropertyDescription> afterCollections = new ArrayList<ClassDescription.PropertyDescription>();
        for (ClassDescription.PropertyDescription pd : elements) {
            // Any property pinned to a collection, or flagged for after-collection processing, is
            // held back from this pass and placed by the loops below.
            if (pd.isAfterCollectionProcessing || pd.beforeCollection != null && !pd.beforeCollection.isEmpty()
                    || pd.afterCollection != null && !pd.afterCollection.isEmpty()) {
                afterCollections.add(pd);
                continue;
            }
            writeProperty(object, pd, out, processExternals, exclude, depth + 1);
        }
        for (Object[] pp : proxied) {
            writeProperty(pp[0], (ClassDescription.PropertyDescription) pp[1], out, processExternals, exclude, depth + 1);
        }
        if (cd.isPropertyMap && object instanceof PropertyMap) {
            writePropertyMap((PropertyMap) object, PROPERTY_MAP_TAG, null, out, depth + 1);
        }
        for (ClassDescription.CollectionDescription cold : cd.getCollectionsList()) {
            // An excluded collection also drops the properties pinned before or after it. An
            // external collection that is skipped still gets its pinned properties written.
            if (exclude != null && (exclude.contains(cold.name) || exclude.contains(cold.xmlName))) {
                continue;
            }
            for (ClassDescription.PropertyDescription pd : afterCollections) {
                // A property whose beforeCollection names this collection is written just before
                // it; afterCollection works the same way just after it.
                if (cold.name != null && cold.name.equals(pd.beforeCollection)) {
                    writeProperty(object, pd, out, processExternals, exclude, depth + 1);
                }
            }
            if (!cold.isExternalCollection || processExternals) {
                writeCollection(object, cold, out, processExternals, exclude, depth + 1);
            }
            for (ClassDescription.PropertyDescription pd : afterCollections) {
                if (cold.name != null && cold.name.equals(pd.afterCollection)) {
                    writeProperty(object, pd, out, processExternals, exclude, depth + 1);
                }
            }
        }
        for (ClassDescription.PropertyDescription pd : afterCollections) {
            // Properties flagged for after-collection processing but naming no collection go after
            // all collections. A property that names a collection the class does not list is not
            // written anywhere.
            if (pd.isAfterCollectionProcessing && (pd.beforeCollection == null || pd.beforeCollection.isEmpty())
                    && (pd.afterCollection == null || pd.afterCollection.isEmpty())) {
                writeProperty(object, pd, out, processExternals, exclude, depth + 1);
            }
        }
        // The closing tag always goes on its own line at this depth, even for an element with no
        // children.
        out.newLine(depth).add("</").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Properties declared as attributes (the default xmlType) with a plain value.
     */
    static boolean isXmlAttribute(ClassDescription.PropertyDescription pd) {
        // Both tests must pass: propType equal to 1 and isAttribute true; any other property is
        // written as a child element.
        return pd.propType == 1 && pd.isAttribute();
    }

    boolean writable(ClassDescription.PropertyDescription pd, boolean processExternals, Collection exclude) {
        // With no getter or no xml name, a property is never written, neither as an attribute nor
        // as an element.
        if (pd.getter == null || pd.xmlName == null || pd.xmlName.isEmpty()) {
            return false;
        }
        if (pd.isLoggingProp && !includeLoggingProps || pd.isID && !includeID
                || pd.isExternalProperty && !processExternals) {
            return false;
        }
        // The exclusion can name either the Java property name or the xml name.
        return exclude == null || !(exclude.contains(pd.name) || exclude.contains(pd.xmlName));
    }

    /**
     * The text of a plain property, or null when it is not written (no value, or the default
     * while defaults are skipped).
     */
    String valueToWrite(Object object, ClassDescription.PropertyDescription pd) {
        String value = getProperty(object, pd);
        if (value == null) {
            return null;
        }
        // The default is compared ignoring case; for example, with default "N" and value "n",
        // nothing is written while SKP_DEFAULTS is set.
        if (SKP_DEFAULTS && value.equalsIgnoreCase(pd.defaultValue)) {
            return null;
        }
        return value;
    }

    void writeProperty(Object object, ClassDescription.PropertyDescription pd, Out out, boolean processExternals,
            Collection exclude, int depth) {
        // The special kinds are tested before the simple ones. A Rectangle becomes, for example,
        // <xmlName x="10" y="20" width="100" height="50"/>; a value that is not a Rectangle writes
        // nothing.
        if (pd.isRectangle) {
            Object obj = getObjectForProperty(object, pd);
            if (obj instanceof Rectangle) {
                Rectangle r = (Rectangle) obj;
                out.newLine(depth).add("<").add(pd.xmlName).attr(RECT_X, String.valueOf(r.x)) //$NON-NLS-1$
                        .attr(RECT_Y, String.valueOf(r.y)).attr(RECT_WIDTH, String.valueOf(r.width))
                        .attr(RECT_HEIGHT, String.valueOf(r.height)).add("/>"); //$NON-NLS-1$
            }
        } else if (pd.isPropertyMap) {
            Object obj = getObjectForProperty(object, pd);
            if (obj instanceof PropertyMap) {
                writePropertyMap((PropertyMap) obj, pd.xmlName, pd, out, depth);
            }
        } else if (pd.isMap) {
            Object obj = getObjectForProperty(object, pd);
            // A null or empty Map writes nothing here, whereas writeMap always writes its wrapper
            // element.
            if (obj instanceof Map && !((Map) obj).isEmpty()) {
                writeMap((Map) obj, pd.xmlName, pd, out, depth);
            }
        } else if (pd.isSimpleClass() || pd.isStringClass() || pd.isReferred() || pd.isListOfRefs) {
            // Simple values, strings, references and lists of references become one text element
            // holding the converted value, omitted when valueToWrite returns null.
            String value = valueToWrite(object, pd);
            if (value != null) {
                out.textElement(pd.xmlName, value, depth);
            }
        } else {
            Object nested = getObjectForProperty(object, pd);
            if (nested != null) {
                // The nested object is written by the writer of its runtime class, tagged with the
                // property's xml name and the property's skipClassName setting; with no writer, it
                // is left out.
                XMLObjToStreamTransformer tr = writerFor(nested.getClass());
                if (tr != null) {
                    tr.write(nested, pd.xmlName, out, processExternals, pd.skipClassName, exclude, depth);
                }
            }
        }
    }

    private static String itemTag(ClassDescription.PropertyDescription pd) {
        // Per-property names for the item tag, key attribute and value attribute; with a null pd
        // (the class-level property map) the defaults always apply.
        return pd != null && pd.pmItemName != null ? pd.pmItemName : PROPERTY_TAG;
    }

    private static String keyAttr(ClassDescription.PropertyDescription pd) {
        return pd != null && pd.pmKeyName != null ? pd.pmKeyName : NAME_ATTR;
    }

    private static String valueAttr(ClassDescription.PropertyDescription pd) {
        return pd != null && pd.pmValueName != null ? pd.pmValueName : VALUE_ATTR;
    }

    void writePropertyMap(PropertyMap pm, String tag, ClassDescription.PropertyDescription pd, Out out, int depth) {
        // The wrapper opens on the first non-null value, so a map whose values are all null writes
        // nothing at all.
        boolean open = false;
        for (Iterator it = pm.getPropertyNames(); it.hasNext();) {
            String key = (String) it.next();
            String value = key == null ? null : pm.getProperty(key);
            if (value == null) {
                continue;
            }
            if (!open) {
                out.newLine(depth).add("<").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
                open = true;
            }
            out.newLine(depth + 1).add("<").add(itemTag(pd)).attr(keyAttr(pd), key).attr(valueAttr(pd), value).add("/>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (open) {
            out.newLine(depth).add("</").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    void writeMap(Map map, String tag, ClassDescription.PropertyDescription pd, Out out, int depth) {
        out.newLine(depth).add("<").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Entries with a null key or value are skipped; both sides go through String.valueOf,
            // in the map's own iteration order.
            if (e.getKey() != null && e.getValue() != null) {
                out.newLine(depth + 1).add("<").add(itemTag(pd)).attr(keyAttr(pd), String.valueOf(e.getKey())) //$NON-NLS-1$
                        .attr(valueAttr(pd), String.valueOf(e.getValue())).add("/>"); //$NON-NLS-1$
            }
        }
        out.newLine(depth).add("</").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    void writeCollection(Object object, ClassDescription.CollectionDescription cold, Out out, boolean processExternals,
            Collection exclude, int depth) {
        // A result that is not a Collection, or an empty one, writes nothing, not even the
        // wrapper.
        Object col = getObjectList(getCollection(object, cold), cold);
        if (!(col instanceof Collection) || ((Collection) col).isEmpty()) {
            return;
        }
        Collection items = (Collection) col;
        // The Java name is used when the collection has no xml name.
        String tag = cold.xmlName == null || cold.xmlName.isEmpty() ? cold.name : cold.xmlName;
        String itemTag = cold.itemXmlName == null || cold.itemXmlName.isEmpty() ? null : cold.itemXmlName;
        // The ids are joined by single spaces in one text element, for example "A B". Items
        // without an id are dropped, so if none has an id an empty element is still written.
        if (cold.itemIsRef && cold.listOfRefs) {
            StringBuilder ids = new StringBuilder();
            for (Object item : items) {
                String id = refId(object, item);
                if (id != null) {
                    ids.append(ids.length() > 0 ? " " : "").append(id); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            out.textElement(cold.refsXMLName != null ? cold.refsXMLName : tag, ids.toString(), depth);
            return;
        }
        out.newLine(depth).add("<").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            if (cold.itemIsRef) {
                String id = refId(object, item);
                if (id != null) {
                    // Each referenced item becomes its own text element holding its id, tagged
                    // "ref" unless an item tag is set.
                    out.textElement(itemTag != null ? itemTag : "ref", id, depth + 1); //$NON-NLS-1$
                }
            } else if (item instanceof Map) {
                // Map items always use PROPERTY_TAG, NAME_ATTR and VALUE_ATTR; the per-property
                // overrides of writeMap do not apply here.
                out.newLine(depth + 1).add("<").add(itemTag != null ? itemTag : "item").add(">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                for (Object o : ((Map) item).entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    if (e.getKey() != null && e.getValue() != null) {
                        out.newLine(depth + 2).add("<").add(PROPERTY_TAG).attr(NAME_ATTR, String.valueOf(e.getKey())) //$NON-NLS-1$
                                .attr(VALUE_ATTR, String.valueOf(e.getValue())).add("/>"); //$NON-NLS-1$
                    }
                }
                out.newLine(depth + 1).add("</").add(itemTag != null ? itemTag : "item").add(">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } else {
                XMLObjToStreamTransformer tr = writerFor(item.getClass());
                if (tr != null) {
                    // Other items go to their class's writer. A null item tag names the element
                    // after the item's class, and the class attribute is never skipped for items.
                    tr.write(item, itemTag, out, processExternals, false, exclude, depth + 1);
                }
            }
        }
        out.newLine(depth).add("</").add(tag).add(">"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String refId(Object owner, Object item) {
        // A model id comes first; otherwise the owner, if it is a translator, maps the item with a
        // null first argument. A null result leaves the item out.
        if (item instanceof ModelIDObject) {
            return ((ModelIDObject) item).getObjectID();
        }
        if (owner instanceof ID_ObjectPropertyTranslator) {
            return ((ID_ObjectPropertyTranslator) owner).translateObjectToID(null, item);
        }
        return null;
    }

    /**
     * The XML writer for objects of the class, from the same transformation manager.
     */
    XMLObjToStreamTransformer writerFor(Class cls) {
        // The stream transformer is preferred over the from-object one, and only
        // XMLObjToStreamTransformer instances qualify; null makes callers leave the object out.
        MDTransformationManager.TrObjects trs = getTransformationManager().getTransformersFor(cls);
        if (trs == null) {
            return null;
        }
        if (trs.getFromObjectToStreamTransformer() instanceof XMLObjToStreamTransformer) {
            return (XMLObjToStreamTransformer) trs.getFromObjectToStreamTransformer();
        }
        if (trs.getFromObjectTransformer() instanceof XMLObjToStreamTransformer) {
            return (XMLObjToStreamTransformer) trs.getFromObjectTransformer();
        }
        return null;
    }
}
