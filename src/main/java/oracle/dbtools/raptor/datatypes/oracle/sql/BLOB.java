package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;

/**
 * The BLOB type. Values are {@link java.sql.Blob}s, or bytes; they are written as bytes, streamed,
 * and their text is Base64.
 */
public class BLOB extends DataTypeImpl {

    /**
     * The base type holds the context and metadata. This class only adds the rule that a
     * connection is needed.
     */
    public BLOB(DataTypeContext context, TypeMetadata typeMetadata) {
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
