package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.EditableFonts;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.logical.Arc;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.relational.FKArc;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.StringDimension;
import oracle.dbtools.crest.swingui.TVConnector;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.swingui.logical.TVRelation;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * Writes diagram parts as SVG markup to a Writer. Every write in these methods catches its
 * IOException and prints or logs it, so callers never see a write failure.
 */
public class DiagramToSVG {    
    public static final String ALLOW_NULL = "";
    TopView tv;
    DesignPartView dpv;
    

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
        if (label.isRelationshipAttributesLabel()) { // Relationship attributes
                int notation = dpv.getNotation();
                addShape(bgcol, bcol, bounds,sb,cid);
                // Notation 1 draws 20 x 20 rounded corners and, further down, leaves out the data
                // type column.
                if (notation == 1) {
                    addRect(fgcol, width, height, 20, 20,sb); // 20 X 20 rounded corners
                }
                else {
                    addRect(fgcol, width, height,sb);
                }
                // This local shadows the static ALLOW_NULL. With notation 1 nullable attributes
                // get "o", otherwise no marker, and mandatory ones always get "*".
                String ALLOW_NULL = "";
                if (notation == 1) ALLOW_NULL="o";
                String longestName;
                // The connector of a relationship-attributes label is cast to TVRelation, so it
                // must be one. A null collection draws the frame with no rows.
                Collection attributes = ((TVRelation)label.getTVConnector()).getRelationshipAttributes();
                longestName = attributes != null ? getLongestName(attributes) : "";
                int nameSize = fm.stringWidth(longestName);
                // Data types start in a column 20 px past the widest name, so all rows align. For
                // example, "KWN" at 30 px and a longest name at 80 px give namePos 33 and dtPos
                // 133. The longest name is chosen by character count, then measured.
                dtPos = 20 + namePos + nameSize;
                if (attributes != null) {
                    Iterator it = attributes.iterator();
                    while (it.hasNext()) {
                        // The baseline moves down before each row, so the first row sits at 8 +
                        // max ascent, not at 5.
                        yCursor += 3 + fm.getMaxAscent();
                        element = (ContainedObjectWithDomain)it.next();
                        // The marker starts one "A" width in, and the name follows after the width
                        // of "*" plus 3. Names therefore line up whether or not a marker is shown.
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
                try {
                // Reached only for relationship-attribute labels. Other labels produce no output
                // from this method.
                sb.write("\n</g>");
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
       
    }
  
    
    private static String getLongestName(Collection elements) {
        // Longest by character count, keeping the first of equal-length names. An empty collection
        // gives "". Every element must be a DesignObject with a non-null name.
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

    private static void addPolygon(Color col, int[] xPts, int[] yPts, int width, Writer sb, boolean fil) {
         String cols = getColor(col);
         String points = "";
         // Points are written as "x,y x,y ...", so yPts needs at least as many entries as xPts.
         for (int i = 0; i < xPts.length; i++) {
            if (i == 0) points = xPts[i]+","+yPts[i];
            else points = points + " " +xPts[i]+","+yPts[i];
        }
        String out;
        // cols is placed right after stroke= and fill= with no quotes added here.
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
    
    private static void addLabelRectangle(Color col, Color filColor, int x, int y, int lineWidth, int width, int height, Writer sb, boolean noBG, boolean noFG) {
        String cols = "none";
        float strokeOpacity = 1.0f;
        float opacity = 1.0f;
        if (!noFG) cols = getColor(col);
         
        String out;
        // noBG suppresses the fill even when filColor is set. noFG keeps the stroke as "none",
        // while col still decides which form is written.
        if (!noBG && filColor != null) {
            String fcols = getColor(filColor);
            // Alpha 0-255 becomes SVG opacity 0-1, so alpha 128 gives about 0.502.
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
            // With neither a fill nor a stroke colour, an empty string is written and nothing
            // appears.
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
        for (Line l : lines) {
            for (Point2D p : l.points) {
                // Points are changed in place. A Point2D held twice is shifted once for each time
                // it appears.
                p.setLocation(p.getX() + dx, p.getY() + dy);
            }
        }
    }

    static Point2D getPoint(TVConnector tv, int i) {
        // i must be within 0 to getActualPoints().size() - 1.
        return (Point2D)tv.getActualPoints().get(i);
    }

    static int getPointsCount(TVConnector tv) {
        return tv.getActualPoints().size();
    }

    // Compute intersection of line with relation path
    // The point where a segment of the given line intersect one of the sides of the
    // relation's rectangle.

    public static Point2D getRelationPoint(Rectangle bounds, Point2D p1, Point2D p2) {
        // Returns null when the segment crosses no side, runs parallel to the side it touches, or
        // meets it exactly at a corner.
        double x, y, width, height,
            px, py, rx, ry, // First line parameters
            qx, qy, sx, sy; // Second line parameters
        x = bounds.getX(); y = bounds.getY(); width = bounds.getWidth(); height = bounds.getHeight();
        Line2D.Double relationLine = new Line2D.Double(p1,p2);
        // Check against left side
        Line2D.Double line = new Line2D.Double(x,y,x,y+height);
        // Sides are tried left, top, right, bottom, and the first one crossed is used. A segment
        // that crosses two sides is resolved to the earlier one in this order.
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
        rx = line.getX2() - px; ry = line.getY2() - py;
        qx = relationLine.getX1(); qy = relationLine.getY1();
        sx = relationLine.getX2() - qx; sy=relationLine.getY2() - qy;
        // Cross product of the two direction vectors. Zero means the relation segment runs
        // parallel to the chosen side, which includes a collinear overlap that intersectsLine
        // still reports as contact.
        double det = sx * ry - sy * rx;
        if (det == 0) {
            // Parallel lines. Assume no intersection
            return null;
        }
        else {
            // z is the position along the chosen side, 0 at its start and 1 at its end. Example:
            // bounds (0,0,100,50), p1 (50,25) and p2 (150,25) hit the right side, so r=(0,50),
            // s=(100,0), det=5000, z=2500/5000=0.5, and the result is (100,25).
            double z = (sx * (qy-py)+sy * (px-qx))/det;
            // An exact 0 or 1 puts the crossing on a corner, which is treated as no connection
            // point.
            if (z==0 || z==1){
               // No collision
               return null;
            } else {
               return new Point2D.Double((double)(px+z*rx),
                                   (double)(py+z*ry));
            }
        }
    }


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
             // The view is inset by 3 px on each side (width - 7, height - 7). Connection points,
             // side tests and drawArc all use this inset rectangle.
             Rectangle bounds = new Rectangle((int)location.x+3,(int)location.y+3, width-7, height-7);
             if (view != null) {
                 // Everything in this group is placed relative to the view's top-left corner,
                 // which is why circle and path coordinates subtract location.
                 sb.write ("\n<g fill=\"none\" stroke-opacity=\"1.0\" stroke=\"rgb(0,0,0)\" transform=\"translate("+location.getX()+","+location.getY()+")\" >");
                 List points = new ArrayList();
                 int j;
                 while (it.hasNext()) {
                     fkey =(DesignObject)it.next();
                     tv = (TVConnector)fkey.getFirstViewForDPV(dpv);
                     if (tv != null && tv.getActualPoints().size() > 0) {
                         p1 = getPoint(tv,0);
                         j = getPointsCount(tv);
                         // Picks the connector end attached to this view. A non-reversed self
                         // reference uses the last segment. Otherwise the start is used when point
                         // 0 lies inside bounds, else the end. p2 is the neighbouring point, so
                         // p1-p2 is the end segment.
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
                         // The end segment can miss the inset rectangle, for example when both of
                         // its points lie inside it. With more than two points, the next segment
                         // inward from the same end is tried once.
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
                             // The -2.0 here and the +1.0 in the call leave the circle argument 1
                             // px up and left of the view-relative point. For example, p=(250,140)
                             // with location (200,100) passes "49.0" and "39.0".
                             x = p.getX()-location.x-2.0;
                             y = p.getY()-location.y-2.0;
                             addCircle(color,1,sb,5,true,String.valueOf(x+1.0),String.valueOf(y+1.0), 2);
                         }
                     }
                 }
                 // An arc joins connection points, so it is drawn only when at least two
                 // connectors met the rectangle. A single point still gets its circle.
                 if (points.size() > 1) {
                     drawArc(view, sb, points, bounds);
                 }
                 // Closes the group opened above. It is written even when no point was found, so
                 // the group may be empty.
                 sb.write( "\n</g>");        
                 
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
     }
    
    private static void processArcs(DesignPartView dpv, Writer sb) {
        Iterator it;
        // Only relational and logical views are handled here, and any other view type writes
        // nothing. Logical arcs never use the reverse flag.
        if (dpv instanceof DPVRelational) {
            RelationalDesign rd =  (RelationalDesign )dpv.getDesignPart();
            it = rd.getArcSet().iterator(); 
            FKArc arc;
            TopView tv;
            while (it.hasNext()) {
                arc = (FKArc)it.next();
                tv = arc.getFirstViewForDPV(dpv);
                if (tv != null) {
                    // A failure in one arc is printed and the loop continues with the next arc.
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
        double x, y, width,height;
        double xCenter, yCenter;
        double dx, dy;
        x = bounds.getX(); y = bounds.getY(); width = bounds.getWidth(); height = bounds.getHeight();
        xCenter = x + width / 2.0 ;
        yCenter = y + height / 2.0 ;
        dx = p.getX() - xCenter;
        dy = p.getY() - yCenter;
        // Screen coordinates grow downward, so negative angles point above the center and positive
        // ones below it.
        double alpha = Math.atan2(dy,dx);
        double pi = Math.PI;
        // t is the angle from the center to the bottom-right corner, and the four diagonals split
        // the plane into sides. For a 100 x 50 rectangle t is about 0.46 rad, so a point straight
        // above the center (alpha = -pi/2) is on the top side.
        double t = Math.atan2(height,width);
        // A point exactly on a diagonal falls to the later side in the order left, top, right,
        // bottom. A left/top tie gives top, and a right/bottom tie gives bottom.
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


    /**
     * Writes one SVG path along the edges of the inset rectangle, from the first to the last point
     * given by getFirstAndLastPoints, with a small hook at each end.
     */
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
        // angleSize rounds each rectangle corner the path passes, and arcSize sizes the hooks at
        // both ends.
        int angleSize = 14;
        int arcSize = 10;
        // x and y are the right and bottom edges of the inset rectangle in view-relative
        // coordinates, and 3 is its left and top edge. For a 100 x 60 view the bounds are 93 x 53,
        // so x=96 and y=56.
        x=bounds.width + 3;
        y=bounds.height + 3;
        try {
             sb.write("\n<path d=\""); // path
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Sides are found with absolute coordinates against bounds, while the path itself uses the
        // view-relative p1x..pny.
        p1Side = getPointSide(bounds,first);
        pnSide = getPointSide(bounds,last);
        // From the first point the path runs clockwise on screen: right side down, bottom
        // leftward, left side up, top rightward. It turns every corner it passes until it reaches
        // the last point's side. Each curveTo repeats the current point as its first control
        // point.
        if (p1Side == 2) {
            // Right entry
            path_moveTo(sb,p1x-arcSize,p1y-arcSize*2);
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
    
}
