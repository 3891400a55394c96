package oracle.dbtools.crest.swingui.wizards.reports;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.datatypes.Method;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.metadata.ClassDescription;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.ResourceProvider;
import oracle.dbtools.crest.util.logging.Logger;

public class ReportsGenerator {
    private static final DateFormat dateFormat = new SimpleDateFormat(
            "dd.MM.yyyy hh:mm:ss");
    private Boolean replaceBooleanValues;
    private String strTrue;
    private String strFalse;
    private ResourceProvider resourceProvider;
    private static final Logger LOGGER = new Logger(
            ReportsGenerator.class);

    /**
     * Builds the display type, e.g. precision "10", scale "2" gives "NUMBER (10,2)". Precision ""
     * with size "20" gives "VARCHAR (20) " with a trailing space. An empty or "0" precision falls
     * back to size, and an empty or "0" scale is left out.
     */
    private String getSizePrecisionScale(Object obj, String dataType) {
        if (dataType.equalsIgnoreCase("unknown")) {
            return "";
        }

        String precision = "";
        String scale = "";
        String size = "";

        if (obj instanceof Column) {
            precision = ((Column) obj).getPrecision();
            scale = ((Column) obj).getScale();
            size = ((Column) obj).getSize();
        } else if (obj instanceof Domain) {
            precision = ((Domain) obj).getPrecision();
            scale = ((Domain) obj).getScale();
            size = ((Domain) obj).getSize();
        } else if (obj instanceof TypeElement) {

            // TypeElement precision and scale are ints, so an unset value arrives here as "0" and
            // is treated as absent.
            precision = new Integer(((TypeElement) obj).getPrecision())
                    .toString();
            scale = new Integer(((TypeElement) obj).getScale()).toString();
            size = ((TypeElement) obj).getSize();
        }

        if (precision == null
                || (precision != null && (precision.trim().equals("") || precision
                        .trim().equals("0")))) {
            if (!(size == null || size.trim().equals("") || size.trim().equals("0"))) {
                dataType += " (" + size + ") ";
            }
        } else {
            dataType += " (" + precision;
            if (dataType.indexOf("(") > -1) {
                if (!(scale == null || scale.trim().equals("") || scale
                        .trim().equals("0"))) {
                    dataType += ("," + scale);
                }
                dataType += ")";
            }
        }

        // Strips placeholder parts that still got through, then any "unknown" spelling in the
        // three listed cases.
        dataType = dataType.replace("(0,0)", "");
        dataType = dataType.replace("(0)", "");
        dataType = dataType.replace("()", "");

        dataType = dataType.replace("Unknown", "");
        dataType = dataType.replace("unknown", "");
        dataType = dataType.replace("UNKNOWN", "");

        return dataType;
    }

    /**
     * Objects that are not DesignObject compare as the empty string, so they sort before named
     * ones.
     */
    private class ObjectsComparator implements Comparator {
        @Override
        public int compare(Object one, Object two) {
            String s1 = "";
            String s2 = "";

            if (one instanceof DesignObject) {
                s1 = ((DesignObject) one).getName();
            }
            if (two instanceof DesignObject) {
                s2 = ((DesignObject) two).getName();
            }

            return s1.compareTo(s2);
        }
    }

    /**
     * Orders search results by the report columns that have a column order, taking them in
     * ascending key order. The first property whose values differ decides.
     */
    class PropertiesComparator implements Comparator {
        TreeMap tm = new TreeMap();
        Iterator it0 = null;

        public PropertiesComparator(List searchResultObjectslist,
                List searchablePropertieslist) {
            // Keys are the order strings, so TreeMap sorts them as text: "10" comes before "2". A
            // repeated order keeps only the last property.
            it0 = searchablePropertieslist.iterator();
            while (it0.hasNext()) {
                ReportColumn rc = (ReportColumn) it0.next();
                String order = rc.getColumnOrder();
                if (order != null && !order.equals("")) {
                    tm.put(rc.getColumnOrder(), rc.getPropertyName());
                }
            }
            // With no ordered column, it sorts by the column named "name" alone. If there is none,
            // the map stays empty and every pair compares equal.
            if (tm.size() == 0) {
                sortByName(searchablePropertieslist);
            }
        }

        private void sortByName(List searchablePropertieslist) {
            it0 = searchablePropertieslist.iterator();
            while (it0.hasNext()) {
                ReportColumn rc = (ReportColumn) it0.next();
                if (rc.getColumnName().equalsIgnoreCase("name")) {
                    tm.put(1, rc.getPropertyName());
                }
            }
        }

        @Override
        public int compare(Object o1, Object o2) {

            ClassDescription cd1 = null;
            ClassDescription cd2 = null;

            Object obj1 = null;
            Object obj2 = null;

            SearchResultObject ro1 = null;
            if (o1 instanceof SearchResultObject) {
                ro1 = (SearchResultObject) o1;
                obj1 = ro1.getObj();
            } else {
                obj1 = o1;
            }
            Class classObj1 = obj1.getClass();
            cd1 = XMLTransformationManager.getInstance().getMetaDataManager()
                    .getClassDescription(classObj1.getName());

            SearchResultObject ro2 = null;
            if (o2 instanceof SearchResultObject) {
                ro2 = (SearchResultObject) o2;
                obj2 = ro2.getObj();
            } else {
                obj2 = o2;
            }
            Class classObj2 = obj2.getClass();
            cd2 = XMLTransformationManager.getInstance().getMetaDataManager()
                    .getClassDescription(classObj2.getName());

            // Only the first object's property class picks the comparison type. It is matched by
            // substring, so the wrapper names are tested before the primitive names.
            String className1 = "";

            Iterator tmIterator = tm.entrySet().iterator();
            while (tmIterator.hasNext()) {
                String v1 = "";
                String v2 = "";

                Map.Entry pairs = (Map.Entry) tmIterator.next();

                try {
                    ClassDescription.PropertyDescription pd1 = cd1
                            .getPropertyDescriptionByNameInclRO((String) pairs
                                    .getValue());
                    if (pd1 != null) {
                        className1 = pd1.className;
                        java.lang.reflect.Method method1 = pd1.getter;
                        v1 = ReportUtils.getValue((ModelIDObject) obj1,
                                method1, className1);
                    }

                    ClassDescription.PropertyDescription pd2 = cd2
                            .getPropertyDescriptionByNameInclRO((String) pairs
                                    .getValue());
                    if (pd2 != null) {
                        String className2 = pd2.className;
                        java.lang.reflect.Method method2 = pd2.getter;
                        v2 = ReportUtils.getValue((ModelIDObject) obj2,
                                method2, className2);
                    }

                    // Equal values move on to the next ordered property.
                    if (v1.equals(v2)) {
                        continue;
                    } else {

                        if (pd1.isDateTime()) {
                            Date d1 = new SimpleDateFormat(
                                    ReportUtils.dateFormat).parse(v1);
                            Date d2 = new SimpleDateFormat(
                                    ReportUtils.dateFormat).parse(v2);
                            return d1.compareTo(d2);
                        } else if (className1.indexOf("java.lang.Integer") > -1) {
                            return new Integer(v1).compareTo(new Integer(
                                    v2));
                        } else if (className1.indexOf("java.lang.Float") > -1) {
                            return new Float(v1).compareTo(new Float(v2));
                        } else if (className1.indexOf("java.lang.Short") > -1) {
                            return new Short(v1).compareTo(new Short(v2));
                        } else if (className1.indexOf("java.lang.Long") > -1) {
                            return new Long(v1).compareTo(new Long(v2));
                        } else if (className1.indexOf("java.lang.Double") > -1) {
                            return new Double(v1).compareTo(new Double(v2));
                        } else if (className1.indexOf("int") > -1) {
                            return new Integer(v1).compareTo(new Integer(
                                    v2));
                        } else if (className1.indexOf("float") > -1) {
                            return new Float(v1).compareTo(new Float(v2));
                        } else if (className1.indexOf("short") > -1) {
                            return new Short(v1).compareTo(new Short(v2));
                        } else if (className1.indexOf("long") > -1) {
                            return new Long(v1).compareTo(new Long(v2));
                        } else if (className1.indexOf("double") > -1) {
                            return new Double(v1).compareTo(new Double(v2));
                        } else {
                            return (v1).compareTo(v2);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Exception in search results report generation (objects sort) "
                            + e);
                }
            }

            // Equal on every ordered property.
            return 0;
        }
    }

    /**
     * Renders one property as report text. Any exception during invoke or conversion yields "".
     */
    private String getPropertiesValue(java.lang.reflect.Method method, String className,
            Object obj) {
        String value = "";
        try {
            if (method != null) {
                Object object = method.invoke(obj);

                if (className.indexOf("java.lang.String") > -1) {
                    if (object != null) {
                        value = (String) object;
                    }
                } else if (className.indexOf("java.lang.Integer") > -1) {
                    if (object != null) {
                        value = ((Integer) object).toString();
                    }
                } else if (className.indexOf("java.lang.Boolean") > -1) {
                    if (object != null) {
                        if (replaceBooleanValues) {
                            value = ((Boolean) object).booleanValue() ? strTrue
                                    : strFalse;
                        } else {
                            value = ((Boolean) object).toString();
                        }
                    }
                } else if (className.indexOf("boolean") > -1) {
                    if (object != null) {
                        if (replaceBooleanValues) {
                            value = (object.toString().equals("true") ? strTrue
                                    : strFalse);
                        } else {
                            value = object.toString();
                        }
                    }

                } else if (className.indexOf("float") > -1
                        || className.indexOf("short") > -1
                        || className.indexOf("long") > -1
                        || className.indexOf("double") > -1
                        || className.indexOf("int") > -1) {
                    if (object != null) {
                        value = object.toString();
                    }
                } else {

                    if (className.indexOf("java.util.Map") > -1) {
                        // map properties are left empty
                    } else if (object != null) {
                        // Lists are joined by ReportUtils.listToString, and model objects are
                        // shown by name instead of toString.
                        if (object != null && object instanceof List) {
                            value = ReportUtils.listToString((List) object);
                        } else if (object instanceof ModelObject) {
                            value = ((ModelObject) object).getName();
                        } else {
                            value = object.toString();
                        }
                    }
                }

            }
        } catch (Exception e) {
            value = "";
        }

        return value;
    }

    /**
     * Orders keys by their mapped Integer, with ties broken by the key itself. Distinct keys
     * therefore never compare as 0, so a TreeMap using this keeps all of them. Every compared key
     * must be present in base.
     */
    class ValueComparator implements Comparator<String> {
        Map<String, Integer> base;

        public ValueComparator(Map<String, Integer> base) {
            this.base = base;
        }

        @Override
        public int compare(String a, String b) {
            Integer x = base.get(a);
            Integer y = base.get(b);

            if (x.equals(y)) {
                return a.compareTo(b);
            } else {
                return x.compareTo(y);
            }
        }
    }

    /**
     * Looks up the value for clazz in three steps. First an exact key, then the first key, in map
     * iteration order, that is a subclass of clazz, then the superclass chain. A hit is stored
     * back under clazz, so the passed map is changed and later lookups match directly. Returns
     * null if nothing is found.
     */
    private String getNameLOV(Map map, Class clazz) {
        Object obj = map.get(clazz);
        if (obj == null)// check subclasses
        {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                Class cl = (Class) it.next();
                if (clazz.isAssignableFrom(cl)) {
                    obj = map.get(cl);
                    if (obj != null) {
                        break;
                    }
                }
            }
            if (obj != null) {
                map.put(clazz, obj);
            } else {
                Class sup = clazz.getSuperclass();
                while (sup != null
                        && !sup.getName().equalsIgnoreCase("Object")) {
                    obj = map.get(sup);
                    if (obj != null) {
                        map.put(clazz, obj);
                        break;
                    }
                    sup = sup.getSuperclass();
                }
            }

        }
        return (String) obj;
    }

    /**
     * When MetaFileLoader.DMWEB is set, reads from this class's class loader. Otherwise it reads
     * through the resource provider. May return null, which is only logged on the provider path.
     */
    public InputStream getInputStreamFor(String location) {
        InputStream is = null;
        if (MetaFileLoader.DMWEB) {
            is = getClass().getClassLoader().getResourceAsStream(location);
        } else {
            is = getResourceProvider().getResourceAsStriam(location);
            if (is == null) {
                LOGGER.error("Data inputstream is null (path: " + location
                        + ")");
            }

        }
        return is;
    }

    /**
     * Created on first use.
     */
    public ResourceProvider getResourceProvider() {
        if (resourceProvider == null) {
            resourceProvider = new ResourceProvider("");
        }
        return resourceProvider;
    }

    // Resolves every referenced URI to an empty source
    private static final class IgnoreURIResolver implements URIResolver {

        @Override
        public Source resolve(String href, String base)
                throws TransformerException {
            return new StreamSource(new StringReader(""));
        }

        /**
         * The resolver holds no state, so one shared instance serves every transformation.
         */
        static final IgnoreURIResolver INSTANCE = new IgnoreURIResolver();
    }
}
