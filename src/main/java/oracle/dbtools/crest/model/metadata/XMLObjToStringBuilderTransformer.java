package oracle.dbtools.crest.model.metadata;

import java.io.StringWriter;
import java.util.List;

/**
 * Writes a model object (or a list of them) as an XML string, in the form of
 * XMLObjToStreamTransformer. Used to compare objects and to hand their content around.
 */
public class XMLObjToStringBuilderTransformer extends XMLObjToStreamTransformer {

    /**
     * The object's element; for a list, an &lt;objects&gt; element holding one element per
     * object. Names in excludeProps are left out. No XML declaration is written.
     */
    @Override
    public String transformFromObjectToString(Object object, List excludeProps) {
        // Whitespace the writer puts around elements is removed by the trim at the end, so equal
        // objects give equal strings.
        StringWriter sw = new StringWriter();
        Out out = new Out(sw);
        // Null items, and items whose class has no writer, are left out silently. Depth 1 indents
        // items under the objects element.
        if (object instanceof List) {
            out.add("<objects>"); //$NON-NLS-1$
            for (Object item : (List) object) {
                if (item == null) {
                    continue;
                }
                XMLObjToStreamTransformer tr = writerFor(item.getClass());
                if (tr != null) {
                    tr.write(item, null, out, false, false, excludeProps, 1);
                }
            }
            out.add("\n</objects>"); //$NON-NLS-1$
        } else if (object != null) {
            // An object of exactly this transformer's class is written by this transformer; any
            // other class, subclasses included, goes to its own registered writer.
            XMLObjToStreamTransformer tr = object.getClass().equals(getObjectClass()) ? this : writerFor(object.getClass());
            if (tr != null) {
                tr.write(object, null, out, false, false, excludeProps, 0);
            }
        }
        return sw.toString().trim();
    }
}
