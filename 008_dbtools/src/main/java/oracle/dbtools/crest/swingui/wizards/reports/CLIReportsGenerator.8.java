package oracle.dbtools.crest.swingui.wizards.reports;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the DOM documents behind the reports, one gather method per kind of object. Every gather
 * method returns null when any step throws, so callers must check for null. The objects reported
 * are collected in currentObjectsList.
 */
public class CLIReportsGenerator {
	
    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
    private Design design;
    private Settings settings;
    private List currentObjectsList;
    /**
     * Orders objects by name. A SearchResultObject is ordered by the name of the object it wraps,
     * which must be a ModelIDObject or the cast throws. Any other type counts as an empty name and
     * sorts before every non-empty name. getName must not return null, or compareTo throws.
     */
    private class ObjectsComparator implements Comparator {
        public int compare(Object one, Object two) {
            String s1 = "";
            String s2 = "";
            if(one instanceof DesignObject)
                s1 = ((DesignObject)one).getName();
            else if(one instanceof SearchResultObject)
                s1 = ((ModelIDObject)((SearchResultObject)one).getObj()).getName();
            
            if(two instanceof DesignObject)
                s2 = ((DesignObject)two).getName();
            else if(two instanceof SearchResultObject)
                s2 = ((ModelIDObject)((SearchResultObject)two).getObj()).getName();
            return s1.compareTo(s2);
        }
    }
   /**
    * Builds the report for several structured types. An empty structuredTypes list means every
    * structured type in the design is reported.
    */
   private Document gatherAllStructuredTypesData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes) {
           
            Document document = null;
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();

                //<StructuredTypes>
                document = builder.newDocument();
                // Only the root element carries the namespace URI. The children made with
                // createElement only have the prefix as part of their plain name, for example
                // "osdmAllStructuredTypes:STCollection".
                Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/structuredtypes", "osdmAllStructuredTypes:" + "StructuredTypes");
                document.appendChild(rootElement);
                String namespace = "osdmAllStructuredTypes:";
            
                //<MetadataHeader>
                createHeaderSection(document,namespace,rootElement,model);
                            
                //<STCollection>
                Element stCollection = document.createElement(namespace + "STCollection");
                rootElement.appendChild(stCollection);
                
                //Check if we have to generate the diagrams
                if(reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports())
                    generateDiagrams(model, null);
                
                //Check if we were given a set of struct types to process or we should process all of them
                if(structuredTypes.size() > 0)
                    currentObjectsList = structuredTypes;
                else { 
                    // currentObjectsList must already be non-null here, and anything it holds from
                    // an earlier call is kept and reported again.
                    for (Iterator it = design.getDataTypesDesign().getStructuredTypeSet().iterator(); it.hasNext(); ) {
                        currentObjectsList.add(it.next());
                    }
                }

                // When a list was passed in, currentObjectsList is that same list, so this sort
                // also reorders the caller's list.
                Collections.sort(currentObjectsList, new ObjectsComparator());
                
                for (Iterator it = currentObjectsList.iterator(); it.hasNext(); ) {
                    // Every entry must be a StructuredType. A SearchResultObject or any other type
                    // throws here, and the whole report becomes null.
                    StructuredType structuredType = (StructuredType)it.next();
                    Element stDetails = document.createElement(namespace + "STDetails");
                    stCollection.appendChild(stDetails);

                    createSTDetailsSection(document,namespace,stDetails,structuredType);
                    createUsedInObjectsSection(document,namespace,stDetails,structuredType);
                }
            } catch(Exception e) {
                // A partly built document is dropped. Callers get null, never half a report.
                LOGGER.error("Exception during all structured types report generation " + e.getMessage(), e);
                return null;
            }
            return document;
        }

        /**
         * Reports only the first entry of distinctTypes.
         */
        private Document gatherSingleDistinctTypeData(DesignPart model, StandardReportTemplate reportTemplate, List distinctTypes) {
              Document document = null;
              try {
                  DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                  builderFactory.setNamespaceAware(true);
                  DocumentBuilder builder = builderFactory.newDocumentBuilder();

                  //<DistinctType>
                  document = builder.newDocument();
                  Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/distincttype", "osdmSingleDistinctType:" + "DistinctType");
                  document.appendChild(rootElement);
                  String namespace = "osdmSingleDistinctType:";
              
                  //<MetadataHeader>
                  createHeaderSection(document,namespace,rootElement,model);
                              
                  //<DTXXX>
                  DistinctType distinctType = (DistinctType)distinctTypes.get(0);
                  // An empty distinctTypes list makes get(0) throw, and the method returns null.
                  currentObjectsList.add(distinctType);
                  Element e = document.createElement(namespace + "DTName");
                  // The text shows getLongName, while the all-types report sorts by getName, so
                  // the visible names may not appear in alphabetical order.
                  e.appendChild(document.createTextNode(distinctType.getLongName()));
                  rootElement.appendChild(e);

                  e = document.createElement(namespace + "EncodedName");
                  e.appendChild(document.createTextNode(distinctType.getShortObjectID()));
                  rootElement.appendChild(e);
                
                  e = document.createElement(namespace + "DTLogicalType");
                  e.appendChild(document.createTextNode(distinctType.getLogicalDataType().getName()));
                  rootElement.appendChild(e);
                  
                  e = document.createElement(namespace + "DTSize");
                  String sz = distinctType.getSize();
                  // A null, "" or "0" size all become an empty element. For example "10" gives
                  // "10" and "0" gives "".
                  if(sz != null)
                      e.appendChild(document.createTextNode((sz.equals("") || sz.equals("0"))?"":distinctType.getSize()));
                  else
                      e.appendChild(document.createTextNode(""));
                  rootElement.appendChild(e);
                
                  e = document.createElement(namespace + "DTPrecision");
                  int p = distinctType.getPrecision();
                  // Zero or negative precision is written as an empty element. For example 5 gives
                  // "5" and 0 gives "".
                  e.appendChild(document.createTextNode(p>0? Integer.valueOf(distinctType.getPrecision()).toString():""));
                  rootElement.appendChild(e);
                  
                  e = document.createElement(namespace + "DTScale");
                  int s = distinctType.getScale();
                  // Same rule as precision: only a scale above zero is written.
                  e.appendChild(document.createTextNode(s>0? Integer.valueOf(distinctType.getScale()).toString():""));
                  rootElement.appendChild(e);

                  createDescriptionAndNotesSection(document,namespace,rootElement,distinctType);
                  createUsedInObjectsSection(document,namespace,rootElement,distinctType);
              } catch(Exception e) {
                  LOGGER.error("Exception during single distinct type report generation " + e.getMessage(), e);
                  return null;
              }
              return document;
        }

    
        /**
         * Builds the report for several distinct types. An empty distinctTypes list means every
         * distinct type in the design is reported.
         */
        private Document gatherAllDistinctTypesData(DesignPart model, StandardReportTemplate reportTemplate, List distinctTypes) {
            Document document = null;
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();

                //DistinctTypes
                document = builder.newDocument();
                Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/distincttypes", "osdmAllDistinctTypes:" + "DistinctTypes");
                document.appendChild(rootElement);
                String namespace = "osdmAllDistinctTypes:";
            
                //<MetadataHeader>
                createHeaderSection(document,namespace,rootElement,model);

                //<DTCollection>
                Element dtCollection = document.createElement(namespace + "DTCollection");
                rootElement.appendChild(dtCollection);                
                
                //Check if we were given a set of distinct types to process or we should process all of them
                if(distinctTypes.size() > 0)
                    currentObjectsList = distinctTypes;
                else { 
                    // Appends to whatever currentObjectsList already holds, so it must be
                    // non-null.
                    for (Iterator it = design.getDataTypesDesign().getDistinctTypeSet().iterator(); it.hasNext(); ) {
                        currentObjectsList.add(it.next());
                    }
                }

                // When a list was passed in, this sorts the caller's own list in place.
                Collections.sort(currentObjectsList, new ObjectsComparator());

                //<DTDetails>
                for (Iterator it = currentObjectsList.iterator(); it.hasNext(); ) {
                    // Every entry must be a DistinctType, or the cast throws and the report is
                    // null.
                    DistinctType distinctType = (DistinctType)it.next();
                    Element dtDetails = document.createElement(namespace + "DTDetails");
                    dtCollection.appendChild(dtDetails);

                    Element e = document.createElement(namespace + "DTName");
                    e.appendChild(document.createTextNode(distinctType.getLongName()));
                    dtDetails.appendChild(e);

                    e = document.createElement(namespace + "EncodedName");
                    e.appendChild(document.createTextNode(distinctType.getShortObjectID()));
                    dtDetails.appendChild(e);
                    
                    e = document.createElement(namespace + "DTLogicalType");
                    e.appendChild(document.createTextNode(distinctType.getLogicalDataType().getName()));
                    dtDetails.appendChild(e);
                    
                    // Size, precision and scale follow the same empty-value rules as the single
                    // distinct type report.
                    e = document.createElement(namespace + "DTSize");
                    String sz = distinctType.getSize();
                    if(sz != null)
                        e.appendChild(document.createTextNode((sz.equals("") || sz.equals("0"))?"":distinctType.getSize()));
                    else
                        e.appendChild(document.createTextNode(""));
                    dtDetails.appendChild(e);
                    
                    e = document.createElement(namespace + "DTPrecision");
                    int p = distinctType.getPrecision();
                    e.appendChild(document.createTextNode(p>0? Integer.valueOf(distinctType.getPrecision()).toString():""));
                    dtDetails.appendChild(e);
                    
                    e = document.createElement(namespace + "DTScale");
                    int s = distinctType.getScale();
                    e.appendChild(document.createTextNode(s>0? Integer.valueOf(distinctType.getScale()).toString():""));
                    dtDetails.appendChild(e);

                    createDescriptionAndNotesSection(document,namespace,dtDetails,distinctType);
                    createUsedInObjectsSection(document,namespace,dtDetails,distinctType);
                }
            } catch(Exception e) {
                LOGGER.error("Exception during all distinct types report generation " + e.getMessage(), e);
                return null;
            }
            return document;
        }

        /**
         * Reports only the first view in views. An empty list throws at get(0), and the method
         * returns null.
         */
        private Document gatherSingleTableViewData(DesignPart model, StandardReportTemplate reportTemplate, List views) {
            Document document = null;
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                
                //<TableView>
                document = builder.newDocument();
                Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tableview", "osdmSingleTableView:" + "TableView");
                document.appendChild(rootElement);
                String namespace = "osdmSingleTableView:";
            
                //<MetadataHeader>
                createHeaderSection(document,namespace,rootElement,model);
                
                TableView view = (TableView)views.get(0);
                // Here diagrams are produced only when both the template and the settings ask for
                // them. Only in that case is the diagrams element written into the document.
                if(reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()) { 
                    generateDiagrams(null, view);
                    addDiagramsElement(view, document, namespace, rootElement);
                }
                // The view is added to currentObjectsList after the diagrams step and before its
                // details section is built.
                currentObjectsList.add(view);
                createTableDetailsSection(document, namespace, rootElement, view);
            } catch(Exception e) {
                LOGGER.error("Exception during single table view report generation " + e.getMessage(), e);
                return null;
            }
            return document;
        }

        /**
         * Reports only the first view in views. An empty list makes get(0) throw, and the method
         * returns null.
         */
        private Document gatherSingleEntityViewData(DesignPart model, StandardReportTemplate reportTemplate, List views) {
            Document document = null;
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();

                //<EntityView>
                document = builder.newDocument();
                Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/entityview", "osdmSingleEntityView:" + "EntityView");
                document.appendChild(rootElement);
                String namespace = "osdmSingleEntityView:";
            
                //<MetadataHeader>
                createHeaderSection(document,namespace,rootElement,model);
                
                EntityView view = (EntityView)views.get(0);
                // Either the template or the settings is enough to generate diagrams here. No
                // diagrams element is added to this document.
                if(reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports())
                    generateDiagrams(null, view);
                currentObjectsList.add(view);
                createEntityDetailsSection(document, namespace, rootElement, view);
            } catch(Exception e) {
                LOGGER.error("Exception during single entity view report generation " + e.getMessage(), e);
                return null;
            }
            return document;
        }
}
