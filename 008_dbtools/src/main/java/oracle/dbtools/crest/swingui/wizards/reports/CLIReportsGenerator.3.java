package oracle.dbtools.crest.swingui.wizards.reports;

import java.net.URLEncoder;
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
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.swingui.logical.TVEntityView;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.swingui.relational.TVView;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Puts together all the steps involved in generating reports from the CLI.
 *
 */
public class CLIReportsGenerator
{


    
	private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");    
    
	private String reportFilesDirName;
	
	private Design design;
	private String reportCaption = "";
	private HashMap extraParams;
	private Settings settings;
	private StandardReportTemplate reportTemplate;
	
	/**
	 * Holds mapping between a filename and a list of model objects
	 */
	private LinkedHashMap<String, List> swObjectsMap;
	/**
	 * Maps a diagram view object to the suffix appended to object link IDs in that subview.
	 */
	private LinkedHashMap dpvToSVGSuffixMap= new LinkedHashMap();
	
	
	private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);

    /**
     * Orders report objects by name. Anything that is neither a DesignObject nor a
     * SearchResultObject compares as "", so it sorts ahead of every named object.
     */
    private class ObjectsComparator implements Comparator {
        @Override
        public int compare(final Object one, final Object two) {
            String s1 = "";
            String s2 = "";
            if (one instanceof DesignObject) {
                s1 = ((DesignObject)one).getName();
            }
            else if (one instanceof SearchResultObject) {
                s1 = ((ModelIDObject) ((SearchResultObject)one).getObj()).getName();
            }
            if (two instanceof DesignObject) {
                s2 = ((DesignObject)two).getName();
            }
            else if (two instanceof SearchResultObject) {
                s2 = ((ModelIDObject) ((SearchResultObject)two).getObj()).getName();
            }

            return s1.compareTo(s2);
        }
    }

	private class SubviewsComparator implements Comparator {
        @Override
        public int compare(final Object one, final Object two) {
        	DesignPartViewPlaceHolder o1 = (DesignPartViewPlaceHolder)one; 
        	DesignPartViewPlaceHolder o2 = (DesignPartViewPlaceHolder)two;
                        
            return o1.getName().compareTo(o2.getName());
        }
    }
	
	/**
	 * Creates the header section of the report.
	 * 
	 * @param document
	 * @param namespace
	 * @param rootElement
	 * @param model
	 * @return
	 */
	private Element createHeaderSection(Document document, String namespace, Element rootElement, DesignPart model)
	{
		Element rCaption = document.createElement(namespace + "ReportCaption");
		rCaption.appendChild(document.createTextNode(reportCaption));
		rootElement.appendChild(rCaption);
		
		Element rCompanyName = document.createElement(namespace + "CompanyName");
		rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
		rootElement.appendChild(rCompanyName);           
		
		Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
		usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports()?"true":"false"));
		rootElement.appendChild(usePageBreaks);
		
		// Caption, company name and page-break flag are always written. The design and model
		// details follow only when a model is given.
		if (model != null) {
			Element e = document.createElement(namespace + "DesignName");
			e.appendChild(document.createTextNode(design.getName()));
			rootElement.appendChild(e);

			e = document.createElement(namespace + "VersionDate");
			e.appendChild(document.createTextNode(dateFormat.format(new Date())));
			rootElement.appendChild(e);

			String designComment = design.getComment();
			if(designComment != "" && designComment != null){
				Element versionCommentElement = document.createElement(namespace + "VersionComment");
				versionCommentElement.appendChild(document.createCDATASection(designComment));
				rootElement.appendChild(versionCommentElement);
			}
			
			e = document.createElement(namespace + "ModelName");
			e.appendChild(document.createTextNode(model.getName()));
			rootElement.appendChild(e);
		}
		return rootElement;
	}	
	
	/**
	 * Creates the Subviews section of the report. 
	 * 
	 * @param document
	 * @param namespace
	 * @param baseElement
	 * @param subViewsMap
	 * @param model
	 * @param objects
	 * @return
	 */
	private Element createSubviewsSection(Document document,
                                          String namespace,
                                          Element baseElement,
                                          HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap,
	                                      DesignPart model,
	                                      List objects) {
		Element subViewsCollectionElement = document.createElement(namespace + "SubViewsCollection");
		try{
			// Subviews
			List sortedSWList = new ArrayList();
			// An empty map means no subviews were chosen, so placeholders are gathered for every
			// view that shows the objects. The main diagram is included only if the embed setting
			// asks for it.
			if (subViewsMap.size() == 0) {
				
				sortedSWList.addAll(model.getAllDPVPlaceHoldersForObjects(objects,
				                                                          settings.isEmbedMainDiagramInReports()));
			}
			else {
				Iterator entries = subViewsMap.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry entry = (Map.Entry)entries.next();
					DesignPartViewPlaceHolder sw =
						(DesignPartViewPlaceHolder)entry.getKey();
					sortedSWList.add(sw);
				}
			}
			// Sorting by name keeps the report's subview order the same from run to run.
			Collections.sort(sortedSWList,new SubviewsComparator());				
			
			if (reportTemplate.isUseDiagrams() && sortedSWList.size() > 0) {
			
				if (reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports()) {
					
					generateDiagrams(model, null);
				}
			
				Iterator sortedSWIt = sortedSWList.iterator();
				while(sortedSWIt.hasNext()){
					
					DesignPartViewPlaceHolder sw = (DesignPartViewPlaceHolder)sortedSWIt.next();
					
					// The main diagram never gets a details entry, even when it was gathered
					// above.
					if (!sw.getDesignPartView().isMainDiagram()) {
						Element subViewsDetailsElement = document.createElement(namespace + "SubViewsDetails");
	
						Element swNameElement = document.createElement(namespace + "SWName");
						String swName = "";
						if (settings.isEmbedDiagramsInReports()){
							swName = sw.getName();
						}else{
							// Without embedding, the name doubles as a relative link to a
							// per-subview PDF, e.g. "files/Sub1.pdf".
							swName = reportFilesDirName + "/"  + sw.getName() + ".pdf";
						}
						
						swNameElement.appendChild(document.createTextNode(swName));
						subViewsDetailsElement.appendChild(swNameElement);
						
						Element swDiagramLinkElement = document.createElement(namespace + "SWDiagramLink");
						if (settings.isEmbedDiagramsInReports()){
							// extraParams must hold "out_format". Only HTML output gets a
							// URL-encoded link; every other format gets the raw name.
							if (((String)extraParams.get("out_format")).equals("HTML")){
								swDiagramLinkElement.appendChild(document.createTextNode(URLEncoder.encode(swName, "UTF-8").replace("+", "%20")));
							}else{
								swDiagramLinkElement.appendChild(document.createTextNode(swName));
							}
						}else{
							swDiagramLinkElement.appendChild(document.createTextNode(swName));
						}
						subViewsDetailsElement.appendChild(swDiagramLinkElement);
						
						String description="";
						
						// The subview's own comment wins, and the RDBMS comment is the fallback
						// when it is null or empty.
						if(sw.getComment()!=null && !sw.getComment().equals("")){
						   description=sw.getComment();
						}else{
						   description=sw.getCommentInRDBMS();
						}
						String notes = sw.getNotes();
						
						// The description/notes wrapper is written only when at least one of the
						// two has text.
						if(!(description == "" || description == null) || !(notes == "" || notes == null)){
							Element descriptionNotesElement = document.createElement(namespace + "SWDescriptionNotes");
							if(!(description == "" || description == null)){
								Element descriptionElement = document.createElement(namespace + "SWDescription");
								descriptionElement.appendChild(document.createCDATASection(description));
								descriptionNotesElement.appendChild(descriptionElement);
							}
							
							if(!(notes == "" || notes == null)){
								Element notesElement = document.createElement(namespace + "SWNotes");
								notesElement.appendChild(document.createCDATASection(notes));
								descriptionNotesElement.appendChild(notesElement);
							}
							subViewsDetailsElement.appendChild(descriptionNotesElement);
						}
						
						// get the objects that are on this sw diagram. 
						// calc intersection of what's on SW and what's in the objects list
						Iterator it = null;
						// The first element of objects alone decides which kind of diagram content
						// is matched, so objects must be non-empty and of one kind. If it is
						// empty, the exception is caught below and no subviews are attached.
						Object o = objects.get(0);
						if(o instanceof Table){
							it = ((DPVRelational)sw.getDesignPartView()).getTables().iterator();
						}
						else if (o instanceof Entity) {
							it = ((DPVLogical)sw.getDesignPartView()).getEntities().iterator();
						}
						else if (o instanceof TableView) {
							it = ((DPVRelational)sw.getDesignPartView()).getTVViews().iterator();
						}
						else if (o instanceof EntityView) {
							it = ((DPVLogical)sw.getDesignPartView()).getTVViews().iterator();
						}
						 
						// A list already supplied in subViewsMap is used as given. Only a missing
						// entry triggers the intersection of the diagram's contents with objects.
						List swObjectsList = subViewsMap.get(sw);
						if(swObjectsList == null){
							swObjectsList = new ArrayList();
							while(it.hasNext()){
								Object dObject = it.next();
								// Diagram view wrappers are unwrapped to their model so that
								// objects.contains compares model objects rather than view
								// objects.
								Object dObj = dObject;
								if(dObject instanceof TVView){
									TVView tv = (TVView)dObject;
									dObj = tv.getModel();
								}
								else if (dObject instanceof TVEntityView) {
									TVEntityView tv = (TVEntityView)dObject;
									dObj = tv.getModel();
								}
								if(objects.contains(dObj)){
									swObjectsList.add(dObj);
								}	
							}
						}
						// Suffixes are looked up by the placeholder's underlying object; a missing
						// entry means no suffix.
						String suffix = (String)dpvToSVGSuffixMap.get(sw.getObject());
						if (suffix == null){
							suffix = "";
						}
						Collections.sort(swObjectsList,new ObjectsComparator());

						List<String> swObjectsListNames = new ArrayList<String>();
						Element swObjectsElement = document.createElement(namespace + "SWObjects");
						if(swObjectsList != null && swObjectsList.size() > 0){
							
							Iterator obIt = swObjectsList.iterator();
							while(obIt.hasNext()){
								// Each list entry must be a DesignObject; anything else throws
								// here and ends the whole section through the catch below.
								DesignObject dobj = (DesignObject)obIt.next();
								String objName = dobj.getLongName();
								Element swObjectElement = document.createElement(namespace + "SWObject");
								swObjectsElement.appendChild(swObjectElement);
								
								Element swObjectNameElement = document.createElement(namespace + "SWObjectName");
								swObjectNameElement.appendChild(document.createTextNode(objName));
								swObjectElement.appendChild(swObjectNameElement);
								
								Element swObjectLinkElement = document.createElement(namespace + "SWObjectLink");
								// URLEncoder turns spaces into "+", so they are rewritten as "%20"
								// for use in a link; e.g. an ID "T 1" with suffix "_r" becomes
								// "T%201_r". A null suffix was mapped to empty earlier, so only
								// the bare short object ID is encoded then.
								swObjectLinkElement.appendChild(document.createTextNode(URLEncoder.encode(suffix.isEmpty()?dobj.getShortObjectID():dobj.getShortObjectID()+suffix, "UTF-8").replace("+", "%20")));
								swObjectElement.appendChild(swObjectLinkElement);
								swObjectsListNames.add(dobj.getName());
							}
						}
						subViewsDetailsElement.appendChild(swObjectsElement);
						
						subViewsCollectionElement.appendChild(subViewsDetailsElement);
						// Keyed by the name or PDF path. Two subviews with the same name leave
						// only the last one's object names.
						swObjectsMap.put(swName, swObjectsListNames);
					}
				}
				baseElement.appendChild(subViewsCollectionElement);
			}
			
			return baseElement;
		}
		catch (Exception e) {
			LOGGER.error("Exception in report generation -- Create Subviews Section : " + e.getMessage(), e);
		}
		// Reached only after an exception: the caller gets the collection element, possibly
		// half-filled and not appended to baseElement, instead of baseElement.
		return subViewsCollectionElement;
	}
	
}
