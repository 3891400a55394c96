package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;

/**
 * The CLOB and NCLOB types. Values are {@link java.sql.Clob}s, or text; they are written as
 * characters, streamed.
 */
public class CLOB extends DataTypeImpl {

    /**
     * The base type holds the context and metadata. This class only adds the rule that a
     * connection is needed.
     */
    public CLOB(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    /**
     * A LOB is read, and made for binding, on its connection.
     */
    @Override
    public boolean requiresConnection() {
        return true;
    }
}
