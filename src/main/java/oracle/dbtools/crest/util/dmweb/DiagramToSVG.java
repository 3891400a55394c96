/*
 * Turns a diagram's views into SVG text written to a Writer. Tables, entities, views and notes
 * become translated, clipped groups, and foreign keys, relationships, type substitutions, labels
 * and arcs become paths, polygons and circles. The entry points number the top-level objects for
 * clip-path IDs, shift the diagram so its top-left corner sits at (5, 5), and write the svg tag
 * and defs. They then draw connectors before shapes, so boxes paint over line ends. Each box
 * generator opens a group through addShape, lays its text out from a running yCursor and closes
 * the group itself, while colours and fonts fall back from view to classification type to design
 * defaults to constants.
 */
package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Writer;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.AbstractView;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.datatypes.CollectionType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.swingui.StringDimension;
import oracle.dbtools.crest.swingui.editor.viewbuilder.SQLNameHelper;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.model.ClassificationType;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.FontObject;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.util.options.format.DefaultFontAndColor;
import oracle.dbtools.crest.util.options.format.DefaultLineWidthAndColor;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.logical.Attribute;
import oracle.dbtools.crest.model.design.logical.AttributeView;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.util.string.StringUtilities;
import java.awt.Dimension;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Collection;
import oracle.dbtools.crest.model.design.logical.Arc;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.FKArc;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.swingui.TVConnector;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.swingui.logical.TVRelation;
import java.io.StringWriter;
import java.util.TreeMap;
import oracle.dbtools.crest.model.design.ConnectionInterface;
import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.swingui.TVLabel;
import oracle.dbtools.crest.swingui.TVNote;
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import oracle.dbtools.crest.imports.metadata.DiagramProcessor;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * Colours, fonts, opacities, SVG symbol strings, CSS class names and shared
 * fields used when a diagram is rendered as SVG.
 * <p>
 * Writes diagram elements (shapes, views and parts) as SVG markup into a Writer, using each
 * view's bounds and the design's default fonts and colours, and resolves the colours and fonts
 * used for them from view, classification type and design-level defaults. Layout is measured with
 * StringDimension so the text positions match the fonts that are emitted. Every write catches its
 * IOException and prints or logs it, so callers never see a write failure.
 */
@SuppressWarnings({"all", "unchecked"})
public class DiagramToSVG {

	// Fallback colours. getBackgroundColor and getTableForegroundColor return these when there is
	// no TopView, or when no view, classification or design-level colour applies.
	public static final Color DEFAULT_FOREGROUND = Color.black;
	public static final Color DEFAULT_BACKGROUND = new Color(255, 255, 180);
	public static final Color DEFAULT_DATATYPE_COLOR = new Color(0, 128, 0);
	public static final Color DEFAULT_ALLOW_NULL_COLOR = Color.red;

	public static Font FONT_DIALOG = new Font("Dialog", Font.PLAIN, 10);
	/**
	 * Default font
	 * "Dialog" is a Java logical font and always resolves. If Arial is not installed, AWT falls
	 * back to Dialog, so text metrics can differ between machines.
	 */
	public static Font FONT_ARIAL = new Font("Arial",Font.PLAIN, 10);

	public static final String NOT_NULL = "*";
	public static final int TYPE_LEFT = 5;
	public static final int ROW_SPACING = 3;
	public static final int MORE_ARROW_PADDING = 4;
	public static final int MORE_ARROW_WIDTH = 8;
	public static final int MORE_ARROW_HEIGHT = 8;
	// generateTableView declares a local COLUMN_LEFT of titlePosition / 2, which is 10 and hides
	// this field, while the structured-type rows in the generators use the literal 25.
	public static final int COLUMN_LEFT = 25;

	// Fixed values
	public static float OPACITY_BGR = 0.15f;
	// Opacities are fractions from 0 to 1. setDMWebDefForTV turns them into alpha values as 255 *
	// value after an int cast, so OPACITY_TABLE_BGR gives alpha 51, OPACITY_FK_LINE gives 102 and
	// OPACITY_BORDER gives 25.
	public static float OPACITY_TABLE_BGR = 0.20f;
	// Default fill-opacity for the addUseOfDef key icons, and for the key letters that
	// generateTable writes in normal mode.
	public static float OPACITY_ICON = 1.0f;
	public static float OPACITY_FK_ICON = 1.0f;
	// Also written as the root svg element's stroke-opacity in addSVGOpenTag, so any stroke
	// without its own stroke-opacity inherits 0.4.
	public static float OPACITY_FK_LINE = 0.40f;
	public static float OPACITY_SCHEMA = 0.40f;
	public static float OPACITY_NAME = 0.80f;
	// Default opacity used by the addText overloads that take no opacity argument.
	public static float OPACITY_TABLE_NAME = 1.0f;
	public static float OPACITY_PK_NAME = 1.0f;
	/**
	 * Default border line opacity
	 */
	public static float OPACITY_BORDER = 0.10f;
	public static float OPACITY_DATA_TYPE = 0.40f;

	// Icon colors
	public static Color COLOR_TABLE = Color.decode("#FBCE4A");
	// These are the dmweb default fills that getDMWebDefBGCollor chooses from the container's type
	// ID or class. COLOR_NOTE is not among them, so notes fall through to the other colour
	// sources.
	public static Color COLOR_EXT_TABLE = Color.decode("#12B6CF");
	public static Color COLOR_ORACLE_LOG_TABLE = Color.decode("#E4E4E4");
	public static Color COLOR_MVIEW = Color.decode("#5A68AD");
	public static Color COLOR_VIEW = Color.decode("#81BB5F");
	public static Color COLOR_NOTE = Color.decode("#81BB5F");
	// Used as the dmwebdef border colour in generateTableView and as the base RGB for the
	// foreground colours that setDMWebDefForTV sets.
	public static Color COLOR_BLACK = Color.decode("#000000");
	
	// The same hex values are written as literals into STYLE for the pk_name and nnc classes.
	// Editing one without the other makes the SVG class colours and these Java-side colours
	// disagree.
	public static Color COLOR_PK_NAME = Color.decode("#309FDB");
	public static Color COLOR_NNC = Color.decode("#E95B54");
	
	public static Color COLOR_PK_ICON = Color.decode("#ED813E");
	public static Color COLOR_UK_ICON = Color.decode("#309FDB");
	public static Color COLOR_FK_ICON = Color.decode("#3CAF85");
	public static Color COLOR_NOTNULL_ICON = Color.decode("#E95B54");

	// Filled by the static block below, which must stay above the *_SYM_SVG initializers. Static
	// initializers run in source order, so moving the block after them would concatenate "null"
	// into the symbol markup.
	public static String PK_PATH;
	public static String FK_PATH;
	public static String UK_PATH;
	static {
		
		// Builds the primary-key symbol's path markup from pieces. Its coordinates are in the
		// space that PK_SYM_OPEN_SVG's viewBox maps onto the icon's on-screen size.
		StringBuffer sb= new StringBuffer();	 
		sb.append("<path d=\"M418.119,331.046c4.094,4.374,7.766,8.186,10.996,11.416c3.237,3.238,6.714,6.376,10.427,9.422");
		sb.append("   c3.71,3.042,6.427,4.568,8.135,4.568c3.241,0,9.517-4.661,18.843-13.99c9.328-9.321,13.989-15.604,13.989-18.842");
		sb.append("   c0-1.523-2.714-5.421-8.138-11.704c-5.421-6.276-12.364-13.702-20.838-22.271c-8.473-8.565-16.703-16.744-24.694-24.55");
		sb.append("   c-8.001-7.81-15.8-15.373-23.417-22.703c-7.611-7.327-11.992-11.56-13.135-12.703c-1.902-1.902-4.093-2.853-6.563-2.853");
		sb.append("   c-3.237,0-9.521,4.661-18.843,13.988c-9.328,9.322-13.989,15.605-13.989,18.843c0,1.711,1.522,4.421,4.568,8.138");
		sb.append("   c3.046,3.71,6.188,7.187,9.421,10.424c3.23,3.23,7.047,6.899,11.42,10.992c4.377,4.093,6.848,6.423,7.423,6.995l-27.408,27.404");
		sb.append("   L254.954,222.268c24.94-33.498,37.408-68.236,37.408-104.211c0-31.024-9.761-56.293-29.263-75.801");
		sb.append("   c-19.512-19.511-44.778-29.265-75.805-29.265c-30.454,0-60.244,9.042-89.363,27.119c-29.121,18.083-52.727,41.686-70.808,70.808");
		sb.append("   C9.042,140.038,0,169.828,0,200.28c0,31.029,9.753,56.286,29.265,75.803c19.511,19.517,44.777,29.27,75.801,29.27");
		sb.append("   c35.976,0,70.71-12.467,104.212-37.407l191.574,191.579c5.332,5.328,11.796,7.994,19.417,7.994c7.991,0,15.704-3.72,23.12-11.14");
		sb.append("   c7.426-7.426,11.143-15.129,11.143-23.127c0-7.617-2.666-14.092-7.994-19.417l-62.811-62.811l27.405-27.404");
		sb.append("   C411.699,324.195,414.033,326.666,418.119,331.046z M221.556,161.458c-10.656,10.657-23.601,15.987-38.828,15.987");
		sb.append("   c-7.996,0-15.896-1.812-23.7-5.43c3.617,7.808,5.426,15.706,5.426,23.7c0,15.229-5.327,28.171-15.987,38.828");
		sb.append("   c-10.66,10.655-23.606,15.986-38.831,15.986c-15.227,0-28.168-5.325-38.828-15.986c-10.657-10.657-15.987-23.599-15.987-38.828");
		sb.append("   c0-15.227,5.327-28.171,15.987-38.828C81.464,146.23,94.409,140.9,109.636,140.9c7.992,0,15.893,1.809,23.695,5.424");
		sb.append("   c-3.616-7.804-5.424-15.706-5.424-23.699c0-15.227,5.327-28.171,15.987-38.828c10.66-10.657,23.604-15.987,38.831-15.987");
		sb.append("   c15.227,0,28.171,5.327,38.828,15.987c10.657,10.66,15.987,23.601,15.987,38.828");
		sb.append("C237.539,137.852,232.209,150.797,221.556,161.458z   \" fill=\"#ff8345\"/>");
		PK_PATH = sb.toString();

		// Path markup for the foreign-key symbol, drawn in the coordinate space of
		// FK_SYM_OPEN_SVG's viewBox.
		FK_PATH = "<path d=\"M40.332,31.592c-2.377,0-4.515,1-6.033,2.598l-17.737-8.686c0.061-0.406,0.103-0.82,0.103-1.246    c0-0.414-0.04-0.818-0.098-1.215l17.711-8.589c1.519,1.609,3.666,2.619,6.054,2.619c4.603,0,8.333-3.731,8.333-8.333    c0-4.603-3.73-8.333-8.333-8.333s-8.333,3.73-8.333,8.333c0,0.414,0.04,0.817,0.098,1.215l-17.709,8.589    c-1.519-1.609-3.666-2.619-6.054-2.619C3.73,15.925,0,19.656,0,24.258c0,4.603,3.73,8.333,8.333,8.333    c2.377,0,4.515-1,6.033-2.596l17.736,8.685c-0.062,0.406-0.104,0.82-0.104,1.245c0,4.604,3.73,8.333,8.333,8.333    s8.333-3.729,8.333-8.333C48.665,35.322,44.935,31.592,40.332,31.592z\" fill=\"#13bf3b\"/>";

		// The unique-key symbol is two polygons. The leading tab and the newline only change the
		// formatting of the emitted defs.
		StringBuffer path = new StringBuffer();
		path.append("\t<polygon points=\"236.99,11.41 0,246.348 236.99,478.678 236.99,350.609 129.864,245 236.99,139.391  \" fill=\"#0064fb\"/>\n");
		path.append("<polygon points=\"253.01,478.59 490,243.651 253.01,11.322 253.01,139.391 360.136,245 253.01,350.609  \" fill=\"#0064fb\"/>");
		UK_PATH = path.toString();

	}
	
	// Each *_SYM_SVG is a nested svg with an id and a viewBox, written once into defs by addDefs.
	// addUseOfDef references them as #fk_sym, #pk_sym or #uk_sym at width and height 8, and the
	// viewBox scales each path down into that 8 by 8 box.
	static String FK_SYM_OPEN_SVG = "<svg id=\"fk_sym\" viewBox=\"0 0 48.665 48.665\" style=\"enable-background:new 0 0 48.665 48.665;\" >";
	public static String FK_SYM_SVG = FK_SYM_OPEN_SVG+"\n<g>\n"+FK_PATH+"\n</g>\n</svg>";
	public static Color FK_SYM_COLOR = new Color(19,192,159);
	
	static String PK_SYM_OPEN_SVG = "<svg id=\"pk_sym\" viewBox=\"0 0 480.509 480.509\" style=\"enable-background:new 0 0 480.509 480.509;\" >";
	public static String PK_SYM_SVG = PK_SYM_OPEN_SVG+"\n<g>\n"+PK_PATH+"\n</g>\n</svg>";
	public static Color PK_SYM_COLOR = new Color(255,131,69);

	
	static String UK_SYM_OPEN_SVG = "<svg id=\"uk_sym\" viewBox=\"0 0 490 490\" style=\"enable-background:new 0 0 490 490;\" >";
	public static String UK_SYM_SVG = UK_SYM_OPEN_SVG+"\n<g>\n"+UK_PATH+"\n</g>\n</svg>";
	public static Color UK_SYM_COLOR = new Color(0,100,251);
	
	// styles
	public static String CSS_CLASS_TABLE_NAME="t_name";
	// Class names applied by addTextWithClass. The STYLE sheet below must define a rule for each
	// of them, or dmwebdef text gets only the shared rule.
	public static String CSS_CLASS_COLUMN_NAME="c_name";
	public static String CSS_CLASS_COLUMN_DT="column_dt";
	public static String CSS_CLASS_PK_NAME="pk_name";
	public static String CSS_CLASS_NNC="nnc";
	
	// Written after the svg open tag only when dmwebdef is set. All five classes share a black
	// fill at 0.8 opacity and font-size 10, and then single rules override them: datatype text
	// drops to 0.4, while pk_name and nnc get their colours at full opacity. Layout positions are
	// measured with the resolved Java font, but this sheet fixes the rendered size at 10. The
	// CDATA section keeps the braces and selectors from being parsed as XML.
	public static String STYLE="<style type=\"text/css\" >\n <![CDATA[ \n "
			+ "text."+CSS_CLASS_COLUMN_NAME+",text."+
			CSS_CLASS_COLUMN_DT+",text."+
			CSS_CLASS_PK_NAME+",text."+
			CSS_CLASS_NNC+",text."+
			CSS_CLASS_TABLE_NAME+"  { stroke: none; \n"
			+"    fill: black; \n"
			+"    fill-opacity: 0.8; \n"
			+"     font-size: 10; }\n"
			+" text."+CSS_CLASS_COLUMN_DT+"{ fill-opacity: 0.4; }\n"
			+" text."+CSS_CLASS_PK_NAME+"{ fill: #309FDB; fill-opacity: 1.0; }\n"
			+" text."+CSS_CLASS_NNC+"{ fill: #E95B54; fill-opacity: 1.0; }\n"
			+" text."+CSS_CLASS_TABLE_NAME+"{ fill-opacity: 1.0; }\n"
			+" ]]>\n </style>";
	
	
	
	
	
	
	/* Attributes */
	public static final String ALLOW_NULL = "";

 
	// Values for Shape.type. generateShape compares them ignoring case, while Shape.getID and
	// Shape.equals compare them case-sensitively, so thumbnail callers should use these exact
	// strings.
	public static String SHAPE_TYPE_TABLE="table";
	public static String SHAPE_TYPE_VIEW="view";
	public static String SHAPE_TYPE_NOTE="note";

	protected transient Color defaultForeground;
	protected transient Color defaultBackground;

	protected transient Color bordercolor;
	protected transient Color datatypeColor;
	protected transient Color allowNullColor;
	protected transient Color typeColor;

	public static final int TITLE_PADDING = 3;

	// HTML preview template with the placeholder tokens def_width, def_height and diagramxxxid,
	// which a caller has to replace. Each figure draws the same symbol through <use> at a
	// different size, the form getSVGThumbnailFromModel produces when asSymbol is set.
	public static String THUMBNAIL_TEST="<figure>\n" + 
			"  <figcaption>25x25</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"25\" height=\"25\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>\n" + 
			"<figure>\n" + 
			"  <figcaption>50x25</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"50\" height=\"25\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>\n" + 
			"<figure>\n" + 
			"  <figcaption>50x50</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"50\" height=\"50\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>\n" + 
			"<figure>\n" + 
			"  <figcaption>100x50</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"100\" height=\"50\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>\n" + 
			"<figure>\n" + 
			"  <figcaption>100x100</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"100\" height=\"100\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>\n" + 
			"<figure>\n" + 
			"  <figcaption>200x100</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"200\" height=\"100\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>\n" + 
			"<figure>\n" + 
			"  <figcaption>200x200</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"200\" height=\"200\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>\n" + 
			"<figure>\n" + 
			"  <figcaption>Real Size</figcaption>\n" + 
			"  <div>\n" + 
			"    <svg viewBox=\"0 0 def_width def_height\" width=\"def_width\" height=\"def_height\">\n" + 
			"      <use xlink:href=\"#diagramxxxid\"/>\n" + 
			"    </svg>\n" + 
			"  </div>\n" + 
			"</figure>";
	
	Table table;
	TopView tv;
	Writer sb;
	DesignPartView dpv;
	Graphics2D g;

 

	// Side codes matching the values getPointSide returns. drawArc compares against the bare
	// literals 0 to 3 rather than these names.
	final private static int LEFT_SIDE = 0;
	final private static int TOP_SIDE = 1;
	final private static int RIGHT_SIDE = 2;
	final private static int BOTTOM_SIDE = 3;


	// Draws one view box, an AbstractView, into its own group. The order is: a white layer, the
	// translated and clipped coloured group, a rounded outline, the wrapped title, a separator,
	// the visible columns with not-null and key markers, PK and UK keys, foreign keys on
	// relational diagrams, and finally the tables or views it uses. Everything after addShape is
	// in box-local coordinates, and the closing </g> at the end balances the group that addShape
	// leaves open. Width and height come from tv.getBounds(), and rows past the bottom edge end
	// their section with a small down arrow.
	public static void generateTableView (AbstractView table, TopView tv, Writer sb, Graphics2D g, boolean createLinks, String id_suffix, boolean dmwebdef)
	{
		DesignPartView dpv = tv.getDesignPartView ();
		Color bgcol = getBackgroundColor (table, tv, dmwebdef);
		Color fgcol = getTableForegroundColor (table, tv);
		Color bcol = getBorderColor (table, tv);
		// Maps the alpha range 0..255 onto 0..1; for example, alpha 128 gives about 0.502.
		float bgopacity = ((float) bgcol.getAlpha ()) / 255;
		float fgopacity = ((float) fgcol.getAlpha ()) / 255;
		int borderWidth = 1;
		Rectangle bounds = null;

		bounds = tv.getBounds ();
		if (dmwebdef)
			bcol = COLOR_BLACK;

		// Minimum x for the title, and also the extra gap placed before the datatype column.
		int titlePosition = 20;
		int yCursor = 0;
		int xCursor = 0;
		int width = bounds.width;
		int height = bounds.height;
		String longName = null;
		if (tv != null)
		{
			// The title starts as the view's display text and can gain a schema prefix, then the
			// structured type name in parentheses.
			longName = tv.toString ();
			if (tv.getDesignPartView ().showSchemaName () && table.getSchemaObject () != null)
				longName = table.getSchemaObject ().getName () + "." + longName; 
		}
		if (table.isBST ())
			longName += " (" + table.getBasedOnStructuredTypeName () + ")";
		// clip cropping
		String cid = getClipPathID (tv);
		// The white rectangle is written in its own closed group before the coloured one.
		// Connectors are written before shapes, so this layer hides the line ends under the box,
		// and a semi-transparent background blends over white rather than over those lines.
		addWhiteLayer (bounds, sb, cid, 20, 20);
		// Opens the group that every following element belongs to. It is not closed here; the
		// write of </g> at the end of this method balances it.
		addShape (bgcol, bcol, bounds, sb, cid, bgopacity, fgopacity);
		// rx and ry of 20 give views rounded corners, while generateTable passes 0 for square
		// table corners.
		addRect (fgcol, width, height, 20, 20, sb, fgopacity);
		Font titleFont = getTitleFont (table, tv);
		Font keyFont = getFont (table, tv, EditableFonts.FO_KEY);
		StringDimension fm = getStringDimension (titleFont);
		int colTextHeight = fm.getHeight ();
		// The first baseline is the larger of the title font's line height and its point size.
		// With a line height of 13 and a size of 10, the title baseline is y = 13.
		yCursor = Math.max (colTextHeight, titleFont.getSize ());
		// Centres the title. A 200-wide box with an 80-wide title gives x = 60, while a 190-wide
		// title would give 5 and is pushed to titlePosition, 20.
		xCursor = (width - fm.stringWidth (longName)) / 2;
		if (xCursor < titlePosition)
			xCursor = titlePosition;
		Color tcolor = getColor (table, tv, EditableFonts.FO_TITLE);
		// The wrap width leaves titlePosition on the left and 5 on the right. getMaxChars turns
		// that pixel width into a character count for wrapText.
		String[] wrappedTitle = wrapText (longName, getMaxChars (longName, fm, width - titlePosition - 5));
		for (int t = 0; t < wrappedTitle.length; t++)
		{
			String text = wrappedTitle[t];
			// Only the first title line gets the element id and the optional link to the object's
			// short ID, so each box has exactly one anchor target.
			if (t == 0)
			{
				String id = table.getShortObjectID () + id_suffix;
				if (dmwebdef)
					addTextWithClass (text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME, createLinks,
							table.getShortObjectID (), id);
				else
					addText (text, xCursor, yCursor, tcolor, sb, titleFont, createLinks, table.getShortObjectID (), id,
							table.isDeprecated ());
			}
			else
			{
				if (dmwebdef)
					addTextWithClass (text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME);
				else
					addText (text, xCursor, yCursor, tcolor, sb, titleFont);
			}
			yCursor += colTextHeight;
		}
		// Undoes the advance made after the last title line, then adds 3 plus the border width, so
		// the separator sits 4 pixels below the last title baseline.
		yCursor -= colTextHeight;
		yCursor += 3 + borderWidth;
		addLine (0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
		// find the columns
		List<ContainedObject> visibleColumns = new ArrayList<ContainedObject> ();
		// When the view has a type substitution with a parent container, columns whose names also
		// exist in that parent are left out, so only the view's own columns are listed. Without
		// one, all elements are listed.
		TypeSubstitution ts = table.getTypeSubstitution ();
		ContainerObject co = null;
		if (ts != null)
		{
			co = ts.getParentContainerObject ();
		}
		if (co != null)
		{
			for (Iterator it = table.getElementsCollection ().iterator (); it.hasNext ();)
			{
				ContainedObject column = (ContainedObject) it.next ();
				if (co.getElementByName (column.getName ()) == null)
				{
					visibleColumns.add (column);
				}
			}
		}
		else
		{
			visibleColumns.addAll (table.getElementsCollection ());
		}
		ContainedObject[] elements = visibleColumns.toArray (new ContainedObject[0]);
		String longestName = DesignPartView.getLongestName (elements, dpv.isExpandComplexTypes ());
		Font colFont = getFont (table, tv, EditableFonts.FO_ELEMENT);
		fm = getStringDimension (colFont);
		// Column layout: nnPos is the width of "KW", namePos is 3 plus the width of "KWN", and
		// dtPos adds titlePosition and the longest name's width. If "KWN" measures 24 and the
		// longest name 60, names start at x = 27 and datatypes at x = 107.
		int nameSize = fm.stringWidth (longestName);
		int nnPos = fm.stringWidth ("KW");
		int namePos = 3 + fm.stringWidth ("KWN");
		int dtPos = titlePosition + namePos + nameSize;
		Color nnColor = getColor (table, tv, EditableFonts.FO_NOT_NULL);
		Color pkColor = getColor (table, tv, EditableFonts.FO_PK);
		Color ukColor = getColor (table, tv, EditableFonts.FO_UK);
		Color fkColor = getColor (table, tv, EditableFonts.FO_FK);
		Color dtColor = getColor (table, tv, EditableFonts.FO_DATATYPE);
		Color elemColor = getColor (table, tv, EditableFonts.FO_ELEMENT);
		Color keyColor = getColor (table, tv, EditableFonts.FO_KEY);
		colTextHeight = fm.getHeight ();
		// Views based on a structured type list that type's elements instead of columns. Each
		// datatype is placed 50 pixels past the widest element name.
		if (table.getBasedOnStructuredType () != null && !(table.getTypeSubstitution () == null))
		{
			StructuredType st = table.getBasedOnStructuredType ();
			if (st != null)
			{
				TypeElement[] elems = st.getElements ();
				longestName = DesignPartView.getLongestTypeName (elems);
				colTextHeight = fm.getMaxAscent () - fm.getMaxDescent () + 3;
				for (int i = 0; i < elems.length; i++)
				{
					TypeElement elm = elems[i];
					yCursor += fm.getHeight ();
					if (dmwebdef)
						addTextWithClass (elm.getName (), 25, yCursor, sb, CSS_CLASS_COLUMN_NAME);
					else
						addText (elm.getName (), 25, yCursor, elemColor, sb, colFont);
					int anLeft = fm.stringWidth (longestName) + 50;
					if (dmwebdef)
						addTextWithClass (elm.getDataType (), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
					else
						addText (elm.getDataType (), anLeft, yCursor, dtColor, sb, colFont);
				}
			}
		}
		else
		{
			for (int i = 0; i < elements.length; i++)
			{
				ContainedObjectWithDomain element = (ContainedObjectWithDomain)elements[i];
				// OID elements are never listed. The check that follows skips an element only when
				// showKeyElements is on and the element is neither PK, FK nor unique; every row
				// that passes advances one column-font line.
				if (element.isOid ())
				{
					continue;
				}
				// skip non-key elements when only key elements are shown
				if (!(dpv.showKeyElements () && !(element.isPKElement () || element.isFKElement () || element.isUnique ())))
				{
					yCursor += fm.getHeight ();
					int anLeft = nnPos;
					String text = "";
					// Not-null columns get "*". Nullable ones get an empty string, so nothing is
					// written for them.
					text = element.getNullsAllowed () ? "" : "*";
					if (text.isEmpty ()==false)
					{
						if (dmwebdef)
							addTextWithClass (text, anLeft, yCursor, sb, CSS_CLASS_NNC);
						else
							addText (text, anLeft, yCursor, nnColor, sb, colFont);
					}
					boolean key = false;
					text = " ";
					Color color = elemColor;
					// An element that belongs to an unresolved foreign key counts as an FK element
					// here.
					boolean partOfFK = table instanceof FKContainer && element.isPartOfUnresolvedFK (table);
					// Key letters: PK wins over unique, which wins over FK, and a PK or unique
					// column that is also an FK gets "PF" or "UF". Only PK and unique set key,
					// which selects the pk_name class for the column name in dmwebdef mode.
					if (element.isPKElement ())
					{
						text = "P";
						color = pkColor;
						key = true;
						// collision Primary Key and Foreign Key
						if (element.isFKElement () || partOfFK)
						{
							text = text.concat ("F");
						}
					}
					else if (element.isUnique ())
					{
						text = "U";
						color = ukColor;
						key = true;
						// collision Unique Key and Foreign Key
						if (element.isFKElement () || partOfFK)
						{
							text = text.concat ("F");
						}
					}
					else if (element.isFKElement () || partOfFK)
					{
						text = "F";
						color = fkColor;
					}
					// Nothing is written when no letter applies. In dmwebdef mode the letters go
					// at nnPos, the same x as the "*" marker, while normal mode puts them at x =
					// 5.
					if (!" ".equals (text))
						if (dmwebdef)
						{
							if (key)
								addTextWithClass (text, anLeft, yCursor, sb, CSS_CLASS_PK_NAME);
							else
								addTextWithClass (text, anLeft, yCursor, sb, CSS_CLASS_TABLE_NAME); 
						}
						else
							addText (text, 5, yCursor, color, sb, colFont);
					anLeft = namePos;
					if (dmwebdef)
						addTextWithClass (element.getName (), anLeft, yCursor, sb, key ? CSS_CLASS_PK_NAME : CSS_CLASS_COLUMN_NAME);
					else
						addText (element.getName (), anLeft, yCursor, elemColor, sb, colFont);
					// The datatype column appears with all details or with datatypes switched on,
					// and its text is upper-cased.
					if (dpv.showAllDetails () || dpv.showDatatype ())
					{
						anLeft = dtPos;
						if (dmwebdef)
						{
							addTextWithClass (getDataType (element, table).toUpperCase (), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
						}
						else
						{
							addText (getDataType (element, table).toUpperCase (), anLeft, yCursor, dtColor, sb, colFont);
						}
					}
					// Once a baseline passes the box height, a filled triangle marks that more
					// rows exist and the column loop stops. For a 200 by 150 box the points are
					// (192,146), (188,138) and (196,138), with the apex down in the bottom-right
					// corner. Later sections still write rows below the edge, and the group's clip
					// path hides them.
					if (yCursor > height)
					{
						int right = width - 4;
						int left = right - 8;
						int center = right - 4;
						int bottom = height - 4;
						int top = bottom - 8;
						int[] xPts =
						{ center, left, right };
						int[] yPts =
						{ bottom, top, top };
						// show that there is more below
						addPolygon (fgcol, xPts, yPts, 1, sb, true);
						break;
					}
				}
			}
		}
		// ======= KEYS ===========
		if (dpv.showAllDetails () || dpv.showKeys ())
		{
			// Keys section. getKeys keeps only PK and unique keys, and the 6-pixel gap and
			// separator line come first only when columns are shown too.
			String keyName;
			KeyObject key = null;
			List keys = getKeys (table.getKeys ());
			Iterator it = null;
			if (keys.size () > 0)
			{
				if (dpv.showAllDetails () || dpv.showElements ())
				{
					yCursor += 6;
					it = keys.iterator ();
					if (it.hasNext ())
					{
						// Also draws the separator on the Graphics2D passed in; only addLine
						// affects the SVG output.
						g.drawLine (0, yCursor, width - 2, yCursor);
						addLine (0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
					}
				}
				for (it = keys.iterator (); it.hasNext ();)
				{
					key = (KeyObject) it.next ();
					// Draw only Primary Keys and Unique Keys
					if (!(key.isPK () || key.isUnique ()))
					{
						continue;
					}
					final int LEFT = 4;
					fm = getStringDimension (keyFont);
					yCursor += fm.getHeight ();
					// Key icons are 8 by 8 uses of the pk_sym or uk_sym defs, raised by half a
					// line. With a key-font line height of 13 the offset is -6, so the icon's top
					// sits 6 above the baseline.
					int keyIconYOffset = -fm.getHeight () / 2;
					if (key.isPK ())
					{
						addUseOfDef ("pk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
					}
					else
					{
						addUseOfDef ("uk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
					}
					keyName = key.getName ();
					// With column details the label becomes "NAME (COL1, COL2)", or "NAME
					// (expression)" for an index with a non-empty expression. An empty expression
					// is treated as none.
					if (dpv.showAllDetails () || dpv.showKeyAndIndexColumns ())
					{
						ContainedObject[] columns = key.getElements ();
						keyName += " (";
						String expr = null;
						// function based index case
						if (key instanceof Index)
						{
							Index ind = (Index) key;
							expr = ind.getIndexExpression ();
							if ("".equals (expr))
							{
								expr = null;
							}
						}
						if (expr == null)
						{
							for (int j = 0; j < columns.length; j++)
							{
								ContainedObject column = columns[j];
								String colName = column.getName ();
								if (j > 0)
								{
									keyName += ", ";
								}
								keyName += colName;
							}
						}
						else
						{
							keyName += expr;
						}
						keyName += ")";
					}
					int xname = nnPos;
					if (dmwebdef)
						addTextWithClass (keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME); 
					else
						addText (keyName, xname, yCursor, keyColor, sb, keyFont);
					if (yCursor > height)
					{
						int right = width - 4;
						int left = right - 8;
						int center = right - 4;
						int bottom = height - 4;
						int top = bottom - 8;
						int[] xPts =
						{ center, left, right };
						int[] yPts =
						{ bottom, top, top };
						// show that there is more below
						addPolygon (fgcol, xPts, yPts, 1, sb, true);
						break;
					}
				}
			}
		}
		// ======= END KEYS ===========
		// ===== FKEYS =======
		if(dpv instanceof DPVRelational)
		{
			// Foreign keys, on relational diagrams only. Each gets the fk_sym icon. When the key
			// has an association, the label links to the referenced table's long name, taken from
			// the remote table when one is returned and from the stored referred name otherwise.
			if (dpv.showAllDetails () || dpv.showFKeys ())
			{
				String keyName;
				KeyObject key = null;
				List fKeys = getFKeys (table.getKeys ());
				Iterator it = null;
				if (fKeys.size () > 0)
				{
					if (dpv.showAllDetails () || dpv.showElements ())
					{
						yCursor += 6;
						it = fKeys.iterator ();
						if (it.hasNext ())
						{
							addLine (0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
						}
					}
					for (it = fKeys.iterator (); it.hasNext ();)
					{
						key = (KeyObject) it.next ();
						final int LEFT = 4;
						fm = getStringDimension (keyFont);
						yCursor += fm.getHeight ();
						int keyIconYOffset = -fm.getHeight () / 2;
						addUseOfDef ("fk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
						keyName = key.getName ();
						if (dpv.showAllDetails () || dpv.showKeyAndIndexColumns ())
						{
							ContainedObject[] columns = key.getElements ();
							keyName += " (";
							String expr = null;
							// function based index case
							if (key instanceof Index)
							{
								Index ind = (Index) key;
								expr = ind.getIndexExpression ();
								if ("".equals (expr))
								{
									expr = null;
								}
							}
							if (expr == null)
							{
								for (int j = 0; j < columns.length; j++)
								{
									ContainedObject column = columns[j];
									String colName = column.getName ();
									if (j > 0)
									{
										keyName += ", ";
									}
									keyName += colName;
								}
							}
							else
							{
								keyName += expr;
							}
							keyName += ")";
						}
						int xname = nnPos;
						FKIndexAssociation fk = key.getFKAssociation ();
						if (fk != null)
						{
							FKContainer rcont = fk.getRemoteTable ();
							String rname = null;
							if (rcont != null)
							{
								rname = rcont.getLongName ();
							}
							else
							{
								rname = fk.getReferredTableLongName ();
							}
							if (dmwebdef)
								addTextWithClass (keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME, createLinks, rname, null);
							else
								addText (keyName, xname, yCursor, keyColor, sb, keyFont, createLinks, rname, null);
						}
						else
						{
							// A foreign key without an association is written without a link, and
							// uses the nnc class in dmwebdef mode.
							if (dmwebdef)
								addTextWithClass (keyName, xname, yCursor, sb, CSS_CLASS_NNC);
							else
								addText (keyName, xname, yCursor, keyColor, sb, keyFont);
						}
						if (yCursor > height)
						{
							int right = width - 4;
							int left = right - 8;
							int center = right - 4;
							int bottom = height - 4;
							int top = bottom - 8;
							int[] xPts =
							{ center, left, right };
							int[] yPts =
							{ bottom, top, top };
							// show that there is more below
							addPolygon (fgcol, xPts, yPts, 1, sb, true);
							break;
						}
					}
				}
			}
		}
		// ======= END FKEYS ====
		// Used tables and views
		int COLUMN_LEFT = titlePosition / 2;
		// The local COLUMN_LEFT, titlePosition / 2 = 10, hides the class field of the same name.
		// Used objects are listed only with all details: names come from the parsed SQL when it is
		// valid and non-empty, otherwise from getUsedContainers. Each row advances 3 plus the
		// column font's max ascent.
		if (dpv.showAllDetails ())
		{
			List usedContainers = null;
			if (!table.isIncorrectSQL () && !(table.getUsedTablesAndViews ().isEmpty ()))
			{ // view based on an SQL
				usedContainers = table.getUsedTablesAndViews ();
				if (usedContainers.size () > 0)
				{
					// The extra gap is a fifth of the current line height in integer division, for
					// example 2 for a height of 13.
					int p = colTextHeight / 5;
					yCursor += 3 + borderWidth + p;
					addLine (0, yCursor, width - 2, yCursor, fgcol, sb, fgopacity);
					fm = getStringDimension (colFont);
					for (Iterator it = usedContainers.iterator (); it.hasNext ();)
					{
						SQLNameHelper helper = (SQLNameHelper) it.next ();
						yCursor += 3 + fm.getMaxAscent ();
						String name = helper.getFullName ();
						if (dmwebdef)
							addTextWithClass (name, COLUMN_LEFT, yCursor, sb, CSS_CLASS_COLUMN_NAME);
						else
							addText (name, COLUMN_LEFT, yCursor, elemColor, sb, colFont, createLinks, name, null);
					}
				}
			}
			else
			{
				usedContainers = table.getUsedContainers ();
				if (usedContainers.size () > 0)
				{
					int p = colTextHeight / 5;
					yCursor += 3 + borderWidth + p;
					addLine (0, yCursor, width - 2, yCursor, fgcol, sb, fgopacity);
					for (Iterator it = usedContainers.iterator (); it.hasNext ();)
					{
						AbstractView.ContainerHolder holder = (AbstractView.ContainerHolder) it.next ();
						yCursor += 3 + fm.getMaxAscent ();
						String name = holder.getContainer ().getLongName ();
						if (dmwebdef)
							addTextWithClass (name, COLUMN_LEFT, yCursor, sb, CSS_CLASS_COLUMN_NAME);
						else
							addText (name, COLUMN_LEFT, yCursor, elemColor, sb, colFont, createLinks, name, null);
					}
				}
			}
		}
		// Closes the group opened by addShape.
		try
		{
			sb.write ("\n</g>");
		}
		catch (IOException e)
		{
			Logger.error (e);
		}
	}

	// Lists the elements of a structured type, indented 12 pixels per nesting level from x = 25,
	// so level 2 starts at 49. It returns the advanced yCursor, which the caller must assign back.
	// An element is starred when it is mandatory itself or, failing that, when the container's
	// nested element with the same structural attribute ID is mandatory, and union types prefix
	// names with ">". Non-reference elements whose type is structured, or a collection of a
	// structured type, are expanded recursively one level deeper, with datatypes drawn in fgcol at
	// dtPos.
	public static int paintStructuredType (DesignPartView dpv, ContainerObject container, Writer sb, Graphics g, StructuredType st,
			int level, int yCursor, Color fgcol, Color elemColor, Color nnColor, int dtPos, String rdbms, Font colFont, Color dtColor)
	{
		StringDimension fm = getStringDimension (colFont);
		int nnPos = fm.stringWidth ("KW");
		if (!dpv.showAllDetails () && dpv.showDatatype ())
		{
		}
		if (dpv != null)
		{
			TypeElement[] elements = st.getElements ();
			for (int i = 0; i < elements.length; i++)
			{
				TypeElement elm = elements[i];
				yCursor += fm.getHeight ();
				boolean mand = elm.isMandatory ();
				if (!mand && container != null)
				{
					ContainedObject co = container.getNestedElementByStructAttributeID (elm.getObjectID ());
					if (co != null)
					{
						mand = co.isMandatory ();
					}
				}
				if (mand)
				{
					addText ("*", nnPos, yCursor, nnColor, sb, colFont);
				}
				// UNION TYPE
				if (StructuredType.UNIONTYPE.equalsIgnoreCase (st.getHiveType ()))
				{
					addText (">" + elm.getName (), 25 + 12 * level, yCursor, elemColor, sb, colFont);
				}
				else
				{
					addText (elm.getName (), 25 + 12 * level, yCursor, elemColor, sb, colFont);
				}
				if (dpv.showAllDetails () || dpv.showDatatype ())
				{
					addText (elm.getDataType (rdbms), dtPos, yCursor, fgcol, sb, colFont);
				}
				if ((elm.getType () instanceof StructuredType) && !(elm.isReference ()))
				{
					StructuredType st2 = (StructuredType) elm.getType ();
					if (st2 != null)
					{
						yCursor = paintStructuredType (dpv, container, sb, g, st2, level + 1, yCursor, fgcol, elemColor, nnColor, dtPos, rdbms,
								colFont, dtColor);
					}
				}
				else if ((elm.getType () instanceof CollectionType) && !elm.isReference ())
				{
					CollectionType ct = (CollectionType) elm.getType ();
					if (ct != null)
					{
						TypeElement te = ct.getElementType ();
						if ((te.getType () instanceof StructuredType) && !te.isReference ())
						{
							yCursor = paintStructuredType (dpv, container, sb, g, (StructuredType) te.getType (), level + 1, yCursor, fgcol,
									elemColor, nnColor, dtPos, rdbms, colFont, dtColor);
						}
					}
				}
			}
		}
		return yCursor;
	}

  // Draws a table or entity box in the same way generateTableView draws views, with several
  // additions: a marker when elements are hidden, an optional classification-type line, a
  // per-column comments column, index rows on relational diagrams, and the wrapped table comment
  // at the bottom. Column fonts, and in dmwebdef mode the title and key fonts, are replaced by
  // Arial of the same style and size before any measuring. With names-only display, every section
  // between the title and the table comment is skipped.
  public static void generateTable(ContainerWithKeyObject table, TopView tv, Writer sb, Graphics2D g, boolean createLinks, String id_suffix, boolean dmwebdef)
  {
    DesignPartView dpv = tv.getDesignPartView();

    Color bgcol = getBackgroundColor(table, tv, dmwebdef);
    Color fgcol = getTableForegroundColor(table, tv);
    Color bcol = getBorderColor(table, tv);

    float bgopacity = bgcol.getAlpha() / 255.0f;
    float fgopacity = fgcol.getAlpha() / 255.0f;

    final int borderWidth = 1;

    Font f = null;
    StringDimension fm = null;

    Rectangle bounds = null;

    bounds = tv.getBounds();

    int titlePosition = 20;
    int yCursor = 0;
    int xCursor = 0;
    final int width = bounds.width;
    final int height = bounds.height;

    String longName = null;
    if (tv != null)
    {
      longName = tv.toString();
      if (tv.getDesignPartView().showSchemaName() && table.getSchemaObject() != null)
      {
        longName = table.getSchemaObject().getName() + "." + longName;
      }
    }

    if (table.isBST())
    {
      longName = longName + " (" + table.getBasedOnStructuredTypeName() + ")";
    }
    
    // The clip id is built from the model's number and the view number; addClipPathDefs writes the
    // matching clipPath for the same TopView.
    String cid = getClipPathID(tv);

    //ATENTIE: ordinea apelurilor sunt importante: mai intai scriu bg color incognito si peste scriu bg color normal ca sa pot sa dau clip pe el
    addWhiteLayer(bounds, sb, cid, 0, 0);

    // The white layer written just before is already closed. This call opens the group that the
    // write of </g> at the end of the method closes.
    addShape(bgcol, bcol, bounds, sb, cid, bgopacity, fgopacity);

    addRect(fgcol, width, height, 0, 0, sb, fgopacity);
    f = getTitleFont(table, tv);

    if (dmwebdef)
    {
      // dmwebdef swaps the title font family to Arial, keeping the style and size from the view or
      // design settings.
      f = new Font("Arial", f.getStyle(), f.getSize());
    }

    Font keyFont = getFont(table, tv, EditableFonts.FO_KEY);

    if (dmwebdef)
    {
      keyFont = new Font("Arial", keyFont.getStyle(), keyFont.getSize());
    }

    fm = getStringDimension(f);

    int colTextHeight = fm.getHeight();

    //scrie numele tabelului
    yCursor = Math.max(colTextHeight, f.getSize());

    xCursor = (width - fm.stringWidth(longName)) / 2;

    if (xCursor < titlePosition)
    {
      xCursor = titlePosition; // safety
    }

    Color tcolor = getColor(table, tv, EditableFonts.FO_TITLE);

    String[] wrappedTitle = wrapText(longName, getMaxChars(longName, fm, (width - titlePosition - 5)));
    
    for (int t = 0; t < wrappedTitle.length; t++)
    {
      String text = wrappedTitle[t];

      if (t == 0)
      {
        String id = table.getShortObjectID() + id_suffix;

        if (dmwebdef)
        {
          addTextWithClass(text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME, createLinks, table.getShortObjectID(), id);
        }
        else
        {
          addText(text, xCursor, yCursor, tcolor, sb, f, createLinks, table.getShortObjectID(), id, table.isDeprecated());
        }
      }
      else
      {
        if (dmwebdef)
        {
          addTextWithClass(text, xCursor, yCursor, sb, CSS_CLASS_TABLE_NAME);
        }
        else
        {
          addText(text, xCursor, yCursor, tcolor, sb, f);
        }
      }
      
      yCursor += colTextHeight;
    }

    // A triangle in the top-right corner marks hidden elements. For a width of 200 the points are
    // (192,2), (188,10) and (196,10), with the apex up.
    if (tv.getHiddenElements().size() > 0)
    {
      int right = width - 4;
      int left = right - 8;
      int center = right - 4;

      int[] xPts = {center, left, right};
      int[] yPts = {2, 10, 10};
      addPolygon(fgcol, xPts, yPts, 1, sb, true);
    }

    yCursor -= colTextHeight;

    //linie separare titlu
    yCursor += 3 + borderWidth;

    // The widths of the longest element name and the longest datatype name set the column grid;
    // isExpandComplexTypes is passed on to both helpers.
    ContainedObject[] elements = table.getElements();
    String longestName =
      DesignPartView.getLongestName(elements, dpv.isExpandComplexTypes());

    String longestDTName =
      DesignPartView.getLongestDTName(elements, table,
                                      dpv.isExpandComplexTypes());

    Font colFont = getFont(table, tv, EditableFonts.FO_ELEMENT);
    Font comFont = getFont(table, tv, EditableFonts.FO_COMMENTS);
    
    // Column text is always measured with Arial of the configured style and size, whatever family
    // the settings name.
    colFont = new Font("Arial", colFont.getStyle(), colFont.getSize());

    fm = getStringDimension(colFont);
    int nameSize = fm.stringWidth(longestName);
    int dtNameSize = fm.stringWidth(longestDTName);
    int nnPos = fm.stringWidth("KW");
    int namePos = 3 + fm.stringWidth("KWN"); // coloana pt pk,ukcasi not null
    // Comments start 20 pixels past the names when datatypes are hidden, and 20 past the datatype
    // column otherwise. With namePos 27, nameSize 60 and dtNameSize 50, dtPos is 107 and cPos is
    // 177.
    int dtPos = 20 + namePos + nameSize;
    int cPos = 20 + namePos + nameSize; // +dtpos cand apar si dt-urile

    if (dpv.showAllDetails() || dpv.showDatatype())
    {
      cPos = 20 + dtPos + dtNameSize;
    }

    Color nnColor = getColor(table, tv, EditableFonts.FO_NOT_NULL);
    Color pkColor = getColor(table, tv, EditableFonts.FO_PK);
    Color ukColor = getColor(table, tv, EditableFonts.FO_UK);
    Color fkColor = getColor(table, tv, EditableFonts.FO_FK);

    Color dtColor = getColor(table, tv, EditableFonts.FO_DATATYPE);

    if (dmwebdef)
    {
      dtColor = COLOR_BLACK;
    }

    Color comColor = getColor(table, tv, EditableFonts.FO_COMMENTS);
    Color elemColor = getColor(table, tv, EditableFonts.FO_ELEMENT);
    Color keyColor = getColor(table, tv, EditableFonts.FO_KEY);

    colTextHeight = fm.getHeight();

    // Names-only display skips this whole block, so only the title and the table comment are
    // drawn.
    if (!dpv.isShowNamesOnly())
    {
      addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);

      // Builds "primary / extra1, extra2" from the classification types, using "-" for a missing
      // part. With primary "A" and no extras the line reads "A / -", and nothing is drawn when
      // both parts are empty. The line is centred like the title, in the title font and colour,
      // with a separator below it.
      if (dpv.isShowClassificationTypes() &&
          table instanceof ContainerWithKeyObject)
      {
        ContainerWithKeyObject cwk = table;
        String clname = "";
        ClassificationType ct = cwk.getClassificationType();
        if (ct != null)
        {
          clname = ct.getTypeName();
        }
        String clnames = "";
        List<String> list = cwk.getAdd_ClassificationTypeNames();
        for (int k = 0; k < list.size(); k++)
        {
          if (k > 0)
          {
            clnames = clnames + ", " + list.get(k);
          }
          else
          {
            clnames = list.get(0);
          }
        }
        if (!"".equals(clname) || !"".equals(clnames))
        {
          String types = "";

          if (!"".equals(clname))
          {
            types = clname + " / ";
          }
          else
          {
            types = "- / ";
          }

          if (!"".equals(clnames))
          {
            types = types + clnames;
          }
          else
          {
            types = types + "-";
          }

          xCursor = (width - fm.stringWidth(types)) / 2;
          if (xCursor < titlePosition)
          {
            xCursor = titlePosition;
          }

          yCursor += colTextHeight;
          addText(types, xCursor, yCursor, tcolor, sb, f);
          yCursor += 3 + borderWidth;

          addLine(0, yCursor, width - 2, yCursor, fgcol, sb);
        }
      }
      // A table based on a structured type that also has a type substitution lists the type's
      // elements instead of its columns.
      if (table.isBST() && table.getTypeSubstitution() != null)
      {
        StructuredType st = table.getBasedOnStructuredType();
        if (st != null)
        {
          TypeElement[] elems = st.getElements();
          longestName = DesignPartView.getLongestTypeName(elems);

          colTextHeight = fm.getMaxAscent() - fm.getMaxDescent() + 3;

          for (int i = 0; i < elems.length; i++)
          {
            TypeElement elm = elems[i];

            //numele
            yCursor += fm.getHeight();

            if (dmwebdef)
            {
              addTextWithClass(elm.getName(), 25, yCursor, sb, CSS_CLASS_COLUMN_NAME);
            }
            else
            {
              addText(elm.getName(), 25, yCursor, elemColor, sb, colFont);
            }

            //datatype
            int anLeft = fm.stringWidth(longestName) + 50;

            if (dmwebdef)
            {
              addTextWithClass(elm.getDataType(), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
            }
            else
            {
              addText(elm.getDataType(), anLeft, yCursor, dtColor, sb, colFont);
            }
          }
        }
      }
      else
      {
        for (int i = 0; i < elements.length; i++)
        {
          ContainedObjectWithDomain element = (ContainedObjectWithDomain)elements[i];

          // with "key elements only" just PK, FK and unique elements are shown
          if (!element.isOid() && !tv.getHiddenElements().contains(element) &&
              (!dpv.showKeyElements() || element.isPKElement() ||
               element.isFKElement() || element.isUnique()))
          {

            // Rows that reach this point are not OID, not hidden and, with showKeyElements on, are
            // PK, FK or unique. Each advances one column-font line.
            yCursor += fm.getHeight();
            // The not-null marker sits 2 pixels to the right of the position generateTableView
            // uses.
            int anLeft = nnPos + 2;

            String text = element.getNullsAllowed() ? "" : "*";

            if (!text.isEmpty())
            {
              if (dmwebdef)
              {
                addTextWithClass(text, anLeft, yCursor, sb, CSS_CLASS_NNC);
              }
              else
              {
                addText(text, anLeft, yCursor, nnColor, sb, colFont);
              }
            }

            String type = " ";
            Color color = elemColor;

            boolean key = false;

            // Membership in an unresolved foreign key is checked only for FKContainer tables;
            // other containers count as false.
            boolean partOfFK =
              table instanceof FKContainer ? element.isPartOfUnresolvedFK((FKContainer)table) :
              false;

            // Same letter rules as generateTableView: P, U or F, with PF or UF when a key column
            // also belongs to a foreign key. Here the letters go at x = 5 in both output modes.
            if (element.isPKElement())
            {
              type = "P";
              color = pkColor;
              key = true;
              if (element.isFKElement() || partOfFK)
                type += "F";
            }
            else if (element.isUnique())
            {
              type = "U";
              color = ukColor;
              key = true;
              if (element.isFKElement() || partOfFK)
                type += "F";
            }
            else if (element.isFKElement() || partOfFK)
            {
              type = "F";
              color = fkColor;
            }

            if (!" ".equals(type))
            {
              if (dmwebdef)
              {
                if (key)
                {
                  addTextWithClass(type, 5, yCursor, sb, CSS_CLASS_PK_NAME);
                }
                else
                {
                  addTextWithClass(type, 5, yCursor, sb, CSS_CLASS_TABLE_NAME);
                }
              }
              else
              {
                addText(type, 5, yCursor, color, sb, colFont, false, null, null,
                    OPACITY_ICON, false);
              }
            }

            anLeft = namePos;
            
            if (dmwebdef)
            {
              addTextWithClass(element.getName(), anLeft, yCursor, sb, key ? CSS_CLASS_PK_NAME : CSS_CLASS_COLUMN_NAME);
            }
            else
            {
              addText(element.getName(), anLeft, yCursor, elemColor, sb, colFont);
            }

            if (dpv.showAllDetails() || dpv.showDatatype())
            {
              anLeft = dtPos;
              
              if (dmwebdef)
              {
                addTextWithClass(getDataType(element, table).toUpperCase(), anLeft, yCursor, sb, CSS_CLASS_COLUMN_DT);
              }
              else
              {
                addText(getDataType(element, table).toUpperCase(), anLeft, yCursor, dtColor, sb, colFont, false, null, null,
                     OPACITY_TABLE_NAME, false);
              }
            }

            // Column comments go at cPos. isEmpty is called directly on getCommentInRDBMS, so it
            // must return a non-null string here.
            if (dpv.showComments())
            {
              String com = element.getCommentInRDBMS();
              if (!com.isEmpty() ) 
              {
                anLeft = cPos;
                
                if (dmwebdef)
                {
                  addTextWithClass(com, anLeft, yCursor, sb, CSS_CLASS_COLUMN_NAME);
                }
                else
                {
                  addText(com, anLeft, yCursor, comColor, sb, colFont);
                }
              }
            }
           
            // Complex types are expanded only when the row did not overflow. A getUse() value of 3
            // is paired with the element's structured type, and 4 with its collection type, whose
            // element type is expanded only when it is structured and not a reference. Both start
            // at level 1 and replace yCursor with the returned value.
            if (yCursor > height)
            {
              int right = width - 4;
              int left = right - 8;
              int center = right - 4;

              int bottom = height - 4;
              int top = bottom - 8;

              int[] xPts = {center, left, right};
              int[] yPts = {bottom, top, top};
              addPolygon(fgcol, xPts, yPts, 1, sb, true);
              break;
            }
            else if (dpv.isExpandComplexTypes() &&
                element.getUse() == 3)
            {
              StructuredType st = element.getStructuredType();
              if (st != null)
              {
                yCursor =
                    paintStructuredType(dpv, table, sb, g, st, 1, yCursor, fgcol, elemColor,
                                        nnColor, dtPos,
                                        table.getSelectedRDBMSType().toString(),
                                        colFont, dtColor);
              }
            }
            else if (dpv.isExpandComplexTypes() &&
                     element.getUse() == 4)
            {
              CollectionType ct = element.getCollectionType();
              if (ct != null)
              {
                TypeElement te = ct.getElementType();
                if ((te.getType() instanceof StructuredType) &&
                    !te.isReference())
                {
                  yCursor =
                      paintStructuredType(dpv, table, sb, g,
                                          (StructuredType)te.getType(), 1,
                                          yCursor, fgcol, elemColor, nnColor,
                                          dtPos,
                                          table.getSelectedRDBMSType().toString(),
                                          colFont, dtColor);
                }
              }
            }
          }
        }
      }

      if (dpv.showAllDetails() || dpv.showKeys())
      {
        // Unlike generateTableView, the separator before keys is also drawn when only key elements
        // are shown.
        List keys = getKeys(table.getKeys());
        Iterator it = null;
        if (keys.size() > 0)
        {
          if (dpv.showAllDetails() || dpv.showElements() ||
              dpv.showKeyElements())
          {
            yCursor += 6;
            it = keys.iterator();
            if (it.hasNext())
              addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
          }
          it = keys.iterator();

          KeyObject key;
          while (it.hasNext())
          {
            key = (KeyObject)it.next();

            // getKeys already keeps only PK and unique keys, so every key here gets a row with its
            // pk_sym or uk_sym icon.
            if (key.isPK() || key.isUnique())
            {

              final int LEFT = 4;

              fm = getStringDimension(keyFont);
              yCursor += fm.getHeight();

              int keyIconYOffset = -fm.getHeight() / 2;

              if (key.isPK())
              {
                addUseOfDef("pk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
              }
              else
              {
                addUseOfDef("uk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb);
              }


              String keyName = key.getName();

              if (dpv.showAllDetails() || dpv.showKeyAndIndexColumns())
              {
                ContainedObject[] columns = key.getElements();

                keyName = keyName + " (";

                String expr = null;

                if (key instanceof Index)
                {
                  Index ind = (Index)key;
                  expr = ind.getIndexExpression();
                  if ("".equals(expr))
                  {
                    expr = null;
                  }
                }
                if (expr == null)
                {
                  for (int j = 0; j < columns.length; j++)
                  {
                    ContainedObject column = columns[j];
                    String colName = column.getName();
                    if (j > 0)
                      keyName += ", ";
                    keyName += colName;
                  }
                }
                else
                {
                  keyName += expr;
                }

                keyName += ")";
              }

              int xname = nnPos;
              
              if (dmwebdef)
              {
                addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME);
              }
              else
              {
                addText(keyName, xname, yCursor, keyColor, sb, keyFont);
              }

              if (yCursor > height)
              {
                int right = width - 4;
                int left = right - 8;
                int center = right - 4;

                int bottom = height - 4;
                int top = bottom - 8;

                int[] xPts = {center, left, right};
                int[] yPts = {bottom, top, top};
                addPolygon(fgcol, xPts, yPts, 1, sb, true);
                break;
              }
            }
          }
        }
      }

      // Foreign-key rows, with the fk_sym icon given OPACITY_ICON explicitly. The link target is
      // the referenced table's short object ID or the short form of the stored referred table ID.
      // When id_suffix is empty, that matches the id written for the referenced table's title, so
      // the link jumps to it.
      if (dpv instanceof DPVRelational &&
          (dpv.showAllDetails() || dpv.showFKeys()))
      {
        List fKeys = getFKeys(table.getKeys());
        Iterator it = null;
        if (fKeys.size() > 0)
        {
          if (dpv.showAllDetails() || dpv.showElements() ||
              dpv.showKeyElements())
          {
            yCursor += 6;
            it = fKeys.iterator();
            if (it.hasNext())
              addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
          }
          it = fKeys.iterator();
          KeyObject key;

          while (it.hasNext())
          {
            key = (KeyObject)it.next();

            final int LEFT = 4;

            fm = getStringDimension(keyFont);

            yCursor += fm.getHeight();

            int keyIconYOffset = -fm.getHeight() / 2;

            addUseOfDef("fk_sym", LEFT, yCursor + keyIconYOffset, 8, 8, sb, OPACITY_ICON);
            
            String keyName = key.getName();

            if (dpv.showAllDetails() || dpv.showKeyAndIndexColumns())
            {
              ContainedObject[] columns = key.getElements();

              keyName = keyName + " (";
              String expr = null;
              if (key instanceof Index)
              {
                Index ind = (Index)key;
                expr = ind.getIndexExpression();
                if ("".equals(expr))
                {
                  expr = null;
                }
              }
              if (expr == null)
              {
                for (int j = 0; j < columns.length; j++)
                {
                  ContainedObject column = columns[j];
                  String colName = column.getName();
                  if (j > 0)
                    keyName += ", ";
                  keyName += colName;
                }
              }
              else
              {
                keyName += expr;
              }

              keyName += ")";
            }
            
            int xname = nnPos;

            FKIndexAssociation fk = key.getFKAssociation();

            if (fk != null)
            {
              FKContainer rcont = fk.getRemoteTable();

              String rname = null;

              if (rcont != null)
              {
                rname = rcont.getShortObjectID();
              }
              else
              {
                // When no remote table is returned, ModelIDObject.getShortID shortens the stored
                // ID. A null ID is passed through, and addText then writes no link.
                rname = fk.getReferredTableID();

                if (rname != null && !rname.isEmpty())
                {
                  rname = ModelIDObject.getShortID(rname);
                }
              }

              if (dmwebdef)
              {
                addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME, createLinks, rname, null);
              }
              else
              {
                addText(keyName, xname, yCursor, keyColor, sb, keyFont, createLinks, rname, null);
              }
            }
            else
            {
              if (dmwebdef)
              {
                addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME);
              }
              else
              {
                addText(keyName, xname, yCursor, keyColor, sb, keyFont);
              }
            }

            if (yCursor > height)
            {
              int right = width - 4;
              int left = right - 8;
              int center = right - 4;

              int bottom = height - 4;
              int top = bottom - 8;

              int[] xPts = {center, left, right};
              int[] yPts = {bottom, top, top};
              addPolygon(fgcol, xPts, yPts, 1, sb, true);
              break;
            }
          }
        }
      }

      // Index rows, on relational diagrams only. getIndexes keeps keys that are neither FK, PK nor
      // unique. The 6-pixel gap and the separator appear only when at least one index exists and
      // details, elements or keys are shown.
      if (dpv instanceof DPVRelational &&
          (dpv.showAllDetails() || dpv.showIndexes()))
      {
        List keys = getIndexes(table.getKeys());
        Iterator it = null;
        if (keys.size() > 0)
        {
          if (dpv.showAllDetails() || dpv.showElements() || dpv.showKeys())
          {
            it = keys.iterator();
            if (it.hasNext())
            {
              yCursor += 6;
              addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
            }
          }
          it = keys.iterator();
          KeyObject key;
          while (it.hasNext())
          {
            key = (KeyObject)it.next();
             
            fm = getStringDimension(keyFont);
            yCursor += fm.getHeight();
            
            String keyName = key.getName();
            if ((dpv.showAllDetails() || dpv.showKeyAndIndexColumns()))
            {
              if ((dpv.showAllDetails() || dpv.showKeyAndIndexColumns()))
              {
                ContainedObject[] columns = key.getElements();
                keyName = keyName + " (";
                String expr = null;
                if (key instanceof Index)
                {
                  Index ind = (Index)key;
                  expr = ind.getIndexExpression();
                  if ("".equals(expr))
                  {
                    expr = null;
                  }
                }
                if (expr == null)
                {
                  for (int j = 0; j < columns.length; j++)
                  {
                    ContainedObject column = columns[j];
                    String colName = column.getName();
                    if (j > 0)
                      keyName += ", ";
                    keyName += colName;
                  }
                }
                else
                {
                  keyName += expr;
                }
                keyName += ")";
              }
            }

            String type = " ";

            // An index whose state equals "Unique Plain Index", ignoring case, gets a "U" at x =
            // 5; other indexes get no letter.
            if (key instanceof Index)
            {
              Index ind = (Index)key;
              if ("Unique Plain Index".equalsIgnoreCase(ind.getIndexState()))
              {
                type = "U";
              }
            }

            if (!" ".equals(type))
            {
              if (dmwebdef)
              {
                addTextWithClass(type, 5, yCursor, sb, CSS_CLASS_TABLE_NAME);
              }
              else
              {
                addText(type, 5, yCursor, keyColor, sb, keyFont);
              }
            }

            int xname = nnPos;
            
            if (dmwebdef)
            {
              addTextWithClass(keyName, xname, yCursor, sb, CSS_CLASS_COLUMN_NAME);
            }
            else
            {
              addText(keyName, xname, yCursor, keyColor, sb, keyFont);
            }

            if (yCursor > height)
            {
              int right = width - 4;
              int left = right - 8;
              int center = right - 4;

              int bottom = height - 4;
              int top = bottom - 8;

              int[] xPts = {center, left, right};
              int[] yPts = {bottom, top, top};
              addPolygon(fgcol, xPts, yPts, 1, sb, true);
              break;
            }
          }
        }
      }
    }

    // getCommentInRDBMS must be non-null, since trim is called on it. When comments are shown and
    // the trimmed text is not empty, it is wrapped to the box width less the width of "WWW" and
    // drawn from x = 5, one comment-font line per piece, even in names-only mode.
    String comments = table.getCommentInRDBMS().trim();

    if (dpv.showComments() && !"".equalsIgnoreCase(comments))
    {
      yCursor += 6;
      addLine(0, yCursor, width - 2, yCursor, bcol, sb, fgopacity);
      
      fm = getStringDimension(comFont);
      yCursor += fm.getHeight();
      
      String[] wrappedComments = wrapText(comments, getMaxChars(comments, fm, (width - fm.stringWidth("WWW"))));
      
      for (int t = 0; t < wrappedComments.length; t++)
      {
        String text = wrappedComments[t];
        g.drawString(text, 5, yCursor);
        addText(text, 5, yCursor, comColor, sb, comFont);
        yCursor += fm.getHeight();
      }
    }

    try
    {
      // Closes the group opened by addShape.
      sb.write("\n</g>");
    }
    catch (IOException e)
    {
      Logger.error(e);
    }
  }


    // Draws an entity box for logical diagrams using notation 1. Compared with generateTable, it
    // writes no white layer, always uses rounded 20-pixel corners and skips FK elements. It marks
    // every listed attribute with "*" or "o", strikes through deprecated titles and attributes,
    // and can draw a link_sym icon for remote objects. It has no datatype column for ordinary
    // attributes and no key or index sections. The table comment's separator uses the comment
    // colour, and a failed closing write is printed rather than logged.
    public static void generateEntityBarkerNotation(ContainerWithKeyObject table, TopView tv, Writer sb, Graphics2D g, boolean createLinks, String id_suffix, boolean dmwebdef) {
        final DesignPartView dpv = tv.getDesignPartView();
        final Color bgcol = getBackgroundColor(table, tv, dmwebdef);
        final Color fgcol = getTableForegroundColor(table, tv);
        final Color bcol = getBorderColor(table, tv);
        int borderWidth = 1;
        Rectangle bounds = tv.getBounds();
        int titlePosition = 20;
        int yCursor = 0;
        int xCursor = 0;
        int width = bounds.width;
        int height = bounds.height;
        TopView topView = tv;
        // The model's long name is replaced by the view text whenever a TopView is given.
        String longName = table.getLongName();
        if (tv != null) {
            longName = tv.toString();
            if (tv.getDesignPartView().showSchemaName() && table.getSchemaObject() != null) {
                longName = table.getSchemaObject().getName()+"."+longName;
            }
        }
        // append the name of the structured type the table is based on
        if (table.isBST()) {
             longName = longName + " (" + table.getBasedOnStructuredType().getName() + ")";
        }
        String cid = getClipPathID(tv);
        // The five-argument addShape takes both opacities from the colours' alpha values.
        addShape(bgcol, bcol, bounds, sb, cid);
        addRect(fgcol, width, height, 20, 20, sb);
        Font titleFont = getTitleFont(table, tv);
        StringDimension fm = DiagramToSVG.getStringDimension(titleFont);
        int colTextHeight = fm.getHeight();
        yCursor = Math.max(colTextHeight, titleFont.getSize());
        xCursor = (width - fm.stringWidth(longName)) / 2;
        if (xCursor < titlePosition) {
            xCursor = titlePosition;
        }
        Color tcolor = getColor(table, tv, EditableFonts.FO_TITLE);
        String[] wrappedTitle = DiagramToSVG.wrapText(longName, DiagramToSVG.getMaxChars(longName, fm, width - titlePosition - 5));
        for (int t = 0; t < wrappedTitle.length; t++) {
            String text = wrappedTitle[t];
            if (t == 0) {
                String id = table.getShortObjectID() + id_suffix;
                addText(text, xCursor, yCursor, tcolor, sb, titleFont, createLinks, table.getShortObjectID(), id, table.isDeprecated());
            } else {
                // Continuation lines of the title carry the deprecated strike-through but no id or
                // link.
                addText(text, xCursor, yCursor, tcolor, sb, titleFont, false, null, null, table.isDeprecated());
            }
            yCursor += colTextHeight;
        }
        // marker for hidden elements
        if (topView.getHiddenElements().size() > 0) {
            int right = width - 4;
            int left = right - 8;
            int center = right - 4;
            int[] xPts = new int[]{center, left, right};
            int[] yPts = new int[]{2, 10, 10};
            addPolygon(fgcol, xPts, yPts, 1, sb, true);
        }
        // remote object icon
        yCursor -= colTextHeight;
        // For remote objects, an 8 by 8 use of #link_sym is written at x = 2 and at y = half the
        // title line height.
        int iconXPos = 2;
        if (table.isRemoteObject()) {
            addUseOfDef("link_sym", iconXPos, colTextHeight / 2, 8, 8, sb);
        }
        yCursor += 3 + borderWidth;
        ContainedObject[] elements = table.getElements();
        String longestName = DesignPartView.getLongestName(elements, dpv.isExpandComplexTypes());
        Font colFont = getFont(table, tv, EditableFonts.FO_ELEMENT);
        Font comFont = getFont(table, tv, EditableFonts.FO_COMMENTS);
        fm = DiagramToSVG.getStringDimension(colFont);
        int nameSize = fm.stringWidth(longestName);
        int nnPos = fm.stringWidth("KW");
        int namePos = 3 + fm.stringWidth("KWN");
        int cPos = 20 + namePos + nameSize;
        // colors
        Color nnColor = getColor(table, tv, EditableFonts.FO_NOT_NULL);
        Color pkColor = getColor(table, tv, EditableFonts.FO_PK);
        Color ukColor = getColor(table, tv, EditableFonts.FO_UK);
        Color fkColor = getColor(table, tv, EditableFonts.FO_FK);
        Color dtColor = getColor(table, tv, EditableFonts.FO_DATATYPE);
        Color comColor = getColor(table, tv, EditableFonts.FO_COMMENTS);
        Color elemColor = getColor(table, tv, EditableFonts.FO_ELEMENT);
        colTextHeight = fm.getHeight();
        if (!dpv.isShowNamesOnly()) {
            // classification types
            if (dpv.isShowClassificationTypes() && table instanceof ContainerWithKeyObject) {
                ContainerWithKeyObject cwk = table;
                String clname = "";
                ClassificationType ct = cwk.getClassificationType();
                if (ct != null) {
                    clname = ct.getTypeName();
                }
                String clnames = "";
                List<String> list = cwk.getAdd_ClassificationTypeNames();
                for (int k = 0; k < list.size(); k++) {
                    if (k > 0) {
                        clnames = clnames + ", " + list.get(k);
                    } else {
                        clnames = list.get(0);
                    }
                }
                if (!"".equals(clname) || !"".equals(clnames)) {
                    String types;
                    if (!"".equals(clname)) {
                        types = clname + " / ";
                    } else {
                        types = "- / ";
                    }
                    if (!"".equals(clnames)) {
                        types = types + clnames;
                    } else {
                        types = types + "-";
                    }
                    xCursor = (width - fm.stringWidth(types)) / 2;
                    if (xCursor < titlePosition) {
                        xCursor = titlePosition;
                    }
                    yCursor += colTextHeight;
                    addText(types, xCursor, yCursor, tcolor, sb, titleFont);
                    yCursor += 3 + borderWidth;
                    addLine(0, yCursor, width - 2, yCursor, fgcol, sb);
                }
            }
            if (table.isBST() && table.getTypeSubstitution() != null) {
                StructuredType st = table.getBasedOnStructuredType();
                if (st != null) {
                    TypeElement[] elems = st.getElements();
                    longestName = DesignPartView.getLongestTypeName(elems);

                    colTextHeight = fm.getMaxAscent() - fm.getMaxDescent() + 3;
                    for (int i = 0; i < elems.length; i++) {
                        TypeElement elm = elems[i];
                        // draw element
                        yCursor += fm.getHeight();
                        addText(elm.getName(), 25, yCursor, elemColor, sb, colFont, false, null, null, elm.isDeprecated());
                        int anLeft = fm.stringWidth(longestName) + 50;
                        addText(elm.getDataType(), anLeft, yCursor, dtColor, sb, colFont);
                    }
                }
            } else {
                // element names
                for (int i = 0; i < elements.length; i++) {
                    // Skips hidden, OID and FK elements and, with showKeyElements on, elements
                    // that are neither PK nor unique.
                    ContainedObjectWithDomain element = (ContainedObjectWithDomain) elements[i];
                    // skip hidden element
                    if (topView.getHiddenElements().contains(element)) {
                        continue;
                    }
                    if (element.isOid()) {
                        continue;
                    }
                    if (element.isFKElement()) {
                        continue;
                    }
                    if (dpv.showKeyElements() && !element.isPKElement() && !element.isFKElement() && !element.isUnique()) {
                        continue;
                    }
                    // draw element
                    yCursor += fm.getHeight();
                    // mand/optional
                    int anLeft = nnPos;
                    // Unlike the relational generators, nullable attributes get an "o", so every
                    // listed row has a marker.
                    String text = element.getNullsAllowed() ? "o" : "*";
                    addText(text, anLeft, yCursor, nnColor, sb, colFont);
                    // key type
                    String type = " ";
                    Color color = elemColor;
                    if (element.isPKElement()) {
                        type = "P";
                        color = pkColor;
                        if (element.isFKElement()) {
                            type = type.concat("F");
                        }
                    } else if (element.isUnique()) {
                        type = "U";
                        color = ukColor;
                        if (element.isFKElement()) {
                            type = type.concat("F");
                        }
                    } else if (element.isFKElement()) {
                        type = "F";
                        color = fkColor;
                    }
                    if (!" ".equals(type)) {
                        addText(type, 5, yCursor, color, sb, colFont);
                    }
                    // element name
                    anLeft = namePos;
                    addText(element.getName(), anLeft, yCursor, elemColor, sb, colFont, false, null, null, element.isDeprecated());
                    // Comments sit 20 pixels past the widest name, because this layout has no
                    // datatype column.
                    if (dpv.showComments()) {
                        // element comment
                        String com = element.getCommentInRDBMS();
                        if (!com.isEmpty()) {
                            anLeft = cPos;
                            addText(com, anLeft, yCursor, comColor, sb, colFont);
                        }
                    }
                    // break on box limit
                    if (yCursor > height) {
                        // Same overflow arrow as the other generators; for a box 180 high, the
                        // apex is at y = 176.
                        int right = width - 4;
                        int left = right - 8;
                        int center = right - 4;
                        int bottom = height - 4;
                        int top = bottom - 8;
                        int[] xPts = new int[]{center, left, right};
                        int[] yPts = new int[]{bottom, top, top};
                        addPolygon(fgcol, xPts, yPts, 1, sb, true);
                        break;
                    }
                }
            }
        }
        // comment
        String comments = table.getCommentInRDBMS().trim();
        // getCommentInRDBMS must not return null, as trim is called on it. The separator here is
        // drawn in the comment colour rather than the border colour.
        if (dpv.showComments() && !"".equalsIgnoreCase(comments)) {
            yCursor += 6;
            addLine(0, yCursor, width - 2, yCursor, comColor, sb);
            fm = DiagramToSVG.getStringDimension(comFont);
            yCursor += fm.getHeight();
            String[] wrappedComments = DiagramToSVG.wrapText(comments, DiagramToSVG.getMaxChars(comments, fm, width - fm.stringWidth("WWW")));
            for (int t = 0; t < wrappedComments.length; t++) {
                String text = wrappedComments[t];
                g.drawString(text, 5, yCursor);
                addText(text, 5, yCursor, comColor, sb, comFont);
                yCursor += fm.getHeight();
            }
        }
        try {
            sb.write("\n</g>");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    // Derives both opacities from the colours' alpha; an alpha of 255 gives 1.0.
    public static void addShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, String clipID) {
        float opacity = bgcol.getAlpha() / (float) 255;
        float line_opacity = bordercol.getAlpha() / (float) 255;
        addShape(bgcol, bordercol, bounds, sb, clipID, opacity, line_opacity);
    }

    public static void addShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, String clipID, float opacity) {
        addShape(bgcol, bordercol, bounds, sb, clipID, opacity, DiagramToSVG.OPACITY_BORDER);
    }

    // Writes an unclosed <g> carrying fill, fill-opacity, stroke, stroke-opacity and a translate
    // to the box's top-left corner, plus clip-path when clipID is not null. For bounds at (40,60),
    // children written at (0,0) land at (40,60) on the page. The caller must write the matching
    // </g>.
    public static void addShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, String clipID, float opacity, float line_opacity) {
        try {
            sb.write("\n<g ");
            String col = "\"rgb(" + bgcol.getRed() + "," + bgcol.getGreen() + "," + bgcol.getBlue() + ")\"";
            String bordcol = getColor(bordercol);
            // opacities are taken from the colors' alpha values
            opacity = bgcol.getAlpha() / (float) 255;
            line_opacity = bordercol.getAlpha() / (float) 255;
            sb.write(" " + "fill=" + col + " fill-opacity=\"" + opacity + "\" stroke=" + bordcol);
            String tr = " transform=\"translate(" + bounds.x + "," + bounds.y + ")\" stroke-opacity=\"" + line_opacity +"\" >";
            if (clipID != null) {
                tr = " clip-path=\"url(#" + clipID + ")\"" + tr;
            }
            sb.write(tr);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public static void addRect(Color fgcol, int width, int height, Writer sb) {
        float opacity = fgcol.getAlpha() / (float) 255;

        addRect(fgcol, width, height, 0, 0, sb, opacity);
    }

    public static void addRect(Color fgcol, int width, int height, int rx, int ry, Writer sb) {
        float opacity = fgcol.getAlpha() / (float) 255;

        addRect(fgcol, width, height, rx, ry, sb, opacity);
    }

    // Outline rectangle at the group origin, drawn at width - 1 by height - 1, so a 200 by 100 box
    // spans 0..199 by 0..99. It has no fill or stroke of its own and inherits both from the group;
    // rx and ry are written only when one of them is non-zero.
    public static void addRect(Color fgcol, int width, int height, int rx, int ry, Writer sb, float opacity) {
        try {
            String out = "\n<rect x=\"0\" y=\"0\" width=\"" + (width - 1) + "\" height=\"" + (height - 1) + "\" stroke-opacity=\"" + opacity +"\"";
            if (rx != 0 || ry != 0) {
                out += " rx=\"" + rx + "\" ry=\"" + ry + "\"";
            }
            out += " />";
            sb.write(out);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * Draws a white rectangle over the shape's bounds
     * @param bounds
     * @param sb
     * @param clipID
     * @param rx
     * @param ry
     */

    public static void addWhiteLayer(Rectangle bounds, Writer sb, String clipID, int rx, int ry) {
        // This group is written and closed here, so it does not wrap later content. It uses the
        // same translate and clip path as the coloured group that follows, so both cover the same
        // box.
        try {
            sb.write("\n<g fill=\"white\" stroke=\"white\"");
            String tr = " transform=\"translate(" + bounds.x + "," + bounds.y + ")\" >";
            if (clipID != null) {
                tr = " clip-path=\"url(#" + clipID + ")\"" + tr;
            }
            sb.write(tr);
            String out = "\n<rect x=\"0\" y=\"0\" width=\"" + (bounds.width - 1) + "\" height=\"" + (bounds.height - 1) + "\"";
            if (rx != 0 || ry != 0) {
                out += " rx=\"" + rx + "\" ry=\"" + ry + "\"";
            }
            out += " />";
            sb.write(out);
            sb.write("\n</g>");
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    // Note outline as a single polygon with a folded corner f = w / 6 wide. For w = 120 and h =
    // 60, f = 20 and the points are (100,0), (100,20), (120,20), (120,60), (0,60), (0,0), (100,0),
    // (120,20). The polygon inherits fill and stroke from the enclosing group.
    public static void addNote(Color fgcol, int w, int h, Writer sb) {
        try {
            int f = w / 6;
            String out = "\n<polygon points=\"" + (w - f) + " 0," + (w - f) + " " + f + "," + w + " " + f + " "
                    + w + " " + h + ",0 " + h + ",0 0," + (w - f) + " 0," + w + " " + f + "\"/>";
            sb.write(out);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    // Same chain as getBackgroundColor, with the dmweb defaults switched on.
    public static Color getTableBackgroundColor(ContainerObject container, TopView tv) {
        return getBackgroundColor(container, tv, true);
    }

    // Resolution order: first the view's own background, when it does not use default colours and
    // has one set. Then, with dmw_def, the dmweb default for the container's type, then the
    // classification type's colour. Next comes the design-level default for "Table", "Relational
    // View", "Note", "Logical View" or "Entity", chosen by class, and otherwise
    // DEFAULT_BACKGROUND. A null TopView goes straight to DEFAULT_BACKGROUND.
    public static Color getBackgroundColor(DesignObject container, TopView tv, boolean dmw_def) {
        if (tv != null) {
            if (!tv.useDefaultColor() && tv.getBackgroundColor() != null) {
                return tv.getBackgroundColor();
            } else {
                if (dmw_def) {
                    Color color = getDMWebDefBGCollor(container);
                    if (color!=null) {
                        return color;
                    }
                }
                ClassificationType cf = getClassificationType(container);
                if (cf != null) {
                    return cf.getTypeColor();
                }
                String type = "Table";
                if (container instanceof TableView) {
                    type = "Relational View";
                } else if (container instanceof Note) {
                    type = "Note";
                } else if (container instanceof EntityView) {
                    type = "Logical View";
                } else if (container instanceof Entity) {
                    type = "Entity";
                }
                DefaultFontAndColor dfc = container.getDesign().getDesignLevelSettings().getDefaultFCObject(type);
                if (dfc != null) {
                    return dfc.getBackgroundColor();
                }
            }
            return DEFAULT_BACKGROUND;
        }
        return DEFAULT_BACKGROUND;
    }

    // Type IDs "4", "6" and "3" return the matching type colour constants declared above. Any
    // other or missing ID falls back to COLOR_TABLE for a Table and COLOR_VIEW for a TableView.
    // Other objects, such as notes and entities, get null, so the caller tries its next colour
    // source.
    public static Color getDMWebDefBGCollor(DesignObject container) {
        String typeID = "";
        if (container instanceof ContainerWithKeyObject) {
            typeID = ((ContainerWithKeyObject) container).getTypeID();
        }
        if (typeID != null && !typeID.isEmpty()) {
            if (typeID.equals("4")) {
                return COLOR_MVIEW;
            } else if (typeID.equals("6")) {
                return COLOR_EXT_TABLE;
            } else if (typeID.equals("3")) {
                return COLOR_ORACLE_LOG_TABLE;
            }
        }
        if (container instanceof Table) {
            return COLOR_TABLE;
        } else if (container instanceof TableView) {
            return COLOR_VIEW;
        }
        return null;
    }

    // Looks up the classification type by the container's type ID in the design settings; objects
    // that are not ContainerWithKeyObject have none.
    private static ClassificationType getClassificationType(DesignObject container){
        if (container instanceof ContainerWithKeyObject) {
           return container.getDesign().getDesignLevelSettings().getClassificationTypeByID(((ContainerWithKeyObject) container).getTypeID());
        }
        return null;
    }

    // Same order as getBackgroundColor without the dmweb step. The design default is looked up
    // only as "Table" or "Relational View", so notes and entities fall back to the table default.
    public static Color getTableForegroundColor(DesignObject container, TopView tv) {
        if (tv != null) {
            if (!tv.useDefaultColor() && tv.getForegroundColor() != null) {
                return tv.getForegroundColor();
            } else {
                ClassificationType cf = getClassificationType(container);
                if (cf != null) {
                    return cf.getForegroundColor();
                }
                String type = "Table";
                if (container instanceof TableView) {
                    type = "Relational View";
                }
                DefaultFontAndColor dfc = container.getDesign().getDesignLevelSettings().getDefaultFCObject(type);
                if (dfc != null) {
                    return dfc.getForegroundColor();
                }
            }
            return DEFAULT_FOREGROUND;
        }
        return DEFAULT_FOREGROUND;
    }

    // Like getTableForegroundColor, but it always reads the "Table" design default, even for
    // views.
    public static Color getForegroundColor(DesignObject container, TopView tv) {
        if (tv != null) {
            if (!tv.useDefaultColor() && tv.getForegroundColor() != null) {
                return tv.getForegroundColor();
            } else {
                if (container instanceof ContainerObject) {
                    ClassificationType cf = getClassificationType((ContainerObject)container);
                    if (cf != null) {
                        return cf.getForegroundColor();
                    }
                }
                DefaultFontAndColor dfc = container.getDesign().getDesignLevelSettings().getDefaultFCObject("Table");
                if (dfc != null) {
                    return dfc.getForegroundColor();
                }
            }
            return DEFAULT_FOREGROUND;
        }
        return DEFAULT_FOREGROUND;
    }

    // Without a view-level override, the colour comes from the design's line defaults. These are
    // looked up first by the model's simple class name, then by "Type Substitution" for
    // TypeSubstitution models or "Relational Foreign Key" for anything else. The result is
    // DEFAULT_FOREGROUND when nothing is found or there is no view.
    public static Color getLineColor(DesignObject container, TopView tv) {
        if (tv != null) {
            if (!tv.useDefaultColor() && tv.getDefaultLineColor() != null) {
                return tv.getForegroundColor();
            }else{
            DefaultLineWidthAndColor dfc = container.getDesign().getDesignLevelSettings().getDefaultLWCObject(container.getClass().getSimpleName());
            if(dfc==null){
                if(container instanceof TypeSubstitution){
                    dfc = container.getDesign().getDesignLevelSettings().getDefaultLWCObject("Type Substitution");
                }else{
                    dfc = container.getDesign().getDesignLevelSettings().getDefaultLWCObject("Relational Foreign Key");
                }
            }
            if (dfc != null) {
                return dfc.getColor();
            }
        }
            return DEFAULT_FOREGROUND;
        }
        return DEFAULT_FOREGROUND;
    }

    // Font lookup order: when the view uses default colours, the classification type's font of
    // that kind comes first. Then the view's own font object is checked, whether or not defaults
    // are used, followed by the design default for the object's font-and-colour type. FONT_ARIAL
    // is the last resort.
    public static Font getFont(DesignObject container, TopView tv, String type) {
        if (tv != null) {
            if (tv.useDefaultColor()) {
                ClassificationType cf = getClassificationType(container);
                if (cf != null) {
                    FontObject fo = cf.getDefaultFCObject().getFontObject(type);
                    if (fo != null) {
                        return fo.getFont();
                    }
                }
            }
            FontObject fo = tv.getFontObject(type);
            if (fo != null) {
                return fo.getFont();
            }
        }
        return getObjectFont(container, type);
    }

    public static Font getTitleFont(DesignObject container, TopView tv) {
       return getFont(container, tv, EditableFonts.FO_TITLE);
    }

    // Only EditableFonts objects have design-level font defaults; anything else, or a missing
    // entry, gets FONT_ARIAL.
    public static Font getObjectFont(DesignObject obj, String type) {
        if (obj instanceof EditableFonts) {
            DefaultFontAndColor dfc = obj.getDesign().getDesignLevelSettings().getDefaultFCObject(((EditableFonts) obj).getFCObjectType());
            if (dfc != null) {
                FontObject fo = dfc.getFontObject(type);
                if (fo != null) {
                    return fo.getFont();
                }
            }
        }

        return FONT_ARIAL;
    }

    // Same order as getFont, but it returns the FontObject's colour and ends at Color.BLACK
    // through getObjectColor. The classification step needs a ContainerObject.
    protected static Color getColor(DesignObject container, TopView tv, String type) {
        if (tv != null) {
            if (tv.useDefaultColor() && container instanceof ContainerObject) {
                ClassificationType cf = getClassificationType((ContainerObject) container);
                if (cf != null) {
                    FontObject fo = cf.getDefaultFCObject().getFontObject(type);
                    if (fo != null) {
                        return fo.getColor();
                    }
                }
            }
            FontObject fo = tv.getFontObject(type);
            if (fo != null) {
                return fo.getColor();
            }
        }
        return getObjectColor(container, type);
    }

    // Design default colour for EditableFonts objects; anything else, or a missing entry, gets
    // black.
    public static Color getObjectColor(DesignObject obj, String type) {
        if (obj instanceof EditableFonts) {
            DefaultFontAndColor dfc = obj.getDesign().getDesignLevelSettings().getDefaultFCObject(((EditableFonts) obj).getFCObjectType());
            if (dfc != null) {
                FontObject fo = dfc.getFontObject(type);
                if (fo != null) {
                    return fo.getColor();
                }
            }
        }
        return Color.BLACK;
    }

    /**
     * Finds where a line of text is to be broken
     *
     * @param text
     * @param fm
     * @param length maximal width
     * @return number of characters
     */
    public static int getMaxChars(String text, StringDimension fm, int length) {
        // A linear scan that measures every prefix, so its cost grows with the square of the text
        // length. It returns the first count whose prefix is wider than length: with 6-pixel
        // characters and length 20, the prefixes measure 0, 6, 12, 18 and 24, so the result is 4.
        // If no shorter prefix overflows, it returns the full length. A negative length returns 0,
        // which makes wrapText keep the text on a single line.
        for (int i = 0; i < text.length(); i++) {
            String subStr = text.substring(0, i);
            int s1 = fm.stringWidth(subStr);
            if (s1 > length) {
                return i;
            }
        }
        return text.length();
    }

    // Splits text into chunks of at most "length" characters, breaking after punctuation or whitespace.
    public static  String [] wrapText(String text, int length) {
       	String [] ttextArray;
       	if (length > 0) {
        Pattern wrapRE = Pattern.compile(
            "([\\S\\S&&[^\\p{Punct}]]{"+length+",}|.{1,"+length+"})(\\p{Punct}+|\\s+|$)");
                List<String> list = new LinkedList<String>();
                Matcher m = wrapRE.matcher(text);
                while (m.find()) {
                  list.add(m.group());
                }
             
                ttextArray = list.toArray(new String[list.size()]);
       } else {
    	   ttextArray = new  String[] {text};
       }
	return ttextArray ;
}

	// Convenience overload: no link or id, default opacity OPACITY_TABLE_NAME, not deprecated.
	private static void addText(String text, int x, int y, Color fgcol, Writer sb, Font font) {
		addText( text,  x,  y,  fgcol,  sb,  font, false, null, null, OPACITY_TABLE_NAME, false);
	}

	private static void addText(String text, int x, int y, Color fgcol, Writer sb, Font font, boolean createLinks, String idInReport, String id) {
		addText( text,  x,  y,  fgcol,  sb,  font, createLinks, idInReport, id, OPACITY_TABLE_NAME, false);
	}
	
	private static void addText(String text, int x, int y, Color fgcol, Writer sb, Font font,
			boolean createLinks, String idInReport, String id, boolean deprecated) {
		addText( text,  x,  y,  fgcol,  sb,  font, createLinks, idInReport, id, OPACITY_TABLE_NAME, deprecated);
	}
	
	// Writes one <text> at baseline (x, y) with an rgb fill, fill-opacity, the font's size and its
	// italic or bold flags. The font family is not written, so the viewer's default applies, and
	// the text is escaped with encodeAttributeValue. With createLinks and a non-null idInReport,
	// the text is wrapped in <a xlink:href="#...">, with the target URL-encoded and "+" turned
	// into %20, so "A B" becomes "#A%20B". An id is written only when given, and deprecated adds a
	// line-through.
	private static void addText(String text, int x, int y, Color fgcol, Writer sb, Font font, boolean createLinks, String idInReport, String id, float opacity, boolean deprecated) {
		try {
			String depr = "";
			if( deprecated ) {
				depr = " text-decoration=\"line-through\"";
			}
			String sfont = "";
			if (font.isItalic()) {
				sfont = " font-style=\"italic\" ";
			}
			if (font.isBold()) {
				sfont += " font-weight=\"bold\" ";
			}
			int size = font.getSize();

			String col = "\"rgb(" + fgcol.getRed() + ","
					+ fgcol.getGreen() + "," + fgcol.getBlue() + ")\"";
			if (createLinks && idInReport != null) {
			sb.write("<a xlink:href=\"#"+ URLEncoder.encode( idInReport, "UTF-8").replace("+","%20") +"\" >");
			}
			String ntext = StringUtilities.encodeAttributeValue(text);
			if( id != null ) {
				sb.write("\n<text" + depr + " id=\"" + id + "\" x=\"" + x + "\" y=\"" + y + "\" fill=" + col + sfont + " fill-opacity=\"" + opacity + "\" font-size=\"" + size + "\" stroke=\"none\">\n" + ntext + "\n</text>");
			} else {
				sb.write("\n<text" + depr + " x=\"" + x + "\" y=\"" + y + "\" fill=" + col + sfont + " fill-opacity=\"" + opacity + "\" font-size=\"" + size + "\" stroke=\"none\">\n" + ntext + "\n</text>");
			}
			if (createLinks && idInReport != null) {
			sb.write("</a>");
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	// Style-attribute variant used for note text. The colour is written as hex with two digits per
	// channel, so Color(5, 200, 255) becomes #05c8ff, the fill-opacity comes from the colour's
	// alpha, and a font-family is added when given. The link target here is written without URL
	// encoding.
	private static void addTextWithStyle(String text, int x, int y, Color fgcol, Writer sb, Font font, boolean createLinks, String idInReport, String id, String fontFamily) {
		try {
			float opacity = ((float )fgcol.getAlpha())/255;
			int size = font.getSize();

			String col = "\"rgb(" + fgcol.getRed() + ","
					+ fgcol.getGreen() + "," + fgcol.getBlue() + ")\"";
			col = "#";
			String t =  Integer.toHexString(fgcol.getRed());
			col+= t.length()==1?"0"+t:t;
			t =  Integer.toHexString(fgcol.getGreen());
			col+= t.length()==1?"0"+t:t;
			t =  Integer.toHexString(fgcol.getBlue());
			col+= t.length()==1?"0"+t:t;
			
			if (createLinks && idInReport != null) {
			sb.write("<a xlink:href=\"#"+ idInReport +"\" >");
			}
			String ntext = StringUtilities.encodeAttributeValue(text);
			String family = "";
			if( fontFamily != null ) {
				family = " font-family: " + fontFamily + "; ";
			}
			String style = " style=\" fill: " + col + "; fill-opacity: " + opacity + "; font-size: " + size + "; " + family + "\"";
			if( id != null ) {
				sb.write("\n<text" + " id=\"" + id + "\" x=\"" + x + "\" y=\"" + y + "\" " + style + " stroke=\"none\">\n" + ntext + "\n</text>");
			} else {
				sb.write("\n<text" + " x=\"" + x + "\" y=\"" + y + "\" " + style + " stroke=\"none\">\n" + ntext + "\n</text>");
			}
			if (createLinks && idInReport != null) {
			sb.write("</a>");
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private static void addTextWithClass(String text, int x, int y, Writer sb, String className) {
		addTextWithClass( text,  x,  y,  sb,  className, false, null, null);
	}
	
	// Class-based variant with no colour or size attributes, so the text's appearance comes
	// entirely from the STYLE sheet. Link handling and escaping match addText.
	private static void addTextWithClass(String text, int x, int y, Writer sb, String className, boolean createLinks, String idInReport, String id) {
		try {
			if (createLinks && idInReport != null) {
			sb.write("<a xlink:href=\"#"+ URLEncoder.encode( idInReport, "UTF-8").replace("+","%20") +"\" >");
			}
			String ntext = StringUtilities.encodeAttributeValue(text);
			if( id != null ) {
				if( className != null )
					sb.write("\n<text" + " id=\"" + id + "\" x=\"" + x + "\" y=\"" + y + "\" class=\"" + className  +"\">\n" + ntext + "\n</text>");
				else
					sb.write("\n<text" + " id=\"" + id + "\" x=\"" + x + "\" y=\"" + y + "\">\n" + ntext + "\n</text>");
			} else {
				if( className != null )
					sb.write("\n<text" + " x=\"" + x + "\" y=\"" + y + "\" class=\"" + className  +"\">\n" + ntext + "\n</text>");
				else
					sb.write("\n<text" + " x=\"" + x + "\" y=\"" + y + "\">\n" + ntext + "\n</text>");
			}
			if (createLinks && idInReport != null) {
			sb.write("</a>");
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	// Opacity is taken from the colour's alpha.
	private static void addLine(int x1, int y1, int x2, int y2, Color fgcol, Writer sb) {
		float opacity = ((float )fgcol.getAlpha())/255;
		addLine(x1, y1, x2,  y2, fgcol, sb, opacity);
	}

	// Straight line in the current group's coordinates, with fill none and a stroke in the
	// colour's RGB at the given opacity.
	private static void addLine(int x1, int y1, int x2, int y2, Color fgcol, Writer sb , float opacity) {
		try {
			String col = "\"rgb(" + fgcol.getRed() + "," + fgcol.getGreen()
					+ "," + fgcol.getBlue() + ")\"";
			sb.write("\n<line x1=\"" + x1 + "\" y1=\"" + y1 + "\" x2=\"" + x2
					+ "\" y2=\"" + y2 + "\" fill=\"none\" stroke=" + col + " stroke-opacity=\"" + opacity + "\" />");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

    	// Borders use the same resolution as the table foreground colour.
    	public static Color getBorderColor(DesignObject container, TopView tv) {
		return getTableForegroundColor(container, tv);
	}

	// Datatype text for a column or attribute. Inside a Table, a non-empty formula description
	// wins for derived, aggregate or computed elements, an Attribute shows its logical
	// representation name, and a reference to a structured type shows "REF " plus the type. A
	// ColumnView with a non-empty struct attribute ID shows its own datatype string. Otherwise the
	// text depends on the element's class, or falls back to the datatype's toString, or is empty.
	protected static String getDataType(ContainedObjectWithDomain element, ContainerObject container) {
		if (container instanceof Table) {
			String formulaDesc = element.getFormulaDesc();

			if ((formulaDesc != null) && (formulaDesc.length() > 0) &&
				(("Derived").equalsIgnoreCase(element.getSourceType()) ||
				("Aggregate").equalsIgnoreCase(element.getSourceType()) ||
				((element instanceof Column) &&
					((Column)element).isComputed()))) {
				return formulaDesc;
			}
			else if (element instanceof Attribute) {
				return (((Attribute)element)
					.getLogicalRepresentationName());
			}
			//REF Type, if the Table is an OR Table.
			else if(element.isReference() && element.getDataType() instanceof
				StructuredType ) {
				return "REF " + element.getDataType().toString();
			}
		}

		if ((element instanceof ColumnView) && 
			(!("").equalsIgnoreCase(element.getStructAttributeID())) ) {
			return ((ColumnView)element).getDataTypeString();
		}
		
		Datatype datatype = element.getDataType();
		// For a Column with a distinct type, RDBMS names starting with the prefix tested below
		// return the distinct type's name directly. Other targets switch to the datatype defined
		// for that RDBMS name.
		if( (datatype instanceof DistinctType) &&
			(element instanceof Column) ) {
		String rdbmsName = element.getSelectedRDBMSType().toString();
		if( rdbmsName.startsWith("DB2")) {
			return datatype.getName();
		} else {
			datatype = element.getDataType(rdbmsName);
		}
		}
		
		if( element instanceof ColumnView)
			return ((ColumnView)element).getDataTypeString();
		else if (element instanceof Column)
			return ((Column)element).getDatatypeString();
		else if (element instanceof AttributeView)
			return ((AttributeView)element).getDataTypeStr();
		else if (element instanceof Attribute)
			return ((Attribute)element).getLogicalRepresentationName();
		else if( datatype != null )
			return datatype.toString();
		else
		return ( "" );
	}

	// Keeps PK and unique keys in their original order. The three filters overlap: a key flagged
	// both PK and FK is returned by both getKeys and getFKeys, while getIndexes keeps only keys
	// with none of the three flags.
	protected static List getKeys( KeyObject[] keys) {
		List list = new ArrayList();
		for (int i=0; i<keys.length;i++) {
			if (keys[i].isPK() || keys[i].isUnique()) list.add(keys[i]);
		}
		return list;
	}

	protected static List getIndexes(KeyObject[] keys) {
		List list = new ArrayList();
		for (int i=0; i<keys.length;i++) {
			if (!(keys[i].isFK() || keys[i].isPK() || keys[i].isUnique())) list.add(keys[i]);
		}
		return list;
	}

	protected static List getFKeys(KeyObject[] keys) {
		List list = new ArrayList();
		for (int i=0; i<keys.length;i++) {
			if (keys[i].isFK())  list.add(keys[i]);
		}
		return list;
	}


	// Writes the full SVG for a diagram into sb. dpv.move shifts the model so its bounds start at
	// (5, 5): bounds at x = 120, y = -30 give dx = -115 and dy = 35. The move changes the diagram
	// itself and is not undone. The svg is width + 5 by height + 5, so the content reaches the
	// right and bottom edges with no margin.
	public static void dpv_ToSVG(DesignPartView dpv, Writer sb, String id_suffix, boolean dmwebdef) {
		// Numbering must come before addDefs, because clip-path ids are built from these numbers.
		initNumIDs(dpv.getDesignPart());
		
		Rectangle2D dim = dpv.getTopViewsBounds();
		// Null bounds means there are no top views; nothing is written, not even the svg tags.
		if( dim == null ) return;
		int dx = 0;
		int dy = 0;
		boolean move = true;
		// shift the diagram so that its top-left corner lies at (5, 5)
		dx = 5 - (int)dim.getX();
		dy = 5 - (int)dim.getY();
		if( move )
		dpv.move( dx, dy );
		// Order matters. Defs come first so every later use and clip-path reference resolves,
		// connectors come before shapes so boxes cover line ends, and arcs come last, on top of
		// the boxes.
		addSVGOpenTag(sb, (int)(dim.getWidth() + 5), (int)(dim.getHeight() + 5), dmwebdef);
		addDefs( sb , dpv);
		processTVConnectors( dpv,  sb,  true, dx, dy);
		processT_V_shapes( dpv,  sb,  true, id_suffix, dmwebdef);
		processArcs( dpv,  sb);
		try {
			sb.write("\n");
		} catch (IOException e) {
			Logger.error(e);
		}
		addSVGCloseTag(sb);
	}

	// Writes the diagram wrapped in <html> tags to a new file at fpath. Write errors are logged
	// and not rethrown.
	public static void diagramToSVG(DesignPartView dpv, String fpath, boolean dmwebdef) {
		try {
			initNumIDs(dpv.getDesignPart());
			FileWriter fw = new FileWriter(fpath);
			fw.write("<html>");
			dpv_ToSVG( dpv, fw, "", dmwebdef);
			fw.write("\n</html>");
			fw.flush();
			fw.close();
		} catch (IOException e) {
			Logger.error(e);
		}
	
	}
	
	// Same as the file variant but on the caller's Writer, which is flushed and closed here, so it
	// cannot be written to afterwards.
	public static void diagramToSVG(DesignPartView dpv, Writer fw, boolean dmwebdef) {
		try {
			fw.write("<html>");
			dpv_ToSVG( dpv, fw, "", dmwebdef);
			fw.write("</html>");
			fw.flush();
			fw.close();
		} catch (IOException e) {
			Logger.error(e);
		}
	
	}

	// Draws a note: the coloured group, the note text line by line in Arial through
	// addTextWithStyle, and then an outline path with a folded corner. Unlike the table generators
	// it writes no white layer and no outline rectangle.
	public static void generateNote(Note note, TopView tv, Writer sb, Graphics2D g, boolean createLinks, String id_suffix, boolean dmw_def) {
		Color bgcol = getBackgroundColor( note,  tv, dmw_def);
		Color bcol = getBorderColor( note,  tv);
		Rectangle bounds = null;
			bounds = tv.getBounds();

		int yCursor = 0;
		int xCursor = 0;
		int lineWidt = 1;
		
        int width = bounds.width;
        int height = bounds.height;
        String text = note.getText();
		// Separator detection: "\r\n" if present, else the system line separator if present, else
		// "\n". The chosen separator is later used as a regex in replaceAll and split, which works
		// because none of these contain regex metacharacters.
		String lt = "\r\n";
		if( text.indexOf(lt) == -1 ) {
				lt = System.getProperty("line.separator");
				if( text.indexOf(lt) == -1 ) {
					lt = "\n";
				}
		}
                        String cid = getClipPathID(tv);
                        addShape(bgcol, bcol, bounds, sb, cid);
			Font titleFont = getTitleFont(note,tv);
			StringDimension fm = getStringDimension(titleFont);
			int colTextHeight = fm.getHeight();

			// Text starts at x = 6, with the first baseline at the title font's point size.
			yCursor = titleFont.getSize();
			xCursor = 6;
			Color tcolor = getColor(note, tv, EditableFonts.FO_TITLE); 
					
			String[] splitText = wrapText(text, getMaxChars(text, fm, width - 6 - 5));
			for( int t = 0; t < splitText.length; t++) {
				String text1 = splitText[t];
				// Each wrapped piece is split on the separator. Doubled separators first get a
				// space between them, so a blank line produces a " " line that still advances
				// yCursor.
				text1 = text1.replaceAll(lt + lt, lt + " " + lt);
			String [] wrt = text1.split(lt);
			for(int k=0; k < wrt.length; k++) {
				 if( dmw_def )
					addTextWithStyle( wrt[k], xCursor, yCursor, tcolor, sb , titleFont, false,  (String) null, (String) null, "Arial");
				 else
				 addTextWithStyle( wrt[k], xCursor, yCursor, tcolor, sb , titleFont, false,  (String) null, (String) null, "Arial");
				yCursor += colTextHeight;
			}
		}
			        // The outline path has no fill attribute of its own, so it inherits the
			        // group's background fill.
			        addPath(getPointsForNote(width, height) ,false, bcol, true, lineWidt, sb);
		try {
			sb.write("\n</g>");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	// Outline of a note: a rectangle with a folded top-right corner.
	private static List getPointsForNote(int width, int height) {
		// For width 160 and height 60: dx = 20, dy = 10 and xt = 140, giving (140,0), (160,10),
		// (160,60), (0,60), (0,0), (140,0), (140,10), (160,10). The last three points draw the
		// fold.
		int dx = width/8;
		int dy = height/6;
		int xt = width - dx;
		List list = new ArrayList();
		list.add(new Point(xt, 0));
		list.add(new Point(width, dy));
		list.add(new Point(width, height));
		list.add(new Point(0, height));
		list.add(new Point(0, 0));
		list.add(new Point(xt, 0));
		list.add(new Point(xt, dy));
		list.add(new Point(width, dy));
		return list;
	}
	
	// tv must not be null here. A view-level background wins when the view does not use default
	// colours. Otherwise the design default for "Relationship Attributes" or "Label" applies, and
	// white is used when there is none.
	static java.awt.Color getLabelBackgroundColor( Label label, TopView tv) {
		if (!tv.useDefaultColor()
		    && (tv.getBackgroundColor() != null)) {
		    return tv.getBackgroundColor();
		}
		
		DefaultFontAndColor dfc = null;
		if( label.isRelationshipAttributesLabel() ) {
			dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject("Relationship Attributes");
		} else {
			dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject("Label");
		}
		if (dfc != null) {
			return dfc.getBackgroundColor();
		} else
		return Color.WHITE;
	}
	
	// Same lookup for the foreground colour; its fallback is white too.
	static java.awt.Color getLabelForegroundColorColor( Label label, TopView tv) {
		if (!tv.useDefaultColor()
		    && (tv.getForegroundColor() != null)) {
		    return tv.getForegroundColor();
		}
		
		DefaultFontAndColor dfc = null;
		if( label.isRelationshipAttributesLabel() ) {
			dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject("Relationship Attributes");
		} else {
			dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject("Label");
		}
		if (dfc != null) {
			return dfc.getForegroundColor();
		} else
		return Color.WHITE;
	}

	// Text colour: DEFAULT_FOREGROUND without a view, and the view's text font colour when the
	// view uses its own colours. Otherwise it is the design default named after the label's simple
	// class, then "Label". That default must contain a text font object, because its colour is
	// read without a null check.
	private static Color getLabelTextColor(Label label, TopView tv) {
		if( tv == null )
			return DEFAULT_FOREGROUND;
			
		FontObject fob = tv.getFontObject(EditableFonts.FO_TEXT);
		if (!tv.useDefaultColor()
			 && (fob != null)) {
			return fob.getColor();
		}	
		DefaultFontAndColor dfc = null;
		dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject( label.getClass().getSimpleName() );
		if (dfc == null) {
			dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject("Label");
		}
		if (dfc != null) {
			return dfc.getFontObject(EditableFonts.FO_TEXT).getColor();
		} else
			return DEFAULT_FOREGROUND;
	}
	
	// Opens a plain, untranslated group that generateLabel closes. The rectangle is written only
	// when the view does not use default colours.
	private static void addLabelShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, boolean useDefault, boolean noBG, boolean noFG) {
		try {
			sb.write("\n<g >");
			if(!useDefault)
				addLabelRectangle(bordercol, bgcol, bounds.x, bounds.y, 1, bounds.width, bounds.height, 
						sb, noBG, noFG);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	// Labels are drawn in absolute diagram coordinates taken from bounds, not inside a translated
	// group. The first baseline is bounds.y plus one line height less 2. The text gets a leading
	// space before wrapping, and when it wraps into several lines, the first line is left-trimmed
	// and moved down one line. Relationship-attributes labels get only the frame here.
	public static void generateLabel(Label label, TopView tv, Rectangle2D bounds, Writer sb, Graphics2D g) {
		Color bgcol = getLabelBackgroundColor( label,  tv);
		Color fgcol = getLabelForegroundColorColor( label,  tv);
		Color bcol = fgcol;
		int yCursor = (int)bounds.getY();
		int xCursor = (int)bounds.getX();
		int width = (int)bounds.getWidth();		
		
		Font txtFont = getFont( label,  tv, EditableFonts.FO_TEXT);
		Color txtColor = getLabelTextColor( label,  tv);
		StringDimension	fm = getStringDimension( txtFont);
		int colTextHeight = fm.getHeight();

		yCursor = yCursor+colTextHeight - 2;
		xCursor = xCursor + 1;
		addLabelShape(bgcol, bcol, bounds.getBounds() , sb, tv.useDefaultColor(), label.getNoBackgroundColor(), label.getNoForegroundColor());
		if( !label.isRelationshipAttributesLabel() ) {
			String txt = " " + label.getText();
			String[] wrappedTitle = wrapText(txt, getMaxChars(txt, fm, width - 1));
			for( int t = 0; t < wrappedTitle.length; t++) {
				String text = wrappedTitle[t];
				if( t == 0 ) {
				if( wrappedTitle.length > 1 ) {
					yCursor += colTextHeight;
					text = StringUtilities.ltrim(text);
				}
				addText( text, xCursor, yCursor, txtColor, sb , txtFont);
				} else
					addText( text, xCursor, yCursor, txtColor, sb , txtFont);
			yCursor += colTextHeight;
			}
		}
	
			
		try {
		sb.write("\n</g>");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
    

    /**
     *  Generate SVG markup for the given label
     * @param label The label to process
     * @param tv The top view for the label
     * @param tvc The connector used to build the clip path id
     * @param bounds The main rectangle containing the label
     * @param sb The writer receiving the SVG markup
     * @param g The graphics context
     */

    public static void generateRelationAttributeLabel(Label label, TopView tv, TVConnector tvc,  Rectangle bounds, Writer sb, Graphics2D g) {
        ContainedObjectWithDomain element;
        String nntext;
        
        // Coordinates are local to the group that addShape opens, so yCursor starts at 5. The clip
        // id is the connector's clip id plus "_C", the same form addClipPathDefs writes for centre
        // labels.
        DesignPartView dpv = tv.getDesignPartView();
        Color bgcol = getLabelBackgroundColor(label, tv);
        Color fgcol = getLabelForegroundColorColor(label, tv);
        Color bcol = fgcol; // border color
        int xCursor,yCursor,height,width;
        yCursor = 5;
        xCursor = (int)bounds.getX();
        width = (int)bounds.getWidth();
        height = (int)bounds.getHeight();
        Font txtFont = getFont(label, tv, EditableFonts.FO_ATTRIBUTE);
        Color nnColor = getColor(label, tv, EditableFonts.FO_NOT_NULL);
        Color txtColor = getLabelTextColor(label, tv);
        StringDimension fm = getStringDimension(txtFont);
        int namePos = 3 + fm.stringWidth("KWN");
        int dtPos = 0;
        Color dtColor =  getColor(label, tv, EditableFonts.FO_DATATYPE);
        xCursor ++;
        int anLeft;
        String cid = getClipPathID(tvc) + "_C";
        // Only relationship-attributes labels produce output; for any other label this method
        // writes nothing.
        if (label.isRelationshipAttributesLabel()) { // Relationship attributes
                int notation = dpv.getNotation();
                addShape(bgcol, bcol, bounds,sb,cid);
                // Notation 1 uses rounded corners, marks optional attributes with "o" and omits
                // datatypes. Other notations use square corners, leave optional attributes
                // unmarked and add datatypes at dtPos.
                if (notation == 1) {
                    addRect(fgcol, width, height, 20, 20,sb); // 20 X 20 rounded corners
                }
                else {
                    addRect(fgcol, width, height,sb);
                }
                String ALLOW_NULL = "";
                if (notation == 1) ALLOW_NULL="o";
                String longestName;
                Collection attributes = ((TVRelation)label.getTVConnector()).getRelationshipAttributes();
                longestName = attributes != null ? getLongestName(attributes) : "";
                int nameSize = fm.stringWidth(longestName);
                dtPos = 20 + namePos + nameSize;
                if (attributes != null) {
                    Iterator it = attributes.iterator();
                    while (it.hasNext()) {
                        // Rows advance by 3 plus the max ascent. The marker goes at the width of
                        // "A", and the name follows after a further width of "*" plus 3.
                        yCursor += 3 + fm.getMaxAscent();
                        element = (ContainedObjectWithDomain)it.next();
                        anLeft = fm.stringWidth("A");
                        nntext = element.getNullsAllowed() ? ALLOW_NULL  : "*";
                        addText(nntext, anLeft, yCursor, nnColor,sb,txtFont);
                        anLeft += fm.stringWidth("*") + 3;
                        addText(element.getName(), anLeft, yCursor, txtColor, sb, txtFont, false, null, null, element.isDeprecated());
                        if (notation != 1) {
                            anLeft = dtPos;
                            addText(getDataType(element, element.getContainer()).toUpperCase(), anLeft, yCursor, dtColor,sb,txtFont);
                        }
                    }
                }   
                // Closes the group that addShape opened; it sits inside the branch that contains
                // the only addShape call.
                try {
                sb.write("\n</g>");
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
       
    }
  
    
    // Picks the name with the most characters, not the widest in pixels, and keeps the first one
    // on a tie. Names must not be null.
    private static String getLongestName(Collection elements) {
        String name = "";
        Iterator it = elements.iterator();
        while (it.hasNext()) {
            String n = ((DesignObject)it.next()).getName();
            if (n.length() > name.length()) {
                name = n;
            }
        }
        return name;
    }

    // Writes the points as "x,y" pairs: xPts {192,188,196} and yPts {146,138,138} give "192,146
    // 188,138 196,138". fil chooses between a fill in the stroke colour and no fill.
    private static void addPolygon(Color col, int[] xPts, int[] yPts, int width, Writer sb, boolean fil) {
         String cols = getColor(col);
         String points = "";
         for (int i = 0; i < xPts.length; i++) {
            if (i == 0) points = xPts[i]+","+yPts[i];
            else points = points + " " +xPts[i]+","+yPts[i];
        }
        String out;
        if (fil) out = "\n<polygon points=\"" +points
                     +"\" stroke-dasharray=\"none\" stroke="+ cols + " fill="+ cols 
                     +" stroke-width=\""+width +"\" />";
         else out = "\n<polygon points=\"" +points
                     +"\" stroke-dasharray=\"none\" stroke="+ cols + "  fill=\"none\""
                     +" stroke-width=\""+width +"\" />";
         try {
                sb.write(out);
            } catch (IOException e) {
                e.printStackTrace();
            } 
    }
    
    // When a background colour is given and not suppressed, the result is a filled rectangle,
    // stroked with both opacities when a border colour exists and unstroked when it does not. With
    // only a border colour it is an unfilled frame, and with neither, nothing is written.
    private static void addLabelRectangle(Color col, Color filColor, int x, int y, int lineWidth, int width, int height, Writer sb, boolean noBG, boolean noFG) {
        String cols = "none";
        float strokeOpacity = 1.0f;
        float opacity = 1.0f;
        if (!noFG) cols = getColor(col);
         
        String out;
        if (!noBG && filColor != null) {
            String fcols = getColor(filColor);
            opacity = ((float)filColor.getAlpha()) / 255.0f;
            if (col != null) {
                strokeOpacity = ((float)col.getAlpha()) / 255.0f;
                out = "\n<rect x=\"" +x +"\" y=\"" +y+"\" width=\""+width
                         +"\" height=\""+height 
                         +"\" stroke-dasharray=\"none\" stroke="+ cols + " stroke-opacity=\"" + strokeOpacity + "\""
                         + " fill="+ fcols + " fill-opacity=\"" + opacity 
                         + "\" stroke-width=\""+lineWidth +"\" />";
            }
            else {
                out = "\n<rect x=\"" +x +"\" y=\"" +y+"\" width=\""+width
                        +"\" height=\""+height 
                        +"\" stroke-dasharray=\"none\" stroke=\"none\" fill="+ fcols 
                        +" stroke-width=\""+lineWidth +"\" />"; 
            }      
        }
        else if (col != null) {// draw frame if possible
            strokeOpacity = ((float)col.getAlpha()) / 255.0f;
            out = "\n<rect x=\"" +x +"\" y=\"" +y+"\" width=\""+width
                    +"\" height=\""+height 
                    +"\" stroke-dasharray=\"none\" stroke="+ cols + " stroke-opacity=\"" + strokeOpacity + "\" fill=\"none\""
                    +" stroke-width=\""+lineWidth +"\" />";
         }
        else {
            out = "";
        }
         try {
               sb.write(out);
            } catch (IOException e) {
                Logger.error(e);
            } 
    }
    

    /**
     * Moves a list of lines by a fixed amount in the X and Y axis.
     * @param lines The list of lines to move.
     * @param dx The amount to move in the X axis.
     * @param dy The amount to move in the Y axis.
     */
    public static void moveLines(List<Line> lines, int dx, int dy) {
        // Shifts every point of every line in place by (dx, dy); the Line objects themselves are
        // changed.
        for (Line l : lines) {
            for (Point2D p : l.points) {
                p.setLocation(p.getX() + dx, p.getY() + dy);
            }
        }
    }

    // The index must be within the connector's actual point list.
    static Point2D getPoint(TVConnector tv, int i) {
        return (Point2D)tv.getActualPoints().get(i);
    }

    static int getPointsCount(TVConnector tv) {
        return tv.getActualPoints().size();
    }

    // Compute intersection of line with relation path
    // The point where a segment of the given line intersect one of the sides of the
    // relation's rectangle.

    public static Point2D getRelationPoint(Rectangle bounds, Point2D p1, Point2D p2) {
        // Returns where segment p1-p2 crosses the rectangle's border. Sides are tried left, top,
        // right, bottom, and the first side crossed is used. Null means no side is crossed, the
        // segment is parallel to that side, or the hit is exactly at the side's end point, where z
        // is 0 or 1.
        double x, y, width, height,
            px, py, rx, ry, // First line parameters
            qx, qy, sx, sy; // Second line parameters
        x = bounds.getX(); y = bounds.getY(); width = bounds.getWidth(); height = bounds.getHeight();
        Line2D.Double relationLine = new Line2D.Double(p1,p2);
        // Check against left side
        Line2D.Double line = new Line2D.Double(x,y,x,y+height);
        if (!line.intersectsLine(relationLine)) {
            // Not left, check against top
            line = new Line2D.Double(x,y,x+width,y);
            if (!line.intersectsLine(relationLine)) {
                // Not top. Check against right
                line = new Line2D.Double(x+width,y,x+width,y+height);
                if (!line.intersectsLine(relationLine)) {
                    // Not right, check against bottom side
                    line = new Line2D.Double(x,y+height,x+width,y+height);
                    if (!line.intersectsLine(relationLine)) {
                        // Does not intersect rectangle return null
                        return null;
                    }
                }
            }
        }
        //
        // The relation should meet its parent at this point
        //

        px = line.getX1(); py = line.getY1();
        // The crossing is found along the side as p + z * r. Bounds (0,0,100,50) with p1 (-10,25)
        // and p2 (10,25) hit the left side: p = (0,0), r = (0,50), q = (-10,25), s = (20,0), det =
        // 20 * 50 = 1000, and z = 20 * 25 / 1000 = 0.5, giving the point (0,25).
        rx = line.getX2() - px; ry = line.getY2() - py;
        qx = relationLine.getX1(); qy = relationLine.getY1();
        sx = relationLine.getX2() - qx; sy=relationLine.getY2() - qy;
        double det = sx * ry - sy * rx;
        if (det == 0) {
            // Parallel lines. Assume no intersection
            return null;
        }
        else {
            double z = (sx * (qy-py)+sy * (px-qx))/det;
            if (z==0 || z==1){
               // No collision
               return null;
            } else {
               return new Point2D.Double((px+z*rx),
                                   (py+z*ry));
            }
        }
    }


    // Draws an arc for a group of connectors that meet one view. For each connector it finds the
    // end that touches the view and marks where that end crosses the view's border, inset by 3
    // pixels, with a small filled circle. When two or more crossings exist, drawArc joins them.
    // Everything is written in a group translated to the view's location.
    private static void generateFKArc(Iterator it, TopView view, Writer sb, boolean reverseArc) {
         DesignObject fkey;
         TVConnector tv;
         Point2D p1, p2, p;
         double x,y;
         int width,height;
         try {
             DesignPartView dpv = view.getDesignPartView();
             Dimension dim = view.getSize();
             width = dim.width;
             height = dim.height;
             Point location = view.getLocation();
             Color color = Color.BLACK;
             // The inset rectangle is 3 pixels in from each side and 7 smaller overall; a view at
             // (100,60) sized 200 by 120 gives (103,63,193,113).
             Rectangle bounds = new Rectangle(location.x+3,location.y+3, width-7, height-7);
             if (view != null) {
                 sb.write ("\n<g fill=\"none\" stroke-opacity=\"1.0\" stroke=\"rgb(0,0,0)\" transform=\"translate("+location.getX()+","+location.getY()+")\" >");
                 List points = new ArrayList();
                 int j;
                 while (it.hasNext()) {
                     fkey =(DesignObject)it.next();
                     tv = (TVConnector)fkey.getFirstViewForDPV(dpv);
                     if (tv != null && tv.getActualPoints().size() > 0) {
                         p1 = getPoint(tv,0);
                         j = getPointsCount(tv);
                         // Self-references use the last segment unless the arc is reversed.
                         // Otherwise the first segment is used when the first point lies inside
                         // the inset box, and the last segment when it does not.
                         if (tv.isSelfReference() && !reverseArc) {
                             p1 = getPoint(tv,j-1);
                             p2 = getPoint(tv,j-2);
                         }
                         else if (bounds.contains(p1)) {
                             p2 = getPoint(tv,1);
                         }
                         else {
                             p1 = getPoint(tv,j-1);
                             p2 = getPoint(tv,j-2);
                         }
                         p = getRelationPoint(bounds, p1, p2);
                         // If that segment does not cross the border and the connector has more
                         // than two points, the next segment inward from the same end is tried
                         // once.
                         if (p == null && j > 2) {
                             // Try the next segment from the same end of the connector
                             if (bounds.contains(getPoint(tv,0))) {
                                 p1 = getPoint(tv,1);
                                 p2 = getPoint(tv,2);
                             }
                             else {
                                 p1 = getPoint(tv,j-2);
                                 p2 = getPoint(tv,j-3);                             
                             }
                             p = getRelationPoint(bounds, p1, p2);
                         }
                         
                         // draw little circle on relation connection point
                         if (p != null) {
                             points.add(p);
                             x = 0.0; y = 0.0;
                             // Circle centre in view-local coordinates: p at (150,80) with the
                             // view at (100,60) gives cx = 49.0 and cy = 19.0, since the -2 and +1
                             // net to -1. Type 5 is passed because addCircle draws nothing for any
                             // other type.
                             x = p.getX()-location.x-2.0;
                             y = p.getY()-location.y-2.0;
                             addCircle(color,1,sb,5,true,String.valueOf(x+1.0),String.valueOf(y+1.0), 2);
                         }
                     }
                 }
                 // An arc needs at least two crossings; with only one, just its dot is drawn.
                 if (points.size() > 1) {
                     drawArc(view, sb, points, bounds);
                 }
                 sb.write( "\n</g>");        
                 
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
     }
    
    // Relational diagrams walk FKArc objects and pass each arc's reverse flag, while logical
    // diagrams walk Arc relations with reverse off. Arcs with no view in this diagram are skipped,
    // and a failure on one arc is printed without stopping the others.
    private static void processArcs(DesignPartView dpv, Writer sb) {
        Iterator it;
        if (dpv instanceof DPVRelational) {
            RelationalDesign rd =  (RelationalDesign )dpv.getDesignPart();
            it = rd.getArcSet().iterator(); 
            FKArc arc;
            TopView tv;
            while (it.hasNext()) {
                arc = (FKArc)it.next();
                tv = arc.getFirstViewForDPV(dpv);
                if (tv != null) {
                    try {
                        generateFKArc(arc.getFkeys().iterator(), tv, sb, arc.isReverse());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (dpv instanceof DPVLogical) {
            LogicalDesign rd =  (LogicalDesign )dpv.getDesignPart();
            it = rd.getArcSet().iterator(); 
            Arc arc;
            TopView tv;
            while (it.hasNext()) {
                arc = (Arc)it.next();
                tv = arc.getFirstViewForDPV(dpv);
                if (tv != null) {
                    try {
                        generateFKArc(arc.getRelations().iterator(), tv, sb, false );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Determines on which side of the rectangle lies the given point
     * @param bounds -The rectangle to test against
     * @param p The point to test
     * @return 0 for left side, 1 for top side, 2 for right side and 3 for bottom side.
     */

    private static int getPointSide(Rectangle bounds, Point2D p) {
        // Splits the plane around the centre along the diagonals; t is the angle from the centre
        // to a corner, and with y growing downward, negative angles lie above the centre. For
        // bounds (0,0,200,100), t is about 26.6 degrees. A point at (200,50) has angle 0 and is on
        // the right (2), and (100,0) has angle -90 degrees and is on the top (1).
        double x, y, width,height;
        double xCenter, yCenter;
        double dx, dy;
        x = bounds.getX(); y = bounds.getY(); width = bounds.getWidth(); height = bounds.getHeight();
        xCenter = x + width / 2.0 ;
        yCenter = y + height / 2.0 ;
        dx = p.getX() - xCenter;
        dy = p.getY() - yCenter;
        double alpha = Math.atan2(dy,dx);
        double pi = Math.PI;
        double t = Math.atan2(height,width);
        if (alpha < -pi+t || alpha > pi - t) {
            return 0; // left
        }
        else if (alpha < -t) {
            return 1; // top
        }
        else if (alpha < +t) {
            return 2; // right
        }

        return 3; // bottom
    }


    // Builds one path from the first crossing to the last, hooking off each end with 10-pixel
    // curves and running around the inset box with 14-pixel rounded corners. The route always
    // follows the order right, bottom, left, top, which is clockwise on screen, passing as many
    // corners as needed. This matches getFirstAndLastPoints, which orders the points by increasing
    // angle. Points are made local by subtracting the view location, and x and y are the inset
    // box's right and bottom edges in local coordinates, width - 4 and height - 4.
    private static void drawArc(TopView view, Writer sb, List points, Rectangle bounds) {  
        Point2D first, last;
        float p1x,p1y,pnx,pny;
        float x, y;
        int p1Side,pnSide;
        Point location = view.getLocation();
        Rectangle r = view.getBounds();
        Line2D line = getFirstAndLastPoints(points,r);
        first = line.getP1() ; last = line.getP2();
        p1x = (float)first.getX()-location.x;
        p1y = (float)first.getY()-location.y;
        pnx = (float)last.getX()-location.x;
        pny = (float)last.getY()-location.y;
        int angleSize = 14;
        int arcSize = 10;
        x=bounds.width + 3;
        y=bounds.height + 3;
        try {
             sb.write("\n<path d=\""); // path
        } catch (IOException e) {
          e.printStackTrace();
        }
        p1Side = getPointSide(bounds,first);
        pnSide = getPointSide(bounds,last);
        // Each branch starts with a hook at the first point. It then either runs straight to the
        // last point on the same side, or turns the corners in clockwise order until it reaches
        // the last point's side.
        if (p1Side == 2) {
            // Right entry
            path_moveTo(sb,p1x-arcSize,p1y-arcSize*2);
            // The first control point repeats the current point, so each curve bends only through
            // its second control point.
            path_curveTo(sb,p1x-arcSize,p1y-arcSize*2,p1x,p1y-arcSize*2,p1x,p1y-arcSize);
            if (p1Side == pnSide) {
                path_lineTo(sb,pnx,pny+arcSize);

                path_curveTo(sb,pnx,pny+arcSize,pnx, pny + arcSize*2,pnx - arcSize, pny + arcSize*2);
            }
            else {
                path_lineTo(sb,p1x,y-angleSize);
                path_curveTo(sb,p1x,y-angleSize,p1x,y,p1x-angleSize,y);
                if (pnSide == 3) {
                    // bottom
                    path_lineTo(sb,pnx-arcSize,pny);
                    path_curveTo(sb,pnx-arcSize,pny,pnx-arcSize*2, pny, pnx -arcSize*2, pny -arcSize);
                }
                else if (pnSide == 0) {
                    // left
                    path_lineTo(sb,pnx+angleSize,y);
                    path_curveTo(sb,pnx+angleSize,y,pnx,y,pnx,y-angleSize);
                    path_lineTo(sb,pnx,pny-arcSize);
                    path_curveTo(sb,pnx,pny-arcSize,pnx, pny - arcSize*2,pnx + arcSize, pny - arcSize*2);
                }
                else { // top
                    path_lineTo(sb,3+angleSize,y);
                    path_curveTo(sb,3+angleSize,y,3,y,3,y-angleSize);
                    path_lineTo(sb,3,3+angleSize);
                    path_curveTo(sb,3,3+angleSize,3,3,3+angleSize,3);
                    path_lineTo(sb, pnx + arcSize,pny);
                    path_curveTo(sb,pnx + arcSize,pny,pnx + arcSize*2, pny, pnx + arcSize*2, pny + arcSize);
                }
                
            }
        }
        else if (p1Side == 3) {
            // Bottom entry
            path_moveTo(sb,p1x + arcSize*2,p1y-arcSize);
            path_curveTo(sb,p1x + arcSize*2,p1y-arcSize,p1x+arcSize*2,p1y,p1x+arcSize,p1y);
            if (p1Side == pnSide) {
                path_lineTo(sb,pnx-arcSize,pny);
                path_curveTo(sb,pnx-arcSize,pny,pnx-arcSize*2, pny, pnx -arcSize*2, pny -arcSize);
            }
            else {
                path_lineTo(sb,angleSize+3,y);
                path_curveTo(sb,angleSize+3,y,3,y,3,y-angleSize);
                if (pnSide == 0) {
                    path_lineTo(sb,pnx,pny-arcSize);
                    path_curveTo(sb,pnx,pny-arcSize,pnx, pny - arcSize*2,pnx + arcSize, pny - arcSize*2);
                }
                else if (pnSide == 1) {
                    path_lineTo(sb,3,pny+angleSize);
                    path_curveTo(sb,3,pny+angleSize,3,3,3+angleSize,3);
                    path_lineTo(sb, pnx + arcSize,pny);
                    path_curveTo(sb,pnx + arcSize,pny,pnx + arcSize*2, pny, pnx + arcSize*2, pny + arcSize);
                }
                else { // right
                    path_lineTo(sb,3,3+angleSize);
                    path_curveTo(sb,3,3+angleSize,3,3,3+angleSize,3);
                    path_lineTo(sb,x-angleSize,3);
                    path_curveTo(sb,x-angleSize,3,x,3,x,3+angleSize);
                    path_lineTo(sb, pnx,pny+arcSize);
                    path_curveTo(sb,pnx,pny+arcSize,pnx, pny + arcSize*2,pnx - arcSize, pny + arcSize*2);
                }
            }
        }
        else if (p1Side == 0) {
            // Left entry
            path_moveTo(sb,p1x+arcSize,p1y+arcSize*2);
            path_curveTo(sb,p1x+arcSize,p1y+arcSize*2,p1x,p1y+arcSize*2,p1x,p1y+arcSize);
            if (p1Side == pnSide) {
                path_lineTo(sb,pnx,pny-arcSize);
                path_curveTo(sb,pnx,pny-arcSize,pnx, pny - arcSize*2,pnx + arcSize, pny - arcSize*2);
            }
            else {
                path_lineTo(sb,3,angleSize);
                path_curveTo(sb,3,angleSize,3,3,3+angleSize,3);
                if (pnSide == 1) {
                    path_lineTo(sb, pnx + arcSize,pny);
                    path_curveTo(sb,pnx + arcSize,pny,pnx + arcSize*2, pny, pnx + arcSize*2, pny + arcSize);
                }
                else if (pnSide == 2) {
                   path_lineTo(sb,x-angleSize,3);
                   path_curveTo(sb,x-angleSize,3,x,3,x,3+angleSize);
                   path_lineTo(sb, pnx,pny+arcSize);
                   path_curveTo(sb,pnx,pny+arcSize,pnx, pny + arcSize*2,pnx - arcSize, pny + arcSize*2);
                }
                else {
                    path_lineTo(sb,x-angleSize,3);
                    path_curveTo(sb,x-angleSize,3,x,3,x,3+angleSize);
                    path_lineTo(sb,x,y-angleSize);
                    path_curveTo(sb,x,y-angleSize,x,y,x-angleSize,y);
                    path_lineTo(sb, pnx - arcSize,pny);
                    path_curveTo(sb,pnx - arcSize,pny,pnx - arcSize*2, pny, pnx -arcSize*2, pny -arcSize);
                }
            }
        }
        else { // top
            path_moveTo(sb,p1x-arcSize*2,3+arcSize);
            path_curveTo(sb,p1x-arcSize*2,3+arcSize,p1x-arcSize*2,3,p1x-arcSize,3);
            if (p1Side == pnSide) {
                path_lineTo(sb, pnx + arcSize,pny);
                path_curveTo(sb,pnx + arcSize,pny,pnx + arcSize*2, pny, pnx +arcSize*2, pny+arcSize);
            }
            else {
                path_lineTo(sb,x-angleSize,3);
                path_curveTo(sb,x-angleSize,3,x,3,x,3+angleSize);
                if (pnSide == 2) {
                    path_lineTo(sb, pnx,pny + arcSize);
                    path_curveTo(sb,pnx,pny+arcSize,pnx, pny +arcSize*2,pnx - arcSize, pny + arcSize*2);

                }
                else if (pnSide == 3){
                    path_lineTo(sb,x,y-angleSize);
                    path_curveTo(sb,x,y-angleSize,x,y,x-angleSize,y);
                    path_lineTo(sb, pnx -arcSize,pny);
                    path_curveTo(sb,pnx-arcSize,pny,pnx -arcSize*2, pny, pnx -arcSize*2, pny -arcSize);
                }
                else {
                    path_lineTo(sb,x,y-angleSize);
                    path_curveTo(sb,x,y-angleSize,x,y,x-angleSize,y);
                    path_lineTo(sb,3+angleSize,y);
                    path_curveTo(sb,3+angleSize,y,3,y,3,y-angleSize);
                    path_lineTo(sb, pnx,pny - arcSize);
                    path_curveTo(sb,pnx,pny-arcSize,pnx, pny-arcSize*2,pnx + arcSize, pny - arcSize*2);
                }
            }
        }
 
        try {
            sb.write("\"/>");
        } catch (IOException e) {
          e.printStackTrace();
        }
    }

    // picks the two points (ordered by angle around the bounds centre) that span at most 180 degrees
    private static Line2D getFirstAndLastPoints(List points, Rectangle bounds) {
        // The TreeMap is keyed by angle, so points at the same angle collapse into one, and
        // iteration yields ascending degrees.
        TreeMap map = new TreeMap();

        Iterator it = points.iterator();

        while (it.hasNext()) {
            Point2D p = (Point2D.Double) it.next();
            double degree = getDegree(p, bounds);
            map.put(new Double(degree), p);
        }

        List list = new ArrayList();

        it = map.keySet().iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }

        int f = 0;
        int l = list.size() - 1;

        // initial positions
        Double fd = (Double)list.get(f);
        Double ld = (Double)list.get(l);

        double d1 = fd;
        double d2 = ld;

        int w = 361;

        // l always stays one index before f, cyclically, so each step tests the span that leaves
        // out one gap between neighbouring angles. When the pair wraps across 0, w is added; it
        // starts at 361 and loses one each time f wraps. With 10, 200 and 350 degrees: 10 to 350
        // spans 340, so the window moves to 200 and 10 + 361 = 371, a span of 171, and the result
        // runs from 200 to 10.
        while(d2-d1 > 180) {
            f++;
            l++;

            if (f >= list.size()) {
                f = 0;
                w--;
            }

            if (l >= list.size()) {
                l = 0;
            }

            fd = (Double)list.get(f);
            ld = (Double)list.get(l);

            d1 = fd;
            d2 = ld;

            if (d1>d2) {
                d2 += w;
            }
        }

        Point2D first = (Point2D)map.get(fd);
        Point2D last = (Point2D)map.get(ld);

        return new Line2D.Float(first, last);
    }

    private static double getDegree(Point2D p, Rectangle bounds) {
        // Angle of p around the centre, in degrees from 0 to 360, with 0 to the right and 90
        // straight below because y grows downward. A point to the right of and above the centre,
        // at -45, gives 315.
        double dx = p.getX() - bounds.getCenterX();
        double dy = p.getY() - bounds.getCenterY();
        double alpha  = Math.atan2(dy, dx);
        double d = Math.toDegrees(alpha);
        if (d<0) {
            return d + 360;
        } else {
            return d;
        }
    }

    // Path command writers; a failed write is dropped silently. Floats print in Java form, for
    // example 12.0.
    static void path_lineTo(Writer sb, float x, float y) {
        try {
            sb.write(" L"+x+" "+y);
        } catch (IOException e) {
        }
    }

    static void path_curveTo(Writer sb, float x1, float y1, float x2, float y2, float x3, float y3) {
        try {
            sb.write(" C "+x1+" "+y1+" "+ x2+" "+y2+ " "+ x3+" "+y3);
        } catch (IOException e) {
        }

    }

    static void path_moveTo(Writer sb, float x, float y) {
        try {
            sb.write(" M"+x+" "+y);
        } catch (IOException e) {
        }
    }
    public static String getSVGForDiagram(DesignPartView dpv, boolean createLinks, String id_suffix, boolean dmwebdef) {
        return getSVGForDiagram(dpv, createLinks, id_suffix, dmwebdef, null);
    }

    // Like dpv_ToSVG, but into a string and without arcs. Optional extra lines are shifted by the
    // same offset as the diagram and written after connectors and before shapes. An empty diagram
    // returns an empty string, and the diagram stays moved afterwards.
    public static String getSVGForDiagram(DesignPartView dpv, boolean createLinks, String id_suffix, boolean dmwebdef, List<Line> lines) {
        initNumIDs(dpv.getDesignPart());

        StringWriter sw = new StringWriter();

        Rectangle2D dim = dpv.getTopViewsBounds();
        if (dim == null) {  // empty diagram
            return "";
        }
        // move the diagram close to 0,0 (with a margin of 5) for SVG to work...
        int dx = 0;
        int dy = 0;

        boolean move = true;
        dx = 5 - (int)dim.getX();
        dy = 5 - (int)dim.getY();

        if(move) {
            dpv.move(dx, dy);
        }

        addSVGOpenTag(sw, (int)(dim.getWidth()+5), (int)(dim.getHeight()+5), dmwebdef);
        addDefs(sw, dpv);
        processTVConnectors(dpv, sw, true, dx, dy);
        if (lines!=null && lines.size()>0) {
            moveLines(lines, dx, dy);
            processLines(lines, sw);
        }
        processT_V_shapes(dpv, sw, createLinks, id_suffix, dmwebdef);
        try {
            sw.write("\n");
        } catch(Exception e) {
            Logger.error(e);
        }
        addSVGCloseTag(sw);

        return sw.toString();
    }


    // Defaults to a symbol-wrapped thumbnail with the dmweb style sheet.
    public static String getSVGThumbnailFromModel(DiagramThumbnailModel dm, String id, Rectangle2D dim) {
        return getSVGThumbnailFromModel(dm, id, dim, true, true); // default to dm web definitions, with symbols
    }

    // dim is an output parameter: it is overwritten with the model's bounds before the offset is
    // computed, and the model is moved in place. Clip ids are renumbered first so each shape's
    // clip path matches. asSymbol wraps the drawing in a zero-size svg holding a <symbol> with the
    // given id and a viewBox, so it can be reused through <use>; otherwise a sized svg with that
    // id is written.
    public static String getSVGThumbnailFromModel(DiagramThumbnailModel dm, String id, Rectangle2D dim, boolean asSymbol, boolean dmwdef) {
        StringWriter sw = new StringWriter();

        dm.setClipID();

        Rectangle2D r = dm.getBounds();
        if (r==null) {  // empty diagram
            return "";
        }
        dim.setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        // move the diagram close to 0,0 (with a margin of 5) for SVG to work...
        int dx = 0;
        int dy = 0;

        boolean move = true;
        dx = 5 - (int)dim.getX();
        dy = 5 - (int)dim.getY();

        if(move) {
            dm.move(dx, dy);
        }

        if(asSymbol) {
            addSVGAndSymbolOpenTags(id, (int)(dim.getWidth()+5), (int)(dim.getHeight()+5), sw, dmwdef);
        } else {
            addSVGOpenTags(id, (int)(dim.getWidth()+5), (int)(dim.getHeight()+5), sw, dmwdef);
        }

        addThumbnailDefs(sw, dm);
        processLines(dm.lines, sw);
        processShapes(dm, sw, dmwdef);
        try {
            sw.write("\n");
        } catch(Exception e) {
            Logger.error(e);
        }
        if(asSymbol) {
            addSymbolCloseTag(sw);
        }

        addSVGCloseTag(sw);
        return sw.toString();
    }

    /** Process all tables/entities, views and notes in the diagram. */
    public static boolean processT_V_shapes(DesignPartView dpv, Writer sb, boolean createLinks, String id_suffix, boolean dmwebdef) {
        // Draws tables or entities first, then views, then notes, so later boxes cover earlier
        // ones where they overlap. Logical diagrams using notation 1 go through
        // generateEntityBarkerNotation. The result is true when at least one table, entity or view
        // was drawn; notes do not set it. Any exception stops the remaining shapes and is logged.
        boolean processed = false;
        Graphics2D graphics = (Graphics2D)DesignPartView.getGraphics();
        try {
            Iterator it = null;
            if (dpv instanceof DPVRelational) {
                it = ((DPVRelational)dpv).getTVTables().iterator();
            } else if (dpv instanceof DPVLogical) {
                it = ((DPVLogical)dpv).getTVEntities().iterator();
            }

            for (; it.hasNext();) {
                TopView tv = (TopView) it.next();
                ContainerWithKeyObject table = null;
                ContainerObject co = (ContainerObject) tv.getModel();
                table = (ContainerWithKeyObject) co;

                if ((dpv instanceof DPVLogical) && (dpv.getNotation() == 1)) {
                    generateEntityBarkerNotation(table, tv, sb, graphics, createLinks, id_suffix, dmwebdef);
                } else {
                    generateTable(table, tv, sb, graphics, createLinks, id_suffix, dmwebdef);
                }


                processed=true;
            }
            if (dpv instanceof DPVRelational) {
                it = ((DPVRelational)dpv).getTVViews().iterator();
            } else if (dpv instanceof DPVLogical) {
                it = ((DPVLogical)dpv).getTVViews().iterator();
            }

            for (; it.hasNext();) {
                TopView tv = (TopView) it.next();

                AbstractView table = null;
                ContainerObject co = (ContainerObject) tv.getModel();
                table = (AbstractView) co;

                generateTableView(table, tv, sb, graphics, createLinks, id_suffix, dmwebdef);

                processed=true;
            }
            it = dpv.getTopviewsList().iterator();
            for (; it.hasNext();) {
                TopView tv = (TopView) it.next();
                if(tv instanceof TVNote) {
                    generateNote((Note) tv.getModel(), tv, sb, graphics, createLinks, id_suffix, dmwebdef);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return processed;
    }


     public static boolean processTVConnectors(DesignPartView dpv, Writer sb, boolean first, int dx, int dy) {
        // Handles each connector whose model has both a source and a target. FK associations write
        // their centre label first and then the line. Relations with points write the line and
        // their labels, unless either entity is hierarchical, and type substitutions write their
        // line.
        boolean processed = false;
        try {
            Graphics2D g = (Graphics2D)DesignPartView.getGraphics();

            Iterator it = dpv.getTVConnectors().iterator();


            for (; it.hasNext();) {
                TVConnector tv = (TVConnector) it.next();

                ConnectionInterface ci =(ConnectionInterface) tv.getModel();

                DesignObject so = ci.getSourceObject();
                DesignObject to = ci.getTargetObject();

                if (so != null && to != null) {
                    DesignObject co = tv.getModel();
                    if(co instanceof FKIndexAssociation) {
                        try {
                            // handle any label associated with the foreign key.
                            if (dpv.showLabels()) {
                                Label label = tv.getCenterLabel();
                                if (label != null) {
                                    TVLabel tvl = (TVLabel) label.getFirstViewForDPV(dpv);
                                    if (tvl != null) {
                                        // let's try using bounds relative to the connector, rather than the top left corner of the table.
                                    	Rectangle2D r = tvl.getLabelBounds();
                                        DiagramToSVG.generateLabel(label, tvl, r, sb, g);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        DiagramToSVG.generateFK((FKIndexAssociation) co, tv, sb, g);
                    } else if(co instanceof Relation) {
                    	Relation cr = (Relation) tv.getModel();
                    	if (cr.getSourceEntity().isHierarchicalEntityType() || cr.getTargetEntity().isHierarchicalEntityType()) {
                    		continue;
                    	}
                        if(tv.getActualPoints().size() > 0) {
                            DiagramToSVG.generateRelationShip((Relation)co, tv, sb, g);
                            // dx and dy are passed so the source and target label bounds are
                            // shifted by the same offset as the diagram.
                            DiagramToSVG.processRelationLabels(dpv, tv, sb, g, dx, dy);
                        }

                    } else if(co instanceof TypeSubstitution) {
                        DiagramToSVG.generateTypeSubstitution((TypeSubstitution) co, tv, sb, g);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        }
        return processed;
    }

    // Draws the model's shapes in list order and returns true when at least one was drawn; the
    // first exception stops the rest and is logged.
    public static boolean processShapes(DiagramThumbnailModel dm, Writer sb, boolean dmwdef) {
        boolean processed = false;
        Graphics2D graphics = (Graphics2D)DesignPartView.getGraphics();
        try {
            Iterator it = dm.shapes.iterator();

            for (; it.hasNext();) {
                Shape tv = (Shape) it.next();
                generateShape(tv, sb, graphics, dmwdef);

                processed=true;
            }

        } catch (Exception e) {
            Logger.error(e);
        }
        return processed;
    }


    // Draws each line in list order; an exception stops the rest and is logged.
    public static boolean processLines(List<Line> lines, Writer sb) {
        boolean processed = false;
        try {
            Iterator it = lines.iterator();

            for (; it.hasNext();) {
                Line line = (Line) it.next();
                generateLine(line, sb);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
        return processed;
    }

    // Needs at least two points. The path is dashed when the FK is not mandatory, a filled arrow
    // is drawn at the first point, and the marker at the last point depends on getLineEndType and
    // is hollow when the FK is optional.
    public static void generateFK(FKIndexAssociation fk, TVConnector tv, Writer sb, Graphics2D g) {
    	Color fgcol = getLineColor(fk, tv);
        int width = tv.getLineWidth();
        addSVGstartForLine(sb);
        List list = tv.getActualPoints();
        addPath(list, !fk.isMandatory(), fgcol, width, sb);
        addLineBegin(list, fgcol, width, sb, true, fk.isTransferable());

        int type = getLineEndType(fk);
        int s = list.size();
        Point2D src= (Point2D)list.get(s-2);
        Point2D dst = (Point2D)list.get(s-1);
        addLineEnd(list, fgcol, width, sb, type, fk.isTransferable(), !fk.isMandatory(), src, dst);
        addSVGElementCloseTag(sb);
    }

    // Notation 1 dashes the whole line when both ends are optional and draws it solid when neither
    // is. Otherwise it dashes only the optional end's segment, or half the line when there are
    // just two points. Notation 2 dashes non-identifying relations, and other notations are always
    // solid. End markers come from getRelationEndsDescription: the begin marker is drawn at point
    // 0 along the first segment and the end marker at the last point.
    public static void generateRelationShip(Relation rel, TVConnector tv, Writer sb, Graphics2D g) {

        DesignPartView dpv = tv.getDesignPartView();
        int not = dpv.getNotation();

        Color fgcol = getLineColor(rel, tv);
        int width = tv.getLineWidth();
        addSVGstartForLine(sb);
        int borderWidth =1;
        List list = tv.getActualPoints();
        if(not==1) {
            if(rel.isOptionalSource() && rel.isOptionalTarget()) {
                addPath(list, true, fgcol, width, sb);
            } else if(!rel.isOptionalSource() && !rel.isOptionalTarget()) {
                addPath(list, false, fgcol, width, sb);
            } else {
                // we have one bit of the line dashed and the other not.
                 List nlist = getDashedPoints(list, rel.isOptionalSource(), rel.isOptionalTarget());
                addPath(nlist, true, fgcol, width, sb);
                nlist = getNonDashedPoints(list, rel.isOptionalSource(), rel.isOptionalTarget());
                addPath(nlist, false, fgcol, width, sb);
            }
        } else if(not==2) {
            addPath(list, !rel.isIdentifying(), fgcol, width, sb);
        } else {
            addPath(list, false, fgcol, width, sb);
        }

        int s = list.size();
        Relation.RelationEndsDescription rd = rel.getRelationEndsDescription(not);
        // cardinality begins from start...the ends from the end
        Point2D src= (Point2D)list.get(1);
        Point2D dst = (Point2D)list.get(0);
        addLineEnd(list, fgcol, borderWidth, sb, rd.beginType, rd.beginTransferable, rd.beginOptional, src, dst);

        src= (Point2D)list.get(s-2);
        dst = (Point2D)list.get(s-1);
        addLineEnd(list, fgcol, width, sb, rd.endType, rd.endTransferable, rd.endOptional, src, dst);
        addSVGElementCloseTag(sb);
    }

    // Shortens the line's end by 4 pixels towards the previous point, draws a hollow circle of
    // radius 4 there, and draws a white-filled arrow at the start. For src (0,0) and dst (100,0):
    // d = 100, ax = -4 and ay = 0, the new end is (96,0) and the circle centre is written as
    // (96.0, -2.0). The new end point replaces the last entry of the list that getActualPoints
    // returned.
    public static void generateTypeSubstitution(TypeSubstitution fk, TVConnector tv, Writer sb, Graphics2D g) {
        Color fgcol = getLineColor(fk, tv);
        int width = tv.getLineWidth();
        addSVGstartForLine(sb);

        List list = tv.getActualPoints();
        int s = list.size();
        Point2D srci= (Point2D)list.get(s-2);
        Point2D dsti = (Point2D)list.get(s-1);

        // add the line end ourselves
        int borderWidth =1;
        int size = 4;

        Point2D src = new Point((int)srci.getX(), (int)srci.getY());
        Point2D dst = new Point((int)dsti.getX(), (int)dsti.getY());
        int d = (int) Math.max(1, dst.distance(src)); // avoid division by zero later
        double ax = -(size * (dst.getX() - src.getX()) / d);
        double ay = -(size * (dst.getY() - src.getY()) / d);
        String cx = String.valueOf((float)(dst.getX() + ax/2-size/2));
        String cy = String.valueOf((float)(dst.getY() + ay/2-size/2));
        dst.setLocation(dsti.getX()+ax, dsti.getY()+ay);
        list.set(s-1, dst);
        addPath(list, false, fgcol, width, sb);
        addLineBegin(list, fgcol, borderWidth, sb, false, true);
        int type = 5;
        addCircle(fgcol, width, sb, type, false, cx, cy, size);
        addSVGElementCloseTag(sb);
    }

    // Three independent parts, each in its own try so that one failing label does not stop the
    // others. The centre relationship-attributes label is drawn when relationship attributes are
    // shown. The source and target labels are drawn when labels are shown, using label bounds 0
    // and 2 shifted by dx and dy.
    static void processRelationLabels(DesignPartView dpv, TVConnector tv, Writer sb, Graphics2D g, int dx, int dy) {
        try {
            if (dpv.showRelAttributes()) {
                Label label = tv.getCenterLabel();
                if (label != null && label.isRelationshipAttributesLabel()) {
                    TVLabel tvl = (TVLabel) label.getFirstViewForDPV(dpv);
                    if (tvl != null) {
                        // let's try using bounds relative to the connector, rather than the top left corner of the table.
                    	Rectangle2D r = tvl.getLabelBounds();
                        DiagramToSVG.generateRelationAttributeLabel(label, tvl, tv, r.getBounds(), sb, g);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (dpv.showLabels()) {
                Label label = tv.getSourceLabel();
                if (label != null) {
                    TopView tvl = label.getFirstViewForDPV(dpv);
                    if (tvl != null) {
                        // let's try using bounds relative to the connector, rather than the top left corner of the table.
                    	Rectangle2D r = tv.getLabelBoundsFor(0);
                        Rectangle bounds = moveLocation(r, dx, dy);
                        DiagramToSVG.generateLabel(label, tvl, bounds, sb, g);
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        try {
            if (dpv.showLabels()) {
                Label label = tv.getTargetLabel();
                if (label != null) {
                    TopView tvl = label.getFirstViewForDPV(dpv);
                    if (tvl != null) {
                        // let's try using bounds relative to the connector, rather than the top left corner of the table.
                        Rectangle2D r = tv.getLabelBoundsFor(2);
                        Rectangle bounds = moveLocation(r, dx, dy);
                        DiagramToSVG.generateLabel(label, tvl, bounds, sb, g);
                    }
                }
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }

    // Rounds r out to integer bounds and offsets it: (10.5, 20, 30, 8) with dx = 5 and dy = -3
    // becomes (15, 17, 31, 8).
    private static Rectangle moveLocation(Rectangle2D r, int dx, int dy) {
        Rectangle bounds = r.getBounds();
        return new Rectangle(bounds.x+dx, bounds.y+dy, bounds.width, bounds.height);
    }

    // Dashed part of a relation with one optional end: the first segment when the source is
    // optional, the last when the target is. With only two points it is the half next to the
    // optional end, so (0,0)-(100,0) with an optional source gives (0,0), (50,0). The list is
    // empty when neither end is optional.
    private static List getDashedPoints(List points, boolean sourceOptional, boolean targetOptional) {
        List list = new ArrayList();
        int size = points.size();
        if (sourceOptional) {
            if(size == 2) {
                Point2D p0 = (Point2D)points.get(0);
                Point2D p1 = (Point2D)points.get(1);
                double x1 = p1.getX() - p0.getX();
                double y1 = p1.getY() - p0.getY();
                x1 = p0.getX() + x1 / 2;
                y1 = p0.getY() + y1 / 2;
                list.add(p0);
                list.add(new Point2D.Double(x1, y1));
            } else if(size > 2) {
                list.add(points.get(0));
                list.add(points.get(1));
            }
        } else if (targetOptional) {
            if(size == 2) {
                Point2D p0 = (Point2D)points.get(0);
                Point2D p1 = (Point2D)points.get(1);
                double x1 = p1.getX() - p0.getX();
                double y1 = p1.getY() - p0.getY();
                x1 = p0.getX() + x1 / 2;
                y1 = p0.getY() + y1 / 2;
                list.add(p1);
                list.add(new Point2D.Double(x1, y1));
            } else if(size > 2) {
                list.add(points.get(size-2));
                list.add(points.get(size-1));
            }
        }
        return list;
    }


    // Complement of getDashedPoints: the remaining points, or for two points the other half, such
    // as (100,0), (50,0) when the source is optional. With more than two points the shared point
    // appears in both lists, so the two paths meet.
    private static List getNonDashedPoints(List points, boolean sourceOptional, boolean targetOptional) {
        List list = new ArrayList();
        int size = points.size();
        if (sourceOptional) {
            if(size == 2) {
                Point2D p0 = (Point2D)points.get(0);
                Point2D p1 = (Point2D)points.get(1);
                double x1 = p1.getX() - p0.getX();
                double y1 = p1.getY() - p0.getY();
                x1 = p0.getX() + x1 / 2;
                y1 = p0.getY() + y1 / 2;
                list.add(p1);
                list.add(new Point2D.Double(x1, y1));
            } else if(size > 2) {
                for (int i = 1; i < size; i++) {
                    list.add(points.get(i));
                }
            }
        } else if (targetOptional) {
            if(size == 2) {
                Point2D p0 = (Point2D)points.get(0);
                Point2D p1 = (Point2D)points.get(1);
                double x1 = p1.getX() - p0.getX();
                double y1 = p1.getY() - p0.getY();
                x1 = p0.getX() + x1 / 2;
                y1 = p0.getY() + y1 / 2;
                list.add(p0);
                list.add(new Point2D.Double(x1, y1));
            } else if(size > 2) {
                for (int i = 0; i < size-1; i++) {
                    list.add(points.get(i));
                }
            }
        }
        return list;
    }

    // Thumbnail line: a path with the line's dashed flag and width, plus a filled arrow at the
    // first point.
    public static void generateLine(Line line, Writer sb) {
        Color fgcol = line.fgCol;
        int width = line.width;
        addSVGstartForLine(sb);

        int borderWidth =1;
        List list = line.points;
        addPath(list, line.dashed, fgcol, width, sb);
        addLineBegin(list, fgcol, borderWidth, sb);
        addSVGElementCloseTag(sb);
    }

    // Thumbnail box from a Shape record: the group, an outline, then either note text or a centred
    // title with a separator. The title is schema.name when a schema is set, with ":vnum" appended
    // when vnum is positive, for example "HR.EMP:2". Notes get the folded outline, views rounded
    // corners and every other type a square rectangle.
    public static void generateShape(Shape shape, Writer sb, Graphics2D g, boolean dmwebdef) {

        Color bgcol = shape.bgCol;
        Color fgcol = shape.fgCol;
        Color bcol = shape.fgCol;

        float bgopacity = (float) bgcol.getAlpha()/255f;
        float fgopacity = (float) fgcol.getAlpha()/255f;


        int borderWidth = 1;
        Rectangle bounds = null;
        bounds = shape.bounds;

        int titlePosition = 20;
        int yCursor = 0;
        int xCursor = 0;

        int width  = bounds.width;
        int height = bounds.height;

        String longName = "";

        if (shape.schema != null)
            longName = shape.schema + "."+ shape.name;
        else
            longName = shape.name;
        if (longName == null) longName = "";

        String cid = getClipPathID(shape);

        if (shape.vnum>0)
            longName = longName+":"+shape.vnum;

        addShape(bgcol, bcol, bounds, sb, cid, bgopacity, fgopacity);

        if (DiagramToSVG.SHAPE_TYPE_NOTE.equalsIgnoreCase(shape.type)) {
            addNote(fgcol, width-1, height-1, sb);
        } else if (!SHAPE_TYPE_VIEW.equalsIgnoreCase(shape.type)) {
            addRect(bcol, width, height, 0, 0, sb, fgopacity);
        } else {
            addRect(bcol, width, height, 20, 20, sb, fgopacity);
        }
        // Wrap the note text and keep its own line breaks
        if (DiagramToSVG.SHAPE_TYPE_NOTE.equalsIgnoreCase(shape.type)) {
            Color tcolor = shape.textColor;
            if (tcolor==null) tcolor= Color.BLACK;
            String text = shape.text;
            String lt = "\r\n";
            if  (text.indexOf(lt)==-1){
                lt = System.getProperty("line.separator");
                if  (text.indexOf(lt)==-1){
                    lt = "\n";
                }
            }
            xCursor =6;
            // Note text uses Arial at the shape's textFontSize, 12 by default, and its first
            // baseline is y = textFontSize. The separator handling matches generateNote.
            float fsize = shape.textFontSize;
            Font titleFont = FONT_ARIAL.deriveFont(fsize);
            StringDimension fm = DiagramToSVG.getStringDimension(titleFont);
            int colTextHeight = fm.getHeight();
            yCursor = (int)fsize;
            String[] splitText = wrapText(text, getMaxChars(text, fm, width-10));
            for (int t=0;t<splitText.length;t++) {
                String text1 = splitText[t];
                text1=  text1.replaceAll(lt+lt, lt+" "+lt);
                String[] wrt = text1.split(lt);
                for (int k=0;k<wrt.length;k++){
                    addTextWithStyle(wrt[k], xCursor, yCursor, tcolor, sb, titleFont, false, null, null,"Arial");
                    yCursor += colTextHeight;
                }
            }
        }
        if (!DiagramToSVG.SHAPE_TYPE_NOTE.equalsIgnoreCase(shape.type)) {
            // Titles always use FONT_ARIAL and are drawn in the shape's foreground colour.
            Font titleFont = FONT_ARIAL;
            StringDimension fm = getStringDimension(titleFont);
            int colTextHeight = fm.getHeight();
            yCursor = Math.max(colTextHeight, titleFont.getSize());
            xCursor = (width - fm.stringWidth(longName)) / 2;
            if (xCursor < titlePosition)
                xCursor = titlePosition;
            Color tcolor = fgcol;
            String[] wrappedTitle = wrapText(longName, getMaxChars(longName, fm, width - titlePosition-5));
            for (int t = 0; t < wrappedTitle.length; t++) {
                String text = wrappedTitle[t];
                if (dmwebdef) {
                    addTextWithClass(text, xCursor, yCursor, sb,CSS_CLASS_TABLE_NAME);
                }
                else {
                    addText(text, xCursor, yCursor, tcolor, sb, titleFont);
                }
                yCursor += colTextHeight;

            }
            yCursor-=colTextHeight;
            yCursor +=3+borderWidth;

                addLine(0, yCursor, width-2, yCursor, bcol, sb, fgopacity);

        }

        try {
            sb.write("\n</g>");
        } catch (IOException e) {
            Logger.error(e);
        }

    }


    private static void addLineBegin(List points, Color col, int width, Writer sb) {
        addLineBegin(points, col, width, sb, true, true);
    }

    // Arrow at the first point, pointing at it along the first segment, since src is point 1 and
    // dst is point 0. fil chooses between a filled arrow at the colour's opacity and a
    // white-filled one.
    private static void addLineBegin(List points, Color col, int width, Writer sb, boolean fil, boolean transferable) {
        Point2D src = (Point2D) points.get(1);
        Point2D dst = (Point2D) points.get(0);

        String path = createEndPath(8, 2, src, dst, transferable);
        String cols = getColor(col);
        float opacity = (float) col.getAlpha()/255f;
        String out;
        if (fil) {
           out =  "\n<polygon stroke=" + cols +" stroke-dasharray=\"none\" points=\"" + path+"\" fill="+cols+" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\" fill-opacity=\""+ opacity + "\" />";
        } else {
            out =  "\n<polygon stroke=" + cols +" stroke-dasharray=\"none\" points=\"" + path+"\" fill=\"white\" stroke-width=\""+ width + "\" />";
        }
        try {
            sb.write(out);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    // Maps the one-to-one flag and the delete rule, compared ignoring case, to a line-end style
    // code. One-to-one keys give 22 for CASCADE, 23 for SET NULL and 8 otherwise; other keys give
    // 21, 20 and 17. A null rule takes the otherwise branch, and addLineEnd draws no marker for 22
    // or 23.
    private static int getLineEndType(FKIndexAssociation fk) {
        boolean isOneToOneMandatory = fk.isOneToOne();
        int lend = 2;
            if (isOneToOneMandatory) {

                if ("CASCADE".equalsIgnoreCase(fk.getDeleteRule())) {
                    lend = 22;
                } else if ("RESTRICT".equalsIgnoreCase(fk.getDeleteRule())) {
                    lend = 8;
                } else if ("SET NULL".equalsIgnoreCase(fk.getDeleteRule())) {
                    lend = 23;
                } else { //  NO ACTION or Default
                    lend = 8;
                }
            } else {
                if ("CASCADE".equalsIgnoreCase(fk.getDeleteRule())) {
                    lend = 21;
                } else if ("RESTRICT".equalsIgnoreCase(fk.getDeleteRule())) {
                    lend = 17;
                } else if ("SET NULL".equalsIgnoreCase(fk.getDeleteRule())) {
                    lend = 20;
                } else { //  NO ACTION or Default
                    lend = 17;
                }
            }
        return lend;
    }

    // Types 2 and 14 get a triangle arrow from createEndPath style 2, white-filled when optional,
    // and 14 adds a bar 1.9 steps back. The other listed types get the path part of createEndPath,
    // and the text after "---" becomes a circle. That circle is unfilled for 20, and white or
    // filled, depending on optional, for 5, 15, 18 and 19. Any type not listed writes nothing.
    private static void addLineEnd(List points, Color col, int width, Writer sb, int type, boolean transferable, boolean optional, Point2D src, Point2D dst) {
        float opacity = (float) col.getAlpha()/255f;

        if (type == 14 || type == 2) {
            String path = createEndPath(8, 2, src, dst, transferable);
            String cols = getColor(col);
            String out = "";
            if (optional) {
                out = "\n<polygon stroke-dasharray=\"none\" points=\""+path+"\" stroke=" + cols+" fill=\"white\" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\"  />";
            }
            else {
                out = "\n<polygon stroke-dasharray=\"none\" points=\""+path+"\" stroke="+cols+" fill="+cols+" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\"  />";
            }

            if (type == 14) {
                path = getIdentityLinedPath(6, type, src, dst);
                if (!path.isEmpty())
                    out += "\n<path stroke-dasharray=\"none\" d=\""+path+"\" fill=\"none\" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\" stroke="+cols+" />";
            }
            try {
                sb.write(out);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (type == 17 || type==7 ||type==8 || type==21 || type==20 || type==16 || type==18 || type==19 || type==5 || type==15 ) {
            int size = 6;
            String path = createEndPath(size, type, src, dst, transferable);
            String[] parts = path.split("---");
            path = parts[0];
            String cols = getColor(col);
            String out="";
            if (!path.isEmpty())
                out = "\n<path stroke-dasharray=\"none\" d=\""+path+"\" fill=\"none\" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\" stroke="+cols+" />";
            if (parts.length>1){
                String rest = parts[1];
                if (!rest.isEmpty()) {
                    if (type == 20)
                        out += "\n<circle " + rest + " fill=\"none\" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\" stroke="+cols+" />";
                    if (type == 5 || type== 18 ||type== 19 ||type== 15) {
                        if (optional)
                            out += "\n<circle " + rest + " fill=\"white\" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\" stroke="+cols+" />";
                        else
                            out += "\n<circle " + rest + " fill="+cols+" stroke-width=\""+ width + "\" stroke-opacity=\""+ opacity + "\" stroke="+cols+" />";
                    }
                }
            }
            try {
                sb.write(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // Only type 5 writes anything; fil chooses between a fill in the stroke colour and none.
    private static void addCircle(Color col, int width, Writer sb, int type, boolean fil, String cx, String cy, int size) {
        if (type==5) {
            String cols = getColor(col);
            String out;
            if (fil) {
                out =   "\n<circle stroke-dasharray=\"none\" cx=\""+cx+"\" cy=\""+cy+"\" stroke="+cols+" r=\""+size+"\" fill="+cols+" stroke-width=\""+ width + "\" />";
            } else {
                out = "\n<circle stroke-dasharray=\"none\" cx=\""+cx+"\" cy=\""+cy+"\" stroke="+cols+" r=\""+size+"\" fill=\"none\" stroke-width=\""+ width + "\" />";
            }
            try {
                sb.write(out);
            } catch (IOException e) {
                Logger.error(e);
            }
        }

    }

    // Perpendicular bar across the line, offset steps back from dst: 1.9 for style 14 and 2.1 for
    // 17. For src (0,0), dst (100,0) and size 6, ax = -6 and ay = 0, and the style 14 bar runs
    // from about (88.6, 6) to (88.6, -6). Any other style returns an empty string.
    private static String getIdentityLinedPath(int size, int style, Point2D srci, Point2D dsti) {
        String res = "";
        Point2D src = new Point((int)srci.getX(), (int)srci.getY());
        Point2D dst = new Point((int)dsti.getX(), (int)dsti.getY());
        if (src.getX()==dst.getX()-1 || src.getX()==dst.getX()+1){
            dst.setLocation(src.getX(), dst.getY());
        }
        if (src.getY()==dst.getY()-1 || src.getY() == dst.getY()+1){
            dst.setLocation(dst.getX(),    src.getY());
        }
        int ax;
        int ay;
        int d = (int)Math.max(1, dst.distance(src));
        ax = (int) -(size * (dst.getX() - src.getX()) / d);
        ay = (int) -(size * (dst.getY() - src.getY()) / d);
        float offset = 2.1f;
        if (style == 17) {
            res += " M"+(dst.getX() + ax * offset + ay)+ " " +(dst.getY() + ay * offset - ax);
            res += " L"+(dst.getX() + ax * offset - ay)+ " " +(dst.getY() + ay * offset + ax);
        } else if (style == 14) {
            offset =1.9f;
            res += " M"+(dst.getX() + ax * offset + ay)+ " " +(dst.getY() + ay * offset - ax);
            res += " L"+(dst.getX() + ax * offset - ay)+ " " +(dst.getY() + ay * offset + ax);
        }
        return res;
    }

    // Builds the SVG path data (or polygon points) for a line end; circle attributes follow a "---" separator
    private static String createEndPath(int size, int style, Point2D srci, Point2D dsti, boolean transferable) {
        // src and dst are truncated to integers, and a dst one pixel off src's x or y is snapped
        // onto it, so (99,0) to (100,50) becomes (99,0) to (99,50). (ax, ay) is a step of size
        // pixels from dst back towards src, truncated to int. For (0,0) to (30,40) with size 8, d
        // = 50 and the step is (-4, -6).
        String res = "";
        Point2D src = new Point((int)srci.getX(), (int)srci.getY());
        Point2D dst = new Point((int)dsti.getX(), (int)dsti.getY());
        if (src.getX()==dst.getX()-1 || src.getX()==dst.getX()+1){
            dst.setLocation(src.getX(), dst.getY());
        }
        if (src.getY()==dst.getY()-1 || src.getY() == dst.getY()+1){
            dst.setLocation(dst.getX(),    src.getY());
        }
        int ax;
        int ay;
        int d = (int)Math.max(1, dst.distance(src));
        ax = (int) -(size * (dst.getX() - src.getX()) / d);
        ay = (int) -(size * (dst.getY() - src.getY()) / d);

        // Style 2, and also 1: triangle points in the order tip, one side, other side. src (0,0),
        // dst (100,0) and size 8 give "100 0 92 4 92 -4".
        if (style == 2 || style == 1) {
            res += (int) dst.getX() + " " + (int) dst.getY();
            res += " " + (int) (dst.getX() + ax + ay / 2) + " " + (int) (dst.getY() + ay - ax / 2);
            Point2D last = (Point2D) dst.clone();
            dst.setLocation((int) (dst.getX() + ax), (int) (dst.getY() + ay));
            res += " " + (int) (last.getX() + ax - ay / 2) + " " + (int) (last.getY() + ay + ax / 2);
        } else if (style == 14)  {
            GeneralPath path =  new GeneralPath(GeneralPath.WIND_NON_ZERO, 4);
            res = "M" + (float)(dst.getX() + ax * 1.5 + ay / 2) +" "+ (float)(dst.getY() + ay * 1.5 - ax / 2);
            path.moveTo((float)(dst.getX() + ax * 1.5 + ay / 2), (float)(dst.getY() + ay * 1.5 - ax / 2));
            path.lineTo((float)(dst.getX() + ax * 1.5 - ay / 2), (float)(dst.getY() + ay * 1.5 + ax / 2));
            Polygon poly = new Polygon();
            poly.addPoint((int) dst.getX(), (int) dst.getY());
            poly.addPoint((int) (dst.getX() + ax + ay / 2), (int) (dst.getY() + ay - ax / 2));
            Point2D last = (Point2D) dst.clone();
            dst.setLocation((int) (dst.getX() + ax), (int) (dst.getY() + ay));
            poly.addPoint((int) (last.getX() + ax - ay / 2), (int) (last.getY() + ay + ax / 2));
            path.append(poly, false);

        } else if (style == 16 || style == 17) {

            // Styles 16 and 17 draw three prongs from dst + (ay, -ax) through dst + 2 steps to dst
            // - (ay, -ax). With size 6 and the line arriving at (100,0) from the left, that is
            // M100 6 L88 0 L100 -6, printed as doubles. Style 17 adds a bar 2.1 steps back. When
            // not transferable, a diamond is added with corners 3, 4 and 5 steps back, its side
            // corners offset by the step divided by 1.5.
            res = "M" + (dst.getX() + ay) + " " + (dst.getY() - ax);
            res += " L"+(dst.getX() + ax * 2) + " " + (dst.getY() + ay * 2);
            res += " L"+(dst.getX() - ay) + " " + (dst.getY() + ax);
            float offset = 2.1f;
            if (style == 17) {
                res += " M"+(dst.getX() + ax * offset + ay)+ " " +(dst.getY() + ay * offset - ax);
                res += " L"+(dst.getX() + ax * offset - ay)+ " " +(dst.getY() + ay * offset + ax);
            }
            if (!transferable) {
                offset = 3f;
                res += " M"+(dst.getX() + ax * offset)+ " " +(dst.getY());
                res += " L"+(dst.getX() + ax * offset)+ " " +(dst.getY() + ay * offset);
                dst.setLocation(dst.getX() + ax * offset, dst.getY() + ay * offset);
                float xs = (float) dst.getX();
                float ys = (float) dst.getY();
                res += " M"+xs+ " " +ys;
                res += " L"+(dst.getX() + ax + ay / 1.5) + " " + (dst.getY() + ay - ax / 1.5);
                Point2D last = (Point2D) dst.clone();
                dst.setLocation(dst.getX() + ax * 2, dst.getY() + ay * 2);
                res += " L"+(dst.getX()) + " " + (dst.getY());
                res += " L"+(last.getX() + ax - ay / 1.5)+ " " +(last.getY() + ay + ax / 1.5);
                res += " L"+xs+ " " +ys;
            }
        } else if (style == 19 || style == 20){
            // Crow's foot with a circle behind it
            res = " M"+(dst.getX() + ay) + " "+(dst.getY() - ax);
            // Styles 19 and 20 draw the same three prongs plus circle attributes after "---",
            // centred 3.5 steps back with radius 0.9 * size, which is 5.4 for size 6.
            res += " L"+(dst.getX() + ax * 2) + " " + (dst.getY() + ay * 2);
            res += " L"+(dst.getX() - ay) + " " + (dst.getY() + ax);
            float wh = (float) ((float)size*0.9);
            res +="--- cx=\""+ (dst.getX() + ax * 3.5)+"\" cy=\""+(dst.getY() + ay * 3.5)+"\" r=\""+wh+"\"";
        } else if (style == 15){
            // Style 15 draws a bar 1.9 steps back and a circle half a step back with radius 0.7 *
            // size.
            float offset = 1.9f;
            res += " M"+(dst.getX() + ax * offset + ay/1.5)+ " " +(dst.getY() + ay * offset - ax/1.5);
            res += " L"+(dst.getX() + ax * offset - ay/1.5)+ " " +(dst.getY() + ay * offset + ax/1.5);

            float wh = (float) ((float)size*0.7);
            res +="--- cx=\""+ (dst.getX() + ax/2)+"\" cy=\""+(dst.getY() + ay/2)+"\" r=\""+wh+"\"";
        } else if (style == 21 ) {
            // Style 21 draws the prongs plus an X between 2.5 and 3.5 steps back, and the same
            // diamond as styles 16 and 17 when not transferable.
            res = " M"+(dst.getX() + ay) + " "+(dst.getY() - ax);
            res += " L"+(dst.getX() + ax * 2) + " " + (dst.getY() + ay * 2);
            res += " L"+(dst.getX() - ay) + " " + (dst.getY() + ax);
            res += " M"+(dst.getX() + ax * 2.5 + ay/1.5)+ " " +(dst.getY() + ay * 2.5 - ax/1.5);
            res += " L"+(dst.getX() + ax * 3.5 - ay/1.5)+ " " +(dst.getY() + ay * 3.5 + ax/1.5);
            res += " M"+(dst.getX() + ax * 3.5 + ay/1.5)+ " " +(dst.getY() + ay * 3.5 - ax/1.5);
            res += " L"+(dst.getX() + ax * 2.5 - ay/1.5)+ " " +(dst.getY() + ay * 2.5 + ax/1.5);
            float offset=2.1f;
            if (style == 17) {
                res += " M"+(dst.getX() + ax * offset + ay)+ " " +(dst.getY() + ay * offset - ax);
                res += " L"+(dst.getX() + ax * offset - ay)+ " " +(dst.getY() + ay * offset + ax);
            }
            if (!transferable) {
                offset = 3f;
                res += " M"+(dst.getX() + ax * offset)+ " " +(dst.getY());
                res += " L"+(dst.getX() + ax * offset)+ " " +(dst.getY() + ay * offset);
                dst.setLocation(dst.getX() + ax * offset, dst.getY() + ay * offset);
                float xs = (float) dst.getX();
                float ys = (float) dst.getY();
                res += " M"+xs+ " " +ys;
                res += " L"+(dst.getX() + ax + ay / 1.5) + " " + (dst.getY() + ay - ax / 1.5);
                Point2D last = (Point2D) dst.clone();
                dst.setLocation(dst.getX() + ax * 2, dst.getY() + ay * 2);
                res += " L"+(dst.getX()) + " " + (dst.getY());
                res += " L"+(last.getX() + ax - ay / 1.5)+ " " +(last.getY() + ay + ax / 1.5);
                res += " L"+xs+ " " +ys;
            }
        } else if (style == 5) {
            // Style 5 produces only circle attributes, half a step back with radius 0.7 * size, so
            // addLineEnd writes no path, just the circle; size 6 with the line arriving at (100,0)
            // from the left gives cx 97.0 and r 4.2.
            float wh  = (float)((float)size*0.7);
            res +="--- cx=\""+ (dst.getX() + ax/2)+"\" cy=\""+(dst.getY() + ay/2)+"\" r=\""+wh+"\"";
        } else if (style == 0 || style == 7 ||style == 8 || style == 18) {
            // Styles 7, 8 and 18 draw a bar one step back; 18 adds a circle 2.1 steps back with
            // radius 0.9 * size, and 8 adds a second bar 1.9 steps back. Style 0 gives an empty
            // string.
            if (style!=0) {
                res = "M"+(dst.getX() + ax + ay) + " " + (dst.getY() + ay - ax);
                res +=" L"+(dst.getX() + ax - ay) + " " + (dst.getY() + ay + ax);
            }


            float offset=2.1f;
            if (style == 18) {
                float wh  = (float)((float)size*0.9);
                res +="--- cx=\""+ (dst.getX() + ax*offset)+"\" cy=\""+(dst.getY() + ay*offset)+"\" r=\""+wh+"\"";
            }
            if (style == 8) {
                offset=1.9f;
                res += " M"+(dst.getX() + ax * offset + ay)+ " " +(dst.getY() + ay * offset - ax);
                res += " L"+(dst.getX() + ax * offset - ay)+ " " +(dst.getY() + ay * offset + ax);
            }
        }
        return res;
    }

    private static void addPath(List points, boolean dashed, Color col, int width, Writer sb) {
        addPath(points,dashed,col,false,width, sb);
    }

    private static void addPath(List points, boolean dashed, Color col, boolean fill, int width, Writer sb) {
        addPath(points,dashed,col,fill,width,sb,null);
    }
    // Coordinates are truncated to int, so (10.7, 20.2) and (30, 20.9) give "M10 20 L30 20".
    // Dashed paths use dashArray when it is non-empty and "8,8" otherwise. With fill set, no fill
    // attribute is written and the path inherits the group's fill.
    private static void addPath(List points, boolean dashed, Color col, boolean fill, int width, Writer sb, String dashArray) {
        String d = null;
        for (int i = 0; i < points.size(); i++) {
            Point2D p = (Point2D) points.get(i);
            if (i == 0) {
                d = "M" + (int) p.getX() + " " + (int) p.getY();
            } else {
                d = d + " L" + (int) p.getX() + " " + (int) p.getY();
            }
        }
        String dash = "";
        if (dashed) {
            if (dashArray != null && !dashArray.isEmpty()) {
                dash = " stroke-dasharray=\"" + dashArray + "\"";
            } else {
                dash = " stroke-dasharray=\"8,8\"";
            }
        }
        dash = dash + " stroke-width=\"" + width + "\"";
        String scol = getColor(col);
        float opacity = col.getAlpha() / 255.0f;
        String path = "";
        if (fill) {
            path = "\n<path stroke-opacity=\"" + opacity + "\" stroke=" + scol + dash + " d=\"" + d + "\" />";
        } else {
            path = "\n<path stroke-opacity=\"" + opacity + "\" stroke=" + scol + " fill=\"none\" " + dash + " d=\"" + d + "\" />";
        }
        try {
            sb.write(path);
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    // Plain drawing data for thumbnails, in diagram coordinates; getSVGThumbnailFromModel renders
    // its shapes and lines.
    public static class DiagramThumbnailModel {
        public List<Shape> shapes = new ArrayList();
        public List<Line> lines = new ArrayList();
        public List<DiagramProcessor.JoinsHolder> joins = new ArrayList();
        
        /**
         * Union of all shape bounds and line bounds. It is null when there are no shapes and no
         * lines, and shapes without bounds are skipped.
         */
        public Rectangle2D getBounds() {
            Rectangle2D ret = null;
            if (shapes.size() > 0) {
                for (Iterator it = shapes.iterator(); it.hasNext();) {
                    Shape tv = (Shape) it.next();
                    Rectangle2D tmp = null;
                    tmp = tv.bounds;
                    if (ret == null && tmp != null) {
                        ret = new Rectangle.Double(tmp.getX(), tmp.getY(), tmp.getWidth(), tmp.getHeight());
                    }
                    if (tmp != null) {
                        Rectangle.union(ret, tmp, ret);
                    }
                }
            }
            if (lines.size() > 0) {
                for (Iterator it = lines.iterator(); it.hasNext();) {
                    Line tv = (Line) it.next();
                    Rectangle2D tmp = null;
                    tmp = tv.getBounds();
                    if (ret == null) {
                        ret = new Rectangle.Double(tmp.getX(), tmp.getY(), tmp.getWidth(), tmp.getHeight());
                    }
                    if (tmp != null) {
                        Rectangle.union(ret, tmp, ret);
                    }
                }
            }
            
            return ret;
        }

        /**
         * Moves every shape's bounds and every line point in place.
         */
        public void move(int dx, int dy) {
            for (Iterator it = shapes.iterator(); it.hasNext();) {
                Shape tv = (Shape) it.next();
                tv.bounds.setLocation(tv.bounds.x + dx, tv.bounds.y + dy);
            }
            for (Iterator it = lines.iterator(); it.hasNext();) {
                Line tv = (Line) it.next();
                for (Point2D p : tv.points) {
                    p.setLocation(p.getX() + dx, p.getY() + dy);
                }
            }
        }
        /**
         * Numbers the shapes 1, 2, 3 in list order. getClipPathID(Shape) and addClipPathDefs build
         * "clipPath_1" and so on from these numbers, so this must run before either.
         */
        public void setClipID() {
            int i = 0;
            for (Shape shape : this.shapes) {
                shape.clipID = ++i;
            }
        }
    }
    // A thumbnail line with its points in drawing order; width is the stroke width.
    public static class Line {
        public boolean dashed = false;
        public String dashArray = "8,8";
        public String name;
        public List<Point2D> points = new ArrayList();
        public Color fgCol;
        public String sourceID;
        public String targetID;
        public String sourceViewID;
        public String targetViewID;
        public int width = 1;
        
        /**
         * Bounding box of the points, truncated to int, so (10,5), (40,25) and (20,0) give (10, 0,
         * 30, 25). A line with no points reports (1,1,1,1).
         */
        public Rectangle getBounds() {
            if (points.size() > 0) {
                boolean first = true;
                double xmin = 0, ymin = 0, xmax = 0, ymax = 0;
                double x, y;
                for (Iterator it = points.iterator(); it.hasNext();) {
                    Point2D p = (Point2D) it.next();
                    if (first) {
                        xmax = xmin = p.getX();
                        ymax = ymin = p.getY();
                        first = false;
                        continue;
                    }
                    x = p.getX();
                    y = p.getY();
                    if (x < xmin) {
                        xmin = x;
                    } else if (x > xmax) {
                        xmax = x;
                    }

                    if (y < ymin) {
                        ymin = y;
                    } else if (y > ymax) {
                        ymax = y;
                    }
                }
                return new Rectangle((int) xmin, (int) ymin, (int) (xmax - xmin), (int) (ymax - ymin));
            } else {
                return new Rectangle(1, 1, 1, 1);
            }
        }
        public String getID() {
            return name;
        }
        /**
         * Two lines are equal when width, point count, the four IDs and the name (ignoring case)
         * and each point match. Colour is compared only when the other line has one. The other
         * line's IDs and name must be non-null.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Line)) {
                return false;
            }
            Line l = (Line) obj;
            if (l.width != width) {
                return false;
            }
            if (l.fgCol != null && !l.fgCol.equals(fgCol)) {
                return false;
            }
            if (l.points.size() != points.size()) {
                return false;
            }
            if (!l.sourceID.equalsIgnoreCase(sourceID)) {
                return false;
            }
            if (!l.targetID.equalsIgnoreCase(targetID)) {
                return false;
            }
            if (!l.sourceViewID.equalsIgnoreCase(sourceViewID)) {
                return false;
            }
            if (!l.targetViewID.equalsIgnoreCase(targetViewID)) {
                return false;
            }
            if (!l.name.equalsIgnoreCase(name)) {
                return false;
            }
            for (int i = 0; i < points.size(); i++) {
                Point2D p = points.get(i);
                Point2D lp = l.points.get(i);
                if (!p.equals(lp)) {
                    return false;
                }
            }
            return true;
        }
    }
    public static class Shape {
        public String type = SHAPE_TYPE_TABLE;
        public String name;
        public String schema;
        public Rectangle bounds;
        public int vnum;
        public int clipID;
        public Color fgCol;
        public Color bgCol;
        public String viewID;
        public String text;
        public int textFontSize = 12;
        public Color textColor;
        /**
         * Tables and views are identified as schema.name.viewID, or as name.viewID without a
         * schema; notes and other types by viewID alone.
         */
        public String getID() {
            if (SHAPE_TYPE_TABLE.equals(type) || SHAPE_TYPE_VIEW.equals(type)) {
                if (schema != null && !schema.isEmpty()) {
                    return schema + "." + name + "." + viewID;
                } else {
                    return name + "." + viewID;
                }
            } else {
                return viewID;
            }
        }
        /**
         * Two shapes are equal when the type matches exactly, the IDs match ignoring case and the
         * bounds are equal. Tables and views also compare colours, and notes compare text colour
         * and text, each only when the other shape has that value.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Shape)) {
                return false;
            }
            Shape s = (Shape) obj;
            if (!type.equals(s.type)) {
                return false;
            }
            if (!s.getID().equalsIgnoreCase(getID())) {
                return false;
            }
            if (!s.bounds.equals(bounds)) {
                return false;
            }
            if (SHAPE_TYPE_TABLE.equals(type) || SHAPE_TYPE_VIEW.equals(type)) {
                if (s.fgCol != null && !s.fgCol.equals(fgCol)) {
                    return false;
                }
                if (s.bgCol != null && !s.bgCol.equals(bgCol)) {
                    return false;
                }
            } else if (SHAPE_TYPE_NOTE.equals(type)) {
                if (s.textColor != null && !s.textColor.equals(textColor)) {
                    return false;
                }
                if (s.text != null && !s.text.equals(text)) {
                    return false;
                }
            }
            
            return true;
        }
    }
    // Helpers for packed ARGB ints. For 0x80FF8000: red 255, green 128, blue 0 and alpha 128; the
    // unsigned shift keeps alpha positive even though the int is negative.
    public static class ColorUtil {
        public static int getRed(int color) {
            return (color & 0xFF0000) >>> 16;
        }
        public static int getGreen(int color) {
            return (color & 0xFF00) >>> 8;
        }
        public static int getBlue(int color) {
            return (color & 0xFF);
        }
        public static int getAlpha(int color) {
            return (color & 0xFF000000) >>> 24;
        }
        public static int getIntColorNoAlpha(int color) {
            return color & 0xFFFFFF;
        }
        /**
         * Replaces the alpha byte: colour 0x12345678 with alpha 255 gives 0xFF345678.
         */
        public static int getIntColorWithAlpha(int color, int alpha) {
            return (alpha << 24) | (color & 0xFFFFFF);
        }
        public static Color getColor(int color, int alpha) {
            return new Color(getRed(color), getGreen(color), getBlue(color), alpha);
        }
        /**
         * An opaque ARGB value prints as 8 hex digits, and the first two, the alpha, are dropped,
         * so 0xFF1A2B3C becomes #1a2b3c.
         */
        public static String getHexcolor(int color) {
            try {
                String res = Integer.toHexString(color);
                if (res.length() > 6) {
                    res = res.substring(2);
                    return "#" + res;
                }
                return "#" + res;
            } catch (Exception e) {
                return "#000000";
            }
        }
    }
    
    // Switches a view to custom formatting with the dmweb look, changing the view in place.
    // Containers get their dmweb fill at alpha 51 when one exists, plus a black border at alpha
    // 25. FK connectors get black at alpha 102 for both colours.
    public static void setDMWebDefForTV(TopView tv) {
        tv.setUseDefaultColor(false);
        tv.setUseCustomFormat(true);
        DesignObject dob = tv.getModel();
        if (dob instanceof ContainerObject) {
            Color col = getDMWebDefBGCollor((ContainerObject) dob);
            if (col != null) {
                tv.setBackgroundColor(ColorUtil.getColor(col.getRGB(), (int) (255 * OPACITY_TABLE_BGR)));
            }
            Color fcol = ColorUtil.getColor(COLOR_BLACK.getRGB(), (int) (255 * OPACITY_BORDER));
            tv.setForegroundColor(fcol);
        } else if (dob instanceof FKIndexAssociation) {
            Color col = ColorUtil.getColor(COLOR_BLACK.getRGB(), (int) (255 * OPACITY_FK_LINE));
            tv.setBackgroundColor(col);
            tv.setForegroundColor(col);
        }
    }

    
    // Each connector is wrapped in its own group with butt line caps, which addSVGElementCloseTag
    // closes.
    private static void addSVGstartForLine(Writer sb) {
        try {
            sb.write("\n<g stroke-linecap=\"butt\" >");
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    private static void addSVGElementCloseTag(Writer sb) {
        try {
            sb.write("\n</g>");
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    // Quoted rgb() value ready to follow "=" in an attribute. The alpha channel is dropped and has
    // to be written separately as an opacity.
    private static String getColor(Color bgcol) {
        String col = "\"rgb("+bgcol.getRed()+","+bgcol.getGreen()+","+bgcol.getBlue()+")\"";
        return col;
    }
    // Root svg element sized to the shifted diagram. It declares the xlink namespace that the
    // <use> and <a> elements need, and its stroke-opacity of 0.4 becomes the inherited default.
    private static void addSVGOpenTag(Writer sb, int width, int height, boolean dmwdef) {
        try {
            sb
                .write("\n<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"  width=\"" + width + "\" height=\"" + height + "\" stroke-opacity=\""+OPACITY_FK_LINE+"\">");
            if (dmwdef) {
                sb.write("\n" + STYLE);
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    // A zero-size outer svg, so the symbol shows only where it is used; the symbol's viewBox lets
    // each <use> scale the whole diagram.
    private static void addSVGAndSymbolOpenTags(String id, int width, int height, Writer sb, boolean dmwdef) {
        try {
            sb
                .write("\n<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\" width=\"0\" height=\"0\">");
            sb.write("\n<symbol id=\"" + id + "\" viewBox=\"0 0 " + width + " " + height + "\">");
            if (dmwdef) {
                sb.write("\n" + STYLE);
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    // Standalone sized svg with the given id, used when the thumbnail is not wrapped as a symbol.
    private static void addSVGOpenTags(String id, int width, int height, Writer sb, boolean dmwdef) {
        try {
            sb
                .write("\n<svg id=\"" + id + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\" width=\"" + width + "\" height=\"" + height + "\">");
            if (dmwdef) {
                sb.write("\n" + STYLE);
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    private static void addSVGCloseTag(Writer sb) {
        try {
            sb.write("\n</svg>");
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    private static void addSymbolCloseTag(Writer sb) {
        try {
            sb.write("\n</symbol>");
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    // Key symbols first, then one clip path per shape view; addUseOfDef and addShape refer to
    // these ids.
    private static void addDefs(Writer sb, DesignPartView dpv) {
        try {
            sb.write("\n<defs id=\"dmw_defs\" >");
            sb.write("\n" + FK_SYM_SVG);
            sb.write("\n" + PK_SYM_SVG);
            sb.write("\n" + UK_SYM_SVG);
            addClipPathDefs(sb, dpv);
            sb.write("\n</defs>");
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    // Thumbnail defs hold only clip paths; no key symbols are written.
    private static void addThumbnailDefs(Writer sb, DiagramThumbnailModel dm) {
        try {
            sb.write("\n<defs id=\"dmw_defs\" >");
            addClipPathDefs(sb, dm);
            sb.write("\n</defs>");
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    // One clip rectangle per shape that has bounds, in the shape's local coordinates.
    private static void addClipPathDefs(Writer sb, DiagramThumbnailModel dm) {
        try {
            for (Iterator it = dm.shapes.iterator(); it.hasNext();) {
                Shape tv = (Shape) it.next();
                Rectangle r = tv.bounds;
                if (r != null) {
                    String id = getClipPathID(tv);
                    sb.write("\n<clipPath clipPathUnits=\"userSpaceOnUse\" id=\"" + id + "\">");
                    sb.write("\n<rect x=\"0\" y=\"0\" width=\"" + r.width + "\" height=\"" + r.height + "\" />");
                    sb.write("\n</clipPath>");
                }
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    // Each clip path is a rectangle from (0,0) the size of the view. With userSpaceOnUse it is
    // read in the coordinates of the group that references it, which is translated to the view's
    // corner, so the clip covers exactly the box. Logical diagrams that show relationship
    // attributes also get a "_C" clip for each connector's centre label, matching
    // generateRelationAttributeLabel.
    private static void addClipPathDefs(Writer sb, DesignPartView dpv) {
        try {
            for (Iterator it = dpv.getTVShapes().iterator(); it.hasNext();) {
                TopView tv = (TopView) it.next();
                Rectangle r = tv.getBounds();
                String id = getClipPathID(tv);
                sb.write("\n<clipPath clipPathUnits=\"userSpaceOnUse\" id=\"" + id + "\">");
                sb.write("\n<rect x=\"0\" y=\"0\" width=\"" + r.width + "\" height=\"" + r.height + "\" />");
                sb.write("\n</clipPath>");
            }
            if (dpv instanceof DPVLogical && dpv.showRelAttributes()) {
                for (Iterator it = dpv.getTVConnectors().iterator(); it.hasNext();) {
                    TVConnector tvc = (TVConnector) it.next();
                    Label label = tvc.getCenterLabel();
                    if (label != null) {
                        TVLabel tv = (TVLabel) label.getFirstViewForDPV(dpv);
                        if (tv != null) {
                            Rectangle bounds = tv.getLabelBounds().getBounds();
                            String id = getClipPathID(tvc) + "_C";
                            sb.write("\n<clipPath clipPathUnits=\"userSpaceOnUse\" id=\"" + id + "\">");
                            sb.write("\n<rect x=\"0\" y=\"0\" width=\"" + bounds.width + "\" height=\"" + bounds.height + "\" />");
                            sb.write("\n</clipPath>");
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    private static void addUseOfDef(String id, int x, int y, int width, int height, Writer sb) {
        addUseOfDef(id, x, y, width, height, sb, OPACITY_ICON);
    }
    private static void addUseOfDef(String id, int x, int y, int width, int height, Writer sb, float lineOpacity) {
        // Places an instance of a defs symbol with its top-left corner at (x, y) and the given
        // size; the symbol's viewBox scales its path into that box.
        String use = "\n<use xlink:href=\"#" + id + "\"" + " x=\"" + x + "\" y=\"" + y + "\"" + " width=\"" + width + "\" height=\"" + height + "\" fill-opacity=\"" + lineOpacity + "\"/>";
        try {
            sb.write(use);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * Numbers the model objects among the top level objects consecutively, starting at 1.
     */
    public static void initNumIDs(DesignPart dp) {
        // Numbering follows getAllTopLevelObjects order and feeds getClipPathID, so it must run
        // before clip paths are written. Objects that are not ModelIDObject are skipped without
        // taking a number.
        int counter = 1;
        for (Iterator it = dp.getAllTopLevelObjects().iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof ModelIDObject) {
                ModelIDObject next = (ModelIDObject) obj;
                next.setNumID(counter);
                counter++;
            }
        }
    }
    // Model number 7 shown as view number 2 gives "clipPath7_2", so a model shown in several views
    // gets one clip path per view.
    static String getClipPathID(TopView tv) {
        String res = "clipPath";
        int num = tv.getModel().getNumID();
        int vnum = tv.getViewNumber();
        return res + num + "_" + vnum;
    }
    // Thumbnail shapes use "clipPath_" plus the number from setClipID, for example "clipPath_3".
    static String getClipPathID(Shape tv) {
        String res = "clipPath";
        return res + "_" + tv.clipID;
    }

    // Creates a new measurer on each call; the generators ask again whenever the font changes.
    public static StringDimension getStringDimension(Font font) {
        return new StringDimension(font);
    }
}
