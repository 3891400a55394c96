package oracle.dbtools.crest.swingui.wizards.reports;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociationSet;
import oracle.dbtools.crest.model.design.relational.Join;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML documents behind the table and entity reports and the HTML blocks for embedded
 * diagrams. The fields below are shared state, so the gather methods depend on what earlier calls
 * left in them.
 */
public class CLIReportsGenerator {

    /**
     * Starts as null. gatherSingleTableData, gatherSingleEntityData and the empty-selection branch
     * of gatherAllEntitiesData add to it, so it must be set to a list before they run. Those adds
     * also pile up across calls unless it is reset.
     */
    private List currentObjectsList = null;
    private Settings settings = null;
    private StandardReportTemplate reportTemplate = null;
    private HashMap<DesignPartViewPlaceHolder, List<String>> subviewsMap = null;
    /**
     * Maps each diagram view to its SVG suffix. createDiagrams only embeds views that have an
     * entry here.
     */
    private LinkedHashMap dpvToSVGSuffixMap = new LinkedHashMap();
    
    private final static Logger LOGGER = new Logger(CLIReportsGenerator.class);
    
    /**
     * Orders report objects by name, using String.compareTo, which is case-sensitive. Objects that
     * are neither DesignObject nor SearchResultObject compare as "", so they sort first. A null
     * name throws.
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

            return s1.compareTo(s2);
        }
    }

    /**
     * Returns HTML for every diagram that shows at least one of the given objects. Each embedded
     * diagram's name is also added to diagramsNameList, matching the h3 id used as its anchor. The
     * result is empty unless embedding is enabled and clazz is exactly one of the four listed
     * classes; subclasses do not match.
     */
    private String createDiagrams(List diagramsNameList, Class clazz, List objects){
        StringBuffer diagrams = new StringBuffer();
        // Unwraps search results so later membership tests compare model objects directly. Other
        // element types are dropped.
        List<ModelIDObject> objList = new ArrayList();
        for(Iterator it = objects.iterator(); it.hasNext();) {
            Object objt = it.next();
            if (objt instanceof ModelIDObject) {
                    ModelIDObject mObj = (ModelIDObject)objt;
                    objList.add(mObj);
            } else if (objt instanceof SearchResultObject){
                Object innerObj = ((SearchResultObject)objt).getObj();
                if (innerObj instanceof ModelIDObject) {
                    ModelIDObject mObj = (ModelIDObject)innerObj;
                    objList.add(mObj);
                }
            }
        }

        if (settings.isEmbedDiagramsInReports() && ((clazz == Table.class) || (clazz == TableView.class) || (clazz == Entity.class) || (clazz == EntityView.class))){
            // Requires at least one unwrapped object, and the first one must be a DesignObject.
            // Its design part is taken as the design part for the whole selection.
            DesignPart dp = ((DesignObject)objList.get(0)).getDesignPart();
            
            // Each diagram is followed by the views getDisplays returns for it, so they are
            // checked and emitted in that order.
            List allDiagrams = new ArrayList();
            for(Iterator allSWIt = dp.getAllDiagrams().iterator(); allSWIt.hasNext();) {
                DesignPartView dpv = (DesignPartView)allSWIt.next();
                List dList =getDisplays(dpv);
                allDiagrams.add(dpv);
                allDiagrams.addAll(dList);
            }
            for(Iterator allDiagramsIt = allDiagrams.iterator(); allDiagramsIt.hasNext();) {
                DesignPartView dpv = (DesignPartView)allDiagramsIt.next();
                // The main diagram is left out unless the separate main-diagram setting is on.
                if (dpv.isMainDiagram() && !settings.isEmbedMainDiagramInReports())
                    continue;
                
                boolean objPresentInDiagram = false;
                for(Iterator itTV = dpv.getTVShapes().iterator(); itTV.hasNext();) {
                    TopView tv = (TopView)itTV.next();
                    ContainerObject co = (ContainerObject)tv.getModel();
                    // Only the first object decides which test runs: element membership for
                    // contained objects, container membership otherwise. A mixed selection is
                    // tested as if every object were the first one's kind.
                    DesignObject dObj = (DesignObject)objList.get(0);

                    if (dObj instanceof ContainedObject) {
                        for(Iterator itC = co.getElementsCollection().iterator(); itC.hasNext();) {
                            ContainedObject ctObj = (ContainedObject)itC.next();
                            if (objList.contains(ctObj)){
                                objPresentInDiagram = true;
                                break;
                            }
                        }
                    } else {
                        objPresentInDiagram = objList.contains(co);
                    }
                    
                    if (objPresentInDiagram)
                        break;
                }
                if (dpvToSVGSuffixMap != null) {
                    String suff = (String)dpvToSVGSuffixMap.get(dpv);

                    if (objPresentInDiagram && suff!=null) {
                        // subviewsMap must be non-null here. If it has any entries and the
                        // template does not use diagrams, only diagrams whose name matches a
                        // selected subview are embedded. The match is by name, not by identity.
                        if (subviewsMap.size() > 0) {
                            if (reportTemplate.isUseDiagrams()) {
                                diagrams.append("<br><br>");
                                diagrams.append("<h3 id=\""+dpv.getName()+"\">").append(dpv.getName()).append("</h3>");
                                diagrams.append(DiagramToSVG.getSVGForDiagram(dpv, true, suff, false));
                                diagrams.append("<br><hr>");
                                diagramsNameList.add(dpv.getName());
                            } else { //look for a standard subview in the list
                               for(Iterator itSW = subviewsMap.entrySet().iterator(); itSW.hasNext();) {
                                   Map.Entry pair = (Map.Entry)itSW.next();
                                   DesignPartViewPlaceHolder sw = (DesignPartViewPlaceHolder)pair.getKey();
                                   if (sw.getDesignPartView().getName().equals(dpv.getName())) {
                                       diagrams.append("<br><br>");
                                       diagrams.append("<h3 id=\""+dpv.getName()+"\">").append(dpv.getName()).append("</h3>");
                                       diagrams.append(DiagramToSVG.getSVGForDiagram(dpv, true, suff, false));
                                       diagrams.append("<br><hr>");
                                       diagramsNameList.add(dpv.getName());
                                       break;
                                   }
                               }
                           }
                        } else { //no subviews selected
                            diagrams.append("<br><br>");
                            diagrams.append("<h3 id=\""+dpv.getName()+"\">").append(dpv.getName()).append("</h3>");
                            diagrams.append(DiagramToSVG.getSVGForDiagram(dpv, true, suff, false));
                            diagrams.append("<br><hr>");
                            diagramsNameList.add(dpv.getName());
                        }
                    }
                }
            }
        }
        return diagrams.toString();
    }        
    
    /**
     * Builds the report for the first table in the list only, and ignores the rest. Any exception
     * is logged and turns into a null return.
     */
    private Document gatherSingleTableData(DesignPart model, StandardReportTemplate reportTemplate, List tables) {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            // Child elements use createElement with the prefix written into their names, so the
            // namespace string below must match this root prefix.
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/table","osdmSingleTable:Table");
            document.appendChild(rootElement);

            String namespace = "osdmSingleTable:";

            createHeaderSection(document,namespace, rootElement, model);

            //add table details
            Table table = (Table)tables.get(0);
            if (reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()) {
                generateDiagrams(null,table);
            }
            currentObjectsList.add(table);
            createTableDetailsSection(document,namespace,rootElement,table);

        } catch (Exception e) {
            LOGGER.error("Exception during single table report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }

    /**
     * Lists foreign keys found by getAssociationsWith(table). The returned count equals the number
     * of FKRFDetails nodes. The FKRFCollection node is only created when at least one key exists.
     */
    private int processFKeysReferFrom(FKContainer table, Document document, Element tableDetails, String namespace){
        int fkCount = 0;
        Element e = null;
        Element fkCollection = null;
        FKIndexAssociationSet set = ((RelationalDesign)table.getDesignPart()).getFKIndexAssociationSet();
        for(Iterator itFKTo = set.getAssociationsWith(table).iterator(); itFKTo.hasNext(); ){
            FKIndexAssociation fk = (FKIndexAssociation)itFKTo.next();

            if (fkCount ==0){ //no FK was added - create FK nodes
                fkCollection = document.createElement(namespace+"FKRFCollection");  //fk referring from
                tableDetails.appendChild(fkCollection);
            }
            Element fkDetails = document.createElement(namespace+"FKRFDetails");
            fkCollection.appendChild(fkDetails);

            e = document.createElement(namespace+"FKName"); //node for fk name
            e.appendChild(document.createTextNode(fk.getName()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKReferredFrom");  //node for fk referring from field
            e.appendChild(document.createTextNode(fk.getContainerWithKeyObject().getName()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKMandatory");  //node for fk mandatory attribute
            e.appendChild(document.createTextNode(fk.isMandatory() ? "Y" : ""));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKTransferable");  //node for fk transferable attribute
            e.appendChild(document.createTextNode(fk.isTransferable() ? "Y" : ""));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKInArc");  //node for fk arc attribute
            e.appendChild(document.createTextNode((fk.getArc() != null) ? "Y" : ""));
            fkDetails.appendChild(e);

            List rFKList = null;
            KeyObject ri = fk.getRemoteIndex();
            if (ri != null) {
                // Each element is paired by position with the local element at the same index. The
                // remote index must have at least as many elements as the local one, or get(i)
                // throws. With no remote index, every local element maps to null.
                rFKList = Arrays.asList(ri.getElements());
            }            
            List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements());
            // LinkedHashMap keeps index order. A local element that appears twice keeps only its
            // last pairing.
            Map fkColumnsMap = new LinkedHashMap();
            for (int i = 0; i < lFKList.size(); i++) {
                FKElement localColumn = (FKElement)lFKList.get(i);
                FKElement remoteColumn = null;
                if (rFKList != null) {
                    remoteColumn = (FKElement)rFKList.get(i);
                }       
                fkColumnsMap.put(localColumn,remoteColumn);
            }            
            
            String columnsNames = "";
            String refColumnsNames = "";            
            for(Iterator itFKColumns = fkColumnsMap.entrySet().iterator(); itFKColumns.hasNext(); ){
                Map.Entry pairs = (Map.Entry)itFKColumns.next();
                FKElement lColumn = (FKElement)pairs.getKey();
                FKElement rColumn = (FKElement)pairs.getValue();
                if (lColumn != null) {
                    // Each name is prefixed with "\n", and trim() drops the leading one. For
                    // example, A and B give "\nA\nB", which becomes "A\nB".
                    columnsNames += "\n"+lColumn.getName();
                }
                if (rColumn != null) {
                    refColumnsNames += "\n"+rColumn.getName();
                }
            }
            // The remote names go into FKColumnName and the local names into FKReferredColumnName.
            // This is the mirror of processFKeysReferTo, so the two must be changed together.
            e = document.createElement(namespace+"FKColumnName"); //node for fk columns
            e.appendChild(document.createTextNode(refColumnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKReferredColumnName"); //node for fk referred columns
            e.appendChild(document.createTextNode(columnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKDeleteRule");  //node for fk delete rule
            // A NO ACTION rule is shown as an empty cell. getDeleteRule must not return null.
            e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION") ? "" : fk.getDeleteRule()));
            fkDetails.appendChild(e);

            fkCount++;
        }
        return fkCount;
    }


    /**
     * Lists the keys this table refers to, and then its implied keys. The returned count covers
     * only the real associations, not the implied keys.
     */
    private int processFKeysReferTo(FKContainer table, Document document, Element tableDetails, String namespace){
        int fkCount = 0;
        Element e = null;
        Element fkCollection = null;
        for(Iterator itFKFrom = table.getFKAssociationsList().iterator(); itFKFrom.hasNext(); ){

            FKIndexAssociation fk = (FKIndexAssociation)itFKFrom.next();

            if (fkCount ==0){ //no FK was added - create FK nodes
                fkCollection = document.createElement(namespace+"FKRTCollection"); //fk referring to
                tableDetails.appendChild(fkCollection);
            }

            KeyObject ri = fk.getRemoteIndex();
            // With no remote index, the referred table and column names come from stored strings,
            // not model objects. Mandatory, transferable, arc and delete-rule nodes are left out
            // for these keys.
            if (ri == null){
                // no remote index
                Element fkDetails = document.createElement(namespace+"FKRTDetails");
                fkCollection.appendChild(fkDetails);

                e = document.createElement(namespace+"FKName"); //node for fk name
                e.appendChild(document.createTextNode(fk.getName()));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKReferringTo");  //node for fk referring to field
                e.appendChild(document.createTextNode(fk.getReferredTableLongName()));
                fkDetails.appendChild(e);

                String rFKList = fk.getReferredColumnNames();
                String columnsNames = "";
                for(Iterator itFKColumns = Arrays.asList(fk.getLocalFKIndex().getElements()).iterator(); itFKColumns.hasNext(); ){
                    FKElement lColumn = (FKElement)itFKColumns.next();
                    if (lColumn != null) {
                        columnsNames += "\n"+lColumn.getName();
                    }
                }
                e = document.createElement(namespace+"FKColumnName");//node for fk columns
                e.appendChild(document.createTextNode(columnsNames.trim()));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKReferredColumnName");//node for fk referred columns
                // replaceAll takes a regular expression. A plain comma works here, turning "A,B"
                // into "A\nB". Any spaces after the commas are kept.
                e.appendChild(document.createTextNode(rFKList.replaceAll(",","\n")));
                fkDetails.appendChild(e);
            } else {
                //remote index
                Element fkDetails = document.createElement(namespace+"FKRTDetails");
                fkCollection.appendChild(fkDetails);

                e = document.createElement(namespace+"FKName"); //node for fk name
                e.appendChild(document.createTextNode(fk.getName()));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKReferringTo");  //node for fk referring to field
                e.appendChild(document.createTextNode(fk.getRemoteTable().getName()));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKMandatory");  //node for fk mandatory attribute
                e.appendChild(document.createTextNode(fk.isMandatory() ? "Y" : ""));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKTransferable");  //node for fk transferable attribute
                e.appendChild(document.createTextNode(fk.isTransferable() ? "Y" : ""));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKInArc");  //node for fk arc attribute
                e.appendChild(document.createTextNode((fk.getArc() != null) ? "Y" : ""));
                fkDetails.appendChild(e);


                List rFKList = Arrays.asList(ri.getElements());
                List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements());
                Map fkColumnsMap = new LinkedHashMap();
                for (int i = 0; i < lFKList.size(); i++) {
                    FKElement localColumn = (FKElement)lFKList.get(i);
                    FKElement remoteColumn = null;
                    // Arrays.asList never returns null, so each local element is always looked up
                    // at the same index in the remote list.
                    if (rFKList != null) {
                        remoteColumn = (FKElement)rFKList.get(i);
                    }
                    fkColumnsMap.put(localColumn,remoteColumn);
                }

                String columnsNames = "";
                String refColumnsNames = "";
                for(Iterator itFKColumns = fkColumnsMap.entrySet().iterator(); itFKColumns.hasNext(); ){
                    Map.Entry pairs = (Map.Entry)itFKColumns.next();
                    FKElement lColumn = (FKElement)pairs.getKey();
                    FKElement rColumn = (FKElement)pairs.getValue();
                    if (lColumn != null) {
                        columnsNames += "\n"+lColumn.getName();
                    }
                    if (rColumn != null) {
                        refColumnsNames += "\n"+rColumn.getName();
                    }
                }
                e = document.createElement(namespace+"FKColumnName"); //node for fk columns
                e.appendChild(document.createTextNode(columnsNames.trim()));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKReferredColumnName"); //node for fk referred columns
                e.appendChild(document.createTextNode(refColumnsNames.trim()));
                fkDetails.appendChild(e);

                e = document.createElement(namespace+"FKDeleteRule");  //node for fk delete rule
                e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION") ? "" : fk.getDeleteRule()));
                fkDetails.appendChild(e);
            }
            fkCount++;
        }

        //process implied fkeys
        for (Join join : table.getImpliedFKeys()) {
            // Implied keys share the collection node created for real keys. A new one is created
            // only when the table had no real keys.
            if (fkCollection == null){ //no FK collection yet - create FK nodes
                fkCollection = document.createElement(namespace+"FKRTCollection"); //fk referring to
                tableDetails.appendChild(fkCollection);
            }

            Element fkDetails = document.createElement(namespace+"FKRTDetails");
            fkCollection.appendChild(fkDetails);

            e = document.createElement(namespace+"FKName"); //node for fk name
            String nameText = "implied Fkey - source:\n" ;
            nameText += join.getFormattedDiscoverySource();
            e.appendChild(document.createTextNode(nameText));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKReferringTo");  //node for fk referring to field
            e.appendChild(document.createTextNode(join.getRefTableLongName()));
            fkDetails.appendChild(e);

            // Implied keys have no mandatory, transferable, arc or delete-rule values. Empty nodes
            // are still written so every FKRTDetails has the same children.
            e = document.createElement(namespace+"FKMandatory");  //node for fk mandatory attribute
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKTransferable");  //node for fk transferable attribute
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKInArc");  //node for fk arc attribute
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);


            String columnsNames = join.getColumnName();
            String refColumnsNames = join.getRefColumnName();

            e = document.createElement(namespace+"FKColumnName"); //node for fk columns
            // getColumnName and getRefColumnName must not return null, because trim is called on
            // both.
            e.appendChild(document.createTextNode(columnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKReferredColumnName"); //node for fk referred columns
            e.appendChild(document.createTextNode(refColumnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKDeleteRule");  //node for fk delete rule
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);
        }
        return fkCount;
    }

    /**
     * Builds the report for the first entity in the list only. Any exception is logged and turns
     * into a null return.
     */
    private Document gatherSingleEntityData(DesignPart model, StandardReportTemplate reportTemplate, List entities) {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/entity","osdmSingleEntity:Entity");
            document.appendChild(rootElement);

            String namespace = "osdmSingleEntity:";

            createHeaderSection(document,namespace, rootElement, model);

            //add entity details
            Entity entity = (Entity)entities.get(0);
            if (reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()) {
                generateDiagrams(null,entity);
            }
            currentObjectsList.add(entity);
            createEntityDetailsSection(document, namespace,rootElement,entity);

        } catch (Exception e) {
            LOGGER.error("Exception during single entity report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }

    private Document gatherAllEntitiesData(DesignPart model, StandardReportTemplate reportTemplate, HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap, List entities) {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/entities","osdmAllEntities:Entities");
            document.appendChild(rootElement);

            String namespace = "osdmAllEntities:";
            createHeaderSection(document,namespace, rootElement, model);

            // The subviews section is built from the original selection, before the entity list is
            // resolved below.
            createSubviewsSection(document, namespace, rootElement, subViewsMap,model,entities);

            Element entitiesCollection = document.createElement(namespace+"EntitiesCollection");
            rootElement.appendChild(entitiesCollection);

            //find entities
            if (entities.size() > 0){
                // The caller's list becomes the working list itself, so the sort below reorders
                // the caller's list too.
                currentObjectsList = entities;
            } else {
                // With no selection, every entity in the design is appended to the existing
                // working list, which must not be null.
                for (Iterator entityIt = ((LogicalDesign)model).getEntitySet().iterator(); entityIt.hasNext();) {
                    currentObjectsList.add(entityIt.next());
                }
            }
            Collections.sort(currentObjectsList, new ObjectsComparator());

            Iterator it = currentObjectsList.iterator();
            while (it.hasNext()) {
                // Every element must be an Entity. Anything else throws ClassCastException, which
                // is caught, so the method returns null.
                Entity entity = (Entity)it.next();
                Element entityDetails = document.createElement(namespace+"EntityDetails");
                entitiesCollection.appendChild(entityDetails);
                createEntityDetailsSection(document, namespace, entityDetails, entity);
            }
        } catch (Exception e) {
            LOGGER.error("Exception during all entities report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }

}
