package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.swingui.StringDimension;
import oracle.dbtools.crest.util.logging.Logger;

public class DiagramToSVG {
    public static Font FONT_ARIAL = new Font("Arial", 0, 10);
    public static String CSS_CLASS_TABLE_NAME = "t_name";
    public static String SHAPE_TYPE_VIEW = "view";
    public static String SHAPE_TYPE_NOTE = "note";

    public static void generateShape(Shape shape, Writer sb, Graphics2D g, boolean dmwebdef) {

        Color bgcol = shape.bgCol;
        Color fgcol = shape.fgCol;
        // The border uses the foreground colour.
        Color bcol = shape.fgCol;

        // Colour alpha (0 to 255) becomes SVG opacity (0 to 1); for example, alpha 128 gives about
        // 0.502.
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
        // When both schema and name are null, this leaves an empty title, so wrapping and
        // measuring still work. When only name is null, the title reads "schema.null".
        if (longName == null) longName = "";

        String cid = getClipPathID(shape);

        // A positive vnum is appended as ":n", for example "HR.EMP:2".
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
        if (shape.type == DiagramToSVG.SHAPE_TYPE_NOTE) {
            Color tcolor = shape.textColor;
            if (tcolor==null) tcolor= Color.BLACK;
            String text = shape.text;
            // The separator is chosen by what the text contains: CRLF first, then the platform
            // separator, then plain LF. It is later used as a regex in replaceAll and split, which
            // works because these separators hold no regex metacharacters.
            String lt = "\r\n";
            if  (text.indexOf(lt)==-1){
                lt = System.getProperty("line.separator");
                if  (text.indexOf(lt)==-1){
                    lt = "\n";
                }
            }
            xCursor =6;
            float fsize = shape.textFontSize;
            Font titleFont = FONT_ARIAL.deriveFont(fsize);
            StringDimension fm = DiagramToSVG.getStringDimension(titleFont);
            int colTextHeight = fm.getHeight();
            // The first baseline is placed one font size down, so the first line's glyphs stay
            // inside the shape.
            yCursor = (int)fsize;
            // The wrap width leaves a 6-pixel left inset plus a small right margin.
            String[] splitText = wrapText(text, getMaxChars(text, fm, width-10));
            for (int t=0;t<splitText.length;t++) {
                String text1 = splitText[t];
                // Doubling the separator into separator, space, separator turns each blank line
                // into a one-space line. String.split drops trailing empty strings, so without
                // this a trailing blank line would vanish and would not advance yCursor.
                text1=  text1.replaceAll(lt+lt, lt+" "+lt);
                String[] wrt = text1.split(lt);
                for (int k=0;k<wrt.length;k++){
                    addTextWithStyle(wrt[k], xCursor, yCursor, tcolor, sb, titleFont, false, null, null,"Arial");
                    yCursor += colTextHeight;
                }
            }
        }
        if (shape.type != DiagramToSVG.SHAPE_TYPE_NOTE) {
            Font titleFont = FONT_ARIAL;
            StringDimension fm = getStringDimension(titleFont);
            int colTextHeight = fm.getHeight();
            // The baseline is the larger of the line height and the font size, so the title is not
            // clipped at the top.
            yCursor = Math.max(colTextHeight, titleFont.getSize());
            // The title is centred but never starts left of titlePosition. For example, width 200
            // and text width 60 give x 70, while width 100 and text width 90 give 5, which is
            // raised to 20.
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
            // After the loop yCursor is one line past the last baseline. Stepping back and adding
            // 3 plus the border width puts the separator 4 pixels below the last title line.
            yCursor-=colTextHeight;
            yCursor +=3+borderWidth;

                addLine(0, yCursor, width-2, yCursor, bcol, sb, fgopacity);

        }

        try {
            // This closes the group element for this shape. Both the note path and the titled path
            // reach this write.
            sb.write("\n</g>");
        } catch (IOException e) {
            Logger.error(e);
        }

    }


    private static void addLineBegin(List points, Color col, int width, Writer sb) {
        addLineBegin(points, col, width, sb, true, true);
    }

    private static void addLineBegin(List points, Color col, int width, Writer sb, boolean fil, boolean transferable) {
        // The mark is drawn at the first point, pointing from the second point toward it. The list
        // must hold at least two Point2D entries.
        Point2D src = (Point2D) points.get(1);
        Point2D dst = (Point2D) points.get(0);

        String path = createEndPath(8, 2, src, dst, transferable);
        String cols = getColor(col);
        float opacity = (float) col.getAlpha()/255f;
        String out;
        if (fil) {
           // The colour string is inserted without added quotes, so it has to carry its own. Only
           // the filled form sets the stroke and fill opacity.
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

    /**
     * This maps cardinality and delete rule to a line-end code for addLineEnd. A null or
     * unrecognised delete rule fails every equalsIgnoreCase test and falls to the NO ACTION
     * branch, which gives 8 or 17.
     */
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

    private static void addLineEnd(List points, Color col, int width, Writer sb, int type, boolean transferable, boolean optional, Point2D src, Point2D dst) {
        float opacity = (float) col.getAlpha()/255f;

        // Types 14 and 2 both draw the size-8 triangle with style 2. Type 14 then adds a cross bar
        // at 1.9 times the offset.
        if (type == 14 || type == 2) {
            String path = createEndPath(8, 2, src, dst, transferable);
            String cols = getColor(col);
            String out = "";
            // An optional end is drawn hollow (white fill), and a mandatory end is filled with the
            // line colour.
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
            // The text before "---" is path data and the text after it is circle attributes. Style
            // 5 returns only the circle part, so parts[0] is empty and no path element is written.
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
                    // The circle is filled with the line colour unless the end is optional, in
                    // which case it is filled white. Type 20 always gets an unfilled circle.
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

    private static void addCircle(Color col, int width, Writer sb, int type, boolean fil, String cx, String cy, int size) {
        // Only type 5 writes anything; any other type is ignored.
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

    private static String getIdentityLinedPath(int size, int style, Point2D srci, Point2D dsti) {
        String res = "";
        // Coordinates are truncated to whole pixels before any geometry, so fractional endpoints
        // never reach the output.
        Point2D src = new Point((int)srci.getX(), (int)srci.getY());
        Point2D dst = new Point((int)dsti.getX(), (int)dsti.getY());
        // Ends that differ by exactly one pixel in x or y are snapped to the same coordinate, so a
        // nearly straight connector gets a straight end mark.
        if (src.getX()==dst.getX()-1 || src.getX()==dst.getX()+1){
            dst.setLocation(src.getX(), dst.getY());
        }
        if (src.getY()==dst.getY()-1 || src.getY() == dst.getY()+1){
            dst.setLocation(dst.getX(),    src.getY());
        }
        int ax;
        int ay;
        // Clamping to at least 1 avoids dividing by zero when both ends coincide. In that case ax
        // and ay are 0 and every mark collapses onto dst.
        int d = (int)Math.max(1, dst.distance(src));
        // ax, ay is the vector from dst back toward src, scaled to length size and truncated to
        // int after the division. (ay, -ax) is its perpendicular. For example, with size 6, src
        // (0,0) and dst (30,40): d is 50, ax is -3 (from -3.6) and ay is -4 (from -4.8).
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
        String res = "";
        Point2D src = new Point((int)srci.getX(), (int)srci.getY());
        Point2D dst = new Point((int)dsti.getX(), (int)dsti.getY());
        // This is the same one-pixel snapping as in getIdentityLinedPath. Both methods must stay
        // in step so that marks drawn for the same end line up.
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

        // This builds a triangle with its tip at dst and its base corners at dst+a plus or minus
        // half the perpendicular. ay/2 and ax/2 are integer divisions. For example, with size 8,
        // src (0,0) and dst (100,0) it gives "100 0 92 4 92 -4".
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

            // This draws a crow's foot: from one side of dst, to 2a along the line, then to the
            // other side.
            res = "M" + (dst.getX() + ay) + " " + (dst.getY() - ax);
            res += " L"+(dst.getX() + ax * 2) + " " + (dst.getY() + ay * 2);
            res += " L"+(dst.getX() - ay) + " " + (dst.getY() + ax);
            float offset = 2.1f;
            if (style == 17) {
                res += " M"+(dst.getX() + ax * offset + ay)+ " " +(dst.getY() + ay * offset - ax);
                res += " L"+(dst.getX() + ax * offset - ay)+ " " +(dst.getY() + ay * offset + ax);
            }
            // When the end is not transferable, a small diamond is appended beyond the mark,
            // starting 3a from dst.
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
            res += " L"+(dst.getX() + ax * 2) + " " + (dst.getY() + ay * 2);
            res += " L"+(dst.getX() - ay) + " " + (dst.getY() + ax);
            // The circle radius is 0.9 times size and its centre sits 3.5a back from dst, behind
            // the foot.
            float wh = (float) ((float)size*0.9);
            res +="--- cx=\""+ (dst.getX() + ax * 3.5)+"\" cy=\""+(dst.getY() + ay * 3.5)+"\" r=\""+wh+"\"";
        } else if (style == 15){
            float offset = 1.9f;
            res += " M"+(dst.getX() + ax * offset + ay/1.5)+ " " +(dst.getY() + ay * offset - ax/1.5);
            res += " L"+(dst.getX() + ax * offset - ay/1.5)+ " " +(dst.getY() + ay * offset + ax/1.5);

            float wh = (float) ((float)size*0.7);
            res +="--- cx=\""+ (dst.getX() + ax/2)+"\" cy=\""+(dst.getY() + ay/2)+"\" r=\""+wh+"\"";
        } else if (style == 21 ) {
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
            // The circle's radius is 0.7 times size and its centre is half of a back from dst.
            float wh  = (float)((float)size*0.7);
            res +="--- cx=\""+ (dst.getX() + ax/2)+"\" cy=\""+(dst.getY() + ay/2)+"\" r=\""+wh+"\"";
        } else if (style == 0 || style == 7 ||style == 8 || style == 18) {
            // Style 0 produces an empty string, so the caller writes no element.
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

    /**
     * This delegates with a null final argument.
     */
    private static void addPath(List points, boolean dashed, Color col, boolean fill, int width, Writer sb) {
        addPath(points,dashed,col,fill,width,sb,null);
    }

}
