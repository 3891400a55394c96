package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.crest.model.ElementSet;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.metadata.ClassDescription;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.swingui.search.SearchSet;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsGenerator {

  private String reportCaption = "";

  private List objectsBookmarksNamesList = new ArrayList();

  private Settings settings;

  private static final Logger LOGGER = new Logger(ReportsGenerator.class);

  /**
   * Builds the search-results report as a DOM tree, driven by the template's sections and columns.
   * Any exception is logged and swallowed, so the caller gets null if the builder could not be
   * made, or else the tree as far as it got.
   */
  private Document generateSearchResultsDomDocument(CustomReportTemplate crt, ModelIDObject model, List objects,
                                                    HashMap extraParams)  {
    Document document = null;
    try {
      // Creates a factory API that enables applications to obtain a parser that produces DOM object trees 
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      builderFactory.setNamespaceAware(true);

      // Creates a new instance of a DocumentBuilder using the currently configured parameters
      DocumentBuilder builder = builderFactory.newDocumentBuilder();
  
      document = builder.newDocument();
      
      // Only the root is namespace-qualified. The children spell the prefix into a plain
      // createElement name, so in the DOM they carry no namespace URI.
      Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/searchresults", "osdmSearchResults:SearchResults");
      document.appendChild(rootElement);
            
      String namespace = "osdmSearchResults:";
            
      Element rCaption = document.createElement(namespace+"title");
      rCaption.appendChild(document.createTextNode(reportCaption));
      rootElement.appendChild(rCaption);
            
      Element rCompanyName = document.createElement(namespace+"CompanyName");
      // Settings must be set before this call, or this throws.
      rCompanyName.appendChild(document.createTextNode(this.settings.getReportsCompanyName()));
      rootElement.appendChild(rCompanyName);
            
      Element usePageBreaks = document.createElement(namespace+"UsePageBreaks");
      usePageBreaks.appendChild(document.createTextNode((this.settings.isUsePageBreaksInReports()) ? "true": "false" ));
      rootElement.appendChild(usePageBreaks);
            
      // extraParams must map "show" to a Boolean and "pattern" to a String. "filterObject" is read
      // only when show is true.
      boolean showFilter = ((Boolean)extraParams.get("show")).booleanValue();
            
      Element objShowFilter = document.createElement(namespace+"showFilter");
      objShowFilter.appendChild(document.createTextNode(((Boolean)extraParams.get("show")).toString()));
      rootElement.appendChild(objShowFilter);
            
      Element objPattern = document.createElement(namespace+"pattern");
      objPattern.appendChild(document.createTextNode((String)extraParams.get("pattern")));
      rootElement.appendChild(objPattern);
            
      if (showFilter) {
        Element objFilter = document.createElement(namespace+"filter");
        objFilter.appendChild(document.createTextNode(((SearchSet)extraParams.get("filterObject")).getTypeName() + " " + model.getName()));
        rootElement.appendChild(objFilter);
      }
            
      Element tableWidth = document.createElement(namespace+"tw");

      rootElement.appendChild(tableWidth);
            Element isML = document.createElement(namespace+"multiLevel");
            boolean ml = false;
            // Multi-level only when the template has a non-blank name and more than one section.
            if(!crt.getName().trim().equals("") && crt.getReportSections().size() > 1) {
              ml = true;
            }
            isML.appendChild(document.createTextNode(Boolean.toString(ml)));
            rootElement.appendChild(isML);
      Element sections = document.createElement(namespace+"sections");
      rootElement.appendChild(sections);
            
      Element objectsCollection = document.createElement(namespace+"objects");
      rootElement.appendChild(objectsCollection);
                        
      List usedSections = new ArrayList();
      HashMap<Class, List> usedPropertiesMap = new HashMap<Class, List>();
      List propertiesList = null;
            
      int sCounter = 0;
      Iterator reportSectionsIt = crt.getReportSections().iterator();
      while (reportSectionsIt.hasNext()) {
        ReportSection rs = (ReportSection) reportSectionsIt.next();
        // Only sections with level above 0 are repeated inside each object below. Level 0 sections
        // appear only in the header.
        if (rs.getLevel() > 0) {
          usedSections.add(rs);
        }
        // Header sections are numbered from section0, and only section0 to section30 are written.
        if (sCounter <=30) {
          Element section = document.createElement(namespace+"section" + sCounter);
          section.setAttribute("name", rs.getCustomName());
          section.setAttribute("tw", "100%");
          sections.appendChild(section);
          int columnsCount = 0;
          int colsWithZeroLength = 0;
          double percentageUsed = 0;
                    
          for (Iterator reportColumnsIt = rs.getReportColumns().iterator(); reportColumnsIt.hasNext();) {
            oracle.dbtools.crest.swingui.wizards.reports.ReportColumn rc = (oracle.dbtools.crest.swingui.wizards.reports.ReportColumn)reportColumnsIt.next();
            if (rc.getColumnSize() == 0D) {
              colsWithZeroLength++;
            }
            else {
              percentageUsed += rc.getColumnSize();
            }
            columnsCount++;
          }
          // Columns with size 0 share what the sized columns leave of 100%. For sizes 30, 0 and 0,
          // each zero column gets (100 - 30) / 2 = 35.0%. If all four columns are zero, each gets
          // 25.0%. A section with no columns divides by nothing.
          double sizeForZeroLengthColumns = 0;
          if (columnsCount != colsWithZeroLength) {
            if (colsWithZeroLength > 0) {
              sizeForZeroLengthColumns = (100D - percentageUsed) / colsWithZeroLength;
            }
            if (rs.getLevel() == 0) {
              tableWidth.appendChild(document.createTextNode("100%"));
            }
          }
          else {
            if (colsWithZeroLength > 0) {
              sizeForZeroLengthColumns = (100D - percentageUsed) / colsWithZeroLength;
            }
            if (rs.getLevel() == 0) {
              tableWidth.appendChild(document.createTextNode("100%"));
            }
          }
          HashMap<String, Integer> columnsOrderMap = new HashMap<String, Integer>();
          int cCounter = 0;
          // Holds every column's property, including those past c30, so an object may get more v
          // values than there are header columns.
          propertiesList = new ArrayList(); // the same properties as for the report column
          for (Iterator reportColumnsIt = rs.getReportColumns().iterator(); reportColumnsIt.hasNext();)  {
            oracle.dbtools.crest.swingui.wizards.reports.ReportColumn rc =
              (oracle.dbtools.crest.swingui.wizards.reports.ReportColumn)reportColumnsIt.next();
            propertiesList.add(rc.getPropertyName());
            cCounter++;
            // Header columns are numbered from c1, matching the v1, v2... values written per
            // object.
            if (cCounter <= 30) {
              Element column = document.createElement(namespace+"c"+cCounter);
              Element show = document.createElement(namespace+"show");
              show.appendChild(document.createTextNode("true"));
              Element name = document.createElement(namespace+"name");
              name.appendChild(document.createTextNode(rc.getPropertyName()));
              Element cn = document.createElement(namespace+"customName");
              cn.appendChild(document.createTextNode(rc.getColumnName()));
              Element w = document.createElement(namespace+"width");
              double columnSize = rc.getColumnSize();
              if (columnSize == 0D) {
                columnSize = sizeForZeroLengthColumns;
              }
              w.appendChild(document.createTextNode(Double.toString(columnSize) + "%"));
                            
              column.appendChild(show);
              column.appendChild(name);
              column.appendChild(cn);
              column.appendChild(w);
                            
              section.appendChild(column);
              // Column order must be blank or an integer string. Anything else throws and stops
              // the build.
              if (!rc.getColumnOrder().equals("")) {
                columnsOrderMap.put("c"+cCounter, Integer.parseInt(rc.getColumnOrder()));
              }
            }
          }
        }
        // Keyed by element class, so a later section for the same class replaces the earlier one's
        // property list.
        usedPropertiesMap.put(rs.getElementClass(), propertiesList);
        sCounter++;
      }

      // Sorts the caller's list in place by the first section's columns, so the list must be
      // modifiable and the template must have at least one section.
      Collections.sort(objects, new PropertiesComparator(objects, ((ReportSection)crt.getReportSections().get(0)).getReportColumns()));
      for (Iterator it = objects.iterator(); it.hasNext(); ) {
        SearchResultObject ro = (SearchResultObject) it.next();
        ModelIDObject obj = (ModelIDObject) ro.getObj();
        String objName = obj.getLongName();
        // The names are appended in sorted order, and the list is not cleared here, so it grows
        // across calls.
        objectsBookmarksNamesList.add(objName);
        ClassDescription cd = 
          XMLTransformationManager.getInstance().getMetaDataManager().getClassDescription(obj.getClass().getName());
        Element baseObject = document.createElement(namespace+"object");
        objectsCollection.appendChild(baseObject);
                        
        Element values = document.createElement(namespace+"values");
        baseObject.appendChild(values);
                
        // v0 always holds the object's long name, so property values start at v1.
        Element elValue = document.createElement(namespace+"v0");
        elValue.appendChild(document.createTextNode(objName));
        values.appendChild(elValue);
                
        int vCounter = 0;
                        
                        
        // The lookup is by the object's exact class. Every result object's class must have a
        // section, or get returns null and the exception handler ends the build here.
        for (Iterator usedPropertiesIt = usedPropertiesMap.get(obj.getClass()).iterator(); usedPropertiesIt.hasNext();) {
          String propertyName = (String) usedPropertiesIt.next();
          vCounter++;
                          
          elValue = document.createElement(namespace+"v" + vCounter);
          values.appendChild(elValue);
                          
          ClassDescription.PropertyDescription pd = 
            cd.getSearchablePropertyDescriptionByName(propertyName);
          String value="";
          // A searchable property is read through its getter. Otherwise the generic property
          // lookup is used.
          if (pd != null) {
            String className = pd.className;
            java.lang.reflect.Method method = pd.getter;
                                
            value = getPropertiesValue(method, className, obj);
          }
          else {
            value = obj.getProperty(propertyName);
          }
          elValue.appendChild(document.createTextNode(value));
        }
                        
                        
        // The counter is reused so that nested sections are numbered from section1, in the order
        // of the level-above-0 sections.
        sCounter = 0;
        for (Iterator usedSectionsIt = usedSections.iterator(); usedSectionsIt.hasNext();) {
          ReportSection rs = (ReportSection) usedSectionsIt.next();
          sCounter++;
          if (sCounter <= 30) {
            Element section = document.createElement(namespace+"section" + sCounter);
            section.setAttribute("tw", "100%");
            baseObject.appendChild(section);
                            
            java.lang.reflect.Method method = null;
            // The section type decides where the getter comes from. A plain property that is not
            // searchable leaves no getter and an empty section.
            if (rs.getType().equals("collection")) {
              ClassDescription.CollectionDescription cd1 = (ClassDescription.CollectionDescription)rs.getElement();
              method = cd1.getter;
            }
            else {
              if (rs.getType().equals("roPropertiesList")) {
                ClassDescription.PropertyDescription pd = (ClassDescription.PropertyDescription)rs.getElement();
                method = pd.getter;
              } else {
                ClassDescription cd1 = (ClassDescription)rs.getElement();
                ClassDescription.PropertyDescription pd = cd1.getSearchablePropertyDescriptionByName(rs.getPropertyName());
                if (pd != null) {
                  method = pd.getter;
                }
              }
            }

            Iterator itemsListIt = null;
            if (method != null) {
              Object col = method.invoke(obj);
              // Only Collection and ElementSet results are listed. Any other return value leaves
              // the section empty.
              if (col instanceof Collection) {
                // Sorts a copy so the model's own collection keeps its order.
                List l = new ArrayList((Collection)col);
                Collections.sort(l, new PropertiesComparator(l, rs.getReportColumns()));
                itemsListIt = l.iterator();
              }
              else if (col instanceof ElementSet) {
                // The array-backed list is fixed-size, but sorting only sets elements in place.
                List l = Arrays.asList(((ElementSet)col).toArray());
                Collections.sort(l, new PropertiesComparator(l, rs.getReportColumns()));
                itemsListIt = (l).iterator();
              }
            }
                            
            if (itemsListIt != null) {
                                
              for (; itemsListIt.hasNext(); ) {
                Object rObj = (Object) itemsListIt.next();
                Element oObject = document.createElement(namespace+"object");
                section.appendChild(oObject);
                values = document.createElement(namespace+"values");
                oObject.appendChild(values);
                                
                                
                ClassDescription cd1 = 
                  XMLTransformationManager.getInstance().getMetaDataManager().getClassDescription(rObj.getClass().getName());
                                
                                
                int pCounter = 0;
                for (Iterator columnsIt = rs.getReportColumns().iterator(); columnsIt.hasNext();) {
                  oracle.dbtools.crest.swingui.wizards.reports.ReportColumn rc =
                    (oracle.dbtools.crest.swingui.wizards.reports.ReportColumn)columnsIt.next();
                  pCounter++;
                                        
                  elValue = document.createElement(namespace+"v" + pCounter);
                  values.appendChild(elValue);
                                    
                  String value="";
                  ClassDescription.PropertyDescription pd = 
                    cd1.getSearchablePropertyDescriptionByName(rc.getPropertyName());
                  // An unknown property still gets an empty v element, so value numbers stay
                  // aligned with the columns.
                  if (pd != null) {
                    String className = pd.className;
                    java.lang.reflect.Method method1 = pd.getter;
                    value = getPropertiesValue(method1, className, rObj);
                  }
                  elValue.appendChild(document.createTextNode(value));
                }
              }
            }
          }
        }

        // Every object ends with an unnumbered, empty section element.
        Element section = document.createElement(namespace+"section");
        section.setAttribute("tw", "100%");
        baseObject.appendChild(section);
      }    
    }
    catch (Exception e) {
      LOGGER.error("ReportsGenerator.generateSearchResultsDomDocument() Exception : " + e);
    }
    return document;
  }
  
}
