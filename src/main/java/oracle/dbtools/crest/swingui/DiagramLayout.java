/*
 * Gives every view of a diagram that is not a line a new location. arrange gathers the boxes and
 * builds a two-way list of links from the diagram's connectors. It then visits the boxes breadth
 * first, each time starting from the unvisited box with the most links. Finally it fills rows left
 * to right in that visiting order, wrapping at a width derived from the total area of the boxes
 * with their gaps.
 */
package oracle.dbtools.crest.swingui;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.crest.model.design.DesignObject;

/**
 * Arranges the boxes of a new diagram in rows, connected boxes next to each other: starting
 * from the most connected box, each box is followed by the boxes it is linked to (breadth
 * first). Rows are about twice as wide as the arrangement is high. Lines are left straight.
 */
final class DiagramLayout {

    private DiagramLayout() {
    }

    static void arrange(DesignPartView dpv, int gap) {
        List<TopView> boxes = dpv.getTVShapes();
        // Views from the full list that are not lines join the shapes; the contains test keeps a
        // box from being placed twice.
        for (TopView tv : dpv.getTopviewsList()) {
            if (!(tv instanceof TVConnector) && !boxes.contains(tv)) {
                boxes.add(tv);
            }
        }
        if (boxes.isEmpty()) {
            return;
        }
        Map<TopView, List<TopView>> links = new HashMap<TopView, List<TopView>>();
        for (TopView b : boxes) {
            links.put(b, new ArrayList<TopView>());
        }
        for (TopView tv : dpv.getTVConnectors()) {
            TVConnector c = (TVConnector) tv;
            TopView s = c.getSourceView();
            TopView t = c.getTargetView();
            // A line with a missing end, a line from a box to itself, or a line with an end that
            // is not a box adds no link; two lines between one pair count twice.
            if (s != null && t != null && s != t && links.containsKey(s) && links.containsKey(t)) {
                links.get(s).add(t);
                links.get(t).add(s);
            }
        }
        List<TopView> byDegree = new ArrayList<TopView>(boxes);
        // Most links first, and ties are broken by name, so the same diagram always gets the same
        // layout.
        byDegree.sort(Comparator.comparingInt((TopView b) -> -links.get(b).size()).thenComparing(DiagramLayout::name));

        Set<TopView> order = new LinkedHashSet<TopView>();
        for (TopView start : byDegree) {
            if (order.contains(start)) {
                continue;
            }
            Deque<TopView> queue = new ArrayDeque<TopView>();
            queue.add(start);
            order.add(start);
            while (!queue.isEmpty()) {
                TopView b = queue.poll();
                List<TopView> next = new ArrayList<TopView>(links.get(b));
                next.sort(Comparator.comparing(DiagramLayout::name));
                for (TopView n : next) {
                    // add returns false for a box already ordered, so each box is queued once.
                    if (order.add(n)) {
                        queue.add(n);
                    }
                }
            }
        }

        double area = 0;
        int widest = 0;
        for (TopView b : order) {
            Dimension d = b.getSize();
            area += (double) (d.width + gap) * (d.height + gap);
            widest = Math.max(widest, d.width + gap);
        }
        // Example: twelve 100x50 boxes with gap 20 give area 12*120*70 = 100800, and sqrt(302400)
        // = 549, so a row holds four boxes (x = 10, 130, 250, 370); the fifth would end at 590.
        int rowWidth = Math.max(widest, (int) Math.sqrt(area * 3));

        int x = gap / 2;
        int y = gap / 2;
        int rowHeight = 0;
        for (TopView b : order) {
            Dimension d = b.getSize();
            // x > gap/2 means the row already holds a box, so a box is never wrapped onto an empty
            // row.
            if (x > gap / 2 && x + d.width > rowWidth) {
                x = gap / 2;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            b.setLocation(new Point(x, y));
            x += d.width + gap;
            rowHeight = Math.max(rowHeight, d.height);
        }
    }

    private static String name(TopView tv) {
        DesignObject m = tv.getModel();
        return m == null || m.getName() == null ? "" : m.getName(); //$NON-NLS-1$
    }
}
