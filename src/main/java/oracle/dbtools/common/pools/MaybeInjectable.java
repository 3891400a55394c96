package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Something (a kind of pool or of schema) that decides which database connections a request
 * mapped to it gets injected.
 */
public interface MaybeInjectable {

    /**
     * @return the qualifiers under which the connection of the request is injected. Never null,
     *         empty when {@link #injectsConnection()} is false.
     */
    Set<TypeQualifier<Connection>> injectionConstraints();

    /**
     * @return true if a request mapped to this gets a database connection injected.
     */
    boolean injectsConnection();
}
