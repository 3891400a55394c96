/*
 * Builds relational models from a live Oracle connection and renders them as SVG diagrams,
 * single-file HTML pages, thumbnails and HTML reports. Input is either a schema name, whose tables
 * and views are imported and auto-arranged, or the id of a stored diagram whose JSON layout is
 * read from the diagrams table. That layout is scanned for object names, implied foreign keys and
 * relation lines, the named objects are imported, and the diagram is then rebuilt from the stored
 * bounds. Each import sets the shared statics Design.dmInternalsDistDir and MetaFileLoader.DMWEB
 * and then builds a fresh Design. Every path keeps the order: design, import,
 * DiagramToSVG.initNumIDs, diagram view, then SVG or report output.
 */
package oracle.dbtools.crest.imports.metadata;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.oracle.DBMExtractionHandlerOracle;
import oracle.dbtools.crest.imports.metadata.oracle.DBMS_MD_DDL_Extractor;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.FontObject;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Join;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableSet;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.TVNote;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.swingui.relational.TVFKRelation;
import oracle.dbtools.crest.swingui.wizards.reports.HTMLReportSingleFileWeb;
import oracle.dbtools.crest.swingui.wizards.reports.ReportsGenerator;
import oracle.dbtools.crest.swingui.wizards.reports.StandardReportTemplate;
import oracle.dbtools.crest.util.TimeLog;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.jdbc.OracleDriver;

/**
 * Only static helpers plus two small holder types; working state lives in locals and in the Design
 * each import creates.
 */
public class DiagramProcessor {
	 
	/**
	 * Both importObjects overloads copy this into the static Design.dmInternalsDistDir, so any
	 * import here switches that process-wide setting to this path.
	 */
	private static String webPath = "/WEB-INF/datamodeler";
    /**
     * Content-type strings, each with a UTF-8 charset, for JSON, plain-text and HTML output.
     */
    static String CT_JSON = "application/json;charset=UTF-8";
    static String CT_TEXT = "text/plain;charset=UTF-8";
    static String CT_HTML = "text/html;charset=UTF-8";
    
    /**
     * These fields reference the same map and list objects as the extractor class, so a change
     * made through either name is seen through both.
     */
    public static Map<String,String> PARAM_NAMES = DBMS_MD_DDL_Extractor.PARAM_NAMES;
    public static List<String> PARAM_LIST = DBMS_MD_DDL_Extractor.PARAM_LIST;
    
    /**
     * String keys for import and DDL generation options; each constant holds the literal key text.
     */
    static String FL_MODEL_DEF_ONLY = "basicDefinitionsOnly";
    static String FL_OBJECT_TYPES = "types";
    static String FL_PARTITIONS = "partitions";
    static String FL_TRIGGERS = "triggers";
    static String FL_SPATIAL = "spatial";
    static String FL_COMMENTS_RDBMS = "comments";
    
    static String FL_INCLUDE_DEFAULTS = "includeDefaultSettings";
    static String FL_STORAGE_DETAILS = "storage";
    static String FL_OBJECT_GRANTS = "obj_grants";
    
    static String FL_CONSTRAINTS = "constraints";
    static String FL_TABLES = "tables";
    static String FL_VIEWS = "views";
    static String FL_MVIEWS = "mviews";
    static String FL_MV_NN_NOTNULL_CONSRAINT = "mvnnconst"; 
    static String FL_MVLOGS = "mvlog";
    static String FL_PROC = "proc";
    static String FL_FUNC = "func";
    static String FL_PACK = "pack";
    static String FL_SEQ = "seq";
    static String FL_SYN = "syn";
    static String FL_PSYN = "psyn";
    static String FL_DIM = "dim";
    static String FL_CLUST = "clust";
    
    static String FL_INDEXES = "indexes";
    static String FL_BYTESIZE = "bytesize";
    static String FL_FORM_OPTIONS = "formOptions";
    static String FL_INCL_SCHEMA = "showschema";
    static String FL_ALL_DEPENDENT = "all_dependent";
    static String FL_SYSTEM_GEN_NAMES = "systemNames";
    static String FL_USE_DBMETADATA_DDL = "useDBMetadataDDL";
    static String FL_QUOTED_IDENTIFIERS = "quoted";
    
    /**
     * Manual test entry point: registers the Oracle JDBC driver, opens a connection, then runs the
     * schema diagram, stored diagram and thumbnail tests in that order. An exception from the
     * first two is caught inside them, so it stops none of the tests after them.
     */
    public static void main(String[] args) {
    	Design.dmInternalsDistDir = "D:/Projects/DMWS/DistributedData/datamodeler";
    	Design.dmInternalsDistDir="D:/ProjectsGit/development/ORDS/dbtools-commons/modeler/src/main/resources/datamodeler";
		try {
			DriverManager.registerDriver (new OracleDriver());

	        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1522/pdb19.osddm", "SCHED_DEMO_USER", "<password>");
	       
			testDiagramForSchema(conn,false);
			// test diagram from database
			 testDiagramFromDB(conn,true);
			// test thumbnail from database
			 testThumbnailFromDB(conn,true);
		} catch (Exception e) {
			Logger.error(e);
		}
    }
    
    

    /**
     * Imports one schema into a fresh design, lays its tables and views out automatically and
     * returns one HTML page holding the SVG diagram, with a contents list when inclTOC is set. Any
     * exception is logged and an empty string is returned.
     */
    public static String returnSchemaDiagram(Connection conn, boolean inclTOC, boolean inclTables, boolean inclViews, boolean dmwdef, String schema) {
    	try {
    		List<String> list = new ArrayList<>();
    		list.add(schema);
    		// The static DMWEB flag is switched on before the design is created and stays on for
    		// the rest of the process.
    		MetaFileLoader.DMWEB = true;
    		Design des = getDesign(false, false, false);
    		RelationalDesign relModel = importObjects(conn, des, list, inclTables, inclViews, false );
    		
    		// The report settings keep the contents in the same HTML file and include each view's
    		// SELECT text.
    		Settings set = relModel.getDesign().getSettings();
    		set.setGenerateHTMLReportTOCInSeparateFile(false);
    		set.setIncludeSelectStatementInViewReport(true);
    		// Numeric IDs are initialised on the model before the diagram view is built and
    		// rendered, the same order every path in this class keeps.
    		DiagramToSVG.initNumIDs(relModel);
    		DPVRelational dpv = new DPVRelational(relModel);
    		addTablesToDPV(relModel, dpv,dmwdef);
    		// Auto-layout runs only after addTablesToDPV has created every table, view and
    		// relation view, so the arrangement covers all of them.
    		dpv.rearrangeNewDiagram();
    		
    		// Keyed by long name, so the contents list comes out sorted; for example
    		// HR.DEPARTMENTS comes before HR.EMPLOYEES. With inclTOC false the map stays empty but
    		// is still passed to createHTML.
    		TreeMap map = new TreeMap();
    		String diagram = null;
    		String idSufix = "";
    		if(dpv != null){
    			if(inclTOC){
	    			Iterator it = dpv.getTVTablesAndTVViews().iterator();
	    			while(it.hasNext()){
	    				TopView tv = (TopView)it.next();
	    				DesignObject obj = tv.getModel();
	    				map.put(obj.getLongName(), obj);
	    			}
    			}
    			diagram = DiagramToSVG.getSVGForDiagram(dpv,true,idSufix,dmwdef);
    		}
    		StringBuffer buf = HTMLReportSingleFileWeb.createHTML(map, null, diagram, idSufix, null);
    		return buf.toString();
    	} catch (Exception e) {
    		Logger.error(e);
    	}
    	return "";
    }
    
    /**
     * Same import as returnSchemaDiagram, but it streams a full report to outStream. When
     * inclDiagram is false, dpv stays null and the report is built without a diagram. Only the
     * report step is inside the try; an exception from the import or the settings reaches the
     * caller.
     */
    public static void returnSchemaReport(Connection conn, OutputStream outStream, boolean inclTOC, boolean inclTables, boolean inclViews, boolean dmwdef, boolean inclDiagram, boolean inclComments, String schema) {
    	List<String> list = new ArrayList<>();
    	list.add(schema);

    	MetaFileLoader.DMWEB = true;
    	Design des = getDesign(false, false, false);
    	// inclComments decides whether RDBMS comments are imported with the objects.
    	RelationalDesign relModel = importObjects(conn, des, list, inclTables, inclViews, inclComments );
    	
    	Settings set = relModel.getDesign().getSettings();
    	set.setGenerateHTMLReportTOCInSeparateFile(false);
    	set.setIncludeSelectStatementInViewReport(true);
    	DiagramToSVG.initNumIDs(relModel);
    	DPVRelational dpv = null;
    	if(inclDiagram){
	    	dpv = new DPVRelational(relModel);
	    	addTablesToDPV(relModel, dpv,dmwdef);
	    	dpv.rearrangeNewDiagram();
    	}
    	try {
			returnReport(conn,outStream, relModel, dpv, inclTOC, inclTables, inclViews, dmwdef, "Report for schema " + schema, null);
		} catch (Exception e) {
			Logger.error(e);
		}
    	
    }
    
    /**
     * Test routine for the HR schema: imports tables, views and comments, auto-arranges them,
     * writes a diagram page, an SVG file and a report to local files, and returns the SVG text, or
     * null after a logged failure.
     */
    static String testDiagramForSchema(Connection conn, boolean dmwdef){
    	try {
    		String schema = "HR";
    		List<String> list = new ArrayList<>();
    		list.add("HR");
    		Design des = getDesign(false, false, false);
    		List names = new ArrayList();
    		// The names list is empty, so the table filter in importObjects keeps every table of
    		// the schema.
    		RelationalDesign relModel = importObjects(conn, des, list, true, true, true, names );
    		
    		Settings set = relModel.getDesign().getSettings();
    		set.setGenerateHTMLReportTOCInSeparateFile(false);
    		set.setIncludeSelectStatementInViewReport(true);
    		DiagramToSVG.initNumIDs(relModel);
    		DPVRelational dpv = new DPVRelational(relModel);
    		addTablesToDPV(relModel, dpv,dmwdef);
    		dpv.rearrangeNewDiagram();
    		
    		TreeMap map = new TreeMap();
    		String diagram = null;
    		String idSufix = "";
    		if(dpv != null){
    			Iterator it = dpv.getTVTablesAndTVViews().iterator();
    			while(it.hasNext()){
    				TopView tv = (TopView)it.next();
    				DesignObject obj = tv.getModel();
    				map.put(obj.getLongName(), obj.getName());
    			}
    			diagram = DiagramToSVG.getSVGForDiagram(dpv,false,idSufix,dmwdef);
    		}
    		StringBuffer buf = HTMLReportSingleFileWeb.createHTML(null, null, diagram, idSufix, null);
    		FileWriter fw = new FileWriter("d:/dmweb_svg_schema_diagr.html");
    		fw.write(buf.toString());
    		fw.flush();
    		fw.close();
    	
    		File file = new File("d:/dmweb_svg_schema_rep.html");
    		FileOutputStream fou = new FileOutputStream(file);

    		DiagramToSVG.diagramToSVG(dpv, "d:/dmweb_svg_44.html", false);
    		returnReport(conn,fou, relModel, dpv,true,true,true, dmwdef, "Report for schema " + schema, null);
    		fou.flush();
    		fou.close();
    		return diagram;
    	} catch (Exception e) {
    		Logger.error(e);
    	}
    	return null;
    }
    /**
     * Test for a stored diagram: reads the layout with id 4, collects its objects, relation lines
     * and implied keys, imports the objects with comments, rebuilds the diagram from the stored
     * positions and writes a diagram page and a report.
     */
    private static void testDiagramFromDB(Connection conn, boolean dmwdef) {
		try {
            String id = "4";
    		DHelper dh = getDiagramHelperFromDB(conn, id);
            String layout = dh.layout;
            // get objects from layout
    		List<String> tables = new ArrayList<>();
    		List<String> views = new ArrayList<>();
    		List<String> ext_tables = new ArrayList<>();
    		List<DiagramToSVG.Line> lines = new ArrayList<>();
    		List<JoinsHolder> jholders = new ArrayList<>();
    		
    		// Fills the five lists in place; lines receives one entry per RELATION or REFERENCE
    		// item, and jholders one holder per item with implied foreign keys.
    		getObjectsFomLayout(layout, tables, views, ext_tables, lines, jholders);
    		
    		// create the model
    		RelationalDesign relModel = importObjects(conn, tables, views, ext_tables, true );
    		
    		Settings set = relModel.getDesign().getSettings();
    		set.setGenerateHTMLReportTOCInSeparateFile(false);
    		set.setIncludeSelectStatementInViewReport(true);
    		
    		DiagramToSVG.initNumIDs(relModel);
    		// creating the diagram
    		DPVRelational dpv = createDiagram(relModel, layout);
    		TreeMap map = new TreeMap();
    		String diagram = null;
    		String idSufix = "";
    		if(dpv != null){
    			Iterator it = dpv.getTVTablesAndTVViews().iterator();
    			while(it.hasNext()){
    				TopView tv = (TopView)it.next();
    				DesignObject obj = tv.getModel();
    				map.put(obj.getLongName(), obj.getName());
    			}
    			diagram = DiagramToSVG.getSVGForDiagram(dpv,true,idSufix,dmwdef);
    		}
    		// create HTML with diagram
    		StringBuffer buf = HTMLReportSingleFileWeb.createHTML(null, null, diagram, idSufix, null);
    		Writer fw = new BufferedWriter( new OutputStreamWriter(new FileOutputStream("d:/dmweb_svg_45_diagr.html"), "UTF-8"));
    		fw.write(buf.toString());
    		fw.flush();
    		fw.close();
    		
    		File file = new File("d:/dmweb_svg_44_1rep.html");
    		FileOutputStream fou = new FileOutputStream(file);
    		returnReport(conn,fou, relModel, dpv,true,true,true, false, "Report for diagram " + dh.name, null);
    		fou.flush();
    		fou.close();

		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		}
		
	}

    /**
     * Test for thumbnails: builds the lightweight model straight from the layout JSON without
     * importing anything, then writes one page with the inline SVG and the test snippet, and one
     * page with the SVG as a base64 data URI in an img tag.
     */
    private static void testThumbnailFromDB(Connection conn, boolean dmwdef) {
		try {
            String id = "3";
            String layout = getLayoutFromDB(conn, id);
       
    		DiagramToSVG.DiagramThumbnailModel dm = createDiagramThumbnailModel(layout);
    		// dim starts as a 1 by 1 rectangle and is passed to the renderer; the page sizes use
    		// whatever width and height it holds after that call, plus 5.
    		Rectangle2D dim = new Rectangle2D.Double(1,1,1,1);
    		String diagram = DiagramToSVG.getSVGThumbnailFromModel(dm, "diagram_" + id, dim, false,dmwdef);
    		
    		FileWriter fw = new FileWriter("d:/dmweb_svg_2721_diagr_thumbn.html");
    		fw.write("<html>");
    		fw.write(diagram);
    		
    		// Both placeholders are replaced with values for this diagram; with id 3 the selector
    		// becomes #diagram_3, and a 300 by 200 rectangle gives the width "305" and the height
    		// "205".
    		String tn_test = DiagramToSVG.THUMBNAIL_TEST.replaceAll("#diagramxxxid", "#diagram_" + id);
    		String width = ""+(int)(dim.getWidth() + 5);
    		String height = ""+(int)(dim.getHeight() + 5);
    		
    		tn_test = tn_test.replace("def_width", width);
    		tn_test = tn_test.replace("def_height", height);
    		
    		fw.write(tn_test);
    		fw.write("</html>");
    		fw.flush();
    		fw.close();
    		
    		// test for encoding and base64 in img tag
    		fw = new FileWriter("d:/dmweb_svg_45_diagr_thumbn_nosymbol.html");
    		fw.write("<html>");
    		
    		// The SVG text is encoded to UTF-8 bytes and then to base64. The base64 alphabet is
    		// plain ASCII, so decoding the result as UTF-8 or ISO-8859-1 gives the same string.
    		byte[] enc = Base64.getEncoder().encode(diagram.getBytes(StandardCharsets.UTF_8));
    		String str = new String(enc, StandardCharsets.UTF_8);
    		String str3 = new String(enc, StandardCharsets.ISO_8859_1);

    		byte[] dec = Base64.getDecoder().decode(enc);
    		String str4 = new String(dec, StandardCharsets.UTF_8);
    		boolean sm = str3.equals(str);
    		
    		// The data URI declares svg+xml with a utf-8 charset and base64 encoding, matching the
    		// encoding steps above.
    		String img = "<img src=\"data:image/svg+xml;charset=utf-8;base64," + str + "\"/>";

    		fw.write(img);
    		fw.write("</html>");
    		fw.flush();
    		fw.close();
    		
		} catch (Exception e) {
			Logger.error(e);
		}
    }
    
    /**
     * Reads the stored layout for id and writes the thumbnail test page with dmwdef on. When no
     * row matches, the layout is null and an empty thumbnail model is rendered.
     */
    public static void createThumbnailTestfromDB(Connection conn, Writer wr, String id, boolean asSymbol) {
        String layout = getLayoutFromDB(conn, id);
        createThumbnailTest(id, layout, wr, asSymbol, true);
    }


	/**
	 * Writes the page to a writer the caller owns: it is flushed here but not closed. Any failure
	 * while building or writing is logged and not rethrown.
	 */
	public static void createThumbnailTest(String id, String layout, Writer wr, boolean asSymbol, boolean dmwdef) {
		try {
    		DiagramToSVG.DiagramThumbnailModel dm = createDiagramThumbnailModel(layout);
    		Rectangle2D dim = new Rectangle2D.Double(1,1,1,1);
    		String diagram = DiagramToSVG.getSVGThumbnailFromModel(dm, "diagram_" + id, dim, asSymbol,dmwdef);
    		
    		wr.write("<html>");
    		wr.write(diagram);
    		
    		String tn_test = DiagramToSVG.THUMBNAIL_TEST.replaceAll("#diagramxxxid", "#diagram_" + id);
    		String width = ""+(int)(dim.getWidth() + 5);
    		String height = ""+(int)(dim.getHeight() + 5);
    		
    		tn_test = tn_test.replace("def_width", width);
    		tn_test = tn_test.replace("def_height", height);
    		
    		wr.write(tn_test);
    		wr.write("</html>");
    		wr.flush();
    		
		} catch (Exception e) {
			Logger.error(e);
		}
		
	}
	
	/**
	 * Overload with the web defaults (dmwdef) switched on.
	 */
	public static String getThumbnailFromLayoutEncoded(String id, String layout) {
		return getThumbnailFromLayoutEncoded(id, layout, true);
	}


	/**
	 * Returns the thumbnail SVG as base64 of its UTF-8 bytes, ready for a data URI, or null after
	 * a logged failure. A null or empty layout gives an empty model, which is still rendered.
	 */
	public static String getThumbnailFromLayoutEncoded(String id, String layout, boolean dmwdef) {
		try {
    		DiagramToSVG.DiagramThumbnailModel dm = createDiagramThumbnailModel(layout);
    		Rectangle2D dim = new Rectangle2D.Double(1,1,1,1);
    		String diagram = DiagramToSVG.getSVGThumbnailFromModel(dm, "diagram_" + id, dim, false,dmwdef);
    		byte[] enc = Base64.getEncoder().encode(diagram.getBytes(StandardCharsets.UTF_8));
    		return new String(enc, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.error(e);
		}
		return null;	
	}

	List<DBObject> getObjectsForSchemas(List<String>schemas, boolean itables, boolean iviews){
		List<DBObject> list = new ArrayList<>();
		return list;
	}
	
	/**
	 * Renders a stored diagram to wr. With createTOC it writes an HTML page whose contents list
	 * covers only tables (getTVTables) and passes the layout's relation lines to the renderer.
	 * Otherwise it writes the plain SVG. Comments are not imported on this path.
	 */
	public static void createDiagramFromDB(Connection conn, String id, Writer wr, boolean createTOC, boolean dmwebdef) {
        String layout = getLayoutFromDB(conn, id);
        // get objects from layout
		List<String> tables = new ArrayList<>();
		List<String> views = new ArrayList<>();
		List<String> ext_tables = new ArrayList<>();
		List<DiagramToSVG.Line> lines = new ArrayList<>();
		
		// Passing null for jholders means implied foreign keys in the layout are not collected.
		getObjectsFomLayout(layout, tables, views, ext_tables, lines, null);
		
		// create the model
		RelationalDesign relModel = importObjects(conn, tables, views, ext_tables, false);
		relModel.getDesign().getSettings().setGenerateHTMLReportTOCInSeparateFile(false);
		DiagramToSVG.initNumIDs(relModel);
		// creating the diagram
		DPVRelational dpv = createDiagram(relModel, layout);
		if(createTOC){
			TreeMap map = new TreeMap();
			String diagram = null;
			String idSufix = "";
			if(dpv != null){
				Iterator it = dpv.getTVTables().iterator();
				while(it.hasNext()){
					TopView tv = (TopView)it.next();
					DesignObject obj = tv.getModel();
					map.put(obj.getLongName(), obj);
				}
				diagram = DiagramToSVG.getSVGForDiagram(dpv,true,idSufix,dmwebdef,lines);
			}
			StringBuffer buf = HTMLReportSingleFileWeb.createHTML(map, null, diagram, idSufix, null);
			// A failing write is logged and not passed back to the caller.
			try {
				wr.write(buf.toString());
			} catch (IOException e) {
				Logger.error(e);
			}
		}else{
			DiagramToSVG.diagramToSVG(dpv,wr,false);
		}
	}

	/**
	 * Imports the objects named in the stored layout with comments, rebuilds the diagram from the
	 * stored positions and writes only its SVG to wr.
	 */
	static void createReportFromDB(Connection conn, String id, Writer wr, boolean dmwdef){
        String layout = getLayoutFromDB(conn, id);
        // get objects from layout
		List<String> tables = new ArrayList<>();
		List<String> views = new ArrayList<>();
		List<String> ext_tables = new ArrayList<>();
		List<DiagramToSVG.Line> lines = new ArrayList<>();
		List<JoinsHolder> jholders = new ArrayList<>();
		getObjectsFomLayout(layout, tables, views, ext_tables, lines, jholders);
		
		// create the model
		RelationalDesign relModel = importObjects(conn, tables, views, ext_tables, true);
		relModel.getDesign().getSettings().setGenerateHTMLReportTOCInSeparateFile(false);
		DiagramToSVG.initNumIDs(relModel);
		// creating the diagram
		DPVRelational dpv = createDiagram(relModel,layout);
		DiagramToSVG.diagramToSVG(dpv,wr,false);
	}

	
	/**
	 * Creates one top view per table and per view, then adds relation and type-substitution views
	 * between container views that already exist. It must run before rearrangeNewDiagram, which
	 * arranges only what has been added here.
	 */
	static void addTablesToDPV(RelationalDesign rm, DPVRelational dpv, boolean dmwdef){
		dmwdef = true;
		Iterator it = rm.getTableSet().iterator();
		while(it.hasNext()){
			FKContainer cont = (FKContainer)it.next();
			TopView tv = dpv.createTopViewFor(cont);
			if(dmwdef)
				DiagramToSVG.setDMWebDefForTV(tv);
		}
		it = rm.getTableViewSet().iterator();
		while(it.hasNext()){
			FKContainer cont = (FKContainer)it.next();
			TopView tv = dpv.createTopViewFor(cont);
			if(dmwdef)
				DiagramToSVG.setDMWebDefForTV(tv);
		}
		it = rm.getFKIndexAssociationSet().iterator();
		while(it.hasNext()){
			FKIndexAssociation fk = (FKIndexAssociation)it.next();
			// A relation is drawn only when both of its ends already have a view; otherwise it is
			// skipped.
			TopView stv = dpv.getFirstViewFor(fk.getSourceObject());
			TopView ttv = dpv.getFirstViewFor(fk.getTargetObject());
			if(stv != null && ttv != null){
				try{
					fk.setSourceTVTable((ContainerView)stv);	
					fk.setTargetTVTable((ContainerView)ttv);
				} catch (Exception e){
					Logger.error(e);
				}
				// The relation view is asked for only after both ends are set, and it is added
				// only when it is not already in the list, so no view appears twice.
				TopView tv = fk.getViewFor(dpv);
				if(tv != null){
					if(! dpv.getTopviewsList().contains(tv)){
						dpv.add(tv);
					}
					if(dmwdef)
						DiagramToSVG.setDMWebDefForTV(tv);
				}
				TVFKRelation fkv = (TVFKRelation)fk.getViewFor(dpv);
			}
		}
		it = rm.getTypeSubstitutionSet().iterator();
		while(it.hasNext()){
			TypeSubstitution ts = (TypeSubstitution)it.next();
			
			// For each type substitution, the child and parent views are taken from the views
			// already in the diagram and set on the substitution before its own view is requested.
			ContainerView childTV = (ContainerView)dpv.getFirstViewFor(ts.getChildContainerObject());
			ContainerView parentTV = (ContainerView)dpv.getFirstViewFor(ts.getParentContainerObject());
			ts.setChildCV(childTV);
			ts.setParentCV(parentTV);
			TopView tv = ts.getViewFor(dpv);
			// The same guard against adding a view twice applies to type-substitution views.
			if(tv != null && ! dpv.getTopviewsList().contains(tv))
				dpv.add(tv);
		}
	}
	
	/**
	 * Rebuilds a diagram from layout JSON whose items array holds TABLE, VIEW, NOTE and RELATION
	 * entries; other types are ignored. Items are handled in array order, and tables and views
	 * register their views in map under schema.name. A RELATION finds its ends only in that map,
	 * so it must come after both of them in the array. Objects missing from the imported model are
	 * skipped. A null or empty layout returns an empty diagram.
	 */
	static DPVRelational createDiagram(RelationalDesign rm, String layout){
		TimeLog.log("createDiagram start");
		DPVRelational dpv = new DPVRelational(rm);
		if(layout != null && ! layout.isEmpty()){
			//parse json
			Map<String,TopView> map = new HashMap<>();
			// Every stored x and y is shifted by d; bounds at x 10, y 0 become 50, 40, while width
			// and height stay unchanged.
			int d = 40;
			TableSet ts = rm.getTableSet();
			InputStream stream = new ByteArrayInputStream(layout.getBytes(StandardCharsets.UTF_8));
			JsonObject jo = Json.createReader(stream).readObject();
			JsonArray ja = jo.getJsonArray("items");
			int size = ja != null ? ja.size() : 0;
			if(ja != null){
				for(int i = 0; i < size; i++){
					JsonObject job = ja.getJsonObject(i);
					// JsonObject.getString throws when a key is missing. Nothing here catches that
					// for type, name or schema, so one incomplete item aborts the whole build and
					// the exception reaches the caller.
					String type = job.getString("type");
					if("TABLE".equalsIgnoreCase(type)){
						String name = job.getString("name");
						String schema = job.getString("schema");
						// Schema and name go through Token.getName before the lookup, and the
						// converted values also form the map key used by relations.
						name = Token.getName(name);
						schema = Token.getName(schema);
						boolean ext = job.getBoolean("external",false);
						Table table = ts.getBySchemaAndName(schema, name);
						if(table != null){
							TopView tv = null;
							JsonObject jbounds = job.getJsonObject("bounds");
							// Without bounds no view is created, so the table's colours are
							// skipped and relations that refer to it cannot connect.
							if(jbounds != null){
								
								JsonNumber jnum = jbounds.getJsonNumber("x");
								// getJsonNumber returns null for a missing key, so each of x, y,
								// width and height must be present or intValue throws.
								int x = jnum.intValue();
								jnum = jbounds.getJsonNumber("y");
								int y = jnum.intValue();
								jnum = jbounds.getJsonNumber("width");
								int width = jnum.intValue();
								jnum = jbounds.getJsonNumber("height");
								int height = jnum.intValue();
			
								tv = dpv.createTopViewFor(table);
								
								Rectangle r = new Rectangle(x + d,y + d,width,height);
								tv.setBounds(r);
								map.put(schema+"."+name, tv);
							}
							if(tv != null){
								// A view number is applied only when it is positive; 0 or a
								// negative value keeps the default.
								JsonNumber jvn = job.getJsonNumber("viewNum");
								if(jvn != null){
									int vnum = jvn.intValue();
									if(vnum > 0)
										tv.setViewNumber(vnum);
								}
								boolean cf;
								boolean dc;
								// If either flag is missing or is not a boolean, both fall back to
								// custom format on and default colour off. This holds even when
								// the first flag was read, because the setters run only after both
								// reads succeed.
								try{
									cf = job.getBoolean("useCustomFormat");
									dc = job.getBoolean("useDefaultColor");
									tv.setUseCustomFormat(cf);
									tv.setUseDefaultColor(dc);
								} catch (Exception e) {
									tv.setUseCustomFormat(true);
									tv.setUseDefaultColor(false);
								}

								int bcol = 0;
								int fcol = 0;
								// A missing bgColor is logged and leaves both colours 0. A missing
								// fgColor alone keeps the background already read and leaves the
								// foreground 0.
								try{
									bcol = job.getJsonNumber("bgColor").intValue();
									fcol = job.getJsonNumber("fgColor").intValue();
								}catch(Exception e){
									Logger.error(e);
								}
								try{
									double bgopacity; 
									// A missing opacity counts as 1. The alpha passed on is
									// opacity times 255, truncated: 1 gives 255 and 0.5 gives 127.
									try{
										bgopacity = job.getJsonNumber("bgOpacity").doubleValue();
									}catch(Exception e){
										bgopacity = 1;
									}
	                                double fgopacity;
	                                try{
	                                	fgopacity = job.getJsonNumber("fgOpacity").doubleValue();
	                                }catch(Exception e){
	                                	fgopacity = 1;
	                                }
	                                // Color(int, true) keeps the alpha bits of the combined value
	                                // instead of forcing the colour opaque.
	                                int ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(bcol, (int)(bgopacity*255));
	                                tv.setBackgroundColor(new Color(ncolor, true));
	                                ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(fcol, (int)(fgopacity*255));
	                                tv.setForegroundColor( new Color(ncolor, true));
								}catch(Exception e){
									Logger.error(e);
									tv.setBackgroundColor(new Color(bcol));
									tv.setForegroundColor( new Color(fcol));
								}
							}
						}
					}else if("VIEW".equalsIgnoreCase(type)){
						String name = job.getString("name");
						String schema = job.getString("schema");
						name = Token.getName(name);
						schema = Token.getName(schema);
						// Views are found in the table-view set by the converted schema and name,
						// and skipped when absent.
						TableView view = rm.getTableViewSet().getBySchemaAndName(schema, name);
						if(view != null){
							TopView tv = null;
							JsonObject jbounds = job.getJsonObject("bounds");
							if(jbounds != null){
								
								JsonNumber jnum = jbounds.getJsonNumber("x");
								int x = jnum.intValue();
								jnum = jbounds.getJsonNumber("y");
								int y = jnum.intValue();
								jnum = jbounds.getJsonNumber("width");
								int width = jnum.intValue();
								jnum = jbounds.getJsonNumber("height");
								int height = jnum.intValue();
			
								tv = dpv.createTopViewFor(view);
								Rectangle r = new Rectangle(x + d,y + d,width,height);
								tv.setBounds(r);
								map.put(schema+"."+name, tv);
							}
							if(tv != null){

								JsonNumber jvn = job.getJsonNumber("viewNum");
								if(jvn != null){
									int vnum = jvn.intValue();
									if(vnum > 0)
										tv.setViewNumber(vnum);
								}
								boolean cf;
								boolean dc;
								try{
									cf = job.getBoolean("useCustomFormat");
									dc = job.getBoolean("useDefaultColor");
									tv.setUseCustomFormat(cf);
									tv.setUseDefaultColor(dc);
								} catch (Exception e) {
									tv.setUseCustomFormat(true);
									tv.setUseDefaultColor(false);
								}
								int bcol = 0;
								int fcol = 0;
								// A missing bgColor or fgColor is logged and the missing value
								// stays 0, as for tables.
								try{
									bcol = job.getJsonNumber("bgColor").intValue();
									fcol = job.getJsonNumber("fgColor").intValue();
								}catch(Exception e){
									Logger.error(e);
								}
								try{
									double bgopacity; 
									try{
										bgopacity = job.getJsonNumber("bgOpacity").doubleValue();
									}catch(Exception e){
										bgopacity = 1;
									}
	                                double fgopacity;
	                                try{
	                                	fgopacity = job.getJsonNumber("fgOpacity").doubleValue();
	                                }catch(Exception e){
	                                	fgopacity = 1;
	                                }
	                                // Views get their colours from ColorUtil.getColor with the
	                                // alpha value, while tables combine an int and wrap it in
	                                // Color.
	                                Color c = DiagramToSVG.ColorUtil.getColor(bcol, (int)(bgopacity*255));
	                                tv.setBackgroundColor(c);
	                                c = DiagramToSVG.ColorUtil.getColor(fcol, (int)(fgopacity*255));
	                                tv.setForegroundColor(c);
								}catch(Exception e){
									tv.setBackgroundColor(new Color(bcol));
									tv.setForegroundColor( new Color(fcol));
								}
							}
						}
					}else if("NOTE".equalsIgnoreCase(type)){
						
						// A Note is created in the model for every NOTE item, even one without
						// bounds; such a note exists in the model but gets no view.
						TVNote tv = null;
						String viewID = job.getString("viewID");
						String text = job.getString("text");
						JsonNumber fsize = job.getJsonNumber("fontSize");
						Note note = rm.createNote();
						note.setComment(text);
						
						JsonObject jbounds = job.getJsonObject("bounds");
						if(jbounds != null){
							
							JsonNumber jnum = jbounds.getJsonNumber("x");
							int x = jnum.intValue();
							jnum = jbounds.getJsonNumber("y");
							int y = jnum.intValue();
							jnum = jbounds.getJsonNumber("width");
							int width = jnum.intValue();
							jnum = jbounds.getJsonNumber("height");
							int height = jnum.intValue();
		
							tv = (TVNote)dpv.createTopViewFor(note);
							Rectangle r = new Rectangle(x + d, y + d,width,height);
							tv.setBounds(r);
						}
						if(tv != null){
							tv.setUseDefaultColor(false);
							tv.setUseCustomFormat(true);
							
							int tcol = 0;
							// A missing textColor leaves tcol at 0, which is black. textOpacity is
							// then combined with it below, so the text colour always carries an
							// alpha.
							Color textColor = Color.BLACK;
							JsonNumber jn = job.getJsonNumber("textColor");
							if(jn != null){
								tcol = jn.intValue();
								textColor = new Color(tcol);
							}
							
							double topacity; 
							try{
								topacity = job.getJsonNumber("textOpacity").doubleValue();
							}catch(Exception e){
								topacity = 1;
							}
							
							int tcolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(tcol, (int)(topacity*255));
							textColor = new Color(tcolor, true);
							
							int bcol = 0;
							int fcol = 0;
							Color bgCol;
							Color fgCol;
							jn = job.getJsonNumber("bgColor");
							if(jn != null){
								bcol = jn.intValue();
								bgCol = new Color(bcol);
							}else{
								bgCol = Color.GRAY;
							}
							jn = job.getJsonNumber("fgColor");
							if(jn != null){
								fcol = jn.intValue();
								fgCol = new Color(fcol);
							}else{
								fgCol = Color.BLACK;
							}
							try{
								double bgopacity; 
								try{
									bgopacity = job.getJsonNumber("bgOpacity").doubleValue();
								}catch(Exception e){
									bgopacity = 1;
								}
								double fgopacity;
								try{
									fgopacity = job.getJsonNumber("fgOpacity").doubleValue();
								}catch(Exception e){
									fgopacity = 1;
								}
								 
	                            int ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(bcol, (int)(bgopacity*255));
	                            tv.setBackgroundColor(new Color(ncolor, true));
	                            ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(fcol, (int)(fgopacity*255));
	                            tv.setForegroundColor(new Color(ncolor, true));
	                            // The note's title font takes the text colour. fontSize is
	                            // truncated to an int before becoming a float, so 12.7 gives 12.0.
	                            FontObject fo = tv.getFontObject(EditableFonts.FO_TITLE);
	                            fo.setColor(textColor);
	                            if(fsize != null){
		                            float fontSize = fsize.intValue(); 
		                            fo.setFont(fo.getFont().deriveFont(fontSize));
	                            }
							}catch(Exception e){
								Logger.error(e);
								tv.setBackgroundColor(new Color(bcol));
								tv.setForegroundColor( new Color(fcol));
							}
						}
	            	} else if("RELATION".equalsIgnoreCase(type)){
	            		// The relation is found in the foreign-key set by its converted name.
	            		// sourceID and targetID are used as given and must equal the schema.name
	            		// keys built above.
	            		String name = job.getString("name");
	            		name = Token.getName(name);
	            		String sourceID = job.getString("sourceID");
	            		String targetID = job.getString("targetID");
	            		ContainerView stv = (ContainerView)map.get(sourceID);
	            		ContainerView ttv = (ContainerView)map.get(targetID);
	            		FKIndexAssociation fk = (FKIndexAssociation)rm.getFKIndexAssociationSet().getByName(name);
	            		if(fk != null && stv != null && ttv != null){
		            		try{
		            			fk.setSourceTVTable(stv);	
		            			fk.setTargetTVTable(ttv);
		            		} catch (Exception e){
		            			Logger.error(e);
		            		}
		            		// The relation view is requested after both ends are set and is added
		            		// to the diagram once.
		            		TopView tv = fk.getViewFor(dpv);
		    				if(tv != null && ! dpv.getTopviewsList().contains(tv))
		    					dpv.add(tv);
		    				TVFKRelation fkv = (TVFKRelation)fk.getViewFor(dpv);
							if(fkv != null){
								try{
									fkv.setUseCustomFormat(true);
									fkv.setUseDefaultColor(false);
									// color and width are required here. If either is missing, the
									// failure is logged, and custom format stays on without the
									// new colour or width.
									int bcol = job.getJsonNumber("color").intValue();
									int width = job.getJsonNumber("width").intValue();
									double opacity;
									try{
										opacity = job.getJsonNumber("opacity").doubleValue();
									}catch(Exception e){
										opacity = 1;
									}
		
		                            Color c = DiagramToSVG.ColorUtil.getColor(bcol, (int)(opacity*255));
		                            fkv.setForegroundColor(c);
		                            fkv.setLineWidth(width);
									
								} catch (Exception e) {
									Logger.error(e);
								}
								
		                        // Points are appended to the view's own edge list in this order:
		                        // source port, each vertex, target port, each shifted by d.
		                        List points = fkv.getEdgePoints();
		                        JsonObject sp = job.getJsonObject("sourcePort");
		                        if(sp != null){
		                        	double x = sp.getJsonNumber("x").doubleValue();
		                        	double y = sp.getJsonNumber("y").doubleValue();
		                        	Point2D p = new Point2D.Double(x + d,y + d);
		                        	points.add(p);
		                        }
		                        JsonArray jv = job.getJsonArray("vertices");
		                        if(jv != null){
			                        for(int k = 0; k < jv.size(); k++){
			                        	JsonObject jp = jv.getJsonObject(k);
			                			double x = jp.getJsonNumber("x").doubleValue();
			                			double y = jp.getJsonNumber("y").doubleValue();
			                			Point2D p = new Point2D.Double(x + d,y + d);
			                			points.add(p);
			                        }
		                        }
	                        	sp = job.getJsonObject("targetPort");
		                        if(sp != null){
		                        	double x = sp.getJsonNumber("x").doubleValue();
		                        	double y = sp.getJsonNumber("y").doubleValue();
		                        	Point2D p = new Point2D.Double(x + d,y + d);
		                        	points.add(p);
					         		// Only the target-port point is registered as a connection, on
					         		// both the source and the target container.
					         		stv.addConnection(p,fkv);
					         		ttv.addConnection(p,fkv);
		                        }
							}
	            		}
	            	}
				}	
			}
		}
		TimeLog.log("createDiagram end");
		return dpv;
	}
	
	/**
	 * Adds one table shape to the thumbnail model from a layout item, shifting x and y by d.
	 * Without bounds no shape is added.
	 */
	static void dtmProcessTable(DiagramToSVG.DiagramThumbnailModel dm, JsonObject job, int d){
		String name = job.getString("name");
		String schema = job.getString("schema");
		name = Token.getName(name);
		schema = Token.getName(schema);
		boolean ext = job.getBoolean("external",false);
		DiagramToSVG.Shape tv = null;
		JsonObject jbounds = job.getJsonObject("bounds");
		
		if(jbounds != null){
			JsonNumber jnum = jbounds.getJsonNumber("x");
			int x = jnum.intValue();
			jnum = jbounds.getJsonNumber("y");
			int y = jnum.intValue();
			jnum = jbounds.getJsonNumber("width");
			int width = jnum.intValue();
			jnum = jbounds.getJsonNumber("height");
			int height = jnum.intValue();
			tv = new DiagramToSVG.Shape();
			tv.name = name;
			tv.schema = schema;
			tv.bounds = new Rectangle(x + d,y + d,width,height);
			dm.shapes.add(tv);
		}
		if(tv != null){
			// The view-number rule is the same as for full diagrams: only positive values are
			// applied.
			JsonNumber jvn = job.getJsonNumber("viewNum");
			if(jvn != null){
				int vnum = jvn.intValue();
				if(vnum > 0)
					tv.vnum = vnum;
			}
			JsonNumber jn = job.getJsonNumber("bgColor");
			if(jn != null){
				int bcol = jn.intValue();
				tv.bgCol = new Color(bcol);
			}else{
				tv.bgCol = Color.yellow;
			}
			jn = job.getJsonNumber("fgColor");
			if(jn != null){
				int fcol = jn.intValue();
				tv.fgCol = new Color(fcol);
			}else{
				tv.fgCol = Color.blue;
			}
			
			// bgColor and fgColor are read again here, or taken from the defaults above when
			// missing. The colours chosen above are always replaced by the alpha versions below,
			// or by these values in the catch.
			int bcol = job.getJsonNumber("bgColor") != null ? job.getJsonNumber("bgColor").intValue() : (tv.bgCol.getRGB() & 0xFFFFFF);
			int fcol = job.getJsonNumber("fgColor") != null ? job.getJsonNumber("fgColor").intValue() : (tv.fgCol.getRGB() & 0xFFFFFF);
			try{
				double bgopacity; 
				try{
					bgopacity = job.getJsonNumber("bgOpacity").doubleValue();
				}catch(Exception e){
					bgopacity = 1;
				}
                double fgopacity;
                try{
                	fgopacity = job.getJsonNumber("fgOpacity").doubleValue();
                }catch(Exception e){
                	fgopacity = 1;
                }
                int ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(bcol, (int)(bgopacity*255));
                tv.bgCol =(new Color(ncolor, true));
                ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(fcol, (int)(fgopacity*255));
                tv.fgCol = new Color(ncolor, true);
			}catch(Exception e){
				Logger.error(e);
				tv.bgCol = new Color(bcol);
				tv.fgCol = new Color(fcol);
			}
		}
	}
	
	/**
	 * Turns one RELATION or REFERENCE item into a Line. The line is added to dm.lines before its
	 * fields are read, so it is in the list even if a later read throws. A REFERENCE has no source
	 * or target IDs, reverses the point order and is always dashed.
	 */
	static void processRelation(DiagramToSVG.DiagramThumbnailModel dm, JsonObject job, int d, String type){
		DiagramToSVG.Line line = new DiagramToSVG.Line();
		dm.lines.add(line);
		List<Point2D> points = line.points;
		
		String name = job.getString("name");
		name = Token.getName(name);
		line.name = name;
		if(! "REFERENCE".equalsIgnoreCase(type)){
			String sourceID = job.getString("sourceID");
			String targetID = job.getString("targetID");
			line.sourceID = sourceID;
			line.targetID = targetID;
		}
		// sourceViewID and targetViewID are required for both types; a missing key throws out of
		// this method to the caller.
		String sourceViewID = job.getString("sourceViewID");
		String targetViewID = job.getString("targetViewID");
		line.sourceViewID = sourceViewID;
		line.targetViewID = targetViewID;
		// Colour errors are swallowed. A missing color means black, and opacity then adds the
		// alpha; for example 0xFF0000 with opacity 0.25 gets alpha 63.
		try{
			int tcol = 0;
			JsonNumber jn = job.getJsonNumber("color");
			if(jn != null){
				tcol = jn.intValue();
				line.fgCol = new Color(tcol); 
			}else{
				line.fgCol = Color.BLACK;
			}
			double topacity; 
			try{
				topacity = job.getJsonNumber("opacity").doubleValue();
			}catch(Exception e){
				topacity = 1;
			}
			int tcolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(tcol, (int)(topacity*255));
			line.fgCol = new Color(tcolor, true);
		}catch(Exception e){
		}
		
		// A string style of "dash", in any case, sets dashed; any other string clears it.
		JsonValue st = job.get("style");
		if(st != null){
			String style = ((JsonString)st).getString();
			if(style != null)
				line.dashed = "dash".equalsIgnoreCase(style);
		}
		// References override any style with a dashed line and the dash pattern "2,6".
		if("REFERENCE".equalsIgnoreCase(type)){
			line.dashed = true;
			line.dashArray = "2,6";
		}
		// A missing or non-numeric width leaves the line's default width.
		try{
			line.width = job.getJsonNumber("width").intValue();
		}catch(Exception e){
		}
		
    	// A REFERENCE starts at its target port and ends at its source port, so its points run the
    	// other way from a relation's.
    	JsonObject sp = null;
    	if("REFERENCE".equalsIgnoreCase(type)){
    		sp = job.getJsonObject("targetPort");
    	}else{
    		sp = job.getJsonObject("sourcePort");
    	}
        if(sp != null){
        	double x = sp.getJsonNumber("x").doubleValue();
        	double y = sp.getJsonNumber("y").doubleValue();
        	Point2D p = new Point2D.Double(x + d,y + d);
        	points.add(p);
        }
        JsonArray jv = job.getJsonArray("vertices");
        if(jv != null){
            for(int k = 0; k < jv.size(); k++){
            	JsonObject jp = jv.getJsonObject(k);
    			double x = jp.getJsonNumber("x").doubleValue();
    			double y = jp.getJsonNumber("y").doubleValue();
    			Point2D p = new Point2D.Double(x + d,y + d);
    			points.add(p);
            }
        }
        if("REFERENCE".equalsIgnoreCase(type)){
    		sp = job.getJsonObject("sourcePort");
    	}else{
    		sp = job.getJsonObject("targetPort");
    	}
        if(sp != null){
        	double x = sp.getJsonNumber("x").doubleValue();
        	double y = sp.getJsonNumber("y").doubleValue();
        	Point2D p = new Point2D.Double(x + d,y + d);
        	points.add(p);
        }
	}
	
	/**
	 * Builds the lightweight thumbnail model directly from layout JSON, without a database or
	 * model objects, with an offset of 5 instead of 40. Tables go through dtmProcessTable,
	 * relations and references through processRelation, and views and notes are handled inline.
	 * Unknown item types are ignored.
	 */
	static DiagramToSVG.DiagramThumbnailModel createDiagramThumbnailModel(String layout){
		DiagramToSVG.DiagramThumbnailModel dm = new DiagramToSVG.DiagramThumbnailModel();
		if(layout != null && ! layout.isEmpty()){
			
			int d = 5;

			InputStream stream = new ByteArrayInputStream(layout.getBytes(StandardCharsets.UTF_8));
			JsonObject jo = Json.createReader(stream).readObject();
			JsonArray ja = jo.getJsonArray("items");
			if(ja != null){
				int size = ja.size();
				for(int i = 0; i < size; i++){
					JsonObject job = ja.getJsonObject(i);
					String type = job.getString("type");
					if("TABLE".equalsIgnoreCase(type)){
						dtmProcessTable(dm, job, d);
					}else if("VIEW".equalsIgnoreCase(type)){
						String name = job.getString("name");
						String schema = job.getString("schema");
						name = Token.getName(name);
						schema = Token.getName(schema);
						DiagramToSVG.Shape tv = null;
						JsonObject jbounds = job.getJsonObject("bounds");
						if(jbounds != null){
							
							JsonNumber jnum = jbounds.getJsonNumber("x");
							int x = jnum.intValue();
							jnum = jbounds.getJsonNumber("y");
							int y = jnum.intValue();
							jnum = jbounds.getJsonNumber("width");
							int width = jnum.intValue();
							jnum = jbounds.getJsonNumber("height");
							int height = jnum.intValue();
							tv = new DiagramToSVG.Shape();
							tv.name = name;
							tv.schema = schema;
							tv.type = DiagramToSVG.SHAPE_TYPE_VIEW;
							tv.bounds = new Rectangle(x + d,y + d,width,height);
							dm.shapes.add(tv);
						}
						if(tv != null){
							JsonNumber jvn = job.getJsonNumber("viewNum");
							if(jvn != null){
								int vnum = jvn.intValue();
								if(vnum > 0)
									tv.vnum = vnum;
							}
							// The try below overwrites bgCol and fgCol from bcol and fcol, unless
							// it throws; these stay 0 when the keys are missing.
							int bcol = 0;
							int fcol = 0;
							JsonNumber jn = job.getJsonNumber("bgColor");
							if(jn != null){
								bcol = jn.intValue();
								tv.bgCol = new Color(bcol);
							}else{
								tv.bgCol = Color.green;
							}
							jn = job.getJsonNumber("fgColor");
							if(jn != null){
								fcol = jn.intValue();
								tv.fgCol = new Color(fcol);
							}else{
								tv.fgCol = Color.blue;
							}
							
							try{
								double bgopacity; 
								try{
									bgopacity = job.getJsonNumber("bgOpacity").doubleValue();
								}catch(Exception e){
									bgopacity = 1;
								}
                                double fgopacity;
                                try{
                                	fgopacity = job.getJsonNumber("fgOpacity").doubleValue();
                                }catch(Exception e){
                                	fgopacity = 1;
                                }
                                int ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(bcol, (int)(bgopacity*255));
                                tv.bgCol = new Color(ncolor, true);
                                ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(fcol, (int)(fgopacity*255));
                                tv.fgCol = new Color(ncolor, true);
							}catch(Exception e){
								Logger.error(e);
							}
						}
					}else if("RELATION".equalsIgnoreCase(type) || "REFERENCE".equalsIgnoreCase(type)){
						processRelation(dm, job, d, type);
					}else if("NOTE".equalsIgnoreCase(type)){
						DiagramToSVG.Shape tv = null;
						// A note shape has no name or schema; it carries the viewID, the text and
						// an optional font size instead.
						String viewID = job.getString("viewID");
						String text = job.getString("text");
						JsonNumber fsize = job.getJsonNumber("fontSize");
						JsonObject jbounds = job.getJsonObject("bounds");
						if(jbounds != null){
							
							JsonNumber jnum = jbounds.getJsonNumber("x");
							int x = jnum.intValue();
							jnum = jbounds.getJsonNumber("y");
							int y = jnum.intValue();
							jnum = jbounds.getJsonNumber("width");
							int width = jnum.intValue();
							jnum = jbounds.getJsonNumber("height");
							int height = jnum.intValue();
		
							tv = new DiagramToSVG.Shape();
							tv.name = null;
							tv.schema = null;
							tv.viewID = viewID;
							tv.text = text;
							if(fsize != null)
								tv.textFontSize = fsize.intValue(); 
							tv.type = DiagramToSVG.SHAPE_TYPE_NOTE;
							tv.bounds = new Rectangle(x + d,y + d,width,height);
							dm.shapes.add(tv);
						}
						if(tv != null){
							JsonNumber jvn = job.getJsonNumber("viewNum");
							if(jvn != null){
								int vnum = jvn.intValue();
								if(vnum > 0)
									tv.vnum = vnum;
							}
							int tcol = 0;
							JsonNumber jn = job.getJsonNumber("textColor");
							if(jn != null){
								tcol = jn.intValue();
								tv.textColor = new Color(tcol); 
							}else{
								tv.textColor = Color.BLACK;
							}
							double topacity; 
							try{
								topacity = job.getJsonNumber("textOpacity").doubleValue();
							}catch(Exception e){
								topacity = 1;
							}
							// The text colour is rebuilt from tcol with textOpacity, which counts
							// as 1 when it is missing.
							int tcolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(tcol, (int)(topacity*255));
							tv.textColor = new Color(tcolor, true);
							int bcol = 0;
							int fcol = 0;
							jn = job.getJsonNumber("bgColor");
							if(jn != null){
								bcol = jn.intValue();
								tv.bgCol = new Color(bcol);
							}else{
								tv.bgCol = Color.green;
							}
							jn = job.getJsonNumber("fgColor");
							if(jn != null){
								fcol = jn.intValue();
								tv.fgCol = new Color(fcol);
							}else{
								tv.fgCol = Color.blue;
							}
							try{
								double bgopacity; 
								try{
									bgopacity = job.getJsonNumber("bgOpacity").doubleValue();
								}catch(Exception e){
									bgopacity = 1;
								}
                                double fgopacity;
                                try{
                                	fgopacity = job.getJsonNumber("fgOpacity").doubleValue();
                                }catch(Exception e){
                                	fgopacity = 1;
                                }
                                int ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(bcol, (int)(bgopacity*255));
                                tv.bgCol =(new Color(ncolor, true));
                                ncolor = DiagramToSVG.ColorUtil.getIntColorWithAlpha(fcol, (int)(fgopacity*255));
                                tv.fgCol = new Color(ncolor, true);
							}catch(Exception e){
								Logger.error(e);
							}
						}
	                    
	            	}
				}	
			}
		}
		return dm;
	}
	/**
	 * Name and layout of one stored diagram; both stay null when no row matches or the query
	 * fails.
	 */
	static class DHelper{
		String layout;
		String name;
	}
	/**
	 * Returns only the layout, which is null when no row was found.
	 */
	private static String getLayoutFromDB(Connection conn, String id) {
		return getDiagramHelperFromDB(conn, id).layout;
	}
	
	/**
	 * The id is parsed as a long; a non-numeric id leaves -1, and the query runs with that value.
	 * Only the first row is read. SQL errors are logged and the helper is returned with whatever
	 * it holds. The statement is closed in finally, and the result set by try-with-resources.
	 */
	private static DHelper getDiagramHelperFromDB(Connection conn, String id) {
		DHelper dhelper = new DHelper();
		String layout = null;
		long lid = -1;
		try{
			lid = Long.parseLong(id);
		}catch(Exception e){
		}
		String sql = "select name,description, last_update, layout from osddmw_diagrams where id = ?";
        PreparedStatement st = null;
        try { 
			st = conn.prepareStatement(sql);
			st.setLong(1, lid);
			try(ResultSet rs = st.executeQuery();){
				 while(rs != null && rs.next()){
					 String name = rs.getString(1);
					 dhelper.name = name;
					 String desc = rs.getString(2);
					 String dt = rs.getString(3);
					 // The layout column is read as a Blob and decoded as UTF-8 text by
					 // blobToString.
					 Blob clob = rs.getBlob(4);
					 layout = blobToString(clob);
					 dhelper.layout = layout;
					 break;
				 }
			}
		} catch (SQLException e) {
			Logger.error(e);
		} finally {
			if (st != null)
				try {
					st.close();
				} catch (SQLException e) {
					Logger.error(e);
				}
		}
        return dhelper; 
	}
	private static void getObjectsFomLayout(String layout, List<String> tables, List<String> views, List<String> ext_tables){
	}
	/**
	 * Overload that collects both tables and views.
	 */
	private static void getObjectsFomLayout(String layout, List<String> tables, List<String> views, List<String> ext_tables, List<DiagramToSVG.Line> lines, List<JoinsHolder> jholders){
		getObjectsFomLayout(layout, tables, views, ext_tables, true, true, lines, jholders);
	}
	/**
	 * Scans the layout for object names without touching any model. Tables and views are listed as
	 * schema.name once each, external tables go to their own list, and implied foreign keys are
	 * collected for every occurrence. Relation lines land in the caller's lines list, with the
	 * offset 40 that createDiagram also uses.
	 */
	private static void getObjectsFomLayout(String layout, List<String> tables, List<String> views, List<String> ext_tables, boolean inclTables, boolean inclViews, List<DiagramToSVG.Line> lines, List<JoinsHolder> jholders){
		if(layout != null && ! layout.isEmpty()){
			DiagramToSVG.DiagramThumbnailModel dm = new DiagramToSVG.DiagramThumbnailModel();
			int d = 40;
			// dm.lines refers to the caller's list, so each line processRelation adds is added to
			// that list.
			dm.lines = lines;
			Map map = new HashMap();
			InputStream stream = new ByteArrayInputStream(layout.getBytes(StandardCharsets.UTF_8));
			JsonObject jo = Json.createReader(stream).readObject();
			JsonArray ja = jo.getJsonArray("items");
			if(ja != null){
				for(int i = 0; i < ja.size(); i++){
					JsonObject job = ja.getJsonObject(i);
					String type = job.getString("type");
					if(inclTables && "TABLE".equalsIgnoreCase(type)){
						
						String name = job.getString("name");
						String schema = job.getString("schema");
						name = Token.getName(name);
						schema = Token.getName(schema);
						String lname = name;
						if(schema != null)
							lname = schema + "." + name;
						// One map removes duplicates for both kinds: two items for HR and EMP give
						// a single "HR.EMP" entry, and a view with the same key as a listed table
						// is not added.
						if(map.get(lname) == null){
							map.put(lname,lname);
							// external defaults to false; external tables go to ext_tables and are
							// later imported with the type EXTERNAL TABLE.
							boolean ext = job.getBoolean("external",false);
							if(ext)
								ext_tables.add(schema + "." + name);
							else
								tables.add(schema + "." + name);
						}
						if(jholders != null)
							processImpliedFKeys(job, type,jholders,schema, name);
					}else if(inclViews && "VIEW".equalsIgnoreCase(type)){
						String name = job.getString("name");
						String schema = job.getString("schema");
						name = Token.getName(name);
						schema = Token.getName(schema);
						String lname = name;
						if(schema != null)
							lname = schema + "." + name;
						if(map.get(lname) == null){
							map.put(lname,lname);
							views.add(schema + "." + name);
						}
						if(jholders != null)
							processImpliedFKeys(job, type, jholders, schema, name);
					}else if("REFERENCE".equalsIgnoreCase(type) || "RELATION".equalsIgnoreCase(type)){
						processRelation(dm, job, d, type );
					}
				}
			}
		}
	}
	/**
	 * Creates one JoinsHolder per item whose impliedForeignKeys array is non-empty. Every element
	 * must have schema, tableName, columnName, refSchema, refTable, refColumnName and
	 * discoverySource, or getString throws. All names except discoverySource go through
	 * Token.getName.
	 */
	private static void processImpliedFKeys(JsonObject job, String type, List<JoinsHolder> jholders, String owner, String container) {
		if(jholders != null){
			JsonArray ja = job.getJsonArray("impliedForeignKeys");
			if(ja != null && ja.size() > 0){
				JoinsHolder jh = new JoinsHolder();
				jholders.add(jh);
				jh.type = type;
				jh.schema = owner;
				jh.table = container;
				for(int i = 0; i < ja.size(); i++){
					JsonObject ifk = ja.getJsonObject(i);
					String schema = ifk.getString("schema");
					String tname = ifk.getString("tableName");
					tname = Token.getName(tname);
					schema = Token.getName(schema);
					String cname = ifk.getString("columnName");
					cname = Token.getName(cname);
					String rschema = ifk.getString("refSchema");
					String rtname = ifk.getString("refTable");
					rtname = Token.getName(rtname);
					rschema = Token.getName(rschema);
					String rcname = ifk.getString("refColumnName");
					rcname = Token.getName(rcname);
					String discoverySource = ifk.getString("discoverySource");
					Join join = new Join(schema,tname,cname, rschema, rtname, rcname);
					join.setDiscoverySource(discoverySource);
					jh.joins.add(join);
				}
			}
		}
	}



	/**
	 * Returns a JSON object listing the distinct table, view and relation names of the layout, or
	 * "{}" for a null or empty layout. One map covers all three kinds, so a name that appears
	 * under two kinds is listed once, under the first kind seen. Relation names carry no schema
	 * prefix.
	 */
	public static String getObjectsFomLayout(String layout){
		if(layout != null && ! layout.isEmpty()){
			List<String> tables = new ArrayList<>();
			List<String> views = new ArrayList<>();
			List<String> fkeys = new ArrayList<>();
			Map map = new HashMap();
			InputStream stream = new ByteArrayInputStream(layout.getBytes(StandardCharsets.UTF_8));
			JsonObject jo = Json.createReader(stream).readObject();
			JsonArray ja = jo.getJsonArray("items");
			if(ja != null){
				for(int i = 0; i < ja.size(); i++){
					JsonObject job = ja.getJsonObject(i);
					String type = job.getString("type");
					if("TABLE".equalsIgnoreCase(type)){
						String name = job.getString("name");
						String schema = job.getString("schema");
						name = Token.getName(name);
						schema = Token.getName(schema);
						String lname = name;
						if(schema != null)
							lname = schema + "." + name;
						if(map.get(lname) == null){
							map.put(lname,lname);
							tables.add(lname);
						}
					}else if("VIEW".equalsIgnoreCase(type)){
						String name = job.getString("name");
						String schema = job.getString("schema");
						name = Token.getName(name);
						schema = Token.getName(schema);
						String lname = name;
						if(schema != null)
							lname = schema + "." + name;
						if(map.get(lname) == null){
							map.put(lname,lname);
							views.add(lname);
						}
					}else if("RELATION".equalsIgnoreCase(type)){
						String name = job.getString("name");
						name = Token.getName(name);
						String lname = name;
						if(map.get(lname) == null){
							map.put(lname,lname);
							fkeys.add(lname);
						}
					}
				}
			}
			return getObjectsJSON(tables, views, fkeys);
		}
		return "{}";
	}


	/**
	 * Builds the JSON by joining strings, leaving out any empty array. For example, tables
	 * ["HR.EMP"], no views and fkeys ["FK1"] give {"tables":["HR.EMP"],"fkeys":["FK1"]}, and three
	 * empty lists give {}. Names are placed between quotes exactly as they are.
	 */
	private static String getObjectsJSON(List<String> tables, List<String> views, List<String> fkeys) {
		String res = "{";
		boolean first = true;
		if(tables.size() > 0){
			first = false;
			res += "\"tables\":[";
			boolean sfirst = true;
			for(String s:tables){
				if(! sfirst)
					res += ",";
				sfirst = false;
				res += "\"" + s + "\"";
			}
			res += "]";
		}
		if(views.size() > 0){
			if(! first)
				res += ",";
			first = false;
			res += "\"views\":[";
			boolean sfirst = true;
			for(String s:views){
				if(! sfirst)
					res += ",";
				sfirst = false;
				res += "\"" + s + "\"";
			}
			res += "]";
		}
		if(fkeys.size() > 0){
			if(! first)
				res += ",";
			first = false;
			res += "\"fkeys\":[";
			boolean sfirst = true;
			for(String s:fkeys){
				if(! sfirst)
					res += ",";
				sfirst = false;
				res += "\"" + s + "\"";
			}
			res += "]";
		}
		res += "}";
		return res;
	}

	/**
	 * Decodes the blob as UTF-8 in 4096-character chunks; a null blob gives "". Read errors are
	 * wrapped in a RuntimeException, which the outer catch logs before returning "".
	 */
	public static String blobToString(Blob blob){
		try{
			StringBuffer result = new StringBuffer(); 
			if(blob != null){
				int read = 0;
				Reader reader = null; 
				final char[] buffer = new char[1024 << 2]; //4096
				try {
					reader = new InputStreamReader(blob.getBinaryStream(), "UTF-8");
					while( (read = reader.read(buffer)) != -1) {
						result.append(buffer, 0, read); 
					}
				} catch (SQLException ex){ 
					throw new RuntimeException("Unable to read layout data.", ex);
				} catch (IOException ex){ 
					throw new RuntimeException("Unable to read layout data.", ex);
				}finally {
					try{
						// Errors while closing the reader are ignored, so they cannot replace the
						// result or an earlier error.
						if (reader != null) reader.close(); 
					} catch (Exception ex) {
					}
				}
			}
			return result.toString(); 
		} catch(Exception e){
			Logger.error(e);
		}
		return "";
	}
	
	/**
	 * Joins the file's lines with no separator, so the lines {"items": and []} become
	 * {"items":[]}. FileReader uses the platform default charset. Errors are logged and the text
	 * read so far is returned.
	 */
	private static String getLayoutFromFile(String fileName) {
		String res = "";
		FileReader fr;
		try {
			fr = new FileReader(fileName);
			BufferedReader br = new BufferedReader(fr);
			String s;
			while((s = br.readLine()) != null) {
				res += s;
			}
			fr.close();
		} catch (FileNotFoundException e) {
			Logger.error(e);
		} catch (IOException e) {
			Logger.error(e);
		}
		return res;
	}
	
	
	/**
	 * Streams a report for a stored diagram. It reads the layout, collects objects with the table
	 * and view filters applied, imports them with comments, adds the implied joins, optionally
	 * rebuilds the diagram and hands everything to the report builder. Any failure is logged.
	 */
	public static void returnReport(Connection conn,OutputStream outStream, String id, boolean createTOC, boolean inclTables, boolean inclViews, boolean createDiagram, boolean inclSelect, boolean dmwdef) {
		try {
			DHelper dh = getDiagramHelperFromDB(conn,id);
			String layout = dh.layout;
			// get objects from layout
			List<String> tables = new ArrayList<>();
			List<String> views = new ArrayList<>();
			List<String> ext_tables = new ArrayList<>();
			List<DiagramToSVG.Line> lines = new ArrayList<>();
			List<JoinsHolder> jholders = new ArrayList<>();
			
			getObjectsFomLayout(layout, tables, views, ext_tables,inclTables,inclViews, lines, jholders);
			
			// create the model
			RelationalDesign relModel = importObjects(conn, tables, views, ext_tables,true );
			// The implied joins are added after generateDesign has filled the model.
			relModel.addJoins(jholders);
			
			Settings set = relModel.getDesign().getSettings();
			set.setGenerateHTMLReportTOCInSeparateFile(false);
			// inclSelect decides whether each view's SELECT text appears in the report.
			set.setIncludeSelectStatementInViewReport(inclSelect);
			
			DPVRelational dpv = null;
			if(createDiagram){
				// IDs are initialised and the diagram rebuilt only when a diagram is wanted;
				// otherwise dpv stays null.
				DiagramToSVG.initNumIDs(relModel);
				// creating the diagram
				dpv = createDiagram(relModel, layout);
			}

    		returnReport(conn,outStream, relModel, dpv, createTOC, inclTables, inclViews, dmwdef, "Report for diagram " + dh.name, lines);
		} catch (Exception e) {
			Logger.error(e);
		}
	}


	/**
	 * Imports the given schema.name lists into a fresh design with partitions, triggers, spatial
	 * data, storage and DDL details off. The handler is initialised on the connection before its
	 * RDBMS site is read, and the storage design is opened before generateDesign. Import errors
	 * are logged and the partly filled model is still returned.
	 */
	static RelationalDesign importObjects(Connection conn, List<String> tables, List<String> views, List<String> ext_tables, 
			boolean importComments) {
		Design.dmInternalsDistDir = webPath;
		MetaFileLoader.DMWEB = true;

		Design des = getDesign(false,false,false);
		RelationalDesign relModel = des.getRelationalDesign();
		Settings settings = des.getSettings();
		settings.setImportPartitions(false);
		settings.setImportSecondaryTables(false);
		settings.setImportColumnDetails(false);
		settings.setImportSpatialProperties(false);
		settings.setImportTriggers(false);
		settings.setScanForUsedStructuredTypes(false);
		settings.setIncludeDefaultSettingsInDDL(false);
		settings.setIncludeStorageInDDL(false);
		settings.setIncludeTablespaceInDDL(false);
		settings.setIncludeLoggingInDDL(false);
		settings.setImportCommentsInRDBMS(importComments);		
		
		DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
		handler.init(conn);
		relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
		StorageDesign sd = relModel.getStorageDesign();
		sd.openStorageDesign();
		
        // Views are included because skipViews is false; the list order is tables, external
        // tables, views.
        List objects = getObjectToImport(tables,views,ext_tables,false);
		ImportLogger importLog = new ImportLogger();
		try {
			handler.generateDesign(conn, objects, importLog);
		} catch (Exception e) {
			Logger.error(e);
		}
		return relModel;
	}
	/**
	 * Overload without a table-name filter.
	 */
	static RelationalDesign importObjects(Connection conn, Design des, List<String> schemas, 
			boolean itables, boolean iviews, boolean importComments) {
		return importObjects(conn, des, schemas, itables, iviews, importComments,null);
	}
	
	/**
	 * Imports whole schemas into the given design, using the same detail settings as the list
	 * overload. When names is non-empty it filters tables only, and views are always taken in
	 * full.
	 */
	static RelationalDesign importObjects(Connection conn, Design des, List<String> schemas, 
			boolean itables, boolean iviews, boolean importComments, List names) {
		Design.dmInternalsDistDir = webPath;
		MetaFileLoader.DMWEB = true;

		RelationalDesign relModel = des.getRelationalDesign();
		Settings settings = des.getSettings();
		settings.setImportPartitions(false);
		settings.setImportSecondaryTables(false);
		settings.setImportColumnDetails(false);
		settings.setImportSpatialProperties(false);
		settings.setImportTriggers(false);
		settings.setScanForUsedStructuredTypes(false);
		settings.setIncludeDefaultSettingsInDDL(false);
		settings.setIncludeStorageInDDL(false);
		settings.setIncludeTablespaceInDDL(false);
		settings.setIncludeLoggingInDDL(false);
		settings.setImportCommentsInRDBMS(importComments);
		
		DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
		handler.init(conn);
		relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
		StorageDesign sd = relModel.getStorageDesign();
		sd.openStorageDesign();
		List list = new ArrayList();
		for(String s:schemas){
			// Each schema name becomes one DBObject used as the scope for getDBObjects.
			list.add(new DBObject(true,s));
		}
		List objects = new ArrayList();
		ImportLogger importLog = new ImportLogger();
		
		try {
			if(itables){
				// A null or empty names list keeps every table; otherwise only tables whose
				// getName is in the list are kept, so names ["EMP"] keeps EMP and drops DEPT.
				List<DBObject> l = handler.getDBObjects(conn,list,"TABLE");
				if(names != null && names.size() > 0){
					for(DBObject dbo:l){
						if(names.contains(dbo.getName()))
							objects.add(dbo);
					}
				}else
					objects.addAll(l);
			}
			if(iviews)
				objects.addAll(handler.getDBObjects(conn,list,"VIEW"));
			
			handler.generateDesign(conn, objects, importLog);
		} catch (Exception e) {
			Logger.error(e);
		}
		return relModel;
	}



	/**
	 * Builds a report template with descriptions, columns and their comments, constraints, foreign
	 * keys in both directions and indexes. The template's diagram option is off; the diagram comes
	 * separately through dpv and lines. Tables are listed before views. Label.class is passed when
	 * the model has any views, Table.class otherwise. Failures are logged.
	 */
	static void returnReport(Connection conn,OutputStream outStream, RelationalDesign relModel,DPVRelational dpv, boolean createTOC, boolean tables, boolean views, boolean dmwdef, String reportTitle, List<DiagramToSVG.Line> lines) {
		TimeLog.log("Report started!");
		try{

    		StandardReportTemplate srt = new StandardReportTemplate(" ", null, "0", true);
    		srt.setUseDescriptionInfo(true);
    		srt.setUseQuantitativeInfo(true);
    		srt.setUseTableColumns(true);
    		srt.setUseTableColumnsComments(true);
    		srt.setUseTableConstraints(true);
    		srt.setUseTableFKReferredFrom(true);
    		srt.setUseTableFKReferringTo(true);
    		srt.setUseTableIndexes(true);
    		srt.setUseDiagrams(false);

    		java.util.HashMap<String,Object> extraParams = new java.util.HashMap<String,Object>();
    		extraParams.put("out_format", "HTML");
    		extraParams.put("reports_path", "D:/A_Reports");
    		// The current time in milliseconds is appended so each run gets a different file name.
    		extraParams.put("reportCustomFilenName", "all_tables" + System.currentTimeMillis());
    		extraParams.put("reportCaption", reportTitle);
    		extraParams.put("report_template", srt);
    		extraParams.put("addTables", true);
    		extraParams.put("addViews", true);
      		extraParams.put("cssFiles", "osddm_main.css");


    		ReportsGenerator g = new ReportsGenerator();
    		// The same-file contents setting is set again on the model's design just before the
    		// report is generated.
    		relModel.getDesign().getSettings().setGenerateHTMLReportTOCInSeparateFile(false);
    		List list = new ArrayList();
    		relModel.getTableSet().addAllElementsTo(list);
    		 
    		if(relModel.getTableViewSet().size() > 0){
        		relModel.getTableViewSet().addAllElementsTo(list);
        		g.createReport(Label.class, relModel, list, extraParams, outStream, dpv,createTOC,dmwdef, lines);
    		}else{
    			g.createReport(Table.class, relModel, list, extraParams, outStream, dpv,createTOC,dmwdef,lines);
    		}
    		TimeLog.log("Report generated!");
		} catch(Exception e){
			Logger.error(e);
		}
	}

	/**
	 * Creates a Design with its logical types rebuilt and one relational design set as active, and
	 * switches its importing and loading flags on. With allDetails false, partitions, triggers,
	 * structured-type scanning, spatial data and secondary tables are off. With true, partitions
	 * and type scanning are on, and triggers and spatial follow the arguments. Secondary tables
	 * are off in both cases.
	 */
	static Design getDesign(boolean allDetails, boolean triggers, boolean spatial){
		Design des = new Design();
		LogicalDataTypesReader lr = new LogicalDataTypesReader();
		lr.recreateLogicalTypes(des);
		RelationalDesign relModel = des.addRelationalDesign();
		des.setRelationalDesign(relModel);
		des.setPropagatePKChahges(false);
		des.setImporting(true);
		des.setLoading(true);
		Settings s = des.getSettings();
		if(! allDetails){
			s.setImportPartitions(false);
			s.setImportTriggers(false);
			s.setScanForUsedStructuredTypes(false);
			s.setImportSpatialProperties(false);
			s.setImportSecondaryTables(false);
		}else{
			s.setImportPartitions(true);
			s.setImportTriggers(triggers);
			s.setScanForUsedStructuredTypes(true);
			s.setImportSpatialProperties(spatial);
			s.setImportSecondaryTables(false);
		}
		return des;
	}


	/**
	 * Combines the lists in this order: tables, then external tables, then views unless skipViews
	 * is set.
	 */
	static List getObjectToImport(List<String> tables, List<String> views, List<String> ext_tables,boolean skipViews) {
		List objects = new ArrayList();
		objects.addAll(getDBobjects(tables,"TABLE"));
		objects.addAll(getDBobjects(ext_tables,"EXTERNAL TABLE"));
		if(! skipViews)
			objects.addAll(getDBobjects(views,"VIEW"));
		return objects;
	}
	
	/**
	 * Splits each entry at its first dot: "HR.EMP" gives schema HR and name EMP, and "A.B.C" gives
	 * A and "B.C". An entry without a dot or starting with one is skipped, and a null list gives
	 * an empty result.
	 */
	static List getDBobjects(List<String> objs, String type){
		List list = new ArrayList();
		if(objs != null){
			for(String s: objs){
				int ind = s.indexOf('.');
				
				if(ind > 0){
					String schema = s.substring(0, ind);
					String name = s.substring(ind + 1);
					list.add(new DBObject(true, name, type, schema));
				}
			}
		}
		return list;
	}
	
	/**
	 * Case-insensitively true for true, yes, y, on and t; anything else, including null, empty and
	 * "1", is false.
	 */
	static boolean getBoolean(String value){
		if(value == null || value.isEmpty())
			return false;
		boolean bval = false;
		try{
			bval = "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value) || 
					"on".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value);
		} catch(Exception e){}
		return bval;
	}
	
	/**
	 * Null or empty returns def. Any other value is true only for true, yes, y or on, so "t", or
	 * "maybe" with def true, gives false.
	 */
	static boolean getBoolean(String value, boolean def){
		if(value == null || value.isEmpty())
			return def;
		boolean bval = def;
		try{
			bval = "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value) || 
					"on".equalsIgnoreCase(value);
		} catch(Exception e){}
		return bval;
	}
	
	/**
	 * Implied foreign-key joins of one table or view read from a layout item. type starts as
	 * TABLE, and processImpliedFKeys replaces it with the item's type exactly as written.
	 */
	public static class JoinsHolder{
		public String type = "TABLE";
		public String schema;
		public String table;
		public List<Join> joins = new ArrayList<>();
	}
}
