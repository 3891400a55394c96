/*
 * Checks the offset and row-count bind values that PaginationProvider gives under LIMIT syntax for
 * pages of 25 items. The first call has no pagination context on the request, and the second asks
 * for the second page. The values are read from the map under row_offset and row_count.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.pagination.jdbc.PaginationSyntax;

class PaginationProviderTest {

    private static HttpServletRequest request(PaginationContext ctx) {
        // Every getAttribute call returns the given context, whatever attribute name is asked for,
        // and every other request method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getAttribute".equals(method.getName()) ? ctx : null);
    }

    @Test
    void limitSyntaxBindsAZeroBasedOffsetAndARowCount() {
        PaginationProvider provider = new PaginationProvider(10000, PaginationSyntax.LIMIT);
        PaginationMetadataImpl metadata = new PaginationMetadataImpl(25, PaginationStrategy.PAGE_OFFSET);
        Map<String, Object> first = provider.paginationParameters(metadata, request(null));
        // With no context the first page is read: offset 0, and a count of 26, one more than the
        // page size of 25.
        assertEquals("0 26", first.get("row_offset") + " " + first.get("row_count"));
        // Page offset 1 with a limit of 25 gives the expected offset 1 × 25 = 25. The count stays
        // 26.
        PaginationContext second = new PaginationContext() {
            public long itemOffset() { return -1; }
            public long limit() { return 25; }
            public long pageOffset() { return 1; }
        };
        Map<String, Object> page = provider.paginationParameters(metadata, request(second));
        assertEquals("25 26", page.get("row_offset") + " " + page.get("row_count"));
    }
}
