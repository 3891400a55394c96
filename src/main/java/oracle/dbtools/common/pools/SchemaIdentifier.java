package oracle.dbtools.common.pools;

import java.math.BigInteger;

/**
 * Identifies a schema by its name and the numeric identifier it has in its pool (for example the
 * identifier of an APEX workspace).
 */
public interface SchemaIdentifier {

    /**
     * @return the numeric identifier of the schema, may be null.
     */
    BigInteger id();

    /**
     * @return the schema name.
     */
    String schema();
}
