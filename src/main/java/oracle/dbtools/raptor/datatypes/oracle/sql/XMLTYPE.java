/*
 * Gives the text of an XMLTYPE value. An XMLType document is serialized with its getString. Any
 * other held object falls back to the base class's text, with the same arguments. Reading and
 * binding need the value's connection.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeSQLException;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.util.StringValue;
import oracle.xdb.XMLType;

/**
 * The XMLTYPE type. Values are XML documents; their text is the document.
 */
public class XMLTYPE extends DataTypeImpl {

    public XMLTYPE(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    /**
     * A document is read, and made for binding, on its connection.
     */
    @Override
    public boolean requiresConnection() {
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value,
                                            StringType stringType, int maxLen) {
        final Object document = value.getInternalValue();
        // Only an XMLType held value is serialized here.
        if (document instanceof XMLType) {
            try {
                // stringType and maxLen are not applied here. The whole document is returned, and
                // it is not marked truncated.
                return new StringValue(((XMLType) document).getString());
            } catch (SQLException e) {
                // The SQLException is rethrown wrapped in DataTypeSQLException, since the method
                // declares no checked exceptions.
                throw new DataTypeSQLException(e);
            }
        }
        return super.customStringValue(connectionProvider, value, stringType, maxLen);
    }
}
