package oracle.dbtools.crest.model.design.relational;

import java.util.Collection;
import java.util.Iterator;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The column views of all views of a relational model. The columns belong to their views; this set
 * is refreshed from them whenever it is read.
 */
public class ColumnViewSet extends DesignObjectSet {

    private final RelationalDesign relationalDesign;

    public ColumnViewSet(RelationalDesign designPart) {
        super(designPart);
        this.relationalDesign = designPart;
        setElementDescriptor(ColumnView.class);
    }

    private void refresh() {
        elements.clear();
        for (Iterator it = relationalDesign.getTableViewSet().iterator(); it.hasNext();) {
            elements.addAll(((TableView) it.next()).getElementsCollection());
        }
    }

    @Override
    public int size() {
        refresh();
        return super.size();
    }

    @Override
    public Iterator iterator() {
        refresh();
        return super.iterator();
    }

    @Override
    public Object[] toArray() {
        refresh();
        return super.toArray();
    }

    @Override
    public DesignObject getObjectByID(String id) {
        refresh();
        return super.getObjectByID(id);
    }

    @Override
    public void addAllElementsTo(Collection collection) {
        refresh();
        super.addAllElementsTo(collection);
    }
}
