package oracle.dbtools.crest.swingui;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.Label;

/**
 * A line between two views of a diagram (a foreign key, a relation, a type substitution). Its
 * course is the edge points set for it; without them it runs straight between the borders of
 * the two views (a line from a view to itself loops round its lower right corner). Labels
 * (model Label objects, drawn by TVLabel views) may be placed at its start, middle and end.
 */
public class TVConnector extends TopView {

    /** Index of the start label in getLabelBoundsFor. */
    public static final int SOURCE_LABEL = 0;
    /** Index of the middle label. */
    public static final int CENTER_LABEL = 1;
    /** Index of the end label. */
    public static final int TARGET_LABEL = 2;

    /**
     * How far, in pixels, a self loop reaches beyond the right and bottom of its view.
     */
    private static final int LOOP = 30;
    private static final int LABEL_WIDTH = 80;
    private static final int LABEL_HEIGHT = 16;

    private TopView sourceView;
    private TopView targetView;
    private final List<Point2D> edgePoints = new ArrayList<Point2D>();
    private Label sourceLabel;
    private Label centerLabel;
    private Label targetLabel;

    public TVConnector(DesignPartView dpv, DesignObject model, TopView sourceView, TopView targetView) {
        super(dpv);
        setModel(model);
        this.sourceView = sourceView;
        this.targetView = targetView;
    }

    @Override
    public Object getLayerConstraint() {
        return RELATION_LAYER;
    }

    @Override
    public boolean isConnection() {
        return true;
    }

    public TopView getSourceView() {
        return sourceView;
    }

    public TopView getTargetView() {
        return targetView;
    }

    public boolean isSelfReference() {
        return sourceView != null && sourceView == targetView;
    }

    /**
     * The points set for the line, from its start to its end; empty while it runs straight.
     */
    protected List<Point2D> edgePoints() {
        return edgePoints;
    }

    /**
     * The course of the line, from the source view to the target view: a new list each call.
     */
    public List getActualPoints() {
        List<Point2D> list = new ArrayList<Point2D>();
        // Set points are used only when there are at least two; a single point is ignored and the
        // line runs straight. Copies are returned, so callers cannot move the line through them.
        if (edgePoints.size() >= 2) {
            for (Point2D p : edgePoints) {
                list.add((Point2D) p.clone());
            }
            return list;
        }
        // Without both ends there is no course, and getBounds then gives an empty rectangle.
        if (sourceView == null || targetView == null) {
            return list;
        }
        Rectangle s = sourceView.getBounds();
        Rectangle t = targetView.getBounds();
        if (isSelfReference()) {
            double right = s.getMaxX();
            double bottom = s.getMaxY();
            // The loop leaves the right side at 3/4 of the height and comes back through the
            // bottom at 3/4 of the width. A 100x40 view at 0,0 gives (100,30), (130,30), (130,70),
            // (75,70), (75,40).
            double cy = s.getY() + s.getHeight() * 0.75;
            double cx = s.getX() + s.getWidth() * 0.75;
            list.add(new Point2D.Double(right, cy));
            list.add(new Point2D.Double(right + LOOP, cy));
            list.add(new Point2D.Double(right + LOOP, bottom + LOOP));
            list.add(new Point2D.Double(cx, bottom + LOOP));
            list.add(new Point2D.Double(cx, bottom));
            return list;
        }
        Point2D sc = new Point2D.Double(s.getCenterX(), s.getCenterY());
        Point2D tc = new Point2D.Double(t.getCenterX(), t.getCenterY());
        // The straight line runs between the points where the line joining the two centres crosses
        // each border.
        list.add(border(s, sc, tc));
        list.add(border(t, tc, sc));
        return list;
    }

    /**
     * Where the line from the centre of r towards the point leaves r.
     */
    static Point2D border(Rectangle r, Point2D center, Point2D towards) {
        double dx = towards.getX() - center.getX();
        double dy = towards.getY() - center.getY();
        // Equal points give no direction, so the centre itself is returned.
        if (dx == 0 && dy == 0) {
            return (Point2D) center.clone();
        }
        double hw = r.getWidth() / 2;
        double hh = r.getHeight() / 2;
        double sx = dx == 0 ? Double.MAX_VALUE : hw / Math.abs(dx);
        double sy = dy == 0 ? Double.MAX_VALUE : hh / Math.abs(dy);
        // The smaller scale picks the side reached first. For a 100x40 box centred at 0,0 and
        // pointing towards (100,10), the scales are 0.5 on x and 2 on y, giving (50,5).
        double scale = Math.min(sx, sy);
        return new Point2D.Double(center.getX() + dx * scale, center.getY() + dy * scale);
    }

    @Override
    public void move(int dx, int dy) {
        // Only set points move; straight lines and self loops are worked out again from their
        // views.
        for (Point2D p : edgePoints) {
            p.setLocation(p.getX() + dx, p.getY() + dy);
        }
    }

    @Override
    public Rectangle getBounds() {
        Rectangle r = null;
        for (Object o : getActualPoints()) {
            Point2D p = (Point2D) o;
            // Coordinates are cut to whole pixels. With no course the result is an empty rectangle
            // at 0,0.
            Rectangle pr = new Rectangle((int) p.getX(), (int) p.getY(), 1, 1);
            r = r == null ? pr : r.union(pr);
        }
        return r == null ? new Rectangle() : r;
    }

    public Label getSourceLabel() {
        return sourceLabel;
    }

    public Label getCenterLabel() {
        return centerLabel;
    }

    public Label getTargetLabel() {
        return targetLabel;
    }

    /**
     * Where a label goes: next to the start (SOURCE_LABEL), the middle (CENTER_LABEL) or the end
     * (TARGET_LABEL) of the line.
     */
    public Rectangle2D getLabelBoundsFor(int index) {
        List points = getActualPoints();
        if (points.isEmpty()) {
            return new Rectangle2D.Double();
        }
        Point2D p;
        if (index == SOURCE_LABEL) {
            p = (Point2D) points.get(0);
        } else if (index == TARGET_LABEL) {
            p = (Point2D) points.get(points.size() - 1);
        } else {
            // With an odd number of points a and b are the same middle point; with an even number
            // p is halfway between the two middle points. Two points give the middle of the line.
            Point2D a = (Point2D) points.get((points.size() - 1) / 2);
            Point2D b = (Point2D) points.get(points.size() / 2);
            p = new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
        }
        // The label box is a fixed 80x16, placed 4 pixels right of and below the point.
        return new Rectangle2D.Double(p.getX() + 4, p.getY() + 4, LABEL_WIDTH, LABEL_HEIGHT);
    }

    @Override
    public void changed(DesignObject object, ObjectChangeEvent event) {
        // Only removal matters here, because the line's course is worked out each time it is asked
        // for.
        if (event != null && event.getType() == ObjectChangeEvent.TYPE_REMOVED && dpv != null) {
            dpv.remove(this);
        }
    }
}
