package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Writer;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;

/**
 * Colours, fonts, opacities, SVG symbol strings, CSS class names and shared
 * fields used when a diagram is rendered as SVG.
 */
public class DiagramToSVG {

	public static final Color DEFAULT_FOREGROUND = Color.black;
	public static final Color DEFAULT_BACKGROUND = new Color(255, 255, 180);
	public static final Color DEFAULT_DATATYPE_COLOR = new Color(0, 128, 0);
	public static final Color DEFAULT_ALLOW_NULL_COLOR = Color.red;

	public static Font FONT_DIALOG = new Font("Dialog", Font.PLAIN, 10);
	/**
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
	public static final int COLUMN_LEFT = 25;

	// Fixed values
	public static float OPACITY_BGR = 0.15f;
	/**
	 * These are SVG opacity factors and must stay between 0.0 and 1.0. They are static and not
	 * final, so any assignment affects every diagram rendered afterwards in the same JVM.
	 */
	public static float OPACITY_TABLE_BGR = 0.20f;
	public static float OPACITY_ICON = 1.0f;
	public static float OPACITY_FK_ICON = 1.0f;
	public static float OPACITY_FK_LINE = 0.40f;
	public static float OPACITY_SCHEMA = 0.40f;
	public static float OPACITY_NAME = 0.80f;
	public static float OPACITY_TABLE_NAME = 1.0f;
	public static float OPACITY_PK_NAME = 1.0f;
	public static float OPACITY_BORDER = 0.10f;
	public static float OPACITY_DATA_TYPE = 0.40f;

	// Icon colors
	public static Color COLOR_TABLE = Color.decode("#FBCE4A");
	/**
	 * Color.decode parses each literal when the class loads. A malformed literal throws
	 * NumberFormatException, which surfaces as ExceptionInInitializerError on first use of the
	 * class.
	 */
	public static Color COLOR_EXT_TABLE = Color.decode("#12B6CF");
	public static Color COLOR_ORACLE_LOG_TABLE = Color.decode("#E4E4E4");
	public static Color COLOR_MVIEW = Color.decode("#5A68AD");
	public static Color COLOR_VIEW = Color.decode("#81BB5F");
	/**
	 * Notes use the same colour as views.
	 */
	public static Color COLOR_NOTE = Color.decode("#81BB5F");
	public static Color COLOR_BLACK = Color.decode("#000000");
	
	public static Color COLOR_PK_NAME = Color.decode("#309FDB");
	public static Color COLOR_NNC = Color.decode("#E95B54");
	
	public static Color COLOR_PK_ICON = Color.decode("#ED813E");
	public static Color COLOR_UK_ICON = Color.decode("#309FDB");
	public static Color COLOR_FK_ICON = Color.decode("#3CAF85");
	public static Color COLOR_NOTNULL_ICON = Color.decode("#E95B54");

	public static String PK_PATH;
	public static String FK_PATH;
	public static String UK_PATH;
	static {
		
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

		FK_PATH = "<path d=\"M40.332,31.592c-2.377,0-4.515,1-6.033,2.598l-17.737-8.686c0.061-0.406,0.103-0.82,0.103-1.246    c0-0.414-0.04-0.818-0.098-1.215l17.711-8.589c1.519,1.609,3.666,2.619,6.054,2.619c4.603,0,8.333-3.731,8.333-8.333    c0-4.603-3.73-8.333-8.333-8.333s-8.333,3.73-8.333,8.333c0,0.414,0.04,0.817,0.098,1.215l-17.709,8.589    c-1.519-1.609-3.666-2.619-6.054-2.619C3.73,15.925,0,19.656,0,24.258c0,4.603,3.73,8.333,8.333,8.333    c2.377,0,4.515-1,6.033-2.596l17.736,8.685c-0.062,0.406-0.104,0.82-0.104,1.245c0,4.604,3.73,8.333,8.333,8.333    s8.333-3.729,8.333-8.333C48.665,35.322,44.935,31.592,40.332,31.592z\" fill=\"#13bf3b\"/>";

		// The two polygons are each drawn in the 490x490 box declared in UK_SYM_OPEN_SVG. The tab
		// and newline are whitespace only.
		StringBuffer path = new StringBuffer();
		path.append("\t<polygon points=\"236.99,11.41 0,246.348 236.99,478.678 236.99,350.609 129.864,245 236.99,139.391  \" fill=\"#0064fb\"/>\n");
		path.append("<polygon points=\"253.01,478.59 490,243.651 253.01,11.322 253.01,139.391 360.136,245 253.01,350.609  \" fill=\"#0064fb\"/>");
		UK_PATH = path.toString();

	}
	
	/**
	 * These symbol strings are built from PK_PATH, FK_PATH and UK_PATH, which the static block
	 * above assigns. Java runs static initializers in textual order, so the block must stay above
	 * these lines or the paths join as "null". Each viewBox matches the coordinate range of its
	 * path, so a new path needs a matching viewBox.
	 */
	static String FK_SYM_OPEN_SVG = "<svg id=\"fk_sym\" viewBox=\"0 0 48.665 48.665\" style=\"enable-background:new 0 0 48.665 48.665;\" >";
	public static String FK_SYM_SVG = FK_SYM_OPEN_SVG+"\n<g>\n"+FK_PATH+"\n</g>\n</svg>";
	public static Color FK_SYM_COLOR = new Color(19,192,159);
	
	static String PK_SYM_OPEN_SVG = "<svg id=\"pk_sym\" viewBox=\"0 0 480.509 480.509\" style=\"enable-background:new 0 0 480.509 480.509;\" >";
	/**
	 * PK_SYM_COLOR (255,131,69) is the same colour as the #ff8345 fill inside PK_PATH. Change both
	 * together.
	 */
	public static String PK_SYM_SVG = PK_SYM_OPEN_SVG+"\n<g>\n"+PK_PATH+"\n</g>\n</svg>";
	public static Color PK_SYM_COLOR = new Color(255,131,69);

	
	static String UK_SYM_OPEN_SVG = "<svg id=\"uk_sym\" viewBox=\"0 0 490 490\" style=\"enable-background:new 0 0 490 490;\" >";
	public static String UK_SYM_SVG = UK_SYM_OPEN_SVG+"\n<g>\n"+UK_PATH+"\n</g>\n</svg>";
	/**
	 * UK_SYM_COLOR (0,100,251) is the same colour as the #0064fb fill on both UK polygons.
	 */
	public static Color UK_SYM_COLOR = new Color(0,100,251);
	
	public static String CSS_CLASS_TABLE_NAME="t_name";
	public static String CSS_CLASS_COLUMN_NAME="c_name";
	public static String CSS_CLASS_COLUMN_DT="column_dt";
	public static String CSS_CLASS_PK_NAME="pk_name";
	public static String CSS_CLASS_NNC="nnc";
	
	/**
	 * This stylesheet writes its colours and opacities as literals. Changing COLOR_PK_NAME,
	 * COLOR_NNC or the OPACITY_ fields does not change it. The first rule sets defaults for all
	 * five classes. The later rules have equal specificity, so they override those defaults
	 * because they come later. CDATA keeps the CSS from being parsed as XML markup.
	 */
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

	/**
	 * The tokens def_width, def_height and diagramxxxid are plain text in this string. Any code
	 * that fills them in has to match these exact spellings. Until then, the viewBox and the
	 * real-size width and height are not valid numbers.
	 */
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

 

	/**
	 * The side codes run clockwise from the left, 0 to 3.
	 */
	final private static int LEFT_SIDE = 0;
	final private static int TOP_SIDE = 1;
	final private static int RIGHT_SIDE = 2;
	final private static int BOTTOM_SIDE = 3;

}
