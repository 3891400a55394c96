package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.ModelObject;

/**
 * A valid time period of a table (temporal validity): its name and the start and end columns.
 */
public class ValidTimeDimension extends ModelObject {

    /**
     * Fixed for the life of the dimension; only the columns can change.
     */
    private final Table table;
    private Column startTimeColumn;
    private Column endTimeColumn;

    public ValidTimeDimension(Table table) {
        this.table = table;
        // A null table is allowed, and then the design is left unset.
        if (table != null) {
            setDesign(table.getDesign());
        }
    }

    public Table getTable() {
        return table;
    }

    public void setStartTimeColumn(Column startTimeColumn) {
        this.startTimeColumn = startTimeColumn;
    }

    public void setEndTimeColumn(Column endTimeColumn) {
        this.endTimeColumn = endTimeColumn;
    }
}
