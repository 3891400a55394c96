package oracle.dbtools.crest.model.design.relational;

/**
 * The column views of all views of a relational model. The columns belong to their views; this set
 * is refreshed from them whenever it is read.
 */
public class ColumnViewSet extends ColumnSet {

    public ColumnViewSet(RelationalDesign designPart) {
        // This refreshes the same way as ColumnSet, but over the model's views and ColumnView
        // elements.
        super(designPart, ColumnView.class, designPart::getTableViewSet);
    }
}
