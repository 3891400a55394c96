/*
 * Holds the views of one relational model, makes new ones bound to the set's design part, and
 * finds a view by schema and name.
 */
package oracle.dbtools.crest.model.design.relational;

import java.util.Iterator;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The views of a relational model.
 */
public class TableViewSet extends DesignObjectSet {

    public TableViewSet(RelationalDesign designPart) {
        super(designPart);
        setElementDescriptor(TableView.class);
    }

    public TableView createTableView(String id) {
        return (TableView) createElement(id);
    }

    @Override
    protected ModelObject createNewElement() {
        return new TableView(getDesignPart());
    }

    public TableView getBySchemaAndName(String schema, String name) {
        for (Iterator it = iterator(); it.hasNext();) {
            TableView view = (TableView) it.next();
            // Names must match exactly, case included. A null or empty schema finds only views
            // without a schema, so getBySchemaAndName("", "V1") skips a V1 in schema HR.
            if (view.getName().equals(name) && TableSet.sameSchema(schema, view.getSchema())) {
                return view;
            }
        }
        return null;
    }
}
