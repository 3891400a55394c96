package oracle.dbtools.crest.swingui.wizards.reports;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.metadata.ClassDescription;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.ResourceProvider;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.crest.util.string.ToStringComparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CLIReportsGenerator {
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
    private String reportsPath;
    private ToStringComparator toStringComparator = new ToStringComparator();
    String modelExtraFilesDirName = "";
    private String reportFilesDirName;

    private List<String> generatedDiagramsNamesListPerModel = new ArrayList<String>();
    private HashMap extraParams;
    private Settings settings;
    private ResourceProvider resourceProvider;

    private LinkedHashMap dpvToSVGSuffixMap = new LinkedHashMap();

    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
    
    /**
     * With a null map, returns the first affected view. Otherwise returns the first view whose
     * placeholder maps to a non-null value, or null if none does. The iteration order of
     * getAffectedDPVs decides which view wins.
     */
    private DesignPartView getDiagramForObject(DesignObject object,
			HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap) {
		Iterator allDiagramsIt = object.getAffectedDPVs().iterator();
		while (allDiagramsIt.hasNext()) {
			DesignPartView dpv = (DesignPartView) allDiagramsIt.next();
			if (subViewsMap == null) {
				return dpv;
			}
			if (subViewsMap.get(dpv.getPlaceHolder()) != null) {

				return dpv;

			}
		}
		return null;

	}

	private class ObjectsComparator implements Comparator {
		public int compare(Object one, Object two) {
			String s1 = "";
			String s2 = "";
			// Objects of any other type compare by "". Names compare case-sensitively.
			if (one instanceof DesignObject) {
				s1 = ((DesignObject) one).getName();
			} else if (one instanceof SearchResultObject) {
				s1 = ((ModelIDObject) ((SearchResultObject) one).getObj()).getName();
			}
			if (two instanceof DesignObject) {
				s2 = ((DesignObject) two).getName();
			} else if (two instanceof SearchResultObject) {
				s2 = ((ModelIDObject) ((SearchResultObject) two).getObj()).getName();
			}
			return s1.compareTo(s2);
		}
	}

	private class SubviewsComparator implements Comparator {
		public int compare(Object one, Object two) {
			DesignPartViewPlaceHolder o1 = (DesignPartViewPlaceHolder) one;
			DesignPartViewPlaceHolder o2 = (DesignPartViewPlaceHolder) two;
			return o1.getName().compareTo(o2.getName());
		}
	}

	/**
	 * Comparator for sorting search results by their report properties
	 */
	class PropertiesComparator implements Comparator {

		/**
		 * Keys are column-order strings, so they sort as text: "10" comes before "2". Two columns
		 * with the same order keep only the later property.
		 */
		TreeMap tm = new TreeMap();
		Iterator it0 = null;

		public PropertiesComparator(List searchResultObjectslist, List searchablePropertieslist) {

			it0 = searchablePropertieslist.iterator();
			while (it0.hasNext()) {

				ReportColumn rc = (ReportColumn) it0.next();

				String order = rc.getColumnOrder();
				if (order != null && !order.equals("")) {
					tm.put(rc.getColumnOrder(), rc.getPropertyName());
				}
			}
			// With no ordered columns, sorting falls back to any column named "name"
			// (case-insensitive), stored under key 1. If there is none, tm stays empty and every
			// pair compares equal.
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

		public int compare(Object o1, Object o2) {
			ClassDescription cd1 = null;
			ClassDescription cd2 = null;
			Object obj1 = null;
			Object obj2 = null;

			if (o1 instanceof SearchResultObject) {
				SearchResultObject ro1 = (SearchResultObject) o1;
				obj1 = ro1.getObj();
			} else {
				obj1 = o1;
			}

			Class classObj1 = obj1.getClass();
			cd1 = XMLTransformationManager.getInstance().getMetaDataManager().getClassDescription(classObj1.getName());

			if (o2 instanceof SearchResultObject) {
				SearchResultObject ro2 = (SearchResultObject) o2;
				obj2 = ro2.getObj();
			} else {
				obj2 = o2;
			}

			Class classObj2 = obj2.getClass();
			cd2 = XMLTransformationManager.getInstance().getMetaDataManager().getClassDescription(classObj2.getName());

			String className1 = "";

			// Properties are tried in ascending column order, and the first one whose values
			// differ decides the result.
			Iterator tmIterator = tm.entrySet().iterator();
			while (tmIterator.hasNext()) {
				Map.Entry pairs = (Map.Entry) tmIterator.next();
				String v1 = "";
				String v2 = "";
				try {
					ClassDescription.PropertyDescription pd1 = cd1.getPropertyDescriptionByNameInclRO((String) pairs.getValue());
					if (pd1 != null) {
						className1 = pd1.className;
						java.lang.reflect.Method method1 = pd1.getter;
						v1 = ReportUtils.getValue((ModelIDObject) obj1, method1, className1);
					}

					ClassDescription.PropertyDescription pd2 = cd2.getPropertyDescriptionByNameInclRO((String) pairs.getValue());
					if (pd2 != null) {
						String className2 = pd2.className;
						java.lang.reflect.Method method2 = pd2.getter;
						v2 = ReportUtils.getValue((ModelIDObject) obj2, method2, className2);
					}
					// Equal values, including both missing (""), leave the order to the next
					// property.
					if (v1.equals(v2)) {
						continue;
					}

					// Values that parse as dates compare chronologically. Each side is parsed with
					// the pattern in ReportUtils.dateFormat, and a new formatter is built for each
					// call. A parse failure goes to the catch, which logs and moves on to the next
					// property.
					if (pd1.isDateTime()) {
						Date d1 = new SimpleDateFormat(ReportUtils.dateFormat).parse(v1);
						Date d2 = new SimpleDateFormat(ReportUtils.dateFormat).parse(v2);
						return d1.compareTo(d2);
					}

					// The number type is found by substring match on the getter's class name.
					// Wrapper names are tried first, then primitive names, and anything else
					// compares as text. For example, "9" and "10" compare as numbers for an int,
					// but as text "10" comes before "9".
					if (className1.indexOf("java.lang.Integer") > -1) {
						return Integer.valueOf(v1).compareTo(Integer.valueOf(v2));
					} else if (className1.indexOf("java.lang.Float") > -1) {
						return Float.valueOf(v1).compareTo(Float.valueOf(v2));
					} else if (className1.indexOf("java.lang.Short") > -1) {
						return Short.valueOf(v1).compareTo(Short.valueOf(v2));
					} else if (className1.indexOf("java.lang.Long") > -1) {
						return Long.valueOf(v1).compareTo(Long.valueOf(v2));
					} else if (className1.indexOf("java.lang.Double") > -1) {
						return Double.valueOf(v1).compareTo(Double.valueOf(v2));
					} else if (className1.indexOf("int") > -1) {
						return Integer.valueOf(v1).compareTo(Integer.valueOf(v2));
					} else if (className1.indexOf("float") > -1) {
						return Float.valueOf(v1).compareTo(Float.valueOf(v2));
					} else if (className1.indexOf("short") > -1) {
						return Short.valueOf(v1).compareTo(Short.valueOf(v2));
					} else if (className1.indexOf("long") > -1) {
						return Long.valueOf(v1).compareTo(Long.valueOf(v2));
					} else if (className1.indexOf("double") > -1) {
						return Double.valueOf(v1).compareTo(Double.valueOf(v2));
					} else {
						return v1.compareTo(v2);
					}
				} catch (Exception e) {
					LOGGER.error("Exception in search results report generation (objects sort) " + e);
				}
			}
			return 0;
		}
	}

	class ValueComparator implements Comparator<String> {

		Map<String, Integer> base;

		public ValueComparator(Map<String, Integer> base) {
			this.base = base;
		}

		/**
		 * Orders keys by their mapped value and breaks ties by the key itself, so distinct keys
		 * never compare as 0. A TreeMap using this comparator would otherwise merge them. Both
		 * keys must be present in base, or x.equals throws.
		 */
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
	 * Every href resolves to an empty stream, so imports, includes and document() calls during a
	 * transform read nothing external. The resolver holds no state, so one shared instance serves
	 * all transforms.
	 */
	private static final class IgnoreURIResolver implements URIResolver {

		public Source resolve(String href, String base) throws TransformerException {
			return new StreamSource(new StringReader(""));
		}

		static final IgnoreURIResolver INSTANCE = new IgnoreURIResolver();
	}
	
	public ResourceProvider getResourceProvider() {
		if (resourceProvider == null) {
			resourceProvider = new ResourceProvider("");
		}
		return resourceProvider;
	}

	/**
	 * May return null. The null is logged only on the resource-provider path, not on the
	 * class-loader path.
	 */
	public InputStream getInputStreamFor(String location) {
		InputStream is = null;
		if (MetaFileLoader.DMWEB) {
			is = getClass().getClassLoader().getResourceAsStream(location);
		} else {
			is = getResourceProvider().getResourceAsStriam(location);
			if(is == null) {
				LOGGER.error("Data inputstream is null (path: " + location + ")");
			}
		}
		return is;
	}
	
	private class DPVComparator implements Comparator {
		public int compare(Object one, Object two) {
			DesignPartView o1 = (DesignPartView) one;
			DesignPartView o2 = (DesignPartView) two;
			return o1.getName().compareTo(o2.getName());
		}
	}

    /**
     * Falls back from the view name to the design part's name, then to its object type name,
     * whenever a name is null or empty.
     */
    private static String getDiagramName(DesignPartView dpv) {
        String name = "";
        name = dpv.getName();
        if (name == null || "".equals(name)) {
            name = dpv.getDesignPart().getName();
            if (name == null || "".equals(name))
                name = dpv.getDesignPart().getObjectTypeName();
        }
        return name;
    }

    private void addDiagramsElement_old(DesignObject object, Document document, String namespace, Element parent) {

        List dpvList = new ArrayList();
        List l = new ArrayList(object.getAffectedDPVs());
        for (Iterator it = l.iterator(); it.hasNext(); ) {
            DesignPartView dpv = (DesignPartView) it.next();
            if (dpv.isMainDiagram()) {
                if (settings.isEmbedMainDiagramInReports()) {
                    dpvList.add(dpv);
                }
            } else {
                dpvList.add(dpv);
            }

        }
        Collections.sort(dpvList, new DPVComparator());
        Iterator dpvsIt = dpvList.iterator();
        Element diagramElement;
        Element diagramNameElement;
        Element diagramsCollectionElement = document.createElement(namespace + "DiagramsCollection");

        while (dpvsIt.hasNext()) {
            DesignPartView dpv = (DesignPartView) dpvsIt.next();
            String diagramName = getDiagramName(dpv);
            Iterator itDiagrams = generatedDiagramsNamesListPerModel.iterator();
            while (itDiagrams.hasNext()) {
                String dPath = (String) itDiagrams.next();
                // The part before the first "/" is dropped, and dn also drops the last 4
                // characters. For example, "diag/Logical.svg" gives dName "Logical.svg" and dn
                // "Logical", which is matched against the diagram name.
                String dName = dPath.substring(dPath.indexOf("/") + 1, dPath.length());
                String dn = dPath.substring(dPath.indexOf("/") + 1, dPath.length() - 4);
                if (!diagramName.equals(dn)) {
                    continue;
                }

                try {
                    Path from = Paths.get(reportsPath, modelExtraFilesDirName, dName);
                    Path to = Paths.get(reportsPath, reportFilesDirName, dName);
                    CopyOption[] options = new CopyOption[]{
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES
                    };
                    // An existing target is overwritten and file attributes are kept. A failed
                    // copy is only logged, and the Diagram element is still added.
                    java.nio.file.Files.copy(from, to, options);
                } catch (Exception e1) {
                    LOGGER.error("Cannot copy diagram file from model directory to report directory " +
                            e1.getMessage(), e1);
                }

                diagramElement = document.createElement(namespace + "Diagram");

                diagramsCollectionElement.appendChild(diagramElement);
                if (settings.isEmbedDiagramsInReports()) {
                    diagramNameElement = document.createElement(namespace + "Name");
                    diagramNameElement.appendChild(document.createTextNode("/" + dpv.getName()));
                    diagramElement.appendChild(diagramNameElement);
                    try {
                        Element swDiagramLinkElement = document.createElement(namespace + "Link");
                        if (((String) extraParams.get("out_format")).equals("HTML")) {
                            swDiagramLinkElement.appendChild(document.createTextNode(URLEncoder.encode(dpv.getName(), "UTF-8").replace("+", "%20")));
                        } else {
                            swDiagramLinkElement.appendChild(document.createTextNode(dpv.getName()));
                        }

                        diagramElement.appendChild(swDiagramLinkElement);
                    } catch (Exception e) {
                        LOGGER.error("ReportsGenersator.addDiagramsElement() " + e.getMessage(), e);
                    }

                    Element diagramSuffixElement = document.createElement(namespace + "Suffix");
                    diagramSuffixElement.appendChild(document.createTextNode((String) dpvToSVGSuffixMap.get(dpv)));
                    diagramElement.appendChild(diagramSuffixElement);
                } else {
                    diagramNameElement = document.createElement(namespace + "Name");
                    diagramNameElement.appendChild(document.createTextNode(dPath));
                    diagramElement.appendChild(diagramNameElement);
                    try {
                        Element swDiagramLinkElement = document.createElement(namespace + "Link");
                        swDiagramLinkElement.appendChild(document.createTextNode(dPath));
                        diagramElement.appendChild(swDiagramLinkElement);
                    } catch (Exception e) {
                        LOGGER.error("ReportsGenersator.addDiagramsElement() " + e.getMessage(), e);
                    }
                }

                // Only the first generated path matching a diagram's name is used.
                break;
            }
            parent.appendChild(diagramsCollectionElement);
        }
    }

    private void addDiagramsElement(DesignObject object, Document document, String namespace, Element parent) {
        Element diagramElement;
        Element diagramNameElement;
        List dpvList = new ArrayList();
        List l = new ArrayList(object.getAffectedDPVs());
        for (Iterator it = l.iterator(); it.hasNext(); ) {
            DesignPartView dpv = (DesignPartView) it.next();
            if (dpv.isMainDiagram()) {
                // Only diagrams that received a suffix from generateDiagrams are listed. The main
                // diagram is listed only when the embed-main-diagram setting is on.
                if (settings.isEmbedMainDiagramInReports() && dpvToSVGSuffixMap.get(dpv) != null) {
                    dpvList.add(dpv);
                }
            } else {
                if (dpvToSVGSuffixMap.get(dpv) != null) {
                    dpvList.add(dpv);
                }
            }
        }
        // When no diagram qualifies, no DiagramsCollection element is added.
        if (dpvList.size() > 0) {
            Collections.sort(dpvList, new DPVComparator());
            Iterator dpvsIt = dpvList.iterator();

            Element diagramsCollectionElement = document.createElement(namespace + "DiagramsCollection");

            while (dpvsIt.hasNext()) {
                DesignPartView dpv = (DesignPartView) dpvsIt.next();

                diagramElement = document.createElement(namespace + "Diagram");
                diagramsCollectionElement.appendChild(diagramElement);

                diagramNameElement = document.createElement(namespace + "Name");
                diagramNameElement.appendChild(document.createTextNode("/" + dpv.getName()));
                diagramElement.appendChild(diagramNameElement);

                try {
                    Element swDiagramLinkElement = document.createElement(namespace + "Link");
                    // A null out_format throws here and is caught, so the Diagram element is kept
                    // without a Link. For HTML, URLEncoder turns spaces into "+", and these are
                    // replaced with "%20" for use in a path. For example, "Main View" becomes
                    // "Main%20View". A literal "+" is already encoded as "%2B", so the replace
                    // does not touch it.
                    if (((String) extraParams.get("out_format")).equals("HTML")) {
                        swDiagramLinkElement.appendChild(document.createTextNode(URLEncoder.encode(dpv.getName(), "UTF-8").replace("+", "%20")));
                    } else {
                        swDiagramLinkElement.appendChild(document.createTextNode(dpv.getName()));
                    }

                    diagramElement.appendChild(swDiagramLinkElement);
                } catch (Exception e) {
                    LOGGER.error("ReportsGenersator.addDiagramsElement() " + e.getMessage(), e);
                }

                Element diagramSuffixElement = document.createElement(namespace + "Suffix");
                diagramSuffixElement.appendChild(document.createTextNode((String) dpvToSVGSuffixMap.get(dpv)));
                diagramElement.appendChild(diagramSuffixElement);

                // Appending a node that is already a child moves it, so the parent ends up with a
                // single DiagramsCollection holding all diagrams.
                parent.appendChild(diagramsCollectionElement);
            }
        }
    }

    // Assigns each diagram of the model or object a unique suffix for its SVG output
    private void generateDiagrams(DesignPart model, DesignObject object) {
        dpvToSVGSuffixMap.clear();
        generatedDiagramsNamesListPerModel.clear();
        Iterator allDiagramsIt = null;
        // At least one of model or object must be non-null, because the loop below reads
        // allDiagramsIt. When both are given, the object's diagrams replace the model's.
        if (model != null) {
            List allDiagrams = new ArrayList();
            Iterator allDPVsIt = model.getAllDiagrams().iterator();
            while (allDPVsIt.hasNext()) {
                DesignPartView dpv = (DesignPartView) allDPVsIt.next();
                List dList = getDisplays(dpv);
                allDiagrams.add(dpv);
                allDiagrams.addAll(dList);
            }
            allDiagramsIt = allDiagrams.iterator();
        }
        if (object != null) {
            List diagrams = new ArrayList();
            diagrams.add(object.getDesignPart().getMainView());
            diagrams.addAll(object.getAffectedDPVs());
            allDiagramsIt = diagrams.iterator();
        }

        // Suffixes run "__dg_rm_1", "__dg_rm_2", and so on, in iteration order. A view listed
        // twice, such as the main view that is also an affected view, keeps the later number but
        // its first position in the map.
        int seq = 1;
        while (allDiagramsIt.hasNext()) {

            DesignPartView dpv = (DesignPartView) allDiagramsIt.next();
            DesignPartViewPlaceHolder ph = (DesignPartViewPlaceHolder) (dpv.getPlaceHolder());

            String s = "__dg_rm_" + seq;

            dpvToSVGSuffixMap.put(dpv, s);
            seq++;
        }
        Collections.sort(generatedDiagramsNamesListPerModel, toStringComparator);
    }

    /**
     * Returns the views behind the view's display placeholders, in the same order.
     */
    protected static List getDisplays(DesignPartView dpv) {
        List list = new ArrayList();

        for (Iterator it = dpv.getDisplays().iterator(); it.hasNext(); ) {
            DesignPartViewPlaceHolder phd = (DesignPartViewPlaceHolder) it.next();
            list.add(phd.getDesignPartView());
        }
        return list;
    }

}
