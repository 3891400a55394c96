package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.FontObject;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.DistinctType;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.logical.Attribute;
import oracle.dbtools.crest.model.design.logical.AttributeView;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.ColumnView;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.StringDimension;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.format.DefaultFontAndColor;
import oracle.dbtools.crest.util.string.StringUtilities;


/**
 * Writes diagram views as SVG markup to a Writer, using each view's bounds and the design's
 * default fonts and colours.
 */
public class DiagramToSVG {

    public static final Color DEFAULT_FOREGROUND ;
    static {
    	DEFAULT_FOREGROUND = Color.BLACK;
    }

	/**
	 * This is the fill opacity for addText calls that pass none. It is public and mutable, so
	 * changing it affects all later text output.
	 */
	public static float OPACITY_TABLE_NAME = 1.0f;

    // Splits text into chunks of at most "length" characters, breaking after punctuation or whitespace.
    public static  String [] wrapText(String text, int length) {
       	String [] ttextArray;
       	// length is placed straight into the regex quantifiers, so zero or a negative value skips
       	// wrapping and returns the text as one element.
       	if (length > 0) {
        // The first alternative takes a run of at least length characters that are neither
        // whitespace nor punctuation, so a long word stays whole instead of being cut. Otherwise
        // up to length characters are taken. Each chunk then absorbs the punctuation or whitespace
        // that follows it, so a chunk can be longer than length. Characters that no match covers
        // are dropped, and empty text gives an empty array.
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
			// URLEncoder uses form encoding with '+' for spaces; replacing it with %20 keeps the
			// fragment matching an ID that contains spaces.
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

	private static void addTextWithStyle(String text, int x, int y, Color fgcol, Writer sb, Font font, boolean createLinks, String idInReport, String id, String fontFamily) {
		try {
			// Alpha 0..255 maps to opacity 0..1; for example, 128 gives about 0.502.
			float opacity = ((float )fgcol.getAlpha())/255;
			int size = font.getSize();

			String col = "\"rgb(" + fgcol.getRed() + ","
					+ fgcol.getGreen() + "," + fgcol.getBlue() + ")\"";
			col = "#";
			// Each component is padded to two hex digits, so red 10 becomes "0a" and the colour
			// always has six digits.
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

	private static void addLine(int x1, int y1, int x2, int y2, Color fgcol, Writer sb) {
		float opacity = ((float )fgcol.getAlpha())/255;
		addLine(x1, y1, x2,  y2, fgcol, sb, opacity);
	}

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

    	/**
    	 * Borders use the same colour as the table foreground.
    	 */
    	public static Color getBorderColor(DesignObject container, TopView tv) {
		return getTableForegroundColor(container, tv);
	}

	protected static String getDataType(ContainedObjectWithDomain element, ContainerObject container) {
		if (container instanceof Table) {
			String formulaDesc = element.getFormulaDesc();

			// A formula replaces the type only when it is non-empty and the element is Derived or
			// Aggregate (case-insensitive), or is a computed column.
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

		// A null struct attribute ID also passes this test, because "" never equals null.
		if ((element instanceof ColumnView) && 
			(!("").equalsIgnoreCase(element.getStructAttributeID())) ) {
			return ((ColumnView)element).getDataTypeString();
		}
		
		Datatype datatype = element.getDataType();
		if( (datatype instanceof DistinctType) &&
			(element instanceof Column) ) {
		String rdbmsName = element.getSelectedRDBMSType().toString();
		// DB2 targets show the distinct type by its own name.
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

	protected static List getKeys( KeyObject[] keys) {
		List list = new ArrayList();
		// A key that is both foreign and primary or unique is returned here and also by getFKeys.
		for (int i=0; i<keys.length;i++) {
			if (keys[i].isPK() || keys[i].isUnique()) list.add(keys[i]);
		}
		return list;
	}

	protected static List getIndexes(KeyObject[] keys) {
		List list = new ArrayList();
		for (int i=0; i<keys.length;i++) {
			// Only keys that are neither foreign, primary nor unique count as indexes.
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


	public static void dpv_ToSVG(DesignPartView dpv, Writer sb, String id_suffix, boolean dmwebdef) {
		// IDs are initialised before any element is written.
		initNumIDs(dpv.getDesignPart());
		
		Rectangle2D dim = dpv.getTopViewsBounds();
		if( dim == null ) return;
		int dx = 0;
		int dy = 0;
		boolean move = true;
		// shift the diagram so that its top-left corner lies at (5, 5)
		dx = 5 - (int)dim.getX();
		dy = 5 - (int)dim.getY();
		if( move )
		dpv.move( dx, dy );
		// The size adds the 5-pixel offset so the shifted content still fits.
		addSVGOpenTag(sb, (int)(dim.getWidth() + 5), (int)(dim.getHeight() + 5), dmwebdef);
		addDefs( sb , dpv);
		// SVG paints in document order, so connectors go first and the shapes are painted over
		// them; arcs come last and stay on top.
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
	
	/**
	 * This closes the given writer, so nothing can be written to it afterwards.
	 */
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
		// The note text is split on CRLF if it contains one, else on the platform separator if
		// present, else on "\n".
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

			// The first baseline sits one font size below the top of the note.
			yCursor = titleFont.getSize();
			xCursor = 6;
			Color tcolor = getColor(note, tv, EditableFonts.FO_TITLE); 
					
			// The wrap width leaves 6 pixels on the left, matching xCursor, and 5 on the right.
			String[] splitText = wrapText(text, getMaxChars(text, fm, width - 6 - 5));
			for( int t = 0; t < splitText.length; t++) {
				String text1 = splitText[t];
				// A space between doubled separators keeps blank lines as their own rows,
				// including a trailing one that split would discard.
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
			        addPath(getPointsForNote(width, height) ,false, bcol, true, lineWidt, sb);
		try {
			sb.write("\n</g>");
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	// Outline of a note: a rectangle with a folded top-right corner.
	private static List getPointsForNote(int width, int height) {
		// Example: width 80 and height 60 give dx 10, dy 10 and xt 70. The path runs from (70,0)
		// around the outline back to (70,0), then down to (70,10) and across to (80,10) to draw
		// the fold.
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
	
	static java.awt.Color getLabelBackgroundColor( Label label, TopView tv) {
		// The view's own colour is used only when the view is not set to use defaults. Otherwise
		// the design default applies, or white if there is none.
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

	private static Color getLabelTextColor(Label label, TopView tv) {
		// Without a view, the text is black.
		if( tv == null )
			return DEFAULT_FOREGROUND;
			
		FontObject fob = tv.getFontObject(EditableFonts.FO_TEXT);
		if (!tv.useDefaultColor()
			 && (fob != null)) {
			return fob.getColor();
		}	
		DefaultFontAndColor dfc = null;
		// Defaults are looked up by the label's runtime class name first, then fall back to
		// "Label".
		dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject( label.getClass().getSimpleName() );
		if (dfc == null) {
			dfc = label.getDesign().getDesignLevelSettings().getDefaultFCObject("Label");
		}
		if (dfc != null) {
			return dfc.getFontObject(EditableFonts.FO_TEXT).getColor();
		} else
			return DEFAULT_FOREGROUND;
	}
	
	private static void addLabelShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, boolean useDefault, boolean noBG, boolean noFG) {
		try {
			sb.write("\n<g >");
			// The group is opened even when no rectangle is drawn, so the caller must write the
			// closing </g>.
			if(!useDefault)
				addLabelRectangle(bordercol, bgcol, bounds.x, bounds.y, 1, bounds.width, bounds.height, 
						sb, noBG, noFG);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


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

		// Label text uses absolute coordinates. The first baseline is one text height below the
		// top, less 2 pixels.
		yCursor = yCursor+colTextHeight - 2;
		xCursor = xCursor + 1;
		addLabelShape(bgcol, bcol, bounds.getBounds() , sb, tv.useDefaultColor(), label.getNoBackgroundColor(), label.getNoForegroundColor());
		// Relationship attribute labels get only their shape and no text.
		if( !label.isRelationshipAttributesLabel() ) {
			String txt = " " + label.getText();
			String[] wrappedTitle = wrapText(txt, getMaxChars(txt, fm, width - 1));
			for( int t = 0; t < wrappedTitle.length; t++) {
				String text = wrappedTitle[t];
				// When the text wraps, the first row moves down one extra line and loses the
				// leading space added above.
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


}
