package oracle.dbtools.crest.model.design.compare;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.relational.Table;

/**
 * Compares two tables (name, schema, comment); DDL generation notes here when it has dropped
 * the table's materialized view, so that it is done once.
 */
public class TableComparator extends PropertiesComparator {

    public static final String SCHEMA = "Schema"; //$NON-NLS-1$

    /**
     * False on a new comparator. compare never resets it, so once set it stays true for this
     * comparator.
     */
    private boolean snapshotDropped = false;

    @Override
    public void compare(ModelIDObject left, ModelIDObject right) {
        super.compare(left, right);
        // Schema and comment are compared only when both sides are tables; otherwise only the
        // superclass name check applies.
        if (left instanceof Table && right instanceof Table) {
            add(SCHEMA, ((Table) left).getSchema(), ((Table) right).getSchema());
            add(COMMENT_IN_RDBMS, left.getCommentInRDBMS(), right.getCommentInRDBMS());
        }
    }

    public boolean isSnapshotDropped() {
        return snapshotDropped;
    }

    public void setSnapshotDropped(boolean snapshotDropped) {
        this.snapshotDropped = snapshotDropped;
    }
}
