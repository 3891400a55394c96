package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * An arc over foreign keys of one table: exactly one of them applies to a row. A reverse arc is
 * held by the referenced table and covers foreign keys of other tables pointing to it.
 */
public class FKArc extends DesignObject {

    public static final String TYPE_NAME = "FKArc"; //NOT !10n

    /**
     * getFkeys returns this list itself; FKIndexAssociation.remove takes entries out of it.
     */
    private final List<FKIndexAssociation> fkeys = new ArrayList<FKIndexAssociation>();
    private boolean reverse = false;
    private FKContainer table;

    public FKArc(DesignPart designPart) {
        super(designPart);
    }

    public List<FKIndexAssociation> getFkeys() {
        return fkeys;
    }

    public void addFkey(FKIndexAssociation fkey) {
        // Null and duplicate keys are ignored. The back-link lets the foreign key reach its arc.
        if (fkey != null && !fkeys.contains(fkey)) {
            fkeys.add(fkey);
            fkey.setArc(this);
        }
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public FKContainer getTable() {
        return table;
    }

    public void setTable(FKContainer table) {
        this.table = table;
    }


    @Override
    public List<DesignObject> getConnectedObjects() {
        List<DesignObject> list = new ArrayList<DesignObject>();
        // The table is null until setTable or FKContainer.addArc sets it.
        if (table != null) {
            list.add(table);
        }
        for (FKIndexAssociation fk : fkeys) {
            list.add(fk);
        }
        return list;
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "ARC"; //NOT !10n
    }
}
