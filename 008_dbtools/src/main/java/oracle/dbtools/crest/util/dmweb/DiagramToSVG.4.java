package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import oracle.dbtools.crest.model.ClassificationType;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.FontObject;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.datatypes.TypeElement;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.StringDimension;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.format.DefaultFontAndColor;
import oracle.dbtools.crest.util.options.format.DefaultLineWidthAndColor;

/**
 * Writes diagram shapes as SVG markup into a Writer and resolves the colors and fonts used for
 * them from view, classification type and design-level defaults.
 */
public class DiagramToSVG {

    public static final Color DEFAULT_FOREGROUND = Color.BLACK;
    public static final Color DEFAULT_BACKGROUND = new Color(255, 255, 180);
    /**
     * Default font
     */
    public static Font FONT_ARIAL = new Font("Arial", Font.PLAIN, 10);

    /**
     * Default border line opacity
     */
    public static float OPACITY_BORDER = 0.1f;

    public static Color COLOR_TABLE = Color.decode("#FBCE4A");
    public static Color COLOR_EXT_TABLE = Color.decode("#12B6CF");
    public static Color COLOR_ORACLE_LOG_TABLE = Color.decode("#E4E4E4");
    public static Color COLOR_MVIEW = Color.decode("#5A68AD");
    public static Color COLOR_VIEW = Color.decode("#81BB5F");


    /**
     * Writes one table or entity box in Barker notation. The group opened by addShape stays open
     * while title, markers, elements and comment are written, and is closed at the end. tv is
     * dereferenced at once, so it must not be null.
     */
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
        addShape(bgcol, bcol, bounds, sb, cid);
        addRect(fgcol, width, height, 20, 20, sb);
        Font titleFont = getTitleFont(table, tv);
        StringDimension fm = DiagramToSVG.getStringDimension(titleFont);
        int colTextHeight = fm.getHeight();
        // The baseline of the first title line sits at the larger of the line height and the point
        // size, so the text starts inside the box.
        yCursor = Math.max(colTextHeight, titleFont.getSize());
        // Centers the title. A width of 200 and a text width of 120 give x = 40. Anything under 20
        // is clamped so the title clears the remote-object icon drawn at x = 2.
        xCursor = (width - fm.stringWidth(longName)) / 2;
        if (xCursor < titlePosition) {
            xCursor = titlePosition;
        }
        Color tcolor = getColor(table, tv, EditableFonts.FO_TITLE);
        // Title lines may be at most the box width minus the 20 px left offset and a 5 px right
        // margin.
        String[] wrappedTitle = DiagramToSVG.wrapText(longName, DiagramToSVG.getMaxChars(longName, fm, width - titlePosition - 5));
        for (int t = 0; t < wrappedTitle.length; t++) {
            String text = wrappedTitle[t];
            if (t == 0) {
                // Only the first title line carries the object id and the optional link.
                // Continuation lines are plain text.
                String id = table.getShortObjectID() + id_suffix;
                addText(text, xCursor, yCursor, tcolor, sb, titleFont, createLinks, table.getShortObjectID(), id, table.isDeprecated());
            } else {
                addText(text, xCursor, yCursor, tcolor, sb, titleFont, false, null, null, table.isDeprecated());
            }
            yCursor += colTextHeight;
        }
        // marker for hidden elements
        if (topView.getHiddenElements().size() > 0) {
            // Upward triangle in the top-right corner, apex at y = 2 and base at y = 10, shown
            // when the view hides elements. A width of 200 gives x points 192, 188, 196.
            int right = width - 4;
            int left = right - 8;
            int center = right - 4;
            int[] xPts = new int[]{center, left, right};
            int[] yPts = new int[]{2, 10, 10};
            addPolygon(fgcol, xPts, yPts, 1, sb, true);
        }
        // remote object icon
        yCursor -= colTextHeight;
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
        // Column layout: the null marker starts at the width of "KW", names at 3 plus the width of
        // "KWN", and comments 20 px past the longest name.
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
                // Joins the additional classification names with ", ". An empty list leaves
                // clnames empty.
                for (int k = 0; k < list.size(); k++) {
                    if (k > 0) {
                        clnames = clnames + ", " + list.get(k);
                    } else {
                        clnames = list.get(0);
                    }
                }
                // Shown as "primary / additional", with "-" standing for a missing side. Nothing
                // is drawn when both are empty.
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
                        // The datatype column starts 50 px right of the widest type element name.
                        int anLeft = fm.stringWidth(longestName) + 50;
                        addText(elm.getDataType(), anLeft, yCursor, dtColor, sb, colFont);
                    }
                }
            } else {
                // element names
                for (int i = 0; i < elements.length; i++) {
                    // Every element must be a ContainedObjectWithDomain, otherwise the cast throws
                    // ClassCastException.
                    ContainedObjectWithDomain element = (ContainedObjectWithDomain) elements[i];
                    // skip hidden element
                    if (topView.getHiddenElements().contains(element)) {
                        continue;
                    }
                    if (element.isOid()) {
                        continue;
                    }
                    // Foreign key elements are never listed in this branch.
                    if (element.isFKElement()) {
                        continue;
                    }
                    // With key elements only, anything that is not a primary key or unique element
                    // is skipped as well.
                    if (dpv.showKeyElements() && !element.isPKElement() && !element.isFKElement() && !element.isUnique()) {
                        continue;
                    }
                    // draw element
                    yCursor += fm.getHeight();
                    // mand/optional
                    int anLeft = nnPos;
                    // "o" marks an optional element and "*" a mandatory one.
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
                    // A blank type means the element has no key role, so no marker is written.
                    if (!" ".equals(type)) {
                        addText(type, 5, yCursor, color, sb, colFont);
                    }
                    // element name
                    anLeft = namePos;
                    addText(element.getName(), anLeft, yCursor, elemColor, sb, colFont, false, null, null, element.isDeprecated());
                    if (dpv.showComments()) {
                        // element comment
                        String com = element.getCommentInRDBMS();
                        // The element comment must not be null. An empty one is not written.
                        if (!com.isEmpty()) {
                            anLeft = cPos;
                            addText(com, anLeft, yCursor, comColor, sb, colFont);
                        }
                    }
                    // break on box limit
                    if (yCursor > height) {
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
        if (dpv.showComments() && !"".equalsIgnoreCase(comments)) {
            yCursor += 6;
            addLine(0, yCursor, width - 2, yCursor, comColor, sb);
            fm = DiagramToSVG.getStringDimension(comFont);
            yCursor += fm.getHeight();
            // The width of "WWW" is kept free as a margin when wrapping the comment.
            String[] wrappedComments = DiagramToSVG.wrapText(comments, DiagramToSVG.getMaxChars(comments, fm, width - fm.stringWidth("WWW")));
            for (int t = 0; t < wrappedComments.length; t++) {
                String text = wrappedComments[t];
                g.drawString(text, 5, yCursor);
                addText(text, 5, yCursor, comColor, sb, comFont);
                yCursor += fm.getHeight();
            }
        }
        try {
            // Closes the group opened by addShape. It must stay the last write for this box.
            sb.write("\n</g>");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public static void addShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, String clipID) {
        // Maps alpha 0..255 to opacity 0..1. For example, alpha 255 gives 1.0 and alpha 128 gives
        // about 0.502.
        float opacity = bgcol.getAlpha() / (float) 255;
        float line_opacity = bordercol.getAlpha() / (float) 255;
        addShape(bgcol, bordercol, bounds, sb, clipID, opacity, line_opacity);
    }

    public static void addShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, String clipID, float opacity) {
        addShape(bgcol, bordercol, bounds, sb, clipID, opacity, DiagramToSVG.OPACITY_BORDER);
    }

    public static void addShape(Color bgcol, Color bordercol, Rectangle bounds, Writer sb, String clipID, float opacity, float line_opacity) {
        try {
            sb.write("\n<g ");
            // The fill is written as rgb without alpha. Transparency goes into fill-opacity
            // instead.
            String col = "\"rgb(" + bgcol.getRed() + "," + bgcol.getGreen() + "," + bgcol.getBlue() + ")\"";
            String bordcol = getColor(bordercol);
            // opacities are taken from the colors' alpha values
            opacity = bgcol.getAlpha() / (float) 255;
            line_opacity = bordercol.getAlpha() / (float) 255;
            sb.write(" " + "fill=" + col + " fill-opacity=\"" + opacity + "\" stroke=" + bordcol);
            // The tag is left open with ">". Every caller must write the matching "</g>" after its
            // content.
            String tr = " transform=\"translate(" + bounds.x + "," + bounds.y + ")\" stroke-opacity=\"" + line_opacity +"\" >";
            // A null clipID writes no clip-path attribute.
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

    public static void addRect(Color fgcol, int width, int height, int rx, int ry, Writer sb, float opacity) {
        try {
            // The rectangle is one pixel smaller than the given size, so 100 x 50 gives 99 x 49.
            // It carries no fill or stroke of its own and takes them from the enclosing group.
            String out = "\n<rect x=\"0\" y=\"0\" width=\"" + (width - 1) + "\" height=\"" + (height - 1) + "\" stroke-opacity=\"" + opacity +"\"";
            // Corner radii are written only when at least one is non-zero.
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
        try {
            // Unlike addShape, this writes a complete group that is closed inside the method.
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

    public static void addNote(Color fgcol, int w, int h, Writer sb) {
        try {
            // f is the size of the folded corner, by integer division. A width of 120 gives f =
            // 20, and widths under 6 give f = 0. The outline runs around the body and then back
            // over the fold.
            int f = w / 6;
            String out = "\n<polygon points=\"" + (w - f) + " 0," + (w - f) + " " + f + "," + w + " " + f + " "
                    + w + " " + h + ",0 " + h + ",0 0," + (w - f) + " 0," + w + " " + f + "\"/>";
            sb.write(out);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public static Color getTableBackgroundColor(ContainerObject container, TopView tv) {
        return getBackgroundColor(container, tv, true);
    }

    /**
     * Precedence: the view's own color unless the view uses default colors; then the built-in type
     * colors when dmw_def is set; then the classification type; then the design default for the
     * object kind; finally DEFAULT_BACKGROUND. The later steps need container.getDesign() to be
     * non-null.
     */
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

    public static Color getDMWebDefBGCollor(DesignObject container) {
        String typeID = "";
        if (container instanceof ContainerWithKeyObject) {
            typeID = ((ContainerWithKeyObject) container).getTypeID();
        }
        // A matching type ID takes precedence over the class checks. Other IDs fall through to
        // them. A null result lets the caller continue its lookup chain.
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

    private static ClassificationType getClassificationType(DesignObject container){
        if (container instanceof ContainerWithKeyObject) {
           // Only ContainerWithKeyObject carries a type ID. Every other object yields null.
           return container.getDesign().getDesignLevelSettings().getClassificationTypeByID(((ContainerWithKeyObject) container).getTypeID());
        }
        return null;
    }

    /**
     * Same chain as the background color, but without the built-in type colors. Only TableView is
     * told apart from the "Table" defaults.
     */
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

    /**
     * Unlike getTableForegroundColor, the design default is always looked up under "Table".
     */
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

    public static Color getLineColor(DesignObject container, TopView tv) {
        if (tv != null) {
            if (!tv.useDefaultColor() && tv.getDefaultLineColor() != null) {
                return tv.getForegroundColor();
            }else{
            // Line defaults are first looked up under the container's simple class name. "Type
            // Substitution" or "Relational Foreign Key" serve as fallbacks.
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

    /**
     * The classification type's font is used only while the view uses default colors. Next comes
     * the view's own font object, then the design default for the object type, and finally
     * FONT_ARIAL.
     */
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

    /**
     * Same lookup order as getFont, ending in black when no font object supplies a color.
     */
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
        // Returns the smallest i for which the first i characters are wider than length. An empty
        // text returns 0, and a text whose prefixes all fit returns its full length. With 6 px per
        // character and length 20, prefixes of 0 to 3 characters measure 0, 6, 12 and 18, and i =
        // 4 (24 px) is returned.
        for (int i = 0; i < text.length(); i++) {
            String subStr = text.substring(0, i);
            int s1 = fm.stringWidth(subStr);
            if (s1 > length) {
                return i;
            }
        }
        return text.length();
    }

}
