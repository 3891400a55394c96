/*
 * Immutable pair of the two query texts built for one cursor: the inner query without its where
 * clauses and the inner query joined to the outer from clauses.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.parsers;

import java.util.Arrays;
import java.util.List;

/**
 *
 *     CursorQuery Class.
 *
 */
public class CursorQuery {

    private String whereLess = "";
    private String superJoin = "";

    public CursorQuery(String whereLess, String superJoin) {
        this.whereLess = whereLess;
        this.superJoin = superJoin;
    }

    public String getWhereLess() {
        return whereLess;
    }

    public String getSuperJoin() {
        return superJoin;
    }

    /**
     * Fixed-size list, always where-less text first, then the joined text.
     */
    public List<String> queryList() {
        return Arrays.asList(whereLess, superJoin);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("\n=== Cursor Query ===\n");
        for (String query: queryList()) {
            s.append("Query => ");
            s.append(query);
            s.append("\n");
        }
        s.append("=== End Cursor Query ===\n\n");
        return s.toString();
    }
}
