package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.AbstractView;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.EditableFonts;

/**
 * A view of a relational model, with its column views and query.
 */
public class TableView extends AbstractView implements EditableFonts {

    public static final String TYPE_NAME = "View"; //NOT !10n

    private boolean createOnly = false;

    public TableView(DesignPart designPart) {
        super(designPart);
    }

    /**
     * A new column view at the end.
     */
    public ColumnView createColumnView(String name) {
        ColumnView cv = new ColumnView(getDesignPart());
        cv.setDesign(getDesign());
        addElement(cv);
        // The column view is named only after it is added to this view. The no-argument form
        // passes null for the name.
        cv.setName(name);
        return cv;
    }

    public ColumnView createColumnView() {
        return createColumnView(null);
    }

    /**
     * A new key of the view (views can declare primary and unique keys).
     */
    public Index createIndex() {
        Index index = new Index(getDesignPart());
        index.setDesign(getDesign());
        // Added with addKey, apart from the column views, which are added with addElement.
        addKey(index);
        return index;
    }

    public void setCreateOnly(boolean createOnly) {
        this.createOnly = createOnly;
    }

    @Override
    public String getFCObjectType() {
        // The object type is the same text as the type name, "View".
        return getObjectTypeName();
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        return "V"; //NOT !10n
    }
}
