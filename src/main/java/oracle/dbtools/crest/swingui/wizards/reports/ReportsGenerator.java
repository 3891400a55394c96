/*
 * Turns design-model objects into report files. createReport picks a builder from the object class
 * and from whether one object or many were passed, and that builder writes a DOM tree of prefixed
 * elements. The tree is serialized to UTF-8 text, parsed again and run through an XSLT stylesheet
 * named after the report kind and output format. Output goes either to a file under the reports
 * path or to a caller's stream, where it can be wrapped into one HTML page with a table of
 * contents and an optional SVG diagram. The builders read per-call fields (caption, settings,
 * design, flags) that createReport fills first, and table-like reports share two foreign-key
 * helpers. A search-results builder sorts with PropertiesComparator and renders values through
 * reflection with getPropertiesValue.
 */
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
import java.util.ArrayList;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import org.w3c.dom.Element;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import java.util.LinkedHashMap;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociationSet;
import oracle.dbtools.crest.model.design.relational.Join;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.relational.RelationalDesignSet;
import oracle.dbtools.crest.model.design.datatypes.Method;
import oracle.dbtools.crest.model.design.datatypes.MethodParam;
import java.util.Collection;
import oracle.dbtools.crest.model.ElementSet;
import oracle.dbtools.crest.model.metadata.ClassDescription;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.swingui.search.SearchSet;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.util.ResourceProvider;

/**
 * Each call to createReport overwrites the fields below. Two calls on one instance running at once
 * would mix each other's settings. Fields not reassigned by a call keep their values from the
 * previous one.
 * <p>
 * Builds XML documents for table reports from the design model, with sections switched on by the
 * report template. Foreign-key details of a table are written into a report DOM, one element per
 * key, with every element name prefixed by the namespace.
 */
public class ReportsGenerator {
    /**
     * Directory that receives the report file when createReport writes to disk; it is also the
     * base passed to ReportUtils.getReportFileName when no custom name is given, and the parent
     * directory of outputFile.
     */
    private String reportsPath;
    /**
     * File name inside reportsPath, always ending in a dot plus the lowercased format. Only the
     * branch of createReport that matches the object class sets it, so a class that matches no
     * branch leaves the name from the previous call in place.
     */
    private String reportFileName = "";                
    /**
     * Resource path of the stylesheet for the current report kind, built from the kind and the
     * format; e.g. format "html" on a multi-table report gives
     * datamodeler/reports/xslt/10/AllTablesDetails_html.xslt, which getInputStreamFor then opens.
     */
    private String xsltFile = null;    
    /**
     * Name derived from the model name and its short object ID each time createReport receives a
     * non-null model; it keeps its previous value when the model is null.
     */
    String modelExtraFilesDirName = "";
    /**
     * Output format from the out_format parameter, lowercased, so "HTML" and "html" select the
     * same stylesheet suffix and the same file extension.
     */
    private String fileFormat;              
    /**
     * Design that owns the reported model; every builder takes the design name, design comment,
     * relational designs and data-type sets from it, so it must be set before any builder runs.
     */
    private Design design;
    /**
     * The caption defaults to "", so the ReportCaption element is always present and always gets a
     * text node, even when no caption is set.
     */
    private String reportCaption = ""; //$NON-NLS-1$
    /**
     * Custom file name after trimming; when it is empty the generated name is used instead. The
     * format extension is always appended, so an entry of "sales" with format html becomes
     * "sales.html".
     */
    private String customReportFileName = "";
    /**
     * When true, getPropertiesValue prints strTrue or strFalse for boolean properties instead of
     * "true" or "false". It is unboxed there, and a null value makes that call land in its catch
     * and return an empty cell.
     */
    private Boolean replaceBooleanValues;
    /**
     * Replacement texts for true and false boolean property values, read only while
     * replaceBooleanValues is true; with "Yes" and "No" a true flag prints as "Yes" and a false
     * one as "No".
     */
    private String strTrue;
    private String strFalse;
    /**
     * Settings of the current design, refreshed on every createReport call. They supply the
     * company name, the page-break flag, the separate-TOC flag and whether view reports include
     * their select statement.
     */
    private Settings settings;      
    /**
     * Whether tables go into the table of contents and into the tables-and-views report. It is
     * unboxed wherever it is read, so it must be non-null whenever those paths run.
     */
    private Boolean addTables;
    /**
     * Counterpart of addTables for TableView objects, read in the same two places and under the
     * same non-null requirement.
     */
    private Boolean addViews;
    /**
     * Whitespace-separated list of stylesheet file paths that createReport hands to the XSLT as
     * numbered parameters. It is trimmed before the emptiness test, so it must not be null.
     */
    private String cssFiles = "";
    /**
     * Shared logger. Builders catch their own failures, log them here and return null or a partial
     * tree rather than throwing.
     */
    private static final Logger LOGGER = new Logger(ReportsGenerator.class);
    
    // Resolves every referenced URI to an empty source
    private static final class IgnoreURIResolver implements URIResolver {

		/**
		 * Ignores href and base and returns a source over an empty string. Any xsl:include,
		 * xsl:import or document() reference in a report stylesheet therefore gets no content, so
		 * the report stylesheets have to work without pulling in other files.
		 */
		@Override
		public Source resolve(String href, String base)
				throws TransformerException {
			return new StreamSource(new StringReader(""));			
		}
    	
		/**
		 * Singleton 
		 * The resolver holds no state, so one shared instance serves every transformation.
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
        // Stays null when clazz matches none of the branches below; the method then only logs that
        // the DOM document is missing and produces no output.
        Document doc = null;
        File outputFile = null;
        String tocTagName = "";
        
        //get report specific parameters
        StandardReportTemplate reportTemplate = (StandardReportTemplate) reportParams.get("report_template"); 
        CustomReportTemplate customReportTemplate = (CustomReportTemplate) reportParams.get("custom_report_template");

        // Only a non-null model refreshes the extra-files name and the design. With a null model
        // both keep the values from the previous call, and the settings below are then read from
        // that earlier design.
        if (model != null) {
            // Every character other than ASCII letters, the digits 1 to 9 and underscore becomes
            // an underscore, then an underscore and the short object ID follow; e.g. a model named
            // "HR Model 2.0" gives "HR_Model_2__" plus "_" and the ID.
            modelExtraFilesDirName = model.getName().replaceAll("[^a-zA-Z1-9_]", "_") + "_" + model.getShortObjectID();
            design = model.getDesign();
        }
               
        // Settings are taken from the design on every call, so header fields and output choices
        // follow the design currently being reported.
        this.settings = design.getSettings(); //keep settings following the design
        
        // Each parameter below overwrites its field. out_format and reportCustomFilenName are
        // dereferenced here, outside the try block, so a missing entry throws a
        // NullPointerException straight to the caller; cssFiles is only trimmed later, inside the
        // try.
        this.reportsPath = (String) reportParams.get("reports_path");
        this.fileFormat = ((String) reportParams.get("out_format")).toLowerCase();
        this.reportCaption = (String) reportParams.get("reportCaption");
        this.replaceBooleanValues = (Boolean) reportParams.get("pboolean");
        this.strTrue = (String) reportParams.get("ptrue");
        this.strFalse = (String) reportParams.get("pfalse");
        // Trimmed so that a name made only of spaces counts as empty and the generated name is
        // used.
        this.customReportFileName = ((String) reportParams.get("reportCustomFilenName")).trim();
        this.addTables = (Boolean)reportParams.get("addTables");
        this.addViews = (Boolean)reportParams.get("addViews");
        this.cssFiles = (String)reportParams.get("cssFiles");

        
		//call the proper data set builder procedure        
        //Tables
        if (clazz == Table.class || clazz == Column.class || clazz == FKIndexAssociation.class || clazz == Index.class) {
            if (objects.size() == 1) {
                if (customReportFileName.equals("")) {                    
                    // The base name comes from ReportUtils.getReportFileName for the reports
                    // directory, and the format becomes the extension, so format html yields a
                    // name ending in ".html".
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleTableDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }
                // gatherSingleTableData casts the first list element to Table, so even when clazz
                // is Column or Index the list must hold a Table, or the builder returns null after
                // logging a ClassCastException.
                doc = gatherSingleTableData((DesignPart) model, reportTemplate, objects);                
                // Stylesheet and builder are chosen together; the stylesheet reads the
                // osdmSingleTable element names that gatherSingleTableData writes.
                xsltFile = "datamodeler/reports/xslt/10/SingleTableDetails_" + fileFormat + ".xslt";                
            }
            else {
                if (customReportFileName.equals("")) {
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllTablesDetails") + "." + fileFormat; 
                } else {
                    reportFileName = customReportFileName + "." + fileFormat;
                }
                // An empty list also ends up here; the builder then reports every table of the
                // model, which it casts to RelationalDesign.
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
                // Single structured-type report: header, supertype, attributes, attribute
                // comments, methods and the columns that use the type.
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
       
        // Built on every call but only written when no output stream was supplied.
        outputFile = new File(this.reportsPath, this.reportFileName);        

        BufferedReader xmlISR = null;
        InputStream xsltIS = null;        
        OutputStreamWriter xmlOSW = null;
        OutputStreamWriter osw = null;
        PrintWriter htmlIDXPW = null;
        PrintWriter htmlTOCPW = null;
        try {
        	// Two stages follow. Stage 1 turns the DOM into UTF-8 bytes with an identity
        	// transformer; stage 2 parses those bytes again and runs the report stylesheet over
        	// them, so the stylesheet works on serialized text rather than on the DOM object.
        	if(doc!=null){
        		//1. marshall dom model to an in-memory buffer 

	            Source domSource = new DOMSource(doc);            
	            
	            //buffer for the raw xml result        
	            ByteArrayOutputStream xmlOutStream = new ByteArrayOutputStream();
	            // The writer encodes as UTF-8 and the transformer is given the same encoding, so
	            // the encoding named in the XML declaration matches the bytes in the buffer.
	            Writer out = new OutputStreamWriter(xmlOutStream, "UTF-8");
	            
	            Result result = new StreamResult(out);
	            TransformerFactory trFact = null;
	            try{
	                // Factory setup sits in its own try: if the secure-processing feature is
	                // rejected, the error is logged, the resolver setting is skipped, and the
	                // identity transform continues with that factory.
	                trFact = TransformerFactory.newInstance();
	                // Secure processing asks the processor to apply its processing limits, and the
	                // resolver makes any external reference resolve to empty content.
	                trFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	                trFact.setURIResolver(IgnoreURIResolver.INSTANCE);				            					
	            }
	            catch (Exception e) {
	                Logger.error(e);
	            }
	            // A transformer created without a stylesheet copies the DOM unchanged into the
	            // buffer.
	            Transformer tr = trFact.newTransformer();
	            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	            tr.transform(domSource, result);
	            
	            // 2. transform the raw xml with the XSLT
	            InputStream inStream = new ByteArrayInputStream(xmlOutStream.toByteArray());

	            // The buffered bytes are read back through a UTF-8 reader, matching the encoding
	            // they were written in, so non-ASCII names and comments survive the round trip.
	            Reader inr = new InputStreamReader(inStream, Charset.forName("UTF-8"));
	            StreamSource xmlStreamSource = new StreamSource(inr);
	            
	            if (xsltFile != null) {		
	
	                // Make the XSLT input stream 		    
	                xsltIS = getInputStreamFor(xsltFile);	    
	
	                // Create the XSLT Stream Source	    
	                Source xsltSource = new StreamSource(xsltIS);	    	 		    
	    
	                // A second factory gets the same secure-processing flag and resolver, because
	                // this one compiles the report stylesheet itself and any include or document()
	                // call inside it must also go through IgnoreURIResolver.
	                TransformerFactory transFact = TransformerFactory.newInstance();
                    transFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                    transFact.setURIResolver(IgnoreURIResolver.INSTANCE);
	                // Compilation happens here; a stylesheet that cannot be read or parsed raises
	                // TransformerConfigurationException, which the catch below only logs.
	                Transformer trans = transFact.newTransformer(xsltSource);
	                trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	
	                // Each CSS path becomes a numbered stylesheet parameter in string order,
	                // starting at 1: "a.css b.css" sets p1 to "a.css" and p2 to "b.css".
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
	                
	                // Without a caller stream the result goes to outputFile through a UTF-8
	                // writer. If the reports directory is missing or not writable,
	                // FileOutputStream throws FileNotFoundException, which is caught and logged
	                // below.
	                if(!usingOutputStream){
	                	FileOutputStream fos = new FileOutputStream(outputFile);
	                	osw = new OutputStreamWriter(fos, "UTF-8");
		                trans.transform(xmlStreamSource, new StreamResult(osw));
		                osw.flush();
	                    // The file stream is closed here; the writer wrapped around it is closed a
	                    // second time in the finally block, which closes osw only when outStream
	                    // is null.
	                    fos.close();
	                } else {
	                	// With a caller stream, the separate-TOC setting decides the shape. When
	                	// set, the stylesheet output is streamed straight through; otherwise it is
	                	// buffered and wrapped into one HTML page. In both cases the caller's
	                	// stream is left open.
	                	if(settings.isGenerateHTMLReportTOCInSeparateFile()){
		                	osw = new OutputStreamWriter(outStream, "UTF-8");
		                			                	
			                trans.transform(xmlStreamSource, new StreamResult(osw));
			                osw.flush();
	                	} else {
			                // The transformed page is held in memory so that
			                // HTMLReportSingleFileWeb.createHTML can receive it together with the
			                // table of contents and the diagram.
			                ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
		                	osw = new OutputStreamWriter(tempStream, "UTF-8");
		                	StreamResult sr = new StreamResult(osw);
		                	trans.transform(xmlStreamSource, sr);
		                	
		                	
		                	// TOC entries keyed by long name. The TreeMap lists them in String
		                	// order, uppercase before lowercase, and two objects with the same
		                	// long name keep only the later one.
		                	TreeMap map = new TreeMap();
		                	// Only tables and views enter the TOC, each when its flag is set.
		                	// addTables and addViews are unboxed here, so they must be non-null
		                	// whenever createTOC is true.
		                	if (createTOC) {
		                		for (Iterator it = objects.iterator(); it.hasNext();) {
		                			// Every object is cast to ModelIDObject, so the list must hold
		                			// model objects here even though only tables and views are
		                			// kept.
		                			ModelIDObject obj = (ModelIDObject) it.next();
		                            if (addTables && obj instanceof Table) {
		                                map.put(obj.getLongName(), obj);
		                            } else if (addViews && obj instanceof TableView) {
		                                map.put(obj.getLongName(), obj);
		                            }
		                            
								}
					    	}

		                	String diagram=null;
		                	
		                	// A diagram is rendered only when a diagram view was given; otherwise
		                	// diagram stays null and createHTML receives null.
		                	if(dpv!=null){
		                		diagram = DiagramToSVG.getSVGForDiagram(dpv,true,"__dg_rm",dmwdef,lines);
		                	}
		                	
		                	// The PrintStream encodes the page as UTF-8 onto the caller's stream.
		                	// It is not closed here, because closing it would also close the
		                	// caller's stream.
		                	PrintStream printStream = new PrintStream(outStream, false, "UTF-8");
		        					                	
		                	// createHTML receives the sorted TOC map, the buffered stylesheet
		                	// output and the diagram text, and its result is printed unchanged.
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
        	// Every failure of either transformation, of stream setup or of file I/O is logged,
        	// not rethrown, so the caller gets no signal that no report was produced.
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
            // The output writer is closed only for file output. For a caller's stream it has
            // already been flushed, and closing it would close that stream as well.
            try {
            	if (osw != null) {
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
            // The stylesheet resource stream opened by getInputStreamFor is closed here whether
            // the transformation succeeded or failed.
            if (xsltIS != null) {
                try {
                    xsltIS.close();
                } catch (IOException e) {
                    LOGGER.error("ReportsGenerator.createReport() Unable to close XSLT file : " + e);
                }
            }
        }
    }


	/**
	 * Builds the single-table XML report: caption, table details, columns, indexes and constraints,
	 * then foreign-key sections.
	 */
	private Document gatherSingleTableData(DesignPart model, StandardReportTemplate reportTemplate, List tables) {

		// Stays null if no builder can be created; the ParserConfigurationException branch then
		// returns that null.
		Document document = null;

		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Only the root is created with createElementNS below; every child is created with
			// createElement using a name that already carries the prefix.
			builderFactory.setNamespaceAware(true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			document = builder.newDocument();

			// Root element bound to the single-table report namespace URI; its prefix is repeated
			// in the namespace string used for every child name.
			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/table",
					"osdmSingleTable:Table");
			document.appendChild(rootElement);

			// Prefix including the colon, prepended to each child element name, e.g.
			// "osdmSingleTable:TableName".
			String namespace = "osdmSingleTable:";

			Element rCaption = document.createElement(namespace + "ReportCaption");
			rCaption.appendChild(document.createTextNode(reportCaption));
			rootElement.appendChild(rCaption);

			Element rCompanyName = document.createElement(namespace + "CompanyName");
			// Company name from the design settings goes into the header of every report kind.
			rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
			rootElement.appendChild(rCompanyName);

			Element e = null;

			// TABLE DETAILS
			// Table, object Type, Description Notes, MV Prebuilt Table, MV Query(SQL)

			Table table = (Table)tables.get(0);

			// Table name
			e = document.createElement(namespace + "TableName");
			// Only the first list element is reported; createReport routes here only when the list
			// holds exactly one object.
			e.appendChild(document.createTextNode(table.getLongName()));
			rootElement.appendChild(e);

			// Object type name
			e = document.createElement(namespace + "ObjectTypeName");
			// Tables based on a structured type show that type's name; other tables get an empty
			// element, so the stylesheet always finds it.
			e.appendChild(document.createTextNode( (table.getBasedOnStructuredType() != null) ? table.getBasedOnStructuredType().getName() : ""));
			rootElement.appendChild(e);

			// Description Notes
			if (reportTemplate.isUseDescriptionInfo()) {
				// The design comment wins when it is non-null and non-empty; otherwise the comment
				// stored in the database (the RDBMS comment) is used.
				String description = "";

				if(table.getComment() != null && !table.getComment().equals("") )
					description = table.getComment();
				else
					description = table.getCommentInRDBMS();

				// The DescriptionNotes wrapper is written only when a description was found, and
				// the text is wrapped in CDATA so markup characters in comments are kept as
				// written.
				if(description != "" && description != null ) {
					Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");

					if(description != "" && description != null) {
						Element descriptionElement = document.createElement(namespace + "Description");
						descriptionElement.appendChild(document.createCDATASection(description));
						descriptionNotesElement.appendChild(descriptionElement);
					}

					rootElement.appendChild(descriptionNotesElement);
				}
			}

			// MV Prebuilt Table
			e = document.createElement(namespace + "MVPrebuilt");
			// Always written, with "Yes" when isOnPrebuiltTable is true and blank otherwise, so
			// the stylesheet can rely on the element being present.
			e.appendChild(document.createTextNode(table.isOnPrebuiltTable() ? "Yes" : ""));
			rootElement.appendChild(e);

			// MV Query(SQL)
			if (table.getUserDefinedSQL() != null) {
				// The user-defined SQL appears only when it is set, as CDATA, so query text
				// containing less-than signs or ampersands is kept verbatim.
				e = document.createElement(namespace + "MVQuery");
				e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
				rootElement.appendChild(e);
			}

			// COLUMNS
			// Sequence, Column Name, PK, FK, M, Data Type, Default Value, Security, Description
			if (reportTemplate.isUseTableColumns()) {
				// The collection element is created on the first column only, so a table without
				// columns gets no ColumnsCollection at all.
				int columnsCounter = 0;
				Element columnsCollection = null;
				Iterator itColumns = Arrays.asList(table.getElements()).iterator();

				while (itColumns.hasNext()) {
					Column column = (Column)itColumns.next();

					if (columnsCounter == 0) {
						columnsCollection = document.createElement(namespace + "ColumnsCollection");
						rootElement.appendChild(columnsCollection);
					}

					Element columnDetails = document.createElement(namespace + "ColumnDetails");
					columnsCollection.appendChild(columnDetails);

					// Sequence
					e = document.createElement(namespace + "Sequence");
					// Sequence is the column's 1-based position in its container, e.g. the third
					// column prints "3"; the loop itself keeps no position counter.
					e.appendChild(document.createTextNode((Integer.valueOf(column.getContainer().getIndexOf(column) + 1))
							.toString()));
					columnDetails.appendChild(e);

					// Column Name
					e = document.createElement(namespace + "ColumnName");
					e.appendChild(document.createTextNode(column.getName()));
					columnDetails.appendChild(e);

					// PK
					e = document.createElement(namespace + "PK");
					// P marks a primary-key column; the cell is blank otherwise.
					e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
					columnDetails.appendChild(e);

					// FK
					e = document.createElement(namespace + "FK");

					// F marks a column of a resolved foreign key, or a column that belongs to an
					// unresolved foreign key of this table.
					String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F" : "";
					e.appendChild(document.createTextNode(fk));
					columnDetails.appendChild(e);

					// M (Mandatory)
					e = document.createElement(namespace + "M");
					// M is "Y" when nulls are not allowed, so only mandatory columns carry the
					// mark.
					e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
					columnDetails.appendChild(e);

					// Data Type

					String dataType = "";
					String dataTypeKind = "";
					String domainName = "";

					// Column use selects where the type text comes from: a domain's logical type
					// with sizes, the native data type, or the name of a distinct, structured or
					// collection type. Any other value leaves the text empty.
					switch (column.getUse()) {

					case 0: {
						dataTypeKind = "DOM";
						Domain dom = column.getDomain();
						domainName = dom.getName();
						// For a domain, getSizePrecisionScale builds the text from the domain's
						// own size, precision and scale; a domain on NUMERIC with precision 10 and
						// scale 2 yields "NUMERIC (10,2)".
						dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
						domainName = domainName.replace("Unknown", "");
						domainName = domainName.replace("unknown", "");
						domainName = domainName.replace("UNKNOWN", "");

						break;
					}
					case 1: {
						dataTypeKind = "LT";
						dataType = column.getNativeDataType();

						break;
					}
					case 2: {
						dataTypeKind = "DT";
						dataType = column.getDistinctType().getName();

						break;
					}
					case 3: {

						// Reference columns and plain object columns of a structured type both
						// print only the type name.
						if (column.isReference())
							dataTypeKind = "RST";
						else
							dataTypeKind = "ST";

						dataType = column.getStructuredType().getName();

						break;
					}
					case 4:
						dataTypeKind = "CT";
						dataType = column.getCollectionType().getName();

						break;
					default:
						break;
					}

					e = document.createElement(namespace + "DataType");

					// Auto-increment and identity flags become suffixes: an identity column of
					// type NUMBER prints "NUMBER - ID", and one that is both prints "NUMBER - AI -
					// ID".
					String ai = column.isAutoIncrementColumn() ? " - AI" : "";
					String id = column.isIdentityColumn() ? " - ID" : "";

					e.appendChild(document.createTextNode(dataType + ai + id));
					columnDetails.appendChild(e);

					// Formula
					e = document.createElement(namespace + "Formula");
					// Formula description and default value are joined by a space and trimmed, so
					// a column whose formula description is empty and whose default is "0" prints
					// just "0".
					e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue())
							.trim()));
					columnDetails.appendChild(e);

					// Security
					String security = "";
					// PII and sensitive-information flags are tri-state Booleans; null and false
					// both print as empty, and only true prints "Y".
					String personalInfo = column.isContainsPII() == null ? "" : column.isContainsPII() ? "Y" : "";
					String sensitiveInfo = column.isContainsSensitiveInformation() == null ? "" : column
							.isContainsSensitiveInformation() ? "Y" : "";
					String maskInfo = column.getMaskingType();

					if (maskInfo == null)
						maskInfo = "";

					// Parts are joined with slashes, then any "//" is removed: PII alone gives
					// "Y//" and prints "Y", no flags and no mask give "//" and print empty, while
					// PII and sensitive with mask type FULL keep "Y/Y/FULL".
					security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
					security = security.replace("//", "");

					e = document.createElement(namespace + "Security");
					e.appendChild(document.createTextNode(security));
					columnDetails.appendChild(e);

					// Column Description
					String columnDescription = "";

					// Column description follows the table rule, design comment first and RDBMS
					// comment as fallback, and the element is left out when neither is found.
					if (column.getComment() != null && !column.getComment().equals(""))
						columnDescription = column.getComment();
					else
						columnDescription = column.getCommentInRDBMS();

					if (columnDescription != "" && columnDescription != null) {
						Element columnDescriptionElement = document.createElement(namespace + "ColumnDescription");
						columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
						columnDetails.appendChild(columnDescriptionElement);
					}

					columnsCounter++;
				}
			}

			// INDEXES
			// Index Name, Index State, Index Functional, Index Expression, Index Column Name, Index Column Sort
			if (reportTemplate.isUseTableIndexes()) {
				// Indexes section. usedNames records index name and state so that the extra rows
				// of a multi-column index print the name and state only once.
				int indesexCounter = 0;
				Map<String, String> usedNames = new HashMap<String, String>();
				Element indesexCollection = null;

				Iterator itIndexes = table.getKeySet().iterator();

				while (itIndexes.hasNext()) {
					Index index = (Index)itIndexes.next();

					// Foreign-key indexes are left to the foreign-key sections and skipped here.
					if (!index.isFK()) {

						if (indesexCounter == 0) {
							indesexCollection = document.createElement(namespace + "IndexesCollection");
							rootElement.appendChild(indesexCollection);
						}

						Iterator itIdxColumns = null;

						// An expression-based index lists no columns, so a one-item list holding a
						// single space is iterated instead; exactly one row is written, with a
						// space as column name and sort order.
						if ( index.hasIndexExpression() ) {
							List<String> list = new ArrayList<String>();
							list.add(" ");

							itIdxColumns = list.iterator();
						} else {
							itIdxColumns = Arrays.asList(index.getElements()).iterator();
						}

						while (itIdxColumns.hasNext()) {
							Column col = null;
							String colName = null;
							Object obj = itIdxColumns.next();

							if (obj instanceof Column) {
								col = (Column)obj;
								colName = col.getName();
							} else {
								colName = obj.toString();
							}

							// One IndexDetails row per index column, so an index on two columns
							// produces two rows.
							Element indexdetails = document.createElement(namespace + "IndexDetails");
							indesexCollection.appendChild(indexdetails);

							// to avoid same index name and state appears more times in report
							String state = index.getIndexState();
							// A recorded entry matches only if both name and state are equal. For
							// index EMP_PK on ID and DEPT the first row shows "EMP_PK" and "PK"
							// and the second blanks both, showing only DEPT; the map is keyed by
							// name, so a later index with the same name replaces the recorded
							// state.
							boolean nameUsed = false;
							String cName = index.getName();

							Iterator itNames = usedNames.entrySet().iterator();

							while (itNames.hasNext()) {
								Map.Entry pair = (Map.Entry)itNames.next();

								String name = (String)pair.getKey();
								String st = (String)pair.getValue();

								if (name.equals(cName) && st.equals(state)) {
									nameUsed = true;
									break;
								}
							}

							if (!nameUsed)
								usedNames.put(cName, state);

							e = document.createElement(namespace + "IndexName");
							e.appendChild(document.createTextNode(nameUsed ? "" : index.getName()));
							indexdetails.appendChild(e);

							// The state text is shortened for the report: unique plain index to
							// UN, unique constraint to UK, primary constraint to PK, anything else
							// to blank. The full text was already used for the repeat check above.
							if (state.equals("Unique Plain Index"))
								state = "UN";
							else if (state.equals("Unique Constraint"))
								state = "UK";
							else if (state.equals("Primary Constraint"))
								state = "PK";
							else
								state = "";

							e = document.createElement(namespace + "IndexState");
							e.appendChild(document.createTextNode(nameUsed ? "" : state));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexFunctional");
							// Y whenever the index expression is not the empty string; plain
							// column indexes print blank.
							e.appendChild(document.createTextNode(!"".equalsIgnoreCase(index.getIndexExpression()) ? "Y" : ""));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexSpatial");
							e.appendChild(document.createTextNode( index.isSpatialIndex() ? "Y" : ""));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexExpression");
							e.appendChild(document.createTextNode(index.getIndexExpression()));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexColumnName");
							e.appendChild(document.createTextNode(colName));
							indexdetails.appendChild(e);

							e = document.createElement(namespace + "IndexSortOrder");

							// Sort order is read from the index for real columns; the expression
							// row prints a single space.
							if (col != null)
								e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
							else
								e.appendChild(document.createTextNode(" "));

							indexdetails.appendChild(e);
						}

						indesexCounter++;
					}
				}
			}

			// CONSTRAINTS
			// * Table Level Constraints: Name, Rule
			// * Column Level Constraints: Name, AVT, Value List, Check Constraint, Database Type
			if (reportTemplate.isUseTableConstraints()) {
				// Constraint section: table-level check constraints first, then column-level ones.
				// constraintsCounter counts only table-level entries and tells the column part
				// whether it must create the outer ConstraintsCollection itself.
				int constraintsCounter = 0;
				Element constraintsCollection = null;
				Element tableLevelConstraintsCollection = null;

				Iterator itTConstraints = table.getCheckConstraints().iterator();

				while (itTConstraints.hasNext()) {
					TableLevelConstraint tlConstraint = (TableLevelConstraint)itTConstraints.next();

					if (constraintsCounter == 0) {
						constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
						rootElement.appendChild(constraintsCollection);

						tableLevelConstraintsCollection = document.createElement(namespace
								+ "TableLevelConstraintsCollection");
						constraintsCollection.appendChild(tableLevelConstraintsCollection);
					}

					Element constraintDetails = document.createElement(namespace + "TableLevelConstraintDetails");
					tableLevelConstraintsCollection.appendChild(constraintDetails);

					e = document.createElement(namespace + "TLConstraintType");
					// The type label appears only on the first row, so the group reads like a
					// merged cell: "Table Level" once, then blanks.
					e.appendChild(document.createTextNode(constraintsCounter == 0 ? "Table Level" : ""));
					constraintDetails.appendChild(e);

					e = document.createElement(namespace + "TLConstraintName");
					e.appendChild(document.createTextNode(tlConstraint.getName()));
					constraintDetails.appendChild(e);

					Element tlConstraintElement = document.createElement(namespace + "TLConstraintRule");
					// Rule text is written as CDATA so comparison operators in the rule are not
					// escaped.
					tlConstraintElement.appendChild(document.createCDATASection(tlConstraint.getRule()));
					constraintDetails.appendChild(tlConstraintElement);

					constraintsCounter++;
				}

				int columnConstraintsCounter = 0;
				Element columnLevelConstraintsCollection = null;
				Iterator columnsIterator = Arrays.asList(table.getElements()).iterator();

				while (columnsIterator.hasNext()) {
					Column column = (Column)columnsIterator.next();

					// A column qualifies when it has at least one allowed-value range, a value
					// list or a check constraint.
					if ( (column.getAVTs().size() > 0) || (column.getValueList() != null) || (column.getCheck() != null)) {

						// Without any table-level constraint the outer collection is created on
						// the first qualifying column; otherwise the column-level group is added
						// inside the ConstraintsCollection created above.
						if (constraintsCounter == 0) {
							constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
							rootElement.appendChild(constraintsCollection);
						}

						if (columnConstraintsCounter == 0) {
							columnLevelConstraintsCollection = document
							.createElement(namespace + "ColumnLevelConstraintsCollection");
							constraintsCollection.appendChild(columnLevelConstraintsCollection);
						}

						String constraintName = "";
						CheckConstraint ccConstraint = column.getCheck();

						// The check's name is appended after the column name: column STATUS with
						// check CK_STATUS prints "STATUS / CK_STATUS", while an unnamed check
						// leaves just "STATUS".
						if (ccConstraint != null) {
							constraintName = ccConstraint.getName();

							if (!constraintName.equals(""))
								constraintName = " / " + constraintName;
						}

						Element constraintDetails = document.createElement(namespace + "ConstraintDetails");
						columnLevelConstraintsCollection.appendChild(constraintDetails);

						e = document.createElement(namespace + "ContstraintType");
						// As with table level, "Column Level" labels only the first column row.
						e.appendChild(document.createTextNode(columnConstraintsCounter == 0 ? "Column Level" : ""));
						constraintDetails.appendChild(e);

						e = document.createElement(namespace + "ALCConstraintName");
						e.appendChild(document.createTextNode(column.getName() + constraintName));
						constraintDetails.appendChild(e);

						Element rangesCollection = null;
						// Allowed-value ranges: one RangeDetails per range with begin value, end
						// value and short description. RangesCollection exists only when the
						// column has at least one range.
						Iterator itRanges = column.getAVTs().iterator();
						int rgCounter = 0;

						while (itRanges.hasNext()) {
							AVT avt = (AVT)itRanges.next();

							if (rgCounter == 0) {
								rangesCollection = document.createElement(namespace + "RangesCollection");
								constraintDetails.appendChild(rangesCollection);
							}

							Element rangeDetails = document.createElement(namespace + "RangeDetails");
							rangesCollection.appendChild(rangeDetails);

							e = document.createElement(namespace + "RangeBeginValue");
							e.appendChild(document.createTextNode(avt.getBeginValue()));
							rangeDetails.appendChild(e);

							e = document.createElement(namespace + "RangeEndValue");
							e.appendChild(document.createTextNode(avt.getEndValue()));
							rangeDetails.appendChild(e);

							e = document.createElement(namespace + "RangeShortDescription");
							e.appendChild(document.createTextNode(avt.getDescription()));
							rangeDetails.appendChild(e);

							rgCounter++;
						}

						Element vlCollection = null;
						int vlCounter = 0;

						if (column.getValueList() != null) {
							// Value-list keys come from the column's value iterator; each key's
							// description is looked up in the value list's description map and the
							// key is printed with toString.
							Iterator itVL = column.getValueIterator();

							while (itVL.hasNext()) {
								Object key = itVL.next();
								String value = column.getValueList().getValuesDescriptionMap().get(key);

								if (vlCounter == 0) {
									vlCollection = document.createElement(namespace + "ValueListsCollection");
									constraintDetails.appendChild(vlCollection);
								}

								Element vlDetails = document.createElement(namespace + "ValueListDetails");
								vlCollection.appendChild(vlDetails);

								e = document.createElement(namespace + "VLValue");
								e.appendChild(document.createTextNode(key.toString()));
								vlDetails.appendChild(e);

								e = document.createElement(namespace + "VLShortDescription");
								e.appendChild(document.createTextNode(value));
								vlDetails.appendChild(e);

								vlCounter++;
							}
						}

						// Check texts: the generic rule first, labelled "Generic Constraint", then
						// each database-specific implementation with its RDBMS name. Blank texts
						// are skipped, yet CheckConstraintsCollection is written even when every
						// text is blank.
						if (ccConstraint != null) {
							Element ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
							constraintDetails.appendChild(ccCollection);

							// Generic Constraint
							String generic = ccConstraint.getGenericConstraint();

							// The generic text is trimmed only for the emptiness test; the CDATA
							// keeps it untrimmed.
							if (!generic.trim().equalsIgnoreCase("")) {
								Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
								ccCollection.appendChild(ccDetails);

								Element ccText = document.createElement(namespace + "CheckConstraintText");
								ccText.appendChild(document.createCDATASection(generic));
								ccDetails.appendChild(ccText);

								e = document.createElement(namespace + "DatabaseType");
								e.appendChild(document.createTextNode("Generic Constraint"));
								ccDetails.appendChild(e);
							}

							// Database specific
							Object[] types = ccConstraint.getTypes();

							// getTypes lists the RDBMS types that carry an implementation entry;
							// each one is asked for its text separately.
							for (int i = 0; i < types.length; i++) {
								RDBMSType rdbmsType = (RDBMSType)types[i];
								String text = ccConstraint.getImplementationFor(rdbmsType);

								if ((text != null) && (!text.trim().equalsIgnoreCase(""))) {
									Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
									ccCollection.appendChild(ccDetails);

									Element ccText = document.createElement(namespace + "CheckConstraintText");
									ccText.appendChild(document.createCDATASection(text));
									ccDetails.appendChild(ccText);

									e = document.createElement(namespace + "DatabaseType");
									e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType
											.getName() : ""));
									ccDetails.appendChild(e);
								}
							}
						}

						columnConstraintsCounter++;
					}
				}
			}

			// FOREIGN KEYS (REFERENCE TO)
			if (reportTemplate.isUseTableFKReferringTo()) {
				// Foreign keys this table holds, plus implied keys, are written straight under the
				// root element.
				processFKeysReferTo(table, document, rootElement, namespace);
			}

			// FOREIGN KEYS (REFERENCED FROM)
			if (reportTemplate.isUseTableFKReferredFrom()) {
				// Foreign keys in other containers that point at this table follow as a separate
				// collection.
				processFKeysReferFrom(table, document, rootElement, namespace);
			}
		} catch (ParserConfigurationException e) {
			// A parser configuration failure returns the still-null document; any other failure
			// discards the partly built tree and returns null, which createReport logs as a
			// missing document.
			LOGGER.error("Exception during single table report generation " + e);
		} catch (Exception e) {
			LOGGER.error("Exception during single table report generation " + e.getMessage(), e);
			return null;
		}

		return document;
	}
	/**
	 * Shared by every instance. The pattern gives day, month and four-digit year, then the hour on
	 * the 1-12 clock with no AM/PM marker, then minutes and seconds. "hh" is the 1 to 12 hour field
	 * of SimpleDateFormat, so 14:05:09 on 3 March 2024 prints as "03.03.2024 02:05:09".
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss"); //$NON-NLS-1$


	
	/**
	 * Orders tables and other design objects by getName, so that report entries come out in a
	 * stable order. An object that is not a DesignObject compares as the empty string, so it sorts
	 * ahead of every named object and ties with other such entries. Comparison is case-sensitive, by
	 * UTF-16 code unit, so uppercase names come before lowercase ones ("Zeta" sorts before
	 * "alpha"). A null name throws from compareTo.
	 */
	private class ObjectsComparator implements Comparator {
		
		@Override
		public int compare(Object one, Object two) {
			String s1 =""; //$NON-NLS-1$
			String s2 =""; //$NON-NLS-1$
			if(one instanceof DesignObject)
				s1 = ((DesignObject)one).getName();
			if(two instanceof DesignObject)
				s2 = ((DesignObject)two).getName();			
			return s1.compareTo(s2);
		}
	}
	/**
	 * Builds the multi-table report: a header with caption, company and page-break flag, plus
	 * design name, generation date, design comment and model name when a model is given. One
	 * TableDetails element per table follows, sorted by name, with the same sections as the
	 * single-table report.
	 */
	private Document gatherAllTablesData(DesignPart model,
			StandardReportTemplate reportTemplate, List tables) {
		Document document = null;
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			fact.setNamespaceAware(true);
			DocumentBuilder builder = fact.newDocumentBuilder();
			document = builder.newDocument();
			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tables","osdmAllTables:Tables");			
			document.appendChild(rootElement);
			String namespace="osdmAllTables:";
			Element rCaption  = document.createElement(namespace+"ReportCaption");
			rCaption.appendChild(document.createTextNode(reportCaption));
			rootElement.appendChild(rCaption);
			Element rCompanyName = document.createElement(namespace+"CompanyName");
			rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
			rootElement.appendChild(rCompanyName);
			Element usePageBreaks = document.createElement(namespace+"UsePageBreaks");
			// The page-break flag reaches the stylesheet as the literal text "true" or "false".
			usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports()?"true":"false"));
			rootElement.appendChild(usePageBreaks);
			Element e = null;
			// With a null model the design header is skipped; the fallback to all tables below
			// also needs the model, so a null model works only with a non-empty list.
			if ( model != null) {
				e = document.createElement(namespace+"DesignName");
				// The design name comes from the design field set by createReport, not from the
				// model parameter.
				e.appendChild(document.createTextNode(design.getName()));
				rootElement.appendChild(e);
				e  = document.createElement(namespace+"VersionDate");
				// Version date is the moment of generation in the shared dateFormat pattern, not a
				// date stored in the design.
				e.appendChild(document.createTextNode(dateFormat.format(new Date())));
				rootElement.appendChild(e);
				String designComment = design.getComment();
		        if(designComment != "" && designComment != null){
		        	Element versionCommentElement = document.createElement(namespace + "VersionComment");
		        	versionCommentElement.appendChild(document.createCDATASection(designComment));
		        	rootElement.appendChild(versionCommentElement);
		        }
				e = document.createElement(namespace+"ModelName");
				e.appendChild(document.createTextNode(model.getName()));
				rootElement.appendChild(e);
			}
			Element tablesCollection = document.createElement(namespace+"TablesCollection");
			rootElement.appendChild(tablesCollection);
			List currentObjectsList = new ArrayList();
			// A non-empty list is used as given and then sorted in place, so the caller's list
			// ends up in name order. An empty list is replaced by all tables of the model, cast to
			// RelationalDesign.
			if(tables.size() != 0){
				currentObjectsList = tables;
			}
			else{
				Iterator it0 = ((RelationalDesign) model).getTableSet().iterator();				
				while(it0.hasNext()){
					currentObjectsList.add(it0.next());
				}
			}
			// ObjectsComparator sorts by getName while the report prints getLongName, so the
			// printed order follows the plain names.
			Collections.sort(currentObjectsList, new ObjectsComparator());
			for (Iterator it = currentObjectsList.iterator(); it.hasNext();) {	
				Table table = (Table) it.next();
				Element tableDetails = document.createElement(namespace+"TableDetails");
				tablesCollection.appendChild(tableDetails);
				e = document.createElement(namespace+"TableName");
                e.appendChild(document.createTextNode(table.getLongName()));
                tableDetails.appendChild(e);
                e = document.createElement(namespace+"EncodedTableName");
                // The short object ID is written next to the name so each table carries an
                // identifier that does not depend on its name.
                e.appendChild(document.createTextNode(table.getShortObjectID()));
                tableDetails.appendChild(e);
                e = document.createElement(namespace+"ObjectTypeName");
                e.appendChild(document.createTextNode(table.getBasedOnStructuredType() != null ? table.getBasedOnStructuredType().getName() : ""));
                tableDetails.appendChild(e);
                String description = "";
                if(table.getComment() != null && !table.getComment().equals("") ){
                	description = table.getComment();
                }
                else{
                	description = table.getCommentInRDBMS();
                }
                if (description != "" && description != null){
                	Element descriptionElement = document.createElement(namespace+"Description");
                	descriptionElement.appendChild(document.createCDATASection(description));
                	tableDetails.appendChild(descriptionElement);
                }
                e = document.createElement(namespace+"MVPrebuilt");
                e.appendChild(document.createTextNode(table.isOnPrebuiltTable()?"Yes":""));
                tableDetails.appendChild(e);
                if (table.getUserDefinedSQL() != null) {
                	e = document.createElement(namespace+"MVQuery");
                	e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
                	tableDetails.appendChild(e);
                }
                // Column, index and constraint sections repeat the single-table rules, but each
                // collection is attached to this table's TableDetails rather than to the root.
                if(reportTemplate.isUseTableColumns()){
                	int columnsCounter = 0;
                	Element columnsCollection = null;
                	for (Iterator itColumns = Arrays.asList(table.getElements()).iterator(); itColumns.hasNext();) {
    					Column column = (Column) itColumns.next();
    					if(columnsCounter == 0){
    						columnsCollection = document.createElement(namespace+"ColumnsCollection");
    						tableDetails.appendChild(columnsCollection);
    						
    					}
    					Element columnDetails = document.createElement(namespace+"ColumnDetails");
                        columnsCollection.appendChild(columnDetails);    					
    					e = document.createElement(namespace+"Sequence");
                        // 1-based container position, e.g. the first column of each table prints
                        // "1".
                        e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column)+1).toString()));
                        columnDetails.appendChild(e);
                        e = document.createElement(namespace+"ColumnName");
                        e.appendChild(document.createTextNode(column.getName()));
                        columnDetails.appendChild(e);
    					e = document.createElement(namespace+"PK");
                        e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                        columnDetails.appendChild(e);
                        e = document.createElement(namespace+"FK");
                        // Same F rule as the single-table report: a resolved foreign-key column or
                        // part of an unresolved key of this table.
                        String fk = (column.isFKElement() || column.isPartOfUnresolvedFK(table)) ? "F" : "";
                        e.appendChild(document.createTextNode(fk));
                        columnDetails.appendChild(e);
    					e = document.createElement(namespace+"M"); 
                        e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                        columnDetails.appendChild(e);
                        String dataType = "";
    					String dataTypeKind = "";
    					String domainName = "";
    					// column use: 0 domain, 1 logical type, 2 distinct type, 3 structured type, 4 collection type
    					switch (column.getUse()) {
                        case 0: {
                        	dataTypeKind = "DOM";
                        	Domain dom = column.getDomain();
                        	domainName = dom.getName();
                            // A domain column prints its logical type with the domain's sizes; a
                            // domain on VARCHAR with size 40 prints "VARCHAR (40) " including the
                            // trailing space.
                            dataType = getSizePrecisionScale(dom,dom.getLogicalDatatype().getName());
                            domainName = domainName.replace("Unknown", "");
                            domainName = domainName.replace("unknown", "");
                            domainName = domainName.replace("UNKNOWN", "");
                            break;
                        }
                        case 1: {
                            dataTypeKind = "LT";
                            dataType = column.getNativeDataType();
                            break;
                        }
                        case 2: {
                            dataTypeKind = "DT";
                            dataType = column.getDistinctType().getName();
                            break;
                        }
                        case 3: {
                        	if (column.isReference())
                            	dataTypeKind = "RST";
                            else
                            	dataTypeKind = "ST";
                            dataType = column.getStructuredType().getName();	
                            break;
                        }
                        case 4: {
                            dataTypeKind = "CT";
                            dataType = column.getCollectionType().getName();
                            break;
                        }
    					}
    					e = document.createElement(namespace+"DataType");
                        String ai = column.isAutoIncrementColumn() ? " - AI" : "";
                        String id = column.isIdentityColumn() ? " - ID" : "";
                        // Suffix rule as in the single-table report: dataType followed by " - AI"
                        // and/or " - ID".
                        e.appendChild(document.createTextNode(dataType + ai + id));
                        columnDetails.appendChild(e);
                        e = document.createElement(namespace+"Formula");
                        e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue()).trim()));
                        columnDetails.appendChild(e);
                        String security = "";
                        String personalInfo = column.isContainsPII() == null? ""
                                : column.isContainsPII().booleanValue() ? "Y" : "";
                        String sensitiveInfo = column.isContainsSensitiveInformation() == null? ""
                                : (column.isContainsSensitiveInformation().booleanValue() ? "Y"
                                        : "");
                        String maskInfo = column.getMaskingType();
                        if(maskInfo == null)
                        	maskInfo="";
                        // Same slash joining as the single-table report: sensitive alone gives
                        // "/Y/", which contains no double slash and is printed as is.
                        security = personalInfo+"/"+sensitiveInfo+"/"+maskInfo;
                        security = security.replace("//","");
                        e = document.createElement(namespace+"Security");
                        e.appendChild(document.createTextNode(security));
                        columnDetails.appendChild(e);
                        String columnDescription = "";
                        if(column.getComment() != null && !column.getComment().equals("") ){
                        	columnDescription = column.getComment();
                        }
                        else{
                        	columnDescription = column.getCommentInRDBMS();
                        }
                        // ColumnDescription is added only when a description was found, as CDATA.
                        if (columnDescription != "" && columnDescription != null){
                        	Element columnDescriptionElement = document.createElement(namespace+"ColumnDescription");
                        	columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
                        	columnDetails.appendChild(columnDescriptionElement);
                        }
                        columnsCounter++;
    				}
                }
                if(reportTemplate.isUseTableIndexes()){
                	int indesexCounter = 0;
                	// A new usedNames map per table, so equal index names in two different tables
                	// are both printed.
                	Map usedNames = new HashMap();
                	Element indesexCollection = null;
                	for (Iterator itIndexes = table.getKeySet().iterator(); itIndexes.hasNext();) {
    					Index index = (Index) itIndexes.next();
    					if (index.isFK())
    						continue;
    					if(indesexCounter == 0){
    						indesexCollection = document.createElement(namespace+"IndexesCollection");
    						tableDetails.appendChild(indesexCollection);
    					}
    					Iterator itIdxColumns = null;
    					// A single-space item makes an expression index produce exactly one row,
    					// as in the single-table report.
    					if( index.hasIndexExpression() ){
    						List list = new ArrayList();
    						list.add(" ");
    						itIdxColumns = list.iterator();
    					}
    					else{
    						itIdxColumns = Arrays.asList( index.getElements() ).iterator();
    					}
    					while (itIdxColumns.hasNext()){
    						Column col = null;
    						String colName = null;
    						Object obj = itIdxColumns.next();
    						if ( obj instanceof Column){
    							col = (Column)obj;
    							colName = col.getName();
    						}
    						else{
    							colName = obj.toString();
    						}
    						Element indexdetails = document.createElement(namespace+"IndexDetails");
    						indesexCollection.appendChild(indexdetails);
    						String state = index.getIndexState();
    						boolean nameUsed = false;
    						String cName = index.getName();
    						// Linear scan over the recorded name/state pairs; a match blanks the
    						// name and state cells of this row.
    						for (Iterator itNames = usedNames.entrySet().iterator(); itNames.hasNext();) {
								Map.Entry pair = (Map.Entry)itNames.next();
								String name = (String) pair.getKey();
								String st = (String) pair.getValue();
								if (name.equals(cName) && st.equals(state)){
									nameUsed = true;
									break;
								}
							}
    						if(!nameUsed)
    							usedNames.put(cName, state);
    						e = document.createElement(namespace+"IndexName");
                            e.appendChild(document.createTextNode(nameUsed? "" : index.getName()));
                            indexdetails.appendChild(e);
                            // Full state text is abbreviated to UN, UK or PK, and anything else
                            // prints blank.
                            if (state.equals("Unique Plain Index"))
                            	state = "UN";
                            else if (state.equals("Unique Constraint"))
                            	state = "UK";
                            else if (state.equals("Primary Constraint"))
                            	state = "PK";
                            else
                            	state = "";
                            e = document.createElement(namespace+"IndexState");
                            e.appendChild(document.createTextNode(nameUsed? "" : state));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexFunctional");
                            e.appendChild(document.createTextNode((!"".equalsIgnoreCase(index.getIndexExpression()) ? "Y" : "")));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexSpatial");
                            e.appendChild(document.createTextNode(index.isSpatialIndex() ? "Y" : ""));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexExpression");
                            e.appendChild(document.createTextNode(index.getIndexExpression()));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexColumnName");
                            e.appendChild(document.createTextNode(colName));
                            indexdetails.appendChild(e);
                            e = document.createElement(namespace+"IndexSortOrder");
                            if (col != null)
                            	e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
                            else
                            	e.appendChild(document.createTextNode(" "));
                            indexdetails.appendChild(e);
    					}
    					indesexCounter++;
    				}
                }
                // constraintsCounter drives both the "Table Level" label and whether the column
                // part has to create ConstraintsCollection itself.
                if(reportTemplate.isUseTableConstraints()){
                	int constraintsCounter = 0;
                	Element constraintsCollection = null;
                	Element tableLevelConstraintsCollection = null;
                	for (Iterator itTConstraints = table.getCheckConstraints().iterator(); itTConstraints.hasNext();) {
    					TableLevelConstraint tlConstraint = (TableLevelConstraint) itTConstraints.next();
    					if(constraintsCounter == 0){
    						constraintsCollection  = document.createElement(namespace+"ConstraintsCollection");
    						tableDetails.appendChild(constraintsCollection);
    						tableLevelConstraintsCollection = document.createElement(namespace+"TableLevelConstraintsCollection");
    						constraintsCollection.appendChild(tableLevelConstraintsCollection);
    					}	
    					Element constraintDetails = document.createElement(namespace+"TableLevelConstraintDetails");
    					tableLevelConstraintsCollection.appendChild(constraintDetails);
    					e = document.createElement(namespace+"TLConstraintType");
    					e.appendChild(document.createTextNode((constraintsCounter == 0) ? "Table Level" : ""));
    					constraintDetails.appendChild(e);
    					e = document.createElement(namespace+"TLConstraintName");
    					e.appendChild(document.createTextNode(tlConstraint.getName()));
    					constraintDetails.appendChild(e);
    					Element tlConstraintElement = document.createElement(namespace+"TLConstraintRule");
    					tlConstraintElement.appendChild(document.createCDATASection(tlConstraint.getRule()));
    					constraintDetails.appendChild(tlConstraintElement);
    					constraintsCounter++;
    				}	
                	int columnConstraintsCounter = 0;
                	Element columnLevelConstraintsCollection = null;
                	for (Iterator columnsIterator = Arrays.asList(table.getElements()).iterator(); columnsIterator.hasNext();) {
    					Column column = (Column) columnsIterator.next();		
    					// Qualifying columns need a range, a value list or a check constraint;
    					// others produce no column-level row.
    					if ((column.getAVTs().size() > 0) || (column.getValueList() != null) || (column.getCheck() != null)) {
                            if(constraintsCounter == 0){
        						constraintsCollection  = document.createElement(namespace+"ConstraintsCollection");
        						tableDetails.appendChild(constraintsCollection);
        					}
                            if(columnConstraintsCounter == 0){
                            	columnLevelConstraintsCollection = document.createElement(namespace+"ColumnLevelConstraintsCollection");
                            	constraintsCollection.appendChild(columnLevelConstraintsCollection);
                            }    
                            String constraintName = "";
                            CheckConstraint ccConstraint = column.getCheck();
                            if (ccConstraint != null ){
                                constraintName = ccConstraint.getName();
                                // Only a named check adds the separator and name after the column
                                // name.
                                if(!constraintName.equals(""))
                                	constraintName=" / "+constraintName;
                            }
                            Element constraintDetails = document.createElement(namespace+"ConstraintDetails");
                            columnLevelConstraintsCollection.appendChild(constraintDetails);
                            e = document.createElement(namespace+"ContstraintType");
        					e.appendChild(document.createTextNode((columnConstraintsCounter == 0) ? "Column Level" : ""));
        					constraintDetails.appendChild(e);
        					e = document.createElement(namespace+"ALCConstraintName");
        					e.appendChild(document.createTextNode(column.getName()+constraintName));
        					constraintDetails.appendChild(e);
        					Element rangesCollection = null;
        					int rgCounter = 0;
        					for (Iterator itRanges = column.getAVTs().iterator(); itRanges.hasNext();) {
        					    AVT avt = (AVT) itRanges.next();
        					    if(rgCounter == 0){
        					    	rangesCollection  = document.createElement(namespace+"RangesCollection");
        					    	constraintDetails.appendChild(rangesCollection);
        					    }	
            					Element rangeDetails = document.createElement(namespace+"RangeDetails");
            					rangesCollection.appendChild(rangeDetails);
        					    e = document.createElement(namespace+"RangeBeginValue");
        					    e.appendChild(document.createTextNode(avt.getBeginValue()));
        					    rangeDetails.appendChild(e);
        					    e = document.createElement(namespace+"RangeEndValue");
        					    e.appendChild(document.createTextNode(avt.getEndValue()));
        					    rangeDetails.appendChild(e);
        					    e = document.createElement(namespace+"RangeShortDescription");
        					    e.appendChild(document.createTextNode(avt.getDescription()));
        					    rangeDetails.appendChild(e);
        					    rgCounter++;
        					}
        					Element vlCollection = null;
        					int vlCounter = 0;
        					if (column.getValueList() != null) {
        					    // Each value-list key is printed with its description from the
        					    // value list's description map.
        					    for (Iterator itVL = column.getValueIterator(); itVL.hasNext();) {
        					    	Object key = itVL.next();
        					    	String value = column.getValueList().getValuesDescriptionMap().get(key);
        					    	if (vlCounter == 0) {
        					    		vlCollection = document.createElement(namespace+"ValueListsCollection");
        					    		constraintDetails.appendChild(vlCollection);
        	    					}
        					    	Element vlDetails = document.createElement(namespace+"ValueListDetails");
        	    					vlCollection.appendChild(vlDetails);
        					    	e = document.createElement(namespace+"VLValue");
        	    				    e.appendChild(document.createTextNode(key.toString()));
        	    				    vlDetails.appendChild(e);
        	    				    e = document.createElement(namespace+"VLShortDescription");
        	    				    e.appendChild(document.createTextNode(value));
        	    				    vlDetails.appendChild(e);
        	    				    vlCounter++;
        					    }
        					}
        					if ( ccConstraint != null){
        					    Element ccCollection = document.createElement(namespace+"CheckConstraintsCollection");
        					    constraintDetails.appendChild(ccCollection);
        					    String generic = ccConstraint.getGenericConstraint();
        					    if (!generic.trim().equalsIgnoreCase("")) {
        					    	Element ccDetails = document.createElement(namespace+"CheckConstraintDetails");
        	    					ccCollection.appendChild(ccDetails);
        	    					Element ccText = document.createElement(namespace+"CheckConstraintText");
        	    					ccText.appendChild(document.createCDATASection(generic));
        	    					ccDetails.appendChild(ccText);
        	    					e = document.createElement(namespace+"DatabaseType");
        						    e.appendChild(document.createTextNode("Generic Constraint"));
        						    ccDetails.appendChild(e);
        	    				}	
        					    Object[] types = ccConstraint.getTypes();
        					    for (int i = 0; i < types.length; i++) {
        						RDBMSType rdbmsType = (RDBMSType) types[i];
        						String text;
        						// The implementation text is assigned inside the condition; null
        						// and whitespace-only texts are skipped.
        						if ((text = ccConstraint.getImplementationFor(rdbmsType)) != null && !text.trim().equalsIgnoreCase("") ) {
            						Element ccDetails = document.createElement(namespace+"CheckConstraintDetails");
            						ccCollection.appendChild(ccDetails);
            						Element ccText = document.createElement(namespace+"CheckConstraintText");
            						ccText.appendChild(document.createCDATASection(text));
            						ccDetails.appendChild(ccText);
            						e = document.createElement(namespace+"DatabaseType");
            					    e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType.getName() : ""));
            					    ccDetails.appendChild(e);
        						}
        					    }
        					}
        					columnConstraintsCounter++;	
    					}	
    				}
                }
                // Foreign keys go into this table's TableDetails, so each table carries its own
                // referring-to and referred-from lists.
                if(reportTemplate.isUseTableFKReferringTo()){
                	processFKeysReferTo(table, document, tableDetails, namespace);
                }
                if(reportTemplate.isUseTableFKReferredFrom()){
                	processFKeysReferFrom(table, document, tableDetails, namespace);
                }
			}
		}catch(ParserConfigurationException e){
			// Same failure rules as the single-table builder: null for a parser configuration
			// failure, null for anything else after logging.
			LOGGER.error("Exception during all tables report generation "+e);                       
		} catch (Exception e) {
			LOGGER.error("Exception during all tables report generation "+e.getMessage(),e);                    
			return null;
		}      
		return document;
	}

  /**
   * Writes one FKRFDetails element per association that the relational design's association set
   * returns for this container, and returns how many were written; the FKRFCollection wrapper is
   * created with the first one.
   */
  private int processFKeysReferFrom(FKContainer table, Document document, Element tableDetails, String namespace) {
    int fkCount = 0;
    Element e = null;
    Element fkCollection = null;
    // The container's design part is cast to RelationalDesign, so this works only for containers
    // that belong to a relational model.
    FKIndexAssociationSet set = ((RelationalDesign) table.getDesignPart()).getFKIndexAssociationSet();
    Iterator itFKTo = set.getAssociationsWith(table).iterator();
    while (itFKTo.hasNext()) {
      FKIndexAssociation fk = (FKIndexAssociation) itFKTo.next();

      if (fkCount == 0) {
        fkCollection = document.createElement(namespace+"FKRFCollection");
        tableDetails.appendChild(fkCollection);
      }

      Element fkDetails = document.createElement( namespace+"FKRFDetails" );
      fkCollection.appendChild(fkDetails);
      e = document.createElement( namespace+"FKName" );
      e.appendChild(document.createTextNode(fk.getName()));
      fkDetails.appendChild(e);
      e = document.createElement( namespace+"FKReferredFrom" );
      // The referring side is named by the container holding the key object.
      e.appendChild(document.createTextNode(fk.getContainerWithKeyObject().getName()));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKMandatory" );
      // Mandatory, transferable and arc membership each print "Y" or blank; FKInArc is "Y"
      // whenever the association belongs to an arc.
      e.appendChild(document.createTextNode(fk.isMandatory()?"Y":""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKTransferable"  );
      e.appendChild(document.createTextNode(fk.isTransferable()?"Y":""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKInArc" );
      e.appendChild(document.createTextNode(fk.getArc()!=null?"Y":""));
      fkDetails.appendChild(e);

      List rFKList = null;
      // The remote index may be missing; then no remote column names are collected and
      // FKColumnName stays empty.
      KeyObject ri = fk.getRemoteIndex();
      if (ri != null) {
        rFKList = Arrays.asList(ri.getElements()); // remote index elements
      }
      List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements()); // local fk index elements

      Map fkColumnsMap = new LinkedHashMap(); // map of local fk column references to corresponding remote index elements

      // Local and remote elements are paired by position, so the i-th local element maps to the
      // i-th remote element; the remote index must have at least as many elements as the local
      // one.
      for (int i=0;i<lFKList.size();i++) {
        FKElement localColumn = (FKElement)lFKList.get(i);
        FKElement remoteColumn = null;
        if (rFKList != null) // may be null if remote index is missing
          remoteColumn = (FKElement)rFKList.get(i);
        fkColumnsMap.put(localColumn, remoteColumn);
      }

      String columnsNames = "";
      String refColumnsNames = "";

      Iterator itFKColumns = fkColumnsMap.entrySet().iterator();
      while (itFKColumns.hasNext()) {
        Map.Entry pairs = (Map.Entry)itFKColumns.next();
        FKElement lColumn = (FKElement)pairs.getKey();
        FKElement rColumn = (FKElement)pairs.getValue();

        // Names are joined with a leading newline and trimmed afterwards: columns A and B build
        // newline, A, newline, B, which trim turns into A and B on two lines.
        if (lColumn != null)
          columnsNames+="\n"+lColumn.getName();
        if (rColumn != null)
          refColumnsNames+="\n"+rColumn.getName();
      }

      e = document.createElement( namespace+"FKColumnName" );
      // Reversed relative to processFKeysReferTo: here FKColumnName lists the remote index's
      // columns and FKReferredColumnName the local foreign-key columns.
      e.appendChild(document.createTextNode(refColumnsNames.trim()));
      fkDetails.appendChild(e);
      e = document.createElement( namespace+"FKReferredColumnName" );
      e.appendChild(document.createTextNode(columnsNames.trim()));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKDeleteRule" );
      // The delete rule NO ACTION prints blank; any other rule, such as CASCADE, prints as stored.
      e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
      fkDetails.appendChild(e);

      fkCount++;
    }
    // Count of associations written; no caller in this class reads it.
    return fkCount;
  }

  /**
   * Writes one FKRTDetails element per foreign-key association of this container, then one per
   * implied foreign key from getImpliedFKeys. It returns the number of real associations only,
   * because implied keys do not increase fkCount.
   */
  private int processFKeysReferTo(FKContainer table, Document document, Element tableDetails, String namespace) {
    int fkCount = 0;
    Element e = null;
    Element fkCollection = null;
    // The container's own association list, where this container holds the foreign-key columns.
    Iterator itFKFrom = table.getFKAssociationsList().iterator();
    while (itFKFrom.hasNext()) {
      FKIndexAssociation fk = (FKIndexAssociation) itFKFrom.next();

      if (fkCount == 0) {
        fkCollection = document.createElement(namespace+"FKRTCollection");
        tableDetails.appendChild(fkCollection);
      }

      KeyObject ri = fk.getRemoteIndex();
      if (ri == null) { // other than table no remote index is present, remote text can be obtained using getReferredTableLongName and getReferredColumnNames methods

        // Without a remote index only name, referred table, local columns and referred column
        // names are written; mandatory, transferable, arc and delete-rule elements are absent from
        // these rows.
        Element fkDetails = document.createElement( namespace+"FKRTDetails" );
        fkCollection.appendChild(fkDetails);

        e = document.createElement( namespace+"FKName" );
        e.appendChild(document.createTextNode(fk.getName()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKReferringTo" );
        e.appendChild(document.createTextNode(fk.getReferredTableLongName()));
        fkDetails.appendChild(e);

        // Referred columns arrive as one comma-separated string and commas become newlines, so
        // "ID,CODE" prints as ID and CODE on two lines; spaces around names are not trimmed.
        String rFKList = fk.getReferredColumnNames();

        String columnsNames = "";
        // Local foreign-key columns are joined with newlines and trimmed, as in
        // processFKeysReferFrom.
        Iterator itFKColumns = Arrays.asList(fk.getLocalFKIndex().getElements()).iterator();

        while (itFKColumns.hasNext()) {
          FKElement lColumn = (FKElement)itFKColumns.next();

          if (lColumn != null)
            columnsNames+="\n"+lColumn.getName();
        }

        e = document.createElement( namespace+"FKColumnName" );
        e.appendChild(document.createTextNode(columnsNames.trim()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKReferredColumnName" );
        e.appendChild(document.createTextNode(rFKList.replaceAll(",","\n")));
        fkDetails.appendChild(e);
      }
      else { // remote index is present

        Element fkDetails = document.createElement( namespace+"FKRTDetails" );
        fkCollection.appendChild(fkDetails);

        e = document.createElement( namespace+"FKName" );
        e.appendChild(document.createTextNode(fk.getName()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKReferringTo" );
        // The referred table is printed with getName here, while the branch without a remote index
        // prints the referred table's long name.
        e.appendChild(document.createTextNode(fk.getRemoteTable().getName()));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKMandatory" );
        e.appendChild(document.createTextNode(fk.isMandatory()?"Y":""));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKTransferable"  );
        e.appendChild(document.createTextNode(fk.isTransferable()?"Y":""));
        fkDetails.appendChild(e);

        e = document.createElement( namespace+"FKInArc" );
        e.appendChild(document.createTextNode(fk.getArc()!=null?"Y":""));
        fkDetails.appendChild(e);

        List rFKList = Arrays.asList(ri.getElements()); // remote index elements
        List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements()); // local fk index elements

        Map fkColumnsMap = new LinkedHashMap(); // map of local fk column references to corresponding remote index elements

        // Positional pairing as in processFKeysReferFrom, but here FKColumnName holds this
        // container's columns and FKReferredColumnName the remote key columns.
        for (int i=0;i<lFKList.size();i++) {
          FKElement localColumn = (FKElement)lFKList.get(i);
          FKElement remoteColumn = null;
          if (rFKList != null) // should be defined
            remoteColumn = (FKElement)rFKList.get(i);
          fkColumnsMap.put(localColumn, remoteColumn);
        }

        String columnsNames = "";
        String refColumnsNames = "";

        Iterator itFKColumns = fkColumnsMap.entrySet().iterator();
        while (itFKColumns.hasNext()) {
          Map.Entry pairs = (Map.Entry)itFKColumns.next();
          FKElement lColumn = (FKElement)pairs.getKey();
          FKElement rColumn = (FKElement)pairs.getValue();

          if (lColumn != null)
            columnsNames+="\n"+lColumn.getName();
          if (rColumn != null)
            refColumnsNames+="\n"+rColumn.getName();
        }

        e = document.createElement( namespace+"FKColumnName" );
        e.appendChild(document.createTextNode(columnsNames.trim()));
        fkDetails.appendChild(e);
        e = document.createElement( namespace+"FKReferredColumnName" );
        e.appendChild(document.createTextNode(refColumnsNames.trim()));
        fkDetails.appendChild(e);

        // NO ACTION again prints blank and other delete rules print as stored.
        e = document.createElement( namespace+"FKDeleteRule" );
        e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
        fkDetails.appendChild(e);
      }
      // Counted after both branches, so associations with and without a remote index each add one.
      fkCount++;
    }
/* Implied foreign keys */
    for (Join join:table.getImpliedFKeys()) {
      if (fkCollection == null) { // no other relationships present -> need to create RT container
        fkCollection = document.createElement(namespace+"FKRTCollection");
        tableDetails.appendChild(fkCollection);
      }
      Element fkDetails = document.createElement( namespace+"FKRTDetails" );
      fkCollection.appendChild(fkDetails);

      e = document.createElement( namespace+"FKName" );
      // Implied keys come from the container's joins; the name cell is the text "implied Fkey -
      // source:" followed by a newline and the join's formatted discovery source.
      String nameText = "implied Fkey - source:\n";
      nameText += join.getFormattedDiscoverySource();
      e.appendChild(document.createTextNode(nameText));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKReferringTo" );
      // The referred table is the join's referenced table long name.
      e.appendChild(document.createTextNode(join.getRefTableLongName()));
      fkDetails.appendChild(e);

      // Flags and delete rule are written empty so implied rows carry the same element set as real
      // rows that have a remote index.
      e = document.createElement( namespace+"FKMandatory" );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKTransferable"  );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKInArc" );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);

      // Column names come from the join as single strings and are only trimmed, not split or
      // joined.
      String columnsNames = join.getColumnName();
      String refColumnsNames = join.getRefColumnName();

      e = document.createElement( namespace+"FKColumnName" );
      e.appendChild(document.createTextNode(columnsNames.trim()));
      fkDetails.appendChild(e);
      e = document.createElement( namespace+"FKReferredColumnName" );
      e.appendChild(document.createTextNode(refColumnsNames.trim()));
      fkDetails.appendChild(e);

      e = document.createElement( namespace+"FKDeleteRule" );
      e.appendChild(document.createTextNode(""));
      fkDetails.appendChild(e);
    }
/* end of Implied foreign keys */

    return fkCount;
  }
    
    
    /**
     * Builds the single collection-type report: header, optional description and notes, the type's
     * name, kind, maximum element count and element data type, and, when the template asks, every
     * table column in every relational design that uses this type.
     */
    private Document gatherSingleCollectionTypeData(DesignPart model,
                                     StandardReportTemplate reportTemplate,
                                     List collectionTypes) {
        Document document = null;
		try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();        

			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/collectiontype","osdmSingleCollectionType:CollectionType");
			document.appendChild(rootElement);
            
			final String namespace = "osdmSingleCollectionType:";
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);
            // Design and model are used here without a null test, so both must be set.
            Element e = document.createElement(namespace + "DesignName");
            e.appendChild(document.createTextNode(design.getName()));
            rootElement.appendChild(e);
            e = document.createElement(namespace + "VersionDate");
            e.appendChild(document.createTextNode(dateFormat.format(new Date())));
            rootElement.appendChild(e);
            Iterator descriptionNotesIterator = null;
            String designComment = design.getComment(); 
            if(designComment != "" && designComment != null) {
                Element versionCommentElement = document.createElement(namespace + "VersionComment");
                versionCommentElement.appendChild(document.createCDATASection(designComment));
                rootElement.appendChild(versionCommentElement);
            }
            e = document.createElement(namespace + "ModelName");
            e.appendChild(document.createTextNode(model.getName()));
            rootElement.appendChild(e);
            
                    // Only the first list element is reported; createReport sends a one-element
                    // list here.
                    CollectionType collectionType = (CollectionType)collectionTypes.get(0);
                    if (reportTemplate.isUseDescriptionInfo()) {
                        String description = "";
                        if(collectionType.getComment() != null && !collectionType.getComment().equals(""))
                            description = collectionType.getComment();
                        else
                            description = collectionType.getCommentInRDBMS();
                        String notes = collectionType.getNotes();
                        // DescriptionNotes is written when either a description or notes exist,
                        // and each child appears only for the part that is present.
                        if(description != "" && description != null || notes != "" && notes != null) {
                            Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
                            if(description != "" && description != null) {
                                Element descriptionElement = document.createElement(namespace + "Description");
                                descriptionElement.appendChild(document.createCDATASection(description));
                                descriptionNotesElement.appendChild(descriptionElement);
                            }
                            if(notes != "" && notes != null) {
                                Element notesElement = document.createElement(namespace + "Notes");
                                notesElement.appendChild(document.createCDATASection(notes));
                                descriptionNotesElement.appendChild(notesElement);
                            }
                            rootElement.appendChild(descriptionNotesElement);
                        }
                    }
                    
                    e = document.createElement(namespace + "CTName");
                    e.appendChild(document.createTextNode(collectionType.getLongName()));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTType");
                    e.appendChild(document.createTextNode(collectionType.getType()));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTMaxElements");
                    // Maximum element count printed as a plain decimal integer, e.g. 100.
                    e.appendChild(document.createTextNode((Integer.valueOf(collectionType.getMaxElement())).toString()));
                    rootElement.appendChild(e);
                    String dataType = "";
                    String dataTypeKind = "";
                    String domainName = "";
                    // The element type decides the cells: a domain gives its logical type with
                    // sizes and its name, a logical type gives sizes read from the collection's
                    // element type, and distinct, structured or collection element types set only
                    // the kind, leaving the data-type text empty.
                    DesignObject dtType = collectionType.getDataType();
                    if(dtType instanceof Domain) {
                        dataTypeKind = "DOM";
                        Domain dom = (Domain)dtType;
                        domainName = dom.getName();
                        dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                        //Check if we have only "Unknown"
                        domainName = domainName.replace("Unknown", "");
                        domainName = domainName.replace("unknown", "");
                        domainName = domainName.replace("UNKNOWN", "");
                    }
                    else if(dtType instanceof LogicalDatatype) {
                        dataTypeKind = "LT";
                        LogicalDatatype lt = (LogicalDatatype)dtType;
                        // getSizePrecisionScale reads sizes only from a Column, Domain or
                        // TypeElement; for any other element-type object it returns the bare
                        // logical type name.
                        dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                    }
                    else if(dtType instanceof DistinctType)
                        dataTypeKind = "DT";
                    else if(dtType instanceof StructuredType)
                        dataTypeKind = "ST";
                    else if(dtType instanceof CollectionType)
                        dataTypeKind = "CT";
                    // Data type, kind code and domain name are always written, possibly empty, so
                    // the stylesheet can rely on them.
                    e = document.createElement(namespace + "CTDataType");
                    e.appendChild(document.createTextNode(dataType));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTDataTypeKind");
                    e.appendChild(document.createTextNode(dataTypeKind));
                    rootElement.appendChild(e);
                    e = document.createElement(namespace + "CTDomainName");
                    e.appendChild(document.createTextNode(domainName));
                    rootElement.appendChild(e);
                    
                    // Usage scan: every column of every table in every relational design is tested
                    // for use 4 and for the same collection type object by identity.
                    boolean create_header = true;
                    Element tablesCollection = null;
                    ArrayList modelUsedNames = new ArrayList();
                    ArrayList tableUsedNames = new ArrayList();
                    if (reportTemplate.isUseCTUsedInTables()) {
                        RelationalDesignSet rds = design.getRelationalDesigns();
                        for(Iterator it = rds.iterator(); it.hasNext(); ) {
                            RelationalDesign rd = (RelationalDesign)it.next();
                            for(Iterator itAllTables = rd.getTableSet().iterator(); itAllTables.hasNext(); ) {
                                Table table = (Table)itAllTables.next();
                                for(Iterator itAllColumns = (Arrays.asList(table.getElements())).iterator(); itAllColumns.hasNext(); ) {
                                    Column column = (Column)itAllColumns.next();
                                    if(column.getUse() == 4 &&
                                       column.getCollectionType() == collectionType) {
                                        if(create_header) {
                                            tablesCollection = document.createElement(namespace + "TablesCollection");
                                            rootElement.appendChild(tablesCollection);
                                            create_header = false;
                                        }
                                        Element tableDetails = document.createElement(namespace + "TableDetails");
                                        tablesCollection.appendChild(tableDetails);
                                        
                                        // Model and table names print only on their first row of
                                        // the scan: a type used by columns A and B of table T in
                                        // model M gives rows M, T, A and blank, blank, B.
                                        boolean modelNameUsed = false;
                                        String cName = rd.getName();
                                        for(Iterator itNames = modelUsedNames.iterator(); itNames.hasNext(); ) {
                                            String name = (String)itNames.next();
                                            if(name.equals(cName)) {
                                                modelNameUsed = true;
                                                break;
                                            }
                                        }
                                        if(!modelNameUsed)
                                            modelUsedNames.add(cName);
                                        boolean tableNameUsed = false;
                                        // Table names are compared by long name against all tables
                                        // already printed in this scan.
                                        String tName = table.getLongName();
                                        for(Iterator itTNames = tableUsedNames.iterator(); itTNames.hasNext(); ) {
                                            String name = (String)itTNames.next();
                                            if(name.equals(tName)) {
                                                tableNameUsed = true;
                                                break;
                                            }
                                        }
                                        if(!tableNameUsed)
                                            tableUsedNames.add(tName);
                                            
                                        e = document.createElement(namespace + "ModelName");
                                        e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName()));
                                        tableDetails.appendChild(e);
                                        e = document.createElement(namespace + "TableName");
                                        e.appendChild(document.createTextNode(tableNameUsed ? "" : table.getLongName()));
                                        tableDetails.appendChild(e);
                                        e = document.createElement(namespace + "ColumnName");
                                        e.appendChild(document.createTextNode(column.getName()));
                                        tableDetails.appendChild(e);           
                                    }
                                }
                            }
                        }
                    }
        } catch (ParserConfigurationException pce) {
            // Parser configuration failures return the still-null document; other failures are
            // logged with their stack trace and return null.
            LOGGER.error("Exception during single collection type report generation " + pce);
        } catch (Exception ex) {
            LOGGER.error("Exception during single collection type report generation " + ex.getMessage(), ex);
            return null;
        }
        return document;
    }

    /**
     * Builds the report for many collection types: header with page-break flag and, when a model
     * is given, design details, then one CTDetails element per type in name order with the same
     * content as the single-type report.
     */
    private Document gatherAllCollectionTypesData(DesignPart model,
                                     StandardReportTemplate reportTemplate,
                                     List collectionTypes) {

        Document document = null;
		try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();        

			Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/collectiontypes","osdmAllCollectionTypes:CollectionTypes");
			document.appendChild(rootElement);
			
			final String namespace = "osdmAllCollectionTypes:";
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);
            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true":"false"));
            rootElement.appendChild(usePageBreaks);
            
            Element e = null;
            Iterator descriptionNotesIterator = null;
            Iterator relationalDesignsIterator = null;
            if(model != null) {
                e = document.createElement(namespace + "DesignName");
                e.appendChild(document.createTextNode(design.getName()));
                rootElement.appendChild(e);
                e = document.createElement(namespace + "VersionDate");
                e.appendChild(document.createTextNode(dateFormat.format(new Date())));
                rootElement.appendChild(e);
                descriptionNotesIterator = null;
                String designComment = design.getComment(); 
                if(designComment != "" && designComment != null) {
                    Element versionCommentElement = document.createElement(namespace + "VersionComment");
                    versionCommentElement.appendChild(document.createCDATASection(designComment));
                    rootElement.appendChild(versionCommentElement);
                }
                e = document.createElement(namespace + "ModelName");
                e.appendChild(document.createTextNode(model.getName()));
                rootElement.appendChild(e);
                // Stored only when a model exists; the usage scan later replaces it with a fresh
                // iterator from the design before each type.
                relationalDesignsIterator = design.getRelationalDesigns().iterator();
            }
            
            Element ctCollection = document.createElement(namespace + "CTCollection");
            rootElement.appendChild(ctCollection);
            
            List currentObjectsList = new ArrayList();
            // A non-empty list is used and sorted in place; an empty one is replaced by every
            // collection type of the design's data-types design.
            if(collectionTypes.size() > 0)
                currentObjectsList = collectionTypes;
            else {
                for(Iterator it = design.getDataTypesDesign().getCollectionTypeSet().iterator();
                      it.hasNext(); ) {
                    currentObjectsList.add(it.next());
                }
            }
            Collections.sort(currentObjectsList, new ObjectsComparator());
            Iterator it = currentObjectsList.iterator();
            for ( ; it.hasNext(); ) {
                CollectionType collectionType = (CollectionType) it.next();
                Element ctDetails = document.createElement(namespace + "CTDetails");
                ctCollection.appendChild(ctDetails);
                // Description and notes per type, under the same either-or rule as the single-type
                // report.
                if (reportTemplate.isUseDescriptionInfo()) {
                    String description = "";
                    if(collectionType.getComment() != null && !collectionType.getComment().equals(""))
                        description = collectionType.getComment();
                    else
                        description = collectionType.getCommentInRDBMS();
                    String notes = collectionType.getNotes();
                    if(description != "" && description != null || notes != "" && notes != null) {
                        Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
                        if(description != "" && description != null) {
                            Element descriptionElement = document.createElement(namespace + "Description");
                            descriptionElement.appendChild(document.createCDATASection(description));
                            descriptionNotesElement.appendChild(descriptionElement);
                        }
                        if(notes != "" && notes != null) {
                            Element notesElement = document.createElement(namespace + "Notes");
                            notesElement.appendChild(document.createCDATASection(notes));
                            descriptionNotesElement.appendChild(notesElement);
                        }
                        ctDetails.appendChild(descriptionNotesElement);
                    }
                }
                    
                e = document.createElement(namespace + "CTName");
                e.appendChild(document.createTextNode(collectionType.getLongName()));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTType");
                e.appendChild(document.createTextNode(collectionType.getType()));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTMaxElements");
                e.appendChild(document.createTextNode((Integer.valueOf(collectionType.getMaxElement())).toString()));
                ctDetails.appendChild(e);
                String dataType = "";
                String dataTypeKind = "";
                String domainName = "";
                // Element-type cells follow the single-type rules: domain, logical type, or kind
                // code only.
                DesignObject dtType = collectionType.getDataType();
                if(dtType instanceof Domain) {
                    dataTypeKind = "DOM";
                    Domain dom = (Domain)dtType;
                    domainName = dom.getName();
                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    //Check if we have only "Unknown"
                    domainName = domainName.replace("Unknown", "");
                    domainName = domainName.replace("unknown", "");
                    domainName = domainName.replace("UNKNOWN", "");
                }
                else if(dtType instanceof LogicalDatatype) {
                    dataTypeKind = "LT";
                    LogicalDatatype lt = (LogicalDatatype)dtType;
                    dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                }
                else if(dtType instanceof DistinctType)
                    dataTypeKind = "DT";
                else if(dtType instanceof StructuredType)
                    dataTypeKind = "ST";
                else if(dtType instanceof CollectionType)
                    dataTypeKind = "CT";
                e = document.createElement(namespace + "CTDataType");
                e.appendChild(document.createTextNode(dataType));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTDataTypeKind");
                e.appendChild(document.createTextNode(dataTypeKind));
                ctDetails.appendChild(e);
                e = document.createElement(namespace + "CTDomainName");
                e.appendChild(document.createTextNode(domainName));
                ctDetails.appendChild(e);
                
                // Used-name lists are recreated for each type, so model and table names print
                // again on the first row of each type's usage list.
                boolean create_header = true;
                Element tablesCollection = null;
                ArrayList modelUsedNames = new ArrayList();
                ArrayList tableUsedNames = new ArrayList();
                if (reportTemplate.isUseCTUsedInTables()) {
                    // each collection type scans all relational designs from the start
                    if(design != null)
                        relationalDesignsIterator = design.getRelationalDesigns().iterator();
                    // The scan consumes the iterator completely, which is why it is replaced for
                    // every type; without that the second type would find no designs left.
                    while(relationalDesignsIterator.hasNext()) {
                        RelationalDesign rd = (RelationalDesign)relationalDesignsIterator.next();
                        for(Iterator itAllTables = rd.getTableSet().iterator(); itAllTables.hasNext(); ) {
                            Table table = (Table)itAllTables.next();
                            for(Iterator itAllColumns = (Arrays.asList(table.getElements())).iterator(); itAllColumns.hasNext(); ) {
                                Column column = (Column)itAllColumns.next();
                                if(column.getUse() == 4 &&
                                   column.getCollectionType() == collectionType) {
                                    if(create_header) {
                                        tablesCollection = document.createElement(namespace + "TablesCollection");
                                        ctDetails.appendChild(tablesCollection);
                                        create_header = false;
                                    }
                                    Element tableDetails = document.createElement(namespace + "TableDetails");
                                    tablesCollection.appendChild(tableDetails);
                                    
                                    boolean modelNameUsed = false;
                                    String cName = rd.getName();
                                    for(Iterator itNames = modelUsedNames.iterator(); itNames.hasNext(); ) {
                                        String name = (String)itNames.next();
                                        if(name.equals(cName)) {
                                            modelNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!modelNameUsed)
                                        modelUsedNames.add(cName);
                                    boolean tableNameUsed = false;
                                    String tName = table.getLongName();
                                    for(Iterator itTNames = tableUsedNames.iterator(); itTNames.hasNext(); ) {
                                        String name = (String)itTNames.next();
                                        if(name.equals(tName)) {
                                            tableNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!tableNameUsed)
                                        tableUsedNames.add(tName);
                                        
                                    e = document.createElement(namespace + "ModelName");
                                    e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName()));
                                    tableDetails.appendChild(e);
                                    e = document.createElement(namespace + "TableName");
                                    e.appendChild(document.createTextNode(tableNameUsed ? "" : table.getLongName()));
                                    tableDetails.appendChild(e);
                                    e = document.createElement(namespace + "ColumnName");
                                    e.appendChild(document.createTextNode(column.getName()));
                                    tableDetails.appendChild(e);           
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException pce) {
            LOGGER.error("Exception during all collection type report generation " + pce);
        } catch (Exception ex) {
            LOGGER.error("Exception during all collection type report generation " + ex.getMessage(), ex);
            return null;
        }
        return document;
    }

    /**
     * Builds the single structured-type report: header, the type's name and supertype, optional
     * description and notes, attribute list, attributes with comments or notes, methods with
     * parameters, and the table columns in every relational design that use the type.
     */
    private Document gatherSingleStructuredTypeData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes) {
          Document document = null;
          try{
              DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
              builderFactory.setNamespaceAware(true);
              DocumentBuilder builder;

              builder = builderFactory.newDocumentBuilder();
              document = builder.newDocument();
              Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/structuredtype", "osdmSingleStructuredType:StructuredType");
              document.appendChild(rootElement);
              
              String namespace = "osdmSingleStructuredType:";
              Element rCaption = document.createElement(namespace + "ReportCaption");
               
              rCaption.appendChild(document.createTextNode(reportCaption));
              rootElement.appendChild(rCaption);

              Element rCompanyName = document.createElement(namespace + "CompanyName");

              rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
              rootElement.appendChild(rCompanyName);

              Element e = document.createElement(namespace + "DesignName");
              e.appendChild(document.createTextNode(design.getName()));
              rootElement.appendChild(e);

              e = document.createElement(namespace + "VersionDate");
              e.appendChild(document.createTextNode(dateFormat.format(new Date()))); 
              rootElement.appendChild(e);

              Iterator descriptionNotesIterator = null;
              String designComment = design.getComment();
              if(designComment != "" && designComment != null){
                  Element VersionCommentElement = document.createElement(namespace + "VersionComment");
                  VersionCommentElement.appendChild(document.createCDATASection(designComment));
                  rootElement.appendChild(VersionCommentElement);
              }
             
              e = document.createElement(namespace + "ModelName");
              e.appendChild(document.createTextNode(model.getName()));
              rootElement.appendChild(e);

              // Only the first list element is reported.
              StructuredType structuredType = (StructuredType)structuredTypes.get(0); 
              e = document.createElement(namespace + "STName");
              e.appendChild(document.createTextNode(structuredType.getLongName()));
              rootElement.appendChild(e);

              e = document.createElement(namespace + "STSuperType");
              // The supertype cell holds the parent type's name, or is empty for a type without a
              // parent.
              e.appendChild(document.createTextNode(structuredType.getParentType()!=null?structuredType.getParentType().getName():""));
              rootElement.appendChild(e);

              if(reportTemplate.isUseDescriptionInfo()){
                  String description = "";
                  if(structuredType.getComment() != null && !structuredType.getComment().equals("")){
                      description = structuredType.getComment();
                  }
                  else{
                      description = structuredType.getCommentInRDBMS();
                  }
                  String notes = structuredType.getNotes();
                  // DescriptionNotes appears when a description or notes exist; each child only
                  // for the part present.
                  if(((description != "" && description != null)) || notes != "" && notes != null){
                      Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
                      if(description != "" && description != null){
                          Element descriptionElement = document.createElement(namespace + "Description");
                          descriptionElement.appendChild(document.createCDATASection(description));
                          descriptionNotesElement.appendChild(descriptionElement);                          
                      }
                      if(notes != "" && notes != null){
                          Element notesElement = document.createElement(namespace + "Notes");
                          notesElement.appendChild(document.createCDATASection(notes));
                          descriptionNotesElement.appendChild(notesElement);
                      }
                      rootElement.appendChild(descriptionNotesElement);
                   }

              }
              // Attribute list: sequence numbers follow iteration order starting at 1 rather than
              // a stored position.
              if(reportTemplate.isUseSTAttributes()){
                  int attrCount = 0;
                  Element attributesCollection = null;

                  
                  Iterator atrributesIterator = Arrays.asList(structuredType.getElements()).iterator();
                  while (atrributesIterator.hasNext()) { 
                      TypeElement attribute = (TypeElement) atrributesIterator.next();
                      if(attrCount == 0){
                         attributesCollection = document.createElement(namespace + "AttributesCollection");
                         rootElement.appendChild(attributesCollection);
                      }
                      Element attributeDetails = document.createElement(namespace + "AttributeDetails");
                      attributesCollection.appendChild(attributeDetails);

                      e = document.createElement(namespace + "Sequence");
                      e.appendChild(document.createTextNode(Integer.valueOf(attrCount+1).toString()));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "AttributeName");
                      e.appendChild(document.createTextNode(attribute.getName()));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "M");
                      e.appendChild(document.createTextNode(attribute.isMandatory()?"Y":""));
                      attributeDetails.appendChild(e);

                      String dataType = "";
                      String dataTypeKind = "";
                      String domainName = "";
                      // The attribute's type object decides the cells: a domain gives its logical
                      // type with sizes and its name, a logical type gives sizes read from the
                      // attribute itself, other kinds set only the kind code.
                      DesignObject dtType = attribute.getType();
                        
                      if (dtType instanceof Domain) {
                         dataTypeKind = "DOM";
                         Domain dom = attribute.getDomain();
                         // The domain name is read from the type object, while the sizes come from
                         // the domain returned by getDomain.
                         domainName = attribute.getType().getName();

                         dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                         // not needed indication of unknown type
                         domainName = domainName.replace("Unknown","");
                         domainName = domainName.replace("unknown","");
                         domainName = domainName.replace("UNKNOWN","");
                      } else if (dtType instanceof LogicalDatatype) {
                         dataTypeKind = "LT";
                         // The TypeElement branch of getSizePrecisionScale turns integer precision
                         // and scale into text, so zeros drop out: VARCHAR with size 30 and
                         // precision 0 prints "VARCHAR (30) ".
                         dataType = getSizePrecisionScale(attribute, attribute.getType().getName());
                      } else if (dtType instanceof DistinctType) {
                         dataTypeKind = "DT";
                      } else if (dtType instanceof StructuredType) {
                         dataTypeKind = "ST";
                      } else if (dtType instanceof CollectionType) {
                         dataTypeKind = "CT";
                      }

                      e = document.createElement(namespace + "DataType");
                      e.appendChild(document.createTextNode(dataType));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "DataTypeKind");
                      e.appendChild(document.createTextNode(dataTypeKind));
                      attributeDetails.appendChild(e);

                      e = document.createElement(namespace + "DomainName");
                      e.appendChild(document.createTextNode(domainName));
                      attributeDetails.appendChild(e);
   
                      attrCount = attrCount + 1;
                  }
              } 
              // The comments section lists only attributes with a description or notes and numbers
              // them 1, 2, ... in the order written, so its numbers can differ from the attribute
              // list above.
              if(reportTemplate.isUseSTAttributesComments()){
                  int attributeCommentsCounter = 0;
                  Element attributesCommentsCollection = null;
                
                  // This section walks getAttributesList, while the attribute list above walks
                  // getElements.
                  Iterator atrributesIterator = structuredType.getAttributesList().iterator();
                  while (atrributesIterator.hasNext()) { 
                      TypeElement attribute = (TypeElement) atrributesIterator.next();
                      String attributeDescription = "";
                      if(attribute.getComment() != null && !attribute.getComment().equals("")){
                          attributeDescription = attribute.getComment();
                      }
                      else{
                          attributeDescription = attribute.getCommentInRDBMS();
                      }

                      String attributeNotes = attribute.getNotes();
                      if(((attributeDescription != null && !attributeDescription.equals("")) || (attributeNotes != null && !attributeNotes.equals("")))){
                          if(attributeCommentsCounter == 0){
                              attributesCommentsCollection = document.createElement(namespace + "AttributesCommentsCollection");
                              rootElement.appendChild(attributesCommentsCollection);
                          }
                          Element attributeCommentsDetails = document.createElement(namespace + "AttributeCommentsDetails");
                          attributesCommentsCollection.appendChild(attributeCommentsDetails);
                
                          e = document.createElement(namespace + "AttributeCommentsSequence");
                          e.appendChild(document.createTextNode(Integer.valueOf(attributeCommentsCounter+1).toString()));
                          attributeCommentsDetails.appendChild(e);

                          e = document.createElement(namespace + "AttributeCommentsName");
                          e.appendChild(document.createTextNode(attribute.getName()));
                          attributeCommentsDetails.appendChild(e);
                          
                          Element columnDescriptionElement = document.createElement(namespace + "AttributeDescription");
                          columnDescriptionElement.appendChild(document.createCDATASection(attributeDescription));
                          attributeCommentsDetails.appendChild(columnDescriptionElement);

                          Element attributeNotesElement = document.createElement(namespace + "AttributeNotes");     
                          Element attributeNotesDetailsElement = document.createElement(namespace + "AttributeNotesDetails");
                          
                          Element attributeNotesRowElement = null;
                          // Notes are split on line feeds into one AttributeNoteRow each, so two
                          // lines give two rows; null notes give no pieces and fall through to the
                          // single empty row below.
                          descriptionNotesIterator = Arrays.asList(attributeNotes != null ? attributeNotes.split("\\n") : new String[0]).iterator();
                          while (descriptionNotesIterator.hasNext()){
                              String s = (String)descriptionNotesIterator.next();
                              attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                              attributeNotesRowElement.appendChild(document.createTextNode(s));
                              attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                          }
                          // At least one note row is always written, so AttributeNotesDetails is
                          // never empty.
                          if(attributeNotesRowElement == null){
                              attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                              attributeNotesRowElement.appendChild(document.createTextNode(""));
                              attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                          }

                          attributeNotesElement.appendChild(attributeNotesDetailsElement);
                          attributeCommentsDetails.appendChild(attributeNotesElement);

                          attributeCommentsCounter = attributeCommentsCounter + 1;                      
                      }
                 }
              }
              // methods 
              if(reportTemplate.isUseSTMethods()){
                  // Methods are numbered in list order; each shows constructor and overriding
                  // flags, the overridden method's name and the return value's data type, blank
                  // when absent.
                  int methodsCounter = 0;
                  Element methodsCollection = null;
                  Iterator methodsIterator = structuredType.getMethodsList().iterator();
                  while (methodsIterator.hasNext()) { 
                      Method method = (Method) methodsIterator.next();

                      if(methodsCounter == 0){
                          methodsCollection = document.createElement(namespace + "MethodsCollection");
                          rootElement.appendChild(methodsCollection);
                      }

                      Element methodDetails = document.createElement(namespace + "MethodDetails");
                      methodsCollection.appendChild(methodDetails);

                      e = document.createElement(namespace + "MethodSequence");
                      e.appendChild(document.createTextNode(Integer.valueOf(methodsCounter+1).toString()));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodName");
                      e.appendChild(document.createTextNode(method.getName()));
                      methodDetails.appendChild(e);
                      
                      e = document.createElement(namespace + "MethodConstructor");
                      e.appendChild(document.createTextNode(method.isConstructor()?"Y":""));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodOverriding");
                      e.appendChild(document.createTextNode(method.isOverriding()?"Y":""));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodOverridenMethod");
                      e.appendChild(document.createTextNode(method.getOverridedMethod()!=null?method.getOverridedMethod().getName():""));
                      methodDetails.appendChild(e);

                      e = document.createElement(namespace + "MethodReturnValue");
                      e.appendChild(document.createTextNode(method.getReturnValue()!=null?method.getReturnValue().getDataType():""));
                      methodDetails.appendChild(e);

                      // The parameters wrapper appears only for methods with at least one
                      // parameter; each parameter shows name and data type.
                      int paramCounter = 0;
                      Element methodsParamsCollection = null;
                      Iterator pIterator = method.getParameters().iterator();
                      while (pIterator.hasNext()) { 
                          MethodParam param = (MethodParam) pIterator.next();
                          if(paramCounter == 0){
                              methodsParamsCollection = document.createElement(namespace + "MethodParametersCollection");
                              methodDetails.appendChild(methodsParamsCollection);
                          }
                          Element methodParamsDetails = document.createElement(namespace + "MethodParameterDetails");
                          methodsParamsCollection.appendChild(methodParamsDetails);
                        
                          e = document.createElement(namespace + "ParameterName");
                          e.appendChild(document.createTextNode(param.getName()));
                          methodParamsDetails.appendChild(e);

                          e = document.createElement(namespace + "ParameterType");
                          e.appendChild(document.createTextNode(param.getDataType()));
                          methodParamsDetails.appendChild(e);

                          paramCounter = paramCounter +1;                          
                      }

                      methodsCounter = methodsCounter + 1;
                  }
              }

              // tables where the st is used
              boolean create_header = true;
              // Usage scan over all relational designs, matching use 3 and the same structured
              // type object by identity; model and table names print only on their first row.
              Element tablesCollection = null;
              ArrayList modelUsedNames = new ArrayList();
              ArrayList tableUsedNames = new ArrayList();

              if(reportTemplate.isUseSTUsedInTables()){
                  RelationalDesignSet rds = design.getRelationalDesigns();
                  Iterator it = rds.iterator();
                  while(it.hasNext()){
                      RelationalDesign rd = (RelationalDesign) it.next();
                      Iterator itAllTables = rd.getTableSet().iterator();
                      while (itAllTables.hasNext()){
                          Table table = (Table) itAllTables.next();
                          Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
                          while (itAllColumns.hasNext()){
                              Column column = (Column) itAllColumns.next();
                              if (column.getUse()==3) {
                                  if(column.getStructuredType() == structuredType){
                                      if(create_header){
                                          tablesCollection = document.createElement(namespace + "TablesCollection");
                                          rootElement.appendChild(tablesCollection);
                                          create_header = false;
                                      }

                                      Element tableDetails = document.createElement(namespace + "TableDetails");
                                      tablesCollection.appendChild(tableDetails);

                                      boolean modelNameUsed = false;
                                      String cName = rd.getName();
                                      Iterator itNames = modelUsedNames.iterator();
                                      while (itNames.hasNext()){
                                          String name = (String)itNames.next();
                                          if(name.equals(cName)){
                                              modelNameUsed = true;
                                              break;
                                          }
                                      }
                                      if(!modelNameUsed){
                                          modelUsedNames.add(cName);
                                      }

                                      boolean tableNameUsed = false;
                                      String tName = table.getLongName();
                                      Iterator itTNames = tableUsedNames.iterator();
                                      while (itTNames.hasNext()){
                                          String name = (String)itTNames.next();
                                          if(name.equals(tName)){
                                              tableNameUsed = true;
                                              break;
                                          }
                                      }
                                      if(!tableNameUsed){
                                          tableUsedNames.add(tName);
                                      }

                                      e = document.createElement(namespace + "ModelName");
                                      e.appendChild(document.createTextNode(modelNameUsed?"":rd.getName()));
                                      tableDetails.appendChild(e);

                                      e = document.createElement(namespace + "TableName");
                                      e.appendChild(document.createTextNode(!tableNameUsed?table.getLongName():""));
                                      tableDetails.appendChild(e);

                                      e = document.createElement(namespace + "ColumnName");
                                      e.appendChild(document.createTextNode(column.getName()));
                                      tableDetails.appendChild(e);
                                  }
                              }
                          }
                      }
                  }
              }
          } catch (ParserConfigurationException e) {
             // Same failure rules as the other builders: null document from a parser configuration
             // failure, null after logging for any other exception.
             LOGGER.error("Exception during single structured type report generation " + e);
          } catch (Exception e) {
             LOGGER.error("Exception during single structured type report generation "+ e.getMessage(),e);
             return null;
          }
          return document;
    }
    
    /**
     * Builds the XML document for the all-structured-types report.
     */
    private Document gatherAllStructuredTypesData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes)
    {
        Document document = null;
        try
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);

            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            
            Element element;

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/structuredtypes", "osdmAllStructuredTypes:StructuredTypes");
            document.appendChild(rootElement);
            
            String namespace = "osdmAllStructuredTypes:";
            
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);

            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true" : "false"));
            rootElement.appendChild(usePageBreaks);
            
            // Declared outside the model check because the used-in-tables section reads
            // relationalDesignsIterator. That section assigns it again for each structured type.
            Iterator descriptionNotesIterator = null;
            // The header below stores this only for a non-null model.
            Iterator relationalDesignsIterator = null;

            if (model != null)
            {
                element = document.createElement(namespace + "DesignName");
                element.appendChild(document.createTextNode(design.getName()));
                rootElement.appendChild(element);

                element = document.createElement(namespace + "VersionDate");
                element.appendChild(document.createTextNode(dateFormat.format(new Date())));
                rootElement.appendChild(element);

                Element versionCommentElement;

                String designComment = design.getComment();
                if (designComment != "" && designComment != null)
                {
                    versionCommentElement = document.createElement(namespace + "VersionComment");
                    versionCommentElement.appendChild(document.createCDATASection(designComment));
                    rootElement.appendChild(versionCommentElement);
                }

                element = document.createElement(namespace + "ModelName");
                element.appendChild(document.createTextNode(model.getName()));
                rootElement.appendChild(element);

                relationalDesignsIterator = design.getRelationalDesigns().iterator();
            }

            Element stCollection = document.createElement(namespace + "STCollection");
            rootElement.appendChild(stCollection);

            List currentObjectsList = new ArrayList();
            // The list is used as given and sorted in place; empty means every structured type of
            // the design's data-types design.
            if (structuredTypes.size()>0)
                currentObjectsList = structuredTypes;
            else
            {
                Iterator it0 = design.getDataTypesDesign().getStructuredTypeSet().iterator();
                while (it0.hasNext())
                {
                     currentObjectsList.add(it0.next());
                }
            }
            
            Collections.sort(currentObjectsList, new ObjectsComparator());

            Iterator it = currentObjectsList.iterator();

            while (it.hasNext())
            {
                // Each type gets an STDetails element with the same sections as the single-type
                // report, attached under STCollection.
                StructuredType structuredType = (StructuredType)it.next();
                
                Element stDetails = document.createElement(namespace + "STDetails");
                stCollection.appendChild(stDetails);
                
                element = document.createElement(namespace + "STName");
                element.appendChild(document.createTextNode(structuredType.getLongName()));
                stDetails.appendChild(element);

                element = document.createElement(namespace + "STSuperType");
                element.appendChild(document.createTextNode(structuredType.getParentType() != null ? structuredType.getParentType().getName() : ""));
                stDetails.appendChild(element);

                if (reportTemplate.isUseDescriptionInfo())
                {
                    Element descriptionElement;
                    Element notesElement;
                    Element descriptionNotesElement;

                    String description = "";
                    if (structuredType.getComment() != null && !structuredType.getComment().equals(""))
                        description = structuredType.getComment();
                    else
                        description = structuredType.getCommentInRDBMS();

                    String notes = structuredType.getNotes();
                    // DescriptionNotes is written for a description, notes or both.
                    if ((description != ""  && description != null) || (notes != ""  && notes != null))
                    {
                        descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");

                        if (description != ""  && description != null)
                        {
                            descriptionElement = document.createElement(namespace + "Description");
                            descriptionElement.appendChild(document.createCDATASection(description));
                            descriptionNotesElement.appendChild(descriptionElement);
                        }
                        if (notes != ""  && notes != null)
                        {
                            notesElement = document.createElement(namespace + "Notes");
                            notesElement.appendChild(document.createCDATASection(notes));
                            descriptionNotesElement.appendChild(notesElement);
                        }

                        stDetails.appendChild(descriptionNotesElement);
                    }
                }
                
                // attributes
                if (reportTemplate.isUseSTAttributes())
                {
                    int attrCount = 0;
                    Element attributesCollection = null;

                    // Attribute sequence restarts at 1 for every type.
                    Iterator atrributesIterator = Arrays.asList(structuredType.getElements()).iterator();
                    while (atrributesIterator.hasNext())
                    {
                        TypeElement attribute = (TypeElement)atrributesIterator.next();

                        if (attrCount == 0)
                        {
                            attributesCollection = document.createElement(namespace + "AttributesCollection");
                            stDetails.appendChild(attributesCollection);
                        }

                        Element attributeDetails = document.createElement(namespace + "AttributeDetails");
                        attributesCollection.appendChild(attributeDetails);

                        element = document.createElement(namespace + "Sequence");
                        element.appendChild(document.createTextNode(Integer.valueOf(attrCount+1).toString()));
                        attributeDetails.appendChild(element);
                        
                        element = document.createElement(namespace + "AttributeName");
                        element.appendChild(document.createTextNode(attribute.getName()));
                        attributeDetails.appendChild(element);

                        element = document.createElement(namespace + "M");
                        element.appendChild(document.createTextNode(attribute.isMandatory() ? "Y" : ""));
                        attributeDetails.appendChild(element);
                        
                        String dataType = "";
                        String dataTypeKind = "";
                        String domainName = "";
                        
                        DesignObject dtType = attribute.getType();
                    	
                    	// Type object decides the cells exactly as in the single-type report;
                    	// distinct, structured and collection attributes show only the kind.
                    	if (dtType instanceof Domain){
                    		dataTypeKind = "DOM";
                    		
                    		Domain dom = attribute.getDomain();
                    		domainName = attribute.getType().getName();
                    		dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    		domainName = domainName.replace("Unknown", "");
                    		domainName = domainName.replace("unknown", "");
                    		domainName = domainName.replace("UNKNOWN", "");

                          } else if (dtType instanceof LogicalDatatype){
                        	    dataTypeKind = "LT";
                                dataType = getSizePrecisionScale(attribute, attribute.getType().getName());
                            } else if ( dtType instanceof DistinctType){
                          	    dataTypeKind = "DT";
                          	} else if ( dtType instanceof StructuredType){
                         	    dataTypeKind = "ST";
                          	} else if ( dtType instanceof CollectionType){
                            	dataTypeKind = "CT";
                          	}

                          element = document.createElement(namespace + "DataType");
                        	element.appendChild(document.createTextNode(dataType));
                        	attributeDetails.appendChild(element);
            
                        	element = document.createElement(namespace + "DataTypeKind");
                        	element.appendChild(document.createTextNode(dataTypeKind));
                        	attributeDetails.appendChild(element);
            
                        	element = document.createElement(namespace + "DomainName");
                        	element.appendChild(document.createTextNode(domainName));
                        	attributeDetails.appendChild(element);
                                
                        attrCount++;
                    }
                    
                }

                // attributes comments
                if (reportTemplate.isUseSTAttributesComments())
                {
                    int attributeCommentsCounter = 0;
                    Element attributesCommentsCollection = null;
                    Element attributeCommentsDetails;
                    
                    // The comments section again walks getAttributesList and numbers only
                    // attributes with text.
                    Iterator atrributesIterator = structuredType.getAttributesList().iterator();
                    while (atrributesIterator.hasNext())
                    {
                        TypeElement attribute = (TypeElement)atrributesIterator.next();

                        String attributeDescription = "";
                        if (attribute.getComment() != null && !attribute.getComment().equals(""))
                        {
                            attributeDescription = attribute.getComment();
                        }
                        else
                        {
                            attributeDescription = attribute.getCommentInRDBMS();
                        }
                        
                        String attributeNotes = attribute.getNotes();
                        if (((attributeDescription != null) && (!attributeDescription.equals(""))) || ((attributeNotes != null) && (!attributeNotes.equals(""))))
                        {
                            if (attributeCommentsCounter == 0)
                            { 
                                attributesCommentsCollection = document.createElement(namespace + "AttributesCommentsCollection");
                                stDetails.appendChild(attributesCommentsCollection);
                            }

                            attributeCommentsDetails = document.createElement(namespace + "AttributeCommentsDetails");
                            attributesCommentsCollection.appendChild(attributeCommentsDetails);

                            element = document.createElement(namespace + "AttributeCommentsSequence");
                            element.appendChild(document.createTextNode(Integer.valueOf(attributeCommentsCounter + 1).toString()));
                            attributeCommentsDetails.appendChild(element);
                            
                            element = document.createElement(namespace + "AttributeCommentsName");
                            element.appendChild(document.createTextNode(attribute.getName()));
                            attributeCommentsDetails.appendChild(element);

                            Element columnDescriptionElement = document.createElement(namespace + "AttributeDescription");
                            columnDescriptionElement.appendChild(document.createCDATASection(attributeDescription));
                            attributeCommentsDetails.appendChild(columnDescriptionElement);

                            Element attributeNotesElement = document.createElement(namespace + "AttributeNotes");
                            Element attributeNotesDetailsElement = document.createElement(namespace + "AttributeNotesDetails");
                            Element attributeNotesRowElement = null;
                            
                            // Line-feed split as in the single-type report: notes holding "a", a
                            // newline and "b" yield rows a and b.
                            descriptionNotesIterator = Arrays.asList(attributeNotes != null ? attributeNotes.split("\\n") : new String[0]).iterator();
                            while (descriptionNotesIterator.hasNext())
                            {
                                String s = (String)descriptionNotesIterator.next();
                                attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                                attributeNotesRowElement.appendChild(document.createTextNode(s));
                                attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                            }

                            if (attributeNotesRowElement == null)
                            {
                                attributeNotesRowElement = document.createElement(namespace + "AttributeNoteRow");
                                attributeNotesRowElement.appendChild(document.createTextNode(""));
                                attributeNotesDetailsElement.appendChild(attributeNotesRowElement);
                            }
                            
                            attributeNotesElement.appendChild(attributeNotesDetailsElement);
                            attributeCommentsDetails.appendChild(attributeNotesElement);

                            attributeCommentsCounter++;
                        }
                    }
                }
                
                // methods
                if (reportTemplate.isUseSTMethods())
                {
                    int methodsCounter = 0;
                    Element methodsCollection = null;

                    // Method and parameter numbering restart for every type.
                    Iterator methodsIterator = structuredType.getMethodsList().iterator();
                    while (methodsIterator.hasNext())
                    {
                        Method method = (Method)methodsIterator.next();
                        if (methodsCounter == 0)
                        {
                            methodsCollection = document.createElement(namespace + "MethodsCollection");
                            stDetails.appendChild(methodsCollection);
                        }

                        Element methodDetails = document.createElement(namespace + "MethodDetails");
                        methodsCollection.appendChild(methodDetails);

                        element = document.createElement(namespace + "MethodSequence");
                        element.appendChild(document.createTextNode(Integer.valueOf(methodsCounter + 1).toString()));
                        methodDetails.appendChild(element);
                        
                        element = document.createElement(namespace + "MethodName");
                        element.appendChild(document.createTextNode(method.getName()));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodConstructor");
                        element.appendChild(document.createTextNode(method.isConstructor() ? "Y" : ""));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodOverriding");
                        element.appendChild(document.createTextNode(method.isOverriding() ? "Y" : ""));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodOverridenMethod");
                        element.appendChild(document.createTextNode(method.getOverridedMethod() != null ? method.getOverridedMethod().getName() : ""));
                        methodDetails.appendChild(element);

                        element = document.createElement(namespace + "MethodReturnValue");
                        element.appendChild(document.createTextNode(method.getReturnValue() != null ? method.getReturnValue().getDataType() : ""));
                        methodDetails.appendChild(element);
                        
                        int paramCounter = 0;
                        Element methodsParamsCollection = null;

                        Iterator pIterator = method.getParameters().iterator();
                        while (pIterator.hasNext())
                        {
                            MethodParam param = (MethodParam)pIterator.next();

                            if (paramCounter == 0)
                            {
                                methodsParamsCollection = document.createElement(namespace + "MethodParametersCollection");
                                methodDetails.appendChild(methodsParamsCollection);
                            }
                            
                            Element methodParamsDetails = document.createElement(namespace + "MethodParameterDetails");
                            methodsParamsCollection.appendChild(methodParamsDetails);

                            element = document.createElement(namespace + "ParameterName");
                            element.appendChild(document.createTextNode(param.getName()));
                            methodParamsDetails.appendChild(element);

                            element = document.createElement(namespace + "ParameterType");
                            element.appendChild(document.createTextNode(param.getDataType()));
                            methodParamsDetails.appendChild(element);

                            paramCounter++;
                        }
                        methodsCounter++;
                    }
                }

                // used in tables
                boolean create_header = true; 

                Element tablesCollection = null;
                
                // Used-name lists start empty for each type, so the first usage row of every type
                // shows its model and table.
                ArrayList modelUsedNames = new ArrayList();
                ArrayList tableUsedNames = new ArrayList();
                     
                if (reportTemplate.isUseSTUsedInTables())
                {
                    // each structured type scans all relational designs again
                    if (design != null)
                        relationalDesignsIterator = design.getRelationalDesigns().iterator();

                    // The iterator set just above is consumed here; without the reassignment the
                    // second type would find no designs left.
                    while (relationalDesignsIterator.hasNext())
                    {
                        RelationalDesign rd = (RelationalDesign)relationalDesignsIterator.next();

                        Iterator itAllTables = rd.getTableSet().iterator();
                        while (itAllTables.hasNext())
                        {
                            Table table = (Table) itAllTables.next();
                            Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
                            while (itAllColumns.hasNext())
                            {
                             Column column = (Column) itAllColumns.next();

                             // check if column belong to structured type
                             if (column.getUse() == 3)
                             {
                                 if (column.getStructuredType() == structuredType)  
                                 {
                                     if (create_header)
                                     {
                                        tablesCollection = document.createElement(namespace + "TablesCollection");
                                        stDetails.appendChild(tablesCollection);
                                        create_header = false;
                                     }

                                    Element tableDetails = document.createElement(namespace + "TableDetails");
                                    tablesCollection.appendChild(tableDetails);

                                    // check previously added models names
                                    boolean modelNameUsed = false;  
                                    // Model names are blanked after their first appearance within
                                    // this type's usage list.
                                    String cName = rd.getName();
                                    Iterator itNames = modelUsedNames.iterator();
                                    while (itNames.hasNext())
                                    {
                                        String name = (String)itNames.next();
                                        if (name.equals(cName)){
                                            modelNameUsed = true;
                                            break;
                                        }
                                    }
                                    if (!modelNameUsed) modelUsedNames.add(cName);

                                    // check previously added tables names
                                    boolean tableNameUsed = false;  
                                    String tName = table.getLongName();
                                    Iterator itTNames = tableUsedNames.iterator();
                                    while (itTNames.hasNext())
                                    {
                                        String name = (String)itTNames.next();
                                        if (name.equals(tName)){
                                            tableNameUsed = true;
                                            break;
                                        }
                                    }
                                    if (!tableNameUsed) tableUsedNames.add(tName);

                                    element = document.createElement(namespace + "ModelName");
                                    element.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName()));
                                    tableDetails.appendChild(element);

                                    element = document.createElement(namespace + "TableName");
                                    element.appendChild(document.createTextNode(!tableNameUsed ? table.getLongName() : ""));
                                    tableDetails.appendChild(element);

                                    element = document.createElement(namespace + "ColumnName");
                                    element.appendChild(document.createTextNode(column.getName()));
                                    tableDetails.appendChild(element);
                                 }
                             
                             }
                            }
                        }
                    }
                }
                
            }
        }
        catch(ParserConfigurationException e)
        {
            // Failure handling matches the other builders.
            LOGGER.error("Exception during all structured types report generation " + e);
        }
        catch(Exception e)
        {
            LOGGER.error("Exception during all structured types report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }

    
    /**
     * Builds the single distinct-type report: header, the type's name, logical type, size,
     * precision and scale, optional description and notes, and the table columns in every
     * relational design whose use is 2 and whose distinct type is this object.
     */
    private Document gatherSingleDistinctTypeData(DesignPart model, StandardReportTemplate reportTemplate, List distinctTypes) {
        
        Document document = null;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/distincttype", "osdmSingleDistinctType:DistinctType"); //$NON-NLS-1$ //$NON-NLS-2$
            document.appendChild(rootElement);

            String namespace = "osdmSingleDistinctType:"; //$NON-NLS-1$

            Element rCaption = document.createElement(namespace + "ReportCaption"); //$NON-NLS-1$
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);

            Element rCompanyName = document.createElement(namespace + "CompanyName"); //$NON-NLS-1$
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element e = document.createElement(namespace + "DesignName"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(design.getName()));
            rootElement.appendChild(e);

            e = document.createElement(namespace + "VersionDate"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(dateFormat.format(new Date())));
            rootElement.appendChild(e);

            Iterator descriptionNotesIterator = null;
            //  DESIGN DESCRIPTION / NOTES.
            String designComment = design.getComment();
            if(designComment != "" && designComment != null){ //$NON-NLS-1$
                Element versionCommentElement = document.createElement(namespace + "VersionComment");   //$NON-NLS-1$
                versionCommentElement.appendChild(document.createCDATASection(designComment));
                rootElement.appendChild(versionCommentElement);
            }
            
            e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(model.getName()));
            rootElement.appendChild(e);
            
            // Distinct Type Details
            DistinctType distinctType = (DistinctType) distinctTypes.get(0);
            
            e = document.createElement(namespace + "DTName"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(distinctType.getLongName()));
            rootElement.appendChild(e);
            
            e = document.createElement(namespace + "DTLogicalType"); //$NON-NLS-1$
            // getName is called on the logical type without a null test, so the distinct type must
            // have one.
            e.appendChild(document.createTextNode(distinctType.getLogicalDataType().getName()));
            rootElement.appendChild(e);

            
			e = document.createElement(namespace + "DTSize"); //$NON-NLS-1$
			// Size is blank for null, "" and "0" and printed as stored otherwise, so "20" prints
			// "20".
			String sz = distinctType.getSize();
			if (sz != null) {
				e.appendChild(document.createTextNode(sz.equals("") || sz.equals("0") ? "": distinctType.getSize())); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				e.appendChild(document.createTextNode("")); //$NON-NLS-1$
			}
            rootElement.appendChild(e);

            // Precision and scale print only when positive: precision 10 and scale 0 give "10" and
            // an empty scale cell.
            int p = distinctType.getPrecision();
            e = document.createElement(namespace + "DTPrecision"); //$NON-NLS-1$
            e.appendChild(document.createTextNode(p > 0 ? Integer.valueOf(distinctType.getPrecision()).toString(): "")); //$NON-NLS-1$
            rootElement.appendChild(e);

            int s = distinctType.getScale();
            e = document.createElement(namespace + "DTScale"); //$NON-NLS-1$
			e.appendChild(document.createTextNode(s > 0 ? Integer.valueOf(distinctType.getScale()).toString() : "")); //$NON-NLS-1$
            rootElement.appendChild(e);
			
            // DISPLAY DESCRIPTION / NOTES.
            if (reportTemplate.isUseDescriptionInfo()) {
                String description = ""; //$NON-NLS-1$
                if (distinctType.getComment() != null && !distinctType.getComment().equals("")) { //$NON-NLS-1$
                    description = distinctType.getComment();
                } else { 
                    description = distinctType.getCommentInRDBMS();
                }

                String notes = distinctType.getNotes();
                // DescriptionNotes appears when a description or notes exist.
                if ((description != "" && description != null) || (notes != "" && notes != null)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");     //$NON-NLS-1$
                    if (description != "" && description != null) {   //$NON-NLS-1$
                        Element descriptionElement = document.createElement(namespace + "Description");    //$NON-NLS-1$
                        descriptionElement.appendChild(document.createCDATASection(description));
                        descriptionNotesElement.appendChild(descriptionElement);
                    }
                    if (notes != "" && notes != null) {   //$NON-NLS-1$
                        Element notesElement = document.createElement(namespace + "Notes");    //$NON-NLS-1$
                        notesElement.appendChild(document.createCDATASection(notes));
                        descriptionNotesElement.appendChild(notesElement);
                    }
                    rootElement.appendChild(descriptionNotesElement);
                }
            }
            
            //	TABLES COLUMNS USING DISTINCT TYPE (BY MODEL)
            boolean create_header = true;
            Element tablesCollection = null;   
            ArrayList modelUsedNames = new ArrayList();
            ArrayList tableUsedNames = new ArrayList();
            if(reportTemplate.isUseDTUsedInTables()){
                RelationalDesignSet rds = design.getRelationalDesigns();
                Iterator it = rds.iterator();
                while (it.hasNext()) {
                    RelationalDesign rd = (RelationalDesign) it.next();
                    Iterator itAllTables = rd.getTableSet().iterator();

                    while (itAllTables.hasNext()) {
                        Table table = (Table) itAllTables.next();
                        Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
                        while (itAllColumns.hasNext()) {
                            Column column = (Column) itAllColumns.next();
        
                            // Match on use 2 first, then identity with this distinct type.
                            if (column.getUse() == 2){
                                if(column.getDistinctType() == distinctType){
                                    if(create_header) {
                                        tablesCollection = document.createElement(namespace + "TablesCollection");   //$NON-NLS-1$
                                        rootElement.appendChild(tablesCollection);
                                        create_header = false;      
                                    }

                                    Element tableDetails = document.createElement(namespace + "TableDetails");    //$NON-NLS-1$
                                    tablesCollection.appendChild(tableDetails);
                                    
                                    // The first row per model and per table shows the names; later
                                    // rows blank them.
                                    boolean modelNameUsed = false;
                                    String cName = rd.getName();
                                    Iterator itNames = modelUsedNames.iterator();
                                    while(itNames.hasNext()){
                                        String name = (String)itNames.next();
                                        if(name.equals(cName)){
                                            modelNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!modelNameUsed)
                                        modelUsedNames.add(cName);
                                    
                                    boolean tableNameUsed = false;
                                    String tName = table.getLongName();
                                    Iterator itTNames = tableUsedNames.iterator();
                                    while(itTNames.hasNext()){
                                        String name = (String)itTNames.next();
                                        if(name.equals(tName)){
                                            tableNameUsed = true;
                                            break;
                                        }
                                    }
                                    if(!tableNameUsed)
                                        tableUsedNames.add(tName);
                                    
                                    e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
                                    e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName())); //$NON-NLS-1$
                                    tableDetails.appendChild(e);
                                    
                                    e = document.createElement(namespace + "TableName"); //$NON-NLS-1$
                                    e.appendChild(document.createTextNode((tableNameUsed) ? "" : table.getLongName())); //$NON-NLS-1$
                                    tableDetails.appendChild(e);

                                    e = document.createElement(namespace + "ColumnName"); //$NON-NLS-1$
                                    e.appendChild(document.createTextNode(column.getName()));
                                    tableDetails.appendChild(e);
                                }
                            }
                        }
                    }					
                }          
            }
        } catch (ParserConfigurationException e) {
            LOGGER.error("Exception during single distinct type report generation " + e); //$NON-NLS-1$
        } catch (Exception e) {
            LOGGER.error("Exception during single distinct type report generation " + e.getMessage(), e); //$NON-NLS-1$
            return null;
        }

        return document;
    }

    /**
     * Builds the report for many distinct types: header and, for a non-null model, design details
     * with the fixed model name "Data Types", then one DTDetails element per type in name order
     * with the single-type content.
     */
    private Document gatherAllDistinctTypesData(DesignPart model, StandardReportTemplate reportTemplate, List distinctTypes) {
        
        Document document = null;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/distincttypes", "osdmAllDistinctTypes:DistinctTypes"); //$NON-NLS-1$ //$NON-NLS-2$
            document.appendChild(rootElement);

            String namespace = "osdmAllDistinctTypes:"; //$NON-NLS-1$

            Element rCaption = document.createElement(namespace + "ReportCaption"); //$NON-NLS-1$
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            
            Element rCompanyName = document.createElement(namespace + "CompanyName"); //$NON-NLS-1$
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks"); //$NON-NLS-1$
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true" : "false")); //$NON-NLS-1$  //$NON-NLS-2$
            rootElement.appendChild(usePageBreaks);

            Element e = null;
            Iterator descriptionNotesIterator = null;
            Iterator relationalDesignsIterator = null;
            Iterator allEntitiesIterator = null;
            
            if (model != null) {
				e = document.createElement(namespace + "DesignName"); //$NON-NLS-1$
				e.appendChild(document.createTextNode(design.getName()));
				rootElement.appendChild(e);

				e = document.createElement(namespace + "VersionDate"); //$NON-NLS-1$
				e.appendChild(document.createTextNode(dateFormat.format(new Date())));
				rootElement.appendChild(e);

				descriptionNotesIterator = null;
				//  DESIGN DESCRIPTION / NOTES.
				String designComment = design.getComment();
				if(designComment != "" && designComment != null){ //$NON-NLS-1$
				    Element versionCommentElement = document.createElement(namespace + "VersionComment");   //$NON-NLS-1$
				    versionCommentElement.appendChild(document.createCDATASection(designComment));
				    rootElement.appendChild(versionCommentElement);
				}
				
				e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
				// The model's own name is not used; the cell always reads "Data Types".
				e.appendChild(document.createTextNode("Data Types")); //$NON-NLS-1$
				rootElement.appendChild(e);

				relationalDesignsIterator = design.getRelationalDesigns().iterator();
            }
            
			Element dtCollection = document.createElement(namespace + "DTCollection");
			rootElement.appendChild(dtCollection);
			
			List currentObjectsList = new ArrayList();
			// The caller's list is sorted in place, or every distinct type of the design is used
			// when the list is empty.
			if(distinctTypes.size() > 0) {
				currentObjectsList = distinctTypes;
			} else {
				
				Iterator it0 = design.getDataTypesDesign().getDistinctTypeSet().iterator();
				while (it0.hasNext()) {
					currentObjectsList.add(it0.next());
				}				
			}
			
			Collections.sort(currentObjectsList, new ObjectsComparator());
			Iterator it = currentObjectsList.iterator();

			while(it.hasNext()) {
				DistinctType distinctType = (DistinctType) it.next();
				
				Element dtDetails = document.createElement(namespace + "DTDetails");    //$NON-NLS-1$
				dtCollection.appendChild(dtDetails);
	            
	            e = document.createElement(namespace + "DTName"); //$NON-NLS-1$
	            e.appendChild(document.createTextNode(distinctType.getLongName()));
	            dtDetails.appendChild(e);
	            
	            e = document.createElement(namespace + "DTLogicalType"); //$NON-NLS-1$
	            e.appendChild(document.createTextNode(distinctType.getLogicalDataType().getName()));
	            dtDetails.appendChild(e);
	
	            
				// Size, precision and scale follow the single-type rules: blank for null, empty or
				// zero values.
				e = document.createElement(namespace + "DTSize"); //$NON-NLS-1$
				String sz = distinctType.getSize();
				if (sz != null) {
					e.appendChild(document.createTextNode(sz.equals("") || sz.equals("0") ? "": distinctType.getSize())); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					e.appendChild(document.createTextNode("")); //$NON-NLS-1$
				}
				dtDetails.appendChild(e);
	
	            int p = distinctType.getPrecision();
	            e = document.createElement(namespace + "DTPrecision"); //$NON-NLS-1$
	            e.appendChild(document.createTextNode(p > 0 ? Integer.valueOf(distinctType.getPrecision()).toString(): "")); //$NON-NLS-1$
	            dtDetails.appendChild(e);
	
	            int s = distinctType.getScale();
	            e = document.createElement(namespace + "DTScale"); //$NON-NLS-1$
				e.appendChild(document.createTextNode(s > 0 ? Integer.valueOf(distinctType.getScale()).toString() : "")); //$NON-NLS-1$
	            dtDetails.appendChild(e);
				
				// DISPLAY DESCRIPTION / NOTES.
				if (reportTemplate.isUseDescriptionInfo()) {
				    String description = ""; //$NON-NLS-1$
				    if (distinctType.getComment() != null && !distinctType.getComment().equals("")) { //$NON-NLS-1$
				        description = distinctType.getComment();
				    } else { 
				        description = distinctType.getCommentInRDBMS();
				    }
	
				    String notes = distinctType.getNotes();
				    if ((description != "" && description != null) || (notes != "" && notes != null)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				        Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");     //$NON-NLS-1$
				        if (description != "" && description != null) {   //$NON-NLS-1$
				            Element descriptionElement = document.createElement(namespace + "Description");    //$NON-NLS-1$
				            descriptionElement.appendChild(document.createCDATASection(description));
				            descriptionNotesElement.appendChild(descriptionElement);
				        }
				        if (notes != "" && notes != null) {   //$NON-NLS-1$
				            Element notesElement = document.createElement(namespace + "Notes");    //$NON-NLS-1$
				            notesElement.appendChild(document.createCDATASection(notes));
				            descriptionNotesElement.appendChild(notesElement);
				        }
				        dtDetails.appendChild(descriptionNotesElement);
				    }
				}
				
				//	TABLES COLUMNS USING DISTINCT TYPE (BY MODEL)
				boolean create_header = true;
				Element tablesCollection = null;   
				ArrayList modelUsedNames = new ArrayList();
				ArrayList tableUsedNames = new ArrayList();
				if(reportTemplate.isUseDTUsedInTables()){
				    // each distinct type scans all relational designs from the start
				    if (design != null) {
				        // A fresh iterator for each type, since the previous type's scan used it
				        // up.
				        relationalDesignsIterator = design.getRelationalDesigns().iterator();
				    }
				    while (relationalDesignsIterator.hasNext()) {
				        RelationalDesign rd = (RelationalDesign) relationalDesignsIterator.next();
				        Iterator itAllTables = rd.getTableSet().iterator();
		
				        while (itAllTables.hasNext()) {
				            Table table = (Table) itAllTables.next();
				            Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
				            while (itAllColumns.hasNext()) {
				                Column column = (Column) itAllColumns.next();
				
				                if (column.getUse() == 2){
				                    if(column.getDistinctType() == distinctType){
				                        if(create_header) {
				                            tablesCollection = document.createElement(namespace + "TablesCollection");   //$NON-NLS-1$
				                            dtDetails.appendChild(tablesCollection);
				                            create_header = false;      
				                        }
			
				                        Element tableDetails = document.createElement(namespace + "TableDetails");    //$NON-NLS-1$
				                        tablesCollection.appendChild(tableDetails);
				                        
				                        boolean modelNameUsed = false;
				                        String cName = rd.getName();
				                        Iterator itNames = modelUsedNames.iterator();
				                        while(itNames.hasNext()){
				                            String name = (String)itNames.next();
				                            if(name.equals(cName)){
				                                modelNameUsed = true;
				                                break;
				                            }
				                        }
				                        if(!modelNameUsed)
				                            modelUsedNames.add(cName);
				                        
				                        boolean tableNameUsed = false;
				                        String tName = table.getLongName();
				                        Iterator itTNames = tableUsedNames.iterator();
				                        while(itTNames.hasNext()){
				                            String name = (String)itTNames.next();
				                            if(name.equals(tName)){
				                                tableNameUsed = true;
				                                break;
				                            }
				                        }
				                        if(!tableNameUsed)
				                            tableUsedNames.add(tName);
				                        
				                        e = document.createElement(namespace + "ModelName"); //$NON-NLS-1$
				                        e.appendChild(document.createTextNode(modelNameUsed ? "" : rd.getName())); //$NON-NLS-1$
				                        tableDetails.appendChild(e);
				                        
				                        e = document.createElement(namespace + "TableName"); //$NON-NLS-1$
				                        e.appendChild(document.createTextNode((tableNameUsed) ? "" : table.getLongName())); //$NON-NLS-1$
				                        tableDetails.appendChild(e);
			
				                        e = document.createElement(namespace + "ColumnName"); //$NON-NLS-1$
				                        e.appendChild(document.createTextNode(column.getName()));
				                        tableDetails.appendChild(e);
				                    }
				                }
				            }
				        }					
				    }          
				}
			}
        } catch (ParserConfigurationException e) {
            LOGGER.error("Exception during all distinct types report generation " + e); //$NON-NLS-1$
        } catch (Exception e) {
            LOGGER.error("Exception during all distinct types report generation " + e.getMessage(), e); //$NON-NLS-1$
            return null;
        }

        return document;
    }

  /**
   * Long names of top-level search results in the order the search-results builder writes them;
   * that builder only appends to it.
   */
  private List objectsBookmarksNamesList = new ArrayList();

  /**
   * Builds the search-results report from a custom template: header fields and filter text from
   * extraParams, one numbered section element per template section with column names and widths,
   * then one object element per result with its property values and the rows of its nested
   * sections.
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
      
      Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/searchresults", "osdmSearchResults:SearchResults");
      document.appendChild(rootElement);
            
      String namespace = "osdmSearchResults:";
            
      Element rCaption = document.createElement(namespace+"title");
      rCaption.appendChild(document.createTextNode(reportCaption));
      rootElement.appendChild(rCaption);
            
      Element rCompanyName = document.createElement(namespace+"CompanyName");
      rCompanyName.appendChild(document.createTextNode(this.settings.getReportsCompanyName()));
      rootElement.appendChild(rCompanyName);
            
      Element usePageBreaks = document.createElement(namespace+"UsePageBreaks");
      usePageBreaks.appendChild(document.createTextNode((this.settings.isUsePageBreaksInReports()) ? "true": "false" ));
      rootElement.appendChild(usePageBreaks);
            
      // extraParams must hold "show" as a Boolean and "pattern" as a String; when show is true,
      // "filterObject" must hold a SearchSet.
      boolean showFilter = ((Boolean)extraParams.get("show")).booleanValue();
            
      Element objShowFilter = document.createElement(namespace+"showFilter");
      objShowFilter.appendChild(document.createTextNode(((Boolean)extraParams.get("show")).toString()));
      rootElement.appendChild(objShowFilter);
            
      Element objPattern = document.createElement(namespace+"pattern");
      objPattern.appendChild(document.createTextNode((String)extraParams.get("pattern")));
      rootElement.appendChild(objPattern);
            
      if (showFilter) {
        Element objFilter = document.createElement(namespace+"filter");
        // Filter text is the search set's type name, a space and the model name.
        objFilter.appendChild(document.createTextNode(((SearchSet)extraParams.get("filterObject")).getTypeName() + " " + model.getName()));
        rootElement.appendChild(objFilter);
      }
            
      // tw gets a "100%" text node for each top-level section processed below and stays empty when
      // there is none.
      Element tableWidth = document.createElement(namespace+"tw");

      rootElement.appendChild(tableWidth);
            Element isML = document.createElement(namespace+"multiLevel");
            boolean ml = false;
            // Multi-level means a template with a non-blank name and more than one section; an
            // unnamed template is never multi-level.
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
        // Sections with a level above 0 are nested sections, written again for every object later;
        // level 0 sections describe the top-level columns.
        if (rs.getLevel() > 0) {
          usedSections.add(rs);
        }
        // Section elements are numbered from section0, and only section0 to section30 are written;
        // later sections still register their property lists.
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
            // Columns with size 0 have no width of their own and share what the sized columns
            // leave of 100 percent.
            if (rc.getColumnSize() == 0D) {
              colsWithZeroLength++;
            }
            else {
              percentageUsed += rc.getColumnSize();
            }
            columnsCount++;
          }
          // Share of each zero-size column: sizes 20, 30, 0 and 0 use 50 and give the two zero
          // columns 25 each; four columns all at 0 get 25 each; with no zero columns the share
          // stays 0 and is never read.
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
          // Holds every column's property name, including columns past the thirtieth that get no c
          // element, and is stored per element class below.
          propertiesList = new ArrayList(); // the same properties as for the report column
          for (Iterator reportColumnsIt = rs.getReportColumns().iterator(); reportColumnsIt.hasNext();)  {
            oracle.dbtools.crest.swingui.wizards.reports.ReportColumn rc =
              (oracle.dbtools.crest.swingui.wizards.reports.ReportColumn)reportColumnsIt.next();
            propertiesList.add(rc.getPropertyName());
            cCounter++;
            // Only c1 to c30 are described; width is written with Double.toString and a percent
            // sign, e.g. 25.0%.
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
              if (!rc.getColumnOrder().equals("")) {
                // The column order must parse as an integer; text such as "a" throws
                // NumberFormatException, which ends the build through the outer catch.
                columnsOrderMap.put("c"+cCounter, Integer.parseInt(rc.getColumnOrder()));
              }
            }
          }
        }
        // Keyed by the section's element class, so two sections for the same class keep only the
        // last property list.
        usedPropertiesMap.put(rs.getElementClass(), propertiesList);
        sCounter++;
      }

      // Results are sorted in place by the first section's column orders; the template must have
      // at least one section or get(0) throws.
      Collections.sort(objects, new PropertiesComparator(objects, ((ReportSection)crt.getReportSections().get(0)).getReportColumns()));
      for (Iterator it = objects.iterator(); it.hasNext(); ) {
        SearchResultObject ro = (SearchResultObject) it.next();
        ModelIDObject obj = (ModelIDObject) ro.getObj();
        String objName = obj.getLongName();
        // Each result's long name is recorded in the order the results are written.
        objectsBookmarksNamesList.add(objName);
        ClassDescription cd = 
          XMLTransformationManager.getInstance().getMetaDataManager().getClassDescription(obj.getClass().getName());
        Element baseObject = document.createElement(namespace+"object");
        objectsCollection.appendChild(baseObject);
                        
        Element values = document.createElement(namespace+"values");
        baseObject.appendChild(values);
                
        // v0 always carries the long name; v1 onward follow the property list registered for the
        // object's class.
        Element elValue = document.createElement(namespace+"v0");
        elValue.appendChild(document.createTextNode(objName));
        values.appendChild(elValue);
                
        int vCounter = 0;
                        
                        
        // The lookup uses the object's exact runtime class, so a result whose class has no
        // registered section gets null here and the build stops in the outer catch.
        for (Iterator usedPropertiesIt = usedPropertiesMap.get(obj.getClass()).iterator(); usedPropertiesIt.hasNext();) {
          String propertyName = (String) usedPropertiesIt.next();
          vCounter++;
                          
          elValue = document.createElement(namespace+"v" + vCounter);
          values.appendChild(elValue);
                          
          ClassDescription.PropertyDescription pd = 
            cd.getSearchablePropertyDescriptionByName(propertyName);
          String value="";
          // Searchable properties are read through their getter and formatted by
          // getPropertiesValue; other names fall back to the object's own getProperty.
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
                        
                        
        // Reused as the nested-section number, restarting at 1 for each result; only the first 30
        // nested sections are written.
        sCounter = 0;
        for (Iterator usedSectionsIt = usedSections.iterator(); usedSectionsIt.hasNext();) {
          ReportSection rs = (ReportSection) usedSectionsIt.next();
          sCounter++;
          if (sCounter <= 30) {
            Element section = document.createElement(namespace+"section" + sCounter);
            section.setAttribute("tw", "100%");
            baseObject.appendChild(section);
                            
            java.lang.reflect.Method method = null;
            // Section type selects the getter: "collection" uses the collection description,
            // "roPropertiesList" a read-only property's getter, and anything else a searchable
            // property of the section's class description looked up by property name.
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
              // The getter result is copied into a list and sorted by the section's own column
              // orders: a Collection goes into an ArrayList, an ElementSet into an array-backed
              // list, and any other result writes no rows.
              Object col = method.invoke(obj);
              if (col instanceof Collection) {
                List l = new ArrayList((Collection)col);
                Collections.sort(l, new PropertiesComparator(l, rs.getReportColumns()));
                itemsListIt = l.iterator();
              }
              else if (col instanceof ElementSet) {
                List l = Arrays.asList(((ElementSet)col).toArray());
                Collections.sort(l, new PropertiesComparator(l, rs.getReportColumns()));
                itemsListIt = (l).iterator();
              }
            }
                            
            if (itemsListIt != null) {
                                
              for (; itemsListIt.hasNext(); ) {
                Object rObj = itemsListIt.next();
                Element oObject = document.createElement(namespace+"object");
                section.appendChild(oObject);
                values = document.createElement(namespace+"values");
                oObject.appendChild(values);
                                
                                
                ClassDescription cd1 = 
                  XMLTransformationManager.getInstance().getMetaDataManager().getClassDescription(rObj.getClass().getName());
                                
                                
                int pCounter = 0;
                // Nested rows number their values v1, v2, ... in report-column order; a property
                // without a searchable description prints empty.
                for (Iterator columnsIt = rs.getReportColumns().iterator(); columnsIt.hasNext();) {
                  oracle.dbtools.crest.swingui.wizards.reports.ReportColumn rc =
                    (oracle.dbtools.crest.swingui.wizards.reports.ReportColumn)columnsIt.next();
                  pCounter++;
                                        
                  elValue = document.createElement(namespace+"v" + pCounter);
                  values.appendChild(elValue);
                                    
                  String value="";
                  ClassDescription.PropertyDescription pd = 
                    cd1.getSearchablePropertyDescriptionByName(rc.getPropertyName());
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

        // An empty section element carrying only the width attribute ends every result.
        Element section = document.createElement(namespace+"section");
        section.setAttribute("tw", "100%");
        baseObject.appendChild(section);
      }    
    }
    catch (Exception e) {
      // Unlike the gather methods, any exception here is logged and the partly built document is
      // still returned.
      LOGGER.error("ReportsGenerator.generateSearchResultsDomDocument() Exception : " + e);
    }
    return document;
  }
    
    /**
     * Builds the combined tables-and-views report: header, a TablesCollection and a
     * TablesViewsCollection, then for each object in name order either a table entry with columns,
     * indexes, constraints and foreign keys, or a view entry with select statement, columns,
     * column comments and foreign keys, as addTables and addViews allow.
     */
    private Document gatherAllTablesAndViewsData(DesignPart model, StandardReportTemplate reportTemplate, List tablesAndViews) {
        Document document = null;
        try {
            // create document
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is off for this builder; the root is still created with
            // createElementNS and the children with prefixed createElement names, as in the other
            // builders.
            builderFactory.setNamespaceAware(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tablesandviews", "osdmAllTablesAndViews:TablesAndViews");
            document.appendChild(rootElement);

            String namespace = "osdmAllTablesAndViews:";
            
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);
            
            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);
            
            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports() ? "true" : "false"));
            rootElement.appendChild(usePageBreaks);
            
            Element e = null;
            Iterator descriptionNotesIterator = null;
            
                if(model != null){
                e = document.createElement(namespace + "DesignName");
                e.appendChild(document.createTextNode(design.getName()));
                rootElement.appendChild(e);
                
                e = document.createElement(namespace + "VersionDate");
                e.appendChild(document.createTextNode(dateFormat.format(new Date())));
                rootElement.appendChild(e);
                
                 
                String designComment = design.getComment();
                if (designComment != "" && designComment != null) {
                    Element versionCommentElement = document.createElement(namespace + "VersionComment");
                    versionCommentElement.appendChild(document.createCDATASection(designComment));
                    rootElement.appendChild(versionCommentElement);
                }
                
                e = document.createElement(namespace + "ModelName");
                e.appendChild(document.createTextNode(model.getName()));
                rootElement.appendChild(e);
            }
            
            // Both wrappers are always written, even when one stays empty because its flag is off
            // or no object of that kind exists.
            Element tablesCollection = document.createElement(namespace + "TablesCollection");
            rootElement.appendChild(tablesCollection);
            
            Element viewsCollection = document.createElement(namespace + "TablesViewsCollection");
            rootElement.appendChild(viewsCollection);
                        
         
            List currentObjectsList = new ArrayList();
            // An empty list means every table followed by every view of the model, cast to
            // RelationalDesign; the sort then interleaves them by name, but each lands in its own
            // collection.
            if (tablesAndViews.size() != 0) {
                 currentObjectsList = tablesAndViews;
            } else {
                // process all tables and views of the relational model
                Iterator it0 = ((RelationalDesign) model).getTableSet().iterator();
                while (it0.hasNext()) {
                    currentObjectsList.add(it0.next());
                }

                it0 = ((RelationalDesign) model).getTableViewSet().iterator();
                while (it0.hasNext()) {
                    currentObjectsList.add(it0.next());
                }
            }
            
            Collections.sort(currentObjectsList, new ObjectsComparator());
            
            Iterator it = currentObjectsList.iterator();

            while (it.hasNext()) {
                Object dObj = it.next();
                // addTables and addViews are unboxed here, so both must be non-null; a null flag
                // ends the build in the catch and the method returns null.
                if (dObj instanceof Table && addTables) {
                    Table table = (Table) dObj;

                    Element tableDetails = document.createElement(namespace + "TableDetails");
                    tablesCollection.appendChild(tableDetails);

                    e = document.createElement(namespace + "TableName");
                    e.appendChild(document.createTextNode(table.getLongName()));
                    tableDetails.appendChild(e);

                    // Short object IDs give tables and views an identifier that does not depend on
                    // their names.
                    e = document.createElement(namespace + "EncodedTableName");
                    e.appendChild(document.createTextNode(table.getShortObjectID()));
                    tableDetails.appendChild(e);

                    e = document.createElement(namespace + "ObjectTypeName");
                    e.appendChild(document.createTextNode(table.getBasedOnStructuredType() != null ? table.getBasedOnStructuredType().getName() : ""));
                    tableDetails.appendChild(e);

                    String description = "";
                    if (table.getComment() != null && !table.getComment().equals("")) {
                        description = table.getComment();
                    } else {
                        description = table.getCommentInRDBMS();
                    }

                    if (description != "" && description != null) {
                        Element descriptionElement = document.createElement(namespace + "Description");
                        descriptionElement.appendChild(document.createCDATASection(description));
                        tableDetails.appendChild(descriptionElement);
                    }
                    
                    e = document.createElement(namespace + "MVPrebuilt");
                    e.appendChild(document.createTextNode(table.isOnPrebuiltTable()?"Yes":""));
                    tableDetails.appendChild(e);
                    
                    if(table.getUserDefinedSQL() != null) {
                        e = document.createElement(namespace + "MVQuery");
                        e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
                        tableDetails.appendChild(e);
                    }

                    //
                    // columns - START
                    //

                    if (reportTemplate.isUseTableColumns()) {
                        int columnsCounter = 0;
                        Element columnsCollection = null;
                        Iterator itColumns = Arrays.asList(table.getElements()).iterator();
                        while (itColumns.hasNext()) {
                            Column column = (Column) itColumns.next();

                            // columns container
                            if (columnsCounter == 0) {
                                columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                tableDetails.appendChild(columnsCollection);
                            }

                            Element columnDetails = document.createElement(namespace + "ColumnDetails");
                            columnsCollection.appendChild(columnDetails);
                            
                            e = document.createElement(namespace + "Sequence");
                            // Table columns use their container position, e.g. the fifth column
                            // prints "5".
                            e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1).toString()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "ColumnName");
                            e.appendChild(document.createTextNode(column.getName()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "PK");
                            e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "FK");
                            String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F" : "";
                            e.appendChild(document.createTextNode(fk));
                            columnDetails.appendChild(e);
                            
                            e = document.createElement(namespace + "M");
                            e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                            columnDetails.appendChild(e);
                            
                            // Same use codes as the other table builders; an unrecognised code
                            // leaves the type text empty.
                            String dataType = "";
                            String dataTypeKind = "";
                            String domainName = "";
                            // kind of data type the column uses
                            switch (column.getUse()) {
                                case 0:
                                    dataTypeKind = "DOM";
                                    Domain dom = column.getDomain();
                                    domainName = dom.getName();
                                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                                    domainName = domainName.replace("Unknown", "");
                                    domainName = domainName.replace("unknown", "");
                                    domainName = domainName.replace("UNKNOWN", "");
                                    break;
                                case 1:
                                    dataTypeKind = "LT";
                                    dataType = column.getNativeDataType();
                                    break;
                                case 2:
                                    dataTypeKind = "DT";
                                    dataType = column.getDistinctType().getName();
                                    break;
                                case 3:
                                    if (column.isReference()) {
                                        dataTypeKind = "RST";
                                    } else {
                                        dataTypeKind = "ST";
                                    }
                                    dataType = column.getStructuredType().getName();
                                    break;
                                case 4:
                                    dataTypeKind = "CT";
                                    dataType = column.getCollectionType().getName();
                                    break;
                            }
                            

                            e = document.createElement(namespace + "DataType");
                            String ai = column.isAutoIncrementColumn() ? " - AI" : "";
                            String id = column.isIdentityColumn() ? " - ID" : "";
                            e.appendChild(document.createTextNode(dataType + ai + id));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "Formula");
                            e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue()).trim()));
                            columnDetails.appendChild(e);

                            String security = "";

                            String personalInfo = column.isContainsPII() == null ? "" : (column.isContainsPII() ? "Y" : "");
                            String sensitiveInfo = column.isContainsSensitiveInformation() == null ? "" : (column.isContainsSensitiveInformation() ? "Y" : "");
                            String maskInfo = column.getMaskingType();
                            if (maskInfo == null) {
                                maskInfo = "";
                            }
                            security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
                            // Mask type alone, e.g. PARTIAL, gives "//PARTIAL" and prints
                            // "PARTIAL" once the double slash is removed.
                            security = security.replace("//", "");
                            e = document.createElement(namespace + "Security");
                            e.appendChild(document.createTextNode(security));
                            columnDetails.appendChild(e);

                            String columnDescription = "";
                            if (column.getComment() != null && !column.getComment().equals("")) {
                                columnDescription = column.getComment();
                            } else {
                                columnDescription = column.getCommentInRDBMS();
                            }

                            if (columnDescription != "" && columnDescription != null) {
                                Element columnDescriptionElement = document.createElement(namespace + "ColumnDescription");
                                columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
                                columnDetails.appendChild(columnDescriptionElement);
                            }

                             columnsCounter++;
                        }
                    }

                    //
                    // columns - END
                    //
                    //
                    // indexes - START
                    //

                    if (reportTemplate.isUseTableIndexes()) {

                        int indesexCounter = 0;
                        // usedNames is per table, as in the all-tables report.
                        Map usedNames = new HashMap();
                        Element indesexCollection = null;
                        Iterator itIndexes = table.getKeySet().iterator();
                        
                        while (itIndexes.hasNext()) {
                            Index index = (Index) itIndexes.next();
                            if(!index.isFK()){
                           

                                // indexes container
                                if (indesexCounter == 0) {
                                    indesexCollection = document.createElement(namespace + "IndexesCollection");
                                    tableDetails.appendChild(indesexCollection);
                                }

                                Iterator itIdxColumns = null;
                                // Expression indexes get their single-space row here too.
                                if (index.hasIndexExpression()) {
                                    List list = new ArrayList();
                                    list.add(" ");
                                    itIdxColumns = list.iterator();
                                } else {
                                    itIdxColumns = Arrays.asList(index.getElements()).iterator();
                                }

                                while (itIdxColumns.hasNext()) {

                                    Column col = null;
                                    String colName = null;

                                    Object obj = itIdxColumns.next();
                                    if (obj instanceof Column) {
                                        col = (Column) obj;
                                        colName = col.getName();
                                    } else {
                                        colName = obj.toString();
                                    }

                                    Element indexdetails = document.createElement(namespace + "IndexDetails");
                                    indesexCollection.appendChild(indexdetails);

                                    String state = index.getIndexState();

                                    boolean nameUsed = false;
                                    String cName = index.getName();

                                    Iterator itNames = usedNames.entrySet().iterator();
                                    while (itNames.hasNext()) {
                                        Map.Entry pair = (Map.Entry) itNames.next();
                                        String name = (String) pair.getKey();
                                        String st = (String) pair.getValue();

                                        // Name and state must both match a recorded pair for the
                                        // row's name and state to be blanked.
                                        if (name.equals(cName) && st.equals(state)) {
                                            nameUsed = true;
                                            break;
                                        }
                                    }

                                    if (!nameUsed) {
                                        usedNames.put(cName, state);
                                    }

                                    e = document.createElement(namespace + "IndexName");
                                    e.appendChild(document.createTextNode(nameUsed ? "" : index.getName()));
                                    indexdetails.appendChild(e);

                                    if (state.equals("Unique Plain Index")) {
                                        state = "UN";
                                    } else if (state.equals("Unique Constraint")) {
                                        state = "UK";
                                    } else if (state.equals("Primary Constraint")) {
                                        state = "PK";
                                    } else {
                                        state = "";
                                    }

                                    e = document.createElement(namespace + "IndexState");
                                    e.appendChild(document.createTextNode(nameUsed ? "" : state));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexFunctional");
                                    e.appendChild(document.createTextNode(!("".equalsIgnoreCase(index.getIndexExpression())) ? "Y" : ""));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexSpatial");
                                    e.appendChild(document.createTextNode(index.isSpatialIndex() ? "Y" : ""));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexExpression");
                                    e.appendChild(document.createTextNode(index.getIndexExpression()));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexColumnName");
                                    e.appendChild(document.createTextNode(colName));
                                    indexdetails.appendChild(e);

                                    e = document.createElement(namespace + "IndexSortOrder");
                                    if (col != null) {
                                        e.appendChild(document.createTextNode(index.getColumnSortOrder(col)));
                                    } else {
                                        e.appendChild(document.createTextNode(" "));
                                    }
                                    indexdetails.appendChild(e);

                                }

                                indesexCounter++;
                            }
                        }
                    }

                    //
                    // indexes - END
                    //
                    //
                    // constraints - START
                    //
                    if (reportTemplate.isUseTableConstraints()) {

                        int constraintsCounter = 0;
                        Element constraintsCollection = null;
                        Element tableLevelConstraintsCollection = null;
                        // Table-level constraints first; their count also decides whether
                        // column-level constraints must create ConstraintsCollection.
                        Iterator itTConstraints = table.getCheckConstraints().iterator();
                        while (itTConstraints.hasNext()) {

                            TableLevelConstraint tlConstraint = (TableLevelConstraint) itTConstraints.next();

                            if (constraintsCounter == 0) {
                                constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
                                tableDetails.appendChild(constraintsCollection);

                                tableLevelConstraintsCollection = document.createElement(namespace + "TableLevelConstraintsCollection");
                                constraintsCollection.appendChild(tableLevelConstraintsCollection);
                            }

                            Element constraintDetails = document.createElement(namespace + "TableLevelConstraintDetails");
                            tableLevelConstraintsCollection.appendChild(constraintDetails);

                            e = document.createElement(namespace + "TLConstraintType");
                            e.appendChild(document.createTextNode(constraintsCounter == 0 ? "Table Level" : ""));
                            constraintDetails.appendChild(e);

                            e = document.createElement(namespace + "TLConstraintName");
                            e.appendChild(document.createTextNode(tlConstraint.getName()));
                            constraintDetails.appendChild(e);

                            Element tlConstraintElement = document.createElement(namespace + "TLConstraintRule");
                            tlConstraintElement.appendChild(document.createCDATASection(tlConstraint.getRule()));
                            constraintDetails.appendChild(tlConstraintElement);

                            constraintsCounter++;
                        }

                        int columnConstraintsCounter = 0;
                        Element columnLevelConstraintsCollection = null;
                        Iterator columnsIterator = Arrays.asList(table.getElements()).iterator();

                        while (columnsIterator.hasNext()) {
                            Column column = (Column) columnsIterator.next();

                            // Column-level rows cover columns with ranges, value lists or check
                            // constraints.
                            if (column.getAVTs().size() > 0 || column.getValueList() != null || column.getCheck() != null) {

                                if (constraintsCounter == 0) {
                                    constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
                                    tableDetails.appendChild(constraintsCollection);
                                }

                                if (columnConstraintsCounter == 0) {
                                    columnLevelConstraintsCollection = document.createElement(namespace + "ColumnLevelConstraintsCollection");
                                    constraintsCollection.appendChild(columnLevelConstraintsCollection);
                                }

                                String constraintName = "";

                                CheckConstraint ccConstraint = column.getCheck();
                                if (ccConstraint != null) {
                                    constraintName = ccConstraint.getName();
                                    if (!constraintName.equals("")) {
                                        constraintName = " / " + constraintName;
                                    }
                                }

                                Element constraintDetails = document.createElement(namespace + "ConstraintDetails");
                                columnLevelConstraintsCollection.appendChild(constraintDetails);

                                e = document.createElement(namespace + "ContstraintType");
                                e.appendChild(document.createTextNode(columnConstraintsCounter == 0 ? "Column Level" : ""));
                                constraintDetails.appendChild(e);

                                e = document.createElement(namespace + "ALCConstraintName");
                                e.appendChild(document.createTextNode(column.getName() + constraintName));
                                constraintDetails.appendChild(e);
                                
                                Element rangesCollection = null;
                                Iterator itRanges = column.getAVTs().iterator();
                                int rgCounter = 0;
                                 while (itRanges.hasNext()) {
                                    AVT avt = (AVT) itRanges.next();
                                    
                                    if(rgCounter == 0) {
                                        rangesCollection = document.createElement(namespace + "RangesCollection");
                                        constraintDetails.appendChild(rangesCollection);
                                    }
                                    
                                    Element rangeDetails = document.createElement(namespace + "RangeDetails");
                                    rangesCollection.appendChild(rangeDetails);

                                    e = document.createElement(namespace + "RangeBeginValue");
                                    e.appendChild(document.createTextNode(avt.getBeginValue()));
                                    rangeDetails.appendChild(e);

                                    e = document.createElement(namespace + "RangeEndValue");
                                    e.appendChild(document.createTextNode(avt.getEndValue()));
                                    rangeDetails.appendChild(e);

                                    e = document.createElement(namespace + "RangeShortDescription");
                                    e.appendChild(document.createTextNode(avt.getDescription()));
                                    rangeDetails.appendChild(e);
                                    
                                    rgCounter++;
                                }

                                Element vlCollection = null;
                                int vlCounter = 0;
                                if (column.getValueList() != null) {
                                    Iterator itVL = column.getValueIterator();

                                    while (itVL.hasNext()) {
                                        Object key = itVL.next();
                                        String value = column.getValueList().getValuesDescriptionMap().get(key);
                                        
                                        if(vlCounter == 0) {
                                            vlCollection = document.createElement(namespace + "ValueListsCollection");
                                            constraintDetails.appendChild(vlCollection);
                                        }
                                        
                                        Element vlDetails = document.createElement(namespace + "ValueListDetails");
                                        vlCollection.appendChild(vlDetails);

                                        e = document.createElement(namespace + "VLValue");
                                        e.appendChild(document.createTextNode(key.toString()));
                                        vlDetails.appendChild(e);

                                        e = document.createElement(namespace + "VLShortDescription");
                                        e.appendChild(document.createTextNode(value));
                                        vlDetails.appendChild(e);
                                        
                                        vlCounter++;
                                    }

                                }

                                if (ccConstraint != null) {

                                    Element ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
                                    constraintDetails.appendChild(ccCollection);

                                    String generic = ccConstraint.getGenericConstraint();

                                    if (!generic.trim().equalsIgnoreCase("")) {
                                        Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                        ccCollection.appendChild(ccDetails);

                                        Element ccText = document.createElement(namespace + "CheckConstraintText");
                                        ccText.appendChild(document.createCDATASection(generic));
                                        ccDetails.appendChild(ccText);

                                        e = document.createElement(namespace + "DatabaseType");
                                        e.appendChild(document.createTextNode("Generic Constraint"));
                                        ccDetails.appendChild(e);
                                    }
                                    Object[] types = ccConstraint.getTypes();

                                    for (int i = 0; i < types.length; i++) {
                                        RDBMSType rdbmsType = (RDBMSType) types[i];

                                        String text = ccConstraint.getImplementationFor(rdbmsType);

                                        // Null and whitespace-only implementation texts are
                                        // skipped.
                                        if (text != null && !text.trim().equalsIgnoreCase("")) {
                                            Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                            ccCollection.appendChild(ccDetails);

                                            Element ccText = document.createElement(namespace + "CheckConstraintText");
                                            ccText.appendChild(document.createCDATASection(text));
                                            ccDetails.appendChild(ccText);

                                            e = document.createElement(namespace + "DatabaseType");
                                            e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType.getName() : ""));
                                            ccDetails.appendChild(e);
                                        }
                                    }
                                }

                                columnConstraintsCounter++;
                            }

                        }

                    }

                    //
                    // constraints - END
                    //
                    //
                    // FK's (referencing to) - START
                    //
                    
                    if(reportTemplate.isUseTableFKReferringTo()){
                        // Table foreign keys go into this table's TableDetails.
                        processFKeysReferTo(table, document, tableDetails, namespace);
                    }
                    
                    //
                    // FK's (referencing to) - END
                    //
                    //
                    // FK's (referred from) - START
                    //
                    if(reportTemplate.isUseTableFKReferredFrom()){
                        processFKeysReferFrom(table, document, tableDetails, namespace);
                    }

                    //
                    // FK's (referred from) - END
                    //
                    
                } else if (dObj instanceof TableView && addViews) {
                    TableView view = (TableView) dObj;

                    // View entries go into TablesViewsCollection under TableViewDetails.
                    Element tableDetails = document.createElement(namespace + "TableViewDetails");
                    viewsCollection.appendChild(tableDetails);

                    e = document.createElement(namespace + "ViewName");
                    e.appendChild(document.createTextNode(view.getLongName()));
                    tableDetails.appendChild(e);

                    e = document.createElement(namespace + "EncodedViewName");
                    e.appendChild(document.createTextNode(view.getShortObjectID()));
                    tableDetails.appendChild(e);

                    //
                    // select statement - START
                    //
                    if (settings.isIncludeSelectStatementInViewReport()) {
                        // The select statement appears only when the design setting asks for it,
                        // as CDATA so the SQL is kept verbatim.
                        e = document.createElement(namespace + "SelectStatement");
                        e.appendChild(document.createCDATASection(view.getUserDefinedSQL()));
                        tableDetails.appendChild(e);
                    }
                    //
                    // select statement - END
                    //

                    //
                    // based on structured type - START
                    //
                    if (view.isBST()) {
                        e = document.createElement(namespace + "StructuredTypeName");
                        e.appendChild(document.createTextNode(view.getBasedOnStructuredTypeName()));
                        rootElement.appendChild(e);
                    }
                    //
                    // based on structured type - END
                    //
                    //
                    // columns - START
                    //

                    if (reportTemplate.isUseTableColumns()) {
                        int columnsCounter = 0;
                        Element columnsCollection = null;
                        Iterator itColumns = Arrays.asList(view.getElements()).iterator();
                        // View columns are numbered by iteration order starting at 1, unlike table
                        // columns, which use their container position.
                        int seq = 0;
                        while (itColumns.hasNext()) {
                            seq++;

                            ColumnView column = (ColumnView) itColumns.next();

                            // columns container
                            if (columnsCounter == 0) {
                                columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                tableDetails.appendChild(columnsCollection);
                            }

                            Element columnDetails = document.createElement(namespace + "ColumnDetails");
                            columnsCollection.appendChild(columnDetails);

                            // sequence number
                           
                            e = document.createElement(namespace + "Sequence");
                            e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
                            columnDetails.appendChild(e);
                            

                            // column name
                            e = document.createElement(namespace + "ColumnName");
                            e.appendChild(document.createTextNode(column.getName()));
                            columnDetails.appendChild(e);

                            // PK
                            e = document.createElement(namespace + "PK");
                            e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                            columnDetails.appendChild(e);

                            // FK 
                            e = document.createElement(namespace + "FK");
                            // View columns use the same F rule as table columns, with the view as
                            // the container checked for unresolved keys.
                            String fk = column.isFKElement() || column.isPartOfUnresolvedFK(view) ? "F" : "";
                            e.appendChild(document.createTextNode(fk));
                            columnDetails.appendChild(e);
                            
                            // mandatory 
                            e = document.createElement(namespace + "M");
                            e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                            columnDetails.appendChild(e);
                            

                            // datatype
                            e = document.createElement(namespace + "DataType");
                            // Views print the column's data-type string directly instead of going
                            // through the use switch.
                            e.appendChild(document.createTextNode(column.getDataTypeString()));
                            columnDetails.appendChild(e);
                            columnDetails.appendChild(e);
                                
                            // preferred abbreviation code
                            e = document.createElement(namespace + "PreferredAbbreviation");
                            // The preferred abbreviation is a cell only view columns have.
                            e.appendChild(document.createTextNode(column.getAbbreviation()));
                            columnDetails.appendChild(e);
                            
                            columnsCounter++;

                        }
                    }
                    //
                    // columns - END
                    //
                    //
                    // columns comments - START
                    //
                    if (reportTemplate.isUseTableColumnsComments()) {
                        // The column-comments section lists only columns with a description or
                        // notes; Description and Notes elements each appear only when their text
                        // exists.
                        int columnsCommentsCounter = 0;
                        Element columnsCommentsCollection = null;
                        Iterator itColumns = Arrays.asList(view.getElements()).iterator();

                        while (itColumns.hasNext()) {
                            ColumnView column = (ColumnView) itColumns.next();

                            String columnDescription = "";
                            if (column.getComment() != null && !column.getComment().equals("")) {
                                columnDescription = column.getComment();
                            } else {
                                columnDescription = column.getCommentInRDBMS();
                            }
                            
                            String columnNotes = column.getNotes();
                            
                            if((columnDescription != null && !columnDescription.equals("")) || (columnNotes != null && !columnNotes.equals(""))){
                            
                                if(columnsCommentsCounter == 0){
                                    columnsCommentsCollection = document.createElement(namespace + "ColumnsCommentsCollection");
                                    tableDetails.appendChild(columnsCommentsCollection);
                                }

                                Element columnCommentsDetails = document.createElement(namespace + "ColumnCommentsDetails");
                                columnsCommentsCollection.appendChild(columnCommentsDetails);
                                
                                e = document.createElement(namespace + "ColumnCommentsSequence");
                                // Here the sequence is the container position, so it can differ
                                // from the numbering in the columns section above.
                                e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1).toString()));
                                columnCommentsDetails.appendChild(e);

                                e = document.createElement(namespace + "ColumnCommentsName");
                                e.appendChild(document.createTextNode(column.getName()));
                                columnCommentsDetails.appendChild(e);

                                if (columnDescription != "" && columnDescription != null) {
                                    Element columnDescriptionElement = document.createElement(namespace + "ColumnDescription");
                                    columnDescriptionElement.appendChild(document.createCDATASection(columnDescription));
                                    columnCommentsDetails.appendChild(columnDescriptionElement);
                                }
                                
                                if (columnNotes != "" && columnNotes != null) {
                                    Element columnNotesElement = document.createElement(namespace + "ColumnNotes");
                                    columnNotesElement.appendChild(document.createCDATASection(columnNotes));
                                    columnCommentsDetails.appendChild(columnNotesElement);
                                }

                                columnsCommentsCounter++;
                            }
                        }
                    }
                    //
                    // columns comments - END
                    //
                    //
                    // FK's (referencing to) - START
                    //
                    if(reportTemplate.isUseTableFKReferringTo()){
                        // Views are FKContainers too, so the same foreign-key helpers serve tables
                        // and views.
                        processFKeysReferTo(view, document, tableDetails, namespace);
                    }
                    
                    //
                    // FK's (referencing to) - END
                    //
                    //
                    // FK's (referred from) - START
                    //
                    if(reportTemplate.isUseTableFKReferredFrom()){
                        processFKeysReferFrom(view, document, tableDetails, namespace);
                    }
                    
                    //
                    // FK's (referred from) - END
                    //
                }
            }
        } catch (ParserConfigurationException e) {
            // Failure handling matches the other builders: null for a parser configuration
            // failure, null after logging for anything else.
            LOGGER.error("Exception during all tables and views report generation " + e);
        } catch (Exception e) {
            LOGGER.error("Exception during all tables and views report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }
    /**
     * Created on first use by getResourceProvider and then reused.
     */
    private ResourceProvider resourceProvider;

    /**
     * Appends size, or precision and scale, to a type name and strips markers of zero or unknown
     * values; returns the decorated text.
     */
    private String getSizePrecisionScale(Object obj, String dataType) {
        // A type named unknown, in any letter case, yields an empty string.
        if (dataType.equalsIgnoreCase("unknown")) {
            return "";
        }

        String precision = "";
        String scale = "";
        String size = "";

        // Column and Domain supply precision, scale and size as strings; TypeElement supplies
        // integer precision and scale turned into text, so 0 arrives as "0"; any other object
        // leaves all three empty and the name is returned bare.
        if (obj instanceof Column) {
            precision = ((Column) obj).getPrecision();
            scale = ((Column) obj).getScale();
            size = ((Column) obj).getSize();
        } else if (obj instanceof Domain) {
            precision = ((Domain) obj).getPrecision();
            scale = ((Domain) obj).getScale();
            size = ((Domain) obj).getSize();
        } else if (obj instanceof TypeElement) {

            precision = new Integer(((TypeElement) obj).getPrecision())
                    .toString();
            scale = new Integer(((TypeElement) obj).getScale()).toString();
            size = ((TypeElement) obj).getSize();
        }

        // A missing, blank or zero precision means size is used: VARCHAR with size 20 gives
        // "VARCHAR (20) " with a trailing space, and a blank or zero size adds nothing.
        if (precision == null
                || (precision != null && (precision.trim().equals("") || precision
                        .trim().equals("0")))) {
            if (!(size == null || size.trim().equals("") || size.trim().equals("0"))) {
                dataType += " (" + size + ") ";
            }
        } else {
            // Otherwise precision comes first and a non-zero scale follows after a comma: NUMERIC
            // with 10 and 2 gives "NUMERIC (10,2)", with 10 and 0 gives "NUMERIC (10)".
            dataType += " (" + precision;
            if (dataType.indexOf("(") > -1) {
                if (!(scale == null || scale.trim().equals("") || scale
                        .trim().equals("0"))) {
                    dataType += ("," + scale);
                }
                dataType += ")";
            }
        }

        // Final pass removes zero-only brackets, then every Unknown, unknown or UNKNOWN substring,
        // so no unknown marker survives in the result.
        dataType = dataType.replace("(0,0)", "");
        dataType = dataType.replace("(0)", "");
        dataType = dataType.replace("()", "");

        dataType = dataType.replace("Unknown", "");
        dataType = dataType.replace("unknown", "");
        dataType = dataType.replace("UNKNOWN", "");

        return dataType;
    }

    /**
     * Orders search results or nested section items by the report columns that carry a column
     * order, comparing property values read through class descriptions.
     */
    class PropertiesComparator implements Comparator {
        /**
         * Sort keys from column order to property name. Keys are strings, so TreeMap orders them
         * as text: orders "1", "2" and "10" are applied as 1, 10, 2.
         */
        TreeMap tm = new TreeMap();
        Iterator it0 = null;

        public PropertiesComparator(List searchResultObjectslist,
                List searchablePropertieslist) {
            it0 = searchablePropertieslist.iterator();
            while (it0.hasNext()) {
                ReportColumn rc = (ReportColumn) it0.next();
                String order = rc.getColumnOrder();
                if (order != null && !order.equals("")) {
                    tm.put(rc.getColumnOrder(), rc.getPropertyName());
                }
            }
            // With no ordered column, a column titled name in any letter case becomes the only
            // key, under Integer 1; without such a column the map stays empty and every pair
            // compares equal.
            if (tm.size() == 0) {
                sortByName(searchablePropertieslist);
            }
        }

        private void sortByName(List searchablePropertieslist) {
            it0 = searchablePropertieslist.iterator();
            while (it0.hasNext()) {
                ReportColumn rc = (ReportColumn) it0.next();
                // If several columns are titled name, the last one found replaces the earlier
                // entries.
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
            // SearchResultObject wrappers are unwrapped, so top-level results and plain nested
            // items compare the same way.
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

            String className1 = "";

            // Keys are tried in map order; the first property whose values differ decides the
            // result, and equal values move on to the next key.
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
                        // ReportUtils.getValue needs the object as a ModelIDObject; a failed cast
                        // is logged and treated like equal values for that key.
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

                    if (v1.equals(v2)) {
                        continue;
                    } else {

                        // Date-time properties are parsed with ReportUtils.dateFormat before
                        // comparing; numeric class names parse both values, so "9" sorts before
                        // "10", which a text comparison would reverse.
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
                            // Any other property compares as case-sensitive text.
                            return (v1).compareTo(v2);
                        }
                    }
                } catch (Exception e) {
                    // Failures such as unparsable numbers are logged and the loop moves on to the
                    // next key, so a bad value acts as equal on that key.
                    LOGGER.error("Exception in search results report generation (objects sort) "
                            + e);
                }
            }

            // Zero when every key matched or no keys exist; Collections.sort is stable, so such
            // items keep their original relative order.
            return 0;
        }
    }

    /**
     * Calls the getter on the object and turns the result into report text according to the
     * property's declared class name, returning an empty string for null results, map properties
     * and any failure.
     */
    private String getPropertiesValue(java.lang.reflect.Method method, String className,
            Object obj) {
        String value = "";
        try {
            if (method != null) {
                Object object = method.invoke(obj);

                // Class names are matched by substring and tested in order: String, Integer,
                // Boolean, boolean, the primitive numeric names, then everything else.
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
                        // Boolean values use the replacement texts when replacement is on, so with
                        // "Yes" and "No" a false value prints "No"; otherwise they print "true" or
                        // "false".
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
                            // Primitive booleans arrive boxed from invoke and are matched by their
                            // text "true".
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
                        // Lists are formatted by ReportUtils.listToString, model objects by their
                        // name, anything else by toString.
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
            // Reflection and cast failures give an empty cell instead of stopping the report.
            value = "";
        }

        return value;
    }

    /**
     * Orders string keys by the Integer each maps to in base, breaking ties by key text: base
     * c1=2, c2=1, c3=1 sorts c2, c3, c1. Every compared key must be present in base.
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
     * Finds the string registered for a class in a map keyed by Class: an exact entry first, then
     * an entry for any subclass, then the nearest registered superclass. A hit from the last two
     * steps is stored back under the class, so the caller's map changes; null when nothing is
     * found.
     */
    private String getNameLOV(Map map, Class clazz) {
        Object obj = map.get(clazz);
        if (obj == null)// check subclasses
        {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                Class cl = (Class) it.next();
                // isAssignableFrom selects keys that are the class itself or its subclasses; with
                // several candidates, the map's iteration order decides which one wins.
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
                // Walks up the superclass chain; the first ancestor found in the map is cached
                // under the original class.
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
     * Opens a resource by path, through this class's class loader when MetaFileLoader.DMWEB is set
     * and otherwise through the lazily created ResourceProvider. It may return null, and the
     * caller owns the stream and must close it, as createReport does in its finally block.
     */
    public InputStream getInputStreamFor(String location) {
        InputStream is = null;
        if (MetaFileLoader.DMWEB) {
            is = getClass().getClassLoader().getResourceAsStream(location);
        } else {
            is = getResourceProvider().getResourceAsStriam(location);
            // Only the ResourceProvider path logs a missing resource; the class-loader path
            // returns null without logging.
            if (is == null) {
                LOGGER.error("Data inputstream is null (path: " + location
                        + ")");
            }

        }
        return is;
    }

    public ResourceProvider getResourceProvider() {
        // The provider is created with an empty string argument on the first call and reused
        // afterwards.
        if (resourceProvider == null) {
            resourceProvider = new ResourceProvider("");
        }
        return resourceProvider;
    }
}
