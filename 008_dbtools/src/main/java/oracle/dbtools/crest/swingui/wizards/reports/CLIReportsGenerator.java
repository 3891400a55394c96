package oracle.dbtools.crest.swingui.wizards.reports;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.logical.Attribute;
import oracle.dbtools.crest.model.design.logical.CandidateKey;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.metadata.MetaDataManager;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.ResourceProvider;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.crest.util.string.ToStringComparator;

import org.w3c.dom.Document;

/**
 * Builds one report for a class of model objects. It gathers a DOM for the objects, serializes it,
 * applies the matching XSLT 1.0 stylesheet and writes the result to a file or to a caller's
 * stream. Per-call state lives in instance fields, so one instance should not run two reports at
 * once.
 */
public class CLIReportsGenerator {	
    
    /**
     * Resolves every href to an empty document, so xsl:include, xsl:import and document() calls in
     * a stylesheet load nothing external and see empty content instead.
     */
    private static final class IgnoreURIResolver implements URIResolver {
        @Override
        public Source resolve(String href, String base) throws TransformerException {
            return new StreamSource(new StringReader(""));
        } static final IgnoreURIResolver INSTANCE = new IgnoreURIResolver();
    }
    
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
    private final String SHOW = "show";
    private String reportsPath;
    private ToStringComparator toStringComparator = new ToStringComparator();
    private String reportFileName = "";
    private String xsltFile = null;
    String modelExtraFilesDirName = "";
    private String reportFilesDirName;
    private String fileFormat;
    private Design design;
    private String reportCaption = "";
    private String customReportFileName = "";
    int openedDiagramscounter = 0;
    private List<String> generatedDiagramsNamesListPerModel = new ArrayList<String>();
    private List currentObjectsList;
    private HashMap extraParams;
    private Settings settings;
    private String cssFiles = "";
    private StandardReportTemplate reportTemplate;
    private ResourceProvider resourceProvider;
    private MetaDataManager metaDataManager;
    private HashMap<DesignPartViewPlaceHolder, List<String>> subviewsMap;
    private Boolean replaceBooleanValues;
    private String strTrue;
    private String strFalse;
    private Boolean addTables;
    private Boolean addViews;
    private LinkedHashMap<String, List> swObjectsMap;
    private LinkedHashMap dpvToSVGSuffixMap = new LinkedHashMap();
    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
    
    /**
     * extraParams supplies the template, paths, format, file name, subviews, table and view flags,
     * and CSS list. The class argument selects which gatherer and stylesheet are used. A single
     * object gives a "Single..." report, and any other count, including zero, gives an "All..."
     * report.
     */
    public void createReport(Class clazz, ModelIDObject model, List objects, HashMap extraParams,OutputStream outStream, DesignPartView dpv, boolean createTOC) {
        Document doc = null;
        File outputFile = null;
        reportTemplate = (StandardReportTemplate)extraParams.get("report_template");
        CustomReportTemplate customReportTemplate = (CustomReportTemplate)extraParams.get("custom_report_template");
        metaDataManager = XMLTransformationManager.getInstance().getMetaDataManager();
        if(model != null){
        	// Every character outside a-z, A-Z, 1-9 and underscore becomes '_', and that includes
        	// the digit 0. For example, a model named "Model 10" gives "Model_1_" followed by "_"
        	// and the short object ID.
        	modelExtraFilesDirName = model.getName().replaceAll("[^a-zA-Z1-9_]", "_") + "_" + model.getShortObjectID();
        	design = model.getDesign();
        }
        this.extraParams = extraParams;
        // design is assigned only when model is non-null. With a null model, this line relies on
        // design left from an earlier call on this instance, and on a fresh instance it throws
        // before the try block.
        settings = design.getSettings();
        reportsPath = (String)extraParams.get("reports_path");
        // The out_format and reportCustomFilenName entries must be present, because both are
        // dereferenced outside the try block. The format is lowercased, so "HTML" yields files
        // ending in ".html".
        fileFormat = ((String)extraParams.get("out_format")).toLowerCase();
        reportCaption = (String)extraParams.get("reportCaption");
        customReportFileName = ((String)extraParams.get("reportCustomFilenName")).trim();
        subviewsMap = (HashMap)extraParams.get("subviews");
        addTables = (Boolean)extraParams.get("addTables");
        addViews = (Boolean)extraParams.get("addViews");
        // cssFiles must be non-null. It is first dereferenced inside the try at 356, where a null
        // ends in the Throwable catch and is only logged.
        cssFiles = (String)extraParams.get("cssFiles");
        currentObjectsList = new ArrayList();
        swObjectsMap = new LinkedHashMap<String, List>();
        // Column, foreign key association and index selections all produce the table reports.
        if(clazz == Table.class || clazz == Column.class || clazz == FKIndexAssociation.class || clazz == Index.class){
            if(objects.size() == 1){
                // An empty custom name falls back to a generated name under reportsPath. Otherwise
                // the custom name is used as given plus the format, for example "orders" and
                // "html" give "orders.html".
                if(customReportFileName.equals(""))
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleTableDetails")+"."+fileFormat;
                else
                    reportFileName = customReportFileName+"."+fileFormat;
                // Only single table, view, entity and entity view reports get a companion
                // directory, for example "orders.html_files". The mkdir result is not checked, so
                // an existing directory is accepted.
                reportFilesDirName = reportFileName+"_files";
                File udf = new File(reportsPath, reportFilesDirName);
                udf.mkdir();
                doc = gatherSingleTableData((DesignPart)model,reportTemplate,objects);
                xsltFile = "datamodeler/reports/xslt/10/SingleTableDetails.xslt";
            }else{
                if(customReportFileName.equals(""))
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllTablesDetails")+"."+fileFormat;
                else
                    reportFileName = customReportFileName+"."+fileFormat;
                doc = gatherAllTablesData((DesignPart)model,reportTemplate,subviewsMap,objects);
                xsltFile = "datamodeler/reports/xslt/10/AllTablesDetails.xslt";
            }
        }else{
            if(clazz == TableView.class){
                if(objects.size() == 1){
                    if(customReportFileName.equals(""))
                        reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleTableViewDetails")+"."+fileFormat;
                    else
                        reportFileName=	customReportFileName+"."+fileFormat;
                    reportFilesDirName = reportFileName+"_files";
                    File udf = new File(reportsPath, reportFilesDirName);
                    udf.mkdir();
                    doc = gatherSingleTableViewData((DesignPart)model,reportTemplate,objects);
                    xsltFile = "datamodeler/reports/xslt/10/SingleTableViewDetails.xslt";
                }else{
                    if(customReportFileName.equals(""))
                        reportFileName = ReportUtils.getReportFileName(reportsPath, "AllTablesViewsDetails")+"."+fileFormat;
                    else
                        reportFileName = customReportFileName+"."+fileFormat;
                    doc = gatherAllTablesViewsData((DesignPart)model,reportTemplate,subviewsMap,objects);
                    xsltFile = "datamodeler/reports/xslt/10/AllTablesViewsDetails.xslt";
                }
            }else{
                if(clazz == Entity.class || clazz == Attribute.class || clazz == CandidateKey.class || clazz == Relation.class){
                    if(objects.size() == 1){
                        if(customReportFileName.equals(""))
                            reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleEntityDetails")+"."+fileFormat;
                        else
                            reportFileName = customReportFileName+"."+fileFormat;
                        reportFilesDirName = reportFileName+"_files";
                        File udf = new File(reportsPath, reportFilesDirName);
                        udf.mkdir();
                        doc = gatherSingleEntityData((DesignPart)model,reportTemplate,objects);
                        xsltFile = "datamodeler/reports/xslt/10/SingleEntityDetails.xslt";
                    }else{
                        if(customReportFileName.equals(""))
                            reportFileName = ReportUtils.getReportFileName(reportsPath, "AllEntitiesDetails")+"."+fileFormat;
                        else
                            reportFileName = customReportFileName+"."+fileFormat;
                        doc = gatherAllEntitiesData((DesignPart)model,reportTemplate,subviewsMap,objects);
                        xsltFile = "datamodeler/reports/xslt/10/AllEntitiesDetails.xslt";
                    }
                }else{
                    if(clazz == EntityView.class){
                        if(objects.size() == 1){
                            if(customReportFileName.equals(""))
                                reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleEntityViewDetails")+"."+fileFormat;
                            else
                                reportFileName = customReportFileName+"."+fileFormat;
                            reportFilesDirName = reportFileName+"_files";
                            File udf = new File(reportsPath, reportFilesDirName);
                            udf.mkdir();
                            doc = gatherSingleEntityViewData((DesignPart)model,reportTemplate,objects);
                            xsltFile = "datamodeler/reports/xslt/10/SingleEntityViewDetails.xslt";
                        }else{
                            if(customReportFileName.equals(""))
                                reportFileName = ReportUtils.getReportFileName(reportsPath, "AllEntitiesViewsDetails")+"."+fileFormat;
                            else
                                reportFileName = customReportFileName+"."+fileFormat;
                            doc = gatherAllEntitiesViewsData((DesignPart)model,reportTemplate,subviewsMap,objects);
                            xsltFile = "datamodeler/reports/xslt/10/AllEntitiesViewsDetails.xslt";
                        }
                    }else{
                        if(clazz == StructuredType.class || clazz == TypeElement.class){
                            if(objects.size() == 1){
                                if(customReportFileName.equals(""))
                                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleStructuredTypeDetails")+"."+fileFormat;
                                else
                                    reportFileName = customReportFileName+"."+fileFormat;
                                doc = gatherSingleStructuredTypeData((DesignPart)model,reportTemplate,objects);
                                xsltFile = "datamodeler/reports/xslt/10/SingleStructuredTypeDetails.xslt";
                            }else{
                                if(customReportFileName.equals(""))
                                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllStructuredTypesDetails")+"."+fileFormat;
                                else
                                    reportFileName = customReportFileName+"."+fileFormat;
                                doc = gatherAllStructuredTypesData((DesignPart)model,reportTemplate,objects);
                                xsltFile = "datamodeler/reports/xslt/10/AllStructuredTypesDetails.xslt";
                            }
                        }else{
                            if(clazz == CollectionType.class){
                                if(objects.size() == 1){
                                    if(customReportFileName.equals(""))
                                        reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleCollectionTypeDetails")+"."+fileFormat;
                                    else
                                        reportFileName = customReportFileName+"."+fileFormat;
                                    doc = gatherSingleCollectionTypeData((DesignPart)model,reportTemplate,objects);
                                    xsltFile = "datamodeler/reports/xslt/10/SingleCollectionTypeDetails.xslt";
                                }else{
                                    if(customReportFileName.equals(""))
                                        reportFileName = ReportUtils.getReportFileName(reportsPath, "AllCollectionTypesDetails")+"."+fileFormat;
                                    else
                                        reportFileName = customReportFileName+"."+fileFormat;
                                    doc = gatherAllCollectionTypesData((DesignPart)model,reportTemplate,objects);
                                    xsltFile = "datamodeler/reports/xslt/10/AllCollectionTypesDetails.xslt";
                                }
                            }else{
                                if(clazz == DistinctType.class){
                                    if(objects.size() == 1){
                                        if(customReportFileName.equals(""))
                                            reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleDistinctTypeDetails")+"."+fileFormat;
                                        else
                                            reportFileName = customReportFileName+"."+fileFormat;
                                        doc = gatherSingleDistinctTypeData((DesignPart)model,reportTemplate,objects);
                                        xsltFile = "datamodeler/reports/xslt/10/SingleDistinctTypeDetails.xslt";
                                    }else{
                                        if(customReportFileName.equals(""))
                                            reportFileName = ReportUtils.getReportFileName(reportsPath, "AllDistinctTypesDetails")+"."+fileFormat;
                                        else
                                            reportFileName = customReportFileName+"."+fileFormat;
                                        doc = gatherAllDistinctTypesData((DesignPart)model,reportTemplate,objects);
                                        xsltFile = "datamodeler/reports/xslt/10/AllDistinctTypesDetails.xslt";
                                    }
                                }else{
                                    // Domain reports ignore the objects list and always cover all
                                    // domains.
                                    if(clazz == Domain.class){
                                        if(customReportFileName.equals(""))
                                            reportFileName = ReportUtils.getReportFileName(reportsPath, "AllDomainsDetails")+"."+fileFormat;
                                        else
                                            reportFileName = customReportFileName+"."+fileFormat;
                                        doc = gatherAllDomainsData((DesignPart)model,reportTemplate);
                                        xsltFile = "datamodeler/reports/xslt/10/AllDomainsDetails.xslt";
                                    } else if(clazz == Label.class) {
                                        if(customReportFileName.equals(""))
                                            reportFileName = ReportUtils.getReportFileName(reportsPath, "AllTablesaAndViewsDetails")+"."+fileFormat;
                                        else 
                                            reportFileName = customReportFileName+"."+fileFormat;
                                        doc = gatherAllTablesAndViewsData((DesignPart)model, reportTemplate, objects);
                                        xsltFile = "datamodeler/reports/xslt/10/AllTablesAndViewsDetails.xslt"; 
                                    } else if(clazz == SearchResultsReports.class) {	 
                                        if(customReportFileName.equals(""))
                                            reportFileName = ReportUtils.getReportFileName(reportsPath, "SearchResultsDetails")+"."+fileFormat;
                                        else 
                                            reportFileName = customReportFileName+"."+fileFormat;
                                        doc = generateSearchResultsDomDocument(customReportTemplate,model,objects,extraParams);
                                        xsltFile = "datamodeler/reports/xslt/10/SearchResults.xslt";                      
                                    }
                                }
                            }
                        }                    
                    }                
                }        
            }
        }

        // Used only when no outStream is given. Otherwise the report goes to the caller's stream.
        outputFile = new File(reportsPath,reportFileName);
        OutputStreamWriter osw = null; 
        OutputStreamWriter xmlOSW = null;
        PrintWriter htmlIDXPW = null;
        PrintWriter htmlTOCPW = null;
        BufferedReader xmlISR = null;
        InputStream xsltIS = null; 
        try{
        	if(doc != null){
        		/* Get XML output */
    			// Prepare the DOM document for writing
    			Source domSource = new DOMSource(doc);

    			// The DOM is first serialized to UTF-8 bytes in memory by an identity transform,
    			// then read back as the input of the XSLT pass. The reader at 332 must use the
    			// same charset as the writer here.
    			ByteArrayOutputStream xmlOutStream = new ByteArrayOutputStream();
    			Writer out = new OutputStreamWriter(xmlOutStream,"UTF-8");
    			Result result = new StreamResult(out);

    			// Get Transformer
                        Transformer tr = null;
                        TransformerFactory trFact = null;
                        try {
                                trFact = TransformerFactory.newInstance();
                                // Secure processing plus the empty resolver limits what
                                // serializing the DOM can reach. If setFeature throws, the failure
                                // is only logged and line 324 still uses the factory created so
                                // far. If newInstance itself threw, the null factory fails at 324
                                // and ends in the Throwable catch below.
                                trFact.setFeature(
                                        "http://javax.xml.XMLConstants/feature/secure-processing",
                                        true);
                                trFact.setURIResolver(IgnoreURIResolver.INSTANCE);
                        } catch (Exception e) {
                                Logger.error(e);
                        }
    		    tr = trFact.newTransformer();
    			// set encoding
    			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    			// Serialize the DOM document into memory
    			tr.transform(domSource, result);
    			
    			/* Perform XSLT transformation */
    			InputStream inStream = new ByteArrayInputStream(xmlOutStream.toByteArray());
    			Reader inr = new InputStreamReader(inStream, Charset.forName("UTF-8"));
    			StreamSource xmlStreamSource = new StreamSource(inr);			 			
    			
    			// xsltFile is a field set in every branch that also sets doc, so it is non-null
    			// here whenever doc is.
    			if(xsltFile != null){    				
    				// Prepare the XSLT file for reading
    				xsltIS = getInputStreamFor(xsltFile);
    				Source xsltSource = new StreamSource(xsltIS);
    			
  					// Instantiate a TransformerFactory
                                            TransformerFactory transFact = TransformerFactory
                                                    .newInstance();
                                            // This second factory gets the same hardening and
                                            // resolver as the first, so includes or imports inside
                                            // the report stylesheet resolve to empty content
                                            // rather than to files.
                                            transFact
                                                    .setFeature(
                                                            "http://javax.xml.XMLConstants/feature/secure-processing",
                                                            true);
                                            transFact
                                                    .setURIResolver(IgnoreURIResolver.INSTANCE);

                        // Get Transformer
			Transformer trans = transFact.newTransformer(xsltSource);
			
			// set encoding
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			// The CSS list is split on whitespace and passed to the stylesheet as numbered
			// parameters. For example, "a.css b.css" sets p1 to "a.css" and p2 to "b.css".
			if(!cssFiles.trim().equals("")){
                            String paramName = "p";
                            int c = 0;
                            Iterator cssIt = Arrays.asList(cssFiles.split("\\s+")).iterator();
                            while(cssIt.hasNext()){
                                String s = (String)cssIt.next();
                                c++;
                                trans.setParameter(paramName+c, s);
                            }
			}
				
			// set encoding
    		trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    		
    		// File output: the stream is closed here, and the writer is flushed and closed again
    		// in finally, because outStream is null on this path.
    		if(outStream == null){
    			// Generate report to file
    			FileOutputStream fos = new FileOutputStream(outputFile);
    			osw = new OutputStreamWriter(fos,"UTF-8");
    			trans.transform(xmlStreamSource,new StreamResult(osw));
    			osw.flush();
    			fos.close();    			
    		}else{    		  
    		  // The stylesheet output goes straight to the caller's stream when the TOC is written
    		  // as a separate file or no TOC is requested. That stream is flushed but never closed
    		  // here.
    		  if(settings.isGenerateHTMLReportTOCInSeparateFile() || !createTOC){
    			// Generate report to the given stream
    			osw = new OutputStreamWriter(outStream,"UTF-8");	
    			trans.transform(xmlStreamSource,new StreamResult(osw));
    			osw.flush();
    		  }else{
    			  // Single-file HTML with TOC: the transform output is buffered in memory and then
    			  // wrapped, together with the generated diagrams, into one report written to
    			  // outStream.
    			  ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
        		  osw = new OutputStreamWriter(tempStream,"UTF-8");
        		  StreamResult sr = new StreamResult(osw);
        		  trans.transform(xmlStreamSource, sr);
    			  
                                TreeMap map = new TreeMap();
                                if(createTOC){
                                    for (Iterator it = objects.iterator(); it.hasNext();) {
                                        Object next = it.next();
                                        ModelIDObject obj;
                                        // Search results wrap the model object, which is unwrapped
                                        // here so that both list shapes are handled alike.
                                        if (next instanceof SearchResultObject) {
                                                obj = (ModelIDObject) ((SearchResultObject) next).getObj();
                                        } else {
                                        obj = (ModelIDObject) next;
                                        }
                                        if((addTables && (obj instanceof Table)) || (obj instanceof Entity)){
                                            map.put(obj.getLongName(),obj);
                                        }else if((addViews && (obj instanceof TableView)) || (obj instanceof EntityView)){
                                            map.put(obj.getLongName(),obj);
                                        }
                                    }
                                }
        		  List diagramsNameList = new ArrayList();
    		      String diagrams = createDiagrams(diagramsNameList, clazz, objects);
    		      PrintStream printStream = new PrintStream(outStream,false,"UTF-8");
        		  HTMLReportSingleFile rep = new HTMLReportSingleFile(tempStream, objects, diagrams, settings, diagramsNameList, false);
        		  printStream.print(rep.getReport());
    		  }
    		}
			} else {
				LOGGER.error("Required XSLT file " + xsltFile + " for report generation not found. Process is terminated.");
			}


        }else{
        	LOGGER.error("DomDocument missing or invalid");
        }
        }catch(TransformerConfigurationException tce){
            LOGGER.error("TransformerConfigurationException during report generation " + tce);
        }catch(TransformerException te){
            LOGGER.error("TransformerException during report generation" + te);
        }catch(FileNotFoundException fnfe){
            if(fnfe.getMessage().contains("Access is denied")){
                LOGGER.error("FileNotFoundException during report generation " + fnfe);
            }else{
                LOGGER.error("FileNotFoundException during report generation " + fnfe);
            }
        }catch(IOException ioe){
            LOGGER.error("IOException during report generation " + ioe);
        }catch(Throwable ex){
            // Any other error, including runtime exceptions from missing or mistyped parameters,
            // ends here. It is only logged, and the caller receives no exception.
            LOGGER.error("IOException during report generation " + ex);
        }finally{
            if(xmlOSW != null) {
                try{
                        xmlOSW.flush();
                        xmlOSW.close();
                    }catch(IOException ioe){
                        LOGGER.error("ReportsGenerator.createReport() Unable to close raw XML file : " + ioe);
                    }
	    }
            try{
                // The writer is closed only when this method opened the file itself. A
                // caller-supplied stream stays open for the caller to close.
                if(osw != null && outStream == null) {
                        osw.flush();
                        osw.close();
                    }
                }catch(IOException ioe){
                    LOGGER.error("ReportsGenerator.createReport() Unable to close XSLT1.0 generated report "+reportFileName+": "+ioe);
                }
                /*
                 * close the PrintWriters used to generate reports for index file and
                 * the TOC panel
                 */

                if(htmlIDXPW != null){
                    htmlIDXPW.close();
                }
                if(htmlTOCPW != null){
                    htmlTOCPW.close();
                }
                if(xmlISR != null){
                    try{
	                xmlISR.close();
                    }catch(IOException ioe){
                        LOGGER.error("ReportsGenerator.createReport() Unable to close the buffered reader : " + ioe);
                    }
                }
                // The stylesheet stream is closed on every path, including after a failed
                // transform.
                if(xsltIS != null){
                    try{
	                    xsltIS.close();
                    }catch(IOException ioe){
                        LOGGER.error("ReportsGenerator.createReport() Unable to close XSLT file : " + ioe);
                    }
                }

        }
    }
}
