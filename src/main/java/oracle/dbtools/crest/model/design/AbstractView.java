package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.design.relational.FKContainer;

/**
 * A view of a relational or logical model: elements defined over other containers, or by a
 * query.
 */
public abstract class AbstractView extends FKContainer {

    private final List<ContainerHolder> usedContainers = new ArrayList<ContainerHolder>();
    /**
     * Both lists are handed out as they are, so callers change the view's own lists in place.
     */
    private final List usedTablesAndViews = new ArrayList();
    private boolean incorrectSQL = false;

    public AbstractView(DesignPart designPart) {
        super(designPart);
    }

    /**
     * The containers the view is built from, each with the alias it has in the view.
     */
    public List<ContainerHolder> getUsedContainers() {
        return usedContainers;
    }

    /**
     * The tables and views named in the view's query (name helpers of the query parser).
     */
    public List getUsedTablesAndViews() {
        return usedTablesAndViews;
    }

    public boolean isIncorrectSQL() {
        return incorrectSQL;
    }

    /**
     * A container used by a view, with its alias.
     */
    public static class ContainerHolder {

        private final ContainerObject container;
        private final String alias;

        /**
         * Neither value is checked, so either may be null.
         */
        public ContainerHolder(ContainerObject container, String alias) {
            this.container = container;
            this.alias = alias;
        }

        public ContainerObject getContainer() {
            return container;
        }

        public String getAlias() {
            return alias;
        }
    }
}
