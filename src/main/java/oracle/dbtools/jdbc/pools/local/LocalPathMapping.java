/*
 * Pairs a request mapper with the locator of the pool whose requests it matches, as a value whose
 * two fields are set once by the package-private constructor.
 */
package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.url.mapping.RequestMapper;

/**
 * A request mapper and the pool the requests it matches are served from.
 */
public class LocalPathMapping {

    private final RequestMapper mapper;
    private final JDBCPoolLocator poolLocator;

    LocalPathMapping(final RequestMapper mapper, final JDBCPoolLocator poolLocator) {
        this.mapper = mapper;
        this.poolLocator = poolLocator;
    }

    public RequestMapper getMapper() {
        return mapper;
    }

    public JDBCPoolLocator getPoolLocator() {
        return poolLocator;
    }

    @Override
    public String toString() {
        return "LocalPathMapping [mapper=" + mapper + ", poolLocator=" + poolLocator + "]";
    }
}
