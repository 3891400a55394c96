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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import javax.xml.XMLConstants;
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
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;

import org.w3c.dom.Document;

/**
 * Each call to createReport overwrites the fields below. Two calls on one instance running at once
 * would mix each other's settings. Fields not reassigned by a call keep their values from the
 * previous one.
 */
public class ReportsGenerator {
    private String reportsPath;
    private String reportFileName = "";                
    private String xsltFile = null;    
    String modelExtraFilesDirName = "";
    private String fileFormat;              
    private Design design;
    private String reportCaption = "";
    private String customReportFileName = "";
    private Boolean replaceBooleanValues;
    private String strTrue;
    private String strFalse;
    private Settings settings;      
    private Boolean addTables;
    private Boolean addViews;
    private String cssFiles = "";
    private static final Logger LOGGER = new Logger(ReportsGenerator.class);
    
    private static final class IgnoreURIResolver implements URIResolver {

		@Override
		public Source resolve(String href, String base)
				throws TransformerException {
			// Every href resolves to an empty source, so xsl:include, xsl:import and document()
			// calls get no content and nothing outside the stylesheet is read during a transform.
			return new StreamSource(new StringReader(""));			
		}
    	
		/**
		 * Singleton 
		 */
		static final IgnoreURIResolver INSTANCE = new IgnoreURIResolver();
    }

    /**
     * Transforms a model and content into a formatted file or stream (report).
     * @param clazz => the class of the model content
     * @param model => the top level model
     * @param objects  => the content to export
     * @param reportParams :
     * <ul>                                
     * <li> (String) "out_format" - output file format
     * <li> (Boolean) "pboolean" - true if boolean values have to be replaced
     * <li> (String) "pfalse" - replacement to be used for boolean values with false value
     * <li> (String) "ptrue" - replacement to be used for boolean values with true value
     * <li> (String) "reportCaption" - report caption text
     * <li> (String) "reports_path" - the directory where the reports will be generated
     * <li> (Boolean) "addTables" - tables are added to the TOC
     * <li> (Boolean) "addViews" - views are added to the TOC
     * <li> (StandardReportTemplate) "report_template" - the report template to be used
     * <li> (CustomReportTemplate) "custom_report_template" - the custom report template
     * <li> (String) "cssFiles" - whitespace separated list of css files (with path)      
     * <li> (String) "reportCustomFilenName" - custom file name (if user provided)
     * </ul>
     * @param outStream => target stream; when null the report is written to a file in the reports path
     */
    public void createReport(Class clazz, ModelIDObject model, List objects, HashMap reportParams, OutputStream outStream, DesignPartView dpv, boolean createTOC, boolean dmwdef, List<DiagramToSVG.Line> lines) {
        Document doc = null;
        File outputFile = null;
        String tocTagName = "";
        
        //get report specific parameters
        StandardReportTemplate reportTemplate = (StandardReportTemplate) reportParams.get("report_template"); 
        CustomReportTemplate customReportTemplate = (CustomReportTemplate) reportParams.get("custom_report_template");

        if (model != null) {
            // Characters outside the class become underscores and the short object ID is appended,
            // e.g. name "My Model" with ID "AB12" gives "My_Model_AB12".
            modelExtraFilesDirName = model.getName().replaceAll("[^a-zA-Z1-9_]", "_") + "_" + model.getShortObjectID();
            design = model.getDesign();
        }
               
        // design is set only when model is non-null, so a null model reuses the design from an
        // earlier call on this instance.
        this.settings = design.getSettings(); //keep settings following the design
        
        this.reportsPath = (String) reportParams.get("reports_path");
        // "out_format" must be present. It is lowercased because it forms both the file extension
        // and the stylesheet name, e.g. "HTML" selects SingleTableDetails_html.xslt.
        this.fileFormat = ((String) reportParams.get("out_format")).toLowerCase();
        this.reportCaption = (String) reportParams.get("reportCaption");
        this.replaceBooleanValues = (Boolean) reportParams.get("pboolean");
        this.strTrue = (String) reportParams.get("ptrue");
        this.strFalse = (String) reportParams.get("pfalse");
        // The key is spelled "reportCustomFilenName" and must be present. Trimming makes a blank
        // name count as empty, which falls back to a generated name.
        this.customReportFileName = ((String) reportParams.get("reportCustomFilenName")).trim();
        this.addTables = (Boolean)reportParams.get("addTables");
        this.addViews = (Boolean)reportParams.get("addViews");
        this.cssFiles = (String)reportParams.get("cssFiles");

        
		//call the proper data set builder procedure        
        //Tables
        if (clazz == Table.class || clazz == Column.class || clazz == FKIndexAssociation.class || clazz == Index.class) {
            // Exactly one object selects the single-object template. Zero or several select the
            // "All" template, which also sets a TOC tag name.
            if (objects.size() == 1) {
                if (customReportFileName.equals("")) {                    
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleTableDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }
                doc = gatherSingleTableData((DesignPart) model, reportTemplate, objects);                
                xsltFile = "datamodeler/reports/xslt/10/SingleTableDetails_" + fileFormat + ".xslt";                
            }
            else {
                if (customReportFileName.equals("")) {
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllTablesDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }
                doc = gatherAllTablesData((DesignPart) model, reportTemplate, objects);                
                xsltFile = "datamodeler/reports/xslt/10/AllTablesDetails_" + fileFormat + ".xslt";  
                tocTagName = "TableName";
            }
        }
        //Types: Structured, Distinct, Collections types
        else if (clazz == StructuredType.class || clazz == TypeElement.class){
            if (objects.size() == 1) {
                if (customReportFileName.equals("")) {                    
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleStructuredTypeDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }                
                doc = gatherSingleStructuredTypeData((DesignPart) model, reportTemplate, objects);                
                xsltFile = "datamodeler/reports/xslt/10/SingleStructuredTypeDetails_" + fileFormat + ".xslt";                   
            }
            else {
                if (customReportFileName.equals("")) {
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllStructuredTypesDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }               
                doc = gatherAllStructuredTypesData((DesignPart) model, reportTemplate, objects);
                xsltFile = "datamodeler/reports/xslt/10/AllStructuredTypesDetails_" + fileFormat + ".xslt"; 
                tocTagName = "STName";
            }
        }
        else if (clazz == DistinctType.class){
            if (objects.size() == 1) {
                if (customReportFileName.equals("")) {
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleDistinctTypeDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }
                doc = gatherSingleDistinctTypeData((DesignPart) model, reportTemplate, objects);
                xsltFile = "datamodeler/reports/xslt/10/SingleDistinctTypeDetails_" + fileFormat + ".xslt";  
            }
            else {
                if (customReportFileName.equals("")) {
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllDistinctTypesDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                } 
                doc = gatherAllDistinctTypesData((DesignPart) model, reportTemplate, objects);
                xsltFile = "datamodeler/reports/xslt/10/AllDistinctTypesDetails_" + fileFormat + ".xslt"; 
                tocTagName = "DTName";
            }
        } else if (clazz == CollectionType.class){
            if (objects.size() == 1) {
                if (customReportFileName.equals("")) {                    
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleCollectionTypeDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }                 
                doc = gatherSingleCollectionTypeData((DesignPart) model, reportTemplate, objects);                
                xsltFile = "datamodeler/reports/xslt/10/SingleCollectionTypeDetails_" + fileFormat + ".xslt";                   
            }
            else {
                if (customReportFileName.equals("")) {
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllCollectionTypesDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }               
                doc = gatherAllCollectionTypesData((DesignPart) model, reportTemplate, objects);
                xsltFile = "datamodeler/reports/xslt/10/AllCollectionTypesDetails_" + fileFormat + ".xslt"; 
                tocTagName = "CTName";
            }
        }
        else if (clazz == Label.class) {  
            if (customReportFileName.equals("")) {
                reportFileName = ReportUtils.getReportFileName(reportsPath, "AllTablesaAndViewsDetails") + "." + fileFormat; 
            } else {
                reportFileName = customReportFileName + "." + fileFormat;
            }              
            doc = gatherAllTablesAndViewsData((DesignPart) model, reportTemplate, objects);
            xsltFile = "datamodeler/reports/xslt/10/AllTablesAndViewsDetails_" + fileFormat + ".xslt";              
        }            
       
        // Only builds the path; nothing is created on disk unless the file branch below runs. If
        // clazz matched no branch, doc stays null and only an error is logged.
        outputFile = new File(this.reportsPath, this.reportFileName);        

        BufferedReader xmlISR = null;
        InputStream xsltIS = null;        
        OutputStreamWriter xmlOSW = null;
        OutputStreamWriter osw = null;
        PrintWriter htmlIDXPW = null;
        PrintWriter htmlTOCPW = null;
        try {
        	if(doc!=null){
        		//1. marshall dom model to an in-memory buffer 

	            Source domSource = new DOMSource(doc);            
	            
	            //buffer for the raw xml result        
	            ByteArrayOutputStream xmlOutStream = new ByteArrayOutputStream();
	            // The raw XML is written as UTF-8 and read back as UTF-8 below; the two encodings
	            // must stay the same or non-ASCII names are garbled.
	            Writer out = new OutputStreamWriter(xmlOutStream, "UTF-8");
	            
	            Result result = new StreamResult(out);
	            TransformerFactory trFact = null;
	            // A failure while configuring this factory is only logged, and the identity
	            // transform still runs with whatever factory exists.
	            try{
	                trFact = TransformerFactory.newInstance();
	                trFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	                trFact.setURIResolver(IgnoreURIResolver.INSTANCE);				            					
	            }
	            catch (Exception e) {
	                Logger.error(e);
	            }
	            // newTransformer() with no stylesheet is an identity transform; it only serializes
	            // the DOM to the buffer.
	            Transformer tr = trFact.newTransformer();
	            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	            tr.transform(domSource, result);
	            
	            // 2. transform the raw xml with the XSLT
	            InputStream inStream = new ByteArrayInputStream(xmlOutStream.toByteArray());

	            Reader inr = new InputStreamReader(inStream, Charset.forName("UTF-8"));
	            StreamSource xmlStreamSource = new StreamSource(inr);
	            
	            if (xsltFile != null) {		
	
	                // Make the XSLT input stream 		    
	                xsltIS = getInputStreamFor(xsltFile);	    
	
	                // Create the XSLT Stream Source	    
	                Source xsltSource = new StreamSource(xsltIS);	    	 		    
	    
	                TransformerFactory transFact = TransformerFactory.newInstance();
                    // The stylesheet factory gets the same secure-processing flag and empty-source
                    // resolver as the identity factory.
                    transFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                    transFact.setURIResolver(IgnoreURIResolver.INSTANCE);
	                Transformer trans = transFact.newTransformer(xsltSource);
	                trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	
	                // cssFiles must be non-null. Each whitespace-separated entry becomes a
	                // stylesheet parameter numbered from 1 in list order, e.g. "a.css b.css" sets
	                // p1="a.css" and p2="b.css".
	                if (!cssFiles.trim().equals("")) {
	                	String paramName = "p";
	                	int c = 0;
	                	for (Iterator cssIt = Arrays.asList(cssFiles.split("\\s+")).iterator(); cssIt.hasNext();) {
							String s = (String)cssIt.next();
							c++;
						    trans.setParameter(paramName + c, s);
						}
	                }
	                
	                trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	 
	                //test if outstream is null
	                boolean usingOutputStream = outStream == null ? false : true;
	                
	                // With no caller stream the report goes to reportsPath/reportFileName, and
	                // this method opens and closes that file itself.
	                if(!usingOutputStream){
	                	FileOutputStream fos = new FileOutputStream(outputFile);
	                	osw = new OutputStreamWriter(fos, "UTF-8");
		                trans.transform(xmlStreamSource, new StreamResult(osw));
		                osw.flush();
	                    fos.close();
	                } else {
	                	// With the TOC in a separate file the stylesheet output goes straight to
	                	// the caller's stream. Otherwise it is buffered and wrapped into one HTML
	                	// page with TOC and diagram.
	                	if(settings.isGenerateHTMLReportTOCInSeparateFile()){
		                	osw = new OutputStreamWriter(outStream, "UTF-8");
		                			                	
			                trans.transform(xmlStreamSource, new StreamResult(osw));
			                // Only flushed here: the caller owns outStream and must close it.
			                osw.flush();
	                	} else {
			                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
		                	osw = new OutputStreamWriter(tempStream, "UTF-8");
		                	StreamResult sr = new StreamResult(osw);
		                	trans.transform(xmlStreamSource, sr);
		                	
		                	
		                	// The TreeMap keys TOC entries by long name, so the TOC is sorted and
		                	// a later object with the same long name replaces an earlier one.
		                	TreeMap map = new TreeMap();
		                	if (createTOC) {
		                		for (Iterator it = objects.iterator(); it.hasNext();) {
		                			ModelIDObject obj = (ModelIDObject) it.next();
		                            // addTables and addViews are unboxed here, so both must be
		                            // non-null whenever createTOC is true and objects is not
		                            // empty.
		                            if (addTables && obj instanceof Table) {
		                                map.put(obj.getLongName(), obj);
		                            } else if (addViews && obj instanceof TableView) {
		                                map.put(obj.getLongName(), obj);
		                            }
		                            
								}
					    	}

		                	String diagram=null;
		                	
		                	// The SVG diagram is rendered only when a view is supplied; otherwise
		                	// diagram stays null.
		                	if(dpv!=null){
		                		diagram = DiagramToSVG.getSVGForDiagram(dpv,true,"__dg_rm",dmwdef,lines);
		                	}
		                	
		                	// This PrintStream wraps the caller's stream and is not closed, so
		                	// outStream stays open for the caller.
		                	PrintStream printStream = new PrintStream(outStream, false, "UTF-8");
		        					                	
		                	StringBuffer buf = HTMLReportSingleFileWeb.createHTML(map, tempStream, diagram,"",null);
		                	
		                	printStream.print(buf);                			                	
	                	}
	                }
	                
	            } 
	            else {
	            	LOGGER.error("Required XSLT file " + xsltFile + " for report generation not found. Process is terminated.");
	            }
        	} else {
        		LOGGER.error("DomDocument missing or invalid");
        	}
        } 
        catch (TransformerConfigurationException e) {
        	LOGGER.error("TransformerConfigurationException during report generation " + e);

        } 
        catch (TransformerException e) {
        	LOGGER.error("TransformerException during report generation" + e);

        } 
        catch (FileNotFoundException e) {
            if (e.getMessage().contains("Access is denied")) {		            	
            	LOGGER.error("FileNotFoundException during report generation " + e);
            } else {
            	LOGGER.error("FileNotFoundException during report generation " + e);
            }    	    
        } 
        catch (IOException e) {
        	LOGGER.error("IOException during report generation " + e);

        }catch (Exception e) {
        	LOGGER.error("Exception during report generation " + e);

        }catch (Throwable e) {
        	LOGGER.error("IOException during report generation " + e);

        }finally{
            //always close the streams
            if (xmlOSW != null) {
                try {
                    xmlOSW.flush();
                    xmlOSW.close();
                }
                catch (IOException e) {
                    LOGGER.error("ReportsGenerator.createReport() Unable to close raw XML file : " + e);
                }
            }            
            try {
            	if (osw != null) {
            		// Only a writer over this method's own file is closed; a writer wrapping the
            		// caller's stream is left open so outStream is not closed under the caller.
            		if(outStream == null){
            			osw.flush();
            			osw.close();
            		}
        		}
            }
            catch (IOException e) {
                LOGGER.error("ReportsGenerator.createReport() Unable to close XSLT1.0 generated report " + reportFileName + ": " + e);
            }   
            if (htmlIDXPW != null) {
                htmlIDXPW.close();
            }
            
            if (htmlTOCPW != null) {
                htmlTOCPW.close();
            }

            if (xmlISR != null) {
                try {          
                    xmlISR.close();
                } catch (IOException e) {
                    LOGGER.error("ReportsGenerator.createReport() Unable to close the buffered reader : " + e);
                }
            }
            // The stylesheet stream is opened inside the try, so it is closed here whether or not
            // the transform succeeded.
            if (xsltIS != null) {
                try {
                    xsltIS.close();
                } catch (IOException e) {
                    LOGGER.error("ReportsGenerator.createReport() Unable to close XSLT file : " + e);
                }
            }
        }
    }

}
