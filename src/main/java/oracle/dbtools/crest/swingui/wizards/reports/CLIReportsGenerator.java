/*
 * Turns a selection of data-model objects into a report written to a file or to a caller's stream.
 * createReport reads its parameters into fields and picks a gather method and stylesheet from the
 * object class and the number of objects selected. The gather method builds a namespaced DOM
 * through shared create*Section helpers, and the DOM is then serialized to UTF-8 bytes and run
 * through a bundled stylesheet. generateDiagrams fills dpvToSVGSuffixMap, which the section
 * helpers and createDiagrams later read, so it has to run before any section that links to a
 * diagram. Search-result reports take their own path: columns and sort order come from a custom
 * template, and values are read through reflective getters.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociationSet;
import oracle.dbtools.crest.model.design.relational.Join;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;
import org.w3c.dom.Element;
import java.net.URLEncoder;
import java.util.Date;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.swingui.logical.TVEntityView;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.swingui.relational.TVView;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.logical.AttributeView;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import javax.xml.parsers.ParserConfigurationException;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.model.design.relational.ImpliedForeignKey;
import oracle.dbtools.crest.model.design.AbstractView;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.datatypes.Method;
import oracle.dbtools.crest.model.design.datatypes.MethodParam;
import java.util.Collection;
import oracle.dbtools.crest.model.ElementSet;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.metadata.ClassDescription;
import oracle.dbtools.crest.swingui.search.SearchSet;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;

/**
 * Builds one report for a class of model objects. It gathers a DOM for the objects, serializes it,
 * applies the matching XSLT 1.0 stylesheet and writes the result to a file or to a caller's
 * stream. Per-call state lives in instance fields, so one instance should not run two reports at
 * once.
 * <p>
 * Puts together all the steps involved in generating reports from the CLI. It builds the DOM
 * documents behind the command-line reports, one gather method per kind of object (all tables and
 * views, all entities and views, single tables and entities, search results), and the HTML blocks
 * for embedded diagrams. The all-tables report writes one TableDetails block per table. Each
 * document gets a root element that declares its namespace, and every child element name is the
 * namespace string (the matching prefix) followed by a fixed tag. Which sections and subsections
 * are written is decided by reportTemplate flags and, for diagrams, also by settings.
 * <p>
 * The fields below are shared state, so the gather methods depend on what earlier calls left in
 * them. Every gather method returns null when any step throws, so callers must check for null. The
 * objects reported are collected in currentObjectsList.
 */
public class CLIReportsGenerator {	
    
    /**
     * Resolves every href to an empty document, so xsl:include, xsl:import and document() calls in
     * a stylesheet load nothing external and see empty content instead. The resolver holds no
     * state, so one shared instance serves all transforms.
     */
    private static final class IgnoreURIResolver implements URIResolver {
        @Override
        public Source resolve(String href, String base) throws TransformerException {
            // Each call returns a new StreamSource over an empty reader, because a reader can be
            // consumed only once; sharing one Source between two includes would leave the second
            // one reading from a spent reader.
            return new StreamSource(new StringReader(""));
        } static final IgnoreURIResolver INSTANCE = new IgnoreURIResolver();
    }
    
    /**
     * Shared by every instance. The pattern uses hh, the 1-to-12 hour field, and has no AM/PM
     * marker, so a time of 14:05:09 prints its time part as 02:05:09. It feeds the VersionDate
     * element in both header builders.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
    private final String SHOW = "show";
    /**
     * Directory taken from the reports_path parameter. The report file is created directly under
     * it, and so is the "_files" directory that the single-object branches create.
     */
    private String reportsPath;
    /**
     * Used only to order generatedDiagramsNamesListPerModel at the end of generateDiagrams.
     */
    private ToStringComparator toStringComparator = new ToStringComparator();
    /**
     * Set by every createReport branch that picks a gather method. It is either a name that
     * ReportUtils generates from reportsPath and a base name such as SingleTableDetails, or the
     * custom name; in both cases a dot and the lowercased format follow. For example, custom name
     * "q1" with out_format "HTML" gives "q1.html".
     */
    private String reportFileName = "";
    /**
     * Resource location of the stylesheet chosen together with the gather method.
     * getInputStreamFor resolves it either through the class loader or through the resource
     * provider.
     */
    private String xsltFile = null;
    /**
     * Built in createReport from the model name and the model's short object ID. Only
     * addDiagramsElement_old reads it, as the source directory for copying diagram files.
     */
    String modelExtraFilesDirName = "";
    /**
     * Set only by the single table, table view, entity and entity view branches of createReport,
     * as reportFileName plus "_files". Other branches leave the value from an earlier call, which
     * is null on a fresh instance. createSubviewsSection and addDiagramsElement_old build file
     * paths from it.
     */
    private String reportFilesDirName;
    /**
     * Lowercased out_format, appended to the report file name. createSubviewsSection and
     * addDiagramsElement read the raw out_format from extraParams instead.
     */
    private String fileFormat;
    /**
     * Taken from the model in createReport. When model is null it keeps the value of an earlier
     * call, and settings is read from it on the next line, so one call with a non-null model must
     * come first.
     */
    private Design design;
    /**
     * Written as the ReportCaption element of each header, and as the title element of
     * search-result documents.
     */
    private String reportCaption = "";
    /**
     * Trimmed value of the reportCustomFilenName parameter. When it is empty, a generated file
     * name is used.
     */
    private String customReportFileName = "";
    int openedDiagramscounter = 0;
    /**
     * Holds diagram file paths of the form directory, "/", name and a four-character extension.
     * generateDiagrams clears and sorts it, and addDiagramsElement_old matches diagram names
     * against its entries.
     */
    private List<String> generatedDiagramsNamesListPerModel = new ArrayList<String>();
    /**
     * Shared working list of the objects being reported; the gather methods fill it, sort it and
     * iterate it. Starts as null. gatherSingleTableData, gatherSingleEntityData and the
     * empty-selection branch of gatherAllEntitiesData add to it, so it must be set to a list before
     * they run. Those adds also pile up across calls unless it is reset.
     */
    private List currentObjectsList;
    /**
     * Parameter map of the current call. It is kept so that section builders can read out_format
     * and search settings long after createReport has unpacked its other values.
     */
    private HashMap extraParams;
    /**
     * Settings of the current design. They decide whether diagrams and the main diagram are
     * embedded, whether page breaks are used, whether view SELECT statements are included, and the
     * company name.
     */
    private Settings settings;
    /**
     * Whitespace-separated stylesheet list. Each entry becomes a transformer parameter named p1,
     * p2 and so on, in the order given.
     */
    private String cssFiles = "";
    /**
     * Template whose isUse... flags decide which sections every builder writes. createReport reads
     * it from report_template, so no builder can run before createReport has set it.
     */
    private StandardReportTemplate reportTemplate;
    /**
     * Created lazily by getResourceProvider with an empty base.
     */
    private ResourceProvider resourceProvider;
    /**
     * Supplies ClassDescription metadata for search-result objects. It is set at the start of
     * every createReport call.
     */
    private MetaDataManager metaDataManager;
    /**
     * Selected subviews: keys are diagram placeholders and values are optional lists of object
     * names. An empty map means no selection, in which case createSubviewsSection derives the
     * subviews from the objects and createDiagrams embeds every diagram that matches.
     */
    private HashMap<DesignPartViewPlaceHolder, List<String>> subviewsMap;
    /**
     * When true, getPropertiesValue prints strTrue or strFalse instead of true or false. It is
     * unboxed there, so it must be set before any boolean property is read.
     */
    private Boolean replaceBooleanValues;
    private String strTrue;
    private String strFalse;
    /**
     * Together with addViews, this is unboxed in the table-of-contents filter and in
     * gatherAllTablesAndViewsData, so the addTables and addViews parameters must be present
     * whenever those paths run.
     */
    private Boolean addTables;
    private Boolean addViews;
    /**
     * Holds mapping between a filename and a list of model objects
     */
    private LinkedHashMap<String, List> swObjectsMap;
    /**
     * Maps each diagram view (DesignPartView) to the String suffix of its SVG file, which is
     * appended to object link IDs in that subview; the cast on read depends on that value type.
     * createDiagrams only embeds views that have an entry here.
     */
    private LinkedHashMap dpvToSVGSuffixMap = new LinkedHashMap();
    /**
     * Instance logger used for every failure in this class. The catch around the identity
     * transformer setup logs through the static Logger.error instead.
     */
    private static final Logger LOGGER = new Logger(CLIReportsGenerator.class);
    
    /**
     * Reads the per-call parameters from extraParams into fields and resets currentObjectsList and
     * swObjectsMap. It then picks a gather method and stylesheet from clazz and from whether
     * exactly one object was passed. The DOM is serialized and transformed, and the result goes to
     * reportFileName under reportsPath when outStream is null, or to outStream otherwise, with
     * embedded diagrams merged in when a combined table of contents is wanted. Failures are logged
     * and swallowed, so the caller cannot tell from the return whether a report was written.
     */
    public void createReport(Class clazz, ModelIDObject model, List objects, HashMap extraParams,OutputStream outStream, DesignPartView dpv, boolean createTOC) {
        Document doc = null;
        File outputFile = null;
        // report_template is expected to be a StandardReportTemplate; custom_report_template is
        // needed only by the search-results branch.
        reportTemplate = (StandardReportTemplate)extraParams.get("report_template");
        CustomReportTemplate customReportTemplate = (CustomReportTemplate)extraParams.get("custom_report_template");
        metaDataManager = XMLTransformationManager.getInstance().getMetaDataManager();
        if(model != null){
        	// Every character outside the class [^a-zA-Z1-9_] becomes "_". The class leaves out 0,
        	// so a 0 is replaced as well. For example, "HR Model" becomes "HR_Model", and then "_"
        	// and the short object ID are appended.
        	modelExtraFilesDirName = model.getName().replaceAll("[^a-zA-Z1-9_]", "_") + "_" + model.getShortObjectID();
        	design = model.getDesign();
        }
        this.extraParams = extraParams;
        // Reads settings from the current design or, when model was null, from the design left by
        // an earlier call.
        settings = design.getSettings();
        reportsPath = (String)extraParams.get("reports_path");
        // out_format must be present; it is lowercased for the file extension only.
        fileFormat = ((String)extraParams.get("out_format")).toLowerCase();
        reportCaption = (String)extraParams.get("reportCaption");
        // The key must be present, because trim() is called on its value directly.
        customReportFileName = ((String)extraParams.get("reportCustomFilenName")).trim();
        subviewsMap = (HashMap)extraParams.get("subviews");
        addTables = (Boolean)extraParams.get("addTables");
        addViews = (Boolean)extraParams.get("addViews");
        cssFiles = (String)extraParams.get("cssFiles");
        // A new list and map on every call. Gather methods that add to currentObjectsList without
        // replacing it depend on the list starting empty here.
        currentObjectsList = new ArrayList();
        swObjectsMap = new LinkedHashMap<String, List>();
        // Tables, columns, foreign keys and indexes all lead to a table report. One selected
        // object gives the one-table layout; any other count, zero included, gives the all-tables
        // layout.
        if(clazz == Table.class || clazz == Column.class || clazz == FKIndexAssociation.class || clazz == Index.class){
            if(objects.size() == 1){
                // An empty custom name falls back to a generated name; otherwise the custom name
                // is used exactly as typed, so a name that already exists under reportsPath is
                // overwritten when the file is written.
                if(customReportFileName.equals(""))
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "SingleTableDetails")+"."+fileFormat;
                else
                    reportFileName = customReportFileName+"."+fileFormat;
                // Only the single-object table, view, entity and entity-view branches create the
                // companion directory next to the report, e.g. "orders.html_files".
                reportFilesDirName = reportFileName+"_files";
                File udf = new File(reportsPath, reportFilesDirName);
                // The boolean result of mkdir is ignored, so a directory that already exists does
                // not stop the report.
                udf.mkdir();
                // gatherSingleTableData casts objects.get(0) to Table, so a lone Column,
                // FKIndexAssociation or Index selection would fail inside it and make doc null.
                doc = gatherSingleTableData((DesignPart)model,reportTemplate,objects);
                xsltFile = "datamodeler/reports/xslt/10/SingleTableDetails.xslt";
            }else{
                if(customReportFileName.equals(""))
                    reportFileName = ReportUtils.getReportFileName(reportsPath, "AllTablesDetails")+"."+fileFormat;
                else
                    reportFileName = customReportFileName+"."+fileFormat;
                // With zero tables passed, gatherAllTablesData falls back to every table of the
                // relational model.
                doc = gatherAllTablesData((DesignPart)model,reportTemplate,subviewsMap,objects);
                xsltFile = "datamodeler/reports/xslt/10/AllTablesDetails.xslt";
            }
        }else{
            // Relational views use the same selection-size rule as tables. The single-view layout
            // gets a "_files" directory, the all-views layout does not.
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
                // Entities, attributes, candidate keys and relations lead to an entity report. As
                // with tables, only the single-entity branch casts the lone object to Entity.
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
                    // Logical views follow the same single-or-all rule as entities.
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
                        // Structured types and their elements. Neither branch creates a "_files"
                        // directory, so any diagram file paths in these reports use whatever
                        // reportFilesDirName holds from earlier.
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
                            // Collection types have no diagram handling at all. The single branch
                            // reads only the first object.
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
                                // Distinct types are reported by name, logical type, size,
                                // precision and scale, plus where they are used.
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
                                    // Domains always get the all-domains layout built from the
                                    // whole design; the objects list is not passed on.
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
                                        // An unmatched clazz leaves doc null, so the code below
                                        // only logs "DomDocument missing or invalid".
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

        // The report path is computed even when output goes to outStream; it is used only in the
        // file branch.
        outputFile = new File(reportsPath,reportFileName);
        OutputStreamWriter osw = null; 
        OutputStreamWriter xmlOSW = null;
        PrintWriter htmlIDXPW = null;
        PrintWriter htmlTOCPW = null;
        BufferedReader xmlISR = null;
        InputStream xsltIS = null; 
        try{
        	// A null doc means either the gather method failed or clazz matched no branch; both
        	// end at the log call in the else branch.
        	if(doc != null){
        		/* Get XML output */
    			// Prepare the DOM document for writing
    			Source domSource = new DOMSource(doc);

    			// First pass: an identity transformer serializes the DOM into memory as UTF-8. The
    			// bytes are then read back as the input of the stylesheet pass.
    			ByteArrayOutputStream xmlOutStream = new ByteArrayOutputStream();
    			Writer out = new OutputStreamWriter(xmlOutStream,"UTF-8");
    			Result result = new StreamResult(out);

    			// Get Transformer
                        Transformer tr = null;
                        TransformerFactory trFact = null;
                        try {
                                // The secure-processing feature and IgnoreURIResolver are also set
                                // on this identity transformer. If setting them throws, the error
                                // is only logged and newTransformer is still called on trFact.
                                trFact = TransformerFactory.newInstance();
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
    			// The bytes are decoded with the same UTF-8 the writer used, so non-ASCII names
    			// survive the round trip between the two passes.
    			Reader inr = new InputStreamReader(inStream, Charset.forName("UTF-8"));
    			StreamSource xmlStreamSource = new StreamSource(inr);			 			
    			
    			// xsltFile is assigned in every branch that produces a document, so this else
    			// branch runs only when the field was left null.
    			if(xsltFile != null){    				
    				// Prepare the XSLT file for reading
    				xsltIS = getInputStreamFor(xsltFile);
    				// If getInputStreamFor returns null, the failure shows up when newTransformer
    				// reads this Source and is logged by the catch blocks below.
    				Source xsltSource = new StreamSource(xsltIS);
    			
  					// Instantiate a TransformerFactory
                                            TransformerFactory transFact = TransformerFactory
                                                    .newInstance();
                                            // The secure-processing feature and the resolver that
                                            // answers every href with an empty document keep the
                                            // stylesheet from loading includes, imports or
                                            // document() targets.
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
			
			// cssFiles must be non-null here. For example, "base.css  print.css" splits on runs of
			// whitespace into parameters p1="base.css" and p2="print.css"; a blank value sets no
			// parameter.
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
    		
    		// No caller stream: the report is written to outputFile in UTF-8.
    		if(outStream == null){
    			// Generate report to file
    			FileOutputStream fos = new FileOutputStream(outputFile);
    			osw = new OutputStreamWriter(fos,"UTF-8");
    			trans.transform(xmlStreamSource,new StreamResult(osw));
    			osw.flush();
    			// Closes the file stream; osw, which wraps it, is flushed and closed again in
    			// finally.
    			fos.close();    			
    		}else{    		  
    		  // The report is streamed straight to the caller when the table of contents goes to
    		  // its own file or is not wanted. Otherwise it is rendered into memory first, so that
    		  // it can be merged with the diagrams.
    		  if(settings.isGenerateHTMLReportTOCInSeparateFile() || !createTOC){
    			// Generate report to the given stream
    			osw = new OutputStreamWriter(outStream,"UTF-8");	
    			trans.transform(xmlStreamSource,new StreamResult(osw));
    			osw.flush();
    		  }else{
    			  // Collects the transformed report in memory; the single-file builder below then
    			  // combines it with the diagram HTML.
    			  ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
        		  osw = new OutputStreamWriter(tempStream,"UTF-8");
        		  StreamResult sr = new StreamResult(osw);
        		  trans.transform(xmlStreamSource, sr);
    			  
                                // Built only when createTOC is true, which is always the case in
                                // this branch.
                                TreeMap map = new TreeMap();
                                if(createTOC){
                                    for (Iterator it = objects.iterator(); it.hasNext();) {
                                        Object next = it.next();
                                        ModelIDObject obj;
                                        // A search result wraps the real model object, which must
                                        // be a ModelIDObject or the cast throws.
                                        if (next instanceof SearchResultObject) {
                                                obj = (ModelIDObject) ((SearchResultObject) next).getObj();
                                        } else {
                                        obj = (ModelIDObject) next;
                                        }
                                        // Tables count only when addTables is set, entities
                                        // always. Views count only when addViews is set, entity
                                        // views always. A later object with the same long name
                                        // replaces the earlier entry in the map.
                                        if((addTables && (obj instanceof Table)) || (obj instanceof Entity)){
                                            map.put(obj.getLongName(),obj);
                                        }else if((addViews && (obj instanceof TableView)) || (obj instanceof EntityView)){
                                            map.put(obj.getLongName(),obj);
                                        }
                                    }
                                }
        		  List diagramsNameList = new ArrayList();
    		      // createDiagrams reads dpvToSVGSuffixMap, which the gather method filled through
    		      // generateDiagrams, and it adds each embedded diagram's name to
    		      // diagramsNameList.
    		      String diagrams = createDiagrams(diagramsNameList, clazz, objects);
    		      PrintStream printStream = new PrintStream(outStream,false,"UTF-8");
        		  // Receives the in-memory report, the objects, the diagram HTML and
        		  // diagramsNameList; its getReport() text is what reaches the caller.
        		  HTMLReportSingleFile rep = new HTMLReportSingleFile(tempStream, objects, diagrams, settings, diagramsNameList, false);
        		  // printStream wraps the caller's stream in UTF-8 without auto-flush and is not
        		  // closed here, so the caller's stream stays open.
        		  printStream.print(rep.getReport());
    		  }
    		}
			} else {
				// Reached only when xsltFile is null; the report is not written.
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
            LOGGER.error("IOException during report generation " + ex);
        }finally{
            // Cleanup runs whichever path the try took, and each close failure is logged on its
            // own.
            if(xmlOSW != null) {
                try{
                        xmlOSW.flush();
                        xmlOSW.close();
                    }catch(IOException ioe){
                        LOGGER.error("ReportsGenerator.createReport() Unable to close raw XML file : " + ioe);
                    }
	    }
            try{
                // The writer is closed only when it wraps the report file. A caller-supplied
                // outStream is flushed in the try but left open for the caller.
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
                // The stylesheet stream is opened by getInputStreamFor and owned by this method,
                // so it is always closed here when one was obtained.
                if(xsltIS != null){
                    try{
	                    xsltIS.close();
                    }catch(IOException ioe){
                        LOGGER.error("ReportsGenerator.createReport() Unable to close XSLT file : " + ioe);
                    }
                }

        }
    }

    
    /**
     * Orders report objects by name, using String.compareTo, which is case-sensitive and follows
     * UTF-16 code order: "Zeta" sorts before "alpha" because uppercase letters come before
     * lowercase ones. A DesignObject supplies its own name; a SearchResultObject supplies the name
     * of the object it wraps, which must be a ModelIDObject or the cast throws. Objects that are
     * neither DesignObject nor SearchResultObject compare as "", so they sort first, ahead of every
     * named object. A null name throws: the first name must not be null, because compareTo is
     * called on it.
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
     * Builds the HTML block of embedded SVG diagrams that contain any of the objects, for the
     * single-file table-of-contents output. Each chosen diagram contributes a heading with its
     * name as id, its SVG and a rule, and its name is added to diagramsNameList. The result is
     * empty unless settings embed diagrams and clazz is Table, TableView, Entity or EntityView.
     */
    private String createDiagrams(List diagramsNameList, Class clazz, List objects){
        StringBuffer diagrams = new StringBuffer();
        List<ModelIDObject> objList = new ArrayList();
        // Collects plain model objects and the model objects wrapped in search results. Other
        // wrapped types are left out.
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

        // The result stays an empty string unless diagrams are embedded and the report is about
        // tables, views, entities or entity views.
        if (settings.isEmbedDiagramsInReports() && ((clazz == Table.class) || (clazz == TableView.class) || (clazz == Entity.class) || (clazz == EntityView.class))){
            // The design part of the first object serves for every diagram, so objects must hold
            // at least one model object, all from one design part.
            DesignPart dp = ((DesignObject)objList.get(0)).getDesignPart();
            
            List allDiagrams = new ArrayList();
            // Each diagram is listed first, followed by its displays, so both the main views and
            // their alternative displays are searched.
            for(Iterator allSWIt = dp.getAllDiagrams().iterator(); allSWIt.hasNext();) {
                DesignPartView dpv = (DesignPartView)allSWIt.next();
                List dList =getDisplays(dpv);
                allDiagrams.add(dpv);
                allDiagrams.addAll(dList);
            }
            for(Iterator allDiagramsIt = allDiagrams.iterator(); allDiagramsIt.hasNext();) {
                DesignPartView dpv = (DesignPartView)allDiagramsIt.next();
                // The main diagram is left out unless settings also embed the main diagram.
                if (dpv.isMainDiagram() && !settings.isEmbedMainDiagramInReports())
                    continue;
                
                boolean objPresentInDiagram = false;
                // Scans the diagram's top-level shapes until one of them holds a selected object.
                for(Iterator itTV = dpv.getTVShapes().iterator(); itTV.hasNext();) {
                    TopView tv = (TopView)itTV.next();
                    ContainerObject co = (ContainerObject)tv.getModel();
                    // Whether the first selected object is a ContainedObject decides how every
                    // shape is tested, for example columns inside a table or the table itself.
                    DesignObject dObj = (DesignObject)objList.get(0);

                    if (dObj instanceof ContainedObject) {
                        // Selected elements, such as columns, count as present when their
                        // container shape is on the diagram.
                        for(Iterator itC = co.getElementsCollection().iterator(); itC.hasNext();) {
                            ContainedObject ctObj = (ContainedObject)itC.next();
                            if (objList.contains(ctObj)){
                                objPresentInDiagram = true;
                                break;
                            }
                        }
                    } else {
                        // Selected top-level objects count as present when the shape's own model
                        // is one of them.
                        objPresentInDiagram = objList.contains(co);
                    }
                    
                    if (objPresentInDiagram)
                        break;
                }
                // Only diagrams that generateDiagrams gave a suffix can be embedded, because the
                // suffix keeps element IDs unique across several SVGs on one page.
                if (dpvToSVGSuffixMap != null) {
                    String suff = (String)dpvToSVGSuffixMap.get(dpv);

                    if (objPresentInDiagram && suff!=null) {
                        // A non-empty subview selection narrows the choice unless the template
                        // uses diagrams; an empty selection embeds every diagram that holds an
                        // object.
                        if (subviewsMap.size() > 0) {
                            // With diagrams in the template, every diagram holding an object is
                            // embedded, even outside the subview selection.
                            if (reportTemplate.isUseDiagrams()) {
                                diagrams.append("<br><br>");
                                diagrams.append("<h3 id=\""+dpv.getName()+"\">").append(dpv.getName()).append("</h3>");
                                diagrams.append(DiagramToSVG.getSVGForDiagram(dpv, true, suff, false));
                                diagrams.append("<br><hr>");
                                diagramsNameList.add(dpv.getName());
                            } else { //look for a standard subview in the list
                               // Otherwise only diagrams whose names match a selected subview by
                               // exact name are embedded, and the first match ends the search.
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
        // Empty when nothing qualified; HTMLReportSingleFile receives it either way.
        return diagrams.toString();
    }        
    
    /**
     * Builds the one-table document under the osdmSingleTable prefix: the header, then the table's
     * details directly under the root element. objects.get(0) must be a Table. Any exception is
     * logged and the method returns null.
     */
    private Document gatherSingleTableData(DesignPart model, StandardReportTemplate reportTemplate, List tables) {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            // Only the root element is created with a namespace URI. The other elements carry the
            // prefix in their plain name, and the stylesheet matches against those names.
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/table","osdmSingleTable:Table");
            document.appendChild(rootElement);

            String namespace = "osdmSingleTable:";

            createHeaderSection(document,namespace, rootElement, model);

            //add table details
            Table table = (Table)tables.get(0);
            // Suffixes for this table's diagrams have to exist before createTableDetailsSection
            // runs, because createDiagramSuffixElement reads them during that call.
            if (reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()) {
                generateDiagrams(null,table);
            }
            // The table is recorded in the shared working list, which starts empty for each
            // createReport call.
            currentObjectsList.add(table);
            createTableDetailsSection(document,namespace,rootElement,table);

        } catch (Exception e) {
            LOGGER.error("Exception during single table report generation " + e.getMessage(), e);
            return null;
        }
        return document;
    }

    /**
     * Writes one FKRFDetails entry for every foreign key that getAssociationsWith returns for this
     * table, under an FKRFCollection created with the first entry, and returns the count; with no
     * keys, nothing is appended. FKColumnName receives the remote-index column names and
     * FKReferredColumnName the local-index names. gatherAllTablesAndViewsData calls it for tables
     * and views.
     */
    private int processFKeysReferFrom(FKContainer table, Document document, Element tableDetails, String namespace){
        int fkCount = 0;
        Element e = null;
        Element fkCollection = null;
        // The table must belong to a RelationalDesign, which supplies the set of all foreign key
        // associations.
        FKIndexAssociationSet set = ((RelationalDesign)table.getDesignPart()).getFKIndexAssociationSet();
        for(Iterator itFKTo = set.getAssociationsWith(table).iterator(); itFKTo.hasNext(); ){
            FKIndexAssociation fk = (FKIndexAssociation)itFKTo.next();

            // The collection element is created lazily, so a table that no key refers to gets no
            // empty FKRFCollection.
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
            // An arc-bound key shows "Y". Mandatory and transferable likewise print "Y" or an
            // empty string.
            e.appendChild(document.createTextNode((fk.getArc() != null) ? "Y" : ""));
            fkDetails.appendChild(e);

            List rFKList = null;
            // A key without a remote index still lists its local columns; the remote names stay
            // empty.
            KeyObject ri = fk.getRemoteIndex();
            if (ri != null) {
                rFKList = Arrays.asList(ri.getElements());
            }            
            List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements());
            Map fkColumnsMap = new LinkedHashMap();
            // Pairs local and remote columns by position, so the remote index must have at least
            // as many elements as the local one. For example, local [DEPT_ID] and remote [ID] map
            // DEPT_ID to ID.
            for (int i = 0; i < lFKList.size(); i++) {
                FKElement localColumn = (FKElement)lFKList.get(i);
                FKElement remoteColumn = null;
                if (rFKList != null) {
                    remoteColumn = (FKElement)rFKList.get(i);
                }       
                fkColumnsMap.put(localColumn,remoteColumn);
            }            
            
            // The names are joined with a leading newline each and then trimmed: ["A","B"] gives
            // "\nA\nB", which becomes "A\nB".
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
            e.appendChild(document.createTextNode(refColumnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKReferredColumnName"); //node for fk referred columns
            e.appendChild(document.createTextNode(columnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKDeleteRule");  //node for fk delete rule
            // "NO ACTION" is shown as an empty cell; any other rule prints its own text.
            e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION") ? "" : fk.getDeleteRule()));
            fkDetails.appendChild(e);

            fkCount++;
        }
        return fkCount;
    }


    /**
     * Writes an FKRTDetails entry for each foreign key the table owns, then one for each implied
     * key, all under a single FKRTCollection. The return value counts only the owned keys. Keys
     * without a remote index show the referred table's long name and the referred column names as
     * stored.
     */
    private int processFKeysReferTo(FKContainer table, Document document, Element tableDetails, String namespace){
        int fkCount = 0;
        Element e = null;
        Element fkCollection = null;
        for(Iterator itFKFrom = table.getFKAssociationsList().iterator(); itFKFrom.hasNext(); ){

            FKIndexAssociation fk = (FKIndexAssociation)itFKFrom.next();

            // The first owned key creates the collection; the implied-key loop creates it only
            // when no owned key did.
            if (fkCount ==0){ //no FK was added - create FK nodes
                fkCollection = document.createElement(namespace+"FKRTCollection"); //fk referring to
                tableDetails.appendChild(fkCollection);
            }

            KeyObject ri = fk.getRemoteIndex();
            // Without a remote index only name, target, and local and referred columns are
            // written; the mandatory, transferable, arc and delete-rule elements are left out.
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

                // The stored referred-column text is comma-separated, and each comma becomes a
                // newline: "ID,CODE" becomes "ID\nCODE". Spaces after the commas stay.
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


                // With a remote index, the local and remote columns are paired by position exactly
                // as in processFKeysReferFrom, but here FKColumnName gets the local names and
                // FKReferredColumnName the remote names.
                List rFKList = Arrays.asList(ri.getElements());
                List lFKList = Arrays.asList(fk.getLocalFKIndex().getElements());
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
            if (fkCollection == null){ //no FK collection yet - create FK nodes
                fkCollection = document.createElement(namespace+"FKRTCollection"); //fk referring to
                tableDetails.appendChild(fkCollection);
            }

            Element fkDetails = document.createElement(namespace+"FKRTDetails");
            fkCollection.appendChild(fkDetails);

            e = document.createElement(namespace+"FKName"); //node for fk name
            // The name cell starts with the fixed text "implied Fkey - source:" and a newline,
            // followed by the formatted discovery source.
            String nameText = "implied Fkey - source:\n" ;
            nameText += join.getFormattedDiscoverySource();
            e.appendChild(document.createTextNode(nameText));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKReferringTo");  //node for fk referring to field
            e.appendChild(document.createTextNode(join.getRefTableLongName()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKMandatory");  //node for fk mandatory attribute
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKTransferable");  //node for fk transferable attribute
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKInArc");  //node for fk arc attribute
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);


            // The column texts come ready-made from the join and are only trimmed.
            String columnsNames = join.getColumnName();
            String refColumnsNames = join.getRefColumnName();

            e = document.createElement(namespace+"FKColumnName"); //node for fk columns
            e.appendChild(document.createTextNode(columnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKReferredColumnName"); //node for fk referred columns
            e.appendChild(document.createTextNode(refColumnsNames.trim()));
            fkDetails.appendChild(e);

            e = document.createElement(namespace+"FKDeleteRule");  //node for fk delete rule
            e.appendChild(document.createTextNode(""));
            fkDetails.appendChild(e);
        }
        // Callers that need the total including implied keys must count those separately.
        return fkCount;
    }

    /**
     * Builds the one-entity document under the osdmSingleEntity prefix. entities.get(0) must be an
     * Entity. Diagram suffixes are generated first when the template and settings both allow it.
     * Any failure makes the method return null.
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
            // As for tables, suffixes must exist before createEntityDetailsSection asks for this
            // entity's DiagramSuffix.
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

    /**
     * Builds the all-entities document: header, subview section, then one EntityDetails block per
     * entity in name order. When no entities are passed, every entity of the LogicalDesign model
     * is reported.
     */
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

            // The subview section comes before the entity list in the document, and it may call
            // generateDiagrams, which fills the suffix map that the entity sections read.
            createSubviewsSection(document, namespace, rootElement, subViewsMap,model,entities);

            Element entitiesCollection = document.createElement(namespace+"EntitiesCollection");
            rootElement.appendChild(entitiesCollection);

            //find entities
            if (entities.size() > 0){
                // The caller's list becomes the working list itself, so the sort below reorders
                // the caller's list too.
                currentObjectsList = entities;
            } else {
                // The model must be a LogicalDesign here. Entities are appended to the list that
                // createReport reset.
                for (Iterator entityIt = ((LogicalDesign)model).getEntitySet().iterator(); entityIt.hasNext();) {
                    currentObjectsList.add(entityIt.next());
                }
            }
            // Sorting by name decides the order of the EntityDetails blocks, for example
            // "Customer" before "Order".
            Collections.sort(currentObjectsList, new ObjectsComparator());

            Iterator it = currentObjectsList.iterator();
            while (it.hasNext()) {
                // Every object must be an Entity; any other type throws, and the whole document
                // becomes null.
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

	/**
	 * Orders subview placeholders by name with String.compareTo, which is case-sensitive, so
	 * "Zone" sorts before "area". A null name throws.
	 */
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
		// The caption, company name and page-break flag are always written, in that order, as the
		// first children of the root element.
		Element rCaption = document.createElement(namespace + "ReportCaption");
		rCaption.appendChild(document.createTextNode(reportCaption));
		rootElement.appendChild(rCaption);
		
		Element rCompanyName = document.createElement(namespace + "CompanyName");
		rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
		rootElement.appendChild(rCompanyName);           
		
		Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
		// Written as the literal text true or false for the stylesheet to test.
		usePageBreaks.appendChild(document.createTextNode(settings.isUsePageBreaksInReports()?"true":"false"));
		rootElement.appendChild(usePageBreaks);
		
		// Without a model only the three elements above are written; design name, version date,
		// comment and model name need a model.
		if (model != null) {
			Element e = document.createElement(namespace + "DesignName");
			// design is the field set in createReport, not model.getDesign(), so both must
			// describe the same design.
			e.appendChild(document.createTextNode(design.getName()));
			rootElement.appendChild(e);

			e = document.createElement(namespace + "VersionDate");
			// The current time, formatted with the shared 12-hour pattern.
			e.appendChild(document.createTextNode(dateFormat.format(new Date())));
			rootElement.appendChild(e);

			String designComment = design.getComment();
			if(designComment != "" && designComment != null){
				Element versionCommentElement = document.createElement(namespace + "VersionComment");
				// CDATA keeps markup characters in the design comment as literal text.
				versionCommentElement.appendChild(document.createCDATASection(designComment));
				rootElement.appendChild(versionCommentElement);
			}
			
			e = document.createElement(namespace + "ModelName");
			e.appendChild(document.createTextNode(model.getName()));
			rootElement.appendChild(e);
		}
		// Returns the root element that was passed in, after appending to it.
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
		// Created up front so it can be returned from the catch block; it is attached to
		// baseElement only after every subview has been processed.
		Element subViewsCollectionElement = document.createElement(namespace + "SubViewsCollection");
		try{
			// Subviews
			List sortedSWList = new ArrayList();
			// With no subviews selected, the model finds the diagrams showing the objects itself,
			// including the main diagram only when settings embed it.
			if (subViewsMap.size() == 0) {
				
				sortedSWList.addAll(model.getAllDPVPlaceHoldersForObjects(objects,
				                                                          settings.isEmbedMainDiagramInReports()));
			}
			else {
				// Otherwise the selected placeholders are used, whatever objects they show.
				Iterator entries = subViewsMap.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry entry = (Map.Entry)entries.next();
					DesignPartViewPlaceHolder sw =
						(DesignPartViewPlaceHolder)entry.getKey();
					sortedSWList.add(sw);
				}
			}
			// Name order decides the order of the SubViewsDetails entries.
			Collections.sort(sortedSWList,new SubviewsComparator());				
			
			// The whole section, including the element itself, is written only when the template
			// uses diagrams and at least one subview exists.
			if (reportTemplate.isUseDiagrams() && sortedSWList.size() > 0) {
			
				if (reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports()) {
					
					// Refills dpvToSVGSuffixMap for every diagram of the model, replacing any
					// suffixes assigned earlier, so the link suffixes looked up below are current.
					generateDiagrams(model, null);
				}
			
				Iterator sortedSWIt = sortedSWList.iterator();
				while(sortedSWIt.hasNext()){
					
					DesignPartViewPlaceHolder sw = (DesignPartViewPlaceHolder)sortedSWIt.next();
					
					// Main diagrams never get an entry here, even when they were selected.
					if (!sw.getDesignPartView().isMainDiagram()) {
						Element subViewsDetailsElement = document.createElement(namespace + "SubViewsDetails");
	
						Element swNameElement = document.createElement(namespace + "SWName");
						String swName = "";
						// With embedded diagrams the entry names the diagram. Otherwise it names a
						// PDF inside the report's companion directory, e.g.
						// "orders.html_files/Sales.pdf".
						if (settings.isEmbedDiagramsInReports()){
							swName = sw.getName();
						}else{
							swName = reportFilesDirName + "/"  + sw.getName() + ".pdf";
						}
						
						swNameElement.appendChild(document.createTextNode(swName));
						subViewsDetailsElement.appendChild(swNameElement);
						
						Element swDiagramLinkElement = document.createElement(namespace + "SWDiagramLink");
						if (settings.isEmbedDiagramsInReports()){
							// Compares the raw out_format value, before any lowercasing, so only
							// an exact "HTML" gets URL encoding. "Sales View" is encoded as
							// "Sales+View", and the plus becomes "%20", giving "Sales%20View".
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
						
						// An empty model comment falls back to the comment in RDBMS; the notes are
						// read separately.
						if(sw.getComment()!=null && !sw.getComment().equals("")){
						   description=sw.getComment();
						}else{
						   description=sw.getCommentInRDBMS();
						}
						String notes = sw.getNotes();
						
						// The description and notes wrapper appears only when at least one of the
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
						// The kind of the first object decides which shapes are read from the
						// diagram, so objects must not be empty. Relational kinds require a
						// DPVRelational, logical kinds a DPVLogical.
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
						 
						// A list supplied in the subview map is used as it stands. Only when there
						// is none is the intersection of diagram contents and selected objects
						// computed.
						List swObjectsList = subViewsMap.get(sw);
						if(swObjectsList == null){
							swObjectsList = new ArrayList();
							while(it.hasNext()){
								Object dObject = it.next();
								Object dObj = dObject;
								// View shapes wrap their model object, so the model is compared
								// with the selection instead of the shape.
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
						// The lookup key is the placeholder's object. A diagram without a suffix
						// gets an empty one, and its object links carry only the bare ID.
						String suffix = (String)dpvToSVGSuffixMap.get(sw.getObject());
						if (suffix == null){
							suffix = "";
						}
						// Objects inside one subview are listed in name order.
						Collections.sort(swObjectsList,new ObjectsComparator());

						List<String> swObjectsListNames = new ArrayList<String>();
						Element swObjectsElement = document.createElement(namespace + "SWObjects");
						if(swObjectsList != null && swObjectsList.size() > 0){
							
							Iterator obIt = swObjectsList.iterator();
							while(obIt.hasNext()){
								DesignObject dobj = (DesignObject)obIt.next();
								String objName = dobj.getLongName();
								Element swObjectElement = document.createElement(namespace + "SWObject");
								swObjectsElement.appendChild(swObjectElement);
								
								Element swObjectNameElement = document.createElement(namespace + "SWObjectName");
								swObjectNameElement.appendChild(document.createTextNode(objName));
								swObjectElement.appendChild(swObjectNameElement);
								
								Element swObjectLinkElement = document.createElement(namespace + "SWObjectLink");
								// The link is the object's short ID with the diagram suffix
								// appended, URL-encoded with spaces as "%20": an ID "X" with
								// suffix "__dg_rm_3" gives "X__dg_rm_3".
								swObjectLinkElement.appendChild(document.createTextNode(URLEncoder.encode(suffix.isEmpty()?dobj.getShortObjectID():dobj.getShortObjectID()+suffix, "UTF-8").replace("+", "%20")));
								swObjectElement.appendChild(swObjectLinkElement);
								swObjectsListNames.add(dobj.getName());
							}
						}
						subViewsDetailsElement.appendChild(swObjectsElement);
						
						subViewsCollectionElement.appendChild(subViewsDetailsElement);
						// Records, under the subview's display name, the names of the objects
						// listed in it.
						swObjectsMap.put(swName, swObjectsListNames);
					}
				}
				// The section is attached only after all subviews succeed; an exception leaves the
				// document without it.
				baseElement.appendChild(subViewsCollectionElement);
			}
			
			return baseElement;
		}
		catch (Exception e) {
			LOGGER.error("Exception in report generation -- Create Subviews Section : " + e.getMessage(), e);
		}
		// Reached only after an exception; the returned element was never attached.
		return subViewsCollectionElement;
	}

	/**
	 * Appends one entity's or entity view's details to baseElement. The template flags decide
	 * which of these are written: quantitative info, diagrams, attributes, attribute comments,
	 * constraints, identifiers and relationships. Constraints, identifiers and relationships apply
	 * to entities only. An exception stops the section part-way and is logged; what was appended
	 * so far stays in the document.
	 */
	private Element createEntityDetailsSection(Document document, String namespace, Element baseElement, DesignObject object) {
		try {
			//Entity Details Content Start
			Entity entity = null;
			EntityView entityView = null;
			boolean isEntity = false;
			if (object instanceof Entity){
				entity = (Entity)object;
				isEntity = true;
				Element e = document.createElement(namespace + "EntityName");
				e.appendChild(document.createTextNode(entity.getName()));
				baseElement.appendChild(e);
				// The encoded name is the entity's short object ID, which the stylesheet can use
				// as a link target.
				e = document.createElement(namespace + "EncodedEntityName");
				e.appendChild(document.createTextNode(entity.getShortObjectID()));
				baseElement.appendChild(e);
			}else if (object instanceof EntityView){
				entityView = (EntityView) object;
				isEntity = false;
				Element e = document.createElement(namespace + "ViewName");
				// A view is reported by its long name, an entity by its plain name.
				e.appendChild(document.createTextNode(entityView.getLongName()));
				baseElement.appendChild(e);
				e = document.createElement(namespace + "EncodedViewName");
				e.appendChild(document.createTextNode(entityView.getShortObjectID()));
				baseElement.appendChild(e);
			}

			// Must come after generateDiagrams, because it reads the suffix map.
			createDiagramSuffixElement(document, namespace, baseElement, object);

			if (isEntity){
				Element e = document.createElement(namespace + "Abbreviation");
				e.appendChild(document.createTextNode(entity.getPreferredAbbreviation()));
				baseElement.appendChild(e);

				//NOTE:- Classification Type info not there
				e = document.createElement(namespace + "ClassificationTypeName");
				// Classification type is always written as an empty element.
				e.appendChild(document.createTextNode(""));
				baseElement.appendChild(e);

				e = document.createElement(namespace + "ObjectTypeName");
				e.appendChild(document.createTextNode(entity.getBasedOnStructuredType()!=null ? entity.getBasedOnStructuredType().getName() : ""));
				baseElement.appendChild(e);

				e = document.createElement(namespace + "SuperType");
				e.appendChild(document.createTextNode(entity.getHierarchicalParent()!=null ? entity.getHierarchicalParent().getName() : ""));
				baseElement.appendChild(e);

				e = document.createElement(namespace + "Synonyms");
				e.appendChild(document.createTextNode(entity.getSynonym()));
				baseElement.appendChild(e);
			}else{
				// Only views based on a structured type get the type name.
				if (entityView.isBST()){
					Element e = document.createElement(namespace + "StructuredTypeName");
					e.appendChild(document.createTextNode(entityView.getBasedOnStructuredType().getName()));
					baseElement.appendChild(e);
				}
				if (settings.isIncludeSelectStatementInViewReport()){
					Element e = document.createElement(namespace + "SelectStatement");
					// The view's SQL goes into CDATA when settings ask for SELECT statements.
					e.appendChild(document.createCDATASection(entityView.getUserDefinedSQL()));
					baseElement.appendChild(e);
				}

			}

			//Entity Description, Notes and Properties
			createDescriptionAndNotesSection(document, namespace, baseElement, object);

			// Volumes and growth are written as the entity returns them; the attribute count is
			// the length of getElements().
			if(isEntity && reportTemplate.isUseQuantitativeInfo()){
				//BEGIN - Entity Quantitative Info
				Element quantitativeInfoElement = document.createElement(namespace + "QuantitativeInfoCollection");

				Element e = document.createElement(namespace + "NumberOfAttributes");
				e.appendChild(document.createTextNode(Integer.valueOf(entity.getElements().length).toString()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "NumberOfRowsMin");
				e.appendChild(document.createTextNode(entity.getMinVolumes()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "NumberOfRowsMax");
				e.appendChild(document.createTextNode(entity.getMaxVolumes()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "ExpectedNumberOfRows");
				e.appendChild(document.createTextNode(entity.getExpectedVolumes()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "ExpectedGrowth");
				e.appendChild(document.createTextNode(entity.getGrowthPercent()));
				quantitativeInfoElement.appendChild(e);

				e = document.createElement(namespace + "GrowthInterval");
				e.appendChild(document.createTextNode(entity.getGrowthType()));
				quantitativeInfoElement.appendChild(e);

				baseElement.appendChild(quantitativeInfoElement);

				//END - Entity Quantitative Info
			}

			// The diagram list needs both the template flag and the embed setting.
			if (reportTemplate.isUseDiagrams()&&settings.isEmbedDiagramsInReports()){
				//BEGIN [IMAGE] - Diagrams
				this.addDiagramsElement(object, document, namespace, baseElement);
				//END [IMAGE] - Diagrams
			}

			if (isEntity){//Entity
				if (reportTemplate.isUseEntityAttributes()){
					//BEGIN - Entity Element & Attributes Details
					int attrCount = 0;
					Element attributesCollection = null;

					// The iterator comes from getAttributes(); the getElements() call that follows
					// only reads the elements.
					Iterator atrributesIterator = entity.getAttributes().iterator();
					entity.getElements();
					while (atrributesIterator.hasNext()) {//Entity Element & Attributes Details
						Attribute attribute = (Attribute)atrributesIterator.next();

						// The collection element appears only when the entity has at least one
						// attribute.
						if (attrCount==0){
							attributesCollection = document.createElement(namespace + "AttributesCollection");
							baseElement.appendChild(attributesCollection);
						}

						Element attributeDetails = document.createElement(namespace + "AttributeDetails");
						attributesCollection.appendChild(attributeDetails);

						Element e = document.createElement(namespace + "Sequence");
						// The sequence is the attribute's 0-based position in its container plus
						// one, so the first attribute shows 1.
						e.appendChild(document.createTextNode(Integer.valueOf(attribute.getContainer().getIndexOf(attribute)+1).toString()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeName");
						e.appendChild(document.createTextNode(attribute.getName()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "PK");
						e.appendChild(document.createTextNode(attribute.isPKElement() ? "P" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "FK");
						e.appendChild(document.createTextNode(attribute.isFKElement() ? "F" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "M");
						// M is "Y" when nulls are not allowed, i.e. the attribute is mandatory.
						e.appendChild(document.createTextNode(attribute.getNullsAllowed() ? "" : "Y"));
						attributeDetails.appendChild(e);

						// The use code chosen below sets both the type text and a short kind: DOM,
						// LT, DT, ST, RST for a reference to a structured type, or CT. An unknown
						// code leaves all three empty.
						String dataType = "";
						String dataTypeKind = "";
						String domainName = "";

						// 0 = domain, 1 = logical type, 2 = distinct type, 3 = structured type, 4 = collection type
						switch (attribute.getUse()){
						case 0:
							dataTypeKind = "DOM";
							Domain dom = attribute.getDomain();
							domainName = dom.getName();
							dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
							// Removes every "Unknown" in the three listed spellings, so a domain
							// named "Unknown" shows an empty name.
							domainName = domainName.replace("Unknown", "");
							domainName = domainName.replace("unknown", "");
							domainName = domainName.replace("UNKNOWN", "");
							break;
						case 1:
							dataTypeKind = "LT";
							dataType = getSizePrecisionScale(attribute, attribute.getLogicalDatatype().getName());
							break;
						case 2:
							dataTypeKind = "DT";
							dataType = attribute.getDistinctType().getName();
							break;
						case 3:
							// A reference to a structured type is marked RST, so the stylesheet
							// can tell it from an embedded ST.
							if (attribute.isReference()){
								dataTypeKind="RST";
							}else{
								dataTypeKind = "ST";
							}
							dataType = attribute.getStructuredType().getName();
							break;
						case 4:
							dataTypeKind = "CT";
							dataType = attribute.getCollectionType().getName();
							break;
						default:
							break;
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

						e = document.createElement(namespace + "Formula");
						// Formula text and default value joined by a space and trimmed: an empty
						// formula with default "0" gives "0", and both empty give "".
						e.appendChild(document.createTextNode((attribute.getFormulaDesc() + " " +attribute.getDefaultValue()).trim()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "PreferredAbbreviation");
						e.appendChild(document.createTextNode(attribute.getPreferredAbbreviation()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeSynonyms");
						e.appendChild(document.createTextNode(attribute.getSynonym()));
						attributeDetails.appendChild(e);

						attrCount++;
					}//Entity Element & Attributes Details
				}

			}else{//View

				if (reportTemplate.isUseEntityAttributes()){

					int attrCount = 0;
					Element attributesCollection = null;

					// View attributes come from the elements collection, and their sequence is a
					// running counter starting at 1.
					Iterator atrributesIterator = entityView.getElementsCollection().iterator();
					int seq = 0;
					while (atrributesIterator.hasNext()) {//View Element & Attributes Details
						AttributeView attribute = (AttributeView)atrributesIterator.next();
						seq++;
						if (attrCount==0){
							attributesCollection = document.createElement(namespace + "AttributesCollection");
							baseElement.appendChild(attributesCollection);
						}

						Element attributeDetails = document.createElement(namespace + "AttributeDetails");
						attributesCollection.appendChild(attributeDetails);

						Element e = document.createElement(namespace + "Sequence");
						e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeName");
						e.appendChild(document.createTextNode(attribute.getName()));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "PK");
						e.appendChild(document.createTextNode(attribute.isPKElement() ? "P" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "FK");
						e.appendChild(document.createTextNode(attribute.isFKElement() ? "F" : ""));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "M");
						e.appendChild(document.createTextNode(attribute.getNullsAllowed() ? "" : "Y"));
						attributeDetails.appendChild(e);

						e = document.createElement(namespace + "DataType");
						// View attributes report the type string the view builds, without kind or
						// domain.
						e.appendChild(document.createTextNode(attribute.getDataTypeString()));
						attributeDetails.appendChild(e);

						attrCount++;
					}//View Element & Attributes Details
				}
			}//View

			// Lists only attributes with a description or notes; an attribute with neither is left
			// out entirely.
			if (reportTemplate.isUseEntityAttributesComments()){
				int attributeCommentsCounter = 0;
				Element attributesCommentsCollection = null;

				Iterator atrributesIterator;
				if (isEntity){
					List l = entity.getAttributes();
					atrributesIterator = l.iterator();
				}else{
					List l = Arrays.asList(entityView.getElements());
					atrributesIterator = l.iterator();
				}
				while (atrributesIterator.hasNext()) {
					Object o = atrributesIterator.next();
					String sequence = "";
					String cName = "";
					String description = "";
					String notes = "";

					if (o instanceof Attribute){
						Attribute attr = (Attribute) o;
						// The sequence is computed the same way as in the attribute list, so both
						// lists refer to the same numbers.
						sequence = Integer.valueOf(attr.getContainer().getIndexOf(attr)+1).toString();
						cName = attr.getName();
						if (attr.getComment() != null && !attr.getComment().equals("")) {
							description = (attr.getComment());
						} else {
							description = (attr.getCommentInRDBMS());
						}
						notes = attr.getNotes();
					}else if (o instanceof AttributeView){
						AttributeView attr = (AttributeView) o;
						// For views the position is searched in getElements(), which must hold the
						// same attribute object.
						sequence = Integer.valueOf(Arrays.asList(entityView.getElements()).indexOf(attr)+1).toString();
						cName = attr.getName();
						if (attr.getComment() != null && !attr.getComment().equals("")) {
							description = (attr.getComment());
						} else {
							description = (attr.getCommentInRDBMS());
						}
						notes = attr.getNotes();
					}

					// The collection is created by the first attribute that has text, not by the
					// first attribute in the list.
					if ((description != null && !description.equals("")) || (notes != null && !notes.equals("")) ) {

						if (attributeCommentsCounter==0){
							attributesCommentsCollection = document.createElement(namespace + "AttributesCommentsCollection");
							baseElement.appendChild(attributesCommentsCollection);
						}

						Element attributeCommentsDetails = document.createElement(namespace + "AttributeCommentsDetails");
						attributesCommentsCollection.appendChild(attributeCommentsDetails);

						Element e = document.createElement(namespace + "AttributeCommentsSequence");
						e.appendChild(document.createTextNode(sequence));
						attributeCommentsDetails.appendChild(e);

						e = document.createElement(namespace + "AttributeCommentsName");
						e.appendChild(document.createTextNode(cName));
						attributeCommentsDetails.appendChild(e);

						if (description != "" && description != null) {
							Element columnDescriptionElement = document.createElement(namespace + "AttributeDescription");
							columnDescriptionElement.appendChild(document.createCDATASection(description));

							attributeCommentsDetails.appendChild(columnDescriptionElement);
						}

						if (notes != "" && notes != null) {
							Element attributeNotesElement = document.createElement(namespace + "AttributeNotes");
							attributeNotesElement.appendChild(document.createCDATASection(notes));

							attributeCommentsDetails.appendChild(attributeNotesElement);
						}

						attributeCommentsCounter++;
					}
				}
			}

			// Constraint and identifier sections exist only for entities, each behind its own
			// template flag.
			if(isEntity){//Constraints & Identifiers Details
				if (reportTemplate.isUseEntityConstraints()){
					//BEGIN - Constraints Details Content
					Element constraintsCollection = null;

					Iterator attributesIterator = entity.getAttributes().iterator();
					int attrCounter = 0;
					while (attributesIterator.hasNext()) {//Constraints Details Content
						Attribute attribute = (Attribute)attributesIterator.next();

						// An attribute gets a constraint entry when it has ranges, a value list or
						// a check constraint; others are skipped.
						if (attribute.getAVTs().size() > 0
								|| attribute.getValueList() != null
								|| attribute.getCheck() != null) {
							if (attrCounter==0){
								constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
								baseElement.appendChild(constraintsCollection);
							}

							String constraintName = "";
							CheckConstraint ccConstraint = attribute.getCheck();

							if (ccConstraint != null) {
								constraintName = ccConstraint.getName();
								// A named check constraint is appended after a slash: attribute
								// STATUS with check CK_STATUS shows "STATUS / CK_STATUS".
								if (!constraintName.equals("")) {
									constraintName = " / " + constraintName;
								}
							}

							Element constraintDetails = document.createElement(namespace + "ConstraintDetails");
							constraintsCollection.appendChild(constraintDetails);

							Element e = document.createElement(namespace + "ContstraintType");
							// Only the first constraint row carries the type label "Attribute
							// Level"; later rows leave it blank for a grouped table layout.
							e.appendChild(document.createTextNode(attrCounter==0 ? "Attribute Level" : ""));
							constraintDetails.appendChild(e);

							e = document.createElement(namespace + "ALCConstraintName");
							e.appendChild(document.createTextNode(attribute.getName() + constraintName));
							constraintDetails.appendChild(e);

							Element rangesCollection = null;
							Iterator itRanges = attribute.getAVTs().iterator();

							int rgCounter = 0;
							// Each range becomes one row with begin value, end value and short
							// description.
							while (itRanges.hasNext()) {//Ranges Details Content
								AVT avt = (AVT)itRanges.next();

								if (rgCounter==0){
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
							}//Ranges Details Content

							Element vlCollection = null;
							int vlCounter = 0;

							if (attribute.getValueList() != null) {
								// Values come from the attribute's iterator; each one is looked up
								// in the description map, and its key text is printed.
								Iterator itVL = attribute.getValueIterator();

								while(itVL.hasNext()) {//Value List Details Content
									Object key = itVL.next();
									String value = attribute.getValueList().getValuesDescriptionMap().get(key);

									if (vlCounter==0){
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
								}//Value List Details Content
							}

							if (ccConstraint != null) {
								Element ccCollection = null;
								ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
								constraintDetails.appendChild(ccCollection);

								// The generic constraint is written first and labelled "Generic
								// Constraint", but only when it is not blank.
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

								// Each database type with non-blank implementation text adds one
								// row labelled with that type's name.
								Object[] types = ccConstraint.getTypes();
								for (int i = 0; i< types.length; i++){ //Implementations per database type
									RDBMSType rdbmsType = (RDBMSType)types[i];
									String text = ccConstraint.getImplementationFor(rdbmsType);
									if (text != null && !text.trim().equalsIgnoreCase("")){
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

							attrCounter++;
						}
					}//Constraints Details Content
					//END - Constraints Details Content
				}

				// Writes one row per element of each candidate key.
				if (reportTemplate.isUseEntityIdentifiers()){
					//BEGIN - Identifiers Details Content
					Element identifiersCollection = null;
					Iterator itKeySet = entity.getKeySet().iterator();

					ArrayList usedNames = new ArrayList();
					int idCounter = 0;
					while (itKeySet.hasNext()) {
						// The collection is created once, before the first key is read.
						if (idCounter==0){
							identifiersCollection = document.createElement(namespace + "IdentifiersCollection");
							baseElement.appendChild(identifiersCollection);
						}

						CandidateKey cc = (CandidateKey)itKeySet.next();
						ContainedObject[] elements = cc.getElements();
						for (int i = 0; i < elements.length; i++) {
							ContainedObject s = elements[i];

							Element identifierDetails = document.createElement(namespace + "IdentifierDetails");
							identifiersCollection.appendChild(identifierDetails);

							// The name and primary flag appear only on the first row that uses a
							// key name: a key PK over A and B gives rows ("PK","Y","A") and
							// ("","","B"). The list of used names spans all keys of the entity.
							boolean nameUsed = false;
							//parse a list of used names
							String cName = cc.getName();
							Iterator itNames = usedNames.iterator();
							while(itNames.hasNext()) {
								String name = (String)itNames.next();
								if (name.equals(cName)){
									nameUsed = true;
									break;
								}
							}

							if (!nameUsed){
								usedNames.add(cName);
							}

							Element e = document.createElement(namespace + "IdentifierName");
							e.appendChild(document.createTextNode(nameUsed ? "" : cc.getName()));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "PrimaryIdentifier");
							// Only a key whose state is exactly "Primary Key" is marked "Y".
							e.appendChild(document.createTextNode(nameUsed ? "" : (cc.getKeyState().equals("Primary Key") ? "Y" : "")));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "ElementName");
							e.appendChild(document.createTextNode(s.getName()));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "ElementType");
							// Every element is typed "A"; the source and target labels are always
							// empty.
							e.appendChild(document.createTextNode("A"));
							identifierDetails.appendChild(e);

							//NOTE:- Source Label, Target Label Info is not there
							e = document.createElement(namespace + "SourceLabel");
							e.appendChild(document.createTextNode(""));
							identifierDetails.appendChild(e);

							e = document.createElement(namespace + "TargetLabel");
							e.appendChild(document.createTextNode(""));
							identifierDetails.appendChild(e);

						}
						idCounter++;
					}//Identifiers Details Content
				}//Identifiers Details Content
			}//Constraints & Identifiers Details

			if(isEntity){
				if (reportTemplate.isUseEntityRelationships()){
					//START - Relationships Details Content
					Element relationshipsCollection = null;
					// Relations come from the logical design of the field design, not from the
					// entity's own design part.
					Iterator relationshipsIterator = design.getLogicalDesign().getRelationSet().getRelationsTo(entity).iterator();

					int relCounter = 0;
					while (relationshipsIterator.hasNext()) {
						if (relCounter==0){
							relationshipsCollection = document.createElement(namespace + "RelationshipsCollection");
							baseElement.appendChild(relationshipsCollection);
						}

						Relation relation = (Relation)relationshipsIterator.next();

						Element relationshipDetails = document.createElement(namespace + "RelationshipDetails");
						relationshipsCollection.appendChild(relationshipDetails);

						// The SourceName cell always names the entity at the other end of the
						// relation, whichever side this entity is on.
						if (entity == relation.getSourceEntity()){
							Element e = document.createElement(namespace + "SourceName");
							e.appendChild(document.createTextNode(relation.getTargetEntity().getName()));
							relationshipDetails.appendChild(e);
						}else if (entity == relation.getTargetEntity()){
							Element e = document.createElement(namespace + "SourceName");
							e.appendChild(document.createTextNode(relation.getSourceEntity().getName()));
							relationshipDetails.appendChild(e);
						}

						Element e = document.createElement(namespace + "SourceRole");
						e.appendChild(document.createTextNode(relation.getNameOnSource() != null ? relation.getNameOnSource() : ""));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "TargetRole");
						e.appendChild(document.createTextNode(relation.getNameOnTarget() != null ? relation.getNameOnTarget() : ""));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "InArc");
						e.appendChild(document.createTextNode(relation.inArc() ? "Y" : ""));
						relationshipDetails.appendChild(e);

						//Cardinality
						String cardinality = "";
						// Built as optionality of the source, "..", the target cardinality, then
						// ":", then optionality of the target, "..", the source cardinality. An
						// optional source, target cardinality "*", a mandatory target and source
						// cardinality "1" give "0..*:1..1".
						String scard, tcard, repr;

						if (relation.isOptionalSource())
							scard = "0";
						else
							scard = "1";
						repr = relation.getTargetCardinality().toString();
						scard += ".." + repr;

						if (relation.isOptionalTarget())
							tcard = "0";
						else
							tcard = "1";
						repr = relation.getSourceCardinality().toString();
						tcard += ".." + repr;
						cardinality = scard + ":" + tcard;

						e = document.createElement(namespace + "Cardinality");
						e.appendChild(document.createTextNode(cardinality));
						relationshipDetails.appendChild(e);

						String domRoleName = "";
						// A dominant role named "None" is shown as an empty cell.
						String dRoleName = relation.getDominantRole().getName();
						if (dRoleName != null) {
							if (dRoleName.equals("None")) {
								domRoleName = "";
							} else {
								domRoleName = dRoleName;
							}
						}

						e = document.createElement(namespace + "DominantRole");
						e.appendChild(document.createTextNode(domRoleName));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "Identifying");
						e.appendChild(document.createTextNode( relation.isIdentifying() ? "Y" : ""));
						relationshipDetails.appendChild(e);

						e = document.createElement(namespace + "Transferable");
						e.appendChild(document.createTextNode(relation.isTransferable() ? "Y" : ""));
						relationshipDetails.appendChild(e);

						relCounter++;
					}
					//END - Relationships Details Content
				}

			}

			return baseElement;
		} catch (Exception e) {
			// Logs and returns baseElement; elements appended before the failure remain in the
			// document.
			LOGGER.error("Exception in report generation -- Create Entity Details Section : " + e.getMessage(),e);
		}
		return baseElement;
	}
    
    /**
     * Builds the all-tables document: header, subview section, then one TableDetails block per
     * table in name order. With no tables passed, every table of the RelationalDesign model is
     * reported.
     */
    private Document gatherAllTablesData(DesignPart model, StandardReportTemplate reportTemplate, HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap, List tables)
    {
    	Document document = null;
    	try{
    		
      		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    		builderFactory.setNamespaceAware(true);
      		DocumentBuilder builder = builderFactory.newDocumentBuilder();
      		document = builder.newDocument();
      		
      		Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tables", "osdmAllTables:Tables");
			document.appendChild(rootElement);
			
			String namespace = "osdmAllTables:";
			
			createHeaderSection(document, namespace, rootElement, model);
  			
  			createSubviewsSection(document, namespace, rootElement, subViewsMap, model, tables);
  			
  			Element tablesCollection = document.createElement(namespace+"TablesCollection");
  			rootElement.appendChild(tablesCollection);
      		
      		// Refills the suffix map for every diagram of the model before the table sections read
      		// it; this also runs when only the setting asks for embedded diagrams.
      		if (reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports()) generateDiagrams(model, null);
      		
      		// without an explicit selection, report all tables of the design
      		List currentObjectsList = new ArrayList();
      		// This local list shadows the field, so the field currentObjectsList stays empty
      		// during an all-tables report.
      		if (tables.size() != 0){
      			currentObjectsList = tables;
      		}else{
      			for (Iterator it0 = ((RelationalDesign)model).getTableSet().iterator(); it0.hasNext();) {
      				currentObjectsList.add(it0.next());
      			}
      		}
      		
      		// Sorting a caller-supplied list here reorders the caller's list in place.
      		Collections.sort(currentObjectsList, new ObjectsComparator());
      		
      		for (Iterator it = currentObjectsList.iterator(); it.hasNext();) {
      			Table table = (Table) it.next();
          		
      			Element tableDetails = document.createElement(namespace+"TableDetails");
  				tablesCollection.appendChild(tableDetails);
				createTableDetailsSection(document, namespace, tableDetails, table);
      		}
      		
      	}catch (ParserConfigurationException e) {
			// A builder configuration failure is logged and the still-null document is returned.
			LOGGER.error("Exception during all tables report generation " + e);
    	} catch (Exception e) {
			LOGGER.error("Exception during all tables report generation " + e.getMessage(), e);
    		return null;
		}

      	return document;
    }
    
    /**
     * Appends one table's or relational view's details to baseElement. Template flags select
     * quantitative info, diagrams, columns, column comments, indexes, constraints and both
     * directions of foreign keys. Indexes and constraints apply to tables only; foreign keys apply
     * to both. An exception is logged and whatever was already appended stays.
     */
    private Element createTableDetailsSection(Document document, String namespace, Element baseElement, DesignObject object)
    {
    	try{
	  		Table table = null;
	  		TableView tableView = null;
  			boolean isTable = false;
			Element e;
  			
	  		if (object instanceof Table) {
	  			table = (Table)object;
	  			isTable = true;
	
	  			e = document.createElement(namespace+"TableName");
	  			// Tables and views are both reported by long name; the short object ID is written
	  			// as the encoded name.
	  			e.appendChild(document.createTextNode(table.getLongName()));
	  			baseElement.appendChild(e);
  				
	  			e = document.createElement(namespace+"EncodedTableName");
	  			e.appendChild(document.createTextNode(table.getShortObjectID()));
	  			baseElement.appendChild(e);
	  			
	  		} else if (object instanceof TableView) {
	  			tableView = (TableView) object;
	  			isTable = false;
	  			
	  			e = document.createElement(namespace+"ViewName");
	  			e.appendChild(document.createTextNode(tableView.getLongName()));
	  			baseElement.appendChild(e);
	  			
	  			e = document.createElement(namespace+"EncodedViewName");
	  			e.appendChild(document.createTextNode(tableView.getShortObjectID()));
	  			baseElement.appendChild(e);
	  			
	  		}

  			// Writes the DiagramSuffix only when settings embed diagrams and the chosen diagram
  			// has a suffix.
  			createDiagramSuffixElement(document, namespace, baseElement, object);
  			
  			if (isTable) {
  	  			e = document.createElement(namespace+"FunctionalName");
  	  			// Functional name and classification type are always written as empty elements.
  	  			e.appendChild(document.createTextNode(""));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"Abbreviation");
  	  			e.appendChild(document.createTextNode(table.getAbbreviation()));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"ClassificationTypeName");
  	  			e.appendChild(document.createTextNode(""));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"ObjectTypeName");
  	  			e.appendChild(document.createTextNode(table.getBasedOnStructuredType()!=null? table.getBasedOnStructuredType().getName():""));
  	  			baseElement.appendChild(e);
  	  			
  	  			e = document.createElement(namespace+"MVPrebuilt");
  	  			// Shows "Yes" for a materialized view on a prebuilt table, and an empty cell
  	  			// otherwise.
  	  			e.appendChild(document.createTextNode(table.isOnPrebuiltTable() ? "Yes" : ""));
  	  			baseElement.appendChild(e);
  	  			
  	  			// The query is written only when the table carries user-defined SQL.
  	  			if (table.getUserDefinedSQL()!=null) {
  	  				e = document.createElement(namespace+"MVQuery");
  	  				e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
  	  				baseElement.appendChild(e);
  	  	  		}
  	    	}

  			else {
  				
  	  			if (tableView.isBST()) {
  	  				e = document.createElement(namespace+"StructuredTypeName");
  	  	  			e.appendChild(document.createTextNode(tableView.getBasedOnStructuredType().getName()));
  	  	  			baseElement.appendChild(e);
  	  			}
  	  			
  	  			if (settings.isIncludeSelectStatementInViewReport()) {
  	  				e = document.createElement(namespace+"SelectStatement");
  	  	  			e.appendChild(document.createCDATASection(tableView.getUserDefinedSQL()));
  	  	  			baseElement.appendChild(e);
  	  			}

  			}
  			
  			// Description and notes come after the name block and before quantitative info in the
  			// element order.
  			createDescriptionAndNotesSection(document, namespace, baseElement, object);
  			
  			if (isTable) {
	  			if (reportTemplate.isUseQuantitativeInfo()) {
	  				Element quantitativeInfoCollectionElement = document.createElement(namespace+"QuantitativeInfoCollection");
	  	  			
	  	  			e = document.createElement(namespace+"NumberOfColumns");
	  				// The column count is the length of the table's elements array.
	  				e.appendChild(document.createTextNode(Integer.valueOf(table.getElements().length).toString()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"NumberOfRowsMin");
	  				e.appendChild(document.createTextNode(table.getMinVolumes()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"NumberOfRowsMax");
	  				e.appendChild(document.createTextNode(table.getMaxVolumes()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"ExpectedNumberOfRows");
	  				e.appendChild(document.createTextNode(table.getExpectedVolumes()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"ExpectedGrowth");
	  				e.appendChild(document.createTextNode(table.getGrowthPercent()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				e = document.createElement(namespace+"GrowthInterval");
	  				e.appendChild(document.createTextNode(table.getGrowthType()));
	  				quantitativeInfoCollectionElement.appendChild(e);
	  				
	  				baseElement.appendChild(quantitativeInfoCollectionElement);
	  			}
  			}
  			
  			// Requires both the template flag and the embed setting, as in the entity section.
  			if (reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()) addDiagramsElement(object, document, namespace, baseElement);
  			
  			if (isTable) {
  				if (reportTemplate.isUseTableColumns()) {
	  	  			int columnsCounter = 0;
	  				Element columnsCollection = null;
	  				// Columns are visited in element order, and the collection is created with the
	  				// first one.
	  				Iterator itColumns = Arrays.asList(table.getElements()).iterator();
	  				
	  				while(itColumns.hasNext()) {
	  					Column column = (Column)itColumns.next();
	  					
	  					if (columnsCounter==0) {
		  					columnsCollection = document.createElement(namespace+"ColumnsCollection");
			  				baseElement.appendChild(columnsCollection);
		  	  			}
	  					
	  					Element columnDetails = document.createElement(namespace+"ColumnDetails");
				  		columnsCollection.appendChild(columnDetails);
			  			
				  		e = document.createElement(namespace+"Sequence");
				  		// The first column in the container shows sequence 1.
				  		e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column)+1).toString()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"ColumnName");
				  		e.appendChild(document.createTextNode(column.getName()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"PK");
				  		e.appendChild(document.createTextNode(column.isPKElement()?"P":""));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"FK");
				  		// "F" also marks columns that belong to an unresolved foreign key of this
				  		// table, not only to resolved ones.
				  		String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F":"";				  				
				  		e.appendChild(document.createTextNode(fk));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"M");
				  		e.appendChild(document.createTextNode(column.getNullsAllowed()? "":"Y"));
				  		columnDetails.appendChild(e);
				  		
				  		String dataType = "";
				  		String dataTypeKind = "";
				  		String domainName = "";				  		
				  		
				  		// The use code picks the kind and type text the same way as for entity
				  		// attributes: domain, logical, distinct, structured or reference, and
				  		// collection.
				  		switch (column.getUse()) {
			            case 0:		
			            {
			            	dataTypeKind = "DOM";
			        		Domain dom = column.getDomain();
			        		domainName = dom.getName();
			            	dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
			            	
			            	domainName = domainName.replace("Unknown", "");
			            	domainName = domainName.replace("unknown", "");
			            	domainName = domainName.replace("UNKNOWN", "");
				        	break;
			            }  
			            case 1:
			            		dataTypeKind = "LT";
			            		dataType = getSizePrecisionScale(column, column.getLogicalDatatype().getName());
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
			            default:
			                    break;
				        }

				  		e = document.createElement(namespace+"DataType");
				  		
				  		// Auto-increment and identity are appended to the type text: a NUMERIC
				  		// (10) identity column shows "NUMERIC (10) - ID".
				  		String ai = column.isAutoIncrementColumn() ? " - AI":"";
				  		String id = column.isIdentityColumn() ? " - ID":"";

				  		e.appendChild(document.createTextNode(dataType+ai+id));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"DataTypeKind");
				  		e.appendChild(document.createTextNode(dataTypeKind));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"DomainName");
				  		e.appendChild(document.createTextNode(domainName));
				  		columnDetails.appendChild(e);

				  		e = document.createElement(namespace+"Formula");				  		
				  		e.appendChild(document.createTextNode((column.getFormulaDesc() + " " + column.getDefaultValue()).trim()));
				  		columnDetails.appendChild(e);

				  		String security = "";
				  		// Builds PII/sensitive/masking and then removes "//": "Y","Y","FULL" gives
				  		// "Y/Y/FULL", and three empty parts give "//", which becomes "".
				  		String personalInfo = column.isContainsPII() == null ? "" : column.isContainsPII().booleanValue() ? "Y":"";
				  		String sensitiveInfo = column.isContainsSensitiveInformation() == null ? "" : column.isContainsSensitiveInformation().booleanValue() ? "Y":"";
				  		String maskInfo = column.getMaskingType();
				  		security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
				  		security = security.replace("//", "");

				  		e = document.createElement(namespace+"Security");				  		
				  		e.appendChild(document.createTextNode(security));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"PreferredAbbreviation");
				  		e.appendChild(document.createTextNode(column.getAbbreviation()));
				  		columnDetails.appendChild(e);

				  		columnsCounter++;
	  				}
  	  			}
	  		} else {
	  			
  				if (reportTemplate.isUseTableColumns()) {
	  	  			int columnsCounter = 0;
	  				Element columnsCollection = null;
	  				Iterator itColumns = tableView.getElementsCollection().iterator();
	  				int seq = 0;
	  				while(itColumns.hasNext()) {
	  					// View elements are read as FKElement, so either ColumnView or Column
	  					// objects can appear.
	  					FKElement column = (FKElement)itColumns.next();
	  					
	  					seq++;
	  					
	  					if (columnsCounter==0) {
		  					columnsCollection = document.createElement(namespace+"ColumnsCollection");
			  				baseElement.appendChild(columnsCollection);
		  	  			}
	  					
	  					Element columnDetails = document.createElement(namespace+"ColumnDetails");
				  		columnsCollection.appendChild(columnDetails);
			  			
				  		e = document.createElement(namespace+"Sequence");
				  		e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"ColumnName");
				  		e.appendChild(document.createTextNode(column.getName()));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"PK");
				  		e.appendChild(document.createTextNode(column.isPKElement()?"P":""));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"FK");
				  		String fk = column.isFKElement() || column.isPartOfUnresolvedFK(tableView) ? "F":"";				  				
				  		e.appendChild(document.createTextNode(fk));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"M");
				  		e.appendChild(document.createTextNode(column.getNullsAllowed()? "":"Y"));
				  		columnDetails.appendChild(e);
				  		
				  		e = document.createElement(namespace+"DataType");
				  		String security = "";
				  		// ColumnView reports its own type string and no security. A plain Column
				  		// adds the same PII/sensitive/masking text as table columns.
				  		if (column instanceof ColumnView ) {
				  			e.appendChild(document.createTextNode(((ColumnView)column).getDataTypeString()));
				  		} else if(column instanceof Column) {
				  			Column col = (Column)column;
				  			e.appendChild(document.createTextNode(col.getDatatypeString()));
					  		String personalInfo = col.isContainsPII() == null ? "" : col.isContainsPII().booleanValue() ? "Y":"";
					  		String sensitiveInfo = col.isContainsSensitiveInformation() == null ? "" : col.isContainsSensitiveInformation().booleanValue() ? "Y":"";
					  		String maskInfo = col.getMaskingType();
					  		security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
					  		security = security.replace("//", "");
				  		}		
				  		
				  		columnDetails.appendChild(e);

				  		e = document.createElement(namespace+"Security");				  		
				  		e.appendChild(document.createTextNode(security));
				  		columnDetails.appendChild(e);				  		
				  		
				  		columnsCounter++;
	  				}
  	  			}
  				
	  		}

  			// Lists only columns with a description or notes, for tables and views alike.
  			if (reportTemplate.isUseTableColumnsComments()) {
				int columnsCommentsCounter = 0;
				Element columnsCommentsCollection = null;
				Iterator columnsIterator;
				if (isTable) {
					List l = Arrays.asList(table.getElements());
		  			columnsIterator = l.iterator();
				} else {
					List l = Arrays.asList(tableView.getElements());
		  			columnsIterator = l.iterator();
				}
					
  				while(columnsIterator.hasNext()) {
	  				Object o = columnsIterator.next();
	  				String sequence = "";
	  				String cName = "";
	  				String description = "";
	  				String notes = "";
	  				
	  				if (o instanceof Column) {
	  					Column col = (Column) o;
	  					sequence = Integer.valueOf(col.getContainer().getIndexOf(col) + 1).toString();
	  					cName = col.getName();
	  					if (col.getComment() != null && !col.getComment().equals("")) {
	  						description = col.getComment();
	  					} else {
	  	  					description = col.getCommentInRDBMS();
	  					}
	  					notes = col.getNotes();
	  				} else if (o instanceof ColumnView) {
	  					ColumnView col = (ColumnView) o;
	  					// For a view column the sequence is its position in getElements() plus
	  					// one.
	  					sequence = Integer.valueOf((Arrays.asList(tableView.getElements())).indexOf(col) + 1).toString();
	  					cName = col.getName();
	  					if (col.getComment() != null && !col.getComment().equals("")) {
	  	  					description = col.getComment();
	  					} else {
	  	  					description = col.getCommentInRDBMS();
	  					}
	  					notes = col.getNotes();
	  				}

	  				// The collection is created by the first column that has text.
	  				if( (description != null && !description.equals("")) || (notes != null && !notes.equals("")) ) {
	  					
	  					if (columnsCommentsCounter == 0) {
		  					columnsCommentsCollection = document.createElement(namespace+"ColumnsCommentsCollection");
			  				baseElement.appendChild(columnsCommentsCollection);
		  	  			}
	  					
	  					Element columnCommentsDetails = document.createElement(namespace+"ColumnCommentsDetails");
	  					columnsCommentsCollection.appendChild(columnCommentsDetails);
	  	  			
	  					e = document.createElement(namespace+"ColumnCommentsSequence");
	  					e.appendChild(document.createTextNode(sequence));
	  					columnCommentsDetails.appendChild(e);
	  			  		
	  					e = document.createElement(namespace+"ColumnCommentsName");
	  					e.appendChild(document.createTextNode(cName));
	  					columnCommentsDetails.appendChild(e);
	  					
	  					if (description!="" && description!=null) {
	  						Element columnDescriptionElement = document.createElement(namespace+"ColumnDescription");
	  						columnDescriptionElement.appendChild(document.createCDATASection(description));
							columnCommentsDetails.appendChild(columnDescriptionElement);
	  					}
	
						if (notes!="" && notes!=null) {
							Element columnNotesElement = document.createElement(namespace+"ColumnNotes");
							columnNotesElement.appendChild(document.createCDATASection(notes));
							columnCommentsDetails.appendChild(columnNotesElement);
	  					}
						
						columnsCommentsCounter++;
		  			}
  				}
  			}
  			
  			if(isTable) {
	  			// Index entries are written only for tables, and only for indexes that do not
	  			// belong to a foreign key.
	  			if (reportTemplate.isUseTableIndexes()) {
	  	  			int indesexCounter = 0;
	  	  			Map usedNames = new HashMap();
	  				Element indesexCollection = null;
	  				Iterator itIndexes = table.getKeySet().iterator();

	  				while(itIndexes.hasNext()) {
	  					Index index = (Index)itIndexes.next();
	  					if (!index.isFK()) {

		  					if (indesexCounter == 0) {
			  					indesexCollection = document.createElement(namespace+"IndexesCollection");
				  				baseElement.appendChild(indesexCollection);
			  	  			}
		  	  				 
		  					Iterator itIdxColumns = null;
		  					// An expression index yields a single row whose column cell is a blank
		  					// space, because it has no plain column list.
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
		  						// Only Column elements get a name and a sort order; any other
		  						// element prints its toString() and a blank sort order.
		  						if (obj instanceof Column) {
		  							col = (Column)obj;
		  							colName = col.getName();
		  						} else {
		  							colName = obj.toString();
		  						}
		  						
								Element indexdetails = document.createElement(namespace+"IndexDetails");
					  			indesexCollection.appendChild(indexdetails);
					  			String state = index.getIndexState();

					  			boolean nameUsed = false;
					  			String cName = index.getName();
	
								// Each column of an index is a row, and the index name and state
								// show only on the first row: IDX_EMP over A and B gives "IDX_EMP"
								// then "". The map is keyed by name, so a second index with the
								// same name and a different state counts as new and replaces the
								// stored state.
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
								if (!nameUsed) {
									usedNames.put(cName, state);
								}
	
								e = document.createElement(namespace+"IndexName");
					  			e.appendChild(document.createTextNode(nameUsed? "" : index.getName()));
					  			indexdetails.appendChild(e);
					  			
					  			// Maps the stored state text to a short code: "Unique Plain Index"
					  			// to UN, "Unique Constraint" to UK, "Primary Constraint" to PK.
					  			// Any other state shows empty.
					  			if (state.equals("Unique Plain Index")) {
					  				state = "UN";
					  			} else if (state.equals("Unique Constraint")) {
					  				state = "UK";
					  			} else if (state.equals("Primary Constraint")) {
					  				state = "PK";
					  			} else {
					  				state = "";
					  			}
					  			
					  			e = document.createElement(namespace+"IndexState");
					  			e.appendChild(document.createTextNode(nameUsed? "" : state));
					  			indexdetails.appendChild(e);
					  			
					  			e = document.createElement(namespace+"IndexFunctional");
					  			// "Y" whenever the index expression is not the empty string.
					  			e.appendChild(document.createTextNode(!"".equalsIgnoreCase(index.getIndexExpression()) ? "Y":""));
					  			indexdetails.appendChild(e);
	
					  			e = document.createElement(namespace+"IndexSpatial");
					  			e.appendChild(document.createTextNode(index.isSpatialIndex() ? "Y":""));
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

	  	  			
	  			}
  				
  				// Table-level check constraints are listed first, then column-level ones, both
  				// under one ConstraintsCollection.
  				if (reportTemplate.isUseTableConstraints()) {
  	  				int constraintsCounter = 0;
  	  				Element constraintsCollection = null;
  	  				Element tableLevelConstraintsCollection = null;
  	  				Iterator itTConstraints = table.getCheckConstraints().iterator();
  	  				
  	  				while (itTConstraints.hasNext()) {
  	  					TableLevelConstraint tlConstraint = (TableLevelConstraint) itTConstraints.next();
  	  					
  	  					if (constraintsCounter == 0) {
  						  					constraintsCollection = document.createElement(namespace+"ConstraintsCollection");
  						  	  				baseElement.appendChild(constraintsCollection);
  						    				tableLevelConstraintsCollection = document.createElement(namespace+"TableLevelConstraintsCollection");
  						  	  				constraintsCollection.appendChild(tableLevelConstraintsCollection);
  					}
  					
  					Element constraintDetails = document.createElement(namespace + "TableLevelConstraintDetails");	
  					tableLevelConstraintsCollection.appendChild(constraintDetails);
  	  	  			
  					e = document.createElement(namespace+"TLConstraintType");
  					// "Table Level" labels only the first table-level row.
  					e.appendChild(document.createTextNode(constraintsCounter==0 ? "Table Level" : ""));
  					constraintDetails.appendChild(e);
  			  		
  					e = document.createElement(namespace+"TLConstraintName");
  					e.appendChild(document.createTextNode(tlConstraint.getName()));
  					constraintDetails.appendChild(e);
  	
  					Element tlConstraintElement = document.createElement(namespace+"TLConstraintRule");
  					tlConstraintElement.appendChild(document.createCDATASection(tlConstraint.getRule()));
  					constraintDetails.appendChild(tlConstraintElement);
  	
  					constraintsCounter++;
  	  				}
  	  				
  	  	  	  		// Column-level entries reuse the collection when table-level constraints
  	  	  	  		// created it, and create it otherwise.
  	  	  	  		int columnConstraintsCounter = 0;
  	  	  			Element columnLevelConstraintsCollection = null;
  	  				Iterator columnsIterator = Arrays.asList(table.getElements()).iterator();
  	  				while(columnsIterator.hasNext()) {
  	  					Column column = (Column) columnsIterator.next();
  	  					
  	  					// A column qualifies when it has ranges, a value list or a check
  	  					// constraint.
  	  					if ( (column.getAVTs().size() > 0) || (column.getValueList() != null) || (column.getCheck() != null) ) {
		  					if (constraintsCollection == null) {
								constraintsCollection = document.createElement(namespace+"ConstraintsCollection");
								baseElement.appendChild(constraintsCollection);
		  					}
		  					if (columnConstraintsCounter == 0) {
			  						columnLevelConstraintsCollection = document.createElement(namespace+"ColumnLevelConstraintsCollection");
				  					constraintsCollection.appendChild(columnLevelConstraintsCollection);
			  				}
		  					
		  				    String constraintName = "";
		  				    CheckConstraint ccConstraint = column.getCheck();
		  				    if (ccConstraint != null) {
		  				    	constraintName = ccConstraint.getName();
		  						if(!constraintName.equals("")) constraintName = " / " + constraintName;
		  				    }
		
			  	            Element constraintDetails = document.createElement(namespace + "ConstraintDetails");	
			  	            columnLevelConstraintsCollection.appendChild(constraintDetails);
			  	  			
							e = document.createElement(namespace+"ContstraintType");
							// "Column Level" labels only the first column-level row.
							e.appendChild(document.createTextNode(columnConstraintsCounter==0 ? "Column Level" : ""));
							constraintDetails.appendChild(e);
					  		
							e = document.createElement(namespace+"ALCConstraintName");
							e.appendChild(document.createTextNode((column.getName() + constraintName)));
							constraintDetails.appendChild(e);

							Element rangesCollection = null;  		
							Iterator itRanges = column.getAVTs().iterator();
				            int rgCounter = 0;
				            while (itRanges.hasNext()) {
					            AVT avt = (AVT) itRanges.next();
					            if (rgCounter==0) {
					            	rangesCollection = document.createElement(namespace+"RangesCollection");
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
				  			if (column.getValueList()!=null) {
				  				Iterator itVL = column.getValueIterator();
				            	while(itVL.hasNext()) {
				            		Object key = itVL.next();
				            		String value = column.getValueList().getValuesDescriptionMap().get(key);
				            		
						            if (vlCounter==0) {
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
			
							if (ccConstraint!=null) {
						  		Element ccCollection = document.createElement(namespace+"CheckConstraintsCollection");
								constraintDetails.appendChild(ccCollection);

								String generic = ccConstraint.getGenericConstraint();
						  		if(!generic.trim().equalsIgnoreCase("")) {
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
						  		for (int i=0; i<types.length; i++) {
									RDBMSType rdbmsType = (RDBMSType)types[i];
									String text = ccConstraint.getImplementationFor(rdbmsType);
									if(text != null && !text.trim().equalsIgnoreCase("")) {
										Element ccDetails = document.createElement(namespace+"CheckConstraintDetails");
										ccCollection.appendChild(ccDetails);
			
										Element ccText = document.createElement(namespace+"CheckConstraintText");
										ccText.appendChild(document.createCDATASection(text));
										ccDetails.appendChild(ccText);
										
										e = document.createElement(namespace+"DatabaseType");
										e.appendChild(document.createTextNode(rdbmsType!=null?rdbmsType.getName():""));
										ccDetails.appendChild(e);
									}
						  		}
							}
							
							columnConstraintsCounter++;
  	  				  }
  	  				}
  	  			}
  			}
  			
  			// Lists the keys this table or view owns, then its implied foreign keys, under one
  			// FKRTCollection.
  			if (reportTemplate.isUseTableFKReferringTo()) {
  				int fkCount = 0;
  				Element fkCollection = null;
  				Iterator itFKFrom;
  				if (isTable) {
  	  	  			itFKFrom = table.getFKAssociationsList().iterator();
  				}else{
  					itFKFrom = tableView.getFKAssociationsList().iterator();
  				}
  	  			while(itFKFrom.hasNext()) { 
  	          		FKIndexAssociation fk = (FKIndexAssociation)itFKFrom.next();

  	          		// fkCount also counts implied keys below, so the collection is created exactly
  	          		// once, by whichever key comes first.
  	          		if (fkCount == 0) {
  						fkCollection = document.createElement(namespace+"FKRTCollection");
  	  	  	  			baseElement.appendChild(fkCollection);
  	  	  			}
   
  	          		KeyObject ri = fk.getRemoteIndex();
		                // Without a remote index the target is the referred table's long name, and
		                // the referred columns come from stored text with commas turned into
		                // newlines.
		                if(ri == null){
		                Element fkDetails = document.createElement(namespace+"FKRTDetails");
						fkCollection.appendChild(fkDetails);
	  	  			
						e = document.createElement(namespace+"FKName");
						e.appendChild(document.createTextNode(fk.getName()));
						fkDetails.appendChild(e);
			
						e = document.createElement(namespace+"FKReferringTo");
						e.appendChild(document.createTextNode(fk.getReferredTableLongName()));
						fkDetails.appendChild(e);

		                String rFKList = fk.getReferredColumnNames();
		                String columnsNames = "";
		                Iterator itFKColumns = Arrays.asList(fk.getLocalFKIndex().getElements()).iterator();
		                while (itFKColumns.hasNext()) {
		                	FKElement lColumn = (FKElement)itFKColumns.next();

		                	if(lColumn!=null){
		                		columnsNames = columnsNames + "\n" + lColumn.getName();
		                	}
		                }	
		                
						e = document.createElement(namespace+"FKReferringColumnName");
						e.appendChild(document.createTextNode(columnsNames.trim()));
						fkDetails.appendChild(e);
		                
						e = document.createElement(namespace+"FKReferredColumnName");
						e.appendChild(document.createTextNode(rFKList.replaceAll(",", "\n")));
						fkDetails.appendChild(e);
		                
		                }else{
		                 Element fkDetails = document.createElement(namespace+"FKRTDetails");
		                 fkCollection.appendChild(fkDetails);
			  	  			
		 				  			e = document.createElement(namespace+"FKName");
		 				  			e.appendChild(document.createTextNode(fk.getName()));
		 				  			fkDetails.appendChild(e);
		 				
		 				  			e = document.createElement(namespace+"FKReferringTo");
		 				  			// With a remote index the target is the remote table's plain
		 				  			// name, not its long name.
		 				  			e.appendChild(document.createTextNode(fk.getRemoteTable().getName()));
		 				  			fkDetails.appendChild(e);

		                 e = document.createElement(namespace+"FKMandatory");
		                 e.appendChild(document.createTextNode(fk.isMandatory() ? "Y" : ""));
		                 fkDetails.appendChild(e); 

		                 e = document.createElement(namespace+"FKTransferable");
		                 e.appendChild(document.createTextNode(fk.isTransferable() ? "Y" : ""));
		                 fkDetails.appendChild(e);

		                 e = document.createElement(namespace+"FKInArc");
		                 e.appendChild(document.createTextNode( fk.getArc()!=null ? "Y" : ""));
		                 fkDetails.appendChild(e);

		                 
		                 // Local and remote names are collected in two separate passes and not
		                 // paired by position, so the two lists may differ in length.
		                 List referedColumnsList = Arrays.asList(ri.getElements());
		                 List referingColumnsList = Arrays.asList(fk.getLocalFKIndex().getElements());
		                 String columnsNames = "";

		                 for (int i=0; i < referingColumnsList.size(); i++) {
		                	 FKElement localColumn = (FKElement)referingColumnsList.get(i);
		                	 
		                	 if(localColumn!=null){
		                		 columnsNames = columnsNames + "\n" + localColumn.getName();
		                	 }
		                 }
		                 
		                 String refColumnsNames = "";
		                 for (int i=0; i < referedColumnsList.size(); i++) {
		                	 FKElement remotelColumn = (FKElement)referedColumnsList.get(i);

		                	 if(remotelColumn!=null){
		                		 refColumnsNames = refColumnsNames + "\n" + remotelColumn.getName();
		                	 }
		                 }	   
		                 
		                 e = document.createElement(namespace+"FKReferringColumnName");
		                 e.appendChild(document.createTextNode(columnsNames.trim()));
		                 fkDetails.appendChild(e);	    
		                 
		                 e = document.createElement(namespace+"FKReferredColumnName");
		                 e.appendChild(document.createTextNode(refColumnsNames.trim()));
		                 fkDetails.appendChild(e);

				  			e = document.createElement(namespace+"FKDeleteRule");
				  			e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
				  			fkDetails.appendChild(e);  
		                }    
	                	fkCount++;
  	  			}

		             // Table or view, whichever is being reported, supplies its implied foreign
		             // keys.
		             List<ImpliedForeignKey> ikeys = null;
		             if (isTable) {
		                 ikeys = table.getImpliedForeignKeyList();
		              } else {
			            	 ikeys = tableView.getImpliedForeignKeyList();
		             }
		             
		             for (ImpliedForeignKey join  : ikeys) {
			  	  		if (fkCount == 0) {
							fkCollection = document.createElement(namespace+"FKRTCollection");
							baseElement.appendChild(fkCollection);
			  	  		}
			  	  		
			  	  		Element fkDetails = document.createElement(namespace+"FKRTDetails");
			  	  		fkCollection.appendChild(fkDetails);
		
						e = document.createElement(namespace+"FKName");
			  			// Unlike processFKeysReferTo, the cell starts with the implied key's own
			  			// name, followed by the fixed source text and the discovery source.
			  			String nameText = join.getName() +  "\nimplied Fkey - source:\n";
			  			nameText = nameText + join.getFormattedDiscoverySource();
						e.appendChild(document.createTextNode(nameText));
						fkDetails.appendChild(e);
			
						e = document.createElement(namespace+"FKReferringTo");
						e.appendChild(document.createTextNode(join.getReferredTableLongName()));
						fkDetails.appendChild(e);
			
						e = document.createElement(namespace+"FKMandatory");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e); 
		
						e = document.createElement(namespace+"FKTransferable");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e);
		
						e = document.createElement(namespace+"FKInArc");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e);
		
						String columnsNames = join.getLocalColumnName();
			  			String refColumnsNames =  join.getReferredColumnName();
			  				
						e = document.createElement(namespace+"FKReferringColumnName");
						e.appendChild(document.createTextNode(columnsNames.trim()));
						fkDetails.appendChild(e);	    
			  		           
						e = document.createElement(namespace+"FKReferredColumnName");
						e.appendChild(document.createTextNode(refColumnsNames.trim()));
						fkDetails.appendChild(e);

						e = document.createElement(namespace+"FKDeleteRule");
						e.appendChild(document.createTextNode(""));
						fkDetails.appendChild(e);

						fkCount++;
						}
		             
  			  	}
  			
  			// Lists the keys of other tables that getAssociationsWith returns for this table or
  			// view, under FKRFCollection.
  			if (reportTemplate.isUseTableFKReferredFrom()) {
  				int fkCount = 0;
  				Element fkCollection = null;
  				Iterator itFKTo;
  				if (isTable) {
  					FKIndexAssociationSet set = ((RelationalDesign)table.getDesignPart()).getFKIndexAssociationSet();
  					itFKTo = set.getAssociationsWith(table).iterator();
  				} else {
  					FKIndexAssociationSet set = ((RelationalDesign)tableView.getDesignPart()).getFKIndexAssociationSet();
  					itFKTo = set.getAssociationsWith(tableView).iterator();
  				}
  	  			while(itFKTo.hasNext()) { 
  	          		FKIndexAssociation fk = (FKIndexAssociation)itFKTo.next();
  
  	          		if (fkCount == 0) {
  						fkCollection = document.createElement(namespace+"FKRFCollection");
  	  	  	  			baseElement.appendChild(fkCollection);
  	  	  			}
  	  	  			Element fkDetails = document.createElement(namespace+"FKRFDetails");
  	  	  			fkCollection.appendChild(fkDetails);
  	
  	  	  			e = document.createElement(namespace+"FKName");
  	  	  			e.appendChild(document.createTextNode(fk.getName()));
  	  	  			fkDetails.appendChild(e);
  	  
  	  	  			e = document.createElement(namespace+"FKReferredFrom");
  	  	  			e.appendChild(document.createTextNode(fk.getContainerWithKeyObject().getName()));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKMandatory");
  	  	  			e.appendChild(document.createTextNode(fk.isMandatory() ? "Y" : ""));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKTransferable");
  	  	  			e.appendChild(document.createTextNode(fk.isTransferable() ? "Y" : ""));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKInArc");
  	  	  			e.appendChild(document.createTextNode(fk.getArc()!=null ? "Y" : ""));
  	  	  			fkDetails.appendChild(e);

  	  	  			// The remote index is read without a null check, so every association returned
  	  	  			// here must have one; otherwise the section stops at this point and the
  	  	  			// exception is logged.
  	  	  			KeyObject ri = fk.getRemoteIndex();
  	  	  			List referingColumnsList = Arrays.asList(ri.getElements());
  	  	  			List referedColumnsList = Arrays.asList(fk.getLocalFKIndex().getElements());
  	  	  			String columnsNames = "";
  	  	  			for (int i=0; i < referedColumnsList.size(); i++) {
  	  	  				FKElement localColumn = (FKElement)referedColumnsList.get(i);

  	  	  				if(localColumn!=null){
  	  	  					columnsNames = columnsNames + "\n" + localColumn.getName();
  	  	  				}
  	  	  			}
  	              
  	  	  			String refColumnsNames = "";
  	  	  			for (int i=0; i < referingColumnsList.size(); i++) {
  	  	  				FKElement remotelColumn = (FKElement)referingColumnsList.get(i);

  	  	  				if(remotelColumn!=null){
  	  	  					refColumnsNames = refColumnsNames + "\n" + remotelColumn.getName();
  	  	  				}
  	  	  			}	   
  	              
  	  	  			// FKReferringColumnName receives the remote-index names and
  	  	  			// FKReferredColumnName the local-index names.
  	  	  			e = document.createElement(namespace+"FKReferringColumnName");
  	  	  			e.appendChild(document.createTextNode(refColumnsNames.trim()));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKReferredColumnName");
  	  	  			e.appendChild(document.createTextNode(columnsNames.trim()));
  	  	  			fkDetails.appendChild(e);

  	  	  			e = document.createElement(namespace+"FKDeleteRule");
  	  	  			e.appendChild(document.createTextNode(fk.getDeleteRule().equals("NO ACTION")?"":fk.getDeleteRule()));
  	  	  			fkDetails.appendChild(e);  
		              		
	                fkCount++;
  	  			}
  			}
  			
  			return baseElement;

    	} catch (Exception e) {
    		// Elements added before the failure remain; the caller's loop goes on with the next
    		// table.
    		LOGGER.error("Exception in report generation -- Create Table Details Section : " + e.getMessage(), e);
    	}
    	
    	return baseElement;
    }

    /**
     * Appends a DescriptionNotes element holding Description and Notes as CDATA, when the template
     * uses description info and at least one of the two has text. The description is the object's
     * comment, or its RDBMS comment when the comment is empty.
     */
    private Element createDescriptionAndNotesSection(Document document, String namespace, Element baseElement, Object object) {
        Element descriptionNotesElement = document.createElement(namespace + "DescriptionNotes");
        try {
            // With the flag off nothing is appended and baseElement is returned unchanged.
            if (reportTemplate.isUseDescriptionInfo()) {
                String description = "";
                String notes = "";
                if (object instanceof DesignObject) {
                    DesignObject desObj = (DesignObject) object;
                    if (desObj.getComment() != null && !desObj.getComment().equals(""))
                        description = desObj.getComment();
                    else
                        description = desObj.getCommentInRDBMS();
                    notes = desObj.getNotes();
                }
                else if (object instanceof AbstractView) {
                    AbstractView view = (AbstractView) object;
                    if (view.getComment() != null && !view.getComment().equals(""))
                        description = view.getComment();
                    else
                        description = view.getCommentInRDBMS();
                    notes = view.getNotes();
                }
                // Nothing is appended when both texts are null or empty.
                if ((description == null || description.equals("")) && (notes == null || notes.equals("")))
                    return baseElement;
                else {
                    if (description != null && !description.equals("")) {
                        Element descriptionElement = document.createElement(namespace + "Description");
                        descriptionElement.appendChild(document.createCDATASection(description));
                        descriptionNotesElement.appendChild(descriptionElement);
                    }
                    if (notes != null && !notes.equals("")) {
                        Element notesElement = document.createElement(namespace + "Notes");
                        notesElement.appendChild(document.createCDATASection(notes));
                        descriptionNotesElement.appendChild(notesElement);
                    }
                    baseElement.appendChild(descriptionNotesElement);
                }
            }
            return baseElement;
        } catch (Exception e) {
            LOGGER.error("Exception in report generation -- Create Description And Notes Section : " + e.getMessage(), e);
            // After an exception the returned element is the unattached wrapper, not baseElement;
            // the callers shown here ignore the return value.
            return descriptionNotesElement;
        }
    }

    /**
     * Adds a DiagramSuffix element naming the SVG suffix of the diagram that represents the
     * object, so the stylesheet can build links into that SVG.
     */
    private Element createDiagramSuffixElement(Document document, String namespace, Element baseElement, DesignObject object) {
        try {
            if (settings.isEmbedDiagramsInReports()) {
                DesignPartView dpv = null;
                // With the main diagram embedded, the design part's main view is used. Otherwise
                // the first affected diagram that is a selected subview is used, or the first
                // affected diagram when subviewsMap is null.
                if (settings.isEmbedMainDiagramInReports())
                    dpv = object.getDesignPart().getMainView();
                else
                    dpv = getDiagramForObject(object);
                if (dpv != null) {
                    String suffix = (String) dpvToSVGSuffixMap.get(dpv);
                    // A missing or blank suffix writes nothing, e.g. when generateDiagrams never
                    // ran for this diagram.
                    if (suffix != null && !suffix.trim().equals("")) {
                        Element e = document.createElement(namespace + "DiagramSuffix");
                        e.appendChild(document.createTextNode(suffix));
                        baseElement.appendChild(e);
                    }
                }
            }
            return baseElement;
        } catch (Exception e) {
            LOGGER.error("Exception in report generation -- Create diagram suffix element  : " + e.getMessage(), e);
            return baseElement;
        }
    }    

    /**
     * Builds the all-domains document from every domain of the design, sorted by name. For each
     * domain it writes properties, comment, constraints when the template allows, and where the
     * domain is used. Any failure returns null.
     */
    private Document gatherAllDomainsData(DesignPart model, StandardReportTemplate reportTemplate)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/domains", "osdmAllDomains:Domains");
            document.appendChild(rootElement);
            String namespace = "osdmAllDomains:";            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            //Domains
            Iterator it0 = design.getDomainSet().iterator();
            // Adds to the list that createReport reset, so a second call on the same list would
            // report the domains twice.
            while (it0.hasNext()) {
                currentObjectsList.add(it0.next());
            }

            int domCounter = 0;
            Element domainsCollection = null;
            Domain currDomain;
            // The stylesheet receives domains in case-sensitive name order.
            Collections.sort(currentObjectsList, new ObjectsComparator());
            Iterator it = currentObjectsList.iterator();
            Element domainDetails;
            while (it.hasNext()) {
                currDomain = (Domain) it.next();
                // DomainsCollection is created by the first domain, so a design without domains
                // has none.
                if (domCounter == 0) {
                    domainsCollection = document.createElement(namespace + "DomainsCollection");
                    rootElement.appendChild(domainsCollection);
                }
                domainDetails = document.createElement(namespace + "DomainDetails");
                domainsCollection.appendChild(domainDetails);
                //Properties
                Element e = document.createElement(namespace + "DomainName");
                e.appendChild(document.createTextNode(currDomain.getName()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "EncodedName");
                e.appendChild(document.createTextNode(currDomain.getShortObjectID()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "Synonyms");
                e.appendChild(document.createTextNode(currDomain.getSynonym()));
                domainDetails.appendChild(e);

                // Type text with size, precision or scale, e.g. a NUMERIC domain with precision 10
                // and scale 2 gives "NUMERIC (10,2)".
                String dataType = getSizePrecisionScale(currDomain, currDomain.getLogicalDatatype().getName());
                e = document.createElement(namespace + "DataType");
                e.appendChild(document.createTextNode(dataType));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "LogicalType");
                e.appendChild(document.createTextNode(currDomain.getLogicalDatatype().getName()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "UnitOfMeasure");
                e.appendChild(document.createTextNode(currDomain.getUnitOfMeasure()));
                domainDetails.appendChild(e);

                e = document.createElement(namespace + "DefaultValue");
                e.appendChild(document.createTextNode(currDomain.getDefaultValue()));
                domainDetails.appendChild(e);
                
                String description = "";
                if (currDomain.getComment() != null && !currDomain.getComment().equals(""))
                    description = currDomain.getComment();
                else
                    description = currDomain.getCommentInRDBMS();
                
                // The comment, with its RDBMS fallback, is written as CDATA only when present.
                if (description != "" && description != null) {
                    Element domainCommentElement = document.createElement(namespace + "DomainComment");
                    domainCommentElement.appendChild(document.createCDATASection(description));
                    domainDetails.appendChild(domainCommentElement);
                }

                if (reportTemplate.isUseDomainConstraints()) {
                    Element rangesCollection = null;
                    // A domain without ranges, value list or check constraint gets no constraints
                    // element at all.
                    if ((currDomain.getAVTs().size() > 0) || (currDomain.getValueList() != null) || (currDomain.getCheck() != null)) {
                        Element constraintsCollection = document.createElement(namespace + "ConstraintsCollection");
                        domainDetails.appendChild(constraintsCollection);

                        // All of a domain's constraints share one ConstraintDetails: ranges, then
                        // value list, then check constraints.
                        Element constraintsdetails = document.createElement(namespace + "ConstraintDetails");
                        constraintsCollection.appendChild(constraintsdetails);
                        //Ranges
                        AVT avt;
                        Iterator itRanges = currDomain.getAVTs().iterator();

                        Element rangeDetails;
                        int rgCounter = 0;
                        while (itRanges.hasNext()) {
                            avt = (AVT) itRanges.next();
                            if (rgCounter == 0) {
                                rangesCollection = document.createElement(namespace + "RangesCollection");
                                constraintsdetails.appendChild(rangesCollection);
                            }

                            rangeDetails = document.createElement(namespace + "RangeDetails");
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
                        Element vlDetails;
                        int vlCounter = 0;
                        if (currDomain.getValueList() != null) {
                            //ValueLists
                            Iterator itVL = currDomain.getValueIterator();
                            while (itVL.hasNext()) {
                                Object key = itVL.next();
                                String value = currDomain.getValueList().getValuesDescriptionMap().get(key);

                                if (vlCounter == 0) {
                                    vlCollection = document.createElement(namespace + "ValueListsCollection");
                                    constraintsdetails.appendChild(vlCollection);
                                }

                                vlDetails = document.createElement(namespace + "ValueListDetails");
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

                        CheckConstraint ccConstraint = currDomain.getCheck();
                        Element ccDetails;
                        Element ccText;
                        Element ccCollection;
                        if (ccConstraint != null) {
                            ccCollection = document.createElement(namespace + "CheckConstraintsCollection");
                            constraintsdetails.appendChild(ccCollection);

                            //Generic Constraint
                            String generic = ccConstraint.getGenericConstraint();
                            if (!generic.trim().equalsIgnoreCase("")) {
                                ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                ccCollection.appendChild(ccDetails);

                                ccText = document.createElement(namespace + "CheckConstraintText");
                                ccText.appendChild(document.createCDATASection(generic));
                                ccDetails.appendChild(ccText);

                                e = document.createElement(namespace + "DatabaseType");
                                e.appendChild(document.createTextNode("Generic Constraint"));
                                ccDetails.appendChild(e);
                            }

                            //In-RDBMS Constraints                        
                            Object[] types = ccConstraint.getTypes();
                            RDBMSType rdbmsType;
                            String text;
                            for (int s = 0; s < types.length; s++) {
                                rdbmsType = (RDBMSType) types[s];
                                text = ccConstraint.getImplementationFor(rdbmsType);
                                if (text != null && !text.trim().equalsIgnoreCase("")) {
                                    ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                    ccCollection.appendChild(ccDetails);

                                    ccText = document.createElement(namespace + "CheckConstraintText");
                                    ccText.appendChild(document.createCDATASection(text));
                                    ccDetails.appendChild(ccText);

                                    e = document.createElement(namespace + "DatabaseType");
                                    e.appendChild(document.createTextNode(rdbmsType != null ? rdbmsType.getName() : ""));
                                    ccDetails.appendChild(e);
                                }
                            }
                        }
                    }
                }
                
                // Lists the tables, entities and structured types that use this domain, as the
                // template allows.
                createUsedInObjectsSection(document, namespace, domainDetails, currDomain);

                domCounter++;
            }
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during domains report generation " + e.getMessage(), e);
            return null;
        }
    }    
        
    /**
     * Builds the one-collection-type document: header, description and notes, properties, element
     * data type and usage, all directly under the root element. collectionTypes.get(0) must be a
     * CollectionType.
     */
    private Document gatherSingleCollectionTypeData(DesignPart model, StandardReportTemplate reportTemplate, List collectionTypes)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/collectiontype", "osdmSingleCollectionType:CollectionType");
            document.appendChild(rootElement);
            String namespace = "osdmSingleCollectionType:";
            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            
            //Collection Type
            CollectionType collectionType = (CollectionType) collectionTypes.get(0);
            // Recorded in the shared list, which createReport reset.
            currentObjectsList.add(collectionType);
            
            String dataType;
            Element e;
            
            // Written before the CTName element, so description and notes precede the properties
            // in the document.
            createDescriptionAndNotesSection(document, namespace, rootElement, collectionType);
            
            //Properties
                e = document.createElement(namespace + "CTName");
                e.appendChild(document.createTextNode(collectionType.getLongName()));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "EncodedName");
                e.appendChild(document.createTextNode(collectionType.getShortObjectID()));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTType");
                e.appendChild(document.createTextNode(collectionType.getType()));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTMaxElements");
                // The maximum element count is written as a plain integer.
                e.appendChild(document.createTextNode(Integer.valueOf(collectionType.getMaxElement()).toString()));
                rootElement.appendChild(e);


                dataType = "";
                String dataTypeKind = "";
                String domainName = "";
                // Only a domain or logical element type gets a type text; distinct, structured and
                // collection element types set just the kind and leave CTDataType empty.
                DesignObject dtType = collectionType.getDataType();
                Domain dom;
                LogicalDatatype lt;
                if (dtType instanceof Domain) {
                    dataTypeKind = "DOM";
                    dom = (Domain) dtType;
                    domainName = dom.getName();
                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    domainName = domainName.replace("Unknown", "");
                    domainName = domainName.replace("unknown", "");
                    domainName = domainName.replace("UNKNOWN", "");
                } else if (dtType instanceof LogicalDatatype) {
                    dataTypeKind = "LT";
                    lt = (LogicalDatatype) dtType;
                    // Size and precision come from the collection's element type rather than from
                    // the logical type itself.
                    dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                } else if (dtType instanceof DistinctType) {
                    dataTypeKind = "DT";
                } else if (dtType instanceof StructuredType) {
                    dataTypeKind = "ST";
                } else if (dtType instanceof CollectionType) {
                    dataTypeKind = "CT";
                }

                e = document.createElement(namespace + "CTDataType");
                e.appendChild(document.createTextNode(dataType));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTDataTypeKind");
                e.appendChild(document.createTextNode(dataTypeKind));
                rootElement.appendChild(e);

                e = document.createElement(namespace + "CTDomainName");
                e.appendChild(document.createTextNode(domainName));
                rootElement.appendChild(e);
                
                // Lists where the collection type is used, under the CT template flags.
                createUsedInObjectsSection(document, namespace, rootElement, collectionType);
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during single collection type report generation " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Builds the all-collection-types document: one CTDetails per type, in name order, with the
     * same content as the single layout. With no types passed, every collection type of the design
     * is used.
     */
    private Document gatherAllCollectionTypesData(DesignPart model, StandardReportTemplate reportTemplate, List collectionTypes)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/collectiontypes", "osdmAllCollectionTypes:CollectionTypes");
            document.appendChild(rootElement);
            String namespace = "osdmAllCollectionTypes:";
            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            
            Element ctCollection = document.createElement(namespace + "CTCollection");
            rootElement.appendChild(ctCollection);
            //Collection Types
            if(collectionTypes.size() > 0)
                currentObjectsList = collectionTypes;
            else {
                // Falls back to the whole set in the data types design.
                Iterator it0 = design.getDataTypesDesign().getCollectionTypeSet().iterator();
                while (it0.hasNext()) {
                    currentObjectsList.add(it0.next());
                }
            }
            
            CollectionType collectionType;
            Element ctDetails;
            String dataType;
            Element e;
            // A caller-supplied list is sorted in place, because it became the working list.
            Collections.sort(currentObjectsList, new ObjectsComparator());
            Iterator it = currentObjectsList.iterator();
            while (it.hasNext()) {
                collectionType = (CollectionType) it.next();
                ctDetails = document.createElement(namespace + "CTDetails");
                ctCollection.appendChild(ctDetails);
                
                createDescriptionAndNotesSection(document, namespace, ctDetails, collectionType);
                
                //Properties
                e = document.createElement(namespace + "CTName");
                e.appendChild(document.createTextNode(collectionType.getLongName()));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "EncodedName");
                e.appendChild(document.createTextNode(collectionType.getShortObjectID()));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTType");
                e.appendChild(document.createTextNode(collectionType.getType()));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTMaxElements");
                e.appendChild(document.createTextNode(Integer.valueOf(collectionType.getMaxElement()).toString()));
                ctDetails.appendChild(e);


                dataType = "";
                String dataTypeKind = "";
                String domainName = "";
                DesignObject dtType = collectionType.getDataType();
                Domain dom;
                LogicalDatatype lt;
                if (dtType instanceof Domain) {
                    dataTypeKind = "DOM";
                    dom = (Domain) dtType;
                    domainName = dom.getName();
                    dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                    domainName = domainName.replace("Unknown", "");
                    domainName = domainName.replace("unknown", "");
                    domainName = domainName.replace("UNKNOWN", "");
                } else if (dtType instanceof LogicalDatatype) {
                    dataTypeKind = "LT";
                    lt = (LogicalDatatype) dtType;
                    dataType = getSizePrecisionScale(collectionType.getElementType(), lt.getName());
                } else if (dtType instanceof DistinctType) {
                    dataTypeKind = "DT";
                } else if (dtType instanceof StructuredType) {
                    dataTypeKind = "ST";
                } else if (dtType instanceof CollectionType) {
                    dataTypeKind = "CT";
                }

                e = document.createElement(namespace + "CTDataType");
                e.appendChild(document.createTextNode(dataType));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTDataTypeKind");
                e.appendChild(document.createTextNode(dataTypeKind));
                ctDetails.appendChild(e);

                e = document.createElement(namespace + "CTDomainName");
                e.appendChild(document.createTextNode(domainName));
                ctDetails.appendChild(e);
                
                createUsedInObjectsSection(document, namespace, ctDetails, collectionType);
            }
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during all collection type report generation " + e.getMessage(), e);
            return null;
        }
    } 
    
    /**
     * Builds the one-structured-type document: header, type details and usage, under the
     * osdmSingleStructuredType prefix.
     */
    private Document gatherSingleStructuredTypeData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes)
    {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/structuredtype", "osdmSingleStructuredType:StructuredType");
            document.appendChild(rootElement);
            String namespace = "osdmSingleStructuredType:";
            
            //Header
            createHeaderSection(document, namespace, rootElement, model);
            
            //Structured Type
            StructuredType structuredType = (StructuredType) structuredTypes.get(0);
            
            // Either flag alone triggers suffix generation for every diagram of the model.
            if (reportTemplate.isUseDiagrams() || settings.isEmbedDiagramsInReports())
                generateDiagrams(model, null);
            
            // Recorded in the shared list before the details are built.
            currentObjectsList.add(structuredType);
            createSTDetailsSection(document, namespace, rootElement, structuredType);
            
            createUsedInObjectsSection(document, namespace, rootElement, structuredType);
                
            return document;
        } catch (Exception e) {
            LOGGER.error("Exception during single structured type report generation " + e.getMessage(), e);
            return null;
        }
    }
        
    
    /**
     * Appends a structured type's name, diagram suffix, encoded name, supertype, description,
     * diagrams, attributes, attribute comments and methods to baseElement, each part behind its
     * template flag. Exceptions are logged and baseElement is returned with whatever was appended.
     */
    private Element createSTDetailsSection(Document document,String namespace, Element baseElement, StructuredType structuredType ){
        try{
        	Element e = document.createElement(namespace+"STName");
        	e.appendChild(document.createTextNode(structuredType.getLongName()));
        	baseElement.appendChild(e);
        	// The suffix element comes between STName and EncodedSTName in the element order.
        	createDiagramSuffixElement(document,namespace,baseElement,structuredType);
        	e = document.createElement(namespace+"EncodedSTName");
        	e.appendChild(document.createTextNode(structuredType.getShortObjectID()));
        	baseElement.appendChild(e);
        	e = document.createElement(namespace+"STSuperType");
        	e.appendChild(document.createTextNode(structuredType.getParentType()!=null?structuredType.getParentType().getName():""));
        	baseElement.appendChild(e);
        	
                createDescriptionAndNotesSection(document,namespace,baseElement,structuredType);

                if(reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()){
                    addDiagramsElement(structuredType, document,namespace,baseElement);
                }
            
                // Attributes come from the type's own elements array.
                if(reportTemplate.isUseSTAttributes()){
                        //process all attributes of the current structured type
                        int attrCount=0;
                        Element attributesCollection = null;
                        Iterator atrributesIterator = Arrays.asList(structuredType.getElements()).iterator() ;
                        while (atrributesIterator.hasNext()){
                                TypeElement attribute = (TypeElement)atrributesIterator.next();
                                if (attrCount == 0){
                                        attributesCollection = document.createElement(namespace+"AttributesCollection");
                                        baseElement.appendChild(attributesCollection);
                                }
                                Element attributeDetails=document.createElement(namespace+"AttributeDetails");
                                attributesCollection.appendChild(attributeDetails);

                                e = document.createElement(namespace+"Sequence");
                                // The sequence is the attribute's 0-based position in its
                                // structured type plus one.
                                e.appendChild(document.createTextNode(Integer.valueOf(attribute.getStructuredType().getIndexOf(attribute)+1).toString()));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"AttributeName");
                                e.appendChild(document.createTextNode(attribute.getName()));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"M");
                                // Uses the attribute's mandatory flag directly, unlike columns,
                                // which derive M from nulls allowed.
                                e.appendChild(document.createTextNode(attribute.isMandatory()?"Y":""));
                                attributeDetails.appendChild(e);

                                String dataType = "";
                                String dataTypeKind = "";
                                String domainName = "";

                                // The kind is decided from the attribute's type object; only
                                // domains and logical types produce type text.
                                DesignObject dtType = attribute.getType();
                                if(dtType instanceof Domain){
                                        dataTypeKind = "DOM";
                                        Domain dom = attribute.getDomain();
                                        // The domain cell shows the type object's name, with any
                                        // "Unknown" spelling removed.
                                        domainName =  attribute.getType().getName();
                                        dataType = getSizePrecisionScale(dom,dom.getLogicalDatatype().getName());
                                        domainName = domainName.replace("Unknown", "");
                                        domainName = domainName.replace("unknown", "");
                                        domainName = domainName.replace("UNKNOWN", "");
                                }
                                else if(dtType instanceof LogicalDatatype){
                                        dataTypeKind = "LT";
                                        dataType = getSizePrecisionScale(attribute,attribute.getType().getName());
                                }
                                else if(dtType instanceof DistinctType){
                                        dataTypeKind = "DT";
                                }      
                                else if(dtType instanceof StructuredType){
                                        dataTypeKind = "ST";
                                } 
                                else if(dtType instanceof CollectionType){
                                        dataTypeKind = "CT";
                                }

                                e = document.createElement(namespace+"DataType");
                                e.appendChild(document.createTextNode(dataType));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"DataTypeKind");
                                e.appendChild(document.createTextNode(dataTypeKind));
                                attributeDetails.appendChild(e);

                                e = document.createElement(namespace+"DomainName");
                                e.appendChild(document.createTextNode(domainName));
                                attributeDetails.appendChild(e);
				
                                attrCount++;

                        }
                }
			
			
                // Comments are read from getAttributesList(), which may differ from the elements
                // array used above.
                if(reportTemplate.isUseSTAttributesComments()) {
                        int attributeCommentsCounter = 0;
                        Element attributesCommentsCollection = null;
                        String attributeDescription;
                        String attributeNotes;
                        Iterator atrributesIterator = structuredType.getAttributesList().iterator() ;
                        while (atrributesIterator.hasNext())
                        {
                                TypeElement attribute =  (TypeElement) atrributesIterator.next();
                                if(attribute.getComment()!=null && !attribute.getComment().equals(""))
                                        attributeDescription = attribute.getComment();
                                else 
                                        attributeDescription = attribute.getCommentInRDBMS(); 

                                attributeNotes = attribute.getNotes();

                                 // An attribute is listed only when its description or its notes
                                 // has text.
                                 if ( !((attributeDescription==null || attributeDescription.equals("")) && (attributeNotes==null || attributeNotes.equals("")))) {

                                        if (attributeCommentsCounter == 0){
                                                attributesCommentsCollection = document.createElement(namespace+"AttributesCommentsCollection");
                                                baseElement.appendChild(attributesCommentsCollection);
                                        }

                                        Element attributeCommentsDetails=document.createElement(namespace+"AttributeCommentsDetails");
                                        attributesCommentsCollection.appendChild(attributeCommentsDetails);

                                        e = document.createElement(namespace+"AttributeCommentsSequence");
                                        e.appendChild(document.createTextNode(Integer.valueOf(attribute.getStructuredType().getIndexOf(attribute)+1).toString()));
                                        attributeCommentsDetails.appendChild(e);

                                        e = document.createElement(namespace+"AttributeCommentsName");
                                        e.appendChild(document.createTextNode(attribute.getName()));
                                        attributeCommentsDetails.appendChild(e);

                                        if(attributeDescription!="" && attributeDescription!=null){
                                                Element columnDescriptionElement = document.createElement(namespace+"AttributeDescription");
                                                columnDescriptionElement.appendChild(document.createCDATASection(attributeDescription));
                                                attributeCommentsDetails.appendChild(columnDescriptionElement);                 
                                        }

                                        if(attributeNotes!="" && attributeNotes!=null){
                                                Element attributeNotesElement = document.createElement(namespace+"AttributeNotes");
                                                attributeNotesElement.appendChild(document.createCDATASection(attributeNotes));
                                                attributeCommentsDetails.appendChild(attributeNotesElement);
                                        }
                                        attributeCommentsCounter++;
                                }
                        }
                }		
                                     
                
                // Methods are numbered with a running counter starting at 1.
                if(reportTemplate.isUseSTMethods()){
                        //process all methods of the current structured type
                        int methodsCounter=0;
                        Element methodsCollection = null;
                        Iterator methodsIterator = structuredType.getMethodsList().iterator() ;
                        while (methodsIterator.hasNext()){
                                Method method = (Method)methodsIterator.next();
                                if (methodsCounter == 0){
                                        methodsCollection = document.createElement(namespace+"MethodsCollection");
                                        baseElement.appendChild(methodsCollection);
                                }
                                Element methodDetails=document.createElement(namespace+"MethodDetails");
                                methodsCollection.appendChild(methodDetails);

                                e = document.createElement(namespace+"MethodSequence");
                                e.appendChild(document.createTextNode(Integer.valueOf(methodsCounter+1).toString()));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodName");
                                e.appendChild(document.createTextNode(method.getName()));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodConstructor");
                                e.appendChild(document.createTextNode(method.isConstructor()?"Y":""));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodOverriding");
                                e.appendChild(document.createTextNode(method.isOverriding()?"Y":""));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodOverridenMethod");
                                // The overridden method's name, or empty when none is set.
                                e.appendChild(document.createTextNode(method.getOverridedMethod()!=null?method.getOverridedMethod().getName():""));
                                methodDetails.appendChild(e);

                                e = document.createElement(namespace+"MethodReturnValue");
                                // The return value's data type text, or empty when the method has
                                // no return value.
                                e.appendChild(document.createTextNode(method.getReturnValue()!=null?method.getReturnValue().getDataType():""));
                                methodDetails.appendChild(e);

                                //for each method process all parameters
                                int paramCounter = 0;
                                Element methodsParamsCollection = null;
                                // Parameters are nested inside their method, and the collection is
                                // created with the first parameter.
                                Iterator pIterator = method.getParameters().iterator() ;
                                while (pIterator.hasNext()){
                                        MethodParam param = (MethodParam)pIterator.next();
                                        if (paramCounter == 0){
                                                methodsParamsCollection = document.createElement(namespace+"MethodParametersCollection"); 
                                                methodDetails.appendChild(methodsParamsCollection);
                                        }

                                        Element methodParamsDetails = document.createElement(namespace+"MethodParameterDetails");
                                        methodsParamsCollection.appendChild(methodParamsDetails);


                                        e = document.createElement(namespace+"ParameterName");
                                        e.appendChild(document.createTextNode(param.getName()));
                                        methodParamsDetails.appendChild(e);

                                        e = document.createElement(namespace+"ParameterType");
                                        e.appendChild(document.createTextNode(param.getDataType()));
                                        methodParamsDetails.appendChild(e);

                                        paramCounter++;
                                }

                                methodsCounter++;
                        }
                }
        }catch(Exception e){
                LOGGER.error("Exception in report generation -- Create Structured Type Details Section : "+e.getMessage(),e);
        }
        return baseElement;
    }
    
    
    /**
     * Structure for the section
     * Tables collection 
     *       > List of tables
     * 		>> columns of those tables that use the object
     * Entities collection
     *       > List of entities
     * 		>> attributes that use the object
     * Structured types collection
     *       > List of structured types
     * 		>> attributes that use the object
     * 
     * @return Element baseElement with all tables, entities and structured types that use the object.
     */
    
	private Element createUsedInObjectsSection(Document document,String namespace, Element baseElement, DesignObject object ){
		Element e;
		// kind of use, compared with Column.getUse() and Attribute.getUse()
		short objectType = 0;
		DesignObject currentDesObj = null;
		String tableModelNameXMLTag  = "";
		String tableNameXMLTag  = "";
		String columnNameXMLTag = "";
		String entityNameXMLTag  = "";
		String attributeNameXMLTag  = "";
		String structuredTypeNameXMLTag  = "";
		String typeElementNameXMLTag  = "";
		
		boolean templateFlagTables = false;
		boolean templateFlagEntites = false;
		boolean templateFlagST = false;
		
		// Each supported kind sets the use code that columns and attributes are compared with, and
		// reads its own three template flags. An object of any other kind leaves all flags false,
		// and nothing is written.
		if (object instanceof Domain) {
			currentDesObj = (Domain) object;
			objectType = 0;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";
			
			// Domains read the domain flags for tables, entities and structured types.
			if (reportTemplate.isUseDomainUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseDomainUsedInEntities()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseDomainUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}

		}
		else if (object instanceof StructuredType) {
			currentDesObj = (StructuredType) object;
			objectType = 3;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";
			
			if (reportTemplate.isUseSTUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseSTUsedInEntities()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseSTUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}
			
		}
		else if (object instanceof CollectionType) {
			currentDesObj = (CollectionType) object;
			objectType = 4;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";

			if (reportTemplate.isUseCTUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseCTUsedInEntities()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseCTUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}
		}
		else if (object instanceof DistinctType) {
			currentDesObj = (DistinctType) object;
			objectType = 2;
			tableModelNameXMLTag  = "ModelName";
			tableNameXMLTag  = "TableName";
			columnNameXMLTag = "ColumnName";
			entityNameXMLTag  = "EntityName";
			attributeNameXMLTag  = "AttributeName";
			structuredTypeNameXMLTag  = "STName";
			typeElementNameXMLTag  = "AttributeName";
			
			if (reportTemplate.isUseDTUsedInTables()) { templateFlagTables = true; } else {templateFlagTables = false;}
			if (reportTemplate.isUseDTUsedInTables()) { templateFlagEntites = true; } else {templateFlagEntites = false;}
			if (reportTemplate.isUseDTUsedInStructuredTypes()) { templateFlagST = true; } else {templateFlagST = false;}

		}

		
		
		// Shared flag that makes each section element appear only when the first usage is found;
		// it is reset before the entity and structured-type sections.
		boolean create_header = true;
		//Tables collection section
		Element tablesCollection = null;
		
		
		//names already written and iterators over the design
		ArrayList modelUsedNames = new ArrayList();
		ArrayList tableUsedNames = new ArrayList();
		// The iterators cover every relational design, every entity and every structured type in
		// the whole design, not only the reported model.
		Iterator relationalDesignsIterator = design.getRelationalDesigns().iterator();
		Iterator allEntitiesIterator = design.getLogicalDesign().getEntitySet().iterator();
		Iterator stIterator = design.getDataTypesDesign().getStructuredTypeSet().iterator();
		
		// Tables section: every column of every table in every relational design is examined.
		if(templateFlagTables){
			while (relationalDesignsIterator.hasNext()){
				RelationalDesign rd = (RelationalDesign)relationalDesignsIterator.next();
				Iterator itAllTables = rd.getTableSet().iterator();
				while (itAllTables.hasNext()){
					Table table = (Table)itAllTables.next();
					Iterator itAllColumns = Arrays.asList(table.getElements()).iterator();
					while (itAllColumns.hasNext()){
						Column column = (Column)itAllColumns.next();
						// The cheap use-code test runs first; the reference comparison below then
						// confirms the column points at this very object.
						if(column.getUse() == objectType){
							DesignObject desObj = null;
							if(currentDesObj instanceof StructuredType)                   desObj = column.getStructuredType();
							else if(currentDesObj instanceof CollectionType)              desObj = column.getCollectionType();
							else if(currentDesObj instanceof DistinctType)                desObj = column.getDistinctType();
							else if(currentDesObj instanceof Domain)                      desObj = column.getDomain();

							// Objects are compared by reference, so only the same model object
							// counts as a usage, not one that merely has the same name.
							if(currentDesObj == desObj){
								//If we have at least one usage we'll create the section header
								if (create_header){
									//create section
									tablesCollection = document.createElement(namespace+"TablesCollection");
									baseElement.appendChild(tablesCollection);
									create_header = false;
								}


								// The model name shows only on its first row in the section: two
								// matching columns of EMP in model Rel1 give ("Rel1","EMP","A")
								// and ("","","B").
								boolean modelNameUsed = false;
								String cName = rd.getName();
								Iterator itNames =  modelUsedNames.iterator();
								while (itNames.hasNext()){
									String name = (String)itNames.next();
									if (name.equals (cName)){
										modelNameUsed = true;
										break;
									}

								}
								if(!modelNameUsed){
									//add new used name
									modelUsedNames.add(cName);
								}


								// The table long name is suppressed the same way, across the whole
								// section.
								boolean tableNameUsed = false;
								String tName = table.getLongName();
								Iterator itTNames =  tableUsedNames.iterator();
								while (itTNames.hasNext()){
									String name = (String)itTNames.next();
									if (name.equals (tName)){
										tableNameUsed = true;
										break;
									}

								}
								if(!tableNameUsed){
									//add new used name
									tableUsedNames.add(tName);
								}

								Element tableDetails=document.createElement(namespace+"TableDetails");
								tablesCollection.appendChild(tableDetails);

								e = document.createElement(namespace+tableModelNameXMLTag);
								e.appendChild(document.createTextNode(modelNameUsed?"":rd.getName()));
								tableDetails.appendChild(e);

								e = document.createElement(namespace+tableNameXMLTag);
								e.appendChild(document.createTextNode(!tableNameUsed?table.getLongName():""));
								tableDetails.appendChild(e);

								e = document.createElement(namespace+columnNameXMLTag);
								e.appendChild(document.createTextNode(column.getName()));
								tableDetails.appendChild(e);

							}
						}
					}
				}
			}

			
		}
		
		
		// Entities section: attributes are matched like columns, and the entity name shows only on
		// its first row.
		if(templateFlagEntites){
			//***Entity collection
			create_header = true;
			//Entities collection section
			Element entitiesCollection = null;

			ArrayList entityUsedNames = new ArrayList();
			while (allEntitiesIterator.hasNext()){
				Entity entity = (Entity)allEntitiesIterator.next();
				Iterator itAllAttributes = Arrays.asList(entity.getElements()).iterator();
				while (itAllAttributes.hasNext()){
					Attribute attribute = (Attribute)itAllAttributes.next();
					if(attribute.getUse() == objectType){
						DesignObject desObj = null;
						if(currentDesObj instanceof StructuredType)                   desObj = attribute.getStructuredType();
						else if(currentDesObj instanceof CollectionType)              desObj = attribute.getCollectionType();
						else if(currentDesObj instanceof DistinctType)                desObj = attribute.getDistinctType();
						else if(currentDesObj instanceof Domain)                      desObj = attribute.getDomain();

						if(currentDesObj == desObj){

							//If we have at least one usage we'll create the section header
							if (create_header){
								//create section
								entitiesCollection = document.createElement(namespace+"EntitiesCollection");
								baseElement.appendChild(entitiesCollection);
								create_header = false;
							}


							boolean entityNameUsed = false;
							String eName = entity.getName();
							Iterator itENames =  entityUsedNames.iterator();
							while (itENames.hasNext()){
								String name = (String)itENames.next();
								if (name.equals (eName)){
									entityNameUsed = true;
									break;
								}

							}
							if(!entityNameUsed){
								//add new used name
								entityUsedNames.add(eName);
							}

							Element entityDetails=document.createElement(namespace+"EntityDetails");
							entitiesCollection.appendChild(entityDetails);

							e = document.createElement(namespace+entityNameXMLTag);
							e.appendChild(document.createTextNode(!entityNameUsed?entity.getName():""));
							entityDetails.appendChild(e);

							e = document.createElement(namespace+attributeNameXMLTag);
							e.appendChild(document.createTextNode(attribute.getName()));
							entityDetails.appendChild(e);
						}
					}
				}
			}
		}
		
		// Structured types section: attribute types are compared by reference without a use-code
		// filter, so any attribute typed with this object matches.
		if(templateFlagST){
			//***Structured type collection
			create_header = true;
			//Structured types collection section
			Element stCollection = null;

			ArrayList stUsedNames = new ArrayList();
			while (stIterator.hasNext()){
				StructuredType st = (StructuredType)stIterator.next();
				Iterator itAllAttributes = Arrays.asList(st.getElements()).iterator();
				while (itAllAttributes.hasNext()){
					TypeElement attribute = (TypeElement)itAllAttributes.next();
					DesignObject desObj = attribute.getType();

					if(currentDesObj == desObj){

						//If we have at least one usage we'll create the section header
						if (create_header){
							//create section
							stCollection = document.createElement(namespace+"STCollection");
							baseElement.appendChild(stCollection);
							create_header = false;
						}

										
						boolean stNameUsed = false;
						String eName = st.getName();
						Iterator itENames =  stUsedNames.iterator();
						while (itENames.hasNext()){
							String name = (String)itENames.next();
							if (name.equals (eName)){
								stNameUsed = true;
								break;
							}

						}
						if(!stNameUsed){
							//add new used name
							stUsedNames.add(eName);
						}

						Element stDetails=document.createElement(namespace+"STDetails");
						stCollection.appendChild(stDetails);

						e = document.createElement(namespace+structuredTypeNameXMLTag);
						e.appendChild(document.createTextNode(!stNameUsed?st.getName():""));
						stDetails.appendChild(e);

						e = document.createElement(namespace+typeElementNameXMLTag);
						e.appendChild(document.createTextNode(attribute.getName()));
						stDetails.appendChild(e);
					}
				}
			}
		}
		
		// Returns baseElement with zero to three collections appended.
		return baseElement;
		
	}
   /**
    * Builds the all-structured-types document: one STDetails per type in name order, each with the
    * details section and the usage section. With no types passed, every structured type of the
    * design is used.
    */
   private Document gatherAllStructuredTypesData(DesignPart model, StandardReportTemplate reportTemplate, List structuredTypes) {
           
            Document document = null;
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();

                //<StructuredTypes>
                document = builder.newDocument();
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
                    for (Iterator it = design.getDataTypesDesign().getStructuredTypeSet().iterator(); it.hasNext(); ) {
                        currentObjectsList.add(it.next());
                    }
                }

                // Name order of the working list fixes the order of the STDetails blocks.
                Collections.sort(currentObjectsList, new ObjectsComparator());
                
                for (Iterator it = currentObjectsList.iterator(); it.hasNext(); ) {
                    StructuredType structuredType = (StructuredType)it.next();
                    Element stDetails = document.createElement(namespace + "STDetails");
                    stCollection.appendChild(stDetails);

                    // Details first, then usage, inside the same STDetails element.
                    createSTDetailsSection(document,namespace,stDetails,structuredType);
                    createUsedInObjectsSection(document,namespace,stDetails,structuredType);
                }
            } catch(Exception e) {
                LOGGER.error("Exception during all structured types report generation " + e.getMessage(), e);
                return null;
            }
            return document;
        }

        /**
         * Builds the one-distinct-type document with name, encoded name, logical type, size,
         * precision, scale, description and usage. distinctTypes.get(0) must be a DistinctType.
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
                  currentObjectsList.add(distinctType);
                  Element e = document.createElement(namespace + "DTName");
                  e.appendChild(document.createTextNode(distinctType.getLongName()));
                  rootElement.appendChild(e);

                  e = document.createElement(namespace + "EncodedName");
                  e.appendChild(document.createTextNode(distinctType.getShortObjectID()));
                  rootElement.appendChild(e);
                
                  e = document.createElement(namespace + "DTLogicalType");
                  e.appendChild(document.createTextNode(distinctType.getLogicalDataType().getName()));
                  rootElement.appendChild(e);
                  
                  e = document.createElement(namespace + "DTSize");
                  // A null, empty or "0" size is shown as an empty cell.
                  String sz = distinctType.getSize();
                  if(sz != null)
                      e.appendChild(document.createTextNode((sz.equals("") || sz.equals("0"))?"":distinctType.getSize()));
                  else
                      e.appendChild(document.createTextNode(""));
                  rootElement.appendChild(e);
                
                  e = document.createElement(namespace + "DTPrecision");
                  // Precision and scale appear only when greater than zero: precision 10 with
                  // scale 0 shows "10" and "".
                  int p = distinctType.getPrecision();
                  e.appendChild(document.createTextNode(p>0? Integer.valueOf(distinctType.getPrecision()).toString():""));
                  rootElement.appendChild(e);
                  
                  e = document.createElement(namespace + "DTScale");
                  int s = distinctType.getScale();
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
         * Builds the all-distinct-types document, one DTDetails per type in name order, with the
         * same fields as the single layout. With no types passed, every distinct type of the
         * design is used.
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
                    for (Iterator it = design.getDataTypesDesign().getDistinctTypeSet().iterator(); it.hasNext(); ) {
                        currentObjectsList.add(it.next());
                    }
                }

                // A caller-supplied list is sorted in place.
                Collections.sort(currentObjectsList, new ObjectsComparator());

                //<DTDetails>
                for (Iterator it = currentObjectsList.iterator(); it.hasNext(); ) {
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
         * Builds the one-view document. views.get(0) must be a TableView. When the template and
         * settings both allow diagrams, suffixes are generated and the diagram list is written
         * before the view details.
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
                // The diagram collection is added directly under the root element, ahead of
                // ViewName.
                if(reportTemplate.isUseDiagrams() && settings.isEmbedDiagramsInReports()) { 
                    generateDiagrams(null, view);
                    addDiagramsElement(view, document, namespace, rootElement);
                }
                currentObjectsList.add(view);
                createTableDetailsSection(document, namespace, rootElement, view);
            } catch(Exception e) {
                LOGGER.error("Exception during single table view report generation " + e.getMessage(), e);
                return null;
            }
            return document;
        }

        /**
         * Builds the one-entity-view document. views.get(0) must be an EntityView.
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
                // Either flag alone triggers suffix generation for the diagrams that show this
                // view.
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

    /**
     * Builds the combined tables-and-views document. It writes its own header, a TablesCollection
     * and a TablesViewsCollection, and the detail blocks inline rather than through
     * createTableDetailsSection. addTables and addViews decide which kinds appear. With nothing
     * passed, every table and view of the RelationalDesign model is used.
     */
    private Document gatherAllTablesAndViewsData(DesignPart model, StandardReportTemplate reportTemplate,
            List tablesAndViews) {

        Document document = null;

        try {

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Unlike the other builders this factory is not namespace-aware; the root element
            // still gets its namespace URI through createElementNS.
            builderFactory.setNamespaceAware(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            document = builder.newDocument();

            Element rootElement = document.createElementNS("http://reports.example/datamodeler/reports/tablesandviews",
                    "osdmAllTablesAndViews:TablesAndViews");
            document.appendChild(rootElement);

            String namespace = "osdmAllTablesAndViews:";

            // Same header elements and order as createHeaderSection, written inline.
            Element rCaption = document.createElement(namespace + "ReportCaption");
            rCaption.appendChild(document.createTextNode(reportCaption));
            rootElement.appendChild(rCaption);

            Element rCompanyName = document.createElement(namespace + "CompanyName");
            rCompanyName.appendChild(document.createTextNode(settings.getReportsCompanyName()));
            rootElement.appendChild(rCompanyName);

            Element usePageBreaks = document.createElement(namespace + "UsePageBreaks");
            usePageBreaks.appendChild(document.createTextNode((settings.isUsePageBreaksInReports()) ? "true" : "false"));
            rootElement.appendChild(usePageBreaks);

            Element e = null;

            if (model != null) {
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

            // Both collections are always present, even when one of them ends up empty.
            Element tablesCollection = document.createElement(namespace + "TablesCollection");
            rootElement.appendChild(tablesCollection);
            Element viewsCollection = document.createElement(namespace + "TablesViewsCollection");
            rootElement.appendChild(viewsCollection);

            // A local list, so the field currentObjectsList is untouched. With no selection,
            // tables come first, then views, before sorting mixes them by name.
            List currentObjectsList = new ArrayList();
            if (tablesAndViews.size() != 0) {
                currentObjectsList = tablesAndViews;
            } else {
                // Create the objects list
                Iterator tableSetIterator = ((RelationalDesign) model).getTableSet().iterator();
                while (tableSetIterator.hasNext()) {
                    currentObjectsList.add(tableSetIterator.next());
                }

                tableSetIterator = ((RelationalDesign) model).getTableViewSet().iterator();
                while (tableSetIterator.hasNext()) {
                    currentObjectsList.add(tableSetIterator.next());
                }
            }
            Collections.sort(currentObjectsList, new ObjectsComparator());

            Iterator it = currentObjectsList.iterator();
            while (it.hasNext()) {
                Object dObj = it.next();
                // addTables and addViews are unboxed here, so both parameters must have been
                // given.
                if (dObj instanceof Table && addTables) {
                    Table table = (Table) dObj;
                    Element tableDetails = document.createElement(namespace + "TableDetails");

                    tablesCollection.appendChild(tableDetails);

                    e = document.createElement(namespace + "TableName");
                    e.appendChild(document.createTextNode(table.getLongName()));
                    tableDetails.appendChild(e);

                    e = document.createElement(namespace + "EncodedTableName");
                    e.appendChild(document.createTextNode(table.getShortObjectID()));
                    tableDetails.appendChild(e);

                    e = document.createElement(namespace + "ObjectTypeName");
                    e.appendChild(document.createTextNode(table.getBasedOnStructuredType() != null ? table
                            .getBasedOnStructuredType().getName() : ""));
                    tableDetails.appendChild(e);

                    String description = "";
                    if ((table.getComment() != null) && (!table.getComment().equals(""))) {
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
                    e.appendChild(document.createTextNode(table.isOnPrebuiltTable() ? "Yes" : ""));
                    tableDetails.appendChild(e);

                    if (table.getUserDefinedSQL() != null) {
                        e = document.createElement(namespace + "MVQuery");
                        e.appendChild(document.createCDATASection(table.getUserDefinedSQL()));
                        tableDetails.appendChild(e);
                    }

                    if (reportTemplate.isUseTableColumns()) {

                        int columnsCounter = 0;
                        Element columnsCollection = null;

                        for (Iterator itColumns = Arrays.asList(table.getElements()).iterator(); itColumns.hasNext();) {
                            Column column = (Column) itColumns.next();
                            if (columnsCounter == 0) {
                                columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                tableDetails.appendChild(columnsCollection);
                            }

                            Element columnDetails = document.createElement(namespace + "ColumnDetails");
                            columnsCollection.appendChild(columnDetails);

                            e = document.createElement(namespace + "Sequence");
                            e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1)
                                    .toString()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "ColumnName");
                            e.appendChild(document.createTextNode(column.getName()));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "PK");
                            e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "FK");
                            // As in the all-tables report, "F" also marks columns of unresolved
                            // foreign keys.
                            String fk = column.isFKElement() || column.isPartOfUnresolvedFK(table) ? "F" : "";
                            e.appendChild(document.createTextNode(fk));
                            columnDetails.appendChild(e);

                            e = document.createElement(namespace + "M");
                            e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                            columnDetails.appendChild(e);

                            // This layout writes no DataTypeKind or DomainName; for use code 1 it
                            // shows the native data type instead of the logical one.
                            String dataType = "";
                            String domainName = "";
                            // 0 domain, 1 native type, 2 distinct type, 3 structured type, 4 collection type
                            switch (column.getUse()) {
                            case 0:
                                Domain dom = column.getDomain();
                                domainName = dom.getName();
                                dataType = getSizePrecisionScale(dom, dom.getLogicalDatatype().getName());
                                domainName = domainName.replace("Unknown", "");
                                domainName = domainName.replace("unknown", "");
                                domainName = domainName.replace("UNKNOWN", "");
                                break;
                            case 1:
                                // The native type text is used as given, without the size,
                                // precision and scale formatting.
                                dataType = column.getNativeDataType();
                                break;
                            case 2:
                                dataType = column.getDistinctType().getName();
                                break;
                            case 3:
                                dataType = column.getStructuredType().getName();
                                break;
                            case 4:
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
                            String personalInfo = (column.isContainsPII() == null) ? "" : column
                                    .isContainsPII().booleanValue() ? "Y" : "";
                            String sensitiveInfo = (column.isContainsSensitiveInformation() == null) ? "" : column
                                    .isContainsSensitiveInformation().booleanValue() ? "Y" : "";
                            String maskInfo = column.getMaskingType();
                            // A missing masking type counts as empty, so "Y","","" gives "Y//",
                            // which becomes "Y".
                            if (maskInfo == null) {
                                maskInfo = "";
                            }
                            security = personalInfo + "/" + sensitiveInfo + "/" + maskInfo;
                            security = security.replace("//", "");

                            e = document.createElement(namespace + "Security");
                            e.appendChild(document.createTextNode(security));
                            columnDetails.appendChild(e);

                            // The column description is written inside the column row, with the
                            // RDBMS comment as fallback.
                            String columnDescription = "";
                            if ((column.getComment() != null) && (!column.getComment().equals(""))) {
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

                    // The index rows follow the same rules as in createTableDetailsSection:
                    // expression indexes get one blank row, and names are suppressed on repeated
                    // rows.
                    if (reportTemplate.isUseTableIndexes()) {

                        int indesexCounter = 0;
                        Map usedNames = new HashMap();
                        Element indesexCollection = null;

                        for (Iterator itIndexes = table.getKeySet().iterator(); itIndexes.hasNext();) {
                            Index index = (Index) itIndexes.next();

                            if (!index.isFK()) {
                                if (indesexCounter == 0) {
                                    indesexCollection = document.createElement(namespace + "IndexesCollection");
                                    tableDetails.appendChild(indesexCollection);
                                }

                                Iterator itIdxColumns = null;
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
                                    // The same test as in createTableDetailsSection, written the
                                    // other way round: "Y" whenever the expression is not "".
                                    e.appendChild(document.createTextNode("".equalsIgnoreCase(index.getIndexExpression()) ? "" : "Y"));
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

                    // Table-level constraints first; the ConstraintsCollection is created with the
                    // first of them.
                    if (reportTemplate.isUseTableConstraints()) {

                        int constraintsCounter = 0;
                        Element constraintsCollection = null;
                        Element tableLevelConstraintsCollection = null;

                        for (Iterator itTConstraints = table.getCheckConstraints().iterator(); itTConstraints.hasNext();) {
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
                            e.appendChild(document.createTextNode((constraintsCounter == 0) ? "Table Level" : ""));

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

                        for (Iterator columnsIterator = Arrays.asList(table.getElements()).iterator(); columnsIterator.hasNext();) {
                            Column column = (Column) columnsIterator.next();

                            if (column.getAVTs().size() > 0 || column.getValueList() != null || column.getCheck() != null) {

                                // When there are no table-level constraints, the first qualifying
                                // column creates the ConstraintsCollection.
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
                                e
                                        .appendChild(document.createTextNode((columnConstraintsCounter == 0) ? "Column Level"
                                                : ""));
                                constraintDetails.appendChild(e);

                                e = document.createElement(namespace + "ALCConstraintName");
                                e.appendChild(document.createTextNode(column.getName() + constraintName));
                                constraintDetails.appendChild(e);

                                Element rangesCollection = null;

                                int rgCounter = 0;
                                // The range counter advances in the for header, so only the first
                                // range creates RangesCollection.
                                for (Iterator itRanges = column.getAVTs().iterator(); itRanges.hasNext(); rgCounter++) {
                                    AVT avt = (AVT) itRanges.next();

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
                                }

                                Element vlCollection = null;
                                int vlCounter = 0;
                                if (column.getValueList() != null) {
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

                                        if (text != null && !text.trim().equalsIgnoreCase("")) {

                                            Element ccDetails = document.createElement(namespace + "CheckConstraintDetails");
                                            ccCollection.appendChild(ccDetails);

                                            Element ccText = document.createElement(namespace + "CheckConstraintText");
                                            ccText.appendChild(document.createCDATASection(text));
                                            ccDetails.appendChild(ccText);

                                            e = document.createElement(namespace + "DatabaseType");
                                            e.appendChild(document.createTextNode((rdbmsType != null) ? rdbmsType.getName()
                                                    : ""));
                                            ccDetails.appendChild(e);
                                        }
                                    }

                                }

                                columnConstraintsCounter++;
                            }
                        }
                    }

                    // Foreign keys are delegated to the shared helpers, which write FKColumnName
                    // rather than the FKReferringColumnName used in createTableDetailsSection.
                    if (reportTemplate.isUseTableFKReferringTo()) {
                        processFKeysReferTo(table, document, tableDetails, namespace);
                    }

                    if (reportTemplate.isUseTableFKReferredFrom()) {
                        processFKeysReferFrom(table, document, tableDetails, namespace);
                    }
                } else {
                    // Views are written only when addViews is set; objects of other types are
                    // skipped.
                    if (dObj instanceof TableView && addViews) {
                        TableView view = (TableView) dObj;
                        Element tableDetails = document.createElement(namespace + "TableViewDetails");

                        viewsCollection.appendChild(tableDetails);

                        e = document.createElement(namespace + "ViewName");
                        e.appendChild(document.createTextNode(view.getLongName()));
                        tableDetails.appendChild(e);

                        e = document.createElement(namespace + "EncodedViewName");
                        e.appendChild(document.createTextNode(view.getShortObjectID()));
                        tableDetails.appendChild(e);

                        // The SELECT statement is included when settings ask for it, before the
                        // structured-type name.
                        if (settings.isIncludeSelectStatementInViewReport()) {
                            e = document.createElement(namespace + "SelectStatement");
                            e.appendChild(document.createCDATASection(view.getUserDefinedSQL()));
                            tableDetails.appendChild(e);
                        }

                        if (view.isBST()) {
                            e = document.createElement(namespace + "StructuredTypeName");
                            e.appendChild(document.createTextNode(view.getBasedOnStructuredTypeName()));
                            rootElement.appendChild(e);
                        }

                        if (reportTemplate.isUseTableColumns()) {

                            int columnsCounter = 0;
                            Element columnsCollection = null;

                            int seq = 0;
                            // View elements must all be ColumnView here, and the sequence counts
                            // from 1.
                            for (Iterator itColumns = Arrays.asList(view.getElements()).iterator(); itColumns.hasNext();) {
                                seq++;
                                ColumnView column = (ColumnView) itColumns.next();

                                if (columnsCounter == 0) {
                                    columnsCollection = document.createElement(namespace + "ColumnsCollection");
                                    tableDetails.appendChild(columnsCollection);
                                }

                                Element columnDetails = document.createElement(namespace + "ColumnDetails");
                                columnsCollection.appendChild(columnDetails);

                                e = document.createElement(namespace + "Sequence");
                                e.appendChild(document.createTextNode(Integer.valueOf(seq).toString()));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "ColumnName");
                                e.appendChild(document.createTextNode(column.getName()));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "PK");
                                e.appendChild(document.createTextNode(column.isPKElement() ? "P" : ""));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "FK");
                                String fk = column.isFKElement() || column.isPartOfUnresolvedFK(view) ? "F" : "";
                                e.appendChild(document.createTextNode(fk));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "M");
                                e.appendChild(document.createTextNode(column.getNullsAllowed() ? "" : "Y"));
                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "DataType");
                                e.appendChild(document.createTextNode(column.getDataTypeString()));
                                columnDetails.appendChild(e);

                                columnDetails.appendChild(e);

                                e = document.createElement(namespace + "PreferredAbbreviation");
                                e.appendChild(document.createTextNode(column.getAbbreviation()));
                                columnDetails.appendChild(e);

                                columnsCounter++;
                            }
                        }

                        // Comment rows number view columns by their container position plus one,
                        // not by the running counter used above.
                        if (reportTemplate.isUseTableColumnsComments()) {
                            int columnsCommentsCounter = 0;
                            Element columnsCommentsCollection = null;

                            for (Iterator itColumns = Arrays.asList(view.getElements()).iterator(); itColumns.hasNext();) {
                                ColumnView column = (ColumnView) itColumns.next();

                                String columnDescription = "";

                                if ((column.getComment() != null) && (!column.getComment().equals(""))) {
                                    columnDescription = column.getComment();
                                } else {
                                    columnDescription = column.getCommentInRDBMS();
                                }

                                String columnNotes = column.getNotes();

                                if ((columnDescription != null && !columnDescription.equals(""))
                                        || (columnNotes != null && !columnNotes.equals(""))) {

                                    if (columnsCommentsCounter == 0) {
                                        columnsCommentsCollection = document.createElement(namespace + "ColumnsCommentsCollection");
                                        tableDetails.appendChild(columnsCommentsCollection);
                                    }
                                    Element columnCommentsDetails = document.createElement(namespace + "ColumnCommentsDetails");
                                    columnsCommentsCollection.appendChild(columnCommentsDetails);

                                    e = document.createElement(namespace + "ColumnCommentsSequence");
                                    e.appendChild(document.createTextNode(Integer.valueOf(column.getContainer().getIndexOf(column) + 1)
                                            .toString()));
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

                        if (reportTemplate.isUseTableFKReferringTo()) {
                            processFKeysReferTo(view, document, tableDetails, namespace);
                        }

                        if (reportTemplate.isUseTableFKReferredFrom()) {
                            processFKeysReferFrom(view, document, tableDetails, namespace);
                        }

                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // A builder configuration failure is logged and document is returned, still null.
            LOGGER.error("Exception during all tables and views report generation " + e);
        } catch (Exception e) {
            LOGGER.error("Exception during all tables and views report generation " + e.getMessage(), e);
            return null;
        }

        return document;

    }
    
    /**
     * Builds the all-relational-views document: header, subview section, then one TableViewDetails
     * per view in name order, with content from createTableDetailsSection. With no views passed,
     * every view of the RelationalDesign model is used.
     */
    private Document gatherAllTablesViewsData(final DesignPart model,  StandardReportTemplate reportTemplate, HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap, List views) {
        Document document = null;
        try {
            DocumentBuilderFactory builderFactory =  DocumentBuilderFactory.newInstance();
            builderFactory.setNamespaceAware(true);
            final DocumentBuilder builder = builderFactory.newDocumentBuilder();

            // create the root element node
            document = builder.newDocument();
            Element rootElement = document.createElementNS("http://oracle.com/datamodeler/reports/tablesviews", "osdmAllTablesViews:TablesViews");
            document.appendChild(rootElement);
            String namespace = "osdmAllTablesViews:";

            createHeaderSection(document, namespace, rootElement, model);

            createSubviewsSection(document, namespace, rootElement, subViewsMap, model, views);

            Element viewsCollection = document.createElement(namespace + "TablesViewsCollection");
            rootElement.appendChild(viewsCollection);

            TableView view;
            Element tableViewDetails;

            // A caller-supplied list becomes the working field and is sorted in place.
            if (views.size() != 0) {
                currentObjectsList = views;
            } else {
                for (Iterator it = ((RelationalDesign)model).getTableViewSet().iterator(); it.hasNext();) {
                    currentObjectsList.add(it.next());
                }
            }

            Collections.sort(currentObjectsList, new ObjectsComparator());

            for (Iterator it = currentObjectsList.iterator(); it.hasNext();) {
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
     * Builds the all-entity-views document: header, subview section, then one EntityViewDetails
     * per view in name order, with content from createEntityDetailsSection. With no views passed,
     * every entity view of the LogicalDesign model is used.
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
            // The fallback adds to the list that createReport reset.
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
     * Builds the search-results document from a custom template. Each template section becomes a
     * numbered header section with column names and widths. Each result object gets a v0 long
     * name, values v1 and up for its class's properties, and numbered sub-sections for deeper
     * template levels. Unlike the gather methods, an exception still returns the partly built
     * document after logging.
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

            // extraParams must hold a Boolean under "show" and a String under "pattern";
            // showFilter decides whether the filter line is written.
            boolean showFilter = ((Boolean)extraParams.get("show")).booleanValue();

            Element objShowFilter = document.createElement(namespace + "showFilter");
            objShowFilter.appendChild(document.createTextNode(((Boolean)extraParams.get("show")).toString()));
            rootElement.appendChild(objShowFilter);

            Element objPattern = document.createElement(namespace + "pattern");
            objPattern.appendChild(document.createTextNode(((String)extraParams.get("pattern"))));
            rootElement.appendChild(objPattern);

            if (showFilter) {
                Element objFilter = document.createElement(namespace + "filter");
                // The filter line is the search set's type name, a space and the model name, so
                // model must be non-null when show is true.
                objFilter.appendChild(document.createTextNode(((SearchSet)extraParams.get("filterObject")).getTypeName() + " " + model.getName()));
                rootElement.appendChild(objFilter);
            }

            // The tw element gets "100%" once for each level-0 section, appended as text below.
            Element tableWidth = document.createElement(namespace + "tw");
            rootElement.appendChild(tableWidth);
            Element isML = document.createElement(namespace + "multiLevel");
            boolean ml = false;
            // crt must not be null. multiLevel is true only for a named template with two or more
            // sections.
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
            // Sections deeper than level 0 are kept here and become per-object sub-sections later.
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

            // Sections are visited in template order, and sCounter numbers them from 0.
            for (Iterator it = crt.getReportSections().iterator(); it.hasNext();) {
                rs = (ReportSection)it.next();

                if (rs.getLevel() > 0) {
                    usedSections.add(rs);
                }

                // @FIXME - right now we support only 30 sections
                if (sCounter <= 30) {
                    // Header sections are named section0, section1 and so on up to section30, so
                    // at most 31 are written; later ones still register their properties below.
                    section = document.createElement(namespace + "section" + sCounter);
                    section.setAttribute("name", rs.getCustomName());
                    section.setAttribute("tw", "100%");
                    sections.appendChild(section);

                    columnsCount = colsWithZeroLength = 0;
                    percentageUsed = 0;
                    double sizeForZeroLengthColumns = 0.0;
                    // First pass: count the columns and add up the explicit widths; a width of 0
                    // means the column takes a share of what is left.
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
                            // The remainder is split evenly among the zero-width columns: widths
                            // 20, 0, 0 and 40 leave 40, so each zero column gets 20.0. With every
                            // width 0, four columns get 25.0 each.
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


                    // Second pass: record the property names and write up to 30 column
                    // descriptors, named c1 to c30.
                    HashMap<String, Integer> columnsOrderMap = new HashMap<String, Integer>();
                    int cCounter = 0;
                    propertiesList = new ArrayList();
                    for (Iterator it1 = rs.getReportColumns().iterator(); it1.hasNext();) {
                        rc = (ReportColumn)it1.next();
                        propertiesList.add(rc.getPropertyName());
                        cCounter++;
                        // @FIXME - right now we support only 30 columns
                        if (cCounter <= 30) {
                            // Each column holds a show flag that is always true, the property
                            // name, the custom heading and the width.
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
                            // Double.toString plus "%" gives text such as "20.0%".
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
                            if (!rc.getColumnOrder().equals("")) {
                                columnsOrderMap.put("c" + cCounter, Integer.parseInt(rc.getColumnOrder()));
                            }
                        }
                    }
                }
                // The property list is stored per element class; a later section for the same
                // class replaces an earlier one.
                usedPropertiesMap.put(rs.getElementClass(), propertiesList);
                sCounter++;
            }

            // Top-level results are sorted by the columns of the first template section, so the
            // template must have at least one section.
            Collections.sort(objects, this.new PropertiesComparator(objects, ((ReportSection)crt.getReportSections().get(0)).getReportColumns()));

            for (Iterator it = objects.iterator(); it.hasNext();) {
                SearchResultObject ro = (SearchResultObject)it.next();
                ModelIDObject obj = (ModelIDObject)ro.getObj();
                String objName = obj.getLongName();
                // The class description supplies searchable property getters for this object's
                // class.
                cd = metaDataManager.getClassDescription(obj.getClass().getName());
                Element baseObject = document.createElement(namespace + "object");
                objectsCollection.appendChild(baseObject);

                Element values = document.createElement(namespace + "values");
                baseObject.appendChild(values);
                Element elValue = document.createElement(namespace + "v0");
                elValue.appendChild(document.createTextNode(objName));
                values.appendChild(elValue);

                int vCounter = 0;
                // Every result's class must have a section in usedPropertiesMap; otherwise the
                // null list throws and the remaining objects are not written.
                List usedProperties = usedPropertiesMap.get(obj.getClass());

                for (Iterator it1 = usedProperties.iterator(); it1.hasNext();) {
                    String propertyName = (String)it1.next();
                    vCounter++;
                    elValue = document.createElement(namespace + "v" + vCounter);
                    values.appendChild(elValue);
                    String value = "";

                    // A property with a searchable getter is read reflectively; otherwise the
                    // object's generic getProperty is used.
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

                // Sub-sections are numbered from 1, counting only sections deeper than level 0.
                sCounter = 0;
                for (Iterator it1 = usedSections.iterator(); it1.hasNext();) {
                    rs = (ReportSection)it1.next();
                    sCounter++;

                    // @FIXME - right now we support only 30 sections
                    if (sCounter <= 30) {
                        // Per object, each deeper section is named section1, section2 and so on,
                        // up to section30.
                        section = document.createElement(namespace + "section" + sCounter);
                        section.setAttribute("tw", "100%");
                        baseObject.appendChild(section);
                        Collection col;
                        List itemsList;
                        pd = null;
                        method = null;
                        // The section type decides where the getter comes from: a collection
                        // description, a read-only property description, or a searchable property
                        // of a class description.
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
                        // The getter's result is turned into a sorted list when it is a Collection
                        // or an ElementSet; any other result leaves the sub-section empty.
                        if (method != null) {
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

                                // Each item gets values v1 and up, in template column order; items
                                // without a searchable getter must be DesignObjects.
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
                                        DesignObject o = (DesignObject)rObj;
                                        value = o.getProperty(rc.getPropertyName());
                                    }
                                    elValue.appendChild(document.createTextNode(value));
                                }
                            }
                        }
                    }
                }
                // Every object ends with an empty section element that carries only the width
                // attribute.
                section = document.createElement(namespace + "section");
                section.setAttribute("tw", "100%");
                baseObject.appendChild(section);
            }
        } catch (Exception e) {
            // Besides logging, the stack trace is printed to standard error; the partly built
            // document is still returned.
            LOGGER.error("ReportsGenerator.generateSearchResultsDomDocument() Exception : " + e.getMessage(), e);
            e.printStackTrace();
        }
		return document;
    }

    /**
     * Invokes the getter on obj and turns its result into display text, choosing the conversion by
     * substring tests on className. The order of the tests matters: "java.lang.String",
     * "java.lang.Integer" and "java.lang.Boolean" are checked before the primitive names. A null
     * method, a null value or any exception yields an empty string.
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
                        // Boolean values can be shown with the replacement texts;
                        // replaceBooleanValues must be non-null for this to run.
                        if (replaceBooleanValues) {
                            value = ((Boolean)object).booleanValue() ? strTrue : strFalse;
                        } else {
                            value = ((Boolean)object).toString();
                        }
                    }
                } else if (className.indexOf("boolean") > -1) {
                    if (object != null) {
                        if (replaceBooleanValues) {
                            // Primitive booleans arrive boxed from invoke, so their text is
                            // compared with "true".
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
                    // Iterable values are joined through ReportUtils. ModelObjects show their
                    // name, and anything else its toString().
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
            // Any failure, including one thrown by the getter, gives an empty cell instead of
            // stopping the report.
            return "";
        }
    }

    /**
     * Appends size or precision and scale to a type name, reading them from a Column, Attribute,
     * Domain or TypeElement. Precision 10 with scale 2 on NUMERIC gives "NUMERIC (10,2)". Size 40
     * on VARCHAR gives "VARCHAR (40) " with a trailing space. Any "Unknown" spelling is removed
     * from the result.
     */
    private String getSizePrecisionScale(Object obj, String dataType) {
        // A type named unknown, in any case, yields an empty string at once.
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
            // TypeElement holds precision and scale as ints, so 0 becomes "0", which the tests
            // below treat as absent.
            precision = Integer.valueOf(((TypeElement)obj).getPrecision()).toString();
            scale = Integer.valueOf(((TypeElement)obj).getScale()).toString();
            size = ((TypeElement)obj).getSize();
        }
        // Precision wins over size: a nonzero precision is written with an optional scale, and
        // size is used only when precision is empty or "0".
        if (precision != null && !precision.trim().equals("") && !precision.trim().equals("0")) {
            dataType += " (" + precision;
            if (dataType.indexOf("(") > -1) {
                if (scale != null && !scale.trim().equals("") && !scale.trim().equals("0")) {
                    dataType += "," + scale;
                }
                dataType += ")";
            }
        } else if (size != null && !size.trim().equals("") && !size.trim().equals("0")) {
            // Size is used only when no usable precision exists.
            dataType += " (" + size + ") ";
        }
        // Strips leftover empty or zero parentheses and any "Unknown" text, so "unknown (0)"
        // reduces to " ".
        dataType = dataType.replace("(0,0)", "");
        dataType = dataType.replace("(0)", "");
        dataType = dataType.replace("()", "");
        dataType = dataType.replace("Unknown", "");
        dataType = dataType.replace("unknown", "");
        dataType = dataType.replace("UNKNOWN", "");
        return dataType;
    }

    /**
     * Uses the current subview selection to pick the diagram for an object.
     */
    private DesignPartView getDiagramForObject(DesignObject object) {
        return getDiagramForObject(object, subviewsMap);
    }
    
    /**
     * Returns the first affected diagram of the object whose placeholder is a key with a non-null
     * value in subViewsMap, or null when none matches. A null map accepts the first affected
     * diagram.
     */
    private DesignPartView getDiagramForObject(DesignObject object,
			HashMap<DesignPartViewPlaceHolder, List<String>> subViewsMap) {
		Iterator allDiagramsIt = object.getAffectedDPVs().iterator();
		while (allDiagramsIt.hasNext()) {
			DesignPartView dpv = (DesignPartView) allDiagramsIt.next();
			// With a null map the first affected diagram is returned, whatever it is.
			if (subViewsMap == null) {
				return dpv;
			}
			if (subViewsMap.get(dpv.getPlaceHolder()) != null) {

				return dpv;

			}
		}
		return null;

	}

	/**
	 * Comparator for sorting search results by their report properties
	 */
	class PropertiesComparator implements Comparator {

		/**
		 * Maps each column-order value to a property name. The keys are strings and TreeMap orders
		 * them as text, so orders "1", "2" and "10" are visited as "1", "10", "2". Two columns
		 * with the same order keep only the later one.
		 */
		TreeMap tm = new TreeMap();
		Iterator it0 = null;

		/**
		 * Collects the columns that have a column order; when none has one, the property of a
		 * column headed "name" becomes the only sort key.
		 */
		public PropertiesComparator(List searchResultObjectslist, List searchablePropertieslist) {

			it0 = searchablePropertieslist.iterator();
			while (it0.hasNext()) {

				ReportColumn rc = (ReportColumn) it0.next();

				String order = rc.getColumnOrder();
				if (order != null && !order.equals("")) {
					tm.put(rc.getColumnOrder(), rc.getPropertyName());
				}
			}
			// When neither orders nor a "name" column exist, tm stays empty, compare returns 0,
			// and the stable sort keeps the original order.
			if (tm.size() == 0) {
				sortByName(searchablePropertieslist);
			}
		}

		/**
		 * Compares the heading text case-insensitively; with several "name" columns, the last one
		 * wins.
		 */
		private void sortByName(List searchablePropertieslist) {
			it0 = searchablePropertieslist.iterator();
			while (it0.hasNext()) {
				ReportColumn rc = (ReportColumn) it0.next();
				if (rc.getColumnName().equalsIgnoreCase("name")) {
					tm.put(1, rc.getPropertyName());
				}
			}
		}

		/**
		 * Unwraps search results, then walks the sort properties in key order and returns the
		 * first non-equal comparison. Values come from ReportUtils.getValue through the class
		 * descriptions, including read-only properties.
		 */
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

			// Each property is tried in turn; equal values fall through to the next property.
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
					// Equal text, including two values that both read as empty, moves on to the
					// next key.
					if (v1.equals(v2)) {
						continue;
					}

					// Date-time properties are parsed with ReportUtils.dateFormat and compared
					// chronologically.
					if (pd1.isDateTime()) {
						Date d1 = new SimpleDateFormat(ReportUtils.dateFormat).parse(v1);
						Date d2 = new SimpleDateFormat(ReportUtils.dateFormat).parse(v2);
						return d1.compareTo(d2);
					}

					// Numeric types compare as numbers: "9" sorts before "10", whereas the string
					// fallback at the end would put "10" first.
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
					// A failed parse or a missing property is logged, and the next sort property
					// is tried.
					LOGGER.error("Exception in search results report generation (objects sort) " + e);
				}
			}
			// Zero means the two objects are equal on every sort property.
			return 0;
		}
	}

	/**
	 * Orders string keys by the Integer each one maps to in base, ascending, and by the key text
	 * when two values are equal: base {c1:2, c2:1} gives c2 then c1.
	 */
	class ValueComparator implements Comparator<String> {

		Map<String, Integer> base;

		public ValueComparator(Map<String, Integer> base) {
			this.base = base;
		}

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
	 * Creates the resource provider on first use and returns the same instance afterwards.
	 */
	public ResourceProvider getResourceProvider() {
		if (resourceProvider == null) {
			resourceProvider = new ResourceProvider("");
		}
		return resourceProvider;
	}

	/**
	 * Opens a bundled resource. In web mode the class loader is used; otherwise the resource
	 * provider is used, and a null result is logged. The caller owns and closes the stream.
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
	
	/**
	 * Orders diagrams by name, case-sensitive.
	 */
	private class DPVComparator implements Comparator {
		public int compare(Object one, Object two) {
			DesignPartView o1 = (DesignPartView) one;
			DesignPartView o2 = (DesignPartView) two;
			return o1.getName().compareTo(o2.getName());
		}
	}

    /**
     * Returns the diagram's name, falling back to the design part's name and then to the design
     * part's object type name when each name before it is null or empty.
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

    /**
     * Lists the diagrams affected by the object, adding the main diagram only when settings embed
     * it, sorted by name. For each one, it copies a matching generated diagram file from the
     * model's directory into the report's directory and writes a Diagram element with name, link
     * and, when embedding, the suffix.
     */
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
                // dName is everything after the first "/", and dn the same without the last four
                // characters: "files/Sales.pdf" gives "Sales.pdf" and "Sales".
                String dName = dPath.substring(dPath.indexOf("/") + 1, dPath.length());
                String dn = dPath.substring(dPath.indexOf("/") + 1, dPath.length() - 4);
                if (!diagramName.equals(dn)) {
                    continue;
                }

                try {
                    // Copies from reportsPath/modelExtraFilesDirName to
                    // reportsPath/reportFilesDirName, replacing an existing file and keeping its
                    // attributes. A failed copy is logged and the element is still written.
                    Path from = Paths.get(reportsPath, modelExtraFilesDirName, dName);
                    Path to = Paths.get(reportsPath, reportFilesDirName, dName);
                    CopyOption[] options = new CopyOption[]{
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES
                    };
                    java.nio.file.Files.copy(from, to, options);
                } catch (Exception e1) {
                    LOGGER.error("Cannot copy diagram file from model directory to report directory " +
                            e1.getMessage(), e1);
                }

                diagramElement = document.createElement(namespace + "Diagram");

                diagramsCollectionElement.appendChild(diagramElement);
                // When embedding, the diagram is named by "/" and its name and carries its SVG
                // suffix. Otherwise the generated file path is used as both name and link.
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

                break;
            }
            // The same collection node is appended on every pass; appending an existing child just
            // moves it, so the parent ends up with one collection.
            parent.appendChild(diagramsCollectionElement);
        }
    }

    /**
     * Writes a DiagramsCollection listing, in name order, the affected diagrams of the object that
     * have an SVG suffix, with the main diagram included only when settings embed it. Each entry
     * gets a "/"-prefixed name, a link that is URL-encoded for exact "HTML" output, and the
     * suffix.
     */
    private void addDiagramsElement(DesignObject object, Document document, String namespace, Element parent) {
        Element diagramElement;
        Element diagramNameElement;
        List dpvList = new ArrayList();
        List l = new ArrayList(object.getAffectedDPVs());
        for (Iterator it = l.iterator(); it.hasNext(); ) {
            DesignPartView dpv = (DesignPartView) it.next();
            if (dpv.isMainDiagram()) {
                // Diagrams without a suffix are skipped, so generateDiagrams must already have
                // covered them.
                if (settings.isEmbedMainDiagramInReports() && dpvToSVGSuffixMap.get(dpv) != null) {
                    dpvList.add(dpv);
                }
            } else {
                if (dpvToSVGSuffixMap.get(dpv) != null) {
                    dpvList.add(dpv);
                }
            }
        }
        // No qualifying diagram means no collection element at all.
        if (dpvList.size() > 0) {
            Collections.sort(dpvList, new DPVComparator());
            Iterator dpvsIt = dpvList.iterator();

            Element diagramsCollectionElement = document.createElement(namespace + "DiagramsCollection");

            while (dpvsIt.hasNext()) {
                DesignPartView dpv = (DesignPartView) dpvsIt.next();

                diagramElement = document.createElement(namespace + "Diagram");
                diagramsCollectionElement.appendChild(diagramElement);

                diagramNameElement = document.createElement(namespace + "Name");
                // The leading "/" is part of the name text handed to the stylesheet.
                diagramNameElement.appendChild(document.createTextNode("/" + dpv.getName()));
                diagramElement.appendChild(diagramNameElement);

                try {
                    Element swDiagramLinkElement = document.createElement(namespace + "Link");
                    if (((String) extraParams.get("out_format")).equals("HTML")) {
                        // Spaces become "%20" rather than "+", e.g. "Sales View" becomes
                        // "Sales%20View".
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

                // Reappending the same collection node only moves it, so the parent holds one
                // DiagramsCollection.
                parent.appendChild(diagramsCollectionElement);
            }
        }
    }

    // Assigns each diagram of the model or object a unique suffix for its SVG output
    private void generateDiagrams(DesignPart model, DesignObject object) {
        // Previous suffixes are discarded, so suffixes stay valid only until the next call. The
        // model or the object must be non-null, or the loop below has no iterator.
        dpvToSVGSuffixMap.clear();
        generatedDiagramsNamesListPerModel.clear();
        Iterator allDiagramsIt = null;
        // With a model, every diagram and each of its displays is numbered, in the order the model
        // lists them.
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
        // With an object, the list is the main view followed by the object's affected diagrams; it
        // replaces the model list when both are given. A main view that is also affected is
        // numbered twice, and the later number is the one kept.
        if (object != null) {
            List diagrams = new ArrayList();
            diagrams.add(object.getDesignPart().getMainView());
            diagrams.addAll(object.getAffectedDPVs());
            allDiagramsIt = diagrams.iterator();
        }

        int seq = 1;
        while (allDiagramsIt.hasNext()) {

            DesignPartView dpv = (DesignPartView) allDiagramsIt.next();
            DesignPartViewPlaceHolder ph = dpv.getPlaceHolder();

            // Suffixes are "__dg_rm_" followed by a counter from 1: main, A and B get "__dg_rm_1",
            // "__dg_rm_2" and "__dg_rm_3".
            String s = "__dg_rm_" + seq;

            dpvToSVGSuffixMap.put(dpv, s);
            seq++;
        }
        Collections.sort(generatedDiagramsNamesListPerModel, toStringComparator);
    }

    /**
     * Resolves each display placeholder of the diagram to its DesignPartView, keeping the order
     * the displays are returned in.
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
