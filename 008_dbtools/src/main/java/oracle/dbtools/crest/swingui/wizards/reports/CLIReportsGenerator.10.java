package oracle.dbtools.crest.swingui.wizards.reports;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.crest.model.ElementSet;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.datatypes.Method;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.logical.Attribute;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.metadata.ClassDescription;
import oracle.dbtools.crest.model.metadata.MetaDataManager;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.swingui.search.SearchSet;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the DOM documents behind the command-line reports: all tables and views, all entities and
 * views, and search results. Each document gets a root element that declares its namespace, and
 * child element names carry the matching prefix.
 */
public class CLIReportsGenerator {
	private String reportCaption = "";
	private Settings settings;
	private MetaDataManager metaDataManager;
	private HashMap<DesignPartViewPlaceHolder, List<String>> subviewsMap;
	private List currentObjectsList;

	/**
	 * Orders report objects by name. A DesignObject supplies its own name; a SearchResultObject
	 * supplies the name of the object it wraps, which must be a ModelIDObject. Any other object
	 * compares as an empty string, so it sorts first. The first name must not be null, because
	 * compareTo is called on it.
	 */
	private class ObjectsComparator implements Comparator {

        public int compare(Object one, Object two) {
            String s1 = "";
            String s2 = "";
            if (one instanceof DesignObject) {
                s1 = ((DesignObject)one).getName();
            } else if (one instanceof SearchResultObject) {
                s1 = ((ModelIDObject)((SearchResultObject)one).getObj()).getName();
            }

            if (two instanceof DesignObject) {
                s2 = ((DesignObject)two).getName();
            } else if (two instanceof SearchResultObject) {
                s2 = ((ModelIDObject)((SearchResultObject)two).getObj()).getName();
            }

            // This comparison is case-sensitive and follows UTF-16 code order. For example, "Zeta"
            // sorts before "alpha" because uppercase letters come before lowercase ones.
            return (s1.compareTo(s2));
        }
    }

	private Boolean replaceBooleanValues;
	
    private String strTrue;
    
    private String strFalse;
    
    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
    
    /**
     * Lists the tables and views given in views. If views is empty, it lists every table view of
     * the model, which must then be a RelationalDesign. On any exception it logs and returns null.
     */
    private Document gatherAllTablesViewsData(final DesignPart model,  StandardReportTemplate reportTemplate, HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap, List views) {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory =  DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            final DocumentBuilder builder = builderFactory.newDocumentBuilder();

            // create the root element node
            document = builder.newDocument();
            // Only the root is created with createElementNS. Child elements carry the prefix just
            // as text in their names, so namespace must match the prefix used here.
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tablesviews", "osdmAllTablesViews:TablesViews");
            document.appendChild(rootElement);
            String namespace = "osdmAllTablesViews:";

            createHeaderSection(document, namespace, rootElement, model);

            createSubviewsSection(document, namespace, rootElement, subViewsMap, model, views);

            Element viewsCollection = document.createElement(namespace + "TablesViewsCollection");
            rootElement.appendChild(viewsCollection);

            TableView view;
            Element tableViewDetails;

            if (views.size() != 0) {
                // The caller's list becomes currentObjectsList itself, so the sort below reorders
                // the caller's list in place.
                currentObjectsList = views;
            } else {
                for (Iterator it = ((RelationalDesign)model).getTableViewSet().iterator(); it.hasNext();) {
                    currentObjectsList.add(it.next());
                }
            }

            // Sorting by name gives a stable report order, whatever order the model set iterates
            // in.
            Collections.sort(currentObjectsList, new ObjectsComparator());

            for (Iterator it = currentObjectsList.iterator(); it.hasNext();) {
                // Every entry must be a TableView. Anything else throws ClassCastException, which
                // is caught below, so the method returns null.
                view = (TableView)it.next();
                tableViewDetails = document.createElement(namespace + "TableViewDetails");
                viewsCollection.appendChild(tableViewDetails);
                createTableDetailsSection(document, namespace, tableViewDetails, view);
            }
        } catch (Exception e) {
            LOGGER.error("Exception during all tables views report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }

    /**
     * This is the logical counterpart of gatherAllTablesViewsData. With an empty views list, the
     * model must be a LogicalDesign and all of its entity views are listed. On failure it returns
     * null.
     */
    private Document gatherAllEntitiesViewsData(final DesignPart model,  StandardReportTemplate reportTemplate, HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap, List views) {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory =  DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            final DocumentBuilder builder = builderFactory.newDocumentBuilder();

            // create the root element node
            document = builder.newDocument();
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/entitiesviews", "osdmAllEntitiesViews:EntitiesViews");
            document.appendChild(rootElement);
            String namespace = "osdmAllEntitiesViews:";

            createHeaderSection(document, namespace, rootElement, model);

            createSubviewsSection(document, namespace, rootElement, subViewsMap, model, views);

            Element entitiesCollection = document.createElement(namespace + "EntitiesViewsCollection");
            rootElement.appendChild(entitiesCollection);
            EntityView view;
            Element entityViewDetails;
            if (views.size() > 0) {
                currentObjectsList = views;
            } else {
                for (Iterator it = ((LogicalDesign)model).getEntityViewSet().iterator(); it.hasNext();) {
                    currentObjectsList.add(it.next());
                }
            }

            Collections.sort(currentObjectsList, new ObjectsComparator());

            for (Iterator it = currentObjectsList.iterator(); it.hasNext();) {
                view = (EntityView)it.next();
                entityViewDetails = document.createElement(namespace + "EntityViewDetails");
                entitiesCollection.appendChild(entityViewDetails);
                createEntityDetailsSection(document, namespace, entityViewDetails, view);
            }
        } catch (Exception e) {
            LOGGER.error("Exception during all entities views report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }

    /**
     * Builds the search-results report. extraParams must hold "show" (a Boolean) and "pattern" (a
     * String), plus "filterObject" (a SearchSet) when "show" is true. Unlike the gather methods,
     * an exception here is logged and the partly built document is still returned.
     */
    private Document generateSearchResultsDomDocument(CustomReportTemplate crt, ModelIDObject model, List objects, HashMap extraParams) {
		Document document = null;

		try {
			DocumentBuilderFactory builderFactory =  DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			final DocumentBuilder builder = builderFactory.newDocumentBuilder();
			document = builder.newDocument();

			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/searchresults", "osdmSearchResults:SearchResults");
			document.appendChild(rootElement);
			String namespace = "osdmSearchResults:";

			Element rCaption = document.createElement(namespace + "title");
			rCaption.appendChild(document.createTextNode(reportCaption));
			rootElement.appendChild(rCaption);

            //company name
            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            //use page breaks
            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true" : "false"));
            rootElement.appendChild(usePageBreaks);

            boolean showFilter = ((Boolean)extraParams.get("show")).booleanValue();

            Element objShowFilter = document.createElement(namespace + "showFilter");
            objShowFilter.appendChild(document.createTextNode(((Boolean)extraParams.get("show")).toString()));
            rootElement.appendChild(objShowFilter);

            Element objPattern = document.createElement(namespace + "pattern");
            objPattern.appendChild(document.createTextNode(((String)extraParams.get("pattern"))));
            rootElement.appendChild(objPattern);

            if (showFilter) {
                Element objFilter = document.createElement(namespace + "filter");
                objFilter.appendChild(document.createTextNode(((SearchSet)extraParams.get("filterObject")).getTypeName() + " " + model.getName()));
                rootElement.appendChild(objFilter);
            }

            Element tableWidth = document.createElement(namespace + "tw");
            rootElement.appendChild(tableWidth);
            Element isML = document.createElement(namespace + "multiLevel");
            boolean ml = false;
            // The report counts as multi-level only when the template has a non-blank name and
            // more than one section.
            if (!crt.getName().trim().equals("") && crt.getReportSections().size() > 1) {
                ml = true;
            }
            isML.appendChild(document.createTextNode(Boolean.toString(ml)));
            rootElement.appendChild(isML);

            Element sections = document.createElement(namespace + "sections");
            rootElement.appendChild(sections);
            Element objectsCollection = document.createElement(namespace + "objects");
            rootElement.appendChild(objectsCollection);

            ReportSection rs;
            ReportColumn rc;
            Element section, show, name, cn, w;
            Object rObj;
            // Sections above level 0 are repeated inside every object further down. Their items
            // come from the getter each section describes.
            List usedSections = new ArrayList(); // all sections with level more than 0
            HashMap<Class, List> usedPropertiesMap = new HashMap<Class, List>();
            List propertiesList = null;
            ClassDescription.PropertyDescription pd;
            ClassDescription cd, cd1;
            String className;
            java.lang.reflect.Method method;
            int sCounter = 0;
            int columnsCount, colsWithZeroLength;
            double percentageUsed, columnSize;

            // Section headers are numbered from section0 here, while the per-object sections below
            // are numbered from section1.
            for (Iterator it = crt.getReportSections().iterator(); it.hasNext();) {
                rs = (ReportSection)it.next();

                if (rs.getLevel() > 0) {
                    usedSections.add(rs);
                }

                // @FIXME - right now we support only 30 sections
                if (sCounter <= 30) {
                    section = document.createElement(namespace + "section" + sCounter);
                    section.setAttribute("name", rs.getCustomName());
                    section.setAttribute("tw", "100%");
                    sections.appendChild(section);

                    // Columns with size 0 share whatever is left of 100% equally. For sizes 30, 0,
                    // 20, 0, percentageUsed is 50 and each zero column gets 25.0, so the widths
                    // are "30.0%", "25.0%", "20.0%" and "25.0%". If every column is 0, each gets
                    // 100/n; with 3 columns that is 33.333333333333336%. Sizes are not clamped, so
                    // explicit sizes over 100 leave a negative share for the zero columns.
                    columnsCount = colsWithZeroLength = 0;
                    percentageUsed = 0;
                    double sizeForZeroLengthColumns = 0.0;
                    for (Iterator it1 = rs.getReportColumns().iterator(); it1.hasNext();) {
                        rc = (ReportColumn)it1.next();
                        if (rc.getColumnSize() == 0) {
                            colsWithZeroLength++;
                        } else {
                            percentageUsed += rc.getColumnSize();
                        }
                        columnsCount++;
                    }

                    if (columnsCount != colsWithZeroLength) {
                        if (colsWithZeroLength > 0) {
                            sizeForZeroLengthColumns = (100 - percentageUsed) / (double)colsWithZeroLength;
                        }
                        if (rs.getLevel() == 0) {
                            tableWidth.appendChild(document.createTextNode("100%"));
                        }
                    } else {
                        if (colsWithZeroLength > 0) {
                            sizeForZeroLengthColumns = (100 - percentageUsed) / (double)colsWithZeroLength;
                        }
                        if (rs.getLevel() == 0) {
                            tableWidth.appendChild(document.createTextNode("100%"));
                        }
                    }


                    HashMap<String, Integer> columnsOrderMap = new HashMap<String, Integer>();
                    int cCounter = 0;
                    // propertiesList collects the property of every column, so object values cover
                    // all of them. Header elements c1 to c30 exist only for the first 30 columns.
                    propertiesList = new ArrayList();
                    for (Iterator it1 = rs.getReportColumns().iterator(); it1.hasNext();) {
                        rc = (ReportColumn)it1.next();
                        propertiesList.add(rc.getPropertyName());
                        cCounter++;
                        // @FIXME - right now we support only 30 columns
                        if (cCounter <= 30) {
                            Element column = document.createElement(namespace + "c" + cCounter);
                            //create column show flag
                            show = document.createElement(namespace + "show");
                            show.appendChild(document.createTextNode("true"));

                            //create column property name
                            name = document.createElement(namespace + "name");
                            name.appendChild(document.createTextNode(rc.getPropertyName()));

                            //create column custom name
                            cn = document.createElement(namespace + "customName");
                            cn.appendChild(document.createTextNode(rc.getColumnName()));

                            //create column width
                            w = document.createElement(namespace + "width");
                            columnSize = rc.getColumnSize();
                            if (columnSize == 0.0) {
                                columnSize = sizeForZeroLengthColumns;
                            }
                            w.appendChild(document.createTextNode(Double.toString(columnSize) + "%"));

                            column.appendChild(show);
                            column.appendChild(name);
                            column.appendChild(cn);
                            column.appendChild(w);
                            section.appendChild(column);
                            // A non-empty column order must parse as an int. Otherwise
                            // NumberFormatException ends generation and the document is left
                            // partly filled.
                            if (!rc.getColumnOrder().equals("")) {
                                columnsOrderMap.put("c" + cCounter, Integer.parseInt(rc.getColumnOrder()));
                            }
                        }
                    }
                }
                // The map is keyed by element class, so a later section with the same class
                // replaces the earlier list. The lookup below uses each result's exact runtime
                // class, so that class must have an entry here.
                usedPropertiesMap.put(rs.getElementClass(), propertiesList);
                sCounter++;
            }

            // Results are sorted by the columns of the first section, so the template needs at
            // least one section.
            Collections.sort(objects, this.new PropertiesComparator(objects, ((ReportSection)crt.getReportSections().get(0)).getReportColumns()));

            for (Iterator it = objects.iterator(); it.hasNext();) {
                SearchResultObject ro = (SearchResultObject)it.next();
                ModelIDObject obj = (ModelIDObject)ro.getObj();
                String objName = obj.getLongName();
                cd = metaDataManager.getClassDescription(obj.getClass().getName());
                Element baseObject = document.createElement(namespace + "object");
                objectsCollection.appendChild(baseObject);

                Element values = document.createElement(namespace + "values");
                baseObject.appendChild(values);
                // v0 always holds the long name. Property values follow as v1, v2 and so on, in
                // column order.
                Element elValue = document.createElement(namespace + "v0");
                elValue.appendChild(document.createTextNode(objName));
                values.appendChild(elValue);

                int vCounter = 0;
                List usedProperties = (List)usedPropertiesMap.get(obj.getClass());

                for (Iterator it1 = usedProperties.iterator(); it1.hasNext();) {
                    String propertyName = (String)it1.next();
                    vCounter++;
                    elValue = document.createElement(namespace + "v" + vCounter);
                    values.appendChild(elValue);
                    String value = "";

                    // A searchable property is read through its reflected getter. Any other
                    // property falls back to getProperty by name.
                    pd = cd.getSearchablePropertyDescriptionByName(propertyName);
                    if (pd != null) {
                        className = pd.className;
                        method = pd.getter;
                        value = getPropertiesValue(method, className, obj);
                    } else {
                        value = obj.getProperty(propertyName);
                    }
                    elValue.appendChild(document.createTextNode(value));
                }

                // Counting restarts here, so the nested sections of each object are numbered from
                // section1.
                sCounter = 0;
                for (Iterator it1 = usedSections.iterator(); it1.hasNext();) {
                    rs = (ReportSection)it1.next();
                    sCounter++;

                    // @FIXME - right now we support only 30 sections
                    if (sCounter <= 30) {
                        section = document.createElement(namespace + "section" + sCounter);
                        section.setAttribute("tw", "100%");
                        baseObject.appendChild(section);
                        Collection col;
                        List itemsList;
                        pd = null;
                        method = null;
                        // A "collection" section reads its items through a CollectionDescription
                        // getter. A "roPropertiesList" section reads them through a
                        // PropertyDescription getter. Otherwise the element is a ClassDescription,
                        // and an unknown property name leaves method null, so the section stays
                        // empty.
                        if (rs.getType().equals("collection")) {
                            ClassDescription.CollectionDescription collectionDescription = (ClassDescription.CollectionDescription)rs.getElement();
                            method = collectionDescription.getter;
                        } else if (rs.getType().equals("roPropertiesList")) {
                            pd = (ClassDescription.PropertyDescription)rs.getElement();
                            method = pd.getter;
                        } else {
                            cd1 = (ClassDescription)rs.getElement();
                            pd = cd1.getSearchablePropertyDescriptionByName(rs.getPropertyName());
                            if (pd != null) {
                                method = pd.getter;
                            }
                        }

                        itemsList = null;
                        if (method != null) {
                            // Only a Collection or an ElementSet result produces rows. A
                            // Collection is copied into a new list before sorting, so the model's
                            // own collection is not reordered.
                            Object col1 = method.invoke(obj);
                            if (col1 instanceof Collection) {
                                col = (Collection)col1;
                                itemsList = new ArrayList(col);
                                Collections.sort(itemsList, this.new PropertiesComparator(itemsList, rs.getReportColumns()));
                            } else if (col1 instanceof ElementSet) {
                                itemsList = Arrays.asList(((ElementSet)col1).toArray());
                                Collections.sort(itemsList, this.new PropertiesComparator(itemsList, rs.getReportColumns()));
                            }
                        }
                        ClassDescription cd2;
                        if (itemsList != null) {
                            for (Iterator it2 = itemsList.iterator(); it2.hasNext();) {
                                rObj = it2.next();
                                Element oObject = document.createElement(namespace + "object");
                                section.appendChild(oObject);
                                Element values1 = document.createElement(namespace + "values");
                                oObject.appendChild(values1);

                                cd2 = metaDataManager.getClassDescription(rObj.getClass().getName());
                                int pCounter = 0;

                                for (Iterator it3 = rs.getReportColumns().iterator(); it3.hasNext();) {
                                    rc = (ReportColumn)it3.next();
                                    pCounter++;
                                    elValue = document.createElement(namespace + "v" + pCounter);
                                    values1.appendChild(elValue);
                                    String value = "";
                                    pd = cd2.getSearchablePropertyDescriptionByName(rc.getPropertyName());
                                    if (pd != null) {
                                        className = pd.className;
                                        method = pd.getter;
                                        value = getPropertiesValue(method, className, rObj);
                                    } else {
                                        // An item whose property has no searchable description
                                        // must be a DesignObject.
                                        DesignObject o = (DesignObject)rObj;
                                        value = o.getProperty(rc.getPropertyName());
                                    }
                                    elValue.appendChild(document.createTextNode(value));
                                }
                            }
                        }
                    }
                }
                section = document.createElement(namespace + "section");
                section.setAttribute("tw", "100%");
                baseObject.appendChild(section);
            }
        } catch (Exception e) {
            LOGGER.error("ReportsGenerator.generateSearchResultsDomDocument() Exception : " + e.getMessage(), e);
            e.printStackTrace();
        }
		return document;
    }

    /**
     * Turns a getter result into text by substring tests on className, so the order of the tests
     * matters. "java.lang.Boolean" is tested before "boolean". The primitive test also matches any
     * name containing "int", such as "java.awt.Point". A null result in the last branch, or any
     * exception, yields "".
     */
    private String getPropertiesValue(java.lang.reflect.Method method, String className, Object obj) {
        String value = "";
        try {
            if (method != null) {
                Object object = method.invoke(obj);
                if (className.indexOf("java.lang.String") > -1) {
                    if (object != null) {
                        value = (String)object;
                    }
                } else if (className.indexOf("java.lang.Integer") > -1) {
                    if (object != null) {
                        value = ((Integer)object).toString();
                    }
                } else if (className.indexOf("java.lang.Boolean") > -1) {
                    if (object != null) {
                        // replaceBooleanValues is unboxed here. If it has not been set, the
                        // exception is caught and the value comes out as "".
                        if (replaceBooleanValues) {
                            value = ((Boolean)object).booleanValue() ? strTrue : strFalse;
                        } else {
                            value = ((Boolean)object).toString();
                        }
                    }
                } else if (className.indexOf("boolean") > -1) {
                    if (object != null) {
                        if (replaceBooleanValues) {
                            value = object.toString().equals("true") ? strTrue : strFalse;
                        } else {
                            value = object.toString();
                        }
                    }
                } else if (className.indexOf("float") > -1
                        || className.indexOf("short") > -1 || className.indexOf("long") > -1
                        || className.indexOf("double") > -1 || className.indexOf("int") > -1) {
                    if (object != null) {
                        value = object.toString();
                    }
                } else if (className.indexOf("java.util.Map") > -1) {
                    // map values are left empty
                } else {
                    if (object != null && object instanceof Iterable) {
                        value = ReportUtils.iteratorToString(((Iterable)object).iterator());
                    } else if (object != null && object instanceof List) {
                        value = ReportUtils.listToString((List)object);
                    } else if (object instanceof ModelObject) {
                        value = ((ModelObject)object).getName();
                    } else {
                        value = object.toString();
                    }
                }
            }
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Appends precision and scale, or else size, to the data type name. A value counts only when
     * it is non-blank and not "0". Examples: precision 10 and scale 2 give "NUMBER (10,2)";
     * precision 10 and scale 0 give "NUMBER (10)"; size 20 with no precision gives "VARCHAR2 (20)
     * ", with a trailing space. Any dataType equal to "unknown", in any case, returns "".
     */
    private String getSizePrecisionScale(Object obj, String dataType) {
        if (dataType.equalsIgnoreCase("unknown")) {
            return "";
        }
        String precision = "";
        String scale = "";
        String size = "";

        if (obj instanceof Column) {
            precision = ((Column)obj).getPrecision();
            scale = ((Column)obj).getScale();
            size = ((Column)obj).getSize();
        } else if (obj instanceof Attribute) {
            precision = ((Attribute)obj).getPrecision();
            scale = ((Attribute)obj).getScale();
            size = ((Attribute)obj).getSize();
        } else if (obj instanceof Domain) {
            precision = ((Domain)obj).getPrecision();
            scale = ((Domain)obj).getScale();
            size = ((Domain)obj).getSize();
        } else if (obj instanceof TypeElement) {
            // TypeElement values are ints, so an unset precision or scale becomes "0", which the
            // tests below treat as absent.
            precision = Integer.valueOf(((TypeElement)obj).getPrecision()).toString();
            scale = Integer.valueOf(((TypeElement)obj).getScale()).toString();
            size = ((TypeElement)obj).getSize();
        }
        if (precision != null && !precision.trim().equals("") && !precision.trim().equals("0")) {
            dataType += " (" + precision;
            if (dataType.indexOf("(") > -1) {
                if (scale != null && !scale.trim().equals("") && !scale.trim().equals("0")) {
                    dataType += "," + scale;
                }
                dataType += ")";
            }
        } else if (size != null && !size.trim().equals("") && !size.trim().equals("0")) {
            dataType += " (" + size + ") ";
        }
        // The cleanup also strips "Unknown", "unknown" and "UNKNOWN" wherever they appear inside
        // the text.
        dataType = dataType.replace("(0,0)", "");
        dataType = dataType.replace("(0)", "");
        dataType = dataType.replace("()", "");
        dataType = dataType.replace("Unknown", "");
        dataType = dataType.replace("unknown", "");
        dataType = dataType.replace("UNKNOWN", "");
        return dataType;
    }

    /**
     * Looks up the diagram using the subviews map held by this generator.
     */
    private DesignPartView getDiagramForObject(DesignObject object) {
        return getDiagramForObject(object, subviewsMap);
    }
}
