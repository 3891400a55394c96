package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DiagramProcessor;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.StringDimension;
import oracle.dbtools.crest.swingui.TVConnector;
import oracle.dbtools.crest.swingui.TVLabel;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.util.logging.Logger;

public class DiagramToSVG {
    public static float OPACITY_TABLE_BGR = 0.2f;
    public static float OPACITY_ICON = 1.0f;
    public static float OPACITY_FK_LINE = 0.4f;
    public static float OPACITY_BORDER = 0.1f;
    public static Color COLOR_BLACK = Color.decode("#000000");
    public static String FK_SYM_SVG = DiagramToSVG.FK_SYM_OPEN_SVG + "\n<g>\n" + FK_PATH + "\n</g>\n" + "</svg>";
    public static String PK_SYM_SVG = DiagramToSVG.PK_SYM_OPEN_SVG + "\n<g>\n" + PK_PATH + "\n</g>\n" + "</svg>";
    public static String UK_SYM_SVG = DiagramToSVG.UK_SYM_OPEN_SVG + "\n<g>\n" + UK_PATH + "\n</g>\n" + "</svg>";
    public static String SHAPE_TYPE_TABLE = "table";
    public static String SHAPE_TYPE_VIEW = "view";
    public static String SHAPE_TYPE_NOTE = "note";
    /**
     * Builds one SVG path from the points in order, as "M x0 y0 L x1 y1 ...". Coordinates are cut
     * to int, so (10.7, 3.2) is written as "10 3".
     */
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
        // A dashed line with no dash array of its own gets the same "8,8" pattern that Line uses
        // by default.
        if (dashed) {
            if (dashArray != null && !dashArray.isEmpty()) {
                dash = " stroke-dasharray=\"" + dashArray + "\"";
            } else {
                dash = " stroke-dasharray=\"8,8\"";
            }
        }
        dash = dash + " stroke-width=\"" + width + "\"";
        String scol = getColor(col);
        // Stroke opacity comes from the colour's alpha. Alpha 102 gives 0.4, alpha 255 gives 1.0.
        float opacity = col.getAlpha() / 255.0f;
        String path = "";
        // With fill set, no fill attribute is written, so the SVG default fill applies. Otherwise
        // fill is turned off and only the stroke shows.
        if (fill) {
            path = "\n<path stroke-opacity=\"" + opacity + "\" stroke=" + scol + dash + " d=\"" + d + "\" />";
        } else {
            path = "\n<path stroke-opacity=\"" + opacity + "\" stroke=" + scol + " fill=\"none\" " + dash + " d=\"" + d + "\" />";
        }
        // Write failures are logged and dropped, so the caller is not told the output may be
        // incomplete. The other writers in this class do the same.
        try {
            sb.write(path);
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    public static class DiagramThumbnailModel {
        public List<Shape> shapes = new ArrayList();
        public List<Line> lines = new ArrayList();
        public List<DiagramProcessor.JoinsHolder> joins = new ArrayList();
        
        /**
         * Union of all shape bounds and line bounds. Returns null when no shape has bounds and
         * there are no lines.
         */
        public Rectangle2D getBounds() {
            Rectangle2D ret = null;
            if (shapes.size() > 0) {
                for (Iterator it = shapes.iterator(); it.hasNext();) {
                    Shape tv = (Shape) it.next();
                    Rectangle2D tmp = null;
                    tmp = tv.bounds;
                    // Copies the first bounds, because union writes into ret and must not change
                    // the shape's own rectangle.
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
         * Shifts the whole model in place. Shape bounds and line points are changed directly, so
         * copies made earlier of these objects move too.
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
         * Gives shapes clip ids 1..n in list order. Call this again after shapes are added or
         * reordered, before the clip paths are written, or ids can repeat.
         */
        public void setClipID() {
            int i = 0;
            for (Shape shape : this.shapes) {
                shape.clipID = ++i;
            }
        }
    }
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
         * Smallest box around all points, with fractions cut to int. A line with no points reports
         * a 1x1 box at (1,1), never null.
         */
        public Rectangle getBounds() {
            if (points.size() > 0) {
                boolean first = true;
                double xmin = 0, ymin = 0, xmax = 0, ymax = 0;
                double x, y;
                for (Iterator it = points.iterator(); it.hasNext();) {
                    Point2D p = (Point2D) it.next();
                    // The first point sets both min and max. After that a coordinate can only be
                    // below the min or above the max, so else-if is enough.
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
         * Two lines are equal when width, point count, points in order and the source, target and
         * view ids match. Ids and name are compared ignoring case. Colour is compared only when
         * the other line has one.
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
                Point2D p = (Point2D) points.get(i);
                Point2D lp = (Point2D) l.points.get(i);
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
         * A table or view id is "schema.name.viewID", or "name.viewID" when there is no schema,
         * e.g. "s.t.7" or "t.7". Notes are identified by viewID alone.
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
         * Type, id (ignoring case) and bounds must match. Colours, note text and text colour are
         * compared only when the other shape sets them.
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
    TopView tv;
    public static class ColorUtil {
        /**
         * The mask and shift read one byte of a packed ARGB int. For 0x80336699, red is 0x33,
         * green 0x66, blue 0x99, and alpha is 0x80 (128).
         */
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
            // Unsigned shift, so alpha stays in 0..255 even when the sign bit is set.
            return (color & 0xFF000000) >>> 24;
        }
        public static int getIntColorNoAlpha(int color) {
            return color & 0xFFFFFF;
        }
        public static int getIntColorWithAlpha(int color, int alpha) {
            return (alpha << 24) | (color & 0xFFFFFF);
        }
        public static Color getColor(int color, int alpha) {
            return new Color(getRed(color), getGreen(color), getBlue(color), alpha);
        }
        /**
         * A colour with an alpha byte gives an 8-digit hex string, and its first two digits are
         * dropped. For example, 0xFF336699 becomes "ff336699", then "#336699".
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
    
    /**
     * Web defaults: containers get a translucent background and a faint black border, FK
     * associations a half-faint black line. The alphas come from the opacity constants: 0.2 gives
     * 51, 0.1 gives 25 (25.5 cut down) and 0.4 gives 102.
     */
    public static void setDMWebDefForTV(TopView tv) {
        tv.setUseDefaultColor(false);
        tv.setUseCustomFormat(true);
        DesignObject dob = tv.getModel();
        if (dob instanceof ContainerObject) {
            Color col = getDMWebDefBGCollor((ContainerObject) dob);
            tv.setBackgroundColor(ColorUtil.getColor(col.getRGB(), (int) (255 * OPACITY_TABLE_BGR)));
            Color fcol = ColorUtil.getColor(COLOR_BLACK.getRGB(), (int) (255 * OPACITY_BORDER));
            tv.setForegroundColor(fcol);
        } else if (dob instanceof FKIndexAssociation) {
            Color col = ColorUtil.getColor(COLOR_BLACK.getRGB(), (int) (255 * OPACITY_FK_LINE));
            tv.setBackgroundColor(col);
            tv.setForegroundColor(col);
        }
    }

    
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

    private static String getColor(Color bgcol) {
        String col = "\"rgb("+bgcol.getRed()+","+bgcol.getGreen()+","+bgcol.getBlue()+")\"";
        return col;
    }
    private static void addSVGOpenTag(Writer sb, int width, int height, boolean dmwdef) {
        try {
            // The root stroke-opacity is inherited by child elements that set none of their own.
            // Paths from addPath always set their own.
            sb
                .write("\n<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"  width=\"" + width + "\" height=\"" + height + "\" stroke-opacity=\""+OPACITY_FK_LINE+"\">");
            if (dmwdef) {
                sb.write("\n" + STYLE);
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    private static void addSVGAndSymbolOpenTags(String id, int width, int height, Writer sb, boolean dmwdef) {
        try {
            // The wrapper is 0x0 so it takes no space on the page. The symbol inside is only drawn
            // where a <use> refers to its id.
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

    /**
     * One defs block holds the FK, PK and UK symbols and the clip paths. addUseOfDef refers to
     * these by "#" + id.
     */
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
    private static void addThumbnailDefs(Writer sb, DiagramThumbnailModel dm) {
        try {
            sb.write("\n<defs id=\"dmw_defs\" >");
            addClipPathDefs(sb, dm);
            sb.write("\n</defs>");
        } catch (IOException e) {
            Logger.error(e);
        }
    }
    private static void addClipPathDefs(Writer sb, DiagramThumbnailModel dm) {
        try {
            for (Iterator it = dm.shapes.iterator(); it.hasNext();) {
                Shape tv = (Shape) it.next();
                Rectangle r = tv.bounds;
                if (r != null) {
                    String id = getClipPathID(tv);
                    // Each clip rect starts at the origin with the shape's size, so it clips
                    // content placed in the shape's own coordinates. Shapes without bounds get no
                    // clip path.
                    sb.write("\n<clipPath clipPathUnits=\"userSpaceOnUse\" id=\"" + id + "\">");
                    sb.write("\n<rect x=\"0\" y=\"0\" width=\"" + r.width + "\" height=\"" + r.height + "\" />");
                    sb.write("\n</clipPath>");
                }
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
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
                            // The "_C" suffix keeps a connector's centre-label clip id apart from
                            // the clip ids of shapes.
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
        // Icons are drawn fully opaque unless the caller passes another opacity.
        addUseOfDef(id, x, y, width, height, sb, OPACITY_ICON);
    }
    private static void addUseOfDef(String id, int x, int y, int width, int height, Writer sb, float lineOpacity) {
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
        // Only ModelIDObjects take a number. Other top-level objects are skipped without using
        // one, so the numbers stay 1, 2, 3 ... with no gaps.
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
    /**
     * Id is "clipPath" + numID + "_" + view number, e.g. numID 5 in view 2 gives "clipPath5_2". It
     * is unique only after initNumIDs has numbered the model objects.
     */
    static String getClipPathID(TopView tv) {
        String res = "clipPath";
        int num = tv.getModel().getNumID();
        int vnum = tv.getViewNumber();
        return res + num + "_" + vnum;
    }
    /**
     * Thumbnail form "clipPath_" + clipID, e.g. "clipPath_3". A digit never directly follows
     * "clipPath" here, so it cannot clash with the TopView form. It depends on setClipID having
     * run.
     */
    static String getClipPathID(Shape tv) {
        String res = "clipPath";
        return res + "_" + tv.clipID;
    }

    public static StringDimension getStringDimension(Font font) {
        return new StringDimension(font);
    }
}
