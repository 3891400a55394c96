package oracle.dbtools.crest.model.design.relational;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Supplier;

import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The columns of all tables of a relational model. The columns belong to their tables; this set
 * is refreshed from them whenever it is read.
 */
public class ColumnSet extends DesignObjectSet {

    /**
     * The supplier is read on every refresh, so tables added later are included.
     */
    private final Supplier<DesignObjectSet> containers;

    public ColumnSet(RelationalDesign designPart) {
        // For plain columns the containers are the model's tables.
        this(designPart, Column.class, designPart::getTableSet);
    }

    /**
     * The set of the elements of the containers (tables or views) of the model.
     */
    protected ColumnSet(RelationalDesign designPart, Class elementType, Supplier<DesignObjectSet> containers) {
        super(designPart);
        this.containers = containers;
        setElementDescriptor(elementType);
    }

    private void refresh() {
        // The set is rebuilt from scratch each time, so columns removed from tables disappear and
        // none appear twice.
        elements.clear();
        for (Iterator it = containers.get().iterator(); it.hasNext();) {
            elements.addAll(((ContainerObject) it.next()).getElementsCollection());
        }
    }

    @Override
    public int size() {
        // Every read refreshes, so each call walks all containers. Calls inside loops add up.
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
