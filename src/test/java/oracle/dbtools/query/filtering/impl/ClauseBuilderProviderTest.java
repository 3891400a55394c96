/*
 * Turns filter JSON into a FilteredSQLQuery with a where clause, an order by clause and a map from
 * bind names to values. The shared ClauseBuilderProvider.INSTANCE does the work. Bind names are
 * numbered qbe_1, qbe_2 and so on in the order their values appear, and column names come out
 * upper-cased and double-quoted.
 */
package oracle.dbtools.query.filtering.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.query.filtering.ClauseBuilder;

/**
 * The filter language of the q parameter: a filter into SQL conditions and ordering whose values
 * are bound, and the filters refused.
 */
class ClauseBuilderProviderTest {

    private final ClauseBuilder filters = ClauseBuilderProvider.INSTANCE;

    @Test
    void filterBecomesConditionsWithBoundValues() {
        FilteredSQLQuery query = filters.filterQuery("{\"sal\":{\"$gt\":1000,\"$lte\":3000},\"$or\":[{\"ename\":{\"$like\":\"A%\"}},"
            + "{\"job\":\"CLERK\"},{\"comm\":{\"$null\":null}}],\"hired\":{\"$date\":\"2020-01-02T03:04:05Z\"},\"$orderby\":{\"ename\":\"desc\",\"sal\":1}}");
        // Sibling keys are joined with and, the $or list with or, a bare value means equality, and
        // $null takes no bind.
        assertEquals("((\"SAL\" > :qbe_1 and \"SAL\" <= :qbe_2) and (\"ENAME\" like :qbe_3 or \"JOB\" = :qbe_4 or \"COMM\" is null)"
            + " and \"HIRED\" = :qbe_5)", query.whereClause());
        assertEquals("\"ENAME\" desc, \"SAL\" asc", query.orderByClause());
        // The five binds are 1000, 3000, "A%", "CLERK" and the date, in that order, and the map's
        // keys keep that order.
        assertEquals(List.of("qbe_1", "qbe_2", "qbe_3", "qbe_4", "qbe_5"), List.copyOf(query.values().keySet()));
        assertEquals(new BigDecimal("1000"), query.values().get("qbe_1"));
        assertEquals("CLERK", query.values().get("qbe_4"));
        assertEquals(Timestamp.class, query.values().get("qbe_5").getClass());
        // Given a query, the filter wraps it as the inline view q_filtered_ and appends its
        // condition; $between takes two binds.
        assertEquals("select * from (\nselect * from emp\n) q_filtered_ where \"DEPTNO\" between :qbe_1 and :qbe_2",
            filters.filterQuery("{\"deptno\":{\"$between\":[10,20]}}").filterQuery("select * from emp"));

        FilteredSQLQuery documents = filters.jsonFilterQuery("{\"name\":{\"$ne\":\"Ann\"}}", "data");
        // For a JSON column, the condition becomes a JSON_EXISTS path predicate, with the value
        // passed in as a SQL/JSON variable bound to the same name.
        assertEquals("JSON_EXISTS(\"DATA\", '$?(@.name != $qbe_1)' passing :qbe_1 as \"qbe_1\")", documents.whereClause());
        assertEquals(Map.of("qbe_1", "Ann"), documents.values());
    }

    @Test
    void malformedFiltersAreRefused() {
        // A top-level array, an unknown operator and a column name containing a semicolon are all
        // refused.
        for (String filter : new String[] { "[1]", "{\"sal\":{\"$greater\":1}}", "{\"sal; drop table emp\":1}" }) {
            assertThrows(FilterSyntaxException.class, () -> filters.filterQuery(filter), filter);
        }
    }
}
