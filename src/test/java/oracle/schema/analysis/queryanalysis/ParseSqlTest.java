/*
 * Parses a query that aliases its table under the default schema s. The table is expected
 * qualified and upper-cased as S.ORDERS, with alias O mapped to it.
 */
package oracle.schema.analysis.queryanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ParseSqlTest {

    @Test
    void anAliasedTableTakesTheDefaultSchema() {
        ParseSql sql = new ParseSql("select o.amount from orders o where o.amount > 5", "s");
        assertEquals(List.of("S.ORDERS"), sql.getTable());
        assertEquals("S.ORDERS", sql.getTableAlias().get("O"));
    }
}
