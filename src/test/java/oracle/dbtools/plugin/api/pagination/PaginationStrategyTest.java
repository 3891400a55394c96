/*
 * Checks that PaginationStrategy.paginated counts RESULT_SET_PAGINATION as a paginated strategy.
 */
package oracle.dbtools.plugin.api.pagination;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PaginationStrategyTest {

    @Test
    void resultSetPaginationIsPaginated() {
        assertTrue(PaginationStrategy.paginated(PaginationStrategy.RESULT_SET_PAGINATION));
    }
}
