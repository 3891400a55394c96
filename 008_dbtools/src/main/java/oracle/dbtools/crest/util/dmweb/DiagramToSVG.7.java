package oracle.dbtools.crest.util.dmweb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.AbstractView;
import oracle.dbtools.crest.model.design.ConnectionInterface;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.Note;
import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TVConnector;
import oracle.dbtools.crest.swingui.TVLabel;
import oracle.dbtools.crest.swingui.TVNote;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.util.logging.Logger;

@SuppressWarnings("unchecked")
public class DiagramToSVG {

    Table table;
    TopView tv;
    Graphics2D g;

    // picks the two points (ordered by angle around the bounds centre) that span at most 180 degrees
    private static Line2D getFirstAndLastPoints(List points, Rectangle bounds) {
        // Points are keyed by angle, so two points at the same angle keep only the last one. The
        // key list below comes out in ascending angle order. Every element must be a
        // Point2D.Double or the cast fails.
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

        // An empty list throws on list.get(-1). A single point gives a zero-length line.
        int f = 0;
        int l = list.size() - 1;

        // initial positions
        Double fd = (Double)list.get(f);
        Double ld = (Double)list.get(l);

        double d1 = fd;
        double d2 = ld;

        // The window [f, l] rotates one step per pass, with l just behind f cyclically, so d2 is
        // lifted by w to compare it across the 360 wrap. Each time f wraps, w drops by one, which
        // narrows every span on the next round, so the loop ends. Example: angles 10, 100 and 350
        // give a span of 340. The next pass gives 10+361-100 = 271. The pass after gives
        // 100+361-350 = 111, so the result runs from the point at 350 to the point at 100.
        int w = 361;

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

    /**
     * Angle of p around the centre of bounds, in [0, 360). atan2 gives (-180, 180], so negatives
     * get 360 added: a point straight above the centre (dy < 0 in screen coordinates) gives -90,
     * returned as 270.
     */
    private static double getDegree(Point2D p, Rectangle bounds) {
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

    /**
     * An IOException is ignored, so a failed write silently drops the command.
     */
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

    public static String getSVGForDiagram(DesignPartView dpv, boolean createLinks, String id_suffix, boolean dmwebdef, List<Line> lines) {
        // Runs before the empty check, so ids are set even when "" is returned.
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
        // Shifts the content so its top-left lands at (5,5). The cast truncates toward zero:
        // bounds at x=120.7 give dx=5-120=-115, putting the left edge at 5.7.
        dx = 5 - (int)dim.getX();
        dy = 5 - (int)dim.getY();

        if(move) {
            // This moves the view itself, and nothing here moves it back, so the view stays
            // shifted after the call.
            dpv.move(dx, dy);
        }

        // Width and height grow by 5 only, so the shifted content ends right at the right and
        // bottom edges.
        addSVGOpenTag(sw, (int)(dim.getWidth()+5), (int)(dim.getHeight()+5), dmwebdef);
        addDefs(sw, dpv);
        // Connectors are written before shapes, so tables, views and notes paint over the line
        // ends.
        processTVConnectors(dpv, sw, true, dx, dy);
        if (lines!=null && lines.size()>0) {
            // Extra lines get the same shift as the diagram so they stay aligned with it.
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


    public static String getSVGThumbnailFromModel(DiagramThumbnailModel dm, String id, Rectangle2D dim) {
        return getSVGThumbnailFromModel(dm, id, dim, true, true); // default to dm web definitions, with symbols
    }

    public static String getSVGThumbnailFromModel(DiagramThumbnailModel dm, String id, Rectangle2D dim, boolean asSymbol, boolean dmwdef) {
        StringWriter sw = new StringWriter();

        dm.setClipID();

        Rectangle2D r = dm.getBounds();
        if (r==null) {  // empty diagram
            return "";
        }
        // dim is an out-parameter and must not be null. It receives the model bounds before the
        // shift, so callers see the unshifted position.
        dim.setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        // move the diagram close to 0,0 (with a margin of 5) for SVG to work...
        int dx = 0;
        int dy = 0;

        boolean move = true;
        dx = 5 - (int)dim.getX();
        dy = 5 - (int)dim.getY();

        if(move) {
            // Moves the model's own shapes and lines.
            dm.move(dx, dy);
        }

        if(asSymbol) {
            addSVGAndSymbolOpenTags(id, (int)(dim.getWidth()+5), (int)(dim.getHeight()+5), sw, dmwdef);
        } else {
            addSVGOpenTags(id, (int)(dim.getWidth()+5), (int)(dim.getHeight()+5), sw, dmwdef);
        }

        addThumbnailDefs(sw, dm);
        // Lines are written before shapes, so shapes draw on top.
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
        boolean processed = false;
        Graphics2D graphics = (Graphics2D)DesignPartView.getGraphics();
        try {
            Iterator it = null;
            // Only relational and logical views are handled. Any other type leaves it null, the
            // loop throws, and the catch logs it and returns false.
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

                // Logical diagrams in notation 1 use the Barker entity layout, and everything else
                // uses the table layout.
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
            // Notes come last, so they paint above tables and views. They do not set processed.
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
        boolean processed = false;
        try {
            Graphics2D g = (Graphics2D)DesignPartView.getGraphics();

            Iterator it = dpv.getTVConnectors().iterator();


            for (; it.hasNext();) {
                TVConnector tv = (TVConnector) it.next();

                ConnectionInterface ci =(ConnectionInterface) tv.getModel();

                DesignObject so = ci.getSourceObject();
                DesignObject to = ci.getTargetObject();

                // Connectors missing either end are skipped without output.
                if (so != null && to != null) {
                    DesignObject co = (DesignObject) tv.getModel();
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
                    	// Relations touching a hierarchical entity type produce nothing, labels
                    	// included.
                    	if (cr.getSourceEntity().isHierarchicalEntityType() || cr.getTargetEntity().isHierarchicalEntityType()) {
                    		continue;
                    	}
                        // Relations with no computed points produce nothing.
                        if(tv.getActualPoints().size() > 0) {
                            DiagramToSVG.generateRelationShip((Relation)co, tv, sb, g);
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

    public static boolean processShapes(DiagramThumbnailModel dm, Writer sb, boolean dmwdef) {
        boolean processed = false;
        Graphics2D graphics = (Graphics2D)DesignPartView.getGraphics();
        try {
            // A failure in one shape logs and stops the remaining shapes.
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


    public static boolean processLines(List<Line> lines, Writer sb) {
        boolean processed = false;
        try {
            // A failure in one line logs and stops the remaining lines.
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

    public static void generateFK(FKIndexAssociation fk, TVConnector tv, Writer sb, Graphics2D g) {
    	Color fgcol = getLineColor(fk, tv);
        int width = tv.getLineWidth();
        addSVGstartForLine(sb);
        List list = tv.getActualPoints();
        addPath(list, !fk.isMandatory(), fgcol, width, sb);
        addLineBegin(list, fgcol, width, sb, true, fk.isTransferable());

        int type = getLineEndType(fk);
        // Needs at least two points, and the last two give the direction of the end decoration. A
        // non-mandatory key is drawn dashed.
        int s = list.size();
        Point2D src= (Point2D)list.get(s-2);
        Point2D dst = (Point2D)list.get(s-1);
        addLineEnd(list, fgcol, width, sb, type, fk.isTransferable(), !fk.isMandatory(), src, dst);
        addSVGElementCloseTag(sb);
    }

    public static void generateRelationShip(Relation rel, TVConnector tv, Writer sb, Graphics2D g) {

        DesignPartView dpv = tv.getDesignPartView();
        int not = dpv.getNotation();

        Color fgcol = getLineColor(rel, tv);
        int width = tv.getLineWidth();
        addSVGstartForLine(sb);
        int borderWidth =1;
        List list = tv.getActualPoints();
        // Notation 1 dashes each optional end, and when only one end is optional the line is split
        // into a dashed part and a solid part. Notation 2 dashes non-identifying relations. Any
        // other notation draws solid.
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

        // Points are truncated to integer coordinates for the arithmetic. Example: src (0,0) and
        // dst (100,0) give d=100, ax=-4, ay=0, cx=96, cy=-2, and the line end moves back to
        // (96,0).
        Point2D src = new Point((int)srci.getX(), (int)srci.getY());
        Point2D dst = new Point((int)dsti.getX(), (int)dsti.getY());
        int d = (int) Math.max(1, dst.distance(src)); // avoid division by zero later
        double ax = -(size * (dst.getX() - src.getX()) / d);
        double ay = -(size * (dst.getY() - src.getY()) / d);
        String cx = String.valueOf((float)(dst.getX() + ax/2-size/2));
        String cy = String.valueOf((float)(dst.getY() + ay/2-size/2));
        dst.setLocation(dsti.getX()+ax, dsti.getY()+ay);
        // Writes the shortened end into the list from getActualPoints before the path is built
        // from it.
        list.set(s-1, dst);
        addPath(list, false, fgcol, width, sb);
        addLineBegin(list, fgcol, borderWidth, sb, false, true);
        int type = 5;
        addCircle(fgcol, width, sb, type, false, cx, cy, size);
        addSVGElementCloseTag(sb);
    }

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

        // Each label is tried on its own, so a failure in one still lets the others be written.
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

    private static Rectangle moveLocation(Rectangle2D r, int dx, int dy) {
        // getBounds gives the smallest enclosing integer rectangle, which is then shifted by dx,
        // dy.
        Rectangle bounds = r.getBounds();
        return new Rectangle(bounds.x+dx, bounds.y+dy, bounds.width, bounds.height);
    }

    /**
     * Returns the part drawn dashed. If both ends are optional, the source branch wins. Two points
     * are split at the midpoint: (0,0)-(10,4) gives (0,0)-(5,2) when the source is optional. With
     * bends, only the first or last segment is dashed. Fewer than two points give an empty list.
     */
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


    /**
     * Returns the rest of the line: the other half of a two-point line, or all points but the
     * first (source optional) or the last (target optional).
     */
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
}
